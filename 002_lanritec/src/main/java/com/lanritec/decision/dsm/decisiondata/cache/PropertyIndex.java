package com.lanritec.decision.dsm.decisiondata.cache;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread-safe index of property names.<br>
 * To add a property name and retrieve it's index, use the {@link PropertyIndex#ordinal(String) ordinal} method.
 */
public final class PropertyIndex
{
	private final Map<String, Integer> index = new ConcurrentHashMap<String, Integer>();
	public static final String VERSION = ModuleVersion.register("$Id: PropertyIndex.java 0 2019-10-10 14:59:39Z - $");

	/**
	 * Adds the property name if needed and returns its index.
	 * 
	 * @param key a property name.
	 * 
	 * @return the index of the property name.
	 */
	public int ordinal(String key)
	{
		// The first lookup is lock-free; the lock is taken only to add a name, and the second
		// check stops two threads from giving the same name different ordinals.
		Integer value = index.get(key);
		if (value == null)
		{
			synchronized (this)
			{
				value = index.get(key);
				if (value == null)
				{
					// Ordinals are dense and follow the order of first use, e.g. a, b, a gives 0,
					// 1, 0.
					value = index.size();
					index.put(key, value);
				}
			}
		}
		return value;
	}

	public Set<String> keySet()
	{
		return index.keySet();
	}

	public boolean containsKey(String key)
	{
		return index.containsKey(key);
	}
	
	public int size()
	{
		return index.size();
	}
	
	/**
	 * Clearing restarts numbering at 0, so rows built with the old ordinals no longer match it.
	 */
	public void clear()
	{
		index.clear();
	}
}
