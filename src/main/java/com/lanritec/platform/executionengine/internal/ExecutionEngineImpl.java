/*
 * Gathers the execution engine's collaborators in one object: an injector builds it with twenty
 * services, each is stored in a final field, and the getters hand those same instances back to any
 * caller. The one method that does more, getCacheDataToCandidateMapper, builds a new mapper on
 * each call from the caller's thread, config and force flag plus six of the stored services. Four
 * of those services (generation provider, class map, instance-name provider and candidate-builder
 * factory) have no getter and reach callers only inside that mapper. No field is reassigned after
 * construction, so each getter returns the same reference for the engine's lifetime.
 */
package com.lanritec.platform.executionengine.internal;

import com.lanritec.belvarex.data.external.access.InstanceNameAPI;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.exec.internal.declare.infengine.DeclareTriggerStateManager;
import com.lanritec.belvarex.generation.external.PRGenProviderForModules;
import com.lanritec.belvarex.generation.external.cache.VirtualRuleCacheSysMgmt;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executionengine.ExecutionEngine;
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
import com.lanritec.platform.executionengine.vtable.value.RuleSpecificCandidateBuilderFactory;
import com.lanritec.platform.executionengine.vtable.value.internal.CacheDataToCandidateMapper;

import java.util.Collection;

import javax.inject.Inject;

public class ExecutionEngineImpl implements ExecutionEngine
{

	/**
	 * This property identifies the current version of this class.
	 */
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * Provides logic to build virtual key objects
	 */
	private final VirtualRuleKeyFactory     ruleKeyFactory;

	/**
	 * Holds vtable configuration
	 */
	private final VirtualTableConfig        config;

	/**
	 * Factory, responsible for creating new containers
	 */
	private final RuleContainerFactory      containerFactory;

	/**
	 * Generates class name for assembly programs
	 */
	private final AssemblyClassNameGenerator assemblyClassNameGenerator;

	/**
	 * Generates class name for loader
	 */
	private final ClassNameGeneratorFactory classNameInputFactory;

	/**
	 * Passed into every mapper built by getCacheDataToCandidateMapper; no getter exposes it.
	 */
	private final PRGenProviderForModules   genProvider;

	/**
	 * Like genProvider, reaches callers only through the mappers this engine builds.
	 */
	private final ClassMap                  classMap;

	/**
	 * Also reaches callers only through the mappers built here.
	 */
	private final InstanceNameAPI           instanceNameProvider;

	/**
	 * Returned as is by getRuleDispatcher; PageListUtilityImpl obtains its dispatcher from the
	 * runtime on each call, not from this field.
	 */
	private final RuleDispatcher            ruleDispatcher;

	/**
	 * Represents modularized interface to loadtime
	 */
	private final Loadtime                  loadtime;

	/**
	 * Held for the getter only; the engine itself never calls the three intrinsic helpers.
	 */
	private final PageListUtility pageListUtility;

	private final PropertyUtility propertyUtility;

	private final PageUtility pageUtility;

	private final VirtualTableClientHelper  virtualTableClientHelper;

	private final VirtualTable              virtualTable;

	/**
	 * Stored from the virtualRuleCacheSysMgmt parameter and returned by getVirtualTableSystemMgmt,
	 * whose name differs from this field's type name.
	 */
	private final VirtualRuleCacheSysMgmt virtualTableSysMgmt;

	private final VirtualTableDependencyTracker dependencyTracker;

	/**
	 * Handed only to the mappers built by getCacheDataToCandidateMapper.
	 */
	private final RuleSpecificCandidateBuilderFactory ruleSpecificCandidateBuilderFactory;

	private final RuleSpecificQueryFactory    ruleSpecificQueryFactory;

	/**
	 * Shared by every caller of getDeclareTriggerStateManager; with DeclareTriggerStateManagerImpl
	 * injected, triggers disabled by one caller stay disabled for all until some caller enables
	 * them.
	 */
	private final DeclareTriggerStateManager triggerStateManager;

