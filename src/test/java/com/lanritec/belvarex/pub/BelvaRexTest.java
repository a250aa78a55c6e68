/*
 * Drives the launcher and the password generator through their main methods and captures what they
 * print to standard output. One test also needs a bootstrap database that is reachable with a
 * generated password, and it decrypts the printed values.
 */
package com.lanritec.belvarex.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.lanritec.belvarex.exec.internal.util.crypto.PRCryptoImpl;
import com.lanritec.belvarex.internal.bootstrap.PRBootstrapDataSource;

public class BelvaRexTest
{
  /**
   * Swaps System.out for an autoflushing capture stream and restores the old stream in finally,
   * even when aMain throws; the captured bytes become text in the platform default charset.
   */
  static String run(Runnable aMain) {
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try {
      aMain.run();
    }
    finally {
      System.setOut(old);
    }
    return out.toString();
  }

  @Test
  public void launcherWithoutArgumentsPrintsUsage() {
    String out = run(() -> BelvaRex.main(new String[0]));
    assertEquals("Usage: BelvaRex <class-to-invoke> <parameters-to-that-class>", out.trim());
  }

  /** The password that PassGen printed as entry aNumber of aOut, read back by aDecoder. */
  static String printed(String aOut, int aNumber, Function<String, String> aDecoder) {
    // In multiline mode the whole line must be the entry number, a space and the marked value in
    // single quotes; the assertion message carries the full output, to show what was printed
    // instead.
    Matcher m = Pattern.compile("(?m)^" + aNumber + " '(\\{pr\\}.*)'$").matcher(aOut);
    assertTrue(aOut, m.find());
    return aDecoder.apply(m.group(1));
  }

  @Test
  public void launcherRunsPassGenThroughTheBootstrap() throws Exception {
    // needs the engine-classes data source of prbootstrap.properties (bin/setup-db.sh), whose
    // password is a PassGen value: the bootstrap logs in with it
    String out = run(() -> BelvaRex.main(new String[] {"com.lanritec.belvarex.pub.PassGen", "secret", "two words"}));
    // Opening a connection shows that the bootstrap could use the stored password; isValid waits
    // at most 5 seconds.
    try (Connection c = PRBootstrapDataSource.getDatasource(PRBootstrapDataSource.getBootstrapProperties(), "engineclasses").getConnection()) {
      assertTrue(c.isValid(5));
    }
    // the values are the built-in default cipher's, which PRCryptoImpl decrypts (with the tab that
    // a properties file drops)
    PRCryptoImpl crypto = (PRCryptoImpl) PRCryptoImpl.getInstanceForJUnit(false, true, null, null);
    try {
      assertEquals("secret", printed(out, 1, v -> crypto.decrypt("\t" + v)));
      assertEquals("two words", printed(out, 2, v -> crypto.decrypt("\t" + v)));
    }
    finally {
      // Resets the test-instance flag even when an assertion fails, so it does not leak into other
      // tests.
      PRCryptoImpl.setIsInstanceForJunit(false);
    }
  }

  @Test
  public void passGenNumbersEachPasswordAndStripsMatchingQuotes() {
    String out = run(() -> PassGen.main(new String[] {"secret", "\"two words\"", "'odd\""}));
    // Three numbered entries plus one further line.
    assertEquals(4, out.trim().split("\\R").length);
    assertEquals("secret", printed(out, 1, PRBootstrapDataSource::decodePassword));
    assertEquals("two words", printed(out, 2, PRBootstrapDataSource::decodePassword));
    // mismatched quotes stay part of the password
    assertEquals("'odd\"", printed(out, 3, PRBootstrapDataSource::decodePassword));
  }

  @Test
  public void passGenWithoutArgumentsPrintsUsage() {
    String out = run(() -> PassGen.main(new String[0]));
    assertTrue(out.contains("usage: <password>..."));
  }
}
