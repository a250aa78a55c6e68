/*
 * Adds bar and column chart options to the XY options written by the superclass. It emits the
 * stack100Percent flag from the sub-type, turns off percent display for stacked charts, and sets a
 * plot spacing percentage clamped to 0–80. Each option goes through the inherited appendOption, so
 * any key the configuration defines as a custom option is left out.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.data;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.desktop.reporting.chart.combine.DimensionOutput;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.BarColPresentation;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Presentation;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;

public class FusionJsonBarColumnDataGenerator extends FusionJsonXYDataGenerator {

    private static final String    VERSION = ModuleVersion.register("$Id: FusionJsonBarColumnDataGenerator.java 152706 2015-09-08 18:14:29Z SamPorter $");
    private static final LogHelper oLog    = new LogHelper(FusionJsonBarColumnDataGenerator.class);

    public FusionJsonBarColumnDataGenerator() {
    }

    @Override
    protected void genChartOptions(DimensionOutput out, StreamBuilderToolKit tools) {
        // The superclass options are written first, and these follow in the same JSON object. The
        // shared counter stack puts commas between them.
        super.genChartOptions(out, tools);
        final String subType = out.getConfiguration().getSubType();
        final Presentation p = out.getConfiguration().getPresentation();
        // The "100" check is exact and case-sensitive, while the "stacked" check below ignores
        // case. Every sub-type still gets a stack100Percent value, "1" or "0".
        if ("100".equals(subType)) {
            appendOption(out, "stack100Percent", "1", tools, false);
        } else {
            appendOption(out, "stack100Percent", "0", tools, false);
        }
        if ("stacked".equalsIgnoreCase(subType)) {
            appendOption(out, "showPercentValues", "0", tools, false);
            appendOption(out, "showPercentinTooltip", "0", tools, false);
        }
        // Presentations of any other type emit no plotSpacePercent.
        if (p instanceof BarColPresentation) {
            final BarColPresentation bc = (BarColPresentation) p;
            // Clamps the spacing. A value of -5 gives "0", 95 gives "80", and 30 is passed through
            // as "30".
            if (bc.getSpacePercent() <= 0) {
                appendOption(out, "plotSpacePercent", "0", tools, false);
            } else if (bc.getSpacePercent() >= 80) {
                appendOption(out, "plotSpacePercent", "80", tools, false);
            } else {
                appendOption(out, "plotSpacePercent", "" + bc.getSpacePercent(), tools, false);
            }
        }
    }

}
