/*
 * Tests PRCryptoImpl in three ways: as an interactive job in a child JVM through runJob, through
 * main in this JVM with the standard streams swapped, and directly through JUnit-only instances
 * with version 5 behaviour on or off. Every direct test resets the JUnit flag in a finally block.
 */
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.Test;

import com.lanritec.belvarex.pub.BelvaRex;
import com.lanritec.platform.securitycore.hashing.HashingAlgorithm;

/**
 * The crypto job (answers on standard input) on the default settings, where the built-in cipher
 * wraps each version 5 and site-specific value, and the one-way hashes of version 4 and bcrypt.
 */
public class PRCryptoImplTest
{
  /** Through the launcher with the portable type: each of the ten rounds decrypts to the cleartext. */
  @Test
  public void thePortableTypeDecryptsToTheCleartext() throws Exception
  {
    String log = runJob("portable\nsecret\n\n");
    // The regex counts lines made of a tab, {pr}, base64 text, two tabs, an arrow, a tab and the
    // cleartext; one such line must appear for each of the ten rounds.
    assertEquals(log, 10, Pattern.compile("(?m)^\t\\{pr\\}[A-Za-z0-9+/=]+\t\t->\tsecret$").matcher(log).results().count());
    assertFalse(log, log.contains("failure"));
  }

  /** With a site cipher of the site's own (crypto/sitecipherclass), the site type decrypts to the cleartext too. */
  @Test
  public void theSiteTypeDecryptsToTheCleartext() throws Exception
  {
    // The -DNodeSettings option sets crypto/sitecipherclass for the child, so the site type
    // encrypts with SampleSiteCipher.
    String log = runJob("site\nsecret\n\n", "-DNodeSettings=crypto/sitecipherclass=" + SampleSiteCipher.class.getName());
    assertEquals(log, 10, Pattern.compile("(?m)^\t\\{pr\\}[A-Za-z0-9+/=]+\t\t->\tsecret$").matcher(log).results().count());
    assertFalse(log, log.contains("failure"));
  }

  @Test
  public void anUnknownTypeIsNamedAndNoCleartextIsAsked() throws Exception
  {
    // main runs in this JVM, so the standard streams are swapped for the call and restored in the
    // finally block even if it throws.
    InputStream in = System.in;
    PrintStream out = System.out;
    PrintStream err = System.err;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    try
    {
      System.setIn(new ByteArrayInputStream("twoway\nsecret\n".getBytes(StandardCharsets.UTF_8)));
      System.setOut(new PrintStream(printed, true));
      // Errors go to the same buffer, so the end of the log holds the job's last output, whichever
      // stream printed it.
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
    // twoway is not a known type, so after the prompt the job names the valid types and ends
    // without asking for the cleartext.
    assertTrue(log, log.endsWith("Encryption type [oneway] : \nUse oneway, portable or site\n"));
  }

  /** A version 4 MD5 hash and a bcrypt hash each match their cleartext, and only that. */
  @Test
  public void oneWayHashesMatchTheirCleartext() throws Exception
  {
    try
    {
      PRCryptoImpl v4 = (PRCryptoImpl) PRCryptoImpl.getInstanceForJUnit(false, false, null, null);
      // The spaces around the cleartext do not change the hash, which samePassword below matches
      // against the bare word.
      String md5 = v4.encrypt(HashingAlgorithm.ONEWAY.getValue(), " secret ");
      // The hash comes back as a tab followed by 32 hex digits, with no tag.
      assertEquals("\t5ebe2294ecd0e0f08eab7690d2a6ee69", md5);
      // Decrypting a one-way value gives back the bare hash, not the cleartext.
      assertEquals("5ebe2294ecd0e0f08eab7690d2a6ee69", v4.decrypt(md5));
      assertTrue(v4.samePassword(md5, "secret"));
      // The stored value may be either argument; a change of case does not match.
      assertFalse(v4.samePassword("Secret", md5));

      PRCryptoImpl v5 = (PRCryptoImpl) PRCryptoImpl.getInstanceForJUnit(true, false, null, null);
      String bcrypt = v5.encrypt(HashingAlgorithm.ONEWAY_BCRYPT.getValue(), "secret");
      // The bcrypt value carries a tab, the {br} tag and the $2a$ form at cost 12; the salt makes
      // each hash different, so only this prefix is checked.
      assertTrue(bcrypt, bcrypt.startsWith("\t{br}$2a$12$"));
      assertTrue(v5.samePassword(bcrypt, "secret"));
      // Unlike the MD5 case above, a trailing space makes the bcrypt check fail.
      assertFalse(v5.samePassword("secret ", bcrypt));
    }
    finally
    {
      PRCryptoImpl.setIsInstanceForJunit(false);
    }
  }

  /** Without version 5 one-way wrapping, bcrypt still hashes the password. */
  @Test
  public void bcryptHashesWithoutOneWayWrapping() throws Exception
  {
    try
    {
      PRCryptoImpl v4 = (PRCryptoImpl) PRCryptoImpl.getInstanceForJUnit(false, false, null, null);
      String bcrypt = v4.encrypt(HashingAlgorithm.ONEWAY_BCRYPT.getValue(), "secret");
      assertTrue(bcrypt, bcrypt.startsWith("\t{br}$2a$12$"));
      assertTrue(v4.samePassword(bcrypt, "secret"));
    }
    finally
    {
      PRCryptoImpl.setIsInstanceForJunit(false);
    }
  }

  /** A bcrypt hash matches its cleartext given in portable form, on either side. */
  @Test
  public void bcryptMatchesThePortableFormOfItsCleartext() throws Exception
  {
    try
    {
      PRCryptoImpl v5 = (PRCryptoImpl) PRCryptoImpl.getInstanceForJUnit(true, false, null, null);
      String bcrypt = v5.encrypt(HashingAlgorithm.ONEWAY_BCRYPT.getValue(), "secret");
      String portable = v5.encrypt(HashingAlgorithm.PORTABLE.getValue(), "secret");
      // samePassword accepts the portable form of the cleartext in either argument position.
      assertTrue(v5.samePassword(bcrypt, portable));
      assertTrue(v5.samePassword(portable, bcrypt));
    }
    finally
    {
      PRCryptoImpl.setIsInstanceForJunit(false);
    }
  }

  /** The job in a JVM of its own, started as LauncherRun starts it, with aInput as its standard input. */
  private static String runJob(String aInput, String... aJvmArgs) throws Exception
  {
    File answers = File.createTempFile("answers", ".txt");
    File log = File.createTempFile("launcher", ".log");
    try
    {
      Files.write(answers.toPath(), aInput.getBytes(StandardCharsets.UTF_8));
      List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
          "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", System.getProperty("java.class.path")));
      // The JVM arguments go before the launcher class, so the child takes them as its own
      // options.
      cmd.addAll(Arrays.asList(aJvmArgs));
      cmd.addAll(Arrays.asList(BelvaRex.class.getName(), PRCryptoImpl.class.getName()));
      Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectInput(answers).redirectOutput(log).start();
      // A job still waiting after 240 seconds, for example for input, is killed.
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
      answers.delete();
      log.delete();
    }
  }
}
