/*
 * Renders a locale-aware calendar fragment. performStream_1 gathers localized numbers, the first
 * weekday, the short date and date-time formats, button labels, and month, weekday and AM/PM
 * names. It writes them as one JSON-style array inside the data-calendar attribute of a hidden ins
 * element, then appends a small script. execute wraps that output in the stream lifecycle: it
 * swaps in this rule's key, base class, property definitions and stream properties, runs the
 * prolog, writes unless dispatch handles the call, then restores state and runs the epilog.
 * cleanForReuse binds every context-derived field, so it must run before execute; the constructor
 * calls it.
 */
package com.belvarex.generated.html_fragment;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.priv.runtime.jsp.StreamBuilderBase;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.priv.util.JSPResponse;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.runtime.IControlRuntimeUtilities;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.PRNumberFormat;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

public class ra_stream_pzdatetimelocalescript_27cb536217fb516db5d1af2e85b2c266 extends StreamBuilderBase 
	implements com.lanritec.belvarex.pub.runtime.StreamBuilder, com.lanritec.belvarex.pub.runtime.FUASupport, com.lanritec.belvarex.pub.runtime.FUAReusable, com.lanritec.belvarex.pub.runtime.WebAllowable {

    /**
     * Static logger shared by all instances; used only to log a failure inside execute before it
     * is rethrown.
     */
    private static final LogHelper oLog = new LogHelper("Rule_HTML_Fragment.pzDateTimeLocaleScript.Stream");

    /**
     * Set lazily in execute to the context's stream properties, or to an empty map when there are
     * none; cleanForReuse clears it so the next use captures it again.
     */
    private Map mParentStreamProperties = null;        
    protected String pz_CurrentRuleKey;  // instance variable to record key of "current rule" for propagation purposes
    /**
     * Taken from the toolkit once in the constructor and not reset by cleanForReuse.
     */
    private IControlRuntimeUtilities controlRuntimeUtilities = null;

	public ra_stream_pzdatetimelocalescript_27cb536217fb516db5d1af2e85b2c266(PegaAPI aContext)
	{    		
		// Binds tools, pega, the response, servlet and request from the context; the next line
		// reads tools, so this call must come first.
		cleanForReuse( aContext );
		controlRuntimeUtilities = tools.getControlUtilities();
	}

/**
 * Check to see whether this stream is allowed to be executed from Web based on 
      CanBeInvokedFromWeb attribute of this Stream's ruletype. This result is based on ruletype metadata and 
      is independent of stream method.
 **/
public boolean isAllowedInWeb()
{
    // Returns a constant, so web invocation is permitted regardless of the stream method.
    return true;
}

    private static String pxUniqueStreamHash = "9da2a0ce36056febf469cc9ab65d45d3ef5251bd";
    private boolean pxIsNonTemplateStream = false;        

	/**
	 * Reset to the null char at the start of every execute call.
	 */
	private char previousTemplatingStatus = '\0';

	public void execute()
	{		
		// Clearing here keeps a value left by a prior run of a reused instance from carrying into
		// this one.
		previousTemplatingStatus = '\0';
		// The stream is begun before the page context exists; the outer finally always calls
		// finishStream to pair with it, even when an error is handled.
		pzAuto.beginStream( pega );
        initRequiredPages();        
		// The page context writes into mStreamResponse, so the print calls on out below reach the
		// same response as tools.appendString.
		pageContext = pega.getJSPFactory().getPageContext( mHttpServlet, request, mStreamResponse, null, true, 0, true );           
		application = pageContext.getServletContext();
        out = pageContext.getOut();
        session = pageContext.getSession();
        
        mStreamResponse.setContentType("text/html;charset=UTF-8");
        
		try
		{						
			// Saved before overwriting so the inner finally can put back the caller's rule key,
			// base class and property definitions, keeping this rule's values from outliving the
			// call.
			String        prevRuleKey = pz_CurrentRuleKey;
			pz_CurrentRuleKey = "RULE-HTML-FRAGMENT PZDATETIMELOCALESCRIPT #20190716T091058.852 GMT";        
            
			String prevClass  =         mStreamResponse.getJspBaseClass();
			mStreamResponse.setJspBaseClass("Rule-HTML-Fragment");
			Map    prevPropDefs =       mStreamResponse.getPropertyDefinitions();
			mStreamResponse.setPropertyDefinitions(oPropDefinitions);
			
			// Captured only on the first execute after cleanForReuse; later runs keep the first
			// map.
			if ( mParentStreamProperties == null )
			{
				mParentStreamProperties = pega.getStreamProperties();
				if ( mParentStreamProperties == null ) 
				{
					mParentStreamProperties = Collections.EMPTY_MAP;
				}
			}
			
			// Installs the static map built in the static block; the inner finally does not
			// restore the previous map.
			pega.setStreamProperties(oStreamProperties);
			try
			{																																																																																		
				// When the prolog returns false nothing is written, but the finally still restores
				// state and runs the epilog.
				if ( pega.streamProlog( oTraceInfo ) )
				{																					
					// When the dispatch reports that it handled the call, the generated body is
					// skipped.
					if ( ! pzDispatchToInvokedMethod() ) 
					{
						// Generated Stream
				                          
					{
                     performStream_1();
                    
					}
					
					}
				}
			}				
			catch (Throwable thr)
			{
				// Any failure, Errors included, is logged and rewrapped with the current section
				// message prefixed as "section : cause"; the outer catch then receives the
				// wrapper.
				oLog.error( pzAuto.getException().getSectionMsg(), thr );
			    throw new PRRuntimeException( 
			        pzAuto.getException().getSectionMsg() 
			            + " : " 
						+ thr.getMessage(),
			       thr
				);
			}
			finally
			{
				// Runs on both success and failure, before the epilog, so the epilog sees the
				// caller's definitions and base class again.
				mStreamResponse.setPropertyDefinitions(prevPropDefs);
				mStreamResponse.setJspBaseClass(prevClass);
	            pz_CurrentRuleKey = prevRuleKey;					
				pega.streamEpilog( oTraceInfo, false );				
			}
		}	
        catch (Throwable ex)
        {
            // Failures from the epilog or the restoring steps also land here; after handleError
            // the method returns without rethrowing.
            handleError(ex);
            return;
        }	
		finally
		{				
			pzAuto.finishStream();
			// Guarded because the factory may be absent at release time; the request is handed
			// back regardless.
			if ( pega.getJSPFactory() != null )
			{     
				pega.getJSPFactory().releasePageContext( pageContext );
			}
			pega.returnHTTPServletRequest( request );
		}
	}
	
    public void fuaInit() { }

    public void fuaDestroy() { }    
    
    /**
     * Same three rules as oDependentRuleInfos, in the same order; the binary rule is the spacer
     * image named in the emitted markup.
     */
    private static final String[] oDependencies = new String[] { "Rule-Obj-Activity:PZASSEMBLEPREPROCESS", "Rule-HTML-Fragment:PZDATETIMELOCALESCRIPT", "Rule-File-Binary:WEBWB!PZSPACERCAL!GIF" };

    public String[] getUsedRules()
    {
        // Returns the same shared static array on every call, not a copy.
        return oDependencies;
    }

    /**
     * One entry per dependency, paired with oDependencies by position.
     */
    private static final DependentRuleInfo[] oDependentRuleInfos = new DependentRuleInfo[] { new DependentRuleInfo("PZASSEMBLEPREPROCESS", "Rule-Obj-Activity", "RULE-", true, "Rule-HTML-Fragment", "Pega-RulesEngine", "08-01-01", "RULE-OBJ-ACTIVITY RULE- PZASSEMBLEPREPROCESS #20180713T132655.315 GMT", "!PZASSEMBLEPREPROCESS", true, false, "ABSOLUTE_IS_NOT_PRIMARY", 1), new DependentRuleInfo("PZDATETIMELOCALESCRIPT", "Rule-HTML-Fragment", "", false, "", "Pega-Gadgets", "08-04-01", "RULE-HTML-FRAGMENT PZDATETIMELOCALESCRIPT #20190716T091058.852 GMT", "PZDATETIMELOCALESCRIPT", true, false, "ABSOLUTE_CLASSLESS", -1752931973), new DependentRuleInfo("WEBWB!PZSPACERCAL!GIF", "Rule-File-Binary", "", false, "", "Pega-Gadgets", "", "RULE-FILE-BINARY WEBWB PZSPACERCAL!GIF #20180713T133420.950 GMT", "WEBWB!PZSPACERCAL!GIF", true, false, "ABSOLUTE_CLASSLESS", 1) };

    public DependentRuleInfo[] getDependentRuleInfos()
    {
        return oDependentRuleInfos;
    }

    public static String getFUAContentHash()
    {
        // Fixed value built into the class, not computed from the current output.
        return "a43c9acbc0558bf54c138c61032ef125";
    }

    public String getDefinitionAppliesToClass() {
        // Returns the four-character string "null", not a null reference, so a null check by a
        // caller will not match.
        return "null";
    }

    public String getAspect() {
        return "Stream";
	}
        
          
    
 /**
  * Builds every piece first, then writes them in one fixed order; the locale array is positional,
  * so reordering or dropping an entry shifts the index of every later field.
  */
 private void performStream_1() throws Throwable
	{
      // Yields 60 quoted entries, each formatted with the integer_default pattern; i = 59 is the
      // only entry without a trailing comma and closes the bracket.
      int lastNo = 59; // Localized numbers 0 through 59
	  String localeNumArray = "[";
	  for (int i = 0; i <= lastNo; i++)
	  {
	      if (i == lastNo)
	      {
	          localeNumArray += "\"" + PRNumberFormat.format(null, "\tinteger_default", false, null, i) + "\"]";
	      }
	      else
	      {
	          localeNumArray += "\"" + PRNumberFormat.format(null, "\tinteger_default", false, null, i) + "\",";
	      }
	  }
	  		
	  // Shifted down by one for use as a zero-based offset; e.g. a first weekday of 1 gives 0, and
	  // the rotation below then starts at index 1.
	  int fDayOWeek = PRDateFormat.getFirstWeekDay(null) - 1;
	  
	  String sDateFormat = PRDateFormat.getShortDateFormat(null);
	  String sDateTimeFormat = PRDateFormat.getShortDateTimeFormat(null);
	  
	      
	  // Get Localized strings
  	  String todayTextVal = tools.getLocalizedTextForString("pxRequestor.pyButtonLabel", "Today");
      // Each label is passed through crossScriptingFilter before being embedded in the
      // single-quoted attribute.
      todayTextVal = StringUtils.crossScriptingFilter(todayTextVal);

  	  String closeTextVal = tools.getLocalizedTextForString("pxRequestor.pyButtonLabel", "Close");
      closeTextVal = StringUtils.crossScriptingFilter(closeTextVal);
  	  
  	  String prevMonthVal = tools.getLocalizedTextForString("pxRequestor.pyButtonLabel", "Show previous month");
      prevMonthVal = StringUtils.crossScriptingFilter(prevMonthVal);
      String prevYearVal = tools.getLocalizedTextForString("pxRequestor.pyButtonLabel", "Show previous year");
      prevYearVal = StringUtils.crossScriptingFilter(prevYearVal);
      String nextMonthVal = tools.getLocalizedTextForString("pxRequestor.pyButtonLabel", "Show next month");
      nextMonthVal = StringUtils.crossScriptingFilter(nextMonthVal);
      String nextYearVal = tools.getLocalizedTextForString("pxRequestor.pyButtonLabel", "Show next year");
      nextYearVal = StringUtils.crossScriptingFilter(nextYearVal);
      
      // Get month name array
	  String[] monthNames   = PRDateFormat.getMonths(null);
	  String monthNameArray = "[";
	  for (int i = 0; i < monthNames.length; i++)
	  {
		  String mName = monthNames[i];
      	  // Empty names stay "" and are not capitalized, which avoids substring on an empty
      	  // string; other names get only their first character upper-cased, e.g. "janvier" becomes
      	  // "Janvier".
      	  if (mName.length() != 0)
      	  {
      	    mName = mName.substring(0, 1).toUpperCase() + mName.substring(1, mName.length());
          }
		  
	      // Only the last name omits the comma; the closing bracket is added after the loop, so an
	      // empty array yields "[]".
	      if (i == monthNames.length - 1)
	      {
	          monthNameArray += "\"" + mName + "\"";
	      }
	      else
	      {
	          monthNameArray += "\"" + mName + "\",";
	      }
	  }
	  monthNameArray += "]";

	  // Get Short month name array
	  String[] shortMonths   = PRDateFormat.getShortMonths(null);
	  String shortMonthNameArray = "[";
	  for (int i = 0; i < shortMonths.length; i++)
	  {
		  String smName = shortMonths[i];
      	  if (smName.length() != 0)
      	  {
      		smName = smName.substring(0, 1).toUpperCase() + smName.substring(1, smName.length());
          }
		  
	      if (i == shortMonths.length - 1)
	      {
	          shortMonthNameArray += "\"" + smName + "\"";
	      }
	      else
	      {
	          shortMonthNameArray += "\"" + smName + "\",";
	      }
	  }
	  shortMonthNameArray += "]";
          
	  // Get weekday name array
	  String[] initWeekdays = PRDateFormat.getShortWeekdays(null);
	  int noOfDays          = initWeekdays.length;
	  String[] weekdays     = new String[noOfDays];
	  
	  // Calendar display starts with start index of first day of the week
	  int count = 0;
	  // Rotates the weekday names so the first day of the week comes first. Entries after
	  // fDayOWeek are copied, then the wrap loop copies indices 0 through fDayOWeek; e.g. with
	  // seven names and fDayOWeek 1, the order is indices 2 to 6, then 0 and 1.
	  for (int calStartIndex = fDayOWeek + 1; calStartIndex < noOfDays; calStartIndex++)
	  {
		  weekdays[count++] = initWeekdays[calStartIndex];
	  }

	  // Wrap-around-indexes
	  for (int wrapIndex = 0; wrapIndex < fDayOWeek + 1; wrapIndex++)
	  {
		  weekdays[count++] = initWeekdays[wrapIndex];
	  }
	  
	  // Init weekday array with wrap-around index added
	  boolean isComma = false;
	  String dayNamesArray = "[";
	  for (int i = 0; i < noOfDays; i++)
	  {
	      // Null or empty entries are skipped, so the output may hold fewer names than noOfDays;
	      // isComma records whether a name was already written, so no leading or doubled comma
	      // appears.
	      if (null ==  weekdays[i])
	      {
	    	  continue;
	      }
	      
  	  	  if(weekdays[i].length() == 0)
  	  		  continue;
	  	  
	      if (isComma)
	      {
    	      dayNamesArray += ",";
	      }
	      dayNamesArray += "\"" + weekdays[i].substring(0, 1).toUpperCase() + weekdays[i].substring(1, weekdays[i].length()) + "\"";
	      isComma = true;
	  }
	  dayNamesArray += "]";

	  // Key and default text for the localization lookup that supplies the Apply label below.
	  String amPMVal   = ".pyCaption".toString();
	  String amPMTxtId = "Apply";
	  
	  // Get ampm text
	  String[] ampmTxts   = PRDateFormat.getAmPmStrings(null);
	  String ampmTxtArray = "[";
	  for (int i = 0; i < ampmTxts.length; i++)
	  {
	      // A comma goes before every entry but the first; an empty AM/PM array gives "[]".
	      if (i != 0)
	      {
	    	  ampmTxtArray += ",";
	      }
	      
	      ampmTxtArray += "\"" + ampmTxts[i] + "\"";
	  }
	  ampmTxtArray += "]";
	  
      // Opens the hidden element; the attribute value is single-quoted, so every inner string uses
      // double quotes.
      tools.appendString("\n<ins style='display: none;' id='pega-calendar' data-calendar='{\"img\":\"");
      tools.appendString("webwb/pzspacercal_12860256145.gif!!.gif");
      tools.appendString("\",\"locale\":[");
      out.print(localeNumArray);
      tools.appendString(",");
      // fDayOWeek is printed as a bare number, not quoted.
      out.print(fDayOWeek);
      tools.appendString(",\"");
      out.print(sDateFormat);
      tools.appendString("\",\"");
      out.print(StringUtils.crossScriptingFilter(sDateTimeFormat));
      tools.appendString("\",\"");
      out.print(todayTextVal);
      tools.appendString("\",");
      // The assembled arrays are filtered as whole strings, brackets and quotes included.
      out.print(StringUtils.crossScriptingFilter(monthNameArray));
      tools.appendString(",");
      out.print(StringUtils.crossScriptingFilter(shortMonthNameArray));
      tools.appendString(",");
      out.print(StringUtils.crossScriptingFilter(dayNamesArray));
      tools.appendString(",");
      out.print(StringUtils.crossScriptingFilter(ampmTxtArray));
      tools.appendString(",\"");
      // Looked up at write time rather than with the labels gathered above.
      out.print(tools.getLocalizedTextForString(amPMVal, amPMTxtId));
      tools.appendString("\",\"");
      out.print(closeTextVal);
      tools.appendString("\",\"");
      out.print(prevMonthVal);
      tools.appendString("\",\"");
      out.print(nextMonthVal);
      tools.appendString("\",\"");
      out.print(prevYearVal);
      tools.appendString("\",\"");
      out.print(nextYearVal);
      // Closes the locale array, the JSON object and the attribute in one piece.
      tools.appendString("\"]}'></ins>\n");
      // Defines positionDatePickerIcn, which sets a zero top margin on a control's last child when
      // it is an img, except for Trident/4 with any documentMode and for Trident/5 with
      // documentMode 9 or higher.
      tools.appendString("\n\n<script>\nvar positionDatePickerIcn = function(control){\n\t/* BUG-47098 - Following block filters out IE8(both quirks and standards modes) and IE9 (standards mode) */\n\tvar addMarginFlag = true;\n\tif(document.documentMode && navigator.userAgent.indexOf(\"Trident/4\") > -1){ //IE8: skip for both standards and quirks mode\n\t\taddMarginFlag = false;\n\t} else if(document.documentMode && document.documentMode >= 9 && navigator.userAgent.indexOf(\"Trident/5\") > -1){ //IE9: skip for standards mode\n\t\taddMarginFlag = false;\n\t}\n\n\tif (addMarginFlag) {\n\t\tvar icnEle = control.lastChild;\n\t\tif(icnEle.tagName.toLowerCase() == 'img'){\n\t\t\ticnEle.style.marginTop = '0px';\n\t\t}\n\t}\n};\n</script>");
	}   

    /**
     * Null definitions are installed while the stream runs, and the caller's definitions are
     * restored afterwards.
     */
    private final static Map oPropDefinitions = null;

    /**
     * Static and shared by every instance; filled once by the static block and installed by
     * execute.
     */
    private final static Map oStreamProperties = new HashMap();

    static {
        oStreamProperties.put("pyRuleAvailable", "Final");
        oStreamProperties.put("pyCircumstanceDateProp", "");
        oStreamProperties.put("pyCircumstanceVal", "");
        oStreamProperties.put("pyMethodStatus", "Internal");
        oStreamProperties.put("pyClassName", "");
        oStreamProperties.put("pyCircumstanceProp", "");
        oStreamProperties.put("pzInsKey", "RULE-HTML-FRAGMENT PZDATETIMELOCALESCRIPT #20190716T091058.852 GMT");
        oStreamProperties.put("pxObjClass", "Rule-HTML-Fragment");
        oStreamProperties.put("pyCircumstanceDate", "");
        oStreamProperties.put("pyRuleEnds", "");
        oStreamProperties.put("pyRuleStarts", "");
        oStreamProperties.put("pyJavaGenerateAPIVersion", "04-02");
        oStreamProperties.put("pyXMLType", "");
        oStreamProperties.put("pyRuleSet", "Pega-Gadgets");
        oStreamProperties.put("pyCorrType", "");
        oStreamProperties.put("pyStreamName", "pzDateTimeLocaleScript");
        oStreamProperties.put("pyRuleSetVersion", "08-04-01");
    }

    /**
     * Shared trace description passed to streamProlog and streamEpilog and returned by both
     * getters below.
     */
    private final static RuleTraceInfo oTraceInfo = new RuleTraceInfo("RULE-HTML-FRAGMENT PZDATETIMELOCALESCRIPT #20190716T091058.852 GMT", "pzDateTimeLocaleScript", "Pega-Gadgets", "08-04-01", "20190716T091058.852 GMT");

    /**
     * Return a RuleTraceInfo object which describes this (generated class) byte code.
     **/
    public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
    {
        return oTraceInfo;
    }

    /**
    * Return an array of String which identifies the RuleSet name and version data.
    * @return array with rule set name data, Element 0 is the RuleSet Name, Element 1 is the ruleset version
    */
    public static String[] getRuleSetForUnqualifiedVersion()
    {
        // Builds a fresh two-element array from the trace info on each call.
        return new String[] { oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion() };
    }

	/**
	 * Resets every per-request field so a pooled instance can serve another context; the
	 * constructor runs it first.
	 */
	public void cleanForReuse(PegaAPI aContext) 
	{ 
		// The same context object is cast to the toolkit, the stream API and JSPResponse, so it
		// must implement all three or a ClassCastException follows.
		tools       = (com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit) aContext;
		pega        = (PegaStreamAPI)       aContext; 
		// With a null context, pega and pzAuto stay null and the servlet and request are set to
		// null.
		if ( pega != null ) 
		{
			pzAuto = pega.getAutoStreamRuntime();
		}
		else pzAuto = null;
		mParentTag = null; 
		mStreamResponse = (JSPResponse) tools; 
		mHttpServlet = aContext == null ? null : (HttpServlet)aContext.getHttpServlet(); 
		request = aContext == null ? null : (HttpServletRequest)aContext.getHttpServletRequest(); 
		// Cleared so the next execute captures fresh parent stream properties and no rule key
		// carries over.
		mParentStreamProperties = null; 
		pz_CurrentRuleKey = null;
		if ( pega != null )
		{
            // Called only when a context is present.
            pega.setTrackMissingProperties("Rule-HTML-Fragment");
		}
	}
	
    
}
