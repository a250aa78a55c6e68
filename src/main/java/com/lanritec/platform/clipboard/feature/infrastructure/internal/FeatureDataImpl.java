package com.lanritec.platform.clipboard.feature.infrastructure.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.platform.clipboard.dataproviders.DataProvider;
import com.lanritec.platform.clipboard.factories.internal.ImmutableInfos;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.changetracking.DeclarativeInputs;
import com.lanritec.platform.clipboard.feature.changetracking.TrackingInfo;
import com.lanritec.platform.clipboard.feature.internal.AncestorLinkInfo;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;

import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

public class FeatureDataImpl implements FeatureDataTree.FeatureData, RuntimeTreeImpl.IRuntimeData {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final long serialVersionUID = 7526472295622776147L;

  /**
   * Flag bits placed above the dictionary applicable-features values and added in by
   * DesignTimeTreeImpl.getFeatureID.
   */
  public final static int BIT_TRANSIENTPROPS = 64; // 01000000

  public final static int BIT_LINKEDPROPS = 128; // 10000000

  /**
   * An encoding of various Features as per there Power Of 2 values. Its the sum of all the values of these Features. It is also the index to which Feature
   * combination is present for a node (ie. has pinfo info or messages). This index is extensively used within the framework to compute Features combinations,
   * and Property implementation that would be generated
   *
   * @see Feature#featureID()
   */
  private int mFeaturesID;

  private transient ImmutablePropertyInfo mPinfo;

  private transient Integer mDictionaryFeaturesApplicable;

  private transient Object mChainingInfo;

  private AncestorLinkInfo mAncestorInfo;

  private List<String[]> mMessages;

  private transient MutationKeeper mMutationKeeper;

  private TrackingInfo mTrackingInfo; // change track info

  private transient LinkedList<DeclarativeInputs> mCollectedChangeTrackers;    // changetrackers list for collected nodes

  public FeatureDataImpl(Feature aFeature, Object... aData) {
    populateFeatureData(this,aFeature,aData);
  }

  FeatureDataImpl(int aFeatureComb) {
    mFeaturesID = aFeatureComb;
  }

  private FeatureDataImpl(){}

  /**
   * Get specific Feature data based on the Feature type input asked by Property requester
   *
   * @param aFeature Feature input
   * @param <T> Customizable output based on Feature type input
   */
  @Override
  @SuppressWarnings("unchecked")
  public <T> T getFeatureData(Feature aFeature) {

    if (aFeature == Feature.DICTIONARY) {
      return (T) mPinfo;
    } else if (aFeature == Feature.ANCESTORLINK) {
      return (T) mAncestorInfo;
    } else if (aFeature == Feature.MESSAGES) {
      return (T) mMessages;
    } else if (aFeature == Feature.MUTATIONKEEPER) {
      return (T) mMutationKeeper;
    } else if (aFeature == Feature.AUTOCHAIN) {
      return (T) mChainingInfo;
    } else if (aFeature == Feature.CHANGETRACKER) {
      return (T) mTrackingInfo;
    } else if (aFeature == Feature.READ_TRACKER) {
      return (T) mCollectedChangeTrackers;
    }
    else {
      // Return the dictionary featuresapplicable int value for all other requests (this is usually used by Feature combinator to construct the Property)
      return mDictionaryFeaturesApplicable == null ? (T) new Integer(0) : (T) mDictionaryFeaturesApplicable;
    }
  }

  /**
   * Get the FeatureData for the input Feature type / types, creates a new Feature Data instance only if it does not hold this Feature type information as input. Performs a lazy copy and
   * this new instance of {@link FeatureDataImpl} shall share data structures of its parent instance.
   *
   * @param aFeature
   *          one or multiple Features
   * @return current instance or new Feature Data instance holding the new input Feature information for consumers (may be Properties)
   */
  @Override
  public FeatureDataTree.FeatureData getWithFeature(Feature... aFeature) {
    int featureId = mFeaturesID;
    for (int i = 0; i < aFeature.length; i++) {
      // Dependent feature bits are added too, so one requested feature may set several bits.
      featureId |= aFeature[i].featureID() | evaluateFeatureDependencies(aFeature[i]) ;
    }
    // A copy is made only when the bit set changes; otherwise the same instance is returned and
    // shared.
    if (mFeaturesID != featureId) {
      FeatureDataImpl newdata = copy(false);
      newdata.mFeaturesID = featureId;
      return newdata;
    } else {
      return this;
    }
  }

