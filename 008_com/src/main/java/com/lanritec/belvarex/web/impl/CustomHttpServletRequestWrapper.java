/*
 * Wraps an incoming servlet request so that cookies and sessions are scoped to the application
 * alias in the URL. getCookies and getHeaders("cookie") apply the same rule based on whether the
 * request URI contains "/app/". That rule strips COOKIE_MARKER from values and keeps, for each
 * name, either the marked or the unmarked copy. Each result is cached on the wrapper after the
 * first call. getSession hands back a CustomHttpSessionWrapper whose key is REST_SERVICE for REST
 * calls, or otherwise servletPath + "/" + alias, where the alias is parsed from the path info by
 * the platform's URL component processor.
 */
package com.lanritec.belvarex.web.impl;

import edu.emory.mathcs.backport.java.util.Collections;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.engineinterface.etier.engine.URLComponents;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.web.request.internal.URLComponentProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;

public class CustomHttpServletRequestWrapper extends HttpServletRequestWrapper
{
  private static final String URL_SEPERATOR = "/";
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Used as the alias segment when the path info yields no alias; CustomHttpSessionWrapper keeps
   * keys ending with it unprefixed.
   */
  public static final String NO_APP_ALIAS = "NoAppAlias";
  /**
   * Single session key shared by every REST call, whatever its path; the session wrapper gives
   * this key a fresh attribute map on each construction.
   */
  public static final String REST_SERVICE = "PRRestService";

  static LogHelper oLog = new LogHelper(CustomHttpServletRequestWrapper.class);

  private HttpServletRequest mRequest;
  private boolean mIsRestCall;
  /**
   * Filled on the first getCookies call that finds cookies; stays null, and is re-checked each
   * call, while the wrapped request has none.
   */
  private Cookie[] cachedCookies;
  private static String COOKIE_MARKER = "%7Bapp%7D";
  /**
   * Cached filtered Cookie header pieces, built on the first getHeaders("cookie") call.
   */
  private List<String> cookiesHeaders;

  public CustomHttpServletRequestWrapper(HttpServletRequest request, boolean isRestCall)
  {
    super(request);
    mRequest = request;
    mIsRestCall = isRestCall;
  }

  @Override
  public Cookie[] getCookies()
  {
    if(cachedCookies == null && mRequest.getCookies() != null)
    {
      // Filtering runs at most once per wrapper because it changes the values of the cookie
      // objects it is given through setValue.
      cachedCookies = filterStandardCookies(mRequest.getCookies(), mRequest.getRequestURI());
    }
    return cachedCookies;
  }

  Cookie[] filterStandardCookies(Cookie[] cookies, String reqPath)
  {
    // A URI containing "/app/" expects marked cookies; any other URI prefers unmarked ones.
    boolean expectingMarker = reqPath.contains("/app/");
    Map<String, Cookie> resultMap = new HashMap<>();
    // Example with a URI outside "/app/" and cookies "S=1<marker>" then "S=2": the first is
    // skipped because it is marked and unexpected, and the second is added. Under "/app/" with
    // "S=2" then "S=1<marker>", both are kept in turn and the marked one replaces the first. Names
    // in STANDARD_PEGA_COOKIES_WITH_APP_ALIAS_MARKER always take the else branch, so they are kept
    // only when their marker presence matches the URI.
    Arrays.stream(cookies).forEach(cookie -> {
      String value = cookie.getValue();
      boolean hasMarker = value.endsWith(COOKIE_MARKER);
      if(hasMarker)
      {
        // hasMarker is taken before stripping, so decisions use the raw value while the stored
        // cookie never ends with the marker.
        cookie.setValue(value.substring(0, value.length() - COOKIE_MARKER.length()));
      }
      if(!resultMap.containsKey(cookie.getName()) && !HttpHeaderManager.STANDARD_PEGA_COOKIES_WITH_APP_ALIAS_MARKER.contains(cookie.getName()))
      {
        if(expectingMarker || !hasMarker)
        {
          resultMap.put(cookie.getName(), cookie);
        }
      }
      else if(expectingMarker == hasMarker)
      {
        resultMap.put(cookie.getName(), cookie);
      }
    });
    // At most one cookie per name; HashMap order does not follow the request's cookie order.
    return resultMap.values().stream().toArray(Cookie[]::new);
  }

  @Override
  public HttpSession getSession(boolean aCreate)
  {
    // Null only when aCreate is false and no session exists yet.
    HttpSession currentSession =  mRequest.getSession(aCreate);
    if(currentSession == null)
    {
      if( oLog.isDebugEnabled())
      {
        oLog.debug("No Standard session associated with current request",mRequest.getRequestURI());
      }
      return null;
    }
    // Builds a new session wrapper on every call; its constructor may install an attribute map in
    // the session.
    return getWrapperSession(currentSession);
  }

