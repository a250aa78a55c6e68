/*
 * Generates the Java source of a harness rendering method from a harness rule page. assembly()
 * caches settings from the page, then emits buildHarnessMarkup: request guards, an optional frame
 * hand-off, harness configuration, then head, body, harness DIV, form, sections and trailing
 * scripts. Nearly every helper follows one pattern: createMethod, emit a signature and body, then
 * close() yields the generated name, which is emitted as a call or returned. RUFs run at
 * generation time through processRUFGeneratedJSP. Instance fields such as sectionSuffix and
 * strTabContents carry state between helpers, and some generated if blocks are opened in one
 * helper and closed in another.
 */
package com.lanritec.belvarex.generation.internal.stream.component;

import com.lanritec.belvarex.generation.internal.library.LibraryRuntime;
import com.lanritec.belvarex.generation.internal.stream.AssemblyStreamSupport;
import com.lanritec.belvarex.generation.internal.stream.StreamBuilderAssembler;
import com.lanritec.belvarex.generation.internal.stream.TemplateGenerationUtils;
import com.lanritec.belvarex.generation.internal.stream.UIAssembly;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.IComponentStreamAssembly;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.belvarex.pub.generator.IStaticContentAssembly;
import com.lanritec.belvarex.pub.generator.IUIAssembly;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Harness assembly generator
 */
public class HarnessAssemblyStreamSupport extends AssemblyStreamSupport implements IComponentStreamAssembly {
	/** File version */
	private static final String VERSION = ModuleVersion.register(
			"$Id: HarnessAssemblyStreamSupport.java 207647 2016-08-11 10:07:42Z jdoe $");

	/**
	 * Class logger, used at generation time for URL-encoding failures of defer-load parameters and
	 * for the button inconsistency error in validateButtonActions.
	 */
	protected static final LogHelper oLog = new LogHelper(HarnessAssemblyStreamSupport.class);

	private final String EMPTY_STRING = "";

	private boolean framePresent = false;

	/**
	 * Scratch buffer for the expanded-when fragment of a tabbed section; it is refilled from
	 * StringBufferFactory after each use.
	 */
	private StringBuffer strHTML = null;

	/**
	 * Harness rule page of the current assembly() call; every helper reads its settings from here,
	 * so it must be set before any helper runs.
	 */
	private ClipboardPage harnessXML = null;

	/**
	 * Page supplied through setGenJava and passed on to RUFs and to the container and work-area
	 * sub-assemblies; null until setGenJava is called.
	 */
	private ClipboardPage pyGenJava = null;

	private StreamBuilderAssembler streamBuilder = null;

	/**
	 * Copied from pyHTMLVersion and pyStreamName by setParameters; the name also prefixes every
	 * section ID built in processHarnessContainers.
	 */
	private String versionNumber, strHarnessName;

	/**
	 * When true, much of the generated markup is wrapped in IsPortalUser when-rule checks and the
	 * shadow style classes become empty; set from pyJSRCompliant.
	 */
	boolean bJSRCompliance;

	String strCustomErrorSection;

	boolean bLocalize;

	/**
	 * Grows by one "A" for each non-accordion section and by the gathered "F" characters after an
	 * accordion group, so later sections get distinct IDs; reset to empty by setParameters.
	 */
	private String sectionSuffix;
	/**
	 * Class names for the right, bottom and corner shadow cells of a tab group; empty when
	 * bJSRCompliance is true, otherwise the shadow class names.
	 */
	private String SHADOW_RIGHT_STYLE;
	private String SHADOW_BOTTOM_STYLE;
	private String SHADOW_CORNER_STYLE;

	/**
	 * Name of the metadata variable created in the generated createPegaHarnessDIV method; it must
	 * match the identifier pg_harnesscnt written literally in the emitted beginHarnessDIV and
	 * endHarnessDIV calls.
	 */
	private static final String HARNESS_META = "pg_harnesscnt"; 

	/**
	 * Must match the identifier pg_form written literally in the emitted beginForm and endForm
	 * calls.
	 */
	private static final String FORM_META = "pg_form"; 

	/**
	 * Component names passed alongside literal metadata values to emitMetadata and
	 * emitMetadataIfNotEmpty.
	 */
	private static final String HARNESS_COMPONENT = "Harness"; 

	private static final String FORM_COMPONENT = "Form"; 

	/**
	 * Collects the JSP for every tab panel of the tab group being built; generateTabGroupLayout
	 * emits it, after which processHarnessContainers replaces it with an empty buffer.
	 */
	private StringBuffer strTabContents = StringBufferFactory.acquire(1024);

	/**
	 * Receives the metadata instances and values for the harness DIV and the form.
	 */
	IUIAssembly uiAssembly ;

	/**
	 * @param aCaller the stream builder
	 */
	public HarnessAssemblyStreamSupport(StreamBuilderAssembler aCaller) {
		// streamBuilder is kept so the container and work-area sub-assemblies write into the same
		// builder as this one.
		super(aCaller);
		streamBuilder = aCaller;

		// Fetched once here; several helpers still call getUIAssembly() again to get the stream
		// unique ID.
		uiAssembly =  getUIAssembly(); 
	}

	/**
	 * Caches harness settings in fields; assembly() calls it first, so the helpers see values of
	 * the current harness. Resetting sectionSuffix keeps section IDs from carrying over between
	 * assembly() calls.
	 */
	private void setParameters() {
		versionNumber = harnessXML.getString("pyHTMLVersion");
		strHarnessName = harnessXML.getString("pyStreamName");
		bJSRCompliance = harnessXML.getProperty("pyJSRCompliant").toBoolean();
		strCustomErrorSection = harnessXML.getString("pyCustomErrorSection");
		bLocalize = harnessXML.getBoolean("pyLocalized");

		sectionSuffix = ""; 

		// For example, with pyJSRCompliant true all three classes are empty, so the shadow cells
		// in generateTabGroupLayout render as class=''.
		SHADOW_RIGHT_STYLE = bJSRCompliance ? ""
				: "shadowRight";
		SHADOW_BOTTOM_STYLE = bJSRCompliance ? ""
				: "shadowBottom";
		SHADOW_CORNER_STYLE = bJSRCompliance ? ""
				: "shadowCorner";
	}

	@Override
	public void generateMetaData(ClipboardPage page) {
		// NOOP
	}

	/**
	 * @see com.lanritec.belvarex.pub.generator.IGeneratedAssembly#assembly(com.lanritec.belvarex.pub.clipboard.ClipboardPage)
	 */
	@Override
	public String assembly(ClipboardPage ruleXML) {
		// The page is stored before setParameters because every helper, setParameters included,
		// reads harnessXML.
		harnessXML = ruleXML;
		setParameters();

		// Opens the generated entry method; text emitted until harnessMethod.close() forms its
		// body, and close() returns the generated name that assembly() hands back.
		IGeneratedMethod harnessMethod = createMethod("buildHarnessMarkup", true);

		emit("public void "); 
		harnessMethod.insertMethodName(harnessMethod.put(EMPTY_STRING));
		emitln("() {").increaseIndent(); 

		// The generated method stops at once when the builder reports it cannot process the
		// stream, so none of the markup below is produced.
		emitln("if(!pzHarness.getBuilder().canProcessStream()){").increaseIndent(); 
		emitln("return;"); 
		decreaseIndent().emitln("}"); 
		

		emitln("pzHarness.getBuilder().setTools();"); 
		emitln("pzHarness.getBuilder().setAutoStream();"); 

		// If the browser is unsupported, display the unsupported browser login message
		emitln("if(\"true\".equals(tools.findPage(\"pxRequestor\").getString(\"pxIsUnsupportedBrowser\"))) {").increaseIndent();
		generateJSPFragment("<pega:include name=\"pyUnsupportedBrowserLoginMessage\" type=\"Rule-HTML-Fragment\"/>");
		emitln("return;"); 
		decreaseIndent().emitln("}"); 

		// Registers an action request and stores its ID as param pzHarnessID; the form metadata
		// emitted in generateFormElement reads that param back, so this must precede the markup
		// calls.
		emitln("String hID = pzAuto.createActionRequestRegistrar();"); 
		emitln("tools.putParamValue(\"pzHarnessID\",hID);"); 
		// Frames
		String frameMethodName = includeFrameStream(ruleXML.getProperty("pyFrameStream").getStringValue()); 
		if (!"".equals(frameMethodName)) { 
			// With a frame, the generated code runs the frame method and returns unless param
			// SkipFrame is "true" (any case), so the harness body below only renders when frames
			// are skipped.
			emitln("if(!tools.getParamValue(\"SkipFrame\").equalsIgnoreCase(\"true\")){").increaseIndent(); 
			// call the subharness which has frame logic
			emitln(frameMethodName + "();"); 
			emitln("return;"); 
			decreaseIndent().emitln("}"); 
		}

		// must reset when generating a new harness
		emitln("pzHarness.resetQueryStringRegistration();"); 
		emitln("pzHarness.getBuilder().setMashupProperty();"); 

		emitln("pzHarness.setAjaxContainerProperties();"); 

		emitln("pzHarness.getBuilder().initHarnessTracker();"); 

		// Both helpers emit a generated method plus an immediate call, so their runtime effects
		// happen before any markup step emitted by generateMarkup.
		updateClipboardModel();
		setHarnessConfigurations();

		// generate HTML for the layout xml.
		generateMarkup();

		decreaseIndent().emitln("}"); 
		// The generated name of buildHarnessMarkup is the result of assembly().
		return harnessMethod.close();

	}

	/** @see com.lanritec.belvarex.pub.generator.IComponentStreamAssembly */
	@Override
	public void setGenJava(ClipboardPage aPyGenJava) {
		// Must be called before assembly() for the RUFs and sub-assemblies to receive the page;
		// otherwise they get null.
		pyGenJava = aPyGenJava;
	}

	/** @see IComponentStreamAssembly */
	@Override
	public void generateRenderer() {
		// not implemented
	}

