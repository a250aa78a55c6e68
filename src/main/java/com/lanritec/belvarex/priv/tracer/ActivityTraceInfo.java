package com.lanritec.belvarex.priv.tracer;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 *
 * Holds context information about an activity. 
 *
 */
public class ActivityTraceInfo extends RuleTraceInfo {
	private static final String[] EMPTY_ARY = new String[0];
	private static final long serialVersionUID = 7884919468751335346L;
	
	public static final String COPYRIGHT = "Copyright (c) 2006  Northwind Software";    
    public static final String VERSION = ModuleVersion.register("$Id: ActivityTraceInfo.java 0 2019-10-10 14:59:51Z - $");

	/**
	 * Shared placeholder for when an activity's details are not known. Its roles string "unknown"
	 * has no ';', so it parses as a single role, "unknown".
	 */
	public static final ActivityTraceInfo UNKNOWN = new ActivityTraceInfo(
		"unknown",
		"unknown",
		"unknown",
		"unknown",
		true,
		false,
		"unknown",
		"unknown",
		"unknown",
		"unknown"
	);
		
	/**
	 * Whether or not the activity can be started directly. 
	 */
	private final boolean mMayStart;
	
	/**
	 * Whether or not the activity should only execute for authenticated users
	 */
	private final boolean mAuthtenticatedOnly;
	
	/**
	 * The access roles and privileges that the activity requires. In the form
	 * <code>
	 * <role1>,<role2>,...;<class>.<privilege1>,<class>.<privilege2>, ...
	 * </code>
	 * 
	 * If the activity requires no roles or privileges, this will be the empty
	 * string.
	 */
	private final String mRolesAndPrivileges;

	/**
	 * Activity type
	 */
	private final String mActivityType;
	
	/**
	 * The roles defined on this activity, by name
	 */
	private final String[] mRoles;
	
	/**
	 * The privileges defined on this activity, by class
	 */
	private final String[] mPrivilegeClasses;
	
	/**
	 * The privileges defined on this activity, by name
	 */
	private final String[] mPrivilegeNames;
	private final String mRuleType;
		
	/**
	 * Creates a new <code>ActivityTraceInfo</code>.
	 * 
	 * @param insKey the instance key of the activity
	 * @param keyName the activity's keyname
	 * @param ruleSetName the activity's ruleset
	 * @param ruleSetVersion the activity's ruleset version
	 * @param mayStart true if this activity can be started directly
	 * @param authenticatedOnly true if this activity should only execute
	 * for authenticated users
	 * @param rolesAndPrivileges the access roles and privileges that the 
	 * activity requires. In the form
	 * <code>
	 * <role1>,<role2>,...;<class>.<privilege1>,<class>.<privilege2>, ...
	 * </code>
	 * @param activityType the type (such as standard, shortcut, or record 
	 * edit) of the activity
	 * @param updateDateTime last update date time
	 */
	public ActivityTraceInfo(
		String insKey,
		String keyName,
		String ruleSetName,
		String ruleSetVersion,
		boolean mayStart,
		boolean authenticatedOnly,
		String rolesAndPrivileges,
		String activityType,
		String updateDateTime){
		// A rule type of null is passed for callers that do not supply one.
		this(insKey,keyName,ruleSetName,ruleSetVersion,mayStart,authenticatedOnly,rolesAndPrivileges,activityType,updateDateTime,null);
	}
	
