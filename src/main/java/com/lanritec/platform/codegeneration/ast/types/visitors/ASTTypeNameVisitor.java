package com.lanritec.platform.codegeneration.ast.types.visitors;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.types.ASTGroupType;
import com.lanritec.platform.codegeneration.ast.types.ASTListType;
import com.lanritec.platform.codegeneration.ast.types.ASTPageType;
import com.lanritec.platform.codegeneration.ast.types.ASTParameterPageType;
import com.lanritec.platform.codegeneration.ast.types.ASTScalarType;
import com.lanritec.platform.codegeneration.ast.types.ASTTypeName;
import com.lanritec.platform.codegeneration.ast.types.ASTValueType;

/**
 * Visitor over AST type names; each concrete type kind has its own overload, so the static type of
 * the argument picks the method.
 */
public interface ASTTypeNameVisitor<V> {
	/**
	 * Registering the version string at class load is the only effect of this constant.
	 */
	String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * Visit method for generic types.
	 * 
	 * @param aTypeName
	 *            generic type - never null;
	 * @return value computed by the visitor;
	 */
	V visit(ASTTypeName aTypeName);

	/**
	 * Visit method for scalar types.
	 * 
	 * @param aScalarType
	 *            visited type - never null;
	 * @return value computed by the visitor;
	 */
	V visit(ASTScalarType aScalarType);

	/**
	 * Visit method for page types.
	 * 
	 * @param aPageType
	 *            visited type - never null;
	 * @return value computed by the visitor;
	 */
	V visit(ASTPageType aPageType);

	/**
	 * Visit method for parameter page types.
	 * 
	 * @param aParameterPageType
	 *            visited type - never null;
	 * @return value computed by the visitor;
	 */
	V visit(ASTParameterPageType aParameterPageType);

	/**
	 * Visit method for list types.
	 * 
	 * @param aListType
	 *            visited type - never null;
	 * @return value computed by the visitor;
	 */
	V visit(ASTListType aListType);

	/**
	 * Visit method for group types.
	 * 
	 * @param aGroupType
	 *            visited type - never null;
	 * @return value computed by the visitor;
	 */
	V visit(ASTGroupType aGroupType);

	/**
	 * Visit method for value types
	 * 
	 * @param aValueType
	 *            visited type - never null;
	 * @return value computed by the visitor;
	 */
	V visit(ASTValueType aValueType);
}
