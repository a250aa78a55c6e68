/*
 * Checks data page instances for readiness and freshness against their definition, thread, scope
 * and name. It also tells whether a name is a data page name. checkFreshnessAgainstDefinition
 * answers with an instance rather than a boolean.
 */
package com.lanritec.belvarex.exec.external.declare.infengine.pages;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

public abstract interface DeclarativePageDirectory
{
  public static final String VERSION = ModuleVersion.register("$Id: DeclarativePageDirectory.java 126161 2015-03-02 05:48:52Z EmeryFoster $");
  /**
   * The literal text "(null/empty)".
   */
  public static final String EMPTY_PARAMETER_VALUE_FOR_PXDPPARAMETERS = "(null/empty)";

  public abstract boolean isDeclarePageReady(DeclarativePageDefinition aDPDef, DeclarativePageInstanceContainer aDirectory, ParameterPage aParameterPage, boolean aOnlyIfAsyncPage);

  public abstract boolean isDataPageName(String aDataPageName);

  public abstract boolean isDeclarePageFresh(DeclarativePageInstance aOriginalDPI, PRThread aThread, DeclarativePageConstantsAPI.Scope aScope, String aPageName, boolean allowReload, DeclarativePageDefinition aDef, boolean aFromAutoPopulate);

  /**
   * The same freshness check as the overload above, with an explicit parameter page added for
   * parameterized pages.
   */
  public abstract boolean isDeclarePageFresh(DeclarativePageInstance aOriginalDPI, PRThread aThread, DeclarativePageConstantsAPI.Scope aScope, String aPageName, boolean allowReload, DeclarativePageDefinition aDef, boolean aFromAutoPopulate, ParameterPage aParameterPage);

  public abstract DeclarativePageInstance checkFreshnessAgainstDefinition(DeclarativePageInstance aOriginalDPI, PRThread aThread, DeclarativePageConstantsAPI.Scope aScope, String aPageName, DeclarativePageDefinition def);
}
