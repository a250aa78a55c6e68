/*
 * Authenticates browser operators against an external directory through JNDI, in one of three
 * modes fixed when an instance is built. The pre-v4 mode binds with LDAP settings read from the
 * engine settings and loads an existing operator record. The service mode, driven by a
 * Data-Admin-AuthService record, binds, reads mapped directory attributes and builds an operator
 * page from an org unit's model user. The custom mode hands the request to an activity named in
 * that record. getInstance caches one instance per service name in the scheme registry factory,
 * and the constructors fill the JNDI, mapping and activity fields that authenticateOperator later
 * only reads. authenticateOperator takes the login parameters from an HTTP interface, picks the
 * mode, then checks any built operator page before returning it, while the other overrides tell
 * the caller how to present login and handle failure, time-outs and lockout for this scheme.
 */
package com.lanritec.belvarex.session.internal.mgmt.authentication;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticateHTTP;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticationInterface;
import com.lanritec.belvarex.session.internal.engineinterface.service.HttpAPI;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

/**
 *  A file to handle PRExternal authentication which support backward compatibility of pre-v4 style external
 *  authentication through the property setting: indicated by mUsePreV4StyleExternalAuth.
 *  This uses properties found in the prconfig.xml file.
 */

@Deprecated
public class SchemePRExternal extends AuthenticationScheme
{
    /**
     * Registering the version string with ModuleVersion happens as a side effect of loading the
     * class.
     */
    private static final String VERSION = ModuleVersion.register("$Id: SchemePRExternal.java 190293 2016-05-02 09:45:25Z DevUser $");

    /**
     * Shared by all instances and the static helpers; most debug messages are guarded by
     * isDebugEnabled so their string concatenation is skipped when debug logging is off.
     */
    protected static final LogHelper oLog = new LogHelper(SchemePRExternal.class);

    /**
     * Together with EXTERNAL_SUFFIX_NAME this wraps a service name into a registry key, so "Corp"
     * becomes "<<PRExternal: Corp>>".
     */
    private static final String EXTERNAL_PREFIX_NAME = "<<PRExternal: ";

    /**
     * Service name substituted when getInstance receives a null or empty service; its wrapped form
     * is the one key that selects the pre-v4 constructor.
     */
    private static final String PREV4_SERVICE_NAME = "[pre-v4]";

    private static final String EXTERNAL_SUFFIX_NAME = ">>";

    // key is the name of the Data-Admin-AuthService instance, or the Scheme.getRegisteredName if no instance present
    private String mAuthServiceKey = null;

    // activity run when timeout is enabled and needs reauth
    private String mTimeoutActivity = "";

    // custom activity run to perform the authentication
    private String mCustomAuthenticationActivity = null;


    // external authentication attribute mappings, values are <ExtAttributeKey, PropertyName>
    // External attribute keys will be unique e.g. param1:attributeName, param2:attributeName
    private HashMap mExtAuthAttrMappings = null;

    // if true, use pre-V4 behavior for external authentication
    private boolean mUsePreV4StyleExternalAuth = false;

    // this will be set to false in the case where there is a Data-Admin-AuthService instance that is invalid
    private boolean mAuthServiceValid = true;

    // JNDI settings for external authentication
    private String mJNDIuidAttr;

    /**
     * Attribute whose presence in the search result confirms the user in pre-v4 mode; only the
     * pre-v4 constructor sets it, with "cn" as the default for a blank setting.
     */
    private String mJNDIuserNameAttr;

    /**
     * Base context appended to the bind DN in both modes, and also used as the search base in
     * pre-v4 mode.
     */
    private String mJNDIdirCtxt;

    /**
     * Passed as INITIAL_CONTEXT_FACTORY when building the InitialDirContext in both modes.
     */
    private String mJNDIinitialFactory;

    /**
     * Passed as PROVIDER_URL when building the InitialDirContext in both modes.
     */
    private String mJNDIproviderURL;

    /**
     * Only the pre-v4 constructor reads this setting, and only the pre-v4 bind passes it as
     * SECURITY_AUTHENTICATION.
     */
    private String mJNDIauthType;

    /**
     * Null when the setting is blank or whitespace, in which case the pre-v4 bind leaves
     * SECURITY_PROTOCOL out of the environment.
     */
    private String mJNDIprotocol;

    // creates a friendly name for display purposes
    private static String makeUniqueSchemeName(String aName)
    {
        // Builds the registry key used by getInstance; concat with 0 joins the three parts, e.g.
        // "[pre-v4]" gives "<<PRExternal: [pre-v4]>>".
        return StringUtils.concat(0, EXTERNAL_PREFIX_NAME, aName, EXTERNAL_SUFFIX_NAME);
    }

    // used to lookup this object in the factory (should synchronize this function)
    public static synchronized IAuthenticationScheme getInstance(IAuthentication aAuth, String aAuthService, SchemeRegistryFactory aSchemeFactory) {
        // Null and empty service names both fall back to the pre-v4 name, so calling without a
        // service selects pre-v4 mode.
        String mapKey = aAuthService == null ? PREV4_SERVICE_NAME : aAuthService;
        if ( mapKey.length() == 0 ) mapKey = PREV4_SERVICE_NAME;
        mapKey = makeUniqueSchemeName(mapKey);   // get the full name key
        IAuthenticationScheme theInstance;

        // The registry is consulted first so repeated calls for one service share a single
        // instance whose configuration was read once; the method is synchronized so two callers
        // cannot both miss here and register separate instances.
        theInstance = aSchemeFactory.getScheme(mapKey);
        if ( theInstance != null ) return theInstance;

        theInstance = null;
        // The wrapped key is compared with the wrapped pre-v4 name, so a service literally named
        // "[pre-v4]" also takes the pre-v4 path.
        if ( mapKey.equals(makeUniqueSchemeName(PREV4_SERVICE_NAME)) )
        {
            // The pre-v4 instance keeps the wrapped key as its unique name, while service
            // instances keep the bare name.
            theInstance = new SchemePRExternal(mapKey);   // create pre v4 instance
        }
        else
        {
            // This constructor stores the bare service name as its unique name; the instance is
            // registered under the wrapped lookup key below, so a later lookup finds it.
            theInstance = new SchemePRExternal(aAuth, aAuthService);
        }

        // register the instance for later use...
        aSchemeFactory.registerScheme(mapKey, theInstance);

        return theInstance;
    }

