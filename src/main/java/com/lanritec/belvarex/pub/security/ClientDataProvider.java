package com.lanritec.belvarex.pub.security;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Map;

/**
 * The ClientDataProvider service enables Pega Platform developers to fetch
 * client preferences, client identifier conditions for a given access group (s). Client
 * preferences is in the form of a self-referred page. The service represented by this class
 * is called when Pega Platform evaluates any Client Identifier Condition since the evaluation
 * of the same is based on Authenticated Client data
 */
public interface ClientDataProvider {
    /** The type of a client data request. */
    public enum RequestType
    {
        ACCESS,
        ERASE,
        RECTIFY
    }

    /**
     * The value is a keyword-expansion placeholder for the version-control system and carries no
     * runtime meaning.
     */
    static public final String VERSION = "$Id:$";
    
    /**
     * This constant is a marker string that identifies client data requests with invalid input.
     * Keep it unchanged, because callers may compare against this exact text.
     */
    static public final String INVALIDINPUT = "invalidInputForClientDataRequest";
	/**
	 * Fetch the client identifiers supplied using client-supplied data
	 * specified in Accounts Client Accounts. This information, (after passed
	 * through the provider) is used to evaluate a client data
	 * condition if any.
	 * Refer to JavaDoc for <code>com.lanritec.belvarex.pub.security.ClientDataPojo</code> 
	 * for the JSON format of the return value.
	 *  
	 * @param tools 		        PublicAPI instance to access required APIs of Pega.
	 * 
	 * @param requestParam
	 * 			Request parameters supplied by the client when authentication succeeds
	 *          against method supported by Pega.
	 *          The parameters are provided to this method in encrypted format so care must
	 *          be taken to decrypt them prior to usage. The default implementation does
	 *          not return anything but return the string "true"
	 *      
	 * @return String
	 * 			Identifier values in JSON format if they are successfully retrieved or 
	 * 		    false if the client cannot be authenticated. In this case,
	 * 				a) Pega will not allow access
	 * 				b) This is reflected in the log as "client request failed authentication" 
	 */
    public String getClientIdentifiersInJsonFormat(PublicAPI tools, String requestParam);

    
	/**
	 * Parse JSON into a Self-Referred page containing client preferences and settings. 
	 * Refer to JavaDoc for <code>com.lanritec.belvarex.pub.security.ClientDataPojo</code> 
	 * for the JSON format of input parameter.
	 * 
	 * @param tools 		        PublicAPI instance to access required APIs of Pega.
	 * 
	 * @param clientDataInformation
	 * 			JSON string received in the HTTP request body.
	 * 
	 * @param requestType
	 * 			Request type such as Save, Remove, Get and so on.
	 *      
	 * @return ClipboardPage
	 * 			parsed Client preference data in page form.
	 */
    public abstract ClipboardPage parseClientDataFromJsonToClipboard(PublicAPI tools,String clientDataInformation,RequestType requestType);

    /**
	 * Serialize a Self-Referred page containing client preferences and settings into JSON to to be sent to the client. 
	 * Refer to JavaDoc for <code>com.lanritec.belvarex.pub.security.ClientDataPojo</code> 
	 * for the JSON format of the return value.
	 * 
	 * @param tools 		        PublicAPI instance to access required APIs of Pega.
	 * 
	 * @param clientDataInformation
	 * 			HLProperty containing client preference data in page form
	 * 			
	 * @param requestType 
     *          Type of request to be processed.
	 *      
	 * @return String
	 * 			returns client preference data in JSON String format.
	 */
    public abstract String parseClientDataFromClipboardToJson(PublicAPI tools,ClipboardPage clientDataInformation,RequestType requestType);
	
	/**
	 * Parse JSON into a Self-Referred page containing client restricted function preferences. 
	 * Refer to JavaDoc for <code>com.lanritec.belvarex.pub.security.ClientDataPojo</code> 
	 * for the JSON format of input parameter.
	 * 
	 * @param tools 		        PublicAPI instance to access required APIs of Pega.
	 * 
	 * @param clientDataInformation
	 * 			JSON string received in the HTTP request body and parsed into L2 Property by
     *          <code>parseClientDataFromJsonToClipboard</code> method.
	 * 			
	 * @return ClipboardPage
	 * 			parsed Function data in page form.
	 */
    public abstract ClipboardPage parseFunctionPreferencesFromJsonToClipboardPage(PublicAPI tools,ClipboardPage clientDataInformation);
		
