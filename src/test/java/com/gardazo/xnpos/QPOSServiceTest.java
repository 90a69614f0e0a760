package com.gardazo.xnpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.HandlerThread;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.qpos.QposFrame;
import stubs.qpos.QposReader;
import stubs.qpos.QposTrade;
import stubs.qpos.QposTrade.Card;
import stubs.qpos.Reply;
import stubs.qpos.RfcommQpos;

/** QPOSService against the reader stand-in over Bluetooth classic. */
@RunWith(RobolectricTestRunner.class)
public class QPOSServiceTest {

    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String POS_ID = "11223344556677889900";
    private static final String PSAM_ID = "A1A2A3A4A5A6A7A8";
    private static final String PAN = "4761739001010119";

    private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private final List<String> seen = new ArrayList<>();
    private HandlerThread appThread;
    private QposReader reader;
    private QposTrade trade;
    private RfcommQpos link;
    private QPOSService service;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        reader = new QposReader();
        trade = new QposTrade(reader, POS_ID, PSAM_ID);
        link = RfcommQpos.attach(reader, ADDRESS);
        appThread = new HandlerThread("app");
        appThread.start();
        QPOSService.QPOSServiceListener listener = (QPOSService.QPOSServiceListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{QPOSService.QPOSServiceListener.class},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? (Object) (proxy == args[0])
                                : method.getName().equals("hashCode") ? (Object) 0 : "listener";
                    }
                    Object[] event = new Object[1 + (args == null ? 0 : args.length)];
                    event[0] = method.getName();
                    if (args != null) {
                        System.arraycopy(args, 0, event, 1, args.length);
                    }
                    events.add(event);
                    return null;
                });
        service = QPOSService.getInstance(QPOSService.CommunicationMode.BLUETOOTH);
        service.setContext(app);
        service.setListener(new Handler(appThread.getLooper()), listener);
        assertTrue(service.connectBluetoothDevice(true, 30, ADDRESS));
        await("onRequestQposConnected");
    }

    @After
    public void tearDown() throws InterruptedException {
        service.disconnectBluetooth();
        link.close();
        appThread.quitSafely();
    }

    /** Waits for the listener call of this name, up to 20 s; the calls before it are kept in seen. */
    private Object[] await(String name) {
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
        return null;
    }

    private int tradeCommands() {
        int n = 0;
        for (QposFrame f : reader.received()) {
            if (f.code == 0x16 && f.sub == 0x20) {
                n++;
            }
        }
        return n;
    }

    private String onlineAfterChip(Card card, String amount) {
        trade.present(card);
        service.setAmount(amount, "", "356", QPOSService.TransactionType.GOODS);
        service.doTrade(30);
        assertEquals(QPOSService.DoTradeResult.ICC, await("onDoTradeResult")[1]);
        service.doEmvApp(QPOSService.EmvOption.START);
        assertEquals(PAN, await("onGetCardNoResult")[1]);
        return (String) await("onRequestOnlineProcess")[1];
    }

    @Test
    public void chipTradeWaitsForEachAnswerAndEndsApproved() {
        trade.present(Card.chip(PAN, "2612", "TEST/CARD", true, "VISA CREDIT", "VISA DEBIT"));
        service.setAmount("1500", "", "356", QPOSService.TransactionType.GOODS);
        service.doTrade(30);
        assertEquals(QPOSService.DoTradeResult.ICC, await("onDoTradeResult")[1]);
        service.doEmvApp(QPOSService.EmvOption.START);

        assertEquals(Arrays.asList("VISA CREDIT", "VISA DEBIT"), await("onRequestSelectEmvApp")[1]);
        service.selectEmvApp(1);
        assertEquals(PAN, await("onGetCardNoResult")[1]);
        await("onRequestSetPin");
        service.sendPinEntryResult("1234");
        String tlv = (String) await("onRequestOnlineProcess")[1];
        assertTrue(tlv, tlv.contains("9F0206000000001500"));
        assertTrue(tlv, tlv.contains("9F120A" + "56495341204445424954"));
        assertTrue(tlv, tlv.contains("9908041234FFFFFFFFFF"));

        service.sendOnlineProcessResult("8A023030");
        String batch = (String) await("onRequestBatchData")[1];
        assertTrue(batch, batch.contains("8A023030") && batch.contains("9F270140"));
        assertEquals(QPOSService.TransactionResult.APPROVED, await("onRequestTransactionResult")[1]);
        assertFalse(service.isTrading());
    }

    @Test
    public void hostAnswerDecidesDeclineAndReversal() {
        Card card = Card.chip(PAN, "2612", "TEST/CARD", false, "VISA CREDIT");
        onlineAfterChip(card, "2000");
        service.sendOnlineProcessResult("8A023035");
        assertTrue(((String) await("onRequestBatchData")[1]).contains("8A023035"));
        assertEquals(QPOSService.TransactionResult.DECLINED, await("onRequestTransactionResult")[1]);

        onlineAfterChip(card, "2000");
        service.sendOnlineProcessResult("");
        await("onReturnReversalData");
        assertEquals(QPOSService.TransactionResult.DECLINED, await("onRequestTransactionResult")[1]);
    }

    @Test
    public void cancelledPinTerminatesTheTrade() {
        trade.present(Card.chip(PAN, "2612", "TEST/CARD", true, "VISA CREDIT"));
        service.setAmount("1500", "", "356", QPOSService.TransactionType.GOODS);
        service.doTrade(30);
        await("onDoTradeResult");
        service.doEmvApp(QPOSService.EmvOption.START);
        await("onRequestSetPin");
        service.cancelPin();
        assertEquals(QPOSService.Display.TRANSACTION_TERMINATED, await("onRequestDisplay")[1]);
        assertEquals(QPOSService.Error.UNKNOWN, await("onError")[1]);
        assertFalse(service.isTrading());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void swipeReportsTheCardAndEndsTheTrade() {
        trade.present(Card.swipe(PAN, "2612", "TEST/CARD", "101"));
        service.setAmount("1500", "", "356", QPOSService.TransactionType.GOODS);
        service.doTrade(30);
        await("onRequestWaitingUser");
        Object[] result = await("onDoTradeResult");
        assertEquals(QPOSService.DoTradeResult.MCR, result[1]);
        Hashtable<String, String> data = (Hashtable<String, String>) result[2];
        assertEquals("476173******0119", data.get("maskedPAN"));
        assertEquals("2612", data.get("expiryDate"));
        assertEquals(POS_ID, data.get("posId"));
        assertTrue(data.get("trackblock").contains("343736313733393030313031303131393D32363132313031"));
        assertFalse(service.isTrading());

        trade.present(Card.swipe(PAN, "2612", "TEST/CARD", "101").withoutMac());
        service.doTrade(30);
        data = (Hashtable<String, String>) await("onDoTradeResult")[2];
        assertEquals("101", data.get("serviceCode"));
        assertEquals(POS_ID, data.get("posID"));
        assertEquals(20, data.get("trackksn").length());

        trade.present(null);
        service.doTrade(30);
        assertEquals(QPOSService.DoTradeResult.NONE, await("onDoTradeResult")[1]);
    }

    @Test
    public void amountChecksStopTheTradeBeforeTheReader() {
        Object[][] cases = {
                {"123456789", "356", QPOSService.Error.INPUT_INVALID},
                {"12a4", "356", QPOSService.Error.INPUT_INVALID_FORMAT},
                {"", "356", QPOSService.Error.INPUT_INVALID},
                {"2000000001", "704", QPOSService.Error.AMOUNT_OUT_OF_LIMIT},
        };
        for (Object[] c : cases) {
            service.setAmount((String) c[0], "", (String) c[1], QPOSService.TransactionType.GOODS);
            service.doTrade(30);
            assertEquals(c[0] + " " + c[1], c[2], await("onError")[1]);
        }
        service.setAmount("1500", "", "356", QPOSService.TransactionType.CASHBACK);
        service.doTrade(30);
        assertEquals(QPOSService.Error.INPUT_INVALID_FORMAT, await("onError")[1]);
        assertEquals(0, tradeCommands());

        trade.present(Card.swipe(PAN, "2612", "TEST/CARD", "101"));
        service.setAmount("123456789", "", "360", QPOSService.TransactionType.GOODS);
        service.doTrade(30);
        assertEquals(QPOSService.DoTradeResult.MCR, await("onDoTradeResult")[1]);
        assertEquals(1, tradeCommands());
    }

    @Test
    public void replyStatusesMapToResults() {
        Object[][] cases = {
                {0x35, "onError", QPOSService.Error.CMD_NOT_AVAILABLE},
                {0x26, "onRequestTransactionResult", QPOSService.TransactionResult.DEVICE_ERROR},
                {0x51, "onRequestDisplay", QPOSService.Display.CARD_REMOVED},
        };
        for (Object[] c : cases) {
            reader.on(0x10, 0x00, (cmd, r) -> Reply.status((Integer) c[0]));
            service.getQposId();
            assertEquals(Integer.toHexString((Integer) c[0]), c[2], await((String) c[1])[1]);
            assertFalse(service.isTrading());
        }
        // CARD_REMOVED is shown first; the request then ends in UNKNOWN
        assertEquals(QPOSService.Error.UNKNOWN, await("onError")[1]);
        new QposTrade(reader, POS_ID, PSAM_ID);
        service.getQposId();
        Object[] ids = await("onQposIdResult");
        assertEquals(POS_ID, ((Hashtable<?, ?>) ids[1]).get("posId"));
        assertEquals(PSAM_ID, ((Hashtable<?, ?>) ids[1]).get("psamId"));
    }
}
