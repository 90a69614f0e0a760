/*
 * Runs card trades through TradeController over serial port COM7, with the stub reader attached to
 * it behind gnu.io and a QposDevice answering device commands. The listener records only
 * onTradeResult calls in results and ignores the others. The tests check results right after
 * startTrade, so they rely on startTrade having delivered its results by the time it returns.
 * sendKeyboardCommand on the port must succeed in setUp before any trade, and tearDown stops the
 * trade before detaching the port.
 */
package com.gardazo.xnpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import stubs.qpos.QposDevice;
import stubs.qpos.QposReader;
import stubs.qpos.QposTrade;
import stubs.serial.SerialQpos;
import unnamed.HexUtil;

/** A card trade through TradeController on a serial port, to the reader stand-in behind gnu.io. */
@RunWith(RobolectricTestRunner.class)
public class TradeControllerTest {

    private static final String PORT = "COM7";

    private final QposReader reader = new QposReader();
    /**
     * The second string is what a swipe with a MAC reports back as posId.
     */
    private final QposTrade trade = new QposTrade(reader, "11223344556677889900", "A16BA58E7ABEE9C1");
    private final List<Result> results = new ArrayList<>();
    private SerialQpos port;
    private TradeController controller;

    /**
     * One onTradeResult call; results keeps them in arrival order.
     */
    private static final class Result {
        final QPOSService.DoTradeResult result;
        final Hashtable<String, String> data;

        Result(QPOSService.DoTradeResult result, Hashtable<String, String> data) {
            this.result = result;
            this.data = data;
        }
    }

