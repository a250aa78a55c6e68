package com.lanritec.belvarex.data.internal.bix;

import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.dictionary.ClassMapImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * 
 * Helper for obtaining and returning database connections, so other utility classes
 * can access data source.
 * 
 */

public class DataSourceHelper
{
  /** The version. */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Instantiates a new data source helper - private.
   */
  private DataSourceHelper() 
  {
  }
  /**
   * Gets a database connection.
   * 
   * 
   * @param className
   *            The name of class
   * 
   * @return a DatabaseConnection
   * 
   * @throws DatabaseException
   *             if an error occurs
   */

  public static DatabaseConnection getConnection(String className,EngineDatabase mPRDatabase) throws DatabaseException
  {
    // The class is resolved to its data store table, so the connection comes from that table's
    // database. This can differ from the caller's database.
    EngineDatabaseTable table  =  DataProviderBridge.get().getClassMap().getDataStoreTableName(className,mPRDatabase);

    // The third argument is passed as true in every call. The connection must be given back
    // through returnConnection.
    return (DatabaseConnectionImpl)getConnectionManager().getConnection(table.getDBName(), null, true);
  }

  /**
   * Free a  database connection.
   * 
   * 
   * @param connection
   *            The DatabaseConnection
   * 
   * @throws DatabaseException
   *             if an error occurs
   */

  public static void returnConnection(DatabaseConnection connection) throws DatabaseException
  {
    // A null is ignored, so callers can call this unconditionally in finally blocks even when
    // getConnection failed.
    if (connection != null)
    {
      getConnectionManager().returnConnection(connection);
    }
  }

  /**
   * Gets the connection manager.
   *
   * @return the connection manager
   * @throws DatabaseException the database exception
   */
  private static ConnectionManager getConnectionManager() throws DatabaseException
  {
    return DataProviderBridge.get().getConnectionManager(true, true, null);
  }

 
 }
