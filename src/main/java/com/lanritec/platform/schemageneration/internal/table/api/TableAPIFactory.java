package com.lanritec.platform.schemageneration.internal.table.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.schemageneration.internal.table.SQLTable;

/**
 * Factory for creating TableAPI objects out of SQLTable.
 */
public interface TableAPIFactory {
    String VERSION = ModuleVersion.register("$Id:$");

    /**
     * The name of the parameter is tableAPI, but the argument is an SQLTable.
     */
    TableAPI create(SQLTable tableAPI);
}
