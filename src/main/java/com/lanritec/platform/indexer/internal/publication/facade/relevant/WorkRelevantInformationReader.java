/*
 * Turns Rule-Application instances into RelevantInformation for case classes. All instances are
 * selected with the ALL filter and an empty value list, and projected to product name, ruleset and
 * the pyWorkMetaData list. extract then walks that list and collects the work type implementation
 * class of each entry, so one application page can yield several class names.
 */
package com.lanritec.platform.indexer.internal.publication.facade.relevant;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.indexer.engine.facade.database.DataModelFilterType;
import com.lanritec.platform.indexer.internal.infrastructure.facade.InstanceSelector;

/**
 * For reading work relevant information from rule-application class
 */
public class WorkRelevantInformationReader implements RelevantInformationReader {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final String APP_NAME_FOR_RELEVANT_WORK_CLASS = "pyProductName";

    private static final String RULESET_NAME_FOR_RELEVANT_WORK = "pyRuleSet";

    private static final String META_INFO_FOR_RELEVANT_WORK = "pyWorkMetaData";

    private static final String WORK_CLASS_NAME_FOR_RELEVANT_WORK = "pyWorkTypeImplementationClassName";

    @Override
    public String getSourceClassName() {
        return "Rule-Application";
    }

    @Override
    public InstanceSelector prepareInstanceSelector() {
        // The nested class-name property is reached through pyWorkMetaData, so it is not listed in
        // the projection itself.
        return InstanceSelector
            .builder()
            .projection(ImmutableList.of(APP_NAME_FOR_RELEVANT_WORK_CLASS, META_INFO_FOR_RELEVANT_WORK, RULESET_NAME_FOR_RELEVANT_WORK))
            .filter(DataModelFilterType.ALL, ImmutableList.of())
            .build();
    }

    @Override
    public RelevantInformation extract(ClipboardPage clipboardPage) {
        final String applicationName = clipboardPage.getString(APP_NAME_FOR_RELEVANT_WORK_CLASS);
        final String ruleSet = clipboardPage.getString(RULESET_NAME_FOR_RELEVANT_WORK);
        final RelevantInformation.Builder builder = new RelevantInformation.Builder().applicationName(applicationName).ruleSetName(ruleSet);
        // Each element of pyWorkMetaData is treated as a nested property whose
        // pyWorkTypeImplementationClassName holds a class name; entries naming A, B and then A
        // again give the class set [A, B].
        final ClipboardProperty property = clipboardPage.getProperty(META_INFO_FOR_RELEVANT_WORK);
        for (Object cp : property) {
            final ClipboardProperty clipboardProperty = (ClipboardProperty) cp;
            final String workClass = clipboardProperty.getProperty(WORK_CLASS_NAME_FOR_RELEVANT_WORK).getStringValue();
            builder.addClassName(workClass);
        }
        return builder.build();
    }
}
