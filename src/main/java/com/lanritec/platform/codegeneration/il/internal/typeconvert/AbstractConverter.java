/*
 * Base visitor for converters that turn a source Java expression into an expression of another
 * type, built from JavaParser nodes. The base holds the source expression; subclasses return it
 * wrapped or unchanged, depending on the visited source type.
 */
package com.lanritec.platform.codegeneration.il.internal.typeconvert;

import com.github.javaparser.ast.expr.Expression;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ExceptionThrowingTypeVisitor;
import com.lanritec.platform.codegeneration.il.types.ILTypeVariable;
import com.lanritec.platform.codegeneration.il.types.ILValueType;

abstract class AbstractConverter extends ExceptionThrowingTypeVisitor<Expression> {

	private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$

	/**
	 * The expression that holds the value to be converted.
	 */
	protected final Expression source;

	public AbstractConverter(final Expression source) {
		this.source = source;
	}

	@Override
	public Expression visit(final ILTypeVariable typeVariable) {
		// A type variable converts the same way its bound would.
		return typeVariable.getBound().accept(this);
	}

	@Override
	public Expression visit(final ILValueType valueType) {
		return source;
	}
}
