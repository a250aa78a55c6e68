/*
 * Expression node for a call: a function type, a descriptor and an argument list. The result type
 * is the function type's return type, read in the constructor. The two-argument constructor uses
 * the descriptor's signature as the function type and passes no hints.
 */
package com.lanritec.platform.codegeneration.il.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.ILVisitor;
import com.lanritec.platform.codegeneration.il.types.ILFunctionType;
import com.lanritec.platform.codegeneration.il.types.functions.ILFunctionDescriptor;

import java.util.List;

public class ILFunctionCall extends AbstractExpression {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final ILFunctionType functionType;
	private final ILFunctionDescriptor descriptor;
	private final List<ILExpression> arguments;

	public ILFunctionCall(ILFunctionType functionType, ILFunctionDescriptor descriptor, List<ILExpression> arguments, CompilerHints... hints) {
		// functionType must be non-null, because getReturnType is called before any field is
		// stored.
		super(functionType.getReturnType(),hints);
		//TODO Asserts for validity of arguments and signature
		this.functionType = functionType;
		this.descriptor = descriptor;
		this.arguments = arguments;
	}

	/**
	 * Same as the four-argument form with descriptor.getSignature() and an empty hints array. A
	 * null descriptor throws NullPointerException here.
	 */
	public ILFunctionCall(ILFunctionDescriptor descriptor, List<ILExpression> arguments) { 
		this(descriptor.getSignature(), descriptor, arguments);
	}

	public ILFunctionType getFunctionType() {
		return functionType;
	}

	public ILFunctionDescriptor getDescriptor() {
		return descriptor;
	}

	public List<ILExpression> getArguments() {
		return arguments;
	}

	@Override
	public <T> T accept(ILVisitor<T> vis) {
		return vis.visit(this);
	}

	@Override
	public String toString() {
		return String.format("ILFunctionCall[functionType=%s, descriptor=%s, arguments=%s]", functionType, descriptor, arguments);
	}
}
