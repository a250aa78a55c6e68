/*
 * Caches generated Java implementations of rules so that each rule, resolved for a given key and
 * ruleset list, is assembled, compiled and loaded only once, then reused by instantiating the
 * cached constructor. The main path runs through find: it checks for a per-thread instance, then
 * the requestor's personal map, then the shared global map from CacheContainer, and otherwise
 * calls buildAndOrLoadJavaClass to assemble, compile and load the class. Each registered FUAEntry
 * is also recorded in two reverse indexes held by the singleton: one from a rule family key to the
 * entries that use that rule, and one from a generated class name to its entries. noteChange,
 * disableByName and dropEntryFromCache use these indexes to evict or disable dependents, while
 * reloadCache and cloneEntries fill the global map in bulk from stored usage history or from
 * existing entries. initialize must run before find, reloadCache or invalidate, because the class
 * loader and the generated-file paths are only set there.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.context.InitialConfiguration;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.database.CacheContainer;
import com.lanritec.belvarex.engine.database.ClassDefinitionImpl;
import com.lanritec.belvarex.engine.database.InstanceName;
import com.lanritec.belvarex.engine.dictionary.PersonalRulesContainer;
import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.engine.runtime.StreamBuilderTools;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.context.DumpContextError;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.storage.FileStorageManager;
import com.lanritec.belvarex.util.OSFileUtils;
import com.lanritec.belvarex.util.PRClassLoader;
import com.lanritec.belvarex.util.PRCryptoUtils;
import com.lanritec.belvarex.util.PRDateTimeUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Singleton whose instance holds only the two reverse indexes; every other piece of state is
 * static, and most methods are static and reach the indexes through oFUACache.
 */
public class FUACache
{
  /**
   * Cache of generated Java implementations ({@link FUAEntry} instances),
   * kept in the global and personal caches of the {@link CacheContainer}.
   */
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp."; //$NON-NLS-1$
  public static final String VERSION = ModuleVersion.register("$Id: FUACache.java,v 1.95 2007/04/20 13:34:53 devuser Exp $"); // Do NOT localize! //$NON-NLS-1$

  private static final LogHelper oLog = new LogHelper(FUACache.class);

  /* Class Loader to be used to find and verify any method signatures */
  private static PRClassLoader oClassLoader = null;

  /* Constructor Arguments */
  private static final Class[] oCtorArgs = {PegaAPI.class};

  /* Shared cache container */
  private static final CacheContainer mCache = CacheContainer.getInstance();

  /* Counts the number of FUACache entries */
  private static int mEntryCount = 0;

  /* FUACache instance */
  private static FUACache oFUACache = new FUACache();

  /* Emergency mode - used to allow generated java source to be played with */
  private static boolean mHackableGeneratedJava = "emergency".equals(PRNodeImpl.getSystemType());

  /* Index of the entries that depend on a given rule */
  private HashMap mRuleIndex = new HashMap(4096); // 4K to minimize rehashes
   /**
    * Maps a fully qualified generated class name to a Set of its FUAEntry objects, and only
    * entries with a constructor are added. Like mRuleIndex above, it is guarded by synchronizing
    * on the map itself, so callers must hold that lock while reading or changing it.
    */
   private HashMap mNameIndex = new HashMap(4096); // 4K to minimize rehashes; used to do reverse lookups by classname

  /* variable to store JAVA temp path name */
  private static String mTempPathClasses;
  /**
   * Both paths stay null until initialize runs and are cleared again by shutdown. The classes path
   * feeds the Windows file-name length check and the "*" purge in disableByName, and the sources
   * path is read only in emergency mode.
   */
  private static String mTempPathSources;

  /* Server Package variable */
  private final static String oPackageId = "com.belvarex.generated."; //$NON-NLS-1$
  /**
   * Used together only when the assembled source has no package statement. The path form appears
   * only in length calculations and in the path of the editable source file.
   */
  private final static String oPackagePath = "com\\pegarules\\generated\\"; //$NON-NLS-1$

  /* FUA cache reload parameters */
  private final static boolean RELOAD_ENABLED = Settings.getAsBoolean("fua/enablereload", true);
  /**
   * Demo mode removes the snapshot age cutoff, sets the minimum usage to zero, raises both reload
   * and invalidate limits to Integer.MAX_VALUE and keeps the full global MRU size as the class
   * limit.
   */
  private final static boolean DEMO_ENABLED = Settings.getAsBoolean("fua/enabledemomode", false);
  /**
   * Matched against pyLabel, so only snapshots stored under this label are considered for reload.
   */
  private final static String sReloadSnapshotName = "recent";
  private final static int MAX_SNAPSHOT_AGE_FOR_RELOAD = 48; // Snapshot must be newer than this many hours or reload is skipped
  private final static int MIN_USAGE_COUNT_FOR_RELOAD = 10; // Usage count must be at least this value or instance will be skipped for reload
  /**
   * With a highest count of 5000 the minimum becomes 50, while with a highest count of 600 the
   * fraction gives 6, so the floor of 10 applies instead.
   */
  private final static int HIGHEST_USAGE_COUNT_DIVISOR = 100; // Usage minimum will be this fraction of the highest usage count, or MIN_USAGE_COUNT_FOR_RELOAD, whichever is higher
  /**
   * The reload query compares with a strict "<", so with this value only instances invalidated or
   * reloaded 0 or 1 times qualify.
   */
  private final static int MAX_INVALIDATE_COUNT_FOR_RELOAD = 2; // Number of times an instance can be invalidated during prior FUACache usage and still qualify for reload
  /**
   * For example, a global MRU size limit of 1000 allows at most 100 classes to be reloaded.
   */
  private final static int MAX_CLASSES_TO_RELOAD_DIVISOR = 10; // Maximum classes to reload will be this fraction of the size limit of the global FUACache MRU


  public final static FUACache getInstance()
  {
    return (oFUACache);
  }

  /**
   * Empties both caches and indexes and drops the class loader and paths, but keeps the singleton
   * itself. find, invalidate and reloadCache dereference oClassLoader, so initialize has to be
   * called again before any of them is used.
   */
  public final static void shutdown()
  {
    mCache.clear();
    {
      mEntryCount = 0;
      mTempPathClasses = null;
      mTempPathSources = null;
      oClassLoader = null;
      if (oFUACache != null)
      {
        oFUACache.mNameIndex.clear();
        oFUACache.mRuleIndex.clear();
      }
    }
  }

  /**
   * Method getEntryList
   *   Returns an array with the entries, one array of entries per class name
   * INTERNAL: Messing w/ this could blow the caching {@pega.scope internal}
   */
  public final static Object[] getEntryList()
  {
    Object[] nameArray;
    synchronized(oFUACache.mNameIndex)
    {
      // Copies the values under the index lock and replaces each Set with an array of its entries.
      // The caller gets arrays that later index changes do not affect, though the FUAEntry objects
      // inside are the live ones, and the outer order follows HashMap iteration.
      nameArray = oFUACache.mNameIndex.values().toArray();
      
      for(int i=0; i < nameArray.length; i++)
      {
        Set entrySet = (Set)nameArray[i];

        if(entrySet != null)
        {
          nameArray[i] = entrySet.toArray();
        }
      }
    }

    return(nameArray);
  }


  /**
   * For diagnostics and internal use only.
   */
  public final static Set getGlobalEntryList()
  {
    return (mCache.getGlobalFUACache().entrySet());
  }

  /**
   * For diagnostics and internal use only.
   */
  public final static Set getPersonalEntryList()
  {
    return (mCache.getPersonalFUACache().entrySet());
  }

  /**
   * The counter is only changed through these methods, which lock the class monitor, the same lock
   * taken by entryCount and by the synchronized static methods.
   */
  protected static synchronized void incEntryCount()
  {
    mEntryCount++;
  }

  protected static synchronized void decEntryCount()
  {
    mEntryCount--;
  }

  protected static boolean isHackable()
  {
    // Fixed when the class is initialized: true only if PRNodeImpl.getSystemType() returned
    // "emergency" at that moment.
    return (mHackableGeneratedJava);
  }

  protected static String getTempPathClasses()
  {
    return (mTempPathClasses);
  }

  protected static String getTempPathSources()
  {
    return (mTempPathSources);
  }
  protected static boolean invalidate(String aClassName)
  {
    // Delegates to the class loader set by initialize, so calling it before initialize or after
    // shutdown throws a NullPointerException.
    return (oClassLoader.invalidate(aClassName));
  }

  /**
   * Builds the java class name from the identifier: prefixes "ra", replaces '|' and tabs
   * with underscores and lowercases the result.
   */
  static String getJavaClassName(String aIdentifier)
  {
    StringBuffer buf = StringBufferFactory.acquire(256);
    // '|' and tab become '_' before lowercasing, and "ra" is prepended afterwards; for example
    // "_ABC|Def\tX" becomes "ra_abc_def_x". The pooled buffer goes back to the factory when it is
    // exchanged for the String.
    buf.append("ra").append(StringUtils.toLowerCase(null, aIdentifier.replace('|','_').replace('\t','_')));
    return (StringBufferFactory.exchangeForString(buf));
  }

