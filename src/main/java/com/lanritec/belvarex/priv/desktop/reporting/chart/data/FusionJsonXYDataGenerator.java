/*
 * Writes the JSON for an XY chart as one sequential stream through the parent generator's append,
 * object and array helpers. genChartOptions adds value display, cross line and axis options after
 * the parent's options, genData writes the categories array and then the dataset array, and
 * genOther adds trendlines built from threshold colors. Every startArray and startObject has to be
 * closed by its matching end call in nesting order, because each call writes straight into the
 * same stream. Data point colors come from theme colors, then category rules, then value rules,
 * with each later source overriding the earlier one.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.data;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.desktop.reporting.chart.combine.CategoryOutput;
import com.lanritec.belvarex.priv.desktop.reporting.chart.combine.DimensionOutput;
import com.lanritec.belvarex.priv.desktop.reporting.chart.combine.SeriesOutput;
import com.lanritec.belvarex.priv.desktop.reporting.chart.combine.ValueOutput;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Axis;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.BarColPresentation;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.ConditionalColor;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.ConditionalColors;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Format;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Grid;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.LineAreaPresentation;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Presentation;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.SeriesFormat;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.ShowValues;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Threshold;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.XYPresentation;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;

import java.util.List;

@SuppressWarnings({ "squid:HiddenFieldCheck", "squid:S3776" })
public class FusionJsonXYDataGenerator extends com.lanritec.belvarex.priv.desktop.reporting.chart.data.FusionJsonDataGenerator
{
    private static final String VERSION = ModuleVersion.register("$Id: FusionJsonXYDataGenerator.java 201513 2016-06-30 18:59:17Z JaneRoe $");

    /**
     * Instance of log helper using current class.
     */
    private static final LogHelper oLog = new LogHelper(FusionJsonXYDataGenerator.class);

    /**
     * Constructor.
     */
    public FusionJsonXYDataGenerator()
    {
        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void genChartOptions(DimensionOutput out, StreamBuilderToolKit tools)
    {
        // The parent's options are written first, so everything below is appended after them in
        // the same options object; placeValuesInside and showValues are then set to 1 for every
        // chart this class generates.
        super.genChartOptions(out,tools);

        appendOption(out, "placeValuesInside", "1", tools,false);
        appendOption(out, "showValues", "1", tools, false);

        Presentation po = out.getConfiguration().getPresentation();
        // Both axes stay null unless the presentation is an XYPresentation, in which case genXAxis
        // and genYAxis return without writing anything and no cross line option is written either.
        Axis xAxis=null;
        Axis yAxis=null;
        if (po instanceof XYPresentation)
        {
            XYPresentation xp = (XYPresentation) po;
            xAxis = xp.getXAxis();
            yAxis = xp.getPrimaryYAxis();
            genCrossLine(out, xp, tools);
        }

        genXAxis(out, xAxis, tools);
        genYAxis(out, yAxis,  tools);

        // Unlike the axis options, valueFontColor is written for any presentation type, but only
        // when its value is non-null.
        appendOptionIfNotNull(out, "valueFontColor", po.getValueFontColor(), tools, false);

    }

    /** Generate cross line
     *  @param out DimensionOutput object
     *  @param p XYPresentation
     *  @param tools StreamBuilderToolKit
     */
    protected void genCrossLine(DimensionOutput out, XYPresentation p, StreamBuilderToolKit tools)
    {
        // Only a non-null setting is written, so a null leaves the chart at its default.
        appendOptionIfNotNull(out, "drawCrossLine", p.getShowCrossLine(), tools, false);
    }

    /**
     * Generate X axis.
     * @param out
     *   DimensionOutput object
     * @param axis
     *   The axis.
     * @param tools
     *   StreamBuilderToolKit
     */
    protected void genXAxis(DimensionOutput out, Axis axis, StreamBuilderToolKit tools)
    {
        // A null axis writes no X axis options at all.
        if (null==axis)
        {
            return;
        }
        if (null!= axis.getLabel())
        {
            // Free text such as this label is appended with the last flag set to true, as are
            // threshold labels and tooltips further down; plain flags and colors pass false.
            appendOption(out, "xAxisName", axis.getLabel(), tools, true);
        }
        if (axis.isGridLabels())
        {
            appendOption(out, "showLabels", "1", tools, false);
            // Orientation maps as follows: null, empty or "horizontal" gives rotate 0 and slant 0,
            // "vertical" gives rotate 1 and slant 0, "slanted" gives rotate 1 and slant 1. The
            // match is case-sensitive, so any other string, "Vertical" included, writes neither
            // option.
            if (null!= axis.getGridLabelOrientation() && !axis.getGridLabelOrientation().isEmpty())
            {
                // default is horizontal
                if (!axis.getGridLabelOrientation().equals("horizontal"))
                {
                    if (axis.getGridLabelOrientation().equals("vertical"))
                    {
                        appendOption(out, "rotateLabels", "1", tools, false);
                        appendOption(out, "slantLabels", "0", tools, false);
                    }
                    else if (axis.getGridLabelOrientation().equals("slanted"))
                    {
                        appendOption(out, "rotateLabels", "1", tools, false);
                        appendOption(out, "slantLabels", "1", tools, false);
                    }
                }
                else
                {
                    appendOption(out, "rotateLabels", "0", tools, false);
                    appendOption(out, "slantLabels", "0", tools, false);
                }
            }
            else
            {
                appendOption(out, "rotateLabels", "0", tools, false);
                appendOption(out, "slantLabels", "0", tools, false);
            }
        }
        else
        {
            // With grid labels off, only showLabels 0 is written and no rotation options.
            appendOption(out, "showLabels", "0", tools, false);
        }
        // The axis line is shown or hidden only when visibility is set; a null writes nothing.
        appendOptionIfNotNull(out, "showXAxisLine", axis.getVisible(), tools, false);
        // A line color is written only when both the color object and its color string are
        // present; its alpha is not used here.
        if (null != axis.getColor())
        {
            if (null != axis.getColor().getColor())
            {
                appendOption(out, "xAxisLineColor", axis.getColor().getColor(), tools, false);
            }
        }
    }

    /**
     * Generate Y axis.
     * @param out
     *   DimensionOutput object
     * @param axis
     *   The axis.
     * @param tools
     *   StreamBuilderToolKit
     */
    protected void genYAxis(DimensionOutput out, Axis axis, StreamBuilderToolKit tools)
    {
        // A null axis writes no Y axis options at all.
        if (null==axis)
        {
            return;
        }
        if (null!= axis.getLabel())
        {
            appendOption(out, "yAxisName", axis.getLabel(), tools, true);
        }
        if (null!= axis.getMin())
        {
            // Concatenating with the empty string turns the bound into its string form, so a
            // minimum of 0 is written as "0".
            appendOption(out, "yAxisMinValue", "" + axis.getMin(), tools, false);
        }
        if (null != axis.getMax())
        {
            appendOption(out, "yAxisMaxValue", "" + axis.getMax(), tools, false);
        }
        // showDivLineValues is always written for a non-null axis, as 1 or 0 following the grid
        // labels flag.
        if (axis.isGridLabels())
        {
            appendOption(out, "showDivLineValues", "1", tools, false);
        }
        else
        {
            appendOption(out, "showDivLineValues", "0", tools, false);
        }
        Grid grid = axis.getGrid();
        // grid.getLine() and its getColor() are dereferenced without checks, so both must be
        // non-null whenever grid lines are shown.
        if (axis.isShowGridLines() && null != grid)
        {
            appendOptionIfNotNull(out, "numDivLines", grid.getNumLines(), tools, false);
            // adjustDiv is written on every pass through this branch, while the other grid values
            // are skipped when null.
            appendOption(out, "adjustDiv", grid.isAdjustNumLines(), tools, false);

            appendOptionIfNotNull(out, "divLineThickness", grid.getLine().getWidth(), tools, false);
            appendOptionIfNotNull(out, "divLineColor", grid.getLine().getColor().getColor(), tools, false);
            appendOptionIfNotNull(out, "divLineAlpha", grid.getLine().getColor().getAlpha(), tools, false);
            appendOptionIfNotNull(out, "divLineDashed", grid.getLine().isDashed(), tools, false);
            appendOptionIfNotNull(out, "divLineDashLen", grid.getLine().getDashLength(), tools, false);
            appendOptionIfNotNull(out, "divLineDashGap", grid.getLine().getDashedGap(), tools, false);
        }
        else if (null!=grid)
        {
            if (axis.isGridLabels())
            {
                appendOption(out, "divLineAlpha", "0", tools, false);
            }
            else
            {
                appendOption(out, "numDivLines", "0", tools, false);
                appendOption(out, "divLineAlpha", "0", tools, false);
            }
        }
        // Line visibility and color follow the same rules as on the X axis.
        appendOptionIfNotNull(out, "showYAxisLine", axis.getVisible(), tools, false);
        if (null != axis.getColor())
        {
            if (null != axis.getColor().getColor())
            {
                appendOption(out, "yAxisLineColor", axis.getColor().getColor(), tools, false);
            }
        }

    }

    /**
     * Generate the series datasets.
     * @param out DimensionOutput object
     * @param tools StreamBuilderToolKit
     */
    protected void genSeries(DimensionOutput out, StreamBuilderToolKit tools)
    {
        // Only the first series dimension is used. Each of its SeriesOutput entries becomes one
        // dataset object, or two for a spline area chart, and all datasets share the label format
        // of the presentation's first series format, which is null when none is set.
        List<List<SeriesOutput>> sol = out.getSeries();
        if(!sol.isEmpty())
        {
            SeriesFormat sff = out.getConfiguration().getPresentation().getSeriesFormat(0);
            Format sf = (sff==null) ? null : sff.getLabelFormat();

            startArray("dataset", tools);
            {
                List<SeriesOutput> ser = out.getSeries().get(0);
                for (int i=0; i<ser.size(); i++)
                {
                    SeriesOutput so = ser.get(i);

                    startObject(null,tools);
                    // The && stops the cast from being tried on non-area types, but an "area"
                    // configuration must carry a LineAreaPresentation. A spline area series is
                    // written twice, first filled as "splinearea" and then as a "spline" line kept
                    // out of the legend.
                    if("area".equals(out.getConfiguration().getType()) && ((LineAreaPresentation)out.getConfiguration().getPresentation()).isSplineAreaChart())
                    {
                        generateSeriesObject(so, sf, out, "splinearea",i,tools);
                        endObject(tools);
                        startObject(null,tools);
                        generateSeriesObject(so, sf, out, "spline",i,tools);
                    }
                    else
                    {
                        // With renderAs null, no renderAs option is written and theme colors are
                        // not applied at series level.
                        generateSeriesObject(so, sf, out, null,i,tools);
                    }
                    endObject(tools);
                }
            }
            endArray(tools);
        }
    }

    /**
     * A helper method to simplify genSeries()
     * @param so SeriesOutput object
     * @param sf Format object
     * @param out DimensionOutput object
     * @param renderAs renderAs value
     * @param index int
     * @param tools StreamBuilderToolKit
     */
    private void generateSeriesObject(SeriesOutput so, Format sf, DimensionOutput out, String renderAs, int index, StreamBuilderToolKit tools)
    {
        Presentation po = out.getConfiguration().getPresentation();
        boolean isSingleSeries = po.isSingleSeries();
        String type = out.getConfiguration().getType();
        String subType = out.getConfiguration().getSubType();
        // Type and sub-type are compared case-insensitively here, while the "area" test in
        // genSeries is case-sensitive.
        boolean isClusteredBarColChart = ("bar".equalsIgnoreCase(type) || "column".equalsIgnoreCase(type)) && ("clustered".equalsIgnoreCase(subType));
        String dataClass = out.getConfiguration().getDataClassName();
        // sv stays null for presentations that are not XYPresentation and is handed to showLabel
        // as is.
        ShowValues sv = null;
        if (po instanceof XYPresentation)
        {
            XYPresentation xp = (XYPresentation) po;
            sv = xp.getShowValues();
        }

        appendFormattedString("seriesname", sf, so, tools);
        String color = null;
        List<ConditionalColor> themeColors = po.getConditionalColors().getThemeColors(tools, po.getThemeFormat());
        int themeLength = themeColors.size();
        if (po.getConditionalColors().getSeriesColors() != null && !po.getConditionalColors().getSeriesColors().isEmpty())
        {
            // The first series color rule list is matched against the series text, and a null
            // result means no rule matched.
            color = ConditionalColors.process(po.getConditionalColors().getSeriesColors().get(0), so.getText());
        }

        // Theme colors cycle by series index: with 3 theme colors, series index 4 takes entry 4 %
        // 3 = 1, the second color.
        if (renderAs!=null && null == color && null != themeColors && !themeColors.isEmpty())
        {
            color = themeColors.get(index % themeLength).getColor();
        }

        if (null != color)
        {
            appendString("color", color, tools, false);
        }
        if (po.isHoverHighlighting())
        {
            // Hover highlighting writes a fixed hoverAlpha of 30 for the whole dataset.
            appendString("hoverAlpha", "30", tools, false);
        }

        if (renderAs != null)
        {
            appendString("renderAs", renderAs, tools, false);
            if ("spline".equals(renderAs))
            {
                appendString("includeInLegend", "0", tools, false);
            }
        }

        // One data object is written per entry of the series' first category dimension, using the
        // first value output of each.
        startArray("data", tools);

        List<List<ConditionalColor>> catLabelColors = po.getConditionalColors().getCategoryColors();

        /*
         * Theme and category colors are applied per data point only for
         * clustered bar/column charts whose Presentation has a single series.
         */
        List<CategoryOutput> cer = so.getCategoryOutput().get(0);
        for (int j=0; j<cer.size(); j++)
        {
            // color is reset for every point, so neither the series color nor the previous point's
            // color carries over.
            color = null;

            CategoryOutput co = cer.get(j);
            startObject(null,tools);
            ValueOutput vo = co.getValueOutput().get(0);
            appendString("value", vo.getText(), tools, false);
            // Example: in a single-series clustered column chart with 4 theme colors, point j = 5
            // takes theme entry 5 % 4 = 1; a matching category rule then replaces it. The cast
            // relies on bar and column charts carrying a BarColPresentation.
            if (isClusteredBarColChart && isSingleSeries)
            {
                if (null != themeColors && !themeColors.isEmpty() && ((BarColPresentation) po).isEnableThemeColors())
                {
                    color = themeColors.get(j % themeLength).getColor();
                }
                if (null != catLabelColors && !catLabelColors.isEmpty())
                {
                    String labelColor = ConditionalColors.process(catLabelColors.get(0), co.getText());
                    if (null != labelColor)
                    {
                        color = labelColor;
                    }
                }
            }
            // value colors take precedence over theme and category colors
            if (po.getConditionalColors().getValueColors() != null && !po.getConditionalColors().getValueColors().isEmpty())
            {
                // Value rules apply to every chart type, not only clustered bar and column charts.
                String valueColor = ConditionalColors.process(po.getConditionalColors().getValueColors().get(0), vo.getText());
                if (null != valueColor)
                {
                    color = valueColor;
                }
            }

            if (null != color)
            {
                appendString("color", color, tools, false);
            }

            // A point is hidden only through showValue 0; otherwise nothing is written, so the
            // chart-level showValues 1 applies.
            if(!showLabel(dataClass, so.getText(), vo.getText(), so.getRow(), sv, tools))
            {
                appendString("showValue", "0", tools, false);
            }

            endObject(tools);
        }
        endArray(tools);
    }


    /**
     * Generate the categories.
     * @param out DimensionOutput object
     * @param tools StreamBuilderToolKit
     */
    protected void genCategories(DimensionOutput out, StreamBuilderToolKit tools)
    {
        // Only the first category dimension is used, and nothing is written when it is empty.
        List<List<CategoryOutput>> col = out.getCategories();
        if(!col.isEmpty() && !col.get(0).isEmpty())
        {
            Format f = out.getConfiguration().getPresentation().getCategoryFormat(0);

            List<CategoryOutput> cats = col.get(0);
            // The result nests as categories: [ { category: [ { label }, ... ] } ], with each
            // label formatted by the presentation's first category format.
            startArray("categories", tools);
            startObject(null, tools);
            startArray("category", tools);
            for (int i=0; i<cats.size(); i++)
            {
                startObject(null,tools);
                appendFormattedString("label", f, cats.get(i), tools);
                endObject(tools);
            }
            endArray(tools);
            endObject(tools);
            endArray(tools);
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void genData(DimensionOutput out, StreamBuilderToolKit tools)
    {
        // The categories array is written ahead of the dataset array.
        genCategories(out, tools);
        genSeries(out, tools);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void genOther(DimensionOutput out, StreamBuilderToolKit tools)
    {

        // The parent's output comes first and trendlines follow it.
        super.genOther(out, tools);

        Presentation po = out.getConfiguration().getPresentation();
        if (po instanceof XYPresentation)
        {
            XYPresentation xp = (XYPresentation)po;

            List<List<Threshold>> thresholds = xp.getThresholdColors();

            // Every inner threshold list is flattened into one line array inside a single
            // trendlines object; an empty inner list adds nothing, so a list holding only empty
            // lists still writes an empty line array.
            if (thresholds!= null && thresholds.size()>0)
            {
                startArray("trendlines", tools);
                    startObject(null, tools);
                    startArray("line", tools);
                    for (int i=0; i < thresholds.size(); i++)
                    {
                        List<Threshold> thresh =  thresholds.get(i);
                        for (int j=0; j < thresh.size(); j++)
                        {
                            startObject(null, tools);
                            Threshold color = thresh.get(j);
                            appendString("alpha", color.getAlpha(), tools, false);
                            appendString("color", color.getColor(), tools, false);
                            appendString("displayvalue", color.getLabel(), tools, true);
                            // startValue is taken from the first value for zones and for plain
                            // lines alike.
                            appendString("startValue", color.getValue1(), tools, false);
                            // a BETWEEN threshold is drawn as a trend zone, anything else as a line
                            if (color.getCondition() == ConditionalColor.Condition.BETWEEN)
                            {
                                appendString("endValue", color.getValue2(), tools, false);
                                appendString("isTrendZone", "1", tools, false);
                                appendString("showOnTop", "0", tools, false);
                                if(xp.isTooltipsEnabled())
                                {
                                    // The $endDataValue and $startDataValue placeholders are
                                    // written as literal text for the chart library to fill in.
                                    appendString("toolText", "Max: $endDataValue<br>Min: $startDataValue", tools, true);
                                }
                            }
                            else
                            {
                                appendString("isTrendZone", "0", tools, false);
                                appendString("showOnTop", "1", tools, false);
                                if(xp.isTooltipsEnabled())
                                {
                                    appendString("toolText", "$startDataValue", tools, false);
                                }
                            }
                            // valueOnRight is set to 1 for every threshold, whatever its
                            // condition.
                            appendString("valueOnRight", "1", tools, false);
                            endObject(tools);
                        }
                    }
                    endArray(tools);
                    endObject(tools);
                endArray(tools);

            }
        }
    }

}