	/** Generate the markup for the page */
	private void generateMarkup() {
		boolean bMoveToEnd = false;

		// pyClientRuntimeVersion is compared as text, so "06-02" or later such as "07-01" enables
		// deferred static content, while "05-04" or an empty version gives a negative compareTo
		// and leaves it off.
		bMoveToEnd = (harnessXML.getString("pyClientRuntimeVersion").compareTo("06-02") >= 0); 
		String harnessId = harnessXML.getString("pyHarnessId"); 

		// Collect harness layout configuration information
		ClipboardProperty harnessCustomButtons = harnessXML.getProperty("pyButtons"); 


		// These generated locals are declared near the top of buildHarnessMarkup;
		// isPMCScriptInclusion is read again by code that generateHead and
		// generateStylesAndScriptsInclusions emit later into the same method.
		emitln("boolean pxIsMobileClient = pega.getUIEngine().getWhenEvaluator().evaluate(\"pxIsMobileClient\");").increaseIndent(); 
		emitln("boolean isOfflineMobileClient = pzAuto.isOffline() && pxIsMobileClient;").increaseIndent(); 
		// PMC script inclusion should not happen when packaging a temporary work page
		emitln("boolean isPMCScriptInclusion = pzAuto.isOffline() && pxIsMobileClient && !\"true\".equals(tools.getParamValue(\"isForPackagingTempWorkPage\"));"); 
		
		emitln("if(isOfflineMobileClient) {"); 
		// Enable the cache manifest for offline mobile clients
		emitln("pzAuto.enableCacheManifest();").increaseIndent(); 
		decreaseIndent().emitln("}"); 

		ClipboardProperty harnessFooterActions = harnessXML.getProperty("pyFooterActions"); 
		String CUSTOM_BUTTON_RESIZE_EVENT =  "doHarnessResize()"; 

		// Only pyButtons and pyFooterActions decide the body tag's handlers; with neither, only
		// the self-navigation screenLayoutResize onload can be emitted.
		boolean hasCustomButtons = !harnessCustomButtons.isEmpty();
		boolean hasFooterActions = !harnessFooterActions.isEmpty();

		// Opens the leading full-render block, run only when param RenderSingle is empty and
		// closed after includeShowMeHarnessInsert. The not-IsPortalUser check opened next for
		// bJSRCompliance is closed inside generateHead, not here.
		emitln("if(\"\".equals(tools.getParamValue(\"RenderSingle\"))){").increaseIndent(); 
		// if strjs is enabled only include header for the entire document
		if (bJSRCompliance) {
			emitln("if(!pzHarness.getBuilder().evaluateWhenRule(\"IsPortalUser\")){").increaseIndent(); 
		}
		if (!bJSRCompliance) {
			emitln("if(\"true\".equals(tools.getParamValue(\"EnableDirectStreaming\"))){").increaseIndent(); 
			emitln("pega.enableDirectStreaming();"); 
			decreaseIndent().emitln("}"); 
			if (bMoveToEnd) {
				emitln("if (!pzAuto.hasStaticContentJSOptimization()) {").increaseIndent(); 
				emitln("pzAuto.enableDeferredStaticContent();"); 
				decreaseIndent().emitln("} else {").increaseIndent(); 
				emitln("oLog.debug(\"    JS Preflight Optimization is on: not calling pzAuto.enableDeferredStaticContent()\");"); 
				decreaseIndent().emitln("}"); 
			}
		}
		
		/**
		 * The html and head markup is generated unless the document is being packaged offline,
		 * in which case it is only generated for PMC script inclusion.
		 */
		emitln("if(!(pzAuto.isOffline() && pega.getPackageRuntime().canPackage()) || isPMCScriptInclusion){").increaseIndent(); 
		// bufIndex 1 makes processRUFGeneratedJSP place its output buffer in the null second slot;
		// the RUF's JSP is then emitted into the generated method.
		processRUFGeneratedJSP("pzAddHTMLHeader", "pega_uiengine_harness", new Object[] { harnessXML, null },  
				new String[] { "ClipboardPage", null }, 1, true);

		// The lang attribute is pxReqLocale with underscores turned into hyphens, for example
		// en_US becomes en-US.
		emitASconst("<html lang=\"")
		.emitln("tools.appendString(tools.findPage(\"pxRequestor\").getString(\"pxReqLocale\").replace(\"_\", \"-\"));")
		.emitASconst("\""); 

		if (!bJSRCompliance) {
			emitASconst("class=\"").emitln("tools.appendString(pzHarness.getBuilder().getClassStringForHeader());").emitASconst("\""); 
		}

		emitln("if(pzAuto.isOrientationRTL()){").increaseIndent(); 
		emitASconst(" dir=\"rtl\""); 
		decreaseIndent().emit("}"); 
		emitASconst(">");

		// generateHead returns with a packaging check open and, with bJSRCompliance, a
		// not-IsPortalUser check open; both are closed below around the body start tag.
		generateHead();

		// <body>
		emitASconst("<body class=\"").emitASconst("harnessBody"); 
		emitln("if(pzHarness.getBuilder().isSDMSelfNavigation()){").increaseIndent(); 
		emitASconst(" screen-layout-body with-fixed-header "); 
		decreaseIndent().emitln("}"); 
		emitASconst("\""); 

		emitln("if(\"true\".equals(tools.getParamValue(\"isDcStretch\"))){").increaseIndent(); 
		emitASconst(" style=\"overflow-y:hidden;\" "); 
		decreaseIndent().emitln("}"); 
		if (!"".equals(harnessId)) { 
			emitASconst(" id=\"").emitASconst(harnessId).emitASconst("\""); 
		}
		// Without custom buttons or footer actions only the self-navigation onload is added;
		// otherwise offline documents also get the ng-app and ng-controller attributes, and
		// non-self-navigation pages get checkContainersExpanded on load and doHarnessResize on
		// resize.
		if (!hasCustomButtons && !hasFooterActions) {
			emitln("if(pzHarness.getBuilder().isSDMSelfNavigation()){").increaseIndent(); 
			emitASconst(" onload=\"screenLayoutResize\""); 
			decreaseIndent().emitln("}"); 
		} else {
			emitln("if(pzAuto.isOffline()){").increaseIndent(); 
			emitASconst(" ng-app=\"PegaOffline\" ng-controller=\"OfflineController\""); 
			decreaseIndent().emitln("}"); 
			emitln("if(pzHarness.getBuilder().isSDMSelfNavigation()){").increaseIndent(); 
			emitASconst(" onload=\"screenLayoutResize\""); 
			decreaseIndent().emitln("} else {").increaseIndent(); 
			emitASconst(" onload=\"checkContainersExpanded();\""); 
			emitASconst(" onresize=\"").emitASconst(CUSTOM_BUTTON_RESIZE_EVENT).emitASconst("\""); 
			decreaseIndent().emitln("}"); 
		}
		emitASconst(">");

		emitln("pzHarness.getBuilder().includeSkipLinks();"); 
		// Closes the not-IsPortalUser check generateHead opened before the canonical element, so
		// with bJSRCompliance a portal user gets neither the head end tag nor this body start tag.
		if (bJSRCompliance) {
			decreaseIndent().emitln("}"); 
		}
		// Closes the packaging check opened at the end of generateHead; its else branch, taken
		// when packaging offline without isPMCScriptInclusion, only includes the pzCPMTheme
		// fragment.
		decreaseIndent().emitln("} else {").increaseIndent(); 

		// Include UI skin and theme
		generateJSPFragment("<pega:include name=\"pzCPMTheme\" />"); 

		decreaseIndent().emitln("}"); 

		// Document state tracking for the top harness
		generateDocStateTrack();
		// After document state tracking, passivated data recovery and associate requestor data are
		// appended only when pzHarness allows each of them.
		emitln("if(pzHarness.canRecoverPassivatedData()){").increaseIndent(); 
		emitln("((PegaAPI)tools).getUIEngine().getDCInstance().createDataModel();"); 
		emitln("tools.appendString(pzHarness.getHAMessage());"); 
		decreaseIndent().emitln("}"); 

		emitln("if(pzHarness.shouldSendAssociateReqData()){").increaseIndent(); 
		emitln("tools.appendString(pzHarness.getBuilder().getAssociateRequestorDataModel());"); 
		decreaseIndent().emitln("}"); 

		emitln("tools.appendString(pzHarness.getFormErrorMarkerDiv());"); 
		emitASconst("<script>pega.u.d.pyStreamNameForGadget=\""); 
		emitln("tools.appendString(pzAuto.getRuleName());"); 
		emitASconst("\";</script>"); 
		emitln("pzAuto.getSection().includeShowMeHarnessInsert();");
		decreaseIndent().emitln("}");
		
		// A harness counts as a page view portal only when pyLayoutType is portal and pyCategory
		// is pageview, both ignoring case; the flag picks work-area layouts over harness
		// containers and drops header and footer actions.
		String strLayoutType = harnessXML.getString("pyLayoutType");
		String strLayoutUsageCategoryType = harnessXML.getString("pyCategory");
		String methodName = "";
		boolean isPageViewPortal = false;
		if ("portal".equalsIgnoreCase(strLayoutType) && "pageview".equalsIgnoreCase(strLayoutUsageCategoryType)) { // Pageview portal look and feel
			isPageViewPortal = true;
		}
		
		// generatePegaHarnessDIV only returns the generated method name; that method is called
		// from the method includePegaHarnessContent generates, either directly or inside a dynamic
		// portal panel.
		methodName = generatePegaHarnessDIV(isPageViewPortal );
		
		includePegaHarnessContent(methodName);

		// Generate the automatic document channel markup
		processRUFGeneratedJSP("pzGenerateElementModel", "pega_uiengine_harness",  
				new Object[] { null, null, null, pyGenJava }, 
				new String[] { "StringBuffer", "ClipboardPage", "ClipboardPage",  
						"ClipboardPage" }, 0, true); 


		// AutoDocInfoInclude and lazy-load info sit outside the RenderSingle checks, so they run
		// for full and single renders alike.
		emitln("tools.putSaveValue(\"AutoDocInfoInclude\", \"true\");");  
		emitln("pzHarness.getBuilder().includeLazyLoadInfo();"); 


		// Opens the trailing full-render block, closed by the last brace this method emits; with
		// bJSRCompliance a nested not-IsPortalUser check is closed just before it.
		emitln("if(\"\".equals(tools.getParamValue(\"RenderSingle\"))){").increaseIndent(); 

		if (bJSRCompliance) {
			emitln("if(!pzHarness.getBuilder().evaluateWhenRule(\"IsPortalUser\")){").increaseIndent(); 
		}

		// Include UWT
		generateJSPFragment("<pega:when name=\"recordEvent\"><pega:include name=\"pyIncludeUWT\" type=\"Rule-HTML-Fragment\" /></pega:when>"); 

		// Emit the work item icon as a hidden element
		emitln("String iconPath = pega_processengine_workutilities.pxGetWorkIcon(tools);"); 
		// The work icon is emitted as a hidden ins element carrying the path in data-WAIcon, and
		// only when the path is non-null and non-empty.
		emitln("if(iconPath != null && !iconPath.equals(\"\")) {").increaseIndent(); 
		emitln("tools.appendString(\"<ins id=\\\"WAIcon\\\" data-WAIcon=\\\"\");"); 
		emitln("tools.appendString(iconPath);"); 
		emitln("tools.appendString(\"\\\" style=\\\"display:none;\\\" ></ins>\");"); 
		decreaseIndent().emitln("}"); 

		// Include the optimized middle static content once
		emitln("if(pzAuto.hasStaticContentJSOptimization()){").increaseIndent(); 
		// The middle and bottom optimized static content are guarded by doOnlyOnce with separate
		// keys, so including one does not suppress the other.
		emitln("if(pzAuto.doOnlyOnce(\"IncludeOptimizedStaticContentMiddle\")){").increaseIndent(); 
		generateJSPFragment("<pega:include name=\"pzOptimizedMiddleStaticContent\" type=\"Rule-HTML-Fragment\" />"); 
		decreaseIndent().emitln("}"); 
		decreaseIndent().emitln("}"); 

		// Include the only-once changes
		generateJSPFragment("<pega:include name=\"pzOnlyOnceChanges\" type=\"Rule-Obj-HTML\"/>"); 
		
		// Skip the change tracker content when requested
		emitln("if(!\"true\".equals(tools.getParamValue(\"skipTrackerChanges\"))){").increaseIndent(); 
		emitln("pzHarness.getBuilder().includeChangeTrackerContent();"); 
		decreaseIndent().emitln("}"); 

		// Deferred template scripts are emitted in one of two places: before the bottom static
		// content and DocumentInfo when script reorder is enabled, otherwise after DocumentInfo by
		// the mirrored check below.
		emitln("if(pzAuto.getUIComponentRuntime().getScriptLoader().isTemplateScriptReorderEnabled()){").increaseIndent(); 
		emitln("pzAuto.getUIComponentRuntime().getScriptLoader().emitTemplateDeferedScripts();"); 
		decreaseIndent().emitln("}"); 
		emitln("if(pzAuto.hasStaticContentJSOptimization()){").increaseIndent(); 
		emitln("if(pzAuto.doOnlyOnce(\"IncludeOptimizedStaticContentBottom\")){").increaseIndent(); 
		generateJSPFragment("<pega:include name=\"pzOptimizedBottomStaticContent\" type=\"Rule-HTML-Fragment\" />"); 
		decreaseIndent().emitln("}"); 
		decreaseIndent().emitln("}"); 

		generateJSPFragment("<pega:include name=\"DocumentInfo\" type=\"Rule-HTML-Fragment\" />"); 

		emitln("if(!pzAuto.getUIComponentRuntime().getScriptLoader().isTemplateScriptReorderEnabled()){").increaseIndent(); 
		emitln("pzAuto.getUIComponentRuntime().getScriptLoader().emitTemplateDeferedScripts();"); 
		decreaseIndent().emitln("}"); 

		// The body scripts and the closing body and html tags are skipped when packaging offline
		// unless isPMCScriptInclusion holds.
		emitln("if(!(pzAuto.isOffline() && pega.getPackageRuntime().canPackage()) || isPMCScriptInclusion){").increaseIndent(); 
		generateJSPFragment("<pega:include name=\"pzHarnessBodyScripts\" type=\"Rule-HTML-Fragment\"/>"); 

		// </body>
		emitASconst("</body>");

		// </html>
		emitASconst("</html>"); 
		
		/* If the document is offline, add portalAndAppDataIncludeUrl to the cache manifest and package the static assets */
		emitln("if(isOfflineMobileClient && pega.getPackageRuntime().canPackage()) {"); 
		emitln("String portalAndAppDataIncludeUrl = tools.getSaveValue(\"portalAndAppDataIncludeURL\");").increaseIndent(); 
		emitln("pzAuto.addCacheManifestURL(portalAndAppDataIncludeUrl);"); 
		emitln("String manifestURLs = pzAuto.getCacheManifestURLs();"); 
		emitln("pega.getPackageRuntime().packageHarnessStaticAssets(manifestURLs);"); 
		decreaseIndent().emitln("}"); 

		decreaseIndent().emitln("}"); 
		// Closes the not-IsPortalUser check opened for bJSRCompliance at the start of the trailing
		// block.
		if (bJSRCompliance) {
			decreaseIndent().emitln("}"); 
		}
		decreaseIndent().emitln("}");// Closes the RenderSingle check
	}

