/*
 * Declares a SubsystemProvider that also hands out a PRObjectWrapperFactory, and registers the
 * interface's version identifier with ModuleVersion when the interface is initialised.
 */
package com.lanritec.belvarex.integration.config.external;

import com.lanritec.belvarex.common.SubsystemProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.PRObjectWrapperFactory;

public interface PRIntegrationConfigProvider extends SubsystemProvider
{
    static final String VERSION                 = ModuleVersion.register("$Id: PRIntegrationConfigProvider.java 30258 2012-06-28 11:11:54Z asmith $");
    
    public PRObjectWrapperFactory getPRObjectWrapperFactory();
}
