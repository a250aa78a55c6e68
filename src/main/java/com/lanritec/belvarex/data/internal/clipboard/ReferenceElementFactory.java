/*
 * Keeps one shared pool of reusable ReferenceElement objects, with 256 passed to the base factory
 * as its limit. acquire takes an object from the pool and runs initialize on it, so no state from
 * an earlier use survives. release hands the object back, after which the caller must stop using
 * it. newProduct supplies a blank element when the base factory needs a new one.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

public class ReferenceElementFactory extends AbstractObjectFactory {

  private static final String VERSION = ModuleVersion.register("$Id: ReferenceElementFactory.java 594 2009-10-05 15:50:04Z asmith $");

  /** The logger */
  private static final LogHelper oLog = new LogHelper(ReferenceElementFactory.class);

  /** Maximum number of reference elements to retain in memory */
  private static final int REFERENCEELEMENT_MAX = 256;

  /**
   * Single static instance; the public static methods all go through it.
   */
  private static final ReferenceElementFactory gReferenceElementFactory = new ReferenceElementFactory();

  /** Default constructor */
  private ReferenceElementFactory() {
    super("ReferenceElement", REFERENCEELEMENT_MAX, oLog);
  }

  public static ReferenceElement acquire(String aName, String aSubscript) {
    ReferenceElement element = (ReferenceElement) gReferenceElementFactory.acquireObject();
    // initialize can throw IndexOutOfBoundsException for a zero or negative index subscript, in
    // which case the element is not returned.
    element.initialize(aName, aSubscript);
    return element;
  }

  public static void release(ReferenceElement aElement) {
    gReferenceElementFactory.releaseObject(aElement);
  }

  /**
   * Implementation-specific method to create a reference element
   */
  @Override
  protected Object newProduct() {
    // Uses the no-argument constructor, so the object is unusable until acquire calls initialize
    // on it.
    return new ReferenceElement();
  }
}
