/*
 * Stand-in for a Bluetooth receipt printer (serial port profile). It sits behind Robolectric's
 * shadow Bluetooth socket of the device at an address and keeps every byte the SDK writes to it,
 * in order, as a printer would receive them; it prints nothing and answers nothing.
 */
package stubs.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public final class BluetoothPrinter implements Runnable {

    private final InputStream in;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    private BluetoothPrinter(InputStream in) {
        this.in = in;
    }

    /** Puts a printer behind the shadow socket of the device at the address and starts receiving. */
    public static BluetoothPrinter attach(String address) {
        // Robolectric's devices share one socket; a closed one stays closed, so each attach takes a new one
        ShadowBluetoothDevice.reset();
        try {
            BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                    .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            ShadowBluetoothSocket shadow = Shadow.extract(socket);
            BluetoothPrinter printer = new BluetoothPrinter(shadow.getOutputStreamSink());
            Thread thread = new Thread(printer, "bluetooth-printer");
            thread.setDaemon(true);
            thread.start();
            return printer;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The bytes received so far, once there are at least {@code count} of them or the wait is over.
     */
    public synchronized byte[] received(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (received.size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return received.toByteArray();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[1024];
        try {
            int n;
            while ((n = in.read(buffer)) >= 0) {
                synchronized (this) {
                    received.write(buffer, 0, n);
                    notifyAll();
                }
            }
        } catch (IOException e) {
            // the writer went away: the printer stays with what it got
        }
    }
}
