/*
 * Checks that Filter equality depends on the left operand's column name, so that List.remove drops
 * only the filter that matches.
 */
package com.lanritec.belvarex.priv.database.sqlgen.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import com.lanritec.belvarex.priv.database.sqlgen.constants.OperationType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class FilterTest {

  /**
   * Only the column name differs between the filters built here; the operation is always EQ.
   */
  private static Filter filter(String column) {
    Filter filter = new Filter();
    filter.getLeftOperand().setName(column);
    filter.setOperationType(OperationType.EQ);
    return filter;
  }

  @Test
  public void filtersOnDifferentColumnsAreNotEqual() {
    Filter status = filter(".Status");
    Filter owner = filter(".Owner");
    assertEquals(status, filter(".Status"));
    assertNotEquals(status, owner);

    List<Filter> filters = new ArrayList<>();
    filters.add(status);
    filters.add(owner);
    // List.remove goes by equals. If filters on different columns were equal, remove(owner) would
    // drop status, the first element, and assertSame would fail.
    filters.remove(owner);
    assertEquals(1, filters.size());
    assertSame(status, filters.get(0));
  }
}
