/*
 * Rewrites an IL expression into its Cell-wrapped form by visiting it. Field and indexed accesses
 * become field addresses. A type conversion is rebuilt so that it converts to a Cell of its
 * original target type, with its source wrapped recursively. Any other node throws
 * SemanticAnalysisException.
 */
package com.lanritec.belvarex.generation.internal.assembly.il;

import com.lanritec.platform.codegeneration.il.DefaultActionNodeVisitor;
import com.lanritec.platform.codegeneration.il.SemanticAnalysisException;
import com.lanritec.platform.codegeneration.il.nodes.ILExpression;
import com.lanritec.platform.codegeneration.il.nodes.ILFieldAccess;
import com.lanritec.platform.codegeneration.il.nodes.ILFieldAddress;
import com.lanritec.platform.codegeneration.il.nodes.ILIndexedAccess;
import com.lanritec.platform.codegeneration.il.nodes.ILNode;
import com.lanritec.platform.codegeneration.il.nodes.ILTypeConvert;
import com.lanritec.platform.codegeneration.il.types.ILTypeVariable;
import com.lanritec.platform.codegeneration.il.types.records.ILCellRecordType;

import java.util.Arrays;

public class CellWrapper extends DefaultActionNodeVisitor<ILExpression> {

	@Override
	protected ILExpression handle(ILNode node) {
		throw new SemanticAnalysisException("The node type " + node.getClass().getSimpleName() + " cannot be wrapped in a Cell.");
	}

	@Override
	public ILExpression visit(ILTypeConvert convert) {
		// Example: a conversion to T of a field access a becomes a conversion to Cell of T, with
		// the type variable named "X", whose source is the field address of a.
		return new ILTypeConvert(ILCellRecordType.CELL.construct(Arrays.asList(ILTypeVariable.typeVar(convert.getType(), "X"))), convert.getSource().accept(this));
	}

	@Override
	public ILExpression visit(ILFieldAccess access) {
		return new ILFieldAddress(access);
	}

	@Override
	public ILExpression visit(ILIndexedAccess access) {
		return new ILFieldAddress(access);
	}

}
