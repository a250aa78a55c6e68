/*
 * Appends the application part of a URL being built in the shared URLData, then either hands that
 * URLData on to an AccessGroupComponent or builds the URL right away. Each entry point picks an
 * application name: the given one, the current request's alias, or the current application's rule
 * name. aliasFor resolves that name through the alias cache of the requestor's tenant. A null from
 * aliasFor is still passed to appendAliasComponent, so what is appended then is up to URLData.
 * This step follows ServletComponent, which has already appended the servlet or recorded an
 * authentication alias.
 */
package com.lanritec.platform.web.internal.url.builder;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.session.url.PegaURLBuilder.IAccessGroupComponent;
import com.lanritec.belvarex.pub.session.url.PegaURLBuilder.IApplicationAliasComponent;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.web.application.AppAliasInfo;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Application step of the URL builder: appends "app/&lt;alias&gt;" (and the authentication alias,
 * if one was chosen) for the application, taken from the application alias cache.
 */
public class ApplicationAliasComponent implements IApplicationAliasComponent {

  public static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper("URLBuilderLogger");

  /**
   * Builder state shared with the servlet step before this one and the access group step after it;
   * every step appends to this same object.
   */
  private final URLData mData;

  private final PRSessionProviderForModules mSessionProvider;

  public ApplicationAliasComponent(URLData aData, PRSessionProviderForModules aSessionProvider) {
    mData = aData;
    mSessionProvider = aSessionProvider;
  }

  /**
   * The alias cache holds one alias per application name; every version of an application shares
   * it, so the version does not change the URL.
   */
  @Override
  public IAccessGroupComponent withApplication(String applicationName, String applicationVersion) {
    mData.appendAliasComponent(aliasFor(applicationName, false));
    return new AccessGroupComponent(mData);
  }

  /**
   * Uses the alias of the current request; without one, the alias of the current application.
   */
  @Override
  public IAccessGroupComponent currentApplication() {
    // The request's alias is used as it is, even if it names another application than the
    // application page; only a blank value (null, empty or whitespace) falls through to the cache
    // lookup.
    String alias = mData.getRequestorPage().getString("pxReqAppAliasName");
    if (StringUtils.isBlank(alias)) {
      alias = aliasFor(currentApplicationName(), false);
    }
    mData.appendAliasComponent(alias);
    return new AccessGroupComponent(mData);
  }

  /**
   * Uses the identifier the alias cache derives from the current application's name, which is
   * unique per application even when no alias is defined.
   */
  @Override
  public IAccessGroupComponent currentApplicationWithUniqueId() {
    mData.appendAliasComponent(aliasFor(currentApplicationName(), true));
    return new AccessGroupComponent(mData);
  }

  @Override
  public String build() {
    // Adds the authentication alias recorded by ServletComponent.withAuthenticationAlias before
    // the URL is assembled, so it comes after any application alias already appended.
    mData.addAuthAlias();
    return mData.buildURL();
  }

  private String currentApplicationName() {
    ClipboardPage application = mData.getApplicationPage();
    // Null when there is no application page; aliasFor then returns null without touching the
    // cache.
    return application != null ? application.getString("pyRuleName") : null;
  }

  /**
   * Looks the application up in the alias cache of the requestor's tenant. With aDerived, the
   * identifier derived from the name is wanted, which the cache keeps under the name itself.
   */
  private String aliasFor(String aApplicationName, boolean aDerived) {
    // Blank names return at once, so neither the tenant lookup nor the cache call is made for
    // them.
    if (StringUtils.isBlank(aApplicationName)) {
      return null;
    }
    String tenantName = mData.getRequestor().getTenantIdentifier().getTenantName();
    Optional<AppAliasInfo> info = PRModulesProvider.get().getWeb().getAppAliasCache().getAliasInfo(tenantName,
        aApplicationName);
    if (!info.isPresent()) {
      oLog.debug("No alias found for application " + aApplicationName + "; no alias added to the URL.");
      return null;
    }
    // With aDerived, the entry's application name must equal the requested one, ignoring case; for
    // "Sales", an entry named "sales" passes, and an entry with any other name yields null.
    if (aDerived && !info.get().getApplicationName().equalsIgnoreCase(aApplicationName)) {
      return null;
    }
    return info.get().getAliasName();
  }
}
