/*
 * Rewrites a chart Configuration in place for one runtime request. map() reads the requestor
 * page's time zone and locale, and lets a report-definition source translate itself against the
 * data's parent page. It then walks every series and its values, then every category, replacing
 * property references with runtime names. Time zone and locale are pushed onto series, values,
 * categories and presentation formats, and category date ranges are resolved from constants,
 * parameters or clipboard pages. The pageCountsIndex field holds per-call state and is rebuilt at
 * the start of each map() call.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.translate;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.desktop.reporting.ContentBuilder;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Configuration;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Format;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Presentation;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.PublishedInput;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.SeriesFormat;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.SomariaPresentation;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.PRDateFormat;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Map a chart design page to runtime names, dereferencing property names
 */
public class ConfigurationRuntimeMapper {
    public final static String COPYRIGHT = "Copyright (c) 2015  Example Company";
    public final static String VERSION = ModuleVersion.register("$Id: ConfigurationRuntimeMapper.java 0 2019-10-10 14:59:44Z - $");

    private final static LogHelper oLog = new LogHelper(ConfigurationRuntimeMapper.class);

    /**
     * per-series running index of values that use page counts
     */
    private int[] pageCountsIndex;

    /**
     * Map a chart design page to runtime names, dereferencing property names
     * 
     * @param config
     *            the target object to map into
     * @param data
     *            the clipboard to retrieve actual property values from
     * @param tools
     *            the tools object providing clipboard access
     */
    public void map(Configuration config, ClipboardProperty data, PublicAPI tools) {

        // Parent page of the data property; the report-definition source translates against this
        // page, not against data itself.
        ClipboardPage dataParent = data.getParentPage();

        List<Configuration.Series> seriesList = config.getDimension().getSeries();
        List<Configuration.Category> categoryList = config.getDimension().getCategories();

        // request user timezone using pxRequestor
        ClipboardPage requestor = tools.findPage("pxRequestor");
        String timeZone = requestor.getString(".pyUseTimeZone");
                
        // request user locale using pxRequestor
        String requestorLocale = requestor.getString(".pxReqLocale");
        Locale defaultLocale = null;
        String[] locTokens = null;
        // An empty locale string leaves defaultLocale null, and that null is what every format
        // below then receives.
        if (!"".equals(requestorLocale)) {
            locTokens = requestorLocale.split("_");
        }
        if (locTokens != null) {
            // Example: "en_US" splits into ["en","US"] and gives Locale("en","US"); "fr" gives
            // Locale("fr"); any token count other than two uses only the first token, so
            // "en_US_POSIX" gives Locale("en").
            defaultLocale = (locTokens.length == 2 ? new Locale(locTokens[0], locTokens[1]) : new Locale(locTokens[0]));
        }
        // An empty requestor time zone falls back to the JVM default zone ID, so series, values
        // and categories get a non-empty zone string.
        timeZone = (timeZone.length() == 0 ? TimeZone.getDefault().getID() : timeZone);

        // One counter slot per series, sized fresh on each call; only mapValueProperty reads and
        // increments these counters.
        pageCountsIndex = new int[seriesList.size()];

        // map the source config
        if (config.isSourceRD()) {
            // The cast holds because isSourceRD was checked first; the later report-definition
            // helpers rely on the same test.
            Configuration.RDSource rds = (Configuration.RDSource) config.getSource();

            rds.translateRuntime(dataParent);
        }

        // map the series config
        for (int ss = 0; ss < seriesList.size(); ss++) {
            pageCountsIndex[ss] = 0;
            Configuration.Series series = seriesList.get(ss);
            series.setTimeZone(timeZone);

            mapProperty(config, series);
            List<Configuration.Value> valueList = series.getValues();
            for (Configuration.Value value : valueList) {
                value.setTimeZone(timeZone);
                // The series index selects which counter numbers this series' page-count values.
                mapValueProperty(config, value, ss);
            }
        }

        // map the chart category config
        for (Configuration.Category category : categoryList) {
            mapProperty(config, category);
            category.setTimeZone(timeZone);
            // Runs after setTimeZone, because a symbolic start date is resolved in the category's
            // own zone.
            mapDateTimeStart(category, tools);
        }

        // pass the requestor's locale to the format objects
        Presentation p = config.getPresentation();
        if (p != null) {
            List<Format> cFormats = p.getCategoryFormats();
            if (cFormats != null) {
                for (Format categoryFormat : cFormats) {
                    if (categoryFormat != null) {
                        // Every non-null category, label and value format gets the same locale,
                        // which may be null.
                        categoryFormat.setLocale(defaultLocale);
                    }
                }
            }
            List<SeriesFormat> sf = p.getSeriesFormats();
            if (sf != null) {
                for (SeriesFormat seriesFormat : sf) {
                    if (seriesFormat != null) {
                        Format labelFormat = seriesFormat.getLabelFormat();
                        if (labelFormat != null) {
                            labelFormat.setLocale(defaultLocale);
                        }
                        List<Format> vFormats = seriesFormat.getValueFormats();
                        if (vFormats != null) {
                            for (Format valueFormat : vFormats) {
                                if (valueFormat != null) {
                                    valueFormat.setLocale(defaultLocale);
                                }
                            }
                        }
                    }
                }
            }
        }
        // map somaria options
        if (p instanceof SomariaPresentation) {
            // A null presentation fails the instanceof test, so Somaria mapping runs only when a
            // SomariaPresentation is present.
            mapSomariaPresentation(config, data, tools);
        }
    }

