/*
 * Thread counterpart of the requestor state: it registers with the superclass through the thread
 * alone and keeps no fields of its own.
 */
package com.lanritec.belvarex.updatemanager.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.PRThreadStateImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * The update manager layer's state of a thread. The layer keeps nothing per thread, so reuse, disposal and
 * activation have nothing to do and passivation gives an empty map.
 */
public class PRUpdateManagerThreadStateImpl extends PRThreadStateImpl
{
    /**
     * The register call runs when the class initializes; the field is not read in this class.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    public PRUpdateManagerThreadStateImpl(IPRThread aThread)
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

    @Override
    public Map passivate()
    {
        // A fresh map per call, so passivated results never share contents.
        return new HashMap();
    }

    @Override
    public void activate(Map aPassivatedData)
    {
    }
}
