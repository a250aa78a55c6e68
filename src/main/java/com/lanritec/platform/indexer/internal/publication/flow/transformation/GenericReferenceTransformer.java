/*
 * Removes from every published class each referring property whose referenced class name is listed
 * in PublicationConstants.SKIP_GENERIC_CLASS_REFERENCES. Each class is handled on its own: first
 * the matching property names are collected, then they are removed together. A debug message is
 * logged for each removed name.
 */
package com.lanritec.platform.indexer.internal.publication.flow.transformation;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.internal.publication.PublicationConstants;
import com.lanritec.platform.indexer.publication.error.FlowTransformerException;
import com.lanritec.platform.indexer.publication.flow.FlowTransformer;
import com.lanritec.platform.indexer.publication.model.PublishedClass;
import com.lanritec.platform.indexer.publication.model.PublishedDataModel;
import com.lanritec.platform.indexer.publication.model.ReferringProperty;

import java.util.HashSet;
import java.util.Set;

public class GenericReferenceTransformer implements FlowTransformer {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper LOG = new LogHelper(GenericReferenceTransformer.class);

  @Override
  public void transform(PublishedDataModel model) throws FlowTransformerException {
    for (PublishedClass publishedClass : model.getPublishedClasses()) {
      removeGenerics(model, publishedClass);
    }
  }

  private void removeGenerics(PublishedDataModel model, PublishedClass publishedClass) {

    Set<String> toRemove = new HashSet<>();
    for (ReferringProperty<?> property : publishedClass.filterReferringProperties()) {
      // The referenced class name is upper-cased before the lookup, so a listed entry matches only
      // if it is itself stored in upper case.
      if (PublicationConstants.SKIP_GENERIC_CLASS_REFERENCES.contains(property.getReferencedClassName().toUpperCase())) {
        // Only names are collected here; the properties are removed after the loop, so the
        // referring properties are not changed while being iterated.
        toRemove.add(property.getPropertyName());
      }
    }

    // The callback runs once per removed name and is used here only for the debug log.
    publishedClass.removeMatchingProperties(toRemove,
        (name) -> {
          if (LOG.isDebugEnabled()) {
            LOG.debug("[Model publication][%s][Track: '%s'] Generic property '%s' removed from class '%s': generic references make no sense for indexing",
                model.getAppName(), model.getTrackingId().orElse(""), name, publishedClass.getClassName());
          }
        });
  }
}
