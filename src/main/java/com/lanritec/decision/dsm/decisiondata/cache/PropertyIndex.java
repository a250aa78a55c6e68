/*
 * Hands out dense int ordinals to strings on first use and returns the same one afterwards, using
 * a concurrent map for lock-free hits and taking the instance lock only on a miss.
 */
package com.lanritec.decision.dsm.decisiondata.cache;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

//A simple index for obtaining unique int identifiers for strings
//at first usage. Thread safe.

public final class PropertyIndex
{
    private final Map<String,Integer> index = new ConcurrentHashMap<>();

    private static final String VERSION =
        ModuleVersion.register("$Id: PropertyIndex.java 124223 2015-02-12 13:45:37Z SamTaylor $");
    
    public int ordinal (String key) 
    {
        Integer value = index.get(key);
        if (value==null) {
            synchronized(this) {
                value = index.get(key);
                if (value==null) {
                    // Under the lock, size equals the next free ordinal, so keys a and b get 0 and
                    // 1, and c then gets 2.
                    value = index.size();
                    index.put(key,value);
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
    
    public void clear()
    {
        index.clear();
    }
}
