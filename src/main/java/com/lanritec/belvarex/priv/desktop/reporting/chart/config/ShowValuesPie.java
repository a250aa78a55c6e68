/*
 * Pie-chart variant of the value display settings, adding flags for showing the value, the label
 * and the value as a percentage, plus a placement string. The inherited show option, condition and
 * font size still apply.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;

public class ShowValuesPie extends ShowValues
{
	public static final String COPYRIGHT = "Copyright (c) 2015  Acme Software Ltd.";  //$NON-NLS-1$
	public static final String VERSION   = ModuleVersion.register("$Id: ShowValuesPie.java 0 2019-10-10 14:59:44Z - $"); //$NON-NLS-1$

	/**
	 * All three flags default to false, so nothing extra is shown until a setter turns it on.
	 */
	private boolean showValue;
	private boolean showLabel;
	private boolean showValueAsPercent;
	private String  placement;

	public boolean isShowValue()
	{
		return showValue;
	}

	public void setShowValue(boolean aShowValue)
	{
		showValue = aShowValue;
	}

	public boolean isShowLabel()
	{
		return showLabel;
	}

	public void setShowLabel(boolean aShowLabel)
	{
		showLabel = aShowLabel;
	}

	public boolean isShowValueAsPercent()
	{
		return showValueAsPercent;
	}

	public void setShowValueAsPercent(boolean aShowValueAsPercent)
	{
		showValueAsPercent = aShowValueAsPercent;
	}

	public String getPlacement()
	{
		return placement;
	}

	public void setPlacement(String aPlacement)
	{
		placement = aPlacement;
	}
}
