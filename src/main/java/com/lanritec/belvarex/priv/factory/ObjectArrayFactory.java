package com.lanritec.belvarex.priv.factory;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Pools Object arrays of lengths 0 to 5, with per-length initial sizes and limits taken from the
 * parallel arrays below.
 */
public class ObjectArrayFactory extends AbstractContainerFactory
{    
    public static final String COPYRIGHT = "Copyright (c) 2005 Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: ObjectArrayFactory.java 0 2019-10-10 14:59:45Z - $");

	private static final String PRODUCT_NAME = "ObjectArray";
	/**
	 * These three arrays must stay the same length; entries at one index describe one capacity.
	 */
	private static final int[] POOL_CAPACITIES = new int[]{0, 1, 2, 3, 4, 5};
	private static final int[] PER_CAPACITY_POOL_SIZE = new int[]{20, 20, 20, 20, 20, 20};
	private static final int[] PER_CAPACITY_POOL_LIMIT = new int[]{100, 100, 100, 50, 50, 50};
	private static final int DEFAULT_ACQUIRE_SIZE = 0;
	private static final int PRUNE_WAIT_TIME_MILLIS = 60000;
	private static final LogHelper LOGGER = new LogHelper(ObjectArrayFactory.class);
	
	private ObjectArrayFactory()
	{
		super(PRODUCT_NAME,
			  POOL_CAPACITIES,
			  PER_CAPACITY_POOL_SIZE,
			  PER_CAPACITY_POOL_LIMIT,
			  DEFAULT_ACQUIRE_SIZE,
			  PRUNE_WAIT_TIME_MILLIS,
			  LOGGER);
	}

	private static ObjectArrayFactory oFactoryInstance = new ObjectArrayFactory();

	/*
	 * @see com.lanritec.belvarex.priv.factory.AbstractContainerFactory#newProduct(int)
	 */
	@Override
	protected Object newProduct(int capacity)
	{
		return new Object[capacity];
	}

	/*
	 * @see com.lanritec.belvarex.priv.factory.AbstractContainerFactory#getCapacityOf(java.lang.Object)
	 */
	@Override
	protected int getCapacityOf(Object aIntArray)
	{
		return ((Object[])aIntArray).length;
	}
	
	/**
	 * Nulls every slot so a pooled array does not keep its former contents reachable.
	 */
	@Override
	protected void clearObject(Object ref)
	{
		//loop through and de-reference all of the objects stored in this array
		Object[] theRef = (Object[])ref;
		for (int i = 0; i < theRef.length; i++)
		{
			theRef[i] = null;
		}
	}

	public static Object[] acquire()
	{
		return (Object[])oFactoryInstance.acquireObject();
	}

	/**
	 * Requests for a length outside 0 to 5 are passed on to the base factory.
	 */
	public static Object[] acquire(int requested)
	{
		return (Object[])oFactoryInstance.acquireObject(requested);
	}

	/**
	 * Uses a length 1 array, so the result holds exactly the given element.
	 */
	public static Object[] acquire(Object aOne)
	{
		Object[] ref = (Object[])oFactoryInstance.acquireObject(1);
		ref[0] = aOne;
		return ref;
	}

	public static Object[] acquire(Object aOne, Object aTwo)
	{
		Object[] ref = (Object[])oFactoryInstance.acquireObject(2);
		ref[0] = aOne;
		ref[1] = aTwo;
		return ref;
	}


	public static boolean release(Object[] ref)
	{
		return oFactoryInstance.releaseObject(ref);
	}

	/**
	 * Release variant that passes on a reporting flag to the pool.
	 * 
	 * @param ref
	 *        - the reference to the object to return to the pool
	 * @param report
	 *        - reporting flag passed on to the pool
	 * @return the result of releasing the array to the pool
	 */
	public static boolean release(Object[] ref, boolean report)
	{
		return oFactoryInstance.releaseObject(ref, report);
	}

	/**
	 * @return - A Full report, calling the AbstractContainerFactory.report
	 */
	public static String getReport()
	{
		StringBuilder sbuilder = StringBuilderFactory.acquire(4096);
		oFactoryInstance.report(sbuilder);
		return StringBuilderFactory.exchangeForString(sbuilder);
	}
}
