/*
 * Declares a fluent builder where addTrigger returns the builder so calls can be chained, and
 * build produces the IDeclareTriggerRequest.
 */
package com.lanritec.belvarex.priv.declare;

/**
 * This an interface for building a trigger request
 */
public interface IDeclareTriggerRequestBuilder
{
	public static final String COPYRIGHT = "Copyright (c) 2019  Example Vendor Ltd.";
	public static final String VERSION = "$Id: IDeclareTriggerRequestBuilder.java 0 2019-10-10 14:59:43Z - $";
	
	public IDeclareTriggerRequestBuilder addTrigger(String string, String stProName);
	
	public IDeclareTriggerRequest build();
}
