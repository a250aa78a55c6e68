/*
 * Loads the service rule into the local database once, then runs the example in a separate JVM for
 * each call and reads its exit code and output.
 */
package com.lanritec.belvarex.pub.services.jsr94.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lanritec.belvarex.pub.LauncherRun;

/**
 * The JSR-94 caller example through the launcher: it registers the rule service provider, gets the
 * rule runtime on the started engine, which lists the service rules as rule execution sets, and
 * executes a stateless rule session: the service rule is found under its package's access group,
 * maps the object it is given into a parameter and answers it as an integer; a URI that no service
 * rule registers is refused, and so is an object that the answer's type can't take.
 */
public class RuleServiceExampleTest
{
  @BeforeClass
  public static void loadTheServiceRule() throws Exception {
    // Runs once before both tests, which rely on the rows it loads.
    LauncherRun.loadSql("src/test/resources/jobs/jsr94-service-postgres.sql");
  }

  @Test
  public void theServiceRuleAnswersTheObjectItIsGiven() throws Exception {
    // The arguments are the rule URI and the object to pass, here the text 700.
    LauncherRun r = LauncherRun.run(RuleServiceExample.class.getName(), "Credit.Applicant.Score", "700");
    assertEquals(r.log, 0, r.exitCode);
    // Both registered sets are listed, in this order.
    assertTrue(r.log, r.log.contains("Registered rule execution sets: [Credit.Applicant.Score, credit-score]"));
    assertTrue(r.log, r.log.contains("Result of Credit.Applicant.Score: [700]"));
  }

  @Test
  public void anUnknownUriAndAnObjectOfTheWrongTypeAreRefused() throws Exception {
    LauncherRun r = LauncherRun.run(RuleServiceExample.class.getName(), "no-such-uri", "700");
    // A refusal shows as a nonzero exit, with the reason in the log and no result line.
    assertTrue(r.log, r.exitCode != 0);
    assertTrue(r.log, r.log.contains("creating a rule session to : no-such-uri"));
    assertTrue(r.log, r.log.contains("Failed to create new Service session"));
    assertTrue(r.log, !r.log.contains("Result of"));
    r = LauncherRun.run(RuleServiceExample.class.getName(), "Credit.Applicant.Score", "abc");
    assertTrue(r.log, r.exitCode != 0);
    // The text abc cannot be parsed as a number, so the run fails with the parse error and prints
    // no result.
    assertTrue(r.log, r.log.contains("java.lang.NumberFormatException: For input string: \"abc\""));
    assertTrue(r.log, !r.log.contains("Result of"));
  }
}
