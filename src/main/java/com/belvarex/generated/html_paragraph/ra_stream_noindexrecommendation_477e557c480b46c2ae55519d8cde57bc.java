/*
 * Renders a short HTML paragraph saying a query causes a table scan. It names the first entry of
 * .Tables and, when the HasNonIndexedGranularCols condition holds, lists the non-indexed granular
 * columns. execute opens a JSP page context and swaps in this paragraph's rule key, base class,
 * property definitions and stream properties. It runs the body between streamProlog and
 * streamEpilog, then restores the earlier values in finally blocks. The body appends fixed text
 * and writes property values through pooled ReferenceTag handlers or through a nested CDL stream
 * that joins list elements with commas. cleanForReuse binds every context-derived field and must
 * run before execute; the constructor calls it first.
 */
package com.belvarex.generated.html_paragraph;

import com.lanritec.belvarex.jsptags.ReferenceTag;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.priv.runtime.jsp.JSPTagHandlerPool;
import com.lanritec.belvarex.priv.runtime.jsp.StreamBuilderBase;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.priv.util.JSPResponse;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IControlRuntimeUtilities;
import com.lanritec.belvarex.pub.runtime.StreamBuilder;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.belvarex.pub.runtime.WebAllowable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

public  class ra_stream_noindexrecommendation_477e557c480b46c2ae55519d8cde57bc extends StreamBuilderBase implements StreamBuilder, FUASupport, FUAReusable, WebAllowable

{
	/**
	 * Logger named after this rule; written to only when a stream body throws, in execute or
	 * performCdlProperty.
	 */
	private static final LogHelper oLog = new LogHelper("Rule_HTML_Paragraph.NoIndexRecommendation.PegaAES_Data_Query.Stream");

	/**
	 * Stream properties that were active before this class installed its own. They are captured
	 * lazily once per use, since cleanForReuse resets the field to null. When the context has none
	 * they become an empty map, so the field is non-null after the first capture.
	 */
	private Map mParentStreamProperties = null;
	/**
	 * Rule key of the stream being rendered. Each render saves the previous key, sets its own and
	 * restores it in finally, so the paragraph key returns after the nested CDL render.
	 */
	protected String pz_CurrentRuleKey;
	private IControlRuntimeUtilities controlRuntimeUtilities = null;

	/**
	 * cleanForReuse must run first because it assigns tools, which the next line dereferences; a
	 * null context therefore fails here.
	 */
	public ra_stream_noindexrecommendation_477e557c480b46c2ae55519d8cde57bc(PegaAPI aContext) {
		cleanForReuse(aContext);
		this.controlRuntimeUtilities = tools.getControlUtilities();
	}

	public boolean isAllowedInWeb() {
		return true;
	}

	private static String pxUniqueStreamHash ="96c8425748cb7459cb7b6d3567164a5eefd6a361";
	private boolean pxIsNonTemplateStream = false;
	private char previousTemplatingStatus = Character.MIN_VALUE;

