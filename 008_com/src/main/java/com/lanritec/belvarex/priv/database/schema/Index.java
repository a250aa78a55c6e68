/*
 * Read-only view of a database index: its name, clustered and unique flags, type string, and its
 * columns as a list of IndexColumn.
 */
package com.lanritec.belvarex.priv.database.schema;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

public interface Index
{
    static final String VERSION = ModuleVersion.register("$Id: Index.java 154927 2015-09-23 09:38:32Z UserFoxtrot $");

    String getName();

    boolean getClustered();

    boolean getUnique();

    List<IndexColumn> getIndexColumn();

    String getType();
}
