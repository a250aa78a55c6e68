package com.lanritec.belvarex.priv.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * <p>An interface that gives access to the runtime's inline class loader.</p>
 */
public interface IPRClassLoader
{
	/** <b>Versioning and History</b> */
	String VERSION = ModuleVersion.register( "$Id: IPRClassLoader.java 0 2019-10-10 14:59:45Z - $" );

	String COPYRIGHT = "Copyright (c) 2011  Example Holdings";

	
	/**
	 * <p>Loads the named class.</p>
	 * @param className name of the class to load
	 * @return The correct class object
	 * @throws ClassNotFoundException if the class cannot be loaded
	 */
	public Class loadClass(String className) throws ClassNotFoundException;

	/**
	 * <p>Checks to see if a class is already loaded.</p>
	 * @param key name of the class
	 * @return Class object if already loaded; null otherwise.
	 */
	public Class peekClass(String key);
	
	/**
	 * <p>Invalidates the named class in the cache.</p>
	 * @param name name of the class 
	 * @return true if the class was in cache to be invalidated, false if the class wasn't found
	 */
	public boolean invalidate(String name);

	/**
	 * <p>Marks the named class as recently used in the loader's cache.</p>
	 * @param className name of the class
	 */
	public void doTouch(String className);
	
}
