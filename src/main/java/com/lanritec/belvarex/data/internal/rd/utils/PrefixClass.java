/*
 * Immutable holder that pairs a prefix string with its PrefixType kind and a class name; all three
 * fields are set once by the constructor and only read back through the getters.
 */
package com.lanritec.belvarex.data.internal.rd.utils;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * 
 * The prefix class holds the prefix and the actualClass Name for that prefix.
 * 
 * 
 */
public class PrefixClass {

	private static final String VERSION = ModuleVersion.register("$Id: PrefixClass.java 88335 2014-05-02 06:08:57Z bjones $");

	private final String prefix;

	private final PrefixType prefixType;

	private final String className;

	/**
	 * No argument is checked here, so a null prefix, type or class name is stored and later
	 * returned exactly as given.
	 */
	public PrefixClass(String prefix, PrefixType prefixType, String className) {
		this.prefix = prefix;
		this.prefixType = prefixType;
		this.className = className;
	}

	public String getPrefix() {
		return prefix;
	}

	public PrefixType getPrefixType() {
		return prefixType;
	}

	public String getClassName() {
		return className;
	}

}
