package com.lanritec.platform.codegeneration.ast.types.visitors;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.types.ASTTypeName;

/**
 * Default action type name visitor that throws an UnsupportedOperationException when a type name visit is encountered.
 * 
 */
public abstract class ExceptionThrowingASTTypeNameVisitor<V> extends DefaultActionTypeNameVisitor<V> {
	/**
	 * Held only so the registration call runs when the class loads.
	 */
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * Any type kind a subclass does not override fails fast instead of returning a default value.
	 */
	@Override
	protected V handle(ASTTypeName aTypeName) {
		// The message embeds the type name's toString, so its output decides what the error shows.
		throw new UnsupportedOperationException(String.format("Unsupported ASTTypeName: %s", aTypeName));
	}
}
