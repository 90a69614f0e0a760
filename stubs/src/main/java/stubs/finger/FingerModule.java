/*
 * Stand-in for a card reader with a finger-vein module, on a QposReader's frame layer (written from
 * the SDK's module code, not from its classes). The host reaches the module through the reader's
 * command 0x41/0xA0: a module packet (DspPacket) in pieces of up to 256 bytes, each [index] then,
 * after the first, two zero bytes, the last one with index FF. A message longer than one packet
 * comes as first/middle/last packets, each answered with result 0xAD until the last. The module
 * answers the ILV command in the message with a reply packet (flags E1), or, when its reply is
 * longer than one packet, in parts (C1, 81..., A1) of which the host gets the next on each poll
 * (0x22). Its results: 0 done, 0xB6 a packet with a wrong CRC, 0xFF an ILV it has no answer for.
 * Commands it knows: 05 with value 2F (module information: tags 29 product text, 2B sensor, 2A
 * software, each with a 2-byte length, low byte first) and any the caller gives an answer for.
 * Besides the module, the reader shows text on its display (0x41/0x10: [alignment][text][00]) and
 * gives its own information (0x11/0x30).
 */
package stubs.finger;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import stubs.qpos.QposReader;
import stubs.qpos.Reply;

public final class FingerModule {

    public static final int RESULT_MORE = 0xAD;
    public static final int RESULT_TRANSMISSION = 0xB6;
    public static final int RESULT_ILV = 0xFF;
    /** The most payload a module packet carries. */
    public static final int PACKET_SIZE = 1024;

    private final QposReader reader;
    private final Map<Integer, Function<byte[], byte[]>> answers = new HashMap<>();
    private final List<byte[]> commands = new ArrayList<>();
    private final List<DspPacket> replyParts = new ArrayList<>();
    private ByteArrayOutputStream pieces;
    private ByteArrayOutputStream message;
    private volatile String display;

    private String product = "";
    private String sensor = "";
    private String software = "";
    private String boot = "";
    private String firmware = "";
    private String hardware = "";
    private int batteryMv;
    private int batteryPercent;
    private boolean usb;

    public FingerModule(QposReader reader) {
        this.reader = reader;
        reader.on(0x41, 0xA0, (c, r) -> piece(c.data));
        reader.on(0x41, 0x10, (c, r) -> show(c.data));
        reader.on(0x11, 0x30, (c, r) -> readerInfo());
        reader.onControl(QposReader.POLL, (c, r) -> nextPart());
        answer(0x05, v -> v.length == 1 && v[0] == 0x2F ? moduleInfo() : null);
    }

    /** What the module reports as its product text, sensor and software. */
    public synchronized void setModuleInfo(String product, String sensor, String software) {
        this.product = product;
        this.sensor = sensor;
        this.software = software;
    }

    /** What the reader reports about itself; "hardware" is the version (3 characters) and the sub version. */
    public synchronized void setReaderInfo(String boot, String firmware, String hardware, int batteryMv,
                                           int batteryPercent) {
        this.boot = boot;
        this.firmware = firmware;
        this.hardware = hardware;
        this.batteryMv = batteryMv;
        this.batteryPercent = batteryPercent;
    }

    QposReader reader() {
        return reader;
    }

    /** The reader is on USB (it then reports USB power and charging). */
    synchronized void setUsb(boolean usb) {
        this.usb = usb;
    }

    /** Answers the ILV command with this id: its value in, the reply payload out (null: no answer). */
    public synchronized void answer(int id, Function<byte[], byte[]> answer) {
        answers.put(id, answer);
    }

    /** The ILV commands the module took, in order. */
    public synchronized List<byte[]> commands() {
        return new ArrayList<>(commands);
    }

    /** The text on the display (its bytes as ASCII), null before any. */
    public String display() {
        return display;
    }

