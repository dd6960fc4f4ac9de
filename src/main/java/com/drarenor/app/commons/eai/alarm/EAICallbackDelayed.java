package com.drarenor.app.commons.eai.alarm;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * An eai callback awaiting its acknowledgement; its delay expires when the wait allowed for it is
 * over.
 */
public class EAICallbackDelayed implements Delayed {

    private final long expireNanos;

    public EAICallbackDelayed(long ackTimeoutMillis) {
        this.expireNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(ackTimeoutMillis);
    }

    @Override
    public long getDelay(TimeUnit unit) {
        return unit.convert(expireNanos - System.nanoTime(), TimeUnit.NANOSECONDS);
    }

    @Override
    public int compareTo(Delayed o) {
        return Long.compare(getDelay(TimeUnit.NANOSECONDS), o.getDelay(TimeUnit.NANOSECONDS));
    }
}
