package com.lanritec.belvarex.priv.factory;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.ArrayFactoryReport;

/**
 * Factory to manage a pool of reusable int[] arrays.
 * Useful for pooling arrays of frequently used, relatively large but permanent
 * array sizes as well as those that turn out to be needed by applications from 
 * time to time.
 * 
 *
 */
public class IntArrayFactory extends AbstractContainerFactory
{
	/**
	 * Class identity
	 */
	private static final String VERSION = ModuleVersion.register("$Id: IntArrayFactory.java 39186 2012-11-12 22:29:46Z dgreen $");

	/** This factory's product name -- IntArray **/
	private static final String PRODUCT_NAME = "IntArray";
	
	/** Permanent array capacities of arrays in this Factory's pools **/
	private static final int[] POOL_CAPACITIES = { 32, 128, 512, 4096, 16384 };
	
	/** Permanent per-capacity pool size for each of the pooled arrays **/
	private static final int[] PER_CAPACITY_POOL_SIZE = {  20,  20,  20,  20,  20 };
	
	/** Permanent per-capacity soft limit for all the pooled arrays **/
	private static final int[] PER_CAPACITY_POOL_LIMIT = { 100, 100, 100,  40,  40 };
	
	/** Default capacity of arrays handed out by acquire() **/
	private static final int DEFAULT_ACQUIRE_SIZE = 128;
	
	/** Wait time before pruning **/
	private static final int PRUNE_WAIT_TIME_MILLIS = 60 * 1000;
	
	/** Logger **/
	private static final LogHelper LOGGER = new LogHelper(IntArrayFactory.class);
	
	private IntArrayFactory()
	{
		// The three per-capacity arrays are read by index and must match POOL_CAPACITIES in length
		// and order.
		super(PRODUCT_NAME, POOL_CAPACITIES, PER_CAPACITY_POOL_SIZE, PER_CAPACITY_POOL_LIMIT, DEFAULT_ACQUIRE_SIZE, PRUNE_WAIT_TIME_MILLIS, LOGGER);
	}
	
	/**
	 * Single instance of this factory
	 **/
	private static IntArrayFactory oFactoryInstance = new IntArrayFactory();

	/**
	 * Abstract override of AbstractContainerFactory method
	 * to return a new array instance with this factory's (only) contained class.
	 * @param capacity
	 * @return new instance of this class for insertion into the pool
	 */
	@Override
	protected Object newProduct(int capacity)
    {
	    // Arrays are made exactly at the requested capacity; any bucket rounding is done by the
	    // superclass.
	    return new int[capacity];
    }

	@Override
    protected int getCapacityOf(Object aIntArray)
    {
		// Length decides which capacity pool a released array belongs to.
		return ((int[])aIntArray).length;
    }

	/**
	 * Acquire a possibly pooled int[] array at least 128 entries long
	 * @return and int[] array with capacity >= DEFAULT_ACQUIRE_SIZE
	 */
	public static int[] acquire()
	{
		// Returns an array of at least 128 entries, the default acquire size.
		return (int[]) oFactoryInstance.acquireObject();
	}

	/**
	 * Acquire a possibly pooled int[] array >= requested entries long.
	 * @param requested minimum size
	 * @return and int[] array of requested size (or as many as can be served)
	 */
	public static int[] acquire(int requested)
	{
		// The array may be longer than requested, so callers must not use its length as their data
		// length.
		return (int[]) oFactoryInstance.acquireObject(requested);
	}

	/**
	 * Return an int[] array to the pool. It may or may not be pooled.
	 */
	public static boolean release(int[] ref)
	{
		// The result tells whether the array was kept in a pool; after release the caller must not
		// use the array.
		return oFactoryInstance.releaseObject(ref);
	}
	
	public static boolean release(int[] ref, boolean report)
	{
		return oFactoryInstance.releaseObject(ref, report);
	}
	

	/**
	 * Return a report on the pools of int[] arrays.
	 * @return descriptive performance parameters for the IntArray pools
	 */
	public static String getReport()
	{
		StringBuilder sbuilder = StringBuilderFactory.acquire(4096);
		oFactoryInstance.report(sbuilder);
		return StringBuilderFactory.exchangeForString(sbuilder);
	}

	/**
	 * Return a report on the pools of int[] arrays.
	 * @return descriptive performance parameters for the IntArray pools
	 */
	public static ArrayFactoryReport getReportDTO()
	{
		return oFactoryInstance.reportDTO();
	}
}
