/*
 * Adds a generated _instancename property to the Work- class of a published data model, but only
 * when the model contains that class. addProperty checks for the class first. The private helper
 * then fetches the class and asks the injected model factory to register the property under the
 * INSTANCENAME_PROPERTY_TYPE type with the generator name WorkInstanceNameGenerator. propertyName
 * and destination report the same property and class names that the helper writes, so all three
 * must be changed together.
 */
package com.lanritec.platform.indexer.internal.publication.flow.transformation.propertyadder;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.internal.publication.PublicationConstants;
import com.lanritec.platform.indexer.publication.flow.transformation.propertyadder.PropertyAdder;
import com.lanritec.platform.indexer.publication.model.ModelFactory;
import com.lanritec.platform.indexer.publication.model.PublishedClass;
import com.lanritec.platform.indexer.publication.model.PublishedDataModel;

import javax.inject.Inject;

/**
 * Dedicated to add the instance name property.
 *
 */
public class WorkInstanceNamePropertyAdder implements PropertyAdder {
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
  public WorkInstanceNamePropertyAdder(ModelFactory modelFactory) {
    this.modelFactory = modelFactory;
  }

  @Override
  public void addProperty(PublishedDataModel publishedDataModel) {
    // This guard makes the adder do nothing for models without a Work- class, so fetchClass below
    // is reached only for a class known to be present.
    if (publishedDataModel.hasClass("Work-")) {
      generateIsExternalProperty(publishedDataModel);
    }
  }

  @Override
  public String propertyName() {
    return "_instancename";
  }

  @Override
  public String destination() {
    return "Work-";
  }

  /**
   * Add a calculated _instancename property to the Work- class.
   */
  private void generateIsExternalProperty(PublishedDataModel publishedDataModel) {
    PublishedClass dataPublishedClass = publishedDataModel.fetchClass("Work-");
    modelFactory.forClass(dataPublishedClass)
      .generatedProperty("_instancename",
                         PublicationConstants.INSTANCENAME_PROPERTY_TYPE,
                         "WorkInstanceNameGenerator");

    // When debug logging is off, this check skips building the argument list, including the
    // tracking-id lookup.
    if (oLog.isDebugEnabled()) {
      oLog.debug("[Model publication][%s][Track: '%s'] Property '%s' added to class '%s'",
                 publishedDataModel.getAppName(), publishedDataModel.getTrackingId().orElse(""),
                 "_instancename", "Work-");
    }
  }

}
