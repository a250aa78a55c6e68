/*
 * Builds the server-side rendering code for a date/time input control. The entry method reads the
 * control's options from a mode page and its layout context from the cell page's ancestors. It
 * then writes Java statements through an IAssemblyStreamSupport taken from the generation page,
 * and those statements write HTML at run time. Depending on display mode it emits a text or hidden
 * input with a calendar icon, separate month, day, year, hour, minute and AM/PM select boxes
 * placed in helper methods it creates on the assembler, or both. Calls to other library functions
 * go through small wrappers that bootstrap a call site once and keep it, or the linkage error, in
 * a 26-slot array held by the nested Linkage class. The order of emitted fragments matters,
 * because several braces opened in one branch are closed many statements later.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.belvarex.pub.generator.IStaticContentAssembly;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Library function entry point. invoke adapts the generic argument array to the static method, and
 * the metadata accessors expose a fixed string table.
 */
public class pzGenerateDatePicker_080506_2694593141325118033 extends pega_uiengine_pzcontrol implements Function
{
  /**
   * Logger created for the parent class pega_uiengine_pzcontrol rather than for this class.
   */
  private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);

  /**
   * Generic call path. The five array slots must hold, in order, the cell page, the mode page, the
   * output buffer, the localization flag and the generation page. The casts throw
   * ClassCastException on a mismatch, and a null Boolean in slot 3 throws NullPointerException
   * when it is unboxed into the boolean parameter. The result is null because all the work is done
   * by writing code through the assembler.
   */
  public Object invoke(Object[] aArgs)
    throws Exception
  {
    pzGenerateDatePicker08_05_06((ClipboardPage)aArgs[0], (ClipboardPage)aArgs[1], (StringBuffer)aArgs[2], (Boolean)aArgs[3], (ClipboardPage)aArgs[4]);
    return null;
  }

// RULE: PZGENERATEDATEPICKER

// CLASS: PZCONTROL

// PURPOSE: This rule will be used to generate either the readonly text, editable 
//          text box or a dropdown for picking the date.

