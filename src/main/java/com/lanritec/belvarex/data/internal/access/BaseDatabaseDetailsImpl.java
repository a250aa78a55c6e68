/*
 * A plain mutable holder for base-table database connection details, exposed read-only through the
 * BaseDatabaseDetails interface. BaseTableDBInfo is the caller shown here: it creates one
 * instance, calls the setters once with values from the database configuration and the connection
 * info, and hands it back. Each getter returns exactly what its setter last stored, with no
 * validation or defaulting beyond Java's own field defaults.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.pub.database.BaseDatabaseDetails;
import com.lanritec.belvarex.pub.database.DatabaseInformation;

import java.util.Properties;

public class BaseDatabaseDetailsImpl implements BaseDatabaseDetails {
    private DatabaseInformation dbInfo;
    /**
     * Defaults to false; BaseTableDBInfo sets it to true only when the configured connection
     * mechanism is oDataSource and never sets it back.
     */
    private boolean isDataSource;
    private String baseDBName;
    /**
     * Stored by reference, so changes made through the returned Properties show up in this holder;
     * stays null until set.
     */
    private Properties jdbcProps = null;
    private String dbJndiName;
    /**
     * dbURL and dbUserName come from the DatabaseConfiguration, while dbConnectURL and
     * dbConnectUser come from BaseDBConnInfo, so the two pairs can differ.
     */
    private String dbURL;
    private String dbUserName;
    private String connectionMechanism;
    private String dbConnectURL;
    private String dbConnectUser;
    private String dbSchemaName;

    @Override
    public boolean isDataSource() {
        return isDataSource;
    }

    /**
     * Accepts any value without checks; callers decide when a data source is in use.
     */
    public void setDataSource(boolean aIsDataSource) {
        isDataSource = aIsDataSource;
    }

    @Override
    public DatabaseInformation getDbInfo() {
        return dbInfo;
    }

    public void setDbInfo(DatabaseInformation aDbInfo) {
        dbInfo = aDbInfo;
    }

    @Override
    public String getBaseDBName() {
        return baseDBName;
    }

    public void setBaseDBName(String aBaseDBName) {
        baseDBName = aBaseDBName;
    }

    @Override
    public Properties getJdbcProps() {
        return jdbcProps;
    }

    public void setJdbcProps(Properties aJdbcProps) {
        jdbcProps = aJdbcProps;
    }

    @Override
    public String getDbJndiName() {
        return dbJndiName;
    }

    public void setDbJndiName(String aDbJndiName) {
        dbJndiName = aDbJndiName;
    }

    @Override
    public String getDbURL() {
        return dbURL;
    }

    public void setDbURL(String aDbURL) {
        dbURL = aDbURL;
    }

    @Override
    public String getDbUserName() {
        return dbUserName;
    }

    public void setDbUserName(String aDbUserName) {
        dbUserName = aDbUserName;
    }

    @Override
    public String getConnectionMechanism() {
        return connectionMechanism;
    }

    public void setConnectionMechanism(String aConnectionMechanism) {
        connectionMechanism = aConnectionMechanism;
    }

    @Override
    public String getDbConnectURL() {
        return dbConnectURL;
    }

    public void setDbConnectURL(String aDbConnectURL) {
        dbConnectURL = aDbConnectURL;
    }

    @Override
    public String getDbConnectUser() {
        return dbConnectUser;
    }

    public void setDbConnectUser(String aDbConnectUser) {
        dbConnectUser = aDbConnectUser;
    }

    @Override
    public String getDbSchemaName() {
        return dbSchemaName;
    }

    public void setDbSchemaName(String aDbSchemaName) {
        dbSchemaName = aDbSchemaName;
    }
}
