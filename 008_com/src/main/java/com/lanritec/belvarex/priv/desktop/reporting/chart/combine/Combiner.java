/*
 * Groups data rows into a DimensionOutput tree that follows the Configuration: nested dimensions,
 * then series, categories and values. A page input is wrapped in PageIterator, and a page-list
 * property in PageListIterator; a property holding a page also goes to PageIterator. One row loop
 * is chosen depending on whether dimensions exist. The rows are added to the tree through the find
 * methods of each output level, and once every row is in, each node is sorted and filled. An empty
 * series or category text is stored as EMPTY_VALUE.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.combine;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Configuration;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Iterator;
import java.util.List;

public class Combiner {
  private static final String VERSION = ModuleVersion.register("$Id: Combiner.java 187908 2016-04-15 13:49:19Z CaseyWren $");
  private static final LogHelper oLog = new LogHelper(Combiner.class);
  /**
   * Joins series text and category text for a non-uniform series, giving each category its own
   * series, for example "A::@::Q1".
   */
  public static final String NON_UNIFORM_DECORATION = "::@::";
  public static final String EMPTY_VALUE = "pxChartEmptyLabel";

  public Combiner() {
  }

  /**
   * A constant data item holds its literal in the value property; otherwise that property names
   * the row field to read.
   */
  private String getString(ClipboardPage cpRow, Configuration.DataItem di) {
    return di.isConstantValue() ? di.getValueProperty() : cpRow.getString(di.getValueProperty());
  }

  public DimensionOutput combine(Configuration config, ClipboardProperty data) {
    if (data.isPage()) {
      return combine(config, new PageIterator(this, data));
    } else {
      return combine(config, new PageListIterator(data));
    }
  }

  public DimensionOutput combine(Configuration config, ClipboardPage data) {
    return combine(config, new PageIterator(this, data));
  }

  private DimensionOutput combine(Configuration config, Iterator<ClipboardPage> itR) {
    Configuration.Dimension dimension = config.getDimension();
    DimensionOutput output = new DimensionOutput(config);
    output.setConfig(dimension);
    // With nested dimensions, rows go into the dimension children. Without them, rows go straight
    // into the top output.
    if (!dimension.getDimensions().isEmpty()) {
      while (itR.hasNext()) {
        ClipboardPage cpRow = itR.next();
        combineDimensions(dimension.getDimensions(), output, cpRow);
      }
      sortAndFillDimensions(output.getDimensions());
    } else {
      while (itR.hasNext()) {
        ClipboardPage cpRow = itR.next();
        combineDimension(output, cpRow);
      }
      output.sortAndFill();
    }
    return output;
  }

  /**
   * The recursion follows the dimension nesting, so every level below the top is sorted and
   * filled.
   */
  private void sortAndFillDimensions(List<DimensionOutput> dimensions) {
    for (DimensionOutput output : dimensions) {
      output.sortAndFill();
      if (!output.getDimensions().isEmpty()) {
        sortAndFillDimensions(output.getDimensions());
      }
    }
  }

  private void combineDimensions(List<Configuration.Dimension> dimensions, DimensionOutput output, ClipboardPage cpRow) {
    for (Configuration.Dimension dimension : dimensions) {
      String dimensionText = getString(cpRow, dimension);
      DimensionOutput dimensionOuput = output.findDimension(dimensionText, dimension);
      // Each row is combined into this level's node before descending, so a parent node holds the
      // rows of all its children.
      combineDimension(dimensionOuput, cpRow);
      if (!dimension.getDimensions().isEmpty()) {
        combineDimensions(dimension.getDimensions(), dimensionOuput, cpRow);
      }
    }
  }

  private void combineDimension(DimensionOutput output, ClipboardPage cpRow) {
    List<Configuration.Series> seriesList = output.getConfig().getSeries();
    List<Configuration.Category> categoryList = output.getConfig().getCategories();
    for (int ss = 0; ss < seriesList.size(); ss++) {
      Configuration.Series series = seriesList.get(ss);
      String seriesText = getString(cpRow, series);
      if (seriesText.isEmpty()) {
        seriesText = Combiner.EMPTY_VALUE;
      }
      SeriesOutput so = null;

      if (series.isUniform()) {
        so = output.findSeries(seriesText, series);
      }

      for (int c = 0; c < categoryList.size(); c++) {
        Configuration.Category category = categoryList.get(c);

        String categoryText = getString(cpRow, category);
        if (categoryText.isEmpty()) {
          categoryText = Combiner.EMPTY_VALUE;
        }

        // Later lookups use the text of the category output, not the raw row text.
        categoryText = output.findCategory(categoryText, category).getText();
        if (series.isNonUniform()) {
          so = output.findSeries(seriesText + NON_UNIFORM_DECORATION + categoryText, series);
        }

        CategoryOutput sco = so.findCategory(categoryText, category);

        List<Configuration.Value> valueList = series.getValues();
        for (int v = 0; v < valueList.size(); v++) {
          Configuration.Value value = valueList.get(v);

          // Value outputs are kept by position in the series' value list; v rises from 0, so each
          // new index fills the next slot.
          ValueOutput vo = sco.findValue(v, value);

          String valueText = getString(cpRow, value);
          vo.combineValue(valueText);
        }
      }
    }
  }

  /**
   * Turns a page-list property into an iterator of its pages; remove goes to the underlying
   * property iterator.
   */
  private class PageListIterator implements Iterator<ClipboardPage> {
    private final Iterator<ClipboardProperty> itr;

    public PageListIterator(ClipboardProperty pl) {
      itr = pl.iterator();
    }

    public boolean hasNext() {
      return itr.hasNext();
    }

    public ClipboardPage next() {
      return itr.next().getPageValue();
    }

    public void remove() {
      itr.remove();
    }
  }
}
