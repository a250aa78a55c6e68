package com.lanritec.belvarex.pub.security;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Map;

public interface ClientDataProvider {
	   public static final String COPYRIGHT = "Copyright (c) 2018  Example Vendor";
	   public static final String VERSION = "$Id: ClientDataProvider.java 0 " + "2019-10-10 14:59:56Z" + " - $";
	   /**
	    * Key of the message used for invalid client data request input.
	    */
	   public static final String INVALIDINPUT="invalidInputForClientDataRequest";
	/*This enum is used define the type of client data request*/
	public enum RequestType{
		ACCESS,
		ERASE,
		RECTIFY
	}

	/**
	* @param aTools
	* @param aPage
	* @return
	* This method is used to get the Accessible client data
	*/
	public String getClientIdentifiersInJsonFormat(PublicAPI aTools, String aPage);
	/**
	* @param tools
	* @param strJson
	* @param requestType
	* @return
	* This Method may be used to convert Inbound JSON to a Clipboard Page
	*
	*/
	public ClipboardPage parseClientDataFromJsonToClipboard(PublicAPI tools,String strJson, RequestType requestType);

	/**
	* @param tools
	* @param aPage
	* @param requestType
	* @return
	* This method is used to convert Clipboard page to JSON String
	*/
	public String parseClientDataFromClipboardToJson(PublicAPI tools, ClipboardPage aPage, RequestType requestType);

	/**
	* @param aTools
	* @param aPage
	* @return
	* This Method may be used to convert function preferences to a Clipboard Page
	*/
	public ClipboardPage parseFunctionPreferencesFromJsonToClipboardPage( PublicAPI aTools, ClipboardPage aPage );
	
	/**
	* @param aTools
	* @param aPage
	* @param functionRAF
	* @param customPrefName
	* @param aRequestPreference
	*/
	public void updateClientFunctionPreferences( PublicAPI aTools, String aPage, String functionRAF,
			String customPrefName, ClipboardPage aRequestPreference) throws Exception;

	/**
	 * Returns the client preferences of the given page under the named custom preference.
	 */
	public ClipboardPage getClientPreferences(PublicAPI aTools, String aPage, String customPrefName);
	
	/**
	 * Tells whether the function is restricted for the given application and access group type.
	 */
	public boolean isFunctionRestricted(PublicAPI aTools, String pageName, String pyApplicationName, String functionRAF, String accessgroupType);
	/**
	* @param aTools
	*/
	public void processAllClientRequests(PublicAPI aTools);

	/**
	* @param aTools
	* @param dataToBeProcessed
	* @return
	*/
	public String processSyncAccessRequestAsBatch(PublicAPI aTools, String dataToBeProcessed);

	/** This method will validate Client request to be processed
	 *  @param aTools
	 *  @param aPage
	 * 
	 */
	public boolean validateClientRequest(PublicAPI aTools, ClipboardPage aPage);
	/**
	* @param aTools
	* @param externalProperties
	* @return
	*/
	public boolean validateExternalPropertyLabels(PublicAPI aTools, ClipboardPage externalProperties);
	
	/**
	* @param aTools
	* @param applicationRAF
	* @return
	*/
	public String getAccessGroupFromApplication(PublicAPI aTools, String applicationRAF);

	/* @param pubAPI
	* @param className
	* @param propertyName
	* @param sElement
	*/
	public Map<String, String> getAllClientIdentifierValues(PublicAPI pubAPI, String className, String propertyName, String sElement) throws DatabaseException;

}
