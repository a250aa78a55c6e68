/*
 * Copies a legacy clipboard page into the redux page model. putOn walks each key of the legacy
 * page, classifies it by a one-character mode, and builds a scalar, page or list property; nested
 * pages and page-list entries recurse through convertPage. When duplicate removal is on, each
 * copied property that is not page-like is removed from the legacy page once its copy exists.
 * mRemoveDuplicateInfo is shared state: the page-level and property-level skip checks clear it,
 * nested conversions see it cleared, and finally blocks restore it.
 * putLegacyPropertyOnReduxProperty separately copies one legacy property into an already created
 * redux property of matching kind.
 */
package com.lanritec.platform.clipboard.utils.internal;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.data.external.clipboard.ReferencePropertyLink;
import com.lanritec.belvarex.data.external.clipboard.StorageStream;
import com.lanritec.belvarex.data.external.dictionary.EngineClassInfo;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoDatum;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidValueException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.clipboard.adapters.internal.LegacyPageAdapterFactoryImpl;
import com.lanritec.platform.clipboard.adapters.internal.LegacyPropertyAdapter;
import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.dataproviders.ScalarDataProvider;
import com.lanritec.platform.clipboard.dataproviders.internal.FlatListDataProvider;
import com.lanritec.platform.clipboard.dataproviders.internal.MapProvider;
import com.lanritec.platform.clipboard.factories.internal.Nulls;
import com.lanritec.platform.clipboard.factories.internal.PageFactoryImpl;
import com.lanritec.platform.clipboard.factories.internal.Values;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.UnsupportedClipboardOperationException;
import com.lanritec.platform.clipboard.feature.UnsupportedFeatureException;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.DesignTimeTreeImpl;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureDataImpl;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureFactory;
import com.lanritec.platform.clipboard.feature.internal.AncestorLinkInfo;
import com.lanritec.platform.clipboard.feature.internal.messages.MessagingFeatureImpl;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.Property;
import com.lanritec.platform.clipboard.property.Scalar;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.internal.ListImpl;
import com.lanritec.platform.clipboard.property.internal.ListInternal;
import com.lanritec.platform.clipboard.property.internal.PageImpl;
import com.lanritec.platform.clipboard.property.internal.PageInternal;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;
import com.lanritec.platform.clipboard.property.internal.ScalarImpl;
import com.lanritec.platform.clipboard.property.internal.ScalarInternal;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides a utility means of copying an unlocked (i.e. {@link ClipboardPageAPI}) page to the redux system. Supports property level and page level skipping
 */
public class LegacyToReduxConverter
{
  /**
   * Passed to Values.createRuntimeTreeWithFeatures for every page built by newPage, so each
   * converted page starts with these runtime features.
   */
  private Feature[]                               mRuntimeFeatures;
  /**
   * When true, pages and scalar-list elements get design-time trees from the dictionary; otherwise
   * they get Nulls.gNullFeatureMetadataTree.
   */
  private boolean                                 mAddDesignTimeFeatures;
  private FeatureFactory                          mFactory;
  /**
   * Maps class name to property key to the cached skip-removal decision. It exists only when
   * duplicate removal is requested at construction, which is the only way mRemoveDuplicateInfo can
   * be true when it is read.
   */
  private Map<String, Map<String, Boolean>>       mLocalCacheForSkips;
  /**
   * When null, lightweight page lists are not copied as flat lists but element by element.
   */
  private final PropertyReferencePool.StaticI     mReferencePool;
  /**
   * Current duplicate-removal switch. It is cleared temporarily for a page or property and
   * restored afterwards, so nested conversions inherit the cleared state.
   */
  private boolean                                 mRemoveDuplicateInfo;
  /**
   * Overwritten by every page-list conversion, so it reflects only the most recently converted
   * page list.
   */
  private boolean                                 mTurnOffReadOnlyFeature     = false;
  /**
   * When true, properties whose mode matches no supported kind get an unsupported placeholder
   * scalar; when false they are left off the converted page.
   */
  private boolean                                 mFailSafeStrategyActive     = true;
  private static final String                     VERSION                     = ModuleVersion.register("$Id:$");
  /**
   * Used when putLegacyPropertyOnReduxProperty meets an unhandled mode; %c receives the mode
   * character.
   */
  private static final String                     UNKNOWN_PROP_MODE           = "Unknown mode for property %s. The mode was %c";


  /** Constructor that takes a design time flag and many types of features */
  public LegacyToReduxConverter(boolean aAddDesignTimeFeatures, FeatureFactory aFactory, PropertyReferencePool.StaticI aReferencePool, boolean aRemoveUneededDuplicates, Feature... aFeatures)
  {
    // Delegates with the fail-safe placeholder strategy turned on.
    this(aAddDesignTimeFeatures, aFactory, aReferencePool, aRemoveUneededDuplicates, true, aFeatures);
  }

