/*
 * A single shared instance forwards the AssemblyCache, AssemblyCacheInternal and RACacheInternal
 * calls, nearly all of them, to one RACacheAppCentricImpl that is built when the instance is
 * constructed. A large group of FUA-related methods throws UnsupportedOperationException instead
 * of forwarding. Change notifications pass through doesNoteChangeApplyToABA before they reach the
 * app-centric cache. When a notification is filtered out, a change to a personal ruleset (one
 * whose name contains '@') still clears the checked-out rules cache. Mixed-mode selection combines
 * an instance flag with the current thread's authorization context.
 */
package com.lanritec.belvarex.generation.internal.cache;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.UserSpecializations;
import com.lanritec.belvarex.exec.external.util.PRClassLoader;
import com.lanritec.belvarex.generation.external.PRGenProvider;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.cache.AppCentricCacheSysMgmt;
import com.lanritec.belvarex.generation.external.cache.AssemblyCache;
import com.lanritec.belvarex.generation.external.cache.AssemblyCacheStats;
import com.lanritec.belvarex.generation.external.cache.FUAEntryBase;
import com.lanritec.belvarex.generation.external.cache.RAEntryBase;
import com.lanritec.belvarex.generation.internal.assembly.staticassembly.AssemblyData;
import com.lanritec.belvarex.generation.internal.cache.appcentric.AppCentricAssemblyCache;
import com.lanritec.belvarex.generation.internal.cache.appcentric.RACacheAppCentricImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.collections.map.MostRecentlyUsedMap;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.authorization.IAuthorizationContext;
import com.lanritec.belvarex.session.external.engineinterface.etier.engine.InitializationParameters;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 *  This class wraps the AppCentric "AssemblyCache and AssemblyCacheInternal" instance and
 *  delegates the cache calls to it.
 *
 */

public class AssemblyCacheWrapper implements AssemblyCache, AssemblyCacheInternal, RACacheInternal
{

 /**
  * Registers this class's revision identifier with ModuleVersion when the class loads; the
  * returned string is kept only in this field.
  */
 private static final String VERSION = ModuleVersion.register( "$Id: AssemblyCacheWrapper.java 194078 2016-05-23 17:11:01Z DevUser $" );
 private static final LogHelper oLog = new LogHelper( AssemblyCacheWrapper.class );
 /**
  * Named logger used only by doesNoteChangeApplyToABA to report, at info level, how many change
  * events the VTable check filtered out.
  */
 protected static final LogHelper oPulseEchoLogger = new LogHelper("PulseEchoLogger");

 // AppCentric instance
 //
 private static AssemblyCacheInternal appCentricCache;

 /**
  * Static, but written by the instance constructor through initialize(). It is declared before
  * oWrapper and has no initializer, so the constructor's assignment is not overwritten later in
  * static initialization.
  */
 private static PRGenProvider.AssemblyCacheType configuredCacheType;

 // The wrapper object
 //

 private static AssemblyCacheWrapper oWrapper = new AssemblyCacheWrapper();

 // Default AssemblyCache to use
 //

 private boolean useAppCentricAsDefault = true;

 /**
  * Private, so the only instance is the one the static oWrapper initializer creates during class
  * loading. Both static cache fields are therefore set before getWrapperInstance can return.
  */
 private AssemblyCacheWrapper() {
   initialize();
 }

 /**
  * Returns the instance that was built eagerly; nothing is created lazily here, so the
  * synchronization only guards the read of the field.
  */
 public static final synchronized AssemblyCacheWrapper getWrapperInstance() {
      return oWrapper;

 }
 /**
  * Reads the configured cache type from the generation provider, then creates the app-centric
  * cache. A second call would replace both static fields, and any state in the previous cache
  * would be dropped.
  */
 private void initialize () {
   configuredCacheType = PREngineProvider.getGen().getAssemblyCacheType();
   appCentricCache = new RACacheAppCentricImpl();
 }


 /**
  * The cast succeeds only if the RACacheAppCentricImpl created in initialize implements
  * AppCentricCacheSysMgmt; otherwise this throws ClassCastException.
  */
 public AppCentricCacheSysMgmt getACCacheSysMgmt() {
   return (AppCentricCacheSysMgmt) appCentricCache;
 }


