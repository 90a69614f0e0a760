/* Stand-in for the terminal maker's SDK type TLVMsg (the N910 SDK can't be had). One BER-TLV data object. */
package com.newland.mtype.tlv;

import java.io.ByteArrayOutputStream;

public class TLVMsg {
    private final int tag;
    private final byte[] value;

    public TLVMsg(int tag, byte[] value) {
        this.tag = tag;
        this.value = value;
    }

    public int getTag() {
        return tag;
    }

    public byte[] getValue() {
        return value;
    }

    /** Tag, BER length (short form below 128, else 81/82 and the length bytes), value. */
    public byte[] pack() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int shift = 24; shift >= 0; shift -= 8) {
            int b = (tag >>> shift) & 0xFF;
            if (b != 0 || out.size() > 0 || shift == 0) {
                out.write(b);
            }
        }
        int len = value.length;
        if (len > 0xFF) {
            out.write(0x82);
            out.write(len >> 8);
            out.write(len & 0xFF);
        } else if (len > 0x7F) {
            out.write(0x81);
            out.write(len);
        } else {
            out.write(len);
        }
        out.write(value, 0, len);
        return out.toByteArray();
    }
}
