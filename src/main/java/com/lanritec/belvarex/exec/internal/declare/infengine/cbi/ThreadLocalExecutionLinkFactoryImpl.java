package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.exec.external.declare.infengine.cbi.ThreadLocalExecutionLinkFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractThreadLocalObjectFactory;

/** 
 * A factory for lightweight object reuse.
 */
public class ThreadLocalExecutionLinkFactoryImpl extends AbstractThreadLocalObjectFactory 
                                                 implements ThreadLocalExecutionLinkFactory {
  public static final String COPYRIGHT = "Copyright (c) 2006  Acme Software";
  
  public static final String VERSION = ModuleVersion.register("$Id: ThreadLocalExecutionLinkFactoryImpl.java 0 2019-10-10 14:59:00Z - $");
  
  private static final LogHelper oLog = new LogHelper(ThreadLocalExecutionLinkFactoryImpl.class);  
  
  /** How many links may be retained for reuse. */
  private static final int RETAIN_MAX = 25;
  
  /** The factory container itself. */
  private static final ThreadLocalExecutionLinkFactoryImpl gExecutionLinkFactory = 
    new ThreadLocalExecutionLinkFactoryImpl();
  
  /** Use the static factory lookup to get the instance. */
  private ThreadLocalExecutionLinkFactoryImpl() {
    super("ExecutionLink", RETAIN_MAX, true, oLog);
  }
  
  /** Retrieve the factory for this thread. */
  public static final ThreadLocalExecutionLinkFactoryImpl getFactory() {
    return gExecutionLinkFactory;
  }

  /**
   * Does nothing, because this factory produces no objects to count.
   */
  public void updateGlobalCountsForThread() {
  }

  public String getReport() {
    // Returns null rather than a report, so callers must tolerate a null report.
    return null;
  }

  /** This factory produces no objects. */
  protected Object newProduct() {
    return null;
  }

  /**
   * Nothing to clear, since no objects are ever produced.
   */
  protected void clearObject(Object aBeingReturned) {
  }
}
