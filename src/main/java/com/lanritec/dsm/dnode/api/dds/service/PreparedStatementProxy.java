/*
 * Prepares its query lazily on first use and forwards every PreparedStatement call to that
 * preparation. Each setter records its value in a field before applying it. After invalidate
 * clears the preparation, the next call of any kind prepares again and replays the recorded
 * settings. prepared(), invalidate and all setters synchronize on this object, and getters go
 * through prepared(), so a call never sees a preparation whose settings are only partly applied.
 * getQueryString alone never prepares.
 */
package com.lanritec.dsm.dnode.api.dds.service;

import com.datastax.driver.core.BoundStatement;
import com.datastax.driver.core.CodecRegistry;
import com.datastax.driver.core.ColumnDefinitions;
import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.PreparedId;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.policies.RetryPolicy;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * A statement prepared on the cache's current session when first used, and prepared again after
 * the session was invalidated; the settings made on it are kept and given to each preparation.
 */
class PreparedStatementProxy implements PreparedStatement {

    private final CassandraSessionCache.SessionProxy sessionProxy;
    private final String query;
    /**
     * Null until first use and again after invalidate; it is written only while this object's lock
     * is held.
     */
    private volatile PreparedStatement prepared;

    /**
     * These fields hold the settings made through the setters. Null means never set, so a fresh
     * preparation keeps the driver's default for that setting.
     */
    private ConsistencyLevel consistencyLevel;
    private ConsistencyLevel serialConsistencyLevel;
    private ByteBuffer[] routingKey;
    private Boolean tracing;
    private RetryPolicy retryPolicy;
    private Map<String, ByteBuffer> outgoingPayload;
    private Boolean idempotent;

    PreparedStatementProxy(CassandraSessionCache.SessionProxy sessionProxy, String query) {
        this.sessionProxy = sessionProxy;
        this.query = query;
    }

    /**
     * The session's preparation of the query, made when there is none.
     */
    private synchronized PreparedStatement prepared() {
        // Only the first call after construction or after invalidate prepares; later calls return
        // the cached statement.
        if (prepared == null) {
            // Prepares through access$500 on sessionProxy, then applies each recorded setting that
            // is non-null, in this fixed order.
            PreparedStatement statement = CassandraSessionCache.SessionProxy.access$500(sessionProxy).prepare(query);
            if (consistencyLevel != null) {
                statement.setConsistencyLevel(consistencyLevel);
            }
            if (serialConsistencyLevel != null) {
                statement.setSerialConsistencyLevel(serialConsistencyLevel);
            }
            if (routingKey != null) {
                statement.setRoutingKey(routingKey);
            }
            if (tracing != null) {
                // tracing is a Boolean and not a boolean, so an unset value leaves the driver's
                // tracing default in place instead of forcing tracing off.
                if (tracing) {
                    statement.enableTracing();
                } else {
                    statement.disableTracing();
                }
            }
            if (retryPolicy != null) {
                statement.setRetryPolicy(retryPolicy);
            }
            if (outgoingPayload != null) {
                statement.setOutgoingPayload(outgoingPayload);
            }
            if (idempotent != null) {
                statement.setIdempotent(idempotent);
            }
            // The statement is stored only after all settings are applied; callers waiting on the
            // lock then get the fully configured statement.
            prepared = statement;
        }
        return prepared;
    }

    /**
     * Drops the preparation, which belonged to a session that is gone.
     */
    synchronized void invalidate() {
        // The setting fields are kept, so they carry over to the next preparation.
        prepared = null;
    }

    @Override
    public ColumnDefinitions getVariables() {
        return prepared().getVariables();
    }

    @Override
    public BoundStatement bind(Object... values) {
        return prepared().bind(values);
    }

    @Override
    public BoundStatement bind() {
        return prepared().bind();
    }

    @Override
    public synchronized PreparedStatement setRoutingKey(ByteBuffer routingKey) {
        // A single key is stored as a one-element array, so the replay in prepared() can use the
        // varargs setter for both overloads.
        this.routingKey = new ByteBuffer[]{routingKey};
        // The field is set before prepared(). When this call triggers the first preparation, the
        // new value is already replayed, and the explicit set that follows repeats it without
        // harm.
        prepared().setRoutingKey(routingKey);
        return this;
    }

    @Override
    public synchronized PreparedStatement setRoutingKey(ByteBuffer... routingKeyComponents) {
        this.routingKey = routingKeyComponents;
        prepared().setRoutingKey(routingKeyComponents);
        return this;
    }

    @Override
    public ByteBuffer getRoutingKey() {
        // Getters read from the preparation and not from the recorded fields, so they report the
        // driver's value for any setting that was never made.
        return prepared().getRoutingKey();
    }

    @Override
    public synchronized PreparedStatement setConsistencyLevel(ConsistencyLevel consistency) {
        this.consistencyLevel = consistency;
        prepared().setConsistencyLevel(consistency);
        return this;
    }

    @Override
    public ConsistencyLevel getConsistencyLevel() {
        return prepared().getConsistencyLevel();
    }

    @Override
    public synchronized PreparedStatement setSerialConsistencyLevel(ConsistencyLevel serialConsistency) {
        this.serialConsistencyLevel = serialConsistency;
        prepared().setSerialConsistencyLevel(serialConsistency);
        return this;
    }

    @Override
    public ConsistencyLevel getSerialConsistencyLevel() {
        return prepared().getSerialConsistencyLevel();
    }

    @Override
    public String getQueryString() {
        // Returns the stored query without preparing, so it works before first use and after
        // invalidate.
        return query;
    }

    @Override
    public String getQueryKeyspace() {
        return prepared().getQueryKeyspace();
    }

    @Override
    public synchronized PreparedStatement enableTracing() {
        // Both tracing setters write the same field, so a re-preparation keeps whichever of enable
        // or disable was called last.
        this.tracing = Boolean.TRUE;
        prepared().enableTracing();
        return this;
    }

    @Override
    public synchronized PreparedStatement disableTracing() {
        this.tracing = Boolean.FALSE;
        prepared().disableTracing();
        return this;
    }

    @Override
    public boolean isTracing() {
        return prepared().isTracing();
    }

    @Override
    public synchronized PreparedStatement setRetryPolicy(RetryPolicy policy) {
        this.retryPolicy = policy;
        prepared().setRetryPolicy(policy);
        return this;
    }

    @Override
    public RetryPolicy getRetryPolicy() {
        return prepared().getRetryPolicy();
    }

    @Override
    public PreparedId getPreparedId() {
        return prepared().getPreparedId();
    }

    @Override
    public Map<String, ByteBuffer> getIncomingPayload() {
        return prepared().getIncomingPayload();
    }

    @Override
    public Map<String, ByteBuffer> getOutgoingPayload() {
        return prepared().getOutgoingPayload();
    }

    @Override
    public synchronized PreparedStatement setOutgoingPayload(Map<String, ByteBuffer> payload) {
        // The map is kept by reference in the field, and that same reference is replayed on
        // re-preparation.
        this.outgoingPayload = payload;
        prepared().setOutgoingPayload(payload);
        return this;
    }

    @Override
    public CodecRegistry getCodecRegistry() {
        return prepared().getCodecRegistry();
    }

    @Override
    public synchronized PreparedStatement setIdempotent(Boolean idempotent) {
        // A null argument counts as unset: after re-preparation setIdempotent is not replayed, and
        // the driver's default applies.
        this.idempotent = idempotent;
        prepared().setIdempotent(idempotent);
        return this;
    }

    @Override
    public Boolean isIdempotent() {
        return prepared().isIdempotent();
    }
}
