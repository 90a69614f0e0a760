/*
 * Stand-in part: Robolectric's USB connection shadow, which also tells UsbFinger when the host
 * claims an interface of a device, so that the module stand-in behind that device talks over
 * the connection the host opened. A test that uses UsbFinger names this shadow in its @Config.
 */
package stubs.finger;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowFingerUsbConnection extends ShadowUsbDeviceConnection {

    @RealObject
    private UsbDeviceConnection realConnection;

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        boolean claimed = super.claimInterface(intf, force);
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        if (claimed && device != null) {
            // A successful claim also passes this shadow to UsbFinger under the device name;
            // Android's UsbDeviceConnection has no such step.
            UsbFinger.claimed(device.getDeviceName(), this);
        }
        return claimed;
    }
}