	/**
	 * Generates the method for the DIV that wraps the harness.
	 *
	 * @param isPageViewScreenLayout whether the harness is a page view portal
	 * @return the generated method name
	 */
	private String generatePegaHarnessDIV(boolean isPageViewScreenLayout) {
		// Generate a method for the DIV that wraps the harness.
		IGeneratedMethod createPegaHarnessDIV = createMethod("createPegaHarnessDIV", true);
		// Emits createPegaHarnessDIV but no call to it; the caller takes the name from close() and
		// passes it to includePegaHarnessContent.
		emit("public void "); 
		createPegaHarnessDIV.insertMethodName(createPegaHarnessDIV.put(EMPTY_STRING));
		emitln("() {").increaseIndent(); 

		// Start creating meta-data instance.
		uiAssembly.emitNewMetadataInstance(HARNESS_META);

		emitln("if(\"\".equals(tools.getParamValue(\"RenderSingle\"))){").increaseIndent(); 
		emitln("if(pzAuto.isInspectMode()){").increaseIndent(); 
		// emitMetadataAsRaw receives Java expression text such as pzHarness.getInspectorData()
		// that the generated code evaluates, whereas emitMetadata below receives values already
		// known at generation time.
		uiAssembly.emitMetadataAsRaw(UIComponentConstants.PYINSPECTORDATA.getNormalizedName(), "pzHarness.getInspectorData()" , HARNESS_META);  
		decreaseIndent().emitln("}"); 

		uiAssembly.emitMetadata(UIComponentConstants.PYHTMLVERSION.getNormalizedName(), versionNumber, HARNESS_META, HARNESS_COMPONENT);
		uiAssembly.emitMetadata(UIComponentConstants.PYSTREAMNAME.getNormalizedName(), strHarnessName, HARNESS_META, HARNESS_COMPONENT);
		uiAssembly.emitMetadataAsRaw(UIComponentConstants.PYCLASSNAME.getNormalizedName(), "pzAuto.getClassName()", HARNESS_META);  
		uiAssembly.emitMetadataAsRaw(UIComponentConstants.PYINSHANDLE.getNormalizedName(), "pzAuto.getHandle()", HARNESS_META);  
		uiAssembly.emitMetadataAsRaw(UIComponentConstants.PYPRIMARYPAGECLASS.getNormalizedName(), "tools.getStepPage().getClassName()", HARNESS_META);  

		emitln("if(\"true\".equals(pzHarness.getBuilder().getParameterFromRootStackFrame(\"isRemoteCase\"))){").increaseIndent(); 
		// The thread name is only added when the root stack frame parameter isRemoteCase is
		// "true".
		uiAssembly.emitMetadataAsRaw(UIComponentConstants.THREADNAME.getNormalizedName(),"tools.getThread().getName()", HARNESS_META); 
		decreaseIndent().emit("}"); 

		// Template rendering records the primary page name, or an empty string when there is no
		// primary page; otherwise the bJSRCompliance flag is recorded as a true or false literal.
		emitln("if(pzAuto.getUIComponentRuntime().isTemplateRendering()){").increaseIndent(); 
		uiAssembly.emitMetadataAsRaw(UIComponentConstants.PZPRIMARYPAGE.getNormalizedName(), "tools.getPrimaryPage() == null ? \"\" : tools.getPrimaryPage().getName()", HARNESS_META);  
		decreaseIndent().emitln("} else {").increaseIndent(); 
		uiAssembly.emitMetadataAsRaw(UIComponentConstants.PYJSRCOMPLIANT.getNormalizedName(), bJSRCompliance ? "true" : "false", HARNESS_META);  
		decreaseIndent().emitln("}"); 

		
		String pageViewClass = ""; 
		// For a page view portal the CSS class gets the workarea-view-harness prefix, so inline
		// class "blue" becomes "workarea-view-harness blue"; otherwise pyPortalInlineClass is used
		// as is.
		if (isPageViewScreenLayout) {
			pageViewClass = "workarea-view-harness " + harnessXML.getString("pyPortalInlineClass"); 
		}
		else {
			pageViewClass = harnessXML.getString("pyPortalInlineClass"); 
		}
		uiAssembly.emitMetadataIfNotEmpty(UIComponentConstants.PYCSSCLASS.getNormalizedName(), pageViewClass, HARNESS_META, HARNESS_COMPONENT);
		
		String inlineStyle = harnessXML.getString("pyPortalInlineStyle"); 
		uiAssembly.emitMetadataIfNotEmpty(UIComponentConstants.PYINLINESTYLE.getNormalizedName(), inlineStyle, HARNESS_META, HARNESS_COMPONENT);

		// beginHarnessDIV and the header buttons sit inside the RenderSingle check, but the form
		// method generated next is outside it, so form content is produced even when RenderSingle
		// is set; endHarnessDIV is again limited to full renders.
		emitln("pzHarness.getBuilder().beginHarnessDIV(pg_harnesscnt);"); 
		generateHeaderButtons(isPageViewScreenLayout);
		decreaseIndent().emitln("}"); 

		generateFormElement(isPageViewScreenLayout);

		emitln("if(\"\".equals(tools.getParamValue(\"RenderSingle\"))){").increaseIndent(); 
		emitln("pzHarness.getBuilder().endHarnessDIV(pg_harnesscnt);"); 
		decreaseIndent().emitln("}"); 

		decreaseIndent().emitln("}"); 

		return createPegaHarnessDIV.close();
	}

	/**
	 * Processes the header buttons/actions RUF
	 * @param isPageViewScreenLayout whether the harness is a page view portal
	 */
	private void generateHeaderButtons(boolean isPageViewScreenLayout) {
		// button configurations.
		ClipboardProperty harnessStandardButtons = harnessXML.getProperty("pyStandardButtons"); 
		// Standard buttons take precedence over header actions: only one of the two RUFs below
		// runs, and header actions are never used for a page view portal. validateButtonActions
		// logs a harness that configures both.
		boolean hasStandardButtons = !harnessStandardButtons.isEmpty();
		ClipboardProperty harnessHeaderActions = harnessXML.getProperty("pyHeaderActions"); 
		boolean hasHeaderActions = !harnessHeaderActions.isEmpty();

		emitln("if(pzHarness.getBuilder().isTemplatingEnabled()){").increaseIndent(); 
		// With templating enabled, the header buttons are marked as a non-template component keyed
		// by this stream's unique ID; the matching end call follows the hidden div.
		emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().beginNonTemplateComponent(" + getUIAssembly().getStreamUniqueID() + ");");  
		decreaseIndent().emitln("}"); 

		if (bJSRCompliance) {
			emitln("if(!pzHarness.getBuilder().evaluateWhenRule(\"IsPortalUser\")){").increaseIndent(); 
		}


		// The header buttons are written into a hidden div with id HEADER_BUTTON_HTML.
		emitASconst("<div id='HEADER_BUTTON_HTML' style='display:none'>");

		if (hasStandardButtons) {
			// ButtonSetType is set on the generation thread's parameters right before
			// HarnessButtons runs; the footer path sets FOOTER the same way. The buffer passed in
			// slot 0 is replaced by processRUFGeneratedJSP because bufIndex is 0.
			getTools().putParamValue("ButtonSetType", "HEADER");

			processRUFGeneratedJSP("HarnessButtons", "pega_uiengine_harness", 
					new Object[] { StringBufferFactory.acquire(1024), harnessXML, true, bLocalize },  
					new String[] { "StringBuffer", "ClipboardPage", "boolean", "boolean" }, 0, true);  

		} else if(hasHeaderActions && !isPageViewScreenLayout) {
			// The last argument true selects header output; generateFormElement passes false for
			// the footer.
			processRUFGeneratedJSP("pzGenerateHarnessHeaderAndFooter", "pega_uiengine_harness",   
					new Object[] { StringBufferFactory.acquire(1024), harnessXML, true, bLocalize, pyGenJava,true },
					new String[] { "StringBuffer", "ClipboardPage", "boolean", "boolean", "ClipboardPage","boolean" }, 0, true);  

		}

		emitASconst(" </div>");

		emitln("if(pzHarness.getBuilder().isTemplatingEnabled()){").increaseIndent(); 
		emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().endNonTemplateComponent();"); 
		decreaseIndent().emitln("}"); 

		// headerButtonsAdded is "false" after the div; with bJSRCompliance a portal user skips the
		// div and gets "true" instead.
		emitln("tools.putParamValue(\"headerButtonsAdded\",\"false\");"); 
		if (bJSRCompliance) {
			decreaseIndent().emitln("} else {").increaseIndent(); 
			emitln("tools.putParamValue(\"headerButtonsAdded\",\"true\");"); 
			decreaseIndent().emitln("}");// Close the JSR compliant check
		}
	}

