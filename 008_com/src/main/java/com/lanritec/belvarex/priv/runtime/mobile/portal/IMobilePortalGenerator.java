/*
 * Declares two portal operations for a mobile channel: create-or-update, which returns a String
 * and may throw RuleGenerationException, and removal by portal name and channel id.
 */
package com.lanritec.belvarex.priv.runtime.mobile.portal;

import com.lanritec.belvarex.pub.runtime.RuleGenerationException;

public interface IMobilePortalGenerator {
	public String createOrUpdatePortal(String channelId,String portalName, 
							String applicationHandle, String appVersion, 
							boolean isACEEnabled, String skin) throws RuleGenerationException;

	public void removePortalIfExists(String portalName, String channelId);
}
