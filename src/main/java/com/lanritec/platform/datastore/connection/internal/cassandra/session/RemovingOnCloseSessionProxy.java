/*
 * Wraps a session so that closing it, by close() or by closeAsync(), calls the ConnectionRemover
 * before the delegate starts to close.
 */
package com.lanritec.platform.datastore.connection.internal.cassandra.session;

import com.datastax.driver.core.CloseFuture;
import com.datastax.driver.core.Session;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A session that, when closed, first removes its connection from the manager that keeps it, so
 * that no caller is handed a closed session.
 */
public final class RemovingOnCloseSessionProxy extends ForwardingSession {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final ConnectionRemover remover;

    private RemovingOnCloseSessionProxy(Session delegate, ConnectionRemover remover) {
        super(delegate);
        this.remover = remover;
    }

    public static RemovingOnCloseSessionProxy create(Session session, ConnectionRemover remover) {
        return new RemovingOnCloseSessionProxy(session, remover);
    }

    @Override
    public CloseFuture closeAsync() {
        // Removal comes first; if remove throws, the delegate is not closed.
        remover.remove();
        return delegate.closeAsync();
    }

    @Override
    public void close() {
        // Same order as closeAsync; a second close calls remove again.
        remover.remove();
        delegate.close();
    }
}
