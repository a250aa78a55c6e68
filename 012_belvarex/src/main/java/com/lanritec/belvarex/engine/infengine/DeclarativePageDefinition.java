/*
 * Holds the values of one Rule-Declare-Pages page so lookups can use them without reading the page
 * again. The factory's newProduct creates instances through the package-private constructor, and
 * its acquire then calls initialize, which copies the page's strings, turns pyScope into a scope
 * constant and builds an upper-cased application key. When an instance goes back to the pool, the
 * factory's clearObject calls cleanForReuse, and the next acquire calls initialize again.
 */
package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * This class holds the structure of a single Rule-Declare-Pages (RDP) instance.
 */
public class DeclarativePageDefinition
{
	public static final String COPYRIGHT = "Copyright (c) 2006 Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: DeclarativePageDefinition.java,v 1.3 2006/04/26 21:10:14 devuser Exp $");

	/**
	 * Values of mScope; initialize picks one from the page's pyScope text.
	 */
	public static final int SCOPE_THREAD = 0;
	public static final int SCOPE_REQUESTOR = 1;
	public static final int SCOPE_APPLICATION = 2;

	/**
	 * Number of scope constants above, 0 through 2.
	 */
	static final int NUM_SCOPES = 3;

	private ClipboardPage mRuleDeclarePageInstance;

	// The following are copied from RuleDeclarePages
	
	private String mApplicationName;

	private String mApplicationVersion;

	private String mClassName;
	
	private String mActivityName;
	
	private String mPageName;

	private int mScope;
	
	/**
	 * Upper-cased "RULE-APPLICATION name version", built once in initialize.
	 */
	private String mApplicationKey;


	DeclarativePageDefinition()
	{}

	/**
	 * Initializes this definition from the supplied RDP instance.
	 * 
	 * @param aRuleDeclarePage the RDP instance.
	 */
	void initialize(ClipboardPage aRuleDeclarePage) 
	{
		mRuleDeclarePageInstance = aRuleDeclarePage;

		// Copy the top-level info that we need.
		mApplicationName = mRuleDeclarePageInstance.getString("pyApplicationName");
		mApplicationVersion = mRuleDeclarePageInstance.getString("pyApplicationVersion");
		mClassName = mRuleDeclarePageInstance.getString("pyClassName");
		mActivityName = mRuleDeclarePageInstance.getString("pyActivityName");
		mPageName = mRuleDeclarePageInstance.getString("pyPageName");
		String scopeName = mRuleDeclarePageInstance.getString("pyScope");
		// The comparison is case-insensitive and runs on the literal, so "requestor" maps to 1,
		// while null or any other text falls through to SCOPE_THREAD.
		if ("Application".equalsIgnoreCase(scopeName)) mScope = SCOPE_APPLICATION;
		else if ("Requestor".equalsIgnoreCase(scopeName)) mScope = SCOPE_REQUESTOR;
		else mScope = SCOPE_THREAD;

		// construct application name/version key
		StringBuffer buff = StringBufferFactory.acquire(256);
		// Example: name "Sales", version "01.01" gives "RULE-APPLICATION SALES 01.01"; a null name
		// or version appends "null".
		buff.append("RULE-APPLICATION ").append(mApplicationName).append(' ').append(mApplicationVersion);
		mApplicationKey = StringUtils.toUpperCase(null, StringBufferFactory.exchangeForString(buff));
	}

	/**
	 * Clean up the DeclarativePageDefinition instance so that it can be reused
	 */
	void cleanForReuse()
	{
		// mScope and mApplicationKey are left unchanged here; initialize overwrites both.
		mRuleDeclarePageInstance = null;
		mApplicationName = null;
		mApplicationVersion = null;
		mClassName = null;
		mActivityName = null;
		mPageName = null;
	}
	
	public String getActivityName()
	{
		return mActivityName;
	}

	public String getApplicationName()
	{
		return mApplicationName;
	}

	public String getApplicationVersion()
	{
		return mApplicationVersion;
	}

	public String getApplicationKey()
	{
		return mApplicationKey;
	}

	public String getClassName()
	{
		return mClassName;
	}

	public String getPageName()
	{
		return mPageName;
	}


	public int getScope()
	{
		return mScope;
	}

}
