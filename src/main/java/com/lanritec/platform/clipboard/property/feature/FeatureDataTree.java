/*
 * Describes a tree of per-property feature metadata: each node carries a FeatureData record, and
 * its children are reached by string key for pages or by integer index for list elements.
 * Operations that add or strip features return a tree instead of void, so callers must keep using
 * the returned node, which may or may not be the same object. Visitors can walk the whole tree or
 * a single keyed or indexed child.
 */
package com.lanritec.platform.clipboard.property.feature;

import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureDataImpl;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;
import com.lanritec.platform.clipboard.property.visitor.internal.FeatureDataTree.FeatureDataTreeVisitor;
import com.lanritec.platform.clipboard.types.ValueType;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Predicate;

public interface FeatureDataTree
{
  public static interface FeatureData extends Serializable
  {
    <T> T getFeatureData(Feature aType);

    FeatureData getWithFeatureAndData(Feature aFeature, Object... aFeatureRelatedData);
    
    FeatureData getWithFeature(Feature... aFeature);
    
    FeatureData getWithoutFeature(Feature... aFeature);

    FeatureDataImpl copy(boolean aIncludeFeatureData);
    
    int getFeaturesCombination();

    void clear();

    void clearExcept(Predicate<Feature> aFilter);
    
    boolean isDeclarativeTarget(String aTargetPropName, String aTargetClassName);
  }

  FeatureData getNodeInfo();

  FeatureDataTree getChildNodeInfo(String aKey);

  FeatureDataTree getElementNodeInfo(int aIndex);

  /**
   * The default ignores the combination and returns this tree unchanged.
   */
  default FeatureDataTree inheritFeatures(int aFeatureCombination) {
      return this;
  }

  default FeatureDataTree addFeatures(Feature ...aFeature)
  {
    // Each call may hand back a different tree, so the result of one step is fed into the next;
    // with no features given, the method returns this.
    FeatureDataTree updatedOrNewTree = this;
    for (int i = 0; i < aFeature.length; i++) {
      updatedOrNewTree = updatedOrNewTree.getWithFeatureAndData(aFeature[i], null);
    }

    return updatedOrNewTree;
  }

  void clearExcept(Predicate<Feature> aFilter);

  FeatureDataTree getWithFeatureAndData(Feature aFeature, PropertyInternal aProperty, Object... aFeatureRelatedData);

  boolean hasChildren();

  FeatureDataTree getWithoutFeatures(PropertyInternal aSource, Feature ...aFeatures);

  void accept(FeatureDataTreeVisitor aVisitor);

  void accept(String aKey, FeatureDataTreeVisitor aVisitor);

  void accept(int aIndex, FeatureDataTreeVisitor aVisitor);

  Iterator<Map.Entry<Object, FeatureDataTree>> iterator();

  FeatureDataTree copy();

  boolean containsKey(Object aKey);
  
  int childrenSize();
  
  ValueType type();

  FeatureDataTree mimic(Feature aToMimic, PropertyInternal aTarget);

  void clear();
}
