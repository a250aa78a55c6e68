/*
 * Recycles DatabaseConnection holder objects through a static pool so callers reuse them instead
 * of building new ones. acquire takes the oldest pooled object or, if the pool is empty, builds
 * one with a fresh ID. release strips the object's state through reduceState and appends it to the
 * pool. Both paths record a factory action in the object's own history. shutdown empties the pool
 * and leaves the ID counter untouched.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

/**
 * A factory for managing DatabaseConnection objects.
 *
 */
public class DatabaseConnectionObjectFactory
{
  /**
   * The module level logger.
   */
  private static final LogHelper oLog = new LogHelper(
      DatabaseConnectionObjectFactory.class);
  public static final String COPYRIGHT =
      "Copyright (c) 2003  Sample Vendor";
  public static final String VERSION =
    ModuleVersion.register("$Id: DatabaseConnectionObjectFactory.java,v 1.4 2006/04/26 21:10:27 builduser Exp $");
  /**
   * The released connection objects available for reuse.
   */
  private static final ArrayList mAllocations = new ArrayList(50);
  /**
   * The last taken connection ID
   */
  private static long            mNextConnectionID = -1;

  /**
   * Releases internal resources.
   *
   */
  public static void shutdown()
  {
    // dereference everything
    mAllocations.clear();
  }

  /**
   * Allocates a new DatabaseConnection object.
   *
   */
  public static DatabaseConnection acquire()
  {
    // Stays null when the pool is empty, which sends control to the creation branch below.
    DatabaseConnection dcHandle = null;

    // provide thread-safe access
    synchronized(mAllocations)
    {
      if(mAllocations.size() != 0)
      {
        // release appends at the end, so taking index 0 reuses objects in release order; the lock
        // covers only the list access, and creation runs outside it.
        dcHandle = (DatabaseConnection) mAllocations.remove(0);
      }
    }

    // was there something on the list ?
    if(dcHandle == null)
    {
      // no, create a new one
      dcHandle = new DatabaseConnection(getNextConnectionID());
      if(oLog.isDebugEnabled())
      {
        oLog.debug("Created DatabaseConnection #" + dcHandle.getID());
      }
      // A new object has no thread yet, so getReporter returns a temporary bootstrap reporter.
      Reporter.Action action =
        dcHandle.getReporter().createAction(dcHandle.getID(), null, Reporter.Operation.oDBFactoryCreate, -1,
                                                 null, null, null, null, null, null,
                                                 "DatabaseConnection created");
      dcHandle.recordAction(action);
      action.record();
    }
    else
    {
      if(oLog.isDebugEnabled())
      {
        oLog.debug("Reusing DatabaseConnection #" + dcHandle.getID());
      }
      Reporter.Action action =
        dcHandle.getReporter().createAction(dcHandle.getID(), null, Reporter.Operation.oDBFactoryReuse, -1,
                                                 null, null, null, null, null, null,
                                                 "DatabaseConnection reused");
      dcHandle.recordAction(action);
      action.record();
    }

    // return what we have
    return dcHandle;
  }

  /**
   * Frees a DatabaseConnection object.
   */
  public static void release(DatabaseConnection aConnection)
  {
    if(aConnection == null)
    {
      return;
    }
    // Runs before recording, so the returned action is filed without a thread and the object's
    // prepared statement and reserved flag are cleared.
    aConnection.reduceState();
    Reporter.Action action =
      aConnection.getReporter().createAction(aConnection.getID(), null, Reporter.Operation.oDBFactoryReuse, -1, null,
                                                  null, null, null, null, null,
                                                  "DatabaseConnection returned");
    aConnection.recordAction(action);
    action.record();
    synchronized(mAllocations)
    {
      // The pool has no upper bound; the capacity of 50 is only the starting size.
      mAllocations.add(aConnection);
    }
    if(oLog.isDebugEnabled())
    {
      oLog.debug("Returned DatabaseConnection #" + aConnection.getID());
    }
  }

  /**
   * Get a new connection ID
   */
  private static synchronized long getNextConnectionID()
  {
    // The counter starts at -1, so the first call returns 0, then 1, 2 and so on; class-level
    // synchronization gives concurrent calls distinct IDs.
    mNextConnectionID++;
    return mNextConnectionID;
  }

}
