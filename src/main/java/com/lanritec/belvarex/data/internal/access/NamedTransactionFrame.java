/*
 * Holds the per-name state of one named database transaction: its name, a deferred-operations
 * list, the lock names to release on commit, a root Transaction obtained from a DataStoreManager,
 * and two flags. Callers read and update this state through the accessors; the lock set is
 * returned live and changed in place. assertComplete checks that the deferred operations and locks
 * are drained and that the store is outside a transaction. diagnosticDestroy drops the list and
 * store, after which assertComplete fails with a NullPointerException.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.internal.store.DataStoreManager;
import com.lanritec.belvarex.data.internal.store.Transaction;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.HashSet;
import java.util.Set;

final class NamedTransactionFrame
{
  private static final String VERSION = ModuleVersion.register( "$Id: NamedTransactionFrame.java 207177 2016-08-05 15:57:06Z JaneRoe $" );


  private static final LogHelper oLog = new LogHelper( NamedTransactionFrame.class );
  /**
   * The event name used by the tracer for named transactions.
   */
  public static final String TRACER_EVENT_NAME = "Named Transactions";

  private final String mTransactionName;
  private DeferredOperationsImpl mDeferredOps;


  /**
   * Field initializers run before this body even though they appear below, so the lock set and
   * both flags are ready here. Each frame gets its own deferred-operations list and a fresh root
   * transaction.
   */
  protected NamedTransactionFrame(DatabaseImpl aDB, String aName)
  {
    mTransactionName = aName;
    mDeferredOps = new DeferredOperationsImpl(aDB);
    mConnectionStore = new DataStoreManager(aDB).newRootTransaction();
  }


  /**
   * Returned as is by getReleaseOnCommitLocks, so callers add and remove lock names directly on
   * this set.
   */
  private final Set<String> mReleaseOnCommitLockSet = new HashSet<String>(); // Set of lock names to be released on commit.
  private Transaction mConnectionStore;
  private boolean executingUpdates = false;
  private boolean mSuppressFinishTransaction = false;

  protected final String getName()
  {
    return mTransactionName;
  }

  protected final DeferredOperationsImpl getDeferredOperations()
  {
    return mDeferredOps;
  }

  /**
   * Replaces the list that assertComplete inspects; passing null makes a later assertComplete
   * throw a NullPointerException.
   */
  protected final void setDeferredOperationsList(DeferredOperationsImpl aOps)
  {
    mDeferredOps = aOps;
  }

  protected final Set<String> getReleaseOnCommitLocks()
  {
    return mReleaseOnCommitLockSet;
  }


  /**
   * Checks run in a fixed order: pending deferred operations first, then unreleased locks, then
   * the store's own transaction state. The first failure stops the checks and names this
   * transaction in its message.
   */
  protected final void assertComplete() throws DatabaseException
  {
    if (!mDeferredOps.isEmpty())
    {
      throw new DatabaseException("Deferred operations list for \"" + mTransactionName + "\" is not empty.");
    }
    if (!mReleaseOnCommitLockSet.isEmpty())
    {
      throw new DatabaseException("Release on commit locks for \"" + mTransactionName + "\" is not empty.");
    }
    mConnectionStore.assertNotInTransaction(mTransactionName);
  }


  /**
   * Clears only the list and the store; the name, lock set and flags remain intact.
   */
  protected final void diagnosticDestroy()
  {
    mDeferredOps = null;
    mConnectionStore = null;
  }

  protected final boolean isTransactionFinishSuppressed()
  {
    return mSuppressFinishTransaction;
  }

  protected final void setSuppressFinishTransaction(boolean aValue)
  {
    mSuppressFinishTransaction = aValue;
  }

  protected final Transaction getConnectionStore()
  {
    return mConnectionStore;
  }

  /**
   * Gets the value of the attribute {@link #executingUpdates}.
   *
   * @return a boolean value to indicate if update operations are being executed
   */
  boolean isExecutingUpdates()
  {
    return executingUpdates;
  }

  /**
   * Sets the value of the attribute {@link #executingUpdates}.
   *
   * @param aExecutingUpdates <code>boolean</code>, true when updates are being executed
   */
  void setExecutingUpdates(boolean aExecutingUpdates)
  {
    executingUpdates = aExecutingUpdates;
  }

  /**
   * Swaps the store that getConnectionStore returns and assertComplete verifies; the previous
   * store is not touched.
   */
  void setTransaction(Transaction aTransaction)
  {
    mConnectionStore = aTransaction;
  }


} //class
