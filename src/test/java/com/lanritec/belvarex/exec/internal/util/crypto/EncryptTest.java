/*
 * Runs the Encrypt command in a child JVM through BelvaRex, once with the default cipher and once
 * with SampleSiteCipher named by a system property. Each printed value is decrypted in this JVM by
 * a PRCryptoImpl built for the same cipher.
 */
package com.lanritec.belvarex.exec.internal.util.crypto;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;

import com.lanritec.belvarex.pub.BelvaRex;

/**
 * The encrypt command through the launcher: each argument is printed encrypted, with the portable
 * algorithm or with the site cipher that -Dpega.sitecipherclass names, and each printed value
 * decrypts back to its argument through PRCryptoImpl.
 */
public class EncryptTest
{
  @Test
  public void eachArgumentDecryptsBackFromThePortableValue() throws Exception
  {
    List<String> printed = encrypt(null, "secret", "two words");
    // A JUnit-only instance without a site cipher; the finally block resets that mode whether or
    // not the assertion passes.
    PRCryptoImpl crypto = (PRCryptoImpl) PRCryptoImpl.getInstanceForJUnit(false, true, null, null);
    try
    {
      assertEquals(Arrays.asList("secret", "two words"), printed.stream().map(crypto::decrypt).collect(Collectors.toList()));
    }
    finally
    {
      PRCryptoImpl.setIsInstanceForJunit(false);
    }
  }

  @Test
  public void eachArgumentDecryptsBackFromTheSiteCipherValue() throws Exception
  {
    List<String> printed = encrypt(SampleSiteCipher.class.getName(), "secret", "two words");
    PRCryptoImpl crypto = (PRCryptoImpl) PRCryptoImpl.getInstanceForJUnit(false, true, SampleSiteCipher.class.getName(), null);
    try
    {
      assertEquals(Arrays.asList("secret", "two words"), printed.stream().map(crypto::decrypt).collect(Collectors.toList()));
    }
    finally
    {
      PRCryptoImpl.setIsInstanceForJunit(false);
    }
  }

  /** The values that Encrypt prints (the lines in the built-in cipher's format) for aArgs. */
  private static List<String> encrypt(String aSiteCipherClass, String... aArgs) throws Exception
  {
    File log = File.createTempFile("launcher", ".log");
    try
    {
      // The child runs on this JVM's java binary and class path; --add-opens lets code in the
      // unnamed module use deep reflection on java.lang.
      List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
          "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", System.getProperty("java.class.path")));
      if (aSiteCipherClass != null)
      {
        cmd.add("-Dpega.sitecipherclass=" + aSiteCipherClass);
      }
      cmd.addAll(Arrays.asList(BelvaRex.class.getName(), Encrypt.class.getName()));
      cmd.addAll(Arrays.asList(aArgs));
      Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
      // A child still running after 240 seconds is killed, and the log written so far is checked.
      if (!p.waitFor(240, TimeUnit.SECONDS))
      {
        p.destroyForcibly();
      }
      String printed = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
      assertEquals(printed, 0, p.exitValue());
      // Only lines that start with a tab and {pr} are values; all other output is ignored, and the
      // count must equal the number of arguments.
      List<String> values = Arrays.stream(printed.split("\n")).filter(l -> l.startsWith("\t{pr}")).collect(Collectors.toList());
      assertEquals(printed, aArgs.length, values.size());
      return values;
    }
    finally
    {
      log.delete();
    }
  }
}
