package com.lanritec.belvarex.cluster.internal.pulseprocessor;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRPulseMessage;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;

import java.util.Map;

/**
 * 
 * A Pulse Processor for the FSTO pulse type. 
 * <p>
 * This receives the message broadcasted from other nodes in the cluster for Add/Remove Repository activities.
 */
public class PRPulseFileStorageProcessor implements IPulseProcessor
{
	private static final String VERSION = ModuleVersion.register("$Id$");
	
	public static final LogHelper oSystemPulseLog = new LogHelper("PRPulseFileStorageProcessor");
	
	private static final String DELIMITER = "&";
	
	private static final int OPERATION_INDEX = 0;
	
	private static final int REPOSITORY_SETTINGS_INDEX = 1;
	
	private static final String OPERATION_DELETE = "DELETE";

	PRPulseFileStorageProcessor()
	{
		
	}

	public void execute(IExecutable tools)
	{
		
	}

	public String getPulseType()
	{
		return "FSTO";
	}

	/**
	 * @param aPulseMessage whose parameters have the format -<br>
	 *            Operation DELIMITER Settings<br>
	 *            For the DELETE operation the settings are the repository to deregister,
	 *            for any other operation they are a JSON map of repository settings to register.
	 */
	public void preprocessMessage(PRPulseMessage aPulseMessage, IExecutable tools)
	{
	  	String logger = "";
	    try
		{
			// Parameters are split on "&". With fewer than two parts, the settings index throws,
			// and the catch below only logs the error.
			String[] parameters = aPulseMessage.getParameters().split(DELIMITER);

			String operation = parameters[OPERATION_INDEX];
			String settings = parameters[REPOSITORY_SETTINGS_INDEX];

			oSystemPulseLog
					.info("Received a Pulse Message for File Storage from Node:'" + aPulseMessage.getSourceNode());

			// DELETE passes the settings string as the repository to deregister. Every other
			// operation expects JSON settings to register. The false flag is passed the same way
			// on both paths.
			if (operation.equals(OPERATION_DELETE))
			{
				// Recorded before the call so the error message can name what was being processed.
				logger = settings;

				PREngineProvider.getDeploy().getRepositoryManager().deregister(settings, false);

			}
			else
			{
				ObjectMapper mapper = new ObjectMapper();
				Map<String, String> map = mapper.readValue(settings, new PRPulseFileStorageProcessorClosure(this));

				logger = map.keySet().toString();

				PREngineProvider.getDeploy().getRepositoryManager().register(map, false);
			}
		}
		catch (Exception e)
		{
			String wMsg = "[ Pulse - FileStorage Processor ] Error occurred during registering/deregistering of ["
					+ logger + "] for the class " + aPulseMessage.getClassName();
			oSystemPulseLog.error(wMsg, e);
		}

	}

}
