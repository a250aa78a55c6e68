/*
 * Prepares Cassandra for the run's stores whenever the session changes. It gets the public API
 * from the thread's container, creates the keyspace under a lock with the configured data centres,
 * and then creates the table. Both steps are idempotent, so repeating them on every new session
 * leaves existing data in place. The keyspace must come first because the table is created inside
 * it.
 */
package com.lanritec.dsm.dnode.impl.dataflow.state.cassandra;

import com.lanritec.dsm.dnode.api.DdsKeyspace;
import com.lanritec.dsm.dnode.api.dds.service.CassandraSession;
import com.lanritec.dsm.dnode.api.dds.service.SessionChangeListener;
import com.lanritec.dsm.dnode.impl.cassandra.CassandraKeyspaceUtils;
import com.lanritec.dsm.dnode.impl.cassandra.CassandraSettingsProvider;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Makes sure that a run's key/value store table exists on every new Cassandra session: the keyspace is created when
 * missing, then the table, with leveled or size tiered compaction as the run asks.
 */
class KVSSessionChangedListener implements SessionChangeListener {

    private static final String LEVELED_COMPACTION = "LeveledCompactionStrategy";
    private static final String SIZE_TIERED_COMPACTION = "SizeTieredCompactionStrategy";

    private final CassandraKeyspaceUtils keyspaceUtils;
    private final String keyspace;
    private final String runId;
    private final boolean useLeveledCompaction;

    KVSSessionChangedListener(CassandraKeyspaceUtils keyspaceUtils, String keyspace, String runId, boolean useLeveledCompaction) {
        this.keyspaceUtils = keyspaceUtils;
        this.keyspace = keyspace;
        this.runId = runId;
        this.useLeveledCompaction = useLeveledCompaction;
    }

    @Override
    public void sessionChanged(CassandraSession session) {
        // This form takes the PublicAPI from the current thread's ThreadContainer; the
        // two-argument form lets a caller supply it.
        sessionChanged(ThreadContainer.get().getPublicAPI(), session);
    }

    void sessionChanged(PublicAPI tools, CassandraSession session) {
        CassandraSettingsProvider settings = new CassandraSettingsProvider();
        // Runs before the table statement, which needs the keyspace to exist.
        keyspaceUtils.createKeyspaceIfNotExistsWithLock(session, tools, new DdsKeyspace(keyspace),
                settings.getCassandraDataCenters(), settings.getCassandraDataCenter());
        // Named as CassandraKeyValueStoreFactory names it: every character of the run id outside A-Z, a-z and 0-9
        // becomes "_".
        String table = String.format("%s.\"stores_%s\"", keyspace, runId.replaceAll("[^A-Za-z0-9]", "_"));
        // Example: run id run-7.a gives table stores_run_7_a. The partition key (partition, kvs)
        // makes each store its own Cassandra partition, and key as the clustering column keeps a
        // store's rows sorted, which the range and first/last key queries rely on. IF NOT EXISTS
        // keeps an existing table together with its compaction setting.
        session.execute(session.createSimpleStatement(String.format(
                "CREATE TABLE IF NOT EXISTS %s (partition text, kvs blob, key blob, value blob, PRIMARY KEY ((partition, kvs), key))"
                        + " WITH compaction = {'class': '%s'}",
                table, useLeveledCompaction ? LEVELED_COMPACTION : SIZE_TIERED_COMPACTION)));
    }
}
