package com.lanritec.belvarex.session.external.mgmt.authentication;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.IBasicAuthOperatorForReAuthValidationInfo;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.Date;

/**
 * An interface with list of all the possible authentication helper utility methods
 */
public interface IAuthenticationUtil 
{
	/**
	 * Static helpers that authentication schemes share for operator checks.
	 */
	final String VERSION = ModuleVersion.register("$Id: IAuthenticationUtil.java 28680 2012-06-04 11:39:03Z PraveenDesabandu $");
	
	  /** Parameter name of the operator page */
	  public static final String PARAM_NAME_OPERPAGE = "pxOperatorPage";

	/**
	 * Accessor for PARAM_NAME_OPERPAGE, for callers that use an instance rather than the constant.
	 */
	public String get_PARAM_NAME_OPERPAGE();

	/**
	 * Generate external assignment token for specified user name/Requestor
	 * 
	 * @param oRequestor Requestor to work under
	 * @param sUser   usedId to lookup
	 * 
	 * @return String unique encryption string to use
	 */
	public String generateExternalAssignmentToken(PRRequestor oRequestor, String sUser );

	/**
	 * Method to perform the detection of a "LDAP" imported user...
	 * 
	 * Always lookup RoleObj list for operator!
	 * database or not
	 * 
	 * @param aPage - Operator Clipboard Page
	 * @return boolean
	 */
	public boolean isImportedUser(ClipboardPage aPage);

	/**
	 * Method to valid a user credential...
	 * 
	 * A utility method that helps to seperate code that has a common operation in
	 * common destinctions (JDBC, JNDI LDAP etc..).
	 * 
	 * Must handle case (on successfully completion) where both:
	 * "as -os" switches are absent, in this case an operator is selected on exit.
	 * 
	 * WARNING: Should only be used by entities who can ensure that the
	 * IAuthenticationUtil.getActiveOperator can be called on succssful
	 * authentication! For example this is true if called by:
	 * 
	 * IAuthentication.setUserAuthenticated - and NOT for validating the password
	 * update of a user.
	 * 
	 * This is because this implementation is for both importing and setting the
	 * authentication state.
	 * 
	 * @param holdclips
	 * @param sOperator
	 * @param sPassword
	 * @param AuthorzationLevelFromScheme
	 * @param aReq            Requestor, calling
	 * @param bLogCompliance
	 * 
	 * @returns boolean true if exists, and credential validates
	 * @throws Exception
	 */
	public boolean isValidCredential(ClipboardPage holdclips, String sOperator, String sPassword, String AuthorzationLevelFromScheme, IPRRequestor aReq, boolean bLogCompliance) throws Exception;

	/**
	 * Method to indicate if the specified Operator page is "disabled" or not.
	 * 
	 * @param pPage - Operator Page
	 * @return indication that operator should not be allowed to authenticate
	 */
	public boolean isDisabled(ClipboardPage pPage);

	/**
     * This method does the following checks in the order specifed
     * 
     * <ul>
     *      <li>Check to see if the user has timedout..if so no change</li>
     *      <li>Checks to see if if the Operator is disabled, if so set Failed counter!</li>
     *      <li>Checks to see if the password change date has been reached, if so set state!</li>
     *      <li>Checks out number of tries and sets failed counter on reach</li>
     * </ul>
     * 
     * @param aReq           Current Requestor
     * @param pPage          Current Thread scope to Operator Clipboard Page to verify
     */
    public void expirePasswordIfRequired(IPRRequestor aReq, ClipboardPage pPage);

	/**
     * Check to see if a user is no longer to be represented
     * in the database e.g. cos the operator has left the bank.
     * 
     * @param sOpName operator name
     * @param dAsAt Date to use
     * @param sAppNameAndClass
     * @return boolean indication of user state
     */
    public boolean userExistsInTerminatedList(String sOpName, Date dAsAt, String sAppNameAndClass);

    /**
     * 
     * @param aReq So that we can obtain the application's profile during
     *  connection pooling during Memory Operator Access Check
     * @param pPage requires the page to validate
     * 
     * @return boolean indicate if the <b>pPage</b> exceeds the max number of days since a password change
     */
    public boolean isPasswordExpired(IPRRequestor aReq, ClipboardPage pPage);

    /**
     * Reads the operator page flag that forces a password change at the next login.
     */
    public boolean isPwdChangeRequiredOnNextLogin(ClipboardPage pPage);

    /**
     * Get the current Thread
     * @return Current thread
    */
  public PRThread getThread(IPRRequestor oRequestor);
  
  /**
   * Save operator page with no security check (although if audit on will be stamped with parameter operator)
   * 
   * @param oRequestor
   * @param pPage Operator page to save
   * @throws Exception
   */
  public void saveOperatorPageWithOutSecurity(IPRRequestor oRequestor, ClipboardPage pPage) throws Exception;
  
// Used for validating if the request is originated in local machine when Authentication scheme is configured as  "BelvaRex:LocalHostOnly"
  public void performLocalHostOnlyAuthentication();
  
 // Used for validating the Re-auth request
  public String getReAuthURL(PegaAPI aApi, String sReAuthMode, String internalReference);
  
  // Used for validating the Auth and Re-auth (new request) for Pre-Authentication Mode
  public IBasicAuthOperatorForReAuthValidationInfo validateBasicAuthOperatorForReAuth(PublicAPI aApi, String sUser, String password, String AuthorzationLevelFromScheme);
  
  /**
   * Marks the operator for a password change when the given password no longer meets the
   * compliance rules.
   */
  public void checkPasswordComplianceAndMarkForPasswordChangeIfRequired(PublicAPI publicApi, ClipboardPage pageOperator, String password);
}
