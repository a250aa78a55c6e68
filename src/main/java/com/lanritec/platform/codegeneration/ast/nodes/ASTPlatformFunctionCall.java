/*
 * Represents a call to a PlatformFunction with a list of argument expressions. It parallels
 * ASTLocalFunctionCall, which takes an ILFunctionDescriptor, and visitors handle the two through
 * separate visit overloads.
 */
package com.lanritec.platform.codegeneration.ast.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.visitors.DefaultActionASTNodeVisitor;
import com.lanritec.platform.codegeneration.il.types.functions.PlatformFunction;

import java.util.List;

public class ASTPlatformFunctionCall extends AbstractASTNode implements ASTExpression {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final PlatformFunction function;
	private final List<ASTExpression> arguments;

	public ASTPlatformFunctionCall(final PlatformFunction function, final List<ASTExpression> arguments) {
		// The null location goes to the three-argument constructor, the only place where fields
		// are assigned.
		this(function, arguments, null);
	}

	public ASTPlatformFunctionCall(final PlatformFunction function, final List<ASTExpression> arguments, final ValueLocation valueLoc) {
		super(valueLoc);
		this.function = function;
		// Stored as passed, not copied, so a caller that later changes the list also changes this
		// call's arguments.
		this.arguments = arguments;
	}

	public PlatformFunction getFunction() {
		return function;
	}

	public List<ASTExpression> getArguments() {
		return arguments;
	}

	@Override
	public <V> V accept(DefaultActionASTNodeVisitor<V> visitor) {
		return visitor.visit(this);
	}

	@Override
	public String toString() {
		return String.format("ASTPlatformFunctionCall[function=%s, arguments=%s]", this.function, this.arguments);
	}

}
