/*
 * Sends a cookie whose Set-Cookie header always ends with the HttpOnly attribute, building the
 * rest of the header text through the base class's appendCookieHeaders.
 */
package com.lanritec.belvarex.web.impl;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.SessionCookieHandler;

import javax.servlet.http.HttpServletResponse;

/**
 * Wraps a cookie that is always sent with the HttpOnly flag.
 */
public
class PegaAATCookieWrapper
  extends CookieWrapper
{
  static private final String VERSION = ModuleVersion.register("$Id:$");

  public PegaAATCookieWrapper(String aName,
                                String aValueToken,
                                SessionCookieHandler aSessionDataHandler, String aComment)
  {
	  super(aName,aValueToken,aSessionDataHandler,aComment);
  }

  void addToResponse(HttpServletResponse aResp, String aCookiePath)
  {
    StringBuilder b;

    b = appendCookieHeaders(aCookiePath);
    b.append("HttpOnly");
    
    // addHeader is used rather than setHeader, so each cookie gets its own header alongside any
    // already on the response.
    aResp.addHeader("SET-COOKIE", b.toString());
  }

}   //  -- END CLASS -- PegaAATCookieWrapper
