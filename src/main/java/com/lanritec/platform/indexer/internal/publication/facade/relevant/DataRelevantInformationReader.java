/*
 * Describes how app metadata records yield relevant data classes. Instances of
 * Data-Rule-AppMetadata are selected with a METADATA filter on the value DataClass and projected
 * to the application name, the metadata key and the ruleset. Each resulting page becomes one
 * RelevantInformation that carries a single class name taken from pyMetadataKey.
 */
package com.lanritec.platform.indexer.internal.publication.facade.relevant;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.engine.facade.database.DataModelFilterType;
import com.lanritec.platform.indexer.internal.infrastructure.facade.InstanceSelector;

/**
 * Reads the relevant information for app data.
 */
public class DataRelevantInformationReader implements RelevantInformationReader {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final String APP_NAME_FOR_RELEVANT_DATA = "pyAppName";

    private static final String RULESET_NAME_FOR_RELEVANT_DATA = "pyRuleSetName";

    private static final String DATA_CLASS_NAME_FOR_RELEVANT_DATA = "pyMetadataKey";

    private static final String FILTER_VALUE_FOR_FETCHING_RELEVANT_DATA = "DataClass";

    @Override
    public String getSourceClassName() {
        return "Data-Rule-AppMetadata";
    }

    @Override
    public InstanceSelector prepareInstanceSelector() {
        // The projection lists exactly the three properties that extract reads, so keep it in step
        // with extract when either changes.
        return InstanceSelector
            .builder()
            .projection(ImmutableList.of(APP_NAME_FOR_RELEVANT_DATA, DATA_CLASS_NAME_FOR_RELEVANT_DATA, RULESET_NAME_FOR_RELEVANT_DATA))
            .filter(DataModelFilterType.METADATA, ImmutableList.of(FILTER_VALUE_FOR_FETCHING_RELEVANT_DATA))
            .build();
    }

    @Override
    public RelevantInformation extract(ClipboardPage clipboardPage) {
        final String applicationName = clipboardPage.getString(APP_NAME_FOR_RELEVANT_DATA);
        final String ruleSet = clipboardPage.getString(RULESET_NAME_FOR_RELEVANT_DATA);
        final String dataClassName = clipboardPage.getString(DATA_CLASS_NAME_FOR_RELEVANT_DATA);

        // Exactly one class name per page: the pyMetadataKey value is used as the data class name.
        return new RelevantInformation.Builder()
            .applicationName(applicationName)
            .ruleSetName(ruleSet)
            .addClassName(dataClassName)
            .build();
    }
}
