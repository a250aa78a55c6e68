/*
 * Copies a table's constraints and indexes onto a staging table and later restores their original
 * names, using the database's data dictionary views and DBMS_METADATA DDL. preProcess reads the
 * source table's constraints and indexes and rewrites their table and constraint names for the
 * staging table. It adds the constraints before recreating the indexes, then reads and drops the
 * foreign keys of other tables that point at the source primary key. It returns a Table holding
 * all three lists, and postProcess needs that Table to re-add those foreign keys and rename the
 * staged constraints and indexes back. Each statement is prepared, executed and closed one at a
 * time, so an exception stops the sequence part way.
 */
package com.lanritec.belvarex.data.internal.database.uploadutility;

import com.google.common.base.Optional;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only constants, so any state between preProcess and postProcess travels in the returned
 * Table.
 */
public class DatabaseObjectService {

  private static final LogHelper  oLog                =
                                                        new LogHelper(DataUploader.class
                                                            .getSimpleName());

  /**
   * Constraint-type code for a primary key, the same value the foreign-reference query matches as
   * a literal.
   */
  public static final String      PRIMARY_KEY         = "P";
  /**
   * Value of the index GENERATED column that getIndex turns into the generated-index flag.
   */
  public static final String      IS_GENERATED_INDEX  = "Y";
  /**
   * Value of the index UNIQUENESS column that getIndex treats as unique; any other value counts as
   * non-unique.
   */
  public static final String      UNIQUE_CONSTANT     = "UNIQUE";

  /*
   * Copies the constraints and indexes of the source table to the staging table and drops the
   * foreign references to the source table. Returns what is needed to restore them afterwards.
   */

  public Table preProcess(String frmTable, String schema, String toTable, DatabaseConnectionImpl dbConn)
      throws SQLException, DatabaseException {

    Table lTable = new Table();
    String lSchema = schema;
    String lStagingTableName = toTable;

    // Both lists are read from the source table before anything changes, so the names they hold
    // are the ones postProcess later restores.
    List<Constraint> tabConstraints = getConstraints(dbConn, lSchema, frmTable);

    List<Index> indexes = getIndex(dbConn, lSchema, frmTable);

    // Renaming here happens only in memory; each constraint takes its new name from
    // ConstraintHelper in place of its source name.
    replaceTableNameInConstraint(dbConn, lSchema, tabConstraints, lStagingTableName);

    replaceTableNameInIndex(indexes, lStagingTableName, lSchema);

    // Constraints are added before indexes because recreateIndexes uses tabConstraints to skip
    // unique indexes that a constraint already brought with it.
    renameAndAddConstraints(dbConn, lSchema, tabConstraints);

    recreateIndexes(dbConn, indexes, tabConstraints);

    // Foreign keys of other tables are read and dropped only after the staging table has its own
    // constraints; they go back in the Table so postProcess can add them again.
    List<Constraint> foreigns = foreignReferences(dbConn, lSchema, frmTable);

    dropConstraints(dbConn, foreigns);

    lTable.setNonReferencial(tabConstraints);

    lTable.setReferencial(foreigns);

    lTable.setIndexes(indexes);

    return lTable;

  }

  /**
   * Must be given the Table that preProcess returned for the same schema; it re-adds the dropped
   * foreign keys first, then renames the constraints and indexes back to their source names.
   */
  protected void postProcess(DatabaseConnectionImpl dbConn, Table aTable, String schema) throws SQLException {

    addConstraints(dbConn, schema, aTable.getReferencial());

    alterConstraintsName(dbConn, schema, aTable.getNonReferencial());

    alterIndexName(dbConn, schema, aTable.getIndexes(), aTable.getNonReferencial());
  }

  private void addConstraints(DatabaseConnectionImpl aDbConn, String aSchema, List<Constraint> aConstraints)
      throws SQLException {

    // Each stored DDL runs unchanged against its referencing table, so the foreign key points at
    // whichever table holds the referenced name when this runs.
    for (Constraint constraintDataObj : aConstraints) {
      oLog.debug("Add constraint - " + constraintDataObj);
      execute(aDbConn, aSchema, constraintDataObj.getConstraintDef(), constraintDataObj.getTableName(),
          "ADD CONSTRAINT");
    }
    oLog.debug("Re-added constraints in staging table.");

  }

