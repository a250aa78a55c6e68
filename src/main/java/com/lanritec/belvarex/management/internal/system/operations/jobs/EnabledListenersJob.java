/*
 * Runs the enabled-listeners command built by the listener command factory for the current node
 * and returns the result page in its serialized stream form. The input is ignored. The command
 * result is cast to ClipboardPageAPI, and an InvalidStreamError during serialization is rethrown
 * wrapped in a PRRuntimeException.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.management.internal.system.operations.ListenerCommand;
import com.lanritec.belvarex.management.internal.system.operations.factory.CommandFactory;
import com.lanritec.belvarex.management.internal.system.operations.factory.ListenerCommandFactory;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.ListenerJobInput;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;

public class EnabledListenersJob extends
		AbstractSystemOperationsJob<ListenerJobInput, byte[]>
{
	public static final String VERSION = ModuleVersion
			.register("$Id$");

	@Override
	public byte[] invokeOperation(ListenerJobInput aJobInput)
	{
		CommandFactory commandFactory = ListenerCommandFactory
				.getFactory(ListenerCommand.CURRENT_NODE_ID);
		ListenerCommand listenerCommand = commandFactory
				.getEnabledListenersCommand();

		byte[] results;
		try
		{
			results = ((ClipboardPageAPI) listenerCommand.executeCommand())
					.getStreamForm();
		}
		catch (InvalidStreamError e)
		{
			throw new PRRuntimeException(e);
		}
		return results;
	}

}
