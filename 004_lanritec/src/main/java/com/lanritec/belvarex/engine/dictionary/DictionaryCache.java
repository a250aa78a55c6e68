/*
 * Keeps process-wide caches for the data dictionary behind one singleton. It holds synchronized
 * copies of property definition pages keyed by instance key, an index from property name to those
 * keys for eviction, and shared PropertyInfoImpl objects looked up by entry code. Definitions are
 * loaded from the thread's database on first request, trimmed, copied into a synchronized page and
 * stored; the noteChange methods drop them so the next request reloads. Conclusion lookups,
 * clearing and dumping go to ConclusionCache under the type names Property, Property Alias, Class
 * and FieldValue. The singleton is built at class load, and pzRemoveSelf and pzInitializeSelf tear
 * it down and rebuild it.
 */
package com.lanritec.belvarex.engine.dictionary;

import com.lanritec.belvarex.authorization.Authorization;
import com.lanritec.belvarex.engine.clipboard.ClipboardObject;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.generator.RuleDependencyInformation;
import com.lanritec.belvarex.priv.IRegisteredInstance;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ShutdownHandlerRegistry;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.web.ProcessingValve;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.collections.StringPool;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/*********************************************************************/
public class DictionaryCache implements IRegisteredInstance {

  public static final String COPYRIGHT = "Copyright (c) 2006  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: DictionaryCache.java,v 1.44 2007/04/20 13:44:18 devuser Exp $");
 
  /* default log */
  private static final LogHelper oLog = new LogHelper(DictionaryCache.class);

  /**
   * Singleton that every static method dereferences; pzRemoveSelf sets it to null and
   * pzInitializeSelf replaces it, so it must be set again before any static method runs.
   */
  private static DictionaryCache gInstance = new DictionaryCache();

  /**
   * Instance key -> synchronized ClipboardPage copy of the property definition. Its monitor also
   * guards mPropertyDefinitionMapByName.
   */
  private Map mPropertyDefinitionMapByKey;
  /**
   * pyPropertyName -> HashSet of instance keys cached under that name, so noteChange on a page can
   * evict every key that shares the name.
   */
  private Map mPropertyDefinitionMapByName;
  /** indexed by mode, type and modifier **/
  private PropertyInfoContainer mInfoMap[][][];
  /**
   * Number of PropertyInfoImpl objects placed into mInfoMap containers; incremented under the
   * mInfoMap lock.
   */
  private int mPropertyInfoImplCount;

  /**
   * When true, definition pages are trimmed and rebuilt from their stream form before caching; the
   * constructor sets it to true.
   */
  private boolean mShrinkPagesInCache;

  /* default property info */
  private static PropertyInfoImpl gDefaultPropertyInfo = new PropertyInfoImpl("??N");

  private final ProcessingValve mConclusionValve = new ProcessingValve();





/*********************************************************************/
  public final void pzShutdown() {
    // Clears cached definitions and the in-memory conclusions; persisted conclusions are kept,
    // unlike with clearConclusions.
    clear();
  }

/*********************************************************************/
  public final void pzRemoveSelf() {
    // Empties the name index and drops the info table, the default info and the singleton
    // reference.
    mPropertyDefinitionMapByName.clear();
    mInfoMap = null;
    gDefaultPropertyInfo = null;
    gInstance = null;
  }

/*********************************************************************/
  public static void pzInitializeSelf() {
    // Rebuilds the singleton and the shared default info; the new constructor registers the new
    // instance with the shutdown registry again.
    gInstance = new DictionaryCache(); 
    gDefaultPropertyInfo = new PropertyInfoImpl("??N");
  }

/*********************************************************************/
// private constructor
  private DictionaryCache() {
    mPropertyDefinitionMapByKey  = new HashMap();
    mPropertyDefinitionMapByName = new HashMap();
    // One container slot for each index triple returned by PropertyInfoBase.getModeIndex,
    // getTypeIndex and getModifierIndex; those indexes must stay within these bounds.
    mInfoMap = new PropertyInfoContainer [15][23][4];

    mPropertyInfoImplCount = 0;
    // Each construction registers again, including the one made in pzInitializeSelf.
    ShutdownHandlerRegistry.registerSingleton(this);

    // shrink pages in cache to reduce memory footprint
    mShrinkPagesInCache = true;
  }
  
