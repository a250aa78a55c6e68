package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This is the base class which defines all the presentation properties and formatting information.
 */
public class Presentation
{

    public static final String COPYRIGHT =
        "Copyright (c) 2015  Example Corp.";

    /**
     * VERSION.
     */
    public static final String VERSION = ModuleVersion.register("$Id: Presentation.java 0 2019-10-10 14:59:44Z - $");

    /**
     * Title of the chart.
     */
    private Title title;

    /**
     * Properties related to the series (color etc.)
     */
    private List<SeriesFormat> seriesFormats;

    /**
     * List of format objects for the category.
     */
    private List<Format> categoryFormat;

    /**
     * Conditional color definitions for the chart.
     */
    private ConditionalColors conditionalColors;

    /**
     * If the tooltips should be enabled or not. Valid values true, false.
     */
    private boolean tooltipsEnabled;

    /**
     * Definition of "legend" for the chart.
     */
    private Legend legend;

    /**
     * Annotations for the chart.
     */
    private Annotations annotations;

    /**
     * Thresholds for the various series.
     */
    private List<List<Threshold>> thresholdColors;

    /**
     * Background color of the chart.
     */
    private String backgroundColor;

    /**
     * List of colors for the data points.
     */
    private List<String> paletteColors;
    /**
     * Alpha channel for background color.
     */
    private int backgroundAlpha;

    /**
     * Whether the border is enabled.
     */
    private boolean borderEnabled;

    /**
     * Highlight category/series when mouse is hovered.
     */
    private boolean hoverHighlighting;

    /**
     * Font size for the values in the chart.
     */
    private int valueFontSize;

    /**
     * Color for the values font.
     */
    private String valueFontColor;

    private Tooltip tooltip;

    private String themeFormat;

    /**
     * Chart themeNames.
     */
    private List<String> themeNames;

    /**
     * Whether the chart renders single series chart or multi series based on data.
     */
    private boolean isSingleSeries;

    public String getThemeFormat() {
        return themeFormat;
    }

    public void setThemeFormat(String themeFormat) {
        this.themeFormat = themeFormat;
    }

    /**
     * Public constructor.
     */
    public Presentation()
    {
        seriesFormats = new ArrayList<SeriesFormat>();
        categoryFormat = new ArrayList<Format>();
        conditionalColors = new ConditionalColors();
        paletteColors = new ArrayList<String>();
        // Alpha runs from 0 to 100, and 0 makes the background fully transparent until a color is
        // set.
        backgroundAlpha = 0; // Transparent background by default
        borderEnabled = false;
        valueFontSize = 12;
        themeNames = new ArrayList<String>();
    }

    public Tooltip getTooltip() {
        return tooltip;
    }

