/*
 * Keeps an in-memory cache of Conclusion objects for four kinds (property, property alias, class,
 * field value), optionally backed by System-CachedConclusion rows in the database. Lookups go
 * through get or getOrCreate, which check the key map and fall back to loadConclusion; getOrCreate
 * also builds a new conclusion, using a ProcessingValve per type so only one thread loads a given
 * name while the others wait. add also indexes each conclusion under its dependency keys, so
 * noteChange can evict every conclusion that depends on a changed rule instance, and can
 * optionally delete their stored copies. Each lookup ages its type, evicting the least recently
 * used entry once it passes its prune age. One static instance holds all state, and blocks that
 * change both maps lock on it.
 */
package com.lanritec.belvarex.engine.dictionary;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.database.ClassDefinitionImpl;
import com.lanritec.belvarex.engine.database.DatabaseImpl;
import com.lanritec.belvarex.engine.database.InstanceName;
import com.lanritec.belvarex.etier.context.EtierEnvironment;
import com.lanritec.belvarex.etier.interfaces.DatabaseBILocal;
import com.lanritec.belvarex.priv.IRegisteredInstance;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ShutdownHandlerRegistry;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.util.LinkedList;
import com.lanritec.belvarex.priv.web.ProcessingValve;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.JavaObjectSerializationException;
import com.lanritec.belvarex.pub.context.PRSessionContext;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.context.ThreadInEtier;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadTableMappingException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.PRDateTimeUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Registers itself with ShutdownHandlerRegistry in its constructor, so pzShutdown, pzRemoveSelf
 * and pzInitializeSelf are the hooks that release and rebuild the singleton.
 */
public class ConclusionCache implements IRegisteredInstance
{
  public static final String COPYRIGHT = "Copyright (c) 2006  " + "Example Software Ltd.";

  public static final String VERSION = ModuleVersion.register("$Id: ConclusionCache.java,v 1.44 2007/04/20 13:44:18 devuser Exp $");

  /**
   * Logger for this class; the class object is looked up once through classForName and kept in
   * conclusionCacheClass, and a missing class surfaces as NoClassDefFoundError.
   */
  static final LogHelper oLog = new LogHelper((ConclusionCache.conclusionCacheClass == null ? (ConclusionCache.conclusionCacheClass = classForName("com.lanritec.belvarex.engine.dictionary.ConclusionCache")) : ConclusionCache.conclusionCacheClass ));

  /**
   * The singleton built during class initialization; every static method goes through this
   * instance, and blocks that change both maps lock on it.
   */
  private static ConclusionCache gConclusionCache = new ConclusionCache();

  /**
   * Primary store of conclusions by type ID and name, with a recency list per type that age uses
   * for pruning.
   */
  private ConclusionsByKey mConclusionsByKey = new ConclusionsByKey();

  /**
   * Maps a dependency key string, as built by the deriveDependencyKey methods, to the HashSet of
   * cached conclusions whose getDependencies lists that key; noteChange uses it to find what to
   * evict.
   */
  private HashMap mConclusionsByDependency = new HashMap();

  /**
   * Holds one prototype conclusion per type ID, indexed by the constants at the end. They supply
   * type, version and getNameFromDependency, and are never put in the cache.
   */
  private Conclusion[] mConclusionMaintenanceMap = new Conclusion[TOTAL_NUMBER_OF_CONCLUSION_TYPES];

  /**
   * One valve per type ID, so getOrCreate serializes loads of the same name within a type.
   */
  private ProcessingValve[] mProcessingValve = new ProcessingValve[TOTAL_NUMBER_OF_CONCLUSION_TYPES];

  /**
   * Time of the last successful database write; saveConclusion skips any write that falls within
   * DATABASE_WRITE_INTERVAL of it.
   */
  private long mTimeOfLastWriteToDatabase;

  /**
   * In milliseconds; with the last write at t=1000, a save at t=1030 is skipped (30 < 50) and one
   * at t=1050 goes ahead.
   */
  private static final long DATABASE_WRITE_INTERVAL = 50;

  /**
   * Turned off by missingSystemCachedConclusionClass when the System-CachedConclusion class is
   * missing; after that, load, save, delete and list return early.
   */
  private static boolean gCacheConclusionsInDatabase = true;


  /**
   * Empties the arrays slot by slot and clears both maps, but keeps the instance itself; the null
   * checks cover a call made after pzRemoveSelf.
   */
  public final void pzShutdown()
  {
    if ( mConclusionMaintenanceMap != null)
    {
      for ( int i = 0; i < TOTAL_NUMBER_OF_CONCLUSION_TYPES; i++ )
        mConclusionMaintenanceMap[i] = null;
    }

    if ( mProcessingValve != null)
    {
      for (int i = 0; i < TOTAL_NUMBER_OF_CONCLUSION_TYPES; i++)
        mProcessingValve[i] = null;
    }

    if ( mConclusionsByDependency != null)
      mConclusionsByDependency.clear();

    if ( mConclusionsByKey != null)
      mConclusionsByKey.clear(null);
  }


  /**
   * Drops the maps, the prototype array and the static singleton; mProcessingValve is left as it
   * is. Until pzInitializeSelf installs a new instance, the static methods have no cache to work
   * with.
   */
  public final void pzRemoveSelf()
  {
    mConclusionMaintenanceMap = null;
    mConclusionsByDependency = null;
    mConclusionsByKey = null;
    gConclusionCache = null;
  }


  /**
   * Builds a fresh singleton, whose constructor registers it with ShutdownHandlerRegistry again.
   */
  public static final void pzInitializeSelf()
  {
    gConclusionCache = new ConclusionCache();
  }

  /**
   * Fills the prototype slot for each of the four type IDs, creates one valve per type, then
   * registers with the shutdown registry; the slot indexes must match the constant values at the
   * end of the class.
   */
  private ConclusionCache()
  {
    mConclusionMaintenanceMap[PROPERTY_INFO] = new PropertyInfoConclusion();
    mConclusionMaintenanceMap[PROPERTY_ALIAS] = new PropertyAliasInfoConclusion();
    mConclusionMaintenanceMap[CLASS_INFO] = new ClassInfoConclusion();
    mConclusionMaintenanceMap[FIELD_VALUE] = new FieldValueConclusion();

    for ( int i = 0 ; i < TOTAL_NUMBER_OF_CONCLUSION_TYPES; i++)
       mProcessingValve[i] = new ProcessingValve();

    ShutdownHandlerRegistry.registerSingleton(this);
  }


