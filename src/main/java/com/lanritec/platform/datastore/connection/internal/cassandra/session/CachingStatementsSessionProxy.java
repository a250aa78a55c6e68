/*
 * Wraps a driver session so that prepare(String) and prepareAsync(String) share one map from query
 * text to the pending or finished preparation future. prepare waits on prepareAsync, so both paths
 * go through the cache. prepare(RegularStatement) and every other call pass straight through
 * ForwardingSession.
 */
package com.lanritec.platform.datastore.connection.internal.cassandra.session;

import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.exceptions.DriverInternalError;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.Uninterruptibles;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;

/**
 * A session that prepares each query text once: the driver warns on, and pays a round trip for,
 * every repeated preparation of the same query. A preparation that fails is not kept, so the next
 * call tries again.
 */
public final class CachingStatementsSessionProxy extends ForwardingSession {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Holds futures, not statements, so concurrent callers with the same text share one
     * preparation in flight instead of each starting their own.
     */
    private final ConcurrentMap<String, ListenableFuture<PreparedStatement>> preparedStatements = new ConcurrentHashMap<>();

    private CachingStatementsSessionProxy(Session delegate) {
        super(delegate);
    }

    public static CachingStatementsSessionProxy create(Session session) {
        return new CachingStatementsSessionProxy(session);
    }

    @Override
    public PreparedStatement prepare(String query) {
        // As the driver's own prepare: the cause of a failure is thrown as it is.
        try {
            // Waits even if the thread is interrupted; Guava restores the interrupt flag
            // afterwards.
            return Uninterruptibles.getUninterruptibly(prepareAsync(query));
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            // A checked cause has no unchecked form to rethrow, so it is wrapped in the driver's
            // DriverInternalError.
            throw new DriverInternalError(cause);
        }
    }

    @Override
    public ListenableFuture<PreparedStatement> prepareAsync(String query) {
        // computeIfAbsent starts at most one preparation per text: two threads asking for the same
        // query get the same future and cost one round trip.
        ListenableFuture<PreparedStatement> future = preparedStatements.computeIfAbsent(query, q -> delegate.prepareAsync(q));
        // A callback is added on every call, not just the first; on a future that has already
        // failed, it runs at once on this thread.
        Futures.addCallback(future, new FutureCallback<PreparedStatement>() {
            @Override
            public void onSuccess(PreparedStatement result) {
            }

            @Override
            public void onFailure(Throwable t) {
                // Removes the entry only if it still maps to this future, so a newer retry stored
                // after the failure is kept.
                preparedStatements.remove(query, future);
            }
        }, MoreExecutors.directExecutor());
        return future;
    }
}
