package com.lanritec.platform.clipboard.feature.infrastructure.internal;

import com.lanritec.belvarex.data.external.clipboard.BlobReaderFactory;
import com.lanritec.belvarex.data.external.clipboard.ClipboardUtilities;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.exec.external.declare.autochain.DeclarativeCache;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.platform.clipboard.factories.internal.ImmutableInfos;
import com.lanritec.platform.clipboard.factories.internal.Nulls;
import com.lanritec.platform.clipboard.factories.internal.TrackingFeatureFactory;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.MessagingFeature;
import com.lanritec.platform.clipboard.feature.changetracking.ListChangeTrackingFeature;
import com.lanritec.platform.clipboard.feature.changetracking.ScalarChangeTrackingFeature;
import com.lanritec.platform.clipboard.feature.internal.messages.MessagingFeatureImpl;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.Property;
import com.lanritec.platform.clipboard.property.Scalar;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.feature.ListFeature;
import com.lanritec.platform.clipboard.property.feature.PageFeature;
import com.lanritec.platform.clipboard.property.feature.ScalarFeature;
import com.lanritec.platform.clipboard.property.internal.ListInternal;
import com.lanritec.platform.clipboard.property.internal.PageInternal;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;
import com.lanritec.platform.clipboard.property.internal.ScalarInternal;

import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import javax.inject.Inject;
import javax.inject.Provider;

import org.apache.commons.lang3.StringUtils;

/**
 * FeatureFactory constructs instances of features to combine in various fashions, used by {@link PropertyInternal}
 * property implementations.
 */
public class FeatureFactory {

  private static final String VERSION = ModuleVersion.register("$Id:$");


  /** Factory backed by the shared combinator, with no supplier, dictionary, utilities or caches. */
  public static FeatureFactory EMPTY_FEATURE_FACTORY;

