/*
 * Servlet step of the builder chain: writes the servlet segment into the shared URLData, or
 * records an authentication alias there. It then returns an ApplicationAliasComponent over the
 * same data and session provider, so the application step continues where this one stopped.
 */
package com.lanritec.platform.web.internal.url.builder;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.session.url.PegaURLBuilder.IApplicationAliasComponent;
import com.lanritec.belvarex.pub.session.url.PegaURLBuilder.IServletComponent;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;

/**
 * Servlet step of the URL builder: appends the servlet name after the base URL, or records an
 * authentication alias in its place.
 */
public class ServletComponent implements IServletComponent {

  public static final String VERSION = ModuleVersion.register("$Id:$");

  private final URLData mData;

  private final PRSessionProviderForModules mSessionProvider;

  public ServletComponent(URLData aData, PRSessionProviderForModules aSessionProvider) {
    mData = aData;
    mSessionProvider = aSessionProvider;
  }

  /**
   * Uses the servlet the current request came through.
   */
  @Override
  public IApplicationAliasComponent currentServlet() {
    // Reads the servlet name stored on the requestor page for the current request; a missing value
    // is passed unchanged to appendURLComponent.
    return withServlet(mData.getRequestorPage().getString("pxReqServletName"));
  }

  @Override
  public IApplicationAliasComponent withServlet(String servletName) {
    mData.appendURLComponent(servletName);
    // The same URLData instance goes forward, so the next step sees the segment just appended.
    return new ApplicationAliasComponent(mData, mSessionProvider);
  }

  /**
   * An authentication alias takes the servlet's place; it is appended after the application
   * alias (see {@link URLData#appendAliasComponent(String)}).
   */
  @Override
  public IApplicationAliasComponent withAuthenticationAlias(String authenticationAlias) {
    // Nothing is appended here; the recorded name is added later, when
    // ApplicationAliasComponent.build calls addAuthAlias.
    mData.setmAuthAliasName(authenticationAlias);
    return new ApplicationAliasComponent(mData, mSessionProvider);
  }
}
