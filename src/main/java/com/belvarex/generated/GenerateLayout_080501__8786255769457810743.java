/*
 * Builds the full page source of a portal harness: it reads layout, styling and section settings
 * from the harness clipboard page and appends markup, mostly JSP-style scriptlets and tags, to one
 * pooled StringBuffer that is returned as a String. While doing so it emits helper Java methods
 * through the FirstUseAssembler stored on the generation page, and the markup calls those methods
 * by the names the assembler hands back. Panels are laid out either as a screen layout (header,
 * main, aside and footer regions) or as absolutely positioned yui-layout units, chosen by whether
 * pyScreenLayoutType is set. Shared markup pieces come from library functions reached through call
 * sites linked on first use and cached in the Linkage slot array, failures included.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Adapts the generator to the Function interface so it can be called with an argument array; the
 * static method does all the work.
 */
public class GenerateLayout_080501__8786255769457810743 extends pega_uiengine_portal implements com.lanritec.belvarex.pub.runtime.Function
{
  /**
   * Named after the parent class; within this class it is written to only when no thread-level
   * tools reference is found.
   */
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_uiengine_portal.class);

  /**
   * Expects the harness page at index 0 and the generation page at index 1; other types fail the
   * casts with ClassCastException, and a shorter array fails with ArrayIndexOutOfBoundsException.
   * The result may be null, empty or the built markup, as the static method decides.
   */
  public Object invoke(Object[] aArgs) throws Exception
  {
    String pzReturnValue = GenerateLayout08_05_01((ClipboardPage) aArgs[0], (ClipboardPage) aArgs[1]);
    return pzReturnValue;
  }

  /**
   * Returns the markup, an empty string when the current thread has no tools reference, or null
   * after adding a pyPleaseSelectContainterType message to the step page when a panel has an
   * unknown container type. Markup is emitted strictly in page order, and many appended scriptlets
   * open a brace that a much later append closes, so any added or removed opener must be matched
   * at its closing point.
   */
  public static final String GenerateLayout08_05_01(ClipboardPage harnessPage, ClipboardPage pyGenJava)
  {
    StringBuffer strHTML = com.lanritec.belvarex.priv.factory.StringBufferFactory.acquire(1024);
    // Exact match only: API version 04-02 takes the JSP tag branches, any other value takes the
    // brace-directive forms such as {WHEN} and {INCLUDE} where an alternative exists; much of the
    // emitted scriptlet text is appended in both modes.
    boolean bUseJSPSyntax = "04-02" .equals(harnessPage.getString("pyJavaGenerateAPIVersion"));
    // Plain string comparison, which orders zero-padded versions correctly: 07-01 against 06-02
    // compares 7 with 6 and gives a positive result, so deferred static content is enabled; 06-01
    // gives a negative result and it is not.
    boolean bMoveToEnd    = harnessPage.getString("pyClientRuntimeVersion").compareTo("06-02") >= 0;

 // Screen Layout Changes
   String screenLayoutFormat = harnessPage.getProperty("pyScreenLayoutType").getStringValue();
   // Any non-empty layout type selects the screen-layout path; screenLayoutFormat is then used
   // as-is in the screen-layout-<format> class and in each sectionsDetails entry.
   boolean bIsScreenLayout = !"".equals(harnessPage.getString("pyScreenLayoutType"));
   

    // =========================================================
    // Check if the tools reference is available
    // =========================================================
    PublicAPI tools = null;
    // A missing thread context leaves tools null, which skips all generation and falls through to
    // the fatal log and the empty result at the end.
    PRThread  thisThread = com.lanritec.belvarex.pub.context.ThreadContainer.get();
    if (thisThread != null)
      tools = thisThread.getPublicAPI();
    if (tools != null)
    {
      FirstUseAssembler fuaInsObject = null;
      if (pyGenJava != null)
      {
        // The assembler gathers Java methods that become part of the generated harness class;
        // createMethod, addCode and getUniqueID below all write into this one instance.
        fuaInsObject = (FirstUseAssembler) pyGenJava.getObject("pyFUAInstance");
      }  


      // Property name reused for every harness class read below.
      String pyClassName = "pyClassName";  
      String strFieldError = harnessPage.getString("pyFieldError");
      String strFormError = harnessPage.getString("pyFormError");
      String harnessClass = harnessPage.getString(pyClassName);

      String portalHarnessInsName = harnessPage.getString("pxInsName");

      // Exact, case-sensitive match; when true the screen-layout container also gets the flex
      // class.
      boolean bIsFlexboxScreenLayout = harnessPage.getProperty("pyPortalLayoutMode").getStringValue().equals("Flexbox");
      boolean bLocalized = harnessPage.getProperty("pyLocalized").toBoolean();
      boolean bClientValidation = harnessPage.getProperty("pyClientValidation").toBoolean();
      boolean bExpressionCalculation = harnessPage.getProperty("pyExpressionCalculation").toBoolean();

      String label = harnessPage.getProperty("pyLabel").getStringValue();
      // Second copy of the label kept unlocalized for the titleOnPortalLaunch param; double quotes
      // become single quotes so the value can sit inside a quoted Java string in emitted code, for
      // example My "Portal" becomes My 'Portal'.
      String strTitle = harnessPage.getProperty("pyLabel").getStringValue();
      if (strTitle.contains("\"")){
    	  strTitle = strTitle.replaceAll("\"", "'");
      }

      // With localization on, the page title becomes a lookup tag that resolves the caption at
      // render time instead of the raw label.
      if (bLocalized) {
        label = "<pega:lookup property=\".pyCaption\" value=\"" + label + "\" />";
      }

      // A non-empty frame stream wraps the whole page in a SkipFrame choice, opened below and
      // closed near the end.
      String harnessFrame = harnessPage.getProperty("pyFrameStream").getStringValue();
      
      harnessPage.getProperty("pyScriptsAndBundles");
      ClipboardProperty harnessStyles = harnessPage.getProperty("pyStyleSheets");
      String strCustomErrorSection   =  harnessPage.getString("pyCustomErrorSection");
      // Ordered list of panel pages, walked up to three times: to emit the packaging method, to
      // collect sectionsDetails and sidebar flags for screen layouts, and to emit the panels.
      ClipboardProperty harnessSections  = harnessPage.getProperty("pySections");

    String portalWidth = harnessPage.getString("pyPortalWidth");
    String sectionsDetails = "";
    String strIncludedScripts = "";
      // Wrapper DIVs are kept unless the width is exactly the string 100; 100% or 100px still keep
      // them because the comparison is literal. Without the wrapper the html tag gets yui-skin-sam
      // and the body gets yui-layout instead.
      boolean extraDiv = true;

       if ("100".equals(portalWidth))
       {
        extraDiv = false;
       }
       

      String methodNameForSectionPackage = "";
      String methodNameForCenterPanelSection = "";
      //Class!SectionName of the center panel section
      String centerPanelSectionKey = "";
      // emit a method that packages every panel section for offline use
      IGeneratedMethod slSecPackageMethod = fuaInsObject.createMethod("addSectionForOfflinePackaging", true);
      slSecPackageMethod.declareExternalEntry();
      fuaInsObject.emit("public void ");  
      // The method name is inserted at the position put returns; the name returned by close is
      // what the packagePanelSections branch in the markup calls.
      slSecPackageMethod.insertMethodName(slSecPackageMethod.put(""));
      fuaInsObject.emitln("() {");
      // The emitted body marks the request as a screen layout and saves the current ReadOnly param
      // so it can be restored after packaging, since each section is packaged with ReadOnly forced
      // to 0.
      fuaInsObject.emitln("tools.putParamValue(\"bIsScreenLayout\",\"true\");");
      fuaInsObject.emitln("String strSectionPageProp=\"\";");
      fuaInsObject.emitln("String strSectionPageClass=\"\";");
      fuaInsObject.emitln("String currentRWMode = tools.getParamValue(\"ReadOnly\");");
      // Every body of every section with a non-empty pyInclude gets its own packaging block;
      // bodies without an include emit nothing.
      for (Iterator sectionsIter = harnessSections.iterator(); sectionsIter.hasNext(); ) {
        ClipboardProperty cp_thisSection = (ClipboardProperty)sectionsIter.next();
        ClipboardPage pg_thisSection = cp_thisSection.getPageValue();

        String position = pg_thisSection.getString("pyContainerType");

        ClipboardProperty cp_sectionBody = pg_thisSection.getProperty("pySectionBody");
        for (Iterator sectionBodyIter = cp_sectionBody.iterator(); sectionBodyIter.hasNext(); ) {
          ClipboardProperty  cp_thisSectionBody = (ClipboardProperty)sectionBodyIter.next();
          ClipboardPage pg_thisSectionBody = cp_thisSectionBody.getPageValue();
             //Emitting package for each section
        if (!"".equals(pg_thisSectionBody.getString("pyInclude"))){
          
          String sectionSourceType = pg_thisSectionBody.getString("pySectionSource");
          String strSectionPage = pg_thisSectionBody.getString("pyUsingPage");
          // For a property source the generated code resolves the named property at runtime and
          // uses its string value as the page name when it is a scalar; when it is absent, not
          // scalar or the lookup throws, the literal pyUsingPage text is used.
          if ("property".equalsIgnoreCase(sectionSourceType)) {
            fuaInsObject.emitln("try { ClipboardProperty cbSecPage = tools.getIfPresent(\"" + strSectionPage + "\");if(cbSecPage != null && cbSecPage.isScalar()){ strSectionPageProp = cbSecPage.getStringValue(); } else { strSectionPageProp = \"" + strSectionPage + "\"; } }catch(Exception e){ strSectionPageProp = \"" + strSectionPage + "\"; }");
          } else {
            if ( !"".equals(strSectionPage) ) {
              fuaInsObject.emitln("strSectionPageProp = \"" + strSectionPage + "\";");
            }
          }
          // An empty page name falls back to the step page's name at runtime.
          fuaInsObject.emitln("if(\"\".equals(strSectionPageProp)){ strSectionPageProp = tools.getStepPage().getName(); }");
    	  fuaInsObject.emitln(" tools.putParamValue(\"ReadOnly\",\"0\");");
    	  fuaInsObject.emitln("pzPackageRuntime.packageSection(\"" + pg_thisSectionBody.getString("pyInclude") + "\", strSectionPageProp, null);");
    	  // Cleared after each section so a page name from one body cannot carry into the next
    	  // one.
    	  fuaInsObject.emitln("strSectionPageProp = \"\";");
          fuaInsObject.emitln("strSectionPageClass = \"\";");
    	  //Remember the key of the center panel section
    	  if(("CENTER").equals(position)){
          	   String className = harnessClass;
          	   String usingPage = pg_thisSectionBody.getString("pyUsingPage");	
      		   if (!"".equals(usingPage)) {
      		         // getIfPresent may return nothing, in which case the harness class is kept
      		         // for a CENTER section that names a using page.
      		         ClipboardProperty cp_pagesAndClasses = harnessPage.getIfPresent("pyPagesAndClasses"   );
      		         if (cp_pagesAndClasses != null)
      		         for (Iterator pagesAndClassesIter = cp_pagesAndClasses.iterator(); pagesAndClassesIter.hasNext(); ) {
      		            ClipboardPage pg_pagesAndClasses = ((ClipboardProperty)pagesAndClassesIter.next()).getPageValue();
      		         	 String pageName = (String) pg_pagesAndClasses.getString("pyPagesAndClassesPage");
      	    	          if (pageName.equals(usingPage)){
      	    	        	   //Overrides the harness class with the using page class
      	    	               className = (String)pg_pagesAndClasses.getString("pyPagesAndClassesClass");
      	    	               break;
      	    	          }
      		        }
      		    }
      		   // Example: harness class Work-A, using page Order mapped to Data-Order, include
      		   // OrderMain gives Data-Order!OrderMain; with no matching page entry the key is
      		   // Work-A!OrderMain.
      		   centerPanelSectionKey = className + "!" + pg_thisSectionBody.getString("pyInclude");
          }
        }
       }
    				
     }
        // Restores the caller's ReadOnly value and clears the screen-layout marker before the
        // packaging method returns.
        fuaInsObject.emitln("tools.putParamValue(\"bIsScreenLayout\",\"\");");
        fuaInsObject.emitln(" tools.putParamValue(\"ReadOnly\",currentRWMode);");
        fuaInsObject.emitln("}");
        methodNameForSectionPackage =  slSecPackageMethod.close();
      // Emit a method that puts the center panel section key into a param
        IGeneratedMethod getMainPanelSection = fuaInsObject.createMethod("getMainPanelSection", true);
        // This emitted method only publishes the CENTER key in the mainPanelSection param; the key
        // is empty when no CENTER body names an include.
        fuaInsObject.emit("public void ");
        getMainPanelSection.insertMethodName(getMainPanelSection.put(""));
        fuaInsObject.emitln("(){");
        fuaInsObject.emitln("tools.putParamValue(\"mainPanelSection\",\"" + centerPanelSectionKey + "\");");
        fuaInsObject.emitln("}");
        methodNameForCenterPanelSection = getMainPanelSection.close();

      // These scriptlet locals are declared first because the offline-template guard string and
      // later blocks in the page refer to isOfflineMobileClient and pxIsMobileClient.
      strHTML.append("<% boolean pzIsOfflineEnabled = \"true\".equals(tools.getProperty(\"pxRequestor.pzIsOfflineEnabled\").getStringValue()); %>");
      strHTML.append("<% boolean pxIsMobileClient = pega.getUIEngine().getWhenEvaluator().evaluate(\"pxIsMobileClient\"); %>");
      strHTML.append("<% boolean isOfflineMobileClient = pzIsOfflineEnabled && pxIsMobileClient; %>");    
        
      if (bUseJSPSyntax) {
    	        // Three request params short-circuit the page: skipHarnessExecution renders
    	        // nothing, packagePanelSections runs the packaging method and stops, and
    	        // getMainPanelSection publishes the CENTER key and stops, though that call is
    	        // emitted only for screen layouts.
    	        strHTML.append("\n<% if(tools.getParamAsBoolean(ImmutablePropertyInfo.TYPE_TRUEFALSE,\"skipHarnessExecution\")){");
    	        strHTML.append("\n return;");
    	        strHTML.append("\n} %>");
    	        //Generates package section call
    	        strHTML.append("\n<% if(tools.getParamAsBoolean(ImmutablePropertyInfo.TYPE_TRUEFALSE,\"packagePanelSections\")){");
    	        strHTML.append("\n"+methodNameForSectionPackage+"();");
    	        strHTML.append("\n return;");
    	        strHTML.append("\n} %>");
    	        //Method to return the panel info of center panel section
    	        strHTML.append("\n<% if(tools.getParamAsBoolean(ImmutablePropertyInfo.TYPE_TRUEFALSE,\"getMainPanelSection\")){");
    	        if (bIsScreenLayout) {
    	            strHTML.append("\n"+methodNameForCenterPanelSection+"();");
    	        }
    	        strHTML.append("\n return;");
    	        strHTML.append("\n} %>");
    	        
        // A true isWebMashup root param is copied onto the thread page so later processing in this
        // thread can see it.
        strHTML.append("\n<% pzHarness.resetQueryStringRegistration();");
    	strHTML.append("\n if(\"true\".equals(tools.getRootParamValue(\"isWebMashup\"))){");
    	strHTML.append("\n tools.getThread().getThreadPage().putString(\"isWebMashup\",\"true\");");
        strHTML.append("\n}%>");
        strHTML.append("\n<% pzHarness.setAjaxContainerProperties();%>" );
        strHTML.append("\n<%if(!pega_uiengine_offlinesupport.pzIsForOfflineTemplate() || isOfflineMobileClient){%>");
        // pyEnableTemplate yes forces template status Y, no forces N, and any other value,
        // including empty, gives A; the raw value is also stored in the enableTemplate param.
        if("yes".equals(harnessPage.getString("pyEnableTemplate"))){
            strHTML.append("\n<%pzAuto.getUIComponentRuntime().forceTemplateStatus('Y');%>");
        }else if("no".equals(harnessPage.getString("pyEnableTemplate"))){
            strHTML.append("\n<%pzAuto.getUIComponentRuntime().forceTemplateStatus('N');%>");
        }else{
            strHTML.append("\n<%pzAuto.getUIComponentRuntime().forceTemplateStatus('A');%>");
        }
        strHTML.append("\n<% tools.putParamValue(\"enableTemplate\", \"" + harnessPage.getString("pyEnableTemplate") + "\"); %>");
        strHTML.append("\n<%}%>" );        
        // Opens the else branch for supported browsers; it encloses the rest of the page and is
        // closed by the last JSP append before the return.
        strHTML.append("\n<% if(\"true\".equals(tools.findPage(\"pxRequestor\").getString(\"pxIsUnsupportedBrowser\"))) { %>");
        strHTML.append("\n<pega:include name=\"pyUnsupportedBrowserLoginMessage\" type=\"Rule-HTML-Fragment\"/>");
        strHTML.append("\n<% } else { %>");
      }
      else {
        // Brace-directive counterpart of the unsupported-browser check, closed by the final
        // {/WHEN}.
        strHTML.append("\n\t\t{WHEN pyUnsupportedBrowsers}");
        strHTML.append("\n{INCLUDE pyUnsupportedBrowserLoginMessage}");
        strHTML.append("\n{ELSE}");
      }

      boolean framePresent = false;
      // framePresent remembers that a choice was opened here so the matching closing tags are
      // appended at the end.
      if (!"".equals(harnessFrame)) {
        framePresent = true;    
        if (bUseJSPSyntax) {
          strHTML.append("\n<pega:choose>");
          strHTML.append("\n<pega:when java=\"<%= !tools.getParamValue(\"SkipFrame\").equalsIgnoreCase(\"true\") %>\">");
          strHTML.append("\n" + harnessFrame);
          strHTML.append("\n</pega:when>");
          strHTML.append("\n<pega:otherwise>");
        }
        else {
          strHTML.append("\n{WHEN param.SkipFrame!='true'}");
          strHTML.append("\n" + harnessFrame);
          strHTML.append("\n{ELSE}");
        }
      }
   	 
       // check if this is an activate doc case in a DC single page application
       strHTML.append("<% boolean isActivateDocCase = (\"activate\").equals(tools.getRootParamValue(\"api\")); %>");
       // Only when the root params carry api=activate and isDCSPA=true does generateOnlyMain
       // become true, and then every region except the main panel is skipped at runtime.
       strHTML.append("<% boolean isDCSPA = (\"true\").equals(tools.getRootParamValue(\"isDCSPA\")); %>");
       strHTML.append("<% boolean generateOnlyMain =  (isActivateDocCase && isDCSPA); %>");

    // The comment marker carries the client runtime version into the output; a matching End marker
    // closes it.
    strHTML.append("<%-- GenerateLayout: Begin pyClientRuntimeVersion=" + harnessPage.getString("pyClientRuntimeVersion") + " --%>");
    // When includeOnlyScriptsAndStyles is true, the block opened here skips the head and body
    // content, so only the styles and scripts emitted while the block is briefly closed are
    // rendered.
    strHTML.append("<% boolean includeOnlyScriptsAndStyles = tools.getParamValue(\"includeOnlyScriptsAndStyles\").equalsIgnoreCase(\"true\");");
    strHTML.append("String ajaxTrackID = tools.getRootParamValue(\"AJAXTrackID\");");
    strHTML.append(" com.lanritec.belvarex.priv.runtime.IStreamChangeTracker tracker= null; String hID=null;");
    strHTML.append(" if(!includeOnlyScriptsAndStyles){");
    // hID, a new action request registrar, is stored as pzHarnessID and later written into the
    // hidden pzHarnessID input.
    strHTML.append(" hID = pzAuto.createActionRequestRegistrar();tools.putParamValue(\"pzHarnessID\",hID);");
    // A first render creates a change tracker for the primary page and harness ID and makes it
    // watch pxClientExchange and pxClientFrame with path compression; later renders look the
    // tracker up by ID. Either way its ID is stored back into AJAXTrackID.
    strHTML.append("\nif(\"\".equals(ajaxTrackID)) {"); //first time through
    strHTML.append("\ntracker = pzAuto.getChangeTracker(null,tools.getPrimaryPage().getName(),hID);"); //init
    strHTML.append("\nString portalThreadName = \"\";");
    // A portal launch uses this thread's own name; otherwise the name passed in portalThreadName
    // is used, and an empty name is not set on the tracker.
    strHTML.append("\nif(tools.getParamValue(\"portalLaunch\").equalsIgnoreCase(\"true\")){");
    strHTML.append("\nportalThreadName = tools.getThread().getName();\n"+"}else{");
    strHTML.append("\nportalThreadName = tools.getParamValue(\"portalThreadName\");"+"}");
    strHTML.append("\nif(!\"\".equals(portalThreadName)) {");
    strHTML.append("\n\ntracker.setPortalThreadName(portalThreadName);"+"}");
    strHTML.append("\ntracker.enablePathCompression();");
    strHTML.append("\ntracker.trackValueChanges(tools.getProperty(\"pxThread.pxClientExchange\"), -1);");
    strHTML.append("\ntracker.trackValueChanges(tools.getProperty(\"pxThread.pxClientFrame\"), -1);");
    strHTML.append("} else {"); //Next and subsequent entries will go here
    strHTML.append("\n\t tracker = pzAuto.getChangeTracker(ajaxTrackID);");
    strHTML.append("}");
    strHTML.append("\nString trackerID = tracker.getID();");
    strHTML.append("\ntools.putParamValue(\"AJAXTrackID\", trackerID);%>");
    // Direct streaming is turned on only when the EnableDirectStreaming param is the string true.
    strHTML.append("\n<pega:when test='param.EnableDirectStreaming== \"true\"'>");
    strHTML.append("\n<% pega.enableDirectStreaming(); %>");
    strHTML.append("\n</pega:when>");
    if(bMoveToEnd){
    	strHTML.append("\n<% pzAuto.enableDeferredStaticContent(); %>");
    }
    // Reusable guard opening a block that runs unless the page is being built as the offline
    // template for a client that is not an offline mobile one; each append of it needs its own
    // closing scriptlet later.
    String notOfflineTemplateOrIsMobileClient = "\n<%if(!pega_uiengine_offlinesupport.pzIsForOfflineTemplate() || isOfflineMobileClient) {%>";
    strHTML.append(notOfflineTemplateOrIsMobileClient);
    strHTML.append("\n<%if( pzAuto.isOffline()){ pzAuto.enableCacheManifest(); } %>");
    // emit the html start tag.
    addHtmlHeader(harnessPage, strHTML);
    // Closes the guarded block around the HTML header; when the guard is false the inStandardsMode
    // param is set instead.
    strHTML.append("\n<% } else { tools.putParamValue(\"inStandardsMode\", true); } %>");
    // The html class list is computed at runtime from the browser class string plus one token for
    // each device check that passes, for example an iOS tablet gets iOS and tablet appended.
    String escapedClassStringForHeader ="<%=pega_uiengine_harness.pzGetBrowserClassString(pzAuto)%>";
    escapedClassStringForHeader += "<% if (pzAuto.isIOS()) { %> iOS<% } %>";
    escapedClassStringForHeader += "<% if (pzAuto.isAndroid()) { %> android<% } %>";
    escapedClassStringForHeader += "<% if (pzAuto.isMSMobile()) { %> microsoft<% } %>";
    escapedClassStringForHeader += "<% if (pzAuto.isMobilePhone()) { %> phone<% } %>";
    escapedClassStringForHeader += "<% if (pzAuto.isTablet()) { %> tablet<% } %>";
    escapedClassStringForHeader += "<% if (pzAuto.isHybridClient()) { %> pega-hybrid<% } %>";
    // Locale comes from the security snapshot's pxUseLocale, falling back to the requestor's
    // pxReqLocale; the html lang attribute then swaps underscores for hyphens, so en_US becomes
    // en-US.
    strHTML.append("<% String currentLocale = tools.findPage(\"pxRequestor.pxSecuritySnapshot\").getString(\"pxUseLocale\");if(currentLocale==\"\"){currentLocale = tools.findPage(\"pxRequestor\").getString(\"pxReqLocale\");    }%>");
    if (bUseJSPSyntax) {
        // Opens a guarded block around the html and head start tags, closed right after them.
        strHTML.append(notOfflineTemplateOrIsMobileClient);
      }
    if (extraDiv)
    {
    	strHTML.append("\n<html lang='<%= currentLocale.replace(\"_\", \"-\")%>'");
      // An app cache manifest attribute is added only for offline clients that are not mobile
      // clients.
      strHTML.append("\n<%if(pzAuto.isOffline() && !pxIsMobileClient){ %>"); 
      strHTML.append(" manifest=\"?<%=pega_rules_utilities.pzEncryptURLActionString(tools, \"Global\",\"pyActivity=Data-Portal.pyGenerateAppCacheManifest\")%>\"");
      strHTML.append("\n<% } %>"); 
      strHTML.append(" class=\"" + escapedClassStringForHeader+"\"");
      strHTML.append("<%if(pzAuto.isOrientationRTL()){%> dir=\"rtl\"<%}%>");
      strHTML.append(">\n<head>");
    }  
    else
    {  
    	strHTML.append("\n<html lang='<%= currentLocale.replace(\"_\", \"-\")%>'");
      strHTML.append("\n<%if(pzAuto.isOffline() && !pxIsMobileClient){ %>"); 
      strHTML.append(" manifest=\"?<%=pega_rules_utilities.pzEncryptURLActionString(tools, \"Global\",\"pyActivity=Data-Portal.pyGenerateAppCacheManifest\")%>\"");
      strHTML.append("\n<% } %>"); 
      strHTML.append(" class=\"" + escapedClassStringForHeader + " yui-skin-sam\"");
      strHTML.append("<%if(pzAuto.isOrientationRTL()){%>dir=\"rtl\"<%}%>");
      strHTML.append(">\n<head>");
    }  
    if (bUseJSPSyntax) {

        strHTML.append("\n<% } %>");
    }
    // These three stay empty outside JSP mode, which leaves data-portalHarnessInsName as a bare !
    // and keeps the pxInsName value as the portal name in sectionsDetails.
    String strHarnessName = "";
    String strClassName   = "";
    String strHarnessShortDesc = "";
    if (bUseJSPSyntax) {
    	strHarnessName = harnessPage.getString("pyStreamName");
    	strClassName = harnessPage.getString(pyClassName);
    	// The short description is escaped for a Java string literal because it is spliced into
    	// emitted scriptlet code.
    	strHarnessShortDesc = com.lanritec.belvarex.pub.util.StringUtils.escapeIntoJavaString(harnessPage.getString("pyLabel"));
    	strHTML.append("<%StringMap parameters = new HashStringMap();");
    	strHTML.append("parameters.putString(\"pyHarnessNameForUpdate\",\"" + strHarnessName + "\");");
    	strHTML.append("parameters.putString(\"pyHarnessShortDesc\",\"" + strHarnessShortDesc + "\");");
    	strHTML.append("pzHarness.updateClipboardModels(parameters);%>");
    }
	/******************* styles  ************************************/
    int size         = 0;
    // Counts stylesheet entries that are not blank; the list is read with 1-based indexes from 1
    // to size. Example: entries a.css, a single space and empty give a count of 1.
    String thisStyle = "";
    int includedStylesheetCount = 0;
    size = harnessStyles.size();
    for(int i=1; i <= size; i++) {
    	thisStyle = (String)harnessStyles.getStringValue(i);
      if(thisStyle.trim().length() > 0){
      	includedStylesheetCount++;
      }
    }
    // With no stylesheets the generateOneHarnessCSS save value is not set here at all.
    if(includedStylesheetCount > 0) {

        // With pyGenerateUsedCSS on, a generated method decides at runtime; otherwise
        // generateOneHarnessCSS is simply true.
        boolean bParseCSS = (boolean) harnessPage.getBoolean("pyGenerateUsedCSS");
    	if (bParseCSS) {
    		FirstUseAssembler assembler = (FirstUseAssembler) pyGenJava.getObject("pyFUAInstance");
    		String methodName = new String("inPerformHarness");
    		// The base name is passed through getUniqueID, and the result is used both for the
    		// emitted declaration and for the call placed in the markup.
    		methodName = assembler.getUniqueID(methodName);
    		assembler.addCode("public boolean " + methodName + "() {");
    		assembler.addCode("String harnessClass = \""+ harnessPage.getString(pyClassName) +"\";");
    		assembler.addCode("Database db = tools.getDatabase();");
    		assembler.addCode("ClassDefinition classDef = db.getClassDef(harnessClass);");
    		assembler.addCode("String harnessPrimaryPageName = null;");
    		assembler.addCode("PRStackFrame stackFrame = tools.getStackFrame();");
    		assembler.addCode("String className = null;");
    		assembler.addCode("try{");
    		// The emitted method walks stack frames back from the current one until a primary
    		// page's class is the harness class or a descendant of it, remembering that page's
    		// name; it returns true only when newAssignPage exists, its pxRefObjectPageName is not
    		// blank and equals that page name.
    		assembler.addCode("while(stackFrame != null && stackFrame.getPrimaryPage()!= null){");
    		assembler.addCode("className = stackFrame.getPrimaryPage().getString(\"pxObjClass\");");
    		assembler.addCode("harnessPrimaryPageName = stackFrame.getPrimaryPage().getName();");
    		assembler.addCode("if(className.equals(harnessClass) || classDef.isAncestorOf(className)){");
    		assembler.addCode("break;");
    		assembler.addCode("}");
    		assembler.addCode("stackFrame = stackFrame.getPrevious();");
    		assembler.addCode("}");
    		assembler.addCode("}catch(Exception e){ oLog.error(e);}");
    		assembler.addCode("boolean bInPerformHarness = false;");
    		assembler.addCode("ClipboardPage newAssignPage = tools.findPage(\"newAssignPage\");");
    		assembler.addCode("if(newAssignPage != null && newAssignPage.getString(\"pxRefObjectPageName\").trim().length() > 0) {");
    		assembler.addCode("if(harnessPrimaryPageName.equals(newAssignPage.getString(\"pxRefObjectPageName\"))) { bInPerformHarness = true; }");
    		assembler.addCode("}");
    		assembler.addCode("return bInPerformHarness;}");
    		// generate the call to method and set generateOneHarnessCSS = true if condition is met, otherwise set it as false.
    		strHTML.append("\n <% if(" + methodName + "()) {");
    		strHTML.append("\n\t tools.putSaveValue(\"generateOneHarnessCSS\", \"true\");");
    		strHTML.append("\n } else {");
    		strHTML.append("\n\t tools.putSaveValue(\"generateOneHarnessCSS\", \"false\");");
    		strHTML.append("\n } %>");

    	} else {
    		strHTML.append("\n<% tools.putSaveValue(\"generateOneHarnessCSS\", \"true\"); %>");
    	}
    }

    // set bClientValidation as a harness level flag
    if (bClientValidation) {
    	// Client validation and expression calculation are harness-level save values, set only
    	// when the harness enables them.
    	strHTML.append("\n<% tools.putSaveValue(\"bClientValidation\", \"true\"); %>");
    }
    if (bExpressionCalculation) {
    	strHTML.append("\n<% tools.putSaveValue(\"bExpressionCalculation\", \"true\"); %>");
    }

    // InHarness is set for all that follows; the error params receive the harness's FormError,
    // FieldError and custom error section names as literal strings.
    strHTML.append("\n<% tools.putParamValue(\"InHarness\", \"true\"); %>");
    strHTML.append("\n<% if (pzAuto.isAccessible()) tools.putSaveValue(\"bAccessible\", \"true\"); %>");
    strHTML.append("\n<% tools.putParamValue(\"FormError\", \"" + strFormError + "\"); %>");
    strHTML.append("\n<% tools.putParamValue(\"FieldError\", \"" + strFieldError + "\"); %>");
    strHTML.append("\n<% tools.putParamValue(\"pyCustomError\", \"" + strCustomErrorSection + "\"); %>");
    if (bUseJSPSyntax) {
        //Save portal label as a param
    	strHTML.append("\n<% tools.putParamValue(\"titleOnPortalLaunch\", \"" + strTitle + "\"); %>");
        // Opens another guarded block, closed after the portal icon choice.
        strHTML.append(notOfflineTemplateOrIsMobileClient);
      }

    // Emit the meta tag information.
    if (bUseJSPSyntax) {
      // JSP mode delegates meta tags to the linked harness function; the other mode gets only a
      // fixed viewport tag.
      addHtmlMeta(harnessPage, strHTML);      
    } else {
      strHTML.append("\n\t<meta name=\"viewport\" content=\"initial-scale=1, maximum-scale=1\">");
    }
    strHTML.append("\n\t<pega:include name=\"pzAddWebAnalyticsMetaTags\" type=\"Rule-HTML-Fragment\"/>");
    // label may already be a lookup tag when localization is on.
    strHTML.append("\n\t<title>" + label + "</title>");
    
    strHTML.append("\n<pega:choose>");
    // Developer composite desktops get the pzPortalIcon fragment; every other portal gets
    // pyPortalIcon.
    strHTML.append("\n<pega:when test=\"pyPortal.pyDesktopType=='Developer' && pyPortal.pyDesktopSubType == 'Composite'\">");
    strHTML.append("\n<pega:include name='pzPortalIcon' type='Rule-HTML-Fragment'/>");
    strHTML.append("\n</pega:when>");
    strHTML.append("\n<pega:otherwise>");
    strHTML.append("\n<pega:include name='pyPortalIcon' type='Rule-HTML-Fragment'/>");
    strHTML.append("\n</pega:otherwise>");
    strHTML.append("\n</pega:choose>");
    if (bUseJSPSyntax) {
    	strHTML.append("\n<% } %>");
    }
       
      // Emit the image tags
      if (bUseJSPSyntax) {
        strHTML.append("\n<pega:include name=\"pyImageTags\" inline=\"false\"/>");
      }
      else {
        strHTML.append("\n{INCLUDE pyImageTags}");
      }
    strHTML.append("\n<% tools.putParamValue(\"bExcludeLegacyJS\", \"true\"); %>");
    // harnessType is saved for later includes as screen-layout or layout.
    if(bIsScreenLayout){
      strHTML.append("\n<pega:save name=\"harnessType\" value=\"screen-layout\"/>");
    }else{
      strHTML.append("\n<pega:save name=\"harnessType\" value=\"layout\"/>");
    }
	    // Closes the includeOnlyScriptsAndStyles block before styles and scripts so they are
	    // emitted in both modes, then reopens it; the reopened block is closed just before the End
	    // marker.
	    strHTML.append("<%} //End of includeOnlyScripsAndStyles %> ");
	    strHTML.append(pzGenerateStylesAndScripts(harnessPage,pyGenJava));
	    strHTML.append("\n <%  if(!includeOnlyScriptsAndStyles){ %> ");
	      if (bUseJSPSyntax) {
                strHTML.append(notOfflineTemplateOrIsMobileClient);
              }
	    // The canonical element, theme and runtime tools fragments finish the head, and the output
	    // is flushed to the browser before the body starts.
	    strHTML.append("\n <%  tools.appendString(pzHarness.getCanonicalElement()); %>"); 
	    strHTML.append("\n <pega:include name=\"pzCPMTheme\"/>");
	    strHTML.append("\n <pega:include name=\"pzRuntimeToolsInclude\" inline=\"true\"/>");
	    strHTML.append("\n</head>");
    strHTML.append("\n<% pega.flushToBrowser(); %>");  

    // Screen layout takes precedence over the wrapper choice when picking the body class.
    if(bIsScreenLayout)
    {
      strHTML.append("\n<body class='screen-layout-body' onload='screenLayoutResize'>");
    }
    else if (extraDiv)
    {  
      strHTML.append("\n<body class='yui-skin-sam'>");
    }
    else
    {  
      strHTML.append("\n<body class='yui-layout'>");
    }

    // The noscript block hides the screen layout and shows two messages, localized in JSP mode and
    // empty otherwise; a guarded block opened earlier is closed after it.
    strHTML.append("\n<noscript><style>.screen-layout{display:none;} body{background:none;}</style><div>");
    strHTML.append("\n<div id='jsDisabledHeader' style='color:blue;text-align:center;'>" +
                      (bUseJSPSyntax ? "<%= tools.getLocalizedTextForString(\".pyMessageLabel\", \"javascript disabled title\") %>" : "") +
                    "</div>");
    strHTML.append("\n<div id='jsDisabledMessage' style='color:blue;text-align:center;'>" +
                      (bUseJSPSyntax ? "<%= tools.getLocalizedTextForString(\".pyMessageLabel\", \"javascript disabled\") %>" : "") + 
                    "</div>");
    strHTML.append("\n</div></noscript>");
    if (bUseJSPSyntax) {
        strHTML.append("\n<% } %>");
    }
    
    if(bIsScreenLayout){
        // Screen layouts add skip links only on portal launch, rendered from the
        // pySkipLinksToTarget section; other layouts add a skip link to PEGA_LU_C only when
        // accessibility is on.
        strHTML.append("<% if (\"true\".equals(tools.getParamValue(\"portalLaunch\"))) { %> ");
    	strHTML.append(" <% tools.appendString(pzAuto.getSection().getSectionStream(\"pySkipLinksToTarget\",\"\",true,\"\")); %>");
    	strHTML.append(" <%}%>");
    }else{
    	strHTML.append("<% if (pzAuto.isAccessible()) { %><a href=\"#PEGA_LU_C\" title=\"<%=tools.getLocalizedTextForString(\"pyCaption\", \"Skip to content\")%>\" class=\"skip-nav-main\" id=\"skip-nav-main\"><%=tools.getLocalizedTextForString(\"pyCaption\", \"Skip to content\")%></a><% } %>");
    }
    strHTML.append(generateModalDialog(true));
   if(bUseJSPSyntax)
     {
        strHTML.append("\n<pega:include name='pzMobileAppNotification' type='Rule-HTML-Fragment'/>");
	strHTML.append("\n<pega:include name='pzRuntimeToolsBar' type='Rule-HTML-Fragment'/>");
        strHTML.append("<%  tools.appendString(pzHarness.getFormErrorMarkerDiv()); %>");
     }
    // hID is the registrar ID created in the tracker scriptlet near the top; document state
    // tracking markup is emitted only when the topHarness param is yes.
    strHTML.append("<input type='hidden' id='pzHarnessID' value='<%=hID%>'>");
    strHTML.append("<%String topHarness = tools.getParamValue(\"topHarness\");");
    strHTML.append("if (\"yes\".equals(topHarness)) {");
    strHTML.append(generateDocStatetrack());
    strHTML.append("}%>");
    //Generates DIV Portal 

    String portalInlineClass = harnessPage.getString("pyPortalInlineClass");
    String portalLayoutMode = harnessPage.getString("pyPortalLayoutMode");
      
        
    // The wrapper DIVs are only for non-screen layouts with extraDiv; both are closed after the
    // main container.
    if(extraDiv && !bIsScreenLayout)
    {  
      
      String portalUnit = harnessPage.getString("pyPortalUnit");
      String portalAlign = harnessPage.getString("pyPortalAlign");
      // A missing trailing semicolon is added so more style can follow, for example color:red
      // becomes color:red;. A width with no % or px suffix gets pyPortalUnit appended, so 80 with
      // unit % becomes 80%, while 1024px is left alone.
      String portalInlineStyle = harnessPage.getString("pyPortalInlineStyle");
      // add semicolon ';' if not already specified
      if(!portalInlineStyle.equals("") && (portalInlineStyle.lastIndexOf(';') != (portalInlineStyle.length() - 1)))
        portalInlineStyle = portalInlineStyle+";";
      // Check if the width is specified as 100% or in pixels
      if(!(portalWidth.endsWith("%") || portalWidth.toLowerCase().endsWith("px")) )
        portalWidth = portalWidth + portalUnit;
      String innerDivStyle = "height:100%;width:"+portalWidth;
      strHTML.append("\n\t<DIV style='width:100%;height:100%;"+portalInlineStyle+"' class='topLevel_groupBoxStyle' align='"+portalAlign+"'>");
      strHTML.append("\n\t\t<DIV id='PEGA_PORTAL' class='" + "yui-layout" + "' style='"+innerDivStyle+"'>");
    }       

    if(bUseJSPSyntax){
        // When passivated data can be recovered, the data model is recreated and a message is
        // appended before the layout.
        strHTML.append(" <% if(pzHarness.canRecoverPassivatedData()){");
        strHTML.append(" ((PegaAPI)tools).getUIEngine().getDCInstance().createDataModel();");
        strHTML.append("  tools.appendString(pzHarness.getHAMessage());");
        strHTML.append(" }%>");
        strHTML.append("<%\n\t\t ");
        // Screen layouts also declare ARIA role variables: banner, main and complementary by
        // default, all contentinfo when a contentID param is present.
        strHTML.append("tools.putParamValue(\"bIsScreenLayout\","+bIsScreenLayout+");");
        if(bIsScreenLayout){
        	strHTML.append("String topPanelRole =\"banner\";");
        	strHTML.append("String centerPanelRole =\"main\";");
        	strHTML.append("String lrPanelRole =\"complementary\";");
   strHTML.append("if(!tools.getParamValue(\"contentID\").equals(\"\")){");
        	strHTML.append(" lrPanelRole = topPanelRole = centerPanelRole =\"contentinfo\";");
        	strHTML.append("}");
        }
        strHTML.append("%>");
    }

    if(bIsScreenLayout){
      // sectionsDetails starts with the inline style, semicolon-terminated like the wrapper style,
      // and later gains the portal class, layout mode, one entry per panel and the portal name.
      String portalInlineStyle1 = harnessPage.getString("pyPortalInlineStyle");
       if(!portalInlineStyle1.equals("") && (portalInlineStyle1.lastIndexOf(';') != (portalInlineStyle1.length() - 1)))
          portalInlineStyle1 = portalInlineStyle1+";";
          sectionsDetails = "PortalStyles:" + "pyPortalInlineStyle=" +portalInlineStyle1+",";    
      // data-portalHarnessInsName is Class!Harness, and the class list adds flex for flexbox mode
      // and screen-layout-<format> from pyScreenLayoutType.
      strHTML.append("\n\t\t\t<div " + (bUseJSPSyntax ? "<%= pzHarness.getInspectorData() %>" : "") + "  data-portalHarnessInsName = \"" + strClassName + "!" + strHarnessName + "\" class=\"" + (bIsFlexboxScreenLayout ? "flex " : "") + "screen-layout");
      strHTML.append(" screen-layout-modern screen-layout-" + screenLayoutFormat + " " + portalInlineClass + "\" style='" + portalInlineStyle1 + "'>");
    } else {
      // Non-screen layouts start hidden in the layout-doc container with data-newgen set.
      strHTML.append("\n\t\t\t<DIV " + (bUseJSPSyntax ? "<%= pzHarness.getInspectorData() %>" : "") + " id=\"layout-doc\" class=\"yui-layout-doc\" style=\"display:none;\" data-newgen=\"true\">");
    }
    generateShowStreamInsert(strHTML, true);

    //Class Name and Harness Name are included in the section details for screen layout
    boolean bIsLeftSidebar = false;
    // Sidebar and top flags are filled in a first pass over all sections so the second pass can
    // add navigation toggles to TOP or CENTER regardless of section order.
    boolean bIsRightSidebar = false;
    boolean bIsTopPresent = false;
    String strUsingPageClass = "";
    String strNamedUsingPage = "";
    String strUsingPage = "";
    String strFileName = "";
    String strFileType="";
    if(bIsScreenLayout){
      sectionsDetails += "pyPortalInlineClass="+portalInlineClass+",";
      sectionsDetails += "pyPortalLayoutMode="+portalLayoutMode;
      // Each section with at least one body adds an entry
      // &POSITION:include,class,resize,format,usingPage,usingClass,template plus, for CENTER, a
      // role. Example: TOP with include Header, class Org-App, resize false, format HeaderLeft, no
      // using page, template yes gives &TOP:Header,Org-App,false,HeaderLeft,\"\",\"\",yes.
      for (Iterator sectionsIterSidebars = harnessSections.iterator(); sectionsIterSidebars.hasNext(); ) {
        ClipboardProperty cp_thisSectionSidebar = (ClipboardProperty)sectionsIterSidebars.next();
        ClipboardPage pg_thisSectionSidebar = cp_thisSectionSidebar.getPageValue();
               String positionSidebar = pg_thisSectionSidebar.getProperty("pyContainerType").getStringValue();     
        ClipboardProperty sectionBodys = pg_thisSectionSidebar.getProperty("pySectionBody");
	String centerPanelAriaRole = pg_thisSectionSidebar.getProperty("pyAriaRoleOption").getStringValue();
    strUsingPage = cp_thisSectionSidebar.getProperty("pyUsingPage").getStringValue();
	if(strUsingPage != null || !"".equals(strUsingPage)){
	   // The section's named page references are matched case-insensitively against the using
	   // page; a match adopts the stored page name and its class.
	   ClipboardProperty strNamedPageReferences = cp_thisSectionSidebar.getProperty("pxNamedPageReferences");
	   for (Iterator pagesAndClassesItr = strNamedPageReferences.iterator(); pagesAndClassesItr.hasNext();) {
		           ClipboardPage pg_pagesAndClasses = ((ClipboardProperty) pagesAndClassesItr.next()).getPageValue();
		           strNamedUsingPage = pg_pagesAndClasses.getProperty("pxPageName").getStringValue();
		           if (strNamedUsingPage.equalsIgnoreCase(strUsingPage)) {
		        	   strUsingPage = strNamedUsingPage;
		        	   strUsingPageClass = pg_pagesAndClasses.getProperty("pxPageClass").getStringValue();
	                }
	        }
      }
	    // generate section wise include scripts to a string.  	   
       ClipboardProperty cp_scriptsAndBundles = cp_thisSectionSidebar.getProperty("pyScriptsAndBundles");
        // The section's scripts are encoded as type~|~name pairs joined with no separator, so js a
        // then css b gives js~|~acss~|~b; each section replaces the previous string, so after the
        // loop it holds the last section's scripts.
        Iterator scriptsAndBundlesitr = cp_scriptsAndBundles.iterator();
        StringBuffer sbIncludedScripts = com.lanritec.belvarex.priv.factory.StringBufferFactory.acquire(1024);
        while (scriptsAndBundlesitr.hasNext()) {       	       	
        	ClipboardPage pg_includedScript = ((ClipboardProperty)scriptsAndBundlesitr.next()).getPageValue();
        	strFileName = pg_includedScript.getString("pyFileName");
        	strFileType = pg_includedScript.getString("pyFileType");
        	pg_includedScript.getString("pxObjClass");
        	pg_includedScript.getString("pyTemplateInputBox");
        	sbIncludedScripts.append(strFileType);
        	sbIncludedScripts.append("~|~");
        	sbIncludedScripts.append(strFileName);
         }
    	strIncludedScripts = sbIncludedScripts.toString();	        
        if (sectionBodys != null && !sectionBodys.isEmpty())
        {
          String includesSecName =  (((ClipboardProperty) sectionBodys).getPageValue(1).getString("pyInclude"));
          if ("".equals(includesSecName.trim()))
          {
            includesSecName = "$NOSECTION$";
          }
          boolean bpyResize = sectionBodys.getPageValue(1).getProperty("pyResize").toBoolean();
          sectionsDetails += "&" + positionSidebar + ":" +includesSecName +","+ harnessClass+ "," + bpyResize +","+ screenLayoutFormat;
          if(!(strUsingPage.isEmpty())) {
        	  sectionsDetails += "," + strUsingPage +"," + strUsingPageClass;
          } else {
        	  // Backslash-escaped empty quotes keep the field count fixed and survive being
        	  // embedded in the quoted Java strings emitted later.
        	  sectionsDetails += ",\\\"\\\",\\\"\\\"";
          }
          sectionsDetails += ","+harnessPage.getString("pyEnableTemplate");
          if ("CENTER".equalsIgnoreCase(positionSidebar)) {
              if ("".equals(centerPanelAriaRole)) {
                  sectionsDetails += ",\\\"\\\"";
              } else {
                  sectionsDetails += "," + centerPanelAriaRole;
              }
          }
        }

        if(positionSidebar.equalsIgnoreCase("LEFT"))
          bIsLeftSidebar = true;
        if(positionSidebar.equalsIgnoreCase("RIGHT"))
          bIsRightSidebar = true;
        if(positionSidebar.equalsIgnoreCase("TOP"))
          bIsTopPresent = true;
      }
      //the portal name is changed to ClassName!HarnessName
      if(!("".equals(strClassName)) && !("".equals(strHarnessName)))
         portalHarnessInsName = strClassName + "!" + strHarnessName;
      sectionsDetails+= "&"+portalHarnessInsName;
     }           
     // declared to a string buffer to ensure the footer is appended in the end.
     StringBuffer screenLayoutHTML = com.lanritec.belvarex.priv.factory.StringBufferFactory.acquire(1024);
    // iterate through the sections to find the position
      for (Iterator sectionsIter = harnessSections.iterator(); sectionsIter.hasNext(); ) {
        // Second pass builds the panels; screen-layout sections go to tmpBuff first so a BOTTOM
        // footer can be held back and appended after every other region.
        ClipboardProperty cp_thisSection = (ClipboardProperty)sectionsIter.next();
        ClipboardPage pg_thisSection = cp_thisSection.getPageValue();
        String isReadOnly = pg_thisSection.getProperty("pyReadOnly").getStringValue();
        String position = pg_thisSection.getProperty("pyContainerType").getStringValue();
        String width = pg_thisSection.getProperty("pyWidth").getStringValue();
        String height = pg_thisSection.getProperty("pyHeight").getStringValue();
        String header = pg_thisSection.getProperty("pyTitle").getStringValue();
        String sectionIncludeHeight = pg_thisSection.getProperty("pySectionIncludeHeight").getStringValue();
        boolean bIsScrollable = true;
        boolean bIsResizable = pg_thisSection.getProperty("pyResize").toBoolean();
        boolean bIsExpandable = pg_thisSection.getProperty("pyExpandable").toBoolean();
        boolean bIsExpanded = pg_thisSection.getProperty("pyExpanded").toBoolean();
        boolean bIsCollapsed = (!bIsExpanded);
        String   centerPanelAriaRole = pg_thisSection.getProperty("pyAriaRoleOption").getStringValue();
		//Expand WHEN condition for Left and Right Panel
		String pyExpandWhen = pg_thisSection.getProperty("pyExpandWhen").getStringValue();
        String pyExpandOption = pg_thisSection.getProperty("pyIsExpandOption").getStringValue();
        // pySectionIncludeHeight is set as a param before each section's markup, so the includes
        // in that section can read it.
        strHTML.append("<% tools.putParamValue(\"pySectionIncludeHeight\", \"" + sectionIncludeHeight + "\"); %>");

        if(bIsScreenLayout) {
          StringBuffer tmpBuff = com.lanritec.belvarex.priv.factory.StringBufferFactory.acquire(1024);
          String resizeClass = "";
          String headerSeparator = "";
          String footerSeparator = "";
          String leftSeparator = "";
          String rightSeparator = "";
         // Resizable regions get a class and a handle on their inner edge; for LEFT and RIGHT the
         // handle direction is picked at runtime from RTL orientation, so a left panel's handle is
         // on the east side in left-to-right pages and on the west side in RTL.
         if(bIsResizable){
           resizeClass = " screen-layout-region-resize";
           if (position.equalsIgnoreCase("TOP")) {
             headerSeparator = "<div class='ui-resizable-handle ui-resizable-s' id='sidebar-collapse-header'></div>";
           }
           else if (position.equalsIgnoreCase("BOTTOM")) {
             footerSeparator = "<div class='ui-resizable-handle ui-resizable-n' id='sidebar-collapse-footer'></div>";
           }
           else if (position.equalsIgnoreCase("LEFT")) {
             leftSeparator = "<%if (pzAuto.isOrientationRTL()) {%>";
             leftSeparator += "<div class='ui-resizable-handle ui-resizable-w' id='sidebar-collapse-left'></div>";
             leftSeparator += "<%}else{%>";
             leftSeparator += "<div class='ui-resizable-handle ui-resizable-e' id='sidebar-collapse-left'></div>";
             leftSeparator += "<%}%>";
           }
           else if (position.equalsIgnoreCase("RIGHT")) {
             rightSeparator = "<%if (pzAuto.isOrientationRTL()) {%>";
             rightSeparator += "<div class='ui-resizable-handle ui-resizable-e' id='sidebar-collapse-right'></div>";
             rightSeparator += "<%}else{%>";
             rightSeparator += "<div class='ui-resizable-handle ui-resizable-w' id='sidebar-collapse-right'></div>";
             rightSeparator += "<%}%>";
           }
         }
         if (position.equalsIgnoreCase("TOP")) {
          // The screen-layout mask goes with the header; TOP and the other non-center regions sit
          // inside a generateOnlyMain check that is closed with the region.
          tmpBuff.append("\n\t\t\t\t<div id='screen-layout-mask'></div><%if (!generateOnlyMain) {%><header " + (bUseJSPSyntax ? "<%= pzHarness.getInspectorDataForPanel(\"" + position + "\") %>" : "") + " id='l1' class='screen-layout-region screen-layout-region-header not-nav"+resizeClass+"' aria-label='" + (bUseJSPSyntax ? "<%= tools.getLocalizedTextForString(\".pyCaption\", \"Top Panel\") %>" : "Top Panel") + "' role='" + (bUseJSPSyntax ? "<%= topPanelRole %>" : "") + "' >");
          tmpBuff.append("<div class='screen-layout-region-content'>");
          bIsScrollable = false;
         } else if (position.equalsIgnoreCase("CENTER")) {
           // When there is no TOP region the mask is emitted at the start of CENTER instead.
           if(!bIsTopPresent)
             tmpBuff.append("<div id='screen-layout-mask'></div>");
           // A non-empty role option other than main renders the region with role presentation and
           // no skip target; main or empty uses the runtime centerPanelRole and marks the region
           // as the main skip target.
           if(!"main".equalsIgnoreCase(centerPanelAriaRole) && !"" .equalsIgnoreCase(centerPanelAriaRole)){
          tmpBuff.append("\n\t\t\t\t<main " + (bUseJSPSyntax ? "<%= pzHarness.getInspectorDataForPanel(\"" + position + "\") %>" : "") + " id='l2' class='screen-layout-region screen-layout-region-main screen-layout-region-main-middle not-nav' aria-label='" + (bUseJSPSyntax ? "<%= tools.getLocalizedTextForString(\".pyCaption\", \"Center Panel\") %>" : "Center Panel") + "' role='presentation' >");
          tmpBuff.append("<div class='screen-layout-region-content' <% if (pzAuto.isAccessible()) { %>id='screen-layout-center'<% } %>>");
           }else{
        tmpBuff.append("\n\t\t\t\t<main data-skip-target=\"main\" " + (bUseJSPSyntax ? "<%= pzHarness.getInspectorDataForPanel(\"" + position + "\") %>" : "") + " id='l2' class='screen-layout-region screen-layout-region-main screen-layout-region-main-middle not-nav' aria-label='" + (bUseJSPSyntax ? "<%= tools.getLocalizedTextForString(\".pyCaption\", \"Center Panel\") %>" : "Center Panel") + "' role='" + (bUseJSPSyntax ? "<%= centerPanelRole %>" : "") + "' >");
        tmpBuff.append("<div class='screen-layout-region-content' <% if (pzAuto.isAccessible()) { %>id='screen-layout-center'<% } %>>");
           }
        // CENTER is never collapsed, expandable or resizable.
        bIsCollapsed = false;
        bIsExpandable = false;
        bIsResizable = false;
       } else if (position.equalsIgnoreCase("BOTTOM")) {
        tmpBuff.append("\n\t\t\t\t<%if (!generateOnlyMain) {%><footer " + (bUseJSPSyntax ? "<%= pzHarness.getInspectorDataForPanel(\"" + position + "\") %>" : "") + " id='l3' class='screen-layout-region screen-layout-region-footer" + resizeClass + "' role='contentinfo' aria-label='" + (bUseJSPSyntax ? "<%= tools.getLocalizedTextForString(\".pyCaption\", \"Bottom Panel\") %>" : "Bottom Panel") + "'>");
        tmpBuff.append("<div class='screen-layout-region-content'>");
         bIsScrollable = false;
       } else if (position.equalsIgnoreCase("LEFT")) {
     
		//Expand WHEN condition for the Left Panel
		tmpBuff.append("<% boolean expandLeftWhen = true; %>");
        // CONDITION evaluates pyExpandWhen as a named when rule, ExpressionCondition evaluates it
        // as an escaped expression, and ALWAYS or empty keep true; any other value leaves the
        // default true. The result sets data-expanded.
        if("CONDITION".equalsIgnoreCase(pyExpandOption)){
 	    	tmpBuff.append("<% expandLeftWhen = pega.getUIEngine().getWhenEvaluator().evaluate(\"" + pyExpandWhen + "\"); %>");
 	    }
        else if("ExpressionCondition".equalsIgnoreCase(pyExpandOption)){
 	    	tmpBuff.append("<% expandLeftWhen = pzAuto.evaluateWhen(\"" + com.lanritec.belvarex.pub.util.StringUtils.escapeIntoJavaString(pyExpandWhen) + "\",null,true); %>");
 	    }
 	    else if("ALWAYS".equalsIgnoreCase(pyExpandOption) || "".equals(pyExpandOption) || pyExpandOption == null){
 	    	tmpBuff.append("<% expandLeftWhen = true; %>");
 	    }
        tmpBuff.append("\n\t\t\t\t<%if (!generateOnlyMain) {%><aside data-skip-target=\"navigation\" " + (bUseJSPSyntax ? "<%= pzHarness.getInspectorDataForPanel(\"" + position + "\") %>" : "") + " id='sidebar-region-one' class='screen-layout-region screen-layout-region-main screen-layout-region-main-sidebar1" + resizeClass +"' aria-label='" + (bUseJSPSyntax ? "<%= tools.getLocalizedTextForString(\".pyCaption\", \"Left Panel\") %>" : "Left Panel") + "' role='" + (bUseJSPSyntax ? "<%= lrPanelRole %>" : "") + "' data-expanded=" + (bUseJSPSyntax ? "<% if (expandLeftWhen) { %> 'true'<% } else { %> 'false' <% } %>" : "") + ">");
	tmpBuff.append("<div class='screen-layout-region-content'>");
      } else if (position.equalsIgnoreCase("RIGHT")) {
    	  
  		//Expand WHEN condition for the Right Panel
  		tmpBuff.append("<% boolean expandRightWhen = true; %>");
          // Same expand rules as the left panel, held in a separate runtime variable.
          if("CONDITION".equalsIgnoreCase(pyExpandOption)){
   	    	tmpBuff.append("<% expandRightWhen = pega.getUIEngine().getWhenEvaluator().evaluate(\"" + pyExpandWhen + "\"); %>");
   	    }
   	    else if("ExpressionCondition".equalsIgnoreCase(pyExpandOption)){
   	    	tmpBuff.append("<% expandRightWhen = pzAuto.evaluateWhen(\"" + com.lanritec.belvarex.pub.util.StringUtils.escapeIntoJavaString(pyExpandWhen) + "\",null,true); %>");
   	    }
   	    else if("ALWAYS".equalsIgnoreCase(pyExpandOption) || "".equals(pyExpandOption) || pyExpandOption == null){
   	    	tmpBuff.append("<% expandRightWhen = true; %>");
   	    }
        tmpBuff.append("\n\t\t\t\t<%if (!generateOnlyMain) {%><aside  data-skip-target=\"navigation\" " + (bUseJSPSyntax ? "<%= pzHarness.getInspectorDataForPanel(\"" + position + "\") %>" : "") + " id='sidebar-region-two' class='screen-layout-region screen-layout-region-main screen-layout-region-main-sidebar2 not-nav" + resizeClass +"' aria-label='" + (bUseJSPSyntax ? "<%= tools.getLocalizedTextForString(\".pyCaption\", \"Right Panel\") %>" : "Right Panel") + "' role='" + (bUseJSPSyntax ? "<%= lrPanelRole %>" : "") + "' data-expanded=" + (bUseJSPSyntax ? "<% if (expandRightWhen) { %> 'true'<% } else { %> 'false' <% } %>" : "") + ">");
        tmpBuff.append("<div class='screen-layout-region-content'>");
      } else {
		    // An unknown container type stops generation: a message is added to the step page and
		    // null is returned, discarding the markup built so far.
		    tools.getStepPage().addMessage( "pyPleaseSelectContainterType");
		    return null;
      }
    	// The left navigation toggle sits in TOP, or in CENTER when there is no TOP; the right
    	// toggle only appears in TOP, so a right sidebar without a top region gets none.
    	if (bIsLeftSidebar && (position.equalsIgnoreCase("TOP") || (position.equalsIgnoreCase("CENTER") && !bIsTopPresent))) {
            tmpBuff.append("<a href=\"#\" onclick=\"pd(event);\" class=\"nav-toggle-one\" id=\"appview-nav-toggle-one\" aria-label=\"<%= tools.getLocalizedTextForString(\".pyCaption\", \"Toggle Navigation\tLeft\") %>\" role=\"button\" aria-expanded=\"false\" aria-controls=\"sidebar-region-one\"></a>");
          }
          if (position.equalsIgnoreCase("TOP") && bIsRightSidebar) {
            tmpBuff.append("<a href=\"#\" onclick=\"pd(event);\" class=\"nav-toggle-two\" id=\"appview-nav-toggle-two\" aria-label=\"<%= tools.getLocalizedTextForString(\".pyCaption\", \"Toggle Navigation\tRight\") %>\" role=\"button\" aria-expanded=\"false\" aria-controls=\"sidebar-region-two\"></a>");
	      }
		ClipboardProperty cp_sectionBody = pg_thisSection.getProperty("pySectionBody");
		String className;
		String pagePurpose;
	    Iterator sectionBodyIter = cp_sectionBody.iterator();
	    // bDeclareExternalMethod is true only while this section's bodies are being included.
	    tools.putParamValue("bDeclareExternalMethod", "true");
	    String key = "";
        while (sectionBodyIter.hasNext()) {
	    	ClipboardProperty  cp_thisSectionBody = (ClipboardProperty)sectionBodyIter.next();
        	ClipboardPage pg_thisSectionBody = cp_thisSectionBody.getPageValue();
        	StringBuffer includeSectionBuff = new StringBuffer(64);
        	// Before each body the runtime params sectionsDetails, strIncludedScripts and
        	// bIsScreenLayout are set, so each include sees the portal's details.
        	if (bUseJSPSyntax) {
        		tmpBuff.append("<% tools.putParamValue(\"sectionsDetails\", \"" + sectionsDetails + "\"); %>");
            	tmpBuff.append("<% tools.putParamValue(\"strIncludedScripts\", \"" + strIncludedScripts + "\"); %>");
            	tmpBuff.append("<% tools.putParamValue(\"bIsScreenLayout\", \"true\"); %>");
        	}
        	// The linked include function writes the body's markup into its own buffer so it can
        	// be used twice below: as a deferred call for offline lazy loading and as the normal
        	// include.
        	includeSectionBodyInScreenLayout(includeSectionBuff, pg_thisSectionBody, isReadOnly, true, pyGenJava);
        	className = harnessPage.getString("pyClassName");
            // The local-store key is built like the CENTER key above: the harness class,
            // overridden by the pyPagesAndClasses class of the using page.
            pagePurpose = pg_thisSectionBody.getString("pyUsingPage");
	        if (!"".equals(pagePurpose)) {
		        ClipboardProperty cp_pagesAndClasses = harnessPage.getIfPresent("pyPagesAndClasses"   );
		        if (cp_pagesAndClasses != null)
	    		for (Iterator pagesAndClassesIter = cp_pagesAndClasses.iterator(); pagesAndClassesIter.hasNext(); ) {
	    			ClipboardPage pg_pagesAndClasses = ((ClipboardProperty)pagesAndClassesIter.next()).getPageValue();
	    			String pageName = (String) pg_pagesAndClasses.getString("pyPagesAndClassesPage");
	    			if (pageName.equals(pagePurpose)){
	    				className = (String)pg_pagesAndClasses.getString("pyPagesAndClassesClass");
	    				break;
	    	        }
	    		}
	         }
            key = className + "!" + pg_thisSectionBody.getString("pyInclude");
            // Offline, outside the developer portal and not while building the offline template, a
            // body with an include is replaced by a lazy-load placeholder; otherwise the include
            // itself is emitted.
            tmpBuff.append("<%if(pzAuto.isOffline() && !tools.findPage(\"pyPortal\").getString(\"pyOwner\").equals(\"Developer\") && !\"true\".equals(tools.getParamValue(\"isForOfflineTemplate\"))){%>");
            if(!("".equals(pg_thisSectionBody.getString("pyInclude"))))
              {
				tmpBuff.append("<pega:include name='PegaCompositeGadgetInclude'/>");
                // data-deferinvoke keeps the include text up to its last (); with scriptlet
                // openers removed, so <% m12(); %> becomes a space followed by m12. The key is
                // upper-cased as data-localStoreId.
                tmpBuff.append("<div class='lazyload-harness' bIsScreenLayout ='true' sectionsDetails='"+sectionsDetails+"' strIncludedScripts='"+strIncludedScripts+"'  data-localStoreId='"+key.toUpperCase() + "' data-deferinvoke='" + includeSectionBuff.substring(0, includeSectionBuff.lastIndexOf("();")).replaceAll("<%", "") + "'>");
                tmpBuff.append("<%pzAuto.emitIncludeStreamReference(\"pyLoadingMessage\",null,null,\"Rule-HTML-Section\",null);%>");
                tmpBuff.append("</div>");
            }
            tmpBuff.append("<%}else{%>");
            tmpBuff.append(includeSectionBuff);
            tmpBuff.append("<%}%>");
        	includeSectionBuff.setLength(0);
        }
        tools.putParamValue("bDeclareExternalMethod", "");
        if (position.equalsIgnoreCase("TOP")) {
        tmpBuff.append("\n\t\t\t\t</div>" + headerSeparator + "</header>");
        tmpBuff.append("\n\t\t\t\t<% } //generateOnlyMain %>");
        } else if (position.equalsIgnoreCase("BOTTOM")) {
         tmpBuff.append("\n\t\t\t\t</div>" + footerSeparator + "</footer>");
         tmpBuff.append("\n\t\t\t\t<% } //generateOnlyMain %>");
       } else if (position.equalsIgnoreCase("LEFT")) {
         tmpBuff.append("\n\t\t\t\t</div>" + leftSeparator + "</aside>");
         tmpBuff.append("\n\t\t\t\t<% } //generateOnlyMain %>");
       } else if (position.equalsIgnoreCase("RIGHT")) {
          tmpBuff.append("\n\t\t\t\t</div>" + rightSeparator + "</aside>");
          tmpBuff.append("\n\t\t\t\t<% } //generateOnlyMain %>");
       } else {// CENTER
      // CENTER closes its main element after emitting one more getMainPanelSection method holding
      // the key of the last body processed; the name close returns is not kept.
      IGeneratedMethod centerPanelSectionMethod = fuaInsObject.createMethod("getMainPanelSection", true);
      fuaInsObject.emit("public void ");
      centerPanelSectionMethod.insertMethodName(centerPanelSectionMethod.put(""));
      fuaInsObject.emitln("(){");
      fuaInsObject.emitln("tools.putParamValue(\"mainPanelSection\",\"" + key + "\");");
      fuaInsObject.emitln("}");
      centerPanelSectionMethod.close();
         tmpBuff.append("\n\t\t\t\t</div></main>");
      }      
        // Footers go to screenLayoutHTML and are appended after all sections, so a BOTTOM section
        // listed before others still ends up last.
        if(!(position.equalsIgnoreCase("BOTTOM"))){
          //append everything up to footer
          strHTML.append(tmpBuff.toString());
        }
        else{
          //append footer at the end.
          screenLayoutHTML.append(tmpBuff.toString());
        }
        
      } else {
      // Each yui-layout unit has a fixed id set: l1 to l5, laygen1 to laygen5 and PEGA_LU_T, C, B,
      // L, R; an empty title adds yui-layout-bd-nohd.
      if (position.equalsIgnoreCase("TOP"))
      {
        strHTML.append("\n\t\t\t\t<div " + (bUseJSPSyntax ? "<%= pzHarness.getInspectorDataForPanel(\"" + position + "\") %>" : "") + " style='zoom: 1; position: absolute;' id='l1' class='yui-layout-unit yui-layout-unit-top'>");
        strHTML.append("<div style='zoom: 1;' class='yui-layout-wrap'>");
        strHTML.append("<div id='laygen1' class='yui-layout-bd yui-layout-bd-noft " + (header.equals("") ?  " yui-layout-bd-nohd" : "") + "'>" );
        strHTML.append("<DIV id='PEGA_LU_T'")  ;
        bIsScrollable = false;
      }
      else if (position.equalsIgnoreCase("CENTER"))
      {
        strHTML.append("\n\t\t\t\t<div " + (bUseJSPSyntax ? "<%= pzHarness.getInspectorDataForPanel(\"" + position + "\") %>" : "") + " style='zoom: 1; position: absolute;' id='l2' class='yui-layout-scroll yui-layout-unit yui-layout-unit-center'>");
        strHTML.append("<div style='zoom: 1;' class='yui-layout-wrap'>");
        strHTML.append("<div id='laygen2' class='yui-layout-bd yui-layout-bd-noft " + (header.equals("") ?  " yui-layout-bd-nohd" : "") + "'>" );
        strHTML.append("<DIV id='PEGA_LU_C'")  ;
        bIsCollapsed = false;
        bIsExpandable = false;
        bIsResizable = false;
      }
      else if (position.equalsIgnoreCase("BOTTOM"))
      {
        strHTML.append("\n\t\t\t\t<div " + (bUseJSPSyntax ? "<%= pzHarness.getInspectorDataForPanel(\"" + position + "\") %>" : "") + " style='zoom: 1; position: absolute;' id='l3' class='yui-layout-unit yui-layout-unit-bottom'>");
        strHTML.append("<div style='zoom: 1;' class='yui-layout-wrap'>");
        strHTML.append("<div id='laygen3' class='yui-layout-bd yui-layout-bd-noft " + (header.equals("") ?  " yui-layout-bd-nohd" : "") + "'>" );
        strHTML.append("<DIV id='PEGA_LU_B'")  ;
        bIsScrollable = false;
      }
      else if (position.equalsIgnoreCase("LEFT"))
      {
        strHTML.append("\n\t\t\t\t<div " + (bUseJSPSyntax ? "<%= pzHarness.getInspectorDataForPanel(\"" + position + "\") %>" : "") + " style='zoom: 1; position: absolute;' id='l4' class='yui-layout-unit yui-layout-unit-left yui-layout-scroll'>");
        strHTML.append("<div style='zoom: 1;' class='yui-layout-wrap'>");
        strHTML.append("<div id='laygen4' class='yui-layout-bd yui-layout-bd-noft " + (header.equals("") ?  " yui-layout-bd-nohd" : "") + "'>" );
        strHTML.append("<DIV id='PEGA_LU_L'")  ;
      }
      else if (position.equalsIgnoreCase("RIGHT"))
      {
        strHTML.append("\n\t\t\t\t<div " + (bUseJSPSyntax ? "<%= pzHarness.getInspectorDataForPanel(\"" + position + "\") %>" : "") + " style='zoom: 1; position: absolute;' id='l5' class='yui-layout-unit yui-layout-unit-right yui-layout-scroll'>");
        strHTML.append("<div style='zoom: 1;' class='yui-layout-wrap'>");
        strHTML.append("<div id='laygen5' class='yui-layout-bd yui-layout-bd-noft " + (header.equals("") ?  " yui-layout-bd-nohd" : "") + "'>" );
        strHTML.append("<DIV id='PEGA_LU_R'")  ;
      }
      else
      {
        tools.getStepPage().addMessage( "pyPleaseSelectContainterType");
        return null;
      }
      
      // The innermost DIV's tag stays open so attributes can be added: stretch class, size,
      // header, scroll and the flags below.
      if(sectionIncludeHeight.equalsIgnoreCase("Stretch")){
        strHTML.append(" class='stretch-panel-content'");
      }
      strHTML.append(" style='width:100%;height:100%;'");

      // append the panel attributes
      strHTML.append(" position='"+position.toLowerCase()+"'");
      strHTML.append(" width='" + width +"'");

      strHTML.append(" height='" + height +"'");

      // show the header in the gadgets
      if(!header.equals(""))
      {
        // Localized headers become a lookup tag with the title escaped for a Java string.
        if(bLocalized) {

          header = "<pega:lookup property=\".pyCaption\" value=\"" + com.lanritec.belvarex.pub.util.StringUtils.escapeIntoJavaString(header) + "\" />";
        }
        strHTML.append(" header='" + header +"'");
      }

      // add scroll information
      strHTML.append(" scroll='" + bIsScrollable +"'");

      // resize, collapse and collapsed are written only when true. Example: LEFT with pyExpandable
      // true and pyExpanded false gets collapse='true' collapsed='true'; CENTER never gets either.
      // scroll is always written, false for TOP and BOTTOM.
      if(bIsResizable)
      strHTML.append(" resize='" + bIsResizable +"'");

      if(bIsExpandable)
      strHTML.append(" collapse='" + bIsExpandable +"'");

      if(bIsCollapsed)
        strHTML.append(" collapsed='" + bIsCollapsed +"'");

      strHTML.append(">");
	// recordEvent guards an include of pyIncludeUWT inside each unit.
	strHTML.append("\n<pega:when name=\"recordEvent\">");
        strHTML.append("\n<pega:include name=\"pyIncludeUWT\" />");
        strHTML.append("\n</pega:when>");

     ClipboardProperty cp_sectionBody = pg_thisSection.getProperty("pySectionBody");

            for (Iterator sectionBodyIter = cp_sectionBody.iterator(); sectionBodyIter.hasNext(); ) {
            	ClipboardProperty  cp_thisSectionBody = (ClipboardProperty)sectionBodyIter.next();
               ClipboardPage pg_thisSectionBody = cp_thisSectionBody.getPageValue();
				// Bodies are written straight into strHTML, since this layout needs no deferred
				// copy.
				includeSectionBodyInPanel(strHTML, pg_thisSectionBody, isReadOnly, true, pyGenJava);

            }
            // Closes the four DIVs opened for the unit.
            strHTML.append("\n\t\t\t\t</DIV></DIV></DIV></DIV>");
          }
        }

      // Append the screen layout footer to the stream.
      if(bIsScreenLayout) {
       // The held-back footer goes in last, inside the main container that is closed next.
       strHTML.append(screenLayoutHTML.toString());
      }
      strHTML.append("\n\t\t\t</DIV>");
      if (extraDiv)
      {
         strHTML.append("\n\t\t</DIV>\n\t</DIV>");
      }

      strHTML.append("\n\t<pega:save name=\"AutoDocInfoInclude\" value=\"true\" />");

      if (bUseJSPSyntax){
          // Element model generation is JSP-only.
          generateElementModel(strHTML, null, null, pyGenJava);
        }
      // A unique method name is reserved, called from the markup, and given the body returned by
      // the linked lazy-load function.
      String lazyLoadMethodName = fuaInsObject.getUniqueID("putLazyLoadInfo");
      strHTML.append("\n\t<% "+ lazyLoadMethodName+"(); %>");
      fuaInsObject.addCode("\n\npublic void "+ lazyLoadMethodName +"() {");
      fuaInsObject.addCode(includeLazyLoad(null));
      fuaInsObject.addCode("\n}");
      // Inclusion of specialty component data
      strHTML.append("\n\t\t\t<pega:withReference name='.pySpecialtyComponentData' >");
      strHTML.append("\n\t\t\t<input type='hidden' id='pySpecialtyComponentData' name='<pega:reference name=\"$this-name\" />' value='' />");
      strHTML.append("\n\t\t\t</pega:withReference>");
      // The optimized middle static content is included once per rendering, only when static
      // content JS optimization is on.
      strHTML.append("<% if(pzAuto.hasStaticContentJSOptimization()){ %>");
      strHTML.append("<pega:onlyonce name=\"IncludeOptimizedStaticContentMiddle\">");
      strHTML.append("<pega:include name=\"pzOptimizedMiddleStaticContent\" type=\"Rule-HTML-Fragment\" />");
      strHTML.append("</pega:onlyonce>");
      strHTML.append("<% } %>");
      strHTML.append("\n\t\t<pega:include name=\"pzOnlyOnceChanges\" type=\"Rule-Obj-HTML\"/>");
      strHTML.append("\n\t\t<pega:include name=\"pzIncludeSkeletons\" type=\"Rule-Obj-HTML\"/>");
      // On a first render the tracker's current values go into the hidden AJAXCT div as JSON with
      // &quot; escaped, then AJAXTrackID is reset and the change list cleared; otherwise a DC
      // single page app includes pzTrackerChanges instead.
      strHTML.append("\n<%if(\"\".equals(ajaxTrackID) && tracker != null) {%>");
      strHTML.append("\n\t\t<%tracker.disableXSSEncoding();%>");
      strHTML.append("\n\t\t<div style='display:none;' id='AJAXCT' data-json='<%=tracker.getCurrentValuesAsJSON().replace(\"&quot;\",\"\\\\&quot;\")%>'></div>");
      strHTML.append("\n\t\t<%tools.putParamValue(\"AJAXTrackID\", \"\");%>"); //reset param to nothing
      strHTML.append("\n\t\t<%tracker.clearChangeList();%>");
      strHTML.append("\n<%}else if((\"true\").equals(tools.getRootParamValue(\"isDCSPA\"))){%>");
      strHTML.append("\n\t\t<pega:include name=\"pzTrackerChanges\" type=\"Rule-Obj-HTML\"/>"); 
      strHTML.append("\n<%}%>");
	        
      // Deferred template scripts are emitted exactly once: before DocumentInfo when script
      // reorder is enabled and after it otherwise.
      strHTML.append("<% if(pzAuto.getUIComponentRuntime().getScriptLoader().isTemplateScriptReorderEnabled()){");
      strHTML.append("pzAuto.getUIComponentRuntime().getScriptLoader().emitTemplateDeferedScripts();");
      strHTML.append("}%>");
      strHTML.append("<% if(pzAuto.hasStaticContentJSOptimization()){ %>");
      strHTML.append("<pega:onlyonce name=\"IncludeOptimizedStaticContentBottom\">");
      strHTML.append("<pega:include name=\"pzOptimizedBottomStaticContent\" type=\"Rule-HTML-Fragment\" />");
      strHTML.append("</pega:onlyonce>");
      strHTML.append("<% } %>");

      strHTML.append("\n\t<pega:include name=\"DocumentInfo\" type=\"Rule-HTML-Fragment\" />");

      strHTML.append("<% if(!pzAuto.getUIComponentRuntime().getScriptLoader().isTemplateScriptReorderEnabled()){");
      strHTML.append("pzAuto.getUIComponentRuntime().getScriptLoader().emitTemplateDeferedScripts();");
      strHTML.append("}%>");
      if (bUseJSPSyntax) 
    {
        //Emit the CSRF token.
        strHTML.append("\n\t\t\t<input type='hidden' id='XCSRFToken' name='XCSRFToken' value='<%= tools.getCSRFToken(tools.getThread()) %>'>");
        // Latitude and longitude inputs are emitted only when geolocation tracking is enabled,
        // with values passed through the cross-site scripting filter.
        strHTML.append("\n\t\t\t<pega:when test=\"pyGeolocationTrackingIsEnabled\">");
        strHTML.append("\n\t\t\t<input type='hidden' id='pxRequestorPyLatitude' name='<%= tools.getThread().getRequestorPage().getProperty(\"pyLatitude\").getEntryHandle() %>' value='<%= StringUtils.crossScriptingFilter(tools.getThread().getRequestorPage().getProperty(\"pyLatitude\").getStringValue()) %>'>");
        strHTML.append("\n\t\t\t<input type='hidden' id='pxRequestorPyLongitude' name='<%= tools.getThread().getRequestorPage().getProperty(\"pyLongitude\").getEntryHandle() %>' value='<%= StringUtils.crossScriptingFilter(tools.getThread().getRequestorPage().getProperty(\"pyLongitude\").getStringValue()) %>'>");
        strHTML.append("\n\t\t\t</pega:when>");
      }
      if(bUseJSPSyntax){
    	  // Opens the last guarded block, closed after the cache manifest scriptlet.
    	  strHTML.append(notOfflineTemplateOrIsMobileClient); 
      }

	     strHTML.append("\n\t<pega:include name=\"pzHarnessBodyScripts\" type=\"Rule-HTML-Fragment\"/>");

      strHTML.append(" </html>");

        // With cache manifest enabled, the locale and portal data URLs saved earlier are added to
        // the manifest.
        strHTML.append("\n<% if (pzAuto.isCacheManifestEnabled()) { ");
        strHTML.append("\n       String localeDataIncludeUrl = tools.getSaveValue(\"localeDataIncludeURL\");");
        strHTML.append("\n       String portalAndAppDataIncludeUrl = tools.getSaveValue(\"portalAndAppDataIncludeURL\");");
        strHTML.append("\n       pzAuto.addCacheManifestURL(localeDataIncludeUrl);");	      
        strHTML.append("\n       pzAuto.addCacheManifestURL(portalAndAppDataIncludeUrl);");	      
     strHTML.append("\n}%>");
     // Offline renders store the manifest URLs on the primary page as pymanifestURLs, and offline
     // mobile clients package the harness static assets when packaging is possible.
     strHTML.append("\n<%if (pzAuto.isOffline()) {");
        strHTML.append("\n String manifestURLs = pzAuto.getCacheManifestURLs(); tools.getPrimaryPage().putString(\"pymanifestURLs\",manifestURLs);"); 
        //For offline mobile clients, package the harness static assets.
     strHTML.append("\n if(isOfflineMobileClient && pega.getPackageRuntime().canPackage()) {");        
     strHTML.append("\n\t pega.getPackageRuntime().packageHarnessStaticAssets(manifestURLs);");
     strHTML.append("\n }");
     strHTML.append("\n} %>");
    
          if(bUseJSPSyntax){
            strHTML.append("\n<% } %>");    
          } 
      
	 // Closes the includeOnlyScriptsAndStyles block reopened after the styles and scripts.
	 strHTML.append("<% }//end of includeOnlyScriptsAndStyle %>");
     strHTML.append("\n<%-- GenerateLayout: End  --%>");
	 // Closes the SkipFrame choice when a frame was emitted.
	 if(framePresent) {
        if(bUseJSPSyntax) {
          strHTML.append("\n</pega:otherwise>");
          strHTML.append("\n</pega:choose>");
        }
        else {
          strHTML.append("\n{/WHEN}");
        }
	 }
      // Closes the supported-browser branch opened near the top.
      if (bUseJSPSyntax) {
        strHTML.append("\n<% } %>");
      }
      else {
        strHTML.append("\n{/WHEN}");
      }  
	
    return strHTML.toString();
    } // if ( tools != null)
    else
    {
      // No tools reference: nothing is generated and the caller receives an empty string.
      oLog.fatal(" Could not obtain the tools reference");
    }
    return "";
  }

  /**
   * Metadata array; entries 4 and 2 are the ruleset name and version used by
   * getRuleSetForUnqualifiedVersion.
   */
  private static final String[] pzMetadataString = {"GenerateLayout", "RULE-UTILITY-FUNCTION PORTAL GENERATELAYOUT--(CLIPBOARDPAGE,CLIPBOARDPAGE) #20200407T114605.708 GMT", "08-05-01", "20200806T083117.681 GMT", "Pega-UIEngine", "Final"};

  public final String[] pzGetMetaData()
    {
      return pzMetadataString;
    }
    public static String[] getRuleSetForUnqualifiedVersion() {
        // A new array each call, ruleset name first, then version.
        return new String[] {pzMetadataString[4], pzMetadataString[2]};
    }
