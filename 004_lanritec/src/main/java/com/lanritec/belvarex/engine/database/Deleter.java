/*
 * Deletes a stored instance either at once, through a prepared SQL delete in deleteInstance, or by
 * queuing a deferred delete in deleteDeferred that runs later at commit. deleteDeferred looks up
 * the page's class, stamps the instance handle into pzInsKey, optionally checks authorization,
 * confirms the lock when commits require locks, then records change, index and trigger effects
 * before queuing a DeleteInstance built from a copy of the page. If it fails and the database
 * requires locks for commit, it queues a DeleteInstance carrying the error and then rethrows. An
 * I/O counter and timer on the thread's PAL cover the deferred work.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALDuration;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.AuthorizationException;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.LockGoneException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.sql.SQLException;
import java.util.List;

/**
 * Class that implements the deletion of an instance (if no deferred locking/saving is required)
 * and of a deferred delete (if locking/saving is required).
 */
final class Deleter
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";
    public static final String VERSION = ModuleVersion.register(
        "$Id: Deleter.java,v 1.17 2007/04/13 13:24:11 jdoe Exp $");
    static Class deleterClass;
    /**
     * The logger's class is resolved once through classForName and cached in deleterClass.
     */
    private static final LogHelper oLog = 
    	new LogHelper(deleterClass == null ?
    			(deleterClass = classForName("com.lanritec.belvarex.engine.database.Deleter")) : 
    				deleterClass);
    
    /**
     * Returns true only when the update reports exactly one affected row, so zero rows or several
     * rows both give false.
     */
    static boolean deleteInstance(StringMap aInstancePage, ClassDefinitionImpl aClass, ClassSQL aSQL, 
                                  DatabaseConnection aConnection, DatabaseImpl aDB)
        throws DatabaseException
    {
        String deleteInstanceStmt = aSQL.getDeleteStatement();
        DatabasePreparedStatement stmt = null;
        try {
            stmt = aConnection.prepareStatement(deleteInstanceStmt, aClass.getName(), "delete", 
                                                aSQL.getTableName());
            // External tables bind their parameters from the open columns of the page rather than
            // from the instance key.
            if (aSQL.isExternal()) {
                List columns = aSQL.getOpenColumns();
                PageDatabaseMapper.fillInExternalTableSelectStatementFromPageWithoutStream(
                    aInstancePage, columns, stmt,
                    ClassMap.getClassMap().getTableName(aClass.getName(), aDB), 
                    aDB == null ? null : aDB.getThread());
            } else {
                // Parameters must follow the placeholder order of getDeleteStatement: with a
                // deleted column the binding is true at 1, the key at 2 and false at 3; without
                // it, the key alone goes to 1.
                int insertIdx = 1;
                if (aSQL.usesDeletedColumn()) {
                    stmt.setBoolean(insertIdx, true);
                    insertIdx++;
                }
                stmt.setString(insertIdx, aInstancePage.getString("pzInsKey"));
                insertIdx++;    
                if (aSQL.usesDeletedColumn()) {
                    stmt.setBoolean(insertIdx, false);
                    insertIdx++;    
                }
            }
            int recCount = stmt.executeUpdate();
            return recCount == 1;
        } catch (SQLException sql) {
            // If prepareStatement itself failed, stmt is still null and no bound inserts are
            // passed into the exception.
            throw ExceptionInformation.createExceptionDueToDBFailure(sql, 30,
                "Problem deleting an instance from the database",
                aConnection.getDBName(), deleteInstanceStmt, 
                stmt == null ? null : stmt.getInserts());
        } finally {
            // A failure while closing is only logged, so it cannot replace the result or the
            // exception already in flight.
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ex) {
                    oLog.warn("Problem closing a statement after deleting an instance: " + ex.getMessage(), ex);
                }
            }
        }
    }
    
    static void deleteDeferred(ClipboardPage aInstancePage, boolean aCheckSecurity, DatabaseImpl aDB)
        throws DatabaseException
    {
    	// A null page is rejected before any lookup, since every later step and the catch blocks
    	// read from it.
    	if (aInstancePage == null) {
    		throw new NullPointerException();
    	}
        try {
        	
	        String className = aInstancePage.getString("pxObjClass");
	        ClassDefinitionImpl deleteClass = ClassDefinitionImpl.getClass(className);
	        if (deleteClass == null) {
	            oLog.error ("Trying to delete an instance with a bad class: \"" + className + "\".");
	            throw new BadClassDefinitionException(className,
	                "trying to delete an instance with a bad class: " + className);
	        }
	        ClassSQL sql = ClassMap.getClassMap().getSQL(deleteClass.getName(), aDB.getThread());
	        // The handle is written into pzInsKey so the lock message, the security errors and the
	        // queued copy all use the same key.
	        String handle = aDB.getHandle(aInstancePage);
	        aInstancePage.putString("pzInsKey", handle);
	        // Security checks run only when the caller asks for them.
	        if (aCheckSecurity) {
	            PRRequestorImpl req = (PRRequestorImpl) aDB.getThread().getRequestor();
	            if (!req.getAuthorization().haveAccessWithFrame(aDB.getThread(), className,
	                2, aInstancePage)) {
	                oLog.error("You are not authorized to delete instance "+handle+
				   " of class "+className);
	                throw AuthorizationException.createCannotDeleteException(handle);
	            }
	            // Rule-resolved classes also need a non-blank ruleset name and version, and the
	            // requestor must be allowed to update that ruleset version.
	            if (deleteClass.usesRuleResolution()) {
	                String rsName = aInstancePage.getStringIfPresent("pyRuleSet");
	                if (rsName == null || rsName.length() == 0) 
	                    throw BadInputException.createGenericBadInputException(
	                        "Cannot delete Rule " + handle + 
	                        " with security checking: its RuleSet property is blank");
	                String rsVersion = aInstancePage.getStringIfPresent("pyRuleSetVersion");
	                if (rsVersion == null || rsVersion.length() == 0) 
	                    throw BadInputException.createGenericBadInputException(
	                        "Cannot delete Rule " + handle + " from RuleSet " + rsName + 
	                        " with security checking: its RuleSet version property is blank");
	                if (!req.getAuthorization().canUpdateRuleSet(rsName, rsVersion))
	                    throw AuthorizationException.createCannotDeleteFromLockedRuleSetException(
	                       handle, rsName, rsVersion);                
	            }
	        }
	
	        // The counter is incremented and the timer started before the lock check; the finally
	        // block stops the timer even when the check throws.
	        PALImpl pal = (PALImpl) aDB.getThread().getPAL();
			((PALCount) pal.getStatVal(PALStatistic.oOtherIOCount)).increment();
			PALDuration timer = (PALDuration) pal.getStatVal(PALStatistic.oOtherIOElapsed); 
			timer.startRecursiveTiming();
			
			// a deferred delete of a lockable class must still hold the instance's lock
			try {
				// The lock is checked only when the database requires locks for commit and the
				// class allows locking; otherwise this branch does nothing.
				if (!(aDB.requireLocksForCommit() && deleteClass.allowsLocking())) {
					// needs no locks for deferred commits
				} else {
					String lockKey = aDB.getLockManager().getLockHandle(aInstancePage);
					if (oLog.isDebugEnabled()) {
						oLog.debug("Verifying that we still hold lock \"" + lockKey + 
								" for deferred save of instance " + aInstancePage.getString("pzInsKey"));
					}
					// A null result means this requestor no longer holds the lock, so the deferred
					// delete is refused with LockGoneException.
					LockManagerImpl.LockInformation lockInfo = ((LockManagerImpl) aDB.getLockManager()).holdsLock(lockKey, null);
					if (lockInfo == null) {
						String msg = StringUtils.concat(0, "The lock \"", lockKey, "\", required for this deferred delete, is not held");
						throw new LockGoneException(lockKey, null, 30, msg, null, null);
					}
				}
	            // The change is declared first, then indexes are dropped for non-external tables,
	            // commit-scope changes are cleared and delete triggers run, all before the page is
	            // copied.
	            DeclareChangesHelper.onDelete(aInstancePage, aDB.getDeferredOperationsForUpdate());
	            if (!sql.isExternal()) {
	                Indexer.deleteIndexes(aInstancePage, aDB.getDeferredOperationsForUpdate(), aDB);
	            }
	            Indexer.clearCommitScopeChanges(aInstancePage);
	            aDB.performTriggers("d", aInstancePage);
	            // The copy is taken after the triggers, so it includes their changes and is not
	            // affected by later edits to the caller's page.
	            ClipboardPage copy = aInstancePage.copy();
	            aDB.getDeferredOperationsForUpdate().add(aDB.getDeferredOperationsForUpdate().new DeleteInstance(copy));
			} finally {
				timer.stopTiming();
			}
        } catch (DatabaseException ex) {
            // copy the page so the queued DeleteInstance holds its own page
            if (aDB.requireLocksForCommit()) {
                // The failed delete is still queued, with its message and exception, so the commit
                // step can see it. The original exception is then rethrown unchanged.
                ClipboardPage copy = aInstancePage.copy(false, true);
                aDB.getDeferredOperationsForUpdate().add(
                    aDB.getDeferredOperationsForUpdate().new DeleteInstance(copy, ex.getMessage(), ex));
            }
            throw ex;
        } catch (Error ex) {
            if (aDB.requireLocksForCommit()) {
                ClipboardPage copy = aInstancePage.copy(false, true);
                aDB.getDeferredOperationsForUpdate().add(
                    aDB.getDeferredOperationsForUpdate().new DeleteInstance(copy, ex.getMessage(), ex));
            }
            throw ex;
        } catch (RuntimeException ex) {
            if (aDB.requireLocksForCommit()) {
                ClipboardPage copy = aInstancePage.copy(false, true);
                aDB.getDeferredOperationsForUpdate().add(
                    aDB.getDeferredOperationsForUpdate().new DeleteInstance(copy, ex.getMessage(), ex));
            }
            throw ex;
        }
    }

	/**
	 * Turns a ClassNotFoundException into NoClassDefFoundError, so the static logger setup can
	 * call this without a checked exception.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
    
}