  private void alterConstraintsName(DatabaseConnection aConn, String aSchema, List<Constraint> aConstraints)
      throws SQLException {

    DatabasePreparedStatement ps = null;
    for (Constraint constraintDataObj : aConstraints) {

      // Only constraints whose generated value contains USER are renamed, so system-named ones
      // keep their staged names; column NOT NULL definitions are passed over, as in
      // renameAndAddConstraints.
      if (!constraintDataObj.getGenerated().contains("USER") || skipConstraint(constraintDataObj.getConstraintDef())) {
        continue;
      }
      String constraintsOldName = constraintDataObj.getConstraintNameOld().toUpperCase();
      String constraintsName = constraintDataObj.getConstraintName().toUpperCase();

      String oldTableName = constraintDataObj.getOldTableName().toUpperCase();
      String tableName = constraintDataObj.getTableName().toUpperCase();

      // A constraint whose name or table name did not change needs no rename.
      if (constraintsOldName == null || constraintsOldName.equals(constraintsName) || oldTableName == null
          || oldTableName.equals(tableName)) {
        continue;
      }
      // The statement names the old table together with the staged constraint name, so it only
      // succeeds once the staged constraints can be reached under the source table's name; with
      // schema APP, old table ORDERS, staged name PK_ORDERS2 and old name PK_ORDERS it runs "alter
      // table APP.ORDERS rename constraint PK_ORDERS2 to PK_ORDERS".
      String sql = "alter table " + aSchema + "." + oldTableName + " rename constraint ";
      String finalSql = (sql + constraintsName) + " to " + constraintsOldName;
      try {
        oLog.debug("Alter constraint name - " + finalSql);
        ps = aConn.prepareStatement(finalSql, null, "ALTER CONSTRAINT NAME", tableName);
        ps.execute();
      } finally {
        if (ps != null)
          ps.close();
      }

    }
  }

  /**
   * Unique system-named indexes keep their names; every other index is renamed from its current
   * name back to the name it had on the source table.
   */
  private void alterIndexName(DatabaseConnection aConn, String aSchema, List<Index> aIndexes,
      List<Constraint> constraints) throws SQLException {

    DatabasePreparedStatement ps = null;

    for (Index aIndex : aIndexes) {
      if (shouldAlterIndex(aIndex)) {
        String indexOldName = aIndex.getOldIndexName();
        String indexName = findIndexName(constraints, aIndex, indexOldName);
        if (indexOldName == null || indexOldName.equals(indexName)) {
          continue;
        }
        String sql = "alter index " + aSchema + "." + indexName + " rename to " + indexOldName;
        try {
          oLog.debug("Alter index - " + sql);
          ps = aConn.prepareStatement(sql, null, "ALTER INDEX NAME", null);
          ps.execute();
        } finally {
          if (ps != null)
            ps.close();
        }
      }
    }
  }

  /**
   * True unless the index is both unique and system-named; for example a unique index with
   * GENERATED Y is skipped, while a non-unique system-named index is renamed.
   */
  private boolean shouldAlterIndex(Index aIndex) {
    return !aIndex.isUnique() || !aIndex.isGeneratedIndex();
  }

  /**
   * For a unique index, the constraint whose index name equals the old index name supplies the
   * current name, since that index came with the constraint and not from recreateIndexes; with no
   * match, or for a non-unique index, the index record's own name is used.
   */
  private String findIndexName(List<Constraint> constraints, Index aIndex, String indexOldName) {
    String indexName = aIndex.getIndexName();
    if (aIndex.isUnique()) {
      Optional<Constraint> constraint = findUniqueConstraintWithIndexName(indexOldName, constraints);
      indexName = constraint.isPresent() ? constraint.get().getConstraintName() : aIndex.getIndexName();
    }
    return indexName;
  }