	/**
	 * Splits the roles-and-privileges string once, here, so the getters only return the parsed
	 * arrays. The string must not be null, since its length is read straight away.
	 */
	public ActivityTraceInfo(String aInsKey, String aKeyName, String aRuleSetName, String aRuleSetVersion,
			 boolean aMayStart, boolean aAuthenticatedOnly, String aRolesAndPrivileges,
			String aActivityType, String aUpdateDateTime, String aRuleType){
		super(aInsKey, aKeyName, aRuleSetName, aRuleSetVersion, aUpdateDateTime);
		mMayStart = aMayStart;
		mAuthtenticatedOnly = aAuthenticatedOnly;
		mRolesAndPrivileges = aRolesAndPrivileges;
		mActivityType = aActivityType;
		mRuleType = aRuleType;
		
		String roles;
		String privs;

		// With an empty string both parts stay empty. Without a ';', the whole string is treated
		// as roles. A leading ';' means privileges only.
		if (aRolesAndPrivileges.length() == 0) {
			roles = "";
			privs = "";
		}
		else {
			int pos = aRolesAndPrivileges.indexOf(";");

			if (pos < 0) {
				roles = aRolesAndPrivileges;
				privs = "";
			}
			else if (pos == 0) {
				roles = "";
				privs = aRolesAndPrivileges.substring(1);
			}
			else {
				// For example, "A, B;C.p" gives roles "A, B" and privileges "C.p".
				roles = aRolesAndPrivileges.substring(0, pos);
				privs = aRolesAndPrivileges.substring(pos+1);
			}
		}
		
		if (roles.equals("")) {
			// Every empty case shares the single EMPTY_ARY, so callers must not write into the
			// returned arrays.
			mRoles = EMPTY_ARY;
		}
		else {
			final List<String> list = new ArrayList<String>();
			
			// StringTokenizer skips empty pieces, so "A,,B" yields two roles. Each role is
			// trimmed, so "A, B" gives "A" and "B".
			final StringTokenizer tkz = new StringTokenizer(roles, ",");
			while (tkz.hasMoreTokens()) {
				list.add(tkz.nextToken().trim());
			}

			mRoles = list.toArray(EMPTY_ARY);
		}

		if (privs.equals("")) {
			mPrivilegeClasses = EMPTY_ARY;
			mPrivilegeNames = EMPTY_ARY;
		}
		else {
			final List<String> classes = new ArrayList<String>();
			final List<String> names = new ArrayList<String>();
			
			final StringTokenizer tkz = new StringTokenizer(privs, ",");
			while (tkz.hasMoreTokens()) {
				final String token = tkz.nextToken();
				
				// A token without a '.' gets an empty class. For example, "C.p" gives class "C"
				// and name "p", while "p" gives class "" and name "p".
				final String privClass, privName;
				int pos = token.indexOf(".");
				if (pos < 0) {
					privClass = "";
					privName = token.trim();
				}
				else {
					privClass = token.substring(0, pos).trim();
					privName = token.substring(pos+1).trim();
				}
				
				// Entries with a blank name are dropped, so the class and name arrays always stay
				// the same length and index-aligned.
				if (!privName.equals("")) {
					classes.add(privClass);
					names.add(privName);
				}
			}

			mPrivilegeClasses = classes.toArray(EMPTY_ARY);
			mPrivilegeNames = names.toArray(EMPTY_ARY);
		}
	}

	/**
	 * Get the activity roles, by name
	 * 
	 * @return the activity's roles
	 */
	public String[] getRoles() {
		return mRoles;
	}

	/**
	 * Get the activity privileges, by name
	 * 
	 * @return the activity's privileges
	 */
	public String[] getPrivilegeNames() {
		return mPrivilegeNames;
	}

	
	/**
	 * Get the activity privileges, by class
	 * 
	 * @return the activity's privileges
	 */
	public String[] getPrivilegeClasses() {
		return mPrivilegeClasses;
	}

	/**
	 * Gets the <code>mayStart</code>.
	 *
	 * @return boolean: mayStart value
	 */
	public final boolean getMayStart() {
		return mMayStart;
	}

	/**
	 * Gets the whether or not this activity should only be executed
	 * by authenticated users
	 * 
	 * @return true if this activity should only execute for authenticated
	 * users
	 */
	public final boolean getAuthenticatedOnly() {
		return mAuthtenticatedOnly;
	}

	
	/**
	 * Gets the rolesAndPrivileges, 
	 * in the form <code><role1>,<role2>,...;<class>.<privilege1>,<class>.<privilege2>, ...</code>
	 *
	 * @return String: rolesAndPrivileges
	 */
	public final String getRolesAndPrivileges() {
		return mRolesAndPrivileges;
	}

	/**
	 * Gets the Activity Type.
	 *
	 * @return String: activityType
	 */
	public final String getActivityType() {
		return mActivityType;
	}

	public String getRuleType() {
		return mRuleType;
	}
}
