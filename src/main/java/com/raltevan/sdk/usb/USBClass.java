/*
 * Collects the device names of USB devices attached in host mode by reading the UsbManager system
 * service's device map and copying each name into a new list.
 */
package com.raltevan.sdk.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;

/** Lists the USB devices attached to the terminal. */
public class USBClass {

    /** The device names (e.g. "/dev/bus/usb/001/002") of the attached USB devices; empty when there is no USB host. */
    public ArrayList<String> GetUSBDevices(Context context) {
        ArrayList<String> devices = new ArrayList<String>();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // A missing service or map gives the empty list rather than null, so callers can always
        // iterate the result.
        if (usbManager == null || usbManager.getDeviceList() == null) {
            return devices;
        }
        // The order follows the HashMap's value iteration, so callers should not rely on it.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            devices.add(device.getDeviceName());
        }
        return devices;
    }
}
