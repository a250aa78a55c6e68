/*
 * Holds one CORS policy (allowed origins, methods, request headers and exposed headers, plus max
 * age, a credentials flag and a name) and checks a request's origin, method and headers against
 * it. Adding origins normalises them and puts each one in a set for exact lookup; wildcard and
 * bare origins are also turned into regex strings in a parallel list, which doesHaveMatchedOrigin
 * scans only after the exact lookup fails. The getters return each collection joined with commas,
 * and origins must be added before matching can find them.
 */
package com.lanritec.belvarex.exec.internal.cors;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The Class CORSPolicy.
 * 
 *         The list of allowed origins is stored in a Set, which doesnt
 *         accept duplicates
 *         Origins may contain the wildcard "*", which matches any string:
 *         -matching any string ->*
 *         -Matching all subdomains of a domain -> *.domain
 *         -Matching the end of an origin ->*domain
 *         Origins that start neither with "*" nor with a http/https scheme
 *         get a leading "*", and match that domain after "://" or "." only.
 * 
 */
public class CORSPolicy {
	
	
	/** The version. */
	public static final String VERSION = ModuleVersion.register("$Id: CORSPolicy.java 0 2019-10-10 14:58:59Z - $");
	
	/** The copyright. */
	public static final String COPYRIGHT = "Copyright (c) 2017  Sample Software Ltd.";


	/** The list of allowed origins for the target resource. */
	private Set<String> setOfAllowedOrigins;
	
	/** The list of allowed methods for the target resource. */
	private Set<String> setOfAllowedMethods;
	
	/** The list of allowed headers for the target resource. */
	private List<String> listOfAllowedHeaders;
	
	/** The list of exposed response headers. */
	private List<String> listOfExposedHeaders;
	
	/** The max age. */
	private int maxAge;
	
	/** The allowCredentials */
	private boolean allowCredentials;
	
	/** The policyName */
	private String policyName;
	
	/** The listOfOriginsWithWildChar */
	private List<String> listOfOriginsWithWildChar = new LinkedList<String>();
		
	/** The Constant HTTPPREFIX. */
	private static final String HTTPPREFIX = "http://";
	
	/** The Constant HTTPSPREFIX. */
	private static final String HTTPSPREFIX = "https://";
	
	/** Default instance of the logger for CORS _policy class. */
	private static final LogHelper oLog = new LogHelper(CORSPolicy.class);

	
	
	/**
	 * Instantiates a new cors _policy.
	 */
	public CORSPolicy() {
		// Origins and methods are sets, so duplicates are dropped; headers are lists, so adding
		// the same header twice lists it twice in getAllowedHeaders.
		setOfAllowedOrigins = new HashSet<String>();
		setOfAllowedMethods = new HashSet<String>();
		listOfAllowedHeaders = new LinkedList<String>();
		listOfExposedHeaders = new LinkedList<String>();
	}
    
	/**
	 * Gets the list of allowed origins.
	 *
	 * @return the list of allowed origins
	 */
	public String getAllowedOrigins() {
		String allowedOrigins = "";
		for(String origin : setOfAllowedOrigins) {
		    allowedOrigins += origin + ",";
	    }
		// Strips the trailing comma; an empty set gives "", and the order follows HashSet
		// iteration, which is not insertion order.
		return allowedOrigins.isEmpty() ? allowedOrigins : allowedOrigins.substring(0, allowedOrigins.length() -1);
	}
	
	/**
	 * Adds the list of allowed origins.
	 *
	 * @param lstOfAllowedOrigins the list of allowed origins
	 */
	public void addAllowedOrigins(String... lstOfAllowedOrigins) {
        
		for(String origin : lstOfAllowedOrigins) {
			boolean bare = !(origin.startsWith("*") || origin.toLowerCase().startsWith(HTTPPREFIX) || origin.toLowerCase().startsWith(HTTPSPREFIX));
			if (bare)
 				origin = "*" + origin;
			// A bare origin is stored with its added "*", so getAllowedOrigins shows
			// "*example.com" and a real request origin never hits it by exact lookup; only the
			// regex below matches it.
			setOfAllowedOrigins.add(origin);
			if (bare)
				listOfOriginsWithWildChar.add("^.*(://|\\.)" + toOriginRegex(origin.substring(1)).substring(1));
			else if (origin.contains("*"))
				listOfOriginsWithWildChar.add(toOriginRegex(origin));
		}
	}

