/*
 * Carries out list operations by handing each one to the list's data provider, with elements
 * turned into their own data providers through a cast to UsesDataProvider. Subclasses supply get
 * and newElement. set and remove call get before they change the provider, so the element they
 * return is the one that was at the index. Only remove and clear touch the runtime tree, and the
 * designtime tree is only passed on. getFeature supports no extra features and always throws.
 */
package com.lanritec.platform.clipboard.property.feature.basic.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.dataproviders.internal.UsesDataProvider;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.UnsupportedFeatureException;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.RuntimeTreePopulator;
import com.lanritec.platform.clipboard.property.Property;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.feature.ListFeature;
import com.lanritec.platform.clipboard.property.internal.ListImpl;
import com.lanritec.platform.clipboard.property.internal.ListInternal;
import com.lanritec.platform.clipboard.utils.internal.ReduxUtils;

public abstract class AbstractListBasicFeature<T extends Property> implements ListFeature<T> {

	@SuppressWarnings("unused")
	private static final String VERSION = ModuleVersion.register("$Id:$");

	public AbstractListBasicFeature() {
		super();
	}

	@Override
	public void add(T aValue, ListInternal<T> aList, FeatureDataTree aListDesigntimeTree,
			FeatureDataTree aListRuntimeTree) {
 		// The element must implement UsesDataProvider or the cast throws ClassCastException; its
 		// provider is appended as is, without the copy that addAll makes.
 		aList
				.getDataProvider()
				.add(((UsesDataProvider)aValue).getDataProvider());
	}

	@SuppressWarnings("unchecked")
	@Override
	public void add(int aIndex, T aValue, ListInternal<T> aList, FeatureDataTree aListDesigntimeTree,
			FeatureDataTree aListRuntimeTree) {
		// Same cast rule as the one-argument add; the index goes straight to the provider, so its
		// range checks decide what an index past the end does.
		aList
				.getDataProvider()
				.add(aIndex, ((UsesDataProvider)aValue).getDataProvider());

	}

	@SuppressWarnings("unchecked")
	@Override
	public T set(int aIndex, T aValue, ListInternal<T> aList, FeatureDataTree aListDesigntimeTree,
			FeatureDataTree aListRuntimeTree) {
		// Read before the provider slot is replaced, so the returned element wraps the provider
		// that is being swapped out.
		T old = get(aIndex, aList, aListDesigntimeTree, aListRuntimeTree);
		aList
				.getDataProvider()
				.set(aIndex, ((UsesDataProvider)aValue).getDataProvider());
		return old;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean contains(T aValue, ListInternal<T> aList, FeatureDataTree aListDesigntimeTree,
			FeatureDataTree aListRuntimeTree) {
		// Membership is decided by the list provider's contains on the element's provider, not by
		// comparing the wrapper objects.
		return aList
				.getDataProvider()
 				.contains(((UsesDataProvider)aValue).getDataProvider());
	}

	@Override
	public T remove(int aIndex, ListInternal<T> aList, FeatureDataTree aListDesigntimeTree,
			FeatureDataTree aListRuntimeTree) {
		// The runtime tree entry for the index is dropped only when the tree has children, and
		// this happens before the element is read and removed from the provider.
		if (aListRuntimeTree.hasChildren()) {
			new RuntimeTreePopulator().deleteListElementIndex(aListRuntimeTree, aIndex);
		}
		// Must run before the provider removal; afterwards the index would point at the following
		// element.
		T ret = get(aIndex, aList, aListDesigntimeTree, aListRuntimeTree);
		aList
				.getDataProvider()
				.remove(aIndex);
		return ret;
	}

	@Override
	public void clear(ListInternal<T> aList, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree) {
		aList
				.getDataProvider()
				.clear();
		// Clearing also empties the list's runtime tree, while the designtime tree is left
		// unchanged.
		aRuntimeTree.clear();
	}

	@Override
	public boolean isEmpty(ListInternal<T> aList, FeatureDataTree aListDesigntimeTree,
			FeatureDataTree aListRuntimeTree) {
		return aList
				.getDataProvider()
				.isEmpty();
	}

	@Override
	public int size(ListInternal<T> aList, FeatureDataTree aListDesigntimeTree, FeatureDataTree aListRuntimeTree) {
		return aList
				.getDataProvider()
				.size();
	}

	@Override
	public void addAll(ListInternal<T> aValue, ListInternal<T> aList, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree) {
		// Appends a copy of the source list's provider, unlike add, which stores the element's
		// provider itself.
		aList
				.getDataProvider()
				.addAll(aValue.getDataProvider().copy());
	}

	@Override
	public <P> P getFeature(Feature aFeature, ListInternal<T> aList) throws UnsupportedFeatureException {
		// The reference passed to the exception is the list's absolute reference, built from an
		// empty prefix.
		throw new UnsupportedFeatureException(aFeature, ReduxUtils.getAbsoluteReference("", aList));
	}

	@Override
	public ListInternal<T> copy(ListInternal<T> aList, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree) {
		// The new list gets a copied provider and a copied runtime tree but shares the designtime
		// tree; the final constructor argument is null.
		return new ListImpl<T>(aList.getDataProvider().copy(), aDesigntimeTree, aRuntimeTree.copy(), aList.getFeatureFactory(), null);
	}

}
