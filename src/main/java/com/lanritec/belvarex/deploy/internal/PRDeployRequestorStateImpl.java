package com.lanritec.belvarex.deploy.internal;

import com.lanritec.belvarex.deploy.external.PRDeployRequestorState;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.PRRequestorStateImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * PRDeployRequestorState associates external resources with a specific
 * requestor. It manages the allocation of resources when the requestor
 * becomes active and manages passivation of resources when the requestor
 * is passivated.
 *
 */
public class PRDeployRequestorStateImpl extends PRRequestorStateImpl implements PRDeployRequestorState
{
    private static final String VERSION = ModuleVersion.register("$Id: PRDeployRequestorStateImpl.java 99841 2014-07-31 16:59:29Z DevUserB $");




    /**
     * The passivated context is ignored because this layer keeps no requestor state.
     */
    public PRDeployRequestorStateImpl(IPRRequestor aRequestor, Map aPassivatedContext)
    {
        super(aRequestor);
    }


    @Override
    public void clearForReuse()
    {
    }


    @Override
    public void clearForDisposal()
    {
    }


    @Override
    public void activate(Map aPassivatedContext) {}

    @Override
    public void configure(Map aPassivatedData) {}

    //The deploy layer has no need for passivation/activation, so return an empty map.
    @Override
    public Map passivate()
    {
        Map theContext = new HashMap();

        return theContext;
    }
}
