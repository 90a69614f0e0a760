package com.gardazo.xnpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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

import java.util.Hashtable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.qpos.QposContactless;
import stubs.qpos.QposCustomParams;
import stubs.qpos.QposReader;
import stubs.qpos.RfcommQpos;

/** QPOSService's contactless card commands and custom parameters against the reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QposCardAndParamTest {

    private static final String ADDRESS = "00:11:22:33:44:66";
    private static final String UID = "A1B2C3D4";
    private static final String KEY = "A0A1A2A3A4A5";

    private final LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<>();
    private final QposReader reader = new QposReader();
    private final QposContactless nfc = new QposContactless(reader);
    private HandlerThread appThread;
    private RfcommQpos link;
    private QPOSService service;

    @Before
    public void setUp() throws InterruptedException {
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new QposCustomParams(reader);
        link = RfcommQpos.attach(reader, ADDRESS);
        appThread = new HandlerThread("app");
        appThread.start();
        service = QPOSService.getInstance(QPOSService.CommunicationMode.BLUETOOTH);
        service.setContext(RuntimeEnvironment.getApplication());
        service.setListener(new Handler(appThread.getLooper()), new QPOSService.QPOSServiceListener() {
            public void onRequestQposConnected() {
                results.add("connected");
            }

            public void onError(QPOSService.Error error) {
                results.add(error);
            }

            public void onPollCardResult(Hashtable<String, String> result) {
                results.add(result);
            }

            public void onVerifyCardResult(boolean result) {
                results.add(result);
            }

            public void onWriteCardResult(boolean result) {
                results.add(result);
            }

            public void onReadCardResult(Hashtable<String, String> result) {
                results.add(result);
            }

            public void onCustomParamResult(boolean result, String data) {
                results.add(result + " " + data);
            }
        });
        assertTrue(service.connectBluetoothDevice(true, 30, ADDRESS));
        assertEquals("connected", next());
    }

    @After
    public void tearDown() throws InterruptedException {
        service.disconnectBluetooth();
        link.close();
        appThread.quitSafely();
    }

    private Object next() throws InterruptedException {
        Object result = results.poll(20, TimeUnit.SECONDS);
        assertNotNull("no result", result);
        return result;
    }

    @Test
    public void blockCardPolledVerifiedWrittenAndReadBack() throws InterruptedException {
        nfc.present(QposContactless.Card.blocks(UID, 16, KEY));
        service.doCardCommand("01", 10, "", "");
        assertEquals(UID, ((Hashtable<?, ?>) next()).get("cardUid"));
        service.doCardCommand("02", 10, "04", "FFFFFFFFFFFF");
        assertEquals(false, next());
        service.doCardCommand("02", 10, "04", KEY);
        assertEquals(true, next());
        String block = "00112233445566778899AABBCCDDEEFF";
        service.doCardCommand("04", 10, "05", block);
        assertEquals(true, next());
        service.doCardCommand("03", 10, "05", "");
        assertEquals(block, ((Hashtable<?, ?>) next()).get("cardData"));
    }

    @Test
    public void customParamWrittenThenReadBack() throws InterruptedException {
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < 130; i++) {
            data.append(String.format("%02X", i));
        }
        CustomParamManager.CustomParamSegment segment = CustomParamManager.CustomParamSegment.CUSTOM_PARAM_SEG_CUSTOM1;
        service.writeCustomParam(segment, 0, data.toString());
        // the write gives no result: it is done when the request has ended
        for (long end = System.currentTimeMillis() + 20000; service.isTrading() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        service.readCustomParam(segment, 0, 130);
        assertEquals("true " + data, next());
    }
}
