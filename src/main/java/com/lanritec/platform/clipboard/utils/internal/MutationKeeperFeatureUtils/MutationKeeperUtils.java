package com.lanritec.platform.clipboard.utils.internal.MutationKeeperFeatureUtils;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.dataproviders.DataProvider;
import com.lanritec.platform.clipboard.dataproviders.ListDataProvider;
import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.dataproviders.ScalarDataProvider;
import com.lanritec.platform.clipboard.dataproviders.internal.ListProvider;
import com.lanritec.platform.clipboard.dataproviders.internal.MapProvider;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureDataImpl;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;
import com.lanritec.platform.clipboard.property.visitor.internal.DataProviderMergeVisitor;
import com.lanritec.platform.clipboard.types.ValueType;

public class MutationKeeperUtils
{
  
  private static final String VERSION = ModuleVersion.register("$Id:$");
  
  /**
   * Builds a new MapProvider and never modifies sourceProvider. A mutation keeper on the runtime
   * node takes precedence over sourceProvider. A node marked deleted yields an empty provider.
   */
  public static PageDataProvider mergeProvidersOnRuntimeTreeWithSourceDataProvider(FeatureDataTree runtimeTree, PageDataProvider sourceProvider) {
    PageDataProvider merge = new MapProvider();
    FeatureDataImpl.MutationKeeper mutation = (FeatureDataImpl.MutationKeeper) runtimeTree.getNodeInfo().getFeatureData(Feature.MUTATIONKEEPER);
    if (mutation != null) {
      if (mutation.isDeleted()) 
      {
        return merge;
      }
      mutation.getDataProvider().accept(new DataProviderMergeVisitor(merge));      
    } else if (sourceProvider != null) {
      sourceProvider.accept(new DataProviderMergeVisitor(merge));
    }

    // apply the mutations recorded on the runtime tree over the merged data
    runtimeTree.accept(new OverrideDataProviderFromMutationKeeperVisitor(merge));

    return merge;
  }

  public static PageDataProvider mergeProvides(PageDataProvider targetProvider, PageDataProvider sourceProvider) {
    // Returns sourceProvider itself, without copying, when both providers are immutable and equal,
    // or when the target is empty and the source is immutable. Callers must use the returned
    // provider, not targetProvider.
    if((targetProvider.isImmutable() && sourceProvider.isImmutable() && targetProvider.equals(sourceProvider)) || (sourceProvider.isImmutable() && targetProvider.isEmpty()))
      return sourceProvider;

    // Merging needs a writable target. An immutable target is replaced by a copy, and that copy is
    // what gets returned.
    targetProvider = convertToMutableProvider(targetProvider);

    sourceProvider.accept(new DataProviderMergeVisitor(targetProvider));

    return targetProvider;
  }

  public static PageDataProvider convertToMutableProvider(PageDataProvider provider) {
    if( provider != null && provider.isImmutable() ){
      provider = convertToMapProvider(provider);
    }
    return provider;
  }

  public static ListDataProvider convertToMutableProvider(ListDataProvider provider) {
    if( provider != null && provider.isImmutable() ){
      provider = convertToListProvider(provider);
    }
    return provider;
  }

  /**
   * Only PAGE elements are made mutable. Other elements are added as the same instances.
   */
  private static ListDataProvider convertToListProvider(ListDataProvider provider) {
    ListDataProvider mutableProvider = new ListProvider(provider.type());
    for(int i=0; i < provider.size(); i++){
      DataProvider element = provider.get(i);
      DataProvider mutableElement = element.type() == ValueType.PAGE ? convertToMutableProvider((PageDataProvider)element) : element;
      mutableProvider.add(mutableElement);
    }
    return mutableProvider;
  }

  public static PageDataProvider convertToMapProvider(PageDataProvider provider) {
    PageDataProvider mutableProvider = new MapProvider();
    provider.accept(new DataProviderMergeVisitor(mutableProvider));
    provider = mutableProvider;
    return provider;
  }

