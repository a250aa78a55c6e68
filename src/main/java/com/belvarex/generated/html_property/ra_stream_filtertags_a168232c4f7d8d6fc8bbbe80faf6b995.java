package com.belvarex.generated.html_property;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.priv.runtime.jsp.StreamBuilderBase;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.priv.util.JSPResponse;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IControlRuntimeUtilities;
import com.lanritec.belvarex.pub.runtime.StreamBuilder;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.belvarex.pub.runtime.WebAllowable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

public class ra_stream_filtertags_a168232c4f7d8d6fc8bbbe80faf6b995 extends StreamBuilderBase implements StreamBuilder, FUASupport, FUAReusable, WebAllowable {
	private static final LogHelper oLog = new LogHelper("Rule_HTML_Property.FilterTags.Stream");
	private Map mParentStreamProperties = null;
	protected String pz_CurrentRuleKey;
	private IControlRuntimeUtilities controlRuntimeUtilities = null;

	/**
	 *  @param objPAPI the PegaAPI to which this object is initially bound
	 */
	public ra_stream_filtertags_a168232c4f7d8d6fc8bbbe80faf6b995(PegaAPI objPAPI) {
		this.cleanForReuse(objPAPI);
		controlRuntimeUtilities = this.tools.getControlUtilities();
	}

	/**
	 *  Can this stream be invoked directly from a client browser
	 *  @return true
	 */
	public boolean isAllowedInWeb() {
		return true;
	}

	private static String pxUniqueStreamHash = "bc4737f9d13d7e624b2a653c7fb43c39b91e91cc";
	private boolean pxIsNonTemplateStream = false;
	private char previousTemplatingStatus = '\0';

	/**
	 *  This method generates the stream output. Many calls are placed inside
	 *  a try/catch block because any one of them could potentially generate
	 *  an exception.
	 */
	public void execute() {
		// The templating status is reset on every execution, because pooled instances are reused.
		previousTemplatingStatus = (char) 0;

		pzAuto.beginStream(this.pega);

		initRequiredPages();

		pageContext = pega.getJSPFactory().getPageContext(mHttpServlet, request, mStreamResponse, null, true, 0, true);

		application = pageContext.getServletContext();

		out = pageContext.getOut();

		session = pageContext.getSession();

		mStreamResponse.setContentType("text/html;charset=UTF-8");

		String straAXRuleKey;

		Map oOldPropDefs;

		String strOldJBC;

		// The outer try guarantees that the page context is released and the request is returned,
		// even if setup or the inner block fails.
		try {
			// The current rule key, the JSP base class and the property definitions are saved here
			// and restored in the inner finally, so an enclosing stream sees its own values again
			// after this one ends.
			straAXRuleKey = pz_CurrentRuleKey;

			pz_CurrentRuleKey = "RULE-HTML-PROPERTY FILTERTAGS #20210505T100438.091 GMT";

			strOldJBC = mStreamResponse.getJspBaseClass();
			
			mStreamResponse.setJspBaseClass("Rule-HTML-Property");

			oOldPropDefs = mStreamResponse.getPropertyDefinitions();

			mStreamResponse.setPropertyDefinitions(oPropDefinitions);

			// Parent stream properties are captured only once per reuse cycle, because
			// cleanForReuse resets them to null. An empty map stands in when none exist, so the
			// field is non-null after this block.
			if (mParentStreamProperties == null) {
				mParentStreamProperties = this.pega.getStreamProperties();

				if (mParentStreamProperties == null) {
					mParentStreamProperties = Collections.EMPTY_MAP;
				}
			}

			this.pega.setStreamProperties(oStreamProperties);

			// Input mode is turned off when neither input nor editable is enabled on the toolkit.
			if (!this.tools.hasInputEnabled() && !this.tools.hasEditableEnabled()) {
				this.pega.setModeInput(false);
			}

			try {


			// The body is rendered only when the prolog allows it, and only when the request was
			// not dispatched to an invoked method instead.
			if (pega.streamProlog(oTraceInfo)) {
				if (!this.pzDispatchToInvokedMethod()) {
					this.performStream();
				}
			}

		} catch (Throwable throwable) {
			// Any failure is logged and rethrown with the section message prefixed. The outer
			// catch then passes it to handleError.
			oLog.error(pzAuto.getException().getSectionMsg(), throwable);

			throw new PRRuntimeException(pzAuto.getException().getSectionMsg() + " : " + throwable.getMessage(), throwable);
		} finally {
			mStreamResponse.setPropertyDefinitions(oOldPropDefs);

			mStreamResponse.setJspBaseClass(strOldJBC);

			pz_CurrentRuleKey = straAXRuleKey;

			// The epilog always runs after the prolog attempt, whether rendering succeeded or
			// failed.
			pega.streamEpilog(oTraceInfo, false);
		}

	
		} catch (Throwable throwable) {
			this.handleError(throwable);
		} finally {
			pzAuto.finishStream();

			// The factory can be null here, so the release is guarded.
			if (pega.getJSPFactory() != null) {
				pega.getJSPFactory().releasePageContext(pageContext);
			}

			pega.returnHTTPServletRequest(request);
		}
	}

