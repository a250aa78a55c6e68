/*
 * Writes Java source for a calculated-value control into the FirstUseAssembler stored as
 * pyFUAInstance on pyGenJava. That source renders a <P> element. Three support methods are
 * generated: tag attributes, control actions, and formatted value. Each one is opened with
 * focusOnSupport and createMethod, filled, closed to obtain its name, and left with restoreFocus.
 * The main code then calls them in order: attributes, actions, closing '>', value, then '</P>'.
 * With isVTableEnabled, format type, alignment and auto-append/prepend are read at runtime from
 * modePageData2, with design-time values from readOnlyModePage as fallbacks. Without it, these are
 * resolved now and inlined as literals.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

public class pzGenerateCalculatedValue_080501__7788909660373640757
  extends pega_uiengine_pzcontrol
  implements Function
{
	private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);

	public Object invoke(Object[] aArgs) throws Exception
	{
		// aArgs must supply seven values in parameter order; a null Boolean throws
		// NullPointerException on unboxing. The result is null because all output goes into the
		// assembler.
		pzGenerateCalculatedValue08_05_01((ClipboardPage)aArgs[0],(ClipboardPage)aArgs[1],(StringBuffer)aArgs[2],(String)aArgs[3],(Boolean)aArgs[4],(ClipboardPage)aArgs[5],(Boolean)aArgs[6]); 
		return null;
	}

	/*
	 * Generates the markup for a calculated value control
	 */
	public static final void pzGenerateCalculatedValue08_05_01(ClipboardPage cellPage,    ClipboardPage readOnlyModePage,    StringBuffer aDocument,    String styleFormat,    boolean bLocalize,    ClipboardPage pyGenJava,    boolean isVTableEnabled)
	{
	  PRThread thrHandle = ThreadContainer.get();
	  PublicAPI tools = thrHandle.getPublicAPI();
	  FirstUseAssembler fuaInsObject = null;
	  // pyGenJava is needed in practice: if it is null, fuaInsObject stays null and the first use
	  // of it below throws NullPointerException.
	  if(pyGenJava != null)
	  {
	    fuaInsObject = (FirstUseAssembler)pyGenJava.getObject("pyFUAInstance");
	  }
	  // A controlName parameter overrides the cell's pyFormat, and an empty value falls back to
	  // it. The result is then filtered for cross-site scripting, because it is later quoted into
	  // generated source.
	  String controlName = tools.getParamValue("controlName");
	  if (controlName.equals("")) {
	      controlName = cellPage.getString("pyFormat");
	  }
	  controlName = StringUtils.crossScriptingFilter(controlName);
	  String pyFormatType = readOnlyModePage.getStringIfPresent("pyFormatType");
	  ClipboardProperty behaviorProps = readOnlyModePage.getProperty("pyBehaviors");
	  // For example, no behaviors with format type "text" gives false, so no text includes are
	  // emitted outside VTable mode.
	  boolean willHaveTag = (behaviorProps.size() != 0) || ("number".equals(pyFormatType));
	  boolean showSmartInfo = false;
	  // The loop checks every behavior without stopping early; any pyAction equal to
	  // showSmartInfo, ignoring case, sets the flag.
	  for(Iterator behaviorPropIter = behaviorProps.iterator(); behaviorPropIter.hasNext();){
	    ClipboardProperty behaviorProp = (ClipboardProperty)behaviorPropIter.next();
	    if(behaviorProp.getPageValue().getString("pyAction").equalsIgnoreCase("showSmartInfo")){
	      showSmartInfo = true;
	    }
	  }
	  if(isVTableEnabled){
	    // The behavior check is fixed at generation time as a literal true or false, while the
	    // format type is looked up at runtime.
	    fuaInsObject.emitln("boolean isActionConfigured = "+ (behaviorProps.size() != 0) + ";");
	    fuaInsObject.emitln("String formatType = modePageData2.getStringIfPresent(\"pyFormatType\");");
	    fuaInsObject.emitln("if(formatType == null){");
	    // A design-time value is emitted quoted, for example formatType = "number";, and an absent
	    // one as a bare null.
	    fuaInsObject.emitln("formatType = " + ((pyFormatType != null) ? ("\"" + pyFormatType + "\"") : null)+";");
	    fuaInsObject.emitln("}");
	    fuaInsObject.emitln("boolean willHaveTag = isActionConfigured || \"number\".equals(formatType);");
	    fuaInsObject.emitln("if(willHaveTag){");
	    // pzGenerateInclude returns the name of a generated include method, and the appended "();"
	    // calls it.
	    fuaInsObject.addCode("\n		").append(pega_uiengine_harness.pzGenerateInclude("textIncludes","pzTextIncludes","NoInput","Rule-HTML-Fragment",true,"pzTextIncludes",pyGenJava)).append("();");
	    if(showSmartInfo){
	      fuaInsObject.addCode("\n		").append(pega_uiengine_harness.pzGenerateInclude("siIncludes","smartinfopopupinclude","NoInput","Rule-HTML-Fragment",true,null,pyGenJava)).append("();");
	    }
	    fuaInsObject.emitln("}");
	  }else if(willHaveTag){
	    fuaInsObject.addCode("\n		").append(pega_uiengine_harness.pzGenerateInclude("textIncludes","pzTextIncludes","NoInput","Rule-HTML-Fragment",true,"pzTextIncludes",pyGenJava)).append("();");
	    if(showSmartInfo)
	    fuaInsObject.addCode("\n		").append(pega_uiengine_harness.pzGenerateInclude("siIncludes","smartinfopopupinclude","NoInput","Rule-HTML-Fragment",true,null,pyGenJava)).append("();");
	  }
	  // From here until restoreFocus, addCode writes into the support section. method.put("")
	  // reserves the slot that insertMethodName fills, and close returns the name used to call the
	  // method.
	  fuaInsObject.focusOnSupport();
	  IGeneratedMethod method = fuaInsObject.createMethod("inclCalVal", true);
	  fuaInsObject.addCode("public void ");
	  method.insertMethodName(method.put(""));
	  fuaInsObject.addCode("(String controlName,String controlFormat, String styleClass) {");
	  fuaInsObject.addCode("tools.appendString(\"<P id=\\\"CV\\\" name=\\\"\");");
	  fuaInsObject.addCode("tools.appendString(tools.getActive().getEntryHandle());");
	  fuaInsObject.addCode("tools.appendString(\"\\\" \");");
	  fuaInsObject.addCode("tools.appendString(\"RHP_NAME=\\\"\");");
	  fuaInsObject.addCode("tools.appendString(controlName);");
	  fuaInsObject.addCode("tools.appendString(\" \\\" \");");
	  fuaInsObject.addCode("tools.appendString(\" data-ctl data-ctlformat=\\\"\");");
	  fuaInsObject.addCode("tools.appendString(controlFormat);");
	  fuaInsObject.addCode("tools.appendString(\"\\\" \");");
	  // Only outside VTable mode is styleClass wrapped in class='...' here. In VTable mode it is
	  // appended as is, and the runtime fallback supplies its own "class = " prefix.
	  if(!isVTableEnabled){
		fuaInsObject.addCode("\n		tools.appendString(\" class='\");");
	  }
	  fuaInsObject.addCode("\n		tools.appendString(styleClass);");
	  // For example, "Bold Red" appends " bold_red". A null, empty or "Standard" styleFormat adds
	  // nothing.
	  if(((styleFormat!= null) && !(styleFormat.equals(""))) && !styleFormat.equalsIgnoreCase("Standard")) {
          fuaInsObject.addCode(
              "\n		tools.appendString(\" " + styleFormat.toLowerCase().replace(' ', '_') + "\");");
      }
	  
	  if(!isVTableEnabled){
		fuaInsObject.addCode("\n		tools.appendString(\"' \");");
	  }
	  // When an AJAXTrackID parameter exists, the generated code registers value tracking for the
	  // active property on that tracker.
	  fuaInsObject.addCode("if(tools.getParamValue(\"AJAXTrackID\") != null){com.lanritec.belvarex.priv.runtime.IStreamChangeTracker changeTracker = pzAuto.getChangeTracker(tools.getParamValue(\"AJAXTrackID\"));");
	  fuaInsObject.addCode("	changeTracker.trackValueChanges(tools.getActive(),-1);}");
	  fuaInsObject.addCode("\n}\n");
	  
	  String methodName = method.close();
	  fuaInsObject.restoreFocus();
	  
	  String styleClass = "";
	  // Smart info replaces the alignment-based class entirely.
	  if(showSmartInfo){
	    styleClass = "smartInfo";
	    if(isVTableEnabled){
	      fuaInsObject.emitln("String styleClass = \"smartinfo\";");
	    }
	  }else{
	    String pyTextAlign = readOnlyModePage.getStringIfPresent("pyTextAlign");
	    if(isVTableEnabled){
	      fuaInsObject.emitln("String textAlign = modePageData2.getStringIfPresent(\"pyTextAlign\");");
	      fuaInsObject.emitln("if(textAlign == null){");
	      // Unlike the other fallbacks, a missing value falls back to the quoted string "Left"
	      // rather than null.
	      fuaInsObject.emitln("textAlign = " +  ((pyTextAlign != null) ? ("\"" + pyTextAlign + "\"") : "\"Left\"") + ";");
	      fuaInsObject.emitln("}");
	      // textStyle1 and formatType must already exist in the generated scope; formatType comes
	      // from the earlier VTable block.
	      fuaInsObject.emitln("String styleClass = tools.getControlUtilities().getClassForTextStyle(textStyle1, textAlign, false, formatType );");
	      fuaInsObject.emitln("if(styleClass == null){");
	      fuaInsObject.emitln("styleClass = \"class = \" + tools.getControlUtilities().getClassForTextAlign(textAlign);");
	      fuaInsObject.emitln("}");
	    }else{
	      // Outside VTable mode, the class is computed now and inlined as a literal in the call
	      // below.
	      styleClass = tools.getControlUtilities().getClassForTextAlign(pyTextAlign);
	    }
	  }
	  
	  if(isVTableEnabled){
	    // The format for "none" is the default; only a "text" format type replaces it at runtime.
	    fuaInsObject.emitln("String controlFormat = tools.getControlUtilities().getControlFormatForNone();");
	    fuaInsObject.emitln("if(\"text\".equals(formatType)){");
	    fuaInsObject.emitln("String autoAppend = modePageData2.getStringIfPresent(\"pyAutoAppend\");");
	    String autoAppend = readOnlyModePage.getStringIfPresent("pyAutoAppend");
	    String autoPrepend = readOnlyModePage.getStringIfPresent("pyAutoPrepend");
	    fuaInsObject.emitln("if(autoAppend == null){");
	    // Same fallback pattern: a quoted design-time value, or a bare null when absent.
	    fuaInsObject.emitln("autoAppend = " + ((autoAppend != null) ?("\"" + autoAppend + "\"") : null ) + ";");
	    fuaInsObject.emitln("}");
	    fuaInsObject.emitln("String autoPrepend = modePageData2.getStringIfPresent(\"pyAutoPrepend\");");
	    fuaInsObject.emitln("if(autoPrepend == null){");
	    fuaInsObject.emitln("autoPrepend = " +  ((autoPrepend != null) ? ("\"" + autoPrepend + "\"") : null) + ";");
	    fuaInsObject.emitln("}");
	    fuaInsObject.emitln("boolean bObfuscate = modePageData2.getBoolean(\"pyObfuscated\") ;");
	    fuaInsObject.emitln("controlFormat = tools.getControlUtilities().getControlFormatForText(autoAppend, autoPrepend, bObfuscate, localize, tools);");
	    fuaInsObject.emitln("}");
	    fuaInsObject.addCode("\n" + methodName + "(\"" + controlName + "\", controlFormat, styleClass);");
	  }else{
	    // pzGetControlsFormat runs at generation time, and its result is inlined as a string
	    // literal.
	    fuaInsObject.addCode("\n" + methodName + "(\"" + controlName + "\",\"" + pzGetControlsFormat(cellPage,readOnlyModePage,aDocument,bLocalize,pyGenJava) + "\",\"" + styleClass + "\");");
	  }
	  fuaInsObject.focusOnSupport();
	  method = fuaInsObject.createMethod("inclAction", true);
	  fuaInsObject.addCode("public void ");
	  method.insertMethodName(method.put(""));
	  fuaInsObject.addCode("() {");
	  // pzGenerateControlAction writes into the support method that is currently focused, so it
	  // must run between createMethod and close.
	  pzGenerateControlAction(cellPage,readOnlyModePage,bLocalize,pyGenJava);
	  fuaInsObject.addCode("\n}\n");
	  methodName = method.close();
	  fuaInsObject.restoreFocus();
	  
	  
	  fuaInsObject.addCode(methodName);
	  // The generated call emits the action attributes, then closes the opening tag.
	  fuaInsObject.addCode("();\ntools.appendString(\">\");");
	  
	  
	  fuaInsObject.focusOnSupport();
	  method = fuaInsObject.createMethod("inclFormattedVal", true);
	  fuaInsObject.addCode("public void ");
	  method.insertMethodName(method.put(""));
	  if(isVTableEnabled){
	    fuaInsObject.addCode("(ClipboardPage runTimeParamPage, boolean isSecuredProp, String activePropValue, boolean isDisplayTextWithParam, String displayTextParamName) {");
	  }else{
	    fuaInsObject.addCode("(boolean isSecuredProp, String activePropValue, boolean isDisplayTextWithParam, String displayTextParamName) {");
	  }
	  // A "constant" pyContent is switched to "nonConstant" only while pzGenerateFormat runs, and
	  // restored right after.
	  String contentType = readOnlyModePage.getString("pyContent");
	  if ("constant".equals(contentType)) {
		readOnlyModePage.getProperty("pyContent").setValue("nonConstant");
	  }
	  
	  // Caption content formats the caption value and other content formats the active value.
	  // Either way, the generated expression uses activePropValue instead when isSecuredProp is
	  // true.
	  if("caption".equalsIgnoreCase(contentType)){
	    pzGenerateFormat("(isSecuredProp ? activePropValue : pega_uiengine_pzcontrol.pzGetCaptionValue(\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\","+bLocalize+",(PegaStreamAPI)tools))",cellPage,readOnlyModePage,aDocument,bLocalize,pyGenJava,isVTableEnabled);
	  }else{
	    pzGenerateFormat("(isSecuredProp ? activePropValue : pega_uiengine_pzcontrol.pzGetActiveValue((PegaStreamAPI)tools,true))",cellPage,readOnlyModePage,aDocument,bLocalize,pyGenJava,isVTableEnabled);
	  }
	  
	  if ("constant".equals(contentType)) {
		  readOnlyModePage.getProperty("pyContent").setValue(contentType);
	  }
	  
	  fuaInsObject.addCode("\n}\n");
	  methodName = method.close();
	  fuaInsObject.restoreFocus();
	  
	  // At runtime, a non-null securedPropValue is written as is; otherwise the formatted-value
	  // method runs. The arguments it passes must exist in the generated scope.
	  fuaInsObject.addCode("\n	if(securedPropValue == null){");
	  fuaInsObject.addCode(methodName);
	  if(isVTableEnabled){
	    fuaInsObject.addCode("(runTimeParamPage, isSecuredProp, activePropValue, isDisplayTextWithParam, displayTextParamName);");
	  }else{
	    fuaInsObject.addCode("(isSecuredProp, activePropValue, isDisplayTextWithParam, displayTextParamName);");
	  }
	  fuaInsObject.addCode("\n	  } else  { ");
	  fuaInsObject.addCode("\n		 tools.appendString(securedPropValue);");
	  fuaInsObject.addCode("\n	 }");
	  fuaInsObject.addCode("\ntools.appendString(\"</P>\");");
	}

	/**
	 * Shared metadata; getRuleSetForUnqualifiedVersion reads its fifth and third entries.
	 */
	private static final String[] pzMetadataString = new String [] {

	    "pzGenerateCalculatedValue",
	    "RULE-UTILITY-FUNCTION PZCONTROL PZGENERATECALCULATEDVALUE--(CLIP25E448149E37EDE02190B4A70F76AB5B #20200401T160741.182 GMT",
	    "08-05-01",
	    "20200430T055402.145 GMT",

	    "Pega-UIEngine",
	        "Final"
	    };

	public final String[] pzGetMetaData()
	{
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion()
	{
		// Builds a new two-element array on each call, unlike pzGetMetaData, which returns the
		// shared array.
		return new String[] { pzMetadataString[4], pzMetadataString[2] };
	}

	}
