/*
 * Authenticates browser logins against a directory server through JNDI and returns an operator
 * page for the requestor, or null after recording a failure. getInstance keeps one instance per
 * service name in the Authentication scheme registry. The pre-v4 instance reads its connection
 * details from Settings, while a v4 instance loads a Data-Admin-AuthService record holding
 * activities, attribute-to-property mappings and connection details. authenticateOperator chooses
 * among a pre-v4 bind-and-search, a redirect to a custom activity, and a v4 bind that copies a
 * model operator and overlays mapped directory values. Fields are assigned only in the
 * constructors and are then shared by every login through that instance.
 */
package com.lanritec.belvarex.authentication;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.services.HttpAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

public class SchemePRExternal implements IAuthenticationScheme
{
  public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: SchemePRExternal.java,v 1.28 2006/12/20 22:00:38 jdoe Exp $");

  /**
   * The Class object is looked up once and cached in schemeClass; classForName turns a
   * ClassNotFoundException into NoClassDefFoundError.
   */
  protected static final LogHelper oLog = 
      new LogHelper((SchemePRExternal.schemeClass == null) ? (schemeClass = classForName("com.lanritec.belvarex.authentication.SchemePRExternal")) : SchemePRExternal.schemeClass);
  
  /**
   * Prefix and suffix wrap a service name into its registry key; for example, service "corp"
   * becomes "<<PRExternal: corp>>".
   */
  private static final String EXTERNAL_PREFIX_NAME = "<<PRExternal: ";
  /**
   * Name used when no service is given; its wrapped form selects the pre-v4 constructor in
   * getInstance.
   */
  private static final String PREV4_SERVICE_NAME = "[pre-v4]";
  private static final String EXTERNAL_SUFFIX_NAME = ">>";
  /**
   * For a v4 instance this holds the raw service name, and for the pre-v4 instance it holds the
   * wrapped registry key; getUniqueSchemeName returns it unchanged.
   */
  private String mAuthServiceKey = null;
  private String mTimeoutActivity = "";
  /**
   * Null means no custom activity is configured, which sends authenticateOperator down the v4 bind
   * path instead of the request rewrite.
   */
  private String mCustomAuthenticationActivity = null;
  /**
   * Keys are mapping entries, and values are property references on the operator page. The map
   * stays null for the pre-v4 instance and when the record fails to load, but mAuthServiceValid is
   * then false, so performExternalAuthentication returns before reading it.
   */
  private HashMap mExtAuthAttrMappings = null;
  
  /**
   * True only for the instance built by the pre-v4 constructor.
   */
  private boolean mUsePreV4StyleExternalAuth = false;
  /**
   * Cleared by a bad activity name or by a failure to load the record; only
   * performExternalAuthentication checks it.
   */
  private boolean mAuthServiceValid = true;

  /**
   * Attribute that names the user in the bind DN and in the pre-v4 search filter; both
   * constructors default it to "mail" when the setting is empty.
   */
  private String mJNDIuidAttr;
  /**
   * Assigned only by the pre-v4 constructor; it is the attribute requested in the search, and its
   * presence proves the user was found.
   */
  private String mJNDIuserNameAttr;
  private String mJNDIdirCtxt;
  private String mJNDIinitialFactory;
  private String mJNDIproviderURL;
  private String mJNDIauthType;
  private String mJNDIprotocol;

  /**
   * For example, "[pre-v4]" becomes "<<PRExternal: [pre-v4]>>".
   */
  private static String makeUniqueSchemeName(String aName)
  {
    return StringUtils.concat(0, EXTERNAL_PREFIX_NAME, aName, EXTERNAL_SUFFIX_NAME);
  }

  /**
   * Synchronized so that concurrent first logins for the same service create and register a single
   * instance. A null or empty service name maps to the pre-v4 key, so both end up sharing the one
   * settings-driven instance.
   */
  public static synchronized IAuthenticationScheme getInstance(Authentication aAuth, String aAuthService)
  {
    String mapKey = (aAuthService == null) ? PREV4_SERVICE_NAME : aAuthService;
    if (mapKey.length() == 0)
      mapKey = PREV4_SERVICE_NAME;
    
    mapKey = makeUniqueSchemeName(mapKey);

    IAuthenticationScheme theInstance = Authentication.getAuthenticationScheme(mapKey);
    if (theInstance != null)
      return theInstance;
    theInstance = null;

    // Only the pre-v4 key takes the settings constructor, which stores the wrapped key as its
    // name.
    if (mapKey.equals(makeUniqueSchemeName(PREV4_SERVICE_NAME)))
      theInstance = new SchemePRExternal(mapKey);
    else {
      theInstance = new SchemePRExternal(aAuth, aAuthService);
    }
    // Registration makes later calls return this instance, even one whose record failed to load
    // and whose mAuthServiceValid is false.
    Authentication.setAuthenticationScheme(mapKey, theInstance);
    return theInstance;
  }

  private SchemePRExternal()
  {
  }

