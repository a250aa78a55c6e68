/*
 * Converts to a cell: a cell record or a plain value type is returned as the same source
 * expression with no wrapping, and any other source type falls to the inherited visitor methods.
 */
package com.lanritec.platform.codegeneration.il.internal.typeconvert;

import com.github.javaparser.ast.expr.Expression;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ILValueType;
import com.lanritec.platform.codegeneration.il.types.records.ILCellRecordType;

/**
 * Class which holds the conversion rules for each type to go to Cell.
 */
public class ToCellConverter extends AbstractConverter {

	private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$

	public ToCellConverter(Expression source) {
		super(source);
	}

	@Override
	public Expression visit(final ILCellRecordType cellRecordType) {
		return source;
	}

	@Override
	public Expression visit(ILValueType valueType) {
		return source;
	}

}
