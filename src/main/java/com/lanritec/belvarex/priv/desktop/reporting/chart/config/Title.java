/*
 * A mutable chart caption whose style is never null: the field starts as REGULAR, the setter turns
 * null into REGULAR, and the parser maps any text it cannot match to REGULAR.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Locale;

/**
 * The caption of a chart: whether it is shown, its text, font size and font style.
 */
public class Title
{
	public static final String VERSION   = ModuleVersion.register("$Id: Title.java 0 2019-10-10 14:59:44Z - $"); //$NON-NLS-1$

	/**
	 * Font style of the title.
	 */
	public enum Style
	{
		REGULAR, BOLD, ITALIC, BOLD_ITALIC;

		/**
		 * Reads a style as stored in a chart definition ("Bold", "bold italic", "BOLD_ITALIC",
		 * ...); a missing or unknown value reads as REGULAR.
		 */
		public static Style parse(String aStyle)
		{
			if (aStyle == null)
			{
				return REGULAR;
			}
			// Normalises spacing and case so that " bold-italic " becomes BOLD_ITALIC; the ENGLISH
			// locale keeps upper-casing independent of the default locale, where a Turkish one
			// would turn i into a dotted capital and miss ITALIC.
			String name = aStyle.trim().toUpperCase(Locale.ENGLISH).replace(' ', '_').replace('-', '_');
			for (Style style : values())
			{
				if (style.name().equals(name))
				{
					return style;
				}
			}
			return REGULAR;
		}
	}

	/**
	 * enabled starts false, text starts null and size starts at 0 until their setters run.
	 */
	private boolean enabled;
	private String  text;
	private int     size;
	private Style   style = Style.REGULAR;

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean aEnabled)
	{
		enabled = aEnabled;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String aText)
	{
		text = aText;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int aSize)
	{
		size = aSize;
	}

	public Style getStyle()
	{
		return style;
	}

	public void setStyle(Style aStyle)
	{
		style = aStyle == null ? Style.REGULAR : aStyle;
	}
}
