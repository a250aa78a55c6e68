package com.lanritec.belvarex.deploy.internal;

import com.lanritec.belvarex.deploy.external.PRDeployThreadState;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.PRThreadStateImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * PRDeployThreadState associates external resources with a specific
 * thread. It manages the allocation of resources when the thread
 * becomes active.
 * 
 */
public class PRDeployThreadStateImpl extends PRThreadStateImpl implements PRDeployThreadState
{
    private static final String VERSION = ModuleVersion.register("$Id: PRDeployThreadStateImpl.java 99841 2014-07-31 16:59:29Z DevUserB $");


    /**
     * Holds no state of its own, so reuse, disposal, passivation and activation are all no-ops.
     */
    public PRDeployThreadStateImpl(IPRThread aThread)
    {
        super(aThread);
    }


    @Override
    public void clearForReuse()
    {
    }


    @Override
    public void clearForDisposal()
    {
    }

    /**
     * Empty but non-null, so passivation of the whole thread can treat it like any other layer's
     * map.
     */
    @Override
    public Map passivate()
    {
        Map contextMap = new HashMap();

        return contextMap;
    }

    /**
     * Method to restore the context to be able to continue.
     */
    @Override
    public void  activate(Map aPassivatedData)
    {
        // No state to restore
    }
}
