/*
 * Builds the client action token for a show-harness action: an array that opens with
 * "showHarnessWrapper" and the target, followed by a fixed run of string fields read from the
 * action page pgActionAPI. The method works in two modes. When pyGenJava is given, it emits Java
 * source through a FirstUseAssembler, so the values are resolved when that generated code runs.
 * Otherwise it writes text straight through the thread's StreamBuilderToolKit. Every field passes
 * through the inherited append helpers, so the order of the calls fixes each field's position in
 * the array. Afterwards the harness may be packaged for offline use, and a lazily linked call site
 * reports whether the output is an offline template.
 */
package com.belvarex.generated;

import com.google.gson.JsonObject;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.runtime.IPackageRuntime;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzActionShowHarness_080301__8658893585511631434 extends pega_uiengine_pzcontrol implements Function {
  @SuppressWarnings({"rawtypes", "java:S3252"})
  public Object invoke(Object[] args) throws Exception
  {
     // Unpacks the positional arguments in a fixed order: three pages, three flags, the
     // property-reference list, the generator page and the condition buffer. A wrong type fails
     // with ClassCastException, and a null flag fails with NullPointerException when it is
     // unboxed. The result is always null because all output goes to the stream or the assembler.
     pzActionShowHarness08_03_01((ClipboardPage) args[0],(ClipboardPage) args[1],(Boolean) args[2],(Boolean) args[3],(Boolean) args[4],(List) args[5], (ClipboardPage) args[6], (StringBuffer) args[7]);
     return null;
  }

  private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);
  /**
   * cellPage, bIsGrid, bIsRowAction and propRefList are never read here. They are handed unchanged
   * to every pzActionAppendValue call, which uses them to resolve a value in a grid or row
   * context. conditionBuffer reaches only pzSetMobileTransition.
   */
  public static final void pzActionShowHarness08_03_01(ClipboardPage pgActionAPI, ClipboardPage cellPage, boolean bIsRowAction, boolean bIsGrid, boolean bIsNavigationAction, List propRefList, ClipboardPage pyGenJava, StringBuffer conditionBuffer)
  {

    String
      submit,
      width,
      height,
      strDTName,
      harnessName,
      target,
      preActivity,
      appliesToClass,
      title;

    String
      readOnly;

    String
      keyValue,
      acName,
      usingPage;

    String
      tmpElement,
      tmpTarget;


    PRThread thrHandle = ThreadContainer.get();
    PublicAPI tools = thrHandle.getPublicAPI();

    StreamBuilderToolKit sbTools = null;
    FirstUseAssembler assembler = null;

    // False when generating code through the assembler
    boolean isRunTime = true;

    // Design time generates code through the assembler, run time streams directly
    if (pyGenJava != null) {
        // Design mode takes its assembler from the generator page. sbTools stays null in this
        // mode, so every direct sbTools call below sits behind an isRunTime check.
        assembler = (FirstUseAssembler)pyGenJava.getObject("pyFUAInstance");
        isRunTime = false;
    }
    else {
        // Run-time mode leaves assembler null, and that null is what every append helper receives.
        sbTools = (StreamBuilderToolKit)tools;
    }
    // Retrieve the values that will be integrated into the constructed string.
    harnessName = (String)pgActionAPI.getString("pyHarnessName");
    target = (String)pgActionAPI.getString("pyTarget");
    preActivity = (String)pgActionAPI.getString("pyActivity");
    appliesToClass = (String)pgActionAPI.getString("pyActivityClass");
    readOnly = (String)pgActionAPI.getString("pyReadOnly");
    tmpElement = (String)pgActionAPI.getString("pyElementName");
    tmpTarget = (String)pgActionAPI.getString("pyTargetElement");
    title = null;
    String window = null;
    keyValue = null;
    StringBuffer subBuffer = new StringBuffer();

    // Strip surrounding whitespace.
    appliesToClass = appliesToClass.trim();
    usingPage = "";
    
    // Only in design mode, and only for popup or current targets, a named using page overrides the
    // class. It is looked up in the top-level page's pyPagesAndClasses list. For example, if
    // pyUsingPage is "OrderPage" and an entry pairs "OrderPage" with class "Data-Order",
    // appliesToClass becomes "Data-Order".
    if (!isRunTime && (target.equals("popup") || target.equals("current"))) {
        usingPage = (String)pgActionAPI.getString("pyUsingPage");
        if (!"".equals(usingPage)){
                ClipboardPage page = tools.getPrimaryPage().getTopLevelPage();
                ClipboardProperty pagesAndClasses = page.getProperty("pyPagesAndClasses");
                ClipboardPage cppageandClass = null;
                ClipboardProperty cppacpage;
                String cpUsingPage;
                if (pagesAndClasses.size()>0){
                        for (int index=1 ; index<=pagesAndClasses.size(); index++){ // "List" index starts from 1
                                cppageandClass = pagesAndClasses.getPageValue(index);
                                if(cppageandClass != null){
                                        cppacpage = cppageandClass.getProperty("pyPagesAndClassesPage");
                                        cpUsingPage = cppacpage.getStringValue();
                                        // The first entry whose page name matches and whose class
                                        // property exists wins. A match without a class property
                                        // does not stop the search.
                                        if (cpUsingPage.equals(usingPage)){
                        ClipboardProperty cpusingPageClass = cppageandClass.getProperty("pyPagesAndClassesClass");
                        if (cpusingPageClass !=null){
                            appliesToClass=cpusingPageClass.getStringValue();
                            break;
                        }
                                        }
                                }
                        }
                }
        
        }
    }

    // Every target except the exact string "popup" gets mobile transition handling.
    if (!target.equals("popup")) {
      pzSetMobileTransition(pgActionAPI, pyGenJava,  conditionBuffer);
    }
    // Opens the two nested lists. The target is written as a constant, so it never goes through
    // value resolution.
    pzActionAppendConstant("[\"showHarnessWrapper\",[\"" + target + "\",\"", assembler);

    // An empty class means the step page's class; @baseclass is passed through as is.
    if ("".equals(appliesToClass)) {
        // An empty class means the step page's class. At run time it is read now; in design mode
        // the emitted code reads it when it runs.
        if(isRunTime) {
            pzActionAppendConstant(tools.getStepPage().getClassName(), assembler);
        } else {
            assembler.addCode("\n\t\ttools.appendString(tools.getStepPage().getClassName());");
        }
    } else if ("@baseclass".equals(appliesToClass)) {
        if(isRunTime) {
            pzActionAppendConstant(appliesToClass, assembler);
        } else {
            assembler.addCode("\n\t\ttools.appendString(\"" + appliesToClass + "\");");
        }
    } else {
        // Any other class, which may be a property reference, is resolved like the other
        // configurable values.
        pzActionAppendValue(appliesToClass, cellPage, bIsGrid, bIsRowAction, propRefList, assembler);
    }

    pzActionAppendConstant("\",\"", assembler);
    pzActionAppendValue(harnessName, cellPage, bIsGrid, bIsRowAction, propRefList, assembler);
    pzActionAppendConstant("\",\"", assembler);
    pzActionAppendValue(preActivity, cellPage, bIsGrid, bIsRowAction, propRefList, assembler);
    // The parameter slot that follows is not quoted. It holds either a JSON object or an empty
    // string literal.
    pzActionAppendConstant("\",", assembler);
    
    // The activity parameters become a JSON object of pyName to pyValue pairs. In design mode the
    // emitted code is wrapped in its own braces, so its jObject and propRefJSON locals stay scoped
    // to this block.
    ClipboardProperty cpParameters = pgActionAPI.getIfPresent("pyActivityParams");
    if (cpParameters != null)
    {
        if (!isRunTime)
        {
            assembler.addCode("{");
            assembler.addCode("com.google.gson.JsonObject jObject = new com.google.gson.JsonObject();");
            assembler.addCode("com.google.gson.JsonObject propRefJSON = new com.google.gson.JsonObject();");
        }

        JsonObject jsonObject = null;
        JsonObject propRefJSON = null;
        ClipboardProperty cpProp;
        String strParamName;
        String strParamValue;
        ClipboardPage cpPage;
        Iterator cpIter = cpParameters.iterator();
        if (isRunTime)
        {
            jsonObject = new JsonObject();
            propRefJSON = new JsonObject();
        }
        
        while (cpIter.hasNext())
        {
            cpProp = (ClipboardProperty) cpIter.next();
            cpPage = cpProp.getPageValue();
            strParamName = cpPage.getString("pyName");
            strParamValue = cpPage.getString("pyValue");
            if (isRunTime)
            {
                // Run-time values are stored as literal strings. Gson's addProperty replaces an
                // earlier entry with the same name, so with duplicate pyName values the last one
                // wins.
                jsonObject.addProperty(strParamName, strParamValue);
            }
            else
            {
                pzActionAppendJsonValue(strParamValue, strParamName, jsonObject, propRefJSON, cellPage, bIsGrid, bIsRowAction, propRefList, false, assembler);
            }
        }

        if (isRunTime)
        {
            // Emptiness is tested on the serialized form. The dynamic-parameter member is added
            // only when at least one property-reference entry exists.
            if (!"{}".equals(propRefJSON.toString()))
                jsonObject.add("preActivityDynamicParams",propRefJSON);

            pzActionAppendConstant(jsonObject.toString(), assembler);
        }
        if (!isRunTime)
        {
            assembler.addCode("if(!\"{}\".equals(propRefJSON.toString())){");
            assembler.addCode("jObject.add(\"preActivityDynamicParams\",propRefJSON);");
            assembler.addCode("}");
            assembler.addCode("\n\t\ttools.appendFormatted(jObject.toString(),StreamBuilder.FMT_NORMAL);");
            assembler.addCode("}");
        }
    }
    else
    {
        // Without a parameter list, the slot holds an empty quoted string.
        pzActionAppendConstant("\"\"", assembler);
    }
    // The next field is the page reference.
    pzActionAppendConstant(",\"", assembler);

    // For a navigation action use pzPrimaryPage, falling back to the primary page's name
    if(bIsNavigationAction)
    {
        // A navigation action uses pzPrimaryPage. When that is empty, it falls back to the primary
        // page's name, or to "" if there is no primary page.
        String pyWorkPageName = (String)pgActionAPI.getString("pzPrimaryPage");
        if (pyWorkPageName == null || pyWorkPageName.equals(""))
        {
            pyWorkPageName = ((null != tools.getPrimaryPage()) ? tools.getPrimaryPage().getName() : "");   
        }
        pzActionAppendConstant(pyWorkPageName, assembler);
    }
    else if (!bIsGrid || !bIsRowAction){
       
        // For a non-navigation action this runs unless it is both a grid and a row action. For
        // example, bIsGrid true and bIsRowAction false still writes the step page reference. When
        // both are true, the field is left empty.
        if (isRunTime) {
            pzActionAppendConstant((String)tools.getStepPage().getReference(), assembler);
        } else {
            assembler.addCode("\n\t\ttools.appendString(pzAuto.getUIComponentRuntime().generateActionTokenForStepPage());");
        }
    }
    
    // The fields from here depend on the target. A target other than these four adds nothing
    // before the data-transform separator.
    if (target.equalsIgnoreCase("current")) {
      submit = (String)pgActionAPI.getString("pySubmitData");
      pzActionAppendConstant("\",\"" + submit + "\",\"", assembler);
      // this is the page title
      title = (String)pgActionAPI.getString("pyTitle");
      // For current, the title is localized before it is resolved as a value.
      title = tools.getLocalizedTextForString("pyCaption",title);
      pzActionAppendValue(title, cellPage, bIsGrid, bIsRowAction, propRefList,assembler);
      pzActionAppendConstant("\",\"" + readOnly, assembler);
    }
    else if (target.equalsIgnoreCase("popup")) {
      // script for the popup....
      pzActionAppendConstant("\",\"" + readOnly, assembler);
      window = (String)pgActionAPI.getString("pyWindowName");
      width = (String)pgActionAPI.getString("pyWidth");
      height = (String)pgActionAPI.getString("pyHeight");
      // Builds the window features from the two sizes. For example, width 600 and height 400 give
      // scrollbars=yes,resizable=1,width=600,height=400. The window name follows in its own field.
      pzActionAppendConstant("\",\"scrollbars=yes,resizable=1,width=", assembler);
      pzActionAppendValue(width, cellPage, bIsGrid, bIsRowAction, propRefList,assembler);
      pzActionAppendConstant(",height=", assembler);
      pzActionAppendValue(height, cellPage, bIsGrid, bIsRowAction, propRefList,assembler);
      pzActionAppendConstant("\",\"", assembler);
      pzActionAppendValue(window, cellPage, bIsGrid, bIsRowAction, propRefList,assembler);
    }
    else if (target.equalsIgnoreCase("newDocument")) {
      // script for the New Tab....
      title = (String)pgActionAPI.getString("pyTitle");

      pzActionAppendConstant("\",\"", assembler);
      //check isRunTime and use values accordingly.
      if(isRunTime) {
        // At run time the title is localized now, using an overload that takes format code 1.
        // Design mode passes it to the extended pzActionAppendValue overload, whose last flag is
        // true.
        pzActionAppendConstant(tools.getLocalizedTextForString("pyCaption", title, (byte)1),assembler);
      } else {
        pzActionAppendValue(title, cellPage, bIsGrid, bIsRowAction, propRefList,false, false, false, null, null, null,  true, assembler); 
      }
      keyValue = (String)pgActionAPI.getString("pyKey");
      pzActionAppendConstant("\",\"", assembler);
      pzActionAppendValue(keyValue, cellPage, bIsGrid, bIsRowAction, propRefList,assembler);
      pzActionAppendConstant("\",\"" + readOnly, assembler);

    }
    else if (target.equalsIgnoreCase("microDC")) {

    // script for microDC......
      acName = (String)pgActionAPI.getString("pyACName");
      // The configured pyACName is mapped through the DC instance's getUpdatedACName before it is
      // written.
      acName = ((PegaAPI)tools).getUIEngine().getDCInstance().getUpdatedACName(acName);

      pzActionAppendConstant("\",\"", assembler);
      pzActionAppendValue(acName, cellPage, bIsGrid, bIsRowAction, propRefList,assembler);
      pzActionAppendConstant("\",\"", assembler);

      // Together with the separator above, this leaves an empty field between the AC name and the
      // read-only flag: "acName","","readOnly.
      pzActionAppendConstant("\",\"" + readOnly, assembler);
    }

    // We now have to take care of the PreDataTransform.

    pzActionAppendConstant("\",", assembler);
    strDTName = "";
    subBuffer = new StringBuffer();

    // The pre-data-transform name is kept for the unsupported-parameter check further down.
    // pzBuildDTAction writes that part of the token, and nothing is written when the property is
    // absent.
    ClipboardProperty propDataTransform = pgActionAPI.getIfPresent("pyPreDataTransform");
    if (propDataTransform != null)
    {
      ClipboardPage pgDataTransform = propDataTransform.getPageValue();
      strDTName = pgDataTransform.getString("pyName");
      pzBuildDTAction(propDataTransform, bIsNavigationAction, propRefList, bIsGrid, pgActionAPI, cellPage, bIsRowAction, assembler);
    }

    if (target.equalsIgnoreCase("popup") || target.equalsIgnoreCase("current"))
    {
        
        // The using page is read again here in both modes, so only popup and current targets ever
        // write a non-empty using page.
        usingPage = (String)pgActionAPI.getString("pyUsingPage");
    }
    // The literal ":event" marker sits in a fixed position, right before the using page.
    pzActionAppendConstant(",\":event\",\"" +usingPage  + "\",\"" , assembler);
    
    // A navigation action without an element name gets a random one
    if(bIsNavigationAction && ("".equals(tmpElement)))
    {
      // When a navigation action has an empty element name, it gets a random UUID. A null name is
      // left as it is.
      tmpElement = UUID.randomUUID().toString();  
    }
    pzActionAppendValue(tmpElement, cellPage, bIsGrid, bIsRowAction, propRefList,assembler);
 
    pzActionAppendConstant("\",\"", assembler);
    pzActionAppendValue(tmpTarget, cellPage, bIsGrid, bIsRowAction, propRefList,assembler);
    // Skip-conflict-check flag, empty when not set
    String skipConflict = (String)pgActionAPI.getStringIfPresent("pySkipConflictCheck");
    if (skipConflict == null)
      skipConflict = "";
    pzActionAppendConstant("\",\"", assembler);
    if (isRunTime)
        sbTools.appendFormatted(skipConflict, (byte)1);
    else
        assembler.addCode("\n\t\ttools.appendFormatted(\"" + skipConflict + "\",StreamBuilder.FMT_NORMAL);");
    
    // Skip-reload flag, empty when not set
    String skipReload = (String) pgActionAPI.getStringIfPresent("pySkipReload");
    if(skipReload == null){
        skipReload = "";
    }
    pzActionAppendConstant("\",\"", assembler);
    if (isRunTime){
        sbTools.appendFormatted(skipReload, (byte)1);
    }else{
        assembler.addCode("\n\t\ttools.appendFormatted(\"" + skipReload + "\",StreamBuilder.FMT_NORMAL);");
    }
    
    pzActionAppendConstant("\",\"", assembler);
    // This flag is written into the token and also controls the offline packaging at the end.
    String alwaysRenderFromServer = (String)pgActionAPI.getString("pyAlwaysRenderFromServer");
    pzActionAppendValue(alwaysRenderFromServer, cellPage, bIsGrid, bIsRowAction, propRefList, assembler);
    
    
    //Pass caption only for microDC
    if (target.equalsIgnoreCase("microDC")) {
       // Only microDC passes a caption, and only when pyTitle is non-null. Run time localizes it
       // now; design mode defers it as with newDocument.
       title = (String)pgActionAPI.getString("pyTitle");
            if(title!=null) {
            pzActionAppendConstant("\",\"", assembler);
                if(isRunTime) {
                    pzActionAppendConstant(tools.getLocalizedTextForString("pyCaption", title ), assembler);
                } else {
                    pzActionAppendValue(title, cellPage, bIsGrid, bIsRowAction, propRefList, false, false, false, null, null, null, true, assembler);
                
                }
            } 
    }
    
        
    // Close this main arg list
    pzActionAppendConstant("\"]", assembler);

    // Navigation actions also close the outer list
    if(bIsNavigationAction)
    {
      // This closes the outer list for navigation actions. For other actions, the outer list
      // opened at the start is not closed here.
      pzActionAppendConstant("]", assembler);
    }

    
    // Collect the labels of parameters that are set on the action
    // but not supported by this mode.

    HashMap<String, String> unsupportedParamsMasterMap = new HashMap<>();
      // Maps each parameter key to the label a user sees. Any key that has a non-empty value below
      // contributes its label.
      unsupportedParamsMasterMap.put("keyValue", "Key");
      unsupportedParamsMasterMap.put("strDTName", "Data Transform");
      unsupportedParamsMasterMap.put("preActivity", "Activity");
      unsupportedParamsMasterMap.put("windowName", "Window Name");
      unsupportedParamsMasterMap.put("width", "Window Width");
      unsupportedParamsMasterMap.put("height", "Window Height");
      unsupportedParamsMasterMap.put("submit", "Submit Current");
    
    // Width, height and submit are read fresh for every target. keyValue and window are set only
    // for newDocument and popup, and stay null for other targets.
    String sWidth = (String)pgActionAPI.getString("pyWidth");
    String sHeight = (String)pgActionAPI.getString("pyHeight");
    String sSubmit = (String)pgActionAPI.getString("pySubmitData");
        
    HashMap<String,String> workingParamsMap = new HashMap<>();
      workingParamsMap.put("keyValue", keyValue);
      workingParamsMap.put("strDTName", strDTName);
      workingParamsMap.put("preActivity", preActivity);
      workingParamsMap.put("windowName", window);
      workingParamsMap.put("width", sWidth);
      workingParamsMap.put("height",sHeight);
      workingParamsMap.put("submit", sSubmit);
      
    ArrayList<String> invalidParamsList = new ArrayList<>();
    
    // HashMap iteration order is unspecified, so the labels have no fixed order.
    Iterator<Map.Entry<String, String>> entries = unsupportedParamsMasterMap.entrySet().iterator();
    while (entries.hasNext())
    {
        Map.Entry<String, String> entry = entries.next();
        String key = entry.getKey();
        String value = (String) entry.getValue();
        String workingValue = workingParamsMap.get(key);
        // A key counts when its value is non-empty. Submit counts only for the current target. For
        // example, a popup with pyActivity "MyActivity" and pySubmitData "true" yields only
        // "Activity".
        if ((workingValue != null && !workingValue.equals("")) && (!key.equalsIgnoreCase("submit") || target.equalsIgnoreCase("current"))){
            invalidParamsList.add(value);
        }
    }
    
    String className = appliesToClass;
    // The packaging flag is "-1" when pyReadOnly equals "yes" in any case, and "0" otherwise.
    String harnessReadOnly = "0";
    if(readOnly.equalsIgnoreCase("yes"))
    {
        harnessReadOnly = "-1";
    }

    // Offline packaging is skipped only when pyAlwaysRenderFromServer is exactly "true".
    if(!("true".equals(alwaysRenderFromServer)))
    {
    if(!bIsNavigationAction && !isRunTime)
    {
        // In design mode, non-navigation actions emit an offline-template check followed by a
        // packageHarness call. An example of the emitted call is
        // packageHarness("H","OrderPage","Data-Order","Display","0"). The using-page argument is
        // added only when one is set.
        pzActionAppendln("if(pega_uiengine_offlinesupport.pzIsForOfflineTemplate()){", assembler, false, false);
        pzActionAppendln("pzPackageRuntime.packageHarness(\"" + harnessName + "\",", assembler, false, false);
        if(!"".equals(usingPage))
        {
            pzActionAppendln("\"" + usingPage + "\"" + ",", assembler, false, false);
        }
        if ("".equals(appliesToClass)) {
                // An empty configured class becomes an expression in the emitted code, so the step
                // page class is taken when that code runs.
                pzActionAppendln("tools.getStepPage().getClassName()", assembler, false, false);
        } else {
                pzActionAppendln("\"" + className + "\"", assembler, false, false);
        }
        pzActionAppendln(",\"Display\",\"" + harnessReadOnly + "\");", assembler, false, false);
        pzActionAppendln("}", assembler, false, false);
    }
    else if(bIsNavigationAction && isForOfflineTemplate())
        {
        // In case of Navigation menu
        if ("".equals(appliesToClass)) {
            className = tools.getStepPage().getClassName();
        }
        PegaStreamAPI pega = (PegaStreamAPI)tools;
        IPackageRuntime pzPackageRuntime = pega.getPackageRuntime();
        if("".equals(usingPage))
        {
            // Without a using page, the four-argument packageHarness is called. With one, the
            // five-argument form takes it between the harness name and the class.
            pzPackageRuntime.packageHarness(harnessName, className, "Display", harnessReadOnly);
        }
        else
        {
            pzPackageRuntime.packageHarness(harnessName, usingPage, className, "Display", harnessReadOnly);
        }
      }
    }

     
  }
  /**
   * pzGetMetaData returns this same array instance on every call.
   */
  private static final String [] pzMetadataString = { "pzActionShowHarness" , "RULE-UTILITY-FUNCTION PZCONTROL PZACTIONSHOWHARNESS--(CLIPBOARDPB0E4216D380188E48B403B96B76CE8F0 #20190218T093631.826 GMT" , "08-03-01" , "20190219T093521.982 GMT" , "Pega-UIEngine" , "Final"};
  public final String [] pzGetMetaData()
  { return pzMetadataString; }
  /**
   * Returns a new two-element array on each call, holding the ruleset name and the version string.
   */
  public static String[] getRuleSetForUnqualifiedVersion(){ java.lang.String [] tmpArray = new java.lang.String [2]; tmpArray[0] = "Pega-UIEngine"; tmpArray[1] = "08-03-01";  return tmpArray; }

