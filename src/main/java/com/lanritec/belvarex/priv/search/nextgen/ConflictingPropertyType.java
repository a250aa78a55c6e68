/*
 * Names two kinds of conflicting property, scalar and embedded; each constant is built with a
 * label string, 'Scalar' or 'Embedded', kept in the private final type field.
 */
package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Represents a type of conflicting property field type  
 *
 */

public enum ConflictingPropertyType {

	SCALAR("Scalar"),
	EMBEDDED("Embedded");
	
	static final public String COPYRIGHT = "Copyright (c) 2017  Example Vendor Corp.";
  static final public String VERSION = ModuleVersion.register("$Id: ConflictingPropertyType.java 0 2019-10-10 14:59:50Z - $");
	
	private final String type;
	
	ConflictingPropertyType(String type){
		this.type = type;
	}
	
}