	/**
	 * Generates and immediately calls createFormElement, which holds the form start, harness
	 * content start, error markers, the sections and the footer buttons. The begin and end calls
	 * are inside RenderSingle checks, while the sections between them are not.
	 */
	private void generateFormElement(boolean isPageViewScreenLayout) {
		// Used only to flag pyHasFrame in the form metadata.
		String harnessFrame = harnessXML.getProperty("pyFrameStream").getStringValue(); 

		// Generate a method for the FORM that wraps the header buttons, chrome, and workform.
		IGeneratedMethod createFormElement = createMethod("createFormElement", true);
		emit("public void "); 
		createFormElement.insertMethodName(createFormElement.put(EMPTY_STRING));
		emitln("() {").increaseIndent(); 
		// Start creating meta-data instance.
		uiAssembly.emitNewMetadataInstance(FORM_META);
		uiAssembly.emitNewMetadataInstance("hcMetdata");
		
		// Add target property as cross script filter value.
		uiAssembly.emitMetadataAsRaw(UIComponentConstants.TARGET.getNormalizedName(), "StringUtils.crossScriptingFilter(tools.getRootParamValue(\"target\"))", FORM_META);  
		// Reads param pzHarnessID, which buildHarnessMarkup stores before calling any markup
		// method.
		uiAssembly.emitMetadataAsRaw(UIComponentConstants.PZHARNESSID.getNormalizedName(), "tools.getParamValue(\"pzHarnessID\")", FORM_META);  
		uiAssembly.emitMetadataAsRaw(UIComponentConstants.XCSRFTOKEN.getNormalizedName(), "tools.getCSRFToken(tools.getThread())", FORM_META);  
		uiAssembly.emitMetadataAsRaw(UIComponentConstants.BROWSERFINGERPRINT.getNormalizedName(), "((PegaAPI)tools).getBrowserFingerprint()", FORM_META);  

		// The following metadata is emitted only when the whole harness is rendered
		emitln("if(\"\".equals(tools.getParamValue(\"RenderSingle\"))){").increaseIndent(); 
		uiAssembly.emitMetadata(UIComponentConstants.PYSTREAMNAME.getNormalizedName(), strHarnessName, FORM_META, FORM_COMPONENT);
		uiAssembly.emitMetadataAsRaw(UIComponentConstants.PXREADONLY.getNormalizedName(), 
				"StringUtils.crossScriptingFilter(tools.getParamValue(\"ReadOnly\"))", FORM_META);  
		uiAssembly.emitMetadata(UIComponentConstants.PYCUSTOMERRORSECTION.getNormalizedName(), strCustomErrorSection, FORM_META, FORM_COMPONENT);
		uiAssembly.emitMetadataAsRaw(UIComponentConstants.FOLDERKEY.getNormalizedName(), "StringUtils.crossScriptingFilter(tools.getParamValue(\"FolderKey\"))", FORM_META);  
		uiAssembly.emitMetadataAsRaw(UIComponentConstants.INPUTENABLED.getNormalizedName(), "String.valueOf(tools.hasInputEnabled())", FORM_META);  
		uiAssembly.emitMetadataAsRaw(UIComponentConstants.PYFORMPOST.getNormalizedName(), "tools.getPrimaryPage().getProperty(\"pyFormPost\").getEntryHandle()", FORM_META);  

		// Evaluate the geolocation tracking when rule
		emitln("StringMap keys =  new HashStringMap();"); 
		emitln("keys.putString(\"pxObjClass\", \"Rule-Obj-When\");"); 
		emitln("keys.putString(\"pyClassName\", tools.getStepPage().getClassName());"); 
		emitln("keys.putString(\"pyBlockName\", \"pyGeolocationTrackingIsEnabled\");"); 
		emitln("boolean isGeoTrackingEnabled = tools.evaluateWhen(keys);"); 
		// strIsMDC is read here so the ISMDC metadata further down can compare it with "true".
		emitln("String strIsMDC = tools.getRootParamValue(\"isMDC\");");
		uiAssembly.emitMetadataAsRaw(UIComponentConstants.PYISGEOLOCTRACKINGENABLED.getNormalizedName(), "isGeoTrackingEnabled", FORM_META);  
		emitln("if(isGeoTrackingEnabled) {").increaseIndent(); 
		uiAssembly.emitMetadataAsRaw(UIComponentConstants.PYLATITUDE.getNormalizedName(), "tools.getThread().getRequestorPage().getProperty(\"pyLatitude\").getEntryHandle()", FORM_META);  
		uiAssembly.emitMetadataAsRaw(UIComponentConstants.PYLATITUDEVALUE.getNormalizedName(), "tools.getThread().getRequestorPage().getProperty(\"pyLatitude\").getStringValue()", FORM_META);  
		uiAssembly.emitMetadataAsRaw(UIComponentConstants.PYLONGITUDE.getNormalizedName(), "tools.getThread().getRequestorPage().getProperty(\"pyLongitude\").getEntryHandle()", FORM_META);  
		uiAssembly.emitMetadataAsRaw(UIComponentConstants.PYLONGITUDEVALUE.getNormalizedName(), "tools.getThread().getRequestorPage().getProperty(\"pyLongitude\").getStringValue()", FORM_META);  
		decreaseIndent().emitln("}"); 	
		
		uiAssembly.emitMetadataAsRaw(UIComponentConstants.PYCOMPONENTDATA.getNormalizedName(), "tools.getPrimaryPage().getProperty(\"pySpecialtyComponentData\").getEntryHandle()", FORM_META);
		uiAssembly.emitMetadataAsRaw(UIComponentConstants.PYFROMACTIONURL.getNormalizedName(), "pzHarness.getBuilder().getFormActionURL(\"formaction\")", FORM_META);
		uiAssembly.emitMetadataAsRaw(UIComponentConstants.ISMDC.getNormalizedName(), "\"true\".equals(strIsMDC)?true:false", FORM_META);
		
		// pyHasFrame is emitted only when the harness has a frame stream; no false entry is
		// written otherwise.
		if (!"".equals(harnessFrame)) { 
			uiAssembly.emitMetadataAsRaw(UIComponentConstants.PYHASFRAME.getNormalizedName(), "true", FORM_META);  
		}

		/* Compute the work area content style from the page view screen layout type */
		if(isPageViewScreenLayout){
			String headerType=harnessXML.getString("pyPageHeaderType");
			String footerType=harnessXML.getString("pyPageFooterType");
			boolean isHeaderinLayout=harnessXML.getString("pyScreenLayoutType").contains("header");
			boolean isFooterinLayout=harnessXML.getString("pyScreenLayoutType").contains("footer");
			boolean isLeftinLayout=harnessXML.getString("pyScreenLayoutType").contains("left");
			boolean isRightinLayout=harnessXML.getString("pyScreenLayoutType").contains("right");
			boolean isHeaderFixed="fixed".equalsIgnoreCase(headerType);
			isHeaderFixed = isHeaderinLayout && isHeaderFixed ;

			boolean isFooterFixed="fixed".equalsIgnoreCase(footerType);
			isFooterFixed =  isFooterinLayout && isFooterFixed ;
			
			String workAreaContentDivStyle = "";
			if (!isFooterFixed && !isHeaderFixed) {
				workAreaContentDivStyle = " harness-content-workarea-view";
			} else {
				workAreaContentDivStyle = " harness-content-workarea-view workarea-flex";
			}

			if (isLeftinLayout && isRightinLayout) {
				workAreaContentDivStyle = workAreaContentDivStyle + " workarea-header-left-right";
			}
			else if (isLeftinLayout) {
				workAreaContentDivStyle = workAreaContentDivStyle + " workarea-header-left";
			}
			// Wrapped in double quotes because emitMetadataAsRaw takes expression text, which
			// turns the value into a string literal in the generated code.
			workAreaContentDivStyle = "\""+workAreaContentDivStyle+"\"" ;

			uiAssembly.emitMetadataAsRaw(UIComponentConstants.WACONTDIVSTYLE.getNormalizedName(),workAreaContentDivStyle, "hcMetdata");
		}        
		
		emitln("pzHarness.getBuilder().beginForm(pg_form);"); 
		emitln("pzHarness.getBuilder().beginHarnessContent(hcMetdata);");
		// generateFormErrorMarker runs both before and after the sections, so the marker markup
		// appears on each side of the harness content.
		generateFormErrorMarker();
		decreaseIndent().emitln("}"); // Close the RenderSingle check
		
		// Sections are emitted outside the RenderSingle checks, so they also run when RenderSingle
		// names a single section.
		if(isPageViewScreenLayout)
			processWorkAreaLayouts();
		else
			processHarnessContainers();

		emitln("if(\"\".equals(tools.getParamValue(\"RenderSingle\"))){").increaseIndent();
		generateFormErrorMarker();
		emitln("pzHarness.getBuilder().endHarnessContent(hcMetdata);");
		emitln("if(pzHarness.getBuilder().isTemplatingEnabled()){").increaseIndent(); 
		emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().beginNonTemplateComponent(" + getUIAssembly().getStreamUniqueID() + ");");  
		decreaseIndent().emitln("}"); 

		// button configurations.
		if (harnessXML.getProperty("pyButtons").size() > 0) { 
			// Custom pyButtons take precedence over footer actions, and footer actions are skipped
			// for a page view portal. IsJSRCompliant is set as a generation-time parameter only on
			// the buttons path.
			getTools().putParamValue("ButtonSetType", "FOOTER"); 
			getTools().putParamValue("IsJSRCompliant",String.valueOf(bJSRCompliance));
			
			processRUFGeneratedJSP("HarnessButtons", "pega_uiengine_harness",   
					new Object[] { StringBufferFactory.acquire(1024), harnessXML, true, bLocalize },
					new String[] { "StringBuffer", "ClipboardPage", "boolean", "boolean" }, 0, true);

		}else if (harnessXML.getProperty("pyFooterActions").size() > 0 && !isPageViewScreenLayout) {

			processRUFGeneratedJSP("pzGenerateHarnessHeaderAndFooter", "pega_uiengine_harness",   
					new Object[] { StringBufferFactory.acquire(1024), harnessXML, true, bLocalize,pyGenJava,false },
					new String[] { "StringBuffer", "ClipboardPage", "boolean", "boolean", "ClipboardPage","boolean" }, 0, true);  
		}

		emitln("if(pzHarness.getBuilder().isTemplatingEnabled()){").increaseIndent(); 
		emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().endNonTemplateComponent();"); 
		decreaseIndent().emitln("}"); 
		emitln("pzHarness.getBuilder().endForm(pg_form);");
		decreaseIndent().emitln("}"); 
		
		decreaseIndent().emitln("}");  
		
		// This call is emitted inside createPegaHarnessDIV, after the header buttons and before
		// endHarnessDIV.
		emitln(createFormElement.close() + "();");
	}

	/**
	 * With bJSRCompliance, portal users get SimpleFormErrorMarker and everyone else
	 * FormErrorMarker; without it, FormErrorMarker is included unless param HarnessMode is ACTION.
	 * The marker is wrapped in non-template component begin and end calls when templating is
	 * enabled.
	 */
	private void generateFormErrorMarker() {
		emitln("if(pzHarness.getBuilder().isTemplatingEnabled()){").increaseIndent(); 
		emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().beginNonTemplateComponent(" + getUIAssembly().getStreamUniqueID() + ");");  
		decreaseIndent().emitln("}"); 
		// Generate when rule based on user portal
		if (bJSRCompliance) {
			emitln("if(pzHarness.getBuilder().evaluateWhenRule(\"IsPortalUser\")){").increaseIndent(); 
			// Include SimpleFormErrorMarker when JSR enabled for portal user
			generateJSPFragment("<pega:include name=\"SimpleFormErrorMarker\"/>"); 
			decreaseIndent().emit("}else{").increaseIndent(); 
		}

		if (!bJSRCompliance) {
			emitln("if(!\"ACTION\".equals(tools.getParamValue(\"HarnessMode\"))){").increaseIndent();
			generateJSPFragment("<pega:include name=\"FormErrorMarker\"/>"); 
			decreaseIndent().emitln("}");
		}else {
			generateJSPFragment("<pega:include name=\"FormErrorMarker\"/>"); 
			decreaseIndent().emitln("}");
		}

		emitln("if(pzHarness.getBuilder().isTemplatingEnabled()){").increaseIndent(); 
		emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().endNonTemplateComponent();"); 
		decreaseIndent().emitln("}"); 
	}

	/**
	 * Generates the work area layouts for page view harnesses through
	 * HarnessWorkAreaStreamSupport.
	 */

	private void processWorkAreaLayouts(){
		IGeneratedMethod processWorkAreaLayouts = createMethod("processWorkAreaLayouts", true);
		emit("public void "); 
		processWorkAreaLayouts.insertMethodName(processWorkAreaLayouts.put(EMPTY_STRING));
		emitln("() {").increaseIndent(); 

		// The sub-assembly shares streamBuilder and pyGenJava; its assembly returns a generated
		// method name, which is called from inside processWorkAreaLayouts, and that method is in
		// turn called by the line emitted last.
		HarnessWorkAreaStreamSupport workAreaAssembly = new HarnessWorkAreaStreamSupport(streamBuilder);
		workAreaAssembly.setGenJava(pyGenJava);
		emitln(workAreaAssembly.assembly(harnessXML)+"();");

		decreaseIndent().emitln("}"); 
		emitln(processWorkAreaLayouts.close() + "();");
	}	

