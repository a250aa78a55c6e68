/*
 * Holds a personal ruleset name and its hash as a pair of strings. Both values are fixed by the
 * constructor, since the class offers no setters.
 */
package com.lanritec.belvarex.session.external.authorization;

import com.lanritec.belvarex.priv.ModuleVersion;

public class PersonalRuleSetData
{
	private static final String VERSION = ModuleVersion.register("$Id: PersonalRuleSetData.java 76667 2013-12-20 09:32:15Z SamTaylor $");

	private String mPersonalRuleSetName;
	private String mPersonalRuleSetHash;


	/**
	 * Either argument may be null; the constructor stores them without checking.
	 */
	public PersonalRuleSetData(String aPersonalRuleSetName, String aPersonalRuleSetHash)
	{
		mPersonalRuleSetName = aPersonalRuleSetName; 
		mPersonalRuleSetHash = aPersonalRuleSetHash;
	}


	public String getPersonalRuleSetName()
	{
		return mPersonalRuleSetName;
	}


	public String getPersonalRuleSetHash()
	{
		return mPersonalRuleSetHash;
	}
}
