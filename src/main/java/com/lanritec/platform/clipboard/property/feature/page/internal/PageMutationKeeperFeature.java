/*
 * Records runtime changes to a page (puts, creates, clears and removals) as MUTATIONKEEPER feature
 * data on nodes of the runtime FeatureDataTree, and leaves the page's own data provider as the
 * base. Read methods look for a keeper on the runtime node. A deleted keeper hides the entry, a
 * live keeper builds a property over the base provider or a default, and with no keeper the call
 * passes to the next feature in the chain. Write methods clear the runtime node and attach a
 * keeper that holds the new data provider, so the page or list object itself is built on a null or
 * default provider. size, accept, putAll and getCompositeDataProvider combine the base provider
 * with the keepers found on runtime children.
 */
package com.lanritec.platform.clipboard.property.feature.page.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.clipboard.dataproviders.DataProvider;
import com.lanritec.platform.clipboard.dataproviders.ListDataProvider;
import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.dataproviders.ScalarDataProvider;
import com.lanritec.platform.clipboard.dataproviders.internal.CompositePageDataProvider;
import com.lanritec.platform.clipboard.factories.internal.Nulls;
import com.lanritec.platform.clipboard.factories.internal.Values;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureDataImpl;
import com.lanritec.platform.clipboard.feature.internal.AncestorLinkInfo;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.Scalar;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.feature.PageFeature;
import com.lanritec.platform.clipboard.property.internal.ListImpl;
import com.lanritec.platform.clipboard.property.internal.ListInternal;
import com.lanritec.platform.clipboard.property.internal.PageImpl;
import com.lanritec.platform.clipboard.property.internal.PageInternal;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;
import com.lanritec.platform.clipboard.property.internal.ScalarImpl;
import com.lanritec.platform.clipboard.property.internal.ScalarInternal;
import com.lanritec.platform.clipboard.property.visitor.PropertyVisitor;
import com.lanritec.platform.clipboard.property.visitor.internal.DataProviderPropertyVisitor;
import com.lanritec.platform.clipboard.types.ValueType;
import com.lanritec.platform.clipboard.utils.internal.MutationKeeperFeatureUtils.MergeRuntimeTreeVisitor;
import com.lanritec.platform.clipboard.utils.internal.MutationKeeperFeatureUtils.MergeSourceDataProviderToRuntimeTreeVisitor;
import com.lanritec.platform.clipboard.utils.internal.MutationKeeperFeatureUtils.MutationKeeperUtils;

import java.util.Iterator;
import java.util.Map;

public class PageMutationKeeperFeature extends AbstractPageFeature{
    
    /**
     * Registered with ModuleVersion when the class is loaded.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");


    /**
     * aNext is the feature that next() returns; calls go to it whenever the runtime node carries
     * no MUTATIONKEEPER data.
     */
    public PageMutationKeeperFeature(PageFeature aNext) {
        super(aNext);
    }

    @Override
    public <T> T putScalarValue(String aReference, T aValue, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree) {
        // The scalar is built on the null provider and bound to the given trees; the wrapper
        // itself is dropped, and only the result of setValue is returned.
        Scalar<T> scalar = new ScalarImpl<T>((ScalarDataProvider) Nulls.nullDataProvider, aDesigntimeFeatureTree, aRuntimeFeatureTree,
                                aPage.getFeatureFactory(), new AncestorLinkInfo(aReference, aPage));
        return scalar.setValue(aValue);
    }

    @Override
    public <T> ScalarInternal<T> putScalar(String aReference, ScalarInternal<T> aValue, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree) {
        ScalarInternal<T> scalar = new ScalarImpl<T>((ScalarDataProvider) Nulls.nullDataProvider, aDesigntimeFeatureTree, aRuntimeFeatureTree,
                                aPage.getFeatureFactory(), new AncestorLinkInfo(aReference, aPage));
        // Only the value of aValue is copied; the returned scalar is a new object bound to the
        // given trees, not aValue itself.
        scalar.setValue(aValue.getValue());
        return scalar;
    }

