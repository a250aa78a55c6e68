/*
 * Adds the two engine classes "Rule-" and "Data-" to the data model handed in by the flow. Each
 * class is imported from the engine and, only when that import succeeds, gets its engine
 * properties, "pzInsKey" as key and identifier-typed scalar, and a generated string property
 * "_instancename". The populated class is then added to the model, and the same model instance is
 * returned.
 */
package com.lanritec.platform.indexer.internal.publication.flow;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.internal.publication.model.LoggingTroubleshooter;
import com.lanritec.platform.indexer.publication.flow.FlowSource;
import com.lanritec.platform.indexer.publication.model.ModelFactory;
import com.lanritec.platform.indexer.publication.model.PublishedClass;
import com.lanritec.platform.indexer.publication.model.PublishedDataModel;
import com.lanritec.platform.indexer.publication.model.PublishedType;

import java.util.Optional;

import javax.inject.Inject;

public class RuleDataSource implements FlowSource {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final PublishedType KEY_TYPE = PublishedType.IDENTIFIER;
  private static final PublishedType INSTANCENAME_TYPE = PublishedType.STRING;
  private static final String SPECIAL_INSTANCENAME_FIELD = "_instancename";

  private final ModelFactory modelFactory;

  @Inject
  public RuleDataSource(ModelFactory modelFactory) {
    this.modelFactory = modelFactory;
  }

  @Override
  public PublishedDataModel fetchDataModel(PublishedDataModel model) {
    // A class is added only after readClassInfo has configured it; an empty Optional means the
    // engine import found nothing, and that class is skipped without error.
    readClassInfo(model, "Rule-").ifPresent(model::addClass);
    readClassInfo(model, "Data-").ifPresent(model::addClass);
    return model;
  }

  /**
   * Returns the import result unchanged, so a missing class yields Optional.empty and no builder
   * calls are made; the builder steps run only on a present class.
   */
  private Optional<PublishedClass> readClassInfo(PublishedDataModel model, String className) {
    Optional<PublishedClass> result = modelFactory.importEngineClass(className, model);
    result.ifPresent(publishedClass -> modelFactory.forClass(publishedClass)
        .propertiesFromEngine(new LoggingTroubleshooter(model))
        .key("pzInsKey")
        .scalarProperty("pzInsKey", KEY_TYPE)
        .generatedProperty(SPECIAL_INSTANCENAME_FIELD, INSTANCENAME_TYPE,
            chooseGenerator(className)));
    return result;
  }

  /**
   * Any name other than exactly "Rule-" (for example "Data-") gets the data generator, so a new
   * class name added to fetchDataModel would fall into that branch.
   */
  private String chooseGenerator(String className) {
    if ("Rule-".equals(className)) {
      return "RuleInstanceNameGenerator";
    }

    return "DataInstanceNameGenerator";
  }
}