    /**
     * format a date as a timestamp in the given time zone
     */
    protected String prpcDateTimeformat(String timeZone, java.util.Date date) {
        // Formats in the en_US locale with the pattern yyyyMMdd'T'HHmmss'.'SSS z; it is protected,
        // so a subclass can change how "today" is written for symbolic date resolution.
        return PRDateFormat.format("en_US", timeZone, "yyyyMMdd'T'HHmmss'.'SSS z", date);
    }

    /**
     * Constitute final DateTimeStart value at runtime
     */
    private void mapDateTimeStart(Configuration.Category category, PublicAPI tools) {
        // Only date categories with a non-empty range type get a start value; all other categories
        // have it cleared to the empty string.
        if (category.isDate() && category.getDateTimeRangeType() != null && category.getDateTimeRangeType().length() > 0) {
            String dateTimeRangeType = category.getDateTimeRangeType();
            String dateTimeRangeStart = category.getDateTimeRangeStart();
            if (dateTimeRangeType.equals("constant")) {
                category.setDateTimeRangeStart(dateTimeRangeStart);
            } else if (dateTimeRangeStart.toLowerCase().startsWith("param.")) {
                category.setDateTimeRangeStart(tools.getParamValue(dateTimeRangeStart.substring(6)));
            } else if (dateTimeRangeStart.startsWith(".")) {
                // A leading dot means a property of the primary page; if that property is empty,
                // the current timestamp is used instead.
                if (tools.getPrimaryPage().getString(dateTimeRangeStart).equals("")) {
                    category.setDateTimeRangeStart(tools.getDateTimeUtils().getCurrentTimeStamp());
                } else {
                    category.setDateTimeRangeStart(tools.getPrimaryPage().getString(dateTimeRangeStart));
                }
            } else {
                // Splits "Page.Prop" into a page name and ".Prop"; a reference with no dot finds
                // no page and gives an empty start.
                int ix = dateTimeRangeStart.indexOf(".");
                String page = ix < 0 ? "" : dateTimeRangeStart.substring(0, ix);
                dateTimeRangeStart = ix < 0 ? "" : dateTimeRangeStart.substring(ix);
                ClipboardPage pg = ix < 0 ? null : tools.findPage(page);
                if (pg == null) {
                    category.setDateTimeRangeStart("");
                } else {
                    category.setDateTimeRangeStart(pg.getString(dateTimeRangeStart));
                }
            }
            // The start is read again, whichever branch set it, so the symbolic check below sees
            // the resolved value.
            dateTimeRangeStart = category.getDateTimeRangeStart();
            // convert symbolic DateTime to actual DateTime
            if (ContentBuilder.isSymbolic(dateTimeRangeStart)) {
                // Today is formatted in the category's zone and passed to ContentBuilder as the
                // reference point for resolving the symbolic start.
                String today = prpcDateTimeformat(category.getTimeZone(), new java.util.Date());
                category.setDateTimeRangeStart(ContentBuilder.getStartDate(dateTimeRangeStart, category.getTimeZone(), "en_US", today, false, false));
            }
        } else {
            category.setDateTimeRangeStart("");
        }
    }

