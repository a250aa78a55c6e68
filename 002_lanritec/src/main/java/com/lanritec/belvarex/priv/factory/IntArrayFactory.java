/*
 * Pools int arrays in five capacity classes through one private AbstractContainerFactory instance,
 * which the static acquire, release and report methods forward to. The base factory creates arrays
 * through newProduct and reads an array's capacity through getCapacityOf.
 */
package com.lanritec.belvarex.priv.factory;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.ArrayFactoryReport;

public class IntArrayFactory  extends AbstractContainerFactory {
	public static final String COPYRIGHT = "Copyright (c) 2004 Example Vendor";
	public static final String VERSION = ModuleVersion.register("$Id: IntArrayFactory.java 0 2019-10-10 14:59:45Z - $");


	private static final String PRODUCT_NAME = "IntArray";
	//  Pool-Capacity, Pool-Size and Pool-Limit for each of the 5 capacity pools, indexed alike.
	private static final int[] POOL_CAPACITIES = {32, 128, 512, 4096, 16384};
	private static final int[] PER_CAPACITY_POOL_SIZE = { 20,  20,  20,   20,   20};
	/**
	 * The three smaller capacities allow up to 100 pooled arrays each, and the 4096 and 16384
	 * capacities allow 40 each.
	 */
	private static final int[] PER_CAPACITY_POOL_LIMIT = {100, 100, 100,   40,   40};
	/**
	 * Used by acquire() without a size, so it hands out an array from the 128 capacity class.
	 */
	private static final int DEFAULT_ACQUIRE_SIZE = 128;
	/**
	 * 60000 milliseconds, that is one minute, is passed to the base factory as its prune wait
	 * time.
	 */
	private static final int PRUNE_WAIT_TIME_MILLIS = 60000;
	private static final LogHelper LOGGER = new LogHelper(IntArrayFactory.class);

    private IntArrayFactory() {
        super(PRODUCT_NAME, POOL_CAPACITIES, PER_CAPACITY_POOL_SIZE, PER_CAPACITY_POOL_LIMIT
        		, DEFAULT_ACQUIRE_SIZE, PRUNE_WAIT_TIME_MILLIS
        		, LOGGER);
	 }

    /**
     * Created when the class loads; the private constructor makes this the only instance.
     */
    private static IntArrayFactory oFactoryInstance = new IntArrayFactory();

	 ////////////////////////////////////////////////////////////////////////
	 //////   AbstractContainerFactory overrides
	 ////////////////////////////////////////////////////////////////////////
	 @Override protected Object newProduct(int capacity) {
		 return new int[capacity];
	 }

	 @Override protected int getCapacityOf(Object aIntArray) {
		 // The capacity of an array is simply its length, so an array from the 512 pool reports
		 // 512.
		 return ((int[])aIntArray).length;
	 }
	 ////////////////////////////////////////////////////////////////////////
	 //////   Accessors
	 ////////////////////////////////////////////////////////////////////////
	 public static int[] acquire() {
		return (int[])oFactoryInstance.acquireObject();
	 }
	 public static int[] acquire(int requested) {
		return (int[])oFactoryInstance.acquireObject(requested);
	 }
	 public static boolean release(int[] ref) {
		 return oFactoryInstance.releaseObject(ref);
	 }
	 public static boolean release(int[] ref, boolean report) {
		 return oFactoryInstance.releaseObject(ref, report);
	 }
	 public static String getReport() {
		// The report text is built in a pooled StringBuilder and exchanged for a String at the
		// end.
		StringBuilder sbuilder = StringBuilderFactory.acquire(4096);
		oFactoryInstance.report(sbuilder);
		return StringBuilderFactory.exchangeForString(sbuilder);
	 }
	 
	 public static ArrayFactoryReport getReportDTO() {
		 return oFactoryInstance.reportDTO();
	 }
}
