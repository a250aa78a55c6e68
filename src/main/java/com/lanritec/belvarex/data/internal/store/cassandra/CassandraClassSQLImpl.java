package com.lanritec.belvarex.data.internal.store.cassandra;

import com.lanritec.belvarex.data.external.access.ClassSQL;
import com.lanritec.belvarex.data.internal.store.DataStoreTable;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;

/**
 * This class represents the list of SQL statements used to service operations on a particular
 * class.
 */
public final class CassandraClassSQLImpl implements ClassSQL {
  private static final String VERSION = ModuleVersion.register("$Id: ClassSQLImpl.java 175920 2016-02-12 14:28:28Z jdoe $");

  private static final LogHelper oLog = new LogHelper(CassandraClassSQLImpl.class);

  /**
   * the name of the class the stored statements are used for
   */
  private final String mClassName;

  /**
   * the sql statement used for insert
   */
  private final String mInsert;

  /**
   * the list of columns in the bind variable list of the insert statement
   */
  private final List mInsertColumnList;

  /**
   * the sql statement used for insert-from-shared operations
   */
  private final String mInsertFromShared;

  /**
   * the list of columns in the bind variable list of the insert-from-shared statement
   */
  private final List mInsertFromSharedColumnList;

  /**
   * the sql statement used for updates
   */
  private final String mUpdate;

  /**
   * the list of columns in the bind variable list of the update statement
   */
  private final List mUpdateColumnList;

  /**
   * the sql statement used for deletes
   */
  private final String mDelete;

  /**
   * true if this is a tenant-aware table that has an AdditionalPrimaryKey column
   */
  private final boolean mUseTenantID;

  /**
   * the table in the datastore used for the class, if assembled
   */
  private final DataStoreTable mTable;

  private final String mOpen;

  private final boolean mHandleIsUnicode;

  private final List<Column> mOpenDeleteColumns;

  private final String mOpenWhere;

  private final boolean mIsExternal;

  /**
   * -1 if unknown
   */
  private final int mHandleLength;

  private final String mOpenWhereForKeys;

  private final Boolean mHasRoundedOffKeys;

  private final String mOpenSelect;
  private final String mOpenFrom;

  private final String mMerge;
  private final List<Column> mMergeColumnList;

  private final boolean mSupportsPzInsKey;

  /**
   * Copies the builder's values. The tenant flag is always false and the handle length always -1,
   * whatever the builder holds.
   */
  private CassandraClassSQLImpl(Builder aBuilder) {
    mClassName = aBuilder.className;

    mOpenSelect = aBuilder.openSelectSql;
    mOpenFrom = aBuilder.openFromSql;
    mOpenWhere = aBuilder.openWhereSql;

    // Open-by-handle SQL is select, from and the key-based where clause joined by single spaces.
    // It does not use openWhereSql.
    mOpen = StringUtils.concat(0, aBuilder.openSelectSql, " ", aBuilder.openFromSql, " ", aBuilder.openWhereUsingKeysSql);
    mOpenDeleteColumns = aBuilder.openColumns;

    // Each of these four mappers must have been set on the builder; an unset one is null and
    // causes a NullPointerException here.
    mInsert = aBuilder.getInsertOpMapper().getOperationSql();
    mInsertColumnList = aBuilder.getInsertOpMapper().getBindVariables();

    mInsertFromShared = aBuilder.getInsertSharedColumnMapper().getOperationSql();
    mInsertFromSharedColumnList = aBuilder.getInsertSharedColumnMapper().getBindVariables();

    mUpdate = aBuilder.getUpdateColumnMapper().getOperationSql();
    mUpdateColumnList = aBuilder.getUpdateColumnMapper().getBindVariables();

    mMerge = aBuilder.getMergeColumnMapper().getOperationSql();
    mMergeColumnList = aBuilder.getMergeColumnMapper().getBindVariables();

    mDelete = aBuilder.deleteSql;
    mTable = aBuilder.table;

    mIsExternal = aBuilder.isExternal;
    mHandleLength = -1;

    mUseTenantID = false;

    mHandleIsUnicode = aBuilder.isUnicode;
    mOpenWhereForKeys = aBuilder.openWhereUsingKeysSql;
    // Unboxed on every call to hasRoundedOffKeys; the builder always supplies a primitive, so it
    // is never null.
    mHasRoundedOffKeys = aBuilder.hasRoundedOffKeys;

    mSupportsPzInsKey = aBuilder.supportsPzInsKey;
    // External classes may not support pzInsKey. This is checked only when assertions are enabled.
    assert !mIsExternal || !mSupportsPzInsKey;
  }

