/*
 * Keeps one lazily built DBCP BasicDataSource for each DataSourceIdentity in a concurrent map and
 * hands out connections from it. getConnection looks the pool up without a lock; only on a miss
 * does it take the map's monitor, check again and build the pool from the identity's URL and user
 * plus the given password, driver properties and limit. The counters and getIdentities read the
 * map as it is at that moment. close removes a pool, so the next getConnection for that identity
 * builds a fresh one.
 */
package com.lanritec.belvarex.data.internal.store;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.dbcp.BasicDataSource;

/**
 * The JDBC connection pools of the databases the engine reaches by URL: one pool for each data
 * source identity (URL, user and JDBC properties), so that logical databases which name the same
 * physical database share their connections. Closing a connection taken from here hands it back
 * to its pool.
 */
final class JdbcDataSourcePool
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * The key is the identity alone. The password, properties and limit only count on the call that
   * creates the pool; later calls with other values get the pool that already exists.
   */
  private final Map<DataSourceIdentity, BasicDataSource> mPools = new ConcurrentHashMap<DataSourceIdentity, BasicDataSource>();

  /**
   * A connection of the pool of the identity, which is created on first use.
   * @param aPassword the password of the identity's user
   * @param aJDBCProperties further properties of the JDBC driver, or null
   * @param aMaxConnections the most connections the pool hands out at once; 0 for no limit
   */
  Connection getConnection(DataSourceIdentity aIdentity, String aPassword, Properties aJDBCProperties, int aMaxConnections)
    throws SQLException
  {
    BasicDataSource ds = mPools.get(aIdentity);
    if (ds == null)
    {
      synchronized (mPools)
      {
        // Checked again under the lock because another thread may have stored a pool between the
        // unlocked get and the lock. Without this check two pools could be built and one lost
        // along with its connections.
        ds = mPools.get(aIdentity);
        if (ds == null)
        {
          ds = createPool(aIdentity, aPassword, aJDBCProperties, aMaxConnections);
          mPools.put(aIdentity, ds);
        }
      }
    }
    return ds.getConnection();
  }

  private static BasicDataSource createPool(DataSourceIdentity aIdentity, String aPassword, Properties aJDBCProperties, int aMaxConnections)
  {
    BasicDataSource ds = new BasicDataSource();
    ds.setUrl(aIdentity.getURL());
    if (aIdentity.getUserName() != null)
      ds.setUsername(aIdentity.getUserName());
    if (aPassword != null)
      ds.setPassword(aPassword);
    if (aJDBCProperties != null)
      for (String name : aJDBCProperties.stringPropertyNames())
        if (!"user".equals(name) && !"password".equals(name))
          ds.addConnectionProperty(name, aJDBCProperties.getProperty(name));
    // DBCP reads a negative maxActive as no limit, so any input of zero or below becomes -1: for
    // example 0 gives -1, and 10 stays 10.
    ds.setMaxActive(aMaxConnections <= 0 ? -1 : aMaxConnections);
    ds.setTestOnBorrow(false);
    return ds;
  }

  /** Whether a pool stands for the identity. */
  boolean hasPool(DataSourceIdentity aIdentity)
  {
    return mPools.containsKey(aIdentity);
  }

  /** The connections of the identity's pool that are handed out, or 0 if it has no pool. */
  int getActiveCount(DataSourceIdentity aIdentity)
  {
    BasicDataSource ds = mPools.get(aIdentity);
    return ds == null ? 0 : ds.getNumActive();
  }

  /** The open connections of the identity's pool that wait to be handed out. */
  int getIdleCount(DataSourceIdentity aIdentity)
  {
    BasicDataSource ds = mPools.get(aIdentity);
    return ds == null ? 0 : ds.getNumIdle();
  }

  /** The identities that have a pool. */
  List<DataSourceIdentity> getIdentities()
  {
    return new ArrayList<DataSourceIdentity>(mPools.keySet());
  }

  /**
   * Closes the identity's pool and its idle connections; a connection still handed out is closed
   * when it comes back. The next request opens a new pool.
   */
  void close(DataSourceIdentity aIdentity) throws SQLException
  {
    // The pool is taken out of the map before it is closed, so later lookups never find it. An
    // identity without a pool is ignored.
    BasicDataSource ds = mPools.remove(aIdentity);
    if (ds != null)
      ds.close();
  }
}
