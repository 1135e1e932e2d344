package net.mivorio.dev260045.app472735;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes and notification ids, a fresh one per call within the process. */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
