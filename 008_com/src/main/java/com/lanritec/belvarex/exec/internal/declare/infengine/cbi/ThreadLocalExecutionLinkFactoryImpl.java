/*
 * Exposes one shared instance, created when the class loads and returned by getFactory, that sets
 * up the thread-local object pooling base class under the name ExecutionLink with a cap of 25.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.exec.external.declare.infengine.cbi.ThreadLocalExecutionLinkFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractThreadLocalObjectFactory;

public class ThreadLocalExecutionLinkFactoryImpl extends
		AbstractThreadLocalObjectFactory implements ThreadLocalExecutionLinkFactory {
	
	private static final String VERSION = ModuleVersion
			.register("$Id: ThreadLocalExecutionLinkFactoryImpl.java 47615 2013-02-28 21:47:48Z TaylorQuinn $");

	private static final LogHelper oLog = new LogHelper(
			ThreadLocalExecutionLinkFactoryImpl.class);
	
	/**
	 * Cap passed as the second argument of the base constructor; it holds the same value as the
	 * execution chain factory's cap.
	 */
	private static final int RETAIN_MAX = 25;

	/* Singleton pattern */

	private static final ThreadLocalExecutionLinkFactoryImpl gExecutionLinkFactory = new ThreadLocalExecutionLinkFactoryImpl();

	/**
	 * Private, so the eagerly built gExecutionLinkFactory stays the only instance.
	 */
	private ThreadLocalExecutionLinkFactoryImpl() {
		super("ExecutionLink", RETAIN_MAX, true, oLog);
	}

	public static final ThreadLocalExecutionLinkFactoryImpl getFactory() {
		return gExecutionLinkFactory;
	}

	public void updateGlobalCountsForThread() {
	}

	public String getReport() {
		return null;
	}

	protected void clearObject(Object aBeingReturned) {
	}

	protected Object newProduct() {
		return null;
	}

}
