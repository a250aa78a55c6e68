/*
 * Links the new-application manager interfaces for preparing, generating and building an
 * application, plus the record management utilities, to their implementations.
 */
package com.lanritec.platform.modules.internal.guice;

import com.google.inject.AbstractModule;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.newapplication.IBuildApplicationManager;
import com.lanritec.belvarex.priv.newapplication.IGenerateApplicationManager;
import com.lanritec.belvarex.priv.newapplication.INewApplicationManager;
import com.lanritec.belvarex.priv.newapplication.IPrepareApplicationManager;
import com.lanritec.platform.newappapi.internal.BuildApplicationManager;
import com.lanritec.platform.newappapi.internal.NewApplicationManager;
import com.lanritec.platform.newappapi.internal.generate.GenerateApplicationManager;
import com.lanritec.platform.newappapi.internal.prepare.PrepareApplicationManager;
import com.lanritec.platform.recordmgmt.internal.utils.IRecordManagementUtils;
import com.lanritec.platform.recordmgmt.internal.utils.RecordManagementUtils;

/**
 * Represents the module for new application creation.
 *
 */
public class NewApplicationModule extends AbstractModule
{
    private final static String VERSION = ModuleVersion.register("$Id:$");

    @Override
    protected void configure()
    {
        // None of these five bindings sets a scope, so each injection creates a new instance
        // unless the implementation class declares a scope itself; one manager injected into two
        // consumers is then two separate objects.
        bind(INewApplicationManager.class).to(NewApplicationManager.class);
        bind(IPrepareApplicationManager.class).to(PrepareApplicationManager.class);
        bind(IGenerateApplicationManager.class).to(GenerateApplicationManager.class);
        bind(IBuildApplicationManager.class).to(BuildApplicationManager.class);
        bind(IRecordManagementUtils.class).to(RecordManagementUtils.class);
    }
}
