/*
 * Implements IRuntime with methods that keep no state between calls. Each one, whatever its
 * arguments, throws an UnsupportedOperationException whose message is the class name, a dot and
 * the method name followed by a fixed suffix, so a logged failure shows which entry point was
 * called. Because the exception is unchecked, no signature declares it, and callers meet it only
 * at run time.
 */
package com.lanritec.platform.constellationui.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.constellationui.IContextProcessor;
import com.lanritec.platform.constellationui.IDependencies;
import com.lanritec.platform.constellationui.IRuntime;

/**
 * Server side of the Constellation UI for one request (navigation, sections, harness, portal, actions).
 * It is handed out by ConstellationUIImpl (UIEngine.getConstellationUIRuntime()); what its methods do was not
 * shipped in any part, so each one throws UnsupportedOperationException.
 */
public class Runtime implements IRuntime {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * The throw comes before any IContextProcessor is made, so no caller gets one from this class.
     */
    @Override
    public IContextProcessor getContextProcessor() {
        throw new UnsupportedOperationException("Runtime.getContextProcessor: not shipped");
    }

    /**
     * The four process methods taking a StringMap context all fail the same way, each naming
     * itself in its message.
     */
    @Override
    public String processNavigation(StringMap context) {
        throw new UnsupportedOperationException("Runtime.processNavigation: not shipped");
    }

    @Override
    public String processSection(StringMap context) {
        throw new UnsupportedOperationException("Runtime.processSection: not shipped");
    }

    @Override
    public String processHarness(StringMap context) {
        throw new UnsupportedOperationException("Runtime.processHarness: not shipped");
    }

    @Override
    public String processFlowAction(StringMap context) {
        throw new UnsupportedOperationException("Runtime.processFlowAction: not shipped");
    }

    @Override
    public String processPortal(String portalJsonString) {
        throw new UnsupportedOperationException("Runtime.processPortal: not shipped");
    }

    @Override
    public ClipboardPage getStepPage() {
        throw new UnsupportedOperationException("Runtime.getStepPage: not shipped");
    }

    @Override
    public String getConstellationCoreScript() {
        throw new UnsupportedOperationException("Runtime.getConstellationCoreScript: not shipped");
    }

    @Override
    public String buildHtml() {
        throw new UnsupportedOperationException("Runtime.buildHtml: not shipped");
    }

    @Override
    public PublicAPI getTools() {
        throw new UnsupportedOperationException("Runtime.getTools: not shipped");
    }

    /**
     * Being void, this method has the exception as its only observable outcome; propArray is left
     * as the caller passed it.
     */
    @Override
    public void addProperties(JsonArray propArray, JsonObject propVal, ClipboardPage page) {
        throw new UnsupportedOperationException("Runtime.addProperties: not shipped");
    }

    @Override
    public String handleAction(String actions) {
        throw new UnsupportedOperationException("Runtime.handleAction: not shipped");
    }

    @Override
    public String buildJsonResponse() {
        throw new UnsupportedOperationException("Runtime.buildJsonResponse: not shipped");
    }

    /**
     * No IDependencies of JSON objects is ever returned, so a caller cannot reach collected
     * dependencies through this class.
     */
    @Override
    public IDependencies<JsonObject> getDependencies() {
        throw new UnsupportedOperationException("Runtime.getDependencies: not shipped");
    }

    /**
     * Throws rather than returning an empty or null JsonObject.
     */
    @Override
    public JsonObject processApplicationName() {
        throw new UnsupportedOperationException("Runtime.processApplicationName: not shipped");
    }
}
