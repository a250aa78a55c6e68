/*
 * Supplies a PublicAPI handle for the current thread, wrapped in an AutoCloseable. If the thread
 * already has a PublicAPI, it is used as is and closing does nothing. Otherwise the session
 * provider creates an initial executable for the thread, and close pops it. Using the result in
 * try-with-resources pops that executable when the block ends.
 */
package com.lanritec.platform.executor.internal.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.function.Supplier;

/**
 * Allows you to get the Tools (top of Executable Stack into IExecutable) from PRThread to do the safe operations on PRThread.
 * <p>
 */
public class SafeApiSupplier implements Supplier<SafeApiSupplier.SafeApi> {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Asked on each get call, so the result follows whichever thread the supplier returns at that
   * moment.
   */
  private Supplier<PRThread> threadSupplier;

  private PRSessionProviderForModules sessionProvider;

  public SafeApiSupplier(Supplier<PRThread> threadSupplier, PRSessionProviderForModules sessionProvider) {
    this.threadSupplier = threadSupplier;
    this.sessionProvider = sessionProvider;
  }

  @Override
  public SafeApi get() {
    PRThread thread = threadSupplier.get();
    if (thread == null) {
      // Without a thread no PublicAPI can be found, so this fails fast with a runtime exception.
      throw new PRRuntimeException("Method should be called in PRThread context");
    }
    PublicAPI tools = thread.getPublicAPI();
    if ( tools != null) {
      return new SafeApi(tools, false);
    }
    // True marks that this SafeApi owns the executable and must pop it on close.
    return new SafeApi(sessionProvider.getInitialExecutable((IPRThread) thread), true);
  }

  /**
   * SafeApi.
   */
  public class SafeApi implements AutoCloseable {
    PublicAPI tools;

    private boolean executableInitialized;

    SafeApi(PublicAPI tools, boolean executableInitialized) {
      this.tools = tools;
      this.executableInitialized = executableInitialized;
    }

    public PublicAPI getTools() {
      return tools;
    }

    @Override
    public void close() {
      // Only an executable obtained from getInitialExecutable is popped; a PublicAPI already on
      // the thread is left in place.
      if (executableInitialized) {
        ((IExecutable) tools).pop();
      }
    }
  }
}
