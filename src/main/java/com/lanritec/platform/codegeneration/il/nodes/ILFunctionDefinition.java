/*
 * Node for a function definition: a signature, parameter declarations and a body block. It
 * implements ILNode rather than ILStatement or ILExpression, so it has no type or hints of its
 * own. The three fields are assigned only by the constructor, with no checks, and visitors reach
 * the node through accept.
 */
package com.lanritec.platform.codegeneration.il.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.ILVisitor;
import com.lanritec.platform.codegeneration.il.types.ILFunctionType;

import java.util.List;

public class ILFunctionDefinition implements ILNode {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private ILFunctionType signature;
	/**
	 * Kept separate from signature, and this class does not check that the two agree in count or
	 * type.
	 */
	private List<ILVariableDeclaration> parameters;
	private ILBlock body;

	public ILFunctionDefinition(ILFunctionType signature, List<ILVariableDeclaration> parameters, ILBlock body) {
		this.signature = signature;
		this.parameters = parameters;
		this.body = body;
	}

	public ILFunctionType getSignature() {
		return signature;
	}

	public List<ILVariableDeclaration> getParameters() {
		return parameters;
	}

	public ILBlock getBody() {
		return body;
	}

	@Override
	public <T> T accept(ILVisitor<T> vis) {
		return vis.visit(this);
	}

	@Override
	public String toString() {
		return String.format("ILFunctionDefinition[signature=%s, parameters=%s, body=%s]", signature, parameters, body);
	}
}
