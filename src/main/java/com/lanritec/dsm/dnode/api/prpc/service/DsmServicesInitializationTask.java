/*
 * Startup task that bootstraps the ServiceManager inside a PRPC context, registered under the
 * INITIALIZE_DSM_SERVICES action. When an embedded environment is present and initialized,
 * bootstrap is skipped unless that environment holds Boolean.TRUE under the key checked in
 * shouldInitialize.
 */
package com.lanritec.dsm.dnode.api.prpc.service;

import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.dsm.dnode.util.PrpcRunnable;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.context.embedded.EmbeddedEnvironment;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.async.IStartupTask;
import com.lanritec.belvarex.session.internal.async.startup.StartupTask;

public class DsmServicesInitializationTask extends StartupTask {

  private static final LogHelper log = new LogHelper(DsmServicesInitializationTask.class);

  public DsmServicesInitializationTask() {
    mAction = IStartupTask.ACTION.INITIALIZE_DSM_SERVICES;
  }

  @Override
  public void runTask() {
    log.infoForced("Initializing DSM services...");

    if (!shouldInitialize()) {
      log.infoForced("Will not perform DSM service initialization in embedded mode");
      return;
    }

    // bootstrap needs the PublicAPI tools, which are supplied only inside this PRPC context.
    ServiceHelper.executeInPrpcContext(new PrpcRunnable<Void>() {
      @Override
      public Void run(PublicAPI tools) {
        ServiceManager.getInstance().bootstrap(tools);
        return null;
      }
    });

    log.infoForced("DSM services initialized successfully");
  }

  private boolean shouldInitialize() {
    EmbeddedEnvironment embedded = EmbeddedEnvironment.getInstance();
    // Outside an initialized embedded environment, initialization always proceeds.
    if (embedded != null && embedded.isInitialized()) {
      // A missing entry or any value other than Boolean.TRUE returns false, so bootstrap is
      // skipped.
      return Boolean.TRUE.equals(embedded.getEnvironmentObject("com.lanritec.embedded.init.junit"));
    }
    return true;
  }

}
