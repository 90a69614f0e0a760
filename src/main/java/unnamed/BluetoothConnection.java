/*
 * Holds one Bluetooth address and opens an RFCOMM socket to it on the serial port profile UUID
 * when first needed. getSocket returns the socket kept from the last successful connect, or
 * connects when there is none. The field is set only after connect succeeds, so after a failed or
 * null attempt getSocket tries again on its next call.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.raltevan.sdk.enums.ErrorCodeEnum;
import com.raltevan.sdk.exception.DeviceException;

import java.io.IOException;
import java.util.UUID;

/**
 * An RFCOMM (serial port profile) connection to a card reader or printer at a Bluetooth address,
 * secure or insecure as asked.
 */
public class BluetoothConnection {

    private static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Context context;
    private final String address;
    private final boolean secure;
    private BluetoothSocket socket;

    public BluetoothConnection(Context context, String address, boolean secure) {
        this.context = context;
        this.address = address;
        this.secure = secure;
    }

    /** The connected socket, connecting first if needed; null as in {@link #connect()}. */
    public BluetoothSocket getSocket() throws DeviceException {
        return socket != null ? socket : connect();
    }

    /**
     * Connects to the device. Returns null when this phone has no Bluetooth, it is switched off or
     * the address is not a Bluetooth address; throws DeviceException when the device does not
     * answer.
     */
    public BluetoothSocket connect() throws DeviceException {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // checkBluetoothAddress accepts only the upper-case "00:11:22:AA:BB:CC" form, so a
        // lower-case address also gets null here.
        if (adapter == null || !adapter.isEnabled() || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return null;
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        BluetoothSocket s = null;
        try {
            // The secure form asks for an authenticated, encrypted link, which needs pairing; the
            // insecure form connects without an authenticated link key.
            s = secure ? device.createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE)
                    : device.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
            s.connect();
        } catch (IOException e) {
            // The half-opened socket is closed before the error is raised; a close failure is
            // swallowed so the caller always gets the DeviceException.
            try {
                if (s != null) {
                    s.close();
                }
            } catch (IOException ignored) {
                // the connection failure is what gets reported
            }
            throw new DeviceException(ErrorCodeEnum.BLUETOOTH_SOCKET_CONNECTION_EXCEPTION.toString());
        }
        socket = s;
        return socket;
    }
}
