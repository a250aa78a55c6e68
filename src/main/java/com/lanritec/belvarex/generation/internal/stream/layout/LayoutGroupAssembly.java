/*
 * Generates, as emitted Java source, the stream code that renders a layout group. The group's
 * items are the cells of row 1 of the section page's pyTable. At run time that code either writes
 * HTML markup or, when the templating status is 'Y', fills a pg_layoutGroupMeta component.
 * doAssembly drives generateLayoutGroup, which emits, in order, the templating-status check, the
 * container markup, the runtime variables that pick the active cell, and one pair of cell methods
 * per cell through generateLayoutIncludesMethod. Generation walks the same cells three times: a
 * count for the container class, the active and visible logic, and the default-active selection.
 * Most settings are read from the section page's parent page.
 */
package com.lanritec.belvarex.generation.internal.stream.layout;

import com.lanritec.belvarex.generation.internal.stream.AssemblyStreamSupport;
import com.lanritec.belvarex.generation.internal.stream.IUIComponentAssembly;
import com.lanritec.belvarex.generation.internal.stream.TemplateGenerationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.IDynamicLayoutCellTemplateMetaDataGeneratorImpl;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Instance state is written while generating. isDirectChildLayoutGroup is only ever set to true
 * and never reset, so a second doAssembly on the same instance keeps a true value from the first.
 */
