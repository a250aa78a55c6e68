/*
 * Pools NonInteractiveStreamRequest objects through one shared AbstractObjectFactory instance;
 * acquire and release forward to it, and requests passed back are reset with cleanForReuse before
 * reuse.
 */
package com.lanritec.belvarex.engine.factory;

import com.lanritec.belvarex.engine.runtime.jsp.NonInteractiveStreamRequest;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

/**
 * A factory used to pool NonInteractiveStreamRequest objects.
 */
public class NonInteractiveStreamRequestFactory extends AbstractObjectFactory
{
  public static final String COPYRIGHT =
      "Copyright (c) 2004  Example Corp.";

  public final static String VERSION =
      ModuleVersion.register("$Id: NonInteractiveStreamRequestFactory.java,v 1.8 2006/09/11 13:19:46 devuser Exp $");

  /** Log */
  private static final LogHelper oLog = new LogHelper(NonInteractiveStreamRequestFactory.class);

  /**
   * Passed to the superclass with the pool's name; at 10 it is the smallest of the values the
   * pooled factories in this package pass.
   */
  private static final int NONINT_REQUEST_MAX = 10;

  /**
   * Declared after oLog so the logger handed to the constructor is not null.
   */
  private static final NonInteractiveStreamRequestFactory gRequestFactory = new NonInteractiveStreamRequestFactory();

  /**
   * Construction is disabled outside of the class.
   */
  private NonInteractiveStreamRequestFactory()
  {
    super("NonInteractiveStreamRequest", NONINT_REQUEST_MAX, oLog);
  }


  /**
   * Get a request object.
   * @return a NonInteractiveStreamRequest object.
   */
  public static NonInteractiveStreamRequest acquire()
  {
    // The request is returned as the pool gives it, with no set-up here.
    NonInteractiveStreamRequest oRequest = (NonInteractiveStreamRequest) gRequestFactory.acquireObject();
    return oRequest;
  }

  /**
   * Release a request object back into the pool.
   */
  public static void release(NonInteractiveStreamRequest aRequest)
  {
    gRequestFactory.releaseObject(aRequest);
  }

  /**
   * Supplies a new request whenever the superclass asks for one.
   */
  protected Object newProduct()
  {
    return new NonInteractiveStreamRequest();
  }

  /** @see AbstractObjectFactory#clearObject(Object) */
  protected void clearObject(Object aRequest)
  {
    ((NonInteractiveStreamRequest)aRequest).cleanForReuse();
  }
}
