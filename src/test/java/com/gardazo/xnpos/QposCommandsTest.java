package com.gardazo.xnpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.HandlerThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Proxy;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Hashtable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import stubs.qpos.QposDevice;
import stubs.qpos.QposReader;
import stubs.qpos.QposTrade;
import stubs.qpos.QposTrade.Card;
import stubs.qpos.RfcommQpos;
import unnamed.HexUtil;
import unnamed.QposCommands;

/** The QposCommands operations a caller runs on the connected link, against the reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QposCommandsTest {

    private static final String ADDRESS = "00:11:22:33:44:66";
    private static final String POS_ID = "11223344556677889900";
    private static final String PSAM_ID = "A1A2A3A4A5A6A7A8";
    private static final String RID = "A000000333";

    private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private HandlerThread appThread;
    private QposTrade trade;
    private RfcommQpos rfcomm;
    private QPOSService service;
    private QposCommands commands;
    private PosCommBase link;

    @Before
    public void setUp() {
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        QposReader reader = new QposReader();
        trade = new QposTrade(reader, POS_ID, PSAM_ID);
        new QposDevice(reader, trade, "1.0.2", "2.1.0", "H3");
        rfcomm = RfcommQpos.attach(reader, ADDRESS);
        appThread = new HandlerThread("app");
        appThread.start();
        QPOSService.QPOSServiceListener listener = (QPOSService.QPOSServiceListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{QPOSService.QPOSServiceListener.class},
                (proxy, method, args) -> {
                    events.add(new Object[]{method.getName(), args == null ? null : args[0],
                            args == null || args.length < 2 ? null : args[1]});
                    return null;
                });
        service = QPOSService.getInstance(QPOSService.CommunicationMode.BLUETOOTH);
        service.setContext(RuntimeEnvironment.getApplication());
        service.setListener(new Handler(appThread.getLooper()), listener);
        service.connectBluetoothDevice(true, 30, ADDRESS);
        await("onRequestQposConnected");
        commands = new QposCommands(service);
        link = BluetoothPosComm.getInstance();
    }

    @After
    public void tearDown() throws InterruptedException {
        service.disconnectBluetooth();
        rfcomm.close();
        appThread.quitSafely();
    }

    /** The first argument of the next listener call of this name (20 s at most). */
    private Object await(String name) {
        return call(name)[1];
    }

    private Object[] call(String name) {
        try {
            for (Object[] e; (e = events.poll(20, TimeUnit.SECONDS)) != null; ) {
                if (e[0].equals(name)) {
                    return e;
                }
            }
        } catch (InterruptedException ignored) {
            // fall through to the failure
        }
        fail("no " + name);
        return null;
    }

    private void trade(Card card) {
        trade.present(card);
        service.setAmount("1500", "", "356", QPOSService.TransactionType.GOODS);
        service.doTrade(30);
        await("onDoTradeResult");
    }

    @Test
    public void deviceInfoAndKsnComeFromTheReader() {
        commands.getDeviceInfo(link);
        Hashtable<?, ?> info = (Hashtable<?, ?>) await("onQposInfoResult");
        assertEquals("2.1.0", info.get("firmwareVersion"));
        assertEquals("3900 mV", info.get("batteryLevel"));
        assertEquals("false", info.get("updateWorkKeyFlag"));

        trade(Card.swipe("4761739001010119", "2612", "TEST/CARD", "101").withoutMac());
        commands.getKsn(link);
        Hashtable<?, ?> ksn = (Hashtable<?, ?>) await("onKsnResult");
        assertEquals(PSAM_ID, ksn.get("uid"));
        assertEquals("11223344556677880001", ksn.get("trackKsn"));
        assertEquals("11223344556677880000", ksn.get("pinKsn"));
    }

    @Test
    public void sessionKeysComeInTwoRoundsUnderTheRsaKeyTheReaderWasSentOrKeeps() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair first = generator.generateKeyPair();
        service.generateSessionKeys(RID, "0A", HexUtil.asciiToHex("R1"), modulus(first), "010001");
        assertEquals("onQposGenerateSessionKeysResult", await("onEvent"));
        Hashtable<?, ?> keys = (Hashtable<?, ?>) await("onQposGenerateSessionKeysResult");
        assertEquals("R1", keys.get("rsaReginString"));
        assertNotEquals(unwrap(first, keys.get("enPinKey"), keys.get("enPinKcvKey")),
                unwrap(first, keys.get("enDataCardKey"), keys.get("enKcvDataCardKey")));

        KeyPair second = generator.generateKeyPair();
        commands.setRsaPublicKey(link, RID, "0A", HexUtil.asciiToHex("R2"), modulus(second), "010001");
        assertEquals(true, await("onRsaPublicKeyResult"));
        service.generateSessionKeys(RID, "0A", "", "", "");
        keys = (Hashtable<?, ?>) await("onQposGenerateSessionKeysResult");
        assertEquals("R2", keys.get("rsaReginString"));
        unwrap(second, keys.get("enDataCardKey"), keys.get("enKcvDataCardKey"));
    }

    private static String modulus(KeyPair pair) {
        return ((RSAPublicKey) pair.getPublic()).getModulus().toString(16);
    }

    /** The session key under the RSA key, checked against its check value (3DES of zeros, 4 bytes). */
    private static String unwrap(KeyPair pair, Object enKey, Object kcv) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        String key = HexUtil.toHex(rsa.doFinal(HexUtil.fromHex((String) enKey)));
        Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexUtil.fromHex(key + key.substring(0, 16)), "DESede"));
        assertEquals(kcv, HexUtil.toHex(des.doFinal(new byte[8])).substring(0, 8));
        return key;
    }

    @Test
    public void cardPresentStatusTimeoutsAndTime() {
        trade.present(Card.swipe("4761739001010119", "2612", "TEST/CARD", "101"));
        commands.checkCardExist(link, 5);
        assertEquals(true, await("onCardExistResult"));
        commands.queryStatus(link, 5);
        assertEquals(true, await("onQueryStatusResult"));
        commands.configureTimeout(link, 300);
        assertEquals(true, await("onConfigureTimeoutResult"));
        commands.getTimer(link);
        assertEquals("012C", await("onTimerResult"));
        commands.setTimeout(link, 600);
        assertEquals(true, await("onSetTimeoutResult"));
        commands.getTime(link);
        assertEquals("00000258", await("onTimeResult"));
    }

    @Test
    public void transactionLogHoldsTheTradesTheReaderRan() {
        trade(Card.swipe("4761739001010119", "2612", "TEST/CARD", "101").withoutMac());
        trade(Card.tap("5413330089020011", "2701", "TAP/CARD"));
        commands.doTransaction(link, QPOSService.DoTransactionType.GetAll, 0);
        assertEquals("02", await("onAllTransactionsResult"));
        commands.doTransaction(link, QPOSService.DoTransactionType.GetOne, 1);
        Object[] swipe = call("onDoTradeResult");
        assertEquals(QPOSService.DoTradeResult.MCR, swipe[1]);
        assertEquals("476173******0119", ((Hashtable<?, ?>) swipe[2]).get("maskedPAN"));
        commands.doTransaction(link, QPOSService.DoTransactionType.GetOne, 2);
        Object[] tap = call("onDoTradeResult");
        assertEquals(QPOSService.DoTradeResult.NFC_OFFLINE, tap[1]);
        assertEquals("541333******0011", ((Hashtable<?, ?>) tap[2]).get("maskedPAN"));

        commands.doTransaction(link, QPOSService.DoTransactionType.ClearLast, 0);
        assertEquals(true, await("onTransactionOperationResult"));
        commands.doTransactionByBatchId(link, QPOSService.DoTransactionType.GetOneByBatchID, "B7");
        assertEquals(false, await("onTransactionOperationResult"));
        commands.doTransaction(link, QPOSService.DoTransactionType.GetAll, 0);
        assertEquals("01", await("onAllTransactionsResult"));
    }

    @Test
    public void dataOperationUpdateAndPinCommand() {
        commands.updateData(link, "0102030405");
        assertEquals(true, await("onUpdateDataResult"));
        // the data's MAC (XOR fold into 8 bytes), then the track KSN it advanced
        commands.operateData(link, "00112233445566778899AABBCCDDEEFF", "01", "", 5);
        assertEquals("8888888888888888" + "11223344556677880001", await("onDataOperationResult"));
        commands.doPinCommand(link, "0104");
        assertEquals(true, await("onPinCommandResult"));
    }
}
