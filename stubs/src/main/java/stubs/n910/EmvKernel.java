/*
 * Part of the N910 terminal stand-in: the EMV kernel. It keeps the AIDs and CA public keys loaded
 * into it (checking each key's SHA-1 checksum as EMV Book 2 defines it) and runs a transaction on
 * the chip or contactless card in the reader through the listener's callbacks: application
 * selection, final selection, PIN entry when the card asks for one, the online request after the
 * card's first GENERATE AC (ARQC), then the card's answer to the host's reply (second GENERATE AC,
 * or for contactless the caller's doEmvFinish), and the end. Each callback waits for the caller's
 * answer on the controller, at most 60 terminal seconds. The TVR, TSI and CVM results follow
 * from what happens: missing CA key, expired card, PIN entered or bypassed, floor limit reached.
 */
package stubs.n910;

import android.content.Context;

import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.emv.AIDConfig;
import com.newland.mtype.module.common.emv.CAPublicKey;
import com.newland.mtype.module.common.emv.EcTransLog;
import com.newland.mtype.module.common.emv.EmvCardInfo;
import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvModule;
import com.newland.mtype.module.common.emv.EmvPinInputType;
import com.newland.mtype.module.common.emv.EmvTagRef;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.EmvWorkingMode;
import com.newland.mtype.module.common.emv.PbocTransLog;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.module.common.emv.TerminalConfig;
import com.newland.mtype.module.common.emv.level2.EmvExtCardReaderListener;
import com.newland.mtype.tlv.TLVMsg;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Keeps loaded AIDs, checksum-checked CA keys and values set through setEmvData, and runs each
 * transaction on its own thread against the card in the terminal's reader. transact copies the
 * settings into the per-transaction tag map and fills it step by step. After each listener
 * callback it waits in await for the matching answer that the Controller's methods queue, dropping
 * answers of other kinds. A timeout or a dead link ends the run silently, while a failing callback
 * or a refused step ends it through onError. acData joins the AC_DATA tags present as input for
 * the card's cryptograms.
 */
final class EmvKernel implements EmvModule {
    private static final BigDecimal MAX_AMOUNT = new BigDecimal("9999999999.99");
    private static final int[] AC_DATA = {0x9F02, 0x9F03, 0x9F1A, 0x95, 0x5F2A, 0x9A, 0x9C, 0x9F37, 0x82, 0x9F36, 0x8A};

    private final Terminal terminal;
    private volatile boolean initialised;
    final Map<String, AIDConfig> aids = Collections.synchronizedMap(new LinkedHashMap<String, AIDConfig>());
    final Map<String, CAPublicKey> caKeys = Collections.synchronizedMap(new LinkedHashMap<String, CAPublicKey>());
    private final Map<Integer, byte[]> settings = Collections.synchronizedMap(new LinkedHashMap<Integer, byte[]>());
    private final Map<Integer, byte[]> data = Collections.synchronizedMap(new LinkedHashMap<Integer, byte[]>());
    private int sequence;

    EmvKernel(Terminal terminal) {
        this.terminal = terminal;
    }

    @Override
    public void initEmvModule(Context context) {
        terminal.ensureAlive();
        initialised = true;
    }

    private void ready() {
        terminal.ensureAlive();
        if (!initialised) {
            throw new IllegalStateException("EMV module not initialised");
        }
    }

    /** Adds or replaces an application; false when the AID or a fixed-length field is malformed. */
    @Override
    public boolean addAID(AIDConfig cfg) {
        ready();
        byte[] aid = cfg.getAid();
        if (aid == null || aid.length < 5 || aid.length > 16
                || (cfg.getTerminalCapabilities() != null && cfg.getTerminalCapabilities().length != 3)
                || (cfg.getTerminalCountryCode() != null && cfg.getTerminalCountryCode().length != 2)
                || (cfg.getTransactionCurrencyCode() != null && !cfg.getTransactionCurrencyCode().matches("\\d{3,4}"))) {
            return false;
        }
        aids.put(ISOUtils.hexString(aid), cfg);
        return true;
    }