	/**
	 * Persist the client preferences in System Tables of the application       
	 * 
	 * @param tools 		        PublicAPI instance to access required APIs of Pega.
	 * 
	 * @param clientIdentifier
	 * 			Client identifier information is a name value pair. Refer to the JavaDoc for 
	 * 			<code>com.lanritec.belvarex.pub.security.ClientDataPojo</code> to know the name and value. The
     * 			names come from the DDF identifier names configured with the service package.
	 * 
	 * @param accessGroupName
	 * 			Access group name for which the preference is stored.
	 * 
	 * @param functionName 
     * 			Function name against which we are storing the preference	        	 
	 * 
	 * @param datakeyToBeSaved
	 * 			String with the L2 properties under the client Datakey to be saved
	 * 
	 */
    public abstract void updateClientFunctionPreferences(final PublicAPI tools, final String clientIdentifier,final String accessGroupName, final String functionName,final ClipboardPage datakeyToBeSaved) throws Exception;
	
	/**
	 * Fetch the client preferences and restricted function information       
	 * 
	 * @param tools 		        PublicAPI instance to access required APIs of Pega.
	 * 
	 * @param clientIdentifier
	 * 			Client identifier information is a name value pair. Refer to the JavaDoc for 
	 * 			<code>com.lanritec.belvarex.pub.security.ClientDataPojo</code> to know the name and value. The
     * 			names come from the DDF identifier names configured with the service package.
	 * 
     * @param accessGroupContext
	 * 			Current access group context
	 * 
	 * @return ClipboardPage
	 * 			The function preferences and client preferences as pages	        	 
	 * 
	 */
	public abstract ClipboardPage getClientPreferences(PublicAPI tools,String clientIdentifier,String accessGroupContext);
	
	/**
	 * Fetch whether the given function is restricted based on client preferences 
	 * 
	 * @param tools 		        PublicAPI instance to access required APIs of Pega.
	 * 
	 * @param clientIdentifier
	 * 			Client identifier information is a name value pair. Refer to the JavaDoc for 
	 * 			<code>com.lanritec.belvarex.pub.security.ClientDataPojo</code> to know the name and value. The
     * 			names come from the DDF identifier names configured with the service package.
	 * 
     * @param functionality
	 * 			Name of the function being restricted
	 * 
     * @param actionType
	 * 			Name of the action being restricted
	 * 
     * @param ruleSetName
	 * 			Name of the ruleset context
	 * 
	 * @return boolean
	 * 			boolean flag to know if the functionality should be restricted
	 * 
	 */
	
	public abstract boolean isFunctionRestricted(PublicAPI tools,String clientIdentifier,String functionality, String actionType,String ruleSetName);
	
	/**
	 * Process all saved requests against the client and clean up the clip
	 *
	 * @param tools 		        PublicAPI instance to access required APIs of Pega.
	 * 
	 */
	public abstract void processAllClientRequests(PublicAPI tools);
		
	
	
	/**
	 * 
	 * Method to process the batch request synchronously 
	 * 
	 * @param tools
	 * 				PublicAPI instance to access required APIs of Pega
	 *
	 * @param clientJSONData 
	 * 			Client JSON request string	
		
	 * @return String
	 * 			JSON of response
	 */
	public String processSyncAccessRequestAsBatch(PublicAPI tools,final String clientJSONData);
	
	/**
	 * Method to validate the client request
	 * 
	 * @param tools
	 * 				PublicAPI instance to access required APIs of Pega
	 * 
	 * @param requestParam
	 * 			Request parameters from the HTTP stream derived per client context.
	 * 
	 * @return boolean
	 * 			true if client data is successfully validated . False otherwise
	 * 
	 */
	public boolean validateClientRequest(PublicAPI tools,ClipboardPage requestParam);
	
	
	/**
	 * 
	 * To validate external Property labels
	 * 
	 * @param tools
	 * 			PublicAPI instance to access required APIs of Pega
	 * @param requestParam
	 * 			Request parameters from the HTTP stream derived per client context.
	 * 
	 * @return boolean
	 * 			true if external Property labels are valid, false otherwise
	 * 		 
	 */
	public boolean validateExternalPropertyLabels(PublicAPI tools,ClipboardPage requestParam);

    
	/**
	 * 
	 * Method to get the corresponding access group from application. Function can be extended 
	 * to support other use cases
	 * 
	 * @param tools
	 * 			PublicAPI instance to access required APIs of Pega
	 * @param applicationName
	 * 			ApplicationName context
	 * 
	 * @return String
	 * 			Access group for the context
	 * 		 
	 */
	public String getAccessGroupFromApplication(PublicAPI tools, String applicationName);
	
	/**
	 * This method returns the identifier values that belong to the given client identifier name
	 * and value within the given access group. Keys and values are both strings. It can throw
	 * DatabaseException when the lookup fails, so callers must handle that case rather than expect
	 * an empty map.
	 */
	public Map<String,String> getAllClientIdentifierValues(PublicAPI tools,final String clientIdentifierName, String clientIdentifierValue, final String accessGroupName) throws DatabaseException;
	
}
