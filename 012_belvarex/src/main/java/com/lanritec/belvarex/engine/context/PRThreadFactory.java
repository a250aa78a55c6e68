/*
 * Pools PRThreadBase objects through the AbstractObjectFactory base. acquire and release delegate
 * to one shared static factory, newProduct builds unconfigured threads, and clearObject and
 * disposeObject pass each thread to its own clearing call.
 */
package com.lanritec.belvarex.engine.context;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

/**
 * Factory that creates {@link PRThreadBase} objects.
 */
public class PRThreadFactory extends AbstractObjectFactory
{
	public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";
	public static final String VERSION = ModuleVersion
			.register("$Id: PRThreadFactory.java,v 1.4 2006/04/26 21:10:56 devuser2 Exp $");

	// =========================================================================

	private PRThreadFactory()
	{
		super("PRThreadBase", THREAD_MAX, 100, 60000, oLog);
	}

	public static void pzInitializeSelf()
	{
		// Replaces the factory built during static initialization. After pzRemoveSelf has nulled
		// gRequestorFactory, this must run again before acquire or release, because both
		// dereference it directly.
		gRequestorFactory = new PRThreadFactory();
	}

	public void pzRemoveSelf()
	{
		super.removeSelf();
		gRequestorFactory = null;
	}

	public static PRThreadBase acquire()
	{
		return (PRThreadBase)gRequestorFactory.acquireObject();
	}

	public static void release(PRThreadBase thread)
	{
		gRequestorFactory.releaseObject(thread);
	}

	// ---------------------------------------------------------------------------
	// Template Method Support
	// ---------------------------------------------------------------------------

	// creates PRThreads that are not configured with PRRequestors

	protected Object newProduct()
	{
		return new PRThreadBase();
	}

	protected void clearObject(Object aThread)
	{
		((PRThreadBase)aThread).clearForReuse();
	}

	protected void disposeObject(Object aObj)
	{
		((PRThreadBase) aObj).clearForDisposal();
	}

	/**
	 * prThreadFactoryClass is still null at this point, so classForName loads the class here and
	 * caches it in that field.
	 */
	private static final LogHelper oLog = new LogHelper(
			PRThreadFactory.prThreadFactoryClass == null ? (prThreadFactoryClass = classForName("com.lanritec.belvarex.engine.context.PRThreadFactory"))
					: PRThreadFactory.prThreadFactoryClass);
	private static final int THREAD_MAX = 20;
	/**
	 * Must stay below oLog. Static fields initialize in textual order, so the constructor here
	 * receives an already-built logger. THREAD_MAX is a compile-time constant and is set either
	 * way.
	 */
	private static PRThreadFactory gRequestorFactory = new PRThreadFactory();

	// =========================================================================
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			// should never happen
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	static Class prThreadFactoryClass;
}
