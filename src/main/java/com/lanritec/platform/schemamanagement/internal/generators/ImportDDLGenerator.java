/*
 * Produces the DDL that brings live database tables in line with table definitions taken from an
 * import archive. Each archive entry passes through a pre-processing chain: optional remap, table
 * rename, primary-key rename, then index rename. Only after every entry is processed does a second
 * pass compare each table with its live counterpart and turn the delta into tagged DDL items.
 * Table renames write into the shared remappedTables and projectedMappings maps, which the second
 * pass reads, so the two passes must stay separate. Failures in the rename and DDL steps are
 * logged per entry and do not stop the other entries.
 */
package com.lanritec.platform.schemamanagement.internal.generators;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.schema.DDLWrapper;
import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;
import com.lanritec.platform.schemageneration.dbinfo.DBInfoMap;
import com.lanritec.platform.schemageneration.dbinfo.DBPlatform;
import com.lanritec.platform.schemageneration.ddl.ChangeLogConstants;
import com.lanritec.platform.schemageneration.ddl.DDLExecutionWrapper;
import com.lanritec.platform.schemageneration.table.MultiTenantPolicy;
import com.lanritec.platform.schemageneration.table.Table;
import com.lanritec.platform.schemageneration.table.TableDelta;
import com.lanritec.platform.schemageneration.table.TableFactory;
import com.lanritec.platform.schemageneration.table.TableRenameUtil;
import com.lanritec.platform.schemageneration.table.TargetDatabaseTable;
import com.lanritec.platform.schemamanagement.internal.table.MappedClassPopulator;
import com.lanritec.platform.schemamanagement.mt.MultiTenantPolicyFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportDDLGenerator {
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final Logger slf4jLog = LoggerFactory.getLogger(ImportDDLGenerator.class);

  /**
   * Only tables whose database name equals this value, ignoring case, are candidates for
   * remapping.
   */
  private static final String PEGA_RULES = "BelvaRex";

  private final DBInfoMap dbInfoMap;
  private final TableFactory tableFactory;
  private final TableRenameUtil tableRenameUtil;
  private final MultiTenantPolicy multiTenantPolicy;
  private final MappedClassPopulator mappedClassPopulator;


  /**
   * Keyed by upper-case table name and mapped to the name passed to Table.remap; a table rename
   * moves the entry to the new upper-case name.
   */
  @VisibleForTesting
  final Map<String, String> remappedTables;

  /**
   * Maps each archive entry key to the table definition read from the archive; iterating over it
   * drives the pre-processing pass.
   */
  private final Map<String, Table> tableMap;

  /**
   * Maps a table name to its projected target table and is passed to each delta's getDDL; a
   * renamed table may add an entry with a null value.
   */
  @VisibleForTesting
  final Map<String, TargetDatabaseTable> projectedMappings;


  @Inject
  public ImportDDLGenerator(@Assisted DBInfoMap dbInfoMap,
                            TableFactory tableFactory,
                            TableRenameUtil tableRenameUtil,
                            MultiTenantPolicyFactory multiTenantPolicyFactory,
                            MappedClassPopulator mappedClassPopulator,
                            @Assisted @Nullable Map<String,String> remappedTables,
                            @Assisted Map<String, Table> tableMap,
                            @Assisted @Nullable Map<String, TargetDatabaseTable> projectedMappings) {
    this.dbInfoMap = dbInfoMap;
    this.tableFactory = tableFactory;
    this.tableRenameUtil = tableRenameUtil;
    // The import-specific policy from the factory is fixed for the generator's lifetime.
    this.multiTenantPolicy = multiTenantPolicyFactory.getImportMTPolicy();
    this.mappedClassPopulator = mappedClassPopulator;
    // Null maps become empty ones, and every map is copied, so the rename updates never change the
    // caller's maps.
    this.remappedTables = Objects.isNull(remappedTables) ? new HashMap<>() : new HashMap<>(remappedTables);
    this.tableMap = new HashMap<>(tableMap);
    this.projectedMappings = Objects.isNull(projectedMappings) ? new HashMap<>() : new HashMap<>(projectedMappings);
  }

  /**
   * Generates DDL for converting from the live schema to the archived schema.
   *
   * @return the necessary DDL for conversion.
   */
  public List<DDLWrapper> generateDDL() {
    //pre-processing
    final List<TableEntry> preProcessedTables = tableMap.entrySet().stream()
        .map(this::convertToTableEntry)
        .map(this::remapTableIfNecessary)
        .map(this::renameObjectAndUpdateReferencesIfNecessary)
        .map(this::renamePKIfNecessary)
        .map(this::renameIndexesIfNecessary)
        .collect(Collectors.toList());

    //generate DDL, once renaming is complete.
    return preProcessedTables.stream()
        .map(this::generateDDL)
        .flatMap(Collection::stream)
        .collect(Collectors.toList());
  }

  private TableEntry convertToTableEntry(Map.Entry<String,Table> metadataEntry) {
    return new TableEntry(metadataEntry.getKey(), metadataEntry.getValue());
  }

  /**
   * Builds the DDL for one pre-processed entry by diffing the live table against the archived one.
   * Every item is tagged with source and target platform, the origin key and IMPORT as execution
   * source. On a SchemaGenerationException or runtime exception it returns a one-item list holding
   * a DDLExecutionWrapper that carries the error, table name and origin, so callers see the
   * failure in place of DDL.
   */
  private List<DDLWrapper> generateDDL(TableEntry entry) {
    final Table tableFromArchive = entry.getTable();
    //compare the live table (or an empty one if the archived table has no name) with the archived definition
    try {
      final Table tableFromDatabase = getTableFromDatabaseOrEmptyTable(tableFromArchive);

      final TableDelta delta = tableFromDatabase.generateDelta(tableFromArchive, dbInfoMap);


      final List<DDLWrapper> ddl = delta.getDDL(dbInfoMap, multiTenantPolicy, projectedMappings)
          .stream()
          .map(ddlItem -> {
            //Table from archive is our source DB type
            ddlItem.setSourceDBType(tableFromArchive.getSourceDBType().orElse(DBPlatform.GENERATED));

            //table from DB is target DB type; otherwise use the DB type based on the database name
            ddlItem.setTargetDBType(tableFromDatabase.getSourceDBType().orElseGet(() -> dbInfoMap.getInfoForDB(tableFromArchive.getDatabaseName()).getPlatform()));

            //Origin is the key of the archive entry which contains the table information.
            ddlItem.setOrigin(entry.getKey());
            ddlItem.setExecutionSource(ChangeLogConstants.changeSource.IMPORT.getValue());
            return ddlItem;
          }).collect(Collectors.toList());
      return ddl;
    } catch (SchemaGenerationException | RuntimeException ex) {
      final String msg = "Unable to generate DDL for database object '" + tableFromArchive.getName() + "' -- see the log file for more detail.";
      slf4jLog.error(msg, ex);
      final DDLExecutionWrapper ddl = new DDLExecutionWrapper(msg);
      ddl.setTableName(tableFromArchive.getName());
      ddl.setGenerationError(msg);
      ddl.setExecutionSource(ChangeLogConstants.changeSource.IMPORT.getValue());
      ddl.setOrigin(entry.getKey());
      return Lists.newArrayList(ddl);
    }
  }

  /**
   * An archived table with no name has nothing to look up, so an empty Table from fromXML is
   * returned. Otherwise the live table is read using the archive's override schema (null when
   * absent) and the classes mapped to that name.
   */
  private Table getTableFromDatabaseOrEmptyTable(Table tableFromArchive) throws SchemaGenerationException {
    if (Strings.isNullOrEmpty(tableFromArchive.getName())) {
      return tableFactory.fromXML("");
    }
    final DBInfo dbInfo = dbInfoMap.getInfoForDB(tableFromArchive.getDatabaseName());
    return tableFactory.fromDatabase(tableFromArchive.getName(), tableFromArchive.getOverrideSchema().orElse(null),
        mappedClassPopulator.getClassesMappedToTable(tableFromArchive.getName(), dbInfo), false, dbInfo);
  }

  private TableEntry remapTableIfNecessary(TableEntry entry) {
    final Table table = entry.getTable();
    // Remapping applies only to BelvaRex tables, looked up by the upper-cased name, matching how
    // remappedTables is keyed.
    if (table.getDatabaseName().equalsIgnoreCase(PEGA_RULES) && remappedTables.containsKey(table.getName().toUpperCase())) {
      // The key is kept while the table is replaced by its remapped form.
      return new TableEntry(entry.getKey(), table.remap(remappedTables.get(table.getName().toUpperCase())));
    }
    return entry;
  }

  /**
   * Asks TableRenameUtil for a possibly renamed table. When the name differs, ignoring case, the
   * old name's entries in both shared maps are moved or updated. On failure the error is logged
   * and the entry passes on unchanged.
   */
  private TableEntry renameObjectAndUpdateReferencesIfNecessary(TableEntry entry) {
    try {
      final Table sourceTable = entry.getTable();
      final DBInfo dbInfo = dbInfoMap.getInfoForDB(sourceTable.getDatabaseName());
      final Table possiblyRenamedTable = tableRenameUtil.renameTableIfRequired(dbInfo, sourceTable);
      if (!sourceTable.getName().equalsIgnoreCase(possiblyRenamedTable.getName())) {
        updateRemappedTables(entry.getTable().getName(), possiblyRenamedTable.getName());
        updateProjectedMappings(entry.getTable(), possiblyRenamedTable);
      }
      return new TableEntry(entry.getKey(),possiblyRenamedTable);
    } catch (SchemaGenerationException | RuntimeException ex) {
      slf4jLog.error(getUnableToRenameMessage("table", entry.getKey()), ex);
      return entry;
    }
  }

  private void updateRemappedTables(final String originalName, final String newObjectName) {
    // Moves the value under the old upper-case name to the new one, e.g. {A=X} after renaming a to
    // b becomes {B=X}; when the old name had no entry, the new name is stored with a null value.
    remappedTables.put(newObjectName.toUpperCase(), remappedTables.remove(originalName.toUpperCase()));
  }

  private void updateProjectedMappings(final Table originalTable, final Table renamedTable) {
    // Lookup is by exact original name. Without a mapping, the renamed name is recorded with a
    // null target; with one, the entry stays under the original name but now points at a
    // TargetDatabaseTable built from the renamed table.
    final TargetDatabaseTable originalMapping = projectedMappings.get(originalTable.getName());
    if (originalMapping == null) {
      projectedMappings.put(renamedTable.getName(), null);
    } else {
      projectedMappings.put(originalTable.getName(), new TargetDatabaseTable(renamedTable, dbInfoMap));
    }
  }

  /**
   * Applies TableRenameUtil's index renaming to the current table; a failure is logged and leaves
   * the entry as it was.
   */
  private TableEntry renameIndexesIfNecessary(TableEntry entry) {
    try {
      final DBInfo dbInfo = dbInfoMap.getInfoForDB(entry.getTable().getDatabaseName());
      return new TableEntry(entry.getKey(),tableRenameUtil.renameIndexesIfRequired(dbInfo, entry.getTable(), false));
    } catch (SchemaGenerationException | RuntimeException ex) {
      slf4jLog.error(getUnableToRenameMessage("index", entry.getKey()), ex);
      return entry;
    }
  }

  /**
   * Runs before index renaming in the chain; like the other rename steps, a failure is logged and
   * the entry is returned unchanged.
   */
  private TableEntry renamePKIfNecessary(TableEntry entry) {
    try {
      final DBInfo dbInfo = dbInfoMap.getInfoForDB(entry.getTable().getDatabaseName());
      return new TableEntry(entry.getKey(), tableRenameUtil.renamePKIfRequired(dbInfo, entry.getTable()));
    } catch (SchemaGenerationException | RuntimeException ex) {
      slf4jLog.error(getUnableToRenameMessage("primary key", entry.getKey()), ex);
      return entry;
    }
  }

  private String getUnableToRenameMessage(String renamingType, String key) {
    // For example, ("index", "K1") gives "Unable to process index renaming for instance K1".
    return String.format("Unable to process %s renaming for instance %s", renamingType, key);
  }

  /**
   * Pairs an archive entry key with its current table, so each stage can replace the table while
   * the origin key still reaches the DDL items.
   */
  private static class TableEntry {
    private final String key;
    private Table table;

    TableEntry(final String key, final Table table) {
      this.key = key;
      this.table = table;
    }

    String getKey() {
      return key;
    }

    Table getTable() {
      return table;
    }
  }
}