	public void execute() {

		previousTemplatingStatus = Character.MIN_VALUE;

		// Paired with finishStream in the outer finally, which runs whether or not rendering
		// fails.
		pzAuto.beginStream(pega);

		initRequiredPages();
		// The page context wraps mStreamResponse, so the writer taken from it writes into this
		// stream's response; the context is released in the outer finally.
		pageContext = pega.getJSPFactory().getPageContext(mHttpServlet, request, mStreamResponse, null, true, 0, true);
		application = pageContext.getServletContext();

		out = pageContext.getOut();
		session = pageContext.getSession();

		mStreamResponse.setContentType("text/html;charset=UTF-8");

		try{
			// Previous rule key, base class and property definitions are saved so the inner
			// finally can restore them even when the body throws.
			String prevRuleKey = pz_CurrentRuleKey;
			pz_CurrentRuleKey = "RULE-HTML-PARAGRAPH PEGAAES-DATA-QUERY NOINDEXRECOMMENDATION #20210617T022301.310 GMT";
			String prevClass = mStreamResponse.getJspBaseClass();
			mStreamResponse.setJspBaseClass("Rule-HTML-Paragraph");
			Map prevPropDefs = mStreamResponse.getPropertyDefinitions();
			mStreamResponse.setPropertyDefinitions(oParagraphPropDefinitions);

			if(mParentStreamProperties==null){
				mParentStreamProperties = pega.getStreamProperties();
				if(mParentStreamProperties == null) {
					mParentStreamProperties = Collections.EMPTY_MAP;
				}
			}
			
			pega.setStreamProperties(oParagraphStreamProperties);

			try{
				// When streamProlog returns false the body is skipped, but the epilog still runs.
				// When pzDispatchToInvokedMethod returns true, another method has handled the
				// render and the default body is skipped.
				if (pega.streamProlog(oParagraphTraceInfo)){
					if (!pzDispatchToInvokedMethod()){
						performNoIndexRecommendationStream();
					}
				}
			}
			catch (Throwable thr){
				// Any failure is logged and rethrown as PRRuntimeException carrying the section
				// message; the outer catch then passes it to handleError.
				oLog.error(pzAuto.getException().getSectionMsg(), thr);
				throw new PRRuntimeException(pzAuto.getException().getSectionMsg()+" : "+thr.getMessage(), thr);
			}
			finally{
				mStreamResponse.setPropertyDefinitions(prevPropDefs);
				mStreamResponse.setJspBaseClass(prevClass);
				pz_CurrentRuleKey = prevRuleKey;
				pega.streamEpilog(oParagraphTraceInfo, false);
			}
		}
		catch (Throwable ex){
			handleError(ex);
		}
		finally{
			pzAuto.finishStream();
			// Checked for null before releasing, so cleanup does not itself throw when no factory
			// is present.
			if(pega.getJSPFactory() != null)
				pega.getJSPFactory().releasePageContext(pageContext);
			// Hands the request back to the context on every path, success or failure.
			pega.returnHTTPServletRequest(request);
		}
	}

	/**
	 * Intentionally empty; per-use setup happens in cleanForReuse.
	 */
	public void fuaInit(){
	}

	public void fuaDestroy(){
	}

	/**
	 * Names of rules this stream uses, in the same order as oDependentRuleInfos. The activity name
	 * appears twice because two entries differ in applies-to class.
	 */
	private static final String[] oDependencies = {"Rule-Obj-Activity:PZASSEMBLEPREPROCESS","Rule-Obj-Activity:PZASSEMBLEPREPROCESS","Rule-Obj-Property:TABLES(1)","Rule-Obj-Property:GRANULARNONINDEXEDCOLUMNS(1)","Rule-Obj-Property:TABLES","Rule-Obj-Property:GRANULARNONINDEXEDCOLUMNS","Rule-HTML-Paragraph:NOINDEXRECOMMENDATION","Rule-HTML-Property:CDL"};

	/**
	 * Returns the shared static array itself, so any change a caller makes affects every instance.
	 */
	public String[] getUsedRules(){
		return oDependencies;
	}

