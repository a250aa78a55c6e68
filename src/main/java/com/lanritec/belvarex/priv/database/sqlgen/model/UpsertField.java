/*
 * Pairs a column with either a Function, passed to Field through setFunction, or a text value
 * supplied later through setValue. The value stays null until that setter is called.
 */
package com.lanritec.belvarex.priv.database.sqlgen.model;

import com.lanritec.belvarex.priv.ModuleVersion;

public class UpsertField extends Field {

	public static final String COPYRIGHT = "Copyright (c) 2016 Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: UpsertField.java 0 2019-10-10 14:59:42Z - $");

	private String value;

	public UpsertField(String column, Function function) {
		super(column);
		setFunction(function);
	}

	public UpsertField(String column) {
		super(column);
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
