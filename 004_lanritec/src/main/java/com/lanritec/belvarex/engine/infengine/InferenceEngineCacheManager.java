package com.lanritec.belvarex.engine.infengine;

import com.lanritec.jsr166backport.java.util.concurrent.ConcurrentHashMap;
import com.lanritec.oswego.concurrent.ConcurrentReaderHashMap;
import com.lanritec.belvarex.authorization.AuthorizationUtils;
import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.database.BasicListSpecification;
import com.lanritec.belvarex.engine.database.ClassDefinitionImpl;
import com.lanritec.belvarex.engine.database.DatabaseImpl;
import com.lanritec.belvarex.engine.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.engine.database.ResultPageIterator;
import com.lanritec.belvarex.engine.dictionary.ClassInfoImpl;
import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALDuration;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.factory.MostRecentlyUsedEntry;
import com.lanritec.belvarex.priv.factory.MostRecentlyUsedList;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.CircumstanceResult;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.RulesetList;
import com.lanritec.belvarex.util.collections.HashsetOfString;
import com.lanritec.belvarex.util.collections.ListOfObject;
import com.lanritec.belvarex.util.collections.StringPool;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Manages the caches of declarative networks used by the Inference Engine.
 *
 * @see VariableDesignationImpl
 */
public class InferenceEngineCacheManager extends InferenceEngineBase
{
  public static final String COPYRIGHT= "Copyright (c) 2006  Sample Vendor Ltd.";
  public static final String VERSION = ModuleVersion.register(
  "$Id: InferenceEngineCacheManager.java,v 1.43 2007/04/18 19:48:46 devuser Exp $");
  private static final int DEFAULT_MINUTES_TO_MRU_CLEAR=30;

  /**
   * A marker object stored in the network maps for classes whose networks
   * have not been built yet.
   */
  public static final Object gNetNotInitialized = new Object();

  /**
   * This map contains the expressions dependency networks by top-level class name.
   * The value is either {@link #gNetNotInitialized} or a MostRecentlyUsedList of
   * {@link CacheEntry} instances, one per ruleset list and locale.
   */
  protected static Map gExpressionNetworks = new ConcurrentHashMap();
  
  /**
   * This set contains class names for which index variable designations have been made.
   */
  protected static Set gVariableDesignationClasses = Collections.synchronizedSet(new HashSet());

  /**
   * This map contains the declarative rule reference sets, keyed by the key created
   * by DeclarativeRuleReferenceSet#createKey. Each set holds the associations
   * (flavor and class) of networks that reference the keyed instance.
   */
  protected static Map gRuleReferenceSets = new ConcurrentHashMap();

  /**
   * This map contains index designations by top level class.  The key for this map
   * is the top level class name and the value is either {@link #gNetNotInitialized}
   * or a MostRecentlyUsedList of CacheEntries for the IndexEntries that have been
   * {@link #readDeclarativeRules read} for each top-level class.
   */
  protected static Map gIndexReferenceCache = new ConcurrentHashMap();

  /**
   * This map contains the constraint networks by top-level class name. The value
   * is either {@link #gNetNotInitialized} or a MostRecentlyUsedList of CacheEntries.
   */
  protected static Map gConstraintNetworks = new ConcurrentHashMap();
  
  /**
   * This map contains the onchange networks by top-level class name. The value
   * is either {@link #gNetNotInitialized} or a MostRecentlyUsedList of CacheEntries.
   */
  protected static Map gOnChangeNetworks = new ConcurrentHashMap();


  /**
   * This map contains the trigger dependency networks by top-level class name. The value
   * is either {@link #gNetNotInitialized} or a MostRecentlyUsedList of CacheEntries.
   */
  protected static Map gTriggerDependencyNetworks = new ConcurrentHashMap();

  /**
   * This map contains the instance action networks for a class that have
   * been built for each class that has been processed.
   */
  protected static Map gTriggerActionNetworks = new ConcurrentHashMap();

  /**
   * This map contains the property key to expression mapping of Declare Expressions.
   * Entries are removed when a matching Declare Expressions rule changes.
   */
  protected static Map gPropertyToExpressionMap = new ConcurrentReaderHashMap();
  
  /**
   * Whether any declarative lookups which take longer than a particular threshold should be logged
   * as an alert message. This behavior is driven by the setting alerts/declarative/lookupTime/enabled.
   *
   * <p>If this value is enabled, the value of {@link #gDeclarativeLookupTimeThresholdMS}
   * controls the threshold at which this behavior is triggered.</p>
   *
   * @see #gDeclarativeLookupTimeThresholdMS
   */
  private static boolean gDeclarativeLookupTimeAlertEnabled = Settings.getAsBoolean("alerts/declarative/lookupTime/enabled", true);

  /**
   * The threshold, in milliseconds that must be exceeded before an alert is issued about 
   * a long running declarative lookup. This value only matters if {@link #gDeclarativeLookupTimeAlertEnabled} is true.
   *
   * @see #gDeclarativeLookupTimeAlertEnabled
   */
  private static int gDeclarativeLookupTimeThresholdMS = Settings.getAsInt("alerts/declarative/lookupTime/thresholdMS", 1000);

  /*
   * Nested classes & interfaces
   */

  /**
   * This class provides the custom cache entry behavior for the
   * MostRecentlyUsedLists of network caches.
   */
  public static class CacheEntry implements MostRecentlyUsedEntry
  {
    /**
     * The key of this cache entry.
     */
    public final String mEntryKey;

    /**
     * The ruleset list contained in this cache entry.
     */
    final RulesetList mRulesetList;

    /**
     * The encoded ruleset list and locale contained in this cache entry.
     */
    public final String mRulesetListHash;

    /**
     * Creates a new entry for use in different MRU cache lists.
     *
     * @param aEntryKey The key of the actual NetworkCacheEntry.
     * @param aRulesetList The Ruleset list that this network cache is aligned for.
     */
    CacheEntry(String aEntryKey, RulesetList aRulesetList)
    {
      mEntryKey = aEntryKey;
      mRulesetList = aRulesetList;
      // The hash is computed once, at construction. Lookups compare it with the requestor's
      // encoded ruleset list and locale, so two lists that differ only by locale get separate
      // entries.
      mRulesetListHash = AuthorizationUtils.calculateEncodedRuleSetListAndLocale(aRulesetList);
    }

    /**
     * Gets the ruleset list of this cache entry.
     *
     * @return The ruleset list.
     */
    public RulesetList getRuleSetList()
    {
      return mRulesetList;
    }

    /**
     * The entry starts with its creation time, so a new entry counts as recently used for MRU
     * ageing until touched.
     */
    private long mLastUseTime = System.currentTimeMillis();

    /**
     * Drop this entry from the cache.
     *
     * @return Always returns true.
     */
    public boolean dropEntry()
    {
      // Dropping any single MRU entry clears the whole DeclarativeCache, not just this entry's
      // network.
      DeclarativeCache.clear();
      return true;
    }

    /**
     * Gets the last used time of this entry.
     *
     * @return The last used time of this entry.
     */
    public long getAccessedTime()
    {
      return mLastUseTime;
    }

    /**
     * Marks this entry as having been just used.
     */
    public void touch()
    {
      mLastUseTime = System.currentTimeMillis();
    }
  }

  /*
   * Public Accessors
   */

  /**
   * This method returns the expressions dependency networks of the cached classes
   * that are the top level class, its descendants or its ancestors. If the
   * network for such a class is not already built, it will read the declarative
   * rules to build the network.
   *
   * @param aTopLevelClass The top level class for the Expressions Dependency network(called as
   *                       Target in Rule-Declare-Expressions).
   * @param aThread This PRThread instance establishes the context for operation.
   * @return The map of non-empty DependencyNetwork instances by class name, or null if
   * aTopLevelClass is null.
   */
  public static Map getNetworksByClass(String aTopLevelClass, PRThread aThread)
  {
    if (aTopLevelClass == null)
    {
      return null;
    }

    Map networkMap = new HashMap();

    Map mapToUse = selectMap(InferenceEngine.EXPRESSIONS_FLAVOR, InferenceEngine.PROPERTY_SCOPE);
    if (oLog.isDebugEnabled())
    {
      oLog.debug("getNetworksByClass(): Searching dependency network cache for class: " + aTopLevelClass);
    }

    // The keys are copied to an array so building networks inside the loop can update the
    // concurrent map safely. An empty map gives a one-slot null array, and the size check below
    // keeps the loop from running.
    String[] keys = (String[]) mapToUse.keySet().toArray(new String[1]);
    boolean doEmptyProcessing = true;
    ClassInfo ci = aThread.getDictionary().getClassInfo(aTopLevelClass);

    if (mapToUse.size() > 0)
    {
      for (int keyIdx = 0; keyIdx < keys.length; keyIdx++)
      {
        String className = keys[keyIdx];
        // When the top-level class is not in the dictionary, no class can match, and an empty map
        // is returned.
        if (ci != null)
        {
          ClassDefinition cd = aThread.getDatabase().getClassDef(className);
          if (cd != null)
          {
            String ruleSetName = cd.getRuleSetName();
            // Networks whose class's ruleset is not on the requestor's list are left out.
            if (((PRRequestorImpl) aThread.getRequestor()).getRulesetList().indexOfAnyVersion(ruleSetName) < 0)
            {
              if (oLog.isDebugEnabled())
              {
                oLog.debug("getNetworksByClass(): User cannot access ruleset " + ruleSetName
                  + "; skipping inclusion in network display.");
              }

            }
            else
            {
              boolean matches = false;
              if (doEmptyProcessing)
              {
                //Also match classes that are ancestors of the top-level class.
                ClassInfo thisCi = aThread.getDictionary().getClassInfo(className);
                // doEmptyProcessing is always true here, so ancestors of the top-level class match
                // as well as the class and its descendants. The else branch is never taken.
                matches = aTopLevelClass.equals(className) || ci.isAncestorOf(className) || thisCi.isAncestorOf(aTopLevelClass);
              }
              else
              {
                matches = aTopLevelClass.equals(className) || ci.isAncestorOf(className);
              }

              if (matches)
              {
                if (!hasCacheEntryValue(InferenceEngine.EXPRESSIONS_FLAVOR, className, aThread))
                {
                  InferenceEngineCacheManager.readDeclarativeRules(className, aThread, InferenceEngine.EXPRESSIONS_FLAVOR);
                }

                DependencyNetwork dn = (DependencyNetwork) getDependencyNetwork(InferenceEngine.EXPRESSIONS_FLAVOR,
                  InferenceEngine.PROPERTY_SCOPE,
                  className, aThread);

                // Networks that exist but have no designations are left out of the result.
                if ((dn != null) && dn.hasDefinedDesignations())
                {
                  networkMap.put(className, dn);
                }
              }
            }
          }
        }
      }
    }

    return networkMap;
  }

  /**
   * The method provides a way to get a cached dependency network based on top level class.
   * This method will try to match the current ruleset list.
   *
   * <p>Empty networks are returned as null.</p>
   *
   * @param aFlavor The flavor of the requested network --the value of which corresponds to
   * one of the defined *Flavor constants.
   * @param aScope The scope of the requested network.
   * @param aTopLevelClass The top level class for the Expressions Dependency network (called Target in Rule-Declare-Expressions).
   * @param aThread This PRThread instance establishes the context for operation.
   * @return The dependency network or null if none found.
   *
   * @see InferenceEngine#CONSTRAINT_FLAVOR
   * @see InferenceEngine#EXPRESSIONS_FLAVOR
   * @see InferenceEngine#ONCHANGE_FLAVOR
   * @see InferenceEngine#TRIGGER_FLAVOR
   */
  public static BasicDependencyNetwork getDependencyNetwork(int aFlavor, int aScope, String aTopLevelClass, PRThread aThread)
  {
    return getDependencyNetwork(aFlavor, aScope, aTopLevelClass, aThread, null);
  }

  /**
   * The method provides a way to get a cached dependency network based on top level class.
   * This method will try to match the given ruleset list, or the requestor's ruleset list
   * if none is given.
   *
   * <p>Empty networks are returned as null.</p>
   *
   * @param aFlavor The flavor of the requested network --the value of which corresponds to
   * one of the defined *Flavor constants.
   * @param aScope The scope of the requested network.
   * @param aTopLevelClass The top level class for the Expressions Dependency network (called Target in Rule-Declare-Expressions).
   * @param aThread This PRThread instance establishes the context for operation.
   * @param ruleSetList The ruleset list to search for. May be null.
   * @return The dependency network or null if none found.
   *
   * @see InferenceEngine#CONSTRAINT_FLAVOR
   * @see InferenceEngine#EXPRESSIONS_FLAVOR
   * @see InferenceEngine#ONCHANGE_FLAVOR
   * @see InferenceEngine#TRIGGER_FLAVOR
   */
  public static BasicDependencyNetwork getDependencyNetwork(int aFlavor, int aScope, String aTopLevelClass, PRThread aThread, RulesetList ruleSetList)
  {
    if (aTopLevelClass == null)
    {
      return null;
    }

    Map mapToUse = selectMap(aFlavor, aScope);
    if (oLog.isDebugEnabled())
    {
      oLog.debug("getDependencyNetwork(): Searching dependency network cache for class: " + aTopLevelClass);
    }

    //Create a hash string to represent the ruleset list and locale from the
    //requestor.
    String sRuleSetListHash = null;
    RulesetList rsList = ruleSetList;
    // With no list given, the requestor's precomputed encoded list is used. This has to agree with
    // what CacheEntry computes, or no entry would ever match.
    if (rsList == null) 
    {
      rsList = ((PRRequestorImpl) aThread.getRequestor()).getAuthorization().getRuleSets();
      sRuleSetListHash = ((PRRequestorImpl) aThread.getRequestor()).getAuthorization().getEncodedRuleSetListAndLocale();
    }
    else
    {
      sRuleSetListHash = AuthorizationUtils.calculateEncodedRuleSetListAndLocale(rsList);
    }

    MostRecentlyUsedList depNets = null;

    Object objContents = mapToUse.get(aTopLevelClass);
    // A missing key and the gNetNotInitialized marker are both treated as "not built", and null is
    // returned.
    if (objContents != null && !objContents.equals(gNetNotInitialized)) {
      depNets = (MostRecentlyUsedList)objContents;
    } else {
      depNets = null;
    }

    if (depNets == null)
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug("getDependencyNetwork(): Dependency network value not found for: " + aTopLevelClass +
          " or its parents.");
      }

