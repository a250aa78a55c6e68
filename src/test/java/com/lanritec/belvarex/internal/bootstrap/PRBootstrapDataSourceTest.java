/*
 * Checks how PRBootstrapDataSource reads bootstrap settings. It covers whether the settings source
 * counts as merged, how encoded passwords are turned back into clear text, how a data source is
 * built or shared per prefix, and how the JNDI name yields to the URL when ignored. Tests that
 * touch global state, a system property or the statically cached settings, put it back in finally
 * so later tests see the JVM unchanged.
 */
package com.lanritec.belvarex.internal.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.dbcp.BasicDataSource;
import org.junit.Test;

public class PRBootstrapDataSourceTest
{
  /**
   * Takes keys and values alternately, so the count of arguments must be even; an odd count throws
   * ArrayIndexOutOfBoundsException.
   */
  private static Properties props(String... aPairs) {
    Properties p = new Properties();
    for (int i = 0; i < aPairs.length; i += 2) {
      p.setProperty(aPairs[i], aPairs[i + 1]);
    }
    return p;
  }

  @Test
  public void settingsSourceMergesUnlessFileOrMissing() {
    // Only an absent setting or the value file means not merged; any other value, unknown ones
    // included, means merged.
    assertFalse(PRBootstrapDataSource.isMerged(props()));
    assertFalse(PRBootstrapDataSource.isMerged(props("initialization.settingsource", "file")));
    assertTrue(PRBootstrapDataSource.isMerged(props("initialization.settingsource", "merged")));
    assertTrue(PRBootstrapDataSource.isMerged(props("initialization.settingsource", "bogus")));
  }

  @Test
  public void encodedPasswordReachesTheDataSourceInClear() {
    // The password mixes a space, a quote and a non-ASCII letter, to show that all of them survive
    // encoding and decoding.
    String encoded = PRBootstrapDataSource.encodePassword("pa ss'w\u00f6rd");
    assertFalse(encoded.contains("pa ss"));
    // The keys combine a fixed bootstrap prefix with the name later passed to getDatasource, here
    // engineclasses.
    Properties p = props(
        "com.lanritec.belvarex.bootstrap.engineclasses.url", "jdbc:postgresql://localhost/roundtrip",
        "com.lanritec.belvarex.bootstrap.engineclasses.username", "u1",
        "com.lanritec.belvarex.bootstrap.engineclasses.password", encoded);
    // The diagnostics map is filled as a side effect, recording among other things the URL used.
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
    // No key under the prefix gives null rather than a data source with empty settings.
    assertNull(PRBootstrapDataSource.getDatasource(props(), "assembledclasses"));
  }

  @Test
  public void ignoredJndiFallsBackToTheUrl() {
    // The flag is a JVM-wide system property, so it is cleared in finally.
    System.setProperty(PRBootstrapDataSource.IGNORE_JNDI, "true");
    try {
      Properties p = props(
          "com.lanritec.belvarex.bootstrap.allclasses.datasource", "jdbc/NoSuchPool",
          "com.lanritec.belvarex.bootstrap.allclasses.url", "jdbc:postgresql://localhost/ignored");
      Map diag = new HashMap();
      // The JNDI name is passed over and the URL setting yields a pooled BasicDataSource instead;
      // the diagnostics record that JNDI was ignored.
      assertTrue(PRBootstrapDataSource.getDatasource(diag, p, "allclasses") instanceof BasicDataSource);
      assertEquals(Boolean.TRUE, diag.get("ignoredJNDI"));
      assertFalse(diag.containsKey("JNDIReference"));
    }
    finally {
      System.clearProperty(PRBootstrapDataSource.IGNORE_JNDI);
    }
  }

  @Test
  public void mergedSettingsWithJndiDataSourceLoad() throws Exception {
    File file = File.createTempFile("prbootstrap", ".properties");
    file.deleteOnExit();
    try (Writer w = new FileWriter(file)) {
      w.write("initialization.settingsource=merged\n"
          + "com.lanritec.belvarex.bootstrap.allclasses.datasource=jdbc/NoSuchPool\n");
    }
    // The settings are cached in this static field. It is saved, cleared to force a fresh read of
    // the temporary file, and restored in finally together with the file-path property.
    Field loaded = PRBootstrapDataSource.class.getDeclaredField("gBootstrapProperties");
    loaded.setAccessible(true);
    Object saved = loaded.get(null);
    String savedFile = System.getProperty(PRBootstrapDataSource.PROPFILE_PROPERTY);
    System.setProperty(PRBootstrapDataSource.PROPFILE_PROPERTY, file.getPath());
    loaded.set(null, null);
    try {
      // reading the database asks whether JNDI is ignored, which must not read the settings again
      Properties p = PRBootstrapDataSource.getBootstrapProperties();
      // The value from the file comes through unchanged in merged mode.
      assertEquals("jdbc/NoSuchPool", p.getProperty("com.lanritec.belvarex.bootstrap.allclasses.datasource"));
    }
    finally {
      loaded.set(null, saved);
      if (savedFile == null) {
        System.clearProperty(PRBootstrapDataSource.PROPFILE_PROPERTY);
      }
      else {
        System.setProperty(PRBootstrapDataSource.PROPFILE_PROPERTY, savedFile);
      }
    }
  }
}
