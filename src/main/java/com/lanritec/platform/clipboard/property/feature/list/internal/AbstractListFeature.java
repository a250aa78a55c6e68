/*
 * Forms the base of a chain of list features: every list operation arrives with the list and its
 * design-time and runtime feature trees, and is passed unchanged to the feature returned by
 * next(). Subclasses override only the operations they intercept and reach the rest of the chain
 * through next() or super. Because the same tree objects travel down the chain, any change a
 * feature makes to them before forwarding is seen by every feature after it. A feature that
 * answers without calling next() ends the chain for that call.
 */
package com.lanritec.platform.clipboard.property.feature.list.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.dataproviders.visitor.DataProviderVisitor;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.UnsupportedFeatureException;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.ForwardToNext;
import com.lanritec.platform.clipboard.property.Property;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.feature.ListFeature;
import com.lanritec.platform.clipboard.property.internal.ListInternal;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;

/**
 * Forwards calls to the next feature.  Override the needed methods and intercept as necessary.
 */
public abstract class AbstractListFeature<T extends Property>
    extends ForwardToNext<ListFeature<T>>
  implements ListFeature<T>
{
  private static final String VERSION = ModuleVersion.register( "$Id:$" );

  /**
   * @see ForwardToNext#ForwardToNext(Object)
   */
  public AbstractListFeature( ListFeature<T> aNext )
  {
    // The given feature becomes the one next() returns for every forwarded call.
    super( aNext );
  }

  @Override
  public T get( int aIndex, ListInternal<T> aList, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree )
  {
    return next().get( aIndex, aList, aDesigntimeFeatureTree, aRuntimeFeatureTree);
  }

  @Override
  public void add( T aValue, ListInternal<T> aList, FeatureDataTree aListDesigntimeTree, FeatureDataTree aListRuntimeTree )
  {
    // An append is turned into an indexed insert at the current size, so a subclass that overrides
    // only the indexed add also catches appends. For a list of three elements the value goes in at
    // index 3, just past the last one, because indices at this level start at 0 while the list's
    // own accessor starts at 1.
    add( aList.size(), aValue, aList, aListDesigntimeTree, aListRuntimeTree);
  }

  @Override
  public void add( int aIndex, T aValue, ListInternal<T> aList, FeatureDataTree aListDesigntimeTree, FeatureDataTree aListRuntimeTree )
  {
    next().add( aIndex, aValue, aList, aListDesigntimeTree, aListRuntimeTree);
  }

  @Override
  public T set( int aI, T aValue, ListInternal<T> aList, FeatureDataTree aListDesigntimeTree, FeatureDataTree aListRuntimeTree )
  {
    return next().set( aI, aValue, aList, aListDesigntimeTree, aListRuntimeTree);
  }
  
  @Override
  public boolean contains( T aValue, ListInternal<T> aList, FeatureDataTree aListDesigntimeTree, FeatureDataTree aListRuntimeTree )
  {
    return next().contains( aValue, aList, aListDesigntimeTree, aListRuntimeTree);
  }
  
  @Override
  public T remove( int aIndex, ListInternal<T> aList, FeatureDataTree aListDesigntimeTree, FeatureDataTree aListRuntimeTree )
  {
    return next().remove( aIndex, aList, aListDesigntimeTree, aListRuntimeTree);
  }

  @Override
  public void clear( ListInternal<T> aList, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree )
  {
    next().clear( aList, aDesigntimeTree, aRuntimeTree);
  }

  @Override
  public boolean isEmpty( ListInternal<T> aList, FeatureDataTree aListDesigntimeTree, FeatureDataTree aListRuntimeTree )
  {
    return next().isEmpty( aList, aListDesigntimeTree, aListRuntimeTree);
  }

  @Override
  public int size( ListInternal<T> aList, FeatureDataTree aListDesigntimeTree, FeatureDataTree aListRuntimeTree )
  {
    return next().size( aList, aListDesigntimeTree, aListRuntimeTree);
  }

  @Override
  public void addAll( ListInternal<T> aValue, ListInternal<T> aList, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree )
  {
    next().addAll( aValue, aList, aDesigntimeTree, aRuntimeTree);
  }

  @Override
  public <P> P getFeature( Feature aFeature, ListInternal<T> aList )
    throws UnsupportedFeatureException
  {
    // Feature lookups travel the chain like the list operations, and an
    // UnsupportedFeatureException from a later feature reaches the caller unchanged.
    return next().getFeature( aFeature, aList );
  }

  @Override
  public ListInternal<T> copy( ListInternal<T> aList, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree )
  {
    return next().copy( aList, aDesigntimeTree, aRuntimeTree );
  }

  @Override
  public boolean isIdentical( ListInternal<T> aList,
                              PropertyInternal aOther,
                              FeatureDataTree aListDesignTree,
                              FeatureDataTree aListRuntimeTree )
  {
    // AbstractListMutationKeeperFeature overrides this check and calls it only when its own keeper
    // comparison leaves the answer open.
    return next().isIdentical( aList, aOther, aListDesignTree, aListRuntimeTree );
  }

  @Override
  public void accept( String aKey, ListInternal<T> aList, DataProviderVisitor aVisitor, FeatureDataTree aDesignTree, FeatureDataTree aRuntimeTree )
  {
    next().accept( aKey, aList, aVisitor, aDesignTree, aRuntimeTree );
  }

  @Override
  public FeatureDataTree extractChildRuntimeTree( FeatureDataTree aListRuntimeTree, int aIdx )
  {
    // ListFetchChildMetadataFeature.get calls this on itself, so through this inherited version it
    // asks the next feature for the element's runtime tree; AbstractListMutationKeeperFeature
    // overrides it to attach element data from the parent.
    return next().extractChildRuntimeTree( aListRuntimeTree, aIdx );
  }

  @Override
  public T newElement( ListInternal<T> aList, FeatureDataTree aDesignTree, FeatureDataTree aRuntimeTree )
  {
    return next().newElement( aList, aDesignTree, aRuntimeTree );
  }

}
