package com.lanritec.belvarex.pub.runtime;

import com.lanritec.belvarex.pub.util.StringMap;

/**
 * Contract for a collection rule: keys, ruleset, circumstance and date overrides, step parameters,
 * presets, and precondition and stop-condition checks. The override getters return null when
 * unset.
 */
public interface CollectionRule
{
   static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: CollectionRule.java 69724 2013-09-24 19:19:02Z SamPoe $");

	/**
	 * Returns the keys of the rule
	 */
	public StringMap getRuleKeys();

	/**
	 * Used to get the ruleset name
	 */
	public String getRuleSetName();

	/**
	 * Returns Circumstance override for the rule, <null> when none 
	 * 
	 *@return Circumstance override
	 */
	public String getCircumstanceOverride();

	/**
	 * Returns Circumstance date override for the rule, <null> when none. 
	 * @return Circumstance date override
	 */
	public java.util.Date getCircumstanceDateOverride();
		  
	/**
	 * Returns Date override for the rule, <null> when none. 
	 * 
	 * @return Date override
	 */
	public java.util.Date getDateOverride();
		 
	/**
	 * For run-time parameters  
	 */
	public ParameterPage getStepParams();

	/**
	 * Returns a warning if a stop condition is hit
	 */
	public String  checkStopConditions();

	/**
	 * Perform presets on the collection rules
	 */
	public void   performPresets();

	/**
	 * Check for any precondition exclusions for this rule
	 */
	public String checkPrecondition();

}
