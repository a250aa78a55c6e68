package com.lanritec.belvarex.priv.desktop.reporting.chart.translate;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Configuration;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Iterator;

/**
 * Abstract Translator, used to translate pgTemp (JSON data stream) into a Configuration Object.
 *
 */
public abstract class AbstractConfigTranslator implements ConfigurationTranslator {

  private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * Translates pgTemp (JSON data stream) into a Configuration Object.
   * @param pgTemp - raw data passed into harness of control from Designer Studio
   *
   * @return a Configuration Object containing translated pgTemp
   */
  @Override
  public Configuration translate(ClipboardPage pgTemp){
    String className = pgTemp.getString(".pxObjClass");
    ClipboardPage pgConfig = null;

    // Translations specific to ChartEditMode
    if ("Embed-Control-Mode".equals(className)) {

      // All ChartEditMode configurations need to start at 'pyChart' (Prompt Class) page,
      // everything else is there or supportive to this configuration
      pgConfig = pgTemp.getPage(".pyChart");

      Configuration config = new Configuration();
      // Simulated mode follows whether a virtual configuration is set, so it must be read before
      // setSimulated.
      config.setVirtualOption(pgConfig.getString(".pzInternalVirtualConfiguration"));
      config.setSimulated(config.isVirtualOptionSet());
      // Source is read from pgTemp rather than pgConfig because it may fall back to
      // .pyListDataSource on the top page.
      config.setSource(translateSource(pgTemp));
      config.setDataClassName(pgConfig.getString(".pyPromptClass"));
      config.setType(pgConfig.getString(".pyType"));
      config.setSubType(pgConfig.getString(".pySubType"));

      ClipboardPage pgPresentation = pgConfig.getPage(".pyPresentation");
      boolean emptyAsZero = pgPresentation.getBoolean(".pyTreatBlankAsZero");

      ClipboardPage pgData = pgConfig.getPage(".pyData");
      // Without .pyData an empty dimension is stored, so the series type is never derived for this
      // configuration.
      if (pgData == null) {
        // Placeholder (.pyData property does not exist)
        config.setDimension(new Configuration.Dimension());
      } else {
        config.setDimension(translateDimension(pgData, emptyAsZero, config));
      }

      return config;
    }

    throw new PRRuntimeException("incorrect class expected <Embed-Control-Mode> actual <"+className+">");
  }

  /**
   * Translates pgTemp category items from pgTemp (JSON data stream) into a Configuration Object.
   * @param pgDim - raw data passed into harness of control from Designer Studio
   * @param dimension - Configuration object for JSON data stream
   */
  public void translateCategoryItems(ClipboardPage pgDim, Configuration.Dimension dimension)
  {
    ClipboardProperty cpCategories = pgDim.getIfPresent(".pyCategories");
    if (cpCategories != null) {
      Iterator<ClipboardProperty> iterCategories = cpCategories.iterator();
      // Tracking indexes are 1-based positions in the original list, counting skipped entries;
      // with three categories where the second is empty, the kept ones get 1 and 3.
      for (int categoryTrackingIndex = 0; iterCategories.hasNext(); ) {
        // The counter increments before the null check so a skipped entry still uses up its
        // position.
        ++categoryTrackingIndex;
        ClipboardPage pgCategory = iterCategories.next().getPageValue();
        Configuration.Category category = translateCategory(pgCategory);
        if (category != null) {
          dimension.addCategory(category);
          category.setTrackingIndex(categoryTrackingIndex);
        }
      }
    }
  }

  /**
   * Translates pgTemp series items from pgTemp (JSON data stream) into a Configuration Object.
   * @param pgDim - raw data passed into harness of control from Designer Studio
   * @param dimension - Configuration object for JSON data stream
   * @param emptyAsZero If series data is empty, fill with zeros
   */
  public void translateSeriesItems(ClipboardPage pgDim, Configuration.Dimension dimension, boolean emptyAsZero)
  {
    ClipboardProperty cpSeries = pgDim.getIfPresent(".pySeries1");
    if (cpSeries != null) {
      Iterator<ClipboardProperty> iterSeries = cpSeries.iterator();
      // Series positions are numbered the same way as categories: 1-based, with gaps where entries
      // were dropped.
      for (int seriesTrackingIndex = 0; iterSeries.hasNext(); ) {
        ++seriesTrackingIndex;
        ClipboardPage pgSeries = iterSeries.next().getPageValue();
        Configuration.Series series = translateSeries(pgSeries, emptyAsZero);
        if (series != null) {
          dimension.addSeries(series);
          series.setTrackingIndex(seriesTrackingIndex);
        }
      }
    }
  }

