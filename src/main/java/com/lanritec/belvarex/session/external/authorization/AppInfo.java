package com.lanritec.belvarex.session.external.authorization;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;

import java.util.List;

/**
 * Interface containing information about an application
 */
public interface AppInfo
{
	/**
	 * Registration string for the module version.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: AppInfo.java 122049 2015-01-27 19:56:49Z SamTaylor $");

	/** Clear hash suffix separator, used to append the name of hash algorithm used */
	public static final char CLEAR_SEPARATOR = '!';

	/** Hash separator, used to separate multiple hashes. */
	public static final char HASH_SEPARATOR = '$';
	
	// Application stack aliases
	public static final String	APPSTACK_PERSONAL =						"Pers";
	/**
	 * The CAC_ aliases label custom stack variants; APPSTACK_CUSTOM is the plain prefix the others
	 * extend.
	 */
	public static final String	APPSTACK_CUSTOM_BASE =					"CAC_BASE";
	public static final String	APPSTACK_CUSTOM_MOBILIZED =				"CAC_MOB";
	public static final String	APPSTACK_CUSTOM_LOCALIZED =				"CAC_LOC";
	public static final String	APPSTACK_CUSTOM_PERSONAL =				"CAC_PER";
	public static final String	APPSTACK_CUSTOM =						"CAC";

	/**
	 * Kinds of application in the stack; getAppType reports which kind this info describes.
	 */
	public static enum AppType
	{
		Basic,
		Production,
		Mobile,
		Localized,
		Personal,
	}


	/**
	 * Isolate access to an application from built on branches. 
	 */
	String isParentIncluded();

	/**
	 * Takes a boolean, while isParentIncluded reports the value as a String.
	 */
	void setParentIncluded(boolean pVal);

	/**
	 * Returns the type of application
	 */
	AppType getAppType();

	/**
	 * Returns the application name
	 */
	String getName();

	/**
	 * Returns the version of the application
	 */
	String getVersion();

	/**
	 * Returns the hash by which this app can be opened
	 */
	String getHash();

	/**
	 * Returns the hash calculated by all Master per branch + personal layers.
	 */
	String getPureHash();

	/**
	 * @return the scrambled ruleset list which this application is built on.
	 */
	String getEffictiveRSLH();

	/**
	 * Returns the application info from which this application is built
	 */
	AppInfo getBuiltOn();

	/**
	 * Returns the rule sets for this application
	 */
	List<RuleSetSpecification> getRuleSets();

	/**
	 * Returns the list of standard rule sets for this application
	 */
	List<RuleSetSpecification> getStandardRuleSets();

	/**
	 * Returns the list of shared rule sets for this application
	 */
	List<RuleSetSpecification> getSharedRuleSets();

	/**
	 * Returns the list of Pega rule sets for this application
	 */
	List<RuleSetSpecification> getPegaRuleSets();

	/**
	 * Returns true if the hash for this info has been written to the database already
	 */
	boolean isWrittenToDb();

	/**
	 * Sets whether the hash and ruleset list have been written to the database already
	 */
	void setWrittenToDb(boolean writtenToDb);

	/**
	 * Gets the TenantIDHash.
	 */
	String getTenantIDHash();
}
