/*
 * Runs the hotfix management tool through LauncherRun against the local PostgreSQL database and
 * checks both the tool's log and the rows it leaves behind. The commit and rollback tests each
 * call loadSql on the same hotfix input first, so that each acts on the installed HFix-1001. The
 * private helpers query and deleteEvents each open their own connection to the database the
 * launched engine works on. The refusal test loads nothing, because the tool is expected to stop
 * on its action argument alone.
 */
package com.lanritec.belvarex.deploy.internal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

import com.lanritec.belvarex.pub.LauncherRun;

/**
 * Hotfix commit and rollback on the started engine (needs bin/setup-db.sh after mvn package), on the
 * installed hotfix HFix-1001 of src/test/resources/jobs/hotfix-postgres.sql, which brought in the
 * setting HFix-1001 / sample/addedByHotfix.
 */
public class InstalledHotFixMgmtImplTest
{
  /**
   * Keys are written in the uppercase form stored in pzinskey, so the equality and LIKE lookups
   * below match them exactly.
   */
  private static final String INPUT = "src/test/resources/jobs/hotfix-postgres.sql";
  private static final String HOTFIX = "DATA-ADMIN-PRODUCTS-INSTALLED-HFIX 1001";
  private static final String ADDED_SETTING = "DATA-ADMIN-SYSTEM-SETTINGS HFIX-1001!SAMPLE/ADDEDBYHOTFIX";

  /**
   * Binds aValue as the single parameter and returns the first column of the first row, or null
   * when no row matches; count queries come back as text, such as "1".
   */
  private static String query(String aSql, String aValue) throws Exception {
    try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/belvarex", "belvarex", "belvarex");
         PreparedStatement s = c.prepareStatement(aSql)) {
      s.setString(1, aValue);
      try (ResultSet rs = s.executeQuery()) {
        return rs.next() ? rs.getString(1) : null;
      }
    }
  }

  private static void deleteEvents() throws Exception {
    try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/belvarex", "belvarex", "belvarex");
         PreparedStatement s = c.prepareStatement("delete from pr4_base where pxobjclass = 'System-Hotfix-Events' and pzinskey like ?")) {
      // The trailing % matches every event key of HFix-1001, whatever its status and suffix.
      s.setString(1, "SYSTEM-HOTFIX-EVENTS HFIX-1001!%");
      s.executeUpdate();
    }
  }

  @Test
  public void commitMarksTheInstalledHotfixCommittedAndLogsIt() throws Exception {
    LauncherRun.loadSql(INPUT);
    // Clearing events left by earlier commits is what lets the count below expect exactly one
    // committed event.
    deleteEvents();
    LauncherRun r = LauncherRun.run(InstalledHotFixMgmtImpl.class.getName(), "commit");
    assertEquals(r.log, 0, r.exitCode);
    assertTrue(r.log, r.log.contains("Successfully acquired database lock for Hotfix Management."));
    assertTrue(r.log, r.log.contains("Committing archive HFix-1001"));
    // the shutdown's purge of the report statistics finds their class
    assertTrue(r.log, !r.log.contains("Log-ReportStatistics"));
    assertEquals("Committed", query("select pystatus from pr_data_products where pzinskey = ?", HOTFIX));
    assertEquals("1", query("select count(*) from pr4_base where pzinskey like ?", "SYSTEM-HOTFIX-EVENTS HFIX-1001!COMMITTED!%"));
    // After a commit, the setting the hotfix added must still be there, unlike after a rollback.
    assertEquals(ADDED_SETTING, query("select pzinskey from pr4_base where pzinskey = ?", ADDED_SETTING));
  }

  @Test
  public void rollbackDeletesWhatTheHotfixBroughtInAndMarksItRolledBack() throws Exception {
    LauncherRun.loadSql(INPUT);
    LauncherRun r = LauncherRun.run(InstalledHotFixMgmtImpl.class.getName(), "rollback");
    assertEquals(r.log, 0, r.exitCode);
    assertTrue(r.log, r.log.contains("Rolled back 1 instances of archive HFix-1001"));
    assertEquals("Rolled Back", query("select pystatus from pr_data_products where pzinskey = ?", HOTFIX));
    // A null result means no row with that key is left.
    assertEquals(null, query("select pzinskey from pr4_base where pzinskey = ?", ADDED_SETTING));
  }

  @Test
  public void anyOtherActionIsRefused() throws Exception {
    // "publish" is neither of the two accepted actions, so the tool must exit nonzero before doing
    // any work.
    LauncherRun r = LauncherRun.run(InstalledHotFixMgmtImpl.class.getName(), "publish");
    assertTrue(r.log, r.exitCode != 0);
    assertTrue(r.log, r.log.contains("Valid values are 'commit' or 'rollback'"));
  }
}
