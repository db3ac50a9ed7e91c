package com.meldetec.acc;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. A PendingIntent is matched without its extras, so
 * each one that carries its own extras needs a code of its own.
 */
public final class IdGenerator {

    // PendingIntents outlive the process; starting from the clock keeps a new process from
    // reusing the codes of an earlier one.
    private static final AtomicInteger nextId = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private IdGenerator() {
    }

    public static int next() {
        return nextId.incrementAndGet();
    }
}