  /**
   * Translates pgTemp (JSON data stream) into a Configuration Object.
   * @param pgTemp - raw data passed into harness of control from Designer Studio
   * @return a Dimension Object containing translated pgTemp
   */
  public Configuration.Dimension translateDimension(ClipboardPage pgTemp, boolean emptyAsZero, Configuration config) {
    Configuration.Dimension dimension = new Configuration.Dimension();
    // The dimension itself is filled as a data item from the .pyData page before its categories
    // and series.
    translateDataItem(dimension, pgTemp);
    translateCategoryItems(pgTemp, dimension);
    translateSeriesItems(pgTemp, dimension, emptyAsZero);

    // Update SeriesType
    config.setSeriesType(dimension.determineSeriesType());
    return dimension;
  }

  /**
   * Translates pgTemp (JSON data stream) into a Configuration DataItem.
   * @param di - Dataitem configuration object
   * @param pgDi - raw data passed into harness of control from Designer Studio
   * @return the filled out DataItem, or null if pgDi is invalid or empty
   */
  public Configuration.DataItem translateDataItem(Configuration.DataItem di, ClipboardPage pgDi) {

    // Messages within pgDi here would render it invalid
    if (pgDi.hasMessages())
      return null;

    String valueProperty = pgDi.getString(".pyValueProperty");
    String reportColumnKey = pgDi.getString(".pyReportColumnKey");

    // Empty only null, or no value property and no report column selected for the value property
    if (valueProperty.isEmpty() && reportColumnKey.isEmpty()) {
      return null;
    }

    // The location is always reset to 0 here.
    di.setLocation(0);
    di.setDataType(Configuration.DataType.parse(pgDi.getString(".pyDataType")));
    di.setValueProperty(valueProperty);
    // Any value type other than "constant", compared case-insensitively, marks the value as
    // non-constant.
    di.setConstantValue(pgDi.getString(".pyValueType").equalsIgnoreCase("constant"));

    // Report column key has the form "function,column"
    int endFunction = reportColumnKey.indexOf(',');
    int beginColumn = endFunction + 1;

    String function;
    String column;
    // beginColumn can never exceed the length once a comma is found, so only a missing comma takes
    // this branch. For example, "sum,amount" splits into "sum" and "amount".
    if (endFunction < 0 || beginColumn > reportColumnKey.length()) {
      function = "";
      column = "";
    } else {
      function = reportColumnKey.substring(0, endFunction).trim();
      column = reportColumnKey.substring(beginColumn).trim();
      // A key ending in a comma, such as "count,", means all columns, "*".
      if (column.isEmpty())
        column = "*";
    }
    di.setReportColumnFunction(function);
    di.setReportColumn(column);

    return di;
  }

  /**
   * Gathers the data from each object on the category property page and
   * stores the data in a Category object.
   *
   * @param pgTemp - raw data passed into harness of control from Designer Studio
   *
   * @return the filled out category configuration object
   */
  public Configuration.Category translateCategory(ClipboardPage pgTemp) {
    Configuration.Category c = new Configuration.Category();

    if (translateDataItem(c, pgTemp) == null) {
      return null;
    }

    if (c.isDate()) {
      translateCategoryDateConfig(c, pgTemp);
    }

    return c;
  }

