/*
 * Wraps a Couchbase bucket as a data-store connection, so the engine can hand it to a requestor
 * thread, log what was done on it, and build prepared statements against it. assignToThread and
 * unassignToThread set and clear the owning thread. Every logged action goes through recordAction,
 * which keeps a bounded, newest-first history and marks the connection suspect when an action
 * carried an exception. Liveness combines a local active flag with the bucket's own closed state,
 * so deactivate makes the connection report closed while the bucket itself stays open. commit,
 * rollback, setAutoCommit and close(String) have empty bodies.
 */
package com.lanritec.belvarex.data.internal.store.couchbase;

import com.couchbase.client.java.Bucket;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.internal.store.DataSourceIdentity;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DataStoreInformation;
import com.lanritec.belvarex.data.internal.store.DataStorePreparedStatement;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationMapImpl;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.monitor.external.database.IAction;
import com.lanritec.belvarex.monitor.external.database.Reporter;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.List;

public class CouchbaseConnection extends DataStoreConnection {

	private static final String VERSION = ModuleVersion.register("$Id$");
	/**
	 * Read once at class load from the database/historysize setting, with a default of 10. It caps
	 * how many actions recordAction keeps in mActionHistory.
	 */
	private static final int HISTORY_SIZE = PREngineProvider.getExec().getSettings().getAsInt("database/historysize", 10, "value for SQL history size specified in preferences (database/historySize)", 5, 100);
	/**
	 * Newest action sits at index 0. It is written under the instance lock, through recordAction
	 * and unassignToThread.
	 */
	private final ArrayList mActionHistory = new ArrayList(HISTORY_SIZE);
	private int mConnectionAccessCount = 0;
	/**
	 * Becomes true when a recorded action carries an exception, and stays true until
	 * setSuspect(false) is called.
	 */
	private boolean mSuspect = false;
	private IPRThread mThread;
	private boolean mAssignedToThread;
	private Connection mConnection;
	private long mLastUseDate = 0L;
	private String mLastRequestorID = null;
	private Throwable threadAssignment = null;
	private static final LogHelper oLog = new LogHelper(CouchbaseConnection.class);
	private static final LogHelper oLogThread = new LogHelper("com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl.ThreadAssignment");

	private final String dbName;
	private Bucket bucket;
	private boolean active = true;
	private DataSourceIdentity mDataSourceIdentity = null;
	private DataStoreInformation dbInfo = null;

	public CouchbaseConnection(String aDbName, DataSourceIdentity aDataSourceIdentity, Bucket bucket) {
		super(0);
		this.dbName = aDbName;
		this.bucket = bucket;
		this.mDataSourceIdentity = aDataSourceIdentity;
	}

	@Override
	public long getCreateDate() {
		throw new UnsupportedOperationException("Need to implement");
	}

	@Override
	public synchronized boolean assignedToThread() {
		return this.mAssignedToThread;
	}

	/**
	 * The check for a second assignment runs only with thread debug logging on. It logs both
	 * threads and the stack where the earlier assignment happened, then throws
	 * IllegalStateException. With debug off, a new thread silently replaces the old one.
	 */
	public synchronized void assignToThread(IPRThread aThread) {
		if(oLogThread.isDebugEnabled()) {
			if(this.mThread != null || this.mAssignedToThread) {
				oLogThread.error("Connection previously assigned to requestor ID:"+this.mThread.getRequestor().getId()+" and Thread Name:"+this.mThread.getName());
				oLogThread.error("Incoming Thread\'s requestor ID:"+aThread.getRequestor().getId()+" and Thread Name:"+aThread.getName());
				if(this.mConnection == null) {
					oLogThread.error("Connection is null");
				}

				oLogThread.error("Connection previously assigned to a Thread at ", this.threadAssignment);
				IllegalStateException e = new IllegalStateException("This Connection is already assigned to a Thread");
				oLogThread.error("Connection currently assigned to a Thread at ", e);
				throw e;
			}

			// Captures the current stack so a later colliding assignment can log where this one
			// came from.
			this.threadAssignment = new Throwable();
		}

		this.mThread = aThread;
		this.mAssignedToThread = true;
		// The assignment is both kept in this connection's history and reported through the
		// reporter's record call, with a note naming the requestor.
		IAction action = this.getReporter().createAction(super.mID, this.mThread, PREngineProvider.getMon().opFinder().getAssignToThread(), -1, null, null, null, null, null, null, StringUtils.concat(0, "Connection assigned to Requestor ", aThread.getRequestor().getId()));
		this.recordAction(action);
		action.record();
	}

	@Override
	public String getRequestorID() {
		throw new UnsupportedOperationException("Need to implement");
	}

	@Override
	public String getLastRequestorID() {
		throw new UnsupportedOperationException("Need to implement");
	}

	@Override
	public List getHistory() {
		throw new UnsupportedOperationException("Need to implement");
	}

	@Override
	public long getLastUseDate() {
		throw new UnsupportedOperationException("Need to implement");
	}

	@Override
	public String getUserName() {
		throw new UnsupportedOperationException("Need to implement");
	}

	@Override
	public int getConnectionAccessCount() {
		throw new UnsupportedOperationException("Need to implement");
	}

	@Override
	public int compareTo(Object aO) {
		throw new UnsupportedOperationException("Need to implement");
	}

	@Override
	public String getDBName() {

		return dbName;
	}

	@Override
	public void setAutoCommit(boolean aAutoCommit) throws SQLException {

	}

	@Override
	public IPRThread getThread() {
		return mThread;
	}

	@Override
	public DatabasePreparedStatementImpl prepareStatement(String aSQL, String aClassName, String aSQLOperation,
			String aTableName, EngineDatabase aDb) throws DatabaseException, SQLException {
		throw new IllegalStateException("Need to implement");
	}

