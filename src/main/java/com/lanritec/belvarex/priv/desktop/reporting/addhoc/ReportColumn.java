/*
 * Two stateless static helpers for a report definition's columns: one reorders the column pages of
 * the definition's field list in place, and the other decides from a data type and a function name
 * alone whether a column yields numbers a chart can plot.
 */
package com.lanritec.belvarex.priv.desktop.reporting.addhoc;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Static helpers for the columns (.pyUI.pyBody.pyUIFields) of a report definition.
 */
public class ReportColumn
{
  public static final String VERSION = ModuleVersion.register("$Id: ReportColumn.java 0 2019-10-10 14:59:43Z - $");

  /**
   * Puts the group-by columns (no .pyFunction) ahead of the aggregated columns once aggregation
   * functions have changed, as a summary report lists them; each kind keeps its order. The list
   * is rebuilt only when the order changes.
   */
  public static void sortColumnsAfterAggregation(ClipboardPage rdPage)
  {
    ClipboardPage pgBody = rdPage.getPage(".pyUI").getPage(".pyBody");
    List<ClipboardPage> groupBy = new ArrayList<ClipboardPage>();
    List<ClipboardPage> aggregated = new ArrayList<ClipboardPage>();
    // Stays true while no group-by column follows an aggregated one; for example, fields [A sum, B
    // none, C count, D none] turn it false at B, and the new order is B, D, A, C.
    boolean inOrder = true;
    Iterator<ClipboardProperty> it = pgBody.getProperty(".pyUIFields").iterator();
    while (it.hasNext()) {
      ClipboardPage pgField = it.next().getPageValue();
      if (pgField.getString(".pyFunction").isEmpty()) {
        // a group-by column after an aggregated one is out of place
        inOrder &= aggregated.isEmpty();
        groupBy.add(pgField);
      } else {
        aggregated.add(pgField);
      }
    }
    if (inOrder) {
      return;
    }
    // The pages are already held in the two lists, so the old field list can be removed, and the
    // property fetched again and refilled with the group-by pages first.
    pgBody.remove(".pyUIFields");
    ClipboardProperty uiFields = pgBody.getProperty(".pyUIFields");
    for (ClipboardPage pg : groupBy) {
      uiFields.add(pg);
    }
    for (ClipboardPage pg : aggregated) {
      uiFields.add(pg);
    }
  }

  /**
   * Whether a column with this data type and aggregation function gives numbers a chart can plot
   * on a data axis: counts always do, sum, average, min and max only over an Integer, Decimal or
   * Double column; a column without a function is not aggregated.
   */
  public static boolean isNumericAndAggregated(String dataType, String function)
  {
    // Both names are compared without regard to case, and a null function reads as empty and falls
    // through to false; for example, ("Integer", null) gives false while (null, "COUNT") gives
    // true.
    String fn = function == null ? "" : function.toLowerCase();
    if ("count".equals(fn) || "countdistinct".equals(fn)) {
      return true;
    }
    if ("sum".equals(fn) || "avg".equals(fn) || "min".equals(fn) || "max".equals(fn)) {
      String type = dataType == null ? "" : dataType.toLowerCase();
      return "integer".equals(type) || "decimal".equals(type) || "double".equals(type);
    }
    return false;
  }
}
