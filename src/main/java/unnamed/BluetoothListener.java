package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import com.gardazo.xnpos.bt2mode.dbridge4.BluetoothConnection;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Bluetooth listener, this one will listen to another device's connect
 */
final class BluetoothListener {
    private static final String TAG = "ConnectionListener";
    private static final boolean DEBUG = false;

    private BluetoothAdapter bluetoothAdapter;
    private SocketListener listener;
    private AcceptThread acceptThread;
    private boolean authenticated;

    /*!<
     * <b>BluetoothListener</b>
     * <p>
     * Listen to another device's connection, once the device is connected, notify the listener.
     **
     ***************************************************************/
    public BluetoothListener(SocketListener listener, boolean authenticated) {
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.listener = listener;
        this.authenticated = authenticated;
    }

    /**
     * Any earlier accept thread is cancelled first, so only one server socket listens under
     * SERVICE_NAME at a time. Each start opens a fresh server socket in the new thread's
     * constructor.
     */
    public void start() {
        if (acceptThread != null) {
            acceptThread.cancel();
        }

        acceptThread = new AcceptThread();
        acceptThread.start();
    }

    public void stop() {
        if (acceptThread != null)
            acceptThread.cancel();
    }

    /*!<
     * <p>type:set authenticated, restarting the listener when it changes
     *
     * @param authenticated whether a secure socket is required
     ***************************************************************/
    void setAuthenticated(boolean authenticated) {
        // The flag is read when an AcceptThread is built, so a change only takes effect through
        // this stop/start. An unchanged value leaves the running listener alone.
        if (this.authenticated != authenticated) {
            this.authenticated = authenticated;
            stop();
            start();
        }
    }

    /**
     * This thread runs while listening for incoming connections. It runs
     * until it is cancelled or accepting fails.
     */
    class AcceptThread extends Thread {
        // The local server socket
        private final BluetoothServerSocket serverSocket;
        private static final String SERVICE_NAME = "IVT-IBridge";
        private volatile boolean running = true;

        public AcceptThread() {
            BluetoothServerSocket tmp = null;

            // Create a new listening server socket
            try {
                // An insecure socket is used only when authentication is off and the API level is
                // GINGERBREAD_MR1 or higher. In every other case a secure socket is opened.
                if (!authenticated && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {

                    // Create unsecured socket
                    tmp = createInsecureSocket(SERVICE_NAME, BluetoothConnection.SERIAL_UUID);
                    BluetoothBridge.log("InsecureRfcomm+++++++" + tmp);
                } else {
                    // Create secured socket
                    tmp = bluetoothAdapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, BluetoothConnection.SERIAL_UUID);
                    BluetoothBridge.log("SecureRfcomm+++++++" + tmp);
                }
            } catch (IOException e) {
                Log.e(TAG, "Connection listen() failed", e);
            }

            // This is null when socket creation failed; run then returns at once and cancel does
            // nothing.
            serverSocket = tmp;
        }

        public void run() {
            setName("AcceptThread");
            BluetoothSocket socket = null;

            // Listen to the server socket while running
            while (running) {
                try {
                    // This is a blocking call and will only return on a
                    // successful connection or an exception
                    if (serverSocket == null) {
                        return;
                    }
                    socket = serverSocket.accept();
                } catch (IOException e) {
                    Log.e(TAG, "accept() failed", e);
                    break;
                }

                // If a connection was accepted
                if (socket != null) {
                    // Notify the listener
                    if (listener != null) {
                        // The accepted socket is not closed here; it is handed to the listener on
                        // this accept thread.
                        listener.onConnected(socket); // Remote is connected.
                    }
                }
            }
        }

        public void cancel() {
            try {
                if (serverSocket != null)
                    serverSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of server failed", e);
            }
        }

        /*!<
         * <b>Create insecure BluetoothServerSocket</b>
         * <p>type:create insecure socket through reflection
         *
         * @param name the service name
         * @param uuid the service UUID
         * @return the server socket, or null if it could not be created
         ***************************************************************/
        private BluetoothServerSocket createInsecureSocket(String name, UUID uuid) {
            // Returns null when reflection fails. An IOException from the invoked method arrives
            // wrapped in InvocationTargetException, so the constructor's IOException handler never
            // sees it.
            BluetoothServerSocket bss = null;
            try {
                Method m = BluetoothAdapter.class.getMethod("listenUsingInsecureRfcommWithServiceRecord", new Class[]{String.class,
                        UUID.class});
                bss = (BluetoothServerSocket) m.invoke(bluetoothAdapter, new Object[]{name, uuid});

            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

            return bss;
        }
    }

    /**
     * BluetoothListener socket listener
     */
    public static interface SocketListener {
        /**
         * Called when a remote connection is established.
         *
         * @param socket the accepted socket
         */
        void onConnected(BluetoothSocket socket);
    }
}
