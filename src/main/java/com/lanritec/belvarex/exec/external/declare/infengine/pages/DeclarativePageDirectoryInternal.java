/*
 * Extends the directory with the load path: finding an asynchronously loaded instance if one
 * exists, running a page's load activity to produce an instance, and putting or removing a
 * temporary clipboard page around that work.
 */
package com.lanritec.belvarex.exec.external.declare.infengine.pages;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

public abstract interface DeclarativePageDirectoryInternal extends DeclarativePageDirectory
{
  public static final String VERSION = ModuleVersion.register("$Id: DeclarativePageDirectoryInternal.java 172197 2016-01-22 09:05:57Z FinleyGrant $");

  public abstract DeclarativePageInstance getAsyncDPIIfExists(IPRThread aThread, DeclarativePageDefinition def, String aPageName, ParameterPage aParameterPage, String dpDisplayName, boolean traceEnabledForAsync, boolean aFromAutoPopulate);

  public abstract DeclarativePageInstance runLoadActivity(PRThread aThread, DeclarativePageConstantsAPI.Scope aScope, String aPageName, ParameterPage aParameterPage, String aDPNameInDirectory, String dpDisplayName, DeclarativePageDefinition aDPDef, DeclarativePageInstance dpi, boolean isTraceEnabled);

  /**
   * putTempPage and removeTempPage both take a thread and the filtered page name, so a page put
   * here can be removed by the same name.
   */
  public abstract ClipboardPage putTempPage(PRThread aThread, ParameterPage aParameterPage, DeclarativePageDefinition aDPDef, ClipboardPage declPage, String filteredPageName);

  public abstract ClipboardPage removeTempPage(PRThread aThread, String aPageName, ClipboardPage existingPage, String filteredPageName);
}
