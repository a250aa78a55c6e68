package com.lanritec.platform.clipboard.factories.internal;

import com.lanritec.platform.clipboard.feature.changetracking.ListChangeTrackingFeature;
import com.lanritec.platform.clipboard.feature.changetracking.PageChangeTrackingFeature;
import com.lanritec.platform.clipboard.feature.changetracking.ScalarChangeTrackingFeature;
import com.lanritec.platform.clipboard.property.internal.ListInternal;
import com.lanritec.platform.clipboard.property.internal.PageInternal;
import com.lanritec.platform.clipboard.property.internal.ScalarInternal;

/**
 * An interface for creating change tracking feature instances
 *
 */
public interface TrackingFeatureFactory 
{

	/**
	 * Creates and returns an instance of {@link ScalarChangeTrackingFeatureImpl}
	 * @param aScalar the property where the feature is being instantiated for
	 * @return an instance of {@link ScalarChangeTrackingFeatureImpl}
	 */
	public ScalarChangeTrackingFeature createScalarChangeTrackingFeature(ScalarInternal aScalar);
	
	/**
	 * Creates and returns an instance of {@link PageChangeTrackingFeatureImpl}
	 * @param aPage the property where the feature is being instantiated for
	 * @return an instance of {@link PageChangeTrackingFeatureImpl}
	 */
	public PageChangeTrackingFeature createPageChangeTrackingFeature(PageInternal aPage);
	
	/**
	 * Creates and returns an instance of {@link ListChangeTrackingFeatureImpl}
	 * @param aList the property where the feature is being instantiated for
	 * @return an instance of {@link ListChangeTrackingFeatureImpl}
	 */	
	public ListChangeTrackingFeature createListChangeTrackingFeature(ListInternal aList);
}
