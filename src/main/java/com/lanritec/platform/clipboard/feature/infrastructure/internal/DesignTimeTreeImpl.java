package com.lanritec.platform.clipboard.feature.infrastructure.internal;

import com.lanritec.belvarex.data.external.dictionary.EngineClassInfo;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoDatum;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.clipboard.factories.internal.ImmutableInfos;
import com.lanritec.platform.clipboard.factories.internal.Nulls;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;
import com.lanritec.platform.clipboard.property.visitor.internal.FeatureDataTree.FeatureDataTreeVisitor;
import com.lanritec.platform.clipboard.types.ValueType;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * Design-time metadata node for one property: wraps its feature data and lazily caches child nodes
 * by property name, resolved from the class named by mClassName. Mutating operations return this
 * instance unchanged.
 */
public class DesignTimeTreeImpl implements FeatureDataTree {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private Map<String, FeatureDataTree> mPropertyToFeaturesMetaData;

  protected final FeatureData mPropertyFeatures;

  protected FeatureFactory mFeatureFactory;

  private Dictionary mDictionary;

  private String mClassName;

  public DesignTimeTreeImpl(FeatureData aPropertyFeatures, FeatureFactory aFeatureFactory, Dictionary aDictionary, String aClassName) {

    mClassName = aClassName;
    // A null feature data is replaced by the shared null metadata, so mPropertyFeatures is never
    // null after construction.
    mPropertyFeatures = aPropertyFeatures == null ? Nulls.nullFeatureMetaData() : aPropertyFeatures;
    mFeatureFactory = aFeatureFactory;
    mDictionary = aDictionary;
  }

  /**
   * Creates a FeatureDataTree which shares the child metadata tree map of the source tree.
   */
  public DesignTimeTreeImpl(DesignTimeTreeImpl sourceTree, FeatureData aPropertyFeatures) {
    mClassName = sourceTree.mClassName;
    mPropertyFeatures = aPropertyFeatures == null ? Nulls.nullFeatureMetaData() : aPropertyFeatures;
    mFeatureFactory = sourceTree.mFeatureFactory;
    mDictionary = sourceTree.mDictionary;
    // share the childMetadatatree map
    mPropertyToFeaturesMetaData = sourceTree.mPropertyToFeaturesMetaData;
  }

  /**
   * Returns the child meta data info for the specified property child reference, this can be
   * further calls to get the child Meta data.
   */
  @Override
  public FeatureDataTree getChildNodeInfo(String aReference) {
    if (mPropertyFeatures != null) {
      // Get metadata for group properties.
      ImmutablePropertyInfo info = mPropertyFeatures.getFeatureData(Feature.DICTIONARY);
      // pxObjClass is excluded so that it resolves as a defined property of this class rather than
      // as a group element.
      if (info != null && info.isModeGroup() && !aReference.equals("pxObjClass")) {
        if (info.isModePageGroup()) {
          // Page groups delegate to the factory using the embedded page class; other groups get a
          // synthetic element node built below.
          return mFeatureFactory.getDesignTimeFeatureMetaData(info.getEmbeddedPageClass(), mPropertyFeatures.getFeatureData(null));
        }
        ImmutablePropertyInfo elementInfo;
        // Mode 'O' groups get an unknown info of mode 'J'; all other group modes use the
        // dictionary default for mode 's' with the parent's type.
        if (info.getMode() == 'O') {
          elementInfo = UNKNOWNINFO('J');
        } else {
          EngineDictionary.I dictWI = (EngineDictionary.I) mFeatureFactory.getDictionary();
          elementInfo = dictWI.getDefaultInfoForMode('s', String.valueOf(info.getType()));
        }
        // The synthetic element node carries no feature id, unlike the element node built in
        // getElementNodeInfo.
        return new DesignTimeTreeImpl(new FeatureDataImpl(Feature.DICTIONARY, elementInfo), mFeatureFactory, mDictionary, mClassName);
      }
    }
    // Non-group properties, and pxObjClass on a group, go through the cached lookup.
    return getDefinedFeatureFor(aReference);
  }