	@Override
	public DatabasePreparedStatement prepareStatement(String aSQL, String aClassName, String aSQLOperation,
			String aTableName) throws SQLException {
		throw new UnsupportedOperationException("Need to implement");
	}

	@Override
	public DataStorePreparedStatement prepareStatement(String aSql, int aResultSetType, int aResultSetConcurrency,
			String aClassName, String aSQLOperation, String aTableName) throws DatabaseException, SQLException {
		// Result-set type and concurrency are ignored. The call delegates with a null handle.
		return this.prepareDataStoreStatement(aSql, aClassName, aSQLOperation, aTableName, null);
	}

	@Override
	public DataStorePreparedStatement prepareDataStoreStatement(String aSQL, String aClassName, String aSQLOperation,
			String aTableName, String aHandle) throws SQLException {
		// The statement gets this connection and whatever thread is assigned at this moment, which
		// is null when the connection is unassigned.
		return new CouchbasePreparedStatement(aSQL, aSQLOperation, aTableName, this, aHandle, aClassName, this.mThread);
	}

	/**
	 * Uses a bootstrap reporter when no thread is assigned or the thread has no database.
	 * Otherwise it uses that database's reporter.
	 */
	public Reporter getReporter() {
		if (this.mThread == null) {
			return PREngineProvider.getMon().ctorReporter("bootstrap operation", null, null);
		} else {
			EngineDatabase db = (EngineDatabase)this.mThread.getDatabase();
			return db == null?PREngineProvider.getMon().ctorReporter("bootstrap operation", null, null):db.getReporter();
		}
	}

	public synchronized void recordAction(IAction aAction) {
		// Trims from the tail until there is room for one more entry. With HISTORY_SIZE 10 and 10
		// entries, index 9 is removed, leaving 9, and the insert below brings the list back to 10.
		for(int count = this.mActionHistory.size(); count >= HISTORY_SIZE; --count) {
			this.mActionHistory.remove(count - 1);
		}

		this.mActionHistory.add(0, aAction);
		// Counts every recorded action, not only the ones that succeed.
		++this.mConnectionAccessCount;
		// A failed action flags the connection as suspect, which callers can read through
		// isSuspect.
		if(aAction.getException() != null) {
			this.setSuspect(true);
		}

	}

	@Override
	public void obtainedFromThreadConnectionStore(String aDBName) {
		StringBuilder sb = StringBuilderFactory.acquire(512);
		sb.append("Connection obtained from the thread connection store for nosql database ").append(aDBName);
		String note = StringBuilderFactory.exchangeForString(sb);
		// Logs reuse from the per-thread store, with the database name as both a field and part of
		// the note, so the history shows where the connection came from.
		IAction action = this.getReporter().createAction(super.mID, this.mThread, PREngineProvider.getMon().opFinder().getThreadConnectionStore(), -1, null, null, aDBName, null, null, null, note);
		this.recordAction(action);
		action.record();

	}

	public Bucket getBucket() {
		return bucket;
	}

	@Override
	public DataStoreInformation getDbInfo() throws DatabaseException {
		// Looked up lazily by database name and then cached. If the lookup throws, dbInfo stays
		// null and the next call tries again.
		if(dbInfo == null) {
			dbInfo = DatabaseInformationMapImpl.getDBInfoMap().getDataStoreInfo(dbName, null, null);
		}
		return dbInfo;
	}

	@Override
	public void commit() throws SQLException {

	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return null;
	}

	@Override
	public void setSuspect(boolean aSetting) {
		this.mSuspect = aSetting;

	}

	@Override
	public DataSourceIdentity getDataSourceIdentity() {
		return this.mDataSourceIdentity;
	}

	@Override
	public void close() {
		this.close("");
	}

	@Override
	public void close(String aMessage) {

	}

	@Override
	public boolean getAutoCommit() {
		return false;
	}

	@Override
	public void rollback() throws SQLException {

	}

	@Override
	public boolean hasState() {
		return true;
	}

	@Override
	public boolean hasConnection() {
		// Needs both the local flag and an open bucket, so after deactivate this returns false
		// even while the bucket is still open.
		return this.active && !bucket.isClosed();
	}

	@Override
	public boolean isReservedConnection() {
		return false;
	}

	@Override
	public void deactivate() {
		this.active = false;
		
	}

	@Override
	public boolean isClosed() {
		// Once deactivated, this reports closed no matter the bucket's state. While active, it
		// reflects the bucket.
		if(this.active) {
			return this.bucket.isClosed();
		}

		return true;
	}
	

	@Override
	public boolean isSuspect() {
		return this.mSuspect;
	}

	@Override
	public synchronized void unassignToThread() {
		// Keeps the requestor ID before clearing the thread. In debug mode, releasing with no
		// thread also drops the stored assignment stack and logs an error.
		if(this.mThread != null) {
			this.mLastRequestorID = this.mThread.getRequestor().getId();
		} else if(oLogThread.isDebugEnabled()) {
			this.threadAssignment = null;
			oLogThread.error("Thread is null");
		}

		this.mThread = null;
		this.mAssignedToThread = false;

		// Uses > rather than the >= in recordAction because nothing is added afterwards, so the
		// history is cut to exactly HISTORY_SIZE.
		for(int count = this.mActionHistory.size(); count > HISTORY_SIZE; --count) {
			this.mActionHistory.remove(count - 1);
		}

		// Marks when the connection was last released.
		this.mLastUseDate = System.currentTimeMillis();

	}

	@Override
	public boolean willObtainOnActivation() {
		return true;
	}



	@Override
	public String setSchemaName(String aDbName) throws DatabaseException {
		return null;
	}



	public String getBucketName(){
		return this.bucket.name();
	}

}
