package com.lanritec.belvarex.engine.factory;

import com.lanritec.belvarex.engine.context.ProcessingStatusImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;
import com.lanritec.belvarex.pub.context.PRThread;

/**
 *
 * Factory of ProcessingStatusImpl objects.
 */

public class ProcessingStatusFactory extends AbstractObjectFactory
{
  // ==============================< Static Area >==============================
  public static final String COPYRIGHT = "Copyright (c) 2004  Acme Software";
  public static final String VERSION   = ModuleVersion.register("$Id: ProcessingStatusFactory.java,v 1.7 2006/04/26 21:10:56 devuser Exp $");

  // ===================< Logging >===================
  //
  private static final LogHelper oLog = new LogHelper(ProcessingStatusFactory.class);

  // ======< Constants >======
  //
  private static final int PROCESSING_STATUS_MAX = 100;

  // ======< Factory Implementation >======
  //
  private static ProcessingStatusFactory gProcessingStatusFactory = new ProcessingStatusFactory();

  /**
   * Private constructor, providing this class with the Singleton pattern.
   */

  private ProcessingStatusFactory() {
    // Arguments are passed straight to AbstractObjectFactory: a name, 100, a keepMinimum of 300
    // (100 * 3), and a hold time of 60000 ms.
    super("ProcessingStatusImpl",
          PROCESSING_STATUS_MAX,
          PROCESSING_STATUS_MAX * 3, // keepMinimum
          60 * 1000, // number of miliseconds we hold on to an object before removal (reduced size).
          oLog);
  }

  /**
   * Signals the initialization of the singleton factory.
   */

  public static void pzInitializeSelf()
  {
    // Replaces the static instance; objects taken from the old instance and released after this go
    // into the new one.
    gProcessingStatusFactory = new ProcessingStatusFactory();
  }

  /**
   * After this call gProcessingStatusFactory is null, so acquire and release throw a
   * NullPointerException until pzInitializeSelf runs again.
   */
  public void pzRemoveSelf()
  {
    super.removeSelf();
    gProcessingStatusFactory = null;
  }

  // ======< Public API >======
  //
  /**
   * This method will acquire a new or redundant ProcessingStatusImpl object from
   * the internal factory.
   *
   */
  public static ProcessingStatusImpl acquire(PRThread aThread)
  {
    // A pooled object may be reused, so initialize must reset all per-use state; clearObject
    // clears it again on release.
    ProcessingStatusImpl sb = (ProcessingStatusImpl)gProcessingStatusFactory.acquireObject();
    sb.initialize(aThread);
    return sb;
  }

  /**
   * Frees a ProcessingStatusImpl object into the internal factory.
   */
  public static void release(ProcessingStatusImpl sb)
  {
    // The two flags are passed unchanged to AbstractObjectFactory.releaseObject; release each
    // object only once, since it becomes available to other callers.
    gProcessingStatusFactory.releaseObject(sb, true, true);
  }


  // ======< Protected Accessors >======

  /**
   * Returns a new instance of ProcessingStatusImpl.
   */
  protected Object newProduct()
  {
      return new ProcessingStatusImpl();
  }

  /**
   * Calls <code>sb.clearForReuse()</code>.
   */
  protected void clearObject(Object sb)
  {
      ((ProcessingStatusImpl)sb).clearForReuse();
  }

}
