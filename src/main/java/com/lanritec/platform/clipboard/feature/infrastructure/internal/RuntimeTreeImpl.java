/*
 * Keeps a tree of FeatureData nodes, where each node holds its own feature data and may also hold
 * a map of named children (a page), a list of indexed children (a list), or neither (a leaf). A
 * lookup of a missing child falls back to getThis, which returns this node when its data can be
 * shared and it has no children, and otherwise a fresh detached node. Feature changes go through
 * handleFeatureMutation with ADD_FEATURE or REMOVE_FEATURE, which may rebuild the tree from a
 * property first and then applies the operation to the node and recursively to its children.
 * Visitors and iterators walk page children by key and list children by index, and copy makes a
 * deep copy.
 */
package com.lanritec.platform.clipboard.feature.infrastructure.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.factories.internal.Nulls;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.UnsupportedClipboardOperationException;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;
import com.lanritec.platform.clipboard.property.visitor.internal.FeatureDataTree.FeatureDataTreeVisitor;
import com.lanritec.platform.clipboard.types.ValueType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.Predicate;

public class RuntimeTreeImpl implements FeatureDataTree, Serializable
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final long serialVersionUID = 7526472295622776147L;

  /**
   * The constructor replaces a null argument with Nulls.nullFeatureMetaData(), so methods here
   * dereference it without a null check.
   */
  protected FeatureData mFeatureData;

  // for Map Property/Page
  private Map<String, FeatureDataTree> mRuntimeTreePage;

  // for List Property/Page
  private List<FeatureDataTree> mRuntimeTreeList;
  /**
   * Stays UNKNOWN until ensureTreeListNotEmpty or ensureTreePageNotEmpty sets it, or until type()
   * resolves it from the mutation keeper.
   */
  private ValueType mNodeType = ValueType.UNKNOWN;

  public RuntimeTreeImpl(FeatureData aPropertyFeatures)
  {
    mFeatureData = aPropertyFeatures == null ? Nulls.nullFeatureMetaData() : aPropertyFeatures;
    // With both containers null the node is a leaf, because isPage and isList only test these
    // fields for null.
    mRuntimeTreePage = null;
    mRuntimeTreeList = null;
  }

  /**
   * Lot of the way we use FeatureDataTree depends on dynamic mutations. This is
   * an abstraction of a mutation operation to be used in conjunction with a
   * mutation function in order to populate the FeatureDataTree with the
   * dependencies required for that mutation.
   * 
   */
  static interface Operation
  {
    /**
     * The caller stores the returned FeatureData into the node's mFeatureData; apply itself does
     * not change the tree.
     */
    public FeatureData apply(FeatureDataTree aTree, Feature aFeature, Object... aData);

    public FeatureOperationType getType();
  }

  enum FeatureOperationType
  {
    ADD,
    REMOVE
  }

  static Operation ADD_FEATURE = new Operation()
  {
    @Override
    public FeatureData apply(FeatureDataTree aTree, Feature feature, Object... aData)
    {
      // The extra data is passed through, so a feature can be added together with its runtime
      // data.
      return aTree.getNodeInfo().getWithFeatureAndData(feature, aData);
    }

    @Override
    public FeatureOperationType getType()
    {
      return FeatureOperationType.ADD;
    }
  };

  static Operation REMOVE_FEATURE = new Operation()
  {
    @Override
    public FeatureData apply(FeatureDataTree aTree, Feature feature, Object... aData)
    {
      // Removal ignores aData.
      return aTree.getNodeInfo().getWithoutFeature(feature);
    }

    @Override
    public FeatureOperationType getType()
    {
      return FeatureOperationType.REMOVE;
    }
  };

  @Override
  public FeatureDataTree getChildNodeInfo(String aReference)
  {
    // Only a page can hold a named child; a list, a leaf, a missing key or a null map value all
    // end in getThis.
    if (isPage())
    {
      FeatureDataTree data = mRuntimeTreePage.get(aReference);
      if (data != null)
      {
        return data;
      }
    }
    // getThis() creates a fresh node unless this one can be shared
    return getThis();
  }

  @Override
  public FeatureData getNodeInfo()
  {
    return mFeatureData;
  }

  @Override
  public FeatureDataTree getElementNodeInfo(int aIdx)
  {
    // The size check keeps indexes past the end from reaching get, and a null slot also falls back
    // to getThis.
    if (isList() && mRuntimeTreeList.size() > aIdx)
    {
      FeatureDataTree data = mRuntimeTreeList.get(aIdx);
      if (data != null)
      {
        return data;
      }
    }
    return getThis();
  }

  @Override
  public void accept(FeatureDataTreeVisitor aVisitor)
  {
    // The root is visited under the empty-string key, with visit before its children and visitEnd
    // after them.
    aVisitor.visit("", this);
    acceptHelper(aVisitor);
    aVisitor.visitEnd("", this);
  }

  @Override
  public void accept(String aString, FeatureDataTreeVisitor aVisitor)
  {
    aVisitor.visit(aString, this);
    acceptHelper(aVisitor);
    aVisitor.visitEnd(aString, this);
  }

  @Override
  public void accept(int aIndex, FeatureDataTreeVisitor aVisitor)
  {
    // Index-keyed visits get an extra visitStart before visit, which string-keyed visits do not.
    aVisitor.visitStart(aIndex, this);
    aVisitor.visit(aIndex, this);
    acceptHelper(aVisitor);
    aVisitor.visitEnd(aIndex, this);
  }

  private void acceptHelper(FeatureDataTreeVisitor aVisitor)
  {
    if (isPage())
    {
      for (String key : mRuntimeTreePage.keySet())
      {
        // Going through getChildNodeInfo means a null map value is visited as a fallback node,
        // whereas null list slots below are skipped.
        getChildNodeInfo(key).accept(key, aVisitor);
      }
    }
    else if (isList())
    {
      for (int i = 0; i < mRuntimeTreeList.size(); i++)
      {
        FeatureDataTree tree = mRuntimeTreeList.get(i);
        if (tree != null)
        {
          tree.accept(i, aVisitor);
        }
      }
    }
  }

  @Override
  public Iterator<Entry<Object, FeatureDataTree>> iterator()
  {
    // This is a raw Iterator because a page yields map entries and a list yields bare trees; for a
    // leaf it stays null, and hasNext then returns false without using it.
    Iterator internalIterator = null;
    if (isPage())
    {
      internalIterator = mRuntimeTreePage.entrySet().iterator();
    }
    else if (isList())
    {
      internalIterator = mRuntimeTreeList.listIterator();
    }

    final Iterator finalInternalIterator = internalIterator;

    return new RuntimeTreeIterator(finalInternalIterator);
  }

  private class RuntimeTreeIterator implements Iterator<Entry<Object, FeatureDataTree>>
  {
    private final Iterator finalInternalIterator;
    
    /**
     * Counts the calls to next; after the first call it is 1, so that list entry's key is 0.
     */
    int currElement = 0;

    public RuntimeTreeIterator(Iterator finalInternalIterator)
    {
      this.finalInternalIterator = finalInternalIterator;
    }

    @Override
    public boolean hasNext()
    {
      if (isPage()) return finalInternalIterator.hasNext();
      else if (isList()) return finalInternalIterator.hasNext();
      else return false;
    }

    @Override
    public Entry<Object, FeatureDataTree> next()
    {
     
      // The counter goes up on every call, including for pages, but only list entries read it.
      currElement++;
      if (isPage())
      {
        // Page entries come straight from the HashMap, so their order follows the map and setValue
        // writes into the map.
        return (Entry<Object, FeatureDataTree>) finalInternalIterator.next();
      }
      else if (isList())
      {
        FeatureDataTree val = (FeatureDataTree) finalInternalIterator.next();
        return new Entry<Object, FeatureDataTree>()
        {
          @Override
          public Object getKey()
          {
            return currElement-1;
          }

          @Override
          public FeatureDataTree getValue()
          {
            return val;
          }

          @Override
          public FeatureDataTree setValue(FeatureDataTree value)
          {
            // Writes into the backing list at the index derived from the counter and returns the
            // element it replaced.
            return mRuntimeTreeList.set(currElement-1, value);
          }
        };
      }
      else throw new UnsupportedOperationException();
    }
  }

  private boolean isList()
  {
    return mRuntimeTreeList != null;
  }

  private boolean isPage()
  {
    return mRuntimeTreePage != null;
  }

  @Override
  public RuntimeTreeImpl copy()
  {

    // The node data is copied with copy(true), and each child is deep-copied through a recursive
    // copy.
    RuntimeTreeImpl runtimeTree = new RuntimeTreeImpl(getNodeInfo().copy(true));
    if (isPage())
    {
      for (Entry<String, FeatureDataTree> entry : mRuntimeTreePage.entrySet())
      {
        // The container is created inside the loop, so an empty page or list in the source becomes
        // a leaf in the copy; the copy also takes its node type from this node's type().
        runtimeTree.ensureTreePageNotEmpty(type());
        runtimeTree.mRuntimeTreePage.put(entry.getKey(), ((RuntimeTreeImpl) entry.getValue()).copy());
      }
    }
    else if (isList())
    {
      for (int i = 0; i < mRuntimeTreeList.size(); i++)
      {
        runtimeTree.ensureTreeListNotEmpty(type());
        FeatureDataTree tree = mRuntimeTreeList.get(i);
        // A null slot stays null in the copy, and add(i) appends because i always equals the
        // copy's current size.
        if (tree != null)
        {
          tree = ((RuntimeTreeImpl) tree).copy();
        }
        runtimeTree.mRuntimeTreeList.add(i, tree);
      }
    }
    return runtimeTree;
  }

  @Override
  public void clear()
  {
    // The child containers are emptied but kept, so isPage or isList stays true with zero
    // children.
    removeChildren();
    mFeatureData.clear();
  }

  private void removeChildren()
  {
    if (null != mRuntimeTreeList)
    {
      mRuntimeTreeList.clear();
    }
    if (null != mRuntimeTreePage)
    {
      mRuntimeTreePage.clear();
    }
  }

  @Override
  public void clearExcept(Predicate<Feature> featurePredicate)
  {
    removeChildren();
    // All children are dropped whatever the predicate says; only the node data is filtered.
    mFeatureData.clearExcept(featurePredicate);
  }

  @Override
  public String toString()
  {
    StringBuilder str = new StringBuilder();
    // The Object casts select append(Object), and page and list children are both printed if both
    // containers exist.
    str.append("{").append(mFeatureData.getFeaturesCombination());
    str.append("<DATA>DIC:");
    str.append((Object) mFeatureData.getFeatureData(Feature.DICTIONARY));

    str.append("MESS:");
    str.append((Object) mFeatureData.getFeatureData(Feature.MESSAGES));

    // Handle children
    if (isPage())
    {
      for (String key : mRuntimeTreePage.keySet())
      {
        str.append("{\n").append(key).append("=").append(mRuntimeTreePage.get(key).toString()).append("}");
      }
    }

    if (isList())
    {
      int count = 0;
      for (FeatureDataTree t : mRuntimeTreeList)
      {
        // The pre-increment labels list children from 1, although their indexes start at 0; null
        // slots print as null.
        str.append("[\n").append(++count).append("=").append(t).append("]");
      }
    }

    return str.toString();
  }

  @Override
  public FeatureDataTree getWithFeatureAndData(Feature aFeature, PropertyInternal aProp, Object... aData)
  {
    FeatureDataTree updatedOrNewTree;
    // A feature already present with no data is a no-op; with data, the mutation runs again so
    // that the feature's data is replaced.
    if (hasFeature(aFeature) && aData.length <= 0)
    {
      return this;
    }

    updatedOrNewTree = handleFeatureMutation(ADD_FEATURE, aFeature, aProp, aData);

    return updatedOrNewTree;
  }

  /**
   * A page counts only when it is non-empty, but any non-null list counts even when empty, so
   * after clear() a list node still reports children while a page node does not.
   */
  @Override
  public boolean hasChildren()
  {
    //either page uses map or list uses array list and when mRuntimeTree is initialised we are always sure that we have data 
    return (isPage() && mRuntimeTreePage.size()>0) || (isList() && mRuntimeTreeList != null);
  }

  @Override
  public FeatureDataTree getWithoutFeatures(PropertyInternal aProp, Feature... aFeature)
  {
    // Each removal starts from this node, so with a null aProp the removals pile up in place and
    // the result is this; with aProp, the result is the tree built for the last removed feature.
    FeatureDataTree updatedOrNewTree = this;
    for (int i = 0; i < aFeature.length; i++)
    {
      if (hasFeature(aFeature[i]))
      {
        updatedOrNewTree = handleFeatureMutation(REMOVE_FEATURE, aFeature[i], aProp);
      }
    }
    return updatedOrNewTree;
  }

  @Override
  public FeatureDataTree inheritFeatures(int features)
  {
    FeatureDataTree newTree = this;
    // to avoid iterating over all Features if no feature needs to be added
    if (features == getNodeInfo().getFeaturesCombination())
    {
      return newTree;
    }
    for (Feature f : Feature.values())
    {
      // For example, with features 0b0101 and the node holding 0b0001, the feature whose id is
      // 0b0100 is missing and requested, so it is added.
      if (!hasFeature(f) && ((features & f.featureID()) > 0))
      {
        newTree = addFeatures(f);
      }
    }
    return newTree;
  }

  @Override
  public boolean containsKey(Object key)
  {
    // The page is checked first; for a list the key is unboxed as an Integer, so with a list of
    // size 3 whose slot 1 is null, both 1 and 3 give false.
    if (mRuntimeTreePage != null)
    {
      return mRuntimeTreePage.containsKey(key);
    }
    else if (mRuntimeTreeList != null)
    {
      int idx = (Integer) key;
      return getRuntimeTreeList().size() > idx && getRuntimeTreeList().get(idx) != null;
    }
    return false;
  }

  /**
   * We use this generic function for known runtime dependent features. Each
   * feature which depends on runtime data, get referenced by a FeatureData
   * instance.
   * 
   * @param operation
   *          - an abstraction specifying a clipboard mutation operation.
   * @param aFeature
   *          - the specific feature whose mutation we are dealing with.
   * @param aProp
   *          - the property being mutated.
   * @param aData
   *          - data necessay for the mutation.
   * @return newly mutated data tree node.
   */
  private FeatureDataTree handleFeatureMutation(Operation operation, Feature aFeature, PropertyInternal aProp, Object... aData)
  {
    // A feature that is not a runtime feature is rejected before anything is changed.
    if (!Feature.FeatureCharacteristics.isRuntimeFeature(aFeature))
    {
      throw new UnsupportedClipboardOperationException("This feature cannot be added/removed after property/page creation - " + aFeature);
    }
    RuntimeTreeImpl newTree = this;
    if (aProp != null)
    {
      // With a property, the populator builds the tree to mutate; without one, this node is
      // mutated in place.
      RuntimeTreePopulator populator = new RuntimeTreePopulator();
      newTree = (RuntimeTreeImpl) populator.populateRuntimeTree(aProp, operation, aFeature);
    }
    newTree.mFeatureData = operation.apply(newTree, aFeature, aData);

    // handle children
    if (newTree.mRuntimeTreePage != null)
    {
      // Children are mutated in place with a null property and no aData, so ADD applies the
      // feature to them with an empty data array.
      for (Entry<String, FeatureDataTree> entry : newTree.mRuntimeTreePage.entrySet())
      {
        ((RuntimeTreeImpl) entry.getValue()).handleFeatureMutation(operation, aFeature, null);
      }
    }
    else if (newTree.mRuntimeTreeList != null)
    {
      for (int i = 0; i < newTree.mRuntimeTreeList.size(); i++)
      {
        RuntimeTreeImpl tree = (RuntimeTreeImpl) newTree.mRuntimeTreeList.get(i);
        if (tree != null)
        {
          tree.handleFeatureMutation(operation, aFeature, null);
        }
      }
    }
    return newTree;
  }

  /**
   * Resolves the shareability issue at leaf level. Even if nodes and their
   * corresponding children are also to be shared for non-dynamic features this
   * method is expected to handle it accordingly.
   */
  private FeatureDataTree getThis()
  {
    // The new node carries only the feature combination, and it is not stored in the tree, so
    // changes to it never reach this node.
    if (((FeatureDataImpl) mFeatureData).couldBeSharedAmongNodes() && !hasChildren()) { return this; }

    return new RuntimeTreeImpl(new FeatureDataImpl(mFeatureData.getFeaturesCombination()));
  }

  public boolean isNotShared()
  {
    // True exactly when getThis would not return this node: either the data is not shareable, or
    // the node has children.
    return ((FeatureDataImpl) mFeatureData).couldBeSharedAmongNodes() ? hasChildren() : true;
  }

  public Map<String, FeatureDataTree> getRuntimeTreePage()
  {
    // Returns the live map, or null for a non-page node, so callers' changes alter this node.
    return mRuntimeTreePage;
  }

  public List<FeatureDataTree> getRuntimeTreeList()
  {
    return mRuntimeTreeList;
  }

  @Override
  public int childrenSize()
  {
    // Unlike most methods here, this checks the list before the page.
    return isList() ? mRuntimeTreeList.size() : isPage() ? mRuntimeTreePage.size() : 0;
  }

  /**
   * Possible root nodes - Property, FeatureDataTree Possible cases - <br>
   * <li>If root is UNKNOWN - does not belong to any specific type as yet</li>
   * <li>If root is PAGE/PAGE_LIST this would be immutable and checking for
   * MutationKeeper for feature versions might not work</li> <br>
   */
  @Override
  public ValueType type()
  {
    // Once resolved, the type is cached; while there is no mutation keeper, or it is deleted, the
    // type stays UNKNOWN and is checked again on the next call.
    if (mNodeType == ValueType.UNKNOWN)
    {
      FeatureDataImpl.MutationKeeper mutationKeeper = (FeatureDataImpl.MutationKeeper) getNodeInfo().getFeatureData(Feature.MUTATIONKEEPER);
      if (mutationKeeper != null && !mutationKeeper.isDeleted())
      {
        mNodeType = mutationKeeper.getDataProvider().type();
      }
    }
    return mNodeType;
  }

  public interface IRuntimeData
  {
    boolean couldBeSharedAmongNodes();
  }

  public void ensureTreeListNotEmpty(ValueType aType)
  {
    // Only the first call creates the list and sets the type; later calls with another type change
    // nothing.
    if (getRuntimeTreeList() == null)
    {
      mRuntimeTreeList = new ArrayList<>();
      mNodeType = aType;
    }
  }

  public void ensureTreePageNotEmpty(ValueType aType)
  {
    if (getRuntimeTreePage() == null)
    {
      mRuntimeTreePage = new HashMap<>();
      mNodeType = aType;
    }
  }

  public boolean hasFeature(Feature aFeature)
  {
    // A bitmask test: a featureID of 4 against a combination of 6 gives 4, so the feature is
    // present.
    return (getNodeInfo().getFeaturesCombination() & aFeature.featureID()) > 0;
  }

  public void setTree(int aIndex, FeatureDataTree runtimeTree)
  {
    // Indexes outside the list, or a missing list, are ignored; the list never grows here.
    if (getRuntimeTreeList() != null && getRuntimeTreeList().size() > aIndex)
    {
      getRuntimeTreeList().set(aIndex, runtimeTree);
    }
  }

  @Override
  public FeatureDataTree mimic(Feature aFeature, PropertyInternal sourceProperty)
  {
    // If the source lacks the feature, this node is left unchanged.
    if (sourceProperty.hasFeature(aFeature))
    {
      FeatureDataTree sourceFeatureTree = sourceProperty.getRuntimeTree();
      // data and children are taken from a copy of the source tree
      RuntimeTreeImpl sourceTree = (RuntimeTreeImpl) sourceFeatureTree.copy();
      Object fMetadata = sourceTree.getNodeInfo().getFeatureData(aFeature);
      if (fMetadata != null)
      {
        // The copied source's data for the feature is applied to this node's data, so the two
        // properties keep no shared mutation keeper.
        mFeatureData = getNodeInfo().getWithFeatureAndData(aFeature, fMetadata);
      }
      // This node then holds the copy's containers, and a container the copy lacks becomes null
      // here, which can turn a page into a list or the other way round.
      if (sourceTree.hasChildren())
      {
        mRuntimeTreePage = sourceTree.mRuntimeTreePage;
        mRuntimeTreeList = sourceTree.mRuntimeTreeList;
      }
    }
    return this;
  }
}