  /**
   * Replace all instances of aMarker within aSource with aClassName, working from the end backwards.
   *
   * @param aSource StringBuffer to be updated
   * @param aMarker String to find in the StringBuffer
   * @param aClassName String to replace aMarker with.
   */
  private static final void replaceClassName(StringBuffer aSource, String aMarker, String aClassName)
  {
    // Scanning backwards keeps every earlier match position valid even when the replacement has a
    // different length.
    int pos = aSource.lastIndexOf(aMarker);
    int markerLen = aMarker.length();

    // Each new search starts at pos-1, so text just inserted is never rescanned, even if the
    // replacement itself contains the marker. For example, "AxA" with marker "A" and replacement
    // "BB" first becomes "AxBB" at position 2, then "BBxBB" at position 0.
    for(; pos > -1; pos = aSource.lastIndexOf(aMarker, pos-1))
    {
      aSource.delete(pos, pos + markerLen);
      aSource.insert(pos, aClassName);
    }
  }

  /**
   * Main interface into the FUACache. Finds instance of object denoted by aFUA
   * in cache and instantiates new Object. If the object isn't currently in the
   * cache then load the generated class, generating and compiling it if needed.
   */
  public final synchronized static GeneratedJava find(Executable aCaller, FUAInstance aFUA)
    throws FirstUseAssemblerException
  {
    Object           generatedJavaInstance = null;
    // The pooled argument array is passed to every generated-class constructor found through
    // oCtorArgs, and it is returned to the factory in the finally block, so every return inside
    // the try releases it.
    Object[]         ctorArgs = ObjectArrayFactory.acquire(aCaller);

    try
    {
      // Use the class of the step page, if present
      ClipboardPage stepPage = aCaller.getStepPage();
      String stepClass;
      // A null stepClass means there is no step page, while an empty string means a step page
      // exists but has no class name, so the two cases stay distinct later when the page is
      // pushed.
      if( stepPage == null ) {
          stepClass = null;
      } else {
          stepClass = stepPage.getClassName();
          if( stepClass == null ) stepClass = "";
      }

      if( aFUA.getDefiningClass().usesInheritance() ) {
          aFUA.getClassName(stepClass);
      }
      StringMap keyMap = aFUA.getKeys();
      String fuaKeys = null;
      PRThreadImpl thread = (PRThreadImpl)aCaller.getThread();

      // The thread's own instance is consulted first. On a hit it returns at once, without
      // touching the FUA maps, use counts or PAL statistics, and reusable instances are reset with
      // cleanForReuse first; a null thread skips this step.
      if( thread != null )
      {
          generatedJavaInstance = thread.getRuleImpl(keyMap, aFUA.getAspect());
          if( generatedJavaInstance != null ) {
              if( generatedJavaInstance instanceof FUAReusable ) {
                  ( (FUAReusable) generatedJavaInstance).cleanForReuse(aCaller);
              }
              return ( (GeneratedJava) generatedJavaInstance);
          }
      }

    // A HashStringMap builds its own key string, and any other StringMap goes through FUAUtil.
    // Both personal and global cache keys below are derived from this string.
    if( keyMap instanceof HashStringMap ) {
        fuaKeys = ( (HashStringMap) keyMap).getKeyString(aFUA.getDefiningClass(), aFUA.getAspect());
    } else
    {
        fuaKeys = FUAUtil.getKeyString(aFUA.getDefiningClass(), keyMap, aFUA.getAspect());
    }
    // The personal and global keys are built from the same class, key string and requestor
    // rulesets and differ only in the final formatRRKey flag. The personal map is checked first,
    // so an entry placed there for this requestor wins over the global one.
    String personalCacheId = CacheContainer.formatRRKey(aFUA.getDefiningClass(), fuaKeys, true, ( (PRRequestorImpl) aCaller.getRequestor()).getAuthorization().getRuleSets(),true);

    FUAEntry thisEntry = (FUAEntry)mCache.getPersonalFUACache().get(personalCacheId);
    String cacheId;
    boolean satisfiedFromGlobalCache;

    if( thisEntry != null ) {
        cacheId = personalCacheId;
        satisfiedFromGlobalCache = false;
    } else
    {
        cacheId = CacheContainer.formatRRKey(aFUA.getDefiningClass(), fuaKeys, true, ( (PRRequestorImpl) aCaller.getRequestor()).getAuthorization().getRuleSets(), false);
        thisEntry = (FUAEntry)mCache.getGlobalFUACache().get(cacheId);
        satisfiedFromGlobalCache = (thisEntry != null);
    }

    // Records that a cached entry was found at all, even if its reuse is abandoned below. It later
    // selects which key the in-place rebuild branch refers to.
    boolean isSatisfied = (thisEntry != null);

    if(isSatisfied)
    {
      // Locking the entry keeps this reuse from overlapping with a rebuild of the same entry,
      // which locks it as well.
      synchronized(thisEntry)
      {
        // An entry with no identifier skips reuse and falls through to assembly, which then
        // rebuilds this same entry object instead of creating a new one.
        if((thisEntry.mIdentifier != null) && !"".equals(thisEntry.mIdentifier))
        {
          try
          {
            boolean reloaded = false;
            // Compares the constructor's declaring class with the class the loader currently holds
            // under this name, and switches to the loader's class when they differ. The reloaded
            // flag only changes the wording of the debug message.
            Class checkClass = oClassLoader.peekClass(thisEntry.mIdentifier);

            // If the class loader now holds a different class, switch to its constructor
            if( (thisEntry.mCtor != null) && (checkClass != null) && (thisEntry.mCtor.getDeclaringClass() != checkClass))
            {
              thisEntry.mCtor = checkClass.getConstructor(oCtorArgs);
              reloaded = true;
            }

            // With no constructor there is no instance, so none of the reuse branches below return
            // and the code goes on to assembly.
            if(thisEntry.mCtor != null)
            {
              generatedJavaInstance = thisEntry.mCtor.newInstance(ctorArgs);
            }

            // A hit from the global map is only reused after checking this requestor's personal
            // rules. If the requestor holds a personal version of the rule itself or of any rule
            // it uses, the global implementation is dropped for this call.
            if (satisfiedFromGlobalCache && generatedJavaInstance != null)
            {
                // Don't use the global entry if the requestor has personal
                // versions of this rule or of rules it depends upon.
                boolean canUseGlobalEntry = true;

                PersonalRulesContainer prsc = ((PRRequestorImpl)aCaller.getRequestor()).getPRC();

                // When refreshing the personal rules list fails, the container is invalidated, and
                // sharesMembersOf is still called on it afterwards.
                try
                {
                  prsc.getList();
                }
                catch (DatabaseException dbx)
                {
                  prsc.invalidate();
                }


                HashSet ruleFamily = new HashSet();

                StringBuffer temp = StringBufferFactory.acquire(512);
                // Builds a family key in the form "pxObjClass:familyName". This is the same form
                // produced by getFamilyKeyFromInsKey and stored in the rule index, and it is
                // compared with the used-rule strings at the second check.
                temp
                    .append(aFUA.getKeys().getString("pxObjClass"))
                    .append(':')
                    .append(aCaller.getFamilyName(aFUA.getKeys())) ;
                    
                ruleFamily.add(StringBufferFactory.exchangeForString(temp));
                
                if (prsc.sharesMembersOf(ruleFamily))
                {
                    if (oLog.isInfoEnabled())
                        oLog.info(new StringBuffer()
                            .append("Decided to chuck a perfectly good implementation of '")
                            .append(cacheId)
                            .append("' in favor of a more personal vision of this rule...")
                            .toString()
                        );


                    canUseGlobalEntry = false;
                }
                else
                {
                    // A ClassCastException here becomes a FirstUseAssemblerException, but that
                    // exception is thrown inside the outer try, so the catch-all below wraps it
                    // again as FUACache-FailReuse.
                    FUASupport genJavaInstanceAsFUASupport;
                    try {
                        genJavaInstanceAsFUASupport = (FUASupport)generatedJavaInstance;
                    }
                    catch (ClassCastException e) {
                        oLog.error(
                            new StringBuffer()
                                .append("FUACache: Sanity Check - could not execute methods of the newly instantiated class?!? - '")
                                .append(thisEntry.mIdentifier)
                                .append("'.")
                                .toString()
                        );

                        throw new FirstUseAssemblerException(thisEntry.mIdentifier, e);
                    }

                    if (prsc.sharesMembersOf(genJavaInstanceAsFUASupport.getUsedRules()))
                    {
                        if (oLog.isInfoEnabled())
                            oLog.info(new StringBuffer()
                                .append("Decided to chuck a perfectly good implementation of '")
                                .append(cacheId)
                                .append("' in favor of a more personal vision of something this rule depends upon...")
                                .toString()
                            );

                        canUseGlobalEntry = false;
                     }
                }

                // An accepted global entry is also stored under this requestor's personal key, so
                // the same FUAEntry object sits in both maps. setKeys records both keys so that
                // noteChange and dropEntryFromCache can later remove it from each.
                if (canUseGlobalEntry)
                {
                    mCache.getPersonalFUACache().put(personalCacheId, thisEntry);
                    ((FUAEntry)mCache.getPersonalFUACache().get(personalCacheId)).setKeys(cacheId, personalCacheId);
                    mCache.getPersonalFUAMRU().add(thisEntry);

                }
                else
                {
                    // Fall through to building a new entry below
                    generatedJavaInstance = null;
                    // Clearing both values skips the return below and makes the code after this
                    // block create a brand-new entry, which is then placed as personal or global
                    // by the check on getPersonal.
                    thisEntry = null;
                }
            }

            // A successful reuse refreshes the entry, counts the use, and adds the entry's rule
            // count to RulesUsed and one to RulesExecuted, the same statistics a fresh build
            // records.
            if( (thisEntry != null) && (generatedJavaInstance != null) )
            {
              thisEntry.touch();
              thisEntry.mUseCount++;

              // Add stopwatch info for RulesUsed
              ((PALCount)((PALImpl)aCaller.getThread().getPAL()).getStatVal(PALStatistic.oRulesUsed)).add(thisEntry.getRuleCount());
              ((PALCount)((PALImpl)aCaller.getThread().getPAL()).getStatVal(PALStatistic.oRulesExecuted)).increment();

              if(oLog.isDebugEnabled())
              {
                oLog.debug(new StringBuffer().append("FUACache: ")
                                             .append(reloaded ? "using reloaded":"reusing preloaded")
                                             .append(" implementation of '")
                                             .append(thisEntry.mIdentifier)
                                             .append("' from FUACache")
                                             .append(thisEntry.reloadedAtStartup() ? " (reloaded at startup).":".")
                                             .toString()

                              );
              }

              return((GeneratedJava)generatedJavaInstance);
            }
          }
          catch(Throwable aErr)
          {
            // Every failure while reusing, including reflective errors and the sanity-check
            // exception above, is rethrown as FUACache-FailReuse, and the entry stays in both
            // maps.
            oLog.error(new StringBuffer().append("Failed reusing ")
                               .append(thisEntry.mIdentifier)
                               .toString(),
                       aErr
                      );

            throw(new FirstUseAssemblerException(new StringBuffer().append("FUACache-FailReuse\t")
                                                 .append(thisEntry.mIdentifier)
                                                 .toString(),
                                                 aErr
                                                )

                  );
          }
        }
      }
    }

    // Only reached on a miss or after reuse was abandoned. The assembly state is finished and the
    // step page is pushed before the class source is produced.
    aFUA.finishCtor(aCaller);

    if( stepPage != null ) {
        aFUA.pushStepPage(null, stepClass, true, false);
    }

    aFUA.mManager.mRuntime = true;

    boolean isNewEntry = false;
    // isNewEntry stays false when a cached entry existed but could not be reused. That entry is
    // rebuilt in place and is not put into the maps again.
    if (thisEntry == null)
    {
        isNewEntry = true;
        thisEntry = new FUAEntry();
    }
    FUASupport genJavaInstanceAsFUASupport;

    synchronized(thisEntry)
    {
      // The build sets thisEntry.mIdentifier and thisEntry.mCtor as side effects, and it throws
      // FirstUseAssemblerException when assembly, compilation or loading fails.
      generatedJavaInstance = buildAndOrLoadJavaClass(aCaller, aFUA, ctorArgs, thisEntry);

      // No constructor was obtained; hand back whatever was built.
      if(thisEntry.mCtor== null)
      {
         // This early return happens before any map insertion, before indexing and before the
         // exception check at the end of the method, so such an entry is never cached.
         return( (GeneratedJava) generatedJavaInstance);
      }

      // The identifier becomes the fully qualified class name chosen during the build. The use
      // count restarts at 1 even when an existing entry is being rebuilt.
      thisEntry.mIdentifier = aFUA.mManager.mJavaName;
      thisEntry.mUseCount = 1;
      thisEntry.mRulesUsed = ((FUASupport)generatedJavaInstance).getUsedRules();

      ((PALCount)aFUA.mManager.getPALStat(PALStatistic.oRulesUsed)).add(thisEntry.mRulesUsed.length);
      ((PALCount)aFUA.mManager.getPALStat(PALStatistic.oRulesExecuted)).increment();

      if(oLog.isInfoEnabled())
      {
        oLog.info(new StringBuffer().append("FUACache: ")
                                    .append("Adding instance of '")
                                    .append(thisEntry.mIdentifier)
                                    .append("' to the FUACache.")
                                    .toString()
                 );
      }

      try
      {
        genJavaInstanceAsFUASupport = (FUASupport)generatedJavaInstance;
      }
      catch (ClassCastException e)
      {
        oLog.error(new StringBuffer()
                        .append("FUACache: Sanity Check - could not execute methods of the newly instantiated class?!? - '")
                        .append(thisEntry.mIdentifier)
                        .append("'.")
                        .toString()
                    );

        throw new FirstUseAssemblerException(thisEntry.mIdentifier, e);
      }

      // A new entry goes only into the personal map when the instance reports a personal ruleset
      // equal to this requestor's personal ruleset name. Otherwise it goes into both maps and both
      // MRU lists, unless it names some other personal ruleset, in which case the sanity check
      // throws.
      if (isNewEntry)
      {
        // The applies-to class name is taken from pyClassName of the definition page, and only
        // when such a page exists.
        ClipboardPage definingPage = aFUA.getDefinition0();
        if (definingPage != null)
            thisEntry.setActualAppliesToClassName(definingPage.getStringIfPresent("pyClassName"));

        if (genJavaInstanceAsFUASupport.hasPersonal()
            && genJavaInstanceAsFUASupport.getPersonal().equals(aCaller.getRequestor().getAuthorizationHandle().getPersonalRuleSetName()))
        {
            mCache.getPersonalFUACache().put(personalCacheId, thisEntry);
            ((FUAEntry)mCache.getPersonalFUACache().get(personalCacheId)).setKeys(cacheId, personalCacheId);
            mCache.getPersonalFUAMRU().add(thisEntry);
        }
        else
        {
            // Sanity check: a personal ruleset other than this requestor's must not be used
            if (genJavaInstanceAsFUASupport.hasPersonal())
                throw new FirstUseAssemblerException(new StringBuffer()
                                        .append("Failed Sanity Check!!")
                                        .append(" ===> Hey! WRONG Personal(")
                                        .append(aCaller.getRequestor().getAuthorizationHandle().getPersonalRuleSetName())
                                        .append(") - '")
                                        .append(thisEntry.mIdentifier)
                                        .append("'.")
                                        .toString()
                                    );

            // The global entry is also stored under the personal key, so the next lookup by this
            // requestor is served from the personal map first without repeating the personal-rules
            // checks.
            mCache.getGlobalFUACache().put(cacheId, thisEntry);
            mCache.getPersonalFUACache().put(personalCacheId, thisEntry);
            ((FUAEntry)mCache.getPersonalFUACache().get(personalCacheId)).setKeys(cacheId, personalCacheId);
            // The entry is added to both the global and the personal MRU here.
            mCache.getGlobalFUAMRU().add( thisEntry);
            mCache.getPersonalFUAMRU().add( thisEntry);
        }

      }
      else
      {
         // Sanity check that a reused entry is still registered under its key.
         String identifier = (isSatisfied) ? cacheId : personalCacheId;

         if (satisfiedFromGlobalCache
             && (mCache.getGlobalFUACache().get(identifier) != thisEntry)
             && (!satisfiedFromGlobalCache)
             && (mCache.getPersonalFUACache().get(identifier) != thisEntry))
         {
             oLog.error(new StringBuffer()
                         .append("Failed Sanity Check!!")
                         .append(" ===> Hey! These should have matched!!! - ")
                         .append(identifier)
                         .toString()
                    );
         }
      }

    }
    // A null used-rules array is logged but not fatal. The indexing call then skips the rule index
    // and still records the entry by class name.
    String[] usedRules = null;

    if( genJavaInstanceAsFUASupport != null ) {
        usedRules = genJavaInstanceAsFUASupport.getUsedRules();
        if((usedRules == null) )
        {
           oLog.error("Failed Sanity Check!!" + " ===> Hey! - the usedRules are null!");
        }
    }

    // Indexing runs outside the entry lock, and addEntryToRuleAndNameIndexes takes the locks it
    // needs itself.
    addEntryToRuleAndNameIndexes(usedRules, thisEntry);

      if(generatedJavaInstance instanceof FirstUseAssemblerException)
      {
         // When the built object is itself a FirstUseAssemblerException, it is thrown only here,
         // after the entry has already been cached and indexed.
         throw((FirstUseAssemblerException)generatedJavaInstance);
      }

    }
    finally
    {
      // Runs on every exit from the try, including the early returns from the thread cache, from
      // reuse and from a build with no constructor.
      ObjectArrayFactory.release(ctorArgs);
    }

    return ((GeneratedJava) generatedJavaInstance);
  }


