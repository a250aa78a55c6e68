/*
 * Walks embedded properties depth-first from one class. Each page class that is missing is
 * imported from the engine, given its engine properties, registered in the shared map of new
 * classes and then searched in turn. All importers of one pass share that map, which is both the
 * result and the guard against importing a class twice.
 */
package com.lanritec.platform.indexer.internal.publication.flow.transformation;

import com.lanritec.platform.indexer.internal.publication.model.LoggingTroubleshooter;
import com.lanritec.platform.indexer.publication.model.EmbeddedProperty;
import com.lanritec.platform.indexer.publication.model.PublishedClass;
import com.lanritec.platform.indexer.publication.model.PublishedDataModel;

import java.util.Map;
import java.util.Optional;

/**
 * Finds the page classes of one published class's embedded properties that neither the model nor
 * the pass holds yet, imports each from the engine with its properties into the pass's new
 * classes, and goes on with the embedded properties of the imported class. A class the engine does
 * not know is skipped.
 */
class ClassImporter {

  /**
   * Supplies the model factory and the logger of the owning transformer.
   */
  private final ImportNecessaryEmbedClasses transformer;
  private final PublishedDataModel publishedDataModel;
  private final PublishedClass publishedClass;
  /**
   * Shared and changed by every importer of the pass, keyed by class name.
   */
  private final Map<String, PublishedClass> newClasses;

  ClassImporter(ImportNecessaryEmbedClasses transformer, PublishedDataModel publishedDataModel,
      PublishedClass publishedClass, Map<String, PublishedClass> newClasses) {
    this.transformer = transformer;
    this.publishedDataModel = publishedDataModel;
    this.publishedClass = publishedClass;
    this.newClasses = newClasses;
  }

  void locateEmbeddedClasses() {
    for (EmbeddedProperty property : publishedClass.filterProperties(EmbeddedProperty.class)) {
      String embeddedClassName = property.getReferencedClassName();
      // A class already in the model, or already imported earlier in this pass, is not imported
      // again.
      if (publishedDataModel.hasClass(embeddedClassName) || newClasses.containsKey(embeddedClassName)) {
        continue;
      }
      Optional<PublishedClass> imported = transformer.modelFactory.importEngineClass(embeddedClassName, publishedDataModel);
      imported.ifPresent(embeddedClass -> {
        transformer.modelFactory.forClass(embeddedClass).propertiesFromEngine(new LoggingTroubleshooter(publishedDataModel));
        // Registered before recursing, so an embedded property that leads back to this class finds
        // it in the map and stops.
        newClasses.put(embeddedClassName, embeddedClass);
        if (ImportNecessaryEmbedClasses.LOG.isDebugEnabled()) {
          ImportNecessaryEmbedClasses.LOG.debug("[Model publication][%s][Track: '%s'] Imported embedded class '%s' of property '%s' in '%s'",
              publishedDataModel.getAppName(), publishedDataModel.getTrackingId().orElse(""),
              embeddedClassName, property.getPropertyName(), publishedClass.getClassName());
        }
        new ClassImporter(transformer, publishedDataModel, embeddedClass, newClasses).locateEmbeddedClasses();
      });
    }
  }
}
