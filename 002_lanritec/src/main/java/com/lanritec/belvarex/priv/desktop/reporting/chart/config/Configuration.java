/*
 * Holds the settings for one chart: rendering options, chart type fields, a data source, a
 * Dimension, a Presentation and case-insensitive custom options. The nested DataItem hierarchy
 * carries per-field data type, report column, location, time zone and locale. A Dimension owns
 * lists of Series and Category items plus nested Dimensions, and each Series owns a list of
 * Values. RDSource fills a lookup from aggregate function and column name to a clipboard path by
 * reading a report definition page in translateRuntime, and mapColumn serves that lookup, so
 * translateRuntime must run first.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.ArrayList;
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

public class Configuration {

    public static final String COPYRIGHT = "Copyright (c) 2015  Pegasystems Inc.";

    public static final String VERSION = ModuleVersion.register("$Id: Configuration.java 0 2019-10-10 14:59:44Z - $");

    private static final LogHelper oLog = new LogHelper(Configuration.class);

    private String library;
    private String outputFormat;
    private String virtualOption;

    private boolean simulated;

    private String id;
    private String type;
    private String subType;
    private String seriesType;
    private String dataClassName;

    private Source source;
    private Dimension dimension;
    private Presentation presentation;

    /**
     * Starts as an empty map, so the option lookups work without a prior setCustomOptions call.
     */
    private Map<String, String> customOptions = new HashMap<String, String>();

    public String getLibrary() {
        return library;
    }

    public void setLibrary(String library) {
        this.library = library;
    }

    public String getOutputFormat() {
        return this.outputFormat;
    }

    public void setOutputFormat(String outputFormat) {
        this.outputFormat = outputFormat;
    }

    public String getVirtualOption() {
        return virtualOption;
    }

    public void setVirtualOption(String aVirtualOption) {
        this.virtualOption = aVirtualOption;
    }

    /**
     * True only for a non-null, non-empty string, so an empty option counts as unset.
     */
    public boolean isVirtualOptionSet() {
        return virtualOption != null && virtualOption.length() > 0;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Source getSource() {
        return source;
    }

    /**
     * Tests the runtime type of the source, so a null source or any other Source subclass gives
     * false.
     */
    public boolean isSourceRD() {
        return source instanceof RDSource;
    }

    public void setSource(Source aSource) {
        this.source = aSource;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension aDimension) {
        this.dimension = aDimension;
    }

    public Presentation getPresentation() {
        return presentation;
    }

    public void setPresentation(Presentation aPresentation) {
        this.presentation = aPresentation;
    }

    public String getDataClassName() {
        return dataClassName;
    }

    public void setDataClassName(String aDataClassName) {
        this.dataClassName = aDataClassName;
    }

    public String getType() {
        return type;
    }

    public void setType(String aType) {
        this.type = aType;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String aSubType) {
        this.subType = aSubType;
    }
    
    public String getSeriesType() {
        return seriesType;
    }

    public void setSeriesType(String aSeriesType) {
        this.seriesType = aSeriesType;
    }

    public boolean isSimulated() {
        return simulated;
    }

    public void setSimulated(boolean aSimulated) {
        this.simulated = aSimulated;
    }

    public Map<String, String> getCustomOptions() {
        return customOptions;
    }

    /**
     * The map is used as given, so any key in it that is not lowercase can't be found through
     * hasCustomOption or getCustomOption.
     */
    public void setCustomOptions(Map<String, String> aCustomOptions) {
        this.customOptions = aCustomOptions;
    }

    /**
     * The name is lowercased before the lookup, so hasCustomOption("Color") finds an option stored
     * through setCustomOption("COLOR", value).
     */
    public boolean hasCustomOption(String option) {
        return customOptions.containsKey(option.toLowerCase());
    }

    public String getCustomOption(String option) {
        return customOptions.get(option.toLowerCase());
    }

    public void setCustomOption(String option, String value) {
        // Keys are stored lowercased, and hasCustomOption and getCustomOption lowercase the name
        // they look up, so names match regardless of case.
        customOptions.put(option.toLowerCase(), value);
    }

    /**
     * Has no members; callers tell sources apart by instanceof, as isSourceRD does.
     */
    public static abstract class Source {

    }

    public static class RDSource extends Source {

        /**
         * Read from the report definition by translateRuntime; when false, mapColumn ignores the
         * function it is given.
         */
        private boolean summary = false;
        /**
         * Keys are "function,column", with an empty function for an ungrouped column and "*" for a
         * nameless one; values are clipboard paths built by translateRuntime.
         */
        private Map<String, String> mapping = new HashMap<String, String>();

        /**
         * Walks the .pyMapping entries and, for each, builds the clipboard path of the aliased
         * value, then pairs it with the next unused aggregate function listed for its column. The
         * pair "function,column" becomes the key in mapping, so a column repeated with different
         * functions ends up with one entry per function.
         */
        public void translateRuntime(ClipboardPage cpl) {
            summary = "true".equals(cpl.getString(".pyReportDefinition.pyContent.pxIsSummary"));
            // Functions are queued per column and consumed one per mapping entry below, so
            // repeated columns pair with their functions in UI-field order.
            Map<String, Deque<String>> aggregates = getAggregationOrdering(cpl);
            ClipboardProperty cpMappings = cpl.getProperty(".pyMapping");
            Iterator<ClipboardProperty> itrMapping = cpMappings.iterator();

            while (itrMapping.hasNext()) {
                String strObsPath;
                ClipboardPage pgMapping = itrMapping.next().getPageValue();
                StringBuilder sb = StringBuilderFactory.acquire();
                String strAliasName = pgMapping.getString(".pyPropertyName");
                String strGroupName = pgMapping.getString(".pyGroupName");
                // No group gives ".Alias", group "G" gives ".pxPages(G).Alias", and a dotted group
                // "A.B" gives ".pxPages(A).pxPages(B).Alias".
                if (strGroupName.isEmpty()) {
                    sb.append(".").append(strAliasName);
                } else {
                    if (!strGroupName.contains(".")) {
                        sb.append(".pxPages(").append(strGroupName).append(").").append(strAliasName);
                    } else {
                        String strPart;
                        int startIndex = 0;
                        int dotIndex = strGroupName.indexOf('.', startIndex);
                        // Emits one pxPages segment for each dot-separated part before the last;
                        // the last part is appended after the loop.
                        while (dotIndex != -1) {
                            strPart = strGroupName.substring(startIndex, dotIndex);
                            sb.append(".pxPages(").append(strPart).append(")");
                            startIndex = dotIndex + 1;
                            dotIndex = strGroupName.indexOf('.', startIndex);
                        }
                        strPart = strGroupName.substring(startIndex);
                        sb.append(".pxPages(").append(strPart).append(")");
                        sb.append(".").append(strAliasName);
                    }
                }
                strObsPath = StringBuilderFactory.exchangeForString(sb);

                String strColumnName = pgMapping.getString(".pyColumnName");
                // A nameless column is keyed as "*", the same key getAggregationOrdering uses for
                // a nameless UI field.
                if (strColumnName.isEmpty())
                    strColumnName = "*";

                // For UI fields Amount with no function and Amount with SUM the queue is ["",
                // "SUM"], so the first Amount mapping gets key ",Amount" and the second
                // "SUM,Amount".
                Deque<String> functions = aggregates.get(strColumnName);
                // A column with no UI field, or whose functions are all used up, gets no mapping
                // entry.
                if (functions != null && !functions.isEmpty()) {
                    // An AVG at the head is taken only by an alias starting with pySummaryValue;
                    // for any other alias it stays queued and nothing is mapped, so a later entry
                    // can still claim it.
                    if (!functions.peekFirst().equals("AVG") || strAliasName.startsWith("pySummaryValue"))
                        this.mapping.put(functions.removeFirst() + "," + strColumnName, strObsPath);
                }
            }
        }

        /**
         * Builds, per UI field name, a queue of the aggregate functions of the report definition's
         * columns in pyUIFields order.
         */
        private Map<String, Deque<String>> getAggregationOrdering(ClipboardPage cpl) {
            Map<String, Deque<String>> aggregates = new HashMap<String, Deque<String>>();

            Iterator<ClipboardProperty> columnIter = cpl.getPage(".pyReportDefinition").getPage(".pyUI").getPage(".pyBody")
                    .getProperty(".pyUIFields").iterator();
            while (columnIter.hasNext()) {
                ClipboardPage column = columnIter.next().getPageValue();
                String fieldName = column.getString(".pyFieldName");
                if (fieldName.isEmpty())
                    fieldName = "*";
                String function = column.getString(".pyFunction");
                Deque<String> functions = aggregates.get(fieldName);
                if (functions == null) {
                    functions = new LinkedList<String>();
                    aggregates.put(fieldName, functions);
                }
                // Empty functions go to the front so a column's ungrouped entry is claimed before
                // its aggregated ones; SUM followed by an empty function gives ["", "SUM"].
                if (function.isEmpty())
                    functions.addFirst("");
                else
                    functions.addLast(function);
            }
            return aggregates;
        }

        public void setSummary(boolean aSummary) {
            this.summary = aSummary;
        }

        public boolean isSummary() {
            return summary;
        }

        public Map<String, String> getMapping() {
            return mapping;
        }

        /**
         * Looks up the path stored by translateRuntime for a column and function. In a non-summary
         * report the function is dropped, so only the ungrouped key can match: with summary true,
         * ("Amount", "SUM") looks up "SUM,Amount", with summary false it looks up ",Amount". A
         * missing or empty path throws PRRuntimeException.
         */
        public String mapColumn(String property, String function) {
            if (!this.summary)
                function = "";
            if (function == null)
                function = "";
            // An empty property maps to the "*" key that translateRuntime uses for nameless
            // columns.
            if (property.isEmpty())
                property = "*";

            String strObsPath = this.mapping.get(function + "," + property);
            if (strObsPath == null || strObsPath.isEmpty())
                throw new PRRuntimeException("Failed to map property " + property + " to a report column");

            return strObsPath;
        }
    }

    /**
     * Has no members of its own; only its runtime type distinguishes it.
     */
    public static class DPSource extends Source {

    }

    /**
     * Has no members of its own; only its runtime type distinguishes it.
     */
    public static class CPSource extends Source {

    }

    public enum DataType {
        INTEGER, DOUBLE, DATE, DATETIME, TIME, TRUEFALSE, TEXT;

        /**
         * Normalizes by removing spaces and uppercasing, so "True False" becomes TRUEFALSE and
         * "Time of day" becomes TIME. DECIMAL and AMOUNT both map to DOUBLE, and an empty string
         * or any unknown name gives TEXT instead of an error.
         */
        public static DataType parse(String s) {
            String strDataType = s.replace(" ", "").toUpperCase();

            if (strDataType.isEmpty())
                return TEXT;
            if (strDataType.equals("TIMEOFDAY"))
                return TIME;
            if (strDataType.equals("DECIMAL") || strDataType.equals("AMOUNT"))
                return DOUBLE;

            // valueOf throws IllegalArgumentException for an unknown name; the catch turns that
            // into TEXT.
            try {
                return valueOf(strDataType);
            } catch (IllegalArgumentException e) {
                return TEXT;
            }
        }
    }

    /**
     * Each unit carries an integer calendarUnit; QUARTER holds the same value as MONTH, so code
     * reading only that field cannot tell them apart.
     */
    public static enum DateTimeUnits {
        YEAR(1), MONTH(2), WEEK(4), DAY(5), QUARTER(2), HOUR(10), NONE(0);

        public final int calendarUnit;

        DateTimeUnits(int calendarUnit) {
            this.calendarUnit = calendarUnit;
        }
    }

    /**
     * Per-field settings shared by Dimension, Series, Category and Value; the data type defaults
     * to TEXT and the locale to null.
     */
    public static abstract class DataItem {

        private boolean constantValue;

        private String valueProperty;
        private DataType dataType = DataType.TEXT;

        private String reportColumnFunction;
        private String reportColumn;

        /**
         * Dimension records this value when a series or category is added, to count distinct
         * locations.
         */
        private int location;

        private String timeZone;

        private String locale = null;

        private int trackingIndex;

        /**
         * Falls back to the JVM default zone ID when no zone, or an empty one, is set, so the
         * result is never null.
         */
        public String getTimeZone() {
            return timeZone == null || timeZone.length() == 0 ? TimeZone.getDefault().getID() : timeZone;
        }

        public boolean isDate() {
            return dataType == DataType.DATE || dataType == DataType.DATETIME || dataType == DataType.TIME;
        }

        public boolean isNumeric() {
            return dataType == DataType.DOUBLE || dataType == DataType.INTEGER;
        }

        public void setTimeZone(String aTimeZone) {
            this.timeZone = aTimeZone;
        }

        public void setLocale(String locale) {
            this.locale = locale;
        }

        public String getLocaleAsString() {
            return locale;
        }

        /**
         * Accepts underscore-separated tags by turning "en_US" into "en-US" before
         * Locale.forLanguageTag; returns null when no locale string is set.
         */
        public Locale getLocale() {
            if (locale == null) {
                return null;
            }
            return Locale.forLanguageTag(locale.replace("_", "-"));
        }
        public String getValueProperty() {
            return valueProperty;
        }

        public void setValueProperty(String aValueProperty) {
            this.valueProperty = aValueProperty;
        }

        public DataType getDataType() {
            return dataType;
        }

        public void setDataType(DataType aDataType) {
            this.dataType = aDataType;
        }

        public boolean isConstantValue() {
            return constantValue;
        }

        public void setConstantValue(boolean aConstantValue) {
            this.constantValue = aConstantValue;
        }

        public int getLocation() {
            return location;
        }

        public void setLocation(int aLocation) {
            this.location = aLocation;
        }

        public String getReportColumnFunction() {
            return reportColumnFunction;
        }

        public void setReportColumnFunction(String aReportColumnFunction) {
            this.reportColumnFunction = aReportColumnFunction;
        }

        public String getReportColumn() {
            return reportColumn;
        }

        public void setReportColumn(String aReportColumn) {
            this.reportColumn = aReportColumn;
        }

        public int getTrackingIndex() {
            return trackingIndex;
        }

        public void setTrackingIndex(int aTrackingIndex) {
            this.trackingIndex = aTrackingIndex;
        }

    }

    /**
     * Groups series and categories and can nest further dimensions; two sets track how many
     * distinct locations the added series and categories occupy.
     */
    public static class Dimension extends DataItem {

        private List<Series> series = new ArrayList<Series>();
        private List<Category> categories = new ArrayList<Category>();

        /**
         * Filled only by addSeries and addCategory, from each item's location at the moment it is
         * added; items added through the returned lists, or relocated later, are not reflected in
         * the counts.
         */
        private Set<Integer> seriesLocations = new HashSet<Integer>();
        private Set<Integer> categoryLocations = new HashSet<Integer>();

        private List<Dimension> dimensions = new ArrayList<Dimension>();

        public List<Dimension> getDimensions() {
            return dimensions;
        }

        public List<Series> getSeries() {
            return series;
        }

        public List<Category> getCategories() {
            return categories;
        }

        public void addCategory(Category c) {
            categories.add(c);
            categoryLocations.add(c.getLocation());
        }

        public void addDimension(Dimension d) {
            dimensions.add(d);
        }

        public void addSeries(Series s) {
            series.add(s);
            seriesLocations.add(s.getLocation());
        }

        /**
         * Counts distinct locations, so two categories both at location 0 count once.
         */
        public int getNumberOfCategoryLocations() {
            return categoryLocations.size();
        }

        public int getNumberOfSeriesLocations() {
            return seriesLocations.size();
        }
        
        /**
         * Returns "multiple" for two or more series, or for exactly one series whose value
         * property starts with "."; an empty list, or a single series with any other value
         * property, gives "single".
         */
        public String determineSeriesType(){
            
            if (null != series && ! series.isEmpty() && null != series.get(0)){
                final Series firstSeries = series.get(0);
                boolean multipleSeries1 = (series.size() == 1) && firstSeries.getValueProperty().startsWith(".");
                boolean multipleSeries2 = (series.size() >= 2);
                if (multipleSeries1 || multipleSeries2) {
                    return "multiple";
                }
            } 
            return "single";
        }
        
        
    }

    public static class Series extends DataItem {

        private List<Value> values = new ArrayList<Value>();

        private boolean nonUniform;

        /**
         * Defaults to an empty string rather than null.
         */
        private String displayAs = "";

        public List<Value> getValues() {
            return values;
        }

        public void setValues(List<Value> aValues) {
            this.values = aValues;
        }

        public void addValue(Value v) {
            values.add(v);
        }

        /**
         * A constant-valued series always counts as uniform, whatever the nonUniform flag holds.
         */
        public boolean isNonUniform() {
            return nonUniform && !isConstantValue();
        }

        public boolean isUniform() {
            return !isNonUniform();
        }

        public void setNonUniform(boolean aNonUniform) {
            this.nonUniform = aNonUniform;
        }

        public String getDisplayAs() {
            return displayAs;
        }

        public void setDisplayAs(String aDisplayAs) {
            this.displayAs = aDisplayAs;
        }

    }

    /**
     * Category settings: an optional date-time grouping unit and range, and a top-N limit.
     */
    public static class Category extends DataItem {

        /**
         * Defaults to NONE, which useLimitToTop treats as no date grouping.
         */
        private DateTimeUnits dateTimeUnits = DateTimeUnits.NONE;
        private String dateTimeRangeType;
        private int dateTimeRangeAmount;
        private String dateTimeRangeStart;
        private String dateTimeRangeDirection;
        private int limitToTop;

        public DateTimeUnits getDateTimeUnits() {
            return dateTimeUnits;
        }

        public void setDateTimeUnits(DateTimeUnits aDateTimeUnits) {
            this.dateTimeUnits = aDateTimeUnits;
        }

        public String getDateTimeRangeType() {
            return dateTimeRangeType;
        }

        public void setDateTimeRangeType(String aDateTimeRangeType) {
            this.dateTimeRangeType = aDateTimeRangeType;
        }

        public int getDateTimeRangeAmount() {
            return dateTimeRangeAmount;
        }

        public void setDateTimeRangeAmount(int aDateTimeRangeAmount) {
            this.dateTimeRangeAmount = aDateTimeRangeAmount;
        }

        public String getDateTimeRangeStart() {
            return dateTimeRangeStart;
        }

        public void setDateTimeRangeStart(String aDateTimeRangeStart) {
            this.dateTimeRangeStart = aDateTimeRangeStart;
        }

        public String getDateTimeRangeDirection() {
            return dateTimeRangeDirection;
        }

        public void setDateTimeRangeDirection(String aDateTimeRangeDirection) {
            this.dateTimeRangeDirection = aDateTimeRangeDirection;
        }

        public int getLimitToTop() {
            return limitToTop;
        }

        public void setLimitToTop(int aLimitToTop) {
            this.limitToTop = aLimitToTop;
        }

        /**
         * Applies the limit only when it is positive and the category is not grouped by a date
         * unit: limitToTop 10 on a TEXT category gives true, while on a DATE category with MONTH
         * units it gives false.
         */
        public boolean useLimitToTop() {
            return limitToTop > 0 && (!isDate() || dateTimeUnits == DateTimeUnits.NONE);
        }

    }

    public static class Value extends DataItem {

        private boolean usePageCounts;
        private String aggregationFunction;
        private boolean treatEmptyAsZero;

        public boolean isUsePageCounts() {
            return usePageCounts;
        }

        public void setUsePageCounts(boolean aUsePageCounts) {
            this.usePageCounts = aUsePageCounts;
        }

        public String getAggregationFunction() {
            return aggregationFunction;
        }

        public void setAggregationFunction(String aAggregationFunction) {
            this.aggregationFunction = aAggregationFunction;
        }

        public boolean isTreatEmptyAsZero() {
            return treatEmptyAsZero;
        }

        public void setTreatEmptyAsZero(boolean aTreatEmptyAsZero) {
            this.treatEmptyAsZero = aTreatEmptyAsZero;
        }
    }

}