  /**
   * Maps the stored type names to type IDs and is the inverse of getConclusionTypeByID; unknown or
   * null names give -1, which dumpFromDatabase checks before indexing arrays.
   */
  public static int getConclusionIDForName(String aName)
  {
    if ("Property".equals(aName))
      return PROPERTY_INFO;

    if ("Property Alias".equals(aName))
      return PROPERTY_ALIAS;

    if ("Class".equals(aName))
      return CLASS_INFO;

    if ("FieldValue".equals(aName))
      return FIELD_VALUE;

    return -1;
  }


  /**
   * Returns null for unknown IDs, which getOrCreate uses to reject bad type IDs; for example 2
   * gives "Class" and 7 gives null.
   */
  public static String getConclusionTypeByID(int aTypeID)
  {
    switch ( aTypeID )
    {
      case PROPERTY_INFO:
        return "Property";

      case PROPERTY_ALIAS:
        return "Property Alias";

      case CLASS_INFO:
        return "Class";

      case FIELD_VALUE:
        return "FieldValue";

      default:
        return null;
    }
  }


  /**
   * Public entry that caches the conclusion and also tries to persist it.
   */
  public static void add(Conclusion aConclusion)
  {
    add(aConclusion, true);
  }


  /**
   * True only when a session is bound to the current thread and that session reports that it uses
   * the conclusion cache bean.
   */
  private static boolean isUsingConclusionCacheBean()
  {
    PRSessionContext prContext = ThreadInEtier.getSession();
    if (prContext != null)
    {
      return prContext.isUsingConclusionCacheBean();
    }

    return false;
  }


  /**
   * Puts the conclusion in the key map and registers it under each non-null dependency key while
   * holding the singleton lock, so noteChange never sees a half-indexed entry. The save, when
   * requested, runs outside the lock, and saveConclusion may still skip it.
   */
  static void add(Conclusion aConclusion, boolean aSaveToDisk)
  {
    synchronized (gConclusionCache)
    {
      gConclusionCache.mConclusionsByKey.put(aConclusion);

      //insert a dependencies mapping for each item run through the dependencies method
      String[] dependencyList = aConclusion.getDependencies();

      // The dependency array must be non-null because its length is read directly; null entries
      // inside it are skipped.
      for ( int i = 0; i < dependencyList.length; i++ )
      {
        String dependency = dependencyList[i] ;

        if ( dependency == null )
          continue ;

        // Sets are created on first use for each key; a HashSet ignores a conclusion that is
        // already present, so adding the same object again changes nothing.
        HashSet dependentConclusions = (HashSet) gConclusionCache.mConclusionsByDependency.get(dependency) ;

        if ( dependentConclusions == null )
        {
          dependentConclusions = new HashSet();
          gConclusionCache.mConclusionsByDependency.put(dependency, dependentConclusions);
        }

        dependentConclusions.add(aConclusion);
      }
    }

    // Conclusions loaded from the database arrive with aSaveToDisk false, so they are not written
    // back.
    if (aSaveToDisk)
    {
      gConclusionCache.saveConclusion(aConclusion);
      if (oLog.isInfoEnabled())
        oLog.info("added new conclusion (not from disk) " + aConclusion.getType() + "!" + aConclusion.getName());
    }
  }


  /**
   * Cache lookup that falls back to the database but never creates a conclusion, and adds a loaded
   * one without saving it again. If the result was never written because an earlier save was
   * skipped, and the thread allows property-info lookup, the save is tried again. Every call then
   * ages the type.
   */
  static Conclusion get(int aTypeID, String aName, String aVersion)
  {
    Conclusion theConclusion = gConclusionCache.mConclusionsByKey.get(aTypeID, aName);


    if (theConclusion == null)
    {
      // getConclusionTypeByID turns the ID into the stored type name; an unknown ID gives null
      // here.
      theConclusion = gConclusionCache.loadConclusion(getConclusionTypeByID(aTypeID), aName, aVersion);
      if (theConclusion != null)
        ConclusionCache.add(theConclusion, false);
    }


    if ((theConclusion != null) && (!theConclusion.isReflectedInDatabase()) )
    {
      PRThreadImpl thread = (PRThreadImpl) ThreadContainer.get();
      // The thread flag is false while loadConclusion, deleteConclusion or a save is running on
      // this thread, so the retry is held back during those calls.
      if ((thread != null) && (thread.getPropertyInfoLookupEnabled()) && (!theConclusion.isReflectedInDatabase()) )
      {
        if (oLog.isDebugEnabled())
          oLog.debug("attempting to save conclusion " + theConclusion.getType() + "!" + theConclusion.getName() + " which was previously skipped because of database activity.");

          gConclusionCache.saveConclusion(theConclusion);
      }
    }


    // Aging runs on every lookup, hit or miss, and looks at only one candidate per call.
    age(aTypeID);

    return theConclusion;
  }


