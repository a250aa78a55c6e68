/*
 * Pools ExecutionPlanner.ExecutionChain objects per thread through one shared instance. acquire
 * takes a chain from the pooling base class and initializes it, release hands it back, and the
 * protected hooks supply new chains and wipe returned ones with cleanForReuse. Reporting and
 * global counts forward to the base class.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.exec.external.declare.infengine.cbi.ThreadLocalExecutionChainFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractThreadLocalObjectFactory;

/**
 * Pooling in this class is keyed to the current thread.
 * 
 */
public class ThreadLocalExecutionChainFactoryImpl extends
		AbstractThreadLocalObjectFactory implements ThreadLocalExecutionChainFactory {

	private static final String VERSION = ModuleVersion
			.register("$Id: ThreadLocalExecutionChainFactoryImpl.java 47615 2013-02-28 21:47:48Z TaylorQuinn $");

	private static final LogHelper oLog = new LogHelper(
			ThreadLocalExecutionChainFactoryImpl.class);

	private static final int RETAIN_MAX = 25;

	/* Singleton pattern */

	private static final ThreadLocalExecutionChainFactoryImpl gExecutionChainFactory = new ThreadLocalExecutionChainFactoryImpl();

	private ThreadLocalExecutionChainFactoryImpl() {
		super("ExecutionChain", RETAIN_MAX, true, oLog);
	}

	public static final ThreadLocalExecutionChainFactoryImpl getFactory() {
		return gExecutionChainFactory;
	}

	/**
	 * Works on the singleton rather than this; initialize runs before the chain is returned,
	 * taking the manager before the working key.
	 */
	public ExecutionPlanner.ExecutionChain acquire(int aFlavorConst, boolean aForward, FragmentKey aWorking,
			DeclarativeCacheManagerImpl aManager) {
		ExecutionPlanner.ExecutionChain ecRef = (ExecutionPlanner.ExecutionChain) gExecutionChainFactory
				.acquireObject();
		ecRef.initialize(aFlavorConst, aForward, aManager, aWorking);
		return ecRef;
	}

	public String getReport() {
		return gExecutionChainFactory.report();
	}

	public void updateGlobalCountsForThread() {
		gExecutionChainFactory.updateGlobalCounts();
	}

	/**
	 * Callers should not keep using the chain once it is handed back here.
	 */
	public void release(ExecutionPlanner.ExecutionChain aChainRef) {
		gExecutionChainFactory.releaseObject(aChainRef);
	}

	/**
	 * Calls cleanForReuse so state from the last use does not carry into the next acquire.
	 */
	protected void clearObject(Object aBeingReturned) {
		((ExecutionPlanner.ExecutionChain)aBeingReturned).cleanForReuse();
	}

	protected Object newProduct() {
		return new ExecutionPlanner.ExecutionChain();
	}

}