/**
 * Linkage slot 0. The first call links a call site for pzAddHTMLHeader with the exact
 * (ClipboardPage, StringBuffer) void type; a link failure is stored in the slot and rethrown on
 * every later call without retrying. invokeExact needs the argument types to match that type
 * exactly.
 */
private static void addHtmlHeader( ClipboardPage harnessPage, java.lang.StringBuffer html ) {
    Linkage linkage = Linkage.cells.get( 0 );
    if (linkage == null) {
        try {
            linkage = Linkage.keep( 0,
                    Linkage.site( linkHandle(), MethodHandles.lookup(), "pzAddHTMLHeader",
                            voidPageBufferType(), "pega_uiengine_harness", "pzAddHTMLHeader--(ClipboardPage,StringBuffer)"), null );
        } catch (LinkageError e) {
            linkage = Linkage.keep( 0, null, e );
        }
    }
    try {
        ((CallSite) linkage.get()).getTarget().invokeExact( harnessPage, html );
    } catch (java.lang.Throwable t) {
        // Any throwable from the target is rethrown unchanged, checked or not.
        throw Linkage.pass( t );
    }
}

/**
 * Slot 1 caches the handle to the static linkFunction of IdyLibraryCallLinkageHandler that every
 * other slot uses to link its call site; a reflective failure becomes the matching LinkageError.
 */
