/*
 * Generates support source that copies the settings for opening a URL in a window onto the page
 * named by pageName, mostly through the inherited pzAddReferenceValue. The steps run in order:
 * window options, URL source, data transform name and parameters, activity name, query string
 * entries, and an optional primary page entry. The query string counter i is shared between the
 * last two steps, so the primary page entry goes into the slot after the last entry kept.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Iterator;


public class pzProcessOpenUrlInWindow_080201__3066277362633647413 extends pega_uiengine_navigationfua implements Function{
private static final LogHelper oLog = new LogHelper(pega_uiengine_navigationfua.class);

@Override
public Object invoke(Object[] aArgs)
  throws Exception
{
  // Takes four positional arguments, the fourth being the PublicAPI, and always returns null.
  pzProcessOpenUrlInWindow08_02_01((ClipboardPage)aArgs[0], (FirstUseAssembler)aArgs[1], (String)aArgs[2], (PublicAPI)aArgs[3]);
  return null;
}

public static final void pzProcessOpenUrlInWindow08_02_01(final ClipboardPage nodePage, FirstUseAssembler fua, String pageName, PublicAPI tools)
{

StringMap instanceKeys = new HashStringMap();
instanceKeys.putString("pxObjClass", "Rule-Utility-Function");
instanceKeys.putString("pyLibraryName", "NavigationFUA");
// Records this function's own rule keys with the assembler before any code is generated.
instanceKeys.putString("pyFunctionName", "pzProcessOpenUrlInWindow--(Clipb122b8d6918be9a60c51ede8c86a47243");

fua.noteInstanceUsed(instanceKeys); 

pzAddReferenceValue(pageName, "pyWindowName", nodePage.getString("pyWindowName"), fua, false);
pzAddReferenceValue(pageName, "pyOptions", nodePage.getString("pyOptions"), fua, false);

pzAddReferenceValue(pageName, "pyReplace", nodePage.getString("pyReplace"), fua, false);

 // determine if an alternate URL base is used
boolean useAlternateUrlBase = "true".equals(nodePage.getProperty("pyUseAlternateUrlBase").getStringValue());

pzAddReferenceValue(pageName, "pyUseAlternateUrlBase", nodePage.getString("pyUseAlternateUrlBase"), fua, false);
pzAddReferenceValue(pageName, "pyNoEncodingUrl", nodePage.getString("pyNoEncodingUrl"), fua, false);

// Without an alternate base, the emitted code reads the request URI from the runtime pxThread page
// rather than using a value fixed now.
if(!useAlternateUrlBase) {
	fua.addToSupport(pageName + ".putString( \"pyUrl\",tools.findPage(\"pxThread\").getString(\"pxReqURI\"));");
}
else {
	String url = nodePage.getString("pyUrlBase");
	//If there is primary page name included in URL Base, remove it
	url = url.replaceAll("(?i)PRIMARY.","."); 
	// The case-insensitive pattern turns "primary.pxURL" into ".pxURL". Its dot matches any
	// character, so "PRIMARY" followed by any single character is replaced.
	pzAddReferenceValue(pageName, "pyUrl", url, fua, false);
}

String sDataTransform = "";
// The transform name is read only when the property exists, and its parameters are copied only
// when that name is non-empty.
ClipboardProperty pgDataTransform = nodePage.getProperty("pyPreDataTransform");
if (pgDataTransform!=null) {
    sDataTransform = pgDataTransform.getPageValue().getString("pyName");
	
	//If data transform name is in quotes, remove them
	if(!sDataTransform.equals("")){
		// Strips one pair of surrounding quotes, so "\"MyDT\"" becomes MyDT; a name quoted on one
		// side only is left unchanged.
		sDataTransform = sDataTransform.replaceAll("^\"(.*)\"$", "$1");
		fua.addToSupport(pageName + ".getProperty(\".pyPreDataTransform\").getPageValue().putString(\"pyName\",\"" + sDataTransform +"\");\n");
		ClipboardProperty dtParams = nodePage.getProperty(".pyPreDataTransform.pyDataTransformParams");
		Iterator dtIter = dtParams.iterator();
		ClipboardProperty dtParam = null;
		int j=0;
		String paramName = null;

		// j counts every parameter, skipped ones included, so each emitted index matches that
		// parameter's position in the source list.
		while (dtIter.hasNext()) {
			j++;
			dtParam = (ClipboardProperty) dtIter.next();
			paramName = dtParam.getStringValue("pyName");
			// Parameters with an empty name produce no emitted code, but their slot number is
			// still used up.
			if (!("".equals(paramName))) {
				pzAddReferenceValue(pageName + ".getProperty(\".pyPreDataTransform.pyDataTransformParams\").getPageValue(" + j + ")", "pyValue", dtParam.getStringValue("pyValue"), fua, false);
				pzAddReferenceValue(pageName + ".getProperty(\".pyPreDataTransform.pyDataTransformParams\").getPageValue(" + j + ")", "pyName", dtParam.getStringValue("pyName"), fua, false);
			}
		}
	}
}

//Activity Name
String activityString = nodePage.getString("pyActivity");

// An empty activity name emits nothing.
if (!"".equals(activityString)) {
    //If we have not provided additional class qualifiers for activity, the current class is used for activities.
    if (activityString.indexOf(".") == -1) {
        //concatenation happens at runtime
        fua.addToSupport(pageName + " .putString( \"pyActivity\", tools.getProperty(\".pxObjClass\").getStringValue() + " + "\"" + "." + activityString + "\");\n ");
    }
    else {
        // A name containing a dot is used as written. A bare name such as "Refresh" gets the
        // runtime class prefixed at 284, as in "<class>.Refresh".
        fua.addToSupport(pageName + " .putString( \"pyActivity\","+ "\"" + activityString + "\");\n ");
    }
}

ClipboardProperty queryString = nodePage.getProperty("pyQueryString");
Iterator iter = queryString.iterator();
ClipboardProperty query = null;
int i = 0;
String pyName = null;
String pyValue = null;

while(iter.hasNext()){
    query = (ClipboardProperty)iter.next();
    pyName =  query.getStringValue("pyName");
    pyValue = query.getStringValue("pyValue");

	// i grows only for entries whose name and value are both non-empty. With two such entries,
	// they go to slots 1 and 2 even if empty entries come between them.
	if (!"".equals(pyName) && !"".equals(pyValue)) {
	    i++;
        pzAddReferenceValue(pageName + ".getProperty(\"pyQueryString\").getPageValue(" + i + ")", "pyValue", query.getStringValue("pyValue"), fua, false);
        pzAddReferenceValue(pageName + ".getProperty(\"pyQueryString\").getPageValue(" + i + ")", "pyName", query.getStringValue("pyName"), fua, false);
	}
}

boolean bUsePrimaryPage = "true".equalsIgnoreCase(nodePage.getProperty("pyUsePrimaryPage").getStringValue());

// Takes the next free slot; after two entries kept, the primary page entry goes into slot 3.
if (bUsePrimaryPage) {
	i++;
	
	// check if primary page name is passed into the launcher, then use that instead of the step page
	fua.addToSupport("String strPrimaryPageName = tools.getParamValue(\"pzPrimaryPageName\");\n");
	// The emitted code decides at runtime whether to use a passed pzPrimaryPageName or the
	// reference of the step page.
	fua.addToSupport("if(strPrimaryPageName !=null && !\"\".equals(strPrimaryPageName) ) {\n");
	
    fua.addToSupport(pageName + ".getProperty(\"pyQueryString\").getPageValue(" + i + ").putString(\"pyValue\",strPrimaryPageName);\n");
    fua.addToSupport(pageName + ".getProperty(\"pyQueryString\").getPageValue(" + i + ").putString(\"pyName\",\"pzPrimaryPageName\");\n");
	
	fua.addToSupport("} else {\n");
	
    fua.addToSupport(pageName + ".getProperty(\"pyQueryString\").getPageValue(" + i + ").putString(\"pyValue\", tools.getStepPage().getReference() );\n");
    fua.addToSupport(pageName + ".getProperty(\"pyQueryString\").getPageValue(" + i + ").putString(\"pyName\",\"pzPrimaryPageName\");\n");
	
	fua.addToSupport("}\n");
}

return ;
}

/**
 * pzGetMetaData returns this array itself, and getRuleSetForUnqualifiedVersion reads entries 4 and
 * 2.
 */
private static final String[] pzMetadataString = {
  "pzProcessOpenUrlInWindow", 
  "RULE-UTILITY-FUNCTION NAVIGATIONFUA PZPROCESSOPENURLINWINDOW--(CLIPB122B8D6918BE9A60C51EDE8C86A47243 #20181120T072650.970 GMT", 
  "08-02-01", 
  "20181120T072650.970 GMT", 
  "Pega-UIEngine", 
  "Final"
};

@Override
public final String[] pzGetMetaData(){ return pzMetadataString; }

/**
 * Builds a new two-element array on each call, holding entry 4 first and then entry 2.
 */
public static String[] getRuleSetForUnqualifiedVersion(){
  return new String[] { pzMetadataString[4], pzMetadataString[2] };
}

}
