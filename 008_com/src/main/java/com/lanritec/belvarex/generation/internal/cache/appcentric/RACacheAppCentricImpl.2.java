package com.lanritec.belvarex.generation.internal.cache.appcentric;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.InstanceNameAPI;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.cache.AppCentricCacheSysMgmt;
import com.lanritec.belvarex.generation.external.cache.appcentric.AppCentricEntry;
import com.lanritec.belvarex.generation.internal.cache.AssemblyCacheBase;
import com.lanritec.belvarex.generation.internal.cache.AssemblyCacheInternal;
import com.lanritec.belvarex.generation.internal.cache.RACommonLog;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.runtime.StreamBuilder;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.authorization.AppInfo;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Rule-assembly cache keyed by application: find() resolves a rule request to a GeneratedJava
 * instance, trying in order transient rules, per-thread reusable instances or constructors, shared
 * entries, personal entries, the shortcut cache (memory, then database), inference from an
 * existing entry, and finally fresh assembly.
 */
public class RACacheAppCentricImpl extends AssemblyCacheBase implements AssemblyCacheInternal, AppCentricCacheSysMgmt
{    
  protected static final LogHelper oLog = new LogHelper(RACacheAppCentricImpl.class);
 
  /** Assembly statistics. */
  private static final AppCentricCacheAssemblyStats mRuleAssemblyStats = AppCentricCacheAssemblyStats.getInstance();

  /** Indicator of whether we should use share entries. */
  private static boolean gSharedMapLookupEnabled = PREngineProvider.getExec().getSettings().getAsBoolean("fua/enableappcentricsharedentrieslookup", true);
  
  /**
   * When true, a shortcut invalidated on this node within the last 60 seconds is not reloaded from
   * the database; the request goes straight to assembly.
   */
  protected static boolean enableSkipDBLoadIfRuleInvalidated = PREngineProvider.getExec().getSettings().getAsBoolean("fua/enableSkipDBLoadIfRuleInvalidated", false);
  
  /**
   * Maps a shortcut key to the time in milliseconds it was invalidated on this node; read and
   * cleared by find() only when enableSkipDBLoadIfRuleInvalidated is set.
   */
  protected ConcurrentMap<AppCentricEntry.Key, Long> mInvalidatedRuleThisNode;
  
  /** Holder for asssembled BELVAREX classes and shortcuts. */
  private final AppCentricAssemblyCacheImpl mAppCentricAssemblyCache;

