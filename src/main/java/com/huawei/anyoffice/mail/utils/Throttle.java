/*
 * Posts a callback on a handler after an adaptive delay. trigger() sets the delay from the gap
 * since the previous trigger and posts the fire runnable only when no run is pending. fire clears
 * the pending flag under the same lock before running the callback, so a trigger made during the
 * callback schedules another run. Triggers made while a run is pending only change the delay used
 * for the next posting.
 */
package com.huawei.anyoffice.mail.utils;

import android.os.Handler;

import com.huawei.anyoffice.log.L;

/**
 * Runs a callback on a handler some time after the last of a burst of triggers. The delay starts
 * at the minimum; triggers that keep coming within the delay double it, up to the maximum, and a
 * quiet period brings it back to the minimum.
 */
public class Throttle {
    private final String name;

    private final Runnable callback;

    private final Handler handler;

    private final int minTimeout;

    private final int maxTimeout;

    private int timeout;

    private long lastTriggerTime;

    private boolean scheduled;

    private final Runnable fire = new Runnable() {
        @Override
        public void run() {
            synchronized (Throttle.this) {
                scheduled = false;
            }
            callback.run();
        }
    };

    public Throttle(String name, Runnable callback, Handler handler, int minTimeout, int maxTimeout) {
        this.name = name;
        this.callback = callback;
        this.handler = handler;
        this.minTimeout = minTimeout;
        this.maxTimeout = maxTimeout;
        this.timeout = minTimeout;
    }

    public synchronized void trigger() {
        long now = System.currentTimeMillis();
        // Example with a minimum of 100 and a maximum of 800, and triggers 50 ms apart. The first
        // trigger gets 100, because lastTriggerTime starts at 0 and so the gap is huge. The next
        // ones get 200, 400, 800, 800. A gap longer than the current delay resets it to 100.
        if (now - lastTriggerTime <= timeout) {
            timeout = Math.min(timeout * 2, maxTimeout);
        } else {
            timeout = minTimeout;
        }
        lastTriggerTime = now;
        if (!scheduled) {
            scheduled = true;
            handler.postDelayed(fire, timeout);
            L.logWithTag(3, "Throttle", name + " -> trigger scheduled in " + timeout + "ms");
        }
    }
}
