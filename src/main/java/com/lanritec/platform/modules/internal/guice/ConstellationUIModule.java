/*
 * Binds the ConstellationUI interface to its implementation with no scope set here, so the
 * implementation class's own scope annotation, if it has one, decides whether instances are
 * shared.
 */
package com.lanritec.platform.modules.internal.guice;

import com.google.inject.AbstractModule;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.constellationui.ConstellationUI;
import com.lanritec.platform.constellationui.internal.ConstellationUIImpl;

public class ConstellationUIModule extends AbstractModule {
    private static final String VERSION = ModuleVersion.register("$Id:$");
   
    @Override
    protected void configure() {
        bind(ConstellationUI.class).to(ConstellationUIImpl.class);
    }
}