  /** Constructor that takes a design time flag and many types of features */
  public LegacyToReduxConverter(boolean aAddDesignTimeFeatures, FeatureFactory aFactory, PropertyReferencePool.StaticI aReferencePool, boolean aRemoveUneededDuplicates, boolean aFailSafeStrategyActive, Feature... aFeatures)
  {
    mRuntimeFeatures = aFeatures;
    mAddDesignTimeFeatures = aAddDesignTimeFeatures;
    mFactory = aFactory;
    mRemoveDuplicateInfo = aRemoveUneededDuplicates;
    mReferencePool = aReferencePool;
    mFailSafeStrategyActive = aFailSafeStrategyActive;
    // The skip cache is only consulted while removal is active, so it is allocated only in that
    // case.
    if (aRemoveUneededDuplicates)
      mLocalCacheForSkips = new HashMap<>();
  }

  /** Converts a single page (and it's children) */
  public PageInternal convertPage(ClipboardPageAPI aLegacyPage, String aName, Property aParent)
  {
    // A null target makes newPage allocate a fresh default data provider instead of writing into
    // an existing page's provider.
    return putOn(null, aLegacyPage, aName, aParent);
  }

  /** Converts a single page */
  public PageInternal putOn(PageInternal targetPage, ClipboardPageAPI aLegacyPage, String aName, Property aParent)
  {
    // With a target page, the new PageImpl shares the target's data provider, so copied properties
    // land directly in the target's data.
    PageInternal page = newPage(targetPage, aLegacyPage, aName, aParent);
    Iterator<String> iter = aLegacyPage.keySet().iterator();
    // Captured before skipRemovalPageNested may clear the flag; the outer finally restores it.
    boolean originalRemovalFlag = mRemoveDuplicateInfo;
    boolean ignoreRemovalFlagPageLevel = skipRemovalPageNested(aLegacyPage);
    // Collects gateway source properties found while checking linked properties; after the loop
    // their values are written back into the legacy page.
    Set<String> propsToRetain = new HashSet<>();
    try
    {
      while (iter.hasNext())
      {
        String key = iter.next();
        // Only expanded properties are materialized here. Unexpanded ones are classified from the
        // storage stream, and pages and lists load them later in expandIfNeeded.
        ClipboardPropertyAPI propIfExpanded = isExpanded(aLegacyPage, key) ? (ClipboardPropertyAPI) aLegacyPage.getProperty(true, key, true) : null;
        char mode = getModeFast(propIfExpanded, key, aLegacyPage);
        boolean hasUnsupportedFeature = hasUnSupported(propIfExpanded);
        boolean originalRemovalFlagProp = mRemoveDuplicateInfo; // capture again as we may modify the flag below
        // May clear the removal flag for this property and any nested conversion it triggers; the
        // inner finally undoes this.
        boolean ignoreRemovalFlag = skipRemovalPropertyNested(aLegacyPage, key, propIfExpanded, mode, propsToRetain);
        try
        {
          PropertyInternal put = null;
          // Order matters: the scalar test runs first. An encrypted 's' property fails it, and
          // also fails the page and list tests, so it ends up as an unsupported placeholder when
          // fail-safe is on.
          if (isReduxSupportedScalar(mode, propIfExpanded))
          {
            put = putScalar(aLegacyPage, page, key, propIfExpanded, hasUnsupportedFeature, mode);
          }
          else if (isReduxSupportedPage(mode))
          {
            // Page and list conversion need the full property, so an unexpanded one is loaded
            // here.
            propIfExpanded = expandIfNeeded(aLegacyPage, propIfExpanded, key);
            putPage(page, key, propIfExpanded, hasUnsupportedFeature);
            // Reads back the stored page so messages and the UNSUPPORTED feature attach to the
            // property object held by the page.
            put = page.getPage(key);
          }
          else if (isReduxSupportedList(mode))
          {
            propIfExpanded = expandIfNeeded(aLegacyPage, propIfExpanded, key);
            put = putList(page, key, propIfExpanded, hasUnsupportedFeature, mode);
          }
          else if (mFailSafeStrategyActive)
          {
            // The placeholder keeps the key present on the converted page even though its value
            // could not be converted.
            page.getDataProvider().putScalar(key, (ScalarDataProvider) Nulls.unsupportedDataProvider);
          }
          // put stays null for pxObjClass, for fail-safe placeholders and for unmatched modes, so
          // those get no property-level messages or feature.
          if (put != null)
          {
            // For unexpanded properties getMessagesFast returns null, and copyMessage then adds
            // nothing.
            copyMessage(getMessagesFast(propIfExpanded), put);
            if (hasUnsupportedFeature)
            {
              put.addFeatures(Feature.UNSUPPORTED);
            }
          }
          // Runs after the copy so the legacy value is dropped only once the redux copy exists; it
          // honours the flag as modified for this property.
          removeIfRequired(aLegacyPage, key, mode);
        }
        finally
        {
          // Restores the flag only if this property's check was the one that cleared it.
          restore(originalRemovalFlagProp, ignoreRemovalFlag);
        }
      }
    }
    finally
    {
      // Done in finally so retained gateway sources are written back into the legacy page even if
      // conversion of a later key throws.
      restoreAnyPropertiesToretain(propsToRetain, page, aLegacyPage);
      restore(originalRemovalFlag, ignoreRemovalFlagPageLevel);
      if(targetPage != null){
        // When converting onto an existing page, the new runtime tree inherits the target's
        // combined feature set.
        page.getRuntimeTree().inheritFeatures(targetPage.getRuntimeTree().getNodeInfo().getFeaturesCombination());
      }
    }
    // Page-level raw messages are split on newlines and added after all properties are converted.
    copyMessage(aLegacyPage.getRawMessages(), page);
    return page;
  }

