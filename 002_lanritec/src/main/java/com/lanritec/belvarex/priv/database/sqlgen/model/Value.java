/*
 * Holds an immutable SQL value as a pair: the raw text returned by get() and the resolved text
 * returned by getResolvedValue() and toString(). It can also carry an optional escape character,
 * property type and column type. Every field is final and set once by one of the constructors, so
 * callers choose the constructor that matches the details they have. Anything not passed stays
 * null, or char 0 for the escape.
 */
package com.lanritec.belvarex.priv.database.sqlgen.model;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ColumnType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;

import java.io.Serializable;

public final class Value implements Serializable {
	

	/**
	 * Fixed so that serialized instances stay readable as long as the class keeps the same shape.
	 */
	private static final long serialVersionUID = -2139302900262636702L;

	public static final String COPYRIGHT = "Copyright (c) 2013 Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: Value.java 0 2019-10-10 14:59:42Z - $");

	
	private final String value;
	private final String resolvedValue;
	/**
	 * A value of 0 means that no constructor taking an escape character was used.
	 */
	private final char escape; 
	private final PropertyType propType;
	private final ColumnType colType;
	

	public Value(String value) {
		this.resolvedValue = value;
		this.value = value;
		this.escape = 0;
		this.propType = null;
		this.colType = null;
	}
	
	public Value(String value, PropertyType propType) {
		this.resolvedValue = value;
		this.value = value;
		this.escape = 0;
		this.propType = propType;
		this.colType = null;
	}
	
	public Value(String value,String resolvedValue) {
		this.value = value;
		this.resolvedValue = resolvedValue;
		this.escape = 0;
		this.propType = null;
		this.colType = null;
	}

	public Value(String value, String resolvedValue,PropertyType propType) {
		this.value = value;
		this.resolvedValue = resolvedValue;
		this.escape = 0;
		this.propType = propType;
		this.colType = null;
	}
	
	public Value(String value, String resolvedValue,char escape) {
		this.value = value;
		this.resolvedValue = resolvedValue;
		this.escape = escape;
		this.propType = null;
		this.colType = null;
	}
	
	public Value(String value, String resolvedValue,char escape,PropertyType propType) {
		this.value = value;
		this.resolvedValue = resolvedValue;
		this.escape = escape;
		this.propType = propType;
		this.colType = null;
	}
	
	public Value(String value, String resolvedValue,PropertyType propType, ColumnType colType) {
		this.value = value;
		this.resolvedValue = resolvedValue;
		this.escape = 0;
		this.propType = propType;
		this.colType = colType;
	}
	
	/**
	 * This constructor takes one string and stores it as both the value and the resolved value,
	 * with the escape last. For example, new Value("abc", p, c, '\\') makes get() and toString()
	 * both return "abc".
	 */
	public Value(String resolvedValue,PropertyType propType, ColumnType colType,char escape) {
		this.value = resolvedValue;
		this.resolvedValue = resolvedValue;
		this.escape = escape;
		this.propType = propType;
		this.colType = colType;
	}

	public Value(String value, String resolvedValue,PropertyType propType, ColumnType colType,char escape) {
		this.value = value;
		this.resolvedValue = resolvedValue;
		this.escape = escape;
		this.propType = propType;
		this.colType = colType;
	}
	

	public String get() {
		return value;
	}
	
	public ColumnType getColType() {
		return colType;
	}

	public String getResolvedValue() {
		return this.resolvedValue;
	}

	public char getEscape() {
		return escape;
	}

	public PropertyType getPropType() {
		return propType;
	}

	/**
	 * Returns the resolved form, not the raw one. With the one-string constructors the two are the
	 * same.
	 */
	@Override
	public String toString() {
		return resolvedValue;
	}
}
