package com.lanritec.platform.clipboard.property.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.dataproviders.ScalarDataProvider;
import com.lanritec.platform.clipboard.factories.internal.Nulls;
import com.lanritec.platform.clipboard.factories.internal.Values;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.AbstractFeatureSupport;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureFactory;
import com.lanritec.platform.clipboard.feature.internal.AncestorLinkInfo;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.feature.ScalarFeature;
import com.lanritec.platform.clipboard.property.visitor.PropertyVisitor;
import com.lanritec.platform.clipboard.property.visitor.internal.DataProviderPropertyVisitor;
import com.lanritec.platform.clipboard.types.ValueType;

/**
 * The {@code ScalarImpl} is an implementation of {@link ScalarInternal} whose behaviour is delegated
 * to the {@link ScalarFeature} selected by the feature factory.
 */
public class ScalarImpl<T> extends AbstractFeatureSupport implements ScalarInternal<T> {
  /**
   * Module version
   */
  private static final String                       VERSION =
      ModuleVersion.register("$Id:$"); //$NON-NLS-1$

  /**
   * Data Provider to handle underlying values for this {@link Scalar}
   */
  private final ScalarDataProvider<T>               mDataProvider;

  /**
   * The active features for this {@link Scalar}
   */
  private ScalarFeature<T>                          mFeature;

  /**
   * Constructor of {@link ScalarImpl}
   * @param aProvider Data Provider to handle underlying values for this {@link Scalar}
   * @param aFeatureFactory Feature Factory for acquiring feature definitions.
   * @param aRuntimeFeatures the runtime features for this instance.
   */
  public ScalarImpl(ScalarDataProvider<T> aProvider, FeatureFactory aFeatureFactory, Feature ... aRuntimeFeatures) {
    // Scalars built this way carry the shared null design tree and no ancestor link; only the
    // runtime features describe them.
    this(aProvider, Nulls.gNullFeatureMetadataTree,
        Values.createRuntimeTreeWithFeatures(aRuntimeFeatures), aFeatureFactory, null);
  }

  /**
   * Constructor of {@link ScalarImpl}
   * @param aProvider Data Provider to handle underlying values for this {@link Scalar}
   * @param aDesignData Design time feature data for this Scalar.
   * @param aRuntimeFeatures Runtime feature data for this Scalar.
   * @param aFeatureFactory Feature factory to be used by the scalar. 
   * @param aInfo link information to the ancestor, or null if there is none
   */
  public ScalarImpl(ScalarDataProvider<T> aProvider, FeatureDataTree aDesignData,
      FeatureDataTree aRuntimeFeatures, FeatureFactory aFeatureFactory, AncestorLinkInfo aInfo) {
    // Scalars are never flagged immutable here, whatever their provider reports.
    super(aDesignData, aRuntimeFeatures, aFeatureFactory, aInfo, false);
    mDataProvider = aProvider;
    // Unlike PageImpl, the provider is assigned before features are selected, so feature selection
    // may see it.
    initializeFeatures();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void initializeFeatures() {
    mFeature = mFeatureFactory.getScalarFeature(getFeaturesCombination());
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public T getValue() {
    return mFeature.getValue(this, mDesignTree, mRuntimeTree);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public T setValue(T aValue) {
    return mFeature.setValue(aValue, this, mDesignTree, mRuntimeTree);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public ScalarInternal<T> copy() {
    return mFeature.copy(this);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public ValueType type() {
    return ValueType.SCALAR;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void clear() {
    mFeature.clear(this);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isEmpty() {
    return mFeature.isEmpty(this);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public int size() {
    return mFeature.size(this);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void accept(PropertyVisitor aVisitor) {
    // Traversal goes through the data provider, wrapped so the visitor receives this scalar,
    // rather than through the active ScalarFeature.
    mDataProvider.accept(new DataProviderPropertyVisitor(this, aVisitor));
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public ScalarDataProvider<T> getDataProvider() {
    return mDataProvider;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    // Renders the raw provider, bypassing any feature that would change what getValue returns.
    return mDataProvider.toString();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public <P> P getFeature(Feature aFeature) {
    return mFeature.getFeature(aFeature, this);
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Hashes the provider text, which is what equals compares, so equal scalars hash alike.
    result = prime * result + toString().hashCode();
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    ScalarImpl other = (ScalarImpl) obj;
    // Compares the providers' rendered text, not getValue, so the active feature does not affect
    // equality.
    return toString().equals(other.toString());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ScalarDataProvider<T> getCompositeDataProvider() {
    return mFeature.getCompositeDataProvider(this, mDesignTree, mRuntimeTree);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isIdentical(PropertyInternal aOtherProp) {
    return mFeature.isIdentical(this, aOtherProp, mDesignTree, mRuntimeTree);
  }
}
