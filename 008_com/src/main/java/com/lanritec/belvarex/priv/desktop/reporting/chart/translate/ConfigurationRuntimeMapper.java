/*
 * Prepares a chart Configuration for one run against live request data. map reads the requestor
 * page for the time zone and locale and lets a report-definition source translate itself against
 * the data's parent page. It then maps each series, value and category onto source columns,
 * numbers page-count values within each series, and resolves each category's date range start from
 * constants, parameters or clipboard pages. Finally it sets the requestor locale on every
 * presentation format and fills dynamic published inputs for SomariaPresentation. The
 * pageCountsIndex field carries the per-series counters from map into mapValueProperty, so one
 * instance's map calls share that state.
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

public class ConfigurationRuntimeMapper
{
    private static final String VERSION = ModuleVersion.register("$Id: ConfigurationRuntimeMapper.java 154224 2015-09-17 17:15:28Z EmilioGaudette $");

    private static final LogHelper oLog = new LogHelper(ConfigurationRuntimeMapper.class);

    /**
     * Count of page-count values met so far in each series, indexed by series position; map
     * reallocates it, so numbering restarts at every call.
     */
    private int[] pageCountsIndex;

    /**
     * The requestor page must exist, since its properties are read without a null check; an empty
     * .pyUseTimeZone falls back to the JVM default zone ID.
     */
    public void map(Configuration config, ClipboardProperty data, PublicAPI tools)
    {
        ClipboardPage dataParent = data.getParentPage();
        List<Configuration.Series> seriesList = config.getDimension().getSeries();
        List<Configuration.Category> categoryList = config.getDimension().getCategories();

        final ClipboardPage requestor;
        String timeZone;

        requestor = tools.findPage("pxRequestor");
        timeZone = requestor.getString(".pyUseTimeZone");

        final String requestorLocale = requestor.getString(".pxReqLocale");
        Locale defaultLocale;

        String[] locTokens = null;

        // Splits the locale on underscores: "en_US" gives Locale("en", "US") and "fr" gives
        // Locale("fr"); any other token count uses only the first token. An empty locale leaves
        // defaultLocale null, and that null is still set on every format below.
        if ( !"".equals(requestorLocale) )
        {
            locTokens = requestorLocale.split("_");
        }
        if ( locTokens != null )
        {
            defaultLocale = locTokens.length == 2 ? new Locale(locTokens[0], locTokens[1]) : new Locale(locTokens[0]);
        }
        else
        {
            defaultLocale = null;
        }

        timeZone = timeZone.length() == 0 ? TimeZone.getDefault().getID() : timeZone;

        pageCountsIndex = new int[seriesList.size()];

        // The source's translateRuntime call comes before any series, value or category is mapped
        // to a column below.
        if ( config.isSourceRD() )
        {
            Configuration.RDSource rds = (Configuration.RDSource) config.getSource();
            rds.translateRuntime(dataParent);
        }

        for ( int ss = 0; ss < seriesList.size(); ss++ )
        {
            pageCountsIndex[ss] = 0; // initialize page counts index
            Configuration.Series series = seriesList.get(ss);
            series.setTimeZone(timeZone);

            // Each series is mapped before its values, and each value receives the series' time
            // zone before mapValueProperty runs.
            mapProperty(config, series);

            List<Configuration.Value> valueList = series.getValues();
            for ( Configuration.Value value : valueList )
            {
                value.setTimeZone(timeZone);
                mapValueProperty(config, value, ss);
            }
        }

        for ( Configuration.Category category : categoryList )
        {
            mapProperty(config, category);
            // The time zone must be set before mapDateTimeStart, which reads it back to resolve
            // symbolic start dates.
            category.setTimeZone(timeZone);

            mapDateTimeStart(category, tools);
        }
        // Null format lists and null entries are skipped; the outer test also guards the
        // instanceof check below, which is false for null.
        final Presentation p = config.getPresentation();
        if ( p != null )
        {
            final List<Format> cFormats = p.getCategoryFormats();
            if ( cFormats != null )
            {
                for ( final Format categoryFormat : cFormats )
                {
                    if ( categoryFormat != null )
                    {
                        categoryFormat.setLocale(defaultLocale);
                    }
                }
            }
            final List<SeriesFormat> sf = p.getSeriesFormats();
            if ( sf != null )
            {
                for ( final SeriesFormat seriesFormat : sf )
                {
                    if ( seriesFormat != null )
                    {
                        final Format labelFormat = seriesFormat.getLabelFormat();
                        if ( labelFormat != null )
                        {
                            labelFormat.setLocale(defaultLocale);
                        }
                        final List<Format> vFormats = seriesFormat.getValueFormats();
                        if ( vFormats != null )
                        {
                            for ( final Format valueFormat : vFormats )
                            {
                                if ( valueFormat != null )
                                {
                                    valueFormat.setLocale(defaultLocale);
                                }
                            }
                        }
                    }
                }
            }
        }

        if ( p instanceof SomariaPresentation )
        {
            mapSomariaPresentation(config, data, tools);
        }
    }

    /**
     * Formats the date in the en_US locale and the given zone; mapDateTimeStart uses the result as
     * "today" when it resolves symbolic start dates.
     */
    protected String prpcDateTimeformat(String timeZone, Date date)
    {

        return PRDateFormat.format("en_US", timeZone, "yyyyMMdd'T'HHmmss'.'SSS z", date);
    }

    /**
     * Non-date categories and those with no range type get an empty start. With type "constant"
     * the stored start is kept. Otherwise the start is treated as a reference: "Param.from"
     * (prefix in any case) reads parameter "from"; ".pyStart" reads the primary page, falling back
     * to the current timestamp when that value is empty; "MyPage.pyStart" splits at the first dot
     * into page "MyPage" and property ".pyStart". With no dot or no such page, the start becomes
     * empty.
     */
    private void mapDateTimeStart(Configuration.Category category, PublicAPI tools)
    {
        if ( category.isDate() && category.getDateTimeRangeType() != null && category.getDateTimeRangeType().length() > 0 )
        {
            String dateTimeRangeType = category.getDateTimeRangeType();
            String dateTimeRangeStart = category.getDateTimeRangeStart();
            if ( dateTimeRangeType.equals("constant") )
            {
                category.setDateTimeRangeStart(dateTimeRangeStart);
            }
            else if ( dateTimeRangeStart.toLowerCase().startsWith("param.") )
            {
                category.setDateTimeRangeStart(tools.getParamValue(dateTimeRangeStart.substring(6)));
            }
            else if ( dateTimeRangeStart.startsWith(".") ) // use primary page
            {
                if ( tools.getPrimaryPage().getString(dateTimeRangeStart).equals("") )
                {
                    category.setDateTimeRangeStart(tools.getDateTimeUtils().getCurrentTimeStamp());
                }
                else
                {
                    category.setDateTimeRangeStart(tools.getPrimaryPage().getString(dateTimeRangeStart));
                }
            }
            else
            {
                int ix = dateTimeRangeStart.indexOf(".");
                String page      = ix < 0 ? "" : dateTimeRangeStart.substring(0, ix);
                dateTimeRangeStart = ix < 0 ? "" : dateTimeRangeStart.substring(ix);
                ClipboardPage pg = ix < 0 ? null : tools.findPage(page);
                if ( pg == null )
                {
                    category.setDateTimeRangeStart("");
                }
                else
                {
                    category.setDateTimeRangeStart(pg.getString(dateTimeRangeStart));
                }
            }
            // The start is read back from the category so that every branch above ends up at the
            // symbolic check.
            dateTimeRangeStart = category.getDateTimeRangeStart();

            // A symbolic start is replaced with a concrete date worked out from the current time
            // in the category's time zone.
            if ( ContentBuilder.isSymbolic(dateTimeRangeStart) )
            {
                String today = prpcDateTimeformat(category.getTimeZone(), new Date());
                category.setDateTimeRangeStart(ContentBuilder.getStartDate(dateTimeRangeStart, category.getTimeZone(), "en_US", today, false, false));
            }
        }
        else
        {
            category.setDateTimeRangeStart("");
        }
    }

    private String mapRDColumn(Configuration config, Configuration.DataItem di)
    {
        String mappedColumn = ((Configuration.RDSource) config.getSource()).mapColumn(di.getReportColumn(), di.getReportColumnFunction());

        return mappedColumn;
    }

    /**
     * Only non-constant items of a report-definition source have their value property replaced by
     * the mapped source column; other items keep their own.
     */
    private void mapProperty(Configuration config, Configuration.DataItem di)
    {
        di.setDataType(di.getDataType());

        if ( config.isSourceRD() && !di.isConstantValue() )
        {
            di.setValueProperty(mapRDColumn(config, di));
        }
        else
        {
            di.setValueProperty(di.getValueProperty());
        }
    }

    private void mapValueProperty(Configuration config, Configuration.Value v, int seriesIndex)
    {
        // The counter is incremented before use, so the first page-count value in a series reads
        // .pySummaryCount(1) and the second reads .pySummaryCount(2). In simulated runs both flags
        // are cleared, so the value is read like ordinary data; otherwise it is marked constant.
        // Either way it sums an INTEGER.
        if ( v.isUsePageCounts() )
        {
            pageCountsIndex[seriesIndex]++;

            if ( config.isSimulated() ) // simulated
            {
                v.setConstantValue(false);
                v.setUsePageCounts(false);
            }
            else
            {
                v.setConstantValue(true);
            }

            v.setAggregationFunction("SUM");
            v.setValueProperty(".pySummaryCount(" + pageCountsIndex[seriesIndex] + ")");
            v.setDataType(Configuration.DataType.INTEGER);
        }
        else
        {
            v.setDataType(v.getDataType());
            v.setAggregationFunction(v.getAggregationFunction());
            v.setValueProperty(v.getValueProperty());

            if ( config.isSourceRD() && !v.isConstantValue() )
            {
                v.setValueProperty(mapRDColumn(config, v));

                // Against a summary source, any aggregation whose name starts with "count" in any
                // case, such as "COUNT", becomes SUM over INTEGER.
                if ( isRDSummary(config) )
                {
                    if ( v.getAggregationFunction().toLowerCase().startsWith("count") )
                    {
                        v.setAggregationFunction("SUM");
                        v.setDataType(Configuration.DataType.INTEGER);
                    }
                }
            }
        }
    }

    private boolean isRDSummary(Configuration config)
    {
        return ((Configuration.RDSource) config.getSource()).isSummary();
    }

    /**
     * Only dynamic published inputs are changed: each gets the property named by its value
     * reference, read from data itself when data is a page, or else from data's parent page.
     */
    private void mapSomariaPresentation(Configuration config, ClipboardProperty data, PublicAPI tools)
    {
        SomariaPresentation presentation = (SomariaPresentation) config.getPresentation();

        List<PublishedInput> publishedInputs = presentation.getPublishedInputs();

        for ( PublishedInput publishedInput : publishedInputs )
        {
            if ( publishedInput.isDynamic() )
            {
                String valueReference = publishedInput.getValueReference();

                final ClipboardPage page;

                if ( data.isPage() )
                {
                	page = data.getPageValue();
                }
                else
                {
                	page = data.getParentPage();
                }

                publishedInput.setValue(page.getProperty(valueReference));
            }
        }
    }
}
