package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

/**
 * Factory class which posses a cache of PRRequestorBase objects.
 */
public class PRRequestorFactory extends AbstractObjectFactory {
  private static final String VERSION =
      ModuleVersion.register(
          "$Id: PRRequestorFactory.java 53114 2013-04-26 06:34:31Z JohnDoe $");
  private static final LogHelper oLog =
      new LogHelper(PRRequestorFactory.class);

  private static final int REQUESTOR_MAX = 20;
  // Internal Singleton object
  private static final PRRequestorFactory gRequestorFactory =
      new PRRequestorFactory();

  private PRRequestorFactory() {
    // The cap of REQUESTOR_MAX (20) and the product name are handed to the shared pool logic in
    // AbstractObjectFactory.
    super("PRRequestorBase", REQUESTOR_MAX, oLog);
  }

  /**
   * This function is used to get PRRequestorBase instance.
   * 
   * @return PRRequestorBase Instance of requestor
   */
  public static PRRequestorBase acquire() {
    // The cast holds because newProduct is the only source of pooled objects and it always builds
    // a PRRequestorBase.
    return (PRRequestorBase) gRequestorFactory.acquireObject();
  }

  @Override
  protected Object newProduct() {
    // Every pooled requestor is built with the flag false.
    return new PRRequestorBase(false);
  }

  /**
   * This method clears the complete state of requestor instance for disposal.
   * 
   * @param pReq requestor to be cleared
   */
  public static void release(PRRequestorBase pReq) {
    // This only clears the requestor for disposal and does not hand it back to the pool, so a
    // released requestor is never reused from here.
    pReq.clearForDisposal();
  }

  /**
   * Objects coming back for reuse get the lighter clearForReuse, while objects dropped from the
   * pool get clearForDisposal.
   */
  @Override
  protected void clearObject(Object aObject) {
    ((PRRequestorBase) aObject).clearForReuse();
  }

  @Override
  protected void disposeObject(Object aObject) {
    ((PRRequestorBase) aObject).clearForDisposal();
  }

}
