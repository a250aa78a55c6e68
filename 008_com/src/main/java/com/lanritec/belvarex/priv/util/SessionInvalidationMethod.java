package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Provides a mechanism for invalidating a user's session on the Pega platform, in all clustered nodes, in a 
 * custom way.
 */
public interface SessionInvalidationMethod
{
  /**
   * Version.  {@value}
   */
  public static final String VERSION = ModuleVersion.register("$Id: SessionInvalidationMethod.java 69724 2013-09-24 19:19:02Z DevAuthorG $");

  /**
   * Invalidate a session on all nodes in a cluster.
   * 
   * @param aRequest The current HttpServletRequest object.
   * @param aResponse The current HttpServletResponse object.
   */
  public void invalidateSession(HttpServletRequest aRequest, 
                                HttpServletResponse aResponse);
}
