/*
 * Turns an Embed-Control-Mode clipboard page into a chart Configuration. translate copies the
 * chart-level settings and picks a data source, then builds one Dimension from .pyData. The
 * category and series lists fill that Dimension, each series carries its values, and every item
 * goes through translateDataItem to split its report column key. An item that yields null from its
 * translate method is skipped. Subclasses inherit all of this and can override the public and
 * protected steps.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.translate;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Configuration;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Iterator;

public abstract class AbstractConfigTranslator implements ConfigurationTranslator {

    /**
     * To identify the class source file, version and check in details.
     */
    public static final String COPYRIGHT = "Copyright (c) 2018  Example Software Corp.";

    /**
     * To identify the class source file, version and check in details.
     */
    public static final String VERSION = ModuleVersion.register("$Id: AbstractConfigTranslator.java 0 2019-10-10 14:59:44Z - $");

    @Override
    public Configuration translate(ClipboardPage pgMode) {
        String className = pgMode.getString(".pxObjClass");
        ClipboardPage pgConfig = null;

        // Only Embed-Control-Mode pages are accepted; any other class, including an empty one,
        // falls through to the exception at the end.
        if ("Embed-Control-Mode".equals(className)) {
            pgConfig = pgMode.getPage(".pyChart");
            Configuration config = new Configuration();
            config.setVirtualOption(pgConfig.getString(".pzInternalVirtualConfiguration"));
            // A chart counts as simulated exactly when a virtual configuration string is present.
            config.setSimulated(config.isVirtualOptionSet());
            config.setSource(translateSource(pgMode));
            config.setDataClassName(pgConfig.getString(".pyPromptClass"));
            config.setType(pgConfig.getString(".pyType"));
            config.setSubType(pgConfig.getString(".pySubType"));
            ClipboardPage pgPresentation = pgConfig.getPage(".pyPresentation");

            boolean emptyAsZero = pgPresentation.getBoolean(".pyTreatBlankAsZero");
            ClipboardPage pgData = pgConfig.getPage(".pyData");
            // Without a .pyData page the dimension stays empty and translateDimension never runs,
            // so setSeriesType is not called for that configuration.
            if (pgData == null) {
                config.setDimension(new Configuration.Dimension());
            } else {
                config.setDimension(translateDimension(pgData, emptyAsZero, config));
            }

            return config;
        }

        throw new PRRuntimeException("incorrect class expected <Embed-Control-Mode> actual <" + className + ">");
    }

    public void translateCategoryItems(ClipboardPage dimensionPage, Configuration.Dimension dimension) {
        ClipboardProperty categoryPages = dimensionPage.getIfPresent(".pyCategories");
        if (categoryPages != null) {
            Iterator<ClipboardProperty> categoryIter = categoryPages.iterator();
            // trackingIndex counts every page in the list, kept or skipped, so it is the 1-based
            // source position. If the first category yields null, the second one still gets index
            // 2.
            int trackingIndex = 0;
            while (categoryIter.hasNext()) {
                trackingIndex++;
                ClipboardPage categoryPage = categoryIter.next().getPageValue();
                Configuration.Category category = translateCategory(categoryPage);
                if (category != null) {
                    dimension.addCategory(category);
                    category.setTrackingIndex(trackingIndex);
                }
            }
        }
    }

    public void translateSeriesItems(ClipboardPage dimensionPage, Configuration.Dimension dimension, boolean emptyAsZero) {
        ClipboardProperty seriesPages = dimensionPage.getIfPresent(".pySeries1");
        if (seriesPages != null) {
            Iterator<ClipboardProperty> seriesIter = seriesPages.iterator();
            int trackingIndex = 0;
            while (seriesIter.hasNext()) {
                trackingIndex++;
                ClipboardPage seriesPage = seriesIter.next().getPageValue();
                Configuration.Series series = translateSeries(seriesPage, emptyAsZero);
                if (series != null) {
                    dimension.addSeries(series);
                    series.setTrackingIndex(trackingIndex);
                }
            }
        }
    }

    /**
     * Fills the dimension's own data item from the page before it adds categories and series. It
     * then derives the series type from what was added, so determineSeriesType must run last.
     */
    public Configuration.Dimension translateDimension(ClipboardPage dimensionPage, boolean emptyAsZero, Configuration config) {
        Configuration.Dimension dimension = new Configuration.Dimension();
        // The return value is ignored here; if the page has messages or no value property and no
        // column key, the dimension keeps its defaults.
        translateDataItem(dimension, dimensionPage);
        translateCategoryItems(dimensionPage, dimension);
        translateSeriesItems(dimensionPage, dimension, emptyAsZero);

        config.setSeriesType(dimension.determineSeriesType());
        return dimension;
    }

    /**
     * Fills the given item in place and returns it. It returns null when the page carries messages
     * or when both .pyValueProperty and .pyReportColumnKey are empty. Callers treat null as "skip
     * this item".
     */
    public Configuration.DataItem translateDataItem(Configuration.DataItem di, ClipboardPage pgDi) {
        if (pgDi.hasMessages())
            return null;
        String valueProperty = pgDi.getString(".pyValueProperty");
        String reportColumnKey = pgDi.getString(".pyReportColumnKey");
        if (valueProperty.isEmpty() && reportColumnKey.isEmpty())
            return null;

        di.setLocation(0);
        di.setDataType(Configuration.DataType.parse(pgDi.getString(".pyDataType")));
        di.setValueProperty(valueProperty);
        // The item is a constant only when .pyValueType equals "constant", ignoring case.
        di.setConstantValue(pgDi.getString(".pyValueType").equalsIgnoreCase("constant"));

        String column;
        String function;

        // the report column key has the form "function,column"
        int endFunction = reportColumnKey.indexOf(',');
        int beginColumn = endFunction + 1;

        // A key with no comma leaves both function and column empty. For example, "Amount" gives
        // "" and "".
        if (endFunction < 0 || beginColumn > reportColumnKey.length()) {
            column = "";
            function = "";
        } else {
            // Both parts are trimmed. " SUM , Amount " gives function SUM and column Amount.
            function = reportColumnKey.substring(0, endFunction).trim();
            column = reportColumnKey.substring(beginColumn).trim();
            // A key that ends in a comma, such as "COUNT,", keeps its function and sets the column
            // to "*".
            if (column.isEmpty())
                column = "*";
        }
        di.setReportColumnFunction(function);
        di.setReportColumn(column);
        return di;
    }

    public Configuration.Category translateCategory(ClipboardPage pgCategory) {
        Configuration.Category c = new Configuration.Category();

        if (translateDataItem(c, pgCategory) == null)
            return null;
        // Date settings are read only for date categories; other categories ignore the date
        // properties on the page.
        if (c.isDate())
            translateCategoryDateConfig(c, pgCategory);
        return c;
    }

    /**
     * Copies date units and an optional date range onto a date category. A units value that cannot
     * be parsed, or a range amount that is not a number, is ignored, and the category keeps what
     * it already held.
     */
    protected void translateCategoryDateConfig(Configuration.Category category, ClipboardPage pgCategory) {
        String units = pgCategory.getString(".pyDateTimeUnits");
        if (!units.isEmpty()) {
            // Units are upper-cased and lose one trailing S before the enum lookup, so "months"
            // becomes MONTH.
            units = units.toUpperCase();
            if (units.endsWith("S"))
                units = units.substring(0, units.length() - 1);
            try {
                category.setDateTimeUnits(Configuration.DateTimeUnits.valueOf(units));
            } catch (IllegalArgumentException iae) {
                // Ok to ignore, won't set date time units
            }
        }
        String rangeType = pgCategory.getString(".pyDateTimeRangeType");
        // A range is applied only when units are other than NONE and a range type is given.
        // Direction, start and amount are copied only in that case.
        if (category.getDateTimeUnits() != Configuration.DateTimeUnits.NONE && !rangeType.isEmpty()) {
            category.setDateTimeRangeType(rangeType);
            category.setDateTimeRangeDirection(pgCategory.getString(".pyDateTimeRangeDirection"));
            category.setDateTimeRangeStart(pgCategory.getString(".pyDateTimeRangeStart"));
            try {
                category.setDateTimeRangeAmount(Integer.parseInt(pgCategory.getString(".pyDateTimeRangeAmount")));
            } catch (NumberFormatException nfe) {
                // Ok to ignore
            }
        }
    }

    public Configuration.Series translateSeries(ClipboardPage pgSeries, boolean emptyAsZero) {
        Configuration.Series c = new Configuration.Series();

        if (translateDataItem(c, pgSeries) == null)
            return null;

        // Values whose translateValue result is null are dropped; the series itself is still
        // returned, even with no values.
        ClipboardProperty cpValues = pgSeries.getIfPresent(".pyValues");
        if (cpValues != null) {
            Iterator<ClipboardProperty> it = cpValues.iterator();
            while (it.hasNext()) {
                ClipboardPage pgRow = it.next().getPageValue();
                Configuration.Value v = translateValue(pgRow, emptyAsZero);
                if (v != null)
                    c.addValue(v);
            }
        }
        return c;
    }

    /**
     * Builds one series value. It is kept even without a usable data item when it uses page counts
     * or when the page has messages. Only when none of these holds does it return null.
     */
    public Configuration.Value translateValue(ClipboardPage pgValue, boolean emptyAsZero) {
        Configuration.Value c = new Configuration.Value();

        boolean pc = pgValue.getBoolean(".pyUsePageCounts");
        if (translateDataItem(c, pgValue) == null && !pc && !pgValue.hasMessages())
            return null;

        c.setUsePageCounts(pc);
        c.setAggregationFunction(pgValue.getString(".pyAggregationFunction"));

        // A value that does not use page counts and has no aggregation function defaults to COUNT.
        if (!c.isUsePageCounts() && c.getAggregationFunction().isEmpty())
            c.setAggregationFunction("COUNT");

        c.setTreatEmptyAsZero(emptyAsZero);

        return c;
    }

    /**
     * Uses the chart's .pyListSource first and falls back to .pyListDataSource's. The text is
     * matched ignoring case: reportdefinition gives RDSource, pagelist gives CPSource, and empty
     * or any other text gives DPSource.
     */
    public Configuration.Source translateSource(ClipboardPage pgMode) {
        String src = pgMode.getPage(".pyChart").getString(".pyListSource");
        if (src.isEmpty())
            src = pgMode.getPage(".pyListDataSource").getString(".pyListSource");
        if (src.isEmpty())
            return new Configuration.DPSource();
        String srcType = src.toLowerCase();
        if (srcType.equalsIgnoreCase("reportdefinition"))
            return new Configuration.RDSource();
        if (srcType.equalsIgnoreCase("pagelist"))
            return new Configuration.CPSource();

        return new Configuration.DPSource();
    }
}
