/*
 * Base chart settings shared by the more specific presentation classes: title, series and category
 * formats, colors, legend, annotations, tooltip and theme names. Most members are plain accessors.
 * The list getters return the internal lists themselves, so callers that change them change this
 * object. setBackgroundColor also keeps backgroundAlpha in step with whether a color is present,
 * and getThemeNamesAsString joins the theme list with commas.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Parent for all the presentation type settings for a chart.
 */
public class Presentation {

    private static final String VERSION = ModuleVersion.register("$Id: Presentation.java 183591 2016-03-24 11:16:41Z JordanBlake $");

    private Title title;

    /**
     * Indexed by series position and filled through addSeriesFormat; getSeriesFormat returns null
     * for an index outside the list, not an exception.
     */
    private List<SeriesFormat> seriesFormats = new ArrayList<SeriesFormat>();
    private List<Format> categoryFormat = new ArrayList<Format>();

    // List of 1 or more thresholds for each bar/bullet
    private List<List<Threshold>> thresholdColors;
    /**
     * Starts non-null, but setConditionalColors can replace it with null.
     */
    private ConditionalColors conditionalColors = new ConditionalColors();
    private boolean tooltipsEnabled;
    private Legend legend;
    private Annotations annotations;

    private String backgroundColor;

    private List<String> paletteColors = new ArrayList<>();

    //Keep alpha and background color separated
    private int backgroundAlpha = 0;

    /**
     * Borders are off until setBorderEnabled(true) is called.
     */
    private boolean borderEnabled = false;

    private boolean hoverHighlighting;

    //Keep font size of value labels
    private int valueFontSize = 12;

    private String valueFontColor;

    private List<String> themeNames = new ArrayList<String>();

    private boolean isSingleSeries;

    private Tooltip tooltip;

    private String themeFormat;

    public Presentation()
    {
    }

    public String getThemeFormat()
    {
        return this.themeFormat;
    }

    public void setThemeFormat(String themeFormat)
    {
        this.themeFormat = themeFormat;
    }

    public Tooltip getTooltip()
    {
        return this.tooltip;
    }

    public void setTooltip(Tooltip tooltip)
    {
        this.tooltip = tooltip;
    }

    public Title getTitle()
    {
        return title;
    }

    public void setTitle(Title title)
    {
        this.title = title;
    }

    public boolean isSingleSeries()
    {
        return this.isSingleSeries;
    }

    public void setSingleSeries(boolean singleSeries)
    {
        this.isSingleSeries = singleSeries;
    }

    public boolean isHoverHighlighting()
    {
        return this.hoverHighlighting;
    }

    public void setHoverHighlighting(boolean hoverHighlighting)
    {
        this.hoverHighlighting = hoverHighlighting;
    }

    public void setBackgroundAlpha(int alpha)
    {
        this.backgroundAlpha = alpha;
    }

    public int getBackgroundAlpha()
    {
        return backgroundAlpha;
    }

    /**
     * Example: with alpha 40, setting "#fff" keeps 40. Setting null then resets alpha to 0, and
     * setting "#000" after that raises it to 100. An explicit alpha of 0 is therefore overwritten
     * by the next non-null color.
     */
    public void setBackgroundColor(String color)
    {
        this.backgroundColor = color;
        //Clear alpha without a color, otherwise set it if it hasn't already been set
        if (color == null) {
            setBackgroundAlpha(0);
        } else if (getBackgroundAlpha() == 0) {
            setBackgroundAlpha(100);
        }
    }

    public String getBackgroundColor()
    {
        return backgroundColor;
    }

    public void addPaletteColor(String color)
    {
        paletteColors.add(color);
    }

    /**
     * Returns the live list, so colors added through it also show up here.
     */
    public List<String> getPaletteColors()
    {
        return paletteColors;
    }

    public void addSeriesFormat(SeriesFormat sf)
    {
        this.seriesFormats.add(sf);
    }

    /**
     * The index check returns null for negative or too-large indexes instead of letting List.get
     * throw.
     */
    public SeriesFormat getSeriesFormat(int index)
    {
        if (index < 0 || index >= seriesFormats.size()) {
            return null;
        }

        return seriesFormats.get(index);
    }

    public List<SeriesFormat> getSeriesFormats() {
        return seriesFormats;
    }

    public void addCategoryFormat(Format sf)
    {
        categoryFormat.add(sf);
    }

    /**
     * Same bounds rule as getSeriesFormat: any index outside the list yields null.
     */
    public Format getCategoryFormat(int index)
    {
        if (index < 0 || index >= categoryFormat.size()) {
            return null;
        }

        return categoryFormat.get(index);
    }

    public List<Format> getCategoryFormats() {
        return categoryFormat;
    }

    public ConditionalColors getConditionalColors()
    {
        return conditionalColors;
    }

    public void setConditionalColors(ConditionalColors aConditionalColors)
    {
        conditionalColors = aConditionalColors;
    }

    public boolean isTooltipsEnabled()
    {
        return tooltipsEnabled;
    }

    public void setTooltipsEnabled(boolean aTooltips)
    {
        this.tooltipsEnabled = aTooltips;
    }

    public Legend getLegend()
    {
        return legend;
    }

    public void setLegend(Legend aLegend)
    {
        legend = aLegend;
    }

    public Annotations getAnnotations()
    {
        return annotations;
    }

    public void setAnnotations(Annotations aAnnotations)
    {
        annotations = aAnnotations;
    }

    public List<List<Threshold>> getThresholdColors()
    {
        return thresholdColors;
    }

    public void setThresholdColors(List<List<Threshold>> aThresholdColors)
    {
        thresholdColors = aThresholdColors;
    }

    public boolean isBorderEnabled()
    {
        return borderEnabled;
    }

    public void setBorderEnabled(boolean aBorderEnabled)
    {
        this.borderEnabled = aBorderEnabled;
    }

    public int getValueFontSize()
    {
        return valueFontSize;
    }

    public void setValueFontSize(int fontSize)
    {
        this.valueFontSize = fontSize;
    }

    public String getValueFontColor()
    {
        return valueFontColor;
    }

    public void setValueFontColor(String valueFontColor)
    {
        this.valueFontColor = valueFontColor;
    }

    public List<String> getThemeNames()
    {
        return themeNames;
    }

    /**
     * Puts a comma only between names, so ["a","b"] gives "a,b", one name gives it alone, and an
     * empty list gives "".
     */
    public String getThemeNamesAsString()
    {
      StringBuilder theme = new StringBuilder();
      for (Iterator<String> themes = this.themeNames.iterator(); themes.hasNext();)
      {
        theme.append(themes.next());
        if (themes.hasNext())
        {
          theme.append(',');
        }
      }
      return theme.toString();
    }

    public void addThemeName(String themeName)
    {
        themeNames.add(themeName);
    }

}
