package com.lanritec.belvarex.priv.web;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

/**
 * Evaluates CORS requests; a null result means no CORS headers should be added.
 */
public interface CORSProvider 
{

   // Revision history
   public static final String VERSION = ModuleVersion.register("$Id: CORSProvider.java 0 2019-10-10 14:59:52Z - $");
   
   /**
    * Process a pre-flight request and evaluate if the request is valid
    * @param requestInfo information about the request
    * @return a Map<String, String> of individual CORS headers, or null if none need to be set  
    */
   Map<String, String> handlePreflightRequest(Map<String, Object> requestInfo); 
   
   /**
    * Process an Actual Request and evaluate if the request is valid
    * @param requestInfo information about the request
    * @return a Map<String, String> of individual CORS headers, or null if none need to be set  
    */
   Map<String, String> handleActualRequest(Map<String, Object> requestInfo); 

   
}
