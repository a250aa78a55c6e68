/*
 * Runs the declarative conversion tool through LauncherRun on the loaded declare inputs, then
 * reads the rule table to see what was saved. Both tests clear the converted rules of Data-Order
 * before and after they run, through deleteConverted, so that the contents of the rule table come
 * from that test alone. converted renders each matching row as one string, so a whole table state
 * can be compared with a single list. The second test also deletes the target property of .Amount
 * and reloads the conversion input when it is done.
 */
package com.lanritec.belvarex.exec.internal.declare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanritec.belvarex.pub.LauncherRun;

/**
 * The declarative conversion run through the launcher as bin/belvarex runs it (needs bin/setup-db.sh
 * after mvn package), on the older declare expression and constraint rules of Data-Order, on the
 * thread of the node's APP requestor (authenticated, so that the thread has its access group's home
 * directory): each expression of the list is converted into a Rule-Declare-Expressions page and the
 * constraints into a Rule-Declare-Constraints page, each checked by its Validate activity; with -nowrite
 * nothing is saved, without it the converted rules are saved, the one calling an unknown function not;
 * a rule converted before stays when its new conversion is refused.
 */
public class DeclarativeConversionUtilityImplTest
{
  /**
   * The LIKE pattern covers the expression rules of .Amount on Data-Order with any suffix after
   * "!"; the constraints rule is matched by its exact key.
   */
  private static final String AMOUNT = "RULE-DECLARE-EXPRESSIONS DATA-ORDER .AMOUNT!%";
  private static final String CONSTRAINTS = "RULE-DECLARE-CONSTRAINTS DATA-ORDER";

  @Test
  public void theConverterSavesTheConvertedRulesAndChecksThemOnlyWithNoWrite() throws Exception {
    LauncherRun.loadSql("src/test/resources/jobs/declare-postgres.sql");
    LauncherRun.loadSql("src/test/resources/jobs/declare-conversion-postgres.sql");
    try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/belvarex", "belvarex", "belvarex")) {
      try {
        deleteConverted(c);
        LauncherRun r = LauncherRun.run(DeclarativeConversionUtilityImpl.class.getName(), "-nowrite");
        assertConverted(r);
        // With -nowrite, the conversions are checked but no row is saved.
        assertEquals("[]", converted(c).toString());

        assertConverted(LauncherRun.run(DeclarativeConversionUtilityImpl.class.getName()));
        // The constraints rule has no target property, which is rendered as an empty string, hence
        // the two spaces after Data-Order.
        assertEquals("[Rule-Declare-Constraints Data-Order  Yes, Rule-Declare-Expressions Data-Order .Amount Yes]", converted(c).toString());
      }
      finally {
        deleteConverted(c);
      }
    }
  }

  @Test
  public void theConverterKeepsAConvertedRuleWhoseNewConversionFailsTheCheck() throws Exception {
    LauncherRun.loadSql("src/test/resources/jobs/declare-postgres.sql");
    LauncherRun.loadSql("src/test/resources/jobs/declare-conversion-postgres.sql");
    try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/belvarex", "belvarex", "belvarex")) {
      try {
        deleteConverted(c);
        assertConverted(LauncherRun.run(DeclarativeConversionUtilityImpl.class.getName()));
        // without its target property, the next conversion of .Amount is refused
        try (PreparedStatement s = c.prepareStatement("delete from pr4_rule_property where pzinskey = ?")) {
          s.setString(1, "RULE-OBJ-PROPERTY DATA-ORDER AMOUNT");
          s.executeUpdate();
        }
        LauncherRun r = LauncherRun.run(DeclarativeConversionUtilityImpl.class.getName());
        assertEquals(r.log, 0, r.exitCode);
        assertTrue(r.log, r.log.contains("Page is invalid: .pyTargetProperty: UnknownProperty"));
        // The refused conversion leaves the rule saved by the earlier run in place, so the table
        // matches the state after the first run.
        assertEquals("[Rule-Declare-Constraints Data-Order  Yes, Rule-Declare-Expressions Data-Order .Amount Yes]", converted(c).toString());
      }
      finally {
        deleteConverted(c);
        // Reloads the conversion input, because this test deleted a property row from the
        // database.
        LauncherRun.loadSql("src/test/resources/jobs/declare-conversion-postgres.sql");
      }
    }
  }

  /**
   * Each run must exit 0 after starting the engine, with no blank-field or conversion error. The
   * only refusal allowed is the expression calling a function the rule base lacks.
   */
  private static void assertConverted(LauncherRun r) {
    assertEquals(r.log, 0, r.exitCode);
    assertTrue(r.log, r.log.contains("BelvaRex engine successfully started"));
    assertTrue(r.log, !r.log.contains("cannot be blank"));
    assertTrue(r.log, !r.log.contains("Error in conversion"));
    // the harmless mistake: an expression calling a function the rule base lacks is refused, the others go on
    assertTrue(r.log, r.log.contains("Page is invalid: .pyDefaultExpression.pyExpression: PegaEL-InvalidExpression"));
  }

  /** The converted rules of Data-Order in the rule table: class, applies-to class, target and availability. */
  private static List<String> converted(Connection c) throws Exception {
    List<String> rows = new ArrayList<String>();
    try (PreparedStatement s = c.prepareStatement("select pxobjclass, pyclassname, pytargetproperty, pyruleavailable from pr4_rule"
        + " where pzinskey like ? or pzinskey = ? order by pxobjclass")) {
      s.setString(1, AMOUNT);
      s.setString(2, CONSTRAINTS);
      try (ResultSet rs = s.executeQuery()) {
        while (rs.next())
          rows.add(rs.getString(1) + " " + rs.getString(2) + " " + (rs.getString(3) == null ? "" : rs.getString(3)) + " " + rs.getString(4));
      }
    }
    return rows;
  }

  /** The converted rules, with their declare changes and summary rows, so that each run starts without them. */
  private static void deleteConverted(Connection c) throws Exception {
    // All three statements take the same two parameters: the .Amount pattern and the exact
    // constraints key.
    for (String sql : new String[] { "delete from pr4_rule where pzinskey like ? or pzinskey = ?",
        "delete from pr_sys_decchg where pxrulekey like ? or pxrulekey = ?", "delete from pr4_rule_vw where pzinskey like ? or pzinskey = ?" }) {
      try (PreparedStatement s = c.prepareStatement(sql)) {
        s.setString(1, AMOUNT);
        s.setString(2, CONSTRAINTS);
        s.executeUpdate();
      }
    }
  }
}
