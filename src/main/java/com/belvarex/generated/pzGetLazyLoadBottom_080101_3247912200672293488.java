/*
 * Generates a fragment of Java source text that closes a lazy-loaded section's output and writes
 * the placeholder div the client later fills, and returns it for splicing into generated stream
 * code. invoke unpacks four positional arguments and forwards them to the static builder. The
 * builder reads generator settings from the current thread's parameter page and appends generated
 * statements to one StringBuffer. When pyUsingPage is set, it also writes statements that request
 * that declarative page asynchronously; if pzIsADPMethodName is set, it diverts that part into a
 * separate generated method through the assembler. When pyGenJava is given, it also generates the
 * parameter-page method named by the fourth argument.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Runs as a Function: callers go through invoke, which delegates to the static builder below.
 */
public class pzGetLazyLoadBottom_080101_3247912200672293488 extends pega_uiengine_harness implements Function
{
	private final static LogHelper oLog = new LogHelper(pega_uiengine_harness.class);

	public Object invoke(Object[] aArgs)
		throws Exception
	{
		// Requires at least four arguments in this order: section id, lazy container name,
		// generator page and parameter-page method name; a wrong type in any slot throws
		// ClassCastException.
		String pzReturnValue = pzGetLazyLoadBottom08_01_01( (String)aArgs[0], (String)aArgs[1], (ClipboardPage)aArgs[2], (String)aArgs[3] );
		return pzReturnValue;
	}


