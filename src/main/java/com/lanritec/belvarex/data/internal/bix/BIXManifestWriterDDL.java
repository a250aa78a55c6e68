/*
 * Writes one run summary row to pr_extract_summary and one row per target table to
 * pr_extract_details through a single shared connection, then commits. writeToManifest drives the
 * whole sequence. It first reads the columns of both manifest tables, then writes the summary row.
 * If the per-table count map is empty it fills it from the extract nodes, and then writes the
 * detail rows. When a manifest table is absent from the lookup map, or an insert fails, the bound
 * values are written to the log instead and manifestError is set. That flag is what the returned
 * ManifestSummary reports.
 */
package com.lanritec.belvarex.data.internal.bix;

import edu.emory.mathcs.backport.java.util.Arrays;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.internal.access.ExtractParameters;
import com.lanritec.belvarex.data.internal.access.IOData;
import com.lanritec.belvarex.data.internal.access.SQLGenerator;
import com.lanritec.belvarex.data.internal.access.SQLSelector;
import com.lanritec.belvarex.data.internal.bix.model.ExtractDetails;
import com.lanritec.belvarex.data.internal.bix.model.ExtractSummary;
import com.lanritec.belvarex.data.internal.bix.model.ManifestSummary;
import com.lanritec.belvarex.data.internal.bix.util.ExtractCommonUtils;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseDatabaseMetaData;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.DatabaseResultSet;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseInformation;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * BIXManifestWriterDDL
 * <BR>
 * When enabled, this class records summary data for each of the tables
 * inserted due to the extract process in the management tables
 * 'pr_extract_summary'(a single row insertion) and 'pr_extract_details'.
 * <BR>
 */
public class BIXManifestWriterDDL implements BIXManifestWriter {

  private static final String VERSION = ModuleVersion.register("$Id: BIXManifestWriterDDL.java 203247 2016-07-13 10:05:25Z builder $");

  private static final LogHelper oLog = new LogHelper(BIXManifestWriterDDL.class);

  /**
   * These names serve both as keys in the manifest column map and as the table names in the
   * generated insert SQL.
   */
  private static final String EXTRACT_DETAILS = "pr_extract_details";
  private static final String EXTRACT_SUMMARY = "pr_extract_summary";

  /**
   * Used to resolve database information, default schema names and the SQL generator that reads
   * column lists.
   */
  private EngineDatabase db = null;
  private DatabaseConnection conn = null; // Store the database common connection
  /**
   * Holds the per-table count maps that are read when rows are bound, and the isMT() switch that
   * decides how many columns are written.
   */
  private ExtractDetails extractDetails = null;
  /**
   * Set by the summary and detail write paths and by a failed commit; it is read only when
   * building the returned ManifestSummary.
   */
  private boolean manifestError = false;

  /**
   * This constructor creates a DDL class for writing extract summary information
   * in management tables.
   * 
   * @param conn
   * @param db
   * @param extractDetails
   */
  public BIXManifestWriterDDL(DatabaseConnection conn, EngineDatabase db, ExtractDetails extractDetails) {
    // No argument is checked here; writeToManifest rejects a null connection before any work is
    // done.
    this.conn = conn;
    this.db = db;
    this.extractDetails = extractDetails;
  }