  private void restoreAnyPropertiesToretain(Set<String> propsToRetain, PageInternal page, ClipboardPageAPI aLegacyPage)
  {
    for (String key : propsToRetain)
    {
      // Rewrites the property's string value from the converted page back into the legacy page, so
      // sources needed by linked properties survive removeIfRequired.
      aLegacyPage.putStringOverride(key, (String) page.getScalarValue(key), true, false, false, false, true);
    }
  }

  private void restore(boolean originalRemovalFlag, boolean ignoreRemovalFlagPageLevel)
  {
    // If the check did not clear the flag, it still holds its original value, so nothing needs
    // restoring.
    if (ignoreRemovalFlagPageLevel)
      mRemoveDuplicateInfo = originalRemovalFlag;
  }

  private void putPage(PageInternal page, String key, ClipboardPropertyAPI propIfExpanded, boolean hasUnsupportedFeature)
  {
    // Pages with an unsupported feature get an empty default provider. Otherwise the nested legacy
    // page is converted recursively with this page as parent, and its provider is stored under the
    // key.
    page.getDataProvider().putPage(key, hasUnsupportedFeature
        ? Values.acquireDefaultPageDataProvider()
        : convert((ClipboardPageAPI) propIfExpanded.getPageValue(), key, page).getDataProvider());
  }

  private <T> PropertyInternal<ScalarDataProvider<T>> putScalar(ClipboardPageAPI aLegacyPage, PageInternal page, String key, ClipboardPropertyAPI propIfExpanded, boolean hasUnsupportedFeature, char aMode)
  {
    PropertyInternal<ScalarDataProvider<T>> put = null;
    // The class name is taken from the legacy page itself rather than from the stored value, and
    // put stays null, so no messages are copied for it.
    if ("pxObjClass".equals(key))
    {
      page.putScalarValue(key, aLegacyPage.getClassName());
    }
    else
    {
      @SuppressWarnings("unchecked")
      ScalarInternal<Object> scalar = (ScalarInternal) Values.acquireScalar();
      // The scalar returned by putScalar is the one the page holds, so it replaces the acquired
      // instance for the value set below.
      scalar = page.putScalar(key, scalar);
      if (!hasUnsupportedFeature)
      {
        // Scalars for reference or association definitions stay empty.
        setValueWithBestPossibleType(scalar, getValue(propIfExpanded, aLegacyPage, key, aMode));
      }
      put = page.getScalar(key);
    }
    return put;
  }

  private Object getValue(ClipboardPropertyAPI propIfExpanded, ClipboardPageAPI aLegacyPage, String key, char aMode)
  {
    // 'J' properties are read as Java objects; all other modes are read as strings, from the
    // expanded property when there is one, else through the page.
    if (aMode == 'J')
    {
      return aLegacyPage.getObject(key);
    }
    if (propIfExpanded != null)
    {
      return propIfExpanded.getStringValue(true);
    }
    return aLegacyPage.getString(true, key, true);
  }

  private boolean skipRemovalPageNested(ClipboardPageAPI aLegacyPage)
  {
    boolean removeDuplicate = mRemoveDuplicateInfo;
    // Synchronized pages, special Java pages and read-only pages that are not virtual keep their
    // legacy data. The method returns true whenever the flag is now off, including when it was
    // already off, in which case restore writes back the same value.
    if (removeDuplicate && (aLegacyPage.isSynchronized() || aLegacyPage.isSpecialJavaPage() || (aLegacyPage.isReadOnly() && !aLegacyPage.isVirtualPage())))
    {
      mRemoveDuplicateInfo = removeDuplicate = false;
    }
    return !removeDuplicate;
  }

  private boolean skipRemovalPropertyNested(ClipboardPageAPI aLegacyPage, String aKey, ClipboardPropertyAPI aPropIfExpanded, char aMode, Set<String> propsToRetain)
  {
    boolean removeDuplicate = mRemoveDuplicateInfo;
    // Short-circuit order matters: skipRemovingBecauseOfFeatures, which caches results and fills
    // propsToRetain, runs only for expanded properties with no back links and a mode other than r,
    // y, J, O or o. Unexpanded properties are never removed.
    if (removeDuplicate && (aPropIfExpanded == null || aPropIfExpanded.isSpecialJavaProperty() || hasBackLinks(aPropIfExpanded) || aMode == 'r' || aMode=='y' || aMode == 'J' || aMode == 'O' || aMode == 'o'
        || skipRemovingBecauseOfFeatures(aLegacyPage, aPropIfExpanded, aKey, aMode, propsToRetain) || skipVLMetaDataProperties(aKey)))
    {
      mRemoveDuplicateInfo = removeDuplicate = false;
    }
    return !removeDuplicate;
  }

