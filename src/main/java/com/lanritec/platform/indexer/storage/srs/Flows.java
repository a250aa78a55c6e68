/*
 * Defines three fixed publication flows for the search storage service. Each flow has a name, a
 * source, an ordered list of transformations and the same output step. The platform flow reads
 * rule data and adds extra transformations around the steps it shares with the application flow.
 * The unpublish flow goes straight from its source to the output.
 */
package com.lanritec.platform.indexer.storage.srs;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.publication.flow.FlowDefinition;
import com.lanritec.platform.search.dispatcher.ExternalStorageServiceImpl;

public final class Flows {

    private static final String VERSION = ModuleVersion.register("$Id: $");
    private static final String SEARCH_MODEL_TYPE = "SRS";

    private Flows() {
        //hidden utility class constructor
    }

    /**
     * The builder takes transformations in the order given here. This flow has six, the same six
     * the platform flow runs from its third step on.
     */
    public static final FlowDefinition SEARCH_FLOW_APPLICATION = FlowDefinition.ofStorage(ExternalStorageServiceImpl.SEARCH_SERVICE)
            .name("Application")
            .source("RelevantInformationSource")
            .transformation("RemoveRuleSubClassesTransformer")
            .transformation("ImportNecessaryEmbedClasses")
            .transformation("ApplyInheritanceTransformer")
            .transformation("GenericReferenceTransformer")
            .transformation("PredefinedPropertyTransformer")
            .transformation("AddArtificialPropertyTransformer")
            .output("PublishedDataModelOutput")
            .build();

    /**
     * This flow has no transformations. Its source feeds the output step that the other two flows
     * also use.
     */
    public static final FlowDefinition SEARCH_UNPUBLISH_FLOW = FlowDefinition.ofStorage(ExternalStorageServiceImpl.SEARCH_SERVICE)
            .name("Unpublish")
            .source("UnpublishSource")
            .output("PublishedDataModelOutput")
            .build();

    /**
     * Nine transformations: two before the six shared with the application flow and one after
     * them.
     */
    public static final FlowDefinition SEARCH_FLOW_PLATFORM = FlowDefinition.ofStorage(ExternalStorageServiceImpl.SEARCH_SERVICE)
            .name("Platform")
            .source("RuleDataSource")
            .transformation("AddVirtualEntityTransformer")
            .transformation("CustomSearchPropertiesTransformer")
            .transformation("RemoveRuleSubClassesTransformer")
            .transformation("ImportNecessaryEmbedClasses")
            .transformation("ApplyInheritanceTransformer")
            .transformation("GenericReferenceTransformer")
            .transformation("PredefinedPropertyTransformer")
            .transformation("AddArtificialPropertyTransformer")
            .transformation("InheritFTSExclusionListTransformer")
            .output("PublishedDataModelOutput")
            .build();
}
