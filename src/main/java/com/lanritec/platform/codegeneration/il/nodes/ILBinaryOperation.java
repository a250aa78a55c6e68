/*
 * Expression node for a binary operation: two operand expressions, a result type supplied by the
 * caller, and an operator from the nested ILBinaryOp enum. The String constructor maps a source
 * symbol to the enum and delegates to the enum constructor, so an unknown symbol fails before any
 * node exists. ILBinaryOp maps symbols both ways and reports which operators yield a true/false
 * result.
 */
package com.lanritec.platform.codegeneration.il.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.ILVisitor;
import com.lanritec.platform.codegeneration.il.types.ILType;

public class ILBinaryOperation extends AbstractExpression {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private ILExpression left;
	private ILExpression right;
	private ILBinaryOp operator;


	/**
	 * Translates the symbol with ILBinaryOp.getOperator, e.g. "<=" gives LESS_EQUAL. An
	 * unsupported symbol such as "!" throws UnsupportedOperationException, and a null symbol
	 * throws NullPointerException from the String switch.
	 */
	public ILBinaryOperation(ILExpression left, ILExpression right, ILType type, String operator, CompilerHints... hints) {
		this(left, right, type, ILBinaryOp.getOperator(operator), hints);
	}

	public ILBinaryOperation(ILExpression left, ILExpression right, ILType type, ILBinaryOp operator, CompilerHints... hints) {
		super(type, hints);
		this.operator = operator;
		this.left = left;
		this.right = right;
	}

	public ILExpression getLeft() {
		return left;
	}

	public ILExpression getRight() {
		return right;
	}

	public ILBinaryOp getOperator() {
		return operator;
	}

	@Override
	public <T> T accept(ILVisitor<T> vis) {
		return vis.visit(this);
	}

	@Override
	public String toString() {
		return String.format("ILBinaryOperation[left=%s, operator=%s, type=%s, right=%s]", left, operator, getType(), right);
	}

	/**
	 * Each of the fourteen operators pairs its source symbol with an associativity, and every one
	 * of them is declared LEFT.
	 */
	public enum ILBinaryOp {
		ADDITION("+",Associativity.LEFT), SUBTRACTION("-",Associativity.LEFT), MULTIPLICATION("*",Associativity.LEFT), DIVISION("/",Associativity.LEFT), MODULUS("%",Associativity.LEFT),
		EQUAL("==",Associativity.LEFT), NOT_EQUAL("!=",Associativity.LEFT), LESS("<",Associativity.LEFT), GREATER(">",Associativity.LEFT),
		LESS_EQUAL("<=", Associativity.LEFT), GREATER_EQUAL(">=", Associativity.LEFT),
		AND("&&",Associativity.LEFT), OR("||",Associativity.LEFT),
		EQUAL_IGNORE_CASE("~=",Associativity.LEFT);

		private enum Associativity {LEFT,RIGHT,NONE}

		private final String symbol;
		private final Associativity associativity;

		ILBinaryOp(String symbol, Associativity associativity) {
			this.symbol = symbol;
			this.associativity = associativity;
		}

		public String getSymbol() {
			return symbol;
		}

		/**
		 * Inverse of getSymbol for all fourteen operators. "!" is listed but falls into the
		 * default and throws, as does any other string.
		 */
		public static ILBinaryOp getOperator(String symbol) {
			switch (symbol) {
				case "+": return ADDITION;
				case "-": return SUBTRACTION;
				case "*": return MULTIPLICATION;
				case "/": return DIVISION;
				case "%": return MODULUS;

				case "==": return EQUAL;
				case "!=": return NOT_EQUAL;

				case "<": return LESS;
				case ">": return GREATER;
				case "<=": return LESS_EQUAL;
				case ">=": return GREATER_EQUAL;

				case "&&": return AND;
				case "||": return OR;

				case "~=": return EQUAL_IGNORE_CASE;
				case "!":
				default:
					throw new UnsupportedOperationException();
			}
		}

		public Associativity getAssociativity() {
			return associativity;
		}

		/**
		 * False only for the five arithmetic operators and true for all others. For example,
		 * GREATER and EQUAL_IGNORE_CASE return true through the default branch, while MODULUS
		 * returns false.
		 */
		public boolean forcesTrueFalseType() {
			switch (this) {
				case DIVISION: // fall through
				case ADDITION: // fall through
				case MODULUS: // fall through
				case SUBTRACTION: // fall through
				case MULTIPLICATION : return false;
				default: return true;
			}
		}
	}

}
