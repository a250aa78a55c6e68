package com.lanritec.belvarex.generation.internal.assembly.parser.antlr4.generated;

import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;

/**
 * Every visit method here only walks the children, so a subclass overrides just the rule contexts
 * it cares about; the result of the walk is whatever AbstractParseTreeVisitor's aggregation keeps,
 * by default the last child's value.
 */
public class JspWhen71ExprBaseVisitor<T> extends AbstractParseTreeVisitor<T> implements
		JspWhen71ExprVisitor<T> {
	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation returns the result of calling
	 * {@link #visitChildren} on {@code ctx}.
	 * </p>
	 */
	@Override
	public T visitInitExpression(JspWhen71ExprParser.InitExpressionContext ctx) {
		// Returning visitChildren rather than null keeps traversal going into nested rules that
		// have no override.
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation returns the result of calling
	 * {@link #visitChildren} on {@code ctx}.
	 * </p>
	 */
	@Override
	public T visitExpr(JspWhen71ExprParser.ExprContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation returns the result of calling
	 * {@link #visitChildren} on {@code ctx}.
	 * </p>
	 */
	@Override
	public T visitReference(JspWhen71ExprParser.ReferenceContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation returns the result of calling
	 * {@link #visitChildren} on {@code ctx}.
	 * </p>
	 */
	@Override
	public T visitValue(JspWhen71ExprParser.ValueContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation returns the result of calling
	 * {@link #visitChildren} on {@code ctx}.
	 * </p>
	 */
	@Override
	public T visitQualifiedReference(JspWhen71ExprParser.QualifiedReferenceContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation returns the result of calling
	 * {@link #visitChildren} on {@code ctx}.
	 * </p>
	 */
	@Override
	public T visitSelector(JspWhen71ExprParser.SelectorContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation returns the result of calling
	 * {@link #visitChildren} on {@code ctx}.
	 * </p>
	 */
	@Override
	public T visitConstant(JspWhen71ExprParser.ConstantContext ctx) {
		return visitChildren(ctx);
	}
}
