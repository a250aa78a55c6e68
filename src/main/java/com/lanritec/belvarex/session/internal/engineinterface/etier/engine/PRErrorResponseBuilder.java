/*
 * Produces the error response for a blocked or timed-out request in one of two forms. For ordinary
 * requests it is an HTML page whose script builds a form and posts it to the top window. For Ajax
 * callers it is a JSON object holding a redirect URL. Both forms carry pzShowError, ErrorMessage,
 * userid and InvalidURL, except on timeout, when only the target URL is sent, with a guest log-off
 * activity appended under OIDC. The builder keeps no state besides its logger.
 */
package com.lanritec.belvarex.session.internal.engineinterface.etier.engine;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** Builds responses that show an error: a form-post page for non-Ajax requests
 * and a JSON response for Ajax requests.
 *
 */


public class PRErrorResponseBuilder {
	
	  private final static String VERSION = ModuleVersion.register("$Id:$");

	  /** Logging category.
	   */
	  public static final LogHelper oLog = new LogHelper(PRErrorResponseBuilder.class);
	

	/** Creates response for Non-Ajax requests, containing HTML to submit the hidden form for error display
	 * @param aErrorMessage - Error message to be shown
	 * @param invalidURL - whether the requested URL was invalid
	 * @param aOperatorId - Operator's ID
	 * @param forTimedOut - whether error is caused by session timeout or not
	 * @param topLocationURL - URL of the top-most window to submit the form
	 * @param isOIDCAuthentication - whether OIDC authentication is used
	 * @return {@link StringBuilder}
	 */
	public StringBuilder forNonAjaxRequest(String aErrorMessage,boolean invalidURL, String aOperatorId, boolean forTimedOut,String topLocationURL,boolean isOIDCAuthentication){
		
		StringBuilder postData = null;
		postData = new StringBuilder();
		
		// On an OIDC session timeout, log off as guest
		if(isOIDCAuthentication && forTimedOut)
		{
			// Appends the log-off activity as a query string; for example, "/app" becomes
			// "/app?pyActivity=Code-Security.LogOff&pzAuth=guest".
			topLocationURL=topLocationURL+"?pyActivity=Code-Security.LogOff&pzAuth=guest";
		}
		// The script targets top.document and falls back to the page's own document when reaching
		// the top window throws, so the form posts from the outermost frame it can reach.
		postData.append("<html> <body onload=\"showBlockedRequestorErrorOnTopLocation()\">  \r\n" + 
				"\r\n" + 
				"<script language=\"javascript\"> \r\n" + 
				"\r\n" + 
				"function showBlockedRequestorErrorOnTopLocation() {    \r\n" + 
				"                \r\n" + 
				"\t var node; \r\n" + 
				"\t try { \r\n" + 
				" \t\tnode = top.document;  \r\n" + 
				" \t }   \r\n" + 
				" \t catch(err){ \r\n" + 
				" \t node = document; \r\n" + 
				" \t } \r\n" + 
				"    var form = node.createElement(\"form\"); \r\n" + 
				"    form.setAttribute(\"method\", \"POST\"); \r\n" + 
				"    form.setAttribute(\"action\",  \""+topLocationURL+"\" );\r\n");
		
		// On timeout the form posts with no fields, so only the target URL reaches the server.
		if(!forTimedOut){
			postData.append("    var hiddenField1 = node.createElement(\"input\"); \r\n" + 
					"\r\n" + 
					"    hiddenField1.setAttribute(\"name\", \"pzShowError\"); \r\n" + 
					"    hiddenField1.setAttribute(\"value\", \"true\"); \r\n" + 
					"    hiddenField1.setAttribute(\"type\" , \"hidden\"); \r\n" + 
					"    form.appendChild(hiddenField1); \r\n" + 
					"    var hiddenField2 = node.createElement(\"input\"); \r\n" + 
					"\r\n" + 
					"    hiddenField2.setAttribute(\"name\", \"ErrorMessage\"); \r\n" + 
					"    hiddenField2.setAttribute(\"value\", \""+StringUtils.escapeIntoJSONString(String.valueOf(aErrorMessage)).replace("<", "\\u003c")+"\"); \r\n" + 
					"    hiddenField2.setAttribute(\"type\" , \"hidden\"); \r\n" + 
					"    form.appendChild(hiddenField2); \r\n" + 
					"    var hiddenField3 = node.createElement(\"input\"); \r\n" + 
					"\r\n" + 
					"    hiddenField3.setAttribute(\"name\", \""+"userid"+"\"); \r\n" + 
					"    hiddenField3.setAttribute(\"value\", \""+StringUtils.escapeIntoJSONString(String.valueOf(aOperatorId)).replace("<", "\\u003c")+"\"); \r\n" + 
					"    hiddenField3.setAttribute(\"type\" , \"hidden\"); \r\n" + 
					"    form.appendChild(hiddenField3); \r\n" + 
					"    var hiddenField4 = node.createElement(\"input\"); \r\n" + 
					"\r\n" + 
					"    hiddenField4.setAttribute(\"name\", \""+"InvalidURL"+"\"); \r\n" + 
					"    hiddenField4.setAttribute(\"value\", \""+ (invalidURL?"true":"false")  +"\"); \r\n" + 
					"    hiddenField4.setAttribute(\"type\" , \"hidden\"); \r\n" + 
					"    form.appendChild(hiddenField4); \r\n"
					);
		}
		
		// The noscript fallback shows the message through crossScriptingFilter instead, since
		// there it lands in HTML rather than in a script string.
		postData.append( "\r\n" + 
				"    node.body.appendChild(form); \r\n" + 
				"    form.submit(); \r\n" + 
				"} \r\n" + 
				"</script> \r\n" + 
				"<noscript>\r\n"
				+ "\t<p>\r\n"
				+ "\t\t<strong>Error: </strong>"+StringUtils.crossScriptingFilter(aErrorMessage)
				+ "\t</p>\r\n"
				+ "</noscript></body></html>");
		return postData;
		
	}
	
	
	/** Creates response for Ajax requests, containing error message and URL 
	 * @param requestorDataMap - {@link Map}
	 * @param aMessage - error message
	 * @param invalidURL - whether the requested URL was invalid
	 * @param aOperatorId - Operator's Id
	 * @param forTimedOut - whether error is caused by session timeout or not
	 * @param isOIDCAuthentication - whether OIDC authentication is used
	 * @return {@link String}
	 */
	public String forAjaxRequest(Map requestorDataMap,String aMessage,boolean invalidURL, String aOperatorId, boolean forTimedOut,boolean isOIDCAuthentication ){
		
		// Stays empty if serialization fails, so the caller then receives an empty string rather
		// than JSON.
		String jsonString = "";
		
		ObjectMapper mapper = new ObjectMapper();
		// A serialize-all filter is registered under the id httpFilter so the writer has a
		// provider for that id.
		SimpleBeanPropertyFilter theFilter = SimpleBeanPropertyFilter.serializeAll();

		SimpleFilterProvider provider = new SimpleFilterProvider()
		  .addFilter("httpFilter", theFilter);
		
		mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
		
		// LinkedHashMap keeps the keys in insertion order in the JSON output.
		Map<String,String> ajaxResponse = new LinkedHashMap<>();
		// Mark the response as an invalid session action
		ajaxResponse.put("invalidSessionAction", "true");
		// Both values come from the caller's map; a missing context path serializes as null, and a
		// missing servlet name becomes the text "null" in the URL below.
		ajaxResponse.put("pxReqContextPath", (String)requestorDataMap.get("pxReqContextPath"));
		
		// Build the servlet URL to redirect to
		String timeoutUrl="";
		// A timeout without OIDC leaves timeoutUrl empty, so the redirect is the bare servlet
		// name.
		if(forTimedOut && isOIDCAuthentication)
		{
			timeoutUrl="?pyActivity=Code-Security.LogOff&pzAuth=guest";
		}
		// Otherwise the query is URL-encoded in UTF-8; for example, message "Bad id" and operator
		// "op1" with an invalid URL give
		// "?pzShowError=true&ErrorMessage=Bad+id&userid=op1&InvalidURL=true".
		ajaxResponse.put("pxReqServletNameReal", (String)requestorDataMap.get("pxReqServletNameReal")+ (forTimedOut?timeoutUrl:("?pzShowError=true&ErrorMessage="+URLEncoder.encode(String.valueOf(aMessage), StandardCharsets.UTF_8)+"&"+"userid"+"="+URLEncoder.encode(String.valueOf(aOperatorId), StandardCharsets.UTF_8)+"&"+"InvalidURL"+"="+invalidURL)));
		try {
			jsonString = mapper.writer(provider).writeValueAsString(ajaxResponse);
		} catch (JsonProcessingException e) {
			// The exception's details are not logged, and the method still returns the empty
			// string.
			oLog.error("(buildResponseToShowErrorForAjax) error processing json");
		}
		return jsonString;
	}
	
}
