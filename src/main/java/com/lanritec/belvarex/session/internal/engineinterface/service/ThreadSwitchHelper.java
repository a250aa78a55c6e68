/*
 * Sets up and tears down the processing context for a requestor thread around each request, using
 * default methods. switchThread locks a multithread requestor's thread and pushes that requestor's
 * current shared-page and read-lock counts onto the thread's lock stack. It then seeds
 * thread-local requestor data and, for every requestor, sets the processing thread, locale and
 * user agent, and recalculates authorization paths. resetThreadContext undoes this: it merges
 * thread-local changes back, flushes deferred database work when the container owns the
 * transaction, clears the processing thread, and in a finally block releases locks using the
 * popped counts. Each multithread switchThread is therefore meant to be paired with one
 * resetThreadContext.
 */
package com.lanritec.belvarex.session.internal.engineinterface.service;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.IPRSessionContext;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.context.ThreadInEtier;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.ThreadSwitchHelperForModules;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.RequestorLockInfo;
import com.lanritec.belvarex.session.internal.authorization.Authorization;
import com.lanritec.belvarex.session.internal.authorization.AuthorizationUtils;
import com.lanritec.belvarex.session.internal.mgmt.base.MultiThreadHelper;

import java.util.Stack;

public interface ThreadSwitchHelper extends ThreadSwitchHelperForModules {

	public static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion
			.register("$Id: ThreadSwitchHelper.java 124513 2015-02-16 06:11:50Z DevUserC $");

	/**
	 * Anonymous implementation with no overrides, so it behaves exactly as the default methods
	 * below.
	 */
	public static final ThreadSwitchHelper threadSwitchHelper = new ThreadSwitchHelper() {
	};

	
	default IPRThread initThreadContext(IPRThread requestThread) {
		// Passes fixed intervals of 160 and 160000 and asks for thread dumps.
		return switchThread(requestThread, 160, 160000, true);
	}

	@Override
	default IPRThread switchThread(IPRThread aRequestThread,
			int aMinimumInterval, int aMaxInterval, boolean aThreadDump) {
		IPRThread currProcThread = null;
		IPRRequestor requestor = aRequestThread.getRequestor();

		// Both branches end with the request thread as the processing thread. Only multithread
		// requestors take the lock and lock-snapshot steps.
		if (requestor.isMultiThreadRequestor()) {
			acquireLockAndSetupEnviorment(aRequestThread, aMinimumInterval,
					aMaxInterval, requestor, aThreadDump);
			currProcThread = aRequestThread;
		} else {
			currProcThread = aRequestThread;
		}
		establishRequestorState(currProcThread, requestor);
		return currProcThread;

	}

	@Override
	default PRThread getCurrentThread() {
		return ThreadContainer.get();
	}

	@Override
	default void putThread(PRThread aThread) {
		ThreadContainer.put(aThread);
	}
	
	@Override
	default IPRSessionContext getEtierSession() {
		return ThreadInEtier.getSession();
	}

	default void acquireLockAndSetupEnviorment(IPRThread aRequestThread,
			int aMinimumInterval, int aMaxInterval, IPRRequestor requestor,
			boolean aThreadDump) {
		// The snapshot is taken before acquireLockOnThread and pushed only after it returns. If
		// acquiring the lock throws, nothing is pushed and the stack stays balanced.
		RequestorLockInfo reqLockInfo = acquireRequestorLockInfo(requestor);
		PREngineProvider.getSession().acquireLockOnThread(requestor,
				aRequestThread, aMinimumInterval, aMaxInterval, aThreadDump);
		setRequestorLockInfo(aRequestThread, reqLockInfo);
		if (MultiThreadHelper.mtLog.isInfoEnabled())
			MultiThreadHelper.mtLog
					.info("Acquired lock on PRThread, "
							+ aRequestThread.getName()
							+ " in ThreadSwitchHelper.acquireLockAndSetupEnviorment() ");

		// Thread-local requestor data is seeded only once the thread lock is held.
		makeThreadLocalCopyAndInitializeRequestorPage(aRequestThread);
	}

	default void makeThreadLocalCopyAndInitializeRequestorPage(
			IPRThread aCurrentThread) {
		// seed thread local with current requestor for thread
		MultiThreadHelper.getInstance().makeThreadLocalCopyofRequestorData(
				aCurrentThread);
		HttpAPI httpAPI = getHttpAPI();
		// With no HttpAPI in the container the requestor page is not initialised. The thread-local
		// copy above still happens.
		if (httpAPI != null)
			httpAPI.initilializeRequestorPage(aCurrentThread.getRequestorPage());
	}

	default HttpAPI getHttpAPI() {
		return HttpAPIContainer.get();
	}