 public PRGenProvider.AssemblyCacheType getConfiguredCacheType() {
   return configuredCacheType;
 }

 // In mixed mode, determine whether AppCentric cache to be used or not.
 // This is re-evaluated on each call from the current thread's authorization context.
 //
 public boolean enableAppCentricInMixedMode() {
   // With no PRThread bound to the current thread, there is no authorization context to consult,
   // so the plain default flag is returned and a stack trace is logged at debug level.
   PRThread t = ThreadContainer.get();
   if (t == null) {
       if (oLog.isDebugEnabled()) {
           oLog.debug("Thread is null in AssemblyCacheWrapper.enableAppCentricInMixedMode.", new Throwable());
       }
       return useAppCentricAsDefault;
   }
   // A context that does not support AppCentric forces false. Otherwise the default flag decides:
   // with the flag set to false, even a supporting context yields false.
   IAuthorizationContext ctx = ((IAuthorization) t.getAuthorization()).getContext();
   if (ctx.supportsAppCentric() == false)
     return false;
   return useAppCentricAsDefault;
 }

 public void setDefaultCacheToACInMixedMode(boolean useAppCentric) {
   // Changes only the instance flag read by enableAppCentricInMixedMode, so it affects later calls
   // from every thread; it does not switch the delegate object.
   useAppCentricAsDefault = useAppCentric;
 }

 /**
  * The single indirection used by most delegating methods. Several methods further down use the
  * appCentricCache field directly instead, so changing what this returns would not redirect those
  * calls.
  */
 private AssemblyCacheInternal getAssemblyCacheInternal() {
     return appCentricCache;
 }
 //
 // RA cache Methods
 //
  public boolean doesThisUserHaveAnyCheckedOutRules( PRThread aThread) {
     // Pure pass-through; the result depends entirely on the app-centric cache's record of
     // checked-out rules for that thread.
     return getAssemblyCacheInternal().doesThisUserHaveAnyCheckedOutRules(aThread);
  }
	 public String assembleRule( IExecutable aCaller,
             Assembler aFUA,
             String aStartingAssembledClassName,
             StringBuffer aCode,
             double[] aTotalRuleAssemblyTime,
             String aInApplicationName  ,
             String aInApplicationVersion) throws FirstUseAssemblerException
			 {
		 // Forwards every argument unchanged. aCode and aTotalRuleAssemblyTime are mutable
		 // containers, so any text or timing the delegate writes into them is visible to the
		 // caller.
		 return getAssemblyCacheInternal().assembleRule( aCaller,
             aFUA,
             aStartingAssembledClassName,
             aCode,
             aTotalRuleAssemblyTime,
             aInApplicationName,
 	    	 aInApplicationVersion );
     }

	 public String getFamilyName(StringMap aKeys) {
	 	return getAssemblyCacheInternal().getFamilyName( aKeys );
	 }
	 public boolean targetRuleIsNotCheckedOutByThisUser(Assembler aFUA,
	           IExecutable aCaller, String partialForPersonalEntry, String className,
	           Object parentV3,String personalRSName, String targetClassName ) throws FirstUseAssemblerException {
		// Passes through to the app-centric cache, including the FirstUseAssemblerException it may
		// throw; no personal-entry logic happens here.
		return getAssemblyCacheInternal().targetRuleIsNotCheckedOutByThisUser(aFUA,aCaller,partialForPersonalEntry,className,parentV3,personalRSName,targetClassName );
	 }

	 public boolean areCandidatesCheckedoutByThisUser(ClassDefinition aClass,
	           String personalRSName,PRThread aThread,StringMap aKeys){
	 	// Delegates the candidate check for the given class and personal ruleset with no
	 	// pre-filtering.
	 	return getAssemblyCacheInternal().areCandidatesCheckedoutByThisUser(aClass,personalRSName,aThread,aKeys);
	 }

