/*
 * Runs a staged check of the base database and records how far it got, so a caller can report
 * which steps passed. The constructor does all the work: it takes a pooled connection, reads the
 * user name and URL from its metadata, then, depending on the requested level, queries the base
 * table and looks for the base class row. Each step that succeeds raises a single status value,
 * and the has methods compare against it. SQL and database failures are never thrown; each is
 * stored, and a later failure replaces an earlier one.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Used to perform a fairly exhaustive connection check and give the user
 * some detail as to which steps, in the connection/status check, were successful.
 */
public class BaseDBConnInfo
{
  public static final String COPYRIGHT= "Copyright (c) 2006  Example Corp.";
  public static final String VERSION= ModuleVersion.register
                  ("$Id: BaseDBConnInfo.java,v 1.6 2006/07/13 18:09:53 devuser Exp $");


  /**
   * Status levels are ordered, so reaching one level implies all lower ones; NOCONN means no
   * connection was obtained.
   */
  private static final int NOCONN = 0;
  public static final int CheckForConnection = 1;
  public static final int CheckForBaseTable = 2;
  public static final int CheckForBaseClass = 3;


  /**
   * Holds only the last failure recorded, since each catch block overwrites it.
   */
  private Exception mException= null;     //The exception caught during any processing.
  private ConnectionManager mConnMgr= null;
  private Connection mConn= null;
  private DatabaseConfiguration mConfig= null;
  private String mQualifiedBaseTableName= "";
  /**
   * Raised step by step by the constructor and never lowered.
   */
  private int mStatus= NOCONN;
  private String mSchemaName= null;
  private String mDbUserId= null;
  private String mDbUrl= null;

  /**
   * Attempt to establish and validate the connection to the database with varying levels of
   * rigor, as passed in via <i>status</i>.
   * @param status Database connect status (one of the class constants CheckForX), used
   * to indicate what to try.
   */
  public BaseDBConnInfo(int status)
  {
    String lBaseDbName= null;
    try
    {
      // If getting the manager or connection throws, mConn stays null, status stays NOCONN and the
      // exception is kept.
      mConnMgr= ConnectionManager.getInstance(true, false, null);
      lBaseDbName= ConnectionManager.getBaseDBName();
      mConn= mConnMgr.getConnection(lBaseDbName, null, false).getRawConnection();

      try
      {
        // A metadata failure is recorded but does not stop the check, so the status can still
        // reach CheckForConnection with null user and URL.
        DatabaseMetaData dbMD= mConn.getMetaData();
        mDbUserId= dbMD.getUserName();
        mDbUrl= dbMD.getURL();

      }
      catch (SQLException sqlEx)
      {
        mException= sqlEx;
      }

      mConfig= mConnMgr.getDBConfig(lBaseDbName);
      // Reaching this point means a connection was obtained, whatever the metadata step did.
      setStatus(CheckForConnection);
      // With status 1, the check stops here; with 2 or 3, the base table is queried.
      if (CheckForConnection < status)
      {
        PreparedStatement lPStmt= null;
        try
        {

          mQualifiedBaseTableName= mConnMgr.getFullyQualifiedBaseTableName();
          String lSQLStmt =  new StringBuffer("SELECT pzInsKey FROM ")
              .append(mQualifiedBaseTableName)
              .append(" WHERE pzInsKey = 'RULE-OBJ-CLASS @BASECLASS'")
              .toString();

          lPStmt = mConn.prepareStatement(lSQLStmt);
          ResultSet lResults= null;
          ResultSetMetaData lResultsMD= null;

          try
          {
            lResults= lPStmt.executeQuery();
            lResultsMD= lResults.getMetaData();
            // The schema comes from the result's first column, so it is known even when no row
            // matches.
            mSchemaName= lResultsMD.getSchemaName(1);
            // A successful query proves the base table exists, whether or not the row is present.
            setStatus(CheckForBaseTable);
            if (CheckForBaseTable < status)
            {
              lResults.next();
              // getRow is 0 when next found no row, so the level stays at CheckForBaseTable; if
              // the key row exists, getRow is 1 and the level becomes CheckForBaseClass.
              if (lResults.getRow() != 0)
              {
                setStatus(CheckForBaseClass);
              }
            }
          }
          catch (SQLException sqlEx)
          {
            mException= sqlEx;
          }
          finally
          {
              try
              {
                  if ( lResults != null )
                  {
                      try
                      {
                          lResults.close();
                      }
                      catch (SQLException sqlEx)
                      {
                          mException= sqlEx;
                      }
                  }
              }
              finally
              {
                  lResults= null;
              }
          }
        }
        catch (SQLException sqlEx)
        {
          mException= sqlEx;
        }
        finally
        {
            try
            {
                if ( lPStmt != null )
                {
                    try
                    {
                        lPStmt.close();
                    }
                    catch (SQLException sqlEx)
                    {
                        mException= sqlEx;
                    }
                }
            }
            finally
            {
                lPStmt= null;
            }
          }
      }
    }
    catch (DatabaseException dbEx)
    {
      mException= dbEx;
    }
    finally
    {
        if (mConn != null)
        {
          // Returns the connection to the manager on every path once one was obtained, including
          // after a failed query.
          mConnMgr.returnConnection(mConn, lBaseDbName);
        }
    }
  }

  /**
   * Private method - internal use only.
   */
  private void setStatus(int status)
  {
    mStatus= status;
  }



  //Public methods to determine how far the connection validation
  //process has progressed.
  public boolean hasConnection()
  {
    // Uses >= so a higher reached level also reports the lower checks as passed.
    return (this.mStatus >= CheckForConnection);
  }

  public boolean hasBaseTable()
  {
    return (this.mStatus >= CheckForBaseTable);
  }

  public boolean hasBaseClass()
  {
    return (this.mStatus >= CheckForBaseClass);
  }

  public DatabaseConfiguration getDatabaseConfiguration()
  {
    return mConfig;
  }

  public String getBaseTableName()
  {
    return this.mQualifiedBaseTableName;
  }

  public boolean hasException()
  {
    return (this.mException != null);
  }

  public Exception getException()
  {
    return this.mException;
  }

  public String getSchemaName()
  {
    return this.mSchemaName;
  }

  public String getDbConnUser()
  {
    return this.mDbUserId;
  }

  public String getDbUrl()
  {
    return this.mDbUrl;
  }
}
