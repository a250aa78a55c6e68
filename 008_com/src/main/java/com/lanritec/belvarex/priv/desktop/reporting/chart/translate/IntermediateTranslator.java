/*
 * Writes a tree of DimensionOutput results onto an Embed-ChartResults clipboard page. translate
 * clears earlier results and records the source page reference, then translateDimension
 * recursively writes the category texts into .pyCategories, one .pySeriesN page list per series
 * level, one .pxResults page per category under each series page, and child dimensions under
 * .pyDimensions. As each page or property is written, it is handed back to its output object
 * through setRow or setProperty, which ties the output model to its clipboard locations.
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
 * Converts the combined output to the intermediate format held on an Embed-ChartResults page, with one
 * level of results pages per dimension.
 * 
 */
public class IntermediateTranslator
{
    private static final String VERSION = ModuleVersion.register("$Id: IntermediateTranslator.java 190987 2016-05-04 18:49:11Z MichaelInman $");

    private static final LogHelper oLog = new LogHelper(IntermediateTranslator.class);

    /**
     * Translate the combined output set to intermediate format
     * @param root the combined output defining the dimension
     * @param output the page template to hold the translated output
     * @param dataParent the original data parent page
     * @return the translated data value
     */
    public ClipboardPage translate(DimensionOutput root, ClipboardPage output, ClipboardPage dataParent)
    {
        // The class must match exactly; on a mismatch the call throws before the page is changed.
        if ( !output.getString(".pxObjClass").equals("Embed-ChartResults") )
        {
            throw new PRRuntimeException("invalid class for combined output expected <Embed-ChartResults> actual <" + output.getString(".pxObjClass") + ">");
        }
        // .pySeries1 is always removed, and .pySeries2 through .pySeriesN are removed for N series
        // levels in root, so three levels clear .pySeries1 to .pySeries3.
        output.remove(".pyCategories");
        output.remove(".pySeries1");
        for ( int i = 2; i <= root.getSeries().size(); i++ )
        {
            output.remove(".pySeries" + i);
        }
        output.remove(".pyDimensions");
        // A null data parent is recorded as an empty reference.
        output.putString(".pySourceParentPage", (dataParent == null) ? "" : dataParent.getReference());
        translateDimension(root, output);

        return output;
    }

