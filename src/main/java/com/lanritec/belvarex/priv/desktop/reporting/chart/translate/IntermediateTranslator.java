/*
 * Writes the combined chart output tree into an Embed-ChartResults clipboard page. translate()
 * checks the page class, clears old categories, series and dimensions, records the source parent
 * page and hands off to translateDimension(). translateDimension() fills category values, one
 * .pySeriesN list per series plane with .pxResults rows, and then recurses into child dimensions
 * under .pyDimensions. Along the way each output object gets setRow and setProperty links back to
 * the clipboard page and property it was written to.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.translate;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.desktop.reporting.chart.ChartUtility;
import com.lanritec.belvarex.priv.desktop.reporting.chart.combine.CategoryOutput;
import com.lanritec.belvarex.priv.desktop.reporting.chart.combine.DimensionOutput;
import com.lanritec.belvarex.priv.desktop.reporting.chart.combine.SeriesOutput;
import com.lanritec.belvarex.priv.desktop.reporting.chart.combine.ValueOutput;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Configuration;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.List;

/**
 * translate combined dimension output to prpc summary structure
 */
public class IntermediateTranslator {

    public static final String COPYRIGHT = "Copyright (c) 2015  Example Company";

    public static final String VERSION = ModuleVersion.register("$Id: IntermediateTranslator.java 0 2019-10-10 14:59:44Z - $");

    private final static LogHelper oLog = new LogHelper(IntermediateTranslator.class);

    public ClipboardPage translate(DimensionOutput combined, ClipboardPage output,ClipboardPage dataParent) {
        // Any other class stops translation with a PRRuntimeException naming both the expected and
        // the actual class.
        if (!output.getString(".pxObjClass").equals("Embed-ChartResults")) {
            throw new PRRuntimeException("invalid class for combined output expected <Embed-ChartResults>" + " actual <" + output.getString(".pxObjClass")
                    + ">");
        }

        output.remove(".pyCategories");
        output.remove(".pySeries1");
        // Lists .pySeries2 up to one per series plane are cleared here, and .pySeries1 is cleared
        // even when there are no planes; e.g. three planes clear .pySeries1, .pySeries2 and
        // .pySeries3.
        for (int i = 2; i <= combined.getSeries().size(); i++) {
            output.remove(".pySeries" + i);
        }
        output.remove(".pyDimensions");
        // A null dataParent records an empty reference.
        output.putString(".pySourceParentPage", dataParent == null? "": dataParent.getReference());
        translateDimension(combined, output);
        return output;
    }