/*********************************************************************/
  public static PropertyInfoImpl getDefaultPropertyInfo() {
    // Null after pzRemoveSelf until pzInitializeSelf runs.
    return gDefaultPropertyInfo;
  }


/*********************************************************************/
  static ClipboardPage getPropertyDefinitionByKey(String aInsKey, ClipboardPage aPropDef) {
    // On a hit this returns the cached synchronized page. On a miss it uses aPropDef if given,
    // else opens the key from the thread's database, fills in an empty entry code, trims the page,
    // copies it into a synchronized page and records it in both maps. The whole miss path runs
    // inside the by-key map lock, so concurrent callers wait and a key is loaded once until it is
    // evicted.
    ClipboardPage synchedDef = null;

    synchronized (gInstance.mPropertyDefinitionMapByKey) {
      synchedDef = (ClipboardPage)gInstance.mPropertyDefinitionMapByKey.get(aInsKey);
      if( synchedDef == null ) {
        if (aPropDef == null) {
          try {
            aPropDef = ThreadContainer.get().getDatabase().open(aInsKey, false); 
          } catch (DatabaseException ex) {
            // Only the key reaches the message; the DatabaseException is not attached as the
            // cause.
            throw new PRRuntimeException("caught database exception during property definition lookup for " + aInsKey); 
          }
          if (aPropDef == null) {
            throw new PRRuntimeException("property definition open failed for " + aInsKey);
          }
        }

        // check if the entry code needs transformation
        String entryCode = aPropDef.getString("pzEntryCode");
        // An empty entry code is computed onto the source page before copying, so cached
        // definitions carry one.
        if (entryCode.length() == 0) {
          // convert to entry code
          ClassInfoImpl.setEntryCodeWithoutSideEffects(aPropDef); 
        }

        // get synchronized copy
        synchedDef = ClipboardPageFactory.acquireSynchronized((ClipboardObject)aPropDef);

        // The thread is needed to switch off property info lookups, auto-chaining and inference
        // while the page is trimmed and copied.
        PRThreadImpl thread = (PRThreadImpl) ThreadContainer.get();
        if (thread == null) {
          throw new PRRuntimeException("no active thread during PropertyInfoConclusion construction");
        }

        // Turn OFF PropertyInfoConclusion lookups - we don't want to create one now! 
        thread.setPropertyInfoLookupEnabled(false);
        // The nested try/finally blocks restore each thread setting in reverse order even if
        // trimming or replace throws. Auto-chaining and inference go back to their saved values,
        // but lookups are always turned back on.
        try {
          boolean previousAutoChainSetting = false;
          previousAutoChainSetting = thread.getDisableAutoChaining();
          thread.setDisableAutoChaining(true);
          try {
            boolean previousInfEngineEnabled = thread.getInferenceEngineEnabled();
            thread.setInferenceEngineEnabled(false);
            try {
              // trim before adopting into cache - reduces footprint
              if (gInstance.mShrinkPagesInCache) {
                // Trimming: these two properties are removed and the page pruned, then the page
                // adopts its own stream form. If streaming fails, the error is logged and the
                // pruned page is cached as it is.
                aPropDef.remove("pyPagesAndClasses");
                aPropDef.remove("pxRuleReferences");

                ((ClipboardPageAPI)aPropDef).prune();
                try { 
                  byte[] stream = ((ClipboardPageAPI)aPropDef).getStreamForm(); 
                  ((ClipboardPageAPI)aPropDef).adoptStreamForm(stream);
                } catch (InvalidStreamError e) { 
                  oLog.error("Unable to create/adopt stream of trimmed page", e);
                }
              }

              // replace previous page's contents with new content
              synchedDef.replace(aPropDef);
            } catch (PRRuntimeException prre) {
              // Logs the key and rethrows, so no map entry is made for this key; other exception
              // types pass through without this log line.
              oLog.error("Error reading property definition for: " + aInsKey);
              throw prre;
            } finally {
              // turn on inference engine
              thread.setInferenceEngineEnabled(previousInfEngineEnabled);      
            }
          } finally {
            // turn back on autochaining
            thread.setDisableAutoChaining(previousAutoChainSetting);
          }
        } 
        finally {
          // Turn back ON property info lookups      
          thread.setPropertyInfoLookupEnabled(true);      
        }
        // Stored only after replace succeeds. The key joins the name index under the source page's
        // pyPropertyName; the HashSet keeps repeated loads of one key from adding duplicates.
        gInstance.mPropertyDefinitionMapByKey.put(aInsKey, synchedDef);
        String propName = aPropDef.getString("pyPropertyName");
        HashSet keysOfPropsWithThisName;
        keysOfPropsWithThisName = (HashSet) gInstance.mPropertyDefinitionMapByName.get(propName);
        if (keysOfPropsWithThisName == null) {
          keysOfPropsWithThisName = new HashSet();
          gInstance.mPropertyDefinitionMapByName.put(propName, keysOfPropsWithThisName);
        }
        keysOfPropsWithThisName.add(aInsKey);
      }
    }
    return synchedDef;
  }

