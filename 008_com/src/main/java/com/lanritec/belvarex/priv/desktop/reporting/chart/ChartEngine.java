/*
 * Runs one chart request. The configuration page is translated into a Configuration, and the
 * runtime mapper then fills that Configuration from the data. The data rows are combined into a
 * DimensionOutput tree, and that tree is written to the output page. Finally the tree goes to a
 * data generator picked by chart type, sub-type, library and output format. The five collaborators
 * are set once in the constructor and kept final, and the getters return the same instances. The
 * mapper runs on the config before the combiner reads it.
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

public class ChartEngine {
  private static final String              VERSION = ModuleVersion.register("$Id: ChartEngine.java 178392 2016-02-25 16:51:52Z JordanBlake $");
  private static final LogHelper           oLog    = new LogHelper(ChartEngine.class);
  private final ConfigurationTranslatorFactory configIn;
  private final ConfigurationRuntimeMapper     mapper;
  private final IntermediateTranslator         intermediateOut;
  private final Combiner                       combiner;
  private final DataGeneratorFactory      dataFactory;

  /**
   * The asserts only run when assertions are enabled with -ea; otherwise a null collaborator is
   * stored and fails later inside chart.
   */
  public ChartEngine(final ConfigurationTranslatorFactory configIn, final ConfigurationRuntimeMapper mapper, final IntermediateTranslator intermediateOut, final Combiner combiner, final DataGeneratorFactory datagen) {
    assert (combiner != null);
    assert (mapper != null);
    assert (configIn != null);
    assert (intermediateOut != null);
    assert (datagen != null);

    this.intermediateOut = intermediateOut;
    this.configIn        = configIn;
    this.mapper          = mapper;
    this.combiner        = combiner;
    this.dataFactory         = datagen;
  }

  public ChartEngine() {
    this(new ConfigurationTranslatorFactory(), new ConfigurationRuntimeMapper(), new IntermediateTranslator(), new Combiner(), new DataGeneratorFactory());
  }

  /**
   * Same pipeline with no runtime virtual option and simulated set to false.
   */
  public void chart(ClipboardPage pgConfig, ClipboardProperty data, ClipboardPage output, StreamBuilderToolKit tools) {
    chart(pgConfig,
          data,
          output,
          null,
          false,
          tools
         );
  }

  public void chart(ClipboardPage pgConfig, ClipboardProperty data, ClipboardPage output, String runtimeVirtualOption, boolean simulated, StreamBuilderToolKit tools) {
    // For a report definition config, rewrites .pyMapping(n).pyFunction on the data's parent page
    // from the UI fields. The first pass writes an empty function for each field that has none.
    // The second pass writes the functions of the other fields. For fields with functions "",
    // "SUM", "" the result is mapping 1 "", 2 "", 3 "SUM".
    if ("Rule-Obj-Report-Definition".equals(pgConfig.getString(".pxObjClass"))) {
      ClipboardPage cpl = data.getParentPage();
      ClipboardProperty  cpField = cpl.getProperty(".pyReportDefinition.pyUI.pyBody.pyUIFields");
      // Subscripts are 1-based, and i is shared by both loops, so the second pass continues
      // numbering where the first stopped.
      int i=1;
      Iterator<ClipboardProperty> itr = cpField.iterator();
      while (itr.hasNext()) {
        ClipboardPage pgField = itr.next().getPageValue();
        String function = pgField.getString(".pyFunction");
        if (!function.isEmpty()) {
          continue;
        }
        cpl.putString(".pyMapping(" + i + ").pyFunction", "");
        i++;
      }
      itr = cpField.iterator();
      while (itr.hasNext()) {
        ClipboardPage pgField = itr.next().getPageValue();
        String function = pgField.getString(".pyFunction");
        if (function.isEmpty()) {
          continue;
        }
        cpl.putString(".pyMapping(" + i + ").pyFunction", function);
        i++;
      }
    }
    ConfigurationTranslator translator = configIn.newTranslator(pgConfig);
    Configuration config = translator.translate(pgConfig);
    // Both values are overwritten on every call, so a translated config never keeps options from
    // an earlier request.
    config.setVirtualOption(runtimeVirtualOption);
    config.setSimulated(simulated);
    
    mapper.map(config, data, tools);
    
    // Uses the config the mapper has just updated.
    DimensionOutput combined = combiner.combine(config, data);
    // The intermediate translator is given the data's parent page as well as the combined tree and
    // the output page.
    intermediateOut.translate(combined, output, data.getParentPage());
    DataGenerator dg = dataFactory.newGenerator(config.getType(), config.getSubType(), config.getLibrary(), config.getOutputFormat());
    // The generator receives the same combined tree that was written to the output page.
    dg.generate(combined, tools);
  }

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
