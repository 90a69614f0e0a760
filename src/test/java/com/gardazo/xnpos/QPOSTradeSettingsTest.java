package com.gardazo.xnpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.HandlerThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.qpos.QposReader;
import stubs.qpos.QposTrade;
import stubs.qpos.RfcommQpos;
import unnamed.HexUtil;

/** QPOSService's trade settings, as the reader stand-in's trade takes them. */
@RunWith(RobolectricTestRunner.class)
public class QPOSTradeSettingsTest {

    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String PAN = "4761739001010119";

    private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private final QposReader reader = new QposReader();
    private final HandlerThread appThread = new HandlerThread("app");
    private RfcommQpos link;
    private QPOSService service;

    @Before
    public void setUp() {
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new QposTrade(reader, "11223344556677889900", "A1A2A3A4A5A6A7A8")
                .present(QposTrade.Card.swipe(PAN, "2612", "TEST/CARD", "101").withoutMac());
        link = RfcommQpos.attach(reader, ADDRESS);
        appThread.start();
        service = QPOSService.getInstance(QPOSService.CommunicationMode.BLUETOOTH);
        service.setContext(RuntimeEnvironment.getApplication());
        service.setListener(new Handler(appThread.getLooper()), (QPOSService.QPOSServiceListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{QPOSService.QPOSServiceListener.class}, (p, m, a) -> {
                    events.add(new Object[]{m.getName(), a == null ? null : a[0], a == null || a.length < 2 ? null : a[1]});
                    return null;
                }));
        assertTrue(service.connectBluetoothDevice(true, 30, ADDRESS));
        await("onRequestQposConnected");
    }

    @After
    public void tearDown() throws InterruptedException {
        service.disconnectBluetooth();
        link.close();
        appThread.quitSafely();
        // the settings stay with the instance: the next test gets a new one
        ReflectionHelpers.setStaticField(QPOSService.class, "instance", null);
        ReflectionHelpers.setStaticField(QPOSService.class, "commMode", null);
    }

    /** The next listener call of this name, waiting up to 20 s; other calls are passed over. */
    private Object[] await(String name) {
        long end = System.currentTimeMillis() + 20000;
        try {
            for (Object[] e; (e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
                if (e[0].equals(name)) {
                    return e;
                }
            }
        } catch (InterruptedException ignored) {
            // fall through to the failure
        }
        fail("no " + name);
        return null;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void settingsShapeTheTrade() {
        service.setCardTradeMode(QPOSService.CardTradeMode.ONLY_INSERT_CARD);
        service.setAmount("1500", "", "356", QPOSService.TransactionType.GOODS);
        service.doTrade(30);
        assertEquals(QPOSService.DoTradeResult.NONE, await("onDoTradeResult")[1]);

        service.setCardTradeMode(QPOSService.CardTradeMode.ONLY_SWIPE_CARD);
        service.setFormatId("0025");
        service.setReturnPanFlag("01");
        service.doTrade(30);
        Hashtable<String, String> data = (Hashtable<String, String>) await("onDoTradeResult")[2];
        assertEquals("0025", data.get("formatID"));
        assertEquals(HexUtil.bytesToHex(PAN.getBytes()), data.get("encPAN"));

        service.setDoTradeMode(QPOSService.DoTradeMode.CHECK_CARD_NO_IPNUT_PIN);
        service.doTrade(30);
        data = (Hashtable<String, String>) await("onDoTradeResult")[2];
        assertTrue(data.get("trackblock").startsWith(HexUtil.bytesToHex(("B" + PAN + "^").getBytes())));
        assertEquals(8, data.get("trackRandomNumber").length());
        assertEquals("0025", data.get("formatID"));
    }
}
