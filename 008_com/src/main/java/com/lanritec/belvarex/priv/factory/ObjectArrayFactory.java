package com.lanritec.belvarex.priv.factory;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

 /**
  * Pools Object arrays by exact capacities 0 through 5. The index of each capacity lines up with
  * the pool size and limit arrays, so all three must keep the same length.
  */
 public class ObjectArrayFactory extends AbstractContainerFactory {

    // ------------------------------------------------------------------------------
    // constants
    // ------------------------------------------------------------------------------

	private static final String VERSION = ModuleVersion.register("$Id: ObjectArrayFactory.java 39186 2012-11-12 22:29:46Z MarkHollis $");

	private static final String  PRODUCT_NAME = "ObjectArray"; 
	
	private static final int    POOL_CAPACITIES[]  = {0, 1, 2, 3, 4, 5};

	private static final int    PER_CAPACITY_POOL_SIZE[]  = {20, 20, 20, 20, 20, 20};

	/**
	 * Capacities 0, 1 and 2 allow up to 100 pooled arrays each, and capacities 3, 4 and 5 allow
	 * 50.
	 */
	private static final int    PER_CAPACITY_POOL_LIMIT[] = {100,  100, 100, 50, 50, 50};
	
	private static final int     DEFAULT_ACQUIRE_SIZE        = 0;
	private static final int     PRUNE_WAIT_TIME_MILLIS      = 60 * 1000;   		// 1 Minute

	private static final LogHelper LOGGER                    = new LogHelper(
																			 ObjectArrayFactory.class);
	
	//  ----------------------- constructors ------------------------------------------

	private ObjectArrayFactory() {
	    super(PRODUCT_NAME, POOL_CAPACITIES, PER_CAPACITY_POOL_SIZE,
	        PER_CAPACITY_POOL_LIMIT, DEFAULT_ACQUIRE_SIZE, PRUNE_WAIT_TIME_MILLIS,
	        LOGGER);
	  }

	//  ------------------------------------------------------------------------------

	
	private static ObjectArrayFactory oFactoryInstance = new ObjectArrayFactory();

	@Override
	protected Object newProduct(final int capacity) {
		return new Object [capacity];
	}

	@Override
	protected int getCapacityOf(final Object aIntArray)
	{
		return ((Object [])aIntArray).length;
	}

	/**
	 * Prepare the Object array for use by another thread.
	 */
	@Override
	protected void clearObject(final java.lang.Object ref)
	{
		Object [] theRef = (Object [])ref;

		// Every slot is nulled so that a reused array does not keep earlier contents alive or
		// expose them to the next user.
		for (int i = 0; i < theRef.length; i++)
		{
			theRef[i] = null;
		}
	}

	public static Object [] acquire()
	{
		return (Object []) oFactoryInstance.acquireObject();
	}

    /**
     * @return an Object array of at least the specified size
     */
    public static Object [] acquire(final int requested)
    {
        // The array returned may be longer than requested, so callers should not rely on its
        // length.
        return (Object []) oFactoryInstance.acquireObject(requested);
    }
    
    /**
     * @param aOne the object that will populate the array
     * @return an Object array holding the given object
     */
    public static Object [] acquire(final Object aOne)
    {
        // Only slot 0 is set here; any extra slots hold null from clearing.
        Object [] ref = (Object []) oFactoryInstance.acquireObject(1);
        ref[0] = aOne;
        return ref;
    }
    
    
    public static Object [] acquire(final Object aOne, final Object aTwo)
    {
        Object [] ref = (Object []) oFactoryInstance.acquireObject(2);
        ref[0] = aOne;
        ref[1] = aTwo;
        return ref;
    }

    
    
/**
 * Return a Object array to the pools.
 * 
 * @param ref
 * @return The return code of the Generic ObjectArray Factory. 
 */
	public static boolean release(final Object [] ref)
	{
		return oFactoryInstance.releaseObject(ref);
	}

    /**
     * Return a Object array to the pools. Optionally report the object.
     * 
     * @param ref
     * @param report
     * @return The return code of the Generic ObjectArray Factory. 
     */
    public static boolean release(final Object [] ref, final boolean report)
    {
		return oFactoryInstance.releaseObject(ref,report);
    }
    
    public static String getReport()
    {
        StringBuilder sbuilder = StringBuilderFactory.acquire(4096);
        oFactoryInstance.report(sbuilder);
        return StringBuilderFactory.exchangeForString(sbuilder);
    }
    
}
