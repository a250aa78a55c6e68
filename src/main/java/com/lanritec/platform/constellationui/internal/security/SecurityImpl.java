/*
 * Implements ISecurity with update, check and filter methods that share no state; each throws
 * UnsupportedOperationException naming the class and method. Since the update methods throw, no
 * allowed set is ever recorded for the checks to consult.
 */
package com.lanritec.platform.constellationui.internal.security;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.constellationui.security.ISecurity;

/**
 * Allowed properties and actions of the Constellation UI.
 * It is handed out by ConstellationUIImpl (UIEngine.getConstellationUISecurity()); what its methods do was not
 * shipped in any part, so each one throws UnsupportedOperationException.
 */
public class SecurityImpl implements ISecurity {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public void updateProperties(JsonObject onlyDefinitions) {
        throw new UnsupportedOperationException("SecurityImpl.updateProperties: not shipped");
    }

    @Override
    public void updateActions(JsonElement actions) {
        throw new UnsupportedOperationException("SecurityImpl.updateActions: not shipped");
    }

    /**
     * A caller gets an exception, never true or false, so code that treats false as a denial never
     * reaches that branch.
     */
    @Override
    public boolean isPropertyAllowed(String propertyName) {
        throw new UnsupportedOperationException("SecurityImpl.isPropertyAllowed: not shipped");
    }

    @Override
    public boolean isActionAllowed(JsonObject action) {
        throw new UnsupportedOperationException("SecurityImpl.isActionAllowed: not shipped");
    }

    /**
     * Neither a filtered copy of caseInfo nor caseInfo itself comes back.
     */
    @Override
    public JsonObject filterProperties(JsonObject caseInfo) {
        throw new UnsupportedOperationException("SecurityImpl.filterProperties: not shipped");
    }

    @Override
    public JsonObject getPropertiesObject() {
        throw new UnsupportedOperationException("SecurityImpl.getPropertiesObject: not shipped");
    }
}
