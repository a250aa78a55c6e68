/*
 * Declares a localized application context that exposes its user specializations, looks up,
 * registers and deregisters personal editions tied to a personal RuleSet, and returns the
 * application context it is built on.
 */
package com.lanritec.belvarex.session.internal.authorization.context;

import com.lanritec.belvarex.exec.external.basic.UserSpecializations;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.authorization.IAuthorizationContext;

public interface LocalizedApplicationContext extends IContextInternal
{
  /**
   * Registers the module version string.
   */
  public static final String VERSION =
          ModuleVersion.register("$Id: LocalizedApplicationContext.java 172368 2016-01-23 17:47:32Z CaseyExample $");

  UserSpecializations getSpecializations();

  PersonalApplicationContext getPersonalEdition(String aPersonalRuleset);

  /**
   * Pairs with deregisterPersonalEdition, which removes an edition added here.
   */
  boolean registerPersonalEdition(PersonalApplicationContext aPersonalEdition);

  void deregisterPersonalEdition(PersonalApplicationContext aPersonalEdition);

  IAuthorizationContext getBuiltOnApplicationContext();


}
