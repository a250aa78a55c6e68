/*
 * A deprecated expression that carries a raw program text string. It is always typed as
 * ILScalar.TEXT, whatever the string holds.
 */
package com.lanritec.platform.codegeneration.il.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.ILVisitor;
import com.lanritec.platform.codegeneration.il.types.ILScalar;

/**
 * ILProgramText is an ILNode that carries raw program text as a text-typed expression.
 */
@Deprecated
public class ILProgramText extends AbstractExpression
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * The text is stored unchanged, with no parsing or checks, so null or empty text reaches the
	 * visitor and toString as it is.
	 */
	private final String value;

	public ILProgramText(String value)
	{
		super(ILScalar.TEXT);
		this.value = value;
	}

	@Override
	public <T> T accept(ILVisitor<T> visitor)
	{
		return visitor.visit(this);
	}

	public String getValue()
	{
		return value;
	}

	@Override
	public String toString()
	{
		return String.format("ILProgramText[type=%s, value=%s]", getType(), value);
	}

}
