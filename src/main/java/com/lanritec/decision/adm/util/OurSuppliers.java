package com.lanritec.decision.adm.util;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Customization of guava {@link com.google.common.base.Suppliers}
 */
public class OurSuppliers {

    /**
     * Returns a supplier that caches the instance supplied by the delegate and removes the cached value after the
     * specified time has passed. Subsequent calls to {@code get()} return the cached value if the expiration time has
     * not passed. After the expiration time, a new value is retrieved, cached, and returned.
     *
     * <p>The returned supplier is thread-safe. The actual memoization does not happen when the underlying
     * delegate throws an exception.
     *
     * <p>When the underlying delegate throws an exception then this memoizing supplier will keep
     * delegating calls until it returns valid data.
     *
     */
    public static <T> MemoizedSupplier<T> memoize(long time, TimeUnit unit, Supplier<T> supplier) {
        return new MemoizedSupplier<T>(supplier, time, unit);
    }

    private OurSuppliers() {
    }

    public static class MemoizedSupplier<T> implements Supplier<T> {
        final Supplier<T> delegate;
        final long durationNanos;
        transient volatile T value;
        // The special value 0 means "not yet initialized".
        transient volatile long expirationNanos;

        MemoizedSupplier(Supplier<T> delegate, long duration, TimeUnit unit) {
            this.delegate = Preconditions.checkNotNull(delegate);
            // Example: 2 seconds becomes 2,000,000,000 ns.
            this.durationNanos = unit.toNanos(duration);
            Preconditions.checkArgument(duration > 0);
        }

        @Override
        public T get() {
            // Another variant of Double Checked Locking.
            //
            // We use two volatile reads.  We could reduce this to one by
            // putting our fields into a holder class, but (at least on x86)
            // the extra memory consumption and heap access required probably
            // offsets the cost of the initialization check.
            long nanos = expirationNanos;
            final long now = System.nanoTime();
            // The subtraction compares nanoTime values in a way that stays correct across numeric
            // overflow, unlike comparing now with nanos directly.
            if (nanos == 0 || (now - nanos) >= 0) {
                synchronized (this) {
                    // If another thread refreshed while this one waited for the lock, the field no
                    // longer equals the local copy and the fresh value is returned without calling
                    // the delegate again.
                    if (nanos == expirationNanos) {  // recheck for lost race
                        // If the delegate throws, neither field changes, so the next call tries
                        // again.
                        final T t = delegate.get();
                        value = t;
                        nanos = now + durationNanos;
                        // In the very unlikely event that nanos is 0,
                        // set it to 1; no one will notice 1 ns of tardiness.
                        expirationNanos = (nanos == 0) ? 1 : nanos;
                        return t;
                    }
                }
            }
            return value;
        }

        /**
         * Resetting to 0 forces the next get to call the delegate.
         */
        public void expire() {
            expirationNanos = 0;
        }

        @Override
        public String toString() {
            // This is a little strange if the unit the user provided was not NANOS,
            // but we don't want to store the unit just for toString
            return MoreObjects.toStringHelper(getClass())
                    .add("Memoize duration in nanos", durationNanos)
                    .toString();
        }

    }
}
