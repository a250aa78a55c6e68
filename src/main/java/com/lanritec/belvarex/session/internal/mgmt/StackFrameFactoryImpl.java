/*
 * Acts as the single pooled factory for PRStackFrameImpl objects on top of
 * AbstractThreadLocalObjectFactory. Each acquire overload takes a frame from the pool, casts it
 * and calls the initialize overload that matches its arguments. Overloads without a type use
 * PRStackFrame.Type.DEFAULT, and those with one label pass null for the second and third. release
 * hands frames back, and clearObject resets them through clearForReuse. The report methods and
 * updateGlobalCountsForThread forward to the base factory.
 */
package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractThreadLocalObjectFactory;
import com.lanritec.belvarex.priv.management.StackFrameReport;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.session.external.mgmt.IPRStackFrame;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.StackFrameFactory;

/***************************************************************************
 *
 * StackFrameFactoryImpl
 *
 * This is the implementation of IPRStackFrame factory. It encapsulates the
 * implementation internals.
 * 
 ***************************************************************************/


public class StackFrameFactoryImpl extends AbstractThreadLocalObjectFactory implements StackFrameFactory
{
  private static final String VERSION = ModuleVersion.register
    ("$Id: StackFrameFactoryImpl.java 67673 2013-09-04 07:44:04Z JaneDoe $");
  private static final LogHelper oLog = new LogHelper(StackFrameFactoryImpl.class);
  
  /**
   * Passed unchanged to the base factory constructor together with the product name, false and the
   * logger.
   */
  private static final int PROCESSING_STATUS_MAX = 50;

  /**
   * The constructor is private and this is the only instance created, so gStackFrameFactory and
   * this are always the same object in the methods below.
   */
  private static final StackFrameFactoryImpl gStackFrameFactory = new StackFrameFactoryImpl();

  private StackFrameFactoryImpl()
  {
    super("StackFrameImpl",PROCESSING_STATUS_MAX,false,oLog);
  }

  public static final StackFrameFactoryImpl getInstance()
  {
    return gStackFrameFactory;
  }

  /**
   * Starts a frame from a thread rather than from an existing frame, with the DEFAULT type and
   * only the first of the three labels set.
   */
  public PRStackFrameImpl acquire(IPRThread aThread, String aLabel)
  {
    // The cast holds because newProduct is the only place products are created, and it always
    // returns PRStackFrameImpl.
    PRStackFrameImpl sb = (PRStackFrameImpl)gStackFrameFactory.acquireObject();
    sb.initialize(aThread,PRStackFrame.Type.DEFAULT,aLabel,null,null);
    return sb;
  }

  public PRStackFrameImpl acquire(IPRThread aThread, PRStackFrame.Type aType, String aLabel)
  {
    PRStackFrameImpl sb = (PRStackFrameImpl)gStackFrameFactory.acquireObject();
    sb.initialize(aThread,aType,aLabel,null,null);
    return sb;
  }

  /**
   * Builds on the current top frame with a step page; can throw PRException from initialize after
   * the frame has already been taken from the pool.
   */
  public PRStackFrameImpl acquire(PRStackFrame aTopOfStack, String aLabel,
                                  ParameterPage aNewParam, ClipboardPage aStepPage,
                                  boolean aSetPrimary, boolean aNewStatus) throws PRException
  {
    PRStackFrameImpl sb = (PRStackFrameImpl)gStackFrameFactory.acquireObject();
    sb.initialize(aTopOfStack,aNewParam,aStepPage,aSetPrimary,aNewStatus,
                  PRStackFrame.Type.DEFAULT,aLabel,null,null);
    return sb;
  }

  public PRStackFrameImpl acquire(PRStackFrame aTopOfStack, 
                                  ParameterPage aNewParam, ClipboardPage aStepPage,
                                  boolean aSetPrimary, boolean aNewStatus, 
                                  PRStackFrame.Type aType, String aLabel1, String aLabel2, String aLabel3)
    throws PRException
  {
    PRStackFrameImpl sb = (PRStackFrameImpl)gStackFrameFactory.acquireObject();
    sb.initialize(aTopOfStack,aNewParam,aStepPage,aSetPrimary,aNewStatus, 
                  aType,aLabel1,aLabel2,aLabel3);
    return sb;
  }

  /**
   * Same as the step-page variant, but calls the initialize overload that takes no step page.
   */
  public PRStackFrameImpl acquire(PRStackFrame aTopOfStack, String aLabel,
                                  ParameterPage aNewParam, boolean aSetPrimary, boolean aNewStatus)
    throws PRException
  {
    PRStackFrameImpl sb = (PRStackFrameImpl)gStackFrameFactory.acquireObject();
    sb.initialize(aTopOfStack,aNewParam,aSetPrimary,aNewStatus,
                  PRStackFrame.Type.DEFAULT,aLabel,null,null);
    return sb;
  }

  public PRStackFrameImpl acquire(PRStackFrame aTopOfStack,
                                  ParameterPage aNewParam, boolean aSetPrimary, boolean aNewStatus,
                                  PRStackFrame.Type aType, String aLabel1, String aLabel2, String aLabel3)
    throws PRException
  {
    PRStackFrameImpl sb = (PRStackFrameImpl)gStackFrameFactory.acquireObject();
    sb.initialize(aTopOfStack,aNewParam,aSetPrimary,aNewStatus,
                  aType,aLabel1,aLabel2,aLabel3);
    return sb;
  }

  @Override
  public String getReport()
  {
    return gStackFrameFactory.report();
  }

  @Override
  public StackFrameReport getReportDTO()
  {
    return gStackFrameFactory.reportDTO();
  }

  public void updateGlobalCountsForThread()
  {
    gStackFrameFactory.updateGlobalCounts();
  }

  /**
   * Returns the frame to the base factory's pool; the caller must not keep using it, since
   * clearObject resets it for reuse.
   */
  @Override
  public void release(IPRStackFrame aStackFrame)
  {
    gStackFrameFactory.releaseObject(aStackFrame);
  }

  /**
   * Factory hook for the base class: each new pooled product is a fresh, uninitialized
   * PRStackFrameImpl that an acquire overload must initialize.
   */
  @Override
  protected Object newProduct()
  {
    return new PRStackFrameImpl();
  }

  /**
   * Reset hook the base factory calls on pooled frames, delegating to
   * PRStackFrameImpl.clearForReuse.
   */
  @Override
  protected void clearObject(Object aStackFrame)
  {
    ((PRStackFrameImpl)aStackFrame).clearForReuse();
  }
}
