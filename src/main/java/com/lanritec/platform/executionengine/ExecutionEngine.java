/*
 * Declares the component provider for the execution service: each method hands out one building
 * block, such as the rule key factory, the virtual table and its configuration, the rule container
 * factory, the class name generators, the rule dispatcher, load-time support and the page,
 * page-list and property utilities. The interface holds no state and sets no call order itself, so
 * any caching or sharing of the returned objects is left to implementations. All methods are
 * parameterless getters except getCacheDataToCandidateMapper, which builds its result from a
 * thread, a cache configuration and a flag.
 */
package com.lanritec.platform.executionengine;

import com.lanritec.belvarex.exec.internal.declare.infengine.DeclareTriggerStateManager;
import com.lanritec.belvarex.generation.external.cache.VirtualRuleCacheSysMgmt;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executionengine.intrinsic.PageListUtility;
import com.lanritec.platform.executionengine.intrinsic.PageUtility;
import com.lanritec.platform.executionengine.intrinsic.PropertyUtility;
import com.lanritec.platform.executionengine.runtime.Loadtime;
import com.lanritec.platform.executionengine.runtime.RuleDispatcher;
import com.lanritec.platform.executionengine.vtable.VirtualTable;
import com.lanritec.platform.executionengine.vtable.VirtualTableClientHelper;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.VirtualTableDependencyTracker;
import com.lanritec.platform.executionengine.vtable.asm.AssemblyClassNameGenerator;
import com.lanritec.platform.executionengine.vtable.asm.ClassNameGeneratorFactory;
import com.lanritec.platform.executionengine.vtable.containers.RuleContainerFactory;
import com.lanritec.platform.executionengine.vtable.dao.ResultCollector;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableCacheDataAccessor;
import com.lanritec.platform.executionengine.vtable.dao.query.RuleSpecificQueryFactory;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKeyFactory;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidate;

import java.util.Collection;

/**
 * An <code>ExecutionEngine</code> is a "component provider". It's main purpose
 * is to hand out the classes which are the core building blocks of execution
 * service.
 * 
 */
public interface ExecutionEngine {

	VirtualRuleKeyFactory getVirtualRuleKeyFactory();

	VirtualTableConfig getVirtualTableConfig();

	/**
	 * Returns the <code>RuleContainerFactory</code>.
	 */
	RuleContainerFactory getRuleContainerFactory();

	/**
	 * Return a fully configured <code>AssemblyClassNameGenerator</code>.
	 */
	AssemblyClassNameGenerator getAssemblyClassNameGenerator();

	ClassNameGeneratorFactory getClassNameGeneratorFactory();

	/**
	 * Unlike the other getters, this one takes arguments: the thread and cache configuration to
	 * work against, and the shouldRemoveDisabledRules flag. The returned collector is typed to
	 * turn a VirtualTableCacheDataAccessor into a collection of VirtualTableCandidate.
	 */
	ResultCollector<VirtualTableCacheDataAccessor, Collection<VirtualTableCandidate>> getCacheDataToCandidateMapper(
			IPRThread oThread, VirtualTableConfig cacheConfig, boolean shouldRemoveDisabledRules);

	/**
	 * <code>RuleDispatcher</code> handles the actual dispatch of calls to
	 * instructions in rule containers.
	 */
	RuleDispatcher getRuleDispatcher();

	PageListUtility getPageListUtility();

	Loadtime getLoadtime();

	VirtualTableClientHelper getVTableClientHelper();

	VirtualTable getVirtualTable();

	/**
	 * Marked deprecated, as is getRuleSpecificQueryFactory below; both remain part of the
	 * interface, so every implementation must still supply them.
	 */
	@Deprecated
	VirtualTableDependencyTracker getVirtualTableDependencyTracker();

	@Deprecated
	RuleSpecificQueryFactory getRuleSpecificQueryFactory();

	VirtualRuleCacheSysMgmt getVirtualTableSystemMgmt();

	DeclareTriggerStateManager getDeclareTriggerStateManager();

	PropertyUtility getPropertyUtility();

	PageUtility getPageUtility();
	
}
