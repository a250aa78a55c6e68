/*
 * Writes the JSON for a category-based XY chart by overriding three hooks of the base JSON
 * generator: chart options, data and extra sections. genChartOptions adds value, cross-line and
 * axis options after the base options. genData writes the "categories" array and then the
 * "dataset" array, which has one object per series, or two for spline area charts. genOther adds a
 * "trendlines" block built from the presentation's threshold groups. Every write goes to the
 * shared StreamBuilderToolKit, so each startObject or startArray call must be matched by its end
 * call in the same order.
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

/**
 * This class is responsible to compose a chart in JSON format, for a FusionChart return<BR>
 * Reference: <A href="http://www.fusionmaps.com/">http://www.fusionmaps.com/</a>
 */
public class FusionJsonXYDataGenerator extends FusionJsonDataGenerator {

    /** CVS copyright string. */
    public static final String COPYRIGHT = "Copyright (c) 2015  Example Corp.";
    /** CVS version string. */
    public static final String VERSION =
            ModuleVersion.register("$Id: FusionJsonXYDataGenerator.java 0 2019-10-10 14:59:44Z - $");

    private static final LogHelper oLog = new LogHelper(FusionJsonXYDataGenerator.class);

    /**
     * {@inheritDoc}
     */
    @Override
    protected void genChartOptions(DimensionOutput oOut, StreamBuilderToolKit oToolKit) {
        // The base options are written first, and the XY-specific options follow them in the same
        // options object.
        super.genChartOptions(oOut, oToolKit);

        // Values are switched on for the whole chart here; single points are hidden later by
        // writing showValue 0 in generateSeriesObject.
        appendOption(oOut, "placeValuesInside", "1", oToolKit, false);
        appendOption(oOut, "showValues", "1", oToolKit, false);

        // When the presentation is not an XYPresentation, both axes stay null, so genXAxis and
        // genYAxis write nothing and no cross line is written.
        Presentation po = oOut.getConfiguration().getPresentation();
        Axis oXAxis = null;
        Axis oYAxis = null;

        if (po instanceof XYPresentation) {
            XYPresentation oXY = (XYPresentation) po;
            oXAxis = oXY.getXAxis();
            oYAxis = oXY.getPrimaryYAxis();
            genCrossLine(oOut, oXY, oToolKit);
        }

        genXAxis(oOut, oXAxis, oToolKit);
        genYAxis(oOut, oYAxis, oToolKit);

        // po is dereferenced here without a null check, so a configuration must always carry a
        // presentation.
        appendOptionIfNotNull(oOut, "valueFontColor", po.getValueFontColor(), oToolKit, false);
    }

    /**
     * Generates chart properties pertaining to cross line.
     * 
     * @param oOut
     * @param oXY
     * @param oToolKit
     */
    protected void genCrossLine(DimensionOutput oOut, XYPresentation oXY, StreamBuilderToolKit oToolKit) {
        appendOptionIfNotNull(oOut, "drawCrossLine", oXY.getShowCrossLine(), oToolKit, false);
    }

