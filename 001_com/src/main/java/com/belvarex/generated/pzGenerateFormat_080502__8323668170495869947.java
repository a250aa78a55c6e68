/*
 * Turns a control's format settings into Java source text that, when run, formats a cell's value
 * and writes it out. The Function entry point unpacks an argument array and calls the static
 * generator. The generator reads the format type, content source, highlight, masking flag and
 * per-type options from the mode page. It writes statements through the first-use assembler stored
 * as pyFUAInstance on the pyGenJava page, and emits nothing when no assembler is found. With
 * isVTableEnabled, emitted code re-reads the settings from the runtime modes page and falls back
 * to today's values; otherwise one formatter call per format type is emitted directly. Private
 * helpers link library calls such as isLiteral lazily through method-handle call sites, each
 * cached in its own Linkage slot.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Implements Function so the runtime can reach this generator through invoke with a positional
 * argument array; the real work is the static method below, which callers may also call directly.
 */
public class pzGenerateFormat_080502__8323668170495869947 extends com.belvarex.generated.pega_uiengine_pzcontrol implements Function{
private static final LogHelper oLog=new LogHelper(pega_uiengine_pzcontrol.class); public pzGenerateFormat_080502__8323668170495869947() { }
@Override
public Object invoke(final Object[] aArgs) throws Exception{
// Arguments must come in this order: value, cell page, mode page, document buffer, localize flag,
// pyGenJava page, vtable flag. The two Boolean entries are unboxed here, so a null in either
// throws NullPointerException. The generator returns void, so invoke always returns null.
pzGenerateFormat08_05_02((java.lang.String)aArgs[0],(ClipboardPage)aArgs[1],(ClipboardPage)aArgs[2],(java.lang.StringBuffer)aArgs[3],(java.lang.Boolean)aArgs[4],(ClipboardPage)aArgs[5],(java.lang.Boolean)aArgs[6]);
return null;
}
/**
 *
 * This method generates the java code for the corresponding control and format.
 */
public static final void pzGenerateFormat08_05_02 (java.lang.String value,ClipboardPage cellPage,ClipboardPage modePage,final java.lang.StringBuffer aDocument,final boolean bLocalize,ClipboardPage pyGenJava,final boolean isVTableEnabled	) {
// Settings are read once, at generation time; in vtable mode the format type, content source and
// highlight only become fallbacks that the emitted code uses when the runtime modes page lacks the
// same property.
String formatType = modePage.getStringIfPresent("pyFormatType");
String showValueAs = modePage.getStringIfPresent("pyShowValueAs");
ClipboardPage viewPage=cellPage.getTopLevelPage();
String propRef = viewPage.getString("pxInsName");
String ctrlContent = modePage.getStringIfPresent("pyContent");
String highlight = modePage.getStringIfPresent("pyHighlight");
PRThread thrHandle = (PRThread)ThreadContainer.get();
PublicAPI tools = thrHandle.getPublicAPI();
FirstUseAssembler fuaInsObject = null;
   // If pyGenJava is null, or its pyFUAInstance object is null, the whole block below is skipped
   // and no code is emitted at all.
   if(pyGenJava != null) fuaInsObject = (FirstUseAssembler)pyGenJava.getObject("pyFUAInstance");
   if(fuaInsObject != null){


// In vtable mode the emitted code reads modes entry 2 and runtimeParamsPage from runTimeParamPage.
// It also refers to tools, pzAuto, isSecuredProp, activePropValue, isDisplayTextWithParam and
// displayTextParamName without declaring them, so the surrounding emitted code must define those
// names.
if (isVTableEnabled){
fuaInsObject.emitln ( "ClipboardPage modePage2 = runTimeParamPage.getProperty(\"pyModes\").getPageValue(2);");
fuaInsObject.emitln ( "ClipboardPage paramPage = runTimeParamPage.getPage(\"runTimeParamsPage\");");
fuaInsObject.emitln("String ctrlContent = modePage2.getStringIfPresent(\"pyContent\");");
fuaInsObject.emitln("if(ctrlContent == null){");
// The generation-time value is baked in as a literal fallback: ctrlContent fieldvalue emits
// ctrlContent = "fieldvalue"; while a null value concatenates to the bare word null and emits
// ctrlContent = null;.
fuaInsObject.emitln("ctrlContent = "+((ctrlContent!=null)? ("\""+ctrlContent +"\""):null)+";");
fuaInsObject.emitln("}");
fuaInsObject.emitln("boolean bLocalize = paramPage.getBoolean(\"bLocalize\");");
fuaInsObject.emitln("String valueForGenerateFormat = \"\";");
// Emitted selection by content source: constant drops a leading and a trailing double quote from a
// non-empty pyConstant; fieldvalue resolves pyFieldValueRef with parameters appended and registers
// it as a localized caption; caption reads the associated caption; anything else takes the active
// property value, which the secured-property and display-text-parameter flags can then replace.
fuaInsObject.emitln("if(\"constant\".equals(ctrlContent)){");
fuaInsObject.emitln("String ctrlConstant = modePage2.getStringIfPresent(\"pyConstant\");");
fuaInsObject.emitln("if (ctrlConstant != null && !ctrlConstant.equals(\"\")) {");
fuaInsObject.emitln("if (ctrlConstant.charAt(0) == '\"')");
fuaInsObject.emitln("ctrlConstant = ctrlConstant.substring(1);");
fuaInsObject.emitln("if (ctrlConstant.charAt(ctrlConstant.length() - 1) == '\"')");
fuaInsObject.emitln("ctrlConstant = ctrlConstant.substring(0, ctrlConstant.length() - 1);");
fuaInsObject.emitln("ctrlConstant = ctrlConstant.replaceAll(\"\\\"\", \"\\\\\\\"\");");
fuaInsObject.emitln("}");
fuaInsObject.emitln("valueForGenerateFormat = ctrlConstant;");
fuaInsObject.emitln("} else if (\"fieldvalue\".equals(ctrlContent)) {");
fuaInsObject.emitln ( "String pyFieldValueRef = modePage2.getStringIfPresent(\"pyFieldValueRef\"); ");
fuaInsObject.emitln("valueForGenerateFormat = tools.getControlUtilities().getParametersAppendedFieldValue(runTimeParamPage, pyFieldValueRef , \"pyFieldValueRef\", \".pyCaption\", tools, bLocalize);");
fuaInsObject.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addLocalizedValue(valueForGenerateFormat, \".pyCaption\");");
fuaInsObject.emitln("} else {");
fuaInsObject.emitln("if(\"caption\".equals(ctrlContent)){");
fuaInsObject.emitln("valueForGenerateFormat = pega_uiengine_pzcontrol.pzGetCaptionValue(\"associated\", \"null\",\"null\", \"\", \"\", \"\", \"null\", \"null\", true,(PegaStreamAPI) tools);");
fuaInsObject.emitln("} else {");
fuaInsObject.emitln("valueForGenerateFormat = pega_uiengine_pzcontrol.pzGetActiveValue((PegaStreamAPI)tools,true);");
fuaInsObject.emitln("if(isSecuredProp){");
fuaInsObject.emitln("valueForGenerateFormat = activePropValue;");
fuaInsObject.emitln("}");
fuaInsObject.emitln("if(isDisplayTextWithParam){");
fuaInsObject.emitln("valueForGenerateFormat = tools.getParamValue(displayTextParamName);");
fuaInsObject.emitln("valueForGenerateFormat = tools.getLocalizedTextForString(\"pyCaption\", valueForGenerateFormat);");
fuaInsObject.emitln("}");
fuaInsObject.emitln("}");
fuaInsObject.emitln("}");
// Format type and highlight use the same pattern as the content source: the runtime page wins, and
// the generation-time value is baked in as the fallback.
fuaInsObject.emitln("String formatType = modePage2.getStringIfPresent(\"pyFormatType\");");
fuaInsObject.emitln("if(formatType == null){");
fuaInsObject.emitln("formatType = "+((formatType!=null)? ("\""+formatType +"\""):null)+";");
fuaInsObject.emitln("}");
fuaInsObject.emitln("String pyHighlight = modePage2.getStringIfPresent(\"pyHighlight\");");
fuaInsObject.emitln("if(pyHighlight == null){");
fuaInsObject.emitln("pyHighlight = "+((highlight!=null)? ("\""+highlight +"\""):null)+";");
fuaInsObject.emitln("}");
// Emitted isCommonFormat is true for any non-blank pyHighlight, but the highlight entry goes into
// commonData only when the runtime format type is not none; a pyHighlight of "  " leaves
// isCommonFormat false and commonData empty.
fuaInsObject.emitln("boolean isCommonFormat = pyHighlight != null && !\"\".equals(pyHighlight.trim()) ? true : false;");
fuaInsObject.emitln("HashStringMap commonData = new HashStringMap();");
fuaInsObject.emitln("if(isCommonFormat){");
fuaInsObject.emitln("String highlightValue = \"\";");
fuaInsObject.emitln("if(!\"none\".equals(formatType)){");
fuaInsObject.emitln("highlightValue = tools.getControlUtilities().getHighlightValue(pyHighlight);");
fuaInsObject.emitln("if(pyHighlight != null && !\"\".equals(pyHighlight.trim())){");
fuaInsObject.emitln("commonData.put(\"highlight\",highlightValue);");
fuaInsObject.emitln("}");
fuaInsObject.emitln("}");
fuaInsObject.emitln("}");
}
// In both modes, any non-constant content source gets an emitted check for a missing active
// property. A constant is validated now instead, and only when the bDesignMode parameter is
// exactly "true" and isLiteral accepts the value.
if(!("constant".equals(ctrlContent))){
  fuaInsObject.addCode ( "\n\t\tpega.checkIfActivePropertyMissing();" ); }
	else if ("true".equals(tools.getParamValue("bDesignMode")) && callIsLiteral0(value) ) {
      pzValidateFieldValue("pyCaption", value,cellPage,tools); }
// prependStr and appendStr stay null unless the non-vtable text branch assigns them; the closing
// block at the end relies on that null to skip its if wrappers.
String prependStr = null;
String appendStr = null;
StringBuffer commonFormat = null;
boolean isCommonFormat = false;
String obfuscateWhenCondition ="";

boolean isObfuscatedChecked = modePage.getBoolean("pyObfuscated");
String obfuscatedWhenOrExpCond = modePage.getStringIfPresent("pyObfuscatedWhenCond");

// The masking condition is normalised to a string in all three cases. Checked with a condition
// turns double quotes into single quotes, so a == "b" becomes a == 'b'. Checked with no condition
// becomes "true", and unchecked becomes "false".
if(isObfuscatedChecked && obfuscatedWhenOrExpCond != null ) {
 obfuscatedWhenOrExpCond = obfuscatedWhenOrExpCond.replace("\"","'");
} else if(isObfuscatedChecked ) {
 obfuscatedWhenOrExpCond = "true";
} else {
 obfuscatedWhenOrExpCond = "false";
}

if (isVTableEnabled){
// The emitted code repeats the same normalisation at run time. It reads the checked flag as a
// string, so only the exact text "true" counts as checked. The generation-time boolean is baked in
// as "true" or "false" for pages that lack the flag.
fuaInsObject.emitln ( "boolean obfuscateWhenCondition = false;");
fuaInsObject.emitln ( "String obfuscatedWhenOrExpCond = modePage2.getStringIfPresent(\"pyObfuscatedWhenCond\");");

fuaInsObject.emitln ( "String isObfuscatedChecked = modePage2.getStringIfPresent(\"pyObfuscated\");");

fuaInsObject.emitln("if(isObfuscatedChecked == null){");
fuaInsObject.emitln("isObfuscatedChecked = \""+isObfuscatedChecked +"\";");
fuaInsObject.emitln("}");

fuaInsObject.emitln("if(obfuscatedWhenOrExpCond == null){");
// The normalisation above never leaves the condition null, so this fallback is always emitted as a
// quoted string, never as bare null.
fuaInsObject.emitln("obfuscatedWhenOrExpCond = "+((obfuscatedWhenOrExpCond!=null)? ("\""+obfuscatedWhenOrExpCond +"\""):null)+";");
fuaInsObject.emitln("}");

fuaInsObject.emitln("if(\"true\".equals(isObfuscatedChecked) && obfuscatedWhenOrExpCond!=null){");
fuaInsObject.emitln("obfuscatedWhenOrExpCond = obfuscatedWhenOrExpCond.replace(\"\\\"\",\"'\");");
fuaInsObject.emitln("} else if(\"true\".equals(isObfuscatedChecked)){");
fuaInsObject.emitln("obfuscatedWhenOrExpCond=\"true\";");
fuaInsObject.emitln("} else {");
fuaInsObject.emitln("obfuscatedWhenOrExpCond=\"false\";");
fuaInsObject.emitln("}");
// At run time the when-expression code is read from a parameter on paramPage. The escaped
// condition text is passed alongside it to handleEvaluateWhen with the cell and disable strings,
// and the boolean result is what the emitted text formatter receives.
fuaInsObject.emitln ( "String obfuscateWhenExprCode = paramPage.getStringIfPresent(\"pyObfuscatedWhenCode_RO\");");
((IAssemblyStreamSupport)fuaInsObject).getStreamWhenExpressionCode(null,obfuscatedWhenOrExpCond); 
fuaInsObject.emitln("obfuscateWhenCondition = pzAuto.handleEvaluateWhen(obfuscateWhenExprCode, StringUtils.escapeIntoJavaString(obfuscatedWhenOrExpCond),\"cell\",\"disable\");");
}else {
// Outside vtable mode the condition is not evaluated here but kept as source text. For example,
// condition false yields pzAuto.handleEvaluateWhen(<code>,"false","cell", "disable" ), where
// <code> is the assembler's when-expression code. The text, tel, url, email, date, truefalse and
// number branches splice this expression into a formatter call or into an if that masks the
// result.
obfuscateWhenCondition= "pzAuto.handleEvaluateWhen("+ ((IAssemblyStreamSupport)fuaInsObject).getStreamWhenExpressionCode(null,obfuscatedWhenOrExpCond) + 
",\""+StringUtils.escapeIntoJavaString(obfuscatedWhenOrExpCond)+"\",\"cell\", \"disable\" )";
}
// In vtable mode the emitted code handles only the text and none format types at run time. Prepend
// and append fall back to the generation-time values, or to an empty literal when those are null.
if (isVTableEnabled){
 String pyAutoAppend = modePage.getStringIfPresent("pyAutoAppend");

 String pyAutoPrepend = modePage.getStringIfPresent("pyAutoPrepend");

 fuaInsObject.emitln ( "if(\"text\".equals(formatType)){");
 fuaInsObject.emitln ( "String pyAutoAppend = modePage2.getStringIfPresent(\"pyAutoAppend\");");
 fuaInsObject.emitln ( "String pyAutoPrepend = modePage2.getStringIfPresent(\"pyAutoPrepend\");");
 fuaInsObject.emitln("if(pyAutoAppend == null){");
 fuaInsObject.emitln("pyAutoAppend = "+((pyAutoAppend!=null)? ("\""+pyAutoAppend +"\""):"\"\"")+";");
 fuaInsObject.emitln("}");

 fuaInsObject.emitln("if(pyAutoPrepend == null){");
 fuaInsObject.emitln("pyAutoPrepend = "+((pyAutoPrepend!=null)? ("\""+pyAutoPrepend +"\""):"\"\"")+";");
 fuaInsObject.emitln("}");

  // A runtime append value starting with Param. or param. is read from the parameter named after
  // the first dot and then localized, so Param.Unit reads parameter Unit. Any other value is
  // resolved with parameters appended, registered as a localized caption, and finally resolved as
  // a property or literal.
  fuaInsObject.emitln ( "if(pyAutoAppend.startsWith(\"Param.\") || pyAutoAppend.startsWith(\"param.\")){");
  fuaInsObject.emitln ( "pyAutoAppend = tools.getParamValue(pyAutoAppend.substring(pyAutoAppend.indexOf(\".\")+1));");
  fuaInsObject.emitln ( "pyAutoAppend = tools.getLocalizedTextForString(\"pyCaption\", pyAutoAppend);");
  fuaInsObject.emitln ( "}else{");
fuaInsObject.emitln(" pyAutoAppend = tools.getControlUtilities().getParametersAppendedFieldValue(runTimeParamPage, pyAutoAppend , \"pyAutoAppend\", \".pyCaption\", tools, bLocalize); ");
  fuaInsObject.emitln ( "pzAuto.getUIComponentRuntime().getRuntimeContextTree().addLocalizedValue(pyAutoAppend, \".pyCaption\");");
 fuaInsObject.emitln ( "pyAutoAppend = tools.getControlUtilities().getPropertyOrLiteralValue(pyAutoAppend,tools, false);");
  fuaInsObject.emitln ( "}");

fuaInsObject.emitln ( "if(pyAutoPrepend.startsWith(\"Param.\") || pyAutoPrepend.startsWith(\"param.\")){");
fuaInsObject.emitln ( "pyAutoPrepend = tools.getParamValue(pyAutoPrepend.substring(pyAutoPrepend.indexOf(\".\")+1));");
	fuaInsObject.emitln ( "pyAutoPrepend = tools.getLocalizedTextForString(\"pyCaption\", pyAutoPrepend);");
// For prepend, the property-or-literal resolution runs before the parameters-appended resolution,
// the reverse of the order used for append above.
fuaInsObject.emitln ( "}else{");
 fuaInsObject.emitln ( "pyAutoPrepend = tools.getControlUtilities().getPropertyOrLiteralValue(pyAutoPrepend,tools, false);"); 
fuaInsObject.emitln(" pyAutoPrepend = tools.getControlUtilities().getParametersAppendedFieldValue(runTimeParamPage, pyAutoPrepend , \"pyAutoPrepend\", \".pyCaption\", tools, bLocalize); ");
  fuaInsObject.emitln ( "pzAuto.getUIComponentRuntime().getRuntimeContextTree().addLocalizedValue(pyAutoPrepend, \".pyCaption\");");
 fuaInsObject.emitln ( "}");
	
  // The formatter receives the runtime masking boolean, prepend, append, localize flag and content
  // source. When a highlight is present, the text result is wrapped by pxFormatCommon with
  // commonData.
  fuaInsObject.emitln ( "if(isCommonFormat){");
 fuaInsObject.emitln ( " tools.appendString(pega_uiengine_formatter.pxFormatCommon(commonData,pega_uiengine_formatter.pxFormatText(valueForGenerateFormat, obfuscateWhenCondition,pyAutoPrepend,pyAutoAppend, bLocalize,ctrlContent)));");
 fuaInsObject.emitln ( "} else {");
 fuaInsObject.emitln ( "tools.appendString(pega_uiengine_formatter.pxFormatText(valueForGenerateFormat,obfuscateWhenCondition,pyAutoPrepend,pyAutoAppend,bLocalize,ctrlContent));");
 fuaInsObject.emitln ( "}");
 fuaInsObject.emitln ( "}");

 // The none type is emitted as plain text formatting with masking forced off and an empty prepend
 // and append.
 fuaInsObject.emitln ( "if(\"none\".equals(formatType)){");
 fuaInsObject.emitln ( "tools.appendString(pega_uiengine_formatter.pxFormatText(valueForGenerateFormat, false,\"\",\"\", bLocalize,ctrlContent));");
 fuaInsObject.emitln ( "}");
}
// A null format type makes this call throw NullPointerException, so the mode page must carry
// pyFormatType. The highlight code is built only here, so isCommonFormat stays false for the none
// type even when a highlight is set.
if (!formatType.equalsIgnoreCase("none")){
 commonFormat = new StringBuffer();
	commonFormat.append("HashStringMap commonData = new HashStringMap();");
	//create common highlight string.
	if(highlight != null && !"".equals(highlight.trim())){
		isCommonFormat = true;
	if (callIsLiteral1 (highlight) ){
		// A literal highlight is unquoted, its backslashes are doubled, then its quotes are
		// escaped, and finally it is requoted. Because of this order, the backslashes added by the
		// quote escape are not doubled.
		highlight = highlight.replaceAll("^\"(.*)\"$", "$1");
		highlight = highlight.replace("\\", "\\\\");
		highlight = highlight.replaceAll("\"", "\\\\\\\"");
		// For example, "say "hi"" becomes say "hi", then say \"hi\", and is finally requoted as
		// "say \"hi\"", a valid Java literal; "a\b" ends as "a\\b".
		highlight = "\"" + highlight + "\"";
	} else {
		// A non-literal highlight becomes a runtime lookup. param.Color (matched
		// case-insensitively, and trimmed before and after the dot) becomes
		// tools.getParamValue("Color"). .Color becomes
		// tools.getProperty(".Color").getStringValue(), and a name with no dot is read as a
		// property the same way.
		int dotIndex = highlight.indexOf(".");
		if (dotIndex != -1) {
			if(highlight.substring(0, dotIndex).trim().equalsIgnoreCase("param")){
			 	highlight = "tools.getParamValue(" + "\"" + highlight.substring(dotIndex+1).trim()+ "\"" + ")";
			}else{
				highlight = "tools.getProperty(" + "\"" + highlight + "\"" + ").getStringValue()";
			}
		} else {
			highlight = "tools.getProperty(" + "\"" + highlight + "\"" + ").getStringValue()";
		}
	}
	// commonFormat now holds the HashStringMap declaration followed by one put of the highlight.
	// Each branch below emits it just before its formatter call, so commonData exists when
	// pxFormatCommon runs.
	commonFormat.append("commonData.put(\"highlight\",").append(highlight).append(");");
	}
}
// Outside vtable mode one formatter call is emitted, chosen case-insensitively by format type:
// text, tel, url, email, datetime or date, truefalse, number, and plain text for anything else,
// including none.
if(!(isVTableEnabled)){
	if(formatType.equalsIgnoreCase("text")){
		prependStr = modePage.getStringIfPresent("pyAutoPrepend");
		appendStr = modePage.getStringIfPresent("pyAutoAppend");
		if(prependStr == null) {
			prependStr = "";
		}
		if(appendStr == null) {
			appendStr = "";
		}

		// Prepend becomes a Java expression string. Empty gives the literal "". A literal is
		// resolved with parameters appended and registered for localization. param. or Param.
		// becomes a localized parameter lookup, and anything else a property read. For example,
		// Param.Unit gives tools.getLocalizedTextForString("pyCaption",
		// tools.getParamValue("Unit")).
		if(prependStr.equals("")) {
			prependStr="\"\"";
		} else {
			if ("true".equals(tools.getParamValue("bDesignMode")) && callIsLiteral2 (prependStr) ) {
      pzValidateFieldValue("pyCaption", prependStr,cellPage,tools); }

		if(callIsLiteral3 (prependStr) ){
			prependStr = tools.getControlUtilities().getParametersAppendedFieldValueForNonVtable(cellPage,prependStr, "pyAutoPrepend", bLocalize);
			fuaInsObject.addCode ( "pzAuto.getUIComponentRuntime().getRuntimeContextTree().addLocalizedValue(" +prependStr+", \".pyCaption\");");
			}
			else if(prependStr.startsWith("param.") || prependStr.startsWith("Param.")){

			 prependStr = "tools.getLocalizedTextForString(\"pyCaption\", " + "tools.getParamValue(\""
												+ prependStr.substring(prependStr.indexOf(".") + 1)
												+ "\"" + ")" + ")" ;
			} else{
				prependStr = "tools.getProperty(" + "\"" + prependStr + "\"" + ").getStringValue()";
			}
		}
	// Append follows the same four cases as prepend. Only the prefixes param. and Param. count, so
	// PARAM.Unit is read as a property reference.
	if(appendStr.equals("")){
		appendStr="\"\"";
	}	else {
		if ("true".equals(tools.getParamValue("bDesignMode")) && callIsLiteral4 (appendStr) ) {
      pzValidateFieldValue("pyCaption", appendStr,cellPage,tools); }

	if(callIsLiteral5 (appendStr) ){
		appendStr = tools.getControlUtilities().getParametersAppendedFieldValueForNonVtable(cellPage,appendStr, "pyAutoAppend", bLocalize);
		fuaInsObject.addCode ( "pzAuto.getUIComponentRuntime().getRuntimeContextTree().addLocalizedValue(" +appendStr+", \".pyCaption\");");
	}
		else if(appendStr.startsWith("param.") || appendStr.startsWith("Param.")){
			 appendStr = "tools.getLocalizedTextForString(\"pyCaption\", " + "tools.getParamValue(\""
														+ appendStr.substring(appendStr.indexOf(".") + 1)
														+ "\"" + ")" + ")" ;
		}
		else{
			appendStr = "tools.getProperty(" + "\"" + appendStr + "\"" + ").getStringValue()";
		}
	}
		// closeMethod supplies the closing parentheses the opening fragment left open. Plain text
		// opens appendString and pxFormatText and ends with ) then );. The common case also opens
		// pxFormatCommon, so it ends with ) then ));.
		String closeMethod="";
   	if (isCommonFormat) {
			fuaInsObject.addCode(commonFormat.toString());
			fuaInsObject.addCode("tools.appendString(pega_uiengine_formatter.pxFormatCommon(commonData, ");
			fuaInsObject.addCode("\n\t\tpega_uiengine_formatter.pxFormatText(");
			closeMethod="));";
		}else{
			fuaInsObject.addCode ( "\n\t\ttools.appendString(pega_uiengine_formatter.pxFormatText(");
			closeMethod=");";
		}
		// A constant value is wrapped in double quotes to become a string literal; for any other
		// content source, value is already a Java expression and is inserted as is.
		if("constant".equals(ctrlContent)) {
			fuaInsObject.addCode("\""+value+"\"");
		} else{
		fuaInsObject.addCode(value);}
		// With bLocalize true and content source fieldvalue, the full plain call reads
		// tools.appendString(pega_uiengine_formatter.pxFormatText(value,condition,prepend,append,true,"fieldvalue"));.
		fuaInsObject.addCode(","+obfuscateWhenCondition+","+prependStr+","+appendStr+","+bLocalize+",\""+ctrlContent + "\")"+closeMethod);
		} else if (formatType.equalsIgnoreCase("tel")){
		String styleText = modePage.getStringIfPresent("pyStyleNameOther");
		// The style name reaches the emitted code through the styleText parameter, which is set
		// before the telephone formatter call that follows.
		fuaInsObject.addCode ( "tools.putParamValue(\"styleText\",\"" + styleText + "\");");
		String closeMethod="";
   	if (isCommonFormat) {
			fuaInsObject.addCode(commonFormat.toString());
			fuaInsObject.addCode("tools.appendString(pega_uiengine_formatter.pxFormatCommon(commonData, ");
			fuaInsObject.addCode("\n\t\tpega_uiengine_formatter.pxFormatTelephone(");
			closeMethod="));";
		}else {
			fuaInsObject.addCode ( "\n\t\ttools.appendString(pega_uiengine_formatter.pxFormatTelephone(");
			closeMethod=");";
		}
			if("constant".equals(ctrlContent)) {
				fuaInsObject.addCode("\""+value+"\"");
			} else{
			fuaInsObject.addCode(value);}
			fuaInsObject.addCode(","+obfuscateWhenCondition+","+bLocalize+",\""+ctrlContent + "\")"+closeMethod);
	} else if(formatType.equalsIgnoreCase("url")){
		String styleText = modePage.getStringIfPresent("pyStyleNameOther");
		String eventString = "";
		String eventType;
		// Distinct pyEvent values from every behavior page are gathered in a HashSet, so a
		// duplicate event yields one attribute. The set's iteration order is unspecified, so with
		// several events the attribute order can vary.
		ClipboardProperty behaviorProps = modePage.getProperty("pyBehaviors");
		Iterator behaviorPropIter = behaviorProps.iterator();
		ClipboardProperty behaviorProp;
		Set eventsSet = new HashSet();
		Iterator commonIter;
		while(behaviorPropIter.hasNext()){
			behaviorProp = (ClipboardProperty)behaviorPropIter.next();
			eventType = behaviorProp.getPageValue().getString("pyEvent");
			eventsSet.add(eventType);
		}
		commonIter = eventsSet.iterator();
		while((commonIter.hasNext())) {
			// Attributes are concatenated with no separator, so events click and focus give
			// data-click='.'data-focus='.' in either order.
			eventString = eventString + "data-" + commonIter.next()+"='.'";
		}
		fuaInsObject.addCode("tools.putParamValue(\"styleText\",\"" + styleText + "\");");
		// The attribute text goes into a runtime local named eventStringForUrl. The generator's
		// local of the same name holds only that variable name, which is spliced in as the last
		// formatter argument.
		fuaInsObject.addCode("\n\t\tString eventStringForUrl=\"" + eventString + "\";");
		String eventStringForUrl = "eventStringForUrl";
			String closeMethod="";
   	if (isCommonFormat) {
			fuaInsObject.addCode(commonFormat.toString());
			fuaInsObject.addCode("tools.appendString(pega_uiengine_formatter.pxFormatCommon(commonData, ");
			fuaInsObject.addCode("\n\t\tpega_uiengine_formatter.pxFormatUrl(");
			closeMethod="));";
		} else {
			fuaInsObject.addCode ( "\n\t\ttools.appendString(pega_uiengine_formatter.pxFormatUrl(");
			closeMethod=");";
		}
		if("constant".equals(ctrlContent)) {
			fuaInsObject.addCode("\""+value+"\"");
		} else{
		fuaInsObject.addCode(value);}
		fuaInsObject.addCode(","+obfuscateWhenCondition+","+bLocalize+",\""+ctrlContent+"\"," + eventStringForUrl + ")"+closeMethod);
	} else if (formatType.equalsIgnoreCase("email")){
		String styleText = modePage.getStringIfPresent("pyStyleNameOther");
		fuaInsObject.addCode ( "tools.putParamValue(\"styleText\",\"" + styleText + "\");");
			String closeMethod="";
   	if (isCommonFormat) {
			fuaInsObject.addCode(commonFormat.toString());
			fuaInsObject.addCode("tools.appendString(pega_uiengine_formatter.pxFormatCommon(commonData, ");
			fuaInsObject.addCode("\n\t\tpega_uiengine_formatter.pxFormatEmail(");
			closeMethod="));";
		} else {
			fuaInsObject.addCode("\n\t\ttools.appendString(pega_uiengine_formatter.pxFormatEmail(");
			closeMethod=");";
		}
		if("constant".equals(ctrlContent)) {
			fuaInsObject.addCode("\""+value+"\"");
		} else{
		fuaInsObject.addCode(value);}
		fuaInsObject.addCode(","+obfuscateWhenCondition+","+bLocalize+",\""+ctrlContent+ "\")"+closeMethod);
	} else if(formatType.equalsIgnoreCase("datetime") || "date".equalsIgnoreCase(formatType)){
		// For date formats, the hour format, second cutoff, format type and optional custom
		// settings travel to the formatter as runtime parameters set before the call. The chosen
		// date or date-time format code is passed as an argument instead.
		String DateTimeFormatCode = modePage.getStringIfPresent("pyDateTimeFormat");
		String DateTimeHoursFormatCode = modePage.getStringIfPresent("pyDateTimeHourFormat");
	fuaInsObject.addCode("\n\t\t "
										+ "tools.putParamValue(\"pyDateTimeHourFormat\",\"" + modePage.getString("pyDateTimeHourFormat") + "\");");
//dateFormat
		String dateFormatCode = modePage.getStringIfPresent("pyDateFormat");
		fuaInsObject.addCode("\n\t\t "+"tools.putParamValue(\"pyDateTimeSecondCutoff\", \"" + modePage.getString("pyDateTimeSecondCutoff") + "\");");
		fuaInsObject.addCode("\n\t\t tools.putParamValue(\"pyFormatType\", \"" + formatType + "\");");
			String dateCustomFormat = modePage.getStringIfPresent("pyCustDateTime");
			if(dateCustomFormat !=null){
			// One pair of surrounding double quotes is stripped from the custom format, so "yyyy"
			// is emitted as the parameter value yyyy.
			fuaInsObject.addCode("\n\t\t tools.putParamValue(\"pyCustDateTime\", \"" + dateCustomFormat.replaceAll("^\"(.*)\"$", "$1") + "\");");
		}

		String dontShowPastFuture = modePage.getStringIfPresent("pyDontShowPastFuture");
		if(dontShowPastFuture != null){
			fuaInsObject.addCode("\n\t\t tools.putParamValue(\"pyDontShowPastFuture\", \"" + dontShowPastFuture + "\");");
		}
		String closeMethod="";
   	if (isCommonFormat) {
			fuaInsObject.addCode(commonFormat.toString());
			// Date formatting assigns to a runtime local, formattedValue, instead of appending
			// directly, so the masking step below can rewrite it before it is written.
			fuaInsObject.addCode("String formattedValue = pega_uiengine_formatter.pxFormatCommon(commonData, ");
			fuaInsObject.addCode("\n\t\tpega_uiengine_formatter.pxFormatDateTime(");
			closeMethod=");";
		}else {
			fuaInsObject.addCode ( "\n\t\tString formattedValue = pega_uiengine_formatter.pxFormatDateTime(");
			closeMethod=";";
		}
		if("constant".equals(ctrlContent)) {
			fuaInsObject.addCode("\""+value+"\"");
		} else{
		fuaInsObject.addCode(value);}
		// Only datetime and date reach this point: datetime passes pyDateTimeFormat and date
		// passes pyDateFormat as the format argument.
		if("datetime".equalsIgnoreCase(formatType)){
			fuaInsObject.addCode (
				",\""+ DateTimeFormatCode + "\",\"" + ctrlContent + "\"," + bLocalize + ")"+closeMethod);
		} else if("date".equalsIgnoreCase(formatType)){
			fuaInsObject.addCode (
				",\"" + dateFormatCode + "\",\"" + ctrlContent + "\"," + bLocalize + ")" + closeMethod);
		}

		// The custom format parameter is cleared right after the formatting statement, but only
		// when one was set above.
		if(dateCustomFormat !=null)
			fuaInsObject.addCode("\n\t\t tools.putParamValue(\"pyCustDateTime\", \"\");");

		// Emitted masking: when the runtime condition holds, every character of formattedValue is
		// overwritten with one fixed mask character and the length is kept, so a ten-character
		// value becomes ten mask characters.
		fuaInsObject.addCode("\n\t\tif(" + obfuscateWhenCondition + "){");
		fuaInsObject.addCode("\n\t\t\tStringBuffer showValue = new StringBuffer(formattedValue);");
		fuaInsObject.addCode("\n\t\t\tint length = formattedValue.length();");
		fuaInsObject.addCode("\n\t\t\tfor(int i = 0; i < length; i++) {");
		fuaInsObject.addCode("\n\t\t\t\tshowValue.setCharAt(i,'\u25CF');");
		fuaInsObject.addCode("\n\t\t\t}");
		fuaInsObject.addCode("\n\t\tformattedValue = showValue.toString();");
		fuaInsObject.addCode("\n\t\t}");
		fuaInsObject.addCode("\n\t\ttools.appendString(formattedValue);");
		// The hour format and format type parameters are reset to empty once the value has been
		// written.
		fuaInsObject.addCode("\n\t\t tools.putParamValue(\"pyDateTimeHourFormat\",\"" + "" + "\");");
	fuaInsObject.addCode ( "\n\t\t tools.putParamValue(\"pyFormatType\", \"" + ""+ "\");");
	} else if(formatType.equalsIgnoreCase("truefalse")){
		String pyTrueLabel = modePage.getStringIfPresent("pyTrueLabel");
		String pyFalseLabel = modePage.getStringIfPresent("pyFalseLabel");
		String pyTrueImage = modePage.getStringIfPresent("pyTrueImage");
		String pyFalseImage = modePage.getStringIfPresent("pyFalseImage");
			// The caption display flag is a string compared case-insensitively with true. Caption
			// text and position come from the first pyModes entry of the cell page, and a null
			// caption becomes empty.
			boolean pyDisplayCaptionReadOnly = "true".equalsIgnoreCase(modePage.getStringIfPresent("pyDisplayCaptionReadOnly"));
			String pyCheckboxCaption = cellPage.getStringIfPresent(".pyModes(1).pyCheckboxCaption");
			pyCheckboxCaption = (pyCheckboxCaption==null)?"":pyCheckboxCaption;
			String pyCheckboxCaptionPosition = cellPage.getStringIfPresent(".pyModes(1).pyCheckboxCaptionPosition");
		// In image mode, a non-empty image name is resolved to a binary file reference through the
		// assembler; if that throws, the exception is swallowed and the name keeps its unresolved
		// value. Empty or null names, and both names outside image mode, are quoted instead, so
		// null becomes the literal "null".
		if ("image".equalsIgnoreCase(showValueAs)) {
			if (pyTrueImage != null && !"".equals(pyTrueImage)) {
				try {
					StringBuffer tempImageUrl = new StringBuffer("");
					IAssemblyStreamSupport assemblertmp = (IAssemblyStreamSupport) pyGenJava.getObject("pyFUAInstance");
					assemblertmp.getBinaryFileRefName(tempImageUrl,"",pyTrueImage);
					pyTrueImage = tempImageUrl.toString();
				} catch (Exception exrefuri) { }
			} else {

				pyTrueImage = "\"" + pyTrueImage + "\"";
			}
		if (pyFalseImage != null && !"".equals(pyFalseImage)) {
				try {
					StringBuffer tempImageUrl = new StringBuffer("");
					IAssemblyStreamSupport assemblertmp = (IAssemblyStreamSupport) pyGenJava.getObject("pyFUAInstance");
					assemblertmp.getBinaryFileRefName(tempImageUrl,"",pyFalseImage);
					pyFalseImage =tempImageUrl.toString();
				} catch (Exception exrefuri) { }
			} else {

			pyFalseImage = "\"" + pyFalseImage + "\"";
			}

		} else {
			pyTrueImage = "\"" + pyTrueImage + "\"";
			pyFalseImage = "\"" + pyFalseImage + "\"";
		}
		// Null labels become empty, so they are emitted as "" rather than "null".
		if(pyTrueLabel==null){
			pyTrueLabel="";
		}

		if(pyFalseLabel==null){
			pyFalseLabel="";
		}
		// A left-positioned caption is written before the value. With localization, a non-literal
		// caption is a property read, localized unless pzEnabledSkipLocalization returns true, and
		// a literal caption loses one pair of surrounding quotes and is then localized. Without
		// localization, the same reads are emitted unlocalized.
		if (bLocalize){
			if (pyDisplayCaptionReadOnly && "left".equalsIgnoreCase( pyCheckboxCaptionPosition) ) {
				fuaInsObject.addCode("tools.appendString(\"<label>\");");
					if (!callIsLiteral6 (pyCheckboxCaption) ) {
					    // Property references are checked against the cell page only when the
					    // bDesignMode parameter is exactly "true".
					    if  ("true".equals(tools.getParamValue("bDesignMode"))){
							pzValidatePropRef(pyCheckboxCaption, cellPage, tools);
							}
						  if(callSkipLocalization7 (cellPage.getParentProperty(),pyCheckboxCaption) ){
								fuaInsObject.addCode ( "\n\t\ttools.appendString(tools.getProperty(\"" + pyCheckboxCaption + "\").getStringValue());");
						}
						else{
					fuaInsObject.addCode ( "\n\t\ttools.appendString(tools.getLocalizedTextForString(\".pyCaption\",tools.getProperty(\""  + pyCheckboxCaption + "\").getStringValue(),StreamBuilder.FMT_NORMAL));");
						}
				}	else{
						if ("true".equals(tools.getParamValue("bDesignMode")) && callIsLiteral8 (pyCheckboxCaption) ) {
    			pzValidateFieldValue(".pyCaption", pyCheckboxCaption,cellPage,tools);  }
						fuaInsObject.addCode ( "\n\t\ttools.appendString(tools.getLocalizedTextForString(\".pyCaption\",\"" +pyCheckboxCaption.replaceAll("^\"(.*)\"$", "$1")+"\"" + ",StreamBuilder.FMT_NORMAL));");
					}
			fuaInsObject.addCode("tools.appendString(\"</label>&nbsp;\");");
			}
		} else if(pyDisplayCaptionReadOnly && "left".equalsIgnoreCase( pyCheckboxCaptionPosition)){
			fuaInsObject.addCode("tools.appendString(\"<label>\");");
					if (!callIsLiteral9 (pyCheckboxCaption) ) {
					if ("true".equals(tools.getParamValue("bDesignMode"))){
							pzValidatePropRef(pyCheckboxCaption, cellPage, tools);
					}
					fuaInsObject.addCode ( "\n\t\ttools.appendString(tools.getProperty(\"" + pyCheckboxCaption + "\").getStringValue());");
					}else {
		fuaInsObject.addCode ( "\n\t\ttools.appendString(\"" +pyCheckboxCaption.replaceAll("^\"(.*)\"$", "$1")+"\");");
					}
			fuaInsObject.addCode("tools.appendString(\"</label>&nbsp;\");");
		}
			String closeMethod="";
   		if (isCommonFormat) {
			fuaInsObject.addCode(commonFormat.toString());
			fuaInsObject.addCode("String formattedValue = pega_uiengine_formatter.pxFormatCommon(commonData, ");
			fuaInsObject.addCode("pega_uiengine_formatter.pxFormatTrueFalse(");
			closeMethod=");";
		}else {
			fuaInsObject.addCode ( "\n\t\tString formattedValue = pega_uiengine_formatter.pxFormatTrueFalse(");
			closeMethod=";";
		}
		if("constant".equals(ctrlContent)) {
			fuaInsObject.addCode("\""+value+"\"");
		} else{
		fuaInsObject.addCode(value);}
		// Labels are emitted as quoted strings and the images as the expressions prepared above.
		// For example, labels Yes and No with null showValueAs and images and no localization give
		// ,"Yes","No",false,"null","null","null").
		fuaInsObject.addCode(",\"" + pyTrueLabel + "\",\"" + pyFalseLabel + "\"," + bLocalize + ",\""
													 + showValueAs + "\"," + pyTrueImage + "," + pyFalseImage + ")"+ closeMethod);
			fuaInsObject.addCode("\n\t\tif(" + obfuscateWhenCondition + "){");
			fuaInsObject.addCode("\n\t\t\tStringBuffer showValue = new StringBuffer(formattedValue);");
			fuaInsObject.addCode("\n\t\t\tint length = formattedValue.length();");
			fuaInsObject.addCode("\n\t\t\tfor(int i = 0; i < length; i++) {");
			fuaInsObject.addCode("\n\t\t\t\tshowValue.setCharAt(i,'\u25CF');");
			fuaInsObject.addCode("\n\t\t\t}");
			fuaInsObject.addCode("\n\t\tformattedValue = showValue.toString();");
			fuaInsObject.addCode("\n\t\t}");
		fuaInsObject.addCode("\n\t\ttools.appendString(formattedValue);");
			// A caption at any position other than left, including no position at all, is written
			// after the value with a leading non-breaking space; the cases mirror the left-side
			// block above.
			if (bLocalize){
			if (pyDisplayCaptionReadOnly && !"left".equalsIgnoreCase( pyCheckboxCaptionPosition) ) {
				fuaInsObject.addCode("tools.appendString(\"&nbsp;<label>\");");
				if(!callIsLiteral10 (pyCheckboxCaption) ){
					if ("true".equals(tools.getParamValue("bDesignMode"))){
							pzValidatePropRef(pyCheckboxCaption, cellPage, tools);
					}
					if(callSkipLocalization11 (cellPage.getParentProperty(),pyCheckboxCaption) ){
						fuaInsObject.addCode ( "\n\t\ttools.appendString(tools.getProperty(\"" + pyCheckboxCaption + "\").getStringValue());");
					}
					else{
					fuaInsObject.addCode ( "\n\t\ttools.appendString(tools.getLocalizedTextForString(\".pyCaption\",tools.getProperty(\""  + pyCheckboxCaption + "\").getStringValue(),StreamBuilder.FMT_NORMAL));");
					}
				}else {
					if ("true".equals(tools.getParamValue("bDesignMode")) && callIsLiteral12 (pyCheckboxCaption) ) {
   		pzValidateFieldValue(".pyCaption", pyCheckboxCaption,cellPage,tools); }

					fuaInsObject.addCode ( "\n\t\ttools.appendString(tools.getLocalizedTextForString(\".pyCaption\",\"" +pyCheckboxCaption.replaceAll("^\"(.*)\"$", "$1")+"\"" + ",StreamBuilder.FMT_NORMAL));");
				}
			fuaInsObject.addCode("tools.appendString(\"</label>\");");
			}
			} else if(pyDisplayCaptionReadOnly && !"left".equalsIgnoreCase( pyCheckboxCaptionPosition) ){
				fuaInsObject.addCode("tools.appendString(\"&nbsp;<label>\");");
				if (!callIsLiteral13 (pyCheckboxCaption) ) {
					if ("true".equals(tools.getParamValue("bDesignMode"))){
							pzValidatePropRef(pyCheckboxCaption, cellPage, tools);
					}
					fuaInsObject.addCode ( "\n\t\ttools.appendString(tools.getProperty(\"" + pyCheckboxCaption + "\").getStringValue());");
				}else{
					fuaInsObject.addCode ( "\n\t\ttools.appendString(\"" +pyCheckboxCaption.replaceAll("^\"(.*)\"$", "$1")+"\");");
				}
				fuaInsObject.addCode("tools.appendString(\"</label>\");");
		}
	} else if (formatType.equalsIgnoreCase("number")){
	// strValue is the value as Java source, quoted only for constant content, because the number
	// call below is assembled in two pieces.
	String strValue = value;
	if("constant".equals(ctrlContent)) {
		strValue = "\""+value+"\"";
	}
	boolean bSeparators = modePage.getBoolean("pySeparators");
		String scale = modePage.getStringIfPresent("pyScale");
	// Precision defaults to 0 when pyDecimalPlaces is absent or not an integer, so "2" gives 2 and
	// "two" gives 0.
	int decimalPrecision = 0;
	if (modePage.getStringIfPresent("pyDecimalPlaces") != null) {
		try {
			decimalPrecision = Integer.parseInt(modePage.getString("pyDecimalPlaces"));
		} catch (NumberFormatException e) {
			decimalPrecision = 0;
		}
	}
	String controlName = cellPage.getString("pyFormat");

	// For a pxNumber control, -999 is replaced by the DecimalPlacesforpxNumber dynamic setting
	// when it parses to an integer from -1 to 10. "4" gives 4, while "12", "abc" or a failed
	// lookup leave -999, since any exception here is ignored.
	if (decimalPrecision == -999 && "pxNumber".equals(controlName)) {
		try {
			String decimalPrecisionDSS = ((PegaAPI) tools).getSystemSettings().getDynamic("Pega-UIEngine","DecimalPlacesforpxNumber");
			if (decimalPrecisionDSS != null) {
				int decimalPrecisionDSSInteger = Integer.parseInt(decimalPrecisionDSS);
				if (decimalPrecisionDSSInteger >= -1 && decimalPrecisionDSSInteger <= 10) {
					decimalPrecision = decimalPrecisionDSSInteger;
				}
			}
		} catch (Exception e) {
		}
	}

		String negativeFormat = modePage.getStringIfPresent("pyNegativeFormat");
		String negativeFormatStyle = modePage.getStringIfPresent("pyNegativeFormatStyle");
		String symbol = modePage.getStringIfPresent("pySymbol");
		String symbolValue = modePage.getStringIfPresent("pySymbolValue");

		String currencyType = modePage.getString("pyCurrencyType");
		String otherCurrencySymbolValue = modePage.getString("pyOtherCurrencySymbolValue");
		String currencyPosition = modePage.getString("pyCurrencyPosition");
		String displayCurrencyAs = modePage.getString("pyDisplayCurrencyAs");
		boolean useTrailingIsoCode = "true".equalsIgnoreCase(modePage.getString("pyUseTrailingIsoCode"));
		String symbolPosition = modePage.getString("pySymbolPosition");
		// The emitted map carries the currency options as string literals; a null setting
		// concatenates to the text null, so it arrives as the string "null".
		fuaInsObject.addCode("java.util.HashMap currencyParamsMap = new HashMap();");
		fuaInsObject.addCode("currencyParamsMap.put(\"currencyType\",\""+currencyType+"\");");
		// The other-currency symbol is emitted only when it is set. A literal loses one pair of
		// surrounding quotes and is stored as a string; otherwise it becomes a property read,
		// which is validated in design mode.
		if(otherCurrencySymbolValue != null){
			if(callIsLiteral14 (otherCurrencySymbolValue) ){
				fuaInsObject.addCode("currencyParamsMap.put(\"otherCurrencySymbolValue\",\""+otherCurrencySymbolValue.replaceAll("^\"(.*)\"$", "$1")+"\");");
			}else {
			if ("true".equals(tools.getParamValue("bDesignMode"))){
						pzValidatePropRef(otherCurrencySymbolValue, cellPage, tools);
			}
				fuaInsObject.addCode("currencyParamsMap.put(\"otherCurrencySymbolValue\",tools.getProperty(\""+otherCurrencySymbolValue+"\").getStringValue());");
			}
			}

			fuaInsObject.addCode("currencyParamsMap.put(\"currencyPosition\",\""+currencyPosition+"\");");
			fuaInsObject.addCode("currencyParamsMap.put(\"displayCurrencyAs\",\""+displayCurrencyAs+"\");");
			fuaInsObject.addCode("currencyParamsMap.put(\"useTrailingIsoCode\",\""+useTrailingIsoCode+"\");");
			fuaInsObject.addCode("currencyParamsMap.put(\"symbolPosition\",\""+symbolPosition+"\");");

	String closeMethod="";
	// The number call is split across two addCode steps: value, null and the separator flag follow
	// the opening, and the remaining arguments are added once the rounding method is known.
	if (isCommonFormat) {
		fuaInsObject.addCode(commonFormat.toString());
		fuaInsObject.addCode("String formattedValue = pega_uiengine_formatter.pxFormatCommon(commonData, ");
		fuaInsObject.addCode("pega_uiengine_formatter.pxFormatNumber(");
		fuaInsObject.addCode(strValue+",null, "+ bSeparators+",");
		closeMethod=");";
	} else {
		fuaInsObject.addCode("\n\t\tString formattedValue = pega_uiengine_formatter.pxFormatNumber(");
		fuaInsObject.addCode(strValue+",null, "+ bSeparators+",");
		closeMethod=";";
	}
	String roundingMethod = modePage.getStringIfPresent("pyRoundingMethod");
	// A null or blank rounding method is emitted as "", so "  " becomes an empty string argument.
	if (roundingMethod == null || "".equals(roundingMethod.trim())) {
		roundingMethod = "";
	}

	// After the separator flag come precision, scale, negative format and style, symbol and symbol
	// value, rounding method, content source, localize flag and the currency map. The string
	// options are quoted, so a null scale is emitted as "null".
	fuaInsObject.addCode(decimalPrecision+",\""+scale+"\",\""+negativeFormat+"\",\""+negativeFormatStyle+"\",\""+symbol+"\",\""+symbolValue+"\",\""+roundingMethod+"\",\"" + ctrlContent + "\","+bLocalize+",currencyParamsMap)"+closeMethod);
		fuaInsObject.addCode("\n\t\tif(" + obfuscateWhenCondition + "){");
		fuaInsObject.addCode("\n\t\t\tStringBuffer showValue = new StringBuffer(formattedValue);");
		fuaInsObject.addCode("\n\t\t\tint length = formattedValue.length();");
		fuaInsObject.addCode("\n\t\t\tfor(int i = 0; i < length; i++) {");
		fuaInsObject.addCode("\n\t\t\t\tshowValue.setCharAt(i,'\u25CF');");
		fuaInsObject.addCode("\n\t\t\t}");
		fuaInsObject.addCode("\n\t\tformattedValue = showValue.toString();");
		fuaInsObject.addCode("\n\t\t}");
		fuaInsObject.addCode("\n\t\ttools.appendString(formattedValue);");
	}	else {
		// Any other format type, none included, is written as plain text with masking off and an
		// empty prepend and append.
		fuaInsObject.addCode ( "\n\t\ttools.appendString(pega_uiengine_formatter.pxFormatText(") ;
		if("constant".equals(ctrlContent)) {
			fuaInsObject.addCode("\""+value+"\"");
		} else {
		fuaInsObject.addCode(value);}
		fuaInsObject.addCode(",false,\"\",\"\","+bLocalize+",\""+ctrlContent+"\"));");
	}
  }
		/**
		 * Start: In case of prepend/append with literals/constant value empty value to be in standards mode or IE for fromAPI usecase
		 */
		if(prependStr!= null && !"\"\"".equals(prependStr)){
			fuaInsObject.addCode ( "\n\t\tif(\"\".equals(" + prependStr + ")){");
		}

		if(appendStr!= null && !"\"\"".equals(appendStr)){
			fuaInsObject.addCode ( "\n\t\tif(\"\".equals(" + appendStr + ")){");
		}

	 // For a constant, emptiness is known now, so the browser check is emitted only for an empty
	 // constant and ignores fromAPI. For other sources, the emitted check tests the runtime value
	 // for empty, skips plain-text output, and writes a space when isIE() is true outside
	 // standards mode or when fromAPI is "true".
	 if("constant".equals(ctrlContent)) {
				if("".equals(value)){
							fuaInsObject.addCode ( "\n\t\tif(!\"true\".equals(tools.getParamValue(\"FORMAT_PLAIN_TXT\")) && pzAuto.getBrowserUtils().isIE() && !pega_uiengine_harness.pzInStandardsMode()) {" );
							fuaInsObject.addCode ( "\n\t\t\ttools.appendString(\"&nbsp;\");" );
							fuaInsObject.addCode ( "\n\t\t}" );
				}
		} else {
						fuaInsObject.addCode ( "\n\t\tif(\"\".equals(" + value + ") && !\"true\".equals(tools.getParamValue(\"FORMAT_PLAIN_TXT\")) && ((pzAuto.getBrowserUtils().isIE() && !pega_uiengine_harness.pzInStandardsMode()) || \"true\".equals(tools.getParamValue(\"fromAPI\"))) ){" );
						fuaInsObject.addCode ( "\n\t\t\ttools.appendString(\"&nbsp;\");" );
						fuaInsObject.addCode ( "\n\t\t}" );
		}
		// These closing braces use the same conditions as the ifs opened above, so each opened if
		// gets exactly one brace.
		if(prependStr!= null && !"\"\"".equals(prependStr)){
			fuaInsObject.addCode ( "\n\t\t}" );
		}

		if(appendStr!= null && !"\"\"".equals(appendStr)){
			fuaInsObject.addCode ( "\n\t\t}" );
		}

		/**
		 * END: In case of prepend/append with literals/constant value empty value to be in standards mode or IE for fromAPI usecase
		 */
 } 
} 
/**
 * Rule metadata: pzGetMetaData returns this array itself, and getRuleSetForUnqualifiedVersion
 * builds a new two-element array from its fifth and third entries.
 */
private static final String pzMetadataString[]={"pzGenerateFormat","RULE-UTILITY-FUNCTION PZCONTROL PZGENERATEFORMAT--(STRING,CLIPBOE3B9AB14D60C9BC144A59D967BEF48D3 #20200804T124929.506 GMT","08-05-02","20200804T124929.506 GMT","Pega-UIEngine","Final"};
public final String[] pzGetMetaData(){
return pzMetadataString;
}
public static String[] getRuleSetForUnqualifiedVersion(){
return new String[]{pzMetadataString[4],pzMetadataString[2]};
}
// Lazily linked invokedynamic-style call sites for library function calls; each site owns one cache cell.
private static boolean callIsLiteral0(String value) { Linkage linked = Linkage.cells.get(0);
// Cell 0 is filled on first use, when the bootstrap links isLiteral from pega_rules_string as a
// (String)boolean call site. A LinkageError is stored in the cell too, so later calls rethrow it
// without relinking.
if ( linked == null )
try { linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)"), null); }
catch (LinkageError error) { linked = Linkage.keep(0, null, error); }
// invokeExact needs the static call type to match the site exactly, hence the (boolean) cast and
// the String argument. Anything the target throws, checked or not, is rethrown unchanged through
// Linkage.pass.
try { return ( boolean ) ((CallSite)(linked.get())).getTarget().invokeExact(value); }
catch (Throwable thrown) { throw Linkage.pass(thrown); } }
/**
 * Cell 1 caches the handle to IdyLibraryCallLinkageHandler.linkFunction, looked up with the
 * bootstrap type below. A lookup failure is converted to a matching LinkageError and cached, so
 * each call site linked afterwards catches that error and stores it in its own cell.
 */
private static MethodHandle bootstrapHandle() { Linkage linked = Linkage.cells.get(1);
if ( linked == null )
try { linked = Linkage.keep(1, MethodHandles.lookup().
findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", bootstrapType()), null); }
catch (ReflectiveOperationException error) { linked = Linkage.keep(1, null, Linkage.failure(error)); }
catch (LinkageError error) { linked = Linkage.keep(1, null, error); }
return ((MethodHandle) (linked.get())); }
private static  MethodType bootstrapType() { Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
return
MethodType.methodType(CallSite.class, parameters); }
private static  MethodType isLiteralType() { Class<?>[] parameters = {String.class};
return
MethodType.methodType(boolean.class, parameters); }
/**
 * Each remaining call site repeats the pattern with its own cell, from 2 to 15 in helper order, so
 * no two sites share a cache entry.
 */
private static boolean callIsLiteral1(String value) { Linkage linked = Linkage.cells.get(2);
if ( linked == null )
try { linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)"), null); }
catch (LinkageError error) { linked = Linkage.keep(2, null, error); }
try { return ( boolean ) ((CallSite)(linked.get())).getTarget().invokeExact(value); }
catch (Throwable thrown) { throw Linkage.pass(thrown); } }
private static boolean callIsLiteral2(String value) { Linkage linked = Linkage.cells.get(3);
if ( linked == null )
try { linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)"), null); }
catch (LinkageError error) { linked = Linkage.keep(3, null, error); }
try { return ( boolean ) ((CallSite)(linked.get())).getTarget().invokeExact(value); }
catch (Throwable thrown) { throw Linkage.pass(thrown); } }
private static boolean callIsLiteral3(String value) { Linkage linked = Linkage.cells.get(4);
if ( linked == null )
try { linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)"), null); }
catch (LinkageError error) { linked = Linkage.keep(4, null, error); }
try { return ( boolean ) ((CallSite)(linked.get())).getTarget().invokeExact(value); }
catch (Throwable thrown) { throw Linkage.pass(thrown); } }
private static boolean callIsLiteral4(String value) { Linkage linked = Linkage.cells.get(5);
if ( linked == null )
try { linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)"), null); }
catch (LinkageError error) { linked = Linkage.keep(5, null, error); }
try { return ( boolean ) ((CallSite)(linked.get())).getTarget().invokeExact(value); }
catch (Throwable thrown) { throw Linkage.pass(thrown); } }
private static boolean callIsLiteral5(String value) { Linkage linked = Linkage.cells.get(6);
if ( linked == null )
try { linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)"), null); }
catch (LinkageError error) { linked = Linkage.keep(6, null, error); }
try { return ( boolean ) ((CallSite)(linked.get())).getTarget().invokeExact(value); }
catch (Throwable thrown) { throw Linkage.pass(thrown); } }
private static boolean callIsLiteral6(String value) { Linkage linked = Linkage.cells.get(7);
if ( linked == null )
try { linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)"), null); }
catch (LinkageError error) { linked = Linkage.keep(7, null, error); }
try { return ( boolean ) ((CallSite)(linked.get())).getTarget().invokeExact(value); }
catch (Throwable thrown) { throw Linkage.pass(thrown); } }
/**
 * Links pzEnabledSkipLocalization from pega_uiengine_pzcontrol as a (ClipboardProperty,
 * String)boolean site; its result decides whether a caption property is written without
 * localization.
 */
private static boolean callSkipLocalization7(ClipboardProperty propObj, String value) { Linkage linked = Linkage.cells.get(8);
if ( linked == null )
try { linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "pzEnabledSkipLocalization", skipLocalizationType(), "pega_uiengine_pzcontrol", "pzEnabledSkipLocalization--(ClipboardProperty,String)"), null); }
catch (LinkageError error) { linked = Linkage.keep(8, null, error); }
try { return ( boolean ) ((CallSite)(linked.get())).getTarget().invokeExact(propObj, value); }
catch (Throwable thrown) { throw Linkage.pass(thrown); } }
private static  MethodType skipLocalizationType() { Class<?>[] parameters = {ClipboardProperty.class, String.class};
return
MethodType.methodType(boolean.class, parameters); }
private static boolean callIsLiteral8(String value) { Linkage linked = Linkage.cells.get(9);
if ( linked == null )
try { linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)"), null); }
catch (LinkageError error) { linked = Linkage.keep(9, null, error); }
try { return ( boolean ) ((CallSite)(linked.get())).getTarget().invokeExact(value); }
catch (Throwable thrown) { throw Linkage.pass(thrown); } }
private static boolean callIsLiteral9(String value) { Linkage linked = Linkage.cells.get(10);
if ( linked == null )
try { linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)"), null); }
catch (LinkageError error) { linked = Linkage.keep(10, null, error); }
try { return ( boolean ) ((CallSite)(linked.get())).getTarget().invokeExact(value); }
catch (Throwable thrown) { throw Linkage.pass(thrown); } }
private static boolean callIsLiteral10(String value) { Linkage linked = Linkage.cells.get(11);
if ( linked == null )
try { linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)"), null); }
catch (LinkageError error) { linked = Linkage.keep(11, null, error); }
try { return ( boolean ) ((CallSite)(linked.get())).getTarget().invokeExact(value); }
catch (Throwable thrown) { throw Linkage.pass(thrown); } }
private static boolean callSkipLocalization11(ClipboardProperty propObj, String value) { Linkage linked = Linkage.cells.get(12);
if ( linked == null )
try { linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "pzEnabledSkipLocalization", skipLocalizationType(), "pega_uiengine_pzcontrol", "pzEnabledSkipLocalization--(ClipboardProperty,String)"), null); }
catch (LinkageError error) { linked = Linkage.keep(12, null, error); }
try { return ( boolean ) ((CallSite)(linked.get())).getTarget().invokeExact(propObj, value); }
catch (Throwable thrown) { throw Linkage.pass(thrown); } }
private static boolean callIsLiteral12(String value) { Linkage linked = Linkage.cells.get(13);
if ( linked == null )
try { linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)"), null); }
catch (LinkageError error) { linked = Linkage.keep(13, null, error); }
try { return ( boolean ) ((CallSite)(linked.get())).getTarget().invokeExact(value); }
catch (Throwable thrown) { throw Linkage.pass(thrown); } }
private static boolean callIsLiteral13(String value) { Linkage linked = Linkage.cells.get(14);
if ( linked == null )
try { linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)"), null); }
catch (LinkageError error) { linked = Linkage.keep(14, null, error); }
try { return ( boolean ) ((CallSite)(linked.get())).getTarget().invokeExact(value); }
catch (Throwable thrown) { throw Linkage.pass(thrown); } }
private static boolean callIsLiteral14(String value) { Linkage linked = Linkage.cells.get(15);
if ( linked == null )
try { linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)"), null); }
catch (LinkageError error) { linked = Linkage.keep(15, null, error); }
try { return ( boolean ) ((CallSite)(linked.get())).getTarget().invokeExact(value); }
catch (Throwable thrown) { throw Linkage.pass(thrown); } }
//==========LINKAGE SUPPORT=====================//
private static final class Linkage {
/**
 * Sixteen slots, one per cached item: cell 1 holds the bootstrap handle and each other cell holds
 * one call site.
 */
private static final AtomicReferenceArray<Linkage>
cells = new AtomicReferenceArray<>(16);
/**
 * A Linkage holds either a linked value or the LinkageError raised while linking; a failed link is
 * never retried.
 */
final Object value;
final LinkageError error;
Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
/**
 * compareAndSet stores only into an empty slot, and the slot is then re-read, so threads that link
 * the same site at once all use whichever result was stored first, and a stored failure is never
 * replaced.
 */
static Linkage keep(int cell, Object value, LinkageError error) {
cells.compareAndSet(cell, (Linkage)(null), new
Linkage(value, error));
return cells.get(cell); }
/**
 * Every access rethrows the cached linking error if there is one; otherwise it returns the linked
 * value.
 */
Object get() { if ( error != (null) ) throw error; return value; }
/**
 * Runs the bootstrap with the lookup, method name, method type and the library descriptors. The
 * result must be a CallSite whose target type equals the requested type, argument 2; otherwise a
 * ClassCastException or WrongMethodTypeException is wrapped in BootstrapMethodError, while Errors
 * pass through unwrapped.
 */
static Object site(MethodHandle bootstrap, Object ... arguments) { try {
Object made = bootstrap.invokeWithArguments(arguments);
if ( !(made instanceof CallSite) ) throw new ClassCastException();
if ( !((CallSite) made).getTarget().type().equals(arguments[2]) )
throw new WrongMethodTypeException();
return made;
} catch (Error error) {throw error;}
catch ( Throwable thrown ) { throw new BootstrapMethodError(thrown); } }
static Object constant(MethodHandle bootstrap, Object ... arguments) { try {
if ( bootstrap.type().parameterCount() < 2 ||
bootstrap.type().parameterType(0) !=
MethodHandles.Lookup.class )
throw new BootstrapMethodError();
Object made = bootstrap.invokeWithArguments(arguments);
return MethodHandles.identity(( Class<?> ) arguments[2]).invoke(made);
} catch (Error error) {throw error;}
catch ( Throwable thrown ) { throw new BootstrapMethodError(thrown); } }
/**
 * Maps a reflective lookup failure to a LinkageError. A LinkageError cause is returned as is;
 * IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to their Error
 * counterparts, and anything else to IncompatibleClassChangeError. The original cause is kept for
 * tracing.
 */
static LinkageError failure(ReflectiveOperationException thrown) {
if ( thrown.getCause() instanceof LinkageError )
return ((LinkageError) (thrown.getCause()));
LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
if ( thrown instanceof IllegalAccessException ) error = new IllegalAccessError(thrown.getMessage());
if ( thrown instanceof NoSuchMethodException ) error = new NoSuchMethodError(thrown.getMessage());
if ( thrown instanceof NoSuchFieldException ) error = new NoSuchFieldError(thrown.getMessage());
error.initCause(thrown.getCause() == (null) ? thrown :
thrown.getCause());
return error; }
/**
 * The unchecked cast to T lets any Throwable, checked ones included, leave through a method
 * declared to throw only T, which callers infer as RuntimeException. It never returns normally;
 * the throw at each call site only satisfies the compiler.
 */
static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; } }
//=====================================//
}
