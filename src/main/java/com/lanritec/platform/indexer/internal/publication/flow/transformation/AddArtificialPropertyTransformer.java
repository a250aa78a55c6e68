/*
 * Runs every injected PropertyAdder against the model, each one adding a property that comes from
 * code instead of a declarative rule. The injected set is copied once at construction and reused
 * on every transform call. After each adder runs, a debug message records the property name and
 * destination class.
 */
package com.lanritec.platform.indexer.internal.publication.flow.transformation;

import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.publication.error.FlowTransformerException;
import com.lanritec.platform.indexer.publication.flow.FlowTransformer;
import com.lanritec.platform.indexer.publication.flow.transformation.propertyadder.PropertyAdder;
import com.lanritec.platform.indexer.publication.model.PublishedDataModel;

import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;

/**
 * This {@link FlowTransformer} is responsible for adding properties that come from other sources (code) rather than
 * declarative rules.
 */
public class AddArtificialPropertyTransformer implements FlowTransformer {

  private static final String VERSION = ModuleVersion.register("$Id: $");
  private static final LogHelper oLog = new LogHelper(AddArtificialPropertyTransformer.class);
  private Set<PropertyAdder> propertiesToAdd;

  @Inject
  public AddArtificialPropertyTransformer(Set<PropertyAdder> propertiesToAdd) {
    // The null check makes a missing set fail at construction; the immutable copy keeps later
    // changes to the injected set out of this transformer.
    this.propertiesToAdd = ImmutableSet.copyOf(Objects.requireNonNull(propertiesToAdd));
  }

  @Override
  public void transform(PublishedDataModel publishedDataModel) throws FlowTransformerException {
    // Adders run in the iteration order of the copied set; if one throws FlowTransformerException
    // the loop ends and later adders do not run.
    for (PropertyAdder propertyAdder : propertiesToAdd) {
      propertyAdder.addProperty(publishedDataModel);
      // The guard keeps the argument lookups for the message from running when debug logging is
      // off.
      if (oLog.isDebugEnabled()) {
        oLog.debug("[Model publication][%s][Track: '%s'] Property '%s' added to class '%s'",
            publishedDataModel.getAppName(), publishedDataModel.getTrackingId().orElse(""), propertyAdder.propertyName(), propertyAdder.destination());
      }

    }
  }
}
