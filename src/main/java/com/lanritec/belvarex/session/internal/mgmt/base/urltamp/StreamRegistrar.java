package com.lanritec.belvarex.session.internal.mgmt.base.urltamp;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.modules.PRModulesProvider;

import java.io.Serializable;

/**
 * Wraps the platform stream registrar and skips all registration and checks unless the
 * rejectTamperedRequests setting is true.
 */
public class StreamRegistrar implements Serializable 
{
	private static final String VERSION = ModuleVersion.register("$Id: $");
    private static final long serialVersionUID = 386416995406710145L;
    private com.lanritec.platform.web.session.security.urltamp.StreamRegistrar registar;

    public StreamRegistrar()
    {
    	registar = PRModulesProvider.get().getWeb().getWebSecurity().getStreamRegistrar();
    }

    /**
     * Lets tests inject a registrar instead of resolving it from the modules provider.
     */
    @VisibleForTesting
    StreamRegistrar(com.lanritec.platform.web.session.security.urltamp.StreamRegistrar registar)
    {
    	this.registar = registar;
    }
    
    /**
     * Extracts the stream paramenters and checks if stream is valid/registered
     * 
     * @param tools
     * @return true if the stream is registrered for the tamper proof.
     */
	public boolean extractStreamParamsAndValidateIfStreamRegistered(PublicAPI tools)
	{
		// With the setting off every stream counts as registered, so validation never rejects; the
		// flag is passed on and is always true at that point.
		return shouldRejectTamperedRequests() ? registar.extractStreamParamsAndValidateIfStreamRegistered(tools, shouldRejectTamperedRequests()) : true;
	}
	
	/**
	 * This parameter is used to control registering/validating the stream 
	 * when registering or validating for tamper proof mechanism.
	 * 
	 * @return true if the stream should be rejected if not registered/invalid
	 */
    @VisibleForTesting
	boolean shouldRejectTamperedRequests()
	{
		// Read on every call, so a change to the dynamic setting applies without restart; a
		// missing or non-"true" value yields false.
		String rejectTampererdRequestDSS = PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-Engine", "security/rejectTamperedRequests");
		// this disables the mitigation validation, by default it is disabled (NOTE: Getting engine exec - to avoid the call from being redirected to Gateway)
		return Boolean.valueOf(rejectTampererdRequestDSS);
	}

	/**
	 * Registers the stream for the request parameters validation.
	 * 
	 * @param threadName
	 * @param streamKeys
	 */
	public void registerStreamForTamperingMitigation(String threadName, StringMap streamKeys)
	{
        // Skipped when the setting is off, so streams registered then are not known if it is later
        // turned on.
        if (shouldRejectTamperedRequests())
        {
 		   registar.registerStreamForTamperingMitigation(threadName, streamKeys);
        }
	}
	
	/**
	 * Checks if the stream is registered and valid for the tamper proof mechanism.
	 * 
	 * @param db
	 * @param currentThread
	 * @param streamName
	 * @param streamClass
	 * @param appliesToClass
	 * @return true if the sream is a registered stream.
	 */
	public boolean isStreamRegisteredForTamperingMitigation(Database db, String currentThread, String streamName, String streamClass, String appliesToClass)
	{
		// Same rule as the extract check: disabled setting means always true.
		return shouldRejectTamperedRequests() ? registar.isStreamRegisteredForTamperingMitigation(db, currentThread, streamName, streamClass, appliesToClass) : true;
	}

	/**
	 * Runs regardless of the setting.
	 */
	public void clear()
	{
		registar.clear();
	}

}
