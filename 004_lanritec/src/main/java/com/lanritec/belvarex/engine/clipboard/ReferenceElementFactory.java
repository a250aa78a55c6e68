/*
 * Hands out ReferenceElement objects through one shared factory instance. acquire gets an object
 * from the inherited acquireObject and initializes it with a name and subscript. release passes an
 * element back through releaseObject. newProduct builds a fresh element for the superclass.
 */
package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

/**
 * Factory of ReferenceElements.
*/
public class ReferenceElementFactory extends AbstractObjectFactory
  {
  public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";

  public static final String VERSION = ModuleVersion.register("$Id: ReferenceElementFactory.java,v 1.7 2006/09/11 13:19:47 devone Exp $");

  private static final LogHelper oLog = new LogHelper(ReferenceElementFactory.class);

  private static final int REFERENCEELEMENT_MAX = 100;

  /**
   * This is the only instance, since the constructor is private, and both static methods go
   * through it.
   */
  private static final ReferenceElementFactory gReferenceElementFactory = new ReferenceElementFactory();

  private ReferenceElementFactory()
    {
        super("ReferenceElement", REFERENCEELEMENT_MAX, oLog);
    }

  public static ReferenceElement acquire(String aName, String aSubscript)
    {
        // initialize runs on every acquire, so the caller always receives an element set to the
        // given name and subscript.
        ReferenceElement pReturn = (ReferenceElement)gReferenceElementFactory.acquireObject();
        pReturn.initialize(aName, aSubscript);

        return pReturn;
    }

  public static void release(ReferenceElement aElement)
    {
        gReferenceElementFactory.releaseObject(aElement);
    }

  protected Object newProduct()
    {
        return new ReferenceElement();
    }
}
