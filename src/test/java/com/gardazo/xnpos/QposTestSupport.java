/*
 * Sets up, for each test, the stub reader with a card trade, attaches it over RFCOMM at ADDRESS
 * and connects the Bluetooth-mode QPOSService to it. The constructor does not return until
 * onRequestQposConnected has come. Every listener call becomes an array on a queue, and tests take
 * calls off it in order with await, so each await passes over, and loses, every call before its
 * match. close disconnects and clears QPOSService's static fields, so the next test gets a new
 * service with default settings.
 */
package com.gardazo.xnpos;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.HandlerThread;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.qpos.QposReader;
import stubs.qpos.QposTrade;
import stubs.qpos.RfcommQpos;

/**
 * Test helper: the reader stand-in with its trade behind RfcommQpos, and QPOSService (Bluetooth classic)
 * connected to it, its listener on an app thread queueing each call it gets.
 */
final class QposTestSupport {

    static final String POS_ID = "11223344556677889900";
    static final String PSAM_ID = "A1A2A3A4A5A6A7A8";
    static final String ADDRESS = "00:11:22:33:44:55";

    final QposReader reader = new QposReader();
    final QposTrade trade = new QposTrade(reader, POS_ID, PSAM_ID);
    final RfcommQpos link = RfcommQpos.attach(reader, ADDRESS);
    final QPOSService service = QPOSService.getInstance(QPOSService.CommunicationMode.BLUETOOTH);
    private final HandlerThread appThread = new HandlerThread("app");
    /**
     * Filled on the app thread by the listener proxy and drained by the test thread in await.
     */
    private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    /**
     * Every call await has taken, kept only to make the failure message readable.
     */
    private final List<String> seen = new ArrayList<>();

    QposTestSupport() {
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        appThread.start();
        QPOSService.QPOSServiceListener listener = (QPOSService.QPOSServiceListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{QPOSService.QPOSServiceListener.class},
                (proxy, method, args) -> {
                    // Object methods are answered here, not queued: equals by identity, hashCode 0
                    // and toString a fixed name.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? (Object) (proxy == args[0])
                                : method.getName().equals("hashCode") ? (Object) 0 : "listener";
                    }
                    // Slot 0 holds the method name and the arguments follow, so event[1] is the
                    // callback's first argument, which tests read.
                    Object[] event = new Object[1 + (args == null ? 0 : args.length)];
                    event[0] = method.getName();
                    if (args != null) {
                        System.arraycopy(args, 0, event, 1, args.length);
                    }
                    events.add(event);
                    return null;
                });
        service.setContext(RuntimeEnvironment.getApplication());
        // Callbacks run on appThread's looper, not on the test thread, which blocks on the queue
        // instead.
        service.setListener(new Handler(appThread.getLooper()), listener);
        assertTrue(service.connectBluetoothDevice(true, 30, ADDRESS));
        await("onRequestQposConnected");
    }

    void close() throws InterruptedException {
        service.disconnectBluetooth();
        link.close();
        appThread.quitSafely();
        // the settings stay with the instance: the next test gets a new one
        ReflectionHelpers.setStaticField(QPOSService.class, "instance", null);
        ReflectionHelpers.setStaticField(QPOSService.class, "commMode", null);
    }

    /**
     * The listener call of this name (its name, then its arguments), waited for up to 20 s; the calls
     * before it are passed over and kept in seen.
     */
    Object[] await(String name) {
        // The 20 s deadline covers the whole wait, not each poll: each poll gets the time left,
        // and a poll with no time left returns null at once and ends the loop.
        long end = System.currentTimeMillis() + 20000;
        try {
            for (Object[] e; (e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
                seen.add(e[0] + (e.length > 1 ? " " + e[1] : ""));
                if (e[0].equals(name)) {
                    return e;
                }
            }
        } catch (InterruptedException ignored) {
            // fall through to the failure
        }
        fail("no " + name + " after " + seen);
        // fail throws, so this return is only there to satisfy the method's return type.
        return null;
    }
}