    /**
     * Chooses the generated class's name from the root Java class name and the manager's rule
     * list, rewrites the assembled source to use that name and a package, and first tries a class
     * the loader already has under that name. If that gives no instance, it optionally substitutes
     * the edited source file in emergency mode, then formats, compiles, loads and instantiates the
     * class. It records the result in the manager's mJavaName and in the entry's mIdentifier and
     * mCtor, and releases both pooled buffers in its finally block.
     */
    private static Object buildAndOrLoadJavaClass( Executable aCaller,
                                                   FUAInstance aFUA,
                                                   Object[] ctorArgs,
                                                   FUAEntry thisEntry) throws FirstUseAssemblerException {
        StringBuffer key = null;
        StringBuffer code = null;

        try {
            // Tabs in the root name become '|', and the key is prefixed with '_' before being
            // reduced to identifier characters.
            String keyString = aFUA.getRootJavaClassName().toString().replace( '\t', '|');
            key = StringBufferFactory.acquire(keyString.length()+300);
            key.append("_").append(keyString);
            keyString = StringUtils.toUpperCase(null, keyString);

            // Make the key a legal java identifier
            for( int idx = 0; idx < key.length(); idx++)
            {
              if( !Character.isJavaIdentifierPart(key.charAt(idx)))
              {
                key.setCharAt( idx, '_');
              }
            }

            // Placeholder name until the real class name is known
            aFUA.mManager.mJavaName = "[this:is:not:a:classname]";

            // Until the real name is known, failure messages such as the empty-source error below
            // report this placeholder as the identifier.
            thisEntry.mIdentifier = aFUA.mManager.mJavaName;

            code = StringBufferFactory.acquire(100*1024);

            // getClassSource writes the source into code and returns the class name that source
            // was written with; every occurrence of that name is replaced later.
            String savedClassName = aFUA.getClassSource(code); //$NON-NLS-1$

            String ruleSetListHash = aFUA.getPackageQualifierName();

            // Treating anything shorter than 10 characters as empty also guarantees that the
            // 8-character package check below cannot run past the end of the buffer.
            if (code.length() < 10)
            {
              oLog.error(new StringBuffer().append("Failed assembly of ")
                          .append(thisEntry.mIdentifier)
                          .append(" produced no java source")
                          .toString());

              throw(new FirstUseAssemblerException(new StringBuffer().append("FUACache-FailAssembly\t")
                                      .append(thisEntry.mIdentifier)
                                      .append("\tproduced no java source")
                                      .toString()));
            }

            // The package name is only looked for within the first 100 characters. For "package
            // a.b.c.x;" the scan stops at ';', packageId becomes "a.b.c.x", and trimming after the
            // last '.' leaves "a.b.c.", so the qualified name later uses ruleSetListHash in place
            // of the last segment.
            String packageId = code.substring( 0, 8);
            String packagePath;

            if( packageId.equals("package ")) {
                int c = 8;
                for( ; (c < 100) && (code.charAt( c) != ';'); c++) {
                    ;
                }
                if( c > 99 )
                {
                    throw(new FirstUseAssemblerException(new StringBuffer().append("FUACache-FailAssembly\t")
                                            .append(thisEntry.mIdentifier)
                                            .append("\tcould not find the end of the package name in the generated source.")
                                            .toString()));
                }

                packageId = code.substring( 8, c);
                packageId = packageId.substring(0, packageId.lastIndexOf('.')+1);
                // The backslash path form is used only for the Windows length check and the
                // editable-source file path.
                packagePath = packageId.replace('.','\\');
            }
            else
            {
                // No package statement in the source; use the default package
                packageId = oPackageId;
                packagePath = oPackagePath;

                // The inserted statement is oPackageId plus ruleSetListHash, matching the
                // qualified name built after the class name is replaced.
                code.insert( 0, StringUtils.concat(0, "package ", oPackageId, ruleSetListHash, ";\n"));
            }

            // The key is extended with "_" and the manager's rule list, then turned into "ra" plus
            // the lowercased text by getJavaClassName.
            String className = getJavaClassName(key.append("_").append(aFUA.mManager.getRuleList(false)).toString());

            /* Windows filesystems limit a file name to 255 chars.
             * Truncate the className as needed to ensure we don't exceed this.
             */
            String osName = System.getProperty("os.name");
            // For example, if the classes path, package path, hash, separator and ".class" add up
            // to 150 characters and the class name has 140, the total of 290 exceeds 255. The
            // allowed length is then 255 - 150 - 33 = 72, so the name is cut to 72 characters
            // followed by '_' and a digest of the full name. At a fixed part of 205 only 17
            // characters would remain, and anything longer throws instead.
            if (osName != null  &&  osName.startsWith("Windows"))
            {
                int lenWithoutClassname     = mTempPathClasses.length()
                                              + packagePath.length()
                                              + ruleSetListHash.length()
                                              + 1    // path separator between ruleSetListHash and classname
                                              + ".class".length();

                if (lenWithoutClassname + className.length() > 255)
                {
                    if (lenWithoutClassname > 205)
                        throw new FirstUseAssemblerException(new StringBuffer()
                                        .append("Filename length of generated class file would exceed filesystem limits:\n")
                                        .append(mTempPathClasses)
                                        .append(packagePath)
                                        .append(ruleSetListHash)
                                        .append(File.separator)
                                        .append(className)
                                        .append(".class")
                                        .toString());

                    int allowedClassNameLen = 255
                                              - lenWithoutClassname
                                              - 33; // room for the underscore and the digest

                    StringBuffer temp = StringBufferFactory.acquire(512);
                    temp.append(className.substring(0, allowedClassNameLen))
                        .append('_')
                        .append(PRCryptoUtils.digestString(className));

                    String newClassname = StringBufferFactory.exchangeForString(temp);

                    if (oLog.isInfoEnabled())
                         oLog.info(new StringBuffer().append("Truncated generated class name from ")
                                        .append(className)
                                        .append(" to ")
                                        .append(newClassname)
                                        .append(" to fit filesystem limits")
                                        .toString()
                                   );

                    className = newClassname;
                }
            }

            // Replace the class name the source was generated with
            replaceClassName( code, savedClassName, className);
            savedClassName = className;

            StringBuffer temp = StringBufferFactory.acquire(512);

            temp.append(packageId).append(ruleSetListHash).append(".").append(className);

            className = StringBufferFactory.exchangeForString(temp);

            aFUA.mManager.mJavaName = className;
            thisEntry.mIdentifier = className;

            Object generatedJavaInstance = null;

            try
            {
              // Reuse an already built class, if there is one
              Class checkClass = oClassLoader.peekClass(aFUA.mManager.mJavaName);

              if (checkClass == null)
              {
                checkClass = oClassLoader.loadClass(aFUA.mManager.mJavaName);

              }

              if (checkClass != null)
                thisEntry.mCtor = checkClass.getConstructor(oCtorArgs);

              if(thisEntry.mCtor!= null)
               generatedJavaInstance = thisEntry.mCtor.newInstance(ctorArgs);
            }
            catch(ClassNotFoundException e)
            {
             // failure okay no op;
            }
            catch(NoSuchMethodException e)
            {
              oLog.error(new StringBuffer().append("NoSuchMethodException: ")
                               .append(e.getMessage())
                               .toString()
                       );

              generatedJavaInstance = null; // Must be regenerated
            }
            catch(IllegalAccessException e)
            {
              oLog.error(new StringBuffer().append("IllegalAccessException: ")
                               .append(e.getMessage())
                               .toString()
                       );

              generatedJavaInstance = null; // Must be regenerated
            }
            catch(InstantiationException e)
            {
              oLog.error(new StringBuffer().append("InstantiationException: ")
                               .append(e.getMessage())
                               .toString()
                       );

              generatedJavaInstance = null; // Must be regenerated
            }
            catch(InvocationTargetException e)
            {
              oLog.error(new StringBuffer().append("InvocationTargetException: ")
                               .append(e.getMessage())
                               .toString()
                       );

              generatedJavaInstance = null; // Must be regenerated
            }
            catch(DumpContextError dcErr)
            {
              // A context dump request logs the requestor page XML and is rethrown unchanged
              // rather than leading to a rebuild.
              oLog.error(new StringBuffer().append("Context Dump in FUACache.find(): ")
                               .append("Requestor Page = ")
                               .append(aCaller.getRequestor().getRequestorPage().getXML())
                               .toString()
                       );

              throw(dcErr);
            }

            // In emergency mode, pick up an edited copy of the generated source,
            // if one exists, before compiling.
            if ((generatedJavaInstance == null)  &&  mHackableGeneratedJava)
            {
                // The editable copy sits at sources path + package path + hash + separator + short
                // class name + ".java". When it exists its text replaces the assembled source, and
                // any read failure leaves the assembled source in place.
                String javaSourceName = StringUtils.concat(0, mTempPathSources, packagePath, ruleSetListHash, File.separator, savedClassName, ".java");
                File javaSourceFile = new File(javaSourceName);
                BufferedReader in = null;

                try
                {
                    if (javaSourceFile.exists())
                    {
                        in = new BufferedReader(new FileReader(javaSourceFile));

                        int len = (int)javaSourceFile.length(); // (This returns a long...)
                        char [] buffer2 = new char[len];
                        len = in.read(buffer2);

                        code.setLength(1);
                        code.setLength(0);
                        code.append(buffer2);
                        buffer2 = null;
                    }
                }
                catch (FileNotFoundException iox)
                {
                    // Probably non-existent temp file, just disregard.
                }
                catch (IOException iox)
                {
                    // The file exists but couldn't be read - ignore exception
                }
                finally
                {
                    try
                    {
                        if (in != null)
                            in.close();

                        in = null;
                    }
                    catch (IOException iox)
                    {
                        // If we can't close the file, we have other problems - ignore
                    }
                }
            }

            if(generatedJavaInstance == null)
            {
              try
              {
                // Compilation uses the fully qualified name, and the class is then loaded by the
                // manager's mJavaName, which holds the same string.
                JavaGenerationUtilImpl.formatJavaSource( code);

                aFUA.compileClass(className, code.substring(0,code.length()));

                try
                {
                  Class newClass = oClassLoader.loadClass(aFUA.mManager.mJavaName);
                  thisEntry.mCtor = newClass.getConstructor(oCtorArgs);
                  generatedJavaInstance = thisEntry.mCtor.newInstance(ctorArgs);
                }
                catch(Throwable aErr)
                {
                  // After a failed load the constructor is cleared and the name invalidated in the
                  // loader, so a later lookup does not pick up the broken class.
                  thisEntry.mCtor = null;
                  oLog.error(new StringBuffer().append("Failed to load ")
                                 .append(aFUA.mManager.mJavaName)
                                 .toString(),
                             aErr
                            );

                  oClassLoader.invalidate(aFUA.mManager.mJavaName);

                  throw(new FirstUseAssemblerException(new StringBuffer().append("FUACache-FailedLoad\t")
                                          .append(aFUA.mManager.mJavaName)
                                          .toString(),
                                          aErr
                                         )
                       );
                }
              }
              catch(FirstUseAssemblerException aErr)
              {
                // This catch also receives the FailedLoad exception thrown just above and rethrows
                // it with the same message, so every compile or load failure leaves mCtor null.
                thisEntry.mCtor = null;
                oLog.error(new StringBuffer().append("Failed to generate ")
                               .append(aFUA.mManager.mJavaName)
                               .toString(),
                           aErr
                         );

                throw(new FirstUseAssemblerException(aErr.getMessage(), aErr));
              }

              if(oLog.isInfoEnabled())
              {
                oLog.info(new StringBuffer().append("FUACache: ")
                                             .append("Creating implementation of '")
                                             .append(thisEntry.mIdentifier)
                                             .append("' from rulebase")
                                             .toString()
                         );
              }
            }
            else
            {
              if(oLog.isDebugEnabled())
              {
                oLog.debug(new StringBuffer().append("FUACache: ")
                                             .append("Reusing implementation of '")
                                             .append(thisEntry.mIdentifier)
                                             .append("' from PRGenClasses")
                                             .toString()
                          );
              }
            }

        // The returned object is the new instance, or the instance found through the loader; the
        // entry fields were set along the way.
        return generatedJavaInstance;

      } finally {
          StringBufferFactory.release(key);
          StringBufferFactory.release(code);
      }
    }