    /** Adds a key when its checksum is SHA-1 over RID, index, modulus and exponent. */
    @Override
    public boolean addCAPublicKey(byte[] rid, CAPublicKey key) {
        ready();
        if (rid == null || rid.length != 5 || key.getHashAlgorithm() != 1 || key.getKeyAlgorithm() != 1
                || key.getModulus() == null || key.getExponent() == null || key.getChecksum() == null) {
            return false;
        }
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(rid);
            sha1.update((byte) key.getIndex());
            sha1.update(key.getModulus());
            sha1.update(key.getExponent());
            if (!Arrays.equals(sha1.digest(), key.getChecksum())) {
                return false;
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        caKeys.put(ISOUtils.hexString(rid) + String.format("%02X", key.getIndex()), key);
        return true;
    }

    @Override
    public EmvTransController getEmvTransController(EmvControllerListener listener) {
        ready();
        return new Controller(listener);
    }

    @Override
    public byte[] getEmvData(int tag) {
        terminal.ensureAlive();
        byte[] v = data.get(tag);
        return v != null ? v : settings.get(tag);
    }

    @Override
    public boolean setEmvData(int tag, byte[] value) {
        terminal.ensureAlive();
        settings.put(tag, value);
        data.put(tag, value);
        return true;
    }

    /** The present tags of the running transaction, as hex TLV. */
    @Override
    public String fetchEmvData(int[] tags) {
        terminal.ensureAlive();
        StringBuilder sb = new StringBuilder();
        for (int tag : tags) {
            byte[] v = data.get(tag);
            if (v != null) {
                sb.append(ISOUtils.hexString(new TLVMsg(tag, v).pack()));
            }
        }
        return sb.toString();
    }

    private void put(int tag, byte[] value) {
        data.put(tag, value);
    }

    private final class Controller implements EmvTransController {
        private final EmvControllerListener listener;
        private final BlockingQueue<Object[]> answers = new LinkedBlockingQueue<>();
        private final int link = terminal.links;

        Controller(EmvControllerListener listener) {
            this.listener = listener;
        }

        @Override
        public void startEmv(final int transType, final int processType, final BigDecimal amount,
                             final BigDecimal otherAmount, boolean forceOnline, boolean isSimpleFlow) {
            // forceOnline is never read, because the card here always answers the first GENERATE
            // AC with an ARQC; the SDK's kernel uses it to force online processing.
            terminal.ensureAlive(link);
            if (amount == null || amount.signum() <= 0 || amount.compareTo(MAX_AMOUNT) > 0
                    || (otherAmount != null && (otherAmount.signum() < 0 || otherAmount.compareTo(amount) > 0))) {
                throw new IllegalArgumentException("amt out of range");
            }
            final Card card = terminal.inReader;
            if (card == null || card.kind == Card.Kind.SWIPE) {
                throw new DeviceRTException(-1, "no chip card in the reader");
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    transact(card, transType, processType, amount, otherAmount == null ? BigDecimal.ZERO : otherAmount);
                }
            }, "n910-emv").start();
        }

        @Override
        public void sendAmtInputResult(BigDecimal amount) {
            terminal.ensureAlive(link);
            answers.add(new Object[] {"amount", amount});
        }

        @Override
        public void doEmvFinish(boolean isApproved) {
            terminal.ensureAlive(link);
            answers.add(new Object[] {"finish", isApproved});
        }

        @Override
        public void secondIssuance(SecondIssuanceRequest request) {
            terminal.ensureAlive(link);
            answers.add(new Object[] {"issuance", request});
        }

        @Override
        public void sendPinInputResult(byte[] pinBlock) {
            terminal.ensureAlive(link);
            answers.add(new Object[] {"pin", pinBlock});
        }

        @Override
        public void selectApplication(byte[] aid) {
            terminal.ensureAlive(link);
            answers.add(new Object[] {"select", aid});
        }

        @Override
        public void transferConfirm(boolean isConfirm) {
            terminal.ensureAlive(link);
            answers.add(new Object[] {"confirm", isConfirm});
        }

