/*
 * Pluggable behaviour for list properties: each list operation goes through a ListFeature together
 * with the list and its design-time and runtime feature trees, so an implementation can change how
 * elements are read, added, stored or copied. The default methods cover child tree lookup,
 * identity checks and visiting by delegating to the list's data provider.
 */
package com.lanritec.platform.clipboard.property.feature;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.dataproviders.visitor.DataProviderVisitor;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.property.Property;
import com.lanritec.platform.clipboard.property.internal.ListInternal;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;
import com.lanritec.platform.clipboard.property.visitor.PropertyVisitor;
import com.lanritec.platform.clipboard.property.visitor.internal.DataProviderPropertyVisitor;

public interface ListFeature<T extends Property>
{
  public final static String VERSION = ModuleVersion.register("$Id:$");

  T get(int aIndex, ListInternal<T> aList, FeatureDataTree aDecClassTree, FeatureDataTree aRuntimeTree);

  void add(T aElement, ListInternal<T> aList, FeatureDataTree aDecClassTree, FeatureDataTree aRuntimeTree);

  void add(int aIndex, T aElement, ListInternal<T> aList, FeatureDataTree aDecClassTree, FeatureDataTree aRuntimeTree);

  T set(int aIndex, T aValue, ListInternal<T> aList, FeatureDataTree mDesignTree, FeatureDataTree mRuntimeTree);

  boolean contains(T aElement, ListInternal<T> aList, FeatureDataTree aDecClassTree, FeatureDataTree aRuntimeTree);

  T remove(int aIndex, ListInternal<T> aList, FeatureDataTree mDesignTree, FeatureDataTree mRuntimeTree);

  void clear(ListInternal<T> aList, FeatureDataTree aDecClassTree, FeatureDataTree aRuntimeTree);

  boolean isEmpty(ListInternal<T> aList, FeatureDataTree aDecClassTree, FeatureDataTree aRuntimeTree);

  int size(ListInternal<T> aList, FeatureDataTree aDecClassTree, FeatureDataTree aRuntimeTree);

  void addAll(ListInternal<T> aSource, ListInternal<T> aList, FeatureDataTree aDecClassTree, FeatureDataTree aRuntimeTree);

  ListInternal<T> copy(ListInternal<T> aList, FeatureDataTree mDesignTree, FeatureDataTree mRuntimeTree);
  
  <P> P getFeature(Feature aFeature, ListInternal<T> aList);
  
  T newElement(ListInternal<T> aList, FeatureDataTree aDecClassTree, FeatureDataTree aRuntimeTree);
  
  /**
   * Returns the runtime tree node for the element at the given index, the same index that the list
   * operations use.
   */
  default FeatureDataTree extractChildRuntimeTree(FeatureDataTree aListRuntimeTree, int aIdx) {
      return aListRuntimeTree.getElementNodeInfo(aIdx);
  }
  
  default boolean isIdentical(ListInternal<T> aList, PropertyInternal aOther, FeatureDataTree aListDesignTree, FeatureDataTree aListRuntimeTree) {
      // Identity is reference equality of data providers, so two distinct list objects backed by
      // the same provider count as identical; the trees are not used here.
      return aList.getDataProvider() == aOther.getDataProvider();
  }
  
  default void accept(String aKey, ListInternal<T> aList, DataProviderVisitor aVisitor, FeatureDataTree aDesignTree, FeatureDataTree aRuntimeTree) {
      aList.getDataProvider().accept(aKey, aVisitor);
  }
  
  default void accept(ListInternal<T> aList, PropertyVisitor aVisitor, FeatureDataTree aDesignTree, FeatureDataTree aRuntimeTree) {
      // Wraps the property visitor together with this list in a DataProviderPropertyVisitor, which
      // is what the data provider walks; the default does not consult the feature trees.
      aList.getDataProvider().accept(new DataProviderPropertyVisitor(aList, aVisitor));
  }
}
