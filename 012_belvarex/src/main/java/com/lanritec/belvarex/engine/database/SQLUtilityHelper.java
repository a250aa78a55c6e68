/*
 * Wraps a DatabaseConnection taken from a ConnectionManager so callers can work with its raw JDBC
 * Connection and later hand it back. The static factory is the only way to build an instance, and
 * it turns connection failures into SQLException. After using getConnection, callers pass the
 * connection back through returnConnection.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.sql.Connection;
import java.sql.SQLException;

public class SQLUtilityHelper
{

	public  static final   String   COPYRIGHT    = "Copyright (c) 2003  Example Vendor";
	public  static final   String   VERSION      = ModuleVersion.register("$Id: SQLUtilityHelper.java,v 1.3 2006/04/26 21:10:27 jdoe Exp $");

	private static final   LogHelper oLog =
			         new LogHelper(SQLUtilityHelper.class);

	// internal references
	private final   ConnectionManager   mManager;
	private final   DatabaseConnection  mConnection;

	private SQLUtilityHelper(ConnectionManager aManager, DatabaseConnection aConnection)
	{

		mManager = aManager;
		mConnection = aConnection;

	} // constructor


	// this is a static factory
	public static SQLUtilityHelper getDatabaseConnection(ConnectionManager aManager, String aDatabaseName )
		throws SQLException
	{

		DatabaseConnection    dbConn    = null;

		try {
			 dbConn = aManager.getConnection(aDatabaseName,null,false);
		} // try
		catch (DatabaseException dbEx)
		{
			oLog.error("Unable to establish a connection to " + aDatabaseName, dbEx);
			SQLException sqlEx = new SQLException( "Unable to establish a connection to " + aDatabaseName + "; see the console output for more details");  
			// Only a cause that is itself an SQLException is chained; any other cause appears only
			// in the log entry written above.
			if ( dbEx.getCause() instanceof SQLException ) sqlEx.setNextException( (SQLException) dbEx.getCause() ); 

			throw( sqlEx );
		} // catch



		SQLUtilityHelper suhHandle = new SQLUtilityHelper(aManager, dbConn);

		return(suhHandle);

	} // getDatabaseConnection


	public Connection getConnection()
	{
		return (mConnection.getRawConnection());
	} // getConnection

	public void returnConnection()
	{
          // The wrapped connection goes back to the same manager that issued it, keyed by the
          // connection's own database name.
          this.mManager.returnConnection(this.mConnection, this.mConnection.getDBName());
	} // returnConnection

}
