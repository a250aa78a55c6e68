package com.lanritec.belvarex.priv.collections;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

/**
 * Defines a Map that can be iterated directly.
 * <p>
 * A Map implementing this interface allows you to iterate directly over the
 * contents of the map.
 */
public interface IterableMap extends Map
{
    /**
     * Registers this file's revision string with ModuleVersion when the interface is first
     * initialized.
     */
    static final String VERSION = ModuleVersion.register("$Id: IterableMap.java 31 2009-06-24 13:38:04Z ernsg $");

	/**
	 * <code>MapIterator</code> over the elements contained in this Map.
     * <pre>
     * for (MapIterator it = map.mapIterator(); it.hasNext();) {
     *   Object key = it.next();
     *   Object value = it.getValue();
     *   it.setValue("newValue");
     * }
     * </pre>
	 * @return MapIterator You can modify the value, and remove the iterator from the map
	**/
    MapIterator mapIterator();
}