	 // ---------------------------------------------------------
	 public void noteChangeForced(Database database, ClipboardPage copyOfDefinition, boolean isDelete, boolean fromPulse)
	 {
		 // Unlike the noteChange overloads further down, this skips the doesNoteChangeApplyToABA
		 // filter and the checked-out-rules clearing, and hands the ClipboardPage change straight
		 // to the delegate.
		 getAssemblyCacheInternal().noteChange(database,copyOfDefinition,isDelete, fromPulse);

	 }
		public Object getAssembledClassInstanceFromMemory(
				String aAssembledClassName) throws FirstUseAssemblerException {

			return getAssemblyCacheInternal().getAssembledClassInstanceFromMemory(aAssembledClassName);
		}

		public Object getAssembledClassInstance(PRThread aThread, String aAssembledClassName, Object[] aConstructorArguments, boolean aIsTransient, String reusableKey) throws FirstUseAssemblerException {
			// All arguments are forwarded as given, including aIsTransient and reusableKey; any
			// instance reuse is decided by the delegate.
			return getAssemblyCacheInternal().getAssembledClassInstance ( aThread,  aAssembledClassName,  aConstructorArguments,  aIsTransient,  reusableKey);
		}

	    public Object writeJavaFileAndCompileAndLoad( String aClassName, Assembler aFUA, Object[] aCtorArgs, StringBuffer aCode, double[] aTotalRuleAssemblyTime, String aHackableFileName,String reusableKey) throws FirstUseAssemblerException {
			// Forwards the write, compile and load request along with the caller's code buffer and
			// timing array.
			return getAssemblyCacheInternal().writeJavaFileAndCompileAndLoad ( aClassName,  aFUA,  aCtorArgs,  aCode,  aTotalRuleAssemblyTime,  aHackableFileName,  reusableKey);
		}

         public boolean dropAssembledClassFromCache( AssembledClassEntry aACE,boolean aCalledByMRU )
         {
             // aCalledByMRU is passed through untouched so the delegate can tell an MRU eviction
             // apart from an explicit drop.
             return getAssemblyCacheInternal().dropAssembledClassFromCache(aACE, aCalledByMRU);
         }
         public void clearCheckedOutRulesCache() {
             getAssemblyCacheInternal().clearCheckedOutRulesCache();
         }
         /**
          * These one-line getters read pulse timing and assembled-class counts straight from the
          * delegate and keep no copy of their own.
          */
         public long    getLastPulseTime() {return getAssemblyCacheInternal().getLastPulseTime();}
         public long    getPulseIntervalMillis() {return getAssemblyCacheInternal().getPulseIntervalMillis(); }
         public Set getAssembledClassEntryList() {return getAssemblyCacheInternal().getAssembledClassEntryList();}
         public int     getAssembledClassEntryCount() {return getAssemblyCacheInternal().getAssembledClassEntryCount();}
         public int getAssembledClassesDrainingTargetSize() {return getAssemblyCacheInternal().getAssembledClassesDrainingTargetSize();}

         public int getAssembledClassMRUCount() {
             return getAssemblyCacheInternal().getAssembledClassMRUCount();
         }

         public MostRecentlyUsedMap     getInvalidationHistory() {
             return getAssemblyCacheInternal().getInvalidationHistory();
         }

         /**
          * The returned boolean is whatever the delegate reports; this wrapper keeps no record of
          * the setting.
          */
         public boolean  setInlineExtensionRulesDisabled(boolean aValue) {
          return getAssemblyCacheInternal().setInlineExtensionRulesDisabled(aValue);
         }

         public void resetCacheSizes
         (
             int aFUAEntryCount, int aFUAEntryMinPurgeAge,
             int aClassCount, int aClassMinPurgeAge,
             int aSharedEntryCount, int aSharedEntryMinPurgeAge
         )
         {
             // The six arguments form three pairs, each an entry count followed by a minimum purge
             // age, and they are forwarded in the same order.
             getAssemblyCacheInternal().resetCacheSizes(
               aFUAEntryCount, aFUAEntryMinPurgeAge,
             aClassCount, aClassMinPurgeAge,
             aSharedEntryCount, aSharedEntryMinPurgeAge);
         }

         public AtomicBoolean getHasPurgeHappenedSinceStartup() {
             // Returns the delegate's AtomicBoolean object itself, so a caller sees later changes
             // to it and any write it makes reaches the delegate.
             return getAssemblyCacheInternal().getHasPurgeHappenedSinceStartup();
         }