	/**
	 * One descriptor per name in oDependencies, in the same order.
	 */
	private static final DependentRuleInfo[] oDependentRuleInfos = {
    		new DependentRuleInfo("PZASSEMBLEPREPROCESS","Rule-Obj-Activity", "RULE-OBJ-HTML", true, "Rule-HTML-Paragraph", "Pega-UIEngine", "08-01-01", "RULE-OBJ-ACTIVITY RULE-OBJ-HTML PZASSEMBLEPREPROCESS #20180713T133312.569 GMT", "!PZASSEMBLEPREPROCESS", true, false, "ABSOLUTE_IS_NOT_PRIMARY", 1),
    		new DependentRuleInfo("PZASSEMBLEPREPROCESS","Rule-Obj-Activity", "RULE-", true, "Rule-HTML-Property", "Pega-RulesEngine", "08-01-01", "RULE-OBJ-ACTIVITY RULE- PZASSEMBLEPREPROCESS #20180713T132655.315 GMT", "!PZASSEMBLEPREPROCESS", true, false, "ABSOLUTE_IS_NOT_PRIMARY", 1),
    		new DependentRuleInfo("TABLES(1)","Rule-Obj-Property", "PEGAAES-DATA-QUERY", false, "", "PegaAES", "09-01-01", "RULE-OBJ-PROPERTY PEGAAES-DATA-QUERY TABLES #20210617T022140.396 GMT", "!TABLES(1)", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 1),
    		new DependentRuleInfo("GRANULARNONINDEXEDCOLUMNS(1)","Rule-Obj-Property", "PEGAAES-DATA-QUERY", false, "", "PegaAES", "09-01-01", "RULE-OBJ-PROPERTY PEGAAES-DATA-QUERY GRANULARNONINDEXEDCOLUMNS #20210617T022139.991 GMT", "!GRANULARNONINDEXEDCOLUMNS(1)", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 1),
    		new DependentRuleInfo("TABLES","Rule-Obj-Property", "PEGAAES-DATA-QUERY", false, "", "PegaAES", "09-01-01", "RULE-OBJ-PROPERTY PEGAAES-DATA-QUERY TABLES #20210617T022140.396 GMT", "!TABLES", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 0),
    		new DependentRuleInfo("GRANULARNONINDEXEDCOLUMNS","Rule-Obj-Property", "PEGAAES-DATA-QUERY", false, "", "PegaAES", "09-01-01", "RULE-OBJ-PROPERTY PEGAAES-DATA-QUERY GRANULARNONINDEXEDCOLUMNS #20210617T022139.991 GMT", "!GRANULARNONINDEXEDCOLUMNS", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 0),
    		new DependentRuleInfo("NOINDEXRECOMMENDATION","Rule-HTML-Paragraph", "PEGAAES-DATA-QUERY", false, "", "PegaAES", "09-01-01", "RULE-HTML-PARAGRAPH PEGAAES-DATA-QUERY NOINDEXRECOMMENDATION #20210617T022301.310 GMT", "!NOINDEXRECOMMENDATION", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -131041591),
    		new DependentRuleInfo("CDL","Rule-HTML-Property", "", false, "", "PegaAES", "09-01-01", "RULE-HTML-PROPERTY CDL #20210617T022347.038 GMT", "CDL", true, false, "ABSOLUTE_CLASSLESS", 807654348)
    };

    public DependentRuleInfo[] getDependentRuleInfos(){
		return oDependentRuleInfos;
	}

	public static String getFUAContentHash() {
		return "a8f79310b90c7963b412594d0ad930ae";
	}

	public String getDefinitionAppliesToClass(){
		return "PegaAES-Data-Query";
	}

	public String getAspect(){
		return "Stream";
	}

	/**
	 * Evaluates the condition rule by name with empty extra arguments; any exception propagates to
	 * performNoIndexRecommendationStream.
	 */
	private boolean evaluateHasNonIndexedGranularCols() throws Throwable{
		final boolean whenResult = pega.invokeWhen("HasNonIndexedGranularCols", "", "");
		return whenResult;
	}

	/**
	 * Borrows a pooled tag, configures it and runs its start and end phases. An end result of 5,
	 * the JSP SKIP_PAGE code, makes this return true so the caller stops rendering. The tag goes
	 * back to the pool only on the other path.
	 */
	private boolean renderReferenceTag(PageContext aPageContext, String aName) throws Throwable{
		ReferenceTag referenceTag = (ReferenceTag)JSPTagHandlerPool.getInstance().get(ReferenceTag.class);
		referenceTag.setPageContext(pageContext);
		referenceTag.setParent(mParentTag);
		referenceTag.setName(aName);
		referenceTag.doStartTag();

		if(referenceTag.doEndTag()==5){
			return true;
		}
		else{
			JSPTagHandlerPool.getInstance().reuse(referenceTag);
			return false;
		}
	}

