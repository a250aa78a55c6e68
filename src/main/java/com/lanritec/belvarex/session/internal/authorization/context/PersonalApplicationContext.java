package com.lanritec.belvarex.session.internal.authorization.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.authorization.IAuthorizationContext;

/**
 * Application context that adds one personal ruleset on top of a localized application context.
 */
public interface PersonalApplicationContext extends com.lanritec.belvarex.session.internal.authorization.context.IContextInternal
{
  final String VERSION = ModuleVersion.register("$Id: PersonalApplicationContext.java 172368 2016-01-23 17:47:32Z builduser $");

  /**
   * Returns the personal rule set name associated with this personal
   * application context.
   * 
   * @return rule set name of personal ruleset
   */
  public String getPersonalRuleSetName();

  /**
   * Returns the application context this personal application context is
   * built on.
   * 
   * @return built on application context
   */
  public IAuthorizationContext getBuiltOnApplicationContext();
}