	/**
	 * Method to create Sections of type Standard. All the Container Properties
	 * have to added to createContainer method of HarnessContainerStreamSupport
	 * class.
	 */
	@SuppressWarnings("all")
	private void processHarnessContainers() { 
		IGeneratedMethod processHarnessContainers = createMethod("processHarnessContainers", true);
		emit("public void "); 
		processHarnessContainers.insertMethodName(processHarnessContainers.put(EMPTY_STRING));
		emitln("() {").increaseIndent(); 
		// Sections are handled in order. A section that is neither accordion nor tabbed becomes
		// its own HarnessContainerStreamSupport call; accordion and tabbed sections are collected
		// and emitted as one group when a following section is of another kind, starts a new
		// group, or the group's section is the last one.
		ClipboardProperty pySections = harnessXML.getProperty("pySections"); 
		Iterator itr_pySections = pySections.iterator();
		// sectionIndex is 1-based and is compared with layoutCount to spot the last section.
		int sectionIndex = 0;
		int layoutCount = pySections.size();
		boolean bIsLastSection = false;
		boolean bAccordionHeader = false;
		boolean bNewAccordionGroup = false;
		boolean bNewTabGroup = false;
		boolean bTabbedHeader = false;
		boolean bPrevAccordionHeader = false;
		boolean bPrevTabbedHeader = false;
		/* Suffix appended to sectionSuffix for accordion sections of the current group */
		String tempSuffix = "";
		// accordionGroupSuffix grows by "D" per accordion group; tabGroupSuffix grows by "A" per
		// tab group, giving TabGroup, TabGroupA, TabGroupAA, which name the EXPANDED params of
		// successive tab groups.
		String accordionGroupSuffix = "";
		String tabGroupSuffix = "TabGroup"; 
		// tabIndex numbers tabs within the current group from 1; defaultTab starts at 1 and moves
		// to the last expanded tab; tabGroupNumber counts emitted tab groups from 0.
		int tabIndex = 0;
		int defaultTab = 1;
		int tabGroupNumber = 0;
		String activeWhenConditions = "";
		ArrayList<ClipboardPage> accordionList = new ArrayList<ClipboardPage>();
		ArrayList<ClipboardPage> tabbedSectionList = new ArrayList<ClipboardPage>();
		while (itr_pySections.hasNext()) {
			sectionIndex++;
			// Assemble one wrapperSection record:
			ClipboardProperty wrapperSection = (ClipboardProperty) itr_pySections.next();
			ClipboardPage pySection = wrapperSection.getPageValue();
			String pyHeaderType = pySection.getString("pyHeaderType"); 
			String pyContainerType = pySection.getString("pyContainerType"); 

			bIsLastSection = (layoutCount == sectionIndex);
			bAccordionHeader = "ACCORDION".equals(pyHeaderType); 
			// The ID uses sectionSuffix before this section updates it. With harness name Perform
			// and two plain sections, the first gets PerformSection, the suffix becomes A, and the
			// second gets PerformSectionA.
			String sectionID = strHarnessName + "Section" + sectionSuffix; 
			bTabbedHeader = pySection.getBoolean("pyTabbedHeader"); 

			String strContainerDisplayWhen = pySection.getString("pyContainerVisibleWhen"); 

			String sectionContainerStyle = pySection.getString("pyContainerStyle").trim(); 
			
			// Only STANDARD containers (ignoring case) read the new-group flags; any other
			// container type loses its accordion or tabbed header and is rendered as a plain
			// container below.
			if("STANDARD".equalsIgnoreCase(pyContainerType)){
				bNewTabGroup = pySection.getBoolean("pyNewTabGroup"); 
				bNewAccordionGroup = pySection.getBoolean("pyNewTabGroup");
			} else {
				// tabbed layout cannot have non-standard sections, it should be a subsection
				// accordion layout cannot have non-standard sections, it should be a subsection
				bAccordionHeader = false;
				bTabbedHeader = false;
			}
			
			// Accordion sections do not advance sectionSuffix here; their F characters gather in
			// tempSuffix and are added when the group is flushed before a later section.
			if (!bAccordionHeader) {
				sectionSuffix += "A";
			}
			
			// generate accordian group if previous tab is not part of that accordian group.
			if(bPrevAccordionHeader && (!bAccordionHeader || bNewAccordionGroup)) {
				accordionGroupSuffix += "D";
				generateAccordianGroup(accordionList,accordionGroupSuffix);
				sectionSuffix += tempSuffix;
				accordionList = new ArrayList<ClipboardPage>();
				tempSuffix = "";
			}else if(bPrevTabbedHeader && (!bTabbedHeader || bNewTabGroup)) {
				// generate tab group
				generateTabGroupLayout(tabbedSectionList, tabGroupSuffix, defaultTab, activeWhenConditions, tabGroupNumber);
				// After a tab group flush the per-group state is reset and tabGroupSuffix
				// lengthened, so the next group starts at tab 1 with new EXPANDED param names and
				// a fresh panel buffer.
				tabGroupNumber++;
				// resetting values to process new tabs
				defaultTab  = 1;
				activeWhenConditions = "";
				tabIndex = 0;
				strTabContents = new StringBuffer();
				tabbedSectionList = new ArrayList<ClipboardPage>();
				tabGroupSuffix += "A"; 
			}
			
			if(bAccordionHeader){
				accordionList.add(pySection);
				if("STANDARD".equalsIgnoreCase(pyContainerType))
					tempSuffix += "F";
			}
			else if(bTabbedHeader){
				tabIndex++;
				tabbedSectionList.add(pySection);

				String strContainerActiveWhen =  pySection.getString("pyContainerActiveWhen");
				boolean expanded = pySection.getBoolean("pyExpanded");

				if(expanded){
					defaultTab=tabIndex;
				}

				// Each tab's active-when is prepended, so the string lists later tabs first;
				// conditions on tabs 1 and 3 give the tab 3 when before the tab 1 when, each
				// saving its own index as defaultTab.
				if(!"".equals(strContainerActiveWhen))
					activeWhenConditions = "<pega:when test=\"" + strContainerActiveWhen + "\" > \n <pega:save name=\"defaultTab\"  value=\"" + tabIndex + "\"/> \n </pega:when>" + activeWhenConditions ;

				
				/*
				 * Only "STANDARD" containers generate tab contents;
				 * strExpandedWhen and bexpanded decide whether the
				 * area is expanded or collapsed.
				 */
				if ("STANDARD".equalsIgnoreCase(pyContainerType)) {

					String strExpandedWhen = pySection.getString("pyExpandedWhen"); 
					boolean bexpanded = pySection.getBoolean("pyExpanded"); 

					// expandParam holds this section's expanded param name, EXPANDED plus the
					// section ID, so the generated fragment can set that param to "true" through
					// getSaveValue.
					emitln("tools.putSaveValue(\"expandParam\",\"EXPANDED" + sectionID + "\");"); 
					// An expanded-when condition sets the param at runtime; without one, a section
					// marked expanded becomes the default tab and sets the param unconditionally.
					if (!strExpandedWhen.equals("")) { 
						strHTML = StringBufferFactory.acquire(1024);
						strHTML.append("<pega:when test=\"" + strExpandedWhen + "\">"); 

						strHTML.append("<% tools.putParamValue(tools.getSaveValue(\"expandParam\"),\"true\"); %>"); 

						strHTML.append("</pega:when>"); 

						generateJSPFragment(strHTML.toString());
						strHTML = StringBufferFactory.acquire(1024);
					} else if (bexpanded) {
						defaultTab=tabIndex;
						emitln("tools.putParamValue(tools.getSaveValue(\"expandParam\"),\"true\");"); 
					}

					// Each panel renders when RenderSingle is empty or names this section's
					// EXPANDED param and, if pyContainerVisibleWhen is set, only when that
					// condition also holds.
					strTabContents.append("\n\n\t\t <pega:when test='param.RenderSingle==\"\" || param.RenderSingle==\"EXPANDED" + sectionID + "\" '> "); 

					if (!strContainerDisplayWhen.equals("")) { 
						strTabContents.append("<pega:when test=\"" + strContainerDisplayWhen + "\">");  
					}

					boolean bLoadDeferred = pySection.getProperty("pyLoadDeferred").toBoolean();
					String strDisplayStyle = "style='color:red;'"; 
					// The panel is shown only when the saved defaultTab equals this tab's index
					// and hidden otherwise.
					strDisplayStyle = "style='<pega:choose><pega:when test=\"$save(defaultTab)=='"+tabIndex+"'\"> *display:block;</pega:when><pega:otherwise>display:none;</pega:otherwise></pega:choose>'"; 

					// A deferred, non-expanded tab shows a placeholder with DEFER_LOAD and a
					// defer-load label unless the group's EXPANDED param names this tab or the
					// section's own EXPANDED param is "true"; only then does the otherwise branch
					// run the retrieval activity and render the full panel.
					if (bLoadDeferred && !bexpanded) {
						strTabContents.append("\n\t\t\t\t\t\t<pega:choose>");
						/* Compare the runtime expanded tab with this tab index */
						strTabContents.append("\n\t\t\t\t\t\t<pega:when test=\"param.EXPANDED").append(tabGroupSuffix).append(" !='").append(tabIndex).append("'&& param.EXPANDED" + sectionID + "!='true'\">");
						strTabContents.append("\n\t\t\t\t\t\t\t<DIV ID='Content"+tabIndex+"' "	+ strDisplayStyle 								
								+ " class='").append(sectionContainerStyle)  
								.append("'>");  
						strTabContents.append("\n\t\t\t\t\t\t\t<DIV id='DEFER_LOAD'></DIV>"); 
						/* Marker to track the tab in the defer load case */
						strTabContents.append("\n\t\t\t\t\t\t\t<input id='TAB-INDICATOR' type='hidden' name='EXPANDED"+ sectionID +"' value='<pega:reference name=\"param.EXPANDED"+sectionID+"\"/>'>"); 
						strTabContents.append("\n\t\t\t\t\t\t\t <span class='dataStyle'><pega:include name=\"HarnessString_DeferLoadLabel\"/> </span>"); 
						strTabContents.append("\n\t\t\t\t\t\t\t</DIV>"); 
						strTabContents.append("\n\t\t\t\t\t\t</pega:when>"); 
						strTabContents.append("\n\t\t\t\t\t\t\t\t<pega:otherwise>");
						String strDeferLoadRetrievalActivity = pySection.getString("pyDeferLoadRetrievalActivity"); 

						// When a retrieval activity is set, a scriptlet builds a parameter page
						// from pyDeferLoadRetrievalActivityParams and runs the activity on the
						// primary page before the panel renders.
						if (!strDeferLoadRetrievalActivity.equals("")) { 
							strTabContents.append("\n\t\t\t\t\t\t <% {"); 
							strTabContents.append("\n\t\t\t\t\t\tParameterPage newParamsPage = new ParameterPage();"); 
							ClipboardProperty cp_activityParams = pySection.getProperty("pyDeferLoadRetrievalActivityParams");  
							ClipboardPage pg_activityParams = cp_activityParams.getPageValue();
							Collection propertiesCollection = pg_activityParams.values();
							Iterator propertiesIter = propertiesCollection.iterator();
							ClipboardProperty cp_thisProperty;
							strTabContents.append("\n\t\t\t\t\t\t String strPropertyValue=\"\";"); 
							strTabContents.append("\n\t\t\t\t\t\t String[] arReturn;"); 
							String propertyName, propertyValue;
							while (propertiesIter.hasNext()) {
								cp_thisProperty = (ClipboardProperty) propertiesIter.next();
								propertyName = cp_thisProperty.getName();
								propertyValue = cp_thisProperty.getStringValue();
								try {
									// Each value is URL-encoded through the library at generation
									// time; if that fails the raw value is logged and kept.
									propertyValue = (String) LibraryRuntime.getInstance().invokeLibraryRuntime("pega_rules_utilities", "encodeURLParameter--(String)", new Object[]{propertyValue}); 
								}catch (Exception e) {
									// keep the unencoded value
									oLog.info(propertyValue+ " could not be encoded " + e.getMessage());
								}	
								// A non-empty value is evaluated as an expression against the
								// primary page at runtime, using the first result on success and
								// an empty string on failure; an empty value is put as an empty
								// string without evaluation.
								if(!propertyValue.equals("")) { //$NON-NLS-1$
									strTabContents.append("\n\t\t\t\t\t\t strPropertyValue=\"" + propertyValue+ "\";"); 
									strTabContents.append("\n\t\t\t\t\t\t arReturn = new String[2];"); 
									strTabContents.append("\n\t\t\t\t\t\tif (com.belvarex.generated.pega_rules_decision.EvaluateExpression(null,tools.getPrimaryPage(),\"" + propertyValue+ "\",arReturn)){"); 
									strTabContents.append("\n\t\t\t\t\t\t strPropertyValue = arReturn[0];"); 
									strTabContents.append("\n\t\t\t\t\t\t}else {");//$NON-NLS-1$ 
									strTabContents.append("\n\t\t\t\t\t\t strPropertyValue = \"\";"); 
									strTabContents.append("\n\t\t\t\t\t\t }"); 

									strTabContents.append("\n\t\t\t\t\t\t newParamsPage.putString(\""+ propertyName + "\", strPropertyValue);");  
								} else {
									strTabContents.append("\n\t\t\t\t\t\t newParamsPage.putString(\""+ propertyName + "\", \"\");");  
								}
							}
							// The pyTempPlaceHolder entry is added after the configured
							// parameters, whatever they are.
							strTabContents.append("\n\t\t\t\t\t\t newParamsPage.putString(\"pyTempPlaceHolder\", \"TempPlaceHolder\");");  
							// The activity is looked up by the primary page's pxObjClass together
							// with the configured activity name.
							strTabContents.append("\n\t\t\t\t\t\t HashStringMap keys = new HashStringMap();");  
							strTabContents.append("\n\t\t\t\t\t\t keys.putString(\"pxObjClass\", \"Rule-Obj-Activity\");"); //$NON-NLS-1$  
							strTabContents.append("\n\t\t\t\t\t\t keys.putString(\"pyClassName\",  tools.getPrimaryPage().getString(\"pxObjClass\") );");
							strTabContents.append("\n\t\t\t\t\t\t keys.putString(\"pyActivityName\", \""+strDeferLoadRetrievalActivity+"\");");  
							/* Run the activity on the primary page */ 
							strTabContents.append("\n\t\t\t\t\t\t tools.doActivity(keys, tools.getPrimaryPage(), newParamsPage);"); 
							strTabContents.append("\n\t\t\t\t\t\t } %>"); 
						}
					}
					strTabContents.append("\n\t\t\t\t\t\t\t<table role='tabpanel' ID='Content"+tabIndex+"' "+ strDisplayStyle 							
							+ " class='").append(sectionContainerStyle) 
							.append("' cellspacing='0' cellpadding='0' width='100%' >"); 

					strTabContents.append("\n\t\t\t\t\t\t\t<tr>");  
					strTabContents.append("\n\t\t\t\t\t\t\t\t<td>");  
					strTabContents.append("\n\t\t\t\t\t\t\t<input id='TAB-INDICATOR' type='hidden' name='EXPANDED"+ sectionID +"' value='<pega:reference name=\"param.EXPANDED"+sectionID+"\"/>'>"); 
					
					// appendToStream false makes processRUFGeneratedJSP return the RUF's JSP
					// instead of emitting it, so the section body lands inside this tab panel's
					// buffered markup.
					String returnedStream = processRUFGeneratedJSP("GenerateHarnessBodyHTML", "pega_uiengine_harness",   
							new Object[] { null, pySection, sectionID , "expandInnerTabStyle",bJSRCompliance, true }, 
							new String[] { "StringBuffer", "ClipboardPage","String","String", "boolean", "boolean" }, 0, false); 
					strTabContents.append(returnedStream);

					strTabContents.append("\n\t\t\t\t\t\t\t\t</td>");  
					strTabContents.append("\n\t\t\t\t\t\t\t</tr>");
					strTabContents.append("\n\t\t\t\t\t\t</table>"); 

					// Closes the defer-load choose opened above; both checks test the same
					// condition, so the tags stay balanced.
					if(bLoadDeferred && !bexpanded){
						strTabContents.append("\n\t\t\t\t\t\t</pega:otherwise>");
						strTabContents.append("\n\t\t\t\t\t\t</pega:choose>");
					}
					if (!strContainerDisplayWhen.equals("")) { 					
						strTabContents.append("</pega:when>"); 
					}
					strTabContents.append("\n</pega:when>"); 
				}
			} else {
				// Plain sections get their own sub-assembly sharing streamBuilder, pyGenJava and
				// this harness's UI assembly; its assembly returns a generated method name whose
				// call is emitted here.
				HarnessContainerStreamSupport containerAssembly = new HarnessContainerStreamSupport(streamBuilder);
				containerAssembly.setSectionID(sectionID);
				containerAssembly.setSectionIndex(sectionIndex);
				containerAssembly.setGenJava(pyGenJava);
				containerAssembly.setHarnessUIAssembly((UIAssembly)getUIAssembly());
				emitln(containerAssembly.assembly(pySection)+"();");
			}
			
			// The last section also ends any open accordion or tab group. Unlike the mid-loop
			// flush, tempSuffix is cleared without being added to sectionSuffix.
			if(bAccordionHeader && bIsLastSection){
				accordionGroupSuffix += "D";
				generateAccordianGroup(accordionList,accordionGroupSuffix);
				accordionList = new ArrayList<ClipboardPage>();
				// Reset as the processing of this accordion is complete.
				tempSuffix = "";
			}else if(bTabbedHeader && bIsLastSection){
				// generate tab group
				generateTabGroupLayout(tabbedSectionList, tabGroupSuffix, defaultTab, activeWhenConditions, tabGroupNumber);
				tabGroupNumber++;
				// resetting values for new tabgroup
				defaultTab  = 1;
				tabIndex = 0;
				strTabContents = new StringBuffer();
				tabbedSectionList = new ArrayList<ClipboardPage>();
				tabGroupSuffix += "A"; 
			}
			
			// The previous-kind flags are mutually exclusive, so on the next section at most one
			// of the two flush branches can apply.
			if(bAccordionHeader){
				bPrevAccordionHeader = true;
				bPrevTabbedHeader = false;
			} else if(bTabbedHeader) {
				bPrevAccordionHeader = false;
				bPrevTabbedHeader = true;
			}else {
				bPrevAccordionHeader = false;
				bPrevTabbedHeader = false;
			}
		}
		decreaseIndent().emitln("}"); 
		// The generated processHarnessContainers method is called from createFormElement between
		// its two RenderSingle blocks.
		emitln(processHarnessContainers.close() + "();");
	}

