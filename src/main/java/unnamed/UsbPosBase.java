/*
 * Runs one reader link over USB host mode. setUsbDevice or initConnection picks the device. open
 * then either asks for permission or claims the first interface that has both a bulk IN and a bulk
 * OUT endpoint, binds a UsbRequest to the IN endpoint, runs the configure hook and starts the
 * reading thread. That thread assembles whole frames and puts them on a queue, and read takes them
 * off. close stops the thread and frees the request and the connection, and release also forgets
 * the device. open and close are synchronized because both change the connection fields.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import com.gardazo.xnpos.PosCommBase;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A reader link over USB host mode, through UsbManager: the device's interface with a bulk IN
 * and a bulk OUT endpoint carries the reader's frames. Commands go out by bulk transfer. While
 * the link is open, a reading thread takes the replies through a UsbRequest on the IN endpoint,
 * a frame at a time (its 0x4D head and length, then the rest), and read() hands them on. Without
 * the user's permission for the device, open asks for it and the link counts as connecting until
 * the app opens it again.
 */
public abstract class UsbPosBase extends PosCommBase {

    private static final String ACTION_USB_PERMISSION = "com.gardazo.xnpos.USB_PERMISSION";
    private static final int WRITE_TIMEOUT = 3000;

    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint endpointIn;
    private UsbEndpoint endpointOut;
    private UsbRequest request;
    private Thread readThread;
    /**
     * Unbounded. The reading thread adds to it and read takes from it, possibly on different
     * threads.
     */
    private final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<byte[]>();
    /**
     * volatile because open writes it and isConnecting may be read from another thread.
     */
    private volatile boolean connecting = false;

    protected UsbPosBase() {
        setUsb(true);
    }

    public void setUsbDevice(UsbDevice device) {
        // A different device, or null, closes the open link first. Setting the same device again
        // keeps the link.
        if (this.device != null && !this.device.equals(device)) {
            close();
        }
        this.device = device;
    }

    public boolean isOpened() {
        return connection != null;
    }

    @Override
    protected boolean isConnecting() {
        return connecting;
    }

    @Override
    protected boolean isConnected() {
        return isOpened();
    }

    /** The device's name in UsbManager's list. */
    @Override
    protected String getAddress() {
        return device == null ? "" : device.getDeviceName();
    }

    /** Takes the attached device of that name; an empty name keeps the device as it is. */
    @Override
    protected void initConnection(String address) {
        UsbManager manager = getManager();
        if (address == null || "".equals(address) || manager == null) {
            return;
        }
        // getDeviceList is keyed by device name, the same form getAddress returns. An unknown name
        // leaves the current device unchanged.
        UsbDevice found = manager.getDeviceList().get(address);
        if (found != null) {
            setUsbDevice(found);
        }
    }

