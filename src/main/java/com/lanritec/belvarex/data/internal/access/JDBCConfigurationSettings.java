package com.lanritec.belvarex.data.internal.access;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.DataSourcePurpose;
import com.lanritec.platform.datastore.connection.config.AccessConfiguration;
import com.lanritec.platform.datastore.connection.config.DataSourceConfiguration;
import com.lanritec.platform.datastore.connection.config.jdbc.JdbcAccessConfiguration;
import com.lanritec.platform.logicaldatastore.connection.config.ConfigurationMap;
import com.lanritec.platform.modules.PRModulesProvider;

public class JDBCConfigurationSettings {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final String BELVAREX_DB = "BelvaRex";

    private final ConfigurationMap configurationMap;

    @VisibleForTesting
    public JDBCConfigurationSettings(final ConfigurationMap configMap) {
        super();
        this.configurationMap = configMap;
    }

    public JDBCConfigurationSettings() {
        super();
        this.configurationMap = PRModulesProvider.get().getLogicalDataStore().getConfigMap();
    }

    /**
     * Fetches the useUDF configuration for a database.
     *
     * @param dbName the name of the database of interest
     *
     * @return true if the open using UDF setting is on for the database
     */
    public boolean getUDFConfig(final String dbName) {
        return readOpenUDFSetting(dbName);
    }

    /**
     * fetch the value of the OpenUsingUDF database configuration flag by dbname.
     *
     * @param dbName the data store name.
     * @return {@code true} if open using UDF is set; otherwise, return {@code false}.
     */
    private boolean readOpenUDFSetting(final String dbName) {
        AccessConfiguration accessConfigurationForDbName = configurationMap.getAccessConfigurationForDbName(dbName);

        boolean openUdfSetting = (accessConfigurationForDbName != null) && (accessConfigurationForDbName instanceof JdbcAccessConfiguration)
                                 ? ((JdbcAccessConfiguration) accessConfigurationForDbName).getOpenUsingUDF()
                                 : false;

        // If the setting is not on for the pegadata database, then look at the BelvaRex database configuration.
        if (!openUdfSetting && dbName.equalsIgnoreCase("pegadata")) {
            return readOpenUDFSetting(BELVAREX_DB);
        }

        return openUdfSetting;
    }

    /**
     * Fetch the value of the useQuotedColumnNames flag for a data source.
     *
     * @param dbName the name of the data source to look up
     * @return {@code true} if quoted column names should be used when communicating with the database.
     */
    public boolean useQuotedColumnNames(final String dbName) {
        ConfigurationMap configMap = PRModulesProvider.get().getLogicalDataStore().getConfigMap();
        String resolvedDbNameForConnection = configMap.resolveDbNameForConnectionConfiguration(dbName);
        DataSourceConfiguration newConfig = configMap.configForDbName(resolvedDbNameForConnection, DataSourcePurpose.STANDARD);
        // A missing configuration defaults to quoting column names.
        return (newConfig != null) ? newConfig.useQuotedColumnNames() : true;
    }

}
