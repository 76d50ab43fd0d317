package com.obtano.guccigangremix;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct ids for request codes and notifications.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger(0);

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
