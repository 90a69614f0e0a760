/*
 * Builds outgoing reader frames and checks incoming ones. To build a frame, call the setters and
 * then pack, which writes the header, the data and the check byte into a new array. The raw
 * constructor only wraps received bytes for isCrcValid and getBytes. The setters alone never
 * change bytes, so getBytes returns the old or empty array until pack runs.
 */
package unnamed;

/**
 * The reader's wire packet, in both directions:
 * <pre>
 * [0]        0x4D ('M')
 * [1..2]     N, the body length, high byte first
 * [3]        type: the status of a reply (0x24 OK, 0x23 busy, 0x36 more data, ...), or for a
 *            command from the host COMMAND_TYPE, or 0x20 cancel, 0x22 poll, 0x36 next part
 * [4]        command code
 * [5]        sub code; in a reply, the result code (0 = done)
 * [6]        timeout in seconds
 * [7..N+2]   data (N - 4 bytes)
 * [N+3]      check byte: XOR of bytes [0..N+2]
 * </pre>
 * A reply keeps its result in [5] so that a reply joined from 0x36 parts, which is repacked with
 * the first part's sub code, still carries it.
 */
public class MacUtil {

    public static final byte HEAD = 0x4D;
    /** The type byte of a command built without one. */
    public static final byte COMMAND_TYPE = 0x21;
    /**
     * Bytes [0..6]. The length field counts only bytes [3..6] plus the data, which is why pack
     * uses HEADER_LENGTH - 3.
     */
    public static final int HEADER_LENGTH = 7;

    private byte[] bytes;
    private byte type;
    private byte commandCode;
    private byte subCode;
    private byte timeout;
    private byte[] data = new byte[0];

    /** Wraps a frame as read; an empty or garbled frame is kept as it is. */
    public MacUtil(byte[] raw) {
        bytes = raw == null ? new byte[0] : raw;
    }

    /** An empty packet to build, for data of up to capacity bytes. */
    public MacUtil(int capacity) {
        bytes = new byte[0];
        data = new byte[0];
    }

    public byte[] getBytes() {
        return bytes;
    }

    /** true when the frame is whole (N + 4 bytes) and its last byte is the check byte. */
    public boolean isCrcValid() {
        int n = bytes.length;
        // The n < 4 guard makes bytes [1] and [2] readable. Example: a frame with 2 data bytes has
        // N = 6, so it must be exactly 10 bytes long.
        if (n < 4 || bytes[0] != HEAD || ((bytes[1] & 0xff) << 8 | (bytes[2] & 0xff)) + 4 != n) {
            return false;
        }
        // The check covers every byte before the last one, which is the same range pack uses.
        return checkByte(bytes, n - 1) == bytes[n - 1];
    }

    public void setType(byte type) {
        this.type = type;
    }

    public void setCommandCode(byte commandCode) {
        this.commandCode = commandCode;
    }

    public void setSubCode(byte subCode) {
        this.subCode = subCode;
    }

    public void setTimeout(byte timeout) {
        this.timeout = timeout;
    }

    public void setData(byte[] data) {
        this.data = data == null ? new byte[0] : data;
    }

    /** Builds the frame from the header fields and the data; getBytes() then returns it. */
    public void pack() {
        // Example: 3 data bytes give body = 4 + 3 = 7 and an 11-byte frame with bytes[1] = 0x00
        // and bytes[2] = 0x07.
        int body = HEADER_LENGTH - 3 + data.length;
        byte[] out = new byte[body + 4];
        out[0] = HEAD;
        out[1] = (byte) (body >> 8);
        out[2] = (byte) body;
        out[3] = type;
        out[4] = commandCode;
        out[5] = subCode;
        out[6] = timeout;
        System.arraycopy(data, 0, out, HEADER_LENGTH, data.length);
        // The XOR of every earlier byte goes last, so a packed frame always passes isCrcValid.
        out[out.length - 1] = checkByte(out, out.length - 1);
        bytes = out;
    }

    /** XOR of frame[0..len). */
    public static byte checkByte(byte[] frame, int len) {
        byte x = 0;
        for (int i = 0; i < len; i++) {
            x ^= frame[i];
        }
        return x;
    }

    /**
     * The 8-byte MAC of data[0..len): the data, padded with zeros to whole 8-byte blocks, folded
     * together by XOR. No key is handed in, so it is a check over the data, not a keyed MAC.
     */
    public static byte[] generateMac(byte[] data, int len) {
        byte[] mac = new byte[8];
        // Zero padding never changes an XOR, so none is added. Example: with len 10, bytes 8 and 9
        // fold into mac[0] and mac[1]. len must not exceed data.length.
        for (int i = 0; i < len; i++) {
            mac[i % 8] ^= data[i];
        }
        return mac;
    }
}
