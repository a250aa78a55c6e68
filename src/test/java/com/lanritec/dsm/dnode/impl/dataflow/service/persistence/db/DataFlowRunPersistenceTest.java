/*
 * Runs DataFlowRunPersistence as its own launcher run and judges it only by its exit code and the
 * lines it logs. The test therefore passes only when that program ends cleanly and prints both
 * read-back results.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.persistence.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lanritec.belvarex.pub.LauncherRun;

/**
 * A batch run of a small data flow kept in the data flow service's database stores on the started
 * engine (the rule base's classes of the run's work object, run options, state and metrics, and
 * their tables; needs bin/setup-db.sh after mvn package): the run is created, runs over records in
 * memory with its metrics manager and is completed, and the stores give back, by its run id, its
 * data flow, its state COMPLETED after one update, and this node's metrics with the records in and
 * out of the filter stage.
 */
public class DataFlowRunPersistenceTest
{
  @Test
  public void aRunsStateAndItsNodesMetricsAreReadBackFromTheStoresAfterItCompletes() throws Exception {
    LauncherRun r = LauncherRun.run(DataFlowRunPersistence.class.getName());
    // The log is the failure message, so a nonzero exit shows what the run printed.
    assertEquals(r.log, 0, r.exitCode);
    // Each expected line ends in a newline, so a longer value such as version 10 would not match.
    assertTrue(r.log, r.log.contains("run true Data-Customer.Adults COMPLETED version 1\n"));
    assertTrue(r.log, r.log.contains("metrics of true filter in 3 out 2\n"));
  }
}