    /**
     * Indexes the entry by each rule it uses and by its class name. For each rule, the rule-index
     * lock is held only while finding or creating that rule's set, and the set is locked on its
     * own to add the entry, so the map lock is never held during the add. A null array skips the
     * rule index, and an empty array is logged and adds nothing.
     */
    private static void addEntryToRuleAndNameIndexes(String[] aUsedRules, FUAEntry aEntry) {
        if (aUsedRules != null)
        {
            if(aUsedRules.length <1)
            {
              oLog.error(new StringBuffer().append("Failed Sanity Check!!")
                             .append(" ===> usedRules has ")
                             .append(aUsedRules.length)
                             .append(" entries listed")
                             .toString()
                        );

            }
            for( int i=0; i < aUsedRules.length; i++)
            {
              HashSet familySet = null;

              synchronized( oFUACache.mRuleIndex)
              {
                String target = aUsedRules[i];
                familySet = (HashSet) oFUACache.mRuleIndex.get( target) ; // add to the family list for each rule used
                if( familySet == null)
                {
                  familySet = new HashSet();
                  oFUACache.mRuleIndex.put( target, familySet);
                }
              }

              synchronized( familySet)
              {
                familySet.add(aEntry);
              }
            }
        }

        synchronized(aEntry)
        {
          // Only entries with a constructor are indexed by class name, so disableByName and
          // classCount ignore entries whose build never produced one.
          if(aEntry.mCtor != null)
          {
            synchronized(oFUACache.mNameIndex)
            {
              Set entrySet = (Set) oFUACache.mNameIndex.get(aEntry.mIdentifier);

              if(entrySet == null)
              {
                entrySet = new HashSet();
                oFUACache.mNameIndex.put(aEntry.mIdentifier, entrySet);
              }

              entrySet.add(aEntry);
            }
          }
        }
    }


