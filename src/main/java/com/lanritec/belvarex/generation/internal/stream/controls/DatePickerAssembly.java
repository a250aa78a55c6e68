/*
 * Generates the code for a date and time picker cell in a section stream. At run time, that code
 * either fills template metadata or falls back to direct rendering. generateDatePicker reads the
 * cell page and up to two mode pages taken in order from the iterator: the first holds the edit
 * settings and the second the read-only settings. It turns these into metadata assignments through
 * the inherited genPropInModePage and genPropInCellPage helpers. It also emits raw Java through
 * the shared assembler. generateDisableWeekend adds the emitted code that builds the list of
 * non-working week days from a business calendar.
 */
package com.lanritec.belvarex.generation.internal.stream.controls;

import com.lanritec.belvarex.generation.internal.stream.AssemblyStreamSupport;
import com.lanritec.belvarex.generation.internal.stream.TemplateGenerationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

public class DatePickerAssembly extends AbstractControlAssembly{

	public DatePickerAssembly(AssemblyStreamSupport assembler, ClipboardPage aPyGenJava) {
		super(assembler, aPyGenJava);
		
	}
	
	private static final String VERSION = ModuleVersion.register( "$Id: DatePickerAssembly.java 204489 2016-07-21 09:02:53Z JaneDoe $");
	private static final LogHelper oLog = new LogHelper(TextInputAssembly.class);
	/**
	 * Debug output goes to a logger named after section stream assembly, so this control's trace
	 * lines appear alongside those of the rest of the stream.
	 */
	private static final LogHelper oStreamAssemblyLog = new LogHelper("SectionStreamAssembly");
	/**
	 * Name of the cell property whose page supplies the configured default value.
	 */
	private static final String PYUSERDATA = "pyUserData";
	
	
	/**
	 * Emits an if/else on the run-time templating status. The templating branch sits between
	 * startTemplateGeneration and endTemplateGeneration, and its metadata statements must be
	 * emitted inside that pair before the else is written. The else branch hands the cell and the
	 * first mode page to pzGenerateDatePicker for non-template output. The iterator is read twice:
	 * the first element is consumed here and the second near the end.
	 */
	public void generateDatePicker( ClipboardPage cellPage, Iterator modePropIter, boolean bLocalize)
	{
		oStreamAssemblyLog.debug(this.getClass().getSimpleName() +": "+cellPage.getReference());
		
		ClipboardPage modePage1 = null;
		ClipboardPage modePage2 = null;
		if (modePropIter.hasNext()) {
			ClipboardProperty modeProp = (ClipboardProperty)modePropIter.next();
			modePage1 = modeProp.getPageValue();
		}
		
		// The opening brace emitted here is closed by the else emitted after
		// endTemplateGeneration, so every templating emit below lands inside this branch.
		assembler.emitln("if(pzAuto.getUIComponentRuntime().getTemplatingUIStatus() == 'Y'){").increaseIndent();
		startTemplateGeneration();
		assembler.emitln("String repeatIndx = \"\";");
		
		assembler.getUIAssembly().emitNewMetadataInstance("pyUserData");
		String propName = cellPage.getString(".pyValue");
		
		String specifySize = modePage1.getString("pySpecifySize");
		String toolTip = modePage1.getStringIfPresent("pyTooltip");
		
		String pyDateTime = modePage1.getStringIfPresent("pyDateTime");
		String pyDisplayMode = modePage1.getStringIfPresent("pyDisplayMode");
		String pyAllowTextEntry = modePage1.getStringIfPresent("pyAllowTextEntry");
		String pyCalendarNavigation = modePage1.getStringIfPresent("pyCalendarNavigation");
		
		String pyDisableWeekend = modePage1.getStringIfPresent("pyDisableWeekend");
		String pyDisableWeekendType = modePage1.getStringIfPresent("pyDisableWeekendType");

		
		boolean pyIgnoreLocaleSettings = modePage1.getBoolean("pyIgnoreLocaleSettings");
		boolean pyAddNativeSupport = modePage1.getBoolean("pyAddNativeSupport");
		boolean pySetAMDefault = modePage1.getBoolean("pySetAMDefault");
		boolean pyDisplayLongFormat = modePage1.getBoolean("pyDisplayLongFormat");
		boolean pyAllowMinuteInterval = modePage1.getBoolean("pyAllowMinuteInterval");		
		boolean pyDisplayWeekNumber = modePage1.getBoolean("pyDisplayWeekNumber");
		String placeHolder = null;
		
		ImmutablePropertyInfo propInfo = null;
		String propClassName = (String) TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzGetPropertyClass", new Object[]{cellPage.getParentProperty()});
		
		genPropInCellPage(UIComponentConstants.PYAUTOMATIONID.getNormalizedName(),getAccessHonoredTestId(cellPage.getString("pyAutomationID"),true));
		
		// Keeps only the text after the last dot, so ".pyWorkPage.DueDate" becomes "DueDate". A
		// name without a dot stays whole because lastIndexOf gives -1 and substring(0) is used.
		if (propName != null) {
			int dotIndex = propName.lastIndexOf(".");
			propName = propName.substring(dotIndex+1);
		}
		// The dictionary lookup happens only when both the class and the short name are non-blank;
		// otherwise propInfo stays null and an "auto" display type falls through to "dateTime".
		if ((propClassName != null) && (!propClassName.equals("")) && (!propName.equals(""))) {
			propInfo = tools.getDictionary().getImmutablePropertyInfo(propClassName, propName);
		}
		
		// get the precise display type
		String displayType = null;
		// For "auto", the property type decides the display type: a Date property gives "date", a
		// TimeOfDay property gives "time", and anything else, including an unknown property, gives
		// "dateTime". Any explicit setting is passed through unchanged.
		if (pyDateTime.equals("auto")) {
			if ((propInfo != null) && (propInfo.hasTypeDate())) {
				displayType = "date";
			} else if ((propInfo != null) && (propInfo.hasTypeTimeOfDay())) {
				displayType = "time";
			} else {
				displayType = "dateTime";
			}
		} else {
			displayType = pyDateTime;
		}
		genPropInModePage(1, "pyDateTime", quoteStr(displayType));

		String noOfYears = modePage1.getStringIfPresent("pyNoOfYears");
		// For the calendar, a dynamic system setting overrides the default of 21 years
		try {
			// If pyNoOfYears is absent, Integer.parseInt(null) throws and the catch leaves
			// noOfYears null, so the system setting is not consulted. A non-numeric value is
			// skipped the same way.
			String pyNoOfYearsDSS = ((PegaAPI) tools).getSystemSettings().getDynamic("Pega-UIEngine", "pyNumberofYears");
			if ("calendar".equals(pyDisplayMode) && Integer.parseInt(noOfYears) == 21 && pyNoOfYearsDSS != null && !"21".equals(pyNoOfYearsDSS))
				noOfYears = pyNoOfYearsDSS;
		}catch(Exception ex) {
		}
		// A missing value falls back to 21 years. A present but non-numeric value is not caught
		// here.
		int pyNoOfYears = noOfYears == null? 21 : Integer.parseInt(noOfYears);
		
		String pyCheckPast = modePage1.getStringIfPresent("pyCheckPast");
		String pyCheckFuture = modePage1.getStringIfPresent("pyCheckFuture");
		String pyCalendarViewPast = "";
		String pyCalendarViewFuture = "";
		int pyPastNumber = 0;
		int pyFutureNumber = 0;
		//check for pyCheckPast and pyCheckFuture
		if(pyCheckPast!=null){
			if("true".equalsIgnoreCase(pyCheckPast)){
				if(!"".equals(modePage1.getString("pyPastNumber"))){
					try{
						pyPastNumber = Integer.parseInt(modePage1.getString("pyPastNumber"));
					}
					catch(Exception ex){
						pyPastNumber = 10;
					}
				}else{
					pyPastNumber = 10;
				}
			}
			pyCalendarViewPast = modePage1.getString("pyCalendarViewPast");
			if("".equals(pyCalendarViewPast)){
				pyCalendarViewPast = "years";
			}
		}
		// Same rules as the past settings: blank or non-numeric counts become 10 when checking is
		// enabled, and a blank view unit becomes "years".
		if(pyCheckFuture!=null){
			if("true".equalsIgnoreCase(pyCheckFuture)){
				if(!"".equals(modePage1.getString("pyFutureNumber"))){
					try{
						pyFutureNumber = Integer.parseInt(modePage1.getString("pyFutureNumber"));
					}
					catch(Exception ex){
						pyFutureNumber = 10;
					}
				}else{
					pyFutureNumber = 10;
				}
			}
			pyCalendarViewFuture = modePage1.getString("pyCalendarViewFuture");
			if("".equals(pyCalendarViewFuture)){
				pyCalendarViewFuture = "years";
			}
		}
		// without both settings, split the number of years between past and future
		if(pyCheckPast ==null || pyCheckFuture == null){
			pyFutureNumber = pyNoOfYears/2;
			pyPastNumber = pyNoOfYears/2;
			if(pyNoOfYears%2 == 0){
				pyPastNumber--;
			}
		}
		
		genPropInModePage(1, "pyFutureNumber", quoteStr(pyFutureNumber+""));
		genPropInModePage(1, "pyPastNumber", quoteStr(pyPastNumber+""));
				
		//calendarNavigation
		int calNav = 1;
		// Only the exact string "false" turns navigation off; null or any other value yields 1.
		if("false".equals(pyCalendarNavigation)){
			calNav = 0;
		}
		genPropInModePage(1, "pyCalendarNavigation", quoteStr(calNav+""));
		
		// disable weekends according to the default or the configured business calendar
		if("true".equalsIgnoreCase(pyDisableWeekend)){
			if("other".equalsIgnoreCase(pyDisableWeekendType)){
				String calendarName = modePage1.getStringIfPresent("pyCalendar");
				generateDisableWeekend(pyDisableWeekendType,calendarName);
			}
			else if("default".equalsIgnoreCase(pyDisableWeekendType)){
				generateDisableWeekend(pyDisableWeekendType,null);
			}	
		}
		
		String strPropName = cellPage.getString("pyValue");
		genPropInCellPage("pyValue",quoteStr(cellPage.getString(".pyValue")));
		
		// Register the .pyCaption reference of the primary field value
		registerPropertyReference(modePage1,cellPage.getString(".pyValue"),".pyCaption",bLocalize,null);	
		
		// The body type is found by walking up the chain cell, cells list, row, rows, table,
		// section body. If any step fails, the exception is swallowed, bodyType stays "", and
		// label lookup uses the neighbouring-cell branch below.
		String bodyType = "";
		ClipboardProperty cpPyCell = cellPage.getParentProperty();
		ClipboardProperty cpPyCells = cpPyCell.getParentProperty();
		try{
			ClipboardProperty cp_thisRow = cpPyCells.getParentProperty();
			ClipboardProperty cp_pyRows = cp_thisRow.getParentProperty();
			ClipboardProperty cp_pyTable = cp_pyRows.getParentProperty();
			ClipboardProperty cp_pySectionBody = cp_pyTable.getParentProperty();
			ClipboardPage pg_pySectionBody = cp_pySectionBody.getPageValue();
			bodyType = pg_pySectionBody.getString("pyBodyType");
		}
		catch(Exception e){

		}
		String labelFor = "";
		// In a simple layout the label text comes from the cell itself: pyLabelFor when
		// pyUseLabelDesc is "true", else pyLabelFieldValue.
		if("SIMPLELAYOUT".equalsIgnoreCase(bodyType)){
			boolean useLabelDesc = "true".equalsIgnoreCase(cellPage.getStringIfPresent("pyUseLabelDesc"))?true:false;
			if(useLabelDesc){
				labelFor = cellPage.getStringIfPresent("pyLabelFor");
			}else{
				labelFor = cellPage.getStringIfPresent("pyLabelFieldValue");
			}
		}
		else{
			int index = cpPyCell.indexOf();
			int size = cpPyCells.size();
			// Otherwise a LABEL cell just before this one supplies the label. A LABEL cell just
			// after it overrides that only when its pyLabelFor names this cell's value.
			if (index > 1) {
				ClipboardPage prevpage = cpPyCells.getPageValue(index - 1);
				if ("LABEL".equals(prevpage.getString("pyType"))) {
					labelFor = prevpage.getString("pyValue");
				}
			 
			}
			if (index < size) {
				ClipboardPage nextpage = cpPyCells.getPageValue(index + 1);
				if ("LABEL".equals(nextpage.getString("pyType")) && nextpage.getString("pyLabelFor").equals(cellPage.getString("pyValue"))) {
					labelFor = nextpage.getString("pyValue");
				}
			}
		}
		
		boolean isNotJSP = (boolean) TemplateGenerationUtils.invokeRUF("pega_procom_harness", "IsNotJSP", new Object[] { labelFor });
		// When the label is not JSP, it is escaped for a Java string literal and declared as a
		// generated variable before the reference that assigns it is registered.
		if (isNotJSP) {
			labelFor = com.lanritec.belvarex.pub.util.StringUtils.escapeIntoJavaString(labelFor);
			assembler.emitln("String pyLabelFor = \"\";");
			registerPropertyReference(modePage1,labelFor,".pyCaption",bLocalize,"pyLabelFor");
			genPropInModePage(1, "pyLabelFor", "pyLabelFor");
		}
		String placeholderType = modePage1.getStringIfPresent("pyPlaceholderType");
		if("expectedFormat".equals(placeholderType)) {
			genPropInModePage(1, "pyPlaceholderType", quoteStr(placeholderType));
			
		} else if("other".equals(placeholderType)) {
			genPropInModePage(1, "pyPlaceholderType", quoteStr(placeholderType));
			placeHolder = modePage1.getStringIfPresent("pyPlaceholder");
			if(placeHolder != null) {
				assembler.emitln("String pyPlaceholder = \"\";");
				registerPropertyReference(modePage1,placeHolder,".pyActionPrompt",bLocalize,"pyPlaceholder");
				genPropInModePage(1, UIComponentConstants.PYPLACEHOLDER.getNormalizedName(), "pyPlaceholder");
			}
		}
		
		ClipboardPage pg_userData = cellPage.getProperty(PYUSERDATA).getPageValue();
		String defaultValue = pg_userData.getString("pyDefaultValue");
		// The default value is emitted only inside a generated offline-template check. The braces
		// are emitted by hand around the registered assignment so the assignment runs only
		// offline.
		if(!"".equals(defaultValue)){
			defaultValue = defaultValue.replace("\"", "\'");
			
			assembler.emitln("boolean is4Offline = pega_uiengine_offlinesupport.pzIsForOfflineTemplate();");
			assembler.emitln("if(is4Offline) {");
			assembler.emitln("String defaultValue=\"\";");
			registerPropertyReference(modePage1,defaultValue,"defaultValue",false,"defaultValue");
			genPropInModePage(1, "defaultValue", "defaultValue");
			assembler.emitln("}");
		}
		
		String pyID = propName;
		genPropInCellPage("pyID", quoteStr(pyID));
		
		String ctrlWidth = modePage1.getStringIfPresent("pyWidth");
		String ctrlWidthUnits = modePage1.getStringIfPresent("pyWidthUnits");
		String widthStyle = "";
		String outerSpanWidth = "";
		// A custom size builds a width style, e.g. width 50 with unit "%" gives "width:50%;", and
		// any other unit gives "width:50px;". Without custom size, the control width stays "" and
		// the outer span inherits its width.
		if("custom".equals(specifySize)) {
			
			widthStyle = "width:";
			if("%".equals(ctrlWidthUnits)) {
				widthStyle = widthStyle + ctrlWidth + "%;";
				
			} else {
				widthStyle = widthStyle + ctrlWidth + "px;";
			}
			outerSpanWidth = widthStyle;
		} else {
			outerSpanWidth = "width:inherit;";
		}
		
		genPropInModePage(1, "pyWidth", quoteStr(widthStyle));
		genPropInModePage(1, "pySpanWidth", quoteStr(outerSpanWidth));

		// The generated string type gains ",mininterval" and ",disabledWeekend" flags so client
		// validation can check those settings.
		assembler.emitln("String stringType = pyStringType;");
		// Determine if minute interval is allowed in client Validation attributes
		if (pyAllowMinuteInterval)
			assembler.emitln("stringType = stringType+\",mininterval\";");
		// Determine if disable weekend is applied in client Validation attributes
		if ("true".equalsIgnoreCase(pyDisableWeekend))
			assembler.emitln("stringType = stringType+\",disabledWeekend\";");
		
		assembler.emitln("String clientValidationAttributes = pzAuto.getCell().getClientValidationAttributes(pyOnInput, pyEditValidate, stringType,pegaValidation.toString());");
		genPropInModePage(1, UIComponentConstants.PYCLIENTVALIDATIONATTRIBUTES.getNormalizedName(), "clientValidationAttributes");
		
		assembler.emitln("if(!\"\".equals(pyOnInput)) {");
		genPropInModePage(1, UIComponentConstants.PYEDITINPUTATTRIBUTES.getNormalizedName(), "pyOnInput");
		assembler.emitln("}");
		
		registerErrorMessages(1,strPropName);
		
		// A required cell gets the caption "Required", localized at run time through the pyCaption
		// field when bLocalize is set, or as a literal otherwise.
		String requiredField = ("true".equals(cellPage.getString("pyRequired"))) ? "Required" : "";
		if(("Required").equals(requiredField)) {
			if(bLocalize) {
				genPropInCellPage("pyRequired", "tools.getLocalizedTextForString(\"pyCaption\",\"Required\",StreamBuilder.FMT_LITERAL)");
			} else {
				genPropInCellPage("pyRequired", quoteStr(requiredField));
			}
		}
		
		if(!(toolTip == null || "".equals(toolTip))) {
			assembler.emitln("String pyTooltip = \"\";");
			registerPropertyReference(modePage1,toolTip,".pyCaption",bLocalize,"pyTooltip");
			genPropInModePage(1, UIComponentConstants.PYTOOLTIP.getNormalizedName(), "pyTooltip");
		}

		// Resolve Tooltips for date and time elements in edit mode
		if(bLocalize && "dropdowns".equals(pyDisplayMode))
		{
			registerPropertyReference(modePage1,"Month",".pyTooltip",bLocalize,null);
			registerPropertyReference(modePage1,"Day",".pyTooltip",bLocalize,null);
			registerPropertyReference(modePage1,"Year",".pyTooltip",bLocalize,null);
			registerPropertyReference(modePage1,"Minute",".pyTooltip",bLocalize,null);
			registerPropertyReference(modePage1,"Hour",".pyTooltip",bLocalize,null);
			registerPropertyReference(modePage1,"AM or PM",".pyTooltip",bLocalize,null);
		}
		
		String ctrlHelperTextType = modePage1.getStringIfPresent("pyHelperTextType");
		if (!(ctrlHelperTextType == null || "".equals(ctrlHelperTextType))) {
			assembler.emitln("String pyHelperTextType = \"\";");
			registerPropertyReference(modePage1,ctrlHelperTextType,".pyHelperTextType",bLocalize,"pyHelperTextType");
			genPropInModePage(1, UIComponentConstants.PYHELPERTEXTTYPE.getNormalizedName(), "pyHelperTextType");
		}
		
		generateMetaDataForActionString(cellPage,modePage1,bLocalize,1);
		
		// The UseAccessibleDate when rule is evaluated at runtime and passed as useAccessibleDate
		assembler.emitln("\n\t\t\t Boolean bUseAccessibleDate = com.lanritec.belvarex.jsptags.WhenTag.evaluateWhen(pega,\"UseAccessibleDate\",null,false);");
		genPropInModePage(1, "useAccessibleDate", "bUseAccessibleDate+\"\"");
		
		// A change event counts if any configured behaviour has pyEvent "change" or if the cell's
		// client event is "onchange"; the loop stops at the first match.
		boolean hasChangeEventInBeh = false;
		ClipboardProperty behaviorProp =	modePage1.getProperty("pyBehaviors");
		if(behaviorProp.size() > 0)
		{
			for(Iterator behaviorPropIter = behaviorProp.iterator(); behaviorPropIter.hasNext();)
			{
				ClipboardProperty cpbehavior = (ClipboardProperty)behaviorPropIter.next();
				ClipboardPage pgBehavior = cpbehavior.getPageValue();
				if("change".equals(pgBehavior.getString("pyEvent")))
				{
					hasChangeEventInBeh = true;
					break;
				}
			}
		}
		boolean hasChangeEvent = hasChangeEventInBeh || "onchange".equalsIgnoreCase(cellPage.getStringIfPresent("pyClientEvent"));
		genPropInModePage(1, "hasChangeEvent", quoteStr(hasChangeEvent+""));		
		
		// A blank selection button label defaults to "Select". The label is embedded in a
		// generated run-time localization call under the pyButtonLabel field.
		String confirmationButtonLabel = modePage1.getString("pySelectionButtonLabel");
		if("".equals(confirmationButtonLabel)) {
			confirmationButtonLabel = "Select";
		}
		
		genPropInModePage(1, "confirmationButtonLabel", "tools.getLocalizedTextForString(\"pyButtonLabel\",\""+confirmationButtonLabel+"\",StreamBuilder.FMT_LITERAL)");
		genPropInModePage(1, "pyDisplayMode", quoteStr(pyDisplayMode));
		// Dropdown mode emits only the calendar-icon setting. Other modes emit the locale,
		// native-support and text-entry settings instead.
		if("dropdowns".equals(pyDisplayMode)) {
			String pyShowCalendar = modePage1.getString("pyShowCalendar");
			genPropInModePage(1, "pyShowCalendar", quoteStr(pyShowCalendar));
		} else {
			genPropInModePage(1, "pyIgnoreLocaleSettings", quoteStr(pyIgnoreLocaleSettings+""));
			genPropInModePage(1, "pyAddNativeSupport", quoteStr(pyAddNativeSupport+""));
			genPropInModePage(1, "pyAllowTextEntry", quoteStr(pyAllowTextEntry));
			
		}
		
		assembler.emitln("boolean isMobile = pzAuto.isMobile();");
		genPropInModePage(1, "pyIsMobile", "isMobile+\"\"");
		genPropInModePage(1, "pySetAMDefault", quoteStr(pySetAMDefault+""));
		
		genPropInModePage(1, "pyDisplayLongFormat", quoteStr(pyDisplayLongFormat+""));
		
		int pyMinuteInterval = 0;
		// The minute interval is parsed only when intervals are allowed and the value is
		// non-blank; a non-numeric value gives 0.
		if(pyAllowMinuteInterval && !("".equals(modePage1.getString("pyMinuteInterval")))){
		try{
			pyMinuteInterval = Integer.parseInt(modePage1.getString("pyMinuteInterval"));
		}
		catch(Exception ex){
			pyMinuteInterval = 0;
		}
		}
		genPropInModePage(1, "pyAllowMinuteInterval", quoteStr(pyAllowMinuteInterval+""));
		genPropInModePage(1, "pyMinuteInterval", quoteStr(pyMinuteInterval+""));		
		genPropInModePage(1, "pyDisplayWeekNumber", quoteStr(pyDisplayWeekNumber+""));		
		registerDisabledAndRequiredWhen(modePage1, 1,false);
		
		// The second mode page holds the read-only settings
		if (modePropIter.hasNext()) {
			ClipboardProperty modeProp = (ClipboardProperty)modePropIter.next();
			modePage2 = modeProp.getPageValue();
			generateMetaDataforReadonlyOrLabel(cellPage,modePage2,bLocalize);
		}
		
		boolean pyDisplayReadOnlyFormatting = "true".equalsIgnoreCase(modePage1.getStringIfPresent("pyShowReadonlyFormatting"));
		if(pyDisplayReadOnlyFormatting){
			assembler.emitln("String hasAttrError = tools.getActive().hasAttrError()+\"\";");
			genPropInModePage(1, "hasAttrError", "hasAttrError");
			genPropInModePage(1, "pyDisplayReadOnlyFormatting", quoteStr(pyDisplayReadOnlyFormatting+""));
		}
		
		// Closes the templating branch under the pxDateTime template before the fallback else
		// branch is written.
		endTemplateGeneration("pxDateTime",modePage1,true);
		assembler.emitln("} else {").increaseIndent();
		TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzGenerateDatePicker",new Object[] {cellPage, modePage1, new StringBuffer(), bLocalize, pyGenJava});
		assembler.emitln("}");
	}

