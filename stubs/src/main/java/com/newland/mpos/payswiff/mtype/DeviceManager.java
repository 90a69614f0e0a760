// Stand-in for the ME30S reader SDK's device manager: links over the phone's Bluetooth adapter to the reader at a MAC
// address (an RFCOMM socket to the remote device, opened by the reader stand-in stubs.me30s.Me30sReader), hands out
// the connected device, and has the end of the link reported to the close listener given at connect.
package com.newland.mpos.payswiff.mtype;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.newland.mpos.payswiff.mtype.event.DeviceEventListener;

import java.io.IOException;

import stubs.me30s.Me30sReader;

public class DeviceManager {

    private Device device;

    /**
     * Connects to the reader at bluetoothAddress; blocks until the link is up.
     *
     * @throws DeviceRTException when Bluetooth is off, the address is not valid or no reader answers there
     */
    public synchronized void connect(Context context, String bluetoothAddress,
                                     DeviceEventListener<ConnectionCloseEvent> closeListener) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            throw new DeviceRTException(-1, "bluetooth not enabled", null);
        }
        if (!BluetoothAdapter.checkBluetoothAddress(bluetoothAddress)) {
            throw new DeviceRTException(-2, "invalid bluetooth address: " + bluetoothAddress, null);
        }
        try {
            device = Me30sReader.link(adapter.getRemoteDevice(bluetoothAddress), closeListener);
        } catch (IOException e) {
            throw new DeviceRTException(-3, "connect failed: " + e.getMessage(), e);
        }
    }

    /** The connected device, or null before connect. */
    public synchronized Device getDevice() {
        return device;
    }

    /** Ends the link; the close listener gets a successful close event. */
    public synchronized void disconnect() {
        if (device != null) {
            Me30sReader.unlink(device);
        }
    }
}
