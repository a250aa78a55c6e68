/*
 * Declares a security filter that learns allowed properties and actions from definitions, then
 * checks them individually or filters case info.
 */
package com.lanritec.platform.constellationui.security;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public interface ISecurity {
	void updateProperties( JsonObject onlyDefinitions);
	void updateActions( JsonElement actions);
	boolean isPropertyAllowed(String propertyName);
	boolean isActionAllowed(JsonObject action);
	JsonObject filterProperties( JsonObject caseInfo);
	JsonObject getPropertiesObject();
}