  /** {@inheritDoc} */
  @Override
  public final GeneratedJava find(IExecutable aCaller, Assembler aFUA) 
      throws FirstUseAssemblerException
  { 
    // The generated java instance that will be returned up. Will be null if the request can't be handled.
    GeneratedJava generatedJavaInstance = null;
    
    // Arguments when we assemble a class.
    final Object [] ctorArgs = {aCaller};
    PRThread thread = aCaller.getThread();
    PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
    IAuthorization authorization = (IAuthorization)thread.getAuthorization();
    
    RACommonLog statsLog = null;
    if (oLogConsolidated.isDebugEnabled())
    {
      statsLog = new RACommonLog(thread,"find");
      statsLog.setFUA(aFUA);
    }
    
    // Saved so the finally block can put the thread's cache setting back however find() exits,
    // including early returns and exceptions.
    boolean origCacheSetting = thread.getCacheEnabled();
    // Stays null until the shortcut lookup, so the outer finally unlocks only if the lock was
    // actually taken.
    ReentrantReadWriteLock.ReadLock readLock = null;
    try
    {
      // Apply the global instance cache setting for the duration of the lookup;
      // the original setting is restored in the finally block.
      thread.setCacheEnabled(mEnableGlobalInstanceCacheDuringAssembly.get());

      mRuleAssemblyStats.mNumCacheRequests.getAndIncrement();

      ClipboardPage stepPage = aCaller.getStepPage();
      // Called before any lookup; its return value is not used here.
      validateAndGetStepClass(aFUA, stepPage);

      StringMap keyMap = aFUA.getKeys();
      InstanceNameAPI instanceNameAPI = PREngineProvider.getData().getInstanceName();
      // All rule names are uppercase in the FUA cache.
      String ruleNameUpper = instanceNameAPI.getRuleName(keyMap).toUpperCase();
      String ruleType = keyMap.getString("pxObjClass");
      String requestClass = keyMap.getString("pyClassName");
      String aspect = aFUA.getAspect();
      String personalRSName = authorization.getPersonalRuleSetName();

      // This section handles transient rules.
      if (!(keyMap instanceof HashStringMap))
      {
        String insHandle = null;
        if ((keyMap instanceof ClipboardPage))
        {
          // If we have the gen java class property then it is a properties step
          boolean javaStream = (((ClipboardPage)keyMap).getIfPresent(".pyJavaClassName") != null);
          // If it is a java stream then get the ins handle.
          if (javaStream)
            insHandle = ((ClipboardPage)keyMap).getStringIfPresent(".pxInsHandle");
        }

        boolean isStreamWithHandle = (insHandle != null && insHandle.length() > 0);
        // Transient rules bypass every cache below; the result, even null, is returned directly.
        if (isStreamWithHandle)
        {
          aFUA.setTransientRuleImpl(true);
          PALDuration JavaAssemblyHL = null;
          PALDuration JavaAssembly = null;

          // psf may be null, so every PAL timer is guarded here; the same guard must hold in the
          // finally blocks that stop them.
          if (psf != null)
          {
            JavaAssemblyHL = (PALDuration)((IPAL)thread.getPAL()).getStatVal(psf.getJavaAssembleHLTime());
            JavaAssembly = (PALDuration)((IPAL)thread.getPAL()).getStatVal(psf.getJavaAssembleTime());
            ((PALCount)((IPAL)thread.getPAL()).getStatVal(psf.getTransientJavaAssembleCount())).increment();
            ((PALCount)((IPAL) thread.getPAL()).getStatVal(psf.getJavaAssembleCount())).increment();                        
            JavaAssemblyHL.startRecursiveTiming();
            JavaAssembly.startRecursiveTiming();
          }

          try
          {
            mRuleAssemblyStats.mNumTransientRequests.getAndIncrement();
            if (statsLog != null)
              statsLog.startPAL();
            generatedJavaInstance = findGeneratedJavaForTransientRule(ctorArgs, aCaller, aFUA, personalRSName, keyMap, statsLog, null);
            if (generatedJavaInstance != null)
            {
              if (statsLog != null)
              {
                statsLog.setAssembleOrInvalidate("assem");
                statsLog.setReason("transient");
                oLogConsolidated.debug(statsLog.finishAndGetString());
              }
              return generatedJavaInstance;
            }
            else
            {
              if (statsLog != null)
                statsLog.releaseResources(); 
              return null;
            }
          }
          finally 
          {
            // Nested try/finally makes sure the second timer is stopped even if stopping the first
            // throws.
            try
            {
              if (JavaAssemblyHL != null)
                JavaAssemblyHL.stopTiming();
            }
            finally
            {
              if (JavaAssembly != null)
                JavaAssembly.stopTiming();
            }
          }
        }
        // Clear the flag so a non-transient request does not inherit a transient setting.
        aFUA.setTransientRuleImpl(false);
      }

      ClassMap classMap = PREngineProvider.getData().getClassMap();
      // The class definition's name, not the raw pyClassName key, goes into the shortcut key. That
      // way equivalent class names resolve to one entry.
      ClassDefinition requestClassCD = classMap.getDef(requestClass);

      Object reusedClassOrConstructor = null;

      AppInfo topLevelApp = getShortcutOwningApp(thread);
      
      // The key combines rule name, rule type, class, aspect and the hash of the shortcut-owning
      // app. Any change to these fields changes which cache entries are shared.
      AppEntryBaseImpl.AppCentricShortcutKey shortcutKey = new AppEntryBaseImpl.AppCentricShortcutKey(ruleNameUpper, ruleType, 
        requestClassCD.getName(), aspect, topLevelApp.getHash());
      String scKey = shortcutKey.toString();      
      if (statsLog != null)
      {
        //for a shortcut store the key in the common log as a collection. Insert twice.  
        List<String> sckeys = new ArrayList<String>(2);
        sckeys.add(scKey);
        sckeys.add(scKey);
        statsLog.setKeys(sckeys);
      }

      // Look for a reusable instance or constructor for this request
      if (mFUAReusableEnabled || mConstructorReuseEnabled)
      {
        // The same string form of the key indexes per-thread reusable instances or constructors.
        reusedClassOrConstructor = ((IPRThread)thread).getRuleImpl(shortcutKey.toString());

        if (reusedClassOrConstructor != null)
        {
          if (oLog.isDebugEnabled())
          {
            oLog.debug("Found a FUAReusable instance, shortcutKey=" + shortcutKey);
          }

          if (mFUAReusableEnabled && reusedClassOrConstructor instanceof FUAReusable)
          {

            boolean okToUseFUAReusable = true;
            if (reusedClassOrConstructor instanceof StreamBuilder)
            {
              // Instance reuse for streams has its own switch.
              if (!mFUAReusableEnabledStream)
              {
                okToUseFUAReusable = false;  
              }
            }
            // When reuse is refused, the code falls through to the normal shortcut lookup instead
            // of returning.
            if (okToUseFUAReusable) // If okToUseFUAReusable is false, we'll still lookup a shortcut, just won't return the constructor or instance
            {  
              // See if the reusable instance is in use.
              boolean bInUse = thread.getRuleImplInUseState(reusedClassOrConstructor.hashCode());
              // An instance already in use on this thread is never handed out twice. In that case
              // the lookup goes on to the shared caches.
              if (!bInUse)
              {
                // Mark the instance as in use and clean it before handing it out again.
                thread.saveRuleImplInUseState(reusedClassOrConstructor.hashCode(), Boolean.TRUE);
                ((FUAReusable)reusedClassOrConstructor).cleanForReuse(aCaller);
                mRuleAssemblyStats.mNumReusedInstancesReturned.getAndIncrement();

                return (GeneratedJava)reusedClassOrConstructor; // return the reused instance  
              }
            }
          }
          else if (mConstructorReuseEnabled && reusedClassOrConstructor instanceof Constructor)
          {
            GeneratedJava genJava = null;
            try
            {
              // If construction fails, the error is only logged and null is returned. The reuse
              // counter is still incremented and no other lookup is tried.
              genJava = (GeneratedJava)((Constructor<?>)reusedClassOrConstructor).newInstance(aCaller);  
            }
            catch (Exception Ex)
            {
              oLog.infoForced("Error reusing the Constructor " + reusedClassOrConstructor.toString() + " " + Ex);  
            }
            mRuleAssemblyStats.mNumReusedConstructorsReturned.getAndIncrement();

            return genJava; 
          }
        }
      }

      if (oLog.isDebugEnabled())
      {
        oLog.debug("Executing find for " + scKey);
      }

      // First check the shared entries when the context allows it.
      AppEntryBaseImpl.AppCentricShortcutKey shortcutKeyShare = null;
      AppInfo appInfoBelvaRex = null;
      
      boolean isValidContextForSharedEntry = false;
      if (gSharedMapLookupEnabled)
      {
        isValidContextForSharedEntry = authorization.isValidContextForSharedEntry();
      }
      // Shared entries are tried only when the global setting is on and the authorization context
      // allows it.
      if (isValidContextForSharedEntry)
      {
        appInfoBelvaRex = getFirstAppInfo(thread);
        // The shared key is the regular shortcut key with its app hash replaced by the first app's
        // hash.
        shortcutKeyShare = new AppEntryBaseImpl.AppCentricShortcutKey(shortcutKey, appInfoBelvaRex.getHash());

        // Get the entry for pega-rules
        generatedJavaInstance = findFromShare(aCaller, aFUA, ctorArgs, thread, shortcutKeyShare, appInfoBelvaRex, scKey);
        if (generatedJavaInstance != null)
        {
          return generatedJavaInstance;
        }
      }

      // A null hash means there is no personal layer, so no personal lookup is made.
      String personalAppHash = getPersonalAppHashForShortcut(thread);
      if (personalAppHash != null)
      {
        generatedJavaInstance = findFromPersonal(aCaller, aFUA, ctorArgs, thread, shortcutKey, personalAppHash, scKey);
        if (generatedJavaInstance != null)
        {
          return generatedJavaInstance;
        }
      }


      boolean loadedFromDB = false;
      AppCentricEntry shortcut = mAppCentricAssemblyCache.getShortcutFromCache(shortcutKey);
      
      // Hold the read lock while an entry is being used.
      readLock = cacheReadWriteLock.readLock();
      readLock.lock();

      if (shortcut == null)
      {
        // See if the rule which we are trying to retrieve was recently invalidated. If yes, we will skip DB retrieval
        // and will immediately go for assembly.
        boolean bDBLoadOk = true;
        if (enableSkipDBLoadIfRuleInvalidated)
        {
          Long invalidatedTime = mInvalidatedRuleThisNode.get(shortcutKey);
          if (invalidatedTime != null)
          {
            // The marker is removed on first use, so at most one request skips the database load
            // for each invalidation.
            mInvalidatedRuleThisNode.remove(shortcutKey);
            // We will skip DB retrieval if rule was invalidated in the last 60 seconds
            if ((invalidatedTime + 60000) > System.currentTimeMillis())
            {
              bDBLoadOk = false;
            }
          }
        }

        if (bDBLoadOk)
        {
          if (isCachingAssemblyToDatabase())
          {
            if (oLog.isDebugEnabled())
            {
              oLog.debug("Trying to load a shortcut=" + shortcutKey);
            }
            loadedFromDB = true;
            mRuleAssemblyStats.mNumLoadShortcutTrys.getAndIncrement();
            
            // With a share key, also look for the shared shortcut
            if (shortcutKeyShare != null)
            {
              AppCentricEntry shortcutBelvaRex = mAppCentricAssemblyCache.getShortcutFromCache(shortcutKeyShare);
              if (shortcutBelvaRex == null)
              {
                // One load fetches both entries. Index 0 is the current app's shortcut and index 1
                // is the shared shortcut.
                AppCentricEntry[] shortcuts = AppShortcutImpl.loadCurrentAppAndPegaRuleShortcuts(thread, shortcutKey, shortcutKeyShare);
                if (shortcuts[1] != null)
                {
                  AppCentricEntry shortcutTmp = checkExpiration(shortcuts[1]);
                  if (shortcutTmp == null)
                  {
                    if (oLog.isDebugEnabled())
                    {
                      oLog.debug("calling deleteFromDB() in RACacheAppCentricImpl.find() to delete shortcut with entry key = " + shortcuts[1].getEntryKey());
                    }
                    // An expired shared shortcut read from the database is removed there too, so
                    // it is not loaded again.
                    shortcuts[1].deleteFromDB();
                  }
                  else
                  {
                    String className = shortcutTmp.getAssembledClassName();
                    if (className != null)
                    {
                      generatedJavaInstance = (GeneratedJava)getAssembledClassInstanceWithDatabaseLookup(className, aFUA, aCaller, ctorArgs, scKey);
                      if (generatedJavaInstance != null )
                      {
                        // A shared shortcut is cached and returned only if vetted. Otherwise the
                        // current app's own shortcut (index 0) is used.
                        if (vetPegaRuleShortcutForShare((AppShortcutImpl)shortcutTmp, appInfoBelvaRex, aFUA, aCaller, ctorArgs, thread, (FUASupport)generatedJavaInstance, scKey))
                        {
                          // Add the loaded shortcut to the app entry cache
                          shortcutTmp.setDependenciesFromAssembledClass((FUASupport)generatedJavaInstance);
                          this.mAppCentricAssemblyCache.addShortcutToCache(shortcutTmp);
                          this.addObjectToRuleIndex(shortcutTmp.getRulesUsed(), shortcutTmp, true);
                          this.addEntryToNameIndex(shortcutTmp);
                          this.mRuleAssemblyStats.mNumShareShortcutHits.getAndIncrement();
                        
                          // Use the BelvaRex instance of the share entry
                          return generatedJavaInstance;
                        }
                      }
                    }
                  }
                }
                // Use the first of the shortcuts, which is the one the current app uses
                shortcut = shortcuts[0];
              }
              else
              {
                // get the shortcut for the current app. We know it isn't in 
                // cache because we just tried to get it.
                shortcut = AppShortcutImpl.load(shortcutKey, false, false);              
              }
            }
            else
            {                
              // get the shortcut for the current app. We know it isn't in 
              // cache because we just tried to get it.
              shortcut = AppShortcutImpl.load(shortcutKey, false, false);
            }          
          }
          else if (oLog.isWarnEnabled())
          {
            // With database caching off, shortcuts come only from memory.
            oLog.warn("SEVERE: not reasing shortcuts from db because of configuration for fuacache/enabledatabasecache. This is not a supported configuration!");
          }
        }
      }
      if (shortcut != null)
      {
        AppCentricEntry shortcutTmp = checkExpiration(shortcut);
        // Only database-loaded shortcuts are deleted on expiry; expired in-memory ones are just
        // ignored.
        if (loadedFromDB && shortcutTmp == null)
        {
          shortcut.deleteFromDB();
        }
        shortcut = shortcutTmp;
      }

      /** Assume the shortcut can be inferred */
      boolean inferringNeeded = true;
      if (shortcut != null)
      {
        String className = shortcut.getAssembledClassName();

        if (className != null)
        {
          generatedJavaInstance = (GeneratedJava)getAssembledClassInstanceWithDatabaseLookup(className, aFUA, aCaller, ctorArgs, scKey);
        }
        if (generatedJavaInstance != null)
        {
          Boolean canUseGlobalEntry =  true;          
          // An entry whose assembled class includes rules checked out by this user must not be
          // served. Inference is also skipped then, and the request goes straight to assembly.
          canUseGlobalEntry = targetRuleIsNotCheckedOutByThisUser(aFUA, aCaller, scKey, className, generatedJavaInstance, personalRSName, shortcut.getActualAppliesToClassName());
          if (!canUseGlobalEntry)
          {
            if (oLog.isWarnEnabled())
            {
              oLog.warn("Shortcut cannot be used because part of assembled class is checedout" + shortcut );
            }
            // Skip inferring as well
            inferringNeeded = false;
            generatedJavaInstance = null;
            // setting to null means it won't be added to the cached entries 
            shortcut = null;
          }
          else
          {
            // Only shortcuts loaded from the database are added to the cache and indexes;
            // in-memory ones are already there.
            if (loadedFromDB)
            {
              // Add the loaded shortcut to the cache for reuse.
              shortcut.setDependenciesFromAssembledClass((FUASupport)generatedJavaInstance);
              this.mAppCentricAssemblyCache.addShortcutToCache(shortcut);
              this.addObjectToRuleIndex(shortcut.getRulesUsed(), shortcut, true);
              this.addEntryToNameIndex(shortcut);
            }
            else
            {
              // Found in memory
              mRuleAssemblyStats.mNumLoadShortcutMisses.getAndIncrement();
            }
          }
        }
        else
        {
          // A shortcut whose class cannot be loaded is dropped so later requests do not retry it.
          this.mAppCentricAssemblyCache.dropShortcutFromCache(shortcut, false);

          if (oLog.isWarnEnabled())
          {
            oLog.warn("Found a shortcut=" + shortcut + ", but can't load the assembled class. Shortcut will be dropped!");
          }            
        }

        if ( generatedJavaInstance != null )
        {
          if ( oLog.isDebugEnabled() )
          {
            oLog.debug("Using shortcut=" + shortcut + " loaded from db is " + loadedFromDB);
          }
          if (!loadedFromDB)
          {            
            mRuleAssemblyStats.mNumShortcutHits.getAndIncrement();
          }
          else
          {
            mRuleAssemblyStats.mNumLoadShortcutHits.getAndIncrement();
          }            

          shortcut.updateUseCountAndLastUsed();
          return generatedJavaInstance;
        }
      }

      // Both miss counters move together on every path that reaches this point.
      mRuleAssemblyStats.mNumShortcutMisses.getAndIncrement();
      mRuleAssemblyStats.mNumShareShortcutMisses.getAndIncrement();
      // Inferred assemblies can be turned off
      if (inferringNeeded && gAssemblyAvoidanceEnabled)
      {
        PALDuration InferGeneratedJavaHL = null;
        PALDuration InferGeneratedJava = null;

        if (psf != null)
        {
          InferGeneratedJavaHL = (PALDuration)((IPAL)thread.getPAL()).getStatVal(psf.getInferGeneratedJavaHLElapsed()); 
          InferGeneratedJava = (PALDuration)((IPAL)thread.getPAL()).getStatVal(psf.getInferGeneratedJavaElapsed());
          ((PALCount)((IPAL)thread.getPAL()).getStatVal(psf.getInferGeneratedJavaCount())).increment(); 

          InferGeneratedJavaHL.startRecursiveTiming();
          InferGeneratedJava.startRecursiveTiming();
        }
        try
        {
          // scKey is passed twice, matching the two key slots the callee takes.
          generatedJavaInstance = inferGeneratedJavaFromExistingEntry(ctorArgs, aCaller, aFUA, scKey, personalRSName, 
            ruleNameUpper, requestClassCD, topLevelApp, 
            thread, appInfoBelvaRex, scKey );
         
          if ( generatedJavaInstance != null )
          {
            mRuleAssemblyStats.mNumInferAssemblyHits.getAndIncrement();
            if ( oLog.isDebugEnabled() )
              oLog.debug("Using inferred class.");
            return generatedJavaInstance;
          }
          mRuleAssemblyStats.mNumInferAssemblyMisses.getAndIncrement();
          
          // Restarts PAL collection for the log so the assembly below is measured separately from
          // inference.
          if (statsLog != null)
          {
            statsLog.startPAL();
          }
        }
        finally
        {
          if (InferGeneratedJavaHL != null ) 
          {
            InferGeneratedJavaHL.stopTiming();
          }
          if (InferGeneratedJava != null)
          {
            InferGeneratedJava.stopTiming();
          }
        } 
      }

      PALDuration JavaAssemblyHL = null;
      PALDuration JavaAssembly = null;

      if (psf != null )
      {

        JavaAssemblyHL = (PALDuration)((IPAL)thread.getPAL()).getStatVal(psf.getJavaAssembleHLTime()); 
        JavaAssembly = (PALDuration)((IPAL)thread.getPAL()).getStatVal(psf.getJavaAssembleTime());
        ((PALCount)((IPAL)thread.getPAL()).getStatVal(psf.getJavaAssembleCount())).increment(); 

        JavaAssemblyHL.startRecursiveTiming();
        JavaAssembly.startRecursiveTiming();
      }
      try
      {
        generatedJavaInstance = addEntryToMemoryCache(ctorArgs, aCaller, aFUA, scKey, personalRSName, 
          ruleNameUpper, requestClassCD, topLevelApp, appInfoBelvaRex, statsLog, psf);

        if ( generatedJavaInstance != null )
        {
          if ( oLog.isDebugEnabled() )
            oLog.debug("Using newly assembled class.");
          if (statsLog != null)
          {
            statsLog.setAssembleOrInvalidate("assem");
            statsLog.setReason("noEntry");
            oLogConsolidated.debug(statsLog.finishAndGetString());
          }
        }
      }
      finally
      {
        // A null result after assembly means nothing could serve the request. It is counted as an
        // unknown assembly, and find() returns null instead of throwing.
        if (generatedJavaInstance == null)
        {
          if (oLog.isWarnEnabled())
          {
            oLog.warn("*** Found Invalid request for RuleName = " + ruleNameUpper + " RuleType = " + ruleType + " RequestClass = " + requestClass );
          }
          mRuleAssemblyStats.mNumUnknownAssemblies.getAndIncrement();
        }

        try
        {
          if (JavaAssemblyHL != null)
            JavaAssemblyHL.stopTiming();
        }
        finally
        {
          if (JavaAssembly != null)
            JavaAssembly.stopTiming();
        }
      }
    }
    catch (BadClassDefinitionException e)
    {
      oLog.error("Error in retrieving a class definition in find.", e);
      // Only class-definition failures are turned into FirstUseAssemblerException; other
      // exceptions pass through unchanged.
      throw new FirstUseAssemblerException("Error in retrieving a class definition in find.", e);
    }
    finally
    {
      if (readLock != null)
      {
        readLock.unlock();
      }
      // Restore the original cache setting.
      thread.setCacheEnabled(origCacheSetting);
      // Statistics and the class touch apply only to a non-null result. They use psf without a
      // null check, unlike the timers above.
      if (generatedJavaInstance != null)
      {
        ((PALCount)((IPAL)thread.getPAL()).getStatVal(psf.getRulesUsed())).add(((FUASupport)generatedJavaInstance).getUsedRules().length);
        ((PALCount)((IPAL)thread.getPAL()).getStatVal(psf.getRulesExecuted())).increment();

        // Touch the assembled class
        gClassLoader.doTouch(generatedJavaInstance.getClass().getName());
      }
    }
    return generatedJavaInstance;
  }

}
