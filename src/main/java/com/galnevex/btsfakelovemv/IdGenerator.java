package com.galnevex.btsfakelovemv;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique while the app runs, for notifications and PendingIntent request
 * codes.
 */
public final class IdGenerator {

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int nextId() {
        return NEXT_ID.getAndIncrement();
    }
}
