// Stand-in for an ME30S card reader at a Bluetooth address, and the test's hand on it (place, present, dropLink,
// removeAll). The reader SDK stand-in (under com.newland.mpos) links to it over an RFCOMM socket to the
// remote device of the phone's Bluetooth adapter (Robolectric's); with no reader placed at the address that socket
// does not connect. The reader holds one test card, a magnetic stripe card (service code 120: PIN) or a chip card
// (201), that the cardholder swipes or inserts when the reader asks for a card, and keys in the card's PIN (1234) on
// the reader when asked. It encrypts tracks, PIN blocks (ISO format 0) and the card's sensitive EMV tags with triple
// DES (CBC, zero IV) under a key derived from its base key and a KSN whose counter advances with each encryption,
// runs the EMV steps of a chip card (first GENERATE AC asking to go online, second GENERATE AC approving on issuer
// answer "00"), and reports the end of the link to the close listener: success when the app disconnects, failure
// when the link is lost.
package stubs.me30s;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.newland.mpos.payswiff.mtype.ConnectionCloseEvent;
import com.newland.mpos.payswiff.mtype.Device;
import com.newland.mpos.payswiff.mtype.DeviceInfo;
import com.newland.mpos.payswiff.mtype.DeviceRTException;
import com.newland.mpos.payswiff.mtype.ModuleType;
import com.newland.mpos.payswiff.mtype.event.AbstractProcessDeviceEvent.ProcessState;
import com.newland.mpos.payswiff.mtype.event.DeviceEventListener;
import com.newland.mpos.payswiff.mtype.module.common.cardreader.CardReader;
import com.newland.mpos.payswiff.mtype.module.common.cardreader.OpenCardReaderEvent;
import com.newland.mpos.payswiff.mtype.module.common.emv.EmvControllerListener;
import com.newland.mpos.payswiff.mtype.module.common.emv.EmvModule;
import com.newland.mpos.payswiff.mtype.module.common.emv.EmvTransController;
import com.newland.mpos.payswiff.mtype.module.common.emv.EmvTransInfo;
import com.newland.mpos.payswiff.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mpos.payswiff.mtype.module.common.pin.PinInput;
import com.newland.mpos.payswiff.mtype.module.common.pin.PinInputEvent;
import com.newland.mpos.payswiff.mtype.module.common.swiper.SwipResult;
import com.newland.mpos.payswiff.mtype.module.common.swiper.Swiper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Me30sReader {

    /** The card the cardholder holds: a magnetic stripe card to swipe, or a chip card to insert. */
    public enum Card { SWIPE, CHIP }

    public static final String PAN = "4761730000000011";
    private static final String EXPIRY = "3012";
    private static final String NAME = "TEST/CARDHOLDER";
    private static final String PIN = "1234";
    private static final String AID = "A0000000031010";
    private static final byte[] BASE_KEY = hex("0123456789ABCDEFFEDCBA9876543210");
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final Map<String, Me30sReader> READERS = new ConcurrentHashMap<>();

    private final String serial;
    private final Object lock = new Object();
    private Card card;
    private Card inSlot;
    private Link link;
    private int ksnCounter;
    private int atc;
    private long clockOffset;

    private Me30sReader(String address) {
        this.serial = "ME30S" + address.replace(":", "").substring(6);
    }

    /**
     * Switches a reader on in range at this Bluetooth address (replacing any there) and returns it; switches the
     * phone's Bluetooth on too, as the user does to pair a reader.
     */
    public static Me30sReader place(String address) {
        ((ShadowBluetoothAdapter) Shadow.extract(BluetoothAdapter.getDefaultAdapter())).setEnabled(true);
        Me30sReader reader = new Me30sReader(address.toUpperCase(Locale.ROOT));
        READERS.put(address.toUpperCase(Locale.ROOT), reader);
        return reader;
    }

    /** No reader anywhere. */
    public static void removeAll() {
        READERS.clear();
    }

    public String serialNumber() {
        return serial;
    }

    /** The cardholder swipes or inserts this card when the reader next asks for one (now, if it is asking). */
    public void present(Card card) {
        synchronized (lock) {
            this.card = card;
            lock.notifyAll();
        }
    }

    /** The Bluetooth link is lost (reader out of range or switched off) in whatever the reader is doing. */
    public void dropLink() {
        Link current;
        synchronized (lock) {
            current = link;
        }
        if (current != null) {
            current.close(false);
        }
    }

    /**
     * Opens an RFCOMM (serial port profile) socket to the remote device for the reader SDK stand-in and links it to
     * the reader there; with no reader placed there the socket does not connect.
     */
    public static Device link(BluetoothDevice remote, DeviceEventListener<ConnectionCloseEvent> closeListener) throws IOException {
        // Robolectric hands out one socket for every device; each link starts on a new one.
        ShadowBluetoothDevice.reset();
        BluetoothSocket socket = remote.createRfcommSocketToServiceRecord(SERIAL_PORT);
        Me30sReader reader = READERS.get(remote.getAddress());
        if (reader == null) {
            ((ShadowBluetoothSocket) Shadow.extract(socket)).setConnectException(new IOException("no device answers at " + remote.getAddress()));
            socket.close();
        }
        socket.connect();
        Link linked = reader.new Link(socket, closeListener);
        synchronized (reader.lock) {
            reader.link = linked;
        }
        return linked;
    }

    /** Ends the link as the app asked. */
    public static void unlink(Device device) {
        ((Link) device).close(true);
    }

    private static void run(Runnable work) {
        Thread thread = new Thread(work, "ME30S reader");
        thread.setDaemon(true);
        thread.start();
    }

    private final class Link implements Device, DeviceInfo, CardReader, Swiper, PinInput, EmvModule {

        private final BluetoothSocket socket;
        private final DeviceEventListener<ConnectionCloseEvent> closeListener;
        private boolean open = true;

        Link(BluetoothSocket socket, DeviceEventListener<ConnectionCloseEvent> closeListener) {
            this.socket = socket;
            this.closeListener = closeListener;
        }

        void close(boolean byApp) {
            synchronized (lock) {
                if (!open) {
                    return;
                }
                open = false;
                if (link == this) {
                    link = null;
                }
                lock.notifyAll();
            }
            try {
                socket.close();
            } catch (IOException ignored) {
                // the link is gone either way
            }
            closeListener.onEvent(new ConnectionCloseEvent(byApp), closeListener.getUIHandler());
        }

        private void requireOpen() {
            synchronized (lock) {
                if (!open) {
                    throw linkLost();
                }
            }
        }

        @Override
        public boolean isAlive() {
            synchronized (lock) {
                return open;
            }
        }

        @Override
        public DeviceInfo getDeviceInfo() {
            requireOpen();
            return this;
        }

        @Override
        public String getSN() {
            return serial;
        }

        @Override
        public void setDeviceDate(Date date) {
            requireOpen();
            clockOffset = date.getTime() - System.currentTimeMillis();
        }

        @Override
        public CardReader getCardReader() {
            return this;
        }

        @Override
        public Swiper getSwiper() {
            return this;
        }

        @Override
        public EmvModule getEmvModule() {
            return this;
        }

        @Override
        public PinInput getPinInput() {
            return this;
        }

        @Override
        public void openCardReader(ModuleType[] slots, long timeout, TimeUnit unit,
                                   DeviceEventListener<OpenCardReaderEvent> listener) {
            requireOpen();
            final long end = System.currentTimeMillis() + unit.toMillis(timeout);
            run(() -> {
                ModuleType opened = null;
                RuntimeException failure = null;
                synchronized (lock) {
                    while (opened == null && failure == null) {
                        ModuleType slot = card == Card.CHIP ? ModuleType.COMMON_ICCARDREADER : ModuleType.COMMON_SWIPER;
                        long left = end - System.currentTimeMillis();
                        if (!open) {
                            failure = linkLost();
                        } else if (card != null && Arrays.asList(slots).contains(slot)) {
                            opened = slot;
                            inSlot = card;
                            card = null;
                        } else if (left <= 0) {
                            failure = new DeviceRTException(-4, "timeout", null);
                        } else {
                            try {
                                lock.wait(left);
                            } catch (InterruptedException e) {
                                failure = new DeviceRTException(-4, "interrupted", e);
                            }
                        }
                    }
                }
                listener.onEvent(new OpenCardReaderEvent(opened), listener.getUIHandler());
            });
        }

        @Override
        public SwipResult readEncryptResult() {
            requireOpen();
            if (inSlot == null) {
                return null;
            }
            String serviceCode = inSlot == Card.CHIP ? "201" : "120";
            String track1 = "B" + PAN + "^" + NAME + "^" + EXPIRY + serviceCode + "0000000000";
            String track2 = PAN + "=" + EXPIRY + serviceCode + "0000000000";
            byte[] ksn = nextKsn();
            return new SwipResult(PAN, serviceCode, encrypt(ksn, track1.getBytes(StandardCharsets.US_ASCII)),
                    encrypt(ksn, track2.getBytes(StandardCharsets.US_ASCII)), ksn);
        }

        @Override
        public void startStandardPinInput(String acctNo, int maxLen, long timeout, TimeUnit unit,
                                          DeviceEventListener<PinInputEvent> listener) {
            requireOpen();
            // Answers at once with the block of the fixed PIN and ignores maxLen, timeout and
            // unit, unlike a real PIN pad, which waits for the cardholder's keys until the
            // timeout.
            run(() -> {
                PinInputEvent event;
                if (isAlive()) {
                    byte[] ksn = nextKsn();
                    event = new PinInputEvent(ProcessState.SUCCESS, encrypt(ksn, pinBlock(acctNo)), ksn, PIN.length());
                } else {
                    event = new PinInputEvent(ProcessState.FAILED, null, null, 0);
                }
                listener.onEvent(event, listener.getUIHandler());
            });
        }

        @Override
        public EmvTransController getEmvTransController(EmvControllerListener listener) {
            requireOpen();
            return new Emv(this, listener);
        }
    }

    private final class Emv implements EmvTransController {

        private final Link link;
        private final EmvControllerListener listener;
        private SecondIssuanceRequest answer;

        Emv(Link link, EmvControllerListener listener) {
            this.link = link;
            this.listener = listener;
        }

        @Override
        public void startEmv(int transactionType, BigDecimal amount, BigDecimal otherAmount) {
            link.requireOpen();
            run(() -> {
                try {
                    if (inSlot != Card.CHIP) {
                        throw new DeviceRTException(-6, "no chip card in the slot", null);
                    }
                    String common = tlv("9F02", minorUnits(amount)) + tlv("9F03", minorUnits(otherAmount))
                            + tlv("9C", String.format("%02X", transactionType)) + tlv("9A", clock()) + tlv("5F2A", "0356")
                            + tlv("9F1A", "0356") + tlv("4F", AID) + tlv("82", "1980") + tlv("5F34", "01")
                            + tlv("9F36", String.format("%04X", ++atc)) + tlv("9F37", random(4));
                    String first = common + tlv("95", "0000008000") + tlv("9F34", "420300") + tlv("9F27", "80");
                    byte[] pinKsn = nextKsn();
                    String pin = tlv("C1", hex(pinKsn)) + tlv("C7", hex(encrypt(pinKsn, pinBlock(PAN))));
                    listener.onRequestOnline(this, new EmvTransInfo(PAN, hex(iccData(first + tlv("9F26", cryptogram(first)), pin))));
                    // The issuer answer is read as soon as onRequestOnline returns, so
                    // secondIssuance must be called inside that callback; otherwise the
                    // transaction ends with neither onEmvFinished nor onError, unlike a real
                    // reader, which waits for the host's answer.
                    if (answer == null) {
                        return;
                    }
                    link.requireOpen();
                    boolean approved = "00".equals(answer.getAuthorisationResponseCode());
                    String second = common + tlv("8A", hex(answer.getAuthorisationResponseCode().getBytes(StandardCharsets.US_ASCII)))
                            + tlv("95", "0000008000") + tlv("9F27", approved ? "40" : "00");
                    listener.onEmvFinished(approved, new EmvTransInfo(PAN, hex(iccData(second + tlv("9F26", cryptogram(second)), ""))));
                } catch (RuntimeException e) {
                    listener.onError(this, e);
                }
            });
        }

        @Override
        public void secondIssuance(SecondIssuanceRequest request) {
            link.requireOpen();
            answer = request;
        }
    }

    private String iccData(String clear, String pin) {
        String track2 = PAN + "D" + EXPIRY + "2010000000000";
        String sensitive = tlv("57", track2.length() % 2 == 0 ? track2 : track2 + "F") + tlv("5A", PAN)
                + tlv("5F24", EXPIRY + "31") + tlv("5F20", hex(NAME.getBytes(StandardCharsets.US_ASCII)));
        byte[] ksn = nextKsn();
        return clear + tlv("C4", PAN.substring(0, 6) + "FFFFFF" + PAN.substring(PAN.length() - 4)) + pin
                + tlv("C2", hex(encrypt(ksn, hex(tlv("70", sensitive))))) + tlv("C0", hex(ksn));
    }

    private static RuntimeException linkLost() {
        return new DeviceRTException(-5, "link lost", null);
    }

    /** Key serial number: FFFF, the reader's 44-bit id, a 20-bit counter advanced on each call. */
    private byte[] nextKsn() {
        synchronized (lock) {
            ksnCounter++;
            return hex("FFFF" + String.format("%011X", serial.hashCode() & 0xFFFFFFFFFFFL) + String.format("%05X", ksnCounter & 0xFFFFF));
        }
    }

    /** ISO 9564 format 0: PIN field XOR the 12 rightmost PAN digits before the check digit. */
    private static byte[] pinBlock(String pan) {
        byte[] pinField = hex(String.format("%02d", PIN.length()) + PIN + "FFFFFFFFFFFFFFFF".substring(PIN.length() + 2));
        byte[] panField = hex("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
        for (int i = 0; i < 8; i++) {
            pinField[i] ^= panField[i];
        }
        return pinField;
    }

    /** Triple DES CBC, zero IV, zero padded, under the key of this KSN: each half of the base key run through the KSN. */
    private static byte[] encrypt(byte[] ksn, byte[] data) {
        try {
            Cipher base = Cipher.getInstance("DESede/ECB/NoPadding");
            base.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(tripleKey(BASE_KEY), "DESede"));
            byte[] right = Arrays.copyOfRange(ksn, 2, 10);
            byte[] inverted = right.clone();
            for (int i = 0; i < inverted.length; i++) {
                inverted[i] ^= (byte) 0xFF;
            }
            byte[] key = new byte[16];
            System.arraycopy(base.doFinal(right), 0, key, 0, 8);
            System.arraycopy(base.doFinal(inverted), 0, key, 8, 8);
            Cipher session = Cipher.getInstance("DESede/CBC/NoPadding");
            session.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(tripleKey(key), "DESede"), new IvParameterSpec(new byte[8]));
            return session.doFinal(Arrays.copyOf(data, (data.length + 7) / 8 * 8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The card's application cryptogram: the last block of a triple DES CBC over the tags, under the card's key. */
    private static String cryptogram(String tags) {
        byte[] mac = encrypt(hex("FFFF0000000000000000"), hex(tags));
        return hex(Arrays.copyOfRange(mac, mac.length - 8, mac.length));
    }

    private static byte[] tripleKey(byte[] key16) {
        byte[] key = Arrays.copyOf(key16, 24);
        System.arraycopy(key16, 0, key, 16, 8);
        return key;
    }

    private String clock() {
        return new SimpleDateFormat("yyMMdd", Locale.ROOT).format(new Date(System.currentTimeMillis() + clockOffset));
    }

    private static String minorUnits(BigDecimal amount) {
        return String.format("%012d", amount.movePointRight(2).longValueExact());
    }

    private static String random(int bytes) {
        byte[] value = new byte[bytes];
        new SecureRandom().nextBytes(value);
        return hex(value);
    }

    private static String tlv(String tag, String valueHex) {
        int len = valueHex.length() / 2;
        return tag + (len > 127 ? String.format("81%02X", len) : String.format("%02X", len)) + valueHex;
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }

    static byte[] hex(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i + 1 < text.length(); i += 2) {
            out.write(Integer.parseInt(text.substring(i, i + 2), 16));
        }
        return out.toByteArray();
    }
}
