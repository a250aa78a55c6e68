/*
 * Creates ImportDDLGenerator instances from per-import arguments that mirror the generator's
 * assisted constructor parameters; both nullable maps are treated as empty.
 */
package com.lanritec.platform.schemamanagement.internal.generators;

import com.lanritec.platform.schemageneration.dbinfo.DBInfoMap;
import com.lanritec.platform.schemageneration.table.Table;
import com.lanritec.platform.schemageneration.table.TargetDatabaseTable;

import java.util.Map;

import javax.annotation.Nullable;

public interface ImportDDLGeneratorFactory {

  String VERSION = "$Id:$";

  /**
   * tableMap must not be null, because the generator copies it directly into a new HashMap.
   */
  ImportDDLGenerator create(final DBInfoMap dbInfoMap,  @Nullable Map<String,String> remappedTables, Map<String, Table> tableMap, @Nullable Map<String, TargetDatabaseTable> projectedMappings);
}