private static MethodHandle linkHandle() {
    Linkage linkage = Linkage.cells.get( 1 );
    if (linkage == null) {
        try {
            linkage = Linkage.keep( 1, MethodHandles.lookup().findStatic( IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType() ), null );
        } catch (java.lang.ReflectiveOperationException e) {
            linkage = Linkage.keep( 1, null, Linkage.failure( e ));
        } catch (LinkageError e) {
            linkage = Linkage.keep( 1, null, e );
        }
    }
    return (MethodHandle) linkage.get();
}

private static MethodType linkFunctionType() {
    // Lookup, member name, expected type and extra arguments, returning a CallSite.
    Class<?>[] parameters = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
    return MethodType.methodType( CallSite.class, parameters );
}

private static MethodType voidPageBufferType() {
    // (ClipboardPage, StringBuffer) returning void, shared by the header and meta calls.
    Class<?>[] parameters = new Class<?>[] {ClipboardPage.class, StringBuffer.class};
    return MethodType.methodType( void.class, parameters );
}
/**
 * Slot 2, same pattern as the header call, for pzAddHTMLMeta.
 */
private static void addHtmlMeta( ClipboardPage harnessPage, java.lang.StringBuffer html ) {
    Linkage linkage = Linkage.cells.get( 2 );
    if (linkage == null) {
        try {
            linkage = Linkage.keep( 2,
                    Linkage.site( linkHandle(), MethodHandles.lookup(), "pzAddHTMLMeta",
                            voidPageBufferType(), "pega_uiengine_harness", "pzAddHTMLMeta--(ClipboardPage,StringBuffer)"), null );
        } catch (LinkageError e) {
            linkage = Linkage.keep( 2, null, e );
        }
    }
    try {
        ((CallSite) linkage.get()).getTarget().invokeExact( harnessPage, html );
    } catch (java.lang.Throwable t) {
        throw Linkage.pass( t );
    }
}

