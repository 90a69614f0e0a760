/*
 * Gives each test a host on a free loopback port plus the app's side of the SDK. The constructor
 * starts the host, stores its address with setIPandPort, and writes the session keys straight into
 * the SDK's preference file so that jobs run signed in. Jobs post to handler, which keeps a copy
 * of each Message in received. run clears that list, runs the call, joins the threads it started
 * and idles the main looper so the messages arrive. last, lastOf, cashSale and preAuth build on
 * run or on a direct request, and await polls the list while jobs are still running.
 */
package com.raltevan.sdk.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.util.ObjectMapperUtil;
import com.raltevan.sdk.util.UtilManager;
import com.raltevan.sdk.vo.request.CardData;
import com.raltevan.sdk.vo.request.Transaction;
import com.raltevan.sdk.vo.response.ICCTransactionResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.robolectric.Robolectric;

import stubs.host.PaymentHostServer;

/**
 * Test helper: the payment-host stand-in on a free loopback port and an app's side of the SDK: an
 * Activity, a PaymentInitialization made on it, the host address set with setIPandPort, a
 * signed-in merchant, and a Handler on the main looper that collects what a job sends.
 */
public final class HostTestSupport {

    public static final long MERCHANT_ID = 501L;
    private static final long USER_ID = 77L;
    private static final String LOGIN_ID = "merchant@example.com";
    /** SharedPreferenceDataUtil's file. */
    private static final String PREFS = "com.raltevan.sdk.prefs";
    /**
     * Bounds each thread join in run and the whole polling in await.
     */
    private static final long TIMEOUT_MS = 20_000;

    public final PaymentHostServer host;
    /**
     * A Robolectric Activity provides the Context for PaymentInitialization and the preferences.
     */
    public final Activity context = Robolectric.buildActivity(Activity.class).setup().get();
    public final PaymentInitialization pi = new PaymentInitialization(context);
    private final List<Message> received = new ArrayList<>();
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message.obtain copies the message because the looper recycles the original once
            // handleMessage returns.
            received.add(Message.obtain(msg));
        }
    };

    /** Starts the host, points the SDK at it and signs a merchant in. */
    public HostTestSupport() throws IOException {
        // Port 0 lets the system pick a free port; host.port() then gives the one chosen.
        host = PaymentHostServer.start(0);
        PaymentInitialization.setIPandPort(context, "127.0.0.1:" + host.port());
        // The keys chain: the user id is stored under the login id plus USER_ID and the token
        // under the user id plus "token", so each is found from the one before. commit writes at
        // once, so the first job already sees them.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(PaymentTransactionConstants.USER_LOGIN_ID, LOGIN_ID)
                .putLong(LOGIN_ID + PaymentTransactionConstants.USER_ID, USER_ID)
                .putString(USER_ID + "token", "token-" + USER_ID)
                .putLong(PaymentTransactionConstants.MERCHANT_ID, MERCHANT_ID).commit();
    }

    /** Ends the session: no token, no merchant; the host address stays. */
    public void signOut() {
        // clear() also removes the stored host address, so it is read first and written back
        // afterwards.
        String ipAndPort = PaymentInitialization.getIPandPort(context);
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
        PaymentInitialization.setIPandPort(context, ipAndPort);
    }

    /**
     * Calls the SDK as an app does, waits (bounded) for the threads the call started to end,
     * delivers what they sent to the Handler and returns those messages.
     */
    public List<Message> run(Runnable call) throws InterruptedException {
        received.clear();
        // The thread snapshot taken before the call tells which threads the call started.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        call.run();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Daemon threads are not waited for, so a job running on one may still be sending when
            // run returns.
            if (!before.contains(thread) && !thread.isDaemon()) {
                thread.join(TIMEOUT_MS);
                // Each new thread gets its own 20 s, so run can take 20 s times the number of
                // threads in the worst case.
                assertFalse("job still running after " + TIMEOUT_MS + " ms", thread.isAlive());
            }
        }
        // Messages the jobs posted wait on the main looper until it is idled; only then do they
        // reach handler.
        shadowOf(Looper.getMainLooper()).idle();
        // A copy is returned so that the next run's clear does not empty a list a test still
        // holds.
        return new ArrayList<>(received);
    }

    /** The last message the call's jobs sent. */
    public Message last(Runnable call) throws InterruptedException {
        List<Message> messages = run(call);
        assertFalse("no message", messages.isEmpty());
        return messages.get(messages.size() - 1);
    }

    /** The last message of a job PaymentInitialization doesn't start, run on its own thread. */
    public Message lastOf(Runnable job) throws InterruptedException {
        // The job is started on a new thread inside the call, so run sees that thread and waits
        // for it.
        return last(() -> new Thread(job).start());
    }

    /** Delivers what jobs send until a message with one of the codes comes (bounded), and returns it. */
    public Message await(int... codes) throws InterruptedException {
        // Every 20 ms it idles the looper and scans all collected messages from the start, so the
        // earliest matching message since the last run is returned, even one that arrived before
        // await was called.
        for (long end = System.currentTimeMillis() + TIMEOUT_MS; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message message : received) {
                if (Arrays.stream(codes).anyMatch(code -> code == message.what)) {
                    return message;
                }
            }
        }
        // The failure lists every collected message, showing how the job actually ended.
        throw new AssertionError("nothing ended the job: " + received);
    }

    /** A cash sale from initiateCashTransaction; returns the host's reference number. */
    public String cashSale(String amount) throws InterruptedException {
        Message done = last(() -> pi.initiateCashTransaction(handler, amount, "Sale", "Cash", "9876543210", "Buyer",
                12.97, 77.59, "M-1", "app", "1.0"));
        // A successful cash sale ends on 1003, and its response holds the reference number the
        // host stored.
        assertEquals(1003, done.what);
        return ((ICCTransactionResponse) done.obj).getReferenceNumber();
    }

    /** A card pre-auth posted with the SDK's own request builder; returns its reference number. */
    public String preAuth(double amount) throws Exception {
        // Builds a card pre-auth without a reader and posts it straight to /payments/preAuth,
        // giving completion tests a pre-auth to capture.
        Transaction vo = new Transaction();
        vo.setTransactionType("PreAuth");
        vo.setTransactionMode("MSR");
        vo.setAmount(amount);
        vo.setCardData(new CardData());
        vo.getCardData().setEncTrack2("9F1C2B");
        byte[] body = unnamed.PaymentServiceRequests.postSaleTransaction(context,
                UtilManager.getHostPaymentURL(context) + "/payments/preAuth", vo).getResponseBody();
        // The host's JSON body is read with the SDK's own mapper, as the SDK reads a sale
        // response.
        return ((ICCTransactionResponse) ObjectMapperUtil.convertJSONToObject(body,
                new ICCTransactionResponse())).getReferenceNumber();
    }
}
