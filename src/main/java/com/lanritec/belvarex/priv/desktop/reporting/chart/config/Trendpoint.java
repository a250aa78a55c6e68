/*
 * Threshold variant for trend points, adding outer and inner radius strings, a value-inside flag
 * and its own alpha handling.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class Trendpoint extends Threshold
{
	public static final String COPYRIGHT = "Copyright (c) 2015  Acme Software Ltd.";  //$NON-NLS-1$
	public static final String VERSION   = ModuleVersion.register("$Id: Trendpoint.java 0 2019-10-10 14:59:44Z - $"); //$NON-NLS-1$

	private static final LogHelper oLog  = new LogHelper(Trendpoint.class);

	private String radius;
	private String innerRadius;
	/**
	 * Defaults to "100", so a trend point keeps that alpha until setAlpha is called.
	 */
	private String alpha = "100"; //$NON-NLS-1$
	private boolean valueInside;

	public String getRadius()
	{
		return radius;
	}

	public void setRadius(String aRadius)
	{
		radius = aRadius;
	}

	public String getInnerRadius()
	{
		return innerRadius;
	}

	public void setInnerRadius(String aInnerRadius)
	{
		innerRadius = aInnerRadius;
	}

	/**
	 * Both alpha accessors override the parent ones and read and write only this class's own
	 * field.
	 */
	@Override
	public String getAlpha()
	{
		return alpha;
	}

	@Override
	public void setAlpha(String aAlpha)
	{
		alpha = aAlpha;
	}

	public void setValueInside(boolean aValueInside)
	{
		valueInside = aValueInside;
	}

	public boolean isValueInside()
	{
		return valueInside;
	}
}
