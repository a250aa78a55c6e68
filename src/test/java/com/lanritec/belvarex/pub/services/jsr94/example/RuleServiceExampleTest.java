package com.lanritec.belvarex.pub.services.jsr94.example;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lanritec.belvarex.pub.LauncherRun;

/**
 * The JSR-94 caller example through the launcher: it registers the rule service provider, gets the
 * rule runtime on the started engine, which lists the service rules as rule execution sets, and asks
 * for a stateless rule session on a URI that no service rule registers, which the runtime refuses.
 */
public class RuleServiceExampleTest
{
  @Test
  public void theRuntimeListsTheServiceRulesAndRefusesAnUnknownUri() throws Exception {
    LauncherRun.loadSql("src/test/resources/jobs/jsr94-service-postgres.sql");
    LauncherRun r = LauncherRun.run(RuleServiceExample.class.getName(), "no-such-uri", "700");
    assertTrue(r.log, r.exitCode != 0);
    assertTrue(r.log, r.log.contains("Registered rule execution sets: [Credit.Applicant.Score, credit-score]"));
    assertTrue(r.log, r.log.contains("creating a rule session to : no-such-uri"));
    assertTrue(r.log, r.log.contains("PackageName/Class Name/Method Name can not be null or can not be zero length strings"));
    assertTrue(r.log, !r.log.contains("Result of"));
  }
}
