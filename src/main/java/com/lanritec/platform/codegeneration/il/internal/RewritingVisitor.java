/*
 * Rebuilds an IL tree bottom-up and lets a delegate visitor decide what each rebuilt node becomes.
 * For each node, the children are first rewritten by calling accept(this), and a new node of the
 * same kind is built from the results. That new node is then passed to the delegate through
 * accept(delegate), and the delegate's return value replaces the node. The delegate therefore
 * always sees children that are already in their final form, and a delegate that hands each node
 * back unchanged yields a structural copy. Rewritten children are cast back to the kind the parent
 * constructor needs, such as ILExpression, ILStatement or ILBlock. The delegate must therefore
 * return a node of a compatible kind, or a ClassCastException follows.
 */
package com.lanritec.platform.codegeneration.il.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.tracer.AbstractTracerMetaData;
import com.lanritec.platform.codegeneration.il.ILVisitor;
import com.lanritec.platform.codegeneration.il.nodes.ILAssignment;
import com.lanritec.platform.codegeneration.il.nodes.ILBinaryOperation;
import com.lanritec.platform.codegeneration.il.nodes.ILBinding;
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
import com.lanritec.platform.codegeneration.il.nodes.ILNode;
import com.lanritec.platform.codegeneration.il.nodes.ILNullValue;
import com.lanritec.platform.codegeneration.il.nodes.ILPageDirectory;
import com.lanritec.platform.codegeneration.il.nodes.ILParamConstructor;
import com.lanritec.platform.codegeneration.il.nodes.ILProgramText;
import com.lanritec.platform.codegeneration.il.nodes.ILReference;
import com.lanritec.platform.codegeneration.il.nodes.ILSpecialSelector;
import com.lanritec.platform.codegeneration.il.nodes.ILStatement;
import com.lanritec.platform.codegeneration.il.nodes.ILTernaryOperation;
import com.lanritec.platform.codegeneration.il.nodes.ILTracePoint;
import com.lanritec.platform.codegeneration.il.nodes.ILTypeConvert;
import com.lanritec.platform.codegeneration.il.nodes.ILUnaryOperation;
import com.lanritec.platform.codegeneration.il.nodes.ILUnit;
import com.lanritec.platform.codegeneration.il.nodes.ILVariableDeclaration;
import com.lanritec.platform.codegeneration.il.nodes.ParameterOutputDescriptor;
import com.lanritec.platform.codegeneration.il.nodes.Sink;
import com.lanritec.platform.codegeneration.il.nodes.builders.ILFieldRemoveBuilder;
import com.lanritec.platform.codegeneration.il.nodes.references.ILReturn;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Rewrites the IL by passing the rewritten nodes to a delegate that decides what the output will be.
 */
