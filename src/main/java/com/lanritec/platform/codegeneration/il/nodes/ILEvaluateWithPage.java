/*
 * Expression node that pairs a page expression with an inner expression and takes its type from
 * the inner one. Because super receives expression.getType(), a null expression throws
 * NullPointerException in the constructor. No hints are passed, so the node carries none.
 */
package com.lanritec.platform.codegeneration.il.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.ILVisitor;

public class ILEvaluateWithPage extends AbstractExpression {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private ILExpression page;
	private ILExpression expression;

	public ILEvaluateWithPage(ILExpression page, ILExpression expression) {
		super(expression.getType());
		this.page = page;
		this.expression = expression;
	}

	public ILExpression getPage() {
		return page;
	}

	public ILExpression getExpression() {
		return expression;
	}
	@Override
	public <T> T accept(ILVisitor<T> vis) {
		return vis.visit(this);
	}

	@Override
	public String toString() {
		return String.format("ILEvaluateWithPage[page=%s, expression=%s]", page, expression);
	}
}
