/*
 * Each call finds the engine thread bound to the calling Java thread through ThreadContainer and
 * forwards to that thread's requestor; the single instance holds no state.
 */
package com.lanritec.belvarex.session.internal.async;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.session.external.async.IRequestorUtils;

/**
 * Requestor services of the platform's modules, carried out through the requestor of the thread
 * that calls them.
 */
public class RequestorUtilsImpl implements IRequestorUtils
{
  private static final String VERSION = ModuleVersion.register("$Id: RequestorUtilsImpl.java $");

  /**
   * Created eagerly with the class; the private constructor makes this the only instance.
   */
  private static final RequestorUtilsImpl gInstance = new RequestorUtilsImpl();

  public static RequestorUtilsImpl getInstance()
  {
    return gInstance;
  }

  private RequestorUtilsImpl()
  {
  }

  public void queueBatchActivity(String aClassName, String aActivityName, ParameterPage aParameters)
  {
    currentThread().getRequestor().queueBatchActivity(aClassName, aActivityName, aParameters);
  }

  public boolean isMultiTenantEnvironment()
  {
    return ((PegaNode) currentThread().getRequestor().getNode()).isMultiTenantEnvironment();
  }

  private static PRThread currentThread()
  {
    PRThread thread = ThreadContainer.get();
    if (thread == null)
    {
      // Callers must run on an engine thread; on any other, the services fail at once with the
      // Java thread's name rather than a null dereference.
      throw new IllegalStateException("No engine thread is running on " + Thread.currentThread().getName());
    }
    return thread;
  }
}
