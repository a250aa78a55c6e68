/*
 * Turns a thread into an AutoClosableAPI. If the thread already has a public API, it is wrapped as
 * it is and closing does nothing. Otherwise the session provider's initial executable for that
 * thread is wrapped, and closing the wrapper calls pop on that executable. Callers should
 * therefore close the result, for instance in try-with-resources, so that the executable is
 * popped.
 */
package com.lanritec.belvarex.session.external.mgmt.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.PRSessionProvider;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

public class AutoClosableAPIs implements Function<IPRThread, AutoClosableAPI>
{
  private static class CleanupAPI extends SimpleAPI<IExecutable>
  {
    private CleanupAPI(final IExecutable api)
    {
      super(api);
    }

    @Override
    public void close()
    {
      get().pop();
    }
  }

  private static class SimpleAPI<T extends PublicAPI> implements AutoClosableAPI
  {
    private final T api;

    private SimpleAPI(final T api)
    {
      // The wrapped API must not be null; requireNonNull throws NullPointerException while the
      // wrapper is built.
      this.api = Objects.requireNonNull(api);
    }

    @Override
    public T get()
    {
      return api;
    }
  }

  private static final String VERSION = ModuleVersion.register("$Id:$");
  /**
   * Read only inside apply, and only when the thread has no public API of its own.
   */
  private Supplier<PRSessionProvider> sessionProvider;

  public AutoClosableAPIs(final Supplier<PRSessionProvider> sessionProvider)
  {
    this.sessionProvider = sessionProvider;
  }

  @Override
  public AutoClosableAPI apply(final IPRThread thread)
  {
    return null == thread.getPublicAPI()
           ? new CleanupAPI(sessionProvider.get().getInitialExecutable(thread))
           : new SimpleAPI<>(thread.getPublicAPI());
  }
}