    public void translateDimension(DimensionOutput dimension, ClipboardPage dimensionPage)
    {
        List<List<CategoryOutput>> categoryListList = dimension.getCategories();

        // Only the first category level is written, and only when it holds at least one category.
        if ( !categoryListList.isEmpty() && !categoryListList.get(0).isEmpty() )
        {
            List<CategoryOutput> categoryList = categoryListList.get(0);
            CategoryOutput firstCategory = categoryList.get(0);
            ClipboardProperty categoryPages = dimensionPage.getProperty(".pyCategories");
            ClipboardPage categoryPage = categoryPages.getPageValue(1); // will auto-create child page
            // All category texts go into one list property on a single page; the first category's
            // data type picks its name, such as .pySummaryCount for INTEGER.
            String prop = propertyForItem(firstCategory.getConfig()); // we can just check the first item

            ClipboardProperty categoryValues = categoryPage.getProperty(prop);
            categoryPage.putString(".pxObjClass", "@baseclass"); // todo use the configured class instead of hardcode the category to the data class
            categoryPage.putString(".pyDescription", prop);

            for ( CategoryOutput category : categoryList )
            {
                categoryValues.add(category.getText());

                // After the add, the new text is the last element, and the index is 1-based, so
                // the third category gets getPropertyValue(3); each category also gets the shared
                // category page as its row.
                category.setProperty(categoryValues.getPropertyValue(categoryValues.size()));
                category.setRow(categoryPage);
            }
        }
        List<List<SeriesOutput>> seriesListList = dimension.getSeries();

        // Series level i is written to .pySeries(i + 1), so level 0 goes to .pySeries1.
        for ( int i = 0; i < seriesListList.size(); i++ )
        {
            ClipboardProperty seriesPages = dimensionPage.getProperty(".pySeries" + (i + 1));
            List<SeriesOutput> seriesList = seriesListList.get(i);

            for ( SeriesOutput seriesOutput : seriesList )
            {
                ClipboardPage seriesPage = seriesPages.getPageValue(-1); // appends a new page
                seriesPage.putString(".pxObjClass", dimension.getConfiguration().getDataClassName());

                String seriesText = seriesOutput.getText();

                // Constant series also keep their text in the .pySummaryText list, on top of the
                // .pyDescription set below.
                if ( seriesOutput.getConfig().isConstantValue() )
                {
                    ClipboardProperty seriesTextProp = seriesPage.getProperty(".pySummaryText");
                    seriesTextProp.add(seriesText);
                }
                seriesOutput.setRow(seriesPage);

                ClipboardProperty seriesTextProp = seriesPage.getProperty(".pyDescription");
                seriesOutput.setProperty(seriesTextProp);
                seriesTextProp.setValue(seriesText);
                // The tracking index is stored as text through string concatenation.
                seriesPage.putString(".pxTrackingIndex", seriesOutput.getConfig().getTrackingIndex()+"");
                seriesPage.putString(".pyTemplateDisplayText", seriesOutput.getConfig().getDisplayAs());

                if ( seriesOutput.getCategoryOutput().isEmpty() )
                {
                    continue; // no categories for this series
                }
                ClipboardProperty categoryPageList = seriesPage.getProperty(".pxResults");

                // Only the series' first category level becomes .pxResults pages; a series with no
                // category levels keeps just its own page.
                for ( CategoryOutput categoryOutput : seriesOutput.getCategoryOutput().get(0) )
                {
                    ClipboardPage categoryPage = categoryPageList.getPageValue(-1);
                    categoryOutput.setRow(categoryPage);
                    categoryPage.putString(".pxObjClass", dimension.getConfiguration().getDataClassName());

                    // Non-constant series and categories write their text onto each results page
                    // under their value property, so every row carries its own series and category
                    // keys.
                    if ( !seriesOutput.getConfig().isConstantValue() )
                    {
                        // assume that the series value property expresses the relation to the category page
                        ChartUtility.setDataValue(categoryPage, seriesOutput.getConfig().getValueProperty(), seriesText);
                    }

                    if ( !categoryOutput.getConfig().isConstantValue() )
                    {
                        // assume that the category value property expresses the relation to the category page
                        ChartUtility.setDataValue(categoryPage, categoryOutput.getConfig().getValueProperty(), categoryOutput.getText());
                    }

                    for ( ValueOutput valueOutput : categoryOutput.getValueOutput() )
                    {
                        valueOutput.setRow(categoryPage);

                        // Null values are skipped and leave the property unset; all other values
                        // are written in their toString form.
                        if ( valueOutput.getValue() != null )
                        {
                            ChartUtility.setDataValue(categoryPage, valueOutput.getConfig().getValueProperty(), valueOutput.getValue().toString());
                        }
                    }
                }
            }
        }
        // Each child dimension gets a page with the parent's data class and its own description,
        // and the same layout is then written into it recursively.
        List<DimensionOutput> childDimensions = dimension.getDimensions();

        if ( !childDimensions.isEmpty() )
        {
            ClipboardProperty childDimensionPages = dimensionPage.getProperty(".pyDimensions");

            for ( DimensionOutput childDimension : childDimensions )
            {
                ClipboardPage childDimensionPage = childDimensionPages.getPageValue(-1);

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
     * Maps a data type to the summary list property that holds category texts; any type not listed
     * falls back to .pySummaryText.
     */
    private String propertyForItem(Configuration.DataItem co)
    {
        switch ( co.getDataType() )
        {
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

            default:
                return ".pySummaryText";
        }
    }
    
}
