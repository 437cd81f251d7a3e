/*
 * Concurrent callers each get a distinct code from one atomic counter, starting at 1001.
 */
package com.Allelor.Sounds.Notification.Effects.Music.Ringtones;

import java.util.concurrent.atomic.AtomicInteger;

final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {}

    static int next() {
        return last.incrementAndGet();
    }
}
