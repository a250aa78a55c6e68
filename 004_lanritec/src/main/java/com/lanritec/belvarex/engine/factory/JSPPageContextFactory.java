/*
 * Keeps one shared pool of InternalPageContext objects on top of AbstractObjectFactory: newProduct
 * supplies new contexts, the static acquire and release forward to the single instance, and
 * clearObject calls the context's own release() when the superclass resets it. acquire hands the
 * context out as the pool gives it, with no set-up step in between.
 */
package com.lanritec.belvarex.engine.factory;

import com.lanritec.belvarex.engine.runtime.jsp.InternalPageContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

/**
 * JSPPageContextFactory: extension of AbstractObjectFactory to return JSPPageContexts.
 * NOTE: Clients acquiring contexts from this pool must release them!
 */
public class JSPPageContextFactory extends AbstractObjectFactory
{
  public static final String COPYRIGHT =
      "Copyright (c) 2004  Example Corp.";

  public final static String VERSION =
      ModuleVersion.register("$Id: JSPPageContextFactory.java,v 1.5 2006/09/11 13:19:46 devuser Exp $");

  ///////////////////////////////////////////////////////////////////////
  // Private data
  ///////////////////////////////////////////////////////////////////////
  private static final LogHelper oLog = new LogHelper(com.lanritec.belvarex.engine.factory.JSPPageContextFactory.class);
  /**
   * Passed to the superclass constructor together with the pool's name and log.
   */
  private static final int PAGE_CONTEXT_MAX = 50;
  /**
   * Declared after oLog so the constructor receives an initialized logger; static fields
   * initialize in textual order, so moving this line above oLog would pass null.
   */
  private static final JSPPageContextFactory gContextFactory = new JSPPageContextFactory();


  ///////////////////////////////////////////////////////////////////////
  // Construction
  ///////////////////////////////////////////////////////////////////////

  /** Constructor */
  private JSPPageContextFactory()
  {
    super("JSPPageContextRequest", PAGE_CONTEXT_MAX, oLog);
  }


  ///////////////////////////////////////////////////////////////////////
  // Public methods
  ///////////////////////////////////////////////////////////////////////

  /** Acquire the next available JSPPageContext */
  public static InternalPageContext acquire()
  {
    // No initialization is done on acquire here, unlike the list and node factories in this
    // package.
    InternalPageContext oPageContext = (InternalPageContext)gContextFactory.acquireObject();

    return oPageContext;
  }


  /** Release used context back to the factory */
  public static void release(InternalPageContext aContext)
  {
    gContextFactory.releaseObject(aContext);
  }


  ///////////////////////////////////////////////////////////////////////
  // Protected methods
  ///////////////////////////////////////////////////////////////////////

  /** @see AbstractObjectFactory#newProduct() */
  protected Object newProduct()
  {
    return new InternalPageContext();
  }


  /** @see AbstractObjectFactory#clearObject( Object ) */
  protected void clearObject(Object aContext)
  {
    ((InternalPageContext)aContext).release();
  }

}
