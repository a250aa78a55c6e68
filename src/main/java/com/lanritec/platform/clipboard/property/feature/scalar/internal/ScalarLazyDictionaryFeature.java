/*
 * Reacts to scalar writes that may change the parent's dictionary features. setValue first passes
 * the value down the feature chain. Then, when the scalar is linked to its ancestor under the name
 * "pxObjClass" and holds a non-blank string, the parent's LAZY_DICTIONARY feature is replaced by a
 * design-time DICTIONARY feature.
 */
package com.lanritec.platform.clipboard.property.feature.scalar.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.internal.AncestorLinkInfo;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.feature.ScalarFeature;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;
import com.lanritec.platform.clipboard.property.internal.ScalarInternal;

public class ScalarLazyDictionaryFeature<T> extends AbstractScalarFeature<T>
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	public ScalarLazyDictionaryFeature(final ScalarFeature<T> nextFeature)
	{
		super(nextFeature);
	}

	@Override
	public T setValue(final T aValue, final ScalarInternal<T> aScalar, final FeatureDataTree aDesigntimeTree, final FeatureDataTree aRuntimeTree)
	{
		// The write goes through the rest of the chain first, so the parent's features change only
		// if that call returns normally.
		final T ret = next().setValue(aValue, aScalar, aDesigntimeTree, aRuntimeTree);

		final AncestorLinkInfo info = aScalar.getAncestorLinkInfo();
		if ((info != null) && "pxObjClass".equals(info.getName()))
		{
			// Null values, non-String values and strings that StringUtils.isBlank rejects leave
			// the parent's features unchanged.
			if ((aValue instanceof String) && !StringUtils.isBlank((String) aValue))
			{
				// The parent is left alone when the scalar itself already carries DICTIONARY.
				if (!aScalar.hasFeature(Feature.DICTIONARY))
				{
					// The cast is unchecked: a parent of another type throws ClassCastException
					// here.
					final PropertyInternal parent = (PropertyInternal) info.getParent();

					if (parent != null)
					{
						// LAZY_DICTIONARY is removed before DICTIONARY is added as a design-time
						// feature.
						parent.removeFeatures(Feature.LAZY_DICTIONARY);
						parent.addDesignTimeFeature(Feature.DICTIONARY);
					}
				}
			}
		}

		return ret;
	}
}
