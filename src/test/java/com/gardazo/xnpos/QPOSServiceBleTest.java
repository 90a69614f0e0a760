/*
 * Runs QPOSService in BLE mode against readers attached over GATT, covering scan reports, refusing
 * a device without the reader service, firmware loading and trade requests the reader sends
 * unasked. setUp gets the BLE singleton, starts an app HandlerThread and registers a listener that
 * turns found devices, the scan's end and trade requests into strings on a queue. tearDown stops
 * that thread and clears the BLE link and service singletons. next() blocks on the queue, so
 * assertions read reports in arrival order. image() and tradeRequest() build the bytes an update
 * consumes or the reader sends.
 */
package com.gardazo.xnpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.qpos.GattQpos;
import stubs.qpos.QposFrame;
import stubs.qpos.QposReader;
import stubs.qpos.Reply;

/** QPOSService's BLE scan, firmware update and the reader's trade requests, against the BLE reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QPOSServiceBleTest {

    private static final String FIRST = "00:11:22:33:44:01";
    private static final String SECOND = "00:11:22:33:44:02";

    /**
     * Listener reports in arrival order: addresses, "finished", or "mode amount posId".
     */
    private final LinkedBlockingQueue<String> seen = new LinkedBlockingQueue<>();
    private final QposReader reader = new QposReader();
    /**
     * The listener runs on this thread, so its reports arrive without the main looper being idled.
     */
    private final HandlerThread appThread = new HandlerThread("app");
    private QPOSService service;

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        service = QPOSService.getInstance(QPOSService.CommunicationMode.BLUETOOTH_BLE);
        service.setContext(RuntimeEnvironment.getApplication());
        // Must start before getLooper, which returns null for a thread that is not yet alive.
        appThread.start();
        service.setListener(new Handler(appThread.getLooper()), new QPOSService.QPOSServiceListener() {
            @Override
            public void onDeviceFound(BluetoothDevice device) {
                seen.add(device.getAddress());
            }

            @Override
            public void onRequestDeviceScanFinished() {
                seen.add("finished");
            }

            @Override
            public void onTradeRequest(int mod, String amount, String posId) {
                seen.add(mod + " " + amount + " " + posId);
            }
        });
    }

    @After
    public void tearDown() {
        // quitSafely lets messages already due run before the thread stops.
        appThread.quitSafely();
        // the service and its link keep their state: the next test gets new ones
        VPosBluetoothBle.getInstance().clearInstance();
        ReflectionHelpers.setStaticField(QPOSService.class, "instance", null);
        ReflectionHelpers.setStaticField(QPOSService.class, "commMode", null);
    }

    /** The next address found or "finished", waited for up to 20 s. */
    private String next() throws InterruptedException {
        // poll gives null after the wait, so a missing report fails the next assertion instead of
        // blocking the test.
        return seen.poll(20, TimeUnit.SECONDS);
    }

    /** A firmware image: the 32-byte head, then open, a record (type 17) per frame, close. */
    static byte[] image(byte[]... frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The 32-byte head is all zeros; only the records after it matter to these tests.
        out.writeBytes(new byte[32]);
        // Open record: type 3 with a zero length.
        out.writeBytes(new byte[] {3, 0, 0});
        for (byte[] frame : frames) {
            // Each frame's length goes big-endian in two bytes; a 300-byte frame, for example,
            // gets 17, 1, 44.
            out.writeBytes(new byte[] {17, (byte) (frame.length >> 8), (byte) frame.length});
            out.writeBytes(frame);
        }
        // Close record: type 4 with a zero length; cutting it short fails the update in
        // QPOSServiceTest.
        out.writeBytes(new byte[] {4, 0, 0});
        return out.toByteArray();
    }

    /** A trade request the reader sends unasked: its mode, the amount and the pos ID, each of these two after its length. */
    private static byte[] tradeRequest(int mod, String amount, byte[] posId) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Two zero bytes, the mode, then the amount's length; mode 1 with amount "5" and pos ID
        // {0x12} gives the data 0, 0, 1, 1, '5', 1, 0x12.
        data.writeBytes(new byte[] {0, 0, (byte) mod, (byte) amount.length()});
        data.writeBytes(amount.getBytes());
        data.write(posId.length);
        data.writeBytes(posId);
        // Wrapped in an OK frame with zero fields, as a reply frame would be.
        return new QposFrame(Reply.OK, 0, 0, 0, data.toByteArray()).toBytes();
    }

    @Test
    public void bleScanReportsEachReaderOnceThenItsEnd() throws InterruptedException {
        GattQpos first = GattQpos.attach(reader, FIRST);
        // The second reader has its own QposReader, so the two advertise independently.
        GattQpos second = GattQpos.attach(new QposReader(), SECOND);
        assertTrue(service.startBluetoothScan(10));
        first.advertise();
        second.advertise();
        // A repeated advertisement must not produce a second report for the same address.
        first.advertise();
        // The scan's end is timed on the clock Robolectric keeps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Arrays.asList(FIRST, SECOND, "finished"), Arrays.asList(next(), next(), next()));
    }

    @Test
    public void deviceWithoutTheReaderServiceIsNotConnected() {
        // The link comes up, but the device offers no reader service.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SECOND);
        // The connection is notified 100 ms later from another thread; an interrupt ends the
        // thread without notifying.
        shadowOf(device).setGattConnectionInterceptor(gatt -> new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            shadowOf(gatt).notifyConnection(SECOND);
        }).start());
        // The link comes up, but connectBluetoothDevice still returns false because the reader
        // service is absent.
        assertFalse(service.connectBluetoothDevice(true, 30, SECOND));
    }

    @Test
    public void firmwareUpdateLoadsEachRecord() throws InterruptedException {
        GattQpos link = GattQpos.attach(reader, FIRST);
        byte[] firmware = "firmware, two records".getBytes();
        // The 21 bytes are split 9 and 12 into two records; the reader must join them back in
        // order.
        byte[] image = image(QposFrame.dp(0, Arrays.copyOf(firmware, 9)),
                QposFrame.dp(0, Arrays.copyOfRange(firmware, 9, firmware.length)));
        assertEquals(PosCommBase.UpgradeResult.SUCCESS, service.updatePosFirmware(image, FIRST));
        assertArrayEquals(firmware, reader.firmware());
        link.close();
    }

    @Test
    public void damagedRecordFailsTheUpdate() throws InterruptedException {
        GattQpos link = GattQpos.attach(reader, FIRST);
        byte[] damaged = QposFrame.dp(0, "second".getBytes());
        // Flipping the lowest bit of the last byte damages the second record.
        damaged[damaged.length - 1] ^= 1;
        byte[] image = image(QposFrame.dp(0, "first".getBytes()), damaged, QposFrame.dp(0, "third".getBytes()));
        assertEquals(PosCommBase.UpgradeResult.FAIL, service.updatePosFirmware(image, FIRST));
        // Only the first record is loaded: the update stops at the damaged one and never reaches
        // the third.
        assertArrayEquals("first".getBytes(), reader.firmware());
        link.close();
    }

    @Test
    public void readerTradeRequestsAreEachReportedOnce() throws InterruptedException {
        GattQpos link = GattQpos.attach(reader, FIRST);
        assertTrue(service.connectBluetoothDevice(true, 30, FIRST));
        // The first request fits in one notification, the second (26 bytes) comes in two.
        link.send(tradeRequest(1, "5", new byte[] {0x12}));
        link.send(tradeRequest(2, "150", new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}));
        // The amount is reported as text and the pos ID as upper-case hex of its bytes.
        assertEquals(Arrays.asList("1 5 12", "2 150 0102030405060708090A"), Arrays.asList(next(), next()));
        service.disconnectBluetooth();
        link.close();
    }

    @Test
    public void damagedFrameFromTheReaderLeavesLaterRequestsHandled() throws InterruptedException {
        GattQpos link = GattQpos.attach(reader, FIRST);
        assertTrue(service.connectBluetoothDevice(true, 30, FIRST));
        byte[] damaged = tradeRequest(1, "5", new byte[] {0x12});
        // Flipping the last byte damages the first request's frame.
        damaged[damaged.length - 1] ^= 1;
        link.send(damaged);
        link.send(tradeRequest(3, "7", new byte[] {0x34}));
        // Only the second request is reported; the damaged one produces no report and leaves the
        // later frame readable.
        assertEquals("3 7 34", next());
        service.disconnectBluetooth();
        link.close();
    }
}