  /**
   * Builds a {@link CassandraClassSQLImpl}
   */
  public static final class Builder {
    private String className;
    private String openSelectSql;
    private String openFromSql;
    private String openWhereSql;
    private String openWhereUsingKeysSql;
    private List<Column> openColumns;
    private OperationBindVariableMapper insertOpMapper;
    private OperationBindVariableMapper insertSharedColumnMapper;
    private OperationBindVariableMapper updateColumnMapper;
    private OperationBindVariableMapper mergeColumnMapper;
    private String deleteSql;
    private DataStoreTable table;
    private boolean isExternal = false;
    private boolean isUnicode;
    /**
     * Stored but never read by the built object, which always reports no tenant column.
     */
    private boolean hasTenantColumn;
    private boolean hasRoundedOffKeys;
    private boolean supportsPzInsKey = false;

    public Builder setClassName(String aClassName) {
      this.className = aClassName;
      return this;
    }

    public Builder setOpenSql(String aOpenSelectSql, String aOpenFromSql, String aOpenWhereSql, String aOpenWhereUsingKeysSql, List<Column> aOpenColumns) {
      this.openSelectSql = aOpenSelectSql;
      this.openFromSql = aOpenFromSql;
      this.openWhereSql = aOpenWhereSql;
      this.openWhereUsingKeysSql = aOpenWhereUsingKeysSql;
      this.openColumns = aOpenColumns;
      return this;
    }

    public Builder setInsertSql(String aInsertSql, List<Column> aInsertColumns) {
      this.insertOpMapper = new OperationBindVariableMapper(aInsertSql, aInsertColumns);
      return this;
    }

    public Builder setInsertFromSharedSql(String aInsertFromSharedSql, List<Column> aInsertFromSharedColumns) {
      this.insertSharedColumnMapper = new OperationBindVariableMapper(aInsertFromSharedSql, aInsertFromSharedColumns);
      return this;
    }

    public Builder setUpdateSql(String aUpdateSql, List<Column> aUpdateColumns) {
      this.updateColumnMapper = new OperationBindVariableMapper(aUpdateSql, aUpdateColumns);
      return this;
    }

    public Builder setMergeSql(String aMergeSql, List<Column> aMergeColumns) {
      this.mergeColumnMapper = new OperationBindVariableMapper(aMergeSql, aMergeColumns);
      return this;
    }

    public Builder setDeleteSql(String aDeleteSql) {
      this.deleteSql = aDeleteSql;
      return this;
    }

    public Builder setTable(DataStoreTable aTable) {
      this.table = aTable;
      return this;
    }

    public Builder setHasTenantColumn(boolean aHasTenantColumn) {
      this.hasTenantColumn = aHasTenantColumn;
      return this;
    }

    public Builder setHasRoundedOffKeys(boolean aHasRoundedOffKeys) {
      this.hasRoundedOffKeys = aHasRoundedOffKeys;
      return this;
    }

    public OperationBindVariableMapper getInsertOpMapper() {
      return insertOpMapper;
    }

    public OperationBindVariableMapper getInsertSharedColumnMapper() {
      return insertSharedColumnMapper;
    }

    public OperationBindVariableMapper getUpdateColumnMapper() {
      return updateColumnMapper;
    }

