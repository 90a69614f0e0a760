/*
 * Stand-in for the finger-vein module's reader on USB: a CDC ACM device (a communication
 * interface, and a data interface with a bulk IN and a bulk OUT endpoint) put in Robolectric's
 * USB device list with the app's permission. Once the host claims an interface on a connection
 * to it (ShadowFingerUsbConnection), this link pumps bytes between that connection and a
 * QposReader, on one long-lived thread: what the host sends by bulk transfer to the reader, the
 * reader's frames to the host's UsbRequest on the IN endpoint.
 */
package stubs.finger;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import static org.robolectric.Shadows.shadowOf;

import stubs.qpos.QposReader;

public final class UsbFinger implements Runnable, QposReader.Link {

    private static final Map<String, UsbFinger> LINKS = new ConcurrentHashMap<>();

    private final QposReader reader;
    private final ConcurrentLinkedQueue<byte[]> outgoing = new ConcurrentLinkedQueue<>();
    private final Thread thread;
    private volatile ShadowUsbDeviceConnection connection;
    private volatile boolean running = true;

    private UsbFinger(QposReader reader) {
        this.reader = reader;
        reader.attach(this);
        thread = new Thread(this, "finger-usb");
        thread.setDaemon(true);
        thread.start();
    }

    /** Puts the module's reader behind a new USB device of this name and returns the device. */
    public static UsbDevice attach(FingerModule module, String name) {
        UsbInterface control = new UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 16)});
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "cdc", 0x80, 50);
        config.setInterfaces(new UsbInterface[] {control, data});
        UsbDevice device = new UsbDevice.Builder(name, 0x1234, 0x5678, UsbConstants.USB_CLASS_COMM, 0, 0,
                "stand-in", "finger-vein reader", "1.0", new UsbConfiguration[] {config}, "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Default() {
                    @Override
                    public String getSerial(String packageName) {
                        // The serial is "0001" for every package, and the package name is ignored;
                        // Android's own serial reader first checks that the calling package has
                        // permission to the device before it gives the serial.
                        return "0001";
                    }
                });
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        module.setUsb(true);
        LINKS.put(name, new UsbFinger(module.reader()));
        return device;
    }

    static void claimed(String name, ShadowUsbDeviceConnection connection) {
        UsbFinger link = LINKS.get(name);
        if (link != null) {
            link.connection = connection;
        }
    }

    @Override
    public void send(byte[] bytes) {
        outgoing.add(bytes);
    }

    @Override
    public void run() {
        byte[] buf = new byte[1024];
        ShadowUsbDeviceConnection current = null;
        InputStream fromHost = null;
        try {
            while (running) {
                boolean idle = true;
                if (connection != current) {
                    current = connection;
                    fromHost = current.getOutgoingDataStream();
                    outgoing.clear();
                }
                if (current != null) {
                    for (byte[] out; (out = outgoing.poll()) != null; idle = false) {
                        try {
                            current.writeIncomingData(out);
                        } catch (IllegalStateException e) {
                            // the host has no request on the IN endpoint: its link is closed
                        }
                    }
                    try {
                        // available() first: a blocking read fails once the host's writing thread has ended.
                        int n = fromHost.available();
                        if (n > 0) {
                            int read = fromHost.read(buf, 0, Math.min(n, buf.length));
                            reader.receive(buf, 0, read);
                            idle = false;
                        }
                    } catch (IOException e) {
                        // the host closed this connection; the next claim brings a new one
                    }
                }
                if (idle) {
                    Thread.sleep(1);
                }
            }
        } catch (InterruptedException e) {
            // stopped
        }
    }

    /** Stops every USB link and forgets the devices. */
    public static void closeAll() throws InterruptedException {
        for (UsbFinger link : LINKS.values()) {
            link.running = false;
            link.thread.join(2000);
        }
        LINKS.clear();
    }
}