  @SuppressWarnings("unchecked")
  public static void mergeList(ValueType type, ListDataProvider<DataProvider> targetList, ListDataProvider sourceList) {
    // Elements are matched by index. Source entries beyond the end of the target are appended.
    // Target entries beyond the end of the source are left as they are.
    for(int i = 0; i<sourceList.size(); i++){
      if(i < targetList.size()){
        if(type == ValueType.PAGELIST){
          // The provider returned by mergeProvides is discarded. This merge only takes effect in
          // place when the target element is already mutable and is not replaced with the source.
          mergeProvides((PageDataProvider)targetList.get(i), (PageDataProvider)sourceList.get(i));
        }else{
          ((ScalarDataProvider)targetList.get(i)).setValue(((ScalarDataProvider)sourceList.get(i)).getValue());
        }
      }else{
        if(type == ValueType.PAGELIST)
          targetList.add(convertToMutableProvider((PageDataProvider)sourceList.get(i)));
        else
          targetList.add(sourceList.get(i).copy());
      }
    }
  }

  /*
   * True when both properties share the same, non-null mutation keeper.
   */
  public static boolean areMutationKeepersIdentical(PropertyInternal listImpl, //NOPMD 
      FeatureDataTree mDesignTree, 
      FeatureDataTree mRuntimeTree,
      PropertyInternal aOtherProp) {
    FeatureDataImpl.MutationKeeper thisFM = (FeatureDataImpl.MutationKeeper)mRuntimeTree.getNodeInfo().getFeatureData(Feature.MUTATIONKEEPER);
    FeatureDataImpl.MutationKeeper aFM = (FeatureDataImpl.MutationKeeper)aOtherProp.getRuntimeTree().getNodeInfo().getFeatureData(Feature.MUTATIONKEEPER);
    // Compares by reference. Two null keepers do not count as identical.
    if ( thisFM != null && thisFM == aFM) {
      return true;
    }
    return false;
  }

  /**
   * We need to know if we hit the same node or clone from a node that has parent, 
   * but not the shared property. We need to return true if so.
   * This the check we do per node. (thisFM == aFM) does not work if we clone from a node
   * that has a parent.
   * @param listImpl
   * @param mDesignTree
   * @param mRuntimeTree
   * @param aOtherProp
   */
  public static boolean isCallNextFeatureForIdenticalCheck(PropertyInternal listImpl, //NOPMD 
      FeatureDataTree mDesignTree, 
      FeatureDataTree mRuntimeTree,
      PropertyInternal aOtherProp) {
    
    // first check to see if the parent is identical on the nodes we are on
    PropertyInternal parent = null;
    // With no ancestor link, or no parent, the result is false.
    if (aOtherProp.getAncestorLinkInfo() != null) {
      parent = (PropertyInternal) aOtherProp.getAncestorLinkInfo().getParent();
    }
    if (parent != null) {
      // do same node (no cloning) or on shared nodes
      if (mRuntimeTree == aOtherProp.getRuntimeTree()) {
        // Same runtime tree: true when the parent's runtime tree has no children, or when its node
        // data could be shared among nodes.
        if ( (!parent.getRuntimeTree().hasChildren()) || (((FeatureDataImpl)parent.getRuntimeTree().getNodeInfo()).couldBeSharedAmongNodes()) ) {
          return true;
        }
      }
      // cloning: true unless the parent node could be shared
      else {
        if ( !((FeatureDataImpl)parent.getRuntimeTree().getNodeInfo()).couldBeSharedAmongNodes() ) {
          return true;
        }
      }
    }
    
    return false;  // nothing to do
  }

  /**
   * A counter that a loop or a visitor can change: the size of a page is its provider's size plus
   * what the runtime children add or take away.
   */
  public static class IntHolder
  {
    private int mValue;

    public void increment()
    {
      mValue++;
    }

    public void decrement()
    {
      mValue--;
    }

    public int size()
    {
      return mValue;
    }
  }
}