    /**
     * Generates chart properties for X Axis
     * 
     * @param oOut
     * @param oAxis
     * @param oToolKit
     */
    protected void genXAxis(DimensionOutput oOut, final Axis oAxis, StreamBuilderToolKit oToolKit) {
        // A missing axis writes no X axis options at all, not even showLabels.
        if (null == oAxis)
            return;

        if (null != oAxis.getLabel()) {
            appendOption(oOut, "xAxisName", oAxis.getLabel(), oToolKit, true);
        }

        if (oAxis.isGridLabels()) {
            appendOption(oOut, "showLabels", "1", oToolKit, false);

            // Orientation maps to two flags: null, "" or "horizontal" gives rotate 0 and slant 0,
            // "vertical" gives 1 and 0, and "slanted" gives 1 and 1. Any other string, such as
            // "diagonal", writes neither option, so the chart's defaults apply.
            if (null == oAxis.getGridLabelOrientation() || oAxis.getGridLabelOrientation().isEmpty() ||
                    oAxis.getGridLabelOrientation().equals("horizontal")) {
                appendOption(oOut, "rotateLabels", "0", oToolKit, false);
                appendOption(oOut, "slantLabels", "0", oToolKit, false);
            }
            else if (oAxis.getGridLabelOrientation().equals("vertical")) {
                appendOption(oOut, "rotateLabels", "1", oToolKit, false);
                appendOption(oOut, "slantLabels", "0", oToolKit, false);
            }
            else if (oAxis.getGridLabelOrientation().equals("slanted")) {
                appendOption(oOut, "rotateLabels", "1", oToolKit, false);
                appendOption(oOut, "slantLabels", "1", oToolKit, false);
            }
        }
        else {
            // With grid labels off, only showLabels 0 is written and the orientation is ignored.
            appendOption(oOut, "showLabels", "0", oToolKit, false);
        }

        // showXAxisLine is written only when visibility is set, so a null visibility leaves the
        // chart default.
        appendOptionIfNotNull(oOut, "showXAxisLine", oAxis.getVisible(), oToolKit, false);

        // The colour holder and its string must both be non-null before xAxisLineColor is written.
        if (null != oAxis.getColor() && null != oAxis.getColor().getColor()) {
            appendOption(oOut, "xAxisLineColor", oAxis.getColor().getColor(), oToolKit, false);
        }
    }

    /**
     * Generates chart properties for Y Axis
     * 
     * @param oOut
     * @param oAxis
     * @param oToolKit
     */
    protected void genYAxis(DimensionOutput oOut, final Axis oAxis, StreamBuilderToolKit oToolKit) {
        // A missing Y axis skips every Y option, including the div line settings below.
        if (null == oAxis)
            return;

        if (null != oAxis.getLabel()) {
            appendOption(oOut, "yAxisName", oAxis.getLabel(), oToolKit, true);
        }

        // The min and max are turned into text by string concatenation, and each is written only
        // when set, so either bound can be left to the chart.
        if (null != oAxis.getMin()) {
            appendOption(oOut, "yAxisMinValue", oAxis.getMin() + "", oToolKit, false);
        }

        if (null != oAxis.getMax()) {
            appendOption(oOut, "yAxisMaxValue", oAxis.getMax() + "", oToolKit, false);
        }

        // Div line values mirror the grid label flag, so showDivLineValues is always written as 0
        // or 1.
        if (oAxis.isGridLabels()) {
            appendOption(oOut, "showDivLineValues", "1", oToolKit, false);
        }
        else {
            appendOption(oOut, "showDivLineValues", "0", oToolKit, false);
        }

        Grid oGrid = oAxis.getGrid();

        // Grid lines are drawn only when the axis asks for them and a Grid exists;
        // appendOptionIfNotNull skips any line attribute that is null.
        if (oAxis.isShowGridLines() && null != oGrid) {
            appendOptionIfNotNull(oOut, "numDivLines", oGrid.getNumLines(), oToolKit, false);
            appendOption(oOut, "adjustDiv", oGrid.isAdjustNumLines(), oToolKit, false);
            appendOptionIfNotNull(oOut, "divLineThickness", oGrid.getLine().getWidth(), oToolKit, false);
            appendOptionIfNotNull(oOut, "divLineColor", oGrid.getLine().getColor().getColor(), oToolKit, false);
            appendOptionIfNotNull(oOut, "divLineAlpha", oGrid.getLine().getColor().getAlpha(), oToolKit, false);
            appendOptionIfNotNull(oOut, "divLineDashed", oGrid.getLine().isDashed(), oToolKit, false);
            appendOptionIfNotNull(oOut, "divLineDashLen", oGrid.getLine().getDashLength(), oToolKit, false);
            appendOptionIfNotNull(oOut, "divLineDashGap", oGrid.getLine().getDashedGap(), oToolKit, false);
        }
        else if (null != oGrid) {
            if (oAxis.isGridLabels()) {
                appendOption(oOut, "divLineAlpha", "0", oToolKit, false);
            }
            else {
                appendOption(oOut, "numDivLines", "0", oToolKit, false);
                appendOption(oOut, "divLineAlpha", "0", oToolKit, false);
            }
        }

        appendOptionIfNotNull(oOut, "showYAxisLine", oAxis.getVisible(), oToolKit, false);

        if (null != oAxis.getColor() && null != oAxis.getColor().getColor()) {
            appendOption(oOut, "yAxisLineColor", oAxis.getColor().getColor(), oToolKit, false);
        }
    }

