package com.lanritec.belvarex.services;

import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.lang.reflect.Constructor;

public abstract class ServiceListenerBase implements Runnable {

  public static final String COPYRIGHT =
    "Copyright (c) 2003  Example Software Inc.";

  public static final String VERSION =
    com.lanritec.belvarex.priv.ModuleVersion.register("$Id: ServiceListenerBase.java,v 1.28.2.1 2007/05/14 15:38:26 jdoe Exp $");
    
  private static com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(ServiceListenerBase.class);  

  protected static boolean isInEtier =
    com.lanritec.belvarex.pub.context.ThreadInEtier.get();

  protected ListenerState state = null;
  
  // Interval between wake-up checks
  protected int wakeupInterval = 90;

  /**
   * Returns the listener page.
   */
  public com.lanritec.belvarex.pub.clipboard.ClipboardPage getListenerPage() {
    return state.getPage();
  }

  /**
   * Tells whether the listener is in a "stopping" state.
   */
  public boolean isStopping() {
      return state.isStopping();
  }

   /**
   * Tells whether the listener is Disabled.
   */
  public boolean isDisabled() {
      return state.isDisabled();
  }

  /**
   * Tells whether the listener is Running.
   */
  public boolean isRunning() {
      return state.isRunning();
  }

  /**
   * Report an error to the state object.
   */
  public void reportError() {
      state.reportError();
  }

  /**
   * Called from the subclasses to report a request.
   */
  public void receivedRequest() {
     state.receivedRequest();
  }

  /**
   * Received multiple requests.
   */
  public void receivedRequest(int aNum) {
     state.receivedRequest(aNum);
  }

  /**
   * Set the state object to disabled.
   */
  public void setStateDisabled() {
      state.setStateDisabled();
  }

  /**
   * <p>
   * This method is called from the listener code to put this thread
   * into the "Sleeping" state for <code>aInterval</code> milliseconds.
   * An interrupt ends the sleep early.
   * Afterwards the state is moved back to the previous state.
   */
  public void sleep(long aInterval) {

     // For Etier, the sleep method needs to return immediately
     if (isInEtier) {
        return;
     }

     state.setStateSleeping();

     // Only sleep if the previous state (2) was running
     if (state.getPreviousState() == 2 ) {
         try {
            Thread.sleep(aInterval);

         } catch (InterruptedException ie) {
            // An interrupt only ends the wait early. The state is still restored below, and the
            // thread's interrupt flag is not set again.
            if (ServiceListenerBase.oLog.isInfoEnabled()) ServiceListenerBase.oLog.info("Ignoring interruped exception.", ie);
         }
     }

     // Move the state back to the previous state before entering Sleep()
     state.setToPreviousState();
  }

  /**
   * Return interval between "wake-up-and-check".
   */
  public int getWakeupInterval() {
      return wakeupInterval;
  }

  /**
   * The restart() method changes the state of this listener
   * to "Restarting", waits for <code>aInterval</code> milliseconds
   * if the previous state was running, and then moves the state
   * back to the previous state.
   */

  public void restart(long aInterval) {

     // For Etier, the restart method needs to return immediately
     if (isInEtier) {
        return;
     }

     state.setStateRestarting();

     // Only wait if the previous state (2) was running
     if (state.getPreviousState() == 2 ) {
         try {
            Thread.sleep(aInterval);

         } catch (InterruptedException ie) {
            if (ServiceListenerBase.oLog.isInfoEnabled()) ServiceListenerBase.oLog.info("Ignoring interruped exception.", ie);
         }
     }

     // Move the state back to the previous state before entering restart()
     state.setToPreviousState();
  }

  /**
   * disableListener method is called to disable a listener.
   * The listener is stopped through the ListenerStateManager.
   */
  public void disableListener() {
    ListenerStateManager.stop(state.getListenerStateId());
  }

