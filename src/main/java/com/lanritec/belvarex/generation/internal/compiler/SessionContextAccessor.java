/*
 * Holds the session context taken from the current thread at construction and forwards rollback
 * marking and the container-transaction query to it. When no session was present, setRollbackOnly
 * does nothing and isCMT returns false.
 */
package com.lanritec.belvarex.generation.internal.compiler;

import com.lanritec.belvarex.internal.bootstrap.phase2.jdbc.IContextAccessor;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRSessionContext;
import com.lanritec.belvarex.pub.context.ThreadInEtier;

/**
 * Accesses the sessionContext object in the thread to send calls
 * like setRollbackOnly and isCMT
 */

public class SessionContextAccessor implements IContextAccessor
{
    @SuppressWarnings("unused") //do not remove
    private static final String VERSION = ModuleVersion.register("$Id: SessionContextAccessor.java 16561 2011-11-02 14:00:45Z bjones $");
    
    private PRSessionContext mSessionContext = null;
    
    public SessionContextAccessor()
    {
        // Captured once, so later calls act on the constructing thread's session, not on the
        // calling thread's.
        mSessionContext = ThreadInEtier.getSession();
    }

    @Override
    public void setRollbackOnly()
    {
        if (mSessionContext != null)
        {
            mSessionContext.setRollbackOnly();
        }
    }

    @Override
    public boolean isCMT()
    {
        if (mSessionContext != null)
        {
            return mSessionContext.isContainerProvidingOurTransaction();
        }
        return false;
    }
    
}
