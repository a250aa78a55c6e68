package com.lanritec.belvarex.data.internal.query;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * Root class that collects the main syntactic components of a filtering or ordering expression 
 */
public class ExpressionRoot extends Expression {
	
	private static final String VERSION = ModuleVersion.register("$Id$");


	/**
	 * Null until set, meaning no filter and no ordering; fields start as an empty list.
	 */
	protected FilterConditionExpression filter = null; 
	protected OrderExpression order = null;
	protected List<FieldExpression> fields = new ArrayList<FieldExpression>();
	
	public Iterable<FieldExpression> getFields(){ return fields; }
	public FilterConditionExpression getFilter(){ return filter; }
	public OrderExpression getOrder(){ return order; }
}
