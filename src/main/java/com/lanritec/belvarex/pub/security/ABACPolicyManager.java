package com.lanritec.belvarex.pub.security;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * <p>
 * This interface provides functions which can be used to create various kind of
 * access control permissions at runtime.
 * </p>
 */
public interface ABACPolicyManager
{
	/**
	 * This method invokes a data transform to fetch policies for given className and
	 * action(s) at runtime.
	 *
	 * @param tools
	 *      PublicAPI instance to access required APIs of Pega.
	 *
	 * @param className
	 * 			Class name upon which policies are fetched.
	 *
	 * @param action
	 * 			Action (like read, write, display etc.
	 *
	 * @param applicationName
	 * 			Application name for which policies are fetched
	 *
	 * @param accessGroup
	 * 			AccessGroup for which policies are fetched
	 *
	 * @param ruleSet
	 * 			Rule set of the application enabled for ABAC
	 */
	public void fetchPoliciesByClassAndAction(PublicAPI tools,  String className, String action, String applicationName, String accessGroup, String ruleSet);

	/**
	 * This method fetches the access rules from database for the given class name and action,
	 * and formats them in a readable manner and return the formatted rule list as a clipboard page.
	 * 
	 * @param tools
	 *     PublicAPI instance to access required APIs of Pega.
	 *      
	 * @param context
	 *           New page of type ParameterPage with parameters:
	 *           accessClassName (<class for which ABAC policies are desired>)
	 *            pyAction (<optional, comma-separated list of actions>)
	 *            pyAppName (<name of application whose rules are defined>)
	 *            pyAccessGroup (<optional, access group context>)
	 *            pySkipTraceCheck (<indicates if we should skip case trace check or not>
	 *            pyRuleSet (<optional, ruleset context>)
	 *           
	 * @return ClipboardPage
     * 			 This contains a list of all matching ABAC rules, formatted in a readable manner.
	 */
	public ClipboardPage debugABACPolicies(PublicAPI tools, ParameterPage context);

	/**
	 * This method traces all policies found for a given class with a user provided class and property
	 *
	 * @param tools
	 *      PublicAPI instance to access required APIs of Pega.
	 *
	 * @param traceRoot
	 *          ClipboardPage of type trace page created by Trace
	 *          (see Report Analyze Trace and Update Trace description for further details)
	 *
	 * @param propertyValue - property name to filter with in the trace root
	 *
	 */
	public void traceAccessPoliciesForUser(PublicAPI tools, ClipboardPage traceRoot, String propertyValue);


}
