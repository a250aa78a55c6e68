package com.lanritec.belvarex.priv.tracer;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Trace details for an activity rule. The roles and privilege arrays are parsed once in the
 * constructor from the combined rolesAndPrivileges string and never change afterwards.
 */
public class ActivityTraceInfo extends RuleTraceInfo
{

  /** Empty array to simplify generation of roles and privilege arrays. */
  private static final String[] EMPTY_ARY = new String[0];

  /**
   * Serialization ID for the serialVersionUID.
   */
  private static final long serialVersionUID = 7884919468751335346L;

  /** Revision control string. */
  private static final String VERSION = ModuleVersion
      .register("$Id: ActivityTraceInfo.java 107850 2014-10-08 09:34:51Z AlexSample $");

  /** A singleton ActivityTraceInfo instance used to flag unknown rules. */
  public static final ActivityTraceInfo UNKNOWN = new ActivityTraceInfo(
      "unknown", "unknown", "unknown", "unknown", true, false, "unknown",
      "unknown", "unknown", "unknown");

  /** The mayStart value. */
  private final boolean mMayStart;

  /** The authenticatedOnly value. */
  private final boolean mAuthtenticatedOnly;

  /** The rolesAndPrivileges value. */
  private final String mRolesAndPrivileges;

  /** The activityType value. */
  private final String mActivityType;

  /** The roles extracted from the rolesAndPrivileges string. */
  private final String[] mRoles;

  /** The privilege classes extracted from the rolesAndPrivileges string. */
  private final String[] mPrivilegeClasses;

  /** The privilege names extracted from the rolesAndPrivileges string. */
  private final String[] mPrivilegeNames;

  private final String mRuleType;

  /**
   * Create an ActivityTraceInfo instance.
   * 
   * @param aInsKey Activity instance key
   * @param aKeyName Activity key name
   * @param aRuleSetName Activity ruleset name
   * @param aRuleSetVersion Activity ruleset version
   * @param aMayStart Activity mayStart value
   * @param aAuthenticatedOnly Activity authenticatedOnly value
   * @param aRolesAndPrivileges Activity rolesAndPrivileges value
   * @param aActivityType Activity type
   * @param aUpdateDateTime Activity update date and time
   */
  public ActivityTraceInfo(
    final String aInsKey,
    final String aKeyName,
    final String aRuleSetName,
    final String aRuleSetVersion,
    final boolean aMayStart,
    final boolean aAuthenticatedOnly,
    final String aRolesAndPrivileges,
    final String aActivityType,
    final String aUpdateDateTime
  )
  {
    // Delegates with a null rule type, so getRuleType() returns null for instances built this way.
    this(aInsKey, aKeyName, aRuleSetName, aRuleSetVersion, aMayStart, aAuthenticatedOnly, aRolesAndPrivileges, aActivityType, aUpdateDateTime, null);
  }
  
