/*
 * Pairs a column with its update value as text. The value is set only by the constructor and has
 * no setter, so it cannot change afterwards.
 */
package com.lanritec.belvarex.priv.database.sqlgen.model;

import com.lanritec.belvarex.priv.ModuleVersion;

public class UpdateField extends Field {

	public static final String COPYRIGHT = "Copyright (c) 2015 Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: UpdateField.java 0 2019-10-10 14:59:42Z - $");

	private String value; 
	
	public UpdateField(String column, String value) {
		super(column);
		this.setColumnType(columnType);
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	
	
}
