/*
 * Gives access to the prepare, generate and build managers, each injected once through the
 * constructor.
 */
package com.lanritec.platform.newappapi.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.newapplication.INewApplicationManager;
import com.lanritec.platform.newappapi.internal.generate.GenerateApplicationManager;
import com.lanritec.platform.newappapi.internal.prepare.PrepareApplicationManager;

import javax.inject.Inject;

public class NewApplicationManager implements INewApplicationManager {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final PrepareApplicationManager prepare;
    private final GenerateApplicationManager generate;
    private final BuildApplicationManager build;

    /**
     * The getters return these injected instances unchanged, so every caller of one manager gets
     * the same prepare, generate and build objects.
     */
    @Inject
    public NewApplicationManager(PrepareApplicationManager prepare, GenerateApplicationManager generate, 
        BuildApplicationManager build) {
        this.prepare = prepare;
        this.generate = generate;
        this.build = build;
    }
    
    @Override
    public PrepareApplicationManager getPrepareApplicationManager() {
         
        return this.prepare;
    }

    @Override
    public GenerateApplicationManager getGenerateApplicationManager() {
        return this.generate;
    }
    
    @Override
    public BuildApplicationManager getBuildApplicationManager() {
        return this.build;
    }
}
