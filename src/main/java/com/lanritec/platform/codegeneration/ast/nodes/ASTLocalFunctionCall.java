/*
 * Represents a call to a function described by an ILFunctionDescriptor, with a list of argument
 * expressions. It parallels ASTPlatformFunctionCall, which takes a PlatformFunction instead, and
 * visitors tell the two apart by the visit overload that accept reaches.
 */
package com.lanritec.platform.codegeneration.ast.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.visitors.DefaultActionASTNodeVisitor;
import com.lanritec.platform.codegeneration.il.types.functions.ILFunctionDescriptor;

import java.util.List;

public class ASTLocalFunctionCall extends AbstractASTNode implements ASTExpression {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final ILFunctionDescriptor function;
	private final List<ASTExpression> arguments;

	public ASTLocalFunctionCall(final ILFunctionDescriptor function, final List<ASTExpression> arguments) {
		// Delegates with a null location, so all fields are assigned in one constructor.
		this(function, arguments, (ValueLocation)null);
	}

	public ASTLocalFunctionCall(final ILFunctionDescriptor function, final List<ASTExpression> arguments, final ValueLocation valueLoc) {
		super(valueLoc);
		this.function = function;
		// The argument list is kept as passed, not copied.
		this.arguments = arguments;
	}

	public ILFunctionDescriptor getFunction() {
		return function;
	}

	public List<ASTExpression> getArguments() {
		return arguments;
	}

	@Override
	public <V> V accept(DefaultActionASTNodeVisitor<V> visitor) {
		// Dispatches to the ASTLocalFunctionCall overload of visit.
		return visitor.visit(this);
	}

	@Override
	public String toString() {
		return String.format("ASTLocalFunctionCall[function=%s, arguments=%s]", this.function, this.arguments);
	}

}
