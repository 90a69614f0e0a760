package com.raltevan.sdk.payment;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.util.Configurations;
import com.raltevan.sdk.util.SharedPreferenceDataUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

import stubs.host.PaymentHostServer;

/**
 * Test helper: the payment-host stand-in on a free loopback port, a Robolectric Context whose host
 * address is set as PaymentInitialization.setIPandPort sets it, a signed-in merchant, and a Handler
 * on the main looper that collects what a job sends.
 */
public final class HostTestSupport {

    public static final long MERCHANT_ID = 501L;
    public static final long USER_ID = 77L;
    public static final String LOGIN_ID = "merchant@example.com";
    /** SharedPreferenceDataUtil's file. */
    private static final String PREFS = "com.raltevan.sdk.prefs";
    private static final long JOB_TIMEOUT_MS = 20_000;

    public final PaymentHostServer host;
    public final Context context = RuntimeEnvironment.getApplication();
    private final List<Message> received = new ArrayList<>();
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            received.add(Message.obtain(msg));
        }
    };

    private HostTestSupport(PaymentHostServer host) {
        this.host = host;
    }

    /** Starts the host, points the SDK at it and signs a merchant in. */
    public static HostTestSupport start() throws IOException {
        HostTestSupport support = new HostTestSupport(PaymentHostServer.start(0));
        support.setHost("127.0.0.1:" + support.host.port());
        new Configurations(support.context);
        support.signIn();
        return support;
    }

    /** As PaymentInitialization.setIPandPort does. */
    public void setHost(String ipAndPort) {
        SharedPreferenceDataUtil prefs = new SharedPreferenceDataUtil(context);
        prefs.setIPandPort(ipAndPort);
        prefs.update();
    }

    /** The session a sign-in leaves: login id, its user id and token, the merchant id. */
    public void signIn() {
        prefs().edit()
                .putString(PaymentTransactionConstants.USER_LOGIN_ID, LOGIN_ID)
                .putLong(LOGIN_ID + PaymentTransactionConstants.USER_ID, USER_ID)
                .putString(USER_ID + "token", "token-" + USER_ID)
                .putLong(PaymentTransactionConstants.MERCHANT_ID, MERCHANT_ID)
                .commit();
    }

    public void signOut() {
        prefs().edit().clear().commit();
        setHost("127.0.0.1:" + host.port());
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Runs a job on its own thread as PaymentInitialization does, waits (bounded) for it to end,
     * delivers what it sent to the Handler and returns those messages.
     */
    public List<Message> run(Runnable job) throws InterruptedException {
        received.clear();
        Thread thread = new Thread(job);
        thread.start();
        thread.join(JOB_TIMEOUT_MS);
        assertFalse("job still running after " + JOB_TIMEOUT_MS + " ms", thread.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(received);
    }

    /** The last message a job sent. */
    public Message last(Runnable job) throws InterruptedException {
        List<Message> messages = run(job);
        assertFalse("no message", messages.isEmpty());
        return messages.get(messages.size() - 1);
    }

    public void stop() {
        host.stop();
    }
}
