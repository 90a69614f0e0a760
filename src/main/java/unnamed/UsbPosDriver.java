/*
 * Adapts the USB link to a CDC ACM serial reader through one shared instance, so every caller uses
 * the same link and frame queue. Its configure hook sends two class requests, set line coding and
 * set control line state, to the communication interface. If either one fails, open closes the
 * link and returns false.
 */
package unnamed;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/**
 * The reader on USB as a CDC ACM serial device (CommunicationMode.USB_OTG_CDC_ACM): once the
 * interface is claimed, the line is set to 115200 baud 8N1 and DTR/RTS are raised, so the
 * device starts talking.
 */
public class UsbPosDriver extends UsbPosBase {

    private static final int REQUEST_TYPE = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int TIMEOUT = 1000;

    /**
     * Created on first use under the class lock.
     */
    private static UsbPosDriver instance;

    private UsbPosDriver() {
    }

    public static synchronized UsbPosDriver getInstance() {
        if (instance == null) {
            instance = new UsbPosDriver();
        }
        return instance;
    }

    @Override
    protected boolean configure(UsbDeviceConnection connection) {
        int index = controlInterface();
        byte[] lineCoding = {(byte) 0x00, (byte) 0xC2, 0x01, 0x00, 0, 0, 8};
        // The interface number goes in the index field, and a negative result means the transfer
        // failed.
        if (connection.controlTransfer(REQUEST_TYPE, SET_LINE_CODING, 0, index, lineCoding,
                lineCoding.length, TIMEOUT) < 0) {
            return false;
        }
        // No data stage, and the request succeeds unless controlTransfer reports a negative
        // result.
        return connection.controlTransfer(REQUEST_TYPE, SET_CONTROL_LINE_STATE, 0x03, index, null, 0, TIMEOUT) >= 0;
    }

    /** The CDC communication interface, which takes the line requests; the first one otherwise. */
    private int controlInterface() {
        UsbDevice device = getDevice();
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                return device.getInterface(i).getId();
            }
        }
        // Without a communication-class interface, the requests go to interface 0.
        return 0;
    }
}
