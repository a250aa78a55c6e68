/*
 * Holds the categories one series found in the data and, once fillCategories runs, one list per
 * category location that lines up with the dimension's sorted categories. findCategory is called
 * while rows are read. fillCategories comes after sorting and reuses the found entries or inserts
 * empty placeholders for the rest.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.combine;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Configuration.Category;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Configuration.Series;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Configuration.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SeriesOutput extends ItemOutput <Series> {

  private static final String VERSION = ModuleVersion.register("$Id: SeriesOutput.java 151803 2015-09-02 17:01:40Z CaseyExample $"); //$NON-NLS-1$

  private Map <String, CategoryOutput> categoryMap;
  private List <List <CategoryOutput>> categoryOutput;

  public SeriesOutput () {
    categoryMap = new HashMap <String, CategoryOutput> ();
    categoryOutput = new ArrayList <List <CategoryOutput>> ();
  }

  /**
   * Keyed on the text as passed, not on getText after setText; order is the number of entries
   * before insertion.
   */
  public CategoryOutput findCategory (String text, Category config) {
    if (!categoryMap.containsKey(text)) {
      CategoryOutput so = new CategoryOutput();
      so.setConfig(config);
      so.setText(text);
      so.setOrder(categoryMap.size());
      categoryMap.put(text, so);
    }
    return categoryMap.get(text);
  }

  /**
   * Lists are appended to and never cleared here, so each sorted list should be passed once. A
   * category this series lacks gets a placeholder that copies its config, order and text, with one
   * value per configured Value, set to 0 only when empty values count as zero.
   */
  public void fillCategories (List <CategoryOutput> categories) {
    CategoryOutput c;
    ValueOutput vo;
    List <CategoryOutput> cl;
    List <Value> vl = (getConfig() == null ? null : getConfig().getValues());
    for (int i=0; i<categories.size(); i++) {
      c = categories.get(i);
      int index = c.getConfig().getLocation();
      // A location must be at most one past the last, since only one list is added per category.
      if (index > categoryOutput.size() - 1)
        categoryOutput.add(new ArrayList <CategoryOutput> ());
      cl = categoryOutput.get(index);
      if (categoryMap.containsKey(c.getText())) {
        cl.add(categoryMap.get(c.getText()));
      }
      else {
        CategoryOutput temp = new CategoryOutput();
        temp.setConfig(c.getConfig());
        temp.setOrder(c.getOrder());
        temp.setText(c.getText());
        if (vl != null) {
          for (int v=0; v<vl.size(); v++) {
            Value vv = vl.get(v);
            vo = temp.findValue(v, vv);
            if (vv.isTreatEmptyAsZero()) {
              vo.setValue(0);
            }
          }
        }
        cl.add(temp);
      }
    }
  }

  /**
   * @return the categoryOutput
   */
  public List <List <CategoryOutput>> getCategoryOutput () {
    return categoryOutput;
  }

}