    // private default constructor used for behavior "brokering"
    private SchemePRExternal(){}

    // create a PRExternal auth scheme instance using Data-Admin-AuthService
    private SchemePRExternal(IAuthentication aAuth, String aAuthService)
    {
        // The bare service name is both the pyName used to open the record and the value
        // getUniqueSchemeName returns.
        mAuthServiceKey = aAuthService;

        // Get the Data-Admin-AuthService instance so that we know how to authenticate

        ClipboardPage theAuthServicePage = aAuth.getRequestor().createPage("Data-Admin-AuthService", null);

        // pyName is the key the database open uses to find the Data-Admin-AuthService record.
        theAuthServicePage.putString("pyName", mAuthServiceKey);

        if ( oLog.isDebugEnabled() )
        {
            oLog.debug("Retrieving the Data-Admin-AuthService instance.");
        }

        try {
            // The record is opened through the STANDARD thread's database; a null result is turned
            // into an exception so the catch block below marks the instance invalid.
            PRThread defThread = aAuth.getRequestor().getOrCreateThread("STANDARD");

            theAuthServicePage = defThread.getDatabase().open(theAuthServicePage, false);

            if( theAuthServicePage == null )
                throw new Exception("Unable to open AuthService definition");

            // set the activity names, stripping off the code-security if present
            mCustomAuthenticationActivity = theAuthServicePage.getString("pyAuthenticationActivity");
            // An empty activity is normalised to null so "no custom activity" is a single null
            // test in authenticateOperator, isAuthenticatable, onAuthenticationFailure and
            // isPriviledgedAuthActivity.
            if ( mCustomAuthenticationActivity != null && mCustomAuthenticationActivity.length() == 0 )
            {
                mCustomAuthenticationActivity = null;
            }
            if ( mCustomAuthenticationActivity != null )
            {
                // "Code-Security.MyAuth" becomes "MyAuth"; a name qualified with any other class,
                // such as "Other.MyAuth", is kept as is but marks the whole service invalid.
                if ( mCustomAuthenticationActivity.startsWith("Code-Security.") )
                {
                    mCustomAuthenticationActivity = mCustomAuthenticationActivity.substring("Code-Security.".length());
                } else if (mCustomAuthenticationActivity.indexOf('.') > -1) {
                    mAuthServiceValid = false;
                    oLog.error(StringUtils.concat(0,
                                "External authentication service invalid, invalid activity class specified in the " +
                                "Data-Admin-AuthService instance '", mAuthServiceKey, "'"));
                }
                // "Code-Security." alone strips to an empty name, which also marks the service
                // invalid.
                if ( mCustomAuthenticationActivity.equals("") )
                {
                    mAuthServiceValid = false;
                    oLog.error(StringUtils.concat(0, "External authentication service invalid, invalid activity " +
                                "name specified in the Data-Admin-AuthService instance '", mAuthServiceKey, "'"));
                }
            }

            // The timeout activity follows the same rules: empty becomes null, the Code-Security
            // prefix is stripped, any other class or an empty remainder invalidates the service.
            mTimeoutActivity = theAuthServicePage.getString("pyTimeoutActivity");
            if ( mTimeoutActivity != null && mTimeoutActivity.length() == 0 )
            {
                mTimeoutActivity = null;
            }
            if ( mTimeoutActivity != null )
            {
                if ( mTimeoutActivity.startsWith("Code-Security.") )
                {
                    mTimeoutActivity = mTimeoutActivity.substring("Code-Security.".length());
                } else if (mTimeoutActivity.indexOf('.') > -1) {
                    mAuthServiceValid = false;
                    oLog.error(StringUtils.concat(0,
                                "External authentication service invalid, invalid activity class specified in the " +
                                "Data-Admin-AuthService instance '", mAuthServiceKey, "'"));
                }
                if ( mTimeoutActivity.equals("") )
                {
                    mAuthServiceValid = false;
                    oLog.error(StringUtils.concat(0, "External authentication service invalid, invalid activity " +
                                "name specified in the Data-Admin-AuthService instance '", mAuthServiceKey, "'"));
                }
            }

            // initialize the attribute mappings
            mExtAuthAttrMappings = new HashMap();
            // Each row of the pyPropertyMappings page list pairs a directory attribute name with
            // an operator property reference.
            ClipboardProperty mappingsProp = theAuthServicePage.getProperty("pyPropertyMappings");
            // Clipboard page lists are indexed from 1, so the loop runs from 1 to size inclusive.
            for ( int i = 1; i <= mappingsProp.size(); i++ )
            {
                ClipboardPage mappingPage = mappingsProp.getPageValue(i);
                String attrName = mappingPage.getString("pyExternalAttributeName");
                String propName = mappingPage.getString("pyPropertyName");

                // Rows with a blank attribute or property are skipped, but the row index still
                // advances, so keys can have gaps such as param1 and param3.
                if ( attrName != null && !attrName.equals("") && propName != null && !propName.equals("") )
                {
                    // Prefixing the row number keeps keys unique, so two rows mapping the same
                    // attribute to different properties both survive; row 2 mapping "mail" to
                    // ".pyEmail" stores "param2:mail" -> ".pyEmail".
                    mExtAuthAttrMappings.put("param" + i + ":" + attrName, propName);
                }
            }

            // In service mode the user-id attribute comes from the record instead of the engine
            // settings and is only used to build the bind DN.
            mJNDIuidAttr = theAuthServicePage.getString("pyUserNameAttribute");
            if ( mJNDIuidAttr.length() == 0 )
            {
                mJNDIuidAttr = "mail";
            }

            mJNDIdirCtxt = theAuthServicePage.getString("pyDirectoryContext");

            mJNDIinitialFactory = theAuthServicePage.getString("pyInitialContextFactory");
            if ( oLog.isDebugEnabled() )
            {
                oLog.debug(StringUtils.concat(0, "Using initialFactory: ", mJNDIinitialFactory));
            }

            // No authentication type or protocol is read in service mode, so the bind later uses
            // only the factory, URL, principal and credentials.
            mJNDIproviderURL = theAuthServicePage.getString("pyProviderURL");
            if ( oLog.isDebugEnabled() )
            {
                oLog.debug(StringUtils.concat(0, "Using providerURL: ", mJNDIproviderURL));
            }
        }
        catch (Exception e)
        {
            // Any failure while opening or reading the record leaves the instance marked invalid;
            // the constructor never throws, so getInstance still registers it and
            // performExternalAuthentication then refuses every attempt.
            mAuthServiceValid = false;
            oLog.error(StringUtils.concat(0, "External authentication will fail: Couldn't retrieve the Data-Admin-AuthService instance: ", mAuthServiceKey), e);
        }
    }


