package com.lanritec.platform.constellationui;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * Supplies view metadata, routing and data to the client as JSON strings or objects.
 */
public interface IUIRuntime {


    /*
        Fetches view data for for ruleset and viewname. Returns the JSON as a String
     */
    public String getViewData(String viewClassName, String viewName);


    /*
       Fetches view data for for ruleset and vewname. Returns the JSON as a String
    */
    public String getViewData(String viewClassName, String viewName, boolean replaceRefs);

    /*
       Fetches view data for for ruleset and a list of viewname. Returns the JSON as a String
    */
    public String getViewData(String[] viewNames, String viewClassName);

    /*
        Fetches view data for for ruleset and a list of viewname. Returns the JSON as a String
    */
    public String getViewData(String[] viewNames, String viewClassName, boolean replaceRefs);


    /*
    Fetches view data for for ruleset and vewname. Only the first level of properties are returned. First levels are just properties,
    anything deeper are not returned from the server. If that information is needed, the specific property has to be requested.
    Returns the JSON as a String
    replaceRefs is a flag for controlling if the pages_embeds key is filled with requested page properties or see list
    of flags for other details
    properties is an array of property references
    with "bLocal" and "bRuleForm" flag properties to allow for additional information
    "bLocal" - extra information for local action labels
    "bRuleForm" - extra information for local action form rendering
    */
    public String getViewData(String viewClassName, String viewNames, boolean replaceRefs, JsonArray properties);

    /*
    Fetches view data for for ruleset and vewname. Only the first level of properties are returned. First levels are just properties,
    anything deeper are not returned from the server. If that information is needed, the specific property has to be requested.
    Returns the JSON Objeect
    replaceRefs is a flag for controlling if the pages_embeds key is filled with requested page properties or see list
    of flags for other details
    properties is an array of property references
    with "bLocal" and "bRuleForm" flag properties to allow for additional information
    "bLocal" - extra information for local action labels
    "bRuleForm" - extra information for local action form rendering
    */
    public JsonObject getViewDataAsObject(String viewClassName, String viewNames, boolean replaceRefs, JsonArray properties);


    /*
    returns jsCode with the following:
        includes:
            declarations for the required JS references
        inclusions:
            basic clipboard functions
            jquery
            pega clipboard
            constellationUI
            additional flags contolled from request
        page_resources:
            categories useable for icons: Portal, gear, etc
            standard data variables: clipboard,data,pageData
     */
    public String getBootstrapShell();

    /**
     * Returns the routing table as a string.
     */
    public String getRoutingTable();

    /*
        This is suppoed to be used for any ActionSet that targets the clipboard
     */
    public String getActionsTargetModel();

    /**
     * Builds a data response from the options; create each option with newResponseOption.
     */
    public String getData(List<IResponseOption> options);

    public IResponseOption newResponseOption();
}
