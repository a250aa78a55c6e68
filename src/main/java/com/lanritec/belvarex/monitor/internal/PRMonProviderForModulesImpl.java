/*
 * Adapts a PRMonProvider to the PRMonProviderForModules interface, so module code reaches monitor
 * services without holding the provider itself. The only state is the provider reference fixed at
 * construction; every result and exception comes straight from it.
 */
package com.lanritec.belvarex.monitor.internal;

import com.lanritec.belvarex.monitor.external.PRMonProvider;
import com.lanritec.belvarex.monitor.external.PRMonProviderForModules;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.PRRequestorState;
import com.lanritec.belvarex.session.external.mgmt.PRThreadState;

/**
 * Delegates every module-facing monitor call to the wrapped PRMonProvider.
 */
public class PRMonProviderForModulesImpl implements PRMonProviderForModules
{
    /**
     * Registration with ModuleVersion runs once, when the class is loaded.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * factor out some boilerplate to access the concrete provider
     */
    private final PRMonProvider monProvider;

    public PRMonProviderForModulesImpl(PRMonProvider provider) {
        // No null check here, so a null provider only fails with NullPointerException at the first
        // forwarded call.
        monProvider = provider;
    }

    public void initialize()
    {
        // The constructor does not call this, so module code must call initialize before relying
        // on any provider state it sets up.
        monProvider.initialize();
    }

    public PRThreadState ctorPRThreadState(IPRThread aThread)
    {
        return monProvider.ctorPRThreadState(aThread);
    }

    public PRRequestorState ctorPRRequestorState(IPRRequestor aRequestor, java.util.Map aPassivatedContext)
    {
        // The passivated context map is handed over as the same reference, without copying.
        return monProvider.ctorPRRequestorState(aRequestor, aPassivatedContext);
    }

    public PRRequestorState ctorSyncPRRequestorState(IPRRequestor aRequestor, java.util.Map aPassivatedContext)
    {
        return monProvider.ctorSyncPRRequestorState(aRequestor, aPassivatedContext);
    }

    public Object construct(String aClassName)
    {
        return monProvider.construct(aClassName);
    }

    public Object construct(String aClassName, Class[] argTypes, Object[] args)
    {
        return monProvider.construct(aClassName, argTypes, args);
    }

    public com.lanritec.belvarex.monitor.external.tracer.TracerSessionRack getTracerSessionRack()
    {
        // Nothing is cached here, so each call asks the provider again.
        return monProvider.getTracerSessionRack();
    }

    public com.lanritec.belvarex.monitor.external.pal.LUStatisticFactory getLUStatisticFactory()
    {
        return monProvider.getLUStatisticFactory();
    }

    public com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder getPALStatFinder()
    {
        return monProvider.getPALStatFinder();
    }

}
