/*
 * Builds the JSON for an angular gauge chart on top of the shared JSON generator, adding gauge
 * options, a dial array, trend points and a color range band. genChartOptions writes the parent's
 * options, then fixed gauge settings, and for an AngularGaugePresentation calls setChartLimits.
 * That call widens the lower and upper limits to fit the dial values and stores them back on the
 * presentation before they are emitted. genColorRanges reads the limits from the same
 * presentation, so it sees the widened values only if genChartOptions has run first. genData
 * writes one dial per series of the first series list, and genOther appends trend points and then
 * the color range after the parent's sections.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.data;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.desktop.reporting.chart.combine.CategoryOutput;
import com.lanritec.belvarex.priv.desktop.reporting.chart.combine.DimensionOutput;
import com.lanritec.belvarex.priv.desktop.reporting.chart.combine.SeriesOutput;
import com.lanritec.belvarex.priv.desktop.reporting.chart.combine.ValueOutput;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.AngularGaugePresentation;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.ConditionalColor;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Dial;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Presentation;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Threshold;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Trendpoint;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;

import java.util.ArrayList;
import java.util.List;

public class FusionJsonAngularGaugeDataGenerator extends FusionJsonDataGenerator {
	public static final String COPYRIGHT 			= "Copyright (c) 2015  Pegasystems Inc.";
	public static final String VERSION 				= ModuleVersion.register("$Id: FusionJsonAngularGaugeDataGenerator.java 0 2019-10-10 14:59:44Z - $");
	private static final LogHelper oLog 			= new LogHelper(FusionJsonAngularGaugeDataGenerator.class);
	/**  
	 * Generates the chart options
	 * 
	 * @param out
	 * @param tools
	 */
	@Override
	protected void genChartOptions(DimensionOutput out, StreamBuilderToolKit tools) {
		
		// The parent's common options are written first, and the gauge options below are appended
		// after them.
		super.genChartOptions(out, tools);

		Presentation p=out.getConfiguration().getPresentation();
		appendOption(out, "managevalueoverlapping", "1", tools, false);
		appendOption(out, "showgaugeborder", "0", tools, false);
		appendOption(out, "autoscale", "1", tools, false);
		
		// set gradations to empty
		appendOption(out, "gaugefillmix", "", tools, false);
		appendOption(out, "gaugefillratio", "", tools, false);
		appendOption(out, "pivotfillmix", "", tools, false);
		appendOption(out, "pivotfillratio", "", tools, false);
		appendOption(out, "pivotfillangle", "", tools, false);
		
		appendOption(out, "pivotradius", "10", tools, false);
		
		// Only the fixed options above are written for other presentation types; every
		// gauge-specific setting depends on this cast.
		if(p instanceof AngularGaugePresentation) {
						
			AngularGaugePresentation agp=(AngularGaugePresentation)p;
			
			// This must run before the lowerlimit and upperlimit options further down, because it
			// writes the adjusted limits into agp and those calls read them back.
			setChartLimits(out, agp);
			
			appendOption(out, "placeticksinside", agp.isTickMarksInside(), tools, false);
			appendOption(out, "placevaluesinside", agp.isTickValuesInside(), tools, false);
			   	
			appendOption(out, "showtickvalues", agp.isShowTickValues(), tools, false);
			appendOption(out, "showtickmarks", agp.isShowTickMarks(), tools, false);
			appendOption(out, "showlimits", agp.isShowLimits(), tools, false);
			appendOption(out, "showvalue", agp.isShowValue(), tools, false);
			appendOption(out, "valuebelowpivot", agp.isValueBelowPivot(), tools, false);
			// Inner and outer radius are each written under two keys: radius and gaugeouterradius,
			// innerradius and gaugeinnerradius.
			appendOptionIfNotNull(out, "innerradius", agp.getInnerRadius(), tools, false);
			appendOptionIfNotNull(out, "radius", agp.getOuterRadius(), tools, false);
			appendOption(out, "alpha", "100", tools, false);
			appendOptionIfNotNull(out, "gaugeouterradius", agp.getOuterRadius(), tools, false);
			appendOptionIfNotNull(out, "gaugeinnerradius", agp.getInnerRadius(), tools, false);
			  

			
			appendOptionIfNotNull(out, "majortmnumber", agp.getMajorTickMarkNumber(), tools, false);
			appendOptionIfNotNull(out, "minortmnumber", agp.getMinorTickMarkNumber(), tools, false);
			
			appendOptionIfNotNull(out, "pivotfillcolor", agp.getPivotFillColor(), tools, false);
        	appendOptionIfNotNull(out, "majortmcolor", agp.getMajorTMColor(), tools, false);
        	appendOptionIfNotNull(out, "majortmheight", agp.getMajorTMHeight(), tools, false);
        	appendOptionIfNotNull(out, "majortmthickness", agp.getMajorTMThickness(), tools, false);
        	appendOptionIfNotNull(out, "minortmcolor", agp.getMinorTMColor(), tools, false); 
        	appendOptionIfNotNull(out, "minortmheight", agp.getMinorTMHeight(), tools, false);
        	appendOptionIfNotNull(out, "minortmthickness", agp.getMinorTMThickness(), tools, false);
        	appendOptionIfNotNull(out, "basefontcolor", agp.getBaseFontColor(), tools, false);
        	appendOptionIfNotNull(out, "tickvaluedistance", agp.getTickValueDistance(), tools, false);
        	appendOptionIfNotNull(out, "pivotborderthickness", agp.getPivotBorderThickness(), tools, false);
        	// Full-circle check, for example start 0 and end 360 gives 360 and is true, start -90
        	// and end 270 is also true, and start 180 and end 0 gives 180 and is false; when true,
        	// the lower and upper limit labels share one position, so line breaks are added to
        	// separate them.
        	boolean is360=(Math.abs(agp.getEndAngle()-agp.getStartAngle())>=360);
        	
        	String l;
        	// The min label is localized as a caption. When it is null or empty, a single space is
        	// written as the display text, but only if tick values are hidden; otherwise the
        	// option is left out.
        	if (agp.getMinLabel() != null && ! agp.getMinLabel().isEmpty() ) {
        		l = tools.getLocalizedTextForString("pyCaption", agp.getMinLabel());
        		// Breaks go after the min label only when there is no max label, because a present
        		// max label already gets breaks in front of it below.
        		if (is360 && (agp.getMaxLabel() == null || agp.getMaxLabel().isEmpty() ))
        			l = l+" <br><br>"; 			
        		appendOptionIfNotNull(out, "lowerlimitdisplay", l, tools, false);
        	} else {
        		if (! agp.isShowTickValues() )
        			appendOption(out, "lowerlimitdisplay", " ", tools, false); 
        	}
        	if (agp.getMaxLabel() != null && !agp.getMaxLabel().isEmpty()) {
        		l = tools.getLocalizedTextForString("pyCaption", agp.getMaxLabel());
        		if (is360)
        			l = "<br><br> "+l;
        		appendOptionIfNotNull(out, "upperlimitdisplay", l, tools, false);
        	} else {
        		if (! agp.isShowTickValues() )
        			appendOption(out, "upperlimitdisplay", " ", tools, false); 
        	}
	    	// These are the values stored by setChartLimits, so a dial value outside the
	    	// configured range shows up here as a widened limit.
	    	appendOptionIfNotNull(out, "lowerlimit", agp.getLowerLimit(), tools, false);
        	appendOptionIfNotNull(out, "upperlimit", agp.getUpperLimit(), tools, false);
			appendOptionIfNotNull(out, "origw", agp.getOrigW(), tools, false);
			appendOptionIfNotNull(out, "origh", agp.getOrigH(), tools, false);
			appendOptionIfNotNull(out, "gaugeoriginy", agp.getOrigY(), tools, false);
			appendOptionIfNotNull(out, "gaugestartangle", agp.getStartAngle(), tools, false);
			appendOptionIfNotNull(out, "gaugeendangle", agp.getEndAngle(), tools, false);
			

		} 
	}
	
	@Override
	protected void genData(DimensionOutput out, StreamBuilderToolKit tools) {
		Presentation p=out.getConfiguration().getPresentation();
		// Stays null for non-gauge presentations, and then every dial gets only its value.
		List<Dial> dials = null;
		if (p instanceof AngularGaugePresentation) 
			dials=((AngularGaugePresentation) p).getDials();
			
		// A single configured dial styles every series. Otherwise dial d styles series d: with
		// three series and two dials, the third dial gets only its value.
		boolean cloneDial=dials!=null && dials.size()==1;
		
		List<List<SeriesOutput>> sol = out.getSeries();
		if(!sol.isEmpty()){
			// Only the first series list is used, and each series in it becomes one dial.
			List<SeriesOutput> ser = out.getSeries().get(0);
			if(!ser.isEmpty()){
				startObject("dials", tools);
				startArray("dial", tools);
				
				int d=0;
				for(SeriesOutput so:ser){
  					// Each series needs at least one category group, one category and one value,
  					// since get(0) is called on each list without a size check.
  					CategoryOutput co = so.getCategoryOutput().get(0).get(0);
  					ValueOutput vo = co.getValueOutput().get(0);

					
					startObject(null, tools);
					appendString("value",vo.getText(), tools, false);
					if (cloneDial ||  (dials != null && dials.size() > d)) {
						Dial dd=cloneDial ?  dials.get(0) : dials.get(d);
						appendString("showborder", dd.isShowBorder() ? "1" : "0", tools, false);
						appendString("bgcolor", dd.getBgColor(), tools, false);
				        // Base and top widths are written only when set, while border, background
				        // color and radius are always written for a styled dial.
				        if (dd.getBaseWidth() != null) {
				        	appendString("basewidth", dd.getBaseWidth()+"", tools, false);
				        }
				        if (dd.getTopWidth() != null) {
				        	appendString("topwidth", dd.getTopWidth()+"", tools, false);
				        }
				        appendString("radius", dd.getRadius()+"", tools, false);				        
					} 
					// The index advances for every series, whether or not a dial was matched, so
					// series and dial positions stay aligned.
					d++;
					endObject(tools);
				}
				endArray(tools);
				endObject(tools);
			}
		}
	}
	
	@Override
	public void genOther(DimensionOutput out, StreamBuilderToolKit tools) {
		// Output order: the parent's extra sections, then trendpoints, then colorrange.
		super.genOther(out, tools);
		genTrendpoints( out,   tools);
		genColorRanges( out,   tools);
	}
	
	protected void genColorRanges(DimensionOutput out, StreamBuilderToolKit tools) {

		Presentation p=out.getConfiguration().getPresentation();
		// Only the first list of value colors is used. A null or empty result gives an empty range
		// list, which leads to the two-half case below.
		List<List<ConditionalColor>> vc = p.getConditionalColors().getValueColors();
		List<ConditionalColor> colorRanges = vc != null && ! vc.isEmpty() ? vc.get(0) : new ArrayList<ConditionalColor>(); 
						
		// Defaults for non-gauge presentations that have no ranges: a zero-width scale filled
		// white at zero alpha.
		double lowerLimit=0, upperLimit=0;
		String colorRangeFillColor = "FFFFFF";
		int colorRangeFillAlpha = 0;
		
		if (p instanceof AngularGaugePresentation) {
			AngularGaugePresentation agp=(AngularGaugePresentation)p;
			// These limits may already have been widened by setChartLimits if chart options were
			// generated before this method.
			lowerLimit=agp.getLowerLimit();
			upperLimit=agp.getUpperLimit();
			colorRangeFillColor=agp.getColorRangeFillColor();
			colorRangeFillAlpha=agp.getColorRangeFillAlpha();		
		} else if (!colorRanges.isEmpty()) {
			lowerLimit=(colorRanges.get(0).getValue1AsDouble());
			upperLimit=colorRanges.get(colorRanges.size()-1).getValue2AsDouble();
		}
		
		startObject("colorrange", tools);
	    startArray("color", tools);
	    // Tracks where the last written band ended, starting at the lower limit, so that a gap
	    // before the first range is filled.
	    double lastMax=lowerLimit;
	    
	   	// With limits 0 and 100 and no ranges, this writes 0–50 and 50–100 in the fill color and
	   	// fill alpha. A single red range covering exactly 0–100 gives the same two bands in red at
	   	// alpha 100.
	   	if (colorRanges.isEmpty() || (colorRanges.size()==1 && colorRanges.get(0).getValue1AsDouble() == lowerLimit && colorRanges.get(0).getValue2AsDouble() == upperLimit)) {
	   		
	   		// no range or a single range covering the whole scale:
	   		// emit it split into two halves
	   		
	   		double half=(upperLimit-lowerLimit)/2;
	   		String color=colorRanges.isEmpty()  ? colorRangeFillColor :  colorRanges.get(0).getColor();
	   		int alpha=colorRanges.isEmpty() ? colorRangeFillAlpha : 100;
	   		startObject(null, tools);
	    	appendString("borderalpha", "0", tools, false);
	    	appendString("minvalue", String.valueOf(lowerLimit), tools, false);
	    	appendString("maxvalue", String.valueOf(lowerLimit+half), tools, false);
	    	appendString("alpha", String.valueOf(alpha), tools, false);
	    	appendString("code",  color, tools, false);
	    	endObject(tools);
	    	startObject(null, tools);
	    	appendString("borderalpha", "0", tools, false);
	    	appendString("minvalue", String.valueOf(lowerLimit+half), tools, false);
	    	appendString("maxvalue", String.valueOf(upperLimit), tools, false);
	    	appendString("alpha", String.valueOf(alpha), tools, false);
	    	appendString("code", color, tools, false);
	    	endObject(tools);
	    	
	    	
	    } else if ( !colorRanges.isEmpty()) {
			// Ranges are taken in list order and gaps are filled. For example, limits 0–100 with
			// ranges green 20–40 and red 60–80 give filler 0–20, green, filler 40–60, red, then
			// filler 80–100 from the tail check below. Overlapping or unsorted ranges are written
			// as given, with no filler.
			for(ConditionalColor c:colorRanges){
				if (c.getValue1AsDouble()>lastMax){
					startObject(null, tools);
			    	appendString("borderalpha", "0", tools, false);
			    	appendString("minvalue", String.valueOf(lastMax), tools, false);
			    	appendString("maxvalue", String.valueOf(c.getValue1AsDouble()), tools, false);
			    	appendString("alpha", String.valueOf(colorRangeFillAlpha), tools, false);
			    	appendString("code", colorRangeFillColor, tools, false);
			    	endObject(tools);
				}
				startObject(null, tools);
		    	appendString("borderalpha", "0", tools, false);
		    	appendString("minvalue", String.valueOf(c.getValue1AsDouble()), tools, false);
		    	appendString("maxvalue", String.valueOf(c.getValue2AsDouble()), tools, false);
		    	appendString("alpha", "100", tools, false);
		    	appendString("code", c.getColor(), tools, false);
		    	endObject(tools);
		    	lastMax=c.getValue2AsDouble();      		
	    	}
	        // Fills from the end of the last range up to the upper limit, using the fill color and
	        // fill alpha.
	        if (lastMax<upperLimit){
	        	startObject(null, tools);
		    	appendString("borderalpha", "0", tools, false);
		    	appendString("minvalue", String.valueOf(lastMax), tools, false);
		    	appendString("maxvalue", String.valueOf(upperLimit), tools, false);
		    	appendString("alpha", String.valueOf(colorRangeFillAlpha), tools, false);
		    	appendString("code", colorRangeFillColor, tools, false);
		    	endObject(tools);
		    }
		}
	   	endArray(tools);
	   	endObject(tools);
	}
	
	protected void genTrendpoints(DimensionOutput out, StreamBuilderToolKit tools) {
			
			Presentation p=out.getConfiguration().getPresentation();   
			// No trendpoints object is written when there are no threshold lists or the first list
			// is empty. Only Trendpoint entries are written, so the array can end up empty.
			if (p.getThresholdColors()==null || p.getThresholdColors().isEmpty()) return;

			List<Threshold> trendpointList = p.getThresholdColors().get(0);
			if (trendpointList == null || trendpointList.isEmpty()) return;
			
			startObject("trendpoints", tools);
	        startArray("point", tools);
	        for (Threshold th: trendpointList) {
	            if (! (th instanceof Trendpoint))
	                continue;
	            Trendpoint point = (Trendpoint) th;
	            
	            startObject(null, tools);
	            if (point.getValue1()!= null) {
	                appendString("startValue", point.getValue1(), tools, false);
	            }
	            if (point.getValue2() != null) {
	                appendString("endValue", point.getValue2(), tools, false);
	            }
	            if (point.getInnerRadius() != null) {
	            	appendString("innerRadius", point.getInnerRadius(), tools, false);
	            }
	            if (point.getRadius() != null) {
	            	appendString("radius", point.getRadius(), tools, false);
	            }
	            // valueInside is always written as 1 or 0, while showOnTop is written only when
	            // set.
	            appendString("valueInside", point.isValueInside() ? "1" : "0", tools, false);
	            
	            if (point.getAlpha() != null) {
	            	appendString("alpha", point.getAlpha(), tools, false);
	            }
	            if (point.getColor() != null) {
	            	appendString("color", point.getColor(), tools, false);
	            }
	            if (point.getLabel() != null) {
	            	// The label is the only trend point attribute passed true as the last
	            	// argument.
	            	appendString("displayValue", point.getLabel(), tools, true ); 
	            }
	            if (point.isShowOnTop()){
	            	appendString("showOnTop", "1", tools, false);            	
	            }
	            endObject(tools);
	            
	        }
	        endArray(tools);
	        endObject(tools);
	}

    /**
     * Widens the gauge limits so every dial value fits with a 10% margin, treats null limits as 0,
     * and writes the results back to the presentation.
     */
    protected void setChartLimits(DimensionOutput out, AngularGaugePresentation angularGaugePresentation) {
        // Both start at the opposite infinity, so the computed extremes come only from the dial
        // values, and with no values neither limit is changed.
        double minDialValue = Double.POSITIVE_INFINITY;
        double maxDialValue = Double.NEGATIVE_INFINITY;
        double lowerLimit = angularGaugePresentation.getLowerLimit() == null ? 0 : angularGaugePresentation.getLowerLimit();
        double upperLimit = angularGaugePresentation.getUpperLimit() == null ? 0 : angularGaugePresentation.getUpperLimit();
        List<List<SeriesOutput>> seriesList = out.getSeries();
        if (!seriesList.isEmpty()) {
            List<SeriesOutput> series = out.getSeries().get(0);
            if (!series.isEmpty()) {
            	for (SeriesOutput seriesOutput : series) {
            		CategoryOutput categoryOutput = seriesOutput.getCategoryOutput().get(0).get(0);
            		ValueOutput valueOutput = categoryOutput.getValueOutput().get(0);
            		// Each value must be non-null, since doubleValue is called on it directly.
            		maxDialValue = Math.max(maxDialValue, valueOutput.getValue().doubleValue());
            		minDialValue = Math.min(minDialValue, valueOutput.getValue().doubleValue());
            	}
            }
        }
        
        // With upper 100 and a maximum dial value of 150, the upper limit becomes 165.
        if (maxDialValue > upperLimit) {
            upperLimit = maxDialValue + (maxDialValue * 0.1);
        }
        
        // abs keeps the margin pointing downward for any sign. With lower 0 and minimum -20 the
        // result is -22, and with lower 50 and minimum 10 it is 9.
        if (minDialValue < lowerLimit) {
            lowerLimit = minDialValue - Math.abs(minDialValue * 0.1);
        }
        
        // Both limits are zero when no limits are set and every value lies inside 0 (for example a
        // single dial at 0); the scale then becomes 0–100.
        if ((upperLimit == 0) && (lowerLimit == 0)) {
            upperLimit = 100;
        }
        
        angularGaugePresentation.setLowerLimit(lowerLimit);
        angularGaugePresentation.setUpperLimit(upperLimit);
    }	
	
}
