/*
 * Splits a chained page field access into a root expression and the ordered list of accesses that
 * follow it. The constructor walks the chain from the outermost access inward, following each
 * access's record. Each access on a page record, and each indexed access, is pushed onto the front
 * of the suffix. The walk stops at a field access on a page directory record, a keyword reference
 * or a function call, and that node becomes the prefix. Type conversions are passed through, while
 * other node kinds throw; callers read getPrefix and getSuffix once construction has finished.
 */
package com.lanritec.platform.codegeneration.il.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.ILVisitor;
import com.lanritec.platform.codegeneration.il.nodes.ILAssignment;
import com.lanritec.platform.codegeneration.il.nodes.ILBinaryOperation;
import com.lanritec.platform.codegeneration.il.nodes.ILBlock;
import com.lanritec.platform.codegeneration.il.nodes.ILConstant;
import com.lanritec.platform.codegeneration.il.nodes.ILEvaluateWithPage;
import com.lanritec.platform.codegeneration.il.nodes.ILExitLoop;
import com.lanritec.platform.codegeneration.il.nodes.ILExpression;
import com.lanritec.platform.codegeneration.il.nodes.ILFieldAccess;
import com.lanritec.platform.codegeneration.il.nodes.ILFieldAddress;
import com.lanritec.platform.codegeneration.il.nodes.ILFieldRemove;
import com.lanritec.platform.codegeneration.il.nodes.ILFunctionCall;
import com.lanritec.platform.codegeneration.il.nodes.ILFunctionDefinition;
import com.lanritec.platform.codegeneration.il.nodes.ILIf;
import com.lanritec.platform.codegeneration.il.nodes.ILIfElse;
import com.lanritec.platform.codegeneration.il.nodes.ILIndexedAccess;
import com.lanritec.platform.codegeneration.il.nodes.ILLet;
import com.lanritec.platform.codegeneration.il.nodes.ILLetPage;
import com.lanritec.platform.codegeneration.il.nodes.ILListConstructor;
import com.lanritec.platform.codegeneration.il.nodes.ILLoop;
import com.lanritec.platform.codegeneration.il.nodes.ILNullValue;
import com.lanritec.platform.codegeneration.il.nodes.ILPageDirectory;
import com.lanritec.platform.codegeneration.il.nodes.ILParamConstructor;
import com.lanritec.platform.codegeneration.il.nodes.ILProgramText;
import com.lanritec.platform.codegeneration.il.nodes.ILReference;
import com.lanritec.platform.codegeneration.il.nodes.ILSpecialSelector;
import com.lanritec.platform.codegeneration.il.nodes.ILTernaryOperation;
import com.lanritec.platform.codegeneration.il.nodes.ILTracePoint;
import com.lanritec.platform.codegeneration.il.nodes.ILTypeConvert;
import com.lanritec.platform.codegeneration.il.nodes.ILUnaryOperation;
import com.lanritec.platform.codegeneration.il.nodes.ILUnit;
import com.lanritec.platform.codegeneration.il.nodes.ILVariableDeclaration;
import com.lanritec.platform.codegeneration.il.nodes.ParameterOutputDescriptor;
import com.lanritec.platform.codegeneration.il.nodes.references.ILReturn;
import com.lanritec.platform.codegeneration.il.nodes.references.KeywordReferenceResolver;
import com.lanritec.platform.codegeneration.il.types.ExceptionThrowingTypeVisitor;
import com.lanritec.platform.codegeneration.il.types.records.ILCellRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILPageDirectoryRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILPageRecordType;

import java.util.LinkedList;

public class PageReferenceChainUnwrapper implements ILVisitor<Void> {


    private static final String VERSION = ModuleVersion.register("$Id:$");
    /**
     * Accesses after the prefix, ordered from the one nearest the root to the one passed to the
     * constructor, because the inward walk adds each step with addFirst. getSuffix hands out this
     * same list, so a caller's changes to it are seen by this instance.
     */
    protected final LinkedList<ILFieldAccess> suffix;

    /**
     * Assigned only when the walk reaches a stopping node; before that, or if the walk throws
     * first, it is null.
     */
    protected ILExpression prefix;

    /**
     * The whole walk runs here, so suffix must exist before accept is called. Example: for an
     * access C whose record B is a page-record access, and B's record A is an access on a page
     * directory, the result is prefix A and suffix [B, C].
     */
    public PageReferenceChainUnwrapper(ILFieldAccess unwrap) {
        this.suffix = new LinkedList<>();
        unwrap.accept(this);
    }

    /**
     * Literals and operators cannot be the record that a chained access reads from, so reaching
     * one is treated as an illegal state.
     */
    @Override
    public Void visit(ILNullValue nullValue) {
        throw new IllegalStateException();
    }

    @Override
    public Void visit(ILConstant constant) {
        throw new IllegalStateException();
    }

    /**
     * A conversion adds no step to the chain; the walk continues on its source as if the
     * conversion were absent.
     */
    @Override
    public Void visit(ILTypeConvert typeConvert) {
        return typeConvert.getSource().accept(this);
    }

    @Override
    public Void visit(ILUnaryOperation unaryOperation) {
        throw new IllegalStateException();
    }

