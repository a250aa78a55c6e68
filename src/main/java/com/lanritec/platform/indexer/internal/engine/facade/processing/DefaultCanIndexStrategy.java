/*
 * Decides whether an entity is a processing candidate by passing its class name straight to the
 * injected ClassInfoFacade, whose shouldIndex answer is the whole decision.
 */
package com.lanritec.platform.indexer.internal.engine.facade.processing;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.infrastructure.facade.ClassInfoFacade;

import javax.inject.Inject;

public class DefaultCanIndexStrategy implements CanIndexStrategy {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final ClassInfoFacade classInfoFacade;

  @Inject
  public DefaultCanIndexStrategy(ClassInfoFacade classInfoFacade) {
    this.classInfoFacade = classInfoFacade;
  }

  @Override
  public boolean canIndex(String className) {
    return classInfoFacade.shouldIndex(className);
  }

}