    @Override
    public <T> ScalarInternal<T> getScalar(String aReference, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree) {
        FeatureDataImpl.MutationKeeper mutationKeeper = (FeatureDataImpl.MutationKeeper) aRuntimeFeatureTree.getNodeInfo().getFeatureData(Feature.MUTATIONKEEPER);
        if (mutationKeeper != null){
            // Unlike getPage and the list getters, this never consults the page's data provider; a
            // live keeper always yields a scalar on the null provider plus the runtime tree.
            return mutationKeeper.isDeleted()
                ? null: new ScalarImpl<T>((ScalarDataProvider) Nulls.nullDataProvider, aDesigntimeFeatureTree, aRuntimeFeatureTree,
                                          aPage.getFeatureFactory(), new AncestorLinkInfo(aReference, aPage));
        }
        
        return next().getScalar(aReference, aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree);
    }

    @Override
    public PageInternal getPage(String aReference, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree) {

        FeatureDataImpl.MutationKeeper<PageDataProvider> mutationKeeper = (FeatureDataImpl.MutationKeeper) aRuntimeFeatureTree.getNodeInfo().getFeatureData(Feature.MUTATIONKEEPER);
        if (mutationKeeper != null){
            if(mutationKeeper.isDeleted()){
                return null;
            }
            // A keeper that is present and live means the child exists at runtime, but the page's
            // base provider may not have it; in that case the null provider stands in as the base.
            PageDataProvider baseProvider = aPage.getDataProvider().getPage(aReference);
            return new PageImpl(
                            baseProvider != null ? baseProvider : (PageDataProvider) Nulls.nullDataProvider,
                            aDesigntimeFeatureTree,
                            aRuntimeFeatureTree,
                            aPage.getFeatureFactory(), new AncestorLinkInfo(aReference, aPage));
        }
        return next().getPage(aReference, aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree);
    }

    @Override
    public ListInternal<Page> getPageList(String aReference, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree) {

        FeatureDataImpl.MutationKeeper<ListDataProvider<PageDataProvider>> mutationKeeper = (FeatureDataImpl.MutationKeeper) aRuntimeFeatureTree.getNodeInfo().getFeatureData(Feature.MUTATIONKEEPER);
        if (mutationKeeper != null) {
            if(mutationKeeper.isDeleted()){
                return null;
            }
            // Falls back to the default page list provider when the base page has no list under
            // this key, so the returned list is never built on null.
            ListDataProvider<PageDataProvider> baseProvider = aPage.getDataProvider().getPageList(aReference);
            return new ListImpl<>(
                            baseProvider != null ? baseProvider : Values.acquireDefaultPageListProvider(),
                            aDesigntimeFeatureTree,
                            aRuntimeFeatureTree,
                            aPage.getFeatureFactory(), new AncestorLinkInfo(aReference, aPage));
        }
        return next().getPageList(aReference, aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree);
    }

    @Override
    public <T>  ListInternal<Scalar<T>> getScalarList(String aReference, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree) {

        FeatureDataImpl.MutationKeeper<ListDataProvider<ScalarDataProvider<T>>> mutationKeeper = (FeatureDataImpl.MutationKeeper) aRuntimeFeatureTree.getNodeInfo().getFeatureData((Feature.MUTATIONKEEPER));
        if (mutationKeeper != null){
            if(mutationKeeper.isDeleted()){
                return null;
            }
            // Same fallback as getPageList, using the default scalar list provider.
            ListDataProvider<ScalarDataProvider<T>> baseProvider =  aPage.getDataProvider().getScalarList(aReference);
            return new ListImpl<Scalar<T>>(
                            baseProvider != null ? baseProvider: Values.acquireDefaultScalarListProvider(),
                            aDesigntimeFeatureTree,
                            aRuntimeFeatureTree,
                            aPage.getFeatureFactory(), new AncestorLinkInfo(aReference, aPage));
        }
        return next().getScalarList(aReference, aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree);
    }

