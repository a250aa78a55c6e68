/*
 * A single shared expression that stands for the null value, always typed as ILValueType.VALUE.
 */
package com.lanritec.platform.codegeneration.il.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.ILVisitor;
import com.lanritec.platform.codegeneration.il.types.ILValueType;

public class ILNullValue extends AbstractExpression
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * Singleton.
	 */
	public static final ILNullValue NULL = new ILNullValue();

	/**
	 * The constructor is private and called only for NULL, so NULL is the only instance and code
	 * can compare against it by identity.
	 */
	private ILNullValue()
	{
		super(ILValueType.VALUE);
	}

	@Override
	public <T> T accept(ILVisitor<T> visitor)
	{
		return visitor.visit(this);
	}

	@Override
	public String toString()
	{
		return String.format("ILNullValue[type=%s]", getType());
	}

}