    // create a pre-v4 PRExternal auth scheme instance using the LDAP settings
    private SchemePRExternal(String aRegisteredName)
    {
        // The pre-v4 instance's key is the wrapped name passed from getInstance.
        mAuthServiceKey = aRegisteredName;

        // build a pre-v4 entity
        mUsePreV4StyleExternalAuth = true;

        // Every pre-v4 field is read from the engine settings under authentication/ldap; a blank
        // user-id attribute falls back to "mail".
        mJNDIuidAttr = PREngineProvider.getExec().getSettings().getSetting("authentication/ldap/useridattribute");
        if ( mJNDIuidAttr.length() == 0 )
        {
            mJNDIuidAttr = "mail";
        }

        mJNDIuserNameAttr = PREngineProvider.getExec().getSettings().getSetting("authentication/ldap/usernameattribute");
        if ( mJNDIuserNameAttr.length() == 0 )
        {
            // A blank user-name attribute falls back to "cn", the attribute the pre-v4 search asks
            // the directory to return.
            mJNDIuserNameAttr = "cn";
        }

        mJNDIdirCtxt = PREngineProvider.getExec().getSettings().getSetting("authentication/ldap/directorycontext");

        mJNDIinitialFactory = PREngineProvider.getExec().getSettings().getSetting("authentication/ldap/initialfactory");
        if ( oLog.isDebugEnabled() )
        {
            oLog.debug(StringUtils.concat(0, "Using initialFactory: ", mJNDIinitialFactory));
        }

        mJNDIproviderURL = PREngineProvider.getExec().getSettings().getSetting("authentication/ldap/providerurl");
        if ( oLog.isDebugEnabled() )
        {
            oLog.debug(StringUtils.concat(0, "Using providerURL: ", mJNDIproviderURL));
        }

        // Unlike the other settings, a blank authentication type is kept and still passed to the
        // bind environment.
        mJNDIauthType = PREngineProvider.getExec().getSettings().getSetting("authentication/ldap/authenticationtype");
        if ( oLog.isDebugEnabled() )
        {
            oLog.debug(StringUtils.concat(0, "Using authType: ", mJNDIauthType));
        }

        mJNDIprotocol = PREngineProvider.getExec().getSettings().getSetting("authentication/ldap/protocol");
        // Whitespace-only protocol values count as absent so the bind does not send a blank
        // SECURITY_PROTOCOL.
        if (mJNDIprotocol != null && mJNDIprotocol.trim().equals("")) mJNDIprotocol = null;
        if ( mJNDIprotocol != null && oLog.isDebugEnabled() )
        {
            oLog.debug(StringUtils.concat(0, "Using protocol: ", mJNDIprotocol));
        }
    }

    /**
     * Returns the bare service name for service instances and the wrapped "<<PRExternal: ...>>"
     * name for the pre-v4 instance.
     */
    @Override
    public String getUniqueSchemeName() { return mAuthServiceKey; }

