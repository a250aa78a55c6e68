/*
 * Gathers the series, categories and nested dimensions found for one chart dimension and turns
 * them into ordered lists for output. The find methods run while rows are read. Each builds a
 * candidate so setText can normalize its text, keeps only the first item per text in the map for
 * the config's location, and stamps that item with its discovery order. sortAndFill must run once
 * all rows are in. It rebuilds the category lists sorted by data type, fills date ranges and puts
 * any Other item last, then sorts the series and has each series fill a slot for every category.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.combine;

import edu.emory.mathcs.backport.java.util.Collections;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Configuration;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Configuration.Category;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Configuration.DataType;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Configuration.DateTimeUnits;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Configuration.Dimension;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Configuration.Series;
import com.lanritec.belvarex.pub.util.PRDateFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DimensionOutput
  extends ItemOutput <Configuration.Dimension>
{
  private static final String VERSION = ModuleVersion.register("$Id: CombinedOutput.java 186826 2016-04-11 17:26:20Z JordanSample $"); //$NON-NLS-1$

  private static final LogHelper oLog = new LogHelper(DimensionOutput.class);

  private static final Comparator NATURAL = new NaturalOrderComparator();
  private static final Comparator FOUND = new FoundOrderComparator();

  /**
   * One map per configured location, keyed by normalized text. A new location may be at most one
   * past the last one seen, because a call adds only a single map.
   */
  private List <Map <String, SeriesOutput>> seriesMaps = new ArrayList <Map <String, SeriesOutput>> ();
  private List <Map <String, CategoryOutput>> categoryMaps = new ArrayList <Map <String, CategoryOutput>> ();
  /**
   * Parallel to categoryMaps: slot i holds the shared Other item for location i, or null until
   * that location passes its top limit.
   */
  private ArrayList <CategoryOutput> otherCategoryList = new ArrayList <CategoryOutput> ();
  /**
   * Lookup by text for findDimension, while dimensions holds the same items in the order they were
   * first found.
   */
  private Map <String, DimensionOutput> dimensionMap = new HashMap <String, DimensionOutput> ();

  private List <List <CategoryOutput>> categoryLists = new ArrayList <List <CategoryOutput>> ();
  private List <List <SeriesOutput>> seriesLists = new ArrayList <List <SeriesOutput>> ();
  private List <DimensionOutput> dimensions = new ArrayList <DimensionOutput> ();

  private Configuration rootConfig;

  public DimensionOutput (Configuration aConfig) {
    rootConfig = aConfig;
  }
  
  public Configuration getConfiguration () {
    return rootConfig;
  }
  
  public boolean isEmpty () {
    return seriesMaps.isEmpty() && categoryMaps.isEmpty() && dimensionMap.isEmpty();
  }

  public void clear () {
    seriesMaps.clear();
    categoryMaps.clear();
    seriesLists.clear();
    categoryLists.clear();
  }
  
  /**
   * The candidate's text goes through setText before lookup, and its order is the number of
   * dimensions so far. Only the first candidate per text is stored: for calls with A, B, A, the
   * third call returns the item created first, with order 0 and its first config.
   */
  public DimensionOutput findDimension (String text, Dimension config) {
    DimensionOutput dimension = new DimensionOutput(rootConfig);
    dimension.setConfig(config);
    dimension.setText(text);
    dimension.setOrder(dimensionMap.size());
    text = dimension.getText();
    if (!dimensionMap.containsKey(text)) {
      dimensionMap.put(text, dimension);
      dimensions.add(dimension);
    }
    return dimensionMap.get(text);
  }
  
  public SeriesOutput findSeries (String text, Series config) {
    int index = config.getLocation();
    // A new location must be exactly one past the last, since only one map is added here.
    if (index > seriesMaps.size() - 1)
      seriesMaps.add(new HashMap <String, SeriesOutput> ());
    Map <String, SeriesOutput> seriesMap = seriesMaps.get(index);
    SeriesOutput series = new SeriesOutput();
    series.setConfig(config);
    series.setText(text);
    // Order is the map size before insertion, so the first series found at this location gets 0.
    series.setOrder(seriesMap.size());
    text = series.getText();
    if (!seriesMap.containsKey(text)) {
      seriesMap.put(text, series);
    }
    return seriesMap.get(text);
  }

  public CategoryOutput findCategory (String text, Category config) {
    int index = config.getLocation();
    if (index > categoryMaps.size() - 1) {
      categoryMaps.add(new HashMap <String, CategoryOutput> ());
      // Keeps otherCategoryList the same length as categoryMaps so both share location indexes.
      otherCategoryList.add(null);
    }
    Map <String, CategoryOutput> categoryMap = categoryMaps.get(index);
    CategoryOutput category = new CategoryOutput();
    category.setConfig(config);
    category.setText (text);
    category.setOrder(categoryMap.size());
    text = category.getText();
    if (!categoryMap.containsKey(text)) {
      // Texts already stored bypass the limit. With a limit of 3, A, B and C are stored with
      // orders 0 to 2, then D and E both return the same Other item, while A again still returns
      // A.
      if (config.useLimitToTop() && categoryMap.size() >= config.getLimitToTop()) {
        if (otherCategoryList.get(index) == null) {
          category = new CategoryOutput();
          // Other gets a fresh default Category rather than the caller's config, and its order is
          // left at the default.
          category.setConfig(new Category());
          category.setText("Other");
          otherCategoryList.set(index, category);
        }
        return otherCategoryList.get(index);
      }
      else {
        categoryMap.put(text, category);
      }
    }
    return categoryMap.get(text);
  }

  public List <List <SeriesOutput>> getSeries () {
    return seriesLists;
  }

  public List <List <CategoryOutput>> getCategories () {
    return categoryLists;
  }

  public List <DimensionOutput> getDimensions () {
    return dimensions;
  }
  
  public void sortAndFill () {
    seriesLists.clear();
    categoryLists.clear();

    // determine if we should fill categories for an empty table
    if (categoryMaps.isEmpty()) {
      // With no rows, each date category that has units and a range start gets a placeholder
      // entry, so its location still yields a filled date range below. This reads the dimension's
      // own config, which must have been set.
      for (Category category : config.getCategories()) {
        if (category.isDate() && category.getDateTimeUnits() != DateTimeUnits.NONE
         && category.getDateTimeRangeStart() != null && !category.getDateTimeRangeStart().isEmpty()) {
          findCategory("@", category);
        }
      }
    }

    // sort and fill categories
    for (int i=0; i<categoryMaps.size(); i++) {
      Map <String, CategoryOutput> categoryMap = categoryMaps.get(i);
      List <CategoryOutput> categoryList = new ArrayList <CategoryOutput> ();
      // The data type comes from the first entry's config; entries at one location are taken to
      // share it.
      Category category = categoryMap.values().iterator().next().getConfig();
      switch (category.getDataType()) {
        case TEXT:
        case TRUEFALSE:
          categoryList.addAll(categoryMap.values());
          if (categoryList.size() > 1) {
            // sort by order found in clipboard
            Collections.sort(categoryList, FOUND);
          }
          break;
        case INTEGER:
        case DOUBLE:
          categoryList.addAll(categoryMap.values());
          if (categoryList.size() > 1) {
            // sort like numbers
            Collections.sort(categoryList, NATURAL);
          }
          break;
        // Date types without a unit sort by parsed value; with a unit, the collected entries are
        // replaced by one generated entry per unit step.
        default:
          if (category.getDateTimeUnits() == DateTimeUnits.NONE) {
            categoryList.addAll(categoryMap.values());
            if (categoryList.size() > 1) {
              // sort like dates
              Collections.sort(categoryList, NATURAL);
            }
          }
          else {
            sortAndFillDateCategories(categoryMap, categoryList, category);
          }
          break;
      }
      // if necessary, add Other dimension
      CategoryOutput otherCategory = otherCategoryList.get(i);
      if (otherCategory != null)
        categoryList.add(otherCategory);
      categoryLists.add(categoryList);
    }

    // fill series and categories
    for (Map <String, SeriesOutput> seriesMap : seriesMaps) {
      List <SeriesOutput> seriesList = new ArrayList <SeriesOutput> (seriesMap.values());
      if (!seriesList.isEmpty()) {
        if (seriesList.size() > 1) {
          // sort naturally
          Collections.sort(seriesList, NATURAL);
        }
        seriesLists.add(seriesList);
      }
      for (SeriesOutput series : seriesList) {
        // strip off non-uniform dates
        if (series.getConfig().isNonUniform()) {
          String seriesText = series.getText();
          // Non-uniform series text must contain the ::@:: marker. Everything from its last
          // occurrence on is dropped, after sorting, so the sort still saw the full text.
          seriesText = seriesText.substring(0, seriesText.lastIndexOf("::@::")); //$NON-NLS-1$
          series.setText(seriesText);
        }
        // Each series gets its slots from every location's sorted list, so all series line up with
        // the same categories.
        for (List <CategoryOutput> categoryList : categoryLists) {
          series.fillCategories(categoryList);
        }
      }
    }
  }

  private void sortAndFillDateCategories (Map <String, CategoryOutput> categoryMap, List <CategoryOutput> categoryList, Category category)
  {
    String dateTimeRangeStart = category.getDateTimeRangeStart();
    // The amount counts the start itself, so one step fewer is added: 3 months forward from 1
    // January ends on 1 March and fills January, February and March, while 0 and 1 both give the
    // start alone.
    int dateTimeRangeAmount = category.getDateTimeRangeAmount() == 0 ? 0 : category.getDateTimeRangeAmount() - 1;
    String dateTimeRangeDirection = category.getDateTimeRangeDirection();
    String dateTimeRangeType = category.getDateTimeRangeType();
    int calConstant = category.getDateTimeUnits().calendarUnit;
    int calAmount = 1;
    if (category.getDateTimeUnits() == DateTimeUnits.QUARTER)
      calAmount = 3;
    String strTimeZone = category.getTimeZone();
    TimeZone tz = TimeZone.getTimeZone(strTimeZone);
    Locale locale = category.getLocale();
    // The calendar uses the category's zone and locale, so each step follows that zone's calendar.
    Calendar cal = (locale == null ? Calendar.getInstance(tz) : Calendar.getInstance(tz, locale));
    // determine starting date
    CategoryOutput cBegin = new CategoryOutput();
    cBegin.setConfig(category);
    cBegin.setText(dateTimeRangeStart);
    // The range start is parsed like any category text and gives null when blank or unparseable,
    // which falls back to the data's own bounds below.
    Date begin = (Date) cBegin.getObject();
    Date start = null;
    Date end = null;
    if (dateTimeRangeType != null && begin != null) {
      // when a beginning date is specified, fill from (or to) it
      if ("previous".equals(dateTimeRangeDirection)) { //$NON-NLS-1$
        end = begin;
        cal.setTime (end);
        cal.add(calConstant, -(calAmount*dateTimeRangeAmount));
        start = cal.getTime();
      }
      else {
        start = begin;
        cal.setTime (start);
        cal.add(calConstant, calAmount*dateTimeRangeAmount);
        end = cal.getTime();
      }
    }
    else {
      // find earliest and latest category
      for (CategoryOutput co : categoryMap.values()) {
        Object o = co.getObject();
        if (o instanceof Date) {
          Date d = (Date) o;
          if (start == null || d.before(start))
            start = d;
          if (end == null || d.after(end))            
            end = d;
        }
      }
    }
    // fill in categories between first and last (none when no date was found)
    for (Date current = start; current != null && !current.after(end); current = cal.getTime()) {
      CategoryOutput co = new CategoryOutput();
      co.setConfig(category);
      co.setOrder(-1); // flag as filled category
      categoryList.add(co);
      // Filled text uses yyyyMMdd for dates, HHmmss for times and the internal date-time form
      // otherwise; SeriesOutput matches its own entries by this text.
      if (category.getDataType() == DataType.DATE) {
        co.setText(PRDateFormat.format(category.getLocaleAsString(), strTimeZone, "yyyyMMdd", current)); //$NON-NLS-1$
      }
      else if (category.getDataType() == DataType.TIME) {
        co.setText(PRDateFormat.format(category.getLocaleAsString(), strTimeZone, "HHmmss", current)); //$NON-NLS-1$
      }
      else {
        co.setText(PRDateFormat.formatInternalDateTime(current));
      }
      cal.setTime(current);
      cal.add(calConstant, calAmount);
    }
    // add blank date category if it exists
    if (categoryMap.containsKey("")) { //$NON-NLS-1$
      CategoryOutput co = new CategoryOutput();
      co.setConfig(category);
      co.setOrder(-1); // flag as blank category
      co.setText(""); //$NON-NLS-1$
      categoryList.add(co);
    }
  }

}
