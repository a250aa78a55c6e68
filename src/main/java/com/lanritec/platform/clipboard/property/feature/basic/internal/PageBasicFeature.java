/*
 * Implements basic page behavior by forwarding each call to the page's data provider. When a
 * provider comes back, it is wrapped in a new page, scalar or list object, bound to the trees
 * passed in and to the page's feature factory. Property getters return null when the provider
 * lookup returns null. Put methods first register an acquired provider under the key and then fill
 * a new wrapper over it from the source value. Scalar puts share one private helper, copying and
 * visiting go through visitor objects, and every feature lookup throws.
 */
package com.lanritec.platform.clipboard.property.feature.basic.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.dataproviders.ListDataProvider;
import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.dataproviders.ScalarDataProvider;
import com.lanritec.platform.clipboard.factories.internal.Nulls;
import com.lanritec.platform.clipboard.factories.internal.Values;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.UnsupportedFeatureException;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureFactory;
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
import com.lanritec.platform.clipboard.property.visitor.internal.PropertyCopyVisitor;
import com.lanritec.platform.clipboard.utils.internal.ReduxUtils;

/**
 * Page feature that works directly on the page's data provider and wraps the returned providers in
 * new property objects bound to the given trees.
 */
public class PageBasicFeature implements PageFeature {

	/**
	 * The register call runs once, when the class is initialized; the field itself is never read
	 * in this class.
	 */
	@SuppressWarnings("unused")
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * The class has no instance fields, so one instance can serve any page; all context arrives
	 * through the method parameters.
	 */
	public PageBasicFeature() {
		super();
	}

	@Override
	public <T> T getScalarValue(String aReference, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree,
			FeatureDataTree aRuntimeFeatureTree) {
		// The value is read straight from the provider without building a scalar wrapper, so
		// neither tree is consulted here.
		return aPage.getDataProvider().getScalarValue(aReference);
	}

	@Override
	public PageInternal getPage(String aReference, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree,
			FeatureDataTree aRuntimeFeatureTree) {
		PageDataProvider provider = aPage.getDataProvider().getPage(aReference);
		// A missing reference yields null rather than a wrapper around a null provider.
		return provider == null ? null : new PageImpl(provider, aDesigntimeFeatureTree, aRuntimeFeatureTree,
				aPage.getFeatureFactory(), null);
	}

	@Override
	public <T> ScalarInternal<T> getScalar(String aReference, PageInternal aPage,
			FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree) {
		// As in getPage, a reference with no provider yields null. Otherwise the scalar is bound
		// to the trees passed in, not to trees read from aPage.
		ScalarDataProvider<T> provider = aPage.getDataProvider().getScalar(aReference);
		return provider == null ? null : new ScalarImpl<T>(provider, aDesigntimeFeatureTree, aRuntimeFeatureTree,
				aPage.getFeatureFactory(), null);
	}

	@Override
	public <T> T putScalarValue(String aReference, T aValue, PageInternal aPage,
			FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree) {
		// A null source provider is passed, so the helper stores a fresh default provider under
		// the reference and aValue is then written into it.
		ScalarInternal<T> scalar = addScalarNode(aReference, aPage.getDataProvider(),
				aDesigntimeFeatureTree, aRuntimeFeatureTree, aPage.getFeatureFactory(), null);

		// Returns whatever the scalar's setValue returns, not the scalar itself.
		return scalar.setValue(aValue);
	}

	@Override
	public <T> ScalarInternal<T> putScalar(String aReference, ScalarInternal<T> aValue, PageInternal aPage,
			FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree) {
		// The provider of aValue is passed to addScalarNode, but only its value is carried over,
		// by the next line.
		ScalarInternal<T> scalar = addScalarNode(aReference, aPage.getDataProvider(),
				aDesigntimeFeatureTree, aRuntimeFeatureTree, aPage.getFeatureFactory(), aValue.getDataProvider());
		// The stored scalar is the wrapper built by the helper, not aValue itself, so callers
		// should make further edits through the returned scalar.
		scalar.setValue(aValue.getValue());
		return scalar;
	}

	@Override
	public <T> ListInternal<Scalar<T>> getScalarList(String aKey, PageInternal aPage,
			FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree) {
		ListDataProvider<ScalarDataProvider<T>> provider = aPage.getDataProvider()
				.getScalarList(aKey);
		// A key with no scalar list yields null, not an empty list; callers must check before
		// iterating.
		return provider == null ? null : new ListImpl<Scalar<T>>(provider, aDesigntimeFeatureTree,
				aRuntimeFeatureTree, aPage.getFeatureFactory(), null);
	}