  /**
   * Get the FeatureData without the input Feature type / types, creates a new Feature Data instance only if it holds any of these Feature types. Performs a lazy copy and
   * this new instance of {@link FeatureDataImpl} shall share data structures of its parent instance.
   *
   * @param aFeature
   *          one or multiple Features
   * @return current instance or new Feature Data instance with the features removed
   */
  @Override
  public FeatureDataTree.FeatureData getWithoutFeature(Feature... aFeature) {
    int featureId = mFeaturesID;
    for (int i = 0; i < aFeature.length; i++) {
      // Dependency bits added earlier are not removed here.
      featureId &= ~(aFeature[i].featureID());
    }
    if (mFeaturesID != featureId) {
      FeatureDataImpl newdata = copy(false);
      newdata.mFeaturesID = featureId;
      return newdata;
    } else {
      return this;
    }
  }

  /**
   * Get a new Feature Data instance holding the input Feature type and its data. Performs a lazy copy and
   * this new instance of {@link FeatureDataImpl} shall share data structures of its parent instance.
   *
   * @param aFeature
   *          the Feature to add
   * @param aData
   *          the data for the Feature
   * @return new Feature Data instance with the Feature and its data added
   */
  @Override
  public FeatureDataTree.FeatureData getWithFeatureAndData(Feature aFeature, Object... aData) {
    // Always copies first, so this instance keeps its own data fields unchanged.
    return populateFeatureData(copy(false),aFeature,aData);
  }

  private FeatureDataTree.FeatureData populateFeatureData(FeatureDataImpl afeatureData,Feature aFeature, Object... aData){
    if (aFeature != null) {
      if (aData != null && aData.length > 0) {
        if (aFeature == Feature.DICTIONARY) {
          // populate dictionary data
          afeatureData.mPinfo = aData[0] != null ? (ImmutablePropertyInfo) aData[0] : ImmutableInfos.UNKNOWNINFO;
          afeatureData.mDictionaryFeaturesApplicable = (aData.length > 1) ? (Integer) aData[1] : 0;
        } else if (aFeature == Feature.ANCESTORLINK) {
          // store ancestor information on property acess
          afeatureData.mAncestorInfo = (AncestorLinkInfo) aData[0];
        } else if (aFeature == Feature.MESSAGES) {
          // add message
          afeatureData.mMessages = (List) aData[0];
        } else if (aFeature == Feature.AUTOCHAIN) {
          //add chaining info
          afeatureData.mChainingInfo = aData[0];
          // This also sets the field on the receiver, not only on the target instance.
          mChainingInfo = aData[0];
        } else if (aFeature == Feature.MUTATIONKEEPER) {
          //wrap a DataProvider in a MutationKeeper unless one is given
          afeatureData.mMutationKeeper = aData[0] instanceof MutationKeeper ? (MutationKeeper) aData[0] : new MutationKeeper((DataProvider)aData[0]);
        } else if( aFeature == Feature.CHANGETRACKER  ) {
          //adding change tracking info to track changes.
          afeatureData.mTrackingInfo = (TrackingInfo) aData[0];
        } else if (aFeature == Feature.READ_TRACKER) {
          afeatureData.mCollectedChangeTrackers = (LinkedList<DeclarativeInputs>) aData[0];
        }

      }
      // Add the new feature information to be covered as part of Feature combination

      afeatureData.mFeaturesID |= aFeature.featureID();
      // Bits are set even when no data is given, so a feature can be marked present with null
      // data.
      afeatureData.mFeaturesID |= evaluateFeatureDependencies(aFeature);
    }
    return afeatureData;
  }

  /**
   * Creates a copy of the current FeatureDataImpl. A deep copy duplicates the mutation keeper and drops the chaining, tracking
   * and collected change tracker data; otherwise references are shared.
   *
   * @return new copy of {@link FeatureDataImpl}
   */
  @Override
  public FeatureDataImpl copy(boolean isDeepCopy) {
    FeatureDataImpl feature = new FeatureDataImpl();
    feature.mAncestorInfo = mAncestorInfo;
    feature.mFeaturesID = this.mFeaturesID;
    feature.mDictionaryFeaturesApplicable = this.mDictionaryFeaturesApplicable;
    feature.mPinfo = this.mPinfo;
    // Messages get a new list; other references are shared unless noted below.
    feature.mMessages = (mMessages != null) ? new LinkedList(mMessages) : null;
    if (null != mMutationKeeper) {
      // a deep copy gets its own keeper, a shallow copy shares it
      feature.mMutationKeeper = isDeepCopy ? mMutationKeeper.copy() : mMutationKeeper;
    }
    feature.mCollectedChangeTrackers = isDeepCopy ? null : this.mCollectedChangeTrackers;
    feature.mChainingInfo = isDeepCopy ? null : this.mChainingInfo;
    feature.mTrackingInfo = isDeepCopy ? null : this.mTrackingInfo;
    return feature;
  }

