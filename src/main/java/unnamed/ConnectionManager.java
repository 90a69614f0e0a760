package unnamed;

import android.bluetooth.BluetoothSocket;
import android.os.Message;

import com.gardazo.xnpos.bt2mode.dbridge4.BluetoothConnection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.BluetoothBridge.DataReceiver;
import unnamed.BluetoothBridge.MessageHandler;

final class ConnectionManager {
    private MessageHandler handler;
    /**
     * The one list every thread dispatches to, so a receiver added after a device has connected
     * gets its data too.
     */
    private ArrayList<DataReceiver> receivers = new ArrayList<DataReceiver>();
    private ConnectionPool connections;

    public ConnectionManager(MessageHandler handler) {
        this.handler = handler;
        this.connections = new ConnectionPool();
        this.connections.clear();
    }

    void addReceiver(DataReceiver receiver) {
        if (this.receivers == null) {
            this.receivers = new ArrayList<DataReceiver>();
        }

        if (!this.receivers.contains(receiver)) {
            this.receivers.add(receiver);
        }
    }

    void removeReceiver(DataReceiver receiver) {
        if (this.receivers == null) {
            return;
        }
        this.receivers.remove(receiver);
    }

    void releaseConnection(BluetoothConnection device) {
        ConnectedThread found = this.connections.find(device);
        BluetoothBridge.log("try to release connection:" + found);
        if (found == null) {
            BluetoothBridge.log("The device[" + device + "] may has been closed.");
            return;
        }

        // Cancel only closes the socket; the thread stays in the pool until it is replaced for the
        // same device or closeAll runs.
        found.cancel();
    }

    /*!<
     * <p>type:write data to the connected thread, then send to appropriate device.
     *
     * @param device the target device
     * @param buffer the data to send
     * @param length the number of bytes to send
     ***************************************************************/
    void write(BluetoothConnection device, byte[] buffer, int length) {
        this.connections.write(device, buffer, length);
    }

    /*!<
     * <b>处理已连接事件，创建ConnectedThread对象，并开启线程，然后使用handler通知Device
     * 指定的监听者，提示有连接上了。</b>
     * <p>
     * type:on connected
     *
     * @param socket the socket to communicate with the remote device
     * @param device the object which contains the remote device
     ***************************************************************/
    void onConnected(BluetoothSocket socket, BluetoothConnection device) {
        // The device is marked connected before the thread starts, so the isConnected check in run
        // passes for the first data.
        if (device != null) {
            device.setConnected(true);
        }

        BluetoothBridge.log("connected:" + device + "socket:" + socket);
        ConnectedThread conn = new ConnectedThread(socket, device, handler, receivers);
        conn.start();
        // The thread is added only after it has started, so it briefly reads before write can find
        // it.
        this.connections.add(conn);

        // Notify the handler that the device is connected
        Message msg = handler.obtainMessage(BluetoothBridge.MESSAGE_CONNECTED);
        msg.obj = device;
        handler.sendMessage(msg);
        BluetoothBridge.log("connected, after send message.");
    }

    /*!<
     * <b>Stop all threads</b>
     ***************************************************************/
    void stop() {
        this.connections.closeAll();
    }

    /*!<
     * <b>type:管理所有的Peer对象。</b>
     *
     **************************************************************/
    class ConnectionPool {
        private List<ConnectedThread> connections = new ArrayList<ConnectedThread>();
        /**
         * This zero-length array serves only as the monitor for the list.
         */
        private byte[] lock = new byte[0];

        private ConnectionPool() {
        }

        /*!<
         * <p>type:write data to the connected thread, then send to appropriate device.
         *
         * @param device the target device
         * @param buffer the data to send
         * @param length the number of bytes to send
         ***************************************************************/
        public void write(BluetoothConnection device, byte[] buffer, int length) {
            BluetoothBridge.log("write data in Connections:" + length);
            // Null device, null buffer, non-positive length or an unknown device all drop the data
            // without notice.
            if (device == null || buffer == null || length <= 0) {
                return;
            }

            ConnectedThread found = find(device);
            if (found != null) {
                found.write(buffer, length);
            }
        }

        public void add(ConnectedThread connection) {
            // The pool keeps one thread per device. An older entry for the same device is removed
            // but not cancelled.
            ConnectedThread found = find(connection.getDevice());
            if (found != null) {
                synchronized (lock) {
                    connections.remove(found);
                }
            }

            synchronized (lock) {
                connections.add(connection);
            }
        }

        /**
         * Returns the first thread whose device equals the argument. The argument must be
         * non-null.
         */
        private ConnectedThread find(BluetoothConnection device) {
            ConnectedThread found = null;
            synchronized (lock) {
                Iterator<ConnectedThread> it = connections.iterator();
                while (it.hasNext()) {
                    ConnectedThread conn = it.next();
                    if (device.equals(conn.getDevice())) {
                        found = conn;
                        break;
                    }
                }
            }
            return found;
        }

        public void clear() {
            synchronized (lock) {
                this.connections.clear();
            }
        }

        /**
         * Cancels every thread, then empties the pool, both under the lock.
         */
        public void closeAll() {
            synchronized (lock) {
                Iterator<ConnectedThread> it = this.connections.iterator();
                while (it.hasNext()) {
                    ConnectedThread conn = it.next();
                    if (conn != null) {
                        conn.cancel();
                    }
                }

                this.connections.clear();
            }
        }

    }
}