  /**
   * Create an ActivityTraceInfo instance.
   * 
   * @param aInsKey Activity instance key
   * @param aKeyName Activity key name
   * @param aRuleSetName Activity ruleset name
   * @param aRuleSetVersion Activity ruleset version
   * @param aMayStart Activity mayStart value
   * @param aAuthenticatedOnly Activity authenticatedOnly value
   * @param aRolesAndPrivileges Activity rolesAndPrivileges value
   * @param aActivityType Activity type
   * @param aUpdateDateTime Activity update date and time
   * @param aRuleType The type of the class from which the activty was executed.
   */
  public ActivityTraceInfo(
    final String aInsKey,
    final String aKeyName,
    final String aRuleSetName,
    final String aRuleSetVersion,
    final boolean aMayStart,
    final boolean aAuthenticatedOnly,
    final String aRolesAndPrivileges,
    final String aActivityType,
    final String aUpdateDateTime,
    final String aRuleType
  )
  {
    super(aInsKey, aKeyName, aRuleSetName, aRuleSetVersion, aUpdateDateTime);

    mMayStart = aMayStart;
    mAuthtenticatedOnly = aAuthenticatedOnly;
    mRolesAndPrivileges = aRolesAndPrivileges;
    mActivityType = aActivityType;
    mRuleType = aRuleType;

    String roles;
    String privs;

    // A null rolesAndPrivileges string throws NullPointerException here, so callers must pass an
    // empty string when there are none.
    if (aRolesAndPrivileges.length() == 0) {
      roles = "";
      privs = "";
    } else {
      // Only the first semicolon splits roles from privileges, and anything after it goes to the
      // privilege part. For example "Admin, User;Work-.Open" gives roles "Admin, User" and
      // privileges "Work-.Open".
      int pos = aRolesAndPrivileges.indexOf(";");
      if (pos < 0) {
        roles = aRolesAndPrivileges;
        privs = "";
      } else if (pos == 0) {
        roles = "";
        privs = aRolesAndPrivileges.substring(1);
      } else {
        roles = aRolesAndPrivileges.substring(0, pos);
        privs = aRolesAndPrivileges.substring(pos + 1);
      }
    }

    // Returns the shared empty array rather than a new one, so callers can always count on getting
    // an array back.
    if (roles.equals("")) {
      mRoles = EMPTY_ARY;
    } else {

      List<String> list = new ArrayList<String>();
      StringTokenizer tkz;
      // StringTokenizer skips empty tokens, so ",A,,B" yields the two roles "A" and "B". A token
      // that is only blanks still trims to an empty string and is kept.
      tkz = new StringTokenizer(roles, ",");
      while (tkz.hasMoreTokens()) {
        list.add(tkz.nextToken().trim()); // Delete blanks and add to list
      }
      // Passing the zero-length array makes toArray allocate a correctly typed String array of the
      // list's size.
      mRoles = list.toArray(EMPTY_ARY);
    }

    if (privs.equals("")) {
      mPrivilegeClasses = EMPTY_ARY;
      mPrivilegeNames = EMPTY_ARY;
    } else {

      List<String> classes = new ArrayList<String>();
      List<String> names = new ArrayList<String>();
      StringTokenizer tkz1;
      tkz1 = new StringTokenizer(privs, ",");
      while (tkz1.hasMoreTokens()) {
        String token = tkz1.nextToken();
        // Only the first dot splits class from name, so "A.B.C" gives class "A" and name "B.C". A
        // token with no dot gets an empty class.
        int pos = token.indexOf(".");
        String privClass;
        String privName;

        if (pos < 0) {
          privClass = "";
          privName = token.trim();
        } else {
          privClass = token.substring(0, pos).trim();
          privName = token.substring(pos + 1).trim();
        }

        // Entries with an empty name are dropped from both lists together. This keeps the class
        // and name arrays the same length and index-aligned.
        if (!privName.equals("")) { // A token ended with '.' does not make sense

          classes.add(privClass);
          names.add(privName);
        }
      }
      mPrivilegeClasses = classes.toArray(EMPTY_ARY);
      mPrivilegeNames = names.toArray(EMPTY_ARY);
    }
  }

  /**
   * Get the roles parsed from the rolesAndPrivileges string.
   *
   * @return An array of role names with each element having no leading/trailing
   *         whitespace.
   */
  public String[] getRoles()
  {
    // Returns the internal array itself, so any change a caller makes to it is seen by every user
    // of this instance.
    return mRoles;
  }

  /**
   * Get the privilege names parsed from the rolesAndPrivileges string. The
   * index of the name will match the index of the corresponding class from
   * getPrivilegeClasses()
   *
   * @return An array of privilege names with each element having no leading
   *         /trailing whitespace.
   */
  public String[] getPrivilegeNames()
  {
    // Shares its index with getPrivilegeClasses(); both arrays always have the same length.
    return mPrivilegeNames;
  }

  /**
   * Get the privilege classes parsed from the rolesAndPrivileges string. The
   * index of the classes will match the index of the corresponding name from
   * getPrivilegeNames().
   *
   * @return An array of privilege class names with each element having no
   *         leading/trailing whitespace.
   */
  public String[] getPrivilegeClasses()
  {
    return mPrivilegeClasses;
  }

  public final boolean getMayStart()
  {
    return mMayStart;
  }

  public final boolean getAuthenticatedOnly()
  {
    return mAuthtenticatedOnly;
  }

  public final String getRolesAndPrivileges()
  {
    return mRolesAndPrivileges;
  }

  public final String getActivityType()
  {
    return mActivityType;
  }

  /**
   * Null when the instance was built through the nine-argument constructor.
   */
  public String getRuleType()
  {
    return mRuleType;
  }
}
