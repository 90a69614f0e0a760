/*
 * Runs one app-wide scan at a time: getInstance keeps a single scanner bound to the first
 * DspFingerPrint passed, until release clears it. startScan resets the list to the paired devices,
 * registers the receiver once and starts discovery, with an optional timer on the main looper. The
 * receiver adds each newly found device and notifies the DspFingerPrint, and both the timer and
 * the discovery-finished broadcast end the scan through finish.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.gardazo.xnpos.DspFingerPrint;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds Bluetooth readers through the adapter's discovery. The list holds the paired devices and
 * every device discovery finds; each found device is handed to the DspFingerPrint. A scan ends
 * after its timeout (seconds), when discovery finishes, or on stopScan.
 */
public class BluetoothScanner {

    private static BluetoothScanner instance;

    private final DspFingerPrint fingerPrint;
    private final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set at the first startScan; it also records that the receiver is registered, so registration
     * happens once and only release undoes it.
     */
    private Context context;
    private volatile boolean scanning = false;

    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // addDevice returns false for a device already in the list, so paired devices
                // seeded by startScan and repeat broadcasts are not reported again.
                if (device != null && addDevice(device)) {
                    Logger.debug("BluetoothScanner found " + device.getAddress());
                    fingerPrint.notifyBluetoothDevice(device);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                finish();
            }
        }
    };

    private BluetoothScanner(DspFingerPrint fingerPrint) {
        this.fingerPrint = fingerPrint;
    }

    /**
     * Later calls return the existing scanner and ignore their argument, so the DspFingerPrint is
     * the one from the first call after each release.
     */
    public static synchronized BluetoothScanner getInstance(DspFingerPrint fingerPrint) {
        if (instance == null) {
            instance = new BluetoothScanner(fingerPrint);
        }
        return instance;
    }

    public void startScan(Context context, long timeout) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            Logger.info("BluetoothScanner: Bluetooth is off");
            return;
        }
        synchronized (devices) {
            devices.clear();
            devices.addAll(adapter.getBondedDevices());
        }
        if (this.context == null) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            this.context.registerReceiver(receiver, filter);
        }
        // scanning takes the result of startDiscovery, so when discovery fails to start no timer
        // is set and isScanning reads false.
        scanning = adapter.startDiscovery();
        if (scanning && timeout > 0) {
            // The timeout is in seconds: 30 posts stopScan after 30000 ms; zero or less leaves the
            // scan to end on the discovery-finished broadcast.
            handler.postDelayed(timeoutTask, timeout * 1000);
        }
    }

    public void stopScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (scanning && adapter != null) {
            adapter.cancelDiscovery();
        }
        finish();
    }

    private void finish() {
        handler.removeCallbacks(timeoutTask);
        scanning = false;
    }

    public boolean isScanning() {
        return scanning;
    }

    private boolean addDevice(BluetoothDevice device) {
        synchronized (devices) {
            if (devices.contains(device)) {
                return false;
            }
            devices.add(device);
            return true;
        }
    }

    public List<BluetoothDevice> getDeviceList() {
        synchronized (devices) {
            // The caller gets a copy made under the lock, so it can iterate while the receiver
            // keeps adding.
            return new ArrayList<BluetoothDevice>(devices);
        }
    }

    public void release() {
        stopScan();
        if (context != null) {
            context.unregisterReceiver(receiver);
            context = null;
        }
        synchronized (devices) {
            devices.clear();
        }
        // Clearing the singleton lets the next getInstance build a new scanner with a new
        // DspFingerPrint.
        synchronized (BluetoothScanner.class) {
            instance = null;
        }
    }
}