	default void establishRequestorState(IPRThread aCurrentThread,
			IPRRequestor requestor) {
		HttpAPI httpAPI = getHttpAPI();

		// extract application information from current thread's authorization
		// object
		IAuthorization authObj = (IAuthorization) aCurrentThread.getAuthorization();
		// Adds "name:version" of the application to the log context only when the thread has an
		// authorization object.
		if (authObj != null) {
			LogContext.put("app", StringUtils.concat(0,
					authObj.getApplicationName(), ":",
					authObj.getApplicationVersion()));
		}
		// set the requestor and current thread
		requestor.setProcessingThread(aCurrentThread);
		// set up userAgent and locale before calculating paths
		if (httpAPI != null)
			httpAPI.initializeLocaleAndUserAgents(aCurrentThread, aCurrentThread.getRequestorPage());

		// now that we have a valid requestor and thread we can recalculate the page caches.
		AuthorizationUtils aUtils = (AuthorizationUtils)PREngineProvider.getSession().static_AuthorizationUtils();
		
		// This must run after the processing thread, locale and user agent are set. It also
		// requires the thread's authorization to be the concrete Authorization class, otherwise
		// the cast fails.
		aUtils.recalculatePaths(requestor.getRequestorPage(),
				aCurrentThread.getName(), aCurrentThread.getThreadPage(),
				((Authorization) aCurrentThread.getAuthorization()).isClipboardCompatibilityEnabled(), requestor);
	}

	default void setRequestorLockInfo(IPRThread aRequestThread,
			RequestorLockInfo reqLockInfo) {
		Stack<RequestorLockInfo> requestorLocks = aRequestThread
				.getRequestorLockStack();
		// Appending to a Stack places the entry on top, so the matching pop in resetThreadContext
		// returns the most recent snapshot.
		requestorLocks.add(reqLockInfo);
	}

	default RequestorLockInfo getRequestorLockFromThread(IPRThread aRequestThread) {
		Stack<RequestorLockInfo> requestorLocks = aRequestThread
				.getRequestorLockStack();
		if (requestorLocks != null && requestorLocks.size() > 0) {
			// Popping in LIFO order unwinds nested switches on the same thread in reverse order.
			// An empty or null stack yields null.
			return requestorLocks.pop();
		}
		return null;
	}

	default RequestorLockInfo acquireRequestorLockInfo(IPRRequestor requestor) {
		RequestorLockInfo requestorLockInfo = new RequestorLockInfo();
		requestorLockInfo.setmSharedPageLockCount(requestor
				.getSharedPageLocksHeld());
		// Counts only read locks held by the calling thread, which are the ones this thread later
		// releases.
		requestorLockInfo.setmReadLockCount(requestor
				.getReadLocksHeldByCurrentThread());
		return requestorLockInfo;
	}

	@Override
	default void resetThreadContext(IPRThread currProcThread, IPRSessionContext prContext) {
		IPRRequestor requestor = currProcThread.getRequestor();
		try {
			if (requestor.isMultiThreadRequestor()) {
				// Set back all the changes from threadLocalReqPage to the page
				// on the requestor.
				HttpAPI httpAPI = getHttpAPI();
				if (httpAPI != null)
					httpAPI.mergeThreadLocalChangesToRequestor(currProcThread);
			}

			// if the container provides our transaction, flush the deferred operations.
			if (prContext != null && prContext.isContainerProvidingOurTransaction())
			{
				try
				{
					((EngineDatabase)currProcThread.getDatabase()).flushDeferredOps(false);
				} catch (DatabaseException e)
				{
					throw new PRRuntimeException(e);
				}
			}

			// Skipped if the merge or flush throws, but the finally block still releases locks.
			requestor.clearProcessingThread();
		} finally {
			if (requestor.isMultiThreadRequestor()) {
				// process the terminal events of the thread that was locked
				requestor.processTerminalEvents(currProcThread);

				RequestorLockInfo lockInfo = getRequestorLockFromThread(currProcThread);
				if (currProcThread != null && !currProcThread.isDestroyed() ) {
					currProcThread.lockReleaseAll();
				}

				// Without a recorded snapshot every requestor shared-page lock and read lock is
				// released.
				if (lockInfo == null) {
					// we can't be sure what locks the thread had prior to
					// unlocking, so just always release all.
					requestor.releaseAllReqSharedPagesLock();
					requestor.readLockReleaseAll();
				} else {
					// release as many locks as were recorded when the thread lock was acquired
					int sharedPageLock = lockInfo.getmSharedPageLockCount();
					// With recorded counts of 2 shared-page locks and 1 read lock, this releases
					// exactly two shared-page locks and one read lock.
					for (int i = 0; i < sharedPageLock; i++)
						requestor.releaseReqSharedPagesLock();

					int readLock = lockInfo.getmReadLockCount();
					for (int i = 0; i < readLock; i++)
						requestor.readLockRelease();
				}

				if (MultiThreadHelper.mtLog.isInfoEnabled() && currProcThread!=null)
					MultiThreadHelper.mtLog
							.info("Released all locks on PRThread, "
									+ currProcThread.getName()
									+ " in NonBlockingAPI.resetThreadContext() method ");
			}

		}
	}

	default ClipboardPage mergeThreadLocalChangesToRequestor(IPRThread aCurrentThread) {

		// Returns null for a null thread or a requestor that is not multithread.
		if (aCurrentThread != null
				&& aCurrentThread.getRequestor().isMultiThreadRequestor()) {
			return MultiThreadHelper.getInstance()
					.mergeThreadLocalChangesToRequestor(aCurrentThread);
		}
		return null;
	}

	default ClipboardPage makeThreadLocalCopyofRequestorData(
			IPRThread aCurrentThread) {

		// Copy the requestor data to the thread local requestor page.
		if (aCurrentThread != null
				&& aCurrentThread.getRequestor().isMultiThreadRequestor()) {
			return MultiThreadHelper.getInstance()
					.makeThreadLocalCopyofRequestorData(aCurrentThread);
		}
		return null;
	}
}
