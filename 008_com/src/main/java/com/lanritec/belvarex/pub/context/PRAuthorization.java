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
 * Contract for checks on what the current operator may do, and for changing the operator's roles,
 * rulesets and settings.
 */
public interface PRAuthorization {

    /**
     * Version information for this interface.
     */
    static final String VERSION = ModuleVersion.register("$Id: PRAuthorization.java 204954 2016-07-25 09:13:19Z DevUserB $");

    /**
     * For use with haveAccess Method - Open/instance read access.
     */
    static final int ACCESS_OPEN = 0;
    /**
     * For use with haveAccess Method - Modify/write access.
     */
    static final int ACCESS_MODIFY = 1;
    /**
     * For use with haveAccess Method - Delete access.
     */
    static final int ACCESS_DELETE = 2;
    /**
     * For use with haveAccess Method - Search/bulk read access.
     */
    static final int ACCESS_SEARCH = 3;
    /**
     * For use with haveAccess Method - Execute access.
     */
    static final int ACCESS_EXECUTE = 4;
    /**
     * For use with haveAccess Method - Open versionable rule access.
     */
    static final int ACCESS_OPEN_RULE = 5;
    /**
     * For use with haveAccess Method - Modify versionable rule access.
     */
    static final int ACCESS_MODIFY_RULE = 6;
    /**
     * For use with haveAccess Method - Delete versionable rule access.
     */
    static final int ACCESS_DELETE_RULE = 7;
    /**
     * For use with haveAccess Method - Abstract perform access.
     */
    static final int ACCESS_PERFORM = 8;

    /**
     * Prepends Authorization Info.
     */
    static final int UPDATE_PREPEND = 0;
    /**
     * Appends Authorization Info.
     */
    static final int UPDATE_APPEND = 1;
    /**
     * Removes the value Authorization Info
     */
    static final int UPDATE_DELETE = 2;
    /**
     * Removes everything before the specified pattern
     */
    static final int UPDATE_DELETE_UPTO = 3;
    /**
     * Replaces existing lists with provided list.
     */
    static final int UPDATE_REPLACE = 4;
    
    /**
     * Setting name read to decide whether attribute-based checks are on.
     */
    public static final String ABAC_ENABLED = "EnableAttributeBasedSecurity";
    /**
     * Operation names passed as the operation argument of hasABACAccess.
     */
    public static final String ABAC_OPER_READ = "Read";
    public static final String ABAC_OPER_UPDATE = "Update";
    public static final String ABAC_OPER_DELETE = "Delete";
    public static final String ABAC_OPER_DISCOVER = "Discover";
    public static final String ABAC_OPER_DISCOVER_AND_READ = "DiscoverOrRead";
    public static final String ABAC_OPER_NOT_READ_BUT_DISCOVER = "NotReadAndDiscover";
    /**
     * Numeric access codes for the attribute-based checks. Read, update and delete reuse the
     * values of ACCESS_OPEN, ACCESS_MODIFY and ACCESS_DELETE; the discover codes start at 9, after
     * ACCESS_PERFORM (8), so no two codes clash. New codes must avoid 0 to 11.
     */
    public static final int ABAC_ACCESS_READ = 0;
    public static final int ABAC_ACCESS_UPDATE = 1;
    public static final int ABAC_ACCESS_DELETE = 2;
    public static final int ABAC_ACCESS_DISCOVER = 9;
    public static final int ABAC_ACCESS_DISCOVER_AND_READ = 10;
    public static final int ABAC_ACCESS_NOT_READ_BUT_DISCOVER = 11;

    /**
     * Operation name for reading a single property, kept apart from the page-level operations
     * above.
     */
    public static final String ABAC_OPER_PROP_READ = "PropRead";

    /**
     * Is the operator allowed to update a rule in the specified RuleSet and
     * version?
     *
     * @param ruleSetName - the primary ruleset
     * @param ruleSetVersion - the version of the ruleset
     * @return a boolean value indicating whether the operator is allowed to
     * update this ruleset.
     * @throws PRSecurityException
     */
    public boolean canUpdateRuleSet(String ruleSetName, String ruleSetVersion) throws PRSecurityException;

    /**
     * Is the operator allowed to update a rule in the specified class definition?
     * 
     * 
     * @param ruleSetName A {@code String} containing the name of the ruleset to check.
     * @param classDefinitionToCheck A {@code ClassDefinition} containing the class definition to check.
     * @return A {@code boolean} value indicating whether the operator is allowed to update the ruleset.
     * @throws PRSecurityException
     */
    public boolean canUpdateRuleSet(String ruleSetName, ClassDefinition classDefinitionToCheck) throws PRSecurityException;

    /**
     * Turn on the ability to insert records using this ruleset and version.
     *
 * @param ps the public API information
     * @param ruleSetName the primary ruleset
     * @param version the version of the ruleset
     * @param label an optional label to accompany this ruleset
     * @return a boolean value indicating success
     * @throws PRSecurityException
     */
    public boolean enableUpdateRuleSet(PublicAPI ps, String ruleSetName, String version, String label) throws PRSecurityException;