  /**
   * Like get, but rejects unknown type IDs with InvalidParameterException and creates a new
   * conclusion when neither memory nor the database has one. Returns null when no thread or
   * database is bound, or when property and alias creation is held back because lookup is disabled
   * on the thread.
   */
  public static Conclusion getOrCreate(int aTypeID, String aName, String aVersion)
  {
    if (getConclusionTypeByID(aTypeID) == null)
      throw new InvalidParameterException("unknown conclusion type: " + aTypeID);

    // Fast path that skips the valve: a hit retries any skipped save, ages the type and returns.
    Conclusion conclusion = gConclusionCache.mConclusionsByKey.get(aTypeID, aName);
    if (conclusion != null)
    {
      if (!conclusion.isReflectedInDatabase())
      {
        PRThreadImpl thread = (PRThreadImpl) ThreadContainer.get();
        if ((thread != null) && (thread.getPropertyInfoLookupEnabled()) )
        {
          if (oLog.isDebugEnabled())
            oLog.debug("attempting to save conclusion " + conclusion.getType() + "!" + conclusion.getName() + " which was previously skipped because of database activity.");

          gConclusionCache.saveConclusion(conclusion);
        }
      }

      age(aTypeID);

      return conclusion;
    }

    PRThreadImpl thread = (PRThreadImpl) ThreadContainer.get();
    // Without a database nothing can be loaded or saved, so a miss is reported as null instead of
    // creating an unsaved conclusion.
    if ((thread == null) || (thread.getDatabase() == null) )
      return null;

    // only one thread loads a given name at a time; the others wait and check the cache again
    ProcessingValve valve = gConclusionCache.mProcessingValve[aTypeID];
    // waitOnPendingRequests blocks while another thread is loading this name for this type.
    valve.waitOnPendingRequests(aName);

    boolean anotherThreadIsLoading = false;
    // Rechecks the cache, since another loader may have added the entry meanwhile; otherwise tries
    // to claim the name with handleRequest, and if another thread claimed it first, checks again.
    // The loop ends with either a cached hit or this thread holding the claim.
    do
    {
      conclusion = gConclusionCache.mConclusionsByKey.get(aTypeID, aName);
      if (conclusion != null)
      {
        break;
      }

      anotherThreadIsLoading = !valve.handleRequest(aName);
    }while (anotherThreadIsLoading);

    // A hit here means this thread never claimed the name, so it returns without reporting to the
    // valve and without aging.
    if (conclusion != null)
    {
      return conclusion;
    }

    // From here this thread owns the name; the finally block releases it whether or not loading
    // fails.
    try
    {
      boolean saveToDB = false;
      conclusion = gConclusionCache.loadConclusion(getConclusionTypeByID(aTypeID), aName, aVersion);

      // Nothing is stored, so a new conclusion is built. Property and alias conclusions are built
      // only when lookup is enabled on the thread, so calls made during the cache's own database
      // work yield null; class and field-value conclusions are always built.
      if (conclusion == null)
      {
        switch (aTypeID)
        {
          case PROPERTY_INFO:
            if (thread.getPropertyInfoLookupEnabled())
              conclusion = new PropertyInfoConclusion(aName);
            break;

          case PROPERTY_ALIAS:
            if (thread.getPropertyInfoLookupEnabled())
              conclusion = new PropertyAliasInfoConclusion(aName);
            break;

          case CLASS_INFO:
            conclusion = new ClassInfoConclusion(aName);
            break;

          case FIELD_VALUE:
            conclusion = new FieldValueConclusion(aName);
            break;

          default:
            break;
        }

        if (conclusion != null)
        {
          if (oLog.isInfoEnabled())
          {
            oLog.info("created new conclusion: " + aName);
          }
          // A new conclusion that already reports itself as reflected in the database is added
          // without a save.
          saveToDB = !conclusion.isReflectedInDatabase();

          if ((!saveToDB) && (oLog.isDebugEnabled()))
            oLog.debug("new " + getConclusionTypeByID(aTypeID) + " conclusion named " + aName + " requested skipping save to database");
        }
      }

      // A database hit reaches this line with saveToDB still false, so it is cached but not
      // written back.
      if (conclusion != null)
        add(conclusion, saveToDB);



    }
    finally
    {
      // Reports success or failure for the name so that waiting threads can proceed.
      valve.noteRequestStatus(aName, conclusion != null);
    }

    return conclusion;
  }


  /**
   * Evicts at most the single least recently used conclusion of the type, and only once it has
   * gone unused longer than its own prune age. For example, a last access at 1,000,000 ms with a
   * prune age of 600,000 ms is pruned once the clock passes 1,600,000 ms, and the log shows the
   * idle time in whole minutes (elapsed/1000/60).
   */
  private static void age(int aTypeID)
  {
    Conclusion pruningCandidate = gConclusionCache.mConclusionsByKey.getLeastRecentlyUsed(aTypeID);
    if (pruningCandidate != null)
    {
      long currentTime = System.currentTimeMillis();

      if ((pruningCandidate.getLastAccessTime() + pruningCandidate.getPruneAtAge()) < currentTime)
      {
        if (oLog.isInfoEnabled())
        {
          oLog.info("pruning conclusion " + pruningCandidate.getType() + "!" + pruningCandidate.getName() + " after " + ((currentTime - pruningCandidate.getLastAccessTime()) / 1000 / 60) + " minutes of disuse.");
        }
        removeFromMemory(pruningCandidate);
      }
    }
  }


  /**
   * Takes the conclusion out of the key map and recency list, then out of each dependency set
   * named by the removed object; the database copy is untouched, so a later get can reload it.
   */
  private static void removeFromMemory(Conclusion aConclusion)
  {
    synchronized (gConclusionCache)
    {
    // remove returns the object that was stored under the name, which may not be aConclusion
    // itself; the dependency sets are cleaned using the returned object.
    Conclusion removedConclusion = gConclusionCache.mConclusionsByKey.remove(aConclusion);
    if (removedConclusion != null)
    {
      //remove the dependencies mapping for each item run through the dependencies method
      String[] dependencyList = removedConclusion.getDependencies() ;

      for ( int i = 0; i < dependencyList.length; i++ )
      {
        String dependency = dependencyList[i] ;

        if ( dependency == null )
          continue ;

        HashSet dependentConclusions = (HashSet) gConclusionCache.mConclusionsByDependency.get(dependency) ;
        if ( dependentConclusions != null )
          dependentConclusions.remove( removedConclusion );
      }
    }
    else if (oLog.isDebugEnabled())
      oLog.debug("tried to remove conclusion " + aConclusion.getType() + "!" + aConclusion.getName() + " but it was not in cache.");
    }
  }


  /**
   * Writes a header with the count and a CSV column line, then a headline and details for each
   * cached conclusion; a null type means all types.
   */
  public static int dumpFromMemory(PrintWriter aWriter, String aType)
  {
    int numDumped = gConclusionCache.mConclusionsByKey.size(aType);

    aWriter.print("Cached Conclusions in memory of type ");
    aWriter.print(aType == null ? "ALL" : aType );
    aWriter.print(": ");
    aWriter.print(numDumped);
    aWriter.print("\n");
    aWriter.print("Type,Name,Version\n");
    gConclusionCache.mConclusionsByKey.dump(aWriter, aType);

    return numDumped;
  }


  public static void dumpConclusionHeadline(Conclusion aConclusion, String aCreateDate, PrintWriter aWriter)
  {
    dumpConclusionHeadline(aConclusion.getType(), aConclusion.getName(), aConclusion.getVersion(), aCreateDate, aWriter);
  }


  /**
   * Writes the type, name, version and create date separated by commas, ending with a newline; the
   * date column is empty when null and is otherwise parsed and printed through PRDateTimeUtils.
   */
  public static void dumpConclusionHeadline(String aType, String aName, String aVersion, String aCreateDate, PrintWriter aWriter)
  {
    aWriter.print(aType);
    aWriter.print(",");
    aWriter.print(aName);
    aWriter.print(",");
    aWriter.print(aVersion);
    aWriter.print(",");

    aWriter.print(aCreateDate == null ? "" : PRDateTimeUtils.getInstance().getDate(aCreateDate).toString());
    aWriter.print("\n");
  }


