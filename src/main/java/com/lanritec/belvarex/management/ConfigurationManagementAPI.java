/*
 * Builds an XML Configuration document that reports where the active configuration file was found
 * and its full text. ConfigurationStatus first locates the file through ConfigFinder, preferring
 * prconfig.xml over the legacy belvarex.xml. It then reads the file line by line, encodes each
 * line for XML and appends URL and Settings elements between initialize and finish. Any exception
 * along the way is logged and turned into an error document by processException, so the caller
 * receives a string instead of an exception.
 */
package com.lanritec.belvarex.management;

import com.lanritec.belvarex.priv.ConfigFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;
import com.lanritec.belvarex.pub.util.XMLUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

/**
 * Exposes a set of static APIs to access
 * Configuration Management information.
 *
 */
public class ConfigurationManagementAPI extends ManagementAPIHelper
{
  public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: ConfigurationManagementAPI.java,v 1.7 2006/04/26 21:10:09 devuser1 Exp $");
  private static final LogHelper oLog = new LogHelper(ConfigurationManagementAPI.class);
  private static final String CONFIGURATION = "Configuration";
  private static final String URL = "URL";
  private static final String SETTINGS = "Settings";
  /**
   * Exposes the configuration file's location and XML-encoded contents for use remotely
   * @return String XML document describing current configuration file contents
   */
  public static String ConfigurationStatus()
  {
    StringBuffer sb = StringBufferFactory.acquire(3000);
    try
    {
       initialize(sb,CONFIGURATION);
       ArrayList prxmlContents = null;
       URL prefFile = null;
       String path = "";
       // The V5.x file "prconfig.xml" is searched first. The legacy "belvarex.xml" is used only
       // when that search returns null.
       prefFile = ConfigFinder.searchURL("belvarex.config", "prconfig", "xml", "BelvaRex (V5.x) configuration");
       if( prefFile == null ){
         prefFile = ConfigFinder.searchURL("belvarex.configuration", "belvarex", "xml", "BelvaRex (legacy) configuration");
       }
       
       // A null result from both searches makes this call throw, which lands in the catch block
       // below.
       path = prefFile.toExternalForm();
       BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(prefFile.openStream()));
       prxmlContents = new ArrayList();
       String line = null;
       try {
         while ((line = bufferedReader.readLine()) != null){
           prxmlContents.add(line);
         }
       } finally {
         // Closing in finally releases the stream even when readLine fails part way through.
         bufferedReader.close();
       }
       StringBuffer buf = new StringBuffer(2000);
       for(int i = 0; i < prxmlContents.size(); i++){
         // readLine strips line terminators, so a newline is added back before encoding; a
         // three-line file yields three encoded lines, each ending in a newline.
         buf.append( XMLUtils.encodeString( ((String) prxmlContents.get(i)) + "\n") );
       }
       appendSimpleElement(sb,URL,path);
       appendSimpleElement(sb,SETTINGS,buf.toString());
       finish(sb,CONFIGURATION);
    }
    catch (Exception e){
      String msg = "Exception getting configuration information: " + e.toString();
      oLog.error(msg,e);
      processException(sb,msg,CONFIGURATION);
    }
    return StringBufferFactory.exchangeForString(sb);
  }
}
