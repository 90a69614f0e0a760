/*
 * Stand-in part: the finger-vein module's packet, as the module stand-in reads and writes it
 * (written from the SDK's packet code, not from its classes, which the stand-ins can't see):
 *   [00 00 02] [flags] [serial] [payload] [CRC-16/XMODEM of the payload, low byte first] [1B 03]
 * flags: 0x01 always, 0x40 first packet of a message, 0x20 last one, 0x80 a reply. Between the
 * flags and the closing 1B 03 the bytes 11, 13 and 1B go as 1B 12, 1B 14 and 1B 1B; the host
 * leaves its CRC as it is, the module escapes it with the rest. The payload is an ILV command:
 * [id] [length, 2 bytes, low byte first] [value].
 */
package stubs.finger;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public final class DspPacket {

    public static final int FIRST = 0x40;
    public static final int LAST = 0x20;
    public static final int REPLY = 0x80;

    public final int flags;
    public final int serial;
    public final byte[] payload;

    public DspPacket(int flags, int serial, byte[] payload) {
        this.flags = flags & 0xff;
        this.serial = serial & 0xff;
        this.payload = payload;
    }

    /** A packet from the host, or null when it is cut short or its CRC is wrong. */
    public static DspPacket parse(byte[] b) {
        if (b.length < 4 || b[0] != 0 || b[1] != 0 || b[2] != 2) {
            return null;
        }
        return parseFrame(Arrays.copyOfRange(b, 4, b.length), b[3]);
    }

    /** [serial][payload][CRC][1B 03] with the host's escapes, or null. */
    static DspPacket parseFrame(byte[] b, int flags) {
        int n = b.length;
        if (n < 5 || b[n - 2] != 0x1B || b[n - 1] != 0x03) {
            return null;
        }
        byte[] body = unescape(b, 0, n - 4);
        int crc = (b[n - 4] & 0xff) | (b[n - 3] & 0xff) << 8;
        if (body.length < 1) {
            return null;
        }
        byte[] payload = Arrays.copyOfRange(body, 1, body.length);
        return crc16(payload) == crc ? new DspPacket(flags, body[0], payload) : null;
    }

    public byte[] toBytes() {
        ByteArrayOutputStream inner = new ByteArrayOutputStream();
        inner.write(serial);
        inner.write(payload, 0, payload.length);
        int crc = crc16(payload);
        inner.write(crc);
        inner.write(crc >> 8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0);
        out.write(2);
        out.write(flags);
        for (byte x : inner.toByteArray()) {
            if (x == 0x11 || x == 0x13 || x == 0x1B) {
                out.write(0x1B);
                out.write(x == 0x1B ? 0x1B : x + 1);
            } else {
                out.write(x);
            }
        }
        out.write(0x1B);
        out.write(0x03);
        return out.toByteArray();
    }

    private static byte[] unescape(byte[] b, int from, int to) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = from; i < to; i++) {
            if (b[i] == 0x1B && i + 1 < to && (b[i + 1] == 0x1B || b[i + 1] == 0x12 || b[i + 1] == 0x14)) {
                out.write(b[i + 1] == 0x1B ? 0x1B : b[i + 1] - 1);
                i++;
            } else {
                out.write(b[i]);
            }
        }
        return out.toByteArray();
    }

    /** CRC-16/XMODEM: polynomial 0x1021, start 0. */
    public static int crc16(byte[] data) {
        int crc = 0;
        for (byte x : data) {
            crc ^= (x & 0xff) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? crc << 1 ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xffff;
    }

    /** An ILV item: [id][length low, high][value]. */
    public static byte[] ilv(int id, byte[] value) {
        byte[] out = new byte[3 + value.length];
        out[0] = (byte) id;
        out[1] = (byte) value.length;
        out[2] = (byte) (value.length >> 8);
        System.arraycopy(value, 0, out, 3, value.length);
        return out;
    }
}
