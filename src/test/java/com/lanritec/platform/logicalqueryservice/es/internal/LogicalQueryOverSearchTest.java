/*
 * Loads the search fixture SQL, runs LogicalQueryOverSearch as a launched process and checks its
 * exit code and log. It looks for the printed rows, the count and the validation issue, and checks
 * that startup error texts are absent. The cleanup SQL runs in finally, even when an assertion
 * fails.
 */
package com.lanritec.platform.logicalqueryservice.es.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lanritec.belvarex.pub.LauncherRun;

/**
 * A logical query on the search data store of the started engine (needs bin/setup-db.sh after mvn
 * package): the embedded search node starts, the settings that the input makes indexable are
 * indexed, and the query's filter, selections and sorting, and a count, come back from the data
 * index: the setting of another owner is filtered out, the purposes come in descending order.
 * Without the index named, the query is refused as the index was never built.
 */
public class LogicalQueryOverSearchTest
{
  @Test
  public void filteredSortedSelectionAndCountComeFromTheIndex() throws Exception {
    LauncherRun.loadSql("src/test/resources/jobs/search-postgres.sql");
    try {
      LauncherRun r = LauncherRun.run(LogicalQueryOverSearch.class.getName());
      // Each assertion passes the whole log as its message, so a failure shows the run's output.
      assertEquals(r.log, 0, r.exitCode);
      // Putting both lines in one string also pins their order: enabled sorts after dataenabled,
      // so it prints first under the descending purpose sort.
      assertTrue(r.log, r.log.contains("Setting indexing/enabled = true\nSetting indexing/dataenabled = true\n"));
      assertFalse(r.log, r.log.contains("Setting reporting/searchdata/enabled"));
      // The 3 counts all three indexed settings, because the count query has no owner filter.
      assertTrue(r.log, r.log.contains("Settings 3\n"));
      assertTrue(r.log, r.log.contains("Issue 400 ESIndexStatusAlert{Index is unavailable"));
      // the search node's start finds the classes of the relevant records and the indexing log, and takes the
      // indexes of an earlier run as made
      for (String missing : new String[] { "Data-Tag-RelevantRecord", "Log-Cluster-FTSIndex", "class Rule-File-Binary does not exist",
          "Failed to create index" })
        assertFalse(missing, r.log.contains(missing));
    }
    finally {
      LauncherRun.loadSql("src/test/resources/jobs/search-cleanup-postgres.sql");
    }
  }
}