  /**
   * Lists the stored conclusions of the type (all types when null) and prints each one. Rows with
   * an unknown type, or with a version other than the prototype's, are reported without being
   * deserialized. Matching rows are unwrapped and dumped, or flagged when unwrapping fails.
   * Returns the row count from the list query.
   */
  public static int dumpFromDatabase(PrintWriter aWriter, String aType)
  {
    ClipboardPage listPage = ClipboardPageFactory.acquire();
    int resultCount = listConclusions(listPage, aType);

    aWriter.print("Cached Conclusions in database of type ");
    aWriter.print(aType == null ? "ALL" : aType );
    aWriter.print(": ");
    aWriter.print(resultCount);
    aWriter.print("\n");
    aWriter.print("Type,Name,Version,Create Date\n");

    Iterator listIter = listPage.getProperty("pxResults").iterator();
    while (listIter.hasNext())
    {
      ClipboardProperty listProp = (ClipboardProperty) listIter.next();

      ClipboardPage concPage = listProp.getPageValue();
      String concType = concPage.getString("pyConclusionType");
      String concVersion = concPage.getString("pyConclusionVersion");
      int concID = getConclusionIDForName(concType);
      // concID is -1 for unknown names, and this check keeps the array index in range.
      Conclusion instance = concID < 0 ? null : gConclusionCache.mConclusionMaintenanceMap[concID];
      if (instance == null)
      {
        dumpConclusionHeadline(concType, concPage.getString("pyConclusionName"), concVersion, concPage.getString("pxCreateDateTime"), aWriter);
        aWriter.print(",Conclusion type not compatible with this system: ");
        aWriter.print(concType);
        aWriter.print(")\n");
      }
      else
      {
        String knownVersion = instance.getVersion();
        // Only rows stored with the prototype's current version are deserialized; a row at any
        // other version is reported along with the version this system requires.
        if (concVersion.equals(knownVersion))
        {
          ConclusionWrapper wrapper = (ConclusionWrapper) concPage.getObject("pyConclusionObject");
          Conclusion conclusion = null;

          // Read errors are logged and leave conclusion null, which the branch below reports as a
          // load error instead of stopping the dump.
          try
          {
            conclusion = wrapper.getConclusion();
          }
          catch (NullPointerException ex)
          {
            oLog.error("caught null pointer exception when deserializing conclusion: " + instance.getType() + " " + instance.getName() + " " + instance.getVersion(), ex);
          }
          catch (IOException ex)
          {
            oLog.error("caught io exception when deserializing conclusion: " + ex.getMessage(), ex);
          }

          if (conclusion == null)
          {
            dumpConclusionHeadline(concType, concPage.getString("pyConclusionName"), concVersion, concPage.getString("pxCreateDateTime"), aWriter);
            aWriter.print(",Error while loading conclusion from database.\n");
          }
          else
          {
            dumpConclusionHeadline(conclusion, concPage.getString("pxCreateDateTime"), aWriter);
            conclusion.dump(aWriter);
          }
        }
        else
        {
          dumpConclusionHeadline(concType, concPage.getString("pyConclusionName"), concVersion, concPage.getString("pxCreateDateTime"), aWriter);
          aWriter.print(",Conclusion version not compatible with this system (requires ");
          aWriter.print(knownVersion);
          aWriter.print(")\n");
        }
      }
    }

    return resultCount;
  }


  /**
   * Reacts to a change in a rule instance, but only for the four rule classes that feed
   * conclusions. Builds a key map of pxObjClass plus up to three key values, then evicts
   * dependents from memory without touching the database.
   */
  public static void noteChange(ClassDefinition aClassDef, String aFirstKey, String aSecondKey, String aThirdKey)
  {
    String className = aClassDef.getName();
    if (className.equals("Rule-Obj-Class") || (className.equals("Rule-Obj-Property")) || (className.equals("Rule-Obj-Property-Alias")) || className.equals("Rule-Obj-FieldValue"))
    {
      StringMap keys = new HashStringMap();
      List keyList = aClassDef.getKeyPropertyList();
      Iterator iter = keyList.iterator();
      keys.putString("pxObjClass", className);

      int i = 0;
      while (iter.hasNext())
      {
        String propName = (String) iter.next();
        try
        {
          // Key values are assigned in order to the class's key properties; for keys [A, B], A
          // gets aFirstKey and B gets aSecondKey, and any property after the third gets nothing.
          switch (i)
          {
            case 0:
              keys.putString(propName, aFirstKey);
              break;

            case 1:
              keys.putString(propName, aSecondKey);
              break;

            case 2:
              keys.putString(propName, aThirdKey);
              break;

            default:
              break;
          }
        }
        finally { i += 1;
        }
      }

      // Passing false means changes through this path only evict; stored copies stay in the
      // database.
      noteChange(keys, false);
    }
  }


  /**
   * Derives up to three dependency keys from the instance keys: one from the class and family
   * name, one from the applies-to class, and one for field values. It then evicts every conclusion
   * registered under any of them. With aDeleteFromDatabase it also deletes their stored copies,
   * asks each prototype whether the keys name a conclusion of its type, and deletes that one too.
   */
  public static void noteChange(StringMap aKeys, boolean aDeleteFromDatabase)
  {
    // The keys are derived before taking the lock; dirtyDependents ignores a null or empty key.
    String depKey = deriveDependencyKeyFromInstanceKeys(aKeys, false);
    String appliesToDepKey = deriveDependencyKeyFromInstanceKeys(aKeys, true);
    String fieldValueDepKey = deriveDependencyKeyForFieldValue(aKeys);

    synchronized (gConclusionCache)
    {
      dirtyDependents(depKey, aDeleteFromDatabase);
      dirtyDependents(appliesToDepKey, aDeleteFromDatabase);
      dirtyDependents(fieldValueDepKey, aDeleteFromDatabase);

      if (aDeleteFromDatabase)
      {
        // Covers all four prototypes; getNameFromDependency returns null when the keys do not name
        // a conclusion of that type.
        for (int i = 0; i < gConclusionCache.mConclusionMaintenanceMap.length; i++)
        {
          Conclusion conclusion = gConclusionCache.mConclusionMaintenanceMap[i];
          String name = conclusion.getNameFromDependency(aKeys);

          if (name != null)
            gConclusionCache.deleteConclusion(conclusion.getType(), name, conclusion.getVersion());
        }
      }
    }
  }


