package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;
import com.lanritec.belvarex.session.internal.mgmt.base.ThreadData;

/**
 * PRThreadFactory is a factory for managing and reusing instances of PRThreadBase.
 *
 */
public class PRThreadFactory extends AbstractObjectFactory
{
	/**
	 * VERSION is a string that uniquely identifies this class.
	 */
	private static final String VERSION = ModuleVersion.register("$Id: PRThreadFactory.java 50849 2013-04-04 07:50:00Z RobinPatel $");
	/**
	 * Logging resource.
	 */
	private static final LogHelper oLog = new LogHelper(PRThreadFactory.class);
	/**
	 * Number of threads to pre-allocate. Currently 20.
	 */
	private static final int THREAD_MAX = 20;
	/**
	 * Single internal instance.
	 */
	private static final PRThreadFactory gRequestorFactory = new PRThreadFactory();
	
	// <constructor block>-----------------------------------------------
	/**
	 * Private constructor passing the settings to the super class.
	 */
	private PRThreadFactory()
	{
		// The pool keeps up to THREAD_MAX idle PRThreadBase objects.
		super("PRThreadBase", THREAD_MAX, oLog);
	}
	// </constructor block>----------------------------------------------
	
	// <public API block>------------------------------------------------
	/**
	 * Gets a thread from the factory, creating one if needed.
	 *
	 * @return the thread object acquired
	 */
	public static PRThreadBase acquire()
	{
		// Callers must pair each acquire with release so the object is cleared and can be reused.
		return (PRThreadBase) gRequestorFactory.acquireObject();
	}

	/**
	 * Releases the thread object back to the factory.
	 * 
	 * @param  thread the thread object being released
	 */
	public static void release(ThreadData thread)
	{
		gRequestorFactory.releaseObject(thread);
	}
	// </public API block>-----------------------------------------------
	
	// <implementation block>--------------------------------------------
	/**
	 * Concrete implementation of the abstract newProduct factory method that 
	 * just delegates to the no-arg constructor.
	 * 
	 * @return a new thread object
	 */
	@Override
	protected Object newProduct()
	{
		return new PRThreadBase();
	}
	
	/**
	 * Clears the object to prepare it for reuse by delegating to the
	 * clearForReuse() method.
	 * 
	 * @param aThread the object to be cleared
	 */
	@Override
	protected void clearObject(Object aThread)
	{
		((ThreadData)aThread).clearForReuse();
	}

	/**
	 * Objects the pool does not keep are cleared for disposal, not for reuse.
	 */
	@Override
	protected void disposeObject(Object aObj)
	{
		((ThreadData)aObj).clearForDisposal();
	}
	// </implementation block>-------------------------------------------
}
