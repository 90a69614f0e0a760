/*
 * Stand-in for a QPOS reader reached over Bluetooth LE: it stands behind Robolectric's GATT shadows
 * of the device at an address, offering the reader's serial service (a write characteristic the
 * host writes commands to in blocks, a notify characteristic the replies come back on in 20-byte
 * notifications), and passes the bytes to and from a QposReader on its own thread, as a device
 * answers in its own time. It takes only the writes the stack accepted, and notifies only once the
 * host has written the notify characteristic's client configuration descriptor. advertise() shows
 * it to the LE scans running on Robolectric's adapter, which records their callbacks but delivers
 * no results of its own.
 */
package stubs.qpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class GattQpos implements Runnable, QposReader.Link {

    public static final UUID SERVICE = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
    public static final UUID WRITE = UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3");
    public static final UUID NOTIFY = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int NOTIFY_SIZE = 20;

    private final QposReader reader;
    private final String address;
    private final ConcurrentLinkedQueue<byte[]> incoming = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<byte[]> outgoing = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;
    private volatile boolean notifying;
    private BluetoothGatt gatt;
    private BluetoothGattCallback host;
    private BluetoothGattCharacteristic notify;
    private Thread thread;

    private GattQpos(QposReader reader, String address) {
        this.reader = reader;
        this.address = address;
        reader.attach(this);
    }

    /** Puts the reader behind the GATT connection that the host opens to this address. */
    public static GattQpos attach(QposReader reader, String address) {
        GattQpos link = new GattQpos(reader, address);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setGattConnectionInterceptor(link::connected);
        return link;
    }

    /** The reader's advertisement, as each LE scan running on the adapter sees it. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadow = Shadow.extract(adapter);
        for (BluetoothAdapter.LeScanCallback scan : shadow.getLeScanCallbacks()) {
            // The scan record passed here is empty and the signal strength is fixed at -60,
            // whereas on Android a real advertisement's record carries the device's advertised
            // data and a measured strength.
            scan.onLeScan(adapter.getRemoteDevice(address), -60, new byte[0]);
        }
    }

    private void connected(BluetoothGatt gatt) {
        this.gatt = gatt;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        // The shadow reports each write it accepts to the callback: those are what reach the reader.
        host = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                host.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                host.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                incoming.add(c.getValue().clone());
                host.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                host.onDescriptorWrite(g, d, status);
            }
        });
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        thread = new Thread(this, "qpos-gatt");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void send(byte[] bytes) {
        outgoing.add(bytes);
    }

    @Override
    public void run() {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        try {
            // The link comes up once the host holds its BluetoothGatt.
            Thread.sleep(100);
            shadow.notifyConnection(address);
            while (running) {
                boolean idle = true;
                for (byte[] in; (in = incoming.poll()) != null; idle = false) {
                    reader.receive(in, 0, in.length);
                }
                for (byte[] out; (out = outgoing.poll()) != null; idle = false) {
                    // Until the host enables them, the reader's notifications are not sent.
                    for (int off = 0; notifying && off < out.length; off += NOTIFY_SIZE) {
                        byte[] value = Arrays.copyOfRange(out, off, Math.min(out.length, off + NOTIFY_SIZE));
                        notify.setValue(value);
                        host.onCharacteristicChanged(gatt, notify, value);
                    }
                }
                if (idle) {
                    Thread.sleep(1);
                }
            }
        } catch (InterruptedException e) {
            // closed
        }
    }

    public void close() throws InterruptedException {
        running = false;
        if (thread != null) {
            thread.join(2000);
        }
    }
}