  private boolean skipVLMetaDataProperties(String aKey)
  {
    return "pyMapping".equals(aKey) || "pyClassGroups".equals(aKey);
  }

  private boolean skipRemovingBecauseOfFeatures(ClipboardPageAPI aLegacyPage, ClipboardPropertyAPI aPropIfExpanded, String aKey, char aMode, Set<String> propsToRetain)
  {
    boolean skipRemove = false;
    String className = aLegacyPage.getClassName();
    // Group pages skip the dictionary check and return false.
    if (!aLegacyPage.isGroup())
    { // check if the property has any feature applicable
      Map<String, Boolean> resultsInClass = mLocalCacheForSkips.get(className);
      if (resultsInClass != null && resultsInClass.containsKey(aKey))
      {
        skipRemove = resultsInClass.get(aKey);
        if (skipRemove)
        {
          // On a cached skip, isLinked is called only for its side effect of adding gateway
          // sources to this page's propsToRetain; its return value is ignored.
          PropertyInfoDatum datum = getDatumSlow(className, aKey);
          if (datum != null)
          {
            isLinked(datum, propsToRetain, className, aKey);
          }
        }
      }
      else
      {
        PropertyInfoDatum datum = getDatumSlow(className, aKey);
        // A cache miss computes the decision from dictionary data and stores it under the class
        // and key, creating the class map on first use.
        skipRemove = skipCoreLogic(aMode, datum, aPropIfExpanded, propsToRetain, className, aKey);
        if(resultsInClass==null)
        {
          resultsInClass = new HashMap<>();
          mLocalCacheForSkips.put(className, resultsInClass);
        }
        // The cached result is kept. A cache hit that skips removal looks the datum up again, so a
        // later page of the same class with the same linked property still adds its gateway sources.
        resultsInClass.put(aKey, skipRemove);
      }
    }
    return skipRemove;
  }


  private boolean skipCoreLogic(char aMode, PropertyInfoDatum datum, ClipboardPropertyAPI aPropIfExpanded, Set<String> propsToRetain, String className, String aKey)
  {
    if (datum != null)
    {
      int f = datum.getFeaturesApplicable();
      // A linked property always skips removal. Otherwise feature bits 1 or 2 skip for any mode,
      // and bits 4 or 8 skip only for mode 's'. Example: f = 4 gives true for mode 's' and false
      // for mode 'l'.
      return isLinked(datum, propsToRetain, className, aKey) || (f & 1) == 1 || (f & 2) == 2 || ((aMode == 's') && ((f & 8) == 8 || (f & 4) == 4));
    }
    else
    {
      // Without dictionary data, removal is skipped only for an empty property. aPropIfExpanded
      // cannot be null here because a null property short-circuits earlier.
      return aPropIfExpanded.isEmpty();
    }
  }

  private boolean isLinked(PropertyInfoDatum datum, Set<String> propsToRetain, String className, String aKey)
  {
    if (datum.isLinkProperty())
    {
      Map<String, String> gatewayMap = mFactory.getDictionary().getGatewayPropertyMap(className, aKey);
      // A gateway map with one entry still marks the property as linked but retains no sources.
      if(gatewayMap.size() > 1)
      {
        capturePropertiesToRetain(propsToRetain, gatewayMap, aKey);
      }

      return true;
    }
    return false;
  }

  private void capturePropertiesToRetain(Set<String> propsToRetain, Map<String, String> gatewayMap, String aKey)
  {
    // Values wrapped in double quotes are first passed through StringUtils.unquote. Example with
    // aKey "Total": ".Amount" adds "Amount", ".Total" is skipped as the property itself, and
    // "Amount" without a leading dot is ignored.
    for(String source: gatewayMap.values())
    {
      if (source.length() > 0 && source.charAt(0) == '\"' && source.charAt(source.length() - 1) == '\"')
      {
        source = StringUtils.unquote(source);
      }
      if (source.startsWith("."))
      {
        String propName = source.substring(1);
        if(!propName.equals(aKey))
        {
          propsToRetain.add(propName);
        }
      }
    }
  }

  private boolean hasBackLinks(ClipboardPropertyAPI aPropIfExpanded)
  {
    Set<ReferencePropertyLink.I> backLinks = aPropIfExpanded.getValidBackReferences(false);
    return backLinks != null && !backLinks.isEmpty();
  }

  private boolean hasUnSupported(ClipboardPropertyAPI aPropIfExpanded)
  {
    // Reference and association definitions are flagged unsupported, and their values are not
    // copied.
    return aPropIfExpanded != null && (aPropIfExpanded.isDefinedAsReference() || aPropIfExpanded.isDefinedAsAssociation());
  }