  /**
   * Removes each dependent from the key map and recency list, then empties this key's set; the
   * same conclusions stay in the sets of their other keys. Callers hold the singleton lock.
   */
  private static void dirtyDependents(String aDepKey, boolean aDeleteFromDatabase)
  {
    if ( (aDepKey == null) || (aDepKey.length() == 0) )
      return;
    HashSet dependentConclusions = (HashSet) gConclusionCache.mConclusionsByDependency.get(aDepKey);

    if ((dependentConclusions != null) && (dependentConclusions.size() > 0))
    {
      Iterator iter = dependentConclusions.iterator();

      while (iter.hasNext())
      {
        Conclusion conclusion = (Conclusion) iter.next();

        if (oLog.isDebugEnabled())
        {
          oLog.debug("clearing cached conclusion " + conclusion.getType() + "!" + conclusion.getName() + "!" + conclusion.getVersion() + " from memory because of change to dependency " + aDepKey);
        }

        // The set is cleared only after the iteration ends, so it is not modified while being
        // iterated.
        gConclusionCache.mConclusionsByKey.remove(conclusion);

        if (aDeleteFromDatabase)
          gConclusionCache.deleteConclusion(conclusion.getType(), conclusion.getName(), conclusion.getVersion());
      }

      dependentConclusions.clear();
    }
  }


  /**
   * Detects a database with no System-CachedConclusion class, then switches off database caching
   * and logs it. Any other DatabaseException gives false, and the caller rethrows it.
   */
  private static boolean missingSystemCachedConclusionClass(DatabaseException aException)
  {
    if ((aException instanceof BadClassDefinitionException))
    {
      String badClassName = ((BadClassDefinitionException) aException).getBadClassName();

      if ((badClassName != null) && (badClassName.equals("System-CachedConclusion")))
      {
        gCacheConclusionsInDatabase = false;

        oLog.infoForced("Conclusions will not be cached in database: class System-CachedConclusion does not exist.  If this system is not undergoing an upgrade, there may be a serious error.");

        return true;
      }
    }

    return false;
  }


  /**
   * Opens the System-CachedConclusion row keyed by type, name and version and unwraps the stored
   * conclusion, with property-info lookup disabled on the thread until the finally block. Returns
   * null when caching is off, no thread is bound, the row is missing, or the stored object cannot
   * be deserialized (that row is then deleted). Other database or read failures become
   * PRRuntimeException.
   */
  private Conclusion loadConclusion(String aType, String aName, String aVersion)
  {
    if (!gCacheConclusionsInDatabase)
      return null;

    PRThreadImpl thread = (PRThreadImpl) ThreadContainer.get();

    if (thread != null)
      thread.setPropertyInfoLookupEnabled(false);
    try
    {
      HashStringMap keys = new HashStringMap();
      keys.putString("pxObjClass", "System-CachedConclusion");
      keys.putString("pyConclusionType", aType);
      keys.putString("pyConclusionName", aName);
      keys.putString("pyConclusionVersion", aVersion);

      ClipboardPage instance = null;
      try
      {
        if (thread != null)
          instance = thread.getDatabase().open(keys, false);
      }
      catch (DatabaseException ex)
      {
        if (missingSystemCachedConclusionClass(ex))
        {
          return null;
        }

        throw new PRRuntimeException("caught DatabaseException while trying to open conclusion " + aType + "!" + aName + ": " + ex.getMessage());
      }

      ConclusionWrapper conclusionWrapper = null;
      if (instance != null)
      {
        try
        {
          conclusionWrapper = (ConclusionWrapper) instance.getObject("pyConclusionObject");
        }
        catch (JavaObjectSerializationException ex)
        {
          oLog.error("Caught JavaObjectSerializationException while deserializing conclusion wrapper for conclusion " + aType + "!" + aName + ".  Deleting cached conclusion.");

          // The delete runs with lookup still disabled; deleteConclusion turns lookup back on in
          // its own finally, and this method's finally does so again.
          deleteConclusion(aType, aName, aVersion);

          return null;
        }

      }

      Conclusion theConclusion = null;
      if (conclusionWrapper != null)
      {
        try
        {
          theConclusion = conclusionWrapper.getConclusion();
        }
        catch (IOException ex)
        {
          String message = "Caught IOException while loading conclusion " + aType + "!" + aName + ".";
          oLog.error(message, ex);
          throw new PRRuntimeException(message);
        }
      }

      if (oLog.isInfoEnabled())
      {
        if (theConclusion != null)
        {
          oLog.info("loaded conclusion " + aType + "!" + aName);
        }
        else if (thread != null)
        {
          oLog.info("persisted conclusion not found: " + aType + "!" + aName);
        }
      }

      // Marks it as stored so later get and getOrCreate calls do not try to write it again.
      if (theConclusion != null)
        theConclusion.setReflectedInDatabase();

      return theConclusion;
    }
    finally
    {
      if (thread != null)
        thread.setPropertyInfoLookupEnabled(true);
    }
  }

  /**
   * Writes directly, without the caching flag, update check and write-interval throttle that
   * saveConclusion applies.
   */
  public static void saveConclusionFromBean(Conclusion aConclusion)
  {
    gConclusionCache.writeConclusionToDatabase(aConclusion);
  }


  /**
   * Persists only when caching is on, a thread is bound, its database is not in the middle of an
   * update, and no write happened in the last DATABASE_WRITE_INTERVAL ms. A skipped conclusion
   * stays unreflected, so a later get or getOrCreate tries again.
   */
  private void saveConclusion(Conclusion aConclusion)
  {
    if (!gCacheConclusionsInDatabase)
      return;

    PRThreadImpl thread = (PRThreadImpl) ThreadContainer.get();
    if (thread != null)
    {
      // The cast requires the thread's database to be a DatabaseImpl.
      if (((DatabaseImpl) thread.getDatabase()).executingUpdate())
      {
        oLog.debug("skipping save of conclusion " + aConclusion.getType() + "!" + aConclusion.getName() + " because database is already in an execution.");

        return;
      }

      long currentTime = System.currentTimeMillis();
      if (currentTime - mTimeOfLastWriteToDatabase < DATABASE_WRITE_INTERVAL)
      {
        if (oLog.isDebugEnabled())
          oLog.debug("skipping save of conclusion " + aConclusion.getType() + "!" + aConclusion.getName() + " because there has been a save within the last " + DATABASE_WRITE_INTERVAL + " milliseconds.");

        return;
      }

      // Lookup goes off here, and writeConclusionToDatabase turns it back on in every path,
      // including when no wrapper is free.
      thread.setPropertyInfoLookupEnabled(false);

      writeConclusionToDatabase(aConclusion);
    }
    else if (oLog.isDebugEnabled())
      oLog.debug("could not save conclusion because no thread was present: " + aConclusion.getType() + "!" + aConclusion.getName());
  }


