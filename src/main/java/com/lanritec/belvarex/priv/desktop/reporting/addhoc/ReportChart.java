/*
 * Translates a report's stored chart definition (.pyUI.pyChart) to and from an editable chart
 * control page (.pyUI.pyChartControl), and keeps the chart in step with the report's columns.
 * Editing starts in addOrEditChartAndTranslate, which snapshots the chart into
 * .pyUI.pyChartTempCopy, enables it if needed and rebuilds the control page from it. Series,
 * category and color-range edits then change only the control page. validateAndTranslate checks
 * the control page against the field map from Report.mapOfFields and, when no messages remain,
 * writes types, axes and color ranges back to the chart and drops the snapshot; cancelChartEdit
 * restores the snapshot instead. Most single-argument entry points resolve the report page from
 * the "ReportPage" parameter and delegate to a page-based overload.
 */
package com.lanritec.belvarex.priv.desktop.reporting.addhoc;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ReportChart
{
  public static final String COPYRIGHT = "Copyright (c) 2015  Example Corp.";
  
  /**
   * Registered with ModuleVersion when the class loads; the string it returns is kept as this
   * public constant.
   */
  public static final String VERSION = ModuleVersion.register("$Id: ReportChart.java 0 2019-10-10 14:59:43Z - $");
  
  private static final LogHelper oLog = new LogHelper(ReportChart.class);
  
  /**
   * Class names for pages created on the control page: DATAVALUE for the value entries in a
   * series' .pyValues, DATAITEM for series and category entries.
   */
  private static final String DATAVALUE = "Embed-Control-Mode-Chart-DataValue";
  private static final String DATAITEM = "Embed-Control-Mode-Chart-DataItem";
  
  /**
   * Operator tokens stored in .pyOperation of control color-range pages; translateValues and
   * validateColorRanges compare .pyCondition or .pyOperation against "between" ignoring case.
   */
  protected static final String CHART_CONTROL_COLOR_BETWEEN = "between";
  protected static final String CHART_CONTROL_COLOR_EQUAL = "=";
  protected static final String CHART_CONTROL_COLOR_LTE = "<=";
  protected static final String CHART_CONTROL_COLOR_GTE = ">=";
  protected static final String CHART_CONTROL_COLOR_NOTEQUAL = "!=";
  protected static final String CHART_CONTROL_COLOR_LT = "<";
  protected static final String CHART_CONTROL_COLOR_GT = ">";
  
  private static final String CHART_CONTROL_COLOR_BETWEEN_LABEL = "Is between";
  
  /**
   * Chart types the control editor handles; matches() must cover the whole string, ignoring case,
   * so "Pie" and "GAUGE" match but a type with any extra text does not.
   */
  private static final Pattern SUPPORTED_EXPRESS_CHARTS = 
      Pattern.compile("pie|line|bar|column|area|gauge",Pattern.CASE_INSENSITIVE);
  /**
   * Chart types reported by isChartSupportedByNewGeneration, matched whole and ignoring case.
   */
  private static final Pattern SUPPORTED_RD_NEW_CHART_GENERATION =
      Pattern.compile("pie",Pattern.CASE_INSENSITIVE);
 
  
  /**
   * Accepts a JSON-style number: optional minus, no leading zeros, optional fraction and exponent,
   * so "-1.5e3" and "0" match while "01", "+1", ".5" and "1." do not. Color-range bounds must pass
   * this before Double.parseDouble is called on them.
   */
  private static final Pattern JSON_NUMBER = Pattern.compile("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][-+]?\\d+)?");
  
  /**
   * Six hex digits with an optional leading '#', in either case: "E6E6E6" and "#e6e6e6" match, a
   * three-digit "fff" does not.
   */
  private static final Pattern FUSION_COLOR = Pattern.compile("#?[0-9a-f]{6}",Pattern.CASE_INSENSITIVE);
  
  public static void addOrEditChartAndTranslate(PublicAPI tools)
  {
    ClipboardPage rdPage = Report.determineReportPage(tools, tools.getStepPage(), tools.getParamValue("ReportPage"));
    addOrEditChartAndTranslate(tools, rdPage, tools.getParamValue("ReportPage"));
  }
  
  /**
   * Order matters: the snapshot is taken before anything changes so cancelChartEdit can restore
   * the pre-edit chart; the two column pages are cleared; the chart is enabled if needed; the
   * control page is rebuilt from the chart; then, for a chart flagged invalid, validation runs so
   * the control page carries messages for the user to fix. Column formatting is copied last, once
   * the control page exists.
   */
  public static void addOrEditChartAndTranslate(PublicAPI tools, ClipboardPage rdPage, String reportReference)
  {
    setChartBackup(tools,rdPage);
    Report.clearColumnsPage((PegaAPI)tools, reportReference, "all", "false");
    Report.clearColumnsPage((PegaAPI)tools, reportReference, "allnocountstar", "false");
    ClipboardPage chart = rdPage.getPage(".pyUI").getPage(".pyChart");
    if (!isChartEnabled(chart))
    {
      enableChart(tools,rdPage);
    }
    translateRDToChartControl(tools, rdPage, reportReference);
    if (getChartInvalidatedFlag(rdPage))
    {
      validateChart(tools,rdPage);
    }
    ReportChartFormat.copyColumnFormatting(tools,rdPage);
  }
  
  /**
   * True only for the exact stored string "true"; an empty or any other value counts as disabled.
   */
  public static boolean isChartEnabled(ClipboardPage chart)
  {
    return "true".equals(chart.getString(".pyEnableChart"));
  }
  
  /**
   * For a chart flagged invalid the enable flag is written directly; otherwise the
   * pzSetChartEnabled model is applied with parameter Value=true. Either way
   * .pyReportDataUnavailable is set to "true"; translateChartControlDataToRDAxes resets it to
   * "false" on the next write back.
   */
  public static void enableChart(PublicAPI tools, ClipboardPage rdPage)
  {
    if(getChartInvalidatedFlag(rdPage))
    {
      rdPage.getPage(".pyUI").getPage(".pyChart").putString(".pyEnableChart","true");
    }
    else
    {
      tools.putParamValue("Value",true);
      tools.applyModel(rdPage, tools.getParameterPage(),"pzSetChartEnabled");     
    }
    rdPage.getPage(".pyUI").getPage(".pyChart").putString(".pyReportDataUnavailable","true");
   
  }
  
  public static void removeChart(PublicAPI tools)
  {
    ClipboardPage rdPage = Report.determineReportPage(tools, tools.getStepPage(), tools.getParamValue("ReportPage"));
    removeChart(rdPage);
  }
  
  /**
   * Drops the snapshot, empties the chart page while keeping .pzDesignMode, then writes
   * .pyEnableChart=false after the clear so the flag survives it.
   */
  public static void removeChart(ClipboardPage rdPage)
  {
    deleteChartBackup(rdPage);
    clearChartData(rdPage);
    ClipboardPage rdChartPage = rdPage.getPage(".pyUI").getPage(".pyChart");
    rdChartPage.putString(".pyEnableChart","false");
  }
  
  public static void addSeries(PublicAPI tools)
  {
    ClipboardPage rdPage = Report.determineReportPage(tools, tools.getStepPage(), tools.getParamValue("ReportPage"));
    addSeries(tools,rdPage);
  }
  
  /**
   * Adds a series on the control page: the page obtained at index -1 gets the report reference on
   * its first value and a label numbered by the list size read after that call. Adding a series
   * also switches series division off through setSeriesDivided(false), which removes the first
   * series' column key and marks its value type "constant".
   */
  public static void addSeries(PublicAPI tools, ClipboardPage rdPage)
  {
    ClipboardPage controlPage = rdPage.getPage(".pyUI").getPage(".pyChartControl");
    ClipboardProperty seriesListProp = controlPage.getPage(".pyData").getProperty(".pySeries1");
    ClipboardPage series = seriesListProp.getPageValue(-1);
    series.getPage(".pyValues(1)").putString(".pzReportPageName",controlPage.getString(".pzReportPageName"));
    series.putString(".pyDescription", generateSeriesLabel(tools, seriesListProp.size()));
    setSeriesDivided(tools,rdPage,false);
    controlPage.clearMessages();
  }
  
  /**
   * Label is the localized "Series" caption followed by the number in parentheses, for example
   * "Series (2)" for seriesIndex 2.
   */
  public static String generateSeriesLabel(PublicAPI tools, int seriesIndex)
  {
    return tools.getLocalizedTextForString("pyCaption","Series") + " (" + seriesIndex + ")";
  }
  
  public static void removeSeries(PublicAPI tools)
  {
    ClipboardPage rdPage = Report.determineReportPage(tools, tools.getStepPage(), tools.getParamValue("ReportPage"));
    removeSeries(tools,rdPage,tools.getParameterPage().getAsInteger("SeriesIndex"));
  }
  
  /**
   * Series indices are 1-based and must lie in 1..size, otherwise a PRRuntimeException is thrown.
   * After removal, entries from seriesIndex onward are relabelled so numbering stays continuous:
   * with four series, removing the second turns the old third and fourth into "Series (2)" and
   * "Series (3)".
   */
  public static void removeSeries(PublicAPI tools, ClipboardPage rdPage, int seriesIndex)
  {
    ClipboardPage controlPage = rdPage.getPage(".pyUI").getPage(".pyChartControl");
    ClipboardProperty seriesListProp = controlPage.getPage(".pyData").getProperty(".pySeries1");
    if (seriesIndex < 1 || seriesIndex > seriesListProp.size())
    {
      throw new PRRuntimeException("column index <" + seriesIndex + "> out of bounds");
    }
    seriesListProp.remove(seriesIndex);
    // The bound is <= size because clipboard list indices start at 1.
    for (int i = seriesIndex; i <= seriesListProp.size(); i++)
    {
      seriesListProp.getPageValue(i).putString(".pyDescription",generateSeriesLabel(tools,i));
    }
    controlPage.clearMessages();
  }
  
  public static void addColorRange(PublicAPI tools)
  {
    ClipboardPage rdPage = Report.determineReportPage(tools, tools.getStepPage(), tools.getParamValue("ReportPage"));
    addColorRange(rdPage);
  }
  
  /**
   * Adds a color range on the control page with operation "between" and default color E6E6E6;
   * bounds are not set here, and validateColorRanges checks them later. Messages are cleared so
   * earlier errors on the control page disappear.
   */
  public static void addColorRange(ClipboardPage rdPage)
  {
    ClipboardPage controlPage = rdPage.getPage(".pyUI").getPage(".pyChartControl");
	ClipboardProperty colorList = controlPage.getPage(".pyPresentation").getPage(".pyColors").getProperty(".pyValue");
	ClipboardPage colorRange = colorList.getPageValue(-1);    
	colorRange.putString(".pyOperation", "between");
	colorRange.putString(".pyColor", "E6E6E6");
	controlPage.clearMessages();
  }
  
  public static void removeColorRange(PublicAPI tools)
  {
    ClipboardPage rdPage = Report.determineReportPage(tools,tools.getStepPage(), tools.getParamValue("ReportPage"));
    removeColorRange(rdPage,tools.getParameterPage().getAsInteger("ColorIndex"));   
  }
  
  /**
   * Range indices are 1-based and must lie in 1..size or a PRRuntimeException is thrown; the
   * remaining ranges keep their order.
   */
  public static void removeColorRange(ClipboardPage rdPage, int colorRangeIndex)
  {
    ClipboardPage controlPage = rdPage.getPage(".pyUI").getPage(".pyChartControl");
    ClipboardProperty colorList = controlPage.getPage(".pyPresentation").getPage(".pyColors").getProperty(".pyValue");
    if (colorRangeIndex < 1 || colorRangeIndex > colorList.size())
    {
      throw new PRRuntimeException("color range index <" + colorRangeIndex + "> out of bounds"); 	
    }
    colorList.remove(colorRangeIndex);
    controlPage.clearMessages();
  }
  
  public static void cancelChartEdit(PublicAPI tools)
  {
    ClipboardPage rdPage = Report.determineReportPage(tools, tools.getStepPage(), tools.getParamValue("ReportPage"));
    cancelChartEdit(tools,rdPage);
  }
  
  /**
   * Restore runs before delete because it reads the snapshot; with no snapshot present the chart
   * is left as it is, and the delete still runs.
   */
  public static void cancelChartEdit(PublicAPI tools, ClipboardPage rdPage)
  {
    restoreChartBackup(tools,rdPage);
    deleteChartBackup(rdPage);
  }
  
  /**
   * Rebuilds the control page from scratch: it is cleared, then given the report reference, the
   * chart title, the rule name and the class name. Types are translated first because the title,
   * icon and color steps read .pyType from the control page; the support flag and the axes read
   * the chart page instead.
   */
  public static void translateRDToChartControl(PublicAPI tools, ClipboardPage rdPage, String reportReference)
  {
    ClipboardPage chartPage = rdPage.getPage(".pyUI").getPage(".pyChart");
    ClipboardPage controlPage = rdPage.getPage(".pyUI").getPage(".pyChartControl");
    controlPage.clear();
    controlPage.putString(".pzReportPageName",reportReference);
    controlPage.putString(".pyTitle",chartPage.getString(".pyTitle"));
    controlPage.putString(".pySourceName",rdPage.getString(".pyRuleName"));
    controlPage.putString(".pyPromptClass",rdPage.getString(".pyClassName"));
    translateRDToChartControlTypes(chartPage,controlPage);
    updateChartDisplayTitleAndIconForUI(tools, controlPage);
    setIsChartSupported(chartPage,controlPage);
    translateRDAxesToControlPage(tools,rdPage,chartPage,controlPage);
    translateRDColorsToControl(tools, chartPage,controlPage,reportReference);
  }
  
  private static void translateRDColorsToControl(PublicAPI tools, ClipboardPage chartPage, ClipboardPage controlPage, String reportReference)
  {
    translateValues(tools,chartPage,controlPage,reportReference);
    	
  }
  
  /**
   * Copies only the gauge chart's "between" ranges into control color pages, each with its color,
   * a localized "Is between" description, .pyValue as the lower and .pyMaxValue as the upper
   * operand, and the report reference. The control's value list is cleared first, so for non-gauge
   * charts it stays empty and .pyAutomaticColorRange is not touched.
   */
  private static void translateValues(PublicAPI tools, ClipboardPage chartPage, ClipboardPage controlPage, String reportReference)
  {
	ClipboardProperty colorRange = chartPage.getProperty(".pyCondColorRange");
	String type = controlPage.getString(".pyType");
    ClipboardPage colors = controlPage.getPage(".pyPresentation").getPage(".pyColors");
    ClipboardProperty values = colors.getProperty(".pyValue");
    values.clearValue();
    Iterator colorRangeIter =  colorRange.iterator();
    
    if (isGaugeChart(type))
    {
      // A gauge with exactly one range whose .pyValue and .pyMaxValue are both empty is treated as
      // having no ranges; any other non-empty list is copied.
      if ((colorRange.size() > 0) && 
          ((colorRange.size() != 1) ||
           !colorRange.getPageValue(1).getString(".pyValue").isEmpty() || 
           !colorRange.getPageValue(1).getString(".pyMaxValue").isEmpty()))
      {
        while (colorRangeIter.hasNext())
        {
          ClipboardPage colorRangePage = ((ClipboardProperty)colorRangeIter.next()).getPageValue();
          String operation = colorRangePage.getString(".pyCondition");
          if (operation.equalsIgnoreCase(CHART_CONTROL_COLOR_BETWEEN))
          {
            ClipboardPage newColor = tools.createPage("Embed-Control-Mode-Chart-Color","");
            newColor.putString(".pyColor",colorRangePage.getString(".pyColor"));
            newColor.putString(".pyOperation",operation.toLowerCase());
            newColor.putString(".pyDescription",tools.getLocalizedTextForString("pyCaption", CHART_CONTROL_COLOR_BETWEEN_LABEL));
            newColor.putString(".pyRightOperand1", colorRangePage.getString(".pyValue"));
          
            newColor.putString(".pyRightOperand2", colorRangePage.getString(".pyMaxValue"));
            newColor.putString(".pzReportPageName",reportReference);
            values.add(newColor);          
          }
        }
      }
      // Automatic coloring is on exactly when no range was copied: one copied "between" range
      // gives "false", none gives "true".
      if (values.size() > 0)
      {
        colors.putString(".pyAutomaticColorRange","false");
      }
      else
      {
        colors.putString(".pyAutomaticColorRange","true");
      }     
    }   
  }
  
  /**
   * Maps stored subtype names to control names, both lowercased: gauge angular1..angular5 become
   * 270degreearch, speedometer, halfdial, halfarch and dial, and other gauge subtypes pass
   * through; a line "curve" becomes "curved"; otherwise "100%" becomes "100".
   * translateControlToRDTypes performs the reverse mapping.
   */
  private static void translateRDToChartControlTypes(ClipboardPage rdChartPage, ClipboardPage controlPage)
  {
    String type = (rdChartPage.getString(".pyGraphType")).toLowerCase();
    String subType = (rdChartPage.getString(".pySubType")).toLowerCase();
    if (ReportChart.isGaugeChart(type))
    {
      if("angular1".equals(subType))
      {
        subType = "270degreearch";
      }
      else if("angular2".equals(subType))
      {
        subType = "speedometer";
      }
      else if("angular3".equals(subType))
      {
        subType = "halfdial";
      }
      else if("angular4".equals(subType))
      {
        subType = "halfarch";
      }
      else if("angular5".equals(subType))
      {
        subType = "dial";
      }
    }
    else if("line".equals(type) && "curve".equals(subType))
    {
      subType = "curved";
    }
    else if("100%".equals(subType))
    {
      subType = "100";
    }
    controlPage.putString(".pySubType",subType);
    controlPage.putString(".pyType",type);
  }
  
  /**
   * Stores "true" or "false" on the control page from a whole-string, case-insensitive match of
   * the chart's graph type.
   */
  private static void setIsChartSupported(ClipboardPage rdChartPage,ClipboardPage controlPage)
  {
    String chartType = rdChartPage.getString(".pyGraphType");
    boolean isSupported = SUPPORTED_EXPRESS_CHARTS.matcher(chartType).matches();
    controlPage.putString(".pyIsChartSupported",Boolean.toString(isSupported));
  }
  
  /**
   * Pie: one series whose item comes from category axis 1 and whose value comes from data axis 1.
   * XY: category axis 1 becomes the category; a second category axis becomes a single series
   * divided by that column, with data axis 1 as its value; otherwise each data axis becomes its
   * own labelled series. Gauge: only data axis 1, when present. Pages from rdAxisToControlPage
   * carry .pyValueType "property", which isSeriesDivided and validateChart read; series built
   * directly with createPage here carry none.
   */
  private static void translateRDAxesToControlPage (PublicAPI tools, ClipboardPage rdPage, ClipboardPage rdChartPage, ClipboardPage controlPage)
  {
    String rdClass = rdPage.getString(".pyClassName");
    String chartType = rdChartPage.getString(".pyGraphType").toLowerCase();
    ClipboardProperty categoryAxis = rdChartPage.getProperty(".pyCategoryAxis");
    ClipboardProperty dataAxis =  rdChartPage.getProperty(".pyDataAxis");
    ClipboardPage controlData = controlPage.getPage(".pyData");
    ClipboardProperty controlCategories = controlData.getProperty(".pyCategories");
    ClipboardProperty controlSeries = controlData.getProperty(".pySeries1");
    
    if (isNonCategorizedChart(chartType))
    {
      ClipboardPage series1 = rdAxisToControlPage(tools, DATAITEM, rdClass, categoryAxis.getPageValue(1), controlPage.getString(".pzReportPageName"));
      series1.getProperty(".pyValues").add(rdAxisToControlPage(tools, DATAVALUE, rdClass, dataAxis.getPageValue(1), controlPage.getString(".pzReportPageName")));
      controlSeries.add(series1);
    }
    else if (isXYChart(chartType))
    {
      controlCategories.add(rdAxisToControlPage(tools, DATAITEM, rdClass, categoryAxis.getPageValue(1), controlPage.getString(".pzReportPageName")));
      if (categoryAxis.size() > 1)
      {
        ClipboardPage series1 = rdAxisToControlPage(tools, DATAITEM, rdClass, categoryAxis.getPageValue(2), controlPage.getString(".pzReportPageName"));
        series1.getProperty(".pyValues").add(rdAxisToControlPage(tools, DATAVALUE, rdClass, dataAxis.getPageValue(1), controlPage.getString(".pzReportPageName")));
        controlSeries.add(series1);
      }
      else
      {
        Iterator seriesIter = dataAxis.iterator();
        while(seriesIter.hasNext())
        {
          ClipboardPage page = ((ClipboardProperty)seriesIter.next()).getPageValue();
          ClipboardPage series = tools.createPage(DATAITEM,"");
          // Numbered size + 1 before adding, so the first data axis becomes "Series (1)" and the
          // second "Series (2)".
          series.putString(".pyDescription", generateSeriesLabel(tools, controlSeries.size() + 1));
          series.getProperty(".pyValues").add(rdAxisToControlPage(tools,DATAVALUE,rdClass,page, controlPage.getString(".pzReportPageName")));
          controlSeries.add(series);
        }
      }
    }
    else if (isGaugeChart(chartType))
    {
      if (dataAxis.size() > 0)
      {
        ClipboardPage series1 = tools.createPage(DATAITEM,"");
        series1.getProperty(".pyValues").add(rdAxisToControlPage(tools, DATAVALUE, rdClass, dataAxis.getPageValue(1), controlPage.getString(".pzReportPageName")));
        controlSeries.add(series1);
      }
    }
  }
  
  /**
   * The column key is function, target property and height joined by commas, the same three-part
   * form validateChart looks up in Report.mapOfFields; for example function SUM, target Amount,
   * height 3 give "SUM,Amount,3". An unaggregated column has an empty first part.
   */
  private static ClipboardPage rdAxisToControlPage(PublicAPI tools, String pageClass, String rdClass, ClipboardPage axisPage, String reportReference)
  {
    ClipboardPage page = tools.createPage(pageClass,"");
    page.putString(".pyAggregationFunction",axisPage.getString(".pyFunction"));
    page.putString(".pyReportColumnKey",axisPage.getString(".pyFunction") + "," + axisPage.getString(".pyTargetProperty") + "," + axisPage.getString(".pyHeight"));
    page.putString(".pzReportPageName",reportReference);
    page.putString(".pyValueProperty",axisPage.getString(".pyTargetProperty"));
    page.putString(".pyValueType","property");
    page.putString(".pyDataType",axisPage.getString(".pyDataType"));
    return page;
  }
   
  /*
   * validates the chart control and, if it has no messages, copies it to the report's chart
   */
  public static void validateAndTranslate(PublicAPI tools)
  {
    ClipboardPage rdPage = Report.determineReportPage(tools, tools.getStepPage(), tools.getParamValue("ReportPage"));
    validateChart(tools,rdPage);
    if (rdPage.getPage(".pyUI").getPage(".pyChartControl").hasMessages() == false)
    {
      translateChartControlToRDChart(tools,rdPage,true);
      setChartInvalidatedFlag(rdPage,false); //chart validated
      deleteChartBackup(rdPage);
      Report.clearColumnsPage((PegaAPI) tools, tools.getParamValue("ReportPage"), "all", "false");
    }
  }
  
  /**
   * Clears earlier messages, checks list sizes and color ranges, then walks XY categories and
   * every series, checking each column key against the report's field map and against keys already
   * used. columnsUsed holds full keys; newFuncPropCombos holds shorter combos, which for
   * categories and series items are the text from the first comma up to the last (",Amount" from
   * "SUM,Amount,3") and for values are function and property ("SUM,Amount").
   */
  public static void validateChart(PublicAPI tools, ClipboardPage rdPage)
  {
    ClipboardPage chart = rdPage.getPage(".pyUI").getPage(".pyChartControl");
	String type = (chart.getString(".pyType")).toLowerCase();
    Map<String, Map<String, String>> fields = Report.mapOfFields(rdPage, true);
    chart.clearMessages();
    ClipboardProperty seriesProp = chart.getPage(".pyData").getProperty(".pySeries1");
    ClipboardProperty categoriesProp = chart.getPage(".pyData").getProperty(".pyCategories");
    validateSeriesAndCategorySize(chart);
    validateColorRanges(chart);
    HashSet<String> columnsUsed = new HashSet<String>();
	HashSet<String> newFuncPropCombos = new HashSet<String>();
    if (isXYChart(type))
    {
      Iterator categories = categoriesProp.iterator();
      while (categories.hasNext())
      {
        ClipboardPage category = ((ClipboardProperty)categories.next()).getPageValue();
        // Entries already flagged, for example by validateSeriesAndCategorySize, are skipped so
        // each gets a single message.
        if (category.hasMessages()) 
        {  
          continue;  
        }      
        String categoryKey = category.getString(".pyReportColumnKey");
        if (categoryKey.isEmpty())
        {
          category.getProperty(".pyReportColumnKey").addMessage("pyInvalidColumnSelected");
          continue;
        }
        // For "SUM,Amount,3" this takes ",Amount"; the combo is recorded even when the full key is
        // not a report field.
        String categoryKeyCombo = categoryKey.substring(categoryKey.indexOf(','), categoryKey.lastIndexOf(','));
        if (!fields.containsKey(categoryKey))
        {
          category.getProperty(".pyReportColumnKey").addMessage("pyInvalidColumnSelected");
        }
        else
        {
          columnsUsed.add(categoryKey);
        }
        newFuncPropCombos.add(categoryKeyCombo);
      }
    }

    Iterator series = seriesProp.iterator();
    while (series.hasNext())
    {
     ClipboardPage seriesName = ((ClipboardProperty)series.next()).getPageValue();
     if (seriesName.hasMessages()) 
     {  
       continue;  
     }      
     String seriesNameKey = seriesName.getString(".pyReportColumnKey");
     // A series item has its own column only for pie charts or for an XY series divided by a
     // property; a "constant" series has no item key to check.
     if (isNonCategorizedChart(type) || (isXYChart(type) && (seriesName.getString(".pyValueType").equals("property"))))
     {
       // indexOf and lastIndexOf return -1 on an empty key and substring(-1, -1) would throw, so
       // an empty key yields an empty combo.
       String newSeriesNameKeyCombo = seriesNameKey.isEmpty() ? "" : seriesNameKey.substring(seriesNameKey.indexOf(','), seriesNameKey.lastIndexOf(','));
       if (!fields.containsKey(seriesNameKey))
       {
         seriesName.getProperty(".pyReportColumnKey").addMessage("pyInvalidColumnSelected"); 
       }
       else if (columnsUsed.contains(seriesNameKey))
       {
         seriesName.getProperty(".pyReportColumnKey").addMessage("pyDuplicateColumn");
       }
	   else if (newFuncPropCombos.contains(newSeriesNameKeyCombo))
	   {
	     seriesName.getProperty(".pyReportColumnKey").addMessage("pyDuplicateColumn");  
	   }
       else
       {
         // Blank keys and ",," are not recorded, so empty items cannot make later entries look
         // like duplicates.
         if (! seriesNameKey.isEmpty() && !seriesNameKey.trim().equals(",,"))
         {
           columnsUsed.add(seriesNameKey);
           newFuncPropCombos.add(newSeriesNameKeyCombo);
         }
       }
     }
     ClipboardProperty seriesValueProp = seriesName.getProperty(".pyValues");
     // Only the first value of each series is validated.
     ClipboardPage seriesValue = seriesValueProp.getPageValue(1);
     String newKeyCombo = seriesValue.getString(".pyAggregationFunction") + "," + seriesValue.getString(".pyValueProperty");
     String valueColumnKey = seriesValue.getString(".pyReportColumnKey");
     if (valueColumnKey.isEmpty())
     {
       seriesValue.getProperty(".pyReportColumnKey").addMessage("pyInvalidColumnSelected");
       continue;
     }
     else if (!fields.containsKey(valueColumnKey))
     {
       seriesValue.getProperty(".pyReportColumnKey").addMessage("pyInvalidColumnSelected");
       continue;
     }
	 else if (columnsUsed.contains(valueColumnKey))
	 {
	   seriesValue.getProperty(".pyReportColumnKey").addMessage("pyDuplicateColumn");
	   continue;
	 }
	 else if (newFuncPropCombos.contains(newKeyCombo))
	 {
	   seriesValue.getProperty(".pyReportColumnKey").addMessage("pyDuplicateCombination");
	   continue;
	 }
	 // Recorded only after passing every check, so later entries are compared against it: a second
	 // series with the same full key gets pyDuplicateColumn, and one with the same function and
	 // property at another height gets pyDuplicateCombination.
	 columnsUsed.add(valueColumnKey);
	 newFuncPropCombos.add(newKeyCombo);
    }
  }
  
  /**
   * Pie and gauge charts expect exactly one series; more than one adds a message on the data page.
   * XY charts need at least one category and one series. For an empty list the message is placed
   * on the key property of the entry reached through getPageValue(1).
   */
  private static void validateSeriesAndCategorySize(ClipboardPage chart)
  {
    String type = (chart.getString(".pyType")).toLowerCase();
    ClipboardProperty seriesProp = chart.getPage(".pyData").getProperty(".pySeries1");
    ClipboardProperty categoriesProp = chart.getPage(".pyData").getProperty(".pyCategories");
    if (isNonCategorizedChart(type) || isGaugeChart(type))
    {
      if (seriesProp.size() < 1)
      {
        seriesProp.getPageValue(1).getProperty(".pyReportColumnKey").addMessage("pyInvalidColumnSelected");
        seriesProp.getPageValue(1).getProperty(".pyValues").getPageValue(1).getProperty(".pyReportColumnKey").addMessage("pyInvalidColumnSelected");
      }
      else if (seriesProp.size() > 1)
      {
        chart.getPage(".pyData").addMessage(".pyInvalidColumnSelected");
      }
    }
    else if (isXYChart(type))
    {
      if (categoriesProp.size() < 1)
      {
        categoriesProp.getPageValue(1).getProperty(".pyReportColumnKey").addMessage("pyInvalidColumnSelected");        
      }
      if (seriesProp.size() < 1)
      {
        seriesProp.getPageValue(1).getProperty(".pyValues").getPageValue(1).getProperty(".pyReportColumnKey").addMessage("pyInvalidColumnSelected");       	
      }
    }
  }
 
  /**
   * Checks gauge color ranges only, and only when automatic coloring is off; at least one range is
   * then required. Each range needs a valid hex color and a numeric lower bound; "between" ranges
   * also need a numeric upper bound strictly above the lower one. Ranges that pass are compared
   * pairwise for overlap, and the list is sorted by lower bound at the end.
   */
  public static void validateColorRanges(ClipboardPage chart)
  {
    String type = (chart.getString(".pyType")).toLowerCase();
    if (isGaugeChart(type))
    {
      ClipboardPage colorsPage = chart.getPage(".pyPresentation").getPage(".pyColors");
      if (colorsPage.getBoolean(".pyAutomaticColorRange"))
      {
        return;
      }
      ClipboardProperty rangesPageList = colorsPage.getProperty(".pyValue");
      if (rangesPageList.size() == 0)
      {
        colorsPage.getProperty(".pyAutomaticColorRange").addMessage("pyAtLeastOneColorRange");
        return;
      }
      
      // Pairs each range page with its parsed bounds so overlap messages can be attached to that
      // page's operand properties.
      class Range
      {
        ClipboardPage page;
        final double MIN;
        final double MAX;
        
        Range(ClipboardPage page, double min, double max)
        {
          this.page = page;
          this.MIN = min;
          this.MAX = max;
        }
      }
      List<Range> ranges = new ArrayList<>(rangesPageList.size());
      
      Iterator rangesIter = rangesPageList.iterator();
      while (rangesIter.hasNext())
      {
        ClipboardPage range = ((ClipboardProperty)rangesIter.next()).getPageValue(); 
        
        ClipboardProperty colorProp = range.getProperty(".pyColor");
        String colorString = colorProp.getStringValue();   
        if (!FUSION_COLOR.matcher(colorString).matches())
        {
          colorProp.addMessage("pzInvalidHexCode");
        }
        
        ClipboardProperty minProp = range.getProperty(".pyRightOperand1");
        String minString = minProp.getStringValue();  
        boolean validMin = true;
        if (!JSON_NUMBER.matcher(minString).matches())
        {
          minProp.addMessage("pyNotAValidNumber");   
          validMin = false;
        }
        
        String operation = range.getProperty(".pyOperation").getStringValue();
        
        if (CHART_CONTROL_COLOR_BETWEEN.equalsIgnoreCase(operation))
        {      
          ClipboardProperty maxProp = range.getProperty(".pyRightOperand2");
          String maxString = maxProp.getStringValue();
          boolean validMax = true;
          if (!JSON_NUMBER.matcher(maxString).matches())
          {
            maxProp.addMessage("pyNotAValidNumber");   
            validMax = false;
          }
          
          if (validMin && validMax)
          {
            double min = Double.parseDouble(minString);
            double max = Double.parseDouble(maxString);
            // Equal bounds are rejected too: 5 to 5 flags both operands with pzValueMustBeGreater
            // and is left out of the overlap check.
            if (max <= min)
            {
              minProp.addMessage("pzValueMustBeGreater");
              maxProp.addMessage("pzValueMustBeGreater");
            }
            else
            {
              ranges.add(new Range(range, min, max));
            }
          }
        }        
      }
      
      // Two ranges overlap when each starts before the other ends; touching ranges such as 0..10
      // and 10..20 do not, since 10 < 10 is false. Containment flags all four bounds; when range1
      // starts first, its upper and range2's lower bound are flagged (0..10 and 5..20 flag 10 and
      // 5); otherwise range1's lower and range2's upper bound are flagged.
      for (int i = 0; i < ranges.size() - 1; i++)
      {
        for (int j = i + 1; j < ranges.size(); j++)
        {
          Range range1 = ranges.get(i);
          Range range2 = ranges.get(j);
          
          if (range2.MIN < range1.MAX && range1.MIN < range2.MAX)
          {
            ClipboardProperty range1Min = range1.page.getProperty(".pyRightOperand1");
            ClipboardProperty range1Max = range1.page.getProperty(".pyRightOperand2");
            ClipboardProperty range2Min = range2.page.getProperty(".pyRightOperand1");
            ClipboardProperty range2Max = range2.page.getProperty(".pyRightOperand2");
            
            if (range1.MIN <= range2.MIN && range2.MAX <= range1.MAX || 
                range2.MIN <= range1.MIN && range1.MAX <= range2.MAX)
            {
              range1Min.addMessage("pyColorRangesCantOverlap");        
              range1Max.addMessage("pyColorRangesCantOverlap");      
              range2Min.addMessage("pyColorRangesCantOverlap");        
              range2Max.addMessage("pyColorRangesCantOverlap");        
            }
            else if (range1.MIN < range2.MIN && range2.MIN < range1.MAX)
            {
              range1Max.addMessage("pyColorRangesCantOverlap");        
              range2Min.addMessage("pyColorRangesCantOverlap");
            }
            else
            {
              range1Min.addMessage("pyColorRangesCantOverlap");        
              range2Max.addMessage("pyColorRangesCantOverlap");
            }
          }
        }
      }
      // Sorting runs even when messages were added above.
      sortColorRanges(chart); 
    } 
  }
  
  /**
   * Takes every range whose lower bound is a valid number out of the list, sorts those by lower
   * bound and appends them again. Ranges with a non-numeric lower bound stay where they are and so
   * end up first: lower bounds "x", "30", "10" become "x", "10", "30".
   */
  public static void sortColorRanges(ClipboardPage chart)
  {
    ClipboardProperty rangesPageList = chart.getPage(".pyPresentation").getPage(".pyColors").getProperty(".pyValue");
    List<ClipboardPage> rangesList = new ArrayList<ClipboardPage>(rangesPageList.size());
    
    Iterator i = rangesPageList.iterator();
    while (i.hasNext())
    {
      ClipboardProperty rangeProp = (ClipboardProperty)i.next();
      ClipboardPage range = rangeProp.getPageValue();
      ClipboardProperty minProp = range.getProperty(".pyRightOperand1");
      String minString = minProp.getStringValue();
      if (!JSON_NUMBER.matcher(minString).matches())
      {
        continue;
      }
      rangesList.add(range);
      rangeProp.removeFromClipboard();
    }
    
    class RangeComparator implements Comparator<ClipboardPage>
    {
      @Override
      public int compare(ClipboardPage o1, ClipboardPage o2) 
      {
        double min1 = o1.getDouble(".pyRightOperand1");
        double min2 = o2.getDouble(".pyRightOperand1");
        // signum maps the difference to -1, 0 or 1; casting the raw difference would truncate 0.5
        // to 0 and treat 1.0 and 1.5 as equal. Collections.sort is stable, so equal lower bounds
        // keep their order.
        return (int)Math.signum(min1 - min2);
      }
    }

    Collections.sort(rangesList, new RangeComparator());
    
    for (ClipboardPage range : rangesList)
    {
      rangesPageList.add(range);
    }
  }
  
  /**
   * Writes the control page back to the chart without updating the report's columns.
   */
  public static void translateChartControlToRDChart(PublicAPI tools)
  {
    ClipboardPage rdPage = Report.determineReportPage(tools, tools.getStepPage(), tools.getParamValue("ReportPage"));
    translateChartControlToRDChart(tools, rdPage, false);
  }
  
  /**
   * Case-insensitive; only "pie" counts.
   */
  public static boolean isNonCategorizedChart(String type)
  {
    type = type.toLowerCase();
    return "pie".equals(type);
  }
  
  /**
   * Case-insensitive; line, area, bar and column are the charts with a category axis plus series.
   */
  public static boolean isXYChart(String type)
  {
    type = type.toLowerCase();
    return "line".equals(type) ||  "area".equals(type) || "bar".equals(type) ||  "column".equals(type);
  }
  
  public static boolean isGaugeChart(String type)
  {
    type = type.toLowerCase();
    return "gauge".equals(type);
  }
  
  /**
   * A series is divided by a property when the first series' .pyValueType is "property";
   * getStringIfPresent keeps this from failing when the property is absent.
   */
  public static boolean isSeriesDivided(ClipboardPage controlPage)
  {
    return "property".equals(controlPage.getPage(".pyData").getProperty(".pySeries1").getPageValue(1).getStringIfPresent(".pyValueType"));
  }
  
  public static void setSeriesDivided(PublicAPI tools)
  {
    ClipboardPage rdPage = Report.determineReportPage(tools, tools.getStepPage(), tools.getParamValue("ReportPage"));
    setSeriesDivided(tools,rdPage,tools.getParameterPage().getAsBoolean("SeriesDivided"));
  }
  
  /**
   * Dividing removes series from the last down to 2, so removing one never shifts the index of the
   * next one to remove, and marks the first series "property". Undividing removes the first
   * series' column key and marks it "constant".
   */
  public static void setSeriesDivided(PublicAPI tools, ClipboardPage rdPage, boolean seriesDivided)
  {
    ClipboardPage controlPage = rdPage.getPage(".pyUI").getPage(".pyChartControl");
    ClipboardProperty seriesListProp = controlPage.getPage(".pyData").getProperty(".pySeries1");
    String valueType;
    if (seriesDivided)
    {
      int numberOfSeries = seriesListProp.size();
      for (int i = numberOfSeries; i > 1; i--)
      {
        removeSeries(tools,rdPage,i);
      }
      valueType = "property";
    }
    else
    {
      seriesListProp.getPageValue(1).remove(".pyReportColumnKey");
      valueType = "constant";
    }
    seriesListProp.getPageValue(1).putString(".pyValueType",valueType);
  }
  
  /**
   * Order: title, types, optional report column update, axes, colors, formatting. Axes read
   * .pyGraphType from the chart page, so types come first; updateReportColumns can rewrite control
   * column keys to the new function, and the axis step re-reads the field map afterwards, so the
   * report update must precede it.
   */
  public static void translateChartControlToRDChart(PublicAPI tools, ClipboardPage rdPage, boolean updateReport)
  {
    ClipboardPage chartPage = rdPage.getPage(".pyUI").getPage(".pyChart");
    ClipboardPage controlPage = rdPage.getPage(".pyUI").getPage(".pyChartControl");
    chartPage.putString(".pyTitle",controlPage.getString(".pyTitle"));
    translateControlToRDTypes(chartPage,controlPage);
    if (updateReport)
    {
      updateReportColumns(tools, rdPage, controlPage);
    }
    translateChartControlDataToRDAxes(tools,rdPage,chartPage,controlPage);
    translateControlColorsToRD(tools, chartPage,controlPage);
    ReportChartFormat.copyColumnFormatting(tools, rdPage);
  }
  
  private static void translateControlColorsToRD(PublicAPI tools, ClipboardPage chartPage, ClipboardPage controlPage)
  {
    translateCondColorRange(tools,chartPage,controlPage);
  }
  
  /**
   * The colors page is copied first because validateColorRanges sorts the control's range list in
   * place; the copy's list is put back at the end so the control page keeps the user's order, and
   * its messages are cleared. For gauges, the chart's BETWEEN ranges are replaced by the control
   * ranges that passed validation, unless automatic coloring is on.
   */
  private static void translateCondColorRange(PublicAPI tools, ClipboardPage chartPage, ClipboardPage controlPage)
  {
    ClipboardProperty colorRange = chartPage.getProperty(".pyCondColorRange");
    ClipboardPage colorsPage = controlPage.getPage(".pyPresentation").getPage(".pyColors");
    ClipboardPage tempColorPage = colorsPage.copy();
    String type = controlPage.getString(".pyType");
    validateColorRanges(controlPage);
    Iterator values = colorsPage.getProperty(".pyValue").iterator();
    if (isGaugeChart(type))
    {
      Iterator colorRangeIter = colorRange.iterator();
      while (colorRangeIter.hasNext())
      {
        ClipboardProperty colorProp = (ClipboardProperty)colorRangeIter.next();
        ClipboardPage rdColor = colorProp.getPageValue();
        // Only BETWEEN ranges are removed; chart ranges with any other condition are kept.
        if (rdColor.getString(".pyCondition").equalsIgnoreCase("BETWEEN"))
        {
          colorProp.removeFromClipboard();
        }
      }
      
      if (!colorsPage.getBoolean(".pyAutomaticColorRange"))
      {
        while (values.hasNext())
        {
          ClipboardPage controlColor = ((ClipboardProperty)values.next()).getPageValue();
          // Ranges with validation messages are not written; the others become FGColor pages with
          // the condition uppercased, for example "between" stored as "BETWEEN".
          if (!controlColor.hasMessages())
          {
            ClipboardPage newColor = tools.createPage("Embed-ReportGraph-FGColor", "");
            newColor.putString(".pyColor",controlColor.getString(".pyColor"));
            newColor.putString(".pyCondition",controlColor.getString(".pyOperation").toUpperCase());
            newColor.putString(".pyValue",controlColor.getString(".pyRightOperand1"));
            newColor.putString(".pyMaxValue",controlColor.getString(".pyRightOperand2"));
            colorRange.add(newColor);
          } 
        }          
      } 
    }
    // Puts back the unsorted range list captured before validation.
    colorsPage.put(".pyValue", tempColorPage.getProperty(".pyValue"));
    controlPage.clearMessages();
    tempColorPage.removeFromClipboard();
  }
  
  /**
   * Reverse of translateRDToChartControlTypes: gauge subtypes get their stored names (halfdial to
   * Angular3, horizontalled to HorizontalLED) or proper case; line reversestep becomes reverseStep
   * and curved becomes curve; otherwise "100" becomes "100%"; subtypes of types other than bar,
   * column and area are proper-cased. The graph type is always proper-cased.
   */
  private static void translateControlToRDTypes(ClipboardPage rdChartPage, ClipboardPage controlPage)
  {
    String type = (controlPage.getString(".pyType")).toLowerCase();
    String subType = (controlPage.getString(".pySubType")).toLowerCase();
    if (isGaugeChart(type))
    {
      if ("270degreearch".equals(subType))
      {
        subType = "Angular1";
      }
      else if ("speedometer".equals(subType))
      {
        subType = "Angular2";
      }
      else if ("halfdial".equals(subType))
      {
        subType = "Angular3";
      }
      else if ("halfarch".equals(subType))
      {
        subType = "Angular4";
      }
      else if ("dial".equals(subType))
      {
        subType = "Angular5";
      }
      else if ("horizontalled".equals(subType))
      {
        subType = "HorizontalLED";
      }
      else if ("verticalled".equals(subType))
      {
        subType = "VerticalLED";
      }
      else
      {
        subType = StringUtils.toProperCase(subType);
      }
    }
    else if ("line".equals(type))
    {
      if ("reversestep".equals(subType))
      {
        subType = "reverseStep";
      }
      else if ("curved".equals(subType))
      {
        subType = "curve";
      }
    }
    else if ("100".equals(subType))
    {
      subType = "100%";
    }
    else if (!"bar".equals(type) && !"column".equals(type) && !"area".equals(type))
    {
      subType = StringUtils.toProperCase(subType);
    }
    rdChartPage.putString(".pyGraphType",StringUtils.toProperCase(type));
    rdChartPage.putString(".pySubType",subType);
  }
  
  /**
   * Rebuilds both chart axes from the control page: each list is removed and fetched again so it
   * starts empty, and .pyReportDataUnavailable is reset before controlDataItemToRDAxis can set it
   * again. Pie takes its category from the series item and its data from the value, and its name
   * and value fields from their property names. A divided XY series adds its item as a second
   * category axis; otherwise each series' first value becomes a data axis. Gauge uses only the
   * first value.
   */
  private static void translateChartControlDataToRDAxes( PublicAPI tools, ClipboardPage rdPage, ClipboardPage rdChartPage, ClipboardPage controlPage)
  {
    String chartType = rdChartPage.getString(".pyGraphType").toLowerCase();
    ClipboardProperty categoryAxes = rdChartPage.getProperty(".pyCategoryAxis");
    ClipboardProperty dataAxes =  rdChartPage.getProperty(".pyDataAxis");
    ClipboardProperty controlCategories = controlPage.getPage(".pyData").getProperty(".pyCategories");
    ClipboardProperty controlSeries = controlPage.getPage(".pyData").getProperty(".pySeries1");
    Map<String, Map<String, String>> mapOfFields = Report.mapOfFields(rdPage, true);
    rdChartPage.remove(".pyDataAxis");
    dataAxes  = rdChartPage.getProperty(".pyDataAxis");
    rdChartPage.remove(".pyCategoryAxis");
    categoryAxes = rdChartPage.getProperty(".pyCategoryAxis");
    rdChartPage.putString(".pyReportDataUnavailable", "false");
    if (isNonCategorizedChart(chartType))
    {
      ClipboardPage series = controlSeries.getPageValue(1);
      ClipboardPage value = series.getProperty(".pyValues").getPageValue(1);
      categoryAxes.add(controlDataItemToRDAxis(tools, mapOfFields, series, rdChartPage));
      dataAxes.add(controlDataItemToRDAxis(tools, mapOfFields, value, rdChartPage));
      // Field names drop parentheses and dots: ".Emp(2).Salary" becomes "Emp_2Salary".
      rdChartPage.getPage(".pyPie").putString(".pyNameField", replaceParenthesesWithUnderscore(categoryAxes.getPageValue(1).getString(".pyPropertyName")));
      rdChartPage.getPage(".pyPie").putString(".pyField",replaceParenthesesWithUnderscore(dataAxes.getPageValue(1).getString(".pyPropertyName")));
    }
    else if (isXYChart(chartType))
    {
      categoryAxes.add(controlDataItemToRDAxis(tools, mapOfFields, controlCategories.getPageValue(1), rdChartPage));
      if ((controlSeries.size() == 1) && (controlSeries.getPageValue(1).getString(".pyValueType").equals("property")))
      {
        ClipboardPage series = controlSeries.getPageValue(1);
        ClipboardPage value = series.getProperty(".pyValues").getPageValue(1);
        categoryAxes.add(controlDataItemToRDAxis(tools, mapOfFields, series, rdChartPage));
        dataAxes.add(controlDataItemToRDAxis(tools, mapOfFields, value, rdChartPage));
      }
      else
      {
        Iterator controlSeriesIter = controlSeries.iterator();
        while (controlSeriesIter.hasNext())
        {
          ClipboardPage series = ((ClipboardProperty)controlSeriesIter.next()).getPageValue();
          ClipboardPage value = series.getProperty(".pyValues").getPageValue(1);
          dataAxes.add(controlDataItemToRDAxis(tools, mapOfFields, value, rdChartPage));
        }    
      }
    }
    else if (isGaugeChart(chartType))
    {
      ClipboardPage series = controlSeries.getPageValue(1);
      ClipboardPage value = series.getProperty(".pyValues").getPageValue(1);
      dataAxes.add(controlDataItemToRDAxis(tools, mapOfFields, value, rdChartPage));
    }

    updateDataReferences(tools, rdChartPage, categoryAxes, dataAxes);
  }

  /**
   * The group axis list mirrors the category axes and the data axis list mirrors the data axes,
   * both on the first page of the .pyXY lists.
   */
  private static void updateDataReferences( PublicAPI tools, ClipboardPage chartPage, ClipboardProperty categoryAxes, ClipboardProperty dataAxes)
  {
    ClipboardPage groupAxis = chartPage.getPage(".pyXY").getProperty(".pyGroupAxis").getPageValue(1);
    updateAxisList(tools, ".pyGroupAxisList", groupAxis, categoryAxes);
    ClipboardPage dataAxis = chartPage.getPage(".pyXY").getProperty(".pyDataAxis").getPageValue(1);
    updateAxisList(tools, ".pyDataAxisList", dataAxis, dataAxes);  
  }

  /**
   * Removes the list and rebuilds it with one XY axis page per source page, in source order.
   */
  private static void updateAxisList(PublicAPI tools, String axisListReference, ClipboardPage listParentPage, ClipboardProperty sourceProperty)
  {
    listParentPage.remove(axisListReference);
    ClipboardProperty axisList = listParentPage.getProperty(axisListReference);
    Iterator axesIterator = sourceProperty.iterator();
    while (axesIterator.hasNext())
    {
      ClipboardPage page = ((ClipboardProperty)axesIterator.next()).getPageValue();
      axisList.add(createXYAxisPage(tools,page));
    }
  }
  
  /**
   * The XY field index is taken from the axis .pyHeight, the column position also used in the
   * column key.
   */
  private static ClipboardPage createXYAxisPage(PublicAPI tools, ClipboardPage page)
  {
    ClipboardPage temp = tools.createPage("Embed-ReportGraph-XY-Axis", "");
    temp.putString(".pyDataType", page.getString(".pyDataType"));
    temp.putString(".pyDisplayFieldName", page.getString(".pyLabel"));
    temp.putString(".pyFieldIndex",      page.getString(".pyHeight"));
    temp.putString(".pyFieldName"      , replaceParenthesesWithUnderscore(page.getString(".pyPropertyName")));
    return temp;
  }
  
  private static String replaceParenthesesWithUnderscore(String text)
  {
    return text.replaceAll("[(]", "_").replaceAll("[).]", "");
  }
  
  /**
   * When the key is a report field, the field's type, property, label, sort settings and height
   * are copied; a non-empty function marks an aggregated column (AVG also copies its count
   * property), while an empty function copies the group order instead. An unknown key returns a
   * page without this data.
   */
  private static ClipboardPage controlDataItemToRDAxis(PublicAPI tools, Map<String, Map<String, String>> fields, ClipboardPage itemPage, ClipboardPage rdChartPage)
  {
    ClipboardPage page = tools.createPage("Embed-ReportGraph-Axis", "");
    String reportColumnKey = itemPage.getString(".pyReportColumnKey");
    if(fields.containsKey(reportColumnKey))
    {
      Map<String, String> field = fields.get(reportColumnKey);
      String function = field.get(".pyFunction");
      page.putString(".pyDataType", field.get(".pyDataType"));
      page.putString(".pyTargetProperty", field.get(".pyTargetProperty"));
      page.putString(".pyPropertyName", field.get(".pyPropertyName"));
      page.putString(".pyLabel", field.get(".pyLabel"));
      page.putString(".pySortOrder", field.get(".pySortOrder"));
      page.putString(".pySortType", field.get(".pySortType"));
      page.putString(".pyHeight", field.get(".pyHeight"));
      if (!"".equals(function))
      {
        page.putString(".pyFunction", function );
        if("avg".equalsIgnoreCase(function))
        {
          page.putString(".pyAvgCntPropertyName", field.get(".pyAvgCntPropertyName"));
        }
      }
      else 
      {
        page.putString(".pyGroupOrder", field.get(".pyGroupOrder"));
      }
    }
    // Marks report data unavailable when the key is blank or ",," or when the item's aggregation
    // function differs from the key's first part, for example item function "SUM" with key
    // "COUNT,Amount,3".
    if(reportColumnKey == null || reportColumnKey.isEmpty() || reportColumnKey.equals(",,") || !itemPage.getString(".pyAggregationFunction").equals(reportColumnKey.substring(0,reportColumnKey.indexOf(','))))
    {
      rdChartPage.putString(".pyReportDataUnavailable", "true");
    }
    return page;
  }
  
  /**
   * Applies function changes from every category, every series item and each series' first value
   * to the report's .pyUIFields, then re-sorts columns after aggregation and cleans up column
   * sorting.
   */
  private static void updateReportColumns(PublicAPI tools, ClipboardPage rdPage, ClipboardPage chartControl)
  {
    Map<String, Map<String, String>> mapOfFields = Report.mapOfFields(rdPage,true);
    ClipboardProperty uiFields = rdPage.getPage(".pyUI").getPage(".pyBody").getProperty(".pyUIFields");
    ClipboardPage data = chartControl.getPage(".pyData");
    Iterator<ClipboardProperty> categoriesIter = data.getProperty(".pyCategories").iterator();
    while (categoriesIter.hasNext())
    {
      ClipboardPage page = categoriesIter.next().getPageValue();
      String originalKey = page.getString(".pyReportColumnKey");
      updateReportFieldsFromChartConfiguration(uiFields, page.getString(".pyAggregationFunction"),originalKey,mapOfFields, page, tools);
    }
    Iterator<ClipboardProperty> series1Iter = data.getProperty(".pySeries1").iterator();
    while (series1Iter.hasNext())
    {
      ClipboardPage page = series1Iter.next().getPageValue();
      String newFunction = page.getString(".pyAggregationFunction");
      String originalKey = page.getString(".pyReportColumnKey");
      updateReportFieldsFromChartConfiguration(uiFields, newFunction, originalKey, mapOfFields, page, tools);
      ClipboardPage value = page.getProperty(".pyValues").getPageValue(1);
      String valueNewFunction = value.getString(".pyAggregationFunction");
      String valueOriginalKey = value.getString((".pyReportColumnKey"));
      updateReportFieldsFromChartConfiguration(uiFields, valueNewFunction, valueOriginalKey, mapOfFields, value, tools);
    }
    ReportColumn.sortColumnsAfterAggregation(rdPage);
    Report.cleanupColumnSorting(rdPage);
  }
  
  /**
   * Blank keys and ",," are skipped. This runs only from validateAndTranslate after validation
   * left no messages, so a non-blank key is expected to be in the map. On a function change,
   * .pyHeight is used as the 1-based .pyUIFields index, the function is stored uppercased, sorting
   * and formatting are reset, and the item key is rewritten: "COUNT,Amount,3" with new function
   * "sum" becomes "sum,Amount,3".
   */
  private static void updateReportFieldsFromChartConfiguration(ClipboardProperty uiFields, String newFunction, String originalKey, Map<String, Map<String, String>> mapOfFields, ClipboardPage originalPage, PublicAPI tools)
  {
    if ((originalKey == null) || (originalKey.isEmpty()) || (originalKey.equals(",,")))
    {
      return;
    }
    Map<String, String> field = mapOfFields.get(originalKey);
    String originalFunction = field.get(".pyFunction");
    if (!newFunction.equals(originalFunction))
    {
      int index = Integer.parseInt(field.get(".pyHeight"));
      ClipboardPage page = uiFields.getPageValue(index);
      page.putString(".pyFunction", newFunction.toUpperCase());
      page.putString(".pySortOrder", "");
      page.putString(".pySortType", "");
      ReportColumnFormat.setFormatForColumn(tools, page,"");
      originalPage.putString(".pyReportColumnKey", newFunction + originalKey.substring(originalKey.indexOf(",")));
    }
  }
  
  /**
   * Builds the title as the localized type followed by the subtype in parentheses. Compound
   * subtypes use spaced captions ("halfdial" gives "half dial"), subtypes ending in "led" are
   * localized without lowercasing, and any other subtype is localized from its stored value and
   * lowercased.
   */
  private static void setChartTitle(PublicAPI tools, ClipboardPage chart)
  {
    String type = chart.getString(".pyType");
    String subType = chart.getString(".pySubType");
    if ("100".equals(subType))
    {
      subType = tools.getLocalizedTextForString("pyCaption","100%").toLowerCase();
    }
    else if ("reversestep".equalsIgnoreCase(subType))
    {
      subType = tools.getLocalizedTextForString("pyCaption","reverse step").toLowerCase();
    }
    else if ("270degreearch".equalsIgnoreCase(subType))
    {
      subType = tools.getLocalizedTextForString("pyCaption","270 degree arch").toLowerCase();
    }
    else if ("halfdial".equalsIgnoreCase(subType))
    {
      subType = tools.getLocalizedTextForString("pyCaption","half dial").toLowerCase();
    }
    else if ("halfarch".equalsIgnoreCase(subType))
    {
      subType = tools.getLocalizedTextForString("pyCaption","half arch").toLowerCase();
    }
    else if (subType.toLowerCase().endsWith("led"))
    {
      subType = tools.getLocalizedTextForString("pyCaption",subType);  
    }
    else
    { 
      subType = tools.getLocalizedTextForString("pyCaption",chart.getString(".pySubType")).toLowerCase();
    }
    // The type caption is localized from the stored .pyType, replacing the value read at the top.
    type = tools.getLocalizedTextForString("pyCaption", chart.getString(".pyType"));
    chart.putString(".pyChartTitle",type + " (" + subType + ")");
  }
  
  /**
   * The icon path is "webwb/pzChartControl" + type + subtype + ".png" with both parts
   * proper-cased; compound gauge and line subtypes get inner capitals, so gauge halfdial gives
   * "webwb/pzChartControlGaugeHalfDial.png".
   */
  private static void setChartIcon(PublicAPI tools, ClipboardPage chart)
  {
    String type = StringUtils.toProperCase(chart.getString(".pyType"));
    String subType = StringUtils.toProperCase(chart.getString(".pySubType"));
    if ("Gauge".equals(type))
    {
      if ("270Degreearch".equals(subType))
      {
        subType = "270DegreeArch";
      }
      else if("Halfarch".equals(subType))
      {
        subType = "HalfArch";
      }
      else if("Halfdial".equals(subType))
      {
        subType = "HalfDial";
      }
      else if("Horizontalled".equals(subType))
      {
        subType = "HorizontalLED";
      }
      else if("Verticalled".equals(subType))
      {
        subType = "VerticalLED";
      }     
    }
    else if("Line".equals(type) && "Reversestep".equals(subType))
    {
      subType = "ReverseStep";
    }
    chart.putString(".pzChartIcon","webwb/pzChartControl" + type + subType + ".png");
  }
  
  /*
   * sets the .pyChartTitle and .pzChartIcon values on the chart control page
   */
  private static void updateChartDisplayTitleAndIconForUI(PublicAPI tools, ClipboardPage chart)
  {
    setChartTitle(tools,chart);
    setChartIcon(tools,chart);
  }
  
  /* 
   * applies the type and subtype parameters to the report's chart
   */
  public static void updateChartTypes(PublicAPI tools)
  {
    ClipboardPage rdPage = Report.determineReportPage(tools, tools.getStepPage(), tools.getParamValue("ReportPage"));
    String type = tools.getParamValue("Type");
    String subType = tools.getParamValue("SubType");
    updateChartTypes(tools,rdPage,type, subType,tools.getParamValue("ReportPage"));
  }
  
  /**
   * The old type is read before being overwritten so the color cleanup can detect leaving a gauge.
   * The new types go to the chart, the pzSetChartType model is applied with "type" and "subtype"
   * parameters, the legend is set, the control page is rebuilt from the chart, which clears it,
   * and the axes are rebuilt from that fresh control page before the title and icon are refreshed.
   */
  public static void updateChartTypes(PublicAPI tools, ClipboardPage rdPage, String type, String subType, String reportReference)
  {
    ClipboardPage rdChart = rdPage.getPage(".pyUI").getPage(".pyChart");
    ClipboardPage controlPage = rdPage.getPage(".pyUI").getPage(".pyChartControl");
    String originalType = controlPage.getString(".pyType");
    controlPage.putString(".pyType",type);
    controlPage.putString(".pySubType",subType);
    cleanUpChartControlOnChartSwitch(controlPage, rdChart,originalType,type);
    translateControlToRDTypes(rdChart,controlPage);
    tools.putParamValue("type",rdChart.getString(".pyGraphType"));
    tools.putParamValue("subtype",rdChart.getString(".pySubType"));
    tools.applyModel(rdChart, null,"pzSetChartType");
    smartToggleLegend(rdChart,controlPage);
    translateRDToChartControl(tools,rdPage,reportReference);
    translateChartControlDataToRDAxes(tools,rdPage,rdChart,controlPage);
    updateChartDisplayTitleAndIconForUI(tools,rdPage.getPage(".pyUI").getPage(".pyChartControl"));
  }
  
  /**
   * Leaving a gauge for another type removes the color ranges from both the control page and the
   * chart; no other switch changes them.
   */
  private static void cleanUpChartControlOnChartSwitch(ClipboardPage controlPage, ClipboardPage chartPage, String originalType, String newType)
  {
    ClipboardPage colors = controlPage.getPage(".pyPresentation").getPage(".pyColors");
    if (isGaugeChart(originalType) && !isGaugeChart(newType))
    {
      colors.remove(".pyValue");
      chartPage.remove(".pyCondColorRange");
    }
  }
  
  /**
   * The legend is on for XY and pie charts and off for gauges and any other type.
   */
  private static void smartToggleLegend(ClipboardPage chartPage, ClipboardPage chartControlPage)
  {
    String type = chartControlPage.getString(".pyType");
    if (isXYChart(type) || isNonCategorizedChart(type))
    {
      chartPage.putString(".pyLegendEnable","true");
    }
    else
    {
      chartPage.putString(".pyLegendEnable","false");
    }    
  }
    
  /**
   * The backup page is cleared before copying so properties from an earlier backup cannot remain.
   */
  private static void setChartBackup(PublicAPI tools, ClipboardPage rdPage)
  {
    ClipboardPage rdChartPage = rdPage.getPage(".pyUI").getPage(".pyChart");
    ClipboardPage rdChartPageTemp = rdPage.getPage(".pyUI").getPage(".pyChartTempCopy");
    rdChartPageTemp.clear();
    rdChartPageTemp.putAll(rdChartPage);
  }
  
  /**
   * getIfPresent avoids creating an empty backup; without one the chart is left unchanged.
   */
  private static void restoreChartBackup(PublicAPI tools, ClipboardPage rdPage)
  {
    ClipboardPage rdChartPage = rdPage.getPage(".pyUI").getPage(".pyChart");
    ClipboardProperty rdChartPageTempProp = rdPage.getPage(".pyUI").getIfPresent(".pyChartTempCopy");
    if (rdChartPageTempProp != null)
    {
      ClipboardPage rdChartPageTemp = rdChartPageTempProp.getPageValue();
      rdChartPage.clear();
      rdChartPage.putAll(rdChartPageTemp);
    }   
  }
  
  /*
   * delete the chart backup from the clipboard
   */
  
  private static void deleteChartBackup(ClipboardPage rdPage)
  {
    rdPage.getPage(".pyUI").remove(".pyChartTempCopy");
  }
   
  /*
   * true for gauge charts other than the thermometer and cylinder subtypes
   */
  
  public static boolean showGaugePresentation(ClipboardPage chartPage)
  {
    // The thermometer and cylinder names are compared case-sensitively against the stored subtype.
    String subType = chartPage.getString(".pySubType");
    return (isGaugeChart(chartPage.getString(".pyType")) && (!subType.equals("thermometer") && (!subType.equals("cylinder"))));
  }
 
  /**
   * removes chart axes that no longer match a report column and sets the invalidation flags
   * @param tools
   * @param rdPage
   * @param originalFieldKey
   * @param newFieldKey = newFunction + "," + propertyName + "," + index
   */
  public static void updateChartAndSetDisplayFlags(PublicAPI tools, ClipboardPage rdPage, String originalFieldKey, String newFieldKey)
  {
    // The new function is the first comma-separated part of newFieldKey; a key starting with a
    // comma gives an empty function, which skips the rewrite branch below. Nothing happens for a
    // disabled chart; otherwise the invalid flag is reset and every axis entry whose key is no
    // longer a report field, or which repeats a data column already used, is removed along with
    // its matching XY list entry.
    ClipboardPage chartPage = rdPage.getPage(".pyUI").getPage(".pyChart");
    String newFunction = newFieldKey.split(",")[0];
    boolean isSupported = SUPPORTED_EXPRESS_CHARTS.matcher(chartPage.getString(".pyGraphType")).matches();
    if(!chartPage.getBoolean(".pyEnableChart"))
    {
      return;
    }
    Map<String, Map<String, String>> fieldMap = Report.mapOfFields(rdPage, true);
    HashSet<String> columnKeysUsedByChart = new HashSet<String>();
    String[] axes = new String[]{ ".pyCategoryAxis", ".pyDataAxis"};
    rdPage.getPage(".pyUI").getPage(".pyChart").putString(".pyChartIsInvalid","false");
    /*
     * inspect each axis and remove the columns that are no longer valid
     */
    for(String axis : axes)
    {
      ClipboardProperty axisProp = chartPage.getProperty(axis);
      Iterator<ClipboardProperty> columnIter = axisProp.iterator();
      // axisCounter is the 1-based position of the current entry among entries kept so far, so it
      // stays the matching XY list index after earlier removals.
      int axisCounter = 1;
      while(columnIter.hasNext())
      {
        ClipboardProperty individualAxis = columnIter.next();
        ClipboardPage individualAxisPage = individualAxis.getPageValue();
        String axisKey = individualAxisPage.getString(".pyFunction") + "," + individualAxisPage.getString(".pyTargetProperty") + "," + individualAxisPage.getString(".pyHeight");
        /*
         * If column is still found in report and in chart and chart configuration isn't duplicating columns, move to the
         * next property
         */
        if (!(fieldMap.containsKey(axisKey) && 
             (!axis.equals(".pyDataAxis") || !columnKeysUsedByChart.contains(axisKey))))
        {
          if(axis.equals(".pyDataAxis"))
          {
            /*
             * the column's aggregation was changed; keep the axis if the new key is a valid,
             * numeric aggregated column not yet used by the chart
             */
            if(axisKey.equals(originalFieldKey) && !newFunction.isEmpty())
            {
              individualAxisPage.putString(".pyFunction",newFunction);
              axisKey =  newFieldKey;
              if (fieldMap.containsKey(axisKey) && ReportColumn.isNumericAndAggregated(fieldMap.get(axisKey).get(".pyDataType"),newFunction) && !columnKeysUsedByChart.contains(axisKey))
              {
                axisCounter++;
                columnKeysUsedByChart.add(axisKey);
                continue;
              }
            }
            // Formats shift with positions: removing entry 1 of 3 gives entry 3 entry 2's format
            // and entry 2 entry 1's; removing entry 2 of 3 gives entry 3 entry 2's format.
            if (axisCounter <= 2 && axisProp.size() > 2)
            {
              axisProp.getPageValue(3).putPage(".pyFieldFormat",axisProp.getPageValue(2).getPage(".pyFieldFormat"));
            }
            if (axisCounter == 1 && axisProp.size() > 1)
            {
              axisProp.getPageValue(2).putPage(".pyFieldFormat",individualAxisPage.getPage(".pyFieldFormat"));
            }
            chartPage.getPage(".pyXY").getProperty(".pyDataAxis").getPageValue(1).getProperty(".pyDataAxisList").remove(axisCounter);
          }
          else if(axis.equals(".pyCategoryAxis"))
          {
            chartPage.getPage(".pyXY").getProperty(".pyGroupAxis").getPageValue(1).getProperty(".pyGroupAxisList").remove(axisCounter);
          }
          individualAxis.removeFromClipboard();
          // For an unsupported chart type one removed column removes the whole chart and ends the
          // walk.
          if (!isSupported)
          {
            removeChart(rdPage);
            return;
          }
          // An emptied axis sets the invalid flag, which through setChartInvalidatedFlag also
          // disables the chart.
          if (axisProp.isEmpty())
          {
            setChartInvalidatedFlag(rdPage,true);
          }
        }
        else
        {
        	axisCounter++;
        	columnKeysUsedByChart.add(axisKey);
        }
      }
    }
  }
  
  /**
   * Reads .pyChartIsInvalid as a boolean from the chart page.
   */
  public static boolean getChartInvalidatedFlag(ClipboardPage rdPage)
  {
    return rdPage.getPage(".pyUI").getPage(".pyChart").getBoolean(".pyChartIsInvalid");
  }
  
  /**
   * Enable is written as the inverse of invalid: marking the chart invalid disables it and
   * clearing the mark enables it.
   */
  public static void setChartInvalidatedFlag(ClipboardPage rdPage, boolean isInvalid)
  {
    ClipboardPage chartPage = rdPage.getPage(".pyUI").getPage(".pyChart");
    chartPage.putString(".pyChartIsInvalid",Boolean.toString(isInvalid));
    chartPage.putString(".pyEnableChart",Boolean.toString(!isInvalid));
  }
  
  /**
   * .pzDesignMode is saved before the clear and written back after it, so it is the only value
   * kept.
   */
  private static void clearChartData(ClipboardPage rdPage)
  {
    ClipboardPage chartPage = rdPage.getPage(".pyUI").getPage(".pyChart");
    String pzDesignMode = chartPage.getString(".pzDesignMode");
    chartPage.clear();
    chartPage.putString(".pzDesignMode", pzDesignMode);
  }
  
  /**
   * On save a chart that is marked invalid or not enabled is removed entirely, including its
   * backup.
   */
  public static void onRDSave(PublicAPI tools, ClipboardPage rdPage)
  {
    if(getChartInvalidatedFlag(rdPage) || !rdPage.getPage(".pyUI").getPage(".pyChart").getBoolean(".pyEnableChart"))
    {
      removeChart(rdPage);
    }
  }
  
  /*
   * updates the aggregation page fields DataType, ValueProperty and Function from the selected column
   */
  public static void pickColumnFromDropdown(PublicAPI tools)
  {
    ClipboardPage rdPage = Report.determineReportPage(tools,tools.getStepPage(), tools.getParamValue("ReportPage"));
    // A missing or non-numeric SeriesIndex leaves -1, so the step page is used as the target
    // instead of a series.
    int seriesIndex = -1;
    try
    {
      seriesIndex = Integer.parseInt(tools.getParamValue("SeriesIndex"));
    }
    catch (NumberFormatException e)
    { }
    ClipboardPage targetPage;
    if (seriesIndex > 0)
    {
      targetPage = rdPage.getPage(".pyUI").getPage(".pyChartControl").getPage(".pyData").getProperty(".pySeries1").getPageValue(seriesIndex);
    }
    else
    {
      targetPage = tools.getStepPage();
    }
    pickColumnFromDropdown(tools, targetPage, rdPage, tools.getParamValue("ReportPage"));
  }
  
  /**
   * Fills the first value's function, data type and property from its selected column. A column
   * with no function, or a MIN or MAX over a type other than integer, decimal or double, gets
   * COUNT: MAX of a date becomes COUNT, SUM of a decimal stays SUM. An unknown key leaves the page
   * unchanged and an empty key clears all three fields.
   */
  public static void pickColumnFromDropdown(PublicAPI tools, ClipboardPage currentPage, ClipboardPage rdPage, String reportReference)
  {
    Map<String, Map<String, String>> mapOfFields = Report.mapOfFields(rdPage, true);
    ClipboardPage valuePage = currentPage.getProperty(".pyValues").getPageValue(1);
    String reportKey = valuePage.getString(".pyReportColumnKey");
    if(! reportKey.isEmpty())
    {
      Map<String, String> field = mapOfFields.get(reportKey);
      if(field != null)
      {
        String dataType = field.get(".pyDataType").toLowerCase();
        String function = field.get(".pyFunction").toLowerCase();
        if(function.isEmpty() || ((function.equals("min") || function.equals("max")) && !dataType.equals("integer") && !dataType.equals("decimal") && !dataType.equals("double")))
        {
          valuePage.putString(".pyAggregationFunction","COUNT");
        }
        else
        {
          valuePage.putString(".pyAggregationFunction",field.get(".pyFunction"));
        }
        valuePage.putString(".pyDataType", field.get(".pyDataType"));
        valuePage.putString(".pyValueProperty",field.get(".pyTargetProperty"));
      }
    }
    else
    {
      valuePage.putString(".pyDataType", "");
      valuePage.putString(".pyValueProperty","");
      valuePage.putString(".pyAggregationFunction","");
    }
  }
  
  /*
   * update index for chart reference
   */
   public static void updateChartFieldReferences(ClipboardPage rdPage)
   {
     // The field map here is read with false and looked up by function and target property only,
     // without height; a matching entry refreshes the axis .pyHeight from its .pxListSubscript,
     // and axes with no match keep theirs.
     ClipboardPage chart = rdPage.getPage(".pyUI").getPage(".pyChart");
     Map<String, Map<String, String>> mapOfFields = Report.mapOfFields(rdPage, false);
     String[] axes = new String[]{".pyCategoryAxis",".pyDataAxis"};
     for (int i = 0; i < axes.length; i++) 
     {
       Iterator<ClipboardProperty> axis = chart.getProperty(axes[i]).iterator();
       while (axis.hasNext()) {
         ClipboardPage axisPage = axis.next().getPageValue();
         Map <String, String> field = mapOfFields.get(axisPage.getString(".pyFunction") + "," +  axisPage.getString(".pyTargetProperty"));
         if(field != null)
         {
           axisPage.putString(".pyHeight", field.get(".pxListSubscript"));
         }
       }
     }
   }
   
   /**
    * True when the graph type matches the pie pattern, whole and ignoring case.
    */
   public static boolean isChartSupportedByNewGeneration(ClipboardPage chart)
   {
     return SUPPORTED_RD_NEW_CHART_GENERATION.matcher(chart.getString(".pyGraphType")).matches();
   }
}