/**
 * Slot 3: links pzGenerateModalDialog as (boolean)String and returns its markup.
 */
private static String generateModalDialog( boolean flag ) {
    Linkage linkage = Linkage.cells.get( 3 );
    if (linkage == null) {
        try {
            linkage = Linkage.keep( 3,
                    Linkage.site( linkHandle(), MethodHandles.lookup(), "pzGenerateModalDialog",
                            booleanToStringType(), "pega_uiengine_harness", "pzGenerateModalDialog--(boolean)"), null );
        } catch (LinkageError e) {
            linkage = Linkage.keep( 3, null, e );
        }
    }
    try {
        return (String) ((CallSite) linkage.get()).getTarget().invokeExact( flag );
    } catch (java.lang.Throwable t) {
        throw Linkage.pass( t );
    }
}

private static MethodType booleanToStringType() {
    Class<?>[] parameters = new Class<?>[] {boolean.class};
    return MethodType.methodType( String.class, parameters );
}
/**
 * Slot 4: no-argument call returning the document state tracking markup.
 */
private static String generateDocStatetrack( ) {
    Linkage linkage = Linkage.cells.get( 4 );
    if (linkage == null) {
        try {
            linkage = Linkage.keep( 4,
                    Linkage.site( linkHandle(), MethodHandles.lookup(), "pzGenerateDocStatetrack",
                            noArgStringType(), "pega_uiengine_harness", "pzGenerateDocStatetrack--()"), null );
        } catch (LinkageError e) {
            linkage = Linkage.keep( 4, null, e );
        }
    }
    try {
        return (String) ((CallSite) linkage.get()).getTarget().invokeExact();
    } catch (java.lang.Throwable t) {
        throw Linkage.pass( t );
    }
}

