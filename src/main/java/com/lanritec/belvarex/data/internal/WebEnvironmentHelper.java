package com.lanritec.belvarex.data.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.web.WebEnvironment;

public class WebEnvironmentHelper {
  
  private static final String VERSION =
	  ModuleVersion.register("$Id:$");
  
  private static final LogHelper oLog = new LogHelper(WebEnvironmentHelper.class);
  
  private  WebEnvironmentHelper(){}
  
  
  /**
   * Gets the server name from the given web environment.  If web environment is null, returns null instead.
   * @param webInstance
   * @return the server name
   */
  public static String getServerName(WebEnvironment webInstance)
  {  
    if (webInstance != null){
      // This value is expected to combine server name and version, which getTomcatInfo and
      // getTomcatVersionInfo parse.
      return webInstance.getEnvironmentString("com.lanritec.web.server_name_and_version");
    } else {
        return null;
    }
  }

  
  /**
   * Returns server information if the server is tomcat and the information available from the given web environment
   * @param webInstance
   * @return server information if server is tomcat
   */
  public static String getTomcatInfo(WebEnvironment webInstance) {    
    String serverInformation = getServerName(webInstance);    
    if (serverInformation != null) {      
      // The match is case-sensitive and anywhere in the string; other servers give null.
      if (serverInformation.contains("Tomcat")) {
        return serverInformation;
      }
    }    
    return null;
  }
  
  /**
   * Returns an Integer with the tomcat version if the server is tomcat and the information is available from the given web environment
   * @param webInstance
   * @return tomcat version as integer
   */
  public static Integer getTomcatVersionInfo(WebEnvironment webInstance) {
    String tomcatInfo = getTomcatInfo(webInstance);   
    if (tomcatInfo != null) {
      // Reads the single character at index 14, so only a one-digit version is read; for example
      // "Apache Tomcat/8.5.1" yields 8. A non-digit there throws NumberFormatException.
      if (tomcatInfo.length() >= 15) {
        return Integer.parseInt(tomcatInfo.substring(14, 15));
      }
    }
    return null;    
  }
}
