/*
 * Runs three trades in a row on one QPOSService against the stub reader, awaiting each
 * onDoTradeResult, to show how setCardTradeMode, setFormatId, setReturnPanFlag and setDoTradeMode
 * change what the same swiped card gives back. The settings stay on the service across doTrade
 * calls: the format ID set before the second trade still shows in the third, so the order of the
 * steps matters.
 */
package com.gardazo.xnpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Hashtable;

import stubs.qpos.QposTrade;
import unnamed.HexUtil;

/** QPOSService's trade settings, as the reader stand-in's trade takes them. */
@RunWith(RobolectricTestRunner.class)
public class QPOSTradeSettingsTest {

    private static final String PAN = "4761739001010119";

    private QposTestSupport s;

    @Before
    public void setUp() {
        s = new QposTestSupport();
        s.trade.present(QposTrade.Card.swipe(PAN, "2612", "TEST/CARD", "101").withoutMac());
    }

    @After
    public void tearDown() throws InterruptedException {
        s.close();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void settingsShapeTheTrade() {
        s.service.setCardTradeMode(QPOSService.CardTradeMode.ONLY_INSERT_CARD);
        s.service.setAmount("1500", "", "356", QPOSService.TransactionType.GOODS);
        s.service.doTrade(30);
        // Only insert is allowed while a swipe card is presented, so this trade ends with NONE and
        // no card data.
        assertEquals(QPOSService.DoTradeResult.NONE, s.await("onDoTradeResult")[1]);

        s.service.setCardTradeMode(QPOSService.CardTradeMode.ONLY_SWIPE_CARD);
        s.service.setFormatId("0025");
        s.service.setReturnPanFlag("01");
        s.service.doTrade(30);
        Hashtable<String, String> data = (Hashtable<String, String>) s.await("onDoTradeResult")[2];
        assertEquals("0025", data.get("formatID"));
        // With the PAN flag set, encPAN is the hex of the PAN's ASCII bytes, so the digit 4
        // becomes 34.
        assertEquals(HexUtil.bytesToHex(PAN.getBytes()), data.get("encPAN"));

        s.service.setDoTradeMode(QPOSService.DoTradeMode.CHECK_CARD_NO_IPNUT_PIN);
        s.service.doTrade(30);
        data = (Hashtable<String, String>) s.await("onDoTradeResult")[2];
        assertTrue(data.get("trackblock").startsWith(HexUtil.bytesToHex(("B" + PAN + "^").getBytes())));
        // Eight hex digits make a four-byte random number.
        assertEquals(8, data.get("trackRandomNumber").length());
        // No setFormatId call came before this trade, so 0025 is the value kept from the second
        // trade.
        assertEquals("0025", data.get("formatID"));
    }
}
