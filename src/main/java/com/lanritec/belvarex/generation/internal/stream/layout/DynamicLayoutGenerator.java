/*
 * Emits the Java source for one simple ("dynamic") layout section. The emitted code takes one of
 * two paths at run time: while the templating status is not 'Y' it writes HTML markup, and
 * otherwise it builds component metadata and calls beginComponent and endComponent.
 * generateDynamicLayout drives the work and calls the helper methods in a set order.
 * generateTemplatingStatusMarkup declares the status variables first.
 * generateMetaDataForActionString and generateMessageSubscription declare runtime variables and
 * fill the DLProperties map. generateTemplateMetaCode reads that map. Each cell becomes two
 * generated methods, and the emitted code picks between them by templating status. Because the
 * emitted statements refer to variables emitted earlier (currentTemplatingStatus, cc_dl,
 * pg_dlmeta, expressionId, strMethodName, subscriptionID), reordering the calls breaks the
 * generated source.
 */
package com.lanritec.belvarex.generation.internal.stream.layout;

import com.lanritec.belvarex.generation.internal.stream.AssemblyStreamSupport;
import com.lanritec.belvarex.generation.internal.stream.TemplateGenerationUtils;
import com.lanritec.belvarex.generation.internal.stream.UIActionsStreamBuilder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.IDynamicLayoutCellTemplateMetaDataGeneratorImpl;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/*
 * Generate a simple layout 
 */
public class DynamicLayoutGenerator extends LayoutGeneratorImpl {
	private static final String VERSION = ModuleVersion.register("$Id: DynamicLayoutGenerator.java 207693 2016-08-11 23:17:59Z builduser $");

	/** Logging */
	private static final LogHelper oStreamAssemblyLog = new LogHelper("SectionStreamAssembly");

	/**
	 * The assembler and tools members used throughout are inherited rather than declared here; the
	 * constructor only forwards its arguments.
	 */
	public DynamicLayoutGenerator(AssemblyStreamSupport aAssembler, ClipboardPage pyGenJava){
		super(aAssembler, pyGenJava);
	}

	@Override
	public void generateDynamicLayout(ClipboardPage pg_section, boolean bLocalize, ClipboardPage pyGenJava) {
		oStreamAssemblyLog.debug(this.getClass().getSimpleName() + ": " + pg_section.getReference());
		String refreshWhen;
		// Get pyTable from input page
		ClipboardProperty cp_pyTable = pg_section.getProperty("pyTable");
		ClipboardPage pg_pyTable = cp_pyTable.getPageValue();

		// get pyRows.pyCells from input page
		ClipboardProperty cp_pyRows = pg_pyTable.getProperty("pyRows");
		// Only the cells of row 1 of pyRows are read; any further rows are not rendered by this
		// method.
		ClipboardProperty cp_pyCells = cp_pyRows.getPageValue(1).getProperty("pyCells");

		String strDisplayWhen = pg_section.getString("pyDisplayWhen");
		boolean isClientWhen = pg_section.getBoolean("pyIsClientWhen");

		// From here on, the layout settings are read from the section's parent page rather than
		// from the section itself.
		boolean isLoadDeferred = pg_section.getParentPage().getBoolean("pyLoadDeferred");
		boolean isTabbedHeader = pg_section.getParentPage().getBoolean("pyTabbedHeader");

		String layoutMode = pg_section.getParentPage().getString(".pyLayoutMode");
		String sLayoutType = LayoutGeneratorUtils.pzGetLayoutType(pg_section.getParentPage());
		String customCSS = pg_section.getParentPage().getProperty("pyCustomClass").toString();
		String legacyOptions = pg_section.getParentPage().getString(".pyLegacyOptions");
		refreshWhen = pg_section.getParentPage().getString("pyContainerRefreshWhen");
		String ariaRoleType = pg_section.getParentPage().getString("pyAriaRoleType");
		// Lower-cased so that the tabindex rules further down, which compare against lower-case
		// role names, match whatever case was configured.
		String ariaRole = pg_section.getParentPage().getString("pyAriaRole").toLowerCase();
		String ariaLabel = pg_section.getParentPage().getString("pyAriaLabel");
		ClipboardProperty autoWidth = pg_section.getParentPage().getProperty("pyLayoutAutoWidth");
		ClipboardProperty inlineStyleProp = pg_section.getParentPage().getProperty("pyInlineStyle");
		// Normalises the format into a CSS-friendly token: trimmed, each space turned into an
		// underscore, lower-cased. For example, " Stacked Left " becomes "stacked_left".
		String pyLayoutFormat = pg_pyTable.getString("pyLayoutOtherFormat").trim().replaceAll(" ","_").toLowerCase();
		boolean clearfixReqd=pg_section.getParentPage().getBoolean("pySelfClear");
		boolean bDesignMode = tools.getParamValue("bDesignMode").equals("true");
		String strRefreshWhenActive = pg_section.getParentPage().getString("pyRefreshWhenActive");
		// floating-containers
		ClipboardProperty templateType = pg_section.getParentPage()
				.getProperty("pyTemplateType");
		ClipboardProperty hideLeft = pg_section.getParentPage().getProperty(
				"pyHideLeftColumn");
		ClipboardProperty hideRight = pg_section.getParentPage().getProperty(
				"pyHideRightColumn");
		String strContainerDisplayWhen = pg_section.getParentPage().getString(
				"pyContainerVisibleWhen");
		boolean isContainerClientWhen = pg_section.getParentPage().getBoolean(
				"pyIsClientWhen");

		//Use single quotes instead of double quotes in the refresh condition
		if(refreshWhen!=null&&!"".equals(refreshWhen)){
			refreshWhen=refreshWhen.replaceAll("\"","\'");
		}

		//Setting the templating status markup
		generateTemplatingStatusMarkup();
		String floatClass = "";
		String hideColumns = "";
		String inlineStyle="";

		// Collects the metadata values, keyed by name. generateMetaDataForActionString adds
		// pyActionStringID, the block after the markup branch adds the rest, and
		// generateTemplateMetaCode reads them all.
		HashMap<String, String> DLProperties = new HashMap<String, String>();
		if (autoWidth != null&& autoWidth.toBoolean()) {
			floatClass+=" set-width-auto";
		}

		ClipboardPage cpParentLayoutPg = pg_section.getParentPage();
		boolean isParentLG = false;
		
		if (!"".equals(strDisplayWhen)) {
			// For a server-side condition, the emitted code evaluates visibility unless template
			// rendering is active, and opens an if block. The matching brace is emitted at the end
			// of this method.
			if (!isClientWhen) {
				assembler.emitln("boolean bodyVisibility = pzAuto.getUIComponentRuntime().isTemplateRendering() || pzAuto.handleEvaluateWhen("
						+ assembler.getStreamWhenExpressionCode(null, strDisplayWhen) + ","
						+ "\"" + StringUtils.escapeIntoJavaString(strDisplayWhen) +"\", \"layout\", \"visible\" );");
				assembler.emit("if(bodyVisibility) {");
			}
			else{
				// For a client-side condition, a wrapping div is generated into the buffer. Its
				// scriptlet delimiters are stripped so it can be emitted as plain code, and a
				// closing </div> is emitted at the end instead of a brace.
				StringBuffer clientWhenDivBuf=new StringBuffer();
				TemplateGenerationUtils.invokeRUF("pega_uiengine_harness", "GenerateClientWhenDiv", new Object[] {clientWhenDivBuf,strDisplayWhen,"",Boolean.valueOf(false),Boolean.valueOf(false),refreshWhen,pg_section,pyGenJava});
				assembler.emitln(clientWhenDivBuf.toString().replaceAll("<%", "").replaceAll("%>", ""));
			}
		}
		
		// Deferred retrieval code is emitted only outside tabbed headers, and the emitted guard
		// skips it when building an offline template.
		if (isLoadDeferred && !isTabbedHeader) {
			assembler.emitln("if(!pega_uiengine_offlinesupport.pzIsForOfflineTemplate()){");
			LayoutGeneratorUtils.DeferLoadRetrievalActivity(pg_section.getParentPage(), pyGenJava,assembler);
			assembler.emitln("}");
		}
        // A template type adds its name as a class. A template format adds "<type>_<style>" unless
        // it is one of three standard formats. For example, "Two Column Main - Sidebar" normalises
        // to "two_column_main_-_sidebar", which is excluded, so it adds no extra class.
        if (templateType!=null && !"".equals(templateType.getStringValue())) {
			floatClass += " "+templateType.getStringValue();
			ClipboardProperty templateFormat = pg_section.getParentPage()
					.getProperty("pyTemplateFormat");
			if(templateFormat!=null){
			String styleName = templateFormat.getStringValue().trim()
					.toLowerCase().replace(' ', '_').replace("(", "")
					.replace(")", "");

			// The left and right hide flags are compared as the string "true". Both set gives
			// "both", otherwise a single side is chosen, and with neither set hideColumns stays
			// empty.
			if (hideLeft.getStringValue().equals("true")
					&& hideRight.getStringValue().equals("true")) {
				hideColumns = "data-hidecolumns=both";
			} else if (hideLeft.getStringValue().equals("true")) {
				hideColumns = "data-hidecolumns=left";
			} else if (hideRight.getStringValue().equals("true")) {
				hideColumns = "data-hidecolumns=right";
			}
			if (!"".equals(styleName)
					&& !"two_column_main_-_sidebar".equals(styleName)
					&& !"two_column_sidebar_-_main".equals(styleName)
					&& !"three_column_sidebar_-_main_-_sidebar"
							.equals(styleName)) {
				floatClass += " "+templateType.getStringValue() + "_" + styleName;
			}
			if (!hideColumns.equals("")) {
					// Emits the runtime hideColumn variable. Its value is appended to the class
					// expression further down, so this call must happen before that string is
					// built.
					pzDetermineColumnVisibility(hideColumns, cp_pyCells, templateType.toString(), pyGenJava);
			}
			}
		}
        
        // Climbs up to five parent pages to find the layout that encloses this one. With fewer
        // ancestors the walk ends on null and isParentLG stays false. isParentLG suppresses the
        // pointer class and the action markup for layouts nested in a layout group.
        int k = 5;
        while ((cpParentLayoutPg != null) && (k > 0)) {
            cpParentLayoutPg = cpParentLayoutPg.getParentPage();
            k--;
        }

        if (cpParentLayoutPg != null) {
            ClipboardProperty pyLayoutGroupTemplateType = cpParentLayoutPg.getIfPresent("pyLayoutGroupTemplateType");
            if ((pyLayoutGroupTemplateType != null) && (!"".equals(pyLayoutGroupTemplateType.getStringValue()))) {
                isParentLG = true;
            }
        }
        
		// Flex handling applies to both Flexbox and SimpleDiv modes. flexWrapperRequired starts
		// with the same value but can also be switched on when a dynamic-column layout's first
		// cell holds a Flexbox section.
		boolean flexBoxDL = layoutMode.equalsIgnoreCase("Flexbox") || layoutMode.equalsIgnoreCase("SimpleDiv");
		boolean flexWrapperRequired  = layoutMode.equalsIgnoreCase("Flexbox") || layoutMode.equalsIgnoreCase("SimpleDiv");
		
		boolean isParentLayoutModeFlex = LayoutGeneratorUtils.pzIsParentFlex(pg_section.getParentPage(), tools);
		if(inlineStyleProp!=null){
			inlineStyle=LayoutGeneratorUtils.pzCSSAddpx(inlineStyleProp.getStringValue());
		}
		// Single quotes become double quotes because the style is written inside a single-quoted
		// style='...' attribute; the trim keeps an all-blank style from being emitted.
		inlineStyle=inlineStyle.replaceAll("'", "\"");
		inlineStyle=inlineStyle.trim(); 

		//First get actions/behaviours defined for simple layout
		ClipboardPage pg_pyLayoutProps = pg_section.getPage("pySimpleLayoutProps");
		boolean isSmartInfo=false;
		boolean isShowMenu=false;
		// Scans the layout's behaviors. A showMenu action emits the menu script generation and a
		// showSmartInfo action emits a call to the smart-info include, both only for the markup
		// path. Any event other than onLoad adds the pointer class. The contains check adds "
		// pointer " at most once; in SimpleDiv mode "has-action" follows it, giving " pointer
		// has-action".
		if (pg_pyLayoutProps != null) {
			ClipboardPage pg_pyEditBehaviorsForLayout = pg_pyLayoutProps.getPage("pyEditBehaviors");
			if (pg_pyEditBehaviorsForLayout != null) {
				ClipboardProperty pyLayoutBehaviorsToItr = pg_pyEditBehaviorsForLayout.getProperty("pyBehaviors");
				Iterator BehaviorPropIter = pyLayoutBehaviorsToItr.iterator();
				while (BehaviorPropIter.hasNext()) {
					ClipboardProperty behaviorProp = (ClipboardProperty) BehaviorPropIter.next();
					if (behaviorProp.getPageValue().getString("pyAction").equalsIgnoreCase("showMenu")) {
						assembler.emitln("if(currentTemplatingStatus != 'Y'){");
						TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzGenerateMenuScripts", 
						new Object[] {assembler});
						assembler.emitln("}");
						isShowMenu=true;
					}
					if (behaviorProp.getPageValue().getString("pyAction").equalsIgnoreCase("showSmartInfo")) {
						String includeMethodName = (String) TemplateGenerationUtils.invokeRUF(
						"pega_uiengine_harness",
						"pzGenerateInclude",
						new Object[] { "siIncludes", "smartinfopopupinclude", "NoInput", "Rule-HTML-Fragment", Boolean.valueOf(true), null, pyGenJava });
						assembler.emitln("if(currentTemplatingStatus != 'Y'){");
						assembler.addCode("\n\t\t").append(includeMethodName).append("();");
						assembler.emitln("}");
						isSmartInfo = true;
					}
					if (!isParentLG) {
						if ((behaviorProp.getPageValue().getString("pyEvent") != null)
								&& (!behaviorProp.getPageValue().getString("pyEvent").equalsIgnoreCase("onLoad"))) {
							if(!floatClass.contains("pointer")) {											
									floatClass += " pointer ";
									if(layoutMode.equalsIgnoreCase("SimpleDiv")) 
										floatClass += "has-action";
							}
						}				
					}
				}
				// The bSimpleLayoutActions parameter is true only while the action string is
				// generated and is reset to false afterwards, so later generators do not see it.
				tools.putParamValue("bSimpleLayoutActions",true);
				generateMetaDataForActionString(pg_pyEditBehaviorsForLayout, bLocalize, pyGenJava,DLProperties);
				tools.putParamValue("bSimpleLayoutActions",false);
			}
		}
		
