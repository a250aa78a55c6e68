package com.lanritec.belvarex.session.external.mgmt.authentication;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRAuthentication;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Map;
import java.util.Set;

/**
* 
* This interface should be used by any requestor that uses
* standard authentication.
* 
* It is the responsiblity of the requestor to use the
* paseed in IAuthenticationInterface to perform the authentication.
*
*/
public interface IAuthentication extends PRAuthentication {

    final String VERSION = ModuleVersion.register("$Id: IAuthentication.java 193892 2016-05-20 16:05:28Z KarenCushing $");
    /**
     * QUOTE_ATN_TAG is the quote character followed by ATN_TAG, giving the string "\"{atn}".
     */
    final String QUOTE = "\"";
    final String SLASH = "/";
    final String ATN_TAG = "{atn}";
    final String QUOTE_ATN_TAG = QUOTE + ATN_TAG;
    /**
     * An interface field is implicitly static and final, so this value is always false and cannot
     * be changed by implementations.
     */
    boolean preLoginState = false;

    /**
     * Use this method if you want to take control of authentication...
     * Calling this method will force the IAuthenticationInterface.doAuthenticate
     * call to be routed though this implementation
     * 
     * There are no cached assumptions made about the correctness of the previously
     * held (if any) IAuthenticationInterface ... so if authentication is required at all
     * then the authentication will take place again.
     * 
     * @param aAuth
     */
    void doAuthentication(IAuthenticationInterface aAuth);

    /**
     * 
     * This method is called after the Thread Manager allows the Engine
     * into the user space.
     * 
     * At this point we can perform any initialization required
     * 
     * @param aRequestor
     * @param aConfiguration
     */
    void initialize(PRRequestor aRequestor, Map aConfiguration);

    @Override
    boolean isAuthenticated();

    /**
    * Perform Authentication for the current <code>Thread</code>.
    * <p/>
    * Will perform Authentication for the <code>Thread</code>'s assigned <code>Requestor</code>.
    *
    * @param aUser
    * @param aPassword
    * @return boolean true if OK
    */
    @Override
    boolean performAuthentication(String aUser, String aPassword);

    /**
    * Force Authentication for the current <code>Thread</code>. Must ONLY be used
    * if: Authentication.isForceAuthenticationAllowed is explicitly set to true
    * on request initialization. Will force a re-authentication of the
    * <code>Thread</code>'s assigned <code>Requestor</code>.
    *
    * @param aUser
    * @throws PRSecurityException if it is not allowed to afford a forceAuthentication
    *                             mechanism for the current <code>Thread</code>.
    */
    void forceAuthentication(String aUser);

    /**
     * May throw PRSecurityException when the state change is refused.
     */
    boolean setUserAuthenticated(boolean bState) throws PRSecurityException;

    String getLoginError();

    String getUserName();

    boolean isRuleCheckoutAllowed();

    String getLicenseType();

    @Override
    void forceTimeout();

    boolean isExternalAssignment();

    @Override
    void unauthenticate();

    /**
     * Set the name of the attempted login user
     * 
     * This should be used to ensure that the signature
     * is correctly generated for an invalid login.
     * 
     * @param sUser
     */
    void setAttemptedUserName(String sUser);

    boolean getSecuritySettingAsBoolean(String sSetting);

    String getSecuritySettingAsString(String sSetting);

    /**
     * iDefault is returned when the setting is not present.
     */
    int getSecuritySettingAsInt(String sSetting, int iDefault);

    void expirePasswordIfRequired(ClipboardPage pageOperator);
    
    /**
     * Reports whether an attempt can be made with this interface, without performing it.
     */
    boolean isAuthenticationAttemptPossible(IAuthenticationInterface aAuth);
    
    // for HttpSession passivation
    Map passivateData();
    
    @Override
    public String getEncryptedString( String sClearText );

    @Override
    public String getExternalSignature();
    
    /**
     * Internal form of isAuthenticated.
     */
    boolean isAuthenticatedInternal();

  // Checks credentials for the password based security policy in the PreAuth state.
    void forceAuthentication(String userName, boolean isPasswordVerified);

    /**
     * Force authentication of an anonymous user with the given access group.
     *
     * @param anonymousAGName name of the access group
     * @param aIsChildRequestor - is a child requestor
     * @param mRequestor - the requestor
     */
    void forceAuthenticationForAnonymousUserwithAccessGroup(String anonymousAGName, boolean aIsChildRequestor, PRRequestor mRequestor);

    /**
     * Number of failed attempts recorded so far.
     */
    int getAuthenticationFailCount();

