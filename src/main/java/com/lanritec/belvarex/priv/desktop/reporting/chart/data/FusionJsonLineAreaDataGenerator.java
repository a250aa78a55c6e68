/*
 * Adds line and area chart settings to the JSON chart options, on top of the options the XY
 * generator already writes. genChartOptions calls the parent first, then picks options from the
 * chart type and subtype. When the presentation is a LineAreaPresentation, it also sets null-data
 * joining, line thickness, anchors and vertical grid lines. genCrossLine replaces the parent's
 * cross-line setting and always turns it off for spline area charts.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.data;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.desktop.reporting.chart.combine.CategoryOutput;
import com.lanritec.belvarex.priv.desktop.reporting.chart.combine.DimensionOutput;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Axis;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Grid;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.LineAreaPresentation;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Presentation;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.XYPresentation;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;

import java.util.List;

public class FusionJsonLineAreaDataGenerator extends FusionJsonXYDataGenerator {

    public static final String COPYRIGHT = "Copyright (c) 2015  Example Vendor Ltd.";
    public static final String VERSION = ModuleVersion.register("$Id: FusionJsonLineAreaDataGenerator.java 0 2019-10-10 14:59:44Z - $");
    private static final LogHelper oLog = new LogHelper(FusionJsonLineAreaDataGenerator.class);

    @Override
    protected void genChartOptions(final DimensionOutput out, StreamBuilderToolKit tools) {
        // Parent options are written first, so every option below is appended after them in the
        // same stream.
        super.genChartOptions(out, tools);
        String subType = out.getConfiguration().getSubType();
        String type = out.getConfiguration().getType();
        Presentation p = out.getConfiguration().getPresentation();
        // Type and subtype names are matched case-insensitively, except the stacking subtype
        // "100", which must match exactly and applies only when the type is not "line".
        if ("line".equalsIgnoreCase(type)) {
            if ("horizontal".equalsIgnoreCase(subType)) {
                appendOption(out, "drawVerticalJoins", "0", tools, false);
            } else if ("reversestep".equalsIgnoreCase(subType)) {
                appendOption(out, "useForwardSteps", "0", tools, false);
            }
        } else if ("100".equals(subType)) {
            appendOption(out, "stack100Percent", "1", tools, false);
        }
        if (p instanceof LineAreaPresentation) {
            LineAreaPresentation lap = (LineAreaPresentation) p;
            if (lap.isInterpolate()) {
                appendOption(out, "connectNullData", "1", tools, false);
            } else {
                appendOption(out, "connectNullData", "0", tools, false);
            }
            // A thickness of zero, a negative value or 1 all produce "1", while a thickness of 3
            // is written as "3".
            if (lap.getLineThickness() <= 1) {
                appendOption(out, "lineThickness", "1", tools, false);
            } else {
                appendOption(out, "lineThickness", "" + lap.getLineThickness(), tools, false);
            }
            if (lap.isShowAnchors()) {
                appendOption(out, "drawAnchors", "1", tools, false);
                appendOption(out, "anchorRadius", "5", tools, false);
                appendOption(out, "anchorBorderThickness", "3", tools, false);
            } else {
                appendOption(out, "drawAnchors", "0", tools, false);
            }
            Axis xAxis = lap.getXAxis();
            // If the x axis is null or hides its grid lines, the chart gets zero vertical
            // divisions.
            if (null != xAxis && xAxis.isShowGridLines()) {
                Grid grid = xAxis.getGrid();
                if (null != grid) {
                    // Each grid line property goes through appendOptionIfNotNull. A missing grid
                    // skips only these styling options; the division count below is still written.
                    appendOptionIfNotNull(out, "vDivLineAlpha", grid.getLine().getColor().getAlpha(), tools, false);
                    appendOptionIfNotNull(out, "vDivLineThickness", grid.getLine().getWidth(), tools, false);
                    appendOptionIfNotNull(out, "vDivLineColor", grid.getLine().getColor().getColor(), tools, false);
                    appendOptionIfNotNull(out, "vDivLineDashed", grid.getLine().isDashed(), tools, false);
                    appendOptionIfNotNull(out, "vDivLineDashLen", grid.getLine().getDashLength(), tools, false);
                    appendOptionIfNotNull(out, "vDivLineDashGap", grid.getLine().getDashedGap(), tools, false);
                }
                // The division count is the size of the first category list minus 2, so 5
                // categories give 3 lines. With no categories, or only 1 or 2, the count is 0 or
                // less and "0" is written.
                List<List<CategoryOutput>> col = out.getCategories();
                int cnt = 0;
                if (!col.isEmpty()) {
                    if (!col.get(0).isEmpty()) {
                        cnt = col.get(0).size() - 2;
                    }
                }
                if (cnt <= 0) {
                    appendOption(out, "numVDivLines", "0", tools, false);
                } else {
                    appendOption(out, "numVDivLines", "" + cnt, tools, false);
                }
            } else {
                appendOption(out, "numVDivLines", "0", tools, false);
            }
        }
    }

    @Override
    protected void genCrossLine(final DimensionOutput out, XYPresentation p, StreamBuilderToolKit tools) {
        // This cast assumes every presentation passed here is a LineAreaPresentation; any other
        // XYPresentation throws ClassCastException.
        LineAreaPresentation lap = (LineAreaPresentation) p;
        if (lap.isSplineAreaChart()) {
            appendOptionIfNotNull(out, "drawCrossLine", false, tools, false);
        } else {
            appendOptionIfNotNull(out, "drawCrossLine", p.getShowCrossLine(), tools, false);
        }
    }

}
