/*
 * Drives card sales, reader configuration and receipt printing through the payment entry points
 * against a MiuraReader attached at one Bluetooth address, then reads the outcome back from the
 * host's stored transactions. A test attaches the reader with the card it should hold and runs the
 * job. It then reads the returned Handler messages in order: the last carries the code the job
 * ended with. On a completed sale that last message also holds an ICCTransactionResponse whose
 * reference number finds the host's record, while failures carry an error text in obj instead.
 * Each test starts with the adapter on and stops the host afterwards.
 */
package com.raltevan.sdk.payment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Message;

import com.raltevan.sdk.vo.request.EMI;
import com.raltevan.sdk.vo.response.ICCTransactionResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.StoredTransaction;
import stubs.miura.MiuraReader;
import stubs.miura.MiuraReader.Card;
import stubs.miura.MiuraReader.Entry;
import stubs.printer.BluetoothPrinter;

/** Jobs started from PaymentInitialization: card sales on a Miura reader, its configuration, a Bluetooth printer. */
@RunWith(RobolectricTestRunner.class)
public class MiuraReaderTest {

    /**
     * MAC address every reader in this class is attached at and every job is given;
     * readerMistakesEndTheRun breaks the socket for this same address.
     */
    private static final String READER = "00:07:80:4A:1B:2C";
    /**
     * Chip card with PIN 1234 and expiry 3012; the expired card in readerMistakesEndTheRun differs
     * only in expiry 2001 and having no PIN.
     */
    private static final Card CHIP_PIN = new Card(Entry.CHIP, "4761739001010119", "3012", "201", "1234");
    /**
     * Swiped card with null in place of a PIN, used for the approved, declined and failed swipe
     * paths.
     */
    private static final Card SWIPE_NO_PIN = new Card(Entry.SWIPE, "5413330089020011", "3012", "101", null);

    private HostTestSupport s;

    @Before
    public void setUp() throws Exception {
        s = new HostTestSupport();
        // Sales reach the reader over the default adapter, so it is switched on for every test;
        // receiptsReachTheBluetoothPrinter switches it off at its end to see printReceipt fail.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        s.host.stop();
    }

    /** A card sale on the reader holding this card (none: the reader is left as it is), from initiateTransaction. */
    private List<Message> sale(Card card, String type, String amount, String cashBack) throws Exception {
        // A null card skips attach, so a test can attach and change the reader first, or leave no
        // reader for the connect failure.
        if (card != null) {
            MiuraReader.attach(READER, card);
        }
        // The long overload, giving order reference O-1, which chipSaleWithPinIsApproved finds
        // again in the stored record.
        return s.run(() -> s.pi.initiateTransaction(s.handler, "Paynear-1", READER, amount, type, "Card", "9876543210",
                "Buyer", 0, 0, "M-1", cashBack, 0, "O-1", "app", "1.0"));
    }

    /** The host's record of the transaction a job ended with, after checking the Handler code. */
    private StoredTransaction ended(List<Message> messages, int what) {
        // An empty list throws IndexOutOfBoundsException here rather than failing an assertion.
        Message last = messages.get(messages.size() - 1);
        // The code is checked before the cast, so a job that ended with an error text fails here,
        // not with a ClassCastException.
        assertEquals(what, last.what);
        return s.host.transaction(((ICCTransactionResponse) last.obj).getReferenceNumber());
    }

    @Test
    public void chipSaleWithPinIsApprovedByHostAndReader() throws Exception {
        List<Message> messages = sale(CHIP_PIN, "Sale", "150", null);
        // The connected notice comes first and the completion notice sits just before the ending
        // message that ended reads.
        assertEquals("Bluetooth Connected.", messages.get(0).obj);
        assertEquals("Transaction Completed.", messages.get(messages.size() - 2).obj);
        StoredTransaction stored = ended(messages, 1001);
        assertEquals(StoredTransaction.APPROVED, stored.status);
        assertEquals("EMV", stored.transactionMode);
        assertEquals("Sale", stored.transactionType);
        assertTrue(stored.pinEntered);
        assertEquals("O-1", stored.orderRefNo);
    }

