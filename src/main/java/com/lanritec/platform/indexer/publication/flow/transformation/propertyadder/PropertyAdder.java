package com.lanritec.platform.indexer.publication.flow.transformation.propertyadder;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.publication.model.PublishedDataModel;

/**
 * A <b>PropertyAdder</b> is responsible for dealing with one single property,
 * and adding it somewhere to the data model of one single application when the
 * data model is in its construction phase.
 * 
 * 
 *
 */
public interface PropertyAdder
{
	/**
	 * Registers this interface's version string with ModuleVersion when the interface is
	 * initialised.
	 */
	static final String VERSION = ModuleVersion.register("$Id: $");
	/**
	 * Mutates the given model in place while it is still being built; the property is identified
	 * by propertyName and placed according to destination.
	 */
	void addProperty(PublishedDataModel dataModel);
	String propertyName();
	String destination();
}