    @Before
    public void setUp() {
        new QposDevice(reader, trade, "1.0", "1.0", "1.0");
        port = SerialQpos.attach(reader, PORT);
        controller = new TradeController();
        controller.setListener(new TradeController.TradeListener() {
            public void onTradeStart() { }
            public void onTradeEnd() { }
            public void onError(String error) { }
            public void onInfo(String info) { }
            public void onCardStatus(TradeController.CardStatus state) { }
            public void onTransactionResult(QPOSService.TransactionResult data) { }

            public void onTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> data) {
                results.add(new Result(result, data));
            }
        });
        assertTrue(controller.sendKeyboardCommand(PORT));
    }

    @After
    public void tearDown() {
        controller.stopTrade();
        port.detach();
    }

    @Test(timeout = 60000)
    public void swipeSaleReachesTheListenerWithTheCardData() {
        trade.present(QposTrade.Card.swipe("4761739001010010", "2512", "DOE/JANE", "101").withoutMac());
        controller.startSale("1250", "", "356", TradeController.TradeType.GOODS);
        controller.startTrade(5);

        assertEquals(1, results.size());
        assertEquals(QPOSService.DoTradeResult.MCR, results.get(0).result);
        Hashtable<String, String> data = results.get(0).data;
        // The masked PAN keeps the first six and last four digits, so 4761739001010010 gives
        // 476173******0010; expiry, name and service code come back as presented.
        assertEquals("476173******0010", data.get("maskedPAN"));
        assertEquals("2512", data.get("expiryDate"));
        assertEquals("DOE/JANE", data.get("cardholderName"));
        assertEquals("101", data.get("serviceCode"));
    }

    @Test(timeout = 60000)
    public void swipeWithAMacReachesTheListenerWithTheCardData() {
        trade.present(QposTrade.Card.swipe("4761739001010010", "2512", "DOE/JANE", "101"));
        controller.startSale("1250", "", "356", TradeController.TradeType.GOODS);
        controller.startTrade(5);

        assertEquals(1, results.size());
        assertEquals(QPOSService.DoTradeResult.MCR, results.get(0).result);
        assertEquals("476173******0010", results.get(0).data.get("maskedPAN"));
        assertEquals("11223344556677889900", results.get(0).data.get("posId"));
    }

    @Test(timeout = 60000)
    public void swipeWithAnOnlinePinGivesItsPinBlock() {
        trade.present(QposTrade.Card.swipe("4761739001010010", "2512", "DOE/JANE", "101").withoutMac().withPin("1234"));
        controller.startSale("1250", "", "356", TradeController.TradeType.GOODS);
        controller.startTrade(5);

        assertEquals(1, results.size());
        assertEquals("476173******0010", results.get(0).data.get("maskedPAN"));
        // The format-0 PIN field: 04 for four digits, then 1234, padded with F to 16 hex digits.
        assertEquals("041234FFFFFFFFFF", results.get(0).data.get("newPin"));
    }

    @Test(timeout = 60000)
    public void badSwipeIsReportedThenTheCardReadOnThePoll() {
        trade.present(QposTrade.Card.swipe("4761739001010010", "2512", "DOE/JANE", "101").withoutMac());
        trade.badSwipeFirst();
        controller.startSale("1250", "", "356", TradeController.TradeType.GOODS);
        controller.startTrade(5);

        // One startTrade gives two results: first the bad swipe, then the card read on the
        // reader's next poll.
        assertEquals(2, results.size());
        assertEquals(QPOSService.DoTradeResult.BAD_SWIPE, results.get(0).result);
        assertEquals(QPOSService.DoTradeResult.MCR, results.get(1).result);
        assertEquals("476173******0010", results.get(1).data.get("maskedPAN"));
    }

    @Test(timeout = 60000)
    public void chipSaleReachesTheListenerAsIcc() {
        trade.present(QposTrade.Card.chip("5413330089020011", "2612", "ROE/RICHARD", false, "CREDIT"));
        controller.startSale("990", "", "356", TradeController.TradeType.GOODS);
        // A chip card makes startTrade return false after ICC is reported with no card data.
        assertFalse(controller.startTrade(5));

        assertEquals(1, results.size());
        assertEquals(QPOSService.DoTradeResult.ICC, results.get(0).result);
        assertNull(results.get(0).data);
    }

    @Test(timeout = 60000)
    public void anAmountWithALeadingZeroIsRefusedBeforeTheReaderIsAsked() {
        trade.present(QposTrade.Card.swipe("4761739001010010", "2512", "DOE/JANE", "101").withoutMac());
        controller.startSale("0125", "", "356", TradeController.TradeType.GOODS);

        // 0125 has a leading zero, so no frame reaches the reader and the listener gets nothing.
        assertFalse(controller.startTrade(5));
        assertTrue(results.isEmpty());
        assertTrue(reader.received().isEmpty());
    }

    @Test(timeout = 60000)
    public void loadedKeysEncipherThePinBlockTheReaderGives() throws Exception {
        String track = "0123456789ABCDEFFEDCBA9876543210";
        String emv = "00112233445566778899AABBCCDDEEFF";
        String pin = "1032547698BADCFE0123456789ABCDEF";
        // Each key comes with its KSN and a 3-byte check value; the PIN key's KSN counter starts
        // at 0000.
        assertTrue(controller.loadKeys("00", "FFFF9876543210E00000", track, checkValue(track),
                "FFFF9876543210E10000", emv, checkValue(emv), "FFFF9876543210E20000", pin, checkValue(pin)));
        trade.present(QposTrade.Card.swipe("4761739001010010", "2512", "DOE/JANE", "101").withPin("1234"));

        assertTrue(controller.getPinBlock(1, 0, 12, "PIN", "4761739001010010", "", 30));
        // Each PIN block advances the PIN KSN by one, from E20000 to E20001 and then to E20002.
        assertEquals("FFFF9876543210E20001", controller.getResultData().get("pinKsn"));
        // ISO format 0: 041234FFFFFFFFFF XOR 0000 and the PAN's 12 digits before its check digit
        byte[] block = HexUtil.fromHex(controller.getResultData().get("pinBlock"));
        // 4761739001010010 without its check digit 0 ends in the 12 digits 173900101001, so the
        // PAN field is 0000173900101001; byte by byte, 34 XOR 17 is 23 and FF XOR 39 is C6.
        assertEquals("041223C6FFEFEFFE", HexUtil.toHex(tdes(pin, Cipher.DECRYPT_MODE, block)));
        // A prompt in Chinese goes in GBK, and its length byte counts those bytes.
        assertTrue(controller.getPinBlock(1, 0, 12, "请输入密码", "4761739001010010", "", 30));
        assertEquals("FFFF9876543210E20002", controller.getResultData().get("pinKsn"));
        block = HexUtil.fromHex(controller.getResultData().get("pinBlock"));
        // Same PIN and PAN give the same clear block, so the two calls differ only in how the
        // prompt is encoded.
        assertEquals("041223C6FFEFEFFE", HexUtil.toHex(tdes(pin, Cipher.DECRYPT_MODE, block)));
    }

    private static String checkValue(String key) throws Exception {
        // Eight zero bytes enciphered under the key, first 3 bytes as 6 hex digits.
        return HexUtil.toHex(tdes(key, Cipher.ENCRYPT_MODE, new byte[8])).substring(0, 6);
    }

    private static byte[] tdes(String key, int mode, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        // The 16-byte key becomes 24 bytes by repeating its first 8, the same way as for the
        // session keys.
        cipher.init(mode, new SecretKeySpec(HexUtil.fromHex(key + key.substring(0, 16)), "DESede"));
        return cipher.doFinal(data);
    }
}