  /**
   * Returns the Features Combination data
   *
   * @return int features combination
   */
  @Override
  public int getFeaturesCombination() {
    return mFeaturesID;
  }

  @Override
  public void clear(){
    // A predicate matching nothing clears every supported feature.
    clearExcept((feature -> false));
  }

  @Override
  public void clearExcept(Predicate<Feature> featurePredicate) {
    if (!featurePredicate.test(Feature.MESSAGES) && null != mMessages) {
      // The list is cleared in place, so every instance sharing this list sees it empty.
      mMessages.clear();
    }

    if (!featurePredicate.test(Feature.MUTATIONKEEPER) && null != mMutationKeeper) {
      mMutationKeeper = null;
    }

  }

  /**
   * Printable string representation
   */
  @Override
  public String toString() {
    StringBuilder str = new StringBuilder("Features - ");
    for (Feature f : Feature.values()) {
      // A feature is listed only if all of its id bits are set.
      if ((mFeaturesID & f.featureID()) == f.featureID()) {
        str.append(f.name()).append(" ");
      }
    }
    return str.toString();
  }

  /** Evaluate dependencies and mark the features accordingly */
  private int evaluateFeatureDependencies(Feature aFeature) {
    int feature = addAncestorLinkIfNeeded(aFeature);
    // Any feature with a positive id also marks FETCHCHILDMETADATA_INTERNAL.
    return (feature > 0) ? feature | Feature.FETCHCHILDMETADATA_INTERNAL.featureID() : 0 ;
  }

  private int addAncestorLinkIfNeeded(Feature aFeature) {
    // these features also need the ancestor link
    return (aFeature != Feature.MESSAGES &&
            aFeature != Feature.LAZY_DICTIONARY &&
            aFeature != Feature.MUTATIONKEEPER &&
            aFeature != Feature.AUTOCHAIN &&
            aFeature != Feature.CHANGETRACKER && aFeature != Feature.READ_TRACKER) ? aFeature.featureID() : aFeature.featureID() | Feature.ANCESTORLINK.featureID();
  }


  @Override
  public boolean couldBeSharedAmongNodes() {
    // Only data carrying no per-node content may be shared; the feature bits and chaining info are
    // not checked.
    return mPinfo == null && mDictionaryFeaturesApplicable == null && mAncestorInfo == null && mMessages == null && mMutationKeeper == null && mTrackingInfo == null && mCollectedChangeTrackers == null;
  }

  /**
   * Used to keep track of original DataProvider whose value is being retained by the current node
   */
  public static class MutationKeeper<T extends DataProvider> {
    private T dataProvider;

    MutationKeeper(T dataProvider) {
      this.dataProvider = dataProvider;
    }

    MutationKeeper(MutationKeeper<T> mutationKeeper) {
      T sourceDataProvider = mutationKeeper.getDataProvider();
      if (sourceDataProvider != null) {
        // The copy gets its own provider copy; a deleted keeper (null provider) copies as deleted.
        this.dataProvider = (T) sourceDataProvider.copy();
      }
    }

    public T getDataProvider() {
      return dataProvider;
    }

    public void setDataProvider(T dataProvider) {
      this.dataProvider = dataProvider;
    }

    public void markForDeletion(FeatureDataTree featureDataTree) {
      // Clearing the provider marks the keeper deleted; the tree's other feature data is then
      // cleared and only the mutation keeper is kept.
      this.dataProvider = null;
      featureDataTree.clearExcept(MutationKeeper::isMutationKeeper);
    }

    public boolean isDeleted() {
      return dataProvider == null;
    }

    public MutationKeeper copy() {
      return new MutationKeeper<T>(this);
    }

    @Override
    public String toString() {
      return dataProvider == null ? "DELETED" : dataProvider.toString();
    }

    private static boolean isMutationKeeper(Feature feature){
      return feature == Feature.MUTATIONKEEPER;

    }
  }

  /**
   * The AUTOCHAIN data of a runtime node: whether the node's expression is being evaluated now,
   * and the inputs (change trackers of the properties read) recorded by its last evaluation.
   */
  public static class ChainingInfo {
    public final boolean isChaining;

    public final DeclarativeInputs declarativeInputs;

    public ChainingInfo(boolean aIsChaining, DeclarativeInputs aDeclarativeInputs) {
      isChaining = aIsChaining;
      declarativeInputs = aDeclarativeInputs;
    }

    @Override
    public String toString() {
      return "chaining: " + isChaining + ", inputs: " + declarativeInputs;
    }
  }

  @Override
  public boolean isDeclarativeTarget(String reference, String className) {
    // Requires mPinfo to be set, which is the case only after DICTIONARY data was populated or
    // copied.
    return mPinfo.isPropertyADeclarativeTarget( reference, className );

  }
}
