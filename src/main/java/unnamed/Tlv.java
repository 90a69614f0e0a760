/*
 * Encodes and decodes BER-TLV trees. A primitive object holds its own copy of the value. A
 * constructed one holds a child list and rebuilds its value on every call by concatenating the
 * children's encodings. getBytes writes tag, length and value. read parses one object and, when
 * the first tag byte has bit 0x20 set, recurses through decode to parse its value as children.
 * Building and parsing therefore give the same shape of tree.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * One BER-TLV data object: a primitive one holding a value, or a constructed one holding other
 * TLVs. {@link #getBytes()} gives the encoding (tag, definite length, value).
 */
public class Tlv {

    private final int tag;
    private final byte[] value;
    private final List<Tlv> children;

    private Tlv(int tag, byte[] value, List<Tlv> children) {
        this.tag = tag;
        this.value = value;
        this.children = children;
    }

    public static Tlv create(TlvTag tag, byte[] value) {
        // The clone means later writes to the caller's array do not change this TLV.
        return new Tlv(tag.getTag(), value == null ? new byte[0] : value.clone(), null);
    }

    public static Tlv create(TlvTag tag, List<Tlv> children) {
        // The list is copied, but the child objects are shared with the caller.
        return new Tlv(tag.getTag(), null, new ArrayList<Tlv>(children));
    }

    public int getTag() {
        return tag;
    }

    /** The value field: the primitive value, or the encoded children of a constructed TLV. */
    public byte[] getValue() {
        if (children == null) {
            return value.clone();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Tlv child : children) {
            byte[] b = child.getBytes();
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    /** The first TLV with this tag among the children and their children, or null. */
    public Tlv find(TlvTag wanted) {
        // Depth first: a matching child is returned before its own children are searched. A
        // primitive TLV always gives null.
        if (children != null) {
            for (Tlv child : children) {
                if (child.tag == wanted.getTag()) {
                    return child;
                }
                Tlv inner = child.find(wanted);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    public byte[] getBytes() {
        byte[] v = getValue();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The tag is written high byte first without leading zero bytes: 0x9F02 gives 9F 02 and
        // 0xE0 gives E0. The shift == 0 case still writes one byte for tag 0.
        for (int shift = 24; shift >= 0; shift -= 8) {
            if ((tag >>> shift) != 0 || shift == 0) {
                out.write(tag >>> shift);
            }
        }
        // Lengths under 128 take the short one-byte form. Longer ones take 0x80 | n followed by n
        // big-endian bytes, so 300 becomes 82 01 2C.
        if (v.length < 0x80) {
            out.write(v.length);
        } else {
            // At most three length bytes, which matches the limit in read.
            int bytes = v.length > 0xFFFF ? 3 : v.length > 0xFF ? 2 : 1;
            out.write(0x80 | bytes);
            for (int i = bytes - 1; i >= 0; i--) {
                out.write(v.length >>> (8 * i));
            }
        }
        out.write(v, 0, v.length);
        return out.toByteArray();
    }

    /** Reads one TLV from the stream, blocking until it is complete. */
    public static Tlv read(InputStream in) throws IOException {
        int first = next(in);
        int tag = first;
        // All five low bits set means more tag bytes follow, and they keep coming while bit 0x80
        // is set. For 9F 02, the 02 has bit 7 clear, so the tag is 0x9F02.
        if ((first & 0x1F) == 0x1F) {
            int b;
            do {
                b = next(in);
                tag = (tag << 8) | b;
            } while ((b & 0x80) != 0);
        }
        int length = next(in);
        if ((length & 0x80) != 0) {
            int bytes = length & 0x7F;
            // Only 1 to 3 length bytes are accepted. A bare 0x80 and longer forms are rejected.
            if (bytes < 1 || bytes > 3) {
                throw new IOException("Bad TLV length");
            }
            length = 0;
            for (int i = 0; i < bytes; i++) {
                length = (length << 8) | next(in);
            }
        }
        byte[] v = new byte[length];
        // read may return fewer bytes than asked for, so the loop runs until the value is full or
        // the stream ends.
        for (int off = 0; off < length;) {
            int n = in.read(v, off, length - off);
            if (n < 0) {
                throw new EOFException("TLV cut short");
            }
            off += n;
        }
        // A constructed value is parsed right away, so a malformed child makes the whole read
        // throw.
        if ((first & 0x20) == 0) {
            return new Tlv(tag, v, null);
        }
        return new Tlv(tag, null, decode(v));
    }

    /** Decodes a run of TLVs. */
    public static List<Tlv> decode(byte[] data) throws IOException {
        List<Tlv> list = new ArrayList<Tlv>();
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        // available gives the bytes left in the array, so every byte gets parsed. Empty data gives
        // an empty list, and a trailing partial TLV throws EOFException.
        while (in.available() > 0) {
            list.add(read(in));
        }
        return list;
    }

    private static int next(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException("TLV cut short");
        }
        return b;
    }
}
