package com.lanritec.belvarex.priv.runtime.mobile;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.runtime.mobile.navigation.INavigationManager;
import com.lanritec.belvarex.priv.runtime.mobile.portal.IMobilePortalGenerator;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.List;

/**
 * This interface provides functions to be used by Mobile Channel.
 *
 */
public interface IMobileChannel {

  /**
   * Creates registration on properties on createNewMobileClientRegistration pyWorkPage
   * @param pega - Current PegaAPI
   * @param pWorkPage - createNewMobileClientRegistration page
   * @param record - newly saved MobileClient instance
   */
  void createClientRegistration(PegaAPI pega, ClipboardPage pWorkPage, ClipboardPage record) throws MobileClientRegistrationException;

  /**
   * Create new instance configuration instances, either iOS or Android and populate it with from mobileApp rule.
   * @param pega - Current PegaAPI
   * @param sourceWorkPage - mobileApp rule page passed as part of the "run" method call
   * @param targetPlatform - could be either "iOS" or "Android"
   * @return Page that contains appropriate configuration for mobile application for target platform
   */
  IConfiguration getConfiguration(PegaAPI pega, ClipboardPage sourceWorkPage, String targetPlatform) throws MobileClientRegistrationException;
  
  
  /**
   * Returns the mobile preview configuration
   * @param pega
   * @param mobileAppName
   * @return
   */
  MobilePreviewResponse getMobilePreviewConfiguration(PegaAPI pega, String mobileAppName);

  /**
   * Returns the preview fonts
   * @param pega
   * @param mobileAppName
   * @param fontFamilyNames
   * @return
   */
  MobilePreviewResponse getMobilePreviewFonts(PegaAPI pega, String mobileAppName, List<String> fontFamilyNames);
  
  /**
   * Provides an instance of the navigation manager.
   * @param tools
   * @return the navigation manager.
   */
  INavigationManager getNativeNavigationManager(PublicAPI tools);
  
  /**
   * Provides an instance of the portal generator.
   * @param tools
   * @return the portal generator.
   */
  IMobilePortalGenerator getMobilePortalGenerator(PublicAPI tools);
}
