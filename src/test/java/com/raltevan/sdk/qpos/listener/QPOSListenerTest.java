package com.raltevan.sdk.qpos.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;

import com.raltevan.sdk.payment.HostTestSupport;
import com.raltevan.sdk.vo.request.Customer;
import com.raltevan.sdk.vo.request.EMI;
import com.raltevan.sdk.vo.response.ICCTransactionResponse;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.host.StoredTransaction;
import stubs.qpos.GattQpos;
import stubs.qpos.QposFrame;
import stubs.qpos.QposReader;
import stubs.qpos.QposTrade;
import stubs.qpos.RfcommQpos;

/** QPOSListener's jobs against the QPOS reader stand-in and the payment-host stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QPOSListenerTest {

    private static final String ADDRESS = "00:11:22:AA:BB:CC";
    private static final String POS_ID = "00112233445566778899";

    private HostTestSupport s;
    private final QposReader reader = new QposReader();
    private final QposTrade trade = new QposTrade(reader, POS_ID, "0102030405060708");
    private RfcommQpos rfcomm;
    private GattQpos gatt;
    private Activity activity;
    private final List<Message> got = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            got.add(Message.obtain(msg));
        }
    };

    @Before
    public void setUp() throws Exception {
        s = new HostTestSupport();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity = s.context;
    }

    @After
    public void tearDown() throws Exception {
        if (rfcomm != null) {
            rfcomm.close();
        }
        if (gatt != null) {
            gatt.close();
        }
        s.host.stop();
    }

    private void classicReader() {
        rfcomm = RfcommQpos.attach(reader, ADDRESS);
    }

    /**
     * Delivers what the job sends until a message with one of these codes comes (bounded), picking
     * application appIndex and typing pin in the dialogs the job shows on the way.
     */
    private Message await(int appIndex, String pin, int... codes) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        AlertDialog answered = null;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message m : got) {
                for (int code : codes) {
                    if (m.what == code) {
                        return m;
                    }
                }
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog != answered && dialog.isShowing()) {
                answered = dialog;
                if (shadowOf(dialog).getView() instanceof EditText) {
                    ((EditText) shadowOf(dialog).getView()).setText(pin);
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                } else {
                    shadowOf(dialog).clickOnItem(appIndex);
                }
            }
            Thread.sleep(10);
        }
        fail("no message " + java.util.Arrays.toString(codes) + " in " + texts());
        return null;
    }

    private List<Object> texts() {
        List<Object> texts = new ArrayList<>();
        for (Message m : got) {
            texts.add(m.what + " " + m.obj);
        }
        return texts;
    }

    private StoredTransaction stored(Message done) {
        return s.host.transaction(((ICCTransactionResponse) done.obj).getReferenceNumber());
    }

    @Test
    public void chipSaleWithTwoApplicationsAndPinIsApproved() throws Exception {
        classicReader();
        trade.present(QposTrade.Card.chip("4111111111111111", "2812", "CHIP CARD", true, "VISA CREDIT", "VISA DEBIT"));
        new QPOSListener(activity, 1, ADDRESS, handler, "150", "Sale", "Card", new Customer(), "M-1", null, "O-1");

        Message done = await(1, "1234", 1001, 1002, -1);
        assertEquals(texts().toString(), 1001, done.what);
        assertEquals("00", ((ICCTransactionResponse) done.obj).getResponseCode());
        StoredTransaction txn = stored(done);
        assertEquals(StoredTransaction.APPROVED, txn.status);
        assertEquals("EMV", txn.transactionMode);
        assertEquals(POS_ID, txn.terminalSerialNumber);
        assertEquals("O-1", txn.orderRefNo);
        // The application the cardholder picked and the PIN went to the reader.
        List<QposFrame> sent = reader.received();
        assertTrue(sent.stream().anyMatch(f -> f.code == 0x16 && f.sub == 0x31 && f.data[0] == 1));
        assertTrue(sent.stream().anyMatch(f -> f.code == 0x16 && f.sub == 0x32 && new String(f.data).contains("1234")));
        assertTrue(texts().contains("2048 [VISA CREDIT, VISA DEBIT]"));
    }

    @Test
    public void swipeEmiSaleIsApprovedAndConverted() throws Exception {
        classicReader();
        trade.present(QposTrade.Card.swipe("4761730000000019", "2812", "SWIPE CARD", "201"));
        EMI emi = new EMI();
        emi.setAcquirerId(1L);
        emi.setAcquirerEmiMappingId(101L);
        new QPOSListener(activity, ADDRESS, handler, "3000", "EMI", "Card", new Customer(), "M-2", null, emi);

        Message done = await(0, null, 1003, 1004, 1032, -1);
        assertEquals(texts().toString(), 1003, done.what);
        assertTrue(texts().contains("-2 Congrats! Your transaction successfully converted into EMI."));
        StoredTransaction txn = stored(done);
        assertEquals("MSR", txn.transactionMode);
        assertEquals("Axis Bank", txn.emiBankName);
        assertEquals(3000.0, txn.amount, 0);
    }

    @Test
    public void readerIsReported() throws Exception {
        classicReader();
        new QPOSListener(activity, 1, ADDRESS, handler);
        assertEquals("Card reader is ready", await(0, null, -2, -1).obj);
    }

    @Test
    public void serialNumberIsTheReadersPosIdOverBle() throws Exception {
        gatt = GattQpos.attach(reader, ADDRESS);
        new QPOSListener(activity, 2, ADDRESS, handler, true);
        Message done = await(0, null, 2050, -1);
        assertEquals(texts().toString(), 2050, done.what);
        assertEquals(POS_ID, done.obj);
    }

    @Test
    public void amountTheReaderRejectsEndsTheSaleBeforeTheCard() throws Exception {
        classicReader();
        trade.present(QposTrade.Card.swipe("4761730000000019", "2812", "SWIPE CARD", "201"));
        new QPOSListener(activity, 1, ADDRESS, handler, "0", "Sale", "Card", new Customer(), "M-3", null, "O-3");

        assertEquals("Invalid amount.", await(0, null, -1).obj);
        assertTrue(reader.received().stream().noneMatch(f -> f.code == 0x16));
        assertNull(s.host.transaction("000000000001"));
    }
}
