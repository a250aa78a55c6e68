package com.lanritec.belvarex.engine.factory;

import com.lanritec.belvarex.engine.context.PRStackFrameImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

/**
 *
 * Factory for obtaining stack frames with zero alloc
 */

public class StackFrameFactory extends AbstractObjectFactory
{
  // ==============================< Static Area >==============================
    public static final String COPYRIGHT = "Copyright (c) 2004  Acme Software";
    public static final String VERSION   = ModuleVersion.register("$Id: StackFrameFactory.java,v 1.7 2006/04/26 21:10:57 devuser Exp $");

  // ===================< Logging >===================
  //
  private static final LogHelper oLog = new LogHelper(StackFrameFactory.class);

  // ======< Constants >======
  //
  private static final int PROCESSING_STATUS_MAX = 100;

  // ======< Factory Implementation >======
  //
  private static StackFrameFactory gStackFrameFactory = new StackFrameFactory();

  /**
   * Private constructor, providing this class with the Singleton pattern.
   */

  private StackFrameFactory() {
    // Same pooling layout as ProcessingStatusFactory but with a keepMinimum of 500 (100 * 5); the
    // constant name is shared with that class.
    super("StackFrameImpl",
          PROCESSING_STATUS_MAX,
          PROCESSING_STATUS_MAX * 5, // keepMinimum
          60 * 1000, // number of miliseconds we hold on to an object before removal (reduced size).
          oLog);
  }

  /**
   * Signals the initialization of the singleton factory.
   */

  public static void pzInitializeSelf()
  {
    // Replaces the static instance; frames acquired from the old instance and released afterwards
    // go into the new one.
    gStackFrameFactory = new StackFrameFactory();
  }

  /**
   * After this call gStackFrameFactory is null, so every acquire and release throws a
   * NullPointerException until pzInitializeSelf is called.
   */
  public void pzRemoveSelf()
  {
    super.removeSelf();
    gStackFrameFactory = null;
  }

  // ======< Public API >======
  //
  /**
   * This method will acquire a new or redundant StackFrameImpl object from
   * the internal factory.
   *
   */
  public static PRStackFrameImpl acquire(PRThreadImpl aThread, String aLabel)
  {
    // Each acquire overload pairs one pooled frame with the matching initialize overload; the
    // frame must be fully set up there because it may be reused.
    PRStackFrameImpl sb = (PRStackFrameImpl)gStackFrameFactory.acquireObject();
    sb.initialize(aThread, aLabel);
    return sb;
  }

  /**
   * This method will acquire a new or redundant StackFrameImpl object from
   * the internal factory.
   *
   */
  public static PRStackFrameImpl acquire(PRStackFrameImpl aTopOfStack,
      String aLabel,
      ParameterPage aNewParam,
      ClipboardPage aStepPage,
      boolean aSetPrimary,
      boolean aNewStatus
  ) throws PRException
  {
    // If initialize throws, the frame already taken from the pool is not released here.
    PRStackFrameImpl sb = (PRStackFrameImpl)gStackFrameFactory.acquireObject();
    sb.initialize(aTopOfStack, aLabel, aNewParam, aStepPage, aSetPrimary, aNewStatus);
    return sb;
  }

  /**
   * This method will acquire a new or redundant StackFrameImpl object from
   * the internal factory.
   *
   */
  public static PRStackFrameImpl acquire(PRStackFrameImpl aTopOfStack,
      String aLabel,
      ParameterPage aNewParam,
      boolean aSetPrimary,
      boolean aNewStatus
  ) throws PRException
  {
    // Like the overload above without aStepPage; if initialize throws, the acquired frame is not
    // released.
    PRStackFrameImpl sb = (PRStackFrameImpl)gStackFrameFactory.acquireObject();
    sb.initialize(aTopOfStack, aLabel, aNewParam, aSetPrimary, aNewStatus);
    return sb;
  }

  /**
   * Frees a StackFrameImpl object into the internal factory.
   */
  public static void release(PRStackFrameImpl sb)
  {
    // A frame must not be used after release, since the pool may hand it to another caller.
    gStackFrameFactory.releaseObject(sb, true, true);
  }


  // ======< Protected Accessors >======

  /**
   * Returns a new instance of StackFrameImpl.
   */
  protected Object newProduct()
  {
      return new PRStackFrameImpl();
  }

  /**
   * Calls <code>sb.clearForReuse()</code>.
   */
  protected void clearObject(Object sb)
  {
      ((PRStackFrameImpl)sb).clearForReuse();
  }

}
