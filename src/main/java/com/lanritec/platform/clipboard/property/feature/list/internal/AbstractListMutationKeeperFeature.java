/*
 * Tracks list changes through mutation-keeper data stored in the list's runtime tree, filling
 * per-element nodes only when an add, set or remove first needs them. The root node's
 * MUTATIONKEEPER data holds a list data provider. decorateRuntimeTree copies that provider's
 * elements into the element nodes, or copies the list's own provider when the root has none
 * usable, and markDecorated, supplied by subclasses, marks the root. Once the root's provider is a
 * Nulls.AllDataProvider the tree counts as fully decorated, and size comes from the tree's
 * children instead of the provider.
 */
package com.lanritec.platform.clipboard.property.feature.list.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.dataproviders.DataProvider;
import com.lanritec.platform.clipboard.dataproviders.ListDataProvider;
import com.lanritec.platform.clipboard.dataproviders.internal.UsesDataProvider;
import com.lanritec.platform.clipboard.factories.internal.Nulls;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureDataImpl;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.RuntimeTreeImpl;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.RuntimeTreePopulator;
import com.lanritec.platform.clipboard.property.Property;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.feature.ListFeature;
import com.lanritec.platform.clipboard.property.internal.ListInternal;
import com.lanritec.platform.clipboard.property.internal.PageInternal;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;
import com.lanritec.platform.clipboard.types.ValueType;
import com.lanritec.platform.clipboard.utils.internal.MutationKeeperFeatureUtils.MutationKeeperUtils;

import java.util.Iterator;
import java.util.Map;

/**
 * Lists support the MutationKeeper in a lazy fashion.  The runtime tree of the list is only decorated with
 * per-element mutation information when a list operation needs it.
 *
 * <p/> Once every element of the list has been decorated, the list is considered fully decorated and its
 * size and contents are taken from the runtime tree itself.
 */