    public OperationBindVariableMapper getMergeColumnMapper() {
      return mergeColumnMapper;
    }

    /**
     * No field is checked; an unset string field such as deleteSql or the table stays null in the
     * result.
     */
    public ClassSQL build() {
      return new CassandraClassSQLImpl(this);
    }

    public Builder setExternal(boolean aIsExternal) {
      isExternal = aIsExternal;
      return this;
    }

    public Builder setSupportsPzInsKey(boolean aSupportsPzInsKey) {
     supportsPzInsKey = aSupportsPzInsKey;
      return this;
    }
  }

  /**
   * Class to hold the Operations mapped to its column values and its sql statement
   */
  static final class OperationBindVariableMapper {
    private String mOperationSql;
    private List<Column> mBindVariables;

    OperationBindVariableMapper(String aOperationSql, List<Column> aBindVariables) {
      this.mOperationSql = aOperationSql;
      this.mBindVariables = aBindVariables;
    }

    String getOperationSql() {
      // A missing SQL yields a fixed placeholder text rather than null, so callers always receive
      // a string.
      if (mOperationSql != null) {
        return mOperationSql;
      }
      // TODO: handle exception and add catch to all calling methods
      return "Need to implement";
    }

    List<Column> getBindVariables() {
      if (mBindVariables != null) {
        return mBindVariables;
      }
      // A raw shared empty list stands in for missing columns, so callers never get null. That
      // list cannot be modified.
      return Collections.EMPTY_LIST;
    }
  }
  /**
   *
   * @return Name of class for which this sql applies
   */
  @Override
  public String getClassName() {
    // TODO: handle exception and add catch to all calling methods
    throw new UnsupportedOperationException("Need to implement");
  }

  /**
   * Sql used to insert an object/row of the class
   *
   * @return sql
   */
  @Override
  public String getInsertStatement() {
    return mInsert;
  }

  /**
   * Sql used to insert a row from a shared cache table of the class
   *
   * @return sql
   */
  @Override
  public String getInsertFromSharedStatement() {
    // TODO: handle exception and add catch to all calling methods
    return null;
  }

  /**
   * Sql used to update an object/row of the class
   *
   * @return sql
   */
  @Override
  public String getUpdateStatement() {
    return mUpdate;
  }
  @Override
  public String getMergeStatement() {
    return mMerge;
  }
  /**
   * Sql used to open an object/row of the class
   *
   * @return sql
   */
  @Override
  public String getOpenStatement() {
    return mOpen;
  }

  /**
   * Query clause used to open an object of the class
   *
   * @return sql
   */
  @Override
  public String getOpenSelectClause() {
    // TODO: handle exception and add catch to all calling methods
    throw new UnsupportedOperationException("Need to implement");
  }

  /**
   * From clause used to open an object of the class
   *
   * @return sql
   */
  @Override
  public String getOpenFromClause() {
    // TODO: handle exception and add catch to all calling methods
    throw new UnsupportedOperationException("Need to implement");
  }

  @Override
  public String getOpenWhereForKeysClause() {
    return mOpenWhereForKeys;
  }

  /**
   * Where clause used to open an object of the class.
   *
   * @return sql
   */
  @Override
  public String getOpenWhereClause() {
    // TODO: handle exception and add catch to all calling methods
    throw new UnsupportedOperationException("Need to implement");
  }

  /**
   * Sql used to delete an object/row of the class
   *
   * @return sql
   */
  @Override
  public String getDeleteStatement() {
    return mDelete;
  }

  /**
   * The list of columns in the bind variable list of the insert statement
   *
   * @return list of columns
   */
  @Override
  public List getInsertColumnList() {
    return mInsertColumnList;
  }

  /**
   * the list of columns in the bind variable list of the insert-from-shared statement
   *
   * @return a list of columns
   */
  @Override
  public List getInsertFromSharedColumnList() {
    // TODO: handle exception and add catch to all calling methods
    throw new UnsupportedOperationException("Need to implement");
  }