         public boolean isPreloadEnabled() {
          return getAssemblyCacheInternal().isPreloadEnabled();
         }

         public AssembledClassEntry getAssembledClassEntry(String aAssembledClassName)
         {
             return getAssemblyCacheInternal().getAssembledClassEntry(aAssembledClassName);
         }
         public String getJavaClassName(String aIdentifier) {
         	return getAssemblyCacheInternal().getJavaClassName(aIdentifier);
         }

         public void drainMostRecentAssembledClassEntry() {
             getAssemblyCacheInternal().drainMostRecentAssembledClassEntry();
         }

         public boolean isCachingAssemblyToDatabase() {
             return getAssemblyCacheInternal().isCachingAssemblyToDatabase();
         }

         public boolean isOracleDatabase() {
             return getAssemblyCacheInternal().isOracleDatabase();
         }

         public boolean isEnablePulseFeatures() {
             return getAssemblyCacheInternal().isEnablePulseFeatures();
         }

         public boolean isEchoingPulseMessages(String ruleType) {
             return getAssemblyCacheInternal().isEchoingPulseMessages(ruleType);
         }

         public boolean isUsePropertyInvalidationFilterEnabled() {
             return getAssemblyCacheInternal().isUsePropertyInvalidationFilterEnabled();
         }

         public void updateEntrySaveCounts(int aEntriesWritten,
                 int aDependenciesWritten) {
             // Forwards the written-entry and written-dependency counts to the delegate's
             // statistics.
             getAssemblyCacheInternal().updateEntrySaveCounts(aEntriesWritten, aDependenciesWritten);
         }

         public void removeRuleIndexes( String[] aRulesUsed, Object aFUAorClassEntry )
         {
             getAssemblyCacheInternal().removeRuleIndexes(aRulesUsed, aFUAorClassEntry);
         }

         public void primeRACache(PRThread aThread, Set<String> aAccessGrp,
                 BlockingQueue<AssemblyData> aQueue, String aJvmName, int aTotal, String aApplicationName, String aApplicationVersion) {

             // Forwards the preload request together with the caller's queue of AssemblyData,
             // which the delegate consumes.
             getAssemblyCacheInternal().primeRACache(aThread, aAccessGrp, aQueue, aJvmName, aTotal, aApplicationName, aApplicationVersion);

         }
         public void createHistoricalEntry(String aIdentifier, Set<String> aPersonalKeys, String aGlobalKey,
        		 String aSharedKey, int aUseCount, long aLastUse, long aPruneTime) {
        	 // Forwards all the historical-entry fields unchanged, including the use count and the
        	 // last-use and prune timestamps.
        	 getAssemblyCacheInternal().createHistoricalEntry(aIdentifier, aPersonalKeys, aGlobalKey, aSharedKey, aUseCount, aLastUse, aPruneTime);
         }



     public boolean invalidate(String aClassName)
     {
      // The returned boolean comes directly from the delegate's invalidate for that class name.
      return getAssemblyCacheInternal().invalidate( aClassName );
     }

	public AppCentricAssemblyCache getRAAppCentricAssemblyCache() {
		return getAssemblyCacheInternal().getRAAppCentricAssemblyCache();
	}
	
	 public int cloneEntries(UserSpecializations specializations, List aOldRulesetList, List aNewRulesetList) 
	 {
		 // Not supported through this wrapper: any call throws UnsupportedOperationException.
		 throw new UnsupportedOperationException(); 
	 }

	// Methods not supported by this wrapper.
    
	public JUnitInterface getJUnitInstance() { return new JUnitInterface(); }
    //
    // FUA
    //
    public FUAEntryBase getFUAEntry(String aEntrydKey, boolean aIsShared) {
    		// This method and most of the FUA methods that follow throw
    		// UnsupportedOperationException, so a caller must not reach them through this wrapper.
    		// The exceptions are isEnableImmediateCacheSaves and resetBackgroundWritesCacheSizes,
    		// which delegate.
    		throw new UnsupportedOperationException();
    }

