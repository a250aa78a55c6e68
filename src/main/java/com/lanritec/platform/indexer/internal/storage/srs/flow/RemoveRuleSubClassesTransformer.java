/*
 * Strips rule subclasses from a published data model. transform first collects every class whose
 * metadata type is "RuleClass", except "Rule-" itself and "@AllRules", and only then removes them
 * one by one. Gathering the list first keeps removal out of the stream over getPublishedClasses.
 */
package com.lanritec.platform.indexer.internal.storage.srs.flow;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.publication.flow.FlowTransformer;
import com.lanritec.platform.indexer.publication.model.PublishedClass;
import com.lanritec.platform.indexer.publication.model.PublishedDataModel;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Removes the subclasses of Rule- (except @AllRules) from the data model.
 */
public class RemoveRuleSubClassesTransformer implements FlowTransformer {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public void transform(final PublishedDataModel publishedDataModel) {
        final List<PublishedClass> classesToRemove = findRuleSubclasses(publishedDataModel);
        // Removal happens on the collected list, not inside the stream, so the model's class
        // collection is not changed while it is being iterated.
        classesToRemove.forEach(publishedDataModel::removeClass);
    }

    private List<PublishedClass> findRuleSubclasses(final PublishedDataModel publishedDataModel) {
        return publishedDataModel.getPublishedClasses().stream().filter(this::isRuleSubClass).collect(Collectors.toList());
    }

    private boolean isRuleSubClass(final PublishedClass publishedClass) {
        // The constants are on the left, so a null metadata type or class name yields false
        // instead of throwing. For example, "Rule-Obj-Flow" with type "RuleClass" is removed,
        // while "Rule-" and "@AllRules" are kept.
        return "RuleClass".equals(publishedClass.getMetadataType()) &&
                !"Rule-".equals(publishedClass.getClassName()) &&
                !"@AllRules".equals(publishedClass.getClassName());
    }

}
