package com.lanritec.belvarex.data.internal.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
    csv.delete();
    LauncherRun r = LauncherRun.run(ExtractImpl.class.getName(), "-I", "src/test/resources/jobs/extract-settings.xml", "-x");
    assertEquals(r.log, 0, r.exitCode);
    assertTrue(r.log, r.log.contains("BelvaRex engine successfully started"));
    // the requestor's rule set Pega-RULES and its prerequisites, looked up by the rule set version's keys
    assertTrue(r.log, r.log.contains("Loaded 1 ruleset dependencies"));
    String start = "Now starting the BelvaRex Embedded Environment";
    assertTrue(r.log, r.log.indexOf(start) >= 0 && r.log.indexOf(start) == r.log.lastIndexOf(start));
    // the extract time class, where the rule's last update time is kept
    assertTrue(r.log, !r.log.contains("Pega-Extract-Time"));
    String rows = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
    assertTrue(rows, rows.contains("pzInsKey, pxExtractIdentifier, pxExtractDateTime, pyOwner, pyPurpose, pySetting"));
    assertTrue(rows, rows.contains("\"Rows with errors: 0\""));
  }
}
