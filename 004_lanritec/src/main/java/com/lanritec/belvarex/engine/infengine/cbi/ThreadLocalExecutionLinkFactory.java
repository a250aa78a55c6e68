/*
 * Hands out ExecutionLink objects through one static instance of a factory built on
 * AbstractThreadLocalObjectFactory, exposed only as static methods. Callers get a link from
 * acquire, already initialized with their arguments, and give it back through release. The base
 * factory calls clearObject when resetting a returned link with cleanForReuse, and newProduct when
 * it needs a new one.
 */
package com.lanritec.belvarex.engine.infengine.cbi;

import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.infengine.cbi.ExecutionPlanner.ExecutionLink;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractThreadLocalObjectFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.List;

public class ThreadLocalExecutionLinkFactory extends AbstractThreadLocalObjectFactory
{
	static public final String COPYRIGHT = "Copyright (c) 2006  Example Corp.";
	static public final String VERSION   = ModuleVersion.register("$Id: ThreadLocalExecutionLinkFactory.java,v 1.1 2007/04/20 14:08:30 devuser Exp $");
	
	private static final LogHelper oLog = new LogHelper(ThreadLocalExecutionLinkFactory.class);

	/**
	 * Passed to the base factory as its second constructor argument, alongside the "ExecutionLink"
	 * label.
	 */
	private static final int RETAIN_MAX = 25;
	
	/**
	 * Factory is private and is only available through class methods
	 */
	private ThreadLocalExecutionLinkFactory ()
	{super("ExecutionLink", RETAIN_MAX, true, oLog);}
	private static final ThreadLocalExecutionLinkFactory gExecutionLinkFactory = new ThreadLocalExecutionLinkFactory();
	
	public static ExecutionLink acquire (PRThreadImpl aThread, int aFlavorConst, boolean aForward, ContextualExecutionFragment aFragment, ClipboardPage aTopLevelPage, List aUniqueFragments)
	{
		ExecutionLink elRef = (ExecutionLink) gExecutionLinkFactory.acquireObject();
		// Each link is initialized on every acquire, so a pooled link always carries this call's
		// thread, flavor, direction, fragment and pages.
		elRef.initialize(aThread, aFlavorConst, aForward, aFragment, aTopLevelPage, aUniqueFragments);
		return(elRef);
	}
	
	/**
	 * <b>All</b> current threads are included.
	 */
	public static String getReport ()
	{
		return(gExecutionLinkFactory.report());
	}
	
	public static void updateGlobalCountsForThread ()
	{
		gExecutionLinkFactory.updateGlobalCounts();
	}
	
	public static void release (ExecutionLink aLinkRef)
	{
		gExecutionLinkFactory.releaseObject(aLinkRef);
	}
		
	/**
	 * Called with objects of this factory only, so the cast to ExecutionLink holds.
	 */
	protected void clearObject (Object aBeingReturned)
	{
		((ExecutionLink) aBeingReturned).cleanForReuse();
	}
	
	protected Object newProduct ()
	{
		return(new ExecutionLink());
	}
}
