/*
 * Builds the data model of an application in two passes over the model it is given. First, each
 * class named by the relevant records is imported with those records' property ids and merged into
 * the model, adding missing properties to classes already present. Then all case and data classes
 * of the application are imported without record ids and added only if the model lacks them. Both
 * passes skip the rulesets configured as ignored and leave out properties that the model type's
 * property source marks as unwanted.
 */
package com.lanritec.platform.indexer.internal.publication.flow;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.configuration.IndexerSettings;
import com.lanritec.platform.indexer.internal.publication.model.LoggingTroubleshooter;
import com.lanritec.platform.indexer.publication.facade.ApplicationFacade;
import com.lanritec.platform.indexer.publication.flow.FlowSource;
import com.lanritec.platform.indexer.publication.metadata.ModelPropertySource;
import com.lanritec.platform.indexer.publication.metadata.PredefinedPropertySource;
import com.lanritec.platform.indexer.publication.model.ModelFactory;
import com.lanritec.platform.indexer.publication.model.PublishedClass;
import com.lanritec.platform.indexer.publication.model.PublishedDataModel;
import com.lanritec.platform.indexer.publication.model.PublishedProperty;

import java.util.Collection;
import java.util.Set;

import javax.inject.Inject;

/**
 * Fetches the data model for all relevant records in the specified applications
 */
public class RelevantInformationSource implements FlowSource {

    private static final String VERSION = ModuleVersion.register("$Id: $");

    private static final LogHelper LOG = new LogHelper(RelevantInformationSource.class);

    private final ModelFactory modelFactory;

    private final PredefinedPropertySource propertySource;

    private final ApplicationFacade applicationFacade;

    private final IndexerSettings settings;

    @Inject
    public RelevantInformationSource(ModelFactory modelFactory, PredefinedPropertySource propertySource, ApplicationFacade applicationFacade, IndexerSettings settings) {
        this.modelFactory = modelFactory;
        this.propertySource = propertySource;
        this.applicationFacade = applicationFacade;
        this.settings = settings;
    }

    @Override
    public PublishedDataModel fetchDataModel(PublishedDataModel model) {
        // The property source is chosen once per model from its model type and shared by both
        // passes.
        final ModelPropertySource modelPropertySource = propertySource.selectPropertySource(model.getModelType());
        // The relevant-records pass must run first: it is the only one that merges properties into
        // existing classes, while the second pass never alters a class already present.
        fetchDataModelUsingRelevantRecords(modelPropertySource, model);
        fetchMissingCasesAndData(modelPropertySource, model);
        return model;
    }

    /**
     * Lookup for all the case classes and the relevant data classes of the specified application
     *
     * @param modelPropertySource the source of the properties to avoid
     * @param model               the final model
     */
    private void fetchMissingCasesAndData(ModelPropertySource modelPropertySource, PublishedDataModel model) {
        final Set<String> dataClasses = applicationFacade.fetchAllApplicationCasesAndData(settings.getModelIgnoredRulesets());
        fetchMissingRelevantClasses(modelPropertySource, model, dataClasses);
    }

    /**
     * Import class definitions for the given classes that are not yet part of the model
     *
     * @param modelPropertySource the source of the properties to avoid
     * @param model               the final model
     * @param classes             classes to import
     */
    private void fetchMissingRelevantClasses(ModelPropertySource modelPropertySource, PublishedDataModel model, Set<String> classes) {
        for (String className : classes) {
            // Property instance ids are empty here, so these classes bring only inherited
            // properties; a class already in the model is still imported but then discarded.
            PublishedClass readClass = readClassInfo(model, className, ImmutableSet.of(), modelPropertySource);
            if (null != readClass && !model.hasClass(readClass.getClassName())) {
                model.addClass(readClass);
            }
        }
    }

    /**
     * Import the classes of all relevant records and merge them into the model
     *
     * @param modelPropertySource the source of the properties to avoid
     * @param model               the final model
     */
    private void fetchDataModelUsingRelevantRecords(ModelPropertySource modelPropertySource, PublishedDataModel model) {
        Multimap<String, String> allRelevantRecords = applicationFacade.fetchAllRelevantRecords(settings.getModelIgnoredRulesets());
        // Each class name appears once in the key set, and get returns all property instance ids
        // recorded for it.
        for (String className : allRelevantRecords.keySet()) {
            final PublishedClass readClass = readClassInfo(model, className, allRelevantRecords.get(className), modelPropertySource);
            if (null != readClass) {
                mergeIntoModel(className, readClass, model);
            }
        }
    }

    private PublishedClass readClassInfo(PublishedDataModel model, String className, Collection<String> propertyInsIds, ModelPropertySource modelPropertySource) {
        // importEngineClass gives an Optional; when it is empty the method returns null, which
        // both callers skip.
        return modelFactory.importEngineClass(className, model).map(publishedClass -> {
            Set<String> unwantedProperties = modelPropertySource.fetchUnwantedPropertiesForClass(publishedClass.getClassName());
            // The result of the chain is not kept; the returned value is the class obtained from
            // importEngineClass. Each step gets its own LoggingTroubleshooter bound to the model.
            modelFactory.forClass(publishedClass)
                    .propertiesFromEngineInherited(publishedClass.getClassKeys(), new LoggingTroubleshooter(model))
                    .propertyRecordsFromEngineInherited(propertyInsIds, unwantedProperties, new LoggingTroubleshooter(model));
            if (LOG.isDebugEnabled()) {
                LOG.debug("[Model publication][%s][Track: '%s'] Importing relevant class '%s' with %d properties", model.getAppName(),
                        model.getTrackingId().orElse(""), publishedClass.getClassName(), publishedClass.propertyCount());
            }
            return publishedClass;
        }).orElse(null);
    }

    private void mergeIntoModel(String originalClassName, PublishedClass readClass, PublishedDataModel model) {
        // The check uses the imported class's name, which may differ from the requested name;
        // originalClassName is kept only for the log line.
        if (model.hasClass(readClass.getClassName())) {
            PublishedClass existingClass = model.fetchClass(readClass.getClassName());
            int addedPropertiesCounter = 0;
            for (PublishedProperty<?> property : readClass.getProperties()) {
                // Existing properties win: if the model's class has a and b and the read class has
                // b and c, only c is added and the counter ends at 1.
                if (!existingClass.hasProperty(property.getPropertyName())) {
                    addedPropertiesCounter++;
                    existingClass.addProperty(property);
                }
            }
            // The debug line is written only when at least one property was added.
            if (addedPropertiesCounter > 0 && LOG.isDebugEnabled()) {
                LOG.debug("[Model publication][%s][Track: '%s'] Merging relevant class '%s' into '%s'. Added %d new properties.",
                        model.getAppName(), model.getTrackingId().orElse(""), originalClassName, existingClass.getClassName(), addedPropertiesCounter);
            }
        } else {
            // Absent classes are added whole, with all their properties.
            model.addClass(readClass);
        }
    }
}
