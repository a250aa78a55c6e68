/*
 * An expression that applies a unary operator (NOT, POSITIVE or NEGATIVE) to a target expression,
 * with a result type the caller supplies. The operator can be given as an ILUnaryOp constant or as
 * its symbol text, and the nested enum maps the symbol back to a constant. Visitors read the
 * target and the operator through the getters.
 */
package com.lanritec.platform.codegeneration.il.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.ILVisitor;
import com.lanritec.platform.codegeneration.il.types.ILType;

public class ILUnaryOperation extends AbstractExpression
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * These fields are package-private and not final, so other classes in this package can read or
	 * replace them directly.
	 */
	ILExpression target;
	ILUnaryOp operator;


	/**
	 * This expression computes a unary operation
	 **/
	public ILUnaryOperation(ILExpression target, ILType type, String symbol)
	{
		super(type);
		this.target = target;
		// An unknown symbol such as "~" makes getOperator throw UnsupportedOperationException, and
		// a null symbol fails in the switch. So this constructor never leaves the operator null.
		this.operator = ILUnaryOp.getOperator(symbol);
	}

	public ILUnaryOperation(ILExpression target, ILType type, ILUnaryOp symbol)
	{
		super(type);
		this.target = target;
		this.operator = symbol;
	}

	public ILExpression getTarget()
	{
		return target;
	}

	public ILUnaryOp getOperator()
	{
		return operator;
	}

	@Override
	public <T> T accept(ILVisitor<T> visitor)
	{
		return visitor.visit(this);
	}

	@Override
	public String toString()
	{
		return String.format("ILUnaryOperation[operator=%s, type=%s, target=%s]", operator, getType(), target);
	}

	public enum ILUnaryOp
	{
		NOT("!", Associativity.RIGHT),
		POSITIVE("+", Associativity.RIGHT),
		NEGATIVE("-", Associativity.RIGHT);

		/**
		 * Every constant is RIGHT, and no operator here uses LEFT or NONE.
		 */
		private enum Associativity
		{
			LEFT, RIGHT, NONE
		}

		private final Associativity associativity;

		private final String symbol;

		ILUnaryOp(String symbol, Associativity associativity)
		{
			this.symbol = symbol;
			this.associativity = associativity;
		}

		public String getSymbol()
		{
			return symbol;
		}

		public Associativity getAssociativity()
		{
			return associativity;
		}

		/**
		 * This reverses getSymbol for the three constants: "+" gives POSITIVE, "-" gives NEGATIVE
		 * and "!" gives NOT.
		 */
		static ILUnaryOp getOperator(String symbol)
		{
			switch (symbol)
			{
				case "+":
					return POSITIVE;
				case "-":
					return NEGATIVE;
				case "!":
					return NOT;
				default:
					throw new UnsupportedOperationException();
			}
		}
	}
}
