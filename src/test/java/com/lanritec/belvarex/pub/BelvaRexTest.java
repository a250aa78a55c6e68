package com.lanritec.belvarex.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class BelvaRexTest
{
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

  @Test
  public void launcherRunsPassGenThroughTheBootstrap() {
    // needs the engine-classes data source of prbootstrap.properties (bin/setup-db.sh)
    String out = run(() -> BelvaRex.main(new String[] {"com.lanritec.belvarex.pub.PassGen", "secret", "two words"}));
    assertTrue(out, out.contains("1 '" + com.lanritec.belvarex.internal.bootstrap.PRBootstrapDataSource.encodePassword("secret") + "'"));
    assertTrue(out, out.contains("2 '" + com.lanritec.belvarex.internal.bootstrap.PRBootstrapDataSource.encodePassword("two words") + "'"));
  }

  @Test
  public void passGenNumbersEachPasswordAndStripsMatchingQuotes() {
    String out = run(() -> PassGen.main(new String[] {"secret", "\"two words\"", "'odd\""}));
    String[] lines = out.trim().split("\\R");
    assertEquals(4, lines.length);
    assertEquals("1 '" + com.lanritec.belvarex.internal.bootstrap.PRBootstrapDataSource.encodePassword("secret") + "'", lines[1]);
    assertEquals("2 '" + com.lanritec.belvarex.internal.bootstrap.PRBootstrapDataSource.encodePassword("two words") + "'", lines[2]);
    // mismatched quotes stay part of the password
    assertEquals("3 '" + com.lanritec.belvarex.internal.bootstrap.PRBootstrapDataSource.encodePassword("'odd\"") + "'", lines[3]);
  }

  @Test
  public void passGenWithoutArgumentsPrintsUsage() {
    String out = run(() -> PassGen.main(new String[0]));
    assertTrue(out.contains("usage: <password>..."));
  }
}