    /**
     * Generates the "dataset" array with one object per series.
     * 
     * @param oOut
     * @param oToolKit
     */
    protected void genSeries(DimensionOutput oOut, StreamBuilderToolKit oToolKit) {
        // No series list means no "dataset" key is written.
        List<List<SeriesOutput>> sol = oOut.getSeries();
        if (sol.isEmpty()) {
            return;
        }

        // The series name format comes from series format 0, and a null SeriesFormat means names
        // are written without a format.
        SeriesFormat sff = oOut.getConfiguration().getPresentation().getSeriesFormat(0);
        Format sf = (sff == null) ? null : sff.getLabelFormat();

        startArray("dataset", oToolKit);

        // there is only one source
        List<SeriesOutput> ser = oOut.getSeries().get(0);

        for (int i = 0; i < ser.size(); i++) {
            SeriesOutput so = ser.get(i);

            startObject(null, oToolKit);
            // This cast relies on an "area" chart always having a LineAreaPresentation. Each
            // series then yields two objects: a filled spline area and a spline overlay on top.
            // For example, 3 series give 6 dataset objects, and both objects of a series share
            // index i and therefore the same theme colour.
            if ("area".equals(oOut.getConfiguration().getType())
                    && ((LineAreaPresentation) oOut.getConfiguration().getPresentation()).isSplineAreaChart()) {
                generateSeriesObject(so, sf, oOut, "splinearea", i, oToolKit); // make AREA spline
                // The first object is closed and a second one opened here, so the endObject after
                // the branch closes the overlay.
                endObject(oToolKit);
                startObject(null, oToolKit);
                generateSeriesObject(so, sf, oOut, "spline", i, oToolKit); // overlay a spline above
            }
            else {
                generateSeriesObject(so, sf, oOut, null, i, oToolKit);
            }
            endObject(oToolKit);
        }

        endArray(oToolKit);
    }

