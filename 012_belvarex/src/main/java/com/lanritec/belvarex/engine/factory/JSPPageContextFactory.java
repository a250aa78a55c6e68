package com.lanritec.belvarex.engine.factory;

import com.lanritec.belvarex.engine.runtime.jsp.InternalPageContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

/**
 * The factory class for InternalPageContext objects
 */
public class JSPPageContextFactory extends AbstractObjectFactory
{
  public static final String COPYRIGHT = "Copyright (c) 2004  Example Vendor Ltd.";

  public static final String VERSION = ModuleVersion.register ("$Id: JSPPageContextFactory.java,v 1.4 2006/04/26 21:10:56 jdoe Exp $");

  private static final LogHelper oLog = new LogHelper (JSPPageContextFactory.class);

  /**
   * Used both as the pool size and, doubled, as the second limit: 50 and 100 here.
   */
  private static final int PAGE_CONTEXT_MAX = 50;

  private static JSPPageContextFactory gContextFactory = new JSPPageContextFactory();

  /**
   * Initialize the factory
   */
  private JSPPageContextFactory()
  {
    super( "JSPPageContextRequest", PAGE_CONTEXT_MAX, PAGE_CONTEXT_MAX * 2, 60000, oLog);
  }

  /**
   * Re-initialize the factory
   */
  public static void pzInitializeSelf ()
  {
    // Replaces the singleton with a new pool; products taken from the old one are released into
    // the new one.
    gContextFactory = new JSPPageContextFactory();
  }

  /**
   * Remove the factory's pool
   */
  public void pzRemoveSelf ()
  {
    super.removeSelf();
    // After this, acquire and release throw NullPointerException until pzInitializeSelf runs
    // again.
    gContextFactory = null;
  }

  /**
   * Used to get a factory product
   */
  public static InternalPageContext acquire ()
  {
    return (InternalPageContext) gContextFactory.acquireObject();
  }

  /**
   * Used to release a factory product
   */
  public static void release (InternalPageContext aContext)
  {
    gContextFactory.releaseObject (aContext);
  }

  /**
   * This the callback to actually construct a PageContext hieararchy.  Called from
   * "acquire" when a new product is needed.
   */
  protected Object newProduct()
  {
    // Only called when the pool has no free product to hand out.
    return new InternalPageContext();
  }

  /**
   * This is called by the factory pool to return a page context to the inital clean state
   */
  protected void clearObject (Object aContext)
  {
    ((InternalPageContext) aContext).release();
  }

}