    @Override
    public ListInternal<Page> createPageList(String aKey, PageInternal aPage, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree) {
        // A new list always starts from the default provider; nothing from the base page is
        // carried over.
        return createPageListWithProvider(aKey, aPage, aDesigntimeTree, aRuntimeTree, Values.acquireDefaultPageListProvider());
    }

    @Override
    public ListInternal<Page> putPageList(String aKey, ListInternal<Page> aValue, PageInternal aPage, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree) {
        ListInternal<Page> newList = createPageList(aKey, aPage, aDesigntimeTree, aRuntimeTree);
        // The elements of aValue are added into the new list; aValue itself is not kept as the
        // stored list.
        newList.addAll(aValue);
        return newList;
    }

    /**
     * The ListImpl is constructed on the default provider whatever dataProvider is passed;
     * dataProvider only reaches the MUTATIONKEEPER data on the runtime node.
     */
    private ListInternal<Page> createPageListWithProvider(String aKey, PageInternal aPage, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree, ListDataProvider dataProvider) {
        ListInternal<Page> pageList = new ListImpl<>(Values.acquireDefaultPageListProvider(),
                        aDesigntimeTree,
                        aRuntimeTree, aPage.getFeatureFactory(), new AncestorLinkInfo(aKey, aPage));
        // Clearing first drops earlier runtime children and keepers of this node, so a re-created
        // list does not inherit old mutations; the list is then rebound to the node that
        // getWithFeatureAndData returns.
        aRuntimeTree.clear();
        pageList.setRuntimeTree(aRuntimeTree.getWithFeatureAndData(Feature.MUTATIONKEEPER, pageList, dataProvider));
        return pageList;
    }

    @Override
    public <T> ListInternal<Scalar<T>> createScalarList(String aKey, PageInternal aPage, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree) {
        return createScalarListWithProvider(aKey, aPage, aDesigntimeTree, aRuntimeTree, Values.acquireDefaultScalarListProvider());
    }

    @Override
    public <T> ListInternal<Scalar<T>> putScalarList(String aKey, ListInternal<Scalar<T>> aValue, PageInternal aPage, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree) {
        ListInternal<Scalar<T>> newList = createScalarList(aKey, aPage, aDesigntimeTree, aRuntimeTree);
        newList.addAll(aValue);
        return newList;
    }

    private <T> ListInternal<Scalar<T>> createScalarListWithProvider(String aKey, PageInternal aPage, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree, ListDataProvider dataProvider) {
        // Mirrors createPageListWithProvider for scalar lists: the list object uses the default
        // provider and the given dataProvider goes only into the keeper.
        ListInternal<Scalar<T>> scalarList = new ListImpl<>(Values.acquireDefaultScalarListProvider(),
                        aDesigntimeTree,
                        aRuntimeTree, aPage.getFeatureFactory(), new AncestorLinkInfo(aKey, aPage));
        aRuntimeTree.clear();
        scalarList.setRuntimeTree(aRuntimeTree.getWithFeatureAndData(Feature.MUTATIONKEEPER, scalarList, dataProvider));
        return scalarList;
    }

    @Override
    public void clear(PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree) {
        // After the clear, a keeper with the null provider is attached instead of leaving the node
        // bare. With a keeper present, size reads the keeper's provider rather than falling back
        // to aPage.getDataProvider().
        aRuntimeFeatureTree.clear();
        aRuntimeFeatureTree.getWithFeatureAndData(Feature.MUTATIONKEEPER, aPage, Nulls.nullDataProvider);
    }