	/**
	 * Same as renderReferenceTag, but sets a display format before the name; used as the CDL
	 * fallback.
	 */
	private boolean renderFormattedReferenceTag(PageContext aPageContext, String aFormat, String aName) throws Throwable{
		ReferenceTag referenceTag = (ReferenceTag)JSPTagHandlerPool.getInstance().get(ReferenceTag.class);
		referenceTag.setPageContext(pageContext);
		referenceTag.setParent(mParentTag);
		referenceTag.setFormat(aFormat);
		referenceTag.setName(aName);
		referenceTag.doStartTag();

		if(referenceTag.doEndTag()==5){
			return true;
		}
		else{
			JSPTagHandlerPool.getInstance().reuse(referenceTag);
			return false;
		}
	}

	/**
	 * Fixed positional parameters passed unchanged to both implementShowMe calls.
	 */
	private static final String[] showMeParams = {"", "", "", "", "", "", "04-02", "", "Rule-HTML-Property", "Final", "", "PegaAES", "09-01-01", "", "CDL", "", "RULE-HTML-PROPERTY CDL #20210617T022347.038 GMT"};

	/**
	 * Writes the active property's value. If the property is a list element whose parent is a
	 * list, it writes every element of the parent instead, using 1-based indexes and ", " between
	 * items. For a parent of a, b, c the loop appends a, then ", " (1<=2), b, ", " (2<=2), then c
	 * with no separator (3<=2 is false), giving "a, b, c". An empty parent prints an empty string.
	 */
	private void performCdlStream() throws Throwable{

		ClipboardProperty prop = null;
		ClipboardProperty parentProp = null;
		String sStringList = null;

		prop = (ClipboardProperty)tools.getActive();
		prop.getParentPage();

		// A scalar, or a list element without a list parent, falls back to its own single value.
		if (prop.isListElement()) {
			parentProp = prop.getParentProperty();
			if (parentProp != null && parentProp.isList())
			{
				StringBuffer sb = new StringBuffer();
				for (int i=1; i <= parentProp.size(); i++){
					sb.append(parentProp.getStringValue(i));
					if (i <= parentProp.size() - 1)
						sb.append(", ");
				}
				sStringList = sb.toString();
			}
			else
				sStringList = prop.getStringValue();
		}
		else
			sStringList = prop.getStringValue();

		out.print(sStringList);
	}

	/**
	 * Null definitions: while the CDL stream runs, the response holds no property definitions map.
	 */
	private static final Map oCdlPropDefinitions = null;
	/**
	 * Filled once in the static block and shared by all instances; installed as the stream
	 * properties during CDL rendering.
	 */
	private static final Map oCdlStreamProperties = new HashMap();
	static{
	
		oCdlStreamProperties.put("pyRuleAvailable", "Final");
		oCdlStreamProperties.put("pyCircumstanceDateProp", "");
		oCdlStreamProperties.put("pyCircumstanceVal", "");
		oCdlStreamProperties.put("pyMethodStatus", "");
		oCdlStreamProperties.put("pyClassName", "");
		oCdlStreamProperties.put("pyCircumstanceProp", "");
		oCdlStreamProperties.put("pzInsKey", "RULE-HTML-PROPERTY CDL #20210617T022347.038 GMT");
		oCdlStreamProperties.put("pxObjClass", "Rule-HTML-Property");
		oCdlStreamProperties.put("pyCircumstanceDate", "");
		oCdlStreamProperties.put("pyRuleEnds", "");
		oCdlStreamProperties.put("pyRuleStarts", "");
		oCdlStreamProperties.put("pyJavaGenerateAPIVersion", "04-02");
		oCdlStreamProperties.put("pyXMLType", "");
		oCdlStreamProperties.put("pyRuleSet", "PegaAES");
		oCdlStreamProperties.put("pyCorrType", "");
		oCdlStreamProperties.put("pyStreamName", "CDL");
		oCdlStreamProperties.put("pyRuleSetVersion", "09-01-01");
	}