    /**
     * Map one column to a runtime name
     */
    private String mapRDColumn(Configuration config, Configuration.DataItem di) {
        // Valid only for report-definition sources: the item's report column and its function are
        // handed to the source, which returns the runtime name.
        return ((Configuration.RDSource) config.getSource()).mapColumn(di.getReportColumn(), di.getReportColumnFunction());
    }

    /**
     * Map one DataItem (may be Category or Series)
     */
    private void mapProperty(Configuration config, Configuration.DataItem di) {
        di.setDataType(di.getDataType());

        // Constant items keep their own value property even on a report-definition source; only
        // non-constant items are remapped to a report column.
        if (config.isSourceRD() && !di.isConstantValue()) {
            di.setValueProperty(mapRDColumn(config, di));
        } else {
            di.setValueProperty(di.getValueProperty());
        }
    }

    /**
     * Map one Value (may be a page count)
     */
    private void mapValueProperty(Configuration config, Configuration.Value v, int seriesIndex) {
        // Example: a series with two page-count values gets .pySummaryCount(1) and
        // .pySummaryCount(2); numbering restarts at 1 for each series because map() resets the
        // counter.
        if (v.isUsePageCounts()) {
            pageCountsIndex[seriesIndex]++;
            // In simulated mode the value becomes an ordinary non-constant property; otherwise it
            // is marked constant while still pointing at the summary count.
            if (config.isSimulated()) {
                v.setConstantValue(false);
                v.setUsePageCounts(false);
            } else {
                v.setConstantValue(true);
            }
            v.setAggregationFunction("SUM");
            v.setValueProperty(".pySummaryCount(" + pageCountsIndex[seriesIndex] + ")");
            v.setDataType(Configuration.DataType.INTEGER);
        } else {
            v.setDataType(v.getDataType());
            v.setAggregationFunction(v.getAggregationFunction());
            v.setValueProperty(v.getValueProperty());
            if (config.isSourceRD() && !v.isConstantValue()) {
                v.setValueProperty(mapRDColumn(config, v));
                // Checked only after the column mapping, and only for report-definition sources,
                // because isRDSummary also casts the source.
                if (isRDSummary(config)) {
                    // There may be an RD now summarized, so COUNT() is redundant -- change to SUM()
                    if (v.getAggregationFunction().toLowerCase().startsWith("count")) {
                        v.setAggregationFunction("SUM");
                        v.setDataType(Configuration.DataType.INTEGER);
                    }
                }
            }
        }
    }

    /**
     * Casts the source to a report-definition source, so callers must first check isSourceRD, as
     * mapValueProperty does.
     */
    private boolean isRDSummary(Configuration config) {
        return ((Configuration.RDSource) config.getSource()).isSummary();
    }

    /**
     * Map somaria-specific options
     */
    private void mapSomariaPresentation(Configuration config, ClipboardProperty data, PublicAPI tools) {
        SomariaPresentation presentation = (SomariaPresentation) config.getPresentation();
        // Only dynamic inputs are changed; other inputs keep whatever value they already hold.
        for (PublishedInput publishedInput : presentation.getPublishedInputs()) {
            if (publishedInput.isDynamic()) {
                String valueReference = publishedInput.getValueReference();
                ClipboardPage page;
                // If data holds a page, the reference is resolved on that page; otherwise it is
                // resolved on the page that contains data.
                if (data.isPage()) {
                    page = data.getPageValue();
                } else {
                    page = data.getParentPage();
                }
                publishedInput.setValue(page.getProperty(valueReference));
            }
        }

    }

}
