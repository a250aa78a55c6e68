package com.lanritec.platform.clipboard.feature;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Lets a node query, add and remove features. The add and remove methods return the node itself,
 * so calls can be chained.
 */
public interface FeatureSupport {

	public final static String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * This method is used to retrieve the feature object from this property.
	 */
	public <T> T getFeature(Feature aFeatureName);

	/**
	 * This method returns whether the node property has the feature defined or not.
	 */
	public boolean hasFeature(Feature aFeature);

	/**
	 * Adds the features if they are not already present and returns this instance of the property.
	 */
	public <T extends FeatureSupport> T addFeatures(final Feature... aFeatures);

	/**
	 * Removes the features if present and returns this instance.
	 */
	public <T extends FeatureSupport> T removeFeatures(Feature... aFeatures);

}
