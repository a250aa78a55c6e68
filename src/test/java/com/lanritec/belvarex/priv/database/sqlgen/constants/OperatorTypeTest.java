/*
 * Checks OperatorType.enumOf, which looks constants up by their SQL text rather than their Java
 * names, and checks that each text maps back to one constant.
 */
package com.lanritec.belvarex.priv.database.sqlgen.constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class OperatorTypeTest {

  @Test
  public void enumOfMatchesTheSqlTextNotTheConstantName() {
    assertEquals(OperatorType.NOTIN, OperatorType.enumOf("NOT IN"));
    assertEquals(OperatorType.NEQ, OperatorType.enumOf("!="));
    // Lower case "not like" still finds NOTLIKE, so the lookup ignores case.
    assertEquals(OperatorType.NOTLIKE, OperatorType.enumOf("not like"));
  }

  @Test(expected = IllegalArgumentException.class)
  public void enumOfRejectsTheConstantName() {
    // NOTIN is a constant name, not a SQL text, so the lookup rejects it.
    OperatorType.enumOf("NOTIN");
  }

  @Test
  public void everySqlTextIsDistinctSoEnumOfRoundTrips() {
    // The round trip holds only while no two constants share a text; otherwise enumOf would return
    // the first of them.
    for (OperatorType o : OperatorType.values()) {
      assertEquals(o, OperatorType.enumOf(o.asString()));
    }
    assertNotEquals(OperatorType.IN.asString(), OperatorType.NOTIN.asString());
  }
}
