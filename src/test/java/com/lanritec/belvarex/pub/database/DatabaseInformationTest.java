/*
 * Checks version comparison for a database that is not Oracle: with major 15 and minor 0, "14" is
 * met and "15.1" is not, so the minor part counts.
 */
package com.lanritec.belvarex.pub.database;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DatabaseInformationTest {

  @Test
  public void versionCheckOfNonOracleDatabaseComparesMajorAndMinorVersion() {
    DatabaseInformation info = new DatabaseInformation("Microsoft SQL Server", "15.00.2000", 15, 0,
        "driver", "9.2", null, "'", 9, 2);
    assertTrue(info.isVersionAtLeast("14"));
    assertFalse(info.isVersionAtLeast("15.1"));
  }
}