    @Override
    public PageInternal putPage(String aKey, PageInternal aValue, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree) {

        PageDataProvider dataProvider = aValue.getDataProvider();
        // Immutable providers are used as they are; mutable ones go through convertToMapProvider
        // first. A null provider is passed on unchanged and ends up as the keeper's provider.
        if (dataProvider != null && !dataProvider.isImmutable()){
            dataProvider = MutationKeeperUtils.convertToMapProvider(dataProvider);
        }
        PageInternal page = createPageWithProvider(aKey, aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree, dataProvider);
        // This must follow createPageWithProvider, which clears the runtime tree; run earlier,
        // whatever mimic applies for MUTATIONKEEPER from aValue would be wiped.
        page.getRuntimeTree().mimic(Feature.MUTATIONKEEPER, aValue);
        return page;
    }

    @Override
    public PageInternal createPage(String aKey, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree) {
        // A new page starts from the default page provider, not from anything under aKey in the
        // base page.
        return createPageWithProvider(aKey, aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree, Values.acquireDefaultPageDataProvider());
    }

    private PageInternal createPageWithProvider(String aKey, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree, PageDataProvider dataProvider) {
        // The page object sits on the null provider; its real content provider lives only in the
        // MUTATIONKEEPER data attached below.
        PageInternal page = new PageImpl(
                        (PageDataProvider) Nulls.nullDataProvider,
                        aDesigntimeFeatureTree,
                        aRuntimeFeatureTree,
                        aPage.getFeatureFactory(), new AncestorLinkInfo(aKey, aPage));
        aRuntimeFeatureTree.clear();
        page.setRuntimeTree(aRuntimeFeatureTree.getWithFeatureAndData(Feature.MUTATIONKEEPER, page, dataProvider));
        return page;
    }

    @Override
    public void putAll(PageInternal aValue, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree) {
        // First the source page's provider is merged into this page's runtime tree: into its
        // keeper and children if it has any, otherwise into a single merged provider.
        putAllSourceProvider(Feature.MUTATIONKEEPER, aRuntimeFeatureTree, aPage, aValue.getDataProvider());
        // Runtime mutations recorded on the source page are merged only when it carries a keeper.
        // The merge goes into aPage.getRuntimeTree(), not into the aRuntimeFeatureTree argument.
        if(aValue.hasFeature(Feature.MUTATIONKEEPER)) {
            aValue.getRuntimeTree().accept(new MergeRuntimeTreeVisitor(aPage, aPage.getRuntimeTree()));
        }
    }

    @Override
    public void remove(String aKey, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree) {
        FeatureDataImpl.MutationKeeper mutationKeeper = (FeatureDataImpl.MutationKeeper) aRuntimeFeatureTree.getNodeInfo().getFeatureData((Feature.MUTATIONKEEPER));
        // Once this node has a keeper, every remove is recorded as a deletion. Without one, a
        // deletion is recorded only for keys the base provider holds, so removing an absent key
        // from an unchanged page does nothing.
        if (mutationKeeper != null){
            createNodeToMarkDeletion(aKey, aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree);
        } else if(aPage.getDataProvider() != null && aPage.getDataProvider().containsKey(aKey)){
            createNodeToMarkDeletion(aKey, aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree);
        }
    }

