/*
 * Plugs the update manager into the requestor state lifecycle of its superclass, which is given
 * only the requestor.
 */
package com.lanritec.belvarex.updatemanager.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.PRRequestorStateImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * The update manager layer's state of a requestor. The layer keeps nothing per requestor, so reuse, disposal,
 * and activation have nothing to do and passivation gives an empty map.
 */
public class PRUpdateManagerRequestorStateImpl extends PRRequestorStateImpl
{
    /**
     * The register call runs when the class initializes; the field itself is not read in this
     * class.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * The passivated context is not read: the layer has nothing to restore from it.
     */
    public PRUpdateManagerRequestorStateImpl(IPRRequestor aRequestor, Map aPassivatedContext)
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
    public void activate(Map aPassivatedContext)
    {
    }

    @Override
    public Map passivate()
    {
        // A new map on each call, so what a caller puts into one passivated result is not seen in
        // later ones.
        return new HashMap();
    }
}
