/*
 * Funnels every IL node visit into one abstract handle method, so a subclass implements handle as
 * a common default and overrides only the visit methods for node types it treats specially. Each
 * visit method passes its node unchanged and returns handle's value, so handle sees only the
 * ILNode type. No method here descends into child nodes; any traversal must come from handle or an
 * override. ExceptionThrowingNodeVisitor builds on this by making handle throw, so every node type
 * its subclass leaves unhandled ends in an UnexpectedNodeException.
 */
package com.lanritec.platform.codegeneration.il;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.nodes.ILAssignment;
import com.lanritec.platform.codegeneration.il.nodes.ILBinaryOperation;
import com.lanritec.platform.codegeneration.il.nodes.ILBlock;
import com.lanritec.platform.codegeneration.il.nodes.ILConstant;
import com.lanritec.platform.codegeneration.il.nodes.ILEvaluateWithPage;
import com.lanritec.platform.codegeneration.il.nodes.ILExitLoop;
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
import com.lanritec.platform.codegeneration.il.nodes.ILTernaryOperation;
import com.lanritec.platform.codegeneration.il.nodes.ILTracePoint;
import com.lanritec.platform.codegeneration.il.nodes.ILTypeConvert;
import com.lanritec.platform.codegeneration.il.nodes.ILUnaryOperation;
import com.lanritec.platform.codegeneration.il.nodes.ILUnit;
import com.lanritec.platform.codegeneration.il.nodes.ILVariableDeclaration;
import com.lanritec.platform.codegeneration.il.nodes.ParameterOutputDescriptor;
import com.lanritec.platform.codegeneration.il.nodes.references.ILReturn;

/**
 * Default action ILNode visitor that handles each node by calling handle method.
 * 
 * @param <V>
 *            return type for node visitor
 */
public abstract class DefaultActionNodeVisitor<V> implements ILVisitor<V> {
	/**
	 * Set from ModuleVersion.register once, when the class is initialized.
	 */
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * Indicates that default node visit is being handled.
	 * 
	 * Default handling of any node can be put in this method;
	 * 
	 * @param node
	 *            visited node - never null
	 * @return value computed by the visitor;
	 */
	protected abstract V handle(ILNode node);

	/**
	 * Like every override below, this passes the node straight to handle; overriding just this
	 * method gives null values their own behaviour while all other node types keep the default.
	 */
	@Override
	public V visit(ILNullValue nullValue) {
		return handle(nullValue);
	}

	@Override
	public V visit(ILConstant constant) {
		return handle(constant);
	}

	@Override
	public V visit(ILTypeConvert typeConvert) {
		return handle(typeConvert);
	}

	@Override
	public V visit(ILUnaryOperation unaryOperation) {
		return handle(unaryOperation);
	}

	@Override
	public V visit(ILBinaryOperation binaryOperation) {
		return handle(binaryOperation);
	}

	@Override
	public V visit(ILTernaryOperation ternaryOperation) {
		return handle(ternaryOperation);
	}

	@Override
	public V visit(ILFieldAccess fieldAccess) {
		return handle(fieldAccess);
	}

	@Override
	public V visit(ILPageDirectory pageDirectory) {
		return handle(pageDirectory);
	}

	@Override
	public V visit(ILFieldAddress fieldAddress) {
		return handle(fieldAddress);
	}

	/**
	 * ILReference here and ILReturn further down both route to handle, even though ILReturn comes
	 * from the references package; a subclass must override each one separately to tell them
	 * apart.
	 */
	@Override
	public V visit(ILReference namedReference) {
		return handle(namedReference);
	}

	@Override
	public V visit(ILAssignment fieldAssignment) {
		return handle(fieldAssignment);
	}

	/**
	 * Only the block itself reaches handle; its contained statements are visited only if handle or
	 * an override walks them.
	 */
	@Override
	public V visit(ILBlock block) {
		return handle(block);
	}

	@Override
	public V visit(ILLetPage letPage) {
		return handle(letPage);
	}

	@Override
	public V visit(ILLet let) {
		return handle(let);
	}

	@Override
	public V visit(ILIndexedAccess ilIndexedAccess) {
		return handle(ilIndexedAccess);
	}

	@Override
	public V visit(ILSpecialSelector ilSpecialSelectors) {
		return handle(ilSpecialSelectors);
	}

	/**
	 * The call's arguments are not visited here; handle receives only the call node.
	 */
	@Override
	public V visit(ILFunctionCall functionCall) {
		return handle(functionCall);
	}

	@Override
	public V visit(ILProgramText programText) {
		return handle(programText);
	}

	@Override
	public V visit(ILParamConstructor paramConstructor) {
		return handle(paramConstructor);
	}

	@Override
	public V visit(ILReturn ilReturn) {
		return handle(ilReturn);
	}

	@Override
	public V visit(ILFunctionDefinition ilFunctionDefinition) {
		return handle(ilFunctionDefinition);
	}

	/**
	 * A whole unit yields a single handle call, so a visitor that implements only handle never
	 * sees the unit's contents unless it walks them itself.
	 */
	@Override
	public V visit(ILUnit ilUnit) {
		return handle(ilUnit);
	}

	@Override
	public V visit(ILVariableDeclaration ilVariableDeclaration) {
		return handle(ilVariableDeclaration);
	}

	/**
	 * handle accepts the descriptor, so it is an ILNode subtype and defaults to handle like the
	 * other nodes.
	 */
	@Override
	public V visit(ParameterOutputDescriptor descriptor) {
		return handle(descriptor);
	}

	@Override
	public V visit(ILListConstructor listConstructor) {
		return handle(listConstructor);
	}

	@Override
	public V visit(ILIf ilIf) {
		return handle(ilIf);
	}

	@Override
	public V visit(ILIfElse ifElse) {
		return handle(ifElse);
	}

	@Override
	public V visit(ILEvaluateWithPage evaluateWithPage) {
		return handle(evaluateWithPage);
	}

	@Override
	public V visit(ILTracePoint tracePoint) {
		return handle(tracePoint);
	}

	@Override
	public V visit(ILFieldRemove fieldRemove) {
		return handle(fieldRemove);
	}

	/**
	 * The loop body is not entered here; handle gets the loop node as a whole.
	 */
	@Override
	public V visit(ILLoop loop) {
		return handle(loop);
	}

	@Override
	public V visit(ILExitLoop exitLoop) {
		return handle(exitLoop);
	}
}