    @Override
    public int size(PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree) {
        FeatureDataImpl.MutationKeeper<DataProvider> mutationKeeper = (FeatureDataImpl.MutationKeeper) aRuntimeFeatureTree.getNodeInfo().getFeatureData((Feature.MUTATIONKEEPER));
        // The keeper's provider is the base when present, and the page's own provider otherwise. A
        // null base means the count comes only from runtime children.
        PageDataProvider provider = mutationKeeper != null ? (PageDataProvider) mutationKeeper.getDataProvider() : aPage.getDataProvider() ;
        MutationKeeperUtils.IntHolder intHolder = new MutationKeeperUtils.IntHolder();
        Iterator<Map.Entry<Object, FeatureDataTree>> it =  aRuntimeFeatureTree.iterator();
        
        // Adjust the provider's size by the children deleted from or added to it at runtime
        while(it.hasNext()){
            
            // Example: base keys a, b, c (size 3). A deleted runtime child a gives -1; a live
            // child d not in the base gives +1; a live child b already in the base and a deleted
            // child e not in the base change nothing. The result is 3 - 1 + 1 = 3.
            Map.Entry<Object, FeatureDataTree> currEntry = it.next();
            FeatureDataImpl.MutationKeeper<DataProvider> childProvider = (FeatureDataImpl.MutationKeeper) currEntry.getValue().getNodeInfo().getFeatureData(Feature.MUTATIONKEEPER);
            // Runtime children with no keeper record no add or delete, so they don't affect the
            // count.
            if(childProvider == null){
              continue;  
            }
            if(childProvider.isDeleted()) {
                // A deletion only lowers the count when the deleted key existed in the base;
                // deleting a key added and removed at runtime nets zero.
                if (provider != null && provider.containsKey((String) currEntry.getKey())) {
                    intHolder.decrement();
                }
                continue;
            }
            // A live keeper on a key the base already counts is an update, not an addition.
            if(provider != null && provider.containsKey((String) currEntry.getKey())) {
                continue;
            }
            intHolder.increment();
        }
        return (provider != null ? provider.size() + intHolder.size() : intHolder.size());
    }

    @Override
    public boolean isEmpty(PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree) {
        // Goes through the full size calculation, so a base provider whose keys are all deleted at
        // runtime reads as empty.
        return size(aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree) == 0;
    }

    @Override
    public boolean containsKey(String aKey, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree) {
        FeatureDataImpl.MutationKeeper<PageDataProvider> mutationKeeper = (FeatureDataImpl.MutationKeeper) aRuntimeFeatureTree.getNodeInfo().getFeatureData((Feature.MUTATIONKEEPER));
        // With a keeper present, the answer comes only from that keeper's deleted flag; aKey is
        // used only when the call passes to the next feature.
        if(mutationKeeper != null) {
            return !mutationKeeper.isDeleted();
        }
        return next().containsKey(aKey, aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree);
    }

    @Override
    public void accept(PropertyVisitor aVisitor, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree) {
        // The runtime keepers are first merged with the page's base provider into one provider,
        // and the visitor walks that merged view through DataProviderPropertyVisitor rather than
        // the raw base.
        MutationKeeperUtils.mergeProvidersOnRuntimeTreeWithSourceDataProvider(aRuntimeFeatureTree, aPage.getDataProvider()).
                    accept(new DataProviderPropertyVisitor(aPage, aVisitor));
    }

    @Override
    public PageDataProvider getCompositeDataProvider(PageInternal aPage, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree) {
        // Combines the runtime tree with the page's base provider; aDesigntimeTree is not used.
        return new CompositePageDataProvider(aRuntimeTree, aPage.getDataProvider());
    }
    
    @Override
    public FeatureDataTree getRuntimeMetaDataTreeForChild(String aReference, FeatureDataTree aRuntimeTree) {
        // A blank reference addresses the node itself, so the same tree is returned unchanged.
        if(StringUtils.isBlank(aReference)){
            return aRuntimeTree;
        }
        FeatureDataTree childInfo = aRuntimeTree.getChildNodeInfo(aReference);
        // A child node without its own keeper gets one derived from the parent's keeper provider,
        // so children of a mutated page are also read through the keeper path.
        if(childInfo.getNodeInfo().getFeatureData(Feature.MUTATIONKEEPER) == null){
                retrieveMutationKeeperFromParent(aReference, aRuntimeTree, childInfo);
        }
        return childInfo;
    }
    
