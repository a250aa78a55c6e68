/*
 * Writes JSP scriptlet markup that opens or closes a section in strHTML, chosen by pyElementType.
 * For "start" it emits beginSection with the stream name, HTML version, class and UI metadata. For
 * "end" it emits endGadget when the section has a parameter page class, and endSection when it
 * does not. When the parameter page holds non-empty controlMarkup, the close is wrapped in
 * scriptlets that set and then clear the post-value URL setting. A blank stream name makes the
 * call write nothing.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class  pzGenerateSectionDiv_080501_7856324739510757838 extends com.belvarex.generated.pega_uiengine_harness implements com.lanritec.belvarex.pub.runtime.Function
{

// Implementation of Function methods ------------------------------------------------------------------
private final static com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_uiengine_harness.class);


/**
 * Argument order: 0 the section page, 1 the HTML buffer, 2 the element type, 3 the generator page.
 */
public java.lang.Object invoke(java.lang.Object[] aArgs) throws Exception
{
pzGenerateSectionDiv08_05_01((com.lanritec.belvarex.pub.clipboard.ClipboardPage)aArgs[0],
(java.lang.StringBuffer)aArgs[1],
(java.lang.String)aArgs[2],
(com.lanritec.belvarex.pub.clipboard.ClipboardPage)aArgs[3]);
return null;

}

// Implementation of Update Generated Java method ------------------------------------------
public static final void pzGenerateSectionDiv08_05_01(final com.lanritec.belvarex.pub.clipboard.ClipboardPage sectionPage, final java.lang.StringBuffer strHTML, final java.lang.String pyElementType, final com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava) {
  final PRThread thrHandle = ThreadContainer.get();       
  final PublicAPI tools = thrHandle.getPublicAPI();

  final IAssemblyStreamSupport object = (IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");
  final String sectionName = sectionPage.getProperty("pyStreamName").getStringValue().trim();
  // Returns before anything is written, whatever the element type is.
  if(sectionName.equals("")) return;
  
  // The match ignores case; a null type, or any other value, writes nothing.
  if ("start".equalsIgnoreCase(pyElementType)) {
    final String uiMetaValue = ((PegaAPI)tools).getUIInspectorUtils().getSectionDataUIMeta(sectionPage);
    // The version goes into the markup as an unquoted integer literal.
    final int versionNumber = sectionPage.getProperty("pyHTMLVersion").toInteger();
    String objclass = sectionPage.getProperty("pxObjClass").getStringValue().trim();
    strHTML.append("<%  pzSection.beginSection(\""+sectionName+"\","+versionNumber+",\""+objclass+"\",\""+uiMetaValue+"\");%>");
    
  } else if ("end".equalsIgnoreCase(pyElementType)) {
    // add postValue div for Control markup elements
    boolean isControlMarkup = (tools.getParameterPage().getObject("controlMarkup")!=null
                   && !"".equals(((java.lang.StringBuffer)tools.getParameterPage().getObject("controlMarkup")).toString()));
    // controlMarkup must be a StringBuffer when present; it counts only if its text is non-empty.
    if(isControlMarkup) {
        strHTML.append("\n<%");
        strHTML.append("\nif (pzAuto.getUIComponentRuntime().isTemplatingUIEnabled()) {");
        strHTML.append("\ntools.putParamValue(\"setPostValueURL\", \"true\");");
        strHTML.append("\n} else {");
        // With templating off, emits a hidden div holding the encrypted ReloadCell URL for this
        // stream.
        strHTML.append("\ntools.appendString(\"<div style=\\\"display:none;\\\" data-postvalue-url=\\\"\" + StringUtils.escapeIntoJSONString(pega_rules_utilities.pzEncryptURLActionString(tools, \"Thread\", \"pyActivity=ReloadCell&StreamName="+sectionName+"\")) + \"\\\"></div>\");");
        strHTML.append("\n}");
        strHTML.append("\n%>");
    }

    // A section with a parameter page class is closed as a gadget
    final String sectionParamPageClass = sectionPage.getString("pzSectionParamPageClass").trim();
    boolean isAdvParamSection = false;
    // Any non-blank parameter page class closes the section as a gadget.
    if(!sectionParamPageClass.equals(""))
    	isAdvParamSection = true;
    
    if(isAdvParamSection)
    	strHTML.append("<% pzSection.endGadget(); %>");
    else
    	strHTML.append("<% pzSection.endSection(); %>");
    
    // Clears setPostValueURL after the close, so the "true" set earlier covers only this section's
    // end.
    if(isControlMarkup) {
        strHTML.append("\n<%");
        strHTML.append("\nif (pzAuto.getUIComponentRuntime().isTemplatingUIEnabled()) {");
        strHTML.append("\ntools.putParamValue(\"setPostValueURL\", \"\");");
        strHTML.append("\n}");
        strHTML.append("\n%>");
    }
  }

  return;
}


private static final String[] pzMetadataString = {
"pzGenerateSectionDiv" ,
 "RULE-UTILITY-FUNCTION HARNESS PZGENERATESECTIONDIV #20200130T140416.280 GMT" ,
 "08-05-01" ,
 "20200130T140416.280 GMT" ,
 "Pega-UIEngine" ,
 "Final"};

public final String[] pzGetMetaData() {
return(pzMetadataString); 
}


 public static String[]  getRuleSetForUnqualifiedVersion(){
 return new String[] {
		pzMetadataString[4],
		pzMetadataString[2]}; 
 } 



}
