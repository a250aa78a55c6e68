/*
 * Binds the DatasetExecutor interface to its implementation; no scope is set here, so each
 * injection may receive a new executor.
 */
package com.lanritec.platform.modules.internal.guice;

import com.google.inject.AbstractModule;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.dataset.DatasetExecutor;
import com.lanritec.platform.dataset.internal.DatasetExecutorImpl;

public class DatasetExecutorModule extends AbstractModule
{
  private static final String VERSION = ModuleVersion.register("$Id:$");


  @Override
  protected void configure()
  {
    bind(DatasetExecutor.class).to(DatasetExecutorImpl.class);
  }
}