/*********************************************************************/
  static PropertyInfoConclusion getPropertyInfoConclusion(String aPropertyName) {
    // Returns null while the thread has lookups disabled, which getPropertyDefinitionByKey does
    // during a load, so no conclusion is built while a definition is being cached. With no thread,
    // the lookup goes ahead.
    PRThreadImpl thread = (PRThreadImpl) ThreadContainer.get();

    // If we're currently constructing another PropertyInfoConclusion, turn off lookups
    if (thread != null) {
      if (!thread.getPropertyInfoLookupEnabled()) {
        return null;
      }
    }
    
    // extract first component of reference
    aPropertyName = PropertyReference.getFirstProperty(aPropertyName);

    // Just in case the first step in the chain had an "(", leaving us with zero-length name
    if (aPropertyName.length() == 0) {
      return null;
    }

    // Uppercasing makes names that differ only in case share one cache entry; "pyLabel" and
    // "PYLABEL" both become the key "PYLABEL".
    aPropertyName = StringUtils.toUpperCase(null, aPropertyName);
    return (PropertyInfoConclusion)ConclusionCache.getOrCreate(0, aPropertyName, "9");
  }


/*********************************************************************/
  static PropertyAliasInfoConclusion getPropertyAliasInfoConclusion(String aPropertyName) {
    // Uppercased as in getPropertyInfoConclusion, but this ignores the thread's lookup flag and
    // does not cut the name down to its first property.
    aPropertyName = StringUtils.toUpperCase(null, aPropertyName);
    return (PropertyAliasInfoConclusion)ConclusionCache.getOrCreate(PropertyAliasInfoConclusion.sTypeID, aPropertyName, PropertyAliasInfoConclusion.sVersion);
  }



/*********************************************************************/
  public static String getLocalizedValue(String aClassName, String aFieldName, 
    String aFieldValue, RuleDependencyInformation aDepInfo) {
    // Class and field names are required and throw when blank; an empty field value is not an
    // error and yields null.
    if (aClassName == null || aClassName.length() == 0) {
      throw new InvalidParameterException("aClassName", "DictionaryCache", "getLocalizedValue", "cannot be null or blank");
    }

    if (aFieldName == null || aFieldName.length() == 0) {
      throw new InvalidParameterException("aFieldName", "DictionaryCache", "getLocalizedValue", "cannot be null or blank");
    }

    if (aFieldValue == null || aFieldValue.length() == 0) {
      return null;
    }

    String localizedValue = null;

    // Get the field value conclusion for this field value
    FieldValueConclusion conclusion = FieldValueConclusion.getFieldValueConclusion(aFieldValue);

    // Any missing link in the chain (conclusion, thread, requestor, authorization) yields null
    // rather than an exception; the requestor's rule sets are passed on to the conclusion.
    if (conclusion != null) {
      PRThread thread = ThreadContainer.get();
      if (thread != null) {
        PRRequestorImpl requestor = (PRRequestorImpl)thread.getRequestor();
        if (requestor != null) {
          Authorization authorization = requestor.getAuthorization();
          if (authorization != null) {
            localizedValue = conclusion.getLocalizedValue(aClassName, aFieldName, 
              authorization.getRuleSets(), aDepInfo);
          }
        }
      }
    }

    return localizedValue;
  }


/*********************************************************************/
  public static void noteChange(String aInsKey) {
    // Evicts one key from the by-key map; the key stays in its name set, and a later eviction by
    // name then finds nothing to remove for it.
    synchronized (gInstance.mPropertyDefinitionMapByKey) {
      gInstance.mPropertyDefinitionMapByKey.remove(aInsKey);
    }
  }


