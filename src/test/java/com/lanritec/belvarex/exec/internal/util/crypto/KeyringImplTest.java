package com.lanritec.belvarex.exec.internal.util.crypto;

import static org.junit.Assert.assertArrayEquals;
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
 * keyring file it takes the update password, asks for each database of the given settings file and
 * saves the keyring; a second run reads it back with that update password and refuses another; a
 * keyring file it cannot read is reported and left as it is.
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
  public void aSavedKeyringIsReadBackWithItsUpdatePasswordOnly() throws Exception
  {
    File keyring = new File(tmp.getRoot(), "belvarex.keyring");
    File settings = tmp.newFile("prconfig.xml");
    String prconfig = new String(Files.readAllBytes(new File("src/main/resources/prconfig.xml").toPath()), StandardCharsets.UTF_8);
    Files.write(settings.toPath(), prconfig.replace("</belvarex>",
        "  <env name=\"database/databases/Reports/url\" value=\"jdbc:postgresql://localhost:5432/reports\"/>\n</belvarex>")
        .getBytes(StandardCharsets.UTF_8));

    String first = keyring(keyring, settings, "update-password\n\nsecret-one\n\n\n");
    assertTrue(first, first.contains("Database 'reports' has url: jdbc:postgresql://localhost:5432/reports"));
    assertTrue(first, first.contains("Updated keyring file saved to: " + keyring.getCanonicalPath()));

    String second = keyring(keyring, settings, "update-password\n\n\n\n\n");
    assertTrue(second, second.contains("Database 'belvarex' has url"));
    assertTrue(second, second.contains("Updated keyring file saved to"));

    String wrong = keyring(keyring, settings, "another-password\n");
    assertTrue(wrong, wrong.contains("Incorrect password supplied, update not permitted"));
    assertFalse(wrong, wrong.contains("Database 'belvarex' has url"));
  }

  @Test
  public void anUnreadableKeyringIsReportedAndLeftAsItIs() throws Exception
  {
    File keyring = new File(tmp.getRoot(), "belvarex.keyring");
    byte[] content = "\u0002not a keyring written by this job".getBytes(StandardCharsets.ISO_8859_1);
    Files.write(keyring.toPath(), content);

    String run = keyring(keyring, new File("src/main/resources/prconfig.xml"), "any-password\n\n\n\n\n");
    assertTrue(run, run.contains("Unable to read keyring file"));
    assertFalse(run, run.contains("Updated keyring file saved"));
    assertArrayEquals(content, Files.readAllBytes(keyring.toPath()));
  }

  /** One run of the job on aKeyring and aSettings with aAnswers as its standard input; what it printed. */
  private String keyring(File aKeyring, File aSettings, String aAnswers) throws Exception
  {
    File answers = tmp.newFile();
    File log = tmp.newFile();
    Files.write(answers.toPath(), aAnswers.getBytes(StandardCharsets.UTF_8));
    Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
        BelvaRex.class.getName(), KeyringImpl.class.getName(), aKeyring.getPath(), aSettings.getPath(),
        tmp.newFolder().getPath())
        .redirectErrorStream(true).redirectInput(answers).redirectOutput(log).start();
    assertTrue(p.waitFor(240, TimeUnit.SECONDS));
    return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
  }
}
