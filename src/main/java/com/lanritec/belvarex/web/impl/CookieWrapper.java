/*
 * Produces Set-Cookie output for one cookie, either from its separate parts or from a raw
 * Set-Cookie header string. The static settings from init and setSameSiteAttributeValue (secure,
 * HttpOnly, SameSite, cloud flag, encoded marker) are shared by all instances. They should be set
 * before cookies are built, because the marker is encoded only in init. When the current path
 * contains "/app/", the constructors append the encoded marker to the value. addCookieToResponse
 * writes the cookie once, or once for each path on a redirect to a different path. Equality and
 * hashing depend only on name and current path.
 */
package com.lanritec.belvarex.web.impl;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.SessionCookieHandler;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class CookieWrapper
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  
  static boolean gSetSecureCookie = false;
  private static boolean gHttpOnly = false;
  /**
   * Blank means no SameSite attribute is written.
   */
  private static String gSameSiteAttributeValue = "";
  private static final String PR_RULES_COOKIE = "Pega-RULES";
  private static boolean gIsPegaCloud = false;
  private static final LogHelper oLog = new LogHelper(CookieWrapper.class);
  /**
   * Stays empty until init runs, so markers appended before then add nothing.
   */
  private static String encodedCookieMarker = "";

  String name;
  SessionCookieHandler sessionCookieHandler;
  String value;
  Integer maxAge;
  String comment;
  /**
   * True for the part-based constructors; false for the raw-header constructor, whose header is
   * then written unchanged.
   */
  boolean buildFromValues;
  
  /** The value for the Cookie header for the cookie */
  String mCookieHeader;

  /** Sets up the initial values for the cookies */
  public static void init(boolean aSetSecureCookie,
                          boolean aHttpOnly)
  {
    gSetSecureCookie = aSetSecureCookie;
    gHttpOnly = aHttpOnly;
    encodeCookieMarker();
  }

  private static void encodeCookieMarker()
  {
    try
    {
      // The UTF-8 charset is always supported by the platform, so the catch is not reached in
      // practice.
      encodedCookieMarker = URLEncoder.encode("{app}", StandardCharsets.UTF_8.name());
    }
    catch(UnsupportedEncodingException e)
    {
      oLog.debug("Could not encode cookie marker");
    }
  }

  /** Creates a cookie whose max age is derived from its name and value.
   * @param aValue
   * @param comment
   * @param aSessionCookieHandler
   * @param aName */
  public CookieWrapper(String aName, String aValue, SessionCookieHandler aSessionCookieHandler, String comment)
  {
    // The delegated constructor has already run populateCookieValueWithMarker; only maxAge is
    // replaced afterwards.
    this(aName, aValue, aSessionCookieHandler, -1, comment);
    this.maxAge = getMaxAge(aName, aValue);
  }

  /**
   * Returns 0, which deletes the cookie in the browser, only for the PR rules cookie with value
   * "none"; otherwise it returns -1, which appendCookieHeaders treats as "no Max-Age".
   */
  private int getMaxAge(String aName, String aValue)
  {
    // set default max age
    int maxAge = -1;

    // Check for logout cases (PR_RULES)
    if (aName.equals("Pega-RULES"))
    {
      // logout request
      if ("none".equals(aValue))
      {
        // set max age to 0
        maxAge = 0;
      }
    }
    return maxAge;
  }

  public CookieWrapper(String aName, String aValue, SessionCookieHandler aSessionCookieHandler, Integer aMaxAge, String aComment)
  {
    this.name = aName;
    this.value = aValue;
    this.sessionCookieHandler = aSessionCookieHandler;
    this.comment = aComment;
    this.maxAge = aMaxAge;
    this.buildFromValues = true;
    // Must run after sessionCookieHandler is set, because the marker decision reads the current
    // path.
    populateCookieValueWithMarker();
  }

  public CookieWrapper(String aCookieHeader)
  {
    // Example "ID=abc; Path=/x/app/y; HttpOnly" gives name "ID", value "abc" and current path
    // "/x/app/y". A first part such as "A=b=c" splits into three pieces, so neither name nor value
    // is set.
    String[] cookieParts = aCookieHeader.split(";");
    String[] cookieNameAndValue = cookieParts[0].split("=");
    if (cookieNameAndValue.length == 1)
    {
      this.name = cookieNameAndValue[0].trim();
    }
    else if (cookieNameAndValue.length == 2)
    {
      this.name = cookieNameAndValue[0].trim();
      this.value = cookieNameAndValue[1].trim();
    }

    for (int i = 1; i < cookieParts.length; i++)
    {
      String[] keyValuePair = cookieParts[i].split("=");
      // Keys are lower-cased, so "Path" and "PATH" both match; every other attribute is ignored.
      String key = keyValuePair[0].trim().toLowerCase();
      switch (key)
      {
      case "path":
        String currentPath = keyValuePair.length == 2 ? keyValuePair[1] : "";
        this.sessionCookieHandler = new SessionCookieHandler(currentPath, null);
        break;
      default:
        break;
      }
    }
    // The marker changes only the value field; mCookieHeader keeps the raw text, and that text is
    // what addToResponse writes.
    populateCookieValueWithMarker();
    this.buildFromValues = false;
    mCookieHeader = aCookieHeader;
  }

  /**
   * @return the name
   */
  public String getName()
  {
    return name;
  }

  /**
   * @return the current cookie path, or null if there is no cookie handler
   */
  public String getCurrentPath()
  {
    if (sessionCookieHandler == null)
    {
      return null;
    }
    return sessionCookieHandler.getCurrentCookiePath();
  }

  public String getNewPath()
  {
    if (sessionCookieHandler == null) {
      return null;
    }
    return sessionCookieHandler.getNewCookiePath();
  }

  /**
   * @return the value
   */
  protected String getValue()
  {
    return value;
  }

  private void populateCookieValueWithMarker() {
    // Nothing is appended when there is no handler, no current path, or no value.
    if (getCurrentPath() == null || value == null) {
      return;
    }
    if (getCurrentPath().contains("/app/")) {
      value = appendMarkerToCookie(value);
    }
  }

  private String appendMarkerToCookie(String useId)
  {
    useId = useId.concat(encodedCookieMarker);
    return useId;
  }

  @Override
  public boolean equals(Object obj)
  {
    if(null == obj || !(obj instanceof CookieWrapper))
    {
      return false;
    }

    if(this == obj)
    {
      return true;
    }

    CookieWrapper wrapper = (CookieWrapper)obj;

    // The value is not compared, so two wrappers for the same name and path are equal even when
    // their values differ.
    return Objects.equals(wrapper.getName(), getName()) &&
           Objects.equals(wrapper.getCurrentPath(), getCurrentPath());
  }

  @Override
  public int hashCode()
  {
    if(getName() == null && getCurrentPath() == null)
    {
      return super.hashCode();
    }

    if (getName() == null)
    {
      return getCurrentPath().hashCode();
    }
    else if(getCurrentPath() == null)
    {
      return getName().hashCode();
    }

    // Hashes the concatenation, for example "ID" + "/p" gives "ID/p", which matches equals on name
    // and path.
    return (getName()+getCurrentPath()).hashCode();
  }

  public void addCookieToResponse(HttpServletResponse aResp)
  {
    // Requires sessionCookieHandler to be non-null. Example: a redirect from current path "/a/" to
    // new path "/b/" writes two cookies; the same path, or no redirect, writes one.
    String currentCookiePath = sessionCookieHandler.getCurrentCookiePath();
    // For a redirect to a different path, add the cookie for both the current and the new path.
    if(sessionCookieHandler.isRedirectRequest() && currentCookiePath != null && !currentCookiePath.equals(sessionCookieHandler.getNewCookiePath()))
    {
        addToResponse(aResp, currentCookiePath);
        addToResponse(aResp, sessionCookieHandler.getNewCookiePath());
    }
    else
    {
      addToResponse(aResp, currentCookiePath);
    }
  }

  private boolean shouldSetSameSiteCookieAttribute(String name)
  {
    // SameSite is set only for the PR rules cookie, and only when a non-blank value is configured.
    return StringUtils.isNotBlank(gSameSiteAttributeValue) && name.equals(PR_RULES_COOKIE);
  }

  void addToResponse(HttpServletResponse aResp, String aCookiePath)
  {
    if(!buildFromValues)
    {
      // The raw header ignores aCookiePath, so on a redirect the identical header is added twice.
      aResp.addHeader("SET-COOKIE", mCookieHeader);
    }
    else
    {
      if (!gHttpOnly && !shouldSetSameSiteCookieAttribute(name))
      {
        // The servlet Cookie API is used only when neither HttpOnly nor SameSite has to be
        // written.
        Cookie c = new Cookie(name, value);
        c.setPath(aCookiePath);
        if (maxAge != null)
        {
          c.setMaxAge(maxAge);
        }
        c.setComment(comment);
        c.setSecure(gSetSecureCookie);
        aResp.addCookie(c);
      }
      else
      {
        // On Pega Cloud, quote the pre-authentication 'Pega-RULES' cookie value when SameSite is set
        value = shouldSetSameSiteCookieAttribute(name) && gIsPegaCloud && isBelvaRexPreAuthCookie() ? StringUtils.quote(value) : value;

        // Example with value "v", path "/p", max age 0, secure and HttpOnly on, and SameSite
        // "Lax": "NAME=v; Path=/p; Max-Age=0; Secure; HttpOnly; SameSite=Lax;".
        StringBuilder b = appendCookieHeaders(aCookiePath);
        b.append(gHttpOnly ? "HttpOnly; " : "");
        b.append(shouldSetSameSiteCookieAttribute(name) ? "SameSite=" + getSameSiteAttributeValue() + ";" : "");
        aResp.addHeader("SET-COOKIE", b.toString());
      }
    }
  }

  private boolean isBelvaRexPreAuthCookie()
  {
    // Pre-authentication is recognised only by the "{atn}" prefix of the value, which must be
    // non-null here.
    return "Pega-RULES".equals(name) && value.startsWith("{atn}");
  }

  StringBuilder appendCookieHeaders(String aCookiePath)
  {
    StringBuilder b = new StringBuilder(name);
    b.append("=").append(value).append("; ");
    b.append("Path=").append(aCookiePath).append("; ");

    // A null maxAge and -1 both leave Max-Age out, which makes it a session cookie.
    if (maxAge != null && maxAge.intValue() != -1)
    {
      b.append("Max-Age=").append(maxAge).append("; ");
    }
    b.append(gSetSecureCookie ? "Secure; " : "");
    return b;
  }

  public static void setSameSiteAttributeValue(String value, boolean isPegaCloud)
  {
    // Static, so it affects every cookie written afterwards.
    gSameSiteAttributeValue = value;
    gIsPegaCloud = isPegaCloud;
  }

  public static String getSameSiteAttributeValue()
  {
    // A SameSite of None without the global secure setting becomes "None;Secure", so the header
    // ends "SameSite=None;Secure;".
    if("None".equalsIgnoreCase(gSameSiteAttributeValue) && !gSetSecureCookie)
    {
      return gSameSiteAttributeValue + ";Secure";
    }
    return gSameSiteAttributeValue;
  }
}
