package com.lanritec.platform.indexer.publication.metadata;

/**
 * A <b>PredefinedPropertySource</b> is responsible for selecting predefined property
 * information from a source for a given application and version.
 *
 */
public interface PredefinedPropertySource
{
	/**
	 * @param realm the application name and version to match the model source against.
	 * @return the model source selected for the given realm.
	 */
	ModelPropertySource selectPropertySource(String realm);
}
