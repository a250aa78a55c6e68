/*
 * Brings each published class's properties in line with what the engine requires and forbids for
 * the model's type. transform picks one ModelPropertySource for the model type. For every class it
 * first imports the required properties the class lacks, then removes the unwanted ones. A name
 * that is both required and unwanted is therefore imported before the removal step sees it.
 */
package com.lanritec.platform.indexer.internal.publication.flow.transformation;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.internal.publication.model.LoggingTroubleshooter;
import com.lanritec.platform.indexer.publication.error.FlowTransformerException;
import com.lanritec.platform.indexer.publication.flow.FlowTransformer;
import com.lanritec.platform.indexer.publication.metadata.ModelPropertySource;
import com.lanritec.platform.indexer.publication.metadata.PredefinedPropertySource;
import com.lanritec.platform.indexer.publication.model.ModelFactory;
import com.lanritec.platform.indexer.publication.model.PublishedClass;
import com.lanritec.platform.indexer.publication.model.PublishedDataModel;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

public class PredefinedPropertyTransformer implements FlowTransformer {

    private static final String VERSION = ModuleVersion.register("$Id: $");
    private static final LogHelper LOG = new LogHelper(PredefinedPropertyTransformer.class);

    private final ModelFactory modelFactory;
    private final PredefinedPropertySource propertySource;

    @Inject
    public PredefinedPropertyTransformer(ModelFactory modelFactory, PredefinedPropertySource propertySource) {
        this.modelFactory = modelFactory;
        this.propertySource = propertySource;
    }

    @Override
    public void transform(PublishedDataModel model) throws FlowTransformerException {
        // The source is chosen once per model, so every class in one call is checked against the
        // same required and unwanted rules.
        ModelPropertySource source = this.propertySource.selectPropertySource(model.getModelType());

        for (PublishedClass publishedClass : model.getPublishedClasses()) {
            addMissingProperties(model, publishedClass, source);
            removeUnwantedProperties(model, publishedClass, source);
        }
    }

    private void addMissingProperties(PublishedDataModel model, PublishedClass publishedClass, ModelPropertySource source) {
        Set<String> requiredProperties = source.fetchRequiredPropertiesForClass(publishedClass.getClassName());

        // Missing names are gathered first so the factory is called once per class with the whole
        // batch. Example: required {a, b} on a class that already has a gives {b}.
        Set<String> toImport = new HashSet<>();

        for (String property : requiredProperties) {
            if (!publishedClass.hasProperty(property)) {

                if(LOG.isDebugEnabled())
                    LOG.debug("[Model publication][%s][Track: '%s'] Missing property '%s' added to class '%s' (enforced by engine)", model.getAppName(), model.getTrackingId().orElse(""), property, publishedClass.getClassName());

                toImport.add(property);
            }
        }

        // An empty batch skips the factory call, so a class that is already complete is not
        // touched; each import gets a new LoggingTroubleshooter built on the model.
        if (!toImport.isEmpty()) {
            this.modelFactory.forClass(publishedClass)
                    .propertiesFromEngine(toImport, new LoggingTroubleshooter(model));
        }
    }

    private void removeUnwantedProperties(PublishedDataModel model, PublishedClass publishedClass, ModelPropertySource source) {
        Set<String> unwantedProperties = source.fetchUnwantedPropertiesForClass(publishedClass.getClassName());

        // The callback receives the name of each removed property and is used only to write a
        // debug line.
        publishedClass.removeMatchingProperties(unwantedProperties, propertyName -> {
            if(LOG.isDebugEnabled())
                LOG.debug("[Model publication][%s][Track: '%s'] Unwanted property '%s' removed from class '%s' (enforced by engine)", model.getAppName(), model.getTrackingId().orElse(""), propertyName, publishedClass.getClassName());
        });
    }
}