  /** Disables the entries for the named class, or for all classes when the name is "*". */
  public synchronized static boolean disableByName( String aName)
  {
    // With "*", every indexed class name is disabled through a recursive call made while the
    // name-index lock is held, which Java monitors allow, and then the generated classes directory
    // is emptied. This branch always returns false.
    if(aName.equals("*"))
    {
      synchronized(oFUACache.mNameIndex)
      {
        Iterator nameList = oFUACache.mNameIndex.keySet().iterator();

        while(nameList.hasNext())
        {
          disableByName((String)nameList.next());
        }

        oLog.infoForced("Deleting all files in generated classes directory");
        // VFS paths go through PRFile and ordinary paths through java.io.File.
        if (FileStorageManager.isVFSPath(mTempPathClasses))
            OSFileUtils.deleteDirectory(new PRFile(mTempPathClasses), false);
        else
            OSFileUtils.deleteDirectory(new File(mTempPathClasses), false);
      }
    }
    else
    {

    Object[] cacheEntryList = null;
    synchronized(oFUACache.mNameIndex)
    {
      // The entries are copied to an array under the index lock, and disable is called on them
      // after the lock is released.
      Set entrySet = (Set) oFUACache.mNameIndex.get(aName);

      if(entrySet != null)
      {
        cacheEntryList = entrySet.toArray();
      }
    }

    if(cacheEntryList != null)
    {
      boolean disabledAnEntry = false;
      for(int i=0; i < cacheEntryList.length; i++)
      {
        // The non-short-circuit |= makes every entry get disabled even after one of them has
        // reported success.
        disabledAnEntry |= ((FUAEntry)cacheEntryList[i]).disable();
      }

      return (disabledAnEntry);
    }
    }

    return (false);
  }

  public final static void initialize(PRClassLoader aClassLoader)
  {
    oClassLoader = aClassLoader;
    // These paths and the class loader must be set before the first find, since the name checks
    // and the class loading in the build dereference them.
    mTempPathClasses = InitialConfiguration.getGeneratedClassesPath();
    mTempPathSources = InitialConfiguration.getGeneratedJavaPath();
  }

  private static String getFamilyName(StringMap aKeys)
  {
    String objClass = aKeys.getString("pxObjClass");
    ClassDefinitionImpl thisClass = ClassDefinitionImpl.getClass(objClass);
    // Produces the family name part of the "class:familyName" keys used in the rule index.
    String familyName = InstanceName.getFamilyName(thisClass,aKeys);

    return (familyName);
  }

  /**
   * Invalidate the cache entries that depend on the changed rule family.
   */
   private static void noteChange(String aFamilyKey)
   {
    // Flushes everything that depends on one rule family. Dependents are found through the rule
    // index, the current thread's requestor has its personal rules container invalidated, and each
    // dependent entry is removed from both maps by its stored keys and then disabled.
    Set familySet;

    // Get the set of entries which depend on the changed rule
    // (the family set)
    synchronized(oFUACache.mRuleIndex)
    {
     familySet = (Set)oFUACache.mRuleIndex.get(aFamilyKey);
    }

    // No need to flush, if this rule is not in the Cache
    if (familySet == null)
    {
        if(oLog.isDebugEnabled()) {
            oLog.debug(new StringBuffer().append("noteChange(): No family set found for '")
                            .append(aFamilyKey)
                            .append("'")
                            .toString()
                      );
        }

        return;
    }

    PRRequestorImpl theRequestor = null;
    // Only the requestor of the thread making this call has its personal rules container
    // invalidated; other requestors are left alone.
    PRThread theThread = ThreadContainer.get();

    /*
     * Flush the PRC associated with this requestor
     */
    if (theThread != null)
    {
      theRequestor = (PRRequestorImpl)theThread.getRequestor();

        if (theRequestor != null)
        {
            PersonalRulesContainer prc = theRequestor.getPRC();

            if (prc != null) {
                prc.invalidate();
            }
        }

    }

    // Loop through all the entries which depend on this rule
    Object[] entries = familySet.toArray();
    // Iterates over an array copy of the family set taken after the rule-index lock was released.
    for (int idx = 0; idx < entries.length; idx++)
    {
            if(oLog.isDebugEnabled()) {
                    oLog.debug(new StringBuffer().append("noteChange(): Clearing personal cache - '")
                                    .append(((FUAEntry)entries[idx]).getPersonalKey())
                                    .append("'")
                                    .toString()
                              );
            }

            if(oLog.isDebugEnabled()) {
                    oLog.debug(new StringBuffer().append("noteChange(): Clearing global cache - '")
                                    .append(((FUAEntry)entries[idx]).getGlobalKey())
                                    .append("'")
                                    .toString()
                              );
            }

            mCache.getPersonalFUACache().remove(((FUAEntry)entries[idx]).getPersonalKey());
            mCache.getGlobalFUACache().remove(((FUAEntry)entries[idx]).getGlobalKey());

           ((FUAEntry)entries[idx]).disable();
        }

  }