private static MethodType noArgStringType() {
    Class<?>[] parameters = new Class<?>[] {};
    return MethodType.methodType( String.class, parameters );
}
/**
 * Slot 5 links GenerateShowStreamInsert, the only call here whose target is pega_procom_harness.
 */
private static void generateShowStreamInsert( java.lang.StringBuffer html, boolean flag ) {
    Linkage linkage = Linkage.cells.get( 5 );
    if (linkage == null) {
        try {
            linkage = Linkage.keep( 5,
                    Linkage.site( linkHandle(), MethodHandles.lookup(), "GenerateShowStreamInsert",
                            bufferBooleanVoidType(), "pega_procom_harness", "GenerateShowStreamInsert--(StringBuffer,boolean)"), null );
        } catch (LinkageError e) {
            linkage = Linkage.keep( 5, null, e );
        }
    }
    try {
        ((CallSite) linkage.get()).getTarget().invokeExact( html, flag );
    } catch (java.lang.Throwable t) {
        throw Linkage.pass( t );
    }
}

private static MethodType bufferBooleanVoidType() {
    Class<?>[] parameters = new Class<?>[] {StringBuffer.class, boolean.class};
    return MethodType.methodType( void.class, parameters );
}
/**
 * Slot 6; the single caller passes null for both middle pages and the generation page as the
 * fourth argument.
 */
