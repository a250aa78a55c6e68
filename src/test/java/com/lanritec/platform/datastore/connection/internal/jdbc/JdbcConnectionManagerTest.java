/*
 * Runs against a PostgreSQL database on the local machine, so each test needs that database up and
 * reachable with the configured account. setUp builds a JdbcConnectionManager over a mocked data
 * provider, and tearDown shuts the manager down after every test. The first test takes two
 * connections from a pool of two and watches a listener count them while they are outstanding. It
 * then forces a duplicate key, wraps the SQLException into a duplicate-key data store exception,
 * and checks that closing a connection lowers the count. The second test checks that a refused
 * login surfaces as a data store exception naming the URL.
 */
package com.lanritec.platform.datastore.connection.internal.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.platform.datastore.DataStoreException;
import com.lanritec.platform.datastore.DuplicateKeyDataStoreException;
import com.lanritec.platform.datastore.connection.config.jdbc.UrlDataSourceIdentityImpl;
import com.lanritec.platform.datastore.connection.internal.config.jdbc.UrlConfigurationImpl;

import java.sql.SQLException;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Connections of a URL-configured data store, taken from a Hikari pool on the local PostgreSQL.
 */
public class JdbcConnectionManagerTest {

  private static final String URL = "jdbc:postgresql://localhost:5432/belvarex";

  private JdbcConnectionManager manager;

  @Before
  public void setUp() {
    PRDataProviderForModules dataProvider = mock(PRDataProviderForModules.class);
    // The stub returns each password unchanged, so the plain text given to the builder is what
    // reaches the database.
    when(dataProvider.decryptPasswordIfEncrypted(anyString())).thenAnswer(i -> i.getArgument(0));
    manager = new JdbcConnectionManager(dataProvider);
  }

  @After
  public void tearDown() {
    // The manager is shut down after every test, so no pool outlives the test that opened it.
    manager.shutdown();
  }

  private UrlConfigurationImpl configuration(String password) {
    return new UrlConfigurationImpl.UrlConfigurationBuilder()
        .setDataSourceIdentity(new UrlDataSourceIdentityImpl(URL, "belvarex"))
        .setPassword(password)
        .setConnectionPoolSize(2)
        .setConnectionTimeout(5000)
        .setDbName("belvarex")
        .build();
  }

  @Test
  public void connectionsAreCountedWhileOutstandingAndDuplicateKeysWrapped() throws SQLException {
    ThresholdListener listener = new ThresholdListener(1);
    manager.registerListener(listener);
    UrlConfigurationImpl config = configuration("belvarex");

    JdbcConnectionImpl first = (JdbcConnectionImpl) manager.get(config, null);
    JdbcConnectionImpl second = (JdbcConnectionImpl) manager.get(config, null);
    // Connection ids grow with each connection handed out, so the later one has the larger id.
    assertTrue(second.getConnectionId() > first.getConnectionId());
    // Both connections are still open, so the listener counts two.
    assertEquals(2, listener.outstandingConnections());

    try (Statement st = first.rawConnection().createStatement()) {
      st.execute("create temporary table dup_probe (id int primary key)");
      st.execute("insert into dup_probe values (1)");
      // The same key a second time breaks the primary key, and this throws the SQLException
      // handled below.
      st.execute("insert into dup_probe values (1)");
      fail("second insert of the same key must fail");
    } catch (SQLException e) {
      // wrap picks the exception type from the SQLException, here the duplicate-key subtype with
      // its fixed message prefix.
      DataStoreException wrapped = new ExceptionWrapper.Builder().sqlException(e).identity(config.identity()).build().wrap();
      assertTrue(wrapped instanceof DuplicateKeyDataStoreException);
      assertTrue(wrapped.getMessage().startsWith("Duplicate key exception"));
    }

    first.close();
    // Closing one connection takes the count from two to one. The second is closed right after so
    // the pool is left empty.
    assertEquals(1, listener.outstandingConnections());
    second.close();
  }

  @Test
  public void refusedLoginIsAConnectionFailureOfTheDataSource() {
    try {
      // A wrong password must surface as a data store exception whose message names the URL, not
      // as a duplicate key failure.
      manager.get(configuration("not-the-password"), null);
      fail("a wrong password must not give a connection");
    } catch (DataStoreException e) {
      assertFalse(e instanceof DuplicateKeyDataStoreException);
      assertTrue(e.getMessage(), e.getMessage().contains(URL));
    }
  }
}