  @Override
  public FeatureDataTree getElementNodeInfo(int aIdx) {
    if (mPropertyFeatures != null) {
      // We will always get Immutable Pinfo.
      ImmutablePropertyInfo pinfo = mPropertyFeatures.getFeatureData(Feature.DICTIONARY);
      if (pinfo != null && pinfo.isModeList()) {
        // Get element information for Pagelists, Openpagelist and Objectlists.
        if (pinfo.isModePageList()) {
          return mFeatureFactory
                  .getDesignTimeFeatureMetaData(pinfo.getEmbeddedPageClass(), mPropertyFeatures.getFeatureData(null));
        }
        // Element mode is derived from the list mode, for example 'y' gives 'r', 'o' gives 'J',
        // anything else 's'.
        char mode = getElementMode(pinfo.getMode());
        EngineDictionary.I dictWI = (EngineDictionary.I) mFeatureFactory.getDictionary();
        ImmutablePropertyInfo elementInfo = dictWI.getDefaultInfoForMode(mode, String.valueOf(pinfo.getType()));

        // The parent's feature id (the value returned for a null feature) is passed on so the
        // element keeps the same applicable features.
        return new DesignTimeTreeImpl(new FeatureDataImpl(Feature.DICTIONARY, elementInfo, mPropertyFeatures.getFeatureData(null)), mFeatureFactory, mDictionary, mClassName);
      }
    }
    // Non-list nodes have no elements and return the shared null tree.
    return Nulls.gNullFeatureMetadataTree;
  }

  private char getElementMode(char parentMode) {
    return parentMode == 'y' ? 'r' : parentMode == 'o' ? 'J' :
            's';
  }

  @Override
  public FeatureData getNodeInfo() {
    return mPropertyFeatures;
  }

  /**
   * Returns the child meta data info for the specified property reference. This can be further
   * calls to get the child metadata.
   *
   * @param aPropName : Name of the clipboard property reference.
   * @return FeatureDataTree
   */
  private FeatureDataTree getDefinedFeatureFor(String aPropName) {
    if (StringUtils.isBlank(aPropName)) {
      // A blank name refers to this node itself.
      return this;
    }
    if (mPropertyToFeaturesMetaData == null) {
      // Created lazily; ConcurrentHashMap allows concurrent lookups, though two threads may each
      // create a map here and one may be lost.
      mPropertyToFeaturesMetaData = new ConcurrentHashMap<>();
    }
    FeatureDataTree data = mPropertyToFeaturesMetaData.get(aPropName);
    // Cached entries lacking dictionary info are looked up again rather than returned.
    if (data == null || data.getNodeInfo().getFeatureData(Feature.DICTIONARY) == null) {
      // Unresolvable names return the null tree and are not cached, so they are retried on every
      // call.
      data = Nulls.gNullFeatureMetadataTree;
      PropertyInfoDatum info = getInfoUsingClassInfoFromParentIfUnknown(aPropName);

      if (info != null) {
        ImmutablePropertyInfo infoFromDict = info.getPropertyInfo();
        String className = "";
        // Only page, page list and page group properties carry an embedded class; scalars get an
        // empty name, so their children never resolve.
        if (infoFromDict.isModePage() || infoFromDict.isModePageList() || infoFromDict.isModePageGroup()) {
          className = infoFromDict.getEmbeddedPageClass();
        }
        data = new DesignTimeTreeImpl(new FeatureDataImpl(Feature.DICTIONARY, infoFromDict, getFeatureID(info)),
                                      mFeatureFactory, mDictionary, className);
        mPropertyToFeaturesMetaData.put(aPropName, data);
      }
    }
    return data;
  }