    @Override
    public Void visit(ILBinaryOperation binaryOperation) {
        throw new IllegalStateException();
    }

    @Override
    public Void visit(ILTernaryOperation ternaryOperation) {
        throw new IllegalStateException();
    }

    @Override
    public Void visit(ILFieldAccess fieldAccess) {
        // The kind of record this access reads from decides the outcome: page records extend the
        // suffix, page directories end the walk, and cell records are rejected.
        fieldAccess.getRecord().getType().accept(new ExceptionThrowingTypeVisitor<Void>() {
            @Override
            public Void visit(ILPageRecordType pageRecordType) {
                // Prepending before recursing keeps the root-to-leaf order, since every later
                // addition comes from nearer the root.
                PageReferenceChainUnwrapper.this.suffix.addFirst(fieldAccess);
                fieldAccess.getRecord().accept(PageReferenceChainUnwrapper.this);
                return null;
            }

            @Override
            public Void visit(ILPageDirectoryRecordType pageDirectoryType) {
                // The access on the directory itself is kept whole as the prefix rather than
                // entering the suffix, and recursion stops here.
                PageReferenceChainUnwrapper.this.prefix = fieldAccess;
                return null;
            }
            @Override
            public Void visit(ILCellRecordType cellRecordType) {
                throw new UnsupportedOperationException();
            }
        });
        return null;
    }

    @Override
    public Void visit(ILIndexedAccess ilIndexedAccess) {
        // The indexed access is wrapped as one suffix step, carrying the FORCE_READ_VIA_PROP_REF
        // hint only when the collection has it.
        suffix.addFirst(ilIndexedAccess.getCollection().hasHint(ILExpression.CompilerHints.FORCE_READ_VIA_PROP_REF)
                ? new IndexedPropertyAccess(ilIndexedAccess, ILExpression.CompilerHints.FORCE_READ_VIA_PROP_REF)
                : new IndexedPropertyAccess(ilIndexedAccess));
        // The collection must be a field access, or this cast fails with ClassCastException. Its
        // record is visited directly, so the collection access is not added as a step of its own,
        // and its record type is not checked here as it is in visit(ILFieldAccess).
        ILFieldAccess fieldAccess = (ILFieldAccess) ilIndexedAccess.getCollection();
        fieldAccess.getRecord().accept(this);
        return null;
    }

    public ILExpression getPrefix() {
        return prefix;
    }

    public LinkedList<ILFieldAccess> getSuffix() {
        return suffix;
    }

    @Override
    public Void visit(ILPageDirectory pageDirectory) {
        throw new IllegalStateException();
    }

    @Override
    public Void visit(ILFieldAddress fieldAddress) {
        throw new IllegalStateException();
    }

    @Override
    public Void visit(ILReference namedReference) {
        // Only references resolved by a keyword resolver can root a chain; any other reference is
        // unsupported.
        if (namedReference.getResolver() instanceof KeywordReferenceResolver) {
            prefix = namedReference;
            return null;
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public Void visit(ILAssignment fieldAssignment) {
        // Assignments, blocks, let forms and selectors cannot sit inside an access chain, so
        // meeting one is an illegal state.
        throw new IllegalStateException();
    }

    @Override
    public Void visit(ILBlock block) {
        throw new IllegalStateException();
    }

    @Override
    public Void visit(ILLetPage letPage) {
        throw new IllegalStateException();
    }

    @Override
    public Void visit(ILLet let) {
        throw new IllegalStateException();
    }
    @Override
    public Void visit(ILSpecialSelector ilSpecialSelectors) {
        throw new IllegalStateException();
    }

    @Override
    public Void visit(ILFunctionCall functionCall) {
        // The call as a whole becomes the root, and its arguments are not examined.
        this.prefix = functionCall;
        return null;
    }

    @Override
    public Void visit(ILProgramText programText) {
        // Program text, definitions and declarations are rejected as unsupported rather than as an
        // illegal state.
        throw new UnsupportedOperationException();
    }

    @Override
    public Void visit(ILParamConstructor paramConstructor) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Void visit(ILReturn ilReturn) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Void visit(ILFunctionDefinition ilFunctionDefinition) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Void visit(ILUnit ilUnit) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Void visit(ILVariableDeclaration ilVariableDeclaration) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Void visit(ParameterOutputDescriptor descriptor) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Void visit(ILListConstructor listConstructor) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Void visit(ILIf ilIf) {
        // Control-flow nodes are likewise rejected as unsupported, so an access chain cannot pass
        // through an if, a trace point or a page evaluation.
        throw new UnsupportedOperationException();
    }

    @Override
    public Void visit(ILIfElse ifElse) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Void visit(ILEvaluateWithPage evaluateWithPage) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Void visit(ILTracePoint tracePoint) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Void visit(ILFieldRemove fieldRemove) {
        // A field removal has no value to read through, so it is treated as an illegal state like
        // the other non-expression nodes.
        throw new IllegalStateException();
    }

    @Override
    public Void visit(ILLoop loop) {
        // Loops and loop exits are unsupported as chain elements as well.
        throw new UnsupportedOperationException();
    }

    @Override
    public Void visit(ILExitLoop exitLoop) {
        throw new UnsupportedOperationException();
    }
}