    private FeatureDataTree putAllSourceProvider(Feature feature, FeatureDataTree featureDataTree, PageInternal page, PageDataProvider sourceProvider){
        // When the tree already has runtime children, the source is merged into the node's keeper
        // and pushed down to those children, and no single merged provider is built here.
        if(featureDataTree.hasChildren()){
             mergeToCurrentAndRuntimeTreeChildrenProviders(feature, featureDataTree, sourceProvider, page);
             return featureDataTree;
        } 
        FeatureDataImpl.MutationKeeper mutationKeeper = (FeatureDataImpl.MutationKeeper) featureDataTree.getNodeInfo().getFeatureData((Feature.MUTATIONKEEPER));
        PageDataProvider provider = null;
        if(mutationKeeper != null){
            // An existing keeper with no source provider to merge leaves the tree as it is.
            if(sourceProvider == null){
                return featureDataTree;
            }
            // Only a page-typed keeper provider is merged. For any other type provider stays null,
            // and the final call replaces the keeper's data with sourceProvider.
            if(mutationKeeper.getDataProvider().type() == ValueType.PAGE){
                provider = (PageDataProvider) mutationKeeper.getDataProvider();
                provider = MutationKeeperUtils.mergeProvides(provider, sourceProvider);
            } 
        } else {
            // With no keeper yet, the page's base provider is merged with the source so the new
            // keeper starts from both.
            provider = MutationKeeperUtils.mergeProvides(page.getDataProvider(), sourceProvider);
        }
        // feature is used only here; the other keeper lookups in this method use MUTATIONKEEPER
        // directly.
        return featureDataTree.getWithFeatureAndData(feature, page, provider != null ? provider : sourceProvider);
    }
    
    private void mergeToCurrentAndRuntimeTreeChildrenProviders(Feature feature, FeatureDataTree runtimeTree, PageDataProvider sourceDataProvider, PageInternal page){
        // A null source means nothing to merge, so no keeper is created either.
        if(sourceDataProvider == null){
            return;
        }
        // Order matters: mergeDataProviderToMutationKeeper does nothing when the node has no
        // keeper, so the keeper must be created first. The visitor then passes the source to the
        // runtime children.
        createMutationKeeperAndMergeWithDataProviderIfPresent(runtimeTree, page);
        mergeDataProviderToMutationKeeper(runtimeTree, sourceDataProvider);
        runtimeTree.accept(new MergeSourceDataProviderToRuntimeTreeVisitor(sourceDataProvider));
    }
    
    private void createMutationKeeperAndMergeWithDataProviderIfPresent (FeatureDataTree aNode, PageInternal page){
        FeatureDataImpl.MutationKeeper mutationKeeper = (FeatureDataImpl.MutationKeeper) aNode.getNodeInfo().getFeatureData((Feature.MUTATIONKEEPER));
        // Only creates a keeper. It runs when the node has none and the page has a base provider,
        // seeding the keeper with convertToMapProvider of that provider; no merge with a source
        // happens here.
        if(mutationKeeper == null && page != null && page.getDataProvider() != null){
            aNode.getWithFeatureAndData(Feature.MUTATIONKEEPER, null, MutationKeeperUtils.convertToMapProvider(page.getDataProvider()));
        }
    }
    
    private void retrieveMutationKeeperFromParent(String aReference, FeatureDataTree parent, FeatureDataTree childInfo) {
        // The child provider is looked up before the parent keeper is checked, but
        // getChildDataProvider returns null anyway when the parent has no keeper.
        DataProvider childProvider = getChildDataProvider(aReference, parent.getNodeInfo());
        FeatureDataImpl.MutationKeeper parentMutationKeeper = (FeatureDataImpl.MutationKeeper) parent.getNodeInfo().getFeatureData((Feature.MUTATIONKEEPER));
        if (parentMutationKeeper != null) {
            // The child may receive a keeper whose provider is null when the parent's provider has
            // nothing of a handled type under aReference.
            childInfo.getWithFeatureAndData(Feature.MUTATIONKEEPER, null, childProvider);
        }
    }
    