public abstract class AbstractListMutationKeeperFeature<T extends Property>
    extends AbstractListFeature<T>
{
  private static final String VERSION = ModuleVersion.register( "$Id:$" );

  /**
   * @see AbstractListFeature#AbstractListFeature(ListFeature)
   */
  public AbstractListMutationKeeperFeature( ListFeature<T> aNext )
  {
    super( aNext );
  }

  @Override
  public void add( int aIndex, T aValue, ListInternal<T> aList, FeatureDataTree aListDesigntimeTree, FeatureDataTree aListRuntimeTree )
  {
    // Element nodes must exist and hold provider data before a new element is placed among them,
    // so a lazily kept tree is filled first; the parameter is reassigned because decoration
    // returns the tree to go on with.
    if (!isRuntimeTreeFullyDecorated( mutationInfo( aListRuntimeTree ) ))
    {
      aListRuntimeTree = decorateRuntimeTree( aList, aListRuntimeTree, aIndex, OperationType.ADD );
    }
    // The value must implement both UsesDataProvider and PropertyInternal, or the casts here and
    // below fail with a ClassCastException.
    FeatureDataTree elementTree = elementTreeWithDataProvider(aIndex, (UsesDataProvider)aValue, aListRuntimeTree);
    new RuntimeTreePopulator().setTree( aIndex, (RuntimeTreeImpl)aListRuntimeTree, elementTree );
    elementTree.mimic( Feature.MUTATIONKEEPER, (PropertyInternal)aValue );
  }

  private FeatureDataTree elementTreeWithDataProvider(
      int aIndex,
      UsesDataProvider aValue,
      FeatureDataTree aListRuntimeTree )
  {
    return aListRuntimeTree.getElementNodeInfo(aIndex).getWithFeatureAndData(Feature.MUTATIONKEEPER, null, aValue.getDataProvider());
  }

  @Override
  public T remove( int aIndex, ListInternal<T> aList, FeatureDataTree aListDesigntimeTree, FeatureDataTree aListRuntimeTree )
  {
    // The element is read through the list's 1-based accessor before the tree changes, so the
    // removed element can be returned; index 0 here reads list element 1.
    T ret = aList.get(aIndex +1);

    // When element nodes already exist, the node at aIndex is deleted before any decoration, which
    // is why decorateRuntimeTree then skips one provider entry at that index.
    if (aListRuntimeTree.hasChildren())
    {
      new RuntimeTreePopulator().deleteListElementIndex( aListRuntimeTree, aIndex );
    }

    if (!isRuntimeTreeFullyDecorated( mutationInfo( aListRuntimeTree ) ))
    {
      // hasChildren is read again because the delete above may have emptied the tree. With no
      // children, decoration builds a node for every provider element, including the removed one,
      // so that node is deleted only afterwards.
      boolean hadChildren = aListRuntimeTree.hasChildren();
      aListRuntimeTree = decorateRuntimeTree( aList, aListRuntimeTree, aIndex, OperationType.REMOVE );
      if (!hadChildren)
      {
        new RuntimeTreePopulator().deleteListElementIndex( aListRuntimeTree, aIndex );
      }

      // Only on this lazy path can removing the last element also detach the list from its parent
      // page.
      removeListIfEmpty( aList, aListRuntimeTree );
    }
    return ret;
  }

  /**
   * Tells decorateRuntimeTree how many element slots to prepare and how to treat the slot at the
   * operation's index.
   */
  private enum OperationType
  {
    ADD, REMOVE, SET
  }

  @Override
  public T set( int aIndex, T aValue, ListInternal<T> aList, FeatureDataTree aListDesigntimeTree, FeatureDataTree aListRuntimeFeatureTree )
  {
    if (!isRuntimeTreeFullyDecorated( mutationInfo( aListRuntimeFeatureTree ) ))
    {
      aListRuntimeFeatureTree = decorateRuntimeTree( aList, aListRuntimeFeatureTree, aIndex, OperationType.SET );
    }
    FeatureDataTree elementTree = elementTreeWithDataProvider(aIndex, (UsesDataProvider)aValue, aListRuntimeFeatureTree);
    new RuntimeTreePopulator().setTree( aIndex, (RuntimeTreeImpl)aListRuntimeFeatureTree, elementTree );
    elementTree.mimic( Feature.MUTATIONKEEPER, (PropertyInternal)aValue );
    // Callers of this feature receive null here, not the replaced element.
    return null;
  }

  @Override
  public void addAll( ListInternal<T> aValue, ListInternal<T> aList, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree )
  {
    // Each element of aValue is appended through aList.add, which runs the list's own add for each
    // one; both lists use a 1-based get, so i runs from 1 to size inclusive.
    for (int i = 1; i <= aValue.size(); i++)
    {
      aList.add( aValue.get( i ) );
    }
  }

  /*
   * When asking for data out of a list that is mutation keepered, then the extracted information will also be decorated at a parent level.
   * This is because the mutation keeper data on children drives lazy evaluation. <br/>
   * If mutation keeper data exists on the child, then it is fine to continue and ask it specifically about the current provider.
   * If it is not, but the parent dataprovider was decorated, then instantiate a new one off data provider from it retrieved by index.
   */
  @Override
  public FeatureDataTree extractChildRuntimeTree( FeatureDataTree aListRuntimeTree, int aIdx )
  {
    FeatureDataImpl.MutationKeeper<ListDataProvider> mutationKeeper = mutationInfo( aListRuntimeTree );
    // There are three cases. An existing element node is returned, and it gains the parent's
    // element provider if it has no keeper data yet. A missing node is built fresh from the
    // parent's node info with element aIdx of the parent provider. Without usable parent data the
    // next feature answers. For example, an undecorated root whose provider has 5 elements and no
    // node at 2 yields a new tree backed by provider element 2.
    if (aListRuntimeTree.containsKey(aIdx))
    {
      FeatureDataTree childInfo = aListRuntimeTree.getElementNodeInfo( aIdx );
      return decorateMutationInfoFromParent( aIdx, mutationKeeper, childInfo );
    }

    if (hasData( mutationKeeper ))
    {
      DataProvider elementProvider = mutationKeeper.getDataProvider().get( aIdx );
      // The new tree is not stored in the list tree, so each call for a missing node builds
      // another one.
      return new RuntimeTreeImpl( aListRuntimeTree.getNodeInfo().getWithFeatureAndData( Feature.MUTATIONKEEPER,
                                                                                        elementProvider ) );
    }
    return super.extractChildRuntimeTree( aListRuntimeTree, aIdx );
  }

  private FeatureDataTree decorateMutationInfoFromParent( int aIdx,
                                               FeatureDataImpl.MutationKeeper<ListDataProvider> mutationKeeper,
                                               FeatureDataTree childInfo )
  {
    // Keeper data already on the child takes precedence; the parent is consulted only while it
    // still has usable, undecorated data.
    if (hasData( mutationKeeper ) && null == childInfo.getNodeInfo().getFeatureData( Feature.MUTATIONKEEPER ))
    {
      DataProvider childProvider = mutationKeeper.getDataProvider().get( aIdx );
      return childInfo.getWithFeatureAndData( Feature.MUTATIONKEEPER, null, childProvider );
    }
    return childInfo;
  }

  @Override
  public void clear( ListInternal<T> aList, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree )
  {
    // The emptied tree is handed to markDecorated with aHadChildren false.
    aRuntimeTree.clear();
    markDecorated( aList, aRuntimeTree, false );
  }

  private boolean hasData( FeatureDataImpl.MutationKeeper<ListDataProvider> mutationKeeper )
  {
    // Usable parent data means a keeper that exists, is not deleted, is not yet fully decorated
    // and holds a non-empty provider; a fully decorated root is never read for element data, since
    // its provider is then a Nulls.AllDataProvider.
    return mutationKeeper != null && !mutationKeeper.isDeleted() && !isRuntimeTreeFullyDecorated( mutationKeeper ) && !mutationKeeper.getDataProvider().isEmpty();
  }

  private FeatureDataTree decorateRuntimeTree( ListInternal<T> aList, FeatureDataTree aListRuntimeFeatureTree, int aAtIndex, OperationType operationType )
  {
    // Captured before markDecorated and ensureSize add nodes, so the expected size and the REMOVE
    // skip below reflect the tree as it was on entry.
    boolean hadChildren = aListRuntimeFeatureTree.hasChildren();
    FeatureDataImpl.MutationKeeper<ListDataProvider> keeper = mutationInfo( aListRuntimeFeatureTree );
    // The root's provider is preferred while it has usable data; otherwise elements come from the
    // list's own provider.
    ListDataProvider provider = hasData( keeper ) ? keeper.getDataProvider(): aList.getDataProvider();

    aListRuntimeFeatureTree = markDecorated( aList, aListRuntimeFeatureTree, hadChildren );

    // getExpectedSize gives the element count after the operation, and one less is passed; with a
    // provider of 4 elements, ADD passes 4, REMOVE with existing children passes 2, REMOVE without
    // children passes 3 and SET passes 3.
    new RuntimeTreePopulator().ensureSize( (RuntimeTreeImpl)aListRuntimeFeatureTree, getExpectedSize(hadChildren, operationType, provider.size()) - 1); // children will be set after.
    Iterator<Map.Entry<Object, FeatureDataTree>> iter = aListRuntimeFeatureTree.iterator();
    // Provider entries are consumed in order and only when a slot is filled or skipped, so
    // existing decorated nodes take no provider entry.
    int dataProviderIndex = 0;
    while (iter.hasNext())
    {
      Map.Entry<Object, FeatureDataTree> next = iter.next();
      int index = (Integer)next.getKey();
      FeatureDataTree existing = next.getValue();
      // At the operation's index, an ADD leaves both the slot and the provider position untouched
      // for the caller's value: with slots 0 to 3 and an add at 1, slots 0, 2 and 3 take provider
      // entries 0, 1 and 2. A REMOVE on a tree that had children skips the removed element's
      // provider entry, since its node was already deleted.
      if (aAtIndex == index)
      {
        if(operationType == OperationType.ADD) {
          continue;
        }
        else if (operationType == OperationType.REMOVE && hadChildren)
        {
          dataProviderIndex++;
        }
      }
      // Empty slots are always filled. In a page list a slot is also refilled when its node lacks
      // live mutation data, meaning keeper data that is missing, deleted or holds an empty
      // provider.
      if (existing == null || (aList.type() == ValueType.PAGELIST && !hasMutationData( existing )))
      {
        next.setValue( aListRuntimeFeatureTree.getElementNodeInfo(index).getWithFeatureAndData(Feature.MUTATIONKEEPER, null, provider.get( dataProviderIndex++ )) );
      }
    }
    return aListRuntimeFeatureTree;
  }

  private boolean hasMutationData( FeatureDataTree existing )
  {
    FeatureDataImpl.MutationKeeper<?> mutationKeeper = (FeatureDataImpl.MutationKeeper<?>)existing.getNodeInfo().getFeatureData( Feature.MUTATIONKEEPER );
    return mutationKeeper != null && !mutationKeeper.isDeleted() && !mutationKeeper.getDataProvider().isEmpty();
  }

  /**
   * Subclasses mark the root as decorated and return the tree that decorateRuntimeTree goes on
   * with in place of the one passed in; aHadChildren tells whether element nodes existed before.
   */
  protected abstract FeatureDataTree markDecorated( ListInternal<T> aList, FeatureDataTree aRuntimeTree, boolean aHadChildren );

  /**
   * REMOVE lowers the count only when the element's node was already deleted in remove; otherwise
   * decoration still builds that node and remove deletes it afterwards.
   */
  private int getExpectedSize( boolean hadChildren, OperationType operationType, int size )
  {
    switch (operationType)
    {
    case ADD:
      return size + 1;
    case REMOVE:
      return hadChildren ? size -1 : size;
    case SET:
    default:
      return size;
    }
  }

  @Override
  public int size( ListInternal<T> aList, FeatureDataTree aListDesigntimeTree, FeatureDataTree aListRuntimeTree )
  {
    // A list with no keeper data asks the next feature; a fully decorated one counts the tree's
    // children; otherwise the root provider's size is used, and a keeper without a provider counts
    // as 0.
    FeatureDataImpl.MutationKeeper<ListDataProvider> mutationKeeper = mutationInfo( aListRuntimeTree );
    if (mutationKeeper != null)
    {
      if (isRuntimeTreeFullyDecorated( mutationKeeper ))
      {
        return aListRuntimeTree.childrenSize();
      }
      else if (mutationKeeper.getDataProvider() != null)
      {
        return mutationKeeper.getDataProvider().size();
      }
    }
    else
    {
      return next().size( aList, aListDesigntimeTree, aListRuntimeTree );
    }
    return 0;
  }

  @Override
  public boolean isEmpty( ListInternal<T> aList, FeatureDataTree aListDesigntimeTree, FeatureDataTree aListRuntimeTree )
  {
    // Emptiness follows size here, so it obeys the same three cases instead of the next feature's
    // own answer.
    return (size( aList, aListDesigntimeTree, aListRuntimeTree) == 0);
  }

  @Override
  public boolean contains( T aValue, ListInternal<T> aList, FeatureDataTree aListDesigntimeTree, FeatureDataTree aListRuntimeTree )
  {
    // Membership is decided by data provider equality, not element identity; the list is walked
    // through its 1-based size and get, and aValue must implement UsesDataProvider.
    for (int i = 1; i <= aList.size(); i++)
    {
      if (((UsesDataProvider)aList.get( i )).getDataProvider().equals( ((UsesDataProvider)aValue).getDataProvider() ))
      {
        return true;
      }
    }
    return false;
  }

  private FeatureDataImpl.MutationKeeper<ListDataProvider> mutationInfo( FeatureDataTree aListRuntimeFeatureTree )
  {
    // The cast is unchecked and assumes the root keeper carries a ListDataProvider; the result is
    // null when the root node has no MUTATIONKEEPER data.
    return (FeatureDataImpl.MutationKeeper<ListDataProvider>)aListRuntimeFeatureTree.getNodeInfo().getFeatureData( Feature.MUTATIONKEEPER );
  }

  protected boolean isRuntimeTreeFullyDecorated( FeatureDataImpl.MutationKeeper<ListDataProvider> mutationKeeper )
  {
    return mutationKeeper != null && mutationKeeper.getDataProvider() instanceof Nulls.AllDataProvider;
  }

  private void removeListIfEmpty( ListInternal<T> aList, FeatureDataTree aListRuntimeFeatureTree )
  {
    // A list linked to a parent page is removed from it under its link name once its tree has no
    // children left; a list without an ancestor link, or whose link has no parent, stays in place.
    if (aListRuntimeFeatureTree.childrenSize() == 0 && aList.getAncestorLinkInfo() != null)
    {
      PageInternal parent = (PageInternal)aList.getAncestorLinkInfo().getParent();
      if (parent != null)
      {
        parent.remove( aList.getAncestorLinkInfo().getName() );
      }
    }
  }

  @Override
  public boolean isIdentical( ListInternal<T> aList, PropertyInternal aOther, FeatureDataTree aListDesignTree, FeatureDataTree aListRuntimeTree  )
  {
    // Non-lists are never identical; matching keepers give true at once, the next feature is asked
    // only when MutationKeeperUtils allows it, and otherwise the answer is false.
    boolean isList = aOther instanceof  ListInternal;

    if (!isList)
    {
      return false;
    }
    if (MutationKeeperUtils.areMutationKeepersIdentical( aList, aListDesignTree, aListRuntimeTree, aOther ))
    {
      return true;
    }
    if (MutationKeeperUtils.isCallNextFeatureForIdenticalCheck( aList, aListDesignTree, aListRuntimeTree, aOther ))
    {
      return next().isIdentical( aList, aOther, aListDesignTree, aListRuntimeTree ) ;
    }
    return false;
  }

}
