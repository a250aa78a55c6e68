/*
 * Builds a BaseDatabaseDetails for the base-table database by combining the engine's
 * BaseDBConnInfo with the connection manager's metadata. The connection info is validated first,
 * and then the database configuration and its metadata must be present. A DatabaseException
 * "NoDataBase" or "NoConnection" reports which of these two checks failed. On success, every
 * detail is copied into a new BaseDatabaseDetailsImpl.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.BaseDBConnInfo;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabaseConfiguration;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.BaseDatabaseDetails;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseInformation;

/**
 * <p>
 * Title:Obtain Database connection details of the base table database
 * </p>
 * 
 */

public class BaseTableDBInfo {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Obtain Database details from the base DB connection info.
     */

    public BaseDatabaseDetails getBaseTableDBInfo() throws DatabaseException {
        // Created before validation; if either check throws, this object is discarded unfilled.
        BaseDatabaseDetailsImpl baseDbInfo = new BaseDatabaseDetailsImpl();
        // Throws "NoDataBase" before the configuration or connection manager is looked at.
        BaseDBConnInfo dbConnInfo = validateAndGetBaseDBConnInfo();
        DatabaseConfiguration dbConfig = dbConnInfo.getDatabaseConfiguration();
        // validate the connection
        ConnectionManager connectionManager = PREngineProvider.getData().getConnectionManager();

        // Passes only if the configuration, its name, the connection manager and its metadata for
        // that name are all non-null; getDBMetaInfo is called again below to keep the result.
        if (!(dbConfig == null || dbConfig.getName() == null) && (null != connectionManager && null != connectionManager.getDBMetaInfo(dbConfig.getName()))) {
            String baseDBName = dbConfig.getName();
            DatabaseInformation databaseInformation = connectionManager.getDBMetaInfo(baseDBName);
            baseDbInfo.setBaseDBName(baseDBName);
            baseDbInfo.setDbInfo(databaseInformation);
            baseDbInfo.setDbJndiName(dbConfig.getJNDIName());
            baseDbInfo.setDbURL(dbConfig.getURL());
            baseDbInfo.setDbUserName(dbConfig.getUserName());
            // Calling equals on the constant means a null mechanism leaves isDataSource false.
            if (DatabaseConfiguration.ConnectionMechanism.oDataSource.equals(dbConfig.getConnectionMechanism())) {
                baseDbInfo.setDataSource(true);
            }
            baseDbInfo.setJdbcProps(dbConfig.getJDBCProperties());
            // These three values come from the connection info rather than the configuration.
            baseDbInfo.setDbConnectURL(dbConnInfo.getDbUrl());
            baseDbInfo.setDbConnectUser(dbConnInfo.getDbConnUser());
            baseDbInfo.setDbSchemaName(dbConnInfo.getSchemaName());
        }
        else {
            throw new DatabaseException("NoConnection");
        }
        return baseDbInfo;
    }

    private BaseDBConnInfo validateAndGetBaseDBConnInfo() throws DatabaseException {
        BaseDBConnInfo dbConnInfo = PREngineProvider.getData().ctorBaseDBConnInfo(2);
        // Any one of the three failures (no info, no base table or no connection) gives the same
        // "NoDataBase" error.
        if (null == dbConnInfo || !dbConnInfo.hasBaseTable() || !dbConnInfo.hasConnection()) {
            throw new DatabaseException("NoDataBase");
        }
        return dbConnInfo;
    }

}
