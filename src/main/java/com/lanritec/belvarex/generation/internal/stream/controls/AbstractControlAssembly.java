/*
 * Writes Java source for UI control templates: methods append generated code lines through the
 * assembler's emitln and record metadata entries on named metadata pages through its UI assembly.
 * A generator calls startTemplateGeneration to create the metadataPage, cellPage, modePage1 and
 * modePage2 pages and declare shared locals. It then emits its control-specific content and calls
 * endTemplateGeneration, which nests the pages, adds script dependencies and brackets the
 * component. When shouldGenerateVTableAssembly is true, most settings are read by the emitted code
 * at run time; otherwise they are read now and inlined. The ctPropRefs list gathers property
 * references until registerPropsWithCT emits tracking calls for them.
 */
package com.lanritec.belvarex.generation.internal.stream.controls;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.generation.internal.stream.AssemblyStreamSupport;
import com.lanritec.belvarex.generation.internal.stream.TemplateGenerationUtils;
import com.lanritec.belvarex.generation.internal.stream.UIActionsStreamBuilder;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.belvarex.pub.runtime.IControlRuntimeUtilities;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractControlAssembly {
   /**
    * Registered with ModuleVersion when the class loads; no other member reads it.
    */
   private static final String VERSION = ModuleVersion.register("$Id: AbstractControlAssembly.java 207792 2016-08-15 13:31:57Z jdoe $");
   /**
    * Generation context page, passed to UIActionsStreamBuilder.generateUIActions when action
    * strings are built. The static JSP-fragment helpers take a page of the same role as a
    * parameter and read the assembler from it.
    */
   protected final ClipboardPage  pyGenJava;
   /**
    * Destination of every emitted line and, through getUIAssembly, of metadata entries and of the
    * unique ids drawn with getStreamUniqueID. Its thread also supplies tools in the constructor.
    */
   protected final AssemblyStreamSupport assembler;
   /**
    * Generation-time API taken from the assembler's thread. It supplies parameters such as
    * skipDoubleEscape and bIncludeSpellChecker, the dictionary and the vtable switch. Emitted
    * lines also mention a local called tools; that one belongs to the generated class, not to this
    * field.
    */
   protected final PublicAPI tools;
   /**
    * Property references collected for change tracking. The list is passed as an argument to the
    * pzControlActionTokenizer call in getFieldValuePropValueWithoutLocalize and
    * getFieldValueorPropValue. registerPropsWithCT turns each entry into an emitted
    * trackValueChanges call and, with clear set, empties the list.
    */
   protected  List<String> ctPropRefs =null;
   /**
    * Obtained once from the engine provider when the class loads and shared by every instance. It
    * is called directly at generation time by the non-vtable field-value helpers. Emitted vtable
    * code calls a variable of the same name, which must be in scope in the generated class.
    */
   private static IControlRuntimeUtilities  controlRuntimeUtilities = PREngineProvider.getGen().getRuntimeUtilitiesForControl();

/**
 * Flag value stored in the behavior info map; getInfoFromBehaviors writes only TRUE_VAL, and
 * generateActionIncludes compares against it with equals, so an absent key counts as not set.
 */
protected  static final String TRUE_VAL = "T";
protected  static final String FALSE_VAL = "F";


/**
 * Integer keys of the map built by getInfoFromBehaviors. It sets SMART_INFO, DELETE_ROW, MENU,
 * MENU_ONLOAD, RELOAD_ACTION and MENU_NAV_RULE; MENU_NAV_RULE holds a data source name rather than
 * a flag. generateActionIncludes reads SMART_INFO and MENU.
 */
protected  static final  int SMART_INFO = 1;
protected  static final  int DELETE_ROW = 2;
protected  static final  int MENU = 3;
protected  static final  int MENU_ONLOAD = 4;
protected  static final  int RELOAD_ACTION = 5;
protected  static final  int ONLOAD_NAV_RULE = 6;
protected  static final  int LINK_TEMPLATE = 7;
protected  static final  int LABEL_TEMPLATE = 8;
protected  static final  int NAV_ID = 9;
protected  static final  int MENU_NAV_RULE = 10;
protected  static final  int VIDEO_TEMPLATE = 11;
protected  static final  int BUTTON_TEMPLATE = 12;


/**
 * Maps a control type, or an include group whose name starts with pz, to a comma-separated list of
 * Java string literals naming script files. endTemplateGeneration splices a value verbatim into an
 * emitted addDependentScripts or addAdditionalScripts argument list, so each value must stay valid
 * Java argument text.
 */
protected static StringMap TYPE_TO_SCRIPT_MAP = new HashStringMap();

/**
 * Metadata page names. startTemplateGeneration creates the first four and endTemplateGeneration
 * nests them. genPropInModePage builds "modePage" + index, so indexes 1 and 2 reach MODEPAGE1 and
 * MODEPAGE2. FROMDATE and TODATE are the targets of genPropInDatePage.
 */
protected final static String METADATAPAGE = "metadataPage";
protected final static String CELLPAGE = "cellPage";
protected final static String MODEPAGE1 = "modePage1";
protected final static String MODEPAGE2 = "modePage2";
protected final static String FROMDATE = "startDateConfig";
protected final static String TODATE = "endDateConfig";
/**
 * Values of .pyListDataSource.pyListSource that getDataSourcePage and generateListSourceMetadata
 * branch on; each one picks a different subpage of .pyListDataSource.
 */
protected final static String SOURCE_DATAPAGE = "datapage" ;
protected final static String SOURCE_PAGELIST = "pageList";
protected final static String SOURCE_RD = "reportdefinition" ;
/**
 * Metadata page names for the data page branch of generateListSourceMetadata. PYDATAPAGEPARAMS is
 * also the property that holds the parameter list on the data source page. PX_DROPDOWN is passed
 * to emitMetadata when parameter names are recorded.
 */
protected final static String PYDATAPAGE = "pyDataPage";
protected final static String PYLISTDATASOURCE = "pyListDataSource";
protected final static String PYDATAPAGEPARAMS = "pyDataPageParams";
protected final static String PX_DROPDOWN = "pxDropdown";
protected final static String PYUSERDATA =  "pyUserData";
/**
 * Set from the constructor argument; shouldGenerateVTableAssembly also needs the tools-level
 * switch before any vtable code is emitted.
 */
protected boolean vtableEnabled;

static{
	// Each value already carries the surrounding quotes of every file name, so it can go between
	// the parentheses of an emitted call without further quoting; a one-file entry becomes a
	// single literal.
	TYPE_TO_SCRIPT_MAP.putString("pxLink" ,"\"pzpega_ui_template_link.js\""); //$NON-NLS-1$ //$NON-NLS-2$
	TYPE_TO_SCRIPT_MAP.putString("pxDisplayText" ,"\"pzpega_ui_formatNumber.js\",\"pzpega_ui_markdown_it.js\",\"pzXss.js\", \"pzpega_ui_advancedtext.js\",\"pzpega_ui_template_displayText.js\",\"pzpega_ui_calendar_util.js\",\"pzpega_ui_calendar_dbp.js\",\"pzpega_ui_calendar.js\",\"pzpega_ui_formatDateTime.js\",\"pzpega_moment_with_locales.js\",\"pzPega_moment_timezone_with_data.js\""); //$NON-NLS-1$ //$NON-NLS-2$
	TYPE_TO_SCRIPT_MAP.putString("pxDropdown" ,"\"pzpega_ui_template_dropdown.js\",\"pzpega_control_dropdown.js\",\"pzpega_ui_dropdown.js\",\"pzpega_control_dropdownbutton.js\""); //$NON-NLS-1$ //$NON-NLS-2$
	TYPE_TO_SCRIPT_MAP.putString("pxRadioButtons" ,"\"pzpega_control_radiogroup.js\",\"pzpega_ui_template_radiogroup.js\""); //$NON-NLS-1$ //$NON-NLS-2$
	TYPE_TO_SCRIPT_MAP.putString("pxAutoComplete" ,"\"pzpega_ui_template_autocomplete.js\""); //$NON-NLS-1$
	// Extra bundle that endTemplateGeneration adds only for pxAutoComplete.
	TYPE_TO_SCRIPT_MAP.putString("pzAutoCompleteAGIncludes" ,"\"pzpega_ui_template_autocompleteResults.js\",\"pzpega_control_autocompleteag.js\""); //$NON-NLS-1$
	
	TYPE_TO_SCRIPT_MAP.putString("pxAnyPicker" ,"\"pzpega_ui_template_anypicker.js\",\"pzpega_ui_template_anypicker_results.js\",\"pzpega_control_anypicker.js\""); //$NON-NLS-1$
	TYPE_TO_SCRIPT_MAP.putString("pxTextInput" ,"\"pzpega_control_textinput.js\",\"pzpega_ui_template_textinput.js\",\"pzpega_ui_formatNumber.js\""); //$NON-NLS-1$ //$NON-NLS-2$
	TYPE_TO_SCRIPT_MAP.putString("pxIcon" ,"\"pzpega_ui_template_icon.js\""); //$NON-NLS-1$			
	TYPE_TO_SCRIPT_MAP.putString("pxTextArea" ,"\"pzpega_control_textarea.js\",\"pzpega_ui_template_textarea.js\""); //$NON-NLS-1$			
	TYPE_TO_SCRIPT_MAP.putString("pxCheckbox" ,"\"pzpega_ui_template_checkbox.js\",\"pzpega_control_checkbox.js\""); //$NON-NLS-1$ //$NON-NLS-2$
	TYPE_TO_SCRIPT_MAP.putString("pxDateTime" ,"\"pzpega_ui_template_datetime.js\",\"pzpega_control_datePicker.js\""); //$NON-NLS-1$ //$NON-NLS-2$
	
	TYPE_TO_SCRIPT_MAP.putString("pxDateRange" ,"\"pzpega_ui_template_daterange.js\",\"pzpega_ui_daterangepicker.js\",\"pzpega_control_daterange.js\""); //$NON-NLS-1$ //$NON-NLS-2$

	TYPE_TO_SCRIPT_MAP.putString("pxVideo" ,"\"pzpega_ui_template_video.js\""); //$NON-NLS-1$ //$NON-NLS-2$
	TYPE_TO_SCRIPT_MAP.putString("pxButton" ,"\"pzpega_ui_template_button.js\""); //$NON-NLS-1$ //$NON-NLS-2$
	TYPE_TO_SCRIPT_MAP.putString("pxHidden" ,"\"pzpega_ui_template_hidden.js\""); //$NON-NLS-1$ //$NON-NLS-2$

    TYPE_TO_SCRIPT_MAP.putString("pxMultiSelect" ,"\"pzpega_ui_template_multiselect.js\",\"pzpega_control_multiselect.js\",\"pzpega_ui_template_multiselect_capsule.js\",\"pzpega_ui_template_multiselectResults.js\""); //$NON-NLS-1$ //$NON-NLS-2$
    
    TYPE_TO_SCRIPT_MAP.putString("pxTimeline" ,"\"pzpega_moment_with_locales.js\",\"pzPega_moment_timezone_with_data.js\",\"pzpega_vis.js\",\"pzPega_ui_timeline.js\",\"pzPega_ui_template_timeline.js\",\"pzPega_ui_timelineProxy.js\"");
    TYPE_TO_SCRIPT_MAP.putString("pxSlider" ,"\"pzpega_ui_template_slider.js\",\"pzpega_control_slider.js\"");
    // pzDecimalInclude and pzDateCommonInclude are not control types. endTemplateGeneration adds
    // pzDecimalInclude as an extra bundle for pxDisplayText or pxTextInput, and
    // pzDateCommonInclude for pxDateRange or pxDateTime.
    TYPE_TO_SCRIPT_MAP.putString("pzDecimalInclude" ,"\"pzpega_ui_decimal.js\""); //$NON-NLS-1$

    TYPE_TO_SCRIPT_MAP.putString("pzDateCommonInclude" ,"\"pzpega_ui_calendar_util.js\",\"pzpega_ui_calendar_dbp.js\",\"pzpega_ui_calendar.js\",\"pzpega_ui_spinner.js\",\"pzpega_ui_formatDateTime.js\",\"pzpega_moment_with_locales.js\",\"pzPega_moment_timezone_with_data.js\""); //$NON-NLS-1$			
}


/**
 * The instance flag and tools.isVTableEnabledForControls must both be true; the tools switch is
 * asked on every call where the flag is set. The two-argument constructor passes false, so such
 * instances take the non-vtable paths unless a subclass sets vtableEnabled. Many methods below
 * branch on this result to choose between run-time and generation-time evaluation.
 */
public boolean shouldGenerateVTableAssembly(){
	return     isVtableEnbaled() && tools.isVTableEnabledForControls();
}

/**
 * Reports the constructor flag alone, without the tools switch that shouldGenerateVTableAssembly
 * also checks.
 */
public boolean isVtableEnbaled() {
	return vtableEnabled;
}

/**
 * Turns a value into Java literal text for emitted code. Each double quote gets a backslash and
 * the whole is then wrapped in quotes, so ab"c becomes "ab\"c". Backslashes are left as they are.
 * A null input returns null, which the callers' string concatenation writes into the emitted
 * source as the bare word null.
 */
public String getQuotedString(String string){
	if(string != null){
		if (string.contains("\"")) {
			string = string.replace("\"", "\\\"");
		}
		return quoteStr(string);
	}
	return null;
	
}

/**
 * Vtable generation is off for instances built this way.
 */
public AbstractControlAssembly(AssemblyStreamSupport assembler, ClipboardPage pyGenJava )
{
   this(assembler,pyGenJava,false);
}

/**
 * tools is taken from the assembler's thread here, so the assembler must already have a thread.
 * Each instance gets its own empty ctPropRefs list.
 */
public AbstractControlAssembly(AssemblyStreamSupport assembler, ClipboardPage pyGenJava, boolean vtableEnalbed )
{
	this.vtableEnabled = vtableEnalbed;
	this.assembler = assembler;
    this.pyGenJava = pyGenJava;
	this.tools = assembler.getThread().getPublicAPI();
	 this.ctPropRefs = new ArrayList<String>();
}

/**
 * Returns the class-wide instance fetched at class load; every generator shares it.
 */
public IControlRuntimeUtilities getRuntimeUtilities(){
	return controlRuntimeUtilities;
}

/**
 * Returns Java expression text for a value. A literal propRef first gets an emitted standalone
 * getLocalizedTextForString statement keyed by fieldName, with the text plus repeatIndx. It is
 * then returned as a quoted, unlocalized literal, so "Save" with its quotes returns the literal
 * "Save". Any other value goes to the pzControlActionTokenizer rule together with ctPropRefs, and
 * that rule's result is returned as is.
 */
protected String getFieldValuePropValueWithoutLocalize(ClipboardPage cellPage, ClipboardPage modePage,  String propRef, String fieldName) {
	Object[] args1 = {propRef};
	Object[] args2 = {propRef, this.ctPropRefs,false,false};
	if((Boolean)TemplateGenerationUtils.invokeRUF("pega_rules_string", "isLiteral",args1)){
		assembler.emitln("tools.getLocalizedTextForString(\"" + fieldName + "\"," + quoteStr(trimEscapeQuote(propRef)) +"+repeatIndx,StreamBuilder.FMT_LITERAL);");
		// Strips one enclosing pair of quotes and then escapes each remaining quote, so the text
		// "He said "no"" becomes "He said \"no\"" wrapped in new quotes.
		return "\""+ propRef.replaceAll("^\"(.*)\"$", "$1").replaceAll("\"", "\\\\\"") +"\"";
	 }else{
		 return (String)TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzControlActionTokenizer",args2);

	 }
	
}
/**
 * Keeps the required-when block as well as the disable-when handling.
 */
protected void setExpressionId(ClipboardPage modePage, int index){    
	setExpressionId(modePage, index, false);
}

/**
 * Emits run-time code that registers client-side conditions with the expression evaluator and then
 * stores the shared expressionId on modePage<index>. The disable condition is pyDisabledWhen, or
 * the constant "true" when pyDisabled is set without a condition, and it is emitted only when
 * pyRunOnClient is "true". Unless ignoreRequiredWhen is set, the required condition is read at run
 * time from the REQUIRED_WHEN parameter. The emitted code relies on the expressionId and
 * expression locals from startTemplateGeneration.
 */
protected void setExpressionId(ClipboardPage modePage, int index, boolean ignoreRequiredWhen){
	String pyDisabledWhen =  modePage.getStringIfPresent("pyDisabledWhen");
	String pyRunOnClient =  modePage.getString("pyRunOnClient");
	boolean disablePropWhen = modePage.getProperty("pyDisabled").toBoolean();
	String disable_when = null;
	
	// Example: pyDisabled true with an empty pyDisabledWhen gives disable_when "true". pyDisabled
	// false leaves it null, so no disable code is emitted.
	if(disablePropWhen){
		if( pyDisabledWhen != null && !"".equals(pyDisabledWhen)){
			disable_when = pyDisabledWhen;
		}else{
			disable_when = "true";
		}
	}
	if(!ignoreRequiredWhen){
		assembler.emitln("String requiredWhen = pzAuto.getUIComponentRuntime().getStreamTools().getParamValue(\"REQUIRED_WHEN\");");
		assembler.emitln("String requiredWhenROC = pzAuto.getUIComponentRuntime().getStreamTools().getParamValue(\"REQUIRED_WHEN_ROC\");");

		// At run time the expression is registered only when REQUIRED_WHEN holds a real condition
		// (not empty, "always", "null" or "never") and REQUIRED_WHEN_ROC is "true".
		assembler.emitln("if (!\"\".equals(requiredWhen) && !\"always\".equals(requiredWhen)"
				+ "&& !\"null\".equals(requiredWhen) && !\"never\".equals(requiredWhen) && \"true\".equals(requiredWhenROC)) {");
		
		// A new unique id is drawn at generation time for each such block. The emitted check keeps
		// an id already set at run time, so the required and disable expressions end up under one
		// expressionId.
		assembler.emitln("if(StringUtils.isBlank(expressionId)){");
		assembler.emitln("expressionId = "+ assembler.getUIAssembly().getStreamUniqueID() +";");
		assembler.emitln("}");
		assembler.emitln("expression = pzAuto.getUIComponentRuntime().getExpressionEvaluator().addExpression(com.lanritec.belvarex.priv.runtime.ui.IExpressionEvaluator.REQUIRED_WHEN, requiredWhen, expressionId);");
		assembler.emitln("}");
	}
	
	if(disable_when != null && "true".equals(pyRunOnClient)){
		// Double quotes become single quotes so the condition fits inside the emitted Java string
		// literal; .Status=="Open" becomes .Status=='Open'.
		disable_when = disable_when.replace("\"", "'");
		assembler.emitln("if(StringUtils.isBlank(expressionId)){");
		assembler.emitln("expressionId = "+ assembler.getUIAssembly().getStreamUniqueID() +";");
		assembler.emitln("}");
		assembler.emitln("expression = pzAuto.getUIComponentRuntime().getExpressionEvaluator().addExpression(com.lanritec.belvarex.priv.runtime.ui.IExpressionEvaluator.DISABLE_WHEN, \""+disable_when + "\", expressionId);");
	}
	
	// The pyExpressionId entry is emitted inside this run-time check and refers to whatever id the
	// blocks above left in expressionId.
	assembler.emitln("if(expressionId !=null && expressionId.length() > 0){");
	genPropInModePage(index, "pyExpressionId",  "expressionId");
	assembler.emitln("}");
}


protected void registerObfuscatedWhen(ClipboardPage modePage, int index){
	String pyObfuscated = modePage.getString("pyObfuscated");
	String pyObfuscatedWhen = modePage.getStringIfPresent("pyObfuscatedWhenCond");
	boolean obfuscatedCondition = false ;
	String strObfuscatedWhenCode = "";
	if("true".equals(pyObfuscated)  && !StringUtils.isBlank(pyObfuscatedWhen) ){
		strObfuscatedWhenCode = assembler.getStreamWhenExpressionCode(null, pyObfuscatedWhen);
	    obfuscatedCondition = true ;
	}
	// Both values are spliced into the emitted vtable call as raw expression text, so a blank one
	// is replaced by the empty literal "" to keep the argument list well formed.
	if (StringUtils.isBlank(pyObfuscatedWhen)){
		pyObfuscatedWhen = "\"\"";
	}	
	if (StringUtils.isBlank(strObfuscatedWhenCode)){
		strObfuscatedWhenCode = "\"\"";
	}
	
	if(shouldGenerateVTableAssembly()) {
		assembler.emitln("String pyObfuscatedWhen = modePageData"+index+".getStringIfPresent(\"pyObfuscatedWhenCond\");");
		assembler.emitln("String strObfuscatedWhenCode = paramPage.getStringIfPresent(\"pyObfuscatedWhenCode_RO\");");
		assembler.emitln("controlRuntimeUtilities.registerObfuscatedWhen(modePage"+index +", pyObfuscated_RO, pyObfuscatedWhen, strObfuscatedWhenCode,"+pyObfuscatedWhen+","+strObfuscatedWhenCode+", controlUniqueHash, pzAuto);");
	}else if("true".equals(pyObfuscated)){
		if (obfuscatedCondition){
			
			String pyObfuscatedWhenId = assembler.getUIAssembly().getStreamUniqueID();
			assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addWhen("+strObfuscatedWhenCode+","+pyObfuscatedWhenId+");");
			assembler.getUIAssembly().emitNewMetadataInstance("pxWhenIdentifiers");
			assembler.getUIAssembly().emitEmbedMetadata(UIComponentConstants.PXWHENIDENTIFIERS.getNormalizedName(),"pxWhenIdentifiers","modePage"+index);
			assembler.getUIAssembly().emitMetadataAsRaw(UIComponentConstants.PYOBFUSCATEDWHENID.getNormalizedName(), pyObfuscatedWhenId , "pxWhenIdentifiers");
			
		}else{
			genPropInModePage(index, "pyObfuscated" , "\"always\"");
		}
	}	
}

/**
 * Registers the property's error messages with the runtime context tree and records the id used
 * under pxErrorIdentifiers on modePage<index>. Non-vtable code passes strPropName as a literal
 * together with a fresh unique id. Vtable code uses the run-time propName local and
 * controlUniqueHash + "_6". The same id expression goes to addErrors and to pyErrorId, so the two
 * match.
 */
protected void registerErrorMessages(int index, String strPropName) {
	String refErrorId = assembler.getUIAssembly().getStreamUniqueID();
	if(shouldGenerateVTableAssembly()){
		assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addErrors(propName,controlUniqueHash + \"_6\");");
	}else{
		assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addErrors(\"" + strPropName + "\"," +refErrorId+ ");");
	}
	assembler.getUIAssembly().emitNewMetadataInstance("pxErrorIdentifiers");
	assembler.getUIAssembly().emitEmbedMetadata(UIComponentConstants.PXERRORIDENTIFIERS.getNormalizedName(), "pxErrorIdentifiers","modePage"+index);
	if(shouldGenerateVTableAssembly()){
		assembler.getUIAssembly().emitMetadataAsRaw(UIComponentConstants.PYERRORID.getNormalizedName(), "controlUniqueHash + \"_6\"" , "pxErrorIdentifiers");
	}else{
		assembler.getUIAssembly().emitMetadataAsRaw(UIComponentConstants.PYERRORID.getNormalizedName(), refErrorId , "pxErrorIdentifiers");
	}	
}

/**
 * Emits disabled-when and required-when handling for a mode page. In vtable mode only run-time
 * utility calls are emitted: ignoreRequiredWhen is reassigned from getWhenIdentifierMetadata, and
 * the ExpressionPojo returned by setExpressionId fills expression and expressionId when its fields
 * are non-null. The brace after the final setExpressionId call closes the else branch. The
 * generation-time disabled and required handling, and that setExpressionId call, therefore run
 * only when vtable generation is off.
 */
protected void registerDisabledAndRequiredWhen(ClipboardPage modePage, int index, boolean ignoreRequiredWhen){
	String pyDisabledNew = modePage.getString("pyDisabledNew");
	String pyDisabledWhen =  modePage.getStringIfPresent("pyDisabledWhen");

	String pyRunOnClient =  modePage.getString("pyRunOnClient");
	boolean disabledControl = modePage.getProperty("pyDisabled").toBoolean();
    boolean isWhenIdentifierCreated = false;
	if(shouldGenerateVTableAssembly()){
		assembler.emitln("boolean ignoreRequiredWhen = "+ignoreRequiredWhen+";");
		assembler.emitln("ignoreRequiredWhen = controlRuntimeUtilities.getWhenIdentifierMetadata(modePage"+index+", modePageData"+index+", controlUniqueHash, pzAuto, ignoreRequiredWhen);");
		assembler.addImport("com.lanritec.belvarex.pub.runtime.IControlRuntimeUtilities.ExpressionPojo");
		assembler.emitln("ExpressionPojo expr = controlRuntimeUtilities.setExpressionId(modePage"+index+", ignoreRequiredWhen, modePageData"+ index+", pzAuto, controlUniqueHash, expressionId);");
		assembler.emitln("if(expr != null) {");
		assembler.emitln("if(expr.expression != null) {");
		assembler.emitln("expression = expr.expression;");
		assembler.emitln("}");
		assembler.emitln("if(expr.expressionId != null) {");
		assembler.emitln("expressionId = expr.expressionId;");
		assembler.emitln("}");
		assembler.emitln("}");
		
	}else {
		// Server-side conditions (pyRunOnClient not "true") with pyDisabledNew "true" or "truewhn"
		// become a when registered under a new id and recorded in pxWhenIdentifiers. Client-side
		// ones are emitted later by setExpressionId, which rereads the same settings. pyDisabled
		// without a condition records disabled as "always".
		if(disabledControl){
		if( pyDisabledWhen != null && !"".equals(pyDisabledWhen)){
			if ( ("true".equals(pyDisabledNew) || "truewhn".equals(pyDisabledNew )) && pyDisabledWhen != null && !"".equals(pyDisabledWhen) && !"true".equals(pyRunOnClient)   ){
				String pyDisabledWhenId = assembler.getUIAssembly().getStreamUniqueID();
				assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addWhen(\""+pyDisabledWhen.replace('"', '\'') + "\","+ pyDisabledWhenId +");");
				assembler.getUIAssembly().emitNewMetadataInstance("pxWhenIdentifiers");
				// Marks that pxWhenIdentifiers already exists, so the required-when branch below
				// adds its id to the same instance instead of creating a second one.
				isWhenIdentifierCreated = true;
				assembler.getUIAssembly().emitEmbedMetadata(UIComponentConstants.PXWHENIDENTIFIERS.getNormalizedName(),"pxWhenIdentifiers","modePage"+index);
				assembler.getUIAssembly().emitMetadataAsRaw(UIComponentConstants.PYDISABLEDWHENID.getNormalizedName(), pyDisabledWhenId , "pxWhenIdentifiers");
				if("truewhn".equals(pyDisabledNew)) {
					// For "truewhn" the condition name and the class read at run time from the
					// stream properties are also recorded; plain "true" records only the id.
					assembler.getUIAssembly().emitMetadataAsRaw(UIComponentConstants.PYDISABLEDWHENNAME.getNormalizedName(), "\""+pyDisabledWhen+"\"", "pxWhenIdentifiers");
					assembler.getUIAssembly().emitMetadataAsRaw(UIComponentConstants.PYDISABLEDWHENCLASS.getNormalizedName(), "((String)pega.getStreamProperties().get(\"pyClassName\"))", "pxWhenIdentifiers");
				}
			}
		}else{	
			genPropInModePage(index, "disabled", "\"always\"");		
		}
	}
	// ignoreRequiredWhen is forced to true and set back to false only for a client-side required
	// condition, so the final setExpressionId call emits its REQUIRED_WHEN block in that case
	// alone. Example: pyRequired true, pyRequiredWhen IsNew, pyRequiredNew "truewhn" and
	// pyReqRunOnClient not "true" register IsNew under a new id with its name and class.
	// setExpressionId then skips the required block.
	if (!ignoreRequiredWhen) {
		ignoreRequiredWhen = true;
		// Check if property is required
		String pyRequiredNew = modePage.getString("pyRequiredNew");
		String pyRequiredWhen = modePage.getStringIfPresent("pyRequiredWhen");
		String pyReqRunOnClient = modePage.getString("pyReqRunOnClient");
		boolean isRequired = modePage.getProperty("pyRequired").toBoolean();

		if (isRequired) {
			if (pyRequiredWhen != null && !"".equals(pyRequiredWhen)) {
				if (("true".equals(pyRequiredNew) || "truewhn".equals(pyRequiredNew))
						&& pyRequiredWhen != null && !"".equals(pyRequiredWhen)) {
					if ("true".equals(pyReqRunOnClient)) {
						ignoreRequiredWhen = false;
					} else {
						String pyRequiredWhenId = assembler.getUIAssembly().getStreamUniqueID();
						assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addWhen(\""
								+ pyRequiredWhen.replace('"', '\'') + "\"," + pyRequiredWhenId + ");");
						if (!isWhenIdentifierCreated) {
							assembler.getUIAssembly().emitNewMetadataInstance("pxWhenIdentifiers");
							isWhenIdentifierCreated = true;
						}
						assembler.getUIAssembly().emitEmbedMetadata(UIComponentConstants.PXWHENIDENTIFIERS.getNormalizedName(),
								"pxWhenIdentifiers", "modePage" + index);
						assembler.getUIAssembly().emitMetadataAsRaw(UIComponentConstants.PYREQUIREDWHENID.getNormalizedName(),
								pyRequiredWhenId, "pxWhenIdentifiers");
						if ("truewhn".equals(pyRequiredNew)) {
							assembler.getUIAssembly().emitMetadataAsRaw(UIComponentConstants.PYREQUIREDWHENNAME.getNormalizedName(),
									"\"" + pyRequiredWhen + "\"", "pxWhenIdentifiers");
							assembler.getUIAssembly().emitMetadataAsRaw(UIComponentConstants.PYREQUIREDWHENCLASS.getNormalizedName(),
									"((String)pega.getStreamProperties().get(\"pyClassName\"))",
									"pxWhenIdentifiers");
						}
					}
				}
			} else {
				// A required control without a condition is recorded as required "always".
				genPropInModePage(index, "required", "\"always\"");
			}
		}
	}
	
			
	// Passes the possibly updated ignoreRequiredWhen. setExpressionId then emits the client-side
	// disable conditions (pyRunOnClient "true") that the branch above skipped, and the
	// REQUIRED_WHEN block when it is allowed.
	setExpressionId(modePage , index, ignoreRequiredWhen);
	}
}

   /**
    * Emits code for a property reference. A parent. or top. reference, in any case, is resolved at
    * run time through tools.getProperty(...).getReference(); any other reference becomes a quoted
    * name. A reference starting with param. or Param. becomes tools.getParamValue(name) and is not
    * added with addProperty. With bLocalize the expression is also registered for localization.
    * When localPropName is given, that variable receives the expression: the reference text for a
    * property, the parameter's value for a parameter. Example: Param.Title emits no addProperty
    * and assigns tools.getParamValue("Title").
    */
   protected void registerNonLiteral(ClipboardPage modePage, String propRef, String fieldName, boolean bLocalize, String localPropName) {
	   String fullPropRef = trimEscapeQuote(propRef);
	   if (fullPropRef.toLowerCase().startsWith("parent.") || fullPropRef.toLowerCase().startsWith("top.")) {
		   fullPropRef = "tools.getProperty(\"" + fullPropRef + "\").getReference()";
	   } else {
		   fullPropRef = quoteStr(fullPropRef);
	   }

	   // The parameter test looks at the original propRef, so it overrides the parent./top. form
	   // built above.
	   if (propRef.startsWith("param.") || propRef.startsWith("Param.")){
		   fullPropRef = "tools.getParamValue(\"" +  propRef.substring((propRef.indexOf(".")+1)) + "\")";
	   }else{
		    assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addProperty("+ fullPropRef+ ");");
	   }
	   
	   if (bLocalize) {
			assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addLocalizedValue(" + fullPropRef + ", \"" + fieldName + "\");");
		}
	   
	   if (localPropName != null)
		   assembler.emitln(localPropName + " = " + fullPropRef + ";" );
}

   /**
    * Emits code for a literal value. With bLocalize the emitted code branches on canPackage. When
    * packaging, the text plus a tab and repeatIndx is looked up with getLocalizedTextForString.
    * Otherwise the text is registered with addLocalizedValue and is also looked up only when there
    * is no local variable to assign. If a variable is given, it then receives the unlocalized
    * literal. Without bLocalize, the skipDoubleEscape parameter picks between the raw text with
    * its outer quotes stripped and the quote-escaped form.
    */
   protected void registerLiteral(ClipboardPage modePage, String propRef, String fieldName, boolean bLocalize, String localPropName) {
	   String trimEscape = trimEscapeQuote(propRef);
	   if (bLocalize) {
			assembler.emitln("if(pega.getPackageRuntime().canPackage()){");
			assembler.increaseIndent();
			// In this source "\\t" writes the two characters backslash and t, which the emitted
			// literal turns into a tab. For the text Save, the lookup key is Save, a tab, then
			// repeatIndx.
			assembler.emitln("tools.getLocalizedTextForString(\"" + fieldName + "\"," + quoteStr(trimEscape + "\\t")+"+repeatIndx,StreamBuilder.FMT_LITERAL);");
			assembler.decreaseIndent();
			assembler.emitln("} else {");
			assembler.increaseIndent();
			assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addLocalizedValue(\"" + trimEscape + "\", \"" + fieldName + "\");");
			if (localPropName == null)
				assembler.emitln("tools.getLocalizedTextForString(\"" + fieldName + "\"," + quoteStr(trimEscape + "\\t")+"+repeatIndx,StreamBuilder.FMT_LITERAL);");
			assembler.decreaseIndent();
			assembler.emitln("}");
			if (localPropName != null)
				assembler.emitln(localPropName + " = " + quoteStr(trimEscape) + ";" );
		}else if ("true".equals(tools.getParamValue("skipDoubleEscape"))) {
			if (localPropName != null)
				assembler.emitln (localPropName + " = " + quoteStr(propRef.replaceAll("^\"(.*)\"$", "$1")) + ";");
			else
				assembler.emitln(quoteStr(trimEscape));
		} else {
			if (localPropName != null)
			    assembler.emitln(localPropName + " = " + quoteStr(trimEscape.replaceAll("\"", "\\\"")) + ";" );
			else
				assembler.emitln(quoteStr(trimEscape.replaceAll("\"", "\\\\\"")));

		}
    }

	/**
	 * Chooses between the two emitters. Escaped quotes are turned back into plain quotes before
	 * the literal test, so \"Hello\" counts as a literal. Only a value that is both non-literal
	 * and a property reference, such as .Name, goes to registerNonLiteral; anything else goes to
	 * registerLiteral.
	 */
	protected void registerPropertyReference(ClipboardPage modePage, String propRef, String fieldName, boolean bLocalize, String localPropName) {
			if(!StringUtils.isLiteral(propRef.replaceAll("\\\\\"","\"")) && StringUtils.isPropertyReference(propRef)){
				registerNonLiteral(modePage, propRef, fieldName, bLocalize, localPropName);
			}else{
				registerLiteral(modePage, propRef, fieldName, bLocalize, localPropName);		
			}
	}

	/**
	 * Emits code that fills a run-time map from each non-empty property name to a set of field
	 * names. It then draws a unique id, records it as pyResultsUniqueID on modePage1 and returns
	 * it for the load call. An empty field value still puts the property in the map, with an empty
	 * set. A name repeated in propList merges into one set at run time, so caption and group both
	 * set to .Label give {.Label: {pyCaption}}. fieldValueList must be at least as long as
	 * propList.
	 */
	protected String addListSourceInMetaData(String[] propList, String[] fieldValueList){
		assembler.emitln("Map<String, Object> listProperties = new HashMap<String, Object>();");
		String propFieldValue,propName;

		for (int propIdx = 0; propIdx < propList.length; propIdx++) {
			propName = propList[propIdx];
			propFieldValue = fieldValueList[propIdx];
			if (!"".equals(propName)) {
				assembler.emitln("if(listProperties.containsKey(" + quoteStr(trimEscapeQuote(propName)) + ")){");
				assembler.emitln("Set<String> currentPropFieldNames = (Set<String>)listProperties.get("+ quoteStr(trimEscapeQuote(propName))+");");
				if (!"".equals(propFieldValue)) {
					assembler.emitln("currentPropFieldNames.add(" + quoteStr(trimEscapeQuote(propFieldValue))+");");
				}
				assembler.emitln("listProperties.put("+ quoteStr(trimEscapeQuote(propName))+",currentPropFieldNames);");
				assembler.emitln("}else{");
				assembler.emitln("Set<String> fieldNames = new HashSet<String>();");
				if(!"".equals(propFieldValue)){
					assembler.emitln("fieldNames.add("+quoteStr(trimEscapeQuote(propFieldValue))+");");
				}
				assembler.emitln("listProperties.put("+quoteStr(trimEscapeQuote(propName))+",fieldNames);");
				assembler.emitln("}");
			}
		}
		String uniqueID = assembler.getUIAssembly().getStreamUniqueID();
		genPropInModePage(1, "pyResultsUniqueID", uniqueID);
		return uniqueID;
	}

	/**
	 * Emits a Map named <sourceType>Params, such as sourceDPParams, which later emitted load calls
	 * and listSourceInfo entries refer to. The parameter list is 1-based, so row i is read at i +
	 * 1. A null or empty list still emits the empty map declaration, and rows with an empty pyName
	 * are skipped. Names are quoted as they are; values pass through trimEscapeQuote first.
	 */
	protected void generateParameterData(ClipboardProperty listSourceParams, String sourceType) {
		assembler.emitln("Map<String, String> "+ sourceType +"Params = new HashMap<String, String>();");
		String paramName, paramValue;
		if (listSourceParams != null && listSourceParams.size() > 0) {
			for (int i = 0; i < listSourceParams.size(); i++) {
				paramName = listSourceParams.getStringValue(i + 1, "pyName");
				paramValue = listSourceParams.getStringValue(i + 1, "pyValue");
				if (!"".equals(paramName)) {
					assembler.emitln(sourceType +"Params.put(" + quoteStr(paramName) + ", " + quoteStr(trimEscapeQuote(paramValue))+");");
				}
			}
		}
	}
	
	/**
	 * Returns Java expression text for a value without emitting anything. A non-literal goes to
	 * the pzControlActionTokenizer rule together with ctPropRefs. A localized literal becomes a
	 * getLocalizedTextForString call on the text plus a tab and repeatIndx. An unlocalized literal
	 * becomes a quoted literal, with its inner quotes escaped unless the skipDoubleEscape
	 * parameter is "true".
	 */
	protected String getFieldValueorPropValue(ClipboardPage cellPage, ClipboardPage modePage,  String propRef, String fieldName,boolean bLocalize){
		Object[] args1 = {propRef};
		Object[] args2 = {propRef, this.ctPropRefs,false,false};
		if(bLocalize){
			if(!(Boolean)TemplateGenerationUtils.invokeRUF("pega_rules_string", "isLiteral",args1)){
				return (String) TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzControlActionTokenizer", args2);
			}else{
				return "tools.getLocalizedTextForString(\"" + fieldName + "\"," + quoteStr(trimEscapeQuote(propRef) + "\\t")+"+repeatIndx,StreamBuilder.FMT_LITERAL)";
			}
		}else{
			if(!(Boolean)TemplateGenerationUtils.invokeRUF("pega_rules_string", "isLiteral",args1)){
				return (String) TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzControlActionTokenizer", args2);
			 }else if ("true".equals(tools.getParamValue("skipDoubleEscape"))) {
					return "\""+propRef.replaceAll("^\"(.*)\"$", "$1")+"\"";
			 }else{
				 return "\""+ propRef.replaceAll("^\"(.*)\"$", "$1").replaceAll("\"", "\\\\\"") +"\"";
			 }
		}
		
	}
	   
	/**
	 * Opens privilege handling around a control. A unique id is drawn and a pxPrivilegeIdentifiers
	 * instance is created on every call, even when no privilege is named. With pyWhenNotMet "hide"
	 * the emitted code begins a view privilege that endControlPrivilege must close; with "disable"
	 * it adds the privilege. Call this method before the control's content and endControlPrivilege
	 * after it, with the same mode page.
	 */
	protected void beginControlPrivilege(ClipboardPage modePage){
		String pyPrivilegeId = assembler.getUIAssembly().getStreamUniqueID();
		String privilegeName =  modePage.getStringIfPresent("pyPrivilege");
		String pyWhenNotMet  = modePage.getStringIfPresent("pyWhenNotMet");
		assembler.getUIAssembly().emitNewMetadataInstance("pxPrivilegeIdentifiers");
		if(privilegeName != null && !"".equals(privilegeName)){
			if("hide".equals(pyWhenNotMet)){
				assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().beginViewPrivilege(\""+privilegeName + "\","+pyPrivilegeId+");");
				assembler.getUIAssembly().emitMetadataAsRaw(UIComponentConstants.PYVIEWPRIVILEGEWHENID.getNormalizedName(), pyPrivilegeId , "pxPrivilegeIdentifiers");
			}else if("disable".equals(pyWhenNotMet)){
				assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addPrivilege(\""+privilegeName + "\","+pyPrivilegeId+");");
				assembler.getUIAssembly().emitMetadataAsRaw(UIComponentConstants.PYDISABLEPRIVILEGEID.getNormalizedName(), pyPrivilegeId , "pxPrivilegeIdentifiers");
			}
			// Whenever a privilege is named, the identifiers instance is embedded in metadataPage
			// under the when-identifiers name, whatever pyWhenNotMet holds.
			assembler.getUIAssembly().emitEmbedMetadata(UIComponentConstants.PXWHENIDENTIFIERS.getNormalizedName(),  "pxPrivilegeIdentifiers", "metadataPage");
		}
	}

	/**
	 * Uses exactly the hide test of beginControlPrivilege, so each emitted beginViewPrivilege gets
	 * one endViewPrivilege and no other case emits one.
	 */
	protected void endControlPrivilege(ClipboardPage modePage){
		String privilegeName =  modePage.getStringIfPresent("pyPrivilege");
		String pyWhenNotMet  = modePage.getStringIfPresent("pyWhenNotMet");		
		if(privilegeName != null && !"".equals(privilegeName) && "hide".equals(pyWhenNotMet)){
			assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().endViewPrivilege();");
		}
	}
	
	/**
	 * Builds the href expression from pyFormatValue. "email" prefixes "mailto:" and "tel" prefixes
	 * "tel:" by emitted string concatenation, and "none" replaces the value with "#". Any other
	 * type, such as url, returns the value unchanged. The value is computed before the type check,
	 * so a "none" link still goes through getFieldValueorPropValue.
	 */
	protected String getHrefValue(String pyFormatType, ClipboardPage cellPage, ClipboardPage modePage, boolean bLocalize ){
		String pyFormatValue =  getFieldValueorPropValue(cellPage, modePage, modePage.getString("pyFormatValue"), "pyCaption", bLocalize);
		if ("email".equals(pyFormatType)) {
			pyFormatValue = "\"mailto:\"+" + pyFormatValue;
		} else if ("tel".equals(pyFormatType)) {
			pyFormatValue = "\"tel:\"+" + pyFormatValue;
		} else if ("none".equals(pyFormatType)) {
			pyFormatValue = "\"#\"";
		}
		return pyFormatValue;
	}
	
	/**
	 * Emits tracking for every collected reference. At run time, when AJAXTrackID is non-empty,
	 * each name is passed to trackValueChanges with -1. The outer braces scope ct_controlAction so
	 * that repeated emissions do not redeclare it, and the emitted catch ignores any exception. An
	 * empty list emits nothing; clear empties the list so the same names are not emitted twice.
	 */
	protected void  registerPropsWithCT(boolean clear) {
		if (!ctPropRefs.isEmpty()){
			assembler.emitln("{"); 
			assembler.emitln("try{");
			assembler.emitln("if(tools.getParamValue(\"AJAXTrackID\") != null && !tools.getParamValue(\"AJAXTrackID\").equals(\"\")) {");

			assembler.emitln("com.lanritec.belvarex.priv.runtime.IStreamChangeTracker ct_controlAction = pzAuto.getChangeTracker(tools.getParamValue(\"AJAXTrackID\"));");
			for (String propName : ctPropRefs){
				assembler.emitln("\tct_controlAction.trackValueChanges(tools.getProperty(\""+propName+"\"), -1);");
			}
			assembler.emitln("}}catch(Exception e){}");
		    assembler.emitln("}");
			if (clear) ctPropRefs.clear();
		}
	}

	   /**
	    * Emits extra fragments and bundles, each guarded at run time by
	    * hasStaticContentJSOptimization being false. The smart info and menu includes come from
	    * the behavior map. The spell checker and launch flow includes depend on generation-time
	    * parameters. bIncludeSpellChecker is set to false right after its include is emitted;
	    * includeLaunchFlowScripts is not changed here.
	    */
	   protected void generateActionIncludes(Map<Integer,String> uiActionsInfo) {
		   if (TRUE_VAL.equals(uiActionsInfo.get(SMART_INFO))){
		    	assembler.emitln("if (!pzAuto.hasStaticContentJSOptimization() ) {"); 
			    assembler.increaseIndent().increaseIndent().emitln("ctrlComponent.addAdditionalFragment(\"siIncludes\",\"smartinfopopupinclude\");");
			    assembler.decreaseIndent().emitln("}");
			 }

		   	 if (TRUE_VAL.equals(uiActionsInfo.get(MENU)) ){
		   		assembler.emitln("if (!pzAuto.hasStaticContentJSOptimization() ) {"); 
		   	    assembler.increaseIndent().emitln("ctrlComponent.addAdditionalBundles(\"ControlMenu\",\"pzPega_control_menu_scripts\");"); 
			    assembler.emitln("ctrlComponent.addAdditionalFragment(\"MenuBarOld\",\"pzMenuBarInclude\");"); 
		    	assembler.decreaseIndent().emitln("}");
			   }
		   
		   	 if (tools.getParamValue("bIncludeSpellChecker").equals("true")) {
		   		assembler.emitln("if (!pzAuto.hasStaticContentJSOptimization() ) {"); 			   	
			   	assembler.increaseIndent().emitln("ctrlComponent.addAdditionalFragment(\"scInclude\",\"SpellCheckerScriptInclude\");");
			   	tools.putParamValue("bIncludeSpellChecker", false);
		    	assembler.decreaseIndent().emitln("}");
			}
			 
			 if (tools.getParamValue("includeLaunchFlowScripts").equals("true")) {
			   	assembler.emitln("if (!pzAuto.hasStaticContentJSOptimization() ) {");			   		 
			   	assembler.increaseIndent().emitln("ctrlComponent.addAdditionalFragment(\"lfsInclude\",\"pzLaunchFlowScriptInclude\");");			   	
		    	assembler.decreaseIndent().emitln("}");
			 }
	   }
	   
	   /**
	    * Scans the behavior list and flags the actions it finds, matching pyAction without regard
	    * to case. showMenu also stores pyActionAPI.pyDataSource under MENU_NAV_RULE, where the
	    * last showMenu wins, and sets MENU_ONLOAD when pyLoadBehavior is exactly "screenload". The
	    * first localAction, refresh, refreshList or refreshRows sets RELOAD_ACTION. Example:
	    * [showMenu with screenload, refresh] yields MENU, MENU_NAV_RULE, MENU_ONLOAD and
	    * RELOAD_ACTION; an empty list yields an empty map.
	    */
	   protected static Map<Integer,String> getInfoFromBehaviors(ClipboardProperty behaviorProps){
		   Map<Integer,String> info = new HashMap<Integer, String>();
		   Iterator behaviorPropIter = behaviorProps.iterator();
		   ClipboardProperty behaviorProp;
		   boolean reload = false;
		   while(behaviorPropIter.hasNext()){
			    behaviorProp = (ClipboardProperty)behaviorPropIter.next();
			    if (behaviorProp.getPageValue().getString("pyAction").equalsIgnoreCase("showSmartInfo")){
				  info.put(SMART_INFO, TRUE_VAL);
				}
			    if (behaviorProp.getPageValue().getString("pyAction").equalsIgnoreCase("deleteRow")){
					  info.put(DELETE_ROW, TRUE_VAL);
			  	}
			    if(behaviorProp.getPageValue().getString("pyAction").equalsIgnoreCase("showMenu")){
			    	info.put(MENU, TRUE_VAL);
			    	info.put(MENU_NAV_RULE, behaviorProp.getPageValue().getPage("pyActionAPI").getString("pyDataSource"));
			    	if ( "screenload".equals( behaviorProp.getPageValue().getPage("pyActionAPI").getString("pyLoadBehavior") ) ) { 
				    	info.put(MENU_ONLOAD, TRUE_VAL);
			    	}
			    }
			    // reload only stops later reload actions from repeating the same put.
			    if((!reload)&&(behaviorProp.getPageValue().getString("pyAction").equalsIgnoreCase("localAction")||	 behaviorProp.getPageValue().getString("pyAction").equalsIgnoreCase("refresh")||	 behaviorProp.getPageValue().getString("pyAction").equalsIgnoreCase("refreshList")||	 behaviorProp.getPageValue().getString("pyAction").equalsIgnoreCase("refreshRows"))){
		            reload = true;		    	
			    	info.put(RELOAD_ACTION, TRUE_VAL);
			    }

		    }
		   return info;
	   }
	   
	   /**
	    * Must run before any other emission for a control. It creates the four metadata pages and
	    * declares the locals that later emitted code assigns, such as expressionId and expression
	    * in setExpressionId. The emitted ctPropRefs list is separate from the field of the same
	    * name; endTemplateGeneration passes the emitted one to setTrackedProperties.
	    */
	   protected void startTemplateGeneration(){
		   assembler.getUIAssembly().emitNewMetadataInstance(METADATAPAGE);
		   assembler.getUIAssembly().emitNewMetadataInstance(CELLPAGE);
		   assembler.getUIAssembly().emitNewMetadataInstance(MODEPAGE1);
		   assembler.getUIAssembly().emitNewMetadataInstance(MODEPAGE2);
		   assembler.emitln("java.util.List<String> ctPropRefs = new ArrayList<String>();");
		   assembler.emitln("IUIComponent ctrlComponent = pzAuto.getUIComponent();");
		   assembler.emitln("String expressionId = null;");
		   assembler.emitln("com.lanritec.belvarex.priv.runtime.ui.IExpression expression = null;");
	   }
	   
	   /**
	    * Only "startDate" and "endDate" are recognised; any other part records nothing.
	    */
	   protected void  genPropInDatePage(String dateRangePart, String name, String value) {
			if ("startDate".equals(dateRangePart)) {
			  assembler.getUIAssembly().emitMetadataAsRaw(name, value, FROMDATE);
			} else if ("endDate".equals(dateRangePart)) {
			  assembler.getUIAssembly().emitMetadataAsRaw(name, value, TODATE);
			}
		}
	   
	   /**
	    * The value is raw Java expression text: pass a local name such as pyValueR to record a
	    * run-time value, or a quoteStr result to record a constant. genDynamicPropInCellPage makes
	    * the identical call.
	    */
	   protected void  genPropInCellPage(String name, String value) {
		    assembler.getUIAssembly().emitMetadataAsRaw(name, value, CELLPAGE);
		}
	   
	   /**
	    * Writes to "modePage" + index, so indexes 1 and 2 target the pages created by
	    * startTemplateGeneration. The value is raw expression text, as for the cell page.
	    */
	   protected void  genPropInModePage(int index, String name, String value) {
		    assembler.getUIAssembly().emitMetadataAsRaw(name, value, "modePage" + index);
		}
	   
	   protected void  genDynamicPropInCellPage(String name, String value) {
		    assembler.getUIAssembly().emitMetadataAsRaw(name, value, CELLPAGE);
		}
	   
	   protected void  genDynamicPropInModePage(int index, String name, String value) {
		    assembler.getUIAssembly().emitMetadataAsRaw(name, value, "modePage" + index);
		}
	   
	   /**
	    * Closes a control without the read-write display-text scripts.
	    */
	   protected void endTemplateGeneration(String type , ClipboardPage modePage){
		 endTemplateGeneration(type,modePage,false);
	   }
	   
	   /**
	    * Finishes a control; call it once, after startTemplateGeneration and the control's own
	    * emissions. It nests modePage1 and modePage2 in the cell's pyModes array and the cell
	    * under pyCell in metadataPage. It then adds the type's scripts and any include group and
	    * emits the action includes. Next it brackets the component with beginComponent and
	    * endComponent. Finally it emits tracking for the collected references and clears them.
	    * Example: pxDateTime adds its own scripts plus pzDateCommonInclude.
	    */
	   protected void endTemplateGeneration(String type , ClipboardPage modePage , boolean readwrite){
		   assembler.getUIAssembly().emitEmbedMetadataInArray(UIComponentConstants.PYMODES.getNormalizedName(), MODEPAGE1, CELLPAGE);
		   assembler.getUIAssembly().emitEmbedMetadataInArray(UIComponentConstants.PYMODES.getNormalizedName(), MODEPAGE2, CELLPAGE);
		   assembler.getUIAssembly().emitEmbedMetadata("pyCell",  CELLPAGE,  METADATAPAGE);		   
		   
		   // Read-write controls also load the display-text scripts.
		   if (readwrite) {
			   assembler.emitln("ctrlComponent.addAdditionalScripts(\"pxDisplayText\","+ TYPE_TO_SCRIPT_MAP.getString("pxDisplayText")+ ");");
		   }		   
		   assembler.emitln("ctrlComponent.addDependentScripts("+ TYPE_TO_SCRIPT_MAP.getString(type) +");");
		   if(type.equals("pxAutoComplete")) {
			   assembler.emitln("ctrlComponent.addAdditionalScripts(\"pzAutoCompleteAGIncludes\","+ TYPE_TO_SCRIPT_MAP.getString("pzAutoCompleteAGIncludes")+ ");");
		   } else if (type.equals("pxDisplayText") || type.equals("pxTextInput")) {
			   assembler.emitln("ctrlComponent.addAdditionalScripts(\"pzDecimalInclude\","+ TYPE_TO_SCRIPT_MAP.getString("pzDecimalInclude")+ ");");  
		   } else if (type.equals("pxDateRange") || type.equals("pxDateTime")) {
			   assembler.emitln("ctrlComponent.addAdditionalScripts(\"pzDateCommonInclude\","+ TYPE_TO_SCRIPT_MAP.getString("pzDateCommonInclude")+ ");");  
		   }
		   
	      // Behavior flags are derived from the mode page's pyBehaviors and turned into guarded
	      // includes before the component begins.
	      generateActionIncludes(getInfoFromBehaviors( modePage.getProperty("pyBehaviors"))); 
		   assembler.emitln("ctrlComponent.beginComponent(\""+ type   +"\",metadataPage);");
		   assembler.emitln("ctrlComponent.setTrackedProperties(ctPropRefs.toArray(new String[]{}));");
		   assembler.emitln("tools.putParamValue(\"isControlEditableOriginal\", true);");

		   assembler.emitln("ctrlComponent.endComponent();");
		   registerPropsWithCT (true);
	   }
	   
	   /**
	    * Records cell refresh metadata for a list source whose parameters depend on other values.
	    * It sets hasPostValueBehavior at generation time, drops the last four characters of the
	    * condition and stores pyCellId. It adds the thread name only when, at run time, that name
	    * contains /$WorkProcessing or /$FlowModalProcess. It then tracks the properties in the
	    * condition, registers it as a cellRefreshWhen expression and records pyExpressionId on
	    * modePage1. The condition needs at least four characters; generateListSourceMetadata calls
	    * this method only with a non-empty condition.
	    */
	   protected  void generateCellRefreshMetadata(ClipboardPage cellPage, String whenConditionStr) {
		   tools.putParamValue("hasPostValueBehavior", "true");
			whenConditionStr = whenConditionStr.substring(0, whenConditionStr.length() - 4);
		    genPropInCellPage("pyCellId", quoteStr(cellPage.getString("pyCellId")));
		    assembler.emitln("if(tools.getThread().getName().indexOf(\"/$WorkProcessing\") != -1 || tools.getThread().getName().indexOf(\"/$FlowModalProcess\") != -1 ) {").
		    			increaseIndent();
		    genPropInCellPage("pyThreadName", "\"thread_name='\"+tools.getThread().getName()+\"'\"");
		    assembler.decreaseIndent().emitln("}");
		    // Quotes are swapped for single quotes here and in the expression below so the text
		    // fits inside emitted string literals.
		    registerExpressionPropsWithCT(whenConditionStr.replace('"', '\''), false);
			assembler.emitln("\n\t\t if(StringUtils.isBlank(expressionId)){");
			assembler.emitln("\n\t\t expressionId = "+ assembler.getUIAssembly().getStreamUniqueID() +";");
			assembler.emitln("\n\t\t }");
			assembler.emitln("\n\t\t expression = pzAuto.getUIComponentRuntime().getExpressionEvaluator().addExpression(\"cellRefreshWhen\",  \""+whenConditionStr.replace('"', '\'')+"\", expressionId);");
			assembler.emitln("\n\t\t if(expressionId !=null && expressionId.length() > 0){");
			genPropInModePage(1, "pyExpressionId",  "expressionId");
		    assembler.emitln("\n\t\t }");
	}

	   
	   /**
	    * Emits the relative-time phrases for DateTime-Frame or DateTime-Frame-Short and registers
	    * each one as a localized value under pyFormatter. For any other format the array stays
	    * empty and nothing is registered. Callers invoke it only when localizing.
	    */
	   private void registerDateTimeFieldValues(String Format) {
			assembler.emitln("String[] fieldValuesArray ={};");
			if ("DateTime-Frame".equals(Format)){
				assembler.emitln("fieldValuesArray = new String[]{\"yearsmonths ago\",\"yearsmonth ago\",\"yearmonths ago\",\"yearmonth ago\",\"yearsmonths from now\",\"yearsmonth from now\",\"yearmonths from now\",\"yearmonth from now\",\"monthsdays ago\",\"monthsday ago\",\"monthdays ago\",\"monthday ago\",\"monthsdays from now\",\"monthsday from now\",\"monthdays from now\",\"monthday from now\",\"dayshours ago\",\"dayshour ago\",\"dayhours ago\",\"dayhour ago\",\"dayshours from now\",\"dayshour from now\",\"dayhours from now\",\"dayhour from now\",\"hoursminutes ago\",\"hoursminute ago\",\"hourminutes ago\",\"hourminute ago\",\"hoursminutes from now\",\"hoursminute from now\",\"hourminutes from now\",\"hourminute from now\",\"about a minute\",\"about a minute ago\",\"about a minute from now\",\"less than a minute\",\"less than a minute ago\",\"less than a minute from now\",\"years ago\",\"years from now\",\"year ago\",\"year from now\",\"months ago\",\"months from now\",\"month ago\",\"month from now\",\"days ago\",\"days from now\",\"day ago\",\"day from now\",\"hours ago\",\"hours from now\",\"hour ago\",\"hour from now\",\"minutes ago\",\"minutes from now\",\"today\",\"It is\"};");
			} else if ("DateTime-Frame-Short".equals(Format)){
				assembler.emitln("fieldValuesArray = new String[]{\"ymo\",\"ymo ago\",\"in ymo\",\"mod\",\"mod ago\",\"in mod\",\"dh\",\"dh ago\",\"in dh\",\"hm\",\"hm ago\",\"in hm\",\"y\",\"y ago\",\"in y\",\"mo\",\"mo ago\",\"in mo\",\"d\",\"d ago\",\"in d\",\"h\",\"h ago\",\"in h\",\"m\",\"m ago\",\"in m\",\"today\",\"It is\"};");
			} 
			
			assembler.emitln("for(int i=0;i<fieldValuesArray.length;i++){");
			assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addLocalizedValue(fieldValuesArray[i], \"pyFormatter\");");
			assembler.emitln("}");

		}


/**
 * Returns expression text that asks pzCell for the test id at run time. The StringBuilder only
 * adds and trims a leading space, but the final replace removes every space, including those
 * inside the id: "save btn" becomes pzCell.getTestIdIfEnabled("savebtn",true).
 */
protected String getAccessHonoredTestId(String automationID,  boolean ignoreDataTestId){
	return  new StringBuilder(" ").append("pzCell.getTestIdIfEnabled("+quoteStr(automationID)+","+ignoreDataTestId+")").toString().trim().replace(" ", "");
}

/**
 * Reads pyAutomationID from runTimeParamPage at run time into an automationId local that must
 * already be declared, and records the test-id expression on the cell page.
 */
protected void registerMetadatForAutomationID() {
	assembler.emitln("automationId = runTimeParamPage.getString(\"pyAutomationID\");");
	String dataTestId = new StringBuilder(" ").append("pzCell.getTestIdIfEnabled(automationId,true)").toString().trim().replace(" ", "").toString();
	genPropInCellPage(UIComponentConstants.PYAUTOMATIONID.getNormalizedName(), dataTestId);
}


/**
 * In vtable mode the id is read at run time as above. Otherwise the cell page's pyAutomationID is
 * inlined, and nothing is recorded when it is empty.
 */
protected void registerMetadatForAutomationID(ClipboardPage cellPage, String strPropName) {
	if(shouldGenerateVTableAssembly()){
		assembler.emitln("automationId = runTimeParamPage.getString(\"pyAutomationID\");");
		String dataTestId = new StringBuilder(" ").append("pzCell.getTestIdIfEnabled(automationId,true)").toString().trim().replace(" ", "").toString();
		genPropInCellPage(UIComponentConstants.PYAUTOMATIONID.getNormalizedName(), dataTestId);
	}else{
		String automationId = cellPage.getString("pyAutomationID");
		if (automationId != null && !"".equals(automationId)){
			genPropInCellPage(UIComponentConstants.PYAUTOMATIONID.getNormalizedName(), getAccessHonoredTestId(automationId, true));
		}
	}	
}


protected void generateMetaDataforReadonlyOrLabel(ClipboardPage cellPage, ClipboardPage modePageData2, boolean bLocalize){
	// modePageData1 is the first entry of the cell's 1-based pyModes list. A date range needs the
	// datepicker element and a pyDateType of daterange, compared without regard to case; it then
	// shows pyFromDateValue instead of pyValue.
	ClipboardPage modePageData1= cellPage.getProperty(".pyModes").getPageValue(1);
	String activePropValue = cellPage.getString("pyValue");
	String originalPropValue = activePropValue;
	boolean isDateRange = "datepicker".equals(modePageData1.getString("pyUIElement")) && "daterange".equalsIgnoreCase(cellPage.getString("pyDateType"));
	boolean bLocalizedTemp =  false;
	String  pyContent =  modePageData2.getString("pyContent");
	String formatType = modePageData2.getString("pyFormatType");
	String pyObfuscated = modePageData2.getString("pyObfuscated");
	if(isDateRange){
		activePropValue = cellPage.getString("pyFromDateValue");
		originalPropValue = activePropValue;
	}	
	
	// The emitted locals fall back, through getQuotedString, to the generation-time values when
	// the run-time page lacks a setting. propName, fromDatePropName, toDatePropName, modePageData2
	// and paramPage must already be in scope in the generated code.
	if(shouldGenerateVTableAssembly()){
		if(isDateRange){
			assembler.emitln("String activeProp = fromDatePropName;");
			assembler.emitln("String originalPropValue = activeProp;");
			assembler.emitln("String endDateActiveProp = toDatePropName;");
			assembler.emitln("String endDateOriginalPropValue = endDateActiveProp;");
		}else{
			assembler.emitln("String activeProp = propName;");
			assembler.emitln("String originalPropValue = activeProp;");
		}
		assembler.emitln("boolean bLocalizedTemp = false;");
		assembler.emitln("String pyContent =  modePageData2.getStringIfPresent(\"pyContent\") != null ? modePageData2.getString(\"pyContent\") :"+getQuotedString(pyContent)+";");
		assembler.emitln("String pyFormatType_RO =  modePageData2.getStringIfPresent(\"pyFormatType\") != null ? modePageData2.getString(\"pyFormatType\") :"+getQuotedString(formatType)+";");
		assembler.emitln("boolean bLocalize = paramPage.getBoolean(\"bLocalize\");");
		assembler.emitln("String pyObfuscated_RO =  modePageData2.getStringIfPresent(\"pyObfuscated\") != null ? modePageData2.getString(\"pyObfuscated\") :"+getQuotedString(pyObfuscated)+";");
	}
	
	
	if(shouldGenerateVTableAssembly()){
		assembler.emitln("if (!StringUtils.isBlank(pyContent) && \"different\".equalsIgnoreCase(pyContent)) {");
		assembler.emitln("\t activeProp = modePageData2.getString(\"pyDifferentProperty\");");
		assembler.emitln("}");
	}else{
		if (!StringUtils.isBlank(pyContent) && "different".equalsIgnoreCase(pyContent)) {
			 activePropValue = modePageData2.getString("pyDifferentProperty");
		}
	}
	
	if(shouldGenerateVTableAssembly()){
		assembler.emitln("if (!StringUtils.isBlank(pyContent) && \"constant\".equalsIgnoreCase(pyContent)) {");
		assembler.emitln("\t activeProp = modePageData2.getString(\"pyConstant\");");
		assembler.emitln("\t activeProp = activeProp.replaceAll(\"^\\\"(.*)\\\"$\", \"$1\");");
		assembler.emitln("\t if (bLocalize) {");
		assembler.emitln("\t bLocalizedTemp = true;");
		assembler.emitln("}");
		assembler.emitln("}");
	}else{
		// One pair of enclosing quotes is removed, so a pyConstant of "N/A" with its quotes shows
		// N/A. bLocalizedTemp sends the constant down the localized literal path.
		if("constant".equalsIgnoreCase(pyContent)){
			activePropValue = modePageData2.getString("pyConstant");
			activePropValue = activePropValue.replaceAll("^\"(.*)\"$", "$1");
			if(bLocalize){
				bLocalizedTemp =  true;
			}
		}
	}
	
	// The caption case exists only for non-vtable generation. List source metadata is generated
	// unless listSourceDataGenerated is already "true". A data page source also copies its source
	// name, prompt and value onto modePage2. With bLocalize set, localization is switched on for
	// any caption content.
	if(!shouldGenerateVTableAssembly()) {
		if("caption".equals(pyContent)){	
			String pyDataSource = modePageData1.getStringIfPresent(".pyListDataSource.pyListSource");
			if(pyDataSource != null && ! "true".equalsIgnoreCase(tools.getParamValue("listSourceDataGenerated"))){	
				generateListSourceMetadata(cellPage, modePageData1, bLocalize);
			}

			ClipboardPage dsPage = null;
			if(SOURCE_DATAPAGE.equals(pyDataSource)){
				dsPage = modePageData1.getPage(".pyListDataSource.pyDataPage");
				if(dsPage != null){
					genPropInModePage(2, "pySourceName" , quoteStr(dsPage.getStringIfPresent("pySourceName")));
					genPropInModePage(2, "pyPrompt", quoteStr(dsPage.getStringIfPresent("pyPrompt")));
					genPropInModePage(2, "pyValue", quoteStr(dsPage.getStringIfPresent("pyValue")));	
				}
			 }
			if(bLocalize){
				 bLocalizedTemp =  true;
			 }
		}
	}	

	if(shouldGenerateVTableAssembly()){
		assembler.emitln("if (!StringUtils.isBlank(pyContent) && \"localizevalue\".equals(pyContent)) {");
		assembler.emitln("\t if (bLocalize) {");
		assembler.emitln("\t bLocalizedTemp = true;");
		assembler.emitln("}");
		assembler.emitln("}");
	}else{
		if("localizevalue".equals(pyContent) && bLocalize){
			 bLocalizedTemp =  true;
		}
	}
		
	// Automation id handling runs in both modes; in vtable mode it reads the id at run time.
	registerMetadatForAutomationID(cellPage, originalPropValue);
	assembler.emitln("String pyValueR = \"\";" );
	assembler.emitln("String pyValueOrig = \"\";" );
	if(isDateRange){
		assembler.emitln("String pyEndDateValueR = \"\";" );
		assembler.emitln("String pyEndDateValueOrig = \"\";" );	
	}
	
	// Vtable date range: constants go through registerLiteral and anything else through
	// registerPropertyReference, for both the start and the end. The original values always use
	// property references. Results land on the startDateConfig and endDateConfig pages rather than
	// on the cell page.
	if(shouldGenerateVTableAssembly()){
		if(isDateRange){
			assembler.emitln("if (\"constant\".equalsIgnoreCase(pyContent)) {");
			
			assembler.emitln("pyValueR = controlRuntimeUtilities.registerLiteral(activeProp, \".pyCaption\", bLocalizedTemp, pega,tools, repeatIndx, pzAuto, true);");
			assembler.emitln("pyEndDateValueR = controlRuntimeUtilities.registerLiteral(endDateActiveProp, \".pyCaption\", bLocalizedTemp, pega,tools, repeatIndx, pzAuto, true);");
			assembler.emitln("} else {");
			
			assembler.emitln("pyValueR = controlRuntimeUtilities.registerPropertyReference(activeProp, \".pyCaption\", bLocalizedTemp, tools, pzAuto, repeatIndx, pega, true);");
			assembler.emitln("pyEndDateValueR = controlRuntimeUtilities.registerPropertyReference(endDateActiveProp, \".pyCaption\", bLocalizedTemp, tools, pzAuto, repeatIndx, pega, true);");
			
			assembler.emitln("}"); 
			
			assembler.emitln("pyValueOrig = controlRuntimeUtilities.registerPropertyReference(originalPropValue, \".pyCaption\", bLocalizedTemp, tools, pzAuto, repeatIndx, pega, true);");
			assembler.emitln("pyEndDateValueOrig = controlRuntimeUtilities.registerPropertyReference(endDateOriginalPropValue, \".pyCaption\", bLocalizedTemp, tools, pzAuto, repeatIndx, pega, true);");

			

			genPropInDatePage("startDate", "pyValue", "pyValueOrig");
			genPropInDatePage("startDate", "pyValueRO", "pyValueR" );
			
			genPropInDatePage("endDate", "pyValue", "pyEndDateValueOrig");
			genPropInDatePage("endDate", "pyValueRO", "pyEndDateValueR" );
			
		}else{
			
			// The original value is always registered as a property reference. Field values are
			// resolved with parameters appended and then registered for localization under
			// pyCaption.
			assembler.emitln("pyValueOrig = controlRuntimeUtilities.registerPropertyReference(originalPropValue, \".pyCaption\", bLocalizedTemp, tools, pzAuto, repeatIndx, pega, true);");
			assembler.emitln("if (\"constant\".equalsIgnoreCase(pyContent)) {");
			
			assembler.emitln("pyValueR = controlRuntimeUtilities.registerLiteral(activeProp, \".pyCaption\", bLocalizedTemp, pega,tools, repeatIndx, pzAuto, true);");
			assembler.emitln("}else if(\"fieldvalue\".equalsIgnoreCase(pyContent)){");
			
			assembler.emitln("String pyFieldValueRef = modePageData2.getStringIfPresent(\"pyFieldValueRef\");");
			assembler.emitln("pyValueR = controlRuntimeUtilities.getParametersAppendedFieldValue(runTimeParamPage, pyFieldValueRef , \"pyFieldValueRef\", \".pyCaption\", tools, bLocalize);");
			assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addLocalizedValue(pyValueR ,\"pyCaption\" );");
			assembler.emitln("} else {");
			
			// When the emitted flag isDisplayTextWithParam is set, the parameter's value is shown,
			// pyValueOrig is cleared and pyContent becomes "constant" at run time. That "constant"
			// is what the pyContent entry below then records.
			assembler.emitln("if( isDisplayTextWithParam ){");
			assembler.emitln("pyValueR = displayTextParamValue;");
			assembler.emitln("pyValueOrig = \"\";");
			assembler.emitln("pyContent = \"constant\";");
			assembler.emitln("}else{");
			
			assembler.emitln("pyValueR = controlRuntimeUtilities.registerPropertyReference(activeProp, \".pyCaption\", bLocalizedTemp, tools, pzAuto, repeatIndx, pega, true);");
			assembler.emitln("}");			
			assembler.emitln("}"); 

			genPropInCellPage("pyValue", "pyValueOrig");
			genPropInCellPage("pyValueRO", "pyValueR");
		}
		genPropInModePage(2, "pyContent", "pyContent");
		// The style name is lower-cased with spaces turned into underscores, matching classStr in
		// the non-vtable path: "Bold Text" becomes bold_text.
		assembler.emitln("String pyStyleNameOther = modePageData1.getString(\"pyStyleNameOther\").toLowerCase().replace(\" \", \"_\");");
		genPropInModePage(2, UIComponentConstants.PYSTYLENAMEOTHER.getNormalizedName(), "pyStyleNameOther");
		// In vtable mode text-label metadata is always generated, and date-label metadata is
		// generated for ranges, because every format-type branch further down does nothing in this
		// mode.
		generateMetadataForTextLabel(cellPage, modePageData2,bLocalize);
		if(isDateRange) {
			generateMetadataForDateLabel(modePageData2,bLocalize);
		}
	}else{
		// Non-vtable: "constant" goes through registerLiteral. "fieldvalue" assigns the resolved
		// expression, registers it for localization and clears the original value. A param. or
		// Param. value takes displayTextParamValue from the generated code and also clears the
		// original. Anything else goes through registerPropertyReference.
		if("constant".equalsIgnoreCase(pyContent)){
			registerLiteral(modePageData1, activePropValue, ".pyCaption", bLocalizedTemp, "pyValueR");
		}else if("fieldvalue".equalsIgnoreCase(pyContent)){
			 String resolvedFieldValue = modePageData2.getStringIfPresent("pyFieldValueRef");
			 resolvedFieldValue = controlRuntimeUtilities.getParametersAppendedFieldValueForNonVtable(cellPage, resolvedFieldValue, "pyFieldValueRef", bLocalize);
			 assembler.emitln("pyValueR = "+resolvedFieldValue+ ";");
			 assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addLocalizedValue("+resolvedFieldValue +", \".pyCaption\");");
			 originalPropValue =  "";
		}else if(activePropValue != null && activePropValue.startsWith("param.")  || activePropValue.startsWith("Param.")){
			
			assembler.emitln("pyValueR = displayTextParamValue;");
			assembler.emitln("pyValueOrig = \"\";");
			assembler.emitln("String pyContentForParam = \"constant\";");
			pyContent = "pyContentForParam";
			originalPropValue = "";
		}else{
			registerPropertyReference(modePageData1, activePropValue, ".pyCaption", bLocalizedTemp, "pyValueR");	
		}	
		// pyValueOrig always comes from the original value, which the fieldvalue and parameter
		// cases have emptied.
		registerPropertyReference(modePageData1, originalPropValue, ".pyCaption", bLocalizedTemp, "pyValueOrig");
		// pyContent is reset to the quoted content setting before it is recorded.
		pyContent = quoteStr(modePageData2.getString("pyContent"));
		genPropInCellPage("pyValue", "pyValueOrig");
		genPropInCellPage("pyValueRO", "pyValueR");
		genPropInModePage(2, "pyContent", pyContent);
		// The style name is lower-cased, then classStr turns its spaces into underscores.
		genPropInModePage(2, UIComponentConstants.PYSTYLENAMEOTHER.getNormalizedName(), quoteStr(classStr(modePageData1.getString("pyStyleNameOther").toLowerCase())));
	}

if(shouldGenerateVTableAssembly()){
	genPropInModePage(2, "pyFormatType", "pyFormatType_RO");
}else{	
	genPropInModePage(2, "pyFormatType", quoteStr(modePageData2.getString("pyFormatType")));
}

	// The validation setting is recorded only when it is non-blank.
	if(shouldGenerateVTableAssembly()){
		assembler.emitln("String showReadonlyValidation = modePageData2.getStringIfPresent(\"pyReadonlyValidation\");");
		assembler.emitln("if(StringUtils.isNotBlank(showReadonlyValidation)) {");
		genPropInModePage(2, UIComponentConstants.PYREADONLYVALIDATION.getNormalizedName(), "showReadonlyValidation");
		assembler.emitln("}");
	}else{
		String showReadonlyValidation = modePageData2.getStringIfPresent("pyReadonlyValidation");
		if(StringUtils.isNotBlank(showReadonlyValidation)){
			genPropInModePage(2, UIComponentConstants.PYREADONLYVALIDATION.getNormalizedName(), quoteStr(showReadonlyValidation));
		}
	}
	
// Format-specific metadata, generated only when vtable generation is off. datetime adds time zone
// settings and date-time labels, and date adds date labels except for ranges. email, tel and url
// add disabled-when handling on modePage2 with the required part skipped, and text adds prepend
// and append. truefalse and none add true/false labels, and number adds number formatting.
if("datetime".equals(formatType)) {
	if(!shouldGenerateVTableAssembly()){
			String customTimeZoneMode =  modePageData1.getString(".pyCustomTimeZoneMode");
			String dtTimeZonePropRef = modePageData1.getString(".pyDTTimeZonePropRef");
			String dtTimeZoneConst = modePageData1.getString(".pyDTTimeZoneConst");
			// A time zone mode is recorded only when it is set. constTimeZoneList records the
			// constant zone. propertyReference registers the reference into the
			// timeZonePropRefrence local, while pyDTTimeZone stores the quoted reference text
			// itself.
			if(customTimeZoneMode != null && !"".equals(customTimeZoneMode)){										
				genPropInModePage(1, "pyCustomTimeZoneMode", quoteStr(customTimeZoneMode));
				if("constTimeZoneList".equals(customTimeZoneMode) && dtTimeZoneConst != null && !"".equals(dtTimeZoneConst)){
					genPropInModePage(1, "pyDTTimeZone", quoteStr(dtTimeZoneConst));
				}else if("propertyReference".equals(customTimeZoneMode) && dtTimeZonePropRef != null && !"".equals(dtTimeZonePropRef)){
					assembler.emitln("String timeZonePropRefrence = \"\";");
					registerPropertyReference(modePageData1, dtTimeZonePropRef, dtTimeZonePropRef, false, "timeZonePropRefrence");
					genPropInModePage(1, "pyDTTimeZone", quoteStr(dtTimeZonePropRef));
				}
			}
			generateMetadataForDateTimeLabel(modePageData2,bLocalize);
	}
} else if ("date".equals(formatType)) {
	if(!shouldGenerateVTableAssembly() ){
		if(!isDateRange) {
		generateMetadataForDateLabel(modePageData2, bLocalize);
	}
	}
} else if ("email".equals(formatType) || "tel".equals(formatType) || "url".equals(formatType)) {
	if(!shouldGenerateVTableAssembly()){
		registerDisabledAndRequiredWhen(modePageData2, 2, true);
	}
	
} else if (!shouldGenerateVTableAssembly() && "text".equals(formatType) ){
	generateMetadataForTextLabel(cellPage, modePageData2, bLocalize);
} else if ("truefalse".equals(formatType) || "none".equals(formatType) ){
	if(!shouldGenerateVTableAssembly() ){
		generateMetadataForTrueFalseLabel(modePageData2, bLocalize, modePageData1);
	}
}else if (!shouldGenerateVTableAssembly() && "number".equals(formatType)){
	generateMetadataForNumberLabel(modePageData2,bLocalize);
}

	if(shouldGenerateVTableAssembly()){
		assembler.emitln("if (!\"\".equals(pyFormatType_RO) && !\"none\".equals(pyFormatType_RO) && \"true\".equals(pyObfuscated_RO)) {");
		registerObfuscatedWhen(modePageData2, 2);
		assembler.emitln("}" );
	}else{
		if(!"".equals(formatType)  && !"none".equals(formatType) && "true".equals(modePageData2.getString("pyObfuscated"))){
			registerObfuscatedWhen(modePageData2, 2);
		}
	}
	// The action string is generated last and attached to modePage2.
	generateMetaDataForActionString(cellPage, modePageData2, bLocalize, 2);
}

/**
 * Resolves the text prepended and appended to the displayed value and records both on modePage2
 * through the pyAutoPrepend and pyAutoAppend locals. A value starting with param. or Param.
 * becomes the localized text of that parameter's value. Any other value gets its parameters
 * appended and is registered as a property reference; in non-vtable mode, a value that is not a
 * property reference is emitted as an expression instead. Vtable code reads the settings at run
 * time and falls back to the generation-time values when they are absent.
 */
private void generateMetadataForTextLabel(ClipboardPage cellPage, ClipboardPage modePageData2, boolean bLocalize) {
	String pyAutoAppend = modePageData2.getString("pyAutoAppend");
	String pyAutoPrepend = modePageData2.getString("pyAutoPrepend");
	assembler.emitln("String pyAutoPrepend = \"\";");
	assembler.emitln("String pyAutoAppend = \"\";");
	if(shouldGenerateVTableAssembly()){
		assembler.emitln(" pyAutoPrepend = modePageData2.getStringIfPresent(\"pyAutoPrepend\");") ;
		assembler.emitln(" pyAutoAppend = modePageData2.getStringIfPresent(\"pyAutoAppend\");") ;
		assembler.emitln("if(pyAutoPrepend == null){") ;
		assembler.emitln("pyAutoPrepend = "+getQuotedString(pyAutoPrepend)+";");
		assembler.emitln("}") ;
		assembler.emitln("if(pyAutoAppend == null){") ;
		assembler.emitln("pyAutoAppend = "+getQuotedString(pyAutoAppend)+";") ;
		assembler.emitln("}") ;
		assembler.emitln("if(pyAutoPrepend.startsWith(\"param.\") || pyAutoPrepend.startsWith(\"Param.\")){");
		assembler.emitln("pyAutoPrepend = tools.getLocalizedTextForString(\"pyCaption\" , tools.getParamValue(pyAutoPrepend.substring(pyAutoPrepend.indexOf(\".\")+1)));");
		assembler.emitln("}else{");
		assembler.emitln("pyAutoPrepend = controlRuntimeUtilities.getParametersAppendedFieldValue(runTimeParamPage, pyAutoPrepend , \"pyAutoPrepend\", \".pyCaption\", tools, bLocalize);");
		assembler.emitln("pyAutoPrepend = controlRuntimeUtilities.registerPropertyReference(pyAutoPrepend, \".pyCaption\", bLocalize, tools, pzAuto, repeatIndx, pega, true);");
		assembler.emitln("}");
		
		assembler.emitln("if(pyAutoAppend.startsWith(\"param.\") || pyAutoAppend.startsWith(\"Param.\")){");
		assembler.emitln("pyAutoAppend = tools.getLocalizedTextForString(\"pyCaption\" , tools.getParamValue(pyAutoAppend.substring(pyAutoAppend.indexOf(\".\")+1)));");
		assembler.emitln("}else{");
		assembler.emitln("pyAutoAppend = controlRuntimeUtilities.getParametersAppendedFieldValue(runTimeParamPage, pyAutoAppend , \"pyAutoAppend\", \".pyCaption\", tools, bLocalize);");
		assembler.emitln("pyAutoAppend = controlRuntimeUtilities.registerPropertyReference(pyAutoAppend, \".pyCaption\", bLocalize, tools, pzAuto, repeatIndx, pega, true);");
		assembler.emitln("}");
		
	}else{
		// The non-vtable path handles the appended text before the prepended text. The parameter
		// name is everything after the first dot, so Param.Suffix reads Suffix.
		if (pyAutoAppend != null && (pyAutoAppend.startsWith("param.") || pyAutoAppend.startsWith("Param."))) {
			assembler.emitln("pyAutoAppend = tools.getLocalizedTextForString(\"pyCaption\", tools.getParamValue(\""+ pyAutoAppend.substring(pyAutoAppend.indexOf(".") + 1) + "\"));");

		}else{
			// The helper's result is used as Java expression text exactly as it comes back, both
			// in addLocalizedValue and in the assignment.
			pyAutoAppend = controlRuntimeUtilities.getParametersAppendedFieldValueForNonVtable(cellPage, pyAutoAppend, "pyAutoAppend", bLocalize);
			if(!StringUtils.isLiteral(pyAutoAppend.replaceAll("\\\\\"", "\"")) && StringUtils.isPropertyReference(pyAutoAppend)){
				registerPropertyReference(modePageData2, pyAutoAppend, ".pyCaption", bLocalize, "pyAutoAppend" );	
			}else{
				assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addLocalizedValue("+pyAutoAppend +", \".pyCaption\");");
				assembler.emitln("pyAutoAppend =" + pyAutoAppend+";");
			}	
		}
		
		if (pyAutoPrepend != null && (pyAutoPrepend.startsWith("param.") || pyAutoPrepend.startsWith("Param."))) {
			assembler.emitln("pyAutoPrepend = tools.getLocalizedTextForString(\"pyCaption\", tools.getParamValue(\""+ pyAutoPrepend.substring(pyAutoPrepend.indexOf(".") + 1) + "\"));");

		}else{	
			pyAutoPrepend = controlRuntimeUtilities.getParametersAppendedFieldValueForNonVtable(cellPage, pyAutoPrepend, "pyAutoPrepend", bLocalize);
			if(!StringUtils.isLiteral(pyAutoPrepend.replaceAll("\\\\\"", "\"")) && StringUtils.isPropertyReference(pyAutoPrepend)){
				registerPropertyReference(modePageData2,pyAutoPrepend, ".pyCaption", bLocalize, "pyAutoPrepend");
			}else{
				assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addLocalizedValue("+pyAutoPrepend +", \".pyCaption\");");
				assembler.emitln("pyAutoPrepend =" + pyAutoPrepend+";");
			}	
		}	
	}
	genPropInModePage(2, "pyAutoPrepend", "pyAutoPrepend");
	genPropInModePage(2, "pyAutoAppend", "pyAutoAppend" );
}
/**
 * Emits number-format metadata for modePage2 from settings read at generation time. A currency map
 * is filled for the emitted formatter call, which runs on a fixed sample value with
 * forNumberFormatTemplate set. The symbolValueCalc, currencySymbolCalc and localeNumFormat
 * parameters are recorded right after that call. They are then reset to "false" along with
 * forNumberFormatTemplate, so the next control starts from "false". Alignment defaults to Left.
 */
private void generateMetadataForNumberLabel(ClipboardPage modePageData2, boolean bLocalize) {
	boolean bSeparators = modePageData2.getBoolean("pySeparators");								
	String scale = modePageData2.getStringIfPresent("pyScale");
	int decimalPrecision = 0;
	
	// pyDecimalPlaces falls back to 0 when it is missing or is not an integer; "2" gives 2, "2.5"
	// gives 0.
	if(modePageData2.getStringIfPresent("pyDecimalPlaces") != null) {
		try {
			decimalPrecision = Integer.parseInt(modePageData2.getString("pyDecimalPlaces"));
		} catch (NumberFormatException e) {
			decimalPrecision = 0;
		}
	}
	
	String negativeFormat = modePageData2.getStringIfPresent("pyNegativeFormat");
	String negativeFormatStyle = modePageData2.getStringIfPresent("pyNegativeFormatStyle");
	String symbol = modePageData2.getStringIfPresent("pySymbol");
	String symbolValue = modePageData2.getStringIfPresent("pySymbolValue");
	String currencyType = modePageData2.getString("pyCurrencyType");
	String otherCurrencySymbolValue = modePageData2.getString("pyOtherCurrencySymbolValue");
	String currencyPosition = modePageData2.getString("pyCurrencyPosition");
	String displayCurrencyAs = modePageData2.getString("pyDisplayCurrencyAs");
	boolean useTrailingIsoCode = "true".equalsIgnoreCase(modePageData2.getString("pyUseTrailingIsoCode"));
	String symbolPosition = modePageData2.getString("pySymbolPosition");
	String roundingMethod = modePageData2.getStringIfPresent("pyRoundingMethod");

	assembler.emitln("java.util.HashMap currencyParamsMap = new HashMap();");
	assembler.emitln("currencyParamsMap.put(\"currencyType\",\""+currencyType+"\");");
	// A literal other-currency symbol is inlined with its outer quotes stripped; anything else is
	// read from the property at run time.
	if(otherCurrencySymbolValue != null ) { 
		if((Boolean)TemplateGenerationUtils.invokeRUF("pega_rules_string", "isLiteral", new Object[]{otherCurrencySymbolValue})){
			assembler.emitln("currencyParamsMap.put(\"otherCurrencySymbolValue\",\""+otherCurrencySymbolValue.replaceAll("^\"(.*)\"$", "$1")+"\");");
		}else{
			assembler.emitln("currencyParamsMap.put(\"otherCurrencySymbolValue\",tools.getProperty(\""+otherCurrencySymbolValue+"\").getStringValue());");
		}
	}
	assembler.emitln("currencyParamsMap.put(\"currencyPosition\",\""+currencyPosition+"\");");
	assembler.emitln("currencyParamsMap.put(\"displayCurrencyAs\",\""+displayCurrencyAs+"\");");
	assembler.emitln("currencyParamsMap.put(\"useTrailingIsoCode\",\""+useTrailingIsoCode+"\");");
	assembler.emitln("currencyParamsMap.put(\"symbolPosition\",\""+symbolPosition+"\");");
	assembler.emitln("tools.putParamValue(\"forNumberFormatTemplate\",\"true\");");
	// A referenced symbol is resolved into the currencySymbolValue local and recorded as
	// pySymbolValue.
	if("reference".equalsIgnoreCase(symbol) && !"".equals(symbolValue)){
		assembler.emitln("String currencySymbolValue = \"\";");
		registerPropertyReference(modePageData2, symbolValue, ".pyCaption", bLocalize, "currencySymbolValue");
		genPropInModePage(2, "pySymbolValue", "currencySymbolValue");
	}
	assembler.emitln("pega_uiengine_formatter.pxFormatNumber(\"123450.6789\", null,true,4,\"none\",\""+negativeFormat+"\",\""+negativeFormatStyle+"\",\""+symbol+"\",\""+symbolValue+"\",\""+roundingMethod+"\",\"associated\","+bLocalize+",currencyParamsMap);");
	genPropInModePage(2, "pyNumberSymbolValue", "tools.getParamValue(\"symbolValueCalc\")");
	genPropInModePage(2, "pyCurrencySymbol", "tools.getParamValue(\"currencySymbolCalc\")");
	genPropInModePage(2, "pyNumberFormatForLocale", "tools.getParamValue(\"localeNumFormat\")");
	assembler.emitln("tools.putParamValue(\"localeNumFormat\",\"false\");");
	assembler.emitln("tools.putParamValue(\"symbolValueCalc\",\"false\");");
	assembler.emitln("tools.putParamValue(\"currencySymbolCalc\",\"false\");");
	assembler.emitln("tools.putParamValue(\"forNumberFormatTemplate\",\"false\");");
	if(!"".equals(modePageData2.getString("pyTextAlign"))){
		genPropInModePage(2, "pyTextAlign", quoteStr(modePageData2.getString("pyTextAlign")));
	}else{
		genPropInModePage(2, "pyTextAlign", quoteStr("Left"));
	}
	genPropInModePage(2, "pyDecimalPlaces", quoteStr("" + decimalPrecision));
	genPropInModePage(2, "pyScale", quoteStr(scale));
	genPropInModePage(2, "pyNegativeFormat", quoteStr(negativeFormat));
	// The negative style is recorded only for the three styled negative formats.
	if ("styleref".equals(negativeFormat) || "minusStyle".equals(negativeFormat) || "parensStyle".equals(negativeFormat)) {
		genPropInModePage(2, "pyNegativeFormatStyle",quoteStr(modePageData2.getString("pyNegativeFormatStyle")));
	}
	genPropInModePage(2, "pyRoundingMethod", quoteStr(modePageData2.getString("pyRoundingMethod")));
	genPropInModePage(2, "pySymbol", quoteStr(symbol));
	genPropInModePage(2, "pySeparators", quoteStr(bSeparators +""));
}
/**
 * Records how a true/false value is shown on modePage2. "text" resolves the true and false labels
 * into locals. "image" emits an offline check that records the images returned by
 * pzGetbase64encodedImage when offline and the plain image names otherwise. When
 * pyDisplayCaptionReadOnly is "true", the caption position and a non-empty checkbox caption from
 * modePageData1 are recorded too.
 */
private void generateMetadataForTrueFalseLabel(ClipboardPage modePageData2, boolean bLocalize,
		ClipboardPage modePageData1) {
	genPropInModePage(2, "pyShowValueAs", quoteStr(modePageData2.getString("pyShowValueAs")));
	if("text".equalsIgnoreCase(modePageData2.getString("pyShowValueAs"))){
		String pyTrueLabel = modePageData2.getString("pyTrueLabel");
		String pyFalseLabel = modePageData2.getString("pyFalseLabel");
		assembler.emitln("String pyTrueLabel = \"\";");
		assembler.emitln("String pyFalseLabel = \"\";");
		registerPropertyReference(modePageData2, pyTrueLabel, ".pyCaption", bLocalize, "pyTrueLabel");
		registerPropertyReference(modePageData2, pyFalseLabel, ".pyCaption", bLocalize, "pyFalseLabel");
		
		genPropInModePage(2, "pyTrueLabel", "pyTrueLabel");
		genPropInModePage(2, "pyFalseLabel", "pyFalseLabel");
	}else if("image".equalsIgnoreCase(modePageData2.getString("pyShowValueAs"))){
		assembler.emitln("if(pega_uiengine_offlinesupport.pzIsForOfflineTemplate()) {");
		assembler.emitln("String offlineTrueImage=pega_uiengine_pzcontrol.pzGetbase64encodedImage(\""+modePageData2.getString("pyTrueImage")+"\");");
		assembler.emitln("String offlineFlaseImage=pega_uiengine_pzcontrol.pzGetbase64encodedImage(\""+modePageData2.getString("pyFalseImage")+"\");");
		genPropInModePage(2, "pyTrueImage", "offlineTrueImage");
		genPropInModePage(2, "pyFalseImage", "offlineFlaseImage");
		assembler.emitln("}else{");
		genPropInModePage(2, "pyTrueImage", "\""+modePageData2.getString("pyTrueImage")+"\"");
		genPropInModePage(2, "pyFalseImage", "\""+modePageData2.getString("pyFalseImage")+"\"");
		assembler.emitln("}");
	}
	if("true".equalsIgnoreCase(modePageData2.getString("pyDisplayCaptionReadOnly"))){ 
		genPropInModePage(2, "pyDisplayCaptionReadOnly", quoteStr(modePageData2.getString("pyDisplayCaptionReadOnly")));
		genPropInModePage(2, "pyCheckboxCaptionPosition", quoteStr(modePageData1.getString("pyCheckboxCaptionPosition")));
		String pyCheckboxCaptionRO = modePageData1.getString("pyCheckboxCaption");
		if (!"".equals(pyCheckboxCaptionRO)) {
			assembler.emitln("String pyCheckboxCaptionRO = \"\";");
			// skipDoubleEscape is switched on only around this call, so the caption's literal text
			// keeps its quotes unescaped. Afterwards it is set to "false", not back to any earlier
			// value.
			tools.putParamValue("skipDoubleEscape", "true");
			registerPropertyReference(modePageData1, pyCheckboxCaptionRO, ".pyCaption", bLocalize,"pyCheckboxCaptionRO");
			tools.putParamValue("skipDoubleEscape", "false");
			genPropInModePage(2, "pyCheckboxCaption", "pyCheckboxCaptionRO");
		}
	}
}

/**
 * Emits date-format metadata for modePage2. Vtable code branches at run time and acts only for a
 * date or datetime format type. DateTime-Custom records its pattern. The frame formats record the
 * cutoff and the active property's type, plus the relative-time phrases when the emitted localize
 * flag is set. Other formats run the formatter on a fixed sample and record the pattern for the
 * requestor's locale. The non-vtable path makes the same choices now.
 */
private void generateMetadataForDateLabel(ClipboardPage modePageData2, boolean bLocalize) {
	if(shouldGenerateVTableAssembly()){
		assembler.emitln("if (\"date\".equals(pyFormatType_RO) || \"datetime\".equals(pyFormatType_RO)) {").increaseIndent();
		assembler.emitln("String pyDateFormat = modePageData2.getString(\"pyDateFormat\");") ;
		genPropInModePage(2,"pyDateFormat", "pyDateFormat") ;
		assembler.emitln("if (\"DateTime-Custom\".equals(pyDateFormat)) {").increaseIndent();
		genPropInModePage(2,"pyCustDateTime", "modePageData2.getString(\"pyCustDateTime\")") ;
		assembler.decreaseIndent().emitln("}");
		assembler.emitln("else if (\"DateTime-Frame\".equals(pyDateFormat) || \"DateTime-Frame-Short\".equals(pyDateFormat)){").increaseIndent();
		genPropInModePage(2,"pyDateTimeSecondCutoff", "modePageData2.getString(\"pyDateTimeSecondCutoff\")") ;
		assembler.emitln("ClipboardProperty currProp = tools.getActive();");
		assembler.emitln("String propTypeName = currProp.getTypeName();");
		genPropInModePage(2, "pyPropertyType", "propTypeName");
		assembler.emitln("if (\"DateTime-Frame-Short\".equals(pyDateFormat)) {").increaseIndent();
		genPropInModePage(2,"pyDontShowPastFuture", "modePageData2.getString(\"pyDontShowPastFuture\")") ;
		assembler.decreaseIndent().emitln("}");
		assembler.emitln("if(localize){").increaseIndent();
		assembler.emitln("String[] fieldValuesArray ={};");
		assembler.emitln("if (\"DateTime-Frame\".equals(pyDateFormat)) {").increaseIndent();
		assembler.emitln("fieldValuesArray = new String[]{\"yearsmonths ago\",\"yearsmonth ago\",\"yearmonths ago\",\"yearmonth ago\",\"yearsmonths from now\",\"yearsmonth from now\",\"yearmonths from now\",\"yearmonth from now\",\"monthsdays ago\",\"monthsday ago\",\"monthdays ago\",\"monthday ago\",\"monthsdays from now\",\"monthsday from now\",\"monthdays from now\",\"monthday from now\",\"dayshours ago\",\"dayshour ago\",\"dayhours ago\",\"dayhour ago\",\"dayshours from now\",\"dayshour from now\",\"dayhours from now\",\"dayhour from now\",\"hoursminutes ago\",\"hoursminute ago\",\"hourminutes ago\",\"hourminute ago\",\"hoursminutes from now\",\"hoursminute from now\",\"hourminutes from now\",\"hourminute from now\",\"about a minute\",\"about a minute ago\",\"about a minute from now\",\"less than a minute\",\"less than a minute ago\",\"less than a minute from now\",\"years ago\",\"years from now\",\"year ago\",\"year from now\",\"months ago\",\"months from now\",\"month ago\",\"month from now\",\"days ago\",\"days from now\",\"day ago\",\"day from now\",\"hours ago\",\"hours from now\",\"hour ago\",\"hour from now\",\"minutes ago\",\"minutes from now\",\"today\",\"It is\"};");
		assembler.decreaseIndent().emitln("}");
		assembler.emitln("else if (\"DateTime-Frame-Short\".equals(pyDateFormat)) {").increaseIndent();
		assembler.emitln("fieldValuesArray = new String[]{\"ymo\",\"ymo ago\",\"in ymo\",\"mod\",\"mod ago\",\"in mod\",\"dh\",\"dh ago\",\"in dh\",\"hm\",\"hm ago\",\"in hm\",\"y\",\"y ago\",\"in y\",\"mo\",\"mo ago\",\"in mo\",\"d\",\"d ago\",\"in d\",\"h\",\"h ago\",\"in h\",\"m\",\"m ago\",\"in m\",\"today\",\"It is\"};");
		assembler.decreaseIndent().emitln("}");
		assembler.emitln("for(int i=0;i<fieldValuesArray.length;i++){").increaseIndent();
		assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addLocalizedValue(fieldValuesArray[i], \"pyFormatter\");");
		assembler.decreaseIndent().emitln("}");
		assembler.decreaseIndent().emitln("}");
		assembler.decreaseIndent().emitln("}");		
		assembler.emitln("else {").increaseIndent();
		assembler.emitln("tools.putParamValue(\"forDateTimeFormatTemplate\",\"true\");");
		assembler.emitln("tools.putParamValue(\"pyFormatType\",\"date\");");
		// PRDateFormatCodeforTemplate is read after the formatter call; an empty code means the
		// medium default, and with no pxRequestor page the locale passed is null. The three
		// parameters are cleared afterwards.
		assembler.emitln("pega_uiengine_formatter.pxFormatDateTime(\"20150821T065508.000 GMT\",pyDateFormat, \"date\",localize);");
		assembler.emitln("String requestorLocale = null;");
		assembler.emitln("if(tools.findPage(\"pxRequestor\")!=null){");
		assembler.emitln("requestorLocale = tools.findPage(\"pxRequestor\").getString(\".pxReqLocale\");");
		assembler.emitln("}");
		assembler.emitln("String dateFormatForTemplate = tools.getParamValue(\"PRDateFormatCodeforTemplate\");");
		assembler.emitln("if(\"\".equals(dateFormatForTemplate)) {").increaseIndent();
		assembler.emitln("dateFormatForTemplate = PRDateFormat.DEFAULT_DATE_MEDIUM;");
		assembler.decreaseIndent().emitln("}");
		assembler.emitln("String pyCustDateTime = PRDateFormat.getFormatPattern(requestorLocale, dateFormatForTemplate);");
		genPropInModePage(2,"pyCustDateTime", "pyCustDateTime") ;
		assembler.emitln("tools.putParamValue(\"forDateTimeFormatTemplate\",\"false\");") ;
		assembler.emitln("tools.putParamValue(\"PRDateFormatCodeforTemplate\",\"\");") ;
		assembler.emitln("tools.putParamValue(\"pyFormatType\",\"\");") ;
		assembler.decreaseIndent().emitln("}");
		assembler.decreaseIndent().emitln("}");
	}else{
		String pyDateFormat = modePageData2.getString("pyDateFormat");
		genPropInModePage(2, "pyDateFormat", quoteStr(pyDateFormat));
		// DateTime-Custom stores its pattern with the outer quotes stripped and the inner quotes
		// escaped.
		if("DateTime-Custom".equals(pyDateFormat)){
			genPropInModePage(2, "pyCustDateTime", quoteStr(trimEscapeQuote(modePageData2.getString("pyCustDateTime"))));
		}else if ("DateTime-Frame".equals(pyDateFormat) || "DateTime-Frame-Short".equals(pyDateFormat)){
			genPropInModePage(2, "pyDateTimeSecondCutoff", quoteStr(modePageData2.getString("pyDateTimeSecondCutoff")));
			assembler.emitln("ClipboardProperty currProp = tools.getActive();");
			assembler.emitln("String propTypeName = currProp.getTypeName();");
			genPropInModePage(2, "pyPropertyType", "propTypeName");
			if("DateTime-Frame-Short".equals(pyDateFormat))
				genPropInModePage(2, "pyDontShowPastFuture", quoteStr(modePageData2.getString("pyDontShowPastFuture")));
			// Relative-time phrases are registered only when localizing.
			if(bLocalize) {
				registerDateTimeFieldValues(pyDateFormat); // register future and past values
			}
		}else{
			assembler.emitln("tools.putParamValue(\"forDateTimeFormatTemplate\",\"true\");");
			assembler.emitln("tools.putParamValue(\"pyFormatType\",\"date\");");
			assembler.emitln("pega_uiengine_formatter.pxFormatDateTime(\"20150821T065508.000 GMT\",\""+pyDateFormat+"\", \"date\","+bLocalize+");");
			assembler.emitln("String requestorLocale = null;");
			assembler.emitln("if(tools.findPage(\"pxRequestor\")!=null){");
			assembler.emitln("requestorLocale = tools.findPage(\"pxRequestor\").getString(\".pxReqLocale\");");
			assembler.emitln("}");
			assembler.emitln("String dateFormatForTemplate = tools.getParamValue(\"PRDateFormatCodeforTemplate\");");
			assembler.emitln("if(\"\".equals(dateFormatForTemplate)) {").increaseIndent();
			assembler.emitln("dateFormatForTemplate = PRDateFormat.DEFAULT_DATE_MEDIUM;");
			assembler.decreaseIndent().emitln("}");
			assembler.emitln("String pyCustDateTime = PRDateFormat.getFormatPattern(requestorLocale, dateFormatForTemplate);");
			genPropInModePage(2,"pyCustDateTime", "pyCustDateTime") ;
			assembler.emitln("tools.putParamValue(\"forDateTimeFormatTemplate\",\"false\");") ;
			assembler.emitln("tools.putParamValue(\"PRDateFormatCodeforTemplate\",\"\");");
			assembler.emitln("tools.putParamValue(\"pyFormatType\",\"\");");
		}
	}

}

/**
 * Works like the non-vtable date label but is driven by pyDateTimeFormat. Custom and standard
 * formats also record pyDateTimeHourFormat, and the formatter is called with "datetime". Unlike
 * the date label, this path neither sets nor clears the pyFormatType parameter.
 */
private void generateMetadataForDateTimeLabel(ClipboardPage modePageData2, boolean bLocalize) {
	String pyDateTimeFormat = modePageData2.getString("pyDateTimeFormat");
	genPropInModePage(2, "pyDateTimeFormat", quoteStr(pyDateTimeFormat));
	if("DateTime-Custom".equals(pyDateTimeFormat)){
		genPropInModePage(2, "pyDateTimeHourFormat", quoteStr(modePageData2.getString("pyDateTimeHourFormat")));
		genPropInModePage(2, "pyCustDateTime", quoteStr(trimEscapeQuote(modePageData2.getString("pyCustDateTime"))));
	}else if("DateTime-Frame".equals(pyDateTimeFormat) || "DateTime-Frame-Short".equals(pyDateTimeFormat)){
		genPropInModePage(2, "pyDateTimeSecondCutoff", quoteStr(modePageData2.getString("pyDateTimeSecondCutoff")));
		assembler.emitln("ClipboardProperty currProp = tools.getActive();");
		assembler.emitln("String propTypeName = currProp.getTypeName();");
		genPropInModePage(2, "pyPropertyType", "propTypeName");
		if("DateTime-Frame-Short".equals(pyDateTimeFormat))
			genPropInModePage(2, "pyDontShowPastFuture", quoteStr(modePageData2.getString("pyDontShowPastFuture")));
		if(bLocalize) {
			registerDateTimeFieldValues(pyDateTimeFormat); 	
		}
	}else{	
		genPropInModePage(2, "pyDateTimeHourFormat", quoteStr(modePageData2.getString("pyDateTimeHourFormat")));
		assembler.emitln("tools.putParamValue(\"forDateTimeFormatTemplate\",\"true\");");
		assembler.emitln("pega_uiengine_formatter.pxFormatDateTime(\"20150821T065508.000 GMT\",\""+pyDateTimeFormat+"\", \"datetime\","+bLocalize+");");
		assembler.emitln("String requestorLocale = null;");
		assembler.emitln("if(tools.findPage(\"pxRequestor\")!=null){");
		assembler.emitln("requestorLocale = tools.findPage(\"pxRequestor\").getString(\".pxReqLocale\");");
		assembler.emitln("}");
		assembler.emitln("String dateFormatForTemplate = tools.getParamValue(\"PRDateFormatCodeforTemplate\");");
		assembler.emitln("if(\"\".equals(dateFormatForTemplate)) {").increaseIndent();
		assembler.emitln("dateFormatForTemplate = PRDateFormat.DEFAULT_DATE_MEDIUM;");
		assembler.decreaseIndent().emitln("}");
		assembler.emitln("String pyCustDateTime = PRDateFormat.getFormatPattern(requestorLocale, dateFormatForTemplate);");
		genPropInModePage(2,"pyCustDateTime", "pyCustDateTime") ;
		assembler.emitln("tools.putParamValue(\"forDateTimeFormatTemplate\",\"false\");") ;
		assembler.emitln("tools.putParamValue(\"PRDateFormatCodeforTemplate\",\"\");");
	}

}
   
   	/**
   	 * Generates the control's action string method and emits code that registers its result. The
   	 * local name is "s" plus the unique id with every non-word, underscore and whitespace
   	 * character removed, so an id text of "a_1" gives sa1. In vtable mode runTimeSecStreamName is
   	 * set from ctrlRunTimeSecStreamName for the call and cleared after it. Only a non-empty result
   	 * is registered: under controlUniqueHash_<index>_9 in vtable mode, otherwise under the unique
   	 * id. The same id is recorded on modePage<index>.
   	 */
   	protected void generateMetaDataForActionString(ClipboardPage cellPage, ClipboardPage modePage, boolean bLocalize, int index){
		String uniqueID = assembler.getUIAssembly().getStreamUniqueID();
		String genActStr = "s"+uniqueID.replaceAll("[\\W_\\s]", "");
		if(shouldGenerateVTableAssembly()){
			assembler.emitln("if (!StringUtils.isBlank(ctrlRunTimeSecStreamName)) {");
			assembler.increaseIndent().emitln("tools.putParamValue(\"runTimeSecStreamName\", ctrlRunTimeSecStreamName);");
			assembler.decreaseIndent().emitln("} else {");
			assembler.increaseIndent().emitln("tools.putParamValue(\"runTimeSecStreamName\", \"\");");
			assembler.decreaseIndent().emitln("}");
		}
		
		String funcName = UIActionsStreamBuilder.generateUIActions(cellPage, modePage, bLocalize, pyGenJava)+"()";
		assembler.emitln("String "+ genActStr +" = " +funcName+";");
		if(shouldGenerateVTableAssembly()){
			assembler.increaseIndent().emitln("tools.putParamValue(\"runTimeSecStreamName\", \"\");");
		}
		assembler.emitln("if("+genActStr +" != null && !\"\".equals("+genActStr+")){");
		if(shouldGenerateVTableAssembly()){
			assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addActionString("+genActStr +",controlUniqueHash+\"_\"+\""+index+"\" + \"_9\");");
			genPropInModePage(index, UIComponentConstants.PYACTIONSTRINGID.getNormalizedName(), "controlUniqueHash+\"_\"+\""+index+"\" + \"_9\"");
		}else{
			assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addActionString("+genActStr +","+ uniqueID+");");
			genPropInModePage(index, UIComponentConstants.PYACTIONSTRINGID.getNormalizedName(), uniqueID);
		}
		assembler.emitln("}");
	}

/**
 * Wraps the input without escaping; callers escape first when needed. A null input yields the text
 * null in quotes, since string concatenation turns null into null.
 */
protected static String quoteStr(String input) {
	return "\""+input+"\"";
}

/**
 * Removes one enclosing pair of quotes, then backslash-escapes every remaining quote: "a"b" with
 * its outer quotes gives a\"b. The dot in the pattern does not match line breaks, so a multi-line
 * value keeps its outer quotes. A null input throws NullPointerException.
 */
protected static String trimEscapeQuote(String input) {
	input =  input.replaceAll("^\"(.*)\"$", "$1").replaceAll("\"", "\\\\\"");
	return input;
}

/**
 * Only spaces are replaced; case is left to the caller.
 */
protected static String classStr(String input) {
	return  input.replace(" ", "_");	
}

/**
 * Creates a separate generated method that renders a JSP fragment into a string, and returns the
 * method's final name for callers to call. The assembler comes from pyGenJava's pyFUAInstance
 * object, and emission moves to the support class until restoreFocus. The emitted body turns
 * direct streaming off if it was on and saves the current stream text. It then generates the
 * fragment, takes the stream text as the result, appends the saved text back and restores direct
 * streaming.
 */
protected static String generateJSPFragmentMethod(String jspTagStr, ClipboardPage pyGenJava) {	
	AssemblyStreamSupport assembler = (AssemblyStreamSupport) pyGenJava.getObject("pyFUAInstance");
	assembler.focusOnSupport();
	
	IGeneratedMethod jspFragmentMethod = assembler.createMethod("getUIJSPFragmentData", true);    


	assembler.emitln("public String ");
	// The method name is inserted at this placeholder; close returns the name actually used.
	jspFragmentMethod.insertMethodName(jspFragmentMethod.put(""));			
	assembler.emitln("() {");
	assembler.increaseIndent();		
	assembler.emitln("boolean directStream = ((PegaStreamAPI)tools).isDirectStreaming();");
	assembler.emitln("if(directStream) {");
	assembler.increaseIndent();	
	assembler.emitln("((PegaStreamAPI)tools).disableDirectStreaming();");
	assembler.decreaseIndent();
	assembler.emitln("}");
	

	assembler.emitln("String currentStream = tools.getCurrentStream();");
	
	

	assembler.generateJSPFragment(jspTagStr); 
	
	
	assembler.emitln("String returnString = tools.getCurrentStream();");
	assembler.emitln("tools.appendString(currentStream);");
	

	assembler.emitln("if(directStream) {");
	assembler.increaseIndent();		
	assembler.emitln("((PegaStreamAPI)tools).forceDirectStreaming();");
	assembler.decreaseIndent();
	assembler.emitln("}");
	

	assembler.emitln("return returnString;");

	assembler.decreaseIndent();
	assembler.emitln("}");
	
	String jspFragmentMethodName = jspFragmentMethod.close();


	// Restores the previous emission target so later emitln calls continue in the original method.
	assembler.restoreFocus();
	
	return jspFragmentMethodName;
}

/**
 * Same as generateJSPFragmentMethod, but the emitted method returns nothing and stores the
 * fragment text in the pyTempUIJSPFragmentData parameter for the caller to read after calling it.
 */
protected static String generateJSPFragmentMethodWithVoid(String jspTagStr, ClipboardPage pyGenJava) {	
	AssemblyStreamSupport assembler = (AssemblyStreamSupport) pyGenJava.getObject("pyFUAInstance");
	assembler.focusOnSupport();
	
	IGeneratedMethod jspFragmentMethod = assembler.createMethod("getUIJSPFragmentData", true);    


	assembler.emitln("public void ");
	jspFragmentMethod.insertMethodName(jspFragmentMethod.put(""));			
	assembler.emitln("() {");
	assembler.increaseIndent();		
	assembler.emitln("boolean directStream = ((PegaStreamAPI)tools).isDirectStreaming();");
	assembler.emitln("if(directStream) {");
	assembler.increaseIndent();	
	assembler.emitln("((PegaStreamAPI)tools).disableDirectStreaming();");
	assembler.decreaseIndent();
	assembler.emitln("}");
	

	assembler.emitln("String currentStream = tools.getCurrentStream();");
	
	

	assembler.generateJSPFragment(jspTagStr); 
	
	
	assembler.emitln("String returnString = tools.getCurrentStream();");
	assembler.emitln("tools.appendString(currentStream);");
	

	assembler.emitln("if(directStream) {");
	assembler.increaseIndent();		
	assembler.emitln("((PegaStreamAPI)tools).forceDirectStreaming();");
	assembler.decreaseIndent();
	assembler.emitln("}");
	
	

	assembler.emitln("tools.putParamValue(\"pyTempUIJSPFragmentData\",returnString);");

	assembler.decreaseIndent();
	assembler.emitln("}");
	
	String jspFragmentMethodName = jspFragmentMethod.close();


	assembler.restoreFocus();	
	
	return jspFragmentMethodName;
}

/**
 * Emits change tracking for the properties that a condition depends on, as reported by the
 * pzGetPropsForTracking rule. A HashSet removes duplicates and does not keep their order. Relative
 * names starting with a dot are prefixed at run time with the step page reference. Tracking runs
 * only when AJAXTrackID is non-empty, and the emitted catch ignores failures. When the rule
 * reports no properties, nothing is emitted.
 */
protected void  registerExpressionPropsWithCT(String expression, boolean isAddDelete) {		
	Set propSet = new HashSet();
	propSet.addAll((Collection)TemplateGenerationUtils.invokeRUF("pega_uiengine_harness", "pzGetPropsForTracking", new Object[]{isAddDelete, expression}));
	
	if (!propSet.isEmpty()) {
		assembler.emitln("try{").increaseIndent();
		assembler.emitln("if(tools.getParamValue(\"AJAXTrackID\") != null && !tools.getParamValue(\"AJAXTrackID\").equals(\"\")){ ").increaseIndent();
		assembler.emitln("com.lanritec.belvarex.priv.runtime.IStreamChangeTracker changeTracker = pzAuto.getChangeTracker(tools.getParamValue(\"AJAXTrackID\"));");
			String strProp;			
			for (Iterator iterator = propSet.iterator(); iterator.hasNext();) {
				strProp = (String) iterator.next();
				if(strProp.startsWith("."))
					assembler.emitln("changeTracker.trackValueChanges(tools.getStepPage().getReference()+\""+strProp+"\", -1);");
				else
					assembler.emitln("changeTracker.trackValueChanges(\""+strProp+"\", -1);");
			}
		assembler.decreaseIndent().emitln("}");
		assembler.decreaseIndent().emitln("}catch(Exception ignore){}");
	}
}

/**
 * Extracts the property name at the start of an expression. If the expression starts with a dot,
 * or contains one anywhere, reading starts after the first dot and the result gets a leading dot.
 * It then copies identifier characters, dots and parentheses until any other character. Examples:
 * Param.Flag == true gives .Flag, .Items(1).Name>0 gives .Items(1).Name, and Flag gives Flag.
 */
protected static String getNameForExpression(String expression) {
	char[] chars = expression.toCharArray();
	int index = 0;
	String strName = "";
	if (expression.startsWith(".")) {
		index = 1;
		strName = strName + "."; 

	} else if (expression.indexOf(".") != -1) {
		
		index = expression.indexOf(".") + 1; 
		strName = strName + ".";
	}

	for (int i = index ; i < chars.length && (Character.isUnicodeIdentifierPart(chars[i]) || chars[i] == '.' || chars[i] == '(' || chars[i] == ')'); i++) {
		strName = strName + String.valueOf(chars[i]);
	}

	return strName;
}

/**
 * Maps the list source kind to its subpage under .pyListDataSource; any other value, including
 * associated, empty or null, returns null.
 */
protected static ClipboardPage getDataSourcePage(String pyDataSource, ClipboardPage modePage){
	ClipboardPage dsPage = null;
	if(SOURCE_PAGELIST.equals(pyDataSource)){
		dsPage = modePage.getPage(".pyListDataSource."+"pyCBPage");	
	} else if(SOURCE_DATAPAGE.equals(pyDataSource)){
		dsPage = modePage.getPage(".pyListDataSource.pyDataPage");		
	} else if(SOURCE_RD.equals(pyDataSource)){
		dsPage = modePage.getPage(".pyListDataSource.pyReportDefinitionPage");	
	}
	return dsPage;
}

/**
 * Rewrites a report-definition column name whose first segment is a page name: Cust.Name becomes
 * .pxPages.Cust.Name for JSON and .pxPages(Cust).Name otherwise. Names that start with a dot or
 * contain no dot are returned unchanged.
 */
protected static String correctPropForRDSource(String propName,boolean forJSON){
	String correctedName = propName;
	if(! propName.startsWith(".")) {
		int indx = propName.indexOf(".");
		if(indx!=-1){
			String part2 = propName.substring(indx);
			String part1 = ".pxPages("+ propName.substring(0, indx) +")";
			if(forJSON){
				part1 = ".pxPages."+ propName.substring(0, indx);
			}
			correctedName = part1 + part2;
		}
	}
	return correctedName;
}

/**
 * Generates list-source metadata for a control. An associated or empty source builds the
 * valid-values list from the property's table-edit settings and emits it as JSON. Page list, data
 * page and report definition sources emit the matching load call on the runtime context tree, with
 * parameter maps and a list-properties map. Parameter building fills whenCondition, and a
 * non-empty condition adds cell refresh metadata unless refresh is disabled. pyValue and pyPrompt
 * are recorded on modePage1 in every case, empty when no source applies.
 */
protected void generateListSourceMetadata(ClipboardPage cellPage, ClipboardPage modePage, boolean bLocalize){
	StringBuffer whenCondition = new StringBuffer();
	ClipboardPage modePage1 = modePage;
	String pyValueProp = "";
	String pyCaptionProp = "";
	String pyToolTip = "";
	String pyGroupLabel = "";

	boolean pyDisableRefresh = false;
	String pyDataSource = modePage1.getStringIfPresent(".pyListDataSource.pyListSource");
	ClipboardPage dsPage = getDataSourcePage(pyDataSource,modePage1);
	// A null source string fails both tests. An empty or "associated" source lists the property's
	// table-edit values through the emitted cbpResults local, which is null when the property has
	// no table-edit info.
	if("associated".equals(pyDataSource) || "".equals(pyDataSource)){

		// Associated values are labelled by .pyLabel and valued by .pyFieldValue.
		pyCaptionProp = ".pyLabel";
		pyValueProp = ".pyFieldValue";
		
		// The class comes from the cell's parent property and the name from the last segment of
		// pyValue: .Customer.State gives State, and a name without dots is used whole.
		String strClassName = (String) TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzGetPropertyClass", new Object[]{cellPage.getParentProperty()});
		String strPropName = cellPage.getString("pyValue");

		String updatedPropName = strPropName.substring(strPropName.lastIndexOf(".") + 1);
		String tableInfo[] = this.tools.getDictionary().getTableEditInfo(strClassName, updatedPropName);

		// When table-edit info exists now, the emitted code looks it up again for the active
		// property at run time. It falls back to this class name when the dictionary returns an
		// empty one.
		if (tableInfo != null) {
			assembler.emitln("String strPropName= tools.getActive().getName();");
			assembler.emitln("String strClassName = tools.getDictionary().fromDefinition(tools.getActive(),\"pyClassName\");");
			assembler.emitln("if (\"\".equals(strClassName)) {");
			assembler.emitln("strClassName = \"" + strClassName + "\";");
			assembler.emitln("}");
			assembler.emitln("String tableInfo[] =  tools.getDictionary().getTableEditInfo(strClassName,strPropName);");
			assembler.emitln("ClipboardProperty cbpResults = pega_rulesengine_utilities.pzGetValidValues(strClassName,strPropName,false,tableInfo[tools.getDictionary().TABLEEDITINFO_INDEX_TABLEOPTION],tableInfo[tools.getDictionary().TABLEEDITINFO_INDEX_TABLECLASS],tableInfo[tools.getDictionary().TABLEEDITINFO_INDEX_TABLESELECTOR],tableInfo[tools.getDictionary().TABLEEDITINFO_INDEX_FIELDNAME],tableInfo[tools.getDictionary().TABLEEDITINFO_INDEX_FIELDCLASS]," + bLocalize + ");");
		} else {
			assembler.emitln("ClipboardProperty cbpResults = null;");
		}
		// Emitted after cbpResults is declared, because the results loop reads it.
		generateResultsMetaData(pyCaptionProp,pyValueProp,pyToolTip,pyGroupLabel);
		
	} 
	if (dsPage != null){	
		String pySourceName = dsPage.getString("pySourceName");
		// Tooltip and group label come from the source page. An empty prompt falls back to the
		// value property, and the group order defaults to asc.
		pyToolTip = dsPage.getString("pyTooltip");
		pyGroupLabel = dsPage.getString("pyGroupLabel");
		String pyListPreActivity;
		String pyDTName;
		boolean pyIsValidDataPage = false;
		pyDisableRefresh = "true".equals(dsPage.getString("pyDisableRefresh"));
		pyValueProp = dsPage.getString("pyValue");
		pyCaptionProp = dsPage.getString("pyPrompt");	
		if("".equals(pyCaptionProp)){
			pyCaptionProp = pyValueProp;
		}
		genPropInModePage(1, "pyEnableGrouping", quoteStr(dsPage.getString("pyEnableGrouping")));
		String pyGroupOrder = dsPage.getString("pyGroupOrder");
		if(pyGroupOrder== null || "".equals(pyGroupOrder)){
			pyGroupOrder = "asc";
		}
		genPropInModePage(1, "pyGroupOrder", quoteStr(pyGroupOrder));
			if(SOURCE_DATAPAGE.equals(pyDataSource) || SOURCE_PAGELIST.equals(pyDataSource)){
				pyListPreActivity = dsPage.getStringIfPresent("pyListPreActivity");
				pyDTName = dsPage.getStringIfPresent("pyDTName");
				// Caption and group label both map to pyCaption and the tooltip to pyTooltip; the
				// value property is listed with no field name.
				String listMetaUniqueID = addListSourceInMetaData(new String[]{pyCaptionProp,pyValueProp,pyToolTip,pyGroupLabel},new String[]{"pyCaption","","pyTooltip","pyCaption"});
				
				// A page list source can run a data transform and an activity, and can pass data
				// page parameters, before loading. Each one is added to listSourceInfo only when
				// it is enabled and named, and each parameter page may add to whenCondition.
				if (SOURCE_PAGELIST.equals(pyDataSource)) {
					boolean pyRunPreActivity = dsPage.getProperty("pyRunPreActivity").toBoolean();
					boolean pyRunPreDT = dsPage.getProperty("pyRunPreDT").toBoolean();
					pyIsValidDataPage = dsPage.getProperty("pyIsValidDataPage").toBoolean();
					boolean pyHasDPParam = dsPage.getProperty("pyHasDPParam").toBoolean();
					assembler.emitln("Map<String, Object> listSourceInfo = new HashMap<String, Object>();");

					if(pyRunPreDT && pyDTName!=null && !"".equals(pyDTName)) {
						ClipboardProperty dtParams = dsPage.getProperty("pyDTParams");
						TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzBuildParameterPage", new Object[]{dtParams, "dtparamPage", whenCondition, cellPage, assembler, tools});
						generateParameterData(dtParams, "preDT");
						assembler.emitln("listSourceInfo.put(\"preDataTransform\", "+quoteStr(pyDTName)+");");
						assembler.emitln("listSourceInfo.put(\"preDataTransformParams\", preDTParams);");
					}
					if(pyRunPreActivity && pyListPreActivity!=null && !"".equals(pyListPreActivity)) {
						ClipboardProperty actParams = dsPage.getProperty("pyParams");
						TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzBuildParameterPage", new Object[]{actParams, "paramPage", whenCondition, cellPage, assembler, tools});
						generateParameterData(actParams, "preAct");
						assembler.emitln("listSourceInfo.put(\"preActivity\", " + quoteStr(pyListPreActivity) + ");");
						assembler.emitln("listSourceInfo.put(\"preActivityParams\", preActParams);");
					}
					if(pyIsValidDataPage && pyHasDPParam) {
						ClipboardProperty declarePageParams = dsPage.getProperty(PYDATAPAGEPARAMS);
						TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzBuildParameterPage", new Object[]{declarePageParams, "declarePageParams", whenCondition, cellPage, assembler, tools});
						generateParameterData(declarePageParams, "sourceDP");
						assembler.emitln("listSourceInfo.put(\"dataPageParams\", sourceDPParams);");
					}
					assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().loadClipboardPage(" + quoteStr(pySourceName) + ", listProperties, "+ listMetaUniqueID +", listSourceInfo);");
				} else if(SOURCE_DATAPAGE.equals(pyDataSource)) {
					
					// Parameter pages feed whenCondition only when refresh is allowed, but the
					// parameter map is emitted either way.
					ClipboardProperty dsParamPage = dsPage.getProperty(PYDATAPAGEPARAMS);
					if (!pyDisableRefresh) {
						TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzBuildParameterPage", new Object[]{dsParamPage, "declarePageParams", whenCondition, cellPage, assembler, tools});
					}
					generateParameterData(dsParamPage,"sourceDP");
					assembler.emitln("if(pega_uiengine_offlinesupport.pzIsForOfflineTemplate()) {");
					assembler.emitln("tools.findPage("+ quoteStr(pySourceName)+");");
					assembler.emitln("}");

					String pyEditOptions = cellPage.getStringIfPresent(".pyEditOptions");
					String pyControlLoadMode = null;
					if(pyEditOptions!=null && "editable".equalsIgnoreCase(pyEditOptions)){
						pyControlLoadMode = modePage.getStringIfPresent(".pyListDataSource.pyListLoadMode");
					}
					// The load is skipped only for an editable cell whose list load mode is
					// deferload.
					if (pyControlLoadMode == null || (pyControlLoadMode != null && !"deferload".equals(pyControlLoadMode))) {
						assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().loadDataPage(" + quoteStr(pySourceName) + ", listProperties, "+ listMetaUniqueID +", sourceDPParams);");
					}
					assembler.getUIAssembly().emitNewMetadataInstance(PYDATAPAGE);
					assembler.getUIAssembly().emitNewMetadataInstance(PYLISTDATASOURCE);
					assembler.getUIAssembly().emitNewMetadataInstanceWithNull(PYDATAPAGEPARAMS);
					// Each parameter row starts a metadata initialization. Named rows record their
					// name and value and are embedded into pyDataPage; the value is turned into
					// expression text without localization.
					if(dsParamPage != null && dsParamPage.size() > 0){
						for(int i=0; i<dsParamPage.size(); i++){
							assembler.getUIAssembly().emitMetadataInitialization(PYDATAPAGEPARAMS);
							String paramName = dsParamPage.getStringValue(i+1, "pyName");
							String paramValue =  dsParamPage.getStringValue(i+1, "pyValue");
							if(!"".equals(paramName)){
								paramValue = getFieldValueorPropValue(cellPage, modePage1, paramValue, "pyCaption",false);
								assembler.getUIAssembly().emitMetadata("pyName", paramName, PYDATAPAGEPARAMS, PX_DROPDOWN);
								assembler.getUIAssembly().emitMetadataAsRaw("pyValue", paramValue, PYDATAPAGEPARAMS);
								assembler.getUIAssembly().emitEmbedMetadataInArray(PYDATAPAGEPARAMS, PYDATAPAGEPARAMS, PYDATAPAGE);
							}	
						}		
					}

					assembler.getUIAssembly().emitEmbedMetadata(PYDATAPAGE, PYDATAPAGE, PYLISTDATASOURCE);
					assembler.getUIAssembly().emitEmbedMetadata(PYLISTDATASOURCE, PYLISTDATASOURCE, MODEPAGE1);				
				}
				// A source name starting with a dot is relative, so the emitted code prefixes the
				// step page's name. An absolute name is resolved to its reference when the page
				// exists and loading is not deferred.
				if (pySourceName.indexOf(".") == 0) {
					assembler.emitln("String pageName = tools.getStepPage().getName()+\"" + pySourceName + "\";");
					if(SOURCE_DATAPAGE.equals(pyDataSource)) {
						assembler.emitln("String dataPageName = tools.getStepPage().getName()+\""+pySourceName+"\";");
					}
				}else{	
					assembler.emitln("String pageName = \"" + pySourceName + "\";");

					String pyEditOptions = null;
					String pyControlLoadMode = null;
					if(SOURCE_DATAPAGE.equals(pyDataSource)) {
						assembler.emitln("String dataPageName = \"" + pySourceName + "\";");
						pyEditOptions = cellPage.getStringIfPresent(".pyEditOptions");
						if(pyEditOptions!=null && "editable".equalsIgnoreCase(pyEditOptions)){
							pyControlLoadMode = modePage.getStringIfPresent(".pyListDataSource.pyListLoadMode");
						}
					} 
					if (pyControlLoadMode == null || (pyControlLoadMode != null && !"deferload".equals(pyControlLoadMode))) {
						assembler.emitln("if(tools.findPage(\"" + pySourceName + "\") != null){");
						assembler.emitln("pageName = tools.findPage(\"" + pySourceName + "\").getReference();");
						assembler.emitln("}");
					}
				}
				// Data pages record the plain name as pySourceName and the resolved page as
				// pyHashedDataPage; pageName is then reset to the plain name.
				if(SOURCE_DATAPAGE.equals(pyDataSource)){
					genDynamicPropInModePage(1, "pySourceName", "dataPageName");
					genDynamicPropInModePage(1, "pyHashedDataPage", "pageName");
					assembler.emitln("pageName = \"" + pySourceName + "\";");
				}else{
					genDynamicPropInModePage(1, "pySourceName", "pageName");									
				}
			} else if(SOURCE_RD.equals(pyDataSource)) {

				// Report definition columns are rewritten into the pxPages JSON form before the
				// list-properties map is built. Parameters feed whenCondition only when refresh is
				// allowed, and the load call also names the applies-to class.
				String pyAppliesToClass = dsPage.getString("pyAppliesTo");
				pyCaptionProp = correctPropForRDSource(pyCaptionProp,true);
				pyValueProp   = correctPropForRDSource(pyValueProp,true);
				pyToolTip     = correctPropForRDSource(pyToolTip,true);
				pyGroupLabel =correctPropForRDSource(pyGroupLabel,true);
				String listMetaUniqueID = addListSourceInMetaData(new String[]{pyCaptionProp,pyValueProp,pyToolTip,pyGroupLabel},new String[]{"pyCaption","","pyTooltip","pyCaption"});
				ClipboardProperty rdParameters = dsPage.getProperty("pyReportDefParams");

				if (!pyDisableRefresh) {
					TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzBuildParameterPage", new Object[]{rdParameters, "paramPage", whenCondition, cellPage, assembler, tools});
				}
				generateParameterData(rdParameters, "sourceRD");
				assembler.emitln("Map<String, Object> sourceRDInfo = new HashMap<String, Object>();");
				assembler.emitln("sourceRDInfo.put(pzAuto.getUIComponentRuntime().getRuntimeContextTree().PARAMETERS, sourceRDParams);");
				assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().loadReportDefinition(" + quoteStr(pySourceName) + "," + quoteStr(pyAppliesToClass) + ", listProperties, "+ listMetaUniqueID +", sourceRDInfo);");
		}

		String whenConditionStr = whenCondition.toString();
		// Cell refresh is added only when parameter building produced a condition and the source
		// allows refresh.
		if( (!pyDisableRefresh) && (whenConditionStr.length() > 0)){	
			generateCellRefreshMetadata(cellPage,whenConditionStr);
		}	
		genPropInModePage(1, UIComponentConstants.PYTOOLTIP.getNormalizedName(), quoteStr(pyToolTip));
		genPropInModePage(1, "pyGroupLabel", quoteStr(pyGroupLabel));
	}
		// Recorded for every source; with no source, both are the empty literal.
		genPropInModePage(1, "pyValue", quoteStr(pyValueProp));
		genPropInModePage(1, "pyPrompt", quoteStr(pyCaptionProp));
}
	
	/**
	 * Emits code that turns cbpResults into JSON stored as pyTempText on modePage1. Each row
	 * becomes an object keyed by the property names without their leading dot, with JSON-escaped
	 * values, plus tooltip and group keys when they are given. Rows from .pyLabel and
	 * .pyFieldValue holding A and 1 give { "pxResults" : [{"pyLabel":"A","pyFieldValue":"1"}]}. A
	 * null or empty list gives an empty pxResults string.
	 */
	protected void generateResultsMetaData(String pyPrompt,String pyValue,String pyTooltip, String pyGroupProp){
		
		String tooltipProp = "";
		String groupProp = "";
		
		String valueProp = pyValue.startsWith(".")?pyValue.substring(1):pyValue;
		String captionProp = pyPrompt.startsWith(".")?pyPrompt.substring(1):pyPrompt;
		if(!"".equals(pyTooltip)){
			tooltipProp = pyTooltip.startsWith(".")?pyTooltip.substring(1):pyTooltip;
		}
		if(!"".equals(pyGroupProp)){
			groupProp = pyGroupProp.startsWith(".")?pyGroupProp.substring(1):pyGroupProp;
		}	
		assembler.emitln("StringBuilder results = new StringBuilder(\"\");");
		// The loop is bounded by listSize while the iterator supplies the rows, and listSize - 1
		// marks the last row so no comma follows it.
		assembler.emitln("int listSize = cbpResults != null ? cbpResults.size() : 0;");
		// A null list counts as empty. An empty list produces an empty pxResults string.
		assembler.emitln("if(cbpResults != null && listSize > 0){");
		
		assembler.emitln("java.util.Iterator resIter = cbpResults.iterator();");
		assembler.emitln("results.append(\"[\");");
		assembler.emitln("for(int i=0; i< listSize; i++){");
		assembler.emitln("ClipboardPage cbpRow = ((ClipboardProperty)resIter.next()).getPageValue();");   		
		// Rows are read with the names as given, dot included; only the JSON keys drop the dot.
		assembler.emitln("String sDisplay = cbpRow.getString(\""+pyPrompt +"\");");
		assembler.emitln("String sValue = cbpRow.getString(\""+pyValue +"\");");
		assembler.emitln("results.append(\"{\");");
		assembler.emitln("results.append(\"\\\""+captionProp+"\\\":\" +\"\\\"\" +StringUtils.escapeIntoJSONString(sDisplay)+\"\\\"\");");
		assembler.emitln("results.append(\",\\\""+valueProp+"\\\":\" + \"\\\"\"+ StringUtils.escapeIntoJSONString(sValue)+\"\\\"\");");
		if(!"".equals(pyTooltip)){
			assembler.emitln("String sTooltip = cbpRow.getString(\""+pyTooltip +"\");");
			// Tooltip and group values are JSON-escaped, like the display and value fields.
			assembler.emitln("results.append(\",\\\""+tooltipProp+"\\\":\" +\"\\\"\" +StringUtils.escapeIntoJSONString(sTooltip)+\"\\\"\");");
		}		
		if(!"".equals(pyGroupProp)){
			assembler.emitln("String sGroupby = cbpRow.getString(\""+pyGroupProp +"\");");
			assembler.emitln("results.append(\",\\\""+groupProp+"\\\":\" +\"\\\"\" +StringUtils.escapeIntoJSONString(sGroupby)+\"\\\"\");");
		}
		assembler.emitln("results.append(\"}\");");
		assembler.emitln("if(i != listSize-1){");
		assembler.emitln("results.append(\",\");");
		assembler.emitln("}");
		assembler.emitln("}");
		assembler.emitln("results.append(\"]\");");
		assembler.emitln("}");
		// results is empty exactly when the list was null or empty.
		assembler.emitln("if(results.toString().equals(\"\")){");
		assembler.emitln("results = new StringBuilder(\"{ \\\"pxResults\\\" : \\\"\\\"}\");");
		assembler.emitln("}");
		assembler.emitln("else{");
		assembler.emitln("results = new StringBuilder(\"{ \\\"pxResults\\\" : \"+ results +\"}\"); ");
		assembler.emitln("}");
		genDynamicPropInModePage(1, "pyTempText", "results.toString()");
	}
}
