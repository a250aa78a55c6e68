/*
 * Walks an IL tree as a visitor and collects type-consistency problems instead of stopping at the
 * first one. analyze starts the walk at a root node and, if any message was gathered, throws one
 * SemanticAnalysisException that lists them all. Most visit methods compare their node's type with
 * the types of its children using equals, record any difference, and then recurse into the
 * children. Visiting a return, function definition, unit, variable declaration, parameter output
 * descriptor or evaluate-with-page node throws UnsupportedOperationException, so no tree
 * containing one can be validated.
 */
package com.lanritec.platform.codegeneration.il.validator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.DefaultActionNodeVisitor;
import com.lanritec.platform.codegeneration.il.ILVisitor;
import com.lanritec.platform.codegeneration.il.SemanticAnalysisException;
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
import com.lanritec.platform.codegeneration.il.nodes.references.ILReturn;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.ILType;
import com.lanritec.platform.codegeneration.il.types.functions.ILFunctionDescriptor;
import com.lanritec.platform.codegeneration.il.types.functions.PlatformFunctionDescriptor;
import com.lanritec.platform.codegeneration.il.types.records.ILCellRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILPageRecordType;
import com.lanritec.platform.codegeneration.il.validator.converts.ConversionValidator;

import java.util.ArrayList;
import java.util.List;

