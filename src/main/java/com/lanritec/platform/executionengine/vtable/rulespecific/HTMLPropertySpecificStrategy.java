/*
 * Strategy for Rule-HTML-Property rules, whose candidate builder depends on the configuration.
 * When the configuration says this class needs assembly parameters, each row becomes a
 * ParameterizedVirtualTableCandidate that also carries the class-name generator factory and the
 * instance name provider. Otherwise the plain builder from GenericStrategy is used. Queries always
 * go through VirtualTableHTMLControlQueryTemplate, and candidates are always grouped by
 * HtmlPropertyVirtualTableGroupImpl, whichever builder was chosen.
 */
package com.lanritec.platform.executionengine.vtable.rulespecific;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.VirtualTableDependencyTracker;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableDbTableLocator;
import com.lanritec.platform.executionengine.vtable.dao.internal.query.VirtualTableHTMLControlQueryTemplate;
import com.lanritec.platform.executionengine.vtable.dao.query.RuleSpecificQueryTemplate;
import com.lanritec.platform.executionengine.vtable.internal.VirtualTableImpl;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidate;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidateRuleResolver;
import com.lanritec.platform.executionengine.vtable.value.CandidateBuilder;
import com.lanritec.platform.executionengine.vtable.value.internal.HtmlPropertyVirtualTableGroupImpl;
import com.lanritec.platform.executionengine.vtable.value.internal.ParameterizedVirtualTableCandidate;
import com.lanritec.platform.executionengine.vtable.value.internal.VirtualTableCandidatesGroup;

import java.util.Collection;

public class HTMLPropertySpecificStrategy extends GenericStrategy {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    public HTMLPropertySpecificStrategy() {
        super();
    }

    @Override
    public CandidateBuilder candidateBuilder(VirtualTableConfig aConfig) throws Exception {
        // The check runs once, when the builder is requested, not once per row, so a builder
        // already handed out keeps its kind. The class name is a fixed literal matching the name
        // this strategy is registered under in Strategy.
        if (aConfig.doesClassNeedAssemblyParameters("Rule-HTML-Property")) {
            // Same row fields as the generic builder, in the same order, with
            // classNameGeneratorFactory inserted before genProvider and instanceNameProvider
            // appended after classMap.
            return (DAObject, config, thread, containerFactory, forceAssembly, classNameGeneratorFactory, genProvider, classMap, instanceNameProvider) -> {
                return new ParameterizedVirtualTableCandidate(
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
                        classNameGeneratorFactory,
                        genProvider,
                        classMap,
                        instanceNameProvider);
            };
        } else {
            // Without assembly parameters, rows become plain VirtualTableCandidate objects. The
            // query template and group wrapper below are still the HTML-specific ones.
            return super.candidateBuilder(aConfig);
        }

    }

    @Override
    public RuleSpecificQueryTemplate query(boolean aCrossTenant, VirtualTableConfig aConfig, VirtualTableDbTableLocator aTableLocator) {
        // Chosen for both builder branches; aCrossTenant, config and locator are forwarded
        // unchanged.
        return new VirtualTableHTMLControlQueryTemplate(aCrossTenant, aConfig, aTableLocator);
    }

    @Override
    public VirtualTableCandidatesGroup getCandidatesGroupWrapper(VirtualRuleKey aTableKey,
                                                                 Collection<VirtualTableCandidate> candidates,
                                                                 VirtualTableCandidateRuleResolver resolver,
                                                                 VirtualTableImpl virtualTable,
                                                                 VirtualTableConfig config,
                                                                 VirtualTableDependencyTracker dependencyTracker) {
        // Passes this strategy to the group last, just as the generic version does.
        return new HtmlPropertyVirtualTableGroupImpl(aTableKey,
                candidates,
                resolver,
                virtualTable,
                config,
                dependencyTracker,
                this);
    }

}