    /**
     * Writes one dataset object: name, series colour, hover and render options, then a "data"
     * array with one entry per category of the series. Each point's colour goes by precedence:
     * value colour, then category label colour, then theme colour.
     */
    private void generateSeriesObject(SeriesOutput so, Format sf, DimensionOutput out, String renderAs, int index,
            StreamBuilderToolKit oToolKit) {

        Presentation po = out.getConfiguration().getPresentation();

        boolean isSingleSeries = po.isSingleSeries();
        String type = out.getConfiguration().getType();
        String subType = out.getConfiguration().getSubType();
        // A clustered bar or column chart that is also single-series gets one colour per point
        // instead of one per series.
        boolean isClusteredBarColChart = ("bar".equalsIgnoreCase(type)
                || "column".equalsIgnoreCase(type))
                && "clustered".equalsIgnoreCase(subType);
        String dataClass = out.getConfiguration().getDataClassName();
        ShowValues sv = null;
        // sv stays null for presentations that are not XY, and is passed to showLabel in that
        // state.
        if (po instanceof XYPresentation) {
            sv = ((XYPresentation) po).getShowValues();
        }

        appendFormattedString("seriesname", sf, so, oToolKit);

        String color = null;

        List<ConditionalColor> themeColors = po.getConditionalColors().getThemeColors(oToolKit, po.getThemeFormat());
        int themeLength = themeColors.size();

        // Only the first series color group is used
        if (po.getConditionalColors().getSeriesColors() != null
                && !po.getConditionalColors().getSeriesColors().isEmpty()) {

            // Only the first series colour group is matched, against the series name; a null
            // result leaves the series uncoloured here.
            color = ConditionalColors.process(po.getConditionalColors().getSeriesColors().get(0), so.getText());
        }

        // Theme colors do not overwrite series colors
        if (renderAs != null && (null == color)) {
            if (null != themeColors && !themeColors.isEmpty()) {
                color = themeColors.get(index % themeLength).getColor();
            }
        }

        if (null != color) {
            appendString("color", color, oToolKit, false);
        }

        if (po.isHoverHighlighting()) {
            appendString("hoverAlpha", "30", oToolKit, false);
        }

        if (renderAs != null) {
            appendString("renderAs", renderAs, oToolKit, false);
            // The overlay is kept out of the legend, so each series is listed once, under its area
            // entry.
            if ("spline".equals(renderAs))
                appendString("includeInLegend", "0", oToolKit, false);
        }

        startArray("data", oToolKit);
        List<List<ConditionalColor>> catLabelColors = po.getConditionalColors().getCategoryColors();
        // Only the first category list of the series is used, one data point per category.
        List<CategoryOutput> cer = so.getCategoryOutput().get(0);

        for (int j = 0; j < cer.size(); j++) {
            // Reset the color before it is applied to the value nodes
            color = null;
            CategoryOutput co = cer.get(j);
            startObject(null, oToolKit);

            // so it has one value
            ValueOutput vo = co.getValueOutput().get(0);

            appendString("value", vo.getText(), oToolKit, false);

            // The cast to BarColPresentation relies on bar and column types always using that
            // presentation. Theme colours cycle by category index: with 2 theme colours, points 0,
            // 1 and 2 get entries 0, 1 and 0.
            if (isClusteredBarColChart && isSingleSeries) {

                if (null != themeColors && !themeColors.isEmpty()) {
                    if (((BarColPresentation) po).isEnableThemeColors()) {
                        // Assign color from the list.
                        color = themeColors.get(j % themeLength).getColor();
                    }
                }

                // Add first set of cat label colors if exists (for single series clustered bar/col)
                if (null != catLabelColors && !catLabelColors.isEmpty()) {
                    // A matched category label colour replaces the theme colour for that point.
                    String labelColor = ConditionalColors.process(catLabelColors.get(0), co.getText());
                    if (null != labelColor) {
                        color = labelColor;
                    }
                }

            }

            // A value colour is checked last, so it overrides both theme and label colours
            // whenever the first value colour group matches the point's text.
            if (po.getConditionalColors().getValueColors() != null
                    && !po.getConditionalColors().getValueColors().isEmpty()) {
                String valueColor =
                        ConditionalColors.process(po.getConditionalColors().getValueColors().get(0), vo.getText());
                if (null != valueColor) {
                    color = valueColor;
                }
            }
            if (null != color)
                appendString("color", color, oToolKit, false);

            // Points that showLabel rejects get showValue 0, which overrides the chart-wide
            // showValues 1.
            if (!showLabel(dataClass, so.getText(), vo.getText(), so.getRow(), sv, oToolKit)) {
                appendString("showValue", "0", oToolKit, false);
            }

            endObject(oToolKit);
        }
        endArray(oToolKit);
    }

