/*
 * Declares the operations for turning path info and URLs into URLComponents, building several
 * kinds of URL strings back from them, and trimming application aliases from URLs and servlet
 * names.
 */
package com.lanritec.platform.web.request.internal;

import com.lanritec.belvarex.session.external.engineinterface.etier.engine.URLComponents;

public abstract interface URLComponentProcessor
{
  public static final String VERSION = "$Id:$";

  public abstract URLComponents parsePathInfo(String pathInfo);

  /**
   * Takes an existing URLComponents and returns void, whereas parsePathInfo returns a new object.
   */
  public abstract void populatePathInfoComponents(URLComponents components, String pathInfo);

  public abstract String formatPathContext(String pathContext);

  public abstract URLComponents parseURL(String url);

  public abstract String buildWithBaseURL(URLComponents components);

  public abstract String buildURLWithBaseComponents(URLComponents components);

  public abstract String buildSimpleURL(URLComponents components);

  public abstract String constructPushServerServletPath(String aServletName, String aAppAlias, String aPushServerCSRFToken);

  public abstract String trimApplicationAlias(String url);

  public abstract String trimAppAliasFromServletNameReal(String servletName);

  public abstract String fetchIdentifierFromMashupAlias(String mashupAlias);
}
