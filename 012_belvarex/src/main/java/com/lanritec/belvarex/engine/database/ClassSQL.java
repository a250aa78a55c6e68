/*
 * Holds the prepared SQL texts for one class (open, insert, update and delete) and their column
 * lists, together with the table they target and the state tokens of the BelvaRex database and of
 * the class's own database. Every field is set once in the constructor and read through
 * package-level getters. A class counts as external exactly when an open-column list was supplied.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.DatabaseStateToken;

import java.util.List;

/**
 * 
 * Container for the differences that exist among data- and extended-stored classes. Things like the table that the class
 * in question dwells within and such can be found in here....
 * 
 *  
 * 
 */
public final class ClassSQL {
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: ClassSQL.java,v 1.16 2006/04/26 21:10:30 asmith Exp $");

	/**
	 * Logger built from the Class object cached in cachedSelfClass, which classForName fills
	 * during static initialization.
	 */
	private static final LogHelper oLog = new LogHelper(
			ClassSQL.cachedSelfClass == null ? (ClassSQL.cachedSelfClass = classForName("com.lanritec.belvarex.engine.database.ClassSQL")) : ClassSQL.cachedSelfClass);

	private final String mClassName;
	/**
	 * Two tokens are kept: the token of the BelvaRex database and the token of the database the
	 * class is actually stored in.
	 */
	private final DatabaseStateToken mBelvaRexToken;
	private final DatabaseStateToken mTargetToken;

	private final String mInsert;
	private final String mUpdate;
	private final List mInsertColumnList;
	private final List mUpdateColumnList;
	private final String mDelete;
	private final boolean mUseDeletedColumn;
	private final DatabaseTableImpl mTable;

	private final String mOpen;
	private final List mOpenColumns;

	static Class cachedSelfClass;

	/**
	 * Stores every argument as passed; the lists are kept without copying, so later changes by the
	 * caller show through the getters.
	 */
	ClassSQL(String aClassName, String aOpen, List aOpenColumns, String aInsert, String aUpdate, List aInsertColumnList,
			List aUpdateColumnList, String aDelete, DatabaseTableImpl aTable, boolean aUseDeletedColumn,
			DatabaseStateToken aBelvaRexToken, DatabaseStateToken aTargetToken) {
		mClassName = aClassName;
		mOpen = aOpen;
		mOpenColumns = aOpenColumns;
		mInsert = aInsert;
		mUpdate = aUpdate;
		mInsertColumnList = aInsertColumnList;
		mUpdateColumnList = aUpdateColumnList;
		mDelete = aDelete;
		mUseDeletedColumn = aUseDeletedColumn;
		mTable = aTable;
		mBelvaRexToken = aBelvaRexToken;
		mTargetToken = aTargetToken;
	}

	protected DatabaseStateToken getBelvaRexToken() {
		return mBelvaRexToken;
	}

	protected DatabaseStateToken getStateToken() {
		return mTargetToken;
	}

	String getClassName() {
		return mClassName;
	}

	String getInsertStatement() {
		return mInsert;
	}

	String getUpdateStatement() {
		return mUpdate;
	}

	String getOpenStatement() {
		return mOpen;
	}

	String getDeleteStatement() {
		return mDelete;
	}

	List getInsertColumnList() {
		return mInsertColumnList;
	}

	List getUpdateColumnList() {
		return mUpdateColumnList;
	}

	/**
	 * Returns the fully qualified name from the table, not the simple table name.
	 */
	String getTableName() {
		return mTable.getFullyQualifiedTableName();
	}

	DatabaseTableImpl getTable() {
		return mTable;
	}

	boolean usesDeletedColumn() {
		return mUseDeletedColumn;
	}

	List getOpenColumns() {
		return mOpenColumns;
	}

	/**
	 * External is inferred solely from mOpenColumns being non-null, so an empty list still counts
	 * as external.
	 */
	boolean isExternal() {
		return mOpenColumns != null;
	}
	
	
    /**
     * Converts ClassNotFoundException into NoClassDefFoundError so the static logger initializer
     * needs no checked-exception handling.
     */
    static Class classForName(String className) {
    Class clazz = null;
    try {
      clazz = Class.forName(className);
    } catch(ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
    return clazz;
  }

}
