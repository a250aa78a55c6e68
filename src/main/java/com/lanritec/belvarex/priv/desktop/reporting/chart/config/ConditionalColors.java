package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds conditional colors for chart values, series and categories, plus theme palette colors.
 *
 */
public class ConditionalColors
{

  /**
   * Identification text containing copyright attribution.
   */
  public static final String COPYRIGHT = "Copyright (c) 2015  Pegasystems Inc.";

  public static final String VERSION = ModuleVersion.register("$Id: ConditionalColors.java 0 2019-10-10 14:59:44Z - $");

  /**
   * Stores colors for values.
   */
  private List<List<ConditionalColor>> valueColors;

  /**
   * Stores colors for series.
   */
  private List<List<ConditionalColor>> seriesColors;

  /**
   * Stores colors for categories.
   */
  private List<List<ConditionalColor>> categoryColors;

  /**
   * Stores palette colors loaded from the chart theme.
   */
  private List<ConditionalColor> themeColors;

  /**
   * Returns list of theme-based colors from the default FusionCharts theme data page
   * @param tools StreamBuilderToolKit
   * @return List<ConditionalColor>
   */
  public List<ConditionalColor> getThemeColors(StreamBuilderToolKit tools){
      // An empty format name is passed as the formatName parameter when the caller gives none.
      return getThemeColors(tools,"");
  }

  /**
   * Returns list of theme-based colors from the default FusionCharts theme data page
   * @param tools StreamBuilderToolKit
   * @param themeFormat name of theme format
   * @return List<ConditionalColor>
   */
  public List<ConditionalColor> getThemeColors(StreamBuilderToolKit tools, String themeFormat)
  {
    // The palette loads only once, on the first call that finds the cache null or empty; later
    // calls reuse it whatever themeFormat they pass. A theme that yields no colors leaves the list
    // empty, so the next call looks it up again.
    if (null == themeColors || themeColors.isEmpty())
    {
      themeColors = new ArrayList<ConditionalColor>();
      ParameterPage params = new ParameterPage();
      params.putParamValue("formatName", themeFormat);
      ClipboardPage pgTheme = tools.findPage("D_pzFusionChartsThemeDefault", params);
      if(null != pgTheme){
        String strColors = pgTheme.getString(".theme.base.chart.paletteColors");
        // Splitting on a comma with any surrounding whitespace trims each entry, so "a , b,c"
        // gives three colors: a, b and c.
        String[] arrColors = strColors.split("\\s*,\\s*");
        for (String color : arrColors)
        {
            // Palette entries carry only a color, with the first three constructor arguments left
            // null.
            themeColors.add(new ConditionalColor(null,null,null,color));
        }
      }
    }
    return themeColors;
  }

  /**
   * Returns list of value colors.
   */
  public List<List<ConditionalColor>> getValueColors()
  {
    return valueColors;
  }

  /**
   * Sets list of value colors.
   */
  public void setValueColors(List<List<ConditionalColor>> aValueColors)
  {
    this.valueColors = aValueColors;
  }

  /**
   * Returns list of series colors.
   */
  public List<List<ConditionalColor>> getSeriesColors()
  {
    return seriesColors;
  }

  /**
   * Sets list of series colors.
   */
  public void setSeriesColors(List<List<ConditionalColor>> aSeriesColors)
  {
    this.seriesColors = aSeriesColors;
  }

  /**
   * For each ConditionalColor in the list, calls its color method to check for color, until color is found.
   * Returns null if color isn't found for any entry in the list.
   */
  public static String process(List<ConditionalColor> colors, String value) {
      // List order decides the color, because the first entry whose color method returns non-null
      // wins. An empty list returns null.
      for (int i = 0; i < colors.size(); i++) {
          String ret = colors.get(i).color(value);
          if (ret != null) {
              return ret;
          }
      }
      return null;
  }

  /**
   * Returns list of category colors.
   */
  public List<List<ConditionalColor>> getCategoryColors()
  {
    return categoryColors;
  }
  
  /**
   * Sets list of category colors.
   */
  public void setCategoryColors(List<List<ConditionalColor>> aCategoryColors)
  {
    this.categoryColors = aCategoryColors;
  }

}
