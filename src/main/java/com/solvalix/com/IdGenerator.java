package com.solvalix.com;

import java.util.concurrent.atomic.AtomicInteger;

// Process-wide increasing ids (request codes of PendingIntents).
public final class IdGenerator
{
    private static final AtomicInteger counter = new AtomicInteger();

    private IdGenerator()
    {
    }

    public static int next()
    {
        // The first id is 1. Ids are not persisted, so each process starts again at 1.
        return counter.incrementAndGet();
    }
}
