/*
 * Converter for a target of Object. The source expression is returned unchanged, with no cast or
 * call added.
 */
package com.lanritec.platform.codegeneration.il.internal.typeconvert;

import com.github.javaparser.ast.expr.Expression;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ILType;

/**
 * Class which holds the conversion rules for each type to go to a value (Object): every value is
 * already one, scalars by boxing, so the source is used as it is.
 */
public class ToObjectConverter extends AbstractConverter {

	private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$

	public ToObjectConverter(Expression source) {
		super(source);
	}

	@Override
	protected Expression handle(final ILType type) {
		return source;
	}
}
