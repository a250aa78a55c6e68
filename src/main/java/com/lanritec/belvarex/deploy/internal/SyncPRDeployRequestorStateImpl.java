/*
 * Every method forwards to one inner PRDeployRequestorStateImpl built in the constructor, so the
 * state this object exposes lives in that inner object. The superclass state set up by
 * super(aRequestor) is separate and is not used by these overrides. Only configure takes a lock,
 * on this wrapper's monitor, so two configure calls never overlap while lifecycle calls may run
 * alongside them.
 */
package com.lanritec.belvarex.deploy.internal;

import com.lanritec.belvarex.deploy.external.PRDeployRequestorState;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.PRRequestorStateImpl;

import java.util.Map;

/**
 * Deploy state of a requestor that several threads use at once: wraps a PRDeployRequestorStateImpl
 * and hands every call to it; configure is synchronized on this wrapper so concurrent callers are
 * serialized, the lifecycle calls (activate, passivate, clear, init) are not.
 */
public class SyncPRDeployRequestorStateImpl extends PRRequestorStateImpl implements PRDeployRequestorState
{
    private static final String VERSION = ModuleVersion.register("$Id: SyncPRDeployRequestorStateImpl.java $");

    private final PRDeployRequestorState mBasePRDeployRequestorState;

    public SyncPRDeployRequestorStateImpl(IPRRequestor aRequestor, Map aPassivatedContext)
    {
        super(aRequestor);
        // The passivated context goes only to the inner state; the superclass receives just the
        // requestor.
        mBasePRDeployRequestorState = new PRDeployRequestorStateImpl(aRequestor, aPassivatedContext);
    }

    @Override
    public synchronized void configure(Map aParameters)
    {
        mBasePRDeployRequestorState.configure(aParameters);
    }

    @Override
    public void clearForReuse()
    {
        mBasePRDeployRequestorState.clearForReuse();
    }

    @Override
    public void clearForDisposal()
    {
        mBasePRDeployRequestorState.clearForDisposal();
    }

    @Override
    public void activate(Map aPassivatedContext)
    {
        mBasePRDeployRequestorState.activate(aPassivatedContext);
    }

    @Override
    public Map passivate()
    {
        return mBasePRDeployRequestorState.passivate();
    }

    @Override
    public void onBeforeInitCompletes()
    {
        mBasePRDeployRequestorState.onBeforeInitCompletes();
    }
}
