/*
 * Hands out ActivationThread objects through one process-wide factory built on
 * AbstractObjectFactory, with static acquire and release delegating to it. Its hooks create an
 * ActivationThread, which makes its own thread in the shared batch requestor, clear it, and
 * dispose of it by destroying that thread.
 */
package com.lanritec.belvarex.session.internal.async;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

/**
 * The ActivationThreadFactory class maintains a fixed-size pool
 * of Activation Threads.
 */
public class ActivationThreadFactory extends AbstractObjectFactory {
  /** Subversion Id Version String for this instance. */
  private static final String VERSION = ModuleVersion.register("$Id: ActivationThreadFactory.java 596 2009-10-05 15:57:42Z devuser $");
  private static final LogHelper oLog = new LogHelper(ActivationThreadFactory.class);
  /**
   * Pool size passed to the superclass together with the product name and this class's logger.
   */
  private static final int THREAD_MAX = 20;
  /**
   * Only instance, built at class load; the private constructor keeps callers on acquire and
   * release.
   */
  private static final ActivationThreadFactory gActivationThreadFactory = new ActivationThreadFactory();

  private ActivationThreadFactory() {
    super("ActivationThread", THREAD_MAX, oLog);
  }

  /** Acquire an ActivationThread. */
  public static ActivationThread acquire() {
    return (ActivationThread)gActivationThreadFactory.acquireObject();
  }

  /** Release an ActivationThread for other uses. */
  public static void release(ActivationThread aThread) {
    gActivationThreadFactory.releaseObject(aThread);
  }

  @Override
  protected Object newProduct() {
    return new ActivationThread();
  }

  /**
   * ActivationThread.clear has an empty body, so this hook leaves the object unchanged.
   */
  @Override
  protected void clearObject(Object aThread) {
      ((ActivationThread)aThread).clear();
  }


  /**
   * Destroys the wrapped thread in the shared requestor; a second call does nothing because
   * destroy nulls the thread after the first.
   */
  @Override
  protected void disposeObject(Object aThread) {
      ((ActivationThread)aThread).destroy();
  }

}
