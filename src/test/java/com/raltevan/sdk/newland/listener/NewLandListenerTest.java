package com.raltevan.sdk.newland.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.raltevan.sdk.payment.HostTestSupport;
import com.raltevan.sdk.vo.request.Customer;
import com.raltevan.sdk.vo.request.EMI;
import com.raltevan.sdk.vo.response.ICCTransactionResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.host.StoredTransaction;
import stubs.me30s.Me30sReader;
import stubs.me30s.Me30sReader.Card;

/** Card sales on the ME30S reader stand-in against the payment-host stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NewLandListenerTest {

    private static final String ADDRESS = "00:11:22:33:44:55";
    private HostTestSupport s;
    private Me30sReader reader;
    private final List<Message> received = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            received.add(Message.obtain(msg));
        }
    };

    @Before
    public void setUp() throws Exception {
        s = HostTestSupport.start();
        reader = Me30sReader.place(ADDRESS);
    }

    @After
    public void tearDown() {
        s.stop();
        Me30sReader.removeAll();
    }

    /** Delivers what the trade sends until a message with one of the codes comes (bounded), and returns it. */
    private Message await(int... codes) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message msg : received) {
                for (int code : codes) {
                    if (msg.what == code) {
                        return msg;
                    }
                }
            }
            Thread.sleep(20);
        }
        fail("nothing ended the trade: " + received);
        return null;
    }

    /** Waits for the result code and returns the transaction the host stored for it. */
    private StoredTransaction result(int code) throws InterruptedException {
        Message done = await(code, -1, 1001, 1002, 1003, 1032, 1034);
        assertEquals("" + received, code, done.what);
        return s.host.transaction(((ICCTransactionResponse) done.obj).getReferenceNumber());
    }

    private static EMI emi(long acquirerId, long acquirerEmiMappingId) {
        EMI emi = new EMI();
        emi.setAcquirerId(acquirerId);
        emi.setAcquirerEmiMappingId(acquirerEmiMappingId);
        return emi;
    }

    @Test
    public void swipeSaleWithPinOnTheReader() throws Exception {
        reader.present(Card.SWIPE);
        new NewLandListener(s.context, 1, ADDRESS, handler, "100.00", "Sale", "Card", new Customer(), "M-1", "0", "ORD-1");
        StoredTransaction txn = result(1003);
        assertEquals("MSR", txn.transactionMode);
        assertTrue(txn.pinEntered);
        assertEquals("ORD-1", txn.orderRefNo);
        assertEquals(reader.serialNumber(), txn.terminalSerialNumber);
        assertEquals(StoredTransaction.APPROVED, txn.status);
    }

    @Test
    public void chipSale() throws Exception {
        reader.present(Card.CHIP);
        new NewLandListener(s.context, ADDRESS, handler, "100.00", "Sale", "Card", new Customer(), "M-2", "0");
        StoredTransaction txn = result(1001);
        assertEquals("EMV", txn.transactionMode);
        assertEquals("Sale", txn.transactionType);
        assertEquals(StoredTransaction.APPROVED, txn.status);
    }

    @Test
    public void chipDeclinedByTheIssuerIsReversedByTheCard() throws Exception {
        reader.present(Card.CHIP);
        new NewLandListener(s.context, ADDRESS, handler, "100.05", "Sale", "Card", new Customer(), "M-3", "0");
        assertEquals(StoredTransaction.DECLINED, result(1002).status);
    }

    @Test
    public void chipEmiIsConvertedAfterTheSale() throws Exception {
        reader.present(Card.CHIP);
        new NewLandListener(s.context, 1, ADDRESS, handler, "3000.00", "EMI", "Card", new Customer(), "M-4", "0", "ORD-4", emi(1, 102));
        StoredTransaction txn = result(1001);
        assertEquals("Axis Bank", txn.emiBankName);
        assertEquals(6, txn.emiTenure);
    }

    @Test
    public void emiByPaymentOptionCodeTravelsInTheEmi() throws Exception {
        reader.present(Card.SWIPE);
        new NewLandListener(s.context, 1, ADDRESS, handler, "3000.00", "EMI", "Card", new Customer(), "M-5", "0", "103", true);
        StoredTransaction txn = result(1003);
        assertEquals("Axis Bank", txn.emiBankName);
        assertEquals(12, txn.emiTenure);
    }

    @Test
    public void typesReachTheHostAsTheirOwn() throws Exception {
        reader.present(Card.CHIP);
        new NewLandListener(s.context, ADDRESS, handler, "200.00", "PreAuth", "Card", new Customer(), "M-6", "0");
        assertEquals("PreAuth", result(1001).transactionType);

        received.clear();
        reader.present(Card.SWIPE);
        new NewLandListener(s.context, ADDRESS, handler, "300.00", "CashAtPOS", "Card", new Customer(), "M-7", "0");
        StoredTransaction cash = result(1003);
        assertEquals("CashAtPOS", cash.transactionType);
        assertEquals("CashAtPOS", cash.paymentMode);

        received.clear();
        reader.present(Card.CHIP);
        new NewLandListener(s.context, ADDRESS, handler, "400.00", "Sale with cash back", "Card", new Customer(), "M-8", "50.00");
        StoredTransaction cashBack = result(1001);
        assertEquals("SaleWithCashBack", cashBack.transactionType);
        assertEquals(50.0, cashBack.otherAmount, 0.001);
    }

    @Test
    public void noReaderAtTheAddress() throws Exception {
        Me30sReader.removeAll();
        new NewLandListener(s.context, ADDRESS, handler, "100.00", "Sale", "Card", new Customer(), "M-9", "0");
        assertEquals("Card reader bluetooth not connected or not in range/switched off.", await(-1).obj);
    }

    @Test
    public void linkLostWhileTheReaderWaitsForTheCard() throws Exception {
        new NewLandListener(s.context, ADDRESS, handler, "100.00", "Sale", "Card", new Customer(), "M-10", "0");
        await(-2);
        reader.dropLink();
        assertEquals("Device abnormal link disconnected!", await(-1).obj);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.stream().filter(m -> m.what == -1).count());
    }
}