  /**
   * This method writes the information to the relational tables, such as the
   * summary and details information, based on the output format. It is valid
   * only for DDL format.
   */
  @Override
  public ManifestSummary writeToManifest(ExtractParameters aParam, ExtractSummary extractSummary) {
    // Failing fast keeps every later helper from dereferencing a null connection.
    if (conn == null) {
      oLog.error("Database instance is not initialized");
      throw new PRRuntimeException("Database instance is not initialized");
    }
    // The column lookup runs once per call, and both writers share its result.
    Map manifestTablesMap = getManifestTablesListInTargetDB(aParam);
    // write to pr_extract_summary table
    writeExtractSummary(extractSummary, manifestTablesMap, aParam);

    // if nothing has been inserted the map is not initialized, hence
    // initializing an entry for every extracted table.
    if (extractDetails.getTargetTablesListManifestMap().isEmpty()) {
      Iterator headerNodeIter = aParam.getExtractNodes().entrySet().iterator();
      while (headerNodeIter.hasNext()) {
        Map.Entry mapEntry = (Map.Entry) headerNodeIter.next();
        IOData node = (IOData) mapEntry.getValue();
        if (!extractDetails.getTargetTablesListManifestMap().containsKey(node.mTable)) {
          ExtractCommonUtils.initializeInstanceCounts(extractDetails.getTargetTablesListManifestMap(), node.mTable);
        }
      }
    }
    // Writes one detail row per entry in the target-table map, including entries just created
    // above.
    writeExtractDetails(extractSummary, manifestTablesMap, aParam);

    try {
      if (conn != null) {
        // Switching auto-commit off and committing pushes through whatever the inserts left
        // pending; auto-commit is then turned back on for later users of the shared connection.
        conn.setAutoCommit(false);
        conn.commit();
        conn.setAutoCommit(true);
      }
      // The counts are cleared only after a successful commit. If the commit throws, they stay in
      // place for the next call.
      extractDetails.getTargetTablesListManifestMap().clear();
    } catch (SQLException e) {
      // A failed commit counts as a manifest failure, just like a failed insert.
      manifestError = true;
      oLog.error("SQL Exception: " + e.getMessage());
      try {
        // Auto-commit is restored even on failure, and a second error here is only logged, so the
        // method still returns its summary.
        conn.setAutoCommit(true);
      } catch (Exception ex) {
        oLog.error("Unable to restore auto-commit", ex);
      }
    }
    // manifestError is set by any failed or skipped manifest insert or commit. It is never reset, so it
    // stays true for later calls on this instance.
    return new ManifestSummary(manifestError, null);
  }

  /**
   * This method will find all the columns in the target DB to which the extract
   * is being moved to. These details will be further used to insert the
   * respective column values to manifest tables (if any)
   * 
   * @param aParam
   * @return : the manifest tables columnlist map {tableName: DBColumn}
   */
  private Map getManifestTablesListInTargetDB(ExtractParameters aParam) {
    // Maps each manifest table name to its column names; a table whose lookup does not produce a
    // list is left out of the map.
    Map<String, List<String>> manifestTablesMap = new HashMap<String, List<String>>();
    String[] manifestTableName = { EXTRACT_SUMMARY, EXTRACT_DETAILS };
    for (String table : manifestTableName) {
      try {
        String tempSchemaName = null;
        DatabaseDatabaseMetaData targetDBMetaData = null;
        try {
          // The metadata and default schema come from the manifest connection and the manifest
          // database named in aParam. If the lookup throws, the schema is left null and the lookup
          // continues.
          targetDBMetaData = ((DatabaseConnectionImpl) conn).getMetaData(null);
          DatabaseInformationImpl dbInfo = ((DatabaseInformationImpl) db.getDBInfo(aParam.getManifestDbName()));
          tempSchemaName = dbInfo.getDefaultSchema();
        } catch (DatabaseException e) {
          oLog.error("Unable to determine schema name for class " + aParam.getClassName(), e);
          tempSchemaName = null;
        }

        // getDBColumnsList returns an empty list rather than null when the table is not found.
        List dbColumns = getDBColumnsList(targetDBMetaData, tempSchemaName, table);
        if (dbColumns != null) {
          dbColumns = ExtractCommonUtils.convertAllToUpperCase(dbColumns);
          manifestTablesMap.put(table, dbColumns);
        }
      } catch (SQLException e) {
        oLog.error("SQL Exception: " + e.getMessage());
      }
    }
    return manifestTablesMap;
  }

  /**
   * Looks up the given table in the target DB and reads its column names.
   * 
   * @param targetDBMetaData
   * @param tempSchemaName
   * @param table
   * @return the column names of the table, empty if the table was not found
   */
  private List<String> getDBColumnsList(DatabaseDatabaseMetaData targetDBMetaData, String tempSchemaName, String table) {
    DatabaseResultSet rsTable = null;
    List<String> dbColumns = new ArrayList<String>();
    try {
      // The name is upper-cased only when the metadata reports upper-case identifiers, so
      // pr_extract_details is looked up as PR_EXTRACT_DETAILS on such a database.
      rsTable = targetDBMetaData.getTables(null, tempSchemaName, targetDBMetaData.storesUpperCaseIdentifiers() ? table.toUpperCase() : table, null);
      DatabaseInformation dbInfo = null;
      try {
        // This resolves database information by the connection's own name, not by the manifest
        // database name from aParam. A failure is only logged, leaving dbInfo null for the
        // generator lookup.
        dbInfo = db.getDBInfo(conn.getDBName());
      } catch (DatabaseException e) {
        oLog.error("Unable to retrieve dbInfo due to exception: ", e);
      }
      SQLGenerator generator = SQLSelector.getSQLGenerator((DatabaseInformationImpl) dbInfo);
      // Columns are read only when getTables returned at least one row. Otherwise the empty list
      // created above is returned.
      if (rsTable != null && rsTable.next()) {
        List<Column> columnList = generator.getColumnList((DatabaseConnectionImpl) conn, targetDBMetaData.storesUpperCaseIdentifiers() ? table.toUpperCase() : table, tempSchemaName, null, null, null);
        // Only the column names are kept; the rest of each Column is dropped.
        dbColumns = columnList.stream().map(column -> column.getName()).collect(Collectors.toList());

      }

    } catch (SQLException e) {
      oLog.error("SQL Exception: ", e);
    } finally {
      // The metadata result set is closed on every path. A close failure is logged rather than
      // thrown, so it cannot hide the list already built.
      if (rsTable != null) {
        try {
          rsTable.close();
        } catch (SQLException e) {
          oLog.error("SQL Exception: " + e.getMessage());
        }
      }
    }
    return dbColumns;
  }