  // Get All the Constraint defintions of table for particular schema
  public List<Constraint> getConstraints(DatabaseConnectionImpl aDbConn, String aSchema, String aTableName)
      throws SQLException {
    List<Constraint> constraintDataObjs = new ArrayList();
    // Reference constraints use the REF_CONSTRAINT DDL kind with no schema argument, while all
    // other types pass the schema as the first placeholder, so three parameters are bound.
    String query =
        "select c.owner as SCHEMANAME, c.generated as GENERATED, c.constraint_name AS CONSTRAINTNAME,c.CONSTRAINT_TYPE AS CONSTRAINTTYPE,c.INDEX_NAME AS INDEXNAME, "
            + " ( case "
            + " WHEN c.constraint_type = 'R' THEN dbms_metadata.get_ddl('REF_CONSTRAINT', c.constraint_name) "
            + " ELSE dbms_metadata.get_ddl('CONSTRAINT', c.constraint_name, ?) "
            + " END) as CONSTRAINTDEF " + " from all_constraints c where c.table_name = ? and c.owner = ?";

    DatabasePreparedStatement pstatement = null;
    DatabaseResultSetAPI rs = null;
    try {
      pstatement = aDbConn.prepareStatement(query, null, DatabasePreparedStatementImpl.sSQLSelect, aTableName);
      // Names are upper-cased because the dictionary views store unquoted identifiers in upper
      // case; a mixed-case value would match nothing and give an empty list.
      pstatement.setString(1, aSchema.toUpperCase());
      pstatement.setString(2, aTableName.toUpperCase());
      pstatement.setString(3, aSchema.toUpperCase());

      rs = pstatement.executeQuery();

      while (rs.next()) {
        OracleConstraint constraintData = new OracleConstraint();
        String schemaName = rs.getString("SCHEMANAME");
        String generated = rs.getString("GENERATED");
        String constraintName = rs.getString("CONSTRAINTNAME");
        String constraintDef = rs.getString("CONSTRAINTDEF");
        String constraintType = rs.getString("CONSTRAINTTYPE");
        String indexNameForConstraint = rs.getString("INDEXNAME");

        constraintData.setSchemaName(schemaName);
        // The table name is stored as passed in, not upper-cased, so the later SQL builders
        // upper-case it themselves.
        constraintData.setTableName(aTableName);
        constraintData.setConstraintName(constraintName);
        constraintData.setConstraintDef(constraintDef);
        constraintData.setGenerated(generated);
        constraintData.setConstraintType(constraintType);
        constraintData.setIndexName(indexNameForConstraint);
        constraintDataObjs.add(constraintData);

      }
    } finally {

      if (rs != null)
        rs.close();
      if (pstatement != null)
        pstatement.close();

    }
    oLog.debug("Fetched constraints from table - " + aTableName);
    oLog.debug(constraintDataObjs);

    return constraintDataObjs;
  }

  // Get all index info of the table from all_indexes
  public List<Index> getIndex(DatabaseConnection aConn, String aSchema, String aSourceTable) throws SQLException {

    List<Index> indexDataObjs = new ArrayList();

    // Returns one row per index on the table with its full CREATE INDEX DDL, which recreateIndexes
    // runs after replaceTableNameInIndex has rewritten it.
    String sqlQueryString =
        "  SELECT  U.INDEX_NAME AS INDEX_NAME ," + " DBMS_METADATA.GET_DDL('INDEX',U.INDEX_NAME, ?) AS INDEX_DEF,"
            + " U.UNIQUENESS AS  UNIQUENESS,U.GENERATED AS GENERATED  FROM ALL_INDEXES U WHERE "
            + "  U.TABLE_NAME=? AND U.TABLE_OWNER=? ";

    DatabasePreparedStatement pstatement = null;

    DatabaseResultSetAPI rs = null;

    try {

      pstatement = aConn.prepareStatement(sqlQueryString, null, null, aSourceTable);
      pstatement.setString(1, aSchema.toUpperCase());
      pstatement.setString(2, aSourceTable.toUpperCase());
      pstatement.setString(3, aSchema.toUpperCase());

      rs = pstatement.executeQuery();

      while (rs.next()) {
        IndexImpl indexData = new IndexImpl();
        String indexName = rs.getString("index_name");
        String indexDef = rs.getString("index_def");
        String uniqueness = rs.getString("UNIQUENESS");
        String generated = rs.getString("GENERATED");

        indexData.setIndexName(indexName);
        indexData.setIndexDef(indexDef);
        indexData.setTableName(aSourceTable);
        // Both flags come from exact, case-sensitive comparisons with the dictionary values, and a
        // null column gives false.
        indexData.setUniqueness(UNIQUE_CONSTANT.equals(uniqueness));
        indexData.setGeneratedIndex(IS_GENERATED_INDEX.equals(generated));
        indexDataObjs.add(indexData);
      }
    } finally {
      if (rs != null)
        rs.close();
      if (pstatement != null)
        pstatement.close();

    }
    oLog.debug("Fetched indexes from table - " + aSourceTable);
    oLog.debug(indexDataObjs);

    return indexDataObjs;

  }

