package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.stream.Stream;

/**
 * The inventory is a raw Iterable, so callers must cast each element it yields.
 */
public interface ImportableInventory extends java.lang.Iterable
{
	/**
	 * This is the minimal view of one entry, and it is enough for lightweight inventories.
	 */
	public static interface ImportableInventoryInstance
	{
		String        getInstanceType();
		String        getInstanceName();
		String        getSetVersion();
		String        getSetName();
		boolean       isDBConfigArchive();
	}

	/**
	 * The module registers its version string when the interface is first initialized.
	 */
	static final String VERSION = ModuleVersion.register("$Id: ImportableInventory.java 152874 2015-09-09 13:23:12Z JaneRoe $");

	/**
	 *
	 * @return a stream over the elements of this collection
	 */
	@SuppressWarnings("rawtypes")
	Stream stream();

	/**
	 * This is the number of instances listed.
	 */
	int size();

	boolean isEmpty();	

	/**
	 *
	 * @return true if contents is derived from properties files
	 * with partially populated instances else false
	 */
	boolean isLightweight();
}
