/*
 * Connects to a card reader over Bluetooth Low Energy through one shared instance and carries its
 * byte frames both ways. open() gets the adapter and starts a GATT link through connect(). It then
 * polls the shared state field until the GATT callback has found the configured write and notify
 * characteristics, the link fails, a quit is requested or the wait times out. write() sends a
 * message as 16-byte characteristic writes. Notifications append to receiveBuffer, which read()
 * polls for a whole frame, or which processReceived() turns at once into a trade request while
 * receiver mode is on. scanDevices() runs a timed LE scan that reports each new device once.
 */
package com.gardazo.xnpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import unnamed.HexUtil;
import unnamed.Logger;
import unnamed.MacUtil;
import unnamed.PosResponse;

/**
 * Only getInstance() creates objects, because the constructor is private, so every caller shares
 * one receive buffer, GATT handle and state until clearInstance() drops it.
 */
public class VPosBluetoothBle extends PosCommBase {

    /**
     * new Handler() binds to the Looper of the thread that first calls getInstance(); stopScanTask
     * later runs on that thread.
     */
    private Handler handler;
    /**
     * Set only in onServicesDiscovered when the write UUID matches; writeString() needs it set
     * before any write.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter adapter;
    /**
     * Set by connect() and cleared by closeGatt(); the GATT callbacks use this field rather than
     * their own parameter.
     */
    private BluetoothGatt gatt;
    private Context context;

    public static final String TAG = "VPosBluetoothBLE";
    /**
     * Target MAC address stored by initConnection(); while it is empty, open() refuses to connect
     * and resetConnection() tears nothing down.
     */
    private String address = "";

    public static final String NOTIFY_UI_ACTION = "NOTIFY_UI";
    public static final String INCOMING_MSG_ACTION = "INCOMING_MSG";
    public static final String OUTGOING_MSG_ACTION = "OUTGOING_MSG";
    public static final String ALERT_MSG_ACTION = "ALERT_MSG";

    public static final String EXTRA_DEVICE_ADDRESS = "device_address";
    public static final String EXTRA_DISCONNECTED_ADDRESS = "disconnected_device_address";

    private boolean androidMode = true;
    public static final int MSG_CODE_1 = 1000000001;

    public static final int MSG_CODE_2 = 1000000002;

    public static final int MSG_CODE_3 = 1000000003;

    public static final int MSG_CODE_4 = 1000000004;

    public static final String TOAST_KEY = "toast";
    public static final int MSG_CODE_5 = 1000000005;
    public static final int MSG_CODE_6 = 1000000006;

    public final static int FLAG_ONE = 1;
    public final static int FLAG_TWO = 2;
    /**
     * Refreshed from qposService in scanDevices() and open(); it receives onDeviceFound and
     * onScanFinished.
     */
    private QPOSService scanListener;


    /**
     * Grows across scans and is not cleared here, so a device seen in an earlier scan is not
     * reported again by a later one.
     */
    private List<BluetoothDevice> scannedDevices = new ArrayList<BluetoothDevice>();

    /**
     * The next getInstance() then builds a new object with empty buffers; the static connected
     * flag keeps its value.
     */
    protected void clearInstance() {
        instance = null;
    }

    @Override
    protected boolean isConnected() {
        return true;
    }

    @Override
    protected String getAddress() {
        return this.address;
    }

    protected void onReset() {

    }

