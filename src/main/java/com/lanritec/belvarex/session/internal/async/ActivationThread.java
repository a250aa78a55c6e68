package com.lanritec.belvarex.session.internal.async;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/**
 * Wraps a thread of a shared batch requestor that is used for background
 * activations. Each instance creates its own thread in that requestor.
 */
public class ActivationThread {

  /** Subversion Id Version String for this instance. */
  private static final String VERSION = ModuleVersion.register("$Id: ActivationThread.java 596 2009-10-05 15:57:42Z devuser $");

  // Log to requestor lifecycle
  static final LogHelper oLifeCycle = new LogHelper("com.lanritec.TRACE.requestor_lifecycle");

  /**
   * Shared by all instances and created when the class loads; if no BATCH requestor could be
   * borrowed then, it is tried again when the next thread is created.
   */
  private static IPRRequestor gActivationRequestor = null;
  private IPRThread mThread = null;
  
  /**
   * Guarded by the class lock in createNewThread and reset to 0 before it would overflow, so the
   * suffix stays positive.
   */
  private static int gCreateCount=0;

  static {
    // Runs once, when the class is first used, so all activation threads share one requestor.
    ActivationThread.createActivationRequestor();
  }

  /**
   * Creates a new ActivationThread instance.
   */
  public ActivationThread() {
    createNewThread();
  }


  public void clear(){  
  }
  
  
  /**
   * Every access refreshes the shared requestor's last-access time and switches off PAL collection
   * on it.
   */
  public IPRThread getThread(){
  	gActivationRequestor.updateLastAccess(); 
    gActivationRequestor.getMonRequestorState().setPALCollectionStatus(false);
    return mThread;
  }
        
  /**
   * Destroys the thread of this instance, if any.
   */
  public void destroy() {
  	if (mThread != null){
  		gActivationRequestor.destroyThread(mThread.getName());
  		mThread=null;
  	}
  }

  /**
   * Borrowing a requestor can change the thread bound to the caller, so the previous binding is
   * put back, or cleared if there was none, even when setup fails.
   */
  private static void createActivationRequestor() {
    PRThread oldThread = ThreadContainer.get();

    try { 
      gActivationRequestor = (IPRRequestor)PREngineProvider.getSession().borrowRequestor("BATCH");
      if ( gActivationRequestor == null ) return;
      // The largest delete timeout and no public termination keep the long-lived shared requestor
      // from being removed.
      gActivationRequestor.setDeleteTimeout(Integer.MAX_VALUE);
      gActivationRequestor.setClientIPAddress("(Activation Requestor)");
      gActivationRequestor.setLastInputForDiagnostic("(Activation Requestor)");
      gActivationRequestor.setPublicTermination(false);
    }
    finally { 
      if ( oldThread == null ) {
        ThreadContainer.clear();
      }
      else {
        ThreadContainer.put(oldThread);
      }
    }
  }

  private void createNewThread() {
  	PRThread oldThread = ThreadContainer.get();
  	String threadName = null;
		try { 
			synchronized(ActivationThread.class){
				if (gActivationRequestor == null) createActivationRequestor();
				if (gCreateCount == Integer.MAX_VALUE) gCreateCount = 0;
        		// The name is made from the time in milliseconds plus the counter, so two threads
        		// created in the same millisecond still get different names, e.g. ActivationThread
        		// + 1700000000000 + 42.
        		threadName = StringUtils.concat(0, "ActivationThread", System.currentTimeMillis(), ++gCreateCount);
			}
      		mThread = (IPRThread)gActivationRequestor.getOrCreateThread( threadName, false );
      		mThread.setInferenceEngineEnabled(false);//inference engine should be disabled
      		mThread.setDisableAutoPopulate(true);//Disable auto populate in activation thread
		}
    	finally {
      		// Restores the caller's thread binding, for the same reason as in
      		// createActivationRequestor.
      		if ( oldThread == null ) {
        		ThreadContainer.clear();
       		}
      		else {
                ThreadContainer.put(oldThread);
       		}
   		}
  }
}
