package com.lanritec.belvarex.generation.internal.stream;

import com.lanritec.belvarex.generation.external.stream.runtime.jsp.NonInteractiveStreamRequest;
import com.lanritec.belvarex.generation.internal.stream.runtime.jsp.NonInteractiveStreamRequestImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

/**
 * <p>A class to manage the resource set of NonInteractiveStreamRequest.</p>
 */
public class NonInteractiveStreamRequestFactory extends AbstractObjectFactory
{
	   
    private static final String VERSION = ModuleVersion.register("$Id: NonInteractiveStreamRequestFactory.java 596 2009-10-05 15:57:42Z devuser3 $");

    /**
     * The logger
     */
    private static final LogHelper oLog = new LogHelper(NonInteractiveStreamRequestFactory.class);

    /**
     * Maximum number of pooled requests
     */
    private static final int NONINT_REQUEST_MAX=10;

    /**
     * The instance of the factory for the JVM
     */
    private static final NonInteractiveStreamRequestFactory gRequestFactory = new NonInteractiveStreamRequestFactory();
    
	/**
	 * The constructor
	 */
	private NonInteractiveStreamRequestFactory() 
	{
		// The pool holds at most 10 requests; the name given here is the implementation class
		// name, not the interface name.
		super("NonInteractiveStreamRequestImpl", NONINT_REQUEST_MAX, oLog);
	}

	/**
	 * Acquires the next instance of the object from the queue
	 * @return The object
	 */
	static public NonInteractiveStreamRequest acquire()
	{
	  // The cast holds because newProduct only ever creates NonInteractiveStreamRequestImpl
	  // objects.
	  return (NonInteractiveStreamRequest)gRequestFactory.acquireObject();
	}
		 
	/**
	 * releases the object back to the queue and also calls 
	 * the reset method on the object.
	 */
	static public void release(NonInteractiveStreamRequest aRequest)
	{
		// Only requests obtained from acquire() may be released, since clearObject casts to
		// NonInteractiveStreamRequestImpl.
		gRequestFactory.releaseObject(aRequest);
	}
	
	/**
	 * @return a new instance of the provided object
	 */
	@Override
    protected Object newProduct()
	{
		// Called by the base factory when no pooled request is free.
		return new NonInteractiveStreamRequestImpl();
	}

	/**
	 * @see com.lanritec.belvarex.priv.factory.AbstractObjectFactory#clearObject(Object)
	 */
	@Override
    protected void clearObject(Object aRequest)
	{
	  ((NonInteractiveStreamRequestImpl)aRequest).cleanForReuse();
	}

	
	
}
