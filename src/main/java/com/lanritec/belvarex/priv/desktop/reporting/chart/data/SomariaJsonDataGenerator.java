package com.lanritec.belvarex.priv.desktop.reporting.chart.data;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.desktop.reporting.chart.combine.CategoryOutput;
import com.lanritec.belvarex.priv.desktop.reporting.chart.combine.DimensionOutput;
import com.lanritec.belvarex.priv.desktop.reporting.chart.combine.SeriesOutput;
import com.lanritec.belvarex.priv.desktop.reporting.chart.combine.ValueOutput;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.PublishedInput;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.SomariaPresentation;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;

import java.util.List;

/**
 * <h2>Description</h2> This class implements the data generator for Somaria JSON chart engine.
 *
 */
public class SomariaJsonDataGenerator extends AbstractJsonDataGenerator {

    /** CVS copyright string. */
    public static final String COPYRIGHT = "Copyright (c) 2015  Example Corp.";
    /** CVS version string. */
    public static final String VERSION =
            ModuleVersion.register("$Id: SomariaJsonDataGenerator.java 0 2019-10-10 14:59:44Z - $");

    /**
     * {@inheritDoc}
     */
    @Override
    public final void generate(DimensionOutput out, StreamBuilderToolKit oToolKit) {
        // The published inputs go in their own object, written after whatever the base class
        // produces.
        super.generate(out, oToolKit);
        startObject(null, oToolKit);
        genPublishedInputs(out, oToolKit);
        endObject(oToolKit);
    }

    /**
     * Inner recursive method to generate the dataset for a list of DimensionOutputs
     *
     * @param name The name of the set to generate
     * @param dimensions The data being rendered in the set
     * @param oToolKit
     */
    protected void genDataSet(String name, List<DimensionOutput> dimensions, StreamBuilderToolKit oToolKit) {
        startArray(name, oToolKit);
        for (DimensionOutput dimension : dimensions) {
            genDimension(dimension, oToolKit);
        }
        endArray(oToolKit);
    }

    /**
     * Generates an individual dimension in the data series
     *
     * @param out The dimensional output
     * @param oToolKit
     */
    protected void genDimension(DimensionOutput out, StreamBuilderToolKit oToolKit) {
        startObject(null, oToolKit);
        appendString("title", out.getText(), oToolKit, true);
        genSeries(out, oToolKit);
        List<DimensionOutput> dimensions = out.getDimensions();
        if (!dimensions.isEmpty()) {
            // Child dimensions are nested recursively under childSet, so the output depth follows
            // the depth of the dimension tree.
            genDataSet("childSet", dimensions, oToolKit);
        }
        endObject(oToolKit);
    }

    /**
     * Chain the nested categories beneath each series
     *
     * @param out The dimension for which the series/categories are being rendered
     * @param oToolKit
     */
    protected void genSeries(DimensionOutput out, StreamBuilderToolKit oToolKit) {
        List<List<SeriesOutput>> series = out.getSeries();
        // A dimension with no series, or an empty first series group, writes no series key at all.
        if (series.isEmpty() || series.get(0).isEmpty()) {
            return;
        }
        startArray("series", oToolKit);
        for (SeriesOutput so : series.get(0)) {
            startObject(null, oToolKit);
            appendString("title", so.getText(), oToolKit, true);
            startArray("values", oToolKit);

            List<List<CategoryOutput>> categories = so.getCategoryOutput();
            // Each category becomes an inner array of that category's numeric values, in order;
            // only the first category group is used.
            for (CategoryOutput co : categories.get(0)) {
                startArray(null, oToolKit);
                for (ValueOutput vo : co.getValueOutput()) {
                    appendNumber(null, vo.getValue(), oToolKit);
                }
                endArray(oToolKit);
            }
            endArray(oToolKit);
            endObject(oToolKit);
        }
        endArray(oToolKit);
    }

    /**
     * Generates the published inputs of the Somaria presentation
     *
     * @param dimension The dimension whose configuration is being rendered
     * @param oToolKit
     */
    protected void genPublishedInputs(DimensionOutput dimension, StreamBuilderToolKit oToolKit) {
        // The cast assumes this generator is only used with a SomariaPresentation.
        SomariaPresentation presentation = (SomariaPresentation) dimension.getConfiguration().getPresentation();
        startObject("dataJSON", oToolKit);
        for (PublishedInput publishedInput : presentation.getPublishedInputs()) {
            String name = publishedInput.getName();
            Object value = publishedInput.getValue();
            switch (publishedInput.getType()) {
                // A DATASET input ignores its value and renders the dimension's children under the
                // input's name.
                case DATASET:
                    genDataSet(name, dimension.getDimensions(), oToolKit);
                    break;
                case NUMBER:
                // Colors are written as numbers, so a color input's value must be a Number.
                case COLOR:
                    appendNumber(name, (Number) value, oToolKit);
                    break;
                case BOOLEAN:
                    // Booleans are written as 1 or 0 rather than JSON true or false.
                    appendNumber(name, ((Boolean) value) ? 1 : 0, oToolKit);
                    break;
                default:
                    // Every other input type is written as an unescaped string, so its value must
                    // be a String.
                    appendString(name, (String) value, oToolKit, false);
                    break;
            }
        }
        endObject(oToolKit);
    }

}
