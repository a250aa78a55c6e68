/*
 * Sends a reflective call to DeploymentUtility.performAction, either straight away or wrapped in a
 * borrowed requestor. When wrapped, the runner borrows a requestor for the type and tenant and
 * gets a STANDARD thread from it. It makes that thread the processing thread and the current one
 * in ThreadContainer, then runs the call. Afterwards it puts back the caller's thread and returns
 * the thread and requestor to the session, in that order.
 */
package com.lanritec.belvarex.deploy.external.util;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.PRSessionProvider;
import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.lang.reflect.Method;

/**
 * Runs a method of a deployment utility, either on the caller's thread as it is or inside a
 * requestor of the engine: a requestor of the given type (and tenant) is borrowed, its thread is
 * made the current one while the method runs, and both go back to the pool afterwards. The
 * method's result comes back as it is, or the Throwable it failed with
 * ({@link DeploymentUtility#performAction}).
 */
class DeploymentRunner
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(DeploymentRunner.class);

    private final DeploymentUtility mUtility;
    /** Whether the method is to run inside a requestor. */
    private final boolean mInRequestor;

    DeploymentRunner(DeploymentUtility aUtility, boolean aInRequestor)
    {
        mUtility = aUtility;
        mInRequestor = aInRequestor;
    }

    Object startRequestor(Method aMethod, Object[] aParameters, String aRequestorType)
    {
        return startRequestor(aMethod, aParameters, aRequestorType, null);
    }

    /**
     * Runs the method in a borrowed requestor of the type ("APP", "BATCH", ...) and tenant (none: the
     * type's own); the thread that was current before is current again afterwards.
     */
    Object startRequestor(Method aMethod, Object[] aParameters, String aRequestorType, TenantIdentifier aTenant)
    {
        // With mInRequestor false, no requestor is borrowed and the requestor type and tenant are
        // ignored.
        if (!mInRequestor)
        {
            return processRequest(aMethod, aParameters);
        }
        PRSessionProvider session = PREngineProvider.getSession();
        // Borrowed before the try: if borrowing throws, there is nothing to give back and the
        // finally block never runs.
        IPRRequestor requestor = (IPRRequestor) session.borrowRequestor(RequestDescriptor.toRequestDescriptor(aRequestorType, aTenant));
        // Saved so the finally block can put back whatever thread the caller had.
        PRThread previous = ThreadContainer.get();
        // Stays null if getOrCreateThread throws, which tells the finally block that only the
        // requestor needs returning.
        IPRThread thread = null;
        try
        {
            thread = (IPRThread) requestor.getOrCreateThread("STANDARD", false, true);
            requestor.setProcessingThread(thread);
            // Made current before the call, so code under processRequest that reads
            // ThreadContainer finds the borrowed thread.
            ThreadContainer.put(thread);
            oLog.debug("Running " + aMethod.getName() + " in a " + aRequestorType + " requestor");
            return processRequest(aMethod, aParameters);
        }
        finally
        {
            // The container is restored before the thread and requestor go back, so it never
            // points at a returned thread. With no previous thread it is cleared rather than left
            // holding the borrowed one.
            if (previous != null)
            {
                ThreadContainer.put(previous);
            }
            else
            {
                ThreadContainer.clear();
            }
            if (thread != null)
            {
                session.returnThread(thread);
            }
            session.returnRequestor(requestor);
        }
    }

    /**
     * Runs the method on the current thread.
     */
    Object processRequest(Method aMethod, Object[] aParameters)
    {
        // Results and exceptions are handled entirely by performAction; this runner adds no
        // handling of its own.
        return mUtility.performAction(aMethod, aParameters);
    }
}