  // Replace all table name in CONSTRAINT with new table name in list
  // Constraints
  private void replaceTableNameInConstraint(DatabaseConnectionImpl dbConn, String schema,
      List<Constraint> constraints, String newTable) throws DatabaseException {

    ConstraintHelper cHelper = new ConstraintHelper();
    for (Constraint cd : constraints) {
      // Each Constraint takes the staging table name and a generated constraint name; the later
      // steps read the previous names through getOldTableName and getConstraintNameOld.
      cd.replaceTable(newTable, cHelper.generateConstraintName(dbConn, schema, cd.getConstraintName()));
    }

    oLog.debug("Replaced table name[-" + newTable + "-]in constraints.");
  }

  /**
   * Matches on the constraint's index name as read from the dictionary; a null index name never
   * matches, and the first match wins.
   */
  private Optional<Constraint> findUniqueConstraintWithIndexName(String indexName, List<Constraint> tabConstraints) {

    for (Constraint constraint : tabConstraints) {
      if (indexName != null && indexName.equals(constraint.getIndexName())) {
        return Optional.of(constraint);
      }
    }
    return Optional.<Constraint> absent();
  }

  // recreate all index in list using index statement
  // Unique indexes backing a constraint come with the constraint and are skipped
  private void recreateIndexes(DatabaseConnectionImpl aDbConn, List<Index> aIndexes, List<Constraint> tabConstraints)
      throws SQLException {

    for (Index indexData : aIndexes) {
      DatabasePreparedStatement ps = null;
      try {
        if (shouldCreateIndex(indexData, tabConstraints)) {
          oLog.debug("Recreating index - " + indexData);
          ps = aDbConn.prepareStatement(indexData.getIndexDef(), null, "CREATE INDEX", null);
          ps.execute();
        }
      } finally {
        if (ps != null)
          ps.close();
      }
    }

    oLog.debug("Re-added indexes in staging table.");

  }

  /**
   * For example a non-unique index is always recreated, while a unique index whose old name equals
   * some constraint's index name is skipped.
   */
  private boolean shouldCreateIndex(Index indexData, List<Constraint> tabConstraints) {
    return !indexData.isUnique()
        || !findUniqueConstraintWithIndexName(indexData.getOldIndexName(), tabConstraints).isPresent();
  }

  // Rename table name with staging table name and index name with unique name
  public void replaceTableNameInIndex(List<Index> aIndexes, String aStagingTableName, String schema) {

    // Each index rewrites its own DDL and name for the staging table and schema; nothing is
    // executed here.
    for (Index id : aIndexes) {
      id.replaceIndexAndTableName(aStagingTableName, schema);
    }
    oLog.debug("Replaced table name[-" + aStagingTableName + "-]in indexes.");
  }

  // Rename the constraint name as well as its reference table name
  private void renameAndAddConstraints(DatabaseConnectionImpl aDbConn, String aSchema, List<Constraint> aConstraints)
      throws SQLException {

    for (Constraint constraintDataObj : aConstraints) {
      String stmt = constraintDataObj.getConstraintDef();

      // NOT NULL constraints appear as column MODIFY statements, so this method never adds them to
      // the staging table.
      if (skipConstraint(stmt))
        continue;

      // For example schema app, old table orders and new table orders_stg make every
      // "APP"."ORDERS" in the DDL become "APP"."ORDERS_STG", including references the constraint
      // makes to its own table.
      String oldfullTablename =
          "\"" + aSchema.toUpperCase() + "\".\"" + constraintDataObj.getOldTableName().toUpperCase() + "\"";
      String newfullTablename = "\"" + aSchema.toUpperCase() + "\".\"" + constraintDataObj.getTableName().toUpperCase()
          + "\"";
      // Constraint names are quoted without upper-casing, so they must match the case in the
      // generated DDL; only the name right after ADD CONSTRAINT is swapped, and any whitespace
      // before it becomes one space.
      String oldConstraintName = "\"" + constraintDataObj.getConstraintNameOld() + "\"";
      String newConstraintName = "\"" + constraintDataObj.getConstraintName() + "\"";

      // The quoted names are matched and substituted literally, so characters such as '$' in a
      // schema or table name are not taken as regex syntax.
      Pattern p = Pattern.compile(Pattern.quote(oldfullTablename));
      Matcher m = p.matcher(stmt);
      stmt = m.replaceAll(Matcher.quoteReplacement(newfullTablename));
      Pattern p1 = Pattern.compile("ADD CONSTRAINT" + "(\\s*)" + Pattern.quote(oldConstraintName));
      Matcher m1 = p1.matcher(stmt);
      stmt = m1.replaceAll(Matcher.quoteReplacement("ADD CONSTRAINT " + newConstraintName));
      oLog.debug("Renamed and adding back constraint - " + stmt);
      execute(aDbConn, aSchema, stmt, constraintDataObj.getTableName(), "ADD CONSTRAINT");
    }
    oLog.debug("Re-added constraints in staging table.");

  }

