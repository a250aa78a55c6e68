/*
 * Renders an HTML div whose colours depend on the active clipboard property's status text, inside
 * setup and teardown handled by the stream runtime. execute builds the page context and writer,
 * puts this stream's base class, property definitions and stream properties in place, and runs
 * performStream_1 only if the prolog allows it and no dispatched method handles the call. It then
 * restores the caller's settings in nested finally blocks. cleanForReuse binds every
 * context-derived field and must run before execute; the constructor calls it, and calling it
 * again resets per-run state for reuse.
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

public class ra_stream_nodeagentsstyle_7901d8bd5323df1f9d0840f0a4ed19fb extends StreamBuilderBase implements StreamBuilder, FUASupport, FUAReusable, WebAllowable
{
    private static final LogHelper oLog = new LogHelper("Rule_HTML_Property.NodeAgentsStyle.Stream");

    /**
     * Cached parent stream properties, read lazily on the first execute after a reset; the
     * empty-map fallback means a null lookup is not repeated on later runs.
     */
    private java.util.Map mParentStreamProperties = null;
    /**
     * Saved and restored around each run, so an enclosing stream sees its own key again
     * afterwards.
     */
    protected String pz_CurrentRuleKey;

    private IControlRuntimeUtilities controlRuntimeUtilities = null;

    public ra_stream_nodeagentsstyle_7901d8bd5323df1f9d0840f0a4ed19fb(PegaAPI aContext)
    {
        super();
        cleanForReuse(aContext);
        // Must follow cleanForReuse, because tools is only assigned there.
        controlRuntimeUtilities = tools.getControlUtilities();
    }

    /**
     * @return Whether the stream is allowed to run within a browser session.
     */
    public boolean isAllowedInWeb()
    {
        return true;
    }

    private static String pxUniqueStreamHash = "9ad2dea72373d3da323b782805048b3057ed73e3"; //$NON-NLS-1$
    private boolean pxIsNonTemplateStream = false;
    private char previousTemplatingStatus = '\0';

    public void execute()
    {
        // Clears any templating status left over from a previous use of this instance.
        previousTemplatingStatus = '\0';
        pzAuto.beginStream(pega);
        this.initRequiredPages();
        // The page context has to exist before out, session and application can be read from it;
        // the outer finally releases it.
        this.pageContext = pega.getJSPFactory().getPageContext(mHttpServlet, request, mStreamResponse, null, true, 0, true);
        this.application = pageContext.getServletContext();
        this.out = pageContext.getOut();
        this.session = pageContext.getSession();
        mStreamResponse.setContentType("text/html;charset=UTF-8"); //$NON-NLS-1$
        try
        {
            // The caller's rule key, base class and property definitions are kept here so the
            // inner finally can put them back even when rendering throws.
            String previousRuleKey = pz_CurrentRuleKey;
            pz_CurrentRuleKey = "RULE-HTML-PROPERTY NODEAGENTSSTYLE #20210617T022347.457 GMT"; //$NON-NLS-1$
            String previousBaseClass = mStreamResponse.getJspBaseClass();
            mStreamResponse.setJspBaseClass("Rule-HTML-Property"); //$NON-NLS-1$ 
            Map previousPropDefinitions = mStreamResponse.getPropertyDefinitions();
            mStreamResponse.setPropertyDefinitions(oPropDefinitions_1);
            if (mParentStreamProperties == null)
            {
                mParentStreamProperties = pega.getStreamProperties();
                if (mParentStreamProperties == null)
                    mParentStreamProperties = Collections.EMPTY_MAP;
            }
            pega.setStreamProperties(oStreamProperties_1);

            // Input mode is switched off only when the toolkit reports neither input nor editable
            // mode.
            if (!tools.hasInputEnabled() && !tools.hasEditableEnabled()) pega.setModeInput(false);

            try
            {
                // When the prolog returns false nothing is rendered, but the inner finally still
                // calls streamEpilog.
                if (pega.streamProlog(oTraceInfo_0))
                {
                    // A true result means the request was handled by a dispatched method, so the
                    // default rendering is skipped.
                    if (!pzDispatchToInvokedMethod())
                    {
                        performStream_1();
                    }
                }
            }
            catch (Throwable thr)
            {
                // Any failure is logged and rethrown with the section message prepended; the outer
                // catch then passes it to handleError.
                oLog.error(pzAuto.getException().getSectionMsg(), thr);
                throw new PRRuntimeException(pzAuto.getException().getSectionMsg() + " : " + thr.getMessage(), thr); //$NON-NLS-1$
            }
            finally
            {
                mStreamResponse.setPropertyDefinitions(previousPropDefinitions);
                mStreamResponse.setJspBaseClass(previousBaseClass);
                pz_CurrentRuleKey = previousRuleKey;
                pega.streamEpilog(oTraceInfo_0, false);
            }
        }
        catch (Throwable ex)
        {
            this.handleError(ex);
        }
        finally
        {
            // Runs after both success and error; the page context is released only if a JSP
            // factory is still available.
            pzAuto.finishStream();
            if (pega.getJSPFactory() != null)
                pega.getJSPFactory().releasePageContext(pageContext);
            pega.returnHTTPServletRequest(request);
        }
    }

    public void fuaInit()
    {
    }

    public void fuaDestroy()
    {
    }

    /**
     * getUsedRules returns this same static array on every call, not a copy.
     */
    private static final String[] oDependencies =
    {
      "Rule-Obj-Activity:PZASSEMBLEPREPROCESS",
      "Rule-HTML-Property:NODEAGENTSSTYLE"//$NON-NLS-N$
    };
    public String[] getUsedRules()
    {
        return oDependencies;
    }

    private static final com.lanritec.belvarex.priv.generator.DependentRuleInfo[] oDependentRuleInfos =
    {
        new com.lanritec.belvarex.priv.generator.DependentRuleInfo("PZASSEMBLEPREPROCESS", "Rule-Obj-Activity", "RULE-", true, "Rule-HTML-Property", "Pega-RulesEngine", "08-01-01", "RULE-OBJ-ACTIVITY RULE- PZASSEMBLEPREPROCESS #20180713T132655.315 GMT", "!PZASSEMBLEPREPROCESS", true, false, "ABSOLUTE_IS_NOT_PRIMARY", 1), //$NON-NLS-N$
        new com.lanritec.belvarex.priv.generator.DependentRuleInfo("NODEAGENTSSTYLE", "Rule-HTML-Property", "", false, "", "PegaAES", "09-01-01", "RULE-HTML-PROPERTY NODEAGENTSSTYLE #20210617T022347.457 GMT", "NODEAGENTSSTYLE", true, false, "ABSOLUTE_CLASSLESS", -1376094768)//$NON-NLS-N$
    };

    public com.lanritec.belvarex.priv.generator.DependentRuleInfo[] getDependentRuleInfos()
    {
        return oDependentRuleInfos;
    }

    public static String getFUAContentHash()
    {
        return "e327a3b48d8952206670d3edd57145ab"; //$NON-NLS-N$
    }

    public String getDefinitionAppliesToClass()
    {
        return "";//$NON-NLS-N$
    }

    public String getAspect()
    {
        return "Stream"; //$NON-NLS-N$
    }



    /**
     * Reads the active property's text plus the requestor status, availability status and agent
     * count from the current page, then writes exactly one styled div, or nothing when the active
     * value is null.
     */
    private void performStream_1() throws Throwable
    {

ClipboardProperty prop = tools.getActive();
String value = prop.getStringValue();
ClipboardProperty requestorProp =  tools.getProperty ( ".requestors" );
ClipboardProperty availablestatus =  tools.getProperty ( ".AvailableStatus" );
ClipboardProperty pxPages =  tools.getProperty ( ".pxPages" );
// Looks up the NodesHealth entry of pxPages; agentCount is read on every call even though only the
// Normal branch prints it.
ClipboardProperty nodeHealth = pxPages.getPropertyValue("NodesHealth");
String agentCount = nodeHealth.getProperty(".agentCount").getStringValue();

String req = requestorProp.getStringValue();
String avail = availablestatus.getStringValue();

// Capitalises only the first character, so "offline" becomes "Offline" and "u" becomes "U"; an
// empty string stays empty. The GMT branch below relies on this when it tests for "Offline" and
// "Unknown".
if (req != null)
{
    if (req.length() > 1)
	{
		req = req.substring(0, 1).toUpperCase() + req.substring(1);
	}
	else
	{
		req = req.toUpperCase();
	}
}

// A null active value produces no output at all.
if (value != null)
{
	 if (value.length() > 1)
	{
		value = value.substring(0, 1).toUpperCase() + value.substring(1);
	}
	else
	{
		value = value.toUpperCase();
	}
	// The prefixes are tested in this order. For example, "normal" becomes "Normal" and prints a
	// white, right-aligned div holding agentCount instead of the value. "warning" becomes
	// "Warning" and prints on gold.
	if (value.startsWith("Normal"))
	{
		tools.appendString( " <div style='background-color: white;text-align: right;color: black;'>"); 
		out.print(agentCount);
		tools.appendString( "</div> ");
	}
	else if (value.startsWith("Warn"))
	{
		tools.appendString( " <div style='background-color: gold;'>"); 
		out.print(value);
		tools.appendString( " </div> ");
	}
	else if (value.startsWith("Critical") || value.startsWith("Urgent"))
	{
		tools.appendString( " <div style='background-color: maroon;color: white;'>"); 
		out.print(value);
		tools.appendString( " </div> ");
	}
	else
	{
		// Values containing "GMT" are coloured by the capitalised requestor status; a missing
		// req falls to the plain white div.
		if (value.contains("GMT"))
		{
			if (req != null && req.startsWith("Offline"))
			{
				tools.appendString( " <div style='background-color: yellow;'>"); 
				out.print(value);
				tools.appendString( " </div> ");
			}
			else if (req != null && req.startsWith("Unknown"))
			{
				tools.appendString( " <div style='background-color: red;'>"); 
				out.print(value);
				tools.appendString( " </div> ");
				
			}
			else
			{
				tools.appendString( " <div style='background-color: white;color: black;'>"); 
				out.print(value);
				tools.appendString( " </div> ");
			}
		}
		else if (value.contains(" of "))
		{
			if (avail.startsWith("offline"))
			{
				tools.appendString( " <div style='background-color: yellow;'>"); 
				out.print(value);
				tools.appendString( " </div> ");
			}
			else if (avail.startsWith("unknown"))
			{
				tools.appendString( " <div style='background-color: red;'>"); 
				out.print(value);
				tools.appendString( " </div> ");
				
			}
			else
			{
				tools.appendString( " <div style='background-color: white;color: black;'>"); 
				out.print(value);
				tools.appendString( " </div> ");
			}
		}
		else
		{
			tools.appendString( " <div style='background-color: white;color: black;'>"); 
			out.print(value);
			tools.appendString( " </div> ");
		
		}
	
	}

}

}

    /**
     * While the stream runs it installs null as its property definitions.
     */
    private static final Map oPropDefinitions_1 = null;
    /**
     * A single static map shared by all instances, filled once by the static block and installed
     * with setStreamProperties on each run.
     */
    private static final Map oStreamProperties_1 = new HashMap();

    static {
               oStreamProperties_1.put("pyRuleAvailable", "Yes");
               oStreamProperties_1.put("pyCircumstanceDateProp", "");
               oStreamProperties_1.put("pyCircumstanceVal", "");
               oStreamProperties_1.put("pyMethodStatus", "");
               oStreamProperties_1.put("pyClassName", "");
               oStreamProperties_1.put("pyCircumstanceProp", "");
               oStreamProperties_1.put("pzInsKey", "RULE-HTML-PROPERTY NODEAGENTSSTYLE #20210617T022347.457 GMT");
               oStreamProperties_1.put("pxObjClass", "Rule-HTML-Property");
               oStreamProperties_1.put("pyCircumstanceDate", "");
               oStreamProperties_1.put("pyRuleEnds", "");
               oStreamProperties_1.put("pyRuleStarts", "");
               oStreamProperties_1.put("pyJavaGenerateAPIVersion", "04-02");
               oStreamProperties_1.put("pyXMLType", "");
               oStreamProperties_1.put("pyRuleSet", "PegaAES");
               oStreamProperties_1.put("pyCorrType", "");
               oStreamProperties_1.put("pyStreamName", "NodeAgentsStyle");
               oStreamProperties_1.put("pyRuleSetVersion", "09-01-01");
       }

