/*
 * Gives application-server nodes the same scheduled executor as the web tier. The constructor only
 * passes the injected configuration to ScheduledExecutorWrapperService, which owns the thread pool
 * and its sizing.
 */
package com.lanritec.platform.executor.jobscheduler.scheduler.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.environment.configuration.Configuration;

import javax.inject.Inject;

/**
 * The scheduled service of a node whose modules start on an engine-tier (application server)
 * thread. The jobs run on the job scheduler's own pool of daemon threads, sized by
 * initialize/jobscheduler/threadpoolsize, as in the web tier: the class path holds no managed
 * executor API of an application server to hand them to.
 */
public class AppserverAsyncWrapperService extends ScheduledExecutorWrapperService
{
  private static final String VERSION = ModuleVersion.register( "$Id:$" );

  /**
   * Injection supplies the configuration, and nothing here changes how the parent builds its pool.
   */
  @Inject
  public AppserverAsyncWrapperService( Configuration configuration )
  {
    super( configuration );
  }
}
