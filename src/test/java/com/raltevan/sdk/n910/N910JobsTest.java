/*
 * Runs N910 card jobs end to end through PaymentInitialization, with N910Terminal as the card
 * terminal and HostTestSupport supplying the host, the Activity and the collecting Handler. setUp
 * resets N910Terminal's static state and sets its second to 50 ms. tearDown stops the host and
 * resets the terminal again, so no presented card, paper limit or serial number carries into the
 * next test. Each test presents a card, starts a job, waits for the code that ends it, then
 * fetches what the host stored by the reference number in that final message. Several tests also
 * check that the terminal link is closed once the job is over.
 */
package com.raltevan.sdk.n910;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.raltevan.sdk.payment.HostTestSupport;
import com.raltevan.sdk.vo.request.EMI;
import com.raltevan.sdk.vo.response.ICCTransactionResponse;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.StoredTransaction;
import stubs.n910.Card;
import stubs.n910.N910Terminal;

/**
 * The N910 jobs started from PaymentInitialization with an "N910" device, on the terminal stand-in
 * (a terminal second lasts 50 ms here) and the host stand-in. The terminal loads its AIDs and CA
 * keys on each first run, so every sale rests on them.
 */
@RunWith(RobolectricTestRunner.class)
public class N910JobsTest {

    private HostTestSupport s;

    @Before
    public void setUp() throws Exception {
        N910Terminal.reset();
        // Every terminal second now lasts 50 ms, which keeps noCardWithinTimeout's wait for its
        // card timeout short.
        N910Terminal.setSecondMillis(50);
        s = new HostTestSupport();
    }

    @After
    public void tearDown() {
        s.host.stop();
        N910Terminal.reset();
    }

    /** A sale from initiateTransaction's current form; the message with this code ends it. */
    private Message sale(String amount, String orderRefNo, int what) throws InterruptedException {
        // s.run clears the collected messages first, so await below only sees this sale's
        // messages; run itself fails if a thread the call started is still alive after 20 s.
        s.run(() -> s.pi.initiateTransaction(s.handler, "N910", "", amount, "Sale", "Card", null, null, 0, 0, "M-7",
                null, 0, orderRefNo, "app", "1.0"));
        // Only the given code ends the wait, so sale(..., -1) expects a failure; any other ending
        // makes await fail after its 20 s bound, listing everything that arrived.
        return s.await(what);
    }

    /** The listener closes the terminal's link just after its last message: wait up to 2 s for that. */
    private static void assertDisconnected() throws InterruptedException {
        // 100 tries of 20 ms make the 2 s bound, and the loop leaves as soon as the link reports
        // closed.
        for (int i = 0; i < 100 && N910Terminal.isConnected(); i++) {
            Thread.sleep(20);
        }
        assertFalse(N910Terminal.isConnected());
    }

    private StoredTransaction stored(Message done) {
        // The cast holds only for a successful ending; failure messages carry a String in obj, so
        // this helper is only used with 1001, 1002 or 1003 results.
        return s.host.transaction(((ICCTransactionResponse) done.obj).getReferenceNumber());
    }

    @Test
    public void serialNumber() throws Exception {
        N910Terminal.setSerialNumber("N910T0042");
        s.pi.getDeviceeserialNumber(s.handler, "N910", 0, null);
        // Code 2050 carries the serial number itself as obj.
        assertEquals("N910T0042", s.await(2050).obj);
    }

    @Test
    public void swipeSaleWithPinAndItsReceipt() throws Exception {
        N910Terminal.present(Card.swipe("4761739001010010", "2812", "120").pin("4321"));
        // A swipe sale ends on 1003, while chip and contactless EMV sales below end on 1001; M-7
        // is the merchant reference fixed inside the sale helper.
        StoredTransaction t = stored(sale("420.00", "ORD-1", 1003));
        assertEquals("MSR", t.transactionMode);
        assertTrue(t.pinEntered);
        assertEquals("M-7", t.merchantRefNo);
        assertEquals("ORD-1", t.orderRefNo);

        // initiatePrintReceipt fetches the receipt for this reference from the host's
        // /receipt/printReceipt path, the one HostJobErrorsTest answers with null, and prints it
        // on the terminal.
        s.pi.initiatePrintReceipt(s.handler, "N910", t.referenceNumber, null, true);
        s.await(1018);
        List<String> paper = N910Terminal.printedLines();
        // The paper opens with an image entry 384 wide, ahead of the text lines; the text lines
        // are matched exactly, leading spaces included.
        assertTrue(paper.get(0).startsWith("[image 384x"));
        assertTrue(paper.contains("        Stand-in Stores"));
        assertTrue(paper.contains("TOTAL AMOUNT:          Rs.420.00"));
        assertTrue(paper.contains("        PIN VERIFIED OK"));
        assertTrue(paper.contains("    *****CUSTOMER COPY*****"));
        assertDisconnected();
    }

    @Test
    public void aReceiptThatRunsOutOfPaperFails() throws Exception {
        String reference = s.cashSale("20");
        // Five lines is fewer than this receipt needs, so printing stops partway and the job ends
        // on -1 with "Print failed"; 1018 is also awaited so that a successful print fails the
        // assert at once instead of timing out.
        N910Terminal.setPaperLines(5);
        s.pi.initiatePrintReceipt(s.handler, "N910", reference, null, true);
        assertEquals("Print failed", s.await(-1, 1018).obj);
        assertDisconnected();
    }

