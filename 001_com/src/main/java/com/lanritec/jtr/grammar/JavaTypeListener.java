package com.lanritec.jtr.grammar;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link JavaTypeParser}.
 */
public interface JavaTypeListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link JavaTypeParser#type}.
	 * @param ctx the parse tree
	 */
	void enterType(JavaTypeParser.TypeContext ctx);
	/**
	 * Exit a parse tree produced by {@link JavaTypeParser#type}.
	 * @param ctx the parse tree
	 */
	void exitType(JavaTypeParser.TypeContext ctx);
	/**
	 * Enter a parse tree produced by {@link JavaTypeParser#primitiveType}.
	 * @param ctx the parse tree
	 */
	void enterPrimitiveType(JavaTypeParser.PrimitiveTypeContext ctx);
	/**
	 * Exit a parse tree produced by {@link JavaTypeParser#primitiveType}.
	 * @param ctx the parse tree
	 */
	void exitPrimitiveType(JavaTypeParser.PrimitiveTypeContext ctx);
	/**
	 * Enter a parse tree produced by {@link JavaTypeParser#numericType}.
	 * @param ctx the parse tree
	 */
	void enterNumericType(JavaTypeParser.NumericTypeContext ctx);
	/**
	 * Exit a parse tree produced by {@link JavaTypeParser#numericType}.
	 * @param ctx the parse tree
	 */
	void exitNumericType(JavaTypeParser.NumericTypeContext ctx);
	/**
	 * Enter a parse tree produced by {@link JavaTypeParser#integralType}.
	 * @param ctx the parse tree
	 */
	void enterIntegralType(JavaTypeParser.IntegralTypeContext ctx);
	/**
	 * Exit a parse tree produced by {@link JavaTypeParser#integralType}.
	 * @param ctx the parse tree
	 */
	void exitIntegralType(JavaTypeParser.IntegralTypeContext ctx);
	/**
	 * Enter a parse tree produced by {@link JavaTypeParser#floatingPointType}.
	 * @param ctx the parse tree
	 */
	void enterFloatingPointType(JavaTypeParser.FloatingPointTypeContext ctx);
	/**
	 * Exit a parse tree produced by {@link JavaTypeParser#floatingPointType}.
	 * @param ctx the parse tree
	 */
	void exitFloatingPointType(JavaTypeParser.FloatingPointTypeContext ctx);
	/**
	 * Enter a parse tree produced by {@link JavaTypeParser#referenceType}.
	 * @param ctx the parse tree
	 */
	void enterReferenceType(JavaTypeParser.ReferenceTypeContext ctx);
	/**
	 * Exit a parse tree produced by {@link JavaTypeParser#referenceType}.
	 * @param ctx the parse tree
	 */
	void exitReferenceType(JavaTypeParser.ReferenceTypeContext ctx);
	/**
	 * Enter a parse tree produced by {@link JavaTypeParser#classOrInterfaceType}.
	 * @param ctx the parse tree
	 */
	void enterClassOrInterfaceType(JavaTypeParser.ClassOrInterfaceTypeContext ctx);
	/**
	 * Exit a parse tree produced by {@link JavaTypeParser#classOrInterfaceType}.
	 * @param ctx the parse tree
	 */
	void exitClassOrInterfaceType(JavaTypeParser.ClassOrInterfaceTypeContext ctx);
	/**
	 * Enter a parse tree produced by {@link JavaTypeParser#classType}.
	 * @param ctx the parse tree
	 */
	void enterClassType(JavaTypeParser.ClassTypeContext ctx);
	/**
	 * Exit a parse tree produced by {@link JavaTypeParser#classType}.
	 * @param ctx the parse tree
	 */
	void exitClassType(JavaTypeParser.ClassTypeContext ctx);
	/**
	 * Enter a parse tree produced by {@link JavaTypeParser#classType_lf_classOrInterfaceType}.
	 * @param ctx the parse tree
	 */
	void enterClassType_lf_classOrInterfaceType(JavaTypeParser.ClassType_lf_classOrInterfaceTypeContext ctx);
	/**
	 * Exit a parse tree produced by {@link JavaTypeParser#classType_lf_classOrInterfaceType}.
	 * @param ctx the parse tree
	 */
	void exitClassType_lf_classOrInterfaceType(JavaTypeParser.ClassType_lf_classOrInterfaceTypeContext ctx);
	/**
	 * Enter a parse tree produced by {@link JavaTypeParser#classType_lfno_classOrInterfaceType}.
	 * @param ctx the parse tree
	 */
	void enterClassType_lfno_classOrInterfaceType(JavaTypeParser.ClassType_lfno_classOrInterfaceTypeContext ctx);
	/**
	 * Exit a parse tree produced by {@link JavaTypeParser#classType_lfno_classOrInterfaceType}.
	 * @param ctx the parse tree
	 */
	void exitClassType_lfno_classOrInterfaceType(JavaTypeParser.ClassType_lfno_classOrInterfaceTypeContext ctx);
	/**
	 * Enter a parse tree produced by {@link JavaTypeParser#interfaceType}.
	 * @param ctx the parse tree
	 */
	void enterInterfaceType(JavaTypeParser.InterfaceTypeContext ctx);
	/**
	 * Exit a parse tree produced by {@link JavaTypeParser#interfaceType}.
	 * @param ctx the parse tree
	 */
	void exitInterfaceType(JavaTypeParser.InterfaceTypeContext ctx);
	/**
	 * Enter a parse tree produced by {@link JavaTypeParser#interfaceType_lf_classOrInterfaceType}.
	 * @param ctx the parse tree
	 */
	void enterInterfaceType_lf_classOrInterfaceType(JavaTypeParser.InterfaceType_lf_classOrInterfaceTypeContext ctx);
	/**
	 * Exit a parse tree produced by {@link JavaTypeParser#interfaceType_lf_classOrInterfaceType}.
	 * @param ctx the parse tree
	 */
	void exitInterfaceType_lf_classOrInterfaceType(JavaTypeParser.InterfaceType_lf_classOrInterfaceTypeContext ctx);
	/**
	 * Enter a parse tree produced by {@link JavaTypeParser#interfaceType_lfno_classOrInterfaceType}.
	 * @param ctx the parse tree
	 */
	void enterInterfaceType_lfno_classOrInterfaceType(JavaTypeParser.InterfaceType_lfno_classOrInterfaceTypeContext ctx);
	/**
	 * Exit a parse tree produced by {@link JavaTypeParser#interfaceType_lfno_classOrInterfaceType}.
	 * @param ctx the parse tree
	 */
	void exitInterfaceType_lfno_classOrInterfaceType(JavaTypeParser.InterfaceType_lfno_classOrInterfaceTypeContext ctx);
	/**
	 * Enter a parse tree produced by {@link JavaTypeParser#arrayType}.
	 * @param ctx the parse tree
	 */
	void enterArrayType(JavaTypeParser.ArrayTypeContext ctx);
	/**
	 * Exit a parse tree produced by {@link JavaTypeParser#arrayType}.
	 * @param ctx the parse tree
	 */
	void exitArrayType(JavaTypeParser.ArrayTypeContext ctx);
	/**
	 * Enter a parse tree produced by {@link JavaTypeParser#dims}.
	 * @param ctx the parse tree
	 */
	void enterDims(JavaTypeParser.DimsContext ctx);
	/**
	 * Exit a parse tree produced by {@link JavaTypeParser#dims}.
	 * @param ctx the parse tree
	 */
	void exitDims(JavaTypeParser.DimsContext ctx);
	/**
	 * Enter a parse tree produced by {@link JavaTypeParser#typeArguments}.
	 * @param ctx the parse tree
	 */
	void enterTypeArguments(JavaTypeParser.TypeArgumentsContext ctx);
	/**
	 * Exit a parse tree produced by {@link JavaTypeParser#typeArguments}.
	 * @param ctx the parse tree
	 */
	void exitTypeArguments(JavaTypeParser.TypeArgumentsContext ctx);
	/**
	 * Enter a parse tree produced by {@link JavaTypeParser#typeArgumentList}.
	 * @param ctx the parse tree
	 */
	void enterTypeArgumentList(JavaTypeParser.TypeArgumentListContext ctx);
	/**
	 * Exit a parse tree produced by {@link JavaTypeParser#typeArgumentList}.
	 * @param ctx the parse tree
	 */
	void exitTypeArgumentList(JavaTypeParser.TypeArgumentListContext ctx);
	/**
	 * Enter a parse tree produced by {@link JavaTypeParser#typeArgument}.
	 * @param ctx the parse tree
	 */
	void enterTypeArgument(JavaTypeParser.TypeArgumentContext ctx);
	/**
	 * Exit a parse tree produced by {@link JavaTypeParser#typeArgument}.
	 * @param ctx the parse tree
	 */
	void exitTypeArgument(JavaTypeParser.TypeArgumentContext ctx);
	/**
	 * Enter a parse tree produced by {@link JavaTypeParser#wildcard}.
	 * @param ctx the parse tree
	 */
	void enterWildcard(JavaTypeParser.WildcardContext ctx);
	/**
	 * Exit a parse tree produced by {@link JavaTypeParser#wildcard}.
	 * @param ctx the parse tree
	 */
	void exitWildcard(JavaTypeParser.WildcardContext ctx);
	/**
	 * Enter a parse tree produced by {@link JavaTypeParser#wildcardBounds}.
	 * @param ctx the parse tree
	 */
	void enterWildcardBounds(JavaTypeParser.WildcardBoundsContext ctx);
	/**
	 * Exit a parse tree produced by {@link JavaTypeParser#wildcardBounds}.
	 * @param ctx the parse tree
	 */
	void exitWildcardBounds(JavaTypeParser.WildcardBoundsContext ctx);
}
