/*
 * Renders a section that writes the current page's messages as an HTML unordered list, preceded by
 * an optional inspect-rule icon. execute sets up the servlet page context and pushes the section
 * onto the runtime context tree. It then swaps in this section's rule key, base class, property
 * definitions and stream properties, runs errorListStream, and restores the saved values in
 * finally blocks. errorListStream saves reference values, then calls includeShowMe, which swaps
 * the context again for the fragment and runs showMeStream, and then walks the message map.
 * Assembly parameters are built into a static map shared by every instance, and the
 * customization-right check is bound lazily through method handles cached in the nested Linkage
 * cells.
 */
package com.belvarex.generated.html_section;

import com.lanritec.belvarex.jsptags.ReferenceTag;
import com.lanritec.belvarex.jsptags.WhenTag;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.priv.context.PegaThread;
import com.lanritec.belvarex.priv.generator.AssemblyParameters;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.runtime.jsp.JSPTagHandlerPool;
import com.lanritec.belvarex.priv.runtime.jsp.StreamBuilderSection;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IControlRuntimeUtilities;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.StreamBuilder;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.belvarex.pub.runtime.WebAllowable;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.servlet.jsp.PageContext;

public class ra_stream_errorlist_00646ef633d4bff1ce30f790008e2b64 extends StreamBuilderSection 
    implements StreamBuilder, FUASupport , FUAReusable , WebAllowable