	/**
	 * Renders the CDL stream for whatever property the caller made active, using the same save,
	 * swap and restore pattern as execute.
	 */
	private void performCdlProperty(){
		String prevRuleKey = pz_CurrentRuleKey;
		pz_CurrentRuleKey = "RULE-HTML-PROPERTY CDL #20210617T022347.038 GMT";
		String prevClass = mStreamResponse.getJspBaseClass();
		mStreamResponse.setJspBaseClass("Rule-HTML-Property");
		Map prevPropDefs = mStreamResponse.getPropertyDefinitions();
		mStreamResponse.setPropertyDefinitions(oCdlPropDefinitions);

		if(mParentStreamProperties==null){
			mParentStreamProperties = pega.getStreamProperties();
			if(mParentStreamProperties == null) {
				mParentStreamProperties = Collections.EMPTY_MAP;
			}
		}
		
		pega.setStreamProperties(oCdlStreamProperties);
		
		// Forces display mode unless the toolkit has input or editable rendering enabled.
		if (!tools.hasInputEnabled() && !tools.hasEditableEnabled()) {
			pega.setModeInput(false);
		}

		try{
			if (pega.streamProlog(oCdlTraceInfo)){
				if (!pzDispatchToInvokedMethod()){
					performCdlStream();
				}
			}
		}
		catch (Throwable thr){
			oLog.error(pzAuto.getException().getSectionMsg(), thr);
			throw new PRRuntimeException(pzAuto.getException().getSectionMsg()+" : "+thr.getMessage(), thr);
		}
		finally{
			mStreamResponse.setPropertyDefinitions(prevPropDefs);
			mStreamResponse.setJspBaseClass(prevClass);
			pz_CurrentRuleKey = prevRuleKey;
			pega.streamEpilog(oCdlTraceInfo, true);
		}
	}

	/**
	 * For .Tables(1) = ORDERS with the condition true, the output reads "...on the ORDERS table,
	 * or index one of the following columns: A, B." With the condition false it ends "...on the
	 * ORDERS table."
	 */
	private void performNoIndexRecommendationStream() throws Throwable{
		boolean whenResult = true;

		tools.appendString("The query causes the database to perform a table scan. To improve performance, either include a correctly indexed column in the WHERE clause of the query on the ");

		// A SKIP_PAGE result ends the paragraph here, so neither " table" nor the closing period
		// is written.
		if (renderReferenceTag(pageContext, ".Tables(1)"))
			return;

		tools.appendString(" table");

		whenResult = evaluateHasNonIndexedGranularCols();
		if (whenResult){

			tools.appendString(", or index one of the following columns: ");

			ClipboardProperty currentProperty= tools.getProperty(".GranularNonindexedColumns(1)");
			// Direct CDL rendering needs the property to exist on a page of class
			// PegaAES-Data-Query; otherwise the reference tag renders it with the CDL format.
			if((currentProperty!=null) && (currentProperty.getParentPage().getClassName().equals("PegaAES-Data-Query"))){

				// Makes the column list the active property so performCdlStream reads it; the
				// finally block restores the previous one even on failure.
				ClipboardProperty previousActiveProperty=tools.putActive(currentProperty);
				// Puts rendering into non-editable display mode before the CDL stream runs.
				tools.useModeInput();
				pega.setEditable(false);
				pega.setModeInput(false);

				try {
					pega.checkIfActivePropertyMissing();
					performCdlProperty();
					pzAuto.implementShowMe(3, showMeParams);
					pzAuto.implementShowMe(0, showMeParams);
				}
				finally {
					tools.putActive(previousActiveProperty);
				}
			}
			else {
				if (renderFormattedReferenceTag(pageContext, "CDL", ".GranularNonindexedColumns(1)"))
					return;
			}
		}

		tools.appendString(".");
	}

	/**
	 * Definitions for the two properties the paragraph references, keyed by class and property
	 * name; installed on the response during execute.
	 */
	private static final Map oParagraphPropDefinitions = new HashMap();
	static{
		oParagraphPropDefinitions.put("PegaAES-Data-Query.Tables(1)", new LiteweightPropertyDefinition("PegaAES-Data-Query", "Tables(1)", "sTN", false, true, "Default", false));
		oParagraphPropDefinitions.put("PegaAES-Data-Query.GranularNonindexedColumns(1)", new LiteweightPropertyDefinition("PegaAES-Data-Query", "GranularNonindexedColumns(1)", "sTN", false, true, "Default", false));
	}

