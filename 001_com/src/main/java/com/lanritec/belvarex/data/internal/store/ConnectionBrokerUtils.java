/*
 * Converts and filters data source configuration between the older
 * DataStoreConfiguration/DataSourceIdentity types and the platform connection-config types.
 * filterConfigsByIdentity narrows a key-to-config map to standard-purpose entries with a given
 * identity. oldToNewIdentity maps an RDBMS identity onto a URL-based or JNDI-based platform
 * identity. mergeOldAndNewConfigs appends old configs that the new list lacks. The methods share
 * no state and can be called in any order.
 */
package com.lanritec.belvarex.data.internal.store;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.DataSourcePurpose;
import com.lanritec.platform.datastore.connection.config.DataSourceConfiguration;
import com.lanritec.platform.datastore.connection.config.jdbc.JndiDataSourceIdentity;
import com.lanritec.platform.datastore.connection.config.jdbc.UrlDataSourceIdentityImpl;
import com.lanritec.platform.logicaldatastore.connection.config.DataSourceConfigurationKey;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectionBrokerUtils {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final static LogHelper oLog = new LogHelper(ConnectionBrokerUtils.class);

    /**
     * The result is keyed by data admin DB name, so when two matching keys share a name, the entry
     * iterated last wins. ConcurrentHashMap rejects null, so a null name or config throws
     * NullPointerException.
     */
    public Map<String, DataSourceConfiguration> filterConfigsByIdentity(
            Map<DataSourceConfigurationKey, DataSourceConfiguration> configs,
            com.lanritec.platform.datastore.connection.config.DataSourceIdentity identity) {
        Map<String, DataSourceConfiguration> filteredConfigs = new ConcurrentHashMap<>();
        for (Map.Entry<DataSourceConfigurationKey, DataSourceConfiguration> config : configs.entrySet()) {
            if (config.getValue().identity().equals(identity)) {
                if (config.getKey().getDataSourcePurpose().equals(DataSourcePurpose.STANDARD)) {
                    filteredConfigs.put(config.getKey().getDataAdminDbName(), config.getValue());
                }
            }
        }
        return filteredConfigs;
    }

    public com.lanritec.platform.datastore.connection.config.DataSourceIdentity oldToNewIdentity(DataSourceIdentity identity) {
        // Only the two RDBMS types are mapped, and any other type falls through to the
        // IllegalStateException. A null URL is only logged, and the URL identity is still built
        // with it.
        if (identity.getType().equals(DataStoreType.RDBMS_VIA_URL)) {
            if (identity.getURL() == null) {
                oLog.error("URL for DataSourceIdentity should not be null. Username: " + identity.getUserName());
            }
            return new UrlDataSourceIdentityImpl(identity.getURL(), identity.getUserName());
        } else if (identity.getType().equals(DataStoreType.RDBMS_VIA_DATA_SOURCE)) {
            return new JndiDataSourceIdentity(identity.getDataSourceJNDIName());
        }
        throw new IllegalStateException("Data store type is not RDBMS.");
    }

    /**
     * Add configs from old configs list to new configs list, only if new configs list doesn't have them.
     * The new configs list is modified and returned.
     */
    public List<DataStoreConfiguration> mergeOldAndNewConfigs(
            List<DataStoreConfiguration> oldConfigs,
            List<DataStoreConfiguration> newConfigs) {
        // Membership is decided by text: an old config is skipped when its toString appears
        // anywhere inside the new list's toString. That text is taken once before the loop, so
        // configs appended here are not compared, and two equal old configs are both appended.
        String newConfigsAsString = newConfigs.toString();
        List<DataStoreConfiguration> mergedConfigs = newConfigs;
        for (DataStoreConfiguration dsc : oldConfigs) {
            if (!newConfigsAsString.contains(dsc.toString())) {
                mergedConfigs.add(dsc);
            }
        }
        return mergedConfigs;
    }
}
