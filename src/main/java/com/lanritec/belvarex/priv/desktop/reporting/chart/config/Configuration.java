/*
 * Holds the whole configuration of one chart: identifying strings, a data source, a root dimension
 * with its series and categories, a presentation and a map of custom options.
 * RDSource.translateRuntime reads a report definition page and builds a map from keys of aggregate
 * function and column to the clipboard paths holding each result, and mapColumn later resolves
 * lookups against that map. Dimension, Series, Category and Value share DataItem's data type,
 * location, time zone and locale fields. Custom option names are matched without regard to case,
 * because every put and every lookup lower-cases the name.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class Configuration
{
  private static final String VERSION = ModuleVersion.register("$Id: Configuration.java 183591 2016-03-24 11:16:41Z AlexSmith $");
  private static final LogHelper oLog = new LogHelper(Configuration.class);
    
  private String virtualOption, id, type, subType, seriesType,dataClassName, library, outputFormat;
  private boolean simulated;
  private Source source;
  private Dimension dimension;
  private Presentation presentation;
  /**
   * setCustomOption stores keys lower-cased, but a map passed to setCustomOptions is used as it
   * is. Its keys must therefore already be lower-case, or hasCustomOption and getCustomOption will
   * not find them.
   */
  private Map<String, String> customOptions = new HashMap<String, String>();
    
  /**
   * @return  the library
   */
  public String getLibrary()
  {
    return library;
  }

  /**
   * @param library the library to set
  */
  public void setLibrary(String library)
  {
    this.library = library;
  }

  /**
   * @return the outputFormat
   */
  public String getOutputFormat()
  {
    return outputFormat;
  }

  /**
   * @param outputFormat the outputFormat to set
   */
  public void setOutputFormat(String outputFormat)
  {
    this.outputFormat = outputFormat;
  }

  public String getVirtualOption()
  {
    return virtualOption;
  }

  public void setVirtualOption( String aVirtualOption )
  {
    virtualOption = aVirtualOption;
  }

  /**
   * True only for a non-null, non-empty string, so a string of spaces counts as set.
   */
  public boolean isVirtualOptionSet()
  {
    return virtualOption != null && virtualOption.length() > 0;
  }

  public String getId()
  {
    return id;
  }

  public void setId( String id )
  {
    this.id = id;
  }

  public Source getSource()
  {
    return source;
  }

  /**
   * True only when the source is an RDSource. It is false for null and for the other Source
   * subclasses.
   */
  public boolean isSourceRD()
  {
    return source instanceof RDSource;
  }

  public void setSource( Source aSource )
  {
    source = aSource;
  }

  public Dimension getDimension()
  {
    return dimension;
  }

  public void setDimension( Dimension aDimension )
  {
    dimension = aDimension;
  }

  public Presentation getPresentation()
  {
    return presentation;
  }

  public void setPresentation( Presentation aPresentation )
  {
    presentation = aPresentation;
  }

  /**
   * @return the dataClassName
   */
  public String getDataClassName()
  {
    return dataClassName;
  }
  
  /**
   * @param aDataClassName the dataClassName to set
   */
  public void setDataClassName(String aDataClassName)
  {
    dataClassName = aDataClassName;
  }

  /**
   * @return the type
   */
  public String getType()
  {
    return type;
  }

  /**
   * @param aType the type to set
   */
  public void setType( String aType )
  {
    type = aType;
  }

  /**
   * @return the subType
   */
  public String getSubType()
  {
    return subType;
  }

  /**
   * @param aSubType the subType to set
   */
  public void setSubType(String aSubType )
  {
    subType = aSubType;
  }

  /**
   * @return the seriesType
   */
  public String getSeriesType()
  {
    return seriesType;
  }

  /**
   * @param aSeriesType the seriesType to set
   */
  public void setSeriesType( String aSeriesType )
  {
    seriesType = aSeriesType;
  }

  /**
   * @return the simulated
   */
  public boolean isSimulated()
  {
    return simulated;
  }

  /**
   * @param aSimulated the simulated to set
   */
  public void setSimulated( boolean aSimulated )
  {
    simulated = aSimulated;
  }

  public Map<String, String> getCustomOptions()
  {
    return customOptions;
  }
    
  public void setCustomOptions( Map<String, String> aCustomOptions )
  {
    customOptions = aCustomOptions;
  }
    
  /**
   * A null name throws NullPointerException, because the name is lower-cased before the lookup.
   * toLowerCase uses the JVM's default locale.
   */
  public boolean hasCustomOption( String option )
  {
    return customOptions.containsKey( option.toLowerCase() );
  }  
    
  public String getCustomOption( String option )
  {
    return customOptions.get( option.toLowerCase() );
  }

  public void setCustomOption( String option, String value )
  {
     // The key is lower-cased here, and hasCustomOption and getCustomOption lower-case the name
     // they look up, so names match regardless of case.
     customOptions.put( option.toLowerCase(), value );
  }
  
  /**
   * An empty base type for the source kinds. Since it declares no members, code tells the kinds
   * apart with instanceof, as isSourceRD does.
   */
  public static abstract class Source
  {
  }

  /**
   * Maps report results to clipboard paths. Each key is an aggregate function name and a column
   * name joined by a comma, and each value is the path to the property that holds that result.
   */
  public static class RDSource extends Source
  {
    private boolean summary = false;
    private Map<String,String> mapping = new HashMap<>();

    /**
     * Must run before mapColumn, because the mapping starts empty. Existing entries are never
     * overwritten, so a second call only adds keys that were missing, although summary is read
     * again every time.
     */
    public void translateRuntime( ClipboardPage cpl )
    {
      // Requires an exact, case-sensitive match on the string true; any other value makes summary
      // false.
      summary = "true".equals(cpl.getString(".pyReportDefinition.pyContent.pxIsSummary"));

      // Each column's deque of functions is consumed from the front as mapping rows match. The
      // order built by getAggregationOrdering therefore decides which function each row is paired
      // with.
      Map<String, Deque<String>> aggregates = getAggregationOrdering(cpl);

      ClipboardProperty cpMappings = cpl.getProperty( ".pyMapping" );
      Iterator<ClipboardProperty> itrMapping = cpMappings.iterator();
      while( itrMapping.hasNext() ) {
        ClipboardPage pgMapping = itrMapping.next().getPageValue();                                    
        //get the obsPath and add it to mapping so we can easily map
        StringBuilder strObsPath = StringBuilderFactory.acquire();
        String strAliasName = pgMapping.getString( ".pyPropertyName" );
        String strGroupName = pgMapping.getString( ".pyGroupName" );
        // An empty group name places the property at the top level: alias Total gives .Total.
        if (strGroupName.isEmpty()) {
          strObsPath.append(".").append(strAliasName);
        } else {
          // A group name without a dot gives one page level: group G and alias Total give
          // .pxPages(G).Total.
          if (!strGroupName.contains(".")) {
            strObsPath.append(".pxPages(").append(strGroupName).append(").").append(strAliasName);
          } else {
            // A dotted group name is split at each dot into nested page levels. For A.B, the loop
            // appends .pxPages(A) and moves the start index past the dot, then finds no further
            // dot. The tail appends .pxPages(B), and alias Total gives
            // .pxPages(A).pxPages(B).Total.
            int startIndex = 0;
            for (int dotIndex = strGroupName.indexOf('.', startIndex); dotIndex != -1; dotIndex = strGroupName.indexOf('.', startIndex)) {
              String strPart = strGroupName.substring(startIndex, dotIndex);
              strObsPath.append(".pxPages(").append(strPart).append(")");
              startIndex = dotIndex + 1;
            }
            strObsPath.append(".pxPages(").append(strGroupName.substring(startIndex)).append(")");
            strObsPath.append(".").append(strAliasName);
          }
        }

        String value = StringBuilderFactory.exchangeForString(strObsPath);

        String strColumnName = pgMapping.getString( ".pyColumnName" );
        // An empty column name becomes *, the same key that getAggregationOrdering and mapColumn
        // use for an empty name.
        if (strColumnName.isEmpty()) {
          strColumnName = "*";
        }

        // A row adds nothing when its column has no listed functions, or when every function
        // listed for it is already used.
        Deque<String> functions = aggregates.get(strColumnName);
        if (functions != null && !functions.isEmpty()) {
          // A row is kept unless the next function is AVG and the alias does not start with
          // pySummaryValue. A skipped row does not remove the AVG, so it stays for a later row of
          // the same column. A blank function is not AVG, so its row is kept.
          boolean isUserDefinedColumn = !functions.peekFirst().equals("AVG") || strAliasName.startsWith("pySummaryValue");
          if (isUserDefinedColumn) {
            // Example: for column Amount with the deque '', SUM, the first matching row gets key
            // ,Amount and the second gets SUM,Amount.
            String key = functions.removeFirst() + "," + strColumnName;
            // The first path stored for a key wins, and a later row that produces the same key is
            // dropped.
            if (!mapping.containsKey(key))
              mapping.put(key, value);
          }
        }
      }
    }
    
    /**
     * Groups the report's UI fields by field name into deques of function names. A field without a
     * function goes to the front of its deque and one with a function goes to the back. So Amount
     * listed as SUM, then none, then COUNT builds SUM, then '' SUM, then '' SUM COUNT, and rows
     * for the plain column are matched before the aggregated ones.
     */
    private Map<String, Deque<String>> getAggregationOrdering(ClipboardPage cpl)
    {
      Map<String, Deque<String>> aggregates = new HashMap<>();

      // Follows a fixed page path under the report definition to the list of UI fields.
      Iterator<ClipboardProperty> columnIter = cpl.getPage(".pyReportDefinition").getPage(".pyUI").getPage(".pyBody").getProperty(".pyUIFields").iterator();
      while (columnIter.hasNext()) {
        ClipboardPage column = columnIter.next().getPageValue();

        String fieldName = column.getString(".pyFieldName");
        // An empty field name is keyed as *, the same key translateRuntime uses for an empty
        // column name.
        if (fieldName.isEmpty()) {
          fieldName = "*";
        }

        String function = column.getString(".pyFunction");

        Deque<String> functions = aggregates.get(fieldName);
        if (functions == null) {
          functions = new LinkedList<>();
          aggregates.put(fieldName, functions);
        }

        if (function.isEmpty()) {
          functions.addFirst("");
        } else {
          functions.addLast(function);
        }
      }

      return aggregates;
    }

    public void setSummary(boolean summary)
    {
      this.summary = summary;
    }

    public boolean isSummary()
    {
      return summary;
    }

    public Map<String, String> getMapping()
    {
      return mapping;
    }

    /**
     * Outside summary mode, or when the function is null, the function part of the key is blank,
     * so property Amount looks up ,Amount. In summary mode, SUM and Amount look up SUM,Amount, and
     * an empty property becomes *. A missing or empty path throws PRRuntimeException instead of
     * returning null.
     */
    public String mapColumn(String property, String function) {
      if (!summary || function == null)
        function = "";
      if (property.isEmpty())
        property = "*";
      String strObsPath = mapping.get(function + "," + property);
      if (strObsPath != null && !strObsPath.isEmpty()) {
        return strObsPath;
      }
      throw new PRRuntimeException("Failed to map property " + property + " to a report column");
    }
  }

  public static class DPSource extends Source {
    
  }
  
  public static class CPSource extends Source {
    
  }

  public static enum DataType
  {
    INTEGER, DOUBLE, DATE, DATETIME, TIME, TRUEFALSE, TEXT;
    /**
     * Spaces are removed and the text is upper-cased before matching. So Time of Day gives TIME,
     * Decimal or Amount gives DOUBLE, and True False gives TRUEFALSE. Empty or unknown text gives
     * TEXT, while a null argument throws NullPointerException.
     */
    public static DataType parse(String s) {
      String strDataType = s.replace(" ", "").toUpperCase();
      if (strDataType.isEmpty()) return TEXT;
      if (strDataType.equals("TIMEOFDAY")) return TIME;
      if (strDataType.equals("DECIMAL") || strDataType.equals("AMOUNT")) return DOUBLE;
      try {
        return valueOf(strDataType);
      }
      catch(IllegalArgumentException e) {
        return TEXT;
      }
    }
  }
  
  /**
   * Each unit carries the java.util.Calendar field it maps to. QUARTER shares MONTH's field, so
   * the field value alone cannot tell the two apart.
   */
  public enum DateTimeUnits
  {    
    YEAR(Calendar.YEAR),
    MONTH(Calendar.MONTH),
    WEEK(Calendar.WEEK_OF_MONTH),
    DAY(Calendar.DAY_OF_MONTH),
    QUARTER(Calendar.MONTH),
    /**
     * Calendar.HOUR is the 12-hour field of Calendar, not HOUR_OF_DAY.
     */
    HOUR(Calendar.HOUR),
    NONE(0); //Not an actual date field
    
    public final int calendarUnit;
    private DateTimeUnits(int aCalendarUnit)
    {
      calendarUnit = aCalendarUnit;
    }
  }  
  
  /**
   * Collects series, categories and nested dimensions. Adding a series or category also records
   * its location in a set, so the location counts give distinct locations rather than items: two
   * series at location 3 count as one.
   */
  public static class Dimension extends DataItem
  {
    private List<Series> series = new ArrayList<Series>();
    private List<Category> categories = new ArrayList<Category>();
    private Set<Integer> seriesLocations = new HashSet<Integer>();
    private Set<Integer> categoryLocations = new HashSet<Integer>();
    private List<Dimension> dimensions = new ArrayList<Dimension>();

    public List<Dimension> getDimensions()
    {
      return dimensions;
    }
    
    public List<Series> getSeries()
    {
      return series;
    }

    public List<Category> getCategories()
    {
      return categories;
    }
    
    /**
     * The category's location is captured when it is added, so set it first. A later setLocation
     * on the category does not change the recorded locations.
     */
    public void addCategory( Category c )
    {
      categories.add( c );
      categoryLocations.add( c.getLocation() );
    }
    
    public void addDimension( Dimension d )
    {
      dimensions.add( d );
    }

    /**
     * As with categories, set the series' location before adding it; the count reflects the
     * location at this moment.
     */
    public void addSeries( Series s )
    {
      series.add( s );
      seriesLocations.add( s.getLocation() );
    }

    public int getNumberOfCategoryLocations()
    {
      return categoryLocations.size();
    }
    
    public int getNumberOfSeriesLocations()
    {
      return seriesLocations.size();
    }
    
    /***
     * Determine if a single or multiple series exists for the dimension
     * 
     * If a single series has a property as its value, it is treated as multiple series.
     */
    public String determineSeriesType()
    {
      // Example: one series whose value property is .Region gives multiple, one series with a
      // plain value gives single, and any two series give multiple. A lone series with a null
      // value property throws NullPointerException. With two or more series, the size check
      // short-circuits before the value property is read.
      if ( null == series || series.isEmpty() || null == series.get( 0 ))
      {
        return "single";
      }

      Series firstSeries = series.get( 0 );

      boolean multipleSeries1 = series.size() == 1 && firstSeries.getValueProperty().startsWith( "." );
      boolean multipleSeries2 = series.size() >= 2;

      if ( multipleSeries1 || multipleSeries2 )
      {
        return "multiple";
      }
      return "single";
    }
  }
  
  /**
   * Holds the data type, location, time zone and locale fields that dimensions, series, categories
   * and values share. dataType starts as TEXT, so isDate and isNumeric are false until a type is
   * set.
   */
  public static abstract class DataItem
  {
    private boolean constantValue;
    private String valueProperty;
    private DataType dataType = DataType.TEXT;
    private String reportColumnFunction, reportColumn;
    private int location, trackingIndex;
    private String timeZone; //Time zone the data was converted into, the JVM's default time zone is used if empty
    private String locale = null; //Locale the data was converted into, if you call getLocale the value may be null
    
    /**
     * Null and empty are treated alike, and the returned ID is never null.
     */
    public String getTimeZone()
    {
      return timeZone == null || timeZone.length() == 0 ? TimeZone.getDefault().getID() : timeZone;
    }
    
    /**
     * TIME counts as a date type here, alongside DATE and DATETIME.
     */
    public boolean isDate()
    {     
      return dataType == DataType.DATE || dataType == DataType.DATETIME || dataType == DataType.TIME;      
    }
    
    public boolean isNumeric()
    {
      return dataType == DataType.DOUBLE || dataType == DataType.INTEGER;
    }
    
    public void setTimeZone( String aTimeZone )
    {
      timeZone = aTimeZone;
    }
    public void setLocale(String locale)
    {
      this.locale = locale;
    }
    public String getLocaleAsString()
    {
      return this.locale;
    }
    /**
     * Turns underscore form into a language tag, so en_US becomes en-US. getLocaleAsString returns
     * the stored text unchanged.
     */
    public Locale getLocale()
    {
      if (locale == null) {
        return null;
      }
      return Locale.forLanguageTag(locale.replace("_", "-"));
    }

    public String getValueProperty()
    {
      return valueProperty;
    }

    public void setValueProperty( String aValueProperty )
    {
      valueProperty = aValueProperty;
    }

    public DataType getDataType()
    {
      return dataType;
    }

    public void setDataType(DataType aDataType)
    {
      dataType = aDataType;
    }

    public boolean isConstantValue()
    {
      return constantValue;
    }
    
    public void setConstantValue( boolean aConstantValue )
    {
      constantValue = aConstantValue;
    }

    public int getLocation()
    {
      return location;
    }
    
    public void setLocation( int aLocation )
    {
      location = aLocation;
    }

    public String getReportColumnFunction()
    {
      return reportColumnFunction;
    }
    
    public void setReportColumnFunction( String aReportColumnFunction )
    {
      reportColumnFunction = aReportColumnFunction;
    }
    
    public String getReportColumn()
    {
      return reportColumn;
    }
    
    public void setReportColumn( String aReportColumn )
    {
      reportColumn = aReportColumn;
    }

    public int getTrackingIndex()
    {
      return trackingIndex;
    }

    public void setTrackingIndex( int aTrackingIndex )
    {
      trackingIndex = aTrackingIndex;
    }
  }
  
  /**
   * A series with the values it holds and how it is displayed. displayAs starts as an empty string
   * rather than null.
   */
  public static class Series extends DataItem
  {
    private List<Value> values = new ArrayList<Value>();
    private boolean nonUniform;
    private String displayAs = "";
    
    public List<Value> getValues()
    {
      return values;
    }

    public void setValues( List<Value> aValues )
    {
      values = aValues;
    }
    
    public void addValue( Value v )
    {
      values.add( v );
    }
    
    /**
     * A constant-value series is never non-uniform, whatever the flag holds, and isUniform is the
     * exact negation of this.
     */
    public boolean isNonUniform()
    {
      return nonUniform && !isConstantValue();
    }
    
    public boolean isUniform()
    {
      return !isNonUniform();
    }

    public void setNonUniform( boolean aNonUniform )
    {
      nonUniform = aNonUniform;
    }

    public String getDisplayAs()
    {
      return displayAs;
    }
    
    public void setDisplayAs( String aDisplayAs )
    {
      displayAs = aDisplayAs;
    }    
  }
  
  /**
   * A category axis item with optional date grouping, date range settings and a top-N limit. Date
   * units start as NONE and the limit starts at 0, which means off.
   */
  public static class Category extends DataItem
  {
    private DateTimeUnits dateTimeUnits= DateTimeUnits.NONE;
    private String dateTimeRangeType;
    private int dateTimeRangeAmount;
    private String dateTimeRangeStart;
    private String dateTimeRangeDirection;
    private int limitToTop;

    public DateTimeUnits getDateTimeUnits()
    {
      return dateTimeUnits;
    }

    public void setDateTimeUnits( DateTimeUnits aDateTimeUnits )
    {
      dateTimeUnits = aDateTimeUnits;
    }

    public String getDateTimeRangeType()
    {
      return dateTimeRangeType;
    }

    public void setDateTimeRangeType( String aDateTimeRangeType )
    {
      dateTimeRangeType = aDateTimeRangeType;
    }

    public int getDateTimeRangeAmount()
    {
      return dateTimeRangeAmount;
    }

    public void setDateTimeRangeAmount( int aDateTimeRangeAmount )
    {
      dateTimeRangeAmount = aDateTimeRangeAmount;
    }

    public String getDateTimeRangeStart()
    {
      return dateTimeRangeStart;
    }

    public void setDateTimeRangeStart( String aDateTimeRangeStart )
    {
      dateTimeRangeStart = aDateTimeRangeStart;
    }

    public String getDateTimeRangeDirection()
    {
      return dateTimeRangeDirection;
    }

    public void setDateTimeRangeDirection( String aDateTimeRangeDirection )
    {
      dateTimeRangeDirection = aDateTimeRangeDirection;
    }

    public int getLimitToTop()
    {
      return limitToTop;
    }

    public void setLimitToTop( int aLimitToTop )
    {
      limitToTop = aLimitToTop;
    }

    /**
     * Applies only with a positive limit, and for a date category only when no date unit is set. A
     * limit of 5 on a DATE category grouped by MONTH is ignored, while the same limit on a TEXT
     * category is used.
     */
    public boolean useLimitToTop()
    {
      return (limitToTop > 0) && (!isDate() || dateTimeUnits == DateTimeUnits.NONE);
    }    
  }
  
  /**
   * A plotted value with its aggregation function and two flags, both false until set. The
   * function is null until it is assigned.
   */
  public static class Value extends DataItem
  {
    private boolean usePageCounts;
    private String aggregationFunction;
    private boolean treatEmptyAsZero;
    
    public boolean isUsePageCounts()
    {
      return usePageCounts;
    }

    public void setUsePageCounts( boolean aUsePageCounts )
    {
      usePageCounts = aUsePageCounts;
    }

    public String getAggregationFunction()
    {
      return aggregationFunction;
    }

    public void setAggregationFunction( String aAggregationFunction )
    {
      aggregationFunction = aAggregationFunction;
    }

    public boolean isTreatEmptyAsZero()
    {
      return treatEmptyAsZero;
    }

    public void setTreatEmptyAsZero( boolean aTreatEmptyAsZero )
    {
      treatEmptyAsZero = aTreatEmptyAsZero;
    }
  }
}