    @Test
    public void swipeSaleWithoutPinIsApproved() throws Exception {
        // Attached directly because this sale uses the shorter overload without the arguments sale
        // passes after cash back.
        MiuraReader.attach(READER, SWIPE_NO_PIN);
        StoredTransaction stored = ended(s.run(() -> s.pi.initiateTransaction(s.handler, "Paynear-1", READER, "80",
                "Sale", "Card", null, null, 0, 0, "M-1", null)), 1003);
        assertEquals("MSR", stored.transactionMode);
        // The first six and last four digits of 5413330089020011 are kept and the six between
        // become asterisks.
        assertEquals("541333******0011", stored.maskedPan);
    }

    @Test
    public void swipeWhosePinCheckFailsEndsInTheFailure() throws Exception {
        // Status 500 with this body ends the job with 1032 and the text responseMessage, then
        // responseCode: Format error : 30.
        s.host.answer("/payments/isPinPromptRequest", 500, "{\"responseCode\":\"30\",\"responseMessage\":\"Format error\"}");
        List<Message> failed = sale(SWIPE_NO_PIN, "Sale", "70", null);
        assertEquals(1032, failed.get(failed.size() - 1).what);
        assertEquals("Format error : 30", failed.get(failed.size() - 1).obj);
        // This answer for the same path replaces the first, as the next sale's different ending
        // shows: a null body ends the job with -1 and a text prefixed by 200.
        s.host.answer("/payments/isPinPromptRequest", "null");
        List<Message> nothing = sale(SWIPE_NO_PIN, "Sale", "70", null);
        assertEquals(-1, nothing.get(nothing.size() - 1).what);
        assertEquals("200 : Oops! Something went wrong. Please try again.", nothing.get(nothing.size() - 1).obj);
    }

    @Test
    public void cardsTheHostDeclinesEndInTheDeclineCodes() throws Exception {
        // Both entry modes are declined with 05 on 100.05; chip ends with 1002 and swipe with
        // 1004, against 1001 and 1003 on approval.
        assertEquals("05", ended(sale(CHIP_PIN, "Sale", "100.05", null), 1002).responseCode);
        assertEquals("05", ended(sale(SWIPE_NO_PIN, "Sale", "100.05", null), 1004).responseCode);
    }

    @Test
    public void cashBackIsAddedOnTheChipAndSentAsOtherAmount() throws Exception {
        // Amount 100 plus cash back 50 is stored as 150, with the 50 also kept as otherAmount.
        StoredTransaction stored = ended(sale(CHIP_PIN, "Sale with cash back", "100", "50"), 1001);
        assertEquals("SaleWithCashBack", stored.transactionType);
        assertEquals(150.0, stored.amount, 0.001);
        assertEquals(50.0, stored.otherAmount, 0.001);
    }

    @Test
    public void transactionTypesReachTheirOwnHostServices() throws Exception {
        assertEquals("PreAuth", ended(sale(CHIP_PIN, "PreAuth", "300", null), 1001).transactionType);
        // CashAtPOS is checked through paymentMode, not transactionType.
        assertEquals("CashAtPOS", ended(sale(CHIP_PIN, "CashAtPOS", "500", null), 1001).paymentMode);
    }

    @Test
    public void unreadableChipFallsBackToSwipe() throws Exception {
        // Same data as CHIP_PIN, but the chip can't be read, so the sale ends as a swipe with
        // 1003.
        Card unreadable = new Card(Entry.CHIP_UNREADABLE, "4761739001010119", "3012", "201", "1234");
        assertTrue(ended(sale(unreadable, "Sale", "60", null), 1003).fallback);
    }

    @Test
    public void emiSaleIsConvertedAfterApproval() throws Exception {
        // The EMI overload isn't reached through sale, so the reader is attached here.
        MiuraReader.attach(READER, CHIP_PIN);
        EMI emi = new EMI();
        emi.setAcquirerId(1L);
        emi.setAcquirerEmiMappingId(102L);
        List<Message> messages = s.run(() -> s.pi.initiateTransaction(s.handler, "Paynear-1", READER, "12000", "EMI",
                "Card", null, null, 0, 0, "M-1", null, emi, 0, "O-1", "app", "1.0"));
        // The conversion notice comes just before the ending; mapping 102 gives tenure 6, as in
        // QPOSListenerTest.
        assertEquals("Congrats! Your transaction successfully converted into EMI.", messages.get(messages.size() - 2).obj);
        assertEquals(6, ended(messages, 1001).emiTenure);
    }