private static final com.lanritec.belvarex.priv.tracer.RuleTraceInfo oTraceInfo_0 = new com.lanritec.belvarex.priv.tracer.RuleTraceInfo("RULE-HTML-PROPERTY NODEAGENTSSTYLE #20210617T022347.457 GMT", "NodeAgentsStyle", "PegaAES", "09-01-01", "20210617T022347.457 GMT");//$NON-NLS-N$

      public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
    {
        return oTraceInfo_0;
    }

    /**
     * Builds a new two-element array of ruleset name and version from the trace info on each call.
     */
    public static String[] getRuleSetForUnqualifiedVersion()
    {
        return new String[]
        { oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion() };
    }

public void cleanForReuse(PegaAPI aContext)
{
    // The same context object is cast to the toolkit, the stream API and the JSP response, so it
    // must implement all three. A null context leaves every field null, including pzAuto.
    tools = (StreamBuilderToolKit) aContext;
    pega = (PegaStreamAPI) aContext;
    if (pega != null)
        pzAuto = pega.getAutoStreamRuntime();
    else
        pzAuto = null;
    mParentTag = null;
    mStreamResponse = (JSPResponse) tools;
    // The servlet and request are taken from the context only when it is non-null; execute hands
    // the request back through returnHTTPServletRequest.
    mHttpServlet = ( aContext == null ) ? null : (HttpServlet)aContext.getHttpServlet ();
    request = ( aContext == null ) ? null : (HttpServletRequest)aContext.getHttpServletRequest ();
    // Clearing the cached parent properties makes the next execute read them again from the new
    // context.
    mParentStreamProperties = null;
    pz_CurrentRuleKey = null;
    if (pega != null)
        pega.setTrackMissingProperties("Rule-HTML-Property");//$NON-NLS-N$
}


}
