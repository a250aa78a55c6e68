/*
 * Stores a field name, a value and one of four operations for a single filter. The protected
 * no-argument constructor lets subclasses such as CompositionFilterExpression leave all three
 * null.
 */
package com.lanritec.belvarex.data.internal.query;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Represents a filtering expression
 */
public class FilterExpression extends Expression
{

	private static final String VERSION = ModuleVersion.register("$Id$");
	
	public enum FilterOperation {EQ, GT, LV, IN}

	protected FilterExpression(){}

	public FilterExpression(String fieldName, Object value, FilterOperation filterOperation)
	{
		this.fieldNameReference = fieldName;
		this.value = value;
		operation = filterOperation;
	}

	private String fieldNameReference;
	private Object value;
	private FilterOperation  operation;

	public String getName()
	{
		return fieldNameReference;
	}

	public Object getValue()
	{
		return value;
	}

	public FilterOperation getOperation()
	{
		return operation;
	}

}