	/**
	 * Builds the generated Java code that closes a lazy-loaded section and emits its lazy-load placeholder div.
	 */
	public final static String pzGetLazyLoadBottom08_01_01( String pySectionId , String lazyContainer , ClipboardPage pyGenJava , String getParamPageMethodName )
	{
		PublicAPI tools = null;
		// tools stays null when no thread is bound to the current context.
		PRThread thisThread = ThreadContainer.get();
		if ( thisThread != null )
		{
			tools = thisThread.getPublicAPI();
		}
		IAssemblyStreamSupport assembler = null;
    
		 // The assembler comes from the pyFUAInstance entry of the genJavaParam page and stays
		 // null without that page; it is used only for the separate ADP method and the
		 // loading-message when condition.
		 ClipboardPage genJava = (ClipboardPage)tools.getParameterPage().getObject("genJavaParam");
		   if (genJava != null)
			{
				assembler = (IAssemblyStreamSupport) genJava.getObject("pyFUAInstance");
			}  
		// Filled by pzControlActionTokenizer with property references found in ADP parameter
		// expressions, and later turned into change-tracker calls in the generated code.
		List propRefList = new ArrayList(); 
		// Grid mode needs either grid flag and a repeat direction other than Horizontal; for
		// example pzIsGrid true with "Vertical" gives true, and with "Horizontal" gives false.
		boolean bIsGrid = (tools.getParamAsBoolean('T',"pzIsGrid") || tools.getParamAsBoolean('T',"pzFromGrid")) && !"Horizontal".equals(tools.getParamValue("strRepeatDirection"));
		StringBuffer lazyLoadBottom = new StringBuffer();

		if ( tools != null )
		{
		    boolean bUpdateSectionID = tools.getParamValue("updateSectionID").equals("true");
			// Get the using page
			String pyUsingPage = tools.getParamValue("pyUsingPage");
			
			// When set, ADP expression values are read with a plain getProperty call instead of
			// the tokenizer, so propRefList stays empty.
			boolean bDisableAutoRefresh = tools.getParamAsBoolean('T',"bDisableAutoRefresh");
			// Becomes a brace-wrapped list of 'name':'value' pairs joined by semicolons, while
			// ADPParamsToAvoid collects the same names quoted and comma-separated.
			String ADPParamList = "";
			String ADPParamsToAvoid = "";
			
		   // Emit the close Tag and then copy the code below...
			
			lazyLoadBottom.append("if(!pega_uiengine_offlinesupport.pzIsForOfflineTemplate() && !\"true\".equals(tools.getParamValue(\"pyPegaDesignMode\"))){");
			// The generated close tag for the preceding div is written only outside offline
			// templates and design mode.
			lazyLoadBottom.append("tools.appendString(\"</div>\");");
			lazyLoadBottom.append("}");
			
			// With bUpdateSectionID, the generated code appends the runtime index when expandRL is
			// true; section "SEC1" with index "3" stores "SEC13" in RenderSingle and lazyLoadId.
			if (bUpdateSectionID) {
			lazyLoadBottom.append("\n\t\t\ttools.putParamValue(\"RenderSingle\" , \"" + pySectionId + "\"+(tools.getParamAsBoolean(ImmutablePropertyInfo.TYPE_TRUEFALSE,\"expandRL\")?tools.getParamValue(\"index\"):\"\"));");
			lazyLoadBottom.append("\n\t\t\t tools.putParamValue(\"lazyLoadId\" , \"" + pySectionId + "\"+(tools.getParamAsBoolean(ImmutablePropertyInfo.TYPE_TRUEFALSE,\"expandRL\")?tools.getParamValue(\"index\"):\"\"));");
			 
			} else {
			lazyLoadBottom.append("\n\t\t\t tools.putParamValue(\"RenderSingle\" , \"" + pySectionId + "\");");
			lazyLoadBottom.append("\n\t\t\t tools.putParamValue(\"lazyLoadId\" , \"" + pySectionId + "\");");
			 
			}
			
			
				// Starts the else branch of the generated conditional; the two braces appended at
				// the end of the method close it together with the lazySection check.
				lazyLoadBottom.append("\n\t\t}else{\n\t\t");
			
			// The placeholder is produced only when the runtime lazySection value differs from
			// lazyContainer.
			lazyLoadBottom.append("\n\t\t\tif(!tools.getParamValue(\"lazySection \").equals(\"" + lazyContainer + "\")){");
			
			
		 if ( pyUsingPage != null && !"".equals(pyUsingPage) )
		 {
		  StringBuffer tempBuff = null; 
		  // Pick the name of pzIsADP method if one is generated for the ADP considerations.
		  String pzIsADPMethodName = tools.getParamValue("pzIsADPMethodName");
			
		  // With a method name, the call goes into the main text, and the current text is parked
		  // in tempBuff so the following appends build the separate method's body instead.
		  if (!"".equals(pzIsADPMethodName)) {	
		   lazyLoadBottom.append("boolean includeADPParam = " + pzIsADPMethodName + "();");
		   assembler.focusOnSupport();
		   assembler.emitln("public boolean " + pzIsADPMethodName + "() {");
		   tempBuff = new StringBuffer(lazyLoadBottom.toString());
		   lazyLoadBottom.setLength(0);
		   lazyLoadBottom.append("\n\t\t\t\t  boolean includeADPParam = false;");
		   lazyLoadBottom.append("\n\t\t\t\t\t if (((com.lanritec.belvarex.priv.context.PegaThread)tools.getThread()).isDeclarativePageName(\"" + pyUsingPage + "\")) {");
		   lazyLoadBottom.append("pega.getDeclarativePageUtils().getDeclarePageScope(\"" + pyUsingPage + "\");");		  
		  }
		  else 
		  {		 
			lazyLoadBottom.append("\n\t\t\t\t  boolean includeADPParam = false;");
			lazyLoadBottom.append("\n\t\t\t\t  int DPScope = -1;");
			lazyLoadBottom.append("\n\t\t\t\t\t if (((com.lanritec.belvarex.priv.context.PegaThread)tools.getThread()).isDeclarativePageName(\"" + pyUsingPage + "\")) {");
			lazyLoadBottom.append("\n\t\t\t\t\t\tDPScope = pega.getDeclarativePageUtils().getDeclarePageScope(\"" + pyUsingPage + "\");");
		  }
		  // Each key of the pyADPParams page is a parameter name and its string value is either a
		  // literal or a property expression.
		  Object adpParamsList = tools.getParameterPage().getObject("pyADPParams");
		  if(adpParamsList != null) {
				ClipboardPage adpParams = (ClipboardPage)adpParamsList;
				Iterator adpParamsIter = adpParams.keySet().iterator();
			   ADPParamList ="{";       
			   while (adpParamsIter.hasNext())
			   {
					String ADPParamName =  adpParamsIter.next().toString();	   
					String ADPParamValue =  adpParams.getString(ADPParamName);
					// Empty values and the pyTempPlaceHolder entry are skipped completely,
					// including from ADPParamsToAvoid.
					if (!(ADPParamValue.equals("")||ADPParamName.equalsIgnoreCase("pyTempPlaceHolder")) )
					{
						if (pega_rules_string.isLiteral(ADPParamValue)) 
						{
							// Surrounding double quotes are stripped from literals, so "\"abc\""
							// under name p adds 'p':'abc'.
							if (ADPParamValue.charAt(0) == '"' && ADPParamValue.charAt(ADPParamValue.length()-1)=='"') {
							  ADPParamValue = ADPParamValue.substring(1,ADPParamValue.length()-1);
							}
							if (!"{".equals(ADPParamList)) {
							  ADPParamList += ";";    
							}  
							ADPParamList += "'" + ADPParamName + "':'" + ADPParamValue + "'";
							lazyLoadBottom.append("\n\t\t\t\t\t\t\ttools.putParamValue(\"" + ADPParamName +"\",\"" + ADPParamValue + "\");");
						} else { // Expression
							int dotIndex =  ADPParamValue.indexOf(".");
							// Expressions without a dot add nothing to the list or the generated
							// puts, but their name still reaches ADPParamsToAvoid below.
							if (dotIndex != -1)
							{
								if (!"{".equals(ADPParamList)) {
								  ADPParamList += ";";
								}  
								String propToken = "tools.getProperty(\"" + ADPParamValue + "\").getStringValue()";
								if (!bDisableAutoRefresh) {
								    propToken = pega_uiengine_pzcontrol.pzControlActionTokenizer(ADPParamValue, propRefList, bIsGrid);
								}
														
								// The expression is spliced into the generated Java as string
								// concatenation, so its value is filled in at runtime; for example
								// {'a':'x';'b':'"+ token +"'}.
								ADPParamList += "'" + ADPParamName +"':'\"+ " + propToken + " +\"'";
								lazyLoadBottom.append("\n\t\t\t\t\t\t\ttools.putParamValue(\"" + ADPParamName + "\",tools.getProperty(\"" + ADPParamValue +"\").getStringValue());");
							}
						}
						if ("".equals(ADPParamsToAvoid)) {
						  ADPParamsToAvoid += "\"" + ADPParamName + "\"";
						} else { 
						  ADPParamsToAvoid += ",\"" + ADPParamName + "\"";
						}
					} 
			   }
			   ADPParamList += "}";
			}

			// The subscription id joins requestor id, thread name, ChannelName and ChannelParam
			// with underscores.
			lazyLoadBottom.append("\n\t\t\t\t\t\t\ttools.putParamValue(\"subscriptionId\", tools.getRequestor().getId()+\"_\"+tools.getThread().getName()+\"_\"+tools.getParamValue(\"ChannelName\")+\"_\"+tools.getParamValue(\"ChannelParam\"));");
			lazyLoadBottom.append("\n\t\t\t\t\t\t\t((PegaAPI)tools).loadAsyncDeclarativePage(\"" + pyUsingPage + "\");" );
			// includeADPParam becomes true only when the page is still not ready after the
			// asynchronous load request, which switches the placeholder to its ADP form.
			lazyLoadBottom.append("\n\t\t\t\t\t\t\tif (!((com.lanritec.belvarex.priv.context.PegaThread)tools.getThread()).isDeclarePageReady(\"" + pyUsingPage + "\", true)) {");
			lazyLoadBottom.append("\n\t\t\t\t\t\t\t\tincludeADPParam = true;");
			lazyLoadBottom.append("\n\t\t\t\t\t\t\t}");	
			
			// Iterate over the property refs and then append the references to each of the propertyref to the change tracker
			// to track value changes.
			if(!propRefList.isEmpty())
			{ 
			  // Tracking runs only when AJAXTrackID is non-empty, and the generated try with an
			  // empty catch drops any exception from the tracker.
			  Iterator caPropRefList = propRefList.iterator();
			  lazyLoadBottom.append("\n\t\t\t\t\t\t\ttry {");
			  lazyLoadBottom.append("\n\t\t\t\t\t\t\t\tif(tools.getParamValue(\"AJAXTrackID\") != null && !tools.getParamValue(\"AJAXTrackID\").equals(\"\")) {");			  
			  lazyLoadBottom.append("\n\t\t\t\t\t\t\t\t\tcom.pega.belvarex.priv.runtime.IStreamChangeTracker adp_changeTracker = pzAuto.getChangeTracker(tools.getParamValue(\"AJAXTrackID\"));");
			  while (caPropRefList.hasNext()) {
			    String paramValue = (String) caPropRefList.next();			   
				lazyLoadBottom.append("\n\t\t\t\t\t\t\t\t\tadp_changeTracker.trackValueChanges(tools.getProperty(\"" + paramValue + "\"), -1);");			 
			  }			  			
			  lazyLoadBottom.append("\n\t\t\t\t\t\t\t\t}");
			  lazyLoadBottom.append("\n\t\t\t\t\t\t\t} catch(Exception e) {}");
		    }		
			lazyLoadBottom.append("\n\t\t\t\t\t }");
		  	
			// The collected body is written into the separate method, closed with its return, and
			// focus is restored before the parked text comes back, so the main output resumes
			// right after the call statement.
			if (!"".equals(pzIsADPMethodName)) {
			   
			   assembler.emitln(lazyLoadBottom.toString());		   
			   assembler.emitln("return includeADPParam;");
			   assembler.emitln("}");
			   assembler.restoreFocus();
		      
			   lazyLoadBottom.setLength(0);
			   lazyLoadBottom.append(tempBuff.toString());
			   tempBuff.setLength(0);
			   
			   // Gives the calling code its own DPScope of -1, which the lazyLoadInfo and div text
			   // below read.
			   lazyLoadBottom.append("\n\t\t\t\t  int DPScope = -1;");
		  }
		 }
		 
		
		// The generated readOnly is "-1" when either ReadOnly parameter is "-1" or input is
		// disabled, and "0" otherwise.
		lazyLoadBottom.append("\n\t\t\t\t String readOnly = \"-1\".equals(tools.getParamValue(\"ReadOnly\")) || \"-1\".equals(tools.getParamValue(\"SectionReadOnly\")) || !tools.hasInputEnabled() ? \"-1\" : \"0\";");
		// Each placeholder gets a div id from the requestor's unique time value, kept as a save
		// value for the div markup below.
		lazyLoadBottom.append("\n\t\t\t\t   tools.putSaveValue(\"lazyLoadDivId\" , ((com.lanritec.belvarex.priv.context.PegaRequestor)tools.getRequestor()).currentTimeUnique() + \"\");");

		
lazyLoadBottom.append("String lazyLoadDivIdSaveValue=tools.getSaveValue(\"lazyLoadDivId\");");
lazyLoadBottom.append("String lazyLoadInfoValue=tools.getParamValue(\"lazyLoadInfo\");");
// A parameter value of the text "null" is treated as empty before being prefixed to the new entry.
lazyLoadBottom.append("if(lazyLoadInfoValue.equals(\"null\")){lazyLoadInfoValue=\"\";}");

	lazyLoadBottom.append("\n\t\t\t\t\t\tboolean pyAssociateRequestor = ((com.lanritec.belvarex.priv.context.PegaRequestor)tools.getRequestor()).isAssociateRequestor();");

// Opens a Java string literal that the next appends keep extending; it is closed where the
// ~#LLDELIM#~ delimiter is added, for example "...123,SEC1,subscriptionId=...,ReadOnly=0" +
// method() + "~#LLDELIM#~".
lazyLoadBottom.append("\n\t\t\t\t   tools.putParamValue(\"lazyLoadInfo\" , lazyLoadInfoValue + tools.getSaveValue(\"lazyLoadDivId\") + \"," + pySectionId );
		if (bUpdateSectionID) {
			lazyLoadBottom.append("\"+(tools.getParamAsBoolean(ImmutablePropertyInfo.TYPE_TRUEFALSE,\"expandRL\")?tools.getParamValue(\"index\"):\"\")+\"");
		}
		
		
 if ( pyUsingPage != null && !"".equals(pyUsingPage) )
		 {
		  // ADP fields are added to lazyLoadInfo only when includeADPParam is true at runtime.
		  lazyLoadBottom.append("\" + (includeADPParam?\",isADP=1,pyUsingPage=" + pyUsingPage + "\":\"\") + \"");		
		  lazyLoadBottom.append("\" + (includeADPParam?\",pyDPParams=" + ADPParamList + "\":\"\") + \"");
        lazyLoadBottom.append("\" + (includeADPParam?(\",pyDPScope=\"+DPScope):\"\") + \"");
		lazyLoadBottom.append("\" + (includeADPParam?(\",pyAssociateRequestor=\"+pyAssociateRequestor):\"\") + \"");
		  
		 }
		 // Appends the output of the generated parameter-page method named by
		 // getParamPageMethodName and ends the entry with the delimiter.
		 lazyLoadBottom.append(",subscriptionId=\" + tools.getParamValue(\"subscriptionId\") + \",ReadOnly=\" + readOnly + " +getParamPageMethodName + "() + \"~#LLDELIM#~\");");

// The ADP form of the div carries the page name, parameter list and scope; both forms strip the
// delimiter from the lazyLoadInfo attribute.
if (pyUsingPage != null && !"".equals(pyUsingPage)) {
	lazyLoadBottom.append("\n\t\t\t\t\tif(includeADPParam) {");
	lazyLoadBottom.append("\n\t\t\t\t\t\t\ttools.appendString(\"<div style='display:block;' data-lazyloaddivid='\" + lazyLoadDivIdSaveValue + \"' data-isadp='true' data-pysectionid='" + pySectionId + "' class='lazyload-layout' data-pydpparams=\\\"" + ADPParamList +"\\\" data-pyusingpage='" + pyUsingPage + "' data-pydpscope='\"+DPScope+\"' data-adpparameterpage='\"+tools.getParamValueCSF(\"lazyLoadInfo\").replace(\"~#LLDELIM#~\",\"\")+\"' >\");");
	lazyLoadBottom.append("\n\t\t\t\t\t} else {");
	lazyLoadBottom.append("\n\t\t\t\t\t\ttools.appendString(\"<div style='display:block;' data-lazyloaddivid='\" + lazyLoadDivIdSaveValue + \"' data-layoutid='" + pySectionId + "' class='lazyload-layout' data-parampage='\"+tools.getParamValueCSF(\"lazyLoadInfo\").replace(\"~#LLDELIM#~\",\"\")+\"' >\");");
	lazyLoadBottom.append("\n\t\t\t\t\t}\n");
} else {
	lazyLoadBottom.append("tools.appendString(\"<div style='display:block;' data-lazyloaddivid='\" + lazyLoadDivIdSaveValue + \"' data-layoutid='" + pySectionId + "' class='lazyload-layout' data-parampage='\"+tools.getParamValueCSF(\"lazyLoadInfo\").replace(\"~#LLDELIM#~\",\"\")+\"' >\");");
}
	
		
			// A non-empty IncludeLoadingMessageWhen wraps the loading message in a generated when
			// check built by the assembler.
			String showMsgWhen = tools.getParamValue("IncludeLoadingMessageWhen");
			if(!"".equals(showMsgWhen))
			{
			
			if (((String)tools.getParamValue("bCalledFromGrid")).equals("true")) {
			    lazyLoadBottom.append("\n\t\t\t\t\t\tif(pzAuto.handleEvaluateWhen(" + assembler.getStreamWhenExpressionCode(null, showMsgWhen) +",\"" + StringUtils.escapeIntoJavaString(showMsgWhen) +"\",\"layout\",\"visible\" )){");
              } else {
			    lazyLoadBottom.append("\n\t\t\t\t\t\tif(pzAuto.handleEvaluateWhen(" + assembler.getStreamWhenExpressionCode(null, showMsgWhen) + ",\"" + StringUtils.escapeIntoJavaString(showMsgWhen) +"\",\"layout\",\"visible\" )){");
			  }
			}
				// The loading message is included only when RenderSingle is empty at runtime.
				lazyLoadBottom.append("if(tools.getParamValue(\"RenderSingle\").equals(\"\")){");

 // Append the generated code here
			lazyLoadBottom.append("pzAuto.emitIncludeStreamReference(\"pyLoadingMessage\",null,null,\"Rule-HTML-Section\",null); ");
							lazyLoadBottom.append("}");

			// Closes the when block opened above, under the same condition.
			if(!"".equals(showMsgWhen))
			{
				lazyLoadBottom.append("\n\t\t\t\t\t\t}\n\t\t\t\t\t");
			}
	
	
			
			lazyLoadBottom.append("tools.appendString(\"</div>\");"); 		   
				lazyLoadBottom.append("\n\t\t\t}\n\t\t}\n\t");

			// ADPParamsToAvoid is published only for the duration of the parameter-page generation
			// and reset to empty afterwards, so later reads see no leftover names.
			if ( pyGenJava!=null )
			{
				tools.putParamValue("ADPParamsToAvoid", ADPParamsToAvoid);
				pega_uiengine_harness.pzGenerateGetParamPage( pyGenJava , getParamPageMethodName );
				tools.putParamValue("ADPParamsToAvoid","");
			}

		   
		}
		return lazyLoadBottom.toString();
		
	}


	/**
	 * Rule metadata; entries 2 and 4 are read by getRuleSetForUnqualifiedVersion.
	 */
	private final static String[] pzMetadataString = new String[]
	{
		"pzGetLazyLoadBottom",
		"RULE-UTILITY-FUNCTION HARNESS PZGETLAZYLOADBOTTOM--(STRING,STRING,CLIPBOARDPAGE,STRING) #20180713T133339.970 GMT",
		"08-01-01",
		"20180713T133339.970 GMT",
		"Pega-UIEngine",
		"Final"
	};

	public final String[] pzGetMetaData()
	{
		// Returns the same shared array instance on every call.
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion()
	{
		// Builds a new two-element array with the ruleset name first and its version label second.
		return new String[] {pzMetadataString[4], pzMetadataString[2]};
	}


}
