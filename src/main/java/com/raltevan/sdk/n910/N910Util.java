/*
 * Keeps one process-wide connection object to the built-in terminal and hands out its modules by
 * type. getInstance creates the object once and stores the newest Context on every later call, so
 * connectDevice initialises with the most recent caller's Context. connectDevice must have
 * succeeded before any module getter is used, because each getter reads straight from the
 * connected device.
 */
package com.raltevan.sdk.n910;

import android.content.Context;

import com.newland.me.ConnUtils;
import com.newland.me.DeviceManager;
import com.newland.mtype.Device;
import com.newland.mtype.Module;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.emv.EmvModule;
import com.newland.mtype.module.common.light.IndicatorLight;
import com.newland.mtype.module.common.pin.K21Pininput;
import com.newland.mtype.module.common.printer.Printer;
import com.newland.mtype.module.common.security.SecurityModule;
import com.newland.mtype.module.common.swiper.K21Swiper;

/**
 * The link to the N910's built-in terminal. One instance, shared by N910Listener and PrintReceipt;
 * it connects through the same ConnUtils.getDeviceManager() that N910Listener reads directly, and
 * hands out the terminal's modules.
 */
public class N910Util {

    private static N910Util instance;
    /**
     * Taken once when the single instance is built; connect, disconnect and every module lookup
     * act on this same manager.
     */
    private final DeviceManager deviceManager = ConnUtils.getDeviceManager();
    private Context context;

    private N910Util(Context context) {
        this.context = context;
    }

    public static synchronized N910Util getInstance(Context context) {
        if (instance == null) {
            instance = new N910Util(context);
        } else {
            // Later callers replace the stored Context, so a Context from an earlier caller is no
            // longer held.
            instance.context = context;
        }
        return instance;
    }

    public synchronized void connectDevice() {
        // A live device skips init and connect, so repeated calls do not reconnect; synchronized
        // with disconnect, so the check and the connect cannot interleave with a disconnect on
        // another thread.
        if (!isDeviceAlive()) {
            deviceManager.init(context);
            deviceManager.connect();
        }
    }

    public synchronized void disconnect() {
        deviceManager.disconnect();
    }

    public boolean isDeviceAlive() {
        Device device = deviceManager.getDevice();
        // False both when no device exists yet and when the device reports it is no longer alive.
        return device != null && device.isAlive();
    }

    private Module getModule(ModuleType type) {
        // When getDevice() returns null this throws NullPointerException, and the casts in the
        // getters throw ClassCastException if the module is not of the named type.
        return deviceManager.getDevice().getModule(type);
    }

    public K21Swiper getK21Swiper() {
        return (K21Swiper) getModule(ModuleType.COMMON_SWIPER);
    }

    public EmvModule getEmvModule() {
        return (EmvModule) getModule(ModuleType.COMMON_EMV);
    }

    public SecurityModule getSecurityModule() {
        return (SecurityModule) getModule(ModuleType.COMMON_SECURITY);
    }

    public Module getCardReader() {
        return getModule(ModuleType.COMMON_CARDREADER);
    }

    public K21Pininput getK21Pininput() {
        return (K21Pininput) getModule(ModuleType.COMMON_PININPUT);
    }

    public IndicatorLight getIndicatorLight() {
        return (IndicatorLight) getModule(ModuleType.COMMON_INDICATOR_LIGHT);
    }

    public Printer getPrinter() {
        return (Printer) getModule(ModuleType.COMMON_PRINTER);
    }
}
