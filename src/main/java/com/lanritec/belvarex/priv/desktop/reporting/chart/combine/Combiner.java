/*
 * Groups chart rows into a DimensionOutput tree. The data may be a single page or a page list, and
 * both are read through one iterator shape. With nested dimensions configured, each row goes to
 * every matching child output at every nesting level. Within an output, each row adds to one value
 * per series, category and configured value. After all rows are read, sortAndFill runs on the
 * outputs that were filled, parents before children.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.combine;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Configuration;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Configuration.Category;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Configuration.DataItem;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Configuration.Dimension;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Configuration.Series;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Configuration.Value;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Iterator;
import java.util.List;

/**
 *
 * The Combiner's purpose is to set up all the data structures needed for
 * reducing the data into dimensions, series, categories, and value output.
 * Non-uniform series get a separate series output for every category.
 *
 * All the data is allocated to the dimensions, series, categories, and values here.
 * The actual generation of the chart data is left to the data generators.
 *
 */
public class Combiner {

    public static final String COPYRIGHT = "Copyright (c) 2015  Acme Corp";
    public final static String VERSION = ModuleVersion.register("$Id: Combiner.java 0 2019-10-10 14:59:43Z - $");
    private final static LogHelper oLog = new LogHelper(Combiner.class);
    /**
     * Joins series text and category text into the key of a non-uniform series. For example,
     * "East" and "Q1" give "East::@::Q1".
     */
    public final static String NON_UNIFORM_DECORATION = "::@::";
    /**
     * Stands in for blank series or category text, so blank rows still form a labelled group.
     */
    public final static String EMPTY_VALUE = "pxChartEmptyLabel";

    /**
     * A constant item uses its value property string as the value itself instead of reading that
     * property from the row.
     */
    private String getString(ClipboardPage cpRow, DataItem di) {
        return di.isConstantValue() ? di.getValueProperty() : cpRow.getString(di.getValueProperty());
    }

    /**
     * Iterates through the data and populates the dimension outputs dimensions, series, categories, and value output. No data
     * generation is done. Only the structures are created here. Data is never overwritten but always added to the structures.
     *
     * @param config chart configuration
     * @param data a page or a list of pages
     * @return the combined output
     */
    public DimensionOutput combine(Configuration config, ClipboardProperty data) {
        // A single page is read as a one-row data set.
        if (data.isPage()) {
            return combine(config, new PageIterator(data));
        } else {
            // data is a clipboard list
            return combine(config, new PageListIterator(data));
        }
    }

    public DimensionOutput combine(Configuration config, ClipboardPage data) {
        return combine(config, new PageIterator(data));
    }

    private DimensionOutput combine(Configuration config, Iterator<ClipboardPage> itR) {
        Dimension dimension = config.getDimension();
        DimensionOutput output = new DimensionOutput(config);
        output.setConfig(dimension);
        // In this branch the root output gets no rows of its own, and only the nested outputs are
        // filled and sorted.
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
     * Recurses depth-first, sorting a parent before its children.
     */
    private void sortAndFillDimensions(List<DimensionOutput> dimensions) {
        for (DimensionOutput output : dimensions) {
            output.sortAndFill();
            if (!output.getDimensions().isEmpty()) {
                sortAndFillDimensions(output.getDimensions());
            }
        }
    }

    /**
     * Sibling dimensions each receive the whole row, and findDimension picks the child output by
     * the row's text for that dimension. So one row counts once at every level of the tree.
     */
    private void combineDimensions(List<Dimension> dimensions, DimensionOutput output, ClipboardPage cpRow) {
        for (Dimension dimension : dimensions) {
            String dimensionText = getString(cpRow, dimension);
            DimensionOutput dimensionOuput = output.findDimension(dimensionText, dimension);
            combineDimension(dimensionOuput, cpRow);
            if (!dimension.getDimensions().isEmpty()) {
                combineDimensions(dimension.getDimensions(), dimensionOuput, cpRow);
            }
        }
    }

    private void combineDimension(DimensionOutput output, ClipboardPage cpRow) {
        List<Series> seriesList = output.getConfig().getSeries();
        List<Category> categoryList = output.getConfig().getCategories();
        for (int ss = 0; ss < seriesList.size(); ++ss) {
            Series series = seriesList.get(ss);
            String seriesText = getString(cpRow, series);
            if (seriesText.isEmpty()) {
                seriesText = EMPTY_VALUE;
            }
            SeriesOutput so = null;
            // A uniform series is resolved once per row. A non-uniform one is resolved per
            // category below, because its key includes the category text.
            if (series.isUniform()) {
                so = output.findSeries(seriesText, series);
            }


            for (int c = 0; c < categoryList.size(); ++c) {
                Category category = categoryList.get(c);

                /* get category label */
                String categoryText = getString(cpRow, category);
                if (categoryText.isEmpty()) {
                    categoryText = EMPTY_VALUE;
                }
                // The row text is swapped for the text held by the dimension's category output.
                // That text then keys both the series' category and the non-uniform series name.
                categoryText = output.findCategory(categoryText, category).getText();
                if (series.isNonUniform()) {
                    so = output.findSeries(seriesText + NON_UNIFORM_DECORATION + categoryText, series);
                }

                /* find category output */
                CategoryOutput sco = so.findCategory(categoryText, category);
                List<Value> valueList = series.getValues();

                for (int v = 0; v < valueList.size(); ++v) {
                    Value value = valueList.get(v);

                    // v starts at 0 and rises by one, which meets findValue's requirement that
                    // indices arrive without gaps.
                    ValueOutput vo = sco.findValue(v, value);
                    String valueText = getString(cpRow, value);

                    // Each row's value is added into the existing output and never replaces it.
                    vo.combineValue(valueText);
                }
            }
        }
    }

    /**
     * Turns each list element into its page value, and remove is passed through to the list
     * iterator.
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

    /**
     * Yields its single page exactly once. The more flag ends iteration after the first next call.
     */
    private class PageIterator implements Iterator<ClipboardPage> {

        private final ClipboardPage pg;
        private boolean more = true;

        public PageIterator(ClipboardPage page) {
            pg = page;
        }

        public PageIterator(ClipboardProperty pageProp) {
            pg = pageProp.getPageValue();
        }

        public boolean hasNext() {
            return more;
        }

        public ClipboardPage next() {
            more = false;
            return pg;
        }

        public void remove() {
            // A single page cannot be removed from its data, so removal is rejected.
            throw new UnsupportedOperationException("remove is not supported");
        }
    }
}
