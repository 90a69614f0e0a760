/*
 * Turns a device event callback into a blocking wait. onEvent stores the event, then takes the
 * lock on syncObj, sets isClosed and notifies. startWait blocks on the same lock until that has
 * happened.
 */
package com.raltevan.sdk.newland.listener;

import android.os.Handler;

import com.newland.mpos.payswiff.mtype.event.DeviceEvent;
import com.newland.mpos.payswiff.mtype.event.DeviceEventListener;

class EventHolder<T extends DeviceEvent> implements DeviceEventListener<T> {
    /**
     * 获取到的事件
     */
    public T event;
    /**
     * 同步对象
     */
    public final Object syncObj = new Object();
    /**
     * 是否获取到事件
     */
    public boolean isClosed = false;

    @Override
    public void onEvent(T event, Handler uiHandler) {
        this.event = event;
        synchronized (syncObj) {
            isClosed = true;
            syncObj.notify();
        }
    }

    @Override
    public Handler getUIHandler() {
        return null;
    }

    /**
     * 阻塞等待获取事件回调
     *
     * @throws InterruptedException
     */
    void startWait() throws InterruptedException {
        synchronized (syncObj) {
            // The flag is checked under the lock, so if the event arrived before the wait,
            // startWait returns at once instead of waiting for a notify that was already sent.
            if (!isClosed) {
                syncObj.wait();
            }
        }
    }
}