  public static void noteChange(StringMap aKeys)
  {
      String objClass = aKeys.getString("pxObjClass");

      // A change to a class definition also notifies FUAManager using the class name from
      // pyClassName, and then flushes like any other rule.
      if(objClass.equals("Rule-Obj-Class"))
      {
          FUAManager.noteClassChange(aKeys.getString("pyClassName"));
      }

      noteChange(StringUtils.concat(0, objClass, ":", getFamilyName(aKeys)));
  }

  /**
   * Invalidate the cache entries that depend on the changed rule, given its class and pzInsKey.
   */
  public static void noteChange(ClassDefinition aClass, String aInsKey)
  {
      // A missing class or an empty key returns without doing anything.
      if (aClass == null || aInsKey == null || aInsKey.length() == 0)
          return;

      String objClass = aClass.getName();

      if (objClass.equals("Rule-Obj-Class"))
      {
          // Skip the "Rule-Obj-Class " prefix of the key
          ClassDefinition forClass = ClassDefinitionImpl.getClass(aInsKey.substring(15));

          // If the key names no known class, only the rule's dependents are flushed.
          if (forClass != null)
              FUAManager.noteClassChange(forClass.getName());
      }

      if(oLog.isDebugEnabled())
      {
        oLog.debug(new StringBuffer().append("noteChange (pulse): ")
                                     .append(objClass)
                                     .append("; ")
                                     .append(aInsKey)
                                     .toString()
                  );
      }

      noteChange(getFamilyKeyFromInsKey(aClass, aInsKey));

  }  // End noteChange


  /**
   * Given a class and a pzInsKey, return the family key ("class:familyName"),
   * or null if it can't be determined.
   */
    public static String getFamilyKeyFromInsKey(ClassDefinition aClassDef, String aInsKey) {
        // Worked example for a class C that uses both inheritance and rule resolution, with key "C
        // A F #1": head is first 2, then 4 after skipping the second space, tail is the " #" at 5,
        // so the family is "F" and the result is "C:F". A key lacking the needed spaces gives head
        // 0 and returns null.
        if( (aClassDef == null) || (aInsKey == null) ) return null;

        // Start beyond the class name of the key
        int head = aInsKey.indexOf( (int) ' ') + 1;
        int tail = -1;

        // For classes with inheritance, also skip the applies-to class
        if( (head > 0) && aClassDef.usesInheritance() ) {
            head = aInsKey.indexOf( (int) ' ', head) + 1;
        }
        if( head < 1 ) {
            return null;
        }

        if( aClassDef.usesRuleResolution() ) {
            tail = aInsKey.lastIndexOf(" #");
        }

        String familyName = null;
        // When there is no " #" suffix, or rule resolution is not used, the family runs to the end
        // of the key.
        if( tail > 0 ) {
            familyName = aInsKey.substring(head, tail);
        } else {
            familyName = aInsKey.substring(head);
        }

        return StringUtils.concat(0, aClassDef.getName(), ":", familyName);
    }
  /**
   * Method classCount
   *   Returns number of class names in the cache
   */
  public static int classCount()
  {
    synchronized(oFUACache.mNameIndex)
    {
      // Counts distinct class names, not entries, because one name can map to several entries.
      return(oFUACache.mNameIndex.size());
    }
  }

  /**
   * Method entryCount
   *   Returns number of entries in the cache
   */
  public static synchronized int entryCount()
  {
    return(mEntryCount);
  }

  /**
   * Method getPersonalEntryCount
   *   Returns number of entries in the personal cache
   */
  public static synchronized int getPersonalEntryCount()
  {
    // A null key set counts as an empty cache.
    if (mCache.getPersonalFUACache().keySet() == null) {
        return 0;
    }

    return(mCache.getPersonalFUACache().keySet().size());
  }

  /**
   * Method getGlobalEntryCount
   *   Returns number of entries in the global cache
   */
  public static synchronized int getGlobalEntryCount()
  {
     if (mCache.getGlobalFUACache().keySet() == null) {
        return 0;
    }

    return(mCache.getGlobalFUACache().keySet().size());
  }

  public static final boolean dropEntryFromCache(FUAEntry aEntry)
  {
    // The keys, identifier and used rules are read before disableKey runs. If disableKey returns
    // false, nothing else is touched and the method returns false.
    String identifier = aEntry.mIdentifier;
    String globalKey  = aEntry.mGlobalKey ;
    String personalKey= aEntry.mPersonalKey;

    String[] rulesUsed = aEntry.getRulesUsed();

    if(!aEntry.disableKey())
    {
      return(false);
    }

    synchronized(oFUACache.mNameIndex)
    {
      Set entrySet = (Set) oFUACache.mNameIndex.get(identifier);

      if(entrySet != null)
      {
        entrySet.remove(aEntry);
        // An empty class-name set is removed from the index, while empty rule sets below are left
        // in place.
        if(entrySet.size() == 0)
        {
          oFUACache.mNameIndex.remove(identifier);
        }
      }
    }

    mCache.getPersonalFUACache().remove(personalKey);
    mCache.getGlobalFUACache().remove(globalKey);

    synchronized(oFUACache.mRuleIndex)
    {
      for( int i=0; i < rulesUsed.length; i++)
      {
        String rule = rulesUsed[i];
        Set familySet = (Set) oFUACache.mRuleIndex.get( rule);

        if(familySet != null)
        {
          synchronized(familySet)
          {
            familySet.remove(aEntry);
          }
        }
      }
    }

    return(true);
  }

