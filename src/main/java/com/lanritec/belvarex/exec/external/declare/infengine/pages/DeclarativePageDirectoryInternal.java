package com.lanritec.belvarex.exec.external.declare.infengine.pages;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/**
 * Internal operations for loading data pages and managing temporary pages during a load.
 */
public abstract interface DeclarativePageDirectoryInternal extends DeclarativePageDirectory
{
  public static final String VERSION = ModuleVersion.register("$Id: DeclarativePageDirectoryInternal.java 172197 2016-01-22 09:05:57Z FinleyGrant $");

  /**
   * Looks up an instance loaded asynchronously if one exists, without starting a load.
   */
  public abstract DeclarativePageInstance getAsyncDPIIfExists(IPRThread paramIPRThread, DeclarativePageDefinition paramDeclarativePageDefinition, String paramString1, ParameterPage paramParameterPage, String paramString2, boolean paramBoolean1, boolean paramBoolean2);

  /**
   * Runs the load activity and returns the resulting instance; the existing instance argument lets
   * the load replace it.
   */
  public abstract DeclarativePageInstance runLoadActivity(PRThread paramPRThread, DeclarativePageConstantsAPI.Scope paramScope, String paramString1, ParameterPage paramParameterPage, String paramString2, String paramString3, DeclarativePageDefinition paramDeclarativePageDefinition, DeclarativePageInstance paramDeclarativePageInstance, boolean paramBoolean);

  /**
   * Temporary pages put here should be removed with removeTempPage using the same name so they do
   * not linger.
   */
  public abstract ClipboardPage putTempPage(PRThread paramPRThread, ParameterPage paramParameterPage, DeclarativePageDefinition paramDeclarativePageDefinition, ClipboardPage paramClipboardPage, String paramString);

  public abstract ClipboardPage removeTempPage(PRThread paramPRThread, String paramString1, ClipboardPage paramClipboardPage, String paramString2);
}