	/**
	 *  This method is called when the stream's class is functional unit aware. It
	 *  should be used to create objects that are stored as instance variables
	 *  in the home object (the object implementing the stream). These objects
	 *  should be retrieved from the functional unit using getFunctionalUnitObject().
	 */
	public void fuaInit() {
	}

	/**
	 *  This method is called when the stream's class is functional unit aware. It
	 *  should be used to release objects that are stored as instance variables
	 *  in the home object (the object implementing the stream).
	 */
	public void fuaDestroy() {
	}

	private static final String[] oDependencies = { "Rule-Obj-Activity:PZASSEMBLEPREPROCESS", "Rule-HTML-Property:FILTERTAGS" };

	/**
	 *  Return a list of rules used (directly) by this stream
	 *  @return an array of class:name for each rule used by this stream
	 */
	public String[] getUsedRules() {
		return oDependencies;
	}

	private static final DependentRuleInfo[] oDependentRuleInfos = { new DependentRuleInfo("PZASSEMBLEPREPROCESS", "Rule-Obj-Activity", "RULE-", true, "Rule-HTML-Property", "Pega-RulesEngine", "08-01-01", "RULE-OBJ-ACTIVITY RULE- PZASSEMBLEPREPROCESS #20180713T132655.315 GMT", "!PZASSEMBLEPREPROCESS", true, false, "ABSOLUTE_IS_NOT_PRIMARY", 1), new DependentRuleInfo("FILTERTAGS", "Rule-HTML-Property", "", false, "", "PegaAESEventViewer", "02-01-62", "RULE-HTML-PROPERTY FILTERTAGS #20210505T100438.091 GMT", "FILTERTAGS", true, false, "ABSOLUTE_CLASSLESS", 1121734028) };

	/**
	 *  Get a list of all rules used directly or indirectly by this stream
	 *  @return an array of DependentRuleInfo objects
	 */
	public DependentRuleInfo[] getDependentRuleInfos() {
		return oDependentRuleInfos;
	}

	public static String getFUAContentHash() {
		return "11ae2ff6107a6aa2e26cd18b94c72403";
	}

	public String getDefinitionAppliesToClass() {
		return "";
	}

	public String getAspect() {
		return "Stream";
	}

