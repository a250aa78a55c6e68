/*
 * Provides the pass-through base for scalar features arranged as a chain. Each operation is handed
 * to next() with the same arguments, so a subclass overrides only the operations it changes and
 * calls next() to carry on down the chain. isEmpty is the one method not forwarded: it is final
 * and is derived from this object's own size.
 */
package com.lanritec.platform.clipboard.property.feature.scalar.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.dataproviders.ScalarDataProvider;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.UnsupportedFeatureException;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.ForwardToNext;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.feature.ScalarFeature;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;
import com.lanritec.platform.clipboard.property.internal.ScalarInternal;

public abstract class AbstractScalarFeature<T> extends ForwardToNext<ScalarFeature<T>> implements ScalarFeature<T>
{
  /** A string that contains the module version info. */
  @SuppressWarnings("unused")
  private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$

  /**
   * Constructor
   */
  public AbstractScalarFeature(ScalarFeature<T> aNextFeature)
  {
    super(aNextFeature);
  }

  /**
   * By default a read is answered entirely by the next feature in the chain.
   */
  @Override
  public T getValue(ScalarInternal<T> aScalar, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree)
  {
    return next().getValue(aScalar, aDesigntimeTree, aRuntimeTree);
  }

  @Override
  public T setValue(T value, ScalarInternal<T> aScalar, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree)
  {
    return next().setValue(value, aScalar, aDesigntimeTree, aRuntimeTree);
  }

  /**
   * Any feature a subclass does not handle is looked up further down the chain, where
   * UnsupportedFeatureException may be thrown.
   */
  @Override
  public <P> P getFeature(Feature aFeature, ScalarInternal<T> aScalar) throws UnsupportedFeatureException
  {
    return next().getFeature(aFeature, aScalar);
  }

  @Override
  public void clear(ScalarInternal<T> aScalar)
  {
    next().clear(aScalar);
  }

  @Override
  public final boolean isEmpty(ScalarInternal<T> aScalar)
  {
    // Calls this.size rather than next().size, so a subclass that redefines size also changes
    // emptiness; if a subclass's size reports the length of the value's text, an empty string
    // gives 0 and isEmpty returns true.
    return this.size(aScalar) == 0;
  }

  @Override
  public int size(ScalarInternal<T> aScalar)
  {
    return next().size(aScalar);
  }

  @Override
  public ScalarInternal<T> copy(ScalarInternal<T> aScalar)
  {
    return next().copy(aScalar);
  }

  @Override
  public ScalarDataProvider<T> getCompositeDataProvider(ScalarInternal<T> aScalar, FeatureDataTree aDesignTree, FeatureDataTree aRuntimeTree)
  {
    return next().getCompositeDataProvider(aScalar, aDesignTree, aRuntimeTree);
  }

  @Override
  public boolean isIdentical(ScalarInternal<T> aScalar, PropertyInternal aOtherProp, FeatureDataTree aDesignTree, FeatureDataTree aRuntimeTree)
  {
    return next().isIdentical(aScalar, aOtherProp, aDesignTree, aRuntimeTree);
  }
}
