/*
 * Runs card sales on Me30sReader through the initiateTransaction overloads and
 * initiateEMITransactionWithPaymentOptionCode, with a "C-ME30S" device at a fixed Bluetooth
 * address. setUp places a reader at that address and tearDown removes every reader and stops the
 * host. result presents a card and runs the call until its threads end. It then waits for any
 * ending code, checks that the expected one came, and looks the sale up on the host. The tests
 * cover swipe and chip entry, transaction types, EMI before and after the sale, and a reader that
 * is missing or loses its link.
 */
package com.raltevan.sdk.newland.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import stubs.me30s.Me30sReader;
import stubs.me30s.Me30sReader.Card;

/** Card sales on the ME30S reader stand-in, from PaymentInitialization with a "C-ME30S" device, against the host stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NewLandListenerTest {

    private static final String ME30S = "C-ME30S";
    private static final String ADDRESS = "00:11:22:33:44:55";
    private HostTestSupport s;
    private Me30sReader reader;

    @Before
    public void setUp() throws Exception {
        s = new HostTestSupport();
        // The SDK is given ADDRESS, so the sale only finds this reader, and noReaderAtTheAddress
        // can remove it to leave nothing there.
        reader = Me30sReader.place(ADDRESS);
    }

    @After
    public void tearDown() {
        s.host.stop();
        Me30sReader.removeAll();
    }

    /** Runs the call with this card on the reader, checks the result code and returns the transaction the host stored. */
    private StoredTransaction result(Card card, Runnable call, int code) throws InterruptedException {
        reader.present(card);
        s.run(call);
        // Waiting on every ending code at once makes a wrong ending fail right away on the assert
        // below, with the message's obj as the failure text, instead of running into await's
        // timeout.
        Message done = s.await(-1, 1001, 1002, 1003, 1032, 1034);
        assertEquals("" + done.obj, code, done.what);
        // The cast is reached only after the code matched, and every code passed to result here is
        // a non-failure code whose obj is an ICCTransactionResponse.
        return s.host.transaction(((ICCTransactionResponse) done.obj).getReferenceNumber());
    }

    /** A sale from the oldest initiateTransaction form. */
    private Runnable sale(String amount, String type, String cashBack) {
        // This overload ends with the cash-back string and takes no order reference, so tests
        // using it don't check orderRefNo.
        return () -> s.pi.initiateTransaction(s.handler, ME30S, ADDRESS, amount, type, "Card", null, null, 0, 0, "M-1", cashBack);
    }

    private static EMI emi(long acquirerId, long acquirerEmiMappingId) {
        EMI emi = new EMI();
        emi.setAcquirerId(acquirerId);
        emi.setAcquirerEmiMappingId(acquirerEmiMappingId);
        return emi;
    }

    @Test
    public void swipeSaleWithPinOnTheReader() throws Exception {
        // The longer overload adds an int, the order reference, the app name and the version after
        // cash-back; with a swipe and a PIN it ends on 1003.
        StoredTransaction txn = result(Card.SWIPE, () -> s.pi.initiateTransaction(s.handler, ME30S, ADDRESS, "100.00",
                "Sale", "Card", null, null, 0, 0, "M-1", "0", 1, "ORD-1", "app", "1.0"), 1003);
        assertEquals("MSR", txn.transactionMode);
        assertTrue(txn.pinEntered);
        assertEquals("ORD-1", txn.orderRefNo);
        assertEquals(reader.serialNumber(), txn.terminalSerialNumber);
        assertEquals(StoredTransaction.APPROVED, txn.status);
    }

    @Test
    public void chipSale() throws Exception {
        StoredTransaction txn = result(Card.CHIP, sale("100.00", "Sale", "0"), 1001);
        assertEquals("EMV", txn.transactionMode);
        assertEquals("Sale", txn.transactionType);
        assertEquals(StoredTransaction.APPROVED, txn.status);
    }

    @Test
    public void chipEmiDeclinedByTheIssuerIsReversedByTheCardAndNotConverted() throws Exception {
        // Differs from chipEmiIsConvertedAfterTheSale in its 3000.05 amount and shorter overload;
        // it ends on 1002, and a tenure of 0 shows no EMI conversion followed the decline.
        StoredTransaction txn = result(Card.CHIP, () -> s.pi.initiateTransaction(s.handler, ME30S, ADDRESS, "3000.05",
                "EMI", "Card", null, null, 0, 0, "M-3", "0", emi(1, 102)), 1002);
        assertEquals(StoredTransaction.DECLINED, txn.status);
        assertEquals(0, txn.emiTenure);
    }

    @Test
    public void chipEmiIsConvertedAfterTheSale() throws Exception {
        // A chip EMI sale ends on 1001 like a plain chip sale, and the host then holds Axis Bank
        // with a six-month tenure from mapping 102.
        StoredTransaction txn = result(Card.CHIP, () -> s.pi.initiateTransaction(s.handler, ME30S, ADDRESS, "3000.00",
                "EMI", "Card", null, null, 0, 0, "M-4", "0", emi(1, 102), 1, "ORD-4", "app", "1.0"), 1001);
        assertEquals("Axis Bank", txn.emiBankName);
        assertEquals(6, txn.emiTenure);
    }

    @Test
    public void emiByPaymentOptionCodeTravelsInTheEmi() throws Exception {
        // Option code 103 reaches the host inside the EMI and gives Axis Bank over 12 months,
        // where mapping 102 gave 6.
        StoredTransaction txn = result(Card.SWIPE, () -> s.pi.initiateEMITransactionWithPaymentOptionCode(s.handler,
                ME30S, ADDRESS, "3000.00", "EMI", "Card", null, null, 0, 0, "M-5", "0", "103", 1), 1003);
        assertEquals("Axis Bank", txn.emiBankName);
        assertEquals(12, txn.emiTenure);
    }

    @Test
    public void typesReachTheHostAsTheirOwn() throws Exception {
        assertEquals("PreAuth", result(Card.CHIP, sale("200.00", "PreAuth", "0"), 1001).transactionType);
        StoredTransaction cash = result(Card.SWIPE, sale("300.00", "CashAtPOS", "0"), 1003);
        assertEquals("CashAtPOS", cash.transactionType);
        assertEquals("CashAtPOS", cash.paymentMode);
        // The type text "Sale with cash back" reaches the host as SaleWithCashBack, and the
        // cash-back string "50.00" as otherAmount 50.0.
        StoredTransaction cashBack = result(Card.CHIP, sale("400.00", "Sale with cash back", "50.00"), 1001);
        assertEquals("SaleWithCashBack", cashBack.transactionType);
        assertEquals(50.0, cashBack.otherAmount, 0.001);
    }

    @Test
    public void noReaderAtTheAddress() throws Exception {
        Me30sReader.removeAll();
        // With no reader placed the job ends on its own, so s.last can wait for its threads and
        // take its final message.
        Message last = s.last(sale("100.00", "Sale", "0"));
        assertEquals(-1, last.what);
        assertEquals("Card reader bluetooth not connected or not in range/switched off.", last.obj);
    }

    @Test
    public void linkLostWhileTheReaderWaitsForTheCard() throws Exception {
        // Everything runs inside one s.run call, so the list collects every message from the sale,
        // the -2 that arrives while the reader waits for a card, and the ending after the link
        // drops.
        List<Message> messages = s.run(() -> {
            sale("100.00", "Sale", "0").run();
            try {
                s.await(-2);
                reader.dropLink();
                s.await(-1);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        // Dropping the link gives exactly one -1, and it is the last message.
        assertEquals(1, messages.stream().filter(m -> m.what == -1).count());
        assertEquals("Device abnormal link disconnected!", messages.get(messages.size() - 1).obj);
    }
}
