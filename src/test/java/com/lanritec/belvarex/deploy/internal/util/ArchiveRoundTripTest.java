package com.lanritec.belvarex.deploy.internal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.jar.JarFile;

import org.junit.Test;

import com.lanritec.belvarex.pub.LauncherRun;

/**
 * The instances of Data-ArchiveSample (archive-sample-postgres.sql) exported by their key file to an
 * archive, deleted, imported back from the archive and resaved, each command through the launcher on
 * the started engine (needs bin/setup-db.sh after mvn package).
 */
public class ArchiveRoundTripTest
{
  private static final String COUNT = "select count(*) from pr4_base where pxobjclass = 'Data-ArchiveSample'";

  @Test
  public void exportedInstancesComeBackByImportAndAreResaved() throws Exception {
    LauncherRun.loadSql("src/test/resources/jobs/archive-sample-postgres.sql");
    File archive = File.createTempFile("archive-sample", ".jar");
    archive.delete();
    try {
      LauncherRun r = LauncherRun.run(ExportImpl.class.getName(), "-o", archive.getPath(), "-k", "src/test/resources/jobs/archive-sample-keys.txt");
      assertEquals(r.log, 0, r.exitCode);
      assertTrue(r.log, r.log.contains("Exported 2 keys"));
      // the requestor's end runs its hook activity pyPreDestroy, which the rule base holds
      assertFalse(r.log, r.log.contains("Problem executing activity"));
      try (JarFile jar = new JarFile(archive)) {
        assertNotNull(jar.getEntry("instances_00001.bin"));
      }

      assertEquals(2, sql("delete from pr4_base where pxobjclass = 'Data-ArchiveSample'"));
      assertEquals(0, count());
      r = LauncherRun.run(ImportImpl.class.getName(), "-a", archive.getPath());
      assertEquals(r.log, 0, r.exitCode);
      assertTrue(r.log, r.log.contains("Completed Importing 2 of 2"));
      assertFalse(r.log, r.log.contains("Unable to build category map"));
      assertEquals(2, count());

      r = LauncherRun.run(ResaveImpl.class.getName(), "-c", "Data-ArchiveSample");
      assertEquals(r.log, 0, r.exitCode);
      assertTrue(r.log, r.log.contains("Resaved 2 instances for Data-ArchiveSample"));
    }
    finally {
      archive.delete();
    }
  }

  private static int sql(String aStatement) throws Exception {
    try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/belvarex", "belvarex", "belvarex");
         Statement s = c.createStatement()) {
      return s.executeUpdate(aStatement);
    }
  }

  private static int count() throws Exception {
    try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/belvarex", "belvarex", "belvarex");
         Statement s = c.createStatement(); ResultSet rs = s.executeQuery(COUNT)) {
      rs.next();
      return rs.getInt(1);
    }
  }
}
