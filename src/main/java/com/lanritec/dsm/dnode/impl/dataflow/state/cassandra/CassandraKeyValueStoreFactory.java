/*
 * Creates per-partition Cassandra-backed byte-array key-value stores for one run, all sharing a
 * lazily built helper that holds the session and prepared statements for the table
 * keyspace."stores_<sanitized run id>". Construction registers a session-changed listener with the
 * session cache and then calls it once with the current session; a failure in that call is only
 * logged. getInstanceIfExists builds a factory only when the run's table already appears in the
 * cluster metadata. The static clearStorage and deleteStorage truncate or drop a run's table by
 * name without needing an instance, and getStore caches one store per partition under the instance
 * lock.
 */
package com.lanritec.dsm.dnode.impl.dataflow.state.cassandra;

import com.datastax.driver.core.KeyspaceMetadata;
import com.datastax.driver.core.TableMetadata;
import com.google.common.annotations.VisibleForTesting;
import com.lanritec.dsm.dnode.api.DdsKeyspace;
import com.lanritec.dsm.dnode.api.dataflow.state.KeyValueStoreFactory;
import com.lanritec.dsm.dnode.api.dataflow.state.KeyValueStoreFactoryParams;
import com.lanritec.dsm.dnode.api.dataflow.state.MainKeyValueStore;
import com.lanritec.dsm.dnode.api.dds.service.CassandraSession;
import com.lanritec.dsm.dnode.api.dds.service.CassandraSessionCache;
import com.lanritec.dsm.dnode.impl.cassandra.CassandraKeyspaceUtils;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CassandraKeyValueStoreFactory extends KeyValueStoreFactory<byte[], byte[]> {

    private static final Logger LOGGER = LoggerFactory.getLogger(CassandraKeyValueStoreFactory.class);
    /**
     * Table-name prefix: the physical table is the quoted name "<prefix>_<sanitized run id>"
     * inside the configured keyspace.
     */
    public static final String COLUMN_FAMILY = "stores";
    private static final String LEVELED_COMPACTION = "LeveledCompactionStrategy";
    private static final String SIZE_TIERED_COMPACTION = "SizeTieredCompactionStrategy";
    private final String keyspace;
    /**
     * Partition id to store cache, read and written only inside the synchronized getStore, so a
     * partition always maps to one store per factory.
     */
    private final Map<String, MainCassandraKeyValueStore> mainStoreMap = new HashMap<>();
    private final CassandraSessionCache cassandraSessionCache;
    private final KVSSessionChangedListener sessionChangedListener;
    /**
     * Built on first use by getStore or clear, then reused by every partition store and by
     * truncation.
     */
    private CassandraKeyValueStoreHelper keyValueStoreHelper;

    /**
     * Production path: the PublicAPI is resolved from the current thread's container and the
     * keyspace from the params' category, both through suppliers called once in the delegated
     * constructor.
     */
    public CassandraKeyValueStoreFactory(KeyValueStoreFactoryParams params) {
        this(
            params,
            () -> ThreadContainer.get().getPublicAPI(),
            () -> new DdsKeyspace(params.getCategory()),
            CassandraSessionCache.getInstance(),
            CassandraKeyspaceUtils.getInstance()
        );
    }

    /**
     * The keyspace is resolved first because the listener needs it, and the listener needs runId,
     * which the superclass constructor has already set.
     */
    @VisibleForTesting
    CassandraKeyValueStoreFactory(
        KeyValueStoreFactoryParams params,
        Supplier<PublicAPI> toolsSupplier,
        Supplier<DdsKeyspace> keyspaceSupplier,
        CassandraSessionCache cassandraSessionCache,
        CassandraKeyspaceUtils cassandraKeyspaceUtils
    ) {
        super(params.getKvsName());
        // Resolved once, so later configuration changes do not affect this instance's table names.
        this.keyspace = keyspaceSupplier.get().getConfiguredKeyspaceName();
        this.cassandraSessionCache = cassandraSessionCache;
        this.sessionChangedListener = new KVSSessionChangedListener(
            cassandraKeyspaceUtils,
            this.keyspace,
            this.runId,
            params.isUseLeveledCompaction()
        );
        // Registered before the immediate call below, so session changes after this point still
        // reach the listener even if the first call fails.
        cassandraSessionCache.addSessionChangedListener(sessionChangedListener);
        try {
            sessionChangedListener.sessionChanged(toolsSupplier.get(), cassandraSessionCache.getSession());
        } catch (Exception e) {
            LOGGER.error(String.format("Unable to determine if cassandra table [%s.%s] exists", keyspace, COLUMN_FAMILY), e);
        }
    }

    /**
     * The keyspace name is computed eagerly for the metadata lookup, while the suppliers are only
     * used if a factory is actually built.
     */
    public static Optional<CassandraKeyValueStoreFactory> getInstanceIfExists(KeyValueStoreFactoryParams params) {
        return getInstanceIfExists(
            params,
            CassandraSessionCache.getInstance(),
            new DdsKeyspace(params.getCategory()).getConfiguredKeyspaceName(),
            () -> new DdsKeyspace(params.getCategory()),
            () -> ThreadContainer.get().getPublicAPI(),
            CassandraKeyspaceUtils.getInstance()
        );
    }

    // Mostly here for unit tests
    @VisibleForTesting
    static Optional<CassandraKeyValueStoreFactory> getInstanceIfExists(
        KeyValueStoreFactoryParams params,
        CassandraSessionCache cassandraSessionCache,
        String ddsKeyspace,
        Supplier<DdsKeyspace> ddsKeyspaceSupplier,
        Supplier<PublicAPI> publicAPISupplier,
        CassandraKeyspaceUtils keyspaceUtils
    ) {
        return getKvsFactory(params, cassandraSessionCache, ddsKeyspace, ddsKeyspaceSupplier, publicAPISupplier, keyspaceUtils);
    }

    /**
     * The lookup uses the driver's cluster metadata, so a missing keyspace or a missing table both
     * give an empty result. Any exception, including from getSession, is wrapped in
     * PRRuntimeException. Example: kvs name "my-store.v2" is looked up as the table
     * "stores_my_store_v2".
     */
    private static Optional<CassandraKeyValueStoreFactory> getKvsFactory(
        KeyValueStoreFactoryParams params,
        CassandraSessionCache cassandraSessionCache,
        String keyspaceName,
        Supplier<DdsKeyspace> ddsKeyspaceSupplier,
        Supplier<PublicAPI> publicAPISupplier,
        CassandraKeyspaceUtils keyspaceUtils
    ) {
        try {
            CassandraSession session = cassandraSessionCache.getSession();
            KeyspaceMetadata keyspaceMetadata = session.getCluster().getMetadata().getKeyspace(keyspaceName);
            TableMetadata tableMetadata = null;
            if (keyspaceMetadata != null) {
                // the table name must be enclosed in quotes, otherwise the cassandra library does not parse mixed case correctly
                tableMetadata = keyspaceMetadata.getTable("\"stores_" + changeDisallowedToUnderscores(params.getKvsName())+ "\"");
            }
            if (tableMetadata != null) {
                return Optional.of(new CassandraKeyValueStoreFactory(params, publicAPISupplier, ddsKeyspaceSupplier, cassandraSessionCache, keyspaceUtils));
            }
            return Optional.empty();
        } catch (Exception e) {
            throw new PRRuntimeException("Could not check for existing CassandraKeyValueStoreFactory", e);
        }
    }

    /**
     * Synchronized so concurrent callers asking for the same partition get the same store; the
     * first call also triggers creation of the shared helper.
     */
    @Override
    public synchronized MainKeyValueStore<byte[], byte[]> getStore(String partitionId) {
        MainCassandraKeyValueStore mainStore = mainStoreMap.get(partitionId);
        if (mainStore == null) {
            mainStore = new MainCassandraKeyValueStore(getKeyValueStoreHelper(), partitionId);
            mainStoreMap.put(partitionId, mainStore);
        }
        return mainStore;
    }

    /**
     * One helper per factory: all partitions share a single session and prepared-statement
     * container. Example label: keyspace "ks" and run id "run-1" give Cassandra:ks."stores_run_1".
     */
    private CassandraKeyValueStoreHelper getKeyValueStoreHelper() {
        if (keyValueStoreHelper == null) {
            CassandraSession session = cassandraSessionCache.getSession();
            String runIdWithoutDisallowed = changeDisallowedToUnderscores(runId);
            CassandraPreparedStatementContainer cassandraPreparedStatementContainer = new CassandraPreparedStatementContainer(session, keyspace, COLUMN_FAMILY, runIdWithoutDisallowed);
            keyValueStoreHelper = new CassandraKeyValueStoreHelper(session, cassandraPreparedStatementContainer, String.format("Cassandra:%s.\"%s_%s\"", keyspace, COLUMN_FAMILY, runIdWithoutDisallowed));
        }
        return keyValueStoreHelper;
    }

    /**
     * Replaces each character outside ASCII letters and digits with one underscore, keeping the
     * length. For example, "a.b-c" becomes "a_b_c", so "a-b" and "a.b" produce the same name; a
     * null value throws NullPointerException.
     */
    public static String changeDisallowedToUnderscores(String value) {
        return value.replaceAll("[^A-Za-z0-9]", "_");
    }

    /**
     * Static and instance-free: uses the singleton session cache and maps the given keyspace
     * argument through DdsKeyspace. Returns true only if TRUNCATE ran without an exception; any
     * failure yields false and a debug log.
     */
    public static boolean clearStorage(String keyspace, String runId) {
        try {
            CassandraSession session = CassandraSessionCache.getInstance().getSession();
            session.execute(String.format("TRUNCATE %s.\"%s_%s\"", new DdsKeyspace(keyspace).getConfiguredKeyspaceName(), COLUMN_FAMILY, changeDisallowedToUnderscores(runId)));
            return true;
        } catch (Exception e) {
            //Sometimes another node may have cleared the store, so just log and continue
            LOGGER.debug("Could not truncate KVS storage...probably because it was cleared by another node: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Drops the run's table with IF EXISTS; every exception is logged at debug level and
     * swallowed, so callers get no signal of failure.
     */
    public static void deleteStorage(String keyspace, String runId) {
        try {
            CassandraSession session = CassandraSessionCache.getInstance().getSession();
            session.execute(String.format("DROP TABLE IF EXISTS %s.\"%s_%s\"", new DdsKeyspace(keyspace).getConfiguredKeyspaceName(), COLUMN_FAMILY, changeDisallowedToUnderscores(runId)));
        } catch (Exception e) {
            //Sometimes another node may have cleared the store, so just log and continue
            LOGGER.debug("Could not delete KVS storage...probably because it was cleared by another node: {}", e.getMessage());
        }
    }

    @Override
    public void clear() {
        // Creates the helper first if no store has been requested yet.
        getKeyValueStoreHelper().truncate();
    }

}
