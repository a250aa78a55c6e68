/*
 * Adds a generated true/false property named _isexternal to the Work- class of a published data
 * model, but only when the model contains that class. addProperty checks for the class first. The
 * private helper then fetches the class and registers the property through the injected model
 * factory, with the TRUEFALSE type and the generator name WorkIsExternalGenerator. propertyName
 * and destination return the same names that the helper uses, so they must stay in step with it.
 */
package com.lanritec.platform.indexer.internal.publication.flow.transformation.propertyadder;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.publication.flow.transformation.propertyadder.PropertyAdder;
import com.lanritec.platform.indexer.publication.model.ModelFactory;
import com.lanritec.platform.indexer.publication.model.PublishedClass;
import com.lanritec.platform.indexer.publication.model.PublishedDataModel;
import com.lanritec.platform.indexer.publication.model.PublishedType;

import javax.inject.Inject;

/**
 * Dedicated to add the is external property.
 *
 */
public class WorkIsExternalPropertyAdder implements PropertyAdder {
  /**
   * RCS version information.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");
  /**
   * Logging helper.
   */
  private static final LogHelper oLog = new LogHelper(WorkIsExternalPropertyAdder.class);

  /**
   * model factory.
   */
  private final ModelFactory modelFactory;

  /**
   * Constructor for instantiation by injection.
   *
   * @param modelFactory the model factory
   */
  @Inject
  public WorkIsExternalPropertyAdder(ModelFactory modelFactory) {
    this.modelFactory = modelFactory;
  }

  @Override
  public void addProperty(PublishedDataModel publishedDataModel) {
    // Models without a Work- class are left untouched, so the helper never calls fetchClass for a
    // missing class.
    if (publishedDataModel.hasClass("Work-")) {
      generateIsExternalProperty(publishedDataModel);
    }
  }

  @Override
  public String propertyName() {
    return "_isexternal";
  }

  @Override
  public String destination() {
    return "Work-";
  }

  /**
   * Add a calculated _isexternal property to the Work- class.
   */
  private void generateIsExternalProperty(PublishedDataModel publishedDataModel) {
    PublishedClass dataPublishedClass = publishedDataModel.fetchClass("Work-");
    modelFactory.forClass(dataPublishedClass)
      .generatedProperty("_isexternal",
                         PublishedType.TRUEFALSE,
                         "WorkIsExternalGenerator");

    // The debug check avoids building the log arguments, including the tracking-id lookup, when
    // debug output is disabled.
    if (oLog.isDebugEnabled()) {
      oLog.debug("[Model publication][%s][Track: '%s'] Property '%s' added to class '%s'",
                 publishedDataModel.getAppName(), publishedDataModel.getTrackingId().orElse(""),
                 "_isexternal", "Work-");
    }
  }
}
