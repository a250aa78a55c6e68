/*
 * Manages the replication of decision data store keyspaces through a driver Session and the
 * cluster metadata it holds. Creation checks the metadata, then takes a cluster-wide lock through
 * ServiceHelper, checks again and issues CREATE KEYSPACE. Reading and altering both start from the
 * keyspace's replication map and fail when the keyspace is absent. Every replication clause is
 * built by replicationClause with the network topology strategy. The class is used through its
 * single shared instance.
 */
package com.lanritec.dsm.dnode.impl.cassandra;

import com.datastax.driver.core.KeyspaceMetadata;
import com.datastax.driver.core.Session;
import com.lanritec.dsm.dnode.api.DNodeException;
import com.lanritec.dsm.dnode.api.DdsKeyspace;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the decision data store keyspaces and reads and changes their replication. Keyspaces replicate with the
 * network topology strategy, with the keyspace's replication factor in each data center: the configured data
 * centers, or only the local one for a keyspace kept in the local data center.
 */
public class CassandraKeyspaceUtils {

    private static final Logger log = LoggerFactory.getLogger(CassandraKeyspaceUtils.class);
    private static final String NETWORK_TOPOLOGY_STRATEGY = "NetworkTopologyStrategy";
    private static final String REPLICATION_FACTOR = "replication_factor";
    private static final String CLASS = "class";

    /**
     * Stateless, so one shared instance serves every caller.
     */
    private static final CassandraKeyspaceUtils INSTANCE = new CassandraKeyspaceUtils();

    CassandraKeyspaceUtils() {
    }

    public static CassandraKeyspaceUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Creates the keyspace when it is missing. The check and the creation run under a cluster wide lock named after
     * the keyspace, so that nodes starting together do not create it twice with different settings.
     */
    public void createKeyspaceIfNotExistsWithLock(Session session, PublicAPI tools, DdsKeyspace keyspace,
            Set<String> dataCenters, String localDataCenter) {
        final String keyspaceName = keyspace.getConfiguredKeyspaceName();
        // The unlocked check spares the lock when the keyspace already exists.
        if (keyspaceExists(session, keyspaceName)) {
            return;
        }
        boolean executed = ServiceHelper.executeWithLock(tools, lockTools -> {
            // Checked again under the lock, because another node may have created the keyspace
            // since the first check.
            if (!keyspaceExists(session, keyspaceName)) {
                // A null or empty data center set falls back to the local data center alone, as do
                // local-only keyspaces.
                Set<String> replicatedDataCenters = keyspace.isLocalDataCenterOnly() || dataCenters == null || dataCenters.isEmpty()
                        ? Collections.singleton(localDataCenter) : dataCenters;
                Map<String, Integer> replication = new LinkedHashMap<>();
                for (String dataCenter : replicatedDataCenters) {
                    replication.put(dataCenter, keyspace.getReplicationFactor());
                }
                log.info("Creating keyspace [{}] with replication {}", keyspaceName, replication);
                // IF NOT EXISTS keeps the statement harmless should the keyspace appear between
                // the metadata check and the statement.
                session.execute(String.format("CREATE KEYSPACE IF NOT EXISTS %s WITH replication = %s",
                        keyspaceName, replicationClause(replication)));
            }
        }, "dds:keyspace:" + keyspaceName);
        // false means the lock was not obtained, so the keyspace may still be missing.
        if (!executed) {
            throw new DNodeException("Could not create keyspace %s: its lock was not obtained", keyspaceName);
        }
    }

    /**
     * The keyspace's replication factor in the local data center; for a keyspace that replicates without data
     * centers, its one replication factor.
     */
    public int getKeyspaceReplicationFactor(Session session, String keyspaceName) {
        Map<String, String> replication = replicationOf(session, keyspaceName);
        // Lookup order: the local data center's entry, then replication_factor, which a keyspace
        // without data centers has, then the first entry other than class. For example, {class:
        // NetworkTopologyStrategy, dc2: 2} with local dc1 gives 2.
        String value = replication.get(new CassandraSettingsProvider().getCassandraDataCenter());
        if (value == null) {
            value = replication.get(REPLICATION_FACTOR);
        }
        if (value == null) {
            for (Map.Entry<String, String> entry : replication.entrySet()) {
                if (!CLASS.equals(entry.getKey())) {
                    value = entry.getValue();
                    break;
                }
            }
        }
        if (value == null) {
            throw new DNodeException("Keyspace %s has no replication factor", keyspaceName);
        }
        // A value that is not an integer throws NumberFormatException.
        return Integer.parseInt(value);
    }

    /**
     * Sets the replication factor of every data center that the keyspace replicates to.
     */
    public void alterKeyspaceReplicationFactor(Session session, String keyspaceName, int replicationFactor) {
        Map<String, String> replication = replicationOf(session, keyspaceName);
        Map<String, Integer> altered = new LinkedHashMap<>();
        // Every data center already listed keeps its place and gets the new factor.
        for (String key : replication.keySet()) {
            if (!CLASS.equals(key) && !REPLICATION_FACTOR.equals(key)) {
                altered.put(key, replicationFactor);
            }
        }
        // A keyspace with only class and replication_factor gets the local data center instead,
        // and so moves to the network topology strategy.
        if (altered.isEmpty()) {
            altered.put(new CassandraSettingsProvider().getCassandraDataCenter(), replicationFactor);
        }
        log.info("Changing replication of keyspace [{}] to {}", keyspaceName, altered);
        session.execute(String.format("ALTER KEYSPACE %s WITH replication = %s", keyspaceName, replicationClause(altered)));
    }

    /**
     * Reads the driver's cached metadata, so a keyspace created elsewhere shows only once that
     * metadata is refreshed.
     */
    private static boolean keyspaceExists(Session session, String keyspaceName) {
        return session.getCluster().getMetadata().getKeyspace(keyspaceName) != null;
    }

    private static Map<String, String> replicationOf(Session session, String keyspaceName) {
        KeyspaceMetadata metadata = session.getCluster().getMetadata().getKeyspace(keyspaceName);
        if (metadata == null) {
            throw new DNodeException("Keyspace %s does not exist", keyspaceName);
        }
        return metadata.getReplication();
    }

    /**
     * For example, {dc1=3, dc2=2} gives {'class': 'NetworkTopologyStrategy', 'dc1': 3, 'dc2': 2}.
     * A quote inside a name is doubled, as CQL literals require.
     */
    private static String replicationClause(Map<String, Integer> factorsByDataCenter) {
        StringBuilder clause = new StringBuilder("{'").append(CLASS).append("': '").append(NETWORK_TOPOLOGY_STRATEGY).append('\'');
        for (Map.Entry<String, Integer> entry : factorsByDataCenter.entrySet()) {
            clause.append(", '").append(entry.getKey().replace("'", "''")).append("': ").append(entry.getValue());
        }
        return clause.append('}').toString();
    }
}