    /*
     * Produce the json
     * 
     * <PRE>
     * 	{
     *         "categories": [{
     *             "category": [{
     *                     "label": "Jan"
     *                 }, {
     *                     "label": "Feb"
     *                 }, {
     *                     "label": "Mar"
     *                 }, {
     *                     "label": "Apr"
     *                 }, {
     *                     "label": "May"
     *                 }, {
     *                     "label": "Jun"
     *                 }
     *             ]
     *         }
     *     ]
     * }
     * </PRE>
     */
    protected void genCategories(DimensionOutput oOut, StreamBuilderToolKit oToolKit) {
        // Nothing is written when there are no category lists or the first one is empty.
        List<List<CategoryOutput>> col = oOut.getCategories();
        if (col.isEmpty() || col.get(0).isEmpty()) {
            return;
        }

        // Labels use category format 0 and only the first category list, matching the single list
        // read per series in generateSeriesObject.
        Format f = oOut.getConfiguration().getPresentation().getCategoryFormat(0);

        List<CategoryOutput> cats = col.get(0);

        // The nesting is an array holding one object that holds the "category" array, and the
        // three end calls below close it in reverse order.
        startArray("categories", oToolKit);
        startObject(null, oToolKit);
        startArray("category", oToolKit);

        for (int i = 0; i < cats.size(); i++) {
            startObject(null, oToolKit);

            appendFormattedString("label", f, cats.get(i), oToolKit);

            endObject(oToolKit);
        }

        endArray(oToolKit);
        endObject(oToolKit);
        endArray(oToolKit);
    }

    /** {@inheritDoc} */
    @Override
    protected void genData(DimensionOutput oOut, StreamBuilderToolKit oToolKit) {
        // Categories are written before the datasets, and each dataset point relates to the
        // category at the same position.
        genCategories(oOut, oToolKit);
        genSeries(oOut, oToolKit);
    }

    /** {@inheritDoc} */
    /*
     * Generates trendlines and trendzones
     */
    @Override
    protected void genOther(DimensionOutput oOut, StreamBuilderToolKit oToolKit) {
        // Base sections come first, and trend lines are added only for XY presentations.
        super.genOther(oOut, oToolKit);

        Presentation po = oOut.getConfiguration().getPresentation();

        if (po instanceof XYPresentation) {
            XYPresentation xp = (XYPresentation) po;
            List<List<Threshold>> thresholds = xp.getThresholdColors();

            // A null or empty threshold list writes no "trendlines" key.
            if (thresholds != null && thresholds.size() > 0) {
                startArray("trendlines", oToolKit);

                startObject(null, oToolKit);
                startArray("line", oToolKit);
                // All threshold groups are flattened into the single "line" array, one object per
                // threshold.
                for (int i = 0; i < thresholds.size(); i++) {
                    List<Threshold> thresh = thresholds.get(i);
                    for (int j = 0; j < thresh.size(); j++) {
                        startObject(null, oToolKit);
                        Threshold threshold = thresh.get(j);

                        appendString("alpha", threshold.getAlpha(), oToolKit, false);
                        appendString("color", threshold.getColor(), oToolKit, false);
                        appendString("displayvalue", threshold.getLabel(), oToolKit, true);
                        appendString("startValue", threshold.getValue1(), oToolKit, false);
                        // A BETWEEN threshold becomes a zone from value1 to value2, drawn beneath
                        // the data. Any other condition becomes a single line at value1, drawn on
                        // top.
                        if (threshold.getCondition() == ConditionalColor.Condition.BETWEEN) {
                            appendString("endValue", threshold.getValue2(), oToolKit, false);
                            appendString("isTrendZone", "1", oToolKit, false);
                            appendString("showOnTop", "0", oToolKit, false);
                            // The tooltip text uses the chart's $startDataValue and $endDataValue
                            // placeholders, and it is written only when tooltips are enabled.
                            if (xp.isTooltipsEnabled())
                                appendString("toolText", "Max: $endDataValue<br>Min: $startDataValue", oToolKit, true);

                        }
                        else {
                            appendString("isTrendZone", "0", oToolKit, false);
                            appendString("showOnTop", "1", oToolKit, false);
                            if (xp.isTooltipsEnabled())
                                appendString("toolText", "$startDataValue", oToolKit, false);
                        }
                        // Every trend line or zone places its display value on the right side.
                        appendString("valueOnRight", "1", oToolKit, false);
                        endObject(oToolKit);
                    }
                }

                endArray(oToolKit);
                endObject(oToolKit);
                endArray(oToolKit);
            }
        }
    }
}
