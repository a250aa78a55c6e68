/*
 * Adds bar and column chart options on top of the XY generator. The configuration's sub type
 * chooses 100% stacking, and the stacked sub type turns off percent values. For a
 * BarColPresentation, the plot spacing percent is clamped to the range 0–80.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.data;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.desktop.reporting.chart.combine.DimensionOutput;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.BarColPresentation;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Presentation;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;

public class FusionJsonBarColumnDataGenerator extends FusionJsonXYDataGenerator {
	public static final String COPYRIGHT 		= "Copyright (c) 2015  Pegasystems Inc.";
	public static final String VERSION 			= ModuleVersion.register("$Id: FusionJsonBarColumnDataGenerator.java 0 2019-10-10 14:59:44Z - $");
    private static final LogHelper oLog 		= new LogHelper(FusionJsonBarColumnDataGenerator.class);

    /**  
     * Generates the chart options
     * 
     * @param out
     * @param tools
     */
   @Override
    protected void genChartOptions(DimensionOutput out, StreamBuilderToolKit tools) {
           
        // The parent's options are written first, and these are appended after them.
        super.genChartOptions(out, tools);
        
        String subType = out.getConfiguration().getSubType();
        Presentation p=out.getConfiguration().getPresentation();
        // stack100Percent is always written: 1 only for the exact sub type "100", and 0 otherwise.
        // The "stacked" check below ignores case.
        if("100".equals(subType)){
            appendOption(out, "stack100Percent", "1", tools, false);
        }
        else{
            appendOption(out, "stack100Percent", "0", tools, false);
        }
        if ("stacked".equalsIgnoreCase(subType)) {  // no percent values for stacked charts
            appendOption(out, "showPercentValues", "0", tools, false);
            appendOption(out, "showPercentinTooltip", "0", tools, false);
        }
        
        if (p instanceof BarColPresentation) {
            BarColPresentation bc=(BarColPresentation)p;
            // Clamps the spacing, so 95 becomes 80, -5 becomes 0, and 30 is written as "30".
            if (bc.getSpacePercent()<=0)
                appendOption(out, "plotSpacePercent", "0", tools, false);
            else if (bc.getSpacePercent()>=80)
                appendOption(out, "plotSpacePercent", "80", tools, false);
            else 
                appendOption(out, "plotSpacePercent", ""+bc.getSpacePercent(), tools, false);
            
        }
                
   }
}
