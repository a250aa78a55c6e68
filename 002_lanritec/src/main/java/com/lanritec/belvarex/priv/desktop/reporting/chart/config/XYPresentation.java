/*
 * Presentation for XY charts holding the x axis, the primary y axis, the value display settings
 * and a cross-line flag kept in a normalised string form.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;

public class XYPresentation extends Presentation
{
	public static final String COPYRIGHT = "Copyright (c) 2015  Acme Software Ltd.";  //$NON-NLS-1$
	public static final String VERSION   = ModuleVersion.register("$Id: XYPresentation.java 0 2019-10-10 14:59:44Z - $"); //$NON-NLS-1$

	private Axis xAxis;
	private Axis primaryYAxis;
	private ShowValues showValues;
	private String showCrossLine;

	public String getShowCrossLine() {
		return showCrossLine;
	}

	/**
	 * An empty string clears the setting to null, "false" in any case becomes "0", and any other
	 * text becomes "1", so "FALSE" gives "0" and "yes" gives "1". Null must not be passed, because
	 * isEmpty is called on the argument first.
	 */
	public void setShowCrossLine(String showCrossLine) {
		if (showCrossLine.isEmpty())
			this.showCrossLine = null;
		else
			this.showCrossLine = (showCrossLine.equalsIgnoreCase("false") ? "0" : "1");
	}

	public Axis getXAxis()
	{
		return xAxis;
	}

	public void setXAxis(Axis aXAxis)
	{
		xAxis = aXAxis;
	}

	public Axis getPrimaryYAxis()
	{
		return primaryYAxis;
	}

	public void setPrimaryYAxis(Axis aPrimaryYAxis)
	{
		primaryYAxis = aPrimaryYAxis;
	}

	public ShowValues getShowValues()
	{
		return showValues;
	}

	public void setShowValues(ShowValues aShowValues)
	{
		showValues = aShowValues;
	}
}
