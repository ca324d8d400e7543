/*
 * Hands out increasing ints from one shared counter, a new value on each call.
 */
package com.garvalix.alquranfull.quranmp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh request codes for PendingIntents (and ids for notifications), so that an older
 * PendingIntent with stale extras is never reused.
 */
public final class RequestCodes {
    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        // Atomic, so concurrent callers never get the same code; the first call returns 1000, the
        // next 1001.
        return NEXT.getAndIncrement();
    }
}