  /**
   * Returns Encoded Feature id.
   *
   * @param info Pinfo object.
   * @return Integer Encoded id.
   */
  private int getFeatureID(PropertyInfoDatum info) {
    // The dictionary applicable-features value is extended with flag bits; additions assume those
    // bits are not already set.
    int features = info.getFeaturesApplicable();
    if (info.isTransientProperty()) {
      features += FeatureDataImpl.BIT_TRANSIENTPROPS;
    }
    if (info.isLinkProperty()) {
      features += FeatureDataImpl.BIT_LINKEDPROPS;
    }
    return features;
  }

  /**
   * Can use the parent class and retrieve property info from its class info based on the property
   * name.
   *
   * @param aPropName : Name of the property for which you are trying to retrieve the
   *                  metadata/dictionary information
   * @return property Info for the parent class.
   */

  private PropertyInfoDatum getInfoUsingClassInfoFromParentIfUnknown(String aPropName) {
    // Without a known class name there is nothing to look up, so null is returned.
    if (isKnown(mClassName)) {
      EngineClassInfo info = (EngineClassInfo) mDictionary.getClassInfo(mClassName);
      return info != null ? info.getPropertyInfoDatum("", aPropName, null) : null;
    }
    return null;
  }

  private boolean isKnown(String classEmbedded) {
    if (!StringUtils.isBlank(classEmbedded)) {
      return true;
    }
    return false;
  }

  /**
   * Returns the PropertyInfo Identified by the mode.
   *
   * @param aMode mode code.
   * @return ImmutablePropertyInfo.
   */
  public static ImmutablePropertyInfo UNKNOWNINFO(char aMode) {
    // '?' maps to the shared unknown info; any other mode gets an unknown info of that mode.
    if (aMode == '?') {
      return ImmutableInfos.UNKNOWNINFO;
    } else {
      return ImmutableInfos.UNKNOWNINFO(aMode);
    }
  }

  public String getClassName() {
    return mClassName;
  }

  @Override
  public FeatureDataTree getWithFeatureAndData(Feature aFeature, PropertyInternal aProp, Object... aData) {
    // no op as DesignTime metadata shouldn't change
    return this;
  }

  @Override
  public boolean hasChildren() {

    // Counts only cached children, so a node reports none until a child has been looked up.
    return mPropertyToFeaturesMetaData != null && mPropertyToFeaturesMetaData.size() > 0;
  }

  @Override
  public FeatureDataTree getWithoutFeatures(PropertyInternal aProp, Feature... aFeature) {
    // no op as DesignTime metadata shouldn't change
    return this;
  }

  @Override
  public void accept(FeatureDataTreeVisitor aVisitor) {
  }

  @Override
  public void accept(String aString, FeatureDataTreeVisitor aVisitor) {
  }

  @Override
  public void accept(int aIndex, FeatureDataTreeVisitor aVisitor) {
  }

  @Override
  public Iterator<Map.Entry<Object, FeatureDataTree>> iterator() {
    // Iteration over design-time children is not supported.
    throw new UnsupportedOperationException();
  }

  @Override
  public DesignTimeTreeImpl copy() {
    // The node is returned as is, since design-time metadata is not changed.
    return this;
  }

  @Override
  public boolean containsKey(Object key) {
    return mPropertyToFeaturesMetaData != null && mPropertyToFeaturesMetaData.containsKey(key);
  }

  @Override
  public int childrenSize() {
    return mPropertyToFeaturesMetaData == null ? 0 : mPropertyToFeaturesMetaData.size();
  }

  @Override
  public ValueType type() {
    // Design-time nodes carry no value type; callers must handle null.
    return null;
  }

  @Override
  public FeatureDataTree mimic(Feature aFeature, PropertyInternal sourceProperty) {
    return null;
  }

  /**
   * {@inheritDoc}
   * Not Applicable, since this will never be the parent
   */
  @Override
  public void clear() {
  }

  /**
   * {@inheritDoc}
   * Not Applicable, since this will never be the parent
   */
  @Override
  public void clearExcept(Predicate<Feature> featurePredicate) {
  }

}
