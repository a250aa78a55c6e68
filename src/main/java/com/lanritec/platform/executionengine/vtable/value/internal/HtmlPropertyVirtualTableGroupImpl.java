/*
 * Extends the generic candidate group with one extra operation that drops a compiled container. It
 * resolves the candidate for the Rule-HTML-Property class and the Stream aspect, removes that
 * candidate's container stored under the assembly parameters' hash, and asks the assembly handler
 * to invalidate the container's instance class. Resolution, caching and the other invalidation
 * logic are inherited unchanged.
 */
package com.lanritec.platform.executionengine.vtable.value.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.generator.AssemblyParameters;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.VirtualTableDependencyTracker;
import com.lanritec.platform.executionengine.vtable.asm.AssemblyHandler;
import com.lanritec.platform.executionengine.vtable.containers.VirtualRuleContainer;
import com.lanritec.platform.executionengine.vtable.internal.VirtualTableImpl;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidate;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidateRuleResolver;
import com.lanritec.platform.executionengine.vtable.rulespecific.RuleSpecificStrategy;
import com.lanritec.platform.executionengine.vtable.rulespecificapi.HtmlPropertyVirtualTableAPI;

import java.util.Collection;

/**
 *
 * This class keeps track of the Virtual Table Candidates for Rule-HTML-Property rules and
 * can invalidate the container of the stream aspect.
 */
public class HtmlPropertyVirtualTableGroupImpl extends GenericVirtualTableCandidatesGroupImpl implements HtmlPropertyVirtualTableAPI {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	public HtmlPropertyVirtualTableGroupImpl(VirtualRuleKey aTableKey,
			Collection<VirtualTableCandidate> candidateList,
			VirtualTableCandidateRuleResolver resolver,
			VirtualTableImpl virtualTable,
			VirtualTableConfig virtualTableConfig,
			VirtualTableDependencyTracker dependencyTracker, RuleSpecificStrategy aCurrentStrategy) {
		super(aTableKey, candidateList, resolver, virtualTable, virtualTableConfig, dependencyTracker, aCurrentStrategy);
	}

	@Override
	public void invalidateContainer(IExecutable aExecutable, VirtualRuleKey tableKey,
			AssemblyParameters assemblyParameters, AssemblyHandler assemblyHandler) throws FirstUseAssemblerException {
		// Resolve the candidate for the stream aspect and invalidate its cached container
		if (this.candidateList != null) {
			// Does nothing when the group has no candidates, when no candidate resolves, or when
			// no container is stored under that hash.
			final VirtualTableCandidate candidate = this.mResolver.resolveCandidate(aExecutable, tableKey,
					"Rule-HTML-Property", "Stream", this.candidateList,
					assemblyParameters);
			if (candidate != null) {
				// removeContainer both detaches the container from the candidate and returns it,
				// so the next resolve for this hash builds a fresh one.
				final VirtualRuleContainer ruleContainer = candidate
						.removeContainer(assemblyParameters.getHash());
				if (null != ruleContainer) {
					assemblyHandler.invalidate(ruleContainer.getInstanceClassName());
				}
			}
		}
	}

}
