package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;

/** Database exception due to bad data
	This exception is thrown when there is corrupt data in the database
	or the database is missing data for the rule.
	This exception is for corrupt data, missing data, not a property or column
	mismatch, or SQL syntax error or data conversion error.
	BadInstanceDataException.java
*/

public class BadInstanceDataException extends DatabaseException
{
    private final static String VERSION = ModuleVersion.register("$Id: BadInstanceDataException.java 31 2009-06-24 13:38:04Z DevDelta $");

	static final long serialVersionUID = 1605070119251920000L;

	/** Construct a new instance of <CODE>BadInstanceDataException</CODE>.
	*/
	public BadInstanceDataException(String aMsg)
	{
		// No message id or inserts are used here; only the plain message reaches the parent.
		super(aMsg);
	}

    /** Construct a new instance of <CODE>BadInstanceDataException</CODE>.
    */
	public BadInstanceDataException(Throwable aCause, String aMsg)
	{
		super(aCause, aMsg);
	}
}