    public void clearDBSaveCandidates() {

    		throw new UnsupportedOperationException();
    }

    public void deleteEntryFromDatabaseCache(String aFamilyKey, String aRuleType,String aFileType,String aPyClassName,
    		boolean aIsCheckedOutRule, String aRuleSetName, String aRuleSetVersion, String aChangeForCSSFile,AssemblyInvalidationFilter aInvalidationFilter, boolean aIsDelete) {

        throw new UnsupportedOperationException();
    }
    
    public boolean isAssemblyAvoidanceEnabled() {
    	throw new UnsupportedOperationException();
    }

    public boolean isInferAdditionalEnabled() {
    	throw new UnsupportedOperationException();
    }
    public boolean  isFineGrainedInvalidationEnabled() {
    	throw new UnsupportedOperationException();
    }

    public void updateImplLoadCounts(int aImplsRead) {
    	throw new UnsupportedOperationException();
    }
    public void updateImplSaveCounts( int aImplsWritten,
            int aSizeOfImplsWritten) {
    	throw new UnsupportedOperationException();
    }

    public void updateSaveSize(int aSizeOfSourceWritten){
    	throw new UnsupportedOperationException();
    }
    public int getSharedMRUCount() {
    	throw new UnsupportedOperationException();
    }

    public int getPersonalMRUCount() {
    	throw new UnsupportedOperationException();
    }

    public int getDBSaveCandidatesCount() {
    	throw new UnsupportedOperationException();
    }

    public ArrayList getDBSaveCandidates() {
    	throw new UnsupportedOperationException();
    }

    public int getGlobalEntryCount() {
    	throw new UnsupportedOperationException();
    }

    public int getGlobalMRUCount() {
    	throw new UnsupportedOperationException();
    }

    public int getSharedEntryCount() {
    	throw new UnsupportedOperationException();
    }

    public boolean isSuspendBackgroundSavesByRequestors() {
    	throw new UnsupportedOperationException();
    }

    /**
     * Reading this setting delegates, while the matching setter, setEnableImmediateCacheSaves,
     * throws.
     */
    public boolean isEnableImmediateCacheSaves() {
     return getAssemblyCacheInternal().isEnableImmediateCacheSaves();
    }

    public void setSuspendBackgroundSavesByRequestors(boolean aSuspendBackgroundSavesByRequestors) {
    	throw new UnsupportedOperationException();
    }


    public boolean isCacheJavaInDatabaseEnabled() {
    	throw new UnsupportedOperationException();
    }

    public boolean setCacheJavaInDatabaseEnabled(boolean aValue) {
    	throw new UnsupportedOperationException();
    }
    public void resetBackgroundWritesCacheSizes( int aPruneThreshold, double aPruningMultiplier )
    {
        // Reaches the appCentricCache field directly, not through getAssemblyCacheInternal.
        appCentricCache.resetBackgroundWritesCacheSizes(aPruneThreshold, aPruningMultiplier);
    }

    public boolean isSharedMapLookupEnabled() {
    	throw new UnsupportedOperationException();
    }

    public boolean setSharedMapLookupEnabled( boolean aValue ) {
    	throw new UnsupportedOperationException();
    }

    public boolean setSharedUniqueEntryLookupEnabled(boolean aValue) {
    	throw new UnsupportedOperationException();
    }

    public boolean setEnableImmediateCacheSaves(boolean aValue) {
    	throw new UnsupportedOperationException();
    }
    public long setMinimumWriteAge( long aNewValue) {
    	throw new UnsupportedOperationException();
    }
    public void setDrainPruneMinSizes(int aAssembledClassEntries, int aPersonalFUAEntries) {
    	throw new UnsupportedOperationException();
    }
    public void setDisablePersonalCache( boolean aValue) {
    	throw new UnsupportedOperationException();
    }
    public void setDisableAllCaches(boolean aValue)	 {
    	throw new UnsupportedOperationException();
    }
    /**
     * Declares DatabaseException, but it always throws the unchecked UnsupportedOperationException
     * instead.
     */
    public int getEntryCountThatAppliesTowardsPurgeMinimum(PRThread aThread) throws DatabaseException {
    	throw new UnsupportedOperationException();
    }
    public int getMaxDeleteEntryPerQuery() {
    	throw new UnsupportedOperationException();
    }
    public void setMaxDeleteEntryPerQuery(int aMax) {
    	throw new UnsupportedOperationException();
    }
    public Object getMostRecentlyAddedToGlobalFuaEntry() {
    	throw new UnsupportedOperationException();
    }
    //	--------
    public GeneratedJava find(IExecutable aCaller, Assembler aFUA ) throws FirstUseAssemblerException {
    	// Lookup of generated Java for the caller and assembler is left entirely to the delegate,
    	// and its FirstUseAssemblerException propagates unchanged.
    	return getAssemblyCacheInternal().find(aCaller,aFUA);
    }

