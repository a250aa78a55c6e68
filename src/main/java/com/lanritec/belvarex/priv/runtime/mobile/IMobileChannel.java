/*
 * Declares the operations of a mobile channel. They cover creating and removing a client
 * registration from a portal configuration page, and reading configurations and preview data. They
 * also cover opening an application instance, creating an operator for no-login mode and handing
 * out navigation and portal helpers. Most methods take a PegaAPI, while the two helper getters
 * take a PublicAPI instead.
 */
package com.lanritec.belvarex.priv.runtime.mobile;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.runtime.mobile.navigation.INavigationManager;
import com.lanritec.belvarex.priv.runtime.mobile.portal.IMobilePortalGenerator;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.List;
import java.util.Map;

public interface IMobileChannel {
	
	/**
	 * Declares the checked MobileClientRegistrationException, as does getConfiguration; callers
	 * must catch or declare it, while the other methods declare no checked exception.
	 */
	void createClientRegistration(PegaAPI pega, ClipboardPage clientPortalConfig, String name) throws MobileClientRegistrationException;
	
	void removeClientRegistration(PegaAPI pega, ClipboardPage clientPortalConfig);

    IConfiguration getConfiguration(PegaAPI pega, ClipboardPage clientPortalConfig, String type) throws MobileClientRegistrationException;
    
    IMobileChannelConfiguration getMobileChannelConfiguration(PegaAPI pega, String channelID);
    
    ClipboardPage openMobileApplication(PegaAPI pega, String appInstance);
    
    MobilePreviewResponse getMobilePreviewConfiguration(PegaAPI pega, String appInstance);

    MobilePreviewResponse getMobilePreviewFonts(PegaAPI pega, String channelID, List<String> fontList);
    
    INavigationManager getNativeNavigationManager(PublicAPI pub);
    
    IMobilePortalGenerator getMobilePortalGenerator(PublicAPI pub);
    
	Map<String,String> createOperatorForNoLoginMode(PegaAPI pega, String channelID);
}
