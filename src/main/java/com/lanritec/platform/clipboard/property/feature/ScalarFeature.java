/*
 * Pluggable behaviour for scalar properties: reading and writing the value pass through the
 * feature with the scalar's design-time and runtime trees, while clear, emptiness, size and copy
 * receive only the scalar.
 */
package com.lanritec.platform.clipboard.property.feature;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.dataproviders.ScalarDataProvider;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;
import com.lanritec.platform.clipboard.property.internal.ScalarInternal;

public interface ScalarFeature<T>
{
  public final static String VERSION = ModuleVersion.register("$Id:$");

  T getValue(ScalarInternal<T> aScalar, FeatureDataTree mDesignTree, FeatureDataTree mRuntimeTree);
    
  T setValue(T aValue, ScalarInternal<T> aScalar, FeatureDataTree mDesignTree, FeatureDataTree mRuntimeTree);

  <P> P getFeature(Feature aFeature, ScalarInternal<T> aScalar);
  
  void clear(ScalarInternal<T> aScalar);
    
  boolean isEmpty(ScalarInternal<T> aScalar);
    
  int size(ScalarInternal<T> aScalar);
    
  ScalarInternal<T> copy(ScalarInternal<T> aScalar);
  
  default ScalarDataProvider<T> getCompositeDataProvider(ScalarInternal<T> aScalar, FeatureDataTree mDesignTree, FeatureDataTree mRuntimeTree) {
      // The default ignores both trees and returns the scalar's own provider.
      return aScalar.getDataProvider();
  }
  
  default boolean isIdentical(ScalarInternal<T> aScalar, PropertyInternal aOtherProp, FeatureDataTree aDesignTree, FeatureDataTree aRuntimeTree) {
    // Identity is reference equality of the two data providers, not equality of their values.
    return aScalar.getDataProvider() == aOtherProp.getDataProvider();
  }
}
