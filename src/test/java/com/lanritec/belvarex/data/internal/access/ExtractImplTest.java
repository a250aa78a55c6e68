/*
 * Runs the extract job through LauncherRun with a job file, then checks the log and the CSV file
 * the job writes. The first test checks the start messages, that the start ran exactly once, the
 * CSV header and an error count of zero. The second inserts a row whose stream is plain text and
 * checks that the other rows still reach the file, then deletes that row. Both tests delete the
 * CSV file first, so a file left by an earlier run cannot satisfy the asserts. Both need the local
 * PostgreSQL database.
 */
package com.lanritec.belvarex.data.internal.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Test;

import com.lanritec.belvarex.pub.LauncherRun;

/**
 * The extract job run through the launcher as bin/belvarex runs it: the engine starts, then the
 * extract rule of the file given writes the system settings into a CSV file. Needs the engine's
 * tables and the rule base rows (mvn package, then bin/setup-db.sh). The job starts the engine
 * twice (its main, then the database it opens through ParUtils.initEngineForVfs): the second start
 * finds the node usable and returns at once, so the start runs once.
 */
public class ExtractImplTest
{
  @Test
  public void theEngineStartsAndTheSettingsExtractWritesItsCsvFile() throws Exception {
    File dir = new File("/tmp/belvarex-extract");
    dir.mkdirs();
    File csv = new File(dir, "settings.csv");
    // Deleted before the run, so the file read below can only be this run's output.
    csv.delete();
    LauncherRun r = LauncherRun.run(ExtractImpl.class.getName(), "-I", "src/test/resources/jobs/extract-settings.xml", "-x");
    assertEquals(r.log, 0, r.exitCode);
    assertTrue(r.log, r.log.contains("BelvaRex engine successfully started"));
    // the requestor's rule set Pega-RULES and its prerequisites, looked up by the rule set version's keys
    assertTrue(r.log, r.log.contains("Loaded 1 ruleset dependencies"));
    String start = "Now starting the BelvaRex Embedded Environment";
    // indexOf >= 0 means the message appears, and equal first and last positions mean it appears
    // only once.
    assertTrue(r.log, r.log.indexOf(start) >= 0 && r.log.indexOf(start) == r.log.lastIndexOf(start));
    // the extract time class, where the rule's last update time is kept
    assertTrue(r.log, !r.log.contains("Pega-Extract-Time"));
    String rows = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
    assertTrue(rows, rows.contains("pzInsKey, pxExtractIdentifier, pxExtractDateTime, pyOwner, pyPurpose, pySetting"));
    // The file ends with summary lines; the error count must be zero.
    assertTrue(rows, rows.contains("\"Rows with errors: 0\""));
  }

  @Test
  public void aRowWhoseStreamDoesNotReadBackLeavesTheOtherRowsOfTheFile() throws Exception {
    File csv = new File("/tmp/belvarex-extract/settings.csv");
    new File("/tmp/belvarex-extract").mkdirs();
    csv.delete();
    String broken = "DATA-ADMIN-SYSTEM-SETTINGS SAMPLE!BROKEN";
    sql("insert into pr4_base (pzinskey, pxobjclass, pxinsname, pzpvstream) values ('" + broken
        + "', 'Data-Admin-System-Settings', 'SAMPLE!BROKEN', convert_to('not a clipboard stream', 'UTF8'))");
    try {
      // -b 1: each row is written on its own, not in batches
      LauncherRun r = LauncherRun.run(ExtractImpl.class.getName(), "-I", "src/test/resources/jobs/extract-settings.xml", "-x", "-b", "1");
      assertEquals(r.log, 0, r.exitCode);
      String rows = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
      // A known setting's key and the extracted-rows summary must both be present, so the bad row
      // did not stop the file.
      assertTrue(rows, rows.contains("PEGA-RULES!USAGE/USAGETRACKINGENABLED") && rows.contains("\"Rows extracted: "));
    }
    finally {
      // Runs even when an assert fails, so the inserted row never outlives the test.
      sql("delete from pr4_base where pzinskey = '" + broken + "'");
    }
  }

  /**
   * Opens a new connection for each statement, and try-with-resources closes both the statement
   * and the connection. It uses executeUpdate, so it suits only statements that return no result
   * set.
   */
  private static void sql(String aStatement) throws Exception {
    try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/belvarex", "belvarex", "belvarex");
         Statement s = c.createStatement()) {
      s.executeUpdate(aStatement);
    }
  }
}
