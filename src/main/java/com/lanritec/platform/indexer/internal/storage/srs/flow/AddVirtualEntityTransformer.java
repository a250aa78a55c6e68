/*
 * Extends a published data model with synthetic classes. transform checks independently for
 * "Rule-" and "Data-". For each one present, it creates a new class, "@AllRules" or
 * "@OtherDataInstances", that inherits from that parent and adds it to the model. A model with
 * both parents gets both entries, and a model with neither is left unchanged. The new classes are
 * concrete, purely virtual and unstructured, keyed by pzInsKey, and take their metadata type from
 * the parent's name.
 */
package com.lanritec.platform.indexer.internal.storage.srs.flow;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.model.EntityType;
import com.lanritec.platform.indexer.internal.publication.flow.FlowSourceUtility;
import com.lanritec.platform.indexer.publication.flow.FlowTransformer;
import com.lanritec.platform.indexer.publication.model.PublishedClass;
import com.lanritec.platform.indexer.publication.model.PublishedDataModel;

/**
 * Adds @AllRules and @OtherDataInstances when needed.
 */
public class AddVirtualEntityTransformer implements FlowTransformer {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper oLog = new LogHelper(AddVirtualEntityTransformer.class);

    @Override
    public void transform(final PublishedDataModel publishedDataModel) {
        // The hasClass check guards the fetchClass call inside addVirtualEntity, so a parent is
        // fetched only when the model is known to contain it.
        if (publishedDataModel.hasClass("Rule-")) {
            addVirtualEntity(publishedDataModel, "@AllRules", "All Rules", "Rule-");
        }
        if (publishedDataModel.hasClass("Data-")) {
            addVirtualEntity(
                    publishedDataModel,
                    "@OtherDataInstances",
                    "Other Data Instances",
                    "Data-"
            );
        }
    }

    private void addVirtualEntity(final PublishedDataModel publishedDataModel, final String className, final String label,
                                  final String parentClass) {
        // The parent is fetched from the same model the new class is added to, so the virtual
        // entity links to the model's own instance of the parent.
        publishedDataModel.addClass(createVirtualEntity(publishedDataModel, className, label, publishedDataModel.fetchClass(parentClass)));
    }

    /**
     * Generates a virtual entity as a subclass of a specified class.
     *
     * @param model       the data model being modified.
     * @param className   the name of the class to add.
     * @param label       the label of the new entity
     * @param parentClass the parent class
     */
    private PublishedClass createVirtualEntity(final PublishedDataModel model, final String className, final String label,
                                               final PublishedClass parentClass) {
        // The guard skips building the argument list, including the tracking-id lookup, when debug
        // logging is off; a missing tracking id is logged as an empty string.
        if (oLog.isDebugEnabled()) {
            oLog.debug("[Model publication][%s][Track: '%s'] Adding virtual entity '%s' inheriting from '%s'",
                    model.getAppName(),
                    model.getTrackingId().orElse(""),
                    className,
                    parentClass.getClassName());
        }
        final String parentClassName = parentClass.getClassName();
        final PublishedClass publishedClass = new PublishedClass(className);
        // The metadata type comes from the parent's name, so "@AllRules" gets the type known for
        // "Rule-" and "@OtherDataInstances" the type known for "Data-".
        publishedClass.setMetadataType(FlowSourceUtility.fetchKnownMetadataType(parentClassName));
        publishedClass.addParent(parentClass);
        publishedClass.setUnstructuredData(true);
        publishedClass.setEntityType(EntityType.CONCRETE);
        // Marked purely virtual, and also concrete and unstructured below, so downstream steps can
        // tell this entity apart from classes read from the application.
        publishedClass.setPurelyVirtualClass(true);
        // pzInsKey is the only key set on the new class.
        publishedClass.addClassKey("pzInsKey");
        publishedClass.setLabel(label);
        return publishedClass;
    }

}