    // principal entry point to perform PRExternal authentication
    @Override
    public ClipboardPage authenticateOperator(IAuthentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut, IExecutable context)
    {
        String sUserName = null;
        String sPassword = null;
        String sActivity = null;
        String sSenderTime = null;

        // Only HTTP interfaces are handled; any other interface is logged as an error and gets
        // null without a failure being noted.
        if ( aInterface instanceof IAuthenticateHTTP )
        {
            IAuthenticateHTTP hbHandle = (IAuthenticateHTTP)aInterface;

            sUserName = hbHandle.getRequestParameter("UserIdentifier");
            sPassword = hbHandle.getRequestParameter("Password");
            sActivity = hbHandle.getRequestParameter("pyActivity");
            sSenderTime = hbHandle.getRequestParameter("SenderTime");

            // activities allowed without authentication may reactivate a passivated requestor
            if ((sActivity != null) && Authentication.isActivityOkWithoutAuthentication(sActivity))
            {
                if (aAuth.getRequestor().getPassivatedStateID() != null) {
                    oLog.error("allowing activation of user: " + aAuth.getRequestor().getPassivatedStateID());
                    PREngineProvider.getSession().static_PRNodeImpl().activateRequestorFromPassivatePage(aAuth.getRequestor(), null);
                    return aAuth.getRequestor().getPage("OperatorID");
                }
                return null;
            }

            // The attempted name is recorded before any mode runs, so it is available even when
            // the attempt fails.
            aAuth.setAttemptedUserName(sUserName); // saving the user name that we are trying to authenticate
            ClipboardPage extOperPage = null;
            // The failure count is snapshotted so the check after the modes can tell whether a
            // mode already noted its own, more specific failure.
            int numFails = aAuth.getAuthenticationFailCount();
            boolean bMustValidatePage = true;

            // The pre-v4 page comes straight from an existing operator record, so the dictionary
            // validation and imported-user checks below are skipped for it.
            if (mUsePreV4StyleExternalAuth) {
                // perform the authentication using the pre-V4 way
                extOperPage = performExternalAuthenticationPreV4Style(aAuth, sUserName, sPassword);
                bMustValidatePage = false;
            }
            else if ( mCustomAuthenticationActivity != null ){
                // perform authentication using the custom activity
    
                if (! aTimedOut ) {
                    // In custom mode nothing is authenticated here: the request is rewritten to
                    // run Code-Security.<activity> as guest with the service key, and extOperPage
                    // stays null so this call returns null.
                    if (aInterface instanceof HttpAPI) {
                        aAuth.getThread().clearActivityLists();
                        // redirect to authentication rule to get a page
                        ((HttpAPI)aInterface).setRequestParameter("pyActivity", "Code-Security."+mCustomAuthenticationActivity);
                        ((HttpAPI)aInterface).setRequestParameter("AuthService", mAuthServiceKey);
                        ((HttpAPI)aInterface).setRequestParameter("pzAuth", "guest");
                        // The query string is kept in pyQueryString only when a SenderTime
                        // parameter was sent.
                        if ( sSenderTime != null ) {
                            // need to preserve the query string so that it can be redirected properly later
                            ((HttpAPI)aInterface).setRequestParameter("pyQueryString", ((HttpAPI)aInterface).getQueryString());
                        }
                    }
                }
                else {
                    // authenticate during timeout processing
                    if (aInterface instanceof HttpAPI && mTimeoutActivity != null) {
                        // After a timeout the configured timeout activity is requested through
                        // pyTimeoutActivity; without a timeout activity or an HttpAPI interface a
                        // failure is noted instead.
                        aAuth.getThread().clearActivityLists();
                        ((HttpAPI)aInterface).setRequestParameter("pyTimeoutActivity", "Code-Security."+mTimeoutActivity);
                        ((HttpAPI)aInterface).setRequestParameter("AuthService", mAuthServiceKey);
                        ((HttpAPI)aInterface).setRequestParameter("pzAuth", "guest");
                    } else {
                        // what can we do here other than note the failure?
                        aAuth.noteAuthenticationFailure("Authentication after timeout is not supported");
                    }
                }

                // store the servlet request object in BelvaRex
                if (aInterface instanceof HttpAPI)
                    aAuth.getRequestor().getRequestorPage().putObject(".pxHTTPServletRequest", ((HttpAPI)aInterface).getRequestFacade());
            }
            else {
                // Service mode authenticates directly, but only outside a timeout; timed-out
                // requests just note a failure.
                if (! aTimedOut ) {
                    extOperPage = performExternalAuthentication(aAuth, sUserName, sPassword);
                } else {
                    aAuth.noteAuthenticationFailure("Authentication after timeout is not supported");
                }
            }

            if ( extOperPage == null )
            {
                // E.g. with numFails 2, a mode that noted its own failure raised the count to 3
                // and no generic message is added; if the count is still 2, "Error authenticating
                // bob externally." is noted. Custom mode is excluded because its null result is
                // expected.
                int curFails = aAuth.getAuthenticationFailCount();    // the error count has been incremented so to differentiate from count(entry)

                if ( curFails <= numFails && mCustomAuthenticationActivity == null ) {
                    aAuth.noteAuthenticationFailure(StringUtils.concat(0, "Error authenticating ", sUserName, " externally."));
                }
            }
            else if (bMustValidatePage) {
                // make sure the page represents a valid operator page.  This will make sure any invalid mappings do not interfere with pega
                Dictionary dictionary = aAuth.getThread().getDictionary();

                // Validation catches mappings that wrote to properties outside
                // Data-Admin-Operator-ID; a failed page is rejected with a logged explanation and
                // null.
                if ( !dictionary.validate(extOperPage, false) )
                {
                    if ( oLog.isDebugEnabled() )
                    {
                        oLog.debug(StringUtils.concat(0, "Invalid Generated D-A-Op-ID page by external authentication:\n", extOperPage.getXML()));
                    }
                    oLog.error("Authentication failed because the constructed Data-Admin-Operator-ID instance failed to pass validation.  " +
                    "The most likely cause for this is that your Data-Admin-AuthService record attempts to map " +
                    "directory attributes to PROPERTIES THAT DO NOT BELONG TO DATA-ADMIN-OPERATOR-ID class.  Check your " +
                    "D-A-AuthService record for bad entries or typos.");

                    String errMessage = StringUtils.concat(0, "Error authenticating ", sUserName, " externally: See log for details.");
                    aAuth.noteAuthenticationFailure(errMessage);
                    return null;
                }

                // as a final check, we will make sure this user wasn't imported for rules management tool usage
                String sImportedUser = extOperPage.getString("pyImportedUser");
                // An operator page whose pyImportedUser reads "false" is rejected; pages built by
                // performExternalAuthentication carry "true" by this point.
                if (sImportedUser.equalsIgnoreCase("false"))
                {
                    aAuth.noteAuthenticationFailure("The information you entered was not recognized.");
                    oLog.error(StringUtils.concat(0, "Error authenticating ", sUserName, ": This user must use internal BelvaRex authentication."));
                    return null;
                }
            }

            // A non-null page here is the authenticated operator; null means failure, already
            // noted above.
            return extOperPage;
        }
        else
        {
            // TODO: external authentication for non-browser interface, etc.
            oLog.error("External authentication for non-browser instances has not yet been configured!");
        }

        return null; // external authentication failed
    }

