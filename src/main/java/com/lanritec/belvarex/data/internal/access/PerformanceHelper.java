/*
 * Process-wide singleton that runs a query once per key and caches the first column of its first
 * row. PerformanceCommand uses it to learn a starting value from the database. A connection is
 * borrowed from the JDBC connection manager for each query and always returned. Failures are
 * rethrown unchecked and leave the key uncached, so a later call tries again.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PerformanceHelper
{

  private static final String VERSION = ModuleVersion.register("$Id: PerformaneHelperPostgre.java 191442 2016-05-06 13:18:56Z PatLee $");
  /**
   * The map is synchronized so that the unlocked containsKey and get in get() are safe alongside
   * writers. Null values are stored too, so a query that returned no row is not rerun.
   */
  private Map<String, String> defaultValues = Collections.synchronizedMap(new HashMap<String, String>());
  private static PerformanceHelper helper = new PerformanceHelper();
  private final static LogHelper oLog = new LogHelper(PerformanceHelper.class);

  public static PerformanceHelper getInstance()
  {
    return helper;
  }

  private PerformanceHelper()
  {
  }

  public String get(String key, String query, String targetDB)
  {
    // The unlocked check skips locking once a key is cached. initializeAndGet repeats the check
    // under the lock, so concurrent first callers run the query only once.
    if (!defaultValues.containsKey(key))
    {
      initializeAndGet(key, query, targetDB);
    }
    return defaultValues.get(key);
  }

  private synchronized void initializeAndGet(String key, String query, String targetDB)
  {
    try
    {
      if (!defaultValues.containsKey(key))
      {
        initialize(query, key, targetDB);
      }
    } catch (DatabaseException e)
    {
      // The DatabaseException is wrapped in an unchecked PRRuntimeException because get() declares
      // no checked exceptions.
      throw new PRRuntimeException(e);
    }
  }

  private void initialize(String query, String key, String targetDB) throws DatabaseException
  {
    ConnectionManager connectionManager = (JdbcConnectionManager) DataProviderBridge.get().getConnectionManager(true, true, null);
    // A null or empty targetDB falls back to the base database of the connection manager.
    if (targetDB == null || targetDB.isEmpty())
    {
      targetDB = connectionManager.getBaseDBName();
    }
    DatabaseConnectionImpl connection = (DatabaseConnectionImpl) connectionManager.getConnection(targetDB, (IPRThread) ThreadContainer.get(), false);
    Statement stmt = null;
    try
    {
      stmt = connection.createStatement();
      ResultSet rs = stmt.executeQuery(query);
      String value;
      if (rs.next())
      {
        value = rs.getString(1);
      } else
      {
        // An empty result caches null for the key. PerformanceCommand then uses its expected
        // default value.
        value = null;
      }
      defaultValues.put(key, value);
    } catch (SQLException e)
    {
      throw new DatabaseException(e.getMessage());
    } finally
    {
      if (stmt != null)
      {
        try
        {
          // Closing the statement also closes its ResultSet, as JDBC specifies.
          stmt.close();
        } catch (SQLException e)
        {
          oLog.error(e);
        }
      }
      // The connection is returned in finally, so it goes back to the manager even when the query
      // or the close fails.
      connectionManager.returnConnection(connection);
    }
  }
}
