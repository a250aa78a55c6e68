/*
 * Translates a chart mode page for the "somaria" library with JSON output, building on the base
 * translation and replacing its presentation with one read from .pyChart.pyPresentation.
 * Dimensions nest: the overridden translateDimension lets the base build a dimension, then
 * translateDimensions walks its .pyDimensions list and calls translateDimension again for each
 * child. Through that mutual recursion, children at any depth are attached under their parent. The
 * presentation lists published inputs, each either a dataset, a data page reference or a literal
 * value.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.translate;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Configuration;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Presentation;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.PublishedInput;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.SomariaPresentation;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SomariaConfigTranslator extends AbstractConfigTranslator {

  public static final String COPYRIGHT = "Copyright (c) 2018  Acme Corp.";

  public static final String VERSION = ModuleVersion.register("$Id: SomariaConfigTranslator.java 0 2019-10-10 14:59:44Z - $");

  @Override
  /**
   *  Translate the modePage into a multi-dimensional Configuration
   */
  public Configuration translate (ClipboardPage modePage) {
    // The library and output format are set after the base translation, and the presentation set
    // below replaces whatever presentation the base result holds.
    Configuration config = super.translate(modePage);
    config.setLibrary("somaria");
    config.setOutputFormat("json");

    // Get the default presentation for the chart
    config.setPresentation(translatePresentation(modePage.getPage(".pyChart").getPage(".pyPresentation")));
    return config;
  }

  @Override
  /**
   * Override of translateDimension in AbstractConfigTranslator
   * This supports the notion of parent-child dimensions
   */
  public Configuration.Dimension translateDimension (ClipboardPage dimensionPage, boolean emptyAsZero, Configuration config) {
    // translateDimensions calls back into this override, so grandchildren are processed too, and
    // nesting ends only when a page has no .pyDimensions.
    Configuration.Dimension dimension = super.translateDimension(dimensionPage, emptyAsZero, config);

    // Call the common dimension translation handler for processing child dimensions
    translateDimensions(dimensionPage, dimension, emptyAsZero, config);
    return dimension;
  }

  public void translateDimensions (ClipboardPage parentDimensionPage, Configuration.Dimension parentDimension,
                                   boolean emptyAsZero, Configuration config) {
    /*
     * Add each dimension to the parentDimension
     */
    ClipboardProperty dimensionPages = parentDimensionPage.getIfPresent(".pyDimensions");
    // A page without .pyDimensions is a leaf, and nothing is added to the parent.
    if (dimensionPages != null) {
      Iterator<ClipboardProperty> dimensionIter = dimensionPages.iterator();
      while (dimensionIter.hasNext()) {
        ClipboardPage dimensionPage = dimensionIter.next().getPageValue();        
        Configuration.Dimension dimension = translateDimension(dimensionPage, emptyAsZero, config);
        // Null results are skipped, so a child the base cannot translate does not break its
        // siblings.
        if (dimension != null) {
          parentDimension.addDimension(dimension);
        }
      }
    }
  }

  /**
   * Translate the Presentation page to a default presentation for this chart/ 
   * 
   */
  public Presentation translatePresentation (ClipboardPage presentationPage) {
    SomariaPresentation presentation = new SomariaPresentation();

    // Walk through each of the published input parameters
    // and create an PublishedInput object in Presentation 
    List<PublishedInput> listOfPublishedInputs = new ArrayList<>();;

    // .pyVisualizationParameters is read with getProperty rather than getIfPresent, and each entry
    // becomes one input in page order.
    Iterator<ClipboardProperty> pubInputPageIter = presentationPage.getProperty(".pyVisualizationParameters").iterator();
    while (pubInputPageIter.hasNext()) {
      ClipboardPage pubInputPage = pubInputPageIter.next().getPageValue();
      PublishedInput pubInput = new PublishedInput();
      pubInput.setName(pubInputPage.getString(".pyName"));
      pubInput.setType(pubInputPage.getString(".pyType"));
      // Dataset inputs keep only their name and type. Other inputs are dynamic when .pySource is
      // "datapage" in any case, and then store a value reference; otherwise the literal value
      // property is stored as is.
      if (pubInput.getType() != PublishedInput.PublishedInputType.DATASET) {
        pubInput.setIsDynamic("datapage".equalsIgnoreCase(pubInputPage.getString(".pySource")));
        if (pubInput.isDynamic()) {
          pubInput.setValueReference(pubInputPage.getString(".pyValueReference")); 
        } else {
          pubInput.setValue(pubInputPage.getProperty(".pyLiteralValue"));
        }
      }
      listOfPublishedInputs.add(pubInput);
    }

    // Set the published input for presentation
    presentation.setPublishedInputs(listOfPublishedInputs);
    return presentation;
  }
}