	@Override
	public ListInternal<Page> getPageList(String aKey, PageInternal aPage,
			FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree) {
		ListDataProvider<PageDataProvider> provider = aPage.getDataProvider().getPageList(aKey);
		// Same null rule as getScalarList: a missing page list gives null rather than an empty
		// wrapper.
		return provider == null ? null : new ListImpl<Page>(provider, aDesigntimeFeatureTree, aRuntimeFeatureTree,
				aPage.getFeatureFactory(), null);
	}

	@Override
	public PageInternal putPage(String aKey, PageInternal aValue, PageInternal aPage,
			FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree) {
		// The acquired provider is registered under the key first, then filled by putAll, so the
		// stored page receives the copied contents.
		PageDataProvider provider = Values.acquirePageDataProvider(aValue.getDataProvider());
		aPage.getDataProvider().putPage(aKey, provider);

		// The wrapper takes the trees passed in and the parent's feature factory, not any tree or
		// factory belonging to aValue.
		PageInternal page = new PageImpl(provider, aDesigntimeFeatureTree, aRuntimeFeatureTree,
				aPage.getFeatureFactory(), null);
		// The copy fills the wrapper built over the registered provider, so the entry under aKey
		// and the returned page share one provider.
		page.putAll(aValue);
		return page;
	}

	@Override
	public <T> ListInternal<Scalar<T>> putScalarList(String aKey, ListInternal<Scalar<T>> aValue, PageInternal aPage,
			FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree) {
		@SuppressWarnings("unchecked")
		ListDataProvider<ScalarDataProvider<T>> provider = (ListDataProvider<ScalarDataProvider<T>>) Values
				.acquireScalarListDataProvider(aValue.getDataProvider());
		// The provider is registered before addAll runs. The list under aKey and the returned list
		// therefore share it, and items added later through the returned list are seen through the
		// page.
		aPage.getDataProvider().putScalarList(aKey, provider);

		ListInternal<Scalar<T>> list = new ListImpl<Scalar<T>>(provider, aDesigntimeFeatureTree,
				aRuntimeFeatureTree, aPage.getFeatureFactory(), null);
		// The new list starts from the acquired provider and is then filled from aValue.
		list.addAll(aValue);
		return list;
	}

	@Override
	public ListInternal<Page> putPageList(String aKey, ListInternal<Page> aValue, PageInternal aPage,
			FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree) {
		@SuppressWarnings("unchecked")
		ListDataProvider<PageDataProvider> provider = (ListDataProvider<PageDataProvider>) Values
				.acquirePageListDataProvider(aValue.getDataProvider());
		// Same order as putScalarList: register the acquired provider under the key, then wrap it
		// and fill it from aValue.
		aPage.getDataProvider().putPageList(aKey, provider);

		ListInternal<Page> list = new ListImpl<Page>(provider, aDesigntimeFeatureTree, aRuntimeFeatureTree,
				aPage.getFeatureFactory(), null);
		list.addAll(aValue);
		return list;
	}

	/**
	 * No clear happens before the walk, so entries already in aPage are left in place unless the
	 * visitor overwrites them.
	 */
	@Override
	public void putAll(PageInternal aValue, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree,
			FeatureDataTree aRuntimeFeatureTree) {
		// Copying runs by letting the source page accept a visitor that writes into aPage.
		aValue.accept(new PropertyCopyVisitor(aPage));
	}

	@Override
	public boolean containsKey(String aKey, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree,
			FeatureDataTree aRuntimeFeatureTree) {
		// Only the key is checked, so a key mapped to any kind of property counts.
		return aPage.getDataProvider().containsKey(aKey);
	}

	@Override
	public boolean contains(PropertyInternal aValue, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree,
			FeatureDataTree aRuntimeFeatureTree) {
		// Membership is tested by provider, not by wrapper. aValue matches when the page's
		// provider reports it holds aValue's provider, and how that comparison is made is up to
		// the provider.
		return aPage.getDataProvider().contains(aValue.getDataProvider());
	}

	@Override
	public PageInternal copy(PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree,
			FeatureDataTree aRuntimeFeatureTree) {
		// Both the data provider and the runtime tree are copied, while the design-time tree is
		// passed on unchanged. The copy therefore shares design-time data with the source but gets
		// its own runtime state.
		return new PageImpl(aPage.getDataProvider().copy(), aDesigntimeFeatureTree, aRuntimeFeatureTree.copy(),
				aPage.getFeatureFactory(), null);
	}

	@Override
	public int size(PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree) {
		// The count comes from the provider alone, so it covers scalars, pages and lists together.
		return aPage.getDataProvider().size();
	}

