/*
 * Generates the Java source that renders a dropdown control, by reading the control's settings and
 * appending statements and markup through the assembler stored on pyGenJava. The main static
 * method works out where the options come from (a clipboard page list, a data page, a report
 * definition, or the property's associated values) and whether they load with the page or later
 * through a registered action request. It then emits code that builds the select element, or a
 * hidden input, a select and a button in accessible mode, and writes one option per result row.
 * The emitted statements use locals declared earlier in the same stream, such as ddPropRef,
 * cbpResults, strValue and displayString, so the emission order matters. Helpers in other
 * libraries are reached through private wrappers that bind a CallSite on first use and keep it, or
 * the linkage error, in their own slot of the Linkage cache.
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
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

//------------------------------------------------------------------------------
public class pzGenerateDropdown_080501__5031220081993145202 extends pega_uiengine_pzcontrol implements Function {

  /**
   * Logger keyed on the superclass type rather than on this class.
   */
  private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);

  /* this is the function entry point */
  public Object invoke(Object [] aArgs) throws Exception {

    // The argument array is unpacked by position: cell page, render page, buffer, localize flag,
    // generator page. A null at index 3 fails on unboxing, and a missing index or wrong type
    // throws before any code is emitted. The result is null because all output goes through the
    // assembler.
    pzGenerateDropdown08_05_01 ((ClipboardPage)aArgs[0], (ClipboardPage)aArgs[1], (StringBuffer)aArgs[2], (Boolean)aArgs[3], (ClipboardPage)aArgs[4]);
    return null;
  }

  /* this is the actual static method */
  public static final void pzGenerateDropdown08_05_01 (ClipboardPage a_pgCell, ClipboardPage a_pgRender, StringBuffer aDocument, boolean bLocalize, ClipboardPage pyGenJava) {

    // standard decl
    PRThread thrHandle     = ThreadContainer.get();
	// tools supplies thread parameters (pzIsGrid, bDesignMode, strRepeatDirection), the data
	// dictionary and the parameter-page builders used below.
	PublicAPI tools         = thrHandle.getPublicAPI();
	// The assembler collects every emitted line and markup constant, so it must sit on pyGenJava
	// under pyFUAInstance; any other object type fails the cast here.
	IAssemblyStreamSupport assembler = (IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");

	// tableInfo and skipLocalization are reassigned in the tooltip, no-selection and
	// associated-value branches; bRunOnClient, with disable_when, decides whether a closing div is
	// emitted near the end.
	String automationID = null;
	String[] tableInfo = null;
	boolean skipLocalization = false;
	boolean bRunOnClient = false;

    // pySpecifySize picks the width style: "auto" gives width:auto, and "custom" joins pyWidth and
    // pyWidthUnits, so "200" and "px" give style='width:200px'.
    String pySpecifySize     = a_pgRender.getStringIfPresent("pySpecifySize");
    String pyWidth           = a_pgRender.getStringIfPresent("pyWidth");
    String pyWidthUnits      = a_pgRender.getStringIfPresent("pyWidthUnits");
    String pyTooltip         = a_pgRender.getStringIfPresent("pyTooltip");

    // The list source drives nearly every branch below; a null value skips the whole control body
    // at the null check further down, while "" is handled like "associated".
    String pyDataSource      = a_pgRender.getStringIfPresent(".pyListDataSource.pyListSource");
    // When set, an empty first option is emitted before the list rows, and its text comes from
    // pyNoSelectionText.
    boolean pyNoSelection    = a_pgRender.getProperty(".pyListDataSource.pyHasNoSelection").toBoolean();
    // "deferload" and "lazyload" make the options load on the client; "" or "auto" makes the
    // emitted code read the list on the server while rendering.
    String pyControlLoadMode = a_pgRender.getString(".pyListDataSource.pyListLoadMode");
    // Caching is on only for the exact string "true"; the flag becomes the "true"/"false" element
    // of the data-config array.
    boolean pyEnableCache    = "true".equals(a_pgRender.getString(".pyListDataSource.pyEnableCaching"));

	// These four flags are read from the list-source page only when the source is "pageList".
	boolean pyRunPreActivity = false;
	boolean pyRunPreDT       = false;
	boolean pyIsValidDataPage = false;
	boolean pyHasDPParam     = false;
	boolean pyDisableRefresh = false;

	// dataConfig stays empty unless the load mode is deferred or lazy, and an empty value
	// suppresses the data-config attribute; loadMode works the same way for data-loadmode.
	String dataConfig        = "";
	String loadMode          = "";

    // Each pzBuildParameterPage call receives this buffer, and a non-empty result after all calls
    // turns on the refresh wrapper div.
    StringBuffer whenCondition = new StringBuffer();

	ClipboardPage dsPage     = null;

    // Automation Id attribute
    automationID = generateAutomationId(a_pgCell, "");
	// Only the three list sources have a source page; for "associated" or "" dsPage stays null and
	// the defaults below are kept.
	if("pageList".equals(pyDataSource))
		dsPage  =  a_pgRender.getPage(".pyListDataSource.pyCBPage");
	else if("datapage".equals(pyDataSource))
		dsPage  =  a_pgRender.getPage(".pyListDataSource.pyDataPage");
    else if("reportdefinition".equals(pyDataSource))
        dsPage  =  a_pgRender.getPage(".pyListDataSource.pyReportDefinitionPage");
	
	//defaults
	String pyAppliesToClass = "";
	// Empty-string defaults keep the later equals and startsWith calls from failing when there is
	// no source page.
	String pySourceName = "";
	String pyCaptionProp = "";
	String pyValueProp = "";
	String pyOptionTooltip = "";
	String pyGroupProp = "";
	String pyListPreActivity = "";
	String pyDTName          = "";
	String pyGroupOrder = "";
	boolean pyHasGroupProp = false;
	// Every setting of the chosen source page is copied into a local here, so later code never
	// reads dsPage for these values.
	if (dsPage != null){
		pyAppliesToClass  = dsPage.getString("pyAppliesTo");
		pySourceName      = dsPage.getString("pySourceName");
		dsPage.getString("pyClipboardPage");
		pyCaptionProp     = dsPage.getString("pyPrompt");
        pyValueProp       = dsPage.getString("pyValue");
		// Grouping also needs a non-empty group label property; both are checked where hasGroupBy
		// is computed.
		pyHasGroupProp    = "true".equals(dsPage.getString("pyEnableGrouping"));
		pyGroupProp       = dsPage.getString("pyGroupLabel");
		pyGroupOrder      = dsPage.getString("pyGroupOrder");
		// A missing or empty order defaults to "asc"; the value goes to pxSortPageList and to the
		// last element of data-config.
		if( (pyGroupOrder == null) || ("".equals(pyGroupOrder)) ){
			pyGroupOrder  = "asc";
		}
	   pyOptionTooltip  = dsPage.getString("pyTooltip");
	   pyListPreActivity  = dsPage.getStringIfPresent("pyListPreActivity");
	   pyDTName           = dsPage.getStringIfPresent("pyDTName");
	   //if no value is defined to display caption, use value
       if("".equals(pyCaptionProp)) {
        	pyCaptionProp = pyValueProp ;
	   }
	    // When true, the refresh wrapper div is never emitted, whatever conditions were gathered.
	    pyDisableRefresh = "true".equals(dsPage.getString("pyDisableRefresh"));
	}
	// Maps the configured mode to the data-loadmode value: "deferload" gives OnDemand, "lazyload"
	// gives LazyLoad, anything else leaves it empty.
	if ("deferload".equals(pyControlLoadMode)){
		loadMode = "OnDemand";
	} else if ("lazyload".equals(pyControlLoadMode)) {
		loadMode = "LazyLoad";
	}
    // Read from the render page itself, not the list source.
    bRunOnClient =  a_pgRender.getProperty("pyRunOnClient").toBoolean();

    // A null result means no disable condition, so disabled_ctrl stays empty at run time.
    String disable_when = generateDisableWhen(a_pgCell, a_pgRender, pyGenJava);

	// The active property's reference and entry handle are captured once at run time; later
	// emitted code uses them for the name attribute, value lookup and enumerated-value
	// registration.
	assembler.emitln("String ddPropRef = tools.getActive().getReference();");
	assembler.emitln("String ddPropEntryHandle = tools.getActive().getEntryHandle();");

  	// Set to "disabled " with a trailing space so it can be appended straight into the tag's
  	// attribute list.
  	assembler.emitln("String disabled_ctrl = \"\";");
	if (disable_when != null) {
		// The disable condition is placed verbatim into a string literal in the emitted
		// evaluateWhen call.
		String whenCondition1 = "com.lanritec.belvarex.jsptags.WhenTag.evaluateWhen(pega, \"" + disable_when + "\", null, false)";
      	assembler.emitln("\n\t\tif(" + whenCondition1 + ")");
		assembler.emitln("\n\t\t\tdisabled_ctrl = \"disabled \"; ");
 	}

    // hasGroupBy gates the optgroup markup, the sort call and the group element of data-config.
    boolean hasGroupBy = pyHasGroupProp && !("".equals(pyGroupProp));
	if(hasGroupBy){
		//The property path should be wrapped inside pxpages() only for Report definition
		if("reportdefinition".equals(pyDataSource)){
			String part1 = "";
			String part2 = "";
			// A report-definition group path such as "Customer.Name" becomes
			// ".pxPages(Customer).Name"; paths that start with "." or contain no dot stay
			// unchanged.
			if(!pyGroupProp.startsWith(".")){
				int indx = pyGroupProp.indexOf(".");
				if(indx!= -1){
					part2 = pyGroupProp.substring(indx);
					part1 = ".pxPages("+pyGroupProp.substring(0,indx)+")";
					pyGroupProp = part1+part2;
				}
			}
		}
	}

	// With the "other" format, the free-text class name is emitted later as a separate class
	// attribute on the select.
	String pyFormat  =a_pgRender.getStringIfPresent("pyFormatRG");
	String className = "";
	if("other".equals(pyFormat)){
		className=a_pgRender.getString("pyFormatTextRG");
	}

	// Becomes true only when the dictionary knows the property and it has no table edit; it only
	// triggers the design-mode warning for associated values.
	boolean noTableTypeDefined = false;
	if (tools.getParamAsBoolean('T', "pzIsGrid") || tools.getParamAsBoolean('T', "pzFromGrid")){
		boolean isHorizontal = "Horizontal".equals(tools.getParamValue("strRepeatDirection"));
	}

	try{
		ClipboardProperty cp_thisCell = a_pgCell.getParentProperty();
		ClipboardProperty cp_pyCells = cp_thisCell.getParentProperty();
		ClipboardProperty cp_thisRow = cp_pyCells.getParentProperty();
		ClipboardProperty cp_pyRows = cp_thisRow.getParentProperty();
		ClipboardProperty cp_pyTable = cp_pyRows.getParentProperty();
		ClipboardProperty cp_pySectionBody = cp_pyTable.getParentProperty();
		ClipboardPage pg_pySectionBody = cp_pySectionBody.getPageValue();
		String sectionBodyType = pg_pySectionBody.getString("pyBodyType");
	}catch(Exception e){}

    //Get the showsmartinfo and change behaviors from the control's behaviors.
	boolean showSmartInfo = false;
	boolean hasChangeEvent = false;
    // Scans the behaviors until both flags are found, so with [change, click showSmartInfo] the
    // loop stops after the second entry.
    ClipboardProperty behaviorProp = a_pgRender.getProperty("pyBehaviors");
	if (behaviorProp.size() > 0){
		Iterator behaviorPropIter = behaviorProp.iterator();
		while(behaviorPropIter.hasNext()){
			ClipboardProperty cpbehavior = (ClipboardProperty)behaviorPropIter.next();
			ClipboardPage pgBehavior = cpbehavior.getPageValue();
			if("change".equals(pgBehavior.getString("pyEvent"))) {
				hasChangeEvent = true;
			}
			if (pgBehavior.getString("pyAction").equalsIgnoreCase("showSmartInfo")){
				showSmartInfo = true;
			}
			//if both are true no need to loop anymore
			if (hasChangeEvent && showSmartInfo) {
				break;
			}
		}
	}
	// Two indent levels apply to all lines emitted after this point.
	assembler.increaseIndent().increaseIndent();
	
	// The emitted strPropName is the run-time property name, while the local strPropName below is
	// the design-time path from the cell.
	assembler.emitln("String strPropName= tools.getActive().getName();");
	String strClassName = pzGetPropertyClass(a_pgCell.getParentProperty());
	String strPropName = a_pgCell.getString("pyValue");
	// Keeps only the last path segment: ".Customer.State" gives "State", and a name with no dot is
	// kept whole because lastIndexOf returns -1 and the substring starts at 0.
	String updatedPropName = strPropName.substring(strPropName.lastIndexOf(".") + 1);
	// A null result leaves noTableTypeDefined false, so an unknown property never raises the
	// warning.
	ImmutablePropertyInfo propInfo = tools.getDictionary().getImmutablePropertyInfo(strClassName, updatedPropName);
	if (propInfo != null && !propInfo.hasTableEdit()) {
		noTableTypeDefined = true;
	}
	
	// styleAttribute is built at run time from a constant style, an error marker and a final class
	// wrapper.
	assembler.emitln("String styleAttribute = \"\";");
	String style = a_pgRender.getStringIfPresent("pyStyleNameOther");
	if (style != null && !style.equals("")){
		// Replace spaces with underscores and lower-case the style name
		assembler.emitln("styleAttribute = \"" + style.toLowerCase().replace(' ', '_') + "\";");
	}
	// Pages with messages or bad values get " ErrorShade" added, so a control with no style
	// renders class=' ErrorShade'.
	assembler.emitln("\t\tif (tools.getActive() != null && (tools.getActive().getMessageCount() > 0 || tools.getActive().isBad())) {");
	assembler.emitln("styleAttribute += \" ErrorShade\";");
	assembler.emitln("\t\t}");
	// The class attribute is wrapped only when some class text exists, so a clean control without
	// a style emits nothing.
	assembler.emitln("if(!\"\".equals(styleAttribute)){");
	assembler.emitln("styleAttribute = \"class='\"+styleAttribute+\"'\";");
	assembler.emitln("}");

	// render messages
	if(!a_pgCell.getParentPage().getParentPage().getString("pyLayoutFormatType").toUpperCase().equals("SIMPLELAYOUT")){
		assembler.emitln("pega_uiengine_pzcontrol.pzAddMessages(tools,\"\");");
	}

	// cbpResults stays null if no source branch assigns it, and the emitted option loop then emits
	// no rows.
	assembler.emitln("ClipboardPage cbpRes=null;");
	assembler.emitln("ClipboardProperty cbpResults=null;");
	
	boolean isAssociated = "associated".equals(pyDataSource);

	// With template rendering, beginNonTemplate asks the context tree, using this stream's unique
	// ID fixed at generation time, whether to render; the whole body sits inside
	// if(beginNonTemplate), which is closed at the end.
	assembler.addCode("boolean bOptimizedMarkup = pzAuto.getUIComponentRuntime().isTemplateRendering();");
	assembler.addCode("boolean beginNonTemplate = true;");
	assembler.addCode("if(bOptimizedMarkup){");
	assembler.addCode("beginNonTemplate = pzAuto.getUIComponentRuntime().getRuntimeContextTree().beginNonTemplate(" + assembler.getUIAssembly().getStreamUniqueID()+");");
	assembler.addCode("}");
	assembler.addCode("if(beginNonTemplate){");
	// The default value is filtered for cross-scripting at generation time and emitted as
	// data-bindDefaultValue only in the template-rendering branch.
	ClipboardPage pg_userData = a_pgCell.getProperty("pyUserData").getPageValue();
	String defaultValue = StringUtils.escapeCrossScriptingFilter(pg_userData.getProperty("pyDefaultValue").getStringValue());
	assembler.emitln("HashStringMap params = new HashStringMap();");
	// A null source skips all control markup, leaving only the template bookkeeping and the
	// simple-layout messages.
	if(pyDataSource != null){
		// Filled from the table edit info for associated values; "FieldValue" turns off caption
		// and group localization in the option loop.
		String tableOption = "";
		// Server-side loading: the emitted code fills cbpResults while the page renders.
		if ("".equals(pyControlLoadMode) || "auto".equals(pyControlLoadMode)){
			if ("".equals(pyDataSource) || "associated".equals(pyDataSource)) {
               //For associated values, set label and value property as fixed
                pyCaptionProp = "pyLabel";
                // Associated-value rows always expose pyLabel and pyFieldValue, which overrides
                // any caption or value set on a source page.
                pyValueProp = "pyFieldValue";
                //Warn if table type is not defined
                if ("true".equals(tools.getParamValue("bDesignMode")) && noTableTypeDefined) {
		        	ClipboardPage target = a_pgCell.getTopLevelPage();
		        	addWarning("Table Type None",
                    	"Table type cannot be none for property " + a_pgCell.getString("pyValue") + " used with Dropdown.",
						"",
						"Configuration Issue",
						3,
						target,
						"");
                }

				//Get className and property name using getTableEditInfo()
                assembler.emitln("String strClassName = tools.getDictionary().fromDefinition(tools.getActive(), \"pyClassName\");");
                // If the run-time definition has no class name, the class found at generation time
                // is baked in as the fallback.
                assembler.emitln("if(\"\".equals(strClassName)){");
                assembler.emitln("strClassName = \"" + strClassName + "\";");
                assembler.emitln("}");
				// The run-time lookup uses the full run-time property name, while the
				// generation-time lookup below uses the last path segment.
				assembler.emitln("String tableInfo[] =  tools.getDictionary().getTableEditInfo(strClassName,strPropName);");
				assembler.emitln("if(tableInfo!=null) {");
				// The emitted if block is closed whether or not this lookup succeeds; when it
				// returns null, the block is empty and cbpResults stays null at run time.
				tableInfo = tools.getDictionary().getTableEditInfo(strClassName,updatedPropName);
				if (tableInfo != null) {
					tableOption = tableInfo[1];
					// The table option, class, selector, field name and field class are passed
					// through the dictionary's index constants, and bLocalize is baked in as a
					// literal true or false.
					assembler.emitln("\n\t\tcbpResults = pega_rulesengine_utilities.pzGetValidValues(strClassName,strPropName,false,tableInfo[tools.getDictionary().TABLEEDITINFO_INDEX_TABLEOPTION],tableInfo[tools.getDictionary().TABLEEDITINFO_INDEX_TABLECLASS],tableInfo[tools.getDictionary().TABLEEDITINFO_INDEX_TABLESELECTOR],tableInfo[tools.getDictionary().TABLEEDITINFO_INDEX_FIELDNAME],tableInfo[tools.getDictionary().TABLEEDITINFO_INDEX_FIELDCLASS]," + bLocalize + ");");
				}
				assembler.emitln("}");
			} else if("pageList".equals(pyDataSource) || "datapage".equals(pyDataSource)){
                // For both page sources the source name is the page path the list is read from.
                String pageName = pySourceName;
                String pyPromptClass = "";
                pyPromptClass = dsPage.getStringIfPresent("pyPromptClass");

				// For a page list the emitted code can run a data transform, then an activity,
				// before reading the list; each builder call first emits the parameter page it
				// uses.
				if("pageList".equals(pyDataSource)){
					pyRunPreActivity = dsPage.getProperty("pyRunPreActivity").toBoolean();
					pyRunPreDT       = dsPage.getProperty("pyRunPreDT").toBoolean();
					pyIsValidDataPage = dsPage.getProperty("pyIsValidDataPage").toBoolean();
					pyHasDPParam     = dsPage.getProperty("pyHasDPParam").toBoolean();
					if(pyRunPreDT && pyDTName != null && !"".equals(pyDTName)){
						ClipboardProperty dtParams = dsPage.getProperty("pyDTParams");
						pzBuildParameterPage(dtParams, "dtparamPage", whenCondition, a_pgCell, assembler,tools);
						assembler.emitln("pega_rulesengine_utilities.pzRunDataTransform(\"" + pyDTName +"\",dtparamPage,tools.getStepPage(),tools);");
					}
					if(pyRunPreActivity && pyListPreActivity != null && !"".equals(pyListPreActivity)){
						//Pre Activity
						ClipboardProperty actParams = dsPage.getProperty("pyParams");
						pzBuildParameterPage(actParams, "paramPage", whenCondition, a_pgCell, assembler,tools);
						assembler.emitln("pega_rulesengine_utilities.pzRunActivity(\"" + pyListPreActivity  +"\",paramPage,tools.getStepPage(),tools);");
					}
					// Data page parameters are built only when the page is valid and has
					// parameters.
					if(pyIsValidDataPage && pyHasDPParam){
						ClipboardProperty declarePageParams = dsPage.getProperty("pyDataPageParams");
						pzBuildParameterPage(declarePageParams, "declarePageParams", whenCondition, a_pgCell, assembler,tools);
					}
				}
            // Design mode checks that the declared page rule exists; the data page parameters are
            // built in every mode.
            if("datapage".equals(pyDataSource)){
              if("true".equals(tools.getParamValue("bDesignMode"))){
                HashStringMap hsmKeys = new HashStringMap();
                hsmKeys.putString("pxObjClass", "Rule-Declare-Pages");
                hsmKeys.putString("pyClassName", ((PegaAPI)tools).getDeclarativePageUtils().getEmbeddedClassOfDeclarePage(pageName));
                hsmKeys.putString("pyPageName", pageName);
                validateRuleExistence(hsmKeys, null, null, null);
                //do nothing if instance is not found.
              }
              ClipboardProperty declarePageParams = dsPage.getProperty("pyDataPageParams");
              pzBuildParameterPage(declarePageParams, "declarePageParams", whenCondition, a_pgCell, assembler,tools);
            }

			// The page name becomes a string literal in the emitted code.
			assembler.emitln("String pageName =\"" + pageName +"\";");

			// A relative name is prefixed at run time with the step page name, so ".Options" on
			// step page "pyWorkPage" becomes "pyWorkPage.Options".
			assembler.emitln("if(pageName.indexOf(\".\")==0) {");
			assembler.emitln("\n\tpageName = tools.getStepPage().getName()+pageName;");
			assembler.emitln("}");
			// A list page contributes its pxResults; otherwise the named property is used, and if
			// that is null or empty, pageName.pxResults is tried, with any exception from that
			// fallback swallowed.
			assembler.emitln("if(null!=tools.findPage(pageName) && tools.findPage(pageName).getClassName().equals(\"Code-Pega-List\")) {");
				assembler.increaseIndent().emitln("cbpResults =  tools.getProperty(pageName+\".pxResults\");");
				assembler.decreaseIndent().emitln("} else {");
					assembler.increaseIndent().emitln("cbpResults =  tools.getProperty(pageName);");
					assembler.emitln("if(cbpResults == null || (cbpResults != null && cbpResults.size() <= 0)) {");	
						assembler.increaseIndent().emitln("try{");
							assembler.increaseIndent().emitln("cbpResults =  tools.getProperty(pageName+\".pxResults\");");
						assembler.decreaseIndent().emitln("}catch(Exception e){}");
					assembler.decreaseIndent().emitln("}");
				assembler.decreaseIndent().emitln("}");
			} else if("reportdefinition".equals(pyDataSource)){
				//Property paths of a Report definition are wrapped inside pxPages()
				if(!pyCaptionProp.startsWith(".")){
					int indx = pyCaptionProp.indexOf(".");
					if(indx != -1){
						String part2 = pyCaptionProp.substring(indx);
						String part1 = ".pxPages("+pyCaptionProp.substring(0,indx)+")";
						pyCaptionProp = part1+part2;
					}
				}
				if(!pyValueProp.startsWith(".")){
					int indx = pyValueProp.indexOf(".");
					if(indx != -1){
						String part2 = pyValueProp.substring(indx);
						String part1 = ".pxPages("+pyValueProp.substring(0,indx)+")";
						pyValueProp = part1+part2;
					}
				}
				// Report parameters go into paramPage, which the emitted list call receives with
				// the applies-to class and report name.
				ClipboardProperty rdParameters = dsPage.getProperty("pyReportDefParams");
				pzBuildParameterPage(rdParameters, "paramPage", whenCondition, a_pgCell, assembler, tools);
				assembler.emitln("\n\t\tcbpResults =  pega_rulesengine_utilities.pzGetListFromRDSource(\"" + pyAppliesToClass + "\",\"" + pySourceName + "\",paramPage);");
			}
		}
		// If the list is loaded on the client, register the request that fetches the options
		if("deferload".equals(pyControlLoadMode) || "lazyload".equals(pyControlLoadMode)){
			// Ajax
			assembler.emitln("{com.lanritec.belvarex.priv.runtime.IActionRequest actionRequest = pzAuto.getActionRequest();");
			assembler.emitln("actionRequest.registerFixedParameter(\"pyActivity\", \"pzGetDropdownOptions\");");
			// DataConfig is an array.
			dataConfig = "[";
			if("".equals(pyDataSource) || "associated".equals(pyDataSource)) {
				// First element is the list type
				dataConfig += "\"AP\"";
				// Associated values are fetched by the active property's run-time reference and
				// add no source name to data-config, so it becomes ["AP","false"] or
				// ["AP","true"].
				assembler.addCode("\n\t\tactionRequest.registerFixedParameter(\"Mode\",\"Property\");");
				assembler.addCode("\n\t\tactionRequest.registerFixedParameter(\"Name\",ddPropRef);");
			} else if("pageList".equals(pyDataSource)){
				// First element is the list type
				dataConfig += "\"CB\"";
				assembler.addCode("\n\t\tactionRequest.registerFixedParameter(\"Mode\",\"ClipboardPage\");");
				assembler.addCode("\n\t\tactionRequest.registerFixedParameter(\"Name\",\"" + pySourceName + "\");");
				// Second element is the source name.
				dataConfig += ",\"" + pySourceName + "\"";

				// The flags are read again here because the earlier page-list reads happen only in
				// the server-side branch.
				pyRunPreActivity = dsPage.getProperty("pyRunPreActivity").toBoolean();
				pyRunPreDT       = dsPage.getProperty("pyRunPreDT").toBoolean();
				pyIsValidDataPage = dsPage.getProperty("pyIsValidDataPage").toBoolean();
				pyHasDPParam     = dsPage.getProperty("pyHasDPParam").toBoolean();

				//Pre DT convert into parameter list and send DTName and params list
				if(pyRunPreDT && pyDTName != null && !"".equals(pyDTName)){
					//sends the DT Name
					dataConfig += ",\"" + pyDTName + "\"";

					ClipboardProperty dtParams = dsPage.getProperty("pyDTParams");
					pzBuildParameterPage(dtParams, "dtparamPage", whenCondition, a_pgCell, assembler,tools);
				}else{
					dataConfig += ",\"\"";
				}

				//Pre Activity - convert into parameter list and send activity Name and params list
				if(pyRunPreActivity && pyListPreActivity != null && !"".equals(pyListPreActivity)){
					//Sends Activity name
					dataConfig += ",\"" + pyListPreActivity  + "\"";
					//Activity Params Generation
					ClipboardProperty actParameters = dsPage.getProperty("pyParams");
					pzBuildParameterPage(actParameters, "paramPage", whenCondition, a_pgCell, assembler,tools);
				}else{
					dataConfig += ",\"\"";
				}

				//Is Valid datapage pass all the parameters
				if(pyIsValidDataPage && pyHasDPParam){
					ClipboardProperty declarePageParams = dsPage.getProperty("pyDataPageParams");
					pzBuildParameterPage(declarePageParams, "declarePageParams", whenCondition, a_pgCell, assembler,tools);
				}
			} else if("datapage".equals(pyDataSource)) {
				// First element identifies datapage
				dataConfig += "\"DP\"";
				assembler.addCode("\n\t\tactionRequest.registerFixedParameter(\"Mode\",\"DataPage\");");
				assembler.addCode("\n\t\tactionRequest.registerFixedParameter(\"Name\",\"" + pySourceName + "\");");
				// Second element is source name associated with mode.
				dataConfig += ",\"" + pySourceName + "\"";
				// Data page params
				ClipboardProperty declarePageParams = dsPage.getProperty("pyDataPageParams");
				pzBuildParameterPage(declarePageParams, "declarePageParams", whenCondition, a_pgCell, assembler,tools);
			} else if("reportdefinition".equals(pyDataSource)) {
              	// First element identifies report definition
              	dataConfig += "\"RD\"";
				assembler.addCode("\n\t\tactionRequest.registerFixedParameter(\"Mode\",\"ReportDefinition\");");
				assembler.addCode("\n\t\tactionRequest.registerFixedParameter(\"Name\",\"" + pySourceName + "\");");
				assembler.addCode("\n\t\tactionRequest.registerFixedParameter(\"AppliedClass\",\"" + pyAppliesToClass + "\");");
				// Report definitions put the applies-to class before the report name, matching the
				// AppliedClass parameter registered above.
				dataConfig += ",\"" + pyAppliesToClass + "\",\"" + pySourceName+"\"";
            	// Parameter Support
				ClipboardProperty rdParameters = dsPage.getProperty("pyReportDefParams");
				pzBuildParameterPage(rdParameters, "paramPage", whenCondition, a_pgCell, assembler, tools);
			}
			// The cache flag always follows the source elements, for every source.
			if(pyEnableCache){
				dataConfig += ",\"true\"";
			} else {
				dataConfig += ",\"false\"";
			}
			// List sources also send caption, value and tooltip paths plus a group slot that is ""
			// without grouping.
			if(!("".equals(pyDataSource)) && !("associated".equals(pyDataSource))){
				dataConfig += ",\"" + pyCaptionProp+"\",\""+pyValueProp+"\",\""+pyOptionTooltip+"\"";
				if(hasGroupBy){
					dataConfig += ",\"" + pyGroupProp+"\"";
				}else{
					dataConfig += ",\"\"";
				}
			}
			assembler.emitln("pzAuto.registerActionRequest(actionRequest);}");
		}
		// Wraps the control in a refresh div only when conditions were gathered and refresh is not
		// disabled; the matching closing div is emitted later under the same test.
		String whenConditionStr = whenCondition.toString();
		if(!pyDisableRefresh && whenConditionStr.length() > 0){
			tools.putParamValue("hasPostValueBehavior", "true");
			// For "A AND B AND " the last four characters are dropped, leaving "A AND B ".
			whenConditionStr = whenConditionStr.substring(0,whenConditionStr.length()-4);//Removing "AND " from last
			pzGenerateCellRefreshDiv(whenConditionStr, a_pgCell,assembler,tools );
		}
		//Render smartinfo popup html block only if showsmartinfo behavior is attached to dropdown
		if(showSmartInfo){
			assembler.emitln(generateInclude("siIncludes", "smartinfopopupinclude", "NoInput", "Rule-HTML-Fragment", true, null, pyGenJava)+"();");
		}
		// Sorting runs only for server-side loading, and paths already wrapped in .pxPages are
		// skipped.
		if(hasGroupBy && (("".equals(pyControlLoadMode)) || "auto".equals(pyControlLoadMode)) ){
			if(!pyGroupProp.startsWith(".pxPages")){
				assembler.emitln("pega_rulesengine_utilities.pxSortPageList(cbpResults,\"" + pyGroupProp + "\",\"" + pyGroupOrder + "\");");
			}
		}
		// isSecuredProp and activePropValue are not declared by any line this method emits.
		assembler.addCode("\n\t\tString strActiveValue = isSecuredProp ? activePropValue : pega_uiengine_pzcontrol.pzGetActiveValue((PegaStreamAPI)tools,true);");
		assembler.emitln("String strValue = isSecuredProp ? activePropValue : tools.getProperty(ddPropRef).getStringValue();");

		// Holds an emitted Java statement, not text; it is placed inside the title attribute
		// further down.
		String dropdownTitleStr = "";
        // Tooltip
		if(pyTooltip != null && !pyTooltip.equals("")){
			if(!isLiteralForDesignCheck(pyTooltip)){
				if("true".equals(tools.getParamValue("bDesignMode"))) {
					pzValidatePropRef(pyTooltip,a_pgCell,tools);
				}
			}

			if (bLocalize) {
            	// Property tooltips are localized at run time unless localization is skipped for
            	// that property; literal tooltips are localized from their stripped text.
            	if (!isLiteralForTooltip(pyTooltip)) {
	            	skipLocalization  = enabledSkipLocalization(a_pgCell.getParentProperty(),pyTooltip);
	            	if (!skipLocalization) {
						dropdownTitleStr = "tools.appendString(tools.getLocalizedTextForString(\".pyToolTip\",tools.getProperty(\""+pyTooltip+"\").getStringValue(),StreamBuilder.FMT_NORMAL));";
					} else {
						dropdownTitleStr = "tools.appendCSF(tools.getProperty(\""+pyTooltip+"\").getStringValue());";
					}
            	} else {
					if("true".equals(tools.getParamValue("bDesignMode"))){
						if (isLiteralForTooltipDesign(pyTooltip)) {
							pzValidateFieldValue(".pyToolTip", pyTooltip, a_pgCell, tools);
						}
					}
					//Literal: strip the surrounding quotes and escape inner quotes
                	dropdownTitleStr = "tools.appendString(tools.getLocalizedTextForString(\".pyToolTip\",\""+pyTooltip.replaceAll("^\"(.*)\"$","$1").replaceAll("\"","\\\\\"")+"\",StreamBuilder.FMT_NORMAL));";
            	}
         	} else  {
	        	//locale source
	        	if(!isLiteralForTooltipNonLocal(pyTooltip)) {
	            	dropdownTitleStr = "tools.appendCSF(tools.getProperty(\""+pyTooltip+"\").getStringValue());";
	            } else {
					//Literal: strip the surrounding quotes and escape inner quotes
				    dropdownTitleStr = "tools.appendString(\""+pyTooltip.replaceAll("^\"(.*)\"$","$1").replaceAll("\"","\\\\\"")+"\");";
				}
	    	}
		}

		// Stays "" when no-selection is off; it is read only from the render page's list source.
		String pyNoSelectionText = "";
		if(pyNoSelection)
		{
			pyNoSelectionText = a_pgRender.getStringIfPresent(".pyListDataSource.pyNoSelectionText");
		}

		// These run-time locals are shared by the no-selection option and the option loop.
		assembler.emitln("String displayString =\"\";");
		assembler.emitln("String valueString =\"\";");
		assembler.emitln("String selected =\"\";");
		assembler.emitln("String groupbyString =\"\";");

		// The empty option's title and caption follow the same property-or-literal and
		// localize-or-not rules as the tooltip.
		if(pyNoSelection){
			//emit empty option
			assembler.emitln("displayString = \"\";");
			assembler.emitln("String noSeleTitle = displayString;");
			if (bLocalize) {
				if (!isLiteralForNoSelection(pyNoSelectionText)) {
					if("true".equals(tools.getParamValue("bDesignMode"))){
						pzValidatePropRef(pyNoSelectionText,a_pgCell,tools);
					}
					skipLocalization  = enabledSkipLocalizationNoSelection(a_pgCell.getParentProperty(),pyNoSelectionText);
					if (!skipLocalization) {
						// Property text is localized twice, once as tooltip and once as caption,
						// using the literal format.
						assembler.emitln("noSeleTitle = tools.getLocalizedTextForString(\".pyTooltip\",tools.getProperty(\""+pyNoSelectionText+"\").getStringValue(),StreamBuilder.FMT_LITERAL);");
						assembler.emitln("displayString = tools.getLocalizedTextForString(\".pyCaption\",tools.getProperty(\""+pyNoSelectionText+"\").getStringValue(),StreamBuilder.FMT_LITERAL);");
					} else {
						assembler.emitln("noSeleTitle = tools.getProperty(\""+pyNoSelectionText+"\").getStringValue();");
						assembler.emitln("displayString = noSeleTitle;");
					}
				} else {
					if("true".equals(tools.getParamValue("bDesignMode"))){
						if (isLiteralForNoSelectionDesign(pyNoSelectionText)) {
							pzValidateFieldValue(".pyTooltip", pyNoSelectionText, a_pgCell, tools);
							pzValidateFieldValue(".pyCaption", pyNoSelectionText, a_pgCell, tools);
						}
					}
					//Literal: strip the surrounding quotes and escape inner quotes
					assembler.emitln("noSeleTitle = tools.getLocalizedTextForString(\".pyTooltip\",\"" + pyNoSelectionText.replaceAll("^\"(.*)\"$","$1").replaceAll("\"","\\\\\"") + "\",StreamBuilder.FMT_LITERAL);");
					assembler.emitln("displayString = tools.getLocalizedTextForString(\".pyCaption\",\"" + pyNoSelectionText.replaceAll("^\"(.*)\"$","$1").replaceAll("\"","\\\\\"") + "\",StreamBuilder.FMT_LITERAL);");
				}
			} else {
				//locale source
				if(!isLiteralForNoSelectionNonLocal(pyNoSelectionText)){
					// Without localization, title and caption are the same value.
					assembler.emitln("noSeleTitle = tools.getProperty(\"" + pyNoSelectionText + "\").getStringValue();");
					assembler.emitln("displayString = noSeleTitle;");
				} else {
					//Literal: strip the surrounding quotes and escape inner quotes
					assembler.emitln("noSeleTitle = \""+pyNoSelectionText.replaceAll("^\"(.*)\"$","$1").replaceAll("\"","\\\\\"")+"\";");
					assembler.emitln("displayString = noSeleTitle;");
				}
			}
		}
		//Use Accessible Dropdown applies only if there is a change event
		assembler.emitln("boolean isAccessible = "+hasChangeEvent+" && com.lanritec.belvarex.jsptags.WhenTag.evaluateWhen(pega,\"pyUseAccessibleDropdown\",null,false);");
		// The non-accessible branch opens a select (inside a spin wrapper div for OnDemand); the
		// accessible branch opens a hidden input, and both go on to the shared name attribute.
		assembler.emitln("if(!isAccessible) {");
		if("OnDemand".equals(loadMode)){
			assembler.increaseIndent().emitASconst("<div class=\"select-spin-wrapper\">");
			assembler.emitASconst("<select data-ctl='[\"Dropdown\"]' ");
			assembler.emitln("tools.appendString(\""+automationID+"\");");
		}else{
			assembler.increaseIndent().emitASconst("<select data-ctl='[\"Dropdown\"]' ");
			assembler.emitln("tools.appendString(\""+automationID+"\");");
		}
		assembler.emitAS("styleAttribute");
		assembler.emitAS("disabled_ctrl");
		assembler.emitASconst(" id='");
		assembler.emitln("tools.appendString(tools.getHTMLIDForProperty(true,\""+a_pgRender.getString("pyUIElement")+"\"));");
		assembler.emitASconst("'");
		assembler.decreaseIndent().emitln("} else {");
		assembler.increaseIndent().emitASconst("<input type='hidden' data-ctl='[\"Dropdown\"]'");
		assembler.emitAS("disabled_ctrl");
		assembler.decreaseIndent().emitln("}");
		// With template rendering, the name comes from the change-tracked entry handle, plus
		// data-bindprops and an optional default; otherwise the raw entry handle is used.
		assembler.emitASconst(" name='");
		assembler.addCode("if(bOptimizedMarkup){");
		assembler.addCode("\n\t\ttools.appendCSF(pzAuto.getUIComponentRuntime().changeTrackProperty(ddPropEntryHandle,\"entryHandle\"));");
		assembler.emitASconst("' ");
		assembler.addCode("tools.appendString(\" data-bindprops='value' \");");
		if(defaultValue!= null && ! defaultValue.isEmpty() ){
			assembler.emitASconst(" data-bindDefaultValue='");
			assembler.emitASconst(defaultValue);
			assembler.emitASconst("'");
		}
		assembler.addCode("} else{");
		assembler.emitAS("ddPropEntryHandle");
		assembler.emitASconst("' ");
		assembler.addCode("}");
		assembler.emitASconst(" ");
		//Adding client validation if available
		assembler.emitln("pega_uiengine_pzcontrol.pzAddClientValidation(tools,pyOnInput,pyEditValidate,pyStringType,pegaValidation.toString());");
		assembler.emitASconst(" ");
		//generate control action
		generateControlAction(a_pgCell, a_pgRender, bLocalize, pyGenJava);

		// In accessible mode, the hidden input is closed with the current value and then a
		// separate select is opened, so both branches end with an open select tag.
		assembler.emitln("if("+"isAccessible) {");
		assembler.increaseIndent().emitASconst(" value='");
		if(!pyNoSelection){ //use the first option's value if no value is set, unless some option has an empty value
			// With values ["A","B",""], strValue starts as "A", the loop finds "" and clears it;
			// with ["A","B"] it stays "A".
			assembler.emitln("if(\"\".equals(strValue) && cbpResults != null && cbpResults.size() > 0) {");
				assembler.increaseIndent().emitln("String pyValueProp = \""+pyValueProp+"\";");
				assembler.emitln("java.util.Iterator tempIter = cbpResults.iterator();");
				assembler.emitln("strValue = ((ClipboardProperty)tempIter.next()).getPageValue().getString(pyValueProp);");
				assembler.emitln("while(tempIter.hasNext()){");
					assembler.increaseIndent().emitln("if(\"\".equals(((ClipboardProperty)tempIter.next()).getPageValue().getString(pyValueProp))){");
						assembler.emitln("strValue = \"\";");
						assembler.emitln("break;");
					assembler.decreaseIndent().emitln("}");
				assembler.decreaseIndent().emitln("}");
				assembler.emitln("tempIter = null;");
			assembler.decreaseIndent().emitln("}");
		}
		assembler.emitAS("strValue");
		assembler.emitASconst("' />");
		if("OnDemand".equals(loadMode)){
			assembler.emitASconst("<div class=\"select-spin-wrapper\">");
		}
		assembler.emitASconst("<select ");
		assembler.emitln("tools.appendString(\""+automationID+"\");");
		assembler.emitAS("styleAttribute");
		assembler.emitAS("disabled_ctrl");
		assembler.emitASconst(" id='");
		assembler.emitln("tools.appendString(tools.getHTMLIDForProperty(true,\""+a_pgRender.getString("pyUIElement")+"\"));");
		assembler.emitASconst("'");
		assembler.decreaseIndent().emitln("}");
		// Every attribute from here on lands on the open select in either branch.
		if(!"".equals(loadMode)){
			assembler.emitASconst(" data-loadmode=\"" + loadMode + "\"");
		}
		// The page-list slots hold transform, activity and data page parameters, while data pages
		// and report definitions fill a single slot; the group order closes the array, as in
		// [...,"<dt>","<act>","<dp>","asc"].
		if(!"".equals(dataConfig)){
			assembler.emitASconst(" data-config='" + dataConfig);
			if(!("".equals(pyDataSource)) && !("associated".equals(pyDataSource))){
				assembler.emitASconst(",\"");
				if("pageList".equals(pyDataSource)){
					// Pass parameter info for all sources.
					pzBuildListParams(dsPage.getProperty("pyDTParams"),a_pgCell,assembler,tools);
					assembler.emitASconst("\",\"");
					pzBuildListParams(dsPage.getProperty("pyParams"),a_pgCell,assembler,tools);

					assembler.emitASconst("\",\"");
					if( pyIsValidDataPage && pyHasDPParam){
						pzBuildListParams(dsPage.getProperty("pyDataPageParams"),a_pgCell,assembler,tools);
					}
				}else if("datapage".equals(pyDataSource)){
					pzBuildListParams(dsPage.getProperty("pyDataPageParams"),a_pgCell,assembler,tools);
				}else if("reportdefinition".equals(pyDataSource)){
					pzBuildListParams(dsPage.getProperty("pyReportDefParams"),a_pgCell,assembler,tools);
				}
				assembler.emitASconst("\",\"" + pyGroupOrder + "\"");
			}
			assembler.emitASconst("]'");
		}
		// The title is written by the statement prepared in dropdownTitleStr.
		if(pyTooltip != null && !pyTooltip.equals("")){
			assembler.emitASconst(" title=\"");
			assembler.emitln(dropdownTitleStr);
			assembler.emitASconst("\"");
		}
		if(!"".equals(className)){
			assembler.emitASconst(" class='" + className + "'");
		}
		// Only "auto" and "custom" add a width style; any other value leaves the width unset.
		if("auto".equals(pySpecifySize)){
			assembler.emitASconst(" style='width:auto'");
		}else if("custom".equals(pySpecifySize)){
			assembler.emitASconst(" style='width:"+pyWidth+pyWidthUnits+"'");
		}
		assembler.emitASconst(" >");
		// The empty option registers "" as an enumerated value for the entry handle, alongside the
		// values the option loop registers.
		if(pyNoSelection){
			assembler.emitASconst("<option value='' title='");
			assembler.emitAS("StringUtils.crossScriptingFilter(noSeleTitle)");
			assembler.emitASconst("'>");
			assembler.emitAS("StringUtils.crossScriptingFilter(displayString)");
			assembler.emitASconst("</option>");
            assembler.emitln("pzAuto.getPropertyActionRequest().registerEnumeratedParameter(ddPropEntryHandle, \"\");");
		}
		// Deferred loading emits only the current value as a selected option, and nothing when the
		// value is empty.
		if(!"".equals(pyControlLoadMode) && !"auto".equals(pyControlLoadMode)){
            // if lazyLoad or onDemand
			assembler.increaseIndent().emitln("if(!\"\".equals(strValue)) {");
			assembler.emitASconst("<option selected=\"selected\" value=\"");
			assembler.emitAS("StringUtils.crossScriptingFilter(strValue)");
			assembler.emitASconst("\">");
			assembler.emitAS("StringUtils.crossScriptingFilter(strValue)");
			assembler.emitASconst("</option>");
			assembler.decreaseIndent().emitln("}");
		}else{
			//add inner loop and if-then-else
			assembler.emitln("if (cbpResults != null && cbpResults.size() > 0) {");
			assembler.increaseIndent().emitln("int iListSize = cbpResults.size();");
			if(hasGroupBy){
				assembler.emitln("String groupPropValue = \"\";");
				assembler.emitln("String groupPropLocValue = \"\";");
				assembler.emitln("boolean openedOptTag = false;");
			}
			assembler.emitln("java.util.Iterator resIter = cbpResults.iterator();");
			assembler.emitln("while(resIter.hasNext()) {");
				assembler.increaseIndent().emitln("ClipboardPage cbpRow = ((ClipboardProperty)resIter.next()).getPageValue();");
				assembler.emitln("displayString = cbpRow.getStringIfPresent(\"" + pyCaptionProp + "\");");
				assembler.emitln("valueString = cbpRow.getStringIfPresent(\"" + pyValueProp + "\");");
				//Ignore the rows where either label or value is not found
				assembler.emitln("if (null == displayString || null == valueString) {");
				assembler.increaseIndent().emitln("continue;");
				assembler.decreaseIndent().emitln("}");
				assembler.emitln("valueString = valueString.trim();");
				// A new optgroup opens whenever the group value changes, so groups A, A, B give
				// two groups; only sorted or contiguous rows keep each group in one block.
				if(hasGroupBy){
					assembler.emitln("if(!groupPropValue.equals(cbpRow.getString(\"" + pyGroupProp + "\"))) {");
					assembler.increaseIndent().emitln("groupPropValue = cbpRow.getString(\"" + pyGroupProp + "\");");
					assembler.increaseIndent().emitln("groupPropLocValue = groupPropValue;");
					//Skip localization if table type is field value
					if (bLocalize && !"FieldValue".equals(tableOption)){
						if("reportdefinition".equals(pyDataSource) && "false".equals(tools.getDictionary().shouldSkipLocalization(pyAppliesToClass,pyGroupProp))){
						    assembler.emitln("groupPropLocValue = tools.getLocalizedTextForString(\".pyCaption\",groupPropLocValue,StreamBuilder.FMT_LITERAL);");
						}else if (( ("pageList".equals(pyDataSource))||("datapage".equals(pyDataSource)))&&"false".equals(tools.getDictionary().shouldSkipLocalization(pzGetPageClassForGroup(a_pgCell.getParentProperty(),pySourceName),pyGroupProp))){
                        assembler.emitln("groupPropLocValue = tools.getLocalizedTextForString(\".pyCaption\",groupPropLocValue,StreamBuilder.FMT_LITERAL);");
						}
					}
					assembler.emitln("if(openedOptTag) {");
					assembler.increaseIndent().emitASconst("</optgroup>");
					assembler.decreaseIndent().emitln("}");
					assembler.emitASconst("<optgroup label='");
					assembler.emitAS("groupPropLocValue");
					assembler.emitASconst("'>");
					assembler.emitln("openedOptTag = true;");
					assembler.decreaseIndent().emitln("}");
				}
				//Localize only if table option is not field value
				if(bLocalize && !"FieldValue".equals(tableOption)) {
					if( ("reportdefinition".equals(pyDataSource))&& "false".equals(tools.getDictionary().shouldSkipLocalization(pyAppliesToClass,pyCaptionProp))){
						assembler.emitln("displayString = tools.getLocalizedTextForString(\".pyCaption\",displayString ,StreamBuilder.FMT_LITERAL);");
					}else if ( (("pageList".equals(pyDataSource))||("datapage".equals(pyDataSource)))&&"false".equals(tools.getDictionary().shouldSkipLocalization(pzGetPageClassForCaption(a_pgCell.getParentProperty(),pySourceName),pyCaptionProp))){
						assembler.emitln("displayString = tools.getLocalizedTextForString(\".pyCaption\",displayString ,StreamBuilder.FMT_LITERAL);");
					}
					if ("associated".equals(pyDataSource) && "false".equals(tools.getDictionary().shouldSkipLocalization(pyAppliesToClass,pyCaptionProp))) {
						assembler.emitln("displayString = tools.getLocalizedTextForString(\".pyCaption\",displayString ,StreamBuilder.FMT_LITERAL);");
					}
				}
                // Each trimmed value is registered for the entry handle before its option is
                // written.
                assembler.emitln("pzAuto.getPropertyActionRequest().registerEnumeratedParameter(ddPropEntryHandle, valueString);");
				// An empty caption falls back to the value, so a row with caption "" and value "X"
				// shows X.
				assembler.emitln("if(\"\".equals(displayString))");
				assembler.increaseIndent().emitln("displayString = valueString ;");
				// Every row whose value equals strValue gets selected, so duplicate values mark
				// several options.
				assembler.decreaseIndent().emitln("selected = (valueString.equals(strValue)) ? \"selected \" : \"\"; ");
				assembler.emitASconst("<option ");
				assembler.emitAS("selected");
				assembler.emitASconst(" value=\"");
				// Values are XML-encoded, while captions and titles go through the cross-scripting
				// filter.
				assembler.emitAS("tools.getXMLUtils().encodeString(valueString)");
				assembler.emitASconst("\"");
				// The per-option title is read from each row only when a tooltip property is
				// configured.
				if(!"".equals(pyOptionTooltip)){
					assembler.emitln("String titleString = cbpRow.getString(\"" + pyOptionTooltip + "\");");
					if(bLocalize) {
					    if ("reportdefinition".equals(pyDataSource) && "false".equals(tools.getDictionary().shouldSkipLocalization(pyAppliesToClass,pyOptionTooltip))){
						  assembler.emitln("titleString = tools.getLocalizedTextForString(\".pyTooltip\",titleString ,StreamBuilder.FMT_LITERAL);");
					     }else if ( (("pageList".equals(pyDataSource))||("datapage".equals(pyDataSource)))&&"false".equals(tools.getDictionary().shouldSkipLocalization(pzGetPageClassForTooltip(a_pgCell.getParentProperty(),pySourceName),pyOptionTooltip))){
                        assembler.emitln("titleString = tools.getLocalizedTextForString(\".pyTooltip\",titleString ,StreamBuilder.FMT_LITERAL);");
					     }
					}
					assembler.emitASconst(" title='");
					assembler.emitAS("StringUtils.crossScriptingFilter(titleString)");
					assembler.emitASconst("'");
				}
				assembler.emitASconst(">");
				assembler.emitAS("StringUtils.crossScriptingFilter(displayString)");
				assembler.emitASconst("</option>");
			assembler.decreaseIndent().emitln("}");
			// Closes the last open group after the loop; groups inside the loop are closed when
			// the next one opens.
			if(hasGroupBy){
				assembler.emitln("if(openedOptTag) {");
				assembler.increaseIndent().emitASconst("</optgroup>");
				assembler.decreaseIndent().emitln("}");
			}
		      assembler.decreaseIndent().emitln("}");
		}

		assembler.emitASconst("</select >");
		// OnDemand adds the spinner elements and closes the wrapper div opened before the select.
		if("OnDemand".equals(loadMode)){
			assembler.emitASconst("<div class=\"spin\"></div>");
			assembler.emitASconst("<div class=\"spin-overlay\"></div>");
			assembler.emitASconst("</div>");
		}

		// An empty label defaults to "Select", which is then localized at run time under
		// .pyButtonLabel.
		String confirmationButtonLabel = a_pgRender.getString("pySelectionButtonLabel");
		if("".equals(confirmationButtonLabel)){
			confirmationButtonLabel = "Select";
		}
		//render button
		assembler.emitln("if(isAccessible) {");
		assembler.increaseIndent().emitln("String pyBtnLbl = \".pyButtonLabel\";");
		assembler.emitln("String ctrName = \"" + confirmationButtonLabel + "\";");
		assembler.emitASconst("<input ");
		assembler.emitAS("disabled_ctrl");
		assembler.emitASconst(" name='SB_");
		assembler.emitAS("ddPropEntryHandle");
		assembler.emitASconst("'");
		assembler.emitASconst(" type='button' data-ctl='[\"DropdownButton\"]' value='");
		assembler.emitAS("tools.getLocalizedTextForString(pyBtnLbl, ctrName, StreamBuilder.FMT_LITERAL)");
		assembler.emitASconst("' style='width:auto;' />");
		assembler.emitln(generateButtonInclude("drodownButtonIncludes","pzDropdownButtonIncludes","NoInput","Rule-HTML-Fragment",true,"pzDropdown", pyGenJava)+"();");
		assembler.decreaseIndent().emitln("}");

		/* Remove the page created to hold the results */
		if("reportdefinition".equals(pyDataSource) || ("".equals(pyDataSource)) || ("associated".equals(pyDataSource))){
			assembler.emitln("try { cbpResults.getParentPage().removeFromClipboard(); } catch(Exception e){}");
		}

		// Same test as the opening of the refresh div, so the two always pair.
		if(!pyDisableRefresh && whenConditionStr.length() > 0){
			assembler.emitASconst("</div>");
		}
		//Generate the lazyload include
		if(!"".equals(pyControlLoadMode) && !"auto".equals(pyControlLoadMode)){
			assembler.addCode("\n\t\t").append(generateLazyloadInclude("ddlazyloadIncludes","pzDropdownLazyloadInclude","NoInput","Rule-HTML-Fragment",true,"pzDropdownLazyload", pyGenJava)).append("();");
		}
	}
	// This closing div is emitted only when there is a disable condition and the control runs on
	// the client.
	if(disable_when!= null && bRunOnClient) {
		assembler.emitASconst("</div> ");
	}
	if(a_pgCell.getParentPage().getParentPage().getString("pyLayoutFormatType").toUpperCase().equals("SIMPLELAYOUT")){
		assembler.emitln("pega_uiengine_pzcontrol.pzAddMessages(tools,\"SIMPLELAYOUT\");");
	}
	// endNonTemplateComponent runs whenever template rendering is on, even when beginNonTemplate
	// returned false.
	assembler.addCode("}");//closes the beginNonTemplate block
	assembler.addCode("if(bOptimizedMarkup){");
	assembler.addCode("pzAuto.getUIComponentRuntime().getRuntimeContextTree().endNonTemplateComponent();");
	assembler.addCode("}");
  }// PZGENERATEDROPDOWN

      // autogenerated
  private static final String[] pzMetadataString = new String[]{ //:++:
    /* 000 */ "pzGenerateDropdown",
    /* 001 */ "RULE-UTILITY-FUNCTION PZCONTROL PZGENERATEDROPDOWN #20200424T083543.038 GMT",
    /* 002 */ "08-05-01",
    /* 003 */ "20200623T115510.650 GMT",
    /* 004 */ "Pega-UIEngine",
    /* 005 */ "Final"
  }; //:--:
  /**
   * Returns the shared static array itself, so callers see and can change the same entries.
   */
  public final String[] pzGetMetaData(){
    return pzMetadataString;
  }
  /**
   * Builds a two-element array from the entries at indexes 4 and 2.
   */
  public static String[] getRuleSetForUnqualifiedVersion(){
    return new String[]{pzMetadataString[4],pzMetadataString[2]};
  }

    /**
     * Lazily binds cell 0 to pzGenerateAutomationID; if two threads link at once, the first stored
     * entry wins and both use it.
     */
    final private static String generateAutomationId( ClipboardPage p1, String p2)
    {
        Linkage link = Linkage.cells.get(0);
        if (link == null)
        {
            try
            {
                // A linkage failure, including one stored for the link handle itself, is kept in
                // cell 0 and rethrown on every later call without linking again.
                link = Linkage.keep(0, Linkage.site(linkHandle(), MethodHandles.lookup(), "pzGenerateAutomationID", automationIdType(), "pega_uiengine_harness", "pzGenerateAutomationID--(ClipboardPage,String)"), null);
            }
            catch (final LinkageError exception)
            {
                link = Linkage.keep(0, null, exception);
            }
        }
        try
        {
            // invokeExact needs the exact (ClipboardPage,String)String type, which site checked
            // when the call site was created.
            return (String) ((CallSite) link.get()).getTarget().invokeExact(p1, p2);
        }
        catch (final Throwable throwable)
        {
            // pass rethrows the original throwable unchanged, checked or not; the throw keyword
            // only tells the compiler this path ends.
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 1 holds the shared bootstrap handle that every wrapper passes to site.
     */
    private static MethodHandle linkHandle()
    {
        Linkage link = Linkage.cells.get(1);
        if (link == null)
        {
            try
            {
                // findStatic needs linkFunction to have exactly the type from linkFunctionType,
                // otherwise a NoSuchMethodException is raised and mapped by failure.
                link = Linkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
            }
            catch (final ReflectiveOperationException exception)
            {
                // Reflection errors are turned into LinkageErrors so they can be stored and
                // rethrown like other linking failures.
                link = Linkage.keep(1, null, Linkage.failure(exception));
            }
            catch (final LinkageError exception)
            {
                link = Linkage.keep(1, null, exception);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType linkFunctionType()
    {
        // The bootstrap signature takes a lookup, the function name, its method type and an array
        // of extra arguments, and returns a CallSite.
        return MethodType.methodType(CallSite.class,  (new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class }));
    }
    private static MethodType automationIdType()
    {
        return MethodType.methodType(String.class, ClipboardPage.class, String.class);
    }

	/**
	 * Binds cell 2 the same way as the other wrappers; the CallSite must have exactly three
	 * ClipboardPage inputs and a String result.
	 */
	final private static String generateDisableWhen( ClipboardPage p1, ClipboardPage p2, ClipboardPage p3)
    {
        Linkage link = Linkage.cells.get(2);
        if (link == null)
        {
            try
            {
                link = Linkage.keep(2, Linkage.site(linkHandle(), MethodHandles.lookup(), "pzGenerateDisableWhen", disableWhenType(), "pega_uiengine_harness", "pzGenerateDisableWhen--(Clipboarde4ffa87b2157096fbc9d64afec97148"), null);
            }
            catch (final LinkageError exception)
            {
                link = Linkage.keep(2, null, exception);
            }
        }
        try
        {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(p1, p2, p3);
        }
        catch (final Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

	private static MethodType disableWhenType()
    {
        return MethodType.methodType(String.class, ClipboardPage.class, ClipboardPage.class, ClipboardPage.class);
    }

	/**
	 * Cell 3 binds the existence check; the result is a page, and the caller ignores it.
	 */
	final private static ClipboardPage validateRuleExistence( HashStringMap p1, ClipboardProperty p2, String p3, ClipboardPage p4)
    {
        Linkage link = Linkage.cells.get(3);
        if (link == null)
        {
            try
            {
                link = Linkage.keep(3, Linkage.site(linkHandle(), MethodHandles.lookup(), "validateRuleExistence2", ruleExistenceType(), "pega_rules_utilities", "validateRuleExistence2--(HashStr0580cf9d5ec9fa63fa773fd0278e6ec7"), null);
            }
            catch (final LinkageError exception)
            {
                link = Linkage.keep(3, null, exception);
            }
        }
        try
        {
            return (ClipboardPage) ((CallSite) link.get()).getTarget().invokeExact(p1, p2, p3, p4);
        }
        catch (final Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }
    private static MethodType ruleExistenceType()
    {
        return MethodType.methodType(ClipboardPage.class, HashStringMap.class, ClipboardProperty.class, String.class, ClipboardPage.class);
    }

	/**
	 * Cell 4 binds the warning function, which returns nothing, so the invocation below returns no
	 * value.
	 */
	final private static void addWarning( String p1, String p2, String p3, String p4, int p5, ClipboardPage p6, String p7)
    {
        Linkage link = Linkage.cells.get(4);
        if (link == null)
        {
            try
            {
                link = Linkage.keep(4, Linkage.site(linkHandle(), MethodHandles.lookup(), "addWarning", warningType(), "pega_wb_default", "addWarning--(String,String,Strin17efa3ad67777a89f05e533178c74628"), null);
            }
            catch (final LinkageError exception)
            {
                link = Linkage.keep(4, null, exception);
            }
        }
        // The int argument must stay a primitive int to match warningType exactly under
        // invokeExact.
        try
        {
            ((CallSite) link.get()).getTarget().invokeExact(p1, p2, p3, p4, p5, p6, p7);
        }
        catch (final Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }
    private static MethodType warningType()
    {
        return MethodType.methodType(void.class, String.class, String.class, String.class, String.class, int.class, ClipboardPage.class, String.class);
    }

	/**
	 * Cell 5 binds the include generator; the button and lazy-load wrappers bind the same function
	 * in their own cells 19 and 20.
	 */
	final private static String generateInclude( String p1, String p2, String p3, String p4, boolean p5, String p6, ClipboardPage p7)
    {
        Linkage link = Linkage.cells.get(5);
        if (link == null)
        {
            try
            {
                link = Linkage.keep(5, Linkage.site(linkHandle(), MethodHandles.lookup(), "pzGenerateInclude", includeType(), "pega_uiengine_harness", "pzGenerateInclude--(String,Strin0517474a01c0b416798aef65abe6a296"), null);
            }
            catch (final LinkageError exception)
            {
                link = Linkage.keep(5, null, exception);
            }
        }
        try
        {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(p1, p2, p3, p4, p5, p6, p7);
        }
        catch (final Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }
    private static MethodType includeType()
    {
        return MethodType.methodType(String.class, String.class, String.class, String.class, String.class, boolean.class, String.class, ClipboardPage.class);
    }

	/**
	 * Cells 6, 7, 9, 10, 11, 13 and 14 each bind the same isLiteral function separately, so each
	 * one links on its own first use.
	 */
	final private static boolean isLiteralForDesignCheck( String p1)
    {
        Linkage link = Linkage.cells.get(6);
        if (link == null)
        {
            try
            {
                link = Linkage.keep(6, Linkage.site(linkHandle(), MethodHandles.lookup(), "isLiteral", literalType(), "pega_rules_string", "isLiteral--(String)"), null);
            }
            catch (final LinkageError exception)
            {
                link = Linkage.keep(6, null, exception);
            }
        }
        try
        {
            // The cast to primitive boolean must match literalType's return type for invokeExact
            // to accept the call.
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(p1);
        }
        catch (final Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }
    private static MethodType literalType()
    {
        return MethodType.methodType(boolean.class, String.class);
    }

	final private static boolean isLiteralForTooltip( String p1)
    {
        Linkage link = Linkage.cells.get(7);
        if (link == null)
        {
            try
            {
                link = Linkage.keep(7, Linkage.site(linkHandle(), MethodHandles.lookup(), "isLiteral", literalType(), "pega_rules_string", "isLiteral--(String)"), null);
            }
            catch (final LinkageError exception)
            {
                link = Linkage.keep(7, null, exception);
            }
        }
        try
        {
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(p1);
        }
        catch (final Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

	/**
	 * Cells 8 and 12 bind the same skip-localization function for the tooltip and the no-selection
	 * text.
	 */
	final private static boolean enabledSkipLocalization( ClipboardProperty p1, String p2)
    {
        Linkage link = Linkage.cells.get(8);
        if (link == null)
        {
            try
            {
                link = Linkage.keep(8, Linkage.site(linkHandle(), MethodHandles.lookup(), "pzEnabledSkipLocalization", skipLocalizationType(), "pega_uiengine_pzcontrol", "pzEnabledSkipLocalization--(ClipboardProperty,String)"), null);
            }
            catch (final LinkageError exception)
            {
                link = Linkage.keep(8, null, exception);
            }
        }
        try
        {
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(p1, p2);
        }
        catch (final Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }
    private static MethodType skipLocalizationType()
    {
        return MethodType.methodType(boolean.class, ClipboardProperty.class, String.class);
    }

	final private static boolean isLiteralForTooltipDesign( String p1)
    {
        Linkage link = Linkage.cells.get(9);
        if (link == null)
        {
            try
            {
                link = Linkage.keep(9, Linkage.site(linkHandle(), MethodHandles.lookup(), "isLiteral", literalType(), "pega_rules_string", "isLiteral--(String)"), null);
            }
            catch (final LinkageError exception)
            {
                link = Linkage.keep(9, null, exception);
            }
        }
        try
        {
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(p1);
        }
        catch (final Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

	/**
	 * Used only when localization is off, to choose between a property read and a literal.
	 */
	final private static boolean isLiteralForTooltipNonLocal( String p1)
    {
        Linkage link = Linkage.cells.get(10);
        if (link == null)
        {
            try
            {
                link = Linkage.keep(10, Linkage.site(linkHandle(), MethodHandles.lookup(), "isLiteral", literalType(), "pega_rules_string", "isLiteral--(String)"), null);
            }
            catch (final LinkageError exception)
            {
                link = Linkage.keep(10, null, exception);
            }
        }
        try
        {
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(p1);
        }
        catch (final Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

	final private static boolean isLiteralForNoSelection( String p1)
    {
        Linkage link = Linkage.cells.get(11);
        if (link == null)
        {
            try
            {
                link = Linkage.keep(11, Linkage.site(linkHandle(), MethodHandles.lookup(), "isLiteral", literalType(), "pega_rules_string", "isLiteral--(String)"), null);
            }
            catch (final LinkageError exception)
            {
                link = Linkage.keep(11, null, exception);
            }
        }
        try
        {
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(p1);
        }
        catch (final Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

	final private static boolean enabledSkipLocalizationNoSelection( ClipboardProperty p1, String p2)
    {
        Linkage link = Linkage.cells.get(12);
        if (link == null)
        {
            try
            {
                link = Linkage.keep(12, Linkage.site(linkHandle(), MethodHandles.lookup(), "pzEnabledSkipLocalization", skipLocalizationType(), "pega_uiengine_pzcontrol", "pzEnabledSkipLocalization--(ClipboardProperty,String)"), null);
            }
            catch (final LinkageError exception)
            {
                link = Linkage.keep(12, null, exception);
            }
        }
        try
        {
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(p1, p2);
        }
        catch (final Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

	/**
	 * Used only in design mode, to decide whether the no-selection literal is validated as a field
	 * value.
	 */
	final private static boolean isLiteralForNoSelectionDesign( String p1)
    {
        Linkage link = Linkage.cells.get(13);
        if (link == null)
        {
            try
            {
                link = Linkage.keep(13, Linkage.site(linkHandle(), MethodHandles.lookup(), "isLiteral", literalType(), "pega_rules_string", "isLiteral--(String)"), null);
            }
            catch (final LinkageError exception)
            {
                link = Linkage.keep(13, null, exception);
            }
        }
        try
        {
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(p1);
        }
        catch (final Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

	final private static boolean isLiteralForNoSelectionNonLocal( String p1)
    {
        Linkage link = Linkage.cells.get(14);
        if (link == null)
        {
            try
            {
                link = Linkage.keep(14, Linkage.site(linkHandle(), MethodHandles.lookup(), "isLiteral", literalType(), "pega_rules_string", "isLiteral--(String)"), null);
            }
            catch (final LinkageError exception)
            {
                link = Linkage.keep(14, null, exception);
            }
        }
        try
        {
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(p1);
        }
        catch (final Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

	/**
	 * Cell 15 binds the control-action generator, which writes straight into the assembler and
	 * returns nothing.
	 */
	final private static void generateControlAction( ClipboardPage p1, ClipboardPage p2, boolean p3, ClipboardPage p4)
    {
        Linkage link = Linkage.cells.get(15);
        if (link == null)
        {
            try
            {
                link = Linkage.keep(15, Linkage.site(linkHandle(), MethodHandles.lookup(), "pzGenerateControlAction", controlActionType(), "pega_uiengine_pzcontrol", "pzGenerateControlAction--(Clipbob48b86f24d2b45dd052f71a16fdc5d4f"), null);
            }
            catch (final LinkageError exception)
            {
                link = Linkage.keep(15, null, exception);
            }
        }
        try
        {
            ((CallSite) link.get()).getTarget().invokeExact(p1, p2, p3, p4);
        }
        catch (final Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }
    private static MethodType controlActionType()
    {
        return MethodType.methodType(void.class, ClipboardPage.class, ClipboardPage.class, boolean.class, ClipboardPage.class);
    }

	/**
	 * Cells 16, 17 and 18 bind the same page-class lookup, used to check localization of the
	 * group, caption and tooltip paths.
	 */
	final private static String pzGetPageClassForGroup( ClipboardProperty p1, String p2)
    {
        Linkage link = Linkage.cells.get(16);
        if (link == null)
        {
            try
            {
                link = Linkage.keep(16, Linkage.site(linkHandle(), MethodHandles.lookup(), "pzGetPageClass", pageClassType(), "pega_uiengine_pzcontrol", "pzGetPageClass--(ClipboardProperty,String)"), null);
            }
            catch (final LinkageError exception)
            {
                link = Linkage.keep(16, null, exception);
            }
        }
        try
        {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(p1, p2);
        }
        catch (final Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }
    private static MethodType pageClassType()
    {
        return MethodType.methodType(String.class, ClipboardProperty.class, String.class);
    }

	final private static String pzGetPageClassForCaption( ClipboardProperty p1, String p2)
    {
        Linkage link = Linkage.cells.get(17);
        if (link == null)
        {
            try
            {
                link = Linkage.keep(17, Linkage.site(linkHandle(), MethodHandles.lookup(), "pzGetPageClass", pageClassType(), "pega_uiengine_pzcontrol", "pzGetPageClass--(ClipboardProperty,String)"), null);
            }
            catch (final LinkageError exception)
            {
                link = Linkage.keep(17, null, exception);
            }
        }
        try
        {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(p1, p2);
        }
        catch (final Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

	final private static String pzGetPageClassForTooltip( ClipboardProperty p1, String p2)
    {
        Linkage link = Linkage.cells.get(18);
        if (link == null)
        {
            try
            {
                link = Linkage.keep(18, Linkage.site(linkHandle(), MethodHandles.lookup(), "pzGetPageClass", pageClassType(), "pega_uiengine_pzcontrol", "pzGetPageClass--(ClipboardProperty,String)"), null);
            }
            catch (final LinkageError exception)
            {
                link = Linkage.keep(18, null, exception);
            }
        }
        try
        {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(p1, p2);
        }
        catch (final Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

	/**
	 * Used for the accessible dropdown's button include; it differs from the other include
	 * wrappers only in its cell.
	 */
	final private static String generateButtonInclude( String p1, String p2, String p3, String p4, boolean p5, String p6, ClipboardPage p7)
    {
        Linkage link = Linkage.cells.get(19);
        if (link == null)
        {
            try
            {
                link = Linkage.keep(19, Linkage.site(linkHandle(), MethodHandles.lookup(), "pzGenerateInclude", includeType(), "pega_uiengine_harness", "pzGenerateInclude--(String,Strin0517474a01c0b416798aef65abe6a296"), null);
            }
            catch (final LinkageError exception)
            {
                link = Linkage.keep(19, null, exception);
            }
        }
        try
        {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(p1, p2, p3, p4, p5, p6, p7);
        }
        catch (final Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

	/**
	 * Cell 20 is the last slot, which fits the 21-entry cache.
	 */
	final private static String generateLazyloadInclude( String p1, String p2, String p3, String p4, boolean p5, String p6, ClipboardPage p7)
    {
        Linkage link = Linkage.cells.get(20);
        if (link == null)
        {
            try
            {
                link = Linkage.keep(20, Linkage.site(linkHandle(), MethodHandles.lookup(), "pzGenerateInclude", includeType(), "pega_uiengine_harness", "pzGenerateInclude--(String,Strin0517474a01c0b416798aef65abe6a296"), null);
            }
            catch (final LinkageError exception)
            {
                link = Linkage.keep(20, null, exception);
            }
        }
        try
        {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(p1, p2, p3, p4, p5, p6, p7);
        }
        catch (final Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

    // Caches the linked call sites (or the linkage error), one cell per call site
    private static final class Linkage
    {
        /**
         * One slot per wrapper, indexes 0 to 20; a slot stays null until its first link attempt.
         */
        static final private AtomicReferenceArray < Linkage > cells = new AtomicReferenceArray<> (21);
        final private Object value;
        final private LinkageError error;
        /**
         * Exactly one of value and error is meant to be used: get returns the value only when no
         * error was stored.
         */
        private Linkage( final Object value, final LinkageError error)
        {
            this.value = value;
            this.error = error;
        }
        static Linkage keep( final int cell, final Object value, final LinkageError error)
        {
            // compareAndSet keeps the first stored entry, and reading the slot back makes a losing
            // thread use the winner's result.
            cells.compareAndSet(cell, (null), new Linkage(value, error));
            return cells.get(cell);
        }
        Object get()
        {
            // A stored failure is thrown again on each call, so a broken link never retries.
            if (error != null)
            {
                throw error;
            }
            else
            {
                return (value);
            }
        }
        static Object site( final MethodHandle handle, final Object... parameters)
        {
            final Object result;
            try
            {
                // The arguments go in as lookup, name, method type, then the extra strings, so
                // parameters[2] is always the expected MethodType.
                result = handle.invokeWithArguments((Object[]) (parameters));
                final CallSite created;
                if (result instanceof CallSite)
                {
                    created = (CallSite) result;
                }
                else
                {
                    throw new ClassCastException();
                }
                // A call site with a different target type is rejected here rather than failing
                // later in invokeExact.
                if (!created.getTarget().type().equals((parameters[2])))
                {
                    throw new WrongMethodTypeException();
                }
            }
            catch (final Error exception)
            {
                // Errors pass through unchanged; anything else, including the ClassCastException
                // and WrongMethodTypeException raised above, becomes a BootstrapMethodError that
                // the wrappers can store.
                throw exception;
            }
            catch (final Throwable throwable)
            {
                throw new BootstrapMethodError(throwable);
            }
            return result;
        }
        static Object constant( final MethodHandle handle, final Object... parameters)
        {
            final Object result;
            final Object manipulated;
            try
            {
                // The handle must take at least two arguments with a Lookup first, otherwise
                // BootstrapMethodError is thrown before it is invoked.
                if ((handle.type().parameterCount()) < 2 || (handle.type().parameterType(0)) != MethodHandles.Lookup.class)
                {
                    throw new BootstrapMethodError();
                }
                result = (handle.invokeWithArguments((Object[]) parameters));
                // Passing the result through an identity handle for the class in parameters[2]
                // converts it to that type, so a mismatch surfaces as a BootstrapMethodError.
                manipulated = MethodHandles.identity((Class<?>) (parameters[2])).invoke((result));
            }
            catch (final Error exception)
            {
                throw exception;
            }
            catch (final Throwable throwable)
            {
                throw new BootstrapMethodError(throwable);
            }
            return (manipulated);
        }
        static LinkageError failure( final ReflectiveOperationException exception)
        {
            // A LinkageError cause is returned as is; otherwise the default
            // IncompatibleClassChangeError is replaced by the matching access, method or field
            // error.
            if ((exception.getCause()) instanceof LinkageError)
            {
                return ((LinkageError) (exception.getCause()));
            }
            else
            {
                LinkageError created = new IncompatibleClassChangeError((exception.getMessage()));
                if (exception instanceof IllegalAccessException)
                {
                    created = new IllegalAccessError((exception.getMessage()));
                }
                if (exception instanceof NoSuchMethodException)
                {
                    created = new NoSuchMethodError((exception.getMessage()));
                }
                if (exception instanceof NoSuchFieldException)
                {
                    created = new NoSuchFieldError((exception.getMessage()));
                }
                // The new error's cause is the exception's own cause when there is one, else the
                // exception itself.
                if ((exception.getCause()) != null)
                {
                    created.initCause((exception.getCause()));
                }
                else
                {
                    created.initCause(exception);
                }
                return created;
            }
        }
        /**
         * T is inferred as RuntimeException at each call site and the cast is erased, so any
         * Throwable is thrown without wrapping; the method never returns.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass( final Throwable throwable)throws T
        {
            throw (T) throwable;
        }
    }

}// PZGENERATEDROPDOWN - class closure
