package com.lanritec.belvarex.generation.internal.assembly.parser.antlr4.generated;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link Prpc71ExprParser}.
 * 
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface Prpc71ExprVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by {@link Prpc71ExprParser#initCodeBlock}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitInitCodeBlock(Prpc71ExprParser.InitCodeBlockContext ctx);
	/**
	 * Visit a parse tree produced by {@link Prpc71ExprParser#contextBlock}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitContextBlock(Prpc71ExprParser.ContextBlockContext ctx);
	/**
	 * Visit a parse tree produced by {@link Prpc71ExprParser#context}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitContext(Prpc71ExprParser.ContextContext ctx);
	/**
	 * Visit a parse tree produced by {@link Prpc71ExprParser#block}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBlock(Prpc71ExprParser.BlockContext ctx);
	/**
	 * Visit a parse tree produced by {@link Prpc71ExprParser#statement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStatement(Prpc71ExprParser.StatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link Prpc71ExprParser#contextAssignment}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitContextAssignment(Prpc71ExprParser.ContextAssignmentContext ctx);
	/**
	 * Visit a parse tree produced by {@link Prpc71ExprParser#assignment}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAssignment(Prpc71ExprParser.AssignmentContext ctx);
	/**
	 * Visit a parse tree produced by {@link Prpc71ExprParser#initExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitInitExpression(Prpc71ExprParser.InitExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link Prpc71ExprParser#expr}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpr(Prpc71ExprParser.ExprContext ctx);
	/**
	 * Visit a parse tree produced by {@link Prpc71ExprParser#exprList}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExprList(Prpc71ExprParser.ExprListContext ctx);
	/**
	 * Visit a parse tree produced by {@link Prpc71ExprParser#function}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFunction(Prpc71ExprParser.FunctionContext ctx);
	/**
	 * Visit a parse tree produced by {@link Prpc71ExprParser#namespaceQual}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNamespaceQual(Prpc71ExprParser.NamespaceQualContext ctx);
	/**
	 * Visit a parse tree produced by {@link Prpc71ExprParser#rulesetIdent}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRulesetIdent(Prpc71ExprParser.RulesetIdentContext ctx);
	/**
	 * Visit a parse tree produced by {@link Prpc71ExprParser#keyedParameter}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitKeyedParameter(Prpc71ExprParser.KeyedParameterContext ctx);
	/**
	 * Visit a parse tree produced by {@link Prpc71ExprParser#keyedParameterList}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitKeyedParameterList(Prpc71ExprParser.KeyedParameterListContext ctx);
	/**
	 * Visit a parse tree produced by {@link Prpc71ExprParser#parameterizedPageName}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitParameterizedPageName(Prpc71ExprParser.ParameterizedPageNameContext ctx);
	/**
	 * Visit a parse tree produced by {@link Prpc71ExprParser#reference}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitReference(Prpc71ExprParser.ReferenceContext ctx);
	/**
	 * Visit a parse tree produced by {@link Prpc71ExprParser#qualifiedReference}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitQualifiedReference(Prpc71ExprParser.QualifiedReferenceContext ctx);
	/**
	 * Visit a parse tree produced by {@link Prpc71ExprParser#selector}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSelector(Prpc71ExprParser.SelectorContext ctx);
	/**
	 * Visit a parse tree produced by {@link Prpc71ExprParser#angleBracketedIdentifier}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAngleBracketedIdentifier(Prpc71ExprParser.AngleBracketedIdentifierContext ctx);
	/**
	 * Visit a parse tree produced by {@link Prpc71ExprParser#constant}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitConstant(Prpc71ExprParser.ConstantContext ctx);
}