        /** The caller's next answer of one of the given kinds; null at the timeout or when the link ends. */
        private Object[] await(String... kinds) {
            long deadline = System.currentTimeMillis() + terminal.realMillis(60, TimeUnit.SECONDS);
            List<String> wanted = Arrays.asList(kinds);
            while (terminal.isAlive(link) && System.currentTimeMillis() < deadline) {
                try {
                    Object[] a = answers.poll(10, TimeUnit.MILLISECONDS);
                    if (a != null && wanted.contains(a[0])) {
                        return a;
                    }
                } catch (InterruptedException e) {
                    return null;
                }
            }
            return null;
        }

        private boolean call(Step step) {
            if (!terminal.isAlive(link)) {
                return false;
            }
            try {
                step.run();
                return true;
            } catch (Exception e) {
                listener.onError(this, new DeviceRTException(-1, String.valueOf(e)));
                return false;
            }
        }

        private void fail(String msg) {
            if (terminal.isAlive(link)) {
                listener.onError(this, new DeviceRTException(-1, msg));
            }
        }

        private void transact(Card card, int transType, int processType, BigDecimal amount, BigDecimal other) {
            final EmvTransInfo info = new EmvTransInfo();
            final boolean rf = card.kind == Card.Kind.CONTACTLESS;
            info.setOpenCardType(rf ? ModuleType.COMMON_RFCARDREADER : ModuleType.COMMON_ICCARDREADER);
            info.setExternalPackage(new TLVPackage());
            data.clear();
            data.putAll(settings);
            long minor = amount.movePointRight(2).longValueExact();
            java.util.Date now = terminal.now();
            byte[] un = new byte[4];
            new SecureRandom().nextBytes(un);
            put(0x9F02, bcd(minor, 6));
            put(0x9F03, bcd(other.movePointRight(2).longValueExact(), 6));
            put(0x9A, ISOUtils.hex2byte(new SimpleDateFormat("yyMMdd").format(now)));
            put(0x9F21, ISOUtils.hex2byte(new SimpleDateFormat("HHmmss").format(now)));
            put(0x9C, new byte[] {(byte) (processType == 3 ? 0x01 : other.signum() > 0 ? 0x09 : 0x00)});
            put(0x9F37, un);
            put(0x9F35, new byte[] {0x22});
            String sn = terminal.serial;
            put(0x9F1E, sn.substring(Math.max(0, sn.length() - 8)).getBytes(StandardCharsets.US_ASCII));
            put(0x9F41, bcd(++sequence, 4));
            byte[] tvr = new byte[5];
            byte[] tsi = new byte[2];

            // application selection: the card's AID, or a terminal AID it starts with (partial selection)
            AIDConfig cfg = null;
            synchronized (aids) {
                for (Map.Entry<String, AIDConfig> e : aids.entrySet()) {
                    if (card.aid.startsWith(e.getKey()) && (cfg == null || e.getKey().length() > cfg.getAid().length * 2)) {
                        cfg = e.getValue();
                    }
                }
            }
            if (cfg == null) {
                fail("no supported application");
                return;
            }
            final byte[] aid = ISOUtils.hex2byte(card.aid);
            Map<byte[], EmvTransInfo.AIDSelect> candidates = new LinkedHashMap<>();
            candidates.put(aid, new EmvTransInfo.AIDSelect(card.label(), aid));
            info.setAidSelectMap(candidates);
            if (!call(new Step() { public void run() throws Exception { listener.onRequestSelectApplication(Controller.this, info); } })) {
                return;
            }
            Object[] a = await("select");
            if (a == null) {
                return;
            }
            if (!Arrays.equals((byte[]) a[1], aid)) {
                fail("application not on the card");
                return;
            }
            put(0x4F, aid);
            put(0x84, aid);
            put(0x50, card.label().getBytes(StandardCharsets.US_ASCII));
            putIfSet(0x9F09, cfg.getAppVersionNumberTerminal());
            putIfSet(0x9F1A, cfg.getTerminalCountryCode());
            putIfSet(0x9F33, cfg.getTerminalCapabilities());
            if (cfg.getTransactionCurrencyCode() != null) {
                put(0x5F2A, ISOUtils.hex2byte(cfg.getTransactionCurrencyCode()));
            }
            info.setTerminal_capabilities(cfg.getTerminalCapabilities());
            if (!call(new Step() { public void run() throws Exception { listener.onFinalAppSelect(Controller.this, info); } })) {
                return;
            }
            a = await("confirm");
            if (a == null) {
                return;
            }
            if (!(Boolean) a[1]) {
                fail("transaction not confirmed");
                return;
            }

            // read application data
            String pan = card.pan.length() % 2 == 1 ? card.pan + "F" : card.pan;
            String t2 = card.track2Equivalent();
            put(0x5A, ISOUtils.hex2byte(pan));
            put(0x5F24, ISOUtils.hex2byte(card.expiry + "31"));
            put(0x5F20, card.holderBytes());
            put(0x57, ISOUtils.hex2byte(t2));
            put(0x5F34, new byte[] {0x01});
            put(0x82, rf ? new byte[] {0x20, 0x00} : new byte[] {0x3C, 0x00});
            put(0x9F08, new byte[] {0x00, 0x02});
            put(0x9F07, new byte[] {(byte) 0xFF, 0x00});
            String rid = card.aid.substring(0, 10);
            int caIndex = rid.equals("A000000003") ? 0x09 : rid.equals("A000000004") ? 0x04 : 0x03;
            put(0x8F, new byte[] {(byte) caIndex});
            if (rf) {
                // DF1F: the path the card is read on, 10 EMV mode, 0A magstripe mode (track 2 only)
                if (!card.magstripeMode) {
                    put(0x56, card.track1().getBytes(StandardCharsets.US_ASCII));
                }
                put(0x9F6B, ISOUtils.hex2byte(t2));
                put(0xDF1F, new byte[] {(byte) (card.magstripeMode ? 0x0A : 0x10)});
                put(0xDF8116, new byte[] {0x17, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
            }
            info.setCardNo(card.pan);
            info.setTrack_2_eqv_data(ISOUtils.hex2byte(t2));

            // offline data authentication needs the issuer's CA key; processing restrictions
            if (caKeys.containsKey(rid + String.format("%02X", caIndex))) {
                tsi[0] |= (byte) 0x80;
            } else {
                tvr[0] |= (byte) 0x80;
            }
            if (card.expiry.compareTo(new SimpleDateFormat("yyMM").format(now)) < 0) {
                tvr[1] |= 0x40;
            }

            // cardholder verification
            String cvmResult = "1F0302";
            if (card.asksPin()) {
                info.setEmvPinInputType(EmvPinInputType.ONLINE);
                info.setOfflinePwdCount(3);
                info.setCvm((byte) 0x02);
                if (!call(new Step() { public void run() throws Exception { listener.onRequestPinEntry(Controller.this, info); } })) {
                    return;
                }
                a = await("pin");
                if (a == null) {
                    return;
                }
                byte[] block = (byte[]) a[1];
                tsi[0] |= 0x40;
                if (block == null || block.length == 0) {
                    tvr[2] |= 0x08;
                    cvmResult = "420301";
                } else {
                    tvr[2] |= 0x04;
                    cvmResult = "420300";
                }
            }
            put(0x9F34, ISOUtils.hex2byte(cvmResult));
            info.setCvmRslt(ISOUtils.hex2byte(cvmResult));

            // terminal risk management: floor limit
            byte[] floor = cfg.getTerminalFloorLimit();
            if (floor != null && minor >= new java.math.BigInteger(1, floor).longValue()) {
                tvr[3] |= (byte) 0x80;
            }
            tsi[0] |= 0x08;
            put(0x95, tvr);
            put(0x9B, tsi);

            // first GENERATE AC: the card asks to go online (ARQC)
            card.atc++;
            put(0x9F36, new byte[] {(byte) (card.atc >> 8), (byte) card.atc});
            put(0x9F10, ISOUtils.hex2byte("06010A03A00000"));
            put(0x9F27, new byte[] {(byte) 0x80});
            put(0x9F26, card.cryptogram(acData()));
            info.setExecuteRslt(1);
            if (!call(new Step() { public void run() throws Exception { listener.onRequestOnline(Controller.this, info); } })) {
                return;
            }
            a = await("issuance", "finish");
            if (a == null) {
                return;
            }
            final boolean approved;
            if ("issuance".equals(a[0])) {
                // second GENERATE AC: a TC when the issuer answered "00" and the card agrees, else an AAC
                SecondIssuanceRequest r = (SecondIssuanceRequest) a[1];
                String arc = r.getAuthorisationResponseCode();
                approved = "00".equals(arc) && !card.declinesSecondAc;
                put(0x8A, (arc == null ? "Z3" : arc).getBytes(StandardCharsets.US_ASCII));
                tsi[0] |= 0x20;
                put(0x9B, tsi);
                put(0x9F27, new byte[] {(byte) (approved ? 0x40 : 0x00)});
                put(0x9F26, card.cryptogram(acData()));
                info.setExecuteRslt(approved ? 0 : 2);
                info.setErrorcode(approved ? 0 : -9);
            } else {
                // contactless: the card made its only cryptogram; the host's answer ends the transaction
                approved = (Boolean) a[1];
                put(0xDF8116, new byte[] {(byte) (approved ? 0x03 : 0x07), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
            }
            info.setEmvrsltCode(info.getErrorcode());
            call(new Step() { public void run() throws Exception { listener.onEmvFinished(approved, info); } });
        }
    }

    private void putIfSet(int tag, byte[] v) {
        if (v != null) {
            put(tag, v);
        }
    }

    private byte[] acData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int tag : AC_DATA) {
            byte[] v = data.get(tag);
            if (v != null) {
                out.write(v, 0, v.length);
            }
        }
        return out.toByteArray();
    }

    private static byte[] bcd(long value, int bytes) {
        return ISOUtils.hex2byte(String.format("%0" + (bytes * 2) + "d", value));
    }

    private interface Step {
        void run() throws Exception;
    }

    // Not used by the SDK.
    @Override public boolean clearCAPublicKeyByRid(byte[] rid) { throw unused(); }
    @Override public boolean clearAllCAPublicKey() { throw unused(); }
    @Override public boolean deleteCAPublicKey(byte[] rid, int capkeyIndex) { throw unused(); }
    @Override public CAPublicKey fetchSpecifiedCAPublicKey(byte[] rid, int capkeyIndex) { throw unused(); }
    @Override public boolean addCAPublicKeyWithDataSource(byte[] moduliDataSource) { throw unused(); }
    @Override public List<CAPublicKey> fetchAllCAPublicKey() { throw unused(); }
    @Override public boolean clearAllAID() { throw unused(); }
    @Override public boolean addAIDWithDataSource(byte[] aidDataSource) { throw unused(); }
    @Override public boolean deleteAID(byte[] aid) { throw unused(); }
    @Override public AIDConfig fetchSpecifiedAID(byte[] aid) { throw unused(); }
    @Override public List<AIDConfig> fetchAllAID() { throw unused(); }
    @Override public boolean setTrmnlParams(TerminalConfig terminalConfig) { throw unused(); }
    @Override public List<PbocTransLog> fetchPbocLog() { throw unused(); }
    @Override public List<EcTransLog> fetchEcLog() { throw unused(); }
    @Override public EmvCardInfo getAccountInfo() { throw unused(); }
    @Override public EmvTransController getEmvExtController(int channel, EmvExtCardReaderListener l) { throw unused(); }
    @Override public byte[] getICCdata(int tag) { throw unused(); }
    @Override public void setWorkingMode(EmvWorkingMode workingMode) { throw unused(); }
    @Override public EmvTagRef getSystemSupportTagRef(int tag) { throw unused(); }
    @Override public EmvTransController getEmvQueryController(EmvControllerListener l) { throw unused(); }

    /**
     * Every EmvModule member above that calls this throws UnsupportedOperationException, whereas
     * the SDK's module carries the call out, for example by clearing, deleting or fetching AIDs
     * and CA keys or by returning transaction logs.
     */
    private static UnsupportedOperationException unused() {
        return new UnsupportedOperationException("not part of the N910 stand-in");
    }
}
