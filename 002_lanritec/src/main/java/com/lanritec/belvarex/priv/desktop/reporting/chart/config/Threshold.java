/*
 * Conditional colour extended with a label and a flag for showing the threshold on top; Trendpoint
 * builds further on this class.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;

public class Threshold extends ConditionalColor
{
	public static final String COPYRIGHT = "Copyright (c) 2015  Acme Software Ltd.";  //$NON-NLS-1$
	public static final String VERSION   = ModuleVersion.register("$Id: Threshold.java 0 2019-10-10 14:59:44Z - $"); //$NON-NLS-1$

	private String  label;
	/**
	 * Defaults to false until setShowOnTop is called.
	 */
	private boolean showOnTop;

	public String getLabel()
	{
		return label;
	}

	public void setLabel(String aLabel)
	{
		label = aLabel;
	}

	public boolean isShowOnTop()
	{
		return showOnTop;
	}

	public void setShowOnTop(boolean aShowOnTop)
	{
		showOnTop = aShowOnTop;
	}
}
