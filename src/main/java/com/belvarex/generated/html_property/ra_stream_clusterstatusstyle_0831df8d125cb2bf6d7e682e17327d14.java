/*
 * Renders the active clipboard property's string value as an HTML div whose background colour
 * depends on the value's leading word. For values containing "GMT" or " of ", the colour depends
 * instead on the sibling requestors or AvailableStatus property. The constructor and cleanForReuse
 * bind an instance to one context object, which serves as tool kit, stream API and response.
 * execute saves the response's base class, property definitions and current rule key, installs
 * this stream's static maps, and runs the prolog, which may lead to performStream. Its finally
 * blocks then restore the saved values and release the page context and request.
 */
package com.belvarex.generated.html_property;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.priv.runtime.jsp.StreamBuilderBase;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.priv.util.JSPResponse;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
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

// Generated from Rule-HTML-Property ClusterStatusStyle

public class ra_stream_clusterstatusstyle_0831df8d125cb2bf6d7e682e17327d14 extends StreamBuilderBase
		implements StreamBuilder, FUASupport, FUAReusable, WebAllowable {

	// Log helper - used to log exceptions, failures, and information
	private static final LogHelper oLog = new LogHelper("Rule_HTML_Property.ClusterStatusStyle.Stream");

	/**
	 * Reset to null by cleanForReuse, so the first execute after reuse reads the parent's
	 * properties from the context again; if the context has none it becomes an empty map, so after
	 * execute it is never null.
	 */
	private Map mParentStreamProperties = null;

	/**
	 * Saved and restored around each execute, so a caller's key is back in place once this stream
	 * returns.
	 */
	protected String pz_CurrentRuleKey; // current rule context

	/*
	 * Control runtime utilities obtained from the tool kit
	 */
	private IControlRuntimeUtilities controlRuntimeUtilities = null;

	// -------------------------------------------------------------------------------------
	// METHOD : constructor - initializes the thread's specific data
	// ---------------------------------------------------------------------------------------------
	public ra_stream_clusterstatusstyle_0831df8d125cb2bf6d7e682e17327d14(PegaAPI aContext) {
		// Must run before the next line, because cleanForReuse is what assigns tools.
		cleanForReuse(aContext);

		controlRuntimeUtilities = tools.getControlUtilities();
	}

	// For HTML-Property streams, we can always execute in the web.
	public boolean isAllowedInWeb() {
		return true;
	}

	// -------------------------------------------------------------------------------------
	// METHOD : execute the stream
	// ---------------------------------------------------------------------------------------------

	private static String pxUniqueStreamHash = "6036ce34a091fc1d5915580b2f660fe0d0fb9ec9";

	private boolean pxIsNonTemplateStream = false;
	private char previousTemplatingStatus = 0;

	public void execute() {
		// Cleared at the start of every run so a reused instance does not carry status over from
		// its previous execution.
		previousTemplatingStatus = 0;
		// Paired with pzAuto.finishStream in the outer finally, which runs even when setup or
		// rendering throws.
		pzAuto.beginStream(pega);
		initRequiredPages();

		/*
		 * Provide a pageContext with page context, request and response variables
		 * defined
		 */
		pageContext = pega.getJSPFactory().getPageContext(mHttpServlet, request, mStreamResponse, null, true, 0, true);
		application = pageContext.getServletContext();
		out = pageContext.getOut();
		session = pageContext.getSession();
		// Set before any output is written, so the response is declared as UTF-8 HTML.
		mStreamResponse.setContentType("text/html;charset=UTF-8");

		try {

			// Restored in the inner finally, together with the base class and property definitions
			// saved below.
			String prevRuleKey = this.pz_CurrentRuleKey;
			this.pz_CurrentRuleKey = "RULE-HTML-PROPERTY CLUSTERSTATUSSTYLE #20210617T022347.105 GMT";

			String prevClass = mStreamResponse.getJspBaseClass();
			mStreamResponse.setJspBaseClass("Rule-HTML-Property");
			Map prevPropDefs = mStreamResponse.getPropertyDefinitions();
			// propDefinitions is assigned null in its static block, so for the length of this
			// stream the response holds no property definitions; the caller's map comes back at
			// the inner finally.
			mStreamResponse.setPropertyDefinitions(ra_stream_clusterstatusstyle_0831df8d125cb2bf6d7e682e17327d14.propDefinitions);

			// ensure that we have a stream properties map for this stream
			if (mParentStreamProperties == null) {
				// Captured before this stream's own map replaces the context's stream properties
				// on the next step.
				mParentStreamProperties = pega.getStreamProperties();
				if (mParentStreamProperties == null) {
					mParentStreamProperties = Collections.EMPTY_MAP;
				}
			}

			// The static map is shared by every instance and handed to the context on each run;
			// the prolog below depends on it already being set.
			pega.setStreamProperties(ra_stream_clusterstatusstyle_0831df8d125cb2bf6d7e682e17327d14.streamProperties);

			// If the component has neither inputEnabled nor editableEnabled true, turn off
			// modeInput
			if (!tools.hasInputEnabled() && !tools.hasEditableEnabled()) {
				// Only switches input mode off; it never switches it back on when either flag is
				// true.
				pega.setModeInput(false);
			}

			try {
				// NOTE: streamProlog must follow the setting of stream properties
				//
				// TRAVERSE PRE-PROCESS AND PERFORM IF NECESSARY
				//
				if (pega.streamProlog(ra_stream_clusterstatusstyle_0831df8d125cb2bf6d7e682e17327d14.traceInfo) && !pzDispatchToInvokedMethod()) {
					// Runs only when the prolog returns true and no invoked method was dispatched
					// instead.
					performStream();
				}
			} catch (Throwable thr) {
				// Any failure, including Errors, is logged and rethrown as PRRuntimeException
				// prefixed with the section message. It passes through the inner finally and is
				// then handled by handleError below.
				oLog.error(pzAuto.getException().getSectionMsg(), thr);
				throw new PRRuntimeException(pzAuto.getException().getSectionMsg() + " : " + thr.getMessage(), thr);
			} finally {
				// Restores the caller's state in the reverse of the order it was replaced, then
				// closes tracing with the same traceInfo the prolog received.
				mStreamResponse.setPropertyDefinitions(prevPropDefs);
				mStreamResponse.setJspBaseClass(prevClass); // restore the jspBaseClass
				this.pz_CurrentRuleKey = prevRuleKey; /* restore */
				pega.streamEpilog(traceInfo, false);
			}

		} catch (Throwable ex) {
			// Also receives failures from the setup steps before the inner try, which never
			// reached the restore block.
			handleError(ex);
		} finally {
			/**
			 * These calls run in finally so they are made whether or not the stream
			 * completed normally
			 */

			//
			// finish the auto stream
			//
			pzAuto.finishStream();

			//
			// cleanup the get of the pageContext
			//
			if (pega.getJSPFactory() != null) {
				// Guarded because the factory may be absent; when it is, no release is attempted.
				pega.getJSPFactory().releasePageContext(pageContext);
			}

			//
			// Return HTTP servlet request object to pool
			//
			pega.returnHTTPServletRequest(request);

		} // try/catch/finally
	} // execute

	// -------------------------------------------------------------------------------------
	// METHOD : fuaInit
	// ---------------------------------------------------------------------------------------------
	public void fuaInit() {

	} /* EndfuaInit */

	// -------------------------------------------------------------------------------------
	// METHOD : fuaDestroy
	// ---------------------------------------------------------------------------------------------
	public void fuaDestroy() {

	} /* EndfuaDestroy */

	// -------------------------------------------------------------------------------------
	// METHOD : getUsedRules
	// ---------------------------------------------------------------------------------------------
	private static final String[] oDependencies = { "Rule-Obj-Activity:PZASSEMBLEPREPROCESS", "Rule-HTML-Property:CLUSTERSTATUSSTYLE", };

	/**
	 * Returns the shared static array itself, not a copy, so every caller sees the same instance.
	 */
	public String[] getUsedRules() {
		return oDependencies;
	}

	// -------------------------------------------------------------------------------------
	// METHOD : getDependentRuleInfos
	// ---------------------------------------------------------------------------------------------
	private static final DependentRuleInfo[] oDependentRuleInfos = { new DependentRuleInfo("PZASSEMBLEPREPROCESS", "Rule-Obj-Activity", "RULE-", true,
			"Rule-HTML-Property", "Pega-RulesEngine", "08-01-01", "RULE-OBJ-ACTIVITY RULE- PZASSEMBLEPREPROCESS #20180713T132655.315 GMT", "!PZASSEMBLEPREPROCESS", true, false,
			"ABSOLUTE_IS_NOT_PRIMARY", 1), new DependentRuleInfo("CLUSTERSTATUSSTYLE", "Rule-HTML-Property", "", false, "", "PegaAES", "09-01-01",
					"RULE-HTML-PROPERTY CLUSTERSTATUSSTYLE #20210617T022347.105 GMT", "CLUSTERSTATUSSTYLE", true, false, "ABSOLUTE_CLASSLESS", 1452543959) };

	public DependentRuleInfo[] getDependentRuleInfos() {
		return oDependentRuleInfos;
	}

	// -------------------------------------------------------------------------------------
	// METHOD : getFUAContentHash
	// ---------------------------------------------------------------------------------------------
	public static String getFUAContentHash() {
		// Fixed value returned by every class instance; it does not depend on any runtime state.
		return "320043b8a56e880f4a24f9eb4967a90a";
	}

	// -------------------------------------------------------------------------------------
	// METHOD : getDefinitionAppliesToClass
	// ---------------------------------------------------------------------------------------------
	public String getDefinitionAppliesToClass() {
		return "";
	}

	// -------------------------------------------------------------------------------------
	// METHOD : getAspect
	// ---------------------------------------------------------------------------------------------
	public String getAspect() {
		return "Stream";
	}

	// -------------------------------------------------------------------------------------
	// METHOD performStream
	// ---------------------------------------------------------------------------------------------
	private void performStream() throws Throwable {
		ClipboardProperty prop = null;
		// The active property is the one being rendered; its value decides the colour in most
		// cases.
		prop = tools.getActive();
		String value;
		value = prop.getStringValue();
		ClipboardProperty requestorProp = null;
		requestorProp = tools.getProperty(".requestors"); //$NON-NLS-1$

		ClipboardProperty availablestatus = null;
		availablestatus = tools.getProperty(".AvailableStatus"); //$NON-NLS-1$

		// The requestors value is capitalised below before comparison, but the AvailableStatus
		// value is compared as read. That is why later checks test "Offline" for one and "offline"
		// for the other.
		String req = requestorProp.getStringValue();
		String avail = availablestatus.getStringValue();
		if (req != null) {
			if (req.length() > 1) {
				// Uppercases only the first character, for example "offline" becomes "Offline"; a
				// single character is simply uppercased.
				req = req.substring(0, 1).toUpperCase() + req.substring(1);
			} else {
				req = req.toUpperCase();
			}
		}
		// A null active value writes nothing at all, not even an empty div.
		if (value != null) {
			if (value.length() > 1) {
				// For example "warning: 2 nodes" becomes "Warning: 2 nodes", which then matches
				// the "Warn" prefix.
				value = value.substring(0, 1).toUpperCase() + value.substring(1);
			} else {
				value = value.toUpperCase();
			}
			// Escaping happens after capitalising and before the prefix checks. The prefixes
			// tested contain none of the escaped characters, so the escaping cannot change which
			// branch matches.
			value = escapeHtml(value);

			// The checks are tested in order and the first match wins, so a value starting with
			// "Normal" is green even if it also contains "GMT".
			if (value.startsWith("Normal")) {
				tools.appendString(" <div style='background-color: lightgreen;'>");
				out.print(value);
				tools.appendString(" </div> ");
			} else if (value.startsWith("Warn")) {
				tools.appendString(" <div style='background-color: gold;'>");
				out.print(value);
				tools.appendString(" </div> ");
			} else if (value.startsWith("Critical") || value.startsWith("Urgent")) {
				tools.appendString(" <div style='background-color: orange;color: white;'>");
				out.print(value);
				tools.appendString(" </div> ");
			} else {
				// Values containing "GMT" take their colour from the capitalised requestors value.
				// For example, a requestors value of "offline" becomes "Offline" and gives yellow;
				// "unknown" gives red; anything else gives white.
				if (value.contains("GMT")) {
					if (req.startsWith("Offline")) {
						tools.appendString(" <div style='background-color: yellow;'>");
						out.print(value);
						tools.appendString(" </div> ");

					} else if (req.startsWith("Unknown")) {
						tools.appendString(" <div style='background-color: red;'>");
						out.print(value);
						tools.appendString(" </div> ");
					} else {
						tools.appendString(" <div style='background-color: white;color: black;'>");
						out.print(value);
						tools.appendString(" </div> ");
					}

				} else if (value.contains(" of ")) {
					if (avail.startsWith("offline")) {
						tools.appendString(" <div style='background-color: yellow;'>");
						out.print(value);
						tools.appendString(" </div> ");
					} else if (avail.startsWith("unknown")) {
						tools.appendString(" <div style='background-color: red;'>");
						out.print(value);
						tools.appendString(" </div> ");
					} else {
						tools.appendString(" <div style='background-color: white;color: black;'>");
						out.print(value);
						tools.appendString(" </div> ");
					}
				} else {
					// Any value not matched above is shown on white with black text.
					tools.appendString(" <div style='background-color: white;color: black;'>");
					out.print(value);
					tools.appendString(" </div> ");
				}
			}
		}
	} // end method

	// Escapes HTML special characters so the value is written as text
	private static String escapeHtml(String text) {
		// The capacity is only a starting size. The builder grows when a character expands into an
		// entity, for example "a<b" becomes "a&lt;b", which is 6 characters.
		StringBuilder sb = new StringBuilder(text.length());
		// Each of the five special characters is replaced by its entity and every other character
		// is copied unchanged, for example "Tom's" becomes "Tom&#39;s". In this class it is called
		// only after the null check on the value.
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/*
	 * This Rule property list represents properties that are of interest to the page
	 * context
	 */
	private static final Map propDefinitions;
	static {
		// This null is what execute installs as the response's property definitions while the
		// stream runs.
		propDefinitions = null;
	}

	/*
	 * This Map type of property list represents properties that are READ into the
	 * active stream element
	 */
	private static final Map streamProperties;
	static {
		// Built once when the class loads and shared by all instances; execute installs it into
		// the context on every run.
		streamProperties = new HashMap();
		streamProperties.put("pyRuleAvailable", "Yes");
		streamProperties.put("pyCircumstanceDateProp", "");
		streamProperties.put("pyCircumstanceVal", "");
		streamProperties.put("pyMethodStatus", "");
		streamProperties.put("pyClassName", "");
		streamProperties.put("pyCircumstanceProp", "");
		streamProperties.put("pzInsKey", "RULE-HTML-PROPERTY CLUSTERSTATUSSTYLE #20210617T022347.105 GMT");
		streamProperties.put("pxObjClass", "Rule-HTML-Property");
		streamProperties.put("pyCircumstanceDate", "");
		streamProperties.put("pyRuleEnds", "");
		streamProperties.put("pyRuleStarts", "");
		streamProperties.put("pyJavaGenerateAPIVersion", "04-02");
		streamProperties.put("pyXMLType", "");
		streamProperties.put("pyRuleSet", "PegaAES");
		streamProperties.put("pyCorrType", "");
		streamProperties.put("pyStreamName", "ClusterStatusStyle");
		streamProperties.put("pyRuleSetVersion", "09-01-01");
	}

	// trace information for this rule
	private static final RuleTraceInfo traceInfo = new RuleTraceInfo("RULE-HTML-PROPERTY CLUSTERSTATUSSTYLE #20210617T022347.105 GMT", "ClusterStatusStyle",
			"PegaAES", "09-01-01", "20210617T022347.105 GMT");

	/**
	 * The same static traceInfo that execute passes to the prolog and epilog.
	 */
	public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
		return ra_stream_clusterstatusstyle_0831df8d125cb2bf6d7e682e17327d14.traceInfo;
	}

	public static String[] getRuleSetForUnqualifiedVersion() {
		// Builds a new two-element array on each call, holding the rule set name and version taken
		// from traceInfo.
		return new String[] { ra_stream_clusterstatusstyle_0831df8d125cb2bf6d7e682e17327d14.traceInfo.getRuleSetName(),
				ra_stream_clusterstatusstyle_0831df8d125cb2bf6d7e682e17327d14.traceInfo.getRuleSetVersion() };
	}

	/**
	 * Rebinds an instance to a new context and clears the parent properties, parent tag and rule
	 * key. This lets a pooled instance serve another request. With a null context, pega, pzAuto,
	 * the servlet and the request all end up null.
	 */
	public void cleanForReuse(PegaAPI aContext) {
		tools = (StreamBuilderToolKit) aContext;
		pega = (PegaStreamAPI) aContext;
		if (pega != null) {
			pzAuto = pega.getAutoStreamRuntime();
		} else {
			pzAuto = null;
		}
		mParentTag = null;
		mStreamResponse = (JSPResponse) tools;
		mHttpServlet = (aContext == null ? null : (HttpServlet) aContext.getHttpServlet());
		request = (aContext == null ? null : (HttpServletRequest) aContext.getHttpServletRequest());
		mParentStreamProperties = null;

		pz_CurrentRuleKey = null;

		// Track missing properties
		if (pega != null) {
			// Missing-property tracking is turned on only when a context is present.
			pega.setTrackMissingProperties("Rule-HTML-Property");
		}
	}

}
