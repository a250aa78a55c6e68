/*
 * Supplies the integration-config subsystem's per-requestor and per-thread state objects, and
 * hands callers the shared object wrapper factory. The engine calls the ctor methods when it needs
 * state for a requestor or a thread. Each call builds a new object, except the synchronized
 * requestor variant, which returns null.
 */
package com.lanritec.belvarex.integration.config.internal;

import com.lanritec.belvarex.common.SubsystemProviderImpl;
import com.lanritec.belvarex.integration.config.external.PRIntegrationConfigProvider;
import com.lanritec.belvarex.integration.config.internal.mapping.PRObjectWrapperFactoryImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.PRObjectWrapperFactory;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.PRRequestorState;
import com.lanritec.belvarex.session.external.mgmt.PRThreadState;

import java.util.Map;

public class PRIntegrationConfigProviderImpl extends SubsystemProviderImpl implements
        PRIntegrationConfigProvider
{

    private static final String VERSION = ModuleVersion.register("$Id: PRIntegrationConfigProviderImpl.java 134452 2015-04-29 05:08:52Z AlexMorgan $");

    public void initialize()
    {

    }

    public PRRequestorState ctorPRRequestorState(IPRRequestor aRequestor,
            Map aPassivatedContext)
    {
        // The requestor and its passivated context map go straight to the new state object; this
        // method reads neither of them itself.
        return new PRIntegrationConfigRequestorStateImpl(aRequestor, aPassivatedContext);
    }

    public PRRequestorState ctorSyncPRRequestorState(IPRRequestor aRequestor,
            Map aPassivatedContext)
    {
        return null;
    }

    public PRThreadState ctorPRThreadState(IPRThread aThread)
    {
        // Each call wraps the given thread in a new thread state.
        return new PRIntegrationConfigThreadStateImpl(aThread);
    }

    public PRObjectWrapperFactory getPRObjectWrapperFactory()
    {
        // The one factory of the engine, shared by every caller.
        return PRObjectWrapperFactoryImpl.getInstance();
    }

}