{
    private static final LogHelper oLog = new LogHelper("Rule_HTML_Section.ErrorList.PegaAccel_Management_HotfixManager_Installer.Stream");
    //**************Code Start(Fields)********************
    private static Map<String,String[]> oCellRuntimeParamsMap = new HashMap<String,String[]>();
    /**
     * Both input maps are passed to getAssemblyParamsMap and set to null once it returns a
     * non-empty map, so they are read only until the first successful build.
     */
    private static Map<String,String> oControlPathsMap = new HashMap<String,String>();
    //**************Code End******************************
    //**************GUAR: GenerateUniqueAssemblyRuleInfo********************
    private static Map<String,AssemblyParameters> oAssemblyParamsMap = null;
    /**
     * Same value as the final argument of this section's own entry in oDependentRuleInfos.
     */
    private static final int pzChecksum = -860615187;
    //**************GUAR_KEY: RULE-HTML-SECTION @BASECLASS ERRORLIST #20190124T062857.611 GMT
    private static boolean pz_isValidAssembly = true;
    /**
     * Captured from the requestor only while still null, so it keeps the stream properties seen on
     * the first run of this instance; a null source becomes an empty map.
     */
    private Map mParentStreamProperties = null;
    protected String pz_CurrentRuleKey;
    private IControlRuntimeUtilities controlRuntimeUtilities = null;
    /**
     * tools is read only after cleanForReuse has run with the given context; filling the assembly
     * map here means a failed build is already recorded in pz_isValidAssembly before execute is
     * called.
     */
    public ra_stream_errorlist_00646ef633d4bff1ce30f790008e2b64(PegaAPI aContext)
    {
        super();
        this.cleanForReuse(aContext);
        controlRuntimeUtilities = tools.getControlUtilities();
        initAssemblyParameters(tools);
    }
    
    /**
     * Returns a new HashMap holding the shared map's entries, so callers can add or remove keys
     * without touching the static map.
     */
    public static Map<String,AssemblyParameters> getAssemblyParametersMap (StreamBuilderToolKit tools)
    {
        initAssemblyParameters(tools);
        Map<String,AssemblyParameters> clone = new HashMap<String,AssemblyParameters>();
        clone.putAll(oAssemblyParamsMap);
        return clone;
    }
    /**
     * Builds the shared map only while it is null or empty. For example, if the first call yields
     * an empty map, the input maps are kept and the next call retries; once a non-empty map is
     * stored, later calls do nothing.
     */
    public static void initAssemblyParameters(StreamBuilderToolKit tools)
    {
        try{
            if(oAssemblyParamsMap == null || oAssemblyParamsMap.isEmpty())
            {
                //**************Code Start(getAssemblyParameters)********************
    oAssemblyParamsMap = tools.getControlUtilities().getAssemblyParamsMap(oControlPathsMap, tools, oCellRuntimeParamsMap, pxUniqueStreamHash);
    if(oAssemblyParamsMap!=null && !oAssemblyParamsMap.isEmpty())
    {
        oControlPathsMap = null;
        oCellRuntimeParamsMap = null;
    }
    //**************Code End******************************
            }
        }catch(IllegalStateException e)
        {
            // Only IllegalStateException is turned into the invalid-assembly flag; any other
            // exception propagates to the caller.
            pz_isValidAssembly = false;
        }
                               

    }
    //**************GUAR_END
    //**************GUAR: IsWebAllowable********************
    public boolean isAllowedInWeb()
    {
        //**************GUAR_RETURN_KEY: RULE-HTML-SECTION @BASECLASS ERRORLIST
        return true;
        //**************GUAR_END
    }
    //**************GUAR_END
    
    //**************GUAR: GenerateSerialVersionID********************
    private static String pxUniqueStreamHash ="1d4c696ded87bb271d172883b616e35bb9fe0185";
    //**************GUAR_END
    private boolean pxIsNonTemplateStream = false;
    /**
     * The value '\0' marks that no templating status has been captured yet for the current run.
     */
    private char previousTemplatingStatus = '\0';
    
    /**
     * The outer try/finally always finishes the stream and releases the page context and request,
     * while the inner one restores the rule key, base class, property definitions and templating
     * state even when rendering fails.
     */
    public void execute()
    {
        if(!pz_isValidAssembly)
            throw new PRRuntimeException("Invalid Section Assembly " );
        // Resetting first makes the check before the templating-status save capture the status
        // current at this call rather than one from an earlier run.
        previousTemplatingStatus='\0';
        pzAuto.beginStream(pega);
        initRequiredPages();
        // The page context obtained here is released in the outer finally block, including when
        // the section is skipped.
        pageContext = pega.getJSPFactory().getPageContext(mHttpServlet, request, mStreamResponse, null, true, 0, true);
        application = pageContext.getServletContext();
        out=pageContext.getOut();
        session = pageContext.getSession();
        mStreamResponse.setContentType("text/html;charset=UTF-8");
        try{
            //**************GUAR: UINegotiationScope********************
            pxUniqueStreamHash="1d4c696ded87bb271d172883b616e35bb9fe0185";
            pzAuto.getUIComponentRuntime().getRuntimeContextTree().pushSection("ErrorList",pxUniqueStreamHash);
            pxIsNonTemplateStream = hasNonTemplateMethod();
            pzAuto.getUIComponentRuntime().getRuntimeContextTree().saveValue("pxUniqueStreamHash",  pxUniqueStreamHash);
            // When the runtime tree declines the section, the section pushed just above is popped
            // before returning; the outer finally still runs.
            if(!pzAuto.getUIComponentRuntime().getRuntimeContextTree().canProcessSection(pxIsNonTemplateStream, true, pxUniqueStreamHash+"_1",  false)){
              pzAuto.getUIComponentRuntime().getRuntimeContextTree().popSection();
              return;
            }
            if (previousTemplatingStatus == '\0') {previousTemplatingStatus = pzAuto.getUIComponentRuntime().getTemplatingUIStatus();}
            pzAuto.getUIComponentRuntime().getRuntimeContextTree().saveValue("pxIsNonTemplateStream",  String.valueOf(pxIsNonTemplateStream));
            // The field is overwritten with the component answer, and the same field later decides
            // whether endNonTemplateComponent runs, which keeps the begin and end calls paired.
            pxIsNonTemplateStream = hasNonTemplateComponent();
            if(pxIsNonTemplateStream) {pzAuto.getUIComponentRuntime().getRuntimeContextTree().beginNonTemplateComponent(pxUniqueStreamHash+"_1");};
            //**************GUAR_END


            //**************GUAR: StreamProperties********************
            String prevRuleKey = pz_CurrentRuleKey;
            // The previous key, base class and property definitions are each read before being
            // replaced so the inner finally can give them back to the enclosing stream.
            pz_CurrentRuleKey = "RULE-HTML-SECTION @BASECLASS ERRORLIST #20190124T062857.611 GMT";
            String prevClass = mStreamResponse.getJspBaseClass();
            mStreamResponse.setJspBaseClass("Rule-HTML-Section");
            Map prevPropDefs = mStreamResponse.getPropertyDefinitions();
            mStreamResponse.setPropertyDefinitions(oPropDefinitions);
            // On a reused instance this branch is skipped, so the parent properties from the first
            // run stay in place.
            if (mParentStreamProperties == null)
            {
                mParentStreamProperties = pega.getStreamProperties();
                if(mParentStreamProperties == null)
                    mParentStreamProperties = Collections.EMPTY_MAP;
            }
            pega.setStreamProperties(oStreamProperties);

            try
            {
                // The body runs only when the prolog returns true and pzDispatchToInvokedMethod
                // returns false.
                if (pega.streamProlog(oTraceInfo) && !pzDispatchToInvokedMethod())
                {
                    errorListStream();
                }
            }
            catch (Throwable thr)
            {
                // The component is aborted before logging so its partial state is discarded, then
                // the throwable is wrapped with the section message and rethrown to the outer
                // catch.
                pzSection.abortComponent();
                oLog.error(pzAuto.getException().getSectionMsg(), (Throwable) thr);
                throw new PRRuntimeException(pzAuto.getException().getSectionMsg() + " : " + thr.getMessage(), thr);
            }
            finally
            {
                mStreamResponse.setPropertyDefinitions(prevPropDefs);
                mStreamResponse.setJspBaseClass(prevClass);
                pz_CurrentRuleKey = prevRuleKey;

                // Passes false here, while the fragment epilog in includeShowMe passes true.
                pega.streamEpilog(oTraceInfo, false);

                //**************GUAR: UINegotiationScopeEnd********************
                if(pxIsNonTemplateStream) {pzAuto.getUIComponentRuntime().getRuntimeContextTree().endNonTemplateComponent();};
                // Pairs with the pushSection made at the start of the UI negotiation scope.
                pzAuto.getUIComponentRuntime().getRuntimeContextTree().popSection();
                pzAuto.getUIComponentRuntime().resetTemplatingUIStatus(previousTemplatingStatus);
            }
            //**************GUAR_END
            
        }
        catch(Throwable ex)
        {
            // Receives anything thrown in the outer try, including the PRRuntimeException wrapped
            // by the inner catch.
            handleError(ex);
        }
        finally
        {
            // Runs on every path, including the early return when canProcessSection refuses the
            // section.
            pzAuto.finishStream();
            if (pega.getJSPFactory() != null)
                pega.getJSPFactory().releasePageContext(pageContext);
            pega.returnHTTPServletRequest(request);
        }
        
        //**************GUAR_END
      
    }
    //**************GUAR: FUA********************
    public void fuaInit() {
    }
    
    public void fuaDestroy() {
    }
    
    /**
     * The activity name appears twice, matching its two entries in oDependentRuleInfos that differ
     * in applies-to class and rule set version.
     */
    private static final String[] oDependencies = new String[] {
        "Rule-Obj-Activity:PZASSEMBLEPREPROCESS",
        "Rule-Obj-Activity:PZASSEMBLEPREPROCESS",
        "Rule-HTML-Fragment:SHOWME-HARNESSINSERT",
        "Rule-HTML-Section:ERRORLIST"
    };
    public String[] getUsedRules()
    {
        return oDependencies;
    }

    /**
     * One entry per dependency: the two activity variants, the show-me fragment and this section
     * itself.
     */
    private static final DependentRuleInfo[] oDependentRuleInfos = new DependentRuleInfo[] {
    new DependentRuleInfo("PZASSEMBLEPREPROCESS", "Rule-Obj-Activity", "RULE-", true, "Rule-HTML-Fragment", "Pega-RulesEngine", "08-01-01", "RULE-OBJ-ACTIVITY RULE- PZASSEMBLEPREPROCESS #20180713T132655.315 GMT", "!PZASSEMBLEPREPROCESS", true, false, "ABSOLUTE_IS_NOT_PRIMARY", 1),
    new DependentRuleInfo("PZASSEMBLEPREPROCESS", "Rule-Obj-Activity", "RULE-HTML-SECTION", true, "Rule-HTML-Section", "Pega-UIEngine", "08-03-01", "RULE-OBJ-ACTIVITY RULE-HTML-SECTION PZASSEMBLEPREPROCESS #20190207T102426.651 GMT", "!PZASSEMBLEPREPROCESS", true, false, "ABSOLUTE_IS_NOT_PRIMARY", 1),
    new DependentRuleInfo("SHOWME-HARNESSINSERT", "Rule-HTML-Fragment", "", false, "", "Pega-ProCom", "08-01-01", "RULE-HTML-FRAGMENT SHOWME-HARNESSINSERT #20180713T131957.315 GMT", "SHOWME-HARNESSINSERT", true, false, "ABSOLUTE_CLASSLESS", -1398521092),
    new DependentRuleInfo("ERRORLIST", "Rule-HTML-Section", "@BASECLASS", false, "", "Pega-UIEngine", "08-03-01", "RULE-HTML-SECTION @BASECLASS ERRORLIST #20190124T062857.611 GMT", "!ERRORLIST", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -860615187)
    };


                
    
    public DependentRuleInfo[] getDependentRuleInfos()
    {
    	return oDependentRuleInfos;
    }
                                                                        

    
    /**
     * Fixed value returned without using any instance state.
     */
    public static String getFUAContentHash()
    {
        return "bdd9c2c026e8be644e15d62f6c238a41";
    }
    
    public String getDefinitionAppliesToClass()
    {
        return "@baseclass";
    }
    public String getAspect()
    {
        return "Stream";
    }
    
    /**
     * Passed with mode 2 to implementShowMe after the fragment has been streamed.
     */
    private static final String[] showMeParams = new String[]
    {
    "",
    "",
    "",
    "",
    "",
    "",
    "04-02",
    "",
    "Rule-HTML-Fragment",
    "Final",
    "",
    "Pega-ProCom",
    "08-01-01",
    "",
    "ShowMe-HarnessInsert",
    "",
    "RULE-HTML-FRAGMENT SHOWME-HARNESSINSERT #20180713T131957.315 GMT",
    };
    
    /**
     * Borrows a ReferenceTag from the shared pool and runs its start and end tags. An end result
     * of 5, the JSP SKIP_PAGE code, returns true so the caller stops writing; only on the false
     * path is the tag handed back to the pool.
     */
    private boolean renderReference(PageContext aPageContext, String aName, String aMode)
            throws Throwable
    {
        ReferenceTag referenceTag = (ReferenceTag)JSPTagHandlerPool.getInstance().get(com.lanritec.belvarex.jsptags.ReferenceTag.class);
        referenceTag.setPageContext(pageContext);
        referenceTag.setParent(mParentTag);
        referenceTag.setName(aName);
        referenceTag.setMode(aMode);

        referenceTag.doStartTag();

        if (referenceTag.doEndTag() == 5)
            return true;
        JSPTagHandlerPool.getInstance().reuse(referenceTag);
        return false;
    }
    
    /**
     * Writes the inspect icon only when all three nested checks pass: preview mode or
     * enabled-and-unblocked show-me, then a method status other than Internal, then customization
     * right. For example, with methodStatus Internal outside preview mode, only whitespace is
     * written. Any reference that signals skip-page ends the method at once.
     */
    private void showMeStream()
        throws Throwable {
    tools.appendString("\n");
if(pega.isPreviewMode()||(((PegaRequestor)tools.getRequestor()).isShowMeInsertEnabled() && !((PegaThread)tools.getThread()).isShowMeInsertBlocked())){
tools.appendString("\n    \n    ");
if(pega.isPreviewMode()||(!areValsEqual("Internal" ,tools.getSaveValue("methodStatus")))){
tools.appendString("\n        \n        ");
if(pega.isPreviewMode()||(haveCustomizationRight(tools.getSaveValue("insHandle"),tools))){
tools.appendString("\n            \n            <span class=\"iconInspectRule\" onclick=\"javascript:openRuleRecord( '");
if (renderReference(pageContext, "$save(insHandle)", "NORMAL")) return;
tools.appendString("','");
if (renderReference(pageContext, "$save(objClass)", "NORMAL")) return;
tools.appendString("')\" title=\"Open ");
if (renderReference(pageContext, "$save(key)", "NORMAL")) return;
tools.appendString("\"></span>\n        ");
}
tools.appendString("\n    ");
}
tools.appendString("\n");
}
tools.appendString("\n");
}

    /**
     * Null, so the fragment streams with no property definitions set on the response.
     */
    private static final Map oShowMePropDefinitions = null;

    private static final Map oShowMeStreamProperties = new HashMap();
    /**
     * Also null, so this section likewise streams with no property definitions.
     */
    private static final Map oPropDefinitions = null;

    private static final Map oStreamProperties = new HashMap();
    private static final RuleTraceInfo oTraceInfo = new RuleTraceInfo("RULE-HTML-SECTION @BASECLASS ERRORLIST #20190124T062857.611 GMT", "@baseclass ErrorList", "Pega-UIEngine", "08-03-01", "20190124T062857.611 GMT");
    
    private static final RuleTraceInfo oShowMeTraceInfo = new RuleTraceInfo("RULE-HTML-FRAGMENT SHOWME-HARNESSINSERT #20180713T131957.315 GMT", "ShowMe-HarnessInsert", "Pega-ProCom", "08-01-01", "20180713T131957.315 GMT");
    
    /**
     * Both maps get the same keys; they differ in class name, instance key, object class, rule
     * set, stream name and rule set version.
     */
    static
    {
        oShowMeStreamProperties.put("pyRuleAvailable", "Final");
        oShowMeStreamProperties.put("pyCircumstanceDateProp", "");
        oShowMeStreamProperties.put("pyCircumstanceVal", "");
        oShowMeStreamProperties.put("pyMethodStatus", "");
        oShowMeStreamProperties.put("pyClassName", "");
        oShowMeStreamProperties.put("pyCircumstanceProp", "");
        oShowMeStreamProperties.put("pzInsKey", "RULE-HTML-FRAGMENT SHOWME-HARNESSINSERT #20180713T131957.315 GMT");
        oShowMeStreamProperties.put("pxObjClass", "Rule-HTML-Fragment");
        oShowMeStreamProperties.put("pyCircumstanceDate", "");
        oShowMeStreamProperties.put("pyRuleEnds", "");
        oShowMeStreamProperties.put("pyRuleStarts", "");
        oShowMeStreamProperties.put("pyJavaGenerateAPIVersion", "04-02");
        oShowMeStreamProperties.put("pyXMLType", "");
        oShowMeStreamProperties.put("pyRuleSet", "Pega-ProCom");
        oShowMeStreamProperties.put("pyCorrType", "");
        oShowMeStreamProperties.put("pyStreamName", "ShowMe-HarnessInsert");
        oShowMeStreamProperties.put("pyRuleSetVersion", "08-01-01");

        oStreamProperties.put("pyRuleAvailable", "Final");
        oStreamProperties.put("pyCircumstanceDateProp", "");
        oStreamProperties.put("pyCircumstanceVal", "");
        oStreamProperties.put("pyMethodStatus", "");
        oStreamProperties.put("pyClassName", "@baseclass");
        oStreamProperties.put("pyCircumstanceProp", "");
        oStreamProperties.put("pzInsKey", "RULE-HTML-SECTION @BASECLASS ERRORLIST #20190124T062857.611 GMT");
        oStreamProperties.put("pxObjClass", "Rule-HTML-Section");
        oStreamProperties.put("pyCircumstanceDate", "");
        oStreamProperties.put("pyRuleEnds", "");
        oStreamProperties.put("pyRuleStarts", "");
        oStreamProperties.put("pyJavaGenerateAPIVersion", "04-02");
        oStreamProperties.put("pyXMLType", "");
        oStreamProperties.put("pyRuleSet", "Pega-UIEngine");
        oStreamProperties.put("pyCorrType", "");
        oStreamProperties.put("pyStreamName", "ErrorList");
        oStreamProperties.put("pyRuleSetVersion", "08-03-01");
    }

    /**
     * The properties current on entry, which are this section's map set by execute, are saved
     * first and restored in the outer finally only after implementShowMe has run.
     */
    private void includeShowMe()
    {
        Map streamProperties = pega.getStreamProperties();
        try {
            String prevRuleKey = pz_CurrentRuleKey;
            pz_CurrentRuleKey = "RULE-HTML-FRAGMENT SHOWME-HARNESSINSERT #20180713T131957.315 GMT";

            String prevClass = mStreamResponse.getJspBaseClass();
            mStreamResponse.setJspBaseClass("Rule-HTML-Fragment");

            Map prevPropDefs = mStreamResponse.getPropertyDefinitions();
            mStreamResponse.setPropertyDefinitions(oShowMePropDefinitions);

            // execute has normally set this field already, so this branch fills it only when
            // includeShowMe runs first on an instance.
            if (mParentStreamProperties == null)
            {
                mParentStreamProperties = pega.getStreamProperties();
                if(mParentStreamProperties == null)
                    mParentStreamProperties = Collections.EMPTY_MAP;
            }
            pega.setStreamProperties(oShowMeStreamProperties);

            try
            {
                if (pega.streamProlog(oShowMeTraceInfo) && !pzDispatchToInvokedMethod())
                {
                    showMeStream();
                }
            }
            catch (Throwable thr)
            {
                oLog.error(pzAuto.getException().getSectionMsg(), (Throwable) thr);
                throw new PRRuntimeException(pzAuto.getException().getSectionMsg() + " : " + thr.getMessage(), thr);
            }
            finally
            {
                mStreamResponse.setPropertyDefinitions(prevPropDefs);
                mStreamResponse.setJspBaseClass(prevClass);
                pz_CurrentRuleKey = prevRuleKey;
                // Passes true here, unlike the false passed by execute's epilog.
                pega.streamEpilog(oShowMeTraceInfo, true);

            }
            // Still runs with the fragment's stream properties active; they are swapped back only
            // in the outer finally.
            pzAuto.implementShowMe(2, showMeParams);
        }
        finally
        {
            pega.setStreamProperties(streamProperties);
        }

    }
    //**************GUAR_Code(Section Methods)********************
    private void errorListStream()
        throws Throwable {
    // These save references must exist before includeShowMe, because showMeStream reads insHandle
    // and methodStatus through getSaveValue and renders insHandle, objClass and key as references.
    pzAuto.putSaveRef("insHandle","$stream-handle",0);
tools.appendString(" ");
pzAuto.putSaveRef("key","$stream-definition(pxObjClass)=$stream-definition(pyClassName).$stream-definition(pyStreamName)",0);
tools.appendString(" ");
pzAuto.putSaveRef("methodStatus","$stream-definition(pyMethodStatus)",0);
tools.appendString(" ");
pzAuto.putSaveRef("objClass","$stream-definition(pxObjClass)",0);
tools.appendString(" ");
includeShowMe();
tools.appendString(" ");
Map errorMap = null;
// Only the exact string "true" selects the top-level page; any other value, including null, uses
// the primary page.
if ("true".equals(tools.getParamValue("TopLevelPageErrors"))) {
	errorMap = tools.getPrimaryPage().getTopLevelPage().getMessagesMapByEntryHandle();
}
else { 
	errorMap = tools.getPrimaryPage().getMessagesMapByEntryHandle();
}
// A null map writes no list at all, while an empty map writes an empty ul element.
if (errorMap != null) {
	Iterator iterErrorMap = errorMap.keySet().iterator();
	// When the isAccessible condition holds, the list gets tabindex 0 so it can take keyboard
	// focus.
	if (WhenTag.evaluateWhen(pega, "isAccessible", null, false)) {
		tools.appendString("<ul class='pageErrorList layout-noheader-errors' tabindex='0'>");
	}else {
		tools.appendString("<ul class='pageErrorList layout-noheader-errors' >");
	}
	while (iterErrorMap.hasNext()) {
		String strKey = (String) iterErrorMap.next();
		String strValue = (String) errorMap.get(strKey);
		// A non-empty key is a property reference whose messages get an optional label; the empty
		// key holds page-level messages.
		if (!strKey.equals("")) {

			// case update messages are not listed
			if (!strKey.endsWith("$ppyCaseUpdateInfo$ppyNewMessage")) {
				
				tools.appendString("<li style='color:inherit'>");
				// The property may be absent, in which case its label is resolved from cp as
				// returned and then localized under pyMessageLabel.
				ClipboardProperty cp = tools.getIfPresent(strKey);
				String strPropertyLabel = tools.getLocalizedTextForString("pyMessageLabel", tools.getDictionary().fromDefinition(cp,"pyLabel"));
				
				String sHideMessageKey = tools.getParamValue("HideMessageKey");
				
				// The label prefix is written only for "false" or an empty string; "true" or a
				// null parameter value hides it. For example, with HideMessageKey empty, a message
				// on a property labeled Name becomes Name: followed by the filtered text.
				if ("false".equals(sHideMessageKey) || "".equals(sHideMessageKey)) {
					tools.appendString(strPropertyLabel + ": ");
				}							
				// The message text passes through crossScriptingFilter before being written into
				// the item.
				tools.appendString(StringUtils.crossScriptingFilter(strValue) +
						"</li>");
			}			
		} else {
			// page-level messages: one list item per non-blank line
			String[] errorMessages = strValue.split("\n");
			// For example, the value A, newline, a blank line, newline, B yields two items, A and
			// B, because blank lines are skipped after trimming.
			for (int i=0; i<errorMessages.length; i++) {
				if (!errorMessages[i].trim().equals(""))
				tools.appendString("<li style='color:inherit'>" + StringUtils.crossScriptingFilter(errorMessages[i]) + "</li>");
			}
		}
		
	}
	// Closes the list opened before the loop.
	tools.appendString("</ul>");
}
    }
    /**
     * Always true, so canProcessSection is always asked about a non-template stream.
     */
    private boolean hasNonTemplateMethod() {
    return true;
    }
    
    /**
     * Same trace info used for this section's prolog and epilog.
     */
    public RuleTraceInfo getTraceInfoForUnqualifiedVersion(){
    	return oTraceInfo;
    }
    
    /**
     * Builds a new array on each call from the section's trace info.
     */
    public static String[] getRuleSetForUnqualifiedVersion(){
        return new String[] { oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion() };
    }
    /**
     * Always true, so execute always begins a non-template component and ends it in the inner
     * finally.
     */
    private boolean hasNonTemplateComponent(){
    	return true;
    }        
    /**
     * Calls the HaveCustomizationRight library function for the given handle.
     * @param handle the rule handle
     * @param tools Pega API
     * @return the function's result
     */
    
    private static boolean haveCustomizationRight(String handle,PublicAPI tools) {
        // Cell 0 caches the linked call site. The first call bootstraps it through linkageHandle
        // with the function name, its exact type and two extra string arguments; a LinkageError is
        // stored instead, and get rethrows it on every later call. invokeExact needs the arguments
        // and boolean result to match haveCustomizationRightType exactly, and pass rethrows any
        // failure unwrapped.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(linkageHandle(), MethodHandles.lookup(), "HaveCustomizationRight", haveCustomizationRightType(), "pega_wb_default", "HaveCustomizationRight--(String,Activity)"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(handle, tools);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }
    /**
     * Cell 1 caches the static bootstrap handle; a failed lookup is stored as a LinkageError,
     * converted by failure when it is a ReflectiveOperationException, and rethrown on each later
     * call.
     */
    private static MethodHandle linkageHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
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
    /**
     * The bootstrap signature: lookup, name, requested type and extra arguments, returning a
     * CallSite.
     */
    private static MethodType linkFunctionType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(CallSite.class, parameters);
    }
    /**
     * Must stay equal to the types passed to invokeExact, or the call throws
     * WrongMethodTypeException.
     */
    private static MethodType haveCustomizationRightType() {
        Class<?>[] parameters = { String.class, PublicAPI.class };
        return MethodType.methodType(boolean.class, parameters);
    }

    
    /**
     * Holds one resolved value or one linkage error per cell; cells has two slots, 0 for the call
     * site and 1 for the bootstrap handle.
     */
    private static final class  Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * compareAndSet stores only into an empty cell, so when threads race the first stored
         * entry wins and every caller gets that same entry back.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        /**
         * A stored error is thrown again each time instead of retrying the linkage.
         */
        Object get() {
            if (this.error != null) throw this.error;
            else return this.value;
        }
        /**
         * Rejects a result that is not a CallSite or whose target type differs from the requested
         * type in arguments[2]; Errors pass through unchanged and other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!CallSite.class.isInstance(made)) throw new ClassCastException();
                else if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                else return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        /**
         * Maps a reflective failure to the matching LinkageError. For example, a
         * NoSuchMethodException without a cause becomes a NoSuchMethodError whose cause is that
         * exception; a cause that is already a LinkageError is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
                if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
                if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }
        /**
         * The cast to T is erased, so the original throwable, checked or not, is rethrown without
         * wrapping; the RuntimeException return type only lets callers write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
