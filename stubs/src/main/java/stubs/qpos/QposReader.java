/*
 * Stand-in for a QPOS card reader's frame layer, apart from any transport: it takes the bytes the
 * SDK writes, cuts them into 'M' frames (QposFrame), checks each, and answers commands through the
 * CommandHandlers registered for them, keyed by command and sub code. The frame rules are its own:
 * a busy reply (0x23) held back until the host polls (0x22), long replies sent in parts (0x36)
 * that the host asks for one by one, cancel (0x20); a firmware update's records ("DP" frames) are
 * loaded into its firmware when whole and answered with status 0, a damaged one refused with 1, in
 * the frame the transport's update reader takes (Link.updateAnswer).
 * A transport (RfcommQpos, GattQpos, ...) hands it bytes with receive() and sends what it gives to
 * its Link.
 */
package stubs.qpos;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QposReader {

    /** Frame types the host sends. */
    public static final int COMMAND = 0x21;
    public static final int CANCEL = 0x20;
    public static final int POLL = 0x22;
    public static final int NEXT_PART = 0x36;
    /** Statuses the reader sends. */
    public static final int BUSY = 0x23;
    public static final int MORE = 0x36;
    public static final int NOT_AVAILABLE = 0x35;

    /** Where the reader's frames go. */
    public interface Link {
        void send(byte[] bytes);

        /** The answer to a firmware update's record (status 0: taken): a "DP" frame, as the BLE transport reads it. */
        default byte[] updateAnswer(int status) {
            return QposFrame.dp(status, new byte[0]);
        }
    }

    private final QposFrame.Assembler assembler = new QposFrame.Assembler();
    private final Map<Integer, CommandHandler> handlers = new HashMap<>();
    private final Map<Integer, CommandHandler> controlHandlers = new HashMap<>();
    private final List<QposFrame> received = new ArrayList<>();
    private final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    private Link link;
    private int badFrames;

    private int busyAnswers;
    private int partSize;
    private boolean corruptNext;

    private QposFrame heldFor;
    private Reply held;
    private int heldPolls;
    private final List<QposFrame> parts = new ArrayList<>();

    public synchronized void attach(Link link) {
        this.link = link;
    }

    /** Answers the command with this code and sub code. */
    public synchronized void on(int code, int sub, CommandHandler handler) {
        handlers.put(code << 8 | sub, handler);
    }

    /** Answers the command with this code and any sub code it has no handler of its own for. */
    public synchronized void on(int code, CommandHandler handler) {
        handlers.put(code << 8 | 0x10000, handler);
    }

    /** Answers a host frame of type CANCEL or POLL when the frame layer has nothing of its own for it. */
    public synchronized void onControl(int type, CommandHandler handler) {
        controlHandlers.put(type, handler);
    }

    /** The next command's reply comes after this many busy answers, one to it and then one a poll. */
    public synchronized void setBusy(int answers) {
        busyAnswers = answers;
    }

    /** Replies with more data than this go out in parts of this many bytes (0: whole). */
    public synchronized void setPartSize(int bytes) {
        partSize = bytes;
    }

    /** The next frame sent carries a wrong check byte. */
    public synchronized void corruptNextReply() {
        corruptNext = true;
    }

    /** Every well-formed frame the host sent, in order. */
    public synchronized List<QposFrame> received() {
        return new ArrayList<>(received);
    }

    /** How many frames from the host had a wrong check byte or length. */
    public synchronized int badFrames() {
        return badFrames;
    }

    /** The firmware the updates have loaded. */
    public synchronized byte[] firmware() {
        return firmware.toByteArray();
    }

    /** Bytes from the host, as the transport got them. */
    public synchronized void receive(byte[] bytes, int off, int len) {
        for (byte[] raw : assembler.feed(bytes, off, len)) {
            if (raw[0] == 'D') {
                boolean whole = raw[1] == 'P' && QposFrame.dpCheck(raw) == raw[11];
                if (whole) {
                    firmware.write(raw, QposFrame.DP_HEADER, raw.length - QposFrame.DP_HEADER);
                }
                if (link != null) {
                    link.send(link.updateAnswer(whole ? 0 : 1));
                }
                continue;
            }
            QposFrame frame = QposFrame.parse(raw);
            if (frame == null) {
                badFrames++;
                continue;
            }
            received.add(frame);
            handle(frame);
        }
    }

    private void handle(QposFrame frame) {
        switch (frame.type) {
            case COMMAND:
                answer(frame, find(frame));
                return;
            case POLL:
                if (held != null) {
                    if (heldPolls > 0) {
                        heldPolls--;
                        send(new QposFrame(BUSY, heldFor.code, 0, heldFor.timeout, null));
                    } else {
                        Reply reply = held;
                        held = null;
                        answer(heldFor, reply);
                    }
                    return;
                }
                break;
            case NEXT_PART:
                if (!parts.isEmpty()) {
                    send(parts.remove(0));
                    return;
                }
                break;
            case CANCEL:
                held = null;
                parts.clear();
                if (!controlHandlers.containsKey(CANCEL)) {
                    send(new QposFrame(CANCEL, frame.code, 0, frame.timeout, null));
                    return;
                }
                break;
            default:
                break;
        }
        CommandHandler handler = controlHandlers.get(frame.type);
        answer(frame, handler == null ? Reply.status(NOT_AVAILABLE) : handler.handle(frame, this));
    }

    private Reply find(QposFrame command) {
        CommandHandler handler = handlers.get(command.code << 8 | command.sub);
        if (handler == null) {
            handler = handlers.get(command.code << 8 | 0x10000);
        }
        return handler == null ? Reply.status(NOT_AVAILABLE) : handler.handle(command, this);
    }

    private void answer(QposFrame command, Reply reply) {
        if (reply == null) {
            return;
        }
        if (busyAnswers > 0) {
            heldFor = command;
            held = reply;
            heldPolls = busyAnswers - 1;
            busyAnswers = 0;
            send(new QposFrame(BUSY, command.code, 0, command.timeout, null));
            return;
        }
        parts.clear();
        byte[] data = reply.data;
        if (partSize > 0 && data.length > partSize) {
            for (int off = 0; off < data.length; off += partSize) {
                boolean last = off + partSize >= data.length;
                parts.add(new QposFrame(last ? reply.status : MORE, command.code, reply.result, command.timeout,
                        Arrays.copyOfRange(data, off, Math.min(data.length, off + partSize))));
            }
            send(parts.remove(0));
            return;
        }
        send(new QposFrame(reply.status, command.code, reply.result, command.timeout, data));
    }

    private void send(QposFrame frame) {
        byte[] bytes = frame.toBytes();
        if (corruptNext) {
            corruptNext = false;
            bytes[bytes.length - 1] ^= 0x5A;
        }
        if (link != null) {
            link.send(bytes);
        }
    }
}
