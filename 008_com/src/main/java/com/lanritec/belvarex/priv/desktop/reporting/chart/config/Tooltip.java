/*
 * Describes a tooltip as a background, a border, body text and a shadow flag, built empty or from
 * a clipboard page. The page constructor reads each of the four properties only when present. The
 * getters create default parts on demand, so those never come back null.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

/**
 * A definition of a tooltip.  This is used for both the page-level tooltip as well as a single item tooltip
 */
public class Tooltip
{
    private static final String VERSION = ModuleVersion.register("$Id: Tooltip.java 169686 2018-09-24 14:13:37Z CaseyHart $");

    private Background background;
    private Line border;
    private Text text;
    private Boolean showShadow;

    public Tooltip()
    {
    }

    /**
     * Absent properties leave their fields null, which the getters below turn into defaults; the
     * shadow flag alone stays null.
     */
    public Tooltip(ClipboardPage pgTooltip)
    {
        ClipboardProperty prBackground = pgTooltip.getIfPresent(".pyBackground");
        if (null != prBackground)
        {
            this.background = new Background(prBackground.getPageValue());
        }

        ClipboardProperty prBorder = pgTooltip.getIfPresent(".pyBorder");
        if (null != prBorder)
        {
            this.border = new Line(prBorder.getPageValue());
        }

        ClipboardProperty prItemText = pgTooltip.getIfPresent(".pyItemText");
        if (null != prItemText)
        {
            this.text = new Text(prItemText.getPageValue());
        }

        ClipboardProperty prShowShadow = pgTooltip.getIfPresent(".pyEnableShadow");
        if (null != prShowShadow)
        {
            // Boxed into a Boolean, so a null showShadow means the page did not set it, as
            // distinct from false.
            this.showShadow = prShowShadow.toBoolean();
        }
    }

    /**
     * Creates a default Background on first use and stores it, so changes to the returned object
     * persist. getBorder and getText follow the same pattern.
     */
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
     * Unlike the other getters, this one makes no default and may return null.
     */
    public Boolean showShadow()
    {
        return showShadow;
    }
}
