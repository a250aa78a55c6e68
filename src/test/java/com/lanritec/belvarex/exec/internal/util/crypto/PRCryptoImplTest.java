package com.lanritec.belvarex.exec.internal.util.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.lanritec.belvarex.pub.BelvaRex;
import com.lanritec.platform.securitycore.hashing.HashingAlgorithm;

/**
 * The crypto job (answers on standard input) and the hashes that need no built-in cipher: the
 * built-in cipher was not shipped, so only the values of version 4 (crypto/v5oneway and
 * crypto/v5portable false) and the bcrypt hash can be made.
 */
public class PRCryptoImplTest
{
  /** Through the launcher with the version 4 portable type: each of the ten rounds decrypts to the cleartext. */
  @Test
  public void thePortableTypeOfVersion4DecryptsToTheCleartext() throws Exception
  {
    String log = runJob("portable\nsecret\n\n");
    assertEquals(log, 10, log.split("\tjJqcjZqL\t\t->\tsecret\n", -1).length - 1);
    assertFalse(log, log.contains("failure"));
  }

  @Test
  public void anUnknownTypeIsNamedAndNoCleartextIsAsked() throws Exception
  {
    InputStream in = System.in;
    PrintStream out = System.out;
    PrintStream err = System.err;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    try
    {
      System.setIn(new ByteArrayInputStream("twoway\nsecret\n".getBytes(StandardCharsets.UTF_8)));
      System.setOut(new PrintStream(printed, true));
      System.setErr(System.out);
      PRCryptoImpl.main(new String[0]);
    }
    finally
    {
      System.setIn(in);
      System.setOut(out);
      System.setErr(err);
    }
    String log = printed.toString("UTF-8");
    assertTrue(log, log.endsWith("Encryption type [oneway] : \nUse oneway, portable or site\n"));
  }

  /** A version 4 MD5 hash and a bcrypt hash each match their cleartext, and only that. */
  @Test
  public void oneWayHashesMatchTheirCleartext() throws Exception
  {
    try
    {
      PRCryptoImpl v4 = (PRCryptoImpl) PRCryptoImpl.getInstanceForJUnit(false, false, null, null);
      String md5 = v4.encrypt(HashingAlgorithm.ONEWAY.getValue(), " secret ");
      assertEquals("\t5ebe2294ecd0e0f08eab7690d2a6ee69", md5);
      assertEquals("5ebe2294ecd0e0f08eab7690d2a6ee69", v4.decrypt(md5));
      assertTrue(v4.samePassword(md5, "secret"));
      assertFalse(v4.samePassword("Secret", md5));

      PRCryptoImpl v5 = (PRCryptoImpl) PRCryptoImpl.getInstanceForJUnit(true, false, null, null);
      String bcrypt = v5.encrypt(HashingAlgorithm.ONEWAY_BCRYPT.getValue(), "secret");
      assertTrue(bcrypt, bcrypt.startsWith("\t{br}$2a$12$"));
      assertTrue(v5.samePassword(bcrypt, "secret"));
      assertFalse(v5.samePassword("secret ", bcrypt));
    }
    finally
    {
      PRCryptoImpl.setIsInstanceForJunit(false);
    }
  }

  /** The job in a JVM of its own, started as LauncherRun starts it, with aInput as its standard input. */
  private static String runJob(String aInput) throws Exception
  {
    String settings = new String(Files.readAllBytes(Paths.get("src/main/resources/prconfig.xml")), StandardCharsets.UTF_8);
    File config = File.createTempFile("prconfig", ".xml");
    File answers = File.createTempFile("answers", ".txt");
    File log = File.createTempFile("launcher", ".log");
    try
    {
      Files.write(config.toPath(), settings.replace("</belvarex>",
          "  <env name=\"crypto/v5portable\" value=\"false\"/>\n</belvarex>").getBytes(StandardCharsets.UTF_8));
      Files.write(answers.toPath(), aInput.getBytes(StandardCharsets.UTF_8));
      Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
          "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
          "-Dbelvarex.config=" + config.getPath(), BelvaRex.class.getName(), PRCryptoImpl.class.getName())
          .redirectErrorStream(true).redirectInput(answers).redirectOutput(log).start();
      if (!p.waitFor(240, TimeUnit.SECONDS))
      {
        p.destroyForcibly();
      }
      String printed = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
      assertEquals(printed, 0, p.exitValue());
      return printed;
    }
    finally
    {
      config.delete();
      answers.delete();
      log.delete();
    }
  }
}
