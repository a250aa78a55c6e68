/*
 * Holds the HTTP-style status and the response text returned for an authorization-code endpoint
 * request. The getResp and setResp accessors read and write the response field.
 */
package com.lanritec.belvarex.pub.services.oauth2;

import com.lanritec.belvarex.priv.ModuleVersion;

public class AuthorizationcodeEndpointResponse {
	public static final String VERSION = ModuleVersion.register("$Id: AuthorizationcodeEndpointResponse.java 0 2019-10-10 14:59:56Z - $");
	int status;
	String response;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getResp() {
		return response;
	}

	public void setResp(String resp) {
		this.response = resp;
	}

	/**
	 * Both fields are set only here or through the setters, and there is no no-argument
	 * constructor.
	 */
	public AuthorizationcodeEndpointResponse(int status, String response) {
		this.response = response;
		this.status = status;
	}

}
