/*
 * Startup task that fills the shared conclusion cache from one injected loader. execute() asks the
 * loader for its type ID, deletes the entries the loader lists for removal, adds every loaded
 * conclusion and returns the net change in the cache's count for that type. isAllowedToExecute()
 * gates the run on the optional startup config and on the loader itself. Subclasses differ only in
 * which named loader they inject.
 */
package com.lanritec.platform.startup.conclusions;

import com.lanritec.belvarex.exec.external.basic.dictionary.ConclusionCache;
import com.lanritec.belvarex.exec.internal.basic.dictionary.ConclusionsLoader;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.startup.taskexecutor.StartupTaskExecutorConfig;

import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;
import javax.inject.Provider;

public class BaseConclusionsDataInitializer implements ConclusionsDataInitializer
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper logger = new LogHelper(BaseConclusionsDataInitializer.class);

  protected Provider<ConclusionCache> conclusionCacheProvider;

  protected ConclusionsLoader conclusionsLoader;

  protected StartupTaskExecutorConfig config;
  
  protected Supplier<PRThread> threadSupplier;

  public BaseConclusionsDataInitializer(Provider<ConclusionCache> conclusionCacheProvider,
                                        ConclusionsLoader conclusionsLoader,
                                        @Nullable StartupTaskExecutorConfig config,
                                        Supplier<PRThread> threadSupplier)
  {
    this.conclusionCacheProvider = conclusionCacheProvider;
    this.conclusionsLoader = conclusionsLoader;
    this.config = config;
    this.threadSupplier = threadSupplier;
  }

  @Override
  public Long execute()
  {
    int typeID = conclusionsLoader.getTypeID();
    // A type ID of -1 ends the run with a result of 0 before the cache provider is resolved.
    if (typeID == -1)
    {
      if (logger.isDebugEnabled())
      {
        logger.debug("No conclusions can be loaded for type -1");
      }
      return 0L;
    }
    ConclusionCache conclusionCache = conclusionCacheProvider.get();
    String type = conclusionCache.getConclusionTypeByID(typeID);
    if(logger.isDebugEnabled())
    {
      logger.debug("Loading conclusions of type: " + type);
    }
    // The count is taken before removal and adding, so the result is a net change. For example,
    // with 120 before, 5 removed and 35 added as new entries, the count ends at 150 and execute()
    // returns 30.
    long numberOfConclusionsBeforeLoading = conclusionCache.getCountByType(typeID);
    
    // The supplier may yield null; the cast still succeeds, and the loader then receives a null
    // thread.
    IPRThread prThread = (IPRThread)threadSupplier.get();
    if(logger.isDebugEnabled())
    {
      logger.debug("Is PRThread available while loading conclusions of " + type + " : " + (prThread != null));
    }
    List<Conclusion> conclusions = conclusionsLoader.loadConclusions(prThread);
    List<String> conclusionsToBeRemoved = conclusionsLoader.getConclusionsToRemove();
    
    removeConclusionsThatCouldNotDeserialize(conclusionCache, conclusionsToBeRemoved);
    
    
    conclusions.forEach( aConclusion -> conclusionCache.add(aConclusion, false));
    
    long noOfConclusionsLoaded = conclusionCache.getCountByType(typeID) - numberOfConclusionsBeforeLoading;
    logger.infoForced("Loaded " + noOfConclusionsLoaded + " conclusions of type: " + type);
    
    return noOfConclusionsLoaded;
  }

  private void removeConclusionsThatCouldNotDeserialize(ConclusionCache conclusionCache, List<String> conclusionsToBeRemoved)
  {
    conclusionsToBeRemoved.forEach( conclusionName -> {
      // Each name must hold at least three parts separated by '!': "a!b!c" becomes
      // deleteConclusion("a", "b", "c"), and extra parts are ignored. Fewer than three parts throw
      // ArrayIndexOutOfBoundsException out of execute().
      String[] compOfConclusionName =  conclusionName.split("!");
      conclusionCache.deleteConclusion(compOfConclusionName[0], compOfConclusionName[1], compOfConclusionName[2] );
    });
    
  }
  
  @Override
  public boolean isAllowedToExecute()
  {
    // A null config skips the config check and leaves the decision to the loader alone.
    return((config == null || config.isConclusionsLoadEnabledInStartupTaskExecutor()) && conclusionsLoader.isAllowedToLoadConclusions());
  }
  
}