  /**
   * This method writes the information to the relational table pr_extract_summary
   * 
   * @param extractSummary
   * @param manifestTablesMap
   * @param aParam
   */
  private void writeExtractSummary(ExtractSummary extractSummary, Map manifestTablesMap, ExtractParameters aParam) {
    DatabasePreparedStatement manifestInsertPrepStmt = null;
    try {
      String sqlStmt = getSQLForSummary(aParam);

      // The column order of this statement comes from getSQLForSummary, and the parameter indices
      // below must follow that same order.
      manifestInsertPrepStmt = conn.prepareStatement(sqlStmt, null, DatabasePreparedStatementImpl.sSQLInsert, null);

      manifestInsertPrepStmt.setString(1, extractSummary.getIdentifier());
      manifestInsertPrepStmt.setString(2, extractSummary.getApplication());
      // The int row count is turned into a Double by way of its string form, so 42 binds as 42.0.
      manifestInsertPrepStmt.setDouble(3, new Double(Integer.toString(extractSummary.getRowsProcessed())));
      manifestInsertPrepStmt.setTimestamp(4, extractSummary.getStartDateTime());
      manifestInsertPrepStmt.setTimestamp(5, extractSummary.getEndDateTime());
      manifestInsertPrepStmt.setDouble(6, extractSummary.getElapsedTime());
      manifestInsertPrepStmt.setDouble(7, extractSummary.getFailedClassInstanceCount());
      manifestInsertPrepStmt.setDouble(8, extractSummary.getCheckSum());
      // With isMT() true, 13 parameters are bound: the tenant name at 9, the shared instance count
      // at 10 and the three commit timestamps at 11 to 13. Otherwise there are 11, with the
      // timestamps at 9 to 11.
      if (extractDetails.isMT()) {
        manifestInsertPrepStmt.setString(9, extractSummary.getTenantName());
        manifestInsertPrepStmt.setDouble(10, extractSummary.getSharedInstanceCount());
        manifestInsertPrepStmt.setTimestamp(11, extractSummary.getStartCommitDateTime());
        manifestInsertPrepStmt.setTimestamp(12, extractSummary.getEndCommitDateTime());
        manifestInsertPrepStmt.setTimestamp(13, extractSummary.getLastSuccessfulCommitDateTime());
      } else {
        manifestInsertPrepStmt.setTimestamp(9, extractSummary.getStartCommitDateTime());
        manifestInsertPrepStmt.setTimestamp(10, extractSummary.getEndCommitDateTime());
        manifestInsertPrepStmt.setTimestamp(11, extractSummary.getLastSuccessfulCommitDateTime());
      }

      // The statement is prepared and bound even when the table is missing from the map, so its
      // values can still be dumped to the log.
      if (manifestTablesMap.containsKey(EXTRACT_SUMMARY)) {
        manifestInsertPrepStmt.executeUpdate();
      } else {
        oLog.error("could not insert the row into " + EXTRACT_SUMMARY + " table. Writing the row data to logs");
        processErrorDuringManifestSummary(manifestInsertPrepStmt);
      }
    } catch (SQLException e) {
      // Any SQL failure while preparing, binding or executing marks the manifest as failed. If a
      // statement exists, its SQL and bound values are logged.
      manifestError = true;
      oLog.error("could not insert the row into " + EXTRACT_SUMMARY + " table. Writing the row data to logs", (Throwable) e);
      if (manifestInsertPrepStmt != null) {
        StringBuilder prepVals = new StringBuilder();
        ((DatabasePreparedStatementImpl) manifestInsertPrepStmt).dumpInserts(prepVals);
        oLog.warn("Generated SQL: " + manifestInsertPrepStmt.getPreparedStatementSQL() + " " + prepVals.toString());
      }
    } finally {
      // The statement is closed whether the insert ran, was skipped or failed.
      try {
        if (manifestInsertPrepStmt != null) {
          manifestInsertPrepStmt.close();
        }
      } catch (Exception e) {
        oLog.error("Error while closing the statement", e);
      }
    }
  }

