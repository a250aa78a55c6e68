package com.lanritec.belvarex.data.internal.query;

import com.lanritec.belvarex.data.internal.query.interfaces.DataSet;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Query definition built from selection fields, a class, a filter and an ordering.
 */
public class CassandraQueryDefinition implements DataSet{
	
	private static final String VERSION = ModuleVersion.register("$Id$");


	/**
	 * Fields are added in argument order; with no arguments the query selects no fields. The class
	 * is unset until from is called.
	 */
	static public DataSet select(FieldExpression... fields) 
	{
		// Created the selection query
		CassandraQueryDefinition query = new CassandraQueryDefinition();

		// Add the fields
		for(FieldExpression field : fields)
		{
			query.root.fields.add(field);
		}
		
		// Don't know the from class yet
		return query; 
		
	}
	
	ExpressionRoot root = new ExpressionRoot();
	
	
	@Override
	public DataSet from(String className) {
		pegaClassName = className;
		return this;
	}
	
	private String pegaClassName = null;
	
	/**
	 * Get the PRPS class this query is defined against
	 */
	public String getPegaClass(){
		return pegaClassName;
	}
	
	@Override
	public ExpressionRoot getRoot(){ return root; }
	
	/**
	 * Returns null, so a caller chaining after join gets a NullPointerException.
	 */
	@Override
	public DataSet join(DataSet toJoin) {
		// Joins are not supported
		return null;
	}

	@Override
	public DataSet where(FilterConditionExpression filter) {
		// Replaces any earlier filter; calling where twice keeps only the last one.
		root.filter = filter;
		return this;
	}

	
	@Override
	public DataSet orderBy(OrderExpression order) {
		// Replaces any earlier ordering rather than appending.
		root.order = order;
		return this;
	}

	@Override
	public CassandraQueryDefinition toDefinition() {
		return this;
	}



}
