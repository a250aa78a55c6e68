package com.lanritec.belvarex.session.external.authorization;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;

import java.util.List;

/**
 * Interface containing information about an application, from a define time
 * perspective.
 */
public interface DefineTimeAppInfo
{
	/**
	 * Separator constants match AppInfo, so hashes built from either interface split the same way.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: DefineTimeAppInfo.java 122049 2015-01-27 19:56:49Z SamTaylor $");

	/** Clear hash suffix separator, used to append the name of hash algorithm used */
	public static final char CLEAR_SEPARATOR = '!';

	/** Hash separator, used to separate multiple hashes. */
	public static final char HASH_SEPARATOR = '$';

	/**
	 * Returns the application name
	 * 
	 */
	String getAppName();

	/**
	 * Returns the version of the application
	 */
	String getAppVersion();

	/**
	 * Returns the hash by which this app can be opened
	 */
	String getHash();

	/**
	 * Returns the rule sets for this application.
	 */
	List<RuleSetSpecification> getAppRuleSets();
}