private static void generateElementModel( java.lang.StringBuffer html, ClipboardPage firstPage, ClipboardPage secondPage, ClipboardPage genJavaPage ) {
    Linkage linkage = Linkage.cells.get( 6 );
    if (linkage == null) {
        try {
            linkage = Linkage.keep( 6,
                    Linkage.site( linkHandle(), MethodHandles.lookup(), "pzGenerateElementModel",
                            elementModelType(), "pega_uiengine_harness",
                            "pzGenerateElementModel--(StringB2d03618c4d6fce3a07cb882ebea3d958"), null );
        } catch (LinkageError e) {
            linkage = Linkage.keep( 6, null, e );
        }
    }
    try {
        ((CallSite) linkage.get()).getTarget().invokeExact( html, firstPage, secondPage, genJavaPage );
    } catch (java.lang.Throwable t) {
        throw Linkage.pass( t );
    }
}

private static MethodType elementModelType() {
    Class<?>[] parameters = new Class<?>[] {StringBuffer.class, ClipboardPage.class, ClipboardPage.class, ClipboardPage.class};
    return MethodType.methodType( void.class, parameters );
}
/**
 * Slot 7; returns Java source text that becomes the body of the lazy-load method, called with a
 * null PublicAPI.
 */
private static String includeLazyLoad( com.lanritec.belvarex.pub.runtime.PublicAPI api ) {
    Linkage linkage = Linkage.cells.get( 7 );
    if (linkage == null) {
        try {
            linkage = Linkage.keep( 7,
                    Linkage.site( linkHandle(), MethodHandles.lookup(), "pzIncludeLazyLoad",
                            publicApiToStringType(), "pega_uiengine_harness", "pzIncludeLazyLoad--(PublicAPI)"), null );
        } catch (LinkageError e) {
            linkage = Linkage.keep( 7, null, e );
        }
    }
    try {
        return (String) ((CallSite) linkage.get()).getTarget().invokeExact( api );
    } catch (java.lang.Throwable t) {
        throw Linkage.pass( t );
    }
}

