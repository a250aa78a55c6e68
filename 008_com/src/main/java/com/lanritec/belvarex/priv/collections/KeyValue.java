/*
 * Declares a read-only view of one key and value pair, and passes its version string to
 * ModuleVersion.register.
 */
package com.lanritec.belvarex.priv.collections;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Declaration of a Map entry.
 * 
 */
public interface KeyValue {
	static final String VERSION = ModuleVersion.register("$Id: KeyValue.java 31 2009-06-24 13:38:04Z ernsg $");
    public Object getKey();
    public Object getValue();
}
