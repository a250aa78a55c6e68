/*
 * Appends a JSP scriptlet to the harness HTML that writes an HTML5 doctype and sets the
 * inStandardsMode parameter. This happens only when pyJavaGenerateAPIVersion is "04-02". In
 * "standards" mode the doctype is written when the browser supports it. In "auto" mode it is also
 * required that the application page sets pyUseWebstandardsUI to true and the thread is not named
 * Developer. Other doc modes append nothing. When pyMeta is "other" and pyMetaOther is "IE=EDGE",
 * an else-if also writes the doctype in compatibility mode.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;

public class pzAddHTMLHeader_080101_1284935602777043820 extends pega_uiengine_harness implements Function {

	private static final LogHelper oLog = new LogHelper( pega_uiengine_harness.class );

	/**
	 * Adapter for the Function interface: p[0] is the harness page and p[1] the HTML buffer, and
	 * the result is always null.
	 */
	public Object invoke(Object[] p) throws Exception{
		pzAddHTMLHeader08_01_01((ClipboardPage)p[0],(StringBuffer)p[1]);
		return null;
	}
public static final void pzAddHTMLHeader08_01_01(ClipboardPage harnessPage,StringBuffer harnessGenHTML){
	PRThread thisThread = ThreadContainer.get();
	if (thisThread!=null)
		thisThread.getPublicAPI();
	boolean bUseJSPSyntax=harnessPage.getString("pyJavaGenerateAPIVersion").equals("04-02");
	String pyMeta=harnessPage.getString("pyMeta");
	String metaOther=harnessPage.getString("pyMetaOther");
	String docMode=harnessPage.getString("pyDocMode");
	// The comparisons are case-insensitive, so "Standards" and "AUTO" also match.
	if  (docMode.equalsIgnoreCase("standards")){
		if  (bUseJSPSyntax){
			harnessGenHTML.append("\n<% if(pega_uiengine_harness.pzDoctypeSupportedForBrowser(tools)) {");
			harnessGenHTML.append("\ntools.appendString(\"<!DOCTYPE html>\");");
			harnessGenHTML.append("\ntools.putParamValue(\"inStandardsMode\", true);");
			harnessGenHTML.append("\n}");
			if  (pyMeta.equalsIgnoreCase("other") && metaOther.equalsIgnoreCase("IE=EDGE")){
				// This is appended right after the closing brace of the first if, so it becomes an
				// else-if of the supported-browser check.
				harnessGenHTML.append("\n else if(pega_uiengine_harness.pzInCompatMode(tools)) {");
				harnessGenHTML.append("\ntools.appendString(\"<!DOCTYPE html>\");");
				harnessGenHTML.append("\ntools.putParamValue(\"inStandardsMode\", true);");
				harnessGenHTML.append("\n}");
			}
			harnessGenHTML.append("\n%>");
		}
	}
	else if  (docMode.equalsIgnoreCase("auto")){
		if  (bUseJSPSyntax){
			harnessGenHTML.append("\n<%\n");
			// In the generated code the developer check uses the thread name, so Developer threads
			// never get the doctype in auto mode.
			harnessGenHTML.append("\n\t boolean bDeveloperThread  =tools.findPage(\"pxThread\").getString(\"pxThreadName\").equalsIgnoreCase(\"Developer\");");
			harnessGenHTML.append("\n	 ClipboardPage appPage = tools.findPage(\"Application\",true);");
			harnessGenHTML.append("\n\t if(appPage!=null){\n");
			// The presence check comes before equalsIgnoreCase because getStringIfPresent may
			// return null.
			harnessGenHTML.append("\n	 if(appPage.getStringIfPresent(\"pyUseWebstandardsUI\")!=null){\n");
			harnessGenHTML.append("\n\t if(appPage.getStringIfPresent(\"pyUseWebstandardsUI\").equalsIgnoreCase(\"true\") && !bDeveloperThread){\n");
			harnessGenHTML.append("\t\t if(pega_uiengine_harness.pzDoctypeSupportedForBrowser(tools)) {");
			harnessGenHTML.append("\n\t\t\t tools.appendString(\"<!DOCTYPE html>\");");
			harnessGenHTML.append("\n\t\t\ttools.putParamValue(\"inStandardsMode\", true);");
			harnessGenHTML.append("\n\t\t}");
			if  (pyMeta.equalsIgnoreCase("other") && metaOther.equalsIgnoreCase("IE=EDGE")){
				harnessGenHTML.append("else if(pega_uiengine_harness.pzInCompatMode(tools)) {");
				harnessGenHTML.append("\n\t\t\t tools.appendString(\"<!DOCTYPE html>\");");
				harnessGenHTML.append("\n\t\t\ttools.putParamValue(\"inStandardsMode\", true);");
				harnessGenHTML.append("\n\t\t}");
			}
			// Closes the appPage, presence and setting checks in the generated code, then ends the
			// scriptlet.
			harnessGenHTML.append("\n	}\n}\n}%>");
		}
	}
}
private static final String[] pzMetadataString={"pzAddHTMLHeader","RULE-UTILITY-FUNCTION HARNESS PZADDHTMLHEADER #20180713T133338.084 GMT","08-01-01","20180713T133338.084 GMT","Pega-UIEngine","Final"  };
public final String[] pzGetMetaData(){
	return pzMetadataString;
}
public static String[] getRuleSetForUnqualifiedVersion(){
	return new String[] { pzMetadataString[4],pzMetadataString[2] };
}
}
