/*
 * Checks three host jobs on a sale stored just before, and the USB device listing. Each job test
 * stores a cash sale for its reference number, runs the call through only, which demands a single
 * message coded 1018, and compares the response with the host's record for that reference. The USB
 * test registers devices with Robolectric's UsbManager shadow and reads their names back.
 */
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

import com.raltevan.sdk.vo.response.Response;
import com.raltevan.sdk.vo.response.TransactionResponse;
import com.raltevan.sdk.vo.response.TransactionStatusResponse;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.StoredTransaction;

/** Void, transaction details and signature upload from PaymentInitialization, and its USB device list. */
@RunWith(RobolectricTestRunner.class)
public class VoidStatusSignatureUsbTest {

    private HostTestSupport s;

    @Before
    public void setUp() throws Exception {
        s = new HostTestSupport();
    }

    @After
    public void tearDown() {
        s.host.stop();
    }

    /** The call's job sends exactly one message, with this what; returns its obj. */
    private Object only(Runnable call, int what) throws InterruptedException {
        // Exactly one message is required, so a job that sends progress notices before its result
        // fails here; the caller casts obj to the response it expects.
        List<Message> messages = s.run(call);
        assertEquals(1, messages.size());
        assertEquals(what, messages.get(0).what);
        return messages.get(0).obj;
    }

    @Test
    public void voidsAStoredSale() throws Exception {
        // Stored first so the void has a reference to act on; after the job the host's record for
        // it is VOID.
        String reference = s.cashSale("250");
        TransactionResponse voided = (TransactionResponse) only(() -> s.pi.initiateVoidTransaction(s.handler, reference, "POS", "app", "1.0"), 1018);
        assertEquals(reference, voided.getReferenceNumber());
        assertEquals(StoredTransaction.VOID, s.host.transaction(reference).status);
    }

    @Test
    public void transactionDetailsOfAStoredSale() throws Exception {
        String reference = s.cashSale("99.50");
        TransactionStatusResponse details = (TransactionStatusResponse) only(() -> s.pi.initiateTransactionDetails(s.handler, reference, null, "POS", "app", "1.0"), 1018);
        assertEquals(StoredTransaction.APPROVED, details.getTransactionStatus());
        // 99.50 is exact in binary, so a delta of 0 holds when the amount comes back unchanged.
        assertEquals(99.50, details.getAmount(), 0);
    }

    @Test
    public void signatureIsKeptWithItsTransaction() throws Exception {
        String reference = s.cashSale("40");
        // Compared byte for byte with what the host kept, so any change on the way fails the test.
        byte[] signature = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Response sent = (Response) only(() -> s.pi.initiateSignatureCapture(s.handler, reference, signature), 1018);
        assertEquals("00", sent.getResponseCode());
        assertArrayEquals(signature, s.host.transaction(reference).signature);
    }

    @Test
    public void usbDeviceListNamesTheAttachedDevices() {
        UsbManager usbManager = (UsbManager) s.context.getSystemService(Context.USB_SERVICE);
        // With no device added the result is an empty list, not null.
        assertEquals(Collections.emptyList(), s.pi.getUSBDeviceList());
        for (String name : new String[] {"/dev/bus/usb/001/002", "/dev/bus/usb/001/003"}) {
            // The two devices differ only in name, which is what getUSBDeviceList returns for
            // each.
            UsbDevice device = new UsbDevice.Builder(name, 0x1234, 0x0001, 0, 0, 0, "Maker", "Reader", "1.0",
                    new UsbConfiguration[0], "SN", false, false, false, false, false)
                    .build(new IUsbSerialReader.Stub() {
                        @Override
                        public String getSerial(String packageName) {
                            return "SN";
                        }
                    });
            // The true argument grants permission for the device in Robolectric's UsbManager
            // shadow.
            shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        }
        List<String> devices = s.pi.getUSBDeviceList();
        // Sorted so listing order doesn't matter; the returned list must be modifiable, or
        // Collections.sort throws.
        Collections.sort(devices);
        assertEquals(Arrays.asList("/dev/bus/usb/001/002", "/dev/bus/usb/001/003"), devices);
    }
}
