package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.security.ABACSecurityPolicyEngine;
import com.lanritec.belvarex.pub.security.AuthInfoProvider;
import com.lanritec.belvarex.pub.security.PegaSecurityTaskManager;

import java.util.Date;
import java.util.List;

/**
* PRAuthorization interface
**/
public interface PRAuthorization 
{
    /**
    * The version of the interface.
    **/
    public static final String VERSION = ModuleVersion.register("$Id: PRAuthorization.java 0 2019-10-10 14:59:53Z - $");
    /**
    * The copyright message.
    **/
    public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
    /**
    * integer value corresponding to the access type, I.e. Open, Modify or Delete
    **/
    public static final int ACCESS_OPEN = 0;
    /**
    * integer value corresponding to the access type, I.e. Open, Modify or Delete
    **/
    public static final int ACCESS_MODIFY = 1;
    /**
    * integer value corresponding to the access type, I.e. Open, Modify or Delete
    **/
    public static final int ACCESS_DELETE = 2;
    /**
    * integer value corresponding to access search
    **/
    public static final int ACCESS_SEARCH = 3;
    /**
    * integer value corresponding to access execute
    **/
    public static final int ACCESS_EXECUTE = 4;
    /**
    * integer value corresponding to the access user op type. 
    * User doesn't have access to edit or save the rule they can just browse
    **/
    public static final int ACCESS_OPEN_RULE = 5;
    /**
    * integer value corresponding to the access type, 
    * I.e. Open Rule, Modify Rule or Delete Rule for Rule support users
    **/
    public static final int ACCESS_MODIFY_RULE = 6;
    /**
    * integer value corresponding to the access type, 
    * I.e. Open Rule, Delete or Delete Rule for Rule support users
    **/
    public static final int ACCESS_DELETE_RULE = 7;
    /**
    * ACCESS_PERFORM Constant
    */
    public static final int ACCESS_PERFORM = 8;

    // Update operation types
    /**
    * integer value corresponding to the prepend update operation.
    **/
    public static final int UPDATE_PREPEND = 0;
    /**
    * integer value corresponding to the append update operation.
    **/
    public static final int UPDATE_APPEND = 1;
    /**
    * integer value corresponding to the delete update operation.
    **/
    public static final int UPDATE_DELETE = 2;
    /**
    * integer value corresponding to the delete-up-to update operation.
    **/
    public static final int UPDATE_DELETE_UPTO = 3;
    /**
    * integer value corresponding to the replace update operation.
    **/
    public static final int UPDATE_REPLACE = 4;

    // Setting name to enable/disable ABAC  
    /**
    * Setting name to enable/disable ABAC
    **/
    public static final String ABAC_ENABLED = "EnableAttributeBasedSecurity";

    // ABAC access types (string literals)
    /**
    * String literal representing the ABAC operation type for User having Read access to the attribute.
    **/
    public static final String ABAC_OPER_READ = "Read";
    /**
    * String literal representing the ABAC operation type for User having Update access to the attribute.
    **/
    public static final String ABAC_OPER_UPDATE = "Update";
    /**
    * String literal representing the ABAC operation type for User having Delete access to the attribute.
    **/
    public static final String ABAC_OPER_DELETE = "Delete";
    /**
    * String literal representing the ABAC operation type for User having Discover access to the attribute.
    **/
    public static final String ABAC_OPER_DISCOVER = "Discover";
    /**
    * String literal representing the ABAC operation type for User having Read or Discover access to the attribute.
    **/
    public static final String ABAC_OPER_DISCOVER_AND_READ = "DiscoverOrRead";
    /**
    * String literal representing the ABAC operation type for User having Discover but NO Read access to the attribute.
    **/
    public static final String ABAC_OPER_NOT_READ_BUT_DISCOVER = "NotReadAndDiscover";