  /**
   * Builds a Data-Admin-AuthService page keyed by pyName and opens it through the STANDARD
   * thread's database. Any exception, including a missing record, marks the service invalid and
   * leaves the remaining fields at their defaults.
   */
  private SchemePRExternal(Authentication aAuth, String aAuthService)
  {
    mAuthServiceKey = aAuthService;
    ClipboardPage theAuthServicePage = aAuth.mRequestor.createPage("Data-Admin-AuthService", null);
    theAuthServicePage.putString("pyName", mAuthServiceKey);
    if (oLog.isDebugEnabled())
      oLog.debug("Retrieving the Data-Admin-AuthService instance.");
    try
    {
      // The STANDARD thread is created if it does not exist yet, so the database is reachable
      // during the first login.
      PRThread defThread = aAuth.mRequestor.getOrCreateThread("STANDARD");
      theAuthServicePage = defThread.getDatabase().open(theAuthServicePage, false);
      if (theAuthServicePage == null) {
        throw new Exception("Unable to open AuthService definition");
      }

      // Activity names are normalised in this way: a blank name becomes null, a "Code-Security."
      // prefix is stripped (14 characters), and any other class qualifier marks the service
      // invalid. For example, "Code-Security.MyLogin" becomes "MyLogin", while "Foo.Bar" is kept
      // but flagged.
      mCustomAuthenticationActivity = theAuthServicePage.getString("pyAuthenticationActivity");
      if ((mCustomAuthenticationActivity != null) && (mCustomAuthenticationActivity.length() == 0)) {
        mCustomAuthenticationActivity = null;
      }

      if (mCustomAuthenticationActivity != null)
      {
        if (mCustomAuthenticationActivity.startsWith("Code-Security."))
        {
          mCustomAuthenticationActivity = mCustomAuthenticationActivity.substring(14);
        } else if (mCustomAuthenticationActivity.indexOf('.') > -1) {
          mAuthServiceValid = false;
          oLog.error(StringUtils.concat(0, "External authentication service invalid, invalid activity class specified in the Data-Admin-AuthService instance '", mAuthServiceKey, "'"));
        }

        // A value of just "Code-Security." is left empty after stripping, so it is rejected here.
        if (mCustomAuthenticationActivity.equals(""))
        {
          mAuthServiceValid = false;
          oLog.error(StringUtils.concat(0, "External authentication service invalid, invalid activity name specified in the Data-Admin-AuthService instance '", mAuthServiceKey, "'"));
        }

      }

      // The timeout activity follows the same normalisation and validation as the authentication
      // activity.
      mTimeoutActivity = theAuthServicePage.getString("pyTimeoutActivity");
      if ((mTimeoutActivity != null) && (mTimeoutActivity.length() == 0)) {
        mTimeoutActivity = null;
      }

      if (mTimeoutActivity != null)
      {
        if (mTimeoutActivity.startsWith("Code-Security."))
        {
          mTimeoutActivity = mTimeoutActivity.substring(14);
        } else if (mTimeoutActivity.indexOf('.') > -1) {
          mAuthServiceValid = false;
          oLog.error(StringUtils.concat(0, "External authentication service invalid, invalid activity class specified in the Data-Admin-AuthService instance '", mAuthServiceKey, "'"));
        }

        if (mTimeoutActivity.equals(""))
        {
          mAuthServiceValid = false;
          oLog.error(StringUtils.concat(0, "External authentication service invalid, invalid activity name specified in the Data-Admin-AuthService instance '", mAuthServiceKey, "'"));
        }

      }

      // Keys are "param<index>:<attribute>" so one attribute can map to several properties
      this.mExtAuthAttrMappings = new HashMap();
      ClipboardProperty mappingsProp = theAuthServicePage.getProperty("pyPropertyMappings");
      // The mappings list is 1-based. Because the row index is part of the key, one attribute
      // mapped to several properties keeps one entry per row, and rows with a blank attribute or
      // property are skipped without renumbering.
      for (int i = 1; i <= mappingsProp.size(); i++)
      {
        ClipboardPage mappingPage = mappingsProp.getPageValue(i);
        String attrName = mappingPage.getString("pyExternalAttributeName");
        String propName = mappingPage.getString("pyPropertyName");
        if ((attrName != null) && (!attrName.equals("")) &&
          (propName != null) && (!propName.equals("")))
        {
          // For example, row 2 mapping "ou" to ".pyOrgUnit" gives the entry "param2:ou" ->
          // ".pyOrgUnit".
          mExtAuthAttrMappings.put(new StringBuffer().append("param").append(i).append(":").append(attrName).toString(), propName);
        }
      }

      this.mJNDIuidAttr = theAuthServicePage.getString("pyUserNameAttribute");
      if (this.mJNDIuidAttr.length() == 0) {
        this.mJNDIuidAttr = "mail";
      }
      this.mJNDIdirCtxt = theAuthServicePage.getString("pyDirectoryContext");
      this.mJNDIinitialFactory = theAuthServicePage.getString("pyInitialContextFactory");
      if (oLog.isDebugEnabled())
        oLog.debug(StringUtils.concat(0, "Using initialFactory: ", mJNDIinitialFactory));
      this.mJNDIproviderURL = theAuthServicePage.getString("pyProviderURL");
      if (oLog.isDebugEnabled())
        oLog.debug(StringUtils.concat(0, "Using providerURL: ", mJNDIproviderURL));
    } catch (Exception e) {
      this.mAuthServiceValid = false;
      oLog.error(StringUtils.concat(0, "External authentication will fail: Couldn't retrieve the Data-Admin-AuthService instance: ", mAuthServiceKey), e);
    }
  }

