/*
 * Handles lists of scalars, taking add, set, remove, contains, clear and copy from the abstract
 * base, which store each element's provider directly. It supplies only get, which wraps the
 * provider at an index, and newElement, which creates an unattached scalar over a default
 * provider.
 */
package com.lanritec.platform.clipboard.property.feature.basic.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.dataproviders.ScalarDataProvider;
import com.lanritec.platform.clipboard.factories.internal.Values;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.internal.ListInternal;
import com.lanritec.platform.clipboard.property.internal.ScalarImpl;
import com.lanritec.platform.clipboard.property.internal.ScalarInternal;

public class ScalarListBasicFeature<T> extends AbstractListBasicFeature<ScalarInternal<T>> {

	@SuppressWarnings("unused")
	private static final String VERSION = ModuleVersion.register("$Id:$");

	public ScalarListBasicFeature() {
		super();
	}

	@Override
	public ScalarInternal<T> get(int aIndex, ListInternal<ScalarInternal<T>> aList,
			FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree) {
		// Unchecked cast: the slot must hold a ScalarDataProvider; each call returns a new wrapper
		// using the list's trees.
		return new ScalarImpl<T>((ScalarDataProvider<T>) aList.getDataProvider().get(aIndex), aDesigntimeFeatureTree,
				aRuntimeFeatureTree, aList.getFeatureFactory(), null);
	}

	@Override
	public ScalarInternal<T> newElement(ListInternal<ScalarInternal<T>> tList, FeatureDataTree mDesignTree,
			FeatureDataTree mRuntimeTree) {
		// The element is not added to the list; the caller inserts it, after which add stores its
		// provider directly.
		return new ScalarImpl<T>(Values.acquireDefaultScalarProvider(), mDesignTree, mRuntimeTree,
				tList.getFeatureFactory(), null);
	}

}
