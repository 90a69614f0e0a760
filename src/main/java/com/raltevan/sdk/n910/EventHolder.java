/*
 * Waits for one device event. The callback stores the event, sets isClosed and notifies under
 * syncObj. startWait loops on isClosed, so an event that arrives before the wait, or a spurious
 * wakeup, is handled correctly.
 */
package com.raltevan.sdk.n910;

import android.os.Handler;

import com.newland.mtype.event.DeviceEventListener;

/**
 * Turns an N910 module's event callback into a blocking wait for a single event.
 */
class EventHolder<T> implements DeviceEventListener<T> {
    /**
     * The event received.
     */
    public T event;
    public final Object syncObj = new Object();
    /**
     * Whether the event has arrived.
     */
    public boolean isClosed = false;

    @Override
    public void onEvent(T event, Handler uiHandler) {
        this.event = event;
        // isClosed is set under the lock, so a waiter that is between its check and its wait
        // cannot miss the notify.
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
     * Blocks until the event has arrived; returns at once if it came before this call.
     *
     * @throws InterruptedException
     */
    void startWait() throws InterruptedException {
        synchronized (syncObj) {
            while (!isClosed) {
                syncObj.wait();
            }
        }
    }
}
