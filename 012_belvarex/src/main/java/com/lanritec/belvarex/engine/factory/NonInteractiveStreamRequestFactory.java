package com.lanritec.belvarex.engine.factory;

import com.lanritec.belvarex.engine.runtime.jsp.NonInteractiveStreamRequest;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

/**
 * The factory class for NonInteractiveStreamRequest objects
 */
public class NonInteractiveStreamRequestFactory extends AbstractObjectFactory
{
  public static final String COPYRIGHT = "Copyright (c) 2004  Example Vendor Ltd.";

  public static final String VERSION = ModuleVersion.register ("$Id: NonInteractiveStreamRequestFactory.java,v 1.7 2006/04/26 21:10:57 jdoe Exp $");

  private static final LogHelper oLog = new LogHelper (NonInteractiveStreamRequestFactory.class);

  /**
   * A smaller pool than the other factories: limits of 10 and 20.
   */
  private static final int NONINT_REQUEST_MAX = 10;

  private static NonInteractiveStreamRequestFactory gRequestFactory = new NonInteractiveStreamRequestFactory();

  /**
   * Initialize the factory
   */
  private NonInteractiveStreamRequestFactory()
  {
    super( "NonInteractiveStreamRequest", NONINT_REQUEST_MAX, NONINT_REQUEST_MAX * 2, 60000, oLog);
  }

  /**
   * Re-initialize the factory
   */
  public static void pzInitializeSelf ()
  {
    // Products acquired before this call are released into the new pool.
    gRequestFactory = new NonInteractiveStreamRequestFactory();
  }

  /**
   * Remove the factory's pool
   */
  public void pzRemoveSelf ()
  {
    super.removeSelf();
    // acquire and release fail with NullPointerException until pzInitializeSelf is called.
    gRequestFactory = null;
  }

  /**
   * Used to get a factory product
   */
  public static NonInteractiveStreamRequest acquire ()
  {
    // No per-use initialization is done here; requests come back in the state cleanForReuse leaves
    // them in.
    return (NonInteractiveStreamRequest) gRequestFactory.acquireObject();
  }

  /**
   * Used to release a factory product
   */
  public static void release (NonInteractiveStreamRequest aRequest)
  {
    gRequestFactory.releaseObject (aRequest);
  }

  /**
   * This the callback to actually construct a NonInteractiveStreamRequest.  Called from
   * "acquire" when a new product is needed.
   */
  protected Object newProduct()
  {
    return new NonInteractiveStreamRequest();
  }

  /**
   * This is called by the factory pool to return a request to the inital clean state
   */
  protected void clearObject (Object aRequest)
  {
    ((NonInteractiveStreamRequest) aRequest).cleanForReuse();
  }

}
