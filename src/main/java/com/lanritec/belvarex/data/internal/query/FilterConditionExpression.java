/*
 * Describes one filter condition: a field name, a value, a comparison, and how the right-hand side
 * is referenced. Conditions are linked into a singly linked chain, where each node holds the next
 * condition and the AND or OR that joins them. From builds these chains from report filter tokens,
 * and readers walk them through getNextCondition until it returns null.
 */
package com.lanritec.belvarex.data.internal.query;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ReferenceType;

/**
 * Represents a filtering expression
 */
public class FilterConditionExpression extends Expression
{

	private static final String VERSION = ModuleVersion.register("$Id$");

	public static enum Condition
	{
		/**
		 * Each description is a quoted, readable label for the comparison, and LIKE and NOTLIKE
		 * each cover three wordings.
		 */
		Undefined("\'Undefined\'"),
		EQ("\'Is equal\'"),
		NEQ("\'Is not equal\'"),
		GT("\'Greater than\'"),
		GTE("\'Greater than or equal\'"),
		LT("\'Less than\'"),
		LTE("\'Less than or equal\'"),
		LIKE("\'Starts with\', \'Ends with\' or \'Contains\'"),
		NOTLIKE("\'Does not start with\', \'Does not end with\' or \'Does not contain\'"),
		IN("\'In\'"),
		NOTIN("\'Not in\'"),
		ISNULL("\'Is null\'"),
		ISNOTNULL("\'Is not null\'"),
		BETWEEN("\'Between\'"),
		NOTBETWEEN("\'Not between\'"),
		EXISTS("\'Exists\'"),
		NOTEXISTS("\'Not exists\'"),
		ISTRUE("\'Is true\'"),
		ISFALSE("\'Is false\'");

		private String description;

		private Condition(String desc)
		{
			this.description = desc;
		}

		public String getDescription()
		{
			return description;
		}

	}

	public enum LogicOperation
	{
		AND,
		OR
	}

	private FilterConditionExpression()
	{
	}

	public FilterConditionExpression(String fieldName, Object value, Condition filterCondition)
	{
		// Without an explicit reference type, the right-hand value is treated as a literal.
		this(fieldName, value, filterCondition, ReferenceType.LITERAL);
	}

	public FilterConditionExpression(String fieldName, Object value, Condition filterCondition,
			ReferenceType referenceType)
	{
		this.fieldNameReference = fieldName;
		this.value = value;
		this.condition = filterCondition;
		this.rightReferenceType = referenceType;
	}

	/**
	 * This is package-private, so only builders in this package link the chain, and calling it
	 * again replaces the previous link.
	 */
	void setNextCondition(FilterConditionExpression aNext, LogicOperation aNextOp)
	{
		next = aNext;
		nextOp = aNextOp;
	}

	private String fieldNameReference;
	private Object value;
	private Condition condition;
	private FilterConditionExpression next;
	private LogicOperation nextOp;
	private ReferenceType rightReferenceType;

	public FilterConditionExpression getNextCondition()
	{
		return next;
	}

	public LogicOperation getNextLogicOperation()
	{
		return nextOp;
	}

	public String getFieldName()
	{
		return fieldNameReference;
	}

	public Object getValue()
	{
		return value;
	}

	public Condition getFilterCondition()
	{
		return condition;
	}

	public ReferenceType getRightReferenceType()
	{
		return rightReferenceType;
	}

}
