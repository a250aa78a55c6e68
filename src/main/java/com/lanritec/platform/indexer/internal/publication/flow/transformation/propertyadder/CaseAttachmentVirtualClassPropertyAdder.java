/*
 * Adds a virtual attachments model under the Work- class. When the model has Work-, it builds a
 * purely virtual, concrete embed class named Embed-WorkAttachments with five scalar properties and
 * the key pzInsKey, and adds that class to the model. Work- then gets a page-list embedded
 * property _attachments that refers to the new class by label. Each of the five attachment
 * properties is also marked FTS-excluded on Work- by its dotted path.
 */
package com.lanritec.platform.indexer.internal.publication.flow.transformation.propertyadder;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.CapabilityChecker;
import com.lanritec.platform.indexer.engine.model.EntityType;
import com.lanritec.platform.indexer.publication.flow.transformation.propertyadder.PropertyAdder;
import com.lanritec.platform.indexer.publication.model.ModelFactory;
import com.lanritec.platform.indexer.publication.model.PublishedClass;
import com.lanritec.platform.indexer.publication.model.PublishedDataModel;
import com.lanritec.platform.indexer.publication.model.PublishedProperty;
import com.lanritec.platform.indexer.publication.model.PublishedType;
import com.lanritec.platform.indexer.publication.model.ScalarProperty;

import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

public class CaseAttachmentVirtualClassPropertyAdder implements PropertyAdder {

    private static final String VERSION = ModuleVersion.register("$Id: $");

    private static final LogHelper oLog = new LogHelper(CaseAttachmentVirtualClassPropertyAdder.class);

    /**
     * Name of the page-list property on Work-, and the prefix of every dotted exclusion path.
     */
    protected static final String WORK_ATTACHMENTS_EMBEDDED_PROPERTY = "_attachments";
    protected static final String WORK_ATTACHMENTS_EMBEDDED_CLASS_NAME = "Embed-WorkAttachments";
    private static final String ATTACHMENTS_BASE_CLASS = "Work-";

    private final CapabilityChecker capabilityChecker;

    private final ModelFactory modelFactory;

    @Inject
    public CaseAttachmentVirtualClassPropertyAdder(CapabilityChecker capabilityChecker, ModelFactory modelFactory) {
        this.capabilityChecker = capabilityChecker;
        this.modelFactory = modelFactory;
    }


    @Override
    public void addProperty(PublishedDataModel publishedDataModel) {
        // A model without Work- is left unchanged.
        if (publishedDataModel.hasClass(ATTACHMENTS_BASE_CLASS)) {
            generateAttachmentsProperty(publishedDataModel);
        }
    }

    private void generateAttachmentsProperty(PublishedDataModel publishedDataModel) {
        PublishedClass workBaseClass = publishedDataModel.fetchClass(ATTACHMENTS_BASE_CLASS);

        // The virtual class is added to the model before Work- gets the embedded property that
        // refers to it.
        PublishedClass workAttachments = generateAttachmentsVirtualClass();
        publishedDataModel.addClass(workAttachments);

        this.modelFactory
                .forClass(workBaseClass)
                .embeddedProperty(WORK_ATTACHMENTS_EMBEDDED_PROPERTY, PublishedType.PAGE_LIST, workAttachments.getLabel())
                .ftsExcludedProperties(getListOfWorkAttachmentProperties(workAttachments));

        // propertyCount here is the five properties built by generateAttachmentsVirtualClass.
        if (oLog.isDebugEnabled())
            oLog.debug("[Model publication][%s][Track: '%s'] Importing attachments class '%s' with %d properties", publishedDataModel.getAppName(), publishedDataModel.getTrackingId().orElse(""), WORK_ATTACHMENTS_EMBEDDED_CLASS_NAME, workAttachments.propertyCount());
    }

    private Set<String> getListOfWorkAttachmentProperties(PublishedClass workAttachments) {
        // Example: _attachmentTitle becomes _attachments._attachmentTitle; the five properties
        // give five paths, collected into a set.
        return workAttachments.getProperties().stream().map(this::getDotNotationPropertyName).collect(Collectors.toSet());
    }

    private String getDotNotationPropertyName(PublishedProperty property) {
        return WORK_ATTACHMENTS_EMBEDDED_PROPERTY + "." + property.getPropertyName();
    }

    private PublishedClass generateAttachmentsVirtualClass() {
        PublishedClass workAttachments = new PublishedClass(CaseAttachmentVirtualClassPropertyAdder.WORK_ATTACHMENTS_EMBEDDED_CLASS_NAME);
        workAttachments.setPurelyVirtualClass(true);
        workAttachments.setEntityType(EntityType.CONCRETE);
        workAttachments.setMetadataType("EmbedClass");
        workAttachments.setLabel(CaseAttachmentVirtualClassPropertyAdder.WORK_ATTACHMENTS_EMBEDDED_CLASS_NAME);
        // pzInsKey is both the class key and one of the five properties.
        workAttachments.addClassKey("pzInsKey");
        workAttachments.addProperty(new ScalarProperty("_attachmentTitle"));
        workAttachments.addProperty(new ScalarProperty("_attachmentMemo"));
        // Only the content property turns whole-phrase indexing off; the other four keep the
        // default.
        workAttachments.addProperty(new ScalarProperty("_attachmentContent").setIndexWholePhrase(false));
        workAttachments.addProperty(new ScalarProperty("_attachmentKey"));
        workAttachments.addProperty(new ScalarProperty("pzInsKey"));
        return workAttachments;
    }

    /**
     * Reports the same property name and destination class that addProperty writes.
     */
    @Override
    public String propertyName() {
        return WORK_ATTACHMENTS_EMBEDDED_PROPERTY;
    }

    @Override
    public String destination() {
        return CaseAttachmentVirtualClassPropertyAdder.ATTACHMENTS_BASE_CLASS;
    }

}
