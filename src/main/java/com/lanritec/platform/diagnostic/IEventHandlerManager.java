package com.lanritec.platform.diagnostic;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.diagnostic.internal.IEventBus;

/**
 * IEventHandlerManager registers event handlers on an {@link IEventBus}.
 */
public interface IEventHandlerManager {

	/** Version identifier */
	public static final String VERSION = ModuleVersion.register("$Id$");
	
	/**
	 * Called once per bus by DiagnosticImpl at construction; repeated calls may register handlers
	 * twice.
	 */
	void registerHandlers(IEventBus eventBus);
	
}
