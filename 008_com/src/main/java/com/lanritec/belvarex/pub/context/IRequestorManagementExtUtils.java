package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.List;

/**
 * This is the interface for all Requestor management duties THAT CANNOT BE
 * IMPEMENTED IN THE BASIC ENGINE IMAGE.
 *
 */
public interface IRequestorManagementExtUtils
{

	/**
	 * Registered when the interface is first initialized.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: IRequestorManagementExtUtils.java 204954 2016-07-25 09:13:19Z dev10 $");

	/**
	 * The boolean reports whether the termination event was triggered for the requestor.
	 */
	public boolean triggerRequestorTerminationPulseEvent(PublicAPI publicAPI, String requestorInstanceID, List<String> abandonedAccessGroups, String reason);
}