	/**
	 * Builds a regular expression from an origin, where "*" matches any string
	 * and every other character matches only itself.
	 *
	 * @param origin the origin containing wildcards
	 * @return the regular expression
	 */
	private static String toOriginRegex(String origin) {
		StringBuilder regex = new StringBuilder("^");
		// A limit of -1 keeps trailing empty parts, so "a*" splits to ["a",""] and still gets a
		// final ".*"; "*.domain" gives ["",".domain"] and so ^.*\Q.domain\E.
		String[] parts = origin.split("\\*", -1);
		for (int i = 0; i < parts.length; i++) {
			if (i > 0)
				regex.append(".*");
			// Pattern.quote makes dots and other regex characters literal; no "$" is added because
			// String.matches must match the whole input anyway.
			if (!parts[i].isEmpty())
				regex.append(Pattern.quote(parts[i]));
		}
		return regex.toString();
	}


	/**
	 * Gets the list of allowed methods.
	 *
	 * @return the list of allowed methods
	 */
	public String getAllowedMethods() {
		String allowedMethods = "";
		for(String method : setOfAllowedMethods) {
			allowedMethods += method + ",";
        }
        // Same joining as getAllowedOrigins: comma-separated, no trailing comma, "" when empty.
        return allowedMethods.isEmpty() ? allowedMethods : allowedMethods.substring(0, allowedMethods.length() -1);
	}
	

	/**
	 * Adds the list of allowed methods.
	 *
	 * @param lstOfAllowedMethods the list of allowed methods
	 */
	public void addAllowedMethods(String... lstOfAllowedMethods) {
		for(String method : lstOfAllowedMethods) {
			// Stored as given, and doesHaveMatchedMethod compares case-sensitively, so "get" does
			// not match "GET".
			setOfAllowedMethods.add(method);
		}
	}


	/**
	 * Gets the list of allowed request headers.
	 *
	 * @return the list of allowed request headers
	 */
	public String getAllowedHeaders() {
		String allowedHeaders = "";
		for(String header : listOfAllowedHeaders) {
			allowedHeaders += header + ",";
        }
        return allowedHeaders.isEmpty() ? allowedHeaders : allowedHeaders.substring(0, allowedHeaders.length() -1);
	}
	
	/**
	 * Adds the list of allowed request headers.
	 *
	 * @param lstOfAllowedHeaders the list of allowed request headers
	 */
	public void addAllowedHeaders(String... lstOfAllowedHeaders) {
		for(String header : lstOfAllowedHeaders){
			// Trimmed but kept in its original case; doesHaveAdditionalHeader lowercases both
			// sides when comparing.
			listOfAllowedHeaders.add(header.trim());
		}
	}


	
	/**
	 * Gets the _list of exposed response headers.
	 *
	 * @return the _list of exposed response headers
	 */
	public String getExposedHeaders() {
		String exposedHeaders = "";
		for(String header : listOfExposedHeaders) {
			exposedHeaders += header + ",";
        }
        return exposedHeaders.isEmpty() ? exposedHeaders : exposedHeaders.substring(0, exposedHeaders.length() -1);
	}


	
	/**
	 * Adds the list of exposed response headers.
	 *
	 * @param lstOfExposeddHeaders the list of exposed response headers
	 */
	public void addExposedHeaders(String... lstOfExposeddHeaders) {
		for(String header : lstOfExposeddHeaders){
			listOfExposedHeaders.add(header.trim());
		}
	}



