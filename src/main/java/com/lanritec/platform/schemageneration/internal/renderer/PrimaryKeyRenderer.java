/*
 * Renders DDL to add or drop a primary key constraint through ALTER TABLE and returns the
 * statements as an ordered list of wrappers. On z/OS with explicit DDL enabled, the backing index
 * is also handled through IndexRenderer: it is created before the constraint is added and dropped
 * after the constraint is dropped. On other targets the list holds only the constraint statement.
 * The column list, possibly extended with the tenant id column by the multi-tenant policy, feeds
 * both the SQL and the wrapper metadata.
 */
package com.lanritec.platform.schemageneration.internal.renderer;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.schemageneration.dbinfo.DB2ZosPropertyProvider;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;
import com.lanritec.platform.schemageneration.dbinfo.DBInfoMap;
import com.lanritec.platform.schemageneration.ddl.ChangeLogConstants;
import com.lanritec.platform.schemageneration.ddl.DDLExecutionWrapper;
import com.lanritec.platform.schemageneration.internal.table.Column;
import com.lanritec.platform.schemageneration.internal.table.PrimaryKey;
import com.lanritec.platform.schemageneration.internal.table.SQLTable;
import com.lanritec.platform.schemageneration.internal.table.ddl.FormattedDDLExecutionWrapper;
import com.lanritec.platform.schemageneration.table.MultiTenantPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PrimaryKeyRenderer
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final ColumnRenderer columnRenderer;
  private final IndexRenderer indexRenderer;


  @Inject
  public PrimaryKeyRenderer(ColumnRenderer columnRenderer, IndexRenderer indexRenderer)
  {
    this.columnRenderer = columnRenderer;
    this.indexRenderer = indexRenderer;
  }

  public List<DDLExecutionWrapper> getAddPrimaryKeyDDL(PrimaryKey pk, SQLTable table, DBInfoMap infoMap,
                                                       MultiTenantPolicy mtPolicy,
                                                       DB2ZosPropertyProvider propertyProvider)
  {

    DBInfo targetDBInfo = infoMap.getInfoForDB(table.getDatabaseName());
    List<DDLExecutionWrapper> ddlList = new ArrayList<>();

    // The explicit index statement is placed ahead of the constraint statement, and the drop path
    // reverses this order.
    if (targetDBInfo.isZosAndExplicitDDLForZosEnabled())
    {
      ddlList.add(indexRenderer.getCreateDDL(pk.getIndex(), table, infoMap, propertyProvider, mtPolicy));
    }

    ddlList.add(renderPKConstraint(pk, table, targetDBInfo, infoMap, mtPolicy));
    return ddlList;
  }

  public List<DDLExecutionWrapper> getDropPrimaryKeyDDL(PrimaryKey pk, SQLTable table, DBInfoMap infoMap,
                                                        MultiTenantPolicy mtPolicy)
  {
    DBInfo targetDBInfo = infoMap.getInfoForDB(table.getDatabaseName());

    List<DDLExecutionWrapper> ddlList = new ArrayList<>();

    // The constraint statement comes first here, and any explicit index drop follows it.
    ddlList.add(renderDropConstraintStmt(pk, table, targetDBInfo, infoMap, mtPolicy));

    if (targetDBInfo.isZosAndExplicitDDLForZosEnabled())
    {
      ddlList.add(indexRenderer.getDropDDL(pk.getIndex(), table, infoMap, mtPolicy));
    }

    return ddlList;
  }

  /**
   * For key PK1 on T with columns A and B on MSSQL, this yields "ALTER TABLE <T> ADD CONSTRAINT
   * PK1 PRIMARY KEY  NONCLUSTERED (  A,\n  B)", with each name formatted by the column renderer.
   * Other platforms get the same text without NONCLUSTERED.
   */
  private DDLExecutionWrapper renderPKConstraint(PrimaryKey pk, SQLTable table, DBInfo targetDBInfo, DBInfoMap infoMap,
                                                 MultiTenantPolicy mtPolicy)
  {
    StringBuilder sql = new StringBuilder();
    sql.append("ALTER TABLE ").append(table.getFullyQualifiedName(infoMap)).append(" ADD CONSTRAINT ");
    sql.append(pk.getName()).append(" PRIMARY KEY ");

    if (targetDBInfo.getPlatform().isMSSQL())
    {
      sql.append(" NONCLUSTERED ");
    }

    sql.append("(");

    List<Column> effectiveColumnList = getEffectiveColumnList(pk, mtPolicy);
    sql.append(effectiveColumnList.stream()
                 .map(col -> "  " + columnRenderer.getFormattedColumnName(col, targetDBInfo))
                 .collect(Collectors.joining(",\n")));

    sql.append(")");

    DDLExecutionWrapper constraint = new FormattedDDLExecutionWrapper(targetDBInfo.getPlatform(), sql.toString());
    constraint.setTableName(table.getName());
    constraint.setDatabaseName(table.getDatabaseName());
    constraint.setIndexName(pk.getName());
    // The constraint is reported as a CREATE_INDEX operation under the key's name. It is always
    // flagged as a constraint change and never as non-importable.
    constraint.setOperation(ChangeLogConstants.operationType.CREATE_INDEX.toString());
    constraint.setColumnsForIndex(extractColumnNames(effectiveColumnList));
    constraint.setIsConstraintChange(true);
    constraint.setContainsNonImportableObjects(false);
    return constraint;
  }

  private DDLExecutionWrapper renderDropConstraintStmt(PrimaryKey pk, SQLTable table, DBInfo targetDBInfo,
                                                       DBInfoMap infoMap, MultiTenantPolicy mtPolicy)
  {
    String qualifiedTableName = table.getFullyQualifiedName(infoMap);
    // The same DROP CONSTRAINT syntax is used for every platform, and only the table name is
    // qualified.
    String sql = "ALTER TABLE " + qualifiedTableName + " DROP CONSTRAINT " + pk.getName();
    DDLExecutionWrapper wrapper = new FormattedDDLExecutionWrapper(targetDBInfo.getPlatform(), sql);
    wrapper.setTableName(table.getName());
    wrapper.setDatabaseName(table.getDatabaseName());
    wrapper.setIndexName(pk.getName());
    wrapper.setColumnsForIndex(extractColumnNames(getEffectiveColumnList(pk, mtPolicy)));
    wrapper.setIsConstraintChange(true);
    wrapper.setContainsNonImportableObjects(false);
    return wrapper;
  }

  /**
   * Unlike the index rule, this decision takes no input from the key. When it applies, the tenant
   * id column is appended last to a copy, and otherwise the key's own list is returned.
   */
  private List<Column> getEffectiveColumnList(PrimaryKey pk, MultiTenantPolicy mtPolicy)
  {
    if (mtPolicy.shouldAddTenantIdToPrimaryKey())
    {
      List<Column> columnListWithTenantID = new ArrayList<>(pk.getColumns());
      columnListWithTenantID.add(Column.TENANT_ID_COLUMN);
      return columnListWithTenantID;
    }
    return pk.getColumns();
  }

  private static List<String> extractColumnNames(List<Column> columns)
  {
    return columns.stream().map(Column::getName).collect(Collectors.toList());
  }
}