  /**
   * This method writes the information to the relational table pr_extract_details
   * 
   * @param extractSummary
   * @param manifestTablesMap
   * @param aParam
   */
  private void writeExtractDetails(ExtractSummary extractSummary, Map manifestTablesMap, ExtractParameters aParam) {
    // This flag makes the error header and the SQL text appear once per call, while the bound
    // values of every failing row are still logged.
    boolean writeLogDescription = false;
    // The SQL is built once, but a fresh statement is prepared and closed for each table entry.
    String sqlStmt = getSQLForDetails(aParam);
    for (Map.Entry<String, List<Integer>> entry : extractDetails.getTargetTablesListManifestMap().entrySet()) {
      DatabasePreparedStatement manifestTableInsertPrepStmt = null;
      try {
        String key = entry.getKey();
        // Index 0 of each count list is the insert count; under isMT() index 1 is the shared
        // insert count.
        int insertCount = entry.getValue().get(0);
        int instanceCount = insertCount;// initialize it with total insert count
        List instanceCounts = new ArrayList();
        manifestTableInsertPrepStmt = conn.prepareStatement(sqlStmt, null, DatabasePreparedStatementImpl.sSQLInsert, null);
        manifestTableInsertPrepStmt.setString(1, extractSummary.getIdentifier());
        manifestTableInsertPrepStmt.setTimestamp(2, extractSummary.getStartDateTime());
        manifestTableInsertPrepStmt.setString(3, key);
        manifestTableInsertPrepStmt.setDouble(4, new Double(insertCount));
        // output format 1 keeps separate instance counts per table
        if (aParam.getOutputFormat() == 1) {
          instanceCounts = extractDetails.getTotalInstanceListManifestMap().get(key);
          instanceCount = instanceCounts != null && !instanceCounts.isEmpty() ? (Integer) instanceCounts.get(0) : insertCount;
        }
        manifestTableInsertPrepStmt.setDouble(5, new Double(instanceCount));
        // The three extra values at indices 6 to 8 line up with the last three columns of
        // getSQLForDetails under isMT().
        if (extractDetails.isMT()) {
          int sharedInsertCount = entry.getValue().get(1);
          int sharedInstanceCount = instanceCounts != null && !instanceCounts.isEmpty() ? (Integer) instanceCounts.get(1) : sharedInsertCount;
          manifestTableInsertPrepStmt.setString(6, extractSummary.getTenantName());
          manifestTableInsertPrepStmt.setDouble(7, new Double(sharedInsertCount));
          manifestTableInsertPrepStmt.setDouble(8, new Double(sharedInstanceCount));
        }

        // As with the summary, a table missing from the column map means the row is logged instead
        // of inserted.
        if (manifestTablesMap.containsKey(EXTRACT_DETAILS)) {
          manifestTableInsertPrepStmt.executeUpdate();
        } else {
          if (!writeLogDescription) {
            oLog.error("could not insert the row into " + EXTRACT_DETAILS + " table. Writing the row data to logs : ");
          }
          writeLogDescription = processErrorDuringManifestDetails(writeLogDescription, manifestTableInsertPrepStmt);
        }
      } catch (SQLException e) {
        // A failure on one table is logged, and the loop goes on to the remaining tables.
        if (!writeLogDescription) {
          oLog.error("could not insert the row into " + EXTRACT_DETAILS + " table. Writing the row data to logs : " + e.getMessage());
        }
        writeLogDescription = processErrorDuringManifestDetails(writeLogDescription, manifestTableInsertPrepStmt);
      } finally {
        try {
          if (manifestTableInsertPrepStmt != null) {
            manifestTableInsertPrepStmt.close();
          }
        } catch (Exception e) {
          oLog.error("Error while closing the statement", e);
        }
      }
    }
  }