/*********************************************************************/
  public static void noteChange(ClipboardPage aInstance) {
    // check if this is a property definition
    String instanceClass = aInstance.getClassName();
    // Only Rule-Obj-Property pages trigger eviction. Every cached key recorded under the page's
    // property name is removed, not just this page's key, and the name set is emptied but kept in
    // the index.
    if (instanceClass.equals("Rule-Obj-Property")) {
      String propName = aInstance.getString("pyPropertyName");
      if (oLog.isDebugEnabled()) {
        oLog.debug("noting change to Rule-Obj-Property: " + propName);
      }
      synchronized (gInstance.mPropertyDefinitionMapByKey) {
        HashSet keysOfPropsWithThisName;
        keysOfPropsWithThisName = (HashSet) gInstance.mPropertyDefinitionMapByName.get(propName);
        if (keysOfPropsWithThisName != null && keysOfPropsWithThisName.size() > 0) {
          Iterator iter = keysOfPropsWithThisName.iterator();
          while (iter.hasNext()) {
            String insKey = (String)iter.next();
            gInstance.mPropertyDefinitionMapByKey.remove(insKey);
          }
          keysOfPropsWithThisName.clear();
        }
      }
    }
  }

/*********************************************************************/
  public static void clear() {
    // clear property definition map
    clearPropertyDefinitions();

    // Definitions are cleared first, then conclusions held in memory; persisted conclusions
    // remain.
    clearConclusionsFromMemory(); 
  }


/*********************************************************************/
  public static int clearConclusions() {
    // Sums the counts over the four conclusion types, cleared from disk and memory; 10 Property
    // plus 3 Class conclusions returns 13.
    int numCleared = 0;
    numCleared += ConclusionCache.clear("Property");
    numCleared += ConclusionCache.clear("Property Alias");
    numCleared += ConclusionCache.clear("Class");
    numCleared += ConclusionCache.clear("FieldValue");
    oLog.infoForced("Cleared " + numCleared + " cached dictionary conclusions from disk and memory."); 
    return numCleared;
  }

/*********************************************************************/
  public static int clearConclusionsFromMemory() {
    // Same four types as clearConclusions, but only the copies in memory are removed.
    int numCleared = 0;
    numCleared += ConclusionCache.clearFromMemory("Property");
    numCleared += ConclusionCache.clearFromMemory("Property Alias");
    numCleared += ConclusionCache.clearFromMemory("Class");
    numCleared += ConclusionCache.clearFromMemory("FieldValue");
    oLog.infoForced("Cleared " + numCleared + " cached dictionary conclusions from memory.");
    return numCleared;
  }


/*********************************************************************/
  public static int clearPropertyDefinitions() {
    int numCleared = 0;
    synchronized (gInstance.mPropertyDefinitionMapByKey) {
      // The size is read inside the lock, so the count matches what clear removes. The name index
      // is left as it is.
      numCleared = gInstance.mPropertyDefinitionMapByKey.size();
      gInstance.mPropertyDefinitionMapByKey.clear();
    }
    oLog.infoForced("Cleared " + numCleared + " cached property definitions.");
    return numCleared;
  }

/*********************************************************************/
  public static int getNumberOfCachedPropertyDefinitions() {
    int size;
    synchronized (gInstance.mPropertyDefinitionMapByKey) {
      size = gInstance.mPropertyDefinitionMapByKey.size();
    }
    return size;
  }
  
  public static int getNumberOfStaticPropertyInfos() {
	  // Read without the mInfoMap lock that guards its increments.
	  return gInstance.mPropertyInfoImplCount;
  }

/*********************************************************************/
  public static int dumpCachedPropertyDefinitions(PrintWriter aDestination) {
    // Writes a count line, a CSV header, then one pzInsKey,pzEntryCode row per cached page, all
    // under the map lock so the count and the rows agree; returns the count.
    aDestination.print("Rule-Obj-Property Instances in memory: ");
    int numDefs = 0;
    synchronized (gInstance.mPropertyDefinitionMapByKey) {
      numDefs = gInstance.mPropertyDefinitionMapByKey.size(); 
      aDestination.print(numDefs);
      aDestination.print("\n");
      aDestination.print("Instance Key,Entry Code\n");
      Iterator iter = gInstance.mPropertyDefinitionMapByKey.values().iterator();
      while (iter.hasNext()) {
        ClipboardPage instance = (ClipboardPage)iter.next();
        aDestination.print(instance.getString("pzInsKey")); 
        aDestination.print(",");
        aDestination.print(instance.getString("pzEntryCode"));
        aDestination.print("\n");
      }
    }
    return numDefs;
  }


