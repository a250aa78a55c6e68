/*
 * Exposes agent and queue operations as an MBean whose methods forward to AgentManagementAPI
 * through the inherited invokeOperation. Each call passes a target method name, a list of
 * parameter types and a list of values in the same order. Several public methods share one target
 * name and differ only in the parameter types they pass.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

/**
 * Represents the Agent Management MBean.
 *
 */
public
class
AgentManagement
	extends MBeanHelper
{

	private static final LogHelper oLog =
		new LogHelper(AgentManagement.class);
	private static final String VERSION =
		ModuleVersion.register ("$Id: AgentManagement.java 596 2009-10-05 15:57:42Z devuser $");
	private static final String MBEANMAJORVERSION = "1";
	private static final String MBEANMINORVERSION = "0";
	private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.AgentManagementAPI";
	private static final String MBEANNAME = "AgentManagement";
	/**
	 * Static, so setCategory on any instance changes the category that every instance reports.
	 */
	private static String Category = "Agent Management";

	/**
	 * Returns the category for the mbean.
	 */
	public
	String
	getCategory()
	{
		return Category;
	}

	/**
	 * Sets the category for the mbean.
	 * @param aCategory The category for the accessor.
	 */
	public
	void
	setCategory(String aCategory)
	{
		Category = aCategory;
	}

	/**
	 * Returns the name of the mbean.
	 */
	public
	String
	getName()
	{
		return MBEANNAME;
	}

	/**
	 * Returns the major version of the mbean.
	 */
	public
	String
	getMajorVersion()
	{
		return MBEANMAJORVERSION;
	}

	/**
	 * Returns the mbean version.
	 */
	public
	String
	getMinorVersion()
	{
		return MBEANMINORVERSION;
	}

	// Delegate methods -- delegate to the api
	public
	String
	AgentStatus()
	{
		// Null type and value lists ask for AgentStatus with no arguments.
		return invokeOperation(CLASSNAME, "AgentStatus", null, null);
	}

	public
	String
	AgentStatusAdvanced(String aOptions)
	{
		// Types and values must line up by position; here one String type matches the single
		// options value.
		ArrayList lParamterTypes = new ArrayList();
		lParamterTypes.add(String.class);

		ArrayList lParameters = new ArrayList();
		lParameters.add(aOptions);

		return invokeOperation(CLASSNAME, "AgentStatusAdvanced", lParamterTypes, lParameters);
	}


	public
	String
	RestartQueue(String aRuleset, String aQNum)
	{
		ArrayList lParamterTypes = new ArrayList();
		lParamterTypes.add(String.class);
		lParamterTypes.add(String.class);

		ArrayList lParameters = new ArrayList();
		lParameters.add(aRuleset);
		lParameters.add(aQNum);

		// The target is Restart, not RestartQueue. Two String types ask for the ruleset-and-queue
		// form, while RestartQueues passes one.
		return invokeOperation(CLASSNAME, "Restart", lParamterTypes, lParameters);
	}

	public
	String
	StopQueue(String aRuleset, String aQNum)
	{
		ArrayList lParamterTypes = new ArrayList();
		lParamterTypes.add(String.class);
		lParamterTypes.add(String.class);

		ArrayList lParameters = new ArrayList();
		lParameters.add(aRuleset);
		lParameters.add(aQNum);

		// Shares the name Stop with StopQueues; the second String type is what sets the two apart.
		return invokeOperation(CLASSNAME, "Stop", lParamterTypes, lParameters);
	}

	public
	String
	Delay(String aRuleset, String aQNum)
	{
		ArrayList lParamterTypes = new ArrayList();
		lParamterTypes.add(String.class);
		lParamterTypes.add(String.class);

		ArrayList lParameters = new ArrayList();
		lParameters.add(aRuleset);
		lParameters.add(aQNum);

		// Forwards the ruleset and queue number to the API's Delay operation.
		return invokeOperation(CLASSNAME, "Delay", lParamterTypes, lParameters);
	}

	public
	String
	StartQueues(String aRuleset)
	{
		ArrayList lParamterTypes = new ArrayList();
		lParamterTypes.add(String.class);

		ArrayList lParameters = new ArrayList();
		lParameters.add(aRuleset);

		// One String type asks for Start with the ruleset alone; StartQueue adds the queue number.
		return invokeOperation(CLASSNAME, "Start", lParamterTypes, lParameters);
	}

	public
	String
	StopQueues(String aRuleset)
	{
		ArrayList lParamterTypes = new ArrayList();
		lParamterTypes.add(String.class);

		ArrayList lParameters = new ArrayList();
		lParameters.add(aRuleset);

		// Same target as StopQueue, but with a single parameter type.
		return invokeOperation(CLASSNAME, "Stop", lParamterTypes, lParameters);
	}

	public
	String
	RestartQueues(String aRuleset)
	{
		ArrayList lParamterTypes = new ArrayList();
		lParamterTypes.add(String.class);

		ArrayList lParameters = new ArrayList();
		lParameters.add(aRuleset);

		// Ruleset-only Restart, told apart from RestartQueue by its single String type.
		return invokeOperation(CLASSNAME, "Restart", lParamterTypes, lParameters);
	}

	public
	String
	StartQueue(String aRuleset, String aQueueNum)
	{
		ArrayList lParamterTypes = new ArrayList();
		lParamterTypes.add(String.class);
		lParamterTypes.add(String.class);

		ArrayList lParameters = new ArrayList();
		lParameters.add(aRuleset);
		lParameters.add(aQueueNum);

		// Two String types ask for Start with both ruleset and queue number.
		return invokeOperation(CLASSNAME, "Start", lParamterTypes, lParameters);
	}

	public
	String
	isAliveQueue(String aRuleset, String aQueueNum)
	{
		ArrayList lParamterTypes = new ArrayList();
		lParamterTypes.add(String.class);
		lParamterTypes.add(String.class);

		ArrayList lParameters = new ArrayList();
		lParameters.add(aRuleset);
		lParameters.add(aQueueNum);

		// isAliveQueue and isAliveQueues both map to isAlive and differ only in parameter count;
		// this one passes two.
		return invokeOperation(CLASSNAME, "isAlive", lParamterTypes, lParameters);
	}

	public
	String
	isAliveQueues(String aRuleset)
	{
		ArrayList lParamterTypes = new ArrayList();
		lParamterTypes.add(String.class);

		ArrayList lParameters = new ArrayList();
		lParameters.add(aRuleset);

		return invokeOperation(CLASSNAME, "isAlive", lParamterTypes, lParameters);
	}

	public
	String
	QueryQueue(String aRuleset, String aQueueNum)
	{
		ArrayList lParamterTypes = new ArrayList();
		lParamterTypes.add(String.class);
		lParamterTypes.add(String.class);

		ArrayList lParameters = new ArrayList();
		lParameters.add(aRuleset);
		lParameters.add(aQueueNum);

		// Query is reached three ways: ruleset and queue from here, ruleset only from QueryQueues,
		// and no arguments from QueryRulesets.
		return invokeOperation(CLASSNAME, "Query", lParamterTypes, lParameters);
	}

	public
	String
	QueryQueues(String aRuleset)
	{
		ArrayList lParamterTypes = new ArrayList();
		lParamterTypes.add(String.class);

		ArrayList lParameters = new ArrayList();
		lParameters.add(aRuleset);

		return invokeOperation(CLASSNAME, "Query", lParamterTypes, lParameters);
	}

	public
	String
	QueryRulesets()
	{
		 // Null lists ask for Query with no arguments.
		 return invokeOperation(CLASSNAME, "Query", null, null);
	}
}
