/*
 * Statement that removes whatever its expression refers to. The four constructors accept only a
 * field access, a field address, a function call or a constant, and each stores it in the same
 * record field. getRecord returns it typed as a plain ILExpression, so a visitor has to test the
 * concrete class to tell the cases apart.
 */
package com.lanritec.platform.codegeneration.il.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.ILVisitor;

/**
 * Statement that removes the field referenced by the given expression.
 **/
public class ILFieldRemove implements ILStatement {

	public static final String COPYRIGHT = "Copyright (c) 2019  Example Corp.";
	private static final String VERSION = ModuleVersion.register("$Id:$");

    private ILExpression record;


	public ILFieldRemove(ILFieldAccess access) {
		record = access;
	}

	public ILFieldRemove(ILFieldAddress address) {
		record = address;
	}

	public ILFieldRemove(ILFunctionCall call) {
		record = call;
	}


	/**
	 * Takes a raw ILConstant, so a constant with any value type is accepted.
	 */
	public ILFieldRemove(ILConstant constant) {
		record = constant;
	}

	@Override
	public <T> T accept(ILVisitor<T> vis) {
		return vis.visit(this);
	}
	
	public ILExpression getRecord() {
		return record;
	}
}
