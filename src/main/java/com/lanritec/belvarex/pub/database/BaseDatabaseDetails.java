package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Properties;

/**
 * For database services that provide the caller access to
 * basic information about the database the runtime is using.
 */
public interface BaseDatabaseDetails {

    /** Version string */
    public static final String VERSION = ModuleVersion.register("$Id:$");

	/**
     * Gets the database information for the current database
     *
     * @return reference to the object that holds information on the current db
     */
    DatabaseInformation getDbInfo();

    /**
     * Gets the JDBC properties for the current database connections. Should
     * only be used while JDBC connections are being established (to get the
     * information needed for that).
     *
     * @return the JDBC properties for the current database connections.
     */
    Properties getJdbcProps();

    /**
     * Returns true if using Connection Pool datasource or DriverManager
     *
     * @return true if using Connection Pool datasource or DriverManager
     */
    boolean isDataSource();

    /**
     * Gets the base version of the database name that the runtime is using (e.g.,
     * oracle, mssql, db2zos...)
     *
     * @return base version of the database name that the runtime is using
     */
    String getBaseDBName();

    /**
     * Gets the JNDI name of the database, if applicable
     *
     * @return JNDI name of the database, if applicable
     */
    String getDbJndiName();

    /**
     * Gets the URL to use in generating the connection string
     *
     * @return the URL to use in generating the connection string
     */
    String getDbURL();

    /**
     * Gets the database user name to use in  generating the connection string
     *
     * @return database user name to use in  generating the connection string
     */
    String getDbUserName();

    /**
     * Gets the connection mechanism used to access the database (e.g., JDBC,
     * JDBCDataSource, JNDIDatasource...)
     *
     * @return connection mechanism used to access the database
     */
    String getConnectionMechanism();

    /**
     * Gets the URL and parameters used to create the connection
     *
     * @return the URL and parameters used to create the connection
     */
    String getDbConnectURL();

    /**
     * Gets the user name that is used in the connection string
     *
     * @return the user name that is used in the connection string
     */
    String getDbConnectUser();

    /**
     * Gets the schema name that is used to store tables
     *
     * @return the name of the schema used to store tables
     */
    String getDbSchemaName();
}
