/*
 * Stand-in part: a QPOS reader's contactless card commands (0x17/0x80), on a QposReader's frame
 * layer, written from the SDK's command builder and reply parser. The command data is the
 * command's code (01 poll ... 0F APDU), what the app put after it, then the block address and data
 * the SDK adds, so the stand-in reads them from the end. Each reply is the code, a status (0 done,
 * 1 refused) and the fields the SDK parses. It answers from the card a test presents: a block card
 * (sectors of four 16-byte blocks, key A in each sector's last block, value blocks), or a page card
 * (4-byte pages, version, password and PACK); neither speaks APDUs.
 */
package stubs.qpos;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public final class QposContactless {

    /** A contactless card; its memory changes as the commands write it. */
    public static final class Card {
        final int type;
        final byte[] atqa;
        final int sak;
        final byte[] uid;
        final int unit;
        final byte[] mem;
        final byte[] version;
        final byte[] pwd;
        final byte[] pack;

        private Card(int type, String atqa, int sak, String uid, int unit, int units, String version, String pwd,
                     String pack) {
            this.type = type;
            this.atqa = QposTrade.unhex(atqa);
            this.sak = sak;
            this.uid = QposTrade.unhex(uid);
            this.unit = unit;
            this.mem = new byte[unit * units];
            this.version = QposTrade.unhex(version);
            this.pwd = QposTrade.unhex(pwd);
            this.pack = QposTrade.unhex(pack);
        }

        /** A block card of this many sectors, each with key A (6 bytes, hex) in its last block. */
        public static Card blocks(String uid, int sectors, String keyA) {
            // Block 0 stays zeros here because the UID is kept apart from memory, whereas a real
            // card of this kind holds its UID and maker data in block 0.
            Card c = new Card(6, "0004", 0x08, uid, 16, sectors * 4, "", "", "");
            byte[] trailer = QposTrade.unhex(keyA + "FF078069FFFFFFFFFFFF");
            for (int s = 0; s < sectors; s++) {
                System.arraycopy(trailer, 0, c.mem, (s * 4 + 3) * 16, 16);
            }
            return c;
        }

        /** A page card of this many 4-byte pages; pwd (4 bytes) gives pack (2 bytes). */
        public static Card pages(String uid, int pages, String version, String pwd, String pack) {
            // Pages 0 to 2 start as zeros here because the UID is kept apart from memory, whereas
            // a real page card holds its UID and check bytes in those pages.
            return new Card(3, "0044", 0x00, uid, 4, pages, version, pwd, pack);
        }
    }

    private Card card;
    /** The sector whose key was verified since the card was polled; -1: none. */
    private int sector = -1;

    public QposContactless(QposReader reader) {
        reader.on(0x17, 0x80, (c, r) -> command(c.data));
    }

    /** The card in the field; null: none. */
    public synchronized void present(Card card) {
        this.card = card;
        sector = -1;
    }

    private synchronized Reply command(byte[] d) {
        int code = d[0];
        byte[] fields = card == null ? null : answer(code, d, card);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(code);
        out.write(fields == null ? 1 : 0);
        // a refused poll still carries its fields, empty
        byte[] rest = fields != null ? fields : code == 0x01 ? new byte[6] : new byte[0];
        out.write(rest, 0, rest.length);
        return Reply.ok(out.toByteArray());
    }

    /** The reply's fields after the status; null: refused. */
    private byte[] answer(int code, byte[] d, Card c) {
        int n = d.length;
        boolean blocks = c.unit == 16;
        switch (code) {
            case 0x01:
                sector = -1;
                return cat(new byte[]{(byte) c.type}, c.atqa, new byte[]{(byte) c.sak, (byte) c.uid.length}, c.uid,
                        new byte[1]);
            case 0x0E:
                sector = -1;
                return new byte[0];
            case 0x02:
                return verify(d, c) ? new byte[0] : null;
            case 0x03:
                // A sector trailer reads back with key A as stored, whereas a real block card
                // always returns key A as zeros.
                return open(c, d[n - 1]) ? cat(new byte[]{d[n - 1], 16}, unit(c, d[n - 1], 1)) : null;
            case 0x04:
                if (n < 18 || !open(c, d[n - 17])) {
                    return null;
                }
                System.arraycopy(d, n - 16, c.mem, (d[n - 17] & 0xff) * 16, 16);
                return new byte[0];
            case 0x05:
                return n >= 7 && open(c, d[n - 5]) && operate(c, d[n - 6] & 0xff, d[n - 5] & 0xff, le(d, n - 4))
                        ? new byte[]{d[n - 6], d[n - 5]} : null;
            case 0x06:
                return blocks ? null : cat(new byte[]{(byte) c.version.length}, c.version);
            case 0x07:
                return blocks ? null : cat(new byte[]{d[n - 1], 16}, unit(c, d[n - 1], 4));
            case 0x08:
                int count = n < 3 ? 0 : (d[n - 1] & 0xff) - (d[n - 2] & 0xff) + 1;
                return blocks || count < 1 ? null
                        : cat(new byte[]{d[n - 2], d[n - 1], (byte) (count * 4)}, unit(c, d[n - 2], count));
            case 0x0B:
                if (blocks || n < 6 || (d[n - 5] & 0xff) * 4 >= c.mem.length) {
                    return null;
                }
                System.arraycopy(d, n - 4, c.mem, (d[n - 5] & 0xff) * 4, 4);
                return new byte[]{d[n - 5]};
            case 0x0D:
                return blocks || !Arrays.equals(c.pwd, Arrays.copyOfRange(d, n - 4, n)) ? null
                        : cat(new byte[]{(byte) c.pack.length}, c.pack);
            default:
                return null;
        }
    }

    /** 02: block, UID length, UID, key A; the key must be the one in the block's sector. */
    private boolean verify(byte[] d, Card c) {
        int n = d.length;
        int u = c.uid.length;
        int at = n - 8 - u;
        sector = -1;
        if (c.unit != 16 || at < 1 || d[at + 1] != u
                || !Arrays.equals(c.uid, Arrays.copyOfRange(d, at + 2, at + 2 + u))
                || (d[at] & 0xff) * 16 >= c.mem.length) {
            return false;
        }
        int s = (d[at] & 0xff) / 4;
        if (!Arrays.equals(Arrays.copyOfRange(c.mem, (s * 4 + 3) * 16, (s * 4 + 3) * 16 + 6),
                Arrays.copyOfRange(d, n - 6, n))) {
            return false;
        }
        sector = s;
        return true;
    }

    /** Whether the block is on a block card, in the verified sector. */
    private boolean open(Card c, byte block) {
        return c.unit == 16 && (block & 0xff) * 16 < c.mem.length && (block & 0xff) / 4 == sector;
    }

    /** C1 adds, C0 takes away, C2 keeps the value of a value block, and writes the block back. */
    private static boolean operate(Card c, int op, int block, int by) {
        int at = block * 16;
        int value = le(c.mem, at);
        if (le(c.mem, at + 4) != ~value || le(c.mem, at + 8) != value || op < 0xC0 || op > 0xC2) {
            return false;
        }
        value = op == 0xC1 ? value + by : op == 0xC0 ? value - by : value;
        for (int i = 0; i < 4; i++) {
            c.mem[at + i] = c.mem[at + 8 + i] = (byte) (value >> (8 * i));
            c.mem[at + 4 + i] = (byte) (~value >> (8 * i));
        }
        return true;
    }

    /** count units from this one on, going round to the start past the end. */
    private static byte[] unit(Card c, byte first, int count) {
        byte[] out = new byte[count * c.unit];
        for (int i = 0; i < out.length; i++) {
            out[i] = c.mem[((first & 0xff) * c.unit + i) % c.mem.length];
        }
        return out;
    }

    private static int le(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }
}
