package com.lanritec.belvarex.exec.internal.util.crypto;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanritec.belvarex.pub.BelvaRex;
import com.lanritec.belvarex.pub.LauncherRun;

/**
 * The keyring job through the launcher: without its three paths it prints what it needs; on a new
 * keyring file it takes the update password, asks for each database of the settings file, and stops
 * at saving, since the keyring ciphers were not shipped.
 */
public class KeyringImplTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void tooFewArgumentsNameTheThreePaths() throws Exception
  {
    LauncherRun r = LauncherRun.run(KeyringImpl.class.getName(), "only-one");
    assertTrue(r.log, r.exitCode != 0);
    assertTrue(r.log, r.log.contains("Must supply the following three parameters:"));
  }

  @Test
  public void aNewKeyringAsksForEachDatabaseAndStopsAtTheMissingCipher() throws Exception
  {
    File keyring = new File(tmp.getRoot(), "belvarex.keyring");
    File answers = tmp.newFile("answers.txt");
    File log = tmp.newFile("log.txt");
    Files.write(answers.toPath(), "update-password\n\n\n\n".getBytes(StandardCharsets.UTF_8));
    Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
        BelvaRex.class.getName(), KeyringImpl.class.getName(), keyring.getPath(), "src/main/resources/prconfig.xml",
        tmp.newFolder("deploy").getPath())
        .redirectErrorStream(true).redirectInput(answers).redirectOutput(log).start();
    assertTrue(p.waitFor(240, TimeUnit.SECONDS));
    String printed = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    assertTrue(printed, printed.contains("Enter update password: Database 'belvarex' has url: jdbc:postgresql://localhost:5432/belvarex"));
    assertTrue(printed, printed.contains("Database 'pegadata' has url"));
    assertTrue(printed, printed.contains("No cipher class for keyring"));
    assertFalse(printed, printed.contains("Updated keyring file saved to"));
  }
}
