/*
 * Runs a cash sale and then a card sale through PaymentInitialization. Every message its Handler
 * receives is printed, and after each sale the test pauses until a message other than the progress
 * status arrives. The sign-in values are written to shared preferences before the host address is
 * set and the payment object is built.
 */
package com.raltevan.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.payment.PaymentInitialization;
import com.raltevan.sdk.util.ObjectMapperUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.me30s.Me30sReader;

/**
 * The host app's part, under Robolectric: an Activity as the Context, a Handler that prints each
 * message, the payment host at -Dhost (the stand-in started as README says), then a cash sale and a
 * chip sale on the ME30S reader stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentExample {

    private static final String READER = "00:11:22:33:44:55";

    @Test
    public void run() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // What the app's sign-in leaves behind: the merchant, the user and the user's token.
        activity.getSharedPreferences("com.raltevan.sdk.prefs", Context.MODE_PRIVATE).edit()
                .putString(PaymentTransactionConstants.USER_LOGIN_ID, "merchant@example.com")
                .putLong("merchant@example.com" + PaymentTransactionConstants.USER_ID, 77L)
                .putString("77token", "token-77")
                .putLong(PaymentTransactionConstants.MERCHANT_ID, 501L)
                .commit();
        PaymentInitialization.setIPandPort(activity, System.getProperty("host", "127.0.0.1:8080"));
        PaymentInitialization payment = new PaymentInitialization(activity);
        // A one-element array lets the anonymous Handler record the last message's what, which
        // waitForEnd polls; both run on the test thread, since messages are delivered only by
        // idle().
        final int[] last = {0};
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // Strings print as they are and anything else as JSON; if the conversion
                    // throws, the catch prints the object's own string form instead.
                    System.out.println(msg.what + " " + (msg.obj instanceof String ? msg.obj
                            : ObjectMapperUtil.convertObjectToJSONString(msg.obj)));
                } catch (ServiceCallException e) {
                    System.out.println(msg.what + " " + msg.obj);
                }
                last[0] = msg.what;
            }
        };

        System.out.println("-- cash sale");
        payment.initiateCashTransaction(handler, "250.00", "Sale", "Cash", "9876543210", "A Customer",
                0, 0, "CASH-1", "ExampleApp", "1.0");
        waitForEnd(last);

        System.out.println("-- chip sale on the ME30S reader");
        // The card is presented on the reader at READER before initiateTransaction names that same
        // address.
        Me30sReader.place(READER).present(Me30sReader.Card.CHIP);
        payment.initiateTransaction(handler, "C-ME30S", READER, "100.00", "Sale", "Card", "9876543210",
                "A Customer", 0, 0, "CARD-1", "0", 1, "ORDER-1", "ExampleApp", "1.0");
        waitForEnd(last);
    }

    /** Delivers the Handler's messages until one ends the job (progress texts are -2), for 30 s at most. */
    private static void waitForEnd(int[] last) throws InterruptedException {
        // Resetting to the progress status first keeps the previous sale's final message from
        // ending this wait at once.
        last[0] = PaymentTransactionConstants.DISPLAY_STATUS;
        // 1500 passes of 20 ms give the 30 s; when time runs out the method simply returns, with
        // no failure raised.
        for (int i = 0; i < 1500 && last[0] == PaymentTransactionConstants.DISPLAY_STATUS; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