public class LayoutGroupAssembly extends ComponentAssembly implements
		IUIComponentAssembly {

	/**
	 * Registration runs once, when the class is initialised; the returned value is kept only in
	 * this constant.
	 */
	private static final String VERSION = ModuleVersion
			.register("$Id: LayoutGroupAssembly.java 207176 2016-08-05 15:53:32Z devuser $");

	private static final LogHelper oLog = new LogHelper(
			LayoutGroupAssembly.class);

	/**
	 * Logger named by a plain string rather than by this class, so its output goes under that
	 * shared name; doAssembly writes one debug line per assembly to it.
	 */
	private static final LogHelper oStreamAssemblyLog = new LogHelper(
			"SectionStreamAssembly");

	/**
	 * Read from the parent page's pyLoadDeferred. Together with isDirectChildLayoutGroup it
	 * decides whether a deferred-load method is generated.
	 */
	private boolean isLoadDeferred;

	/**
	 * The section page being assembled. pyTable, pyDisplayWhen and pyIsClientWhen are read from
	 * it, while nearly every layout group setting comes from its parent page.
	 */
	private ClipboardPage aSectionPage;

	/**
	 * Taken from args[0] and passed unchanged to each header-title and cell generation call.
	 */
	private boolean bLocalize;

	/**
	 * Set at the start of generateLayoutGroup. generateLayoutIncludesMethod reads pyTable again
	 * through its own locals rather than through these fields.
	 */
	private ClipboardProperty cp_pyTable;

	private ClipboardPage pg_pyTable;

	// set when the page five levels up has a layout group template type
	private boolean isDirectChildLayoutGroup = false;

	String pg_layoutGroupMeta = "pg_layoutGroupMeta";

	/**
	 * Name returned by close() for the deferred-load method; it is set only when that method is
	 * generated and stays null otherwise.
	 */
	private String strDeferLoadActivityMethod;

	/**
	 * args must hold a Boolean at index 0. An empty array, a null entry or a non-Boolean value
	 * fails here with an exception before any code is emitted.
	 */
	public LayoutGroupAssembly(ClipboardPage sectionPage, ClipboardPage pyGenJava,
			Object[] args) {
		super(sectionPage, pyGenJava);
		this.aSectionPage = sectionPage;
		this.bLocalize = ((Boolean) args[0]).booleanValue();
	}

	/**
	 * All output goes to the assembler as a side effect, which is why null is returned instead of
	 * generated text.
	 */
	@Override
	public String doAssembly() {
		oStreamAssemblyLog.debug(getClass().getSimpleName() + ": "
				+ this.aSectionPage.getReference());
		this.generateLayoutGroup();
		return null;
	}

	/**
	 * Function that generates code for rendering layout groups at stream.
	 */
	private void generateLayoutGroup() {

		// TEMPLATE CODE
		generateTemplatingStatusMarkup();

		// Used by the second pass: i is the 1-based cell index baked into the emitted code, and
		// the two flags record which kinds of cell have been seen so far.
		int i;
		boolean hasVisibleWhenLayout;
		boolean hasAlwaysVisibleLayout;
		String activeWhenJSON;

		// Only row 1 of pyTable is used, and each entry of its pyCells is one item of the group.
		this.cp_pyTable = aSectionPage.getProperty("pyTable");
		this.pg_pyTable = cp_pyTable.getPageValue();
		ClipboardProperty cp_pyRows = pg_pyTable.getProperty("pyRows");
		String isStretchTabsEnabled = "";
		String isNumberedAccordion = "";
		// Declared at the top of the emitted method because it is assigned near the end, outside
		// the nested blocks, and is read by both the hidden inputs and the templating metadata.
		assembler.emitln("String lgExpandedGrpIdHidden = \"\";");
		// Holds the data-lg-options entries. Only the swipe key is ever put, so the emitted JSON
		// has at most one member.
		HashMap<String,String>lgOptions=new HashMap<String,String>();

		// iterate through the cells to count the layouts that are always visible.
		ClipboardProperty cp_pyCells = cp_pyRows.getPageValue(1).getProperty(
				"pyCells");
		// First pass: counts the cells whose display settings, as checked below, make them always
		// visible. The total appears only in the count-N class of the container markup, because
		// the second pass resets and recounts it.
		Iterator itercells = cp_pyCells.iterator();
		int numAlwaysVisibleLayout = 0;
		while (itercells.hasNext()) {
			ClipboardProperty cp_thisCell = (ClipboardProperty) itercells
					.next();
			ClipboardPage pg_thisCell = cp_thisCell.getPageValue();
			String cellType = pg_thisCell.getString("pyType");
			ClipboardProperty cp_thisSection = pg_thisCell.getProperty(
					"pySections").getPropertyValue(1);
			ClipboardPage pg_innerSection = cp_thisSection.getPageValue();
			String strDisplayWhenCell = "";
			boolean isVisibleCell = false;
			if ("sub_section".equalsIgnoreCase(cellType)) {
				ClipboardPage pg_userData = pg_thisCell.getProperty(
						"pyUserData").getPageValue();
				if ("ALWAYS".equalsIgnoreCase((pg_userData.getString("pyVisible")))) {
					isVisibleCell = true;
				}
			} else {
				strDisplayWhenCell = pg_innerSection
						.getString("pyContainerVisibleWhen").trim();
			}
			// Double quotes become single quotes so the condition can sit inside the double-quoted
			// literals of the emitted code; the second pass does the same.
			strDisplayWhenCell = strDisplayWhenCell.replace('"', '\'');
			if ("".equals(strDisplayWhenCell) || isVisibleCell) {
				numAlwaysVisibleLayout++;
			}
		}

		String sectionID = "";
		// id of this layout group
		sectionID = "LayoutGroup"
				+ aSectionPage.getTopLevelPage().getString("pyStreamName")
				+ aSectionPage.getParentPage().getString("pySectionId");
		// Metadata key under which each selected cell's l_sectionTitle is stored.
		String lgsectionTitle = UIComponentConstants.PYTITLE.getNormalizedName();

		// include the layout group fragment when templating is disabled
		generateLayoutGroupFragment();

		String pyLayoutGroupFormat = "";
		// Example: template type Other with pyLayoutGroupFormatOther "Side Tabs " becomes
		// side_tabs after trim, lowercase and space replacement. An absent or empty type, or Other
		// with a missing or empty other-format, falls back to Default. Default normalises to
		// default, which adds no layout-group- class.
		ClipboardProperty pyLayoutGroupTemplateType = aSectionPage
				.getParentPage().getIfPresent("pyLayoutGroupTemplateType");
		if (pyLayoutGroupTemplateType != null
				&& !"".equals(pyLayoutGroupTemplateType.getStringValue())) {
			pyLayoutGroupFormat = pyLayoutGroupTemplateType.getStringValue();
			// for "Other" the format comes from pyLayoutGroupFormatOther
			if ("Other".equals(pyLayoutGroupFormat)) {
				pyLayoutGroupFormat = aSectionPage.getParentPage()
						.getStringIfPresent("pyLayoutGroupFormatOther");
			}
		}

		if (pyLayoutGroupFormat == null || "".equals(pyLayoutGroupFormat))
			pyLayoutGroupFormat = "Default";
		pyLayoutGroupFormat = pyLayoutGroupFormat.trim().toLowerCase()
				.replace(' ', '_');

		ClipboardPage cpParentLayoutPg = aSectionPage.getParentPage();
		// The walk starts at the parent page and climbs five more parents, so it lands on the page
		// six levels above the section page. A null ancestor ends the walk early and leaves
		// isDirectChildLayoutGroup false. When the flag is true, the markup gains an extra
		// wrapping div and the metadata records PYISPARENTLG.
		int i_level = 5;
		while (cpParentLayoutPg != null && i_level > 0) {
			cpParentLayoutPg = cpParentLayoutPg.getParentPage();
			i_level--;
		}
		if (cpParentLayoutPg != null) {
			ClipboardProperty pyTmpLayoutGroupTemplateType = cpParentLayoutPg
					.getIfPresent("pyLayoutGroupTemplateType");
			if (pyTmpLayoutGroupTemplateType != null
					&& !"".equals(pyTmpLayoutGroupTemplateType.getStringValue())) {
				isDirectChildLayoutGroup = true;
			}
		}

		String inlineStyle = "";
		// pyInlineStyle goes through pzCSSAddpx, then its single quotes are turned into double
		// quotes because the value is written inside a single-quoted style attribute.
		ClipboardProperty inlineStyleProp = aSectionPage.getParentPage()
				.getProperty("pyInlineStyle");
		if (inlineStyleProp != null)
			inlineStyle = LayoutGeneratorUtils
					.pzCSSAddpx(inlineStyleProp.getStringValue());
		inlineStyle = inlineStyle.replaceAll("'", "\"");

		ClipboardProperty swipeProp = aSectionPage.getParentPage().getIfPresent("pyIsSwipeEnabled");
		ClipboardProperty stretchTabsProp = aSectionPage.getParentPage().getIfPresent("pyIsStretchTabsEnabled");
		ClipboardProperty numberedAccordionProp=aSectionPage.getParentPage().getIfPresent("pyNumberedAccordion");

		// A missing property leaves its string empty. isStretchTabsEnabled is compared with the
		// exact text true, so any other value counts as off.
		if (null !=swipeProp)
			lgOptions.put("swipe", swipeProp.getStringValue());
		if (null != stretchTabsProp)
			isStretchTabsEnabled = stretchTabsProp.getStringValue();
		if (null != numberedAccordionProp)
			isNumberedAccordion = numberedAccordionProp.getStringValue();

		ClipboardProperty ariaLabelProp = aSectionPage.getParentPage().getIfPresent("pyAriaLabel");
		String ariaLabel = "";
		if (null != ariaLabelProp)
			ariaLabel = ariaLabelProp.getStringValue();

		String customCSS = aSectionPage.getParentPage().getProperty("pyCustomClass").toString();

		// Deferred loading is handled only for a group nested under another layout group: the
		// method is generated and called only when both flags are true.
		isLoadDeferred = aSectionPage.getParentPage().getBoolean("pyLoadDeferred");

		if (this.isDirectChildLayoutGroup && this.isLoadDeferred) {
			pzInvokeDeferLoadActivity();
		}

		// LG plus sectionID with special characters stripped. The emitted runtime builds the same
		// text as EXPANDEDLG plus the stripped sectionName, so the hidden input named EXPANDED
		// plus this id is the parameter read back as expandedGrpId on the next render.
		String LGTabGrpId=  "LG"+(String) TemplateGenerationUtils.invokeRUF("pega_rules_string", "stripSpecialChars", new Object[]{sectionID});

		assembler.emitln("String commaSeparateList = \"\";");
		assembler.emitln("int indexActiveLayout= 0;");
		assembler.emitln("String expressionForActiveWhenId = null;");
		assembler.emitln("com.lanritec.belvarex.priv.runtime.ui.IExpression expressionForActiveWhen = null;");
		// Metadata instance that collects the server-side active-when identifiers. The second pass
		// embeds it into pg_layoutGroupMeta each time it adds one.
		assembler.getUIAssembly().emitNewMetadataInstance("pxWhenIdentifiersForActiveWhen");
		String strDisplayWhen= aSectionPage.getString("pyDisplayWhen");
		boolean isClientWhen = aSectionPage.getBoolean("pyIsClientWhen");

		// Emit metadata for LayoutGroup once.
		initializeComponentAssembly();

		// The section-level display condition only guards non-templating output. A server-side
		// condition that evaluates false makes the emitted method return, so no markup or cells
		// are rendered. A client-side one becomes a client-when div whose scriptlet markers are
		// removed before it is emitted as code.
		if(!"".equals(strDisplayWhen) ){
		// JS Generate Main div for lgid starts
			assembler.emitln("if(pzAuto.getUIComponentRuntime().getTemplatingUIStatus() != 'Y') {").increaseIndent();
			if(!isClientWhen) {
				assembler.emit("if(!pzAuto.handleEvaluateWhen(" + assembler.getStreamWhenExpressionCode(null, strDisplayWhen) + "," + "\"" + StringUtils.escapeIntoJavaString(strDisplayWhen)+ "\"" + ", \"layout\", \"visible\" )) {");
				assembler.emitln("return;");
				assembler.emitln("}");
			} else {
				StringBuffer clientWhenDivBuf = new StringBuffer();
				TemplateGenerationUtils.invokeRUF("pega_uiengine_harness", "GenerateClientWhenDiv" , new Object[] {clientWhenDivBuf, strDisplayWhen , "", false, false,"",aSectionPage, pyGenJava});
				assembler.emitln(clientWhenDivBuf.toString().replaceAll("<%","").replaceAll("%>",""));
			}
			assembler.emitln("}").increaseIndent();
		}
		
		// Both values are spliced into the container's opening div and are also stored as metadata
		// under templating.
		String sInspectorLayoutData = (String) TemplateGenerationUtils.invokeRUF("pega_uiengine_harness", "pzGenerateUIInspectorMetaData", new Object[] { this.aSectionPage.getParentPage(), "" });
		String tourID = (String)TemplateGenerationUtils.invokeRUF("pega_uiengine_harness", "pzGenerateTourID", new Object[]{this.aSectionPage.getParentPage()});
		assembler.emitln("boolean isMobile = pzAuto.isMobile();");
		assembler.emitln(" String classTabFlow = \"\"; ");
		// The tab-overflow class is skipped at run time on mobile, and is not emitted at all when
		// stretch tabs are on.
		if(!"true".equals(isStretchTabsEnabled)){
			assembler.emitln("if(!isMobile){");
			assembler.emitln(" classTabFlow = \"tab-overflow \"; ");
			assembler.emitln("}");
		}
		String lgOptKeys = "";
		// Opens the non-templating block that holds the container and the nav header markup; the
		// brace emitted after the nav title heading opens closes it.
		assembler.emitln("if(pzAuto.getUIComponentRuntime().getTemplatingUIStatus() != 'Y') {").increaseIndent();
		// emitASraw writes a Java expression rather than constant text, so the inspector data and
		// tour ID are spliced into a quoted literal here.
		assembler.emitASraw("\"<div " + sInspectorLayoutData+ tourID + "\"");
		assembler.emitASconst(" data-lg-id='"+LGTabGrpId+"' role= 'tablist'  class='").emitASraw("classTabFlow").emitASconst(" content");
		// A nested group gets an outer div that carries the tablist attributes and an inner div
		// that takes the class list. The inner div is closed near the end, before the hidden
		// inputs.
		if(this.isDirectChildLayoutGroup) {
			assembler.emitASconst("'><div class='");
		}
		// Example: format stacked_tabs, stretch tabs true and three counted cells give the classes
		// content-layout-group layout-group-stacked_tabs stretch-tabs count-3.
		assembler.emitASconst(" content-layout-group" +(!"default".equals(pyLayoutGroupFormat) ? " layout-group-" + pyLayoutGroupFormat : "") + ("true".equals(isStretchTabsEnabled) ? " stretch-tabs" : "")+ " count-"+ numAlwaysVisibleLayout);
		if (!"".equals(customCSS))
			assembler.emitASconst(" "+customCSS);
		assembler.emitASconst("'");
		if (!"".equals(inlineStyle)) {
			assembler.emitASconst(" style='" + inlineStyle + "'");
		}

		// The same stretch and count classes without the format class, kept for the PYLGCLASS
		// metadata.
		String lgClass = ("true".equals(isStretchTabsEnabled) ? " stretch-tabs" : "")+ " count-"+ numAlwaysVisibleLayout;

		Set<String> lgOptionKeys = (Set)lgOptions.keySet();        
        Iterator<String> keyIter = lgOptionKeys.iterator();
		// With swipe set to true this writes data-lg-options='{"swipe":"true"}'. lgOptKeys gets
		// the same pair with backslash-escaped quotes for the templating metadata. With no
		// options, neither is written.
		if (keyIter.hasNext()) {
			assembler.emitASconst(" data-lg-options='{");
		while(keyIter.hasNext()){
			String optionKey = keyIter.next();
			String optionValue = lgOptions.get(optionKey);
			assembler.emitASconst("\"" + optionKey + "\":\"" + optionValue + "\"");
			lgOptKeys = "{\\\"" + optionKey + "\\\":\\\"" + optionValue + "\\\"";
			if(keyIter.hasNext()) {
				assembler.emitASconst(", ");
				lgOptKeys = lgOptKeys + ", ";
			}else {
				lgOptKeys = lgOptKeys + "}";
			}
		}
		assembler.emitASconst("}'");
		}

		assembler.emitASconst(">");
		// Without stretch tabs the header gets scroll arrows, a tab-list menu trigger and a
		// selection indicator. The arrows and the indicator are wrapped in emitted isMobile
		// checks, so they are skipped on mobile at run time, while the menu trigger always
		// renders.
		if(!"true".equals(isStretchTabsEnabled)){
		assembler.emitln("if(!isMobile){");
			assembler.emitASconst(" <div class=\"tab-arrow left-tab-nav-controls left-arrow pi pi-caret-left\"></div>");
		assembler.emitln("}");
			assembler.emitASconst(" <div class=\"right-tab-nav-controls\">");
		assembler.emitln("if(!isMobile){");
			assembler.emitASconst("<div class=\"tab-arrow right-arrow pi pi-caret-right\"></div>");
		assembler.emitln("}");
			assembler.emitASconst("<div bsimplelayout='true' data-click='[[\"runScript\",[\"LayoutGroupModule.showActiveTabListMenu(event)\"]]]' class='layout-group-tablist-menu'");
			// The menu configuration JSON takes its usingPage and isMobile values from runtime
			// expressions; every other field is fixed text.
			assembler.emitASconst("data-menu-config='{\"usingPage\":\"");
			assembler.emitAS("tools.getStepPage().getReference()");
			assembler.emitASconst("\",\"datasource\":\"\",\"isNavNLDeferLoaded\":\"false\",\"isNavTypeCustom\":\"false\",\"className\":\"\",");
			assembler.emitASconst("\"menuAlign\":\"right\",\"format\":\"menu-format-standard\",\"loadBehavior\":\"ondisplay\",\"ellipsisAfter\":\"999\",\"useNewMenu\":\"true\",\"navPageName\":\"\",\"ContextPage\":\"\",");
			assembler.emitASconst("\"isMobile\":\"");
			assembler.emitAS("pega_uiengine_pznavigation.pzIsMobile()");
			assembler.emitASconst("\"}'>");
			assembler.emitASconst("<a href='#' onclick='pd(event);' class='pi pi-caret-solid-down layout-group-tablist-menu-nav'></a></div>");
			assembler.emitASconst("</div>");
		assembler.emitln("if(!isMobile){");
			assembler.emitASconst("<div class=\"tab-indicator\"> <div class=\"current-selected-tab-indicator\"></div> </div>");
		assembler.emitln("}");
		}
		String layoutGroupItemsHeadingLevel = "";
		// An empty or null pyLayoutGroupItemsHeadingLevel defaults to h2. The same tag is closed
		// after the cell titles are emitted and is also stored in metadata.
		layoutGroupItemsHeadingLevel = aSectionPage.getParentPage().getProperty("pyLayoutGroupItemsHeadingLevel").getStringValue();
		if(layoutGroupItemsHeadingLevel == null || layoutGroupItemsHeadingLevel.length() == 0) {
			layoutGroupItemsHeadingLevel = "h2";
		}
		// The identifier is generated once here. The emitted data-layout-id appends the runtime
		// repeat index, so each repeated instance carries its own value.
		String uniqueLayoutId= (String) TemplateGenerationUtils.invokeRUF("pega_uiengine_harness", "pzGenerateLayoutIdentifier", new Object[]{""});
		assembler.emitln("String rptDynamicIndex = tools.getParamValueCSF(\"pega_RLindex\");");
		assembler.emitASconst("<div class='layout-group-nav' tabindex='0'");
		assembler.emitASconst("' data-layout-id='");
		assembler.emitASconst(uniqueLayoutId);
		assembler.emitAS("rptDynamicIndex");
		assembler.emitASconst("'");
		assembler.emitASconst("aria-haspopup='true' role='menuitem'><"+ layoutGroupItemsHeadingLevel +" class='layout-group-nav-title' ><i class='icon icon-openclose'></i>");
		assembler.emitln("}"); // JS Generate Main div for lgid ends

		// initialize below variables.
		assembler.emitln("int defaultIndexActiveLayout= 0;");
		assembler.emitln("int numVisibleLayouts = 0;");
		assembler.emitln("boolean isActiveLayout = false;");
		assembler.emitln("int prioritizedActiveLayout = 0;");
		assembler.emitln("List<Integer> notVisibleLayoutsList = new ArrayList<Integer>();");
		// flagAnyActiveWhenState is 0 until an active-when cell is evaluated, 1 once a cell is
		// both active and displayed, and 2 when the evaluated cells were inactive or hidden. State
		// 1 skips every later check, so the first cell that reaches it wins.
		assembler.emitln("int flagAnyActiveWhenState = 0;");

		// Second pass, with the counters and the JSON reset; i is incremented before use, so it is
		// 1-based.
		itercells = cp_pyCells.iterator();
		i = 0;
		hasAlwaysVisibleLayout = false;
		hasVisibleWhenLayout = false;
		numAlwaysVisibleLayout = 0;
		activeWhenJSON = "";
		assembler.emitln("ArrayList activeWhenList = new ArrayList<String>();");
		assembler.emitln("String sectionName = \"" + sectionID + "\";");
		assembler.emitln("String LGTabGrpId = \"EXPANDEDLG\"+pega_rules_string.stripSpecialChars(sectionName);");
		// expandedGrpId is the value posted back by the hidden input of the previous render; a
		// value of 0 is treated as none.
		assembler.emitln("String expandedGrpId = tools.getParamCSF(LGTabGrpId); ");
		assembler.emitln("if(expandedGrpId.equals(\"0\")){expandedGrpId = \"\";}");
		assembler.emitln("String LGTypeHiddenId = \"LGTypeLG\"+pega_rules_string.stripSpecialChars(sectionName);");
		assembler.emitln("String LGType = tools.getParamCSF(LGTypeHiddenId); ");
		assembler.emitln(" Map<String, String> repeatSelected = new HashMap<String, String>();");
		// Inside a repeat, the RepeatSize parameter says how many per-row expanded values to read.
		// Rows 1 to size are stored in repeatSelected under their row number, and a size that does
		// not parse is ignored.
		assembler.emitln("String LGTypeParentRepeatSize = tools.getParamCSF(LGTypeHiddenId+\"RepeatSize\"); ");
		assembler.emitln("if(LGTypeParentRepeatSize != null && LGTypeParentRepeatSize != \"\"){");
		assembler.emitln(" try{ ");
		assembler.emitln(" int size = Integer.parseInt(LGTypeParentRepeatSize);");
		assembler.emitln(" String expandedGrpIdRepeat = \"\";");
		assembler.emitln(" String LGTabGrpIdRepeat = \"\";");
		assembler.emitln(" for(int i=1; i<size+1; i++){ ");
		assembler.emitln(" LGTabGrpIdRepeat = \"EXPANDEDLG\"+pega_rules_string.stripSpecialChars(sectionName)+i;");
		assembler.emitln(" expandedGrpIdRepeat = tools.getParamCSF(LGTabGrpIdRepeat);");
		assembler.emitln(" repeatSelected.put(i+\"\", expandedGrpIdRepeat);");
		assembler.emitln(" } ");
		assembler.emitln(" }catch(Exception e){ ");
		assembler.emitln(" } ");
		assembler.emitln("}");
		// For accordions, expandedGrpId is a comma list such as 1,3, split into indexExpAccordian.
		// Otherwise it is one index, and a value that does not parse leaves 1.
		assembler.emitln("int expandedGrpIdIndex = 1;"); // default to 1
		assembler.emitln("String[] indexExpAccordian = null; ");
		assembler.emitln("if(\"accordion\".equals(LGType)){");
		assembler.emitln(" if(expandedGrpId != \"\" && expandedGrpId != null) { ");
		assembler.emitln("indexExpAccordian = expandedGrpId.split(\",\"); ");
		assembler.emitln("}");
		assembler.emitln("} else{");
		assembler.emitln("if(expandedGrpId != \"\" && expandedGrpId != null && expandedGrpId.length() != 0) { try  { expandedGrpIdIndex = Integer.parseInt(expandedGrpId);} catch(NumberFormatException nfe){expandedGrpIdIndex = 1;} } ");
		assembler.emitln("}");
		String sectionTitle = "";
		boolean isNotJSP = false;
		boolean isActiveWhenCondition = false;
		while (itercells.hasNext()) {
			i++;
			ClipboardProperty cp_thisCell = (ClipboardProperty) itercells
			.next();
			ClipboardPage pg_thisCell = cp_thisCell.getPageValue();
			ClipboardProperty cp_thisSection = pg_thisCell.getProperty(
			"pySections").getPropertyValue(1);
			ClipboardPage pg_innerSection = cp_thisSection.getPageValue();
			String cellType = pg_thisCell.getString("pyType");
			sectionTitle = pg_innerSection.getProperty("pyTitle").getStringValue();
			// IsNotJSP decides whether the title chosen for this cell is also stored as metadata.
			isNotJSP = (Boolean) TemplateGenerationUtils.invokeRUF("pega_procom_harness","IsNotJSP", new Object[]{sectionTitle});
			String strDisplayWhenCell = "";
			// The display condition is pyUserData.pyCondition for sub_section cells and the
			// trimmed pyContainerVisibleWhen for the others.
			if ("sub_section".equalsIgnoreCase(cellType)) {
				ClipboardPage pg_userData = pg_thisCell.getProperty(
				"pyUserData").getPageValue();
				strDisplayWhenCell = pg_userData.getString("pyCondition");
			} else {
				strDisplayWhenCell = pg_innerSection
                         .getString("pyContainerVisibleWhen").trim();
			}				
			strDisplayWhenCell = strDisplayWhenCell.replace('"', '\'');
			String strActiveWhenCell = pg_innerSection.getString("pyContainerActiveWhen").trim();
			strActiveWhenCell = strActiveWhenCell.replace('"', '\'');
			boolean showRunOnClient = (Boolean) TemplateGenerationUtils.invokeRUF("pega_gadgets_pxdatamanipulate", "pxShowRunOnClient",
					new Object[] { strActiveWhenCell });
			// An active-when runs client-side only when pyIsClientActiveWhen is true and
			// pxShowRunOnClient accepts the expression; it is then added to activeWhenJSON and to
			// activeWhenList as index;expression. Otherwise it is registered under a new unique id
			// with the runtime context tree and the when-identifier metadata, and listed as
			// index;EXP= plus that id.
			if (!"".equals(strActiveWhenCell)) {
				if("true".equals(pg_innerSection.getString("pyIsClientActiveWhen")) && showRunOnClient){
					// Each entry ends with a comma; the trailing comma is stripped when the list
					// is wrapped in brackets after the loop.
					activeWhenJSON += "{\"index\": \""+i+"\", \"when\" : \"" + strActiveWhenCell.replace("'", "\\\"") + "\"},";
					assembler.emitln("activeWhenList.add(\"" + i + ";" + StringUtils.escapeIntoJavaString(strActiveWhenCell.replace("\"", "'")) + "\");");
				}
				else{
					String expressionForActiveWhenId = assembler.getUIAssembly().getStreamUniqueID();
					isActiveWhenCondition=true;
					assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addWhen(\"" + strActiveWhenCell.replace('"', '\'') + "\", " + expressionForActiveWhenId + ");"); 
					assembler.getUIAssembly().emitMetadataAsRaw(UIComponentConstants.PYLGACTIVEWHENID.getNormalizedName(), expressionForActiveWhenId, "pxWhenIdentifiersForActiveWhen");
					assembler.getUIAssembly().emitEmbedMetadata(UIComponentConstants.PXWHENIDENTIFIERS.getNormalizedName(), "pxWhenIdentifiersForActiveWhen", "pg_layoutGroupMeta");
					assembler.emitln("activeWhenList.add(\"" + i + ";EXP=\"+"+expressionForActiveWhenId+");");
				} 
				
				// The server evaluation of the active condition is emitted in both cases, so
				// isActiveLayout reflects it at stream time even for client-side conditions.
				assembler.emitln("isActiveLayout=pzAuto.handleEvaluateWhen("+ assembler.getStreamWhenExpressionCode(null, strActiveWhenCell)+ ","+ "\"" + StringUtils.escapeIntoJavaString(strActiveWhenCell) + "\"" +",\"cell\", \"visible\" ); ");

				/*a cell that is disabled on the server is not active*/

				String strDisableWhen = pg_innerSection.getString("pyContainerDisableWhen");
				boolean cellIsClientDisable = pg_innerSection
						.getBoolean("pyIsClientDisableWhen");  

				// A server-side disable condition overrides an active result. A client-side or
				// empty one leaves isActiveLayout as evaluated.
				if(!cellIsClientDisable && !"".equals(strDisableWhen)){

					assembler.emitln("if(isActiveLayout) {");
					assembler.emitln("isActiveLayout = !pzAuto.handleEvaluateWhen("+ assembler.getStreamWhenExpressionCode(null, strDisableWhen)+ ","+ "\"" + StringUtils.escapeIntoJavaString(strDisableWhen) + "\"" +",\"cell\", \"visible\" ); ");
					assembler.emitln("}");
				}			

				// Example: cell 2 is active but hidden by its display condition, which sets state
				// 2. Cell 3 is active and displayed, which sets state 1 and indexActiveLayout 3.
				// Later cells no longer change either value.
				assembler.emitln("if(flagAnyActiveWhenState == 0 || flagAnyActiveWhenState == 2) { if(isActiveLayout) {");
				// if active when is set as true then display when condition is checked 
				if(!"".equals(strDisplayWhenCell)){
					assembler.emitln("if(pzAuto.handleEvaluateWhen("+ assembler.getStreamWhenExpressionCode(null, strDisplayWhenCell)+ ","+ "\"" + StringUtils.escapeIntoJavaString(strDisplayWhenCell) + "\"" +",\"cell\", \"visible\" )) ");
					assembler.emitln("{ flagAnyActiveWhenState = 1;  indexActiveLayout = "+i+"; } else {flagAnyActiveWhenState = 2;}"); 
				}else{
					assembler.emitln("  flagAnyActiveWhenState = 1;  indexActiveLayout = "+i+"; "); 
				}
				assembler.emitln("}else flagAnyActiveWhenState = 2; }");

			}
			else{
				// A cell without an active condition is reset explicitly, because isActiveLayout
				// is shared, and a true left by the previous cell would otherwise carry over.
				assembler.emitln("isActiveLayout=false;");
                         
			}
			// A cell with a display condition emits a runtime branch. When visible, the cell
			// chooses the default and active indexes and is counted. When hidden, it is removed
			// from any posted expanded state and recorded in notVisibleLayoutsList.
			if(!"".equals(strDisplayWhenCell)) {

				assembler.emitln("if(pzAuto.handleEvaluateWhen("+ assembler.getStreamWhenExpressionCode(null, strDisplayWhenCell)+ ","+ "\"" + StringUtils.escapeIntoJavaString(strDisplayWhenCell) + "\"" +",\"cell\", \"visible\" )) ");
				assembler.emitln("{").increaseIndent();


				if(!"".equals(strActiveWhenCell)) {
					// active layout index can be retrieved 
					// from template and from the active when property											

					assembler.emitln("if((defaultIndexActiveLayout==0 && isActiveLayout)){").increaseIndent();
					assembler.emitln("defaultIndexActiveLayout= " + i + ";prioritizedActiveLayout = "+i+";");							
					assembler.decreaseIndent().emitln("} else { if(!isActiveLayout){if(defaultIndexActiveLayout == 0 || defaultIndexActiveLayout == expandedGrpIdIndex){defaultIndexActiveLayout = expandedGrpIdIndex;} else {defaultIndexActiveLayout= "+i+";} if(expandedGrpIdIndex==1 && " + i + "==1) defaultIndexActiveLayout = 0; } else if(prioritizedActiveLayout == 0 || indexExpAccordian!=null){ prioritizedActiveLayout = "+i+"; defaultIndexActiveLayout= " + i + ";} else defaultIndexActiveLayout= " + i + "; }");														
				}
				else{
					// active layout index can be retrieved
					// only from the template 
					assembler.emitln("if((expandedGrpId == \"\" || expandedGrpId == null) && defaultIndexActiveLayout==0){").increaseIndent();                   
					assembler.emitln("defaultIndexActiveLayout= " + i + "; /*if("+i+" != 1) prioritizedActiveLayout = "+i+";*/");
					assembler.decreaseIndent().emitln("} else {if(prioritizedActiveLayout == 0) defaultIndexActiveLayout = expandedGrpIdIndex;}");
				}

				if(!hasAlwaysVisibleLayout) {

					// The cell becomes indexActiveLayout when it is active and none was chosen
					// yet, or when nothing is prioritized and it matches the posted index. Its
					// header title is emitted only for group types other than menu or empty.
					assembler.emitln("if(isActiveLayout && indexActiveLayout== 0 || (prioritizedActiveLayout == 0 && expandedGrpId != null && expandedGrpId.length()!= 0 && expandedGrpIdIndex == "+i+")) { ").increaseIndent();
					assembler.emitln("indexActiveLayout = " + i + ";");
					assembler.emitln("if(!\"menu\".equalsIgnoreCase(LGType) && !(\"\".equalsIgnoreCase(LGType))){");
					// The guard and metadata emitted next read l_sectionTitle, a name this class
					// never declares, so they rely on the code generated by pzGenerateHeaderTitle
					// just before them.
					TemplateGenerationUtils.invokeRUF("pega_uiengine_harness", "pzGenerateHeaderTitle" , new Object[] {pg_innerSection, bLocalize, pyGenJava});
					if (isNotJSP) {
						assembler.emitln("if(!\"\".equals(l_sectionTitle)) ");
						assembler.getUIAssembly().emitMetadataAsRaw(lgsectionTitle, "l_sectionTitle", "pg_layoutGroupMeta");
					}
					assembler.emitln("}");
					assembler.decreaseIndent().emitln("}");
				}

				else {                                 
					assembler.emitln("if(isActiveLayout && indexActiveLayout== 0 || (prioritizedActiveLayout == 0 && expandedGrpId != null && expandedGrpId.length()!= 0 && expandedGrpIdIndex == "+i+")) {").increaseIndent();
					assembler.emitln("indexActiveLayout = " + i + ";");
					assembler.emitln("if(!\"menu\".equalsIgnoreCase(LGType) && !(\"\".equalsIgnoreCase(LGType))){");
					TemplateGenerationUtils.invokeRUF("pega_uiengine_harness", "pzGenerateHeaderTitle" , new Object[] {pg_innerSection, bLocalize, pyGenJava});
					if (isNotJSP) {
						assembler.emitln("if(!\"\".equals(l_sectionTitle))");
						assembler.getUIAssembly().emitMetadataAsRaw(lgsectionTitle, "l_sectionTitle", "pg_layoutGroupMeta");
					}
					assembler.emitln("}");
					assembler.decreaseIndent().emitln("}");
				}    

				// At run time numVisibleLayouts counts only the visible conditional cells; the
				// cells without a condition are added as one constant after the loop.
				assembler.emitln("numVisibleLayouts++;");

				// flags that a layout has a visible when condition
				hasVisibleWhenLayout = true;
				// A hidden cell that was posted as expanded is dropped, either from the accordion
				// list (expandedGrpId is cleared once that list empties) or by clearing
				// expandedGrpId directly. When its number equals expandedGrpIdIndex,
				// prioritizedActiveLayout becomes 1.
				assembler.emitln("} else if(expandedGrpId != null && expandedGrpId.length()!= 0 && (expandedGrpIdIndex == "+i+" || (indexExpAccordian!= null &&  Arrays.asList(indexExpAccordian).contains(\""+i+"\")))) { ").increaseIndent();
				assembler.emitln("if(indexExpAccordian!= null){ indexExpAccordian = (String[])org.apache.commons.lang.ArrayUtils.removeElement(indexExpAccordian, \""+i+"\"); if(indexExpAccordian.length == 0) expandedGrpId = null;}");
				assembler.emitln("else{expandedGrpId = null; } if(expandedGrpIdIndex == " +i +") prioritizedActiveLayout = 1; notVisibleLayoutsList.add("+i+");");
				// Otherwise the hidden cell sets a preferred index. If expandedGrpIdIndex (1 when
				// nothing was posted) names another cell, it uses that index, or indexActiveLayout
				// once state 1 is reached. If it names this cell, it uses 1, or the next cell for
				// cell 1. Example: cell 1 hidden with nothing posted gives prioritizedActiveLayout
				// 2.
				assembler.decreaseIndent().emitln("} else { if(expandedGrpId != null && expandedGrpId.length() != 0 && "+i+"!=1){ if(expandedGrpIdIndex != "+i+"){ if(flagAnyActiveWhenState != 1){ prioritizedActiveLayout = expandedGrpIdIndex;}else{prioritizedActiveLayout = indexActiveLayout;} }else prioritizedActiveLayout = 1; /* case if expand index is same with non visible index */ }else{ if(expandedGrpIdIndex != "+i+" ) {if(flagAnyActiveWhenState != 1){ prioritizedActiveLayout = expandedGrpIdIndex; if(defaultIndexActiveLayout == 0)defaultIndexActiveLayout = expandedGrpIdIndex;}else{ prioritizedActiveLayout = indexActiveLayout; if(defaultIndexActiveLayout == 0)defaultIndexActiveLayout = indexActiveLayout;}}else  {prioritizedActiveLayout = "+(i+1)+";}} notVisibleLayoutsList.add("+i+"); }");

			} else {

				// flags that a layout has no visible when condition
				hasAlwaysVisibleLayout = true;
				// Cells with no display condition are counted here. The total is the constant
				// later added to numVisibleLayouts and stored as PYNUMALWAYSVISIBLELAYOUT
				// metadata.
				numAlwaysVisibleLayout ++;	

				// Same default selection as for conditional cells, but without a visibility check
				// around it.
				if(!"".equals(strActiveWhenCell)) {
                                         // active layout index can be retrieved 
                                         // from template and from the active when property				
                                         assembler.emitln("if(defaultIndexActiveLayout==0 && isActiveLayout){").increaseIndent();
                                         assembler.emitln("defaultIndexActiveLayout= " + i + ";prioritizedActiveLayout = "+i+";");

                                         assembler.decreaseIndent().emitln("} else { if(!isActiveLayout){ if(defaultIndexActiveLayout == 0 || defaultIndexActiveLayout == expandedGrpIdIndex){defaultIndexActiveLayout = expandedGrpIdIndex;} else {defaultIndexActiveLayout= "+i+";} if(expandedGrpIdIndex==1 && " + i + "==1) defaultIndexActiveLayout = 0; } else if(prioritizedActiveLayout == 0 || indexExpAccordian!=null){ prioritizedActiveLayout = "+i+"; defaultIndexActiveLayout= " + i + ";} else defaultIndexActiveLayout= " + i + "; }");
                                }
                                else{
                                         // active layout index can be retrieved
                                         // only from the template 
                                         assembler.emitln("if((expandedGrpId == \"\" || expandedGrpId == null) && defaultIndexActiveLayout==0){").increaseIndent();
                                         assembler.emitln("defaultIndexActiveLayout= " + i + "; /*if("+i+" != 1) prioritizedActiveLayout = "+i+";*/");
                                         assembler.decreaseIndent().emitln("}else {if(prioritizedActiveLayout == 0) defaultIndexActiveLayout = expandedGrpIdIndex;}");
                                }                                   

				if(!hasAlwaysVisibleLayout) {

					if(hasVisibleWhenLayout) {	
						assembler.emitln("if(isActiveLayout && indexActiveLayout== 0 || (prioritizedActiveLayout == 0 && expandedGrpId != null && expandedGrpId.length()!= 0 && expandedGrpIdIndex == "+i+")) { ").increaseIndent();
						assembler.emitln("indexActiveLayout= " + i + ";");
						assembler.emitln("if(!\"menu\".equalsIgnoreCase(LGType) && !(\"\".equalsIgnoreCase(LGType))){");						
						TemplateGenerationUtils.invokeRUF("pega_uiengine_harness", "pzGenerateHeaderTitle" , new Object[] {pg_innerSection, bLocalize, pyGenJava});
						if (isNotJSP) {
							assembler.emitln("if(!\"\".equals(l_sectionTitle))");
							assembler.getUIAssembly().emitMetadataAsRaw(lgsectionTitle, "l_sectionTitle", "pg_layoutGroupMeta");
						}
						assembler.emitln("}");
						assembler.decreaseIndent().emitln("}");										
					} else {
						assembler.emitln("if(isActiveLayout && indexActiveLayout== 0 || (prioritizedActiveLayout == 0 && expandedGrpId != null && expandedGrpId.length()!= 0 && expandedGrpIdIndex == "+i+")) { ").increaseIndent();
						assembler.emitln("indexActiveLayout= " + i + ";");
						assembler.emitln("if(!\"menu\".equalsIgnoreCase(LGType) && !(\"\".equalsIgnoreCase(LGType))){");
						TemplateGenerationUtils.invokeRUF("pega_uiengine_harness", "pzGenerateHeaderTitle" , new Object[] {pg_innerSection, bLocalize, pyGenJava});
						if (isNotJSP) {
							assembler.emitln("if(!\"\".equals(l_sectionTitle))"); 
							assembler.getUIAssembly().emitMetadataAsRaw(lgsectionTitle, "l_sectionTitle", "pg_layoutGroupMeta");
						}
						assembler.emitln("}");
						assembler.decreaseIndent().emitln("}");
					}
				} else {
					assembler.emitln("if((isActiveLayout && indexActiveLayout== 0) || (prioritizedActiveLayout == 0 && expandedGrpId != null && expandedGrpId.length()!= 0 && expandedGrpIdIndex == "+i+")) { ").increaseIndent();
					assembler.emitln("indexActiveLayout= " + i + ";");
					assembler.emitln("if(!\"menu\".equalsIgnoreCase(LGType) && !(\"\".equalsIgnoreCase(LGType))){");
					TemplateGenerationUtils.invokeRUF("pega_uiengine_harness", "pzGenerateHeaderTitle" , new Object[] {pg_innerSection, bLocalize, pyGenJava});
					if (isNotJSP) {
						assembler.emitln("if(!\"\".equals(l_sectionTitle))");
						assembler.getUIAssembly().emitMetadataAsRaw(lgsectionTitle, "l_sectionTitle", "pg_layoutGroupMeta");
					}
					assembler.emitln("}");
					assembler.decreaseIndent().emitln("}");
				}
				
			}

		}
		
                /* update indexActiveLayout */
         	assembler.emitln("if(defaultIndexActiveLayout != 0 && defaultIndexActiveLayout != indexActiveLayout) { ").increaseIndent();
		// When the fallback and the chosen active cell disagree, the active choice is dropped and
		// the prioritized index, if any, becomes the default.
		assembler.emitln(" /*if(flagAnyActiveWhenState == 1){ prioritizedActiveLayout = indexActiveLayout; } */ indexActiveLayout=0;");
		assembler.emitln("if(prioritizedActiveLayout!=0) defaultIndexActiveLayout=prioritizedActiveLayout;");
		assembler.decreaseIndent().emitln("}");
		
		// A final state of 2 means the active-when checks ended without a cell that was both
		// active and displayed. The default then becomes the prioritized index, or else the posted
		// one.
		assembler.emitln("if(flagAnyActiveWhenState == 2) { if(prioritizedActiveLayout != 0) defaultIndexActiveLayout = prioritizedActiveLayout; else defaultIndexActiveLayout = expandedGrpIdIndex; indexActiveLayout = 0; }"); //Here indexActiveLayout is reset
		// Moves the default past hidden cells. Example: hidden cells [2, 3] with default 2. At j=0
		// it moves to 3, which is still hidden; at j=1 it moves to 4, which is not hidden, and the
		// loop stops.
		assembler.emitln(" int j = 0;");                                                                                                                                                     
                assembler.emitln(" while (notVisibleLayoutsList.size() > j) {");
                assembler.emitln(" if(notVisibleLayoutsList.contains(defaultIndexActiveLayout)) { ");
                assembler.emitln(" defaultIndexActiveLayout = (notVisibleLayoutsList.get(j) + 1); ");
                assembler.emitln(" if(!notVisibleLayoutsList.contains(defaultIndexActiveLayout)) break;");
                assembler.emitln(" }");
                assembler.emitln(" j++;");
                assembler.emitln(" }");
		
		/* default rendering of the layout based on the active layout index*/
		assembler.emitln("if (indexActiveLayout == 0 || ((\"menu\".equalsIgnoreCase(LGType)) || (\"\".equalsIgnoreCase(LGType)))) { ").increaseIndent();
		// With no active cell, or for menu or untyped groups, a default of 0 becomes 1. The third
		// pass below then emits the title of the default cell.
		assembler.emitln("if(defaultIndexActiveLayout== 0) { ").increaseIndent();
		assembler.emitln("defaultIndexActiveLayout= 1;");
		assembler.decreaseIndent().emitln("}");

		// Third pass: one emitted branch per cell sets indexActiveLayout and emits the header
		// title when that cell is the default.
		i = 0;
		itercells = cp_pyCells.iterator();
		String isLabelJSP = "false";
		while (itercells.hasNext()) {
			i++;
			ClipboardProperty cp_thisCell = (ClipboardProperty) itercells
                       .next();
			ClipboardPage pg_thisCell = cp_thisCell.getPageValue();
			ClipboardProperty cp_thisSection = pg_thisCell.getProperty(
                  "pySections").getPropertyValue(1);
			ClipboardPage pg_innerSection = cp_thisSection.getPageValue();
			sectionTitle = pg_innerSection.getProperty("pyTitle").getStringValue();
			isNotJSP = (Boolean) TemplateGenerationUtils.invokeRUF("pega_procom_harness","IsNotJSP", new Object[]{sectionTitle});
			assembler.emitln("if(defaultIndexActiveLayout=="+i+") { ").increaseIndent();
			assembler.emitln("indexActiveLayout= " + i + ";");
			TemplateGenerationUtils.invokeRUF("pega_uiengine_harness", "pzGenerateHeaderTitle" , new Object[] {pg_innerSection, bLocalize, pyGenJava});
			if (isNotJSP) {
				assembler.emitln("if(!\"\".equals(l_sectionTitle))");
				assembler.getUIAssembly().emitMetadataAsRaw(lgsectionTitle, "l_sectionTitle", "pg_layoutGroupMeta");
			}
			assembler.decreaseIndent().emitln("}");
		}
		assembler.decreaseIndent().emitln("}");

		// Adds the generation-time count of cells without a display condition to the runtime count
		// of visible conditional cells.
		if(numAlwaysVisibleLayout > 0)
			assembler.emitln("numVisibleLayouts+=" + numAlwaysVisibleLayout +";");

		// create a runtime property called custom css and add it to
		// runtime context tree				
		if (!StringUtils.isLiteral(customCSS)) {			
			// A custom class that isLiteral rejects is registered as a runtime property. Its
			// double quotes are escaped for the emitted string literal, and any exception at run
			// time is ignored.
			assembler.emitln("try{");
			assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addProperty(\"" + customCSS.replaceAll("\"", "\\\\\"") + "\");");
			assembler.emitln("}catch(Exception ex){");
			assembler.emitln("}");
		}

		// close the layout group header
		assembler.emitln("if(pzAuto.getUIComponentRuntime().getTemplatingUIStatus() != 'Y') {").increaseIndent();
		// Closes the heading opened in the nav div, then the nav div itself.
		assembler.emitASconst("</"+layoutGroupItemsHeadingLevel+"></div>");
		assembler.emitln("}");

		// Declared before the cell methods are called, because their emitted accordion logic adds
		// each expanded cell to it; the accordion's hidden input reads it afterwards.
		assembler.emitln("List<Integer> visibleLayoutsListInAccordion = new ArrayList<Integer>();");
		/* TEMPLATING */
		assembler.emitln("if(pzAuto.getUIComponentRuntime().getTemplatingUIStatus() == 'Y') {").increaseIndent();
		// Under templating, the markup settings gathered above are stored as metadata on
		// pg_layoutGroupMeta instead of being written as HTML.
		assembler.getUIAssembly().emitMetadataIfNotEmpty(UIComponentConstants.PYINSPECTORDATA.getNormalizedName(), sInspectorLayoutData, "pg_layoutGroupMeta", "LayoutGroup");
		assembler.emitln("if(!repeatSelected.isEmpty()){");
		// The per-row expanded values read inside a repeat are stored as one JSON object string,
		// and only when at least one was read.
		assembler.emitln("org.json.simple.JSONObject JSONRepeatObj = new org.json.simple.JSONObject(repeatSelected);");
		assembler.getUIAssembly().emitMetadataAsRaw(UIComponentConstants.PYLGACTIVEINREPEATMAP.getNormalizedName(), "JSONRepeatObj.toString()", "pg_layoutGroupMeta");
		assembler.emitln("}");
        assembler.getUIAssembly().emitMetadataIfNotEmpty(UIComponentConstants.PYISLABELJSP.getNormalizedName(), isLabelJSP, "pg_layoutGroupMeta", "LayoutGroup");
		assembler.getUIAssembly().emitMetadataIfNotEmpty(UIComponentConstants.PYTOURID.getNormalizedName(), tourID, "pg_layoutGroupMeta", "LayoutGroup");
		// This id is the stripped stream name plus section id, without the LayoutGroup and LG
		// prefixes that LGTabGrpId carries.
		assembler.getUIAssembly().emitMetadataIfNotEmpty(UIComponentConstants.PYLGTABGRPID.getNormalizedName(),(String)TemplateGenerationUtils.invokeRUF("pega_rules_string", "stripSpecialChars", new Object[]{aSectionPage.getTopLevelPage().getString(
				"pyStreamName")+ aSectionPage.getParentPage().getString(
				"pySectionId")}),"pg_layoutGroupMeta", "LayoutGroup");
		assembler.getUIAssembly().emitMetadataIfNotEmpty(UIComponentConstants.PYISPARENTLG.getNormalizedName(), String.valueOf(isDirectChildLayoutGroup), "pg_layoutGroupMeta", "LayoutGroup");
		assembler.getUIAssembly().emitMetadataIfNotEmpty(
				UIComponentConstants.PYLAYOUTGROUPFORMAT
				.getNormalizedName(), pyLayoutGroupFormat,"pg_layoutGroupMeta", "LayoutGroup");
		assembler.getUIAssembly().emitMetadataIfNotEmpty(
				UIComponentConstants.PYISSTRETCHENABLED
				.getNormalizedName(), isStretchTabsEnabled,"pg_layoutGroupMeta", "LayoutGroup");
		assembler.getUIAssembly().emitMetadataIfNotEmpty(
				UIComponentConstants.PYNUMBEREDACCORDION
						.getNormalizedName(), isNumberedAccordion,
				"pg_layoutGroupMeta", "LayoutGroup");
		assembler.getUIAssembly().emitMetadataIfNotEmpty(
				UIComponentConstants.PYARIALABEL
						.getNormalizedName(), ariaLabel,
				"pg_layoutGroupMeta", "LayoutGroup");
		assembler.getUIAssembly().emitMetadataIfNotEmpty(UIComponentConstants.PYNUMALWAYSVISIBLELAYOUT.getNormalizedName(), String.valueOf(numAlwaysVisibleLayout), "pg_layoutGroupMeta", "LayoutGroup");	
		assembler.getUIAssembly().emitMetadataIfNotEmpty(UIComponentConstants.PYCUSTOMCSS.getNormalizedName(), customCSS, "pg_layoutGroupMeta", "LayoutGroup");	
		assembler.getUIAssembly().emitMetadataIfNotEmpty(UIComponentConstants.PYLGCLASS.getNormalizedName(), lgClass, "pg_layoutGroupMeta", "LayoutGroup");	
		assembler.getUIAssembly().emitMetadataIfNotEmpty(UIComponentConstants.PYINLINESTYLE.getNormalizedName(), inlineStyle, "pg_layoutGroupMeta", "LayoutGroup");	
		assembler.getUIAssembly().emitMetadataIfNotEmpty(UIComponentConstants.PYLGOPTKEYS.getNormalizedName(), lgOptKeys, "pg_layoutGroupMeta", "LayoutGroup");	
		assembler.getUIAssembly().emitMetadataIfNotEmpty(UIComponentConstants.PYLAYOUTGROUPITEMSHEADINGLEVEL.getNormalizedName(),layoutGroupItemsHeadingLevel,"pg_layoutGroupMeta", "LayoutGroup");
		// These two entries are runtime expressions rather than constants, so they are emitted
		// raw.
		assembler.getUIAssembly().emitMetadataAsRaw(UIComponentConstants.PYMENUCONFIGUSINGPAGE.getNormalizedName(), "tools.getStepPage().getReference()","pg_layoutGroupMeta");
		assembler.getUIAssembly().emitMetadataAsRaw(UIComponentConstants.ISMOBILE.getNormalizedName(), "isMobile","pg_layoutGroupMeta");
		assembler.getUIAssembly().emitMetadataIfNotEmpty(UIComponentConstants.PYUNIQUEID.getNormalizedName(), uniqueLayoutId, "pg_layoutGroupMeta", "LayoutGroup");
		// LGType comes from the posted parameter and is stored only when non-empty.
		assembler.emitln("if(!\"\".equals(LGType))");
		assembler.getUIAssembly().emitMetadataAsRaw(UIComponentConstants.LGTYPE.getNormalizedName(), "LGType", "pg_layoutGroupMeta");
		assembler.decreaseIndent().emitln("}");

		/* TEMPLATING ends */

		/* TEMPLATING */
		itercells = cp_pyCells.iterator();
		i = 1;
		boolean activeWhenDiv = false;
		// Active-when output is needed when any client-side or server-side active condition
		// exists. Example: client conditions on cells 1 and 3 turn the text {..1..},{..3..}, into
		// a bracketed list without the trailing comma.
		if (!"".equals(activeWhenJSON)) {
			activeWhenDiv = true;
			activeWhenJSON = "[" + activeWhenJSON.substring(0, activeWhenJSON.length()-1) + "]";
		}
		else if (isActiveWhenCondition)
			activeWhenDiv = true;
		if(activeWhenDiv) {
			// Without templating, a span carries the JSON for client evaluation; the JSON is empty
			// when only server conditions exist. With templating, activeWhenList becomes an
			// expression group whose id is stored in metadata.
			assembler.emitln("if(pzAuto.getUIComponentRuntime().getTemplatingUIStatus() != 'Y') {").increaseIndent();
			assembler.emitASconst("<span class=\"layout-active-when\" data-activewhen = '" + activeWhenJSON +"' ></span>");
			assembler.emitln("}else {");
			assembler.emitln("com.lanritec.belvarex.priv.runtime.ui.IExpression expression = null;");
			assembler.emitln("String expressionId = " + assembler.getUIAssembly().getStreamUniqueID() + ";");
			assembler.emitln("expression = pzAuto.getUIComponentRuntime().getExpressionEvaluator().addExpressionGroup(\"activeWhen\",activeWhenList, expressionId);");
			assembler.emitln("if(!StringUtils.isBlank(expressionId)) {").increaseIndent();
			assembler.getUIAssembly().emitMetadataAsRaw(UIComponentConstants.PYEXPRESSIONID.getNormalizedName(), "expressionId", "pg_layoutGroupMeta");
			assembler.decreaseIndent().emitln("}");
			assembler.emitln("}");
		}
		/* TEMPLATING ends */

		generateLayoutIncludesMethod();
		// The posted expanded value is kept when present; otherwise the chosen indexActiveLayout
		// is used. The hidden inputs below post it back under the same parameter name for the next
		// render.
		assembler.emitln("lgExpandedGrpIdHidden= (tools.getParamCSF(\"EXPANDED"+LGTabGrpId+"\") != \"\" && tools.getParamCSF(\"EXPANDED"+LGTabGrpId
				+"\") != null) ? tools.getParamCSF(\"EXPANDED"+LGTabGrpId
				+"\") : indexActiveLayout+\"\";");
		assembler.emitln("if(pzAuto.getUIComponentRuntime().getTemplatingUIStatus() != 'Y') {").increaseIndent();
		// Closes the inner div opened for nested groups.
		if (this.isDirectChildLayoutGroup) 
			assembler.emitASconst("</div>");				
		assembler.decreaseIndent().emitln("}");
		// Non-accordion groups post one index. Accordions post their expanded visible cells as a
		// comma list, falling back to lgExpandedGrpIdHidden when there are none. Example: the list
		// [1, 3] becomes 1,3 once the regex removes brackets and spaces.
		assembler.emitln("if(!\"accordion\".equals(LGType)){");			
		assembler.emitln("if(indexActiveLayout == 0) {");
		assembler.emitln("if(pzAuto.getUIComponentRuntime().getTemplatingUIStatus() != 'Y') {").increaseIndent();
		assembler.emitASconst("<input type='hidden' name='EXPANDED"+LGTabGrpId+"' value='").emitASraw(
				"lgExpandedGrpIdHidden").emitASconst("'/>").emitln("");

		assembler.decreaseIndent().emitln("}");
		assembler.decreaseIndent().emitln("} else {");
		assembler.emitln("if(pzAuto.getUIComponentRuntime().getTemplatingUIStatus() != 'Y') {").increaseIndent();
		assembler.emitASconst("<input type='hidden' name='EXPANDED"+LGTabGrpId+"' value='").emitASraw(
				"indexActiveLayout").emitASconst("'/>").emitln("");
		assembler.decreaseIndent().emitln("}");
		assembler.decreaseIndent().emitln("}");
		assembler.emitln("}else {");
		assembler.emitln("if(visibleLayoutsListInAccordion.size() > 0){");
		assembler.emitln("commaSeparateList = visibleLayoutsListInAccordion.toString().replaceAll(\"[\\\\s\\\\[\\\\]]\", \"\");");
		assembler.emitln("if(pzAuto.getUIComponentRuntime().getTemplatingUIStatus() != 'Y') {").increaseIndent();
		assembler.emitASconst("<input type='hidden' name='EXPANDED"+LGTabGrpId+"' value='").emitASraw(
				"commaSeparateList").emitASconst("'/>").emitln("");
		assembler.decreaseIndent().emitln("}");
		assembler.emitln("} else {");
		assembler.emitln("if(pzAuto.getUIComponentRuntime().getTemplatingUIStatus() != 'Y') {").increaseIndent();
		assembler.emitASconst("<input type='hidden' name='EXPANDED"+LGTabGrpId+"' value='").emitASraw(
				"lgExpandedGrpIdHidden").emitASconst("'/>").emitln("");
		assembler.decreaseIndent().emitln("}");
		assembler.emitln("}");
		assembler.emitln("}");
		assembler.emitln("if(pzAuto.getUIComponentRuntime().getTemplatingUIStatus() != 'Y') {").increaseIndent();
		// Posts LGType back under the name read as LGTypeHiddenId, then closes the container div.
		assembler.emitASconst("<input type='hidden' name='LGType"+LGTabGrpId+"' value='").emitASraw(
				"tools.getParamCSF(LGTypeHiddenId)").emitASconst("'/>").emitln("");
		assembler.emitASconst("</div>");
		assembler.decreaseIndent().emitln("}");

		// Adding runtime property for LG expanded tab Id hidden
		assembler.emitln("if(pzAuto.getUIComponentRuntime().getTemplatingUIStatus() == 'Y') {").increaseIndent();
		// Templating counterpart of the hidden inputs; endComponent closes the component begun in
		// initializeComponentAssembly.
		assembler.emitln("cc_lg.addPropertyToMetadata(\""+UIComponentConstants.PYLGEXPANDEDGRPIDHIDDEN.getNormalizedName()+"\",lgExpandedGrpIdHidden);");
		assembler.emitln("if(!\"\".equals(commaSeparateList)) ");
		assembler.emitln("cc_lg.addPropertyToMetadata(\""+UIComponentConstants.PYCOMMASEPARATELIST.getNormalizedName()+"\",commaSeparateList);");
		assembler.emitln("cc_lg.addPropertyToMetadata(\""+UIComponentConstants.PYINDEXACTIVELAYOUT.getNormalizedName()+"\",indexActiveLayout+\"\");");
		assembler.emitln("cc_lg.addAdditionalBundles(\"LGBundle\",\"pzPega_layout_group_scripts\");");
		assembler.emitln("cc_lg.addAdditionalBundles(\"ControlMenu\",\"pzPega_control_menu_scripts\");");
		assembler.emitln("cc_lg.endComponent();");
		assembler.decreaseIndent().emitln("}");
	}


	/**
	 * Generate code which sets the templating status to Y
	 * when templating UI is enabled, so that this information can be
	 * used by the rest of the generated stream.
	 *
	 */
	private void generateTemplatingStatusMarkup() {

		// Emitted first in generateLayoutGroup because every later templating check in the emitted
		// code reads this status.
		assembler.emitln("if(pzAuto.getUIComponentRuntime().isTemplatingUIEnabled()) {");
		assembler.emitln("pzAuto.getUIComponentRuntime().setTemplatingUIStatus('Y');");
		assembler.emitln("}");
	}
	
	/**
	 * When templating is off, emits a call to the include method named by the text
	 * pzGenerateInclude returns; the appended () turns that text into a call statement.
	 */
	private void generateLayoutGroupFragment() {

		assembler.emitln("if (!pzAuto.getUIComponentRuntime().isTemplatingUIEnabled()) {");
		assembler.emitln(TemplateGenerationUtils.invokeRUF("pega_uiengine_harness", "pzGenerateInclude", new Object[] {"pzLayoutGroupIncludes" , "pzLayoutGroup_Includes", "NoInput", "Rule-HTML-Fragment", true, null, pyGenJava}) + "();");
		assembler.emitln("}");
	}
	
	/**
	 * Wraps the code from DeferLoadRetrievalActivity in a separate generated method, guarded to
	 * skip offline templates, then emits one call to it at the current position.
	 */
	private void pzInvokeDeferLoadActivity() {
		String methodName = "pzInvokeDeferLoadActivity";
		IGeneratedMethod method = assembler.createMethod(methodName, true);

		assembler.emit("public void ");
		method.insertMethodName(method.put(""));
		assembler.emitln("() {");
		assembler.emitln("if(!pega_uiengine_offlinesupport.pzIsForOfflineTemplate()){");
	
		LayoutGeneratorUtils.DeferLoadRetrievalActivity(aSectionPage.getParentPage(), pyGenJava, (AssemblyStreamSupport)assembler);
		
	        assembler.emitln("}");
	        assembler.emitln("}");

		// The method name is only final after close, which returns it for the call emitted next.
		methodName = method.close();
		assembler.emitln(methodName + "();");
		this.strDeferLoadActivityMethod = methodName;
	}
	
	/**
	 * Must run before any metadata is emitted into pg_layoutGroupMeta. cc_lg is declared in every
	 * mode but begins a component only under templating, matching the endComponent at the end.
	 */
	private void initializeComponentAssembly() {
		assembler.getUIAssembly().emitNewMetadataInstance("pg_layoutGroupMeta");
		assembler.emitln("IUIComponent cc_lg = null;");
		assembler.emitln("cc_lg = pzAuto.getUIComponent();");
		assembler.emitln("if(pzAuto.getUIComponentRuntime().getTemplatingUIStatus() == 'Y') {").increaseIndent();
		assembler.emitln("cc_lg.beginComponent(\"LayoutGroup\",pg_layoutGroupMeta);");
		assembler.emitln("}");
	}

	/**
	 * For each cell, emits two generated methods and a runtime branch that picks one: the
	 * template-metadata method under templating, the markup method otherwise. Both receive the
	 * index chosen by the emitted accordion logic and numVisibleLayouts.
	 */
	private void generateLayoutIncludesMethod() {
		ClipboardProperty cp_pyTable = aSectionPage.getProperty("pyTable");
		ClipboardPage pg_pyTable = cp_pyTable.getPageValue();
		ClipboardProperty cp_pyRows = pg_pyTable.getProperty("pyRows");

		ClipboardProperty cp_pyCells = cp_pyRows.getPageValue(1).
		getProperty("pyCells");

		Iterator itercells = cp_pyCells.iterator();

		int i=1;
		while (itercells.hasNext()) {
			ClipboardProperty cp_thisCell = (ClipboardProperty) itercells.next();
			// cellIndex is the cell's position in pyCells as reported by indexOf, used for
			// template metadata. The markup method gets the loop counter i, which starts at 1.
			int cellIndex = cp_thisCell.indexOf();
			ClipboardPage pg_thisCell = cp_thisCell.getPageValue();

			// pass the numbered accordion setting on to the cell
		     ClipboardProperty pyNumberedAccordion=aSectionPage.getParentPage().getIfPresent("pyNumberedAccordion");
			 if(null != pyNumberedAccordion)
			 {
		          pg_thisCell.put(pyNumberedAccordion);
			 }
			// generate the cell templates in separate methods
			IDynamicLayoutCellTemplateMetaDataGeneratorImpl iDLCellTmplt = new DynamicLayoutCellTemplateMetaDataGeneratorImpl
                              ((AssemblyStreamSupport)assembler, pyGenJava);

			assembler.emitln("if(pzAuto.getUIComponentRuntime().getTemplatingUIStatus() == 'Y') {").increaseIndent();
			IGeneratedMethod layoutGroupTempCellMethod = assembler.createMethod("layoutGroupTemplateCell", true);
			assembler.emit("\n\npublic int ");
			StringBuffer tmpName = layoutGroupTempCellMethod.put("");
			layoutGroupTempCellMethod.insertMethodName(tmpName);
			// Signature shared by both cell methods; the template method returns the index
			// unchanged.
			assembler.emitln("( int index, int numVisibleLayouts ) {").increaseIndent();
			assembler.emitln("String labelName=\"\";");
			iDLCellTmplt.generateCellTemplateMetaData(pg_thisCell, cellIndex, this.bLocalize);
			assembler.emitln("return index;");
			assembler.decreaseIndent().emitln("}");
			String tempMethodName = layoutGroupTempCellMethod.close();
			
			// In accordions, a cell listed as expanded becomes indexActiveLayout and is recorded
			// as visible. While a list is present, cell 1 otherwise resets it to 0, and then a
			// prioritized cell that is not hidden overrides it. Other group types pass
			// indexActiveLayout unchanged.
			assembler.emitln("if(\"accordion\".equals(LGType)){");
			assembler.emitln("if(indexExpAccordian != null && Arrays.asList(indexExpAccordian).contains(\""+i+"\")){");
			assembler.emitln("indexActiveLayout = "+i+"; visibleLayoutsListInAccordion.add(indexActiveLayout);");
			assembler.emitln("} else  {");
			assembler.emitln(" if(indexExpAccordian != null && " + i + "==1){ indexActiveLayout = 0; }  } if(prioritizedActiveLayout !=0 && !notVisibleLayoutsList.contains(prioritizedActiveLayout)) indexActiveLayout = prioritizedActiveLayout;");
			assembler.emitln("}");
			assembler.emit(tempMethodName + "(indexActiveLayout, numVisibleLayouts );\n\t");

			assembler.emitln(" }else{ ");
			IGeneratedMethod layoutGroupCellMethod = assembler.createMethod("layoutGroupCell", true);
			assembler.emit("\n\npublic int ");
			StringBuffer methodName = layoutGroupCellMethod.put("");
			layoutGroupCellMethod.insertMethodName(methodName);
			assembler.emitln("( int index, int numVisibleLayouts ) {").increaseIndent();

			iDLCellTmplt.generateCell(pg_thisCell, i, this.bLocalize);
			assembler.decreaseIndent().emitln("}");
			String lgMethodName = layoutGroupCellMethod.close();
			assembler.emitln("if(\"accordion\".equals(LGType)){");
			assembler.emitln("if(indexExpAccordian != null && Arrays.asList(indexExpAccordian).contains(\""+i+"\")){");
			assembler.emitln("indexActiveLayout = "+i+"; visibleLayoutsListInAccordion.add(indexActiveLayout);");
			assembler.emitln("} else  {");
			assembler.emitln(" if(indexExpAccordian != null && " + i + "==1){ indexActiveLayout = 0; }  } if(prioritizedActiveLayout !=0 && !notVisibleLayoutsList.contains(prioritizedActiveLayout)) indexActiveLayout = prioritizedActiveLayout;");
			assembler.emitln("}");
			assembler.emit(lgMethodName + "(indexActiveLayout, numVisibleLayouts );\n\t");
			assembler.decreaseIndent().emitln("}");
			i++;
		}

	}
	
	/**
	 * Generates a method from the JSP fragment text on the support target, restores the previous
	 * focus, and emits a call to it inside beginNonTemplate. The endNonTemplateComponent call is
	 * emitted after the block, so it runs whether or not the method was called.
	 */
	public void pzGenerateLabelCellNameForJSP(String strValue){
		this.assembler.focusOnSupport();
		IGeneratedMethod labelMethod = this.assembler
				.createMethod("GeneralLabelJSPFragment", true);
		assembler.emitln("public void ");
		labelMethod.insertMethodName(labelMethod.put(""));
		assembler.emitln("() {");
		assembler.generateJSPFragment(strValue);
		assembler.emitln("}");

		String methodName = labelMethod.close();
		this.assembler.restoreFocus();		
		// Each emitted call gets its own stream unique id from the UI assembly.
		assembler.emitln("if(pzAuto.getUIComponentRuntime().getRuntimeContextTree().beginNonTemplate("+assembler.getUIAssembly().getStreamUniqueID()+")){");
		assembler.emitln(methodName + "();");
		assembler.emitln("} pzAuto.getUIComponentRuntime().getRuntimeContextTree().endNonTemplateComponent();");
	}

}
