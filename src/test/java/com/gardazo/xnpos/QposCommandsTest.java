/*
 * Exercises QposCommands, built on the connected QPOSService and called with the BluetoothPosComm
 * singleton as its link, plus a few QPOSService calls, each checked on the listener callback it
 * triggers. setUp adds a QposDevice to the stub reader with three version strings, and the second,
 * 2.1.0, comes back as firmwareVersion. The trade helper runs one full card trade, so that later
 * commands see the key serial numbers and log records it leaves behind.
 */
package com.gardazo.xnpos;

import static com.gardazo.xnpos.QposTestSupport.PSAM_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import stubs.qpos.QposDevice;
import stubs.qpos.QposTrade.Card;
import unnamed.HexUtil;
import unnamed.QposCommands;

/** The QposCommands operations a caller runs on the connected link, against the reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QposCommandsTest {

    private static final String RID = "A000000333";

    private QposTestSupport s;
    private QposCommands commands;
    private PosCommBase link;

    @Before
    public void setUp() {
        s = new QposTestSupport();
        new QposDevice(s.reader, s.trade, "1.0.2", "2.1.0", "H3");
        commands = new QposCommands(s.service);
        link = BluetoothPosComm.getInstance();
    }

    @After
    public void tearDown() throws InterruptedException {
        s.close();
    }

    /**
     * Presents the card, sets a 1500 GOODS amount and waits for the trade result, then drops it:
     * callers need only the reader state the trade leaves.
     */
    private void trade(Card card) {
        s.trade.present(card);
        s.service.setAmount("1500", "", "356", QPOSService.TransactionType.GOODS);
        s.service.doTrade(30);
        s.await("onDoTradeResult");
    }

    @Test
    public void deviceInfoAndKsnComeFromTheReader() {
        commands.getDeviceInfo(link);
        Hashtable<?, ?> info = (Hashtable<?, ?>) s.await("onQposInfoResult")[1];
        assertEquals("2.1.0", info.get("firmwareVersion"));
        assertEquals("3900 mV", info.get("batteryLevel"));
        assertEquals("false", info.get("updateWorkKeyFlag"));

        trade(Card.swipe("4761739001010119", "2612", "TEST/CARD", "101").withoutMac());
        commands.getKsn(link);
        Hashtable<?, ?> ksn = (Hashtable<?, ?>) s.await("onKsnResult")[1];
        assertEquals(PSAM_ID, ksn.get("uid"));
        // The swipe trade advanced the track KSN counter from 0000 to 0001; the card has no PIN,
        // so the PIN KSN stays at 0000.
        assertEquals("11223344556677880001", ksn.get("trackKsn"));
        assertEquals("11223344556677880000", ksn.get("pinKsn"));
    }

    @Test
    public void sessionKeysComeInTwoRoundsUnderTheRsaKeyTheReaderWasSentOrKeeps() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair first = generator.generateKeyPair();
        s.service.generateSessionKeys(RID, "0A", HexUtil.asciiToHex("R1"), modulus(first), "010001");
        // The onEvent callback names the result before the result arrives, and it must be awaited
        // first because await drops every call before its match.
        assertEquals("onQposGenerateSessionKeysResult", s.await("onEvent")[1]);
        Hashtable<?, ?> keys = (Hashtable<?, ?>) s.await("onQposGenerateSessionKeysResult")[1];
        assertEquals("R1", keys.get("rsaReginString"));
        // Both keys unwrap under the first private key and match their check values, and they
        // differ, so the reader made two distinct session keys.
        assertNotEquals(unwrap(first, keys.get("enPinKey"), keys.get("enPinKcvKey")),
                unwrap(first, keys.get("enDataCardKey"), keys.get("enKcvDataCardKey")));

        KeyPair second = generator.generateKeyPair();
        commands.setRsaPublicKey(link, RID, "0A", HexUtil.asciiToHex("R2"), modulus(second), "010001");
        assertEquals(true, s.await("onRsaPublicKeyResult")[1]);
        // Empty region, modulus and exponent make the reader use the public key it keeps, the R2
        // key just sent; unwrapping with the second pair proves it.
        s.service.generateSessionKeys(RID, "0A", "", "", "");
        keys = (Hashtable<?, ?>) s.await("onQposGenerateSessionKeysResult")[1];
        assertEquals("R2", keys.get("rsaReginString"));
        unwrap(second, keys.get("enDataCardKey"), keys.get("enKcvDataCardKey"));
    }

    private static String modulus(KeyPair pair) {
        // Hex digits of the modulus without leading zeros, as BigInteger.toString(16) gives them.
        return ((RSAPublicKey) pair.getPublic()).getModulus().toString(16);
    }

    /** The session key under the RSA key, checked against its check value (3DES of zeros, 4 bytes). */
    private static String unwrap(KeyPair pair, Object enKey, Object kcv) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        String key = HexUtil.toHex(rsa.doFinal(HexUtil.fromHex((String) enKey)));
        Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
        // A 16-byte key becomes a 24-byte 3DES key by repeating its first 8 bytes (16 hex digits),
        // giving K1 K2 K1.
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexUtil.fromHex(key + key.substring(0, 16)), "DESede"));
        assertEquals(kcv, HexUtil.toHex(des.doFinal(new byte[8])).substring(0, 8));
        return key;
    }

    @Test
    public void cardPresentStatusTimeoutsAndTime() {
        s.trade.present(Card.swipe("4761739001010119", "2612", "TEST/CARD", "101"));
        commands.checkCardExist(link, 5);
        assertEquals(true, s.await("onCardExistResult")[1]);
        commands.queryStatus(link, 5);
        assertEquals(true, s.await("onQueryStatusResult")[1]);
        commands.configureTimeout(link, 300);
        assertEquals(true, s.await("onConfigureTimeoutResult")[1]);
        commands.getTimer(link);
        // The 300 configured before comes back as 012C, which is 0x012C in four hex digits.
        assertEquals("012C", s.await("onTimerResult")[1]);
        commands.setTimeout(link, 600);
        assertEquals(true, s.await("onSetTimeoutResult")[1]);
        commands.getTime(link);
        // The 600 set before reads back as 00000258, which is 0x258 in eight hex digits.
        assertEquals("00000258", s.await("onTimeResult")[1]);
    }

    @Test
    public void transactionLogHoldsTheTradesTheReaderRan() {
        // With logging on, each trade is kept as a record, numbered from 1 in trade order.
        s.service.setSaveLog(true);
        trade(Card.swipe("4761739001010119", "2612", "TEST/CARD", "101").withoutMac());
        trade(Card.tap("5413330089020011", "2701", "TAP/CARD"));
        commands.doTransaction(link, QPOSService.DoTransactionType.GetAll, 0);
        // The count comes as two hex digits: 02 for the swipe and the tap.
        assertEquals("02", s.await("onAllTransactionsResult")[1]);
        commands.doTransaction(link, QPOSService.DoTransactionType.GetOne, 1);
        Object[] swipe = s.await("onDoTradeResult");
        assertEquals(QPOSService.DoTradeResult.MCR, swipe[1]);
        // The masked PAN keeps the first six and last four digits, so 4761739001010119 gives
        // 476173******0119.
        assertEquals("476173******0119", ((Hashtable<?, ?>) swipe[2]).get("maskedPAN"));
        commands.doTransaction(link, QPOSService.DoTransactionType.GetOne, 2);
        Object[] tap = s.await("onDoTradeResult");
        assertEquals(QPOSService.DoTradeResult.NFC_OFFLINE, tap[1]);
        assertEquals("541333******0011", ((Hashtable<?, ?>) tap[2]).get("maskedPAN"));

        commands.doTransaction(link, QPOSService.DoTransactionType.ClearLast, 0);
        // ClearLast removes the newest record, the tap, and leaves one.
        assertEquals(true, s.await("onTransactionOperationResult")[1]);
        commands.doTransactionByBatchId(link, QPOSService.DoTransactionType.GetOneByBatchID, "B7");
        // No trade here set batch id B7, so the lookup by batch ID fails.
        assertEquals(false, s.await("onTransactionOperationResult")[1]);
        commands.doTransaction(link, QPOSService.DoTransactionType.GetAll, 0);
        assertEquals("01", s.await("onAllTransactionsResult")[1]);

        s.service.setSaveLog(false);
        trade(Card.tap("5413330089020011", "2701", "TAP/CARD"));
        commands.doTransaction(link, QPOSService.DoTransactionType.GetAll, 0);
        // With logging off the third trade leaves no record, so the count stays at 01.
        assertEquals("01", s.await("onAllTransactionsResult")[1]);
    }

    @Test
    public void chipRecordGivesItsIccDataAndInBatchModeItsBatchId() {
        s.service.setSaveLog(true);
        // The batch id is set before the trade, so the stored record carries B7.
        s.service.setBatchId("B7");
        trade(Card.chip("4761739001010119", "2612", "TEST/CARD", false, "VISA CREDIT"));
        // The chip trade goes through EMV start, the online request and its reply to the
        // transaction result, so the record is complete and holds the online reply's data.
        s.service.doEmvApp(QPOSService.EmvOption.START);
        s.await("onRequestOnlineProcess");
        s.service.sendOnlineProcessResult("8A023030");
        s.await("onRequestTransactionResult");

        // by default: the ICC data behind its length, then the record's batch id (LV), nothing past it
        commands.doTransaction(link, QPOSService.DoTransactionType.GetOne, 1);
        Object[] plain = s.await("onTransactionIccDataResult");
        String icc = (String) plain[1];
        // Strips the four-digit length at the front and the batch LV at the end: a 100-byte TLV
        // would read 0064, then the TLV, then 01B7, a length of 01 and the value B7.
        String tlv = icc.substring(4, icc.length() - 4);
        assertEquals(String.format("%04X", tlv.length() / 2) + tlv + "01B7", icc);
        assertTrue(tlv, tlv.contains("8A023030"));
        // Outside batch mode there is no second value, because the batch id sits inside the ICC
        // data.
        assertNull(plain[2]);

        s.service.setBatchMode(true);
        commands.doTransaction(link, QPOSService.DoTransactionType.GetOne, 1);
        Object[] batch = s.await("onTransactionIccDataResult");
        // In batch mode the ICC data comes bare, without length or LV, and the batch id moves to
        // the second argument.
        assertEquals(tlv + " B7", batch[1] + " " + batch[2]);
    }

    @Test
    public void dataOperationUpdateAndPinCommand() {
        commands.updateData(link, "0102030405");
        assertEquals(true, s.await("onUpdateDataResult")[1]);
        // the data's MAC (XOR fold into 8 bytes), then the track KSN it advanced
        commands.operateData(link, "00112233445566778899AABBCCDDEEFF", "01", "", 5);
        // The halves 0011223344556677 and 8899AABBCCDDEEFF XOR to 88 in every byte, and 0001 is
        // the track KSN counter after its first advance.
        assertEquals("8888888888888888" + "11223344556677880001", s.await("onDataOperationResult")[1]);
        commands.doPinCommand(link, "0104");
        assertEquals(true, s.await("onPinCommandResult")[1]);
    }
}