	/**
	 *   Method generates Tabbed Layout in Harness
	 * */
	private void  generateTabGroupLayout(ArrayList tabbedSectionList, String tabGroupSuffix,int defaultTab,String activeWhenConditions, int tabGroupNumber) {
		// A null or empty list emits nothing, not even a method. Otherwise the generated method
		// decides defaultTab at runtime, then writes the tab strip, the buffered panels from
		// strTabContents, and the closing shadow cells and hidden TAB-INDICATOR.
		if(tabbedSectionList != null && tabbedSectionList.size()>0){
			IGeneratedMethod generateContainerTabbedGroup = createMethod("generateContainerTabbedGroup", true);
			emit("public void "); 
			generateContainerTabbedGroup.insertMethodName(generateContainerTabbedGroup.put(EMPTY_STRING));
			emitln("() {").increaseIndent(); 			
			PublicAPI tools = getTools();

			// button configurations.
			ClipboardProperty harnessStandardButtons = harnessXML.getProperty("pyStandardButtons"); 
			ClipboardProperty harnessHeaderActions = harnessXML.getProperty("pyHeaderActions");
			// Header actions count only when their pyRows is non-empty; the HeaderIcon RUF below
			// gets true as its last argument when standard buttons or such header actions exist.
			boolean hasStandardButtons = !harnessStandardButtons.isEmpty();
			boolean hasHeaderActions = false;			
			if(!harnessHeaderActions.isEmpty()){
				ClipboardProperty rows = harnessHeaderActions.getProperty("pyRows");
				if(!rows.isEmpty()){
					hasHeaderActions = true;
				}
			}		
			StringBuffer strHTML = StringBufferFactory.acquire(1024);			

			emitln("if(pzHarness.getBuilder().isTemplatingEnabled()){").increaseIndent(); 
			emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().beginNonTemplateComponent(" + getUIAssembly().getStreamUniqueID() + ");");  
			decreaseIndent().emitln("}"); 
			// Container metadata text from the inspection library becomes the attributes of a
			// wrapper div emitted only in inspect mode and closed near the end of the method.
			String strUIMetaContainer = (String) LibraryRuntime.getInstance().invokeLibraryRuntime(
					"pega_uiengine_pzinspection", 
					"pzGenerateMetadata--(String,String,String,String,String,String)", 
					new Object[]{"Container", null, null, null, null, null});  

		    emitln("if(pzAuto.isInspectMode()){").increaseIndent(); 
		    emitASconst("<div " + strUIMetaContainer + ">");  
		    decreaseIndent().emitln("}");
			// An expanded tab parameter takes precedence over the calculated default tab
			strHTML.append("\n\t\t<pega:choose>");//$NON-NLS-1$
			// Precedence for the saved defaultTab: a non-empty EXPANDED param for this group, then
			// the active-when conditions in their stored order, then the defaultTab computed at
			// generation time.
			strHTML.append("\n\t\t<pega:when test=\"param.EXPANDED"+tabGroupSuffix+"!=\\\"\\\"\">");//$NON-NLS-1$ //$NON-NLS-2$
			strHTML.append("\n\t\t\t<pega:save name=\"defaultTab\" ref=\"param.EXPANDED"+tabGroupSuffix+"\"/>");//$NON-NLS-1$ //$NON-NLS-2$
			strHTML.append("\n\t\t</pega:when>");//$NON-NLS-1$
			// Executing the active when conditions
			if(activeWhenConditions != null && !activeWhenConditions.equals("")){
				strHTML.append(activeWhenConditions);
				activeWhenConditions = "";
			}
			strHTML.append("\n\t\t<pega:otherwise>");
			strHTML.append("\n\t\t\t<pega:save name=\"defaultTab\" value=\""+defaultTab+"\"/>");
			strHTML.append("\n\t\t</pega:otherwise>");
			strHTML.append("\n\t\t</pega:choose>");
                    

			generateJSPFragment(strHTML.toString());
			strHTML = StringBufferFactory.acquire(1024);	

			// This uses the same "".equals check in the generated code as elsewhere.
			emitln("if(\"\".equals(tools.getParamValue(\"RenderSingle\"))){").increaseIndent(); 
			// The TabGroup div carries the runtime defaultTab and the zero-based tabGroupNumber.
			emitASconst("<DIV id='TabGroup' defaultTab='").emitln("tools.appendString(tools.getSaveValue(\"defaultTab\"));").emitASconst("' "); 
			emitASconst("TABGROUP_NUMBER='"+tabGroupNumber+"'>");
			emitASconst("<table cellpadding='0' cellspacing='0' width='100%'>"); 					
			emitASconst("<tr>"); 
			emitASconst("<td colspan='2'>");
			emitASconst("<table cellpadding='0' cellspacing='0' width='100%'>");
			emitASconst("<tr role='tablist'>");

			// bLocalize reaches GenerateTabbedHeader as a generation-time parameter string rather
			// than as an argument.
			tools.putParamValue("bLocalize", String.valueOf(bLocalize));
			processRUFGeneratedJSP("GenerateTabbedHeader", "pega_uiengine_harness",  
					new Object[] { null, bJSRCompliance, tabbedSectionList,true, pyGenJava },  
					new String[] { "StringBuffer", "boolean", "List","boolean", "ClipboardPage"}, 0, true); 
			
			if (!hasStandardButtons && !hasHeaderActions) {
				processRUFGeneratedJSP("HeaderIcon", "pega_uiengine_harness",  
						new Object[] { null, true , true , false },     
						new String[] { "StringBuffer", "boolean" , "boolean"}, 0, true); 				    
			} else {
				processRUFGeneratedJSP("HeaderIcon", "pega_uiengine_harness",  
						new Object[] { null, true , true , true },     
						new String[] { "StringBuffer", "boolean" , "boolean", "boolean"}, 0, true);				   
			}

			emitASconst("</tr>");
			emitASconst("</table>");
			emitASconst("</td>"); 
			emitASconst("</tr>"); 

			emitASconst("<tr>");
			emitASconst("<TD ID='tabContents'>"); 
			decreaseIndent().emitln("}"); 

			// The panels are emitted outside the RenderSingle checks; each panel's own when test
			// lets one named section render by itself.
			generateJSPFragment(strTabContents.toString());

			emitln("if(\"\".equals(tools.getParamValue(\"RenderSingle\"))){").increaseIndent(); 
			emitASconst("</TD>");
			// With bJSRCompliance these classes are empty, giving class='' cells.
			emitASconst("<td class='"+SHADOW_RIGHT_STYLE+"'>&nbsp;</td>");  
			emitASconst("</tr>");  
			emitASconst("<tr>");  
			emitASconst("<td nowrap='nowrap' class='"+SHADOW_BOTTOM_STYLE+"'></td>");  
			emitASconst("<td nowrap='nowrap' class='"+SHADOW_CORNER_STYLE+"'></td>");  
			emitASconst("</tr>");  
			emitASconst("</table>");  
			/* Hidden marker holding the expanded tab of this tab group */
			emitASconst("<input id='TAB-INDICATOR' type='hidden' name='EXPANDED"+tabGroupSuffix+"' value='");
			generateJSPFragment("<pega:reference name=\"param.EXPANDED"+tabGroupSuffix+"\"/>");  
			emitASconst("'>");
			emitASconst("</DIV>");   
			decreaseIndent().emitln("}"); 

		    emitln("if(pzAuto.isInspectMode()){").increaseIndent(); 
		    emitASconst("</div>");  
		    decreaseIndent().emitln("}");

			emitln("if(pzHarness.getBuilder().isTemplatingEnabled()){").increaseIndent(); 
			emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().endNonTemplateComponent();"); 
			decreaseIndent().emitln("}"); 

			decreaseIndent().emitln("}"); 
			emitln(generateContainerTabbedGroup.close() + "();");
		}
	}	

	private void generateAccordianGroup(ArrayList<ClipboardPage> accordionList,String accordionGroupSuffix){

		// Does nothing for a null or empty list. Otherwise it emits a method that runs
		// GenerateAccordionHeader on the collected sections, wrapped in inspect-mode and
		// non-template markers, and emits its call.
		if(accordionList != null && accordionList.size()>0){

		// Generate a method for the call.
			IGeneratedMethod generateAccordianGroup = createMethod("generateAccordianGroup", true);
		emit("public void "); 
		generateAccordianGroup.insertMethodName(generateAccordianGroup.put(EMPTY_STRING));
		emitln("() {").increaseIndent(); 
		emitln("if(pzHarness.getBuilder().isTemplatingEnabled()){").increaseIndent(); 
		emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().beginNonTemplateComponent(" + getUIAssembly().getStreamUniqueID() + ");");  
		decreaseIndent().emitln("}"); 
		String strUIMetaContainer = (String) LibraryRuntime.getInstance().invokeLibraryRuntime(
				"pega_uiengine_pzinspection", 
				"pzGenerateMetadata--(String,String,String,String,String,String)", 
				new Object[]{"Container", null, null, null, null, null});  
	    emitln("if(pzAuto.isInspectMode()){").increaseIndent(); 
	    emitASconst("<div " + strUIMetaContainer + ">");  
	    decreaseIndent().emitln("}");

		// sectionSuffix is read at call time, so a flush from processHarnessContainers passes the
		// suffix before tempSuffix is appended.
		processRUFGeneratedJSP("GenerateAccordionHeader", 
				"pega_uiengine_harness",  
				new Object[] {null,  accordionList ,bJSRCompliance, bLocalize, sectionSuffix , accordionGroupSuffix, "accord_expandInnerDivStyle", pyGenJava},
				new String[] { null,  "ArrayList", "boolean", "boolean", "String","String", "String", "ClipboardPage" }, 
				0, true);

	    emitln("if(pzAuto.isInspectMode()){").increaseIndent(); 
	    emitASconst("</div>");  
	    decreaseIndent().emitln("}");

		emitln("if(pzHarness.getBuilder().isTemplatingEnabled()){").increaseIndent(); 
		emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().endNonTemplateComponent();"); 
		decreaseIndent().emitln("}"); 

		decreaseIndent().emitln("}"); 
		emitln(generateAccordianGroup.close() + "();");
	}
	}
	