    // ABAC integer constants corresponding to the above string types 
    /**
    * Integer constant corresponding to the ABAC operation type for User having Read access to the attribute.
    **/
    public static final int ABAC_ACCESS_READ = 0;
    /**
    * Integer constant corresponding to the ABAC operation type for User having Update access to the attribute.
    **/
    public static final int ABAC_ACCESS_UPDATE = 1;
    /**
    * Integer constant corresponding to the ABAC operation type for User having Delete access to the attribute.
    **/
    public static final int ABAC_ACCESS_DELETE = 2;
    /**
    * Integer constant corresponding to the ABAC operation type for User having Discover access to the attribute.
    **/
    public static final int ABAC_ACCESS_DISCOVER = 9;
    /**
    * Integer constant corresponding to the ABAC operation type for User having Read or Discover access to the attribute.
    **/
    public static final int ABAC_ACCESS_DISCOVER_AND_READ = 10;
    /**
    * Integer constant corresponding to the ABAC operation type for User having Discover but NO Read access to the attribute.
    **/
    public static final int ABAC_ACCESS_NOT_READ_BUT_DISCOVER = 11;

    /**
     * Public privilege string constant corresponding to operation type Property Read
     */
    public static final String ABAC_OPER_PROP_READ = "PropRead";
  
    /**
    * haveAuthorization determines if the individual has authorization to perform the operation requested.
    *
    * @param uRef -Unique reference of the originator of the access request
    * @param ruleType -the rule type requested for authorization
    * @param ruleName -the rule name to check the authorization for
    * @param classGroup -classgroup to check the authorization against. for class or numeric classgroup, 
    * rulesetname is more appropriate
    * @param reqVersion -version of the rule that is needed.
    * @return true if authorization was granted and false if it wasn't
    */
    public boolean haveAuthorization(Object uRef, String ruleType, String ruleName, 
                                     String classGroup, String reqVersion, ClipboardPage ctxPg)
        throws PRSecurityException;
  
    /**
    * haveAccess 
    *
    * @param op -operation to check the access for. Open, modify or Delete
    * @return true if access was allowed and false if it wasn't
    */
    public boolean haveAccess(Object uRef, String className, int op, ClipboardPage ctxPg)
        throws PRSecurityException;

    /**
     * Same as havePrivilege(Object, String, String, ClipboardPage), with an additional flag.
     */
    public boolean havePrivilege(Object uRef, String privilegeName, String rsName, ClipboardPage ctxPg,
                                 boolean throwPRSecurityException)
        throws PRSecurityException;

    /**
     * Determines whether a user "haves" or "possesses" a specified privilege  with respect to a specified Class.
     **/
    boolean havePrivilege(Object uRef, String privilegeName, String className, ClipboardPage ctxPg)
        throws PRSecurityException;

    /**
     * Determines whether the user identified by the specified access token may "have"  or "possesses" a specified user role.
     **/
    boolean haveRole(String roleName)
        throws PRSecurityException;

    /**
     * Sets the Roles associated with this user.
     **/
    boolean setRoles(PublicAPI apiPr, int type, ClipboardProperty roles)
        throws PRSecurityException;
    
    /**
     * Sets the Roles associated with this user.
     **/
    boolean setRoles(PublicAPI apiPr, int type, java.util.List ruleSetList)
        throws PRSecurityException;
    
    /**
     * Sets the rulesets (name and version) that make up the working rulesets.
     **/
    boolean setRuleSets(PublicAPI apiPr, int type, ClipboardProperty ruleSetList)
        throws PRSecurityException;
  
    /**
     * Returns the declared type of the named setting within the given purpose, as text.
     */
    String getSettingType(String settingPurpose, String settingName);

    /**
     * Returns the setting's value as a string, with no numeric or date conversion.
     */
    String getSettingAsString(String settingPurpose, String settingName);

    /**
     * Reads the setting as an int. A value that cannot be read as one surfaces as
     * PRSecurityException, not as a number format error.
     */
    int getSettingAsInt(String settingPurpose, String settingName)
        throws PRSecurityException;

