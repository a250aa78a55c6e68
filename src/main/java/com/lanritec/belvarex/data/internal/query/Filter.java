/*
 * Static factory for composite filters: And and Or each wrap their arguments, in the given order,
 * in a CompositionFilterExpression with the matching operation.
 */
package com.lanritec.belvarex.data.internal.query;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Filtering methods represented here.
 */
public class Filter
{

	private static final String VERSION = ModuleVersion.register("$Id$");

	/**
	 * No instances are made; only the static methods are used.
	 */
	private Filter(){}

	public static FilterExpression And(FilterExpression... aFilterExpressions)
	{
		return new CompositionFilterExpression(CompositionFilterExpression.Operation.AND, aFilterExpressions);
	}

	public static FilterExpression Or(FilterExpression... aFilterExpressions)
	{
		return new CompositionFilterExpression(CompositionFilterExpression.Operation.OR, aFilterExpressions);
	}

}
