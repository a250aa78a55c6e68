/*
 * Holds static helpers only; the private constructor keeps the class from being instantiated.
 */
package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.priv.util.RequestorIdMasker;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.RequestorLockException;
import com.lanritec.belvarex.pub.context.StaleRequestorError;
import com.lanritec.belvarex.session.external.mgmt.PassivationException;

/**
 * Helpers of the passivation daemon of NodeRequestorMgt.
 */
final class NodeRequestorMgtUtil
{
	private NodeRequestorMgtUtil()
	{
	}

	/**
	 * Decides, for a runtime exception met while timing out a queued requestor, whether the entry
	 * goes back on the passivation queue, by what it wraps, as for the exceptions thrown as such:
	 * a lock failure or an environmental error is tried again, a stale requestor is not, and any
	 * other cause is unexpected and tried again.
	 * @return true to re-enqueue the entry
	 */
	static boolean handlePRRuntimeExceptionOnProcessingPassivationQueue(PRRuntimeException aException, String aReqName, RequestorIdMasker aMasker)
	{
		// Walks the cause chain from the outermost cause inward and acts on the first recognised
		// type. A lock exception wrapping a stale requestor error therefore still re-enqueues. The
		// loop stops at a cause that is its own cause, so a self-loop cannot spin forever.
		for (Throwable cause = aException.getCause(); cause != null && cause != cause.getCause(); cause = cause.getCause())
		{
			if (cause instanceof RequestorLockException)
			{
				// The guard keeps the message from being built when debug logging is off.
				if (NodeRequestorMgt.oLifeCycle.isDebugEnabled())
					NodeRequestorMgt.oLifeCycle.debug("Passivation Daemon; Requestor: " + aMasker.mask(aReqName) + " could not be locked for passivation" + "; will re-enqueue", aException);
				return true;
			}
			if (cause instanceof StaleRequestorError)
			{
				if (NodeRequestorMgt.oLifeCycle.isDebugEnabled())
					NodeRequestorMgt.oLifeCycle.debug("Passivation Daemon; Requestor: " + aMasker.mask(aReqName) + " was stale. Already passivated?" + " Will not re-enqueue", aException);
				return false;
			}
			if (cause instanceof PassivationException)
			{
				// Logged as an error and without the requestor name, unlike the other branches.
				NodeRequestorMgt.oLog.error("Environmental error while timing out requestor" + "; Will re-enqueue", aException);
				return true;
			}
		}
		// Reached when no cause in the chain is recognised, including when there is none; the
		// message shows only the direct cause.
		NodeRequestorMgt.oLog.error("Passivation Daemon; Requestor: " + aMasker.mask(aReqName) + " encountered error during passivation" + "; will re-enqueue.\n" + "Original error: " + aException.getCause(), aException);
		return true;
	}
}
