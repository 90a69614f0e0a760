/*
 * Stand-in for the Miura Bluetooth card reader (the SDK's Miura reader path). It sits behind
 * Robolectric's shadow Bluetooth socket and answers the SDK's reader driver
 * (com.raltevan.sdk.miura.response.ResponseManager) in that driver's wire format: each command is
 * one BER-TLV E0 holding DF01 (command code) and its parameters; each reply is one E1 holding
 * DF02 (message type "00", or "11" for an error), DF03 (text) and the data asked for.
 *
 * It presents the one card the caller chose: inserted (CHIP), swiped (SWIPE) or inserted with a
 * chip that cannot be read (CHIP_UNREADABLE, so the reader offers a fallback to swipe); its card
 * number, expiry (YYMM), service code, and PIN (null: the card holder has none and cancels a PIN
 * prompt). The reader declines a chip card that has expired by the transaction date before going
 * online, asks for the PIN on a chip card that has one, and approves a chip card after the host's
 * reply only when the host's ICC data carries authorisation response code 8A = "00".
 * It also takes software files (UPLOAD), installs them (INSTALL: a file named ...os-<version>.bin
 * or ...mpi-<version>.bin sets that version, a .cfg file whose text says "version <v>" sets the
 * configuration version) and reboots (RESET). It starts with OS 7-4, MPI 1-50, configuration 1, a
 * full battery and P2PE status 2 (keys loaded), these two settable; its terminal id is "M" and the
 * last 7 hex digits of its address; its clock is this machine's.
 *
 * Card data leaves the reader encrypted with this stand-in's own fixed test keys (DATA_KEY, PIN_KEY;
 * TDES-CBC for tracks and ICC data, an ISO 9564 format 0 PIN block under TDES), with a key serial
 * number whose counter goes up by one per transaction. Keys are not derived per transaction (no DUKPT).
 */
