package com.lanritec.belvarex.priv.desktop.reporting.addhoc;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.util.HashMap;
import java.util.Map;

/**
 * Applies a clicked chart element's drilldown values to the drilldown filters of a report
 * definition.
 */
public class ReportDrilldown
{
  public static final String COPYRIGHT = "Copyright (c) 2016  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: ReportDrilldown.java 0 2019-10-10 14:59:43Z - $");

  private static final LogHelper oLog = new LogHelper(ReportDrilldown.class);

  /**
   * Drill down View Column Handling. The drilldownPath param is split on "$$":
   * the 2nd part holds the filter value and the 3rd part the index of the drilldown filter to update.
   * <p>
   * For a multi series drilldown the 5th part holds the series value and the 6th part its filter index.
   *
   * @param drilldownPath: the drilldown path of the clicked chart element
   * @param rd: the current state of the report definition
   */
  public static void setDrilldownFilterValuesForReportDefinition(String drilldownPath, ClipboardPage rd)
  {
    ClipboardProperty drilldownFilterProperty = rd.getPage(".pyDrillDown").getPage(".pzDrillDownFilters")
            .getProperty(".pyFilter");
    Map<Integer, String> newDrilldownValues = parseDrilldownFilterIndexAndValueFromString(drilldownPath, rd);
    for (Map.Entry<Integer, String> entry : newDrilldownValues.entrySet())
    {
      int drilldownFilterIndexToUpdate = entry.getKey();
      String newDrilldownValue = entry.getValue();
      // The aggregate-path marker means the clicked value is itself a group total, so the filter
      // matches any non-null value instead of a literal.
      if ("pega-ddaggpath".equalsIgnoreCase(newDrilldownValue))
      {
        newDrilldownValue = "";
        drilldownFilterProperty.getPageValue(drilldownFilterIndexToUpdate)
                .putString(".pyFilterOperation", "IS NOT NULL");
      }
      drilldownFilterProperty.getPageValue(drilldownFilterIndexToUpdate).putString(".pyFilterValue",
              newDrilldownValue);
    }
  }

  /**
   * Return a map containing DrilldownFilterIndexToUpdate as keys, Drilldown value as
   * parsed from the param drilldownPath.
   *
   * @param drilldownPath the "$$"-separated drilldown path
   * @param rd the report definition page
   * @return map of drilldown filter index to new filter value
   */
  public static Map<Integer, String> parseDrilldownFilterIndexAndValueFromString(String drilldownPath,
          ClipboardPage rd)
  {
    Map<Integer, String> map = new HashMap<>();
    // "$$" is escaped because split takes a regex. Example: "x$$East$$0$$y$$2021$$1" gives value
    // East for filter 0 and 2021 for filter 1.
    String[] s = drilldownPath.split("\\$\\$");

    addFirstSeriesToMap(map, s);

    if (isMultiSeriesDrilldown(s))
    {
      addSecondSeriesToMap(map, s, rd);
    }

    return map;
  }

  private static boolean isMultiSeriesDrilldown(String[] s)
  {
    // A sixth part that is present and non-empty marks a second series.
    return s.length > 5 && !s[5].isEmpty();
  }

  private static void addFirstSeriesToMap(Map<Integer, String> map, String[] s)
  {
    // Parts 2 and 1 must exist and part 2 must be an integer, or this throws.
    map.put(new Integer(s[2]), s[1]);
  }

  private static void addSecondSeriesToMap(Map<Integer, String> map, String[] s, ClipboardPage rd)
  {
    if ("pega-ddaggpath".equalsIgnoreCase(s[4]))
    {
      // For the aggregate-path marker the index is offset by the group-by count, e.g. index 1 with
      // 2 group-bys updates filter 3.
      map.put(new Integer(
                      Integer.parseInt(s[5]) + rd.getPage(".pyContent").getPage(".pyFields").getProperty(".pyGroupBy").size()),
              s[4]);
    }
    else
    {
      map.put(new Integer(s[5]), s[4]);
    }
  }

  public static void executeChartDrilldown(PublicAPI tools)
  {
    // The report content page must exist first; the filters are set on its report definition
    // before the drilldown activity runs.
    createReportPage(tools);
    setDrilldownFilterValuesForReportDefinition(tools.getParamValue("drilldownPath"),
            tools.findPage("pyReportContentPage").getPage(".pyReportDefinition"));
    runTheDrilldownActivity(tools);
  }

  private static void runTheDrilldownActivity(PublicAPI tools)
  {
    HashStringMap hsm = new HashStringMap();
    hsm.putString("pxObjClass", "Rule-Obj-Activity");
    hsm.putString("pyActivityName", "pzDrillDownReport");
    hsm.putString("pyClassName", "Rule-Obj-Report-Definition");
    tools.doActivity(hsm, tools.findPage("pyReportContentPage").getPage(".pyReportDefinition"), null);
  }

  /**
   * Create the report content page by running pxShowReport without executing the report
   */
  public static void createReportPage(PublicAPI tools)
  {
    HashStringMap hsm = new HashStringMap();
    hsm.putString("pxObjClass", "Rule-Obj-Activity");
    hsm.putString("pyActivityName", "pxShowReport");
    hsm.putString("pyClassName", "Rule-Obj-Report-Definition");

    // The flag suppresses running the report while the page is built and is cleared right after,
    // so later activities in the same parameters run the report normally.
    tools.putParamValue("DoNotExecuteReport", "true");
    tools.putParamValue("pyNewApi", "true");
    tools.putParamValue("pyShortcutHandle", "*");
    tools.doActivity(hsm, tools.getPrimaryPage(), tools.getParameterPage());
    tools.putParamValue("DoNotExecuteReport", "");
  }
}
