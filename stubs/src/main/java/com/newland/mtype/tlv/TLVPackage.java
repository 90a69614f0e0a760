/* Stand-in for the terminal maker's SDK type TLVPackage (the N910 SDK can't be had). An ordered set of BER-TLV data objects. */
package com.newland.mtype.tlv;

import com.newland.mtype.util.ISOUtils;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class TLVPackage {
    private final Map<Integer, TLVMsg> msgs = new LinkedHashMap<>();

    /** Reads a run of data objects; a constructed object's content is read as well. */
    public void unpack(byte[] data) {
        int i = 0;
        while (i < data.length) {
            int first = data[i] & 0xFF;
            int tag = data[i++] & 0xFF;
            if ((first & 0x1F) == 0x1F) {
                int b;
                do {
                    b = data[i++] & 0xFF;
                    tag = (tag << 8) | b;
                } while ((b & 0x80) != 0);
            }
            int len = data[i++] & 0xFF;
            if (len > 0x80) {
                int n = len & 0x7F;
                len = 0;
                for (int k = 0; k < n; k++) {
                    len = (len << 8) | (data[i++] & 0xFF);
                }
            }
            if (i + len > data.length) {
                throw new IllegalArgumentException("TLV length past the end at tag " + Integer.toHexString(tag));
            }
            byte[] value = new byte[len];
            System.arraycopy(data, i, value, 0, len);
            i += len;
            msgs.put(tag, new TLVMsg(tag, value));
            if ((first & 0x20) != 0) {
                unpack(value);
            }
        }
    }

    /** The value as upper-case hex, or null when the tag is absent. */
    public String getString(int tag) {
        TLVMsg m = msgs.get(tag);
        return m == null ? null : ISOUtils.hexString(m.getValue());
    }

    public byte[] getValue(int tag) {
        TLVMsg m = msgs.get(tag);
        return m == null ? null : m.getValue();
    }

    /** Adds or replaces a tag; the value is hex text. */
    public void append(int tag, String hexValue) {
        append(tag, ISOUtils.hex2byte(hexValue));
    }

    public void append(int tag, byte[] value) {
        msgs.put(tag, new TLVMsg(tag, value));
    }

    public TLVMsg find(int tag) {
        return msgs.get(tag);
    }

    public byte[] pack() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (TLVMsg m : msgs.values()) {
            byte[] b = m.pack();
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }
}
