/*
 * Wraps one pooled database connection for a named database, borrowed from ConnectionManager for
 * the current thread and handed back later. Callers call getConnection, use the raw JDBC
 * connection, then call releaseConnection. The borrowed wrapper is kept in a field between those
 * two calls.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.sql.Connection;

class IGSQLConnection
{
  public final static String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
  public final static String VERSION = ModuleVersion.register("$Id: IGSQLConnection.java,v 1.3 2006/04/26 21:10:29 devuser Exp $");

  private final static LogHelper oLog = new LogHelper(IGSQLConnection.class);

  private String mDataAdminDBName;

  private DatabaseConnection mDatabaseConnection = null;

  protected IGSQLConnection(String aDataAdminDBName)
  {
    mDataAdminDBName = aDataAdminDBName;
  }

  /**
   * Each call borrows a new connection and overwrites the stored one, so releaseConnection returns
   * only the most recent borrow. A DatabaseException is rethrown as an unchecked
   * PRRuntimeException that carries only the database name.
   */
  protected Connection getConnection()
  {
    try
    {
      ConnectionManager manager = ConnectionManager.getInstance();
      mDatabaseConnection = manager.getConnection(mDataAdminDBName, (PRThreadImpl)ThreadContainer.get(), false);
      return mDatabaseConnection.getRawConnection();
    }
    catch (DatabaseException dbe)
    {
      throw new PRRuntimeException("Unexpected exception when getting a database connection for '" + mDataAdminDBName + "'");
    }
  }

  protected void releaseConnection()
  {
    // Does nothing if no connection was ever obtained. If the manager cannot be reached, the
    // connection is not returned and the failure is only logged as a warning.
    if (mDatabaseConnection != null)
    {
      ConnectionManager manager = null;
      try
      {
        manager = ConnectionManager.getInstance();
      }
      catch (DatabaseException e)
      {
        oLog.warn("Unable to obtain an instance of ConnectionManager to release database connection.");
        manager = null;
      }

      if (manager != null)
      {
        manager.returnConnection(mDatabaseConnection, mDataAdminDBName);
      }
    }
  }

}
