/*
 * For each published class, a ClassImporter is created with the model, that class and a shared map
 * of new classes, and its locateEmbeddedClasses is called. Classes gathered in the map are added
 * to the model only after every class has been visited.
 */
package com.lanritec.platform.indexer.internal.publication.flow.transformation;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.publication.flow.FlowTransformer;
import com.lanritec.platform.indexer.publication.model.ModelFactory;
import com.lanritec.platform.indexer.publication.model.PublishedClass;
import com.lanritec.platform.indexer.publication.model.PublishedDataModel;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * For each embed or embed-list property, this transformer will locate or load the embedded class, and store
 * it in the model.
 */
public class ImportNecessaryEmbedClasses implements FlowTransformer {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  static final LogHelper LOG = new LogHelper(ImportNecessaryEmbedClasses.class);

  final ModelFactory modelFactory;

  @Inject
  public ImportNecessaryEmbedClasses(ModelFactory modelFactory) {
    this.modelFactory = modelFactory;
  }

  @Override
  public void transform(PublishedDataModel publishedDataModel) {

    // One map is shared by all importers, so an entry recorded while visiting one class is visible
    // to the importers for later classes.
    Map<String, PublishedClass> newClasses = new LinkedHashMap<>();
    for (PublishedClass publishedClass : publishedDataModel.getPublishedClasses()) {
      ClassImporter importer = new ClassImporter(this, publishedDataModel, publishedClass, newClasses);
      importer.locateEmbeddedClasses();
    }

    // Adding after the loop keeps the model's class collection unchanged while it is being
    // iterated; the LinkedHashMap adds classes in the order their keys were first inserted.
    newClasses.values().forEach(publishedDataModel::addClass);
  }
}
