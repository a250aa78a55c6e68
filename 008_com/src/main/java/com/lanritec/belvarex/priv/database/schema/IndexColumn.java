/*
 * Read-only view of one index column: its name, its order as a string, and its int ordinal
 * position.
 */
package com.lanritec.belvarex.priv.database.schema;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface IndexColumn
{
    static final String VERSION = ModuleVersion.register("$Id: IndexColumn.java 154927 2015-09-23 09:38:32Z UserFoxtrot $");

    String getName();

    String getOrder();

    int getOrdinalPosition();
}
