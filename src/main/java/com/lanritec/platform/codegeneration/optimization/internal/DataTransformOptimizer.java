/*
 * Rewrites field accesses in units whose aspect is Model, then hands every unit, rewritten or not,
 * to the next optimizer in the chain. The rewrite runs a FieldAccessOptimizer over the unit, which
 * rebuilds each field access and may swap its compiler hints, while field removals are returned as
 * they are.
 */
package com.lanritec.platform.codegeneration.optimization.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.ILELBridge;
import com.lanritec.platform.codegeneration.il.ILVisitor;
import com.lanritec.platform.codegeneration.il.internal.IdentityVisitor;
import com.lanritec.platform.codegeneration.il.internal.RewritingVisitor;
import com.lanritec.platform.codegeneration.il.nodes.ILExpression;
import com.lanritec.platform.codegeneration.il.nodes.ILFieldAccess;
import com.lanritec.platform.codegeneration.il.nodes.ILFieldRemove;
import com.lanritec.platform.codegeneration.il.nodes.ILNode;
import com.lanritec.platform.codegeneration.il.nodes.ILUnit;
import com.lanritec.platform.codegeneration.il.types.records.ILPageDirectoryRecordType;

import java.util.Arrays;
import java.util.stream.Stream;

import javax.inject.Singleton;

/**
 * Optimizes field accesses of data transform (model) units.
 */
@Singleton
public class DataTransformOptimizer
    implements  Optimizer
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	@Override
    public ILUnit optimize(ILUnit input, ILELBridge bridge) {
		// Only the Model aspect is rewritten; every other aspect passes through unchanged.
		switch (input.getAspect()) {
		case Model:
			input = (ILUnit) input.accept(new FieldAccessOptimizer(new IdentityVisitor()));
			break;
		default:
			break;
		}
		return nextOptimizer().optimize(input, bridge);
	}

	private static class FieldAccessOptimizer extends RewritingVisitor {
		FieldAccessOptimizer(ILVisitor<ILNode> delegate) {
			super(delegate);
		}

		@Override
		public ILNode visit(ILFieldAccess fieldAccess) {
			// Starts from the access's existing hints so that, when the condition below fails, the
			// rebuilt node keeps all of them.
			Stream<ILExpression.CompilerHints> compilerHints = Arrays.stream(fieldAccess.getHints());
			if (fieldAccess.getRecord() != null
					&& fieldAccess.getRecord().getType() instanceof ILPageDirectoryRecordType
				    && fieldAccess.hasHint(ILExpression.CompilerHints.FORCE_LEGACY_FINDPAGE)
			        && !fieldAccess.hasHint(ILExpression.CompilerHints.DO_NOT_CREATE_PAGE)) {
				// A page-directory record access with the legacy find-page hint and without the
				// do-not-create hint gets exactly this one hint, which replaces every other hint
				// it had.
				compilerHints = Stream.of(ILExpression.CompilerHints.FORCE_SAFE_FIND);
			}
			return new ILFieldAccess(fieldAccess.getType(), fieldAccess.getRecord(), fieldAccess.getName(), fieldAccess.isChecked(), compilerHints.toArray(ILExpression.CompilerHints[]::new));
		}

		@Override
		public ILNode visit(ILFieldRemove fieldRemove) {
			return fieldRemove;
		}
	}
}
