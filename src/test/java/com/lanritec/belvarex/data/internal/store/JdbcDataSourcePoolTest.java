/*
 * Each test builds its own pool set against the local database and closes the pool for its
 * identity in finally, so a failed assertion does not leave that pool open.
 */
package com.lanritec.belvarex.data.internal.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Test;

/** The connection pools of the JDBC connection manager, on the local PostgreSQL (see README). */
public class JdbcDataSourcePoolTest
{
  private static final String URL = "jdbc:postgresql://localhost:5432/belvarex";

  @Test
  public void connectionsAreHandedOutAndComeBackToTheirPool() throws SQLException
  {
    JdbcDataSourcePool pools = new JdbcDataSourcePool();
    // An identity for a database reached by URL with the user belvarex.
    DataSourceIdentity identity = new DataSourceIdentity(DataStoreType.RDBMS_VIA_URL, null, URL, "belvarex", null);
    try
    {
      // Asks for a connection with the password belvarex and a last argument of 2.
      Connection conn = pools.getConnection(identity, "belvarex", null, 2);
      ResultSet rs = conn.createStatement().executeQuery("select current_user");
      rs.next();
      assertEquals("belvarex", rs.getString(1));
      // While the connection is open, this identity's pool counts it as active.
      assertEquals(1, pools.getActiveCount(identity));
      // Closing the connection returns it to the pool: active drops to 0 and idle rises to 1.
      conn.close();
      assertEquals(0, pools.getActiveCount(identity));
      assertEquals(1, pools.getIdleCount(identity));

      // the same physical database under another logical name shares the pool
      pools.getConnection(new DataSourceIdentity(DataStoreType.RDBMS_VIA_URL, null, URL, "belvarex", null), "belvarex", null, 2).close();
      // A second identity built from the same values adds no second pool entry.
      assertEquals(1, pools.getIdentities().size());
    }
    finally
    {
      pools.close(identity);
    }
  }

  @Test
  public void aWrongPasswordFailsTheConnection() throws SQLException
  {
    JdbcDataSourcePool pools = new JdbcDataSourcePool();
    DataSourceIdentity identity = new DataSourceIdentity(DataStoreType.RDBMS_VIA_URL, null, URL, "belvarex", null);
    try
    {
      // A password that is not the user's makes getConnection throw SQLException, which the catch
      // accepts; reaching fail means the connection succeeded.
      pools.getConnection(identity, "wrong", null, 2);
      fail("connected with a wrong password");
    }
    catch (SQLException expected)
    {
    }
    finally
    {
      pools.close(identity);
    }
  }
}