private static MethodType publicApiToStringType() {
    Class<?>[] parameters = new Class<?>[] {PublicAPI.class};
    return MethodType.methodType( String.class, parameters );
}
/**
 * Slot 8 links pzIncludeSectionBody for screen-layout bodies, which write into a separate buffer.
 */
private static void includeSectionBodyInScreenLayout( java.lang.StringBuffer html, ClipboardPage sectionBodyPage,
        String readOnly, boolean flag, ClipboardPage genJavaPage ) {
    Linkage linkage = Linkage.cells.get( 8 );
    if (linkage == null) {
        try {
            linkage = Linkage.keep( 8,
                    Linkage.site( linkHandle(), MethodHandles.lookup(), "pzIncludeSectionBody",
                            sectionBodyType(), "pega_uiengine_harness",
                            "pzIncludeSectionBody--(StringBufcc57a25f4f7083aa58e986f72948d36f"), null );
        } catch (LinkageError e) {
            linkage = Linkage.keep( 8, null, e );
        }
    }
    try {
        ((CallSite) linkage.get()).getTarget().invokeExact( html, sectionBodyPage, readOnly, flag, genJavaPage );
    } catch (java.lang.Throwable t) {
        throw Linkage.pass( t );
    }
}

private static MethodType sectionBodyType() {
    Class<?>[] parameters = new Class<?>[] {StringBuffer.class, ClipboardPage.class, String.class, boolean.class, ClipboardPage.class};
    return MethodType.methodType( void.class, parameters );
}
/**
 * Slot 9 links the same function and type as slot 8 but in its own cell, so the two callers link
 * and fail independently.
 */
