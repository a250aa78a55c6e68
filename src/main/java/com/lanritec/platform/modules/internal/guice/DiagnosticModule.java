/*
 * Wires diagnostics: a singleton Diagnostic, the event bus, the handler manager, and a
 * DiagnosticConfiguration. That configuration is built from the supplied Configuration when the
 * module is constructed, before any injector exists.
 */
package com.lanritec.platform.modules.internal.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.diagnostic.Diagnostic;
import com.lanritec.platform.diagnostic.DiagnosticImpl;
import com.lanritec.platform.diagnostic.EventHandlerManager;
import com.lanritec.platform.diagnostic.IEventHandlerManager;
import com.lanritec.platform.diagnostic.internal.DiagnosticConfiguration;
import com.lanritec.platform.diagnostic.internal.IEventBus;
import com.lanritec.platform.diagnostic.internal.LocalBuscheEventBus;
import com.lanritec.platform.environment.configuration.Configuration;

public class DiagnosticModule extends AbstractModule
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Built once in the constructor and bound as an instance, so every injection gets this same
   * object.
   */
  final DiagnosticConfiguration diagnosticConfig;


  public DiagnosticModule(Configuration config)
  {
    diagnosticConfig = new DiagnosticConfiguration(config);
  }


  @Override
  protected void configure()
  {
    bind(Diagnostic.class).to(DiagnosticImpl.class).in(Singleton.class);
    // No scope is set here for the event bus or the handler manager.
    bind(IEventBus.class).to(LocalBuscheEventBus.class);
    bind(IEventHandlerManager.class).to(EventHandlerManager.class);
    bind(DiagnosticConfiguration.class).toInstance(diagnosticConfig);
  }

}
