package com.lanritec.belvarex.internal.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.dbcp.BasicDataSource;
import org.junit.Test;

public class PRBootstrapDataSourceTest
{
  private static Properties props(String... aPairs) {
    Properties p = new Properties();
    for (int i = 0; i < aPairs.length; i += 2) {
      p.setProperty(aPairs[i], aPairs[i + 1]);
    }
    return p;
  }

  @Test
  public void settingsSourceMergesUnlessFileOrMissing() {
    assertFalse(PRBootstrapDataSource.isMerged(props()));
    assertFalse(PRBootstrapDataSource.isMerged(props("initialization.settingsource", "file")));
    assertTrue(PRBootstrapDataSource.isMerged(props("initialization.settingsource", "merged")));
    assertTrue(PRBootstrapDataSource.isMerged(props("initialization.settingsource", "bogus")));
  }

  @Test
  public void encodedPasswordReachesTheDataSourceInClear() {
    String encoded = PRBootstrapDataSource.encodePassword("pa ss'w\u00f6rd");
    assertFalse(encoded.contains("pa ss"));
    Properties p = props(
        "com.lanritec.belvarex.bootstrap.engineclasses.url", "jdbc:postgresql://localhost/roundtrip",
        "com.lanritec.belvarex.bootstrap.engineclasses.username", "u1",
        "com.lanritec.belvarex.bootstrap.engineclasses.password", encoded);
    Map diag = new HashMap();
    BasicDataSource ds = (BasicDataSource) PRBootstrapDataSource.getDatasource(diag, p, "engineclasses");
    assertEquals("pa ss'w\u00f6rd", ds.getPassword());
    assertEquals("jdbc:postgresql://localhost/roundtrip", diag.get("dbcpURL"));
    // the same settings share one pool
    assertSame(ds, PRBootstrapDataSource.getDatasource(p, "engineclasses"));
    // a clear password is taken as given
    assertEquals("plain", PRBootstrapDataSource.decodePassword("plain"));
  }

  @Test
  public void prefixWithoutSettingsHasNoDataSource() {
    assertNull(PRBootstrapDataSource.getDatasource(props(), "assembledclasses"));
  }

  @Test
  public void ignoredJndiFallsBackToTheUrl() {
    System.setProperty(PRBootstrapDataSource.IGNORE_JNDI, "true");
    try {
      Properties p = props(
          "com.lanritec.belvarex.bootstrap.allclasses.datasource", "jdbc/NoSuchPool",
          "com.lanritec.belvarex.bootstrap.allclasses.url", "jdbc:postgresql://localhost/ignored");
      Map diag = new HashMap();
      assertTrue(PRBootstrapDataSource.getDatasource(diag, p, "allclasses") instanceof BasicDataSource);
      assertEquals(Boolean.TRUE, diag.get("ignoredJNDI"));
      assertFalse(diag.containsKey("JNDIReference"));
    }
    finally {
      System.clearProperty(PRBootstrapDataSource.IGNORE_JNDI);
    }
  }
}
