package com.lanritec.platform.indexer.publication.metadata;

import java.util.Set;

/**
 * <b>ModelPropertySource</b>s are constructed around an imported flow model.
 * They are responsible to find in their source confirmation or rejection of
 * a property inclusion/exclusion for a given class.
 * 
 */
public interface ModelPropertySource
{
	/**
	 * @return the name of the model data.
	 */
	String getModelTypeName();

	/**
	 * Fetches the properties of the given class flagged as 'REQUIRED' in this model source.
	 * @param className the class to check
	 * @return the names of the REQUIRED properties of the class in this source.
	 */
	Set<String> fetchRequiredPropertiesForClass(String className);

	/**
	 * Fetches the properties of the given class flagged as unwanted in this model source.
	 * @param className the class to check
	 * @return the names of the unwanted properties of the class in this source.
	 */
	Set<String> fetchUnwantedPropertiesForClass(String className);
}
