/*
 * An expression node for a call that the platform resolves only through its extension mechanism.
 * It holds the lookup key and the argument expressions, and accept dispatches to the visitor's
 * ASTExtensionFunctionCall overload, where the arguments' types are worked out and passed with the
 * key to the resolver.
 */
package com.lanritec.platform.codegeneration.ast.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.visitors.DefaultActionASTNodeVisitor;

import java.util.List;

/**
 * Expression node that calls a function the platform does not know itself: the semantic
 * analyzer's extension resolver turns the function key and the argument types into the
 * function's descriptor.
 */
public class ASTExtensionFunctionCall extends AbstractASTNode implements ASTExpression {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * Declared as Object, so the key is held in whatever form the resolver understands.
	 */
	private final Object function;
	private final List<ASTExpression> arguments;

	public ASTExtensionFunctionCall(final Object function, final List<ASTExpression> arguments) {
		// Leaves the location null.
		this(function, arguments, null);
	}

	public ASTExtensionFunctionCall(final Object function, final List<ASTExpression> arguments, final ValueLocation valueLoc) {
		super(valueLoc);
		this.function = function;
		// The list given is stored, not copied, so later changes to it show in the node.
		this.arguments = arguments;
	}

	/** The key the extension resolver looks the function up by. */
	public Object getFunction() {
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
		return String.format("ASTExtensionFunctionCall[function=%s, arguments=%s]", this.function, this.arguments);
	}
}