  /**
   * The pre-v4 constructor takes every directory detail from the authentication/ldap settings and
   * loads no record, so it has no activities or mappings.
   */
  private SchemePRExternal(String aRegisteredName)
  {
    mAuthServiceKey = aRegisteredName;
    this.mUsePreV4StyleExternalAuth = true;

    this.mJNDIuidAttr = Settings.getSetting("authentication/ldap/useridattribute");
    if (this.mJNDIuidAttr.length() == 0) {
      this.mJNDIuidAttr = "mail";
    }

    // Defaults to "cn" when the setting is empty.
    this.mJNDIuserNameAttr = Settings.getSetting("authentication/ldap/usernameattribute");
    if (this.mJNDIuserNameAttr.length() == 0) {
      this.mJNDIuserNameAttr = "cn";
    }

    this.mJNDIdirCtxt = Settings.getSetting("authentication/ldap/directorycontext");
    this.mJNDIinitialFactory = Settings.getSetting("authentication/ldap/initialfactory");
    if (oLog.isDebugEnabled())
      oLog.debug(StringUtils.concat(0, "Using initialFactory: ", mJNDIinitialFactory));
    this.mJNDIproviderURL = Settings.getSetting("authentication/ldap/providerurl");
    if (oLog.isDebugEnabled())
      oLog.debug(StringUtils.concat(0, "Using providerURL: ", mJNDIproviderURL));
    this.mJNDIauthType = Settings.getSetting("authentication/ldap/authenticationtype");
    if (oLog.isDebugEnabled())
      oLog.debug(StringUtils.concat(0, "Using authType: ", mJNDIauthType));
    this.mJNDIprotocol = Settings.getSetting("authentication/ldap/protocol");
    // A blank protocol becomes null, so the bind leaves java.naming.security.protocol unset.
    if ((this.mJNDIprotocol != null) && (this.mJNDIprotocol.trim().equals(""))) {
      this.mJNDIprotocol = null;
    }
    if ((this.mJNDIprotocol != null) && 
      (oLog.isDebugEnabled()))
      oLog.debug(StringUtils.concat(0, "Using protocol: ", mJNDIprotocol));
  }

  public String getUniqueSchemeName()
  {
    return mAuthServiceKey;
  }

  /**
   * Only HTTP interfaces are handled. The method returns the operator page on success, or null
   * with the reason recorded through noteAuthenticationFailure, except on the paths that return
   * early.
   */
  public ClipboardPage authenticateOperator(Authentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut)
  {
    String sUserName = null;
    String sPassword = null;
    String sActivity = null;
    String sSenderTime = null;

    if ((aInterface instanceof IAuthenticateHTTP)) {
      IAuthenticateHTTP hbHandle = (IAuthenticateHTTP)aInterface;
      sUserName = hbHandle.getRequestParameter("UserIdentifier");
      sPassword = hbHandle.getRequestParameter("Password");
      sActivity = hbHandle.getRequestParameter("pyActivity");
      sSenderTime = hbHandle.getRequestParameter("SenderTime");

      // Activities that are allowed without login bypass credentials. A passivated requestor is
      // reactivated and keeps its existing OperatorID page; otherwise null is returned and no
      // failure is noted.
      if ((sActivity != null) && (Authentication.isActivityOkWithoutAuthentication(sActivity))) {
        if (aAuth.mRequestor.getPassivatedStateID() != null) {
          oLog.error(new StringBuffer().append("allowing activation of user: ").append(aAuth.mRequestor.getPassivatedStateID()).toString());
          PRNodeImpl.activateRequestorFromPassivatePage(aAuth.mRequestor, null);
          return aAuth.mRequestor.getPage("OperatorID");
        }
        return null;
      }

      aAuth.setAttemptedUserName(sUserName);
      ClipboardPage extOperPage = null;

      // The fail count is captured before dispatch so the code below can tell whether a deeper
      // step already recorded its own failure.
      int numFails = aAuth.getAuthenticationFailCount();
      boolean bMustValidatePage = true;

      // The pre-v4 page is an operator record loaded as stored, so it skips the dictionary
      // validation and the imported-user check.
      if (mUsePreV4StyleExternalAuth) {
        extOperPage = performExternalAuthenticationPreV4Style(aAuth, sUserName, sPassword);
        bMustValidatePage = false;
      } else if (mCustomAuthenticationActivity != null) {
        if (!aTimedOut) {
          if ((aInterface instanceof HttpAPI)) {
            aAuth.getThread().clearActivityLists();
            ((HttpAPI)aInterface).setRequestParameter("pyActivity", new StringBuffer().append("Code-Security.").append(mCustomAuthenticationActivity).toString());
            ((HttpAPI)aInterface).setRequestParameter("AuthService", this.mAuthServiceKey);
            ((HttpAPI)aInterface).setRequestParameter("pzAuth", "guest");
            // When SenderTime is present, the original query string is forwarded as pyQueryString.
            if (sSenderTime != null) {
              ((HttpAPI)aInterface).setRequestParameter("pyQueryString", ((HttpAPI)aInterface).getQueryString());
            }
          }
        }
        else if ((aInterface instanceof HttpAPI) && (mTimeoutActivity != null)) {
          // After a timeout, the configured timeout activity is queued in place of the login
          // activity; without one, the timeout is recorded as a failure.
          aAuth.getThread().clearActivityLists();
          ((HttpAPI)aInterface).setRequestParameter("pyTimeoutActivity", new StringBuffer().append("Code-Security.").append(mTimeoutActivity).toString());
          ((HttpAPI)aInterface).setRequestParameter("AuthService", this.mAuthServiceKey);
          ((HttpAPI)aInterface).setRequestParameter("pzAuth", "guest");
        } else {
          aAuth.noteAuthenticationFailure("Authentication after timeout is not supported");
        }

        if ((aInterface instanceof HttpAPI)) {
          // Exposes the servlet request facade on the requestor page under .pxHTTPServletRequest.
          aAuth.mRequestor.getRequestorPage().putObject(".pxHTTPServletRequest", ((HttpAPI)aInterface).getRequestFacade());
        }
      } else if (!aTimedOut)
        extOperPage = performExternalAuthentication(aAuth, sUserName, sPassword);
      else {
        aAuth.noteAuthenticationFailure("Authentication after timeout is not supported");
      }

      // For a null page, a generic failure is added only when nothing deeper raised the count and
      // no custom activity is configured. For example, with numFails 2, a nested failure makes
      // curFails 3 and no second note is added.
      if (extOperPage == null)
      {
        int curFails = aAuth.getAuthenticationFailCount();

        if ((curFails <= numFails) && (mCustomAuthenticationActivity == null))
          aAuth.noteAuthenticationFailure(StringUtils.concat(0, "Error authenticating ", sUserName, " externally."));
      }
      else if (bMustValidatePage)
      {
        // Dictionary validation rejects a page whose mapped properties do not belong to the
        // operator class.
        Dictionary dictionary = aAuth.getThread().getDictionary();

        if (!dictionary.validate(extOperPage, false))
        {
          if (oLog.isDebugEnabled())
            oLog.debug(StringUtils.concat(0, "Invalid Generated D-A-Op-ID page by external authentication:\n", extOperPage.getXML()));
          oLog.error("Authentication failed because the constructed Data-Admin-Operator-ID instance failed to pass validation.  The most likely cause for this is that your Data-Admin-AuthService record attempts to map directory attributes to PROPERTIES THAT DO NOT BELONG TO DATA-ADMIN-OPERATOR-ID class.  Check your D-A-AuthService record for bad entries or typos.");

          String errMessage = StringUtils.concat(0, "Error authenticating ", sUserName, " externally: See log for details.");

          aAuth.noteAuthenticationFailure(errMessage);
          return null;
        }
        // An operator flagged pyImportedUser "false" (compared case-insensitively) is refused
        // external login.
        String sImportedUser = extOperPage.getString("pyImportedUser");
        if (sImportedUser.equalsIgnoreCase("false"))
        {
          aAuth.noteAuthenticationFailure(StringUtils.concat(0, "Error authenticating ", sUserName, ": This user must use internal BelvaRex authentication."));
          return null;
        }
      }

      return extOperPage;
    }

    // Non-HTTP interfaces get null with no failure noted.
    oLog.error("External authentication for non-browser instances has not yet been configured!");
    return null;
  }

