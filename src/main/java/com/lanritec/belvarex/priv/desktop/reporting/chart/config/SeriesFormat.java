package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>This is the model class for series format in charts.</p>
 */
public class SeriesFormat
{

    public static final String COPYRIGHT = "Copyright (c) 2015  Example Corp.";

    /**
     * VERSION.
     */
    public static final String VERSION = ModuleVersion.register("$Id: SeriesFormat.java 0 2019-10-10 14:59:44Z - $");

    /**
     * Format for the label of the series.
     */
    private Format label;

    /**
     * List of format objects for the various data points.
     */
    private List<Format> values;

    /**
     * Public constructor.
     */
    public SeriesFormat()
    {
        // The values list is created eagerly so that addValueFormat never sees null; the label
        // format stays null until set.
        values = new ArrayList<Format>();
    }

    public Format getLabelFormat()
    {
        return label;
    }

    public void setLabelFormat(Format aLabel)
    {
        label = aLabel;
    }

    public Format getValueFormat(final int index)
    {
        // An out-of-range index returns null instead of throwing.
        if (index >= 0 && index < values.size())
        {
            return values.get(index);
        }
        return null;
    }

    public List<Format> getValueFormats()
    {
        return values;
    }

    public void addValueFormat(final Format f)
    {
        values.add(f);
    }
}
