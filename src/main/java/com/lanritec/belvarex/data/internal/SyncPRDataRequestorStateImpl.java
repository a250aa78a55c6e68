package com.lanritec.belvarex.data.internal;

import com.lanritec.belvarex.data.external.PRDataRequestorState;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.PRRequestorStateImpl;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Map;

/**
  * Implements synchronized methods to be used by PRRequestor in a multithreaded
  * server environment.
  *
  */
public class SyncPRDataRequestorStateImpl
  extends PRRequestorStateImpl
  implements PRDataRequestorState {

    
  private static final String VERSION = ModuleVersion.register("$Id: SyncPRDataRequestorStateImpl.java 120785 2015-01-16 16:02:31Z DevUserB $");

  private PRDataRequestorState mBasePRDataRequestorState;

  /** Creates a new requestor state implementation. */
  public SyncPRDataRequestorStateImpl(IPRRequestor aRequestor, Map aPassivatedContext) {
    super(aRequestor);
    
    // All state lives in this delegate; the methods below forward to it, some under this object's
    // monitor.
    mBasePRDataRequestorState = new PRDataRequestorStateImpl(aRequestor, aPassivatedContext);
    
  }

  /** Activates requestor services in the specified context. */
  public void activate(Map aPassivatedContext) {
    mBasePRDataRequestorState.activate(aPassivatedContext);
  }
  
  /** Cleans up after reuse */
  public void clearForReuse(){
    mBasePRDataRequestorState.clearForReuse();
  }

  /** Cleans up for disposal or shutdown */
  public void clearForDisposal(){
    mBasePRDataRequestorState.clearForDisposal();
  }
  
  /** Passivates requestor services for transmission. */
  public Map passivate(){
    return mBasePRDataRequestorState.passivate();
  }
  
  /** Sets the flag indicating whether the database byte governor should be ignored. */
  public synchronized void setIgnoreDBByteGovernor(boolean ignoreDBByteGovernor){
    mBasePRDataRequestorState.setIgnoreDBByteGovernor(ignoreDBByteGovernor);
  }
  
  /** Returns true if the database byte governor should be ignored. */  
  public synchronized boolean isIgnoreDBByteGovernor(){
    return mBasePRDataRequestorState.isIgnoreDBByteGovernor();
  }
  
  /** Returns the date format that is based on the common time zone for the database table. */
  public final DateFormat getDBDateFormat() {
    
    // A per-thread cached formatter is preferred because SimpleDateFormat must not be shared
    // across threads.
    IPRThread prthread = (IPRThread)ThreadContainer.get();
    if (prthread != null){
      return prthread.getDBThreadState().getDBDateFormat();
    }
    
    // Without a current thread a new formatter is built on each call, with the same pattern and
    // time zone as the per-thread one.
    DateFormat df = new SimpleDateFormat( "yyyyMMdd'T'HHmmss'.'SSS z" );
    df.setTimeZone( DatabaseImpl.oDefaultTimeZone );
     return df;
  }
  
  /** Gets the global lock count. */
  public final synchronized int getGlobalLockCount() {

    return mBasePRDataRequestorState.getGlobalLockCount();

  }

  /** Increments the global lock count by one and returns the new value. */
  public final synchronized int incrementGlobalLockCount() {

    // Lock-count changes are synchronized so concurrent threads of one requestor see a consistent
    // count.
    return mBasePRDataRequestorState.incrementGlobalLockCount();

  }

  /** Decrements the global lock count by the specified amount and returns the new value. */
  public final synchronized int decrementGlobalLockCount(int aAmount){

    return mBasePRDataRequestorState.decrementGlobalLockCount(aAmount);

  }

  /** Clears the global lock count. */
  public final synchronized void clearGlobalLockCount() {

    mBasePRDataRequestorState.clearGlobalLockCount();

  }

  /**
   * Returns the date format that is based on the engine's running server Time
   * zone.
   */
  @Override
  public DateFormat getDBLocalDateFormat() {      
    return mBasePRDataRequestorState.getDBLocalDateFormat();
  }
}