  /**
   * Wraps the conclusion in a pooled ConclusionWrapper on a new System-CachedConclusion page
   * stamped with the current time, then saves it. When ThreadInEtier.get() is true the save goes
   * through the Database delegate in its own transaction; otherwise it goes through the thread's
   * database. Only conclusions not yet reflected in the database are written, and only when a
   * thread is present.
   */
  private void writeConclusionToDatabase(Conclusion aConclusion)
  {
    PRThreadImpl thread = (PRThreadImpl) ThreadContainer.get();
    ConclusionWrapper wrapper = ConclusionWrapperPool.gInstance.acquire();

    // With an empty pool the save is skipped; lookup is turned back on here because the finally
    // block below is never reached.
    if (wrapper == null)
    {
      if (oLog.isDebugEnabled())
        oLog.debug("skipping save of conclusion " + aConclusion.getType() + "!" + aConclusion.getName() + " because there are no ConclusionWrapper objects availabe in the pool");

      if (thread != null)
        thread.setPropertyInfoLookupEnabled(true);
      return;
    }

    try
    {
      wrapper.setConclusion(aConclusion);

      ClipboardPage instance = ClipboardPageFactory.acquire();
      instance.putString("pxObjClass", "System-CachedConclusion");
      instance.putString("pyConclusionType", aConclusion.getType());
      instance.putString("pyConclusionName", aConclusion.getName());
      instance.putString("pyConclusionVersion", aConclusion.getVersion());
      instance.putString("pxCreateDateTime", PRDateTimeUtils.getInstance().getCurrentTimeStamp());
      instance.putObject("pyConclusionObject", wrapper);
      try
      {
        if ((thread != null) && (!aConclusion.isReflectedInDatabase()))
        {
          if (ThreadInEtier.get())
          {
            DatabaseBILocal databaseBean = (DatabaseBILocal) EtierEnvironment.getInstance().getDelegate("Database");
            databaseBean.saveInOwnTransaction(instance, false, false);
          } else
          {
            thread.getDatabase().save(instance, false, false);
          }
          aConclusion.setReflectedInDatabase();
          mTimeOfLastWriteToDatabase = System.currentTimeMillis();
          if (oLog.isDebugEnabled())
          {
            oLog.debug("saved conclusion " + aConclusion.getType() + "!" + aConclusion.getName());
          }
        }

      }
      catch (BadTableMappingException ex)
      {
        // A table-mapping failure still marks the conclusion as stored, so lookups stop retrying
        // it, and backs out the worst status of the current step.
        aConclusion.setReflectedInDatabase();

        ProcessingStatus stepStatus = thread.getStepStatus();
        if (stepStatus != null)
        {
          stepStatus.backoutWorst();
        }

        if (oLog.isDebugEnabled())
        {
          oLog.debug("skipping save because of BadTableMappingException for conclusion " + aConclusion.getType() + "!" + aConclusion.getName() + ": " + ex.getMessage());
        }

        return;
      }
      catch (DatabaseException ex)
      {
        // A missing class disables caching and returns quietly; other failures become
        // PRRuntimeException, and the finally block still resets the wrapper and returns it to the
        // pool.
        if (missingSystemCachedConclusionClass(ex))
        {
          return;
        }
        throw new PRRuntimeException("caught DatabaseException while trying to save conclusion " + aConclusion.getType() + "!" + aConclusion.getName() + ": " + ex.getMessage());
      }
    }
    finally
    {
      if (thread != null)
        thread.setPropertyInfoLookupEnabled(true);
      wrapper.reset();
      ConclusionWrapperPool.gInstance.release(wrapper);
    }
  }


  /**
   * Deletes the System-CachedConclusion row for the type, name and version with lookup off on the
   * thread; without a thread nothing is deleted and only a debug line is written. A missing class
   * disables caching, and other database errors become PRRuntimeException.
   */
  private void deleteConclusion(String aType, String aName, String aVersion)
  {
    if (!gCacheConclusionsInDatabase)
      return;

    PRThreadImpl thread = (PRThreadImpl) ThreadContainer.get();
    if (thread != null)
      thread.setPropertyInfoLookupEnabled(false);
    try
    {
      ClipboardPage instance = ClipboardPageFactory.acquire();
      instance.putString("pxObjClass", "System-CachedConclusion");
      instance.putString("pyConclusionType", aType);
      instance.putString("pyConclusionName", aName);
      instance.putString("pyConclusionVersion", aVersion);

      boolean didDelete = false;
      try
      {
        if (thread != null)
          didDelete = thread.getDatabase().delete(instance, false);
      }
      catch (DatabaseException ex)
      {
        if (missingSystemCachedConclusionClass(ex))
        {
          return;
        }

        throw new PRRuntimeException("caught DatabaseException while trying to open conclusion " + aType + "!" + aName + ": " + ex.getMessage());
      }

      if (oLog.isDebugEnabled())
      {
        if (thread == null)
          oLog.debug("could not delete conclusion because no thread was present: " + aType + "!" + aName);
        else
          oLog.debug("deleted conclusion (present=" + didDelete + "): " + aType + "!" + aName);
      }
    }
    finally
    {
      if (thread != null)
        thread.setPropertyInfoLookupEnabled(true);
    }
  }


  /**
   * Builds the key under which conclusions register a dependency. The applies-to form is
   * "$APPLIESTO:" + class + ":" + upper-cased pyClassName; for example Rule-Obj-Property with
   * pyClassName "Work-Item" gives "$APPLIESTO:Rule-Obj-Property:WORK-ITEM", and an empty
   * pyClassName gives null. The other form is class + ":" + the family name from InstanceName.
   */
  public static final String deriveDependencyKeyFromInstanceKeys(StringMap aKeys, boolean aAppliesToKey)
  {
    String objClass = aKeys.getString("pxObjClass");

    StringBuffer buf = StringBufferFactory.acquire(128);

    if (aAppliesToKey)
    {
      String appliesTo = aKeys.getString("pyClassName");

      if (appliesTo.length() == 0)
        return null;

      buf.append("$APPLIESTO:").append(objClass).append(':').append(StringUtils.toUpperCase(null, appliesTo));
    }
    else
    {
      ClassDefinitionImpl thisClass = ClassDefinitionImpl.getClass(objClass);
      String familyName = InstanceName.getFamilyName(thisClass, aKeys);
      buf.append(objClass).append(':').append(familyName);
    }

    return StringBufferFactory.exchangeForString(buf);
  }


