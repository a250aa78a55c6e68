package com.lanritec.belvarex.priv.declare;

import java.util.List;
import java.util.Map;

/**
 * This is a placeholder interface for determining which declare triggers should be invoked within a request
 */
public interface IDeclareTriggerRequest
{
	public static final String COPYRIGHT = "Copyright (c) 2019  Example Vendor Ltd.";
	public static final String VERSION = "$Id: IDeclareTriggerRequest.java 0 2019-10-10 14:59:43Z - $";
	
	/**
	 * Returns the trigger names registered for one class.
	 */
	public List<String> getTriggersForClass(String className);
	
	/**
	 * Maps each class name to its trigger names.
	 */
	public Map<String, List<String>> getTriggers();
}
