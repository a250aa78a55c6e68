/*
 * Turns a list of report result rows and a chart configuration page into a pivot table for
 * charting, written to the pzChartData property beside the results. generate reads the chart type,
 * axis counts, limit, data types, sort order and an optional date window from the config. It then
 * aggregates each data axis value into cells keyed by series (rows) and category (columns), using
 * COUNT, SUM, MIN, MAX or AVG, and skips rows whose bucketed category date falls outside the
 * window. createIntermediatePage then writes pxColumns, filling gaps between date buckets, and
 * writes pxRows and pxSecRows, each with one pySummaryCount entry per column in column order. All
 * working state lives in instance fields that generate assigns, so the private helpers assume
 * generate has already run its setup steps.
 */
package com.lanritec.belvarex.priv.desktop.reporting;

import com.lanritec.ibm.icu.math.BigDecimal;
import edu.emory.mathcs.backport.java.util.Arrays;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Holds one results list and one config page; each generate call recomputes every derived field
 * from the config before it reads any result row.
 */
public class FusionChartDataGeneration
{
  public static final String COPYRIGHT = "Copyright (c) 2012  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: FusionChartDataGeneration.java 0 2019-10-10 14:59:43Z - $");
  private static final LogHelper oLog = new LogHelper(FusionChartDataGeneration.class);

  /**
   * Sentinel category key that collects every category beyond the configured limit; the comparator
   * sorts it after real keys, and fillCategories writes it out as an empty category name.
   */
  private final static String OTHER = "@@_FusionChartDataGeneration_@@_other_@@";


  //Stack Rank (Rows) Data or Pages
  private final ClipboardProperty cpResults;

  //Stack Rank (Config)
  private final ClipboardPage pgConfig;

  //This will be assigned a page in generate function (pzChartData)
  private ClipboardProperty cpRows;
  /**
   * The pxSecRows page list under pzChartData, which receives the rows for secondary data axis
   * series; generate assigns it together with cpRows and cpColumns.
   */
  private ClipboardProperty cpSecRows;

  //This will be assigned a page in generate function (pzChartData)
  private ClipboardProperty cpColumns;

  //This will be assigned in generate function
  private String strCategoryProperty;
  /**
   * Property path written on each output row to carry its series name; it is .pyLabel unless the
   * config has two category axes.
   */
  private String strSeriesProperty;

  //This will be assigned in generate function
  private int nCategoryAxisCount;
  /**
   * Sizes of the .pyDataAxis and .pySecDataAxis lists. Any secondary axis switches off the
   * category limit, and two or more primary axes make each output row look up its UI column index.
   */
  private int nDataAxisCount;
  private int nSecDataAxisCount;

  /**
   * Value of .pyGraphType, matched case-insensitively to detect single-series charts and the chart
   * types that ignore the limit.
   */
  private String strChartType;

  //This will be the output pzChartData
  private ClipboardProperty cpIntermediate;

  /**
   * Maximum number of distinct categories before new ones fold into OTHER; 0 means no limit.
   */
  private int nLimit;


  //HashMap<String Pivot, Object[] {String Class(for column), Integer Column-Index, bool OtherGroup}>
  private Map mapCols; /*HashMap<String, Object[]>*/

  //HashMap<String key, Object[] {String Class(for row), HashMap<String Category, Object[] {Object Value(could be String, Integer, Double), Double Count, Double Sum}>, Integer Row-Index}>
  private Map mapRows; /*HashMap<String, Object[]>*/
  /**
   * Same layout as mapRows, but for series from .pySecDataAxis; always a HashMap, so its insertion
   * index in slot [2] gives the output order.
   */
  private Map mapSecRows; /*HashMap<String, Object[]>*/

  /**
   * Parsed from the .pyDataType of the first and second category axes, and TEXT when that axis is
   * absent; they choose the comparator logic and the date parse and format patterns.
   */
  private DataType categoryDataType;
  private DataType seriesDataType;

  /**
   * Bucketing unit for date categories, or null when the categories are not dates, the chart is
   * single-series, the scale is not DateTime or the unit is not recognised.
   */
  private String strCategoryDateTimeUnits;
  /**
   * Window bounds taken from the configured start date. For a descending category sort the two are
   * swapped, so the start is the later date; a null start turns off both filtering and gap
   * filling.
   */
  private Date intervalStartDate;
  private Date intervalEndDate;


  /**
   * Coarse value types that decide how category keys compare and whether combineData aggregates
   * numbers or just keeps the latest value.
   */
  enum DataType {DOUBLE, INTEGER, DATE, TIME, DATETIME, TEXT, BOOLEAN};

  /**
   * Orders map keys by their string form read as the given type. OTHER goes last and empty keys
   * just before it in ascending order; desc negates the whole result, so in descending maps OTHER
   * and empty keys come first.
   */
  class DataTypeComparator implements java.util.Comparator {

    final DataType type;
    final boolean desc;


    public DataTypeComparator(DataType type, boolean desc) {
      this.type = type;
      this.desc = desc;
    }

    public DataTypeComparator() {
      this(null, false);
    }


    /**
     * Example with INTEGER: "10" against "9" gives a positive result because the numbers are
     * compared, whereas TEXT gives a negative one since '1' sorts before '9'. Date types parse
     * both strings with parseDate and compare the resulting Dates.
     */
    public int compareInternal(Object aO1, Object aO2) {
      String str1 = aO1.toString();
      String str2 = aO2.toString();
      // Two empty keys are equal; this is tested first so the later empty-key tests only ever see
      // one empty side.
      if (str1.length() == 0 && str2.length() == 0) return 0;
      if (str1.equals(OTHER) && str2.equals(OTHER)) return 0;
      if (str1.equals(OTHER)) return 1;
      if (str2.equals(OTHER)) return -1;
      // Empty keys sort after every real value but before OTHER, which the tests above have
      // already handled.
      if (str1.length() == 0) return 1;
      if (str2.length() == 0) return -1;

      switch (type) {
        case DATE:
        case DATETIME:
        case TIME:
          return FusionChartDataGeneration.parseDate(str1, type).
          compareTo(FusionChartDataGeneration.parseDate(str2, type));
        case INTEGER:
          return Integer.parseInt(str1) - Integer.parseInt(str2);
        case DOUBLE:
          return Double.compare(Double.parseDouble(str1), Double.parseDouble(str2));
        default:
          return str1.compareTo(str2);
      }
    }


    public int compare(Object aO1, Object aO2) {
      if (type == null) return 1;

      int ret = compareInternal(aO1, aO2);

      return desc ? -ret : ret;
    }
  }


  public FusionChartDataGeneration(ClipboardProperty cpResults, ClipboardProperty cpConfig) {
    // get a handle to the pxResults properties and pages
    this.cpResults = cpResults;
    // Only the page value of the config property is kept.
    pgConfig = cpConfig.getPageValue();
  }

  public FusionChartDataGeneration(ClipboardProperty cpResults, ClipboardPage pgConfig) {
    // get a handle to the pxResults properties and pages
    this.cpResults = cpResults;
    this.pgConfig = pgConfig;
  }

  /**
   * Finds the results property through the page: the text after the last dot of the page reference
   * is looked up as a property of the page's parent property.
   */
  public FusionChartDataGeneration(ClipboardPage pgResults, ClipboardPage pgConfig) {
    String propName = pgResults.getReference();
    propName = propName.substring(propName.lastIndexOf(".") + 1);
    this.cpResults = pgResults.getParentProperty().getProperty(propName);
    this.pgConfig = pgConfig;
  }

  /**
   * The limit applies only with no secondary axis and for chart types other than gauge, spark,
   * bubble and map. A blank .pyLimitValue also gives 0 (no limit), and a non-numeric value throws
   * NumberFormatException.
   */
  private int getLimit() {
    if (nSecDataAxisCount > 0 ||
        strChartType.equalsIgnoreCase("GAUGE") || strChartType.equalsIgnoreCase("SPARK") ||
        strChartType.equalsIgnoreCase("BUBBLE") || strChartType.equalsIgnoreCase("MAP")) { return 0; }

    String strLimit = pgConfig.getProperty(".pyLimitValue").toString();
    return (strLimit != null && strLimit.length() > 0) ? Integer.parseInt(strLimit) : 0;
  }

  /**
   * Single-series charts count as uniform, and otherwise a blank .pyXY.pyUniformMinor defaults to
   * true. When it is false, getSeriesName appends the category to each series key, so every
   * category gets its own series.
   */
  private boolean isUniformMinorGroup() {
    if (isSingleSeries()) return true;

    String strUniformMinor = pgConfig.getProperty(".pyXY.pyUniformMinor").toString();
    if (strUniformMinor.length() == 0) return true;
    return (strUniformMinor.equalsIgnoreCase("true"));
  }

  private String getChartType() {
    return pgConfig.getProperty(".pyGraphType").toString();
  }

  /**
   * Returns -1 for DESC, 1 for ASC and 0 for unsorted. Text, boolean or absent categories always
   * give 0, so they keep first-seen order.
   */
  private int getCategorySortType() {
    if ((nCategoryAxisCount == 0) || (categoryDataType == DataType.TEXT) || (categoryDataType == DataType.BOOLEAN)) return 0;

    String strSortType = pgConfig.getProperty(".pyCategoryAxis(1).pySortType").toString();
    if (strSortType.equalsIgnoreCase("DESC")) return -1;
    return (strSortType.equalsIgnoreCase("ASC")) ? 1 : 0;
  }

  /**
   * Only a second category axis can supply a series sort; with fewer axes the series stay
   * unsorted.
   */
  private int getSeriesSortType() {
    if ((seriesDataType == DataType.TEXT) || (seriesDataType == DataType.BOOLEAN)) return 0;

    String strSortType = "";
    if (nCategoryAxisCount == 2) {
      strSortType = pgConfig.getProperty(".pyCategoryAxis(2).pySortType").toString();
    }

    if (strSortType.equalsIgnoreCase("DESC")) return -1;
    return (strSortType.equalsIgnoreCase("ASC")) ? 1 : 0;
  }

  private DataType getCategoryDataType() {
    if (nCategoryAxisCount == 0) return DataType.TEXT;
    return normalizeDataType(pgConfig.getProperty(".pyCategoryAxis(1).pyDataType").toString());
  }

  private DataType getSeriesDataType() {
    if (nCategoryAxisCount == 2) return normalizeDataType(pgConfig.getProperty(".pyCategoryAxis(2).pyDatatype").toString());
    return DataType.TEXT;
  }

  /**
   * Only date-typed categories on multi-series charts with a DateTime scale get bucketed. An
   * unrecognised unit gives null, which turns off bucketing, the window and gap filling.
   */
  private String getDateTimeUnits(DataType dataType) {
    boolean bIsDateDataType = (dataType == DataType.DATE || dataType == DataType.DATETIME || dataType == DataType.TIME);

    if (!(bIsDateDataType) || isSingleSeries()) return null;

    //else
    String strAxisScale = pgConfig.getProperty(".pyXY.pyGroupAxis(1).pyAxisScale").toString();
    String strAxisUnit = pgConfig.getProperty(".pyXY.pyGroupAxis(1).pyAxisDateTimeUnit").toString();

    if (strAxisScale.equalsIgnoreCase("DateTime")) {
      if (strAxisUnit.equalsIgnoreCase("hours")  ||
          strAxisUnit.equalsIgnoreCase("days")   ||
          strAxisUnit.equalsIgnoreCase("months") ||
          strAxisUnit.equalsIgnoreCase("quarters") ||
          strAxisUnit.equalsIgnoreCase("weeks") ||
          strAxisUnit.equalsIgnoreCase("years")
          ) {}
      else strAxisUnit = "";
      return (strAxisUnit.length() == 0) ? null : strAxisUnit;
    }
    return null;
  }

  /**
   * Resolves the window anchor from .pyStartDate. It may be a literal, a Page.Prop reference, a
   * param.Name reference or a symbolic value that ContentBuilder expands; a blank or unparsable
   * value gives null, which means no window.
   */
  private Date getIntervalDate() {
    String strAxisScale = pgConfig.getProperty(".pyXY.pyGroupAxis(1).pyAxisScale").toString();

    // Only a DateTime scale on a multi-series chart can define a window.
    if (!strAxisScale.equalsIgnoreCase("Datetime") || isSingleSeries()) return null;

    String strDate = pgConfig.getProperty(".pyXY.pyGroupAxis(1).pyStartDate").toString().trim();
    PRThread thread = ThreadContainer.get();
    PublicAPI tools = thread.getPublicAPI();
    // A dotted value that is not a param reference and does not contain GMT is read as a page path
    // plus a property; values containing GMT are kept as literal dates.
    if (!strDate.toLowerCase().startsWith("param.")
        && strDate.indexOf(".") != -1 && !strDate.contains("GMT")) {
      String clipboardPagePath = strDate.substring(0, strDate.lastIndexOf("."));
      // The property part keeps its leading dot, so "Page.Start" splits into path "Page" and
      // property ".Start".
      String dateProperty = strDate.substring(strDate.lastIndexOf("."), strDate.length());
      if (!StringUtils.isBlank(clipboardPagePath) && !(StringUtils.isBlank(dateProperty))) {
        ClipboardPage clipboardPage = tools.findPage(clipboardPagePath, true);
        strDate = clipboardPage.getString(dateProperty);
      }
    }
    if (strDate.equals(""))
      return null;
    else if (strDate.toLowerCase().startsWith("param.")) {
      // Strips the six-character "param." prefix; when the parameter value is blank, the default
      // declared on the report definition is used instead.
      String paramName = strDate.substring(6);
      String strParamValue = tools.getParamValue(paramName);
      if (StringUtils.isBlank(strParamValue)) {
        strDate = getParamDefaultValue(tools, paramName);
      }
      else {
        strDate = strParamValue;
      }
    }
    if (ContentBuilder.isSymbolic(strDate)) {
      strDate = ContentBuilder.getStartDate(strDate, false, false);
    }
    if (StringUtils.isBlank(strDate)) {
      return null;
    }
    Date date = null;
    try {
      date = tools.getDateTimeUtils().parseDateTimeString(strDate);
    } catch (Exception e) {
      // A parse failure is logged and treated as no window, so chart generation carries on without
      // one.
      oLog.error(e);
      return null;
    }
    return date;
  }

  /**
   * Searches the report parameters on the primary page by name; returns an empty string when none
   * matches, which getIntervalDate then treats as no window.
   */
  private String getParamDefaultValue(PublicAPI tools, String strParamName) {
    String paramValue = "";
    ClipboardProperty actionParams = tools.getPrimaryPage().getProperty(".pyReportDefinition.pyParameters");
    ClipboardPage paramProp;
    String paramName;
    // Clipboard lists are indexed from 1, so i runs from 1 to size inclusive.
    for (int i =1; i <= actionParams.size(); i++ ) {
      paramProp = actionParams.getPageValue(i);
      paramName = paramProp.getString(".pyParametersParamName");
      if (strParamName.equals(paramName)) {
        paramValue = paramProp.getString(".pyParametersParamDefaultValue");
        break;
      }
    }
    return paramValue;
  }

  /**
   * Snaps the anchor to the start of its unit and, only when the direction is previous, steps back
   * count units. Example: months, previous, count 3, with an anchor mid-month, gives the 1st of
   * the month three months earlier.
   */
  private Date getIntervalStartDate() {
    Date dtDate = getIntervalDate();
    // Without a bucketing unit there is no window, so rows are never filtered by time.
    if (dtDate == null || strCategoryDateTimeUnits == null)return null;

    Calendar cal = normalizeDateCal(dtDate, strCategoryDateTimeUnits, categoryDataType);
    if (cal == null) return null;

    if (getIntervalDateDirection().equals("previous")) {
      for (int i = getIntervalDateCount(); i > 0; i--)
        cal = decrementDate(cal, strCategoryDateTimeUnits);
    }

    return cal.getTime();
  }

  /**
   * Mirror of getIntervalStartDate that steps forward only when the direction is next. In the
   * previous-3-months example the window therefore ends on the 1st of the anchor's month.
   */
  private Date getIntervalEndDate() {
    Date dtDate = getIntervalDate();
    if (dtDate == null || strCategoryDateTimeUnits == null) return null;

    Calendar cal = normalizeDateCal(dtDate, strCategoryDateTimeUnits, categoryDataType);
    if (cal == null) return null;

    if (getIntervalDateDirection().equals("next")) {
      for (int i = getIntervalDateCount(); i > 0; i--)
        cal = incrementDate(cal, strCategoryDateTimeUnits);
    }

    return cal.getTime();
  }

  private String getIntervalDateDirection() {
    return pgConfig.getProperty(".pyXY.pyGroupAxis(1).pyDateDirection").toString().trim();
  }

  /**
   * Parsed as an integer; a blank count throws NumberFormatException, but it is only read when the
   * direction matches.
   */
  private int getIntervalDateCount() {
    return Integer.parseInt(pgConfig.getProperty(".pyXY.pyGroupAxis(1).pyDateCount").toString().trim());
  }

  /**
   * These chart types draw a single series, which turns off date bucketing and the window and
   * forces uniform minor grouping.
   */
  private boolean isSingleSeries() {
    return (
        strChartType.equalsIgnoreCase("PIE") ||
        strChartType.equalsIgnoreCase("FUNNEL") ||
        strChartType.equalsIgnoreCase("PYRAMID") ||
        strChartType.equalsIgnoreCase("GAUGE") ||
        strChartType.equalsIgnoreCase("MAP")
    );
  }

  /**
   * With no category axis every row falls into one category, and output columns write its name to
   * .pyLabel.
   */
  private String getCategoryPropertyName() {
    if (nCategoryAxisCount == 0) return ".pyLabel";
    return pgConfig.getProperty(".pyCategoryAxis(1).pyPropertyName").toString();
  }

  private String getSeriesPropertyName() {
    if (nCategoryAxisCount == 2) return pgConfig.getProperty(".pyCategoryAxis(2).pyPropertyName").toString();
    return ".pyLabel"; // Defaulted to this if nCategoryAxisCount is not 2
  }

  private int getCategoryAxisCount() {
    return pgConfig.getProperty(".pyCategoryAxis").size();
  }

  private int getDataAxisCount() {
    return pgConfig.getProperty(".pyDataAxis").size();
  }

  private int getSecDataAxisCount() {
    return pgConfig.getProperty(".pySecDataAxis").size();
  }

  /**
   * Case-insensitive mapping of configured type names. Anything unrecognised, blank included,
   * becomes TEXT, which makes combineData keep the latest value instead of aggregating.
   */
  private DataType normalizeDataType(String strDataType) {
    if (strDataType.equalsIgnoreCase("INTEGER")) return DataType.INTEGER;
    else if (
        strDataType.equalsIgnoreCase("NUMERIC") ||
            strDataType.equalsIgnoreCase("DOUBLE") ||
            strDataType.equalsIgnoreCase("DECIMAL")
    ) return DataType.DOUBLE;
    else if (
        strDataType.equalsIgnoreCase("DATE TIME") ||
            strDataType.equalsIgnoreCase("DATETIME")
    ) return DataType.DATETIME;
    else if (strDataType.equalsIgnoreCase("TIMEOFDAY")) return DataType.TIME;
    else if (strDataType.equalsIgnoreCase("DATE")) return DataType.DATE;
    else if (
        strDataType.equalsIgnoreCase("TRUEFALSE") ||
            strDataType.equalsIgnoreCase("TRUE FALSE")
    ) return DataType.BOOLEAN;

    return DataType.TEXT;
  }

  /**
   * Order matters: the chart type and axis counts must be set before getLimit, isSingleSeries and
   * the type getters run, and the data type and units before the interval dates, because those
   * helpers read these fields.
   */
  public ClipboardProperty generate() {

    //find the chart type
    strChartType = getChartType();
    nCategoryAxisCount = getCategoryAxisCount();
    nDataAxisCount = getDataAxisCount();
    nSecDataAxisCount = getSecDataAxisCount();

    //find the category pivot and others
    strCategoryProperty = getCategoryPropertyName();
    strSeriesProperty = getSeriesPropertyName();

    //reset the outgoing properties
    cpIntermediate = null;
    // Cleared before the maps and output lists are rebuilt for this run.
    cpRows = null;
    cpColumns = null;

    //check the limit
    nLimit = getLimit();


    //find the data type of category
    categoryDataType = getCategoryDataType();

    //find the data type of series
    seriesDataType = getSeriesDataType();

    //find the datatimeunits
    strCategoryDateTimeUnits = getDateTimeUnits(categoryDataType);

    //intervals
    if (getCategorySortType() == -1) {
      // For a descending sort the bounds are swapped, so intervalStartDate is the later bound and
      // both the filter and gap filling walk backwards.
      intervalStartDate = getIntervalEndDate();
      intervalEndDate = getIntervalStartDate();
    }
    else {
      intervalStartDate = getIntervalStartDate();
      intervalEndDate = getIntervalEndDate();
    }

    // Categories use a TreeMap with the type-aware comparator when sorted, or a HashMap whose
    // stored insertion index later restores first-seen order.
    switch (getCategorySortType()) {
      case -1:
        mapCols = new TreeMap(new DataTypeComparator(categoryDataType, true));
        break;

      case 0:
        mapCols = new HashMap();
        break;

      case 1:
        mapCols = new TreeMap(new DataTypeComparator(categoryDataType, false));
        break;
    }

    // Series maps follow the same scheme, driven by the sort of the second category axis.
    switch (getSeriesSortType()) {
      case -1:
        mapRows = new TreeMap(new DataTypeComparator(seriesDataType, true));
        break;

      case 0:
        mapRows = new HashMap();
        break;

      case 1:
        mapRows = new TreeMap(new DataTypeComparator(seriesDataType, false));
        break;
    }

    // Secondary series are never sorted; only their insertion index orders them.
    mapSecRows = new HashMap();

    //Intermediate table format
    cpIntermediate = cpResults.getParentPage().getProperty("pzChartData");
    // pzChartData is a property of the page that holds the results, and it carries the pxRows,
    // pxSecRows and pxColumns lists.
    cpRows = cpIntermediate.getProperty("pxRows");
    cpSecRows = cpIntermediate.getProperty("pxSecRows");
    cpColumns = cpIntermediate.getProperty("pxColumns");

    //Create intermediate rows, columns and countMap
    Iterator itResults = cpResults.iterator();
    while (itResults.hasNext()) {
      ClipboardProperty cpResultRow = (ClipboardProperty)itResults.next();

      Date catDate = null;
      // Each row's category is bucketed to the unit before the comparison, so a mid-month
      // timestamp with months compares as the 1st of that month.
      if (intervalStartDate != null) {
        String strRowCatProperty = cpResultRow.getProperty(strCategoryProperty).toString();
        catDate = parseDate(normalizeDate(strRowCatProperty, strCategoryDateTimeUnits, categoryDataType), categoryDataType);
      }

      //Filter by date intervals
      if (
          intervalStartDate != null &&
              (
                  catDate == null ||
                      intervalStartDate == null ||
                      intervalEndDate == null ||
                      (getCategorySortType() >= 0) &&
                          (catDate.compareTo(intervalStartDate) < 0 || catDate.compareTo(intervalEndDate) > 0) ||
                      (getCategorySortType() == -1) &&
                          (catDate.compareTo(intervalStartDate) > 0 || catDate.compareTo(intervalEndDate) < 0))
          ) continue;

      // Rows whose category date could not be bucketed or whose bucket lies outside the inclusive
      // window were skipped by the continue above; with no window every row reaches this call.
      processResultRow(cpResultRow);
    }

    //Create data
    createIntermediatePage();

    // Returns the same pzChartData property, which now holds the filled lists.
    return cpIntermediate;
  }

  /**
   * First writes one pxColumns entry per category in final order, inserting missing date buckets
   * between neighbours and padding the window edges. It then writes one row per series whose
   * pySummaryCount list lines up, index by index, with that column order.
   */
  private void createIntermediatePage() {
    String strTemp = "";
    Object[] itr = mapCols.keySet().toArray();
    // Unsorted categories are ordered by the insertion index in slot [1], which restores
    // first-seen order.
    if (getCategorySortType() == 0) {
      final Map cats = mapCols;
      Arrays.sort(itr, new java.util.Comparator() {
        @Override
        public int compare(Object aO1, Object aO2) {
          int i1 = (Integer)((Object[])cats.get(aO1))[1];
          int i2 = (Integer)((Object[])cats.get(aO2))[1];
          return i1-i2;
        }
      });
    }

    String strClass = "";
    for (Object cc : itr) {
      // Before the first category, if it lies at or after the window start (at or before it when
      // descending), the seed is set one unit before the start so fillCategories generates the
      // start bucket itself. Example with days, a start on the 1st and a first key on the 3rd:
      // fill emits the 1st, 2nd and 3rd.
      if (strTemp.equals("") && intervalStartDate != null &&
          (
              (getCategorySortType() >= 0) && intervalStartDate.compareTo(parseDate((String)cc, categoryDataType)) <= 0 ||
                  (getCategorySortType() == -1) && intervalStartDate.compareTo(parseDate((String)cc, categoryDataType)) >= 0
          )) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(intervalStartDate);

        if (getCategorySortType() >= 0) cal = decrementDate(cal, strCategoryDateTimeUnits);
        else cal = incrementDate(cal, strCategoryDateTimeUnits);
        strTemp = formatDate(cal.getTime(), categoryDataType);
      }

      // Each call emits the columns after the previous key up to and including this key, then
      // returns this key as the next seed; strClass keeps the last category's class for the
      // trailing fill.
      strTemp = fillCategories(strTemp, (String)cc, (String)((Object[])mapCols.get(cc))[0]);
      strClass = (String)((Object[])mapCols.get(cc))[0];
    }


    // With no categories at all, the seed becomes one unit before the window start, so the end
    // padding below still emits the whole window.
    if (intervalStartDate != null && (strTemp.equals("") || strTemp == null)) {
      Calendar cal = Calendar.getInstance();
      cal.setTime(intervalStartDate);

      cal = decrementDate(cal, strCategoryDateTimeUnits);
      strTemp = formatDate(cal.getTime(), categoryDataType);
    }

    // If the last emitted bucket stops short of the window end, columns are added up to the end,
    // so a windowed chart spans its whole window.
    if (intervalStartDate != null) {
      Date eDate = parseDate(strTemp, categoryDataType);
      if (
          (getCategorySortType() >= 0) && eDate.compareTo(intervalEndDate) < 0 ||
              (getCategorySortType() == -1) && eDate.compareTo(intervalEndDate) > 0
          ) {
        strTemp = fillCategories(strTemp, formatDate(intervalEndDate, categoryDataType), strClass);
      }
    }

    // Gap filling adds keys to mapCols, so the key array is rebuilt to include them; unsorted
    // categories are ordered again by insertion index.
    if (itr.length != mapCols.size()) {
      itr = mapCols.keySet().toArray();
      if (getCategorySortType() == 0) {
        final Map cats = mapCols;
        Arrays.sort(itr, new java.util.Comparator() {
          @Override
          public int compare(Object aO1, Object aO2) {
            int i1 = (Integer)((Object[])cats.get(aO1))[1];
            int i2 = (Integer)((Object[])cats.get(aO2))[1];
            return i1-i2;
          }
        });
      }
    }

    // Series keys for the primary and secondary rows, ordered by the insertion index in slot [2]
    // when the series are unsorted.
    Object[] itr2 = mapRows.keySet().toArray();
    Object[] itr3 = mapSecRows.keySet().toArray();

    if (getSeriesSortType() == 0) {
      final Map cats = mapRows;
      Arrays.sort(itr2, new java.util.Comparator() {
        @Override
        public int compare(Object aO1, Object aO2) {
          int i1 = (Integer)((Object[])cats.get(aO1))[2];
          int i2 = (Integer)((Object[])cats.get(aO2))[2];
          return i1-i2;
        }
      });

      final Map cats2 = mapSecRows;
      Arrays.sort(itr3, new java.util.Comparator() {
        @Override
        public int compare(Object aO1, Object aO2) {
          int i1 = (Integer)((Object[])cats2.get(aO1))[2];
          int i2 = (Integer)((Object[])cats2.get(aO2))[2];
          return i1-i2;
        }
      });
    }

    String setAsZeroDataAxis = "false";
    // Pass 0 writes primary series to pxRows, and pass 1 writes secondary series to pxSecRows.
    for (int i = 0; i < 2; i++) {
      Object[] tempItr = (i == 0) ? itr2 : itr3;
      ClipboardProperty tempRows = (i == 0) ? cpRows : cpSecRows;
      Map tempMap = (i == 0) ? mapRows : mapSecRows;

      // Position of the series within its list, counted from 1 and used as the data axis index
      // when picking the UI column.
      int index = 1;
      for (Object cc : tempItr) {
        ClipboardProperty cpNewRow = tempRows.getPropertyValue(- 1);

        String strSeriesName = (String)cc;
        // Removes the "_@@_" suffix added by findOrCreateSeries; for example the key "SUM_@@_2" is
        // written as "SUM".
        int nSep = strSeriesName.indexOf("_@@_");
        if (nSep > -1) strSeriesName = strSeriesName.substring(0, nSep);

        setProperty(cpNewRow.getPageValue(), strSeriesProperty, strSeriesName);
        // Decides for each series whether a missing cell is written as "0" or left blank.
        setAsZeroDataAxis = isSetAsZeroForDataAxis(strSeriesName, i);
        // With several primary axes each row records the UI column of its axis; with one axis,
        // every row uses column 1.
        if (nDataAxisCount >= 2)
          cpNewRow.getPageValue().putString(".pyColumnIndex", getColumnIndexForDataAxis(index));
        else
          cpNewRow.getPageValue().putString(".pyColumnIndex", "1");
        HashMap mapRowCols = (HashMap)((Object[])tempMap.get((String)cc))[1];
        cpNewRow.getPageValue().putString(".pxObjClass", (String)((Object[])tempMap.get((String)cc))[0]);
        // Writes one value per category in the same order as pxColumns, so cells line up by
        // position with the columns.
        for (Object dc : itr) {
          Object[] arr = (Object[])mapRowCols.get(dc);
          //If setAsZeroForDataAxis.equalsIgnoreCase("True") and its null then considering the value as "0" or else considering blank
          if (arr == null || arr[0] == null){
            if(setAsZeroDataAxis.equalsIgnoreCase("true"))
              cpNewRow.getProperty(".pySummaryCount").add("0");
            else
              cpNewRow.getProperty(".pySummaryCount").add("");
          }
          else
            cpNewRow.getProperty(".pySummaryCount").add(String.valueOf(arr[0]));
        }
        index++;
      }
    }
  }

  /**
   * Matches the data axis by function and target property against .pyUIFields on the .pyBody page
   * of the config's parent, and returns that field's list position; it falls back to "1" when
   * nothing matches.
   */
  private String getColumnIndexForDataAxis(int dataAxisIndex) {
    // Find the UI field that corresponds to this data axis.
    // Return its index in the UI.
    ClipboardPage axis = pgConfig.getProperty(".pyDataAxis").getPageValue(dataAxisIndex);
    String function = axis.getString(".pyFunction");
    String targetProperty = axis.getString(".pyTargetProperty");
    Iterator<ClipboardProperty> i = pgConfig.getParentPage().getPage(".pyBody").getProperty(".pyUIFields").iterator();
    while(i.hasNext()) {
      ClipboardPage p = i.next().getPageValue();
      if((function.equals(p.getString(".pyFunction"))) && (targetProperty.equals(p.getString(".pyFieldName")))) {
        return String.valueOf(p.getParentProperty().indexOf());
      }
    }
    return "1"; // something went wrong, default the values in the 1st column.
  }

  /**
   * Returns the pyMissingsAsZero flag as a string. Line, area and line-spark charts use the flag
   * of data axis i+1, counting any non-blank value other than false as true. Dual-axis combos use
   * axis 2's flag for secondary series only, single-axis combos use axis 1's flag for series whose
   * label matches a data axis drawn as a line, and other charts return false.
   */
  private String isSetAsZeroForDataAxis(String strSeriesName, int i) {
    String setAsZeroDataAxis = "false";
    if (!((pgConfig.getString(".pyGraphType").equalsIgnoreCase("Line")) ||
        (pgConfig.getString(".pyGraphType").equalsIgnoreCase("Area")) ||
        ((pgConfig.getString(".pyGraphType").equalsIgnoreCase("Spark")) && (pgConfig.getString(".pySubType").equalsIgnoreCase("Line"))))) {
      if ((pgConfig.getString(".pyGraphType").equalsIgnoreCase("Combo")) && ((pgConfig.getString(".pySubType").equalsIgnoreCase("DualYAxisClustered")) || (pgConfig.getString(".pySubType").equalsIgnoreCase("DualYAxisStacked")))) {
        if (i == 0) {
        }
        else
          setAsZeroDataAxis = pgConfig.getString(".pyXY.pyDataAxis(2).pyMissingsAsZero");
      }
      else if ((pgConfig.getString(".pyGraphType").equalsIgnoreCase("Combo")) && ((pgConfig.getString(".pySubType").equalsIgnoreCase("SingleYAxisClustered")) || (pgConfig.getString(".pySubType").equalsIgnoreCase("SingleYAxisStacked")))) {
        Iterator dataAxis = pgConfig.getProperty(".pyDataAxis").iterator();
        while (dataAxis.hasNext()) {
          ClipboardProperty eachdataAxis = (ClipboardProperty) dataAxis.next();
          if (eachdataAxis.getProperty(".pyLabel").toString().equalsIgnoreCase(strSeriesName)
              && eachdataAxis.getProperty(".pyChartOutputType").toString().equalsIgnoreCase("Line")) {
            setAsZeroDataAxis = pgConfig.getString(".pyXY.pyDataAxis(1).pyMissingsAsZero");
          }
        }
      }
    }
    else {
      if (!(pgConfig.getString(".pyXY.pyDataAxis(" + (i + 1) + ").pyMissingsAsZero").equals("false")) && (!(pgConfig.getString(".pyXY.pyDataAxis(" + (i + 1) + ").pyMissingsAsZero").equals("")))) {
        setAsZeroDataAxis = "true";
      }
      else {
        setAsZeroDataAxis = "false";
      }
    }

    return setAsZeroDataAxis;
  }

  /**
   * Adds one result row into every data axis that has a property name, on both axes. The category
   * key is resolved once; then each axis finds or creates its series and merges the row's value
   * into the cell for that series and category.
   */
  private void processResultRow(ClipboardProperty cpResultRow) {
    String srtCategory = findOrCreateCategory(cpResultRow);

    //Iterate through each data access and process
    Iterator itDataAccess = null;
    for (int i = 0 ; i < 2; i++) {   /* 0==DataAxis 1==SecDataAxis*/
      itDataAccess = (i == 0) ? pgConfig.getProperty(".pyDataAxis").iterator() : pgConfig.getProperty(".pySecDataAxis").iterator();

      while (itDataAccess.hasNext()) {
        ClipboardProperty cpDataAxis = (ClipboardProperty)itDataAccess.next();
        if (cpDataAxis.getProperty(".pyPropertyName").toString().length() == 0) continue;

        // The axis position lets getSeriesName read that axis's label or function by index.
        String strSeries = findOrCreateSeries(cpResultRow, cpDataAxis.indexOf(), i/* 0==Prim 1==Secondary*/);
        DataType dataType = normalizeDataType(cpDataAxis.getProperty(".pyDataType").toString());
        String strFunction = cpDataAxis.getProperty(".pyFunction").toString();
        ClipboardProperty cpValue = cpResultRow.getProperty(cpDataAxis.getProperty(".pyPropertyName").toString());
        ClipboardProperty cpAvgCnt = null;
        // For averages the row may carry a count property whose value weights this row; without
        // one, the row counts as 1.
        if (strFunction.equalsIgnoreCase("AVG")) {
          String avgCountProperty = cpDataAxis.getProperty(".pyAvgCntPropertyName").toString();
          cpAvgCnt = (avgCountProperty.length() == 0) ? null : cpResultRow.getProperty(cpDataAxis.getProperty(".pyAvgCntPropertyName").toString());
        }

        HashMap mapRowCols = (i == 0) ? (HashMap)((Object[])mapRows.get(strSeries))[1] : (HashMap)((Object[])mapSecRows.get(strSeries))[1];
        Object[] arrExisting = (Object[])mapRowCols.get(srtCategory);

        // A new cell starts as {no value, count 0, sum 0}; slots 1 and 2 are used only by AVG.
        if (arrExisting == null) {
          arrExisting = new Object[]{null, Double.valueOf(0d), Double.valueOf(0d)};
          mapRowCols.put(srtCategory, arrExisting);
        }

        combineData(arrExisting, cpValue.toString(), cpAvgCnt == null ? null : cpAvgCnt.toString(), dataType, strFunction);
      }
    }
  }


  /**
   * Merges one input string into a cell. Blank inputs are ignored, non-numeric types keep the
   * latest value, and numeric types aggregate by function; COUNT adds the input as an integer, so
   * pre-counted rows sum up.
   */
  private void combineData(Object[] arrExisting /* {existing mixed value, existing double count, existing double sum}*/,
                           String strNewValueOrSum, String strNewCount, DataType dataType, String strFunction) {
    boolean bIsCount = (strFunction.equalsIgnoreCase("COUNT") || strFunction.equalsIgnoreCase("COUNTDISTINCT"));
    boolean bIsInteger = (dataType == DataType.INTEGER || bIsCount);
    boolean bIsDouble = (dataType == DataType.DOUBLE);
    boolean wasBlank = false;

    if (strNewValueOrSum.length() == 0) return;


    // Text, date and boolean values are not aggregated: the last non-blank value seen wins.
    if (!(bIsInteger || bIsDouble)) {
      arrExisting[0] = strNewValueOrSum;
      return;
    }

    // wasBlank marks the first numeric input so MIN and MAX take it directly instead of comparing
    // against the zero seed.
    if (arrExisting[0] == null) {
      if (bIsInteger) arrExisting[0] = new Integer(0);
      else arrExisting[0] = new Double(0d);
      // wasBlank marks the first numeric input, so MIN and MAX take it directly rather than
      // comparing it against the zero seed.
      wasBlank = true;
    }

    if (bIsCount) {
      // Counts add the row's count, so rows carrying 3 and 4 give 7.
      arrExisting[0] = (Integer)arrExisting[0] + Integer.parseInt(strNewValueOrSum);
    }
    else if (strFunction.equalsIgnoreCase("MAX")) {
      if (wasBlank) {
        if (bIsInteger) arrExisting[0] = Integer.parseInt(strNewValueOrSum);
        else if (bIsDouble) arrExisting[0] = Double.parseDouble(strNewValueOrSum);
      }
      else if (bIsInteger) {
        arrExisting[0] = Math.max((Integer)arrExisting[0], Integer.parseInt(strNewValueOrSum));
      }
      else if (bIsDouble) {
        arrExisting[0] = Math.max((Double)arrExisting[0], Double.parseDouble(strNewValueOrSum));
      }
    }
    else if (strFunction.equalsIgnoreCase("MIN")) {
      if (wasBlank) {
        if (bIsInteger) arrExisting[0] = Integer.parseInt(strNewValueOrSum);
        else if (bIsDouble) arrExisting[0] = Double.parseDouble(strNewValueOrSum);
      }
      else if (bIsInteger) {
        arrExisting[0] = Math.min((Integer)arrExisting[0], Integer.parseInt(strNewValueOrSum));
      }
      else if (bIsDouble) {
        arrExisting[0] = Math.min((Double)arrExisting[0], Double.parseDouble(strNewValueOrSum));
      }
    }
    else if (strFunction.equalsIgnoreCase("SUM")) {
      if (bIsInteger) {
        arrExisting[0] = (Integer)arrExisting[0] + Integer.parseInt(strNewValueOrSum);
      }
      else if (bIsDouble) {
        arrExisting[0] = (Double)arrExisting[0] + Double.parseDouble(strNewValueOrSum);
      }
    }
    else if (strFunction.equalsIgnoreCase("AVG")) {
      // Example: a sum of 10 with count 2, then a sum of 5 with count 1, gives 15/3 = 5.00. The
      // stored average is rounded half-up to two decimals, while the unrounded sum and count keep
      // accumulating in slots 1 and 2.
      if (bIsInteger || bIsDouble) {
        if (strNewCount == null || strNewCount.length() == 0) strNewCount = "1";
        double dRollingCount = (Double)arrExisting[1];
        dRollingCount = dRollingCount + Double.parseDouble(strNewCount);
        arrExisting[1] = dRollingCount;

        double dRollingSum = (Double)arrExisting[2];
        dRollingSum = dRollingSum + Double.parseDouble(strNewValueOrSum);
        arrExisting[2] = dRollingSum;

        arrExisting[0] = new BigDecimal(dRollingSum/dRollingCount).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
      }
    }
  }

  /**
   * Builds the series key from getSeriesName. On first sight the key is registered with the class
   * of the page holding the series property and the current map size as its insertion index.
   */
  private String findOrCreateSeries(ClipboardProperty cpResultRow, int nDataIndex, int nDataAxis) {
    String strSeriesKey = null;
    //HashMap<String key, Object[] {String Class(for row), HashMap<String Category, Object[] value>, Integer Row-Index}>

    String[] arrSeries = getSeriesName(cpResultRow, nDataIndex, nDataAxis);

    strSeriesKey = arrSeries[0];
    // The suffix keeps same-named series apart: two unlabelled axes with function SUM become
    // "SUM_@@_1" and "SUM_@@_2", and createIntermediatePage strips the suffix again when it writes
    // names.
    if (arrSeries[1] != null) strSeriesKey = strSeriesKey + "_@@_" + arrSeries[1];

    String strRowClass = cpResultRow.getProperty(strSeriesProperty).getParentPage().getClassName();

    if (nDataAxis == 0) {
      if (!mapRows.containsKey(strSeriesKey)) mapRows.put(strSeriesKey, new Object[]{strRowClass, new HashMap(), mapRows.size()});
    }
    else {
      if (!mapSecRows.containsKey(strSeriesKey)) mapSecRows.put(strSeriesKey, new Object[]{strRowClass, new HashMap(), mapSecRows.size()});
    }

    return strSeriesKey;
  }

  /**
   * With two category axes the name is the row's value of the second axis property, suffixed with
   * the category when grouping is not uniform. Otherwise it is the data axis label, or its
   * function when the label is blank, suffixed with the axis index.
   */
  private String[] getSeriesName(ClipboardProperty cpResultRow, int nDataIndex, int nDataAxis) {
    if (nCategoryAxisCount == 2) {
      String strSeriesProp = pgConfig.getProperty(".pyCategoryAxis(2).pyPropertyName").toString();
      String strSeriesName = cpResultRow.getProperty(strSeriesProp).getStringValue();

      if (!isUniformMinorGroup()) return new String[]{strSeriesName, getCategoryName(cpResultRow)};
      return new String[]{strSeriesName, null};
    }
    else if (nDataAxis == 0) {
      String strLabel = pgConfig.getProperty(".pyDataAxis("+ nDataIndex +").pyLabel").toString();
      if (strLabel.length() > 0) return new String[]{strLabel, String.valueOf(nDataIndex)};
      return new String[]{
          pgConfig.getProperty(".pyDataAxis("+ nDataIndex +").pyFunction").toString(),
          String.valueOf(nDataIndex)
      };
    }
    else {
      String strLabel = pgConfig.getProperty(".pySecDataAxis("+ nDataIndex +").pyLabel").toString();
      if (strLabel.length() > 0) return new String[]{strLabel, String.valueOf(nDataIndex)};
      return new String[]{
          pgConfig.getProperty(".pySecDataAxis("+ nDataIndex +").pyFunction").toString(),
          String.valueOf(nDataIndex)
      };
    }
  }

  /**
   * Bucketed to the date unit when one is set, so rows in the same month share one category key.
   */
  private String getCategoryName(ClipboardProperty cpResultRow) {
    if (nCategoryAxisCount == 0) return "Category";

    String strCategory = cpResultRow.getProperty(strCategoryProperty).getStringValue();
    if (strCategoryDateTimeUnits != null) strCategory = normalizeDate(strCategory, strCategoryDateTimeUnits, categoryDataType);

    return strCategory;
  }

  /**
   * Once the limit is reached, any new category folds into OTHER while existing ones keep
   * accumulating. Example: limit 3 with keys A, B, C, D, A gives categories A, B, C and OTHER, and
   * the second A adds to A.
   */
  private String findOrCreateCategory(ClipboardProperty cpResultRow) {
    String strRowCategory;
    String strRowClass;
    boolean other = false;
    if (nCategoryAxisCount == 0) {
      strRowCategory = "Category";
      strRowClass = "@baseclass";
    }
    else {
      strRowCategory = getCategoryName(cpResultRow);
      strRowClass = cpResultRow.getProperty(strCategoryProperty).getParentPage().getClassName();
    }

    if (!mapCols.containsKey(strRowCategory) && (nLimit > 0) && (mapCols.size() >= nLimit )) {
      strRowCategory = OTHER;
      other = true;
    }

    // Stores {class, insertion index, other flag}; the index is the map size before insertion, so
    // indices count up from 0.
    if (!mapCols.containsKey(strRowCategory)) mapCols.put(strRowCategory, new Object[]{strRowClass, Integer.valueOf(mapCols.size()), other});

    return strRowCategory;
  }

  /**
   * Truncates a date to the start of its unit, in the user's time zone for DATETIME and in GMT
   * otherwise. Weeks set the day-of-week field to Sunday, quarters start in January, April, July
   * or October, and any other unit only clears milliseconds.
   */
  private Calendar normalizeDateCal(Date dtDate, String strUnit, DataType dataType) {
    if (dtDate == null) return null;
    Calendar cal = Calendar.getInstance();
    if (dataType.equals(DataType.DATETIME)) {
      cal.setTimeZone(getUsersTimeZone());
    }
    else {
      cal.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
    cal.setTime(dtDate);
    cal.set(Calendar.MILLISECOND, 0);

    if (strUnit.equalsIgnoreCase("years")) {
      cal.set(Calendar.MONTH, 0);
      cal.set(Calendar.DAY_OF_MONTH, 1);
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
    }
    else if (strUnit.equalsIgnoreCase("months")) {
      cal.set(Calendar.DAY_OF_MONTH, 1);
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
    }
    else if (strUnit.equalsIgnoreCase("weeks")) {
      cal.set(Calendar.DAY_OF_WEEK, 1 /*Calendar.SUNDAY*/);
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
    }
    else if (strUnit.equalsIgnoreCase("days")) {
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
    }
    else if (strUnit.equalsIgnoreCase("hours")) {
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
    }
    else if (strUnit.equalsIgnoreCase("minutes")) {
      cal.set(Calendar.SECOND, 0);
    }
    else if (strUnit.equalsIgnoreCase("quarters")) {
      // Calendar months count from 0, so a date in August (month 7) moves to July (month 6), the
      // first month of its quarter.
      if (cal.get(Calendar.MONTH) <= 2) {
        cal.set(Calendar.MONTH, 0);
      }
      else if (cal.get(Calendar.MONTH) <= 5) {
        cal.set(Calendar.MONTH, 3);
      }
      else if (cal.get(Calendar.MONTH) <= 8) {
        cal.set(Calendar.MONTH, 6);
      }
      else if (cal.get(Calendar.MONTH) <= 11) {
        cal.set(Calendar.MONTH, 9);
      }
      cal.set(Calendar.DAY_OF_MONTH, 1);
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
    }

    return cal;
  }

  /**
   * Parses, truncates and reformats a key string; for example a DATE key on the 17th of a month
   * with months becomes the 1st of that month in yyyyMMdd form. A blank input returns an empty
   * string.
   */
  private String normalizeDate(String strDate, String strUnit, DataType dataType) {
    if (strDate == null || strDate.length() == 0) return "";

    return normalizeDate(parseDate(strDate, dataType), strUnit, dataType);
  }

  private String normalizeDate(Date dtDate, String strUnit, DataType dataType) {
    Calendar cal = normalizeDateCal(dtDate, strUnit, dataType);
    if(cal != null){
      return formatDate(cal.getTime(), dataType);
    }
    return "";
  }

  /**
   * DATE keys parse as yyyyMMdd and TIME keys as HHmmss in GMT; every other type uses the
   * platform's internal date-time format.
   */
  static Date parseDate(String strDate, DataType dataType) {
    switch (dataType) {
      case DATE:
        return PRDateFormat.parse("en_US", "GMT", "yyyyMMdd", strDate);

      case TIME:
        return PRDateFormat.parse("en_US", "GMT", "HHmmss", strDate);
      default:
        return PRDateFormat.parseInternalDateTime(strDate);
    }
  }

  /**
   * Inverse of parseDate with the same patterns, so formatted keys parse back to equal dates.
   */
  private static String formatDate(Date dtDate, DataType dataType) {
    switch (dataType) {
      case DATE:
        return PRDateFormat.format("en_US", "GMT", "yyyyMMdd", dtDate);

      case TIME:
        return PRDateFormat.format("en_US", "GMT", "HHmmss", dtDate);
      default:
        return PRDateFormat.formatInternalDateTime(dtDate);
    }
  }

  /**
   * Moves the calendar in place by one unit and returns the same object. Quarters move three
   * months, and an unrecognised unit leaves the calendar unchanged.
   */
  private Calendar incrementDate(Calendar calStart, String strUnit) {
    if (strUnit.equalsIgnoreCase("years")) {
      calStart.add(Calendar.YEAR, 1);
    }
    else if (strUnit.equalsIgnoreCase("months")) {
      calStart.add(Calendar.MONTH, 1);
    }
    else if (strUnit.equalsIgnoreCase("weeks")) {
      calStart.add(Calendar.WEEK_OF_MONTH, 1);
    }
    else if (strUnit.equalsIgnoreCase("days")) {
      calStart.add(Calendar.DAY_OF_MONTH, 1);
    }
    else if (strUnit.equalsIgnoreCase("hours")) {
      calStart.add(Calendar.HOUR, 1);
    }
    else if (strUnit.equalsIgnoreCase("minutes")) {
      calStart.add(Calendar.MINUTE, 1);
    }
    else if (strUnit.equalsIgnoreCase("seconds")) {
      calStart.add(Calendar.SECOND, 1);
    }
    else if (strUnit.equalsIgnoreCase("quarters")) {
      calStart.add(Calendar.MONTH, 3);
    }

    return calStart;
  }

  /**
   * Same as incrementDate, but moves one unit backwards.
   */
  private Calendar decrementDate(Calendar calStart, String strUnit) {
    if (strUnit.equalsIgnoreCase("years")) {
      calStart.add(Calendar.YEAR, -1);
    }
    else if (strUnit.equalsIgnoreCase("months")) {
      calStart.add(Calendar.MONTH, -1);
    }
    else if (strUnit.equalsIgnoreCase("weeks")) {
      calStart.add(Calendar.WEEK_OF_MONTH, -1);
    }
    else if (strUnit.equalsIgnoreCase("days")) {
      calStart.add(Calendar.DAY_OF_MONTH, -1);
    }
    else if (strUnit.equalsIgnoreCase("hours")) {
      calStart.add(Calendar.HOUR, -1);
    }
    else if (strUnit.equalsIgnoreCase("minutes")) {
      calStart.add(Calendar.MINUTE, -1);
    }
    else if (strUnit.equalsIgnoreCase("seconds")) {
      calStart.add(Calendar.SECOND, -1);
    }
    else if (strUnit.equalsIgnoreCase("quarters")) {
      calStart.add(Calendar.MONTH, -3);
    }

    return calStart;
  }

  /**
   * Emits a column for each bucket after strStart up to and including strTarget, walking forward
   * when ascending and backward when descending, and registers any new bucket in mapCols. strStart
   * itself is not emitted, because the previous call produced it, and unsorted categories emit
   * only the target.
   */
  private void createDateTimeCategories(String strStart, String strTarget, String strUnit, String strClass) {
    //Increment from start... by unit.. and create objects till you hit to.
    Date dtCategory = parseDate(strStart, categoryDataType);
    Date dtTarget = parseDate(strTarget, categoryDataType);
    Calendar cal = Calendar.getInstance();
    if (categoryDataType.equals(DataType.DATETIME)) {
      cal.setTimeZone(getUsersTimeZone());
    }
    else {
      cal.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    int categorySortType = getCategorySortType();
    if (categorySortType == -1) {
      while (dtCategory.after(dtTarget)) {
        cal.setTime(dtCategory);
        decrementDate(cal, strUnit);
        dtCategory = cal.getTime();
        String strRowCategory = formatDate(dtCategory, categoryDataType);

        ClipboardProperty cpNewColumn = cpColumns.getPropertyValue(-1);
        if (!mapCols.containsKey(strRowCategory)) mapCols.put(strRowCategory, new Object[]{strClass, Integer.valueOf(mapCols.size())});;
        setProperty(cpNewColumn.getPageValue(), strCategoryProperty, strRowCategory);
        setObjClassNextToCategory(cpNewColumn, strClass);
      }
    }
    else if (categorySortType == 1) {
      while (dtCategory.before(dtTarget)) {
        cal.setTime(dtCategory);
        incrementDate(cal, strUnit);
        dtCategory = cal.getTime();
        String strRowCategory = formatDate(dtCategory, categoryDataType);

        ClipboardProperty cpNewColumn = cpColumns.getPropertyValue(-1);
        if (!mapCols.containsKey(strRowCategory)) mapCols.put(strRowCategory, new Object[]{strClass, Integer.valueOf(mapCols.size())});
        setProperty(cpNewColumn.getPageValue(), strCategoryProperty, strRowCategory);
        setObjClassNextToCategory(cpNewColumn, strClass);
      }
    }
    else {
      String strRowCategory = formatDate(dtTarget, categoryDataType);

      ClipboardProperty cpNewColumn = cpColumns.getPropertyValue(-1);
      // In unsorted mode a newly added target gets the next insertion index, so the re-sort in
      // createIntermediatePage places it after the existing categories.
      if (!mapCols.containsKey(strRowCategory)) mapCols.put(strRowCategory, new Object[]{strClass, Integer.valueOf(mapCols.size())});
      setProperty(cpNewColumn.getPageValue(), strCategoryProperty, strRowCategory);
      setObjClassNextToCategory(cpNewColumn, strClass);
    }
  }

  /**
   * OTHER is written as an empty category name. Date gaps are filled only when both ends are
   * non-blank and a unit is set; otherwise only the target column is added, and the target is
   * returned as the next start.
   */
  private String fillCategories(String strStart, String strTarget, String strClass) {
    //create categories between datetime objects
    if (strTarget.equals(OTHER)) strTarget = "";

    if (strStart != null && strStart.length() > 0 && strTarget != null && strTarget.length() > 0 && strCategoryDateTimeUnits != null) {
      createDateTimeCategories(strStart, strTarget, strCategoryDateTimeUnits, strClass);
    }
    else {
      //Add the end date which was not added
      ClipboardProperty cpNewColumn = cpColumns.getPropertyValue(-1);
      setProperty(cpNewColumn.getPageValue(), strCategoryProperty, strTarget);
      setObjClassNextToCategory(cpNewColumn, strClass);
    }
    return strTarget;
  }

  /**
   * Sets the class on the page that actually holds the category property, which for a nested path
   * is not the column page itself.
   */
  private void setObjClassNextToCategory(ClipboardProperty column, String objClass) {
    column.getProperty(strCategoryProperty).getParentPage().putString(".pxObjClass", objClass);
  }

  /**
   * For an indexed name such as .List(3), pads the list with empty entries before writing; an
   * empty list gets two entries, so that index 3 can then be written.
   */
  private void setProperty(ClipboardPage pgPage, String strPropName, String strValue) {
    if (strPropName.endsWith(")")) {
      //The property has a list to be handled...
      String strProp = strPropName.substring(0, strPropName.lastIndexOf("("));
      ClipboardProperty cpList = pgPage.getProperty(strProp);
      int nIndex = Integer.parseInt(strPropName.substring(strPropName.lastIndexOf("(")+1,strPropName.length()-1));
      int nSize = cpList.size();

      while (nIndex-1 > nSize) {
        cpList.add("");
        nSize = nSize + 1;
      }

    }
    pgPage.putString(strPropName, strValue);
  }

  /**
   * This method returns the time zone of the requestor. If no requestor time zone is set then the
   * time zone of the server is returned.
   *
   * @return  the time zone of the user who actioned this report
   */
  private static TimeZone getUsersTimeZone() {
    // A blank requestor setting falls back to the JVM default zone, and TimeZone.getTimeZone
    // returns GMT for IDs it does not recognise.
    String strTimeZone = ThreadContainer.get().getPublicAPI().findPage("pxRequestor").getString(".pyUseTimeZone");
    return StringUtils.isBlank(strTimeZone) ?
        TimeZone.getDefault() : TimeZone.getTimeZone(strTimeZone);
  }

}
