/*
 * Holds the prepared SQL for one class: the open, insert, insert-from-shared, update, merge and
 * delete statements, the bind column lists that go with them, and the table and handle settings.
 * Callers fill a Builder with chained setters and call build. Its private constructor copies the
 * builder's values into final fields and joins the select, from and where parts into full open
 * statements. After that the object is read-only, and every ClassSQL getter answers straight from
 * a field. The static dumpHeaders and dumpNulls methods and the instance dump method write a
 * five-column CSV row of the main statements.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.ClassSQL;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.PrintWriter;
import java.util.List;

/**
 * Cache of SQL relevant to known classes
 */
public final class ClassSQLImpl implements ClassSQL
{
	private static final String VERSION = ModuleVersion.register("$Id: ClassSQLImpl.java 175920 2016-02-12 14:28:28Z DevUserA $");
	private static final LogHelper oLog = new LogHelper(ClassSQLImpl.class);
	
	private final String mClassName;
	private final String mInsert;
	private final List mInsertColumnList;
	private final String mInsertFromShared;
	private final List mInsertFromSharedColumnList;
	private final String mUpdate;
	private final List mUpdateColumnList;
	private final String mDelete;
	private final boolean mUseTenantID;
	private final DatabaseTable mTable;
	private final String mOpen;
	private final String mOpenUsingKeys;
	private final boolean mHandleIsUnicode;
	private final List<Column> mOpenDeleteColumns;
	private final String mOpenWhere;
	private final String mOpenWhereForKeys;
	private final Boolean mHasRoundedOffKeys;
	private final String mOpenSelect;
	private final String mOpenFrom;
	private final String mMerge;
	private final List<Column> mMergeColumnList;
	private final boolean mIsExternal;
	private final int mHandleLength;
	private final boolean mSupportsPzInsKey;
	
	
	/**
	 * Reads each builder field once, so setter calls made after build leave this instance
	 * unchanged. The four operation mappers are dereferenced with no null check, so setInsertSql,
	 * setInsertFromSharedSql, setUpdateSql and setMergeSql must all be called before build.
	 */
	private ClassSQLImpl(Builder aBuilder) {
		mClassName = aBuilder.className;
		mOpenSelect = aBuilder.openSelectSql;
		mOpenFrom = aBuilder.openFromSql;
		mOpenWhere = aBuilder.openWhereSql;
		// The full open statement is the select, from and where parts joined by single spaces. The
		// three clauses are also kept separately for callers that assemble their own statement.
		mOpen = StringUtils.concat(0, aBuilder.openSelectSql, " ", aBuilder.openFromSql, " ", aBuilder.openWhereSql);
		mOpenDeleteColumns = aBuilder.openColumns;
		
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
		// Any negative handle size is stored as -1, so -5 becomes -1, while 0 and positive sizes
		// pass through unchanged. A builder that never called setHandleSizeAndType yields 0.
		mHandleLength = (aBuilder.handleSize >= 0) ? aBuilder.handleSize : -1;
		mUseTenantID = aBuilder.hasTenantColumn;
		mHandleIsUnicode = aBuilder.isUnicode;
		
		mOpenWhereForKeys = aBuilder.openWhereUsingKeysSql;
		// Built the same way as the open statement, but with the key-based where clause in place
		// of the plain one.
		mOpenUsingKeys = StringUtils.concat(0, aBuilder.openSelectSql, " ", aBuilder.openFromSql, " ", aBuilder.openWhereUsingKeysSql);
		
		// The builder's primitive flag is boxed into a Boolean here and unboxed again by
		// hasRoundedOffKeys.
		mHasRoundedOffKeys = aBuilder.hasRoundedOffKeys;

		mSupportsPzInsKey = aBuilder.supportsPzInsKey;
	}
	
	
	/**
	 * Mutable builder with no synchronization; each setter returns the builder so calls can be
	 * chained. build may be called more than once, and each call makes a new instance from the
	 * values current at that moment.
	 */
	public final static class Builder 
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
		private DatabaseTable table;
		private boolean isExternal;
		private int handleSize;
		private boolean isUnicode;
		private boolean hasTenantColumn;
		private boolean hasRoundedOffKeys;
		/**
		 * Defaults to true, unlike the other flags, so it stays on unless
		 * setSupportsPzInsKey(false) is called.
		 */
		private boolean supportsPzInsKey = true;
		
		
		public Builder setClassName(String aClassName) {
			className = aClassName;
			return this;
		}
		
		/**
		 * Sets all the open-related parts together. The column list given here is the one later
		 * returned by getColumnsForOpenOrDelete.
		 */
		public Builder setOpenSql(String aOpenSelectSql, String aOpenFromSql, String aOpenWhereSql, String aOpenWhereUsingKeysSql, List<Column> aOpenColumns) {
			openSelectSql = aOpenSelectSql;
			openFromSql = aOpenFromSql;
			openWhereSql = aOpenWhereSql;
			openWhereUsingKeysSql = aOpenWhereUsingKeysSql;
			openColumns = aOpenColumns;
			return this;
		}
		
		/**
		 * Each SQL setter pairs a statement with its bind columns in a new mapper and replaces any
		 * earlier pair, so a statement and its column list are always set together.
		 */
		public Builder setInsertSql(String aInsertSql, List<Column> aInsertColumns) {
			insertOpMapper = new OperationBindVariableMapper(aInsertSql, aInsertColumns);
			return this;
		}
	
		public Builder setInsertFromSharedSql(String aInsertFromSharedSql, List<Column> aInsertFromSharedColumns) {
			insertSharedColumnMapper = new OperationBindVariableMapper(aInsertFromSharedSql, aInsertFromSharedColumns);
			return this;
		}
		
