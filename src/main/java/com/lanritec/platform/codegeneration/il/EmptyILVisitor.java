/*
 * Gives every IL visit method a body that returns null and does nothing else, so a subclass
 * overrides only the node types it cares about. Unlike DefaultActionNodeVisitor, there is no
 * shared handle hook: a visit that is not overridden is a silent no-op rather than a default
 * action or an exception. The class is concrete, so it can also be instantiated as a visitor that
 * ignores every node. Methods that are not overridden return null, so callers that use the return
 * value must allow for it.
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
 * Default ILNode visitor that simply does nothing.
 * 
 * Useful when only some nodes need to be handled.
 */
public class EmptyILVisitor<T> implements ILVisitor<T>{
	/**
	 * Set from ModuleVersion.register once, when the class is initialized.
	 */
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * Because this and every method below return null, a caller cannot tell an ignored node from
	 * one whose overriding visit deliberately returns null.
	 */
	@Override
	public T visit(ILNullValue nullValue) {
		return null;
	}

	@Override
	public T visit(ILConstant constant) {
		return null;
	}

	@Override
	public T visit(ILTypeConvert typeConvert) {
		return null;
	}

	@Override
	public T visit(ILUnaryOperation unaryOperation) {
		return null;
	}

	@Override
	public T visit(ILBinaryOperation unaryOperation) {
		return null;
	}

	@Override
	public T visit(ILTernaryOperation unaryOperation) {
		return null;
	}

	@Override
	public T visit(ILFieldAccess fieldAccess) {
		return null;
	}

	@Override
	public T visit(ILPageDirectory pageDirectory) {
		return null;
	}

	@Override
	public T visit(ILFieldAddress fieldAddress) {
		return null;
	}

	@Override
	public T visit(ILReference namedReference) {
		return null;
	}

	@Override
	public T visit(ILAssignment fieldAssignment) {
		return null;
	}

	/**
	 * The block's statements are not visited, so a subclass that overrides only the ILConstant
	 * visit will not reach constants nested inside a block unless it also overrides this method to
	 * walk them.
	 */
	@Override
	public T visit(ILBlock block) {
		return null;
	}

	@Override
	public T visit(ILLetPage letPage) {
		return null;
	}

	@Override
	public T visit(ILLet let) {
		return null;
	}

	@Override
	public T visit(ILIndexedAccess ilIndexedAccess) {
		return null;
	}

	@Override
	public T visit(ILSpecialSelector ilSpecialSelectors) {
		return null;
	}

	/**
	 * Arguments are not visited; a subclass interested in nodes inside calls must recurse here
	 * itself.
	 */
	@Override
	public T visit(ILFunctionCall aFunctionCall) {
		return null;
	}

	@Override
	public T visit(ILProgramText aProgramText) {
			return null;
	}

	@Override
	public T visit(ILParamConstructor paramConstructor) {
		return null;
	}

	@Override
	public T visit(ILReturn ilReturn) {
		return null;
	}

	@Override
	public T visit(ILFunctionDefinition ilFunctionDefinition) {
		return null;
	}

	/**
	 * Visiting a unit with this class alone touches nothing inside it, so recursion happens only
	 * where a subclass overrides.
	 */
	@Override
	public T visit(ILUnit ilUnit) {
		return null;
	}

	@Override
	public T visit(ILVariableDeclaration ilVariableDeclaration) {
		return null;
	}

	@Override
	public T visit(ParameterOutputDescriptor descriptor) {
		return null;
	}

	/**
	 * Elements of the constructed list are not visited; the list node yields null.
	 */
	@Override
	public T visit(ILListConstructor listConstructor) {
		return null;
	}

	@Override
	public T visit(ILIf ilIf) {
		return null;
	}

	@Override
	public T visit(ILIfElse ifElse) {
		return null;
	}

	@Override
	public T visit(ILEvaluateWithPage evaluateWithPage) {
		return null;
	}

	@Override
	public T visit(ILTracePoint tracePoint) {
		return null;
	}

	@Override
	public T visit(ILFieldRemove fieldRemove) {
		return null;
	}

	/**
	 * The loop body is skipped here, just as block contents are.
	 */
	@Override
	public T visit(ILLoop loop) {
		return null;
	}

	@Override
	public T visit(ILExitLoop exitLoop) {
		return null;
	}

}