public static final void pzGenerateDatePicker08_05_06(ClipboardPage cellPage, ClipboardPage modePage, StringBuffer aDocument, boolean bLocalize, ClipboardPage pyGenJava)
{
  // Reads every option first, then emits code in document order: shared runtime variables, tooltip
  // and disable handling, script includes, the placeholder, locale and time-zone values, the text
  // or calendar markup, and finally the dropdown markup and the confirmation button. The runtime
  // thread supplies the PublicAPI used for parameters, the dictionary and system settings.
  PRThread thrHandle = ThreadContainer.get();
  PublicAPI tools = thrHandle.getPublicAPI();

  // Every emitted statement goes to this assembler object, stored on pyGenJava under
  // pyFUAInstance. The icon code fetches the same object again under a second local name.
  IAssemblyStreamSupport assembler = (IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");
  
  String pySpecifySize = modePage.getStringIfPresent("pySpecifySize");
  // Integer.parseInt throws NumberFormatException for a blank or non-numeric pyWidth, and that
  // ends generation. The mode page therefore needs a whole number here even when the size is not
  // custom. The value feeds both the custom CSS width and the emitted float pyWidth.
  int pyWidth = java.lang.Integer.parseInt(modePage.getStringIfPresent("pyWidth"));
  String pyWidthUnits = modePage.getStringIfPresent("pyWidthUnits");
  String pyDisplayMode = modePage.getStringIfPresent("pyDisplayMode");
  boolean pyAddNativeSupport = modePage.getProperty("pyAddNativeSupport").toBoolean();
  boolean pyAllowTextEntry = modePage.getProperty("pyAllowTextEntry").toBoolean();
  String pyCalendarNavigation = modePage.getProperty("pyCalendarNavigation").toString();
  String pyDisableWeekend = modePage.getStringIfPresent("pyDisableWeekend");
  String pyDisableWeekendType = modePage.getStringIfPresent("pyDisableWeekendType");
  boolean pyAllowMinuteInterval = modePage.getProperty("pyAllowMinuteInterval").toBoolean();
  boolean pyDisplayWeekNumber = modePage.getProperty("pyDisplayWeekNumber").toBoolean();
  // The mode page key is pySetAMDefault. The flag decides whether the emitted AM/PM select
  // preselects the first AM/PM string when no value is stored.
  boolean pySetAMasDefault = modePage.getProperty("pySetAMDefault").toBoolean();
  String ctrlTooltip = modePage.getStringIfPresent("pyTooltip");
  // pyDateTime chooses date, time or both explicitly. The value auto leaves the choice to the
  // property's dictionary type further down.
  String displayType = modePage.getProperty("pyDateTime").toString();
  boolean pyShowCalendar = modePage.getProperty("pyShowCalendar").toBoolean();
  String noOfYears = modePage.getStringIfPresent("pyNoOfYears");

  String pyCustomTimeZoneMode = modePage.getStringIfPresent("pyCustomTimeZoneMode");
  String pyDTTimeZone = modePage.getStringIfPresent("pyDTTimeZoneConst");
  String pyDTTimeZonePropRef = modePage.getStringIfPresent("pyDTTimeZonePropRef");

  // The automation ID attributes for the text input and the icon stay empty in dropdowns mode. The
  // per-part IDs for each select box are always computed, because the dropdown branch that uses
  // them also runs as the accessible fallback in calendar and text-input modes.
  String automationID = "";
  String automationIDForImg = "";
  // equals is called on pyDisplayMode, so the mode page must supply that value.
  if(!pyDisplayMode.equals("dropdowns")){
	  automationID = generateAutomationID(cellPage ,"");
      automationIDForImg = generateAutomationIDForImg(cellPage ,"DatePicker");  
  }
  String automationIDForYear = generateAutomationIDForYear(cellPage ,"Year");
  String automationIDForMon = generateAutomationIDForMonth(cellPage ,"Month");
  String automationIDForDay = generateAutomationIDForDay(cellPage ,"Day");
  String automationIDForMin = generateAutomationIDForMinute(cellPage ,"Minute");
  String automationIDForAMPM = generateAutomationIDForAMPM(cellPage ,"AMPM");
  String automationIDForHr = generateAutomationIDForHour(cellPage ,"Hour");
    try
    {

        // A dynamic system setting may replace the year count, but only in calendar or text-input
        // mode and only when the configured count is exactly 21. Example: pyNoOfYears 21 and a
        // setting of 31 give 31, while pyNoOfYears 15 keeps 15 whatever the setting says. Any
        // exception, such as a null or non-numeric pyNoOfYears, is swallowed and leaves noOfYears
        // unchanged.
        java.lang.String pyNoOfYearsDSS = ((PegaAPI)tools).getSystemSettings().getDynamic("Pega-UIEngine", "pyNumberofYears");
        if((("calendar".equals(pyDisplayMode) || "textinput".equals(pyDisplayMode)) && (java.lang.Integer.parseInt(noOfYears) == 21)) && (pyNoOfYearsDSS != null && !"21".equals(pyNoOfYearsDSS)))
           noOfYears = pyNoOfYearsDSS;
   }
    catch(java.lang.Exception e)    {}
  
  // A missing year count defaults to 21. A non-numeric one throws here, because this parse is
  // outside the try above. The count is later split around the current year to bound the year
  // dropdown.
  int pyNoOfYears = noOfYears == null ? 21 : java.lang.Integer.parseInt(noOfYears);
  String pyCheckPast = modePage.getStringIfPresent("pyCheckPast");
  String pyCheckFuture = modePage.getStringIfPresent("pyCheckFuture");
  String pyMinuteInterval = modePage.getStringIfPresent("pyMinuteInterval");
  String pyCalendarViewPast = "";
  String pyCalendarViewFuture = "";
  int pyPastNumber = 0;
  int pyFutureNumber = 0;
  int longMonth = 0;
  // calNav is 1 unless the property text is exactly false. The emitted code later forces it to 0
  // on mobile whatever this value is.
  int calNav = 1;
  if("false".equals(pyCalendarNavigation)){
    calNav = 0;	
  }
  // Minute step for the minute dropdown and for the minInterval key of data-calendar. A value of 0
  // means no step was configured, and the minute loop then steps by 1.
  int minInterval = 0;
  if(pyAllowMinuteInterval && !"".equalsIgnoreCase(pyMinuteInterval)){
    minInterval = java.lang.Integer.parseInt(pyMinuteInterval); 
  }	            
  // Past limits are read only when pyCheckPast exists on the mode page. The count stays 0 when the
  // box is not true, or when the number is blank or cannot be parsed. A blank view name defaults
  // to years. The dropdown branch passes these counts only when both views are years.
  if(pyCheckPast != null){
    if("true".equalsIgnoreCase(pyCheckPast)&& !"".equals(modePage.getString("pyPastNumber"))){
      try{
        pyPastNumber = java.lang.Integer.parseInt(modePage.getString("pyPastNumber"));
      }
      catch(java.lang.Exception e){
        pyPastNumber = 0;
      }
    }
    pyCalendarViewPast = modePage.getString("pyCalendarViewPast");	
    if("".equals(pyCalendarViewPast)){
      pyCalendarViewPast = "years";
    }	
  }
  // The same rules as the past block, applied to the future count and the future view.
  if(pyCheckFuture != null){
    if("true".equalsIgnoreCase(pyCheckFuture)&& !"".equals(modePage.getString("pyFutureNumber"))){
      try{
        pyFutureNumber = java.lang.Integer.parseInt(modePage.getString("pyFutureNumber"));
      }
      catch(java.lang.Exception e){
        pyFutureNumber = 0;
      }
    }
    pyCalendarViewFuture = modePage.getString("pyCalendarViewFuture");	
    if("".equals(pyCalendarViewFuture)){
      pyCalendarViewFuture = "years";
    }
  }
  // longMonth feeds the m key of data-calendar. The same pyDisplayLongFormat flag also selects
  // full month names in the month dropdown.
  if("true".equals(modePage.getString("pyDisplayLongFormat"))){
    longMonth = 1;
  }
  String widthStyle = "";
  String outerSpanWidth = "";

  // Text-input mode overrides the mode page: native mobile inputs are turned off and typing is
  // allowed.
  if("textinput".equals(pyDisplayMode)){
    pyAddNativeSupport = false;
    pyAllowTextEntry = true;
  }
  // Get the name of the property for which we generate the control.
  String propName = cellPage.getString("pyValue");
  // requiredField is either Required or empty. Later checks compare it against Required to add
  // validationType attributes and the spoken Required suffix in the aria-label.
  String requiredField = "true".equals(cellPage.getString("pyRequired"))?"Required":"";	
  
  // Variables used in this control
  boolean hasTime = false;
  boolean hasDays = false;
  ImmutablePropertyInfo propInfo = null;

  // Next, we get the class name from where we got to this point   
  String propClassName = pzGetPropertyClass(cellPage.getParentProperty());

  // Validate if the control is present in grid or not
  boolean bIsGrid = tools.getParamAsBoolean('T',"pzIsGrid");
  // The layout type comes from the cell page's grandparent page, and toUpperCase is called on it,
  // so it must be present. isTemplate and isDynamic suppress the browser-specific auto widths.
  String layoutFormatType = cellPage.getParentPage().getParentPage().getString("pyLayoutFormatType");
  boolean isFreeForm = layoutFormatType.toUpperCase().equals("FREEFORM");
  boolean isTemplate = layoutFormatType.toUpperCase().equals("TEMPLATE");
  boolean isDynamic = layoutFormatType.toUpperCase().equals("SIMPLELAYOUT");
	
  // bRunOnClient matters only together with a disable condition, where it adds a closing div at
  // the very end of the output.
  boolean bRunOnClient = modePage.getProperty("pyRunOnClient").toBoolean();

  boolean hasChangeEventInBeh = false;

// See if Read Only formatting is necessary  
  boolean pyDisplayReadOnlyFormatting = "true".equalsIgnoreCase(modePage.getStringIfPresent("pyShowReadonlyFormatting"));
  // Read-only formatting is requested on the mode page. When there is also no refreshable action,
  // the emitted input additionally names the format method in a data-format-method attribute.
  boolean isReadOnlyFormattingReq = (pyDisplayReadOnlyFormatting && !hasRefreshableAction(modePage, bIsGrid));
  
  // Scans the control's behaviors for a change event, and the loop stops at the first match. This
  // result, together with an onchange client event, decides whether dropdown changes are handled
  // on each change or through a confirmation button in accessible mode.
  ClipboardProperty behaviorProp = modePage.getProperty("pyBehaviors");
  if(behaviorProp.size() > 0) {
	  ClipboardProperty cpbehavior;
	  ClipboardPage pgBehavior;
	  Iterator behaviorPropIter = behaviorProp.iterator();
	  while(behaviorPropIter.hasNext()){
		  cpbehavior = (ClipboardProperty)behaviorPropIter.next();
		  pgBehavior = cpbehavior.getPageValue();
		  if("change".equals(pgBehavior.getString("pyEvent"))){
			  hasChangeEventInBeh = true;
			  break;
		  }
	  }
  }
  
  // cpPyCell is this cell's entry in the cells list, and cpPyCells is the list itself. Both are
  // used by the neighbour-label search below.
  ClipboardProperty cpPyCell = cellPage.getParentProperty();
  ClipboardProperty cpPyCells = cpPyCell.getParentProperty();   
  
  // Code to get the body type of control to be rendered in SIMPLE layout
  String bodyType = "";
  // Walks up through the cells, row, rows, table and section body to read pyBodyType. An exception
  // at any level leaves bodyType empty, and the neighbour-label search is used instead.
  try
   {
	    ClipboardProperty cp_thisRow = cpPyCells.getParentProperty();
	    ClipboardProperty cp_pyRows = cp_thisRow.getParentProperty();
	    ClipboardProperty cp_pyTable = cp_pyRows.getParentProperty();
	    ClipboardProperty cp_pySectionBody = cp_pyTable.getParentProperty();
	    ClipboardPage pg_pySectionBody = cp_pySectionBody.getPageValue();
	    bodyType = pg_pySectionBody.getString("pyBodyType");
     }
   catch(java.lang.Exception e){
  }
  
  String labelFor = "";
  // In a simple layout body the label comes from the cell itself: pyLabelFor when pyUseLabelDesc
  // is true, otherwise pyLabelFieldValue.
  if("SIMPLELAYOUT".equalsIgnoreCase(bodyType))
  {
       boolean useLabelDesc = "true".equalsIgnoreCase(cellPage.getStringIfPresent("pyUseLabelDesc"));
       if (useLabelDesc)
       {
	       labelFor = cellPage.getStringIfPresent("pyLabelFor");
       }
       else
       {
	       labelFor = cellPage.getStringIfPresent("pyLabelFieldValue");
       }
   }
  else
  {
	  // Now we make the check to find a label
	  int index = cpPyCell.indexOf();
	  int size = cpPyCells.size();
	  if(index > 1) {
	    ClipboardPage prevpage = cpPyCells.getPageValue(index - 1);
	    if("LABEL".equals(prevpage.getString("pyType"))) {
	      labelFor = prevpage.getString("pyValue");
	    }
	  }
	  if(index < size) {
	    ClipboardPage nextpage = cpPyCells.getPageValue(index + 1);
	    if("LABEL".equals(nextpage.getString("pyType")) && nextpage.getString("pyLabelFor").equals(cellPage.getString("pyValue"))){
	      labelFor = nextpage.getString("pyValue");
	    }
	  }
  }
  // We found the label. Now we check if this is a JSP or not   
    boolean isNotJSP = isNotJSP(labelFor);

    // A custom size builds a CSS width from the number and the unit: 50 with % gives width:50%;,
    // and 200 with any other unit gives width:200px;. Without a custom size only the outer span
    // gets width:inherit, and widthStyle stays empty.
    if("custom".equals(pySpecifySize)){
      widthStyle = "width:";
      if("%".equals(pyWidthUnits)){
        widthStyle += pyWidth + "%;";
      }  
      else {
        widthStyle += pyWidth + "px;";
      }    
      outerSpanWidth = widthStyle;
    } else{
      outerSpanWidth = " width:inherit;";
    }
  
  // Keeps only the last segment of the property reference. .Order.DueDate becomes DueDate, and a
  // name without a dot is kept whole because lastIndexOf returns -1.
  if(propName != null) {
    int dotIndex = propName.lastIndexOf(".");
    propName = propName.substring(dotIndex + 1);
  }


  //if we have a valid initial property, check for more information
  if(propClassName != null && !propClassName.equals("") && !propName.equals("")) {
	propInfo = tools.getDictionary().getImmutablePropertyInfo(propClassName, propName);
  }
  
  // Let us see if we have a label for this property
  tools.getDictionary().fromDefinition(propClassName, propName, "pyLabel");
  // An explicit pyDateTime value wins. With auto, the property type decides: a date type shows
  // days only, a time-of-day type shows time only, and anything else, including a missing
  // propInfo, shows both.
  if (!displayType.equals("auto") )
  {
	if ( displayType.equals("dateTime") )
	{
	  hasDays = true;
	  hasTime = true;
	}
	else if ( displayType.equals("date") )
	{
	  hasDays = true;
	  hasTime = false;
	}
	else if ( displayType.equals("time") )
	{
	  hasDays = false;
	  hasTime = true;
	}
  }
  else if ( (propInfo != null) && propInfo.hasTypeDate() ) 
  {
	hasDays = true;
	hasTime = false;
  }
  else if( (propInfo != null) && propInfo.hasTypeTimeOfDay())
  {
	hasDays = false;
	hasTime = true;
  }
  else
  {
    // nothing settled on whether to show a date and or time, so show both
    hasDays = true;
    hasTime = true;
  }

	//disabled when handling
	String  disable_when = generateDisableWhen( cellPage, modePage, pyGenJava);  
    // Runtime variables shared by all later emitted fragments. disabled_ctrl is appended into each
    // input and select, and iconStyle_ctrl and iconDisabled_ctrl style the calendar icon. They
    // start in the enabled state, and the disable block switches them.
    assembler.emitln("String disabled_ctrl = \"\";" );
    assembler.emitln("String iconStyle_ctrl = \"inactvIcon\";" );
    assembler.emitln("String iconDisabled_ctrl = \"\";" );
	assembler.addCode("String dateTimeTooltip = \"\";");
	// The calNav decided here is written in as a literal, and the emitted mobile check then sets
	// it to 0.
	assembler.addCode("int calNav = " +calNav+";");
	assembler.increaseIndent().emitln("if(pzAuto.isMobile()){");
	assembler.addCode("calNav = 0;");
	assembler.decreaseIndent().emitln("}");
	// strType collects comma-prefixed flags such as ,mininterval and ,disabledWeekend. They are
	// appended to the validation type passed to pzAddClientValidation.
	assembler.emitln("String strType = \"\";" );
	if(pyAllowMinuteInterval && !"".equalsIgnoreCase(pyMinuteInterval)){
		assembler.emitln("strType = strType + \",mininterval\";"); 
	}
	if("true".equalsIgnoreCase(pyDisableWeekend)){
		assembler.emitln("strType= strType + \",disabledWeekend\";"); 
	}
    // Tooltip handling has four paths. With localization, a property reference is validated in
    // design mode. If skipping localization is enabled, it is bound through a data-binding token
    // under optimized markup, or read and filtered otherwise; if not, it is read and localized. A
    // localized literal loses its surrounding quotes and is localized. Without localization, a
    // reference is bound or filtered, and a literal is copied as it is.
    if(ctrlTooltip != null && !ctrlTooltip.equals("")) {
	    if (bLocalize) {
			if(!isLiteralTooltip(ctrlTooltip)){
	    		if("true".equals(tools.getParamValue("bDesignMode"))){
	    			pzValidatePropRef(ctrlTooltip, cellPage, tools);
	    		}
				if(enabledSkipLocalizationTooltip(cellPage.getParentProperty(), ctrlTooltip)){
					assembler.addCode("if(bOptimizedMarkup){");
					assembler.addCode("\n\t\tdateTimeTooltip = pzAuto.getUIComponentRuntime().getRuntimeContextTree().getDataBindingToken(tools.getProperty(\""+ ctrlTooltip +"\").getReference());");
					assembler.addCode("} else{");
					assembler.addCode("\n\t\tdateTimeTooltip = StringUtils.crossScriptingFilter(tools.getProperty(\""+ ctrlTooltip +"\").getStringValue());");
					assembler.addCode("}");
				}
				else{
					assembler.addCode("\n\t\tdateTimeTooltip = StringUtils.crossScriptingFilter(tools.getLocalizedTextForString(\".pyCaption\",tools.getProperty(\""+ ctrlTooltip +"\").getStringValue(),StreamBuilder.FMT_NORMAL));");
				}	
			}
			else{
				if("true".equals(tools.getParamValue("bDesignMode"))){
				if(isLiteralTooltipDesign(ctrlTooltip)) {
					pzValidateFieldValue(".pyCaption", ctrlTooltip, cellPage, tools);
				}
			}
			 // The regex removes one pair of enclosing double quotes, so "Pick a date" becomes
			 // Pick a date. An unquoted literal is left unchanged.
			 assembler.addCode("\n\t\tdateTimeTooltip = tools.getLocalizedTextForString(\".pyCaption\",\""+ ctrlTooltip.replaceAll("^\"(.*)\"$","$1") +"\",StreamBuilder.FMT_NORMAL);");
			} 
	    }
	    else {		    	
	  	    if(!isLiteralTooltipNoLocalize(ctrlTooltip)) {
	  	    	if("true".equals(tools.getParamValue("bDesignMode"))){
		    		pzValidatePropRef(ctrlTooltip, cellPage, tools);
		    	}
				assembler.addCode("if(bOptimizedMarkup){");
				assembler.addCode("\n\t\t dateTimeTooltip = pzAuto.getUIComponentRuntime().getRuntimeContextTree().getDataBindingToken(tools.getProperty(\""+ ctrlTooltip +"\").getReference(),\"\");");
				assembler.addCode("} else{");
				assembler.addCode("\n\t\tdateTimeTooltip = StringUtils.crossScriptingFilter(tools.getProperty(\""+ ctrlTooltip +"\").getStringValue());");
				assembler.addCode("}");
			}
			else{
				assembler.addCode("\n\t\tdateTimeTooltip = \""+ ctrlTooltip.replaceAll("^\"(.*)\"$","$1") +"\";");		
			}
	    }
	}
	    //prepare the when condition string to insert into the markup
	    if (disable_when != null) {
       // The disable condition is evaluated on each render. When it is true, the input gets the
       // disabled attribute, the icon class becomes inactvIcon_disabled, and the icon gets
       // disabled=true.
       String whenCondition1 = "com.lanritec.belvarex.jsptags.WhenTag.evaluateWhen(pega, \""+ disable_when  + "\", null, false)";
       assembler.emitln("\n\t\tif(" + whenCondition1 +  ") {");
       assembler.emitln("\n\t\t\tdisabled_ctrl = \"disabled \"; ");
       assembler.emitln("\n\t\t\ticonStyle_ctrl += \"_disabled\"; ");
	    assembler.emitln("\n\t\t\ticonDisabled_ctrl = \" disabled=true \";");
	    assembler.emitln("\n\t\t}");
    }  
   		// one-time include of the date/time locale scripts
        assembler.addCode("\n\t\t"+ generateInclude( "dtlIncludes", "pzDateTimeLocaleScript", "NoInput", "Rule-HTML-Fragment", true, "pzCalendarPopupScripts", pyGenJava ) +"();");
	
	// Calendar mode, or a shown calendar icon, gets the advanced bundle, and the other modes get
	// the basic one. Each bundle is guarded by doOnlyOnce with its own key, so several pickers in
	// one render emit each bundle only once.
	boolean isCalendar = "calendar".equals(pyDisplayMode) || pyShowCalendar;
	
	if(!isCalendar && !"textinput".equals(pyDisplayMode)){
    assembler.addCode("\n\t\tif(pzAuto.doOnlyOnce(\"pzDatePickerBasicIncludes\")) {");
    IStaticContentAssembly sca = assembler.getStaticAssemblyBlock("script", null, "pzDatePickerBasicIncludes");
    sca.addBundle( "pzDatePickerBasic" );
    sca.setMoveToEnd( true );
    sca.emitContent();
    assembler.addCode("\n\t\t}");
	}else{
	assembler.addCode("\n\t\tif(pzAuto.doOnlyOnce(\"pzDatePickerAdvancedIncludes\")) {");
    IStaticContentAssembly sca = assembler.getStaticAssemblyBlock("script", null, "pzDatePickerAdvancedIncludes");
    sca.addBundle( "pzDatePickerAdvanced" );
    sca.setMoveToEnd( true );
    sca.emitContent();
    assembler.addCode("\n\t\t}");
	}
	
   
    // A placeholder is configured either as expectedFormat, which derives its text from the
    // locale's pattern, or as other with non-empty text. placeHolderR is declared in the emitted
    // code only when a placeholder is configured. Every later reference to it is guarded by the
    // same flag, so the emitted code still compiles.
    String placeHolder = "";
	if("other".equals(modePage.getStringIfPresent("pyPlaceholderType"))){
		placeHolder = modePage.getStringIfPresent("pyPlaceholder");
	}
	boolean isPlaceHolderConfigured = ("expectedFormat".equals(modePage.getStringIfPresent("pyPlaceholderType"))) || (placeHolder != null && !placeHolder.equals(""));
	if(isPlaceHolderConfigured){
		//Strip surrounding quotes from the placeholder.
		placeHolder = placeHolder.replaceAll("^\"(.*)\"$","$1");
		assembler.addCode("\n\t\tString placeHolderR = \"\";");
	}
	// Time-only placeholder text is the date-time pattern with the date pattern removed. For a
	// date-time pattern M/d/yy h:mm a and a date pattern M/d/yy, the result is h:mm a with a
	// leading space.
	if("expectedFormat".equals(modePage.getStringIfPresent("pyPlaceholderType"))){
	   if(hasDays && hasTime){
		assembler.addCode("\n\t\tplaceHolderR = com.lanritec.belvarex.pub.util.PRDateFormat.getShortDateTimeFormat(null);");
	   }else if(hasDays){
		assembler.addCode("\n\t\tplaceHolderR = com.lanritec.belvarex.pub.util.PRDateFormat.getShortDateFormat(null);");
	  }else{
		assembler.addCode("\n\t\tplaceHolderR = com.lanritec.belvarex.pub.util.PRDateFormat.getShortDateTimeFormat(null).replace(com.lanritec.belvarex.pub.util.PRDateFormat.getShortDateFormat(null),\"\");");
	  }
	}else if(placeHolder != null && !placeHolder.equals("")) {
	   // The same four-way choice as for the tooltip, but using the .pyActionPrompt field and
	   // FMT_LITERAL. Here an enabled skip-localization setting means the property value is used
	   // without localizing it.
	   if (bLocalize) {
			if(!isLiteralPlaceHolder(placeHolder)){
	    		if("true".equals(tools.getParamValue("bDesignMode"))){
	    			pzValidatePropRef(placeHolder, cellPage, tools);
	    		}
				if(!enabledSkipLocalizationPlaceHolder(cellPage.getParentProperty(), placeHolder)){
					assembler.addCode("\n\t\tplaceHolderR = tools.getLocalizedTextForString(\".pyActionPrompt\",tools.getProperty(\""+ placeHolder +"\").getStringValue(),StreamBuilder.FMT_LITERAL);");
				}
				else{
					assembler.addCode("\n\t\tplaceHolderR = tools.getProperty(\""+ placeHolder +"\").getStringValue();");
				}	
			}
			else{
				if("true".equals(tools.getParamValue("bDesignMode"))){
				if(isLiteralPlaceHolderDesign(placeHolder)) {
					pzValidateFieldValue(".pyActionPrompt", placeHolder, cellPage, tools);
				}
			    }
			 assembler.addCode("\n\t\tplaceHolderR = tools.getLocalizedTextForString(\".pyActionPrompt\",\""+ placeHolder +"\",StreamBuilder.FMT_LITERAL);");
			} 
	   }
	   else{		    	
	  	    if(!isLiteralPlaceHolderNoLocalize(placeHolder)) {
	  	    	if("true".equals(tools.getParamValue("bDesignMode"))){
		    		pzValidatePropRef(placeHolder, cellPage, tools);
		    	}
				assembler.addCode("\n\t\tplaceHolderR = tools.getProperty(\""+ placeHolder +"\").getStringValue();");
			}
			else{
				assembler.addCode("\n\t\tplaceHolderR = \""+ placeHolder +"\";");		
			}
	  }
	}
  
    // The format name passed to PRDateFormat and the showTimeNo code go together. Both parts give
    // datetime_4yshort and 1, days only give date_4yshort and 0, and time only gives time_default
    // and 2. showTimeNo becomes the second number of the d array in data-calendar.
    String dateFormatStr = null;
    String showTimeNo = null;

    if ( hasDays && hasTime )
	{
		dateFormatStr = "\tdatetime_4yshort";
		showTimeNo = "1";
     } 
     else if (hasDays) {
		dateFormatStr = "\tdate_4yshort";
		showTimeNo = "0";
     } else {
		dateFormatStr = "\ttime_default";
		showTimeNo = "2";
     }
     
     // hasChangeEvent controls the confirmation button emitted after the dropdowns.
     boolean hasChangeEvent =   hasChangeEventInBeh || "onchange".equalsIgnoreCase(cellPage.getStringIfPresent("pyClientEvent"));
     assembler.addCode("\n\t\tString dateFormatStr = \"" + dateFormatStr + "\";");
     // Emitted locale choice: in the Developer portal, when the operator's preferences say to
     // ignore the locale, the request locale is used; otherwise the requestor's chosen locale is
     // used.
     assembler.addCode("\n\t\tClipboardPage threadPage = tools.findPage(\"pxThread\");");
	 assembler.addCode("\n\t\tClipboardPage operatorPage = tools.findPage(\"OperatorID\");");
	 assembler.addCode("\n\t\tString defaultLocale = \"\";");
	 assembler.addCode("\n\t\t if((\"Developer\".equals(threadPage.getStringIfPresent(\"pxPortal\"))) && (operatorPage != null) && (\"true\".equals(operatorPage.getStringIfPresent(\".pyPreferences.pyIgnoreLocale\")))){");
	 assembler.addCode("\n\t\t\t\t defaultLocale = tools.findPage(\"pxRequestor\").getString(\".pxReqLocale\");");
	 assembler.addCode("\n\t\t}else{");
	 assembler.addCode("\n\t\t\t\t defaultLocale = tools.findPage(\"pxRequestor\").getString(\".pyUseLocale\");");
	 assembler.addCode("\n\t\t}");
	 // showYearFirst is 1 when the locale's first month/day/year token starts with y, for example
	 // tokens yyyy, MM and dd. Ignoring locale settings fixes it at 0. It becomes the l key in
	 // data-calendar.
	 if(modePage.getProperty("pyIgnoreLocaleSettings").toBoolean()){
	     assembler.addCode("\n\t\tint showYearFirst = 0;");
	 }else{
	 	 assembler.addCode("\n\t\tString[] localeDateFormat = pega_uiengine_pzcontrol.pzGetFormatTokensArray(defaultLocale, \"[^Mdy]\", false, false);");
	     assembler.addCode("\n\t\tint showYearFirst = (localeDateFormat != null && localeDateFormat.length > 0 && localeDateFormat[0].toLowerCase().startsWith(\"y\")) ? 1 : 0;");
	 }
	 // Time zone for formatting. Only date-time properties honor a custom zone, either a constant
	 // or a property read at run time, and only those two cases add the data-custom-timezone
	 // attribute. Other date-time properties use the requestor's zone, and every property that is
	 // not date-time formats in GMT. Each path declares defaultTimeZone exactly once.
	 assembler.addCode("\n\t\tString customTimeZoneAttr = \"\";");
	 if( (propInfo != null) && propInfo.hasTypeDateTime()){
	   if("constTimeZoneList".equals(pyCustomTimeZoneMode)) {
                assembler.addCode("\n\t\tString defaultTimeZone = \"" + pyDTTimeZone + "\";");
                assembler.addCode("\n\t\tcustomTimeZoneAttr = \"data-custom-timezone='\"+defaultTimeZone+\"' \";");
            } else if("propertyReference".equals(pyCustomTimeZoneMode)){
                    assembler.addCode("\n\t\tString defaultTimeZone = tools.getProperty(\"" + pyDTTimeZonePropRef + "\").getStringValue();");
                    assembler.addCode("\n\t\tcustomTimeZoneAttr = \"data-custom-timezone='\"+defaultTimeZone+\"' \";");
            }else  
                    assembler.addCode("\n\t\tString defaultTimeZone = tools.findPage(\"pxRequestor\").getString(\".pyUseTimeZone\");");
          }
      	      else
                   assembler.addCode("\n\t\tString defaultTimeZone = \"GMT\";");	
                 
     // curProp is the active property whose value is rendered, and every later emitted fragment
     // reads it.
     assembler.addCode("\n\t\tClipboardProperty curProp = tools.getActive();");
     Boolean BactiveValue = new Boolean("calendar".equals(pyDisplayMode));
     String activeValue = BactiveValue.toString();
     assembler.addCode("\n\t\t String outerSpanClass = \"\";");
     // The outer span gets the ErrorShade class when the active property has messages or an
     // invalid value.
     assembler.addCode("\n\t\t\tif (tools.getActive() != null && (tools.getActive().getMessageCount() > 0 || tools.getActive().isBad())) {");
     assembler.addCode("\n\t\t\t outerSpanClass = \" class = 'ErrorShade' \";");
     assembler.addCode("\n\t\t\t}");
	// Calendar and text-input modes emit an if on UseAccessibleDate that stays open. Its body
	// holds the text or hidden input markup and the icon. The dropdown markup then follows in an
	// else branch opened after the icon and closed just before the confirmation button. In the
	// other modes the dropdown markup is emitted without this condition.
	if("calendar".equals(pyDisplayMode) || "textinput".equals(pyDisplayMode)){
        assembler.addCode("\n\t\tif(!com.lanritec.belvarex.jsptags.WhenTag.evaluateWhen(pega,\"UseAccessibleDate\",null,false)){");
	assembler.addCode("\n\t\t\tMap defaultInputWidth = new HashMap();");
	// Auto widths in em for each browser: 11.625 for ie, 11.719 for ff and 12 for webkit. They
	// replace pyWidth only for auto size outside template and dynamic layouts.
	assembler.addCode("\n\t\t\tdefaultInputWidth.put(\"ie\",new Float(11.625));");
	assembler.addCode("\n\t\t\tdefaultInputWidth.put(\"ff\",new Float(11.719));");
	assembler.addCode("\n\t\t\tdefaultInputWidth.put(\"webkit\",new Float(12));");
	// The width and the layout flags decided here become runtime locals, so the browser check can
	// override pyWidth.
	assembler.addCode("\n\t\t\tfloat pyWidth = "+ pyWidth +";"+"boolean isTemplate = "+ isTemplate +";"+"boolean isDynamic = "+ isDynamic +";");
	if("auto".equals(pySpecifySize)){
		assembler.addCode("\n\t\t\t if(!isTemplate && !isDynamic ){if(pega_rules_default.BrowserIsIE(tools)) {pyWidth = ((Float)defaultInputWidth.get(\"ie\")).floatValue();}");
		assembler.addCode("\n\t\t\t\t else if(pega_rules_default.BrowserIsFireFox(tools)) {pyWidth = ((Float)defaultInputWidth.get(\"ff\")).floatValue();}");
		assembler.addCode("\n\t\t\t\t else if(pega_uiengine_uiengine.pzBrowserIsSafariOrChrome(tools)) {pyWidth = ((Float)defaultInputWidth.get(\"webkit\")).floatValue();}");
        assembler.addCode("\n\t\t\t};");		
	}
	// The outer span's id is the entry handle plus Span. Its attributes continue in the
	// data-calendar fragment below.
	assembler.addCode("\n\t\t\ttools.appendString(\"<span id='\"+curProp.getEntryHandle()+\"Span' role='group'\"+outerSpanClass);"); 
	// disabledWeekendVal stays null unless weekend disabling uses the operator's calendar
	// (default) or a named calendar (other). A null value is written as the word null into the
	// JSON.
	assembler.emitln("\tString disabledWeekendVal = null ;");		
    if("true".equalsIgnoreCase(pyDisableWeekend)&& (("default".equalsIgnoreCase(pyDisableWeekendType))||("other".equalsIgnoreCase(pyDisableWeekendType)))){
    	assembler.emitln("com.lanritec.belvarex.priv.businessCalendar.CalendarUtility calUtil = com.lanritec.belvarex.priv.businessCalendar.CalendarUtility.getInstance();");
    	assembler.emitln("com.lanritec.belvarex.priv.businessCalendar.BusinessCalendar businessCal = null;");
    	String calendarName = null;
    	// A literal calendar name is written into the code as a string. Otherwise the name is read
    	// from the referenced property at run time.
    	if("other".equalsIgnoreCase(pyDisableWeekendType)){
    		calendarName = modePage.getStringIfPresent("pyCalendar");
    		if(isLiteralCalendarName(calendarName)) {
        	assembler.emitln("businessCal=calUtil.checkCalendarCache(\""+calendarName+"\");");
    		}else{
    			assembler.emitln("String calendarName = tools.getProperty(\"" + calendarName + "\").getStringValue();");
    			assembler.emitln("businessCal=calUtil.checkCalendarCache(calendarName);");			
    		}
    	} else if("default".equalsIgnoreCase(pyDisableWeekendType)){
    		assembler.emitln("String calendarName = tools.findPage(\"OperatorID\").getString(\"pyCalendar\");");
    		assembler.emitln("businessCal=calUtil.checkCalendarCache(calendarName);");
    	}
    	// Emitted loop over week days 1 to 7, using the last calendar in the business calendar's
    	// list. Each non-working day is appended with a comma, and the trailing comma is then
    	// removed. Example: days 1 and 7 not working give [1,7]. With no non-working day the
    	// result is [], because the length check skips the trim.
    	assembler.emitln("if(businessCal!=null){");
    	assembler.emitln("\tArrayList<com.lanritec.belvarex.priv.businessCalendar.PegaCalendar> calendarsList = businessCal.getCalendars();");
    	assembler.emitln("\tcom.lanritec.belvarex.priv.businessCalendar.PegaCalendar pCalendar = null;");
    	assembler.emitln("\tpCalendar = calendarsList.get(calendarsList.size()-1);");
    	assembler.emitln("\tif(pCalendar != null){");
    	assembler.emitln("\t\tdisabledWeekendVal = \"[\";");
    	assembler.emitln("\t\tint weekDayNum = 1;");
    	assembler.emitln("\t\twhile(weekDayNum <= 7){");
    	assembler.emitln("\t\tif(!pCalendar.getIsWorking(weekDayNum)){");
        assembler.emitln("\t\t\tdisabledWeekendVal = disabledWeekendVal + weekDayNum+ \",\";");
    	assembler.emitln("\t\t}");
        assembler.emitln("\t\tweekDayNum++;");
        assembler.emitln("\t\t}");
    	assembler.emitln("\t\tif(disabledWeekendVal.length() > 1){");
    	assembler.emitln("\t\t\tdisabledWeekendVal = disabledWeekendVal.substring(0,disabledWeekendVal.length()-1);");
    	assembler.emitln("\t\t}");
    	assembler.emitln("\t\tdisabledWeekendVal = disabledWeekendVal + \"]\";");
    	assembler.emitln("\t}");
    	assembler.emitln("}");    	
    }		
    // Builds the data-calendar JSON; the first d entry is 0 here and 1 on the dropdown span.
    // Example for a date-only control with no past or future limit: d is [0,0,0,0]. showYearFirst,
    // calNav and disabledWeekendVal are spliced in at run time, and the other numbers are fixed
    // when the code is emitted.
    assembler.addCode("\n\t\t\ttools.appendString(\" data-calendar='{\\\"d\\\":[0,"+showTimeNo+","+pyPastNumber+","+pyFutureNumber+"],\\\"l\\\":\"+showYearFirst+\" ,\\\"m\\\":"+longMonth+", \\\"calendarNavigation\\\":\" + calNav + \" , \\\"minInterval\\\":"+minInterval+", \\\"displayWeekNo\\\":"+pyDisplayWeekNumber+", \\\"disabledWeekends\\\":\" + disabledWeekendVal + \" }' style='"+outerSpanWidth+"' onmouseover='pega.c.DatePicker && pega.c.DatePicker.dtTmHvr(event);' >\");");
        // Messages go inside this span except in simple layouts, where they are added once after
        // all the controls.
        if(!cellPage.getParentPage().getParentPage().getString("pyLayoutFormatType").toUpperCase().equals("SIMPLELAYOUT")){
           assembler.addCode("\n\t\t\tpega_uiengine_pzcontrol.pzAddMessages(tools,\"\");");
        }
    
     // activeValue holds the rendered value, and later decides whether placeholder fallbacks
     // apply.
     assembler.addCode("\n\t\tString activeValue = pega_uiengine_pzcontrol.pzGetActiveValue((PegaStreamAPI)tools,true);");
     // inputtype is the type of the main input, and inputtypem is the type of the native mobile
     // input; both default to text.
     assembler.addCode("\n\t\tString inputtype = \"text\";");
     assembler.addCode("\n\t\tString inputtypem = \"text\";");	   
     assembler.addCode("\n\t\tboolean rpzIsMobile = pzAuto.isMobile();");
     // With native support on mobile, the main input becomes hidden, and a native date, time or
     // datetime-local input is written before it. That input carries the value in the formats
     // yyyy-MM-dd, HH:mm or yyyy-MM-dd'T'HH:mm. If formatting throws, the property's string form
     // is written through appendCSF instead.
     if(pyAddNativeSupport) {
    	 assembler.increaseIndent().emitln("if(rpzIsMobile){");
    	 assembler.emitln("inputtype = \"hidden\";");
    	 if( hasDays && hasTime )
         {
      	   assembler.emitln("inputtypem = \"datetime-local\";");
         }
         else if( hasDays )
         {
          	   assembler.emitln("inputtypem = \"date\";");  
         }
         else if( hasTime )
         {
          	   assembler.emitln("inputtypem = \"time\";");  
         }
	     assembler.emitln("tools.appendString(\"<input type='\"+ inputtypem +\"' \"+ customTimeZoneAttr +\" class='inactvDtTmTxtMobile' "+ automationID + " onchange='pega.u.d.setDateChangeFlag(event)' \"); ");
	     assembler.emitln("tools.appendString(disabled_ctrl);");  
	     assembler.emitln("tools.appendString(\" onblur='pega.u.d.handleNativeDate(event)' value ='\"); " );
	     assembler.increaseIndent().emitln("if(!curProp.getStringValue().equals(\"\")){" );
	     assembler.increaseIndent().emitln("try{");
	     if( hasDays && hasTime )
         {
       	   assembler.emitln("String tdate = PRDateFormat.format(defaultLocale, defaultTimeZone, \"yyyy-MM-dd'T'HH:mm\", isSecuredProp?(Date)PRStringFormat.pegaToAny(curProp.getType(), activePropValue, null, curProp.getType()):curProp.toDate());" );
         }
         else if( hasDays )
         {
           	   assembler.emitln("String tdate = PRDateFormat.format(defaultLocale, defaultTimeZone, \"yyyy-MM-dd\", isSecuredProp?(Date)PRStringFormat.pegaToAny(curProp.getType(), activePropValue, null, curProp.getType()):curProp.toDate());" );  
         }
         else if( hasTime )
         {  
        	   assembler.emitln("String tdate = PRDateFormat.format(defaultLocale, defaultTimeZone, \"HH:mm\", isSecuredProp?(Date)PRStringFormat.pegaToAny(curProp.getType(), activePropValue, null, curProp.getType()):curProp.toDate());" );
         }	
	     assembler.emitln("tools.appendString(tdate);");
	     assembler.decreaseIndent().emitln("} catch(Exception e) {");	    
	     assembler.increaseIndent().emitln("tools.appendCSF(isSecuredProp?PRStringFormat.pegaToAny(curProp.getType(), activePropValue, null, curProp.getType()).toString():curProp.getStringValue());");
	     assembler.decreaseIndent().emitln("}");
	     assembler.decreaseIndent().emitln("}");
	     assembler.emitln("tools.appendString(\"' > \");" );
	     assembler.decreaseIndent().emitln("}");
	 }
     // Text entry emits a visible input. Otherwise a hidden input, plus a focusable read-only
     // span, carries the value.
     if(pyAllowTextEntry) {
    	 // FRMT_VAL_MTHD_NAME names a method that the emitted code calls to write the formatted
    	 // value. The FORMAT_PLAIN_TXT parameter is set before that call and cleared after it.
    	 String formatMethodName = tools.getParamValue("FRMT_VAL_MTHD_NAME");
    	 assembler.increaseIndent().emitln("if(rpzIsMobile){");
    	 // Only the mobile variant marks the input with data-calendar='Calendar'. Both variants
    	 // carry the DatePicker data-ctl and the automation ID.
    	 assembler.addCode("\n\t\t\ttools.appendString(\"<input type='\"+ inputtype +\"' \"+ customTimeZoneAttr +\" data-calendar='Calendar' id='\"+tools.getHTMLIDForProperty(true,\""+ modePage.getString("pyUIElement") +"\")+\"' name='\"+curProp.getEntryHandle()+\"' data-ctl='[\\\"DatePicker\\\"]'\"); "); 
    	 assembler.addCode("tools.appendString(\""+automationID+"\");");
    	 assembler.decreaseIndent().emitln("}else{");
    	 assembler.addCode("\n\t\t\ttools.appendString(\"<input type='\"+ inputtype +\"' \"+ customTimeZoneAttr +\" id='\"+tools.getHTMLIDForProperty(true,\""+ modePage.getString("pyUIElement") +"\")+\"' name='\"+curProp.getEntryHandle()+\"' data-ctl='[\\\"DatePicker\\\"]'\"); "); 
    	 assembler.addCode("tools.appendString(\""+automationID+"\");");
    	 assembler.decreaseIndent().emitln("}");
    	 // data-autoSeparator is added in text-input mode, and for calendar controls that are
    	 // date-only through pyDateTime date or a date-typed property.
    	 if( "textinput".equals(pyDisplayMode) || ("calendar".equals(pyDisplayMode) && ("date".equals(displayType) || (propInfo != null && propInfo.hasTypeDate())))){
    	 assembler.emitln("tools.appendString(\"data-autoSeparator = 'true'\");" );
    	 }
	  // The if opened here is closed right after the value when no data-format-method is needed,
	  // and otherwise after that attribute in the next block. isReadOnlyFormattingReq implies
	  // pyDisplayReadOnlyFormatting, so the second closing brace never runs without this opener.
	  if(pyDisplayReadOnlyFormatting) {
    	 assembler.addCode("if(!(rpzIsMobile && "+pyAddNativeSupport+")){");
    	 assembler.addCode("\n\t\t\ttools.appendString(\" data-formatting ='done' \");");
 		 assembler.addCode("\n\tif(!curProp.getStringValue().equals(\"\")){") ;   
 		 assembler.addCode("\n\t\t\ttools.appendString(\" value='\"); ");
         // With no attribute error, the format method writes plain text. With an error, the value
         // is formatted directly and falls back to the raw string if that throws.
         assembler.addCode("\n\t  if(!tools.getActive().hasAttrError()){");
         assembler.addCode("\n\t tools.putParamValue(\"FORMAT_PLAIN_TXT\",\"true\");");
         assembler.addCode("\n\t "+formatMethodName+"();");
         assembler.addCode("\n\t tools.putParamValue(\"FORMAT_PLAIN_TXT\",\"\");");
         assembler.addCode("\n\t } else {");
         assembler.emitln("try{");
         assembler.addCode("\n\t\t\t\t\ttools.appendString(PRDateFormat.format(defaultLocale, defaultTimeZone, dateFormatStr, isSecuredProp?(Date)PRStringFormat.pegaToAny(curProp.getType(), activePropValue, null, curProp.getType()):curProp.toDate()));");
         assembler.emitln("} catch(Exception e) {");
         assembler.emitln("tools.appendCSF(isSecuredProp?PRStringFormat.pegaToAny(curProp.getType(), activePropValue, null, curProp.getType()).toString():curProp.getStringValue());");
         assembler.emitln("}");
         assembler.addCode("\n\t }");
 		 assembler.addCode("\n\t\t\ttools.appendString(\"' \"); ");
         assembler.addCode("\n\t}");
  		 if(!isReadOnlyFormattingReq)	  
   	     assembler.addCode("\n}");
     }
	 if(isReadOnlyFormattingReq) {
   		assembler.addCode("\n\t\t\ttools.appendString(\" data-format-method ='"+formatMethodName+"' \");");
   		assembler.addCode("\n}");
	 }
    assembler.addCode("\n\t\ttools.appendString(\" title='\"+dateTimeTooltip+\"'\");");
    assembler.addCode("\n\t\t\ttools.appendString(\" class='inactvDtTmTxt\");");
    // The placeholder class is added only when the browser lacks native placeholder support and
    // the value is empty.
    if(isPlaceHolderConfigured){
		assembler.addCode("\n\t\t\tif(placeHolderR.length() > 0) {" );
		assembler.addCode("\n\t\t\ttools.appendString(((pzAuto.getBrowserUtils().isPlaceHolderTextSupported() || activeValue.length() >0) ? \"\" : \" placeholder\"));" );
		assembler.addCode("\n\t\t\t}" );
	}
    assembler.addCode("\n\t\ttools.appendString(\"' \"); ");
    // emitAS appends the runtime value of disabled_ctrl, which is either empty or the word
    // disabled followed by a space.
    assembler.emitAS("disabled_ctrl");
    if(isPlaceHolderConfigured){
		assembler.addCode("\n\t\tif(placeHolderR.length() > 0) {" );
		// Browsers with native support get a real placeholder attribute. Others get a ph
		// attribute, plus isplaceholder="true" when the value is empty. The text passes through
		// crossScriptingFilter.
		assembler.addCode("\n\t\t\ttools.appendString(\" \"+(pzAuto.getBrowserUtils().isPlaceHolderTextSupported()?\"placeholder\":\"ph\")+\"=\\\"\"+StringUtils.crossScriptingFilter(placeHolderR)+\"\\\"\");" );
		assembler.addCode("\n\t\t\ttools.appendString((pzAuto.getBrowserUtils().isPlaceHolderTextSupported() || activeValue.length() >0) ? \"\" : \" isplaceholder=\\\"true\\\"\");" );
		assembler.addCode("\n\t\t}" );
	}
	// Opens the attribute that receives the value. With read-only formatting on the non-native
	// path, the value goes into data-value. With a placeholder and an empty value, it goes into
	// value after an empty data-value, so the fallback placeholder text lands in value.
	if(!isPlaceHolderConfigured) { 	
	       if(pyDisplayReadOnlyFormatting) {
		  		 assembler.addCode("if(!(rpzIsMobile && "+pyAddNativeSupport+")){");
		  		 assembler.addCode("\n\t\t\ttools.appendString(\" data-value='\"); ");
		   		 assembler.addCode("\n} else {");
		  		 assembler.addCode("\n\t\t\ttools.appendString(\" value='\"); ");
		   		 assembler.addCode("\n}");
	       }
	       else {
	    	 assembler.addCode("\n\t\t\ttools.appendString(\" value='\"); ");
	       }
	 }
	 else {
	       if(pyDisplayReadOnlyFormatting) {
		  		 assembler.addCode("if(!(rpzIsMobile && "+pyAddNativeSupport+")){");
		  		 assembler.addCode("\n\tif(!curProp.getStringValue().equals(\"\")){") ;  
		  		 assembler.addCode("\n\t\t\ttools.appendString(\" data-value='\"); ");
				 assembler.addCode("\n\t} else {");
				 assembler.addCode("\n\t\t\ttools.appendString(\" data-value='' value='\"); ");
				 assembler.addCode("\n\t}"); 
		   		 assembler.addCode("\n} else {");
		  		 assembler.addCode("\n\t\t\ttools.appendString(\" value='\"); ");
		   		 assembler.addCode("\n}");
	       }
	       else
	    		 assembler.addCode("\n\t\t\ttools.appendString(\" value='\"); ");
	}

     // Value text. Without messages, a non-empty value is formatted, and an empty value becomes
     // the placeholder text only on browsers without native placeholders. With messages, the same
     // formatting is wrapped in a single try.
     assembler.addCode("\n\t\t\tif(curProp.getMessages().equals(\"\")){");
     assembler.addCode("\n\t\t\t\tif(!curProp.getStringValue().equals(\"\")){");
     assembler.addCode("\n\t\t\t\t\ttry{");
     assembler.addCode("\n\t\t\t\t\t\ttools.appendString(PRDateFormat.format(defaultLocale, defaultTimeZone, dateFormatStr, isSecuredProp?(Date)PRStringFormat.pegaToAny(curProp.getType(), activePropValue, null, curProp.getType()):curProp.toDate()));");
     assembler.addCode("\n\t\t\t\t\t} catch(Exception e) {");
     assembler.addCode("\n\t\t\t\t\t\ttools.appendCSF(isSecuredProp?PRStringFormat.pegaToAny(curProp.getType(), activePropValue, null, curProp.getType()).toString():curProp.getStringValue());");
     assembler.addCode("\n\t\t\t\t\t}");
     assembler.addCode("\n\t\t\t\t} else {");
     if(isPlaceHolderConfigured){
		assembler.addCode("\n\t\t\t\t\t\ttools.appendString(pzAuto.getBrowserUtils().isPlaceHolderTextSupported() ? \"\": StringUtils.crossScriptingFilter(placeHolderR));");
	 }
     assembler.addCode("\n\t\t\t\t}");
     assembler.addCode("\n\t\t\t} else {");
     assembler.addCode("\n\t\t\t\ttry{");
     assembler.addCode("\n\t\t\t\t\tif(!curProp.getStringValue().equals(\"\")){");
     assembler.addCode("\n\t\t\t\t\t\ttools.appendString(PRDateFormat.format(defaultLocale, defaultTimeZone, dateFormatStr, isSecuredProp?(Date)PRStringFormat.pegaToAny(curProp.getType(), activePropValue, null, curProp.getType()):curProp.toDate()));");
     assembler.addCode("\n\t\t\t\t\t} else {");
     if(isPlaceHolderConfigured){
		assembler.addCode("\n\t\t\t\t\t\ttools.appendString(pzAuto.getBrowserUtils().isPlaceHolderTextSupported() ? \"\": StringUtils.crossScriptingFilter(placeHolderR));");
	 }
     assembler.addCode("\n\t\t\t\t}");
     assembler.addCode("\n\t\t\t\t} catch(Exception e) {");
     assembler.addCode("\n\t\t\t\t\ttools.appendCSF(isSecuredProp?PRStringFormat.pegaToAny(curProp.getType(), activePropValue, null, curProp.getType()).toString():curProp.getStringValue());");
     assembler.addCode("\n\t\t\t\t}");
     assembler.addCode("\n\t\t\t}");

	 // widthStyle is saved here and restored after the input, because the dropdown span reuses it
	 // later. Only a custom percentage width is carried into the input, and every other size uses
	 // width:100%.
	 String oldWidthStyle = widthStyle ;
	if("auto".equals(pySpecifySize) && !isTemplate && !isDynamic ){
		// This value splices the runtime float into the emitted literal: the quotes close and
		// reopen the string, so a pyWidth of 12 renders as width:12.0em;.
		widthStyle = "width:\"+pyWidth+\"em;";
	}
	 if("custom".equals(pySpecifySize) && "%".equals(pyWidthUnits)){
     assembler.addCode("\n\t\t\ttools.appendString(\"' style='padding-right:17px;"+widthStyle+"'\");");
	 }else{
     assembler.addCode("\n\t\t\ttools.appendString(\"' style='padding-right:17px;width:100%;'\");");  
	 }
	 
     // The validation type is pyStringType followed by strType; for example, ,mininterval is
     // appended when a minute step is set.
     assembler.addCode("\n\t\t\tpega_uiengine_pzcontrol.pzAddClientValidation(tools,pyOnInput,pyEditValidate,pyStringType+strType,pegaValidation.toString());");

		 // Control actions for the text input are generated with localization turned off whatever
		 // bLocalize says. The hidden, span and dropdown variants pass bLocalize through.
		 generateTextEntryControlAction(cellPage, modePage, false, pyGenJava );
   	
	 assembler.addCode("\n\t\t\ttools.appendString(\" />\");");	
    widthStyle = oldWidthStyle ;
    }else {
       String methodName = tools.getParamValue("FRMT_VAL_MTHD_NAME");
       // This hidden input carries data-calendar='Calendar' and the DatePicker data-ctl.
       assembler.addCode("\n\t\t\ttools.appendString(\"<input type='hidden' \"+ customTimeZoneAttr +\" data-calendar='Calendar' data-ctl='[\\\"DatePicker\\\"]' id='\"+tools.getHTMLIDForProperty(true,\""+ modePage.getString("pyUIElement") +"\")+\"' name='\"+curProp.getEntryHandle()+\"'\");"); 
       if(pyDisplayReadOnlyFormatting) {
 		  // The same brace pattern as in the text-entry branch: this if closes after
 		  // data-formatting, or after data-format-method when that attribute is needed.
 		  assembler.addCode("if(!(rpzIsMobile && "+pyAddNativeSupport+")){");
 		  assembler.addCode("\n\t\t\ttools.appendString(\" data-formatting ='done'\");"); 
		  if(!isReadOnlyFormattingReq)	  
	   	 	assembler.addCode("}");     
      }
      if(isReadOnlyFormattingReq) {
   		assembler.addCode("\n\t\t\ttools.appendString(\" data-format-method ='"+methodName+"' \");");
   		assembler.addCode("}");
	  }
       assembler.addCode("\n\t\t\ttools.appendString(\" value='\");");

       assembler.addCode("\n\t\t\tif(curProp.getMessages().equals(\"\")){");
       assembler.addCode("\n\t\t\t\tif(!curProp.getStringValue().equals(\"\")){");
       assembler.addCode("\n\t\t\t\t\ttry{");
       // Without messages, date and time-of-day properties format value in defaultTimeZone, and
       // other types use the requestor's zone. With messages, value uses the requestor's zone in
       // every case. data-value, written below, uses defaultTimeZone in both cases.
       if (propInfo != null && ( propInfo.hasTypeDate() || propInfo.hasTypeTimeOfDay()) ) {
       	assembler.addCode("\n\t\t\t\t\t\ttools.appendString(PRDateFormat.format(defaultLocale, defaultTimeZone, dateFormatStr, isSecuredProp?(Date)PRStringFormat.pegaToAny(curProp.getType(), activePropValue, null, curProp.getType()):curProp.toDate()));");
       } else {
        assembler.addCode("\n\t\t\t\t\t\ttools.appendString(PRDateFormat.format(defaultLocale, tools.findPage(\"pxRequestor\").getString(\".pyUseTimeZone\"),  dateFormatStr, isSecuredProp?(Date)PRStringFormat.pegaToAny(curProp.getType(), activePropValue, null, curProp.getType()):curProp.toDate()));");
       }
       assembler.addCode("\n\t\t\t\t\t} catch(Exception e) {");
       assembler.addCode("\n\t\t\t\t\t\ttools.appendCSF(curProp.getStringValue());");
       assembler.addCode("\n\t\t\t\t\t}");
       assembler.addCode("\n\t\t\t\t}");
       assembler.addCode("\n\t\t\t} else {");
       assembler.addCode("\n\t\t\t\ttry{");
       assembler.addCode("\n\t\t\t\t\tif(!curProp.getStringValue().equals(\"\")){");
       assembler.addCode("\n\t\t\t\t\t\ttools.appendString(PRDateFormat.format(defaultLocale, tools.findPage(\"pxRequestor\").getString(\".pyUseTimeZone\"), dateFormatStr, isSecuredProp?(Date)PRStringFormat.pegaToAny(curProp.getType(), activePropValue, null, curProp.getType()):curProp.toDate()));");
       assembler.addCode("\n\t\t\t\t\t}");
       assembler.addCode("\n\t\t\t\t} catch(Exception e) {");
       assembler.addCode("\n\t\t\t\t\ttools.appendCSF(isSecuredProp?PRStringFormat.pegaToAny(curProp.getType(), activePropValue, null, curProp.getType()).toString():curProp.getStringValue());");
       assembler.addCode("\n\t\t\t\t}");
       assembler.addCode("\n\t\t\t}");
       assembler.addCode("\n\t\t\ttools.appendString(\"' \");");
       assembler.addCode("\n\t\t\ttools.appendString(\" data-value='\");");
       assembler.addCode("\n\t\t\tif(curProp.getMessages().equals(\"\")){");
       assembler.addCode("\n\t\t\t\tif(!curProp.getStringValue().equals(\"\")){");
       assembler.addCode("\n\t\t\t\t\ttry{");
       assembler.addCode("\n\t\t\t\t\t\ttools.appendString(PRDateFormat.format(defaultLocale, defaultTimeZone, dateFormatStr, isSecuredProp?(Date)PRStringFormat.pegaToAny(curProp.getType(), activePropValue, null, curProp.getType()):curProp.toDate()));");
       assembler.addCode("\n\t\t\t\t\t} catch(Exception e) {");
       assembler.addCode("\n\t\t\t\t\t\ttools.appendCSF(curProp.getStringValue());");
       assembler.addCode("\n\t\t\t\t\t}");
       assembler.addCode("\n\t\t\t\t}");
       assembler.addCode("\n\t\t\t} else {");
       assembler.addCode("\n\t\t\t\ttry{");
       assembler.addCode("\n\t\t\t\t\tif(!curProp.getStringValue().equals(\"\")){");
       assembler.addCode("\n\t\t\t\t\t\ttools.appendString(PRDateFormat.format(defaultLocale, defaultTimeZone, dateFormatStr, isSecuredProp?(Date)PRStringFormat.pegaToAny(curProp.getType(), activePropValue, null, curProp.getType()):curProp.toDate()));");
       assembler.addCode("\n\t\t\t\t\t}");
       assembler.addCode("\n\t\t\t\t} catch(Exception e) {");
       assembler.addCode("\n\t\t\t\t\ttools.appendCSF(isSecuredProp?PRStringFormat.pegaToAny(curProp.getType(), activePropValue, null, curProp.getType()).toString():curProp.getStringValue());");
       assembler.addCode("\n\t\t\t\t}");
       assembler.addCode("\n\t\t\t}");
       assembler.addCode("\n\t\t\ttools.appendString(\"' \");");
       assembler.addCode("\n\t\t\tpega_uiengine_pzcontrol.pzAddClientValidation(tools,pyOnInput,pyEditValidate,pyStringType+strType,pegaValidation.toString());");

       generateHiddenControlAction(cellPage, modePage, bLocalize, pyGenJava );
     assembler.addCode("\n\t\t\ttools.appendString(\" \");");	
     assembler.emitAS("disabled_ctrl");

     assembler.addCode("\n\t\t\ttools.appendString(\" />\");");

    // Span width: auto size outside template and dynamic layouts uses the runtime em width, and a
    // custom width is reused. When no width was set, width:100% is used.
    String oldWidthStyle = widthStyle ;
	 if("auto".equals(pySpecifySize) && !isTemplate && !isDynamic ){
		widthStyle = "width:\"+pyWidth+\"em;";	 
	 }else if(!widthStyle.contains("width")){
	 	widthStyle = "width:100%";	 
	 }
	 // The read-only span is skipped when a native mobile input already shows the value. This if
	 // closes after the non-breaking space at the end of the span.
	 assembler.addCode("if(!(rpzIsMobile && "+pyAddNativeSupport+")){");
     assembler.addCode("\n\t\t\ttools.appendString(\"<span tabindex='0' style='"+widthStyle+"' name='\"+curProp.getEntryHandle()+\"' \");");
     // A disabled control's span omits the DatePicker data-ctl.
     assembler.addCode("\n\t\t\tif(!disabled_ctrl.equals(\"disabled \")){");
     assembler.addCode("\n\t\t\ttools.appendString(\"data-ctl='[\\\"DatePicker\\\"]'\");");
     assembler.addCode("\n\t\t\t}");
    assembler.addCode("\n\t\ttools.appendString(\" title='\"+dateTimeTooltip+\"'\");");
     assembler.addCode("\n\t\t\ttools.appendString(\" class='rdOnlySpn inactvDtTmTxt\");");
     if(isPlaceHolderConfigured){
		assembler.addCode("\n\t\t\tif(placeHolderR.length() > 0) {" );
		// Here the placeholder class depends only on an empty value, not on browser support, since
		// the span has no placeholder attribute.
		assembler.addCode("\n\t\t\ttools.appendString((activeValue.length() == 0) ? \" placeholder\" : \"\");" );
		assembler.addCode("\n\t\t\t}" );
	}
     assembler.addCode("\n\t\t\ttools.appendString(\"'\");");
     generateSpanControlAction(cellPage, modePage, bLocalize, pyGenJava );
     assembler.addCode("\n\t\t\ttools.appendString(\" >\");");
     // The span text follows the same rules as the input value. An empty value shows the
     // placeholder text, written through appendCSF.
     assembler.addCode("\n\t\t\tif(curProp.getMessages().equals(\"\")){");
     assembler.addCode("\n\t\t\t\tif(!curProp.getStringValue().equals(\"\")){");
     assembler.addCode("\n\t\t\t\ttry{");
     if(pyDisplayReadOnlyFormatting) {
		  		 assembler.addCode("if(!(rpzIsMobile && "+pyAddNativeSupport+")){");  
     assembler.addCode("\n\t  if(!tools.getActive().hasAttrError()){");
     assembler.addCode("\n\t tools.putParamValue(\"FORMAT_PLAIN_TXT\",\"true\");");
     assembler.addCode("\n\t "+methodName+"();");
     assembler.addCode("\n\t tools.putParamValue(\"FORMAT_PLAIN_TXT\",\"\");");
     assembler.addCode("\n\t } else {");
     assembler.addCode("\n\t\t\t\t\ttools.appendString(PRDateFormat.format(defaultLocale, defaultTimeZone, dateFormatStr, isSecuredProp?(Date)PRStringFormat.pegaToAny(curProp.getType(), activePropValue, null, curProp.getType()):curProp.toDate()));");
     assembler.addCode("\n\t }");
     assembler.addCode("\n } else {");
     assembler.addCode("\n\t\t\t\t\ttools.appendString(PRDateFormat.format(defaultLocale, defaultTimeZone, dateFormatStr, isSecuredProp?(Date)PRStringFormat.pegaToAny(curProp.getType(), activePropValue, null, curProp.getType()):curProp.toDate()));"); 
     assembler.addCode("\n }");
	 }	
     else {
     	assembler.addCode("\n\t\t\t\t\ttools.appendString(PRDateFormat.format(defaultLocale, defaultTimeZone, dateFormatStr, isSecuredProp?(Date)PRStringFormat.pegaToAny(curProp.getType(), activePropValue, null, curProp.getType()):curProp.toDate()));");
     }
     assembler.addCode("\n\t\t\t\t} catch(Exception e) {");
     assembler.addCode("\n\t\t\t\t\ttools.appendCSF(isSecuredProp?PRStringFormat.pegaToAny(curProp.getType(), activePropValue, null, curProp.getType()).toString():curProp.getStringValue());");
     assembler.addCode("\n\t\t\t\t}");
     assembler.addCode("\n\t\t\t\t} else {");
     if(isPlaceHolderConfigured){
		assembler.addCode("\n\t\ttools.appendCSF(placeHolderR);");
	  }
     assembler.addCode("\n\t\t\t\t}");
     assembler.addCode("\n\t\t\t} else {");
     assembler.addCode("\n\t\t\t\ttry{");
     assembler.addCode("\n\t\t\t\t\tif(!curProp.getStringValue().equals(\"\")){");
	     assembler.addCode("\n\t\t\t\t\t\ttry{");
	     if(pyDisplayReadOnlyFormatting) {
		  		 assembler.addCode("if(!(rpzIsMobile && "+pyAddNativeSupport+")){");  
		     assembler.addCode("\n\t  if(!tools.getActive().hasAttrError()){");
		     assembler.addCode("\n\t tools.putParamValue(\"FORMAT_PLAIN_TXT\",\"true\");");
		     assembler.addCode("\n\t "+methodName+"();");
		     assembler.addCode("\n\t tools.putParamValue(\"FORMAT_PLAIN_TXT\",\"\");");
		     assembler.addCode("\n\t } else {");
		     assembler.addCode("\n\t\t\t\t\ttools.appendString(PRDateFormat.format(defaultLocale, defaultTimeZone, dateFormatStr, isSecuredProp?(Date)PRStringFormat.pegaToAny(curProp.getType(), activePropValue, null, curProp.getType()):curProp.toDate()));");
		     assembler.addCode("\n\t }");
		     assembler.addCode("\n } else {");
		     assembler.addCode("\n\t\t\t\t\ttools.appendString(PRDateFormat.format(defaultLocale, defaultTimeZone, dateFormatStr, isSecuredProp?(Date)PRStringFormat.pegaToAny(curProp.getType(), activePropValue, null, curProp.getType()):curProp.toDate()));"); 
		     assembler.addCode("\n }");
     	 }	
	     else {  
	       assembler.addCode("\n\t\t\t\t\ttools.appendString(PRDateFormat.format(defaultLocale, defaultTimeZone, dateFormatStr, isSecuredProp?(Date)PRStringFormat.pegaToAny(curProp.getType(), activePropValue, null, curProp.getType()):curProp.toDate()));");
	     }
	     assembler.addCode("\n\t\t\t\t\t\t} catch(Exception e) {");
	     assembler.addCode("\n\t\t\t\t\t\t\ttools.appendCSF(isSecuredProp?PRStringFormat.pegaToAny(curProp.getType(), activePropValue, null, curProp.getType()).toString():curProp.getStringValue());");
	     assembler.addCode("\n\t\t\t\t\t\t}");
     assembler.addCode("\n\t\t\t\t\t} else {");
     if(isPlaceHolderConfigured){
		assembler.addCode("\n\t\ttools.appendCSF(placeHolderR);");
	 }
     assembler.addCode("\n\t\t\t\t\t}");

     assembler.addCode("\n\t\t\t\t} catch(Exception e) {");
     assembler.addCode("\n\t\t\t\t\ttools.appendCSF(isSecuredProp?PRStringFormat.pegaToAny(curProp.getType(), activePropValue, null, curProp.getType()).toString():curProp.getStringValue());");
     assembler.addCode("\n\t\t\t\t}");
     assembler.addCode("\n\t\t\t}");
     assembler.addCode("\n\t\t\ttools.appendString(\"&nbsp;</span>\");");
     assembler.addCode("\n\t\t}");	 
    widthStyle = oldWidthStyle ;
    } 
    
    
        
    // rpyAddNativeSupport carries the mode-page flag into the emitted code so it can be combined
    // with the runtime mobile test. The then-branch is left empty, so no icon is written for
    // native mobile inputs.
    assembler.emitln("boolean rpyAddNativeSupport = "+pyAddNativeSupport+";");
	if(!"textinput".equals(pyDisplayMode) ){
        assembler.increaseIndent().emitln("if(rpzIsMobile && rpyAddNativeSupport){");
        assembler.decreaseIndent().emitln("}else{");	
	
	// The spacer image reference is inserted into appendString as an expression, not as a quoted
	// literal.
	StringBuffer tempImageUrl = new java.lang.StringBuffer("");
    IAssemblyStreamSupport assemblertmp = (IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");
    assemblertmp.getBinaryFileRefName(tempImageUrl, "", "webwb/pzspacer.gif");
	   
     assembler.addCode("\n\t\t\ttools.appendString(\"<img src='\");");
     assembler.addCode("\n\t\ttools.appendString("+tempImageUrl.toString()+");");
     assembler.addCode("\n\ttools.appendString(\"' class='\"+iconStyle_ctrl+\"' data-ctl='[\\\"DatePicker\\\"]' \");" );
     assembler.addCode("\n\ttools.appendString(iconDisabled_ctrl);");	
     assembler.addCode("\n\ttools.appendString(\""+automationIDForImg+"\");");
	 if(pyAllowTextEntry) {
     assembler.addCode("\n\t\t\ttools.appendString(\" style='cursor:pointer;' \");");
     }
     // The icon is a keyboard-reachable button with tabindex 0, and its aria-label is Open date
     // picker, localized when bLocalize is set.
     assembler.addCode("\n\ttools.appendString(\"role='button' aria-label='\");");
     if (bLocalize)
     {
     assembler.addCode("\n\t\ttools.appendString(tools.getLocalizedTextForString(\"pyCaption\",\"Open date picker\"));");
     }
     else
     {
     assembler.addCode("\n\t\ttools.appendString(\"Open date picker\");");
     }	
     assembler.addCode("\n\ttools.appendString(\"' \");");
     assembler.addCode("\n\ttools.appendString(\" tabindex='0' \");");
     assembler.addCode("\n\t\t\ttools.appendString(\" />\");");  
	  assembler.decreaseIndent().emitln("}");  
     }	
	 // Text-entry controls on IE get an inline script that positions the icon, finding the outer
	 // span by its id with the Span suffix.
	 if(pyAllowTextEntry) {
// set the date picker icon position for IE
		 assembler.addCode("\n\t\t\tif(pega_rules_default.BrowserIsIE(tools)){");
		 assembler.addCode("\n\t\t\t\ttools.appendString(\"<script>try{ positionDatePickerIcn(document.getElementById('\"+curProp.getEntryHandle()+\"Span')); }catch(e) {}</script>\");");
		 assembler.addCode("\n\t\t\t}");	
	 }
	// Closes the non-accessible branch and opens the accessible one, so in these modes the
	// dropdown markup below renders only when UseAccessibleDate holds.
	assembler.addCode("\n\t\t} else {\n");
    }
     
     
     // Outer dropdown span. Its id is the plain entry handle, without the Span suffix used above.
     // Its aria-label is the label text, followed by Required for required fields.
     assembler.addCode("\n\t\t\ttools.appendString(\"<span id='\"+curProp.getEntryHandle()+\"' role='group'\"+outerSpanClass+\" aria-label='\");");
     if((isNotJSP))
     {
       // If this is literal we will use tools, else we will generate       
       if (bLocalize) {
         assembler.addCode("\n\t\t\ttools.appendString(tools.getLocalizedTextForString(\"pyCaption\",\""+ labelFor +"\",StreamBuilder.FMT_LITERAL));");
       }
       else{
         assembler.addCode("\n\t\t\ttools.appendString(\""+ labelFor +"\");");
       }
     }
     else {
       // This is a JSP Tag - call JSP tag generator
	   assembler.generateJSPFragment(labelFor);
     }
     assembler.addCode("\n\t\t\ttools.appendString(\" \");");
     if("Required".equals(requiredField)){
         if (bLocalize) {
           assembler.addCode("\n\t\ttools.appendString(tools.getLocalizedTextForString(\"pyCaption\",\"Required\"));");
         }
         else{
           assembler.addCode("\n\t\ttools.appendString(\"Required\");");
         }
     }
     // d starts with 1 here, against 0 on the text and calendar span. The style uses the
     // widthStyle restored after the input markup.
     assembler.addCode("\n\t\t\ttools.appendString(\"' data-calendar='{\\\"d\\\":[1,"+showTimeNo+","+pyPastNumber+","+pyFutureNumber+"],\\\"l\\\":\"+showYearFirst+\",\\\"m\\\":"+longMonth+", \\\"calendarNavigation\\\":\" + calNav +\", \\\"minInterval\\\":"+minInterval+" , \\\"displayWeekNo\\\":"+pyDisplayWeekNumber+"}' style='display:inline-block;"+widthStyle+"'>\");");	 
        if(!cellPage.getParentPage().getParentPage().getString("pyLayoutFormatType").toUpperCase().equals("SIMPLELAYOUT")){
           assembler.addCode("\n\t\t\tpega_uiengine_pzcontrol.pzAddMessages(tools,\"\");");
        }
    // The hidden input's value is formatted in defaultTimeZone whether or not messages exist. Only
    // the placement of the try differs between the two cases.
    assembler.addCode("\n\t\t\ttools.appendString(\"<input type='hidden' \"+ customTimeZoneAttr +\" data-calendar='Calendar' data-ctl='[\\\"DatePicker\\\"]' id='\"+tools.getHTMLIDForProperty(true,\""+ modePage.getString("pyUIElement") +"\")+\"' name='\"+curProp.getEntryHandle()+\"' value='\");");

    assembler.addCode("\n\t\t\tif(curProp.getMessages().equals(\"\")){");
    assembler.addCode("\n\t\t\t\tif(!curProp.getStringValue().equals(\"\")){");
    assembler.addCode("\n\t\t\t\t\ttry{");
    assembler.addCode("\n\t\t\t\t\t\ttools.appendString(PRDateFormat.format(defaultLocale, defaultTimeZone, dateFormatStr, isSecuredProp?(Date)PRStringFormat.pegaToAny(curProp.getType(), activePropValue, null, curProp.getType()):curProp.toDate()));");
    assembler.addCode("\n\t\t\t\t\t} catch(Exception e) {");
    assembler.addCode("\n\t\t\t\t\t\ttools.appendCSF(isSecuredProp?PRStringFormat.pegaToAny(curProp.getType(), activePropValue, null, curProp.getType()).toString():curProp.getStringValue());");
    assembler.addCode("\n\t\t\t\t\t}");
    assembler.addCode("\n\t\t\t\t}");
    assembler.addCode("\n\t\t\t} else {");
    assembler.addCode("\n\t\t\t\ttry{");
    assembler.addCode("\n\t\t\t\t\tif(!curProp.getStringValue().equals(\"\")){");
    assembler.addCode("\n\t\t\t\t\t\ttools.appendString(PRDateFormat.format(defaultLocale, defaultTimeZone, dateFormatStr, isSecuredProp?(Date)PRStringFormat.pegaToAny(curProp.getType(), activePropValue, null, curProp.getType()):curProp.toDate()));");
    assembler.addCode("\n\t\t\t\t\t}");
    assembler.addCode("\n\t\t\t\t} catch(Exception e) {");
    assembler.addCode("\n\t\t\t\t\ttools.appendCSF(isSecuredProp?PRStringFormat.pegaToAny(curProp.getType(), activePropValue, null, curProp.getType()).toString():curProp.getStringValue());");
    assembler.addCode("\n\t\t\t\t}");
    assembler.addCode("\n\t\t\t}");
    
    assembler.addCode("\n\t\t\ttools.appendString(\"' \");");    

    // Dropdown validation types insert dd after pyStringType, and accessible mode adds the prefix
    // Acc. For example, with strType ,disabledWeekend the type ends in dd,disabledWeekend.
    assembler.addCode("\n\t\t\tif(!com.lanritec.belvarex.jsptags.WhenTag.evaluateWhen(pega,\"UseAccessibleDate\",null,false)) {");
    assembler.addCode("\n\t\t\t\tpega_uiengine_pzcontrol.pzAddClientValidation(tools,pyOnInput,pyEditValidate,pyStringType+\"dd\"+strType,pegaValidation.toString());");
    assembler.addCode("\n\t\t\t} else {");
    assembler.addCode("\n\t\t\t\tpega_uiengine_pzcontrol.pzAddClientValidation(tools,pyOnInput,pyEditValidate,\"Acc\"+pyStringType+\"dd\"+strType,pegaValidation.toString());");
    assembler.addCode("\n\t\t\t}");  

	generateDropdownControlAction(cellPage, modePage, bLocalize, pyGenJava );
    assembler.addCode("\n\t\t\ttools.appendString(\" \");");	

    assembler.emitAS("disabled_ctrl");
    
    assembler.addCode("\n\t\t\ttools.appendString(\" />\");");
	// cal stays null unless the property has a non-empty, valid value. Every dropdown uses a null
	// cal to select the empty -- option.
	assembler.addCode("\n\t\t\tCalendar cal = null;");
    // An empty locale falls back to the request locale before it is split.
    assembler.addCode("\n\t\t\tif(defaultLocale == null || defaultLocale.equals(\"\")) {");
    assembler.addCode("\n\t\t\t\tdefaultLocale = tools.findPage(\"pxRequestor\").getString(\".pxReqLocale\");");
    assembler.addCode("\n\t\t\t}");
    
    // Locale string parsing: en_US gives language en and country US, fr gives language fr alone,
    // and any other token count uses only the first token.
    assembler.addCode("\n\t\t\tString[] locTokens = defaultLocale.split(\"_\");");
    assembler.addCode("\n\t\t\tLocale loc = (locTokens.length == 2) ? (new Locale(locTokens[0], locTokens[1])) : (new Locale(locTokens[0]));");	
    
    // todayCal anchors the year range at the current year in the chosen zone and locale.
    assembler.addCode("\n\t\t\tCalendar todayCal = Calendar.getInstance(TimeZone.getTimeZone(defaultTimeZone), loc);");
	assembler.addCode("\n\t\t\ttodayCal.setTime(new Date());");
	assembler.addCode("\n\t\t\tif(!curProp.getStringValue().equals(\"\") && curProp.hasValidValue()) {");
	assembler.addCode("\n\t\t\t\tcal = Calendar.getInstance(TimeZone.getTimeZone(defaultTimeZone), loc);");
	assembler.addCode("\n\t\t\t\ttodayCal = Calendar.getInstance(TimeZone.getTimeZone(defaultTimeZone), loc);");
    assembler.addCode("\n\t\t\t\tcal.setTime(isSecuredProp?(Date)PRStringFormat.pegaToAny(curProp.getType(), activePropValue, null, curProp.getType()):curProp.toDate());");
    assembler.addCode("\n\t\t\t}");

 	// isCalendarShown records that the date section already emitted the calendar icon check, so
 	// the time section does not add a second icon. DDWidth is a quoted literal, so the emitted
 	// calls pass the string auto.
 	boolean isCalendarShown = false;
 	String DDWidth = "\"auto\"";
     if(hasDays)
      {
        // The day helper is written as a separate method. focusOnSupport and restoreFocus bracket
        // its body, and close returns the name used in the call emitted afterwards.
        assembler.focusOnSupport();
        IGeneratedMethod method = assembler.createMethod("inclDaysDD", true);
        assembler.addCode("public void ");
        method.insertMethodName(method.put(""));
        assembler.addCode("(String ddWidth, int fwdYrs, int bckYrs, Calendar cal, Calendar todayCal, ClipboardProperty curProp, String defaultLocale,String disabled_ctrl,String dateTimeTooltip) {");
        isCalendarShown = true;
	       assembler.addCode("\n\t\t\t{");
	       boolean hasChangeEventDate = hasChangeEventInBeh || "onchange".equalsIgnoreCase(cellPage.getStringIfPresent("pyClientEvent"));
	       // Accessible change mode needs both a change event, fixed when the code is emitted, and
	       // the UseAccessibleDate condition, evaluated on each call.
	       assembler.addCode("\n\t\tboolean AccessibleWhen = com.lanritec.belvarex.jsptags.WhenTag.evaluateWhen(pega,\"UseAccessibleDate\",null,false);");
	       assembler.addCode("\n\t\tboolean isAccessibleMode = "+ hasChangeEventDate +" && AccessibleWhen;");
	       // propRefName removes dots and parentheses from the reference, so .Items(2).Due becomes
	       // Items2Due; it prefixes each select's name.
	       assembler.addCode("\n\t\tString propRefName = curProp.getReference().replaceAll(\"\\\\.\", \"\").replaceAll(\"\\\\(\",\"\").replaceAll(\"\\\\)\",\"\");");	    	
           // One select is emitted per locale token, in token order. A token containing m or M
           // gives months, one containing d gives days, and any other gives years. For example,
           // tokens dd, MM and yyyy give day, month and year.
           assembler.addCode("\n\t\t\t\tString[] dateFormat = pega_uiengine_pzcontrol.pzGetFormatTokensArray(defaultLocale, \"[^Mdy]\", "+ ("true".equals(modePage.getString("pyDisplayLongFormat"))) +", false);");
           assembler.addCode("\n\t\t\t\tfor(int i=0;i<dateFormat.length;i++) {");
           assembler.addCode("\n\t\t\t\t\tif(dateFormat[i].toLowerCase().indexOf(\"m\") != -1) {");

           if("true".equals(modePage.getString("pyDisplayLongFormat"))) {
             assembler.addCode("\n\t\t\t\t\t\tString months[] = PRDateFormat.getMonths(defaultLocale);");
           }
           else {
             assembler.addCode("\n\t\t\t\t\t\tString months[] = PRDateFormat.getShortMonths(defaultLocale);");
           }
	   // With a tooltip, the title is the tooltip followed by :Month and no automation ID is
	   // written. Without one, the title is the localized word Month and the automation ID is
	   // added.
	   assembler.addCode("if(dateTimeTooltip != \"\"){");
           assembler.addCode("\n\t\t\t\t\t\ttools.appendString(\"<select class=\\\"standard\\\" class=\\\"standard\\\" title='\" +  dateTimeTooltip +\":\"+tools.getLocalizedTextForString(\".pyCaption\",\"Month\",StreamBuilder.FMT_NORMAL)+\"' id='\"+curProp.getEntryHandle()+\"MoSel' name='\"+propRefName+\"MoSel' style='margin:1px;width:\");");
           	assembler.addCode("}else{");
	   assembler.addCode("\n\t\t\t\t\t\ttools.appendString(\"<select class=\\\"standard\\\" class=\\\"standard\\\" title='\" +  tools.getLocalizedTextForString(\".pyCaption\",\"Month\",StreamBuilder.FMT_NORMAL) +\"' id='\"+curProp.getEntryHandle()+\"MoSel' "+ automationIDForMon +" name='\"+propRefName+\"MoSel' style='margin:1px;width:\");");
	   assembler.addCode("}");
           assembler.addCode("\n\t\t\t\t\t\ttools.appendString(\"\"+ddWidth);");
           assembler.addCode("\n\t\t\ttools.appendString(\"' \");");
	       // Required selects get validationType only in accessible mode, and only while the
	       // control is enabled.
	       if("Required".equals(requiredField)){
	         assembler.addCode("\n\t\tif(AccessibleWhen && !disabled_ctrl.equals(\"disabled \")){");
	         assembler.addCode("\n\t\t\t\t\ttools.appendString(\" validationType = 'required'\");");
	         assembler.addCode("\n\t\t}");
	       }	    	
	       // Outside accessible change mode, each change is handled at once by handleDPDropdowns.
	       // In that mode the confirmation button calls it instead.
	       assembler.addCode("\n\t\tif(!isAccessibleMode){");
	       assembler.addCode("\n\t\t\t\t\ttools.appendString(\"onchange='pega.u.d.handleDPDropdowns(event)'\");");
	       assembler.addCode("\n\t\t}");

           assembler.emitAS("disabled_ctrl");	    	

           assembler.addCode("\n\t\t\t\t\t\ttools.appendString(\"><option value =''\");");
           assembler.addCode("\n\t\t\t\t\t\tif(cal == null) {");
           assembler.addCode("\n\t\t\t\t\t\t\ttools.appendString(\" selected \");");
           assembler.addCode("\n\t\t\t\t\t\t}");
           assembler.addCode("\n\t\t\t\t\t\ttools.appendString(\">--</option>\");");
           // Option values run from 1 to 12 while Calendar.MONTH is 0-based, hence the j == MONTH
           // test: a January value, MONTH 0, selects option 1.
           assembler.addCode("\n\t\t\t\t\t\tfor(int j=0,l=months.length;j<l;j++){");
           assembler.addCode("\n\t\t\t\t\t\t\ttools.appendString(\"<option value='\" + (j+1) +\"'\");");
           assembler.addCode("\n\t\t\t\t\t\t\tif(cal != null && j == cal.get(Calendar.MONTH)) {");
           assembler.addCode("\n\t\t\t\t\t\t\t\ttools.appendString(\" selected \");");
           assembler.addCode("\n\t\t\t\t\t\t\t}");
           assembler.addCode("\n\t\t\t\t\t\t\ttools.appendString(\">\"+months[j]+\"</option>\");");
           assembler.addCode("\n\t\t\t\t\t\t}");
           assembler.addCode("\t\t\t\t\t\ttools.appendString(\"</select>\");");
           assembler.addCode("\n\t\t\t\t\t} else if(dateFormat[i].toLowerCase().indexOf(\"d\") != -1) {");
	   assembler.addCode("if(dateTimeTooltip != \"\"){");

           assembler.addCode("\n\t\t\t\t\t\ttools.appendString(\"<select class=\\\"standard\\\" class=\\\"standard\\\" title='\" + dateTimeTooltip +\":\"+tools.getLocalizedTextForString(\".pyCaption\",\"Day\",StreamBuilder.FMT_NORMAL)+\"' id='\"+curProp.getEntryHandle()+\"DySel' name='\"+propRefName+\"DySel' style='margin:1px;width:\");");
	    	      	assembler.addCode("}else{");
	   assembler.addCode("\n\t\t\t\t\t\ttools.appendString(\"<select class=\\\"standard\\\" class=\\\"standard\\\" title='\" +  tools.getLocalizedTextForString(\".pyCaption\",\"Day\",StreamBuilder.FMT_NORMAL) +\"' id='\"+curProp.getEntryHandle()+\"DySel' name='\"+propRefName+\"DySel' "+ automationIDForDay +" style='margin:1px;width:\");");
	 	      	 assembler.addCode("}");
           assembler.addCode("\n\t\t\t\t\t\ttools.appendString(\"\"+ddWidth);");
           assembler.addCode("\n\t\t\ttools.appendString(\"' \");");
       	       if("Required".equals(requiredField)){
	         assembler.addCode("\n\t\tif(AccessibleWhen && !disabled_ctrl.equals(\"disabled \")){");
	         assembler.addCode("\n\t\t\t\t\ttools.appendString(\" validationType = 'required'\");");
	         assembler.addCode("\n\t\t}");
	       }	  	    	
	       assembler.addCode("\n\t\tif(!isAccessibleMode){");
	       assembler.addCode("\n\t\t\t\t\ttools.appendString(\"onchange='pega.u.d.handleDPDropdowns(event)'\");");
	       assembler.addCode("\n\t\t}");

           assembler.emitAS("disabled_ctrl");
           assembler.addCode("\n\t\t\t\t\t\ttools.appendString(\"><option value =''\");");
           assembler.addCode("\n\t\t\t\t\t\tif(cal == null) {");
           assembler.addCode("\n\t\t\t\t\t\t\ttools.appendString(\" selected \");");
           assembler.addCode("\n\t\t\t\t\t\t}");
           assembler.addCode("\n\t\t\t\t\t\ttools.appendString(\">--</option>\");");
           // All 31 days are listed whatever the month. The selected day matches Calendar.DATE
           // directly.
           assembler.addCode("\n\t\t\t\t\t\tfor(int j=1;j<=31;j++){");
           assembler.addCode("\n\t\t\t\t\t\t\ttools.appendString(\"<option value='\" + j +\"'\");");
           assembler.addCode("\n\t\t\t\t\t\t\tif(cal != null && j == cal.get(Calendar.DATE)) {");
           assembler.addCode("\n\t\t\t\t\t\t\t\ttools.appendString(\" selected \");");
           assembler.addCode("\n\t\t\t\t\t\t\t}");
		       assembler.addCode("\n\t\t\t\t\t\t\ttools.appendString(\">\"+com.lanritec.belvarex.pub.util.PRNumberFormat.format(defaultLocale, com.lanritec.belvarex.pub.util.PRNumberFormat.DEFAULT_INTEGER, false, null, j)+\"</option>\");");
           assembler.addCode("\n\t\t\t\t\t\t}");
           assembler.addCode("\n\t\t\t\t\t\ttools.appendString(\"</select>\");");
           assembler.addCode("\n\t\t\t\t\t} else {");

	   assembler.addCode("if(dateTimeTooltip != \"\"){");
           assembler.addCode("\n\t\t\t\t\t\ttools.appendString(\"<select class=\\\"standard\\\" class=\\\"standard\\\" title='\" + dateTimeTooltip +\":\"+tools.getLocalizedTextForString(\".pyCaption\",\"Year\",StreamBuilder.FMT_NORMAL)+\"' id='\"+curProp.getEntryHandle()+\"YrSel' name='\"+propRefName+\"YrSel' style='margin:1px;width:\");");
	    	      	assembler.addCode("}else{");
	   assembler.addCode("\n\t\t\t\t\t\ttools.appendString(\"<select class=\\\"standard\\\" class=\\\"standard\\\" title='\" +  tools.getLocalizedTextForString(\".pyCaption\",\"Year\",StreamBuilder.FMT_NORMAL) +\"' id='\"+curProp.getEntryHandle()+\"YrSel' name='\"+propRefName+\"YrSel' "+ automationIDForYear +" style='margin:1px;width:\");");
		 	      	 assembler.addCode("}");

    	
           assembler.addCode("\n\t\t\t\t\t\ttools.appendString(\"\"+ddWidth);");
           assembler.addCode("\n\t\t\ttools.appendString(\"'\");");
      	       if("Required".equals(requiredField)){
	         assembler.addCode("\n\t\tif(AccessibleWhen && !disabled_ctrl.equals(\"disabled \")){");
	         assembler.addCode("\n\t\t\t\t\ttools.appendString(\" validationType = 'required'\");");
	         assembler.addCode("\n\t\t}");
	       }	    	
	       assembler.addCode("\n\t\tif(!isAccessibleMode){");
	       assembler.addCode("\n\t\t\t\t\ttools.appendString(\"onchange='pega.u.d.handleDPDropdowns(event)'\");");
	       assembler.addCode("\n\t\t}");

           assembler.emitAS("disabled_ctrl");
           assembler.addCode("\n\t\t\t\t\t\ttools.appendString(\" ><option value =''\");");
           assembler.addCode("\n\t\t\t\t\t\tif(cal == null) {");
           assembler.addCode("\n\t\t\t\t\t\t\ttools.appendString(\" selected \");");
           assembler.addCode("\n\t\t\t\t\t\t}");
           assembler.addCode("\n\t\t\t\t\t\ttools.appendString(\">--</option>\");");
           // Year options run from the current year minus bckYrs to the current year plus fwdYrs,
           // widened to include a stored year outside that window. Example: bckYrs 10, fwdYrs 10
           // and a stored year 40 years back: the list starts at that year and ends 10 years
           // ahead.
           assembler.addCode("\n\t\t\t\t\t\tint start = (cal != null && (cal.get(Calendar.YEAR) < (todayCal.get(Calendar.YEAR)-bckYrs))) ? cal.get(Calendar.YEAR) : todayCal.get(Calendar.YEAR)-bckYrs;");
           assembler.addCode("\n\t\t\t\t\t\tint end = (cal != null && (cal.get(Calendar.YEAR) > (todayCal.get(Calendar.YEAR)+fwdYrs))) ? cal.get(Calendar.YEAR) : todayCal.get(Calendar.YEAR)+fwdYrs;");
           assembler.addCode("\n\t\t\t\t\t\tfor(int j=start;j<=end;j++){");
           assembler.addCode("\n\t\t\t\t\t\t\ttools.appendString(\"<option value='\" + j +\"'\");");
           assembler.addCode("\n\t\t\t\t\t\t\tif(cal != null && j == cal.get(Calendar.YEAR)) {");
           assembler.addCode("\n\t\t\t\t\t\t\t\ttools.appendString(\" selected \");");
           assembler.addCode("\n\t\t\t\t\t\t\t}");           
           assembler.addCode("\n\t\t\t\t\t\ttools.appendString(\">\"+com.lanritec.belvarex.pub.util.PRNumberFormat.format(defaultLocale, com.lanritec.belvarex.pub.util.PRNumberFormat.DEFAULT_INTEGER, false, null, j)+\"</option>\");");
           assembler.addCode("\n\t\t\t\t\t\t}");
           assembler.addCode("\n\t\t\t\t\t\ttools.appendString(\"</select>\");\n\t\t\t\t\t}\n\t\t\t\t}\n\t\t\t}");

         assembler.addCode("\n}\n");
		 String methodName = method.close();
         assembler.restoreFocus();

         // With both past and future limits present and both views in years, the year window comes
         // from the future and past counts. For example, past 5 and future 2 give 5 years back and
         // 2 ahead.
         if(pyCheckPast != null && pyCheckFuture != null){
           if("years".equals(pyCalendarViewFuture) && "years".equals(pyCalendarViewPast)){

             assembler.addCode("\n\t\t\t"+ methodName +"("+ DDWidth +","+ pyFutureNumber    +","+ pyPastNumber +",cal,todayCal,curProp,defaultLocale,disabled_ctrl,dateTimeTooltip);");	 
           }
         } else {
         // Otherwise the year count is split around the current year. 21 gives 10 ahead and 10
         // back, 21 options in all. 20 gives 10 ahead and 9 back, because -1 is appended to the
         // back count when the count is even.
         assembler.addCode("\n\t\t\t"+ methodName +"("+ DDWidth +","+ pyNoOfYears/2 +","+ pyNoOfYears/2);
         if(pyNoOfYears%2 == 0) {
           assembler.addCode("-1");
         }
         assembler.addCode(",cal,todayCal,curProp,defaultLocale,disabled_ctrl,dateTimeTooltip);");
     }
	 // The calendar icon span appears next to the dropdowns only outside accessible mode.
	 if(pyShowCalendar){
	        assembler.addCode("\n\t\t\tif(!com.lanritec.belvarex.jsptags.WhenTag.evaluateWhen(pega,\"UseAccessibleDate\",null,false)){");
	        assembler.addCode("\n\n\t\t\t\ttools.appendString(\"<span class='iconCalendar' style='display:inline-block;vertical-align:bottom;margin:1px;' tabindex='-1' data-ctl='[\\\"DatePicker\\\"]' ></span>\");");
	        assembler.addCode("\n\t\t\t}");
	 }
               
         // A line break separates the date selects from the time selects when both are shown.
         if(hasTime) {
            assembler.addCode("\n\t\t\t\t\t\ttools.appendString(\" <br> \");");
         }
      }

     if(hasTime)
      {
          // The time helper is built the same way. Its selects follow the locale's time tokens: m
          // for minutes, h for 12-hour, H for 24-hour and a for AM/PM; for example, tokens h, mm
          // and a give hour, minute and AM/PM.
          assembler.focusOnSupport();
          IGeneratedMethod method = assembler.createMethod("inclTimeDD", true);
          assembler.addCode("public void ");
          method.insertMethodName(method.put(""));
          assembler.addCode("(String ddWidth, Calendar cal, ClipboardProperty curProp, String defaultLocale,String disabled_ctrl,String dateTimeTooltip) {");

          assembler.addCode("\n\t\t\t{");
          boolean hasChangeEventTime = hasChangeEventInBeh || "onchange".equalsIgnoreCase(cellPage.getStringIfPresent("pyClientEvent"));
          assembler.addCode("\n\t\tboolean AccessibleWhen = com.lanritec.belvarex.jsptags.WhenTag.evaluateWhen(pega,\"UseAccessibleDate\",null,false);");
          assembler.addCode("\n\t\tboolean isAccessibleMode = "+ hasChangeEventTime +" && AccessibleWhen;");
	       assembler.addCode("\n\t\tString propRefName = curProp.getReference().replaceAll(\"\\\\.\", \"\").replaceAll(\"\\\\(\",\"\").replaceAll(\"\\\\)\",\"\");");	    	
          assembler.addCode("\n\t\t\t\tboolean setAmDefault = true;");

          if (!pySetAMasDefault)
          {
           assembler.addCode("\n\t\t\t\tsetAmDefault = false;");
          }
          assembler.addCode("\n\t\t\t\tString[] timeFormat = pega_uiengine_pzcontrol.pzGetFormatTokensArray(defaultLocale, \"[^mhHa]\", "+("true".equals(modePage.getString("pyDisplayLongFormat")))+", true);");
          assembler.addCode("\n\t\t\t\tfor(int i=0;i<timeFormat.length;i++) {");
          assembler.addCode("\n\t\t\t\t\tif(timeFormat[i].indexOf(\"m\") != -1) {");

          assembler.addCode("if(dateTimeTooltip != \"\"){");
          assembler.addCode("\n\t\t\t\t\t\ttools.appendString(\"<select class=\\\"standard\\\" class=\\\"standard\\\" title='\" +  dateTimeTooltip +\":\"+ tools.getLocalizedTextForString(\".pyCaption\",\"Minute\",StreamBuilder.FMT_NORMAL) +\"' id='\"+curProp.getEntryHandle()+\"MiSel' name='\"+propRefName+\"MiSel' style='margin:1px;width:\");");
          assembler.addCode("}else{");
 	  assembler.addCode("\n\t\t\t\t\t\ttools.appendString(\"<select class=\\\"standard\\\" class=\\\"standard\\\" title='\" +  tools.getLocalizedTextForString(\".pyCaption\",\"Minute\",StreamBuilder.FMT_NORMAL) +\"' id='\"+curProp.getEntryHandle()+\"MiSel' name='\"+propRefName+\"MiSel' "+ automationIDForMin +" style='margin:1px;width:\");");
 	  assembler.addCode("}");
          assembler.addCode("\n\t\t\t\t\t\ttools.appendString(\"\"+ddWidth);");
          assembler.addCode("\n\t\t\ttools.appendString(\"' \");");
          if("Required".equals(requiredField)){
	         assembler.addCode("\n\t\tif(AccessibleWhen && !disabled_ctrl.equals(\"disabled \")){");
	         assembler.addCode("\n\t\t\t\t\ttools.appendString(\" validationType = 'required'\");");
	         assembler.addCode("\n\t\t}");
	       }	     	
	       assembler.addCode("\n\t\tif(!isAccessibleMode){");
	       assembler.addCode("\n\t\t\t\t\ttools.appendString(\"onchange='pega.u.d.handleDPDropdowns(event)'\");");
	       assembler.addCode("\n\t\t}");

          assembler.emitAS("disabled_ctrl");
          assembler.addCode("\n\t\t\t\t\t\ttools.appendString(\" ><option value =''\");");
          assembler.addCode("\n\t\t\t\t\t\tif(cal == null) {");
          assembler.addCode("\n\t\t\t\t\t\t\ttools.appendString(\" selected \");");
          assembler.addCode("\n\t\t\t\t\t\t}");
          assembler.addCode("\n\t\t\t\t\t\ttools.appendString(\">--</option>\");");
          assembler.addCode("\n\t\t\t\t\t\tString minute = \"\";");
          assembler.addCode("\n\t\t\t\t\t\tint zMinute = 0;");
          // zerominute is 0 formatted for the locale, so minute 5 shows as 05.
          assembler.addCode("\n\t\t\t\t\t\t\tString zerominute = com.lanritec.belvarex.pub.util.PRNumberFormat.format(defaultLocale, com.lanritec.belvarex.pub.util.PRNumberFormat.DEFAULT_INTEGER, false, null,zMinute);");
          // The minute step is fixed when the code is emitted. An interval of 15 gives options 0,
          // 15, 30 and 45, and no interval steps by 1.
          assembler.addCode("\n\t\t\t\t\t\tfor(int j=0;j<=59;j+="+(minInterval != 0? minInterval:1) +"){");
          assembler.addCode("\n\t\t\t\t\t\t\tminute = com.lanritec.belvarex.pub.util.PRNumberFormat.format(defaultLocale, com.lanritec.belvarex.pub.util.PRNumberFormat.DEFAULT_INTEGER, false, null, j);");
          assembler.addCode("\n\t\t\t\t\t\t\ttools.appendString(\"<option value='\" + j +\"'\");");
          assembler.addCode("\n\t\t\t\t\t\t\tif(cal != null && j == cal.get(Calendar.MINUTE)) {");
          assembler.addCode("\n\t\t\t\t\t\t\t\ttools.appendString(\" selected \");");
          assembler.addCode("\n\t\t\t\t\t\t\t}");
          // minutes below 10 get a leading localized zero
          assembler.addCode("\n\t\t\t\t\t\t\ttools.appendString(\">\"+(j<10?(zerominute+minute):minute)+\"</option>\");");


          assembler.addCode("\n\t\t\t\t\t\t}");
          assembler.addCode("\n\t\t\t\t\t\ttools.appendString(\"</select>\");");
          assembler.addCode("\n\t\t\t\t\t} else if(timeFormat[i].indexOf(\"h\") != -1) {");

          assembler.addCode("if(dateTimeTooltip != \"\"){");
          assembler.addCode("\n\t\t\t\t\t\ttools.appendString(\"<select class=\\\"standard\\\" class=\\\"standard\\\" title='\" +  dateTimeTooltip +\":\"+ tools.getLocalizedTextForString(\".pyCaption\",\"Hour\",StreamBuilder.FMT_NORMAL) +\"' id='\"+curProp.getEntryHandle()+\"HrSel' name='\"+propRefName+\"HrSel' style='margin:1px;width:\");");
          assembler.addCode("}else{");
 	  assembler.addCode("\n\t\t\t\t\t\ttools.appendString(\"<select class=\\\"standard\\\" class=\\\"standard\\\" title='\" +  tools.getLocalizedTextForString(\".pyCaption\",\"Hour\",StreamBuilder.FMT_NORMAL) +\"' id='\"+curProp.getEntryHandle()+\"HrSel' name='\"+propRefName+\"HrSel' "+ automationIDForHr +" style='margin:1px;width:\");");
 	  assembler.addCode("}");
          assembler.addCode("\n\t\t\t\t\t\ttools.appendString(\"\"+ddWidth);");
          assembler.addCode("\n\t\t\ttools.appendString(\"'\");");	    	
          if("Required".equals(requiredField)){
	         assembler.addCode("\n\t\tif(AccessibleWhen && !disabled_ctrl.equals(\"disabled \")){");
	         assembler.addCode("\n\t\t\t\t\ttools.appendString(\" validationType = 'required'\");");
	         assembler.addCode("\n\t\t}");
	       }	     	
	       assembler.addCode("\n\t\tif(!isAccessibleMode){");
	       assembler.addCode("\n\t\t\t\t\ttools.appendString(\"onchange='pega.u.d.handleDPDropdowns(event)'\");");
	       assembler.addCode("\n\t\t}");

          assembler.emitAS("disabled_ctrl");
          assembler.addCode("\n\t\t\t\t\t\ttools.appendString(\"><option value =''\");");
          assembler.addCode("\n\t\t\t\t\t\tif(cal == null) {");
          assembler.addCode("\n\t\t\t\t\t\t\ttools.appendString(\" selected \");");
          assembler.addCode("\n\t\t\t\t\t\t}");
          assembler.addCode("\n\t\t\t\t\t\ttools.appendString(\">--</option>\");");
          assembler.addCode("\n\t\t\t\t\t\tfor(int j=1;j<=12;j++){");
          assembler.addCode("\n\t\t\t\t\t\t\ttools.appendString(\"<option value='\" + j +\"'\");");
          // Calendar.HOUR runs from 0 to 11, so option 12 is selected through the j - 12 test when
          // HOUR is 0. 15:00 has HOUR 3 and selects option 3.
          assembler.addCode("\n\t\t\t\t\t\t\tif(cal != null && (j == cal.get(Calendar.HOUR) || (j - 12) == cal.get(Calendar.HOUR))) {");
          assembler.addCode("\n\t\t\t\t\t\t\t\ttools.appendString(\" selected \");");
          assembler.addCode("\n\t\t\t\t\t\t\t}");
		      assembler.addCode("\n\t\t\t\t\t\t\ttools.appendString(\">\"+com.lanritec.belvarex.pub.util.PRNumberFormat.format(defaultLocale, com.lanritec.belvarex.pub.util.PRNumberFormat.DEFAULT_INTEGER, false, null, j)+\"</option>\");");
          assembler.addCode("\n\t\t\t\t\t\t}");
          assembler.addCode("\n\t\t\t\t\t\ttools.appendString(\"</select>\");");
          assembler.addCode("\n\t\t\t\t\t} else if(timeFormat[i].indexOf(\"H\") != -1) {");
          assembler.addCode("if(dateTimeTooltip != \"\"){");
          assembler.addCode("\n\t\t\t\t\t\ttools.appendString(\"<select class=\\\"standard\\\" class=\\\"standard\\\" title='\" +  dateTimeTooltip +\":\"+ tools.getLocalizedTextForString(\".pyCaption\",\"Hour\",StreamBuilder.FMT_NORMAL) +\"' id='\"+curProp.getEntryHandle()+\"HrSel' name='\"+propRefName+\"HrSel' style='margin:1px;width:\");");
          assembler.addCode("}else{");
 	  assembler.addCode("\n\t\t\t\t\t\ttools.appendString(\"<select class=\\\"standard\\\" class=\\\"standard\\\" title='\" +  tools.getLocalizedTextForString(\".pyCaption\",\"Hour\",StreamBuilder.FMT_NORMAL) +\"' id='\"+curProp.getEntryHandle()+\"HrSel' name='\"+propRefName+\"HrSel' "+ automationIDForHr +" style='margin:1px;width:\");");
 	  assembler.addCode("}");
          assembler.addCode("\n\t\t\t\t\t\ttools.appendString(\"\"+ddWidth);");
          assembler.addCode("\n\t\t\ttools.appendString(\"'\");");
          if("Required".equals(requiredField)){
	         assembler.addCode("\n\t\tif(AccessibleWhen && !disabled_ctrl.equals(\"disabled \")){");
	         assembler.addCode("\n\t\t\t\t\ttools.appendString(\" validationType = 'required'\");");
	         assembler.addCode("\n\t\t}");
	       }	     	
	       assembler.addCode("\n\t\tif(!isAccessibleMode){");
	       assembler.addCode("\n\t\t\t\t\ttools.appendString(\"onchange='pega.u.d.handleDPDropdowns(event)'\");");
	       assembler.addCode("\n\t\t}");

          assembler.emitAS("disabled_ctrl");
          assembler.addCode("\n\t\t\t\t\t\ttools.appendString(\" ><option value =''\");");
          assembler.addCode("\n\t\t\t\t\t\tif(cal == null) {");
          assembler.addCode("\n\t\t\t\t\t\t\ttools.appendString(\" selected \");");
          assembler.addCode("\n\t\t\t\t\t\t}");
          assembler.addCode("\n\t\t\t\t\t\ttools.appendString(\">--</option>\");");
          assembler.addCode("\n\t\t\t\t\t\tfor(int j=0;j<=23;j++){");
          assembler.addCode("\n\t\t\t\t\t\t\ttools.appendString(\"<option value='\" + j +\"'\");");
          // The 24-hour options 0 to 23 match HOUR_OF_DAY directly.
          assembler.addCode("\n\t\t\t\t\t\t\tif(cal != null && j == cal.get(Calendar.HOUR_OF_DAY)) {");
          assembler.addCode("\n\t\t\t\t\t\t\t\ttools.appendString(\" selected \");");
          assembler.addCode("\n\t\t\t\t\t\t\t}");
          assembler.addCode("\n\t\t\t\t\t\t\ttools.appendString(\">\"+com.lanritec.belvarex.pub.util.PRNumberFormat.format(defaultLocale, com.lanritec.belvarex.pub.util.PRNumberFormat.DEFAULT_INTEGER, false, null, j)+\"</option>\");");
          assembler.addCode("\n\t\t\t\t\t\t}");
          assembler.addCode("\n\t\t\t\t\t\ttools.appendString(\"</select>\");");
          assembler.addCode("\n\t\t\t\t\t} else if(timeFormat[i].indexOf(\"a\") != -1) {");
          assembler.addCode("\n\t\t\t\t\t\tString ampm[] = PRDateFormat.getAmPmStrings(defaultLocale);");
          assembler.addCode("if(dateTimeTooltip != \"\"){");
          assembler.addCode("\n\t\t\t\t\t\ttools.appendString(\"<select class=\\\"standard\\\" class=\\\"standard\\\" title='\" + dateTimeTooltip +\":\"+ tools.getLocalizedTextForString(\".pyCaption\",\"AM or PM\",StreamBuilder.FMT_NORMAL) +\"' id='\"+curProp.getEntryHandle()+\"ApSel' name='\"+propRefName+\"ApSel' style='margin:1px;width:\");");
          assembler.addCode("}else{");
 	  assembler.addCode("\n\t\t\t\t\t\ttools.appendString(\"<select class=\\\"standard\\\" class=\\\"standard\\\" title='\" +  tools.getLocalizedTextForString(\".pyCaption\",\"AM or PM\",StreamBuilder.FMT_NORMAL) +\"' id='\"+curProp.getEntryHandle()+\"ApSel' name='\"+propRefName+\"ApSel' "+ automationIDForAMPM +" style='margin:1px;width:\");");
 	  assembler.addCode("}");
          assembler.addCode("\n\t\t\t\t\t\ttools.appendString(\"\"+ddWidth);");
          assembler.addCode("\n\t\t\ttools.appendString(\"' \");");
          if("Required".equals(requiredField)){
	         assembler.addCode("\n\t\tif(AccessibleWhen && !disabled_ctrl.equals(\"disabled \")){");
	         assembler.addCode("\n\t\t\t\t\ttools.appendString(\" validationType = 'required'\");");
	         assembler.addCode("\n\t\t}");
	       }	     	
	       assembler.addCode("\n\t\tif(!isAccessibleMode){");
	       assembler.addCode("\n\t\t\t\t\ttools.appendString(\"onchange='pega.u.d.handleDPDropdowns(event)'\");");
	       assembler.addCode("\n\t\t}");

          assembler.emitAS("disabled_ctrl");
          assembler.addCode("\n\t\t\t\t\t\ttools.appendString(\" ><option value =''\");");
          // With no stored value, the -- option is selected only when AM is not the default. With
          // AM as the default, the first AM/PM string is selected instead.
          assembler.addCode("\n\t\t\t\t\t\tif(cal == null && !setAmDefault) {");
          assembler.addCode("\n\t\t\t\t\t\t\ttools.appendString(\" selected \");");
          assembler.addCode("\n\t\t\t\t\t\t}");
          assembler.addCode("\n\t\t\t\t\t\ttools.appendString(\">--</option>\");");
          assembler.addCode("\n\t\t\t\t\t\ttools.appendString(\"<option value ='\");");
          assembler.addCode("\n\t\t\t\t\t\ttools.appendString(ampm[0]+\"'\");");
          assembler.addCode("\n\t\t\t\t\t\tif((cal != null && cal.get(Calendar.AM_PM) == Calendar.AM) ||  (cal == null && setAmDefault)) {");
          assembler.addCode("\n\t\t\t\t\t\t\ttools.appendString(\" selected \");");
          assembler.addCode("\n\t\t\t\t\t\t}");
          assembler.addCode("\n\t\t\t\t\t\ttools.appendString(\">\"+ampm[0]+\"</option>\");");
          assembler.addCode("\n\t\t\t\t\t\ttools.appendString(\"<option value ='\");");
          assembler.addCode("\n\t\t\t\t\t\ttools.appendString(ampm[1]+\"'\");");
          assembler.addCode("\n\t\t\t\t\t\tif(cal != null && cal.get(Calendar.AM_PM) == Calendar.PM) {");
          assembler.addCode("\n\t\t\t\t\t\t\ttools.appendString(\" selected \");");
          assembler.addCode("\n\t\t\t\t\t\t\t}");
          assembler.addCode("\n\t\t\t\t\t\ttools.appendString(\">\"+ampm[1]+\"</option>\");");
          assembler.addCode("\n\t\t\t\t\t\ttools.appendString(\"</select>\");");
          assembler.addCode("\n\t\t\t\t\t}\n\t\t\t\t}" );

          assembler.addCode(    "\n\t\t\t}");
          assembler.addCode("\n}\n");

		  String methodName = method.close();
          assembler.restoreFocus();

          // The time helper takes no year bounds. It receives the same width literal and value
          // calendar as the date helper.
          assembler.addCode("\n\t\t\t"+ methodName +"("+ DDWidth +",cal,curProp,defaultLocale,disabled_ctrl,dateTimeTooltip);");	  
	      // Adds the calendar icon for time-only controls, when the date section has not already
	      // added it.
	      if(!isCalendarShown && pyShowCalendar){
	        assembler.addCode("\n\t\t\tif(!com.lanritec.belvarex.jsptags.WhenTag.evaluateWhen(pega,\"UseAccessibleDate\",null,false)){");
	        assembler.addCode("\n\n\t\t\t\ttools.appendString(\"<span class='iconCalendar' style='display:inline-block;vertical-align:bottom;margin:1px;' tabindex='-1' data-ctl='[\\\"DatePicker\\\"]' ></span>\");");
	        assembler.addCode("\n\t\t\t}");
		 }
      }
      // Closes the accessible else branch opened after the icon.
      if("calendar".equals(pyDisplayMode) || "textinput".equals(pyDisplayMode)){
      assembler.addCode("\n\t\t}");
      }
       
      // A blank button label defaults to Select. It is localized at run time through
      // .pyButtonLabel.
      String confirmationButtonLabel = modePage.getString("pySelectionButtonLabel");
      if("".equals(confirmationButtonLabel)){
    	confirmationButtonLabel = "Select";
      }    
	  // The confirmation button is written only for controls with a change event in accessible
	  // mode, where the selects have no onchange handler. Its name is SB_ plus the entry handle.
	  assembler.emitln("if("+ hasChangeEvent+ " && com.lanritec.belvarex.jsptags.WhenTag.evaluateWhen(pega,\"UseAccessibleDate\",null,false)) {");
      assembler.increaseIndent().emitln("String pyBtnLbl = \".pyButtonLabel\";");
      assembler.emitln("String ctrName = \""+confirmationButtonLabel+"\";");
      assembler.emitASconst("<input type='button' value='");
      assembler.emitAS("tools.getLocalizedTextForString(pyBtnLbl, ctrName, StreamBuilder.FMT_LITERAL)");
      assembler.emitASconst("' name='SB_");
      assembler.emitAS("curProp.getEntryHandle()");
      assembler.emitASconst("' style='width:auto;' ");
      assembler.emitASconst("onclick='pega.u.d.handleDPDropdowns(event)' />");
      assembler.addCode("\n\t\t\t}");
      // Simple layouts get their messages here, after all the controls, instead of inside the
      // span.
      if(cellPage.getParentPage().getParentPage().getString("pyLayoutFormatType").toUpperCase().equals("SIMPLELAYOUT")){
    	 assembler.addCode("\n\t\t\tpega_uiengine_pzcontrol.pzAddMessages(tools,\"SIMPLELAYOUT\");");	
      } 
	  // Closes whichever outer span was opened: the Span-suffixed one or the dropdown one.
	  assembler.addCode("\n\t\t\ttools.appendString(\"</span>\");");
	// A closing div is written only when there is a disable condition and the control runs on the
	// client.
	if(disable_when != null && bRunOnClient) {
	    assembler.emitASconst("</div> ");
	}
  }

  /**
   * Fixed metadata table. pzGetMetaData returns this same array instance.
   */
  private static final String[] pzMetadataString = {
          "pzGenerateDatePicker",
          "RULE-UTILITY-FUNCTION PZCONTROL PZGENERATEDATEPICKER--(CLIPBOARD131E322B0C47E77F51CFE1BC9DD38DE5 #20210813T181439.201 GMT",
          "08-05-06",
          "20210813T181439.201 GMT",
          "Pega-UIEngine",
          "Final"
  };

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  /**
   * Returns a new two-element array holding entries 4 and 2 of the table, in that order.
   */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] {
            pzMetadataString[4],
            pzMetadataString[2]
    };
  }

  // Library calls below are linked lazily through the library-call bootstrap and cached per call site.

  private static String generateAutomationID(ClipboardPage page, String suffix) {
    // Resolves cell 0 on first use. The bootstrap handle links pzGenerateAutomationID of
    // pega_uiengine_harness with the type (ClipboardPage,String)String. A linkage failure is kept
    // in the cell, so later calls rethrow the same error without trying again. invokeExact needs
    // the static argument and result types to match that MethodType exactly, which the String cast
    // and the typed parameters provide. Throwables from the target pass through unwrapped via
    // Linkage.pass.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "pzGenerateAutomationID", automationIDType(), "pega_uiengine_harness", "pzGenerateAutomationID--(ClipboardPage,String)"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try { return (String)((CallSite)linked.get()).getTarget().invokeExact(page, suffix); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
  }

  /**
   * Cell 1 holds the bootstrap handle: the static linkFunction of IdyLibraryCallLinkageHandler,
   * found by its type. Reflective failures become matching LinkageErrors through failure. If this
   * cell holds an error, get throws it inside each wrapper's try, and that wrapper stores the same
   * error in its own cell.
   */
  private static MethodHandle linkFunctionHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }

  /**
   * Bootstrap signature: a lookup, a name, a type and a trailing Object array. The class-name and
   * signature strings each wrapper passes follow as extra arguments.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  /**
   * The type (ClipboardPage,String)String, shared by the eight automation-ID wrappers.
   */
  private static MethodType automationIDType() {
    Class<?>[] parameters = {ClipboardPage.class, String.class};
    return MethodType.methodType(String.class, parameters);
  }

  /**
   * Same target as cell 0 but kept in cell 2, so the icon's call site is bootstrapped separately;
   * the caller passes the suffix DatePicker.
   */
  private static String generateAutomationIDForImg(ClipboardPage page, String suffix) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "pzGenerateAutomationID", automationIDType(), "pega_uiengine_harness", "pzGenerateAutomationID--(ClipboardPage,String)"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    try { return (String)((CallSite)linked.get()).getTarget().invokeExact(page, suffix); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
  }

  /**
   * Cell 3 links the same function for the year select's ID.
   */
  private static String generateAutomationIDForYear(ClipboardPage page, String suffix) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "pzGenerateAutomationID", automationIDType(), "pega_uiengine_harness", "pzGenerateAutomationID--(ClipboardPage,String)"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try { return (String)((CallSite)linked.get()).getTarget().invokeExact(page, suffix); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
  }

  /**
   * Cell 4 links the same function for the month select's ID.
   */
  private static String generateAutomationIDForMonth(ClipboardPage page, String suffix) {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "pzGenerateAutomationID", automationIDType(), "pega_uiengine_harness", "pzGenerateAutomationID--(ClipboardPage,String)"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    try { return (String)((CallSite)linked.get()).getTarget().invokeExact(page, suffix); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
  }

  /**
   * Cell 5 links the same function for the day select's ID.
   */
  private static String generateAutomationIDForDay(ClipboardPage page, String suffix) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "pzGenerateAutomationID", automationIDType(), "pega_uiengine_harness", "pzGenerateAutomationID--(ClipboardPage,String)"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try { return (String)((CallSite)linked.get()).getTarget().invokeExact(page, suffix); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
  }

  /**
   * Cell 6 links the same function for the minute select's ID.
   */
  private static String generateAutomationIDForMinute(ClipboardPage page, String suffix) {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "pzGenerateAutomationID", automationIDType(), "pega_uiengine_harness", "pzGenerateAutomationID--(ClipboardPage,String)"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    try { return (String)((CallSite)linked.get()).getTarget().invokeExact(page, suffix); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
  }

  /**
   * Cell 7 links the same function for the AM/PM select's ID.
   */
  private static String generateAutomationIDForAMPM(ClipboardPage page, String suffix) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "pzGenerateAutomationID", automationIDType(), "pega_uiengine_harness", "pzGenerateAutomationID--(ClipboardPage,String)"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try { return (String)((CallSite)linked.get()).getTarget().invokeExact(page, suffix); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
  }

  /**
   * Cell 8 links the same function for the hour select's ID; the 12-hour and 24-hour selects share
   * this ID.
   */
  private static String generateAutomationIDForHour(ClipboardPage page, String suffix) {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "pzGenerateAutomationID", automationIDType(), "pega_uiengine_harness", "pzGenerateAutomationID--(ClipboardPage,String)"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    try { return (String)((CallSite)linked.get()).getTarget().invokeExact(page, suffix); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
  }

  /**
   * Cell 9 links pzHasRefreshableAction of pega_uiengine_pzcontrol. The (boolean) cast matches the
   * primitive return type, as invokeExact requires.
   */
  private static boolean hasRefreshableAction(ClipboardPage page, boolean isGrid) {
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try {
        linked = Linkage.keep(9, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "pzHasRefreshableAction", hasRefreshableActionType(), "pega_uiengine_pzcontrol", "pzHasRefreshableAction--(ClipboardPage,boolean)"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(9, null, error);
      }
    }
    try { return (boolean)((CallSite)linked.get()).getTarget().invokeExact(page, isGrid); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
  }

  /**
   * The type (ClipboardPage,boolean)boolean, used only by the refreshable-action wrapper.
   */
  private static MethodType hasRefreshableActionType() {
    Class<?>[] parameters = {ClipboardPage.class, boolean.class};
    return MethodType.methodType(boolean.class, parameters);
  }

  /**
   * Cell 10 links IsNotJSP from pega_procom_harness as a String predicate.
   */
  private static boolean isNotJSP(String value) {
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
      try {
        linked = Linkage.keep(10, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "IsNotJSP", stringPredicateType(), "pega_procom_harness", "IsNotJSP--(String)"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(10, null, error);
      }
    }
    try { return (boolean)((CallSite)linked.get()).getTarget().invokeExact(value); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
  }

  /**
   * The type (String)boolean, shared by IsNotJSP and every isLiteral wrapper.
   */
  private static MethodType stringPredicateType() {
    Class<?>[] parameters = {String.class};
    return MethodType.methodType(boolean.class, parameters);
  }

  /**
   * Cell 11 links pzGenerateDisableWhen, which takes three pages and returns the condition string,
   * or null when there is none.
   */
  private static String generateDisableWhen(ClipboardPage cellPage, ClipboardPage modePage, ClipboardPage genJava) {
    Linkage linked = Linkage.cells.get(11);
    if (linked == null) {
      try {
        linked = Linkage.keep(11, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "pzGenerateDisableWhen", disableWhenType(), "pega_uiengine_harness", "pzGenerateDisableWhen--(Clipboarde4ffa87b2157096fbc9d64afec97148"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(11, null, error);
      }
    }
    try { return (String)((CallSite)linked.get()).getTarget().invokeExact(cellPage, modePage, genJava); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
  }

  /**
   * Three ClipboardPage parameters and a String result, matching the disable-when call.
   */
  private static MethodType disableWhenType() {
    Class<?>[] parameters = {ClipboardPage.class, ClipboardPage.class, ClipboardPage.class};
    return MethodType.methodType(String.class, parameters);
  }

  /**
   * Cell 12 links isLiteral of pega_rules_string for the localized tooltip. Cells 14, 15, 17, 19,
   * 20 and 21 link the same function for other uses, each with its own call site.
   */
  private static boolean isLiteralTooltip(String value) {
    Linkage linked = Linkage.cells.get(12);
    if (linked == null) {
      try {
        linked = Linkage.keep(12, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "isLiteral", stringPredicateType(), "pega_rules_string", "isLiteral--(String)"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(12, null, error);
      }
    }
    try { return (boolean)((CallSite)linked.get()).getTarget().invokeExact(value); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
  }

  /**
   * Cell 13 links pzEnabledSkipLocalization for the tooltip; cell 18 links the same function for
   * the placeholder.
   */
  private static boolean enabledSkipLocalizationTooltip(ClipboardProperty property, String value) {
    Linkage linked = Linkage.cells.get(13);
    if (linked == null) {
      try {
        linked = Linkage.keep(13, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "pzEnabledSkipLocalization", skipLocalizationType(), "pega_uiengine_pzcontrol", "pzEnabledSkipLocalization--(ClipboardProperty,String)"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(13, null, error);
      }
    }
    try { return (boolean)((CallSite)linked.get()).getTarget().invokeExact(property, value); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
  }

  /**
   * The type (ClipboardProperty,String)boolean, shared by cells 13 and 18.
   */
  private static MethodType skipLocalizationType() {
    Class<?>[] parameters = {ClipboardProperty.class, String.class};
    return MethodType.methodType(boolean.class, parameters);
  }

  /**
   * Cell 14: the literal check used for design-time tooltip validation.
   */
  private static boolean isLiteralTooltipDesign(String value) {
    Linkage linked = Linkage.cells.get(14);
    if (linked == null) {
      try {
        linked = Linkage.keep(14, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "isLiteral", stringPredicateType(), "pega_rules_string", "isLiteral--(String)"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(14, null, error);
      }
    }
    try { return (boolean)((CallSite)linked.get()).getTarget().invokeExact(value); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
  }

  /**
   * Cell 15: the literal check for tooltips when localization is off.
   */
  private static boolean isLiteralTooltipNoLocalize(String value) {
    Linkage linked = Linkage.cells.get(15);
    if (linked == null) {
      try {
        linked = Linkage.keep(15, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "isLiteral", stringPredicateType(), "pega_rules_string", "isLiteral--(String)"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(15, null, error);
      }
    }
    try { return (boolean)((CallSite)linked.get()).getTarget().invokeExact(value); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
  }

  /**
   * Cell 16 links pzGenerateInclude with seven arguments, including a primitive boolean. The
   * result is a method name to which the caller appends ().
   */
  private static String generateInclude(String name, String fragment, String input, String ruleClass, boolean once, String key, ClipboardPage genJava) {
    Linkage linked = Linkage.cells.get(16);
    if (linked == null) {
      try {
        linked = Linkage.keep(16, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "pzGenerateInclude", includeType(), "pega_uiengine_harness", "pzGenerateInclude--(String,Strin0517474a01c0b416798aef65abe6a296"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(16, null, error);
      }
    }
    try { return (String)((CallSite)linked.get()).getTarget().invokeExact(name, fragment, input, ruleClass, once, key, genJava); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
  }

  /**
   * The include signature: four Strings, a boolean, a String and a ClipboardPage, returning a
   * String.
   */
  private static MethodType includeType() {
    Class<?>[] parameters = {String.class, String.class, String.class, String.class, boolean.class, String.class, ClipboardPage.class};
    return MethodType.methodType(String.class, parameters);
  }

  /**
   * Cell 17: the literal check for a localized placeholder.
   */
  private static boolean isLiteralPlaceHolder(String value) {
    Linkage linked = Linkage.cells.get(17);
    if (linked == null) {
      try {
        linked = Linkage.keep(17, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "isLiteral", stringPredicateType(), "pega_rules_string", "isLiteral--(String)"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(17, null, error);
      }
    }
    try { return (boolean)((CallSite)linked.get()).getTarget().invokeExact(value); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
  }

  /**
   * Cell 18: the skip-localization check for the placeholder.
   */
  private static boolean enabledSkipLocalizationPlaceHolder(ClipboardProperty property, String value) {
    Linkage linked = Linkage.cells.get(18);
    if (linked == null) {
      try {
        linked = Linkage.keep(18, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "pzEnabledSkipLocalization", skipLocalizationType(), "pega_uiengine_pzcontrol", "pzEnabledSkipLocalization--(ClipboardProperty,String)"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(18, null, error);
      }
    }
    try { return (boolean)((CallSite)linked.get()).getTarget().invokeExact(property, value); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
  }

  /**
   * Cell 19: the literal check for design-time placeholder validation.
   */
  private static boolean isLiteralPlaceHolderDesign(String value) {
    Linkage linked = Linkage.cells.get(19);
    if (linked == null) {
      try {
        linked = Linkage.keep(19, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "isLiteral", stringPredicateType(), "pega_rules_string", "isLiteral--(String)"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(19, null, error);
      }
    }
    try { return (boolean)((CallSite)linked.get()).getTarget().invokeExact(value); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
  }

  /**
   * Cell 20: the literal check for placeholders when localization is off.
   */
  private static boolean isLiteralPlaceHolderNoLocalize(String value) {
    Linkage linked = Linkage.cells.get(20);
    if (linked == null) {
      try {
        linked = Linkage.keep(20, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "isLiteral", stringPredicateType(), "pega_rules_string", "isLiteral--(String)"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(20, null, error);
      }
    }
    try { return (boolean)((CallSite)linked.get()).getTarget().invokeExact(value); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
  }

  /**
   * Cell 21: the literal check for a named business calendar.
   */
  private static boolean isLiteralCalendarName(String value) {
    Linkage linked = Linkage.cells.get(21);
    if (linked == null) {
      try {
        linked = Linkage.keep(21, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "isLiteral", stringPredicateType(), "pega_rules_string", "isLiteral--(String)"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(21, null, error);
      }
    }
    try { return (boolean)((CallSite)linked.get()).getTarget().invokeExact(value); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
  }

  /**
   * Cell 22 links pzGenerateControlAction, which returns nothing. The invokeExact call is a bare
   * statement, matching the void return in controlActionType.
   */
  private static void generateTextEntryControlAction(ClipboardPage cellPage, ClipboardPage modePage, boolean localize, ClipboardPage genJava) {
    Linkage linked = Linkage.cells.get(22);
    if (linked == null) {
      try {
        linked = Linkage.keep(22, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "pzGenerateControlAction", controlActionType(), "pega_uiengine_pzcontrol", "pzGenerateControlAction--(Clipbob48b86f24d2b45dd052f71a16fdc5d4f"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(22, null, error);
      }
    }
    try { ((CallSite)linked.get()).getTarget().invokeExact(cellPage, modePage, localize, genJava); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
  }

  /**
   * The void type shared by the four control-action wrappers in cells 22 to 25.
   */
  private static MethodType controlActionType() {
    Class<?>[] parameters = {ClipboardPage.class, ClipboardPage.class, boolean.class, ClipboardPage.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Cell 23: control actions for the hidden input.
   */
  private static void generateHiddenControlAction(ClipboardPage cellPage, ClipboardPage modePage, boolean localize, ClipboardPage genJava) {
    Linkage linked = Linkage.cells.get(23);
    if (linked == null) {
      try {
        linked = Linkage.keep(23, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "pzGenerateControlAction", controlActionType(), "pega_uiengine_pzcontrol", "pzGenerateControlAction--(Clipbob48b86f24d2b45dd052f71a16fdc5d4f"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(23, null, error);
      }
    }
    try { ((CallSite)linked.get()).getTarget().invokeExact(cellPage, modePage, localize, genJava); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
  }

  /**
   * Cell 24: control actions for the read-only span.
   */
  private static void generateSpanControlAction(ClipboardPage cellPage, ClipboardPage modePage, boolean localize, ClipboardPage genJava) {
    Linkage linked = Linkage.cells.get(24);
    if (linked == null) {
      try {
        linked = Linkage.keep(24, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "pzGenerateControlAction", controlActionType(), "pega_uiengine_pzcontrol", "pzGenerateControlAction--(Clipbob48b86f24d2b45dd052f71a16fdc5d4f"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(24, null, error);
      }
    }
    try { ((CallSite)linked.get()).getTarget().invokeExact(cellPage, modePage, localize, genJava); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
  }

  /**
   * Cell 25: control actions for the dropdowns' hidden input.
   */
  private static void generateDropdownControlAction(ClipboardPage cellPage, ClipboardPage modePage, boolean localize, ClipboardPage genJava) {
    Linkage linked = Linkage.cells.get(25);
    if (linked == null) {
      try {
        linked = Linkage.keep(25, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "pzGenerateControlAction", controlActionType(), "pega_uiengine_pzcontrol", "pzGenerateControlAction--(Clipbob48b86f24d2b45dd052f71a16fdc5d4f"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(25, null, error);
      }
    }
    try { ((CallSite)linked.get()).getTarget().invokeExact(cellPage, modePage, localize, genJava); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
  }

  /**
   * Holds either a linked value or the LinkageError raised while linking it. The static cells
   * array is the only shared state: one slot per wrapper plus slot 1 for the bootstrap handle, 26
   * in all.
   */
  private static final class Linkage {
    /**
     * Concurrent first calls can fill a slot without locks, and compareAndSet in keep makes the
     * first stored entry final.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(26);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error)
      {
        this.value = value;
        this.error = error;
      }

    /**
     * compareAndSet succeeds only while the slot is still null, and the method returns whatever
     * the slot holds afterwards. When two threads link at once, both use the entry that landed
     * first, and the other result is dropped.
     */
    static Linkage keep(int cell, Object value, LinkageError error)
      {
        cells.compareAndSet(cell, null, new Linkage(value, error));
        return cells.get(cell);
      }

    /**
     * Rethrows the stored LinkageError on every call, so a failed link fails each later call the
     * same way; otherwise returns the value.
     */
    Object get()
      {
        if (error != null) throw error;
        return value;
      }

    /**
     * Calls the bootstrap with the lookup, name, type and extras; arguments[2] is the requested
     * MethodType. The result must be a CallSite whose target has exactly that type. Errors pass
     * through unchanged, and anything else is wrapped in BootstrapMethodError, a LinkageError that
     * callers can keep in their cell.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite)made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Variant for constant bootstraps. The handle must take at least two parameters, with a Lookup
     * first. The result passes through an identity handle of the class in arguments[2], which
     * casts it to that type. Failures are rethrown or wrapped as in site.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Maps reflection failures to LinkageErrors. An existing LinkageError cause is returned as it
     * is. Otherwise IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
     * becomes NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything else
     * becomes IncompatibleClassChangeError. The new error's cause is the original cause, or the
     * exception itself when it has none.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) return (LinkageError)thrown.getCause();
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
      if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
      if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * Rethrows any throwable without wrapping it: the cast to T is unchecked, so checked
     * exceptions escape undeclared. The method never returns; its RuntimeException return type
     * only lets callers write throw Linkage.pass(...).
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T)thrown; }

  }
}