  /**
   * Reads the date/time units and range settings of a date category into the Category object.
   *
   * @param c - category configuration object to fill
   * @param pgTemp - raw data passed into harness of control from Designer Studio
   */
  protected void translateCategoryDateConfig(Configuration.Category c, ClipboardPage pgTemp) {
    String pgTempUnits = pgTemp.getString(".pyDateTimeUnits");
    if (!pgTempUnits.isEmpty()) {
      // Units are matched case-insensitively with one trailing "S" removed, so "days" becomes DAY;
      // unknown names leave the current units unchanged.
      pgTempUnits = pgTempUnits.toUpperCase();
      if (pgTempUnits.endsWith("S"))
        pgTempUnits = pgTempUnits.substring(0, pgTempUnits.length() - 1);
      try {
        c.setDateTimeUnits(Configuration.DateTimeUnits.valueOf(pgTempUnits));
      } catch (IllegalArgumentException ex) {
        // ignore bad input
      }
    }

    String rangeType = pgTemp.getString(".pyDateTimeRangeType");
    // Range settings are read only for a dated category with a range type; otherwise they keep
    // their defaults.
    if (c.getDateTimeUnits() != Configuration.DateTimeUnits.NONE && !rangeType.isEmpty()) {
      c.setDateTimeRangeType(rangeType);
      c.setDateTimeRangeDirection(pgTemp.getString(".pyDateTimeRangeDirection"));
      c.setDateTimeRangeStart(pgTemp.getString(".pyDateTimeRangeStart"));
      try {
        // A blank or non-numeric amount leaves the amount unchanged.
        c.setDateTimeRangeAmount(Integer.parseInt(pgTemp.getString(".pyDateTimeRangeAmount")));
      } catch (NumberFormatException ex) {
        // ignore bad input
      }
    }
  }

  /**
   * Gathers the data from each object on the series property page and
   * stores the data in a Series object.
   *
  * @param pgTemp - raw data passed into harness of control from Designer Studio
   * @param emptyAsZero If series data is empty, fill with zeros
   *
   * @return the filled out series configuration object
   */
  public Configuration.Series translateSeries(ClipboardPage pgTemp, boolean emptyAsZero) {
    Configuration.Series c = new Configuration.Series();
    if (translateDataItem(c, pgTemp) == null) {
      return null;
    }

    ClipboardProperty cpValues = pgTemp.getIfPresent( ".pyValues" );
    if (cpValues != null) {
      for (Iterator<ClipboardProperty> it = cpValues.iterator(); it.hasNext(); ) {
        ClipboardPage pgRow = it.next().getPageValue();
        Configuration.Value v = translateValue(pgRow, emptyAsZero);
        if (v != null) {
          c.addValue(v);
        }
      }
    }

    return c;
  }

  /**
   * Gathers the data from each object on the value property page and
   * stores the data in a Value object.
   *
   * @param pgTemp - raw data passed into harness of control from Designer Studio
   *
   * @param emptyAsZero If series data is empty, fill with zeros
   * @return the filled out value configuration object
   */
  public Configuration.Value translateValue(ClipboardPage pgTemp, boolean emptyAsZero) {
    Configuration.Value c = new Configuration.Value();

    // Values using page counts, or pages with messages, are kept even without
    // a value property or report column.
    boolean pc = pgTemp.getBoolean(".pyUsePageCounts");
    // The data item is filled even when the value is then kept for page counts or messages, so
    // such a value may be only partly set.
    if (translateDataItem(c, pgTemp) == null   && !pc && !pgTemp.hasMessages()) {
      return null;
    }
    c.setUsePageCounts(pc);
    c.setAggregationFunction(pgTemp.getString(".pyAggregationFunction"));

    // Without page counts, an empty aggregation defaults to COUNT; with page counts it may stay
    // empty.
    if (!c.isUsePageCounts() && c.getAggregationFunction().isEmpty()) {
      c.setAggregationFunction("COUNT");
    }

    c.setTreatEmptyAsZero(emptyAsZero);

    return c;
  }

  /**
   * Translation of Source Information.
   * @param pgTemp - raw data passed into harness of control from Designer Studio
   * @return Source object containing retrieved info from pgTemp
   */
  public Configuration.Source translateSource(ClipboardPage pgTemp) {
    // The chart's own list source wins; .pyListDataSource is used only when it is empty, and that
    // page must exist.
    String src = pgTemp.getPage(".pyChart").getString(".pyListSource");
    if (src.isEmpty()) {
      src = pgTemp.getPage(".pyListDataSource").getString(".pyListSource");
    }

    if (src.isEmpty()) {
      return new Configuration.DPSource();
    }

    // Unknown and empty source types default to a data page source.
    String srcType = src.toLowerCase();
    if (srcType.equalsIgnoreCase("reportdefinition")) {
      return new Configuration.RDSource();
    } else if (srcType.equalsIgnoreCase("pagelist")) {
      return new Configuration.CPSource();
    }

    return new Configuration.DPSource();
  }
}
