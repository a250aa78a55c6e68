/*
 * Creates change-tracking features for scalars, pages and lists. Each feature is given the
 * property it tracks and the one reference resolver supplied at construction, a function from a
 * string reference to an optional internal property. The resolver is the only state, and every
 * call builds a new feature.
 */
package com.lanritec.platform.clipboard.factories.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.feature.changetracking.ListChangeTrackingFeature;
import com.lanritec.platform.clipboard.feature.changetracking.ListChangeTrackingFeatureImpl;
import com.lanritec.platform.clipboard.feature.changetracking.PageChangeTrackingFeature;
import com.lanritec.platform.clipboard.feature.changetracking.PageChangeTrackingFeatureImpl;
import com.lanritec.platform.clipboard.feature.changetracking.ScalarChangeTrackingFeature;
import com.lanritec.platform.clipboard.feature.changetracking.ScalarChangeTrackingFeatureImpl;
import com.lanritec.platform.clipboard.property.internal.ListInternal;
import com.lanritec.platform.clipboard.property.internal.PageInternal;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;
import com.lanritec.platform.clipboard.property.internal.ScalarInternal;

import java.util.Optional;
import java.util.function.Function;

import javax.inject.Inject;

/**
 * An implementation of TrackingFeatureFactory 
 * 
 *
 */
public class TrackingFeatureFactoryImpl implements TrackingFeatureFactory 
{

	private static final String VERSION = ModuleVersion.register("$Id:$");
	
	/**
	 * The same function instance is shared by every feature this factory creates.
	 */
	private Function<String, Optional<PropertyInternal>> mReferenceResolver;
	
	/**
	 * Builds a TrackingFeatureFactory with the provided reference resolver function
	 * @param aReferenceResolver the reference resolver function. Used by all created
	 * 							tracking features for resolving property references if necessary 
	 */
	@Inject
	public TrackingFeatureFactoryImpl(Function<String, Optional<PropertyInternal>> aReferenceResolver)
	{
		// The resolver is not null-checked, so a null value is passed on to each feature as is.
		mReferenceResolver = aReferenceResolver;
	}
	
	@Override
	public ScalarChangeTrackingFeature createScalarChangeTrackingFeature(
			ScalarInternal aScalar) 
	{
		// No caching: two calls for the same scalar return two distinct features.
		return new ScalarChangeTrackingFeatureImpl(aScalar, mReferenceResolver);
	}

	@Override
	public PageChangeTrackingFeature createPageChangeTrackingFeature(
			PageInternal aPage) 
	{
		return new PageChangeTrackingFeatureImpl(aPage, mReferenceResolver);
	}

	@Override
	public ListChangeTrackingFeature createListChangeTrackingFeature(
			ListInternal aList) 
	{
		return new ListChangeTrackingFeatureImpl(aList, mReferenceResolver);
	}
	
}
