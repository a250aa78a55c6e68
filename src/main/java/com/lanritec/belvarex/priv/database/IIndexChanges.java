/*
 * Describes one index change as read-only values: table, index, action, old and new column sets, a
 * column hash, and database and schema names.
 */
package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Set;

public interface IIndexChanges {
    public static final String COPYRIGHT = "Copyright (c) 2010  Example Corp."; //$NON-NLS-1$

    public static final String VERSION = ModuleVersion.register("$Id: IIndexChanges.java 0 2019-10-10 14:59:42Z - $"); //$NON-NLS-1$

    public String getTableName();

    public String getIndexName();

    public String getAction();

    public Set<String> getOldColList();

    public Set<String> getNewColList();

    public String getColHash();

    public String getDBName();

    public String getSchemaName();

}
