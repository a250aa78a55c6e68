/*
 * Holds the display settings for an angular gauge chart as a mutable bean on top of Presentation:
 * tick marks, radii, sweep angles, limits, colors, labels and the list of dials. Most numeric
 * setters take a primitive int, but the matching getters return Integer, so such a setting reads
 * null until its setter has run and a caller can tell "never set" from zero. The defaults are a
 * sweep from 0 to 180, a fixed thickness of 10, empty min and max labels, and a color-range fill
 * of FFFFFF at alpha 0. No setter checks ranges or how values relate, such as inner against outer
 * radius.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

public class AngularGaugePresentation extends Presentation {
    /**
     * Registers the revision string with ModuleVersion once, when the class is initialized.
     */
    private static final String VERSION = ModuleVersion.register("$Id: AngularGaugePresentation.java 169689 2015-12-31 14:37:26Z DevUserAlpha $");
    /**
     * Boxed so that null means unset; the int setters autobox, so setMajorTickMarkNumber(5) makes
     * the getter return 5, while before that call it returns null.
     */
    private Integer majorTickMarkNumber,minorTickMarkNumber;

  private boolean tickMarksInside;
  private boolean tickValuesInside;
  private boolean showTickMarks;
  private boolean showTickValues;
  private boolean showLimits;
  private Integer outerRadius;
  private Integer innerRadius;
  /**
   * With these defaults an unconfigured gauge spans 180 between start and end; setStartAngle and
   * setEndAngle accept any int, and nothing requires end to exceed start.
   */
  private int startAngle = 0;
  private int endAngle = 180;
  /**
   * Final with no setter, so getGaugeThickness returns 10 for every instance.
   */
  private final Integer gaugeThickness = 10;
  /**
   * Null until setDials runs; the list passed in is stored as given, so later changes the caller
   * makes to it show through getDials.
   */
  private List<Dial> dials;
  private Integer origH;
  private Integer origW;
  /**
   * Limits are boxed Doubles whose setters also take Double, so unlike the int-backed settings
   * they can be set back to null.
   */
  private Double lowerLimit;
  private Double upperLimit;
  private Integer origX;
  private Integer origY;
  private String pivotFillColor;
  private String majorTMColor;
  private String minorTMColor;
  private String baseFontColor;
  private Integer tickValueDistance;
  private Integer majorTMHeight;
  private Integer minorTMHeight;
  private Integer majorTMThickness;
  private Integer minorTMThickness;
  private Integer pivotBorderThickness;
  /**
   * Empty-string defaults mean the label getters return null only if a setter was given null.
   */
  private String minLabel = "";
  private String maxLabel = "";
  /**
   * An alpha of 0 with white fill is the default for color ranges until the setters change it.
   */
  private int colorRangeFillAlpha = 0;
  private String colorRangeFillColor = "FFFFFF";
  /**
   * Both flags start false.
   */
  private boolean showValue, valueBelowPivot;

    public Integer getMajorTickMarkNumber() {
        return majorTickMarkNumber;
    }
    public void setMajorTickMarkNumber(int aMajorTickMarkNumber) {
        this.majorTickMarkNumber = aMajorTickMarkNumber;
    }
    public Integer getMinorTickMarkNumber() {
        return minorTickMarkNumber;
    }
    public void setMinorTickMarkNumber(int aMinorTickMarkNumber) {
        this.minorTickMarkNumber = aMinorTickMarkNumber;
    }

    public boolean isTickMarksInside() {
        return tickMarksInside;
    }
    public void setTickMarksInside(boolean aTickMarksInside) {
        this.tickMarksInside = aTickMarksInside;
    }
    public boolean isTickValuesInside() {
        return tickValuesInside;
    }
    public void setTickValuesInside(boolean aTickValuesInside) {
        this.tickValuesInside = aTickValuesInside;
    }
    public boolean isShowTickMarks() {
        return showTickMarks;
    }
    public void setShowTickMarks(boolean aShowTickMarks) {
        this.showTickMarks = aShowTickMarks;
    }
    public boolean isShowTickValues() {
        return showTickValues;
    }
    public void setShowTickValues(boolean aShowTickValues) {
        this.showTickValues = aShowTickValues;
    }
    public Integer getOuterRadius() {
        return outerRadius;
    }
    public void setOuterRadius(int aOuterRadius) {
        this.outerRadius = aOuterRadius;
    }
    public Integer getInnerRadius() {
        return innerRadius;
    }
    public void setInnerRadius(int aInnerRadius) {
        this.innerRadius = aInnerRadius;
    }
    public int getStartAngle() {
        return startAngle;
    }
    public int getEndAngle() {
        return endAngle;
    }

    public Integer getOrigX() {
        return this.origX;
    }
    public void setOrigX(int aGaugeOriginX) {
        this.origX = aGaugeOriginX;
    }
    public Integer getOrigY() {
        return this.origY;
    }
    public void setOrigY(int aGaugeOriginY) {
        this.origY = aGaugeOriginY;
    }

    /**
     * Returns the fixed value 10 from the final field.
     */
    public Integer getGaugeThickness() {
        return this.gaugeThickness;
    }

    public Integer getOrigH() {
        return this.origH;
    }

    public void setOrigH(int aOrigH) {
        this.origH = aOrigH;
    }

    public Integer getOrigW() {
        return this.origW;
    }

    public void setOrigW(int aOrigW) {
        this.origW = aOrigW;
    }

    public String getMinLabel() {
        return this.minLabel;
    }
    public void setMinLabel (String aMinLabel) {
        this.minLabel = aMinLabel;
    }

    public String getMaxLabel() {
        return this.maxLabel;
    }
    public void setMaxLabel (String aMaxLabel) {
        this.maxLabel = aMaxLabel;
    }

    public String getPivotFillColor() {
        return this.pivotFillColor;
    }
    public void setPivotFillColor(String aPivotFillColor) {
        this.pivotFillColor = aPivotFillColor;
    }
    public String getMajorTMColor() {
        return this.majorTMColor;
    }
    public void setMajorTMColor(String aMajorTMColor) {
        this.majorTMColor = aMajorTMColor;
    }
    public String getMinorTMColor() {
        return this.minorTMColor;
    }
    public void setMinorTMColor(String aMinorTMColor) {
        this.minorTMColor = aMinorTMColor;
    }
    public Integer getMajorTMHeight() {
        return majorTMHeight;
    }
    public void setMajorTMHeight(int aMajorTMHeight) {
        this.majorTMHeight = aMajorTMHeight;
    }
    public Integer getMinorTMHeight() {
        return minorTMHeight;
    }
    public void setMinorTMHeight(int aMinorTMHeight) {
        this.minorTMHeight = aMinorTMHeight;
    }
    public Integer getMajorTMThickness() {
        return majorTMThickness;
    }
    public void setMajorTMThickness(int aMajorTMThickness) {
        this.majorTMThickness = aMajorTMThickness;
    }
    public Integer getMinorTMThickness() {
        return minorTMThickness;
    }
    public void setMinorTMThickness(int aMinorTMThickness) {
        this.minorTMThickness = aMinorTMThickness;
    }
    public void setStartAngle(int aStartAngle) {
        this.startAngle = aStartAngle;
    }
    public void setEndAngle(int aEndAngle) {
        this.endAngle = aEndAngle;
    }
    public String getBaseFontColor() {
        return this.baseFontColor;
    }
    public void setBaseFontColor(String aBaseFontColor) {
        this.baseFontColor = aBaseFontColor;
    }
    
    public Integer getTickValueDistance() {
    	return this.tickValueDistance;
    }
    public void setTickValueDistance(int aTickValueDistance) {
    	this.tickValueDistance = aTickValueDistance;
    }

    public Integer getPivotBorderThickness() {
    	return this.pivotBorderThickness;
    }
    public void setPivotBorderThickness(int aPivotBorderThickness) {
    	this.pivotBorderThickness = aPivotBorderThickness;
    }
    
    public Double getLowerLimit() {
		return lowerLimit;
	}
	/**
	 * Takes a Double rather than a primitive, so passing null clears a limit that was set before.
	 */
	public void setLowerLimit(Double aLowerLimit) {
		this.lowerLimit = aLowerLimit;
	}
	public Double getUpperLimit() {
		return upperLimit;
	}
	public void setUpperLimit(Double aUpperLimit) {
		this.upperLimit = aUpperLimit;
	}
	public boolean isShowLimits() {
		return showLimits;
	}
	public void setShowLimits(boolean aShowLimits) {
		this.showLimits = aShowLimits;
	}
	public boolean isShowValue() {
		return showValue;
	}
	public void setShowValue(boolean aShowValue) {
		this.showValue = aShowValue;
	}
	public boolean isValueBelowPivot() {
		return valueBelowPivot;
	}
	public void setValueBelowPivot(boolean aValueBelowPivot) {
		this.valueBelowPivot = aValueBelowPivot;
	}

	public List<Dial> getDials() {
		return dials;
	}
	/**
	 * Stores the reference itself; no copy is made here.
	 */
	public void setDials(List<Dial> aDials) {
		this.dials = aDials;
	}
	public int getColorRangeFillAlpha() {
		return colorRangeFillAlpha;
	}
	public void setColorRangeFillAlpha(int aColorRangeFillAlpha) {
		this.colorRangeFillAlpha = aColorRangeFillAlpha;
	}
	public String getColorRangeFillColor() {
		return colorRangeFillColor;
	}
	public void setColorRangeFillColor(String aColorRangeFillColor) {
		this.colorRangeFillColor = aColorRangeFillColor;
	}
}
