/*
 * Exercises QPOSService over Bluetooth classic through QposTestSupport, which holds the service,
 * the reader, the card presenter and the await helper; each test gets a fresh support object and
 * closes it afterwards. Trade tests present a card, set amount and currency, call doTrade, then
 * answer each listener request (app selection, PIN, online result) and check what arrives next,
 * including the frames the reader received. Other tests cover firmware images, amount checks made
 * before any trade command is sent, and how reply statuses map to errors, transaction results and
 * displays.
 */
package com.gardazo.xnpos;

import static com.gardazo.xnpos.QposTestSupport.POS_ID;
import static com.gardazo.xnpos.QposTestSupport.PSAM_ID;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Hashtable;

import stubs.qpos.QposFrame;
import stubs.qpos.QposTrade;
import stubs.qpos.QposTrade.Card;
import stubs.qpos.Reply;
import unnamed.HexUtil;

/** QPOSService against the reader stand-in over Bluetooth classic. */
@RunWith(RobolectricTestRunner.class)
public class QPOSServiceTest {

    private static final String PAN = "4761739001010119";

    private QposTestSupport s;

    @Before
    public void setUp() {
        s = new QposTestSupport();
    }

    @After
    public void tearDown() throws InterruptedException {
        s.close();
    }

    /**
     * Counts received frames with code 0x16 and sub 0x20; zero after refused amounts shows the
     * checks ran before the reader was asked.
     */
    private int tradeCommands() {
        int n = 0;
        for (QposFrame f : s.reader.received()) {
            if (f.code == 0x16 && f.sub == 0x20) {
                n++;
            }
        }
        return n;
    }

    /**
     * The start shared by the decline and reversal cases: a chip card in currency 356 goes through
     * doTrade and EMV start, and the TLV offered for online processing is returned; a card without
     * PIN asks for none.
     */
    private String onlineAfterChip(Card card, String amount) {
        s.trade.present(card);
        s.service.setAmount(amount, "", "356", QPOSService.TransactionType.GOODS);
        s.service.doTrade(30);
        assertEquals(QPOSService.DoTradeResult.ICC, s.await("onDoTradeResult")[1]);
        s.service.doEmvApp(QPOSService.EmvOption.START);
        assertEquals(PAN, s.await("onGetCardNoResult")[1]);
        return (String) s.await("onRequestOnlineProcess")[1];
    }

