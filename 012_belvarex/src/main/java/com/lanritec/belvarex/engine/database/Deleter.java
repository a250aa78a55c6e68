/*
 * Removes stored instances in two ways. deleteInstance runs the class's delete statement directly
 * on a given connection. deleteDeferred checks the class, authorization, rule set and lock,
 * deletes index entries and runs delete triggers, then queues a DeleteInstance operation on the
 * database's deferred list instead of touching the table. The pzInsKey property links the two:
 * deleteDeferred writes the handle there and deleteInstance binds it as the key. When the database
 * requires locks for commit, failures in deleteDeferred are also queued with their error.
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
 * Provides support for deleting an object to/from the database.
 */
final class Deleter {
	public static final String COPYRIGHT = "Copyright (c) 2003  " + "Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: Deleter.java,v 1.14 2006/06/14 15:10:22 asmith Exp $");
	
	/**
	 * Debug logging facilities
	 */
	private static final LogHelper oLog = new LogHelper(Deleter.deleterClass == null ?
	                                           (Deleter.deleterClass = classForName("com.lanritec.belvarex.engine.database.Deleter")) : Deleter.deleterClass);
	/**
	 * Has no initializer, so the class cached while oLog is initialized above is not reset when
	 * static initialization reaches this declaration.
	 */
	static Class deleterClass;

	/**
	 * Delete a instance from a database
	 *
	 * @param aInstancePage	The instance page
	 * @param aClass			The class object for the instance
	 * @param aSQL			The ClassSQL containing information about the instance
	 * @param aConnection		The connection to the database
	 * @param aDB				The database
	 * @return true if exactly one row was deleted
	 */
	static boolean deleteInstance(StringMap aInstancePage,
	                              ClassDefinitionImpl aClass,
	                              ClassSQL aSQL,
	                              DatabaseConnection aConnection,
	                              DatabaseImpl aDB)
	throws DatabaseException {
		String deleteInstanceStmt = aSQL.getDeleteStatement();
		DatabasePreparedStatement stmt = null;
		try {
			stmt = aConnection.prepareStatement(deleteInstanceStmt, "delete", aSQL.getTableName());
			// For external tables the parameters are bound by PageDatabaseMapper from the page's
			// values for the open columns, rather than from pzInsKey.
			if (aSQL.isExternal()) {
				List columns = aSQL.getOpenColumns();
				PageDatabaseMapper.fillInExternalTableSelectStatementFromPageWithoutStream(
					aInstancePage,
					columns,
					stmt,
					ClassMap.getClassMap().getTableName(aClass.getName(), aDB),
					aDB == null ? null : aDB.getThread());
			} else {
				// Positions must follow the placeholders of the delete statement. With a deleted
				// column they are 1 true, 2 pzInsKey, 3 false; without one, pzInsKey alone is
				// parameter 1.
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
			// Zero rows, or more than one, gives false rather than an exception; only a database
			// error throws.
			return recCount == 1;
		} catch (SQLException sql) {
			// The wrapped exception carries the database name, the SQL text and the values bound
			// so far, or null values when preparing the statement itself failed.
			throw ExceptionInformation.createExceptionDueToDBFailure(sql, 30, "Problem deleting an instance from the database",
			                                                         aConnection.getDBName(), deleteInstanceStmt, stmt == null ? null : stmt.getInserts());
		} finally {
			if (stmt != null) {
				try {
					// A close failure is only logged, so it cannot replace the method's result or
					// an exception already being thrown.
					stmt.close();
				} catch (SQLException ex) {
					oLog.warn("Problem closing a statement after deleting an instance: " + ex.getMessage(), ex);
				}
			}
		}
	}

	static void deleteDeferred(ClipboardPage aInstancePage, boolean aCheckSecurity, DatabaseImpl aDB) throws DatabaseException {
		try {
			// Determine the class and its ClassSQL
			String className = aInstancePage.getString("pxObjClass");
			ClassDefinitionImpl deleteClass = ClassDefinitionImpl.getClass(className);
			if (deleteClass == null) {
				oLog.error("Trying to delete an instance with a bad class: \"" + className + "\".");
				throw new BadClassDefinitionException(className, "trying to delete an instance with a bad class: " + className);
			}
			ClassSQL sql = ClassMap.getClassMap().getSQL(deleteClass.getName(), aDB.getThread());

			// The handle is written into pzInsKey before the security checks, so the caller's page
			// is changed even when the delete is then refused.
			String handle = aDB.getHandle(aInstancePage);
			aInstancePage.putString("pzInsKey", handle);

			if (aCheckSecurity) {
				PRRequestorImpl req = (PRRequestorImpl)aDB.getThread().getRequestor();
				if (!req.getAuthorization().haveAccessWithFrame(aDB.getThread(), className, 2, aInstancePage)) {
					oLog.error("You are not authorized to delete instance " + handle + " of class " + className);
					throw AuthorizationException.createCannotDeleteException(handle);
				}
				// For rule-resolved classes, both the RuleSet name and version must be non-blank,
				// with null and empty rejected alike. The requestor must also be allowed to update
				// that rule-set version.
				if (deleteClass.usesRuleResolution()) {
					String rsName = aInstancePage.getStringIfPresent("pyRuleSet");
					if (rsName == null || rsName.length() == 0) {
						throw BadInputException.createGenericBadInputException("Cannot delete Rule " + handle
						                                                       + " with security checking: its RuleSet property is blank");
					}
					String rsVersion = aInstancePage.getStringIfPresent("pyRuleSetVersion");
					if (rsVersion == null || rsVersion.length() == 0) {
						throw BadInputException.createGenericBadInputException("Cannot delete Rule " + handle + " from RuleSet " + rsName
						                                                       + " with security checking: its RuleSet version property is blank");
					}
					if (! req.getAuthorization().canUpdateRuleSet(rsName, rsVersion)) {
						throw AuthorizationException.createCannotDeleteFromLockedRuleSetException(handle, rsName, rsVersion);
					}
				}
			}

			PALImpl pal = (PALImpl)aDB.getThread().getPAL();
			((PALCount)pal.getStatVal(PALStatistic.oOtherIOCount)).increment();
			PALDuration timer = (PALDuration)pal.getStatVal(PALStatistic.oOtherIOElapsed);
			// Only the work from here on is timed; the finally block stops the timer even when the
			// lock check or a trigger throws.
			timer.startRecursiveTiming();
			try {

				// The lock is checked only when the database requires locks for commit and the
				// class allows locking. A null from holdsLock means the lock is no longer held,
				// which aborts with LockGoneException before any index or trigger work.
				if (aDB.requireLocksForCommit() && deleteClass.allowsLocking()) {
					String lockKey = aDB.getLockManager().getLockHandle(aInstancePage);
					if (oLog.isDebugEnabled()) {
						oLog.debug("Verifying that we still hold lock \"" + lockKey + " for deferred save of instance "
						           + aInstancePage.getString("pzInsKey"));
					}
					LockManagerImpl.LockInformation lockInfo = ((LockManagerImpl)aDB.getLockManager()).holdsLock(lockKey, null);
					if (lockInfo == null) {
						String msg = StringUtils.concat(0, "The lock \"", lockKey, "\", required for this deferred delete, is not held");
						throw new LockGoneException(lockKey, null, 30, msg, null, null);
					}
				}

				// Perform indexing operations
				if (! sql.isExternal()) {
					// Index entries are removed only for non-external classes, and their
					// operations go to the same deferred list as the instance delete.
					Indexer.deleteIndexes(aInstancePage, aDB.getDeferredOperationsForUpdate(), aDB);
				}

				// Do away with transient history changes
				Indexer.clearCommitScopeChanges(aInstancePage);

				// Perform triggers
				aDB.performTriggers("d", aInstancePage);

				// The queued operation gets the result of copy(), not the caller's page, which the
				// caller may keep changing after this returns.
				ClipboardPage copy = aInstancePage.copy();
				aDB.getDeferredOperationsForUpdate().add(aDB.getDeferredOperationsForUpdate().new DeleteInstance(copy));

			} finally {
				timer.stopTiming();
			}
		} catch (DatabaseException ex) {
			// Make sure a deferred delete error is propagated back to the user
			if (aDB.requireLocksForCommit()) {
				// With locks required, the failure itself is queued with its message and exception
				// using copy(false, true), and then rethrown. The three catch blocks do the same
				// for database exceptions, Errors and runtime exceptions, including failures in
				// the class and security checks.
				ClipboardPage copy = aInstancePage.copy(false, true);
				aDB.getDeferredOperationsForUpdate().add(aDB.getDeferredOperationsForUpdate().new DeleteInstance(copy, ex.getMessage(), ex));
			}
			throw ex;
		} catch (Error ex) {
			// Make sure a deferred delete error is propagated back to the user
			if (aDB.requireLocksForCommit()) {
				ClipboardPage copy = aInstancePage.copy(false, true);
				aDB.getDeferredOperationsForUpdate().add(aDB.getDeferredOperationsForUpdate().new DeleteInstance(copy, ex.getMessage(), ex));
			}
			throw ex;
		} catch (RuntimeException ex) {
			// Make sure a deferred delete error is propagated back to the user
			if (aDB.requireLocksForCommit()) {
				ClipboardPage copy = aInstancePage.copy(false, true);
				aDB.getDeferredOperationsForUpdate().add(aDB.getDeferredOperationsForUpdate().new DeleteInstance(copy, ex.getMessage(), ex));
			}
			throw ex;
		}
	}

	// Loads a class by name, turning a missing class into an Error
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
} // class Deleter
