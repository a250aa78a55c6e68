/*
 * Wraps one statement together with tracer metadata, so a visitor can handle the traced statement
 * and its metadata as a unit. The type parameter keeps the concrete metadata class visible to
 * callers of getTracerMetaData. The node is itself a statement, so a trace point can stand
 * wherever the wrapped statement could.
 */
package com.lanritec.platform.codegeneration.ast.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.visitors.DefaultActionASTNodeVisitor;
import com.lanritec.platform.codegeneration.ast.tracer.AbstractTracerMetaData;

public class ASTTracePoint<T extends AbstractTracerMetaData<ASTExpression>> extends AbstractASTNode implements ASTStatement
{
	private static final String VERSION = ModuleVersion.register( "$Id:$" );	
	
	private final ASTStatement statement;
	
	private final T tracerMetaData;

	public ASTTracePoint (ValueLocation a_valueLoc, ASTStatement a_statement, T a_tracerMetaData)
	{
		super(a_valueLoc);
		this.statement = a_statement;
		this.tracerMetaData = a_tracerMetaData;
	}
	
	public ASTStatement getStatement()
	{
		return statement;
	}
	
	public T getTracerMetaData()
	{
		return tracerMetaData;
	}

	@Override
	public <V>
	V		accept(
			DefaultActionASTNodeVisitor<V> visitor
			)
	{
		return visitor.visit( this );
	}

	
	@Override
	public String toString()
	{
		return String.format( "ASTTracePoint[metadata=%s, statement=%s]", tracerMetaData, statement );
	}	
}
