/*
 * Assisted factory that builds a TableRenamingHelper around the given database info map, with its
 * other dependency injected.
 */
package com.lanritec.platform.schemamanagement.internal.table;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.schemageneration.dbinfo.DBInfoMap;

public interface TableRenamingHelperFactory {

    String VERSION = ModuleVersion.register("$Id:$");

    TableRenamingHelper create(DBInfoMap infoMap);
}