	public Map<String, RAEntryBase[]> getEntryListSnapshot() {
		// Reads the field directly; the map is whatever snapshot the delegate builds.
		return appCentricCache.getEntryListSnapshot();
	}

	public String getGeneratedJavaSourceCode(String aAssembledClassName) {
		return getAssemblyCacheInternal().getGeneratedJavaSourceCode(aAssembledClassName);
	}

	public Set<String> getListOfClassesToPreLoad(IPRThread aThread) {
		return getAssemblyCacheInternal().getListOfClassesToPreLoad(aThread);
	}


	public boolean isCacheSerializationToDatabaseEnabled() {
		return getAssemblyCacheInternal().isCacheSerializationToDatabaseEnabled();
	}

	public boolean isInlineExtensionRulesDisabled() {
 		return getAssemblyCacheInternal().isInlineExtensionRulesDisabled();
	}


	public int saveDatabaseCandidates(Set aObjectsToSave) {
		// Returns the delegate's count for the given set; nothing is filtered or counted here.
		return appCentricCache.saveDatabaseCandidates(aObjectsToSave);
	}
	public Object spawnChildRequestorForDBSaves(Set<Object>aObjectsToSave,String aCacheType, PRThread aThread){
		 // The child requestor the delegate spawns is returned as a plain Object, as it was
		 // received.
		 return getAssemblyCacheInternal().spawnChildRequestorForDBSaves(aObjectsToSave,aCacheType,aThread);
	}




     public boolean dropEntryFromCache( RAEntryBase aEntry, boolean aCalledByMRU )
     {
         // Same MRU flag pass-through as dropAssembledClassFromCache, but for RA entries.
         return getAssemblyCacheInternal().dropEntryFromCache(aEntry, aCalledByMRU);
     }

     public int getPruneThreshold() {
         return getAssemblyCacheInternal().getPruneThreshold();
     }

     public double getPruningMultiplier() {
         return getAssemblyCacheInternal().getPruningMultiplier();
     }

     /**
      * Returns the delegate's count of entries saved.
      */
     public int saveAllOutstandingEntries() {
         return getAssemblyCacheInternal().saveAllOutstandingEntries();
     }
     
     public boolean disableByName(String aName) 
     {
         // Reaches the delegate field directly.
         return appCentricCache.disableByName(aName);
     }
     
     public void finishInit(InitializationParameters aStartupParams)
     {
    	 // Startup parameters go straight to the app-centric cache, which was already constructed
    	 // in the private constructor.
    	 appCentricCache.finishInit(aStartupParams);
     }

     public void initialize(PRClassLoader aClassLoader) 
     {
    	 // Delegates class-loader initialization. This overload is public and takes a
    	 // PRClassLoader, unlike the private no-argument initialize() used by the constructor.
    	 appCentricCache.initialize(aClassLoader);

     }
     public void noteChange(Database aDatabase, StringMap aKeys,boolean aIsDelete, boolean fromPulse) {
    	 if(oLog.isDebugEnabled()) {
    		 oLog.debug("noteChange, pxObjClass = "+aKeys.getString("pxObjClass")+" fromPulse = "+fromPulse);
    	 }
	    // A database change reaches the delegate only if doesNoteChangeApplyToABA accepts it. When
	    // it is filtered, a pyRuleSet containing '@', for example "Base@dev", still clears the
	    // checked-out rules cache before returning; a null or '@'-free ruleset leaves all caches
	    // untouched.
	    if (!doesNoteChangeApplyToABA(aKeys, fromPulse)) {
		    String isPersonalRuleSet = aKeys.getString("pyRuleSet");
		    if(isPersonalRuleSet != null &&
		          isPersonalRuleSet.indexOf( '@' ) >= 0)
			    clearCheckedOutRulesCache();
	    	return;
	    }

	    appCentricCache.noteChange(aDatabase, aKeys, aIsDelete, fromPulse);

	}