	/**
	 * Generates the document state tracking markup, emitted only for the top harness.
	 */
	private void generateDocStateTrack() {
		
		// Generate a method for the subHarness
		IGeneratedMethod pzGenerateDocStatetrack = createMethod("pzGenerateDocStatetrack", true); 
		emit("public void "); 
		pzGenerateDocStatetrack.insertMethodName(pzGenerateDocStatetrack.put(EMPTY_STRING));
		emitln("() {").increaseIndent(); 

		// The library output is placed between the scriptlet's if brace and its closing brace, so
		// it only runs when param topHarness is "yes".
		String stream = "<%if(\"yes\".equals(tools.getParamValue(\"topHarness\"))){";
		stream += (String) LibraryRuntime.getInstance().invokeLibraryRuntime(
				"pega_uiengine_harness", 
				"pzGenerateDocStatetrack--()", 
				new Object[]{});  
		stream +="} %>";
		generateJSPFragment(stream);

		decreaseIndent().emitln("}"); 
		emitln(pzGenerateDocStatetrack.close() + "();");
	}
	/**
	 * @return - Generated method to include Portal Panels
	 */
	private String includePortalPanel(String containerGenMethodName) {
		// Unlike the other generated methods, this one takes a position argument and is called
		// once per panel position by includePegaHarnessContent; a position without a layout
		// renders nothing.
		IGeneratedMethod includePortalPanel = createMethod("includePortalPanel", true);
		emit("public void "); 
		includePortalPanel.insertMethodName(includePortalPanel.put(EMPTY_STRING));
		emitln("(String position) {").increaseIndent(); 

		emitln("if(pzHarness.getBuilder().hasLayout(position)){").increaseIndent(); 
		emitln("ClipboardProperty cp_Layout = pzHarness.getBuilder().getLayout(position);"); 
		emitln("pzHarness.getBuilder().createPortalChrome(cp_Layout,position,true, pzHarness.getInspectorDataForPanel(position));"); 
		/* If the docking panel has a dynamic layout */
		emitln("if(cp_Layout != null && cp_Layout.getPageValue().getBoolean(\"pyHasDynamicContainer\")){").increaseIndent(); 
		emitln(containerGenMethodName + "();"); 
		decreaseIndent().emitln("}else{").decreaseIndent(); 
		emitln("pzHarness.getBuilder().includePanelSection(cp_Layout);"); 
		decreaseIndent().emitln("}"); 
		emitln("pzHarness.getBuilder().createPortalChrome(cp_Layout,position,false, null);"); 
		decreaseIndent().emitln("}"); 
		decreaseIndent().emitln("}"); 
		return(includePortalPanel.close());
	}
	/**
	 * Generates the harness content, including the portal panels for self navigation.
	 */
	private void includePegaHarnessContent(String containerGenMethodName) {
		// includePortalPanel is generated first because its name is needed in the calls emitted
		// below.
		String includePortalPanel = includePortalPanel(containerGenMethodName) ;
		// Generate a method for the DIV that wraps the harness.
		IGeneratedMethod generateHarnessContent = createMethod("includePegaHarnessContent", true);
		emit("public void "); 
		generateHarnessContent.insertMethodName(generateHarnessContent.put(EMPTY_STRING));
		emitln("() {").increaseIndent(); 

		// With self navigation and a portal layout, the harness content renders inside the portal
		// chrome through panels in the order TOP, LEFT, CENTER, RIGHT, BOTTOM; without a layout,
		// or without self navigation, the harness DIV method is called directly.
		emitln("if(pzHarness.getBuilder().isSDMSelfNavigation()){").increaseIndent(); 
			emitln("pzHarness.getBuilder().createHTMLElementForDataModel();"); 
			emitln("ClipboardProperty pyLayouts = pzHarness.getBuilder().getPortalLayout();");
			emitln("if(pyLayouts != null){").increaseIndent();
			emitln("pzHarness.getBuilder().createPortalChrome(null,\"MAIN\",true, pzHarness.getInspectorData());"); 
			/* generate layouts in the SDM order */
			emitln(includePortalPanel + "(\"TOP\");");
			emitln(includePortalPanel + "(\"LEFT\");");
			emitln(includePortalPanel + "(\"CENTER\");");
			emitln(includePortalPanel + "(\"RIGHT\");");
			emitln(includePortalPanel + "(\"BOTTOM\");");
			emitln("pzHarness.getBuilder().createPortalChrome(null,\"MAIN\",false, null);");		
		decreaseIndent().emitln("}else{").increaseIndent();
		emitln(containerGenMethodName + "();");
		decreaseIndent().emitln("}");
		decreaseIndent().emitln("}else{").increaseIndent();
			/* Call to render single layout */
		emitln(containerGenMethodName + "();");
		decreaseIndent().emitln("}"); 
		decreaseIndent().emitln("}"); 

		decreaseIndent().emitln(generateHarnessContent.close() + "();");


	}
	
	/**
	 * Method which validates the generated JSPs and checks for inconsistency
	 */
	private void validateButtonActions(){
		// Runs at generation time and only logs: a harness with both standard buttons and header
		// action rows, or both custom buttons and footer actions, is reported with the primary
		// page key and class name. Generation carries on, and the generated code then prefers the
		// buttons.
		ClipboardProperty harnessStandardButtons = harnessXML.getProperty("pyStandardButtons"); 
		ClipboardProperty harnessCustomButtons = harnessXML.getProperty("pyButtons"); 
		ClipboardProperty harnessHeaderActions = harnessXML.getProperty("pyHeaderActions");
		ClipboardProperty harnessFooterActions = harnessXML.getProperty("pyFooterActions");

		PublicAPI tools = getTools();

		boolean hasCustomButtons = !harnessCustomButtons.isEmpty();
		boolean hasStandardButtons = !harnessStandardButtons.isEmpty();
		boolean hasHeaderActions = false;
		if(!harnessHeaderActions.isEmpty()){
			ClipboardProperty cp_rows = harnessHeaderActions.getProperty("pyRows");
			if(!cp_rows.isEmpty()){
				hasHeaderActions = true;
			}
		}
		boolean hasFooterActions = !harnessFooterActions.isEmpty();


		// log the inconsistency at runtime
		if((hasHeaderActions && hasStandardButtons) || (hasFooterActions && hasCustomButtons)){
			StringWriter sw = new StringWriter();
			new Throwable("").printStackTrace(new PrintWriter(sw));   // include the java stacktrace in the error message
			String stackTrace = sw.toString();

			oLog.error("[GenerateHarnessHTML] - inconsistent state for '"+tools.getPrimaryPage().getString("pzInsKey")+"' ClassName:'"+tools.getPrimaryPage().getString("pyJavaClassName")+"'\n: hasCustomButtons="+hasCustomButtons+" hasStandardButtons="+hasStandardButtons+" hasHeaderActions="+hasHeaderActions+" hasFooterActions="+hasFooterActions +" -> " + stackTrace);
		}
	}

	/**
	 * Generates the head markup, styles and scripts.
	 */
	private void generateHead() {
		// <head>
		emitASconst("<head>");

		// generateHead is entered with generateMarkup's packaging block still open; the else
		// emitted after the favicon closes it.
		processRUFGeneratedJSP("pzAddHTMLMeta", "pega_uiengine_harness",  
				new Object[] { harnessXML, null },  
				new String[] { "ClipboardPage", null }, 1, true);

		generateTitle();
		generateFavicon();

		decreaseIndent().emitln("}else{").increaseIndent(); 
		emitln("tools.putParamValue(\"inStandardsMode\", true);"); 
		decreaseIndent().emitln("}");

		// Decide whether a single harness CSS is generated
		optimizeCSS();

		if (bJSRCompliance) {
			decreaseIndent().emitln("}"); // Closes the IsPortalUser check
		}
		// Harness Styles
		// Use compact styles for PDF rendering when requested
		emitln("boolean UseCompactStylesforPDF = tools.getParamAsBoolean(ImmutablePropertyInfo.MODE_STRING, \"UseCompactStylesforPDF\"); "); 
		emitln("if(!(pzAuto.isOffline() && pega.getPackageRuntime().canPackage()) || isPMCScriptInclusion) {").increaseIndent();
		// The templating status is pyEnableTemplate for harnesses without bJSRCompliance and the
		// fixed PortletCompliant value otherwise.
		if (!bJSRCompliance) {
			emitln("pzHarness.getBuilder().setTemplatingStatus(\"" + harnessXML.getString("pyEnableTemplate") + "\");"); 
		}else {
			emitln("pzHarness.getBuilder().setTemplatingStatus(\"PortletCompliant\");"); 
		}
		decreaseIndent().emitln("}");
		generateStylesAndScriptsInclusions();
		// validateButtonActions emits nothing into the generated code; its log only reflects the
		// harness page.
		validateButtonActions();

		// For package rendering, do not print out the closing tag
		emitln("if(!(pzAuto.isOffline() && pega.getPackageRuntime().canPackage()) || isPMCScriptInclusion) {").increaseIndent(); 
		if (bJSRCompliance) {
			emitln("if(!pzHarness.getBuilder().evaluateWhenRule(\"IsPortalUser\")){").increaseIndent(); 

		}
		emitln("tools.appendString(pzHarness.getCanonicalElement());");
		// </head>
		emitASconst("</head>");
		emitln("pega.flushToBrowser();"); 
	}

	/**
	 * Generates the title markup.
	 */
	private void generateTitle() {
		// <title>
		emitASconst("<title>");
		// The label and localized flag are spliced into the generated call as a string literal and
		// a boolean literal.
		emitln("tools.appendString(pzHarness.getBuilder().getTitle(\"" +  harnessXML.getString("pyLabel") + "\","+ harnessXML.getBoolean("pyLocalized")+ "));");
		emitASconst("</title>");
	}

	/**
	 * The "Favicon" is the icon shown in the browser's address bar and next to
	 * the page title in the page tab or bookmark. It is included once for
	 * developer access.
	 */
	private void generateFavicon() {

		// Included only when pxThread.pxLimitedAccess is Dev, and only once under the onlyonce
		// name pzPortalFavIcon.
		String faviconTags = "<pega:when test=\"pxThread.pxLimitedAccess = 'Dev'\">" +
				"<pega:onlyonce name=\"pzPortalFavIcon\"><pega:include name=\"pzPortalIcon\"/></pega:onlyonce></pega:when>";
		generateJSPFragment(faviconTags);

	}
	/**
	 * Work form or compact PDF styles come first, then scripts with script capturing on, then
	 * harness styles, then the theme and runtime tools includes; the first and last steps are
	 * skipped when packaging offline without isPMCScriptInclusion.
	 */
	private void generateStylesAndScriptsInclusions(){
		emitln("if(!(pzAuto.isOffline() && pega.getPackageRuntime().canPackage()) || isPMCScriptInclusion) {").increaseIndent();
		// Use compact styles for PDF rendering when requested
		emitln("if(!UseCompactStylesforPDF){ "); 
		if (bJSRCompliance) {
			generateJSPFragment("<pega:include name=\"JSRWorkFormStandard\" />");
		} else {
			generateJSPFragment("<pega:include name=\"WorkFormStandard\" inline=\"false\" />");
		}
		emitln("}else{ "); 
		generateJSPFragment("<pega:include name=\"pzCompactPDFStyles\" inline=\"false\" />");
		emitln("} "); 

		decreaseIndent().emitln("}");

		// Capture the scripts emitted while including the harness scripts.
		emitln("pzAuto.getUIComponentRuntime().enableScriptCapturing();"); 

		// includeScripts and processPortalHarness run between enable and disable, so their scripts
		// are captured; includeStyles runs after capturing stops.
		includeScripts();

		emitln("tools.appendString(pzHarness.getBuilder().processPortalHarness());");

		// Disable the Script Capturing.
		emitln("pzAuto.getUIComponentRuntime().disableScriptCapturing();"); 

		includeStyles();

		emitln("if(!(pzAuto.isOffline() && pega.getPackageRuntime().canPackage()) || isPMCScriptInclusion) {").increaseIndent();

		/* Generating JSP for PzCPMTheme */
		generateJSPFragment("<pega:include name=\"pzCPMTheme\" />");
		/* Initializing the js-tools object in SDM */
		generateJSPFragment("<pega:include name=\"pzRuntimeToolsInclude\" />");
		decreaseIndent().emitln("}");
	}
	/**
	 * Generate the harness stylesheets, dynamically styles and styles from static content
	 */
	private void includeStyles() {

		// Generate a method for the harness style sheets.
		IGeneratedMethod includeStyles = createMethod("includeStyles", true);
		emit("public void "); 
		includeStyles.insertMethodName(includeStyles.put(EMPTY_STRING));
		emitln("() {").increaseIndent(); 

		processRUFGeneratedJSP("pzAddCustomCSS2", "pega_uiengine_harness", 
				new Object[] { harnessXML, pyGenJava, null,true }, 
				new String[] { "ClipboardPage", "ClipboardPage", null,"boolean" }, 2,  true);	
		decreaseIndent().emitln("}"); 

		emitln(includeStyles.close() + "();");
	}