  /**
   * Only Rule-Obj-FieldValue keys produce a key, built from the class and the upper-cased
   * pyFieldValue; for example "open" gives "Rule-Obj-FieldValue:OPEN". Other classes give null,
   * which dirtyDependents ignores.
   */
  public static final String deriveDependencyKeyForFieldValue(StringMap aKeys)
  {
    String objClass = aKeys.getString("pxObjClass");
    if (!objClass.equals("Rule-Obj-FieldValue"))
      return null;

    StringBuffer buf = StringBufferFactory.acquire(128);

    buf.append(objClass).append(':').append(StringUtils.toUpperCase(null, aKeys.getString("pyFieldValue")));

    return StringBufferFactory.exchangeForString(buf);
  }


  /**
   * Drops cached conclusions of the type (all types when null) from memory only, and returns the
   * count taken before locking; it returns 0 when the singleton or its key map has been removed.
   */
  public static int clearFromMemory(String aType)
  {
    int numCleared = 0;

    if (gConclusionCache == null)
      return numCleared;

    if (gConclusionCache.mConclusionsByKey == null)
      return numCleared;

    numCleared = gConclusionCache.mConclusionsByKey.size(aType);
    if (oLog.isDebugEnabled())
      oLog.debug("clearing " + numCleared + " cached conclusions from memory of type " + (aType == null ? "ALL" : aType));

    synchronized (gConclusionCache)
    {
      Iterator depIter = gConclusionCache.mConclusionsByDependency.values().iterator();
      // For one type, conclusions of that type are removed from every dependency set, which leaves
      // other types' entries and possibly empty sets; with no type, the whole map is cleared.
      if (aType != null)
      {

        Iterator concIter;
        while (depIter.hasNext())
        {
          for (concIter = ((HashSet) depIter.next()).iterator(); concIter.hasNext(); )
          {
            Conclusion conc = (Conclusion) concIter.next();
            if (conc.getType().equals(aType))
              concIter.remove();
          }
        }
      }
      else
      {
        gConclusionCache.mConclusionsByDependency.clear();
      }
      gConclusionCache.mConclusionsByKey.clear(aType);
    }

    return numCleared;
  }


  /**
   * Fills the page as a list query over System-CachedConclusion, adds a "like" condition on
   * pyConclusionType when a type is given, and runs it, so the rows land in the page's pxResults.
   * Returns 0 without querying when caching is off, and also when the class turns out to be
   * missing.
   */
  private static int listConclusions(ClipboardPage aListPage, String aType)
  {
    if (!gCacheConclusionsInDatabase)
      return 0;

    aListPage.putString("pxObjClass", "Code-Pega-List");
    aListPage.putString("pyObjClass", "System-CachedConclusion");
    aListPage.putString("pyMaxRecords", "0");
    if (aType != null)
    {
      ClipboardProperty conditionListProperty = aListPage.getProperty("pyCondition");
      ClipboardPage nameConditionPage = ClipboardPageFactory.acquire();
      nameConditionPage.putString("pxObjClass", "Embed-WhenConditions");
      nameConditionPage.putString("pyConditionFieldName", "pyConclusionType");
      nameConditionPage.putString("pyConditionOperation", "like");
      nameConditionPage.putString("pyConditionValue1", aType);
      conditionListProperty.add(nameConditionPage);
    }

    try
    {
      int resultCount = getDatabase().list(aListPage, false);
      return resultCount;
    } catch (DatabaseException ex) {

      if (missingSystemCachedConclusionClass(ex))
        return 0;

      throw new PRRuntimeException("caught db exception while listing conclusions: " + ex.getMessage());
    }

  }


  /**
   * A thread must be bound; with none, an error is logged and the following call on the null
   * thread throws NullPointerException.
   */
  private static Database getDatabase()
  {
    PRThread thread = ThreadContainer.get();
    if (thread == null)
      oLog.error("Method MUST be called from within an active requestor");

    return thread.getDatabase();
  }


  /**
   * Holding the singleton lock, lists the stored conclusions of the type, deletes each row, then
   * clears the same type from memory, and returns the number of rows listed. A failed delete ends
   * the loop with PRRuntimeException, and memory is then left as it was.
   */
  public static int clear(String aType)
  {
    int resultCount = 0;
    synchronized (gConclusionCache)
    {
      ClipboardPage listPage = ClipboardPageFactory.acquire();
      resultCount = listConclusions(listPage, aType);

      if (oLog.isDebugEnabled())
      {
        oLog.debug(new StringBuilder().append("clearing ").append(resultCount).append(" cached conclusions of type ").append(aType == null ? "ALL" : aType).append(" from database").toString());
      }

      if (resultCount > 0)
      {
        Iterator iter = listPage.getProperty("pxResults").iterator();
        while (iter.hasNext())
        {
          ClipboardProperty elemProp = (ClipboardProperty) iter.next();

          try
          {
            getDatabase().delete(elemProp.getPageValue(), false);
          }
          catch (DatabaseException ex)
          {
            throw new PRRuntimeException("caught db exception: " + ex.getMessage());
          }

        }

      }

      // clearFromMemory locks the same singleton again, which Java monitors allow because they are
      // reentrant.
      clearFromMemory(aType);
    }

    return resultCount;
  }

  /**
   * Keeps, for each type ID, a map from name to conclusion and a recency list whose head is the
   * most recently used entry and whose tail is the least. Every method synchronizes on this
   * object, separately from the singleton lock, and both structures are created on first use for
   * each type.
   */
  private class ConclusionsByKey
  {
    protected ConclusionsByKey()
    {
    }

    private HashMap[] mTypesMap = new HashMap[ConclusionCache.TOTAL_NUMBER_OF_CONCLUSION_TYPES];

    private LinkedList[] mMRULists = new LinkedList[ConclusionCache.TOTAL_NUMBER_OF_CONCLUSION_TYPES];


