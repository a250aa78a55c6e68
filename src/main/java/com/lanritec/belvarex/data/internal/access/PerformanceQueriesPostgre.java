/*
 * PostgreSQL tuning groups used by PerformanceProcessor. Each constant returns a new array of
 * commands. Each command pairs a SET that changes a planner or session setting with a SET that
 * restores it. Most restore texts hold a ${INITIAL_VALUE} placeholder and come with a
 * current_setting query for the same setting, a null settings path, a short name and a literal
 * such as "on". A group may hold several commands, and the processor sends them all in one batch.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.priv.ModuleVersion;

public enum PerformanceQueriesPostgre implements PerformanceQueries
{
  /**
   * Hash joins, merge joins and materialization are switched off together, so three statements go
   * out before the work and three after it.
   */
  OPTIMIZE_ABA_INVALIDATION_QUERY {
    public PerformanceCommand[] getPerformanceCommands()
    {
      return new PerformanceCommand[] { 
           new PerformanceCommand("set enable_hashjoin=off;", "set enable_hashjoin=${INITIAL_VALUE};", 
                                    "SELECT current_setting('enable_hashjoin')", null, "hashjoin", "on"), 
           new PerformanceCommand("set enable_mergejoin=off;", "set enable_mergejoin=${INITIAL_VALUE};", 
                                    "SELECT current_setting('enable_mergejoin')", null, "mergejoin", "on"), 
           new PerformanceCommand("set enable_material=off;", "set enable_material=${INITIAL_VALUE};",
                                    "SELECT current_setting('enable_material');", null, "material", "on"), 
                          
                     };
    }
  },
  /**
   * With join_collapse_limit at 1 the planner keeps the join order written in the query; the
   * literal passed alongside is 8.
   */
  OPTIMIZE_FORCE_PG_JOIN_ORDER {
    public PerformanceCommand[] getPerformanceCommands()
    {
      return new PerformanceCommand[] { 
           new PerformanceCommand("set join_collapse_limit=1;", "set join_collapse_limit=${INITIAL_VALUE};", 
                                    "SELECT current_setting('join_collapse_limit')", null, "join_collapse_limit", "8"),  
                          
                     };
    }
  },
  OPTIMIZE_DISABLE_BITMAP_SCAN {
    public PerformanceCommand[] getPerformanceCommands()
    {
      return new PerformanceCommand[] { 
           new PerformanceCommand("set enable_bitmapscan=off;", "set enable_bitmapscan=${INITIAL_VALUE};", 
                                    "SELECT current_setting('enable_bitmapscan')", null, "enable_bitmapscan", "on"),  
                          
                     };
    }
  },
  /**
   * Unlike the other groups, this one turns hash joins on while it disables materialization and
   * nested loops.
   */
  OPTIMIZE_RR_QUERY {
    public PerformanceCommand[] getPerformanceCommands()
    {
      return new PerformanceCommand[] { 
           new PerformanceCommand("set enable_hashjoin=on;", "set enable_hashjoin=${INITIAL_VALUE};", 
                                    "SELECT current_setting('enable_hashjoin')", null, "hashjoin", "on"), 
           new PerformanceCommand("set enable_material=off;", "set enable_material=${INITIAL_VALUE};", 
                                    "SELECT current_setting('enable_material');", null, "material", "on"), 
           new PerformanceCommand("set enable_nestloop=off;", "set enable_nestloop=${INITIAL_VALUE};", 
                                    "SELECT current_setting('enable_nestloop');", null, "nestloop", "on")                      
                     };
    }
  },
  /**
   * Later transactions in the session are read-only until the restore statement runs.
   */
  READ_ONLY_TRANSACTION{
    public PerformanceCommand[] getPerformanceCommands()
    {
      return new PerformanceCommand[] { 
           new PerformanceCommand("set default_transaction_read_only=on;", "set default_transaction_read_only=${INITIAL_VALUE};", 
                                    "SELECT current_setting('default_transaction_read_only')", null, "readonlytransaction", "off") };
    }
  },
  BIX_DOWNLOAD_QUERY{
    public PerformanceCommand[] getPerformanceCommands()
    {
      return new PerformanceCommand[] { 
           new PerformanceCommand("set work_mem='512MB';", "set work_mem='${INITIAL_VALUE}';", 
                                    "SELECT current_setting('work_mem')", null, "workmemcache", "DEFAULT") };
    }
  },
  /**
   * This group uses the two-argument form with no placeholder, so the restore always sets
   * log_min_duration to -1 and does not read back the earlier value.
   */
  ENABLE_AUTO_EXPLAIN_QUERY{
    public PerformanceCommand[] getPerformanceCommands()
    {
       return new PerformanceCommand[] { 
           new PerformanceCommand("set auto_explain.log_min_duration='500';", "set auto_explain.log_min_duration='-1'") 
       };
    }
  };
  
  private static final String VERSION = ModuleVersion.register("$Id: PerformanceQueriesPostgre.java 172420 2016-01-25 09:05:36Z DevC $");
}
