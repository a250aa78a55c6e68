package com.lanritec.belvarex.session.external.engineinterface.input;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Iterator;

/**
 * Property interface.
 */
public interface InputProperties
{
	// Version string.
	static final String VERSION =
                ModuleVersion.register("$Id: InputProperties.java 28680 2012-06-04 11:39:03Z dev_alpha $");

	/** Method invoked to clear the contents of this class. */
	void clear();

	/**
	 * Add a property name.
	 * @param name The name to add.
	 */
	void add(String name);

	/**
	 * Check to see if a property name is contained within the overrides.
	 * @param name The name.
	 * @return true if it is in the override.
	 */
	boolean contains(String name);

	/**
	 * Create an iterator.
	 * @return An iterator for this overrides object.
	 */
	Iterator<String> iterator();
}