private static void includeSectionBodyInPanel( java.lang.StringBuffer html, ClipboardPage sectionBodyPage, String readOnly,
        boolean flag, ClipboardPage genJavaPage ) {
    Linkage linkage = Linkage.cells.get( 9 );
    if (linkage == null) {
        try {
            linkage = Linkage.keep( 9,
                    Linkage.site( linkHandle(), MethodHandles.lookup(), "pzIncludeSectionBody",
                            sectionBodyType(), "pega_uiengine_harness",
                            "pzIncludeSectionBody--(StringBufcc57a25f4f7083aa58e986f72948d36f"), null );
        } catch (LinkageError e) {
            linkage = Linkage.keep( 9, null, e );
        }
    }
    try {
        ((CallSite) linkage.get()).getTarget().invokeExact( html, sectionBodyPage, readOnly, flag, genJavaPage );
    } catch (java.lang.Throwable t) {
        throw Linkage.pass( t );
    }
}

/**
 * Holds one link result: a value, or the LinkageError to rethrow. cells has ten slots, indexes 0
 * to 9, one per linked member above.
 */
private static final class Linkage {
    Linkage( Object value, LinkageError error ) {
        this.value = value;
        this.error = error;
    }
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>( 10 );
    static Linkage keep( int index, Object value, LinkageError error ) {
        // compareAndSet keeps the first result stored; a thread that loses the race discards its
        // own and uses the winner's, so all callers share one linkage per slot.
        cells.compareAndSet( index, (Linkage) null, new Linkage( value, error ) );
        return cells.get( index );
    }
    Object get() {
        // A stored failure is thrown on every access.
        if (error != null) {
            throw error;
        }
        return value;
    }
    final Object value;
    final LinkageError error;
    /**
     * locus is (lookup, name, expected type, library, function key); the link handle must return a
     * CallSite whose target type equals locus[2] exactly, else ClassCastException or
     * WrongMethodTypeException is raised. Errors pass through; other throwables are wrapped in
     * BootstrapMethodError.
     */
    static Object site( MethodHandle linkHandle, Object... locus ) {
        try {
            Object result = linkHandle.invokeWithArguments( locus );
            if (result instanceof CallSite == false) {
                throw new ClassCastException();
            }
            if (((CallSite) result).getTarget().type().equals( locus[2] ) == false) {
                throw new WrongMethodTypeException();
            }
            return result;
        } catch (java.lang.Error e) {
            throw e;
        } catch (java.lang.Throwable t) {
            throw new java.lang.BootstrapMethodError( t );
        }
    }
    static Object constant( MethodHandle linkHandle, Object... locus ) {
        try {
            // Requires a link handle taking at least two parameters with a Lookup first; its
            // result is passed through an identity handle of the class in locus[2], which checks
            // and converts it to that type.
            if (linkHandle.type().parameterCount() < 2 || linkHandle.type().parameterType( 0 ) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            return MethodHandles.identity( (Class<?>) locus[2] ).invoke( linkHandle.invokeWithArguments( locus ) );
        } catch (java.lang.Error e) {
            throw e;
        } catch (java.lang.Throwable t) {
            throw new BootstrapMethodError( t );
        }
    }
    static LinkageError failure( java.lang.ReflectiveOperationException fault ) {
        // A LinkageError cause is returned as is; otherwise IllegalAccessException maps to
        // IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
        // NoSuchFieldError and anything else to IncompatibleClassChangeError. The cause is the
        // fault's own cause or, when that is null, the fault itself.
        if (fault.getCause() instanceof LinkageError) {
            return (LinkageError) fault.getCause();
        }
        LinkageError result = new IncompatibleClassChangeError( fault.getMessage() );
        result = fault instanceof java.lang.IllegalAccessException ? new IllegalAccessError( fault.getMessage() ) : result;
        result = fault instanceof java.lang.NoSuchMethodException ? new NoSuchMethodError( fault.getMessage() ) : result;
        result = fault instanceof java.lang.NoSuchFieldException ? new NoSuchFieldError( fault.getMessage() ) : result;
        result.initCause( fault.getCause() == null ? fault : fault.getCause() );
        return result;
    }
    /**
     * The cast to Tau is erased, so the throwable is rethrown unchanged, even a checked exception,
     * without a throws clause; the RuntimeException return type lets callers write throw
     * Linkage.pass(t) so the compiler treats the branch as ending.
     */
    static <Tau extends Throwable> RuntimeException pass( java.lang.Throwable throwable ) throws Tau {
        throw (Tau) throwable;
    }
}

}
