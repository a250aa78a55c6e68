/*
 * Emits the outer wrapper markup that opens or closes a layout group, depending on whether
 * pyElementType is "start" or "end". It first chooses the outer container's style attribute from
 * containerType, JSR compliance and the HTML version on the top-level page. It returns without
 * output when a page four levels up carries a layout group template type. Otherwise it uses the
 * assembler from pyGenJava to generate a Java method that writes the markup, then appends a JSP
 * scriptlet calling that method to strHTML. A table with a row and cell is used normally; a div is
 * used when upgradeHeader is set.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class pzGenerateLayoutWrapperTable_080101__7682220696661635160 extends pega_uiengine_harness implements Function {

    private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);

    @Override
    public Object invoke(Object[] aArgs) throws Exception {
        // Ten arguments are expected in order; the three Booleans are unboxed, so null elements
        // throw.
        pzGenerateLayoutWrapperTable08_01_01((com.lanritec.belvarex.pub.clipboard.ClipboardPage)
            aArgs[0], (StringBuffer) aArgs[1], (String) aArgs[2], (Boolean) aArgs[3], (String)
            aArgs[4], (Boolean) aArgs[5], (Boolean) aArgs[6], (String) aArgs[7], (String)
            aArgs[8], (com.lanritec.belvarex.pub.clipboard.ClipboardPage) aArgs[9]);
        return null;
    }


public static final void pzGenerateLayoutWrapperTable08_01_01 (ClipboardPage sectionPage, StringBuffer strHTML,
    String sectionID, boolean upgradeHeader, String containerType, boolean bUseJSPSyntax, boolean bLoadDeferred, String prefix, String pyElementType, ClipboardPage pyGenJava)
{
	PRThread thrHandle = ThreadContainer.get();
	// tools supplies the parameter values read below while the markup is generated.
	PublicAPI tools = thrHandle.getPublicAPI();
		
		IAssemblyStreamSupport assembler=null;
		// pyGenJava is dereferenced without a check, so it must be non-null.
		assembler=(IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");
		IGeneratedMethod method = null;
		String methodName = null;
		
		boolean bJSRCompliance = sectionPage.getTopLevelPage().getProperty("pyJSRCompliant").toBoolean();
		int versionNumber = sectionPage.getTopLevelPage().getProperty("pyHTMLVersion").toInteger();
		//Styles for Layout Group outer container
		String STANDARD_OUTERCONTAINER_STYLE="tableBoxStyle";
		String SUBHEAD_OUTERCONTAINER_STYLE="groupBoxStyle";
		String SUBHEAD_A_OUTERCONTAINER_STYLE="a_groupBoxStyle";
		String SUBHEAD_B_OUTERCONTAINER_STYLE="b_groupBoxStyle";
		String SUBHEAD_C_OUTERCONTAINER_STYLE="c_groupBoxStyle";
		String SUBHEAD_D_OUTERCONTAINER_STYLE="d_groupBoxStyle";
		String SUBHEAD_BLANK_OUTERCONTAINER_STYLE="blank_groupBoxStyle";
		// Unlike the bare class names above, this value and NOHEADER's are complete attribute text
		// and are used as is rather than wrapped in class='...'.
		String NOHEAD_OUTERCONTAINER_STYLE="style='width:100%' class='noHeadTableBoxStyle'";
		String CUSTOM_OUTERCONTAINER_STYLE="customTableBoxStyle";
		String NOHEADER_OUTERCONTAINER_STYLE="style='width:100%'";
		// JSR compliance maps every standard and subheader style to one class, and drops the class
		// from NOHEAD; CUSTOM and NOHEADER are unchanged.
		if(bJSRCompliance)
		{
			STANDARD_OUTERCONTAINER_STYLE="wpsPortletBack";
			SUBHEAD_OUTERCONTAINER_STYLE="wpsPortletBack";
			SUBHEAD_A_OUTERCONTAINER_STYLE="wpsPortletBack";
			SUBHEAD_B_OUTERCONTAINER_STYLE="wpsPortletBack";
			SUBHEAD_C_OUTERCONTAINER_STYLE="wpsPortletBack";
			SUBHEAD_D_OUTERCONTAINER_STYLE="wpsPortletBack";
			SUBHEAD_BLANK_OUTERCONTAINER_STYLE="wpsPortletBack";
			NOHEAD_OUTERCONTAINER_STYLE="style='width:100%'";
		}
		// This default holds when the HTML version is not 1 or containerType matches none of the
		// names.
		String outerContainerStyle = NOHEAD_OUTERCONTAINER_STYLE;					
		
		//take care of the case when the parent of the layout is another layout group
		boolean isDirectChildLayoutGroup = false;
		
		//walk up three levels to reach the parent layout page
		ClipboardPage cpParentLayoutPg = sectionPage.getParentPage();
		// getParentPage() plus up to three loop steps ends four levels above sectionPage; if the
		// chain runs out first the value is null and the check below is skipped.
		int i=3;
		while (cpParentLayoutPg != null && i > 0) {
			cpParentLayoutPg = cpParentLayoutPg.getParentPage();
			i--;
			
		}
		
		if(cpParentLayoutPg != null ) {
			ClipboardProperty pyLayoutGroupTemplateType = cpParentLayoutPg.getIfPresent("pyLayoutGroupTemplateType");
			// A present, non-empty template type causes an early return, leaving strHTML untouched
			// and emitting no method.
			if(pyLayoutGroupTemplateType != null && !"".equals(pyLayoutGroupTemplateType.getStringValue())){
				isDirectChildLayoutGroup = true;
			}
		}
		
		//return on finding a layout group as parent
		if(isDirectChildLayoutGroup)
			return;
		
		// containerType must be non-null here; for example "subheader_a" gives
		// class='a_groupBoxStyle', or class='wpsPortletBack' under JSR compliance.
		if(versionNumber==1)
		{
			if(containerType.equalsIgnoreCase("STANDARD"))
				outerContainerStyle = "class='"+STANDARD_OUTERCONTAINER_STYLE+"'";
			else if(containerType.equalsIgnoreCase("SUBHEADER"))
				outerContainerStyle = "class='"+SUBHEAD_OUTERCONTAINER_STYLE+"'";
			else if(containerType.equalsIgnoreCase("SUBHEADER_A"))
				outerContainerStyle = "class='"+SUBHEAD_A_OUTERCONTAINER_STYLE+"'";
			else if(containerType.equalsIgnoreCase("SUBHEADER_B"))
				outerContainerStyle = "class='"+SUBHEAD_B_OUTERCONTAINER_STYLE+"'";
			else if(containerType.equalsIgnoreCase("SUBHEADER_C"))
				outerContainerStyle = "class='"+SUBHEAD_C_OUTERCONTAINER_STYLE+"'";
			else if(containerType.equalsIgnoreCase("SUBHEADER_D"))
				outerContainerStyle = "class='"+SUBHEAD_D_OUTERCONTAINER_STYLE+"'";
			else if(containerType.equalsIgnoreCase("SUBHEADER_BLANK"))
				outerContainerStyle = "class='"+SUBHEAD_BLANK_OUTERCONTAINER_STYLE+"'";
			else if(containerType.equalsIgnoreCase("NONE"))
				outerContainerStyle = NOHEAD_OUTERCONTAINER_STYLE;
			else if(containerType.equalsIgnoreCase("CUSTOM"))
				outerContainerStyle = "class='"+CUSTOM_OUTERCONTAINER_STYLE+"'";
			else if(containerType.equalsIgnoreCase("NOHEADER"))
				outerContainerStyle = NOHEADER_OUTERCONTAINER_STYLE;
		}
			
		// The comparison is case-insensitive; any value other than start or end, including null,
		// emits nothing.
		if("start".equalsIgnoreCase(pyElementType))
		{

			 String tourID = "";
			 String sInspectorLayoutData = ""; 
			 String floatClass = "";
			 // Outside JSP syntax these fragments stay empty strings and add nothing to the tag.
			 if(bUseJSPSyntax)
			 {
				sInspectorLayoutData = tools.getParamValue("sInspectorLayoutData");
				tourID = tools.getParamValue("tourID");
				floatClass += tools.getParamValue("floatClass");
			 }
	
			 methodName = "LayoutWrapperTableStart";
			 // The generated method is written as "public void <name>() {" and finished by
			 // method.close(), whose returned name is what the scriptlet calls.
			 method = assembler.createMethod(methodName, true);
			 assembler.emit("public void ");
			 method.insertMethodName(method.put(""));
			 assembler.emitln("() {");						
				
				if(!upgradeHeader){
					// The opening tag is left without its closing '>' so PARAM_NAME and INDEX
					// attributes can follow; '>' is emitted once after them.
					assembler.emitASraw("\"<table role='presentation' "+sInspectorLayoutData+tourID+outerContainerStyle+" cellspacing='0' cellpadding='0' id='EXPAND-OUTERFRAME' \"");
				} else {
					// pyFloatLayout is read without a null check; for example Left plus auto width
					// gives floatClass " float-left set-width-auto".
					if (sectionPage.getProperty("pyFloatLayout").getStringValue().equalsIgnoreCase("Left")) {
						floatClass += " float-left";
					}
					if(sectionPage.getProperty("pyFloatLayout").getStringValue().equalsIgnoreCase("Right")) {
						floatClass += " float-right";
					}
					ClipboardProperty autoWidth = sectionPage.getProperty("pyLayoutAutoWidth");
					if(autoWidth != null && autoWidth.toBoolean()) {
						floatClass += " set-width-auto";
					}
					ClipboardProperty clearFloatedLayouts = sectionPage.getProperty("pyClearFloatedLayouts");
					if(clearFloatedLayouts != null && clearFloatedLayouts.toBoolean()) {
						floatClass += " clear-floated-layouts";
					}
					assembler.emitASraw("\"<div "+sInspectorLayoutData+tourID+" class='layout layout-outline layout-outline" + prefix + floatClass + "' id='EXPAND-OUTERFRAME' \"");
				}
			
			
			// The generated declaration and every generated use below test the same parameter, so
			// gridLayoutMethodName is always declared when it is referenced.
			if("true".equals(tools.getParamValue("appendGridLayoutMethodName"))){
				assembler.emitln("String gridLayoutMethodName = tools.getParamValue(\"gridLayoutMethodName\");");
			}
			
			// With deferred loading, PARAM_NAME is written only in JSP mode; otherwise no
			// parameter attribute is emitted.
			if(bLoadDeferred){
				if(bUseJSPSyntax){
				  	assembler.emitASconst("PARAM_NAME=\'");
				  	// emit writes raw Java into the generated body, while emitASconst writes fixed
				  	// markup text.
				  	assembler.emit("tools.appendString(tools.getSaveValue(\"expandParam\"));");
				  	if("true".equals(tools.getParamValue("appendGridLayoutMethodName"))){
				  		assembler.emitln("if(!gridLayoutMethodName.equals(\"\")){");
						assembler.emitASconst("~");
						assembler.emitAS("gridLayoutMethodName");
						assembler.emitln("}");
				  	}
				  	assembler.emitASconst("'");
				  	// The generated code adds INDEX only when the expandRL parameter is "true" at
				  	// run time.
				  	assembler.emit("if(tools.getParamValue(\"expandRL\").equals(\"true\")) {");
						assembler.emitASconst("INDEX=\'");
						assembler.emit("tools.appendParamCSF(\"index\");");
						assembler.emitASconst("'");
					assembler.emitln("}");
				}
			}else{
				// sectionID is fixed at generation time; for example "S1" makes the generated code
				// start from "EXPANDEDS1".
				assembler.emitln("String expandParameter = \"EXPANDED"+sectionID+"\";");
				if(!"true".equals(tools.getParamValue("appendGridLayoutMethodName"))){
					assembler.emitln("if(\"true\".equals(tools.getParamValue(\"expandRL\"))) {");
					// The runtime index suffix is added only when the grid method name is not
					// appended, and it passes through StringUtils.crossScriptingFilter.
					assembler.emitln("expandParameter += StringUtils.crossScriptingFilter(tools.getParamValue(\"index\"));");
					assembler.emitln("}");
				}
				assembler.emitASconst("PARAM_NAME=\"");
				assembler.emitAS("expandParameter");
				if("true".equals(tools.getParamValue("appendGridLayoutMethodName"))){
				assembler.emitln("if(!gridLayoutMethodName.equals(\"\")){");
				assembler.emitASconst("~");
				assembler.emitAS("gridLayoutMethodName");
				assembler.emitln("}");
				}
				// The index parameter is checked now, but its value is read again by the generated
				// code at run time.
				if(!tools.getParamValue("index").equals(""))
					assembler.emitASraw("tools.getParamValueCSF(\"index\")");
				assembler.emitASconst("\"");
			}
			// The same '>' closes the tag in both branches; the table form then opens a row and
			// cell so the group content lands inside it.
			assembler.emitASconst(">");
			if(!upgradeHeader){
				assembler.emitASconst("<tr>");
					assembler.emitASconst("<td>");
			}
			assembler.emitln("}");	
				methodName = method.close();
				// strHTML receives "<% name(); %>", using the name returned by close().
				strHTML.append("<% ");
				strHTML.append(methodName);
				strHTML.append("(); %>");
		}
		//end
		else if("end".equalsIgnoreCase(pyElementType))
		{
			// Start and end must be called with the same upgradeHeader value, or the closing tags
			// will not match the opening ones.
			methodName = "LayoutWrapperTableEnd";
			method = assembler.createMethod(methodName, true);
			assembler.emit("public void ");
			method.insertMethodName(method.put(""));
			assembler.emitln("() {");
			if(!upgradeHeader){
					assembler.emitASconst("</td>");
				assembler.emitASconst("</tr>");
				assembler.emitASconst("</table>");
			} else {
				assembler.emitASconst("</div>");
			}
			assembler.emitln("}");
			methodName =  method.close();
			strHTML.append("<% ");
			strHTML.append(methodName);
			strHTML.append("(); %>");
		}
		
		
		
		
		
}
	private static final String[] pzMetadataString = {
					"pzGenerateLayoutWrapperTable",
					"RULE-UTILITY-FUNCTION HARNESS PZGENERATELAYOUTWRAPPERTABLE #20180713T133339.811 GMT",
					"08-01-01",
					"20180713T133339.811 GMT",
					"Pega-UIEngine",
					"Final"
};


	@Override
	public final String[] pzGetMetaData() { return pzMetadataString; }
	/**
	 * Returns the same pair as the other functions in this package: metadata entries 4 and 2, in
	 * that order.
	 */
	public static String[] getRuleSetForUnqualifiedVersion() {
		return new String[] {pzMetadataString[4],pzMetadataString[2]};
	}
}
