package com.lanritec.platform.web.internal.url.builder;

import com.google.inject.Inject;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.session.url.PegaURLBuilder;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthServiceCache;

import org.apache.commons.lang.StringUtils;

/**
 * Implementation of Pega URL Builder
 */
public class PegaURLBuilderImpl implements IPegaURLBuilder {

  /**
   * Registering the VERSION to ModuleVersion Mechanism
   */
  public static final String VERSION = ModuleVersion.register("$Id:$");

  private static LogHelper oLog = new LogHelper("URLBuilderLogger");

  /**
   * mData contains interpreted metadata about the system and the request
   */
  private URLData mData;

  private PRSessionProviderForModules mSessionProvider;

  /**
   * Constructor
   *
   * @param aData
   *            UR data to be passed in
   * @param aSessionProvider
   *            session provider
   */
  @Inject
  public PegaURLBuilderImpl(URLData aData, PRSessionProviderForModules aSessionProvider) {
    mData = aData;
    mSessionProvider = aSessionProvider;

  }

  /**
   * Bootstraps the URLBuilder with the public link URL from the
   * D_SystemConfiguration metadata, falling back to the requestor's context URI.
   *
   * @return IApplicationAliasComponent
   */
  @Override
  public IApplicationAliasComponent usePublicLink() {
    String baseURL = mData.getSystemConfiguration().getString("pyPublicLinkURL");

    if (StringUtils.isBlank(baseURL)) {
      // If no public link URL is configured, this falls back to the requestor's context URI, so
      // later steps assume this value is non-blank.
      baseURL = mData.getRequestorPage().getString("pxReqContextURI");
    }

    String baseURLAftertrimming = removeDefaultPort(baseURL);

    if (oLog.isDebugEnabled()) {
      oLog.debug(String.format("Using %s as base URL, from public link", baseURLAftertrimming));
    }

    String authAlias = appendAuthAlias(baseURLAftertrimming);

    String baseURLWithoutAuthAlias = authAlias != null
        ? baseURLAftertrimming.substring(0, baseURLAftertrimming.lastIndexOf(authAlias)) : baseURLAftertrimming;

    mData.appendURLComponent(baseURLWithoutAuthAlias);

    return new ApplicationAliasComponent(mData, mSessionProvider);
  }

  /**
   * Stores the last component of the URL as authentication alias if it is a
   * known one.
   *
   * @param baseURLAftertrimming
   * @return the authentication alias, or null if the last component is none
   */
  private String appendAuthAlias(String baseURLAftertrimming) {
    String strAuthAliasName = extractAuthAlias(baseURLAftertrimming);
    if (isValidAuthAlias(strAuthAliasName)) {
      oLog.debug("The last URL component in the publicLinkURL is a valid authentication alias. So adding it to the URL.");
      mData.setmAuthAliasName(strAuthAliasName);
      return strAuthAliasName;
    } else {
      oLog.debug("Last URL component -" + strAuthAliasName + " did not match with existing authentication aliases.");
      return null;
    }
  }

  private String extractAuthAlias(String publicLinkURL) {
    String[] urlComponents = publicLinkURL.split("/");
    return urlComponents[urlComponents.length - 1];
  }

  private boolean isValidAuthAlias(String authAlias) {
    final TenantIdentifier tenantIdentifier = mData.getRequestor().getTenantIdentifier();
    String tenantID = tenantIdentifier.getTenantName();
    IAuthServiceCache<String, ClipboardPage> authServiceCache = PREngineProvider.getSession().getSecurityCacheProvider()
        .getAuthServiceCache();
    // If there is no auth service cache, no segment counts as an alias and the URL is kept whole.
    return authServiceCache != null && authServiceCache.containsKey(authAlias, tenantID);
  }

  /**
   * Removes the default port (443 for https, 80 for http) from the URL.
   *
   * @param tempUrl
   * @return the URL without default port
   */
  private String removeDefaultPort(String tempUrl) {
    // The https check must come first, because "https" also starts with "http". Only the first
    // matching port is replaced.
    if (tempUrl.startsWith("https") && tempUrl.contains(":443/")) {
      tempUrl = tempUrl.replaceFirst(":443/", "/");
    } else if (tempUrl.startsWith("http") && tempUrl.contains(":80/")) {
      tempUrl = tempUrl.replaceFirst(":80/", "/");
    }
    return tempUrl;
  }

  /**
   * Bootstraps the URLBuilder with current request and shared system metadata.
   *
   * @return IServletComponent
   */
  @Override
  public IServletComponent useCurrentContext() {
    String baseURI = mData.getRequestorPage().getString("pxReqContextURI");
    String baseURLAftertrimming = removeDefaultPort(baseURI);
    if (oLog.isDebugEnabled()) {
      oLog.debug(String.format("Using %s as base URL, from current context", baseURLAftertrimming));
    }

    mData.appendURLComponent(baseURLAftertrimming);

    return new ServletComponent(mData, mSessionProvider);
  }

  /**
   * Bootstraps the URLBuilder with the context URI and real servlet name of the
   * current requestor.
   *
   * @return AccessGroupComponent
   */
  @Override
  public IAccessGroupComponent forCurrentSession() {
    ClipboardPage requestorPage = mData.getRequestorPage();
    String baseURL = requestorPage.getString("pxReqContextURI");
    String servletNameReal = requestorPage.getString("pxReqServletNameReal");
    mData.appendURLComponent(baseURL);
    // A blank servlet name adds nothing, and the URL stays at the context URI.
    if (StringUtils.isNotBlank(servletNameReal)) {
      mData.appendURLComponent(servletNameReal);
      // A separator is added only when the real servlet name contains "app/" and does not already
      // end with "/". This keeps the next component after the alias segment instead of merged into
      // it.
      if (!servletNameReal.endsWith("/") && servletNameReal.indexOf("app/") > -1) {
        mData.appendURLSeparator();
      }
    }
    return new AccessGroupComponent(mData);
  }
}
