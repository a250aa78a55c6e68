package com.lanritec.belvarex.priv.dataset;

/**
 * T has no effect in this class; subclasses use it for the bucket's value or range bounds.
 */
public abstract class DistributionBucket<T>
{
	public static final String COPYRIGHT = "Copyright (c) 2018  Example Vendor Ltd.";
	
	public static final String VERSION = "$Id: DistributionBucket.java 0 2019-10-10 14:59:43Z - $";
		
	private long instanceCount;
	
	private double instancePercent;

	/**
	 * Count and percent are stored as given; nothing checks that they agree with each other or
	 * fall within a range.
	 */
	public DistributionBucket(long instanceCount, double percent) 
	{
		this.instanceCount = instanceCount;
		this.instancePercent = percent;
	}

	//Number of dataset instances in the bucket.
	public long getInstanceCount()
	{
		return instanceCount;
	}

	//Percentage of instances that are in the bucket.
	public double getInstancePercent()
	{
		return instancePercent;
	}	
}
