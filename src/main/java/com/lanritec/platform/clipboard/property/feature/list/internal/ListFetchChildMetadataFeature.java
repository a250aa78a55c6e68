/*
 * Narrows the list's design-time and runtime trees to one element before a get is passed on. When
 * the list takes over the incoming value's features, inserts, replacements and bulk adds are
 * routed back through the list itself. Otherwise calls go to the next feature, and an add into an
 * already populated runtime tree first opens an empty node at the insert position.
 */
package com.lanritec.platform.clipboard.property.feature.list.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.RuntimeTreePopulator;
import com.lanritec.platform.clipboard.property.Property;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.feature.FeatureSupportInternal;
import com.lanritec.platform.clipboard.property.feature.ListFeature;
import com.lanritec.platform.clipboard.property.internal.ListInternal;

/**
 * Handles fetching metadata in advance.  Since lists have uniform metadata children, this feature will extract the
 * view/valid/etc info for all children to forward to all children.
 */
public class ListFetchChildMetadataFeature<T extends Property>
    extends AbstractListFeature<T>
{
  private static final String VERSION = ModuleVersion.register( "$Id:$" );

  public ListFetchChildMetadataFeature( ListFeature<T> aNext )
  {
    super( aNext );
  }

  @Override
  public T get( int aIndex, ListInternal<T> aList, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree )
  {
    // The design tree's element node and the element runtime tree obtained from the next feature
    // replace the list-level trees for the rest of the chain.
    return next().get( aIndex, aList, extractChildDesignTree( aDesigntimeFeatureTree, aIndex ), extractChildRuntimeTree( aRuntimeFeatureTree, aIndex ) );
  }

  @Override
  public void add( T aValue, ListInternal<T> aList, FeatureDataTree aListDesigntimeTree, FeatureDataTree aListRuntimeTree )
  {
    add( aList.size(), aValue, aList, aListDesigntimeTree, aListRuntimeTree );
  }

  @Override
  public void add( int aIndex, T aValue, ListInternal<T> aList, FeatureDataTree aListDesigntimeTree, FeatureDataTree aListRuntimeTree )
  {
    // When the list takes over the value's features, a copy is inserted at aIndex through the
    // list itself, whose accessor is 1-based.
    if (aList.inheritFeatures( (FeatureSupportInternal)aValue ))
    {
      aList.add( aIndex + 1, (T)aValue.copy() );
    }
    else
    {
      // An empty node is opened at aIndex only when element nodes already exist, so the next
      // feature finds a node at that position.
      if (aListRuntimeTree.hasChildren())
      {
        new RuntimeTreePopulator().insertEmptyListNode( aListRuntimeTree, aIndex );
      }

      next().add( aIndex, aValue, aList, aListDesigntimeTree, aListRuntimeTree );
    }
  }

  @Override
  public T set( int aIndex, T aValue, ListInternal<T> aList, FeatureDataTree aListDesigntimeTree, FeatureDataTree aListRuntimeTree )
  {
    if (aList.inheritFeatures( (FeatureSupportInternal)aValue ))
    {
      // The list's own 1-based set is used, so index 0 here replaces list element 1; unlike add,
      // the value itself is passed, not a copy.
      return aList.set( aIndex + 1, aValue );
    }

    return next().set( aIndex, aValue, aList, aListDesigntimeTree, aListRuntimeTree );
  }

  @Override
  public T remove( int aIndex, ListInternal<T> aList, FeatureDataTree aListDesigntimeTree, FeatureDataTree aListRuntimeTree )
  {
    return next().remove( aIndex, aList, aListDesigntimeTree, aListRuntimeTree );
  }

  @Override
  public void addAll( ListInternal<T> aValue, ListInternal<T> aList, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree )
  {
    // Here the whole source list is offered to inheritFeatures, and if it is taken, aList.addAll
    // performs the bulk add itself.
    if (aList.inheritFeatures( aValue ) )
    {
      aList.addAll( aValue );
    }
    else
    {
      next().addAll( aValue, aList, aDesigntimeTree, aRuntimeTree );
    }
  }

  private FeatureDataTree extractChildDesignTree( FeatureDataTree aDesigntimeFeatureTree, int aIdx )
  {
    return aDesigntimeFeatureTree.getElementNodeInfo(aIdx );
  }

}
