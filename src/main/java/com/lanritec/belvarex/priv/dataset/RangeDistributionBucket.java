/*
 * Holds one range bucket of a field's distribution. It keeps start and end values of type T
 * alongside the instance count and percentage held by DistributionBucket, and all of these are set
 * once in the constructor.
 */
package com.lanritec.belvarex.priv.dataset;

public class RangeDistributionBucket<T> extends DistributionBucket<T>
{
	public static final String COPYRIGHT = "Copyright (c) 2018  Example Vendor Ltd.";
	
	public static final String VERSION = "$Id: RangeDistributionBucket.java 0 2019-10-10 14:59:43Z - $";
	
	//Start value of the bucket range.
	private T rangeStartValue;
	//End value of the bucket range.
	private T rangeEndValue;	
	
	public RangeDistributionBucket(T rangeStartValue, T rangeEndValue, long instanceCount, double percent) 
	{
		super(instanceCount, percent);
		this.rangeStartValue = rangeStartValue;
		this.rangeEndValue = rangeEndValue;	
	}

	public T getRangeStartValue() 
	{
		return rangeStartValue;
	}

	public T getRangeEndValue() {
		return rangeEndValue;
	}
}