public class ILTreeValidator implements ILVisitor<Void> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Shared by every visit method and never cleared, so one instance keeps the messages from all
     * analyze calls made on it.
     */
    private final List<String> mismatches = new ArrayList<>();

    /**
     * A tree with two bad nodes produces one exception whose text is the header line followed by
     * both messages, in the order the walk met them.
     */
    public void analyze(ILNode root) {
        root.accept(this);
        if (!mismatches.isEmpty()) {
            StringBuilder errors = new StringBuilder();
            errors.append("Semantic Problems with tree:\n");
            for (String m:mismatches) {
                errors.append(m).append('\n');
            }
            throw new SemanticAnalysisException(errors.toString());
        }
    }

    /**
     * The message reads, for example, "Type Mismatch in node 'ILAssignment': Right not promoted to
     * Left type (A ==> B)", where A and B come from the two types' toString.
     */
    private void reportTypeMismatch(Class node, String message, ILType typeA, ILType typeB) {
        mismatches.add(String.format("Type Mismatch in node '%s': %s (%s ==> %s)", node.getSimpleName(), message, typeA, typeB));
    }

    @Override
    public Void visit(ILUnaryOperation unaryOperation) {
        // The result type must equal the operand type exactly. The check runs before recursing, so
        // this node's message precedes any message from its operand.
        if (!unaryOperation.getType().equals(unaryOperation.getTarget().getType())) {
            this.reportTypeMismatch(ILUnaryOperation.class, "Unary return does not match input", unaryOperation.getType(),unaryOperation.getTarget().getType());
        }
        unaryOperation.getTarget().accept(this);
        return null;
    }

    @Override
    public Void visit(ILBinaryOperation binaryOperation) {
        ILExpression left = binaryOperation.getLeft();
        ILExpression right = binaryOperation.getRight();
        // Comparison operators only need operands of equal type; the operation's own type is not
        // compared with them here.
        if (binaryOperation.getOperator().forcesTrueFalseType()) {
            //comparator returns trueFalse
            if (!left.getType().equals(right.getType())) {
                this.reportTypeMismatch(ILBinaryOperation.class, "Comparator has unequal types", left.getType(), right.getType());
            }
        } else {
            //non comparator returns operator type
            //all types must be equal (including boolean)
            ILType binaryOperationType = binaryOperation.getType();
            // For other operators each side is checked against the operation type separately, so
            // one node can report up to two messages.
            if (!left.getType().equals(binaryOperationType)) {
                this.reportTypeMismatch(ILBinaryOperation.class,"Left does not equal operator", left.getType(), binaryOperationType);
            }
            if (!right.getType().equals(binaryOperationType)) {
                this.reportTypeMismatch(ILBinaryOperation.class,"Right does not equal operator", right.getType(), binaryOperationType);
            }
        }
        left.accept(this);
        right.accept(this);
        return null;
    }

    @Override
    public Void visit(ILTernaryOperation ternaryOperation) {
        // The condition must be exactly ILScalar.TRUEFALSE, and each branch must equal the
        // ternary's type; each of the three failures is reported on its own.
        if (!ternaryOperation.getCondition().getType().equals(ILScalar.TRUEFALSE)) {
            this.reportTypeMismatch(ILTernaryOperation.class,"Conditional not TRUEFALSE", ternaryOperation.getCondition().getType(), ILScalar.TRUEFALSE);
        }
        //both branches of the ternary must match the type of the operator
        ILType ternaryOperationType = ternaryOperation.getType();
        if (!(ternaryOperation.getTrueBranch().getType().equals(ternaryOperationType))) {
            this.reportTypeMismatch(ILTernaryOperation.class,"True branch does not equal return type", ternaryOperation.getTrueBranch().getType(), ternaryOperationType);
        }
        if (!(ternaryOperation.getFalseBranch().getType().equals(ternaryOperationType))) {
            this.reportTypeMismatch(ILTernaryOperation.class,"False branch does not equal return type", ternaryOperation.getFalseBranch().getType(), ternaryOperationType);
        }
        ternaryOperation.getCondition().accept(this);
        ternaryOperation.getTrueBranch().accept(this);
        ternaryOperation.getFalseBranch().accept(this);
        return null;
    }

    @Override
    public Void visit(ILFieldAddress fieldAddress) {
        // A field address whose value already has a cell record type would nest one cell inside
        // another.
        if (fieldAddress.getValue().getType() instanceof ILCellRecordType) {
            this.reportTypeMismatch(ILFieldAddress.class,"Cell within a Cell", fieldAddress.getType(), fieldAddress.getValue().getType());
        }
        // A second pass uses a separate visitor that only checks which node kinds may sit under a
        // cell. Any kind it does not override reaches handle and is reported as unwrappable.
        fieldAddress.getValue().accept(new DefaultActionNodeVisitor<Void>() {
            @Override
            protected Void handle(ILNode node) {
                mismatches.add(String.format("A Cell cannot wrap '%s'", node));
                return null;
            }

            @Override
            public Void visit(ILFieldAccess fieldAccess) {
                //Pages are allowed to be wrapped in cells
                if (fieldAccess.getRecord().getType() instanceof ILPageRecordType ) {
                    return null;
                }
                return super.visit(fieldAccess);
            }

            @Override
            public Void visit(ILIndexedAccess ilIndexedAccess) {
                // Indexed access is judged by its collection, so a[i] may be wrapped exactly when
                // a may be, for example an indexed field of a page.
                return ilIndexedAccess.getCollection().accept(this);
            }
        });
        // After the shape check, the value is also validated normally with this visitor.
        fieldAddress.getValue().accept(this);
        return null;
    }

    @Override
    public Void visit(ILAssignment fieldAssignment) {
        ILType left = fieldAssignment.getTarget().getType();
        ILType right = fieldAssignment.getValue().getType();
        if (!left.equals(right)){
            // The types are passed as value then target, so the message arrow reads from the
            // value's type to the target's type.
            this.reportTypeMismatch(ILAssignment.class,"Right not promoted to Left type", right, left);
        }
        fieldAssignment.getTarget().accept(this);
        fieldAssignment.getValue().accept(this);
        return null;
    }

    @Override
    public Void visit(ILFunctionCall functionCall) {
        int startIndex = 0;
        List<ILType> argumentTypes = functionCall.getDescriptor().getSignature().getParameters();
        List<ILExpression> arguments = functionCall.getArguments();
        ILFunctionDescriptor descriptor = functionCall.getDescriptor();
        //platform calls without a call scope take 'self' as the first argument, which is skipped
        if (descriptor instanceof PlatformFunctionDescriptor &&
                        ((PlatformFunctionDescriptor)descriptor).getCallScope() == null) {
            startIndex = 1;
        }

        // The loop is bounded by the argument count, so the signature must list at least as many
        // parameters or argumentTypes.get throws IndexOutOfBoundsException. Any extra signature
        // parameters go unchecked.
        for (int i = startIndex; i < arguments.size(); i++) {
            if (!arguments.get(i).getType().equals(argumentTypes.get(i))) {
                //if it is a null value then we are ok with it
                if(!(arguments.get(i) instanceof ILNullValue)) {
                    this.reportTypeMismatch(ILFunctionCall.class,"Argument " + i + " type does not match signature", arguments.get(i).getType(), argumentTypes.get(i));
                }
            }
            arguments.get(i).accept(this);
        }
        return null;
    }

    @Override
    public Void visit(ILNullValue nullValue) {
        return null;
    }

    @Override
    public Void visit(ILConstant constant) {
        return null;
    }

    @Override
    public Void visit(ILTypeConvert typeConvert) {
        // The source is validated first, so its messages appear before the conversion message.
        // ConversionValidator decides which source and target type pairs are legal.
        typeConvert.getSource().accept(this);
        if (!ConversionValidator.validate(typeConvert.getSource().getType(), typeConvert.getType())) {
            mismatches.add(String.format("Illegal type convert from %s to %s", typeConvert.getSource().getType(), typeConvert.getType()));
        }
        return null;
    }

    @Override
    public Void visit(ILFieldAccess fieldAccess) {
        // No type check is made here; both the record and the name expression are walked for their
        // own problems.
        fieldAccess.getRecord().accept(this);
        fieldAccess.getName().accept(this);
        return null;
    }

    @Override
    public Void visit(ILPageDirectory pageDirectory) {
        return null;
    }

    @Override
    public Void visit(ILReference namedReference) {
        return null;
    }

    @Override
    public Void visit(ILBlock block) {
        for (ILStatement s : block.getStatements()) {
            s.accept(this);
        }
        return null;
    }

    @Override
    public Void visit(ILLetPage letPage) {
        // Only the logic is walked; no types are compared at this node.
        letPage.getLogic().accept(this);
        return null;
    }

    @Override
    public Void visit(ILLet let) {
        // Each binding's value type must equal its declared type exactly; only the bindings are
        // walked here.
        for (ILBinding b:let.getBindings()) {
            if (!b.getValue().getType().equals(b.getType())) {
                this.reportTypeMismatch(ILLet.class,"Value for binding does not match declaration", b.getValue().getType(), b.getType());
            }
            b.getValue().accept(this);
        }
        return null;
    }

    @Override
    public Void visit(ILIndexedAccess ilIndexedAccess) {
        ilIndexedAccess.getCollection().accept(this);
        ilIndexedAccess.getSelector().accept(this);
        return null;
    }

    @Override
    public Void visit(ILSpecialSelector ilSpecialSelectors) {
        // The offset is optional, and when it is null there is nothing to walk.
        ILExpression offset = ilSpecialSelectors.getOffset();
        if (offset != null) {
            offset.accept(this);
        }
        return null;
    }

    @Override
    public Void visit(ILProgramText programText) {
        return null;
    }

    @Override
    public Void visit(ILParamConstructor paramConstructor) {
        // Uses the same exact-equality rule as ILLet for each parameter binding.
        for (ILBinding b:paramConstructor.getBindings()) {
            if (!b.getValue().getType().equals(b.getType())) {
                this.reportTypeMismatch(ILParamConstructor.class,"Value for binding does not match declaration", b.getValue().getType(), b.getType());
            }
            b.getValue().accept(this);
        }
        return null;
    }

    @Override
    public Void visit(ILReturn ilReturn) {
        // Throws for any tree containing a return node.
        throw new UnsupportedOperationException();
    }

    @Override
    public Void visit(ILFunctionDefinition ilFunctionDefinition) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Void visit(ILUnit ilUnit)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Void visit(ILVariableDeclaration ilVariableDeclaration)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Void visit(ParameterOutputDescriptor descriptor) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Void visit(ILListConstructor listConstructor) {
        // Each element is validated, but element types are not compared with each other or with
        // the list's type.
        for (ILExpression e: listConstructor.getValues()) {
            e.accept(this);
        }
        return null;
    }

    @Override
    public Void visit(ILIf ilIf) {
        // The condition's type is not checked against TRUEFALSE here, unlike the ternary
        // condition.
        ilIf.getCondition().accept(this);
        ilIf.getLogic().accept(this);
        return null;
    }

    @Override
    public Void visit(ILIfElse ifElse) {
        for (ILIf i:ifElse.getIfs()){
            i.accept(this);
        }
        // The else block is walked unconditionally, so getElseBlock must return a node.
        ifElse.getElseBlock().accept(this);
        return null;
    }

    @Override
    public Void visit(ILEvaluateWithPage evaluateWithPage) {
        // The page and expression are walked before the throw, so an exception raised inside them
        // surfaces first.
        evaluateWithPage.getPage().accept(this);
        evaluateWithPage.getExpression().accept(this);
        throw new UnsupportedOperationException();
    }

    @Override
    public Void visit(ILTracePoint tracePoint) {
        tracePoint.getStatement().accept(this);
        // Each item of the tracer metadata is passed through transformData, cast to ILExpression
        // and validated. An item that is not an ILExpression raises ClassCastException.
        tracePoint.getTracerMetaData().transformData(s -> ((ILExpression) s).accept(this));
        return null;
    }

    @Override
    public Void visit(ILFieldRemove fieldRemove) {
        // Only the record, from which the field is being removed, is validated.
        fieldRemove.getRecord().accept(this);
        return null;
    }

    @Override
    public Void visit(ILLoop loop) {
        // The condition's type is not checked; the condition and the body are only walked.
        loop.getCondition().accept(this);
        loop.getBody().accept(this);
        return null;
    }

    @Override
    public Void visit(ILExitLoop tracePoint) {
        // An exit-loop node has no children or types to check.
        return null;
    }
}
