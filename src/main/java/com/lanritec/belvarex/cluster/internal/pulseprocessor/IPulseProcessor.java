package com.lanritec.belvarex.cluster.internal.pulseprocessor;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRPulseMessage;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;

/**
 * Handles one pulse type: preprocessMessage is called once per message to collect it, then execute
 * is called to act on everything collected.
 */
public interface IPulseProcessor {
	static final String VERSION = ModuleVersion.register("$Id: IPulseProcessor.java 138524 2015-06-02 18:00:59Z AlexMorgan $");

	/**
	 * This method gets invoked once all the messages are preprocessed (added to a collection) and requires the pulse processor to process it.
	 *
	 */
	void execute(IExecutable aContext);

	/**
	 * In order to process the pulse messages after all the updates(messages from Pulse Table) are stored in a collection other than clipboard.
	 * This method will be invoked for each update(message) and the message is added to a collection for further processing.
	 *
	 */
	void preprocessMessage(PRPulseMessage aPulseMessage, IExecutable aContext);

	/**
	 * This method returns the Pulse Type for which the PulseProcessor would be invoked.
	 *
	 */
	String getPulseType();
}