  private List getMessagesFast(ClipboardProperty aPropIfExpanded)
  {
    if (aPropIfExpanded != null)
    {
      return ((ClipboardPropertyAPI) aPropIfExpanded).getMessageList();
    }
    return null;
  }

  private PropertyInfoDatum getDatumSlow(String aClassName, String aKey)
  {
    EngineClassInfo info = (EngineClassInfo) mFactory.getDictionary().getClassInfo(aClassName);
    // Returns null when the dictionary has no class info, which sends skipCoreLogic to its
    // empty-property rule.
    return info != null ? info.getPropertyInfoDatum("", aKey, null) : null;
  }

  private boolean isExpanded(ClipboardPageAPI aLegacyPage, String aKey)
  {
    // Without a storage stream, every property counts as expanded and is loaded eagerly in putOn.
    boolean isExpanded = true;
    StorageStream stream = aLegacyPage.getPropertyStream();
    if (stream != null)
      isExpanded = stream.isExpandedProperty(aKey);
    return isExpanded;
  }

  private char getModeFast(ClipboardPropertyAPI aPropIfExpanded, String aKey, ClipboardPageAPI aLegacyPage)
  {
    // '?' remains when the property is unexpanded and there is no stream, and it matches no
    // supported kind.
    char mode = '?';
    if (aPropIfExpanded != null)
    {
      mode = aPropIfExpanded.getMode();
      // A non-empty 'u' is resolved from its first element: a scalar gives 'l', a Java object
      // gives 'o', anything else gives 'L'. An empty 'u' stays 'u', which no supported test
      // accepts.
      if (mode == 'u' && aPropIfExpanded.size() > 0)
      {
        ClipboardProperty clipboardProperty = aPropIfExpanded.getPropertyValue(1);
        if (clipboardProperty.isScalar())
          mode = 'l';
        else if (clipboardProperty.isJavaObject())
          mode = 'o';
        else
          mode = 'L';
      }
    }
    else
    {
      StorageStream stream = aLegacyPage.getPropertyStream();
      if (stream != null)
      {
        mode = stream.getMode(aKey);
        // These stream modes are not precise enough, so the property is loaded to read its mode. A
        // 'u' read this way is not resolved by element inspection.
        if (mode == '?' || mode == 'u' || mode == 'U')
          mode = aLegacyPage.getProperty(aKey).getMode();
      }
    }
    return mode;
  }

  private boolean isReduxSupportedList(char theMode)
  {
    return isScalarList(theMode) || theMode == 'L';
  }

  private boolean isScalarList(char theMode)
  {
    return theMode == 'l' || theMode == 'o';
  }

  private boolean isReduxSupportedPage(char theMode)
  {
    return theMode == 'S' || theMode == 'g' || theMode == 'G' || theMode == 'U' || theMode == 'O' /* java stored as page */;
  }

  private boolean isReduxSupportedScalar(char aMode, ClipboardPropertyAPI aPropIfExpanded)
  {
    // 's' and 'J' are scalars unless the expanded property is encrypted; any other mode is a
    // scalar only if the expanded property reports isScalar.
    boolean isCompatibleMode = aMode == 's' || aMode == 'J';
    if (isCompatibleMode)
    {
      if (aPropIfExpanded != null)
      {
        return !aPropIfExpanded.isEncrypted();
      }
      return true;
    }
    return aPropIfExpanded != null ? aPropIfExpanded.isScalar() : false;
  }

  /**
   * If the typed scalar rejects the value, a new ScalarImpl wraps the same data provider and
   * runtime tree with a null design tree and sets it again; because the provider is shared, the
   * page holds that value.
   */
  private <T> void setValueWithBestPossibleType(ScalarInternal<T> scalar, T val)
  {
    try
    {
      scalar.setValue(val);
    }
    catch (InvalidValueException e)
    {
      @SuppressWarnings({ "unchecked", "rawtypes" })
      Scalar<T> newScalar = new ScalarImpl<T>(scalar.getDataProvider(), Nulls.gNullFeatureMetadataTree, scalar.getRuntimeTree(), mFactory, null);
      newScalar.setValue(val);
    }
  }

  private void copyMessage(String messages, Property put)
  {
    // Blank strings add nothing; otherwise each newline-separated line becomes one message.
    if (!StringUtils.isBlank(messages))
      copyMessage(Arrays.asList(messages.split("\n")), put);
  }

  private void copyMessage(List<String> messages, Property put)
  {
    Property copy = put;
    if (messages != null && !messages.isEmpty())
    {
      // The property returned by addFeatures is used, since it is the one expected to carry the
      // messages feature.
      copy = (Property) copy.addFeatures(Feature.MESSAGES);
      try
      {
        // If the messages feature is unavailable, UnsupportedFeatureException is caught and the
        // messages are dropped.
        MessagingFeatureImpl f = ((MessagingFeatureImpl) copy.getFeature(Feature.MESSAGES));
        for (String s : messages)
          f.addMessage(null, s, null, null, null);
      }
      catch (UnsupportedFeatureException e)
      {

      }
    }
  }

