/*
 * Expression node holding a list of bindings and a list of output variable declarations. Both
 * lists are stored as given and read back by visitors through getters.
 */
package com.lanritec.platform.codegeneration.ast.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.nodes.visitors.DefaultActionASTNodeVisitor;

import java.util.ArrayList;
import java.util.List;

public class ASTParamPageConstructor extends AbstractASTNode implements ASTExpression {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private List<ASTBinding> bindings;
	private List<ASTVariableDeclaration> outputTypes;

	public ASTParamPageConstructor(final List<ASTBinding> bindings) {
		// With no output types given, a fresh empty ArrayList is used, so this constructor never
		// leaves getOutputTypes returning null.
		this(bindings, new ArrayList<>());
	}

	public ASTParamPageConstructor(final List<ASTBinding> bindings, final List<ASTVariableDeclaration> outputTypes) {
		// No location is recorded for this node.
		super(null);
		this.bindings = bindings;
		this.outputTypes = outputTypes;
	}

	public List<ASTBinding> getBindings() {
		return bindings;
	}

	public List<ASTVariableDeclaration> getOutputTypes() {
		return outputTypes;
	}

	@Override
	public <V> V accept(DefaultActionASTNodeVisitor<V> visitor) {
		return visitor.visit(this);
	}

	@Override
	public String toString() {
		return String.format("ASTParamPageConstructor[bindings=%s, outputTypes=%s]", this.bindings, this.outputTypes);
	}

}
