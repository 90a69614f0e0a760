/*
 * Runs the MPOS jobs against one QposReader, which records the frames sent to it, a QposTrade that
 * presents cards on it, and an RFCOMM link attached at ADDRESS before each test. Each test
 * presents a card, starts a job and waits for one of the codes that may end it. The chip test also
 * answers the application-choice and PIN dialogs on the main looper as they appear. Completed
 * sales are checked against the host's stored transaction, some tests inspect the reader's
 * received frames, and tearDown closes the links before the host stops.
 */
package com.raltevan.sdk.qpos.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;

import com.raltevan.sdk.payment.HostTestSupport;
import com.raltevan.sdk.vo.request.EMI;
import com.raltevan.sdk.vo.response.ICCTransactionResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import stubs.host.StoredTransaction;
import stubs.qpos.GattQpos;
import stubs.qpos.QposReader;
import stubs.qpos.QposTrade;
import stubs.qpos.QposTrade.Card;
import stubs.qpos.RfcommQpos;

/** The "MPOS" jobs from PaymentInitialization against the QPOS reader stand-in and the host stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QPOSListenerTest {

    private static final String MPOS = "MPOS-1";
    private static final String ADDRESS = "00:11:22:AA:BB:CC";
    private static final String POS_ID = "00112233445566778899";
    /**
     * Every code a sale may end with, so the wait returns on success or failure alike and stored
     * then checks which one came.
     */
    private static final int[] SALE_ENDS = {1001, 1002, 1003, 1004, 1032, -1};
    /**
     * Plain swipe card for tests where no PIN or chip step is checked.
     */
    private static final Card SWIPE = Card.swipe("4761730000000019", "2812", "SWIPE CARD", "201");

    private HostTestSupport s;
    /**
     * One reader per test instance, shared by trade and both links, so frames from either link
     * land in reader.received().
     */
    private final QposReader reader = new QposReader();
    /**
     * POS_ID given here is what the host stores as terminalSerialNumber and what the serial-number
     * job returns.
     */
    private final QposTrade trade = new QposTrade(reader, POS_ID, "0102030405060708");
    private RfcommQpos rfcomm;
    /**
     * Only the BLE test attaches a GATT link, so it stays null otherwise and tearDown checks for
     * that.
     */
    private GattQpos gatt;

    @Before
    public void setUp() throws Exception {
        s = new HostTestSupport();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Attached fresh each test; emiSalesAreApprovedAndConverted replaces it midway, and
        // tearDown closes whichever is current.
        rfcomm = RfcommQpos.attach(reader, ADDRESS);
    }

    @After
    public void tearDown() throws Exception {
        rfcomm.close();
        if (gatt != null) {
            gatt.close();
        }
        s.host.stop();
    }

    /** Starts the job as an app does and returns the message with one of the codes that ends it. */
    private Message job(Runnable call, int... codes) throws InterruptedException {
        s.run(call);
        return s.await(codes);
    }

    /** Checks the code the sale ended with and returns the transaction the host stored. */
    private StoredTransaction stored(int code, Message done) {
        // obj goes in the failure message so a wrong code shows the job's error text; the cast
        // below holds only for completed sales.
        assertEquals("" + done.obj, code, done.what);
        return s.host.transaction(((ICCTransactionResponse) done.obj).getReferenceNumber());
    }

    private StoredTransaction sale(int code, Runnable call) throws InterruptedException {
        return stored(code, job(call, SALE_ENDS));
    }

    /** The next dialog the job shows (bounded). */
    private AlertDialog dialog(AlertDialog answered) throws InterruptedException {
        // Polls for up to 20 seconds, idling the main looper every 10 ms so dialogs posted there
        // get shown; the sleep sits in the loop's update part.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The answered dialog can stay the latest until the next is shown, so it is skipped to
            // avoid answering it twice.
            if (dialog != null && dialog != answered && dialog.isShowing()) {
                return dialog;
            }
        }
        throw new AssertionError("no dialog");
    }

    private static EMI emi(long acquirerEmiMappingId) {
        EMI emi = new EMI();
        emi.setAcquirerId(1L);
        // The mapping id picks the plan; 102 gives tenure 6 in emiSalesAreApprovedAndConverted.
        emi.setAcquirerEmiMappingId(acquirerEmiMappingId);
        return emi;
    }

    @Test
    public void chipSaleWithTwoApplicationsAndPinIsApproved() throws Exception {
        // Two applications make the job ask which one to use before the PIN dialog.
        trade.present(Card.chip("4111111111111111", "2812", "CHIP CARD", true, "VISA CREDIT", "VISA DEBIT"));
        s.run(() -> s.pi.initiateTransaction(s.handler, MPOS, ADDRESS, "150", "Sale", "Card", null, null, 0, 0, "M-1",
                null, 1, "O-1", "app", "1.0"));
        AlertDialog apps = dialog(null);
        // Item 1 is the second application, VISA DEBIT; the frame check below looks for that index
        // 1.
        shadowOf(apps).clickOnItem(1);
        AlertDialog pin = dialog(apps);
        ((EditText) shadowOf(pin).getView()).setText("1234");
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        StoredTransaction txn = stored(1001, s.await(SALE_ENDS));
        assertEquals(StoredTransaction.APPROVED, txn.status);
        assertEquals("EMV", txn.transactionMode);
        assertEquals(POS_ID, txn.terminalSerialNumber);
        assertEquals("O-1", txn.orderRefNo);
        // The message coded 2048 carries the application names in the order the card offered them.
        assertEquals("[VISA CREDIT, VISA DEBIT]", "" + s.await(2048).obj);
        // The application the cardholder picked and the PIN went to the reader.
        assertTrue(reader.received().stream().anyMatch(f -> f.code == 0x16 && f.sub == 0x31 && f.data[0] == 1));
        assertTrue(reader.received().stream().anyMatch(f -> f.code == 0x16 && f.sub == 0x32
                && new String(f.data).contains("1234")));
    }

    @Test
    public void emiSalesAreApprovedAndConverted() throws Exception {
        // Service code 206 needs a PIN: the cardholder types it on the reader after the swipe.
        trade.present(Card.swipe("4761730000000019", "2812", "SWIPE CARD", "206").withPin("1234"));
        // Mapping 101 with the reader PIN: the swipe ends with 1003 and the 3000 is stored
        // unchanged.
        StoredTransaction swipe = sale(1003, () -> s.pi.initiateTransaction(s.handler, MPOS, ADDRESS, "3000", "EMI",
                "Card", null, null, 0, 0, "M-2", null, emi(101), 1, "O-2", "app", "1.0"));
        assertTrue(swipe.pinEntered);
        assertEquals("MSR", swipe.transactionMode);
        assertEquals("Axis Bank", swipe.emiBankName);
        assertEquals(3000.0, swipe.amount, 0);

        // The deprecated form, on Bluetooth classic (the job closed the one shared RFCOMM socket):
        // a chip sale converted after the card's answer.
        rfcomm.close();
        // Robolectric's Bluetooth device state is reset before reattaching; close, reset and
        // attach all come before the next card is presented.
        ShadowBluetoothDevice.reset();
        rfcomm = RfcommQpos.attach(reader, ADDRESS);
        trade.present(Card.chip("4761730000000019", "2812", "CHIP CARD", false, "VISA CREDIT"));
        // The thirteen-argument overload with an EMI object; mapping 102 yields tenure 6 once the
        // chip sale ends with 1001.
        assertEquals(6, sale(1001, () -> s.pi.initiateTransaction(s.handler, MPOS, ADDRESS, "4000", "EMI", "Card",
                null, null, 0, 0, "M-3", null, emi(102))).emiTenure);
    }

    @Test
    public void emiByPaymentOptionCode() throws Exception {
        trade.present(SWIPE);
        // The plan comes from payment option code 103 instead of an EMI object and gives tenure
        // 12.
        assertEquals(12, sale(1003, () -> s.pi.initiateEMITransactionWithPaymentOptionCode(s.handler, MPOS, ADDRESS,
                "3000", "EMI", "Card", null, null, 0, 0, "M-4", null, "103", 1)).emiTenure);
    }

    @Test
    public void readerIsReported() throws Exception {
        // The job may end with -2 or -1; the ready text is checked whichever came.
        assertEquals("Card reader is ready", job(() -> s.pi.isQPOSCardReaderAvailable(s.handler, 1, ADDRESS), -2, -1).obj);
    }

    @Test
    public void serialNumberIsTheReadersPosIdOverBle() throws Exception {
        // The GATT link sits on the same reader, so the reply carries POS_ID.
        gatt = GattQpos.attach(reader, ADDRESS);
        // obj is checked before what, so a failure text shows in the first assertion.
        Message done = job(() -> s.pi.getDeviceeserialNumber(s.handler, MPOS, 2, ADDRESS), 2050, -1);
        assertEquals(POS_ID, done.obj);
        assertEquals(2050, done.what);
    }

    @Test
    public void amountTheReaderRejectsEndsTheSaleBeforeTheCard() throws Exception {
        trade.present(SWIPE);
        // Amount 0 is refused before any card step; only the text is checked.
        assertEquals("Invalid amount.", job(() -> s.pi.initiateTransaction(s.handler, MPOS, ADDRESS, "0", "Sale", "Card",
                null, null, 0, 0, "M-5", null), SALE_ENDS).obj);
        // No frame with code 0x16, under which the chip test found the application choice and PIN,
        // reached the reader.
        assertTrue(reader.received().stream().noneMatch(f -> f.code == 0x16));
    }
}
