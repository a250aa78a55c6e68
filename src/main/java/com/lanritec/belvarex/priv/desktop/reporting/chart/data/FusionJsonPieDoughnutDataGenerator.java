/*
 * Writes pie, doughnut and progress-gauge settings and slice data into the JSON chart stream.
 * genChartOptions appends subtype options after the parent's, including the progress gauge's
 * centre content, which is either an image or a computed percentage label, and then the label and
 * value visibility taken from ShowValuesPie. genData writes the "data" array with one object per
 * category of the first series. For progress gauges it puts a grey remainder slice first and
 * rewrites the first value in place, shifted by the lower limit. showLabel is overridden, and
 * genData calls it for each slice to decide whether that slice is hidden.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.data;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.desktop.reporting.chart.combine.CategoryOutput;
import com.lanritec.belvarex.priv.desktop.reporting.chart.combine.DimensionOutput;
import com.lanritec.belvarex.priv.desktop.reporting.chart.combine.SeriesOutput;
import com.lanritec.belvarex.priv.desktop.reporting.chart.combine.ValueOutput;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.CenterContent;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.ConditionalColors;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Format;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.PieDoughnutPresentation;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Presentation;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.ShowValues;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.ShowValuesPie;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;

import java.util.List;

public class FusionJsonPieDoughnutDataGenerator extends FusionJsonDataGenerator {

    public static final String COPYRIGHT = "Copyright (c) 2015  Example Vendor Ltd.";
    public static final String VERSION = ModuleVersion.register("$Id: FusionJsonPieDoughnutDataGenerator.java 0 2019-10-10 14:59:44Z - $");
    private static final LogHelper oLog = new LogHelper(FusionJsonPieDoughnutDataGenerator.class);

    @Override
    protected void genChartOptions(final DimensionOutput out, StreamBuilderToolKit tools) {
        super.genChartOptions(out, tools);
        String subType = out.getConfiguration().getSubType();
        Presentation po = out.getConfiguration().getPresentation();
        if (po instanceof PieDoughnutPresentation) {
            PieDoughnutPresentation pdp = (PieDoughnutPresentation) po;
            if ("doughnut".equalsIgnoreCase(subType)) {
                // An inner radius of zero or less writes no doughnutRadius, so the parent's output
                // stands.
                if (pdp.getInnerRadius() > 0) {
                    appendOption(out, "doughnutRadius", pdp.getInnerRadius() + "", tools, false);
                }
            } else if ("progress".equalsIgnoreCase(subType)) {
                // The progress gauge writes fixed showLabels and showValues values here. The
                // ShowValuesPie block further down can append the same keys again, later in the
                // stream.
                appendOption(out, "animateClockwise", "1", tools, false);
                appendOption(out, "doughnutRadius", "80%", tools, false);
                appendOption(out, "startingAngle", "90", tools, false);
                appendOption(out, "enableSlicing", "0", tools, false);
                appendOption(out, "enableRotation", "0", tools, false);
                appendOption(out, "showLabels", "0", tools, false);
                appendOption(out, "showValues", "0", tools, false);
                CenterContent centerContent = pdp.getCenterContent();
                // centerContent is used without a null check. A type other than "image" or
                // "percentage" adds no centre options.
                String centerContentType = centerContent.getType();
                if ("image".equals(centerContentType)) {
                    appendOption(out, "logoURL", centerContent.getImage().getSource(), tools, false);
                    appendOptionIfNotNull(out, "logoScale", centerContent.getImage().getScale(), tools, false);
                    appendOption(out, "logoPosition", "CC", tools, false);
                } else if ("percentage".equals(centerContentType)) {
                    // Takes the first value of the first category of the first series in the first
                    // series group, using raw casts. This throws if any of those lists is empty.
                    ValueOutput vo = ((CategoryOutput) ((List) ((SeriesOutput) ((List) out.getSeries().get(0)).get(0)).getCategoryOutput().get(0)).get(0)).getValueOutput().get(0);
                    Double value = vo.getValue().doubleValue();
                    // With lower limit 20, upper limit 120 and value 70, the value becomes 50 on a
                    // 100 scale, giving 0.5. If both limits are equal, the divisor becomes the
                    // value itself, so the ratio is 1.0, or NaN when the value equals the lower
                    // limit.
                    Double valueInScale = value - pdp.getLowerLimit();
                    Double upperLimitInScale = pdp.getUpperLimit() - pdp.getLowerLimit();
                    if (upperLimitInScale == 0) {
                        upperLimitInScale = valueInScale;
                    }
                    Double percentageInScale = valueInScale / upperLimitInScale;
                    // A ratio above 1 is capped only when limitPercentage is set, so 1.3 becomes
                    // 1.0. Negative ratios, for values below the lower limit, are never clamped.
                    if (centerContent.getLimitPercentage() && percentageInScale > 1) {
                        percentageInScale = 1.0;
                    }
                    // The ratio string is formatted through the format page's ".pyTempText"
                    // property. That property is removed afterwards so it does not remain on the
                    // page.
                    ClipboardProperty tempTextProperty = centerContent.getFormat().getPgMode().getProperty(".pyTempText");
                    appendFormattedString("defaultCenterLabel", percentageInScale.toString(),
                            centerContent.getFormat().getPgMode(), tempTextProperty, tools);
                    centerContent.getFormat().getPgMode().remove(".pyTempText");
                    appendOptionIfNotNull(out, "centerLabelFontSize", centerContent.getFontSize(), tools, false);
                }
            }
            ShowValuesPie svs = pdp.getShowValues();
            if (svs != null) {
                // Labels or values are shown only when the show option is not NEVER and at least
                // one of label or value is enabled. Otherwise all four visibility options are
                // turned off.
                if (svs.getShowOption() != ShowValues.ShowOption.NEVER && (svs.isShowLabel() || svs.isShowValue())) {
                    appendOption(out, "labelFontColor", "000000", tools, false);
                    // A font size below 1 falls back to 14.
                    if (svs.getFontSize() < 1) {
                        appendOption(out, "labelFontSize", "14", tools, false);
                    } else {
                        appendOption(out, "labelFontSize", "" + svs.getFontSize(), tools, false);
                    }
                    if (svs.isShowValue()) {
                        appendOption(out, "showValues", "1", tools, false);
                        if (svs.isShowValueAsPercent()) {
                            appendOption(out, "showPercentValues", "1", tools, false);
                        } else {
                            appendOption(out, "showPercentValues", "0", tools, false);
                        }
                    } else {
                        appendOption(out, "showValues", "0", tools, false);
                        appendOption(out, "showPercentValues", "0", tools, false);
                    }
                    if (svs.isShowLabel()) {
                        appendOption(out, "showLabels", "1", tools, false);
                    } else {
                        appendOption(out, "showLabels", "0", tools, false);
                    }
                    // A "callout" placement, in any case, turns on smart labels; every other
                    // placement turns them off.
                    if ("callout".equalsIgnoreCase(svs.getPlacement())) {
                        appendOption(out, "enableSmartLabels", "1", tools, false);
                    } else {
                        appendOption(out, "enableSmartLabels", "0", tools, false);
                    }
                } else {
                    appendOption(out, "showLabels", "0", tools, false);
                    appendOption(out, "showValues", "0", tools, false);
                    appendOption(out, "showPercentValues", "0", tools, false);
                    appendOption(out, "enableSmartLabels", "0", tools, false);
                }
            }
        }
    }
    
    @Override
    protected boolean showLabel(String aWhenClass, String aLabel, String aValue, ClipboardPage aPage, ShowValues aSv, StreamBuilderToolKit aTools) {
        // When a pie shows neither labels nor values, this returns true. genData then adds no
        // per-slice hiding, because the chart-level options already hide everything. Other cases
        // go to the parent's rule.
        if (aSv instanceof ShowValuesPie) {
            ShowValuesPie sp = (ShowValuesPie)aSv;
            if (!sp.isShowLabel() && !sp.isShowValue()) {
                return true;
            }
        }
        return super.showLabel(aWhenClass, aLabel, aValue, aPage, aSv, aTools);
    }

    @Override
    protected void genData(final DimensionOutput out, StreamBuilderToolKit tools) {
        // The "exploded" subtype marks every slice as sliced, including the progress remainder
        // slice.
        String sliced = "exploded".equalsIgnoreCase(out.getConfiguration().getSubType()) ? "1" : "0";
        List<List<SeriesOutput>> sol = out.getSeries();
        String dataClass = out.getConfiguration().getDataClassName();
        // Unlike genChartOptions, this casts without an instanceof check, so any other
        // presentation type throws.
        PieDoughnutPresentation po = (PieDoughnutPresentation) out.getConfiguration().getPresentation();
        Format sf;
        List<SeriesOutput> ser;
        ShowValues sv;
        List<CategoryOutput> cs;
        boolean isProgressGauge = "progress".equalsIgnoreCase(out.getConfiguration().getSubType());
        sv = po.getShowValues();
        // With no series groups, no data array is written at all. An empty first group writes an
        // empty array.
        if (!sol.isEmpty()) {
            sf = po.getSeriesFormat(0).getLabelFormat();
            ser = out.getSeries().get(0);
            // Category labels are read by the same index j as the values, so this list must be at
            // least as long as the first series' category output.
            cs = out.getCategories().get(0);
            startArray("data", tools);
            if (!ser.isEmpty()) {
                SeriesOutput so = ser.get(0);
                List<CategoryOutput> cer = so.getCategoryOutput().get(0);
                if (isProgressGauge) {
                    CategoryOutput co = cer.get(0);
                    ValueOutput vo = co.getValueOutput().get(0);
                    Double upperLimit = po.getUpperLimit();
                    Double lowerLimit = po.getLowerLimit();
                    Double realValue = vo.getValue().doubleValue();
                    // Shifts the value by the lower limit, never below 0. With limits 20 and 120,
                    // a value of 70 becomes 50 and the remainder is 120 - 20 - 50 = 50. A value of
                    // 10 becomes 0 with remainder 100. A value at or above 120 writes no remainder
                    // slice.
                    if (realValue >= lowerLimit) {
                        vo.setValue(realValue - lowerLimit);
                    } else {
                        vo.setValue(0.0);
                    }
                    if (realValue < upperLimit) {
                        Double remainder = upperLimit - lowerLimit - vo.getValue().doubleValue();
                        startObject(null, tools);
                        appendString("label", "remainder", tools, false);
                        appendString("value", remainder + "", tools, false);
                        appendString("isSliced", sliced, tools, false);
                        appendString("color", "D3D3D3", tools, false);
                        endObject(tools);
                    }
                }
                for (int j = 0; j < cer.size(); j++) {
                    CategoryOutput co = cer.get(j);
                    startObject(null, tools);
                    ValueOutput vo = co.getValueOutput().get(0);
                    appendFormattedString("label", sf, cs.get(j), tools);
                    appendString("value", vo.getText(), tools, false);
                    appendString("isSliced", sliced, tools, false);
                    // Colour order is the first value-colour rule, then the first category-colour
                    // rule, then, only for progress gauges, the default colour. If none applies,
                    // no color key is written.
                    String color = null;
                    if (po.getConditionalColors().getValueColors() != null
                            && !po.getConditionalColors().getValueColors().isEmpty()) {
                        color = ConditionalColors.process((List) po.getConditionalColors().getValueColors().get(0), vo.getText());
                    }
                    if (color == null
                            && po.getConditionalColors().getCategoryColors() != null
                            && !po.getConditionalColors().getCategoryColors().isEmpty()) {
                        color = ConditionalColors.process((List) po.getConditionalColors().getCategoryColors().get(0), cs.get(j).getText());
                    }
                    if (color == null) {
                        if (isProgressGauge) {
                            color = po.getDefaultColor();
                        }
                    }
                    if (color != null) {
                        appendString("color", color, tools, false);
                    }
                    if (po.isHoverHighlighting()) {
                        appendString("hoverAlpha", "30", tools, false);
                    }
                    // A slice is hidden individually only when show values are configured, not
                    // NEVER, and showLabel returns false for its row and text.
                    if (sv != null && sv.getShowOption() != ShowValues.ShowOption.NEVER && !showLabel(dataClass, co.getText(), vo.getText(), co.getRow(), sv, tools)) {
                        appendString("showValue", "0", tools, false);
                        appendString("showLabel", "0", tools, false);
                    }
                    endObject(tools);
                }
            }
            endArray(tools);
        }
    }

}
