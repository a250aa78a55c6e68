/*
 * Each test drives the export, import and resave commands as separate launcher runs and checks
 * their exit codes and log lines. The database is then checked directly over JDBC through the two
 * helpers at the end. The first two tests load the sample SQL first, so both start from the same
 * rows. The archive and key files are temporary files deleted in finally.
 */
package com.lanritec.belvarex.deploy.internal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.jar.JarFile;

import org.junit.Test;

import com.lanritec.belvarex.pub.LauncherRun;

/**
 * The class Data-ArchiveSample and its instances (archive-sample-postgres.sql) exported by a class list and a key file
 * to an archive, deleted, imported back from the archive and resaved, and the rule base's own instances exported
 * by class, each command through the launcher on the started engine (needs bin/setup-db.sh after mvn package).
 */
public class ArchiveRoundTripTest
{
  /**
   * Counts the sample instances in pr4_base, the table that the tests delete them from and expect
   * them back in.
   */
  private static final String COUNT = "select count(*) from pr4_base where pxobjclass = 'Data-ArchiveSample'";
  /**
   * The instance key of the class rule for Data-ArchiveSample, used both in the key files and in
   * the deletes.
   */
  private static final String CLASS_KEY = "RULE-OBJ-CLASS DATA-ARCHIVESAMPLE";

  @Test
  public void exportedInstancesComeBackByImportAndAreResaved() throws Exception {
    LauncherRun.loadSql("src/test/resources/jobs/archive-sample-postgres.sql");
    // createTempFile creates the file, and it is deleted right away so that only its unique name
    // is kept for the export to write to.
    File archive = File.createTempFile("archive-sample", ".jar");
    archive.delete();
    File keys = File.createTempFile("archive-sample", ".txt");
    // the class travels with its instances, which the class list takes and the key file names again; the last key
    // finds no instance
    Files.write(keys.toPath(), Arrays.asList("DATA-ARCHIVESAMPLE FIRST", CLASS_KEY, "DATA-ARCHIVESAMPLE NOSUCH"));
    try {
      // -o names the archive to write, -c the class whose instances are exported, and -k the key
      // file.
      LauncherRun r = LauncherRun.run(ExportImpl.class.getName(), "-o", archive.getPath(), "-c", "Data-ArchiveSample", "-k", keys.getPath());
      assertEquals(r.log, 0, r.exitCode);
      // The log reports two instances, even though the key file names the first one again, so an
      // instance reached both ways is counted once.
      assertTrue(r.log, r.log.contains("Exported 2 instances of Data-ArchiveSample"));
      // the unknown key's error is saved as a row of the move log's error class
      assertFalse(r.log, r.log.contains("FATAL"));
      // the requestor's end runs its hook activity pyPreDestroy, which the rule base holds
      assertFalse(r.log, r.log.contains("Problem executing activity"));
      try (JarFile jar = new JarFile(archive)) {
        // The instances are written to an entry named instances_00001.bin.
        assertNotNull(jar.getEntry("instances_00001.bin"));
      }

      // The delete removes three rows: the class rule and the two instances.
      assertEquals(3, sql("delete from pr4_base where pzinskey = '" + CLASS_KEY + "' or pxobjclass = 'Data-ArchiveSample'"));
      // The class's summary row in pr4_rule_vw is deleted as well, so no row of the class is left
      // before the import.
      sql("delete from pr4_rule_vw where pzinskey = '" + CLASS_KEY + "'");
      assertEquals("0", value(COUNT));
      // -a names the archive to import.
      r = LauncherRun.run(ImportImpl.class.getName(), "-a", archive.getPath());
      assertEquals(r.log, 0, r.exitCode);
      // each instance is in the archive once, the class too, and the class is saved before its instances
      assertTrue(r.log, r.log.contains("Completed Importing 3 of 3"));
      assertFalse(r.log, r.log.contains("Unable to build category map"));
      // Both instances are back in pr4_base.
      assertEquals("2", value(COUNT));

      // -C names Data-ArchiveSample and -c names Data-Admin-AuthService, and only the count for
      // the first is checked in the log.
      r = LauncherRun.run(ResaveImpl.class.getName(), "-C", "Data-ArchiveSample", "-c", "Data-Admin-AuthService");
      assertEquals(r.log, 0, r.exitCode);
      assertTrue(r.log, r.log.contains("Resaved 2 instances for Data-ArchiveSample"));
      // the save keeps the column that the start's authentication cache selects by
      assertEquals("Platform Authentication", value("select pyname from pr_data_admin_authservice where pzinskey = 'DATA-ADMIN-AUTHSERVICE PLATFORM AUTHENTICATION'"));
    }
    finally {
      archive.delete();
      keys.delete();
    }
  }

