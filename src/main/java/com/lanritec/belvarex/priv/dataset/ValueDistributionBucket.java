package com.lanritec.belvarex.priv.dataset;

/**
 * One bucket that counts the instances holding exactly one field value.
 */
public class ValueDistributionBucket<T> extends DistributionBucket<T>
{	
	public static final String COPYRIGHT = "Copyright (c) 2018  Example Vendor Ltd.";
	
	public static final String VERSION = "$Id: ValueDistributionBucket.java 0 2019-10-10 14:59:43Z - $";
	
	//Value of the field found in the instances of this bucket.
	private T value;	
	
	/**
	 * d is the instance percentage passed on to the superclass.
	 */
	public ValueDistributionBucket(T value, long instanceCount, double d) 
	{
		super(instanceCount,d);
		this.value = value;
	}

	public T getValue() 
	{
		return value;
	}
}
