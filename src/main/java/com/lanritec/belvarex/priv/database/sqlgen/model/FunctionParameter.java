/*
 * Describes one parameter of a Function as a Field, with a formal type, an actual type, a runtime
 * Value and flags for date-time transformation, literal use and secure handling. It only stores
 * what callers set and does not validate or link these settings. All flags start false.
 */
package com.lanritec.belvarex.priv.database.sqlgen.model;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;

public class FunctionParameter extends Field {

	public static final String COPYRIGHT = "Copyright (c) 2013 Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: FunctionParameter.java 0 2019-10-10 14:59:42Z - $");

	private String description;

	private PropertyType formalType;

	private boolean transformDateTime;

	private boolean useLiteralValue;

	private Value runtimeValue;

	private boolean secureProperty;

	public FunctionParameter(String column) {
		super(column);
	}

	/**
	 * Also records the owning Function in the field inherited from Field.
	 */
	public FunctionParameter(String column, Function function) {
		super(column);
		this.function = function;
	}

	/**
	 * Stays null until setRuntimeValue is called.
	 */
	public Value getRuntimeValue() {		
		return runtimeValue;
	}

	public void setRuntimeValue(Value runtimeValue) {
		this.runtimeValue = runtimeValue;
	}

	public PropertyType getFormalType() {
		return formalType;
	}

	public void setFormalType(PropertyType formalType) {
		this.formalType = formalType;
	}
	
	/**
	 * The actual type is Field's inherited propertyType, so this getter and setActualType share
	 * state with the superclass. The formal type is kept separately here.
	 */
	public PropertyType getActualType() {
		return propertyType;
	}

	public void setActualType(PropertyType actualType) {
		this.propertyType = actualType;
	}



	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isTransformDateTime() {
		return transformDateTime;
	}

	public void setTransformDateTime(boolean transformDateTime) {
		this.transformDateTime = transformDateTime;
	}

	public boolean isUseLiteralValue() {
		return useLiteralValue;
	}

	public void setUseLiteralValue(boolean useLiteralValue) {
		this.useLiteralValue = useLiteralValue;
	}
	
	public boolean isSecureProperty() {
		return secureProperty;
	}

	public void setSecureProperty(boolean secureProperty) {
		this.secureProperty = secureProperty;
	}
}