	/**
	 *  Escapes characters that are significant in HTML text and attribute values.
	 */
	private static String escapeHtml(String value) {
		// A null input returns null rather than an empty string.
		if (value == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder(value.length());
		for (int n = 0; n < value.length(); n++) {
			char c = value.charAt(n);
			switch (c) {
				case '&':
					escaped.append("&amp;");
					break;
				case '<':
					escaped.append("&lt;");
					break;
				case '>':
					escaped.append("&gt;");
					break;
				case '"':
					escaped.append("&quot;");
					break;
				case '\'':
					escaped.append("&#39;");
					break;
				default:
					escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 *  Generate the HTML for this stream: one removable tag per filter value.
	 *  @throws  Throwable Any unrecoverable exception
	 */
	private void performStream() throws Throwable {
		ClipboardProperty thisObj = tools.getActive();
		// A non-list active property produces no output at all.
		if (thisObj.isList()) {
			new StringBuffer();
			ArrayList<String> identifiers = new ArrayList<String>();
			Iterator i = thisObj.iterator();
			while (i.hasNext()) {
				ClipboardProperty cwidgetbutton = (ClipboardProperty) i.next();
				String[] tempArr;
				if (cwidgetbutton.getProperty("FilterName").toString().equals("Case ID")) {
					// Case IDs and problem correlations are separated by <PCSEP>, each side comma separated
					tempArr = cwidgetbutton.getProperty("FilterValue").toString().split("<PCSEP>");
					String[] caseArr = tempArr[0].split(",");
					String[] pcArr = tempArr.length > 1 ? tempArr[1].split(",") : new String[0];
					for (int k = 0; k < caseArr.length; k++) {
						// Cases and correlations are paired by position k. For example,
						// FilterValue "\"A\",\"B\"<PCSEP>\"1\",\"2\"" yields "Case ID: A<PCSEP>1"
						// and "Case ID: B<PCSEP>2", with the quotes stripped.
						identifiers.add(cwidgetbutton.getProperty("FilterName").toString() + ": " + caseArr[k].replace("\"", "") + "<PCSEP>" + (k < pcArr.length ? pcArr[k].replace("\"", "") : ""));
					}
					// Case ID entries are fully handled here, so the generic comma split below
					// must not also run for them.
					continue;
				}
				// Each comma-separated value becomes its own tag, and double quotes are stripped
				// from every value.
				tempArr = cwidgetbutton.getProperty("FilterValue").toString().split(",");
				for (int k = 0; k < tempArr.length; k++) {
					if (cwidgetbutton.getProperty("FilterName").toString().equals("Maintenance mode")) {
						// For maintenance mode, only the values true and false produce a tag. Any
						// other value is skipped without output.
						if (tempArr[k].replace("\"", "").equals("true")) {
							identifiers.add("During maintenance mode: yes");
						} else if (tempArr[k].replace("\"", "").equals("false")) {
							identifiers.add("During maintenance mode: no");
						}
					} else {
						identifiers.add(cwidgetbutton.getProperty("FilterName").toString() + ": " + tempArr[k].replace("\"", ""));
					}
				}
			}
			for (String s : identifiers) {
				// The limit of 2 splits only at the first colon, so any colon inside a value stays
				// in s2. Every entry built above contains ": ", so filter[1] is present. For
				// example, "Case ID: 12<PCSEP>7" gives s1 "Case ID" and s2 " 12<PCSEP>7", which is
				// "12<PCSEP>7" after trim.
				String[] filter = s.split(":", 2);
				String s0 = s;
				String s1 = filter[0];
				String s2 = filter[1].trim();

				// This undoes the yes/no display wording so that RemoveTag receives the filter
				// name and the true/false value in the same form they were read from FilterValue.
				if (s1.equals("During maintenance mode")) {
					s1 = "Maintenance mode";
					if (s2.equals("yes")) {
						s2 = "true";
					} else if (s2.equals("no")) {
						s2 = "false";
					}
				} else if (s1.equals("Case ID")) {
					// Only the case part is displayed. s2 still carries the case and correlation
					// pair, so the remove action can identify the exact pair.
					s0 = s.split("<PCSEP>")[0];
				}
				// Register the RemoveTag data transform action for this tag's button
				ClipboardPage uip = ((PegaAPI) this.tools).getUIEngine().getUIActionPage("runDataTransform");
				ClipboardPage uipa = uip.getPage("pyActionAPI").getPage("pyPreDataTransform");
				uipa.putString("pyName", "RemoveTag");
				// Two parameter pages are filled in order: the first gets FilterName and the
				// second gets FilterValue.
				ClipboardPage uipp = uipa.getProperty("pyDataTransformParams").getPageValue(-1);
				uipp.putString("pyName", "FilterName");
				uipp.putString("pyValue", s1);
				uipp = uipa.getProperty("pyDataTransformParams").getPageValue(-1);
				uipp.putString("pyName", "FilterValue");
				uipp.putString("pyValue", s2);
				((PegaAPI) this.tools).getUIEngine().getUIAction(uip).register();
				// The action page is removed after registration. Each tag fetches it again at the
				// top of the loop.
				uip.removeFromClipboard();
				tools.appendString(" <span class=\"filtertags\" aria-selected=\"false\" style=\"\"> <div class=\"filtertags-content\">");
				// Clipboard values are escaped before being written into HTML. Inside the
				// data-click attribute, an escaped "&" becomes "&amp;", which the browser decodes
				// back when it reads the attribute.
				out.print(escapeHtml(s0));
				tools.appendString("</div> <span data-template=\"\"> <button data-test-id=\"20190227050110093035287\" data-ctl=\"\" data-click=\"[[&quot;runDataTransform&quot;, [&quot;RemoveTag&quot;, &quot;FilterName=");
				out.print(escapeHtml(s1));
				tools.appendString("&amp;FilterValue=");
				out.print(escapeHtml(s2));
				tools.appendString("&quot;, &quot;pyDisplayHarness&quot;,&quot;:event&quot;]],[&quot;refresh&quot;, [&quot;otherSection&quot;,&quot;Main&quot;, &quot;&quot;, &quot;&amp;=&quot;, &quot;&quot;, &quot;,&quot;,&quot;:event&quot;,&quot;&quot;,&quot;pyDisplayHarness&quot;]]]\" name=\"Table_pyDisplayHarness_8\" type=\"button\" title=\"\" alt=\"\" class=\"filtertags-button\">x </button></span></span> ");

			}
			return;
		}
	}

	private static final Map oPropDefinitions = null;

	private static final Map oStreamProperties;

	private static final RuleTraceInfo oTraceInfo;

	static {
		oStreamProperties = new HashMap();

		oStreamProperties.put("pyRuleAvailable", "Yes");

		oStreamProperties.put("pyCircumstanceDateProp", "");

		oStreamProperties.put("pyCircumstanceVal", "");

		oStreamProperties.put("pyMethodStatus", "");

		oStreamProperties.put("pyClassName", "");

		oStreamProperties.put("pyCircumstanceProp", "");

		oStreamProperties.put("pzInsKey", "RULE-HTML-PROPERTY FILTERTAGS #20210505T100438.091 GMT");

		oStreamProperties.put("pxObjClass", "Rule-HTML-Property");

		oStreamProperties.put("pyCircumstanceDate", "");

		oStreamProperties.put("pyRuleEnds", "");

		oStreamProperties.put("pyRuleStarts", "");

		oStreamProperties.put("pyJavaGenerateAPIVersion", "04-02");

		oStreamProperties.put("pyXMLType", "");

		oStreamProperties.put("pyRuleSet", "PegaAESEventViewer");

		oStreamProperties.put("pyCorrType", "");

		oStreamProperties.put("pyStreamName", "FilterTags");

		oStreamProperties.put("pyRuleSetVersion", "02-01-62");

		oTraceInfo = new RuleTraceInfo("RULE-HTML-PROPERTY FILTERTAGS #20210505T100438.091 GMT", "FilterTags", "PegaAESEventViewer", "02-01-62", "20210505T100438.091 GMT");
	}

	public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
		return oTraceInfo;
	}

	public static String[] getRuleSetForUnqualifiedVersion() {
		// The array always has two elements: the ruleset name, then the ruleset version.
		String[] straRuleSet = new String[2];
		straRuleSet[0] = oTraceInfo.getRuleSetName();
		straRuleSet[1] = oTraceInfo.getRuleSetVersion();
		return straRuleSet;
	}

	/**
	 *  Should be called when the stream instance is first created. Cleans up
	 *  the instance so it looks unique to the calling code. This is used when
	 *  the stream is being maintained in a pool of objects. This is also called
	 *  when the object is initially bound to a PegaAPI object
	 *  @param objPAPI the PegaAPI to which this object is initially bound
	 */
	public void cleanForReuse(PegaAPI objPAPI) {
		// The same PegaAPI object serves as the toolkit, the stream API and the JSP response, so
		// all three fields refer to one instance.
		this.tools = (StreamBuilderToolKit) objPAPI;

		this.pega = (PegaStreamAPI) this.tools;

		// pzAuto is null when no PegaAPI is bound, and execute would then fail at beginStream.
		if (this.pega != null) {
			this.pzAuto = this.pega.getAutoStreamRuntime();
		} else {
			this.pzAuto = null;
		}

		mParentTag = null;

		this.mStreamResponse = (JSPResponse) this.tools;

		// When objPAPI is null, the servlet and request are left null.
		mHttpServlet = objPAPI == null ? null : (HttpServlet) objPAPI.getHttpServlet();

		request = objPAPI == null ? null : (HttpServletRequest) objPAPI.getHttpServletRequest();

		// Clearing this field makes the next execute capture the parent properties again.
		mParentStreamProperties = null;

		pz_CurrentRuleKey = null;

		if (this.pega != null) {
			this.pega.setTrackMissingProperties("Rule-HTML-Property");
		}
	}
}
