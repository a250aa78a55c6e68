/*
 * Makes DeclarativeRulesCacheImpl the one DeclarativeRulesCache shared by the whole injector.
 */
package com.lanritec.platform.modules.internal.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.declarativecache.DeclarativeRulesCache;
import com.lanritec.platform.declarativecache.DeclarativeRulesCacheImpl;

public class DeclarativeCacheModule extends AbstractModule
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Override
  protected void configure()
  {
    // The singleton scope sits on the interface key, so all requests for DeclarativeRulesCache get
    // the same cache object.
    bind(DeclarativeRulesCache.class).to(DeclarativeRulesCacheImpl.class).in(Scopes.SINGLETON);
  }
}
