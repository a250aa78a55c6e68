/*
 * Stores the code generation provider and, when the task runs as a serial shutdown step, has it
 * shut down its JSP compiler shell. The provider is used without a null check.
 */
package com.lanritec.belvarex.session.internal.engineinterface.shutdown.shutdowntasks;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.generation.external.PRGenProvider;

/**
 * Shutdown task that shuts down the JSP compiler shell of the code generation provider.
 */
public class ShutdownJSPCompilerShellTask implements ISerialShutdownTask {

	/** The version. */
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final PRGenProvider genProvider;

	public ShutdownJSPCompilerShellTask(final PRGenProvider genProvider) {

		this.genProvider = genProvider;
	}

	@Override
	public void exec() {
		genProvider.shutdownJSPCompilerShell();
	}

}
