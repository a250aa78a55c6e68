/*
 * Models a binary comparison or logical operation as two operand expressions and an operator drawn
 * from a fixed set of eight symbols. The nested enum maps each operator to its source symbol and
 * back: text such as "<=" maps to LESS_THAN_EQUALS, and getSymbol returns "<=" again. Jackson
 * binds the three parts and the location by their JSON property names, and visitors reach the node
 * through accept.
 */
package com.lanritec.platform.codegeneration.ast.nodes;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.visitors.DefaultActionASTNodeVisitor;

public class ASTBinaryOperation extends AbstractASTNode implements ASTExpression {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	public enum ASTBinaryOperator {
		AND("&&", Associativity.LEFT),
		OR("||", Associativity.LEFT),
		EQUAL("==", Associativity.LEFT),
		NOT_EQUAL("!=", Associativity.LEFT),
		LESS_THAN("<", Associativity.LEFT),
		LESS_THAN_EQUALS("<=", Associativity.LEFT),
		GREATER_THAN(">", Associativity.LEFT),
		/**
		 * Every declared operator is LEFT-associative.
		 */
		GREATER_THAN_EQUALS(">=", Associativity.LEFT);

		private enum Associativity {
			LEFT, RIGHT, NONE
		}

		private final Associativity associativity;
		private final String symbol;

		ASTBinaryOperator(final String symbol, final Associativity associativity) {
			this.symbol = symbol;
			this.associativity = associativity;
		}

		public String getSymbol() {
			return this.symbol;
		}

		/**
		 * Reverses getSymbol for the eight declared symbols, so getOperator(">=") returns
		 * GREATER_THAN. Any other string throws UnsupportedOperationException. A null symbol
		 * throws NullPointerException, because a switch on a String rejects null.
		 */
		public static ASTBinaryOperator getOperator(String symbol) {
			switch (symbol) {
			case ("&&"):
				return AND;
			case ("||"):
				return OR;
			case ("=="):
				return EQUAL;
			case ("!="):
				return NOT_EQUAL;
			case (">"):
				return GREATER_THAN;
			case (">="):
				return GREATER_THAN_EQUALS;
			case ("<"):
				return LESS_THAN;
			case ("<="):
				return LESS_THAN_EQUALS;
			default:
				throw new UnsupportedOperationException();
			}
		}

		public Associativity getAssociativity() {
			return associativity;
		}
	}
	private ASTBinaryOperator operator;
	private ASTExpression leftExpression;
	private ASTExpression rightExpression;

	/**
	 * Jackson binds each argument by the name given here, including the lowercase "valuelocation".
	 * Serialized input must use these exact names.
	 */
	public ASTBinaryOperation(@JsonProperty("valuelocation") final ValueLocation valuelocation,
	                          @JsonProperty("leftExpression") final ASTExpression leftExpression,
	                          @JsonProperty("rightExpression") final ASTExpression rightExpression,
	                          @JsonProperty("operator") final ASTBinaryOperator operator) {
		super(valuelocation);
		this.leftExpression = leftExpression;
		this.rightExpression = rightExpression;
		this.operator = operator;
	}

	@Override
	public <V> V accept(final DefaultActionASTNodeVisitor<V> visitor) {
		// Dispatches to the ASTBinaryOperation overload of visit.
		return visitor.visit(this);
	}

	public ASTExpression getLeftExpression() {
		return leftExpression;
	}

	public ASTExpression getRightExpression() {
		return rightExpression;
	}

	public ASTBinaryOperator getOperator() {
		return operator;
	}

	@Override
	public String toString() {
		return String.format("ASTBinaryOperation[leftExpression=%s,rightExpression=%s,operator=%s]",leftExpression,rightExpression,operator);
	}
}