  /**
   * Binds as the user's own DN with their password. A bind that succeeds and a search that finds
   * the name attribute together prove the identity, and the operator record is then loaded by
   * login name.
   */
  private ClipboardPage performExternalAuthenticationPreV4Style(Authentication aAuth, String aUserName, String aPassword)
  {
    String ldapUserName = "";
    String dn = "";

    if (oLog.isDebugEnabled())
      oLog.debug("Performing external authentication (pre-V4 style)");
    // Empty credentials return null before any bind, so the caller records the generic failure.
    if ((aUserName == null) || (aUserName.length() == 0) || (aPassword == null) || (aPassword.length() == 0)) {
      return null;
    }

    // Rdn.escapeValue escapes DN special characters; for example, attribute "mail", user "a,b" and
    // context "o=x" give "mail=a\,b, o=x".
    dn = StringUtils.concat(0, this.mJNDIuidAttr, "=", Rdn.escapeValue(aUserName), ", ", this.mJNDIdirCtxt);

    if (oLog.isDebugEnabled())
      oLog.debug(StringUtils.concat(0, "Using DN: ", dn));
    Properties p = new Properties();

    p.setProperty("java.naming.security.credentials", aPassword);
    p.setProperty("java.naming.security.principal", dn);
    p.setProperty("java.naming.factory.initial", this.mJNDIinitialFactory);
    p.setProperty("java.naming.provider.url", this.mJNDIproviderURL);
    p.setProperty("java.naming.security.authentication", this.mJNDIauthType);
    if (this.mJNDIprotocol != null) {
      p.setProperty("java.naming.security.protocol", this.mJNDIprotocol);
    }

    DirContext context = null;
    try
    {
      // Constructing InitialDirContext performs the bind; a rejected password raises
      // NamingException, which is logged and leaves ldapUserName empty.
      context = new InitialDirContext(p);

      // The user name is passed as a filter argument so JNDI escapes it
      String filter = "";
      // For attribute "mail" the filter is "(mail={0})", and JNDI substitutes the user name as
      // argument 0.
      filter = StringUtils.concat(0, "(", this.mJNDIuidAttr, "={0})");
      String[] resultAttributes = { this.mJNDIuserNameAttr };
      SearchControls searchControls = new SearchControls();
      searchControls.setReturningAttributes(resultAttributes);

      NamingEnumeration res = context.search(this.mJNDIdirCtxt, filter, new Object[] { aUserName }, searchControls);
      // Only the first search result is examined.
      if ((res != null) && (res.hasMore()))
      {
        SearchResult sr = (SearchResult)res.next();
        Attributes attrs = sr.getAttributes();
        if (attrs != null)
        {
          NamingEnumeration ne = attrs.getAll();

          while (ne.hasMoreElements())
          {
            Attribute attribute = (Attribute)ne.next();
            String id = attribute.getID();

            if (id.equals(this.mJNDIuserNameAttr))
            {
              // Takes the first value of the name attribute, then leaves the loop whether or not
              // debug logging is on.
              ldapUserName = attribute.get().toString();
              if (!(oLog.isDebugEnabled())) break;
              oLog.debug(StringUtils.concat(0, "Found User: ", ldapUserName));

              break;
            }
          }
        }
      }

    }
    catch (NamingException ne)
    {
      oLog.error("External authentication failed: ", ne);
    }
    finally {
      // Errors while closing are ignored, so they cannot hide the result.
      if (context != null)
        try {
          context.close();
        }
        catch (NamingException localNamingException1)
        {
        }
    }
    ClipboardPage extOperPage = null;
    // An empty ldapUserName returns null without a note here, and the caller then adds the generic
    // failure because the count is unchanged.
    if (ldapUserName.length() > 0) {
      if (oLog.isDebugEnabled())
        oLog.debug(StringUtils.concat(0, "External authentication identified user: ", aUserName, " as ", ldapUserName));
      HashStringMap dbOpenMap = new HashStringMap();
      dbOpenMap.putString("pxObjClass", "Data-Admin-Operator-ID");
      dbOpenMap.putString("pyUserIdentifier", aUserName);
      try
      {
        // A missing operator record or a database error is noted here, so the caller does not
        // count it twice.
        extOperPage = aAuth.getThread().getDatabase().open(dbOpenMap, false);
      } catch (Exception dbEx) {
        oLog.error(StringUtils.concat(0, "Error authenticating '", aUserName, "' externally: No operator record is defined."), dbEx);
      }
      if (extOperPage == null)
        aAuth.noteAuthenticationFailure(StringUtils.concat(0, "Error authenticating '", aUserName, "' externally."));
    }
    return extOperPage;
  }

