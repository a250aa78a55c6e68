/*
 * Wraps a CassandraSession for the stores of one run. MainCassandraKeyValueStore binds statements
 * from the shared container and sends reads straight to the session. Every write goes through
 * write, which either adds it to the calling thread's open batch or executes it at once. Batches
 * are per thread, so startBatch, the writes and endBatch must all run on one thread; meanwhile,
 * writes from other threads still run at once.
 */
package com.lanritec.dsm.dnode.impl.dataflow.state.cassandra;

import com.datastax.driver.core.BatchStatement;
import com.datastax.driver.core.BoundStatement;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.ResultSetFuture;
import com.datastax.driver.core.Statement;
import com.lanritec.dsm.dnode.api.dds.service.CassandraSession;

/**
 * Runs the statements of a run's key/value store table on the session. Writes made on a thread between the start
 * and the end of a batch go to Cassandra together when the batch ends.
 */
class CassandraKeyValueStoreHelper {

    private final CassandraSession session;
    private final CassandraPreparedStatementContainer statements;
    private final String storageId;
    /**
     * Holds each thread's open batch. It is null when the thread has none, and then write executes
     * at once.
     */
    private final ThreadLocal<BatchStatement> batch = new ThreadLocal<>();

    CassandraKeyValueStoreHelper(CassandraSession session, CassandraPreparedStatementContainer statements, String storageId) {
        this.session = session;
        this.statements = statements;
        this.storageId = storageId;
    }

    CassandraPreparedStatementContainer statements() {
        return statements;
    }

    String getStorageId() {
        return storageId;
    }

    BoundStatement bind(PreparedStatement statement, Object... values) {
        return session.createBoundStatement(statement).bind(values);
    }

    ResultSet read(Statement statement) {
        return session.execute(statement);
    }

    ResultSetFuture readAsync(Statement statement) {
        return session.executeAsync(statement);
    }

    /**
     * A write joins the thread's open batch, or runs at once when none is open.
     */
    void write(Statement statement) {
        BatchStatement open = batch.get();
        if (open != null) {
            open.add(statement);
        } else {
            session.execute(statement);
        }
    }

    /**
     * Starting again while a batch is open replaces that batch, and the writes already added to it
     * are never sent. UNLOGGED sends the writes together without the batch log, so they are not
     * applied as one atomic unit.
     */
    void startBatch() {
        batch.set(session.createBatchStatement(BatchStatement.Type.UNLOGGED));
    }

    /**
     * Sends the thread's batch and gives the number of writes it held.
     */
    int endBatch() {
        BatchStatement open = batch.get();
        // The batch is cleared before it is executed, so if execute fails the thread is still left
        // without a batch and its later writes run at once.
        batch.remove();
        if (open == null || open.size() == 0) {
            return 0;
        }
        session.execute(open);
        return open.size();
    }


    void truncate() {
        // Removes every row of every store of the run, not just the rows of one partition.
        session.execute(session.createSimpleStatement("TRUNCATE " + statements.getTable()));
    }
}