	/**
	 * Descriptive properties of this paragraph rule, filled once and installed with
	 * setStreamProperties for each execute.
	 */
	private static final Map oParagraphStreamProperties = new HashMap();
	static{
		oParagraphStreamProperties.put("pyRuleAvailable", "Final");
		oParagraphStreamProperties.put("pyCircumstanceDateProp", "");
		oParagraphStreamProperties.put("pyCircumstanceVal", "");
		oParagraphStreamProperties.put("pyMethodStatus", "");
		oParagraphStreamProperties.put("pyClassName", "PegaAES-Data-Query");
		oParagraphStreamProperties.put("pyCircumstanceProp", "");
		oParagraphStreamProperties.put("pzInsKey", "RULE-HTML-PARAGRAPH PEGAAES-DATA-QUERY NOINDEXRECOMMENDATION #20210617T022301.310 GMT");
		oParagraphStreamProperties.put("pxObjClass", "Rule-HTML-Paragraph");
		oParagraphStreamProperties.put("pyCircumstanceDate", "");
		oParagraphStreamProperties.put("pyRuleEnds", "");
		oParagraphStreamProperties.put("pyRuleStarts", "");
		oParagraphStreamProperties.put("pyJavaGenerateAPIVersion", "04-02");
		oParagraphStreamProperties.put("pyXMLType", "");
		oParagraphStreamProperties.put("pyRuleSet", "PegaAES");
		oParagraphStreamProperties.put("pyCorrType", "");
		oParagraphStreamProperties.put("pyStreamName", "NoIndexRecommendation");
		oParagraphStreamProperties.put("pyRuleSetVersion", "09-01-01");
	}

	/**
	 * Shared by streamProlog, streamEpilog and getTraceInfoForUnqualifiedVersion.
	 */
	private static final RuleTraceInfo oParagraphTraceInfo = new RuleTraceInfo("RULE-HTML-PARAGRAPH PEGAAES-DATA-QUERY NOINDEXRECOMMENDATION #20210617T022301.310 GMT", "PegaAES-Data-Query NoIndexRecommendation", "PegaAES", "09-01-01", "20210617T022301.310 GMT");
	public RuleTraceInfo getTraceInfoForUnqualifiedVersion(){
		return oParagraphTraceInfo;
	}

	public static String[] getRuleSetForUnqualifiedVersion() 
	{
		// Builds a new two-element array on each call: ruleset name, then ruleset version.
		return new String[]{oParagraphTraceInfo.getRuleSetName(), oParagraphTraceInfo.getRuleSetVersion()};
	}

	/**
	 * Trace info passed to the prolog and epilog around the nested CDL stream.
	 */
	private static final RuleTraceInfo oCdlTraceInfo = new RuleTraceInfo("RULE-HTML-PROPERTY CDL #20210617T022347.038 GMT", "CDL", "PegaAES", "09-01-01", "20210617T022347.038 GMT");

	/**
	 * Casts the single context to three interfaces, so it must implement all of them or a
	 * ClassCastException follows. A null context leaves pzAuto, servlet and request null and skips
	 * tracking setup.
	 */
	public void cleanForReuse(PegaAPI aContext){
		this.tools = (StreamBuilderToolKit)aContext;
		pega = (PegaStreamAPI)aContext;
		if(pega!=null)
			pzAuto = pega.getAutoStreamRuntime();
		else
			pzAuto = null;
		mParentTag = null;
		mStreamResponse = (JSPResponse)tools;
		mHttpServlet = aContext == null ? null : (HttpServlet)aContext.getHttpServlet();
		request = aContext == null ? null : (HttpServletRequest)aContext.getHttpServletRequest();
		// Clears per-use state so a reused instance captures parent stream properties again and
		// starts with no current rule key.
		mParentStreamProperties = null;
		pz_CurrentRuleKey = null;
		if(pega!=null) {
			pega.setTrackMissingProperties("Rule-HTML-Paragraph");
		}
	}
}
