package com.lanritec.platform.codegeneration.ast.types.visitors;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.types.ASTGroupType;
import com.lanritec.platform.codegeneration.ast.types.ASTListType;
import com.lanritec.platform.codegeneration.ast.types.ASTPageType;
import com.lanritec.platform.codegeneration.ast.types.ASTParameterPageType;
import com.lanritec.platform.codegeneration.ast.types.ASTScalarType;
import com.lanritec.platform.codegeneration.ast.types.ASTTypeName;

/**
 * Default AST type name visitor that handles each type by calling handle method.
 * 
 * @param <V>
 *            return type for type name visitor
 */
public abstract class DefaultActionTypeNameVisitor<V> implements ASTTypeNameVisitor<V> {
	/**
	 * Held only so the registration call runs when the class loads.
	 */
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * Indicates that type has been visited.
	 * 
	 * Default handling of any type name can be put in this method;
	 * 
	 * @param aTypeName
	 *            visited type name - never null
	 * @return value computed by the visitor;
	 */
	protected abstract V handle(ASTTypeName aTypeName);

	/**
	 * Falls back to handle for the generic type name, like every other overload here.
	 */
	@Override
	public V visit(ASTTypeName aTypeName) {
		return handle(aTypeName);
	}

	/**
	 * Subclasses override single overloads to special-case a kind; any kind not overridden goes to
	 * handle.
	 */
	@Override
	public V visit(ASTScalarType aScalarType) {
		return handle(aScalarType);
	}

	@Override
	public V visit(ASTPageType aPageType) {
		return handle(aPageType);
	}

	@Override
	public V visit(ASTParameterPageType aParameterPageType) {
		return handle(aParameterPageType);
	}

	@Override
	public V visit(ASTListType aListType) {
		return handle(aListType);
	}

	/**
	 * No override for ASTValueType is present here, so subclasses must implement that interface
	 * method themselves.
	 */
	@Override
	public V visit(ASTGroupType aGroupType) {
		return handle(aGroupType);
	}
}
