/*
 * Creates daemon threads that all carry the same name. Before running its task, each thread
 * borrows a batch requestor for the default shared tenant from the session provider, gets or
 * creates that requestor's "STANDARD" thread, attaches an executable instance to it and puts it
 * into ThreadContainer. Once the task finishes or fails, the platform thread and then the
 * requestor are handed back to the provider. Checked exceptions from the task leave run as
 * unchecked ones.
 */
package com.lanritec.platform.serviceregistry.internal;

import com.google.common.base.Throwables;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.concurrent.ThreadFactory;

public class PrThreadFactory implements ThreadFactory {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final String name;
  private final PRSessionProviderForModules sessionProvider;

  public PrThreadFactory(String name, PRSessionProviderForModules sessionProvider) {

    this.name = name;
    this.sessionProvider = sessionProvider;
  }

  @Override
  public Thread newThread(Runnable r) {
    PrpcThread thread = new PrpcThread(sessionProvider, name, r);
    // Daemon threads do not keep the JVM running, so pools built on this factory do not hold up
    // exit.
    thread.setDaemon(true);
    return thread;
  }


  /**
   * The platform context is set up inside run, so it belongs to the thread that executes the task
   * and not to the thread that called newThread.
   */
  private final class PrpcThread extends Thread {

    private final PRSessionProviderForModules sessionProvider;
    private final Runnable runnable;

    private PrpcThread(PRSessionProviderForModules sessionProvider, String name, Runnable runnable) {
      super(name);
      this.sessionProvider = sessionProvider;
      this.runnable = runnable;
    }

    @Override
    public void run() {
      RequestDescriptor requestDescriptor = new RequestDescriptor(PRRequestor.RequestorType.BATCH, TenantIdentifier.oDefaultShared);
      IPRRequestor requestor = (IPRRequestor) sessionProvider.borrowRequestor(requestDescriptor);
      requestor.setDeleteTimeout(0);
      IPRThread thread = (IPRThread) requestor.getOrCreateThread("STANDARD", false, true);
      IExecutable tools = sessionProvider.getExecutableInstance(thread);
      thread.updateContext(tools);
      ThreadContainer.put(thread);
      try {
        runnable.run();
      } catch (Exception e) {
        // Throwables.propagate rethrows runtime exceptions as they are and wraps checked ones in a
        // RuntimeException; Errors are not caught here, but finally still runs for them.
        throw Throwables.propagate(e);
      } finally {
        // The platform thread is returned before the requestor it was obtained from.
        sessionProvider.returnThread(thread);
        sessionProvider.returnRequestor(requestor);
      }
    }
  }

}