    @Test
    public void chipAndContactlessSales() throws Exception {
        N910Terminal.present(Card.chip("4761739001010010", "2812", "A0000000031010").pin("1234"));
        assertEquals("EMV", stored(sale("250.00", "ORD-2", 1001)).transactionMode);
        // The link must be closed before the next sale starts on the same terminal.
        assertDisconnected();
        N910Terminal.present(Card.contactless("5241930000000012", "2812", "A0000000041010"));
        assertEquals("CTLESSEMV", stored(sale("90.00", "ORD-3", 1001)).transactionMode);
        // magstripeMode makes the contactless card act like a swipe, so this sale ends on 1003
        // instead of 1001.
        N910Terminal.present(Card.contactless("5241930000000012", "2812", "A0000000041010").magstripeMode());
        StoredTransaction t = stored(sale("95.00", "ORD-10", 1003));
        assertEquals(95.00, t.amount, 0);
        assertEquals("ORD-10", t.orderRefNo);
        assertDisconnected();
    }

    @Test
    public void chipSaleAfterInvalidPin() throws Exception {
        N910Terminal.present(Card.chip("4761739001010010", "2812", "A0000000031010").pin("123"));
        // A three-digit PIN ends the sale on -1 before anything is stored.
        assertEquals("Invalid PIN", sale("700.00", "ORD-6", -1).obj);
        N910Terminal.present(Card.chip("4761739001010010", "2812", "A0000000031010").pin("1234"));
        StoredTransaction t = stored(sale("705.00", "ORD-7", 1001));
        assertEquals(705.00, t.amount, 0);
        // Host reference numbers are 12-digit, zero-padded and consecutive: if this sale got
        // 000000000007, the format gives 000000000006, and finding nothing there shows the failed
        // sale left no record.
        assertNull(s.host.transaction(String.format("%012d", Long.parseLong(t.referenceNumber) - 1)));
    }

    @Test
    public void chipDeclinesWhatTheHostApproved() throws Exception {
        N910Terminal.present(Card.chip("4761739001010010", "2812", "A0000000031010").declineAfterOnline());
        // The host approves, the card then declines, and the job ends on 1002 with the host's
        // record marked REVERSED.
        assertEquals(StoredTransaction.REVERSED, stored(sale("310.00", "ORD-9", 1002)).status);
        assertDisconnected();
    }

    @Test
    public void emiSale() throws Exception {
        EMI emi = new EMI();
        emi.setAcquirerId(1L);
        emi.setAcquirerEmiMappingId(102L);
        N910Terminal.present(Card.swipe("4761739001010010", "2812", "101"));
        // This overload takes the EMI object in the place of the int in sale's call; acquirer 1
        // with mapping 102 makes the host store Axis Bank and a six-month tenure.
        s.pi.initiateTransaction(s.handler, "N910", "", "3000.00", "EMI", "Card", null, null, 0, 0, "M-10", null, emi,
                0, "ORD-5", "app", "1.0");
        StoredTransaction t = stored(s.await(1003));
        assertEquals("Axis Bank", t.emiBankName);
        assertEquals(6, t.emiTenure);
    }

    @Test
    public void swipeSaleWhenTheHostGoesAway() throws Exception {
        // Wraps s.handler: on the card prompt it stops the host and only then presents the card,
        // so the sale reaches the host after it has gone; each message is still handed on so await
        // can see it.
        Handler app = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if ("Please Insert / Swipe / Tap Card".equals(msg.obj)) {
                    s.host.stop();
                    N910Terminal.present(Card.swipe("4761739001010010", "2812", "120"));
                }
                s.handler.handleMessage(msg);
            }
        };
        // s.run is not used because the card only comes once the prompt is handled on the main
        // looper, which run idles only after joining the job's threads; await idles the looper
        // while the job is still running.
        s.pi.initiateTransaction(app, "N910", "", "130.00", "Sale", "Card", null, null, 0, 0, "M-8", null, 0, "ORD-8",
                "app", "1.0");
        // The -1 text is the connection failure from the stopped host.
        assertTrue(((String) s.await(-1).obj).contains("refused"));
        assertDisconnected();
    }

    @Test
    public void swipeSaleWhosePinCheckFailsWithoutABody() throws Exception {
        // The host answers the PIN-prompt check with 502 and an empty body, and the job reports
        // the status code ahead of the SDK's generic text.
        s.host.answer("/payments/isPinPromptRequest", 502, "");
        N910Terminal.present(Card.swipe("4761739001010010", "2812", "120"));
        assertEquals("502 : Oops! Something went wrong. Please try again.", sale("140.00", "ORD-10", -1).obj);
        assertDisconnected();
    }

    @Test
    public void noCardWithinTimeout() throws Exception {
        // No card is presented, so the terminal's card timeout runs out on the shortened second
        // and the sale ends on -1.
        assertEquals("No Card is Swiped / Inserted. Please try again.", sale("150.00", "ORD-4", -1).obj);
        assertDisconnected();
    }
}
