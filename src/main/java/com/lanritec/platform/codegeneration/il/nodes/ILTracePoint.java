/*
 * A statement wrapper that attaches tracer metadata, an AbstractTracerMetaData over ILExpression,
 * to an inner ILStatement. Visitors receive the wrapper first and reach the wrapped statement
 * through getStatement.
 */
package com.lanritec.platform.codegeneration.il.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.tracer.AbstractTracerMetaData;
import com.lanritec.platform.codegeneration.il.ILVisitor;

/**
 * ILNode type that identifies an ILStatement that should be traced.
 */
public class ILTracePoint<T extends AbstractTracerMetaData<ILExpression>> implements ILStatement
{
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private final ILStatement statement;
	private final T tracerMetaData;


	public ILTracePoint(ILStatement statement, T tracerMetaData)
	{
		this.statement = statement;
		this.tracerMetaData = tracerMetaData;
	}

	public ILStatement getStatement()
	{
		return statement;
	}

	public T getTracerMetaData()
	{
		return tracerMetaData;
	}

	/**
	 * The type parameter is named V because T already names the class's metadata type.
	 */
	@Override
	public <V> V accept(ILVisitor<V> visitor)
	{
		return visitor.visit(this);
	}

	@Override
	public String toString()
	{
		return String.format("ILTracePoint[metadata=%s, statement=%s]", tracerMetaData, statement);
	}
}
