/*
 * Looks up the automation that the injected factory holds for a key and runs it.
 */
package com.lanritec.platform.integrationengine.automation;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.integrationengine.automation.internal.AutomationFactory;

/**
 * Runs an automation of {@link AutomationResource} through the automation that the module binds
 * to its key.
 */
public class AutomationProxyImpl implements AutomationProxy {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final AutomationFactory automationFactory;

    @Inject
    public AutomationProxyImpl(AutomationFactory automationFactory) {
        this.automationFactory = automationFactory;
    }

    @Override
    public ParameterPage executeAutomation(IAutomation automation, ParameterPage parameters, PublicAPI tools) {
        Automation handler = automationFactory.getAutomation(automation);
        // A key with no automation fails here with a runtime exception that names the key.
        if (handler == null) {
            throw new PRRuntimeException("No automation is bound to " + automation);
        }
        // The argument order changes here: the proxy takes parameters before tools, while execute
        // takes tools first.
        return handler.execute(tools, parameters);
    }
}
