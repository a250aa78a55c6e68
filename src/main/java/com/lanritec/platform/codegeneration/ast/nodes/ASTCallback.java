/*
 * Wraps an expression together with a strategy that maps an ILELBridge and an ILExpression to a
 * statement of type S. Both constructors store the strategy in the same two-argument form, so
 * visitors that call getCallbackStrategy always get a BiFunction, whichever constructor built the
 * node.
 */
package com.lanritec.platform.codegeneration.ast.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.visitors.DefaultActionASTNodeVisitor;
import com.lanritec.platform.codegeneration.il.ILELBridge;
import com.lanritec.platform.codegeneration.il.nodes.ILExpression;

import java.util.function.BiFunction;
import java.util.function.Function;

public class ASTCallback<E extends ASTExpression, S extends ASTStatement> extends AbstractASTNode implements ASTExpression {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * Always two-argument. A one-argument strategy given to the first constructor is wrapped by
	 * adoptToBiFunction.
	 */
	private BiFunction<ILELBridge, ILExpression, S> callbackStrategy;
	private E expressionToEvaluate;

	public ASTCallback(final ValueLocation valueLocation, final E expressionToEvaluate, final Function<ILExpression, S> callbackStrategy) {
		super(valueLocation);
		this.expressionToEvaluate = expressionToEvaluate;
		this.callbackStrategy = adoptToBiFunction(callbackStrategy);
	}

	public ASTCallback(final ValueLocation valueLocation, final BiFunction<ILELBridge, ILExpression, S> callbackStrategyForBiFunction, final E expressionToEvaluate) {
		super(valueLocation);
		this.callbackStrategy = callbackStrategyForBiFunction;
		this.expressionToEvaluate = expressionToEvaluate;
	}

	public BiFunction<ILELBridge, ILExpression, S> getCallbackStrategy() {
		return callbackStrategy;
	}

	public E getExpressionToEvaluate() {
		return expressionToEvaluate;
	}

	@Override
	public <V> V accept(DefaultActionASTNodeVisitor<V> visitor) {
		return visitor.visit(this);
	}

	@Override
	public String toString() {
		return String.format("ASTCallback[expressionToEvaluate=%s, callbackStrategy=%s]", this.expressionToEvaluate, this.callbackStrategy);
	}

	/**
	 * Returns a lambda that ignores its ILELBridge argument and applies the given function to the
	 * ILExpression. For a function f, calling the result with (bridge, expr) gives f.apply(expr).
	 * A null function shows up only when the lambda runs, as a NullPointerException.
	 */
	private BiFunction<ILELBridge, ILExpression, S> adoptToBiFunction(Function<ILExpression, S> function) {
		return (b, e) -> function.apply(e);
	}

}
