package com.lanritec.belvarex.data.internal.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The extract job run through the launcher as bin/belvarex runs it: the engine starts, then the
 * extract rule of the file given writes the system settings into a CSV file. Needs the engine's
 * tables and the rule base rows (mvn package, then bin/setup-db.sh).
 */
public class ExtractImplTest
{
  @Test
  public void theEngineStartsAndTheSettingsExtractWritesItsCsvFile() throws Exception {
    File dir = new File("/tmp/belvarex-extract");
    dir.mkdirs();
    File csv = new File(dir, "settings.csv");
    csv.delete();
    File out = File.createTempFile("extract", ".log");
    try {
      Process p = new ProcessBuilder(Arrays.asList(
          new File(System.getProperty("java.home"), "bin/java").getPath(),
          "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
          "com.lanritec.belvarex.pub.BelvaRex", ExtractImpl.class.getName(),
          "-I", "src/test/resources/jobs/extract-settings.xml", "-x"))
          .redirectErrorStream(true).redirectOutput(out).start();
      assertTrue("the job did not end", p.waitFor(240, TimeUnit.SECONDS));
      String log = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
      assertEquals(log, 0, p.exitValue());
      assertTrue(log, log.contains("BelvaRex engine successfully started"));
      String rows = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
      assertTrue(rows, rows.contains("pzInsKey, pxExtractIdentifier, pxExtractDateTime, pyOwner, pyPurpose, pySetting"));
      assertTrue(rows, rows.contains("\"Rows with errors: 0\""));
    }
    finally {
      out.delete();
    }
  }
}
