package com.lanritec.platform.constellationui;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 * Server side of the Constellation UI: builds JSON responses, bootstrap HTML and scripts for the
 * current request.
 */
public interface IRuntime {
    public IContextProcessor getContextProcessor();

    /*
        Fetches navigation view data for applicationName. Returns the JSON as a string in the convention needed to process
        myguage request.
     */
    public String processNavigation(StringMap context);

    /*
        Fetches load section data for the section name. Returns the JSON as a string in the convention needed to process
        myguage request
     */
    public String processSection(StringMap context);

    /*
        Fetches load harness data for the harness name. Returns the JSON as a string in the convention needed to process
        myguage request
     */
    public String processHarness(StringMap context);

    /*
        Fetches load flowaction data for the flowaction name and the context in context. Returns the JSON as a string
        in the convention needed to process
        myguage request
     */
    public String processFlowAction(StringMap context);

    /*
        Fetches load portal data for the portal name and the context in context. Returns the JSON as a string
        in the convention needed to process
        myguage request
     */
    public String processPortal(String portalJsonString);

    /**
     * Page the runtime reads from and writes to while handling the request.
     */
    public ClipboardPage getStepPage();
    /*
        Returns the JQueue command for setting up the constellation core in this page
     */
    public String getConstellationCoreScript();

    /*
        Returns the full html for this bootstrap.
     */
    public String buildHtml();

    /*
        The public api to be used by the scripts
     */
    public PublicAPI getTools();

    /**
     * Adds the properties listed in propArray from page into propVal.
     */
    public void addProperties(JsonArray propArray, JsonObject propVal, ClipboardPage page);

    /*
        Returns the json response for the sent action
     */
    public String handleAction(String actions);

    /*
        The response string for constellationCore to consume
     */
    public String buildJsonResponse();

    /**
     * Dependencies collected while building responses, as JSON objects.
     */
    public IDependencies<JsonObject> getDependencies();

    /**
     * Returns the application name details as a JSON object.
     */
    public JsonObject processApplicationName();
}
