/*
 * Loads the declare rules into the database, runs DeclareExpressionChain through LauncherRun, and
 * checks its exit code and the two totals it prints.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lanritec.belvarex.pub.LauncherRun;

/**
 * The declarative network of a class on the started engine (needs bin/setup-db.sh after mvn
 * package): the declare expression .Total = .Price * .Quantity of Data-Order and its declare
 * changes come from the rule base, a change of a source on a page of the class is tracked, and
 * forward chaining assembles, compiles and runs the expression, again after a later change.
 */
public class DeclareExpressionChainTest
{
  @Test
  public void aChangedSourceRecomputesTheTarget() throws Exception {
    LauncherRun.loadSql("src/test/resources/jobs/declare-postgres.sql");
    LauncherRun r = LauncherRun.run(DeclareExpressionChain.class.getName());
    assertEquals(r.log, 0, r.exitCode);
    // The two totals must appear in this order and on consecutive lines: 2.5 × 4, then 2.5 × 6.
    assertTrue(r.log, r.log.contains("Total 10.0\nTotal 15.0\n"));
  }
}
