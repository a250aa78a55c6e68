package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This object provides token-based access to the database state.  The
 * values used to create the token are only meaningful when provided
 * to and used by the database interface that provides access
 * to them.
 */
public class DatabaseStateToken
{

/**
 * The copyright.
 */
public final static String COPYRIGHT = "Copyright (c) 2005  Example Corp.";

/**
 * The version.
 */
public final static String VERSION = ModuleVersion.register("$Id: DatabaseStateToken.java,v 1.2 2006/04/26 21:06:11 devone Exp $");

/**
 * The logging helper
 */
private final static LogHelper oLog = new LogHelper(DatabaseStateToken.class);

/**
 * The primary name of the database
 */
private String mPrimaryDatabaseName = null;

/**
 * The state value for the database.
 */
private int mDatabaseStateValue = -1;


/**
 * constructs a token from a name and a value based on the
 * database identified by the name.
 *
 * @param aName the name of the database from which the token
 * was constructed
 * @param aValue the state value of the database
 */
public DatabaseStateToken(String aName, int aValue)
{
	// The name and value are kept exactly as given, with no check; either may be null or out of
	// range, and only the database interface that issued them can interpret them.
	super();
	mPrimaryDatabaseName = aName;
	mDatabaseStateValue = aValue;
}

/**
 * the name of the database from which this token was constructed
 *
 * @return the primary name of the database of this token
 */
public String getDatabaseName()
{
	// May be null when the token was built with a null name.
	return mPrimaryDatabaseName;
}

/**
 * the state value of the database from which this token was constructed
 *
 * @return the state value of this token's database
 */
public int getStateValue()
{
	// The value is opaque here; it has meaning only to the database interface that produced it, so
	// it should not be compared across databases.
	return mDatabaseStateValue;
}


}