  /**
   * Binds with the same DN rule, reads the user entry's attributes, resolves an org unit from the
   * mapped org attributes, then copies that unit's model operator and overlays the mapped
   * directory values.
   */
  private ClipboardPage performExternalAuthentication(Authentication aAuth, String aUserName, String aPassword)
  {
    if (!mAuthServiceValid) {
      oLog.error(StringUtils.concat(0, "External authentication failed: invalid Data-Admin-AuthService instance: ", mAuthServiceKey, "."));
      return null;
    }
    if ((aUserName == null) || (aUserName.length() == 0) || (aPassword == null) || (aPassword.length() == 0)) {
      return null;
    }
    String ldapUserName = "";
    String dn = "";
    Map extAttributeValues = new HashMap();

    if (oLog.isDebugEnabled()) {
      oLog.debug("Performing external authentication (v4 style)");
    }

    // Bind DN rule as in the pre-v4 path: the uid attribute, the escaped user name and the
    // directory context.
    dn = StringUtils.concat(0, this.mJNDIuidAttr, "=", Rdn.escapeValue(aUserName), ", ", this.mJNDIdirCtxt);

    if (oLog.isDebugEnabled())
      oLog.debug(StringUtils.concat(0, "Using DN: ", dn));
    Properties p = new Properties();

    p.setProperty("java.naming.security.credentials", aPassword);
    p.setProperty("java.naming.security.principal", dn);
    p.setProperty("java.naming.factory.initial", this.mJNDIinitialFactory);
    p.setProperty("java.naming.provider.url", this.mJNDIproviderURL);

    DirContext context = null;
    try
    {
      context = new InitialDirContext(p);

      // Reads the attributes of the bound DN itself, so no search is needed.
      Attributes userAttrs = context.getAttributes(dn);
      Set attrKeySet = this.mExtAuthAttrMappings.keySet();
      Iterator itr = attrKeySet.iterator();

      while (itr.hasNext()) {
        String attrKey = (String)itr.next();
        int pos = attrKey.indexOf(":");
        // The row prefix is stripped, so "param2:ou" becomes "ou"; several rows naming one
        // attribute share a single ExtAttrValue.
        String dirAttrKey = (pos > -1) ? attrKey.substring(pos + 1) : attrKey;

        Attribute dirAttr = userAttrs.get(dirAttrKey);
        if (dirAttr == null) {
          if (!(oLog.isWarnEnabled())) continue;
          oLog.warn(StringUtils.concat(0, "External user attribute ('", dirAttrKey, "') not found for user '", aUserName, "'"));
        }
        else
        {
          ExtAttrValue attrVal = new ExtAttrValue(dirAttrKey, dirAttr);
          extAttributeValues.put(dirAttrKey, attrVal);
        }
      }
      // Set only when the bind and the attribute read both finished without a NamingException;
      // otherwise it stays empty and the method returns null.
      ldapUserName = aUserName;
    }
    catch (NamingException ne) {
      oLog.error("External authentication failed: ", ne);
    } finally {
      if (context != null) {
        try {
          context.close();
        }
        catch (NamingException localNamingException3)
        {
        }
      }
    }
    ClipboardPage extOperPage = null;
    if (ldapUserName.length() > 0)
    {
      // A reverse lookup finds which directory attribute is mapped to each org property; when
      // several are, the first hit in hash-map order wins.
      String sOrganization = getExternalAttributeValue(getAttributeKeyForValue(".pyOrganization", mExtAuthAttrMappings), extAttributeValues);
      String sOrgDivision = getExternalAttributeValue(getAttributeKeyForValue(".pyOrgDivision", mExtAuthAttrMappings), extAttributeValues);
      String sOrgUnit = getExternalAttributeValue(getAttributeKeyForValue(".pyOrgUnit", mExtAuthAttrMappings), extAttributeValues);
      String sUnitCostCenter = getExternalAttributeValue(getAttributeKeyForValue(".pyUnitCostCenter", mExtAuthAttrMappings), extAttributeValues);
      String omitThisAttribute = null;

      ClipboardPage pgOrgUnit = null;

      // If any part of the organization, division or unit key is missing, the org unit is found by
      // cost center instead; with no cost center either, login fails.
      if ((sOrganization == null) || (sOrgDivision == null) || (sOrgUnit == null))
      {
        if (sUnitCostCenter == null) {
          aAuth.noteAuthenticationFailure(StringUtils.concat(0, "Error authenticating ", aUserName, " externally: No org unit was specified."));
          return null;
        }
        ClipboardPage pgList = aAuth.getThread().createPage("Code-Pega-List", null);
        pgList.putString("pyObjClass", "Data-Admin-OrgUnit");
        // The list query returns at most one Data-Admin-OrgUnit.
        pgList.putString("pyMaxRecords", "1");
        pgList.putString("pyListName", "");
        pgList.putString(".pyStartPage.pyOrganization", "");
        pgList.putString(".pyEndPage.pyOrganization", "");
        pgList.putString(".pyLikePage.pyOrganization", "");
        // Start and end are both set to the cost center, making the range an exact match.
        pgList.putString(".pyStartPage.pyUnitCostCenter", sUnitCostCenter);
        pgList.putString(".pyEndPage.pyUnitCostCenter", sUnitCostCenter);
        pgList.putString(".pyLikePage.pyUnitCostCenter", "");
        try
        {
          // Query errors are only logged; an empty result then fails just below.
          aAuth.getThread().getDatabase().convertListCriteria(pgList);
          aAuth.getThread().getDatabase().list(pgList, false);
        } catch (Exception e) {
          oLog.error("Error getting list of UnitCostCenters", e);
        }
        ClipboardProperty listResults = pgList.getProperty("pxResults");
        if ((listResults != null) && (listResults.size() > 0)) {
          pgOrgUnit = listResults.getPageValue(1);
          // This name is compared with each mapping key in the overlay loop.
          omitThisAttribute = "pyUnitCostCenter";
        } else {
          aAuth.noteAuthenticationFailure(StringUtils.concat(0, "Error authenticating ", aUserName, " externally: No org unit could be located for the cost center '", sUnitCostCenter, "'"));

          return null;
        }
      }
      else
      {
        // With all three parts present, the org unit is opened directly by its composite key.
        HashStringMap dbOpenMap = new HashStringMap();
        dbOpenMap.putString("pxObjClass", "Data-Admin-OrgUnit");
        dbOpenMap.putString("pyOrganization", sOrganization);
        dbOpenMap.putString("pyOrgDivision", sOrgDivision);
        dbOpenMap.putString("pyOrgUnit", sOrgUnit);
        try
        {
          pgOrgUnit = aAuth.getThread().getDatabase().open(dbOpenMap, false);
        } catch (Exception e) {
          oLog.error("Problem reading OrgUnit instance", e);
        }
        if (pgOrgUnit == null) {
          aAuth.noteAuthenticationFailure(StringUtils.concat(0, "Error authenticating ", aUserName, " externally: Specified org unit not found: ", sOrganization, ".", sOrgDivision, ".", sOrgUnit));

          return null;
        }
      }

      String sOrg = pgOrgUnit.getString("pyOrganization");
      String sDiv = pgOrgUnit.getString("pyOrgDivision");
      String sUnit = pgOrgUnit.getString("pyOrgUnit");
      // The key is built from the org unit record, for example "Org.Div.Unit".
      String sOrgUnitKey = StringUtils.concat(0, sOrg, ".", sDiv, ".", sUnit);
      if (oLog.isDebugEnabled())
        oLog.debug(StringUtils.concat(0, "Using org unit: ", sOrgUnitKey));
      // The org unit must name a model operator, whose record becomes the template for this user's
      // page.
      String sModelUserKey = pgOrgUnit.getString("pyModelUser");
      if ((sModelUserKey == null) || (sModelUserKey.equals("")))
      {
        aAuth.noteAuthenticationFailure(StringUtils.concat(0, "Error authenticating ", aUserName, " externally: No model specified in org unit."));

        return null;
      }
      if (oLog.isDebugEnabled())
        oLog.debug(StringUtils.concat(0, "Using model user '", sModelUserKey, "' for org unit ", sOrgUnitKey));
      HashStringMap dbOpenMap = new HashStringMap();
      dbOpenMap.putString("pxObjClass", "Data-Admin-Operator-ID");
      dbOpenMap.putString("pyUserIdentifier", sModelUserKey);
      try {
        extOperPage = aAuth.getThread().getDatabase().open(dbOpenMap, false);
      } catch (Exception e) {
        oLog.error("Error reading operator id instance", e);
      }
      if (extOperPage == null) {
        aAuth.noteAuthenticationFailure(StringUtils.concat(0, "Error authenticating ", aUserName, " externally: Couldn't find model user specified in the org unit instance."));

        return null;
      }

      // Each mapping writes its attribute values into the referenced property; a missing attribute
      // or property only logs a warning inside setOperatorPropertyFromExternalAttribute.
      Iterator itrExtAttr = mExtAuthAttrMappings.keySet().iterator();
      while (itrExtAttr.hasNext())
      {
        String attrKey = (String)itrExtAttr.next();
        if (attrKey.equals(omitThisAttribute)) {
          continue;
        }
        int pos = attrKey.indexOf(":");
        String nonUniqueAttrKey = (pos > -1) ? attrKey.substring(pos + 1) : attrKey;

        ExtAttrValue attrVal = (ExtAttrValue)extAttributeValues.get(nonUniqueAttrKey);
        String attrPropRef = (String)mExtAuthAttrMappings.get(attrKey);

        ClipboardProperty prop = extOperPage.getProperty(attrPropRef);

        setOperatorPropertyFromExternalAttribute(prop, attrVal);
      }

      // Identity and org fields are written last, overriding any mapped values for the same
      // properties and marking the page as imported.
      extOperPage.putString("pyUserIdentifier", aUserName);
      extOperPage.putString("pyImportedUser", "true");
      extOperPage.putString("pyOrganization", pgOrgUnit.getString("pyOrganization"));
      extOperPage.putString("pyOrgDivision", pgOrgUnit.getString("pyOrgDivision"));
      extOperPage.putString("pyOrgUnit", pgOrgUnit.getString("pyOrgUnit"));
    }

    return extOperPage;
  }

