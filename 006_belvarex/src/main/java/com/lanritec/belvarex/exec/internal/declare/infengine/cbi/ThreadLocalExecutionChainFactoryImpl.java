package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.exec.external.declare.infengine.cbi.ThreadLocalExecutionChainFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractThreadLocalObjectFactory;

/** 
 * A factory for lightweight object reuse.
 */
public class ThreadLocalExecutionChainFactoryImpl extends AbstractThreadLocalObjectFactory 
                                                  implements ThreadLocalExecutionChainFactory {
  public static final String COPYRIGHT = "Copyright (c) 2006  Acme Software";
  
  public static final String VERSION = ModuleVersion.register("$Id: ThreadLocalExecutionChainFactoryImpl.java 0 2019-10-10 14:59:00Z - $");
  
  private static final LogHelper oLog = new LogHelper(ThreadLocalExecutionChainFactoryImpl.class);  
  
  /** How many chains may be retained for reuse. */
  private static final int RETAIN_MAX = 25;
  
  /** The factory container itself. */
  private static final ThreadLocalExecutionChainFactoryImpl gExecutionChainFactory = 
    new ThreadLocalExecutionChainFactoryImpl();
  
  /** Use the static factory lookup to get the instance. */
  private ThreadLocalExecutionChainFactoryImpl() {
    super("ExecutionChain", RETAIN_MAX, true, oLog);
  }
  
  /** Retrieve the factory for this thread. */
  public static final ThreadLocalExecutionChainFactoryImpl getFactory() {
    return gExecutionChainFactory;
  }
  
  /** Acquire a chain from the factory and initialize it. */
  public ExecutionPlanner.ExecutionChain acquire(final int aFlavorConst,
                                final boolean aForward,
                                final FragmentKey aWorking,
                                final DeclarativeCacheManagerImpl aManager) {
    // Chains from the pool are reused objects, so initialize must run on every acquire to
    // overwrite the state left from earlier use.
    final ExecutionPlanner.ExecutionChain ecRef =(ExecutionPlanner.ExecutionChain)gExecutionChainFactory.acquireObject();
    ecRef.initialize(aFlavorConst, 
                     aForward,
                     aManager,                     
                     aWorking);
    return ecRef;
  }
  
  /**
   * Produce a summary report for the factory activity.
   */
  public String getReport() {
    return gExecutionChainFactory.report();
  }
  
  /** Add the current thread traffic to the global totals. */
  public void updateGlobalCountsForThread() {
    gExecutionChainFactory.updateGlobalCounts();
  }
  
  /** Return the chain back to the shared pool. */
  public void release(final ExecutionPlanner.ExecutionChain aChainRef) {
    // Released chains must not be used afterwards, since clearObject resets them for the next
    // acquire.
    gExecutionChainFactory.releaseObject(aChainRef);
  }  

  /** @see com.lanritec.belvarex.priv.factory.AbstractThreadLocalObjectFactory#clearObject(java.lang.Object) */
  protected void clearObject(Object aBeingReturned) {
    ((ExecutionPlanner.ExecutionChain)aBeingReturned).cleanForReuse();
  }

  /** @see com.lanritec.belvarex.priv.factory.AbstractThreadLocalObjectFactory#newProduct() */
  protected Object newProduct() {
    return new ExecutionPlanner.ExecutionChain();
  }
  }