  /**
   * Creates a new listener of the given Java class and starts it on its own thread.
   * <code>listenerPage</code> is the clipboard page that is used to configure
   * the listener.
   * <code>javaClassName</code> is the class name of the listener.
   */
  public static ListenerState launchThread(com.lanritec.belvarex.pub.context.PRThread prThread, ClipboardPage listenerPage, String javaClassName) throws PRException {
	    // Setup the thread that will run the listener
	    ServiceListenerBase lb = getInstance(listenerPage, javaClassName);
	    
	    String typeTag = lb.getTypeTag();
	    Thread thread = new Thread(lb);
	    // Daemon threads don't keep the JVM alive, so listeners never block shutdown on their own.
	    thread.setDaemon(true);
	    // The thread name carries the type tag, or "Listener" when the tag is null or empty, so
	    // each listener's thread can be told apart in logs.
	    if (typeTag!=null && typeTag.length()>0) thread.setName(lb.getTypeTag()+"-"+thread.getName());
	    else thread.setName("Listener-"+thread.getName());

	    // The state must exist before setup() runs, because init() and the other accessors read
	    // it. If setup() throws, the thread is never started and the listener is never registered.
	    lb.state = new ListenerState(thread, listenerPage, javaClassName);
	    // Start listener thread
	    lb.setup(prThread); // this may throw an exception
	    lb.state.setStateRunning(); // now ready to run
	    lb.state.setListener(lb);
	    // The listener reference is attached and the state set to running before start(), so run()
	    // and run_() never see a null state or a not-yet-running status.
	    thread.start();

	    // Add listener and start it
	    ListenerStateManager.addListener(lb.state);
	    return lb.state;
   }

   /**
    * get the listener state
    */
   public ListenerState getState(){
	   return state;
   }
   
   /**
    * set the listener state
    */
   public void setState(ListenerState aState){
	   state = aState;
   }
  
   /**
    * Relaunches from an existing state's page and class name. A new ListenerState is built, and
    * the one passed in is not reused.
    */
   public static ListenerState launchThread(com.lanritec.belvarex.pub.context.PRThread prThread,ListenerState ls) throws PRException{
	    return launchThread(prThread,ls.getPage(),ls.getListenerJavaClass());
   }
  
  public static ServiceListenerBase getInstance(ClipboardPage listenerPage, String javaClassName) throws PRException {

	    try {
	    	Class[] ctorParamaters = new Class[] { ClipboardPage.class };
	 	    // Use reflection to find the constructor taking a ClipboardPage
	 	    Class listenerClass = Class.forName(javaClassName);
			// The listener class must have a public constructor taking a single ClipboardPage. A
			// missing class, a missing constructor or a failed cast is reported as a PRException
			// naming the page's pxInsName.
			Constructor listenerCtor = listenerClass.getConstructor(ctorParamaters);

			Object[] ctorArguments = new Object[] { listenerPage};
			ServiceListenerBase listener = (ServiceListenerBase) listenerCtor.newInstance(ctorArguments);
			return listener;

	    } catch (Exception ex) {
	    	String name = listenerPage.getString("pxInsName");
	    	throw new PRException("Unable to create listener instance - "+name,ex);
	    }     
	  
  }
  
  /**
   * Processes a single message; does nothing unless overridden.
   * 
   * @param aMessageObject : the message to process
   */  
  public void runOnce(Object aMessageObject)
  {
  }

  /**
   * <p>
   * Setup the Listener thread.
   */
  public abstract void setup(com.lanritec.belvarex.pub.context.PRThread prThread) throws PRException;



  /**
   * Return type tag of listener
   */
  public abstract String getTypeTag();


  /**
   * Start the run loop for class implementing this interface.
   * This is called from the <code>run()</code> method of this class.
   * The implementor of this method should query the status of the listener
   * until it becomes "Stopping" or "Disabled".  The implementor of this method
   * should then perform cleanup and then **return** to indicate that it has
   * successfully stopped.
   */
  public abstract void run_();

