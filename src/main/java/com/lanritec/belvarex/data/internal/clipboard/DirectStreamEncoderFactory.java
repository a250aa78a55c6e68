package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

/**
 * Factory access point for DirectStreamEncoder instances.
 *
 */
public class DirectStreamEncoderFactory extends AbstractObjectFactory
{
	private final static String VERSION = ModuleVersion.register("$Id: DirectStreamEncoderFactory.java 16561 2011-11-02 14:00:45Z CaseyKent $");

	/** Our handle to the LOG file for this factory. */
	private static final LogHelper oLog = new LogHelper(DirectStreamEncoderFactory.class);

	// The singleton of this class:
	private static final DirectStreamEncoderFactory gDirectStreamEncoderFactory = new DirectStreamEncoderFactory(); 

	/**
	 * Private constructor.
	 */
	private DirectStreamEncoderFactory()
	{
		// The pool is named and sized here, but acquire and release go directly to
		// DirectStreamEncoder, so this pool never hands out objects.
		super("DirectStreamEncoderPool", 50, oLog);
	}

	
	/**
	 * 
	 * A convenience method to access {@link #acquire(boolean)} with false.
	 * @return DirectStreamEncoder
	 */
	public static DirectStreamEncoder acquire()
	{
		return acquire(false);
	}
	/**
	 * Acquire a DirectStreamEncoder.
	 * @param aIncludePAL unused
	 * @return DirectStreamEncoder
	 */
	public static DirectStreamEncoder acquire(boolean aIncludePAL)
	{
		// The flag is ignored; both acquire overloads behave the same.
		return DirectStreamEncoder.acquireEncoder(); 
	}

	/**
	 * Release a DirectStreamEncoder.
	 *
	 * @param aDirectStreamEncoder object to release.
	 */
	public static void release(DirectStreamEncoder aDirectStreamEncoder)
	{
		DirectStreamEncoder.releaseEncoder(aDirectStreamEncoder);
	}


	@Override
	protected Object newProduct()
	{
		// Never called for real products, since acquisition bypasses the inherited pool.
		return null;
	}
	
	@Override
	protected void clearObject(Object aRef)
	{		
	}
}