    private synchronized Reply piece(byte[] d) {
        if (d.length < 1) {
            return Reply.status(QposReader.NOT_AVAILABLE);
        }
        boolean first = pieces == null;
        if (first) {
            pieces = new ByteArrayOutputStream();
        }
        int skip = first ? 1 : 3;
        if (d.length > skip) {
            pieces.write(d, skip, d.length - skip);
        }
        if ((d[0] & 0xff) != 0xFF) {
            return Reply.ok(null);
        }
        byte[] raw = pieces.toByteArray();
        pieces = null;
        return packet(DspPacket.parse(raw));
    }

    private Reply packet(DspPacket p) {
        if (p == null) {
            message = null;
            return new Reply(Reply.OK, RESULT_TRANSMISSION, null);
        }
        if ((p.flags & DspPacket.FIRST) != 0 || message == null) {
            message = new ByteArrayOutputStream();
        }
        message.write(p.payload, 0, p.payload.length);
        if ((p.flags & DspPacket.LAST) == 0) {
            return new Reply(Reply.OK, RESULT_MORE, null);
        }
        byte[] payload = message.toByteArray();
        message = null;
        byte[] reply = command(payload);
        if (reply == null) {
            return new Reply(Reply.OK, RESULT_ILV, null);
        }
        replyParts.clear();
        for (int off = 0; off < reply.length || off == 0; off += PACKET_SIZE) {
            int end = Math.min(reply.length, off + PACKET_SIZE);
            int flags = DspPacket.REPLY | 0x01 | (off == 0 ? DspPacket.FIRST : 0) | (end == reply.length ? DspPacket.LAST : 0);
            replyParts.add(new DspPacket(flags, p.serial, Arrays.copyOfRange(reply, off, end)));
        }
        return nextPart();
    }

    private byte[] command(byte[] ilv) {
        if (ilv.length < 3) {
            return null;
        }
        int len = (ilv[1] & 0xff) | (ilv[2] & 0xff) << 8;
        if (ilv.length != 3 + len) {
            return null;
        }
        commands.add(ilv);
        Function<byte[], byte[]> answer = answers.get(ilv[0] & 0xff);
        return answer == null ? null : answer.apply(Arrays.copyOfRange(ilv, 3, ilv.length));
    }

    private synchronized Reply nextPart() {
        if (replyParts.isEmpty()) {
            return Reply.status(QposReader.NOT_AVAILABLE);
        }
        return Reply.ok(replyParts.remove(0).toBytes());
    }

    private byte[] moduleInfo() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object[] tag : new Object[][] {{0x29, product}, {0x2B, sensor}, {0x2A, software}}) {
            byte[] v = ((String) tag[1]).getBytes(StandardCharsets.US_ASCII);
            byte[] item = DspPacket.ilv((Integer) tag[0], v);
            out.write(item, 0, item.length);
        }
        return out.toByteArray();
    }

    private Reply show(byte[] d) {
        int end = d.length;
        while (end > 1 && d[end - 1] == 0) {
            end--;
        }
        display = d.length < 1 ? "" : new String(d, 1, end - 1, StandardCharsets.US_ASCII);
        return Reply.ok(null);
    }

    /** [boot][firmware][hardware][battery mV][charging][USB][track 1, 2, 3][encryption][work keys][keypad][battery %], each with a length byte. */
    private synchronized Reply readerInfo() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        lv(out, boot.getBytes(StandardCharsets.US_ASCII));
        lv(out, firmware.getBytes(StandardCharsets.US_ASCII));
        lv(out, hardware.getBytes(StandardCharsets.US_ASCII));
        lv(out, new byte[] {(byte) (batteryMv >> 8), (byte) batteryMv});
        lv(out, new byte[] {(byte) (usb ? 1 : 0)});
        lv(out, new byte[] {(byte) (usb ? 1 : 0)});
        lv(out, new byte[] {1});
        lv(out, new byte[] {1});
        lv(out, new byte[] {1});
        lv(out, new byte[] {0});
        lv(out, new byte[] {0});
        lv(out, new byte[] {0});
        lv(out, new byte[] {(byte) batteryPercent});
        return Reply.ok(out.toByteArray());
    }

    private static void lv(ByteArrayOutputStream out, byte[] v) {
        out.write(v.length);
        out.write(v, 0, v.length);
    }
}
