/*
 * Default rule-specific strategy: it builds a plain VirtualTableCandidate from each data-access
 * row, wraps candidates in a GenericVirtualTableCandidatesGroupImpl and loads rows through
 * VirtualTableDefaultQueryTemplate. HTMLPropertySpecificStrategy, ModelSpecificStategy and
 * RDESpecificStrategy extend it. Each replaces some of these three steps and inherits the rest. It
 * keeps no instance state, so one instance can serve every table.
 */
package com.lanritec.platform.executionengine.vtable.rulespecific;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.VirtualTableDependencyTracker;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableDbTableLocator;
import com.lanritec.platform.executionengine.vtable.dao.internal.query.VirtualTableDefaultQueryTemplate;
import com.lanritec.platform.executionengine.vtable.dao.query.RuleSpecificQueryTemplate;
import com.lanritec.platform.executionengine.vtable.internal.VirtualTableImpl;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidate;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidateRuleResolver;
import com.lanritec.platform.executionengine.vtable.value.CandidateBuilder;
import com.lanritec.platform.executionengine.vtable.value.internal.GenericVirtualTableCandidatesGroupImpl;
import com.lanritec.platform.executionengine.vtable.value.internal.VirtualTableCandidatesGroup;

import java.util.Collection;

public class GenericStrategy implements RuleSpecificStrategy {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    /**
     * Protected and static so subclasses share it; RDESpecificStrategy logs its note-change
     * failures through this logger.
     */
    protected static final LogHelper oLog = new LogHelper(VirtualTableCandidate.class);

    public GenericStrategy() {
    }

    @Override
    public CandidateBuilder candidateBuilder(VirtualTableConfig aConfig) throws Exception {
        // aConfig is not consulted, so every configuration gets the same builder. The row's fields
        // are copied one to one from insId through checksum, followed by genProvider and classMap.
        // Of the lambda's own parameters, classNameGeneratorFactory and instanceNameProvider are
        // not passed to the candidate.
        return (DAObject, config, thread, containerFactory, forceAssembly, classNameGeneratorFactory, genProvider, classMap, instanceNameProvider) -> {
            return new VirtualTableCandidate(
                    thread, config, containerFactory, forceAssembly, DAObject.getInsId(),
                    DAObject.getRuleSetName(),
                    DAObject.getRuleSetVersion(),
                    DAObject.getInstanceClass(),
                    DAObject.getObjectClass(),
                    DAObject.getHandle(),
                    DAObject.getAvailability(),
                    DAObject.getStartDate(),
                    DAObject.getEndDate(),
                    DAObject.getCircumstanceType(),
                    DAObject.getCircumstanceProperty(),
                    DAObject.getCircumstanceValue(),
                    DAObject.getCircumstanceDateProperty(),
                    DAObject.getCircumstanceDateValue(),
                    DAObject.getHidesCircumstancedRules(),
                    DAObject.getBaseDateCircumstanceSort(),
                    DAObject.getTenantId(),
                    DAObject.getChecksum(),
                    genProvider,
                    classMap);
        };
    }

    @Override
    public VirtualTableCandidatesGroup getCandidatesGroupWrapper(VirtualRuleKey aTableKey,
                                                                 Collection<VirtualTableCandidate> candidates,
                                                                 VirtualTableCandidateRuleResolver resolver,
                                                                 VirtualTableImpl virtualTable,
                                                                 VirtualTableConfig config,
                                                                 VirtualTableDependencyTracker dependencyTracker) {
        // Every argument goes through unchanged, and this strategy is handed to the group as its
        // last argument.
        return new GenericVirtualTableCandidatesGroupImpl(aTableKey,
                candidates,
                resolver,
                virtualTable,
                config,
                dependencyTracker,
                this);
    }

    @Override
    public RuleSpecificQueryTemplate query(boolean aCrossTenant, VirtualTableConfig aConfig, VirtualTableDbTableLocator aTableLocator) {
        // ModelSpecificStategy uses this template because it does not override the method;
        // HTMLPropertySpecificStrategy and RDESpecificStrategy substitute their own templates.
        // aCrossTenant, config and locator are forwarded as given.
        return new VirtualTableDefaultQueryTemplate(aCrossTenant, aConfig, aTableLocator);
    }
}
