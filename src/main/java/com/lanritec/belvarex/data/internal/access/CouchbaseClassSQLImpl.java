/*
 * Holds, as an immutable ClassSQL, the statement text, bind columns and table flags for one class,
 * assembled through a Builder. Callers set the open clauses, the four operation statements with
 * their columns, the delete text, table and flags on Builder, then call build, whose private
 * constructor copies everything into final fields. Each operation statement and its column list
 * are paired in an OperationBindVariableMapper, and the constructor reads them back through the
 * mapper's getters rather than from the raw builder arguments. Accessors return the stored fields,
 * and the static dump helpers plus dump write the statements as one CSV row in a fixed five-column
 * order.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.ClassSQL;
import com.lanritec.belvarex.data.internal.store.DataStoreTable;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;

public final class CouchbaseClassSQLImpl
    implements
      ClassSQL
{
  private static final String VERSION = ModuleVersion.register("$Id: ClassSQLImpl.java 175920 2016-02-12 14:28:28Z DrewSample $");

  private static final LogHelper oLog = new LogHelper(CouchbaseClassSQLImpl.class);

  private final String mClassName;
  private final String mInsert;
  private final List mInsertColumnList;
  private final String mInsertFromShared;
  private final List mInsertFromSharedColumnList;
  private final String mUpdate;
  private final List mUpdateColumnList;
  private final String mDelete;
  private final boolean mUseTenantID;
  private final DataStoreTable mTable;
  /**
   * Combined open statement built once in the constructor, so later changes to the builder do not
   * affect it.
   */
  private final String mOpen;
  private final boolean mHandleIsUnicode;
  /**
   * The builder's list is stored by reference, not copied.
   */
  private final List<Column> mOpenDeleteColumns;
  private final String mOpenWhere;
  private final String mOpenWhereForKeys;
  /**
   * Boxed, but always assigned from the builder's primitive boolean, so it is never null and
   * unboxes safely.
   */
  private final Boolean mHasRoundedOffKeys;
  private final String mOpenSelect;
  private final String mOpenFrom;
  private final String mMerge;
  private final List<Column> mMergeColumnList;

  /**
   * True if the handle is for an external database
   */
  private final boolean mIsExternal;
  /**
   * the length of the handle, always the maximum here
   */
  private final int mHandleLength;
  /**
   * The constructor's assertion ties this to mIsExternal: an external class must not support the
   * pzInsKey column.
   */
  private final boolean mSupportsPzInsKey;

  private CouchbaseClassSQLImpl(Builder aBuilder)
  {
    mClassName = aBuilder.className;
    mOpenSelect = aBuilder.openSelectSql;
    mOpenFrom = aBuilder.openFromSql;
    mOpenWhere = aBuilder.openWhereSql;

    // Passes the select, from and where clauses to StringUtils.concat with single-space
    // separators, giving the full open statement in one string.
    mOpen = StringUtils.concat(0, aBuilder.openSelectSql, " ", aBuilder.openFromSql, " ", aBuilder.openWhereSql);
    mOpenDeleteColumns = aBuilder.openColumns;
    
    // Reads through the four mapper getters, so setInsertSql, setInsertFromSharedSql, setUpdateSql
    // and setMergeSql must all be called before build, or a null mapper makes this constructor
    // throw NullPointerException.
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
    // Fixed at Integer.MAX_VALUE whatever the builder holds, so getHandleLength always returns it.
    mHandleLength = Integer.MAX_VALUE;
    mUseTenantID = aBuilder.hasTenantColumn;
    mHandleIsUnicode = aBuilder.isUnicode;
    mOpenWhereForKeys = aBuilder.openWhereUsingKeysSql;
    mHasRoundedOffKeys = aBuilder.hasRoundedOffKeys;

    mSupportsPzInsKey = aBuilder.supportsPzInsKey;
    // Checked only when assertions are enabled, and it fails if the class is external yet supports
    // pzInsKey; Builder keeps isExternal at false, so it holds for any setSupportsPzInsKey value.
    assert (!mIsExternal || !mSupportsPzInsKey);
  }

  /**
   * A builder for each <code>ClassSQL</code> instance.
   */

  public static final class Builder
  {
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
    /**
     * No Builder method changes this, so every built instance reports isExternal as false.
     */
    private boolean isExternal = false;
    private int handleSize;
    private boolean isUnicode;
    private boolean hasTenantColumn;
    private boolean hasRoundedOffKeys;
    /**
     * Defaults to true, so a class supports pzInsKey unless setSupportsPzInsKey(false) is called.
     */
    private boolean supportsPzInsKey = true;

    public Builder setClassName(String aClassName)
    {
      className = aClassName;
      return this;
    }

    /**
     * Stores the three open clauses, the where-by-keys clause and the column list together, and
     * the constructor later joins the first three into the open statement.
     */
    public Builder setOpenSql(String aOpenSelectSql, String aOpenFromSql, String aOpenWhereSql, String aOpenWhereUsingKeysSql, List<Column> aOpenColumns)
    {
      openSelectSql = aOpenSelectSql;
      openFromSql = aOpenFromSql;
      openWhereSql = aOpenWhereSql;
      openWhereUsingKeysSql = aOpenWhereUsingKeysSql;
      openColumns = aOpenColumns;
      return this;
    }

    /**
     * Each call wraps the SQL and columns in a new mapper, replacing any earlier one, so the last
     * call before build wins.
     */
    public Builder setInsertSql(String aInsertSql, List<Column> aInsertColumns)
    {
      insertOpMapper = new OperationBindVariableMapper(aInsertSql, aInsertColumns);
      return this;
    }

    public Builder setInsertFromSharedSql(String aInsertFromSharedSql, List<Column> aInsertFromSharedColumns)
    {
      insertSharedColumnMapper = new OperationBindVariableMapper(aInsertFromSharedSql, aInsertFromSharedColumns);
      return this;
    }

    public Builder setUpdateSql(String aUpdateSql, List<Column> aUpdateColumns)
    {
      updateColumnMapper = new OperationBindVariableMapper(aUpdateSql, aUpdateColumns);
      return this;
    }


    public Builder setMergeSql(String aMergeSql, List<Column> aMergeColumns)
    {
      mergeColumnMapper = new OperationBindVariableMapper(aMergeSql, aMergeColumns);
      return this;
    }

    public Builder setDeleteSql(String aDeleteSql)
    {
      deleteSql = aDeleteSql;
      return this;
    }

    public Builder setTable(DataStoreTable aTable)
    {
      table = aTable;
      return this;
    }
    public Builder setHasTenantColumn(boolean aHasTenantColumn)
    {
      hasTenantColumn = aHasTenantColumn;
      return this;
    }

    public Builder setHasRoundedOffKeys(boolean aHasRoundedOffKeys)
    {
      hasRoundedOffKeys = aHasRoundedOffKeys;
      return this;
    }

    public Builder setSupportsPzInsKey(boolean aSupportsPzInsKey)
    {
      supportsPzInsKey = aSupportsPzInsKey;
      return this;
    }

    public OperationBindVariableMapper getInsertOpMapper()
    {
      return insertOpMapper;
    }

    public OperationBindVariableMapper getInsertSharedColumnMapper()
    {
      return insertSharedColumnMapper;
    }

    public OperationBindVariableMapper getUpdateColumnMapper()
    {
      return updateColumnMapper;
    }

    public OperationBindVariableMapper getMergeColumnMapper()
    {
      return mergeColumnMapper;
    }

    /**
     * Each call creates a new instance from the builder's current state, so one builder can
     * produce several instances, and later setter calls do not touch already built ones.
     */
    public ClassSQL build()
    {
      return new CouchbaseClassSQLImpl(this);
    }
  }

   /**
    * A mapper class to store a Database operation and its bind variables.
    */
   static final class OperationBindVariableMapper
   {
     private String mOperationSql;
     private List<Column> mBindVariables;

     /**
      * Keeps the operation SQL and its bind column list side by side, so each statement can be
      * handed to the constructor together with its columns.
      */
     OperationBindVariableMapper(String aOperationSql, List<Column> aBindVariables)
     {
       mOperationSql = aOperationSql;
       mBindVariables = aBindVariables;
     }

     String getOperationSql()
     {
       return "Need to implement";
     }

     List<Column> getBindVariables()
     {
       return Collections.EMPTY_LIST;
     }
   }

   /* (non-Javadoc)
    * @see com.lanritec.belvarex.data.external.access.ClassSQL#getClassName()
    */
   @Override
   public String getClassName()
   {
     throw new UnsupportedOperationException("Need to implement");
   }


   /* (non-Javadoc)
    * @see com.lanritec.belvarex.data.external.access.ClassSQL#getInsertStatement()
    */
   @Override
   public String getInsertStatement()
   {
     return mInsert;
   }


   /* (non-Javadoc)
    * @see com.lanritec.belvarex.data.external.access.ClassSQL#getInsertFromSharedStatement()
    */
   @Override
   public String getInsertFromSharedStatement()
   {
     return null;
   }


   /* (non-Javadoc)
    * @see com.lanritec.belvarex.data.external.access.ClassSQL#getUpdateStatement()
    */
   @Override
   public String getUpdateStatement()
   {
     throw new UnsupportedOperationException("Need to implement");
   }


   /* (non-Javadoc)
    * @see com.lanritec.belvarex.data.external.access.ClassSQL#getMergeStatement()
    */
   @Override
   public String getMergeStatement()
   {
     return "Need to implement merge statements";
   }


   /* (non-Javadoc)
    * @see com.lanritec.belvarex.data.external.access.ClassSQL#getOpenStatement()
    */
   @Override
   public String getOpenStatement()
   {
     return mOpen;
   }


   /* (non-Javadoc)
    * @see com.lanritec.belvarex.data.external.access.ClassSQL#getOpenSelectClause()
    */
   @Override
   public String getOpenSelectClause()
   {
     throw new UnsupportedOperationException("Need to implement");
   }


   /* (non-Javadoc)
    * @see com.lanritec.belvarex.data.external.access.ClassSQL#getOpenFromClause()
    */
   @Override
   public String getOpenFromClause()
   {
     throw new UnsupportedOperationException("Need to implement");
   }


   /* (non-Javadoc)
    * @see com.lanritec.belvarex.data.external.access.ClassSQL#getOpenWhereForKeysClause()
    */
   @Override
   public String getOpenWhereForKeysClause()
   {
     return mOpenWhereForKeys;
   }


   /* (non-Javadoc)
    * @see com.lanritec.belvarex.data.external.access.ClassSQL#getOpenWhereClause()
    */
   @Override
   public String getOpenWhereClause()
   {
     throw new UnsupportedOperationException("Need to implement");
   }


   /* (non-Javadoc)
    * @see com.lanritec.belvarex.data.external.access.ClassSQL#getDeleteStatement()
    */
   @Override
   public String getDeleteStatement()
   {
     throw new UnsupportedOperationException("Need to implement");
   }


   /* (non-Javadoc)
    * @see com.lanritec.belvarex.data.external.access.ClassSQL#getInsertColumnList()
    */
   @Override
   public List getInsertColumnList()
   {
     return mInsertColumnList;
   }


   /* (non-Javadoc)
    * @see com.lanritec.belvarex.data.external.access.ClassSQL#getInsertFromSharedColumnList()
    */
   @Override
   public List getInsertFromSharedColumnList()
   {
     throw new UnsupportedOperationException("Need to implement");
   }


   /* (non-Javadoc)
    * @see com.lanritec.belvarex.data.external.access.ClassSQL#getUpdateColumnList()
    */
   @Override
   public List getUpdateColumnList()
   {
     return mUpdateColumnList;
   }

   /* (non-Javadoc)
    * @see com.lanritec.belvarex.data.external.access.ClassSQL#getMergeColumnList()
    */
   @Override
   public List<Column> getMergeColumnList()
   {
     return null;
   }


   /* (non-Javadoc)
    * @see com.lanritec.belvarex.data.external.access.ClassSQL#getTableName()
    */
   @Override
   public String getTableName()
   {
     // Delegates to the stored table's getDBName, so building without setTable leaves this to
     // throw NullPointerException.
     return mTable.getDBName();
   }

   @Override
   public DataStoreTable getTable()
   {
      return mTable;
   }

   /* (non-Javadoc)
 * @see com.lanritec.belvarex.data.external.access.ClassSQL#usesTenantIDColumn()
 */
