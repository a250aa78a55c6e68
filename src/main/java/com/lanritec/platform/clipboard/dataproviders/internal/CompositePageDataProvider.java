/*
 * Presents a read-only page that lays changes recorded in a runtime feature tree over a source
 * page provider. For each key, the child node of the tree may carry a mutation keeper under the
 * MUTATIONKEEPER feature. If there is none, scalar and type lookups fall through to the source. A
 * keeper marked deleted hides the key, and any other keeper's provider replaces the source value.
 * Visiting and iteration work on a merged provider that MutationKeeperUtils builds from both
 * inputs, and the remaining page API throws UnsupportedClipboardOperationException.
 */
package com.lanritec.platform.clipboard.dataproviders.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.clipboard.dataproviders.DataProvider;
import com.lanritec.platform.clipboard.dataproviders.ListDataProvider;
import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.dataproviders.ScalarDataProvider;
import com.lanritec.platform.clipboard.dataproviders.visitor.DataProviderVisitor;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.UnsupportedClipboardOperationException;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureDataImpl;
import com.lanritec.platform.clipboard.functions.ComputeDataProviderFunction;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.types.ValueType;
import com.lanritec.platform.clipboard.utils.internal.MutationKeeperFeatureUtils.MutationKeeperUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

public class CompositePageDataProvider implements PageDataProvider
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Tree whose child nodes may hold per-key mutation keepers; it is consulted first on every
     * keyed read.
     */
    private FeatureDataTree runtimeTree;

    /**
     * Source page used for any key whose tree node has no mutation keeper; both fields are set
     * only in the constructor.
     */
    private PageDataProvider dataProvider;

    public CompositePageDataProvider(FeatureDataTree runtimeTree, PageDataProvider dataProvider)
    {
        this.runtimeTree = runtimeTree;

        this.dataProvider = dataProvider;
    }

    @Override
    public ValueType type()
    {
        return ValueType.PAGE;
    }

    @Override
    public <T> ScalarDataProvider<T> getScalar(String aKey)
    {
        StringUtils.requireNonBlank(aKey);

        // The tree node is looked up by the same key as the source, so the overlay and the source
        // must share key names.
        FeatureDataTree childInfo = runtimeTree.getChildNodeInfo(aKey);

        @SuppressWarnings("unchecked") FeatureDataImpl.MutationKeeper<ScalarDataProvider<T>> mutationKeeper = (FeatureDataImpl.MutationKeeper<ScalarDataProvider<T>>) childInfo.getNodeInfo()
                .getFeatureData(Feature.MUTATIONKEEPER);

        // Without a keeper the key was never changed at runtime, so the source answers; e.g. an
        // untouched key returns exactly what the source's getScalar would.
        if (Objects.isNull(mutationKeeper))
        {
            return dataProvider.getScalar(aKey);
        }

        // A deleted keeper returns null instead of falling through, so a removal recorded at
        // runtime hides a value still present in the source.
        if (mutationKeeper.isDeleted())
        {
            return null;
        }

        // The keeper's provider wins over the source even when the source has a value for the same
        // key.
        return mutationKeeper.getDataProvider();
    }

    @Override
    public <T> T getScalarValue(String aKey)
    {
        StringUtils.requireNonBlank(aKey);

        ScalarDataProvider<T> scalar = getScalar(aKey);

        // getScalar yields null both for a deleted key and when the source has no scalar, and in
        // either case the value is null rather than a NullPointerException.
        return scalar == null ? null : scalar.getValue();
    }

    @Override
    public ValueType getChildType(String aKey)
    {
        StringUtils.requireNonBlank(aKey);

        // The lookup mirrors getScalar, but the keeper is read as a plain DataProvider so that
        // pages and lists recorded at runtime also report their type.
        FeatureDataTree childInfo = runtimeTree.getChildNodeInfo(aKey);

        @SuppressWarnings("unchecked") FeatureDataImpl.MutationKeeper<DataProvider> mutationKeeper = (FeatureDataImpl.MutationKeeper<DataProvider>) childInfo.getNodeInfo()
                .getFeatureData(Feature.MUTATIONKEEPER);

        if (Objects.isNull(mutationKeeper))
        {
            return dataProvider.getChildType(aKey);
        }

        if (mutationKeeper.isDeleted())
        {
            // A deleted key reports UNKNOWN even if the source still holds it with a concrete
            // type.
            return ValueType.UNKNOWN;
        }

        // The type comes from the replacing provider, so a key changed from a scalar to a page
        // reports PAGE here.
        return mutationKeeper.getDataProvider().type();
    }

    @Override
    public void accept(DataProviderVisitor aVisitor)
    {
        // The merge is rebuilt on every call and not cached, so each visit reflects the mutations
        // in the tree at that moment, at the cost of redoing the merge each time.
        MutationKeeperUtils.mergeProvidersOnRuntimeTreeWithSourceDataProvider(runtimeTree, dataProvider).accept(aVisitor);
    }

    @Override
    public void accept(String aKey, DataProviderVisitor aVisitor)
    {
        // aKey names this page itself, so the same merged provider as in accept(aVisitor) is visited
        // under that name.
        MutationKeeperUtils.mergeProvidersOnRuntimeTreeWithSourceDataProvider(runtimeTree, dataProvider).accept(aKey, aVisitor);
    }

    public Iterator<Map.Entry<String, DataProvider>> iterator()
    {
        // The cast relies on the merge result being a MapProvider; any other result fails with
        // ClassCastException before iteration starts.
        return ((MapProvider) MutationKeeperUtils.mergeProvidersOnRuntimeTreeWithSourceDataProvider(runtimeTree, dataProvider)).iterator();
    }


    @Override
    public PageDataProvider copy()
    {
        // Copying is refused, like every write, size and membership query below, so callers can
        // only read through getScalar, getScalarValue, getChildType, accept and iterator.
        throw new UnsupportedClipboardOperationException("This data provider doesn't support copy() API.");
    }

    @Override
    public void clear()
    {
        throw new UnsupportedClipboardOperationException("This data provider doesn't support clear() API.");
    }

    @Override
    public boolean isEmpty()
    {
        // isEmpty and size throw rather than being computed, even though iterating the merged
        // provider would give the entries.
        throw new UnsupportedClipboardOperationException("This data provider doesn't support isEmpty() API.");
    }

    @Override
    public int size()
    {
        throw new UnsupportedClipboardOperationException("This data provider doesn't support size() API.");
    }

    @Override
    public void accept(int aIndex, DataProviderVisitor aVisitor)
    {
        // Indexed visiting does not apply to a page, so only the keyless and keyed accept
        // overloads are served.
        throw new UnsupportedClipboardOperationException("This data provider doesn't support accept() API.");
    }

    @Override
    public PageDataProvider getPage(String aKey)
    {
        // Nested pages and lists cannot be fetched by key; to reach them, callers visit or iterate
        // the merged provider.
        throw new UnsupportedClipboardOperationException("This data provider doesn't support getPage() API.");
    }

    @Override
    public <T> ListDataProvider<ScalarDataProvider<T>> getScalarList(String aKey)
    {
        throw new UnsupportedClipboardOperationException("This data provider doesn't support getScalarList() API.");
    }

    @Override
    public ListDataProvider<PageDataProvider> getPageList(String aKey)
    {
        throw new UnsupportedClipboardOperationException("This data provider doesn't support getPageList() API.");
    }

    @Override
    public boolean containsKey(String aKey)
    {
        throw new UnsupportedClipboardOperationException("This data provider doesn't support containsKey() API.");
    }

    @Override
    public DataProvider remove(String aKey)
    {
        // Removal is refused here; deletions reach this view only as deleted keepers in the
        // runtime tree.
        throw new UnsupportedClipboardOperationException("This data provider doesn't support remove() API.");
    }

    @Override
    public PageDataProvider putPage(String aKey, PageDataProvider aValue)
    {
        throw new UnsupportedClipboardOperationException("This data provider doesn't support putPage() API.");
    }

    @Override
    public <T> ScalarDataProvider<T> putScalar(String aKey, ScalarDataProvider<T> aValue)
    {
        throw new UnsupportedClipboardOperationException("This data provider doesn't support putScalar() API.");
    }

    @Override
    public <T> T putScalarValue(String aKey, T aValue)
    {
        throw new UnsupportedClipboardOperationException("This data provider doesn't support putScalarValue() API.");
    }

    @Override
    public <T> ListDataProvider<ScalarDataProvider<T>> putScalarList(String aKey, ListDataProvider<ScalarDataProvider<T>> aValue)
    {
        throw new UnsupportedClipboardOperationException("This data provider doesn't support putScalarList() API.");
    }

    @Override
    public ListDataProvider<PageDataProvider> putPageList(String aKey, ListDataProvider<PageDataProvider> aValue)
    {
        throw new UnsupportedClipboardOperationException("This data provider doesn't support putPageList() API.");
    }

    @Override
    public void putAll(PageDataProvider aValue)
    {
        throw new UnsupportedClipboardOperationException("This data provider doesn't support putAll() API.");
    }

    @Override
    public boolean contains(DataProvider aValue)
    {
        throw new UnsupportedClipboardOperationException("This data provider doesn't support contains() API.");
    }

    @Override
    public <T> ListDataProvider<ScalarDataProvider<T>> createScalarListProvider(String aKey)
    {
        throw new UnsupportedClipboardOperationException("This data provider doesn't support createScalarListProvider() API.");
    }

    @Override
    public ListDataProvider<PageDataProvider> createPageListProvider(String aKey)
    {
        throw new UnsupportedClipboardOperationException("This data provider doesn't support createPageListProvider() API.");
    }

    @Override
    public PageDataProvider createPageProvider(String aKey)
    {
        throw new UnsupportedClipboardOperationException("This data provider doesn't support createPageProvider() API.");
    }

    @Override
    public <P extends PageDataProvider, R extends DataProvider> R computeIfAbsent(String aKey, ComputeDataProviderFunction<P, R, String> aComputeFunction)
    {
        // computeIfAbsent also throws, so no provider is ever created through this view.
        throw new UnsupportedClipboardOperationException("This data provider doesn't support computeIfAbsent() API.");
    }
}