	/**
	 * Emits code that resolves a business calendar and stores its non-working days in
	 * pyDisabledWeekends. Nothing is emitted for an "other" calendar without a name. The "default"
	 * type reads the calendar name from the operator page at run time. For "other", a literal name
	 * is embedded directly, and otherwise it is read from the named property at run time.
	 */
	private void generateDisableWeekend(String calendarType, String calendarName) {

		if("default".equalsIgnoreCase(calendarType) || ("other".equalsIgnoreCase(calendarType) && calendarName != null)){
			// Emit code that collects the non-working week days of the business calendar
			assembler.emitln("com.lanritec.belvarex.priv.businessCalendar.CalendarUtility calUtil = com.lanritec.belvarex.priv.businessCalendar.CalendarUtility.getInstance();");
			assembler.emitln("com.lanritec.belvarex.priv.businessCalendar.BusinessCalendar businessCal = null;");
			if("default".equalsIgnoreCase(calendarType)){
				assembler.emitln("String calendarName = tools.findPage(\"OperatorID\").getString(\"pyCalendar\");");
				assembler.emitln("businessCal=calUtil.checkCalendarCache(calendarName);");
			} else if ("other".equalsIgnoreCase(calendarType) && calendarName != null){
				if(StringUtils.isLiteral(calendarName))
					assembler.emitln("businessCal=calUtil.checkCalendarCache(\"" + calendarName + "\");");
				else{
					assembler.emitln("String calendarName = tools.getProperty(\"" + calendarName + "\").getStringValue();");
					assembler.emitln("businessCal=calUtil.checkCalendarCache(calendarName);");
				}
			}
			assembler.emitln("if(businessCal!=null){");
			// The generated code uses the last calendar in the business calendar's list.
			assembler.emitln("\tArrayList<com.lanritec.belvarex.priv.businessCalendar.PegaCalendar> calendarsList = businessCal.getCalendars();");
			assembler.emitln("\tcom.lanritec.belvarex.priv.businessCalendar.PegaCalendar pCalendar = null;");
			assembler.emitln("\tpCalendar = calendarsList.get(calendarsList.size()-1);");
			assembler.emitln("\tif(pCalendar!=null){");
			// The generated loop collects days 1 to 7 that are not working days. For example, days
			// 1 and 7 give "[1,7]" after the trailing comma is cut; no such days gives "[" plus
			// "]", i.e. "[]".
			assembler.emitln("\t\tString disabledWeekendVal = \"[\";");
			assembler.emitln("\t\tint weekDayNum = 1;");
			assembler.emitln("\t\twhile(weekDayNum<=7){");
			assembler.emitln("\t\tif(!pCalendar.getIsWorking(weekDayNum)){");
			assembler.emitln("\t\t\tdisabledWeekendVal = disabledWeekendVal + weekDayNum + \",\";");
			assembler.emitln("\t\t}");
			assembler.emitln("\t\tweekDayNum++;");
			assembler.emitln("\t\t}");
			assembler.emitln("\t\tif(disabledWeekendVal.length() > 1){");
			assembler.emitln("\t\t\tdisabledWeekendVal = disabledWeekendVal.substring(0,disabledWeekendVal.length()-1);");
			assembler.emitln("\t\t}");
			assembler.emitln("\t\tdisabledWeekendVal = disabledWeekendVal + \"]\";");
			genPropInModePage(1, "pyDisabledWeekends","disabledWeekendVal");
			assembler.emitln("\t}");
			assembler.emitln("}");
		}
	}
}