  // Tracks authentication failure counts for pre-native authentication
    int getSchemeAuthenticationFailBias(boolean nativeAuthentication);

    /**
     * Raw Set with no type parameter.
     */
    Set getRequestorsForUser(String userName);

  // Adds a note to the operator page of the failed operator on authentication failure
    void noteAuthenticationError(String userName, Throwable error);

    void noteAuthenticationFailure(String userName);

    /**
     * Integer form of the state; setAuthenticationState takes the same encoding.
     */
    int getAuthenticationState();

    /**
     * Null by default, so callers must allow for implementations that keep only the integer state.
     */
    default IAuthenticationState getAuthState() {
        return null;
    }

    void setAuthenticationState(int authState);

    void setTimeout();

    void setTimeoutInterval(int interval);

    /**
     * Timeout duration and iREInSec are passed separately; IAuthenticationState takes the same
     * pair.
     */
    void setAccessTokenTimeoutInterval(long timeoutDuration, long iREInSec);

    long getRefreshTokenTimeoutInterval();

    /**
     * The flag selects whether only authenticated sessions count as timed out.
     */
    boolean isTimedOut(boolean bCheckAuthenticated);

    /**
     * pauseIfReached lets the caller change state when the timeout has been reached, rather than
     * only read it.
     */
    boolean hasTimeoutReached(boolean bCheckAuthenticated, boolean pauseIfReached);

    boolean hasTimedOut();

    void setIsExternalAssignment();

    String getExternalAssignmentSignature();

    void setExternalAssignmentSignature(String sTicket);

    /**
     * Signs a URL for the current authentication context.
     */
    String generateURLSignature(String sURL);

    // internal use only when processing has already been initiated
    void unauthenticateInternal();

    /**
     * Requests an external assignment again through the given interface.
     */
    void reRequestExternalAssignment(IAuthenticationInterface aAuth);

    /**
     * schemeContext names the scheme the credentials are checked under.
     */
    ClipboardPage validatePegaCredentials(String sUser, String sPassword, String schemeContext);

    IPRThread getThread();

    Object getCustomUserContext();

    void setCustomUserContext(Object customUserContext);

    /**
     * The two flags control whether statistics are forced and whether stored attempts may be
     * cleared.
     */
    void checkForExcessiveLoginAttempts(boolean bForceOptStatistics, boolean bClearAttemptsIfAllowed);

    /**
     * Runs before context initialization, using the same configuration map as initialize.
     */
    void doPreContextInitCheck(Map mConfiguration);

    void registerJavaEEAuthPrincipal();

    String getCurrentJavaEEAuthPrincipal();

    ParameterPage getParameterPage();

    void setParameterPage(ParameterPage pgParameters);

    IPRRequestor getRequestor();

    void setRequestor(IPRRequestor currentRequestor);

    boolean isSchemePRExternal();

    boolean isRedirectToLoginScreenEnabled();

    void setCredentialsFromAuthHeader(boolean v);

    boolean areCredentialsFromAuthHeader();

    /**
     * Pre- and post-authentication steps each return whether the request may continue.
     */
    boolean performPreAuthentication(IPRThread thread, IAuthenticationInterface aAuth);

    boolean performPostAuthentication(IPRThread thread, IAuthenticationInterface aAuth);

    /**
     * authType and reloginRule select the screen and rule to use for the redirect.
     */
    void redirectToAuthenticationScreenURL(IPRThread thread, IAuthenticationInterface aAuth, String authType, String reloginRule);

    boolean isPostAuthFailed();

    void setAuthInterface(IAuthenticationInterface aAuth);

    IAuthenticationInterface getAuthInterface();

    Map<String, String> getSchemeInitParams();

    boolean isVirtualUserSession();

    void setIsVirtualUserSession(boolean isVirtualUserSession);

    void setOperatorIDPageName(String oid);

    String getOperatorIDPageName();

    boolean isReAuthPolicyPending();

    void setReAuthPolicyPending(boolean reAuthPolicyPending);

    void setPostAuthPolicyPending(boolean blnpostAuthPolicyPending);
    
    void setPreAuthPolicyPending(boolean blnpreAuthPolicyPending);
    
    /**
     * The default methods below do nothing or return false, so implementations that ignore these
     * features keep working.
     */
    default boolean getPostAuthPolicyPending() {
        return false;
    }

    default void setAuthState(IAuthenticationState state) {}
    
    default void setReAuthRequestForConstellation(boolean mReAuthRequestForConstellation) {}

    default boolean isReAuthRequestForConstellation() {
        return false;
    }

}
