package com.lanritec.belvarex.exec.internal.basic.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

  static String[] launch(String... aArgs) throws Exception {
    List<String> cmd = new ArrayList<String>(Arrays.asList(
        new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"),
        "com.lanritec.belvarex.pub.BelvaRex", ConfigSettingsDBWriter.class.getName()));
    cmd.addAll(Arrays.asList(aArgs));
    File out = File.createTempFile("settings-writer", ".log");
    try {
      Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
      int rc = p.waitFor();
      return new String[] { String.valueOf(rc), new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8) };
    }
    finally {
      out.delete();
    }
  }

  @Test
  public void aFileNotNamedPrconfigIsRefusedBeforeTheEngineStarts() throws Exception {
    String[] r = launch("pom.xml");
    assertEquals(r[1], "1", r[0]);
    assertTrue(r[1], r[1].contains("Invalid config file 'pom.xml'. File name must end in 'prbootstrap.properties' or 'prconfig.xml'."));
    assertTrue(r[1], r[1].contains("Usage: ConfigSettingsDBWriter"));
  }

  @Test
  public void twoFilesOfOneTypeAreRefused() throws Exception {
    String[] r = launch(PRCONFIG, "nodeclassification=batch", PRCONFIG);
    assertEquals(r[1], "1", r[0]);
    assertTrue(r[1], r[1].contains("Only one prconfig.xml file can be given to this tool at a time."));
  }

  @Test
  public void eachSettingIsCheckedByTheValidateActivityOfTheSettingsClass() throws Exception {
    LauncherRun r = LauncherRun.run(ConfigSettingsDBWriter.class.getName(), PRCONFIG);
    assertTrue(r.log, r.exitCode != 0);
    assertTrue(r.log, r.log.contains("BelvaRex engine successfully started"));
    assertTrue(r.log, !r.log.contains("The Virtual Table does not cache rules of type <Rule-Obj-Activity>"));
    assertTrue(r.log, r.log.contains("Failed to find a 'RULE-OBJ-ACTIVITY' with the name 'VALIDATE'"));
  }
}