  /**
   * Single-value properties ('s') receive the first value. List properties ('l') are cleared and
   * then given one entry for a single-valued attribute, or every value for a multi-valued one.
   * Other modes only log a warning.
   */
  private static void setOperatorPropertyFromExternalAttribute(ClipboardProperty aProperty, ExtAttrValue aAttrVal)
  {
    if (aProperty == null) {
      if (oLog.isWarnEnabled())
        oLog.warn("Unable to assign external user attribute to null property.");
      return;
    }if (aAttrVal == null) {
      if (oLog.isWarnEnabled())
        oLog.warn(StringUtils.concat(0, "Unable to set operator property '", aProperty.getName(), "' from null attribute."));
      return;
    }

    char mode = aProperty.getMode();
    switch (mode) {
    case 's':
      aProperty.setValue(aAttrVal.getValue());
      break;
    case 'l':
      if (aAttrVal.isSingleValued()) {
        if (oLog.isDebugEnabled()){
        	
        	oLog.debug(StringUtils.concat(0, "Mapping external user attribute '", aAttrVal.getAttributeName(), "' to property '", aProperty.getName(), "."));
        }
        aProperty.clearValue();
        aProperty.add(aAttrVal.getValue());
        break;
      } else {
    	  aProperty.clearValue();
    	  if (oLog.isDebugEnabled()){
    		  oLog.debug(StringUtils.concat(0, "Mapping external user attribute '", aAttrVal.getAttributeName(), "' to property '", aProperty.getName(), "."));
    	  }
    	  // Values are added in directory order, including nulls.
    	  for (int i = 0; i < aAttrVal.size(); i++){
    		  aProperty.add(aAttrVal.getValue(i));
    	  }
    	  break;
      } 
    default:
      if (oLog.isWarnEnabled())
        oLog.warn(StringUtils.concat(0, "Unable to assign property '", aProperty.getName(), "' of mode ", aProperty.getModeName(), " from external attribute '", aAttrVal.getAttributeName(), "'."));
    }
  }

