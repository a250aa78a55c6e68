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

//----------------------------------------------------------------------
/**
 * Caches property definitions, property info instances and dictionary
 * conclusions.
 *
 */
//----------------------------------------------------------------------
public class DictionaryCache implements IRegisteredInstance
{
  //--------------------------------------------------------------------
  /**
   * Static constants
   *
   */
  //--------------------------------------------------------------------
  public static final String COPYRIGHT = "Copyright (c) 2006  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: DictionaryCache.java,v 1.42 2006/06/13 20:53:08 devuser Exp $");

  //--------------------------------------------------------------------
  /**
   * Properties
   *
   */
  //--------------------------------------------------------------------

  private static final LogHelper oLog = new LogHelper(DictionaryCache.class);

  private static DictionaryCache gInstance = new DictionaryCache();

  //--------------------------------------------------------------------
  /**
   * Property definition cache: maintained via HashMaps
   *
   */
  //--------------------------------------------------------------------

  // keyed first by Rule key, value is a synchronized ClipboardPage
  private Map mPropertyDefinitionMapByKey = new HashMap();

  // keyed first by property name, values are HashSets of rule keys for the definitions with that name
  private Map mPropertyDefinitionMapByName = new HashMap();

  //--------------------------------------------------------------------
  /**
   * Property info cache: maintained via container instances held in
   * a fixed three-dimensional array.
   *
   */
  //--------------------------------------------------------------------

  // This fixed three-tier structure is indexed by mode, type and modifier.
  private PropertyInfoContainer mInfoMap[][][] = new PropertyInfoContainer[15][21][4];

  // maintained for informational purposes only
  private int mPropertyInfoImplCount = 0;

  // if true, property definition pages are pruned in memory before caching
  private boolean mShrinkPagesInCache = true;

  //--------------------------------------------------------------------
  /**
   * The "not found" property info instance for undefined property definitions
   *
   */
  //--------------------------------------------------------------------
  private static PropertyInfoImpl gDefaultPropertyInfo = new PropertyInfoImpl("??N");

  //--------------------------------------------------------------------
  /**
   * Get the "not found" PropertyInfo instance for undefined properties.
   *
   * @return PropertyInfoImpl instance
   */
  //--------------------------------------------------------------------
  public static PropertyInfoImpl getDefaultPropertyInfo()
  {
    return gDefaultPropertyInfo;
  }

  //--------------------------------------------------------------------
  /**
   * Get the property definition for a specification.
   *
   * @param aInsKey property definition key
   * @param aPropDef possibly null instance that matches a non-null aInsKey
   * @return ClipboardPage instance
   */
  //--------------------------------------------------------------------
  static ClipboardPage getPropertyDefinitionByKey(String aInsKey, ClipboardPage aPropDef)
  {
    ClipboardPage synchedDef = null;

    // One lock, the key map's monitor, guards both the key map and the name map.
    // noteChange(ClipboardPage) takes the same lock before it reads the name map, so any new code
    // that touches either map must hold this monitor.
    synchronized(gInstance.mPropertyDefinitionMapByKey)
    {
      synchedDef = (ClipboardPage)gInstance.mPropertyDefinitionMapByKey.get(aInsKey);

      if(synchedDef == null)
      {
        if(aPropDef == null)
        {
          try
          {
            aPropDef = ThreadContainer.get().getDatabase().open(aInsKey, false);
          }
          catch(DatabaseException ex)
          {
            throw new PRRuntimeException("caught database exception during property definition lookup for " + aInsKey);
          }

          if(aPropDef == null)
          {
            throw new PRRuntimeException("property definition open failed for " + aInsKey);
          }
        }

        // A definition whose entry code is empty has one set here before it is wrapped. This way,
        // every cached page carries an entry code, which dumpCachedPropertyDefinitions prints.
        String entryCode = aPropDef.getString("pzEntryCode");

        if(entryCode.length() == 0)
          ClassInfoImpl.setEntryCodeWithoutSideEffects(aPropDef);

        // The synchronized wrapper is acquired first and only filled at the replace call below.
        // The page returned to callers and stored in the map is this wrapper, not aPropDef.
        synchedDef = ClipboardPageFactory.acquireSynchronized((ClipboardObject)aPropDef);

        PRThreadImpl thread = (PRThreadImpl)ThreadContainer.get();

        if(thread == null)
          throw new PRRuntimeException("no active thread during PropertyInfoConclusion construction");

        //
        // don't try to resolve any property info while in the middle of
        // querying for it
        //
        thread.setPropertyInfoLookupEnabled(false);

        try
        {
          //
          // disable auto-chaining while the definition is processed
          //
          boolean previousAutoChainSetting = false;
          // The three thread settings are saved and restored in reverse order by nested finally
          // blocks. Each one is therefore restored even if a later step throws. The lookup flag is
          // set to true on the way out, not back to a saved value.
          previousAutoChainSetting = thread.getDisableAutoChaining();
          thread.setDisableAutoChaining(true);

          try
          {
            //
            // disable the inference engine while the definition is pruned and copied
            //
            boolean previousInfEngineEnabled = thread.getInferenceEngineEnabled();
            thread.setInferenceEngineEnabled(false);

            try
            {
              // shrink the page and adopt its stream form
              if(gInstance.mShrinkPagesInCache)
              {
                // These two properties are removed before prune and before the stream round trip,
                // so they never reach the cached copy. If the stream step fails, the error is only
                // logged, and the pruned page is still cached.
                aPropDef.remove("pyPagesAndClasses");
                aPropDef.remove("pxRuleReferences");
                ((ClipboardPageAPI) aPropDef).prune();
                try
                {
                  byte [] stream = ((ClipboardPageAPI) aPropDef).getStreamForm();
                  ((ClipboardPageAPI) aPropDef).adoptStreamForm(stream);
                }
                catch(InvalidStreamError e)
                {
                  oLog.error("Unable to create/adopt stream of trimmed page", e);
                }
              }

              synchedDef.replace(aPropDef);
            }
            catch(PRRuntimeException prre)
            {
              oLog.error("Error reading property definition for: " + aInsKey);
              throw prre;
            }
            finally
            {
              thread.setInferenceEngineEnabled(previousInfEngineEnabled);
            }
          }
          finally
          {
            thread.setDisableAutoChaining(previousAutoChainSetting);
          }
        }
        finally
        {
          thread.setPropertyInfoLookupEnabled(true);
        }

        // The definition is cached only after pruning and the copy into the synchronized page have
        // finished. If a PRRuntimeException comes out of that work, nothing is stored, and the
        // next call opens the page again.
        gInstance.mPropertyDefinitionMapByKey.put(aInsKey, synchedDef);

        // update the name-to-key mapping

        String propName = aPropDef.getString("pyPropertyName");

        // The name set gains a key each time a definition is loaded. noteChange(String) removes
        // only the key map entry, so the key stays listed here until a change is noted by name.
        HashSet keysOfPropsWithThisName = (HashSet)gInstance.mPropertyDefinitionMapByName.get(propName);

        if(keysOfPropsWithThisName == null)
        {
          keysOfPropsWithThisName = new HashSet();
          gInstance.mPropertyDefinitionMapByName.put(propName, keysOfPropsWithThisName);
        }

        keysOfPropsWithThisName.add(aInsKey);
      }
    }

    return synchedDef;
  }

  //--------------------------------------------------------------------
  /**
   * Returns the PropertyInfoConclusion for the property definition with
   * the given name.
   *
   * @param aPropertyName
   * @return PropertyInfoConclusion object
   */
  //--------------------------------------------------------------------
  static PropertyInfoConclusion getPropertyInfoConclusion(String aPropertyName)
  {
    PRThreadImpl thread = (PRThreadImpl)ThreadContainer.get();

    // A call with no current thread still goes on to the cache lookup. Only a thread that has
    // lookup turned off gets null before any work is done.
    if((thread != null) && !thread.getPropertyInfoLookupEnabled())
    {
      return null;
    }

    // handle paths by stripping to the first (root) property

    aPropertyName = PropertyReference.getFirstProperty(aPropertyName);

    if(aPropertyName.length() == 0)
      return null;

    // Names are upper-cased before use as cache keys, so lookups are case-insensitive. The same
    // rule applies to alias lookups.
    aPropertyName = StringUtils.toUpperCase(null, aPropertyName);

    PropertyInfoConclusion cpi = (PropertyInfoConclusion)ConclusionCache.get(0, aPropertyName, "5");

    if(cpi == null)
    {
      // On a cache miss, a conclusion is built only when a thread with a database is present.
      // Otherwise the caller gets null, and nothing is cached.
      if((thread == null) || (thread.getDatabase() == null))
      {
        return null;
      }

      cpi = new PropertyInfoConclusion(aPropertyName);

      // do not save the conclusion to the database if there were no instances
      // of the property

      boolean saveToDB = cpi.mNumProperties > 0;

      // A conclusion for a property with no instances is still cached in memory. It is marked as
      // already reflected in the database so it is not written there.
      if(!saveToDB)
      {
        cpi.setReflectedInDatabase();

        if(oLog.isDebugEnabled())
          oLog.debug("creating prop info conclusion for property " + aPropertyName + " which has no instances; skipping save to database");
      }

      ConclusionCache.add(cpi, saveToDB);
    }

    return cpi;
  }

  //--------------------------------------------------------------------
  /**
   * Returns the PropertyAliasInfoConclusion for the property name, or
   * null if none.
   *
   * @param aPropertyName
   * @return PropertyAliasInfoConclusion object
   */
  //--------------------------------------------------------------------
  static PropertyAliasInfoConclusion getPropertyAliasInfoConclusion(String aPropertyName)
  {
    aPropertyName = StringUtils.toUpperCase(null, aPropertyName);

    PropertyAliasInfoConclusion cpai = (PropertyAliasInfoConclusion)ConclusionCache.get(1, aPropertyName, "5");

    if(cpai == null)
    {
      PRThreadImpl thread = (PRThreadImpl)ThreadContainer.get();

      if((thread == null) || (thread.getDatabase() == null))
      {
        return null;
      }

      //
      // don't try to resolve any info while in the middle of querying for it
      //
      if(!thread.getPropertyInfoLookupEnabled())
        return null;

      cpai = new PropertyAliasInfoConclusion(aPropertyName);
      ConclusionCache.add(cpai);
    }

    return cpai;
  }

  //--------------------------------------------------------------------
  /**
   * Get the localized value for a class/field
   *
   * @param aClassName class name
   * @param aFieldName field name
   * @param aFieldValue field value
   * @param aDepInfo tracks conclusion dependencies
   * @return localized value
   */
  //--------------------------------------------------------------------
  public static String getLocalizedValue(String aClassName, String aFieldName, String aFieldValue, RuleDependencyInformation aDepInfo)
  {
    if(aClassName == null || aClassName.length() == 0)
      throw new InvalidParameterException("aClassName", "DictionaryCache", "getLocalizedValue", "cannot be null or blank");

    if(aFieldName == null || aFieldName.length() == 0)
      throw new InvalidParameterException("aFieldName", "DictionaryCache", "getLocalizedValue", "cannot be null or blank");

    // don't lookup localizations if there is no field value

    if(aFieldValue == null || aFieldValue.length() == 0)
      return null;

    String localizedValue = null;

    FieldValueConclusion fieldValueConclusion = FieldValueConclusion.getFieldValueConclusion(aFieldValue);

    if(fieldValueConclusion != null)
    {
      PRThread thread = ThreadContainer.get();

      if(thread != null)
      {
        PRRequestorImpl requestor = (PRRequestorImpl)thread.getRequestor();

        if(requestor != null)
        {
          Authorization authorization = requestor.getAuthorization();

          if(authorization != null)
          {
            // The localized value depends on the requestor's rulesets. With no thread, requestor
            // or authorization, the result is null.
            localizedValue = fieldValueConclusion.getLocalizedValue(aClassName, aFieldName, authorization.getRuleSets(), aDepInfo);
          }
        }
      }
    }

    return localizedValue;
  }

  //--------------------------------------------------------------------
  /**
   * Remove a property definition from the cache
   *
   * @param aInsKey property definition key
   */
  //--------------------------------------------------------------------
  public static void noteChange(String aInsKey)
  {
    synchronized(gInstance.mPropertyDefinitionMapByKey)
    {
      // Only the cached page is dropped. The key remains in its name set, and cached conclusions
      // are not touched.
      gInstance.mPropertyDefinitionMapByKey.remove(aInsKey);
    }
  }

  //--------------------------------------------------------------------
  /**
   * Remove all cached property definitions with the same property name
   * as the given Rule-Obj-Property instance.
   *
   * @param aInstance property definition
   */
  //--------------------------------------------------------------------
  public static void noteChange(ClipboardPage aInstance)
  {
    String instanceClass = aInstance.getClassName();

    if(instanceClass.equals("Rule-Obj-Property"))
    {
      String propName = aInstance.getString("pyPropertyName");

      if(oLog.isDebugEnabled())
      {
        oLog.debug("noting change to Rule-Obj-Property: " + propName);
      }

      synchronized(gInstance.mPropertyDefinitionMapByKey)
      {
        HashSet keysOfPropsWithThisName = (HashSet)gInstance.mPropertyDefinitionMapByName.get(propName);

        if((keysOfPropsWithThisName != null) && (keysOfPropsWithThisName.size() > 0))
        {
          Iterator iterator = keysOfPropsWithThisName.iterator();

          while(iterator.hasNext())
          {
            String insKey = (String)iterator.next();

            gInstance.mPropertyDefinitionMapByKey.remove(insKey);
          }

          // The emptied set stays in the name map, so the next load for this name adds to the
          // existing set instead of creating a new one.
          keysOfPropsWithThisName.clear();
        }
      }
    }
  }

  //--------------------------------------------------------------------
  /**
   * Clear the cached property definitions and in-memory conclusions on shutdown
   */
  //--------------------------------------------------------------------
  public final void pzShutdown()
  {
    clear();
  }

  //--------------------------------------------------------------------
  /**
   * Final stop accounting for shutdown
   */
  //--------------------------------------------------------------------
  public final void pzRemoveSelf()
  {
    // Here the name map is cleared while the key map is left to clear() from pzShutdown. After
    // gInstance is set to null, every static accessor fails until pzInitializeSelf runs.
    mPropertyDefinitionMapByName.clear();
    mInfoMap = null;
    gDefaultPropertyInfo = null;

    gInstance = null;
  }

  //--------------------------------------------------------------------
  /**
   * Set up for re-initialization
   */
  //--------------------------------------------------------------------
  public static void pzInitializeSelf()
  {
    // The constructor registers the new instance for shutdown. The default info is recreated
    // because pzRemoveSelf set it to null.
    gInstance = new DictionaryCache();
    gDefaultPropertyInfo = new PropertyInfoImpl("??N");
  }

  //--------------------------------------------------------------------
  /**
   * Private constructor enforces singular instance with static methods
   */
  //--------------------------------------------------------------------
  private DictionaryCache()
  {
    // Each instance registers itself here, including the one created in the static initializer.
    ShutdownHandlerRegistry.registerSingleton(this);

    mShrinkPagesInCache = true;
  }

  //--------------------------------------------------------------------
  /**
   * Clear cached property definitions and in-memory dictionary conclusions.
   */
  //--------------------------------------------------------------------
  public static void clear()
  {
    clearPropertyDefinitions();
    clearConclusionsFromMemory();
  }

  //--------------------------------------------------------------------
  /**
   * Clear all cached dictionary conclusions, forcing re-evaluation on demand.
   *
   * @return number of entries cleared from the cache
   */
  //--------------------------------------------------------------------
  public static int clearConclusions()
  {
    int numCleared = 0;

    // This goes through the same four conclusion kinds as clearConclusionsFromMemory. Unlike that
    // method, it also clears the stored conclusions, as its log message says.
    numCleared += ConclusionCache.clear("Property");
    numCleared += ConclusionCache.clear("Property Alias");
    numCleared += ConclusionCache.clear("Class");
    numCleared += ConclusionCache.clear("FieldValue");

    oLog.infoForced("Cleared " + numCleared + " cached dictionary conclusions from disk and memory.");

    return numCleared;
  }

  //--------------------------------------------------------------------
  /**
   * Clear all cached dictionary conclusions from memory, forcing re-fetching on demand.
   *
   * @return number of entries cleared from the cache
   */
  //--------------------------------------------------------------------
  public static int clearConclusionsFromMemory()
  {
    int numCleared = 0;

    numCleared += ConclusionCache.clearFromMemory("Property");
    numCleared += ConclusionCache.clearFromMemory("Property Alias");
    numCleared += ConclusionCache.clearFromMemory("Class");
    numCleared += ConclusionCache.clearFromMemory("FieldValue");

    oLog.infoForced("Cleared " + numCleared + " cached dictionary conclusions from memory.");

    return numCleared;
  }

  //--------------------------------------------------------------------
  /**
   * Clear all instances of property definitions, forcing reloading on demand
   *
   * @return number of Rule-Obj-Property instances cleared
   */
  //--------------------------------------------------------------------
  public static int clearPropertyDefinitions()
  {
    int numCleared = 0;

    synchronized(gInstance.mPropertyDefinitionMapByKey)
    {
      numCleared = gInstance.mPropertyDefinitionMapByKey.size();
      // Only the key map is cleared; the name sets keep their keys.
      gInstance.mPropertyDefinitionMapByKey.clear();
    }

    oLog.infoForced("Cleared " + numCleared + " cached property definitions.");

    return numCleared;
  }

  //--------------------------------------------------------------------
  /**
   * Returns the number of cached property definitions
   *
   * @return number of cached property definitions
   */
  //--------------------------------------------------------------------
  public static int getNumberOfCachedPropertyDefinitions()
  {
    synchronized(gInstance.mPropertyDefinitionMapByKey)
    {
      return gInstance.mPropertyDefinitionMapByKey.size();
    }
  }

  //--------------------------------------------------------------------
  /**
   * Returns the number of cached static property infos
   *
   * @return number of cached static property infos
   */
  //--------------------------------------------------------------------
  public static int getNumberOfStaticPropertyInfos()
  {
    return gInstance.mPropertyInfoImplCount;
  }

  //--------------------------------------------------------------------
  // for debugging

  public static int dumpCachedPropertyDefinitions(PrintWriter aDestination)
  {
    aDestination.print("Rule-Obj-Property Instances in memory: ");

    int numDefs = 0;

    synchronized(gInstance.mPropertyDefinitionMapByKey)
    {
      numDefs = gInstance.mPropertyDefinitionMapByKey.size();

      aDestination.print(numDefs);
      aDestination.print("\n");

      aDestination.print("Instance Key,Entry Code\n");

      // The iteration runs inside the lock, so no load or removal can change the map while it is
      // printed.
      Iterator iter = gInstance.mPropertyDefinitionMapByKey.values().iterator();
      while(iter.hasNext())
      {
        ClipboardPage instance = (ClipboardPage)iter.next();

        aDestination.print(instance.getString("pzInsKey"));
        aDestination.print(",");
        aDestination.print(instance.getString("pzEntryCode"));
        aDestination.print("\n");
      }
    }

    return numDefs;
  }

  //--------------------------------------------------------------------
  /**
   * Dump all conclusions in memory
   *
   * @param aWriter print out writer
   * @return number of conclusions dumped
   */
  //--------------------------------------------------------------------
  public static int dumpCachedConclusionsFromMemory(PrintWriter aWriter)
  {
    int numDefs = 0;
    // A blank line separates each kind in the output. The return value is the total across all
    // four kinds.
    numDefs += ConclusionCache.dumpFromMemory(aWriter, "Property");
    aWriter.print("\n");
    numDefs += ConclusionCache.dumpFromMemory(aWriter, "Property Alias");
    aWriter.print("\n");
    numDefs += ConclusionCache.dumpFromMemory(aWriter, "Class");
    aWriter.print("\n");
    numDefs += ConclusionCache.dumpFromMemory(aWriter, "FieldValue");
    return numDefs;
  }

  //--------------------------------------------------------------------
  /**
   * Dump all conclusions in database
   *
   * @param aWriter print out writer
   * @return number of conclusions dumped
   */
  //--------------------------------------------------------------------
  public static int dumpCachedConclusionsFromDatabase(PrintWriter aWriter)
  {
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

  //--------------------------------------------------------------------
  /**
   * Factory for PropertyInfoImpl instances
   *
   * @param aEntryCode sufficient entry code for the desired PropertyInfo
   * @return PropertyInfoImpl
   */
  //--------------------------------------------------------------------
  public static PropertyInfoImpl getPropertyInfo(String aEntryCode)
  {
    if(aEntryCode == null || aEntryCode.length() < 1)
      return getDefaultPropertyInfo();

    // The first three characters are mode, type and modifier, and any remainder is the detail. For
    // "ABCxy", the call is getPropertyInfo('A','B','C',"xy"), while "ABC" passes a null detail. A
    // non-empty code must therefore have at least three characters, because charAt(2) is always
    // read.
    if(aEntryCode.length() == 3)
      return getPropertyInfo(aEntryCode.charAt(0), aEntryCode.charAt(1), aEntryCode.charAt(2), null);
    else
      return getPropertyInfo(aEntryCode.charAt(0), aEntryCode.charAt(1), aEntryCode.charAt(2), StringPool.add(aEntryCode, 3));
  }

  //--------------------------------------------------------------------
  /**
   * Factory for PropertyInfoImpl instances
   *
   * @param aMode property mode
   * @param aType property type
   * @param aModifier property modifier
   * @param aDetail additional detail following the first three entry code characters
   * @return PropertyInfoImpl
   */
  //--------------------------------------------------------------------
  static PropertyInfoImpl getPropertyInfo(char aMode, char aType, char aModifier, String aDetail)
  {
    PropertyInfoContainer picEntry = null;
    PropertyInfoImpl piiData = null;

    int nModeIndex = PropertyInfoBase.getModeIndex(aMode);
    int nTypeIndex = PropertyInfoBase.getTypeIndex(aType);
    int nModifierIndex = PropertyInfoBase.getModifierIndex(aModifier);
    // A lower-case type character selects the table-edit slot or map. Upper and lower case of the
    // same type share one container.
    boolean hasTableEdit = Character.isLowerCase(aType);

    // A single monitor serializes the creation of all containers and infos. Each combination of
    // mode, type, modifier, detail and case is therefore created at most once, and callers get the
    // same instance back.
    synchronized(gInstance.mInfoMap)
    {
      picEntry = gInstance.mInfoMap[nModeIndex][nTypeIndex][nModifierIndex];

      if(picEntry == null)
      {
        picEntry = gInstance.new PropertyInfoContainer();
        gInstance.mInfoMap[nModeIndex][nTypeIndex][nModifierIndex] = picEntry;
      }

      boolean addedPropInfo = false;

      if(aDetail == null)
      {
        if(hasTableEdit)
        {
          if(picEntry.mWithTableEdit == null)
          {
            picEntry.mWithTableEdit = new PropertyInfoImpl(generateInfoKey(aMode, aType, aModifier, aDetail));
            addedPropInfo = true;
          }

          piiData = picEntry.mWithTableEdit;
        }
        else
        {
          if(picEntry.mDefault == null)
          {
            String key = generateInfoKey(aMode, aType, aModifier, aDetail);

            // The default key maps to the shared "not found" instance instead of a new one.
            // getDefaultPropertyInfo and this factory then return the same object.
            if(key.equals("??N"))
              picEntry.mDefault = gDefaultPropertyInfo;
            else
              picEntry.mDefault = new PropertyInfoImpl(key);

            addedPropInfo = true;
          }

          piiData = picEntry.mDefault;
        }
      }
      else
      {
        if(hasTableEdit)
        {
          // A newly created map leaves piiData null, so control falls through to creation below.
          if(picEntry.mQualifiedWithTableEdit == null)
            picEntry.mQualifiedWithTableEdit = new HashMap();
          else
            piiData = (PropertyInfoImpl)picEntry.mQualifiedWithTableEdit.get(aDetail);

          if(piiData == null)
          {
            piiData = new PropertyInfoImpl(generateInfoKey(aMode, aType, aModifier, aDetail));
            // The entry is stored under the new instance's getDetail(), while later lookups use
            // aDetail.
            picEntry.mQualifiedWithTableEdit.put(piiData.getDetail(), piiData);
            addedPropInfo = true;
          }
        }
        else
        {
          if(picEntry.mQualifiedWithoutTableEdit == null)
            picEntry.mQualifiedWithoutTableEdit = new HashMap();
          else
            piiData = (PropertyInfoImpl)picEntry.mQualifiedWithoutTableEdit.get(aDetail);

          if(piiData == null)
          {
            piiData = new PropertyInfoImpl(generateInfoKey(aMode, aType, aModifier, aDetail));
            picEntry.mQualifiedWithoutTableEdit.put(piiData.getDetail(), piiData);
            addedPropInfo = true;
          }
        }
      }

      if(addedPropInfo)
      {
        // This counts only newly created infos, never cache hits. The count is for reporting and
        // is never decremented.
        gInstance.mPropertyInfoImplCount++;
      }
    }

    return piiData;
  }

  //--------------------------------------------------------------------
  private static String generateInfoKey(char aMode, char aType, char aModifier, String aDetail)
  {
    // The buffer comes from a pool and is given back by exchangeForString, so it must not be used
    // after the return.
    StringBuffer sbKey = StringBufferFactory.acquire(128);

    sbKey.append(aMode).append(aType).append(aModifier);

    if(aDetail != null)
      sbKey.append(aDetail);

    return StringBufferFactory.exchangeForString(sbKey);
  }

  //--------------------------------------------------------------------
  /**
   * Get a ClassInfoConclusion for the given class
   *
   * @param aClassName class name
   * @return cached conclusion
   */
  //--------------------------------------------------------------------
  static ClassInfoConclusion getClassInfoConclusion(String aClassName)
  {
    // A blank class name returns null without looking in the cache. A null name would throw at the
    // length check.
    if(aClassName.length() == 0)
      return null;

    ClassInfoConclusion cci = (ClassInfoConclusion)ConclusionCache.get(2, aClassName, "2");

    if(cci == null)
    {
      PRThread thread = ThreadContainer.get();

      if((thread == null) || (thread.getDatabase() == null))
      {
        return null;
      }

      cci = new ClassInfoConclusion(aClassName);
      ConclusionCache.add(cci);
    }

    return cci;
  }

  //--------------------------------------------------------------------
  private class PropertyInfoContainer
  {
    PropertyInfoImpl mDefault = null;
    PropertyInfoImpl mWithTableEdit = null;
    HashMap          mQualifiedWithoutTableEdit = null;
    HashMap          mQualifiedWithTableEdit = null;
  }
}