	/**
	 * The injector supplies all twenty arguments. Parameter order differs from field order, so
	 * each assignment below must be checked by type rather than by position. Nothing is
	 * null-checked, so a missing service surfaces only when a getter's caller or a mapper uses it.
	 */
	@Inject
	public ExecutionEngineImpl(final VirtualRuleKeyFactory aRuleKeyFactory,
	                           final VirtualTableConfig aConfig,
	                           final RuleContainerFactory aContainerFactory,
	                           final AssemblyClassNameGenerator asmNameGen,
	                           final ClassNameGeneratorFactory classNameInputFactory,
	                           final PRGenProviderForModules genProvider,
	                           final ClassMap classMap,
	                           final InstanceNameAPI instanceNameProvider,
	                           final RuleDispatcher ruleDispatcher,
	                           final Loadtime loadtime,
	                           final PageListUtility pageListUtility,
	                           final PropertyUtility propertyUtility,
	                           final PageUtility pageUtility,
	                           final VirtualTableDependencyTracker depTracker,
	                           final VirtualTableClientHelper virtualTableClientHelper,
	                           final RuleSpecificCandidateBuilderFactory aRuleSpecificCandidateBuilderFactory,
	                           final RuleSpecificQueryFactory aRuleSpecificQueryFactory,
	                           final VirtualTable virtualTable,
	                           final VirtualRuleCacheSysMgmt virtualRuleCacheSysMgmt,
	                           final DeclareTriggerStateManager triggerStateManager
	                          )
	{
		super();
		// Each field is assigned once here and never again; since all are final, their values are
		// visible to any thread that obtains the constructed engine.
		ruleKeyFactory = aRuleKeyFactory;
		config = aConfig;
		containerFactory = aContainerFactory;
		assemblyClassNameGenerator = asmNameGen;
		this.classNameInputFactory = classNameInputFactory;
		this.genProvider = genProvider;
		this.classMap = classMap;
		this.instanceNameProvider = instanceNameProvider;
		this.ruleDispatcher = ruleDispatcher;
		this.loadtime = loadtime;
		this.pageListUtility = pageListUtility;
		this.propertyUtility = propertyUtility;
		this.pageUtility = pageUtility;
		dependencyTracker = depTracker;
		this.virtualTableClientHelper = virtualTableClientHelper;
		ruleSpecificCandidateBuilderFactory = aRuleSpecificCandidateBuilderFactory;
		ruleSpecificQueryFactory = aRuleSpecificQueryFactory;
		this.virtualTable = virtualTable;
		virtualTableSysMgmt = virtualRuleCacheSysMgmt;
		this.triggerStateManager = triggerStateManager;
	}

	@Override
	public VirtualRuleKeyFactory getVirtualRuleKeyFactory() {
		// Returns the injected instance unchanged; like every getter here it creates nothing.
		return ruleKeyFactory;
	}

	@Override
	public VirtualTableConfig getVirtualTableConfig() {
		return config;
	}

	@Override
	public RuleContainerFactory getRuleContainerFactory() {
		return containerFactory;
	}

	@Override
	public AssemblyClassNameGenerator getAssemblyClassNameGenerator() {
		return assemblyClassNameGenerator;
	}

	@Override
	public ClassNameGeneratorFactory getClassNameGeneratorFactory() {
		return classNameInputFactory;
	}

	/**
	 * Builds a new mapper on each call, so mappers never share per-call values such as the thread
	 * or the force flag. The config passed in is used, not the stored config field, letting a
	 * caller run with settings other than the engine's own.
	 */
	@Override
	public ResultCollector<VirtualTableCacheDataAccessor, Collection<VirtualTableCandidate>> getCacheDataToCandidateMapper(final IPRThread thread,
	            final VirtualTableConfig  aConfig,
	            final boolean aForceAssembly)
	{
		return new CacheDataToCandidateMapper(thread,
		                                      aConfig,
		                                      containerFactory,
		                                      aForceAssembly,
		                                      classNameInputFactory,
		                                      genProvider,
		                                      classMap,
		                                      instanceNameProvider,
		                                      ruleSpecificCandidateBuilderFactory);
	}

	@Override
	public RuleDispatcher getRuleDispatcher() {
		return ruleDispatcher;
	}

	@Override
	public PageListUtility getPageListUtility() {
		return pageListUtility;
	}

	@Override
	public PropertyUtility getPropertyUtility() {
		return propertyUtility;
	}

	@Override
	public PageUtility getPageUtility() {
		return pageUtility;
	}

	@Override

	public Loadtime getLoadtime()
	{
		return loadtime;
	}

	@Override
	public VirtualTableClientHelper getVTableClientHelper() {
		return virtualTableClientHelper;
	}

	@Override
	public VirtualTable getVirtualTable() {
		return virtualTable;
	}

	@Override
	public VirtualTableDependencyTracker getVirtualTableDependencyTracker() {
		return dependencyTracker;
	}

	@Override
	public RuleSpecificQueryFactory getRuleSpecificQueryFactory(){
		return ruleSpecificQueryFactory;
	}

	@Override
	public VirtualRuleCacheSysMgmt getVirtualTableSystemMgmt(){
		return virtualTableSysMgmt;
	}

	@Override
	public DeclareTriggerStateManager getDeclareTriggerStateManager()
	{
		return triggerStateManager;
	}


}
