/*
 * Drives DspFingerPrint through connecting, module information, data exchange, display text and
 * card trades, and records every listener call in a shared queue through a dynamic proxy. setUp
 * clears the static singletons so getInstance builds a new object, turns on the shadowed Bluetooth
 * adapter and loads the module's product, sensor and software texts. tearDown releases the scanner
 * and link, resets the QPOSService and Bluetooth singletons, and closes the RFCOMM and USB
 * attachments. Tests open or connect through helpers, then call next(), which runs the main looper
 * and drains the queue until the named callback arrives, so callbacks must be awaited in the order
 * they come.
 */
package com.gardazo.xnpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import com.gardazo.xnpos.bt2mode.dbridge4.BluetoothConnection;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import stubs.finger.DspPacket;
import stubs.finger.FingerModule;
import stubs.finger.ShadowFingerUsbConnection;
import stubs.finger.UsbFinger;
import stubs.qpos.QposReader;
import stubs.qpos.QposTrade;
import stubs.qpos.Reply;
import stubs.qpos.RfcommQpos;
import unnamed.HexUtil;
import unnamed.UsbPosDriver;

/** DspFingerPrint's jobs against the finger-vein module stand-in, over Bluetooth and USB. */
@RunWith(RobolectricTestRunner.class)
public class DspFingerPrintTest {

    private static final String ADDRESS = "00:11:22:AA:BB:01";
    /**
     * The product text the module reports; getSerialNumber and getModuleNumber are expected to cut
     * their fields out of it, each keeping the space before the next label.
     */
    private static final String PRODUCT = "Product Name: FV-200 Board: B3 OEM S/N: SN00042 OEM P/N: PN7";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final QposReader reader = new QposReader();
    /**
     * The module answers through this reader, so hooks set on the reader (onControl, on) also
     * shape finger exchanges, as lostRepliesEndTheExchange relies on.
     */
    private final FingerModule module = new FingerModule(reader);
    /**
     * Each entry is {listener method name, first argument or null}, added by recorder proxies and
     * consumed by next().
     */
    private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private RfcommQpos link;
    private DspFingerPrint dsp;

