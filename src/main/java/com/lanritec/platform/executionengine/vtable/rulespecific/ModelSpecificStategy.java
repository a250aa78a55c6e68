/*
 * Strategy used for both Rule-Obj-Model and Rule-Parse-XML rules, each of which gets its own
 * instance in Strategy. It keeps GenericStrategy's plain candidate builder and default query
 * template. Only the grouping changes: candidates are wrapped in a
 * ModelVirtualTableCandidatesGroupImpl.
 */
package com.lanritec.platform.executionengine.vtable.rulespecific;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.VirtualTableDependencyTracker;
import com.lanritec.platform.executionengine.vtable.internal.VirtualTableImpl;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidate;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidateRuleResolver;
import com.lanritec.platform.executionengine.vtable.value.internal.ModelVirtualTableCandidatesGroupImpl;
import com.lanritec.platform.executionengine.vtable.value.internal.VirtualTableCandidatesGroup;

import java.util.Collection;

public class ModelSpecificStategy extends GenericStrategy {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    public ModelSpecificStategy() {
        super();
    }

    @Override
    public VirtualTableCandidatesGroup getCandidatesGroupWrapper(VirtualRuleKey aTableKey,
                                                                 Collection<VirtualTableCandidate> candidates,
                                                                 VirtualTableCandidateRuleResolver resolver,
                                                                 VirtualTableImpl virtualTable,
                                                                 VirtualTableConfig config,
                                                                 VirtualTableDependencyTracker dependencyTracker) {

        // All arguments go through unchanged, plus this strategy. Candidates that were built and
        // loaded the generic way therefore end up in a model-specific group, and that group type
        // is the only difference from GenericStrategy.
        return new ModelVirtualTableCandidatesGroupImpl(aTableKey,
                candidates,
                resolver,
                virtualTable,
                config,
                dependencyTracker,
                this);
    }
}
