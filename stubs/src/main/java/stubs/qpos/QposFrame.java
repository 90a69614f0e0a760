/*
 * Stand-in part: the QPOS reader's 'M' frame, as the reader stand-ins read and write it (written
 * from the SDK's frame readers, not from the SDK's classes, which the stand-ins can't see):
 *   [0] 0x4D, [1..2] N (high byte first), [3] type or status, [4] command code,
 *   [5] sub code (in a reply: the result code), [6] timeout, [7..N+2] data, [N+3] XOR of [0..N+2];
 * and the "DP" frame of a firmware update's records (written from the SDK's update reader):
 *   [0..1] 'D' 'P', [4..5] data length L (high byte first), [6] status (0 taken), [11] XOR of every
 *   other byte, [12..L+11] data; [2..3] and [7..10] unused.
 */
package stubs.qpos;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class QposFrame {

    public static final int HEAD = 0x4D;
    public static final int HEADER = 7;
    public static final int DP_HEADER = 12;

    public final int type;
    public final int code;
    public final int sub;
    public final int timeout;
    public final byte[] data;

    public QposFrame(int type, int code, int sub, int timeout, byte[] data) {
        this.type = type & 0xff;
        this.code = code & 0xff;
        this.sub = sub & 0xff;
        this.timeout = timeout & 0xff;
        this.data = data == null ? new byte[0] : data;
    }

    public byte[] toBytes() {
        int body = HEADER - 3 + data.length;
        byte[] out = new byte[body + 4];
        out[0] = HEAD;
        out[1] = (byte) (body >> 8);
        out[2] = (byte) body;
        out[3] = (byte) type;
        out[4] = (byte) code;
        out[5] = (byte) sub;
        out[6] = (byte) timeout;
        System.arraycopy(data, 0, out, HEADER, data.length);
        out[out.length - 1] = checkByte(out, out.length - 1);
        return out;
    }

    public static byte checkByte(byte[] bytes, int len) {
        byte x = 0;
        for (int i = 0; i < len; i++) {
            x ^= bytes[i];
        }
        return x;
    }

    /** A "DP" frame with this status and data. */
    public static byte[] dp(int status, byte[] data) {
        byte[] out = new byte[DP_HEADER + data.length];
        out[0] = 'D';
        out[1] = 'P';
        out[4] = (byte) (data.length >> 8);
        out[5] = (byte) data.length;
        out[6] = (byte) status;
        System.arraycopy(data, 0, out, DP_HEADER, data.length);
        out[11] = dpCheck(out);
        return out;
    }

    /** The check byte a "DP" frame should carry: XOR of all its bytes but [11]. */
    public static byte dpCheck(byte[] frame) {
        return (byte) (checkByte(frame, frame.length) ^ frame[11]);
    }

    /** The frame in bytes, or null when it is cut short or its check byte is wrong. */
    public static QposFrame parse(byte[] bytes) {
        if (bytes.length < HEADER + 1 || (bytes[0] & 0xff) != HEAD
                || ((bytes[1] & 0xff) << 8 | (bytes[2] & 0xff)) + 4 != bytes.length
                || checkByte(bytes, bytes.length - 1) != bytes[bytes.length - 1]) {
            return null;
        }
        return new QposFrame(bytes[3], bytes[4], bytes[5], bytes[6],
                Arrays.copyOfRange(bytes, HEADER, bytes.length - 1));
    }

    @Override
    public String toString() {
        return String.format("type %02X code %02X sub %02X timeout %d data %d bytes", type, code, sub, timeout,
                data.length);
    }

    /** Cuts a byte stream into whole frames ('M' or "DP"); bytes before a 0x4D or a 'D' are skipped. */
    public static final class Assembler {
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        public List<byte[]> feed(byte[] chunk, int off, int len) {
            pending.write(chunk, off, len);
            List<byte[]> frames = new ArrayList<>();
            byte[] buf = pending.toByteArray();
            int start = 0;
            while (true) {
                while (start < buf.length && (buf[start] & 0xff) != HEAD && buf[start] != 'D') {
                    start++;
                }
                boolean dp = start < buf.length && buf[start] == 'D';
                if (buf.length - start < (dp ? 6 : 3)) {
                    break;
                }
                int need = dp ? ((buf[start + 4] & 0xff) << 8 | (buf[start + 5] & 0xff)) + DP_HEADER
                        : ((buf[start + 1] & 0xff) << 8 | (buf[start + 2] & 0xff)) + 4;
                if (buf.length - start < need) {
                    break;
                }
                frames.add(Arrays.copyOfRange(buf, start, start + need));
                start += need;
            }
            pending.reset();
            pending.write(buf, start, buf.length - start);
            return frames;
        }
    }
}