    @Before
    public void setUp() {
        // Nulling instance and commMode makes the next getInstance build a fresh object, so no
        // connection or mode carries over from an earlier test.
        ReflectionHelpers.setStaticField(DspFingerPrint.class, "instance", null);
        ReflectionHelpers.setStaticField(DspFingerPrint.class, "commMode", null);
        ReflectionHelpers.setStaticField(UsbPosDriver.class, "instance", null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Every test starts with these three texts; moduleInformation later swaps the sensor text
        // for a longer one.
        module.setModuleInfo(PRODUCT, "VeinSensor 2", "fw 3.1");
    }

    @After
    public void tearDown() throws Exception {
        // dsp stays null in tests that never open the service, and then only the shared singletons
        // are reset.
        if (dsp != null) {
            dsp.releaseScanner();
            dsp.posConnection.release();
        }
        // cardTradeReachesTheReaderService creates a QPOSService on the same link, so its statics
        // and the Bluetooth comm are cleared after every test.
        BluetoothPosComm.getInstance().releaseInstance();
        ReflectionHelpers.setStaticField(QPOSService.class, "instance", null);
        ReflectionHelpers.setStaticField(QPOSService.class, "commMode", null);
        if (link != null) {
            link.close();
        }
        // Closes every USB device made by UsbFinger.attach.
        UsbFinger.closeAll();
    }

    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> type) {
        // Object's own methods are answered directly (identity equals, constant hash, fixed text)
        // so that comparing or hashing the proxy never adds events to the queue.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            if (m.getDeclaringClass() == Object.class) {
                return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? 1 : "recorder";
            }
            // Only the first argument is kept; tests that need the whole call cannot use this
            // recorder.
            events.add(new Object[] {m.getName(), a == null ? null : a[0]});
            return null;
        });
    }

    /** The argument of the next listener call of this name, waiting up to 10 s; other calls are passed over. */
    private Object next(String name) throws InterruptedException {
        // A wall-clock deadline, because callbacks can be posted from worker threads as well as
        // from the main looper.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idling the main looper runs the Handler messages that carry listener calls to the
            // proxy.
            shadowOf(Looper.getMainLooper()).idle();
            // Events with other names are dropped for good, so waiting for a later callback
            // discards any earlier ones.
            for (Object[] e; (e = events.poll()) != null; ) {
                if (e[0].equals(name)) {
                    return e[1];
                }
            }
            Thread.sleep(5);
        }
        // fail throws, so the return below only satisfies the compiler.
        fail("no " + name);
        return null;
    }

    /**
     * Context and listener are set before any job, and the listener's Handler is on the main
     * looper that next() idles.
     */
    private DspFingerPrint open(DspFingerPrint.CommunicationMode mode) {
        dsp = DspFingerPrint.getInstance(mode);
        dsp.attachContext(app);
        dsp.setListener(handler, recorder(DspFingerPrint.DspFingerPrintListener.class));
        return dsp;
    }

    private DspFingerPrint connect() throws InterruptedException {
        // The reader is attached at ADDRESS first, so the RFCOMM connect made by
        // connectBluetoothDevice finds it.
        link = RfcommQpos.attach(reader, ADDRESS);
        assertTrue(open(DspFingerPrint.CommunicationMode.BLUETOOTH).connectBluetoothDevice(true, 5, ADDRESS));
        next("onPosConnected");
        return dsp;
    }

    /**
     * lcdShowCustomDisplay takes its text as the hex of its ASCII bytes.
     */
    private static String hex(String text) {
        return HexUtil.bytesToHex(text.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void connectsAndDisconnectsByBluetooth() throws Exception {
        connect();
        assertTrue(dsp.disconnectBluetooth());
        next("onPosDisconnected");
    }

    @Test
    public void noModuleAtTheAddressIsReported() throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        // Nothing answers there: the RFCOMM connect fails.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothConnection.SERIAL_UUID);
        // The shadow socket's connect is made to fail with this exception before connectBluetooth
        // is called.
        shadowOf(socket).setConnectException(new IOException("page timeout"));
        socket.close();

        // connectBluetooth returns false and the failure reaches the listener as onNoPosDetected.
        assertFalse(open(DspFingerPrint.CommunicationMode.BLUETOOTH).connectBluetooth(ADDRESS));
        next("onNoPosDetected");
    }

    @Test
    public void scanListsPairedAndFoundModules() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:AA:BB:02");
        BluetoothDevice found = adapter.getRemoteDevice(ADDRESS);
        // Only the paired device is bonded; the other is reported solely by the ACTION_FOUND
        // broadcast.
        shadowOf(adapter).setBondedDevices(Set.of(paired));
        open(DspFingerPrint.CommunicationMode.BLUETOOTH);

        assertTrue(dsp.startBluetoothScan(app, 5));
        assertTrue(dsp.isBluetoothScanning());
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        // Idling lets the scan's broadcast receiver run before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Bonded devices come first, then those found during the scan.
        assertEquals(Arrays.asList(paired, found), dsp.getBondedDevices());
        assertTrue(dsp.stopScan());
        assertFalse(dsp.isBluetoothScanning());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void moduleInformation() throws Exception {
        // The hardware text H01rev2 comes back split into hardwareVersion H01 and SUB rev2, and
        // 3900 and 87 come back as "3900 mV" and "87%".
        module.setReaderInfo("B1.0", "F2.5", "H01rev2", 3900, 87);
        connect().requestPosInfo();
        Map<String, String> info = (Map<String, String>) next("onDeviceInfo");
        assertEquals("F2.5", info.get("firmwareVersion"));
        assertEquals("H01", info.get("hardwareVersion"));
        assertEquals("rev2", info.get("SUB"));
        assertEquals("3900 mV", info.get("batteryLevel"));
        assertEquals("87%", info.get("batteryPercentage"));
        // Over Bluetooth this is "false"; moduleOnUsb expects "true".
        assertEquals("false", info.get("isUsbConnected"));

        assertEquals("OEM S/N: SN00042 ", dsp.getSerialNumber());
        assertEquals("Product Name: FV-200 ", dsp.getModuleNumber());
        dsp.requestDeviceInfo(5);
        Map<String, String> vein = (Map<String, String>) next("onTransmitResult");
        assertEquals(PRODUCT, vein.get("productPro"));
        assertEquals("VeinSensor 2", vein.get("sensorPro"));
        assertEquals("fw 3.1", vein.get("softwarePro"));
        // A 19-character text has a length byte (13) that goes escaped; packet serial 29 reads like the first tag.
        module.setModuleInfo(PRODUCT, "VeinSensor 2 rev B1", "fw 3.1");
        // Echo answer: the reply to tag 0C carries back the command's own value.
        module.answer(0x0C, v -> v);
        // The loop makes 0x29 - 3 = 38 echo exchanges, moving the packet serial on so the
        // following request goes out with the serial named above.
        for (int serial = 3; serial < 0x29; serial++) {
            dsp.transmitData("0C010001", 5);
        }
        dsp.requestDeviceInfo(5);
        vein = (Map<String, String>) next("onTransmitResult");
        assertEquals(PRODUCT, vein.get("productPro"));
        assertEquals("VeinSensor 2 rev B1", vein.get("sensorPro"));
        assertEquals("fw 3.1", vein.get("softwarePro"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aRequestWhileAnotherRunsResetsTheModule() throws Exception {
        connect().requestDeviceInfo(5);
        // The first request is still running: the second resets the module (its cancel is answered with 20).
        dsp.requestDeviceInfo(5);
        // The busy error for the second request comes before the reset error.
        assertEquals(DspFingerPrint.Error.DEVICE_BUSY, next("onError3"));
        assertEquals(DspFingerPrint.Error.DEVICE_RESET, next("onError3"));
        // Gives the reset time to end before a third request, which then completes normally.
        Thread.sleep(500);
        dsp.requestDeviceInfo(5);
        assertEquals("fw 3.1", ((Map<String, String>) next("onTransmitResult")).get("softwarePro"));
    }

    @Test
    public void fingerDataExchange() throws Exception {
        // Byte i holds i mod 256, so any dropped, doubled or reordered byte changes the hex.
        byte[] template = new byte[1500];
        for (int i = 0; i < template.length; i++) {
            template[i] = (byte) i;
        }
        module.answer(0x0C, v -> template);
        // Tag 0D answers with a packet holding only the first four bytes of the command's value.
        module.answer(0x0D, v -> DspPacket.ilv(0x0D, Arrays.copyOf(v, 4)));
        // A reply longer than one module packet comes in parts the SDK polls for, each with 11, 13 and 1B escaped.
        assertEquals(HexUtil.bytesToHex(template), connect().transmitData("0C010001", 5));
        // A command whose packet is 256 bytes, one piece's worth.
        byte[] piece = new byte[244];
        Arrays.fill(piece, (byte) 'A');
        // The 0C answer ignores the command, so the reply is the same template as before.
        assertEquals(HexUtil.bytesToHex(template), dsp.transmitData(HexUtil.bytesToHex(DspPacket.ilv(0x0C, piece)), 5));
        // A reply without payload is an answer too.
        module.answer(0x0E, v -> new byte[0]);
        // An empty payload gives "", while failed exchanges return null (see
        // lostRepliesEndTheExchange).
        assertEquals("", dsp.transmitData("0E010001", 5));
        // A command longer than one packet goes in several, each cut into pieces.
        byte[] value = new byte[1200];
        for (int i = 0; i < value.length; i++) {
            value[i] = (byte) i;
        }
        String reply = dsp.transmitPenetrate(HexUtil.bytesToHex(DspPacket.ilv(0x0D, value)), 5);
        assertEquals(HexUtil.bytesToHex(DspPacket.ilv(0x0D, Arrays.copyOf(value, 4))), reply);
        // The module keeps each command it assembled; the last one must equal the whole packet, so
        // every piece arrived in order.
        byte[] taken = module.commands().get(module.commands().size() - 1);
        assertArrayEquals(DspPacket.ilv(0x0D, value), taken);
    }

    @Test
    public void lostRepliesEndTheExchange() throws Exception {
        byte[] template = new byte[1500];
        // The template's length alone matters here: 1500 bytes need more than one part, so a poll
        // is made.
        module.answer(0x0C, v -> template);
        // The reply to the poll for the second part comes damaged.
        reader.onControl(QposReader.POLL, (c, r) -> {
            r.corruptNextReply();
            return Reply.status(QposReader.NOT_AVAILABLE);
        });
        // A lost part makes transmitData return null and report TIMEOUT.
        assertNull(connect().transmitData("0C010001", 5));
        assertEquals(DspFingerPrint.Error.TIMEOUT, next("onError3"));
        // The reply to the last piece of a packet comes damaged: a long command's first packet, the information request.
        reader.on(0x41, 0xA0, (c, r) -> {
            // Only pieces whose first data byte is 0xFF get a damaged reply; the others are
            // acknowledged normally.
            if ((c.data[0] & 0xff) == 0xFF) {
                r.corruptNextReply();
            }
            return Reply.ok(null);
        });
        assertNull(dsp.transmitPenetrate(HexUtil.bytesToHex(DspPacket.ilv(0x0D, new byte[1200])), 5));
        // The information request meets the same damaged replies and also ends in TIMEOUT.
        dsp.requestDeviceInfo(5);
        assertEquals(DspFingerPrint.Error.TIMEOUT, next("onError3"));
    }

    @Test
    public void commandWhoseCrcEndsInZero() throws Exception {
        // CRC-16/XMODEM of 0C 02 00 1E D2 is AD00.
        module.answer(0x0C, v -> v);
        // The command is tag 0C, the two-byte little-endian length 0002 and the value 1ED2; with
        // the echo answer the reply is that value alone.
        assertEquals("1ED2", connect().transmitData("0C02001ED2", 5));
    }

    @Test
    public void exchangesPastTheSerialByte() throws Exception {
        module.answer(0x0C, v -> v);
        // The reader's own information (an unframed command) times out: its serial is taken back before one was used.
        reader.on(0x11, 0x30, (c, r) -> Reply.status(0x25));
        connect().requestPosInfo();
        assertEquals(DspFingerPrint.Error.CMD_TIMEOUT, next("onError3"));
        // 258 exchanges are more than a byte's 256 serials, so the packet serial wraps at least
        // once and every exchange must still answer.
        for (int i = 0; i < 258; i++) {
            assertEquals("01", dsp.transmitData("0C010001", 5));
        }
    }

    @Test
    public void textOnTheDisplay() throws Exception {
        // Center-aligned text with a timeout of 1.
        connect().lcdShowCustomDisplay(DspFingerPrint.LcdModeAlign.LCD_MODE_ALIGNCENTER, hex("PLACE FINGER"), 1);
        assertEquals(true, next("onLcdResult"));
        assertEquals("PLACE FINGER", module.display());
    }

    @Test
    @Config(shadows = ShadowFingerUsbConnection.class)
    @SuppressWarnings("unchecked")
    public void moduleOnUsb() throws Exception {
        // The module is attached as a USB device at this path; the connection shadow set in
        // @Config carries the traffic.
        UsbDevice device = UsbFinger.attach(module, "/dev/bus/usb/001/004");
        module.setReaderInfo("B1.0", "F2.5", "H01", 4100, 100);
        open(DspFingerPrint.CommunicationMode.USB_OTG_CDC_ACM).openUsb(device);
        next("onPosConnected");
        dsp.requestPosInfo();
        Map<String, String> info = (Map<String, String>) next("onDeviceInfo");
        // Over USB the reader reports "true".
        assertEquals("true", info.get("isUsbConnected"));
        assertEquals("OEM S/N: SN00042 ", dsp.getSerialNumber());
        dsp.disconnectPos();
        next("onPosDisconnected");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void cardTradeReachesTheReaderService() throws Exception {
        connect();
        // This service shares the Bluetooth link already opened by dsp.
        QPOSService qpos = QPOSService.getInstance(QPOSService.CommunicationMode.BLUETOOTH);
        // Both recorders fill the same queue, so next() sees the trade result given to the
        // QPOSService listener.
        qpos.setListener(handler, recorder(QPOSService.QPOSServiceListener.class));
        new QposTrade(reader, "0102030405060708090A", "1122334455667788")
                .present(QposTrade.Card.swipe("4761739001010119", "2512", "DOE/JANE", "201"));
        // 150,000,000 dong: currency 704 takes amounts of up to 10 digits.
        dsp.setAmount("150000000", "", "0704", QPOSService.TransactionType.GOODS);
        // The trade started on dsp ends in the QPOSService listener's onDoTradeResult.
        dsp.doTrade(20);

        assertEquals(QPOSService.DoTradeResult.MCR, next("onDoTradeResult"));
    }

    @Test
    public void invalidAmountIsRefused() throws Exception {
        connect();
        // The amount 0100 under currency 0156 is refused before the trade starts.
        dsp.setAmount("0100", "", "0156", QPOSService.TransactionType.GOODS);
        dsp.doTrade(20);
        assertEquals(DspFingerPrint.Error.INPUT_INVALID, next("onError3"));
    }
}
