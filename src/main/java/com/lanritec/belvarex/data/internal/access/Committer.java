/*
 * Finishes a database action on a connection by committing on success or rolling back on failure,
 * then restoring auto-commit and ending the session's transaction. The thread's session context
 * decides whether the connection may be committed, and with no context it always may. For a
 * bean-managed JTA transaction, the UserTransaction is committed or rolled back to match the
 * result. For a container-managed one, a failure marks the transaction rollback-only when the
 * container supplies it. endTransaction runs last whenever a context exists and no earlier step
 * throws.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRSessionContext;
import com.lanritec.belvarex.pub.context.ThreadInEtier;
import com.lanritec.belvarex.pub.database.JTAException;

import java.sql.SQLException;

import javax.transaction.UserTransaction;

final class Committer
{
	private static final String COPYRIGHT = "Copyright (c) 2013  Example Corp.";
	private static final String VERSION = ModuleVersion.register("$Id: Committer.java 206232 2016-08-01 15:04:04Z DevUserE $");
	private static final LogHelper oLog = new LogHelper(Committer.class);

	private Committer()
	{
	}

	static void commitOrRollbackAndRestoreAutoCommitAndEndTransaction(boolean aDatabaseActionSucceeded, DataStoreConnection aConnection) throws SQLException, JTAException
	{
		PRSessionContext prContext = ThreadInEtier.getSession();
		debugLog("is PrContext null ? [" + (prContext == null) + "]");
		// if there is PRSessionContext and if container propagated transaction then check does
		// we have right to commit.
		boolean canWeCommitOurConnections = (prContext != null) ? prContext.canWeCommitOurConnections(): true;

		if ( aDatabaseActionSucceeded )
		{
			if (canWeCommitOurConnections )
				aConnection.commit();
		}
		else
		{
			if (canWeCommitOurConnections )
				aConnection.rollback();
		}
		// Auto-commit is restored only when this code owned the commit, which leaves a
		// container-controlled connection's mode untouched.
		if ( canWeCommitOurConnections )
		{
			aConnection.setAutoCommit(true);
		}

		if (prContext != null) {
			debugLog("Ending transaction, re-settting up prcontext");
			if (prContext.IsBeanManaged()) {
				debugLog("Bean managed transaction");
				if (prContext.getTransactionType()==PRSessionContext.TransactionType.ETIER_BMT_JTA) {
					debugLog("Transaction type ETIER_BMT_JTA");
					try {
						UserTransaction currentUserTransaction = prContext.getUserTransaction();
						oLog.debug("<-- Ending UserTransaction");
						if ( aDatabaseActionSucceeded )
						{
							currentUserTransaction.commit();
						}
						else
						{
							currentUserTransaction.rollback();
						}

					} catch (Exception e) {
						// Any failure of the user transaction is wrapped in JTAException, and
						// throwing it skips endTransaction.
						throw new JTAException(e,"Exception while attempting to start global transaction");
					}
				}
				else { //  BMT JDBC transaction.
					debugLog("BMT JDBC transaction. nothing to do");
				}
			} else {//  we're CMT
				// if any errors and our Tx then rollback any values.
				if ( ! aDatabaseActionSucceeded && prContext.isContainerProvidingOurTransaction()) {
					prContext.setRollbackOnly(new Exception());
				}
			}
			debugLog("ending transation");
			prContext.endTransaction();
		}
	}

	private static void debugLog(String msg) {
		if (oLog.isDebugEnabled()) {
			oLog.debug(msg);
		}
	}

}
