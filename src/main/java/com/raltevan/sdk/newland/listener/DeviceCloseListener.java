/*
 * Reacts to the device's connection-close event. A failed close posts ERROR_MESSAGE with a fixed
 * text to the handler given at construction, and a successful close posts nothing. The handler
 * passed with the event is not used, and getUIHandler returns null.
 */
package com.raltevan.sdk.newland.listener;

import android.os.Handler;
import android.os.Message;

import com.newland.mpos.payswiff.mtype.ConnectionCloseEvent;
import com.newland.mpos.payswiff.mtype.event.DeviceEventListener;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;

public class DeviceCloseListener implements DeviceEventListener<ConnectionCloseEvent>, PaymentTransactionConstants {

    Handler qHandler;

    public DeviceCloseListener(Handler qHandler) {

        this.qHandler = qHandler;
    }

    @Override
    public Handler getUIHandler() {
        return null;
    }

    @Override
    public void onEvent(ConnectionCloseEvent event, Handler handler) {

        if (event.isSuccess()) {

        }
        if (event.isFailed()) {


            qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Device abnormal link disconnected!"));
        }

    }

}