  @Override
  public Enumeration getHeaders(String headerName)
  {
    Enumeration headerValues;
    if("cookie".equalsIgnoreCase(headerName))
    {
      boolean expectingMarker = mRequest.getRequestURI().contains("/app/");
      if (cookiesHeaders==null)
      {
        Enumeration originalHeaders = super.getHeaders(headerName);
        List<String> newHeaderList = new ArrayList<>();
        while (originalHeaders.hasMoreElements())
        {
          // Each header value is split on ";" into "name=value" pieces and run through the same
          // marker rule as filterStandardCookies.
          String headerValue = (String)originalHeaders.nextElement();
          String[] split = (null==headerValue? new String[0] :headerValue.trim().split(";"));
          for (String currentCookie: split)
          {
            currentCookie = currentCookie.trim();
            // Only the name is taken from this split; the kept piece is the whole trimmed text, so
            // a value that contains "=" stays intact.
            String[] splitCookieValue = currentCookie.split("=");
            String name = splitCookieValue[0].trim();
            boolean hasMarker = currentCookie.endsWith(COOKIE_MARKER);
            if (hasMarker)
            {
              currentCookie = currentCookie.substring(0, currentCookie.length() - COOKIE_MARKER.length());
            }
            // A cookie not yet in the list and not a standard Pega cookie is added, unless it
            // carries the marker while the URL does not expect one.
            // Otherwise, if its marker matches the URL, it replaces the previous cookie of that name.
            if(!newHeaderList.stream().anyMatch(header -> header.startsWith(name + "=")) && !HttpHeaderManager.STANDARD_PEGA_COOKIES_WITH_APP_ALIAS_MARKER.contains(name))
            {
              if(expectingMarker || !hasMarker)
              {
                newHeaderList.add(currentCookie);
              }
            }
            else if(expectingMarker == hasMarker)
            {
              // Drops every earlier piece with this name, marked or not, so the last matching
              // piece wins; matching on "name=" keeps a name such as "A" from removing "AB".
              removePreviousHeaderWithoutMarker(newHeaderList, name);
              newHeaderList.add(currentCookie);
            }
          }
        }
        cookiesHeaders = newHeaderList;
      }
      // Each call returns a new enumeration over the same cached list.
      headerValues = Collections.enumeration(cookiesHeaders);
    }
    else {
      headerValues = super.getHeaders(headerName);
    }
    return headerValues;
  }

  private void removePreviousHeaderWithoutMarker(List<String> newHeaderList, String name)
  {
    // Matches are collected first and removed afterwards, so the list is not changed while it is
    // being streamed.
    List<String> previousHeader = newHeaderList.stream().filter(header -> header.startsWith(name + "=")).collect(Collectors.toList());
    newHeaderList.removeAll(previousHeader);
  }

  @Override
  public HttpSession getSession()
  {
    return getSession(true);
  }

  private CustomHttpSessionWrapper getWrapperSession(HttpSession currentSession)
  {
    // REST calls ignore the servlet path and alias and all share the REST_SERVICE key.
    if(mIsRestCall)
    {
     return
       new CustomHttpSessionWrapper(REST_SERVICE, currentSession, mRequest);
    }
   else
    {
      return
        new CustomHttpSessionWrapper(buildSessionIdentifierKey(),currentSession,mRequest);
    }
  }

  /**
   * Method to Construct a key from servletPath and appAlias, which is then used to scope set of
   * associated attributes specific to the this key /
   * This is used as key when storing and retrieving attributes into session
   *
   * @return String which is used as the key when storing values into this session
   */
  protected String buildSessionIdentifierKey()
  {
     // Construct a appAliasKey with format servletPath/appAlias
    URLComponents components = populateAppAlias();
    // Example: servlet path "/PRServlet" with alias "myapp" gives "/PRServlet/myapp"; an empty or
    // null alias gives "/PRServlet/NoAppAlias".
    StringBuilder sessionIdentifierKey = new StringBuilder();
    sessionIdentifierKey.append(mRequest.getServletPath());
    sessionIdentifierKey.append(URL_SEPERATOR);
    sessionIdentifierKey.append(StringUtils.isEmpty(components.getApplicationAlias())
                                  ? NO_APP_ALIAS : components.getApplicationAlias());
    return sessionIdentifierKey.toString();
  }

  /**
   * Parses the request path info, from which the application alias is taken
   *
   * @return the URL components of the path info
   */
  private URLComponents populateAppAlias()
  {
    URLComponentProcessor urlComponentProcessor = getUrlComponentProcessor();
    return urlComponentProcessor.parsePathInfo(mRequest.getPathInfo());
  }

  /**
   * Get the URL component Processor of method call
   *
   * @return Instance of {@link URLComponentProcessor}
   */
  protected URLComponentProcessor getUrlComponentProcessor()
  {
    // Overridable, so a subclass can supply a different processor to buildSessionIdentifierKey.
    return PRModulesProvider.get().getWeb().getURLComponentProcessor();
  }
}
