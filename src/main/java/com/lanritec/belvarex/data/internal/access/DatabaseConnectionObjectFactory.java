/*
 * Keeps a pool of released DatabaseConnectionImpl objects and hands them out again. acquire takes
 * the oldest pooled object, or creates one with the next ID when the pool is empty, and release
 * calls reduceState and appends the object to the pool. Each acquire and release records a monitor
 * action of its own kind: create, reuse or return. shutdown empties the pool, so later acquire
 * calls create new objects. The pool list is guarded by synchronizing on the list itself, and the
 * ID counter by the class lock.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.monitor.external.database.IAction;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ThreadContainer;

import java.util.LinkedList;
import java.util.List;

/**
 * A factory/repository of DatabaseConnectionImpl objects.  Connection objects are re-used to reduce 
 * the overhead of object creation.
 */
public class DatabaseConnectionObjectFactory {

  /**
   * Clears the allocation list of released connection objects.
   */
  public static void shutdown()
  {
    synchronized (mAllocations) {
      mAllocations.clear();
    }
  }
  
  /**
   * Acquire a DatabaseConnectionImpl object.
   */
  public static DatabaseConnectionImpl acquire()
  {
    DatabaseConnectionImpl dcHandle = null;
    // The lock is held only while an object is removed; creating and recording an object happen
    // outside it.
    synchronized (mAllocations) {
      if (!mAllocations.isEmpty())
      {
        // release appends at the end, so removing index 0 reuses the oldest released object first.
        dcHandle = mAllocations.remove(0);
      }
    }
    
    //If mAllocations was empty 
    if (dcHandle == null)
    {
      // getNextConnectionID is synchronized, so objects created at the same time on different
      // threads still get distinct IDs.
      dcHandle = new DatabaseConnectionImpl(getNextConnectionID());
      if(oLog.isDebugEnabled())
      { oLog.debug("Created DatabaseConnection #"+dcHandle.getID()); }

      // Both branches record an action with the same arguments except for the operation kind and
      // the message, which tell creation apart from reuse.
      IAction action = dcHandle.getReporter().createAction(dcHandle.getID(), 
                                                           ThreadContainer.get(), PREngineProvider
                                                               .getMon()
                                                               .opFinder()
                                                               .getDBFactoryCreate(), -1, 
                                                           null, 
                                                           null, null, null, null, null,
                                                           "DatabaseConnection created");
      dcHandle.recordAction(action);
      action.record();
    }
    else
    {//dcHandle already had a valid object, just reuse it!
      if (oLog.isDebugEnabled())
      { oLog.debug("Reusing DatabaseConnection #"+dcHandle.getID()); }

      IAction action = dcHandle.getReporter().createAction(dcHandle.getID(), 
                                                           ThreadContainer.get(), PREngineProvider
                                                               .getMon()
                                                               .opFinder()
                                                               .getDBFactoryReuse(), -1, 
                                                           null, 
                                                           null, null, null, null, null,
                                                           "DatabaseConnection reused");
      dcHandle.recordAction(action);
      action.record();
    }


    
    return dcHandle;
  }
  

  
  /** 
   * Returns the DatabaseConnectionImpl back to the factory for re-use.
   */
  public static void release(DatabaseConnectionImpl aConnection)
  {
    // A null argument is ignored, so callers can release without checking first.
    if (aConnection == null)
    {return;}
    
    // Runs before the object goes back into the pool, so it has finished before another thread can
    // acquire the object.
    aConnection.reduceState();
    
    IAction action = aConnection
        .getReporter()
        .createAction(aConnection.getID(), 
                      ThreadContainer.get(), 
                      PREngineProvider
                          .getMon()
                          .opFinder()
                          .getDBFactoryReturn(), 
                      -1, 
                      null, 
                      null, null, null, null, null,
                      "DatabaseConnection returned");
    aConnection.recordAction(action);
    action.record();

    synchronized (mAllocations) {
      // Appending to the end keeps the pool in release order for acquire's remove(0).
      mAllocations.add(aConnection);
    }
    
    if (oLog.isDebugEnabled())
    { oLog.debug("Returned DatabaseConnection #"+aConnection.getID()); }
  }
  
  
  
  /**
   * The counter starts at -1 and is incremented before it is returned, so the first created object
   * gets ID 0.
   */
  private static synchronized long getNextConnectionID()
  {
    mNextConnectionID++;
    return mNextConnectionID;
  }
  
  private static final String VERSION = ModuleVersion.register( "$Id: DatabaseConnectionObjectFactory.java 191442 2016-05-06 13:18:56Z SamTaylor $" );
  private static final LogHelper oLog = new LogHelper(DatabaseConnectionObjectFactory.class);

  
  /**Released DatabaseConnectionImpl objects available for reuse; access is synchronized on the list itself*/
  private static final List<DatabaseConnectionImpl> mAllocations = new LinkedList<DatabaseConnectionImpl>();

  private static long mNextConnectionID = -1;
}