    @Test
    public void chipTradeWaitsForEachAnswerAndEndsApproved() {
        s.trade.present(Card.chip(PAN, "2612", "TEST/CARD", true, "VISA CREDIT", "VISA DEBIT"));
        s.service.setAmount("1500", "", "356", QPOSService.TransactionType.GOODS);
        s.service.doTrade(30);
        assertEquals(QPOSService.DoTradeResult.ICC, s.await("onDoTradeResult")[1]);
        s.service.doEmvApp(QPOSService.EmvOption.START);

        // Apps are offered in the card's order, and index 1 picks the second.
        assertEquals(Arrays.asList("VISA CREDIT", "VISA DEBIT"), s.await("onRequestSelectEmvApp")[1]);
        s.service.selectEmvApp(1);
        assertEquals(PAN, s.await("onGetCardNoResult")[1]);
        s.await("onRequestSetPin");
        s.service.sendPinEntryResult("1234");
        String tlv = (String) s.await("onRequestOnlineProcess")[1];
        // Under tag 9F02 with length 06, the amount 1500 is written as the twelve digits
        // 000000001500.
        assertTrue(tlv, tlv.contains("9F0206000000001500"));
        assertTrue(tlv, tlv.contains("9F120A" + "56495341204445424954"));
        assertTrue(tlv, tlv.contains("9908041234FFFFFFFFFF"));
        // the PIN goes to the reader as ASCII digits (31323334); no log line holds it
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("31323334"));
        }

        s.service.sendOnlineProcessResult("8A023030");
        String batch = (String) s.await("onRequestBatchData")[1];
        // The batch data holds the host's answer as it was sent.
        assertTrue(batch, batch.contains("8A023030") && batch.contains("9F270140"));
        assertEquals(QPOSService.TransactionResult.APPROVED, s.await("onRequestTransactionResult")[1]);
        // After the transaction result the service no longer counts as trading.
        assertFalse(s.service.isTrading());
    }

    @Test
    public void hostAnswerDecidesDeclineAndReversal() {
        Card card = Card.chip(PAN, "2612", "TEST/CARD", false, "VISA CREDIT");
        onlineAfterChip(card, "2000");
        // A different host answer turns the same card into a decline.
        s.service.sendOnlineProcessResult("8A023035");
        assertTrue(((String) s.await("onRequestBatchData")[1]).contains("8A023035"));
        assertEquals(QPOSService.TransactionResult.DECLINED, s.await("onRequestTransactionResult")[1]);

        onlineAfterChip(card, "2000");
        // An empty host answer produces reversal data before the decline.
        s.service.sendOnlineProcessResult("");
        s.await("onReturnReversalData");
        assertEquals(QPOSService.TransactionResult.DECLINED, s.await("onRequestTransactionResult")[1]);
    }

    @Test
    public void offlineOnlyTradeAnswersTheCardItselfAndFreesTheService() {
        s.service.setOfflineOnly(true);
        s.trade.present(Card.chip(PAN, "2612", "TEST/CARD", false, "VISA CREDIT"));
        s.service.setAmount("1500", "", "356", QPOSService.TransactionType.GOODS);
        s.service.doTrade(30);
        s.await("onDoTradeResult");
        s.service.doEmvApp(QPOSService.EmvOption.START);
        // Displays are consumed until REMOVE_CARD, skipping PROCESSING and any others before it.
        while (s.await("onRequestDisplay")[1] != QPOSService.Display.REMOVE_CARD) {
            // PROCESSING comes first
        }
        String tlv = (String) s.await("onRequestOnlineProcess")[1];
        assertTrue(tlv, tlv.contains("5A08" + PAN));
        String answers = "";
        // Joins the data of every frame with code 0x16 and sub 0x40, so a single expected value
        // shows exactly one such answer was sent.
        for (QposFrame f : s.reader.received()) {
            answers += f.code == 0x16 && f.sub == 0x40 ? HexUtil.toHex(f.data) : "";
        }
        assertEquals("8A025A33", answers);

        // getQposId succeeds afterwards, showing the offline trade freed the service.
        s.service.getQposId();
        assertEquals(POS_ID, ((Hashtable<?, ?>) s.await("onQposIdResult")[1]).get("posId"));
    }

    @Test
    public void firmwareUpdateOverBluetoothClassic() {
        byte[] firmware = "firmware".getBytes();
        // Reuses the image builder from the BLE tests, here with a single record.
        byte[] image = QPOSServiceBleTest.image(QposFrame.dp(0, firmware));
        assertEquals(PosCommBase.UpgradeResult.SUCCESS, s.service.updatePosFirmware(image, QposTestSupport.ADDRESS));
        assertArrayEquals(firmware, s.reader.firmware());
    }

    @Test
    public void firmwareImageCutShortFailsTheUpdate() {
        byte[] image = QPOSServiceBleTest.image(QposFrame.dp(0, "firmware".getBytes()));
        // Dropping the last byte cuts the closing record short, and the update fails.
        byte[] cut = Arrays.copyOf(image, image.length - 1);
        assertEquals(PosCommBase.UpgradeResult.FAIL, s.service.updatePosFirmware(cut, QposTestSupport.ADDRESS));
    }

    @Test
    public void cancelledPinTerminatesTheTrade() {
        s.trade.present(Card.chip(PAN, "2612", "TEST/CARD", true, "VISA CREDIT"));
        s.service.setAmount("1500", "", "356", QPOSService.TransactionType.GOODS);
        s.service.doTrade(30);
        s.await("onDoTradeResult");
        s.service.doEmvApp(QPOSService.EmvOption.START);
        s.await("onRequestSetPin");
        // Cancelling the PIN shows TERMINATED, then reports UNKNOWN, and leaves the service idle.
        s.service.cancelPin();
        assertEquals(QPOSService.Display.TRANSACTION_TERMINATED, s.await("onRequestDisplay")[1]);
        assertEquals(QPOSService.Error.UNKNOWN, s.await("onError")[1]);
        assertFalse(s.service.isTrading());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void swipeReportsTheCardAndEndsTheTrade() {
        s.trade.present(Card.swipe(PAN, "2612", "TEST/CARD", "101"));
        s.service.setAmount("1500", "", "356", QPOSService.TransactionType.GOODS);
        s.service.doTrade(30);
        // The waiting-for-user request comes before the swipe result.
        s.await("onRequestWaitingUser");
        Object[] result = s.await("onDoTradeResult");
        assertEquals(QPOSService.DoTradeResult.MCR, result[1]);
        Hashtable<String, String> data = (Hashtable<String, String>) result[2];
        // A 16-digit PAN keeps its first six and last four digits, with six stars between.
        assertEquals("476173******0119", data.get("maskedPAN"));
        assertEquals("2612", data.get("expiryDate"));
        assertEquals(POS_ID, data.get("posId"));
        assertTrue(data.get("trackblock").contains("343736313733393030313031303131393D32363132313031"));
        assertFalse(s.service.isTrading());

        // Without a MAC the result carries other keys: serviceCode, posID with a capital D, and a
        // 20-character trackksn.
        s.trade.present(Card.swipe(PAN, "2612", "TEST/CARD", "101").withoutMac());
        s.service.doTrade(30);
        data = (Hashtable<String, String>) s.await("onDoTradeResult")[2];
        assertEquals("101", data.get("serviceCode"));
        assertEquals(POS_ID, data.get("posID"));
        assertEquals(20, data.get("trackksn").length());

        // With no card presented the trade ends in NONE.
        s.trade.present(null);
        s.service.doTrade(30);
        assertEquals(QPOSService.DoTradeResult.NONE, s.await("onDoTradeResult")[1]);
    }

    @Test
    public void amountChecksStopTheTradeBeforeTheReader() {
        // Each amount and currency pair is refused with its own error before any trade command is
        // sent.
        Object[][] cases = {
                {"123456789", "356", QPOSService.Error.INPUT_INVALID},
                {"12a4", "356", QPOSService.Error.INPUT_INVALID_FORMAT},
                {"", "356", QPOSService.Error.INPUT_INVALID},
                {"2000000001", "704", QPOSService.Error.AMOUNT_OUT_OF_LIMIT},
        };
        for (Object[] c : cases) {
            s.service.setAmount((String) c[0], "", (String) c[1], QPOSService.TransactionType.GOODS);
            s.service.doTrade(30);
            assertEquals(c[0] + " " + c[1], c[2], s.await("onError")[1]);
        }
        // A valid amount is still refused under CASHBACK, with a format error.
        s.service.setAmount("1500", "", "356", QPOSService.TransactionType.CASHBACK);
        s.service.doTrade(30);
        assertEquals(QPOSService.Error.INPUT_INVALID_FORMAT, s.await("onError")[1]);
        assertEquals(0, tradeCommands());

        s.trade.present(Card.swipe(PAN, "2612", "TEST/CARD", "101"));
        // The same nine digits that 356 refused are accepted under 360, so the length limit
        // depends on the currency.
        s.service.setAmount("123456789", "", "360", QPOSService.TransactionType.GOODS);
        s.service.doTrade(30);
        assertEquals(QPOSService.DoTradeResult.MCR, s.await("onDoTradeResult")[1]);
        // Only this trade reached the reader.
        assertEquals(1, tradeCommands());
    }

    @Test
    public void replyStatusesMapToResults() {
        Object[][] cases = {
                {0x35, "onError", QPOSService.Error.CMD_NOT_AVAILABLE},
                {0x26, "onRequestTransactionResult", QPOSService.TransactionResult.DEVICE_ERROR},
                {0x51, "onRequestDisplay", QPOSService.Display.CARD_REMOVED},
        };
        for (Object[] c : cases) {
            // The reader answers the ID request with the case's status, replacing the previous
            // case's hook.
            s.reader.on(0x10, 0x00, (cmd, r) -> Reply.status((Integer) c[0]));
            s.service.getQposId();
            // The failure message shows the status in hex.
            assertEquals(Integer.toHexString((Integer) c[0]), c[2], s.await((String) c[1])[1]);
            assertFalse(s.service.isTrading());
        }
        // CARD_REMOVED is shown first; the request then ends in UNKNOWN
        assertEquals(QPOSService.Error.UNKNOWN, s.await("onError")[1]);
        // A new QposTrade with both IDs lets the ID request succeed again after the status cases.
        new QposTrade(s.reader, POS_ID, PSAM_ID);
        s.service.getQposId();
        Object[] ids = s.await("onQposIdResult");
        assertEquals(POS_ID, ((Hashtable<?, ?>) ids[1]).get("posId"));
        assertEquals(PSAM_ID, ((Hashtable<?, ?>) ids[1]).get("psamId"));
    }
}
