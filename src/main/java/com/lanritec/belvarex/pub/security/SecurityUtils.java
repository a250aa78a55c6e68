/*
 * Builds login URLs for the login and auth-service screens and writes them into the parameter page
 * of the given PublicAPI. populateAliasAndCaptchaURLS and localizedAliasLinks both start from the
 * requestor page "pxRequestor" or the "resourcePath" parameter. They then tenant-qualify the URL,
 * append any "prevQueryString", run it through a cross-scripting filter, and put the results into
 * named parameters. displayORDividerLabelInAuthSelectorScreen and getAuthAliasFromAuthName read
 * the data page "D_pzGetAuthServicesList". populateParamsForSAML separately splits an '&'-joined
 * response into parameters. The only state in the class is the shared logger.
 */
package com.lanritec.belvarex.pub.security;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SecurityUtils
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: SecurityUtils.java 0 2019-10-10 14:59:56Z - $");
  
  static private final LogHelper oLog = new LogHelper(SecurityUtils.class);
  
  /**
   * A URL that already contains "/!STANDARD" counts as tenant-qualified, which stops
   * getTenantQualifiedAliasURL from appending a second hash segment.
   */
  private static boolean isURLTenantized(String aliasURL)
  {
    return aliasURL.contains("/!STANDARD");
  }
  
  /**
   * This method takes the Auth service name passed in as parameter and walks through the list of
   * available auth services looking for the specified auth service alias.
   * 
   * @param tools
   * @param authServiceName - needed for mapping to the associated auth service alias
   * @return String the auth service alias associated to the provided auth service name
   */
  private static String getAuthAliasFromAuthName(final PublicAPI tools, final String authServiceName)
  {
    ClipboardProperty resultsProp = tools.findPage("D_pzGetAuthServicesList").getProperty("pxResults");
    ClipboardPage authPage;
    
    int countOfEnabledAuthServices = resultsProp.size();
    // The loop covers indices 1 through size inclusive and returns on the first case-insensitive
    // pyName match. When nothing matches, it falls through to the empty-string return.
    for(int pageIndex=1;pageIndex<=countOfEnabledAuthServices;pageIndex++)
    {
      authPage = resultsProp.getPageValue(pageIndex);
      if(authPage.getString(".pyName").equalsIgnoreCase(authServiceName))
      {
        oLog.debug("found auth service alias '" + authPage.getString(".pyAuthServiceAlias") + "' for auth service '" + authServiceName + "'");
        return authPage.getString(".pyAuthServiceAlias");
      }
    }
    
    oLog.error("Failed to find auth service alias for '" + authServiceName + "'");
    return "";  // no matching auth service
  }

  private static String getTenantQualifiedAliasURL(final PublicAPI tools, String aliasURL)
  {
    String tenantHash = tools.getServiceUtils().getTenantLoginURLHash();
    if (StringUtils.isNotBlank(tenantHash)
        && !isURLTenantized(aliasURL))
    {
      String encodedHash = null;
      try
      {
        encodedHash = URLEncoder.encode(tenantHash, "UTF-8");
      }
      catch (UnsupportedEncodingException e)
      {
        oLog.debug("failed to encode tenant hash", e);
      }

      aliasURL += "/" + encodedHash + "/!STANDARD";
    }

    return aliasURL;
  }
  
  /**
   * populate URLs for admin alias login, auth service alias login and captcha
   * 
   * @param tools
   */
  public static void populateAliasAndCaptchaURLS(final PublicAPI tools)
  {
    oLog.debug("Enter populateAliasAndCaptchaURLS-->");
    boolean isAuthServiceSelected = false;
    String resourcePath = tools.getParamValue("resourcePath");
    String baseURL = null;
    oLog.debug("resourcePath-->" + resourcePath);
    if ((tools != null) && (tools.findPage("pxRequestor") != null))
    {
      ClipboardPage requestorPage = tools.findPage("pxRequestor");
      baseURL = StringUtils.urlCrossScriptingFilter(requestorPage.getString("pxReqContextURI"));
      oLog.debug("baseURL-->" + baseURL);
      // A blank resourcePath falls back to baseURL, so both later URL builders always have a
      // starting point when the requestor page exists.
      if (resourcePath == null || resourcePath.trim().length() == 0)
      {
        oLog.debug("Resource path set with base URL-->");
        resourcePath = baseURL;
      }

      resourcePath = verifyAndCorrectHttpsSchemeInResourcepath(resourcePath, baseURL);

      oLog.debug("resourcePath after scheme correction-->" + resourcePath);
      // This default URL, resourcePath plus the data page's own pyName, is kept only when no auth
      // service alias is selected.
      String aliasurl = resourcePath + "/" + tools.findPage("D_pzGetAuthServicesList").getString("pyName");
      String selectedAuthService = requestorPage.getString(".pyAuthServiceAlias");

      // if only the auth service name is known, look up its alias
      if (selectedAuthService.isEmpty() && !requestorPage.getString(".pyAuthenticationService").isEmpty())
        selectedAuthService = getAuthAliasFromAuthName(tools, requestorPage.getString(".pyAuthenticationService"));

      if (selectedAuthService != "")
      {
        if (requestorPage.getString("pyAuthenticationService").trim().length() == 0)
        {
          requestorPage.putString("pyAuthenticationService", tools.findPage("D_pzGetAuthServicesList").getString("pyAuthServiceName"));
        }
        if (selectedAuthService.trim().length() != 0)
        {
          String servletName = requestorPage.getString("pxReqServletNameReal");
          if (resourcePath == null || !resourcePath.contains(servletName))
          {
            aliasurl = resourcePath + "/" + servletName;
          }
          else
          {
            aliasurl = resourcePath;
          }

          isAuthServiceSelected = true;
        }
      }

      oLog.debug("Before tenantQualified URL-->" + aliasurl);
      // Tenant qualification happens before the query string is added, so the hash path segment
      // ends up ahead of the '?'.
      aliasurl = getTenantQualifiedAliasURL(tools, aliasurl);
      oLog.debug("After tenantQualified URL-->" + aliasurl);

      String prevQueryParams = tools.getParamValue("prevQueryString");
      if (StringUtils.isNotBlank(prevQueryParams))
      {
        aliasurl += "?" + prevQueryParams;
      }
      // The filter runs after the query string is appended, so the filter also covers the
      // parameters carried over from prevQueryString.
      aliasurl = StringUtils.urlCrossScriptingFilter(aliasurl);

      oLog.debug("aliasURL : " + aliasurl);

      // captcha is generated by the guest-accessible captcha activity
      String captchaURL = baseURL + "?pyActivity=Code-Security.pyGenerateCaptcha&pzAuth=guest";

      oLog.debug("captchaURL : " + captchaURL);
      tools.putParamValue("isAuthServiceSelected", isAuthServiceSelected);
      tools.putParamValue("aliasurl", aliasurl);
      tools.putParamValue("baseURL", baseURL);
      tools.putParamValue("captchaURL", captchaURL);
      tools.putParamValue("TenantName", requestorPage.getString("pzTenantName"));
    }
    else
    {
      // When the requestor page is missing, none of the output parameters are set, and the method
      // logs and then throws PRRuntimeException.
      oLog.error("tools or requestor page is null");
      throw new PRRuntimeException("tools or requestor page is null");
    }
  }

  private static String verifyAndCorrectHttpsSchemeInResourcepath(String resourcePath, String baseURL)
  {
    StringBuilder builder = StringBuilderFactory.acquire();
    if (resourcePath != null && resourcePath.startsWith("http:") && baseURL != null && baseURL.startsWith("https"))
    {
      builder.append("https");
      builder.append(resourcePath.substring(4));

      return builder.toString();
    }

    return resourcePath;
  }

  /**
   * Puts the login link URL and the localized link message for the active
   * auth service alias into the parameter page.
   *
   * @param tools
   */
  public static void localizedAliasLinks(final PublicAPI tools)
  {
    // tools must be a StreamBuilderToolKit, or the cast fails. The alias comes from
    // pyAuthServiceAlias on the active page, which is the row currently being rendered.
    String name = ((StreamBuilderToolKit)tools).getActive().getProperty(".pyAuthServiceAlias").getStringValue();
    String resourcePath = tools.getParamValue("resourcePath");
    String url;
    if (StringUtils.isBlank(resourcePath))
    {
      ClipboardPage requestorPage = tools.findPage("pxRequestor");
      resourcePath = StringUtils.urlCrossScriptingFilter(requestorPage.getString("pxReqContextURI"));
      String servletName = requestorPage.getString("pxReqServletNameReal");
      if (!resourcePath.endsWith("/"))
      {
        resourcePath += "/";
      }
      resourcePath += servletName;
    }
    url = resourcePath + "/" + name;
    url = getTenantQualifiedAliasURL(tools, url);
    
    String queryString = tools.getParamValue("prevQueryString");
    if (StringUtils.isNotBlank(queryString))
    {
      url += "?" + queryString;
    }
    url = StringUtils.urlCrossScriptingFilter(url);

    // The link text is the localized "Login with" followed by a space and the localized alias, for
    // example "Login with Corp SSO".
    String message = tools.getLocalizedTextForParameterizedString(".pyCaption", "Login with");

    String localizedAlias = tools.getLocalizedTextForString(".pyCaption", name);

    message += " " + localizedAlias;

    oLog.debug("URL for " + name + " is -->" + url);

    tools.putParamValue("AuthServiceName", name);
    tools.putParamValue("AuthServiceURLMessage", message);
    tools.putParamValue("AuthServiceURL", url);
  }

  /**
   * This method determines if the OR divider label in the auth selector screen should be rendered.
   * It is rendered only when Platform Authentication is enabled and at least one other
   * non-anonymous auth service is available.
   *
   * @param tools
   * @return boolean flag to control divider label rendering
   */
  public static boolean displayORDividerLabelInAuthSelectorScreen(final PublicAPI tools)
  {
    ClipboardProperty resultsProp = tools.findPage("D_pzGetAuthServicesList").getProperty("pxResults");
    ClipboardPage authPage;
    int countOfDisplayAuthServices = 0;
    boolean isPlatformAuthenticationEnabled = false;

    int countOfEnabledAuthServices = resultsProp.size();
    // With zero or one service there is nothing to separate, so the method returns without
    // scanning. Anonymous entries are skipped when counting. For example, Anonymous, Platform
    // Authentication and X give true, while Anonymous and Platform Authentication alone give
    // false.
    if (countOfEnabledAuthServices <= 1) // at most one auth service
      return false;

    for(int pageIndex=1;pageIndex<=countOfEnabledAuthServices;pageIndex++)
    {
      authPage = resultsProp.getPageValue(pageIndex);
      // Anonymous auth service is skipped
      if (authPage.getString(".pyAuthenticationServiceType").equals("Anonymous"))
        continue;

      if (authPage.getString(".pyName").equalsIgnoreCase("Platform Authentication"))
        isPlatformAuthenticationEnabled = true;
      else
        countOfDisplayAuthServices += 1;
    }

    return (isPlatformAuthenticationEnabled && countOfDisplayAuthServices > 0);
  }

  public static void populateParamsForSAML(StringMap paramPage, String responseString) {

		// Each '&' piece is split at its first '=', so "a=b=c" yields name "a" and value "b=c".
		// Pieces with no '=' are skipped, and values are stored without URL-decoding.
		String[] params = responseString.split("&");
		for (String param:params) {
		    int index = param.indexOf("=");
		    if(index != -1) {
		    String name = param.substring(0, index);
		    String value = param.substring(index + 1);
		    paramPage.put(name, value);
		    }
		}
	}
}
