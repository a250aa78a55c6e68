/*
 * Specialises list handling for page elements. On add and set it does not store the caller's page
 * provider: it gets a provider from Values.acquirePageDataProvider based on the caller's one and
 * places that in the list. It then wraps this provider in a PageImpl that uses the element's own
 * nodes from both trees, and copies the caller's content in with putAll. get and newElement wrap
 * providers in new PageImpl objects without changing the list.
 */
package com.lanritec.platform.clipboard.property.feature.basic.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.factories.internal.Values;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.internal.ListInternal;
import com.lanritec.platform.clipboard.property.internal.PageImpl;
import com.lanritec.platform.clipboard.property.internal.PageInternal;

public class PageListBasicFeature extends AbstractListBasicFeature<PageInternal> {

	@SuppressWarnings("unused")
	private static final String VERSION = ModuleVersion.register("$Id:$");

	public PageListBasicFeature() {
		super();
	}

	@Override
	public PageInternal get(int aIndex, ListInternal<PageInternal> aList, FeatureDataTree aDesigntimeFeatureTree,
			FeatureDataTree aRuntimeFeatureTree) {
		// Each call builds a new wrapper around the provider at the index, using the list's trees
		// as given instead of per-element node info; the cast requires a PageDataProvider at that
		// slot.
		return new PageImpl((PageDataProvider) aList.getDataProvider().get(aIndex), aDesigntimeFeatureTree,
				aRuntimeFeatureTree, aList.getFeatureFactory(), null);
	}

	@Override
	public void add(PageInternal aValue, ListInternal<PageInternal> aList, FeatureDataTree aListDesigntimeTree,
			FeatureDataTree aListRuntimeTree) {
		// The provider is inserted before putAll, so the content copied below goes into the
		// provider the list already holds.
		PageDataProvider provider = Values.acquirePageDataProvider(aValue.getDataProvider());
		aList.getDataProvider().add(provider);
		// size() - 1 is the slot just appended: a list of 3 becomes 4, so node info for index 3 is
		// used.
		PageInternal page = new PageImpl(provider,
				aListDesigntimeTree.getElementNodeInfo(aList.getDataProvider().size() - 1),
				aListRuntimeTree.getElementNodeInfo(aList.getDataProvider().size() - 1), aList.getFeatureFactory(),
				null);
		// Copies the caller's page content into the new page, filling both the stored provider and
		// its tree nodes.
		page.putAll(aValue);
	}

	@Override
	public void add(int aIndex, PageInternal aValue, ListInternal<PageInternal> aList,
			FeatureDataTree aListDesigntimeTree, FeatureDataTree aListRuntimeTree) {
		PageDataProvider provider = Values.acquirePageDataProvider(aValue.getDataProvider());
		aList.getDataProvider().add(aIndex, provider);
		// The node info is fetched after the insert, so the shifted-in element gets the nodes for
		// aIndex.
		PageInternal page = new PageImpl(provider, aListDesigntimeTree.getElementNodeInfo(aIndex),
				aListRuntimeTree.getElementNodeInfo(aIndex), aList.getFeatureFactory(), null);
		page.putAll(aValue);
	}

	@Override
	public PageInternal set(int aIndex, PageInternal aValue, ListInternal<PageInternal> aList,
			FeatureDataTree aListDesigntimeTree, FeatureDataTree aListRuntimeTree) {
		@SuppressWarnings("unchecked")
		PageDataProvider provider = Values.acquirePageDataProvider(aValue.getDataProvider());
		// Fetched before set so the returned page wraps the provider being replaced.
		PageInternal prevPage = get(aIndex, aList, aListDesigntimeTree, aListRuntimeTree);
		aList.getDataProvider().set(aIndex, provider);

		PageInternal page = new PageImpl(provider, aListDesigntimeTree.getElementNodeInfo(aIndex),
				aListRuntimeTree.getElementNodeInfo(aIndex), aList.getFeatureFactory(), null);
		page.putAll(aValue);
		return prevPage;
	}

	@Override
	public PageInternal newElement(ListInternal<PageInternal> tList, FeatureDataTree mDesignTree,
			FeatureDataTree mRuntimeTree) {
		// Builds a page over a default provider; it is not inserted into the list, so the caller
		// must add it.
		return new PageImpl(Values.acquireDefaultPageDataProvider(), mDesignTree, mRuntimeTree,
				tList.getFeatureFactory(), null);
	}

}