    /**
     * translate one dimension
     * 
     * @param dimension
     *            combined output model
     * @param dimensionPage
     *            clipboard output
     */
    public void translateDimension(DimensionOutput dimension, ClipboardPage dimensionPage) {
        List<List<CategoryOutput>> categoryListList = dimension.getCategories();
        // Categories are written only from the first category plane, and only when that plane has
        // at least one entry.
        if (!categoryListList.isEmpty() && !categoryListList.get(0).isEmpty()) {
            List<CategoryOutput> categoryList = categoryListList.get(0);
            CategoryOutput firstCategory = categoryList.get(0);
            ClipboardProperty categoryPages = dimensionPage.getProperty(".pyCategories");
            // All categories share the first page of .pyCategories, stored as successive values of
            // one property.
            ClipboardPage categoryPage = categoryPages.getPageValue(1);
            // The property name comes from the first category's data type, e.g. a DATE category
            // writes into .pySummaryDate.
            String prop = propertyForItem(firstCategory.getConfig());
            ClipboardProperty categoryValues = categoryPage.getProperty(prop);
            categoryPage.putString(".pxObjClass", "@baseclass");
            categoryPage.putString(".pyDescription", prop);

            for (CategoryOutput category : categoryList) {
                categoryValues.add(category.getText());
                // After each add, the value at index size() is the one just added, so each
                // category links to its own value.
                category.setProperty(categoryValues.getPropertyValue(categoryValues.size()));
                category.setRow(categoryPage);
            }
        }
        List<List<SeriesOutput>> seriesListList = dimension.getSeries();
        // for each series plane
        for (int i = 0; i < seriesListList.size(); i++) {
            // Plane i, counted from zero, goes to .pySeries(i+1), matching the names cleared in
            // translate().
            ClipboardProperty seriesPages = dimensionPage.getProperty(".pySeries" + (i + 1));
            List<SeriesOutput> seriesList = seriesListList.get(i);
            // for each series in plane
            for (SeriesOutput seriesOutput : seriesList) {
                ClipboardPage seriesPage = seriesPages.getPageValue(-1);
                seriesPage.putString(".pxObjClass", dimension.getConfiguration().getDataClassName());
                String seriesText = seriesOutput.getText();
                // load pySummaryText only for a constant value series
                if (seriesOutput.getConfig().isConstantValue()) {
                    ClipboardProperty seriesTextProp = seriesPage.getProperty(".pySummaryText");
                    seriesTextProp.add(seriesText);
                }

                // describe the series
                seriesOutput.setRow(seriesPage);
                ClipboardProperty seriesTextProp = seriesPage.getProperty(".pyDescription");
                seriesOutput.setProperty(seriesTextProp);
                seriesTextProp.setValue(seriesText);
                seriesPage.putString(".pxTrackingIndex", seriesOutput.getConfig().getTrackingIndex() + "");
                seriesPage.putString(".pyTemplateDisplayText", seriesOutput.getConfig().getDisplayAs());
                // results may not exist for a series
                if (seriesOutput.getCategoryOutput().isEmpty()) {
                    continue;
                }
                ClipboardProperty categoryPageList = seriesPage.getProperty(".pxResults");
                // for each category in the first category plane
                for (CategoryOutput categoryOutput : seriesOutput.getCategoryOutput().get(0)) {
                    ClipboardPage categoryPage = categoryPageList.getPageValue(-1);
                    categoryOutput.setRow(categoryPage);
                    // Category output comprises a single item row
                    categoryPage.putString(".pxObjClass", dimension.getConfiguration().getDataClassName());
                    if (!seriesOutput.getConfig().isConstantValue()) {
                        ChartUtility.setDataValue(categoryPage, seriesOutput.getConfig().getValueProperty(), seriesText);
                    }
                    if (!categoryOutput.getConfig().isConstantValue()) {
                        ChartUtility.setDataValue(categoryPage, categoryOutput.getConfig().getValueProperty(), categoryOutput.getText());
                    }
                    // for each value - only when VALUEs exist - i.e. Don't create empty results
                    for (ValueOutput valueOutput : categoryOutput.getValueOutput()) {
                        valueOutput.setRow(categoryPage);
                        // skip null values
                        if(valueOutput.getValue() != null)
                          ChartUtility.setDataValue(categoryPage, valueOutput.getConfig().getValueProperty(), valueOutput.getValue().toString());
                    }
                }
            }
        }
        List<DimensionOutput> childDimensions = dimension.getDimensions();
        if (!childDimensions.isEmpty()) {
            ClipboardProperty childDimensionPages = dimensionPage.getProperty(".pyDimensions");
            // for each dimension
            for (DimensionOutput childDimension : childDimensions) {
                ClipboardPage childDimensionPage = childDimensionPages.getPageValue(-1);
                // Child dimension pages take the parent configuration's data class name, then the
                // child is translated recursively onto its own page.
                childDimensionPage.putString(".pxObjClass", dimension.getConfiguration().getDataClassName());
                childDimension.setRow(childDimensionPage);
                ClipboardProperty dimensionTextProp = childDimensionPage.getProperty(".pyDescription");
                childDimension.setProperty(dimensionTextProp);
                dimensionTextProp.setValue(childDimension.getText());
                translateDimension(childDimension, childDimensionPage);
            }
        }
    }

    /**
     * query datatype of DataItem
     * 
     * @param co
     *            configuration of the item
     * @return clipboard property name
     */
    private String propertyForItem(Configuration.DataItem co) {
        // Example: an INTEGER item maps to .pySummaryCount and a DOUBLE item to .pySummaryAverage.
        switch (co.getDataType()) {
        case DATE:
            return ".pySummaryDate";
        case DATETIME:
            return ".pySummaryDateTime";
        case TIME:
            return ".pySummaryTime";
        case DOUBLE:
            return ".pySummaryAverage";
        case INTEGER:
            return ".pySummaryCount";
        case TRUEFALSE:
            return ".pySummaryBoolean";
        // Unknown data types fall through to the TEXT case and use .pySummaryText.
        default:
        case TEXT:
            return ".pySummaryText";
        }
    }

}