    // escapes the special characters of a value used in an LDAP search filter
    private static String escapeFilterValue(String aValue)
    {
        // Escapes the LDAP filter specials so the user name matches literally, e.g. "a*(b)"
        // becomes "a\2a\28b\29" instead of acting as a wildcard.
        StringBuilder sb = new StringBuilder(aValue.length());
        for ( int i = 0; i < aValue.length(); i++ )
        {
            char c = aValue.charAt(i);
            switch (c)
            {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private ClipboardPage performExternalAuthenticationPreV4Style(IAuthentication aAuth, String aUserName, String aPassword)
    {
        String ldapUserName = "";
        String dn = "";

        if ( oLog.isDebugEnabled() ) oLog.debug("Performing external authentication (pre-V4 style)");

        // Missing credentials return null without noting a failure; authenticateOperator then
        // notes its generic message.
        if ( aUserName == null || aUserName.length() == 0 || aPassword == null || aPassword.length() == 0)
        {
            return null;
        }

        // guaranteed password is not null/0 from above
        dn = StringUtils.concat(0, mJNDIuidAttr, "=", Rdn.escapeValue(aUserName), ", ", mJNDIdirCtxt);

        // E.g. attribute "uid", user "a,b" and context "ou=people,dc=x" give "uid=a\,b,
        // ou=people,dc=x"; Rdn.escapeValue keeps special characters in the name from changing the
        // DN's structure.
        if ( oLog.isDebugEnabled() ) oLog.debug(StringUtils.concat(0, "Using DN: ", dn));

        // The user's own DN and password form the bind identity, so building the InitialDirContext
        // is the password check and a wrong password surfaces as a NamingException.
        Properties p = new Properties();
        p.setProperty(Context.SECURITY_CREDENTIALS, aPassword);
        p.setProperty(Context.SECURITY_PRINCIPAL, dn);
        p.setProperty(Context.INITIAL_CONTEXT_FACTORY, mJNDIinitialFactory);
        p.setProperty(Context.PROVIDER_URL, mJNDIproviderURL);

        p.setProperty(Context.SECURITY_AUTHENTICATION, mJNDIauthType);
        if (mJNDIprotocol != null)
        {
            p.setProperty(Context.SECURITY_PROTOCOL, mJNDIprotocol);
        }


        DirContext context = null;
        try
        {
            context = new InitialDirContext(p);

            String filter = "";
            // The search filter matches the user-id attribute against the escaped typed name, e.g.
            // "(uid=bob)".
            filter = StringUtils.concat(0, "(", mJNDIuidAttr, "=", escapeFilterValue(aUserName), ")");

            String[] resultAttributes = new String[1];
            resultAttributes[0] = mJNDIuserNameAttr;

            SearchControls searchControls = new SearchControls();
            // Only the user-name attribute is requested, so the attribute loop below normally sees
            // at most that one.
            searchControls.setReturningAttributes(resultAttributes);

            NamingEnumeration res = context.search(mJNDIdirCtxt, filter, searchControls);

            // Only the first search result is examined; further matches are ignored.
            if ( res != null && res.hasMore() )
            {
                SearchResult sr = (SearchResult)res.next();

                Attributes attrs = sr.getAttributes();

                if ( attrs != null )
                {
                    NamingEnumeration ne = attrs.getAll();

                    while ( ne.hasMoreElements() )
                    {
                        Attribute attribute = (Attribute)ne.next();
                        String id = attribute.getID();

                        // ldapUserName is set only when the requested attribute comes back;
                        // otherwise it stays "" and the method returns null.
                        if ( id.equals(mJNDIuserNameAttr) )
                        {
                            ldapUserName = attribute.get().toString();
                            if ( oLog.isDebugEnabled() ) oLog.debug(StringUtils.concat(0, "Found User: ", ldapUserName));

                            break;
                        }
                    }
                }
            }
        }
        catch (NamingException e)
        {
            // Bind and search failures are logged and leave ldapUserName empty, so null is
            // returned and authenticateOperator notes the generic failure.
            oLog.error("External authentication failed: ", e);
        }
        finally
        {
            if ( context != null )
            {
                // Errors while closing the context are ignored so they cannot mask the result.
                try { context.close(); } catch (NamingException ne) {}
            }
        }

        ClipboardPage extOperPage = null;
        if ( ldapUserName.length() > 0 )
        {
            if ( oLog.isDebugEnabled() ) oLog.debug(StringUtils.concat(0, "External authentication identified user: ", aUserName, " as ", ldapUserName));

            HashStringMap dbOpenMap = new HashStringMap();
            // The operator record is opened by the typed user identifier; the directory's user
            // name is only logged.
            dbOpenMap.putString("pxObjClass", "Data-Admin-Operator-ID");
            dbOpenMap.putString("pyUserIdentifier", aUserName);

            try
            {
                extOperPage = aAuth.getThread().getDatabase().open(dbOpenMap, false);
            }
            catch (Exception dbEx)
            {
                oLog.error(StringUtils.concat(0, "Error authenticating '", aUserName, "' externally: No operator record is defined."), dbEx);
            }

            // A missing operator record is noted as a failure here, so authenticateOperator adds
            // no second message.
            if ( extOperPage == null )
            {
                aAuth.noteAuthenticationFailure(StringUtils.concat(0, "Error authenticating '", aUserName, "' externally."));
            }
        }

        return extOperPage;
    }

    // authenticates against the directory configured by the Data-Admin-AuthService instance and builds the operator page from the org unit's model user
    private ClipboardPage performExternalAuthentication(IAuthentication aAuth, String aUserName, String aPassword)
    {
        // An instance whose configuration failed to load refuses every attempt, logging and
        // returning null.
        if ( !mAuthServiceValid )
        {
            oLog.error(StringUtils.concat(0, "External authentication failed: invalid Data-Admin-AuthService instance: ", mAuthServiceKey, "."));
            return null;
        }

        if ( aUserName == null || aUserName.length() == 0  || aPassword == null || aPassword.length() == 0)
        {
            return null;
        }

        String ldapUserName = "";
        String dn = "";
        // Values read from the directory are stored under the bare attribute name, without the
        // paramN: prefix.
        Map extAttributeValues = new HashMap();

        if ( oLog.isDebugEnabled() ) oLog.debug("Performing external authentication (v4 style)");

        // guaranteed password is not null/0 from above
        dn = StringUtils.concat(0, mJNDIuidAttr, "=", Rdn.escapeValue(aUserName), ", ", mJNDIdirCtxt);

        if ( oLog.isDebugEnabled() ) oLog.debug(StringUtils.concat(0, "Using DN: ", dn));

        // Only factory, URL, principal and credentials are set in this mode; there is no
        // authentication type or protocol as in pre-v4 mode.
        Properties p = new Properties();
        p.setProperty(Context.SECURITY_CREDENTIALS, aPassword);
        p.setProperty(Context.SECURITY_PRINCIPAL, dn);
        p.setProperty(Context.INITIAL_CONTEXT_FACTORY, mJNDIinitialFactory);
        p.setProperty(Context.PROVIDER_URL, mJNDIproviderURL);

        DirContext context = null;

        try
        {
            context = new InitialDirContext(p);

            // After the bind, the user's entry is read directly by DN; no search is performed.
            Attributes userAttrs = context.getAttributes(dn);

            Set attrKeySet = mExtAuthAttrMappings.keySet();

            Iterator itr = attrKeySet.iterator();

            while ( itr.hasNext() )
            {
                String attrKey = (String)itr.next();
                int pos = attrKey.indexOf(":");
                // "param2:mail" becomes "mail"; two rows for the same attribute store the same key
                // twice with equal values.
                String dirAttrKey = (pos>-1) ? attrKey.substring(pos+1) : attrKey;
                Attribute dirAttr = userAttrs.get(dirAttrKey);

                // An attribute missing from the entry only logs a warning; its mapped property is
                // later left unset.
                if ( dirAttr == null )
                {
                    if ( oLog.isWarnEnabled() ) oLog.warn(StringUtils.concat(0, "External user attribute ('", dirAttrKey, "') not found for user '", aUserName, "'"));
                }
                else
                {
                    ExtAttrValue attrVal = new ExtAttrValue(this, dirAttrKey, dirAttr);
                    extAttributeValues.put(dirAttrKey, attrVal);
                }
            }

            // Reached only if the bind and attribute read succeed, so a non-empty ldapUserName
            // acts as the success flag below.
            ldapUserName = aUserName;
        }
        catch (NamingException e)
        {
            oLog.error("External authentication failed: ", e);
        }
        finally
        {
            if ( context != null )
            {
                try { context.close(); } catch (NamingException ne) {}
            }
        }

        ClipboardPage extOperPage = null;

        if ( ldapUserName.length() > 0 )
        {
            // Org fields are found in reverse: the mapping whose property is exactly
            // ".pyOrganization" gives the attribute name, whose directory value is then read; no
            // such mapping gives null.
            String sOrganization = getExternalAttributeValue(getAttributeKeyForValue(".pyOrganization", mExtAuthAttrMappings), extAttributeValues);
            String sOrgDivision = getExternalAttributeValue(getAttributeKeyForValue(".pyOrgDivision", mExtAuthAttrMappings), extAttributeValues);
            String sOrgUnit = getExternalAttributeValue(getAttributeKeyForValue(".pyOrgUnit", mExtAuthAttrMappings), extAttributeValues);
            String sUnitCostCenter = getExternalAttributeValue(getAttributeKeyForValue(".pyUnitCostCenter", mExtAuthAttrMappings), extAttributeValues);

            String omitThisAttribute = null;
            ClipboardPage pgOrgUnit = null;

            // A complete organization, division and unit triple opens the org unit directly and
            // takes precedence over the cost center.
            if ( (sOrganization != null) && (sOrgDivision != null) && (sOrgUnit != null) )
            {
                HashStringMap dbOpenMap = new HashStringMap();
                dbOpenMap.putString("pxObjClass", "Data-Admin-OrgUnit");
                dbOpenMap.putString("pyOrganization", sOrganization);
                dbOpenMap.putString("pyOrgDivision", sOrgDivision);
                dbOpenMap.putString("pyOrgUnit", sOrgUnit);

                try
                {
                    pgOrgUnit = aAuth.getThread().getDatabase().open(dbOpenMap, false);
                }
                catch (Exception e) { oLog.error("Problem reading OrgUnit instance", e); }

                if ( pgOrgUnit == null )
                {
                    // bogus orgunit specified
                    aAuth.noteAuthenticationFailure(StringUtils.concat(0, "Error authenticating ", aUserName, " externally: Specified org unit not found: ", sOrganization, ".", sOrgDivision, ".", sOrgUnit));
                    return null;
                }
            }
            else if ( sUnitCostCenter != null )
            {
                // Otherwise a list query looks for one Data-Admin-OrgUnit whose cost center equals
                // the mapped value, using the same value as start and end of the range.
                ClipboardPage pgList = aAuth.getThread().createPage("Code-Pega-List", null);
                pgList.putString("pyObjClass", "Data-Admin-OrgUnit");
                pgList.putString("pyMaxRecords", "1");
                pgList.putString("pyListName", "");

                pgList.putString(".pyStartPage.pyOrganization", "");
                pgList.putString(".pyEndPage.pyOrganization", "");
                pgList.putString(".pyLikePage.pyOrganization", "");
                pgList.putString(".pyStartPage.pyUnitCostCenter", sUnitCostCenter);
                pgList.putString(".pyEndPage.pyUnitCostCenter", sUnitCostCenter);
                pgList.putString(".pyLikePage.pyUnitCostCenter", "");

                try
                {
                    aAuth.getThread().getDatabase().convertListCriteria(pgList);
                    aAuth.getThread().getDatabase().list(pgList, false);
                }
                catch (Exception e) { oLog.error("Error getting list of UnitCostCenters", e); }

                // Only the first returned org unit is used; no results fail the attempt.
                ClipboardProperty listResults = pgList.getProperty("pxResults");

                if ( listResults != null && listResults.size() > 0 )
                {
                    pgOrgUnit = listResults.getPageValue(1);
                    // omitThisAttribute names a mapping key that the copy loop below skips.
                    omitThisAttribute = "pyUnitCostCenter"; // since we're "copying" the cost center, don't clobber it in the new operator instance
                }
                else
                {
                    aAuth.noteAuthenticationFailure(StringUtils.concat(0, "Error authenticating ", aUserName, " externally: No org unit could be located for the cost center '", sUnitCostCenter, "'"));
                    return null;
                }
            }
            else
            {
                aAuth.noteAuthenticationFailure(StringUtils.concat(0, "Error authenticating ", aUserName, " externally: No org unit was specified."));
                return null;
            }

            // at this point we must have a valid org unit page
            String sOrg = pgOrgUnit.getString("pyOrganization");
            String sDiv = pgOrgUnit.getString("pyOrgDivision");
            String sUnit = pgOrgUnit.getString("pyOrgUnit");
            String sOrgUnitKey = StringUtils.concat(0, sOrg, ".", sDiv, ".", sUnit);

            if ( oLog.isDebugEnabled() ) oLog.debug(StringUtils.concat(0, "Using org unit: ", sOrgUnitKey));

            // The org unit's model user supplies the template operator record that the mapped
            // attributes are copied onto.
            String sModelUserKey = pgOrgUnit.getString("pyModelUser");

            if ( sModelUserKey == null || sModelUserKey.equals("") )
            {
                aAuth.noteAuthenticationFailure(StringUtils.concat(0, "Error authenticating ", aUserName, " externally: No model specified in org unit."));
                return null;
            }

            if ( oLog.isDebugEnabled() ) oLog.debug(StringUtils.concat(0, "Using model user '", sModelUserKey, "' for org unit ", sOrgUnitKey));

            // now get the operator ID instance
            HashStringMap dbOpenMap = new HashStringMap();
            dbOpenMap.putString("pxObjClass", "Data-Admin-Operator-ID");
            dbOpenMap.putString("pyUserIdentifier", sModelUserKey);

            try
            {
                extOperPage = aAuth.getThread().getDatabase().open(dbOpenMap, false);
            }
            catch (Exception e) { oLog.error("Error reading operator id instance", e); }

            // A model user named by the org unit but absent from the database fails the attempt.
            if ( extOperPage == null )
            {
                // this should never happen
                aAuth.noteAuthenticationFailure(StringUtils.concat(0, "Error authenticating ", aUserName, " externally: Couldn't find model user specified in the org unit instance."));
                return null;
            }

            // copy mapped properties to the operator record
            Iterator itrExtAttr = mExtAuthAttrMappings.keySet().iterator();

            // Each mapping is applied to the model user's page: the prefix is stripped, the
            // directory value fetched and written to the property the mapping names.
            while ( itrExtAttr.hasNext() )
            {
                String attrKey = (String)itrExtAttr.next();

                // A key equal to omitThisAttribute is skipped; every other key is applied.
                if ( attrKey.equals(omitThisAttribute) ) continue;

                int pos = attrKey.indexOf(":");
                String nonUniqueAttrKey = (pos>-1) ? attrKey.substring(pos+1) : attrKey;

                ExtAttrValue attrVal = (ExtAttrValue)extAttributeValues.get(nonUniqueAttrKey);
                String attrPropRef = (String)mExtAuthAttrMappings.get(attrKey);

                ClipboardProperty prop = extOperPage.getProperty(attrPropRef);

                // A missing property or missing directory value only logs a warning, leaving the
                // model user's value in place.
                setOperatorPropertyFromExternalAttribute(prop, attrVal);
            }

            // put user id into page for imported operator, so user will see that instead of the model user
            extOperPage.putString("pyUserIdentifier", aUserName);

            // indicate the user is imported...
            extOperPage.putString("pyImportedUser", "true");

            // put orgunit key into the operator page so that it is displayed when they log in
            extOperPage.putString("pyOrganization", pgOrgUnit.getString("pyOrganization"));
            // Together with pyOrganization above, these overwrite any mapped org values so the
            // page shows the org unit actually found, including one located by cost center.
            extOperPage.putString("pyOrgDivision", pgOrgUnit.getString("pyOrgDivision"));
            extOperPage.putString("pyOrgUnit", pgOrgUnit.getString("pyOrgUnit"));
        }

        // Null when the bind failed or no org unit or model user was found; only the bind failure
        // leaves the failure to be noted by authenticateOperator.
        return extOperPage;
    }

    // Sets a Rules operator property value based on the LDAP attribute info
    private static void setOperatorPropertyFromExternalAttribute(ClipboardProperty aProperty, ExtAttrValue aAttrVal)
    {
        // A null property or attribute value makes the mapping a logged no-op rather than an
        // error.
        if ( aProperty == null )
        {
            if ( oLog.isWarnEnabled() ) oLog.warn("Unable to assign external user attribute to null property.");
            return;
        }

        if ( aAttrVal == null )
        {
            if ( oLog.isWarnEnabled() ) oLog.warn(StringUtils.concat(0, "Unable to set operator property '", aProperty.getName(), "' from null attribute."));
            return;
        }

        // handle property based on property mode & attribute "single-valuedness"
        char mode = aProperty.getMode();

        // 's' takes the single value; 'l' clears the list then adds one value for single-valued
        // attributes or each value from 0 to size-1 otherwise; any other mode is left unchanged
        // with a warning.
        switch (mode)
        {
            case 's':
                aProperty.setValue(aAttrVal.getValue());
                break;

            case 'l':
                if ( aAttrVal.isSingleValued() )
                {
                    if ( oLog.isDebugEnabled() ) oLog.debug(StringUtils.concat(0, "Mapping external user attribute '", aAttrVal.getAttributeName(), "' to property '", aProperty.getName(), "."));
                    // Clearing first replaces the model user's list instead of appending to it.
                    aProperty.clearValue();
                    aProperty.add(aAttrVal.getValue());
                }
                else
                {
                    aProperty.clearValue();
                    int i = 0;
                    if ( oLog.isDebugEnabled() ) oLog.debug(StringUtils.concat(0, "Mapping external user attribute '", aAttrVal.getAttributeName(), "' to property '", aProperty.getName(), "."));
                    for ( i = 0; i < aAttrVal.size(); i++ )
                    {
                        aProperty.add(aAttrVal.getValue(i));
                    }
                }
                break;

            default:
                // cannot map into other property types
                if ( oLog.isWarnEnabled() ) oLog.warn(StringUtils.concat(0, "Unable to assign property '", aProperty.getName(), "' of mode ", aProperty.getModeName(), " from external attribute '", aAttrVal.getAttributeName(), "'."));
        }
    }


    // finds the attributes value by looking up the property mapped to it
    private static String getExternalAttributeValue(String aPropertyRef, Map aExtAttrVals)
    {
        // aPropertyRef is the bare attribute name from getAttributeKeyForValue; null means no
        // mapping exists, and the result is null.
        if ( aPropertyRef == null || aExtAttrVals == null ) return null;
        ExtAttrValue eav = (ExtAttrValue)aExtAttrVals.get(aPropertyRef);

        return eav == null ? null : eav.getValue();
    }

    // returns the key for a given value or null if not found in the source map
    private static String getAttributeKeyForValue(String val, Map data)
    {
        // The first mapping whose property equals val wins; because HashMap iteration order is
        // unspecified, which of two rows for one property wins is also unspecified.
        String result = null;

        if ( data != null ) {
            Set s = data.keySet();
            Iterator itr = s.iterator();

            while ( itr.hasNext() )
            {
                String key = (String)itr.next();
                int pos = key.indexOf(":");
                // "param3:ou" yields "ou", the key under which extAttributeValues stores directory
                // values.
                String attrKey = (pos>-1) ? key.substring(pos+1) : key;
                String val2 = (String)data.get(key);

                if ( val.equals(val2) )
                {
                    return attrKey;
                }
            }
        }

        return result;
    }

    // returns whether the attribute is "single-valued" or not based on its attribute definition
    protected static boolean isSingleValuedAttr(Attribute aAttr)
    {
        DirContext adDirContext = null;

        try
        {
            // Reads the attribute's schema definition; SINGLE-VALUE present with value "true" in
            // any case gives true, and absent, other values or a NamingException give false.
            adDirContext = aAttr.getAttributeDefinition();
            Attributes adAttributes = adDirContext.getAttributes("");
            Attribute svAttr = adAttributes.get("SINGLE-VALUE");

            if ( svAttr == null ) return  false;

            Object attrVal = svAttr.get();
            // A null SINGLE-VALUE value is treated as "" and therefore as multi-valued.
            attrVal = attrVal == null ? "" : attrVal;
            String sAttrVal = attrVal.toString();

            if ( sAttrVal.equalsIgnoreCase("true") )
            {
                return true;
            }

            return false;
        }
        catch (NamingException ne)
        {
            return false; // this attribute is probably multi-valued which is the default.  both java & jndi ignore the atribute if it is false
        }
        finally
        {
            if ( adDirContext != null )
            {
                // The schema context is closed in every case; a close error is only logged at
                // debug.
                try { adDirContext.close(); }
                catch (NamingException ne2) { oLog.debug("Received Naming Exception", ne2); }
            }
        }
    }


        // perform the logic to see if this is authenticatable for the provided interface
    @Override
    public boolean isAuthenticatable(IAuthentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut)
    {
        IAuthenticateHTTP hbHandle = null;
        String sUserName = null;

        // Only HTTP interfaces provide a user name; for others sUserName stays null.
        if ( aInterface instanceof IAuthenticateHTTP )
        {
            hbHandle = (IAuthenticateHTTP)aInterface;
            sUserName = hbHandle.getRequestParameter("UserIdentifier");
        }

        // a custom activity handles the authentication itself
        if ( !mUsePreV4StyleExternalAuth && ( mCustomAuthenticationActivity != null ) )
        {
            // Custom mode is always authenticatable, even without a user name, because its
            // activity collects the credentials itself.
            return true;
        }

        // Pre-v4 and service modes need a non-empty UserIdentifier before authenticateOperator is
        // worth calling.
        if ( sUserName == null || sUserName.equals("") )
        {
            return false;
        }

        return true;
    }

    // take the login page action
    @Override
    public void onPresentAuthentication(IAuthentication aAuth)
    {
        // Queues the Code-Security Web-Login HTML rule at the front of the thread's activity list
        // with a new parameter page.
        aAuth.getThread().appendActivity(0, "Rule-Obj-HTML", "Code-Security", "Web-Login", null, PREngineProvider.getSession().ctorParameterPage());
    }

    // take the failure action
    @Override
    public void onAuthenticationFailure(IAuthentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut)
    {
        // The login page is shown again only for HTTP requests outside a timeout and without a
        // custom activity, which presents its own page.
        if ( aInterface instanceof IAuthenticateHTTP && !aTimedOut && mCustomAuthenticationActivity == null )
            aAuth.getThread().appendActivity(0, "Rule-Obj-HTML", "Code-Security", "Web-Login", null, PREngineProvider.getSession().ctorParameterPage());
    }

    // take the success action
    @Override
    public void onAuthenticationSuccess(IAuthentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut)
    {
    }

    // declares whether the scheme supports pega timeout action (external does)
    @Override
    public boolean supportsPegaTimeout() { return true; }

    // lie by saying no errors so we don't lockout these users
    @Override
    public int getFailedLoginBias(boolean aTimedOut) { return 0; }

    // true if the activity is the configured timeout or custom authentication activity
    @Override
    public boolean isPriviledgedAuthActivity(String aName)
    {
        // this is the condition where we are in timeout and not logged in...
        if ( aName != null )
        {
            // Normalises a key such as "RULE-OBJ-ACTIVITY CODE-SECURITY MyAuth #abc" to "MyAuth";
            // the prefix check is case-sensitive, but the final comparisons are not.
            String theName = aName;

            if ( aName.startsWith("RULE-OBJ-ACTIVITY CODE-SECURITY ") )
            {
                theName = theName.substring("RULE-OBJ-ACTIVITY CODE-SECURITY ".length());
            }

            // strip away the autodocumented blocks
            int idx = theName.indexOf(" #");
            if ( idx >= 0 )
            {
                theName = theName.substring(0, idx);
            }

            // equalsIgnoreCase returns false for a null argument, so an unset activity never
            // matches.
            if ( theName.equalsIgnoreCase(mTimeoutActivity) ) return true;

            if ( theName.equalsIgnoreCase(mCustomAuthenticationActivity) ) return true;
        }

        return false;
    }

    // used for checks and not needed on external
    @Override
    public void onPreContextInitCheck(IAuthentication aAuth, Map aRequestorDataMap) {}

    // look into the HTML interface (browser) for the name...
    @Override
    public void setAttemptedUserName(Authentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut)
    {
        // Only HTTP interfaces record an attempted name; for others the previous value is left as
        // it was.
        if ( aInterface instanceof IAuthenticateHTTP )
        {
            IAuthenticateHTTP hbHandle = (IAuthenticateHTTP)aInterface;
            aAuth.setAttemptedUserName(hbHandle.getRequestParameter("UserIdentifier"));
        }
    }

    @Override
    public int getMaxLoginAttemptsCount(boolean aTimedOut)
    {
        // The same limit of 3 attempts applies whether or not the session timed out.
        return 3;
    }

    /**
     * Password lockout is not applied for this scheme.
     */
    @Override
    public boolean supportsPwdLockOut() { return false; }

    /**
     * The maximum-concurrent-sessions rule still applies to operators authenticated this way.
     */
    @Override
    public boolean shouldHonorMaxConcurrentSessions() {return true;}
}