  private ListInternal<?> putList(PageInternal page, String key, ClipboardPropertyAPI prop, boolean aHasUnsupportedFeature, char mode)
  {
    ListInternal<?> list = null;
    // Child feature nodes are looked up by the legacy property's name in both the design-time and
    // runtime trees.
    FeatureDataTree fDesignData = page.getDesignTimeTree().getChildNodeInfo(prop.getName());
    FeatureDataTree fRuntimeData = page.getRuntimeTree().getChildNodeInfo(prop.getName());

    if (isScalarList(mode))
    {
      list = putScalarList(page, key, prop, aHasUnsupportedFeature, fDesignData, fRuntimeData);
    }
    else if (mode == 'L')
    {
      list = putPageList(page, key, prop, aHasUnsupportedFeature, fDesignData, fRuntimeData);
    }
    return list;
  }

  private ListInternal<Page> putPageList(PageInternal page, String key, ClipboardPropertyAPI prop, boolean aHasUnsupportedFeature, FeatureDataTree fDesignData, FeatureDataTree fRuntimeData)
  {
    ListInternal<Page> list = null;
    // Set for every page list, including those copied element by element.
    mTurnOffReadOnlyFeature = prop.isLightWeightList();
    // The flat path needs a lightweight list that is not marked hybrid, a reference pool, and a
    // pyMapping size equal to the container's column count.
    if (prop.isLightWeightList() && !isHybridVL(prop) && mReferencePool != null && !isPyMappingTampered(prop))
    {
      list = getFlatProviderBasedListProperty(page, key, fDesignData, fRuntimeData);
      ((MapProvider) page.getDataProvider()).getData().put(key, list.getDataProvider());
      adoptToVirtualList(page, key, prop);
      copyMessageFromVL(page, key, prop);
    }
    else
    {
      list = page.putPageList(key, createPageListNode(page, fDesignData, fRuntimeData, key));
      if (!aHasUnsupportedFeature)
      {
        Iterator<ClipboardPropertyAPI> iter2 = (Iterator<ClipboardPropertyAPI>) (Iterator) prop.iterator();
        // Legacy positions are 1-based and provider slots 0-based. For example, the first element
        // is converted with name "0", added at slot 0 and read back with list.get(1).
        int index = 1;
        while (iter2.hasNext())
        {
          ClipboardPropertyAPI prop1 = iter2.next();
          PageInternal prop2 = convert((ClipboardPageAPI) prop1.getPageValue(), String.valueOf(index - 1), list);
          list.getDataProvider().add(index - 1, prop2.getDataProvider());
          copyMessage(prop1.getMessages(), (Page) list.get(index++));
        }
      }
    }
    return list;
  }

  private void adoptToVirtualList(PageInternal page, String key, ClipboardPropertyAPI prop)
  {
    FlatDataProviderConfigExtractor.FlatDataProviderConfig config = new FlatDataProviderConfigExtractor(mFactory, mReferencePool).extractor(prop, prop.getVirtualListContainer());
    ((FlatListDataProvider) page.getPageList(key).getDataProvider()).adoptToFlatDataSource(prop.getVirtualListContainer().getColumnNames(), prop.getVirtualListContainer().getDataAsTable(), config.getColumns(), false);
  }

  private boolean isPyMappingTampered(ClipboardPropertyAPI aProperty)
  {
    // True when the pyMapping entry count differs from the container's column count.
    return aProperty.getParentPage().getProperty("pyMapping").size() != aProperty.getVirtualListContainer().getColumnCount();
  }

  private boolean isHybridVL(ClipboardPropertyAPI prop)
  {
    // Hybrid lists are recognised by the value "hybridVL" in the parent page's pyTempText.
    ClipboardProperty lightPropFlag = prop.getParentPage().getProperty("pyTempText");
    if ("hybridVL".equals(lightPropFlag.getStringValue()))
    {
      return true;
    }

    return false;
  }

  private void copyMessageFromVL(Page page, String key, ClipboardPropertyAPI prop)
  {
    if (prop.getVirtualListContainer().hasMessage())
    {
      // The stack starts with the legacy list property for the visitor that walks the converted
      // list and copies messages.
      Deque<ClipboardProperty> stack = new ArrayDeque<>();
      stack.push(prop);
      iterateAndCopyMessage(page.getPageList(key), prop, stack);
    }
  }

