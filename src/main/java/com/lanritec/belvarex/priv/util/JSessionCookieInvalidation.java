package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Performing actual destruction of the session we attempt to delete the cookies containing the
 * session ID of the service session, using various possible paths to ensure web server
 * compatibility
 */
public class JSessionCookieInvalidation implements SessionInvalidationMethod
{
   public static final String VERSION = ModuleVersion.register( "$Id: JSessionCookieInvalidation.java 0 2019-10-10 14:59:52Z - $" );


   @Override
   public void invalidateSession(HttpServletRequest request, HttpServletResponse response)
   {
      // The context path is empty for the root application, and in that case the "/" variant below
      // covers it.
      String cookiePath = request.getContextPath();
      Cookie ckEntry = createClearJSESSIONIDCookie(cookiePath);
      response.addCookie(ckEntry);
      // Paths are tried both with and without a trailing slash, because a cookie's path must match
      // exactly to be replaced; for example, "/prweb" also sends "/prweb/".
      if (!cookiePath.endsWith("/"))
      {
         ckEntry = createClearJSESSIONIDCookie(cookiePath + '/');
         response.addCookie(ckEntry);
      }

      // A root-path copy is also cleared unless the context path is itself "/", in which case that
      // cookie was already sent.
      if (!cookiePath.equals("/"))
      {
         ckEntry = createClearJSESSIONIDCookie("/");
         response.addCookie(ckEntry);
      }
   }


   private static Cookie createClearJSESSIONIDCookie(String cookiePath)
   {
      Cookie ckEntry = new Cookie("JSESSIONID", "");
      // A max age of 0 with an empty value tells the browser to delete the cookie at once.
      ckEntry.setMaxAge(0);
      ckEntry.setPath(cookiePath);
      return ckEntry;
   }

}
