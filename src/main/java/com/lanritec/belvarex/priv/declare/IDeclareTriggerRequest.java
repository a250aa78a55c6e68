package com.lanritec.belvarex.priv.declare;

import java.util.List;
import java.util.Map;

/**
 * A request holding the triggers registered per class
 *
 */
public interface IDeclareTriggerRequest
{
	public static final String VERSION = "$Id:$";

	/**
	 * For a given class, return a list of triggers 
	 */
	public List<String> getTriggersForClass(String className);
	
	/**
	 * Get all triggers stored within this request, keyed by class
	 */
	public Map<String, List<String>> getTriggers();

}
