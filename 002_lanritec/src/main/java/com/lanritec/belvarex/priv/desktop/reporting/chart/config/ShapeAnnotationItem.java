/*
 * Abstract annotation item holding the fill and border styling shared by shape annotations: a fill
 * colour, whether a border is drawn, the border's colour, alpha and thickness, and whether the
 * border is dashed, with a dash length and gap. Apart from the two flags, all values are kept as
 * strings and passed through unchanged by plain accessors.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;

public abstract class ShapeAnnotationItem extends AnnotationItem
{
	public static final String COPYRIGHT = "Copyright (c) 2015  Acme Software Ltd.";  //$NON-NLS-1$
	public static final String VERSION   = ModuleVersion.register("$Id: ShapeAnnotationItem.java 0 2019-10-10 14:59:44Z - $"); //$NON-NLS-1$

	private String color;

	/**
	 * Both flags start false, so a new item has no border and no dashing until the setters are
	 * called.
	 */
	private boolean showBorder;
	private String borderColor;
	private String borderAlpha;
	private String borderThickness;
	/**
	 * dashLen and dashGap are stored independently of this flag, and nothing here ties them
	 * together.
	 */
	private boolean dashed;
	private String dashLen;
	private String dashGap;

	public String getColor()
	{
		return color;
	}

	public void setColor(String aColor)
	{
		color = aColor;
	}

	public boolean isShowBorder()
	{
		return showBorder;
	}

	public void setShowBorder(boolean aShowBorder)
	{
		showBorder = aShowBorder;
	}

	public String getBorderColor()
	{
		return borderColor;
	}

	public void setBorderColor(String aBorderColor)
	{
		borderColor = aBorderColor;
	}

	public String getBorderAlpha()
	{
		return borderAlpha;
	}

	public void setBorderAlpha(String aBorderAlpha)
	{
		borderAlpha = aBorderAlpha;
	}

	public String getBorderThickness()
	{
		return borderThickness;
	}

	public void setBorderThickness(String aBorderThickness)
	{
		borderThickness = aBorderThickness;
	}

	public boolean isDashed()
	{
		return dashed;
	}

	public void setDashed(boolean aDashed)
	{
		dashed = aDashed;
	}

	public String getDashLen()
	{
		return dashLen;
	}

	public void setDashLen(String aDashLen)
	{
		dashLen = aDashLen;
	}

	public String getDashGap()
	{
		return dashGap;
	}

	public void setDashGap(String aDashGap)
	{
		dashGap = aDashGap;
	}
}
