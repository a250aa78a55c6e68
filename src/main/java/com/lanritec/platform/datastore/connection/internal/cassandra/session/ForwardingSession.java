/*
 * Provides a driver Session that forwards each method unchanged to a wrapped session; the session
 * proxies extend it. Each forwarding method calls the delegate directly, never another method of
 * this class. So a subclass that changes prepareAsync(String) must also override prepare(String),
 * and one that changes close() must also override closeAsync(), as both proxies here do.
 */
package com.lanritec.platform.datastore.connection.internal.cassandra.session;

import com.datastax.driver.core.CloseFuture;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.RegularStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.ResultSetFuture;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.Statement;
import com.google.common.util.concurrent.ListenableFuture;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

/**
 * A session that hands every call on to the session it wraps; the proxies override what they
 * change.
 */
abstract class ForwardingSession implements Session {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Protected so that subclasses call the wrapped session directly, skipping their own
     * overrides.
     */
    protected final Session delegate;

    /**
     * Package-private, so only the proxies in this package can extend it.
     */
    ForwardingSession(Session delegate) {
        this.delegate = delegate;
    }

    @Override
    public String getLoggedKeyspace() {
        return delegate.getLoggedKeyspace();
    }

    @Override
    public Session init() {
        delegate.init();
        // Returns this proxy rather than what the delegate returns, so a caller chaining on init()
        // keeps the wrapping behaviour.
        return this;
    }

    @Override
    public ListenableFuture<Session> initAsync() {
        // The future is the delegate's own, so the session it completes with comes from the
        // delegate, not from this proxy.
        return delegate.initAsync();
    }

    @Override
    public ResultSet execute(String query) {
        return delegate.execute(query);
    }

    @Override
    public ResultSet execute(String query, Object... values) {
        return delegate.execute(query, values);
    }

    @Override
    public ResultSet execute(String query, Map<String, Object> values) {
        return delegate.execute(query, values);
    }

    @Override
    public ResultSet execute(Statement statement) {
        return delegate.execute(statement);
    }

    @Override
    public ResultSetFuture executeAsync(String query) {
        return delegate.executeAsync(query);
    }

    @Override
    public ResultSetFuture executeAsync(String query, Object... values) {
        return delegate.executeAsync(query, values);
    }

    @Override
    public ResultSetFuture executeAsync(String query, Map<String, Object> values) {
        return delegate.executeAsync(query, values);
    }

    @Override
    public ResultSetFuture executeAsync(Statement statement) {
        return delegate.executeAsync(statement);
    }

    @Override
    public PreparedStatement prepare(String query) {
        // Goes straight to the delegate and does not pass through this object's
        // prepareAsync(String).
        return delegate.prepare(query);
    }

    @Override
    public PreparedStatement prepare(RegularStatement statement) {
        return delegate.prepare(statement);
    }

    @Override
    public ListenableFuture<PreparedStatement> prepareAsync(String query) {
        return delegate.prepareAsync(query);
    }

    @Override
    public ListenableFuture<PreparedStatement> prepareAsync(RegularStatement statement) {
        return delegate.prepareAsync(statement);
    }

    @Override
    public CloseFuture closeAsync() {
        // Forwards with no hook; a subclass that needs to act on close overrides this and close()
        // separately.
        return delegate.closeAsync();
    }

    @Override
    public void close() {
        delegate.close();
    }

    @Override
    public boolean isClosed() {
        return delegate.isClosed();
    }

    @Override
    public Cluster getCluster() {
        return delegate.getCluster();
    }

    @Override
    public State getState() {
        return delegate.getState();
    }
}
