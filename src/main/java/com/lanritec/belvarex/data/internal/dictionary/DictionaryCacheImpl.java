/*
 * Looks up dictionary data for properties, classes, access and rule overrides. Several static
 * methods pass a name and a type ID to the engine's shared conclusion cache and return the
 * conclusion it finds or builds. getPropertyInfo keeps its own two-level cache: a numeric key
 * derived from an entry code's first three characters maps to a PropertyInfoContainer, whose slots
 * are filled lazily under that container's lock and reused afterwards. The two override checks
 * follow one recipe: validate arguments, match the caller's application version against the
 * thread's authorization, build an upper-cased rule key and query an
 * OverriddenBelvaRexConclusionImpl. StaticHelper exposes the statics through the
 * DictionaryCache.StaticI interface.
 */
package com.lanritec.belvarex.data.internal.dictionary;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.dictionary.ClassInfoConclusion;
import com.lanritec.belvarex.data.external.dictionary.DictionaryCache;
import com.lanritec.belvarex.data.internal.clipboard.PropertyReferenceImpl;
import com.lanritec.belvarex.exec.external.basic.dictionary.IAccessInfo;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringMapFactory;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class DictionaryCacheImpl
{
  /**
   * Registers this module's revision string with ModuleVersion when the class loads.
   */
  private final static String VERSION = ModuleVersion.register("$Id: DictionaryCacheImpl.java 102007 2014-08-22 05:43:35Z devuser $");

  public final static LogHelper oLog = new LogHelper(DictionaryCacheImpl.class);

  /**
   * Parallel lists filled only by createCache: the map at index i in cacheObjectList was
   * registered under the name at index i in cacheNameList.
   */
  private List<Map> cacheObjectList = new ArrayList<Map>();
  private List<String> cacheNameList = new ArrayList<String>();

  /**
   * Sole instance; the static methods go through it to reach the instance field mInfoMap and to
   * create inner PropertyInfoContainer objects, which need an enclosing instance.
   */
  private static final DictionaryCacheImpl gInstance = new DictionaryCacheImpl();

  //The mInfoMap caches PropertyInfos keyed by the mode, type and modifier
  ConcurrentHashMap<Integer, PropertyInfoContainer> mInfoMap = new ConcurrentHashMap<Integer, PropertyInfoContainer>();

  /**
   * Shared fallbacks built from fixed entry codes. getPropertyInfo returns gDefaultPropertyInfo
   * for a null or empty code, and also stores it as a container's default when the generated key
   * is "??N", so both routes hand out the same object.
   */
  private final static PropertyInfoImpl gDefaultPropertyInfo = new PropertyInfoImpl("??N");
  private final static PropertyInfoImpl gDefaultStringPropertyInfo = new PropertyInfoImpl("s?N");

  /**
   * Hide the constructor, we don't want this instantiated elsewhere.
   */
  private DictionaryCacheImpl() {
  }

  public static PropertyInfoImpl getDefaultPropertyInfo()
  {
    return gDefaultPropertyInfo;
  }

  public static PropertyInfoImpl getDefaultStringPropertyInfo()
  {
    return gDefaultStringPropertyInfo;
  }

  /**
   * Opens the property definition by key through the current thread's database. A
   * DatabaseException or a missing instance becomes a PRRuntimeException, so callers never receive
   * null. When pzEntryCode is empty, ClassInfoImpl.setEntryCodeWithoutSideEffects is asked to fill
   * it before the page is returned.
   */
  static ClipboardPage getPropertyDefinitionByKey(String aInsKey)
  {
    ClipboardPage propDef = null;
    try {
      propDef = ThreadContainer.get().getDatabase().open(aInsKey, false);
    }
    catch (DatabaseException ex) {
      throw new PRRuntimeException("caught database exception during property definition lookup for "+
                                   aInsKey);
    }
    if (propDef == null) {
      throw new PRRuntimeException("property definition open failed for "+aInsKey);
    }
    String entryCode = propDef.getString("pzEntryCode");
    if (entryCode.length() == 0)
    {
      ClassInfoImpl.setEntryCodeWithoutSideEffects(propDef);
    }

    return propDef;
  }


  /**
   * Get a PropertyInfoConclusion instance for the first property of the given property reference.
   * Returns null if property info lookup is disabled on the current thread or the name is blank.
   */
  public static PropertyInfoConclusionImpl getPropertyInfoConclusion(String aPropertyName)
  {
    // A thread with property info lookup switched off gets null; when there is no current thread,
    // the lookup still goes ahead.
    IPRThread thread = ((IPRThread)com.lanritec.belvarex.pub.context.ThreadContainer.get());
    if (thread!=null && !thread.getPropertyInfoLookupEnabled()){
      return null;
    }

    // Only the first property named in the reference becomes the conclusion key; if that comes
    // back empty, null is returned without asking the cache.
    aPropertyName = PropertyReferenceImpl.getFirstProperty(aPropertyName);
    if (aPropertyName.length() == 0)
    {
      return null;
    }

    return (PropertyInfoConclusionImpl)
      PREngineProvider.getExec().getConclusionCache()
      .getOrCreate(PropertyInfoConclusionImpl.sTypeID, aPropertyName, "56");
  }





  /**
   * Unlike getPropertyInfoConclusion, the name goes to the conclusion cache as given: there is no
   * thread check, no first-property trimming and no blank test.
   */
  public static PropertyAliasInfoConclusionImpl getPropertyAliasInfoConclusion(String aPropertyName)
  {
    return (PropertyAliasInfoConclusionImpl)
      PREngineProvider.getExec().getConclusionCache()
      .getOrCreate(PropertyAliasInfoConclusionImpl.sTypeID, aPropertyName, "35");
  }



  public static void noteChange(String aInsKey)
  {
  }

  public static void noteChange(ClipboardPage aInstance)
  {
  }

  /**
   * Empties the in-memory conclusions of the shared conclusion cache; the PropertyInfoContainer
   * entries in mInfoMap are left in place.
   */
  public static void clear()
  {
    PREngineProvider.getExec().getConclusionCache().clearConclusionsFromMemory();
  }

  /**
   * Get the PropertyInfo for an entry code.  A null or empty entry code yields the default PropertyInfo.
   */
  public static PropertyInfoImpl getPropertyInfo(String aEntryCode)
  {
    if (aEntryCode == null || aEntryCode.length() < 1) {
      return getDefaultPropertyInfo();
    }
    // A three-character code carries no detail; anything longer passes the tail from index 3 as
    // the detail, e.g. "sTNAbc" becomes mode 's', type 'T', modifier 'N' and detail "Abc". A code
    // of one or two characters makes charAt throw StringIndexOutOfBoundsException.
    if (aEntryCode.length()==3) {
      return getPropertyInfo(aEntryCode.charAt(0), aEntryCode.charAt(1), aEntryCode.charAt(2), null);
    }
    return getPropertyInfo(aEntryCode.charAt(0), aEntryCode.charAt(1), aEntryCode.charAt(2),
                           aEntryCode.substring(3));
  }


  /**
   * Returns the cached PropertyInfoImpl for a mode, type, modifier and optional detail, creating
   * it on first use. With a null detail, one instance per container slot is kept and returned;
   * qualified lookups are kept in a per-container map keyed by detail.
   */
  static PropertyInfoImpl getPropertyInfo(char aMode, char aType, char aModifier, String aDetail)
  {
    PropertyInfoContainer picEntry = null;
    PropertyInfoImpl piiData = null;

    // Get the container for this mode-type-modifier
    int nModeIndex = PropertyInfoBase.getModeIndex(aMode);
    int nTypeIndex = PropertyInfoBase.getTypeIndex(aType);
    int nModifierIndex = PropertyInfoBase.getModifierIndex(aModifier);
    // A lowercase type character selects the table-edit slots. The map key packs the three indexes
    // into decimal positions, e.g. mode index 3, type index 5 and modifier index 1 give 3 + 500 +
    // 10000 = 10503; keys stay distinct only while the mode and type indexes stay below 100.
    boolean hasTableEdit = Character.isLowerCase(aType);
    // Build the key from the mode, type and modifier indexes
    int keyIdx = nModeIndex + nTypeIndex * 100 + nModifierIndex * 10000;
    // Lookup the cached container
    picEntry = gInstance.mInfoMap.get(keyIdx);
    // putIfAbsent settles a race between threads creating the same container: the loser drops its
    // new container and uses the stored one, so all threads share one lock and one set of slots
    // per key.
    if (picEntry == null)
    {
      PropertyInfoContainer newPicEntry = gInstance.new PropertyInfoContainer();
      picEntry = gInstance.mInfoMap.putIfAbsent(keyIdx, newPicEntry);
      if (picEntry == null)
      {
        picEntry = newPicEntry;
      }
    }
    if (aDetail == null) {
      // if no class, model or pagelist use "default key"
      if (hasTableEdit)
      {
        // Double-checked creation: the unlocked test skips the lock once the slot is set, and the
        // test repeated under mLock stops two threads from each building an instance.
        if (picEntry.mWithTableEdit == null)
        {
          try {
            picEntry.mLock.lock();
            if (picEntry.mWithTableEdit == null)
            {
              picEntry.mWithTableEdit = new PropertyInfoImpl(generateInfoKey(aMode, aType, aModifier, aDetail));
            }
          } finally {
            picEntry.mLock.unlock();
          }
        }
        piiData = picEntry.mWithTableEdit;
      }
      else
      {
        if (picEntry.mDefault == null)
        {
          String key = generateInfoKey(aMode, aType, aModifier, aDetail);
          if ( key.equals("??N") ) {
            picEntry.mDefault = gDefaultPropertyInfo;
          } else {
            try {
              picEntry.mLock.lock();
              if (picEntry.mDefault == null){
                picEntry.mDefault = new PropertyInfoImpl(key);
              }
            } finally {
              picEntry.mLock.unlock();
            }
          }

        }
        piiData = picEntry.mDefault;
      }
    }
    else // aDetail != null
    {
      if (hasTableEdit)
      {
        // The first call for a container only creates the empty map and skips the lookup, so on
        // that path a new PropertyInfoImpl is built; later calls read the map first.
        if (picEntry.mQualifiedWithTableEdit == null)
        {
          try {
            picEntry.mLock.lock();
            if (picEntry.mQualifiedWithTableEdit == null){
              picEntry.mQualifiedWithTableEdit = new ConcurrentHashMap<String, PropertyInfoImpl>();
            }
          } finally {
            picEntry.mLock.unlock();
          }
        }
        else
        {
          piiData = (PropertyInfoImpl) picEntry.mQualifiedWithTableEdit.get(aDetail);
        }
        if (piiData == null)
        {
          // On a miss, the instance built here is offered with putIfAbsent, and this method
          // returns that instance rather than any entry putIfAbsent found already stored.
          piiData = new PropertyInfoImpl(generateInfoKey(aMode, aType, aModifier, aDetail));
          picEntry.mQualifiedWithTableEdit.putIfAbsent(piiData.getDetail(), piiData);
        }
      }
      else
      {
        // Same scheme as the table-edit branch, using the map for types without table edit.
        if (picEntry.mQualifiedWithoutTableEdit == null)
        {
          try {
            picEntry.mLock.lock();
            if (picEntry.mQualifiedWithoutTableEdit == null){
              picEntry.mQualifiedWithoutTableEdit = new ConcurrentHashMap<String, PropertyInfoImpl>();
            }
          } finally {
            picEntry.mLock.unlock();
          }
        }
        else
        {
          piiData = (PropertyInfoImpl) picEntry.mQualifiedWithoutTableEdit.get(aDetail);
        }
        if (piiData == null)
        {
          piiData = new PropertyInfoImpl(generateInfoKey(aMode, aType, aModifier, aDetail));
          picEntry.mQualifiedWithoutTableEdit.putIfAbsent(piiData.getDetail(), piiData);
        }
      }
    }

    return piiData;
  }

  /**
   * Rebuilds the entry code from its parts, e.g. 's', 'T', 'N' with detail "Abc" gives "sTNAbc",
   * and with a null detail gives "sTN". The builder comes from StringBuilderFactory and is handed
   * back through exchangeForString.
   */
  private static String generateInfoKey(char aMode, char aType, char aModifier, String aDetail)
  {
    StringBuilder sbKey = StringBuilderFactory.acquire(128);

    sbKey.append(aMode).append(aType).append(aModifier);
    if(aDetail != null) {
      sbKey.append(aDetail);
    }

    return StringBuilderFactory.exchangeForString(sbKey);
  }

  private Map createCache(String name, Map newMap)
  {

    cacheObjectList.add(newMap);
    cacheNameList.add(name);

    return newMap;
  }

  /**
   * Obtain a classInfo conclusion
   */
  public static ClassInfoConclusion.I getClassInfoConclusion(TenantIdentifier aForTenant, String aClassName)
   {
    // An empty class name yields null without touching the cache; a null name fails with
    // NullPointerException at length().
    if (aClassName.length() == 0)
      return null;

    return (ClassInfoConclusion.I)
    PREngineProvider.getExec().getConclusionCache()
    .getOrCreate(ClassInfoConclusionImpl.sTypeID, aClassName, "38");
   }



   /**
    * Holder for one mode/type/modifier combination with four lazily filled slots: the unqualified
    * instance with and without table edit, and detail-keyed maps for both. mLock guards only the
    * creation of these slots.
    */
   private class PropertyInfoContainer
   {
     protected PropertyInfoContainer() {
     }

     PropertyInfoImpl mDefault = null;
     PropertyInfoImpl mWithTableEdit = null;
     ConcurrentHashMap mQualifiedWithoutTableEdit = null;
     ConcurrentHashMap mQualifiedWithTableEdit = null;
     ReentrantLock mLock = new ReentrantLock();
   }

   /**
    * Returns true if the given task is overridden.
    */
   public static boolean isPegaRuleOverridden(String aFamilyName, String aAppVersion, String aRuleType, String aInlinedIn) throws FirstUseAssemblerException
   {
       // Family name, application version and rule type must all be non-blank; aInlinedIn may be
       // null, which selects the top-level check below.
       if (aFamilyName == null || aFamilyName.length() == 0) {
           throw new IllegalArgumentException("aFamilyName cannot be null or blank");
       } else if (aAppVersion == null || aAppVersion.length() == 0){
           throw new IllegalArgumentException("aAppVersion cannot be null or blank");
       } else if (aRuleType == null || aRuleType.length() == 0){
           throw new IllegalArgumentException("aRuleType cannot be null or blank");
       }

       final PRThread thread = ThreadContainer.get();
       //validate app and ruleset hash
       String sAppVersion = ((IAuthorization)thread.getAuthorization()).getFirstAncestorApplicationVersion();

       // The caller's version must match the thread's first ancestor application version, ignoring
       // case; only then is that application's ruleset-list hash fetched.
       boolean isValidContext = aAppVersion.equalsIgnoreCase(sAppVersion);

       String sRulesetHash = null;
       if (isValidContext) {
           sRulesetHash = ((IAuthorization)thread.getAuthorization()).getRuleSetListHashForFirstAncestorApplication();
       }
       // The context counts as valid only when a hash was obtained, which requires the version
       // match above; otherwise the rule is reported as overridden.
       isValidContext = (sRulesetHash != null ? true : false);

       if (!isValidContext) {
           return true;
       }

       StringBuilder buff = StringBuilderFactory.acquire(256);
       int familyNameLimit = 35;
       String longFamilyName = null;
       //Shorten family names longer than 35 characters by digesting their tail.
       if(aFamilyName.length() > familyNameLimit) {
           // Names over 35 characters keep their first 35 - 33 = 2 characters, then "_" and a
           // digest of the rest. For example, a 40-character name becomes its first 2 characters +
           // "_" + the digest of the remaining 38. The full name is kept in longFamilyName for the
           // cache lookup below.
           longFamilyName = aFamilyName;
           int idxFamilyName = familyNameLimit - 33;
           StringBuilder buffFamilyName = StringBuilderFactory.acquire(64);
           String encoded = PREngineProvider.getExec().getPRCryptoUtils().digestString(aFamilyName.substring(idxFamilyName, aFamilyName.length()));
           buffFamilyName.append(aFamilyName.substring(0, idxFamilyName)).append("_").append(encoded);
           aFamilyName = StringBuilderFactory.exchangeForString(buffFamilyName);
       }

       // The rule key is family#^$version#^$hash, upper-cased as a whole, so inputs that differ
       // only in letter case share one conclusion.
       buff.append(aFamilyName).append("#^$").append(aAppVersion).append("#^$").append(sRulesetHash);
       String sRuleKey = StringBuilderFactory.exchangeForString(buff);
       sRuleKey = StringUtils.toUpperCase(null, sRuleKey);

       OverriddenBelvaRexConclusionImpl overriddenConc = null;
       // For a shortened name, the full name travels to the conclusion cache as an init parameter
       // stored under the rule key, since the key no longer holds it. The thread-local StringMap
       // is released after getOrCreate returns.
       if (longFamilyName != null && longFamilyName.length() > 0) {
           StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
           StringMap initParams = smFactory.acquire();
           initParams.put(sRuleKey, longFamilyName);
           overriddenConc = (OverriddenBelvaRexConclusionImpl) PREngineProvider.getExec().getConclusionCache().getOrCreate(OverriddenBelvaRexConclusionImpl.sTypeID, sRuleKey, "637", initParams);
           smFactory.release(initParams);
       } else {
           overriddenConc = (OverriddenBelvaRexConclusionImpl) PREngineProvider.getExec().getConclusionCache().getOrCreate(OverriddenBelvaRexConclusionImpl.sTypeID, sRuleKey, "637");
       }

       //if result is null, treat it as overridden case.
       boolean result = true;
       // A null conclusion leaves result true; otherwise aInlinedIn chooses between the top-level
       // and the inlined query.
       if(overriddenConc != null) {
           if(aInlinedIn == null) {
               result = overriddenConc.isTopLevelRuleOverridden(aRuleType);
           } else {
               result = overriddenConc.isInlinedRuleOverridden(aRuleType, aInlinedIn);
           }
       }

       return result;
   }

 /**
  * Returns info about if the given task is overridden or unique.
  * Array Size = 2 and
  * bOverriddenUniqueInfo[0] = i.e. true -> if the Pega-Rule is overridden and false -> Otherwise
  * bOverriddenUniqueInfo[1] = i.e. true -> if the Pega-Rule is unique and false -> Otherwise
  */
  public static boolean[] getPegaRuleOverriddenUniqueInfo(String aFamilyName, String aAppVersion, String aRuleType, String aInlinedIn) throws FirstUseAssemblerException
  {
    if (aFamilyName == null || aFamilyName.length() == 0) {
      throw new IllegalArgumentException("aFamilyName cannot be null or blank");
    } else if (aAppVersion == null || aAppVersion.length() == 0) {
      throw new IllegalArgumentException("aAppVersion cannot be null or blank");
    } else if (aRuleType == null || aRuleType.length() == 0){
      throw new IllegalArgumentException("aRuleType cannot be null or blank");
    }

    // The defaults {true, false}, meaning overridden and not unique, are returned when the context
    // check fails or no conclusion is found.
    boolean [] bOverriddenUniqueInfo = new boolean[2];
    bOverriddenUniqueInfo[0] = true;
    bOverriddenUniqueInfo[1] = false;

    final PRThread thread = ThreadContainer.get();
    //validate app and ruleset hash
    String sAppVersion = ((IAuthorization)thread.getAuthorization()).getFirstAncestorApplicationVersion();

    // Same version and ruleset-hash check as the single-result method above.
    boolean isValidContext = aAppVersion.equalsIgnoreCase(sAppVersion);

    String sRulesetHash = null;

    if (isValidContext) {
      sRulesetHash = ((IAuthorization)thread.getAuthorization()).getRuleSetListHashForFirstAncestorApplication();
    }

    isValidContext = (sRulesetHash != null ? true : false);

    if (!isValidContext) {
      return bOverriddenUniqueInfo;
    }

    StringBuilder buff = StringBuilderFactory.acquire(256);
    int familyNameLimit = 35;
    String longFamilyName = null;
    //Shorten family names longer than 35 characters by digesting their tail.
    if(aFamilyName.length() > familyNameLimit) {
      // Here the full name is upper-cased before it becomes the init parameter, whereas the
      // single-result method passes it in its original case. The digest is still taken from the
      // original-case tail.
      longFamilyName = StringUtils.toUpperCase(null, aFamilyName);
      int idxFamilyName = familyNameLimit - 33;
      StringBuilder buffFamilyName = StringBuilderFactory.acquire(64);
      String encoded = PREngineProvider.getExec().getPRCryptoUtils().digestString(aFamilyName.substring(idxFamilyName, aFamilyName.length()));
      buffFamilyName.append(aFamilyName.substring(0, idxFamilyName)).append("_").append(encoded);
      aFamilyName = StringBuilderFactory.exchangeForString(buffFamilyName);
    }

    buff.append(aFamilyName).append("#^$").append(aAppVersion).append("#^$").append(sRulesetHash);
    String sRuleKey = StringBuilderFactory.exchangeForString(buff);
    sRuleKey = StringUtils.toUpperCase(null, sRuleKey);

    OverriddenBelvaRexConclusionImpl overriddenConc = null;
    if (longFamilyName != null &&  longFamilyName.length() > 0) {
        StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
        StringMap initParams = smFactory.acquire();
        initParams.put(sRuleKey, longFamilyName);
        overriddenConc = (OverriddenBelvaRexConclusionImpl) PREngineProvider.getExec().getConclusionCache().getOrCreate(OverriddenBelvaRexConclusionImpl.sTypeID, sRuleKey, "637", initParams);
        smFactory.release(initParams);
    } else {
        overriddenConc = (OverriddenBelvaRexConclusionImpl) PREngineProvider.getExec().getConclusionCache().getOrCreate(OverriddenBelvaRexConclusionImpl.sTypeID, sRuleKey, "637");
    }


    // Both flags come from the same conclusion, using the same top-level or inlined choice.
    if(overriddenConc != null) {
      if(aInlinedIn == null) {
        bOverriddenUniqueInfo[0] = overriddenConc.isTopLevelRuleOverridden(aRuleType);
        bOverriddenUniqueInfo[1] = overriddenConc.isTopLevelRuleUnique(aRuleType);
      } else {
        bOverriddenUniqueInfo[0] = overriddenConc.isInlinedRuleOverridden(aRuleType, aInlinedIn);
        bOverriddenUniqueInfo[1] = overriddenConc.isInlinedRuleUnique(aRuleType, aInlinedIn);
      }
    }

    return bOverriddenUniqueInfo;
  }
  
  /**
   * Find or create an AccessInfo conclusion with the requested key.
   * @param aForTenant TenantIdentifier
   * @param aAccessInfoConclusionKey String
   * @return IAccessInfo
   */
  public static IAccessInfo getAccess(TenantIdentifier aForTenant, String aAccessInfoConclusionKey)
  {
    // A null or empty key is rejected with InvalidParameterException rather than answered with
    // null.
    if (aAccessInfoConclusionKey == null || aAccessInfoConclusionKey.length() == 0) {
      throw new InvalidParameterException("aAccessInfoConclusionKey", "DictionaryCache", "getAccess",
      "cannot be null or blank");
    }

    // The tenant and key go straight to the conclusion cache's getAccessInfo, together with the
    // fixed arguments -1 and null.
    IAccessInfo conclusion =  PREngineProvider.getExec().getConclusionCache()
            .getAccessInfo(aForTenant, aAccessInfoConclusionKey, -1, null);

    return conclusion;
  }

  /**
   * Adapter for DictionaryCache.StaticI: each method forwards to the static method of the same
   * name, so callers holding the interface share the caches above.
   */
  public static class StaticHelper implements DictionaryCache.StaticI
  {
     /* (non-Javadoc)
      * @see com.lanritec.belvarex.data.external.dictionary.DictionaryCache.StaticI#getPropertyInfoConclusion(java.lang.String)
      */
     @Override
     public PropertyInfoConclusionImpl getPropertyInfoConclusion(String aPropertyName){
        return DictionaryCacheImpl.getPropertyInfoConclusion(aPropertyName);
     }

     /* (non-Javadoc)
      * @see com.lanritec.belvarex.data.external.dictionary.DictionaryCache.StaticI#getPropertyAliasInfoConclusion(java.lang.String)
      */
     @Override
     public PropertyAliasInfoConclusionImpl getPropertyAliasInfoConclusion(String aPropertyName){
        return DictionaryCacheImpl.getPropertyAliasInfoConclusion(aPropertyName);
     }

     /* (non-Javadoc)
      * @see com.lanritec.belvarex.data.external.dictionary.DictionaryCache.StaticI#getPropertyInfo(java.lang.String)
      */
     @Override
     public PropertyInfoImpl getPropertyInfo(String aEntryCode){
        return DictionaryCacheImpl.getPropertyInfo(aEntryCode);
     }


     @Override
     public boolean isPegaRuleOverridden(String aFamilyName, String aAppVersion, String aRuleType, String aInlinedIn) throws FirstUseAssemblerException
     {
        return DictionaryCacheImpl.isPegaRuleOverridden(aFamilyName, aAppVersion, aRuleType, aInlinedIn);
     }

     @Override
     public boolean[] getPegaRuleOverriddenUniqueInfo(String aFamilyName, String aAppVersion, String aRuleType, String aInlinedIn) throws FirstUseAssemblerException
     {
        return DictionaryCacheImpl.getPegaRuleOverriddenUniqueInfo(aFamilyName, aAppVersion, aRuleType, aInlinedIn);
     }

     @Override
     public ClassInfoConclusion.I getClassInfoConclusion(TenantIdentifier aForTenant, String aClassName)
   {
      return DictionaryCacheImpl.getClassInfoConclusion(aForTenant, aClassName);
    }

  }


}
