/*
 * Creates an ILELBridge for an AST unit through the legacy assembly path. It gets an adapter from
 * FUAManagerImpl, finishes it against an executable instance for the current thread, marks that
 * context as in the builder, pushes a primary step page for the unit's self class, and asks the
 * adapter for its bridge. Any exception is wrapped in LegacyAdapterCreationException.
 */
package com.lanritec.belvarex.generation.internal.assembly;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.codegeneration.ast.nodes.ASTUnit;
import com.lanritec.platform.codegeneration.il.ILELBridge;
import com.lanritec.platform.codegeneration.pipeline.LegacyAdapterCreationException;
import com.lanritec.platform.codegeneration.pipeline.LegacyAdapterFactory;

public class ILELBridgeFactory implements LegacyAdapterFactory {

	private static final String VERSION = "$Id:$";

	@Override
	public ILELBridge create(ASTUnit astUnit) throws LegacyAdapterCreationException {
		// When no flag is given, the adapter is created as the runtime one.
		return create(astUnit, true);
	}

	@Override
	public ILELBridge create(ASTUnit astUnit, boolean isRuntime) throws LegacyAdapterCreationException {

		ASTToLegacyAdapter adapter = FUAManagerImpl.createILAdapter(astUnit, isRuntime);

		// The thread held by ThreadContainer must be an IPRThread, or the cast throws.
		IPRThread thread = (IPRThread) ThreadContainer.get();
		IExecutable context = null;
		try {
			// TODO - Come up with the correct executable we can do this in
			context = PREngineProvider.getSession().getExecutableInstance(thread);
			// TODO - setup pages and classes
			adapter.finishCtor(context, astUnit.getSelfType().getClassName());
			// We act as if we are "in the builder", even though we aren't really.
			context.setInBuilder(true);

			// The step page is pushed after finishCtor has built the definition and before
			// getBridge reads it.
			PageDescriptor pd = ((FUAManagerImpl) adapter.getManager()).createPageDescriptor("Primary", astUnit.getSelfType().getClassName(), false, false);
			((FUAManagerImpl) adapter.getManager()).pushStepPage(pd, false);
			return adapter.getBridge();
		} catch (Exception e) {
			throw new LegacyAdapterCreationException("Failed to create legacy adaptor.", e);
		} finally {
			// The context is null only if getExecutableInstance failed. Otherwise it is popped on
			// both success and failure, after the bridge has been obtained.
			if (context != null) {
				context.pop();
			}
		}
	}

}
