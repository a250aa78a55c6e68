/*
 * Models a return statement as an immutable statement node holding the returned expression.
 * Visitors reach it through accept, and Jackson can build it from a JSON object with a "value"
 * property.
 */
package com.lanritec.platform.codegeneration.ast.nodes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.nodes.visitors.DefaultActionASTNodeVisitor;

/** 
 * Represents a return statement.
 */
public class ASTReturn extends AbstractASTNode implements ASTStatement
{
	private static final String VERSION = ModuleVersion.register( "$Id:$" );

	private final ASTExpression value;
	
	@JsonCreator
            
	public ASTReturn( @JsonProperty( "value" ) ASTExpression a_value )
	{
		// Passes no source location, so getValueLocation on a return node is always null,
		// including when it is read from JSON.
		super(null);
		this.value = a_value;
	}
	/**
	 * Returns the value.
	 * @return The value.
	 */
	public ASTExpression getValue()
	{
		return this.value;
	}
	
	/** {@inheritDoc}
	 * @pre None
	 * @post None
	 */
	@Override
	public <V> V accept( DefaultActionASTNodeVisitor<V> visitor )
	{
		return visitor.visit( this );
	}
	
	@Override
	public String toString()
	{
		return String.format( "ASTReturn[value=%s]", value );
	}	
}
