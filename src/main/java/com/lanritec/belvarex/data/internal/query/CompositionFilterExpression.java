/*
 * Groups child filter expressions under one AND or OR operation and stores them in the inherited
 * children list. The inherited name, value and operation stay null.
 */
package com.lanritec.belvarex.data.internal.query;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Combines filter expressions with a logic operation.
 */
public class CompositionFilterExpression extends FilterExpression
{

	private static final String VERSION = ModuleVersion.register("$Id$");


	public enum Operation { AND, OR }
	

	public CompositionFilterExpression(Operation filterOperation, FilterExpression ... expressions){
		logicOperation = filterOperation;
		
		// Children keep the argument order, and a call with no expressions leaves the list empty.
		for(FilterExpression filter : expressions)
			children.add(filter);
	}
	

	private Operation logicOperation;

	public Operation getLogicOperation() { return logicOperation; }

}
