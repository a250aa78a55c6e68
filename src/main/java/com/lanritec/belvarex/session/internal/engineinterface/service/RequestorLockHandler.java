package com.lanritec.belvarex.session.internal.engineinterface.service;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.PRSessionProvider;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/**
 * Unlock the added locks at the end of the request for the requestor if the context is not required
 * anymore. Some use cases require to keep the context (JWT-case) and it is not possible to remove
 * the locks at the end of the request.
 */
public final class RequestorLockHandler
{

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper logger = new LogHelper(RequestorLockHandler.class);

    private RequestorLockHandler()
    {
        // static only
    }

    /**
     * Remove the added locks of this thread for its requestor if the context is not required anymore.
     * 
     * @param thread the current active pr-thread
     * @param sessionProvider the current session provider
     */
    public static void unlockForSessionIfNeeded(final PRThread thread, final PRSessionProvider sessionProvider)
    {
        // if a JWT is available, the locks shall not be unlocked as the context is kept
        if (!isJWTTokenAvailable((IPRThread) thread, sessionProvider))
        {
            unlockForRequestor(thread);
        }
    }


    /**
     * A temporary context is created when the thread has none and is always popped in finally,
     * even if hasJSONWebToken throws.
     */
    private static boolean isJWTTokenAvailable(IPRThread thread, PRSessionProvider sessionProvider)
    {
        IExecutable lvContext = thread.retrieveContext();
        boolean lvCreatedContext = false;
        try
        {
            if (lvContext == null)
            {
                // no context was available, create a temporary one which is popped again afterwards
                lvContext = sessionProvider.getInitialExecutable(thread);
                lvCreatedContext = true;
            }
            return lvContext.hasJSONWebToken();
        }
        finally
        {
            if (lvCreatedContext)
            {
                lvContext.pop();
            }
        }
    }
    
    /**
     * Lock release errors are only logged at warn level and never propagate, so request cleanup
     * keeps going.
     */
    public static void unlockForRequestor(final PRThread thread)
    {
        try
        {
            // unlock directly through the LockManager interface
            thread.getDatabase().getLockManager().unlockForRequestor();
        }
        catch (DatabaseException dbe)
        {
            // failure to unlock is logged and ignored
            if (logger.isWarnEnabled())
            {
                logger.warn(String.format("Ignoring exception on freeing locks for requestor %s.", thread.getRequestor().getId()), dbe);
            }
        }
    }

}
