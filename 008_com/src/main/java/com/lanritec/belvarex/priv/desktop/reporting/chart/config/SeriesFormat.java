package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * Hierarchical collection of data for a format set of properties, in this case
 * the formatting for a series of values.
 */
public class SeriesFormat {

    private static final String VERSION = ModuleVersion.register("$Id: SeriesFormat.java 153759 2015-09-15 12:45:26Z SamRivera $");

    /**
     * Null until setLabelFormat is called.
     */
    private Format label;
    private List<Format> values = new ArrayList<Format>();

    public Format getLabelFormat() {
        return label;
    }

    public void setLabelFormat(Format label) {
        this.label = label;
    }

    /**
     * Returns null for an index outside the list rather than throwing.
     */
    public Format getValueFormat(int index) {
        if (index < 0 || index >= values.size()) {
            return null;
        }

        return values.get(index);
    }

    /**
     * Returns the live list; additions through it are seen by getValueFormat.
     */
    public List<Format> getValueFormats() {
        return values;
    }

    public void addValueFormat(Format f) {
        this.values.add(f);
    }

}
