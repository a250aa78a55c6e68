/*
 * Bundles a class definition with its database table, its ClassSQL and the data store's table
 * information into one storage record. Equality and hash code use only the class name. compareTo
 * orders records by database name, then table name, then class name, so sorting groups the classes
 * that share a table.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.ClassSQL;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.internal.store.DataStoreTableInformation;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseTable;

/**
 * Used to describe the storage information for a class
 */
class ClassStorageInformation implements Comparable
{
	private static final String VERSION = ModuleVersion.register("$Id: ClassStorageInformation.java 182112 2016-03-16 14:15:05Z DevUserB $");
	protected final EngineClassDefinition.I mClassDef;
	private final DatabaseTable mDBTable;
	private final ClassSQL mClassSQL;
	private final DataStoreTableInformation mTableInfo;
	
	protected ClassStorageInformation(ClassDefinition aClassDef, DatabaseTable aDBTable, ClassSQL aClassSQL, DataStoreTableInformation aTableInfo)
	{
		super();
		// The cast requires an EngineClassDefinition.I, so any other ClassDefinition fails here
		// with ClassCastException.
		mClassDef = (EngineClassDefinition.I)aClassDef;
		mDBTable = aDBTable;
		mClassSQL = aClassSQL;
		mTableInfo = aTableInfo;
	}

	ClassDefinition getClassDef()
	{
		return mClassDef;
	}

	DatabaseTable getDBTable()
	{
		return mDBTable;
	}

	ClassSQL getSQL()
	{
		return mClassSQL;
	}

	DataStoreTableInformation getTableInfo()
	{
		return mTableInfo;
	}

	@Override
	public boolean equals( Object aOther )
	{
		if ( aOther == null )
		{
			return false;
		}
		else if ( aOther instanceof ClassStorageInformation )
		{
			ClassStorageInformation otherStorage = (ClassStorageInformation) aOther;
			// Two records with the same class name are equal even when their tables differ.
			return mClassDef.getName().equals( otherStorage.mClassDef.getName() );
		}
		else
		{
			return false;
		}
	}

	@Override
	public int hashCode()
	{
		return mClassDef.getName().hashCode();
	}

	@Override
	public int compareTo( Object aOther )
	{
		// The cast is unchecked, so comparing with an object of another type throws
		// ClassCastException.
		ClassStorageInformation otherStorage = (ClassStorageInformation)aOther;
		int dbCompare = mDBTable.getDBName().compareTo(otherStorage.mDBTable.getDBName());
		if ( dbCompare == 0 )
		{
			int tableCompare = mDBTable.getTableName().compareTo(otherStorage.mDBTable.getTableName());
			if ( tableCompare == 0 )
			{
				int classCompare = mClassDef.getName().compareTo(otherStorage.mClassDef.getName());
				return classCompare;
			}
			else
			{
				return tableCompare;
			}
		}
		else
		{
			return dbCompare;
		}
	}
}