/*********************************************************************/
  public static int dumpCachedConclusionsFromMemory(PrintWriter aWriter) {
    // Dumps the four conclusion types separated by line breaks and returns the sum of the counts
    // that ConclusionCache reports.
    int numDefs = 0;
    numDefs += ConclusionCache.dumpFromMemory(aWriter, "Property");
    aWriter.print("\n");
    numDefs += ConclusionCache.dumpFromMemory(aWriter, "Property Alias");
    aWriter.print("\n");
    numDefs += ConclusionCache.dumpFromMemory(aWriter, "Class");
    aWriter.print("\n");
    numDefs += ConclusionCache.dumpFromMemory(aWriter, "FieldValue");
    return numDefs; 
  } 

/*********************************************************************/
  public static int dumpCachedConclusionsFromDatabase(PrintWriter aWriter) {
    // Same layout as dumpCachedConclusionsFromMemory but reads the persisted conclusions.
    int numDefs = 0;
    numDefs += ConclusionCache.dumpFromDatabase(aWriter, "Property");
    aWriter.print("\n");
    numDefs += ConclusionCache.dumpFromDatabase(aWriter, "Property Alias");
    aWriter.print("\n");
    numDefs += ConclusionCache.dumpFromDatabase(aWriter, "Class");
    aWriter.print("\n");
    numDefs += ConclusionCache.dumpFromDatabase(aWriter, "FieldValue");
    return numDefs;
   }




/*********************************************************************/
/**
  Get the PropertyInfo for a named entry code 
*/
  public static PropertyInfoImpl getPropertyInfo(String aEntryCode) {
    // Null or empty codes map to the shared default info. A code of exactly three characters gives
    // mode, type and modifier with no detail; a longer code also passes a detail string that
    // StringPool.add builds from the code at offset 3.
    if (aEntryCode == null || aEntryCode.length() < 1) {
      return getDefaultPropertyInfo();
    } else if (aEntryCode.length()==3) {
      return getPropertyInfo(aEntryCode.charAt(0),aEntryCode.charAt(1),aEntryCode.charAt(2), null);
    } else {
      return getPropertyInfo(aEntryCode.charAt(0),aEntryCode.charAt(1),aEntryCode.charAt(2), StringPool.add(aEntryCode, 3));
    }
  }


