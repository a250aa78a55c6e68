/*
 * Opens persisted instances for the engine, backs out or flushes a transaction's queued writes,
 * and keeps the authorization caches in step when authorization rules change. The queue of
 * deferred operations and the set of lock handles to release at the end of a transaction are
 * shared by rollback and flushDeferredOps, and both release those locks through the lock manager.
 * All public open overloads funnel into one private open, which checks lock permission, may lock
 * before reading, reads the instance directly or through rule resolution, checks open permission,
 * may lock again, and unlocks in a finally block if the result is not to be kept. Reporter entries
 * are pushed and popped around rollback and open so that nested operations report in order.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.authorization.context.AuthorizationContextManager;
import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALDuration;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRSessionContext;
import com.lanritec.belvarex.pub.context.ThreadInEtier;
import com.lanritec.belvarex.pub.database.AuthorizationException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.ConnectionException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.RulesetList;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class DatabaseImpl implements PegaDatabase
{
   /**
    * When true, an opened page of a class that allows locking but had no lock attempt made on it
    * is marked read-only at the end of open.
    */
   private static boolean SET_PAGES_READ_ONLY_WHEN_NOT_LOCKED;
   /**
    * May be null. The open overloads then pass no ruleset list, open skips PAL timing and
    * flushDeferredOps skips the new transaction id, but any security check in open dereferences
    * it, so checked opens need a thread.
    */
   private final PRThreadImpl mThread;
   /**
    * Queue of writes held until flushDeferredOps processes and clears it, or rollback backs it
    * out.
    */
   private DeferredOperations mDeferredOps = new DeferredOperations(this);
   /** lock handles which should be released on a commit or rollback */
   private final Set         mReleaseOnCommitLockSet = new HashSet();
   /**
    * Performs every unlock done here: by handle for the release-on-commit set, and by keys, handle
    * or page when open gives up a lock.
    */
   private LockManagerImpl   mLockManager;

   /**
    * Every push below is matched by a pop in a finally block, so the stack stays balanced when an
    * operation throws.
    */
   private final Reporter.Stack mReporterStack = new Reporter.Stack(this);

   /**
    * Dispatches on the changed page's pxObjClass: access groups and applications are handed
    * straight to AuthorizationContextManager with aIsDelete, the two object-access rule classes
    * trigger a purge of generated access rows followed by a role cache reset, and pages of any
    * other class are ignored.
    */
   private void noteAuthorizationChange(final ClipboardPage aPage, final boolean aIsDelete)
   {
           final String sClassName = aPage.getString("pxObjClass");
           if (sClassName.equals("Data-Admin-Operator-AccessGroup"))
           {
               /* Update local level */
               AuthorizationContextManager.updateAccessGroup(mThread, aPage, aIsDelete);
           }
           else if (sClassName.equals("Rule-Application"))
           {
               AuthorizationContextManager.updateApplication(mThread, aPage, aIsDelete);
           }
           else if ((sClassName.equals("Rule-Access-Role-Obj")) ||
                    (sClassName.equals("Rule-Access-Deny-Obj")))
           {
               /* First purge the generated access entries, and then update
                  local level. */
               boolean bEntriesPurged = false;
               // The purge of generated access rows is retried only for connection failures
               // outside a transaction, and only on a database with failover enabled. Any other
               // failure returns without purging, and the role cache is then not cleared. A
               // DatabaseException that is not a connection failure is logged and also
               // returns.
               while (bEntriesPurged == false)
               {
                   // Declared inside the loop, so each retry starts from null; if a failure comes
                   // before the statement is prepared, the wrapped exception carries no SQL text
                   // and no inserts.
                   DatabasePreparedStatement stmt = null;
                   try
                   {
                       // Looked up before the inner try blocks, so if the class map lookup throws,
                       // the cache removal in the outer finally is never reached for this attempt.
                       ClassDefinitionImpl instanceClass =
                           ClassMap.getClassMap().getDef("Rule-System-Generated-Access");
                       DatabaseTable accessRuleTable =
                           ClassMap.getClassMap().getTableName("Rule-System-Generated-Access", this);
                       final String accessRuleDBName = accessRuleTable.getDBName();
                       final String accessRuleTableName = accessRuleTable.getFullyQualifiedTableName();
                       try
                       {
                           // The connection comes from this database's connection store and is
                           // handed back in the finally below whether or not the delete succeeds.
                           DatabaseConnection conn = getConnectionStore().getConnection(accessRuleDBName);
                           try
                           {
                               // The statement deletes every row whose pxObjClass is the
                               // generated-access class, not only rows tied to aPage, so one
                               // changed rule clears all generated access entries.
                               String sqlStatement =
                                   StringUtils.concat(0, "delete from ", accessRuleTableName,
                                                      " where pxObjClass = ?");
                               stmt = conn.prepareStatement(sqlStatement,
                                                            accessRuleTableName,
                                                            "delete",
                                                            accessRuleTableName);
                               try
                               {
                                    stmt.setString(1,"Rule-System-Generated-Access");
                                    if (oLog.isDebugEnabled())
                                    {
                                        oLog.debug("Running following SQL to delete a cached access: " +
                                                   sqlStatement);
                                    }
                                    stmt.executeUpdate();
                                    // Set only after executeUpdate returns, so the loop ends only
                                    // through a successful delete or one of the return statements
                                    // in the catch blocks.
                                    bEntriesPurged = true;
                               }
                               finally
                               {
                                   stmt.close();
                               }
                           }
                           finally
                           {
                               getConnectionStore().returnConnection(conn,accessRuleDBName);
                           }
                       }
                       finally
                       {
                           // Runs on every attempt, failed ones included, so the cached class
                           // instances are dropped even when the purge itself fails or is retried.
                           CacheContainer.getInstance().remove(instanceClass, this);
                       }
                   }
                   catch (SQLException ex)
                   {
                       String msg =
                           "failed to get the instanceClass definition for \"" +
                           "Rule-System-Generated-Access" + "\" instances based on a change to \"" +
                           aPage.getString("pxInsName") + "\"";
                       // A raw SQLException is classified into a DatabaseException; only when that
                       // classification yields a ConnectionException can the loop retry.
                       DatabaseException dbEx =
                           ExceptionInformation.createExceptionDueToDBFailure
                           (ex,
                            30,
                            msg,
                            ConnectionManager.getBaseDBName(),
                            stmt == null ? null : stmt.getPreparedStatementSQL(),
                            stmt == null ? null : stmt.getInserts());
                       if (oLog.isDebugEnabled())
                       {
                           oLog.debug(msg,dbEx);
                       }
                       // Same rule as the direct ConnectionException catch below: give up inside a
                       // transaction or when the database has no failover, and retry otherwise.
                       if (dbEx instanceof ConnectionException)
                       {
                           if (getConnectionStore().isInTransaction())
                           {
                               oLog.debug(msg,dbEx);
                               // Inside a transaction, so no retry.
                               return;
                           }
                           if (!ConnectionManager.isFailoverEnabledForDB(
                                                             ((ConnectionException)dbEx).getDBName()))
                           {
                               oLog.debug(msg,dbEx);
                               // Failover not enabled so auth changes not going to get applied
                               return;
                           }
                           // Otherwise... loop around and try again (failover)
                           oLog.debug("\tRetrying operation");
                           // Restarts the loop, which repeats the class lookup, takes a new
                           // connection and prepares a new statement.
                           continue;
                       }

                       // Non-failover....
                       oLog.debug(msg,dbEx);
                       return;
                   }
                   catch (ConnectionException ex)
                   {
                       // Caught before DatabaseException; unlike the SQLException path, this one
                       // falls off the end of the catch and lets the while loop retry without an
                       // explicit continue.
                       String msg =
                           "Failed updating authorization due to change in " +
                           "Rule-System-Generated-Access" + "\" for class \"" +
                           aPage.getString("pxInsName") + "\"";
                       oLog.info(msg,ex);

                       if (getConnectionStore().isInTransaction())
                       {
                           // Inside a transaction, so no retry.
                           return;
                       }
                       if (!ConnectionManager.isFailoverEnabledForDB(ex.getDBName()))
                       {
                           // Failover not enabled so auth changes not going to get applied
                           return;
                       }
                       // Otherwise... loop around and try again (failover)
                       if (oLog.isInfoEnabled())
                       {
                           oLog.info("Failed updating authorization due to change in " +
                                     "Rule-System-Generated-Access" + "\" for class \"" +
                                     aPage.getString("pxInsName") + "\"; retrying operation",
                                     ex);
                       }
                   }
                   catch (DatabaseException ex)
                   {
                       // Any other database failure ends the method, leaving the cached access
                       // roles in place because the purge did not happen.
                       if (oLog.isDebugEnabled())
                       {
                           oLog.debug(
                               "failed to get the instanceClass definition for \"" +
                               "Rule-System-Generated-Access" + "\" instances based on a change to \"" +
                               aPage.getString("pxInsName") + "\"", ex);
                       }
                       return;
                   }
               }
               // Reached only after the delete succeeded, so cached roles are never cleared while
               // stale generated rows remain.
               AuthorizationContextManager.removeCachedAccessRoles(aPage);
           }
       }

   /**
    * Always marks a container-managed transaction for rollback before backing out local state.
    */
   public void rollback() throws DatabaseException
   {
       rollback(true);
   }

   /**
    * aMarkForRollback controls only the container's rollback-only flag; deferred operations are
    * backed out and release-on-commit locks are unlocked in either case.
    */
   private void rollback(boolean aMarkForRollback)
           throws DatabaseException
   {
       // General back-out
       Reporter reporter = mReporterStack.push("high-level rollback");
       if (aMarkForRollback)
       {
           // mark transaction for rollback
           if (isContainerProvidingOurTransaction())
           {
               // Only when the container supplies the transaction is the session marked
               // rollback-only; otherwise the back-out below is purely local.
               PRSessionContext prContext = ThreadInEtier.getSession();
               prContext.setRollbackOnly(new Exception());
           }
       }
       // Queued writes are backed out before the locks protecting their instances are released.
       try
       {
           // Back out deferred operations
           mDeferredOps.rollback();

           // release any locks acquired under this transaction
           if (mReleaseOnCommitLockSet.size() > 0)
           {
               // Iterating a copy keeps the loop valid if unlock removes handles from the live set
               // while it runs.
               HashSet lockSetClone = (HashSet) ((HashSet) mReleaseOnCommitLockSet).clone();
               Iterator lockIter = lockSetClone.iterator();
               while (lockIter.hasNext())
               {
                   mLockManager.unlock((String) lockIter.next(), false, true);
               }
           }
       }
       finally
       {
           mReporterStack.pop(reporter);
       }

   }

   /**
    * Processes the queued writes, optionally releases this transaction's locks, and in every case
    * ends with an empty queue and a new transaction id.
    */
   public void flushDeferredOps(boolean aReleaseLocks)
           throws DatabaseException
   {
       // The queue is checked before anything in it is processed, so a bad entry stops the flush
       // before any write is applied.
       failIfBadDeferredOperation();
       try
       {
           processUpdates(mDeferredOps, mReleaseOnCommitLockSet, false);
           if (aReleaseLocks)
           {
               // Same copy-then-iterate pattern as rollback, so unlock may change the live set
               // without breaking the loop.
               HashSet lockSetClone = (HashSet) ((HashSet) mReleaseOnCommitLockSet).clone();
               Iterator lockIter = lockSetClone.iterator();
               while (lockIter.hasNext())
               {
                   mLockManager.unlock((String) lockIter.next(), false, true);
               }
               // Cleared only when locks are released here; with aReleaseLocks false the handles
               // stay for a later commit or rollback.
               mReleaseOnCommitLockSet.clear();
           }
       }
       finally
       {
           // Runs even if processing throws, so a failed flush discards the queued operations
           // instead of leaving them for the next flush.
           mDeferredOps.clear();
           if (mThread != null)
           {
               // A fresh transaction id marks the boundary after each flush, whether it succeeded
               // or not.
               mThread.generateTransactionId(null, false);
           }
       }
   }


   /**
    * Opens by key page with no lock and no lock info.
    */
   public ClipboardPage open(StringMap aInstancePage, boolean aCheckSecurity)
           throws DatabaseException
   {
       return open(aInstancePage,aCheckSecurity,false,false,null);
   }

   /**
    * Resolves the class from the key page and opens with the requestor's rulesets; the stale-only
    * flag is false, so the instance is always read.
    */
   public ClipboardPage open(StringMap aInstancePage,
                             boolean   aCheckSecurity,
                             boolean   aLock,
                             boolean   aUnlockOnCommit,
                             StringMap aLockInfo)
           throws DatabaseException
   {
       RulesetList rulesetList = null;
       if (mThread != null)
       {
           // The base ruleset is forced into the list before use; with no thread the list stays
           // null, and a class that needs rule resolution then fails in the private open.
           rulesetList = ((PRRequestorImpl) mThread.getRequestor()).getAuthorization().getRuleSets();
           rulesetList.makeSureBaseRulesetIsIncluded();
       }

       return open(Opener.getClassFromKeyPage(aInstancePage),
                   aInstancePage,
                   null,
                   rulesetList,
                   aCheckSecurity,
                   false,
                   aLock,
                   aUnlockOnCommit,
                   aLockInfo);
   }

   /**
    * Uses the caller's ruleset list instead of the requestor's, and never locks.
    */
   public ClipboardPage open(StringMap      aInstancePage,
                             RulesetList aRuleSetList,
                             boolean aCheckSecurity)
           throws DatabaseException
   {
       return open(Opener.getClassFromKeyPage(aInstancePage),
                   aInstancePage,
                   null,
                   aRuleSetList,
                   aCheckSecurity,
                   false,
                   false,
                   false,
                   null);
   }



   /**
    * Same as the five-argument open but with the stale-only flag set, so the opener may report
    * nothing newer, and a lock result of 0 returns the given page as is.
    */
   public ClipboardPage openIfStale(ClipboardPage aInstancePage,
                                    boolean       aCheckSecurity,
                                    boolean       aLock,
                                    boolean       aUnlockOnCommit,
                                    StringMap     aLockInfo)
           throws DatabaseException
   {
       RulesetList rulesetList = null;
       if (mThread != null)
       {
           rulesetList = ((PRRequestorImpl) mThread.getRequestor()).getAuthorization().getRuleSets();
           rulesetList.makeSureBaseRulesetIsIncluded();
       }
       return open(Opener.getClassFromKeyPage(aInstancePage),
                   aInstancePage,
                   null,
                   rulesetList,
                   aCheckSecurity,
                   true,
                   aLock,
                   aUnlockOnCommit,
                   aLockInfo);
   }

   /**
    * authorizedToLock moves from 'u' to 'y' or 'n' once the opened page is known; locked stays -1
    * until a lock attempt is made, and any other value is that attempt's result. A lock held when
    * the method leaves is released in the finally block unless the page was opened, open access
    * was granted and lock permission was not refused.
    */
   private ClipboardPage open(ClassDefinitionImpl aClass,
                              StringMap aKeys,
                              String aInstanceName,
                              RulesetList aRuleSetList,
                              boolean aCheckSecurity,
                              boolean aOnlyIfStale,
                              boolean aLock,
                              boolean aUnlockOnCommit,
                              StringMap aLockInfo)
           throws DatabaseException
   {
       // The reporter label records the class and whether the instance is located by keys or by
       // instance name.
       Reporter reporter = mReporterStack.push(StringUtils.concat(0, "open instance of class ",
                                                                  aClass.getName(),
                                                                  (aKeys == null) ? " by instance name" : " by keys"));
       try
       {
           // 'y' = may lock, 'n' = may not lock, 'u' = not yet known
           char authorizedToLock;

           // First, is this class able to receive instances ?
           if (!aClass.canWriteInstances())
           {
               // A class that cannot write instances cannot open instances
               throw BadInputException.createClassCannotHaveInstancesException
                                             (aClass.getName(),
                                              ("Cannot open an instance of class " +
                                              aClass.getName()));
           }

           // Second, are we even able to lock this class?
           if (aCheckSecurity)
           {
               // Decision table: without security, or without a lock request, locking counts as
               // authorized; with security and a lock request, a class that disallows locking gets
               // 'n', and one that allows it gets the pre-open check's answer.
               if (aLock)
               {
                   if (aClass.allowsLocking())
                   {
                       authorizedToLock =
                           checkPermissionToLockBeforeInstanceIsOpened(aClass,
                                                                       aKeys,
                                                                       aInstanceName,
                                                                       aLockInfo);
                   }
                   else
                   {
                       authorizedToLock = 'n';
                   }
               }
               else
               {
                   authorizedToLock = 'y';
               }
           }
           else
           {
               authorizedToLock = 'y';
           }

           // now declare all the variables we need
           ClipboardPage cpResultPage = null;
           // -1 is distinct from every lock attempt result, which is what the later checks and the
           // finally block rely on.
           int locked = -1;
           boolean authorizedToOpen = false;

           // Then try to perform a lock before opening the instance,
           // if we recognize that we are able to obtain the necessary handle info
           if (aLock)
           {
               if (aClass.allowsLocking())
               {
                   // A lock before reading is tried only when permission is not already refused
                   // and the handle can be formed, either because the keys suffice or because this
                   // is a stale-only open; otherwise locking waits for the opened page.
                   if ((authorizedToLock != 'n') &&
                       (aOnlyIfStale || haveEnoughInfoFromKeysToLockInstance(aClass)))
                   {
                       locked = performLockAttempt(aClass,
                                                   null,
                                                   aKeys,
                                                   aInstanceName,
                                                   aUnlockOnCommit,
                                                   aLockInfo);
                   }
               }
               else
               {
                   // The setting defaults to true, so a lock requested on a class that disallows
                   // locking is reported unless that compatibility setting turns it off; the open
                   // still goes ahead.
                   if (Settings.getAsBoolean("compatibility/warnIfLockUnlockableInstance",true))
                   {
                       reportCannotLockUnlockableInstance(aClass, aLockInfo);
                   }
               }
           }
           // Everything from here to the return is covered by the unlock logic in the finally,
           // including exceptions from rule resolution, opening and the authorization checks.
           try
           {
               /* Now open the instance. A lock taken above is released in the
                  'finally' clause of this try block if the open does not succeed */

               // classes using inheritance or rule resolution go through rule resolution
               if (aClass.usesInheritance() || aClass.usesRuleResolution())
               {
                   // Time the rule I/O
                   PALImpl pal = mThread == null ? null : (PALImpl)mThread.getPAL();
                   PALDuration ruleTimer;
                   if (pal == null)
                       ruleTimer = null;
                   else
                   {
                       // Rule I/O time and rule count are recorded on the thread's PAL only when
                       // one exists; the timer is stopped in a finally so a failed resolution
                       // still ends the timing.
                       ruleTimer = (PALDuration) pal.getStatVal(PALStatistic.oRuleIOElapsed);
                       ((PALCount) pal.getStatVal(PALStatistic.oRuleCount)).increment();
                   }
                   if (ruleTimer != null)
                       ruleTimer.startRecursiveTiming();

                   try
                   {
                       // Rule resolution needs a ruleset list, which only the thread's requestor
                       // or an explicit caller argument supplies.
                       if (aRuleSetList == null)
                       {
                           throw new IllegalStateException("Cannot use Rule Resolution with a standalone Database Interface");
                       }
                       cpResultPage = RuleResolver.resolveRule(aClass,
                                                               (aInstanceName == null) ?
                                                                InstanceName.getInstanceName(aKeys, aClass) :
                                                                aInstanceName,
                                                               aRuleSetList,
                                                               null,this);
                   }
                   finally
                   {
                       if (ruleTimer != null)
                           ruleTimer.stopTiming();
                   }
               }
               else
               {
                   // In stale-only mode a lock result of 0 means the caller's key page is returned
                   // without reading; the cast requires that page to be a ClipboardPageAPI.
                   if (aOnlyIfStale && locked == 0)
                   {
                       cpResultPage = (ClipboardPageAPI)aKeys;
                   }
                   else
                   {
                       // Actually open an instance
                       cpResultPage = (ClipboardPageAPI)Opener.openData(aClass,
                                                     aKeys,
                                                     null,
                                                     aInstanceName,
                                                     null,
                                                     aOnlyIfStale,
                                                     true,
                                                     true,
                                                     this);
                   }
               }
               // A null page skips both authorization checks and the second lock attempt, and
               // leads the finally block to unlock by keys or instance name.
               if (cpResultPage != null)
               {
                   if (aCheckSecurity)
                   {
                       // Now check permissions to see if this is an operator that can open this instance type
                       PRRequestorImpl req = (PRRequestorImpl) mThread.getRequestor();
                       String className = cpResultPage.getString("pxObjClass");
                       // Permission is checked against the class actually stored on the opened
                       // page, which can differ from aClass when the class heads a group or uses
                       // inheritance.
                       authorizedToOpen = req.getAuthorization().haveAccessWithFrame(
                                             mThread,
                                             className,
                                             0,
                                             cpResultPage);
                       // The longer message names the class the rule is defined on, because for
                       // inheritance classes access may be refused for either class.
                       if (!authorizedToOpen)
                       {
                           String msg;
                           if (aClass.usesInheritance())
                           {
                               msg = StringUtils.concat(0, "You are not authorized to open instances of class ",
                                                        className,
                                                        ", or Rules defined on class ",
                                                        cpResultPage.getString("pyClassName"));
                           }
                           else
                           {
                               msg = StringUtils.concat(0, "You are not authorized to open instances of class ",
                                                        className);
                           }
                           // The exception carries the instance key, is logged at info level and
                           // thrown; the finally block then releases any lock taken.
                           AuthorizationException ex = AuthorizationException.createCannotOpenException(
                                                             cpResultPage.getString("pzInsKey"));
                           oLog.info(msg,ex);
                           throw ex;
                       }
                   }
                   else
                   {
                       authorizedToOpen = true;
                   }
               }
               // next, "process" the reponse to the lock check given an open result page
               if (aLock && aClass.allowsLocking())
               {
                   // An undecided lock permission is settled now against the opened page; a
                   // refusal is reported but does not fail the open, which returns the page
                   // without a lock.
                   if (authorizedToLock == 'u')
                   {
                       PRRequestorImpl req = (PRRequestorImpl) mThread.getRequestor();
                       boolean havePermission = req.getAuthorization().haveAccessWithFrame
                                                   (mThread,
                                                    aClass.getName(),
                                                    1,
                                                    cpResultPage);
                       if (havePermission)
                       {
                           authorizedToLock = 'y';
                       }
                       else
                       {
                           // Actually log the security violation
                               reportNoPermissionToLock(aClass,
                                             aKeys,
                                             aInstanceName,
                                             aLockInfo);
                           authorizedToLock = 'n';
                       }
                   }
               }

               // "deferred" or second lock attempt
               if ( (locked == -1) &&
                    (cpResultPage != null) &&
                    (aLock && aClass.allowsLocking()) &&
                    (authorizedToLock == 'y'))
               {
                   // Example: a head-of-class-group class, with keys too sparse for a handle,
                   // skips the early lock with 'u', opens the page, gets 'y' at the check above,
                   // and is locked here using the opened page as the key source.
                   locked = performLockAttempt(aClass,
                                               null,
                                               cpResultPage,
                                               null,
                                               aUnlockOnCommit,
                                               aLockInfo);
               }
               // last, trim things
               if (cpResultPage != null)
               {
                   // Trimming happens on every returned page, locked or not, and before the
                   // read-only flag is set.
                   trimUnwantedPropertiesFromOpenedPage(cpResultPage);
                   if (aClass.allowsLocking() && (locked == -1) && SET_PAGES_READ_ONLY_WHEN_NOT_LOCKED)
                   {
                       ((ClipboardPageAPI)cpResultPage).setIsReadOnly(true); // Lock it down
                   }
               }
               return cpResultPage;
           }
           finally
           {
               // Only a lock that was attempted can need releasing; the page's state decides which
               // key source identifies it.
               if (locked != -1)
               {
                   // Only take action if we should no longer be interested
                   // in the result of the lock
                   if ((cpResultPage  == null) ||
                       (authorizedToLock == 'n') ||
                       !authorizedToOpen)
                   {
                       // With no page, the lock is released through the same source used to take
                       // it: keys when present, otherwise a handle built from the class and
                       // instance name.
                       if (cpResultPage == null)
                       {
                           if (aKeys != null)
                           {
                               mLockManager.unlock(aKeys, false);
                           }
                           else
                           {
                               mLockManager.unlock(InstanceName.getHandleFromInstanceName(aClass, aInstanceName), false);
                           }
                       }
                       else
                       {
                           mLockManager.unlock(cpResultPage, false);
                       }
                   }
               }
           }
       }
       finally
       {
           mReporterStack.pop(reporter);
       }
    }

    /**
     * Opens by instance handle with no lock and no lock info.
     */
    public ClipboardPage open(String  aInstanceHandle, boolean aCheckSecurity)
        throws DatabaseException
    {
        return open(aInstanceHandle, aCheckSecurity, false, false, null);
    }

    /**
     * Returns 'y' or 'n' when permission to modify can be decided from the class and handle alone,
     * and 'u' when it must wait for the opened instance.
     */
    private char checkPermissionToLockBeforeInstanceIsOpened
                    (ClassDefinitionImpl aClass,
                     String aHandle,
                     StringMap aLockInfo)
    {
        PRRequestorImpl req = (PRRequestorImpl) mThread.getRequestor();

        // A class-group head gives no single class to check before the instance is read, so the
        // decision is deferred.
        if (aClass.isHeadOfClassGroup())
        {
            // Decided once the instance is opened
            return 'u';
        }
        else
        {
            String definedOnClass = null;
            if (aClass.usesInheritance())
            {
                // For inheritance classes the defined-on class is taken from the handle so the
                // check covers the rule's own class; otherwise it stays null.
                definedOnClass = InstanceName.getDefinedOnClassFromHandle(aHandle);
            }
            try
            {
                if (req.getAuthorization().haveAccessWithFrame(mThread, aClass.getName(),definedOnClass,1))
                {
                    return 'y';
                }
                else
                {
                    // The exception is created, but not thrown.
                    AuthorizationException.createCannotModifyException(aHandle);
                    // When lock info is supplied, the refusal reason is written into it for the
                    // caller; a null lock info just gets the 'n'.
                    if (aLockInfo != null)
                    {
                        aLockInfo.putString("ErrorMessage",
                                            "Database-Authorization-NoModifyAccess");
                    }
                    // Refusal is returned rather than thrown, letting open go ahead without a
                    // lock.
                    return 'n';
                }
            }
            catch (IndeterminateConditionalException ex)
            {
                // Decided once the instance is opened
                return 'u';
            }

        }
    }
}
