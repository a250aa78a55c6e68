/*
 * Pairs a column name with the text to insert for it. The one-argument constructor leaves the
 * value null, and with no setter the value is fixed at construction.
 */
package com.lanritec.belvarex.priv.database.sqlgen.model;

import com.lanritec.belvarex.priv.ModuleVersion;

public class InsertField extends Field {

	public static final String COPYRIGHT = "Copyright (c) 2013 Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: InsertField.java 0 2019-10-10 14:59:42Z - $");

	private String value;

	public InsertField(String name) {
		super(name);
	}


	public InsertField(String name, String value) {
		super(name);
		this.value = value;
	}


	public String getValue() {
		return value;
	}
	
	
}
