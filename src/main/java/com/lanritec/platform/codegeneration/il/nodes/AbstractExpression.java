/*
 * Base for IL expression nodes that holds a result type and a set of compiler hints. Both are set
 * once in the constructor and then only read. Subclasses pass them up through super, and visitors
 * query them with hasHint or copy them out with getHints.
 */
package com.lanritec.platform.codegeneration.il.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ILType;

import java.util.EnumSet;

public abstract class AbstractExpression implements ILExpression {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final EnumSet<CompilerHints> hints;
	private final ILType type;

	public AbstractExpression(ILType type, CompilerHints... hints) {
		// EnumSet.of takes one first element plus a varargs rest, so the array is split. For {A,
		// B, C}, rests becomes {B, C}. Duplicate hints collapse into one set entry.
		switch(hints.length) {
			case 0:
				this.hints = EnumSet.noneOf(CompilerHints.class);
				break;
			case 1:
				this.hints = EnumSet.of(hints[0]);
				break;
			default:
				CompilerHints[] rests   = new CompilerHints[hints.length - 1];
				System.arraycopy(hints, 1, rests, 0, hints.length - 1);
				this.hints = EnumSet.of(hints[0], rests);
				break;
		}
		this.type = type;
	}

	@Override
	public ILType getType() {
		return type;
	}

	@Override
	public boolean hasHint(CompilerHints aHint) {
		return hints.contains(aHint);
	}

	@Override
	public CompilerHints[] getHints() {
		return hints.toArray(new CompilerHints[hints.size()]);
	}
}