    private UsbManager getManager() {
        Context context = getContext();
        return context == null ? null : (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    @Override
    public synchronized boolean open() {
        // Cleared first so that read on a reopened link does not return empty at once. This
        // happens even when the link is already open.
        setQuitRequested(false);
        if (isOpened()) {
            return true;
        }
        UsbManager manager = getManager();
        if (manager == null || device == null) {
            Logger.info("UsbPosBase open: no context or no device");
            return false;
        }
        if (!manager.hasPermission(device)) {
            // Permission comes back through a broadcast, and this class registers no receiver for
            // it. So open returns false with connecting set, and must be called again once the
            // user has agreed.
            connecting = true;
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(getContext().getPackageName());
            manager.requestPermission(device, PendingIntent.getBroadcast(getContext(), 0, intent,
                    PendingIntent.FLAG_IMMUTABLE));
            return false;
        }
        connecting = false;
        if (!findEndpoints()) {
            Logger.info("UsbPosBase open: no bulk interface");
            return false;
        }
        UsbDeviceConnection c = manager.openDevice(device);
        if (c == null) {
            return false;
        }
        // true forces the interface away from any kernel driver. On failure, the just-opened
        // connection is closed so it does not stay held.
        if (!c.claimInterface(usbInterface, true)) {
            c.close();
            return false;
        }
        UsbRequest r = new UsbRequest();
        // Each failure step undoes what came before it: release the interface, then close.
        if (!r.initialize(c, endpointIn)) {
            c.releaseInterface(usbInterface);
            c.close();
            return false;
        }
        // The fields are set before configure so that close can release the interface and the
        // connection if configure fails.
        connection = c;
        request = r;
        if (!configure(c)) {
            close();
            return false;
        }
        // The thread gets the local request and connection, not the fields, so close nulling the
        // fields does not reach into its loop.
        readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                readFrames(r, c);
            }
        }, "UsbPosBase-read");
        readThread.start();
        return true;
    }

    /** Sets the link up once the interface is claimed; true when it is ready. */
    protected boolean configure(UsbDeviceConnection connection) {
        // The default does no setup. Subclasses send their device-class requests here, and a false
        // result makes open close the link.
        return true;
    }

    /** The device the link is for. */
    protected UsbDevice getDevice() {
        return device;
    }

    private boolean findEndpoints() {
        // The first interface with both bulk directions wins. Non-bulk endpoints are skipped, and
        // among several bulk endpoints of one direction the last one is kept.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int j = 0; j < intf.getEndpointCount(); j++) {
                UsbEndpoint ep = intf.getEndpoint(j);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = ep;
                } else {
                    out = ep;
                }
            }
            if (in != null && out != null) {
                usbInterface = intf;
                endpointIn = in;
                endpointOut = out;
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized void close() {
        // Set first so that a read waiting on the queue gives up and returns an empty array.
        setQuitRequested(true);
        if (readThread != null) {
            // The reading loop checks this interrupt only between frames.
            readThread.interrupt();
            readThread = null;
        }
        if (request != null) {
            request.close();
            request = null;
        }
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
        }
    }

    @Override
    protected void release() {
        close();
        device = null;
    }

    /** The next whole frame, or an empty array once the link is closed or the wait is given up. */
    @Override
    public byte[] read() {
        try {
            // Polling in 10 ms steps lets a close be noticed quickly. There is no other time
            // limit, so read waits as long as the link stays open.
            while (!isQuitRequested()) {
                byte[] frame = frames.poll(10, TimeUnit.MILLISECONDS);
                if (frame != null) {
                    return frame;
                }
            }
        } catch (InterruptedException e) {
            Logger.info("UsbPosBase read interrupted");
        }
        return new byte[0];
    }

    /** Reads frames from the IN endpoint until the link closes; bytes before a 0x4D are dropped. */
    private void readFrames(UsbRequest r, UsbDeviceConnection c) {
        while (!Thread.currentThread().isInterrupted()) {
            // Reads one byte at a time until it finds a 0x4D, which skips stray bytes and brings
            // the stream back into step with the frames.
            byte[] head = readBytes(r, c, 1);
            if (head == null) {
                break;
            }
            if (head[0] != MacUtil.HEAD) {
                continue;
            }
            byte[] len = readBytes(r, c, 2);
            // The length field N covers the body, and one more byte is read for the check byte.
            // For a length of 00 06, 7 bytes are read, making a 10-byte frame.
            byte[] rest = len == null ? null : readBytes(r, c, ((len[0] & 0xff) << 8 | (len[1] & 0xff)) + 1);
            if (rest == null) {
                // Any failed read ends the thread, and from then on no frames reach the queue.
                break;
            }
            // Rebuilds the frame in the layout MacUtil and PosResponse expect. The check byte is
            // not verified here.
            byte[] frame = new byte[3 + rest.length];
            frame[0] = head[0];
            System.arraycopy(len, 0, frame, 1, 2);
            System.arraycopy(rest, 0, frame, 3, rest.length);
            frames.add(frame);
        }
    }

    private static byte[] readBytes(UsbRequest r, UsbDeviceConnection c, int len) {
        ByteBuffer buffer = ByteBuffer.allocate(len);
        try {
            // Queues one request for exactly len bytes and waits. requestWait returning some other
            // request, or a buffer short of len, counts as a failure.
            if (!r.queue(buffer, len) || c.requestWait() != r || buffer.position() < len) {
                return null;
            }
        } catch (RuntimeException e) {
            // An exception from the request or connection ends the frame loop through the null
            // result.
            return null;
        }
        return buffer.array();
    }

    @Override
    public void write(byte[] data) {
        // A local copy, so a close on another thread cannot null the field between the check and
        // the transfer.
        UsbDeviceConnection c = connection;
        if (c == null) {
            Logger.info("UsbPosBase write: not open");
            return;
        }
        Logger.info("Write:" + HexUtil.toHexString(data));
        // A reply is read from the head of the queue, so nothing left from an earlier command stays.
        frames.clear();
        // Sent in one bulk transfer with a 3000 ms limit.
        c.bulkTransfer(endpointOut, data, data.length, WRITE_TIMEOUT);
    }
}
