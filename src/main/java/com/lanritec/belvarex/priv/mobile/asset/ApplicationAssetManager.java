package com.lanritec.belvarex.priv.mobile.asset;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.util.PRFile;

/**
 * Persists mobile application artifacts and icons for a given application id and version.
 */
public interface ApplicationAssetManager {

  public final static String COPYRIGHT = "Copyright (c) 2016  Example Software Inc.";

  public final static String VERSION = ModuleVersion.register("$Id: ApplicationAssetManager.java 0 2019-10-10 14:59:47Z - $");
  
  /**
   * Saves app artifact binary
   * 
   * @param applicationId application identifier
   * @param applicationVersion application version
   * @param appInstanceKey application instance key
   * @param content application artifact binary content
   * @param appArtifact PRFile containing the content
   * 
   * @return Saved application metadata
   */
  public ApplicationMetadata saveAppArtifact(String applicationId, String applicationVersion, String appInstanceKey, 
		  byte[] content, PRFile appArtifact) throws PRException;
  
  /**
   * Saves app icon
   * 
   * @param applicationId application identifier
   * @param applicationVersion application version
   * @param iconInstanceKey icon instance key
   * @param content icon binary content
   * 
   * @return Saved icon information
   */
  public IconInfo saveAppIcon(String applicationId, String applicationVersion, String iconInstanceKey, byte[] content) throws PRException;
  
}
