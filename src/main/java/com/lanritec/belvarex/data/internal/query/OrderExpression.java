/*
 * Holds one ORDER BY key of a query: a field name reference and an ascending or descending
 * direction. Keys are chained into a singly linked list through the package-private setter, and
 * consumers walk the chain in order.
 */
package com.lanritec.belvarex.data.internal.query;

import com.lanritec.belvarex.priv.ModuleVersion;

public class OrderExpression extends Expression {

    private static final String VERSION = ModuleVersion.register(
            "$Id$");
	
    public enum SortType{ASC, DESC}
	
	private String fieldNameReference;
	private SortType sortType;
	
	/**
	 * The next key in the chain; null marks the last key.
	 */
	private OrderExpression next;
	
	public OrderExpression(String aFieldNameReference, SortType type){
		fieldNameReference = aFieldNameReference;
		sortType = type;
	}
	
	public String getFieldName(){
		return fieldNameReference;
	}
	
	public SortType getSortType(){
		return sortType;
	}
	
	void setNextCondition(OrderExpression aNext){
		next = aNext;
	}
	
	public OrderExpression getNextCondition(){
		return next;
	}
}
