/*
 * Builds a recent-items entry for the current primary page and records how to reopen it later. The
 * page name passed to invoke is looked up, and request parameters such as action, contentID and
 * landingAction select one of several open actions. A matching action API page is filled and
 * nested under an execute page, which is then moved onto the new list item. When an action was
 * chosen, the model pyAddRecentListItem is applied to the recent page and the item is stamped with
 * the current time. The primary page's class ancestry is checked through a library function linked
 * lazily by call site; the nested Linkage helper caches its handles or link errors in a static
 * atomic array.
 */
package com.belvarex.generated;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Implements Function so the runtime can call the rule through invoke with an argument array; all
 * the work happens in the static method.
 */
public class pzAddUpdateRecentItem_080301_3689137665667226777 extends pega_uiengine_uielementmodel implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_uiengine_uielementmodel.class);

  /**
   * Takes the recent-list page name from the first array element, which must be a String or the
   * cast fails, and returns null because the rule produces no value.
   */
  public Object invoke(Object[] args)
    throws Exception
  {
    pzAddUpdateRecentItem08_03_01((String)args[0]);
    return null;
  }

  /**
   * Reads the active parameter page and primary page, builds an item page of class
   * System-User-Recents with an Embed-DesktopAPI execute page under pyExecute, and only touches
   * the named recent page through applyModel at the end.
   */
  public static final void pzAddUpdateRecentItem08_03_01(String pg_RecentPrimary) {
    PublicAPI pr_sys = null;
    // The requestor context is bound to the current thread; the public API obtained from it
    // supplies every page and parameter read below.
    PRThread thisThread = ThreadContainer.get();
    if (thisThread != null) {
        pr_sys = (PublicAPI)thisThread.getPublicAPI();
    }

    try
        {
            // The argument names the recent-list page that receives the finished item through the
            // model applied near the end.
            ClipboardPage pg_recentPage = pr_sys.findPage(pg_RecentPrimary);
            ParameterPage pg_param = pr_sys.getParameterPage();
            String contentID = pg_param.getString("contentID");
            String action = pg_param.getString("action");
            String strLandingAction = pg_param.getString("landingAction");
            ClipboardPage primaryPage = pr_sys.getPrimaryPage();
            String strInsKey = null;
            String originalInsKey = primaryPage.getString("pzOriginalInstanceKey");
            // A plain display with no landing action is turned into a specific rule open when the
            // primary page has an original instance key, and that key becomes the handle. The
            // action parameter is written back in both cases, unchanged when there is no such key.
            if ("display".equalsIgnoreCase(action) && (strLandingAction == null || "".equals(strLandingAction) ))
            {
              if ((originalInsKey != null && !"".equals(originalInsKey)))
              {
                action = "openrulespecific";
                strInsKey = originalInsKey;
              }
              pr_sys.putParamValue("action", action);
            }
            // With no action at all, a document key that differs from the original key also means
            // opening a specific rule, this time by the document key. Example: original "A" and
            // document "B" give action openrulespecific with key "B"; equal keys leave the action
            // empty.
            if (("".equals(action) || action == null))
            {
              String strDocumentKey = primaryPage.getString("pzDocumentKey");
              if ((originalInsKey != null && !"".equals(originalInsKey) && strDocumentKey!= null && !"".equals(strDocumentKey)
                   && !strDocumentKey.equals(originalInsKey)))
              {
                action = "openrulespecific";
                strInsKey = strDocumentKey;
              }
            }
            // The item page is created detached and is filled field by field before the execute
            // page is attached to it.
            ClipboardPage pg_recentListItem = pr_sys.createPage("System-User-Recents", "pyRecentListItem");
            ClipboardPage pg_requestor = pr_sys.findPage("pxRequestor");
            String strUpdateOpName = pg_requestor.getString("pyUserIdentifier");
            // The user identifier is stamped only when it is non-empty.
            if (!strUpdateOpName.equals(""))
              pg_recentListItem.putString("pxUpdateOpName", strUpdateOpName);
            // For classes descending from Data-, a primary page flagged as deleted marks the item
            // to be removed when it is closed; the flag must equal "true" exactly.
            if (isAncestor(pr_sys,pr_sys.getPrimaryPage().getClassName(), "Data-")) {
              String pyDeletedObject = primaryPage.getString("pyDeletedObject");
              if("true".equals(pyDeletedObject)){
                  pg_recentListItem.putString("pyDeleteOnClose", "true");
              }
            }
            pg_recentListItem.putString("pyContentID", contentID);
            String strIsPersisted = "";
            // pyIsPersisted is always written as an empty string.
            pg_recentListItem.putString("pyIsPersisted", strIsPersisted);

            ClipboardPage pg_pyExecute = pr_sys.createPage("Embed-DesktopAPI", "pyExecute");
            // The lowercased action is a default; every branch below that builds an action API
            // page overwrites pyAction with its own command name and casing.
            if (!"".equals(action) && action != null){
              pg_pyExecute.putString("pyAction", action.toLowerCase());
            }

            // No action plus a non-empty pyID means the primary page is a work item, so it is
            // reopened by handle. The instance key is wrapped in double quotes, for example W-1
            // becomes "W-1" including the quotes.
            if( !(action != null && !"".equalsIgnoreCase(action)) && !primaryPage.getString("pyID").equals(""))
              {
                ClipboardPage pg_pyActionAPI = pr_sys.createPage("Embed-DesktopAPI-OpenWorkByHandle", "pyActionAPI");

                pg_pyActionAPI.putString("pyKey", "\""+ primaryPage.getString("pzInsKey") + "\"");
                pg_pyActionAPI.putString("pyElementName", pg_param.getString("contentID"));
                pg_pyActionAPI.putString("pyTargetElement", pg_param.getString("dynamicContainerID"));

                pg_pyExecute.putString("pyAction", "openworkbyhandle");
                pg_pyExecute.movePage("pyActionAPI", pg_pyActionAPI);
              }
            else
              {
                // Wizard branch: the label comes from the wizardLabel parameter. For an existing
                // wizard with no label, the primary page's pyLabel is used and is also copied into
                // that page's document key and title.
                if ("openWizard".equalsIgnoreCase(action))
                {
                  ClipboardPage pg_pyActionAPI = pr_sys.createPage("Embed-DesktopAPI-OpenWizard", "pyActionAPI");
                  String wizardLabel = pg_param.getString("wizardLabel");
                  String pyIsExistingWizard = pg_param.getString("pyIsExistingWizard");
                  pg_pyActionAPI.putString("pywizardLabel", wizardLabel);
                  if ("true".equalsIgnoreCase(pyIsExistingWizard) && (wizardLabel == null || "".equals(wizardLabel))){
                    String strpyLabel = primaryPage.getString("pyLabel");
                    pg_pyActionAPI.putString("pywizardLabel",strpyLabel);
                    primaryPage.putString("pzDocumentKey", strpyLabel);
                    primaryPage.putString("pyDocumentTitle", strpyLabel);
                  }

                  pg_pyActionAPI.putString("pyClass",pg_param.getString("pzPrimaryHarnessPageClass"));
                  pg_pyActionAPI.putString("pyElementName", pg_param.getString("contentID"));
                  pg_pyActionAPI.putString("pyTargetElement", pg_param.getString("dynamicContainerID"));
                  String wizardParams = pg_param.getString("wizardParams");
                  if(wizardParams != null && !"".equals(wizardParams)){
                      // wizardParams is an ampersand-separated list of parameter names; each
                      // non-empty name becomes a name/value pair appended under pyParameters, with
                      // its value read from the parameter page.
                      String[] params = wizardParams.split("&");
                      int  paramCount = params.length ;

                      for (int index = 0; index < paramCount; index++){
                          String paramName=params[index];
                          if(!"".equals(paramName)){
                              ClipboardPage cp_parameters = pr_sys.createPage("Embed-NameValuePair", "pyParameters");
                              cp_parameters.putString("pyValue", pg_param.getString(paramName));

                              // className takes the harness page class instead of its own
                              // parameter value. targetActivity keeps the value read under its
                              // original name but is stored as pyActivity. Example:
                              // "className&targetActivity" yields className=harness class and
                              // pyActivity=targetActivity's value.
                              if("className".equalsIgnoreCase(paramName))
                                  cp_parameters.putString("pyValue",pg_param.getString("pzPrimaryHarnessPageClass"));
                              if("targetActivity".equalsIgnoreCase(paramName) )
                                  paramName = "pyActivity";
                              cp_parameters.putString("pyName", paramName);
                              pg_pyActionAPI.movePage("pyParameters(<APPEND>)", cp_parameters);
                          }
                      }
                  }
                  pg_pyExecute.putString("pyAction", "openWizard");
                  pg_pyExecute.movePage("pyActionAPI", pg_pyActionAPI);
                }
                else if ("openrulebyclassandname".equalsIgnoreCase(action) || "openrulebykeys".equalsIgnoreCase(action) || "openrulespecific".equalsIgnoreCase(action) )
                {
                  ClipboardPage pg_pyActionAPI = pr_sys.createPage("Embed-DesktopAPI-OpenRule", "pyActionAPI");

                  // The handle defaults to the primary page's instance key.
                  pg_pyActionAPI.putString("pyHandle", primaryPage.getString("pzInsKey"));
                  // strInsKey is set only by the two rewrites near the top. It replaces the handle
                  // only when the primary page has no instance key, and it is then also recorded
                  // on the item as pyRecordKey.
                  if(strInsKey != null && ("".equals(primaryPage.getString("pzInsKey")) || primaryPage.getString("pzInsKey") == null))
                  {
                    pg_recentListItem.putString("pyRecordKey", strInsKey);
                    pg_pyActionAPI.putString("pyHandle", strInsKey);
                  }
                  pg_pyActionAPI.putString("pyPromptResolveType", "open_specific");
                  pg_pyActionAPI.putString("pyElementName", pg_param.getString("contentID"));
                  pg_pyActionAPI.putString("pyTargetElement", pg_param.getString("dynamicContainerID"));

                  pg_pyExecute.putString("pyAction", "openRule");
                  pg_pyExecute.movePage("pyActionAPI", pg_pyActionAPI);
                }
                else if ("createnewwork".equalsIgnoreCase(action) && "".equals(primaryPage.getString("pyID")) )
                {
                  // Create new work when no work item ID exists yet
                  ClipboardPage pg_pyActionAPI = pr_sys.createPage("Embed-DesktopAPI-CreateNewWork", "pyActionAPI");

                    // A landing action opens the landing page instead
                    if (strLandingAction != null && !"".equals(strLandingAction))
                    {
                      // The CreateNewWork page created just above is replaced, so the landing
                      // variant carries the flow parameters and class fields set below.
                      pg_pyActionAPI = pr_sys.createPage("Embed-DesktopAPI-OpenLanding", "pyActionAPI");
                    }

                    String paramNames = pg_param.getString("flowParamNames");
                    if(paramNames != null && !"".equals(paramNames)){
                        // Each ampersand-separated name in flowParamNames becomes a typed STRING
                        // method parameter whose value is read from the parameter page and
                        // appended under pzRuleParameters; empty names are not skipped here.
                        String[] flowParamNames = paramNames.split("&");
                        int  paramCount = flowParamNames.length ;
                        for (int index = 0; index < paramCount; index++)
                        {
                            String paramName=flowParamNames[index];
                            String paramValue = pg_param.getString(paramName);
                            ClipboardPage pyRuleParameters = pr_sys.createPage("Embed-MethodParams", "pyRuleParameters");
                        pyRuleParameters.putString("pyParametersParamName", paramName);
                        pyRuleParameters.putString("pyParametersParamValue", paramValue);
                        pyRuleParameters.putString("pyParametersParamType", "STRING");
                        pg_pyActionAPI.movePage("pzRuleParameters(<APPEND>)", pyRuleParameters);
                        }
                    }
                        String strInsClass = pg_param.getString("InsClass");
                        pg_pyActionAPI.putString("pyFlowName", pg_param.getString("flowName"));
                    pg_pyActionAPI.putString("pyClassName", strInsClass);
                        // Fall back to workClass when InsClass is not given
                        if(strInsClass == null || "".equals(strInsClass)){
                          pg_pyActionAPI.putString("pyClassName", pg_param.getString("workClass"));
                        }
                        pg_pyActionAPI.putString("pyElementName", pg_param.getString("contentID"));
                        pg_pyActionAPI.putString("pyTargetElement", pg_param.getString("dynamicContainerID"));


                    // In the landing variant, the execute command is openLanding and the action
                    // page carries the navigation levels, a nested CreateNewWork page with the
                    // flow name and a Display page with harness, read-only, page and model
                    // settings. Otherwise the command is createWork.
                    if (strLandingAction!= null && !"".equals(strLandingAction))
                        {
                      pg_pyActionAPI.putString("pyLevelA", pg_param.getString("levelA"));
                        pg_pyActionAPI.putString("pyLevelB", pg_param.getString("levelB"));
                        pg_pyActionAPI.putString("pyLevelC", pg_param.getString("levelC"));
                      pg_pyActionAPI.putString("pyAction","CreateNewWork");
                          ClipboardPage pg_LpCreateNewWork = pr_sys.createPage("Embed-DesktopAPI-OpenLanding-CreateNewWork", "pyCreateNewWork");
                      pg_LpCreateNewWork.putString("pyFlowName", pg_param.getString("flowName"));
                          pg_pyActionAPI.movePage("pyCreateNewWork", pg_LpCreateNewWork);


                          pg_pyExecute.putString("pyAction", "openLanding");
                          ClipboardPage pg_LpDisplay = pr_sys.createPage("Embed-DesktopAPI-OpenLanding-Display", "pyDisplay");
                          pg_LpDisplay.putString("pyHarnessName", pg_param.getString("harnessName"));
                          pg_LpDisplay.putString("pyReadOnly", pg_param.getString("readOnly"));
                          pg_LpDisplay.putString("pyPage", pg_param.getString("pzPrimaryPageName"));
                          pg_LpDisplay.putString("pyModel", pg_param.getString("model"));
                          pg_pyActionAPI.movePage("pyDisplay", pg_LpDisplay);
                        }

                        else
                        {
                    pg_pyExecute.putString("pyAction", "createWork");
                    }
                    // Both create-work variants attach their action page under pyActionAPI, which
                    // is what the conflict-check block after the branches looks for.
                    pg_pyExecute.movePage("pyActionAPI", pg_pyActionAPI);
                }
                else if(("createnewwork".equalsIgnoreCase(action) && !"".equals(primaryPage.getString("pyID"))) || "getnextwork".equalsIgnoreCase(action)
                        || "openworkitem".equalsIgnoreCase(action) || "openworkbyhandle".equalsIgnoreCase(action) || "openassignment".equalsIgnoreCase(action)){
                    ClipboardPage pg_pyActionAPI = pr_sys.createPage("Embed-DesktopAPI-OpenWorkByHandle", "pyActionAPI");

                    pg_pyActionAPI.putString("pyKey", "\""+primaryPage.getString("pzInsKey")+"\"");
                    pg_pyActionAPI.putString("pyElementName", pg_param.getString("contentID"));
                    pg_pyActionAPI.putString("pyTargetElement", pg_param.getString("dynamicContainerID"));

                    pg_pyExecute.putString("pyAction","openworkbyhandle");
                    pg_pyExecute.movePage("pyActionAPI", pg_pyActionAPI);
                }
                else if ("display".equalsIgnoreCase(action))
                    {
                    ClipboardPage pg_pyActionAPI = pr_sys.createPage("Embed-DesktopAPI-ShowHarness", "pyActionAPI");

                    // A display with a landing action opens a landing page; otherwise a harness is
                    // shown in a new document.
                    if (strLandingAction != null && !"".equals(strLandingAction))
                    {
                      pg_pyActionAPI = pr_sys.createPage("Embed-DesktopAPI-OpenLanding", "pyActionAPI");


                      pg_pyActionAPI.putString("pyName", pg_param.getString("label"));
                      pg_pyActionAPI.putString("pyAction", "Display");
                      pg_pyActionAPI.putString("pyClassName", pg_param.getString("pzPrimaryHarnessPageClass"));
                      pg_pyActionAPI.putString("pyLevelA", pg_param.getString("levelA"));
                      pg_pyActionAPI.putString("pyLevelB", pg_param.getString("levelB"));
                      pg_pyActionAPI.putString("pyLevelC", pg_param.getString("levelC"));

                      // paramKeys is an ampersand-separated list of parameter names, each copied
                      // as a name/value pair under pyParameters. Unlike wizardParams, empty names
                      // are not filtered out.
                      String strParamKeys = pg_param.getString("paramKeys");
                      if (strParamKeys != null && !strParamKeys.equals("")){
                        String[] arrParamKeys = strParamKeys.split("&");
                        int intKeyCount = arrParamKeys.length;
                        String lpParamName = "";
                        String lpParamValue = "";

                        for(int index = 0; index < intKeyCount; index++){
                          ClipboardPage pyParameters = pr_sys.createPage("Embed-NameValuePair", "pyParameters");
                          lpParamName = arrParamKeys[index];
                          lpParamValue = pg_param.getString(lpParamName);
                          pyParameters.putString("pyName", lpParamName);
                          pyParameters.putString("pyValue", lpParamValue);
                          pg_pyActionAPI.movePage("pyParameters(<APPEND>)", pyParameters);
                        }

                      }


                      ClipboardPage pg_LpDisplay = pr_sys.createPage("Embed-DesktopAPI-OpenLanding-Display", "pyDisplay");
                      pg_LpDisplay.putString("pyHarnessName", pg_param.getString("harnessName"));
                      pg_LpDisplay.putString("pyReadOnly", pg_param.getString("readOnly"));
                      pg_LpDisplay.putString("pyPage", pg_param.getString("pzPrimaryPageName"));
                      pg_LpDisplay.putString("pyModel", pg_param.getString("model"));
                      pg_pyActionAPI.movePage("pyDisplay", pg_LpDisplay);
                      // The landing page always gets a CreateNewWork page here, left empty because
                      // display does not start a flow.
                      ClipboardPage pyCreateNewWork  = pr_sys.createPage("Embed-DesktopAPI-OpenLanding-CreateNewWork", "pyCreateNewWork");
                      pg_pyActionAPI.movePage("pyCreateNewWork", pyCreateNewWork);
                      pg_pyExecute.putString("pyAction", "openLanding");

                    }
                      else
                      {
                        String label = pg_param.getString("label");
                              String frameName = pg_param.getString("frameName");
                              String target = pg_param.getString("target");
                              // For popup targets, the label becomes frameName only when the label
                              // is empty and frameName is not; in every other case it becomes
                              // harnessName, even if a label was given. The chosen label is
                              // written back to the parameter page.
                              if("popup".equalsIgnoreCase(target)) {
                                  if("".equals(label) && !"".equals(frameName))
                                      label = frameName;
                                  else
                                      label = pg_param.getString("harnessName");

                                  pr_sys.putParamValue("label", label);
                              }

                            pg_pyExecute.putString("pyAction", "showHarness");
                            pg_pyActionAPI.putString("pyTitle", label);
                          pg_pyActionAPI.putString("pyUsingPage", pg_param.getString("pzPrimaryPage"));

                          pg_pyActionAPI.putString("pyActivity", pg_param.getString("preActivity"));
                          pg_pyActionAPI.putString("pyActivityClass", pg_param.getString("pzPrimaryHarnessPageClass"));
                          pg_pyActionAPI.putString("pyHarnessName", pg_param.getString("harnessName"));
                        pg_pyActionAPI.putString("pyReadOnly", pg_param.getString("readOnly"));
                          // A label containing a dot is treated as a property reference on the
                          // primary page, and that property's value becomes pyKey.
                          if(label != null && label.contains("."))
                            pg_pyActionAPI.putString("pyKey", primaryPage.getString(label));




                        pg_pyActionAPI.putString("pyTarget", "newDocument");

                        pg_pyActionAPI.putString("pySubmitData", "Yes");
                        pg_pyActionAPI.putString("pyWindowName ", "");
                        pg_pyActionAPI.putString("pyWidth", "");
                        pg_pyActionAPI.putString("pyHeight", "");

                        // The data transform spec comes from the model parameter, falling back to
                        // the pyDataTransform parameter when model is empty or null.
                        String pyDataTransform = pg_param.getString("model");

                          if("".equals(pyDataTransform) || pyDataTransform == null){
                            pyDataTransform = pg_param.getString("pyDataTransform");
                          }
                          // JSON form: the transform name is read from the pyDataTransform member,
                          // and its parameters come from the pyDataTransformParams object.
                          if (pyDataTransform != null && !"".equals(pyDataTransform) && pyDataTransform.startsWith("{\"pyDataTransform"))
                          {
                            Gson gson = new Gson();
                            JsonObject jsonObj = gson.fromJson(pyDataTransform, JsonElement.class).getAsJsonObject();

                            JsonElement pyDataTransformElement = jsonObj.get("pyDataTransform");
                            ClipboardPage pyPreDataTransform = null;
                            pyPreDataTransform = pr_sys.createPage("Embed-Invoke-DataTransform", "pyPreDataTransform");
                            String dtName = "";
                            if (!"".equals(pyDataTransformElement))
                              dtName = pyDataTransformElement.getAsString();
                            pyPreDataTransform.putString("pyName", dtName);
                            pg_pyActionAPI.movePage("pyPreDataTransform",pyPreDataTransform);

                            JsonObject pyDataTransformParams = jsonObj.get("pyDataTransformParams").getAsJsonObject();

                            //Get the dynamic parameter values and add them to the JSON
                            String pyDataTransformDynamicParams = pr_sys.getParamValue("pyDataTransformDynamicParams");
                            // Dynamic parameters, supplied as a JSON object in
                            // pyDataTransformDynamicParams, are merged into the static ones;
                            // addProperty replaces any key already present, so dynamic values win.
                            if (pyDataTransformDynamicParams != null && !pyDataTransformDynamicParams.isEmpty())
                            {
                              JsonObject dtDynamicParamsObj = gson.fromJson(pyDataTransformDynamicParams, JsonElement.class).getAsJsonObject();

                              String name;
                              String value;

                              for(Map.Entry<String, JsonElement> entry : dtDynamicParamsObj.entrySet()){
                                name = entry.getKey();
                                value = dtDynamicParamsObj.get(entry.getKey()).getAsString();
                                pyDataTransformParams.addProperty(name, value);
                              }

                            }


                              String value;
                              // Each merged parameter becomes a name/value page appended under the
                              // pre-data-transform page; values are read with getAsString, so they
                              // must be JSON primitives.
                              for(Map.Entry<String, JsonElement> entry : pyDataTransformParams.entrySet()){
                                String name = entry.getKey();
                                value = pyDataTransformParams.get(entry.getKey()).getAsString();
                                ClipboardPage pyPreDataTransformParams = pr_sys.createPage("Embed-NameValuePair", "pyDataTransformParams");
                                pyPreDataTransformParams.putString("pyName", name);
                                pyPreDataTransformParams.putString("pyValue", value);
                                pyPreDataTransform.movePage("pyDataTransformParams(<APPEND>)", pyPreDataTransformParams);

                              }
                          }
                          else
                          {

                            // Text form: ampersand-separated tokens. Only the first two are used,
                            // and later tokens are ignored.
                            if(pyDataTransform != null && !"".equals(pyDataTransform))
                            {

                              //parse String, get pydata Transform name and params
                              String[] tokens = pyDataTransform.split("&");

                              ClipboardPage pyPreDataTransform = null;
                              for(int index = 0; index < tokens.length; index++)
                              {
                                String dtName;

                                if(index == 0){
                                  pyPreDataTransform = pr_sys.createPage("Embed-Invoke-DataTransform", "pyPreDataTransform");
                                  dtName = tokens[0];
                                  // The first token keeps everything after its first 16 characters
                                  // as the transform name, but only when it is longer than 16.
                                  if(dtName.length() > 16)
                                    dtName = dtName.substring(16);
                                  pyPreDataTransform.putString("pyName", dtName);
                                  pg_pyActionAPI.movePage("pyPreDataTransform",pyPreDataTransform);
                                }
                                // second token holds the name:value parameter list
                                if(index == 1 && pyPreDataTransform != null)
                                {
                                  // The second token drops its first 22 characters and every
                                  // bracket and double quote, then splits on commas and colons.
                                  // Example: a remainder of ["a:1","b:2"] becomes a:1,b:2, giving
                                  // pairs a=1 and b=2.
                                  String params =  tokens[1].substring(22);
                                  params = params.replace("[","");
                                  params = params.replace("]","");
                                  params = params.replace("\"","");
                                  if(!"".equals(params))
                                  {
                                    String tokens1[] = params.split(",");
                                    String nameValue[];

                                    for(int cnt = 0; cnt < tokens1.length; cnt++)
                                    {
                                      nameValue = tokens1[cnt].split(":");
                                      ClipboardPage pyDataTransformParams =  pr_sys.createPage("Embed-NameValuePair", "pyDataTransformParams");
                                      pyDataTransformParams.putString("pyName",nameValue[0]);
                                      pyDataTransformParams.putString("pyValue", nameValue[1]);
                                      pyPreDataTransform.movePage("pyDataTransformParams(<APPEND>)",pyDataTransformParams);
                                    }
                                  }
                                }
                              }
                            }
                          }

                            // Pre-activity parameters starting with a brace are parsed as a JSON
                            // object. Dynamic values from preActivityDynamicParams are merged in
                            // and override static ones, and entries with empty names are skipped
                            // both when merging and when copying.
                            String preActParams = pg_param.getString("preActivityParams");
                            if((preActParams != null) && (!"".equals(preActParams)) && preActParams.startsWith("{")){
                              Gson gson = new Gson();
                              JsonObject preActivityParams = gson.fromJson(preActParams, JsonElement.class).getAsJsonObject();

                                //Get the dynamic parameter values and add them to the JSON
                                String preActivityDynamicParams = pr_sys.getParamValue("preActivityDynamicParams");
                                if (preActivityDynamicParams != null && !preActivityDynamicParams.isEmpty()){

                                  JsonObject preActivityDynamicParamsObj = gson.fromJson(preActivityDynamicParams, JsonElement.class).getAsJsonObject();

                                  String name;
                                  String value;

                                  for(Map.Entry<String, JsonElement> entry : preActivityDynamicParamsObj.entrySet()){
                                    name = entry.getKey();
                                    value = preActivityDynamicParamsObj.get(entry.getKey()).getAsString();
                                    if(!name.isEmpty()){
                                      preActivityParams.addProperty(name, value);
                                    }
                                  }
                                }

                                String value;

                                for(Map.Entry<String, JsonElement> entry : preActivityParams.entrySet()){
                                String name = entry.getKey();
                              value = preActivityParams.get(entry.getKey()).getAsString();
                              if(!name.isEmpty()){
                                    ClipboardPage pyActivityParams = pr_sys.createPage("Embed-NameValuePair", "pyActivityParams");
                                    pyActivityParams.putString("pyName", name);
                                    pyActivityParams.putString("pyValue", value);
                                    pg_pyActionAPI.movePage("pyActivityParams(<APPEND>)", pyActivityParams);
                              }
                                }
                            }else if (preActParams != null && !"".equals(preActParams)){
                              // Otherwise preActivityParams is a comma-separated list split at the
                              // first colon of each token, so "a:b:c" gives name a and value
                              // "b:c".
                              String[] paramTokens = preActParams.split(",");
                              ClipboardPage pyActivityParams;
                              int delIndex;
                              for( int index = 0; index < paramTokens.length; index++){
                                  String paramToken=paramTokens[index];
                                  pyActivityParams = pr_sys.createPage("Embed-NameValuePair", "pyActivityParams");

                                  delIndex = paramToken.indexOf(":");
                                  pyActivityParams.putString("pyName", paramToken.substring(0, delIndex));
                                  pyActivityParams.putString("pyValue", paramToken.substring(delIndex+1));




                                  pg_pyActionAPI.movePage("pyActivityParams(<APPEND>)", pyActivityParams);
                              }
                            }
                      }
                    // Both display variants point at the same content element and container and
                    // set pySkipReload.
                    pg_pyActionAPI.putString("pyElementName", contentID);
                    pg_pyActionAPI.putString("pyTargetElement", pg_param.getString("dynamicContainerID"));
                    pg_pyActionAPI.putString("pySkipReload", "true");
                    pg_pyExecute.movePage("pyActionAPI", pg_pyActionAPI);
                }
            }
            // Only an execute page that received an action page is prepared for redirection.
            if (pg_pyExecute.getPage("pyActionAPI") != null){


                    ParameterPage parameterPage = null;
                    if (pr_sys.getStackFrame() != null)
                    {
                        // Multi-document-container context is read from the frame that follows the
                        // root of the stack, not from the current frame.
                        PRStackFrame stackFrame = pr_sys.getStackFrame().getRootOfStack();
                        PRStackFrame topStackFrame = null;
                        if (stackFrame != null)
                        {
                            topStackFrame = stackFrame.getNext();
                            if (topStackFrame != null)
                                parameterPage = (ParameterPage)topStackFrame.getParameterPage();
                        }
                    }
                    // handle submit conflict flag at time of redirection
                    boolean isMDC = false;
                    String parentKey = "";
                    String recordId = "";
                    if(parameterPage != null){
                        isMDC = parameterPage.getAsBoolean("isMDC");
                        // When that frame has isMDC set, its parentKey and recordId are copied
                        // into the current parameters along with isMDC=true.
                        if(isMDC){
                            String acName = parameterPage.getString("mdcTarget");
                            acName =((PegaAPI) pr_sys).getUIEngine().getDCInstance().getUpdatedACName(acName);
                            parentKey = parameterPage.getString("parentKey");
                            recordId = parameterPage.getString("recordId");
                            pr_sys.putParamValue("isMDC", "true");
                            pr_sys.putParamValue("parentKey", parentKey);
                            pr_sys.putParamValue("recordId", recordId);
                        }

                    }
                    // The conflict check is skipped for every attached action page, whether or not
                    // the MDC flag was found.
                    pg_pyExecute.getPage("pyActionAPI").putString("pySkipConflictCheck", "true");
            }
            pg_recentListItem.movePage("pyExecute", pg_pyExecute);
            // The command is read after the move; an empty command means no branch chose an
            // action, and then the recent page is left untouched.
            String strCommand = pg_pyExecute.getString("pyAction");

            if (!strCommand.equals(""))
              {
                pr_sys.applyModel(pg_recentPage, null, "pyAddRecentListItem");
              }
            // The update time is written onto the item after the model has been applied.
            DateTimeUtils dateTimeUtils = pr_sys.getDateTimeUtils();
            String currentDateTime = dateTimeUtils.getCurrentTimeStamp();

            if (!currentDateTime.equals(""))
              pg_recentListItem.putString("pxUpdateDateTime", currentDateTime);
        }
        catch(Exception ex){

        }
  }

  /**
   * Six entries: rule name, rule identity string, ruleset version, build timestamp, ruleset name
   * and availability.
   */
  private static final String pzMetadataString[] = {
    "pzAddUpdateRecentItem", 
    "RULE-UTILITY-FUNCTION UIELEMENTMODEL PZADDUPDATERECENTITEM--(STRING) #20190219T093521.953 GMT", 
    "08-03-01", 
    "20190315T092820.981 GMT", 
    "Pega-UIEngine", 
    "Final"
  };

  /**
   * Returns the shared array itself, not a copy.
   */
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  /**
   * Pairs the ruleset name (fifth entry) with its version (third entry).
   */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }

  // Calls the isAncestorOf library function through a lazily linked call site
  private static boolean isAncestor(PublicAPI pr_sys, String className, String baseClassName) {
    // Cell 0 holds the linked isAncestorOf call site, or the error from linking it.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // The library function is bound through the linker handle with this class's lookup, the
        // function name, the exact (PublicAPI, String, String) to boolean type and two further
        // strings naming the library and the function signature.
        linked = Linkage.keep(0, Linkage.site(Linkage.linkFunctionHandle(), MethodHandles.lookup(), "isAncestorOf", Linkage.isAncestorType(), "pega_rules_default", "isAncestorOf--(Activity,String,String)"), null);
      } catch (LinkageError error) {
        // A linking error is cached too, so every later call rethrows the same error instead of
        // retrying.
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the call's static types to match the target type exactly; site() already
      // checked that the target equals the isAncestor type, and the boolean cast fixes the return
      // type.
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(pr_sys, className, baseClassName);
    } catch (Throwable thrown) {
      // Anything the target throws, checked or not, is rethrown unchanged without wrapping.
      throw Linkage.pass(thrown);
    }
  }

  /**
   * One cached result per slot: either a linked value or the LinkageError that prevented it, never
   * both from the shown callers.
   */
  private static final class Linkage
  {
    /**
     * Slot 0 is the isAncestorOf call site; slot 1 is the linker method handle.
     */
    final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet lets only the first writer fill a slot, and returning the slot's contents
     * means racing threads all use the same stored entry, even if their own linking produced a
     * different one.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return (Linkage)cells.get(index); } 
    /**
     * Rethrows the stored error on every access, so a failed link fails each caller the same way.
     */
    Object get() {
      if (this.error != null) throw this.error;
      return this.value; }


    /**
     * Calls the bootstrap handle with the lookup, name, type and extra arguments. The result must
     * be a CallSite whose current target type equals the requested type, the third argument.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite)site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
        return site;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) { try { if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) throw new BootstrapMethodError();
        return ((MethodHandles.identity((Class<?>)args[2])).invoke(bootstrap.invokeWithArguments(args)));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      } }


    /**
     * Turns a reflective lookup failure into the matching LinkageError. A cause that is already a
     * LinkageError is returned as is; otherwise IllegalAccess, NoSuchMethod and NoSuchField map to
     * their Error counterparts, and anything else becomes IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException ex)
    {
      if ((ex.getCause() instanceof LinkageError)) return (LinkageError)ex.getCause();
      LinkageError le = new IncompatibleClassChangeError(ex.getMessage());
      if ((ex instanceof IllegalAccessException)) le = new IllegalAccessError(ex.getMessage());
      if ((ex instanceof NoSuchMethodException)) le = new NoSuchMethodError(ex.getMessage());
      if ((ex instanceof NoSuchFieldException)) le = new NoSuchFieldError(ex.getMessage());
      // The new error's cause is the original cause, or the exception itself when it has none; for
      // example a causeless NoSuchMethodException becomes a NoSuchMethodError caused by that
      // exception.
      le.initCause(ex.getCause() == null ? ex : ex.getCause());
      return le;
    }

    /**
     * The unchecked generic cast is erased, so any throwable, checked ones included, is thrown as
     * is; the declared RuntimeException return only lets callers write throw.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw ((T)t); }

    /**
     * Looks up the static linkFunction method of the linker once and caches either its handle or
     * the failure in slot 1.
     */
    static MethodHandle linkFunctionHandle() {
      Linkage value = (Linkage)cells.get(1);
      if (value == null) try {
        value = keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
      } catch (ReflectiveOperationException ex) {
        value = keep(1, null, failure(ex));
      } catch (LinkageError error) {
        value = keep(1, null, error);
      }
      return (MethodHandle)value.get();
    }

    /**
     * The linker signature: lookup, name, method type and an Object array of extra arguments,
     * returning a CallSite.
     */
    static MethodType linkFunctionType() {
      Class<?>[] argClasses = new Class<?>[4];
      argClasses[0] = MethodHandles.Lookup.class;
      argClasses[1] = String.class;
      argClasses[2] = MethodType.class;
      argClasses[3] = Object[].class;
      return MethodType.methodType(CallSite.class, argClasses);
    }

    /**
     * The call type for isAncestorOf: the public API plus the class name and the base class name,
     * returning a primitive boolean.
     */
    static MethodType isAncestorType() {
      Class<?>[] argClasses = new Class<?>[3];
      argClasses[0] = PublicAPI.class;
      argClasses[1] = String.class;
      argClasses[2] = String.class;
      return MethodType.methodType(Boolean.TYPE, argClasses);
    }
  }
}
