/*
 * Asks the data model for the ADD COLUMN statements that give a class's table new columns. Each
 * statement is then wrapped in a DDLExecutionWrapper that records the column, table, schema,
 * database, operation type and change source. The wrappers come back in the order the data model
 * produced the statements. LegacySchemaChangeUtilityImpl builds one of these per call and decides
 * whether the returned wrappers are executed.
 */
package com.lanritec.belvarex.data.internal.ddlcomp;

import com.lanritec.belvarex.common.util.ColumnFormatter;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.schema.DDLWrapper;
import com.lanritec.belvarex.priv.sysmgmt.ColumnChange;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.schemageneration.ddl.ChangeLogConstants;
import com.lanritec.platform.schemageneration.ddl.DDLExecutionWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * UtilityDDLGeneratorImpl provides an implementation of UtilityDDLGenerator.
 *
 */
public class UtilityDDLGeneratorImpl implements UtilityDDLGenerator
{
  private static final String VERSION = ModuleVersion.register("$Id: UtilityDDLGeneratorImpl.java 187743 2016-04-14 19:56:10Z CaseyMoor $");

  /**
   * Set only by the constructor; it supplies both the statements and the database name.
   */
  private LegacySchemaChangeUtilityDataModel mDataModel = null;

  public UtilityDDLGeneratorImpl(LegacySchemaChangeUtilityDataModel aDataModel)
  {
    mDataModel = aDataModel;
  }

  @Override
  public List<DDLWrapper> generateAddColumnDDL(String aClassName, List<ColumnChange> columnChanges,
                                               String changeSource) throws DatabaseException {
      List<String> ddl = mDataModel.addColumnsToClassTable(aClassName, columnChanges);
      // The database name is looked up once per call and reused for every statement, both to
      // choose how the column name is extracted and to stamp each wrapper.
      String dbName = mDataModel.getDBNameForClass(aClassName);
      List<DDLWrapper> ddlWrappers = new ArrayList<DDLWrapper>();


      /*
       * For all the DDL String statements generated in above step, generate
       * a DDLWrapper object which wraps the individual DDL statement which
       * can be used to update various properties
       */
      for (String ddlStmt : ddl) {
          DDLExecutionWrapper dw = new DDLExecutionWrapper(ddlStmt);
          String colName = getColumnNameFromAlterTableAddColumn(ddlStmt,dbName);
          // A new list is built in each iteration, so no two wrappers share one affected-class
          // list.
          List<String> classList= new ArrayList<String>();
          classList.add(aClassName);
          dw.setAffectedClasses(classList);
          dw.setColumnName(colName);
          // The table reference may carry a schema qualifier, so it is split into the bare table
          // name and the target schema.
          String tableRef = DatabaseIdentifierExtractor.getTableNameFromAlterTableAddColumn(ddlStmt);
          dw.setTableName(DatabaseIdentifierExtractor.getUnqualifiedTableNameFromTableReference(tableRef));
          dw.setTargetSchemaName(DatabaseIdentifierExtractor.getSchemaNameFromTableReference(tableRef));
          // Marking the wrapper as a new column is what lets applySchemaChanges and the duplicate
          // filter treat it as an ADD COLUMN.
          dw.setNewColumn(true);
          dw.setNewColumnName(colName);
          dw.setOperation(ChangeLogConstants.operationType.ADD_COLUMN.toString());
          dw.setExecutionSource(changeSource);
          dw.setDatabaseName(dbName);
          ddlWrappers.add(dw);
      }

      return ddlWrappers;
  }

  private String getColumnNameFromAlterTableAddColumn(String ddlStatement, String dbName)
  {
    // Picks the quoted or the unquoted extractor according to whether ColumnFormatter reports
    // quoted columns for this database.
    return ColumnFormatter.useQuotedColumnsForDB(dbName) ?
      DatabaseIdentifierExtractor.getQuotedColumnNameFromAlterTableAddColumn(ddlStatement) :
      DatabaseIdentifierExtractor.getColumnNameFromAlterTableAddColumn(ddlStatement);
  }
}
