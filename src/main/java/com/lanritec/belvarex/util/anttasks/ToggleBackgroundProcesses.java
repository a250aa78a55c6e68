/*
 * Ant database task that switches background processing on or off through a marker row in the
 * rules schema's pr_migration_point table. executeDBTask takes the JDBC helper and connection
 * properties from the parent task and passes them to toggleBackgroundProcesses. That method builds
 * plain SQL strings and runs each one through runSql. The enabled flag must be set before the task
 * executes.
 */
package com.lanritec.belvarex.util.anttasks;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.util.deploy.JDBCUtils;

import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
 * Toggles background processing by adding or removing a marker row in the rules schema table.
 */
public class ToggleBackgroundProcesses extends DatabaseTask {

  private static final String VERSION = "$Id:$";
  private static final String DEFAULT_TABLE_NAME = "pr_migration_point";

  /**
   * Defaults to false, so a run that never calls setEnabled(true) ends with the marker row
   * present.
   */
  private boolean enable;

  public void setEnabled(boolean enable) {
    this.enable = enable;
  }

  public boolean getEnabled() {
    return enable;
  }

  @Override
  public void executeDBTask() {
    final JDBCUtils ju = getJdbcUtils();
    final Properties connProps = getConnectionProperties();

    toggleBackgroundProcesses(ju, connProps);
  }

  @VisibleForTesting
  public void toggleBackgroundProcesses(final JDBCUtils ju, final Properties connProps) {
    // The marker row is always deleted first so the insert below never meets an existing row;
    // enabled means just the delete, disabled means delete then insert.
    runSql(ju, connProps, enableBackgroundProcessesSql());

    if (!enable) {
      runSql(ju, connProps, disableBackgroundProcessesSql());
    }
  }

  private void logDebug(String message) {
    log(message, Project.MSG_DEBUG);
  }

  private String disableBackgroundProcessesSql() {
    // The rules schema is prepended as the table qualifier, giving "insert into
    // <schema>.pr_migration_point ...".
    return new StringBuilder().append("insert into ").append(getRulesSchema())
        .append(".")
        .append(DEFAULT_TABLE_NAME)
        .append(" (pzinskey) values ('FORCE-DISABLE-BACKGROUND-PROCESSING')")
        .toString();
  }

  private String enableBackgroundProcessesSql() {
    return new StringBuilder().append("delete from ")
        .append(getRulesSchema())
        .append(".")
        .append(DEFAULT_TABLE_NAME)
        .append(" where pzinskey = 'FORCE-DISABLE-BACKGROUND-PROCESSING'")
        .toString();
  }

  @VisibleForTesting
  protected void runSql(final JDBCUtils ju, final Properties connProps, final String sql) {
    // Any exception is logged at debug level and rethrown as a BuildException, which fails the Ant
    // build. If the delete fails, the insert is never attempted.
    try {
      ju.executeQuery(getUrl(), connProps, sql, false);
  } catch (Exception e) {
    logDebug(e.getMessage());
    throw new BuildException("Failed to toggle background processing: " + e.getMessage(), e);
  }
}
}
