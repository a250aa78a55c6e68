package com.lanritec.belvarex.generation.internal.assembly.parser.antlr4.generated;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link JspWhen71ExprParser}.
 *
 * @param <T>
 *            The return type of the visit operation. Use {@link Void} for
 *            operations with no return type.
 */
public interface JspWhen71ExprVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by {@link JspWhen71ExprParser#initExpression}
	 * .
	 *
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitInitExpression(JspWhen71ExprParser.InitExpressionContext ctx);

	/**
	 * Visit a parse tree produced by {@link JspWhen71ExprParser#expr}.
	 *
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitExpr(JspWhen71ExprParser.ExprContext ctx);

	/**
	 * Visit a parse tree produced by {@link JspWhen71ExprParser#reference}.
	 *
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitReference(JspWhen71ExprParser.ReferenceContext ctx);

	/**
	 * Visit a parse tree produced by {@link JspWhen71ExprParser#value}.
	 *
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitValue(JspWhen71ExprParser.ValueContext ctx);

	/**
	 * Visit a parse tree produced by
	 * {@link JspWhen71ExprParser#qualifiedReference}.
	 *
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitQualifiedReference(JspWhen71ExprParser.QualifiedReferenceContext ctx);

	/**
	 * Visit a parse tree produced by {@link JspWhen71ExprParser#selector}.
	 *
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitSelector(JspWhen71ExprParser.SelectorContext ctx);

	/**
	 * Visit a parse tree produced by {@link JspWhen71ExprParser#constant}.
	 *
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitConstant(JspWhen71ExprParser.ConstantContext ctx);
}
