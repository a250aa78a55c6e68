package com.lanritec.belvarex.session.internal.mgmt;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import com.lanritec.belvarex.data.internal.access.ExtractImpl;
import com.lanritec.belvarex.pub.LauncherRun;

/** The engine's start through the launcher on settings whose databases can't be reached. */
public class EngineStartTest
{
  @Test
  public void aDatabaseThatCannotBeReachedStopsTheStartWithTheReason() throws Exception {
    String settings = new String(Files.readAllBytes(Paths.get("src/main/resources/prconfig.xml")), StandardCharsets.UTF_8);
    File config = File.createTempFile("prconfig", ".xml");
    try {
      Files.write(config.toPath(), settings.replace("localhost:5432/", "localhost:1/").getBytes(StandardCharsets.UTF_8));
      LauncherRun r = LauncherRun.runWithConfig(config.getPath(), ExtractImpl.class.getName(),
          "-I", "src/test/resources/jobs/extract-settings.xml", "-x");
      assertTrue(r.log, r.exitCode != 0);
      assertTrue(r.log, r.log.contains("Connection to localhost:1 refused"));
      assertTrue(r.log, !r.log.contains("BelvaRex engine successfully started"));
    }
    finally {
      config.delete();
    }
  }
}
