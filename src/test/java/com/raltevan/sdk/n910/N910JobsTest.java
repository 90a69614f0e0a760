package com.raltevan.sdk.n910;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.raltevan.sdk.payment.HostTestSupport;
import com.raltevan.sdk.payment.PrintReceiptThread;
import com.raltevan.sdk.util.ObjectMapperUtil;
import com.raltevan.sdk.util.UtilManager;
import com.raltevan.sdk.vo.request.CardData;
import com.raltevan.sdk.vo.request.Customer;
import com.raltevan.sdk.vo.request.EMI;
import com.raltevan.sdk.vo.request.Transaction;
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
import unnamed.PaymentServiceRequests;

/**
 * Issue 8's N910 jobs on the terminal stand-in (a terminal second lasts 50 ms here) and the host
 * stand-in. The terminal loads its AIDs and CA keys on each first run, so every sale rests on them.
 */
@RunWith(RobolectricTestRunner.class)
public class N910JobsTest {

    private HostTestSupport s;

    @Before
    public void setUp() throws Exception {
        N910Terminal.reset();
        N910Terminal.setSecondMillis(50);
        s = new HostTestSupport();
    }

    @After
    public void tearDown() {
        N910Terminal.reset();
    }

    private StoredTransaction stored(int what) throws InterruptedException {
        Message done = s.await(what);
        return s.host.transaction(((ICCTransactionResponse) done.obj).getReferenceNumber());
    }

    @Test
    public void serialNumber() throws Exception {
        N910Terminal.setSerialNumber("N910T0042");
        new N910Listener(s.context, s.handler, true);
        assertEquals("N910T0042", s.await(2050).obj);
    }

    @Test
    public void swipeSaleWithPin() throws Exception {
        N910Terminal.present(Card.swipe("4761739001010010", "2812", "120").pin("4321"));
        new N910Listener(s.context, "", s.handler, "150.00", "Sale", "Card", new Customer(), "M-7", null, "ORD-1");
        StoredTransaction t = stored(1003);
        assertEquals("MSR", t.transactionMode);
        assertTrue(t.pinEntered);
        assertEquals("M-7", t.merchantRefNo);
        assertEquals("ORD-1", t.orderRefNo);
    }

    @Test
    public void chipSaleWithPin() throws Exception {
        N910Terminal.present(Card.chip("4761739001010010", "2812", "A0000000031010").pin("1234"));
        new N910Listener(s.context, "", s.handler, "250.00", "Sale", "Card", new Customer(), "M-8", null, "ORD-2");
        assertEquals("EMV", stored(1001).transactionMode);
        assertFalse(N910Terminal.isConnected());
    }

    @Test
    public void contactlessSale() throws Exception {
        N910Terminal.present(Card.contactless("5241930000000012", "2812", "A0000000041010"));
        new N910Listener(s.context, "", s.handler, "90.00", "Sale", "Card", new Customer(), "M-9", null, "ORD-3");
        assertEquals("CTLESSEMV", stored(1001).transactionMode);
    }

    @Test
    public void emiSale() throws Exception {
        EMI emi = new EMI();
        emi.setAcquirerId(1L);
        emi.setAcquirerEmiMappingId(102L);
        N910Terminal.present(Card.swipe("4761739001010010", "2812", "101"));
        new N910Listener(s.context, s.handler, "3000.00", "EMI", "Card", new Customer(), "M-10", null, emi);
        StoredTransaction t = stored(1003);
        assertEquals("Axis Bank", t.emiBankName);
        assertEquals(6, t.emiTenure);
    }

    @Test
    public void noCardWithinTimeout() throws Exception {
        new N910Listener(s.context, "", s.handler, "150.00", "Sale", "Card", new Customer(), "M-11", null, "ORD-4");
        assertEquals("No Card is Swiped / Inserted. Please try again.", s.await(-1).obj);
        assertFalse(N910Terminal.isConnected());
    }

    @Test
    public void printReceipt() throws Exception {
        Transaction sale = new Transaction();
        sale.setTransactionType("Sale");
        sale.setTransactionMode("MSR");
        sale.setAmount(420.0);
        sale.setCardData(new CardData());
        sale.getCardData().setEncTrack2("9F1C2B");
        sale.getCardData().setEncPINData("0A1B2C3D4E5F6071");
        byte[] body = PaymentServiceRequests.postSaleTransaction(s.context,
                UtilManager.getHostPaymentURL(s.context) + "/payments/sale", sale).getResponseBody();
        Transaction print = new Transaction();
        print.setTransactionRefNo(((ICCTransactionResponse) ObjectMapperUtil.convertJSONToObject(body,
                new ICCTransactionResponse())).getReferenceNumber());

        new Thread(new PrintReceiptThread(s.context, "N910", print, null, true, s.handler)).start();
        s.await(1018);
        List<String> paper = N910Terminal.printedLines();
        assertTrue(paper.get(0).startsWith("[image 384x"));
        assertTrue(paper.contains("        Stand-in Stores"));
        assertTrue(paper.contains("TOTAL AMOUNT:          Rs.420.00"));
        assertTrue(paper.contains("        PIN VERIFIED OK"));
        assertTrue(paper.contains("     SIGNATURE NOT REQUIRED"));
        assertFalse(paper.contains("       SIGNATURE REQUIRED"));
        assertTrue(paper.contains("    *****CUSTOMER COPY*****"));
        assertFalse(N910Terminal.isConnected());
    }
}
