/*
 * Tooltip styling built either empty or from a clipboard page: background, border line, text and a
 * shadow flag. The page constructor fills each part only when its property is found, and the
 * getters create default parts on first use, so showShadow is the only getter that can return
 * null.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

public class Tooltip
{
	public static final String COPYRIGHT = "Copyright (c) 2018 Acme Software Ltd."; //$NON-NLS-1$
	public static final String VERSION   = ModuleVersion.register("$Id: Tooltip.java 0 2019-10-10 14:59:44Z - $"); //$NON-NLS-1$

	private Background background;
	private Line       border;
	private Text       text;
	private Boolean    showShadow;

	public Tooltip()
	{
	}

	/**
	 * Each nested value is read with getPageValue and handed to that part's own page constructor;
	 * for example, .pyItemText is passed to Text's constructor.
	 */
	public Tooltip(ClipboardPage pgTooltip)
	{
		ClipboardProperty prBackground = pgTooltip.getIfPresent(".pyBackground"); //$NON-NLS-1$
		if (null != prBackground)
		{
			background = new Background(prBackground.getPageValue());
		}

		ClipboardProperty prBorder = pgTooltip.getIfPresent(".pyBorder"); //$NON-NLS-1$
		if (null != prBorder)
		{
			border = new Line(prBorder.getPageValue());
		}

		ClipboardProperty prItemText = pgTooltip.getIfPresent(".pyItemText"); //$NON-NLS-1$
		if (null != prItemText)
		{
			text = new Text(prItemText.getPageValue());
		}

		ClipboardProperty prShowShadow = pgTooltip.getIfPresent(".pyEnableShadow"); //$NON-NLS-1$
		if (null != prShowShadow)
		{
			showShadow = prShowShadow.toBoolean();
		}
	}

	public Background getBackground()
	{
		if (null == background)
		{
			background = new Background();
		}

		return background;
	}

	public Line getBorder()
	{
		if (null == border)
		{
			border = new Line();
		}

		return border;
	}

	public Text getText()
	{
		if (null == text)
		{
			text = new Text();
		}

		return text;
	}

	/**
	 * Returns a Boolean rather than a boolean, so an absent .pyEnableShadow, left null, stays
	 * distinct from false.
	 */
	public Boolean showShadow()
	{
		return showShadow;
	}
}