package stubs.miura;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class MiuraReader implements Runnable {

    public enum Entry { CHIP, SWIPE, CHIP_UNREADABLE }

    /** The card the card holder presents. */
    public static final class Card {
        final Entry entry;
        final String pan;
        final String expiry;
        final String serviceCode;
        final String pin;

        public Card(Entry entry, String pan, String expiry, String serviceCode, String pin) {
            this.entry = entry;
            this.pan = pan;
            this.expiry = expiry;
            this.serviceCode = serviceCode;
            this.pin = pin;
        }
    }

    private static final String DATA_KEY = "0123456789ABCDEFFEDCBA9876543210";
    private static final String PIN_KEY = "89ABCDEF0123456776543210FEDCBA98";

    private static final int POWER_ON = 1, BATTERY = 2, P2PE = 3, GET_DATE = 4, START = 5, CONTINUE = 6,
            SWIPE_CONTINUE = 7, RESULT = 8, SHOW_TEXT = 9, ABORT = 10, TIP = 11, UPLOAD = 12, INSTALL = 13, RESET = 14;
    private static final int CHIP_ONLINE = 1, CHIP_WAITING = 2, SWIPED = 3, FALLBACK_ALLOWED = 4,
            TERMINAL_DECLINED = 5, COMPLETED = 6;
    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    private final Card card;
    private final InputStream in;
    private final OutputStream out;
    private final String terminalId;
    private final Map<String, String> versions = new HashMap<>();
    private final Map<String, byte[]> uploaded = new HashMap<>();
    /** What the reader reports: its battery charge in percent, and its P2PE status (2 or more: keys loaded). */
    public volatile int batteryLevel = 100, p2peStatus = 2;
    private int state;
    private int counter;
    private Map<Integer, byte[]> txn = new HashMap<>();

    private MiuraReader(Card card, InputStream in, OutputStream out, String address) {
        this.card = card;
        this.in = in;
        this.out = out;
        this.terminalId = "M" + address.replace(":", "").substring(5);
        versions.put("os", "7-4");
        versions.put("mpi", "1-50");
        versions.put("cfg", "1");
    }

    /** Puts this reader behind the shadow socket of the device at the address and starts serving it. */
    public static MiuraReader attach(String address, Card card) {
        // Robolectric's devices share one socket; a closed one stays closed, so each attach takes a new one
        ShadowBluetoothDevice.reset();
        try {
            BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                    .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            ShadowBluetoothSocket shadow = Shadow.extract(socket);
            MiuraReader reader = new MiuraReader(card, shadow.getOutputStreamSink(), shadow.getInputStreamFeeder(), address);
            Thread thread = new Thread(reader, "miura-reader");
            thread.setDaemon(true);
            thread.start();
            return reader;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A software version the reader runs: "os", "mpi" or "cfg". */
    public synchronized String version(String part) {
        return versions.get(part);
    }

    @Override
    public void run() {
        try {
            while (true) {
                byte[][] frame = readTlv(in);
                Map<Integer, byte[]> cmd = new HashMap<>();
                flatten(frame[1], cmd);
                byte[] reply;
                synchronized (this) {
                    reply = handle(cmd);
                }
                out.write(tlv(0xE1, reply));
                out.flush();
            }
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            // the SDK closed the link (or its thread ended); the reader is switched off
        }
    }

    private byte[] handle(Map<Integer, byte[]> cmd) throws GeneralSecurityException {
        int code = cmd.containsKey(0xDF01) ? cmd.get(0xDF01)[0] : 0;
        switch (code) {
            case POWER_ON:
                return ok(null, text(0xDF18, versions.get("os")), text(0xDF19, versions.get("mpi")),
                        text(0xDF1A, versions.get("cfg")));
            case BATTERY:
                return ok(null, tlv(0xDF16, new byte[] { (byte) batteryLevel }));
            case P2PE:
                return ok(null, tlv(0xDF17, new byte[] { (byte) p2peStatus }));
            case GET_DATE:
                Date now = new Date();
                return ok(null, bcd(0x9A, new SimpleDateFormat("yyMMdd", Locale.US).format(now)),
                        bcd(0x9F21, new SimpleDateFormat("HHmmss", Locale.US).format(now)), text(0x9F1C, terminalId));
            case START:
                return start(cmd);
            case CONTINUE:
                return proceed(cmd);
            case SWIPE_CONTINUE:
                if (state != SWIPED) {
                    return error("No swiped card");
                }
                if (flag(cmd, 0xDF12)) {
                    if (card.pin == null) {
                        state = 0;
                        return error("PIN entry cancelled");
                    }
                    byte[] ksn = ksn();
                    return ok(null, tlv(0xDF04, new byte[] { SWIPED }), tlv(0xDF09, pinBlock()), tlv(0xDF0A, ksn));
                }
                return ok(null, tlv(0xDF04, new byte[] { SWIPED }));
            case RESULT:
                state = 0;
                return ok(null);
            case SHOW_TEXT:
                // Any text the SDK sends to be displayed is ignored and the reply is always a
                // plain success, whereas a real reader puts that text on its screen.
                return ok(null);
            case ABORT:
                state = 0;
                return ok("Transaction aborted");
            case TIP:
                return ok(null);
            case UPLOAD:
                uploaded.put(new String(cmd.get(0xDF1B), StandardCharsets.UTF_8), cmd.get(0xDF1C));
                return ok(null);
            case INSTALL:
                for (Map.Entry<String, byte[]> file : uploaded.entrySet()) {
                    Matcher name = Pattern.compile("(os|mpi)-(.+)\\.bin$").matcher(file.getKey());
                    Matcher cfg = Pattern.compile("version (\\S+)").matcher(new String(file.getValue(), StandardCharsets.US_ASCII));
                    if (name.find()) {
                        versions.put(name.group(1), name.group(2));
                    } else if (file.getKey().endsWith(".cfg") && cfg.find()) {
                        versions.put("cfg", cfg.group(1));
                    } else {
                        return error("Unknown file " + file.getKey());
                    }
                }
                uploaded.clear();
                return ok(null);
            case RESET:
                state = 0;
                return ok("Rebooting");
            default:
                return error("Unknown command");
        }
    }

    private byte[] start(Map<Integer, byte[]> cmd) throws GeneralSecurityException {
        txn = cmd;
        counter++;
        boolean fallback = flag(cmd, 0xDF0E);
        if (card.entry == Entry.SWIPE || fallback) {
            state = SWIPED;
            return swiped();
        }
        if (card.entry == Entry.CHIP_UNREADABLE) {
            state = 0;
            return ok("Chip read failed. Please swipe the card.", tlv(0xDF04, new byte[] { FALLBACK_ALLOWED }));
        }
        String yymm = HEX.formatHex(cmd.get(0x9A)).substring(0, 4);
        if (card.expiry.compareTo(yymm) < 0) {
            state = 0;
            return ok("Card expired", tlv(0xDF04, new byte[] { TERMINAL_DECLINED }));
        }
        if (flag(cmd, 0xDF10)) {
            state = CHIP_WAITING;
            return ok(null, tlv(0xDF04, new byte[] { CHIP_WAITING }), text(0xDF0B, masked()),
                    text(0xDF0C, maskedTrack()));
        }
        return online();
    }

    private byte[] proceed(Map<Integer, byte[]> cmd) throws GeneralSecurityException {
        Map<Integer, byte[]> data = new HashMap<>();
        if (cmd.containsKey(0xDF11)) {
            flatten(cmd.get(0xDF11), data);
        }
        if (state == CHIP_WAITING) {
            txn.putAll(data);
            return online();
        }
        if (state != CHIP_ONLINE) {
            return error("No transaction to continue");
        }
        boolean approved = "00".equals(new String(data.getOrDefault(0x8A, new byte[0]), StandardCharsets.US_ASCII));
        state = COMPLETED;
        byte[] icc = concat(tlv(0x8A, data.getOrDefault(0x8A, new byte[0])),
                tlv(0x9F27, new byte[] { (byte) (approved ? 0x40 : 0x00) }), tlv(0x9F26, cryptogram()));
        return ok(null, tlv(0xDF04, new byte[] { COMPLETED }), tlv(0xDF15, new byte[] { (byte) (approved ? 1 : 0) }),
                tlv(0xDF08, encrypt(DATA_KEY, icc)));
    }

    /** Reads the chip up to the online request, asking for the PIN when the card has one. */
    private byte[] online() throws GeneralSecurityException {
        state = CHIP_ONLINE;
        // The expiry date in 5F24 always ends in day 31 whatever the month, so a card expiring in
        // June or February reports a day that month lacks, unlike a real card's 5F24.
        byte[] icc = concat(bcd(0x5A, card.pan + (card.pan.length() % 2 == 1 ? "F" : "")), bcd(0x5F24, card.expiry + "31"),
                text(0x57, track2()), tlv(0x9F02, txn.get(0x9F02)),
                tlv(0x9F03, txn.getOrDefault(0x9F03, new byte[6])), tlv(0x9C, txn.get(0x9C)), tlv(0x9A, txn.get(0x9A)),
                tlv(0x9F21, txn.get(0x9F21)), bcd(0x9F34, card.pin != null ? "010302" : "1E0300"),
                tlv(0x9F27, new byte[] { (byte) 0x80 }), tlv(0x9F26, cryptogram()));
        byte[] ksn = ksn();
        byte[] pin = card.pin != null ? concat(tlv(0xDF09, pinBlock()), tlv(0xDF0A, ksn)) : new byte[0];
        return ok(null, tlv(0xDF04, new byte[] { CHIP_ONLINE }), tlv(0xDF05, ksn), tlv(0xDF08, encrypt(DATA_KEY, icc)),
                tlv(0xDF07, encrypt(DATA_KEY, track2().getBytes(StandardCharsets.US_ASCII))), text(0xDF0B, masked()),
                text(0xDF0C, maskedTrack()), text(0xDF1D, card.serviceCode), pin);
    }

    private byte[] swiped() throws GeneralSecurityException {
        String track1 = "B" + card.pan + "^ /^" + card.expiry + card.serviceCode + "00000";
        return ok(null, tlv(0xDF04, new byte[] { SWIPED }), tlv(0xDF05, ksn()),
                tlv(0xDF06, encrypt(DATA_KEY, track1.getBytes(StandardCharsets.US_ASCII))),
                tlv(0xDF07, encrypt(DATA_KEY, track2().getBytes(StandardCharsets.US_ASCII))), text(0xDF0B, masked()),
                text(0xDF0C, maskedTrack()), text(0xDF1D, card.serviceCode));
    }

    private String track2() {
        return card.pan + "=" + card.expiry + card.serviceCode + "00000";
    }

    private String masked() {
        return card.pan.substring(0, 6) + "*".repeat(card.pan.length() - 10) + card.pan.substring(card.pan.length() - 4);
    }

    private String maskedTrack() {
        return masked() + "=" + card.expiry + card.serviceCode;
    }

    private byte[] ksn() {
        return HEX.parseHex(String.format("FFFF9876543210E%05X", counter));
    }

    /** ISO 9564 format 0: PIN block XOR the 12 rightmost card digits before the check digit. */
    private byte[] pinBlock() throws GeneralSecurityException {
        byte[] p = HEX.parseHex(("0" + card.pin.length() + card.pin + "FFFFFFFFFFFFFF").substring(0, 16));
        byte[] a = HEX.parseHex("0000" + card.pan.substring(card.pan.length() - 13, card.pan.length() - 1));
        for (int i = 0; i < 8; i++) {
            p[i] ^= a[i];
        }
        return encrypt(PIN_KEY, p);
    }

    /** The card's application cryptogram: a digest of the card number, counter and transaction data. */
    private byte[] cryptogram() throws GeneralSecurityException {
        // The cryptogram is the first 8 bytes of a SHA-256 digest taken without any card key, so a
        // host cannot verify it the way it verifies an EMV application cryptogram, which is a MAC
        // under a key derived for the card; here it only changes with the PAN, counter, state and
        // the transaction tags hashed below.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(card.pan.getBytes(StandardCharsets.US_ASCII));
        md.update((byte) counter);
        md.update((byte) state);
        for (int tag : new int[] { 0x9F02, 0x9F03, 0x9C, 0x9A, 0x9F21 }) {
            md.update(txn.getOrDefault(tag, new byte[0]));
        }
        byte[] out = new byte[8];
        System.arraycopy(md.digest(), 0, out, 0, 8);
        return out;
    }

    private static byte[] encrypt(String key, byte[] data) throws GeneralSecurityException {
        byte[] k = HEX.parseHex(key + key.substring(0, 16));
        byte[] padded = new byte[(data.length + 7) / 8 * 8];
        System.arraycopy(data, 0, padded, 0, data.length);
        Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"), new IvParameterSpec(new byte[8]));
        return c.doFinal(padded);
    }

    private static boolean flag(Map<Integer, byte[]> cmd, int tag) {
        byte[] v = cmd.get(tag);
        return v != null && v.length > 0 && v[0] != 0;
    }

    private static byte[] ok(String message, byte[]... data) {
        return concat(text(0xDF02, "00"), message == null ? new byte[0] : text(0xDF03, message), concat(data));
    }

    private static byte[] error(String message) {
        return concat(text(0xDF02, "11"), text(0xDF03, message));
    }

    private static byte[] text(int tag, String s) {
        return tlv(tag, s.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] bcd(int tag, String digits) {
        return tlv(tag, HEX.parseHex(digits));
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            b.writeBytes(p);
        }
        return b.toByteArray();
    }

    /** BER-TLV encoding with a definite length. */
    static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (tag > 0xFF) {
            b.write(tag >> 8);
        }
        b.write(tag);
        int n = value.length;
        if (n > 0xFF) {
            b.write(0x82);
            b.write(n >> 8);
        } else if (n > 0x7F) {
            b.write(0x81);
        }
        b.write(n);
        b.writeBytes(value);
        return b.toByteArray();
    }

    /** Reads one TLV: {tag bytes, value}. */
    static byte[][] readTlv(InputStream in) throws IOException {
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        int b = next(in);
        tag.write(b);
        if ((b & 0x1F) == 0x1F) {
            do {
                b = next(in);
                tag.write(b);
            } while ((b & 0x80) != 0);
        }
        int n = next(in);
        if ((n & 0x80) != 0) {
            int count = n & 0x7F;
            n = 0;
            for (int i = 0; i < count; i++) {
                n = (n << 8) | next(in);
            }
        }
        byte[] value = in.readNBytes(n);
        if (value.length < n) {
            throw new EOFException();
        }
        return new byte[][] { tag.toByteArray(), value };
    }

    /** Collects every primitive TLV under the data, by tag (first one wins). */
    static void flatten(byte[] data, Map<Integer, byte[]> into) {
        java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream(data);
        try {
            while (in.available() > 0) {
                byte[][] t = readTlv(in);
                int tag = 0;
                for (byte x : t[0]) {
                    tag = (tag << 8) | (x & 0xFF);
                }
                if ((t[0][0] & 0x20) != 0) {
                    flatten(t[1], into);
                } else {
                    into.putIfAbsent(tag, t[1]);
                }
            }
        } catch (IOException e) {
            // not TLV: nothing more to read from it
        }
    }

    private static int next(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }
}
