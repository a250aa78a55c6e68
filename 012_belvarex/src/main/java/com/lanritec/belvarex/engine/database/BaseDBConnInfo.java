package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Contains configuration and status information about the base database.
 * See {@link ConnectionManager#getInstance} for more information.
 *
 */

public class BaseDBConnInfo
{
	/**
	 * Only levels up to the one requested are tried. Each later check runs only when the earlier
	 * one passed, so the status climbs 1, 2, 3 and stops at the first failure.
	 */
	public static final String   COPYRIGHT ="Copyright (c) 2006  Example Software Inc.";
  public static final String   VERSION   = ModuleVersion.register( "$Id: BaseDBConnInfo.java,v 1.2 2006/06/06 17:52:16 userone Exp $" );
  
	private static final int  NOCONN            = 0;
  /** The return status means the connection to the database worked */
	public static final int  CheckForConnection = 1;
  /** The return status means the connection to the database worked and the base table exists */
	public static final int  CheckForBaseTable  = 2;
  /** The return status means the connection to the database worked, the base table exists, and
      it's been bootstrapped. */
	public static final int  CheckForBaseClass  = 3;

	private Exception          mException            = null;
	private ConnectionManager  mConnMgr              = null;
	private Connection         mConn                 = null;
	private DatabaseConfiguration mConfig            = null;
	/**
	 * This stays empty unless a check beyond CheckForConnection was requested.
	 */
	private String				     mQualifiedBaseTableName = "";
	private int                mStatus               = NOCONN;
		   

	/**
	 * Attempt to connect to the base database.  If unsuccessful, the exception will be
	 * available in <code>hasException</code> and <code>getException</code>.
	 * 
	 * @param checkStatus One of the status values
	 */
	public BaseDBConnInfo(int checkStatus)
	{
    String lBaseDbName = null;
		try
		{
			mConnMgr = ConnectionManager.getInstance(true, false, null);
			lBaseDbName = ConnectionManager.getBaseDBName();

			mConn = mConnMgr.getConnection(lBaseDbName,null, false).getRawConnection();
			// There was no exception, so we've got a connection.
			mConfig = mConnMgr.getDBConfig(lBaseDbName);
			setStatus(CheckForConnection);
			// The comparison depends on the status constants rising in the order NOCONN <
			// CheckForConnection < CheckForBaseTable < CheckForBaseClass. The has* methods depend
			// on that order too.
			if (CheckForConnection < checkStatus)
			{
				PreparedStatement lPStmt = null;
        try 
        { 
					mQualifiedBaseTableName = mConnMgr.getFullyQualifiedBaseTableName(); 
					lPStmt = mConn.prepareStatement("SELECT pzInsKey FROM " + mQualifiedBaseTableName 
																			+ " WHERE pzInsKey = 'RULE-OBJ-CLASS @BASECLASS'");
	        ResultSet lResults = null;				
	        try
	        {
	        	lResults = lPStmt.executeQuery();
	        	// Reaching this line means the query compiled and ran, which proves the table
	        	// exists. If the query throws, the status stays at CheckForConnection and the
	        	// SQLException is kept.
	        	setStatus(CheckForBaseTable); // table exists
	        	if (CheckForBaseTable < checkStatus)
	        	{
		        	// The return value of next() is ignored. getRow() is 0 when there is no
		        	// current row, so an empty result leaves the status at CheckForBaseTable.
		        	lResults.next();
		        	if(lResults.getRow() != 0)
		        	{
		        		setStatus(CheckForBaseClass); // base class row exists on base table
		        	}
	        	}
	        } 
	        catch (SQLException sqlEx)
	        {
	        	// Only one exception is kept. A later failure while closing the result set or the
	        	// statement overwrites this one.
	        	mException = sqlEx;
	        }
	        finally
	        {
	        	try
	        	{
	        		if (lResults != null)
	        		{
	        			try
	        			{
		        			lResults.close();
	        			}
	        			catch (SQLException sqlEx)
	        			{
	        		    mException = sqlEx;
	        			}
	        		}
	        	}
	        	finally
	        	{
	        		lResults = null;
	        	}
	        }
        }
        catch (SQLException sqlEx)
        {
          mException = sqlEx;
        }       
				finally
				{
		       	try
		       	{
			       	if (lPStmt != null) 
			       	{
								try
								{
			       			  lPStmt.close();
								}
								catch(SQLException sqlEx)
								{
		       		    mException = sqlEx;
								}
			       	}
		       	}
		       	finally 
		       	{
		       		lPStmt = null;
		       	}
        }
			}
		}
		catch (DatabaseException dbEx)
		{
			mException = dbEx;
		}
		finally
		{
			// The connection goes back to the manager even after a failed check. If getConnection
			// threw, mConn is still null and nothing is returned.
			if (mConn != null)
			{
				mConnMgr.returnConnection(mConn, lBaseDbName);
			}
		}
	}


	private void setStatus(int status)
	{
		mStatus = status;
	}
	
	/**
	 * This is on if the connection was successful ({@link #CheckForConnection }).
	 */
	public boolean hasConnection()
	{
		return (mStatus >= CheckForConnection);
	}

	
	/**
	 * This is on if the base table check was done ({@link #CheckForBaseTable }) and
	 * was successful.
	 */
	public boolean hasBaseTable()
	{
		return (mStatus >= CheckForBaseTable);
	}


	/**
	 * This is on if the base class check was done ({@link #CheckForBaseClass }) and
	 * was successful.
	 */
	public boolean hasBaseClass()
	{
		return (mStatus >= CheckForBaseClass);
	}
	
	public DatabaseConfiguration getDatabaseConfiguration()
	{
		return mConfig;
	}

	public String getBaseTableName()
	{
		return mQualifiedBaseTableName;
	}

	/**
	 * This is true when any step failed, including closing a statement or result set after the
	 * checks had already passed.
	 */
	public boolean hasException()
	{
		return (mException != null);
	}
	
	public Exception getException()
	{
		return mException;
	}

}
