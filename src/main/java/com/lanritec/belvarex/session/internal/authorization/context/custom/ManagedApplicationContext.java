/*
 * Declares an application context that is built on a parent IContextInternal and can be passivated
 * and later restored from a map of saved data. The custom and snapshot context interfaces both
 * extend it, and the factory picks their implementations.
 */
package com.lanritec.belvarex.session.internal.authorization.context.custom;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.LegacyConfigurationException;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.session.external.authorization.IAuthorizationContext;
import com.lanritec.belvarex.session.internal.authorization.context.IContextInternal;

import java.util.Map;

/**
 * The Interface for an application context derived from a parent context that can be passivated and restored.
 */
public interface ManagedApplicationContext extends IContextInternal
{
  /**
   * Interface fields are implicitly public static final, so this registration runs once, when the
   * constant is initialized.
   */
  static final String VERSION = ModuleVersion.register("$Id: ManagedApplicationContext.java 172368 2016-01-23 17:47:32Z devuser1 $");

  /**
   * Callers restoring a context must handle locale, legacy and invalid configuration failures.
   */
  void restorePassivatedData(PRThread prtHandle, Map passivatedData) throws InvalidLocaleException, LegacyConfigurationException, InvalidConfigurationException;
  IAuthorizationContext getBuiltOnApplicationContext();
  String getPersonalRuleSetName(); 
}
