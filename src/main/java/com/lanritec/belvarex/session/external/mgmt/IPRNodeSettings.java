/*
 * Holds one node setting, read once when the interface is initialized.
 */
package com.lanritec.belvarex.session.external.mgmt;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;

public abstract interface IPRNodeSettings
{
  public static final String VERSION = ModuleVersion.register("$Id: IPRNode.java 205507 2016-07-27 11:31:42Z JordanHayes $");
  /**
   * The value is read from the engine settings at initialization/persistrequestor, with OnTimeout
   * as the second argument. It is fixed at interface initialization, so later setting changes are
   * not seen here.
   */
  public static final String oPassivationSetting = PREngineProvider.getExec().getSettings().getSetting("initialization/persistrequestor","OnTimeout");
  }
