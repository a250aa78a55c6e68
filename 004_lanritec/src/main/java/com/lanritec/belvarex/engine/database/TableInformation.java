package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.DatabaseStateToken;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The TableInformation class stores the name and a map of the column information for a table.
 * The map key is a String with the name of a column and the map value is a Column instance
 * that specifies the column type and other related database information of the column.
 */
final class TableInformation
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Co.";

	/** V E R S I O N **/
	public static final String VERSION = ModuleVersion.register("$Id: TableInformation.java,v 1.12 2007/03/30 03:32:17 devuser Exp $");

	/** Log instance **/
	private static final LogHelper oLog = new LogHelper(
	          (TableInformation.tableInformationClass == null) ? (tableInformationClass = classForName("com.lanritec.belvarex.engine.database.TableInformation")) :
	        	  TableInformation.tableInformationClass);

	/** The table name. */
	private final DatabaseTableImpl mName;

	/** The table columns, keyed by column name. */
	private final SortedMap mColumnTable = new TreeMap();

	/** True if this table has a pzPVStream column. */
	private final boolean mHasStream;

	/** If this table has a pzPVStream column, this property holds the type of that column. */
	private final int mStreamType;

	/** The state of the table in the database when this map was created. */
	private final DatabaseStateToken mStateToken;

	/** True if this table has a pzDeleted column, false otherwise. */
	private final boolean mMayMarkDeleted;

	/** True if column names should be looked up in uppercase.*/
	private final boolean mAlwaysUpperCaseColumnNames;

	/** The type of the object as reported by the DBMS. */
	private final String mTableType;

	/** The type-of-object identifier the DBMS reports for a view. */
	static final String TABLE_TYPE_VIEW = "VIEW";

	/** The type-of-object identifier the DBMS reports for a (non-temporary) table. */
	static final String TABLE_TYPE_TABLE = "TABLE";

	/** Cached class reference used to create the log instance. */
	static Class tableInformationClass;

	/**
	 * TableInformation constructor.
	 *
	 * @param  aName            the DatabaseTableImpl identifying the table to load.
	 * @param  aStateToken      the state of the table in the database.
	 * @param	 aColumns          the set of columns in this table.
	 * @param  aAlwaysUpperCaseColumnNames if true, column names are looked up in upper case
	 * @param	 aTableType        the type of the table as reported by the DBMS.
	 */
	TableInformation( DatabaseTableImpl aName, DatabaseStateToken aStateToken, Collection aColumns,
			boolean aAlwaysUpperCaseColumnNames, String aTableType ) 
	{
		mName = aName;
		mStateToken = aStateToken;
		mAlwaysUpperCaseColumnNames = aAlwaysUpperCaseColumnNames;
		mTableType = aTableType;

		// Process columns
		boolean hasStream = false;
		boolean mayMarkDeleted = false;
		// 1111 is the value of java.sql.Types.OTHER; it is only a placeholder read when
		// hasStream() is false.
		int streamType = 1111; // If there's no stream, the value of this property is unused.
		for ( Iterator columnIter = aColumns.iterator(); columnIter.hasNext(); )
		{
			Column column = (Column)columnIter.next();
			// Both special columns are matched case-insensitively, whatever case the DBMS reports.
			if ( column.getName().equalsIgnoreCase( "pzPVStream" ) )
			{
				hasStream = true;
				streamType = column.getType();
			}
			else
			if ( column.getName().equalsIgnoreCase( "pzDeleted" ) )
			{
				mayMarkDeleted = true;
			}
			// Columns are keyed by their exact reported name in a case-sensitive TreeMap; a
			// duplicate name replaces the earlier column, and the stream and deleted flags stay
			// set regardless.
			mColumnTable.put( column.getName(), column );
		}

		// We need a temporary variable because mStreamType and mHasStream are final
		mStreamType = streamType;
		mHasStream = hasStream;
		mMayMarkDeleted = mayMarkDeleted;
	}	// end TableInformation constructor

	/**
	 * Returns this table map's name.
	 *
	 * @return	DatabaseTableImpl  the table name.
	 */
	DatabaseTableImpl getName() { return mName; }

	/**
	 * Gets the state token for this table.
	 *
	 * @return the state token.
	 */
	protected DatabaseStateToken getStateToken() { return mStateToken; }

	/**
	 * Returns true if this table has a pzPVStream column, false otherwise.
	 *
	 * @return	boolean  true if this table has a pzPVStream column.
	 */
	boolean hasStream() { return mHasStream; }

	/**
	 * Returns true if this table has support pzDeleted for marking objects as deleted.
	 *
	 * @return	boolean  true if this table has an pzDeleted column.
	 */
	boolean hasDeletedColumn() { return mMayMarkDeleted; }

	/**
	 * Returns true if the DBMS stores column names in uppercase by default.
	 *
	 * @return true if the DBMS stores column names in uppercase by default.
	 */
	boolean storesColumnNamesInUpperCase() { return mAlwaysUpperCaseColumnNames; }

	/**
	 * Returns a collection of the columns in the table.
	 *
	 * @return the collection of the columns in the table.
	 */
	Collection getColumnList() { return mColumnTable.values(); }

	/**
	 * Gets the specified column name or null if the specified column name is not a key
	 * of this table.
	 *
	 * @param	aColumnName  the name of the column to retrieve.
	 * @return	the specified column name or null.
	 */
	Column getColumn( String aColumnName )
	{
		// Only the lookup name is uppercased, not the stored keys, so lookups work only when the
		// DBMS reported uppercase names. For example, "pzInsKey" becomes "PZINSKEY" when
		// upper-casing is on; when it is off, lookups are case-sensitive.
		return (Column)mColumnTable.get( mAlwaysUpperCaseColumnNames ? 
				StringUtils.toUpperCase(null, aColumnName) : aColumnName );
	}

	/**
	 * If this table has a pzPVStream column, this method returns the type of that column.
	 * If this table doesn't have a pzPVStream column, this method's results are undefined.
	 *
	 * @return	int  if hasStream() is true, the type of the pzPVStream column.
	 */
	int getStreamType() { return mStreamType; }

	/**
	 * Returns true if this table is external, that is, it lacks a pzInsKey or a
	 * pxObjClass column.
	 *
	 * @return	boolean  true if this table is external.
	 */
	boolean isExternal()
	{
		// A table missing either column counts as external. Whether those columns are found
		// depends on the case rules in getColumn.
		return ( getColumn( "pzInsKey" ) == null ) || ( getColumn( "pxObjClass" ) == null );
	}

	/**
	 * Returns true if this table is actually a view.
	 * @return true if this table is actually a view.
	 */
	boolean isView() 
	{
		// The DBMS type string must match exactly, including case; a null table type throws
		// NullPointerException here and in isTable.
		return mTableType.equals( TABLE_TYPE_VIEW );
	}
	/**
	 * Returns true if this table is a non-temporary table.
	 * 
	 * @return true if this table is a non-temporary table.
	 */
	boolean isTable() 
	{
		return mTableType.equals( TABLE_TYPE_TABLE );
	}

	/**
	 * Used to load the class (i.e., 'static' block)
	 * @param className  Name of the class to load
	 * @return the loaded class
	 */
	static Class classForName(String className) {
	     try {
	      return Class.forName(className);
	    } catch (ClassNotFoundException e) {
	      throw new NoClassDefFoundError(e.getMessage());
	    }
	  }


} 	// end TableInformation
