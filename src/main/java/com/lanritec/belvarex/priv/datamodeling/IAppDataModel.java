package com.lanritec.belvarex.priv.datamodeling;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * API to interact with application Data Model.
 * Can fetch fields corresponding to each property present in data model of application.
*/
public interface IAppDataModel 
{
/**
 * Get data model for current application.
 *
 * @param pegaAPI              Api
 * @param applicationName      String
 * @param applicationVersion   String
 * 
 * @return a ClipboardPage
 */
  ClipboardPage getApplicationDataModel(PegaAPI pegaAPI, String applicationName, String applicationVersion);

/**
 * Get data model for current application.
 *
 * @param pegaAPI              Api
 * @param applicationName      String
 * @param applicationVersion   String
 * @param withDefaultRues      boolean
 * 
 * @return a ClipboardPage
 */
  ClipboardPage getApplicationDataModel(PegaAPI pegaAPI, String applicationName, String applicationVersion,
          boolean withDefaultRues);

/**
 * Get data model for mentioned application.
 *
 * @param pegaAPI              Api
 * @param applicationName      String
 * @param applicationVersion   String
 * @param propertiesXML        String...
 * 
 * @return a ClipboardPage
 */
  ClipboardPage getApplicationDataModel(PegaAPI pegaAPI, String applicationName, String applicationVersion,
          String... propertiesXML);

/**
 * Get data model for mentioned application.
 *
 * @param pegaAPI              Api
 * @param parentClipboardPage  ClipboardPage
 * @param applicationName      String
 * @param applicationVersion   String
 * 
 * @return a ClipboardPage
 */
  ClipboardPage getApplicationDataModel(PegaAPI pegaAPI, ClipboardPage parentClipboardPage, String applicationName,
          String applicationVersion);

/**
 * Get data model for mentioned application.
 *
 * @param pegaAPI              Api
 * @param parentClipboardPage  ClipboardPage
 * @param applicationName      String
 * @param applicationVersion   String
 * @param buildScreen          boolean          
 * 
 * @return a ClipboardPage
 */
  ClipboardPage getApplicationDataModel(PegaAPI pegaAPI, ClipboardPage parentClipboardPage, String applicationName,
          String applicationVersion, boolean buildScreen);

/**
 * Get data model for mentioned application.
 *
 * @param pegaAPI              Api
 * @param parentClipboardPage  ClipboardPage
 * @param applicationName      String
 * @param applicationVersion   String
 * @param buildScreen          boolean
 * @param withDefaultRules     boolean
 * 
 * @return a ClipboardPage
 */
  @SuppressWarnings("PMD")
  ClipboardPage getApplicationDataModel(PegaAPI pegaAPI, ClipboardPage parentClipboardPage, String applicationName,
          String applicationVersion, boolean buildScreen, boolean withDefaultRules);

/**
 * Get data model for mentioned application.
 *
 * @param pegaAPI              Api
 * @param parentClipboardPage  ClipboardPage
 * @param applicationName      String
 * @param applicationVersion   String
 * @param propertiesXML        String...
 * 
 * @return a ClipboardPage
 */
  ClipboardPage getApplicationDataModel(PegaAPI pegaAPI, ClipboardPage parentClipboardPage, String applicationName,
          String applicationVersion, String... propertiesXML);

/**
 * Get data model for mentioned application.
 *
 * @param pegaAPI              Api
 * @param parentClipboardPage  ClipboardPage
 * @param applicationName      String
 * @param applicationVersion   String
 * @param buildScreen          boolean
 * @param withDefaultRues      boolean
 * @param propertiesXML        String...
 * 
 * @return a ClipboardPage
 */
  @SuppressWarnings("PMD")
  ClipboardPage getApplicationDataModel(PegaAPI pegaAPI, ClipboardPage parentClipboardPage, String applicationName,
          String applicationVersion, boolean buildScreen, boolean withDefaultRues, String... propertiesXML);

/**
 * Get the definition of a property from the dictionary.
 *
 * @param pegaAPI              Api
 * @param applicationClassName String
 * @param propertyName         String
 * 
 * @return a ClipboardPage
 */
  ClipboardPage getPropertyDefinitionFromDictionary(PegaAPI pegaAPI, String applicationClassName, String propertyName);

/**
 * Get relevant fields for the given class.
 *
 * @param pegaAPI              Api
 * @param applicationClassName   String
 * 
 * @return a ClipboardPage
 */
  ClipboardPage getRelevantFieldsForClass(PegaAPI pegaAPI, String applicationClassName);
}
