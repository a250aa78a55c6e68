/*
 * Checks ConfigSettingsDBWriter in two ways. Argument errors are tested in a JVM of its own
 * through launch, which returns the exit code and the combined output. The write path runs through
 * LauncherRun, and the rows it leaves under the prconfig keys of the system settings table are
 * read back. The write test clears those rows first, so its first run always sets rather than
 * changes. Its later runs depend on the values each earlier run left.
 */
package com.lanritec.belvarex.exec.internal.basic.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.lanritec.belvarex.pub.LauncherRun;

/**
 * The settings writer run through the launcher as bin/belvarex runs it (in a JVM of its own: the
 * tool ends with System.exit). Needs the bootstrap's database (bin/setup-db.sh).
 */
public class ConfigSettingsDBWriterTest
{
  private static final String PRCONFIG = "src/test/resources/jobs/prconfig.xml";
  private static final String CHANGED = "src/test/resources/jobs/changed-prconfig.xml";

  /**
   * Builds a command that runs the current JVM's java with the test classpath, naming the tool
   * class as the first argument to BelvaRex and appending aArgs. It returns the exit code as text
   * and the output decoded as UTF-8.
   */
  static String[] launch(String... aArgs) throws Exception {
    List<String> cmd = new ArrayList<String>(Arrays.asList(
        new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"),
        "com.lanritec.belvarex.pub.BelvaRex", ConfigSettingsDBWriter.class.getName()));
    cmd.addAll(Arrays.asList(aArgs));
    File out = File.createTempFile("settings-writer", ".log");
    try {
      // Merging stderr into the same file lets the usage and error messages be checked, whichever
      // stream they are printed on.
      Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
      // Waiting for the process before reading the file means the whole output is there.
      int rc = p.waitFor();
      return new String[] { String.valueOf(rc), new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8) };
    }
    finally {
      out.delete();
    }
  }

  @Test
  public void aFileNotNamedPrconfigIsRefusedBeforeTheEngineStarts() throws Exception {
    // The refusal comes with exit code 1 and the usage text, before the engine starts.
    String[] r = launch("pom.xml");
    assertEquals(r[1], "1", r[0]);
    assertTrue(r[1], r[1].contains("Invalid config file 'pom.xml'. File name must end in 'prbootstrap.properties' or 'prconfig.xml'."));
    assertTrue(r[1], r[1].contains("Usage: ConfigSettingsDBWriter"));
  }

  @Test
  public void twoFilesOfOneTypeAreRefused() throws Exception {
    // The check counts files per type, so the same prconfig.xml given twice is refused even with a
    // setting argument between the two.
    String[] r = launch(PRCONFIG, "nodeclassification=batch", PRCONFIG);
    assertEquals(r[1], "1", r[0]);
    assertTrue(r[1], r[1].contains("Only one prconfig.xml file can be given to this tool at a time."));
  }

  /**
   * Returns the pypurpose of every prconfig setting row, sorted, so that the list can be compared
   * with a fixed expected order.
   */
  private static List<String> settingsWritten() throws Exception {
    List<String> purposes = new ArrayList<String>();
    try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/belvarex", "belvarex", "belvarex");
         PreparedStatement s = c.prepareStatement("select pypurpose from pr4_base where pxobjclass = 'Data-Admin-System-Settings'"
             + " and pzinskey like ? order by pypurpose")) {
      s.setString(1, "DATA-ADMIN-SYSTEM-SETTINGS PEGA-ENGINE!PRCONFIG/%");
      try (ResultSet rs = s.executeQuery()) {
        while (rs.next()) {
          purposes.add(rs.getString(1));
        }
      }
    }
    return purposes;
  }

  private static void deleteSettingsWritten() throws Exception {
    try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/belvarex", "belvarex", "belvarex");
         PreparedStatement s = c.prepareStatement("delete from pr4_base where pxobjclass = 'Data-Admin-System-Settings' and pzinskey like ?")) {
      s.setString(1, "DATA-ADMIN-SYSTEM-SETTINGS PEGA-ENGINE!PRCONFIG/%");
      s.executeUpdate();
    }
  }

  /**
   * Each setting passes the Validate activity of the settings class and is written; a file whose values
   * differ from the database is refused without -forced and written with it.
   */
  @Test
  public void theSettingsOfTheFileAreWrittenAndForcedOverwrites() throws Exception {
    // Without this, a run left over from before would report changes instead of the two new
    // settings.
    deleteSettingsWritten();
    LauncherRun r = LauncherRun.run(ConfigSettingsDBWriter.class.getName(), PRCONFIG);
    assertEquals(r.log, 0, r.exitCode);
    assertTrue(r.log, r.log.contains("  set    'alerts/database/operationtimethreshold' to '500'"));
    assertTrue(r.log, r.log.contains("Import complete. 2 settings were updated."));
    assertEquals(Arrays.asList("prconfig/alerts/database/operationtimethreshold/default",
        "prconfig/initialization/persistrequestor/default"), settingsWritten());

    // This file holds a different value for a setting now in the database, so without -forced the
    // change is reported but nothing is written, and the exit code is still 0.
    r = LauncherRun.run(ConfigSettingsDBWriter.class.getName(), CHANGED);
    assertEquals(r.log, 0, r.exitCode);
    assertTrue(r.log, r.log.contains("  change 'alerts/database/operationtimethreshold' from '500' to '1000'"));
    assertTrue(r.log, r.log.contains("NO SETTINGS WERE IMPORTED."));

    // With -forced, the same differing file is written, and both settings are counted as updated.
    r = LauncherRun.run(ConfigSettingsDBWriter.class.getName(), "-forced", CHANGED);
    assertEquals(r.log, 0, r.exitCode);
    assertTrue(r.log, r.log.contains("Import complete. 2 settings were updated."));

    // The database now holds 1000 from the forced run, so the original file is reported as a
    // change back to 500.
    r = LauncherRun.run(ConfigSettingsDBWriter.class.getName(), PRCONFIG);
    assertTrue(r.log, r.log.contains("  change 'alerts/database/operationtimethreshold' from '1000' to '500'"));
  }
}
