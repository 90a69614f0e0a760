/*
 * Checks the reader's framing through the two PosCommBase links, BluetoothPosComm over RFCOMM and
 * VPosBluetoothBle over GATT, each opened against the same stub reader at ADDRESS. setUp has the
 * reader answer command 0x10/0x00 with the sent data plus one in each byte, so a matching reply
 * shows the data went out and came back whole. Each test sends a CommandFrame, reads with
 * receiveCommandWaitResult and then looks at the reply, the frames the reader received, its
 * bad-frame count or the link's error flags. tearDown releases only the link the test opened.
 */
package com.gardazo.xnpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothStatusCodes;

import com.gardazo.xnpos.bt2mode.dbridge4.BluetoothConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.List;

import stubs.qpos.GattQpos;
import stubs.qpos.QposFrame;
import stubs.qpos.QposReader;
import stubs.qpos.RfcommQpos;
import stubs.qpos.Reply;
import unnamed.CommandFrame;
import unnamed.PosResponse;

/** The reader's frame rules, through PosCommBase, over Bluetooth classic and BLE to the reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QposTransportTest {

    private static final String ADDRESS = "00:11:22:AA:BB:CC";

    private final QposReader reader = new QposReader();
    private RfcommQpos rfcomm;
    private BluetoothPosComm pos;
    private GattQpos gatt;
    private VPosBluetoothBle ble;

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The reader's answer to 0x10/0x00 is the data the command carried, counted up by one.
        reader.on(0x10, 0x00, (command, r) -> Reply.ok(plusOne(command.data)));
    }

    @After
    public void tearDown() throws Exception {
        if (pos != null) {
            pos.release();
            pos.releaseInstance();
        }
        if (rfcomm != null) {
            rfcomm.close();
        }
        if (ble != null) {
            ble.clearInstance();
            gatt.close();
        }
    }

    private BluetoothPosComm openClassic() {
        rfcomm = RfcommQpos.attach(reader, ADDRESS);
        pos = BluetoothPosComm.getInstance();
        pos.initContext(RuntimeEnvironment.getApplication());
        pos.initConnection(ADDRESS);
        assertTrue(pos.open());
        return pos;
    }

    private VPosBluetoothBle openBle() {
        gatt = GattQpos.attach(reader, ADDRESS);
        ble = VPosBluetoothBle.getInstance();
        ble.initContext(RuntimeEnvironment.getApplication());
        ble.initConnection(ADDRESS);
        assertTrue(ble.open());
        return ble;
    }

    /**
     * Bytes 0, 7, 14 and so on, wrapping modulo 256; for example i = 37 gives 259, stored as 3.
     */
    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (i * 7);
        }
        return b;
    }

    private static byte[] plusOne(byte[] in) {
        byte[] out = in.clone();
        for (int i = 0; i < out.length; i++) {
            // Byte addition wraps, so 0xFF becomes 0x00.
            out[i]++;
        }
        return out;
    }

    @Test
    public void classicCommandAndReplyKeepLengthAndFields() {
        openClassic();
        // 300 bytes: the length's high byte is set and its low byte is above 0x7F.
        byte[] data = bytes(300);
        // 300 is 0x012C, so the two length bytes are 01 and 2C, and the reply must report 300
        // again.
        pos.sendCommand(new CommandFrame(0x10, 0x00, 5, data));
        PosResponse response = pos.receiveCommandWaitResult(5);

        assertEquals(0x24, response.getCommandCode());
        assertEquals(0, response.getResultCode());
        assertEquals(300, response.getDataLength());
        assertArrayEquals(plusOne(data), response.getData(0, 300));
        QposFrame sent = reader.received().get(0);
        assertEquals(QposReader.COMMAND, sent.type);
        // The 5 given to the CommandFrame reaches the reader as the frame's timeout.
        assertEquals(5, sent.timeout);
        assertEquals(0, reader.badFrames());
    }

    @Test
    public void closeWhileOpeningEndsTheOpen() throws Exception {
        rfcomm = RfcommQpos.attach(reader, ADDRESS);
        // The link comes up a second after the user has closed.
        ShadowBluetoothSocket socket = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
                .createRfcommSocketToServiceRecord(BluetoothConnection.SERIAL_UUID));
        // Connect now blocks until the user thread unblocks it, so open is still waiting when
        // close runs 300 ms in.
        socket.blockConnect();
        pos = BluetoothPosComm.getInstance();
        pos.initContext(RuntimeEnvironment.getApplication());
        pos.initConnection(ADDRESS);
        Thread user = new Thread(() -> {
            try {
                Thread.sleep(300);
                pos.close();
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
                // unblocks at once
            }
            // Unblocking comes after close, even after an interrupt, so that open's connect
            // returns and open can see the close and return false.
            socket.unblockConnect();
        });
        user.start();

        assertFalse(pos.open());
        // Joined so that the thread is done before tearDown closes the link.
        user.join();
    }

    @Test
    public void busyReplyIsPolledUntilTheAnswer() {
        openClassic();
        // The reader answers busy three times before the real reply, and the link polls after each
        // busy answer.
        reader.setBusy(3);
        pos.sendCommand(new CommandFrame(0x10, 0x00, 5, new byte[] {1}));
        PosResponse response = pos.receiveCommandWaitResult(5);

        assertEquals(0x24, response.getType());
        assertArrayEquals(new byte[] {2}, response.getData(0, response.getDataLength()));
        List<QposFrame> sent = reader.received();
        // The frames received are the one command and then the three polls.
        assertEquals(3, sent.size() - 1);
        for (QposFrame poll : sent.subList(1, sent.size())) {
            assertEquals(QposReader.POLL, poll.type);
        }
    }

    @Test
    public void partsAreJoinedAndKeepTheResultCode() {
        openClassic();
        reader.on(0x17, 0x30, (command, r) -> new Reply(Reply.OK, 2, bytes(250)));
        // 250 bytes in parts of 100 come as 100, 100 and 50, so the link asks for the next part
        // twice.
        reader.setPartSize(100);
        pos.sendCommand(new CommandFrame(0x17, 0x30, 5));
        PosResponse response = pos.receiveCommandWaitResult(5);

        assertEquals(0x24, response.getCommandCode());
        // The reply's result code 2 is kept through the joining of the parts.
        assertEquals(2, response.getResultCode());
        assertArrayEquals(bytes(250), response.getData(0, response.getDataLength()));
        assertEquals(2, reader.received().stream().filter(f -> f.type == QposReader.NEXT_PART).count());
    }

    @Test
    public void badCheckByteGivesNoResponse() {
        openClassic();
        // The check byte of the next reply is spoiled, so the read gives null and sets the CRC
        // flag rather than returning the data.
        reader.corruptNextReply();
        pos.sendCommand(new CommandFrame(0x10, 0x00, 5, new byte[] {1}));

        assertNull(pos.receiveCommandWaitResult(5));
        assertTrue(pos.isCrcError());
    }

    @Test
    public void bleCommandAndReply() throws Exception {
        openBle();
        // 40 data bytes go out in three 16-byte blocks; the reply comes back in 20-byte notifications.
        byte[] data = bytes(40);
        // 40 bytes fill two 16-byte blocks and 8 bytes of a third.
        ble.sendCommand(new CommandFrame(0x10, 0x00, 5, data));
        PosResponse response = ble.receiveCommandWaitResult(5);

        assertEquals(0x24, response.getCommandCode());
        assertArrayEquals(plusOne(data), response.getData(0, response.getDataLength()));
    }

    @Test
    public void bleWriteTheStackRefusesIsNotTakenAsSent() throws Exception {
        openBle();
        // The stack refuses the write, as it does while busy.
        shadowOf(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0))
                .setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        ble.sendCommand(new CommandFrame(0x10, 0x00, 5, new byte[] {1}));

        // isWriteMode stays false after the refused write, so the write is not counted as sent.
        assertFalse(ble.isWriteMode());
    }
}
