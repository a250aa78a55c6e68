/*
 * Generates Java source for a dynamic container by appending text to an assembler taken from the
 * generation page. Flags are read from the section page three levels above the section body, and
 * they decide which fragments get written. The emitted code builds a metadata object, opens the
 * container either as a templated UI component or as the START part of an HTML call, renders the
 * work area, and then closes with the matching end call. The inspector metadata string comes from
 * a call site that is linked on first use and kept in a two-slot atomic array shared by every
 * caller.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Exposes the generator through the Function interface, so callers can run it with a positional
 * argument array.
 */
public class pzGenerateDynamicContainer_080401__2689462281251818343 extends pega_uiengine_harness implements Function {
  private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);

  public pzGenerateDynamicContainer_080401__2689462281251818343() {
  }

  /**
   * Needs at least four elements, typed as ClipboardPage, String, HashMap and ClipboardPage in
   * that order; a wrong type throws ClassCastException. Returns null in every case, because all
   * output goes to the assembler rather than being returned.
   */
  public Object invoke(Object[] i_args) throws Exception {
    pzGenerateDynamicContainer08_04_01((ClipboardPage)i_args[0],(String)i_args[1],(HashMap)i_args[2],(ClipboardPage)i_args[3]);
    return null;
  }

  /**
   * Preconditions: pyGenJava must hold the assembler under pyFUAInstance, and sectionProps must
   * hold a Boolean under isPropRef and a non-null strSectionPage. Each increaseIndent in the
   * emitted text is paired with a later decreaseIndent, so the indentation of the generated source
   * follows its brace nesting.
   */
  public static final void pzGenerateDynamicContainer08_04_01(ClipboardPage pg_thisSectionBody, String isReadOnly, HashMap sectionProps, ClipboardPage pyGenJava)  {
    IAssemblyStreamSupport assembler = (IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");
    // The thread's API is used at generation time, separately from the tools variable that the
    // emitted code refers to, to set a parameter around the section body include.
    PRThread thrHandle = ThreadContainer.get();
    PublicAPI tools = thrHandle.getPublicAPI();

    // Assumes the body sits three parent levels below the section page that carries the pyDC*
    // settings.
    ClipboardPage pg_thisSection = pg_thisSectionBody.getParentProperty().getParentProperty().getParentProperty().getPageValue();
    String dcMode = pg_thisSection.getStringIfPresent("pyDCMode");
    // Calling equalsIgnoreCase on the literal is null-safe, so a missing mode counts as not
    // multi-document.
    boolean bIsMultiDoc = "Multiple".equalsIgnoreCase(dcMode);
    /* the micro DC flag only counts in multi-document mode */
    boolean isMicroDC = "true".equalsIgnoreCase(pg_thisSection.getStringIfPresent("pyIsMicroDC"));
    isMicroDC = bIsMultiDoc && isMicroDC;
    // Micro containers are handed entirely to another generator, which returns before anything
    // else is emitted.
    if(isMicroDC) {
        pzGenerateMicroDC(pg_thisSectionBody, isReadOnly,  sectionProps, pyGenJava);
        return;
    }
    boolean isHarnessInclude = "true".equalsIgnoreCase(pg_thisSection.getStringIfPresent("pyIsHarness"));
    // The included stream's object class depends only on whether a harness is being included.
    String includedPxObjClass = isHarnessInclude?"RULE-HTML-HARNESS":"RULE-HTML-SECTION";
    // Frameless needs both pyIsFramed equal to false and Single mode, so a multi-document
    // container is always framed.
    boolean isIFrameLess = pg_thisSection.getString("pyIsFramed").equalsIgnoreCase("false") && "Single".equalsIgnoreCase(dcMode);
    String isDCResponsive = "false";
    String dcAriaRole = pg_thisSection.getProperty("pyAriaRoleOption").getStringValue();
    // isMicroDC is always false here because of the early return above, so responsiveness depends
    // only on the flag and on being framed.
    if("true".equalsIgnoreCase(pg_thisSection.getStringIfPresent("pyIsDCResponsive")) && !isIFrameLess && !isMicroDC) {
        isDCResponsive = "true";
    }
    String isDCSPA = "false";
    if("true".equalsIgnoreCase(pg_thisSection.getStringIfPresent("pyIsSPA")) && !isMicroDC) {
        isDCSPA = "true";
        // Emits a helper method under a name chosen by the assembler. The value returned by
        // close() is then written with "();" after it, so the generated code calls the helper and
        // sets pyIsSPA at runtime.
        IGeneratedMethod isSPADC = assembler.createMethod("isSPADC", true);
        assembler.emit("public void ");
        isSPADC.insertMethodName(isSPADC.put(""));
        assembler.emitln("(){");
        assembler.emitln("tools.putParamValue(\"pyIsSPA\",\"true\");");
        assembler.emitln("}");
        assembler.emitln(isSPADC.close() +"();");
    }

    String sectonBodyInclude = (String)sectionProps.get("sectonBodyInclude");
    String strSectionPage = (String)sectionProps.get("strSectionPage");
    // Unboxing throws NullPointerException if the caller left isPropRef out of the map.
    boolean isPropRef = (Boolean)sectionProps.get("isPropRef");

/* if pzIsForOfflineTemplate is enabled, update the offline utils to have dynamic container flag as true */
    assembler.emitln("if(pega_uiengine_offlinesupport.pzIsForOfflineTemplate()){");
    assembler.emitln("\t try {");
    assembler.emitln("\t\t pzPackageRuntime.getOfflineUtils().setHasDynamicContainer(true);");
    assembler.emitln("\t} catch(Exception e) {");
    assembler.emitln("\t\t oLog.error(\"Packaging | Failed to set has dynamic container flag in offline utils\", e);");
    assembler.emitln("\t}");
    assembler.emitln("} \n");

/* track changes to the recently cleared items on the clipboard */
    assembler.emitln("try {");
    // The emitted code fetches a change tracker only when AJAXTrackID is non-null and non-empty.
    // Its catch swallows any failure, so tracking problems never stop rendering.
    assembler.increaseIndent().emitln("if(tools.getParamValue(\"AJAXTrackID\") != null && !tools.getParamValue(\"AJAXTrackID\").equals(\"\")) {");
    assembler.increaseIndent().emitln("com.lanritec.belvarex.priv.runtime.IStreamChangeTracker dataModelChangeTracker = pzAuto.getChangeTracker(tools.getParamValue(\"AJAXTrackID\"));");
    assembler.emitln("if(!pzAuto.isOffline()){");
    assembler.increaseIndent().emitln("dataModelChangeTracker.trackValueChanges(tools.findPage(\"Declare_pzRecentsCache\").getProperty(\"pyClearedRecentItems\"),-1);");
    assembler.decreaseIndent().emitln("}");
    assembler.decreaseIndent().emitln("}");
    assembler.decreaseIndent().emitln("}catch(Exception e){}");
    // A responsive container fixes the runtime flag to false. Otherwise the emitted code reads the
    // bIsScreenLayout parameter and, only when it is empty, sets it true if the current portal's
    // display page has at least one pyUIElements entry.
    if("true".equalsIgnoreCase(isDCResponsive)) {
        assembler.emitln("String bIsScreenLayout = \"false\";");
    }
    else {
        assembler.emitln("String bIsScreenLayout = tools.getParamValue(\"bIsScreenLayout\");");
        assembler.emitln("if(\"\".equals(bIsScreenLayout)){");
        assembler.increaseIndent().emitln("ClipboardPage pg_DDisplay = tools.findPage(\"Declare_pyDisplay\",true);");
        assembler.emitln("if(pg_DDisplay != null){");
        assembler.increaseIndent().emitln("ClipboardProperty cp_display =  pg_DDisplay.getIfPresent(\"pyDisplay\");");
        assembler.emitln("if(cp_display != null){");
        // The portal name stored on the thread page picks which page inside pyDisplay gets
        // inspected.
        assembler.increaseIndent().emitln("String modelName = tools.getThread().getThreadPage().getString(\"pxPortal\");");
        assembler.emitln("ClipboardPage pg_portalModel = cp_display.getPageValue(modelName);");
        assembler.emitln("if(pg_portalModel.getIfPresent(\"pyUIElements\") != null &&  pg_portalModel.getIfPresent(\"pyUIElements\").size() >0){");
        assembler.increaseIndent().emitln("bIsScreenLayout = \"true\";");
        assembler.decreaseIndent().emitln("}");
        assembler.decreaseIndent().emitln("}");
        assembler.decreaseIndent().emitln("}");
        assembler.decreaseIndent().emitln("}");
    }
    String tabGroupName = pg_thisSection.getString("pyTabGroupName");
    String dataTrsfm = "";
    String threadName = "";
    // The data transform and thread name are only filled for harness includes; otherwise both stay
    // empty and go into the metadata as "".
    if(isHarnessInclude) {
        // Reads the transform from the page at index 1 of pySectionBody, and takes its pyName only
        // when the transform property exists.
        ClipboardProperty propDataTransform = pg_thisSection.getProperty("pySectionBody").getPageValue(1).getIfPresent("pyDCPreDataTransform");
        if(propDataTransform!=null)
            dataTrsfm = propDataTransform.getPageValue().getStringIfPresent("pyName");
        // The comparison is case-sensitive, so only the exact value Other fills in the thread
        // name.
        if(pg_thisSection.getString("pyUsingThread").equals("Other"))
            threadName = pg_thisSection.getString("pyThreadName");
    }
    // Frameless containers register single-document actions, passing the SPA flag as a boolean
    // literal. When the runtime screen-layout flag is true, the emitted code builds the portal
    // element model from the top-level page's stream name, which is fixed into the code at
    // generation time.
    if(isIFrameLess) {
        assembler.emitln("((PegaAPI)tools).getUIEngine().getDCInstance().registerActionsForSingleDocPortals(" + ("true".equals(isDCSPA)) + ");");
        assembler.emitln("if((\"true\").equalsIgnoreCase(bIsScreenLayout)){");
        String pyStreamName = pg_thisSection.getTopLevelPage().getString("pyStreamName");
        assembler.emitln("String strSectionDetails = tools.getParamValue(\"sectionsDetails\");");
        assembler.emitln("String strIncludedScripts = tools.getParamValue(\"strIncludedScripts\");");
        assembler.increaseIndent().emitln("pega_uiengine_portal.pzGeneratePortalElementModel(tools, strSectionDetails, \""+ pyStreamName +"\", strIncludedScripts);");
        assembler.decreaseIndent().emitln("}");
    }
    // dcParamsMap starts as null and only gets assigned in the non-templated branch; the closing
    // code relies on that to tell the two paths apart.
    assembler.emitln("IUIComponentMetadata dcMetadata = pzAuto.getUIComponentRuntime().createMetadata();");
    assembler.emitln("java.util.HashMap dcParamsMap = null;");
    // The inspector data is computed once during generation through the linked call, with null as
    // its second argument, and stored as a literal.
    assembler.emitln("dcMetadata.put(\"" + UIComponentConstants.PYINSPECTORDATA.getNormalizedName() + "\",\"" + generateInspectorMetaData(pg_thisSection, null) + "\");");
    assembler.emitln("dcMetadata.put(\"" + UIComponentConstants.DCMODE.getNormalizedName() + "\",\"" + dcMode + "\");");
    assembler.emitln("dcMetadata.put(\"" + UIComponentConstants.TABGROUPNAME.getNormalizedName() +"\",\"" + tabGroupName + "\");");
    assembler.emitln("dcMetadata.put(\"" + UIComponentConstants.ISFRAMELESS.getNormalizedName() + "\",\"" + isIFrameLess + "\");");
    assembler.emitln("dcMetadata.put(\"" + UIComponentConstants.ISHARNESSINCLUDE.getNormalizedName() + "\",\"" + isHarnessInclude + "\");");
    // Accessibility is decided at runtime, unlike the literal flags written around it.
    assembler.emitln("dcMetadata.put(\"" + UIComponentConstants.ISACCESSIBLE.getNormalizedName() + "\",String.valueOf(pzAuto.isAccessible()));");
    assembler.emitln("dcMetadata.put(\"" + UIComponentConstants.ISDCRESPONSIVE.getNormalizedName() + "\",\"" + isDCResponsive + "\");");
    assembler.emitln("dcMetadata.put(\"" + UIComponentConstants.ISDCSPA.getNormalizedName() + "\",\"" + isDCSPA + "\");");
    assembler.emitln("dcMetadata.put(\"" + UIComponentConstants.DT.getNormalizedName() + "\",\"" + dataTrsfm + "\");");
    assembler.emitln("dcMetadata.put(\"" + UIComponentConstants.PYSTREAMNAME.getNormalizedName() + "\",\"" + sectonBodyInclude + "\");");
    assembler.emitln("dcMetadata.put(\"" + UIComponentConstants.STREAMOBJCLASS.getNormalizedName() + "\",\"" + includedPxObjClass + "\");");
    assembler.emitln("dcMetadata.put(\"" + UIComponentConstants.ARIAROLE.getNormalizedName() + "\",\"" + dcAriaRole + "\");");
    // The stream class has three sources. An empty section page uses the runtime step page's
    // class. A property reference inside a harness include uses the emitted variable
    // strSectionPageProp. Anything else looks up the named page; for example, strSectionPage "X"
    // emits a lookup of page X.
    if(strSectionPage.equals("")) {
        assembler.emitln("dcMetadata.put(\"" + UIComponentConstants.STREAMCLASS.getNormalizedName() + "\",tools.getStepPage().getString(\"pxObjClass\"));");
    }
    else if(isPropRef && isHarnessInclude) {
        assembler.emitln("dcMetadata.put(\"" + UIComponentConstants.STREAMCLASS.getNormalizedName() + "\",(\"\".equals(strSectionPageProp))?\"\":tools.findPage(strSectionPageProp).getString(\"pxObjClass\").trim());");
        /* the page class is only looked up when the property reference is non-empty */
    }
    else {
        assembler.emitln("dcMetadata.put(\"" + UIComponentConstants.STREAMCLASS.getNormalizedName() + "\",tools.findPage(\"" + strSectionPage + "\").getString(\"pxObjClass\"));");
    }
    assembler.emitln("dcMetadata.put(\"" + UIComponentConstants.THREADNAME.getNormalizedName() + "\",\"" + threadName + "\");");
    assembler.emitln("dcMetadata.put(\"" + UIComponentConstants.PYUSINGPAGE.getNormalizedName() + "\",\"" + strSectionPage + "\");");
    // bIsScreenLayout is the runtime variable declared by one of the two branches above, so this
    // line has to come after them.
    assembler.emitln("dcMetadata.put(\"" + UIComponentConstants.ISSLINCLUDE.getNormalizedName() + "\",bIsScreenLayout);");
    // Stores "true" or "false" according to whether the include height parameter equals Stretch,
    // ignoring case.
    assembler.emitln("dcMetadata.put(\"" + UIComponentConstants.ISSTRETCHMARKUP.getNormalizedName() + "\",String.valueOf(tools.getParamValue(\"pySectionIncludeHeight\").equalsIgnoreCase(\"Stretch\")));");
    // Multi-document containers register their actions with both flags false. Max docs and element
    // name are written as generation-time literals, while the alert texts are localized at
    // runtime.
    if(bIsMultiDoc) {
        assembler.emitln("((PegaAPI)tools).getUIEngine().getDCInstance().registerActionsForMultiDocPortals(false,false);");
        assembler.emitln("dcMetadata.put(\"" + UIComponentConstants.MAXDOCS.getNormalizedName() + "\",\"" + pg_thisSection.getStringIfPresent("pyMaxDocs") +"\");");
        assembler.emitln("dcMetadata.put(\"" + UIComponentConstants.ELENAME.getNormalizedName() + "\",\"" + pg_thisSection.getString("pyElementName") +"\");");
        assembler.emitln("dcMetadata.put(\"" + UIComponentConstants.FVMAXTABSALERT.getNormalizedName() + "\",tools.getLocalizedTextForString(\"pyMessageLabel\", \"MaximumTabsAlert\"));");
        assembler.emitln("dcMetadata.put(\"" + UIComponentConstants.FVWOOPENCAPTION.getNormalizedName() + "\",tools.getLocalizedTextForString(\"pyCaption\",\"Work Item Already Open\"));");
        assembler.emitln("dcMetadata.put(\"" + UIComponentConstants.FVWOOPENLABEL.getNormalizedName() + "\",tools.getLocalizedTextForString(\"pxRequestor.pyMessageLabel\", \"Work Object Already Open\"));");
        assembler.emitln("dcMetadata.put(\"" + UIComponentConstants.FVAPP.getNormalizedName() + "\",tools.getLocalizedTextForString(\"pxRequestor.pyCaption\", \"Application\"));");
        assembler.emitln("dcMetadata.put(\"" + UIComponentConstants.FVISOPEN.getNormalizedName() + "\",tools.getLocalizedTextForString(\"pxRequestor.pyMessageLabel\", \"is already open\"));");
        assembler.emitln("dcMetadata.put(\"" + UIComponentConstants.FVUNSAVEDCHANGES.getNormalizedName() + "\",tools.getLocalizedTextForString(\"pxRequestor.pyMessageLabel\", \"Would you like to reopen the item and lose any unsaved changes\"));");
        assembler.emitln("dcMetadata.put(\"" + UIComponentConstants.FVRECENTDIRTY.getNormalizedName() + "\",tools.getLocalizedTextForString(\"pxRequestor.pyMessageLabel\", \"RecentItemDirty\"));");
        assembler.emitln("dcMetadata.put(\"" + UIComponentConstants.FVRECENTSDIRTY.getNormalizedName() + "\",tools.getLocalizedTextForString(\"pxRequestor.pyMessageLabel\", \"RecentItemsDirty\"));");
    }
    // For multi-document or SPA containers, the emitted code copies the portal's pyUIElements JSON
    // into the metadata when the portal display page exists. It also moves pyCustomTabHeaders into
    // the metadata and removes that page, so the headers are used by only one render.
    if(bIsMultiDoc || "true".equals(isDCSPA)) {
        assembler.emitln("String portalName = tools.findPage(\"pxThread\").getString(\"pxPortal\");");
        assembler.emitln("ClipboardPage cpPrevPyDisplay= null;");
        assembler.emitln("ClipboardPage pg_dec_PyDisplay = tools.findPage(\"Declare_pyDisplay\");");
        assembler.emitln("ClipboardProperty cp_PrevPyDisplay = pg_dec_PyDisplay.getIfPresent(\"pyDisplay\");");
        assembler.emitln("if(cp_PrevPyDisplay != null){").increaseIndent();
        assembler.emitln("cpPrevPyDisplay = cp_PrevPyDisplay.getPageValue(portalName);");
        assembler.decreaseIndent().emitln("}");
        assembler.emitln("if(cpPrevPyDisplay !=null){").increaseIndent();
        assembler.emit("dcMetadata.put(\"" + UIComponentConstants.DOCSJSON.getNormalizedName() + "\",cpPrevPyDisplay.getJSON(\"pyUIElements\",true));");
        assembler.decreaseIndent().emitln("}");
        assembler.emitln("ClipboardPage pg_customTabHeaders = tools.findPage(\"pyCustomTabHeaders\");");
        assembler.emitln("if(pg_customTabHeaders !=null){").increaseIndent();
        assembler.emit("String headerJsonObj= pg_customTabHeaders.getJSON(true);");
        assembler.emit("pg_customTabHeaders.removeFromClipboard();");
        assembler.emit("dcMetadata.put(\"headerJsonObj\",headerJsonObj);");
        assembler.decreaseIndent().emitln("}");
    }
    // The static harness is registered from values read back out of dcMetadata, so this block has
    // to come after the puts for stream name, stream class and data transform.
    if(!isIFrameLess && isHarnessInclude) {
        assembler.emitln("dcMetadata.put(\"" + UIComponentConstants.FVLOADING.getNormalizedName() + "\",tools.getLocalizedTextForString(\"pyCaption\", \"Loading\"));");
        // The surrounding braces keep these three local names in their own scope, so they cannot
        // clash with other emitted locals.
        assembler.emitln("{ String strHarnessName = dcMetadata.getString(com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants.PYSTREAMNAME.getNormalizedName());");
        assembler.emitln(" String strHarnessClass = dcMetadata.getString(com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants.STREAMCLASS.getNormalizedName());");
        assembler.emitln(" String strDTName = dcMetadata.getString(com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants.DT.getNormalizedName());");
        assembler.emitln("((PegaAPI)tools).getUIEngine().getDCInstance().registerStaticHarness(strHarnessName,strHarnessClass,strDTName);}");
    }
    // The runtime switch between the templated component and the HTML helper call is decided here,
    // and the closing code further down follows the same switch.
    assembler.emitln("boolean isTemplatingEnabled = pzAuto.getUIComponentRuntime().isTemplatingUIEnabled();");
    assembler.emitln("IUIComponent dcComponent = null;");
    assembler.emitln("if (isTemplatingEnabled) {");
    assembler.increaseIndent().emitln("dcComponent = pzAuto.getUIComponent();");
    assembler.emitln("if (!pzAuto.hasStaticContentJSOptimization()) {");
    assembler.emitln("dcComponent.addDependentScripts(\"pzpega_ui_template_dynamiccontainer.js\");");
    assembler.decreaseIndent().emitln("}");
    // Script fragments are only added outside design mode and without static content optimization.
    // The composite gadget script is always added; the frameless or framed container script is
    // added according to the generation-time mode.
    assembler.emitln("if(!(\"true\").equals(tools.findPage(\"pxRequestor\").getStringIfPresent(\"pyPegaDesignMode\"))) {").increaseIndent();
    if(isIFrameLess) {
        assembler.increaseIndent().emitln("if (!pzAuto.hasStaticContentJSOptimization() ) {");
        assembler.increaseIndent().emitln("dcComponent.addAdditionalFragment(\"pzFrameLessDCScripts\",\"pzDynamicContainerScriptFrameLess\");");
        assembler.decreaseIndent().emitln("}");
    }
    assembler.emitln("if (!pzAuto.hasStaticContentJSOptimization()) {");
    assembler.increaseIndent().emitln("dcComponent.addAdditionalFragment(\"pzPegaCompositeGadgetScripts\",\"PegaCompositeGadgetInclude\");");
    assembler.decreaseIndent().emitln("}");
    if(!isIFrameLess) {
        assembler.emitln("if (!pzAuto.hasStaticContentJSOptimization()) {");
        assembler.emitln("dcComponent.addAdditionalFragment(\"pzFramedDcScripts\",\"pzDynamicContainerScript\");");
        assembler.decreaseIndent().emitln("}");
    }
    assembler.emitln("}");
    assembler.emitln("dcComponent.beginComponent(\"pxDynamicContainer\", dcMetadata);");
    // Closes the templating branch. In the fallback branch, the HTML helper receives the metadata
    // together with Part START.
    assembler.decreaseIndent().emitln("} else {").increaseIndent();
    assembler.emitln("dcParamsMap = new java.util.HashMap();");
    assembler.emitln("dcParamsMap.put(\"Metadata\",dcMetadata);");
    assembler.emitln("dcParamsMap.put(\"Part\",\"START\");");
    assembler.emitASraw("pega_uiengine_harness.pzGetDynamicContainerHTML(dcParamsMap)");
    assembler.decreaseIndent().emitln("}");
    // Work area content is skipped when the container instance reports that it should be skipped
    // in SPA mode.
    assembler.emitln("boolean skipWorkAreaContent = ((PegaAPI)tools).getUIEngine().getDCInstance().shouldSkipWorkAreaInDCSPA();");
    assembler.emitln("if (!skipWorkAreaContent) {");
    // A frameless harness include renders the harness inline. A framed harness include emits
    // nothing here. A section is included through the body generator.
    if(isHarnessInclude) {
        if(isIFrameLess) {
            // portalLaunch is saved and set to false before rendering, then restored at the end,
            // so the nested stream does not see a portal launch.
            assembler.increaseIndent().emitln("String portalLaunch = tools.getParamValue(\"portalLaunch\");");
            assembler.emitln("tools.putParamValue(\"portalLaunch\",\"false\");");
            assembler.emitln("StringMap portalKeys = new HashStringMap();");
            assembler.emitln("ClipboardPage pg_newPrimaryPage = null; ");
            // The emitted test compares "" to a literal fixed at generation time, so in practice
            // the section page name chosen during generation decides the branch; the same applies
            // to the data transform test below.
            assembler.emitln("if(!\"\".equals(\""+ strSectionPage +"\")){");
            assembler.increaseIndent().emitln("pg_newPrimaryPage = tools.findPage(\""+ strSectionPage +"\", true);");
            assembler.decreaseIndent().emitln("}");
            assembler.emitln("if(!\"\".equals(\""+ dataTrsfm +"\")){");
            assembler.increaseIndent().emitln("if(pg_newPrimaryPage == null){");
            // When there is no section page, the transform falls back to the step page, so it
            // always has a target page.
            assembler.increaseIndent().emitln("pg_newPrimaryPage = tools.getStepPage();");
            assembler.decreaseIndent().emitln("}");
            assembler.emitln("tools.applyModel(pg_newPrimaryPage, new ParameterPage(),\"" + dataTrsfm + "\");");
            assembler.decreaseIndent().emitln("}");
            assembler.emitln("portalKeys.putString(\"pxObjClass\",\"Rule-HTML-Harness\");");
            assembler.emitln("portalKeys.putString(\"pyStreamName\",\"" + sectonBodyInclude + "\");");
            // These three flags are set to true only around the getStream call and cleared to ""
            // afterwards, which limits their effect to the nested harness stream.
            assembler.emitln("tools.putParamValue(\"skipPortalChrome\",\"true\");");
            assembler.emitln("tools.putParamValue(\"skipDCDataModelUpdation\",\"true\");");
            assembler.emitln("tools.putParamValue(\"skipResetQueryStringRegistration\",\"true\");");
            assembler.emitln("tools.appendString(tools.getStream(portalKeys,pg_newPrimaryPage));");
            assembler.emitln("tools.putParamValue(\"skipPortalChrome\",\"\");");
            assembler.emitln("tools.putParamValue(\"skipDCDataModelUpdation\",\"\");");
            assembler.emitln("tools.putParamValue(\"skipResetQueryStringRegistration\",\"\");");
            assembler.emitln("tools.putParamValue(\"portalLaunch\",portalLaunch); ");		}
    }
    else {
        // The parameter is set during generation so that the nested body generator can see it, and
        // it is cleared right after that generator returns.
        tools.putParamValue("sectionIncludeInDC","true");
        assembler.increaseIndent();
        pzIncludeSectionBodyContent(pg_thisSectionBody, isReadOnly, sectionProps, pyGenJava);
        tools.putParamValue("sectionIncludeInDC","");
    }

    // Closes the skipWorkAreaContent block that was opened before the harness or section content.
    assembler.decreaseIndent().emitln("}");
    // The closing mirrors the opening. A component gets endComponent. Otherwise, the helper is
    // called again with Part END, after which the map and metadata are set to null.
    assembler.emitln("if(dcComponent!=null) {").increaseIndent();
    assembler.emitln("dcComponent.endComponent();");
    assembler.decreaseIndent().emitln("} else {").increaseIndent();
    assembler.emitln("if(dcParamsMap!=null) {").increaseIndent();
    assembler.emitln("dcParamsMap.put(\"Part\",\"END\");");
    assembler.emitASraw("pega_uiengine_harness.pzGetDynamicContainerHTML(dcParamsMap)");
    assembler.emitln("dcMetadata = null;");
    assembler.emitln("dcParamsMap = null;");
    assembler.decreaseIndent().emitln("}");
    // In the non-templated path, scripts are emitted as include references instead of being added
    // as fragments, and again only outside design mode.
    assembler.emitln("if(!(\"true\").equals(tools.findPage(\"pxRequestor\").getStringIfPresent(\"pyPegaDesignMode\"))) {");
    if(isIFrameLess) {
        // The frameless script reference is skipped when running offline.
        assembler.emitln("if(!pzAuto.isOffline()){ ").increaseIndent();
        assembler.emitln("pzAuto.emitIncludeStreamReference(\"pzDynamicContainerScriptFrameLess\", null, \"null\",\"Rule-HTML-Fragment\",null);");
        assembler.decreaseIndent().emitln("}");
    }
    // The doOnlyOnce key keeps the composite gadget and framed container script references to one
    // emission per key.
    assembler.emitln("if (pzAuto.doOnlyOnce(\"pxWorkAreaTabsContainer\")) {").increaseIndent();
    assembler.emitln("pzAuto.emitIncludeStreamReference(\"PegaCompositeGadgetInclude\",null,\"null\", \"Rule-HTML-Fragment\",null ); ");
    if(!isIFrameLess) {
        assembler.emitln("pzAuto.emitIncludeStreamReference(\"pzDynamicContainerScript\", null, \"null\",\"Rule-HTML-Fragment\",null);");
    }
    assembler.decreaseIndent().emitln("}");
    assembler.decreaseIndent().emitln("}");
    assembler.decreaseIndent().emitln("}");
  }




  /**
   * getRuleSetForUnqualifiedVersion reads indexes 4 and 2 of this array.
   */
  private static final String[] pzMetadataString = {"pzGenerateDynamicContainer","RULE-UTILITY-FUNCTION HARNESS PZGENERATEDYNAMICCONTAINER--(CLIBFE6765C56269549A2FABEAB6C2F5146 #20191018T201632.767 GMT","08-04-01","20191018T201632.767 GMT","Pega-UIEngine","Final"};
  /**
   * Returns the shared static array itself, so a caller that writes into it changes it for every
   * later caller.
   */
  public final String[] pzGetMetaData() {
    return pzMetadataString;
  }

  /**
   * Builds a new two-element array on each call, holding index 4 followed by index 2.
   */
  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[]{pzMetadataString[4],pzMetadataString[2]};
  }

  /**
   * Slot 0 holds the linked call site. On the first call it is linked through the bootstrap
   * handle, and a LinkageError is kept as well, so later calls rethrow the same error instead of
   * linking again. invokeExact needs the exact (ClipboardPage,String)String type, which site
   * checks against inspectorMetaDataType.
   */
  private static String generateInspectorMetaData(ClipboardPage arg1, String arg2) {
	Linkage linked = Linkage.cells.get(0);
    if(linked == null) {
		try {
			// Arguments to site are the bootstrap handle, lookup, name, expected type and two
			// strings; site checks index 2 of that array, the type, against the linked target.
			linked = Linkage.keep(0, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "pzGenerateUIInspectorMetaData", inspectorMetaDataType(), "pega_uiengine_harness", "pzGenerateUIInspectorMetaData--(ClipboardPage,String)"), null);
		} catch (LinkageError error) {
			linked = Linkage.keep(0, null, error);
		}
	}
    try {
        // The String cast and the two argument types match the checked type exactly, as
        // invokeExact requires.
        return (String)((CallSite)linked.get()).getTarget().invokeExact(arg1, arg2);
    } catch (Throwable error) {
        // Rethrows whatever the target threw, checked exceptions included, without wrapping it.
        throw Linkage.pass(error);
    }
  }

  /**
   * Slot 1 caches the bootstrap handle found by findStatic. Reflective failures are converted by
   * failure into a LinkageError and cached, so they are rethrown on every later call.
   */
  private static MethodHandle linkFunctionHandle() {
	Linkage linked = Linkage.cells.get(1);
    if(linked == null) {
		try {
			linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
		} catch (ReflectiveOperationException error) {
			linked = Linkage.keep(1, null, Linkage.failure(error));
		} catch (LinkageError error) {
			linked = Linkage.keep(1, null, error);
		}
	}
	return (MethodHandle) linked.get();
  }

  private static MethodType linkFunctionType() {
    return MethodType.methodType(CallSite.class, new Class<?>[] {
      MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class 
    });
  }

  private static MethodType inspectorMetaDataType() {
    return MethodType.methodType(String.class, new Class<?>[] {
      ClipboardPage.class, String.class 
    });
  }

  /**
   * Immutable result holder containing either a value or an error. Cell 0 holds the call site and
   * cell 1 holds the bootstrap handle.
   */
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(2);
    final Object value;
    final LinkageError error;

    private Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * The first writer wins. If two threads link at the same time, both build a Linkage, only the
     * first one is stored, and both return the stored one.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * Rethrows the stored error on every call, so a failed link keeps failing the same way.
     */
    Object get() {
      if(error != null)
        throw error;
      return value;
    }

    /**
     * Invokes the bootstrap and accepts the result only if it is a CallSite whose target type
     * equals arguments[2]. Errors pass through unchanged; any other throwable is wrapped in
     * BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if(!(made instanceof CallSite))
          throw new ClassCastException();
        if(!(((CallSite) made).getTarget().type().equals(arguments[2])))
          throw new WrongMethodTypeException();
        return made;
      } catch(Error error) {
        throw error;
      } catch(Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Requires a bootstrap with at least two parameters and Lookup first. The result is passed
     * through the identity handle of the class in arguments[2], which converts it to that type.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch(Error error) {
        throw error;
      } catch(Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Maps a reflective exception to the matching LinkageError subclass and keeps the cause. For
     * example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is
     * that exception.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if(thrown.getCause() instanceof LinkageError)
        return (LinkageError) thrown.getCause();
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if(thrown instanceof IllegalAccessException)
        error = new IllegalAccessError(thrown.getMessage());
      if(thrown instanceof NoSuchMethodException)
        error = new NoSuchMethodError(thrown.getMessage());
      if(thrown instanceof NoSuchFieldException)
        error = new NoSuchFieldError(thrown.getMessage());
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * The cast to T is erased, so the original throwable propagates unchanged without being
     * declared. The RuntimeException return type lets callers write throw pass(e), though the
     * method never returns normally.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