    /**
     * Clearing lastAddress first makes the next connect() build a new GATT link instead of reusing
     * the closed handle; nothing happens unless both adapter and gatt exist.
     */
    protected void disconnectGatt() {

        if (adapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        lastAddress = "";
        gatt.disconnect();
        closeGatt();
    }

    /**
     * Releases and nulls the handle, so a second call returns at once.
     */
    protected void closeGatt() {
        if (gatt == null) {
            return;
        }
        gatt.close();
        gatt = null;
    }

    private boolean closeRequested = false;
    private boolean disconnecting = false;

    /**
     * The disconnecting flag keeps a nested call from tearing down twice; with an empty address
     * there is no link to drop.
     */
    private void resetConnection() {
        if (disconnecting) return;
        disconnecting = true;

        if (address != null && !"".equals(address)) {
            disconnectGatt();
        }

        disconnecting = false;
    }


    @Override
    protected void initConnection(String blueToothAddress) {
        Logger.debug("[VPosBluetooth_2mode--]" + blueToothAddress);
        // A null or empty address means disconnect: close() sets the quit flag and clears
        // connected, then resetConnection() still sees the old address and tears the link down.
        // Clearing address before resetConnection() would skip that teardown.
        if (blueToothAddress == null || "".equals(blueToothAddress)) {
            closeRequested = true;
            Logger.info("[VPosBluetooth_2mode--]------address is null");
            close();

            connected = false;
            resetConnection();
            this.address = "";
        } else {
            Logger.info("[VPosBluetooth_2mode--]------address is" + blueToothAddress);
            this.address = blueToothAddress;
        }
    }

    @Override
    protected void setAddress(String address) {
        resetConnection();
    }

    /**
     * Creates the shared instance on first use, so that first call must come from a thread with a
     * Looper.
     */
    protected static VPosBluetoothBle getInstance() {
        if (instance == null) {
            instance = new VPosBluetoothBle();
        }
        return instance;
    }

    /**
     * True once discovery has found both characteristics, or after connect() reused an existing
     * handle; the read loops give up as soon as it turns false.
     */
    protected boolean isGattConnected() {
        if (state == GattAction.ACTION_GATT_CONNECTED) {
            return true;
        }
        return false;
    }

    protected boolean isAndroid() {
        return androidMode;
    }

    protected void setAndroid(boolean isAndroid) {
        this.androidMode = isAndroid;
    }

    /**
     * With enable, the stop is scheduled before scanning starts, so every scan ends;
     * timeoutSeconds 10 gives a 10000 ms delay. Without enable, the pending stop is cancelled, so
     * onScanFinished is not reported for a manual stop. getContext() must be non-null here.
     */
    protected void scanDevices(boolean enable, int timeoutSeconds) {
        this.context = getContext();
        this.scanListener = this.qposService;
        if (bluetoothManager == null) {

            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        }
        adapter = bluetoothManager.getAdapter();
        if (adapter == null) {
            return;
        }
        if (enable) {
            handler.postDelayed(stopScanTask, timeoutSeconds * 1000);
            adapter.startLeScan(leScanCallback);
        } else {
            handler.removeCallbacks(stopScanTask);
            adapter.stopLeScan(leScanCallback);
        }
    }

    /**
     * BluetoothDevice.equals compares addresses, so repeated advertisements from one reader reach
     * onDeviceFound only once.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (!scannedDevices.contains(device)) {
                scannedDevices.add(device);
                scanListener.onDeviceFound(device);
            }
        }
    };

    /**
     * Runs on the handler thread when the scan timeout expires, stopping the scan and then telling
     * the listener.
     */
    private Runnable stopScanTask = new Runnable () {
        @Override
        public void run() {
            adapter.stopLeScan(leScanCallback);
            scanListener.onScanFinished();
        }
    };

    /**
     * Returns the live list, not a copy, so devices found later appear in it.
     */
    protected List<BluetoothDevice> getDevices() {
        if (scannedDevices != null) {
            return scannedDevices;
        } else {
            return null;
        }
    }

    private VPosBluetoothBle() {

        this.handler = new Handler();
    }

    /**
     * Only raises the quit flag and clears connected under lock; the quit flag ends the read loops
     * and open()'s wait. The GATT link stays open, and release() also tears it down.
     */
    @Override
    public void close() {
        Logger.info("[VPosBluetooth_ble] close()");
        setQuitRequested(true);
        if (connected) {
            synchronized (lock)
            {
                connected = false;
            }
        }
    }

    // ------------------------------------------------------------------------

    private byte[] receiveBuffer = new byte[BUFFER_SIZE];
    /**
     * Written by the GATT callback thread and polled by the read loops on another thread; volatile
     * makes each new length visible to them.
     */
    private volatile int receiveLength = 0;
    /**
     * Result of the last characteristic write; reads return empty at once when it is false, except
     * readNormalResponse in receiver mode.
     */
    private boolean writeSuccess = false;

    @Override
    protected void clearReadBuffer() {
        this.receiveLength = 0;
        for (int i = 0; i < 4; i += 1) {
            receiveBuffer[i] = 0;
        }
    }

    @Override
    public byte[] read() {
        try {
            if (isReady()) {
                Logger.debug("Read:readUpdateResponse");
                return readFrame();
            } else {
                return readNormalResponse();
            }
        } catch (Exception e) {
            return new byte[0];
        }
    }


    /**
     * Busy-polls without sleeping. The frame starts with 'D','P', holds a two-byte body length at
     * offsets 4 and 5 and a checksum at offset 11, and totals len + 12 bytes. If the length bytes
     * decode to 5, the frame is whole at exactly 17 bytes.
     */
    private byte[] readFrame() {
        byte[] result = new byte[0];
        try {
            if (!writeSuccess) {
                Logger.debug("Read:!isWrite");
                return result;
            }

            int len = 0;
            byte[] lens = new byte[2];

            // The loop ends only at the exact length len + 12, on quit or on disconnect.
            while (true) {

                if (!isGattConnected()) {
                    Logger.debug("[VPosBluetooth_2mode--]read >> is not connected");
                    return result;
                }

                if (isQuitRequested()) {
                    return new byte[0];
                }

                // Six bytes are needed before the header can be checked, since the length field
                // ends at offset 5.
                if (receiveLength >= 6) {
                    if (receiveBuffer[0] != 'D') {
                        Logger.debug("head[0] != 'D'");
                        return new byte[0];
                    }
                    if (receiveBuffer[1] != 'P') {
                        Logger.debug("head[1] != 'P'");
                        return new byte[0];
                    }
                    int position = 4;
                    for (int i = 0; i < lens.length; ++i) {
                        if (isQuitRequested()) {
                            Logger.debug("超时超时超时超时超时6");
                            return new byte[0];
                        }
                        lens[i] = receiveBuffer[position++];
                    }
                    len = HexUtil.bytesToInt(lens);
                } else {
                    continue;
                }

                // A zero-length body completes at exactly 12 bytes; any other frame needs at least
                // 13 bytes and exactly len + 12.
                if ((receiveLength >= 13 || len == 0) && receiveLength == len + 12) {
                    byte[] outData = new byte[len + 12];
                    System.arraycopy(receiveBuffer, 0, outData, 0, len + 12);

                    Logger.debug("Read: " + HexUtil.bytesToHex(outData));

                    // XOR of every byte except offset 11 must equal offset 11; if the other bytes
                    // XOR to 0x3A, byte 11 must be 0x3A.
                    byte crc = 0;
                    for (int i = 0; i < outData.length; i++) {
                        if (i == 11) {
                            continue;
                        }
                        crc ^= outData[i];
                    }

                    Logger.debug("crc: " + crc + ", check: " + outData[11]);
                    if (crc != outData[11]) {
                        Logger.debug("-------crc error------------- " + crc);

                        return new byte[0];
                    } else {
                        return outData;
                    }
                }
            }

        } catch (Exception e) {
            Logger.verbose("Read:" + e.toString());
            result = new byte[0];
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Proceeds in receiver mode or after a successful write. A HEAD frame carries its body length
     * in bytes 1 and 2 (byte 2 read unsigned, byte 1 times 256) plus 4 bytes of overhead. Bytes
     * 0x00, 0x10 give 16 + 4 = 20, so the loop returns once exactly 20 bytes are buffered.
     */
    private byte[] readNormalResponse() {
        byte[] result = new byte[0];
        try {
            if (!isReceiver() && !writeSuccess) {
                Logger.verbose("readNormalResponse--isReceiver--isWrite" + isReceiver() + " " + writeSuccess);
                return result;
            }
            int need_read_len = 0;
            int len = 0;
            int old_len = 0;
            readLoop:
            do {
                len = receiveLength;
                if (!isGattConnected()) {
                    Logger.debug("[VPosBluetooth_2mode--]read >> is not connected");
                    result = new byte[0];
                    return result;
                }
                if (len > 0) {
                    if (len != old_len) {
                        byte[] prbuf = new byte[len];
                        System.arraycopy(receiveBuffer, 0, prbuf, 0, len);
                    }
                }
                old_len = len;

                // More than three bytes are needed so that both length bytes have arrived.
                if (len > 3) {
                    switch (receiveBuffer[0]) {
                        case MacUtil.HEAD:
                            need_read_len = receiveBuffer[2] < 0 ? receiveBuffer[2] + 256 : receiveBuffer[2];
                            need_read_len += receiveBuffer[1] * 256;
                            need_read_len += 4;
                            if (need_read_len == len) {
                                result = new byte[len];
                                System.arraycopy(receiveBuffer, 0, result, 0, len);
                                break readLoop;
                            } else if (need_read_len < len) {
                                break readLoop;
                            }
                            break;
                        default:
                            break readLoop;
                    }
                }

                if (isQuitRequested()) {
                    Logger.info("[VPosBluetooth_2mode--]read >> isNeedQuit");
                    result = new byte[0];
                    return result;
                }

            }
            while (true);
        } catch (Exception e) {
            result = new byte[0];
            e.printStackTrace();
        }
        Logger.info("Read:" + HexUtil.bytesToHex(result));
        return result;
    }

    /**
     * Working state of readRaw(); processReceived() resets both lengths after taking a frame.
     */
    private int expectedLength = 0;
    private int lastLength = 0;
    private byte[] responseData = new byte[0];

    /**
     * Single-pass, non-blocking form of readNormalResponse, called from the notification callback.
     * It returns null when not connected, empty when the frame is incomplete, a one-byte array
     * when the data cannot be a valid frame, and otherwise the whole frame.
     */
    private byte[] readRaw() {
        // Empty until the buffer holds a whole frame: an earlier frame is not returned again.
        responseData = new byte[0];
        try {
            if (!isGattConnected()) {
                Logger.debug("[VPosBluetooth_2mode--]read >> is not connected");
                return null;
            }
            byte[] prbuf;
            int len = receiveLength;

            if (len > 0) {
                if (len != lastLength) {
                    prbuf = new byte[len];
                    System.arraycopy(receiveBuffer, 0, prbuf, 0, len);
                }
            }
            lastLength = len;

            if (len > 3) {
                switch (receiveBuffer[0]) {
                    case MacUtil.HEAD:
                        expectedLength = receiveBuffer[2] < 0 ? receiveBuffer[2] + 256 : receiveBuffer[2];
                        expectedLength += receiveBuffer[1] * 256;
                        expectedLength += 4;
                        if (expectedLength == len) {
                            responseData = new byte[len];
                            System.arraycopy(receiveBuffer, 0, responseData, 0, len);
                            break;
                        } else if (expectedLength < len) {
                            // The one-byte array marks overshoot or a wrong first byte, so
                            // processReceived() discards the buffer.
                            return new byte[1];
                        }
                        break;
                    default:
                        return new byte[1];
                }
            }

            if (isQuitRequested()) {
                Logger.info("[VPosBluetooth_2mode--]read >> isNeedQuit");
                responseData = new byte[0];
                return responseData;
            }
        } catch (Exception e) {
            responseData = new byte[0];
            e.printStackTrace();
            return responseData;
        }
        return responseData;
    }

    // ------------------------------------------------------------------------
    private static final int BLOCK_SIZE = 16;

    @Override
    public void write(byte[] msgArr) {
        setReceiver(false);
        setWriteMode(false);
        boolean written = false;
        Logger.verbose("Write: " + msgArr.length + " bytes");
        int len = msgArr.length;
        if (len == 0 || len > 1024) {
            return;
        }

        int blockCount = len / BLOCK_SIZE;
        int mBytes = 0;

        while (blockCount-- != 0) {
            byte[] block = new byte[BLOCK_SIZE];
            System.arraycopy(msgArr, mBytes, block, 0, BLOCK_SIZE);
            written = writeString(HexUtil.bytesToHex(block));
            if (!written) {
                setWriteMode(false);
                return;
            }
            len -= BLOCK_SIZE;
            mBytes += BLOCK_SIZE;
            try {
                // 20 ms between blocks; a 1024-byte message is 64 blocks and about 1.3 s of
                // pauses.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (len != 0) {
            byte[] block = new byte[len];
            System.arraycopy(msgArr, mBytes, block, 0, len);
            written = writeString(HexUtil.bytesToHex(block));
        }
        setWriteMode(written);
    }

    /**
     * Clears the receive buffer before every block, so only bytes arriving after the last block
     * are kept. The bytes pass through hex and back to bytes. An empty string leaves writeSuccess
     * false. writeCharacteristic() reports only whether the write was started.
     */
    private boolean writeString(String out) {
        clearReadBuffer();
        writeSuccess = false;

        if(out.length() > 0) {
            gatt.setCharacteristicNotification(writeCharacteristic, true);
            writeCharacteristic.setValue(HexUtil.hexToBytes(out));
            writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            writeSuccess = gatt.writeCharacteristic(writeCharacteristic);
        }
        return writeSuccess;
    }

    private List<BluetoothGattService> getGattServices() {
        if (gatt == null) {
            return null;
        }

        return gatt.getServices();
    }

    /**
     * Written by connect(), open() and the GATT callbacks; open() polls it to learn the outcome.
     */
    private VPosBluetoothBle.GattAction state = GattAction.NONE;

    @Override
    protected void release() {
        close();
        resetConnection();
    }

    // ---------------------------------------------------------------------

    public boolean connect(String address) {
        // adapter is set only by open() or scanDevices(), so one of them must run first.
        if (adapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Reconnecting the same handle marks the state CONNECTED at once without a new discovery,
        // relying on the characteristics found before.
        if (lastAddress != null && address.equals(lastAddress) && gatt != null) {
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            if (gatt.connect()) {
                state = GattAction.ACTION_GATT_CONNECTED;
                return true;
            } else {
                return false;
            }
        }

        final BluetoothDevice device = adapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // autoConnect true lets the link form whenever the device becomes available; the outcome
        // arrives through gattCallback.
        gatt = device.connectGatt(context, true, gattCallback);
        Log.d(TAG, "Trying to create a new connection.");
        lastAddress = address;
        state = GattAction.ACTION_GATT_CONNECTING;
        return true;
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Connected only once discovery has found the reader's characteristics.
                state = GattAction.ACTION_GATT_CONNECTING;
                // Attempts to discover services after successful connection.
                VPosBluetoothBle.this.gatt.discoverServices();
                Log.i(TAG, "Connected to GATT server.");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Read loops return empty once this is set, but open() keeps waiting, since only
                // CONNECTED and CONNECTFAIL end its loop.
                state = GattAction.ACTION_GATT_DISCONNECTED;
                qposService.onDisconnected();
                Log.i(TAG, "Disconnected from GATT server.");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i("AAAAA", "onServicesDiscovered");

                List<BluetoothGattService> gattServices = VPosBluetoothBle.this.gatt.getServices();

                String service_uuid = "";
                for(BluetoothGattService gattService : gattServices) {
                    service_uuid = gattService.getUuid().toString();
                    if(service_uuid.equals(serviceUuid)) {
                        Log.i("AAAAA", "service_uuid");
                        boolean write_found = false;
                        boolean read_found = false;
                        List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                        for(BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                            String write_uuid = gattCharacteristic.getUuid().toString();
                            if(write_uuid.equals(writeUuid)) {
                                Log.i("AAAAA", "write_uuid");
                                writeCharacteristic = gattCharacteristic;
                                write_found = true;
                            }

                            String notify_uuid = gattCharacteristic.getUuid().toString();
                            if(notify_uuid.equals(notifyUuid)) {
                                Log.i("AAAAA", "notify_uuid");
                                VPosBluetoothBle.this.gatt.setCharacteristicNotification(gattCharacteristic, true);
                                BluetoothGattDescriptor clientConfig = gattCharacteristic.getDescriptor(UUID.fromString(clientConfigUuid));
                                clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                VPosBluetoothBle.this.gatt.writeDescriptor(clientConfig);
                                read_found = true;
                            }
                        }

                        if(read_found && write_found) {
                            state = GattAction.ACTION_GATT_CONNECTED;
                        }

                        // Only the first service with the matching UUID is examined.
                        break;
                    }
                }

            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);

                // Ends open()'s wait at once with failure.
                state = GattAction.ACTION_GATT_CONNECTFAIL;
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Appends each notification to receiveBuffer. A chunk that would overflow BUFFER_SIZE
            // is dropped whole: with 10230 bytes buffered, a 20-byte chunk is lost. In receiver
            // mode the quit flag is cleared and the data is parsed at once on this callback
            // thread.
            byte[] buf = characteristic.getValue();
            int len = buf.length;
            if (receiveLength + len <= BUFFER_SIZE) {
                System.arraycopy(buf, 0, receiveBuffer, receiveLength, len);
                receiveLength += len;

                byte[] temp = new byte[len];
                System.arraycopy(buf, 0, temp, 0, len);
                Logger.debug("MESSAGE_READ>>" + len + ", " + HexUtil.bytesToHex(temp));

                if (isReceiver()) {
                    setQuitRequested(false);
                    processReceived();
                }
            }
        }
    };

    /****************************************************processReceived*****************************************************************/
    private void processReceived() {
        // Handles unrequested frames from the reader. A null or one-byte result discards the
        // buffer, and an empty result waits for more data. Receiver mode stays off while a
        // complete frame is parsed and comes back on afterwards.
        byte[] b = readRaw();
        if (b == null) {
            Logger.debug("没有连接");
            clearReadBuffer();
            return;
        }

        // Empty: the frame is not whole yet, and the next notification adds to it.
        if (b.length == 0) {
            Logger.debug("b.length == 0");
            return;
        }else if(b.length==1){
            Logger.debug("b.length ==1");
            clearReadBuffer();
            return;
        }
        setReceiver(false);
        Logger.verbose("doTrade()setReceiver(false);");
        expectedLength = 0;
        lastLength = 0;
        clearReadBuffer();

        // A null or empty parse drops the frame and turns receiver mode back on.
        PosResponse response = parseResponse(b);
        if (response == null || response.isEmpty()) {
            setReceiver(true);
            return;
        }

        // Response layout: mode at offset 2, amount length at 3, amount text from 4, then posid
        // length and posid bytes. With an amount length of 3, the amount spans 4–6, the posid
        // length sits at 7 and the posid starts at 8. The amount is decoded with the platform
        // default charset.
        int mod = HexUtil.bytesToInt(response.getBytes(2, 1));


        int amountLen = HexUtil.bytesToInt(response.getBytes(3, 1));

        String amount = new String(response.getBytes(4, amountLen));

        int posidLen = HexUtil.bytesToInt(response.getBytes(4 + amountLen, 1));
        String posid = HexUtil.bytesToHex(response.getBytes(4 + amountLen + 1, posidLen));

        Logger.debug("mod:" + mod);
        if (qposService != null) {
            qposService.onTradeRequest(mod, amount, posid);
        }
        Logger.debug("MESSAGE_READ:" + HexUtil.bytesToHex(b));
        setReceiver(true);
    }

    /**
     * Only close() synchronizes on it.
     */
    private Object lock = new Object();

    /**
     * Link states held in state: connect() and open() move it to CONNECTING, discovery to
     * CONNECTED or CONNECTFAIL, and the callback to DISCONNECTED.
     */
    enum GattAction {
        NONE, ACTION_GATT_CONNECTED, ACTION_GATT_DISCONNECTED,
        ACTION_GATT_SERVICES_DISCOVERED, ACTION_DATA_AVAILABLE, EXTRA_DATA,
        ACTION_GATT_CONNECTING, ACTION_GATT_CONNECTFAIL
    }

    private Set<BluetoothSocket> sockets = new HashSet<>();

    @Override
    protected Set<BluetoothSocket> getSockets() {
        return sockets;
    }

    private static VPosBluetoothBle instance = null;
    /**
     * Compared as strings against UUID.toString(), which gives lowercase hex, so these values must
     * stay lowercase to match.
     */
    private String serviceUuid = "49535343-fe7d-4ae5-8fa9-9fafd205e455";
    private String writeUuid = "49535343-8841-43f4-a8d4-ecbe34729bb3";
    private String notifyUuid = "49535343-1e4d-4bd9-ba61-23c647249616";
    /**
     * The descriptor that receives ENABLE_NOTIFICATION_VALUE on the notify characteristic.
     */
    private String clientConfigUuid = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Address the current gatt handle was opened for; connect() reuses the handle when asked for
     * the same address.
     */
    private String lastAddress = "";
    private boolean connecting = false;
    /**
     * Static, so it outlives clearInstance() and is shared with any later instance.
     */
    private static boolean connected = false;

    /**
     * Returns true at once if the state is already CONNECTED. Otherwise it starts a connection and
     * blocks the calling thread, polling every millisecond, until CONNECTED, CONNECTFAIL, quit or
     * timeout. On failure it drops the link.
     */
    @Override
    public boolean open() {
        connecting = true;

        if (getContext() == null) {
            return false;
        }

        this.context = getContext();
        this.scanListener = this.qposService;
        if (bluetoothManager == null) {

            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        }
        adapter = bluetoothManager.getAdapter();
        if (adapter == null) {
            return false;
        }

        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            connecting = false;
            return false;
        }
        if (address == null || "".equals(address)) {
            connecting = false;
            return false;
        }
        if (state == GattAction.ACTION_GATT_CONNECTED) {
            connecting = false;

            connected = true;
            return true;
        }
        // Clears any quit left by an earlier close(), which would otherwise end the wait at once.
        setQuitRequested(false);

        connect(this.address);
        // Set whatever connect() returned, so the loop below never sees NONE.
        state = GattAction.ACTION_GATT_CONNECTING;

        int time = 0;
        while (true) {
            if (state != GattAction.NONE) {
                Logger.info("!!!!!!!!BlutoothBLEStatus.NOCONNECT");
                if (state == GattAction.ACTION_GATT_CONNECTED) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    connected = true;
                    break;
                } else if (state == GattAction.ACTION_GATT_CONNECTFAIL) {
                    Logger.debug("open false");
                    connected = false;
                    break;
                }
            }
            if (isQuitRequested()) {
                connected = false;
                break;
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // 20000 passes with at least 1 ms of sleep each gives a timeout of at least about 20
            // s.
            if (time++ >= 20000) {

                connected = false;
                break;
            }
        }
        // A failed or timed-out attempt drops the GATT link, so the next open() starts fresh.
        if (!connected) {
            resetConnection();
        }
        if (!connected) {
            connecting = false;
        }
        return connected;
    }

    /**
     * Capacity of receiveBuffer; onCharacteristicChanged drops any chunk that would exceed it.
     */
    private static final int BUFFER_SIZE = 10240;

    @Override
    protected void setDebug(boolean flag) {
        this.ackFlag = flag;
    }

    private boolean ackFlag = false;
    public boolean ready2 = false;
}
