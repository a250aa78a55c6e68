/*
 * Builds initial-load query objects for one thread, config and table locator fixed at
 * construction. Each createInstance call takes a candidate mapper from the execution engine (never
 * forcing assembly) and a cross-tenant query template for the given class, with null selecting the
 * generic template, and wraps them in an InitialLoadQuery.
 */
package com.lanritec.belvarex.generation.internal.vtable.dao;

import com.lanritec.belvarex.generation.internal.vtable.dao.impl.InitialLoadQuery;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.containers.RuleContainerFactory;
import com.lanritec.platform.executionengine.vtable.dao.ResultCollector;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableCacheDataAccessor;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableDbTableLocator;
import com.lanritec.platform.executionengine.vtable.dao.query.RuleSpecificQueryFactory;
import com.lanritec.platform.executionengine.vtable.dao.query.RuleSpecificQueryTemplate;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidate;
import com.lanritec.platform.modules.PRModulesProvider;

import java.util.Collection;

public class VirtualTableQueryInitialLoaderFactory {

	private static final String VERSION = ModuleVersion
			.register("$Id:$");

	private RuleContainerFactory mFactory;
	private VirtualTableConfig mConfig;
	private IPRThread mThread;
	private VirtualTableDbTableLocator mTableLocator;
	private RuleSpecificQueryFactory mRuleSpecificQueryFactory;

	public VirtualTableQueryInitialLoaderFactory(IPRThread aThread,
			RuleContainerFactory aFactory, VirtualTableConfig aConfig,
			VirtualTableDbTableLocator aTableLocator,
			RuleSpecificQueryFactory aRuleSpecificQueryFactory) {
		mThread = aThread;
		mFactory = aFactory;
		mConfig = aConfig;
		mTableLocator = aTableLocator;
		mRuleSpecificQueryFactory = aRuleSpecificQueryFactory;
	}

	/**
	 * Templates are always requested cross-tenant, so every initial load spans tenants.
	 */
	protected RuleSpecificQueryTemplate getQueryFactory(String objClass) {
		return mRuleSpecificQueryFactory.getConcreteQuery(objClass, true, mConfig, mTableLocator);
	}

	public AbstractVirtualTableCacheQuery<Collection<VirtualTableCandidate>> createInstance(
			String aObjClass) {
		// The mapper is fetched on each call rather than stored in a field, so each returned query
		// holds the mapper the engine gave for that call.
		ResultCollector<VirtualTableCacheDataAccessor, Collection<VirtualTableCandidate>> cacheDataToCandidateMapper = PRModulesProvider.get().getExecutionEngine().getCacheDataToCandidateMapper(mThread, mConfig, false);
		return new InitialLoadQuery<Collection<VirtualTableCandidate>>(
				mConfig,
				mTableLocator,
				cacheDataToCandidateMapper,getQueryFactory(aObjClass));
	}

}
