package com.lorviDor;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so that each new PendingIntent is distinct from older ones, which
 * outlive the process: the count starts from the clock.
 */
public final class IdGenerator {

    /**
     * Only the low 32 bits of the clock are kept, so the first id may be negative.
     */
    private static final AtomicInteger lastId = new AtomicInteger((int) System.currentTimeMillis());

    private IdGenerator() {
    }

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
