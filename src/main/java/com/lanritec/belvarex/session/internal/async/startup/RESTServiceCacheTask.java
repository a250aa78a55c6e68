/*
 * Uses the integration engine to initialize the REST service cache with the running thread's
 * context, then calls ctorPRSAMLUtils with a null argument, logging at forced info level before
 * and after.
 */
package com.lanritec.belvarex.session.internal.async.startup;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.integration.engine.external.PRIntegrationEngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.async.IStartupTask;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/**
 * Loads the REST service URL template cache and sets up the SAML utilities.
 */
public class RESTServiceCacheTask extends StartupTask
{
  /**
   * Public logger created with IStartupTask rather than this class, so its lines share that
   * category.
   */
  public static final LogHelper oLog = new LogHelper(IStartupTask.class);

  public RESTServiceCacheTask()
  {
    mAction = IStartupTask.ACTION.LOAD_REST_SERVICE_CACHE;
  }

  public void runTask()
  {
    // The context is cast to IPRThread once and reused; a context of another type throws
    // ClassCastException before anything is logged.
    IPRThread prThread = (IPRThread) ThreadContainer.get();

    oLog.infoForced("load REST Service URL Template cache ..starting");
    ((PRIntegrationEngineProvider)PREngineProvider.getIntegrationEngine()).initRESTServiceCache(prThread);
    ((PRIntegrationEngineProvider)PREngineProvider.getIntegrationEngine()).ctorPRSAMLUtils(null);
    oLog.infoForced("load REST Service URL Template cache ..done");
  }
}
