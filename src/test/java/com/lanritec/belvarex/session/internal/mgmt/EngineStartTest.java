/*
 * Runs the extract job through the launcher and reads its exit code and log. Three tests run it on
 * a copy of the shipped prconfig.xml with one piece of text replaced: a database port changed to
 * 1, the rules database's url entry renamed, and the setting source given an unknown value. The
 * first two must stop the start with a named reason, and the third must only log the reason and go
 * on. The fourth test runs without a replaced settings file and checks that the log names none of
 * the classes, instances or steps the start tasks would miss.
 */
package com.lanritec.belvarex.session.internal.mgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import com.lanritec.belvarex.data.internal.access.ExtractImpl;
import com.lanritec.belvarex.pub.LauncherRun;

/** The engine's start through the launcher (the extract job) on settings that the start reads wrong or misses. */
public class EngineStartTest
{
  @Test
  public void aDatabaseThatCannotBeReachedStopsTheStartWithTheReason() throws Exception {
    LauncherRun r = extractWithSettings("localhost:5432/", "localhost:1/");
    // The log is the assertion message throughout, so a failure shows what the start printed.
    assertTrue(r.log, r.exitCode != 0);
    assertTrue(r.log, r.log.contains("Connection to localhost:1 refused"));
    assertTrue(r.log, !r.log.contains("BelvaRex engine successfully started"));
  }

  @Test
  public void aRulesDatabaseWithoutItsUrlStopsTheStartNamingTheDatabase() throws Exception {
    // Renaming the url entry to unused leaves the database node with no url, which is the case the
    // message names.
    LauncherRun r = extractWithSettings("<env name=\"database/databases/BelvaRex/url\"", "<env name=\"database/databases/BelvaRex/unused\"");
    assertTrue(r.log, r.exitCode != 0);
    assertTrue(r.log, r.log.contains("The preference node for database belvarex does not have a bURL or name entry"));
    assertTrue(r.log, !r.log.contains("BelvaRex engine successfully started"));
  }

  @Test
  public void anUnknownSettingSourceIsLoggedAndTheStartGoesOn() throws Exception {
    LauncherRun r = extractWithSettings("settingsource\" value=\"file\"", "settingsource\" value=\"elsewhere\"");
    assertEquals(r.log, 0, r.exitCode);
    assertTrue(r.log, r.log.contains("prconfig.xml invalid value specified for initialization/settingsource"));
    assertTrue(r.log, r.log.contains("BelvaRex engine successfully started"));
  }

  @Test
  public void theStartTasksFindTheClassesAndInstancesTheyRead() throws Exception {
    // The same output directory that extractWithSettings creates for the extract rule.
    new File("/tmp/belvarex-extract").mkdirs();
    LauncherRun r = LauncherRun.run(ExtractImpl.class.getName(), "-I", "src/test/resources/jobs/extract-settings.xml", "-x");
    assertTrue(r.log, r.log.contains("BelvaRex engine successfully started"));
    // a task that misses what it reads logs the class, role or product, or fails its cache
    for (String missing : new String[] { "System-DataEncryption-Keys", "System-DeserializationInformation",
        "Embed-ReportMapping", "Rule-Access-Policy", "Data-Admin-Security-CORS", "Data-Admin-AuthService",
        "Rule-Access-Role-Name", "BelvaRex:Batch", "BelvaRex:AsyncProcessor", "System-Requestor-Context",
        "Embed-DependsOnApp", "System-BI-PublishedDataModel", "Rule-Async-JobScheduler", "Rule-HTML-Property",
        "Data-Admin-DB-Table", "DATA-ADMIN-PRODUCT", "Rule-Message", "Failed to initialize", "pre-load of CDK",
        "Exception in initializing SystemCDKCache", "Error while deleting saved context", "Failed to load data models",
        "fetching the role", "No auth service enabled" })
      assertFalse(missing, r.log.contains(missing));
  }

  /** The extract job on the shipped settings with aFrom replaced by aTo. */
  private static LauncherRun extractWithSettings(String aFrom, String aTo) throws Exception {
    String settings = new String(Files.readAllBytes(Paths.get("src/main/resources/prconfig.xml")), StandardCharsets.UTF_8);
    // Stops the test if the shipped settings no longer hold aFrom, since replace would then change
    // nothing and the job would run on unchanged settings.
    assertTrue(aFrom, settings.contains(aFrom));
    new File("/tmp/belvarex-extract").mkdirs(); // the extract rule's output directory
    File config = File.createTempFile("prconfig", ".xml");
    try {
      Files.write(config.toPath(), settings.replace(aFrom, aTo).getBytes(StandardCharsets.UTF_8));
      return LauncherRun.runWithConfig(config.getPath(), ExtractImpl.class.getName(),
          "-I", "src/test/resources/jobs/extract-settings.xml", "-x");
    }
    finally {
      // The temporary settings file is deleted whether the run returns or throws.
      config.delete();
    }
  }
}
