package com.lanritec.belvarex.priv.desktop.reporting.chart.data;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.desktop.reporting.chart.combine.DimensionOutput;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;

/**
 * Generates the chart data after the chart's dataset has been retrieved by the specified library.
 * 
 */
public interface DataGenerator {
    String VERSION = ModuleVersion.register("$Id: DataGenerator.java 151047 2015-08-28 10:59:56Z SamPorter $");

    /**
     * Generates the chart data based on the output from a library dataset populator.
     * @param aOut The output of a tabular data processor that applies the configuration options on the retrieved dataset.
     * @param aTools The Stream Buffer Toolkit associated with the action; used to output the generated data.
     */
    void generate(DimensionOutput aOut, StreamBuilderToolKit aTools);

}
