/*
 * Renders CREATE INDEX and DROP INDEX statements for one index on one table and wraps each in a
 * DDL execution wrapper that carries table, database, index, column and flag metadata. The target
 * DBInfo is looked up from the map by the table's database name. Platform flags then decide schema
 * qualification of the index name, the MSSQL ON clause and, on z/OS with explicit DDL enabled, the
 * storage clauses. Both methods apply the same multi-tenant rule to the column list, so create and
 * drop report the same columns.
 */
package com.lanritec.platform.schemageneration.internal.renderer;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.schemageneration.dbinfo.DB2ZosPropertyProvider;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;
import com.lanritec.platform.schemageneration.dbinfo.DBInfoMap;
import com.lanritec.platform.schemageneration.dbinfo.DBPlatform;
import com.lanritec.platform.schemageneration.dbinfo.ZosProperty;
import com.lanritec.platform.schemageneration.ddl.ChangeLogConstants;
import com.lanritec.platform.schemageneration.ddl.DDLExecutionWrapper;
import com.lanritec.platform.schemageneration.internal.table.Column;
import com.lanritec.platform.schemageneration.internal.table.IndexImpl;
import com.lanritec.platform.schemageneration.internal.table.SQLTable;
import com.lanritec.platform.schemageneration.internal.table.ddl.FormattedDDLExecutionWrapper;
import com.lanritec.platform.schemageneration.table.MultiTenantPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class IndexRenderer
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final ColumnRenderer columnRenderer;

  @Inject
  public IndexRenderer(ColumnRenderer columnRenderer)
  {
    this.columnRenderer = columnRenderer;
  }

  /**
   * The body holds one rendered column per line, joined by comma and newline. With two effective
   * columns, for example, it reads "(\n<c1>,\n<c2>\n)" after "ON <qualified table> ".
   */
  public DDLExecutionWrapper getCreateDDL(IndexImpl idx, SQLTable table, DBInfoMap infoMap,
                                          DB2ZosPropertyProvider propertyProvider,
                                          MultiTenantPolicy mtPolicy)
  {
    DBInfo targetDBInfo = infoMap.getInfoForDB(table.getDatabaseName());

    StringBuilder sql = new StringBuilder();
    if (idx.isUnique())
    {
      sql.append("CREATE UNIQUE INDEX ");
    }
    else
    {
      sql.append("CREATE INDEX ");
    }

    // Some platforms need the index name itself prefixed with the schema. The table name is
    // qualified separately below in every case.
    if (targetDBInfo.getPlatform().requiresSchemaQualificationForIndexCreation())
    {
      sql.append(table.getSchemaPrefix(infoMap));
    }

    sql.append(idx.getName()).append(" ON ").append(table.getFullyQualifiedName(infoMap)).append(" ");
    // Open parenthesis
    sql.append("(\n");

    // The list is computed once and reused for both the SQL and the wrapper's column list, so the
    // two always agree, including any appended tenant column.
    List<IndexImpl.IndexColumn> effectiveColumns = getEffectiveColumnList(idx, mtPolicy);
    // Append actual index definition
    sql.append(effectiveColumns.stream()
      .map(col -> renderColumnDefinition(col, targetDBInfo))
      .collect(Collectors.joining(",\n"))
    );

    // Close parenthesis
    sql.append("\n)");

    // The z/OS resource clauses are appended after the closing parenthesis.
    if (targetDBInfo.isZosAndExplicitDDLForZosEnabled())
    {
      // index resource info
      renderDB2ZosResourceInfoForIndex(sql, propertyProvider);
    }

    DDLExecutionWrapper wrapper = new FormattedDDLExecutionWrapper(targetDBInfo.getPlatform(), sql.toString());
    wrapper.setTableName(table.getName());
    wrapper.setDatabaseName(table.getDatabaseName());
    wrapper.setIndexName(idx.getName());
    wrapper.setOperation(ChangeLogConstants.operationType.CREATE_INDEX.toString());
    wrapper.setColumnsForIndex(extractColumnNames(effectiveColumns));
    // Unique indexes count as constraint changes, and expression-based ones are flagged as
    // containing non-importable objects.
    wrapper.setIsConstraintChange(idx.isUnique());
    wrapper.setContainsNonImportableObjects(idx.isExpressionBased());
    return wrapper;
  }

  /**
   * Unlike the create path, no operation type is set on the wrapper. The column metadata is still
   * derived with the same tenant rule used for creation.
   */
  public DDLExecutionWrapper getDropDDL(IndexImpl idx, SQLTable table, DBInfoMap infoMap,
                                       MultiTenantPolicy mtPolicy)
  {
    DBInfo targetDBInfo = infoMap.getInfoForDB(table.getDatabaseName());

    StringBuilder sql = new StringBuilder();
    sql.append("DROP INDEX ");

    if (targetDBInfo.getPlatform().requiresSchemaQualificationForIndexDeletion())
    {
      sql.append(table.getSchemaPrefix(infoMap));
    }

    sql.append(idx.getName());

    // Only MSSQL names the table, giving "DROP INDEX name ON table" as T-SQL expects. Other
    // platforms drop by the index name alone.
    if (targetDBInfo.getPlatform() == DBPlatform.MSSQL)
    {
      sql.append(" ON ").append(table.getFullyQualifiedName(infoMap));
    }

    DDLExecutionWrapper wrapper = new FormattedDDLExecutionWrapper(targetDBInfo.getPlatform(), sql.toString());
    wrapper.setTableName(table.getName());
    wrapper.setDatabaseName(table.getDatabaseName());
    wrapper.setIndexName(idx.getName());
    wrapper.setColumnsForIndex(extractColumnNames(getEffectiveColumnList(idx, mtPolicy)));
    wrapper.setIsConstraintChange(idx.isUnique());
    wrapper.setContainsNonImportableObjects(idx.isExpressionBased());
    return wrapper;
  }

  private List<String> extractColumnNames(List<IndexImpl.IndexColumn> columns)
  {
    return columns.stream().map(IndexImpl.IndexColumn::getName).collect(Collectors.toList());
  }

  /**
   * The policy decides from the unique and PK flags. When it applies, the tenant id column is
   * appended last in ascending order on a copy, so the index's own list is left unchanged.
   * Otherwise the index's list is returned as is.
   */
  private List<IndexImpl.IndexColumn> getEffectiveColumnList(IndexImpl idx, MultiTenantPolicy mtPolicy)
  {
    if (mtPolicy.shouldAddTenantIdToIndex(idx.isUnique(), idx.isPK()))
    {
      List<IndexImpl.IndexColumn> columnListWithTenantID = new ArrayList<>(idx.getColumns());
      columnListWithTenantID.add(new IndexImpl.StandardIndexColumn(Column.TENANT_ID_COLUMN, IndexImpl.ColumnOrder.ASC));
      return columnListWithTenantID;
    }
    return idx.getColumns();
  }

  /**
   * Appends NOT PADDED and the buffer pool, storage group, and primary and secondary allocation
   * values, each read from the provider or its default.
   */
  private void renderDB2ZosResourceInfoForIndex(StringBuilder sql, DB2ZosPropertyProvider provider)
  {
    sql.append(" NOT PADDED\n");
    sql.append("BUFFERPOOL ").append(provider.getOrDefault(ZosProperty.IDX_BUFERPOOL)).append("\n");
    sql.append("USING STOGROUP ")
      .append(provider.getOrDefault(ZosProperty.IDX_STORAGE_GRP));
    sql.append(" PRIQTY ")
      .append(provider.getOrDefault(ZosProperty.IDX_PRIMARY_ALLOC));
    sql.append(" SECQTY ")
      .append(provider.getOrDefault(ZosProperty.IDX_SECONDARY_ALLOC));
  }

  /**
   * The column name is formatted for the target platform by the column renderer and followed by a
   * space and the order's DDL text.
   */
  public String renderColumnDefinition(IndexImpl.IndexColumn idxCol, DBInfo targetDBInfo)
  {
    String colName = columnRenderer.getFormattedColumnName(idxCol.getName(), targetDBInfo);
    return colName + " " + idxCol.getOrder().getDDLString();
  }
}