		if (!ariaLabel.equals("")) {	
			// Backslashes are doubled so that the label keeps its meaning once it is pasted into
			// an emitted Java string literal.
			ariaLabel =ariaLabel.replaceAll("\\\\", "\\\\\\\\");
			// With localization on in design mode, a literal label is checked as a .pyCaption
			// field value.
			if (bLocalize && bDesignMode && LayoutGeneratorUtils.isLiteral(ariaLabel)) {
				TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzValidateFieldValue",
						new Object[] {".pyCaption",ariaLabel,pg_section.getParentPage(),tools});
			}
		}
		// Check whether the section of the first cell has pyLayoutAutoWidth
		// set to true; if so, use the "auto-width-column" class
		Iterator icells = cp_pyCells.iterator();
		String autoWidthColumn = "";
		if (icells.hasNext()) {
			ClipboardProperty cp_Cell = (ClipboardProperty) icells.next();
			ClipboardPage pg_Cell = cp_Cell.getPageValue();
			ClipboardProperty cp_Section = pg_Cell.getProperty("pySections")
					.getPropertyValue(1);

			if(sLayoutType.equalsIgnoreCase("DYNAMICCOLUMN")){
				String cp_layoutMode = cp_Section.getPageValue()
						.getString("pyLayoutMode");

				if(cp_layoutMode.equalsIgnoreCase("Flexbox")){
					flexWrapperRequired=true;
				}
			}

			autoWidthColumn = cp_Section.getPageValue().getString(
					"pyLayoutAutoWidth");

		}

		// "true" becomes the auto-width-column class and "false" becomes empty. Any other value,
		// including an empty one, is left as it is.
		if ("true".equals(autoWidthColumn)) {
			autoWidthColumn = "auto-width-column";
		} else if ("false".equals(autoWidthColumn)) {
			autoWidthColumn = "";
		}
		// Both lists begin with a double quote because they are emitted as raw Java string
		// expressions. For example, with flex mode, floatClass " set-width-auto", no format, no
		// auto-width and custom class "myclass", the final list is "\"flex  content
		// set-width-auto layout-content-default myclass\"".
		String DLClasslist = "\"";
		String DLPartialClasses =  "\"";
		String DLFormat="";
		if(flexBoxDL){
			DLClasslist+="flex ";
		}
		if ("".equals(autoWidthColumn)) {
				DLClasslist +=" content "+floatClass;
				DLPartialClasses += floatClass;
		} else {
			DLClasslist +=" content "+floatClass+ " " + autoWidthColumn ;
			DLPartialClasses +=floatClass+ " " + autoWidthColumn;
		}

		if(sLayoutType.equalsIgnoreCase("DYNAMICCOLUMN") && flexBoxDL){
			DLClasslist +="";
		}else{
			// A format such as "stacked" adds " layout-content-stacked content-stacked" and sets
			// DLFormat to "\"stacked\"". With no format, "layout-content-default" and
			// "\"default\"" are used. Flex dynamic-column layouts skip this, so DLFormat stays
			// empty.
			DLClasslist+=" layout-content-" + (!"".equals(pyLayoutFormat)?pyLayoutFormat:"default")+ (!"".equals(pyLayoutFormat)?" content-" + pyLayoutFormat:"");
			DLFormat+="\""+(!"".equals(pyLayoutFormat)?pyLayoutFormat:"default")+"\"";

		}
		DLClasslist+=" "+customCSS;
		// The SimpleDiv float classes go only into the partial list that feeds the template
		// metadata, not into the markup class list.
		if("SimpleDiv".equals(layoutMode)) {
		    DLPartialClasses += generateFloatClass(pg_section);
		}
			
		boolean isLegacyLayout = "Inline-block".equalsIgnoreCase(legacyOptions) && "Inline-block".equalsIgnoreCase(layoutMode);
		
		// clearfix applies only to legacy Inline-block layouts whose parent is not flex, and only
		// when pySelfClear is set. Both branches then add it to both class lists.
		if(isLegacyLayout && !isParentLayoutModeFlex )
		{
			if(!flexBoxDL) { 
				// clearfixReqd is true when '.pySelfClear = true'
				if(clearfixReqd){
					DLClasslist+=" clearfix";
					DLPartialClasses += " clearfix";
				}
			}
			else if(clearfixReqd && !isParentLayoutModeFlex) {
				DLClasslist+=" clearfix";
				DLPartialClasses += " clearfix";
			}
		}
		DLClasslist+= "\"";
		DLPartialClasses+="\"";
		// The runtime hideColumn variable is concatenated outside the closing quote. For example,
		// "\"... myclass\"" becomes "\"... myclass\" + hideColumn", which remains a valid Java
		// expression.
		if (!hideColumns.equals("")) {
			DLClasslist += " + hideColumn";
			DLPartialClasses += " + hideColumn";
		}
		String sInspectorLayoutData = (String) TemplateGenerationUtils.invokeRUF("pega_uiengine_harness",
				"pzGenerateUIInspectorMetaData", new Object[] {pg_section.getParentPage(),""});
		sInspectorLayoutData = escapeQuote(sInspectorLayoutData);
		// Declared unconditionally so that later emitted code can always refer to them: the
		// refresh attributes in the div, and the method-name metadata in generateTemplateMetaCode.
		assembler.emitln("String refreshAttributes = \"\";");
		assembler.emitln("String strMethodName = \"\";");
		String strRWPreActivity="";
		String strDTransform="";
		boolean isRefreshRunAct = pg_section.getParentPage().getBoolean("pyRefreshRunActivity");
		if("true".equals(strRefreshWhenActive)) { 
			assembler.emitln("strMethodName = tools.getParamValueCSF(\"LAYOUT_METHOD_NAME\");");
		}
		// The emitted code builds refreshAttributes. It holds data-refresh and data-methodName
		// (from LAYOUT_METHOD_NAME, falling back to the pyLayoutMethodName parameter), RWP (the
		// properties the condition reads) and RW (the escaped condition). An RWA pre-activity and
		// a PDT data transform are added when configured.
		if(!refreshWhen.equals("")){
			assembler.emitln("strMethodName = tools.getParamValue(\"LAYOUT_METHOD_NAME\");");
			assembler.emitln("if(\"\".equals(strMethodName)) {");
			assembler.emitln("strMethodName = tools.getParamCSF(\"pyLayoutMethodName\");");
			assembler.emitln("}");
			assembler.emitln("refreshAttributes += \"data-refresh=true data-methodName=\\\"\";");
			assembler.emitln("refreshAttributes += strMethodName;");
			assembler.emitln("refreshAttributes +=\"\\\"\"; ");
			String strRWP=(String)TemplateGenerationUtils.invokeRUF("pega_uiengine_harness","GetClientWhenProperties",new Object[]{refreshWhen});
			assembler.emitln("refreshAttributes += \" RWP=\\\""+strRWP+"\\\" RW=\\\""+ StringUtils.escapeIntoJavaString(refreshWhen)+"\\\" \";");
			StringBuffer tempBuffer=new StringBuffer();
			if(isRefreshRunAct){
				strRWPreActivity=(String)TemplateGenerationUtils.invokeRUF("pega_uiengine_harness","pzGetRefreshWhenPreActivity",new Object[]{pg_section.getParentPage(),null,tempBuffer,pyGenJava});
			}
			// The buffer is emitted even when no pre-activity was requested; in that case it is
			// empty. It is cleared afterwards so the data-transform call can reuse it.
			assembler.emitln(tempBuffer.toString().replace("<%", "").replace("%>", ""));
			if(isRefreshRunAct){
				assembler.emitln("refreshAttributes += \" RWA=\\\"\"+strRWPreActivity+\"\\\" \";");
			}
			tempBuffer.delete(0, tempBuffer.length());
			strDTransform = (String) TemplateGenerationUtils.invokeRUF("pega_uiengine_harness",
					"pzGetPreDataTransform", new Object[] {pg_section.getParentPage(),tempBuffer,pyGenJava});
			// The data transform is emitted only when one of the two transform flags is set and a
			// name came back. Otherwise strDTransform is reset to empty, so the expression block
			// further down adds no transform.
			if((pg_section.getParentPage().getBoolean("pyPreProcRunDataTrans")||pg_section.getParentPage().getBoolean("pyRefreshRunDataTrans"))&&!strDTransform.equals("")){
				assembler.emitln(tempBuffer.toString().replace("<%", "").replace("%>", ""));
				assembler.emitln("refreshAttributes += \" PDT=\\\"\"+strDTransform+\"\\\" \";");
			}else{strDTransform="";}
			// Every property referenced by the refresh condition is registered with the change
			// tracker for the current AJAX track id. Names beginning with "$@+-" are tracked for
			// additions and removals; all others are tracked for value changes with -1. The
			// emitted try block discards any exception.
			Set propSetRW = new HashSet();
			propSetRW.addAll((Set)TemplateGenerationUtils.invokeRUF("pega_uiengine_harness","pzGetPropsForTracking",new Object[]{Boolean.valueOf(true),refreshWhen}));
			if(!propSetRW.isEmpty()){		
			assembler.emitln("try{").increaseIndent();
			assembler.emitln("if(tools.getParamValue(\"AJAXTrackID\") != null && !tools.getParamValue(\"AJAXTrackID\").equals(\"\")){").increaseIndent();
			assembler.emitln("com.lanritec.belvarex.priv.runtime.IStreamChangeTracker changeTracker = pzAuto.getChangeTracker(tools.getParamValue(\"AJAXTrackID\"));");		
			Iterator RWiterator = propSetRW.iterator();
			while(RWiterator.hasNext()) {
				String strPropRW = (String)RWiterator.next();
				if (strPropRW.startsWith("$@+-")) { 
					assembler.emitln("changeTracker.trackAddRemoveTo(pega_uiengine_harness.pzGetPropertyNameForTracking(\"" + strPropRW + "\"));");				  
				}else {
					assembler.emitln("changeTracker.trackValueChanges(pega_uiengine_harness.pzGetPropertyNameForTracking(\"" + strPropRW + "\"), -1);");
				}		
			}
			assembler.decreaseIndent().emitln("}");
			assembler.decreaseIndent().emitln("}catch(Exception e){}");
			}
		}
		assembler.emitln("IUIComponent cc_dl = null;");
		
		// These runtime variables are used by the wrapper div opened before the layout markup and
		// closed after it.
		if(flexWrapperRequired){
			assembler.emitln("boolean bIsIe = (pzAuto.getBrowserUtils().isIE());");
			assembler.emitln("String bIsWrapperAdded=tools.getParamValue(\"bIsWrapperAdded\");");
			assembler.emitln("String bIsGridLayout=tools.getParamValue(\"bIsGridLayout\");");
		} 
		String pg_dlmeta="pg_dlmeta";
	
        assembler.emitln("cc_dl = pzAuto.getUIComponent();");
        // Creates the metadata instance named pg_dlmeta in the emitted code. The automation id,
        // the subscription identifiers and every value emitted by generateTemplateMetaCode attach
        // to it, and beginComponent receives it.
        assembler.getUIAssembly().emitNewMetadataInstance(pg_dlmeta);
        String automationId = (String) TemplateGenerationUtils.invokeRUF("pega_uiengine_harness",
				"pzGenerateAutomationID", new Object[] {pg_section.getParentPage(), ""});
        assembler.getUIAssembly().emitMetadataIfNotEmpty(UIComponentConstants.PYAUTOMATIONID.getNormalizedName(), automationId, pg_dlmeta, "DynamicLayout");
        // Must come before the div markup, because the subscription attribute written there tests
        // the subscriptionID variable that this call declares.
        generateMessageSubscription(pg_pyLayoutProps);
		// A custom class that is not a literal is registered as a property with the runtime
		// context tree; the emitted catch ignores any failure.
		if(!StringUtils.isLiteral(customCSS)){
			assembler.emitln("try{");
			assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addProperty(\""+ customCSS+"\");");
			assembler.emitln("}catch(Exception ex){");
			assembler.emitln("}");
		}
		// Opens the markup branch, taken when the status is not 'Y'. The else branch emitted
		// further down is the template branch, and its closing brace follows the template
		// metadata.
		assembler.emitln("if(currentTemplatingStatus != 'Y'){").increaseIndent();
		// Check if parent layout is a Simple Layout
		boolean isParentDL = false;
		// Climbs four parent pages and marks the layout as nested in another simple layout when
		// that ancestor's pyBodyType is SIMPLELAYOUT. This value only reaches the metadata.
		if (flexBoxDL) {
			ClipboardPage cpParentLayoutPage = pg_section.getParentPage();
			int i = 4;
			while ((cpParentLayoutPage != null) && (i > 0)) {
				cpParentLayoutPage = cpParentLayoutPage.getParentPage();
				i--;
			}
			if (cpParentLayoutPage != null) {
			    ClipboardProperty pyBodyType = cpParentLayoutPage.getIfPresent("pyBodyType");
				if ((pyBodyType != null) && ("SIMPLELAYOUT".equals(pyBodyType.getStringValue()))) {
					isParentDL = true;
				}
			}
		}		
		// The wrapper divs are opened only once per nesting. bIsWrapperAdded stops inner layouts
		// from adding them again, and it is reset when the matching closing divs are emitted.
		if(flexWrapperRequired){
			assembler.emitln("if(bIsIe && \"true\".equals(bIsGridLayout)&&!\"true\".equals(bIsWrapperAdded)){");
			assembler.emitASraw("\"<div class='flex-grid-table-wrapper'><div class='flex-grid-tablecell-wrapper'>\"");	
			assembler.emitln("tools.putParamValue(\"bIsWrapperAdded\", \"true\");");
			assembler.emitln("}");
		}
		String refresh= "";
		assembler.emitASraw("\"<div bSimpleLayout='true' \"");
		if("true".equals(strRefreshWhenActive)) {
			assembler.emitln("strMethodName = tools.getParamValue(\"LAYOUT_METHOD_NAME\");");
			assembler.emitln("if(\"\".equals(strMethodName)) {");
			assembler.emitln("strMethodName = tools.getParamCSF(\"pyLayoutMethodName\");");
			assembler.emitln("}");
			// The text is built for embedding inside an emitted Java string, so strMethodName is
			// concatenated at run time. For example, it yields data-methodName='myMethod'.
			refresh = "data-refresh=true data-methodName=\'\"+strMethodName+\"\' ";
			assembler.emitln("tools.appendString(\""+refresh+"\");");
		}
		String retVal = "";
		// The subscription attribute is written only when push is enabled and
		// generateMessageSubscription produced an id.
		assembler.emitln("if(((PegaAPI)tools).getUIEngine().getPushServiceUtils().isPushEnabled() && subscriptionID!=null){");
		retVal = " data-subscription-id=\'\"+subscriptionID+\"\' ";
		assembler.emitln("tools.appendString(\""+retVal+"\");");
		assembler.emitln("}");
		// Writes the inspector data and the class attribute. The class value is the DLClasslist
		// expression, which may end in "+ hideColumn", followed by the optional data-hidecolumns
		// attribute.
		assembler.emitASraw("\""+sInspectorLayoutData+ " class='\"");
        assembler.emitASraw(DLClasslist);
        assembler.emitASraw("\"' "+hideColumns+" \"");
		if (!"".equals(inlineStyle)){
			assembler.emitASconst(" style='" + inlineStyle + "'");
		}
		String dataSkipTarget="";
		// Roles in this list get no tabindex.
		ArrayList<String> ariaRolesDontNeedTabStop = new ArrayList<String>(Arrays.asList(new String[] {
				"alert", "alertdialog", "marquee", "log", "tooltip", "status" }));
		// Roles in this list get tabindex -1 so they are not tab stops by default.
		ArrayList<String> ariaRolesDontNeedTabStopButCanConfigure = new ArrayList<String>(Arrays.asList(new String[] {
				"table", "progressbar" }));
		// Tabindex rules: a landmark gets -1 plus data-skip-target. Under the document type, role
		// "document" gets 0 and other roles get -1. Under the component type, table and
		// progressbar get -1, the alert-like roles get none, and any other role gets 0. For
		// example, landmark "navigation" yields " tabindex='-1'  data-skip-target ='navigation' ".
		if(!ariaRoleType.equals("") && !ariaRole .equals("")){

			assembler.emitASraw("\"role='"+ariaRole+"'\"");
			if(ariaRoleType.equals("landmark")){

				dataSkipTarget=" tabindex='-1' ";
			}else if(ariaRoleType.equals("document")){
				if(ariaRole.equals("document")){

					dataSkipTarget=" tabindex='0' ";}
				else{
					dataSkipTarget=" tabindex='-1' ";
				}

			}else if(ariaRoleType.equals("component")){
				
				if (ariaRolesDontNeedTabStopButCanConfigure.contains(ariaRole)) {
					dataSkipTarget = " tabindex='-1' ";
				} 					
				else if(!ariaRolesDontNeedTabStop.contains(ariaRole)){
					dataSkipTarget=" tabindex='0' ";
				}
			}
			if(ariaRoleType.equals("landmark")){
				dataSkipTarget+=" data-skip-target ='"+ariaRole+"' ";
			}
			assembler.emitASconst(dataSkipTarget);
		}
		if(!ariaLabel.equals("")){
			ariaLabel =ariaLabel.replaceAll("\\\\", "\\\\\\\\");
			assembler.emitASraw("\" aria-label = '\"+tools.getLocalizedTextForString(\".pyCaption\", StringUtils.escapeCrossScriptingFilter(\""+ariaLabel+"\"))+\"'\" ");
		}
		// Action attributes are emitted into the markup only outside design mode; the brace closes
		// after the action markup.
		assembler.emitln("if(!tools.getParamValue(\"pyPegaDesignMode\").equals(\"true\")){");
		assembler.emitASconst(" ");
		
		//create actions/behaviours defined for simple layout only for the top level container 
		if (!isParentLG) {
			if (pg_pyLayoutProps != null) {
				ClipboardPage pg_pyEditBehaviors = pg_pyLayoutProps.getPage("pyEditBehaviors");
				if (pg_pyEditBehaviors != null) {
					ClipboardProperty pyLayoutBehaviors = pg_pyEditBehaviors.getProperty("pyBehaviors");
					int behaviorLength = pyLayoutBehaviors.size();
					tools.putParamValue("bSimpleLayoutActions",true);
					if (behaviorLength > 0) {
						TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzGenerateControlAction",
								new Object[] { null, pg_pyEditBehaviors, Boolean.valueOf(bLocalize), pyGenJava }, new String[] { "ClipboardPage", "ClipboardPage", "boolean", "ClipboardPage" });
					}
				}
				tools.putParamValue("bSimpleLayoutActions",false);
			}
		}

        assembler.emitln("}");
        assembler.emitASconst(" ");
		// refreshAttributes is filled at run time by the refresh-when code above, and it is empty
		// when no condition is configured.
		assembler.emitASraw("refreshAttributes");
		assembler.emitASconst(">");
		// Starts the template branch: everything up to its closing brace builds metadata instead
		// of markup.
		assembler.emitln("}else {");
	
		//map for Metadata { (Metadata name : java variable), (Metadata delimiter) }
		DLProperties.put("sInspectorLayoutData", sInspectorLayoutData);

		// A plain quoted list is unwrapped, trimmed and re-quoted. For example, "\" pointer
		// set-width-auto\"" becomes "\"pointer  set-width-auto\"". When "+ hideColumn" was
		// appended, the string does not end in a quote, so the expression is stored as it is.
		if(DLPartialClasses.startsWith("\"") && DLPartialClasses.endsWith("\"")){
			DLPartialClasses = DLPartialClasses.substring(1, DLPartialClasses.length()-1).trim();
			DLProperties.put("pyCustomClass", "\""+DLPartialClasses+"\"");
		}else{
			DLProperties.put("pyCustomClass", DLPartialClasses);
		}
		DLProperties.put("pyCustomClassName", customCSS);
		DLProperties.put("pyFormat", DLFormat);
		DLProperties.put("pyInlineStyle", inlineStyle);
		DLProperties.put("pyHideColumns", hideColumns);
		DLProperties.put("pyAriaRoleType", ariaRoleType);
		DLProperties.put("pyAriaRole", ariaRole);
		DLProperties.put("pyAriaLabel", ariaLabel);
		DLProperties.put("pyDataSkipTarget", dataSkipTarget);
		DLProperties.put("pyFlexBoxDL", String.valueOf(flexBoxDL));
		DLProperties.put("pyIsParentDL", isParentDL + "");
		DLProperties.put("pyIsParentLG", isParentLG + "");
		DLProperties.put("pyRefreshWhenActive", strRefreshWhenActive + "");
		DLProperties.put("pySelfClear", clearfixReqd + "");
		if ("DYNAMICCOLUMN".equals(sLayoutType)) {
			DLProperties.put("isColumnLayout", "true");
		} else {
			DLProperties.put("isColumnLayout", "false");
		}
		if("SimpleDiv".equals(layoutMode)) {
			DLProperties.put("pyLayoutMode", layoutMode);
		}
		
		/**
		 * create expression for the Container's and populate expression Id 
		 */
		assembler.emitln("String expressionId = null;");
		assembler.emitln("com.lanritec.belvarex.priv.runtime.ui.IExpression expression = null;");
		// Read again without the quote swap done earlier. It is converted to single quotes and
		// escaped here before being added as a runtime expression.
		String refreshWhenStr = pg_section.getParentPage().getString("pyContainerRefreshWhen");
		if(!"".equals(refreshWhenStr)) {
			// A fresh unique id is inserted unquoted as the emitted expression. The evaluator may
			// return a different id, which then replaces it.
			assembler.emitln("expressionId = " + assembler.getUIAssembly().getStreamUniqueID() + ";");

			String refreshWhenStrExpr = StringUtils.escapeIntoJavaString(refreshWhenStr.replace("\"", "'"));
			assembler.emitln("try{");
			assembler.emitln("expression = pzAuto.getUIComponentRuntime().getExpressionEvaluator().addExpression(\"refreshWhen\",  \""
					+ refreshWhenStrExpr + "\", expressionId);");
			assembler.emitln("expressionId = expression.getId();");
			//Refresh Run Activity
			if(!StringUtils.isBlank(strRWPreActivity)) {
				// A value wrapped as a tools.appendString scriptlet is unwrapped first; this
				// applies to both the pre-activity and the data transform below.
				if(strRWPreActivity.startsWith("<%tools.appendString(") && strRWPreActivity.endsWith(");%>")) {
					strRWPreActivity = strRWPreActivity.replace("<%tools.appendString(\"", "").replace("\");%>", "");
				}
				// The comma-separated parts map onto addActivity arguments. One part gives the
				// name only, two parts give the name and a second argument, and three parts are
				// used only when the third contains '=' after its first character. Any other count
				// adds nothing. For example, "Act,Cls" emits addActivity("refreshWhen", "Act",
				// "Cls", null).
				String[] preActivityList = strRWPreActivity.split(",");
				if(preActivityList.length == 1) {
					assembler.emitln("expression.addActivity(\"refreshWhen\", \"" + preActivityList[0] + "\", null, null);");
				} else if(preActivityList.length == 2) {
					assembler.emitln("expression.addActivity(\"refreshWhen\", \"" + preActivityList[0] + "\", \"" + preActivityList[1] + "\", null);");
				} else if(preActivityList.length == 3 && preActivityList[2].indexOf("=") > 0 ) {
					assembler.emitln("expression.addActivity(\"refreshWhen\", \"" + preActivityList[0] + "\", \"" + preActivityList[1] + "\", \"" + preActivityList[2] + "\");");
				}
			}
	
			//Refresh Run Data Transform
			if(!StringUtils.isBlank(strDTransform)) {
				if(strDTransform.startsWith("<%tools.appendString(") && strDTransform.endsWith(");%>")) {
					strDTransform = strDTransform.replace("<%tools.appendString(\"", "").replace("\");%>", "");
				}
				// One or two comma-separated parts map onto addDataTransform; any other count adds
				// no data transform.
				String[] preDTList = strDTransform.split(",");
				if(preDTList.length == 1) {
					assembler.emitln("expression.addDataTransform(\"refreshWhen\", \"" + preDTList[0] + "\", null);");
				} else if(preDTList.length == 2) {
					assembler.emitln("expression.addDataTransform(\"refreshWhen\", \"" + preDTList[0] + "\", \"" + preDTList[1] + "\");");
				}
			}
			assembler.emitln("}");
			// If the evaluator raises a ClassCastException, the emitted code blanks expressionId,
			// so no expression id metadata is emitted for it.
			assembler.emitln("catch(ClassCastException e){");
			assembler.emitln("expressionId = \"\";");
			assembler.emitln("}");
		}

		// In SimpleDiv mode, a valid client-side container condition is added as a showWhen
		// expression. It reuses the refresh-when expression id when one exists, and otherwise
		// creates a new unique id.
		if ("SimpleDiv".equals(layoutMode) && !"".equals(strContainerDisplayWhen)) {			

			/**
			 * create expression for the container showWhen if client side
			 * property
			 */
			if (assembler.getUIAssembly().isValidClientExpression(strContainerDisplayWhen) && isContainerClientWhen) {
				assembler.emitln("if(StringUtils.isBlank(expressionId)) {").increaseIndent();
				assembler.emitln("expressionId = " + assembler.getUIAssembly().getStreamUniqueID() + ";");
				assembler.decreaseIndent().emitln("}").increaseIndent();
				assembler.emitln("expression = pzAuto.getUIComponentRuntime().getExpressionEvaluator().addExpression(\"showWhen\",  \"" + StringUtils.escapeIntoJavaString(strContainerDisplayWhen) + "\"" + ",expressionId);");
			}
		}
		
		// Runs after the expression code because the metadata it emits reads expressionId and
		// strMethodName. It ends with beginComponent.
		generateTemplateMetaCode(isLoadDeferred, DLProperties);
		
		// These flags were set while scanning the behaviors. Here they register the matching
		// fragments and bundles on the component for the template path.
		if (isSmartInfo) {			
			assembler.emitln("cc_dl.addAdditionalFragment(\"siIncludes\",\"SmartInfoPopupInclude\");");
		}
		if (isShowMenu) {
			assembler.emitln("cc_dl.addAdditionalBundles(\"ControlMenu\",\"pzPega_control_menu_scripts\");");
	        assembler.emitln("cc_dl.addAdditionalFragment(\"MenuBarOld\",\"pzMenuBarInclude\");");
		}
		assembler.emitln("}");
		// The emitted index is threaded through every cell method call and returned again, so the
		// cell methods can advance it.
		assembler.emitln("int index = 1;");
		// Now loop through with our iterator, dropping out each cell
		Iterator itercells = cp_pyCells.iterator();
		int i = 1;
		while (itercells.hasNext()) {
			ClipboardProperty cp_thisCell = (ClipboardProperty) itercells.next();
			ClipboardPage pg_thisCell = cp_thisCell.getPageValue();	
			IGeneratedMethod simpleLayoutCellMethod = assembler.createMethod("simpleLayoutCell", true);
			assembler.emit("\n\npublic int ");
			simpleLayoutCellMethod.insertMethodName(simpleLayoutCellMethod.put(""));
			assembler.emitln("( int index) {").increaseIndent();	
			String strType = pg_thisCell.getString("pyType");
			strType = strType.trim().toLowerCase();
			// A cell with no type is treated as a label.
			if ("".equals(strType)) {
				strType = "label";
			}
			// True for types other than sub_section, layout, label and paragraph, and for fields
			// whose pyAutoHTML is not "true". A field with no format and an empty pyAutoHTML is
			// cleared when pzCheckAutoGenControl sets isAutoGenControl to "true". The previous
			// parameter value is then restored.
			boolean isNotTemplateType = ((!"sub_section".equalsIgnoreCase(strType))
					&& (!"layout".equalsIgnoreCase(strType)) && (!"label".equalsIgnoreCase(strType))
					&& (!"paragraph".equalsIgnoreCase(strType)) && ((!"field".equalsIgnoreCase(strType)
							|| !"true".equals(pg_thisCell.getString("pyAutoHTML")))));
			if (isNotTemplateType && "field".equalsIgnoreCase(strType) && "".equalsIgnoreCase(pg_thisCell.getString("pyFormat")) && "".equals(pg_thisCell.getString("pyAutoHTML"))) {
				String isAutoGenControlPrev = tools.getParamValue("isAutoGenControl");
				TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzCheckAutoGenControl",
						new Object[] {cp_thisCell});
				if(tools.getParamValue("isAutoGenControl").equals("true")) {
					isNotTemplateType = false;
				}
				tools.putParamValue("isAutoGenControl", isAutoGenControlPrev);
			}
			assembler.emitln("IUIComponent uiComp = null;");
			assembler.emitln("String labelName = \"\";");
			IDynamicLayoutCellTemplateMetaDataGeneratorImpl iDLCellTmplt = new DynamicLayoutCellTemplateMetaDataGeneratorImpl(assembler, pyGenJava);
			// flexBoxDL is set to this layout's value while each cell is generated and restored
			// afterwards, so an enclosing layout keeps its own setting.
			String currFlexBoxDL = tools.getParamValue("flexBoxDL");
			tools.putParamValue("flexBoxDL", flexBoxDL);
			iDLCellTmplt.generateCell(pg_thisCell, i, bLocalize);
			tools.putParamValue("flexBoxDL", currFlexBoxDL);
			assembler.emitln("return index;");
			assembler.decreaseIndent().emitln("}");
			String methodName = simpleLayoutCellMethod.close();
			
			IGeneratedMethod simpleLayoutCellTemplateMethod = assembler.createMethod("simpleLayoutTemplateCell", true);
			assembler.emit("\n\npublic int ");
			simpleLayoutCellTemplateMethod.insertMethodName(simpleLayoutCellTemplateMethod.put(""));
			assembler.emitln("( int index) {").increaseIndent();
			assembler.emitln("IUIComponent uiComp = null;");
			assembler.emitln("String labelName = \"\";");
			tools.putParamValue("flexBoxDL", flexBoxDL);
			iDLCellTmplt.generateCellTemplateMetaData(pg_thisCell, i, bLocalize);
			tools.putParamValue("flexBoxDL", currFlexBoxDL);
			assembler.emitln("index++;");
			assembler.emitln("return index;");
			assembler.decreaseIndent().emitln("}");
			String templateMethodName = simpleLayoutCellTemplateMethod.close();
			
			assembler.emitln("if(currentTemplatingStatus != 'Y') {");
			assembler.emit("index="+ methodName + "(index);\n\t");
			assembler.emitln("}else{");
			assembler.emit("index=" + templateMethodName + "(index);\n\t");
			assembler.emitln("}");
			
			// The cell counter wraps around after 60
			i++;
			// For example, the 61st cell is passed 1 again, and the 62nd is passed 2.
			if (i > 60) {
				i = 1;
			}
		}
		// Closes the markup: the div, plus the wrapper divs when they were opened and marked as
		// added. The template branch ends the component instead.
		assembler.emitln("if(currentTemplatingStatus != 'Y'){");
		assembler.emitASconst("</div>");
		if(flexWrapperRequired){	
			assembler.emitln("if(bIsIe && \"true\".equals(bIsGridLayout)&&!\"true\".equals(bIsWrapperAdded)){");
			assembler.emitASraw("\"</div></div>\"");	
			assembler.emitln("tools.putParamValue(\"bIsWrapperAdded\", \"false\");");
			assembler.emitln("}");
		}
		
		assembler.emitln("}else {");
        assembler.emitln("cc_dl.endComponent();");
        assembler.emitln("}");
		// Restores the status saved by generateTemplatingStatusMarkup, so any enclosing layout
		// continues with its own mode.
		assembler.emitln("pzAuto.getUIComponentRuntime().resetTemplatingUIStatus(parentTemplatingStatus);");
		// Closes whichever guard the display-when block opened: a brace for a server condition, or
		// the client-when div.
		if (!"".equals(strDisplayWhen)) {
			if(!isClientWhen)
				assembler.emitln("}");
			else
				assembler.emitASconst("</div>");
		}
	}
	
	/**
	 * Each double quote gains a preceding backslash; for example, a"b becomes a\"b.
	 */
	protected static String doubleEscapeQuote(String input) {
		input = input.replaceAll("\"", "\\\\\"");
		return input;
	}
	
	/**
	 * Always declares subscriptionID as null in the emitted code. It then looks for action sets
	 * whose instruction is pzGetSubscriptionInfo and, for each onLoad event under them, emits
	 * subscription code. In the template branch that code registers a subscription id in the
	 * context tree and in pg_dlmeta metadata; in the markup branch it subscribes. On a null result
	 * or an exception, subscriptionID becomes "NotSubscribed".
	 */
	public void generateMessageSubscription(ClipboardPage pg_pyLayoutProps) {
		assembler.emitln("String subscriptionID = null;");
		if (pg_pyLayoutProps != null) {
			ClipboardProperty pg_pyActionSets = pg_pyLayoutProps.getProperty("pyActionSets");
			if (pg_pyActionSets.size() > 0) {
				Iterator pg_pyActionSetsIter = pg_pyActionSets.iterator();
				while (pg_pyActionSetsIter.hasNext()) {
					ClipboardProperty cpActionSet = (ClipboardProperty) pg_pyActionSetsIter.next();
					ClipboardPage cpActionSetPage = cpActionSet.getPageValue();
					if (cpActionSetPage.getString("pyInstructions") != null
							&& cpActionSetPage.getString("pyInstructions").equals("pzGetSubscriptionInfo")) {
						assembler.emitln("if(((PegaAPI)tools).getUIEngine().getPushServiceUtils().isPushEnabled()){");
						ClipboardProperty pg_pyEvents = cpActionSetPage.getProperty("pyEvents");
						if(pg_pyEvents.size() > 0) {
							Iterator pg_pyEventsIter = pg_pyEvents.iterator();
							while(pg_pyEventsIter.hasNext()) {
								ClipboardProperty cpEvent = (ClipboardProperty) pg_pyEventsIter.next();
								ClipboardPage cpEventPage = cpEvent.getPageValue();
								if (cpEventPage.getString("pyEvent") != null
										&& cpEventPage.getString("pyEvent").equals("onLoad")) {
									ClipboardPage pzSubscriptionPage = cpEvent.getProperty("pySubscriptionInfo").getPageValue();
									String channel = pzSubscriptionPage.getString("pyChannelClass");
									// The unique id is inserted unquoted into the emitted code,
									// where it acts as a Java expression, and it is also stored as
									// raw metadata.
									String refSubscriptionId = assembler.getUIAssembly().getStreamUniqueID();
									assembler.emitln("tools.putParamValue(\"var__channelName\", \""+pzSubscriptionPage.getString("pyChannelName")+"\");");
									// Operator presence channels subscribe to an explicit operator
									// list rather than a condition. Each operator is added twice:
									// once as "id|category" and once as "id|Standard". For
									// example, operator "Ann" with category "Team" gives
									// "ann|Team" and "ann|Standard".
									if(channel.equals("Data-Admin-Operator-ID") && pzSubscriptionPage.getString("pyChannelName").equals("Operator Presence")){
										String category=null;
										category =pzSubscriptionPage.getString("pySubscribeCategory");
										String operatorListSource="";
										operatorListSource = pzSubscriptionPage.getString("pyOperatorListType");
										assembler.emitln("try{");
										assembler.emitln("String channel = \""+channel+"\";");
										if(operatorListSource.equals("list")) {
											ClipboardProperty operatorListProp = pzSubscriptionPage.getProperty("pyOperatorsList");
											assembler.emitln("java.util.List<String> operatorList = new ArrayList<>();");
											if(operatorListProp.size() > 0 ) {	
												Iterator operatorListIter = operatorListProp.iterator();									
												// The size bound and the iterator advance in step,
												// so every list entry is read exactly once.
												for(int i =0;i<operatorListProp.size();i++) {
													ClipboardPage operatorPage = ((ClipboardProperty)operatorListIter.next()).getPageValue();
													String operatorId = operatorPage.getString("pyUserIdentifier").toLowerCase();
													assembler.emitln("operatorList.add(\""+operatorId+"|"+category+"\");");
													assembler.emitln("operatorList.add(\""+operatorId+"|Standard\");");
												}	
												assembler.emitln("if(currentTemplatingStatus == 'Y'){").increaseIndent();
												assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addSubscriptionId(channel, \"interestedList\",operatorList,"+refSubscriptionId+");");	
												assembler.getUIAssembly().emitNewMetadataInstance("pxSubscriptionIdentifiers");
												assembler.getUIAssembly().emitEmbedMetadata(UIComponentConstants.PXSUBSCRIPTIONIDENTIFIERS.getNormalizedName(), "pxSubscriptionIdentifiers", "pg_dlmeta");
												assembler.getUIAssembly().emitMetadataAsRaw(UIComponentConstants.PYWSSUBSCRIPTIONID.getNormalizedName(), refSubscriptionId,"pxSubscriptionIdentifiers");
												assembler.emitln("}else {");
												assembler.emitln("subscriptionID = ((PegaAPI)tools).getUIEngine().getPushServiceUtils().subscribe(channel, \"interestedList\",operatorList);");
												assembler.emitln("}");
											}											
										}else if((operatorListSource.equals("clipboardpage")) || (operatorListSource.equals("datapage"))) {
											assembler.emitln("String category = \""+category+"\";");
											if(operatorListSource.equals("clipboardpage")) {
												assembler.emitln("String pageName =\""+pzSubscriptionPage.getString("pyOperatorsPageList")+"\";");
											}
											else if(operatorListSource.equals("datapage")) {
												assembler.emitln("String pageName =\""+pzSubscriptionPage.getString("pyOperatorsDataPage")+"\";");
											}
											assembler.emitln("ClipboardProperty cbpResults=null;");
											assembler.emitln("String results = \"\";");

											// In the emitted code, a relative name starting with
											// "." is prefixed with the step page name. For
											// example, ".Ops" on page "Work" becomes "Work.Ops".
											assembler.emitln("if(pageName.indexOf(\".\")==0) {");
											assembler.emitln("\n\tpageName = tools.getStepPage().getName()+pageName;");
											assembler.emitln("}");

											// If the page exists and belongs to the list class,
											// its pxResults is read. Otherwise the named property
											// is read, and when that is missing or empty,
											// pageName.pxResults is tried with any error ignored.
											assembler.emitln("if(null!=tools.findPage(pageName) && tools.findPage(pageName).getClassName().equals(\"Code-Pega-List\")) {");assembler.increaseIndent().emitln("cbpResults =  tools.getProperty(pageName+\".pxResults\");");assembler.decreaseIndent().emitln("} else {").increaseIndent().emitln("cbpResults =  tools.getProperty(pageName);");
											assembler.emitln("if(cbpResults == null || (cbpResults != null && cbpResults.size() <= 0)) {");
											assembler.increaseIndent().emitln("try{").increaseIndent().emitln("cbpResults =  tools.getProperty(pageName+\".pxResults\");");
											assembler.decreaseIndent().emitln("}catch(Exception e){}").decreaseIndent().emitln("}");assembler.decreaseIndent().emitln("}");

											assembler.emitln("int listSize = cbpResults.size();");
											assembler.emitln("if (cbpResults != null && listSize > 0) {").increaseIndent().emitln("java.util.List<String> operatorList = new ArrayList<>();");
											assembler.emitln("java.util.Iterator resIter = cbpResults.iterator();");
											assembler.emitln("for (int i = 0; i < listSize; i++) {").increaseIndent().emitln("ClipboardPage cbpRow = ((ClipboardProperty)resIter.next()).getPageValue();");
											assembler.emitln("String operatorId = cbpRow.getString(\"pyUserIdentifier\").toLowerCase();");
											assembler.emitln("operatorList.add(operatorId + \"|\" + category);");
											assembler.emitln("operatorList.add(operatorId + \"|Standard\");");
											assembler.decreaseIndent().emitln("}");
											assembler.emitln("if(currentTemplatingStatus == 'Y'){").increaseIndent();
											assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addSubscriptionId(channel, \"interestedList\",operatorList,"+refSubscriptionId+");");	
											assembler.getUIAssembly().emitNewMetadataInstance("pxSubscriptionIdentifiers");
											assembler.getUIAssembly().emitEmbedMetadata(UIComponentConstants.PXSUBSCRIPTIONIDENTIFIERS.getNormalizedName(), "pxSubscriptionIdentifiers", "pg_dlmeta");
											assembler.getUIAssembly().emitMetadataAsRaw(UIComponentConstants.PYWSSUBSCRIPTIONID.getNormalizedName(), refSubscriptionId,"pxSubscriptionIdentifiers");
											assembler.emitln("}else {");
											assembler.emitln("subscriptionID = ((PegaAPI)tools).getUIEngine().getPushServiceUtils().subscribe(channel, \"interestedList\",operatorList);");
											assembler.emitln("}");
											assembler.decreaseIndent().emitln("}");
										}
										assembler.emitln("if (subscriptionID == null) {");
										assembler.emitln("subscriptionID = \"NotSubscribed\";").increaseIndent();
										assembler.emitln("}").decreaseIndent();
										assembler.emitln("}catch(Exception e){");
										assembler.emitln("subscriptionID = \"NotSubscribed\";").increaseIndent();
										assembler.emitln("}").decreaseIndent();
										// Skips the generic condition-based subscription code
										// below for this event.
										continue;
									}
									String conditionProp = pzSubscriptionPage.getString("pyChannelConditionProp");
									String conditionVal = pzSubscriptionPage.getString("pyChannelConditionVal");											
									assembler.emitln("try{");
									assembler.emitln("String channel = \""+channel+"\";");				
									if(conditionProp.equalsIgnoreCase("")) {
										assembler.emitln("subscriptionID = ((PegaAPI)tools).getUIEngine().getPushServiceUtils().subscribe(channel);");
										assembler.emitln("if(currentTemplatingStatus == 'Y'){").increaseIndent();
										assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addSubscriptionId(channel,"+refSubscriptionId+");");	
										assembler.getUIAssembly().emitNewMetadataInstance("pxSubscriptionIdentifiers");
										assembler.getUIAssembly().emitEmbedMetadata(UIComponentConstants.PXSUBSCRIPTIONIDENTIFIERS.getNormalizedName(), "pxSubscriptionIdentifiers", "pg_dlmeta");
										assembler.getUIAssembly().emitMetadataAsRaw(UIComponentConstants.PYWSSUBSCRIPTIONID.getNormalizedName(), refSubscriptionId,"pxSubscriptionIdentifiers");
										assembler.emitln("}else {");
										assembler.emitln("subscriptionID = ((PegaAPI)tools).getUIEngine().getPushServiceUtils().subscribe(channel);");
										assembler.emitln("}");
									}
									else {
										// A property reference loses its first character, so
										// ".Status" becomes "Status".
										if(!LayoutGeneratorUtils.isLiteral(conditionProp)) {
											conditionProp = conditionProp.substring(1);
										}
										assembler.emitln("String conditionProp = \""+conditionProp+"\";");
										assembler.emitln("String conditionVal = null;");
										// A property reference is read at run time when present. A
										// literal has any surrounding double quotes removed, both
										// in the emitted code and locally, so "\"A\"" becomes A.
										if(!LayoutGeneratorUtils.isLiteral(conditionVal)) {
											assembler.emitln("if(tools.getIfPresent(\""+conditionVal+"\") != null) {");
											assembler.increaseIndent().emitln("conditionVal = tools.getProperty(\""+conditionVal+"\").getStringValue(); ");
											assembler.decreaseIndent().emitln("}");
										}
										else {
											assembler.emitln("conditionVal = \""+conditionVal.replaceAll("^\"(.*)\"$", "$1")+"\";");	
											conditionVal = conditionVal.replaceAll("^\"(.*)\"$", "$1");
										}
										// At run time, a comma-separated value such as "A,B" is
										// split into a list and subscribed as a list; a single
										// value is subscribed directly.
										assembler.emitln("if(!\"\".equals(conditionVal) && conditionVal.indexOf(\",\") != -1) {");
										assembler.increaseIndent().emitln("StringTokenizer conditionValTokenizer = new StringTokenizer(conditionVal, \",\");");
										assembler.emitln("java.util.List<String> conditionValList = new ArrayList<>();");
										assembler.emitln("while (conditionValTokenizer.hasMoreElements()) {").increaseIndent().emitln("String conditionValStr = conditionValTokenizer.nextToken();");
										assembler.emitln("conditionValList.add(conditionValStr);");
										assembler.decreaseIndent().emitln("}");
										assembler.emitln("if(currentTemplatingStatus == 'Y'){").increaseIndent();
										assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addSubscriptionId(channel, conditionProp, conditionValList,"+refSubscriptionId+");");
										assembler.getUIAssembly().emitNewMetadataInstance("pxSubscriptionIdentifiers");
										assembler.getUIAssembly().emitEmbedMetadata(UIComponentConstants.PXSUBSCRIPTIONIDENTIFIERS.getNormalizedName(), "pxSubscriptionIdentifiers", "pg_dlmeta");
										assembler.getUIAssembly().emitMetadataAsRaw(UIComponentConstants.PYWSSUBSCRIPTIONID.getNormalizedName(), refSubscriptionId,"pxSubscriptionIdentifiers");
										assembler.emitln("}else {");
										assembler.emitln("subscriptionID = ((PegaAPI)tools).getUIEngine().getPushServiceUtils().subscribe(channel, conditionProp, conditionValList);");
										assembler.emitln("}");
										assembler.decreaseIndent().emitln("} else {");
										assembler.emitln("if(currentTemplatingStatus == 'Y'){").increaseIndent();
										assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addSubscriptionId(channel, conditionProp,\""
												+conditionVal+"\","+refSubscriptionId+");");
										assembler.getUIAssembly().emitNewMetadataInstance("pxSubscriptionIdentifiers");
										assembler.getUIAssembly().emitEmbedMetadata(UIComponentConstants.PXSUBSCRIPTIONIDENTIFIERS.getNormalizedName(), "pxSubscriptionIdentifiers", "pg_dlmeta");
										assembler.getUIAssembly().emitMetadataAsRaw(UIComponentConstants.PYWSSUBSCRIPTIONID.getNormalizedName(), refSubscriptionId,"pxSubscriptionIdentifiers");
										assembler.emitln("}else {");
										assembler.emitln("subscriptionID = ((PegaAPI)tools).getUIEngine().getPushServiceUtils().subscribe(channel, conditionProp, conditionVal);");
										assembler.emitln("}");
										assembler.decreaseIndent().emitln("}");
									}								
									assembler.emitln("if (subscriptionID == null) {");
									assembler.emitln("subscriptionID = \"NotSubscribed\";").increaseIndent();
									assembler.emitln("}").decreaseIndent();
									assembler.emitln("}catch(Exception e){");
									assembler.emitln("subscriptionID = \"NotSubscribed\";").increaseIndent();
									assembler.emitln("}").decreaseIndent();
								}
							}
						}
						assembler.emitln("}");
					}	
				}
			}
		}
	}
	
	public void generateTemplatingStatusMarkup() {
		// The emitted code saves the parent status and then sets 'N' only when the
		// UITemplatingStatus parameter is "N", otherwise 'Y'. Whatever setTemplatingUIStatus
		// returns becomes currentTemplatingStatus.
		assembler.emitln("char parentTemplatingStatus = pzAuto.getUIComponentRuntime().getTemplatingUIStatus();");
		assembler.emitln("char currentTemplatingStatus = 'Y';");
		assembler.emitln("if(!tools.getParamValue(\"UITemplatingStatus\").equals(\"N\")){");
		assembler.emitln("currentTemplatingStatus = pzAuto.getUIComponentRuntime().setTemplatingUIStatus('Y');");
		assembler.emitln("} else{");
		assembler.emitln("currentTemplatingStatus = pzAuto.getUIComponentRuntime().setTemplatingUIStatus('N');");
		assembler.emitln("}");
	}
	
	/**
	 * Emits the metadata for pg_dlmeta from DLProperties and the runtime variables, then the
	 * placeholder page, an optional forced reload, and beginComponent. All of the metadata is
	 * emitted before beginComponent receives pg_dlmeta.
	 */
	public void generateTemplateMetaCode(boolean isLoadDeferred, HashMap<String, String> DLProperties) {
		String pg_dlmeta="pg_dlmeta";
		String componentName="DynamicLayout";
		if(Boolean.parseBoolean(DLProperties.get("pyIsParentLG"))){
			assembler.getUIAssembly().emitMetadataAsRawIfNotEmpty(UIComponentConstants.PYREFRESHWHENACTIVE.getNormalizedName(), DLProperties.get("pyRefreshWhenActive") ,pg_dlmeta);
		}
		if (DLProperties.get("pyActionStringID") != null) {
		// Rebuilds the same variable name that generateMetaDataForActionString declared: "s" plus
		// the unique id with non-word characters, underscores and whitespace removed. For example,
		// "dl_12-3" gives "sdl123".
		String actUniqueStrHash = "s" + DLProperties.get("pyActionStringID").replaceAll("[\\W_\\s]", "");
		assembler.emitln("if(!tools.getParamValue(\"pyPegaDesignMode\").equals(\"true\") && " + actUniqueStrHash + " != null && !\"\"" +
				".equals(" + actUniqueStrHash + ")){");
		assembler.getUIAssembly().emitMetadataAsRawIfNotEmpty(UIComponentConstants.PYACTIONSTRINGID.getNormalizedName(), DLProperties.get("pyActionStringID"), pg_dlmeta);
		assembler.emitln("}");
		}
		assembler.emitln("if(!StringUtils.isBlank(expressionId)) {");
		// Passes the variable name, not a value, so the metadata takes the runtime expression id.
		assembler.getUIAssembly().emitMetadataAsRaw(UIComponentConstants.PYEXPRESSIONID.getNormalizedName(), "expressionId", pg_dlmeta);
		assembler.emitln("}");
		assembler.emitln("if(!\"\".equals(strMethodName))");
		assembler.getUIAssembly().emitMetadataAsRaw(UIComponentConstants.PYMETHODNAME.getNormalizedName(),"strMethodName",pg_dlmeta);
		assembler.getUIAssembly().emitMetadataIfNotEmpty(UIComponentConstants.PYHIDECOLUMNS.getNormalizedName(), DLProperties.get("pyHideColumns"), pg_dlmeta, componentName);
		assembler.getUIAssembly().emitMetadataIfNotEmpty(UIComponentConstants.PYDATASKIPTARGET.getNormalizedName(),DLProperties.get("pyDataSkipTarget") ,pg_dlmeta, componentName);
		if(!"".equals(DLProperties.get("pyInlineStyle"))) {
			assembler.getUIAssembly().emitMetadata(UIComponentConstants.PYINLINESTYLE.getNormalizedName(), StringUtils.escapeIntoJavaString(DLProperties.get("pyInlineStyle")), pg_dlmeta, componentName);
		}
		assembler.getUIAssembly().emitMetadataIfNotEmpty(UIComponentConstants.PYCUSTOMCLASSNAME.getNormalizedName(), DLProperties.get("pyCustomClassName"), pg_dlmeta, componentName);
		// Skipped when the partial class list is just an empty quoted string.
		if (!DLProperties.get("pyCustomClass").equals("\"\""))  {
			assembler.getUIAssembly().emitMetadataAsRawIfNotEmpty(UIComponentConstants.PYCUSTOMCLASS.getNormalizedName(), DLProperties.get("pyCustomClass"), pg_dlmeta);
		}
		assembler.getUIAssembly().emitMetadataAsRawIfNotEmpty(UIComponentConstants.PYFORMAT.getNormalizedName(), DLProperties.get("pyFormat"), pg_dlmeta);
		if (!"".equals(DLProperties.get("sInspectorLayoutData"))) {
			// At run time the inspector data is wrapped in quotes, and the metadata is skipped
			// when the result is only the two quote characters.
			assembler.emitln("String inspectorData= new StringBuilder(\"\\\"\").append(\""+ DLProperties.get("sInspectorLayoutData") + "\").append(\"\\\"\").toString();");
			assembler.emitln("if(!inspectorData.equals(\"\\\"\\\"\")) {");
			assembler.getUIAssembly().emitMetadataAsRaw(UIComponentConstants.PYINSPECTORDATA.getNormalizedName(), "inspectorData", pg_dlmeta);
			assembler.emitln("}");
		}
		assembler.getUIAssembly().emitMetadataIfNotEmpty(UIComponentConstants.PYARIAROLE.getNormalizedName(), DLProperties.get("pyAriaRole"), pg_dlmeta, componentName);
		if (!"".equals(DLProperties.get("pyAriaLabel"))) {
			// The label is localized at run time under .pyCaption, matching the aria-label in the
			// markup branch.
			assembler.getUIAssembly().emitMetadataAsRaw(UIComponentConstants.PYARIALABEL.getNormalizedName(), "\"\"+tools.getLocalizedTextForString(\".pyCaption\", StringUtils.escapeCrossScriptingFilter("+"\""+DLProperties.get("pyAriaLabel")+"\"" +"))",pg_dlmeta);
		}
		assembler.getUIAssembly().emitMetadataIfNotEmpty(UIComponentConstants.PYARIAROLETYPE.getNormalizedName(), DLProperties.get("pyAriaRoleType"), pg_dlmeta, componentName);
		assembler.getUIAssembly().emitMetadataIfNotEmpty(UIComponentConstants.PYFLEX.getNormalizedName(),DLProperties.get("pyFlexBoxDL"), pg_dlmeta, componentName);		
		assembler.getUIAssembly().emitMetadataIfNotEmpty(UIComponentConstants.PYISPARENTDL.getNormalizedName(),DLProperties.get("pyIsParentDL"), pg_dlmeta, componentName);
		assembler.getUIAssembly().emitMetadataIfNotEmpty(UIComponentConstants.PYISPARENTLG.getNormalizedName(),DLProperties.get("pyIsParentLG"), pg_dlmeta, componentName);
		assembler.getUIAssembly().emitMetadataIfNotEmpty(UIComponentConstants.PYSELFCLEAR.getNormalizedName(),DLProperties.get("pySelfClear"), pg_dlmeta, componentName);
		// Column-layout and SimpleDiv mode metadata are emitted only when they apply; no false or
		// default value is written.
		if ("true".equals(DLProperties.get("isColumnLayout"))) {
			assembler.getUIAssembly().emitMetadataIfNotEmpty(UIComponentConstants.ISCOLUMNLAYOUT.getNormalizedName(), 
					DLProperties.get("isColumnLayout"), pg_dlmeta, componentName);
		}
		if ("SimpleDiv".equals(DLProperties.get("pyLayoutMode"))) {
			assembler.getUIAssembly().emitMetadataIfNotEmpty(UIComponentConstants.PYLAYOUTMODE.getNormalizedName(), 
					DLProperties.get("pyLayoutMode"), pg_dlmeta, componentName);
		}
		assembler.emitln("pzAuto.getUIComponentRuntime().insertComponentPlaceholderPage();");
		if(isLoadDeferred){
			assembler.emitln("cc_dl.forceReload();");
		}
		assembler.emitln("cc_dl.beginComponent(\"DynamicLayout\","+pg_dlmeta+");");
	}
	//To handle hidden columns for RWD
	private void pzDetermineColumnVisibility(String hideColumns, ClipboardProperty cp_pyCells,String styleName,ClipboardPage pyGenJava) {	
		assembler.emitln("String hideColumn=\"\";");	
		int sidebarCount=0;		
		String hideBoth="";
		Iterator itercells = cp_pyCells.iterator();		
		//Iterate through the cells in cp_pyCell.
		while (itercells.hasNext()) {			
			ClipboardProperty cp_thisCell = (ClipboardProperty) itercells.next();
			ClipboardPage pg_thisCell = cp_thisCell.getPageValue();
			boolean cellIsClientWhen = pg_thisCell.getProperty("pyUserData").getPageValue().getBoolean("pyIsClientWhen");
			ClipboardProperty cp_thisSection = pg_thisCell.getProperty("pySections")
							.getPropertyValue(1);
			String strDisplayColum = cp_thisSection.getPageValue().getString("pyContainerVisibleWhen");
			ClipboardProperty subscript=pg_thisCell.getProperty("pxListSubscript");
			// Counts cells from 1 in iteration order, so under "both" the class names the cell
			// position; for example, the third cell gives col-layout-hidden-s3.
			sidebarCount++;		
			//If cell is not clientwhen then wrap the layout with the expression
			if(!cellIsClientWhen && !"".equals(strDisplayColum) && !subscript.toString().equals("1")){
				assembler
								.emitln("if(!pzAuto.handleEvaluateWhen("
										+ assembler.getStreamWhenExpressionCode(null,
												strDisplayColum) + ","
										+ "\""
										+ StringUtils
												.escapeIntoJavaString(strDisplayColum)
										+ "\",\"cell\", \"visible\" )) {")
								.increaseIndent();
				if ((styleName.contains("two-col") && (hideColumns.contains("right") || hideColumns
								.contains("left")))) {
							assembler.emitln("hideColumn = \" col-layout-hidden-both\";");
							
				} else if (hideColumns.contains("right")) {
					assembler.emitln("hideColumn = \" col-layout-hidden-s2\";");
					
				} else if (hideColumns.contains("left")) {
					assembler.emitln("hideColumn = \" col-layout-hidden-s1\";");
					
				}else if (hideColumns.contains("both")) {								
						hideBoth+= " col-layout-hidden-s"+sidebarCount+" ";							
						assembler.emitln("hideColumn = \" col-layout-hidden-s"+sidebarCount+" \";");						
						if(!hideBoth.equals("")){
						assembler.emitln("hideColumn = \" col-layout-hidden-both\";");}						
				}
				assembler.decreaseIndent().emitln("}");
			}
		}
	}
	/**
	 * Generates the UI actions function and declares a variable named from a unique id. The
	 * emitted code fills that variable unless the templating status is 'N', and registers a
	 * non-empty result with the runtime context tree under that id. The id is put into
	 * DLProperties at generation time, so generateTemplateMetaCode always finds it once this runs.
	 */
	private void generateMetaDataForActionString(ClipboardPage modePage, boolean bLocalize, ClipboardPage pyGenJava, HashMap<String, String> DLProperties){
		// Registering Action String in Runtime context.
		String uniqueID = assembler.getUIAssembly().getStreamUniqueID();
		String genActStr = "s" + uniqueID.replaceAll("[\\W_\\s]", "");
		String funcName = UIActionsStreamBuilder.generateUIActions(null, modePage, bLocalize, pyGenJava) + "()";
		assembler.emitln("String " + genActStr + " = \"\";");		
		assembler.emitln("if(currentTemplatingStatus != 'N'){");
		assembler.emitln(genActStr + " = " + funcName + ";");
		assembler.emitln("if(" + genActStr + " != null && !\"\"" +
				".equals(" + genActStr + ")){");
		assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addActionString(" + genActStr + ","+ uniqueID+");");	
		DLProperties.put("pyActionStringID", uniqueID);
		assembler.emitln("}");
		assembler.emitln("}");
	}
	protected static String escapeQuote(String input) {
		input = input.replaceAll("\"", "\\\"");
		return input;
	}
	/**
	 * Returns the float and clear classes for a layout whose parent is not flex. For example,
	 * Right with clearing gives " float-right clear-floated-layouts". Under a flex parent it
	 * returns an empty string.
	 */
	private String generateFloatClass(ClipboardPage pg_section ) {
		boolean isParentLayoutModeFlex = LayoutGeneratorUtils.pzIsParentFlex(pg_section.getParentPage(), tools);
        String floatOptions = "";
        if(!isParentLayoutModeFlex) {
            String floatLayout = pg_section.getParentPage().getString(".pyFloatLayout");
            boolean clearFloatLayouts = pg_section.getParentPage().getBoolean(".pyClearFloatedLayouts");

            if ("Left".equals(floatLayout)) {
                floatOptions = " float-left";
            } else if ("Right".equals(floatLayout)) {
                floatOptions = " float-right";
            }
            if (clearFloatLayouts) {
                floatOptions += " clear-floated-layouts";
            }
        }
        return floatOptions;
	}
}
