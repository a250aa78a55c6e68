package com.lanritec.belvarex.priv;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.IAuthSettingInfo;
import com.lanritec.belvarex.pub.context.IExecuteRightInfo;

import java.util.List;
import java.util.Map;

public interface IAccessManagerProvider
{
  static final String VERSION =  ModuleVersion.register("$Id: IAccessManagerProvider.java 182149 2016-03-16 17:06:05Z SamTaylor $"); //  $NON-NLS-1$
  
  // gets the authorization setting, regardless whether its allow or deny
  public IAuthSettingInfo getAuthSetting(String className, String ruleName, int ruleType);

    /**
     * Get the authorization setting regardless whether its allow or deny
     * @param className name of the class where the rule is defined
     * @param allRoles a List of Strings of the role names
     * @param ruleType rule type constant from constants_interface
     * @return IAuthSettingInfo interface for found authorization settings
     */
    public IAuthSettingInfo getAuthSetting(String className, List allRoles, int ruleType);

  // gets the execute right, regardless whether its allow or deny
  public IExecuteRightInfo getExecuteRight( String className, List roleNameList, int ruleType, String callingRuleName );
  /**
   * Overloads take the rule either by class name or by its rule page. The variants with purpose
   * narrow the lookup to that purpose.
   */
  public IExecuteRightInfo getExecuteRight( ClipboardPage refRulePage, List roleNameList, int ruleType, String callingRuleName );
  public IExecuteRightInfo getExecuteRight( String className, List roleNameList, int ruleType, String callingRuleName, String purpose );
  public IExecuteRightInfo getExecuteRight( ClipboardPage refRulePage, List roleNameList, int ruleType, String callingRuleName, String purpose );
  
  /**
   * Get mapping from logical privileges to the roles that grant them
   * @param className name of the top class of a tree to examine
   * @param includeInherited whether privileges and roles implied by inheritance are included in the list
   * @return Returns a set of mappings from a list of strings representing roles to a string representing the privilege
   *         that the roles grant;
   */
  public Map<String, String> getRARO(String className, List<String> roles, boolean includeInherited);
  
  /**
   * Get mapping from logical privileges to the roles that is denied to have them
   * @param className name of the top class of a tree to examine
   * @param includeInherited whether privileges and roles implied by inheritance are included in the list
   * @return Returns a set of mappings from a list of strings representing roles to a string representing the privilege
   *         that the roles are denied;
   */
  public Map<String, String> getRuleAccessDeny(String className, List<String> roles, boolean includeInherited);
  
  
  /** Method returns a class specific implicit privilege
   * e.g., SaveAs is an implicit privilege for Rule-Obj with purpose SaveAs
   * @param className is the class of the rule 
   * @param ruleInsName is the rule
   * @param privilegePurpose is the privilege purpose
   * @return implicit access control for a rule
   */
  public String getClassSpecificImplicitPrivilege(String className, String ruleInsName, String privilegePurpose);
  
  /**
   * Get the privilege access control information for the current user.
   * @param className -- the class
   * @param ruleName -- the rule name
   * @param roleNameList -- the role names
   * @param ruleType -- the rule type
   * @return IExecuteRightInfo - contains the allowed property  
   */
  public IExecuteRightInfo  getPrivilegeAccessInfo( String className, String ruleName, List roleNameList, int ruleType );
  
  /**
   * Returns the access manager specific privilege for the given class and privilege.
   * @param className
   * @param privilege
   * @return the access manager specific privilege
   */
  public String getAccessManagerSpecificPrivilege(String className, String privilege);
}
