/*
 * Oracle tuning groups with one command each, built afresh on every getPerformanceCommands call.
 * Each command pairs an ALTER SESSION that changes an optimizer setting with one that changes it
 * back. In the last two groups the restore text holds a ${INITIAL_VALUE} placeholder. Those
 * commands also carry a v$parameter query for the same setting, a settings path, a name and a
 * literal value.
 */
package com.lanritec.belvarex.data.internal.access;

public enum PerformanceQueriesOracle implements PerformanceQueries
{

  OPTIMIZE_SMA_QUERY {
    public PerformanceCommand[] getPerformanceCommands()
    {
      return new PerformanceCommand[] { new PerformanceCommand("Alter session set \"_OPTIMIZER_PUSH_PRED_COST_BASED\"=false", "Alter session set \"_OPTIMIZER_PUSH_PRED_COST_BASED\"=true"), };
    }
  },

  OPTIMIZER_FEATURES_ENABLE {
    public PerformanceCommand[] getPerformanceCommands()
    {
      return new PerformanceCommand[] { new PerformanceCommand("alter session set optimizer_features_enable='" + ORACLE_OPTIMIZER_VERSION + "'", "alter session set optimizer_features_enable='${INITIAL_VALUE}'",
              "select value from v$parameter where NAME='optimizer_features_enable'", "database/oracle/defaultOptimizerFeaturesEnable", "optimizer_features_enable",ORACLE_OPTIMIZER_VERSION) };
    }
  },
  OPTIMIZER_MODE_SWITCH {
    public PerformanceCommand[] getPerformanceCommands()
    {
      return new PerformanceCommand[] { new PerformanceCommand("Alter session set \"OPTIMIZER_MODE\"=RULE", "Alter session set \"OPTIMIZER_MODE\"=${INITIAL_VALUE}", "SELECT VALUE FROM v$parameter WHERE NAME = 'optimizer_mode'", "database/oracle/defaultOptimizerMode", "optimizer_mode", "ALL_ROWS") };
    }
  }
}
