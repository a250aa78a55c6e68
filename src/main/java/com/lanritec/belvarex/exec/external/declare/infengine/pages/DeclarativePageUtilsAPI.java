package com.lanritec.belvarex.exec.external.declare.infengine.pages;

import com.lanritec.belvarex.priv.DeclarativePageUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.List;

/**
 * Utility operations for data page naming, tracing and cache control.
 */
public abstract interface DeclarativePageUtilsAPI extends DeclarativePageUtils
{
  public static final String VERSION = ModuleVersion.register("$Id: DeclarativePageUtilsAPI.java 103145 2014-09-02 09:52:44Z FinleyGrant $");

  public abstract void clearCache();

  /**
   * Builds a display-style name from the parameter list and values on the page.
   */
  public abstract String buildDPNameWithParamDetails(List paramList, String paramString, ParameterPage paramParameterPage);

  public abstract String buildDPIName(DeclarativePageDefinition paramDeclarativePageDefinition, String paramString, ParameterPage paramParameterPage);

  /**
   * Adds the tenant name using the "!" separator from DeclarativePageConstantsAPI.
   */
  public abstract String appendTenantNameToDPIName(String paramString);

  public abstract boolean isTraceEnabled(PRThread paramPRThread, String paramString, DeclarativePageDefinition paramDeclarativePageDefinition);

  public abstract String getDataPageDisplayName(DeclarativePageDefinition paramDeclarativePageDefinition, ParameterPage paramParameterPage);

  public abstract void populateRuleReferenceKeysOfDeclarePage(StringMap paramStringMap, String paramString);

  public abstract ParameterPage getDPIParameterPage(ClipboardPage paramClipboardPage);

  /**
   * Removes instances only on the current node; other nodes keep their copies.
   */
  public abstract boolean removeAllDPInstancesFromCurrentNode(String paramString1, String paramString2);

  /**
   * Enable and disable take the same arguments and should be used as a pair.
   */
  public abstract void enableNewGenPages(boolean paramBoolean, IPRRequestor paramIPRRequestor, String paramString);

  public abstract void disableNewGenPages(boolean paramBoolean, IPRRequestor paramIPRRequestor, String paramString);
}
