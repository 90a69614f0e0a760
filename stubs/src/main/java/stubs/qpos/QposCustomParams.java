/*
 * Stand-in part: a QPOS reader's custom parameter segments (00 EMV applications, 01 CAPKs,
 * 02 custom 1, 03 custom 2), kept in memory, on a QposReader's frame layer, written from the SDK's
 * segment transfer. 0x16/0x90 opens a segment to read (00) or write (01) and answers with its size
 * (4 bytes, high first); 0x16/0xA0 writes and 0x16/0xA1 reads a chunk of the open segment (offset
 * 4 bytes, length 2 bytes, high first); 0x16/0x91 closes it. A chunk with no segment open for it is
 * refused, and a read past the segment's end fails with a data error (0x39).
 */
package stubs.qpos;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class QposCustomParams {

    private static final int DATA_ERROR = 0x39;

    private final Map<Integer, byte[]> segments = new HashMap<>();
    /** op << 8 | segment of the open segment; -1: none. */
    private int open = -1;

    public QposCustomParams(QposReader reader) {
        reader.on(0x16, 0x90, (c, r) -> open(c.data));
        reader.on(0x16, 0xA0, (c, r) -> chunk(c.data, 1));
        reader.on(0x16, 0xA1, (c, r) -> chunk(c.data, 0));
        reader.on(0x16, 0x91, (c, r) -> close(c.data));
    }

    private synchronized Reply open(byte[] d) {
        open = (d[0] & 0xff) << 8 | (d[1] & 0xff);
        return Reply.ok(ByteBuffer.allocate(4).putInt(segment().length).array());
    }

    private synchronized Reply chunk(byte[] d, int op) {
        if (open >> 8 != op) {
            return Reply.status(QposReader.NOT_AVAILABLE);
        }
        ByteBuffer b = ByteBuffer.wrap(d);
        int offset = b.getInt();
        int len = b.getShort() & 0xffff;
        byte[] seg = segment();
        if (op == 0) {
            if (offset < 0 || offset > seg.length - len) {
                return Reply.status(DATA_ERROR);
            }
            return Reply.ok(Arrays.copyOfRange(seg, offset, offset + len));
        }
        seg = Arrays.copyOf(seg, Math.max(seg.length, offset + len));
        b.get(seg, offset, len);
        segments.put(open & 0xff, seg);
        return Reply.ok(null);
    }

    private synchronized Reply close(byte[] d) {
        boolean was = open == ((d[0] & 0xff) << 8 | (d[1] & 0xff));
        open = -1;
        return was ? Reply.ok(null) : Reply.status(QposReader.NOT_AVAILABLE);
    }

    private byte[] segment() {
        return segments.getOrDefault(open & 0xff, new byte[0]);
    }
}
