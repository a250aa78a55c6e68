/*
 * Hands out engine providers and context objects through instance methods. Each getter forwards to
 * a static accessor on PREngineProvider, ClipboardPageFactory or ThreadContainer, or builds a new
 * object. The class holds no state, and its methods are non-final instance methods, so any code
 * given a ProviderFactory can be given a subclass that returns other objects.
 */
package com.lanritec.belvarex.deploy.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.PRDataProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.deploy.external.PRDeployProvider;
import com.lanritec.belvarex.deploy.external.util.NodeShutdownUtil;
import com.lanritec.belvarex.exec.external.PRExecProvider;
import com.lanritec.belvarex.generation.external.PRGenProvider;
import com.lanritec.belvarex.integration.engine.external.PRIntegrationEngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.PRSessionProvider;

public class ProviderFactory
{

  private static final String VERSION            = ModuleVersion.register("$Id$");

  public PRSessionProvider getSessionProvider()
  {
    return PREngineProvider.getSession();
  }

  public PRDeployProvider getDeploymentProvider()
  {
    return PREngineProvider.getDeploy();
  }

  public PRDataProvider getDataProvider()
  {
    return PREngineProvider.getData();
  }

  public PRGenProvider getGenProvider()
  {
    return PREngineProvider.getGen();
  }

  public NodeShutdownUtil getShutDownUtil()
  {
    // Builds a new NodeShutdownUtil on every call, so two calls never share an instance.
    return new NodeShutdownUtil();
  }

  public ClipboardPage getClipboardPage()
  {
    // Each call goes through ClipboardPageFactory.acquire, so callers must not assume two calls
    // return the same page.
    return ClipboardPageFactory.acquire();
  }

  public PRExecProvider getExecProvider()
  {
    return PREngineProvider.getExec();
  }

  public PRThread getThreadFromContainer()
  {
    return ThreadContainer.get();
  }

  public PRIntegrationEngineProvider getIntegrationEngineProvider()
  {
    // PREngineProvider.getIntegrationEngine is cast down here; if it returns an object of another
    // type, this throws ClassCastException.
    return (PRIntegrationEngineProvider) PREngineProvider.getIntegrationEngine();
  }

}