  // Gets the foreign key constraints referencing the primary key of the table
  private List<Constraint> foreignReferences(DatabaseConnectionImpl aDbConn, String aSchema, String aTableName)
      throws SQLException {

    List<Constraint> constraintDataObjs = new ArrayList();
    // Pairs each constraint c whose referenced constraint is the primary key d of the given table;
    // the user views limit the result to constraints owned by the connected user.
    String query =
        "select c.table_name as TABNAME, c.owner as SCHEMANAME, c.generated as GENERATED, c.constraint_name AS CONSTRAINTNAME, "
            + "dbms_metadata.get_ddl('REF_CONSTRAINT', c.constraint_name)  AS CONSTRAINTDEF  " + "from user_constraints c, user_constraints d  "
            + "where c.r_constraint_name = d.constraint_name and  d.table_name = ? and d.constraint_type = 'P' and d.owner = ?";

    DatabasePreparedStatement pstatement = null;
    DatabaseResultSetAPI rs = null;
    try {
      pstatement = aDbConn.prepareStatement(query, null, DatabasePreparedStatementImpl.sSQLSelect, aTableName);
      pstatement.setString(1, aTableName.toUpperCase());
      pstatement.setString(2, aSchema.toUpperCase());
      rs = pstatement.executeQuery();
      while (rs.next()) {
        OracleConstraint constraintData = new OracleConstraint();
        String referencingTable = rs.getString("TABNAME");
        String schemaName = rs.getString("SCHEMANAME");
        String generated = rs.getString("GENERATED");
        String constraintName = rs.getString("CONSTRAINTNAME");
        String constraintDef = rs.getString("CONSTRAINTDEF");
        constraintData.setSchemaName(schemaName);
        // The table name is the referencing table, so the later drop and re-add act on that table,
        // not on the source table.
        constraintData.setTableName(referencingTable);
        constraintData.setConstraintName(constraintName);
        constraintData.setConstraintDef(constraintDef);
        constraintData.setGenerated(generated);
        constraintDataObjs.add(constraintData);
      }

    } finally {
      if (rs != null)
        rs.close();
      if (pstatement != null)
        pstatement.close();
    }

    oLog.debug("Fetched foreign constraints from table - " + aTableName);
    oLog.debug("Foreign references - " + constraintDataObjs);

    return constraintDataObjs;

  }

  // Drop foreign references to the original table
  private void dropConstraints(DatabaseConnection aConn, List<Constraint> aConstraints) throws SQLException {

    DatabasePreparedStatement ps = null;
    for (Constraint constraintDataObj : aConstraints) {
      // The table name has no schema prefix, so it is resolved in the session's current schema.
      String sql = "alter table " + constraintDataObj.getTableName() + " drop constraint ";
      String finalSql = sql + constraintDataObj.getConstraintName();
      try {
        oLog.debug("Drop constraint - " + finalSql);
        ps = aConn.prepareStatement(finalSql, null, "DROP CONSTRAINT", constraintDataObj.getTableName());
        ps.execute();
      } finally {
        if (ps != null)
          ps.close();
      }
    }

    oLog.debug("Dropped foreign references to this table.");

  }

  /**
   * True for DDL that contains both MODIFY and NOT NULL in any case, such as ALTER TABLE ...
   * MODIFY ("ID" NOT NULL ENABLE).
   */
  private boolean skipConstraint(String aStmt) {
    String stmt = aStmt.toUpperCase();
    return (stmt.contains("MODIFY") && stmt.contains("NOT NULL"));

  }

  /**
   * Runs one DDL statement, passing the operation label and the schema-qualified table name to
   * prepareStatement, and closes the statement even when execution throws.
   */
  private void execute(DatabaseConnectionImpl aDbConn, String aSchema, String aStmt, String aTable, String aOperation)
      throws SQLException {
    DatabasePreparedStatement ps = null;
    try {
      ps = aDbConn.prepareStatement(aStmt, null, aOperation, aSchema + "." + aTable);
      ps.execute();
    } finally {
      if (ps != null)
        ps.close();
    }
  }

}
