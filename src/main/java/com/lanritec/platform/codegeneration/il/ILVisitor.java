/*
 * Declares one visit method per IL node class, each returning a result of type T, so that one
 * operation over an IL tree is written as one class with a method per node kind. Java picks the
 * overload from the compile-time type of the argument. A subclass node such as
 * IndexedPropertyAccess, which extends ILFieldAccess, therefore arrives at visit(ILFieldAccess),
 * and an implementation has to test for the subclass itself, as DynamicSelectorUnwrapper does. An
 * implementation must supply every method listed here.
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
 * T is the result of each visit; visitors that only walk a tree, such as DynamicSelectorUnwrapper,
 * use Void and return null.
 */
public interface ILVisitor<T>
{
	/**
	 * Interface fields are implicitly public, static and final, so this is registered with
	 * ModuleVersion once, when the interface is initialized.
	 */
	static final String VERSION = ModuleVersion.register( "$Id:$" );

	T visit( ILNullValue ilNullValue );

	T visit( ILConstant ilConstant );

	T visit( ILTypeConvert ilTypeConvert );

	T visit( ILUnaryOperation ilUnaryOperation );

	T visit( ILBinaryOperation ilBinaryOperation );

	T visit( ILTernaryOperation ilTernaryOperation );

	T visit( ILFieldAccess ilFieldAccess );

	/**
	 * The same node kind is handed to ILELBridge.setPageDirectory, so a page directory can be both
	 * a tree node and bridge configuration.
	 */
	T visit( ILPageDirectory ilPageDirectory );

	/**
	 * An address of a field, as opposed to the field's value, which is handled by
	 * visit(ILFieldAccess) above.
	 */
	T visit( ILFieldAddress ilFieldAddress );

	T visit( ILReference ilReference );

	T visit( ILAssignment ilAssignment );
	
	T visit( ILBlock ilBlock );

	T visit( ILLetPage ilLetPage );
	
	T visit( ILLet ilLet );

	/**
	 * An index into a page field may already have been rewritten by IndexedPropertyAccess into a
	 * field access node. In that case it comes to visit(ILFieldAccess), not here, so both methods
	 * may need to handle indexing.
	 */
	T visit( ILIndexedAccess ilIndexedAccess );

	T visit( ILSpecialSelector ilSpecialSelector );

	T visit( ILFunctionCall ilFunctionCall );

	T visit( ILProgramText ilProgramText );

	T visit( ILParamConstructor ilParamConstructor );
	
	T visit( ILReturn ilReturn );
	
	T visit( ILFunctionDefinition ilFunctionDefinition );

	T visit( ILUnit ilUnit );

	T visit( ILVariableDeclaration ilVariableDeclaration );

	/**
	 * This is the only parameter type here without the IL prefix, but it is visited like any other
	 * node.
	 */
	T visit( ParameterOutputDescriptor parameterOutputDescriptor );

	T visit( ILListConstructor ilListConstructor );

	T visit( ILIf ilIf );

	T visit( ILIfElse ilIfElse );

	T visit( ILEvaluateWithPage ilEvaluateWithPage );

	T visit( ILTracePoint ilTracePoint );

	T visit( ILFieldRemove ilFieldRemove );

	T visit( ILLoop ilLoop );

	T visit( ILExitLoop ilExitLoop );
}