  /**
   * The column order here fixes the parameter indices that writeExtractSummary binds, so the two
   * must change together.
   */
  private String getSQLForSummary(ExtractParameters aParam) {
    List<String> colNames;
    if (extractDetails.isMT()) {
      colNames = Arrays.asList(new String[] { "pxExtractIdentifier", "pxApplication", "pxTotalClassInstanceCount", "pxExtractDateTime", "pxExtractEndDateTime", "pxExtractElapsedTime", "pxFailedClassInstanceCount", "pzCheckSum", "pzTenantName", "pxTotalSharedInstanceCount",
          "pxStartCommitDateTime", "pxEndCommitDateTime", "pxLastSuccessFulCommitDateTime" });
    } else {
      colNames = Arrays.asList(new String[] { "pxExtractIdentifier", "pxApplication", "pxTotalClassInstanceCount", "pxExtractDateTime", "pxExtractEndDateTime", "pxExtractElapsedTime", "pxFailedClassInstanceCount", "pzCheckSum", "pxStartCommitDateTime", "pxEndCommitDateTime",
          "pxLastSuccessFulCommitDateTime" });
    }

    // A null default schema is passed to getInsertQuery as an empty string.
    String tempSchemaName = ExtractCommonUtils.getDefaultSchemaName(aParam, true, db);
    String tempVar = tempSchemaName == null ? "" : tempSchemaName;
    return ExtractCommonUtils.getInsertQuery(EXTRACT_SUMMARY, tempVar, colNames, aParam.getManifestDbName());
  }

  /**
   * Five columns, or eight under isMT(). Their order must match the setString and setDouble
   * indices in writeExtractDetails.
   */
  private String getSQLForDetails(ExtractParameters aParam) {
    List<String> colNames;
    if (extractDetails.isMT()) {
      colNames = Arrays.asList(new String[] { "pxExtractIdentifier", "pxExtractDateTime", "pxTableName", "pxTotalInsertsCount", "pxTotalInstanceCount", "pzTenantName", "pxTotalSharedInsertsCount", "pxTotalSharedInstanceCount" });
    } else {
      colNames = Arrays.asList(new String[] { "pxExtractIdentifier", "pxExtractDateTime", "pxTableName", "pxTotalInsertsCount", "pxTotalInstanceCount" });
    }

    String tempSchemaName = ExtractCommonUtils.getDefaultSchemaName(aParam, true, db);
    String tempVar = tempSchemaName == null ? "" : tempSchemaName;
    return ExtractCommonUtils.getInsertQuery(EXTRACT_DETAILS, tempVar, colNames, aParam.getManifestDbName());
  }

  /**
   * Marks the run as failed even when there is no statement to dump.
   */
  private void processErrorDuringManifestSummary(DatabasePreparedStatement manifestInsertPrepStmt) {
    manifestError = true;
    if (manifestInsertPrepStmt != null) {
      StringBuilder prepVals = new StringBuilder();
      ((DatabasePreparedStatementImpl) manifestInsertPrepStmt).dumpInserts(prepVals);
      oLog.warn("Generated SQL: " + manifestInsertPrepStmt.getPreparedStatementSQL() + " " + prepVals.toString());
    }
  }

  /**
   * Returns true once a statement's values have been logged. If there is no statement, the
   * incoming flag is returned unchanged, but manifestError is still set.
   */
  private boolean processErrorDuringManifestDetails(boolean writeLogDescription, DatabasePreparedStatement manifestTableInsertPrepStmt) {
    if (manifestTableInsertPrepStmt != null) {
      StringBuilder prepVals = new StringBuilder();
      ((DatabasePreparedStatementImpl) manifestTableInsertPrepStmt).dumpInserts(prepVals);
      if (!writeLogDescription) {
        oLog.warn("Generated SQL: " + manifestTableInsertPrepStmt.getPreparedStatementSQL());
      }
      // The bound values are logged for every failing row, while the SQL text above is logged only
      // for the first one.
      oLog.warn(prepVals);
      writeLogDescription = true;
    }
    manifestError = true;
    return writeLogDescription;
  }

  /**
   * Does nothing for the DDL format.
   * 
   * @param aClassName
   * @param aExtractSummary
   */
  @Override
  public void writeManifestInfoToLogs(String aClassName, ExtractSummary aExtractSummary) {
    // No implementation for this method is required in DDL format
  }
}