  /**
   * Method reloadCache
   * Attempts to reload a set of classes and entries into the Rules Assembly Cache based on usage history
   */
  public static final synchronized void reloadCache(PRThread aThread)
  {
    // Preloads the global cache from a stored usage snapshot for this node. It takes the newest
    // snapshot, drops it if too old, keeps only usage rows above a threshold in descending use
    // order, skips classes that depend on rules changed since the snapshot, and adds one global
    // entry per recorded assembly cache key. Any Exception is only logged, so a failed reload
    // never stops the caller.
    try
    {
      if (!RELOAD_ENABLED)
      {
        oLog.infoForced("Skipping Rules Assembly Cache reload.  Set prconfig.xml entry \"fua/enablereload\" to true to enable.");
        return;
      }

      if (DEMO_ENABLED)
        oLog.infoForced("Rules Assembly Cache reload operating under demo parameters.  Set prconfig.xml entry \"fua/enabledemomode\" to false to use normal parameters.");


      // The reload needs the Log-RuleUsage-Details class; skip it if that class isn't defined.
      if (aThread.getDictionary().getClassInfo("Log-RuleUsage-Details").isUndefined())
      {
        oLog.warn("Log-RuleUsage-Details class not present in this system; skipping Rules Assembly Cache reload.");
        return;
      }

      // Reload for this node only
      String nodeId = aThread.getNodePage().getString("pxSystemNodeID");
      ClipboardProperty pulseResults = null;
      HashSet setOfChangedRules = null;
      int numChanges = 0;

      if (oLog.isInfoEnabled())
        oLog.info(StringUtils.concat(0, "Starting FUACache reload for node ", nodeId, " using snapshot name '", sReloadSnapshotName, "'"));

      ClipboardPage usageListPage = aThread.createPage("Code-Pega-List", "");
      // The parameter page is registered under the name "RDBParams" that the queries reference,
      // and the finally block removes it even on the early returns.
      ClipboardPage rdbParametersPage = aThread.createPage("Log-RuleUsage", "RDBParams"); // referenced as "RDBParams" by the queries below
      try
      {

        // Specify the lookup criteria for the latest snapshot entry
        rdbParametersPage.putString("pxSystemNode", nodeId);
        rdbParametersPage.putString("pyLabel", sReloadSnapshotName);

        // Snapshots may be written at different times on different nodes.  Our goal is to find the newest snapshot
        // we can for the specified node and snapshot name, so first find the maximum datetime stamp for the
        // snapshots.
        Database db = aThread.getDatabase();

        db.executeRDB("select MAX(pxUpdateDateTime) as \"pxUpdateDateTime\""
                              + " from {Class:Log-RuleUsage}"
                               + " where pxObjClass = 'Log-RuleUsage'"
                                + " and pxSystemNode = {RDBParams.pxSystemNode}"
                                 + " and pyLabel = {RDBParams.pyLabel}",
                           usageListPage
        );

        // Result pages are numbered from 1, so pxResults(1) is the single row of the MAX query.
        String newestUsageInstance = usageListPage.getString(".pxResults(1).pxUpdateDateTime");

        // Nothing found, so there is nothing to reload
        if (usageListPage.getInteger("pxResultCount") < 1  ||  newestUsageInstance.equals(""))
        {
          if (oLog.isDebugEnabled())
            oLog.debug("Found no Log-RuleUsage instances, abandoning FUACache reload.");

          return;
        }

        // If the newest snapshot is too old (and we haven't overridden by demo mode), abandon the reload.
        DateTimeUtils dateUtils = PRDateTimeUtils.getInstance();

        if (oLog.isDebugEnabled())
            oLog.debug("Newest Log-RuleUsage instance dated " + dateUtils.parseDateTimeStamp(newestUsageInstance));

        String curTimestamp = dateUtils.getCurrentTimeStamp();
        // For example, a snapshot 50.3 hours old exceeds the 48-hour cutoff and is rejected, and
        // the log shows it as 50 after the int cast.
        double hoursOld = dateUtils.dateTimeDifference(newestUsageInstance, curTimestamp, "h");

        if (!DEMO_ENABLED  &&  hoursOld > MAX_SNAPSHOT_AGE_FOR_RELOAD)
        {
          if (oLog.isInfoEnabled())
            oLog.info(StringUtils.concat(0, "Newest Log-RuleUsage snapshot is ", Integer.toString((int)hoursOld), " hours old, past cutoff of ", Integer.toString(MAX_SNAPSHOT_AGE_FOR_RELOAD), " hours.  Abandoning Rules Assembly Cache reload."));

          return;
        }

        // Snapshot meets cutoff criteria, so proceed with processing...
        rdbParametersPage.put("pxUpdateDateTime", usageListPage.getProperty(".pxResults(1).pxUpdateDateTime"));

        // Determine the highest usage count for this snapshot.  We'll use this to determine which entries
        // to reload (we try to throw out the long tail of classes that are not frequently used.)
        db.executeRDB("select MAX(pxUseCount) as \"pxUseCount\""
                               + " from {Class:Log-RuleUsage}"
                                + " where pxObjClass = 'Log-RuleUsage'"
                                 + " and pxSystemNode = {RDBParams.pxSystemNode}"
                                  + " and pyLabel = {RDBParams.pyLabel}"
                                   + " and pxUpdateDateTime = {RDBParams.pxUpdateDateTime in DateTime}",
                            usageListPage
        );

        int highestUsageCount = usageListPage.getInteger(".pxResults(1).pxUseCount");

        // The minimum is the higher of a fraction of the highest usage count and a fixed minimum.
        int minUsageCount = Math.max(highestUsageCount / HIGHEST_USAGE_COUNT_DIVISOR, MIN_USAGE_COUNT_FOR_RELOAD);

        // If demo mode, override the usage count to allow any usage
        if (DEMO_ENABLED)
            minUsageCount = 0;

        if (oLog.isDebugEnabled())
            oLog.debug("Highest usage in snapshot is " + highestUsageCount + ", using " + minUsageCount + " as minimum usage for reload.");


        rdbParametersPage.getProperty("pxUseCount").setValue(minUsageCount);
        // The reload-count and invalidate-count limits both take their value from
        // MAX_INVALIDATE_COUNT_FOR_RELOAD.
        rdbParametersPage.getProperty("pxNumReload").setValue(MAX_INVALIDATE_COUNT_FOR_RELOAD);
        rdbParametersPage.getProperty("pxNumInvalidate").setValue(MAX_INVALIDATE_COUNT_FOR_RELOAD);

        if (DEMO_ENABLED)
        {
          // Set counts wide-open for demo to show the full gamut of classes eligible for reload.
          rdbParametersPage.getProperty("pxNumReload").setValue(Integer.MAX_VALUE); 
          rdbParametersPage.getProperty("pxNumInvalidate").setValue(Integer.MAX_VALUE);
        }

        usageListPage.putString("pyMaxRecords", "0"); // Unlimited

        // Find the qualifying usage instances, most used first
        db.executeRDB("select pxClassName as \"pxClassName\", pzInsKey as \"pzInsKey\""
                               + " from {Class:Log-RuleUsage}"
                                + " where pxObjClass = 'Log-RuleUsage'"
                                 + " and pxSystemNode = {RDBParams.pxSystemNode}"
                                  + " and pyLabel = {RDBParams.pyLabel}"
                                   + " and pxUpdateDateTime = {RDBParams.pxUpdateDateTime in DateTime}"
                                    + " and pxNumReload < {RDBParams.pxNumReload}"
                                     + " and pxNumInvalidate < {RDBParams.pxNumInvalidate}"
                                      + " and pxUseCount >= {RDBParams.pxUseCount}"
                                       + " order by pxUseCount desc", // Hit the most frequently used classes first
                            usageListPage
        );

        if (oLog.isDebugEnabled())
          oLog.debug("Found " + usageListPage.getInteger("pxResultCount") + " Log-RuleUsage instances that meet minimum usage and maximum reload/invalidate count (" + (DEMO_ENABLED ? Integer.MAX_VALUE:MAX_INVALIDATE_COUNT_FOR_RELOAD) + ").");

        if (usageListPage.getInteger("pxResultCount") < 1)
        {
          if (oLog.isInfoEnabled())
            oLog.info("Abandoning FUACache reload due to lack of qualifying classes.");

          return;
        }


        // Retrieve the list of rule changes that have occurred since the snapshot was taken
        ClipboardPage pulseListPage = aThread.createPage("Code-Pega-List", "");
        pulseListPage.putString("pyMaxRecords", "0"); // Unlimited

        // The row count returned by the query drives the loop below, which reads result pages 1 to
        // numChanges.
        numChanges = db.executeRDB("select pzObjClass as \"pyClassName\", pzKeyString as \"pzInsKey\""
                                           + " from {Class:System-Updates-Cache}"
                                            + " where pzCreateDateTime >= {RDBParams.pxUpdateDateTime in DateTime}"
                                             + " and pzClearCacheType = 'Cache'",
                                         pulseListPage
        );

        if (oLog.isDebugEnabled())
          oLog.debug("Found " + numChanges + " rule changes since last usage snapshot.");

        setOfChangedRules = new HashSet(numChanges); // Sized to hold all the pulses
        pulseResults = pulseListPage.getProperty("pxResults");

        // Collect the family keys of the rules changed since the snapshot was taken
        for (int i = 0; i < numChanges; i++)
        {
          String className = pulseResults.getPageValue(i+1).getString("pyClassName");
          String insKey = pulseResults.getPageValue(i+1).getString("pzInsKey");

          // An unknown class name gives a null class definition, so no family key is produced and
          // the row is skipped with a warning.
          String familyKey = getFamilyKeyFromInsKey(ClassDefinitionImpl.getClass(className), insKey);
          if (familyKey == null)
          {
            if (oLog.isWarnEnabled())
              oLog.warn(StringUtils.concat(0, "Found pulse entry with either bad class '", className, "' or bad key '", insKey, "'."));

            continue;
          }

          if (oLog.isDebugEnabled())
            oLog.debug(StringUtils.concat(0, "Found pulse entry: ", familyKey));

          setOfChangedRules.add(familyKey);
        } // End for loop


        // Don't reload more classes than a fraction of the global MRU size limit.
        int maxClassesToReload = mCache.getGlobalFUAMRU().getSizeLimit();

        if (!DEMO_ENABLED)
          maxClassesToReload /= MAX_CLASSES_TO_RELOAD_DIVISOR;

        if (oLog.isDebugEnabled())
          oLog.debug(StringUtils.concat(0, "Reload class limit set to ", Integer.toString(maxClassesToReload), "."));


        int numClassesLoaded = 0; // Track number of reloaded classes
        int numEntriesLoaded = 0; // Track number of entries reloaded


        // Loop through the usage entries from the top down, attempting to reload the corresponding class and entries for each.
        int numUsageInstances = usageListPage.getInteger("pxResultCount");
        ClipboardProperty usageResults = usageListPage.getProperty("pxResults");
        // The base executable and the stream builder are popped in reverse order by the nested
        // finally blocks, even if the loop throws.
        Executable baseExecutable = Executable.getInstance((PRThreadImpl)aThread);

        try
        {
          StreamBuilderTools streamBuilder = new StreamBuilderTools(baseExecutable);

          try
          {
            Object[]  constructorArgs = ObjectArrayFactory.acquire(streamBuilder);

            for (int usageIdx = 0; usageIdx < numUsageInstances;  usageIdx++)
            {
              ClipboardPage usageInstance = usageResults.getPageValue(usageIdx+1);
              String javaClassName = usageInstance.getString("pxClassName");

              Constructor constructor = null;
              Object classInstance = null;

              try 
              {
                // Each qualifying class is loaded by its stored name and instantiated once. That
                // instance supplies the dependencies and the applies-to class shared by all
                // entries built for it.
                Class newClass = oClassLoader.loadClass(javaClassName);

                constructor = newClass.getConstructor(oCtorArgs);
                classInstance = constructor.newInstance(constructorArgs);
              }
              catch (ClassNotFoundException cnfEx)
              {
                constructor = null;
                classInstance = null;
                oClassLoader.invalidate(javaClassName);

                if (oLog.isDebugEnabled())
                  oLog.debug(StringUtils.concat(0, "Class not found, skipping entry: ", javaClassName));

                continue;
              }
              catch (Throwable aErr)
              {
                constructor = null;
                classInstance = null;
                oClassLoader.invalidate(javaClassName);

                oLog.error(new StringBuffer().append("Unexpected error while loading and instantiating generated class: ")
                            .append(javaClassName)
                            .toString(),
                           aErr
                          );

                continue;
              }

              // If the class uses a rule that has changed since the snapshot, skip it.
              String [] dependencies = ((FUASupport)classInstance).getUsedRules();
              boolean dependenciesChanged = false;

              // The dependencies are family keys in the same "class:familyName" form as the
              // changed-rule set, so one match is enough to reject the class.
              for (int depIdx = 0; depIdx < dependencies.length; depIdx++)
              {
                if (setOfChangedRules.contains(dependencies[depIdx]))
                {
                  if (oLog.isDebugEnabled())
                    oLog.debug(StringUtils.concat(0, "Skipping reload of class '", javaClassName, "' because it depends on changed rule '", dependencies[depIdx], "'."));

                  dependenciesChanged = true;
                  break;
                }
              }

              if (dependenciesChanged)
              {
                // There's a changed rule that we depend on; toss this class and skip to the next class (if any).
                oClassLoader.invalidate(javaClassName);
                continue;
              }

              // Reload an entry for each Log-RuleUsage-Details instance of this usage instance
              ClipboardPage detailsListPage = aThread.createPage("Code-Pega-List", "");
              detailsListPage.putString("pyMaxRecords", "0"); // Unlimited

              rdbParametersPage.putString("pzInsKey", usageInstance.getString("pzInsKey"));

              // Detail rows are linked to the usage row through its pzInsKey, passed in the same
              // RDBParams page.
              db.executeRDB("select pzInsKey as \"pzInsKey\", pxAssemblyCacheKey as \"pxAssemblyCacheKey\""
                                      + "from {Class:Log-RuleUsage-Details}"
                                       + " where pxObjClass = 'Log-RuleUsage-Details'"
                                        + " and pxParentRuleUsageKey = {RDBParams.pzInsKey}",
                                    detailsListPage
              );

              int numDetailInstances = detailsListPage.getInteger("pxResultCount");
              int entriesLoadedForThisClass = 0; // Track the number of entries loaded for this class, so we can toss the class if there were no valid entries

              if (numDetailInstances < 1)
              {
                if (oLog.isDebugEnabled())
                  oLog.debug(StringUtils.concat(0, "Skipping reload of class '", javaClassName, "' because it has no Log-RuleUsage-Details instances associated with it."));

                // Toss the class since we have no details to go with the class
                oClassLoader.invalidate(javaClassName);
                continue;
              }

              for (int detailIdx = 0; detailIdx < numDetailInstances;  detailIdx++)
              {
                ClipboardPage detailPage = detailsListPage.getProperty("pxResults").getPageValue(detailIdx+1);
                String assemblyCacheKey = detailPage.getString("pxAssemblyCacheKey");

                // A blank assembly cache key has nothing to file the entry under, so that detail
                // row is skipped.
                if (assemblyCacheKey.length() == 0)
                {
                  if (oLog.isDebugEnabled())
                    oLog.debug(new StringBuffer().append("Discarding usage detail instance '")
                                                 .append(detailPage.getString("pzInsKey"))
                                                 .append("' because pxAssemblyCacheKey is blank.")
                                                 .toString()
                              );

                  continue;
                }

                // Reloaded entries go only into the global map and the global MRU under the
                // recorded key, and they share the same constructor and dependency array.
                FUAEntry entry = new FUAEntry(javaClassName, assemblyCacheKey, ((FUASupport)classInstance).getDefinitionAppliesToClass(), dependencies, constructor, true);

                mCache.getGlobalFUACache().put(assemblyCacheKey, entry);
                mCache.getGlobalFUAMRU().add(entry);

                addEntryToRuleAndNameIndexes(dependencies, entry);

                entriesLoadedForThisClass++;
              } // End inner loop reloading individual entries

              // A class whose detail rows all had blank keys is invalidated and not counted.
              if (entriesLoadedForThisClass == 0)
              {
                if (oLog.isDebugEnabled())
                  oLog.debug(StringUtils.concat(0, "Skipping reload of class '", javaClassName, "' because it has no valid Log-RuleUsage-Details instances associated with it."));

                oClassLoader.invalidate(javaClassName);
              }
              else
              {
                if (oLog.isDebugEnabled())
                  oLog.debug(StringUtils.concat(0, "Reloaded ", Integer.toString(entriesLoadedForThisClass), (entriesLoadedForThisClass == 1 ? " entry" : " entries"), " for class '", javaClassName));

                // Track the total number of entries we loaded.
                numEntriesLoaded += entriesLoadedForThisClass;
                numClassesLoaded++;

                // Stop once the reload limit is reached.
                if (numClassesLoaded >= maxClassesToReload)
                {
                  oLog.debug(StringUtils.concat(0, "Reached maximum number of loaded classes (", Integer.toString(maxClassesToReload), "), skipping the rest of the classes."));
                  break;
                }

              }
            } // End for loop through target classes
          } finally {
            streamBuilder.pop();
          }
        } finally {
          baseExecutable.pop();
        }

        if (oLog.isInfoEnabled())
          oLog.info(StringUtils.concat(0, "Reloaded ", Integer.toString(numClassesLoaded), " classes and ", Integer.toString(numEntriesLoaded), " entries into the Rules Assembly Cache."));
      }
      finally
      {
          // Runs after the early returns above as well, so the named parameter page never outlives
          // the reload.
          aThread.removePage("RDBParams");
      }
    }
    catch (Exception ex)
    {
      // Only Exception is caught, so Errors still propagate to the caller.
      oLog.error(new StringBuffer().append("Caught exception during Rules Assembly Cache reload: ")
                                   .append(ex.getMessage())
                                   .toString(),
                  ex
                );

    }

  } // End reloadCache()