    /*
     * This is called from pulse processing only
     */
    public void noteChange(String aFamilyKey, String aPersonalRuleSet,
			StringMap aKeys,boolean aIsDelete, boolean fromPulse) {
    	// Same filter as the overload above, except that the personal ruleset is taken from
    	// aPersonalRuleSet rather than from the pyRuleSet key.
    	if(oLog.isDebugEnabled()) {
    		oLog.debug("noteChange for pulse, keys = "+aKeys.getString("pxObjClass")+
        			" fromPulse = "+fromPulse);
    	}
	    if (!doesNoteChangeApplyToABA(aKeys, fromPulse)) {

	    	// A change in a personal (checked-out) ruleset still clears the checked-out rules cache,
	    	// as in the noteChange routine above.
	    	if(aPersonalRuleSet != null &&
		          aPersonalRuleSet.indexOf( '@' ) >= 0)
				clearCheckedOutRulesCache();
	    	return;
	    }

        appCentricCache.noteChange(aFamilyKey, aPersonalRuleSet, aKeys, aIsDelete, fromPulse);
    }

    public void noteChange(ClassDefinition aClass, String aInsKey,
			boolean aIsDelete)	throws BadClassDefinitionException, BadInputException {

    	// In pure VTable mode, class-definition changes are ignored completely, without any
    	// clearing of checked-out rules.
    	if(PREngineProvider.getGen().usePureVTable()) {
    		return;
    	}
        appCentricCache.noteChange(aClass, aInsKey, aIsDelete);
	}

    public void postPulseOperations() {
    			// Forwarded straight to the delegate with no filtering.
    			appCentricCache.postPulseOperations();
    }

    public void releaseTransientRules(String aRequestorId) {
    	// Transient rules held for the given requestor id are released by the delegate.
    	appCentricCache.releaseTransientRules(aRequestorId);
    }

    public void reloadCache(PRThread aThread) {
		// The reload for the given thread is carried out by the delegate.
		appCentricCache.reloadCache(aThread);
	}

	public boolean setCacheSerializationToDatabaseEnabled(boolean aNewValue) {
		// The new value and the returned boolean both pass through unchanged.
		return appCentricCache.setCacheSerializationToDatabaseEnabled(aNewValue);
	}

	public boolean checkAccessAndPruneEntries(PRThread aThread,String aCacheType) {
		// The access check and the pruning happen in the delegate; this wrapper only forwards the
		// thread and cache type.
		return appCentricCache.checkAccessAndPruneEntries(aThread,aCacheType);
	}

	/**
     * Purges the database cache (if allowable).
     *
     * @param aThread the current thread
     */
    public void purgeDatabaseCache(PRThread aThread)
    {
 	   // Passes this wrapper, not the delegate, to RAPurge, so the purge decision reads state
 	   // through the wrapper's methods, some of which throw.
 	   RAPurge.purgeDatabaseCacheIfAllowable(this, aThread);
    }

	public void setPulseInterval(long newInterval) {
		// The new interval goes to the delegate, which getPulseIntervalMillis later reads.
		appCentricCache.setPulseInterval(newInterval);
	}

	public boolean isDB2UDBDatabase() {
		return getAssemblyCacheInternal().isDB2UDBDatabase();
	}

	public boolean isDB2ZOSDatabase() {
		return getAssemblyCacheInternal().isDB2ZOSDatabase();
	}

	public boolean isMSSQLDatabase() {
		return getAssemblyCacheInternal().isMSSQLDatabase();
	}

	public boolean isPostgresDatabase() {
		return getAssemblyCacheInternal().isPostgresDatabase();
	}

