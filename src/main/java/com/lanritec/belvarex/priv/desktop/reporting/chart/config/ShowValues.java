/*
 * Settings for showing values on a chart: a show option, a condition string and a font size, plus
 * a parser that turns text into the option.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;

public class ShowValues
{
	public static final String COPYRIGHT = "Copyright (c) 2015  Acme Software Ltd.";  //$NON-NLS-1$
	public static final String VERSION   = ModuleVersion.register("$Id: ShowValues.java 0 2019-10-10 14:59:44Z - $"); //$NON-NLS-1$

	public static enum ShowOption
	{
		ALWAYS, NEVER, WHEN;
		/**
		 * Matching ignores case: "auto" and "never" give NEVER, "when" gives WHEN, and any other
		 * text, null included, falls back to ALWAYS. For example, "Auto" yields NEVER and "yes"
		 * yields ALWAYS.
		 */
		public static ShowOption parse(String s)
		{
			if ("auto".equalsIgnoreCase(s) || "never".equalsIgnoreCase(s)) //$NON-NLS-1$ //$NON-NLS-2$
			{
				return NEVER;
			}
			else if ("when".equalsIgnoreCase(s)) //$NON-NLS-1$
			{
				return WHEN;
			}
			else
			{
				return ALWAYS;
			}
		}
	}

	/**
	 * Starts as ALWAYS, the same value as parse's fallback; fontSize stays 0 until set.
	 */
	private ShowOption showOption = ShowOption.ALWAYS;
	private String     when;
	private int        fontSize;

	public ShowOption getShowOption()
	{
		return showOption;
	}

	public void setShowOption(ShowOption aShowOption)
	{
		showOption = aShowOption;
	}

	public String getWhen()
	{
		return when;
	}

	public void setWhen(String aWhen)
	{
		when = aWhen;
	}

	public int getFontSize()
	{
		return fontSize;
	}

	public void setFontSize(int aFontSize)
	{
		fontSize = aFontSize;
	}
}
