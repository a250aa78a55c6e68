/*
 * Text styling built either empty or from a clipboard page: a conditional colour, a separator and
 * a value, with the colour created on demand.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

public class Text
{
	public static final String COPYRIGHT = "Copyright (c) 2018 Acme Software Ltd."; //$NON-NLS-1$
	public static final String VERSION   = ModuleVersion.register("$Id: Text.java 0 2019-10-10 14:59:44Z - $"); //$NON-NLS-1$

	private ConditionalColor color;
	private String           separator;
	private String           value;

	public Text()
	{
	}

	/**
	 * Reads .pyItemColor and .pySeparator. The colour is built from the nested page only when the
	 * property is found; otherwise it stays null until getColor fills it.
	 */
	public Text(ClipboardPage pgText)
	{
		ClipboardProperty prItemColor = pgText.getIfPresent(".pyItemColor"); //$NON-NLS-1$
		if (null != prItemColor)
		{
			color = new ConditionalColor(prItemColor.getPageValue());
		}

		separator = pgText.getStringIfPresent(".pySeparator"); //$NON-NLS-1$
	}

	public ConditionalColor getColor()
	{
		// Creates and keeps a default colour on first access, so the result is never null and
		// changes made to it persist.
		if (null == color)
		{
			color = new ConditionalColor();
		}
		return color;
	}

	public String getValue()
	{
		return value;
	}

	public String getSeparator()
	{
		return separator;
	}
}
