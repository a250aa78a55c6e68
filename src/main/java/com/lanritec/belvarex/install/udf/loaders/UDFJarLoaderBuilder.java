/*
 * Collects a connection, jar path, schema flags and log handler through chained setters, then
 * builds the loader matching the connection's database type. build() first validates the settings
 * and derives jarName from the file name. It then maps the connection's type string to a DBType
 * and constructs the matching loader, passing the builder itself. The loaders copy their settings
 * from this builder's getters, so jarName is only available to them once validation has run inside
 * build().
 */
package com.lanritec.belvarex.install.udf.loaders;

import com.lanritec.belvarex.install.ConnectionWrapper;

import java.io.File;
import java.util.logging.Handler;

public class UDFJarLoaderBuilder {

    private static final String VERSION = "$Id: UDFJarLoaderBuilder.java 182937 2016-03-21 13:48:52Z DevUserTwo $";

    /**
     * The enum only selects which loader class getLoader constructs.
     */
    private enum DBType {
        DB_ORACLE,
        DB_DB2,
        DB_MSSQL,
        DB_POSTGRES,
        DB_ENTERPRISEDB
    }

    private ConnectionWrapper connection;
    private String jarPath;
    private boolean isDataOnly;
    private boolean isRulesOnly;
    /**
     * jarName has no setter; Validate derives it from jarPath.
     */
    private String jarName;
    /**
     * The handler is optional, and a null one is passed on to loaders that then add nothing to
     * their logger.
     */
    private Handler logHandler;

    public UDFJarLoaderBuilder connection(ConnectionWrapper connection) {
        this.connection = connection;
        return this;
    }

    public UDFJarLoaderBuilder jarPath(String jarPath) {
        this.jarPath = jarPath;
        return this;
    }

    public UDFJarLoaderBuilder dataOnly(boolean isDataOnly) {
        this.isDataOnly = isDataOnly;
        return this;
    }

    public UDFJarLoaderBuilder rulesOnly(boolean isRulesOnly) {
        this.isRulesOnly = isRulesOnly;
        return this;
    }

    public UDFJarLoaderBuilder logHandler(Handler logHandler) {
        this.logHandler = logHandler;
        return this;
    }

    public ConnectionWrapper getConnection() {
        return connection;
    }

    public String getJarPath() {
        return jarPath;
    }

    public boolean isDataOnly() {
        return isDataOnly;
    }

    public boolean isRulesOnly() {
        return isRulesOnly;
    }

    public String getJarName() {
        return jarName;
    }

    public Handler getLogHandler() {
        return logHandler;
    }

    /**
     * Builds an instance of the appropriate UDF loading class
     *
     * @return the loader for the connection's database type
     */
    public IUDFJarLoader build() {
        // Validate must run first because it sets jarName, which the loader constructors copy, and
        // rejects a null connection before determineDBType uses it.
        Validate();
        DBType type = determineDBType();
        return getLoader(type);
    }

    /*
     * Hook to extract UDF loader based on the database type.
     */
    private IUDFJarLoader getLoader(DBType dbType) {
        // Every constant has a case, so the default branch is reached only by a constant added
        // without one.
        switch (dbType) {
            case DB_ORACLE:
                return new OracleUDFJarLoader(this);
            case DB_DB2:
                return new DB2UDFJarLoader(this);
            case DB_MSSQL:
                return new MSSQLUDFJarLoader(this);
            case DB_POSTGRES:
                return new PostgresUDFJarLoader(this);
            case DB_ENTERPRISEDB:
                return new EnterpriseDBUDFJarLoader(this);
            default:
                throw new IllegalArgumentException("Unknown database type: " + dbType);
        }
    }

    /**
     * Determines the database type.
     *
     * @return DBType
     */
    private DBType determineDBType() {
        DBType type;
        // Matching ignores case, so "Oracle" and "ORACLEDATE" both map to DB_ORACLE.
        String dbType = connection.getDbType();

        if (dbType.equalsIgnoreCase("db2zos") || dbType.equalsIgnoreCase("udb")) {
            type = DBType.DB_DB2;
        }
        else if (dbType.equalsIgnoreCase("oracledate") || dbType.equalsIgnoreCase("oracle")) {
            type = DBType.DB_ORACLE;
        }
        else if (dbType.equalsIgnoreCase("postgres")) {
            type = DBType.DB_POSTGRES;
        }
        else if (dbType.equalsIgnoreCase("mssql")) {
            type = DBType.DB_MSSQL;
        }
        else if (dbType.equalsIgnoreCase("edb")) {
            type = DBType.DB_ENTERPRISEDB;
        }
        else {
            throw new IllegalArgumentException("Expected one of \"db2zos\", \"udb\", \"oracledate\", \"oracle\", \"postgres\", \"edb\", or \"mssql\"");
        }

        return type;
    }

    private void Validate() {
        if (connection == null) {
            throw new IllegalArgumentException("Connection cannot be null");
        }
        if (jarPath == null) {
            throw new IllegalArgumentException("No jar or library file specified.");
        }

        File jarFile = new File(jarPath);

        // File.canRead is false for a missing file as well as an unreadable one, so both cases end
        // here.
        if (!jarFile.canRead()) {
            throw new IllegalArgumentException("Cannot access library file \"" + jarPath + "\"");
        }

        String fileName = jarFile.getName();
        // For example, "udf-1.2.jar" has its last period at index 7, giving "UDF-1.2", while
        // "udflib" has none and gives "UDFLIB".
        int period = fileName.lastIndexOf('.');

        if (period < 0) {
            jarName = fileName.toUpperCase();
        }
        else {
            jarName = fileName.toUpperCase().substring(0, period);
        }

        // This check runs after jarName is set and throws IllegalStateException, unlike the
        // IllegalArgumentException of the earlier checks.
        if (isDataOnly && isRulesOnly) {
            throw new IllegalStateException("Only one of dataOnly or rulesOnly is allowed");
        }
    }
}
