/*
 * Reads and writes one Bluetooth connection on its own thread. run blocks on the socket's input
 * stream, stores each chunk on the BluetoothConnection and hands it to every receiver in the
 * shared list. write copies outgoing bytes through a fixed buffer and flushes them. When a read
 * fails, connectionLost marks the device disconnected, posts MESSAGE_CONNECTION_LOST to the
 * handler and closes the socket unless cancel already did. cancel sets a flag and then closes the
 * socket, which makes the blocked read fail and ends the loop.
 */
package unnamed;

import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.gardazo.xnpos.bt2mode.dbridge4.BluetoothConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import unnamed.BluetoothBridge.DataReceiver;
import unnamed.BluetoothBridge.MessageHandler;

class ConnectedThread extends Thread {
    private static final String TAG = "IBridgeConnectedThread";
    private final BluetoothSocket socket;
    private final BluetoothConnection device;
    private final InputStream inputStream;
    private final OutputStream outputStream;

    private final MessageHandler handler;
    /**
     * This is the same list object the caller passes in, not a copy, so receivers added or removed
     * later are seen from the next read onward.
     */
    private ArrayList<DataReceiver> receivers;

    private static final int BUFFER_SIZE = 64 * 1024;
    private byte[] writeBuffer;
    private boolean cancelled = false;

    /*!<
     * <b>connection thread</b>
     *
     * @param socket    the object which sockets to communicate with the remote device
     * @param device    the object which contains the remote device
     * @param handler   the handler which process the message
     * @param receivers the receiver instance
     ***************************************************************/
    public ConnectedThread(BluetoothSocket socket, BluetoothConnection device, MessageHandler handler,
                           ArrayList<DataReceiver> receivers) {
        Log.d(TAG, "create ConnectedThread: " + device.getAddress());
        this.socket = socket;
        this.device = device;
        InputStream tmpIn = null;
        OutputStream tmpOut = null;
        this.handler = handler;
        this.receivers = receivers;

        writeBuffer = new byte[BUFFER_SIZE];

        // Get the BluetoothSocket input and output streams
        try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
        } catch (IOException e) {
            Log.e(TAG, "temp sockets not created", e);
        }

        // The stream fields are assigned after the try so that each final field is set exactly
        // once, even when getting the streams throws.
        this.inputStream = tmpIn;
        this.outputStream = tmpOut;
        this.cancelled = false;
    }

    public void run() {
        Log.i(TAG, "BEGIN mConnectedThread");
        // One 1024-byte array is reused for every read, and device.data points at it, so each read
        // overwrites the bytes the receivers were given last time.
        byte[] buffer = new byte[1024];
        int bytes;
        // Keep listening to the InputStream while connected
        while (true) {
            try {
                // Read from the InputStream
                bytes = inputStream.read(buffer);
                device.data = buffer;
                device.dataLength = bytes;

                if (receivers != null) {
                    // The loop walks a clone, so a receiver that adds or removes receivers during
                    // onData changes only the next dispatch, not this iteration.
                    ArrayList<DataReceiver> listenersCopy = (ArrayList) receivers.clone();
                    int numListeners = listenersCopy.size();
                    for (int index = 0; index < numListeners; ++index) {
                        DataReceiver receiverInstance = listenersCopy.get(index);
                        // Connectivity is rechecked for each receiver, so once the device is
                        // marked disconnected, the receivers not yet called are skipped.
                        if (device.isConnected()) {
                            receiverInstance.onData(device, device.data, device.dataLength);
                        }
                    }
                }

            } catch (IOException e) {
                Log.e(TAG, "disconnected", e);
                connectionLost(e.getMessage());
                break;
            }
        }
    }

    private void connectionLost(String exceptionMsg) {
        if (device != null) {
            device.setConnected(false);
        }

        // Notify the handler that the connection was lost
        Message msg = handler.obtainMessage(BluetoothBridge.MESSAGE_CONNECTION_LOST);
        msg.obj = device;

        Bundle bundle = new Bundle();
        bundle.putString("exception", exceptionMsg);
        msg.setData(bundle);
        handler.sendMessage(msg);

        // If cancel set the flag, it has already closed the socket, so the read failure it caused
        // does not close it a second time.
        if (!cancelled) {
            closeSocket(socket);
        }
    }

    /*!<
     * <b>发送数据</b>
     * <p>
     *
     * @param buf    the data to send
     * @param length the number of bytes to send
     ***************************************************************/
    public void write(byte[] buf, int length) {
        try {
            // Sends at most BUFFER_SIZE bytes. For example, a length of 70000 sends only the first
            // 65536 bytes, while a length of 10 sends 10.
            int len = Math.min(length, BUFFER_SIZE);
            System.arraycopy(buf, 0, writeBuffer, 0, len);
            BluetoothBridge.log("write data in Connections's ConnectionThread:" + length);
            outputStream.write(writeBuffer, 0, len);
            outputStream.flush();
        } catch (IOException e) {
            // The connection probably lost or the current Bluetooth device powered off
            // accidentally.
            Message msg = handler.obtainMessage(BluetoothBridge.MESSAGE_WRITE_FAILED);
            // A failed write only notifies the handler with MESSAGE_WRITE_FAILED and the exception
            // text. It leaves the socket open and the read thread running.
            msg.obj = device;
            Bundle bundle = new Bundle();
            bundle.putString("exception", e.getMessage());
            msg.setData(bundle);
            handler.sendMessage(msg);
            BluetoothBridge.log("Exception during write");
            Log.e(TAG, "Exception during write", e);
        }
    }

    /*!<
     * <b>Cancel this connection, release the resources.</b>
     * <p>
     ***************************************************************/
    public void cancel() {
        // The flag is set before the close, so that connectionLost, which runs when the read
        // fails, sees it and skips its own close.
        cancelled = true;
        closeSocket(socket);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (!(o instanceof ConnectedThread)) {
            return false;
        }

        ConnectedThread conn = (ConnectedThread) o;
        // Two threads are equal when their devices are equal, whichever socket each one holds.
        return conn.device.equals(this.device);
    }

    public BluetoothConnection getDevice() {
        return device;
    }

    /*!<
     * <b>释放一个socket及其上的input,output流</b>
     *
     * @param sock the socket to release
     ***************************************************************/
    static void closeSocket(BluetoothSocket sock) {
        // A null socket does nothing. The input stream, the output stream and then the socket are
        // each closed in their own try, so one failure does not skip the rest.
        if (sock != null) {
            try {
                InputStream is = sock.getInputStream();

                if (is != null) {
                    is.close();
                }
            } catch (IOException ie) {
                ie.printStackTrace();
            }

            try {
                OutputStream os = sock.getOutputStream();

                if (os != null) {
                    os.close();
                }
            } catch (IOException oe) {
                oe.printStackTrace();
            }

            try {
                sock.close();
            } catch (IOException se) {
                se.printStackTrace();
            }
        }
    }
}
