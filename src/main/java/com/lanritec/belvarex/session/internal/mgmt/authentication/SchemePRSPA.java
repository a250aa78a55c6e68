/*
 * Chooses and caches the authentication scheme of single page applications. getInstance resolves
 * the service name, defaulting a blank one and writing it back to the requestor page. It builds a
 * registry key from a fixed prefix, the service name, the tenant hash and the secure servlet name.
 * It reuses an instance registered under that key, and otherwise loads the service page and
 * constructs a new one. The key is stored in the instance, so getUniqueSchemeName returns the same
 * key.
 */
package com.lanritec.belvarex.session.internal.mgmt.authentication;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;

import java.util.Map;

/**
 * Authentication scheme of Constellation (single page) applications.  It authenticates through an
 * authentication service like the PRAuth scheme, but a single page application has no
 * authentication service selector screen: a requestor that names no service is authenticated by
 * the platform authentication service, and a service that cannot be found stops the request.
 */
public class SchemePRSPA extends SchemePRAuth
{
  private static final String VERSION = ModuleVersion.register("$Id: SchemePRSPA.java $");

  /**
   * The prefix keeps these keys apart from other scheme keys built from the same service name.
   */
  protected static final String SPA_PREFIX_NAME = "<<PRSPA>>";

  private final String mSPASchemeName;

  protected SchemePRSPA(IAuthentication aAuth, String aAuthService, String aAuthServiceAlias, String aAuthServiceType,
                        ClipboardPage aAuthServicePage, String aRuntimeServletName, String aSecureServletName, String aSchemeName)
  {
    super(aAuth, aAuthService, aAuthServiceAlias, aAuthServiceType, aAuthServicePage, aRuntimeServletName, aSecureServletName);
    mSPASchemeName = aSchemeName;
  }

  /**
   * The scheme of the requestor's authentication service (the platform authentication service
   * when none is named), taken from the registry or created for it.
   */
  public static synchronized IAuthenticationScheme getInstance(IAuthentication aAuth, Map<String, String> aParams, SchemeRegistryFactory aSchemeFactory)
  {
    // Runs under the class lock, so calls for every service are handled one at a time.
    ClipboardPage requestorPage = aAuth.getThread().getRequestorPage();
    String authServiceName = requestorPage.getString("pyAuthenticationService");
    if (StringUtils.isBlank(authServiceName))
    {
      authServiceName = DEFAULT_PLATFORM_AUTHENTICATION;
      // Written back so that later steps of this request see the same service name.
      requestorPage.putString("pyAuthenticationService", authServiceName);
    }
    String sRuntimeServletName = null;
    String sSecureServletName = null;
    if (aParams != null)
    {
      sRuntimeServletName = aParams.get("RuntimeServletName");
      sSecureServletName = aParams.get("SecureServletName");
    }
    // The security policies of the service apply as for the PRAuth scheme.
    requestorPage.putString("pxReqAuthSchemeType", "SchemePRAuth");

    // A missing requestor contributes an empty hash, so all such calls share one key per service
    // and servlet.
    String tenantId = aAuth.getRequestor() == null ? "" : aAuth.getRequestor().getTenantIDHash();
    // Example: service S, tenant hash H and secure servlet P give the prefix followed by
    // makeUniqueSchemeName("SH", P).
    String mapKey = SPA_PREFIX_NAME + makeUniqueSchemeName(authServiceName + tenantId, sSecureServletName);

    IAuthenticationScheme theInstance = aSchemeFactory.getScheme(mapKey);
    // The instanceof test also turns away a null result and a scheme of another class under the
    // key; both lead to a new instance.
    if (theInstance instanceof SchemePRSPA)
    {
      // A reused instance still copies its alias and type onto this requestor's page.
      requestorPage.putString("pyAuthServiceAlias", ((SchemePRSPA) theInstance).mAuthServiceAlias);
      requestorPage.putString("pyAuthenticationServiceType", ((SchemePRSPA) theInstance).mAuthServiceType);
      return theInstance;
    }

    oLog.debug("Creating new SchemePRSPA instance for " + authServiceName);
    // The cast requires the Authentication implementation; the service is looked up within the
    // tenant.
    ClipboardPage authServicePage = ((Authentication) aAuth).getAuthServiceCache().getByAuthServiceName(authServiceName, tenantId);
    // There is no selector screen to fall back on, so a missing service stops the request with an
    // exception.
    if (authServicePage == null)
    {
      throw new PRRuntimeException(StringUtils.concat(0, "Constellation application authentication failed: no Data-Admin-AuthService instance ",
              authServiceName, "."));
    }
    return new SchemePRSPA(aAuth, authServiceName, authServicePage.getString("pyAuthServiceAlias"),
            authServicePage.getString("pyAuthenticationServiceType"), authServicePage, sRuntimeServletName, sSecureServletName, mapKey);
  }

  @Override
  public String getUniqueSchemeName()
  {
    return mSPASchemeName;
  }
}
