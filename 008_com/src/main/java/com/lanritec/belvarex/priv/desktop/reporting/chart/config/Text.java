/*
 * Holds the tooltip body text settings: an item color, a separator and a value. They can be read
 * from a clipboard page, and getColor creates a default color on demand.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

/**
 * Defines the properties around the text that shows in the body of the tooltip
 */
public class Text
{
    private static final String VERSION = ModuleVersion.register("$Id: Text.java 169686 2018-09-24 14:13:37Z CaseyHart $");

    private ConditionalColor color;
    private String separator;
    private String value;

    public Text()
    {
    }

    /**
     * Each property is read only if the page has it: a missing ".pyItemColor" leaves color null
     * until getColor creates one, and a missing ".pySeparator" leaves separator as
     * getStringIfPresent returns it.
     */
    public Text(ClipboardPage pgText)
    {
        ClipboardProperty prItemColor = pgText.getIfPresent(".pyItemColor");
        if (null != prItemColor)
        {
            this.color = new ConditionalColor(prItemColor.getPageValue());
        }

        separator = pgText.getStringIfPresent(".pySeparator");
    }

    /**
     * Creates a default ConditionalColor on the first call and keeps it, so this never returns
     * null and later calls hand back the same object.
     */
    public ConditionalColor getColor()
    {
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
