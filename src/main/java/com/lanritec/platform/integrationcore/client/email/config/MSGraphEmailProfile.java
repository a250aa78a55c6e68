/*
 * Holds the settings of a profile for the MSGRAPH protocol: a userPrincipleName, an access token,
 * an auth profile name and a map of advanced properties, each with a plain getter and setter.
 * There is no constructor argument, and the protocol is constant. Only userPrincipleName and
 * accessToken decide equality and hashing.
 */
package com.lanritec.platform.integrationcore.client.email.config;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.integrationcore.client.email.EmailProtocol;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/**
 * Microsoft Graph Email client profile.
 */
public abstract class MSGraphEmailProfile implements EmailProfile {
	public static final String COPYRIGHT = "Copyright (c) 2019  Pegasystems Inc.";
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private String userPrincipleName;
	private String accessToken;

	private String authProfileName;

	public String getAuthProfileName() {
		return authProfileName;
	}

	public void setAuthProfileName(String authProfileName) {
		this.authProfileName = authProfileName;
	}

	/**
	 * Defaults to the immutable Collections.emptyMap(), so it is non-null until a caller sets its
	 * own map, which is stored without copying.
	 */
	private Map<String,String> advancedProperties = Collections.emptyMap();

	public String getUserPrincipleName() {
		return userPrincipleName;
	}

	public void setUserPrincipleName(String userPrincipleName) {
		this.userPrincipleName = userPrincipleName;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public Map<String, String> getAdvancedProperties() {
		return advancedProperties;
	}

	public void setAdvancedProperties(Map<String, String> advancedProperties) {
		this.advancedProperties = advancedProperties;
	}

	@Override
	public EmailProtocol getProtocol() {
		// Returns the same constant for every instance, unlike JavaEmailProfile, which takes its
		// protocol in the constructor.
		return EmailProtocol.MSGRAPH;
	}

	@Override
	public int hashCode() {
		// Hashes only userPrincipleName and accessToken, to match equals. authProfileName and
		// advancedProperties affect neither, so two profiles that differ only in those fields are
		// equal.
		return Objects.hash(userPrincipleName, accessToken);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		// The getClass() check keeps instances of different subclasses unequal even when both
		// compared fields match.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		MSGraphEmailProfile that = (MSGraphEmailProfile) o;
		return Objects.equals(userPrincipleName, that.userPrincipleName) && Objects.equals(accessToken, that.accessToken);
	}

	@Override
	public String toString() {
		return "MSGraphEmailProfile{" + "userPrincipleName='" + userPrincipleName + '\'' + ", accessToken='"
				+ accessToken + '\'' + '}';
	}
}