	/**
	 * Generate the harness scripts
	 */
	private void includeScripts() {
		// Scripts are included only when the root stack frame's isRemoteCase param is empty or
		// null; entries with an empty file name are ignored, and emitContent runs only if at least
		// one entry was added.
		ClipboardProperty harnessScriptBundles = harnessXML.getProperty("pyScriptsAndBundles"); 

		// Generate a method for the harness scripts.
		IGeneratedMethod includeScripts = createMethod("includeScripts", true);
		emit("public void "); 
		includeScripts.insertMethodName(includeScripts.put(EMPTY_STRING));
		emitln("() {").increaseIndent(); 

		/* Scripts are included only when the case is not remote */
		emitln("String bRemoteCase = pzHarness.getBuilder().getParameterFromRootStackFrame(\"isRemoteCase\");");  
		emitln("if((\"\").equals(bRemoteCase) || bRemoteCase == null) {").increaseIndent();  
		
		Iterator bundleIterator = harnessScriptBundles.iterator();
		ClipboardProperty bundle = null; 
		String fileName = ""; 
		String fileType = "";				  
		IStaticContentAssembly staticContentAssembly = getStaticAssemblyBlock("script",null); 
		boolean hasScriptFiles = false;
		while (bundleIterator.hasNext()) {
			bundle = (ClipboardProperty) bundleIterator.next();
			fileName = bundle.getPageValue().getString("pyFileName"); 
			fileType = bundle.getPageValue().getString("pyFileType"); 
			
			if(! fileName.equals("")){
				hasScriptFiles = true;
				// js entries get the .js extension when missing, so ui_main becomes ui_main.js
				// while ui_main.js is kept; any other file type is added as a bundle.
				if (fileType.equals("js")) { 
					String jsExt = ".js";
					if(!fileName.trim().endsWith(jsExt)){
						//This is when the *.js file is explicitly selected in rule form
						fileName = fileName + jsExt;
					}
					staticContentAssembly.addFile(fileName);
				} else  {
					staticContentAssembly.addBundle(fileName);
				} 
			}
		}
		if (hasScriptFiles){
			staticContentAssembly.emitContent();
		}
		
		decreaseIndent().emitln("}");  
		decreaseIndent().emitln("}");        
		emitln(includeScripts.close() + "();");
	}

	/**
	 * Sets save value generateOneHarnessCSS only when at least one non-blank stylesheet is listed;
	 * with pyGenerateUsedCSS it is true only when the generated inPerformHarness method matches
	 * newAssignPage's reference page, otherwise it is set to true directly.
	 */
	private void optimizeCSS(){

		// Check whether the CSS optimization is feasible (i.e. any stylesheets are declared).
		ClipboardProperty harnessStyles = harnessXML.getProperty("pyStyleSheets"); 
		int includedStylesheetCount = 0;
		int size = harnessStyles.size();
		String thisStyle = "";
		// pyStyleSheets values are read with indexes 1 to size, and blank entries are not counted.
		for (int i=1;i<=size;i++)
		{
			thisStyle = harnessStyles.getStringValue(i);
			if (thisStyle.trim().length() > 0) {
				includedStylesheetCount++;
			}
		}

		if(includedStylesheetCount > 0){	
			boolean bParseCSS = harnessXML.getBoolean("pyGenerateUsedCSS"); 
			if(bParseCSS){
				IGeneratedMethod inPerformHarness = createMethod("inPerformHarness", true);
				emit("public boolean "); 
				inPerformHarness.insertMethodName(inPerformHarness.put(EMPTY_STRING));
				emitln("() {").increaseIndent(); 
				// find the stack frame whose primary page is of the harness class or a descendant of it
				emitln("String harnessClass = \"" + harnessXML.getString("pyClassName") + "\";"); 
				emitln("Database db = tools.getDatabase();"); 
				emitln("ClassDefinition classDef = db.getClassDef(harnessClass);"); 
				emitln("String harnessPrimaryPageName = null;");
				emitln("PRStackFrame stackFrame = tools.getStackFrame();");//$NON-NLS-1$
				emitln("String className = null;");//$NON-NLS-1$
				emitln("try{").increaseIndent();//$NON-NLS-1$
				// The generated loop walks from the current stack frame to earlier ones and stops
				// at the first primary page whose class is the harness class or descends from it;
				// harnessPrimaryPageName keeps the last page name seen.
				emitln("while(stackFrame != null && stackFrame.getPrimaryPage()!= null){").increaseIndent();//$NON-NLS-1$
				emitln("className = stackFrame.getPrimaryPage().getString(\"pxObjClass\");");//$NON-NLS-1$
				emitln("harnessPrimaryPageName = stackFrame.getPrimaryPage().getName();");//$NON-NLS-1$
				emitln("if(className.equals(harnessClass) || classDef.isAncestorOf(className)){").increaseIndent();//$NON-NLS-1$
				emitln("break;");//$NON-NLS-1$
				decreaseIndent().emitln("}");//$NON-NLS-1$
				emitln("stackFrame = stackFrame.getPrevious();");//$NON-NLS-1$
				decreaseIndent().emitln("}");//$NON-NLS-1$
				decreaseIndent().emitln("}catch(Exception e){ oLog.error(e);}");//$NON-NLS-1$


				// Check the newAssignPage for pxRefObjectPageName and see if they are the same
				emitln("boolean bInPerformHarness = false;");//$NON-NLS-1$
				// bInPerformHarness becomes true only when newAssignPage has a non-blank
				// pxRefObjectPageName equal to that page name.
				emitln("ClipboardPage newAssignPage = tools.findPage(\"newAssignPage\");");//$NON-NLS-1$
				emitln("if(newAssignPage != null && newAssignPage.getString(\"pxRefObjectPageName\").trim().length() > 0) {").increaseIndent();//$NON-NLS-1$
				emitln("if(harnessPrimaryPageName.equals(newAssignPage.getString(\"pxRefObjectPageName\"))) { bInPerformHarness = true; }");//$NON-NLS-1$
				decreaseIndent().emitln("}");//$NON-NLS-1$
				emitln("return bInPerformHarness;}");//$NON-NLS-1$
				String methodName = inPerformHarness.close();

				emitln("if("+methodName+"()) {").increaseIndent();
				emitln("tools.putSaveValue(\"generateOneHarnessCSS\", \"true\");");
				decreaseIndent().emitln(" }else {").increaseIndent();
				emitln(" tools.putSaveValue(\"generateOneHarnessCSS\", \"false\");");
				decreaseIndent().emitln("}");
			} else {
				emitln("tools.putSaveValue(\"generateOneHarnessCSS\", \"true\");");
			}
		}

	}
	/**
	 * Creates a generated method named after the RUF, runs the RUF now through
	 * TemplateGenerationUtils with a fresh buffer, and with appendToStream true emits the RUF's
	 * JSP as that method's body; the call is emitted either way. With false the JSP is returned
	 * instead, which processHarnessContainers uses to buffer tab panels.
	 */
	private String processRUFGeneratedJSP(String rufName, String library,  
			Object[] params, String[] paramtypes, int bufIndex, boolean appendToStream) {
		//generating the code for callRUFActivity and extracting methods of RUF
		IGeneratedMethod method = createMethod(rufName, true);
		emit("public void "); 
		method.insertMethodName(method.put(EMPTY_STRING));
		emitln("() {").increaseIndent(); 

		StringBuffer jspBuf = StringBufferFactory.acquire(4098);
		// Whatever the caller placed at bufIndex is overwritten, along with its type name, so
		// callers pass null or a placeholder there.
		params[bufIndex] = jspBuf;
		paramtypes[bufIndex] = "StringBuffer";
		TemplateGenerationUtils.invokeRUF(library, rufName,
				params, paramtypes);

		if (appendToStream) {
			generateJSPFragment(jspBuf.toString());
			// jspBuf is swapped for a new buffer after appending, so callers passing true do not
			// use the returned string.
			jspBuf = StringBufferFactory.acquire(4098);

		}
		// Generate code to invoke this method.
		decreaseIndent().emitln("}"); 
		String methodName = method.close();
		emitln(methodName+"();");
		return (jspBuf.toString());
	}

	/**
	 * An empty frame stream returns an empty string, which assembly() reads as no frame; otherwise
	 * the frame stream text becomes the JSP body of a generated method whose name is returned
	 * without emitting a call.
	 */
	private String includeFrameStream(String harnessFrame){
		if ("".equals(harnessFrame)) { 
			return "";
		}

		IGeneratedMethod frameStreamMethod = createMethod("includeFrameStream", true);
		emit("public void "); 
		frameStreamMethod.insertMethodName(frameStreamMethod.put(EMPTY_STRING));
		emitln("() {").increaseIndent(); 
		generateJSPFragment(harnessFrame);
		decreaseIndent().emitln("}"); 

		return frameStreamMethod.close();
	}
	/**
	 * Parameters put through this PublicAPI are set on the thread doing the generation, not in the
	 * generated code.
	 */
	private PublicAPI getTools() {
		return getThread().getPublicAPI();
	}
	
	private void updateClipboardModel() {
		// Generate a method that updates the clipboard models.
		IGeneratedMethod updateClipboardModel = createMethod("updateClipboardModel", true);
		emit("public void "); 
		updateClipboardModel.insertMethodName(updateClipboardModel.put(EMPTY_STRING));
		emitln("() {").increaseIndent(); 

		emitln("StringMap parameters = new HashStringMap();"); 
		// The stream name is spliced into a string literal in the generated code.
		emitln("parameters.putString(\"pyHarnessNameForUpdate\",\""+ harnessXML.getString("pyStreamName") + "\");"); 					   
		emitln("pzHarness.updateClipboardModels(parameters);"); 
		decreaseIndent().emitln("}"); 
		emitln(updateClipboardModel.close() + "();");
	}
	/**
	 * Settings are read at generation time and baked into the generated method as literals; with
	 * bJSRCompliance, portal users skip everything except client validation, setTarget and
	 * bExcludeLegacyJS.
	 */
	private void setHarnessConfigurations() {
		boolean bClientValidation = harnessXML.getProperty("pyClientValidation").toBoolean(); 
		boolean bExpressionCalculation = harnessXML.getProperty("pyExpressionCalculation").toBoolean(); 
		boolean bAlwaysShowFormLevelErrors = harnessXML.getBoolean("pyAlwaysShowPageLevelErrors"); 
		boolean bIgnoreDirty = harnessXML.getBoolean("pyIgnoreDirty"); 
		boolean bKeepFixedVisible = harnessXML.getBoolean("pyKeepFixedVisible"); 
		// Another text comparison: a pyClientRuntimeVersion of 05-04 or later, such as 06-01, sets
		// bExcludeLegacyJS, while 05-03 or an empty value does not.
		boolean bExcludeLegacyJS = (harnessXML.getString("pyClientRuntimeVersion").compareTo("05-04") >= 0);  
		String strFormError = harnessXML.getString("pyFormError"); 
		String strFieldError = harnessXML.getString("pyFieldError"); 
		String enableTemplate = harnessXML.getString("pyEnableTemplate");
		IGeneratedMethod  harnessConfig =  createMethod("setHarnessConfigurations", true);
		emit("public void "); 
		harnessConfig.insertMethodName(harnessConfig.put(EMPTY_STRING));
		emitln("() {").increaseIndent(); 
		if (bClientValidation) {
			emitln(" tools.putSaveValue(\"bClientValidation\", \"true\");");	 
		}		
		if (bJSRCompliance) {
			emitln("if(!pzHarness.getBuilder().evaluateWhenRule(\"IsPortalUser\")){").increaseIndent(); 
		}	
		if (bExpressionCalculation) {
			emitln("tools.putSaveValue(\"bExpressionCalculation\", \"true\");");
		}
		
		emitln("tools.putParamValue(\"InHarness\", \"true\");"); 	 
		emitln("if(pzAuto.isAccessible()) tools.putSaveValue(\"bAccessible\", \"true\");"); 	
		emitln("tools.putParamValue(\"FormError\", \"" + strFormError+ "\");"); 	
		emitln("tools.putParamValue(\"FieldError\", \"" + strFieldError + "\");"); 	
		emitln("tools.putParamValue(\"AlwaysShowFormLevelErrors\", \"" + bAlwaysShowFormLevelErrors + "\");");		
		emitln("tools.putParamValue(\"KeepFixedVisible\", \"" + bKeepFixedVisible + "\"); "); 
		emitln("tools.putParamValue(\"pyCustomError\", \"" + strCustomErrorSection + "\");");		
		emitln("tools.putParamValue(\"IgnoreDirty\", \"" + bIgnoreDirty + "\");");	
		emitln("tools.putParamValue(\"enableTemplate\", \"" + enableTemplate + "\");");
		if (bJSRCompliance) {
			decreaseIndent().emitln("}"); 
		}
		emitln("pzHarness.getBuilder().setTarget();"); 

		if (bExcludeLegacyJS) {
			emitln("tools.putParamValue(\"bExcludeLegacyJS\", \"true\");");
		} 
		decreaseIndent().emitln("}"); 
		emitln(harnessConfig.close() + "();");
	}
	
	/**
	 * Builds a metadata page with the harness stream name and class
	 */
	private ClipboardPage generatePegaHarnessDivMetaData(){
		ClipboardPage metadata = null;

		PublicAPI tools = getTools();
		String myKey = "";
		metadata = tools.createPage(myKey,"");
		// Copies pyStreamName and pxObjClass from the harness page onto a page created through the
		// generation thread's PublicAPI.
		metadata.putString("pyStreamName",  harnessXML.getString("pyStreamName"));  
		metadata.putString("pxObjClass",  harnessXML.getString("pxObjClass"));  
		return metadata;
	}
}