    /**
     * Name of the operator's personal ruleset.
     */
    public String getPersonalRuleSetName();


    /**
     * Method to authorize is specific accessType is allowed within a target.
     *
     * @param target {@code Object} object to to be checked 
     * @param userIdentityData {@code String} containing additional object to be checked 
     * @param accessType {@code int} indicates type of access is desired, e.g., open or delete.
     *              should be one of the ACCESS_ values defined above
     * @param authInfo {@code ClipboardPage} containing authorization information
     * @return {@code boolean} returning true or false.
     * @throws PRSecurityException
     */
    public boolean haveAccess(Object target, String userIdentityData,
            int accessType,
            ClipboardPage authInfo) throws PRSecurityException;

    /**
     * Checks a permission string against the given ruleset and version for the target.
     */
    public boolean haveAuthorization(Object target,
                                     String identityData,
                                     String permissionString,
                                     String ruleSetName,
                                     String ruleSetVersion,
                                     ClipboardPage authInfo) throws PRSecurityException;

    /**
     * Checks whether the operator holds the named privilege on the target.
     */
    public boolean havePrivilege(Object target,
                                 String identityData,
                                 String permissionString,
                                 ClipboardPage authInfo) throws PRSecurityException;

    public boolean havePrivilege(Object target,
                                 String identityData,
                                 String permissionString,
                                 ClipboardPage authInfo,
                                 boolean flag) throws PRSecurityException;

    public boolean haveRole(String th) throws PRSecurityException;

    /**
     * The operation argument takes one of the UPDATE_ values above, such as UPDATE_APPEND or
     * UPDATE_REPLACE.
     */
    public boolean setRoles(PublicAPI ps, int operation, ClipboardProperty authInfo) throws PRSecurityException;

    public boolean setRoles(PublicAPI ps, int operation, List roleList) throws PRSecurityException;

    /**
     * The operation argument takes one of the UPDATE_ values above.
     */
    public boolean setRuleSets(PublicAPI ps, int operation, ClipboardProperty requestorList) throws PRSecurityException;


  /**
   * Return the type of a named setting
   *
   * @param settingNamespace namespace of the setting
   * @param settingName name of the individual setting
   * @return the type of the setting
   */
    public String getSettingType(String settingNamespace, String settingName);

    /**
     * Typed readers for one setting. The int, double and Date forms declare PRSecurityException,
     * so callers must handle it; the String form does not.
     */
    public String getSettingAsString(String settingNamespace, String settingName);
    
    public int getSettingAsInt(String settingNamespace, String settingName) throws PRSecurityException;

    public double getSettingAsDouble(String settingNamespace, String settingName) throws PRSecurityException;

    public Date getSettingAsDate(String settingNamespace, String settingName) throws PRSecurityException;

	 /**
	  * The two properties are read as matching lists of ruleset names and versions.
	  */
	 public boolean setRuleSets(ClipboardProperty ruleSets, ClipboardProperty ruleSetVersions);
	
	 public boolean setRuleSets(ClipboardProperty ruleSets, ClipboardProperty ruleSetVersions, ClipboardProperty assignmentRuleSets);
	  
    /**
     * Applies the name and version lists using one of the UPDATE_ operations.
     */
    public boolean setRuleSets( PublicAPI ps, int operation, ClipboardProperty ruleSets , ClipboardProperty ruleSetVersions ) throws PRSecurityException;

    // Restores the operator's ruleset list to its previous state.
    public boolean restoreRuleSetList();

    /**
     * Returns the operator's current ruleset list as one encoded string.
     */
    public String getEncodedRuleSetList();

    /**
     * This method gives {@code IOTPManager} instance
     * @return {@code IOTPManager} instance
     */
    public IOTPManager getOTPManager();

    /**
     * This method returns list of all roles that depend on the given role.
     */
    public List<String> getAllDependentRole(String supportingRole);

    /**
     * True when following the role's dependencies leads back to the role itself.
     */
    public boolean doesCyclicDependencyExist(ClipboardPage role);

    /**
     * This method returns the ABAC security policy engine
     *
     * @return object of class type ABACSecurityPolicyEngine
     */
    public ABACSecurityPolicyEngine getABACSecurityPolicyEngine();

    /**
     * Checks one of the ABAC_OPER_ operations on the page. checkAllParents controls whether parent
     * classes of classContext are checked as well.
     */
    public boolean hasABACAccess(String classContext, String operation, ClipboardPage page, boolean checkAllParents, PublicAPI publicAPI) throws BadInputException, DatabaseException;

    /**
     * Reports whether the current context is marked as trusted.
     */
    public boolean isTrustedContext();
    
    public AuthInfoProvider getAuthInfoProvider();
    
    /**
     * Checks a privilege for a named operator rather than only for the current one.
     */
    public boolean operatorHasPrivilege(PublicAPI publicAPI, String operator, String operation, ClipboardPage pxObject, String pyObjClass) throws PRSecurityException;
    
    public PegaSecurityTaskManager getPegaSecurityTaskManager();

    public String getRuleSecurityMode();

}