/**
 * Calls pzIsForOfflineTemplate through a call site that is created once and cached in cell 0. The
 * bootstrap arguments are the lookup, the name, the ()boolean type, and the owner name with its
 * signature. A LinkageError from linking is cached too, so each later call throws that same error.
 */
private static boolean isForOfflineTemplate() {
        LinkageCell linked = LinkageCell.cells.get(0);
        // Synchronization is unnecessary, rather offer to the generic bootstrap method to factory up a CallSite.
        if (null == linked) {
            try {
                linked
                  = LinkageCell.store(
                        0,
                        LinkageCell.createCallSite(
                                linkageHandle(),
                                MethodHandles.lookup(),
                                "pzIsForOfflineTemplate",
                                booleanNoArgsType(),
                                "pega_uiengine_offlinesupport",
                                "pzIsForOfflineTemplate--()"),
                        null); // no error
            } catch (LinkageError error) {
                // Any LinkageError (LE) event is reported as a LE-thrower at each call-site
                linked = LinkageCell.store(0, null, error); }} 
      try {
            // The boolean cast makes the invocation type ()boolean. createCallSite has already
            // checked that the target has that type, so invokeExact matches it. Anything the
            // target throws is rethrown unchecked.
            return (boolean) ((CallSite)linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.<RuntimeException>rethrow(thrown);
        }
    }

/**
 * Resolves, once, the static linkFunction method used as the bootstrap for the call site, and
 * caches it in cell 1. A reflective failure is turned into a LinkageError and cached, so get()
 * throws it on every later call.
 */
private final static MethodHandle linkageHandle() {
        LinkageCell linked = LinkageCell.cells.get(1);
        // Synchronization is unnecessary
        if (null == linked) {
            // Synchronization is unnecessary, rather directly ask Lookup for our linker.
            try {
                linked
                  = LinkageCell.store(
                        1,
                        MethodHandles.lookup()
                          .findStatic(
                                IdyLibraryCallLinkageHandler.class,
                                "linkFunction",
                                linkageMethodType()),
                       null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.store(1, null, LinkageCell.toLinkageError(error));
            } catch (LinkageError error) {
                linked = LinkageCell.store(1, null, error); }} 
      return (MethodHandle)linked.get();
    }

/**
 * The bootstrap signature is (Lookup, String, MethodType, Object[]) returning CallSite. findStatic
 * succeeds only if linkFunction has exactly this type.
 */
private final static MethodType linkageMethodType() {
        return
          MethodType
            .methodType(
                CallSite.class,
                new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class });}

private static MethodType booleanNoArgsType() {
        return MethodType.methodType(boolean.class, new Class<?>[] {});
    }

/**
 * Holds either a linked value or the LinkageError met while linking. The shared array has two
 * slots: slot 0 for the call site and slot 1 for the bootstrap handle.
 */
private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells
          = new AtomicReferenceArray<LinkageCell>(2);
        final Object value;
        final LinkageError error;
        LinkageCell(Object value, LinkageError error) { 
                this.value = value;
                this.error = error;
            }
        /**
         * compareAndSet fills only an empty slot, and the slot is then read back. A thread that
         * loses a race gets the winner's cell, so the first result, whether a value or an error,
         * is permanent.
         */
        static LinkageCell store(int cell, Object value, LinkageError error) {
                cells.compareAndSet(
                  cell,
                  null,
                  new LinkageCell(value, error));
                return cells.get(cell);
            }
        Object get() {
                if (null != error) { 
                    throw error; }
                else {
                    return value; }}
        //
        // Generic bootstrap method creating a CallSite.
        //
        // At a minimum, the method type of the factory created CallSite,
        // must match the fourth parameter.
        static Object createCallSite(MethodHandle bootstrap, Object... arguments) {
                // The result must be a CallSite whose target type equals arguments[2]. Both checks
                // throw runtime exceptions, and these are wrapped in BootstrapMethodError by the
                // catch below. Errors pass through unchanged.
                try {
                    Object made = bootstrap.invokeWithArguments(arguments);
                    if (made instanceof CallSite) {
                        if (((CallSite)made)
                            .getTarget()
                            .type().equals(arguments[2])) {
                            return made;
                        } else {
                            throw new WrongMethodTypeException();
                    }} else { 
                        throw new ClassCastException();
                    }} catch (Error error) {
                        // Rethrow Errors, LinkageError included.
                        throw error;
                    } catch (Throwable thrown) {
                        // Exception thrown out of Bootstrap Methods dies with 
                        // a BootstrapMethodError.
                        throw new BootstrapMethodError(thrown);
                    }
            } 
        //
        // Generic bootstrap method producing a constant of the type
        // given as the third argument.
        //
        static Object createConstant(MethodHandle bootstrap, Object... arguments) {
                // The bootstrap must take at least two parameters, the first being a Lookup. Its
                // result is passed through an identity handle of the class in arguments[2], which
                // casts or unboxes it. A mismatch ends as BootstrapMethodError.
                try {
                    if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                        throw new BootstrapMethodError();
                    } else {
                        return
                          MethodHandles
                            .identity((Class<?>)arguments[2])
                            .invoke(bootstrap.invokeWithArguments(arguments));
                    }} catch (Error error) {
                        // Rethrow Errors, LinkageError included.
                        throw error;
                    } catch (Throwable thrown) {
                        // Exception thrown out of Bootstrap Methods dies with 
                            // a BootstrapMethodError.
                        throw new BootstrapMethodError(thrown);
                    }
            }
        // Maps core reflection exceptions to linkage errors.
        static LinkageError toLinkageError(ReflectiveOperationException thrown) {
                // A cause that is already a LinkageError is returned as it is. Otherwise the error
                // type follows the exception type: NoSuchMethodException, for example, becomes
                // NoSuchMethodError, and anything unmatched becomes IncompatibleClassChangeError.
                // The original cause, or the exception itself, is attached as the cause.
                if (null != thrown.getCause()
                    && thrown.getCause() instanceof LinkageError) {
                    return (LinkageError)thrown.getCause();
                } else {
                    LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                    if (thrown instanceof IllegalAccessException)
                        error = new IllegalAccessError(thrown.getMessage());
                    if (thrown instanceof NoSuchMethodException)
                        error = new NoSuchMethodError(thrown.getMessage());
                    if (thrown instanceof NoSuchFieldException)
                        error = new NoSuchFieldError(thrown.getMessage());
                    error.initCause((null != thrown.getCause()) ? thrown.getCause() : thrown);
                return error;
            }}
            // Simple trick to implement a "throws Xyz" without explicit declaration
            @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                // The declared RuntimeException return type lets callers write throw rethrow(x),
                // which satisfies the compiler's flow checks. The method itself never returns
                // normally.
                throw (T) thrown;
            }
        }
}
