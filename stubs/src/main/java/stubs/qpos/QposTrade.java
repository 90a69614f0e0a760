/*
 * Stand-in for a QPOS reader's card trade, on a QposReader's frame layer (written from the SDK's
 * parsers, not from its classes): the trade command (0x16/0x20) is answered with the card that was
 * presented, if the trade mode lets it in (a swipe, or a contactless card, as magnetic-stripe data
 * with the MAC the SDK checks, or a chip card, as ICC; a check-card trade without PIN gives the
 * tracks with a random number instead; the card data names the command's format id, and the track
 * layout without a MAC carries the PAN if the command's return-PAN flag asks for it, and the block
 * of the PIN the cardholder typed (withPin) as tag C9 after the reader's id; the decimal
 * point shapes no trade reply; a swipe set to read badly first answers status 02, and the card on
 * the host's poll 0x22); a chip then runs its EMV conversation
 * (0x16/0x30 start: the application list, the selected application 0x16/0x31, the card number,
 * the PIN request answered by 0x16/0x32, the online request TLV, the host's answer 0x16/0x40 and the
 * batch data). Pos info (0x10/0x00) gives the reader's ids; the PIN command (0x10/0x70) gives, with
 * a KSN, the block of the PIN the cardholder types for the card (withPin). The reader holds no keys:
 * track data and PIN blocks go out in the clear, and its MACs and cryptograms are the SDK's XOR fold
 * of the data into 8 bytes. The host approves with tag 8A "3030" ("00"); another 8A declines, and an
 * answer without 8A declines with reversal data. It keeps a record of each trade it ran whose
 * command's save-log flag is 00 (the card, the batch id the trade carried, a chip's batch TLV),
 * and the KSNs of its track, EMV and PIN keys, each advanced by a use of its key.
 */