public class RewritingVisitor implements ILVisitor<ILNode> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Used for let bindings: keeps the type and name and rewrites only the bound value. The lambda
     * refers to this, but it runs only when visit(ILLet) applies it, after construction.
     */
    private final Function<ILBinding<String>, ILBinding<String>> bindingRewrite =
            b -> new ILBinding<>(b.getType(), b.getName(), (ILExpression) b.getValue().accept(this));

    /**
     * Receives every rebuilt node and decides the output; it never receives the original node of a
     * rebuilt kind.
     */
    private final ILVisitor<ILNode> delegate;

    public RewritingVisitor(ILVisitor<ILNode> delegate) {
        this.delegate = delegate;
    }

    @Override
    public ILNode visit(ILNullValue nullValue) {
        // Leaf nodes have no children to rewrite, so the original instance goes straight to the
        // delegate rather than a copy.
        return nullValue.accept(delegate);
    }

    @Override
    public ILNode visit(ILConstant constant) {
        return (ILNode) constant.accept(delegate);
    }

    @Override
    public ILNode visit(ILTypeConvert typeConvert) {
        // Type and hints are carried over; only the source expression is rewritten.
        return new ILTypeConvert(
                typeConvert.getType(),
                (ILExpression) typeConvert.getSource().accept(this), typeConvert.getHints()).accept(delegate);
    }

    @Override
    public ILNode visit(ILUnaryOperation unaryOperation) {
        return new ILUnaryOperation((ILExpression) unaryOperation.getTarget().accept(this),
                                    unaryOperation.getType(),
                                    unaryOperation.getOperator()).accept(delegate);
    }

    @Override
    public ILNode visit(ILBinaryOperation binaryOperation) {
        // The left operand is rewritten before the right, so a delegate that keeps state sees them
        // in that order.
        return new ILBinaryOperation(
                (ILExpression) binaryOperation.getLeft().accept(this),
                (ILExpression) binaryOperation.getRight().accept(this),
                binaryOperation.getType(), binaryOperation.getOperator(), binaryOperation.getHints()).accept(delegate);
    }

    @Override
    public ILNode visit(ILTernaryOperation ternaryOperation) {
        return new ILTernaryOperation(
                (ILExpression) ternaryOperation.getCondition().accept(this),
                (ILExpression) ternaryOperation.getTrueBranch().accept(this),
                ((ILExpression) ternaryOperation.getFalseBranch().accept(this)),
                ternaryOperation.getType()).accept(delegate);
    }

    @Override
    public ILNode visit(ILFieldAccess fieldAccess) {
        // The record is rewritten before the name; the name is itself an expression and goes
        // through the rewrite too.
        ILFieldAccess copied = new ILFieldAccess(
                fieldAccess.getType(),
                (ILExpression) fieldAccess.getRecord().accept(this),
                (ILExpression) fieldAccess.getName().accept(this),
                fieldAccess.isChecked(), fieldAccess.getHints());
        // Entry code is not a constructor argument, so it must be copied across or the rebuilt
        // access would lose it; indexed accesses and field addresses do the same.
        copied.setEntryCode(fieldAccess.getEntryCode());
        return copied.accept(delegate);
    }

    @Override
    public ILNode visit(ILPageDirectory pageDirectory) {
        return pageDirectory.accept(delegate);
    }

    @Override
    public ILNode visit(ILFieldAddress fieldAddress) {
        // The wrapped access has already passed through the delegate, and its result decides which
        // constructor applies.
        ILNode target = fieldAddress.getValue().accept(this);
        ILFieldAddress copied = null;
        if (target instanceof ILFieldAccess) {
            copied = new ILFieldAddress((ILFieldAccess) target);
        }
        if (target instanceof ILIndexedAccess) {
            copied = new ILFieldAddress((ILIndexedAccess) target);
        }
        if (copied != null) {
            copied.setEntryCode(fieldAddress.getEntryCode());
            return copied.accept(delegate);
        }
        // Reached when the delegate turned the wrapped access into anything other than a field
        // access or an indexed access.
        throw new IllegalStateException("Field address can only accept a field or indexed access");
    }

    @Override
    public ILNode visit(ILReference namedReference) {
        return namedReference.accept(delegate);
    }

    @Override
    public ILNode visit(ILAssignment fieldAssignment) {
        // The rewritten target must still be a Sink, so the delegate may not turn an assignment
        // target into a plain expression.
        Sink target = (Sink) fieldAssignment.getTarget().accept(this);
        return new ILAssignment(
                target,
                (ILExpression) fieldAssignment.getValue().accept(this),
                fieldAssignment.isChecked()).accept(delegate);
    }

    @Override
    public ILNode visit(ILBlock block) {
        // Statements are rewritten in their original order into a list of the same size, so the
        // block keeps its length unless the delegate reshapes the block itself.
        List<ILStatement> result = new ArrayList<>(block.getStatements().size());
        for (ILStatement statement : block.getStatements()) {
            result.add((ILStatement) statement.accept(this));
        }
        return new ILBlock(result).accept(delegate);
    }

    @Override
    public ILNode visit(ILLetPage letPage) {
        // The context variable is kept as it is; only the value of the page binding is rewritten,
        // and its type and name are kept.
        ILBinding<ILReference> existingPage = letPage.getPage();
        return new ILLetPage(
                letPage.getContextVariable(),
                new ILBinding<>(existingPage.getType(), existingPage.getName(), (ILExpression) existingPage.getValue().accept(this)),
                (ILBlock) letPage.getLogic().accept(this)).accept(delegate);
    }

    @Override
    public ILNode visit(ILLet let) {
        return new ILLet(
                let.getBindings().stream().map(bindingRewrite).collect(Collectors.toList()),
                (ILBlock) let.getLogic().accept(this)).accept(delegate);
    }

    @Override
    public ILNode visit(ILIndexedAccess ilIndexedAccess) {
        // The collection is rewritten before the selector, and the hints are reused.
        ILIndexedAccess copied = new ILIndexedAccess((ILExpression) ilIndexedAccess.getCollection().accept(this),
                                                     (ILExpression) ilIndexedAccess.getSelector().accept(this),
                                                     ilIndexedAccess.getHints());
        copied.setEntryCode(ilIndexedAccess.getEntryCode());
        return copied.accept(delegate);
    }

    @Override
    public ILNode visit(ILSpecialSelector ilSpecialSelectors) {
        // An absent offset stays null instead of being visited; type and selector are kept.
        return new ILSpecialSelector(ilSpecialSelectors.getType(), ilSpecialSelectors.getSelector(), ilSpecialSelectors.getOffset() == null ? null : ((ILExpression) ilSpecialSelectors.getOffset().accept(this))).accept(delegate);
    }

    @Override
    public ILNode visit(ILFunctionCall functionCall) {
        // Arguments are rewritten in order and kept in that order; function type, descriptor and
        // hints are reused.
        return new ILFunctionCall(functionCall.getFunctionType(), functionCall.getDescriptor(),
                functionCall.getArguments().stream().map(a -> a.accept(this)).map(ILExpression.class::cast).
                        collect(Collectors.toList()), functionCall.getHints()).accept(delegate);
    }

    @Override
    public ILNode visit(ILProgramText programText) {
        return programText.accept(delegate);
    }

    @Override
    public ILNode visit(ILParamConstructor paramConstructor) {
        // Bindings and output types are passed through without being visited, so expressions
        // inside them are not rewritten.
        return new ILParamConstructor(
                paramConstructor.getBindings(),
                paramConstructor.getOutputTypes(),
                paramConstructor.getType()).accept(delegate);
    }

    @Override
    public ILNode visit(ILListConstructor listConstructor) {
        // The values list is reused without being visited, so its elements are not rewritten.
        return new ILListConstructor(
                listConstructor.getValues(),
                listConstructor.getType()).accept(delegate);
    }

    @Override
    public ILNode visit(ILReturn ilReturn) {
        return new ILReturn((ILExpression) ilReturn.getExpr().accept(this)).accept(delegate);
    }

    @Override
    public ILNode visit(ILFunctionDefinition ilFunctionDefinition) {
        // Each parameter goes through visit(ILVariableDeclaration), so the delegate may replace
        // it, but it must still return an ILVariableDeclaration.
        return new ILFunctionDefinition(
                ilFunctionDefinition.getSignature(),
                ilFunctionDefinition.getParameters().stream().map(p -> p.accept(this)).map(ILVariableDeclaration.class::cast).collect(Collectors.toList()),
                (ILBlock) ilFunctionDefinition.getBody().accept(this)).accept(delegate);
    }

    @Override
    public ILNode visit(ILUnit ilUnit) {
        // Only the main function and the parameters are rewritten; local functions and the
        // remaining unit data are reused without being visited.
        return new ILUnit(
                ilUnit.getAspect(),
                ilUnit.getRuleName(),
                ilUnit.getSelfType(),
                ilUnit.getRuleType(),
                (ILFunctionDefinition) ilUnit.getMain().accept(this),
                ilUnit.getLocalFunctions(),
                ilUnit.getParameters().stream().map(p -> p.accept(this)).map(ILVariableDeclaration.class::cast).collect(Collectors.toList()),
                ilUnit.getRuleMetadata(),
                ilUnit.getExceptionTypes()).accept(delegate);
    }

    @Override
    public ILNode visit(ParameterOutputDescriptor descriptor) {
        // Returns a new descriptor with the same output name and type, without passing it to the
        // delegate.
        return new ParameterOutputDescriptor(
                descriptor.getOutputName(),
                descriptor.getType());
    }

    @Override
    public ILNode visit(ILVariableDeclaration ilVariableDeclaration) {
        return ilVariableDeclaration.accept(delegate);
    }

    @Override
    public ILNode visit(ILIf ilIf) {
        // The condition is rewritten first, then the logic, which must come back as an ILBlock.
        @SuppressWarnings("unchecked")
        ILExpression condition = (ILExpression) ilIf.getCondition().accept(this);
        ILBlock logic = (ILBlock) ilIf.getLogic().accept(this);
        return new ILIf(condition, logic).accept(delegate);
    }

    @Override
    public ILNode visit(ILIfElse ifElse) {
        List<ILIf> ifs = new ArrayList<>();
        // Each branch passes through visit(ILIf), so the delegate sees every branch on its own
        // before the whole if-else, and each branch must still come back as an ILIf.
        for (ILIf i : ifElse.getIfs()) {
            ifs.add((ILIf) i.accept(this));
        }
        ILBlock elseBranch = (ILBlock) ifElse.getElseBlock().accept(this);
        return new ILIfElse
                (ifs, elseBranch).accept(delegate);
    }

    @Override
    public ILNode visit(ILEvaluateWithPage evaluateWithPage) {
        ILExpression page = (ILExpression) evaluateWithPage.getPage().accept(this);
        ILExpression expression = (ILExpression) evaluateWithPage.getExpression().accept(this);
        return new ILEvaluateWithPage(page, expression).accept(delegate);
    }

    @Override
    public ILNode visit(ILTracePoint tracePoint) {
        ILStatement statement = (ILStatement) tracePoint.getStatement().accept(this);
        // Each expression held in the trace metadata is rewritten through transformData, so the
        // traced values match the rewritten statement.
        AbstractTracerMetaData<ILExpression> tracerMetaData = tracePoint.getTracerMetaData().transformData(s -> ((ILExpression) s).accept(this));
        return new ILTracePoint<>(statement, tracerMetaData).accept(delegate);
    }

    @Override
    public ILNode visit(ILFieldRemove fieldRemove) {
        ILExpression expr = (ILExpression) fieldRemove.getRecord().accept(this);
        // Only the rewritten record is carried over; the builder creates the new removal node
        // around it.
        return ILFieldRemoveBuilder.fieldRemove(expr).accept(delegate);
    }

    @Override
    public ILNode visit(ILLoop loop) {
        // Condition, binding value and body are rewritten in that order; the binding keeps its
        // type and name.
        @SuppressWarnings("unchecked")
        ILExpression condition = (ILExpression) loop.getCondition().accept(this);
        @SuppressWarnings("unchecked")
        ILBinding binding = new ILBinding<>(loop.getBinding().getType(), loop.getBinding().getName(), (ILExpression) loop.getBinding().getValue().accept(this));
        ILBlock body = (ILBlock) loop.getBody().accept(this);
        return new ILLoop(condition, binding, body).accept(delegate);
    }

    @Override
    public ILNode visit(ILExitLoop exitLoop) {
        // An exit has no children, so a fresh instance goes to the delegate.
        return new ILExitLoop().accept(delegate);
    }
}
