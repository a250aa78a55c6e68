/*
 * Rejects each of the five list mutations it overrides (both add forms, addAll, remove and clear)
 * by throwing a ReadOnlyException, so a list wrapped by this feature cannot be changed through the
 * chain. None of these overrides touches the list, its data provider or the feature trees before
 * throwing.
 */
package com.lanritec.platform.clipboard.property.feature.list.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ReadOnlyException;
import com.lanritec.platform.clipboard.property.Property;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.feature.ListFeature;
import com.lanritec.platform.clipboard.property.feature.page.internal.PageReadOnlyFeature;
import com.lanritec.platform.clipboard.property.internal.ListInternal;

/**
 * Handles all mutation methods of the ListInternal interface
 *
 * @param <T> Property to decorate
 */
public class ListReadOnlyFeature<T extends Property> extends AbstractListFeature<T> {

    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * aNext is the following feature in the chain and is handed to the base class unchanged.
     */
    public ListReadOnlyFeature(ListFeature<T> aNext) {
        super(aNext);
    }

    public void add(T aValue, ListInternal<T> aList, FeatureDataTree aListDesigntimeTree, FeatureDataTree aListRuntimeTree) {
        // The exception carries the reference from PageReadOnlyFeature.getReference, called with
        // null and the list, so callers see which list refused the change.
        throw new ReadOnlyException(PageReadOnlyFeature.getReference(null, aList));
    }

    public void add(int aIndex, T aValue, ListInternal<T> aList, FeatureDataTree aListDesigntimeTree, FeatureDataTree aListRuntimeTree) {
        // The exception is thrown before any index check, so an index out of range still yields
        // ReadOnlyException rather than an index error.
        throw new ReadOnlyException(PageReadOnlyFeature.getReference(null, aList));
    }

    public void addAll(ListInternal<T> aValue, ListInternal<T> aList, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeFeatureTree) {
        throw new ReadOnlyException(PageReadOnlyFeature.getReference(null, aList));
    }

    /**
     * No value is ever returned; the declared return type only satisfies the feature interface.
     */
    public T remove(int aIndex, ListInternal<T> aList, FeatureDataTree aListDesigntimeTree, FeatureDataTree aListRuntimeTree) {
        throw new ReadOnlyException(PageReadOnlyFeature.getReference(null, aList));
    }

    public void clear(ListInternal<T> aList, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeFeatureTree) {
        throw new ReadOnlyException(PageReadOnlyFeature.getReference(null, aList));
    }
}