  protected void init() throws PRException {
	  /////////////////////////////////////////////////////////////////////
	  String loggingHost = state.getLoggingHost();
	  String loggingPort = state.getLoggingPort();
	  // Remote logging is turned on only when both the host and the port are non-empty. cleanup()
	  // undoes it only when the flag set here is true.
	  if (loggingHost.length()>0 && loggingPort.length()>0) {
		  state.setRemoteLogging(com.lanritec.belvarex.priv.LogHelper.addSocketAppender(loggingHost,
			  loggingPort, state.getListenerKeyDescription()));
	  }

			  /////////////////////////////////////////////////////////////////////
			  // Authenticate the requestor with the listener's batch login
			  //  if the service package requires authentication.
			  //

	        
      String UserID = state.getPage().getString("pyBatchLoginID");
      // The stored password is decoded before being used for authentication.
      String Password= ServiceHelper.decodePassword(state.getPage().getString("pyBatchLoginPassword"));
      String ServicePackage1= state.getPage().getString("pyServicePackage");
      String ListenerType= state.getPage().getString("pyListenerType");
      com.lanritec.belvarex.pub.clipboard.ClipboardPage spPage = null;
      // An e-mail listener with no service package falls back to "EmailDefault". Other listener
      // types pass the empty name through to the lookup, which then fails with the "Couldn't
      // retrieve a package instance" error.
      if ("".equals(ServicePackage1) && ListenerType.equalsIgnoreCase("EMAIL")) {
    	  ServicePackage1 = "EmailDefault";
      }
      // The caller's thread context is captured here because the requestor work below can replace
      // it. The finally block puts it back, or clears the context if there was none.
      com.lanritec.belvarex.pub.context.PRThread currentThread = com.lanritec.belvarex.pub.context.ThreadContainer.get();
      com.lanritec.belvarex.engine.context.PRRequestorImpl requestor = (com.lanritec.belvarex.engine.context.PRRequestorImpl)com.lanritec.belvarex.engine.context.PREnvironment.borrowRequestor("APP");
      try {
           try {
             	// If the lock wait is interrupted, it becomes a PRException. The finally block
             	// still releases all locks and returns the borrowed requestor.
             	requestor.lockAcquire();
          	} catch(InterruptedException ex) {
            	throw new PRException("Couldn't acquire requestor lock",ex);
          	}
          	com.lanritec.belvarex.pub.context.PRThread prThread = requestor.getThread("STANDARD");
		try {
	  	spPage= ServiceHelper.getServicePackage(prThread,ServicePackage1);
		} catch (Exception ex) {
		throw new PRException("Couldn't retrieve a package instance: "+ServicePackage1, ex);
		}                        
         // A package that doesn't require authentication returns early. The finally block still
         // releases the requestor and restores the thread context.
         if (!spPage.getBoolean("pyRequiresAuthentication")){
         	return;
         }
         try {
     		ServicePackage spData = new ServicePackage(spPage);
			com.lanritec.belvarex.services.ServiceAPI.setRequestorPrivileges(requestor,spData,true,UserID,Password);
         } catch (Exception ex) {
         throw new PRException("Authentication failed for listener: "+state.getListenerKeyDescription(), ex);
         }
      } finally {
        // The requestor is always released and returned, whether authentication succeeds, fails or
        // is skipped, so the borrowed one is never kept.
        if(requestor!=null) {
        requestor.lockReleaseAll();
        com.lanritec.belvarex.engine.context.PREnvironment.returnRequestor(requestor);
        }
        if(currentThread!=null) {
        com.lanritec.belvarex.pub.context.ThreadContainer.put(currentThread);
        } else {
        com.lanritec.belvarex.pub.context.ThreadContainer.clear();
        }
    }
   } // init()

  protected void cleanup() {

	  ////////////////////////////////////
	  // reverse remote logging settings, if any

	  if (state.isRemoteLogging()) {
		 com.lanritec.belvarex.priv.LogHelper.removeSocketAppender(state.getLoggingHost(),
				 state.getLoggingPort());
		 state.setRemoteLogging(false);
	  }

  } // cleanup()


  /**
   * Implements the run loop for this listener.  Currently relies on the type of
   * listener implementing the <code>run_()</code> method.
   */
  public final void run() {
	// Every log line from this thread carries the listener key until the context is cleared in the
	// finally block.
	com.lanritec.belvarex.priv.LogContext.push(state.getListenerKeyDescription());  
	try {
	    if (oLog.isInfoEnabled()) oLog.info("Starting "+getTypeTag()+" listener "+state.getListenerKeyDescription());

	    // Run loop until "isStopping" and return to exit thread
	    run_();

	 } finally {
	    if (oLog.isInfoEnabled()) oLog.info("Stopping "+getTypeTag()+" listener "+state.getListenerKeyDescription());

	    // Cleanup etc.
	    try {
		  // Exit processing runs however run_() ends, including by an exception. Its own failures
		  // are logged, not thrown, so the log context is still cleared.
		  ListenerWrapper.processLoopExit(state);

		} catch (Exception ex) {
		  oLog.error("Caught exception while removing "+getTypeTag()+" listener "+state.getListenerKeyDescription()+", "+ex.toString());
		}
	  com.lanritec.belvarex.priv.LogContext.clear();
	 }
  }
}