  @Test
  public void aBootstrapImportKeepsTheClassWhoseSummaryRowIsThere() throws Exception {
    LauncherRun.loadSql("src/test/resources/jobs/archive-sample-postgres.sql");
    File archive = File.createTempFile("archive-sample", ".jar");
    archive.delete();
    File keys = File.createTempFile("archive-sample", ".txt");
    // This time the class key comes first and both instances are named by key, with no class list
    // in the export.
    Files.write(keys.toPath(), Arrays.asList(CLASS_KEY, "DATA-ARCHIVESAMPLE FIRST", "DATA-ARCHIVESAMPLE SECOND"));
    try {
      LauncherRun r = LauncherRun.run(ExportImpl.class.getName(), "-o", archive.getPath(), "-k", keys.getPath());
      assertEquals(r.log, 0, r.exitCode);
      // Removes the class and its instances from pr4_base.
      sql("delete from pr4_base where pzinskey = '" + CLASS_KEY + "' or pxobjclass = 'Data-ArchiveSample'");
      // the class's summary row stays, as an earlier import left it
      sql("insert into pr4_rule_vw (pzinskey, pxobjclass) values ('" + CLASS_KEY + "', 'Rule-Obj-Class') on conflict do nothing");
      // -b runs the import as a bootstrap import.
      r = LauncherRun.run(ImportImpl.class.getName(), "-a", archive.getPath(), "-b");
      assertEquals(r.log, 0, r.exitCode);
      // The class rule is written again exactly once, even though its summary row was already
      // there.
      assertEquals("1", value("select count(*) from pr4_base where pzinskey = '" + CLASS_KEY + "'"));
      assertEquals("2", value(COUNT));
    }
    finally {
      archive.delete();
      keys.delete();
    }
  }

  @Test
  public void shippedInstancesAreExportedByClassWithDescendantsInTheRuleSet() throws Exception {
    // Exports rows that the rule base ships rather than loaded sample rows, so no SQL is loaded
    // first.
    File archive = File.createTempFile("shipped", ".jar");
    archive.delete();
    try {
      // -c takes one class, -C a class with its descendants, and -n a rule set name given without
      // a version.
      LauncherRun r = LauncherRun.run(ExportImpl.class.getName(), "-o", archive.getPath(), "-c", "Data-Admin-AuthService", "-C", "Rule-File-", "-n", "Pega-RULES");
      assertEquals(r.log, 0, r.exitCode);
      // the rule base's rows hold their key in their stream
      assertTrue(r.log, r.log.contains("Exported 1 instances of Data-Admin-AuthService"));
      // -C takes the descendants of Rule-File-, and -n without versions takes the rule set
      assertTrue(r.log, r.log.contains(" instances of Rule-File-Text"));
    }
    finally {
      archive.delete();
    }
  }

  /**
   * Runs one update statement on its own connection with fixed credentials and returns the number
   * of rows changed; each call opens and closes a connection.
   */
  private static int sql(String aStatement) throws Exception {
    try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/belvarex", "belvarex", "belvarex");
         Statement s = c.createStatement()) {
      return s.executeUpdate(aStatement);
    }
  }

  /**
   * Returns the first column of the first row as a string, so the query must return at least one
   * row, which the count queries used here always do.
   */
  private static String value(String aQuery) throws Exception {
    try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/belvarex", "belvarex", "belvarex");
         Statement s = c.createStatement(); ResultSet rs = s.executeQuery(aQuery)) {
      rs.next();
      return rs.getString(1);
    }
  }
}