    public void setTooltip(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    public Title getTitle()
    {
        return title;
    }

    public void setTitle(Title aTitle)
    {
        title = aTitle;
    }

    /**
     * @return the isSingleSeries
     */
    public boolean isSingleSeries()
    {
        return isSingleSeries;
    }

    /**
     * @param aIsSingleSeries the isSingleSeries to set
     */
    public void setSingleSeries(boolean aIsSingleSeries)
    {
        isSingleSeries = aIsSingleSeries;
    }

    /**
     * @return the hoverHighlighting
     */
    public boolean isHoverHighlighting()
    {
        return hoverHighlighting;
    }

    /**
     * @param aHoverHighlighting the hoverHighlighting to set
     */
    public void setHoverHighlighting(boolean aHoverHighlighting)
    {
        hoverHighlighting = aHoverHighlighting;
    }

    /**
     * Sets the alpha channel of the chart canvas (e.g. inner plot area)
     *
     * @param alpha integer from 0 to 100.
     */
    public void setBackgroundAlpha(final int alpha)
    {
        // The value is not clamped, so callers must keep it within 0 to 100.
        backgroundAlpha = alpha;
    }

    /**
     * Returns the alpha channel of the chart canvas (e.g. inner plot area)
     *
     * @return integer between 0 and 100.
     */
    public int getBackgroundAlpha()
    {
        return backgroundAlpha;
    }

    /**
     * Set the canvas background color.
     *
     * @param color background color
     */
    public void setBackgroundColor(final String color) {
        // Setting a color also adjusts the alpha. Null forces the alpha to 0. A color set while
        // the alpha is 0 raises it to 100 so the color can be seen. An alpha already above 0, such
        // as 40, is kept.
        backgroundColor = color;
        if (color == null)
        {
            setBackgroundAlpha(0);
        }
        else if (getBackgroundAlpha() == 0)
        {
            setBackgroundAlpha(100);
        }
    }

    /**
     * Get the canvas background color.
     *
     * @return background color
     */
    public String getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Adds a palette color to the pre-defined list of data colors
     *
     * @param color palette color
     *
     */
    public void addPaletteColor(final String color)
    {
        // Null or duplicate colors are appended as given, and the order decides which data point
        // gets which color.
        paletteColors.add(color);
    }

    /**
     * Returns the list of palette colors
     *
     * @return color palette list
     */
    public List<String> getPaletteColors()
    {
        // This returns the live list, not a copy, so changes made by the caller affect this
        // presentation.
        return paletteColors;
    }

    /**
     * Add the series formatting information.
     *
     * @param sf series format
     */
    public void addSeriesFormat(final SeriesFormat sf)
    {
        seriesFormats.add(sf);
    }

    /**
     * Gets a series formatter from the list.
     *
     * @param index index of format
     * @return series formatter null if index is out of bounds
     */
    public SeriesFormat getSeriesFormat(final int index)
    {
        // An out-of-range index, including a negative one, returns null rather than throwing, so
        // callers must handle missing formats.
        if (index >= 0 && index < seriesFormats.size())
        {
            return seriesFormats.get(index);
        }
        return null;
    }

    /**
     * Gets all the series formatters.
     *
     * @return list of series formats
     */
    public List<SeriesFormat> getSeriesFormats()
    {
        return seriesFormats;
    }

    /**
     * Add value Format.
     *
     * @param sf format
     */
    public void addCategoryFormat(final Format sf)
    {
        categoryFormat.add(sf);
    }

    /**
     * Gets a value formatter from the list.
     *
     * @param index index of format
     * @return value formatter null if index is out of bounds
     */
    public Format getCategoryFormat(final int index)
    {
        // This uses the same bounds rule as getSeriesFormat, and indexes past the end yield null.
        if (index >= 0 && index < categoryFormat.size())
        {
            return categoryFormat.get(index);
        }
        return null;
    }

    /**
     * Gets all the value formatters.
     *
     * @return list of value formats
     */
    public List<Format> getCategoryFormats()
    {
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
        tooltipsEnabled = aTooltips;
    }

    public Legend getLegend()
    {
        // The legend, annotations, title and tooltip may all be null because the constructor never
        // creates them.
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
        // The threshold list is nullable and is not initialised in the constructor, unlike the
        // other lists.
        return thresholdColors;
    }

    public void setThresholdColors(List<List<Threshold>> aThresholdColors)
    {
        thresholdColors = aThresholdColors;
    }

    public boolean isBorderEnabled() {
        return borderEnabled;
    }

    public void setBorderEnabled(boolean aBorderEnabled) {
        borderEnabled = aBorderEnabled;
    }

    public int getValueFontSize() {
        return valueFontSize;
    }

    public void setValueFontSize(final int fontSize) {
        valueFontSize = fontSize;
    }

    public String getValueFontColor() {
        return valueFontColor;
    }

    public void setValueFontColor(final String valueFontColor) {
        this.valueFontColor = valueFontColor;
    }

    public List<String> getThemeNames() {
        return themeNames;
    }

    public String getThemeNamesAsString() {
        // Names are joined with commas and no separator follows the last one. For example,
        // ["a","b"] gives "a,b" and an empty list gives "".
        StringBuilder theme = new StringBuilder();
        Iterator<String> themes = themeNames.iterator();
        while (themes.hasNext()) {
            theme.append(themes.next());
            if (themes.hasNext()) {
                  theme.append(',');
            }
        }
        return theme.toString();
    }

    public void addThemeName(final String themeName) {
        themeNames.add(themeName);
    }
}
