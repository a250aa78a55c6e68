/*
 * Implements IViewEditing with view generation, metadata, security and URL methods that keep no
 * state between calls; each throws UnsupportedOperationException naming the class and method.
 * Several signatures declare the checked PRException, RuleGenerationException or
 * DatabaseException, yet none of those is thrown. Handlers written for them never run, and the
 * unchecked exception passes through.
 */
package com.lanritec.platform.constellationui.internal.generation;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.RuleGenerationException;
import com.lanritec.platform.constellationui.generation.IViewEditing;
import java.util.Map;

/**
 * View generation and editing of the Constellation UI.
 * It is handed out by ConstellationUIImpl (UIEngine.getConstellationUIViewEditing()); what its methods do was not
 * shipped in any part, so each one throws UnsupportedOperationException.
 */
public class ViewEditing implements IViewEditing {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Both generateView overloads share one message, so only the stack trace tells the page form
     * from the map-and-property form.
     */
    @Override
    public void generateView(PegaAPI paramPegaAPI, ClipboardPage paramClipboardPage) throws PRException {
        throw new UnsupportedOperationException("ViewEditing.generateView: not shipped");
    }

    @Override
    public void generateView(PegaAPI paramPegaAPI, Map<String, String> paramMap, ClipboardProperty paramClipboardProperty) throws PRException {
        throw new UnsupportedOperationException("ViewEditing.generateView: not shipped");
    }

    /**
     * updateView changes no view, because the throw happens first.
     */
    @Override
    public void updateView(PegaAPI paramPegaAPI, Map<String, String> paramMap) throws PRException {
        throw new UnsupportedOperationException("ViewEditing.updateView: not shipped");
    }

    @Override
    public JsonObject generateViewMetadata(PegaAPI paramPegaAPI, Map<String, String> paramMap, ClipboardProperty paramClipboardProperty) {
        throw new UnsupportedOperationException("ViewEditing.generateViewMetadata: not shipped");
    }

    /**
     * The three generators that take and return a JsonObject throw rather than returning their
     * input or an empty object.
     */
    @Override
    public JsonObject generateContextMetadata(JsonObject paramJsonObject) {
        throw new UnsupportedOperationException("ViewEditing.generateContextMetadata: not shipped");
    }

    @Override
    public JsonObject generateDependencies(JsonObject paramJsonObject) {
        throw new UnsupportedOperationException("ViewEditing.generateDependencies: not shipped");
    }

    @Override
    public JsonObject generateSecurityData(JsonObject paramJsonObject) {
        throw new UnsupportedOperationException("ViewEditing.generateSecurityData: not shipped");
    }

    /**
     * No boolean is returned, so a URL is neither accepted nor rejected, and a caller's check ends
     * in the exception.
     */
    @Override
    public boolean isValidURL(PublicAPI paramPublicAPI, String paramString) throws PRException {
        throw new UnsupportedOperationException("ViewEditing.isValidURL: not shipped");
    }

    @Override
    public void updatePageViewMetadata(ClipboardPage paramClipboardPage, String paramString1, String paramString2, String paramString3) {
        throw new UnsupportedOperationException("ViewEditing.updatePageViewMetadata: not shipped");
    }

    /**
     * No JsonArray of fields is returned for any data source name.
     */
    @Override
    public JsonArray getRelevantFieldForDataSource(PublicAPI paramPublicAPI, String paramString, ClipboardProperty paramClipboardProperty) {
        throw new UnsupportedOperationException("ViewEditing.getRelevantFieldForDataSource: not shipped");
    }

    /**
     * Declares RuleGenerationException and DatabaseException, but the unchecked exception is what
     * a caller sees, whether the page view exists or not.
     */
    @Override
    public void updateOrCreatePageView(PegaAPI paramPegaAPI, String paramString, JsonObject paramJsonObject) throws RuleGenerationException, DatabaseException {
        throw new UnsupportedOperationException("ViewEditing.updateOrCreatePageView: not shipped");
    }
}