  /**
   * Method cloneEntries
   *  Looks through the global FUAEntries for any whose global key contains the original
   *  ruleset list passed in here, and clones (FUAEntry.clone) up to half the size limit of
   *  the global MRU, using aNewRulesetList in the key instead.
   *
   *  @param aOldRulesetList List of strings, one element per ruleset, in order of precedence
   *  @param aNewRulesetList List of strings, one element per ruleset, in order of precedence
   *  @return int number of entries cloned
   */
  static synchronized  int cloneEntries( List aOldRulesetList, List aNewRulesetList)
  {
    StringBuffer buff = StringBufferFactory.acquire(256);

    // Builds bracketed, upper-cased, '|'-terminated list strings; for example ["a","b"] becomes
    // "[A|B|]" and ["a","c"] becomes "[A|C|]".
    buff.append('[');
    for (int i = 0; i < aOldRulesetList.size(); i++)
        buff.append(StringUtils.toUpperCase(null, (String)aOldRulesetList.get(i))).append('|');

    buff.append(']');

    String oldRulesetListString = StringBufferFactory.exchangeForString(buff);

    buff = StringBufferFactory.acquire(oldRulesetListString.length());
    buff.append('[');
    for (int i = 0; i < aNewRulesetList.size(); i++)
        buff.append(StringUtils.toUpperCase(null, (String)aNewRulesetList.get(i))).append('|');

    buff.append(']');

    String newRulesetListString = StringBufferFactory.exchangeForString(buff);

    FUAEntry origentry;
    FUAEntry newEntry;
    List clonedEntries = new ArrayList();

    // At most half the global MRU size limit is cloned; for example, a limit of 1000 allows 500
    // clones.
    int maxEntriesToClone = mCache.getGlobalFUAMRU().getSizeLimit() / 2;
    int numEntriesCloned = 0;
    String key;
    String cloneKey;
    int startRSLPos;

    if (oLog.isDebugEnabled()) oLog.debug("cloning a max of " + maxEntriesToClone +  " entries where original ruleset list is " + oldRulesetListString + " and new ruleset list is " + newRulesetListString);

    Object[] fuaEntryList = ObjectArrayFactory.acquire(mCache.getGlobalFUACache().size());
    mCache.getGlobalFUACache().values().toArray(fuaEntryList);

    for (int i = 0; i < fuaEntryList.length; i++)
    {
       origentry = (FUAEntry)fuaEntryList[i];
       key = origentry.getGlobalKey();
       startRSLPos = key.indexOf(oldRulesetListString);

       if (startRSLPos >= 0)
       {
          // Every occurrence of the old list string in the key is replaced, not only the one found
          // first.
          cloneKey = StringUtils.replaceAll(key, oldRulesetListString, newRulesetListString);
          clonedEntries.add(origentry.clone(cloneKey));
          if (oLog.isDebugEnabled()) oLog.debug("cloning entry for class " + origentry.getIdentifier() + " where original cache key is " + key);
          numEntriesCloned++;

          if (numEntriesCloned >= maxEntriesToClone)
          {
              break;
          }
       }
    }

    ObjectArrayFactory.release(fuaEntryList);

    // Clones are collected first and inserted only after the scan of the copied value array. Each
    // clone then gets the same map, MRU and index registration as any other global entry.
    for (int i = 0; i < numEntriesCloned; i++)
    {
        newEntry = (FUAEntry)clonedEntries.get(i);
        mCache.getGlobalFUACache().put(newEntry.getGlobalKey(), newEntry);
        mCache.getGlobalFUAMRU().add(newEntry);
        addEntryToRuleAndNameIndexes(newEntry.getRulesUsed(), newEntry);
    }

    if (oLog.isInfoEnabled())
        oLog.info(new StringBuffer().append("cloned ")
          .append(numEntriesCloned)
          .append(" entries where original ruleset list was ")
          .append(oldRulesetListString)
          .append(" and new ruleset list is ")
          .append(newRulesetListString)
          .toString());


    return numEntriesCloned;

  } //cloneEntries

}