  private ListInternal<Page> getFlatProviderBasedListProperty(Page page, String key, FeatureDataTree fDesignData, FeatureDataTree fRuntimeData)
  {
    // Backed by the default flat page-list provider, which adoptToVirtualList later fills.
    ListInternal<Page> pageList = new ListImpl<Page>(Values.acquireDefaultFlatPageListProvider(), fDesignData, fRuntimeData, mFactory, new AncestorLinkInfo(key, page));
    return pageList;
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  private ListInternal<Scalar<Object>> putScalarList(PageInternal page, String key, ClipboardPropertyAPI prop, boolean aHasUnsupportedFeature, FeatureDataTree fDesignData, FeatureDataTree fRuntimeData)
  {
    ListInternal<Scalar<Object>> list;
    list = page.putScalarList(key, createValueListNode(page, fDesignData, fRuntimeData, key));
    if (!aHasUnsupportedFeature)
    {
      Iterator<ClipboardPropertyAPI> iter2 = (Iterator<ClipboardPropertyAPI>) (Iterator) prop.iterator();
      int index = 1;
      while (iter2.hasNext())
      {
        // Each element is named by its 0-based position but added at the 1-based index, then its
        // value is set and messages copied.
        ScalarInternal<Object> scalar = (ScalarInternal) createScalarNode(page, prop.getType(), String.valueOf(index - 1), list);
        ClipboardPropertyAPI prop1 = iter2.next();
        list.add(index, scalar);
        // The value is read using the element's own checked mode.
        setValueWithBestPossibleType(scalar, prop1.getValue(prop1.checkMode(), true));
        copyMessage(prop1.getMessages(), (Scalar<Object>) list.get(index++));
      }
    }
    return list;
  }

  private Scalar<Object> createScalarNode(PageInternal page, char aType, String aName, com.lanritec.platform.clipboard.property.List<Scalar<Object>> aParent)
  {
    @SuppressWarnings({ "unchecked", "rawtypes" })
    Scalar<Object> newScalar = new ScalarImpl<Object>(Values.acquireDefaultScalarProvider(), mAddDesignTimeFeatures ? new DesignTimeTreeImpl(
        new FeatureDataImpl(Feature.DICTIONARY, ((EngineDictionary.I) mFactory.getDictionary()).getDefaultInfoForMode('s', String.valueOf(aType))),
        mFactory, (EngineDictionary.I) mFactory.getDictionary(), "") : Nulls.gNullFeatureMetadataTree, page.getRuntimeTree(), mFactory,
        new AncestorLinkInfo(aName, aParent));
    return newScalar;
  }

  private ListInternal<Scalar<Object>> createValueListNode(PageInternal page, FeatureDataTree fDesignData, FeatureDataTree aFRuntimeData, String aKey)
  {
    // Scalar lists use the same default page-list provider as page lists.
    return new ListImpl<Scalar<Object>>(Values.acquireDefaultPageListProvider(), fDesignData, aFRuntimeData, mFactory, new AncestorLinkInfo(aKey, page));
  }

  private ListInternal<Page> createPageListNode(PageInternal page, FeatureDataTree fDesignData, FeatureDataTree aFRuntimeData, String aKey)
  {
    return new ListImpl<Page>(Values.acquireDefaultPageListProvider(), fDesignData, aFRuntimeData, mFactory, new AncestorLinkInfo(aKey, page));
  }

  private PageInternal convert(ClipboardPageAPI page, String aName, Property aParent)
  {
    // Recursion goes back through convertPage, so nested pages always get a fresh data provider.
    return convertPage(page, aName, aParent);
  }

  private ClipboardPropertyAPI expandIfNeeded(ClipboardPageAPI aLegacyPage, ClipboardPropertyAPI propIfExpanded, String key)
  {
    return propIfExpanded == null ? ((ClipboardPropertyAPI) aLegacyPage.getProperty(true, key, true)) : propIfExpanded;
  }

  private PageImpl newPage(PageInternal targetPage, ClipboardPageAPI aLegacyPage, String aName, Property aParent)
  {
    // Sharing the target's provider is what lets putOn populate an existing page in place.
    PageDataProvider provider = targetPage != null ? targetPage.getDataProvider() : Values.acquireDefaultPageDataProvider();
    return new PageImpl(provider, mAddDesignTimeFeatures ? mFactory.getDesignTimeFeatureMetaData(aLegacyPage.getClassName()) : Nulls.gNullFeatureMetadataTree, Values.createRuntimeTreeWithFeatures(mRuntimeFeatures), mFactory,
        new AncestorLinkInfo(aName, aParent));
  }

  private void removeIfRequired(ClipboardPageAPI aLegacyPage, String key, char mode)
  {
    // Page-like data stays on the legacy page. For example, 'S', 'L', 'u' and 'U' are kept, while
    // 's', 'g' and 'l' are removed when the flag is on.
    if (mRemoveDuplicateInfo && !pageOrPageList(mode))
    {
      aLegacyPage.removeOverride(key, true, false, false);
    }
  }

  private boolean pageOrPageList(char aMode)
  {
    return (isReduxSupportedPage(aMode) && aMode != 'g') || (isReduxSupportedList(aMode) && aMode != 'l') || aMode == 'u' || aMode == 'U';
  }

  /** Copies data from a legacy property (or redux property shim) to the a redux property object. */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public void putLegacyPropertyOnReduxProperty(ClipboardProperty aValue, PropertyInternal reduxProperty, LegacyPageAdapterFactoryImpl legacyPageAdapterFactory)
  {
    // For adapter-backed values, 's' and 'l' read from the underlying redux property instead of
    // the legacy string values.
    boolean isRedux = aValue instanceof LegacyPropertyAdapter;
    Property sourceReduxPropIfRedux = isRedux ? ((LegacyPropertyAdapter) aValue).getBaseProperty() : null;

    // reduxProperty must already be of the kind the mode implies: a page for G, S, g and O, a list
    // for L, l, o, u and y, a scalar for J, r and s. Otherwise the casts fail.
    switch (aValue.getMode())
    {
      case 'G':
        // Each entry of the group gets a freshly created page, which is then filled from the
        // entry's legacy page.
        Set<Map.Entry<String, ClipboardProperty>> entrySet1 = aValue.getPageValue().entrySet();
        for (Map.Entry<String, ClipboardProperty> entry : entrySet1)
        {
          ((Page) reduxProperty).putPage(entry.getKey(), new PageFactoryImpl(mFactory).createPage());
          PageInternal targetPage = (PageInternal) ((Page) reduxProperty).getPage(entry.getKey());

          legacyPageAdapterFactory.populatePageUsingLegacyPage(targetPage, entry.getValue().getPageValue(), false, false, targetPage.getRuntimeTree());
        }
        break;
      case 'S':
        legacyPageAdapterFactory.populatePageUsingLegacyPage((Page) reduxProperty, aValue.getPageValue(), false, false, reduxProperty.getRuntimeTree());
        break;
      case 'g':
        // Group entries of this mode become string scalars on the page.
        Set<Map.Entry<String, ClipboardProperty>> entrySet = aValue.getPageValue().entrySet();
        for (Map.Entry<String, ClipboardProperty> entry : entrySet)
        {
          ((Page) reduxProperty).putScalarValue(entry.getKey(), entry.getValue().getStringValue());
        }
        break;
      case 'L':
        ListInternal<Page> list = (ListInternal<Page>) reduxProperty;
        // Legacy indexes run from 1 to size, and each new page is added and read back at the same
        // index.
        for (int i = 1; i <= aValue.size(); i++)
        {
          list.add(i, new PageFactoryImpl(mFactory).createPage());
          PageInternal targetPage = (PageInternal) list.get(i);
          legacyPageAdapterFactory.populatePageUsingLegacyPage(targetPage, aValue.getPageValue(i), false, false, targetPage.getRuntimeTree());
        }
        break;
      case 'l':
        for (int i = 1; i <= aValue.size(); i++)
        {
          Scalar scalar = Values.acquireScalar();
          Object value;
          if (sourceReduxPropIfRedux != null)
          {
            Scalar element = (Scalar) ((com.lanritec.platform.clipboard.property.List) sourceReduxPropIfRedux).get(i);
            // A missing source element becomes an empty string.
            value = element != null ? element.getValue() : "";
          }
          else
          {
            value = aValue.getStringValue(i);
          }
          scalar.setValue(value);
          ((ListInternal) reduxProperty).add(scalar);
        }
        break;
      case 'o':
      case 'u':
      case 'y':
        // These list modes copy raw object values without string conversion.
        for (int i = 1; i <= aValue.size(); i++)
        {
          Scalar<Object> scalar = Values.acquireScalar();
          scalar.setValue(aValue.getObjectValue(i));
          ((ListInternal) reduxProperty).add(scalar);
        }
        break;
      case 'O':
        Set<Map.Entry<String, ClipboardProperty>> entrySetJO = aValue.getPageValue().entrySet();
        for (Map.Entry<String, ClipboardProperty> entry : entrySetJO)
        {
          ((Page) reduxProperty).putScalarValue(entry.getKey(), entry.getValue().getObjectValue());
        }
        break;
      case 'J':
      case 'r':
        ((Scalar) reduxProperty).setValue(aValue.getObjectValue());
        break;
      case 's':
        Object value = (sourceReduxPropIfRedux != null ? ((Scalar) sourceReduxPropIfRedux).getValue()
            : aValue.getStringValue(true));
        ((Scalar)reduxProperty).setValue(value);
        break;
      default:
        // Any other mode throws, reporting the property's absolute reference and its mode.
        throw new UnsupportedClipboardOperationException(String.format(UNKNOWN_PROP_MODE, aValue.getAbsoluteReference(), aValue.getMode()));
    }
  }

  public boolean turnOffReadonlyForFlatProviderDueToBackwardCompatability()
  {
    // Reflects only the last page list converted by putPageList.
    return mTurnOffReadOnlyFeature;
  }

  public void iterateAndCopyMessage(Property aProp, ClipboardProperty aLegacyClipboardProperty, Deque<ClipboardProperty> aLegacyPropertyStack)
  {
    // The closure walks the redux property and uses the legacy property stack to pair each node
    // with its legacy source.
    aProp.accept(new LegacyToReduxConverterClosure(this, aLegacyPropertyStack));
  }

  /** Lets the message-copying visitor reach the private string based copyMessage. */
  static void access$000(LegacyToReduxConverter converter, String messages, Property put)
  {
    // Forwards to the private copyMessage that splits message strings on newlines.
    converter.copyMessage(messages, put);
  }
}
