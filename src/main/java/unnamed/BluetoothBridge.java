/*
 * Opens serial-profile Bluetooth links to readers and passes their events to registered listeners
 * and callbacks. connect checks the adapter and address, then connects on a new thread and hands
 * the socket to the ConnectionManager. Connection events come back as Messages to MessageHandler
 * on the bridge's HandlerThread, while connect failures are reported straight from the connect
 * thread. Data goes through the one DataReceiver set up in the constructor, which drops empty
 * reads, releases the link at end of stream and passes everything else to the callbacks. release
 * must be the last call.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.gardazo.xnpos.bt2mode.dbridge4.BluetoothConnection;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Bluetooth classic (serial port profile) links to readers. A connect runs on its own thread;
 * each open link has a {@link ConnectedThread} that reads it. Connection events reach the
 * {@link Listener}s through a {@link MessageHandler} on the bridge's own looper thread, and data
 * reaches the {@link Callback}s on the reading thread, before the next read reuses the buffer.
 */
public class BluetoothBridge {

    /** Connection events. */
    public interface Listener {
        void onConnected(BluetoothConnection connection);

        void onConnectFailed(BluetoothConnection connection, String message);

        /** The link was lost; onStatusMessage follows with the reason. */
        void onStatusChanged(BluetoothConnection connection);

        void onStatusMessage(BluetoothConnection connection, String message);

        void onWriteFailed(BluetoothConnection connection, String message);
    }

    /** Data read from a link. */
    public interface Callback {
        void onDataReceived(BluetoothConnection connection, byte[] data, int length);

        void onEvent();
    }

    /** What a {@link ConnectedThread} hands each chunk it reads to. */
    interface DataReceiver {
        void onData(BluetoothConnection connection, byte[] data, int length);
    }

    /** Message codes of {@link ConnectionManager} and {@link ConnectedThread}. */
    static final int MESSAGE_CONNECTED = 1;
    /**
     * Codes for Message.what; MessageHandler ignores any other value.
     */
    static final int MESSAGE_CONNECTION_LOST = 2;
    static final int MESSAGE_WRITE_FAILED = 32;

    /**
     * Handles messages one at a time on the bridge's looper thread, so listeners never get two
     * connection events at once from here.
     */
    static class MessageHandler extends Handler {
        private final BluetoothBridge bridge;

        MessageHandler(Looper looper, BluetoothBridge bridge) {
            super(looper);
            this.bridge = bridge;
        }

        @Override
        public void handleMessage(Message msg) {
            BluetoothConnection connection = (BluetoothConnection) msg.obj;
            // getData never returns null, so text is null only when the sender put no "exception"
            // string in; MESSAGE_CONNECTED does not use it.
            String text = msg.getData().getString("exception");
            // Listeners are told in turn: for a lost link each one gets onStatusChanged and then
            // onStatusMessage before the next listener is told.
            for (Listener listener : bridge.listeners) {
                switch (msg.what) {
                    case MESSAGE_CONNECTED:
                        listener.onConnected(connection);
                        break;
                    case MESSAGE_CONNECTION_LOST:
                        listener.onStatusChanged(connection);
                        listener.onStatusMessage(connection, text);
                        break;
                    case MESSAGE_WRITE_FAILED:
                        listener.onWriteFailed(connection, text);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private final BluetoothAdapter adapter;
    private final HandlerThread handlerThread;
    private final ConnectionManager connectionManager;
    /**
     * Copy-on-write lists let any thread add or remove entries while the handler, connect or
     * reading thread is iterating; each loop sees the list as it was when the loop began.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private final List<Callback> callbacks = new CopyOnWriteArrayList<Callback>();

    public BluetoothBridge(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Without a BluetoothManager service the default adapter is tried; on a phone without
        // Bluetooth the adapter is still null, and connect then always returns false.
        adapter = manager == null ? BluetoothAdapter.getDefaultAdapter() : manager.getAdapter();
        handlerThread = new HandlerThread("BluetoothBridge");
        // getLooper returns null for a thread that has not been started, so start must come first.
        handlerThread.start();
        connectionManager = new ConnectionManager(new MessageHandler(handlerThread.getLooper(), this));
        connectionManager.addReceiver(new DataReceiver() {
            @Override
            public void onData(BluetoothConnection connection, byte[] data, int length) {
                if (length < 0) {
                    // End of stream: closing the link makes its thread's next read fail, and the
                    // thread then reports the loss.
                    connectionManager.releaseConnection(connection);
                    return;
                }
                if (length == 0) {
                    return;
                }
                // Only the first length bytes of data belong to this chunk.
                for (Callback callback : callbacks) {
                    callback.onDataReceived(connection, data, length);
                }
            }
        });
    }

    public void addListener(Listener listener) {
        // A listener registered twice is kept once, so it is not told of an event twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * An overload for Callback under the same name, with the same duplicate check.
     */
    public void addListener(Callback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void removeListener(Callback callback) {
        callbacks.remove(callback);
    }

    /**
     * Starts connecting and returns at once: false when Bluetooth is off or the address is not
     * valid. The result comes as onConnected or onConnectFailed.
     */
    public boolean connect(final BluetoothConnection connection) {
        // These checks run on the caller's thread, so a false return means no thread was started
        // and no listener will be called.
        if (adapter == null || !adapter.isEnabled() || connection == null
                || !BluetoothAdapter.checkBluetoothAddress(connection.getAddress())) {
            return false;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket socket = null;
                try {
                    // Discovery is cancelled first because a running discovery slows an RFCOMM
                    // connect.
                    adapter.cancelDiscovery();
                    socket = adapter.getRemoteDevice(connection.getAddress())
                            .createRfcommSocketToServiceRecord(BluetoothConnection.SERIAL_UUID);
                    socket.connect();
                    connectionManager.onConnected(socket, connection);
                } catch (IOException | RuntimeException e) {
                    log("connect failed: " + e);
                    ConnectedThread.closeSocket(socket);
                    for (Listener listener : listeners) {
                        listener.onConnectFailed(connection, String.valueOf(e.getMessage()));
                    }
                }
            }
        }, "BluetoothBridge-connect").start();
        return true;
    }

    public void disconnect(BluetoothConnection connection) {
        connectionManager.releaseConnection(connection);
    }

    public void write(BluetoothConnection connection, byte[] buffer, int length) {
        connectionManager.write(connection, buffer, length);
    }

    public void release() {
        connectionManager.stop();
        // quitSafely still delivers messages already due and then ends the looper; messages posted
        // after that are dropped.
        handlerThread.quitSafely();
    }

    public static void log(String message) {
        Logger.debug("[BluetoothBridge] " + message);
    }
}
