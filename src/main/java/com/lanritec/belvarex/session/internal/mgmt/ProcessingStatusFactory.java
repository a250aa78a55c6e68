package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;
import com.lanritec.belvarex.pub.context.PRThread;

/**
 * <p>
 * ProcessingStatusFactory implements the factory paradigm for creating and
 * reusing local instances of ProcessingStatusImpl.
 * </p>
 * 
 */
public class ProcessingStatusFactory extends AbstractObjectFactory
{
	/**
	 * VERSION is a string that uniquely identifies this class.
	 */
	private static final String VERSION = ModuleVersion.register("$Id: ProcessingStatusFactory.java 596 2009-10-05 15:57:42Z xyzuser $");
	private static final LogHelper oLog = new LogHelper(ProcessingStatusFactory.class);
	/**
	 * At most 100 idle status objects are kept; more releases are discarded by the factory.
	 */
	private static final int PROCESSING_STATUS_MAX = 100;
	private static final ProcessingStatusFactory gProcessingStatusFactory = new ProcessingStatusFactory();
	
	/**
	 * <p>
	 * Constructs a new instance of this class.
	 * </p>
	 */
	private ProcessingStatusFactory()
	{
		super("ProcessingStatusImpl", PROCESSING_STATUS_MAX, oLog);
	}
	
	/**
	 * <p>
	 * Returns a blank ProcessingStatusImpl instance initialized for the given thread.
	 * </p>
	 * 
	 * @param aThread the thread that will own the acquired status object
	 * @return the acquired status object
	 */
	public static ProcessingStatusImpl acquire(PRThread aThread)
	{
		ProcessingStatusImpl sb = (ProcessingStatusImpl) gProcessingStatusFactory.acquireObject();
		// Pooled objects are bound to the requesting thread on every acquire, since clearForReuse
		// leaves them unbound.
		sb.initialize(aThread);
		return sb;
	}
	
	/**
	 * <p>
	 * Releases this object so that it can be used again by
	 * {@link #acquire(PRThread)} unless this class's factory is full.
	 * </p>
	 */
	public static void release(ProcessingStatusImpl sb)
	{
		// The two true flags are passed to the base factory's release; what they select is set
		// there.
		gProcessingStatusFactory.releaseObject(sb, true, true);
	}
	
	/**
	 * <p>
	 * Allocates a new object that this instance should create when
	 * {@link #acquire(PRThread)} is called but there are no freed items to reuse.
	 * </p>
	 * 
	 * @return the new item that should be allocated by the factory
	 */
	@Override
	protected Object newProduct()
	{
		return new ProcessingStatusImpl();
	}
	
	/**
	 * <p>
	 * Resets this object's variables so that it can be reused. Only calls
	 * ProcessingStatusImpl's clearForReuse method.
	 * </p>
	 * 
	 * @param sb is the object to clear and then reuse
	 */
	@Override
	protected void clearObject(Object sb)
	{
		((ProcessingStatusImpl)sb).clearForReuse();
	}
}