    /**
     * Stores the conclusion under its own type ID and name, replacing any earlier entry and taking
     * that entry out of the list. It then puts the new one at the head and stamps its access time,
     * so putting a second "Foo" property conclusion leaves one map entry and one list node.
     */
    synchronized void put(Conclusion aConclusion)
    {
      int nID = aConclusion.getTypeID();

      HashMap keysMap = mTypesMap[nID];

      if (keysMap == null)
      {
        keysMap = new HashMap();
        mTypesMap[nID] = keysMap;
      }

      Object existingConclusion = keysMap.put(aConclusion.getName(), aConclusion);

      LinkedList mruList = mMRULists[nID];
      if (mruList == null)
      {
        mruList = new LinkedList();
        mMRULists[nID] = mruList;
      }


      if (existingConclusion != null)
      {
        mruList.remove(existingConclusion);

        if (ConclusionCache.oLog.isDebugEnabled())
        {
          ConclusionCache.oLog.debug("existing implementation of conclusion " + aConclusion.getType() + "!" + aConclusion.getName() + " replaced during put.");
        }
      }

      mruList.addFirst(aConclusion);

      aConclusion.setLastAccessTime(System.currentTimeMillis());
    }


    /**
     * A hit moves the conclusion to the head of the list and refreshes its access time, which
     * keeps active entries away from age; a miss changes nothing.
     */
    synchronized Conclusion get(int aTypeID, String aName)
    {
      Conclusion conclusion = null;

      HashMap keysMap = mTypesMap[aTypeID];

      if (keysMap != null)
      {
        conclusion = (Conclusion) keysMap.get(aName);
      }

      if (conclusion != null)
      {
        LinkedList mruList = mMRULists[aTypeID];
        mruList.moveToHeadOfList(conclusion);

        conclusion.setLastAccessTime(System.currentTimeMillis());
      }

      return conclusion;
    }


    /**
     * Removes by the conclusion's name and unlinks that exact object from the list. Returns
     * whatever the map held under the name: null if nothing was there, or aConclusion itself when
     * the type has no map yet. The debug branches report when the map and the list disagree.
     */
    synchronized Conclusion remove(Conclusion aConclusion)
    {
      HashMap keysMap = mTypesMap[aConclusion.getTypeID()];
      Conclusion keysMapResult = aConclusion;

      if (keysMap != null)
      {
        keysMapResult = (Conclusion) keysMap.remove(aConclusion.getName());
      }


      LinkedList mruList = mMRULists[aConclusion.getTypeID()];
      boolean wasInMRU = (mruList != null) && mruList.remove(aConclusion);

      if (ConclusionCache.oLog.isDebugEnabled())
      {
        if ((keysMapResult == null) && (wasInMRU))
        {
          ConclusionCache.oLog.debug("conclusion " + aConclusion.getType() + "!" + aConclusion.getName() + " not found in key map but was in MRU.");
        }
        else if ((keysMapResult != null) && (!wasInMRU))
        {
          ConclusionCache.oLog.debug("conclusion " + aConclusion.getType() + "!" + aConclusion.getName() + " removed from key map but was not in MRU.");
        }

        if ((keysMapResult != null) && (keysMapResult != aConclusion))
        {
          ConclusionCache.oLog.debug("conclusion " + aConclusion.getType() + "!" + aConclusion.getName() + " removed from key map does not match original object.");
        }
      }

      return keysMapResult;
    }


    /**
     * null clears every type by dropping its structures, while a named type empties its map and
     * resets its list in place; an unknown name gives ID -1, an index out of range.
     */
    synchronized void clear(String aType)
    {
      if (aType == null)
      {
        for (int i = 0; i < mTypesMap.length; i++)
        {
          mTypesMap[i] = null;
          mMRULists[i] = null;
        }
      }
      else
      {
        int nID = ConclusionCache.getConclusionIDForName(aType);


        HashMap map = mTypesMap[nID];
        if (map != null)
        {
          map.clear();
        }

        LinkedList mruList = mMRULists[nID];
        if (mruList != null)
        {
          mruList.cleanForReuse();
        }

      }
    }


    /**
     * Prints the headline and details of each cached conclusion of the type, or of all types when
     * null, leaving the create-date column empty.
     */
    synchronized void dump(PrintWriter aWriter, String aType)
    {
      if (aType == null)
      {
        for (int i = 0; i < mTypesMap.length; i++)
        {
          HashMap map = mTypesMap[i];
          if (map == null)
            continue;

          Iterator nameIter = map.values().iterator();
          while (nameIter.hasNext())
          {
            Conclusion conclusion = (Conclusion) nameIter.next();
            ConclusionCache.dumpConclusionHeadline(conclusion, null, aWriter);
            conclusion.dump(aWriter);
          }
        }
      }
      else
      {
        int nID = ConclusionCache.getConclusionIDForName(aType);

        HashMap map = mTypesMap[nID];
        if (map != null)
        {
          Iterator nameIter = map.values().iterator();
          while (nameIter.hasNext())
          {
            Conclusion conclusion = (Conclusion) nameIter.next();
            ConclusionCache.dumpConclusionHeadline(conclusion, null, aWriter);
            conclusion.dump(aWriter);
          }
        }
      }
    }


    /**
     * Counts the entries in the type's map, or in all maps when null; a type with no map counts as
     * 0.
     */
    synchronized int size(String aType)
    {
      int numInstances = 0;

      if (aType == null)
      {
        for (int i = 0; i < mTypesMap.length; i++)
        {
          HashMap map = mTypesMap[i];

          if (map != null)
            numInstances += map.size();
        }
      }
      else
      {
        int nID = ConclusionCache.getConclusionIDForName(aType);

        HashMap map = mTypesMap[nID];

        if (map != null) {
          numInstances = map.size();
        }
      }
      return numInstances;
    }

    /**
     * Returns the tail of the recency list, or null when the type has no list or the list is
     * empty.
     */
    synchronized Conclusion getLeastRecentlyUsed(int aTypeID)
    {
      Conclusion conclusion = null;
      LinkedList mruList = mMRULists[aTypeID];

      if ((mruList != null) && (mruList.size() > 0))
      {
        conclusion = (Conclusion) mruList.getLast();
      }

      return conclusion;
    }
  }

  /**
   * Wraps a ClassNotFoundException in NoClassDefFoundError, keeping only its message.
   */
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Size of every per-type array; the four IDs below must stay within 0..3 and match
   * getConclusionIDForName and the constructor's slots. They are compile-time constants, so their
   * values are already in place when the static singleton at the top is built.
   */
  public static final int TOTAL_NUMBER_OF_CONCLUSION_TYPES = 4;

  public static final int PROPERTY_INFO = 0;

  public static final int PROPERTY_ALIAS = 1;

  public static final int CLASS_INFO = 2;

  public static final int FIELD_VALUE = 3;
  /**
   * Set by the logger's initializer through classForName; the field has no initializer of its own,
   * so it keeps that value.
   */
  static Class conclusionCacheClass;
}
