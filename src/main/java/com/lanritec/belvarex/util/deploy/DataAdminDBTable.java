/*
 * Holds an instance key, table name, class name and optional database name. Each is exposed
 * through a getter, and toString renders them as a bracketed, comma-separated string.
 */
package com.lanritec.belvarex.util.deploy;

import com.google.common.base.Strings;

public class DataAdminDBTable {

    private static final String VERSION = "$Id:$";

    protected String pzInsKey;
    protected String pyTableName;
    protected String pyClassName;
    protected String pyDatabaseName;

    /**
     * Leaves the database name null, so toString omits it.
     */
    public DataAdminDBTable(String tableName, String className, String insKey) {
        this.pzInsKey = insKey;
        this.pyTableName = tableName;
        this.pyClassName = className;
    }

    /**
     * Arguments come in the order table, class, key, database, while toString lists the key first.
     */
    public DataAdminDBTable(String tableName, String className, String insKey, String databaseName) {
        this.pzInsKey = insKey;
        this.pyTableName = tableName;
        this.pyClassName = className;
        this.pyDatabaseName = databaseName;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(pzInsKey).append(",").append(pyTableName).append(",").append(pyClassName);
        // For example, key K, table T and class C print as [K,T,C], or as [K,T,C,D] when database
        // D is set.
        if (!Strings.isNullOrEmpty(pyDatabaseName)) {
            sb.append(",").append(pyDatabaseName);
        }
        sb.append("]");
        return sb.toString();
    }

    public String getInsKey() {
        return pzInsKey;
    }

    public String getTableName() {
        return pyTableName;
    }

    public String getClassName() {
        return pyClassName;
    }

    public String getDatabaseName() {
        return pyDatabaseName;
    }

}