      return null;
    }

    BasicDependencyNetwork dn = (BasicDependencyNetwork) getElementByRuleSetList (depNets, sRuleSetListHash, rsList);

    // An empty network is reported as null, the same as a miss, so callers cannot tell the two
    // apart.
    if ((dn == null) || !dn.hasDefinedDesignations())
    {
      if (dn == null)
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug("No dependency network found for class " + aTopLevelClass);
        }
      }
      else
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug("Empty " + getFlavorName(aFlavor) + " dependency network found for class " + aTopLevelClass);
        }
      }
      dn = null;
    }
    else
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug(getFlavorName(aFlavor) + ": Dependency network found for class " + aTopLevelClass + " matching user ruleset list '" + rsList.toString());
      }
    }

    return dn;
  }

  /**
   * Indicates whether a network entry exists for the given class or one of its
   * ancestors. This does <b>not</b> guarantee that the network has been built.
   *
   * @param aFlavor The flavor of the requested network --the value of which corresponds to
   * one of the defined *Flavor constants.
   * @param aClassName The top-level class (actually, a possible top-level class)
   * to check for the existence of a network.
   * @param aThread This PRThread instance establishes the context for operation.
   * @return True if a network entry exists for the class or an ancestor; false if not.
   */
   public static final boolean hasCacheEntryKey(int aFlavor, String aClassName, PRThread aThread)
  {

    boolean result = hasCacheEntry(aFlavor, aClassName, aThread, false);
    if (oLog.isDebugEnabled())
    {
      oLog.debug("hasCacheEntryKey() for " + getFlavorName(aFlavor) + " returning " + result + " for " + aClassName);
    }
    return result;
  }

  /**
   * Indicates whether a built network exists for the given class or one of its
   * ancestors that matches the requestor's ruleset list.
   *
   * @param aFlavor The flavor of the requested network --the value of which corresponds to
   * one of the defined *Flavor constants.
   * @param aClassName The top-level class (actually, a possible top-level class)
   * to check for the existence of a network.
   * @param aThread This PRThread instance establishes the context for operation.
   * @return True if a built network exists for the class or a superclass; false if not.
   */
  public static final boolean hasCacheEntryValue(int aFlavor, String aClassName, PRThread aThread)
  {
    boolean result = hasCacheEntry(aFlavor, aClassName, aThread, true);
    if (oLog.isDebugEnabled())
    {
      oLog.debug("hasCacheEntryValue() for " + getFlavorName(aFlavor) + " returning " + result + " for " + aClassName);
    }
    return result;
  }

  /**
   * Retrieves the class key to be used for the network of the given class: the
   * class itself if it has a map entry, otherwise the nearest ancestor that has one.
   *
   * @param aFlavor The flavor of the requested network --the value of which corresponds to
   * one of the defined *Flavor constants.
   * @param aClassName The top-level class to check.
   * @param aThread This PRThread instance establishes the context for operation.
   * @return The class that should be used instead of the class that was passed; null if
   * no acceptable network exists.
   */
  public static final String getClassToUse(int aFlavor, String aClassName, PRThread aThread)
  {
    String classToUse = null;

    // In build-all mode every class keys its own network, and no ancestor lookup is done.
    if (isBuildAllDepNetsEnabled())
    {
      classToUse = aClassName;
    }
    else
    {
      Map mapToUse = selectMap(aFlavor);
      if (mapToUse.containsKey(aClassName))
      {
        classToUse = aClassName;
      }
      else
      {
        if (aThread != null)
        {
          String parentClassName = null;
          ClassDefinition classDef = aThread.getDatabase().getClassDef(aClassName);
          if (classDef != null)
          {
            // Ancestors are tried in the order the iterator returns them, and the first one
            // present in the map wins. A map entry counts even while it is still
            // gNetNotInitialized.
            for (Iterator ancestorIter=classDef.getAncestorIter();ancestorIter.hasNext();)
            {
              ClassDefinition ancestor = (ClassDefinition) ancestorIter.next();
              parentClassName = ancestor.getName();

              if (oLog.isDebugEnabled())
              {
                oLog.debug("Checking " + parentClassName);
              }

              if (mapToUse.containsKey(parentClassName))
              {
                classToUse = parentClassName;
                break;
              }
            }
          }
        }
      }
    }

    return classToUse;
  }

  /**
   * This determines whether the given instance change would require a dependency network
   * to clear because of a declarative rule reference. This method uses the gRuleReferences map
   * to determine whether such a change is necessary.
   *
   * <p>Note that this method will not return a NetworkClass instance for an affected network,
   * but rather only a String for the affected class.</p>
   *
   * <p>This method will only check the given flavor of declarative rule.</p>
   *
   * @param aFlavor The flavor of the requested network --the value of which corresponds to
   * one of the defined *Flavor constants.
   * @param aInstancePage A map of the instance's properties (only the class and key are required).
   * @param aThread This PRThread instance establishes the context for operation.
   * @return A HashsetOfString containing class names that should be cleared, or null if
   * no action is required.
   */
  protected static HashsetOfString needToClearNetwork(int aFlavor, StringMap aInstancePage, PRThread aThread)
  {
    if (oLog.isDebugEnabled())
    {
      oLog.debug("needToClearNetwork() " + getFlavorName(aFlavor) + ": For changed instance " + aInstancePage.getString("pzInsKey"));
    }

    PegaAPI pega = (PegaAPI) aThread.getPublicAPI();

    if (pega == null)
    {
      return null;
    }

    HashsetOfString classesToClear = null;

    // The key must be built the same way as when the reference sets were registered, or the lookup
    // will miss.
    String key = ChainingRuleProcessor.DeclarativeRuleReferenceSet.createKey(aInstancePage, aThread, false);
    ChainingRuleProcessor.DeclarativeRuleReferenceSet classSet = (ChainingRuleProcessor.DeclarativeRuleReferenceSet) gRuleReferenceSets.get(key);
    if (classSet != null)
    {
      for (Iterator i=classSet.getReferences().iterator();i.hasNext();)
      {
        ChainingRuleProcessor.DeclarativeRuleReferenceSet.Association assoc = (ChainingRuleProcessor.DeclarativeRuleReferenceSet.Association) i.next();

        // Only associations of the requested flavor are collected. The result is null, not an
        // empty set, when none apply.
        if (assoc.getFlavor() == aFlavor)
        {
          if (classesToClear == null)
          {
            classesToClear = new HashsetOfString();
          }
          classesToClear.add(assoc.getClassName());
        }
      }
    }
    else
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug("needToClearNetwork(): No match found in gRuleReferences");
      }
    }

    if (oLog.isDebugEnabled())
    {
      oLog.debug("needToClearNetwork(): " + (classesToClear != null ? classesToClear.toString() : "(none)") + " for instance " +
        aInstancePage.getString("pzInsKey"));
    }

    return classesToClear;
  }

  /**
   * This method finds the expressions networks, accessible with the requestor's
   * ruleset list, that contain a variable designation for the given property.
   *
   * If the Dependency network for a cached class is not already built, it will read the
   * Declare Expressions for the class and build the network.
   *
   * @param aClassName The class of the property for which we get the expressions rules.
   * @param aPropertyName The name of the property
   * @param aThread The thread with which to perform the operation.
   * @return The DependencyNetwork instances by top level class
   */
  public static Map findPropertyInExpressionNetworks(String aClassName, String aPropertyName, PRThread aThread)
  {
    RulesetList rsList = ((PRRequestorImpl) aThread.getRequestor()).getAuthorization().getRuleSets();
    Map networkMap = new HashMap();
    Set keySet = gExpressionNetworks.keySet();
    // The keys are snapshotted because readDeclarativeRules below writes into gExpressionNetworks
    // during the loop.
    Object[] keys = keySet.toArray();

    for (int idx = 0; idx < keys.length; idx++)
    {
      String classKey = (String) keys[idx];

      ClassDefinition cd = aThread.getDatabase().getClassDef(classKey);
      if (cd != null)
      {
        String ruleSetName = cd.getRuleSetName();

        if (rsList.indexOfAnyVersion(ruleSetName) < 0)
        {
          if (oLog.isDebugEnabled())
          {
            oLog.debug("findPropertyInExpressionNetworks(): User cannot access ruleset " + ruleSetName + "; skipping inclusion in network display.");
          }
        }
        else
        {
          if (!InferenceEngineCacheManager.hasCacheEntryValue(InferenceEngine.EXPRESSIONS_FLAVOR, classKey, aThread))
          {
            InferenceEngineCacheManager.readDeclarativeRules(classKey, aThread, InferenceEngine.EXPRESSIONS_FLAVOR);
          }

          DependencyNetwork dn = (DependencyNetwork) getDependencyNetwork(InferenceEngine.EXPRESSIONS_FLAVOR, InferenceEngine.PROPERTY_SCOPE,
            classKey, aThread);

          if ((dn != null) && dn.hasDefinedDesignations())
          {
            IVariableDesignation vd = dn.getVariableDesignationByKeys(aThread, aClassName, aPropertyName);
            if (vd != null)
            {
              networkMap.put(classKey, dn);
            }
          }

        }
      }
    }
    return networkMap;
  }

  /**
   * This method returns the property to expression map currently cached.
   * @return the Map that maps property to expressions.
   */
  public static Map getPropertyToExpressionMap()
  {
    return gPropertyToExpressionMap;
  }

  /**
   * This method returns a copy of the expression network map currently cached.
   *
   * @return The map of existing expression networks.
   */
  public static synchronized Map getExpressionNetworkMap()
  {
    // These accessors return a shallow copy. The MostRecentlyUsedList values are shared with the
    // live cache.
    return new HashMap(gExpressionNetworks);
  }

  /**
   * This method returns a copy of the constraint network map currently cached.
   *
   * @return The map of existing constraint networks.
   */
  public static synchronized Map getConstraintNetworkMap()
  {
    return new HashMap(gConstraintNetworks);
  }

  /**
   * This method returns a copy of the set of classes that have index variable
   * designations in them-- the contents of gVariableDesignationClasses.
   *
   * @return The Set of class names.
   */
  public static synchronized Set getVariableDesignationClassMap()
  {
    return new HashSet(gVariableDesignationClasses);
  }

  /**
   * This method returns a copy of the onchange network map currently cached.
   *
   * @return The map of existing onchange networks.
   */
  public static synchronized Map getOnChangeNetworkMap()
  {
    return new HashMap(gOnChangeNetworks);
  }

  /**
   * This method returns a copy of the trigger dependency network map currently cached.
   *
   * @return The map of existing trigger networks.
   */
  public static synchronized Map getTriggerDependencyNetworkMap()
  {
    return new HashMap(gTriggerDependencyNetworks);
  }

  /**
   * This method returns a copy of the trigger action network map currently cached.
   *
   * @return The map of existing trigger action networks.
   */
  public static synchronized Map getTriggerActionNetworkMap()
  {
    return new HashMap(gTriggerActionNetworks);
  }


  /**
   * This returns the DeclarativeRuleReferenceSet instance for a cache key.
   *
   * @param aKey The key of the DeclarativeRuleReferenceSet to be returned
   * @return The desired DeclarativeRuleReferenceSet, or null if no reference for that
   * key exists.
   */
  static synchronized ChainingRuleProcessor.DeclarativeRuleReferenceSet getRuleReference(String aKey)
  {
    return (ChainingRuleProcessor.DeclarativeRuleReferenceSet) gRuleReferenceSets.get(aKey);
  }

  /**
   * This returns the index entries for a top-level class, as a list with a single element.
   *
   * <p>The element is null if no class with a Declare Index map entry is found for the
   * class or its ancestors, or if the entry has not been built. If the entry is built but
   * has no match for the requestor's ruleset list, the element is an empty IndexEntry.</p>
   *
   * @param aTopLevelClass The top-level class of the IndexEntry to be returned.
   * @param aThread The thread with which to perform the operation.
   * @return A list holding the desired IndexEntry (a copy) or null.
   *
   * @see #gIndexReferenceCache
   * @see IndexEntry
   */
  public static List getIndexReferencesForClass(String aTopLevelClass, PRThread aThread)
  {
    RulesetList rsList = ((PRRequestorImpl) aThread.getRequestor()).getAuthorization().getRuleSets();
    String sRuleSetListHash = ((PRRequestorImpl) aThread.getRequestor()).getAuthorization().getEncodedRuleSetListAndLocale();
    ArrayList alResults = new ArrayList();

    String classToUse = getClassToUse(InferenceEngine.INDEX_FLAVOR, aTopLevelClass, aThread);

    // Callers always get a list with exactly one element, which may be null. They can iterate it
    // without a null check on the list itself.
    if(classToUse==null)
    {
      alResults.add(null);
      return alResults;
    }

    Object objContents = gIndexReferenceCache.get(classToUse);
    if (objContents != null && !objContents.equals(gNetNotInitialized))
    {
      MostRecentlyUsedList l = (MostRecentlyUsedList)objContents;
      IndexEntry indexEntry = (IndexEntry) getElementByRuleSetList(l, sRuleSetListHash, rsList);
      if (indexEntry != null)
      {
        // A copy is returned so callers cannot change the cached entry. If the entry is built but
        // nothing matches the ruleset list, an empty IndexEntry stands for "built, no indexes" and
        // a null element stands for "not built".
        alResults.add(new IndexEntry(indexEntry));
      }
      else
      {
        alResults.add(new IndexEntry());
      }
    }
    else
    {
      alResults.add(null);
    }
    return alResults;
  }

  /**
   * This method provides a way to get all the VariableDescriptions of all
   * flavors for a given class hierarchy.
   *
   * @param topLevelClass The top level class for the Expressions Dependency network
   * @param aThread The thread with which to perform the operation.
   * @return a Map of unsubscripted property names to Sets of VariableDescriptions
   */
  static Map getVariableDescriptions(String topLevelClass, PRThread aThread)
  {
    if (oLog.isDebugEnabled())
    {
      oLog.debug("getVariableDescriptions: " + topLevelClass);
    }

    Map resultList = new HashMap();
    // The flavors share one result map, so the first flavor to add a description for a property
    // wins in its bucket. This order decides which descriptions reach callers first.
    findVariableDescriptions(InferenceEngine.EXPRESSIONS_FLAVOR, resultList, topLevelClass, aThread);
    findVariableDescriptions(InferenceEngine.CONSTRAINT_FLAVOR, resultList, topLevelClass, aThread);
    findVariableDescriptions(InferenceEngine.INDEX_FLAVOR, resultList, topLevelClass, aThread);
    findVariableDescriptions(InferenceEngine.ONCHANGE_FLAVOR, resultList, topLevelClass, aThread);
    findVariableDescriptions(InferenceEngine.TRIGGER_FLAVOR, resultList, topLevelClass, aThread);

    return resultList;
  }

  /**
   * Indicates whether the inference engine cache includes network info for the specified class.
   *
   * @param aClassName The name of the class for which to test.
   * @param aThread The thread with which to perform the operation.
   * @return True if the specified class or one of its ancestors is included in the
   *    <code>gVariableDesignationClasses</code> set.
   */
  static boolean containsClass(String aClassName, PRThread aThread)
  {

    boolean res = false;

    // Restricted system classes always report false, even when they are in the set.
    if (isRestrictedSystemClass(aClassName))
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug("containsClass returning " + res + " for all system classes, including:  " + aClassName);
      }
      return false;
    }

    if (gVariableDesignationClasses.contains(aClassName))
    {
      res = true;
    }
    else
    {
      if (aThread != null)
      {
        String parentClassName = aClassName;
        if (oLog.isDebugEnabled())
        {
          oLog.debug("containsClass: Checking " + parentClassName);
        }

        //check to see if an ancestor of aClassName is in gVariableDesignationClasses
        ClassDefinition classDef = aThread.getDatabase().getClassDef(aClassName);
        if (classDef != null)
        {
          for (Iterator ancestorIter = classDef.getAncestorIter(); ancestorIter.hasNext();)
          {
            ClassDefinition ancestor = (ClassDefinition) ancestorIter.next();
            parentClassName = ancestor.getName();

            if (oLog.isDebugEnabled())
            {
              oLog.debug("containsClass: Checking " + parentClassName);
            }

            if (gVariableDesignationClasses.contains(parentClassName))
            {
              res = true;
              break;
            }
          }
        }
        else if (oLog.isDebugEnabled())
        {
          oLog.debug("containsClass: Class def not found.");
        }

      }
      else
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug("containsClass has no Thread to use");
        }
      }
    }


    if (oLog.isDebugEnabled())
    {
      oLog.debug("containsClass: returning " + res + " for:  " + aClassName);
    }
    return res;
  }

  /*
   * Utility Methods
   */

  /**
   * This method finds an element of the list in the given cache
   * that represents a cache entry for the given ruleset list.
   *
   * @param aSourceList The MostRecentlyUsedList to search.
   * @param aRulesetListHash The encoded ruleset list to search for.
   * @param aRsList The Ruleset list (in usable form) to search for.
   * @return The NetworkCacheEntry for the specified stack, or null if none can be found.
   */
  private static final NetworkCacheEntry getElementByRuleSetList(MostRecentlyUsedList aSourceList,
                                                                  String aRulesetListHash,
                                                                  RulesetList aRsList)
  {
    if (aSourceList.size() > 0)
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug("getElementByRuleSetList(): Looking for [" + aRsList.getLocale() + "] " + aRsList.toString(true));
      }

      // The list is copied to an array to search a snapshot. Null slots are skipped, for example
      // when the list shrinks between size() and toArray.
      CacheEntry[] ceList = new CacheEntry[aSourceList.size()];

      aSourceList.toArray(ceList);

      if (ceList.length > 0)
      {
        for (int idx = 0; idx < ceList.length; idx++)
        {
          CacheEntry ce = ceList[idx];

          if (ce != null)
          {
            // The first entry with an equal hash is returned. The entry is looked up in
            // NetworkCache by key, so an entry already evicted there gives null here even though
            // the hash matched.
            if (aRulesetListHash.equals(ce.mRulesetListHash))
            {
              NetworkCacheEntry nce = NetworkCache.getEntry(ce.mEntryKey);

              if (oLog.isDebugEnabled())
              {
                oLog.debug("getElementByRuleSetList(): Found dependency network with matching ruleset list");
              }
              return nce;
            }
            else if (oLog.isDebugEnabled())
            {
              oLog.debug("getElementByRuleSetList(): Current entry doesn't match request.");
            }
          }
        }
      }
      else if (oLog.isDebugEnabled())
      {
        oLog.debug("getElementByRuleSetList(): No entries found in list.");
      }
    }
    else if (oLog.isDebugEnabled())
    {
      oLog.debug("getElementByRuleSetList(): No entries found in list.");
    }

    return null;
  }

  /**
   * This method returns data about the network caches of the specified type,
   * as one Map per cached rule designation, variable designation or index
   * variable description and definition.
   *
   * @param aFlavor The flavor of the requested network <i>map</i>--the value
   *  of which corresponds to one of the defined *Flavor constants.
   * @return A List containing Maps with network debug data.
   *
   * @see InferenceEngine#CONSTRAINT_FLAVOR
   * @see InferenceEngine#EXPRESSIONS_FLAVOR
   * @see InferenceEngine#INDEX_FLAVOR
   * @see InferenceEngine#ONCHANGE_FLAVOR
   * @see InferenceEngine#TRIGGER_FLAVOR
   */
  static List dumpNetwork(int aFlavor)
  {
    List l = new LinkedList();
    if (aFlavor == InferenceEngine.INDEX_FLAVOR)
    {
      if (gIndexReferenceCache.size() == 0)
      {
        return l;
      }
      
      // The array is sized 1 so the cast works for an empty set. The size check below still guards
      // the loop.
      String[] tlcArray = (String[]) gIndexReferenceCache.keySet().toArray(new String[1]);
      if (gIndexReferenceCache.size() > 0)
      {        
        // For each Class.
        for (int tlcIdx = 0; tlcIdx < tlcArray.length; tlcIdx++)
        {
          String tlc = tlcArray[tlcIdx];
          Object objContents = gIndexReferenceCache.get(tlc);

          MostRecentlyUsedList dnList = null;
              
          if (objContents != null && !objContents.equals(gNetNotInitialized)) {
            dnList = (MostRecentlyUsedList)objContents;
          }

          if ((dnList != null) && (dnList.size() > 0))
          {
            CacheEntry[] ceList = new CacheEntry[dnList.size()];

            dnList.toArray(ceList);
            if (ceList.length != 0)
            {
              // For each rule set list.
              for (int ceIdx = 0; ceIdx < ceList.length; ceIdx++)
              {
                CacheEntry ce = ceList[ceIdx];

                if (ce != null)
                {
                  IndexEntry ice = (IndexEntry) NetworkCache.getEntry(ce.mEntryKey);
                  if (ice != null)
                  {
                    Iterator icIter = ice.keySet().iterator();
                    while (icIter.hasNext())
                    {
                      String icKey = (String) icIter.next();
                      IndexVariableDescription ivd = (IndexVariableDescription) ice.get(icKey);
                      Map idxInfo = new TreeMap();
                      idxInfo.put("accessCount", Long.toString(ivd.getAccessCount()));
                      idxInfo.put("topLevelClassName", tlc);
                      idxInfo.put("declType", getFlavorName(aFlavor));
                      idxInfo.put("rsList", ce.mRulesetList.toString());
                      idxInfo.put("className", ivd.getClassName());
                      idxInfo.put("instanceKey", ivd.getPropertyPath());
                      idxInfo.put("inputs", Integer.toString(ivd.purposeMapSize()));
                      idxInfo.put("outputs", "0");
                      l.add(idxInfo);
                      // Pooled arrays can be longer than the purpose count, so the trailing slots
                      // are null and skipped. The array is always released in finally.
                      Object[] purposes = ObjectArrayFactory.acquire(ivd.purposeMapSize());
                      try {
                        ivd.purposeMapToKeyArray(purposes);
                        // For each index definition for a given variable (indicated by purposes).
                        for (int idx = 0; idx < purposes.length; idx++)
                        {
                          String purpose = (String) purposes[idx];
                          if (purpose != null)
                          {
                            IndexDefinition def = ivd.getFromPurpose(purpose);
                            Map defInfo = new TreeMap();
                            defInfo.put("accessCount", "0");
                            defInfo.put("topLevelClassName", tlc);
                            defInfo.put("declType", getFlavorName(aFlavor));
                            defInfo.put("rsList", ce.mRulesetList.toString());
                            defInfo.put("className", def.getObjectClass());
                            defInfo.put("instanceKey", def.getRuleKey());
                            defInfo.put("inputs", Integer.toString(def.getPropertyMappings().size()));
                            defInfo.put("outputs", "0");
                            l.add(defInfo);
                          }
                        }
                      } finally {
                        ObjectArrayFactory.release(purposes);
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    else
    {
      Map networkMap = selectMap(aFlavor);

      String[] tlcArray = (String[]) networkMap.keySet().toArray(new String[1]);

      if (networkMap.size() > 0)
      {
        // For each Class.
        for (int tlcIdx = 0; tlcIdx < tlcArray.length; tlcIdx++)
        {
          String tlc = tlcArray[tlcIdx];
          Object objContents = networkMap.get(tlc);

          MostRecentlyUsedList dnList = null;
              
          if (objContents != null && !objContents.equals(gNetNotInitialized)) {
            dnList = (MostRecentlyUsedList)objContents;
            
          }

          if ((dnList != null) && (dnList.size() > 0))
          {
            CacheEntry[] ceList = new CacheEntry[dnList.size()];

            dnList.toArray(ceList);

            if (ceList.length != 0)
            {
              // For each rule set list.
              for (int ceIdx = 0; ceIdx < ceList.length; ceIdx++)
              {
                CacheEntry ce = ceList[ceIdx];

                if (ce != null)
                {
                  // List elements whose entry is no longer in the NetworkCache are skipped.
                  DependencyNetwork dn = (DependencyNetwork) NetworkCache.getEntry(ce.mEntryKey);
                  if (dn == null) continue;
                  Map crdMap = dn.getChainingRuleDesignations();
                  Iterator crdIter = crdMap.keySet().iterator();
                  while (crdIter.hasNext())
                  {
                    Map crdInfo = new TreeMap();
                    String crdKey = (String) crdIter.next();
                    RuleDesignation rd = (RuleDesignation) crdMap.get(crdKey);
                    crdInfo.put("accessCount", Long.toString(rd.getAccessCount()));
                    crdInfo.put("topLevelClassName", tlc);
                    crdInfo.put("declType", getFlavorName(aFlavor));
                    crdInfo.put("rsList", ce.mRulesetList.toString());
                    crdInfo.put("className", rd.getRuleClassName());
                    crdInfo.put("instanceKey", rd.getRuleKey());
                    int numOutputs, numInputs;
                    numInputs = 0;
                    numOutputs = 0;
                    if (rd instanceof ChainingRuleDesignation)
                    {
                      ChainingRuleDesignation crd = (ChainingRuleDesignation) rd;

                      numInputs = crd.getInputVariables().size();
                      numOutputs = crd.getOutputVariables().size();
                    }
                    crdInfo.put("inputs", Integer.toString(numInputs));
                    crdInfo.put("outputs", Integer.toString(numOutputs));
                    l.add(crdInfo);
                  }

                  Map varMap = dn.getVariableDesignations();
                  Iterator varIter = varMap.keySet().iterator();
                  while (varIter.hasNext())
                  {
                    Map varInfo = new TreeMap();
                    String varKey = (String) varIter.next();
                    VariableDesignationImpl vd = (VariableDesignationImpl) varMap.get(varKey);
                    varInfo.put("accessCount", Long.toString(vd.getAccessCount()));
                    varInfo.put("declType", getFlavorName(aFlavor));
                    varInfo.put("rsList", ce.mRulesetList.toString());
                    varInfo.put("topLevelClassName", tlc);
                    varInfo.put("className", vd.getClassName());
                    varInfo.put("instanceKey", vd.getPropertyPath());
                    int numInputs = vd.getRulesThatCompute().size();
                    varInfo.put("inputs", Integer.toString(numInputs));
                    int numOutputs = vd.getRulesThatUse().size();
                    varInfo.put("outputs", Integer.toString(numOutputs));
                    l.add(varInfo);
                  }
                }
              }
            }
          }
        }
      }
    }

    return l;
  }

  /*
   * Private methods
   */

  /**
   * Get a reference to the appropriate map for the given flavor and scope.
   * Property-scope is assumed unless specified.
   *
   * @param aFlavor The flavor of the requested network <i>map</i>--the value
   *  of which corresponds to one of the defined *Flavor constants.
   * @return The map that corresponds to the flavor.
   *
   * @see #selectMap(int, int)
   * @see InferenceEngine#EXPRESSIONS_FLAVOR
   * @see InferenceEngine#CONSTRAINT_FLAVOR
   * @see InferenceEngine#INDEX_FLAVOR
   * @see InferenceEngine#ONCHANGE_FLAVOR
   * @see InferenceEngine#TRIGGER_FLAVOR
   */
  protected static final Map selectMap(int aFlavor)
  {
    return selectMap(aFlavor, InferenceEngine.PROPERTY_SCOPE);
  }

  /**
   * Get a reference to the appropriate map for the given flavor and scope.
   *
   * <p>Scope is only significant when the flavor is TRIGGER_FLAVOR.</p>
   *
   * @param aFlavor The flavor of the requested network <i>map</i>--the value
   *  of which corresponds to one of the defined *Flavor constants.
   * @param aScope The scope of the requested map--the value of which corresponds
   *  to one of the defined *SCOPE constants.
   * @return The map that corresponds to the flavor.
   *
   * @see #selectMap(int)
   * @see InferenceEngine#EXPRESSIONS_FLAVOR
   * @see InferenceEngine#CONSTRAINT_FLAVOR
   * @see InferenceEngine#INDEX_FLAVOR
   * @see InferenceEngine#ONCHANGE_FLAVOR
   * @see InferenceEngine#TRIGGER_FLAVOR
   * @see InferenceEngine#PROPERTY_SCOPE
   */
  protected static final Map selectMap(int aFlavor, int aScope)
  {
    Map gExpressionNetworks;

    if (aFlavor == InferenceEngine.EXPRESSIONS_FLAVOR)
    {
      gExpressionNetworks = InferenceEngineCacheManager.gExpressionNetworks;
    }
    else if (aFlavor == InferenceEngine.CONSTRAINT_FLAVOR)
    {
      gExpressionNetworks = gConstraintNetworks;
    }
    else if (aFlavor == InferenceEngine.ONCHANGE_FLAVOR)
    {
      gExpressionNetworks = gOnChangeNetworks;
    }
    else if (aFlavor == InferenceEngine.TRIGGER_FLAVOR)
    {
      // Scope 4 selects the trigger action networks, which is how callers reach
      // gTriggerActionNetworks. Any other scope gives the trigger dependency map.
      if (aScope == 4)
      {
        //If we are building a action network, select the action networks cache.
        gExpressionNetworks = gTriggerActionNetworks;
      }
      else
      {
        //Otherwise, we need to default back to the trigger dependency network.
        gExpressionNetworks = gTriggerDependencyNetworks;
      }
    }
    else if (aFlavor == InferenceEngine.INDEX_FLAVOR)
    {
      gExpressionNetworks = gIndexReferenceCache;
    }
    else
    {
      // An unknown flavor is rejected rather than defaulting to some map.
      throw new InvalidParameterException("Invalid flavor: " + aFlavor);
    }
    return gExpressionNetworks;
  }

  /**
   * This method indicates whether the given node has a dependency network
   * defined for the class passed or one of its ancestors.
   *
   * @param aFlavor The flavor of the requested network --the value of which corresponds to
   * one of the defined *Flavor constants.
   * @param aClassName The concrete class key for which to check.
   * @param aThread This PRThread instance establishes the context for operation.
   * @param aValueRequired Whether a built network (not gNetNotInitialized) matching the
   * requestor's ruleset list must exist to return true.
   * @return TRUE if a dependency net exists with the given key.
   *
   */
  private static final boolean hasCacheEntry(int aFlavor, String aClassName, PRThread aThread, boolean aValueRequired)
  {
    String classToUse = aClassName;
    String className = aClassName;
    boolean contains;
    Map mapToUse = selectMap(aFlavor);
    // The map is selected before the null check, so an invalid flavor throws even for a null class
    // name.
    if (className == null)
    {
      return false;
    }

    // The Declare Index rule class itself is never treated as cached.
    if (aFlavor == InferenceEngine.INDEX_FLAVOR)
    {
      if ("Rule-Declare-Index".equals(aClassName))
      {
        return false;
      }
    }


    if (isRestrictedSystemClass(className))
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug("hasCacheEntry(): returning false for all system classes, including:  " + className);
      }

      return false;
    }

    MostRecentlyUsedList rsEntries = null;
    Object objContent;

    contains = mapToUse.containsKey(className);
    if (contains)
    {
      objContent = mapToUse.get(className);
      if (objContent != null && !objContent.equals(gNetNotInitialized)) {
        rsEntries = (MostRecentlyUsedList) objContent;
      } else {
        rsEntries = null;
      }
    }
    else
    {
      if (aThread == null)
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug("hasCacheEntry(): No thread specified");
        }
        return false;
      }

      // While deferred operations run, ancestor analysis is skipped and a class without its own
      // map entry reports false. This avoids database access in that phase.
      if (aThread.isProcessingDeferredOperations())
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug("hasCacheEntry(): Currently processing deferred operations, skipping class analysis.");
        }
        return false;
      }

      ClassDefinition classDef;

      classDef = aThread.getDatabase().getClassDef(className);
      String parentClassName = null;

      if (classDef != null)
      {
        for (Iterator ancestorIter = classDef.getAncestorIter(); ancestorIter.hasNext();)
        {
          ClassDefinition ancestor = (ClassDefinition) ancestorIter.next();
          parentClassName = ancestor.getName();
          contains = mapToUse.containsKey(parentClassName);
          if (contains)
          {
            classToUse = parentClassName;
            if (oLog.isDebugEnabled())
            {
              oLog.debug("hasCacheEntry(): Using map for " + classToUse);
            }
            objContent = mapToUse.get(parentClassName);
            if (objContent != null && !objContent.equals(gNetNotInitialized)) {
              rsEntries = (MostRecentlyUsedList) objContent;
            } else {
              rsEntries = null;
            }
            break;
          }
        }
      }

      if (!contains)
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug("hasCacheEntry(): Map not found for: " + className + " or its parents.");
        }

        return false;
      }
    }

    // The key-only check is satisfied by any map entry, built or not, on the class or an ancestor.
    if (aValueRequired == false)
    {
      return true;
    }

    //When networks are built for all classes, an ancestor's entry does not count.
    if (isBuildAllDepNetsEnabled() && !classToUse.equals(aClassName))
    {
      return false;
    }

    // Without a thread there is no ruleset list to match, so any built entry counts.
    if (aThread == null)
    {
      if (rsEntries == null)
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug("hasCacheEntry(): returning false for unbuilt entry ("+getFlavorName(aFlavor)+"):  " + classToUse);
        }
        return false;
      }

      if (oLog.isDebugEnabled())
      {
        oLog.debug("hasCacheEntry(): returning true for built entry:  " + classToUse);
      }
      return true;
    }


    // If the entry still holds gNetNotInitialized, the network has not been built;
    // treat that as a miss.
    if (rsEntries == null)
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug("hasCacheEntry(): returning false for unbuilt entry:  " + classToUse);
      }
      return false;
    }

    RulesetList rsList = null;
    String sRuleSetListHash = null;
    // aThread is always non-null here, because the null case returned above.
    if (aThread != null)
    {
      rsList = ((PRRequestorImpl) aThread.getRequestor()).getAuthorization().getRuleSets();
      sRuleSetListHash = ((PRRequestorImpl) aThread.getRequestor()).getAuthorization().getEncodedRuleSetListAndLocale();
    }

    if (oLog.isDebugEnabled())
    {
      oLog.debug("hasCacheEntry(): Searching " + classToUse + " for match of user's ruleset list: " + rsList.toString(true));
    }

    // Look for a network for this ruleset list.
    NetworkCacheEntry nce = getElementByRuleSetList(rsEntries, sRuleSetListHash, rsList);

    if (nce != null)
    {
      return true;
    }
    else
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug("hasCacheEntry(): Dependency network entry not found for: " + classToUse + " matching user's ruleset list: " + rsList.toString(true));
      }

      return false;
    }
  }

  /**
   * This method looks for variable descriptions in a dependency network.
   * It does this by using the topLevel class of the network, and looking at
   * the ancestor classes to it, processing from the bottom up.
   *
   * @param aFlavor The flavor of the network to process.
   * @param aResultList A Map that provides a mapping between unsubscripted property names
   * and the VariableDescriptions for those properties. Contains sets of VariableDescriptions.
   * @param topLevelClass The top level class of the dependency network to process.
   * @param aThread This PRThread instance establishes the context for operation.
   */
  private static final void findVariableDescriptions(int aFlavor, Map aResultList, String topLevelClass, PRThread aThread)
  {
    DependencyNetwork depNet;

    depNet = null;
    String className = topLevelClass;

    if (aFlavor == InferenceEngine.INDEX_FLAVOR)
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug("findVariableDescriptions(): [Index cache] Looking for class and its ancestors: " + className);
      }

      // An empty class name skips the index walk entirely.
      if (className.length() > 0)
      {
        ClassDefinition classDef = aThread.getDatabase().getClassDef(className);
        Iterator ancestorIter = null;

        if (classDef != null)
        {
          // In build-all mode the iterator stays null, so the do-while processes only the class
          // itself.
          if (isBuildAllDepNetsEnabled() == false)
          {
            ancestorIter = classDef.getAncestorIter();
          }
        }

        HashsetOfString processedPurposes = new HashsetOfString();

        // The body runs once for the class itself and then once per ancestor, including the last
        // ancestor read.
        do
        {
          if (oLog.isDebugEnabled())
          {
            oLog.debug("findVariableDescriptions(): Processing " + className);
          }

          List lstIndexRefs = getIndexReferencesForClass(className, aThread);

          for (int i = 0; i<lstIndexRefs.size(); i++) {
            IndexEntry indexCache = (IndexEntry) lstIndexRefs.get(i);
            if (indexCache != null)
            {
              if (oLog.isDebugEnabled())
              {
                oLog.debug("findVariableDescriptions(): Index cache found for: " + className + "; adding variable changes.");
              }
              Collection indexList = indexCache.values();
              VariableDescription[] indexArray = (VariableDescription[])indexList.toArray(new VariableDescription[1]);

              HashsetOfString purposesForClass = new HashsetOfString();

              for (int indexIdx = 0; indexIdx < indexArray.length; indexIdx++)
              {
                VariableDescription varDescription = indexArray[indexIdx];
                if (varDescription != null)
                {
                  IndexVariableDescription indexVarDesc = (IndexVariableDescription) varDescription;

                  if (oLog.isDebugEnabled())
                  {
                    oLog.debug("findVariableDescriptions(): Processing " + indexVarDesc.getPropertyPath());
                  }

                  Object[] purposes = ObjectArrayFactory.acquire(indexVarDesc.purposeMapSize());
                  boolean add = false;
                  try {
                    indexVarDesc.purposeMapToKeyArray(purposes);
                    if (indexVarDesc.purposeMapSize() > 0)
                    {
                      for (int idx = 0; idx < purposes.length; idx++)
                      {
                        String purpose = (String) purposes[idx];
                        if (purpose != null)
                        {
                          //See if the purpose is already encountered in a child class (already processed)
                          if (processedPurposes.contains(purpose))
                          {
                            if (oLog.isDebugEnabled())
                            {
                              oLog.debug("findVariableDescriptions(): " + purpose + " already processed.");
                            }
                          }
                          else
                          {
                            add = true;

                            IndexDefinition def = indexVarDesc.getFromPurpose(purpose);

                            if (def != null)
                            {
                              String availability = def.getAvailability();
                              // Blocked and withdrawn purposes are removed from the cached
                              // description but still recorded as processed, so ancestors cannot
                              // supply them. "No" purposes are removed and not recorded, so an
                              // ancestor's version can still apply.
                              if (availability.equalsIgnoreCase("Blocked") || availability.equalsIgnoreCase("Withdrawn"))
                              {
                                // removeFromPurpose changes the shared cached
                                // IndexVariableDescription, not a copy.
                                indexVarDesc.removeFromPurpose(purpose);
                              }
                              else if (availability.equalsIgnoreCase("No"))
                              {
                                indexVarDesc.removeFromPurpose(purpose);
                                continue;
                              }

                              add = true;
                              //Keep track of the purposes processed
                              purposesForClass.add(purpose);
                            }
                          }
                        }
                      }
                    }
                  } finally {
                    ObjectArrayFactory.release(purposes);
                  }

                  if (!add)
                  {
                    if (oLog.isDebugEnabled())
                    {
                      oLog.debug("findVariableDescriptions(): Not adding variable description, no unique purposes found");
                    }
                  }
                  else
                  {
                    if (oLog.isDebugEnabled())
                    {
                      oLog.debug("findVariableDescriptions(): [Index] Adding: " + varDescription.getPropertyPath());
                    }

                    // Descriptions are grouped by the property name with its subscript removed.
                    // For example, ".Items(3)" and ".Items(4)" share the bucket ".Items".
                    String bucketName = PropertyReference.removeSubscript(varDescription.getPropertyName());
                    Set variableCollection = (Set) aResultList.get(bucketName);

                    if (variableCollection == null)
                    {
                      variableCollection = new HashSet();
                      aResultList.put(bucketName, variableCollection);
                    }

                    variableCollection.add(varDescription);
                  }
                }
              }

              //Add all the purposes we used to our cumulative list for the hierarchy, so that we don't process a
              //corresponding purpose at a parent level.
              processedPurposes.addAll(purposesForClass);
            }
            else
            {
              if (oLog.isDebugEnabled())
              {
                oLog.debug("findVariableDescriptions(): Index cache not found for: " + className + "; checking for parent.");
              }

            }
          }
          if (ancestorIter != null && ancestorIter.hasNext())
          {
            ClassDefinition ancestorDef = (ClassDefinition) ancestorIter.next();
            className = ancestorDef.getName();
          }
          else
          {
            className = null;
          }
        }
        while (className != null);
      }
    }
    else if ((aFlavor == InferenceEngine.EXPRESSIONS_FLAVOR) || (aFlavor == InferenceEngine.CONSTRAINT_FLAVOR) ||
      (aFlavor == InferenceEngine.ONCHANGE_FLAVOR) || (aFlavor == InferenceEngine.TRIGGER_FLAVOR))
    {
      if (oLog.isDebugEnabled())
      {
        String type = "[Unknown cache]";
        switch (aFlavor)
        {
          case InferenceEngine.CONSTRAINT_FLAVOR:
          {
            type = "[Constraint cache]";
            break;
          }
          case InferenceEngine.EXPRESSIONS_FLAVOR:
          {
            type = "[Expression cache]";
            break;
          }
          case InferenceEngine.ONCHANGE_FLAVOR:
          {
            type = "[OnChange cache]";
            break;
          }
          case InferenceEngine.TRIGGER_FLAVOR:
          {
            type = "[Trigger cache]";
            break;
          }
        }

        oLog.debug("findVariableDescriptions(): " + type + " Looking for class and its ancestors: " + className);
      }

      //Unless configured in the node to allow processing in declare rule classes, don't process changes
      //resulting from those rules.
      if (!isDeclareExecOnRuleDeclareEnabled()) {
        // Declarative rule classes are skipped unless the node setting allows declare execution on
        // them.
        if (topLevelClass.startsWith("Rule-Declare")) {
          if (oLog.isDebugEnabled()) {
            oLog.debug("findVariableDescriptions(): top-level class " + topLevelClass + " is declarative rule class, skipping processing.");
          }
          return;
        }
      }

      Set addedExprVariables = new HashSet();

      if (className.length() > 0)
      {
        ClassDefinition classDef = aThread.getDatabase().getClassDef(className);
        boolean contains = false;
        Iterator ancestorIter = null;

        if (classDef != null)
        {
          // The ancestor walk happens only when walking networks for declarative class data is
          // enabled. Otherwise only the class itself is examined.
          if (isWalkNetworksForDeclClassDataEnabled())
          {
            ancestorIter = classDef.getAncestorIter();
          }
        }

        do
        {
          // A key-only entry means rules exist. If it is not yet built for this ruleset list, the
          // rules are read before the network is fetched.
          contains = hasCacheEntry(aFlavor, className, aThread, false);

          if (contains)
          {
            if (!hasCacheEntry(aFlavor, className, aThread, true))
            {
              oLog.debug("findVariableDescriptions(): Reading declarative rules for class: " + className);
              readDeclarativeRules(className, aThread, aFlavor);
            }
            depNet = (DependencyNetwork) getDependencyNetwork(aFlavor, InferenceEngine.PROPERTY_SCOPE, className, aThread);
          }
          else
          {
            depNet = null;
          }

          if (depNet != null)
          {
            if (oLog.isDebugEnabled())
            {
              oLog.debug("findVariableDescriptions(): Dependency network found for: " + className + "; adding variable changes.");
            }

            Collection varDesList = depNet.getVariableDesignations().values();
            for (Iterator varIterator = varDesList.iterator(); varIterator.hasNext(); )
            {
              IVariableDesignation varDes = (IVariableDesignation) varIterator.next();
              VariableDescription varDescription = new VariableDescription(varDes, className);

              //Exclude variable descriptions whose property path was already processed at a child class.
              if (addedExprVariables.contains(StringPool.add(varDescription.getPropertyPath())))
              {
                if (oLog.isDebugEnabled())
                {
                  oLog.debug("findVariableDescriptions(): Skipping: " + varDescription.getPropertyPath() + " in class " + varDescription.getClassName() + "; already defined in child class.");
                }
              }
              else
              {
                if (oLog.isDebugEnabled())
                {
                  oLog.debug("findVariableDescriptions(): [" + getFlavorName(aFlavor) + "] Adding: " + varDescription.getClassName() + varDescription.getPropertyPath() + " [in network " + className + "]");
                }

                String bucketName = PropertyReference.removeSubscript(varDescription.getPropertyName());
                Set variableCollection = (Set) aResultList.get(bucketName);

                if (variableCollection == null)
                {
                  variableCollection = new HashSet();
                  aResultList.put(bucketName, variableCollection);
                }

                variableCollection.add(varDescription);

                //Remember the property path so ancestor networks skip it.
                addedExprVariables.add(StringPool.add(varDescription.getPropertyPath()));
              }
            }
          }
          else
          {
            if (oLog.isDebugEnabled())
            {
              oLog.debug("findVariableDescriptions(): Dependency network not found for: " + className + "; checking for parent.");
            }
          }
          if (ancestorIter != null && ancestorIter.hasNext())
          {
            ClassDefinition ancestorDef = (ClassDefinition) ancestorIter.next();
            className = ancestorDef.getName();
          }
          else
          {
            className = null;
          }
        }
        while (className != null);
      }
    }
    else
    {
      throw new InvalidParameterException("Invalid flavor: " + aFlavor);
    }
  }

  static synchronized void putRuleReference(String aKey, ChainingRuleProcessor.DeclarativeRuleReferenceSet aDdr)
  {
    gRuleReferenceSets.put(aKey, aDdr);
  }

  /**
   * Opens the changed instance with the given key and passes it to
   * {@link #noteChange(StringMap, boolean, PRThread)}.
   *
   * @param aDb The APIs database instance. This method will not retain a reference
   * to this object.
   * @param aClassDef The class definition for the page that will receive the
   * processing
   * @param aInsKey The key of the page we should load and pass to the new {@link
   * #noteChange(StringMap, boolean, PRThread)} method.
   */
  public static void noteChange(DatabaseImpl aDb, ClassDefinition aClassDef, String aInsKey)
  {
    String instanceClass = aClassDef.getName();

    if (oLog.isDebugEnabled())
    {
      oLog.debug("noteChange() " + " (via System Pulse): " + instanceClass + ", key='" + aInsKey + "'");
    }

    try
    {
      // The instance is reopened from the database so noteChange sees the stored values.
      ClipboardPage instancePage = aDb.open(aInsKey, false);

      if (instancePage != null)
      {
        noteChange(instancePage, false, aDb.getThread());
      }
    }
    catch (BadClassDefinitionException bcdEx)
    {
      oLog.warn("Bad class definition encountered in Inference Engine: " + bcdEx.getMessage(), bcdEx);
    }
    catch (DatabaseException de)
    {
      oLog.error("Unable to open specified instance", de);
    }
  }

  /**
   * Clears the networks affected by a changed instance: either a declarative rule
   * itself, or an instance referenced by declarative rules.
   *
   * @param aInstancePage The page containing the changed instance.
   * @param aIsDelete If set, indicates that the instance was deleted.
   * @param aThread The thread to use in performing the operation.
   */
  public static void noteChange(StringMap aInstancePage, boolean aIsDelete, PRThread aThread)
  {
    if (aInstancePage == null)
    {
      return;
    }

    // When the change-based implementation is in use, this engine ignores changes entirely.
    if (DeclarativeCommon.runChangeBasedImplementation()) {
        return;
    }

    String instanceClass = aInstancePage.getString("pxObjClass");

    //Don't process for restricted system classes.
    if (isRestrictedSystemClass(instanceClass))
    {
      return;
    }

    String className = aInstancePage.getString("pyClassName");

    // An instance with no pyClassName affects no network.
    if (className.length() == 0)
    {
      return;
    }

    int flavor = 0;

    if (instanceClass.equals("Rule-Declare-Expressions"))
    {
      flavor = InferenceEngine.EXPRESSIONS_FLAVOR;

      // Clean up the PropertyToExpressionMap for any properties this expression defines.
      String targetProperty = aInstancePage.getString(".pyTargetProperty");
      String pageContextPath = aInstancePage.getString(".pyPageContextPath");
      String pyClassName = aInstancePage.getString("pyClassName");

      String partialKey = InfEngUtilsImpl.generatePartialPropertyKey(pyClassName, targetProperty, pageContextPath);
      // Keys containing the partial key for this class, target and context are removed, so every
      // cached expression mapping for that property is dropped.
      String[] keyArray = (String[]) gPropertyToExpressionMap.keySet().toArray(new String[1]);

      for (int k = 0; k < keyArray.length; k++)
      {
        String mapKey = keyArray[k];
        if (mapKey != null && mapKey.indexOf(partialKey) >= 0)
        {
          gPropertyToExpressionMap.remove(mapKey);
        }
      }
    }
    else if (instanceClass.equals("Rule-Declare-Constraints"))
    {
      flavor = InferenceEngine.CONSTRAINT_FLAVOR;
    }
    else if (instanceClass.equals("Rule-Declare-Index"))
    {
      flavor = InferenceEngine.INDEX_FLAVOR;
    }
    else if (instanceClass.equals("Rule-Declare-OnChange"))
    {
      flavor = InferenceEngine.ONCHANGE_FLAVOR;
    }
    else if (instanceClass.equals("Rule-Declare-Trigger"))
    {
      flavor = InferenceEngine.TRIGGER_FLAVOR;
    }
    else //We have something different, check for a rule reference.
    {

      HashsetOfString classesToClear = null;

      //First check for constraint rules.
      if ((classesToClear = needToClearNetwork(InferenceEngine.CONSTRAINT_FLAVOR,
        aInstancePage,
        aThread)) != null)
      {
        flavor = InferenceEngine.CONSTRAINT_FLAVOR;
      }
      //Check expression.
      else if ((classesToClear = needToClearNetwork(InferenceEngine.EXPRESSIONS_FLAVOR,
        aInstancePage,
        aThread)) != null)
      {
        flavor = InferenceEngine.EXPRESSIONS_FLAVOR;
      }
      else if ((classesToClear = needToClearNetwork(InferenceEngine.ONCHANGE_FLAVOR,
        aInstancePage,
        aThread)) != null)
      {
        flavor = InferenceEngine.ONCHANGE_FLAVOR;
      }
      else if ((classesToClear = needToClearNetwork(InferenceEngine.TRIGGER_FLAVOR,
        aInstancePage,
        aThread)) != null)
      {
        flavor = InferenceEngine.TRIGGER_FLAVOR;
      }

      if (classesToClear == null)
      {
        return;
      }

      // The backing key table of the set is walked directly, and its empty slots are null.
      for (int i = 0; i < classesToClear.keyTable.length; i++)
      {
        String theClass = classesToClear.keyTable[i];
        if (theClass != null)
        {
          if (oLog.isInfoEnabled())
          {
            oLog.info("Noting " + getFlavorName(flavor) + " dependency network change (via rule reference) to: " + theClass);
          }

          clearDependencyNetwork(flavor, theClass, aThread);
        }
      }
      return;
    }

    // An existing network is cleared here. For a save that is not a delete, it is cleared again
    // below; that also covers a class that had no map entry yet, and marks it as not built.
    if (hasCacheEntryKey(flavor, className, aThread))
    {
      if (oLog.isInfoEnabled())
      {
        oLog.info("Noting " + getFlavorName(flavor) + " dependency network change to: " + className);
      }

      clearDependencyNetwork(flavor, className, aThread);
    }

    if (aIsDelete == false)
    {
      if (oLog.isInfoEnabled())
      {
        oLog.info(getFlavorName(flavor) + ": New declarative rule found for: " + className);
      }
      InferenceEngineCacheManager.clearDependencyNetwork(flavor, className, aThread);
    }
  }

  /**
   * Clears all network caches in the inference manager.
   */
  public static void clear()
  {
    clearDependencyNetwork(InferenceEngine.EXPRESSIONS_FLAVOR, null, null);
    clearDependencyNetwork(InferenceEngine.CONSTRAINT_FLAVOR, null, null);
    clearDependencyNetwork(InferenceEngine.INDEX_FLAVOR, null, null);
    clearDependencyNetwork(InferenceEngine.ONCHANGE_FLAVOR, null, null);
    clearDependencyNetwork(InferenceEngine.TRIGGER_FLAVOR, null, null);
  }

  /**
   * This method initializes the declarative rule maps with the top-level classes
   * that have declarative rules of each flavor, marking each as not yet built,
   * and initializes the Declare Index cache the same way.
   */
  protected static void initializeMaps(PRThread aThread)
  {
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Initializing declarative rule maps.");
    }

    // This only logs the setting; the rule assembly itself is governed elsewhere.
    if (gDisableUpdateChangeProperties)
    {
      oLog.infoForced("Declarative processing: Disabling rule assembly during network creation.");
    }

    initializeNetMap(InferenceEngine.EXPRESSIONS_FLAVOR, aThread);
    initializeNetMap(InferenceEngine.CONSTRAINT_FLAVOR, aThread);
    initializeNetMap(InferenceEngine.ONCHANGE_FLAVOR, aThread);
    initializeNetMap(InferenceEngine.TRIGGER_FLAVOR, aThread);
    initializeIndexReferenceCache(aThread);
  }

  /**
   * This method reads the declarative rules of the given flavor for a top-level
   * class and stores the resulting network (or index entry) in the cache for the
   * given ruleset list. It does not update the contents of any given instance.
   *
   * <p>Rules that are not available ("No", "Blocked") are skipped; withdrawn rules are
   * re-resolved for the class. Rules are only read for rulesets in the ruleset list,
   * using an "any version" match.</p>
   *
   * @param aCheckJavaGeneration Whether the change properties of the rules are updated
   * (and the rules checked for errors) before processing.
   * @param aTopLevelClass The top level class of the dependency network for
   * which we read rules.
   * @param aThread The thread in which this operation is occurring. The context for the
   * read is established by this thread.
   * @param aFlavor The flavor of network to process. Must be one of the defined
   * values such as {@link InferenceEngine#CONSTRAINT_FLAVOR}.
   * @param ruleSetList The list of rulesets and versions to read from, or null to
   * use the requestor's ruleset list.
   * @param aRequireClass If true, then the network will only be stored if the
   * most specific class from the resolution algorithm matches the requested top-level
   * class.
   */
  public static final void readDeclarativeRules(boolean aCheckJavaGeneration, String aTopLevelClass,
                                                       PRThread aThread, int aFlavor, RulesetList ruleSetList, boolean aRequireClass)
  {

    // This is thrown rather than returned, so callers learn that this engine is switched off
    // instead of getting an empty network back.
    if (DeclarativeCommon.runChangeBasedImplementation()) {
    	throw new IllegalStateException("Implementation Error: The Inference Engine Declarative Implementation is disabled");
    }
    
    if (!InferenceEngine.isActive(aThread) || !InferenceEngine.isEnabled(aThread))
    {
      return;
    }

    if (aTopLevelClass == null)
    {
      oLog.error("readDeclarativeRules(): top-level class argument is null");
      return;
    }

    // The original tracking and auto-chaining flags are saved here and restored in the outer
    // finally. Reading rule pages must not record clipboard changes or fire chaining, and each
    // early return below still passes through that finally.
    boolean bOrigChangeTrack = InferenceEngine.isActive(aThread);
    InferenceEngine.setActive(aThread, false); //Don't track changes on the clipboard.
    boolean bOrigAutoChain = ((PRThreadImpl) aThread).getDisableAutoChaining();
    ((PRThreadImpl) aThread).setDisableAutoChaining(true); //Disable autoChaining when reading the data.

    boolean isIndex = false;



    String currentRule = null;

    try
    {
      if (aFlavor == InferenceEngine.INDEX_FLAVOR)
      {
        isIndex = true;
      }
      else if (!isDeclareExecOnRuleDeclareEnabled())
      {
        if (aTopLevelClass.startsWith("Rule-Declare"))
        {
          if (oLog.isDebugEnabled())
          {
            oLog.debug("readDeclarativeRules(): top-level class " + aTopLevelClass + " is declarative rule class, skipping read.");
          }
          return;
        }
      }

      DatabaseImpl db = (DatabaseImpl) aThread.getDatabase();
      String objClass;

      // Fall back to the requestor's ruleset list.
      RulesetList aRsList = ruleSetList;
      ListOfObject listedRules;
      ClipboardPage rulePage;

      if (aRsList == null)
      {
        aRsList = ((PRRequestorImpl) aThread.getRequestor()).getAuthorization().getRuleSets();
      }

      if (oLog.isInfoEnabled())
      {
        oLog.info("readDeclarativeRules(): " + aTopLevelClass + " in " + getFlavorName(aFlavor) + " network with user ruleset list " + aRsList.toString());
      }

      PALImpl pal = (PALImpl) aThread.getPAL();
      PALDuration theTime;
      double mInitialDeclarativeRulesLookupTime = 0;

      //Use the class itself or the nearest ancestor that has a map entry.
      String classToUse = getClassToUse(aFlavor, aTopLevelClass, aThread);

      // Create and store the network.
      try
      {
        if (classToUse == null)
        {
          if (oLog.isDebugEnabled())
          {
            oLog.debug("readDeclarativeRules(): classToUse() returned false");
          }
          return;
        }

        // This is checked again after resolving classToUse, because another requestor may already
        // have built the network for the same ruleset list. Building it again would add a second
        // CacheEntry for that list.
        if (hasCacheEntryValue(aFlavor, classToUse, aThread))
        {
          if (oLog.isInfoEnabled())
          {
            oLog.info("readDeclarativeRules(): Network already built for class " + classToUse);
          }
          return;
        }

        DependencyNetwork depNet = null;
        InstanceActionNetwork iaNet = null;
        IndexEntry indexCache = null;

        // Create the appropriate Cache object.
        if (isIndex == false)
        {
          // For trigger rules, we also build an action network.
          if (aFlavor == InferenceEngine.TRIGGER_FLAVOR)
          {
            iaNet = new InstanceActionNetwork(classToUse, aFlavor);
          }
          depNet = new DependencyNetwork(classToUse, aFlavor);
        }
        else
        {
          indexCache = new IndexEntry();
        }

        ClassDefinition cd = aThread.getDatabase().getClassDef(classToUse);
        // A top-level class with no class definition produces no network and no cache entry, so a
        // later lookup will try to read the rules again.
        if (cd == null) return;
        String ruleSetName = cd.getRuleSetName();

        // When the class's own ruleset is not on the list, nothing is stored. The map entry stays
        // at gNetNotInitialized for this requestor.
        if (aRsList.indexOfAnyVersion(ruleSetName) < 0)
        {
          if (oLog.isInfoEnabled())
          {
            oLog.info("readDeclarativeRules(): User cannot access ruleset " + ruleSetName + "; skipping dependency network creation.");
          }

          return;
        }
        else
        {
          if (oLog.isInfoEnabled())
          {
            oLog.info("readDeclarativeRules(): User has access ruleset " + ruleSetName);
            oLog.info("readDeclarativeRules(): Creating " + getFlavorName(aFlavor) + " net entry for: " + classToUse);
          }
        }

        theTime = ((PALDuration)pal.getStatVal(PALStatistic.oDeclarativeRulesLookupTime));
        mInitialDeclarativeRulesLookupTime = theTime.getTimes().getWallSeconds();

        List compiledRsList = new ArrayList();

        // We increment the Lookup count by one.
        ((PALCount) pal.getStatVal(PALStatistic.oDeclarativeRulesLookupCount)).increment();

        PALDuration lookupTimer = (PALDuration) pal.getStatVal(PALStatistic.oDeclarativeRulesLookupTime);
        lookupTimer.startRecursiveTiming();

        String mostSpecificClass = null;

        listedRules = new ListOfObject();
        try
        {
          objClass = flavorToClass(aFlavor);

          //The same read counter is used for all three counter slots.
          PALCount counter = (PALCount)((PALImpl)aThread.getPAL()).getStatVal(PALStatistic.oDeclarativeRuleReadCount);

          BasicListSpecification listSpec =
            new BasicListSpecification(objClass,
                                       classToUse,
                                       true,
                                       false,
                                       new PALCount[3],
                                       new PALCount[] {counter, counter, counter},
                                       db);

          //Only the result with a null (unbound circumstance) key is used.
          Map resultMap = new HashMap();
          // The result map is filled with one map per rule, keyed by circumstance. Only the entry
          // under the null key, the unqualified version, is read below.
          db.listRuleResolutionForAllCircumstances(listSpec, null, resultMap);

          Collection results = resultMap.values();

          //HashSet will hold target value we already processed for the determination of having a most local match or not.
          Set definedTargets = new HashSet();

          for(Iterator resultIterator = results.iterator(); resultIterator.hasNext();) {
             Map result = (Map)resultIterator.next();

            CircumstanceResult circumstanceResult = (CircumstanceResult)result.get(null);

            // Rules that exist only in a circumstanced form have no null-key entry and are
            // skipped.
            if(circumstanceResult == null)
               continue;

            rulePage = circumstanceResult.getVersion();

            if (isIndex == false)
            {
              String availability = rulePage.getString("pyRuleAvailable");
              // Rules unavailable as "No" or "Blocked" are dropped. This check is made only for
              // non-index flavors; index rules are filtered later in findVariableDescriptions.
              if (availability.equalsIgnoreCase("No") || availability.equalsIgnoreCase("Blocked"))
              {
                continue;
              }
              else if (availability.equalsIgnoreCase("Withdrawn"))
              {
                // A withdrawn rule is opened in full to get its key properties. It is then
                // re-opened by those keys against classToUse and the ruleset list, so resolution
                // can land on an older, non-withdrawn version.
                String ruleHandle = rulePage.getString("pzInsKey");
                rulePage = db.open(ruleHandle, false);
                if ( rulePage == null )
                {
                  oLog.error("Unable to read full page for key " + ruleHandle );
                  continue;
                }
                StringMap keys = new HashStringMap();

                ClassDefinition classDef = ClassDefinitionImpl.getClass(objClass);
                List keyList = classDef.getKeyPropertyList();

                for (int i = 0; i < keyList.size(); ++i)
                {
                  String aKey = (String)keyList.get(i);
                  keys.putString(aKey, rulePage.getString(aKey));
                }
                keys.putString("pxObjClass", objClass);
                keys.putString("pyClassName", classToUse);
                // If re-resolution finds nothing, the rule contributes nothing to the network.
                rulePage = db.open(keys, aRsList , false);
                if ( rulePage == null )
                {
                  continue;
                }
              }
            }

            // Track the most specific class among the resolved rules.
            String thisClass = rulePage.getString("pyClassName");
            // The first resolved class seeds mostSpecificClass. A later class replaces it only
            // when it descends from the current one, so sibling classes never displace each other.
            if (mostSpecificClass == null)
            {
              mostSpecificClass = thisClass;
            }
            else
            {
              ClassInfo ci = aThread.getDictionary().getClassInfo(mostSpecificClass);
              if (ci.isAncestorOf(thisClass))
              {
                mostSpecificClass = thisClass;
              }
            }

            listedRules.add(rulePage);
          }

          //Process the ruleset list from the last entry to the first.
          // At the very least we prevent the loop condition from becoming negative.
          int startIdx = (aRsList.size() > 0) ? aRsList.size() - 1 : 0;
          int curRsIndex = 0;

          // Each rule is tested against every ruleset entry. A rule is processed once for each
          // entry whose text starts with the rule's ruleset name. For example, ruleset "Sales"
          // matches the entry "Sales:02-01".
          for (int rsListIdx = startIdx; rsListIdx >= 0; rsListIdx--)
          {
            RuleSetSpecification userRuleSetSpec = aRsList.get(rsListIdx);
            String userRuleSetString = userRuleSetSpec.toString();
            if (oLog.isInfoEnabled())
            {
              oLog.info("readDeclarativeRules(): Processing ruleset " + userRuleSetString);
            }
            compiledRsList.add(userRuleSetSpec);

            for (int listIdx = 0; listIdx < listedRules.elementSize; listIdx++)
            {
              rulePage = (ClipboardPage)listedRules.valueTable[listIdx];

              String ruleKey = rulePage.getString("pzInsKey");
              currentRule = ruleKey;

              String ruleSet = rulePage.getString("pyRuleSet");

              //Only process rules whose ruleset matches the current ruleset list entry (any version).
              if (userRuleSetString.startsWith(ruleSet))
              {

                if (oLog.isInfoEnabled())
                {
                  oLog.info("readDeclarativeRules(): Read declarative rule with key:  " + ruleKey + "; ruleset = " + ruleSet);
                }

                boolean updateChangeProps = true;
                if (isIndex)
                {
                  //If we have an index rule without a When condition, don't update the change properties for it since there are none.
                  if (rulePage.getString("pyIndexWhen").trim().length() == 0)
                  {
                    updateChangeProps = false;
                  }
                }

                // Open the full rule page.
                String ruleHandle = rulePage.getString("pzInsKey");
                // The listed page holds only the listed properties, so the full rule page is
                // opened before it is processed.
                rulePage = db.open(ruleHandle, false);
                if (rulePage == null)
                {
                  oLog.error("Unable to read full page for key " + ruleHandle );
                  continue;
                }
                if (updateChangeProps)
                {
                  // Rebuild the change properties of the rule; skip rules that report errors.
                  if(aCheckJavaGeneration)
                  {
                    rulePage = updateChangeProperties(aThread, rulePage);
                    // A rule whose regenerated change properties carry messages is left out of the
                    // network, and the remaining rules are still processed.
                    if (rulePage.hasMessages())
                    {
                      oLog.error("Problem building " + getFlavorName(aFlavor) + " network - encountered errors in rule "
                        + ruleKey + "; Details:");
                      if (aTopLevelClass.equals("Rule-Message"))
                      {
                        oLog.error(((ClipboardPageAPI) rulePage).getRawMessages());
                      }
                      else
                      {
                        oLog.error(rulePage.getMessagesAll());
                      }
                      continue;
                    }
                  }
                }

                if (aFlavor == InferenceEngine.ONCHANGE_FLAVOR)
                {
                  ChainingRuleProcessor.processOnChangeRulePage(rulePage, depNet, aThread);
                }
                else if (aFlavor == InferenceEngine.TRIGGER_FLAVOR)
                {
                  ChainingRuleProcessor.processTriggerRulePage(rulePage, depNet, iaNet, aThread);
                }
                else if (aFlavor == InferenceEngine.EXPRESSIONS_FLAVOR)
                {
                  ChainingRuleProcessor.processExpressionsRulePage(rulePage, depNet, definedTargets, aThread);
                }
                else if (aFlavor == InferenceEngine.CONSTRAINT_FLAVOR)
                {
                  ChainingRuleProcessor.processConstraintRulePage(rulePage, depNet, aThread);
                }
                else if (aFlavor == InferenceEngine.INDEX_FLAVOR)
                {

                  IndexDefinition indexDef = new IndexDefinition(rulePage);

                  indexCache.addInstanceKey(indexDef.getRuleKey());

                  String pageContextClass = indexDef.getPageContextClass();
                  if (pageContextClass.length() > 0)
                  {
                    addClassToVariableDesignationList(pageContextClass);
                  }

                  ClassInfoImpl topLevelClassInfo = (ClassInfoImpl) aThread.getDictionary().getClassInfo(classToUse);

                  Iterator propertyMapsIterator = indexDef.getPropertyMappings().iterator();
                  while (propertyMapsIterator.hasNext())
                  {
                    IndexDefinition.PropertyMapping mapping = (IndexDefinition.PropertyMapping) propertyMapsIterator.next();

                    String fullPropertyReference = combineReferences(mapping.getIndexDefinition().getPageContextPath(), mapping.getFromProperty());

                    // Only references that start with '.' are expanded into index variable
                    // descriptions. A null or other reference adds nothing.
                    if (fullPropertyReference != null && fullPropertyReference.charAt(0) == '.')
                    {
                      addVariableDescriptionsForIndexFromRef(fullPropertyReference, indexCache, mapping, topLevelClassInfo, aThread);
                    }
                  }

                  currentRule = null;
                }
              }
            }
            curRsIndex++;
          }

        }
        catch (DatabaseException err)
        {
          oLog.error("readDeclarativeRules(): Unable to construct dependency net for \"" + aTopLevelClass + "\"", err);
          depNet = new DependencyNetwork(classToUse, aFlavor);
          indexCache = null;
        }
        finally
        {
          // The timer is stopped in finally, so the recursive timing started above is always
          // closed, even when processing throws.
          lookupTimer.stopTiming();

          if (gDeclarativeLookupTimeAlertEnabled)
          {
            theTime = (PALDuration) pal.getStatVal(PALStatistic.oDeclarativeRulesLookupTime);
            // The PAL wall time is in seconds, so the delta is multiplied by 1000 to compare
            // against the millisecond threshold. Example: 12.40 s before and 13.65 s after gives
            // 1250 ms, which exceeds the default 1000 ms and raises the alert.
            double mDeltaDeclarativeRulesLookupTime = (theTime.getTimes().getWallSeconds() - mInitialDeclarativeRulesLookupTime) * 1000;
            if (mDeltaDeclarativeRulesLookupTime > gDeclarativeLookupTimeThresholdMS)
            {
              NumberFormat nf = NumberFormat.getInstance();
              nf.setMaximumFractionDigits(0);

              oLog.alert("PEGA0024",
                         StringUtils.concat(0,
                                            "Loading declarative network has exceeded the threshold of ",
                                            nf.format(gDeclarativeLookupTimeThresholdMS), " ms: ",
                                            nf.format(mDeltaDeclarativeRulesLookupTime), " ms. Type: ",
                                            flavorToClass(aFlavor),
                                            "  Class: ",
                                            classToUse),
                                            (long) mDeltaDeclarativeRulesLookupTime,
                              gDeclarativeLookupTimeThresholdMS,
                              null, null);
            }
          }
        }

        // The ruleset list stored with the network is a read-only copy of aRsList, so the cached
        // key stays fixed even if the caller later changes its list.
        RulesetList theRSList = RulesetList.getReadOnlyList(aRsList, null, false);

        // If the most specific class differs from the class used, either skip storage
        // (aRequireClass) or reassign the top-level class of the networks.

        if (isIndex == false)
        {
          // The networks are built under classToUse, an ancestor found in the map. If the rules
          // actually resolved to a more specific class, the network's top-level class is changed
          // to it. When aRequireClass is set, storing is skipped instead.
          if ((mostSpecificClass != null) && (classToUse.equals(mostSpecificClass) == false))
          {
            if (aRequireClass)
            {
              if (oLog.isInfoEnabled())
              {
                oLog.info("readDeclarativeRules(): Most specific class '" + mostSpecificClass + "' does not match requested class; skipping storage.");
              }
              return;
            }

            depNet.setTopLevelClass(mostSpecificClass);
            if (iaNet != null)
            {
              iaNet.setTopLevelClass(mostSpecificClass);
            }

            if (oLog.isInfoEnabled())
            {
              oLog.info("readDeclarativeRules(): Reassigning top-level class of dependency network to: " + mostSpecificClass);
            }
          }

          if (oLog.isDebugEnabled())
          {
            oLog.debug("readDeclarativeRules(): Read " + depNet.getNumberOfChainingRuleDesignations() +
              " declarative rule(s) of flavor " + getFlavorName(aFlavor) +
              " for " + classToUse);

            if (iaNet != null)
            {
              oLog.debug("readDeclarativeRules(): Read " + iaNet.getNumberOfDefinedActions() +
                " trigger action(s) for " + classToUse);
            }
          }

          if (depNet.getNumberOfChainingRuleDesignations() > 0)
          {
            if (oLog.isInfoEnabled())
            {
              oLog.info("readDeclarativeRules(): Storing " + getFlavorName(aFlavor) +
                " dependency network for: " + classToUse +
                " with ruleset list: (" + theRSList.getLocale() + ") " + theRSList.toString() +
                " from requestor " + aThread.getRequestor().getId());
            }
          }
          else
          {
            if (oLog.isDebugEnabled())
            {
              oLog.debug("readDeclarativeRules(): Dependency network is empty for: " + classToUse);
            }
          }

          //Record the requestor that built the network.
          depNet.setReqId(aThread.getRequestor().getDiagID());
          // The network is stored even when it has no rule designations. This caches the fact that
          // it is empty, so hasCacheEntryValue is true and the rules are not read again.
          addDependencyNetwork(aFlavor, InferenceEngine.PROPERTY_SCOPE, classToUse, depNet, theRSList);

          if (iaNet != null)
          {
            if (iaNet.hasDefinedDesignations())
            {
              if (oLog.isInfoEnabled())
              {
                oLog.info("readDeclarativeRules(): Storing " + getFlavorName(aFlavor) +
                  " action network for: " + classToUse +
                  " with ruleset list: " + theRSList.toString());
              }
            }
            else
            {
              if (aFlavor == InferenceEngine.TRIGGER_FLAVOR)
              {
                if (oLog.isInfoEnabled())
                {
                  oLog.info("readDeclarativeRules(): Instance action network is empty for: " + classToUse);
                }
              }
            }

            iaNet.setReqId(aThread.getRequestor().getDiagID());
            // Scope 4 selects the trigger action network map.
            addDependencyNetwork(aFlavor, 4, classToUse, iaNet, theRSList);
          }
        }
        else
        //add the index network
        {
          // Unlike dependency networks, an empty or failed index entry is not stored, and the map
          // value stays gNetNotInitialized.
          if (indexCache != null && indexCache.size() > 0)
          {
            if (oLog.isInfoEnabled())
            {
              oLog.info("readDeclarativeRules(): Storing " + getFlavorName(aFlavor) +
                " network for: " + classToUse + " with ruleset list: " + theRSList.toString() +
                " from requestor " + aThread.getRequestor().getId());
            }

            addClassToVariableDesignationList(classToUse);

            // Scope 2 is passed here, but selectMap ignores scope for the index flavor, so the
            // index reference cache is used.
            addDependencyNetwork(InferenceEngine.INDEX_FLAVOR,
              2,
              classToUse, indexCache, theRSList);
          }
        }

      }
      catch (Throwable t)
      {
        String errMessage = "";
        if (currentRule != null)
        {
          errMessage = "readDeclarativeRules(): Error while reading " + getFlavorName(aFlavor) + " rule '" + currentRule + "'";
        }
        else
        {
          errMessage = "readDeclarativeRules(): Error while reading " + getFlavorName(aFlavor) + " rules for: " + classToUse;
        }
        oLog.error(errMessage, t);

        String extraMessage = t.getMessage();

        // Any other failure is logged and rethrown as an Error that includes the rule or class
        // being read. Autochaining and tracking are still restored by the outer finally.
        throw new Error(errMessage + ": " + t.toString() + ((extraMessage != null) ? "; " + extraMessage : ""));
      }
    }
    finally
    {
      ((PRThreadImpl) aThread).setDisableAutoChaining(bOrigAutoChain);
      InferenceEngine.setActive(aThread, bOrigChangeTrack);
    }
  }


  /**
   * Reads the declarative rules for the top-level class, with Java generation checking
   * enabled.
   *
   * @param aTopLevelClass The top level class of the dependency network for
   * which we read rules.
   * @param aThread The thread in which this operation is occurring. The context for the
   * read is established by this thread.
   * @param aFlavor The flavor of network to process. Must be one of the defined
   * values such as {@link InferenceEngine#CONSTRAINT_FLAVOR}.
   * @param ruleSetList The list of rulesets and versions to read from. This method
   * uses an "any version" match for the ruleset names in the list.
   * @param aRequireClass If true, then the network will only be stored if the
   * most specific class from the resolution algorithm matches the requested top-level
   * class.
   */
   public static final void readDeclarativeRules(String aTopLevelClass,
                                                       PRThread aThread, int aFlavor, RulesetList ruleSetList, boolean aRequireClass)
  {
     readDeclarativeRules(true, aTopLevelClass, aThread, aFlavor, ruleSetList, aRequireClass);
  }

   /**
    * Reads the declarative rules for the top-level class using the requestor's
    * ruleset list.
    *
    * @param aTopLevelClass The top level class of the dependency network for
    * which we read rules.
    * @param aThread The thread in which this operation is occurring. The context for the
    * read is established by this thread.
    * @param aFlavor The flavor of network to process. Must be one of the defined
    * values such as {@link InferenceEngine#CONSTRAINT_FLAVOR}.
    */
    public static final void readDeclarativeRules(String aTopLevelClass,
    		PRThread aThread,
    		int aFlavor)
    {
    	// This delegates to InferenceEngine, not to the four-argument overload in this class, so
    	// any handling there applies before the read.
    	InferenceEngine.readDeclarativeRules(aTopLevelClass,
    			aThread, aFlavor, null);
    }

   /**
    * Reads the declarative rules for the top-level class without requiring the most
    * specific class to match.
    *
    * @param aTopLevelClass The top level class of the dependency network for
    * which we read rules.
    * @param aThread The thread in which this operation is occurring. The context for the
    * read is established by this thread.
    * @param aFlavor The flavor of network to process. Must be one of the defined
    * values such as {@link InferenceEngine#CONSTRAINT_FLAVOR}.
    * @param ruleSetList The list of rulesets and versions to read from. This method
    * uses an "any version" match for the ruleset names in the list.
    */
    public static final void readDeclarativeRules(String aTopLevelClass,
    		PRThread aThread,
    		int aFlavor,
    		RulesetList ruleSetList)
     {
    	readDeclarativeRules(aTopLevelClass, aThread, aFlavor, ruleSetList, false);
     }

  /*
   * Utility methods
   */

  static void addClassToVariableDesignationList(String aClassName)
  {
    if (oLog.isDebugEnabled())
      oLog.debug("Adding " + aClassName + " to VariableDesignationClasses");

    gVariableDesignationClasses.add(aClassName);
  }

  /**
   * This method initializes one of the network caches with all the declarative
   * rules that correspond to the top-level classes that are of interest.
   *
   * @param aFlavor The flavor of network to process. Must be one of the defined
   * values such as {@link InferenceEngine#CONSTRAINT_FLAVOR}.
   */
  private static final void initializeNetMap(int aFlavor, PRThread aThread)
  {
    String declareRule = flavorToClass(aFlavor);
    Map mapToUse = selectMap(aFlavor);

    initializeNetMap(mapToUse, declareRule, aThread);

    if (aFlavor == InferenceEngine.TRIGGER_FLAVOR)
    {
      //Build for instance action networks
      initializeNetMap(gTriggerActionNetworks, declareRule, aThread);
    }
  }

  /**
   * Implementation for network cache initialization.
   * @param aMapToUse The map to initialize.
   * @param aDeclareRule The declarative rule class whose instances are listed.
   */
  private static final void initializeNetMap(Map aMapToUse, String aDeclareRule, PRThread aThread)
  {
    // The map is emptied first, so classes whose declarative rules are gone lose their entries.
    aMapToUse.clear();

    try
    {
      BasicListSpecification listSpec = new BasicListSpecification(aDeclareRule, null, false, false, aThread.getDatabase());

      // Just select the class name.
      listSpec.setOutputProperties(new String[]{"pyClassName"});

      ResultIteratorResultPackager packager = listSpec.getResultIteratorPackager();
      try
      {
        ((PegaDatabase)aThread.getDatabase()).list(listSpec, packager);

        ResultPageIterator resultIter = packager.getResultIter();
        for (;resultIter.hasNext();)
        {
          ClipboardPage instancePage = (ClipboardPage) resultIter.next();
          String className = instancePage.getString("pyClassName");

          boolean haveDictionary = aThread.getDictionary() != null;
          ClassInfo ci = null;
          if(haveDictionary)
          {
            ci = aThread.getDictionary().getClassInfo(className);
          }

          // Without a dictionary, every class is added. With one, only classes it defines are
          // added.
          if (!haveDictionary || (ci != null && !ci.isUndefined()))
          {
            // Several rules on one class leave a single entry, and an entry is never overwritten.
            if (aMapToUse.containsKey(className) == false)
            {
              if (oLog.isDebugEnabled())
              {
                oLog.debug("adding dependency network item to " + aDeclareRule + " for: " + className);
              }
              aMapToUse.put(className, gNetNotInitialized);
            }
          }
          else
          {
            if (oLog.isInfoEnabled())
            {
              oLog.info("skipping dependency network item for " + className + "; not defined in dictionary.");
            }
          }
        }
      }
      finally
      {
        packager.close();
      }
    }
    catch (DatabaseException ex)
    {
      oLog.error("Error initializing dependency network map for: " + aDeclareRule, ex);
    }
  }

  /**
   * Clears the given network and class, including the action networks when the
   * flavor is TRIGGER_FLAVOR.
   *
   * <p>If aClassName is null, every entry of the map is reset to not initialized and
   * the network cache and rule references are cleared entirely.</p>
   *
   * <p>Otherwise, the cached networks of the given class and of its descendant classes
   * are cleared.</p>
   *
   * @param aFlavor The flavor of network to clear. Must be one of the defined
   * values such as {@link InferenceEngine#CONSTRAINT_FLAVOR}.
   * @param aClassName The class to clear for, or null if all networks are to be cleared
   * (for instance, in bulk).
   */
  static void clearDependencyNetwork(int aFlavor, String aClassName, PRThread aThread)
  {
    Map networkMap = selectMap(aFlavor);

    String flavorText = getFlavorName(aFlavor);
    if (aFlavor == InferenceEngine.TRIGGER_FLAVOR)
    {
      flavorText += " (Dependency)";
    }

    clearDependencyNetwork(aFlavor, flavorText, aClassName, networkMap, aThread);

    if (aFlavor == InferenceEngine.TRIGGER_FLAVOR)
    {
      //Clear the action networks.
      clearDependencyNetwork(aFlavor, getFlavorName(aFlavor) + " (Action)", aClassName, gTriggerActionNetworks, aThread);
    }
  }

  /**
   * This implements the clear operation for the given network cache.
   *
   * @param aFlavor The flavor of network to process. Must be one of the defined
   * values such as {@link InferenceEngine#CONSTRAINT_FLAVOR}.
   * @param flavorText A text representation of the flavor being cleared, for use
   * in logging.
   * @param aClassName The class to clear for, or null if all networks are to be cleared
   * (for instance, in bulk).
   * @param networkMap The map to clear.
   * @param aThread The thread with which to perform the operation.
   */
  private static void clearDependencyNetwork(int aFlavor, String flavorText, String aClassName, Map networkMap, PRThread aThread)
  {
    String[] keys;
    if (oLog.isDebugEnabled())
    {
      oLog.debug("clearDependencyNetwork(): " + flavorText + " - " + aClassName);
    }

    if (aClassName == null)
    {
      Set keySet = networkMap.keySet();
      Object[] keys1 = keySet.toArray();

      for (int idx = 0; idx < keys1.length; idx++)
      {
        // Bulk clear keeps every key but resets its value, so the classes are still known to have
        // rules.
        networkMap.put(keys1[idx], gNetNotInitialized);
      }

      // NetworkCache and gRuleReferenceSets are shared by all flavors, so a bulk clear of one
      // flavor also drops the built networks and references of the others.
      NetworkCache.clear();
      gRuleReferenceSets.clear();
    }
    else
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug("clearDependencyNetwork(): Clearing " + aClassName);
      }
      // The cached entries are removed before the key is reset to gNetNotInitialized. Doing it in
      // the other order would lose the list that clearFromNetworkCache reads.
      clearFromNetworkCache(networkMap, aClassName);
      networkMap.put(aClassName, gNetNotInitialized);

      //Clear the rule reference hash table entries for the class so that all old mappings are ignored.
      clearRuleReferenceCache(aFlavor, aClassName);

      //Clear the networks of descendant classes; without a dictionary, clear all.
      keys = (String[]) networkMap.keySet().toArray(new String[1]);
      // aThread is dereferenced here, so a class-specific clear needs a thread. Only the bulk path
      // accepts null.
      if(aThread.getDictionary() != null)
      {
        ClassInfo deletedClass = aThread.getDictionary().getClassInfo(aClassName);
        for (int keyNum = 0; keyNum < keys.length; keyNum++)
        {
          String key = keys[keyNum];
          // Descendant networks are cleared because they may include rules inherited from the
          // changed class.
          if ((aClassName.equals(key) == false) && deletedClass.isAncestorOf(key))
          {
            if (oLog.isDebugEnabled())
            {
              oLog.debug("clearDependencyNetwork(): Clearing descendant class " + key);
            }
  
            clearFromNetworkCache(networkMap, key);
            networkMap.put(key, gNetNotInitialized);
          }
        }
      }
      else
      {
        for (int keyNum = 0; keyNum < keys.length; keyNum++)
        {
          String key = keys[keyNum];
          if (oLog.isInfoEnabled())
          {
            oLog.info("clearDependencyNetwork(): Clearing class " + key);
          }
          // Without a dictionary, descendants cannot be told apart, so every class of the flavor
          // is reset and all shared caches are cleared.
          networkMap.put(key, gNetNotInitialized);
        }
        NetworkCache.clear();
        gRuleReferenceSets.clear();
      }
    }
  }

  /**
   * This method clears the network cache entries of a class, and the cache
   * list entries of referencing classes that point to cleared networks.
   *
   * @param aMap A Map of caches from which we will clear the referencing
   * entries. These entries are lists of CacheEntries.
   * @param aClassName The name of the class to clear. We use this value as the
   * lookup into the Map as we traverse the various lists to clear it.
   */
  private static void clearFromNetworkCache(Map aMap, String aClassName)
  {
    if (oLog.isDebugEnabled())
    {
      oLog.debug("clearFromNetworkCache: " + aClassName);
    }

    Set referencingClasses = new HashSet();

    Object objContents = aMap.get(aClassName);

    MostRecentlyUsedList ceList = null;
    if (objContents != null && !objContents.equals(gNetNotInitialized)) {
      ceList = (MostRecentlyUsedList)objContents;
    }

    if (ceList != null)
    {
      if (ceList.size() > 0)
      {
        CacheEntry[] ceArray = new CacheEntry[ceList.size()];

        ceList.toArray(ceArray);

        for (int i=0; i<ceArray.length; i++)
        {
          CacheEntry ce = ceArray[i];

          if (ce != null)
          {
            //get the cache from the NetworkCache
            NetworkCacheEntry nce = NetworkCache.getEntry(ce.mEntryKey);
            if (nce != null)
            {
              //remove the reference and collect the classes that still reference it.
              nce.removeReference(aClassName);
              if (nce.getReferences().size() > 0)
              {
                referencingClasses.addAll(nce.getReferences());
              }

              NetworkCache.clearEntry(ce.mEntryKey);
            }
          }
        }
      }
    }

    // The array is sized 1 so the cast works for an empty set; the size check then skips the loop.
    String[] refClassesArray = (String[]) referencingClasses.toArray(new String[1]);
    if (referencingClasses.size() > 0)
    {
      //For each referencing class, remove the list entries whose network is no
      //longer in the NetworkCache.
      for (int ref=0; ref<refClassesArray.length; ref++)
      {
        String refClass = refClassesArray[ref];

        if (refClass != null && refClass != null && aMap.containsKey(refClass) && aMap.get(refClass) != null)
        {
          objContents = aMap.get(refClass);
          if (objContents != null && !objContents.equals(gNetNotInitialized)) {
            ceList = (MostRecentlyUsedList)objContents;
          } else {
            ceList = null;
          }

          if ((ceList != null) && (ceList.size() > 0))
          {
            CacheEntry[] ceArray = new CacheEntry[ceList.size()];
            ceList.toArray(ceArray);

            if (ceArray.length > 0)
            {
              for (int i=0; i<ceArray.length; i++)
              {
                CacheEntry ce = ceArray[i];

                if (ce != null)
                {
                  //Check if we've cleared the cache for this class. If so, remove it from the list.
                  NetworkCacheEntry nce = NetworkCache.getEntry(ce.mEntryKey);
                  if (nce == null)
                  {
                    // Entries whose network is no longer in NetworkCache are removed so the lists
                    // stop pointing at cleared networks.
                    ceList.remove(ce);
                  }
                }
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * This method removes the rule reference entries that hold an association
   * with the passed flavor and class.
   *
   * @param aFlavor The flavor of network to process. Must be one of the defined
   * values such as {@link InferenceEngine#CONSTRAINT_FLAVOR}.
   * @param aClassName The class to clear for.
   */
  private static void clearRuleReferenceCache(int aFlavor, String aClassName)
  {
    if (gRuleReferenceSets.size() > 0)
    {
      // The entries are snapshotted so removal during the walk is allowed.
      Map.Entry[] entryArray = (Map.Entry[]) gRuleReferenceSets.entrySet().toArray(new Map.Entry[1]);

      if (gRuleReferenceSets.entrySet().size() > 0)
      {
        for (int idx = 0; idx < entryArray.length; idx++)
        {
          Map.Entry entry = entryArray[idx];

          if (entry != null)
          {
            String key = (String) entry.getKey();
            ChainingRuleProcessor.DeclarativeRuleReferenceSet drrSet = (ChainingRuleProcessor.DeclarativeRuleReferenceSet) entry.getValue();

            if (drrSet != null)
            {
              for (Iterator i = drrSet.getReferences().iterator(); i.hasNext(); )
              {
                //The class to clear must be the target of the association. The flavor
                //must be that of the cache we've already determined will be cleared.
                ChainingRuleProcessor.DeclarativeRuleReferenceSet.Association assoc =
                        (ChainingRuleProcessor.DeclarativeRuleReferenceSet.Association) i.next();
                if (assoc.getFlavor() == aFlavor)
                {
                  String className = assoc.getClassName();
                  if (className.equals(aClassName))
                  {
                    if (oLog.isDebugEnabled())
                    {
                      oLog.debug("Remove rule reference cache for: " + key + " in " + getFlavorName(aFlavor));
                    }

                    // The whole reference set is removed when any association matches.
                    // Associations of other classes and flavors in that set are dropped with it.
                    gRuleReferenceSets.remove(key);
                    break;
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   *
   * This method will walk all the properties (including the property of a property) in the aFullRef and for
   * each one will create a VariableDescription and add it to the VariableDescriptions hashMap of the indexCache
   *
   * @param aFullRef The full property reference
   * @param aIndexCache The index cache in which we are going to add the VariableDescriptions
   * @param aMapping The mapping
   * @param aTopLevelClass the top level class of the Index rule
   * @param aThread The thread with which to perform the operation.
   */
  private static void addVariableDescriptionsForIndexFromRef(String aFullRef, IndexEntry aIndexCache, IndexDefinition.PropertyMapping aMapping, ClassInfoImpl aTopLevelClass, PRThread aThread)
  {
    // The reference must start with '.', which the caller checks. Segments are split on '.'. For
    // example, ".Addr.City" yields the parent ".Addr" and then the leaf ".Addr.City".
    int startIdx = 1; //Start after the leading '.'.
    ClassInfoImpl definingClass = aTopLevelClass;

    if (oLog.isDebugEnabled())
    {
      oLog.debug("Adding variable descriptions for property: " + aFullRef);
    }

    for (;;)
    {
      int endIdx = aFullRef.indexOf('.', startIdx);
      if (endIdx < 0)
      {
        //add last property
        IndexVariableDescription varDesc = (IndexVariableDescription) aIndexCache.get(aFullRef);

        if (varDesc == null)
        {
          // The leaf is keyed by the full reference and named by its last segment.
          varDesc = new IndexVariableDescription(aThread, aFullRef.substring(aFullRef.lastIndexOf(".") + 1, aFullRef.length()), aMapping, aFullRef);
          aIndexCache.put(aFullRef, varDesc);
        }
        else
        {
          if (!varDesc.containsPurpose(aMapping))
          {
            if (oLog.isDebugEnabled())
            {
              oLog.debug(" adding purpose: " + aMapping.getIndexDefinition().getPurpose());
            }
            varDesc.addPurpose(aMapping);
            aIndexCache.addInstanceKey(aMapping.getIndexDefinition().getRuleKey());
          }
          else
          {
            if (oLog.isDebugEnabled())
            {
              oLog.debug("This purpose already defined by child class for property:  " + aFullRef);
            }

          }
        }
        break;
      }

      String substring = aFullRef.substring(startIdx, endIdx);
      String fullSubstring = aFullRef.substring(0, endIdx);
      if (oLog.isDebugEnabled())
      {
        oLog.debug("Adding variable description for parent property: " + fullSubstring);
      }

      IndexVariableDescription varParentDesc = (IndexVariableDescription) aIndexCache.get(fullSubstring);
      if (varParentDesc == null)
      {
        varParentDesc = new IndexVariableDescription(aThread, substring, aMapping, fullSubstring);
        aIndexCache.put(fullSubstring, varParentDesc);
        // For a new parent description the instance key added is the parent path, while existing
        // ones add the rule key. The two branches record different things.
        aIndexCache.addInstanceKey(fullSubstring);
      }
      else
      {
        if (!varParentDesc.containsPurpose(aMapping))
        {
          if (oLog.isDebugEnabled())
          {
            oLog.debug(" adding purpose: " + aMapping.getIndexDefinition().getPurpose());
          }

          varParentDesc.addPurpose(aMapping);
          aIndexCache.addInstanceKey(aMapping.getIndexDefinition().getRuleKey());
        }
        else
        {
          if (oLog.isDebugEnabled())
          {
            oLog.debug("This purpose " + aMapping.getIndexDefinition().getPurpose() + " already defined by child class for property:  " + aFullRef);
          }

        }
      }

      if (definingClass != null)
      {
        //Get the class of the subreferenced page.
        ImmutablePropertyInfo propInfo = definingClass.getImmutablePropertyInfo(substring, true);

        if (propInfo != null)
        {
          //Note the class of the embedded page.
          String fullSubstringClass = propInfo.getEmbeddedPageClass();

          addClassToVariableDesignationList(fullSubstringClass);

          //Continue resolving the next property in the embedded page's class.
          definingClass = (ClassInfoImpl) aThread.getDictionary().getClassInfo(fullSubstringClass);

        }
        else
        {
          oLog.error("property definition not found: " + definingClass.getClassName() + fullSubstring);
        }
      }

      startIdx = endIdx + 1; //Advance the start point and keep going.
    }
  }

  /**
   * This method initializes the index cache with  all the declare index rules that are of interest.
   * @param aThread The thread with which to perform the operation.
   */
  private static void initializeIndexReferenceCache(PRThread aThread)
  {
    //Reset the index reference cache to clear all previous values.
    gIndexReferenceCache.clear();

    ClipboardPage listPage = aThread.createPage("Code-Pega-List", "");

    listPage.putString("pyObjClass", "Rule-Declare-Index");
    // A max-records value of "0" is passed so that every Declare Index rule is listed.
    listPage.putString("pyMaxRecords", "0");

    try
    {
      aThread.getDatabase().list(listPage, false);
    }
    catch (DatabaseException de)
    {
      oLog.error("Error initializing Declare Index map", de);
      return;
    }

    ClipboardProperty results = listPage.getProperty("pxResults");
    for (Iterator i = results.iterator(); i.hasNext(); )
    {
      ClipboardPage instancePage = ((ClipboardProperty) i.next()).getPageValue();
      String className = instancePage.getString("pyClassName");

      if (gIndexReferenceCache.containsKey(className) == false)
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug("adding Declare Index map item for: " + className);
        }

        // Each class with a Declare Index rule starts as not built, and readDeclarativeRules fills
        // it in on demand.
        gIndexReferenceCache.put(className, gNetNotInitialized);
      }
    }
  }

  /**
   * This method puts the given network into the NetworkCache (or adds a reference to
   * the existing entry) and appends a CacheEntry for it to the MostRecentlyUsedList of
   * the top-level class, creating the list if none exists.
   *
   * @param aFlavor The flavor of network to process. Must be one of the defined
   * values such as {@link InferenceEngine#CONSTRAINT_FLAVOR}.
   * @param aScope The scope of network to process. Scope is ignored unless
   * flavor is TRIGGER_FLAVOR.
   * @param aTopLevelClass The class of the top-level object requested when building
   * the networks.
   * @param aEntry The NetworkCacheEntry to add to the cache.
   * @param aRsList The Ruleset list that this network cache is aligned for.
   */
  private static final void addDependencyNetwork(int aFlavor, int aScope, String aTopLevelClass,
                                                 NetworkCacheEntry aEntry, RulesetList aRsList)
  {
    String entryKey = aEntry.getKey();
    if (oLog.isDebugEnabled())
    {
      oLog.debug("addDependencyNetwork(): " + aEntry.toString());
    }

    // Networks with equal keys are shared across top-level classes. Only a reference is added, and
    // the new aEntry is discarded.
    if (NetworkCache.containsKey(entryKey))
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug("addDependencyNetwork(): Already exists: " + NetworkCache.getEntry(entryKey).toString());
      }
      NetworkCache.getEntry(entryKey).addReference(aTopLevelClass);
    }
    else
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug("addDependencyNetwork(): Adding new");
      }
      NetworkCache.addEntry(aEntry);
      aEntry.addReference(aTopLevelClass);
    }

    CacheEntry ce = new CacheEntry(entryKey, aRsList);

    Map networkMap = selectMap(aFlavor, aScope);

    MostRecentlyUsedList curList = null;
    Object objContent = networkMap.get(aTopLevelClass);

    // A gNetNotInitialized marker is replaced by a new MRU list. Entries older than
    // DEFAULT_MINUTES_TO_MRU_CLEAR are aged out by that list.
    if (objContent != null && !objContent.equals(gNetNotInitialized)) {
      curList = (MostRecentlyUsedList)objContent;
    }

    if (curList == null)
    {
      curList = new MostRecentlyUsedList("/declarative/uniqueconfigs", oLog, DEFAULT_MINUTES_TO_MRU_CLEAR);
    }

    if (oLog.isDebugEnabled())
    {
      oLog.debug("addDependencyNetwork(): Appending to end of list.");
    }

    //put into the list and set that list into the map
    curList.add(ce);
    networkMap.put(aTopLevelClass, curList);
  }

}