  /**
   * Returns the first value of the attribute named by aPropertyRef, or null if either argument is
   * null or the attribute was not read.
   */
  private static String getExternalAttributeValue(String aPropertyRef, Map aExtAttrVals) {
    if ((aPropertyRef == null) || (aExtAttrVals == null)) {
      return null;
    }
    ExtAttrValue eav = (ExtAttrValue)aExtAttrVals.get(aPropertyRef);

    return (eav != null) ? eav.getValue() : null;
  }

  /**
   * Reverse lookup: returns the attribute part of the first mapping key whose property equals val,
   * or null. For example, ".pyOrgUnit" returns "ou" for "param2:ou".
   */
  private static String getAttributeKeyForValue(String val, Map data) {
    String result = null;
    if (data != null) {
      Set s = data.keySet();
      Iterator itr = s.iterator();
      while (itr.hasNext()) {
        String key = (String)itr.next();
        int pos = key.indexOf(":");
        String attrKey = (pos > -1) ? key.substring(pos + 1) : key;
        String val2 = (String)data.get(key);
        if (val.equals(val2)) {
          return attrKey;
        }
      }

    }

    return result;
  }

  /**
   * Reads the attribute's schema definition and reports true only when SINGLE-VALUE is "true"
   * (case-insensitive). A missing flag or any NamingException yields false, so the attribute is
   * treated as multi-valued.
   */
  protected static boolean isSingleValuedAttr(Attribute aAttr)
  {
    DirContext adDirContext = null;
    try {
      adDirContext = aAttr.getAttributeDefinition();
      Attributes adAttributes = adDirContext.getAttributes("");
      Attribute svAttr = adAttributes.get("SINGLE-VALUE");
      if (svAttr == null) {
        return false;
      }
      Object attrVal = svAttr.get();
      attrVal = (attrVal == null) ? "" : attrVal;
      String sAttrVal = attrVal.toString();
      if (sAttrVal.equalsIgnoreCase("true")) {
        return true;
      }
      return false;
    } catch (NamingException ne) {
    }
    finally {
      if (adDirContext != null)
        try {
          adDirContext.close();
        }
        catch (NamingException ne2) {
          oLog.debug("Received Naming Exception", ne2);
        }
    }
    return false;
  }