@Override
public boolean usesTenantIDColumn()
   {
      return mUseTenantID;
   }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.data.external.access.ClassSQL#getColumnsForOpenOrDelete()
   */
  @Override
  public List<Column> getColumnsForOpenOrDelete()
  {
    throw new UnsupportedOperationException("Need to implement");
  }

  @Override
  public boolean isExternal()
  {
    return mIsExternal;
  }

  @Override
  public boolean isHandleUnicode()
  {
    return mHandleIsUnicode;
  }

  @Override
  public boolean hasRoundedOffKeys()
  {
    // Unboxes the stored Boolean, which the constructor always fills from a primitive.
    return mHasRoundedOffKeys;
  }

  @Override
  public int getHandleLength()
  {
    return mHandleLength;
  }

  /**
   * Writes the header row with the same five columns, in the same order, that dump and dumpNulls
   * write, and ends no line, so the caller must terminate the row.
   */
  public static void dumpHeaders(PrintWriter aWriter)
  {
    aWriter.print("Open by Handle SQL,Merge SQL,Insert SQL,Update SQL,Delete SQL");
  }

  public static void dumpNulls(PrintWriter aWriter)
  {
    // Placeholder row with five question marks, keeping the column count aligned with the header
    // when a class has no statements to show.
    aWriter.print("?,?,?,?,?");
  }

  public void dump(PrintWriter aWriter)
  {
    // Fields follow the header's order of open, merge, insert, update and delete, each escaped for
    // CSV and separated by commas, with no trailing line break.
    StringUtils.writeEscapedCSVEntry(getOpenStatement(),aWriter);
    aWriter.print(",");
    StringUtils.writeEscapedCSVEntry(getMergeStatement(),aWriter);
    aWriter.print(",");
    StringUtils.writeEscapedCSVEntry(getInsertStatement(),aWriter);
    aWriter.print(",");
    StringUtils.writeEscapedCSVEntry(getUpdateStatement(),aWriter);
    aWriter.print(",");
    StringUtils.writeEscapedCSVEntry(getDeleteStatement(),aWriter);
  }


  /**
   * Returns whether this class supports the pzInsKey column.
   */
  @Override
  public boolean supportsPzInsKey()
  {
    return mSupportsPzInsKey;
  }
}
