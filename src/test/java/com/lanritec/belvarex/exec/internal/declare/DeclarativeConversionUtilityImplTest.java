package com.lanritec.belvarex.exec.internal.declare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

import com.lanritec.belvarex.pub.LauncherRun;

/**
 * The declarative conversion run through the launcher as bin/belvarex runs it (needs bin/setup-db.sh
 * after mvn package), on the older declare expression rule of Data-Order: with -nowrite each
 * expression of the list is converted into a Rule-Declare-Expressions page and checked by its
 * Validate activity, on the thread of the node's APP requestor (authenticated, so that the thread has
 * its access group's home directory), and nothing is saved.
 */
public class DeclarativeConversionUtilityImplTest
{
  @Test
  public void theConverterChecksTheConvertedExpressionsAndWritesNothingWithNoWrite() throws Exception {
    LauncherRun.loadSql("src/test/resources/jobs/declare-postgres.sql");
    LauncherRun.loadSql("src/test/resources/jobs/declare-conversion-postgres.sql");
    LauncherRun r = LauncherRun.run(DeclarativeConversionUtilityImpl.class.getName(), "-nowrite");
    assertEquals(r.log, 0, r.exitCode);
    assertTrue(r.log, r.log.contains("BelvaRex engine successfully started"));
    assertTrue(r.log, !r.log.contains("cannot be blank"));
    assertTrue(r.log, !r.log.contains("Error in conversion"));
    assertTrue(r.log, !r.log.contains("Page is invalid"));
    try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/belvarex", "belvarex", "belvarex");
         PreparedStatement s = c.prepareStatement("select count(*) from pr4_rule where pxobjclass = ? and pytargetproperty = ?")) {
      s.setString(1, "Rule-Declare-Expressions");
      s.setString(2, ".Amount");
      try (ResultSet rs = s.executeQuery()) {
        rs.next();
        assertEquals(0, rs.getInt(1));
      }
    }
  }
}
