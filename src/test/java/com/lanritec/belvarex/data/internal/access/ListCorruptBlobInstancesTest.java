/*
 * Loads the scan rows from a SQL script and runs the corrupt stream listing over the Rule-Obj-When
 * class through LauncherRun. It then checks the log for the one row whose stream does not read
 * back. The second test adds -c true, must still exit 0 and report one corrupt row, and deletes
 * the FixedCorruptBlobs directory only if the run created it.
 */
package com.lanritec.belvarex.data.internal.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.lanritec.belvarex.pub.LauncherRun;

/** The corrupt stream listing over the when rules of the scan input (needs bin/setup-db.sh after mvn package). */
public class ListCorruptBlobInstancesTest
{
  @Test
  public void theRowWhoseStreamDoesNotReadBackIsListed() throws Exception {
    LauncherRun.loadSql("src/test/resources/jobs/scan-rules-postgres.sql");
    LauncherRun r = LauncherRun.run(ListCorruptBlobInstances.class.getName(), "-i", "Rule-Obj-When", "-s", "0", "-d", "true");
    assertEquals(r.log, 0, r.exitCode);
    assertTrue(r.log, r.log.contains("Found Corrupt stream (acquireAndAdopt failed) for pzInskey ==>RULE-OBJ-WHEN DATA-SAMPLE BLOCKED"));
    assertTrue(r.log, r.log.contains("row(s) corrupt: 1"));
  }

  @Test
  public void fixingGoesOnPastAStreamItCannotFix() throws Exception {
    LauncherRun.loadSql("src/test/resources/jobs/scan-rules-postgres.sql");
    File fixedDir = new File("FixedCorruptBlobs");
    // Records whether the directory existed before the run, so a directory already there is never
    // removed.
    boolean made = !fixedDir.exists();
    try {
      LauncherRun r = LauncherRun.run(ListCorruptBlobInstances.class.getName(), "-i", "Rule-Obj-When", "-s", "0", "-d", "true", "-c", "true");
      assertEquals(r.log, 0, r.exitCode);
      assertTrue(r.log, r.log.contains("row(s) corrupt: 1"));
    }
    finally {
      if (made) {
        // File.delete removes only an empty directory; if the run wrote files into it, the
        // directory stays.
        fixedDir.delete();
      }
    }
  }
}
