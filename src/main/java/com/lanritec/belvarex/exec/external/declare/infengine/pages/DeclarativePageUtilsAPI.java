/*
 * Adds data page utilities on top of the inherited ones. These build instance and display names
 * from parameters and add a tenant name. They also check tracing, fill rule reference keys and
 * read parameter pages. Others clear the cache, remove instances from the current node, and switch
 * new-generation pages on or off.
 */
package com.lanritec.belvarex.exec.external.declare.infengine.pages;

import com.lanritec.belvarex.priv.DeclarativePageUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.List;

public abstract interface DeclarativePageUtilsAPI extends DeclarativePageUtils
{
  public static final String VERSION = ModuleVersion.register("$Id: DeclarativePageUtilsAPI.java 103145 2014-09-02 09:52:44Z FinleyGrant $");

  public abstract void clearCache();

  public abstract String buildDPNameWithParamDetails(List aParamList, String aName, ParameterPage aParameterPage);

  public abstract String buildDPIName(DeclarativePageDefinition aDPDef, String aName, ParameterPage aParameterPage);

  /**
   * The tenant separator constant "!" is available for joining names with a tenant.
   */
  public abstract String appendTenantNameToDPIName(String aName);

  public abstract boolean isTraceEnabled(PRThread aThread, String aName, DeclarativePageDefinition aDPDef);

  public abstract String getDataPageDisplayName(DeclarativePageDefinition aDPDef, ParameterPage aParameterPage);

  public abstract void populateRuleReferenceKeysOfDeclarePage(StringMap aRuleKeys, String aName);

  public abstract ParameterPage getDPIParameterPage(ClipboardPage aPage);

  public abstract boolean removeAllDPInstancesFromCurrentNode(String aName, String aInsKey);

  /**
   * Both switches take a permission flag, the requestor and a reason, so enabling and disabling
   * are called the same way.
   */
  public abstract void enableNewGenPages(boolean aCheckPermission, IPRRequestor aRequestor, String aReason);

  public abstract void disableNewGenPages(boolean aCheckPermission, IPRRequestor aRequestor, String aReason);
}
