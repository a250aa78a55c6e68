/*
 * Pairs a column name with a text value given at construction. Unlike UpsertField it has no
 * setter, so the value never changes.
 */
package com.lanritec.belvarex.priv.database.sqlgen.model;

import com.lanritec.belvarex.priv.ModuleVersion;

public class ValueField extends Field {

	public static final String COPYRIGHT = "Copyright (c) 2016 Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: ValueField.java 0 2019-10-10 14:59:42Z - $");

	private String value;

	public ValueField(String column, String value) {
		super(column);
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
