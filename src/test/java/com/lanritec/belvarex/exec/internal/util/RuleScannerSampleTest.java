/*
 * Loads a SQL fixture, then runs RuleScannerSample as a separate launcher job and reads its log.
 * The test checks the exit code, the count of processed and skipped instances, and the order of
 * the rule keys and their messages.
 */
package com.lanritec.belvarex.exec.internal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lanritec.belvarex.pub.LauncherRun;

/**
 * The rule scan of the when rules of Pega-RULES on the started engine (needs bin/setup-db.sh after
 * mvn package): each rule's key, then the messages of its Java check, which passes on IsAdult and
 * fails on HasEmail, whose logic line names a label that no condition declares.
 */
public class RuleScannerSampleTest
{
  @Test
  public void theJavaCheckPassesOnTheGoodRuleAndFailsOnTheBrokenOne() throws Exception {
    LauncherRun.loadSql("src/test/resources/jobs/scan-rules-postgres.sql");
    LauncherRun r = LauncherRun.run(RuleScannerSample.class.getName());
    // Each assertion passes the whole log as its message, so a failure shows everything the job
    // printed.
    assertEquals(r.log, 0, r.exitCode);
    assertTrue(r.log, r.log.contains("Processed 2 instances, skipped 2"));
    assertTrue(r.log, r.log.contains("\nRULE-OBJ-WHEN DATA-SAMPLE HASEMAIL #20260101T000000.000 GMT\n"));
    assertTrue(r.log, r.log.contains("\n.pyLogic: Logic line contains a label:B That is missing declaration.\n"
        + "RULE-OBJ-WHEN DATA-SAMPLE ISADULT #20260101T000000.000 GMT\n"));
    // The HasEmail message has to sit between the two keys; everything from the IsAdult key onward
    // belongs to the good rule, which must print no property message and no compile failure.
    String afterGoodRule = r.log.substring(r.log.indexOf("\nRULE-OBJ-WHEN DATA-SAMPLE ISADULT #20260101T000000.000 GMT\n"));
    assertTrue(r.log, !afterGoodRule.contains("\n.py") && !afterGoodRule.contains("Failed to generate/compile"));
  }
}
