/*
 * Keeps the conditional color lists for values, series and categories, plus a theme palette loaded
 * on first request from a data page. The static process method resolves a value against one list
 * by taking the first rule that yields a color.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;

import java.util.ArrayList;
import java.util.List;

public class ConditionalColors {
    private static final String VERSION = ModuleVersion.register("$Id: ConditionalColors.java 151360 2015-08-31 16:24:51Z DevUserAlpha $");
  private List<List<ConditionalColor>> valueColors;
  private List<List<ConditionalColor>> seriesColors;
  private List<List<ConditionalColor>> categoryColors;
  private List<ConditionalColor> themeColors;
  
  public List<ConditionalColor> getThemeColors(StreamBuilderToolKit tools) {
	  // Uses an empty format name.
	  return getThemeColors(tools, "");
  }
  /**
   * Loads only while the cache is null or empty: it queries D_pzFusionChartsThemeDefault with a
   * formatName parameter and splits paletteColors on commas, trimming the whitespace around them,
   * so "A1, B2 ,C3" gives three entries that carry only a color. After that the cached list is
   * returned and themeFormat is ignored; if the page is missing, the list stays empty and the next
   * call tries again.
   */
  public List<ConditionalColor> getThemeColors(StreamBuilderToolKit tools, String themeFormat) {
	  if (null == this.themeColors || this.themeColors.isEmpty()) {
		  this.themeColors = new ArrayList<>();
		  ParameterPage params = new ParameterPage();
		  params.putParamValue("formatName", themeFormat);
		  ClipboardPage pgTheme = tools.findPage("D_pzFusionChartsThemeDefault", params);
		  if (null != pgTheme) {
				String strColors = pgTheme.getString(".theme.base.chart.paletteColors");
				String arrColors[] = strColors.split("\\s*,\\s*");
				for (String color : arrColors)
					this.themeColors.add(new ConditionalColor(null,null,null,color));
		  }
	  }
	  return this.themeColors;
  }
  public List<List<ConditionalColor>> getValueColors() {
    return valueColors;
  }
  public void setValueColors(List<List<ConditionalColor>> aValueColors) {
    this.valueColors = aValueColors;
  }
  public List<List<ConditionalColor>> getSeriesColors() {
    return seriesColors;
  }
  public void setSeriesColors(List<List<ConditionalColor>> aSeriesColors) {
    this.seriesColors = aSeriesColors;
  }
  
  
  /**
   * Order decides the result, because the first non-null color wins; an empty list returns null.
   */
  public static String process(List<ConditionalColor> colors, String value) {
    for (int i = 0; i < colors.size(); i++) {
      String ret= colors.get(i).color(value);
      if (ret != null)
        return ret;
    }
    return null;
  }
public List<List<ConditionalColor>> getCategoryColors() {
	return categoryColors;
}
public void setCategoryColors(List<List<ConditionalColor>> aCategoryColors) {
	this.categoryColors = aCategoryColors;
}
}