  /**
   * The pre-v4 instance, or one without a custom activity, needs a non-empty UserIdentifier; with
   * a custom activity the request is always accepted.
   */
  public boolean isAuthenticatable(Authentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut)
  {
    IAuthenticateHTTP hbHandle = null;
    String sUserName = null;

    if ((aInterface instanceof IAuthenticateHTTP)) {
      hbHandle = (IAuthenticateHTTP)aInterface;
      sUserName = hbHandle.getRequestParameter("UserIdentifier");
    }

    if ((mUsePreV4StyleExternalAuth) || (mCustomAuthenticationActivity == null)) {
      return (sUserName == null) || (sUserName.equals("")) ? false : true;
    }

    return true;
  }

  public void onPresentAuthentication(Authentication aAuth)
  {
    // Queues the Code-Security Web-Login HTML rule at position 0 to present the login form.
    aAuth.getThread().appendActivity(0, "Rule-Obj-HTML", "Code-Security", "Web-Login", null, new ParameterPage());
  }

  /**
   * Re-presents the login form only for non-timeout HTTP failures, and only when no custom
   * activity is configured.
   */
  public void onAuthenticationFailure(Authentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut)
  {
    if ((aInterface instanceof IAuthenticateHTTP)) {
      if (!aTimedOut)
      {
        if (mCustomAuthenticationActivity == null)
          aAuth.getThread().appendActivity(0, "Rule-Obj-HTML", "Code-Security", "Web-Login", null, new ParameterPage());
      }
    }
  }

  public void onAuthenticationSuccess(Authentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut)
  {
  }

  public boolean supportsPegaTimeout()
  {
    return true;
  }

  /**
   * Adds no bias to the failed-login count in either timeout state.
   */
  public int getFailedLoginBias(boolean aTimedOut) {
    return 0;
  }

  /**
   * Accepts either a bare activity name or the form "RULE-OBJ-ACTIVITY CODE-SECURITY <name> #...",
   * removing the 32-character prefix and everything from " #". For example, "RULE-OBJ-ACTIVITY
   * CODE-SECURITY MYLOGIN #x" becomes "MYLOGIN". Matching is case-insensitive, and a null field
   * never matches.
   */
  public boolean isPriviledgedAuthActivity(String aName)
  {
    if (aName != null) {
      String theName = aName;
      if (aName.startsWith("RULE-OBJ-ACTIVITY CODE-SECURITY ")) {
        theName = theName.substring(32);
      }
      int idx = theName.indexOf(" #");
      if (idx >= 0) {
        theName = theName.substring(0, idx);
      }
      if (theName.equalsIgnoreCase(mTimeoutActivity)) {
        return true;
      }
      if (theName.equalsIgnoreCase(mCustomAuthenticationActivity)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Holds the class object used by the logger initialiser.
   */
  static Class schemeClass;

  static Class classForName(String className)
  {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Holds the values of one directory attribute, converted to strings, together with whether the
   * schema declares it single-valued.
   */
  private class ExtAttrValue
  {
    private String mLDAPAttributeRef = null;
    private List mValues = new ArrayList();
    private boolean mSingleValued = false;

    public ExtAttrValue(String aAttrName, Attribute aAttr) throws IllegalArgumentException
    {
      if (aAttrName == null) {
        throw new IllegalArgumentException("Attribute name can't be null.");
      }
      if (aAttr == null) {
        throw new IllegalArgumentException("Attribute can't be null.");
      }
      mLDAPAttributeRef = aAttrName;
      // A single-valued attribute keeps only its first value; otherwise every value is read in
      // order.
      mSingleValued = SchemePRExternal.isSingleValuedAttr(aAttr);

      if (mSingleValued) {
        try {
          Object tmp = aAttr.get();
          String val = (tmp != null) ? tmp.toString() : null;
          mValues.add(val);
        } catch (NamingException ne) {
          // A read error is logged and the values gathered so far are kept, which may leave the
          // list empty so that getValue returns null.
          SchemePRExternal.oLog.error(StringUtils.concat(0, "Unable to to obtain value for attribute '", aAttrName, "'."), ne);
        }
      } else
        try {
          for (int i = 0; i < aAttr.size(); i++) {
            Object tmp = aAttr.get(i);
            String val = (tmp != null) ? tmp.toString() : null;
            mValues.add(val);
          }
        }
        catch (NamingException ne) {
          SchemePRExternal.oLog.error(StringUtils.concat(0, "Unable to to obtain value for attribute '", aAttrName, "'."), ne);
        }
    }

    public int size()
    {
      return mValues.size();
    }

    public String getAttributeName() {
      return this.mLDAPAttributeRef;
    }

    /**
     * Returns the first value, or null when no value was read.
     */
    public String getValue() {
      if (mValues.size() > 0) {
        return (String)mValues.get(0);
      }
      return null;
    }

    /**
     * Index is 0-based and must be below size().
     */
    public String getValue(int aIndex) throws ArrayIndexOutOfBoundsException {
      return (String)mValues.get(aIndex);
    }
    public boolean isSingleValued() {
      return this.mSingleValued;
    }
  }
}