package stubs.qpos;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class QposTrade {

    public enum Kind { SWIPE, CHIP, TAP }

    /** The card the next trade sees. */
    public static final class Card {
        public final Kind kind;
        public final String pan;
        /** YYMM */
        public final String expiry;
        public final String name;
        public final String serviceCode;
        /** The card's EMV applications, by name (chip only). */
        public final List<String> apps;
        /** Whether the chip asks for a PIN. */
        public final boolean pin;
        /** Magnetic data with a MAC (mode 0x11); otherwise the track layout without one (mode 0x00). */
        public final boolean mac;
        /** The PIN the cardholder types on the reader's keypad; null: none. */
        public final String pinCode;

        private Card(Kind kind, String pan, String expiry, String name, String serviceCode, List<String> apps,
                     boolean pin, boolean mac, String pinCode) {
            this.kind = kind;
            this.pan = pan;
            this.expiry = expiry;
            this.name = name;
            this.serviceCode = serviceCode;
            this.apps = apps;
            this.pin = pin;
            this.mac = mac;
            this.pinCode = pinCode;
        }

        public static Card swipe(String pan, String expiry, String name, String serviceCode) {
            return new Card(Kind.SWIPE, pan, expiry, name, serviceCode, List.of(), false, true, null);
        }

        public static Card tap(String pan, String expiry, String name) {
            return new Card(Kind.TAP, pan, expiry, name, "201", List.of(), false, true, null);
        }

        public static Card chip(String pan, String expiry, String name, boolean pin, String... apps) {
            return new Card(Kind.CHIP, pan, expiry, name, "201", List.of(apps), pin, true, null);
        }

        /** The same card giving its tracks without a MAC. */
        public Card withoutMac() {
            return new Card(kind, pan, expiry, name, serviceCode, apps, pin, false, pinCode);
        }

        /** The same card with the PIN its holder types on the reader. */
        public Card withPin(String pinCode) {
            return new Card(kind, pan, expiry, name, serviceCode, apps, pin, mac, pinCode);
        }

        String track1() {
            return "B" + pan + "^" + name + "^" + expiry + serviceCode + "0000000000";
        }

        String track2() {
            return pan + "=" + expiry + serviceCode + "0000000000";
        }

        String masked() {
            return pan.substring(0, 6) + "*".repeat(pan.length() - 10) + pan.substring(pan.length() - 4);
        }
    }

    final String posId;
    final String psamId;
    volatile Card card;
    /** A record of each trade run: the card, the batch id the trade carried and, for a chip, its batch TLV. */
    final List<Record> log = new ArrayList<>();
    /** The KSNs (hex, 10 bytes) of the track, EMV and PIN keys; each use of a key advances its own. */
    private final String[] ksns = new String[3];
    static final int TRACK = 0, EMV = 1, PIN = 2;

    private String amount = "";
    private String currency = "0356";
    private int tradeType = 1;
    private String terminalTime = "000000000000";
    private String formatId = "";
    private boolean returnPan;
    private String app = "";
    private String pinBlock = null;
    private int atc = 0;
    private boolean cardNumberSent;
    private Map<String, String> onlineTlv;
    private byte[] batchId = new byte[0];
    private boolean saveLog;
    private boolean badSwipe;
    /** The card read after a bad swipe, given on the next poll. */
    private byte[] reswiped;

    static final class Record {
        final Card card;
        final byte[] batchId;
        final Map<String, String> tlv;

        Record(Card card, byte[] batchId, Map<String, String> tlv) {
            this.card = card;
            this.batchId = batchId;
            this.tlv = tlv;
        }
    }

    /** posId: 10 bytes, psamId: 8 bytes, both hex. */
    public QposTrade(QposReader reader, String posId, String psamId) {
        this.posId = posId;
        this.psamId = psamId;
        Arrays.fill(ksns, posId.substring(0, 16) + "0000");
        reader.on(0x16, 0x20, (c, r) -> trade(c.data));
        reader.on(0x16, 0x30, (c, r) -> emvStart(c.data));
        reader.on(0x16, 0x31, (c, r) -> selectApp(c.data));
        reader.on(0x16, 0x32, (c, r) -> pin(c.data));
        reader.on(0x16, 0x40, (c, r) -> hostAnswer(c.data));
        reader.onControl(QposReader.POLL, (c, r) -> poll());
        reader.on(0x10, 0x00, (c, r) -> posInfo());
        reader.on(0x10, 0x70, (c, r) -> devicePin(c.data));
    }

    /** The card the next trade sees; null: none (the trade ends with no card). */
    public void present(Card card) {
        this.card = card;
    }

    /** The next trade's swipe reads badly (status 02); the card is read on the host's poll. */
    public synchronized void badSwipeFirst() {
        badSwipe = true;
    }

    private synchronized Reply trade(byte[] d) {
        if (d.length < 8 || !Arrays.equals(fold(d, d.length - 8), Arrays.copyOfRange(d, d.length - 8, d.length))) {
            return Reply.status(0x29);
        }
        int i = 0;
        amount = new String(d, i + 1, d[i], StandardCharsets.US_ASCII);
        i += 1 + d[i];
        int mode = d[i++];
        i += 1 + d[i];          // amount icon
        boolean checkCard = d[i++] == 1;
        for (int f = 0; f < 3; f++) {
            i += 1 + d[i];      // submit time, random, extra
        }
        i += 3;                 // key index, fallback, pin key
        tradeType = d[i++];
        currency = hex(Arrays.copyOfRange(d, i, i + 2));
        i += 2;
        i += 1 + d[i];          // custom display
        // QPOSService's settings, before the MAC: format id, batch id, decimal point, save-log and return-PAN flags
        List<String> set = new ArrayList<>();
        for (; i < d.length - 8; i += 1 + d[i]) {
            set.add(hex(Arrays.copyOfRange(d, i + 1, i + 1 + d[i])));
        }
        formatId = set.isEmpty() ? "" : set.get(0);
        batchId = set.size() > 1 ? unhex(set.get(1)) : new byte[0];
        saveLog = set.size() > 3 && set.get(3).equals("00");
        returnPan = set.size() > 4 && !set.get(4).matches("0*");
        Card c = card;
        if (c == null || !allowed(c.kind, mode)) {
            return Reply.ok(new byte[]{0x00, 0x03, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        }
        if (c.kind == Kind.CHIP) {
            cardNumberSent = false;
            pinBlock = null;
            onlineTlv = null;
            return Reply.ok(new byte[]{0x01, 0x00});
        }
        if (saveLog) {
            log.add(new Record(c, batchId, null));
        }
        byte[] read = checkCard ? checked(c) : c.mac ? magneticWithMac(c) : magnetic(c);
        if (badSwipe && c.kind == Kind.SWIPE) {
            badSwipe = false;
            reswiped = read;
            return Reply.ok(new byte[]{0x00, 0x02, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        }
        return Reply.ok(read);
    }

    private static boolean allowed(Kind kind, int mode) {
        switch (mode) {
            case 1: return kind == Kind.CHIP;
            case 2: return kind == Kind.SWIPE;
            case 5: return kind != Kind.TAP;
            case 7: case 14: return kind == Kind.TAP;
            default: return true;
        }
    }

    private byte[] magneticWithMac(Card c) {
        Bytes b = new Bytes();
        b.add(c.kind == Kind.TAP ? 0x03 : 0x00).add(0x11);
        b.lv((c.track1() + "|" + c.track2()).getBytes(StandardCharsets.US_ASCII));
        b.add(new byte[12]).add(unhex(psamId)).add(unhex(posId)).add(fold(unhex(posId + psamId), 18));
        b.lv(ascii(formatId)).lv(ascii(c.masked())).lv(ascii(c.expiry)).lv(ascii(c.serviceCode)).lv(ascii(c.name));
        byte[] data = b.bytes();
        return new Bytes().add(data).add(fold(data, data.length)).bytes();
    }

    private byte[] magnetic(Card c) {
        byte[] t1 = ascii(c.track1());
        byte[] t2 = ascii(c.track2());
        Bytes b = new Bytes();
        b.add(c.kind == Kind.TAP ? 0x03 : 0x00).add(0x00);
        b.lv(t1).lv(t2).lv(new byte[0]);
        b.lv(ascii(formatId)).lv(ascii(c.masked())).lv(ascii(c.expiry)).lv(ascii(c.serviceCode)).lv(ascii(c.name));
        b.lv(new byte[0]).lv(unhex(ksn(TRACK, true))).lv(new byte[0]);
        b.lv(new byte[0]).lv(new byte[0]).lv(new byte[0]);
        b.add(t1.length).add(t2.length).add(0);
        b.lv(returnPan ? ascii(c.pan) : new byte[0]);
        b.add(tlv("9F1E", posId));
        if (c.pinCode != null) {
            b.add(tlv("C9", block(c.pinCode)));
        }
        return b.bytes();
    }

    /** A card checked without a PIN (mode 0x20): its tracks and a random number, the reader's ids, no PIN block. */
    private byte[] checked(Card c) {
        byte[] random = new byte[4];
        new SecureRandom().nextBytes(random);
        byte[] block = new Bytes().add(ascii(c.track1() + "|" + c.track2())).add(random).bytes();
        Bytes b = new Bytes();
        b.add(c.kind == Kind.TAP ? 0x03 : 0x00).add(0x20);
        b.lv(block).add(unhex(posId)).add(unhex(psamId)).add(fold(block, block.length)).lv(new byte[0]);
        b.lv(ascii(formatId)).lv(ascii(c.masked())).lv(ascii(c.expiry)).lv(ascii(c.serviceCode)).lv(ascii(c.name));
        return b.add(c.track1().length()).add(c.track2().length()).add(0).bytes();
    }

    /** The KSN of this key (TRACK, EMV, PIN), first advanced by one when the key is used. */
    synchronized String ksn(int key, boolean use) {
        if (use) {
            String k = ksns[key];
            ksns[key] = k.substring(0, 16) + String.format("%04X", Integer.parseInt(k.substring(16), 16) + 1 & 0xffff);
        }
        return ksns[key];
    }

    synchronized void setKsn(int key, String ksn) {
        ksns[key] = ksn;
    }

    private synchronized Reply emvStart(byte[] d) {
        Card c = card;
        if (c == null || c.kind != Kind.CHIP || d.length < 8) {
            return Reply.status(0x28);
        }
        tradeType = d[1];
        terminalTime = hex(Arrays.copyOfRange(d, 2, 8));
        if (c.apps.size() > 1) {
            Bytes b = new Bytes().add(c.apps.size());
            for (int i = 0; i < c.apps.size(); i++) {
                b.add(i).add(0).lv(ascii(c.apps.get(i)));
            }
            return new Reply(Reply.OK, 2, b.bytes());
        }
        app = c.apps.isEmpty() ? "" : c.apps.get(0);
        return cardNumber(c);
    }

    private synchronized Reply selectApp(byte[] d) {
        Card c = card;
        int index = d.length > 0 ? d[0] : -1;
        if (c == null || index < 0 || index >= c.apps.size()) {
            return Reply.status(0x28);
        }
        app = c.apps.get(index);
        return cardNumber(c);
    }

    private Reply cardNumber(Card c) {
        cardNumberSent = true;
        return new Reply(0x43, 0, ascii(c.pan));
    }

    private synchronized Reply poll() {
        if (reswiped != null) {
            byte[] read = reswiped;
            reswiped = null;
            return Reply.ok(read);
        }
        Card c = card;
        if (!cardNumberSent || c == null) {
            return Reply.status(QposReader.NOT_AVAILABLE);
        }
        cardNumberSent = false;
        return c.pin ? new Reply(Reply.OK, 10, null) : onlineRequest(c);
    }

    private synchronized Reply pin(byte[] d) {
        Card c = card;
        if (c == null || d.length < 2) {
            return Reply.status(0x28);
        }
        int mode = d[0] & 0xff;
        if (mode == 0x00) {
            return Reply.status(0x28);
        }
        if (mode == 0x01) {
            pinBlock = block(new String(d, 2, Math.min(d[1], d.length - 2), StandardCharsets.US_ASCII));
        }
        return onlineRequest(c);
    }

    /** [max PIN length, data length, data, 0]: the card's PIN, if it fits, as [0, KSN, block] (both LV). */
    private synchronized Reply devicePin(byte[] d) {
        Card c = card;
        if (c == null || c.pinCode == null || d.length < 2 || c.pinCode.length() > d[0]) {
            return Reply.status(0x28);
        }
        return Reply.ok(new Bytes().add(0).lv(unhex(ksn(PIN, true))).lv(unhex(block(c.pinCode))).bytes());
    }

    /** The clear PIN block: the PIN's length, its digits, F to 8 bytes. */
    static String block(String digits) {
        return (String.format("%02X", digits.length()) + digits + "FFFFFFFFFFFFFFFF").substring(0, 16);
    }

    private Reply onlineRequest(Card c) {
        Map<String, String> t = new LinkedHashMap<>();
        t.put("5A", c.pan + (c.pan.length() % 2 == 0 ? "" : "F"));
        String t2 = c.track2().replace('=', 'D');
        t.put("57", t2 + (t2.length() % 2 == 0 ? "" : "F"));
        t.put("5F24", c.expiry + "31");
        t.put("5F20", hex(ascii(c.name)));
        t.put("5F34", "01");
        t.put("9F12", hex(ascii(app)));
        t.put("9F02", String.format("%12s", amount).replace(' ', '0'));
        t.put("5F2A", currency);
        t.put("9C", String.format("%02X", tradeType));
        t.put("9A", terminalTime.substring(0, 6));
        t.put("9F21", terminalTime.substring(6, 12));
        t.put("9F36", String.format("%04X", ++atc & 0xffff));
        if (pinBlock != null) {
            t.put("99", pinBlock);
        }
        t.put("9F27", "80");
        t.put("9F26", cryptogram(t));
        onlineTlv = t;
        return Reply.ok(emvResult(0x03, 0x00, t));
    }

    private synchronized Reply hostAnswer(byte[] d) {
        Map<String, String> t = onlineTlv;
        if (t == null) {
            return Reply.status(0x28);
        }
        onlineTlv = null;
        String arc = parse(d).get("8A");
        Map<String, String> batch = new LinkedHashMap<>(t);
        batch.remove("9F26");
        boolean approved = "3030".equals(arc);
        if (arc != null) {
            batch.put("8A", arc);
        }
        batch.put("9F27", approved ? "40" : "00");
        batch.put("9F26", cryptogram(batch));
        if (saveLog) {
            log.add(new Record(card, batchId, batch));
        }
        if (approved) {
            return Reply.ok(emvResult(0x01, 0x03, batch));
        }
        return Reply.ok(emvResult(0x02, arc == null ? 0x07 : 0x05, batch));
    }

    private Reply posInfo() {
        return Reply.ok(new Bytes().lv(unhex(psamId)).lv(unhex(posId)).lv(ascii("000000000000001"))
                .lv(ascii("QPOS")).bytes());
    }

    /** [?, emv command type, trans result, pack type, script result, force accept, TLV length (2), TLV]. */
    private static byte[] emvResult(int transResult, int packType, Map<String, String> t) {
        byte[] tlv = tlvs(t);
        return new Bytes().add(0).add(0).add(transResult).add(packType).add(0).add(0)
                .add(tlv.length >> 8).add(tlv.length).add(tlv).bytes();
    }

    private static String cryptogram(Map<String, String> t) {
        byte[] d = tlvs(t);
        return hex(fold(d, d.length));
    }

    static byte[] tlvs(Map<String, String> t) {
        Bytes b = new Bytes();
        t.forEach((tag, value) -> b.add(tlv(tag, value)));
        return b.bytes();
    }

    private static byte[] tlv(String tag, String value) {
        byte[] v = unhex(value);
        Bytes b = new Bytes().add(unhex(tag));
        if (v.length > 0x7f) {
            b.add(0x81);
        }
        return b.lv(v).bytes();
    }

    /** Tags and values (hex) of a BER-TLV list; stops at the first malformed item. */
    static Map<String, String> parse(byte[] d) {
        Map<String, String> t = new LinkedHashMap<>();
        int i = 0;
        while (i < d.length) {
            int start = i;
            if ((d[i++] & 0x1f) == 0x1f) {
                while (i < d.length && (d[i++] & 0x80) != 0) {
                    // further tag bytes
                }
            }
            if (i >= d.length) {
                break;
            }
            String tag = hex(Arrays.copyOfRange(d, start, i));
            int len = d[i++] & 0xff;
            if (len > 0x80) {
                int n = len & 0x7f;
                len = 0;
                for (int k = 0; k < n && i < d.length; k++) {
                    len = len << 8 | (d[i++] & 0xff);
                }
            }
            if (i + len > d.length) {
                break;
            }
            t.put(tag, hex(Arrays.copyOfRange(d, i, i + len)));
            i += len;
        }
        return t;
    }

    /** The SDK's MAC: data[0..len) padded with zeros to 8-byte blocks and folded by XOR. */
    static byte[] fold(byte[] data, int len) {
        byte[] mac = new byte[8];
        for (int i = 0; i < len; i++) {
            mac[i % 8] ^= data[i];
        }
        return mac;
    }

    static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02X", x & 0xff));
        }
        return s.toString();
    }

    static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static final class Bytes {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Bytes add(int b) {
            out.write(b);
            return this;
        }

        Bytes add(byte[] b) {
            out.write(b, 0, b.length);
            return this;
        }

        Bytes lv(byte[] b) {
            return add(b.length).add(b);
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }
}