  /**
   * The list of columns in the bind varaible list of the update statement
   *
   * @return list of columns
   */
  @Override
  public List getUpdateColumnList() {
    return mUpdateColumnList;
  }

  @Override
  public List<Column> getMergeColumnList() {
    return mMergeColumnList;
  }
  /**
   * the table in the datastore used for the class, if assembled
   *
   * @return the table in the datastore used for the class, if assembled
   */
  @Override
  public String getTableName() {
    // Throws NullPointerException when no table was set on the builder, whereas getTable simply
    // returns null.
    return mTable.getFullyQualifiedTableName();
  }

  /**
   * Return the DataStoreTable instance backing this Impl object.
   *
   * @return the DataStoreTable instance backing this Impl object.; could be null.
   */
  @Override
  public DataStoreTable getTable() {
    return mTable;
  }

  /**
   * True if this is a tenant-aware table that has an RuleKey column.
   *
   * @return True if this is a tenant-aware table that has an RuleKey column.
   */
  @Override
  public boolean usesTenantIDColumn() {
    return mUseTenantID;
  }

  /**
   * Returns the list of columns used in the Discriminate clause from the select sql, or null if
   * we're not planning to use this data to generate an open or delete statement in a query.
   *
   * @return the list of columns used in the Discriminate clause from the select sql, or null if
   *          we're not planning to use this data to generate an open or delete statement in a query.
   */
  @Override
  public List<Column> getColumnsForOpenOrDelete() {
    return mOpenDeleteColumns;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isExternal() {
    return mIsExternal;
  }

  /**
   * Is the key columns unicode ones
   * @return true if it is.
   */
  @Override
  public boolean isHandleUnicode() {
    return mHandleIsUnicode;
  }

  /**
   * Did we rounded off the key.
   * @return true if the keys were rounded off
   */
  @Override
  public boolean hasRoundedOffKeys() {
    return mHasRoundedOffKeys;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getHandleLength() {
    return mHandleLength;
  }

  /**
   * Write headers showing statement types in the order of this class's dump(). Useful for producing
   * a comma-delimited list starting with the desired headers.
   *
   * @param aWriter a PrintWriter to which the headers should be written
   */
  public static void dumpHeaders(PrintWriter aWriter) {
    // The column order here must match dump() and dumpNulls(), or CSV rows will not line up with
    // their headers.
    aWriter.print("Open by Handle SQL,Merge SQL,Insert SQL,Update SQL,Delete SQL");
  }

  /**
   * Write nulls for all sql values in the order produced by dumpHeaders(). Useful for producing a
   * comma-delimited list that still lines up with the output of dumpHeaders().
   *
   * @param aWriter a PrintWriter to which the nulls should be written
   */
  public static void dumpNulls(PrintWriter aWriter) {
    // One placeholder per header column, five in total.
    aWriter.print("?,?,?,?,?");
  }

  /**
   * Write an output CSV line with this object's SQL statements, in the order produced by dumpHeaders().
   *
   * @param aWriter a PrintWriter to which the line should be written
   */
  public void dump(PrintWriter aWriter) {
    // Open SQL
    StringUtils.writeEscapedCSVEntry(getOpenStatement(), aWriter);
    aWriter.print(",");

    // Merge SQL
    StringUtils.writeEscapedCSVEntry(getMergeStatement(), aWriter);
    aWriter.print(",");

    // Insert SQL
    StringUtils.writeEscapedCSVEntry(getInsertStatement(), aWriter);
    aWriter.print(",");

    // Update SQL
    StringUtils.writeEscapedCSVEntry(getUpdateStatement(), aWriter);
    aWriter.print(",");

    // Delete SQL
    StringUtils.writeEscapedCSVEntry(getDeleteStatement(), aWriter);
  }

  /**
   * Returns if this supports Pzinskey column.
   * @return true if the pzInsKey column is supported
   */

  @Override
  public boolean supportsPzInsKey() {
    return mSupportsPzInsKey;
  }

}
