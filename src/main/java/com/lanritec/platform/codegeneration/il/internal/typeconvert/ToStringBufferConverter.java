/*
 * Converter for a StringBuffer target. A text source becomes new StringBuffer(source) and a
 * StringBuffer record passes through. Any other scalar throws UnsupportedOperationException and
 * any other record throws IllegalStateException.
 */
package com.lanritec.platform.codegeneration.il.internal.typeconvert;

import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.ObjectCreationExpr;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.records.ILPlatformRecordType;
import com.lanritec.platform.codegeneration.il.types.records.PlatformRecords;

/**
 * Class which holds the conversion rules for each type to go to a StringBuffer: text is wrapped in
 * a new buffer, a buffer passes through.
 */
public class ToStringBufferConverter extends AbstractConverter {

	private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$

	public ToStringBufferConverter(Expression source) {
		super(source);
	}

	@Override
	public Expression visit(final ILScalar scalar) {
		if (scalar == ILScalar.TEXT) {
			// The null scope makes the generated creation unqualified. StringBuffer is named by
			// its simple name, which java.lang always provides.
			return new ObjectCreationExpr(null, new ClassOrInterfaceType(null, "StringBuffer"), NodeList.nodeList(source));
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public Expression visit(final ILPlatformRecordType platformRecordType) {
		// Only the StringBuffer record matches. The source is returned as it is, so the result is
		// the same buffer object.
		if (PlatformRecords.STRING_BUFFER.equals(platformRecordType)) {
			return source;
		}
		throw new IllegalStateException("Cannot convert StringBuffer to type: " + platformRecordType);
	}
}
