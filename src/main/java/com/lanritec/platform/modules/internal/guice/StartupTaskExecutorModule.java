/*
 * Chooses the startup task executor from the tier flag: the full implementation on the web tier
 * and a do-nothing one otherwise. It always binds the executor config and the process-wide
 * StartupTimeTracker. It also registers nine startup tasks into a string-keyed map of Task
 * qualified by @Named("StartupTasks"), and that map is built no matter which executor is chosen.
 */
package com.lanritec.platform.modules.internal.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.name.Names;
import com.lanritec.belvarex.internal.bootstrap.phase2.util.StartupTimeTracker;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.startup.conclusions.AccessInfoConclusionsDataInitializer;
import com.lanritec.platform.startup.conclusions.ClassInfoConclusionsDataInitializer;
import com.lanritec.platform.startup.conclusions.FieldValueConclusionsDataInitializer;
import com.lanritec.platform.startup.conclusions.OverrideConclusionsDataInitializer;
import com.lanritec.platform.startup.conclusions.PxPropertyInfoConclusionsDataInitializer;
import com.lanritec.platform.startup.conclusions.PyPropertyInfoConclusionsDataInitializer;
import com.lanritec.platform.startup.conclusions.PzPropertyInfoConclusionsDataInitializer;
import com.lanritec.platform.startup.conclusions.RuleFileBinaryConclusionsDataInitializer;
import com.lanritec.platform.startup.dataprovider.ClassMapDataProvider;
import com.lanritec.platform.startup.taskexecutor.DoNothingExecutorImpl;
import com.lanritec.platform.startup.taskexecutor.StartupTaskExecutor;
import com.lanritec.platform.startup.taskexecutor.StartupTaskExecutorConfig;
import com.lanritec.platform.startup.taskexecutor.StartupTaskExecutorConfigImpl;
import com.lanritec.platform.startup.taskexecutor.StartupTaskExecutorImpl;
import com.lanritec.platform.startup.taskexecutor.Task;

public class StartupTaskExecutorModule extends AbstractModule
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Set only by the constructor and read only in configure, so it must be decided before the
     * module is handed to Guice.
     */
    boolean webTier;

    public StartupTaskExecutorModule(boolean webTier)
    {
        this.webTier = webTier;
    }
    public void configure()
    {
        // Both branches bind the same key, so exactly one StartupTaskExecutor implementation
        // exists per injector.
        if(webTier)
        {
            bind(StartupTaskExecutor.class).to(StartupTaskExecutorImpl.class).in(Scopes.SINGLETON);
        }
        else
        {
               bind(StartupTaskExecutor.class).to(DoNothingExecutorImpl.class).in(Scopes.SINGLETON);
        }
        bind(StartupTaskExecutorConfig.class).to(StartupTaskExecutorConfigImpl.class).in(Scopes.SINGLETON);
        // Reuses the tracker's own singleton, so code that calls getInstance directly and code
        // that injects the tracker share one object.
        bind(StartupTimeTracker.class).toInstance(StartupTimeTracker.getInstance());
        bindStartupTasks();
    }

    private void bindStartupTasks(){


        // Contributes to an injectable Map<String, Task> under @Named("StartupTasks"). Other
        // modules may add entries under the same name. By default a key bound twice fails injector
        // creation.
        MapBinder<String, Task> startupTasks = MapBinder.newMapBinder(binder(), String.class, Task.class, Names.named("StartupTasks"));

       // Keys are the lookup names for the tasks. The map iterates in binding order, so CLASS_MAP
       // comes first among this module's entries. Each task class is unscoped here, so Guice
       // constructs it when the map is provided.
       startupTasks.addBinding("CLASS_MAP")
                    .to(ClassMapDataProvider.class);
       startupTasks.addBinding("FIELD_VALUE_CONCLUSIONS")
                    .to(FieldValueConclusionsDataInitializer.class);
       startupTasks.addBinding("PX_PROPERTY_INFO_CONCLUSIONS")
                    .to(PxPropertyInfoConclusionsDataInitializer.class);
       startupTasks.addBinding("PY_PROPERTY_INFO_CONCLUSIONS")
                    .to(PyPropertyInfoConclusionsDataInitializer.class);
       startupTasks.addBinding("PZ_PROPERTY_INFO_CONCLUSIONS")
                    .to(PzPropertyInfoConclusionsDataInitializer.class);
       startupTasks.addBinding("ACCESS_INFO_CONCLUSIONS")
                    .to(AccessInfoConclusionsDataInitializer.class);
       startupTasks.addBinding("CLASS_INFO_CONCLUSIONS")
                    .to(ClassInfoConclusionsDataInitializer.class);
       startupTasks.addBinding("RULE_FILE_BINARY_CONCLUSIONS")
                    .to(RuleFileBinaryConclusionsDataInitializer.class);
       startupTasks.addBinding("OVERRIDE_CONCLUSIONS")
                    .to(OverrideConclusionsDataInitializer.class);
    }
}