	/**
	 * The database-type getters above and this one all report the delegate's detection.
	 */
	public AssemblyCacheInternal.DBType getDBType() {
		return getAssemblyCacheInternal().getDBType();
	}

	public void drainAll() {
		// The only method that checks the field for null; every other delegating method assumes
		// initialize has already run.
		if(appCentricCache != null)
		appCentricCache.drainAll();
	}

	public void resetFUAReusableInUse(IPRThread aThread, GeneratedJava genCode) {
		// The reset of reusable FUA in-use state for that thread and generated code is done by the
		// delegate.
		appCentricCache.resetFUAReusableInUse(aThread, genCode);
	}

	@Override
	public String getAssembledClassName(StringMap aInstanceKeys) {
		// The assembled class name for the instance keys is worked out by the delegate.
		return getAssemblyCacheInternal().getAssembledClassName(aInstanceKeys);
	}

    
    /**
     * Returns false in pure VTable mode. For a rule the VTable processes, it returns true only for
     * the FUA-affecting activities and otherwise counts the event as filtered and returns false.
     * Every other rule returns true and so reaches the app-centric cache.
     */
    private boolean doesNoteChangeApplyToABA(StringMap aKeys, boolean fromPulse) {
    	
    	if(PREngineProvider.getGen().usePureVTable()) {
    		return false;
    	}
    	
         // Rules handled by the VTable cause no ABA/RA invalidation here
    	 if(PREngineProvider.getGen().isRuleProcessedByVTable(aKeys,fromPulse)) {
    		 if(isActivityThatEffectsFUACaches(aKeys,fromPulse)) {
    			 return true;
    		 }
    		 if(oLog.isDebugEnabled()) {
        		 oLog.debug("noteChange skipping ABA/RA invalidation, pxObjClass = %s fromPulse =  %s",
        				 aKeys.getString("pxObjClass"),fromPulse);
    		 }

			// The cast assumes the delegate is the RACacheAppCentricImpl created in initialize;
			// its statistics object holds the counters used below.
			AssemblyCacheStats stats = ((RACacheAppCentricImpl)appCentricCache).getStats();
			// The counter is incremented even when info logging is off, so the count stays
			// accurate whatever the log level.
			double numFiltered = stats.mNumNoteChangeFilteredByVtable.incrementAndGet();

			// Print statistics every 10 noteChange events filtered out
			if(oPulseEchoLogger.isInfoEnabled()) {
			    // Reports on every tenth filtered event. For example, with 10 filtered and 40
			    // unfiltered events the ratio is 10 / (40 + 10) * 100 = 20.00 percent. The try
			    // block keeps a failure while formatting or logging from escaping noteChange.
			    if(numFiltered % 10 == 0) {
			        try {
			            double numUnFiltered = stats.mNumNoteChangeEventsThisNode.get();
			            double ratio = (numFiltered)/(numUnFiltered+numFiltered) * 100;
	                    oPulseEchoLogger.info("Skipped %.2f noteChange events filtered for Vtable. Percentage = %.2f",
	                            numFiltered, ratio);
			        } catch (Throwable t) {
			            oPulseEchoLogger.error("exception printing percentage ", t);
			        }
			    }
			}
    		 return false;
    	 }
        return true;
    }

    /**
     * The expected class name is matched exactly, so its case depends on the source:
     * "Rule-Obj-Activity" for a direct change and "RULE-OBJ-ACTIVITY" for a pulse. The activity
     * name is compared case-insensitively, so "doFUAssembly" matches while the class name must
     * match exactly.
     */
    private boolean isActivityThatEffectsFUACaches(StringMap aKeys, boolean fromPulse) {

    	String actRuleType = "Rule-Obj-Activity";
    	String ruleName = aKeys.getString("pyActivityName");
    	if(fromPulse) {
    		actRuleType = "RULE-OBJ-ACTIVITY";
    	}
    	if(actRuleType.equals(aKeys.getString("pxObjClass"))){
    		if("DOFUASSEMBLY".equalsIgnoreCase(ruleName)||
    			 "PZASSEMBLEPREPROCESS".equalsIgnoreCase(ruleName)) {
    		   return true;
    		}
    	}
    	return false;
    }

}
