/*
 * Startup task that loads the conclusions of the loader injected as ClassInfoConclusionsLoader
 * into the shared conclusion cache. Loading, removal, counting and the execution gate all come
 * unchanged from BaseConclusionsDataInitializer, so this class only chooses the loader.
 */
package com.lanritec.platform.startup.conclusions;

import com.lanritec.belvarex.exec.external.basic.dictionary.ConclusionCache;
import com.lanritec.belvarex.exec.internal.basic.dictionary.ConclusionsLoader;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.platform.startup.taskexecutor.StartupTaskExecutorConfig;

import java.util.function.Supplier;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

public class ClassInfoConclusionsDataInitializer extends BaseConclusionsDataInitializer
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  
  @Inject
  public ClassInfoConclusionsDataInitializer(Provider<ConclusionCache> conclusionCacheProvider,
                                             @Named("ClassInfoConclusionsLoader") ConclusionsLoader classInfoConclusionsLoader, 
                                             StartupTaskExecutorConfig config,
                                             Supplier<PRThread> threadSupplier)
  {
    super(conclusionCacheProvider, classInfoConclusionsLoader, config, threadSupplier);
  }
}
