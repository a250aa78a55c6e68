package com.lanritec.belvarex.priv.declare;

/**
 * Builds a request
 *
 */
public interface IDeclareTriggerRequestBuilder
{
	public static final String VERSION = "$Id:$";

	/**
	 * Associates a trigger with a class
	 * @param className
	 * @param triggerName
	 * @return Builder that can be reused to track multiple classes if necessary
	 */
	public IDeclareTriggerRequestBuilder addTrigger(String className, String triggerName);

	/**
	 * Builds a request
	 */
	public IDeclareTriggerRequest build();
	
}