    private DataProvider getChildDataProvider(String reference, FeatureDataTree.FeatureData nodeInfo){
        FeatureDataImpl.MutationKeeper mutationKeeper = (FeatureDataImpl.MutationKeeper) nodeInfo.getFeatureData((Feature.MUTATIONKEEPER));
        DataProvider childProvider = null;
        if (mutationKeeper != null && mutationKeeper.getDataProvider() != null) {
            PageDataProvider pageDataProvider = (PageDataProvider)mutationKeeper.getDataProvider();
            // The child's type in the parent's keeper provider picks which getter to use; any type
            // not listed leaves the result null.
            ValueType childType = pageDataProvider.getChildType(reference);
            switch (childType) {
                case PAGE:
                    childProvider = pageDataProvider.getPage(reference);
                    break;
                case SCALAR:
                    childProvider = pageDataProvider.getScalar(reference);
                    break;
                case PAGELIST:
                    childProvider = pageDataProvider.getPageList(reference);
                    break;
                case SCALARLIST:
                    childProvider = pageDataProvider.getScalarList(reference);
                    break;
                default:
                    break;
            }
        }
        return childProvider;
    }

    private void mergeDataProviderToMutationKeeper(FeatureDataTree aNode, PageDataProvider provider) {
        FeatureDataImpl.MutationKeeper mutationKeeper = (FeatureDataImpl.MutationKeeper) aNode.getNodeInfo().getFeatureData((Feature.MUTATIONKEEPER));
        if(provider == null){
            return;
        }
        if(mutationKeeper != null) {
            // A deleted keeper starts again from an empty default provider, so content that was
            // deleted is not revived by the merge; a live keeper merges into its current provider.
            PageDataProvider mergedProvider = mutationKeeper.isDeleted()?
                            Values.acquireDefaultPageDataProvider() : (PageDataProvider)mutationKeeper.getDataProvider();
            mergedProvider = MutationKeeperUtils.mergeProvides(mergedProvider, provider);
            // The merged provider replaces the keeper data on the node; nodes without a keeper are
            // left untouched.
            aNode.getWithFeatureAndData(Feature.MUTATIONKEEPER, null, mergedProvider);
        }
    }
    
    private void createNodeToMarkDeletion(String aKey, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree) {
        // The deletion marker is always owned by a placeholder scalar on the null provider,
        // whatever type the removed child had.
        ScalarInternal scalar = new ScalarImpl<>((ScalarDataProvider) Nulls.nullDataProvider, aDesigntimeFeatureTree, aRuntimeFeatureTree,
                        aPage.getFeatureFactory(), new AncestorLinkInfo(aKey, aPage));
        FeatureDataTree newFeatureTree = aRuntimeFeatureTree.getWithFeatureAndData(Feature.MUTATIONKEEPER, scalar, Nulls.nullDataProvider);
        FeatureDataImpl.MutationKeeper mutationKeeper = (FeatureDataImpl.MutationKeeper)newFeatureTree.getNodeInfo().getFeatureData(Feature.MUTATIONKEEPER);
        // The keeper just attached is flagged as deleted on the new node, which getScalar,
        // getPage, the list getters, containsKey and size then read.
        mutationKeeper.markForDeletion(newFeatureTree);
    }
    @Override
    public boolean isIdentical(PageInternal aPage, PropertyInternal aOther, FeatureDataTree aDesignTree, FeatureDataTree aRuntimeTree) {
        boolean isPage = aOther instanceof PageInternal;
        // Only a page can match a page, so any other property type is not identical.
        if(isPage == false){
            return false;
        }
        
        // Matching keepers settle the comparison at once without asking the next feature.
        if(MutationKeeperUtils.areMutationKeepersIdentical(aPage, aDesignTree, aRuntimeTree, aOther)){
            return true;
        }
        // When keepers differ, MutationKeeperUtils decides whether the next feature should
        // compare; if not, the pages are reported as not identical.
        if(MutationKeeperUtils.isCallNextFeatureForIdenticalCheck(aPage, aDesignTree, aRuntimeTree, aOther)){
            return next().isIdentical(aPage, aOther, aDesignTree, aRuntimeTree);
        }
        return false;
        
    }
}