		public Builder setUpdateSql(String aUpdateSql, List<Column> aUpdateColumns) {
			updateColumnMapper = new OperationBindVariableMapper(aUpdateSql, aUpdateColumns);
			return this;
		}
		
		public Builder setMergeSql(String aMergeSql, List<Column> aMergeColumns) {
			mergeColumnMapper = new OperationBindVariableMapper(aMergeSql, aMergeColumns);
			return this;
		}
		
		public Builder setDeleteSql(String aDeleteSql) {
			deleteSql = aDeleteSql;
			return this;
		}
		
		public Builder setTable(DatabaseTable aTable) {
			table = aTable;
			return this;
		}
		
		public Builder setExternal(boolean aIsExternal) {
			isExternal = aIsExternal;
			return this;
		}
		
		public Builder setHandleSizeAndType(int aHandleSize, boolean aIsUnicode) {
			handleSize = aHandleSize;
			isUnicode = aIsUnicode;
			return this;
		}
		
		public Builder setHasTenantColumn(boolean aHasTenantColumn) {
			hasTenantColumn = aHasTenantColumn;
			return this;
		}
		
		public Builder setHasRoundedOffKeys(boolean aHasRoundedOffKeys){
			hasRoundedOffKeys = aHasRoundedOffKeys;
			return this;
		}

		public Builder setSupportsPzInsKey(boolean aSupportsPzInsKey) {
			supportsPzInsKey = aSupportsPzInsKey;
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
		
		public ClassSQL build() {
			return new ClassSQLImpl(this);
		}
	}
	
	
	/**
	 * Pairs one statement with the columns bound into it. The list is held by reference and not
	 * copied.
	 */
	final static class OperationBindVariableMapper {
		
		private String mOperationSql;
		private List<Column> mBindVariables;
		
		OperationBindVariableMapper(String aOperationSql, List<Column> aBindVariables) {
			mOperationSql = aOperationSql;
			mBindVariables = aBindVariables;
		}
		
		String getOperationSql() {
			return mOperationSql;
		}
		
		List<Column> getBindVariables() {
			return mBindVariables;
		}
	}
	
	
	@Override
	public String getClassName() {
		return mClassName;
	}
	
	@Override
	public String getInsertStatement() {
		return mInsert;
	}
	
	@Override
	public String getInsertFromSharedStatement() {
		return mInsertFromShared;
	}
	
	@Override
	public String getUpdateStatement() {
		return mUpdate;
	}
	
	@Override
	public String getMergeStatement() {
		return mMerge;
	}
	
	@Override
	public String getOpenStatement() {
		return mOpen;
	}
	
	public String getOpenStatementUsingKeys() {
		return mOpenUsingKeys;
	}
	
	@Override
	public String getOpenSelectClause() {
		return mOpenSelect;
	}
	
	@Override
	public String getOpenFromClause() {
		return mOpenFrom;
	}
	
	//NB this clause should be used for where clause 
	//where clause for rounded off keys driven by database +classdef
	@Override
	public String getOpenWhereForKeysClause() {
		return mOpenWhereForKeys;
	}
	
	@Override
	public String getOpenWhereClause() {
		return mOpenWhere;
	}
	
	@Override
	public String getDeleteStatement() {
		return mDelete;
	}
	
	/**
	 * These raw List getters return the list that was passed to the builder, so later changes to
	 * that list show up here.
	 */
	@Override
	public List getInsertColumnList() {
		return mInsertColumnList;
	}
	
	@Override
	public List getInsertFromSharedColumnList() {
		return mInsertFromSharedColumnList;
	}
	
	@Override
	public List getUpdateColumnList() {
		return mUpdateColumnList;
	}
	
	@Override
	public List<Column> getMergeColumnList() {
		return mMergeColumnList;
	}
	
	@Override
	public String getTableName() {
		// Delegates to the table, so a builder that never called setTable makes this throw
		// NullPointerException.
		return mTable.getFullyQualifiedTableName();
	}
	
	@Override
	public DatabaseTable getTable() {
		return mTable;
	}
	
	@Override
	public boolean usesTenantIDColumn() {
		return mUseTenantID;
	}
	
	@Override
	public List<Column> getColumnsForOpenOrDelete() {
		return mOpenDeleteColumns;
	}
	
	@Override
	public boolean isExternal() {
		return mIsExternal;
	}

	@Override
	public boolean isHandleUnicode()
	{
		return mHandleIsUnicode;
	}
	
	@Override
	public boolean hasRoundedOffKeys(){
		return mHasRoundedOffKeys;
	}
	
	@Override
	public int getHandleLength()
	{
		return mHandleLength;
	}
	
	/**
	 * Writes a header in the same column order that dump uses. No line break is written, so the
	 * caller must end the row.
	 */
	public static void dumpHeaders(PrintWriter aWriter)
	{
		aWriter.print("Open by Handle SQL,Merge SQL,Insert SQL,Update SQL,Delete SQL");
	}
	/**
	 * Placeholder row with the same five columns, for rows that have no SQL to show.
	 */
	public static void dumpNulls(PrintWriter aWriter)
	{
		aWriter.print("?,?,?,?,?");
	}

	/**
	 * Each statement is CSV-escaped and separated by commas in the header's order. The open column
	 * holds the handle-based statement, not the key-based one.
	 */
	public void dump(PrintWriter aWriter)
	{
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
	
	@Override
	public boolean supportsPzInsKey() {
		return mSupportsPzInsKey;
	}
}