    /**
     * Reads the setting as a double. A failure to convert is reported as PRSecurityException.
     */
    double getSettingAsDouble(String settingPurpose, String settingName)
        throws PRSecurityException;

    /**
     * Reads the setting as a Date. A failure to convert is reported as PRSecurityException.
     */
    Date getSettingAsDate(String settingPurpose, String settingName)
        throws PRSecurityException;

    /**
     * Modifies existing ruleSet's list in access token by removing the specified 
     * ruleSets and adding new specified rule sets
     * @param removeSets -List of rule sets to remove
     * @param addRuleSets -list of rule sets to add.
     */ 
    public boolean setRuleSets(ClipboardProperty removeSets, ClipboardProperty addRuleSets);

    /**
     * Variant of setRuleSets(removeSets, addRuleSets) that also takes a listOfValues property
     * alongside the two ruleset lists.
     */
    public boolean setRuleSets(ClipboardProperty removeSets, ClipboardProperty addRuleSets, 
                               ClipboardProperty listOfValues);

    /**
     * Same as setRuleSets(ClipboardProperty, ClipboardProperty), using the given API context.
     */
    boolean setRuleSets(PublicAPI apiPr, int type, ClipboardProperty rulesetsAdd, ClipboardProperty rulesetsRemove)
        throws PRSecurityException;

    /**
     * Restore ruleset list for this AR to original ruleset list.
     * @return true/false on if ruleset list was changed.
     */
    boolean restoreRuleSetList();

    /**
     * @return string representation of ruleSets of this AR in encoded format
     */
    String getEncodedRuleSetList();
    /**
     * Returns the one-time-password manager tied to this authorization context.
     */
    public IOTPManager getOTPManager();

    /**
     * Returns the names of the roles that depend on the given role.
     */
    public List<String> getAllDependentRole(String roleName);
// Verifies whether a cyclic dependency exists for the given role
    public boolean doesCyclicDependencyExist(ClipboardPage roleClipboardPage);
// * this functionality will be provided by abac feature
    public ABACSecurityPolicyEngine getABACSecurityPolicyEngine();
        // * this functionality will be provided by abac feature
    public boolean hasABACAccess(String className, String propertyName, ClipboardPage contextPage, boolean isOwner, PublicAPI apiPr) throws BadInputException, DatabaseException;
    /**USed to determine if the current operator is an trusted one, for which authentication need not happen*/
    public boolean isTrustedContext();
    /**
     * Return the AuthInfoProvider of the opertor which initiated this context.
     * @return AuthInfoProvider of the present operator
     */
    public AuthInfoProvider getAuthInfoProvider();    

	/**
	 * Checks whether the given ruleset name and version may be updated for the class group. Denial
	 * may surface as PRSecurityException rather than false.
	 */
	boolean enableUpdateRuleSet(PublicAPI publicAPI, String ruleSetName, String ruleSetVersion, String classGroup)
			throws PRSecurityException;
			
    /**
     * Checks a privilege for the operator named by operatorUYID, which need not be the current
     * user. latestVRS supplies the ruleset context for the check.
     */
    public boolean operatorHasPrivilege(PublicAPI publicAPI,String operatorUYID, String privilegeName, ClipboardPage latestVRS, String className)
            throws PRSecurityException;

    /**
     * Returns the name of this user's personal ruleset.
     */
    public String getPersonalRuleSetName();

	/**
	 * Checks whether the named ruleset may be updated for the given class name.
	 */
	boolean canUpdateRuleSet(String ruleSetName, String className)
			throws PRSecurityException;

	/**
	 * Overload that takes a ClassDefinition in place of a ruleset name, together with a
	 * pyLegacyMode value.
	 */
	boolean canUpdateRuleSet(String pyLegacyMode, ClassDefinition cd)
			throws PRSecurityException;

    public PegaSecurityTaskManager getPegaSecurityTaskManager();

    public String getRuleSecurityMode();

}
