/*
 * Rewrites an IL expression into the form that is stored in a cell, working through the expression
 * tree with a visitor. Field and indexed accesses become field addresses. Type conversions are
 * rebuilt to target a Cell record type, and their source is wrapped in turn. Any other node type
 * raises a SemanticAnalysisException.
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

/**
 * This class wraps an IL expression in a cell.
 */
public class CellWrapper extends DefaultActionNodeVisitor<ILExpression>
    {
    @Override
    protected ILExpression handle(ILNode node)
        {
        throw new SemanticAnalysisException("The node type " + node.getClass().getSimpleName() + " cannot be wrapped in a Cell.");
        }

    @Override
    public ILExpression visit(ILTypeConvert convert)
        {
        // A conversion to type T becomes a conversion to Cell with type variable X bound to T. Its
        // source is wrapped recursively, so the chain must end in a field or indexed access or
        // handle throws.
        return new ILTypeConvert(ILCellRecordType.CELL.construct(Arrays.asList(ILTypeVariable.typeVar(convert.getType(), "X"))), (ILExpression)convert.getSource().accept(this));
        }

    @Override
    public ILExpression visit(ILFieldAccess access)
        {
        // The access is not recursed into; the whole node becomes the target of the address.
        return new ILFieldAddress(access);
        }

    @Override
    public ILExpression visit(ILIndexedAccess access)
        {
        return new ILFieldAddress(access);
        }
    }
