package com.raltevan.sdk.payment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Message;

import com.raltevan.sdk.usb.USBClass;
import com.raltevan.sdk.util.UtilManager;
import com.raltevan.sdk.vo.request.AckTransaction;
import com.raltevan.sdk.vo.request.Customer;
import com.raltevan.sdk.vo.request.Transaction;
import com.raltevan.sdk.vo.response.ICCTransactionResponse;
import com.raltevan.sdk.vo.response.Response;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.StoredTransaction;

/** Void, transaction status and signature upload through their threads, and the USB device list. */
@RunWith(RobolectricTestRunner.class)
public class VoidStatusSignatureUsbTest {

    private static final String UNKNOWN = "999999999999";

    private HostTestSupport support;
    private Context context;

    @Before
    public void setUp() throws Exception {
        support = HostTestSupport.start();
        context = support.context;
    }

    @After
    public void tearDown() {
        support.stop();
    }

    /** A cash sale through CashTransactionThread; returns the host's reference number. */
    private String cashSale(String amount) throws InterruptedException {
        UtilManager.setTxnsSource(context, "TestApp", "1.0");
        Message sale = support.last(new CashTransactionThread(context, support.handler, amount, "Sale", "Cash",
                new Customer(), "M-1"));
        assertEquals(1003, sale.what);
        return ((ICCTransactionResponse) sale.obj).getReferenceNumber();
    }

    /** The job sends exactly one message, with this what (and obj, unless null); returns its obj. */
    private Object only(Runnable job, int what, Object obj) throws InterruptedException {
        List<Message> messages = support.run(job);
        assertEquals(1, messages.size());
        assertEquals(what, messages.get(0).what);
        if (obj != null) {
            assertEquals(obj, messages.get(0).obj);
        }
        return messages.get(0).obj;
    }

    @Test
    public void voidsAStoredSaleOnce() throws Exception {
        String reference = cashSale("250");
        UtilManager.setTxnsSource(context, "TestApp", "1.0");
        Response voided = (Response) only(new VoidTransactionThread(context, support.handler, reference, "POS"), 1018, null);
        assertEquals("00", voided.getResponseCode());
        assertEquals(StoredTransaction.VOID, support.host.transaction(reference).status);

        only(new VoidTransactionThread(context, support.handler, reference), 1019, "Transaction already voided : 12");
        only(new VoidTransactionThread(context, support.handler, UNKNOWN), -1, "No record found : 25");
    }

    @Test
    public void transactionDetailsOfAStoredSale() throws Exception {
        String reference = cashSale("99.50");
        Transaction byMode = new Transaction();
        byMode.setTransactionRefNo(reference);
        Response details = (Response) only(new TransactionDetailsThread(context, byMode, "POS", support.handler), 1018, null);
        assertEquals("00", details.getResponseCode());

        Transaction unknown = new Transaction();
        unknown.setTransactionRefNo(UNKNOWN);
        only(new TransactionDetailsThread(context, unknown, support.handler), -1, "No record found : 25");
    }

    @Test
    public void signatureIsKeptWithItsTransaction() throws Exception {
        String reference = cashSale("40");
        byte[] signature = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        AckTransaction ack = new AckTransaction();
        ack.setTransactionRefNo(reference);
        ack.setSignature(signature);
        Response sent = (Response) only(new SignatureThread(context, ack, support.handler), 1018, null);
        assertEquals("00", sent.getResponseCode());
        assertArrayEquals(signature, support.host.transaction(reference).signature);

        ack.setTransactionRefNo(UNKNOWN);
        only(new SignatureThread(context, ack, support.handler), -1, "No record found : 25");
    }

    @Test
    public void usbDeviceListNamesTheAttachedDevices() {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        assertEquals(Collections.emptyList(), new USBClass().GetUSBDevices(context));
        for (String name : new String[] {"/dev/bus/usb/001/002", "/dev/bus/usb/001/003"}) {
            UsbDevice device = new UsbDevice.Builder(name, 0x1234, 0x0001, 0, 0, 0, "Maker", "Reader", "1.0",
                    new UsbConfiguration[0], "SN", false, false, false, false, false)
                    .build(new IUsbSerialReader.Stub() {
                        @Override
                        public String getSerial(String packageName) {
                            return "SN";
                        }
                    });
            shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        }
        List<String> devices = new USBClass().GetUSBDevices(context);
        Collections.sort(devices);
        assertEquals(Arrays.asList("/dev/bus/usb/001/002", "/dev/bus/usb/001/003"), devices);
    }
}