	private <T> ScalarInternal<T> addScalarNode(String aReference, PageDataProvider aPageProvider,
			FeatureDataTree aDesignData, FeatureDataTree aRuntimeData, FeatureFactory aFeatureFactory,
			ScalarDataProvider<T> aProvider) {
		// The helper never returns null: if the page reports no scalar after the put, the shared
		// null data provider is wrapped instead, so callers can call setValue without a check.
		ScalarDataProvider<T> provider = Values.acquireDefaultScalarProvider();
		aPageProvider.putScalar(aReference, provider);

		/*
		 * Read back the provider actually registered under the reference,
		 * falling back to the null provider if none is returned.
		 */
		ScalarDataProvider<T> slrProvider = aPageProvider.getScalar(aReference);
		// A fresh default provider is stored, then the registered one is read back, because the
		// page provider may hold a different one than was passed in.
		return new ScalarImpl<T>(slrProvider == null ? (ScalarDataProvider) Nulls.nullDataProvider : slrProvider,
				aDesignData, aRuntimeData, aFeatureFactory, null);
	}

	@Override
	public void clear(PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree) {
		// Only the data and the runtime tree are cleared; the design-time tree stays as it was.
		aPage.getDataProvider().clear();
		// Runtime tree state is cleared with the data.
		aRuntimeFeatureTree.clear();
	}

	@Override
	public boolean isEmpty(PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree,
			FeatureDataTree aRuntimeFeatureTree) {
		// Answered by the provider alone; the trees play no part.
		return aPage.getDataProvider().isEmpty();
	}

	@Override
	public void remove(String aKey, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree,
			FeatureDataTree aRuntimeFeatureTree) {
		// The runtime tree is not changed on key removal.
		aPage.getDataProvider().remove(aKey); 
	}

	@Override
	public void accept(PropertyVisitor aVisitor, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree,
			FeatureDataTree aRuntimeFeatureTree) {
		// The provider is walked rather than the page, and the given visitor is wrapped together
		// with aPage before it is handed to the provider.
		aPage.getDataProvider().accept(new DataProviderPropertyVisitor(aPage, aVisitor));
	}

	@Override
	public <T> T getFeature(Feature aFeature, PageInternal aPage) throws UnsupportedFeatureException {
		// This implementation offers no extra features, so every request throws. The exception
		// carries the page's absolute reference, resolved from an empty relative path.
		throw new UnsupportedFeatureException(aFeature, ReduxUtils.getAbsoluteReference("", aPage));
	}

	@Override
	public <T> ListInternal<Scalar<T>> createScalarList(String aKey, PageInternal aPage,
			FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree) {
		// Unlike getScalarList, which returns null for a missing provider, creation treats a null
		// provider as an error.
		ListDataProvider<ScalarDataProvider<T>> provider = aPage.getDataProvider()
				.createScalarListProvider(aKey);
		
		// A null provider means the data provider broke its contract, so this fails fast instead
		// of building a list around null.
		if(provider == null){
			// The provider's class name goes into the message to point at the implementation that
			// returned null.
			String dataProviderClassName = aPage.getDataProvider().getClass().getName();
			throw new RuntimeException("The DataProvider for this PageInternal returned null on the invocation of createScalarListProvider(). " +
										"Please ensure that the data provider '" + dataProviderClassName + "' correctly adheres to the contract set forth in the javadoc.");
		}
		
		return new ListImpl<Scalar<T>>(provider, aDesigntimeTree, aRuntimeTree, aPage.getFeatureFactory(), null);
	}

	@Override
	public ListInternal<Page> createPageList(String aKey, PageInternal aPage, FeatureDataTree aDesigntimeTree,
			FeatureDataTree aRuntimeTree) {
		// Mirrors createScalarList: the provider is asked to create a page list, and a null result
		// is rejected before any wrapper is built.
		ListDataProvider<PageDataProvider> provider = aPage.getDataProvider()
				.createPageListProvider(aKey);
		
		if(provider == null){
			String dataProviderClassName = aPage.getDataProvider().getClass().getName();
			throw new RuntimeException("The DataProvider for this PageInternal returned null on the invocation of createPageListProvider(). " +
										"Please ensure that the data provider '" + dataProviderClassName + "' correctly adheres to the contract set forth in the javadoc.");
		}
		
		return new ListImpl<Page>(provider, aDesigntimeTree, aRuntimeTree, aPage.getFeatureFactory(), null);
	}

	@Override
	public PageInternal createPage(String aKey, PageInternal parentPage, FeatureDataTree mDesignTree,
			FeatureDataTree mRuntimeTree) {
		// Unlike the list creators, no null check is made here.
		PageDataProvider provider = parentPage.getDataProvider().createPageProvider(aKey);
		// The provider from createPageProvider reaches PageImpl unchanged, even when it is null,
		// together with the parent's feature factory.
		return new PageImpl(provider, mDesignTree, mRuntimeTree, parentPage.getFeatureFactory(), null);

	}
}
