/*
 * Runs the chart pipeline for one request. A report definition first gets its mapping functions
 * reordered, then the configuration page is translated into a Configuration. The virtual option
 * and the simulated flag are stamped onto it, and runtime data is mapped into it. The data rows
 * are then combined into one DimensionOutput tree. That tree is shared by two consumers: the
 * intermediate translator, which writes it to the output page, and a data generator chosen from
 * the configuration. Each collaborator is a final field set once in the constructor, so one engine
 * reuses the same instances across calls.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.desktop.reporting.chart.combine.Combiner;
import com.lanritec.belvarex.priv.desktop.reporting.chart.combine.DimensionOutput;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Configuration;
import com.lanritec.belvarex.priv.desktop.reporting.chart.data.DataGenerator;
import com.lanritec.belvarex.priv.desktop.reporting.chart.data.DataGeneratorFactory;
import com.lanritec.belvarex.priv.desktop.reporting.chart.translate.ConfigurationRuntimeMapper;
import com.lanritec.belvarex.priv.desktop.reporting.chart.translate.ConfigurationTranslator;
import com.lanritec.belvarex.priv.desktop.reporting.chart.translate.ConfigurationTranslatorFactory;
import com.lanritec.belvarex.priv.desktop.reporting.chart.translate.IntermediateTranslator;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;

import java.util.Iterator;

/*
 * Chart pipeline:
 *   configuration page -> ConfigurationTranslator -> Configuration
 *   ConfigurationRuntimeMapper maps runtime data onto the configuration
 *   Combiner combines the data into a DimensionOutput
 *   IntermediateTranslator writes the combined output to the output page
 *   DataGenerator generates the chart data
 */

public class ChartEngine {

    public static final String COPYRIGHT = "Copyright (c) 2015  Acme Corp";
    public static final String VERSION = ModuleVersion.register("$Id: ChartEngine.java 0 2019-10-10 14:59:43Z - $");
    private static final LogHelper oLog = new LogHelper(ChartEngine.class);

    private final ConfigurationTranslatorFactory configIn;
    private final ConfigurationRuntimeMapper mapper;
    private final IntermediateTranslator intermediateOut;
    private final Combiner combiner;
    private final DataGeneratorFactory dataFactory;

    /**
     * The asserts run only when assertions are enabled. Otherwise a null collaborator is accepted
     * here and fails later inside chart.
     */
    public ChartEngine(ConfigurationTranslatorFactory configIn, ConfigurationRuntimeMapper mapper, IntermediateTranslator intermediateOut, Combiner combiner, DataGeneratorFactory datagen) {
        super();
        assert(combiner != null);
        assert(mapper != null);
        assert(configIn != null);
        assert(intermediateOut != null);
        assert(datagen != null);

        this.intermediateOut = intermediateOut;
        this.configIn = configIn;
        this.mapper = mapper;
        this.combiner = combiner;
        this.dataFactory = datagen;
    }


    /**
     * Builds the default collaborators. Supply custom ones through the other constructor.
     */
    public ChartEngine() {
        this(new ConfigurationTranslatorFactory(), new ConfigurationRuntimeMapper(), new IntermediateTranslator(), new Combiner(), new DataGeneratorFactory());
    }

    public void chart(ClipboardPage pgConfig, ClipboardProperty data, ClipboardPage output, StreamBuilderToolKit tools) {
        // Same as the full overload with no virtual option and simulated off.
        chart(pgConfig, data, output, null, false, tools);
    }

    public void chart(ClipboardPage pgConfig, ClipboardProperty data, ClipboardPage output, String runtimeVirtualOption, boolean simulated, StreamBuilderToolKit tools) {

        // Only report definitions get their mapping rewritten; every other config class goes
        // straight to translation.
        if ("Rule-Obj-Report-Definition".equals(pgConfig.getString(".pxObjClass"))) {
            // fill the mapping functions: fields without a function first, then fields with a function
            ClipboardPage cpl = data.getParentPage();
            // The field list is read from the data's parent page, so data must have a parent
            // holding the report definition.
            ClipboardProperty cpField = cpl.getProperty(".pyReportDefinition.pyUI.pyBody.pyUIFields");
            // Mapping subscripts are 1-based, and the counter is shared by both passes. For
            // example, fields A (none), B (SUM), C (none) give pyMapping(1)="", pyMapping(2)="",
            // pyMapping(3)="SUM".
            int i = 1;
            Iterator<ClipboardProperty> itr = cpField.iterator();
            while (itr.hasNext()) {
                ClipboardPage pgField = itr.next().getPageValue();
                String function = pgField.getString(".pyFunction");
                if (!function.isEmpty()) continue;
                cpl.putString(".pyMapping(" + i + ").pyFunction", "");
                i++;
            }
            // The second pass restarts iteration over the same list, continuing the numbering
            // after the function-less fields.
            itr = cpField.iterator();
            while (itr.hasNext()) {
                ClipboardPage pgField = itr.next().getPageValue();
                String function = pgField.getString(".pyFunction");
                if (function.isEmpty()) continue;
                cpl.putString(".pyMapping(" + i + ").pyFunction", function);
                i++;
            }
        }

        // The factory picks a translator suited to this config page, and that translator then
        // reads the same page.
        ConfigurationTranslator translator = configIn.newTranslator(pgConfig);

        Configuration config = translator.translate(pgConfig);

        // The virtual option and the simulated flag are set before mapping and combining, so both
        // steps see them.
        config.setVirtualOption(runtimeVirtualOption);

        config.setSimulated(simulated);

        // The mapper changes config using runtime data. This must happen before combine, which
        // reads dimensions, series and categories from config.
        mapper.map(config, data, tools);

        DimensionOutput combined = combiner.combine(config, data);

        // The combined tree is passed to the generator unchanged after it is written out, so both
        // see the same structure.
        intermediateOut.translate(combined, output, data.getParentPage());

        // The type, subtype, library and output format together choose the generator
        // implementation.
        DataGenerator dg = dataFactory.newGenerator(config.getType(), config.getSubType(), config.getLibrary(), config.getOutputFormat());

        dg.generate(combined, tools);
    }

    /**
     * The accessors hand out the injected collaborators themselves, so changes made through them
     * affect later chart calls.
     */
    public ConfigurationTranslatorFactory getConfigIn() {
        return configIn;
    }

    public ConfigurationRuntimeMapper getMapper() {
        return mapper;
    }

    public IntermediateTranslator getIntermediateOut() {
        return intermediateOut;
    }

    public Combiner getCombiner() {
        return combiner;
    }

    public DataGeneratorFactory getDataGenFactory() {
        return dataFactory;
    }
}
