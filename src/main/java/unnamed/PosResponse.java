/*
 * Answers every query from fixed offsets into the frame array it was given, with no copy and no
 * CRC check. Reads of header bytes past the end of a short frame return 0 instead of throwing. The
 * many alias methods all lead to three readers: header, getDataLength and getData.
 */
package unnamed;

import java.util.Arrays;

/**
 * A reply from the reader, read from a {@link MacUtil} frame. The calling classes use different
 * names for the same fields: the status (type) byte, the result code, the data length and slices
 * of the data, with offsets counted from the first data byte.
 */
public class PosResponse {

    private final byte[] raw;

    public PosResponse(MacUtil packet) {
        raw = packet.getBytes();
    }

    private int header(int index) {
        // Masking gives 0..255, so a status byte of 0xA4 comes back as 164, not -92.
        return index < raw.length ? raw[index] & 0xff : 0;
    }

    /** The status byte, 0..255 (0x24 OK, 0x23 busy, 0x36 more data, ...). */
    public int getType() {
        return header(3);
    }

    public int getCommandCode() {
        return getType();
    }

    public int getCommandId() {
        return getType();
    }

    public int getCode() {
        return getType();
    }

    public byte getResponseId() {
        return (byte) getType();
    }

    public int getSubCode() {
        return header(5);
    }

    /** The result code, 0 when the command is done. */
    public byte getResultCode() {
        // The cast back to byte makes result codes above 127 negative.
        return (byte) header(5);
    }

    public byte getResult() {
        return getResultCode();
    }

    public byte getStatus() {
        return getResultCode();
    }

    public int getDataLength() {
        // Subtracts the seven header bytes and the trailing check byte. A 12-byte frame gives 4,
        // and frames shorter than 8 bytes give 0.
        return Math.max(0, raw.length - MacUtil.HEADER_LENGTH - 1);
    }

    public int getLength() {
        return getDataLength();
    }

    public boolean isEmpty() {
        return getDataLength() == 0;
    }

    /** len bytes from data offset off. */
    public byte[] getData(int off, int len) {
        int from = MacUtil.HEADER_LENGTH + off;
        // Offsets start after the header, so offset 0 is frame byte 7. copyOfRange fills with
        // zeros past the end of the frame, and that fill includes the check byte. It throws when
        // the start lies beyond the frame.
        return Arrays.copyOfRange(raw, from, from + len);
    }

    public byte[] subBytes(int off, int len) {
        return getData(off, len);
    }

    public byte[] bytesAt(int off, int len) {
        return getData(off, len);
    }

    public byte[] getBytes(int off, int len) {
        return getData(off, len);
    }

    public byte getByte(int index) {
        // Index 0 is frame byte 7. There is no bounds guard, unlike header.
        return raw[MacUtil.HEADER_LENGTH + index];
    }

    public byte byteAt(int index) {
        return getByte(index);
    }

    /** The whole frame, check byte last. */
    public byte[] getRawData() {
        return raw;
    }
}