    @Test
    public void readerMistakesEndTheRun() throws Exception {
        // a reader that isn't there: its link is down, so connecting fails
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(READER)
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        // Closed and given a connect exception before the job; sale with null attaches no reader,
        // and the job ends with 1008.
        socket.close();
        shadowOf(socket).setConnectException(new IOException("read failed, socket might closed or timeout"));
        List<Message> none = sale(null, "Sale", "10", null);
        assertEquals(1008, none.get(none.size() - 1).what);
        assertEquals("BLUETOOTH_SOCKET_CONNECTION_EXCEPTION", none.get(none.size() - 1).obj);
        // an expired chip card: the reader declines it before the host sees it
        List<Message> messages = sale(new Card(Entry.CHIP, "4761739001010119", "2001", "201", null), "Sale", "10", null);
        assertEquals("TRANSACTION_DECLINED_BY_TERMINAL_EXCEPTION", messages.get(messages.size() - 1).obj);
    }

    @Test
    public void readerChecksEndTheSaleBeforeTheHost() throws Exception {
        // attach returns the reader, so its fields can be set before a sale that passes null and
        // uses it as changed.
        MiuraReader.attach(READER, CHIP_PIN).batteryLevel = 5;
        List<Message> low = sale(null, "Sale", "10", null);
        MiuraReader.attach(READER, CHIP_PIN).p2peStatus = 1;
        List<Message> noKeys = sale(null, "Sale", "10", null);
        // Both checks end with -1; only the text tells them apart.
        assertEquals(-1, low.get(low.size() - 1).what);
        assertEquals("CARD_READER_BATTERY_STATUS_EXCEPTION", low.get(low.size() - 1).obj);
        assertEquals(-1, noKeys.get(noKeys.size() - 1).what);
        assertEquals("CARD_READER_RKI_EXCEPTION", noKeys.get(noKeys.size() - 1).obj);
        // the host stored no sale: the next one it stores is its first
        assertTrue(s.cashSale("1").endsWith("000001"));
    }

    @Test
    public void readerConfigurationInstallsTheHostsNewerSoftware() throws Exception {
        // Kept to read the installed versions after the job.
        MiuraReader reader = MiuraReader.attach(READER, CHIP_PIN);
        List<Message> messages = s.run(() -> s.pi.cardReaderConfiguration(s.handler, READER));
        // The job opens with 1013 and ends with 1030; os, mpi and cfg then hold the host's
        // versions.
        assertEquals(1013, messages.get(0).what);
        assertEquals(1030, messages.get(messages.size() - 1).what);
        assertEquals("7-5", reader.version("os"));
        assertEquals("1-56", reader.version("mpi"));
        assertEquals("3", reader.version("cfg"));
    }

    @Test
    public void receiptsReachTheBluetoothPrinter() throws Exception {
        String address = "00:11:22:AA:BB:CC";
        BluetoothPrinter printer = BluetoothPrinter.attach(address);
        byte[] receipt = "TOTAL AMOUNT: 150.00\n".getBytes(StandardCharsets.US_ASCII);
        // received asks for exactly the receipt's 21 bytes, with 5000 as its wait limit.
        assertTrue(s.pi.printReceipt(receipt, address));
        assertArrayEquals(receipt, printer.received(receipt.length, 5000));
        // the print's connection is closed: the printer is free for the next one
        assertFalse(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                .createRfcommSocketToServiceRecord(UUID.randomUUID()).isConnected());
        // Attached again before the second connect method, whose returned socket's stream is
        // written directly.
        BluetoothPrinter pride = BluetoothPrinter.attach(address);
        s.pi.connectEvolutePridePrinter(address, true).getOutputStream().write(receipt);
        assertArrayEquals(receipt, pride.received(receipt.length, 5000));
        // Done last since every call above needs the adapter on; with it off printReceipt returns
        // false rather than throwing.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(s.pi.printReceipt(receipt, address));
    }
}