  static {
    // If construction throws, the stack trace is printed and EMPTY_FEATURE_FACTORY stays null, so
    // callers of this field must cope with null.
    try {
      // The null supplier and dictionary provider become empty Optionals, so getDictionary returns
      // null and design-time lookups yield the null metadata tree; the change-tracking factory is
      // null, so the create...ChangeTrackingFeature methods throw NullPointerException.
      EMPTY_FEATURE_FACTORY = new FeatureFactory(FeatureCombinator.INSTANCE, null, null, null, null, null, null);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private final FeatureCombinator mCombinator;
  private final Optional<Supplier<Map<String, FeatureDataTree>>> mClassToFeatureSupplier;
  private final Optional<Provider<Dictionary>> mOptionalDictionaryProvider;
  private Dictionary mDictionary;
  private final ClipboardUtilities.StaticI mLegacyClipboardUtils;
  private final BlobReaderFactory mBlobReaderFactory;
  private final DeclarativeCache mDeclarativeCache;
  private final TrackingFeatureFactory mChangeTrackingFeatureFactory;


  // -- CTOR

  /**
   * Full CTOR.
   *
   * @param aCombinator
   * @param aClassToFeatureSupplier
   * @param aDictionaryProvider
   * @param aClipboardUtils
   * @param aBlobReaderFactory
   * @param aDeclarativeCache
   * @param aChangeTrackingFeatureFactory
   */
  @Inject
  public FeatureFactory(final FeatureCombinator aCombinator, final Supplier<Map<String, FeatureDataTree>> aClassToFeatureSupplier, final Provider<Dictionary> aDictionaryProvider, final ClipboardUtilities.StaticI aClipboardUtils, final BlobReaderFactory aBlobReaderFactory,
      final DeclarativeCache aDeclarativeCache, final TrackingFeatureFactory aChangeTrackingFeatureFactory) {
    this.mCombinator = aCombinator;
    // Wrapped in Optional so that a missing supplier or provider is allowed; each is asked for its
    // value only when metadata or the dictionary is needed.
    this.mClassToFeatureSupplier = Optional.ofNullable(aClassToFeatureSupplier);
    this.mOptionalDictionaryProvider = Optional.ofNullable(aDictionaryProvider);
    this.mLegacyClipboardUtils = aClipboardUtils;
    this.mDeclarativeCache = aDeclarativeCache;
    this.mBlobReaderFactory = aBlobReaderFactory;
    this.mChangeTrackingFeatureFactory = aChangeTrackingFeatureFactory;
  }

  /**
   * CTOR without changeTrackingFeatureFactory.
   *
   * @param aCombinator
   * @param aClassToFeatureSupplier
   * @param aDictionaryProvider
   * @param aClipboardUtils
   * @param aBlobReaderFactory
   * @param aDeclarativeCache
   */
  public FeatureFactory(final FeatureCombinator aCombinator, final Supplier<Map<String, FeatureDataTree>> aClassToFeatureSupplier, final Provider<Dictionary> aDictionaryProvider, final ClipboardUtilities.StaticI aClipboardUtils, final BlobReaderFactory aBlobReaderFactory,
      final DeclarativeCache aDeclarativeCache) {
    this(aCombinator, aClassToFeatureSupplier, aDictionaryProvider, aClipboardUtils, aBlobReaderFactory, aDeclarativeCache, null);
  }

  /**
   * CTOR without blobReaderFactory.
   *
   * @param aCombinator
   * @param aClassToFeatureMap
   * @param aDictionaryProvider
   * @param aClipboardUtils
   * @param aDeclarativeCache
   */
  public FeatureFactory(final FeatureCombinator aCombinator, final Supplier<Map<String, FeatureDataTree>> aClassToFeatureMap, final Provider<Dictionary> aDictionaryProvider, final ClipboardUtilities.StaticI aClipboardUtils, final DeclarativeCache aDeclarativeCache) {
    // Uses the null blob reader factory from Nulls instead of null, so getBlobReaderFactory never
    // returns null through this constructor.
    this(aCombinator, aClassToFeatureMap, aDictionaryProvider, aClipboardUtils, Nulls.nullBlobReaderFactory, aDeclarativeCache, null);
  }

  /**
   * Return a factory that generates blob readers.
   *
   * @return BlobReaderFactory
   */
  public BlobReaderFactory getBlobReaderFactory() {
    return this.mBlobReaderFactory;
  }


  // -- Features

  /**
   * Return a page feature with the given combination of flags set.
   *
   * @param featureCombination
   * @return PageFeature
   */
  public PageFeature getPageFeatures(final int featureCombination) {
    return this.mCombinator.getPageFeatures(featureCombination);
  }

  /**
   * Return a scalar feature with the given combination of flags set.
   *
   * @param featureCombination
   * @return ScalarFeature
   */
  @SuppressWarnings("unchecked")
  public <T> ScalarFeature<T> getScalarFeature(final int featureCombination) {
    return this.mCombinator.getScalarFeatures(featureCombination);
  }

  /**
   * Return a scalar list feature with the given combination of flags set.
   *
   * @param featureCombination
   * @return ListFeature
   */
  public ListFeature<Scalar> getScalarListFeature(final int featureCombination) {
    return this.mCombinator.getScalarListFeatures(featureCombination);
  }

  /**
   * Return a page list feature with the given combination of flags set.
   *
   * @param featureCombination
   * @return ListFeature
   */
  public ListFeature<Page> getPageListFeature(final int featureCombination) {
    return this.mCombinator.getPageListFeatures(featureCombination);
  }

  /**
   * Fetches the dictionary lazily and keeps it once found. A null result is not kept, so the
   * provider is asked again on the next call. The field is not synchronized, so concurrent first
   * calls may each call the provider.
   */
  public Dictionary getDictionary() {
    if (this.mDictionary == null) {
      this.mDictionary = this.mOptionalDictionaryProvider.map(Provider::get).orElse(null);
    }
    return this.mDictionary;
  }


  /**
   * Return an instance of the legacy Clipboard Utility to be used.
   *
   * @return StaticI
   */
  public ClipboardUtilities.StaticI getClipboardUtility() {
    return this.mLegacyClipboardUtils;
  }


  /**
   * Return a messaging feature for the given property.
   *
   * @param prop
   * @return MessagingFeature
   */
  public MessagingFeature getMessagingFeature(final PropertyInternal prop) {
    return new MessagingFeatureImpl(prop, this.mLegacyClipboardUtils);
  }

  /**
   * Looks up the cached metadata tree for a class, building and caching a one-node tree from the
   * dictionary on a miss. Returns the shared null tree when the class name is blank or no
   * dictionary is available.
   */
  public FeatureDataTree getDesignTimeFeatureMetaData(final String aClassName) {

    // The supplier is called on every lookup, so the map it returns decides whether the tree is
    // cached; new trees are put into that same map.
    final Map<String, FeatureDataTree> classToFeatureMap = this.mClassToFeatureSupplier.map(Supplier::get).orElse(null);

    final Dictionary dictionary = getDictionary();  // The cache may or may not be populated. We can always return the empty cache if aClassName or dictionary are blank.
    FeatureDataTree metaDataCache = (null != classToFeatureMap) ? classToFeatureMap.get(aClassName) : null;

    // If the name of a class is provided and no metadata exists, create and add to cache
    if ((null == metaDataCache) && !StringUtils.isBlank(aClassName) && (null != dictionary)) {
      // Load Dictionary Property Info for the current information
      final FeatureDataTree.FeatureData featureData = new FeatureDataImpl(Feature.DICTIONARY, ((EngineDictionary.I) dictionary).getDefaultInfoForMode('S', aClassName));
      metaDataCache = new DesignTimeTreeImpl(featureData, this, dictionary, aClassName);

      // Add to the map if one was supplied
      if (null != classToFeatureMap) {
        classToFeatureMap.put(aClassName, metaDataCache);
      }
    }


    // Callers get the shared null tree instead of null, and the overload below tells the two apart
    // by identity.
    return (null == metaDataCache) ? Nulls.gNullFeatureMetadataTree : metaDataCache;
  }


  /**
   * Get or create new design time meta data that defines the features for the class.
   *
   * @param aClassName
   * @param featuresID
   * @return node defining the features for the class.
   */
  public FeatureDataTree getDesignTimeFeatureMetaData(final String aClassName, final Integer featuresID) {

    // Returns a tree for the class that carries featuresID. A null or zero id leaves an existing
    // tree unchanged, except for Code-Pega-List classes, which always get a new node.
    final FeatureDataTree existingTree = getDesignTimeFeatureMetaData(aClassName);
    final Dictionary dictionary = getDictionary();
    // No cached tree can be built here for a blank class name or a missing dictionary. In that
    // case the uncached one-node tree is built with dictionary, which throws NullPointerException
    // if the dictionary is null.
    if (existingTree == Nulls.gNullFeatureMetadataTree) {
      // Load Dictionary Property Info for the current information and create an isolated 1 node metadata tree with the given combined feature ID.
      return new DesignTimeTreeImpl(new FeatureDataImpl(Feature.DICTIONARY, ((EngineDictionary.I) dictionary).getDefaultInfoForMode('S', aClassName), featuresID), this, dictionary, aClassName);
    }

    // Regular meta data with CodePegaList is cached immutable copy in ImmutableInfos. For CodePegaList, need to replace the only node by a node using the provided featureID.
    final boolean isCodePegaList = isCodePegaList(aClassName);

    // The cached tree is never changed; a copy is returned with its node replaced so that the
    // requested feature id does not leak into other callers.
    if (isCodePegaList || (featuresID != null && featuresID != 0)) {
      // Get the dictionary property info of the existing tree's root node.
      final ImmutablePropertyInfo genericInfo = isCodePegaList ? ImmutableInfos.CODEPEGALIST((EngineDictionary.I) getDictionary()) : (ImmutablePropertyInfo) existingTree.getNodeInfo().getFeatureData(Feature.DICTIONARY);
      // For a Code-Pega-List class the node info comes from ImmutableInfos instead of the cached
      // root node.
      return new DesignTimeTreeImpl((DesignTimeTreeImpl) existingTree, new FeatureDataImpl(Feature.DICTIONARY, genericInfo, featuresID));
    }

    return existingTree;
  }

  /** Class names beginning with '-' are treated as Code-Pega-List. */
  private boolean isCodePegaList(final String aClass) {
    // An empty name is not a list and gives no index error; a null name throws
    // NullPointerException.
    return aClass.length()>0 && '-'==aClass.charAt(0);
  }

  /**
   * Return the declarative cache.
   *
   * @return DeclarativeCache
   */
  public DeclarativeCache getDeclarativeCache() {
    return this.mDeclarativeCache;
  }



  /**
   * Return a Scalar Feature that supports tracking changes.
   *
   * @param aScalar
   * @return scalar change tracking feature
   */
  public ScalarChangeTrackingFeature createScalarChangeTrackingFeature(final ScalarInternal aScalar) {
    // Throws NullPointerException when the factory was built without a change-tracking factory, as
    // the shorter constructors and EMPTY_FEATURE_FACTORY are.
    return this.mChangeTrackingFeatureFactory.createScalarChangeTrackingFeature(aScalar);
  }

  /**
   * Return a List Feature that supports tracking changes.
   *
   * @param aList
   * @return list change tracking feature
   */
  public <T extends Property> ListChangeTrackingFeature createListChangeTrackingFeature(final ListInternal<T> aList) {
    return this.mChangeTrackingFeatureFactory.createListChangeTrackingFeature(aList);
  }

  /**
   * Return a Page Feature that supports tracking changes.
   *
   * @param aPage
   * @return page change tracking feature
   */
  public Object createPageChangeTrackingFeature(final PageInternal aPage) {
    return this.mChangeTrackingFeatureFactory.createPageChangeTrackingFeature(aPage);
  }

}