/*********************************************************************/
/**
  Get the PropertyInfoImpl for the indicated values, creating and caching
  a new one if necessary.

  @param aMode the property mode
  @param aType the property type
  @param aModifier the property interpretation modifier
  @param aDetail entry code details
  @return The static PropertyInfoImpl.
*/
  static PropertyInfoImpl getPropertyInfo(char aMode, char aType, char aModifier, String aDetail) {





    PropertyInfoContainer picEntry = null;
    PropertyInfoImpl piiData = null;

    // A lowercase type character marks table edit and chooses which part of the selected container
    // is used.
    int nModeIndex = PropertyInfoBase.getModeIndex(aMode);
    int nTypeIndex = PropertyInfoBase.getTypeIndex(aType);
    int nModifierIndex = PropertyInfoBase.getModifierIndex(aModifier);

    boolean hasTableEdit = Character.isLowerCase(aType); // - it's a table-edit

    // Lookup and creation happen under one lock, so each combination of mode, type, modifier,
    // detail and table edit gets one shared PropertyInfoImpl.
    synchronized (gInstance.mInfoMap) {
      picEntry = gInstance.mInfoMap[nModeIndex][nTypeIndex][nModifierIndex];
      if (picEntry == null) {
        // none at all for this mode,type,modifier combination - create it
        picEntry = gInstance.new PropertyInfoContainer();
        gInstance.mInfoMap[nModeIndex][nTypeIndex][nModifierIndex] = picEntry;
      }

      // see if an entry for this specific key is available.
      boolean addedPropInfo = false;
      // Without detail, one instance per table-edit flag is held directly in the container; with
      // detail, instances live in per-flag maps keyed by detail.
      if (aDetail == null) {
        if (hasTableEdit) {
          if (picEntry.mWithTableEdit == null) {
            // set and keep with container
            piiData = new PropertyInfoImpl(generateInfoKey(aMode, aType, aModifier, aDetail));
            picEntry.mWithTableEdit = piiData;
            addedPropInfo = true;
          } else {
            piiData = (PropertyInfoImpl) picEntry.mWithTableEdit;
          }
        } else {
          if (picEntry.mDefault == null) {
            String key = generateInfoKey(aMode, aType, aModifier, aDetail);
            // A combination whose key equals the key the default info was built with reuses
            // gDefaultPropertyInfo instead of creating an equal object.
            if (key.equals("??N")) {
              picEntry.mDefault = gDefaultPropertyInfo;
            } else {
              picEntry.mDefault = new PropertyInfoImpl(key);
            }
            addedPropInfo = true;
          }
          piiData = picEntry.mDefault;
        }
      } else {
        // detail loading
        if (hasTableEdit) {
          // A newly created map is empty, so piiData stays null and the block below creates the
          // entry.
          if (picEntry.mQualifiedWithTableEdit == null) {
            // allocate map and add it in
            picEntry.mQualifiedWithTableEdit = new HashMap();
          } else {
            // maybe already have one in there
            piiData = (PropertyInfoImpl) picEntry.mQualifiedWithTableEdit.get(aDetail);
          }

          // Inserts use piiData.getDetail() as the key while lookups use aDetail, so later hits
          // depend on getDetail returning the same string as aDetail.
          if (piiData == null) {
            // we'll be the first one using this entry code!
            piiData = new PropertyInfoImpl(generateInfoKey(aMode, aType, aModifier, aDetail));

            // add new one into the map (keyed by its detail)
            picEntry.mQualifiedWithTableEdit.put(piiData.getDetail(), piiData); 
            addedPropInfo = true;
          }
        } else {
          // entry without table edit
          if (picEntry.mQualifiedWithoutTableEdit == null) {
            // maybe allocate
            picEntry.mQualifiedWithoutTableEdit = new HashMap();
          } else {
            // check if we've got it
            piiData = (PropertyInfoImpl) picEntry.mQualifiedWithoutTableEdit.get(aDetail);
          }

          if (piiData == null) {
            // allocate new one
            piiData = new PropertyInfoImpl(generateInfoKey(aMode, aType, aModifier, aDetail));

            // add new one into the map (keyed by its detail)
            picEntry.mQualifiedWithoutTableEdit.put(piiData.getDetail(),piiData); 
            addedPropInfo = true;
          }
        }
      }
      // Counts only newly placed infos, including a container that takes the shared default.
      if (addedPropInfo) gInstance.mPropertyInfoImplCount++;
    } // synchronized

    // well, we should have one by now.
    return piiData;
  }


/*********************************************************************/
  /**
  Builds the entry-code key from mode, type, modifier and the optional detail.
  */
  private static String generateInfoKey(char aMode, char aType, char aModifier, String aDetail) {
    // Concatenates mode, type, modifier and detail: 'A', 'B', 'C' with detail "xy" gives "ABCxy",
    // and a null detail gives "ABC". exchangeForString turns the acquired buffer into the result.
    StringBuffer sbKey = StringBufferFactory.acquire(128);

    sbKey.append(aMode);
    sbKey.append(aType);
    sbKey.append(aModifier);

    if (aDetail != null) {
      sbKey.append(aDetail);
    }

    return StringBufferFactory.exchangeForString(sbKey);
  }

/*********************************************************************/
  static ClassInfoConclusion getClassInfoConclusion(String aClassName) {
    // An empty class name gives null; unlike property lookups, the name is not uppercased.
    if (aClassName.length() == 0)
      return null;
    return (ClassInfoConclusion)ConclusionCache.getOrCreate(2, aClassName, "2");
  }


/*********************************************************************/
  private class PropertyInfoContainer {
    /**
     * mDefault serves no detail without table edit and mWithTableEdit serves no detail with a
     * lowercase type; the two maps hold detail-qualified infos. getPropertyInfo reads and writes
     * all four fields under the mInfoMap lock.
     */
    PropertyInfoImpl mDefault = null;
    PropertyInfoImpl mWithTableEdit = null;
    HashMap mQualifiedWithoutTableEdit = null; // detail -> PropertyInfoImpl
    HashMap mQualifiedWithTableEdit = null; // detail -> PropertyInfoImpl


    protected PropertyInfoContainer() {
    }
  }
}