	/**
	 * Gets the max age.
	 *
	 * @return the max age
	 */
	public int getMaxAge() {
		// This is 0 until setMaxAge is called, just as allowCredentials starts false and
		// policyName starts null.
		return maxAge;
	}


	
	/**
	 * Sets the max age.
	 *
	 * @param maxAge the new max age
	 */
	public void setMaxAge(int maxAge) {
		this.maxAge = maxAge;
	}



	/**
	 * Is allowCredentials
	 *
	 * @return true/false
	 */
	public boolean isAllowCredentials() {
		return allowCredentials;
	}

	/**
	 * Sets the allowCredentials with the newly defined value.
	 *
	 * @param allowCredentials newly defined value
	 */
	public void setAllowCredentials(boolean allowCredentials) {
		this.allowCredentials = allowCredentials;
	}


	/**
	 * Gets the policyName
	 *
	 * @return the policyName
	 */
	public String getPolicyName() {
		return policyName;
	}

	/**
	 * Sets the policyName with the newly defined value.
	 *
	 * @param policyName newly defined value
	 */
	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}
	
	
	/**
	 * Checks whether the requested origin is allowed, either exactly or by a wildcard origin
	 *
	 * @param reqOrigin requested origin
	 * @return true/false
	 */
	public boolean doesHaveMatchedOrigin(String reqOrigin) {
		boolean hasOrigin = false;
        // The exact lookup is case-sensitive and comes first; a null reqOrigin is not found here
        // and then throws NullPointerException in matches if any wildcard origins exist.
        if (setOfAllowedOrigins.contains(reqOrigin))
        	hasOrigin = true;
        else {
        	for (String origin : listOfOriginsWithWildChar) {
        		if (reqOrigin.matches(origin)){
        			hasOrigin = true;
        			break;
        		}
        	}
        }
        oLog.debug("setOfAllowedOrigins: " + setOfAllowedOrigins + " reqOrigin: " + reqOrigin + " hasOrigin: " + hasOrigin);
        
        return hasOrigin;
	}
	
	/**
	 * Checks whether the requested method is allowed
	 *
	 * @param reqMethod requested method
	 * @return true/false
	 */
	public boolean doesHaveMatchedMethod(String reqMethod) {
		boolean hasMethod = false;
        // Exact, case-sensitive set lookup; the result is false for any method not added.
        if (setOfAllowedMethods.contains(reqMethod))
           	hasMethod = true;
        oLog.debug("setOfAllowedMethods: " + setOfAllowedMethods + " reqMethod: " + reqMethod + " hasMethod: " + hasMethod);
        
        return hasMethod;
	}
    
	/**
	 * Match additional header if there in the requested header list
	 *
	 * @param reqestHeaders requested list of headers
	 * @return true/false
	 */
	public boolean doesHaveAdditionalHeader(List<String> reqestHeaders) {
		// True means the request names at least one header not in the allowed list; a null or
		// empty request list gives false.
		boolean hasadditionalHeader = false;
        if (null != reqestHeaders){
        	// Rebuilt on every call from the current list, so headers added later are seen, and
        	// lowercased so "content-type" matches an allowed "Content-Type".
        	Set<String> headerSet = new HashSet<String>();
        	for(String defHeader : listOfAllowedHeaders){
        		headerSet.add(defHeader.toLowerCase());
			}  
        	for (String reqheader : reqestHeaders){
        		// Request headers are not trimmed, so " X-A" differs from "x-a"; with allowed
        		// ["Content-Type"] the request ["content-type","X-Token"] stops at "X-Token" and
        		// returns true.
        		if (!headerSet.contains(reqheader.toLowerCase())){
        			hasadditionalHeader = true;
        			break;
        		}
        	}
        }
        oLog.debug("listOfAllowedHeaders: " + listOfAllowedHeaders + " reqestHeaders: " + reqestHeaders + " hasadditionalHeader: " + hasadditionalHeader);
        
        return hasadditionalHeader;
	}
}
