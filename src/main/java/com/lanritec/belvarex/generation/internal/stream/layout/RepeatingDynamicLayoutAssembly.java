/*
 * Generates Java source that renders a repeating dynamic layout, a list whose rows all reuse one
 * cell layout, both as direct markup and as client-template metadata. doAssembly calls
 * generateRDL, which reads the section and parent layout pages into fields, emits a shared
 * simpleLayoutCell method, then the template method pzTemplateRDL with its metadata, and last the
 * non-template markup that loops over the page list. Later steps call methods whose names earlier
 * steps store in fields, and emitted code uses runtime variables that earlier emitted code
 * declares, so this order must hold. All output goes through the inherited assembler.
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
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.belvarex.pub.generator.ILayoutGenerator;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class RepeatingDynamicLayoutAssembly extends ComponentAssembly implements IUIComponentAssembly {

	/**
	 * Holds the same text as the runtime variable name pgRDMetadata that generateTemplateRDL
	 * declares in the generated code.
	 */
	private static final String RDLMETADATAPAGE = "pgRDMetadata";

	/**
	 * Registers this class's version marker with ModuleVersion once, when the class is loaded; the
	 * string is passed on as it stands.
	 */
	private static final String VERSION = ModuleVersion.register(
			"$\u0049d: RepeatingDynamicLayoutAssembly.java 207176 2016-08-05 15:53:32Z devuser $");

	private static final LogHelper oLog = new LogHelper(RepeatingDynamicLayoutAssembly.class);

	/**
	 * Logger named by a fixed text rather than by this class, so doAssembly's per-section debug
	 * line is written under "SectionStreamAssembly".
	 */
	private static final LogHelper oStreamAssemblyLog = new LogHelper("SectionStreamAssembly");

	/**
	 * Read from the parent layout page; a deferred layout emits and calls the deferred-load method
	 * only while this is false, see pzInvokeDeferLoadActivity.
	 */
	private boolean isTabbedHeader;

	/**
	 * True when the parent layout asks for deferred loading; it also makes the generated code fall
	 * back to the pyLayoutMethodName client parameter when LAYOUT_METHOD_NAME is empty, and makes
	 * the template component force a reload.
	 */
	private boolean isLoadDeferred;

	/**
	 * Row details mode: adds the pointer class, the click handler, the details flow action
	 * attribute and the hidden RDLShowDetails node in both render paths.
	 */
	private boolean bRDLShowDetails;

	/**
	 * Section page being rendered, set once from the inherited pg_thisSection; its parent page
	 * carries the layout-level settings read in initializeFieldVariables.
	 */
	private ClipboardPage aSectionPage;

	/**
	 * Passed on to generateCellTemplateMetaData for the template branch of the generated
	 * simpleLayoutCell method.
	 */
	private boolean bLocalize;

	/**
	 * Parent page pyInlineStyle after pzCSSAddpx, with single quotes turned into double quotes and
	 * trimmed; empty means no style attribute is written.
	 */
	private String inlineStyle = "";

	/**
	 * Either "" or "pointer" in show-details mode; added to every content class list.
	 */
	private String pointerClass = "";

	/**
	 * Space-separated extra classes built in initializeFieldVariables; it starts empty and only
	 * ever has text appended, each piece with a leading space.
	 */
	private String floatClass = "";

	/**
	 * Either empty or a complete data-hidecolumns attribute whose value is both, left or right;
	 * written right after the class attribute closes.
	 */
	private String hideColumns = "";

	/**
	 * Lower-cased pyLayoutOtherFormat with spaces as underscores, or "Stacked" when swipe is on;
	 * empty makes the class lists fall back to layout-content-default.
	 */
	private String pyLayoutFormat;

	/**
	 * The pyTable property and its page hold the rows and cells; only the first cell of the first
	 * row is used as the row layout.
	 */
	private ClipboardProperty cp_pyTable;

	private ClipboardPage pg_pyTable;

	private String customCSS = "";

	/**
	 * Inspector metadata text from pzGenerateUIInspectorMetaData, written into the markup and into
	 * the template section metadata.
	 */
	private String sInspectorLayoutData;

	/**
	 * Flow action named in data-details-flowaction and packaged for offline templates; empty skips
	 * both.
	 */
	private String RDLDetailsFlowAction;

	/**
	 * Page name used for the details page and offline packaging; initializeFieldVariables shows
	 * how it is formed.
	 */
	private String packagePageName;

	/**
	 * Name of the generated GetRDLRow method; empty until generateMetadataProperties sets it,
	 * which happens inside generateTemplateRDL, before generateNonTemplateRDL reads it for
	 * data-rowmethodname and the details node.
	 */
	private String RDLRowMethodName = "";

	/**
	 * When non-empty, set as the PrimaryDetailsSection parameter around the details include and
	 * removed again afterwards.
	 */
	private String RDLDetailsPrimarySection;

	/**
	 * Section included to show row details; defaults to pzRDLRowDetailsTemplate when the section
	 * leaves it blank.
	 */
	private String RDLRowDetailsTemplate;

	/**
	 * Section included under non-template rendering when progressive loading has no more rows.
	 */
	private String RDLNoMoreData;

	/**
	 * True for Flexbox or SimpleDiv layout mode; passed to the cell generators through the
	 * flexBoxDL parameter and adds the flex class.
	 */
	private boolean flexBoxDL;

	/**
	 * Final name of the generated simpleLayoutCell method, set by generateSimpleLayoutCell; every
	 * later row loop emits calls to it, so that method must be generated first.
	 */
	private String strSimpleLayoutCellMethod;

	/**
	 * Name of the generated deferred-load method; set only when isLoadDeferred is true and
	 * isTabbedHeader false, the same condition under which generateNonTemplateRDL emits a call to
	 * it.
	 */
	private String strDeferLoadActivityMethod;

	/**
	 * True when RDLPageMode is not 0; switches the non-template loop to the paged RepeatingRDLCell
	 * method and adds the paginator.
	 */
	private boolean RDLLoadedProgressively;

	/**
	 * Rows per page for progressive loading; keeps its previous value, 0 on a fresh instance, when
	 * the page size text fails to parse.
	 */
	private int RDLPageSize;

	/**
	 * Parsed pyRDLPageMode: 0, also used when parsing fails, is standard; 1 adds the
	 * progressive-useraction class and the load-more paginator section; 1 and 2 both emit the
	 * no-more-data message.
	 */
	private int RDLPageMode;

	/**
	 * Categorized lists always render on the non-template path and add the feature scripts, the
	 * category header metadata and the grouped row loop.
	 */
	private boolean bRDLCategorized;

	/**
	 * Swipe mode forces pyLayoutFormat to "Stacked" and adds the swipe script and a metadata flag.
	 */
	private boolean bEnableSwipe;

	/**
	 * " flex " for flex-box layouts, otherwise empty; put in front of the content class list.
	 */
	private String flexClass = "";

	/**
	 * Refresh condition from pyContainerRefreshWhen, possibly extended with the implicit
	 * add/delete condition; empty means no refresh attributes, expression or change tracking are
	 * generated.
	 */
	private String strRefreshWhen;

	/**
	 * True when initializeFieldVariables appended implicitRefreshConditionForAddDelete to
	 * strRefreshWhen; tells generateNonTemplateRDL to strip it again and is passed to
	 * addExpression.
	 */
	private boolean implicitRefreshConditionAdded;

	/**
	 * The exact text that was appended, including the " || " prefix when it was joined to an
	 * existing condition, so a later replace removes precisely that text.
	 */
	private String implicitRefreshConditionForAddDelete;

	/**
	 * Client-when property list from GetClientWhenProperties for the RWP attribute; set only when
	 * a refresh condition exists.
	 */
	private String strRWP;

	/**
	 * Pre-activity wrapped as an RWA attribute for the markup, or empty; the Orig field keeps the
	 * unwrapped result so generateTemplateRDL can split it into expression activities.
	 */
	private String strRWPreActivity = "";

	/**
	 * Data transform wrapped as a PDT attribute, or empty when neither run-data-transform flag is
	 * set; the Orig field keeps the unwrapped value.
	 */
	private String strDTransform = "";

	private String strRWPreActivityOrig = "";

	private String strDTransformOrig = "";

	/**
	 * Final name of the generated getNextPage method, set by generateNextPageMethod and then
	 * stored in the template metadata.
	 */
	private String newPageMethodName;

	/**
	 * Parent container visibility condition; becomes a showWhen expression only in SimpleDiv mode
	 * when it is a valid client expression and the container's pyIsClientWhen is set.
	 */
	private String strContainerDisplayWhen;

	private boolean isContainerClientWhen;

	/**
	 * Server-side visibility condition of the row cell, set only in progressive modes for a
	 * conditionally visible cell; when non-empty it is sent as pxRowVisibility and the cell is
	 * forced visible while its template metadata is generated.
	 */
	private String rowVisibility = "";
	/**
	 * pyUserData page of the first cell of the first row; generateSimpleLayoutCell overwrites its
	 * pyVisible for a moment and restores it.
	 */
	private ClipboardPage userDataPg;

	public RepeatingDynamicLayoutAssembly(ClipboardPage sectionPage, ClipboardPage layoutPage,
			ClipboardPage pyGenJava, Object[] args) {
		super(layoutPage, pyGenJava);

		// Section data comes from the inherited pg_thisSection, not from the sectionPage
		// parameter.
		aSectionPage = pg_thisSection;
		// args[0] must hold a Boolean: a null fails on unboxing and any other type fails the cast,
		// before any generation starts.
		bLocalize = (Boolean) args[0];

	}

	/**
	 * Performs the layout and assembly of the repeating dynamic layout.
	 */
	@Override
	public String doAssembly() {
		// Logs the section page reference once per assembly.
		oStreamAssemblyLog.debug(this.getClass().getSimpleName() + ": " + aSectionPage.getReference());

		generateRDL();

		// All output is written through the assembler as a side effect, so the return value
		// carries no markup.
		return null;
	}

	private void generateRDL() {

		// Must run first: it fills the fields every later step reads, and it already emits
		// refresh-when helper code and the ShowStream registration into the current output.
		initializeFieldVariables();

		ClipboardProperty cp_pyRows = pg_pyTable.getProperty("pyRows");
		// Only the first row's cells matter; getPageValue(1) is one-based.
		ClipboardProperty cp_pyCells = cp_pyRows.getPageValue(1).getProperty("pyCells");

		Iterator itercells = cp_pyCells.iterator();
		// With no cells there is no row layout to repeat, so nothing more is generated; what
		// initializeFieldVariables emitted stays in the output.
		if (!itercells.hasNext()) {
			return;
		}

		// Comes before the other steps because each of them emits calls to the name it stores in
		// strSimpleLayoutCellMethod.
		generateSimpleLayoutCell();

		if (bRDLCategorized) {
			// Categorized lists need the pzRDL_Includes fragment included ahead of the markup.
			includeRDLFeatureScripts();
		}

		includeMenuBarScripts();
		generateCommonRDLJava();
		// Template generation runs before the non-template markup because it sets
		// strDeferLoadActivityMethod and RDLRowMethodName and emits the bGenerateNonTemplateRDL
		// variable that the end of the non-template code reads.
		generateTemplateRDL();
		generateNonTemplateRDL();

	}

	private void generateCommonRDLJava() {
		// Progressive lists publish their page size to the runtime parameter listPageSize before
		// any row renders; with a page size of 10 the emitted line stores the text "10".
		if (RDLLoadedProgressively) {
			assembler.emitln("tools.putParamValue(\"listPageSize\",\"" + RDLPageSize + "\");");
		}
	}

	/**
	 * Generates method simpleLayoutCell() This a common method for RDL and
	 * RWL.
	 */
	private void generateSimpleLayoutCell() {
		// generateRDL has already checked that the first row has a cell, so the single next()
		// below succeeds.
		ClipboardProperty cp_pyRows = pg_pyTable.getProperty("pyRows");
		ClipboardProperty cp_pyCells = cp_pyRows.getPageValue(1).getProperty("pyCells");
		Iterator itercells = cp_pyCells.iterator();
		int i = 1;
		int cellIndex;
		// Only the first cell is used; it stands for the whole row, and cellIndex is its position
		// passed to the template metadata generator.
		ClipboardProperty cp_thisCell = (ClipboardProperty) itercells.next();
		cellIndex = cp_thisCell.indexOf();
		ClipboardPage pg_thisCell = cp_thisCell.getPageValue();

		// The generated method takes the running row index and returns the next one: index + 1
		// after writing direct markup, index unchanged after emitting template metadata. Called
		// with 3, it returns 4 when templating status is not 'Y' and 3 otherwise.
		IGeneratedMethod simpleLayoutCellMethod = assembler.createMethod("simpleLayoutCell", true);
		assembler.emit("\n\npublic int ");
		simpleLayoutCellMethod.insertMethodName(simpleLayoutCellMethod.put(""));
		assembler.emitln("(  int index) {").increaseIndent();

		// Type is compared trimmed and lower-cased; an empty type is treated as a label, per the
		// note below.
		String strType = pg_thisCell.getString("pyType");
		strType = strType.trim().toLowerCase();
		if ("".equals(strType))
			strType = "label"; // no label is
								// equivalent to
								// a label with
								// no caption
		boolean isNotTemplateType = ((!"sub_section".equalsIgnoreCase(strType))
				&& (!"layout".equalsIgnoreCase(strType)) && (!"paragraph".equalsIgnoreCase(strType)))
				&& (!(("field".equalsIgnoreCase(strType)) && "true".equals(pg_thisCell.getString("pyAutoHTML"))));

		if (isNotTemplateType && ("field".equalsIgnoreCase(strType))
				&& ("".equalsIgnoreCase(pg_thisCell.getString("pyFormat"))
						&& "".equals(pg_thisCell.getString("pyAutoHTML")))) {
			// The caller's isAutoGenControl value is saved and put back after the check, so the
			// probe leaves the parameter as it found it.
			String isAutoGenControlPrev = tools.getParamValue("isAutoGenControl");
			TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol",
					"pzCheckAutoGenControl", new Object[] { cp_thisCell });
			if (tools.getParamValue("isAutoGenControl").equals("true")) {
				isNotTemplateType = false;
			}
			tools.putParamValue("isAutoGenControl", isAutoGenControlPrev);
		}

		// Only the DYNAMIC repeat direction gets the row-class step page and the offline
		// packaging; the matching popStepPage comes after the non-template branch, so the template
		// branch is generated without it.
		if (aSectionPage.getString(".pyRepeatDirection").equals("DYNAMIC")) {
			String rdlRowSection = pg_thisCell.getString("pyInclude");

			// run the cell generation in the context of the row class
			assembler.pushStepPage(null, aSectionPage.getString("pyPageListPropertyClass"), false, false);

			// If flowaction details is called from a section included in other
			// section with section name "PrimarySection", if it is packagable
			// then package the embedded section also.
			if (bRDLShowDetails && !"".equals(rdlRowSection)) {
				// The emitted packaging runs only for offline templates, on a temporary row-class
				// page named packagePageName that is removed after packaging; an exception is
				// logged by the generated code and rendering goes on.
				assembler.emitln("if (pega_uiengine_offlinesupport.pzIsForOfflineTemplate()) {");
				assembler.emitln(
						"ClipboardPage contextPage = tools.createPage(\"" + aSectionPage.getString("pyPageListPropertyClass")
								+ "\",\"" + packagePageName + "\");");
				assembler.emitln("String offlineUsingPage = contextPage.getReference();");
				assembler.emitln("try {");
				assembler.emitln("pzPackageRuntime.packageSection(\"" + rdlRowSection + "\",offlineUsingPage, \""
						+ aSectionPage.getString(".pyPageListPropertyClass") + "\", true);");
				assembler.emitln("contextPage.removeFromClipboard();");
				assembler.emitln("} catch (Exception e) {");
				assembler.emitln("oLog.error(\"Error generating row section package - \"+ e.getMessage());");
				assembler.emitln("}");
				assembler.emitln("}");
			}
		}

		assembler.emitln("String labelName=\"\";");

		// Runtime switch: unless templating status is 'Y', the method writes markup directly;
		// otherwise it emits template metadata for the cell.
		assembler.emitln("if(pzAuto.getUIComponentRuntime().getTemplatingUIStatus() != 'Y') {");
		// The flexBoxDL parameter is set to this layout's value around each cell generator and put
		// back to the caller's value afterwards, once per branch.
		String currFlexBoxDL = tools.getParamValue("flexBoxDL");

		tools.putParamValue("flexBoxDL", flexBoxDL);

		// Inform the cell generator not to generate the cell end comment.
		tools.putParamValue("bGenerateEndComp", "false");

		// Non-template branch of the generated method. The cell markup is written directly, and
		// the index for the next item is returned.
		new DynamicLayoutCellTemplateMetaDataGeneratorImpl((AssemblyStreamSupport) assembler, pyGenJava)
				.generateCell(pg_thisCell, i, true);
		assembler.emitln("return index + 1;");

		tools.putParamValue("flexBoxDL", currFlexBoxDL);

		if (aSectionPage.getString(".pyRepeatDirection").equals("DYNAMIC")) {
			assembler.popStepPage();
		}
		assembler.emitln("}else{");
		tools.putParamValue("flexBoxDL", flexBoxDL);
		// With a server-side row condition, pyVisible is forced to ALWAYS while template metadata
		// is generated and restored after; the condition itself travels separately as
		// pxRowVisibility through generateRowVisibility.
		String visibility = "";
		if (!rowVisibility.isEmpty()) {
			visibility = userDataPg.getString("pyVisible");
			userDataPg.getProperty("pyVisible").setValue("ALWAYS");
		}

		ILayoutGenerator layoutTempGenerator = null;
		// The template branch delegates to the assembler's layout generator, passing the cell
		// position and the localize flag from the constructor.
		layoutTempGenerator = assembler.getLayoutGenerator(pyGenJava);
		layoutTempGenerator.generateCellTemplateMetaData(pg_thisCell, cellIndex, bLocalize);
		
		tools.putParamValue("flexBoxDL", currFlexBoxDL);
		
		assembler.emitln("return index;");
		if (!rowVisibility.isEmpty()) {
			userDataPg.getProperty("pyVisible").setValue(visibility);
		}
		assembler.emitln("}");
		assembler.decreaseIndent().emitln("}");
		// close() yields the final method name that every generated row loop calls.
		strSimpleLayoutCellMethod = simpleLayoutCellMethod.close();

	}

	// If dialog is getting called from RDL, menu scripts should be included on
	// outtermost dialog.
	private void includeMenuBarScripts() {
		// The parameter works as a one-shot flag: it is cleared before the scripts are generated,
		// so only the first layout that finds it "true" emits them.
		if ("true".equals(tools.getParamValue("includeMenuBarScripts"))) {
			tools.putParamValue("includeMenuBarScripts", "false");
			TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzGenerateMenuScripts",
					new Object[] { assembler });
		}
	}

	private void initializeFieldVariables() {
		// Layout-level settings live on the parent page of the section page.
		ClipboardProperty inlineStyleProp = aSectionPage.getParentPage().getProperty("pyInlineStyle");
		if (inlineStyleProp != null) {
			inlineStyle = (String) TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcssengine",
						"pzCSSAddpx", new Object [] { inlineStyleProp.getStringValue() });
		}
		// Single quotes become double quotes because the style text is later written inside a
		// single-quoted style attribute; an absent property leaves inlineStyle empty.
		inlineStyle = inlineStyle.replaceAll("'", "\"").trim();

		bRDLShowDetails = aSectionPage.getBoolean("pyRDLShowDetails");
		// Read from pg_thisSection's parent, the same page as aSectionPage's parent since the
		// constructor copied one into the other.
		isLoadDeferred = pg_thisSection.getParentPage().getBoolean("pyLoadDeferred");
		isTabbedHeader = pg_thisSection.getParentPage().getBoolean("pyTabbedHeader");

		// Used to change cursor on showing details.
		if (bRDLShowDetails) {
			pointerClass = "pointer";
		}
		// floatClass only grows: auto width plus template type "tpl" with format "Two Column Main
		// - Sidebar" gives " set-width-auto tpl", with no format class because that style name is
		// excluded below.
		ClipboardProperty autoWidth = aSectionPage.getParentPage().getProperty("pyLayoutAutoWidth");
		if (autoWidth != null && autoWidth.toBoolean())
			floatClass += " set-width-auto";
		ClipboardProperty templateType = aSectionPage.getParentPage().getProperty("pyTemplateType");
		ClipboardProperty hideLeft = aSectionPage.getParentPage().getProperty("pyHideLeftColumn");
		ClipboardProperty hideRight = aSectionPage.getParentPage().getProperty("pyHideRightColumn");
		if (templateType != null && !"".equals(templateType.getStringValue())) {
			floatClass += (" " + templateType.getStringValue());
			ClipboardProperty templateFormat = aSectionPage.getParentPage().getProperty("pyTemplateFormat");
			if (templateFormat != null) {
				// Style name example: "Grid (Wide)" becomes "grid_wide", so floatClass gains "
				// tpl_grid_wide" for template type "tpl".
				String styleName = templateFormat.getStringValue().trim().toLowerCase().replace(' ', '_')
						.replace("(", "").replace(")", "");
				// The hide flags are only looked at when a template format is set; both true wins
				// over either one alone.
				if (hideLeft.getStringValue().equals("true") && hideRight.getStringValue().equals("true")) {
					hideColumns = "data-hidecolumns=\"both\"";
				} else if (hideLeft.getStringValue().equals("true")) {
					hideColumns = "data-hidecolumns=\"left\"";
				} else if (hideRight.getStringValue().equals("true")) {
					hideColumns = "data-hidecolumns=\"right\"";
				}

				// the two and three column sidebar formats get no format specific class
				if (!("".equals(styleName)) && !("two_column_main_-_sidebar".equals(styleName))
						&& !("two_column_sidebar_-_main".equals(styleName))
						&& !("three_column_sidebar_-_main_-_sidebar".equals(styleName))) {
					floatClass += (" " + templateType.getStringValue() + "_" + styleName);
				}
			}
		}

		// pg_pyTable must be set here because generateRDL reads it right after this method
		// returns.
		cp_pyTable = aSectionPage.getProperty("pyTable");
		pg_pyTable = cp_pyTable.getPageValue();
		// Example: " Inline Grid " becomes "inline_grid", giving the class
		// layout-content-inline_grid.
		pyLayoutFormat = pg_pyTable.getString("pyLayoutOtherFormat").trim().replaceAll(" ", "_").toLowerCase();

		customCSS = aSectionPage.getParentPage().getProperty("pyCustomClass").toString();

		// SectionInspector
		sInspectorLayoutData = (String) TemplateGenerationUtils.invokeRUF(
				"pega_uiengine_harness", "pzGenerateUIInspectorMetaData",
				new Object[] { aSectionPage.getParentPage(), "" });

		RDLDetailsFlowAction = aSectionPage.getString("pyRDLDetailsFlowAction");
		// append hash code to packagePageName to avoid page name conflict.
		packagePageName = "PackagedPage";
		// The hash of the fixed text is the same on every run, so the name is a stable constant;
		// the replace below drops the minus sign a negative hash would add.
		packagePageName += packagePageName.hashCode();

		packagePageName = packagePageName.replace("-", "");

		RDLDetailsPrimarySection = aSectionPage.getString("pyRDLDetailsPrimarySection");

		
		RDLRowDetailsTemplate = aSectionPage.getString("pyRDLRowDetailsTemplate");
		if ("".equals(RDLRowDetailsTemplate)) {
			RDLRowDetailsTemplate = "pzRDLRowDetailsTemplate";
		}
		String layoutMode = aSectionPage.getParentPage().getString(".pyLayoutMode");

		// Both mode names match case-insensitively.
		flexBoxDL = layoutMode.equalsIgnoreCase("Flexbox") || layoutMode.equalsIgnoreCase("SimpleDiv");
		// Flex-Box DL is handled using the class flex on the wrapper
		if (flexBoxDL) {
			flexClass = " flex ";
		}

		// Visibility settings of the parent container
		strContainerDisplayWhen = aSectionPage.getParentPage().getString("pyContainerVisibleWhen");
		isContainerClientWhen = aSectionPage.getParentPage().getBoolean("pyIsClientWhen");

		try {
			// A missing or non-numeric pyRDLPageMode lands in the catch and turns progressive
			// loading off.
			RDLPageMode = Integer.parseInt(aSectionPage.getString("pyRDLPageMode"));
		} catch (Exception e) {
			RDLPageMode = 0; // Defaults to standard
		}
		RDLLoadedProgressively = (RDLPageMode != 0);
		if (RDLLoadedProgressively) {
			try {
				// Example: size "Other" with other "25" gives 25 and size "20" gives 20; size
				// "Other" with an empty other value parses "Other", which throws, so RDLPageSize
				// keeps its previous value.
				if ("Other".equals(aSectionPage.getString("pyRDLPageSize"))
						&& !"".equals(aSectionPage.getString("pyRDLPageSizeOther"))) {
					RDLPageSize = Integer.parseInt(aSectionPage.getString("pyRDLPageSizeOther"));
				} else {
					RDLPageSize = Integer.parseInt(aSectionPage.getString("pyRDLPageSize"));
				}
			} catch (NumberFormatException nfe) {
				// keep the current page size
			}
		}

		RDLNoMoreData = "pyRDLNoMoreData";

		bRDLCategorized = aSectionPage.getBoolean("pyRDLCategorization");

		bEnableSwipe = aSectionPage.getBoolean("pyEnableSwipe");
		// Swipe mode uses the stacked format
		if (bEnableSwipe) {
			// Overrides the format read above, so swipe ignores pyLayoutOtherFormat.
			pyLayoutFormat = "Stacked";
		}
		HashStringMap layoutMetaProps = new HashStringMap();

		String generatePartial = tools.getParamValue("generatePartial");
		if (generatePartial == null || "".equals(generatePartial)) {
			String entryHandle = pg_thisSection.getParentPage().getReference().replaceAll("\\.", "")
					.replaceAll("\\(", "").replaceAll("\\)", "");
			layoutMetaProps = (HashStringMap) tools.getParameterPage().getObject(entryHandle);
			if (layoutMetaProps == null) {
				layoutMetaProps = new HashStringMap();
			}
		}

		strRefreshWhen = aSectionPage.getParentPage().getString("pyContainerRefreshWhen");
		// For an RDL without add/delete in its refresh condition, add
		// "<pagelistproperty> AddDelete" to the refresh condition.
		boolean bIsRDL = aSectionPage.getString(".pyRepeatDirection").equals("DYNAMIC");
		// With pyPageListProperty ".Items": an empty condition becomes ".Items AddDelete"; "A
		// Changes" becomes "A Changes || .Items AddDelete" and the field then holds " || .Items
		// AddDelete"; a condition already containing ".Items AddDelete" is left alone and the flag
		// stays false.
		implicitRefreshConditionForAddDelete = aSectionPage.getString("pyPageListProperty") + " AddDelete";
		implicitRefreshConditionAdded = false;
		if (bIsRDL) {
			if (strRefreshWhen.equals("")) {
				strRefreshWhen = implicitRefreshConditionForAddDelete;
				implicitRefreshConditionAdded = true;
			} else if (strRefreshWhen.indexOf(implicitRefreshConditionForAddDelete) == -1) {
				implicitRefreshConditionForAddDelete = " || " + implicitRefreshConditionForAddDelete;
				strRefreshWhen += implicitRefreshConditionForAddDelete;
				implicitRefreshConditionAdded = true;
			}
		}
		if (!strRefreshWhen.equals("")) {
			// The rest of the refresh setup runs only when some condition exists, the implicit one
			// included.
			strRWP = (String) TemplateGenerationUtils.invokeRUF("pega_uiengine_harness",
						"GetClientWhenProperties", new Object[] { strRefreshWhen });

			StringBuffer tempBuffer = new StringBuffer();
			// pzGetRefreshWhenPreActivity returns the pre-activity and also writes helper code
			// into tempBuffer; that code is emitted with the scriptlet markers stripped so it
			// lands as plain Java.
			strRWPreActivity = (String) TemplateGenerationUtils.invokeRUF(
					"pega_uiengine_harness", "pzGetRefreshWhenPreActivity",
					new Object[] { aSectionPage.getParentPage(), null, tempBuffer, pyGenJava });

			// The unwrapped copy is kept for generateTemplateRDL, while the field itself becomes
			// an RWA attribute below.
			strRWPreActivityOrig = strRWPreActivity;
			assembler.emitln(tempBuffer.toString().replace("<%", "").replace("%>", ""));
			if (!strRWPreActivity.equals("")) {
				if (implicitRefreshConditionForAddDelete.equals(strRefreshWhen)) {
					// nothing extra for the implicit add/delete condition
				}
				strRWPreActivity = (" RWA=\"" + strRWPreActivity + "\" ");
			}

			// The buffer is emptied so the data-transform helper code is collected on its own.
			tempBuffer.delete(0, tempBuffer.length());
			strDTransform = (String) TemplateGenerationUtils.invokeRUF(
					"pega_uiengine_harness", "pzGetPreDataTransform",
					new Object[] { aSectionPage.getParentPage(), tempBuffer, pyGenJava });

			strDTransformOrig = strDTransform;
			// The transform is kept only when pyPreProcRunDataTrans or pyRefreshRunDataTrans is
			// set and a transform name came back; its helper code is emitted only in that case.
			if ((!aSectionPage.getParentPage().getBoolean("pyPreProcRunDataTrans")
					&& !aSectionPage.getParentPage().getBoolean("pyRefreshRunDataTrans")) || (strDTransform.equals(""))) {
				strDTransform = "";
			} else {
				assembler.emitln(tempBuffer.toString().replace("<%", "").replace("%>", ""));
				if (implicitRefreshConditionForAddDelete.equals(strRefreshWhen)) {
					// nothing extra for the implicit add/delete condition
				}
				strDTransform = (" PDT=\"" + strDTransform + "\" ");
			}
		}
		
		// First cell of the first row, the same cell generateSimpleLayoutCell uses.
		ClipboardPage cellPg = pg_pyTable.getProperty("pyRows").getPageValue(1)
				.getProperty("pyCells").getPageValue(1);
		userDataPg = cellPg.getProperty("pyUserData").getPageValue();
		String cellVisibility = userDataPg.getStringIfPresent("pyCondition");
		// All four must hold: a progressive page mode, pyVisible "OTHER", a non-empty condition
		// and a server-side when; otherwise rowVisibility stays empty.
		if (RDLPageMode != 0 && "OTHER".equals(userDataPg.getString("pyVisible")) && 
				(cellVisibility != null && !cellVisibility.isEmpty()) &&
						!userDataPg.getBoolean("pyIsClientWhen")) {
			rowVisibility = cellVisibility;
		}
		
		// Emitted at the point this method runs, ahead of any layout markup.
		assembler.emitln("pega_rules_utilities.pzRegisterActivity(tools, \"ShowStream\");");
	}

	private void generateNonTemplateRDL() {

		// A server display-when wraps the markup in an if whose brace closes near the end of this
		// method; a client display-when wraps it in a div closed there instead.
		String strDisplayWhen = aSectionPage.getString("pyDisplayWhen");
		boolean isClientWhen = aSectionPage.getBoolean("pyIsClientWhen");

		ClipboardProperty cp_pyRows = pg_pyTable.getProperty("pyRows");
		ClipboardProperty cp_pyCells = cp_pyRows.getPageValue(1).getProperty("pyCells");

		ClipboardProperty templateType = aSectionPage.getParentPage().getProperty("pyTemplateType");
		// pzDetermineColumnVisibility runs only when a hide-columns attribute was set.
		if (!hideColumns.equals("")) {
			TemplateGenerationUtils.invokeRUF("pega_uiengine_harness",
					"pzDetermineColumnVisibility", new Object[] { hideColumns, cp_pyCells,
							templateType.toString(), pyGenJava });
		}

		// strDeferLoadActivityMethod is set under this same condition by
		// pzInvokeDeferLoadActivity, which generateTemplateRDL ran earlier.
		if (isLoadDeferred && !isTabbedHeader) {
			assembler.emitln(strDeferLoadActivityMethod + "();");
		}

		if (!"".equals(strDisplayWhen)) {
			if (!isClientWhen) {
				assembler.emit("if(pzAuto.handleEvaluateWhen("
						+ assembler.getStreamWhenExpressionCode(null,
								strDisplayWhen) + "," + "\""
						+ StringUtils.escapeIntoJavaString(strDisplayWhen)
						+ "\", \"layout\", \"visible\" )) {");
			} else {
				StringBuffer clientWhenDivBuf = new StringBuffer();
				TemplateGenerationUtils.invokeRUF("pega_uiengine_harness",
						"GenerateClientWhenDiv", new Object[] { clientWhenDivBuf, strDisplayWhen, "", Boolean.valueOf(false),
								Boolean.valueOf(false), "", aSectionPage.getParentPage(), pyGenJava });

				assembler.emitln(clientWhenDivBuf.toString().replaceAll("<%", "")
						.replaceAll("%>", ""));
			}
		}

		String RDLCategorizeBy = "";
		String RDLCategorizeType = "";
		boolean isDateTime = false;
		String RDLLayoutHeightClass = "layout-fixed-height";
		String RDLWrapperMainClass = "rdl-wrapper-main";
		String RDLCategoryWrapperClass = "rdl-category-wrapper";
		String RDLCategoryRowsClass = "rdl-category-rows";
		String RDLCategoryPropValue = "pxCategoryPropValue";
		String RDLCategoryType = "pxCategoryType";
		boolean bScrubberEnabled = aSectionPage.getBoolean("pyRDLCategorizationScrubber");
		String pyRDLHeight = aSectionPage.getString("pyRDLHeight");

		if (bRDLCategorized) {
			RDLCategorizeBy = aSectionPage.getString("pyRDLCategorizeBy");
			RDLCategorizeType = aSectionPage.getString("pyRDLCategorizeType");
			// 'M' groups by date-time and 'D' by date; both take the year/month/day path, any
			// other type groups by the plain value.
			isDateTime = (String.valueOf('M').equals(RDLCategorizeType) || String.valueOf('D').equals(RDLCategorizeType));
		}
		String RepeatingRDLCellMethodName = "";
		boolean bIsRDL = aSectionPage.getString(".pyRepeatDirection").equals("DYNAMIC");

		// totalRecords, and for progressive lists pageSize and endIndex, are declared at method
		// level because the paginator check after the loop reads them.
		if (bIsRDL) {
			assembler.emitln("int totalRecords=0;");
			if (RDLLoadedProgressively) {
				assembler.emitln("int pageSize=" + RDLPageSize + ", endIndex=0;");
			}
		}
		String layoutMode = aSectionPage.getParentPage().getString(".pyLayoutMode");

		// Outer wrapper div, closed by the last emitASconst before the display-when close.
		assembler.emitASconst("<div class='rdlWrapperDiv'>");
		boolean flexWrapperRequired = layoutMode.equalsIgnoreCase("Flexbox") || layoutMode.equalsIgnoreCase("SimpleDiv");

		assembler.emitln("boolean bIsIe = (pzAuto.getBrowserUtils().isIE());");
		// bIsWrapperAdded is read into a local once, so the closing test after the loop sees the
		// same value as this opening test and closes exactly the two divs opened; the parameter is
		// set to "true" meanwhile for any other code that reads it during rendering.
		assembler.emitln("String bIsWrapperAdded=tools.getParamValue(\"bIsWrapperAdded\");");
		assembler.emitln("String bIsGridLayout=tools.getParamValue(\"bIsGridLayout\");");
		if (flexWrapperRequired) {

			assembler.emitln("if(bIsIe && \"true\".equals(bIsGridLayout)&&!\"true\".equals(bIsWrapperAdded)){");
			assembler.emitASraw("\"<div class='flex-grid-table-wrapper'><div class='flex-grid-tablecell-wrapper'>\"");
			assembler.emitln("tools.putParamValue(\"bIsWrapperAdded\", \"true\");");
			assembler.emitln("}");
		}

		// Opens the content div's start tag; attributes follow until the ">" written after the
		// automation id.
		assembler.emitASraw("\"<div bSimpleLayout='true' \"");

		if (bRDLShowDetails) {
			// A row click raises editRepeatItem; for row classes that descend from Work- or
			// Assign- the generated code also writes data-classinfo naming that family, Work
			// taking precedence.
			assembler.emitASraw("\" data-click= '[[\\\"editRepeatItem\\\",[\\\":event\\\"]]]'\" ");
			if (!"".equals(RDLDetailsFlowAction)) {
				assembler.emitASraw("\"data-details-flowaction= '" + RDLDetailsFlowAction + "'\"");
			}
			assembler.emitln("String rowClass = \"" + aSectionPage.getString(".pyPageListPropertyClass")
					+ "\";");
			assembler.emitln("ClassInfo workClassInfo = tools.getDictionary().getClassInfo(\"Work-\");");
			assembler.emitln(
					"ClassInfo assignClassInfo = tools.getDictionary().getClassInfo(\"Assign-\");");
			assembler.emitln("boolean bFromWork = workClassInfo.isAncestorOf(rowClass);");
			assembler.emitln("boolean bFromAssign = assignClassInfo.isAncestorOf(rowClass);");
			assembler.emitln("if(bFromWork || bFromAssign){");
			assembler.emitln(
					"tools.appendString(\"data-classinfo='{\\\"classFamily\\\":\\\"\"+(bFromWork ? \"Work\" : \"Assign\")+\"\\\"}'\");");
			assembler.emitln("}");
		}
		// data-repeat-source is the runtime reference of the page list property.
		assembler.emitASraw("\"data-repeat-source= '\"");
		assembler.emitln(
				"tools.appendString(tools.getProperty(\"" + aSectionPage.getString("pyPageListProperty")
						+ "\").getReference()+ \"' \");");
		assembler.emitASraw("\" " + sInspectorLayoutData + " \"");

		if (!bRDLCategorized) {
			// Example: flexClass " flex ", pointerClass "pointer", floatClass " tpl" and format
			// "inline_grid" give " class=' flex content pointer  tpl layout-content-inline_grid
			// content-inline_grid " plus customCSS; the quote stays open until the "' " written
			// after the mode class.
			assembler.emitASconst(
					" class='" + flexClass + "content " + pointerClass + " " + floatClass + " layout-content-"
							+ (!"".equals(pyLayoutFormat) ? pyLayoutFormat : "default")
							+ (!"".equals(pyLayoutFormat) ? " content-" + pyLayoutFormat : " ") + " " + customCSS + " ");
			// The height counts only when isInteger accepts it; a non-numeric height adds neither
			// the fixed-height class nor a max-height here.
			if (!"".equals(pyRDLHeight) && 
					(Boolean) TemplateGenerationUtils.invokeRUF("pega_rules_string",
							"isInteger", new Object [] { pyRDLHeight})) {
				assembler.emitASconst(RDLLayoutHeightClass + " ");
			}
		} else {
			assembler.emitASconst(" class='" + flexClass + "content-categorized " + customCSS);
		}
		// Only mode 1 gets progressive-useraction.
		if (RDLPageMode == 1) {
			assembler.emitASconst(" progressive-useraction");
		}
		if (!hideColumns.equals("")) {
			assembler.emitASraw("hideColumn");
		}

		// Closes the class attribute and appends data-hidecolumns when set.
		assembler.emitASconst("' " + hideColumns);

		// Example: style "color:red" with height "300" on a non-categorized list gives "
		// style='color:red;max-height:300px'"; a categorized list gets the style without
		// max-height, its height going on the inner rdl-wrapper-main div.
		if (!"".equals(inlineStyle)) {
			assembler.emitASconst(" style='" + inlineStyle);
			if (!bRDLCategorized) {
				if (!"".equals(pyRDLHeight) &&
						(Boolean) TemplateGenerationUtils.invokeRUF("pega_rules_string",
								"isInteger", new Object [] { pyRDLHeight})) {
					assembler.emitASconst(";max-height:" + pyRDLHeight + "px'");
				} else {
					assembler.emitASconst("'");
				}
			} else {
				assembler.emitASconst("'");
			}
		} else if (!bRDLCategorized) {
			if (!"".equals(pyRDLHeight) &&
					(Boolean) TemplateGenerationUtils.invokeRUF("pega_rules_string",
							"isInteger", new Object [] { pyRDLHeight})) {
				assembler.emitASconst(" style='max-height:" + pyRDLHeight + "px'");
			}
		}

		// data-methodName comes at runtime from LAYOUT_METHOD_NAME; the RW value has the page list
		// property name replaced by its full runtime reference, or keeps the name itself when the
		// property is not found.
		if (!strRefreshWhen.equals("")) {
			String pagelistProperty = aSectionPage.getString(".pyPageListProperty");
			assembler.emitln("String strMethodName = tools.getParamValue(\"LAYOUT_METHOD_NAME\");");

			assembler.emitln("ClipboardProperty rdlPageListProperty = tools.getProperty(\"" + pagelistProperty
					+ "\");");
			assembler.emitln("String rdlPageListPropRef = \"" + pagelistProperty + "\";");
			assembler.emitln("if(rdlPageListProperty != null) {");
			assembler.emitln("rdlPageListPropRef = rdlPageListProperty.getReference();");
			assembler.emitln("}");
			assembler.emitln("String rdlRefreshWhenStr = \"" + strRefreshWhen + "\";");
			assembler.emitln("rdlRefreshWhenStr = rdlRefreshWhenStr.replace(\"" + pagelistProperty
					+ "\",rdlPageListPropRef);");

			if (isLoadDeferred) {
				assembler.emitln("if(\"\".equals(strMethodName)) {");
				assembler.emitln("strMethodName = tools.getParamCSF(\"pyLayoutMethodName\");");
				assembler.emitln("}");
			}

			assembler.emitASconst(" data-refresh=\"true\" data-methodName='");
			assembler.emitAS("strMethodName");
			assembler.emitASconst("' ");

			// data-rowmethodname uses RDLRowMethodName, which generateTemplateRDL already filled
			// through getRDLRow.
			assembler.emitASconst("data-rowmethodname='");
			// For grouped and sorted by , its getting referrenced by name.
			// Hence making it the param name
			if (bRDLCategorized) {
				assembler.emitAS("strMethodName");
			} else {
				assembler.emitASconst(RDLRowMethodName);
			}
			assembler.emitASconst("' ");
			// RWP, RW, RWA and PDT go out as one JSP fragment; RW is filled at runtime from
			// rdlRefreshWhenStr.
			assembler.generateJSPFragment("RWP=\"" + strRWP + "\" " + "RW=\"<%tools.appendString(rdlRefreshWhenStr);%>\"" + strRWPreActivity + strDTransform);
			// Stripping the implicit add/delete text means change tracking below covers only the
			// properties the section's own condition names; when the implicit text was the whole
			// condition, strRefreshWhen becomes empty.
			if (implicitRefreshConditionAdded) {
				strRefreshWhen = strRefreshWhen.replace(implicitRefreshConditionForAddDelete, "");
			}

			// Populate Change Tracker
			Set<String> propSetRW = new HashSet<String>();
			// pzGetPropsForTracking returns property keys; a key starting with "$@+-" asks for
			// page add/remove tracking, any other for value changes with -1 as the index argument.
			propSetRW.addAll((Set<String>) TemplateGenerationUtils.invokeRUF("pega_uiengine_harness",
					"pzGetPropsForTracking", new Object [] { Boolean.valueOf(true), strRefreshWhen }));
			if (!propSetRW.isEmpty()) {
				// The generated tracking runs only with a non-empty AJAXTrackID parameter, and its
				// catch swallows any exception so tracking cannot stop the rendering.
				assembler.emitln("try{").increaseIndent();
				assembler.emitln(
						"if(tools.getParamValue(\"AJAXTrackID\") != null && !tools.getParamValue(\"AJAXTrackID\").equals(\"\")){")
						.increaseIndent();
				assembler.emitln(
						"com.lanritec.belvarex.priv.runtime.IStreamChangeTracker changeTracker = pzAuto.getChangeTracker(tools.getParamValue(\"AJAXTrackID\"));");

				Iterator RWiterator = propSetRW.iterator();
				while (RWiterator.hasNext()) {
					String strPropRW = (String) RWiterator.next();
					if (strPropRW.startsWith("$@+-")) { // page change
						assembler.emitln(
								"changeTracker.trackAddRemoveTo(pega_uiengine_harness.pzGetPropertyNameForTracking(\""
										+ strPropRW + "\"));");
					} else {
						assembler.emitln(
								"changeTracker.trackValueChanges(pega_uiengine_harness.pzGetPropertyNameForTracking(\""
										+ strPropRW + "\"), -1);");
					}
				}

				assembler.decreaseIndent().emitln("}"); // if(AJAXTrackID...
				assembler.decreaseIndent().emitln("}catch(Exception e){}");
			}
		}
		String dataTestId = "";
		// if automation property is defined, add the test id attribute
		dataTestId = aSectionPage.getParentPage().getString(".pyAutomationID");
		// Test id attribute only when the parent layout has pyAutomationID.
		if ((dataTestId != null) && (!"".equals(dataTestId))) {

			assembler.emitln("tools.appendString(\" \" + pzSection.getLayout().getTestIdIfEnabled(\""
					+ dataTestId + "\" ) + \" \");");
		}

		// Closes the content div's start tag; index is the running row counter fed to
		// simpleLayoutCell.
		assembler.emitASconst(">");
		assembler.emitln("int index = 1;");

		if (bIsRDL) {
			// To differentiate RDL from RWL
			assembler.emitln("tools.putParamValue(\"bIsRDL\",\"true\");");
			// An outer RepeatDynamicIndex becomes a prefix: outer "2" and row 3 give "2_3"; with
			// no outer value a row is just "3". The outer value is put back after the loop.
			assembler.emitln("String rptDynamicIdx = tools.getParamValue(\"RepeatDynamicIndex\");");
			assembler.emitln("String rptDynamicIdx_prefix = \"\";");
			assembler.emitln("if(!\"\".equals(rptDynamicIdx)) rptDynamicIdx_prefix = rptDynamicIdx + \"_\";");

			assembler.emitln("ClipboardProperty rdlPageListProp =null;");
			// Skip the rows in design mode
			assembler.emitln("if (tools.getParamValue(\"pyPegaDesignMode\").equals(\"true\")) { return;}");
			assembler.emitln("rdlPageListProp = tools.getProperty(\""
					+ aSectionPage.getString(".pyPageListProperty") + "\");");
			assembler.emitln("totalRecords = rdlPageListProp.size();");

			assembler.emitln("Iterator itemPages = rdlPageListProp.iterator();");
			// The details page defaults to the first row when the list has rows; an empty list
			// leaves it null and the details node later creates a temporary page.
			if (bRDLShowDetails) {
				assembler.emitln(" ClipboardPage showDetailsFAPg = null;");
				// Get a page for showing details
				assembler.emitln("if(totalRecords > 0){");
				assembler.emitln("showDetailsFAPg = rdlPageListProp.getPageValue(1);");
				assembler.emitln("}");
			}
			if (RDLLoadedProgressively) {
				// Progressive lists emit a separate RepeatingRDLCell entry method that renders
				// rows listStartIndex through listEndIndex; its name goes into the paginator's
				// data-methodname.
				IGeneratedMethod RepeatingRDLCellMethod = assembler.createMethod("RepeatingRDLCell", true);
				RepeatingRDLCellMethod.declareExternalEntry();
				RepeatingRDLCellMethod.declareExternalParameter("listSource", "String", "");
				RepeatingRDLCellMethod.declareExternalParameter("listStartIndex", "int", "0");
				RepeatingRDLCellMethod.declareExternalParameter("listEndIndex", "int", "0");

				assembler.emit("\n\npublic void ");
				RepeatingRDLCellMethod.insertMethodName(RepeatingRDLCellMethod.put(""));
				assembler.emitln("(String listSource, int listStartIndex, int listEndIndex) {")
						.increaseIndent();

				assembler.emitln("String rptDynamicIdx = tools.getParamValue(\"RepeatDynamicIndex\");");
				assembler.emitln("String rptDynamicIdx_prefix = \"\";");
				assembler.emitln("if(!\"\".equals(rptDynamicIdx)) rptDynamicIdx_prefix = rptDynamicIdx + \"_\";");

				assembler.emitln("ClipboardProperty rdlPageListProp = tools.getProperty(listSource);");
				assembler.emitln("int totalRecords = rdlPageListProp.size();");
				// The end is clamped: negative or too large means the last row. With 7 rows, a
				// call for 6 to 10 renders rows 6 and 7; a start of 0 or above 7 renders nothing.
				assembler.emitln(
						"listEndIndex = (listEndIndex < 0 || listEndIndex > totalRecords) ? totalRecords : listEndIndex;");
				assembler.emitln("if(totalRecords > 0 && listStartIndex > 0 && listStartIndex <= totalRecords){");
				assembler.emitln("for(int i = listStartIndex; i <= listEndIndex; i++){");
				assembler.emitln("ClipboardPage itemPage = rdlPageListProp.getPageValue(i);");
				assembler.emitln("if(itemPage != null){");

				assembler.emitln(
						"PRStackFrame itemFrame = pega.pushStackFrame(\"DynamicItem\", null, itemPage, true, false);");
				assembler.emitln("tools.putParamValue(\"RepeatDynamicIndex\", rptDynamicIdx_prefix + i);");
				assembler.emitln("tools.putParamValue(\"pega_RLindex\",rptDynamicIdx_prefix +i);");
				assembler.emitln("tools.putParamValue(\"expandRL\",\"true\");");
				// Row i is passed as the index, so each row gets its absolute position rather than
				// a running count.
				assembler.emit("int index=" + strSimpleLayoutCellMethod + "(i);\n\t");
				assembler.emitln("tools.putParamValue(\"expandRL\",\"false\");");
				assembler.emitln("pega.popStackFrame(itemFrame, false);");

				if (bRDLShowDetails) {
					assembler.emitln("java.util.HashMap attributesMap = new java.util.HashMap();");
					assembler.emitln("attributesMap.put(\"pageName\", itemPage.getReference());");
					assembler.emitln(
							"pega_uiengine_grid.pzGrid_RegisterPageWithChangeTracker(attributesMap);");
				}
				assembler.emitln("}");
				assembler.emitln("}");
				assembler.emitln("}");

				assembler.emitln("}");
				RepeatingRDLCellMethodName = RepeatingRDLCellMethod.close();
				// The first page is rendered inline: with 7 rows and page size 5, rows 1 to 5,
				// leaving endIndex at 5 for the paginator.
				assembler.emitln("if(totalRecords > 0){");
				assembler.emitln("int startIndex = 1; ");
				assembler.emitln("endIndex = (totalRecords < pageSize) ? totalRecords : pageSize;");
				assembler.emitln(
						RepeatingRDLCellMethodName + "(rdlPageListProp.getReference(),startIndex, endIndex);");
				assembler.emitln("}");

			} else if (bRDLCategorized) {
				// Date groups keep insertion order in a LinkedHashMap so the scrubber gets years
				// in list order; plain groups use a HashMap keyed by value.
				if (isDateTime) {
					assembler.emitln(
							"java.util.LinkedHashMap categorizedValues_year = new java.util.LinkedHashMap();");
				} else {
					assembler.emitln("java.util.HashMap categorizedValues = new java.util.HashMap();");
				}

				// add wrapper div for scrollbar when height is given by user
				assembler.emitln("tools.appendString(\"<div class='" + RDLWrapperMainClass + "' \");");
				if (!"".equals(pyRDLHeight)) {
					assembler.emitln("if(pega_rules_string.isInteger(\"" + pyRDLHeight + "\")){");
					assembler.emitln("tools.appendString(\"style='max-height:" + pyRDLHeight + "px'\");");
					assembler.emitln("}");
					assembler.emitln("else{");
					assembler.emitln("if(!pega_rules_string.isLiteral(\"" + pyRDLHeight
							+ "\") && tools.getProperty(\"" + pyRDLHeight
							+ "\") != null && pega_rules_string.isInteger(tools.getProperty(\""
							+ pyRDLHeight + "\").getStringValue())){");
					assembler.emitln("tools.appendString(\"style='max-height:\"+tools.getProperty(\""
							+ pyRDLHeight + "\").getStringValue() + \"px'\");");
					assembler.emitln("}");
					assembler.emitln("}");
				}
				assembler.emitln("tools.appendString(\">\");");

				// A group opens whenever a row's value differs from the previous row's, so equal
				// values that are not adjacent produce separate groups.
				assembler.emitln("while(itemPages.hasNext()) {").increaseIndent();
				assembler.emitln(
						"ClipboardPage itemPage = ((ClipboardProperty)itemPages.next()).getPageValue();");

				if (isDateTime) {

					assembler.emitln(
							"String categorizedText = \"\", headerText_year = \"0000\", headerText_month = \"00\", headerText_day = \"00\";");
					assembler.emitln(
							"ClipboardProperty categorizedByProp = itemPage.getProperty(\"" + RDLCategorizeBy + "\");");
					if (String.valueOf('M').equals(RDLCategorizeType)) {
						assembler.emitln("String sCategorizedByType = \"datetime\";");
						assembler.emitln(
								"String sCategorizedByPropType = \"com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo.TYPE_DATETIME\";");
					} else {
						assembler.emitln("String sCategorizedByType = \"date\";");
						assembler.emitln(
								"String sCategorizedByPropType = \"com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo.TYPE_DATE\";");
					}

					// The first eight characters are split into four year, two month and two day
					// characters; an empty value keeps "0000", "00" and "00", and the scrubber
					// later shows year "0000" as the RDLCategoryNone caption.
					assembler.emitln("categorizedText = categorizedByProp.getStringValue();");
					assembler.emitln("if(categorizedText != null && !\"\".equals(categorizedText)){");
					assembler.emitln("headerText_year = categorizedText.substring(0,4);");
					assembler.emitln("headerText_month = categorizedText.substring(4,6);");
					assembler.emitln("headerText_day = categorizedText.substring(6,8);");
					// Sets pxCategoryPropValue for each iteration, used in the
					// rdl header to show the categorized value
					assembler.emitln("tools.getPrimaryPage().getProperty(\"" + RDLCategoryPropValue
							+ "\").setValue(categorizedText.substring(0,8));");
					assembler.emitln("}");

					// A first-seen year closes the previous year's open divs unless it is the
					// first group; a year seen before but not adjacent closes them
					// unconditionally. Both open a year wrapper, set pxCategoryType to Year and
					// include the header.
					assembler.emitln(
							"if(categorizedValues_year.get(headerText_year) == null && !headerText_year.equals(tools.getParamValue(\"prevCategorizedValue_year\"))){");

					assembler.emitln("if (categorizedValues_year.size() > 0) {");
					assembler.emitln("tools.appendString(\"</div></div>\");");
					// closing rdl categorized value wrapper followed by closing
					// rdl content div
					assembler.emitln("tools.appendString(\"</div>\");");
					// closing rdl category year wrapper div
					assembler.emitln("tools.appendString(\"</div>\");");
					assembler.emitln("}");

					assembler.emitln(
							"categorizedValues_year.put(headerText_year, PRNumberFormat.format(null, PRNumberFormat.DEFAULT_INTEGER, false, null, Integer.parseInt(headerText_year)));");
					assembler.emitln(
							"tools.appendString(\"<div class='rdl-category-year " + RDLCategoryWrapperClass
									+ "'>\");");
					assembler.emitln("tools.getPrimaryPage().getProperty(\"" + RDLCategoryType
							+ "\").setValue(\"Year\");");
					assembler.emitln(
							"tools.appendString(\"<a href='#' id='\" + rdlPageListProp.getReference().replace(\".\", \"_\") + \"_\" + \""
									+ RDLCategorizeBy.replace(".", "") + "\" + \"_\" + headerText_year + \"'></a>\");");
					assembler.emitln(
							"tools.appendString(pzAuto.getSection().getSectionStream(\"pyRDLCategoryHeader\",\"\", true, \"\"));");
					assembler.emitln("}");

					assembler.emitln(
							"else if(!headerText_year.equals(tools.getParamValue(\"prevCategorizedValue_year\"))) {");
					// closing year wrapper div
					assembler.emitln("tools.appendString(\"</div></div>\");");
					// closing rdl-scrollbar-wrapper div
					assembler.emitln("tools.appendString(\"</div>\");");
					// closing rdl-year wrapper div
					assembler.emitln("tools.appendString(\"</div>\");");
					assembler.emitln(
							"categorizedValues_year.put(headerText_year, PRNumberFormat.format(null, PRNumberFormat.DEFAULT_INTEGER, false, null, Integer.parseInt(headerText_year)));");
					assembler.emitln(
							"tools.appendString(\"<div class='rdl-category-year " + RDLCategoryWrapperClass
									+ "'>\");");
					assembler.emitln("tools.getPrimaryPage().getProperty(\"" + RDLCategoryType
							+ "\").setValue(\"Year\");");
					assembler.emitln(
							"tools.appendString(\"<a href='#' name='\" + rdlPageListProp.getReference().replace(\".\", \"_\") + \"_\" + \""
									+ RDLCategorizeBy.replace(".", "") + "\" + \"_\" + headerText_year + \"'></a>\");");
					assembler.emitln(
							"tools.appendString(pzAuto.getSection().getSectionStream(\"pyRDLCategoryHeader\",\"\", true, \"\"));");

					assembler.emitln("}");

					// A month change within the same year closes the rows, day and month divs and
					// opens a new month; after a year change the month opens directly because the
					// year branch already closed everything.
					assembler.emitln(
							"if(headerText_year.equals(tools.getParamValue(\"prevCategorizedValue_year\")) && !headerText_month.equals(tools.getParamValue(\"prevCategorizedValue_month\"))){");
					// closing rdl-category wrapper div (day wrapper div)
					assembler.emitln("tools.appendString(\"</div></div>\");");

					// closing rdl category month wrapper div
					assembler.emitln("tools.appendString(\"</div>\");");
					assembler.emitln("tools.appendString(\"<div class='rdl-category-month " + RDLCategoryWrapperClass
							+ "'>\");");

					// supply the value to the category type to understand what
					// type of rdl header we have to include
					assembler.emitln("tools.getPrimaryPage().getProperty(\"" + RDLCategoryType
							+ "\").setValue(\"Month\");");

					assembler.emitln(
							"tools.appendString(pzAuto.getSection().getSectionStream(\"pyRDLCategoryHeader\", \"\", true, \"\"));");
					assembler.emitln("}");

					assembler.emitln(
							"else if(!headerText_year.equals(tools.getParamValue(\"prevCategorizedValue_year\"))) {");

					assembler.emitln("tools.appendString(\"<div class='rdl-category-month " + RDLCategoryWrapperClass
							+ "'>\");");

					// supply the value to the category type to understand what
					// type of rdl header we have to include
					assembler.emitln("tools.getPrimaryPage().getProperty(\"" + RDLCategoryType
							+ "\").setValue(\"Month\");");

					assembler.emitln(
							"tools.appendString(pzAuto.getSection().getSectionStream(\"pyRDLCategoryHeader\", \"\", true, \"\"));");
					assembler.emitln("}");

					// Within the same year and month every row closes the previous rows div and
					// opens a new one; a changed day also closes the day wrapper and opens a new
					// one with its header. After a year or month change the day wrapper opens
					// directly.
					assembler.emitln(
							"if(headerText_year.equals(tools.getParamValue(\"prevCategorizedValue_year\")) && headerText_month.equals(tools.getParamValue(\"prevCategorizedValue_month\"))){");
					assembler.emitln("if(headerText_day.equals(tools.getParamValue(\"prevCategorizedValue_day\"))){");
					// closing wrapper for the second page of categorize value
					assembler.emitln("tools.appendString(\"</div>\");");
					assembler.emitln("}");
					assembler.emitln("else {");

					// closing wrapper for the first page of category value
					assembler.emitln("tools.appendString(\"</div></div>\");");

					// Opening wrapper for the day
					assembler.emitln("tools.appendString(\"<div class='rdl-category-day " + RDLCategoryWrapperClass
							+ "'>\");");

					// supply the value to the category type to understand what
					// type of rdl header we have to include
					assembler.emitln("tools.getPrimaryPage().getProperty(\"" + RDLCategoryType
							+ "\").setValue(\"Day\");");

					assembler.emitln(
							"tools.appendString(pzAuto.getSection().getSectionStream(\"pyRDLCategoryHeader\", \"\", true, \"\"));");
					assembler.emitln("}");

					// wrapper for category value rows div
					assembler.emitln("tools.appendString(\"<div class='" + RDLCategoryRowsClass + " \");");
					assembler.emitln("tools.appendString(\" content " + pointerClass + " " + floatClass
							+ " layout-content-"
							+ (!"".equals(pyLayoutFormat) ? pyLayoutFormat : "default")
							+ (!"".equals(pyLayoutFormat) ? " content-" + pyLayoutFormat : "") + " \");");
					assembler.emitln("tools.appendString(\"'>\");");

					assembler.emitln("}");

					assembler.emitln("else {");
					assembler.emitln("tools.appendString(\"<div class='rdl-category-day " + RDLCategoryWrapperClass
							+ "'>\");");

					assembler.emitln("tools.getPrimaryPage().getProperty(\"" + RDLCategoryType
							+ "\").setValue(\"Day\");");

					assembler.emitln(
							"tools.appendString(pzAuto.getSection().getSectionStream(\"pyRDLCategoryHeader\", \"\", true, \"\"));");

					assembler.emitln("tools.appendString(\"<div class='" + RDLCategoryRowsClass + " \");");
					assembler.emitln("tools.appendString(\" content " + pointerClass + " " + floatClass
							+ " layout-content-"
							+ (!"".equals(pyLayoutFormat) ? pyLayoutFormat : "default")
							+ (!"".equals(pyLayoutFormat) ? " content-" + pyLayoutFormat : "") + " \");");
					assembler.emitln("tools.appendString(\"'>\");");

					assembler.emitln("}");
					// storing day, month and year values to compare in the next
					// iteration
					assembler.emitln("tools.putParamValue(\"prevCategorizedValue_year\",headerText_year);");
					assembler.emitln("tools.putParamValue(\"prevCategorizedValue_month\",headerText_month);");
					assembler.emitln("tools.putParamValue(\"prevCategorizedValue_day\",headerText_day);");

				} else {
					// pxCategoryPropValue is set for every row so the header section can show the
					// group's value.
					assembler.emitln("String headerText = \"\";");
					assembler.emitln(
							"ClipboardProperty categorizedByProp = itemPage.getProperty(\"" + RDLCategorizeBy + "\");");
					assembler.emitln("headerText = categorizedByProp.getStringValue();");

					// supply the categorized value to the category prop value
					assembler.emitln("tools.getPrimaryPage().getProperty(\"" + RDLCategoryPropValue
							+ "\").setValue(headerText);");

					// A first-seen value closes the previous group, after the first, and opens a
					// new group with anchor, header and rows div; a repeated non-adjacent value
					// does the same without touching the map, so the map holds each distinct value
					// once.
					assembler.emitln(
							"if(categorizedValues.get(headerText) == null && !headerText.equals(tools.getParamValue(\"prevCategorizedValue\"))){");
					assembler.emitln("if(categorizedValues.size() > 0){");

					assembler.emitln("tools.appendString(\"</div></div>\");");
					assembler.emitln("}");

					assembler.emitln("categorizedValues.put(headerText, \"true\");");
					assembler.emitln("tools.appendString(\"<div class='rdl-category-other " + RDLCategoryWrapperClass
							+ "'>\");");

					// supply the value to the category type to understand what
					// type of rdl header we have to include
					assembler.emitln("tools.getPrimaryPage().getProperty(\"" + RDLCategoryType
							+ "\").setValue(\"Other\");");

					// Anchor example: list reference "pg.Items", categorize-by ".Status" and value
					// "Open" give the name "pg_Items_Status_Open".
					assembler.emitln(
							"tools.appendString(\"<a href='#' name='\" + rdlPageListProp.getReference().replace(\".\", \"_\") + \"_\" + \""
									+ RDLCategorizeBy.replace(".", "") + "\" + \"_\" + headerText + \"'></a>\");");
					assembler.emitln(
							"tools.appendString(pzAuto.getSection().getSectionStream(\"pyRDLCategoryHeader\", \"\", false, \"\"));");

					// wrapper for category value rows div
					assembler.emitln("tools.appendString(\"<div class='" + RDLCategoryRowsClass + " \");");
					assembler.emitln("tools.appendString(\" content " + pointerClass + " " + floatClass
							+ " layout-content-"
							+ (!"".equals(pyLayoutFormat) ? pyLayoutFormat : "default")
							+ (!"".equals(pyLayoutFormat) ? " content-" + pyLayoutFormat : "") + " \");");
					assembler.emitln("tools.appendString(\"'>\");");

					assembler.emitln("}");

					assembler.emitln("else if(!headerText.equals(tools.getParamValue(\"prevCategorizedValue\"))) {");

					assembler.emitln("tools.appendString(\"</div></div>\");");

					assembler.emitln("tools.appendString(\"<div class='rdl-category-other " + RDLCategoryWrapperClass
							+ "'>\");");

					// supply the value to the category type to understand what
					// type of rdl header we have to include
					assembler.emitln("tools.getPrimaryPage().getProperty(\"" + RDLCategoryType
							+ "\").setValue(\"Other\");");

					assembler.emitln(
							"tools.appendString(\"<a href='#' name='\" + rdlPageListProp.getReference().replace(\".\", \"_\") + \"_\" + \""
									+ RDLCategorizeBy.replace(".", "") + "\" + \"_\" + headerText + \"'></a>\");");
					assembler.emitln(
							"tools.appendString(pzAuto.getSection().getSectionStream(\"pyRDLCategoryHeader\", \"\", false, \"\"));");

					// wrapper for category value rows div
					assembler.emitln("tools.appendString(\"<div class='" + RDLCategoryRowsClass + " \");");
					assembler.emitln("tools.appendString(\" content " + pointerClass + " " + floatClass
							+ " layout-content-"
							+ (!"".equals(pyLayoutFormat) ? pyLayoutFormat : "default")
							+ (!"".equals(pyLayoutFormat) ? " content-" + pyLayoutFormat : "") + " \");");
					assembler.emitln("tools.appendString(\"'>\");");

					assembler.emitln("}");
					assembler.emitln("tools.putParamValue(\"prevCategorizedValue\",headerText);");
				}

				// Each row's page is pushed as a DynamicItem frame with expandRL "true" and popped
				// before the next row.
				assembler.emitln(
						"PRStackFrame itemFrame = pega.pushStackFrame(\"DynamicItem\", null, itemPage, true, false);");
				assembler.emitln("tools.putParamValue(\"RepeatDynamicIndex\", rptDynamicIdx_prefix + index);");
				assembler.emitln("tools.putParamValue(\"pega_RLindex\",rptDynamicIdx_prefix +index);");
				assembler.emitln("tools.putParamValue(\"expandRL\",\"true\");");
				// index is reassigned from the return value, so it advances only when direct
				// markup was written.
				assembler.emit("index=" + strSimpleLayoutCellMethod + "(index);\n\t");
				assembler.emitln("tools.putParamValue(\"expandRL\",\"false\");");
				assembler.emitln("pega.popStackFrame(itemFrame, false);");

				// In details mode each row page is registered with the change tracker through
				// pzGrid_RegisterPageWithChangeTracker.
				if (bRDLShowDetails) {
					assembler.emitln("java.util.HashMap attributesMap = new java.util.HashMap();");
					assembler.emitln("attributesMap.put(\"pageName\", itemPage.getReference());");
					assembler.emitln(
							"pega_uiengine_grid.pzGrid_RegisterPageWithChangeTracker(attributesMap);");
				}

				assembler.decreaseIndent().emitln("}");

				// Closes what the last group left open: for dates the rows, day, month and year
				// divs, otherwise the rows div and group wrapper.
				if (isDateTime) {
					// closing day wrapper div
					assembler.emitln("tools.appendString(\"</div></div>\");");

					// closing month wrapper div
					assembler.emitln("tools.appendString(\"</div>\");");

					// closing year wrapper div
					assembler.emitln("tools.appendString(\"</div>\");");

					assembler.emitln("tools.getParameterPage().remove(\"prevCategorizedValue_year\");");
					assembler.emitln("tools.getParameterPage().remove(\"prevCategorizedValue_month\");");
					assembler.emitln("tools.getParameterPage().remove(\"prevCategorizedValue_day\");");
				} else {
					// closing value wrapper div under scroller
					assembler.emitln("tools.appendString(\"</div></div>\");");
					assembler.emitln("tools.getParameterPage().remove(\"prevCategorizedValue\");");
				}
				// closing rdl-wrapper-main div
				assembler.emitln("tools.appendString(\"</div>\");");

				// The scrubber reads the height from the pyRDLHeight parameter, which is set only
				// for the call and removed after.
				if (bScrubberEnabled) {
					assembler.emitln("tools.putParamValue(\"pyRDLHeight\",\"" + pyRDLHeight + "\");");
					if (isDateTime) {

						// converting 0000 year headertext with Not Defined for
						// scrubber
						assembler.emitln(
								"if(categorizedValues_year.get(\"0000\") != null) { categorizedValues_year.put(\"0000\", tools.getLocalizedTextForString(\".pyCaption\", \"RDLCategoryNone\", StreamBuilder.FMT_LITERAL)); }");
						assembler.emitln(
								"pega_uiengine_harness.pzGenerateRDLScrubber(categorizedValues_year, rdlPageListProp.getReference(), \""
										+ RDLCategorizeBy + "\");");
					} else {
						assembler.emitln(
								"pega_uiengine_harness.pzGenerateRDLScrubber(categorizedValues, rdlPageListProp.getReference(), \""
										+ RDLCategorizeBy + "\");");
					}
					assembler.emitln("tools.getParameterPage().remove(\"pyRDLHeight\");");
				}
				// Both helper properties are removed from the primary page once all groups are
				// written.
				assembler.emitln("tools.getPrimaryPage().remove(\"" + RDLCategoryType + "\");");
				assembler.emitln("tools.getPrimaryPage().remove(\"" + RDLCategoryPropValue + "\");");
			} else {
				// Plain list: every row goes through simpleLayoutCell with the running index.
				assembler.emitln("while(itemPages.hasNext()) {").increaseIndent();
				assembler.emitln(
						"ClipboardPage itemPage = ((ClipboardProperty)itemPages.next()).getPageValue();");

				assembler.emitln(
						"PRStackFrame itemFrame = pega.pushStackFrame(\"DynamicItem\", null, itemPage, true, false);");
				assembler.emitln("tools.putParamValue(\"RepeatDynamicIndex\", rptDynamicIdx_prefix + index);");
				assembler.emitln("tools.putParamValue(\"pega_RLindex\",rptDynamicIdx_prefix +index);");
				assembler.emitln("tools.putParamValue(\"expandRL\",\"true\");");
				assembler.emit("index=" + strSimpleLayoutCellMethod + "(index);\n\t");
				assembler.emitln("tools.putParamValue(\"expandRL\",\"false\");");
				assembler.emitln("pega.popStackFrame(itemFrame, false);");

				if (bRDLShowDetails) {
					assembler.emitln("java.util.HashMap attributesMap = new java.util.HashMap();");
					assembler.emitln("attributesMap.put(\"pageName\", itemPage.getReference());");
					assembler.emitln(
							"pega_uiengine_grid.pzGrid_RegisterPageWithChangeTracker(attributesMap);");
				}

				assembler.decreaseIndent().emitln("}");
			}
			// Puts back the outer repeat index saved before the loop and clears the bIsRDL and
			// pega_RLindex markers.
			assembler.emitln("tools.putParamValue(\"RepeatDynamicIndex\", rptDynamicIdx);");
			// To remove the RDL and RWL difference
			assembler.emitln("tools.putParamValue(\"bIsRDL\",\"\");");

			assembler.emitln("tools.putParamValue(\"pega_RLindex\",\"\");");
		}
		// Close for Content Div
		assembler.emitASconst("</div>");

		if (flexWrapperRequired) {
			// Same test as at the opening, on the same local values, so the closing divs match the
			// opened ones.
			assembler.emitln("if(bIsIe && \"true\".equals(bIsGridLayout)&&!\"true\".equals(bIsWrapperAdded)){");
			assembler.emitASraw("\"</div></div>\"");
			assembler.emitln("tools.putParamValue(\"bIsWrapperAdded\", \"false\");");
			assembler.emitln("}");
		}

		if (bRDLShowDetails) {
			// Hidden details node: base_ref is the details page reference, from the first row or
			// from a temporary "Desktop" plus packagePageName page that is removed again after
			// use.
			assembler.emitASconst(
					"<div class='RDLShowDetails' style='display:none;' id='RULE_KEY' node_type='MAIN_RULE' name='BASE_REF' base_ref='");

			assembler.emitln("boolean cleanShowDetailsFAPg = false;");
			assembler.emitln("if(showDetailsFAPg == null){");
			assembler.emitln("cleanShowDetailsFAPg = true;");

			String rdlRowClass = aSectionPage.getString(".pyPageListPropertyClass");
			// Use the first row of the list for the show details if there is
			// one, otherwise a new page of the row class.
			assembler.emitln(" showDetailsFAPg = tools.createPage(\"" + rdlRowClass + "\", \"Desktop"
					+ this.packagePageName + "\");");
			assembler.emitln("}");
			assembler.emitln("tools.appendString(showDetailsFAPg.getReference());");
			assembler.emitASconst("' data-methodname='" + RDLRowMethodName + "'");

			assembler.emitASconst(">");

			assembler.emitln(
					" PRStackFrame frame = pega.pushStackFrame(\"RDLShowDetails\", null, showDetailsFAPg, false, false); ");

			if (!"".equals(RDLDetailsPrimarySection)) {
				assembler.emitln(
						"tools.putParamValue(\"PrimaryDetailsSection\",\"" + RDLDetailsPrimarySection + "\");");
			}

			// The bRDLShowDetails parameter is saved, set to "true" while the details section is
			// included, and restored after.
			assembler.emitln(
					"boolean prevState = (tools.getParamValue(\"bRDLShowDetails\") != null && \"true\".equals(tools.getParamValue(\"bRDLShowDetails\")))  ? true : false ;");

			if (bRDLShowDetails) {
				assembler.emitln("tools.putParamValue(\"bRDLShowDetails\",\"true\");");
			} else {
				assembler.emitln("tools.putParamValue(\"bRDLShowDetails\",\"false\");");
			}

			// pzGenerateInclude returns the include method's name, and the "();" emitted next
			// turns it into a call.
			assembler
					.emitln(
							(String) TemplateGenerationUtils.invokeRUF("pega_uiengine_harness",
									"pzGenerateInclude", new Object[] { "RDLShowDetails", RDLRowDetailsTemplate, "NoInput",
											"Rule-HTML-Section", Boolean.valueOf(false), null, pyGenJava }));
			assembler.emitln("();");

			assembler.emitln("tools.putParamValue(\"bRDLShowDetails\",prevState);");

			if (!"".equals(RDLDetailsPrimarySection)) {
				assembler.emitln("tools.getParameterPage().remove(\"PrimaryDetailsSection\");");
			}

			assembler.emitln("pega.popStackFrame(frame, false);  ");

			assembler.emitln("if(cleanShowDetailsFAPg) {");
			// removing the page which was created for showing details
			assembler.emitln("showDetailsFAPg.removeFromClipboard();");
			assembler.emitln("}");

			assembler.emitASconst("</div>");
		}

		if (RDLLoadedProgressively) {
			// The paginator appears only when the list had at least one full page; its config
			// carries the page size and listStartIndex as endIndex + 1, so 6 after a first page of
			// 5.
			assembler.emitln("if(totalRecords >= pageSize){");
			assembler.emitASconst(
					"<div class='RDLPaginator' data-methodname='" + RepeatingRDLCellMethodName + "'");
			assembler.emitln(
					"tools.appendString(\"data-pagination-config='{\\\"listPaginationMode\\\":\\\"Progressive\\\",\\\"listPageSize\\\":\\\"\"+pageSize+\"\\\",\\\"listStartIndex\\\":\\\"\"+(endIndex+1)+\"\\\"}'\");");
			assembler.emitASconst(">");
			assembler
					.emitln(
							(String) TemplateGenerationUtils.invokeRUF("pega_uiengine_harness",
									"pzGenerateInclude", new Object[] { "RDLPaginator", "pyRDLPaginator", "NoInput",
											"Rule-HTML-Section", Boolean.valueOf(false), null, pyGenJava }));
			assembler.emitln("();");
			assembler.emitASconst("</div>");
			assembler.emitln("}");
		}

		assembler.emitASconst("</div>");

		// Closes whichever display-when wrapper was opened at the start: the if brace for a server
		// condition, the div for a client one.
		if (!"".equals(strDisplayWhen)) {
			if (!isClientWhen) {
				assembler.emitln("}");
			} else {
				assembler.emitASconst("</div>");
			}
		}
		// If it is not template type, need to clear the tree for current non
		// template RDL component.
		assembler.emitln("if(bGenerateNonTemplateRDL) {");
		assembler.emitln("tools.getParameterPage().remove(\"bGenerateNonTemplateRDL\");");
		assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().endNonTemplateComponent();");
		assembler.emitln("}");
	}

	// Include all scripts required for rdl features
	private void includeRDLFeatureScripts() {
		// The include method name from pzGenerateInclude is emitted as a call.
		assembler.emitln(
				TemplateGenerationUtils.invokeRUF("pega_uiengine_harness", "pzGenerateInclude",
						new Object[] { "pzRDLIncludes", "pzRDL_Includes", "NoInput", "Rule-HTML-Fragment",
								Boolean.valueOf(true), null, pyGenJava })
						+ "();");
	}

	private void generateTemplateRDL() {

		// Emits pzTemplateRDL, which builds the component metadata for template rendering, then
		// emits the runtime choice between calling it and falling through to the non-template
		// markup.
		String methodName = "pzTemplateRDL";
		IGeneratedMethod method = assembler.createMethod(methodName, true);
		assembler.emit("public void ");
		method.insertMethodName(method.put(""));
		assembler.emitln("() {");
		// Emits and calls the deferred-load method first, when the layout is deferred and not a
		// tabbed header.
		pzInvokeDeferLoadActivity();
		assembler.emitln("IUIComponentMetadata pgRDMetadata = null;");
		assembler.emitln("IUIComponentMetadata pgSection = null;  ");
		assembler.emitln("IUIComponentMetadata pgSectionBody = null;  ");
		assembler.emitln("IUIComponentMetadata pgCells  = null; ");
		assembler.emitln("IUIComponentMetadata pyRDDataPageParams = null;");
		assembler.emitln("IUIComponent cc = pzAuto.getUIComponent(IUIComponent.ComponentType.RDL);");
		assembler.emitln("String pyInstanceId =\"\";");
		String pagelistProperty = aSectionPage.getString(".pyPageListProperty");
		// mode is the page list property's mode character; the template row loop iterates only for
		// 'L' or 'G'.
		assembler.emitln("char mode = tools.getProperty(\"" + pagelistProperty + "\").getMode();");

		assembler.emitln("pzAuto.getUIComponentRuntime().insertComponentPlaceholderPage();");

		if (isLoadDeferred) {
			assembler.emitln("cc.forceReload();");
		}

		assembler.emitln("pgRDMetadata = pzAuto.getUIComponentRuntime().createMetadata();");
		assembler.emitln("pgRDMetadata.put(\"pyProcessChildren\",\"false\");");
		assembler.emitln("String strLayoutMethodName = tools.getParamValue(\"LAYOUT_METHOD_NAME\");");

		// No-rows message metadata goes into pgRDMetadata before the section metadata.
		generateNoRowsMessage();

		if (isLoadDeferred) {
			assembler.emitln("if(\"\".equals(strLayoutMethodName)) {");
			assembler.emitln("strLayoutMethodName = tools.getParamCSF(\"pyLayoutMethodName\");");
			assembler.emitln("}");
		}

		assembler.emitln("pgRDMetadata.put(\"" + UIComponentConstants.PYMETHODNAME.getNormalizedName()
				+ "\",strLayoutMethodName);");
		assembler.emitln("pgSection = pzAuto.getUIComponentRuntime().createMetadata();");
		assembler.emitln("pgSectionBody = pzAuto.getUIComponentRuntime().createMetadata();");
		assembler.emitln("pgCells = pzAuto.getUIComponentRuntime().createMetadata();");

		if (!"".equals(inlineStyle)) {
			assembler.emitln("pgSection.put(\"" + UIComponentConstants.PYINLINESTYLE.getNormalizedName() + "\",\""
					+ inlineStyle + "\"); ");
		}
		// Same class list as the non-template content div, with flexClass placed after floatClass
		// instead of first.
		assembler
				.emitln(
						"pgSection.put(\"" + UIComponentConstants.PYCUSTOMCLASS.getNormalizedName() + "\",\"content "
								+ pointerClass + " " + floatClass + " " + flexClass + " layout-content-"
								+ (!"".equals(pyLayoutFormat) ? pyLayoutFormat : "default")
								+ (!"".equals(pyLayoutFormat) ? " content-" + pyLayoutFormat : "") + " " + customCSS
								+ "\"); ");
		assembler.emitln("pgSection.put(\"" + UIComponentConstants.PYINSPECTORDATA.getNormalizedName() + "\",\""
				+ sInspectorLayoutData + "\"); ");

		assembler.emitln("String expressionId = null;");
		assembler.emitln("com.lanritec.belvarex.priv.runtime.ui.IExpression expression;");
		// A non-blank refresh condition registers a refreshWhen expression under a fresh stream
		// id, outside offline templates, passing whether the implicit add/delete condition was
		// added.
		if (!StringUtils.isBlank(strRefreshWhen)) {
			assembler.emitln("if (!pega_uiengine_offlinesupport.pzIsForOfflineTemplate()) {");
			assembler.emitln("expressionId = " + assembler.getUIAssembly().getStreamUniqueID() + ";");
			String refreshWhenStrExpr = StringUtils.escapeIntoJavaString(strRefreshWhen.replace("\"", "'"));
			assembler.emitln(
					"expression = pzAuto.getUIComponentRuntime().getExpressionEvaluator().addExpression(\"refreshWhen\", "
							+ " \"" + refreshWhenStrExpr + "\", " + "expressionId, " + implicitRefreshConditionAdded
							+ ");");

			// Take the expression id back from the expression object.
			assembler.emitln("expressionId = expression.getId();");
			if (!StringUtils.isBlank(strRWPreActivityOrig)) {
				// The pre-activity may arrive wrapped as <%tools.appendString("...");%>; the
				// wrapper is removed to get the plain comma list.
				if (strRWPreActivityOrig.startsWith("<%tools.appendString(") && strRWPreActivityOrig.endsWith(");%>")) {
					strRWPreActivityOrig = strRWPreActivityOrig.replace("<%tools.appendString(\"", "")
							.replace("\");%>", "");
				}
				// Split on commas: "MyAct" gives addActivity with the name only, "MyAct,Param"
				// passes both parts, three parts are accepted only when the third has "=" after
				// its first character; any other count adds no activity.
				String[] preActivityList = strRWPreActivityOrig.split(",");
				if (preActivityList.length == 1) {
					assembler.emitln("expression.addActivity(\"refreshWhen\", \"" + preActivityList[0] + "\", null, null);");
				} else if (preActivityList.length == 2) {
					assembler.emitln("expression.addActivity(\"refreshWhen\", \"" + preActivityList[0] + "\", \""
							+ preActivityList[1] + "\", null);");
				} else if (preActivityList.length == 3 && preActivityList[2].indexOf("=") > 0) {
					// only support 3 params, something like "set-color, red,
					// @class.param=param1"
					assembler.emitln("expression.addActivity(\"refreshWhen\", \"" + preActivityList[0] + "\", \""
							+ preActivityList[1] + "\", \"" + preActivityList[2] + "\");");
				}
			}

			if (!StringUtils.isBlank(strDTransformOrig)) {
				if (strDTransformOrig.startsWith("<%tools.appendString(") && strDTransformOrig.endsWith(");%>")) {
					strDTransformOrig = strDTransformOrig.replace("<%tools.appendString(\"", "").replace("\");%>", "");
				}
				// Data transforms accept one or two comma parts; more adds nothing.
				String[] preDTList = strDTransformOrig.split(",");
				if (preDTList.length == 1) {
					assembler.emitln(
							"expression.addDataTransform(\"refreshWhen\", \"" + preDTList[0] + "\", null);");
				} else if (preDTList.length == 2) {
					assembler.emitln("expression.addDataTransform(\"refreshWhen\", \"" + preDTList[0] + "\", \""
							+ preDTList[1] + "\");");
				}
			}
			assembler.emitln("}");
		}
		String lMode = aSectionPage.getParentPage().getString(".pyLayoutMode");
		// In SimpleDiv mode a client-side container visibility becomes a showWhen expression,
		// reusing the refresh expression id when one was set, otherwise taking a new id.
		if ("SimpleDiv".equals(lMode) && (!"".equals(strContainerDisplayWhen) && 
				assembler.getUIAssembly().isValidClientExpression(strContainerDisplayWhen)) && isContainerClientWhen) {
			assembler.emitln("if(StringUtils.isBlank(expressionId)) {").increaseIndent();
			assembler.emitln("expressionId = " + assembler.getUIAssembly().getStreamUniqueID() + ";");
			assembler.decreaseIndent().emitln("}").increaseIndent();
			assembler.emitln(
					"expression = pzAuto.getUIComponentRuntime().getExpressionEvaluator().addExpression(\"showWhen\", "
							+ " \"" + StringUtils.escapeIntoJavaString(strContainerDisplayWhen) + "\","  + "expressionId);");
		}

		// Adds the remaining metadata and also emits getNextPage and GetRDLRow, storing their
		// names.
		generateMetadataProperties();

		assembler.emitln("}");

		methodName = method.close();

		// Categorized lists and pyForceNonTemplate always take the non-template path; the value is
		// written into the generated code as a literal.
		assembler.emitln("boolean bGenerateNonTemplateRDL = " + (bRDLCategorized || aSectionPage.getBoolean("pyForceNonTemplate")) + ";");
		// Enable templating if rendering is template
		assembler.emitln(
				"if(pzAuto.getUIComponentRuntime().isTemplatingUIEnabled() && !bGenerateNonTemplateRDL) {");
		// Templating status becomes 'Y' before the when check, which is what makes
		// simpleLayoutCell emit template metadata.
		assembler.emitln("pzAuto.getUIComponentRuntime().setTemplatingUIStatus('Y');");

		assembler.emitln("HashStringMap whenKeys= new HashStringMap();");
		assembler.emitln("whenKeys.put(\"pxObjClass\",\"Rule-Obj-When\");");
		assembler.emitln("whenKeys.put(\"pyClassName\",tools.getPrimaryPage().getString(\"pxObjClass\"));");
		assembler.emitln("whenKeys.put(\"pyBlockName\",\"pzIsRDLTemplatized\");");
		// When template rendering is on or the pzIsRDLTemplatized when rule holds, the template
		// method runs and the caller returns, skipping the non-template markup.
		assembler.emitln("boolean isRDLTemplatized = tools.evaluateWhen(whenKeys);");
		assembler.emitln("if(pzAuto.getUIComponentRuntime().isTemplateRendering() || isRDLTemplatized) {");
		assembler.emitln(methodName + "();");
		assembler.emitln("return;");
		assembler.emitln("}");

		// Non-template path: the flag and the parameter let the end of the non-template markup
		// close the component begun here.
		assembler.emitln("} else {");
		assembler.emitln("bGenerateNonTemplateRDL = true;");
		// mark the non template RDL in the parameter page
		assembler.emitln("tools.putParamValue(\"bGenerateNonTemplateRDL\",\"true\");");
		// Signify to the tree that if templating is needed, we should stop
		// everything and render as this one is non-templating
		assembler.emitln(
				"pzAuto.getUIComponentRuntime().getRuntimeContextTree().beginNonTemplateComponent("
						+ assembler.getUIAssembly().getStreamUniqueID() + ");");
		assembler.emitln("}");
	}

	private void generateNextPageMethod() {
		// getNextPage is an external entry taking the list source and bounds; it wraps one sample
		// row in a NEWPAGE component carrying pagination metadata.
		IGeneratedMethod nextPageMethod = assembler.createMethod("getNextPage", true);
		nextPageMethod.declareExternalEntry();
		nextPageMethod.declareExternalParameter("listSource", "String", "");
		nextPageMethod.declareExternalParameter("listStartIndex", "int", "0");
		nextPageMethod.declareExternalParameter("listEndIndex", "int", "0");
		assembler.emit("\n\npublic void ");
		nextPageMethod.insertMethodName(nextPageMethod.put(""));
		assembler.emitln("(String listSource, int listStartIndex, int listEndIndex) {").increaseIndent();

		assembler.emitln(
				"IUIComponent nextPageComponent = pzAuto.getUIComponent(IUIComponent.ComponentType.NEWPAGE);");

		assembler.emitln("ClipboardProperty rdlPageListProp = tools.getProperty(listSource);");
		assembler.emitln("int totalRecords = rdlPageListProp.size();");
		// The end is clamped as in RepeatingRDLCell.
		assembler.emitln(
				"listEndIndex = (listEndIndex < 0 || listEndIndex > totalRecords) ? totalRecords : listEndIndex;");

		assembler.emitln("Map map = new HashMap();");
		assembler.emitln("Map<String, String> indexMap = new HashMap<String, String>();");
		assembler.emitln("indexMap.put(\"pyStartIndex\",Integer.toString(listStartIndex));");
		assembler.emitln("indexMap.put(\"pyEndIndex\",Integer.toString(listEndIndex));");
		// One unique id serves as pxDataSourceId in both the map and the metadata, so the two
		// match.
		String uniqueStreamId = assembler.getUIAssembly().getStreamUniqueID();
		assembler.emitln("map.put(\"pxDataSourceId\", " + uniqueStreamId + ");");
		assembler.emitln("map.put(\"pyContext\", listSource);");
		assembler.emitln("map.put(\"pyPagination\", indexMap);");
		assembler.emitln("IUIComponentMetadata nextPageMetadata = pzAuto.getUIComponentRuntime().createMetadata();");

		// Relies on the runtime variable map declared just above.
		generateRowVisibility("nextPageMetadata");
		
		assembler.emitln("nextPageMetadata.put(\"" + UIComponentConstants.PXDATASOURCEID.getNormalizedName() + "\","
				+ uniqueStreamId + ");");
		String dataTestId = aSectionPage.getParentPage().getString(".pyAutomationID");

		if ((dataTestId != null) && (!"".equals(dataTestId))) {
			assembler.emitln("nextPageMetadata.put(\"" + UIComponentConstants.PYAUTOMATIONID.getNormalizedName()
					+ "\", \"\" + pzSection.getLayout().getTestIdIfEnabled(\"" + dataTestId + "\" ) + \"\");");
		}

		assembler.emitln("nextPageMetadata.put(\"" + UIComponentConstants.PYPAGELISTPROPERTY.getNormalizedName()
				+ "\",listSource);");
		assembler.emitln("nextPageMetadata.put(\"" + UIComponentConstants.PYSTARTINDEX.getNormalizedName()
				+ "\",Integer.toString(listStartIndex));");
		assembler.emitln("nextPageMetadata.put(\"" + UIComponentConstants.PYENDINDEX.getNormalizedName()
				+ "\",Integer.toString(listEndIndex));");
		assembler.emitln("nextPageMetadata.put(\"" + UIComponentConstants.PYPROCESSCHILDREN.getNormalizedName()
				+ "\",\"false\");");
		assembler.emitln("nextPageMetadata.put(\"" + UIComponentConstants.PYRDLSHOWDETAILS.getNormalizedName()
				+ "\",\"" + bRDLShowDetails + "\");");
		assembler.emitln("nextPageComponent.addDependentScripts(\"pzpega_ui_nextpagetemplate.js\");");
		assembler.emitln("nextPageComponent.beginComponent(\"nextPage\",nextPageMetadata,map);");
		assembler.emitln("ClipboardProperty cpSource = tools.getProperty(listSource);");
		assembler.emitln("ClipboardPage itemPage = null;");
		assembler.emitln("Iterator itemPages = cpSource.iterator();");
		// Only the first page of the list is rendered, always with index 1, whatever range was
		// asked for; an empty list renders no cell.
		assembler.emitln("if(itemPages.hasNext()) {").increaseIndent();
		assembler.emitln("itemPage = ((ClipboardProperty)itemPages.next()).getPageValue();");
		assembler.emitln("PRStackFrame itemFrame = pega.pushStackFrame(\"DynamicItem\", null, itemPage, true, false);");
		assembler.emit(strSimpleLayoutCellMethod + "(1);\n\t");
		assembler.emitln("pega.popStackFrame(itemFrame, false);");
		assembler.decreaseIndent().emitln("}");
		assembler.emitln("nextPageComponent.endComponent();");

		assembler.emitln("}");

		newPageMethodName = nextPageMethod.close();
	}
	
	private void generateRowVisibility(String metaDataName) {
		// Emits nothing without a row condition. Otherwise it puts the compiled when expression
		// and a fresh id into a runtime variable named map, which callers must have declared, and
		// stores the same id under the row visibility key of the named metadata variable.
		if (!rowVisibility.isEmpty()) {
			String rowVisibilityId = assembler.getUIAssembly().getStreamUniqueID();
			assembler.emitln("map.put(\"pxRowVisibility\", " + 
					assembler.getStreamWhenExpressionCode(null, rowVisibility) + ");");
			assembler.emitln("map.put(\"pxRowVisibilityId\", " + rowVisibilityId + ");");
			assembler.emitln(metaDataName + ".put(\"" + 
					UIComponentConstants.PYROWVISIBILITYWHENID.getNormalizedName() + 
					"\"," + rowVisibilityId + ");");
		}			
	}

	private void generateMetadataProperties() {

		// Fills pgRDMetadata, pgSection and pgSectionBody inside pzTemplateRDL, generates
		// getNextPage and GetRDLRow, renders the row cells once for metadata and wraps it all in
		// beginComponent and endComponent.
		String pagelistProperty = aSectionPage.getString(".pyPageListProperty");
			String pyRDLHeight = aSectionPage.getString("pyRDLHeight");
			String RDLCategorizeType = aSectionPage.getString("pyRDLCategorizeType");

			emitIfValueIsNotEmpty("pgRDMetadata", UIComponentConstants.PYRDLHEIGHT.getNormalizedName(),
					pyRDLHeight);

			assembler.emitln("ClipboardProperty rdlPageListProp = tools.getProperty(\"" + pagelistProperty + "\");");
			assembler.emitln(
					"String rdlPageListPropRef = \"" + pagelistProperty + "\";");
			assembler.emitln("if(rdlPageListProp != null) {");
			assembler.emitln("rdlPageListPropRef = rdlPageListProp.getReference();");
			assembler.emitln("}");
			// strRefreshWhen still holds any implicit add/delete text here, because the
			// non-template step that strips it runs later.
			assembler.emitln("String rdlRefreshWhenStr = \"" + strRefreshWhen + "\";");
			assembler.emitln("rdlRefreshWhenStr = rdlRefreshWhenStr.replace(\"" + pagelistProperty
					+ "\",rdlPageListPropRef);");
			// expressionId is non-blank only when a refresh or showWhen expression was registered.
			assembler.emitln("if(!StringUtils.isBlank(expressionId)) {").increaseIndent();
			
			assembler.emitln("pgRDMetadata.put(\"" + UIComponentConstants.PYEXPRESSIONID.getNormalizedName()
					+ "\", expressionId);");
			assembler.decreaseIndent().emitln("}");
			
			// getNextPage is generated here so its name can go into the metadata right after.
			generateNextPageMethod();
			emitIfValueIsNotEmpty("pgRDMetadata",
					UIComponentConstants.NEXTPAGEMETHODNAME.getNormalizedName(), newPageMethodName);

			// Modes 1 and 2 add the no-more-data message, as metadata under template rendering or
			// as the RDLNoMoreData section include otherwise, with server-when evaluation switched
			// on only for that block.
			if ((RDLPageMode == 2) || (RDLPageMode == 1)) {

				assembler.emitln("pzAuto.getUIComponentRuntime().resetServerWhenEnabled(true);");
				assembler.emitln("if (pzAuto.getUIComponentRuntime().isTemplateRendering()) {");
				generateNoMoreDataMessage();
				assembler.emitln("} else {");
				assembler.emitln(
						(String) TemplateGenerationUtils.invokeRUF("pega_uiengine_harness",
								"pzGenerateInclude", new Object[] { "RDLNoDetails", RDLNoMoreData, "NoInput",
										"Rule-HTML-Section", Boolean.valueOf(false), null, pyGenJava }));
				assembler.emitln("();");
				assembler.emitln("}");
				assembler.emitln("pzAuto.getUIComponentRuntime().resetServerWhenEnabled(false);");
			}

			// Mode 1 loads the pySectionForLoadMoreRows section under template rendering and
			// stores its hash as the paginator reference.
			if ((RDLPageMode == 1)) {
				assembler.emitln("pzAuto.getUIComponentRuntime().resetServerWhenEnabled(true);");
				assembler.emitln("if (pzAuto.getUIComponentRuntime().isTemplateRendering()) {");
				assembler.emitln("Map<String, Object> RDLPaginatorSectionParams = new HashMap<>();");
				assembler.emitln("RDLPaginatorSectionParams.put(\"doNotAddToMetadataTree\", true);");
				String RDLPaginatorSectionParamsSectionID = assembler.getUIAssembly().getStreamUniqueID();
				assembler.emitln("if (pega_uiengine_offlinesupport.pzIsForOfflineTemplate()) {");
				assembler.emitln("RDLPaginatorSectionParams.put(\"packageSection\", true);");
				assembler.emitln("}");
				String rdlPaginatorSectionName = aSectionPage.getString("pySectionForLoadMoreRows");
				assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().loadSection("
						+ RDLPaginatorSectionParamsSectionID + ",\"" + rdlPaginatorSectionName
						+ "\", RDLPaginatorSectionParams);");
				assembler.emitln(
						"String pyRDLPaginatorReference = pzAuto.getUIComponentRuntime().getRuntimeContextTree().getLastAccesedSectionHash();");
				assembler.emitln("pgRDMetadata.put(\"" + UIComponentConstants.PYRDLPAGINATOR.getNormalizedName()
						+ "\", pyRDLPaginatorReference);");
				assembler.emitln("}");
				assembler.emitln("pzAuto.getUIComponentRuntime().resetServerWhenEnabled(false);");
			}

			emitIfValueIsNotEmpty("pgRDMetadata", UIComponentConstants.PYENABLESWIPE.getNormalizedName(),
					bEnableSwipe ? "true" : "false");

			if (bRDLCategorized) {
				emitIfValueIsNotEmpty("pgRDMetadata", UIComponentConstants.PYISRDLCATEGORIZED.getNormalizedName(),
						aSectionPage.getBoolean("pyRDLCategorization") ? "true" : "false");
				emitIfValueIsNotEmpty("pgRDMetadata",
						UIComponentConstants.PYRDLCATEGORIZEDBY.getNormalizedName(),
						aSectionPage.getString("pyRDLCategorizeBy"));
				// The date-time flag and scrubber setting are sent only for the 'M' and 'D' types.
				if (String.valueOf('M').equals(RDLCategorizeType) || String.valueOf('D').equals(RDLCategorizeType)) {
					emitIfValueIsNotEmpty("pgRDMetadata",
							UIComponentConstants.PYISRDLCATEGORIZEDBYDATETIME.getNormalizedName(),
							"true");
					emitIfValueIsNotEmpty("pgRDMetadata",
							UIComponentConstants.PYISRDLSCRUBBERENABLED.getNormalizedName(),
							aSectionPage.getBoolean("pyRDLCategorizationScrubber") ? "true" : "false");
				}
				generateCategoryHeader();
			}

			if (RDLLoadedProgressively) {
				emitIfValueIsNotEmpty("pgRDMetadata", UIComponentConstants.PYRDLPAGEMODE.getNormalizedName(),
						aSectionPage.getString("pyRDLPageMode"));
				// Sends the page size text as entered, while the non-template path uses the parsed
				// number.
				if ("Other".equals(aSectionPage.getString("pyRDLPageSize"))) {
					emitIfValueIsNotEmpty("pgRDMetadata",
							UIComponentConstants.PYRDLPAGESIZE.getNormalizedName(),
							aSectionPage.getString("pyRDLPageSizeOther"));
				} else {
					emitIfValueIsNotEmpty("pgRDMetadata",
							UIComponentConstants.PYRDLPAGESIZE.getNormalizedName(),
							aSectionPage.getString("pyRDLPageSize"));
				}
			}

			// page list property reference without the partition part for offline
			assembler.emitln("if (pega_uiengine_offlinesupport.pzIsForOfflineTemplate()) {");
			// replaceFirst removes the first "_pa" digits "pz" run, so "pg_pa12pz.Items" becomes
			// "pg.Items".
			assembler.emitln("pgSectionBody.put(\"" + UIComponentConstants.PYPAGELISTPROPERTY.getNormalizedName()
					+ "\",pzAuto.getUIComponentRuntime().getRepeatingReference(tools.getProperty(\""
					+ pagelistProperty + "\").getReference(),\"\", false).replaceFirst(\"_pa[0-9]+pz\",\"\")); ");

			assembler.emitln("} else {");
			// Online, a dot-relative property is stored as written; any other is resolved to its
			// repeating reference.
			if (!pagelistProperty.startsWith(".")) {
				assembler.emitln("pgSectionBody.put(\"" + UIComponentConstants.PYPAGELISTPROPERTY.getNormalizedName()
						+ "\",pzAuto.getUIComponentRuntime().getRepeatingReference(tools.getProperty(\""
						+ pagelistProperty + "\").getReference(),\"\",false)); ");
			} else {
				assembler.emitln("pgSectionBody.put(\"" + UIComponentConstants.PYPAGELISTPROPERTY.getNormalizedName()
						+ "\", \"" + pagelistProperty + "\");");
			}
			assembler.emitln("}");

			// Only pySourceType "Data Object" takes the data page parameter branch below; other
			// sources package the page list property for offline instead.
			boolean bRepeatingDynamicLayoutDP = "Data Object".equals(aSectionPage.getString("pySourceType"));

			assembler.emitln("pgSectionBody.put(\"" + UIComponentConstants.PYSOURCETYPE.getNormalizedName() + "\",\""
					+ aSectionPage.getString("pySourceType") + "\");");
			if (bRDLShowDetails) {
				assembler.emitln("pgSectionBody.put(\"" + UIComponentConstants.PYRDLSHOWDETAILS.getNormalizedName()
						+ "\",\"" + aSectionPage.getString("pyRDLShowDetails") + "\");");
				assembler.emitln("pgSectionBody.put(\"" + UIComponentConstants.PYRDLDETAILSFLOWACTION.getNormalizedName()
						+ "\",\"" + aSectionPage.getString("pyRDLDetailsFlowAction") + "\");");

				assembler.emitln("String rowClass = \"" + aSectionPage.getString(".pyPageListPropertyClass")
						+ "\";");
				assembler.emitln("ClassInfo workClassInfo = tools.getDictionary().getClassInfo(\"Work-\");");
				assembler.emitln(
						"ClassInfo assignClassInfo = tools.getDictionary().getClassInfo(\"Assign-\");");
				assembler.emitln("boolean bFromWork = workClassInfo.isAncestorOf(rowClass);");
				assembler.emitln("boolean bFromAssign = assignClassInfo.isAncestorOf(rowClass);");
				// Work wins over Assign; a row class in neither family is marked unbound with no
				// parent class.
				assembler.emitln("if(bFromWork){");
				assembler.emitln("pgSectionBody.put(\"" + UIComponentConstants.PYISRDLWOBOUND.getNormalizedName()
						+ "\",\"true\");");
				assembler.emitln("pgSectionBody.put(\"" + UIComponentConstants.PYPARENTCLASS.getNormalizedName()
						+ "\",\"Work\");");
				assembler.emitln("}");
				assembler.emitln("else if(bFromAssign){");
				assembler.emitln("pgSectionBody.put(\"" + UIComponentConstants.PYISRDLWOBOUND.getNormalizedName()
						+ "\",\"true\");");
				assembler.emitln("pgSectionBody.put(\"" + UIComponentConstants.PYPARENTCLASS.getNormalizedName()
						+ "\",\"Assign\");");
				assembler.emitln("}");
				assembler.emitln("else{");
				assembler.emitln("pgSectionBody.put(\"" + UIComponentConstants.PYISRDLWOBOUND.getNormalizedName()
						+ "\",\"false\");");
				assembler.emitln("}");
				// For Work rows the case type's advanced settings are looked up; a missing rule is
				// swallowed and OfflineEnabled is read from the parameter page either way.
				assembler.emitln("if(bFromWork){");
				assembler.emitln("StringMap casetype = new HashStringMap();");
				assembler.emitln("casetype.putString(\"pxObjClass\", \"Rule-Obj-CaseType\");");
				assembler.emitln("casetype.putString(\"pyClassName\",\""
						+ aSectionPage.getString("pyPageListPropertyClass") + "\");");
				assembler.emitln("casetype.putString(\"pyPurpose\", \"pyDefault\");");
				assembler.emitln("ParameterPage paramPage = new ParameterPage();");
				assembler.emitln("paramPage.putString(\"pyCaseTypePurpose\", \"GETADVANCEDSETTINGS\");");
				assembler.emitln("try {");
				assembler.emitln("tools.doAction(casetype, null, paramPage);");
				assembler.emitln("} catch (com.lanritec.belvarex.pub.generator.RuleNotFoundException e) {");
				assembler.emitln("}");
				assembler.emitln("pgSectionBody.put(\"" + UIComponentConstants.PYISCASEOFFLINABLE.getNormalizedName()
						+ "\",paramPage.getString(\"OfflineEnabled\"));");
				assembler.emitln("}");
			}

			final StringBuffer ctStr = new StringBuffer();
			assembler.emitln("Map map = new HashMap();");
			assembler.emitln("Map paramsMap = new HashMap();");
			assembler.emitln("map.put(\"params\", paramsMap);");
			
			// Progressive modes ask the data source for rows 1 to RDLPageSize.
			if (RDLPageMode != 0) {
				assembler.emitln("Map<String, String> pyPagination = new HashMap<String, String>();");
				assembler.emitln("pyPagination.put(\"pyStartIndex\", \"1\");");
				assembler.emitln("pyPagination.put(\"pyEndIndex\", Integer.toString(" + RDLPageSize + "));");
				assembler.emitln("map.put(\"pyPagination\", pyPagination);");
			}

			generateRowVisibility("pgRDMetadata"); 
			
			if (bRepeatingDynamicLayoutDP) {
				String uniqueStreamId = assembler.getUIAssembly().getStreamUniqueID();
				assembler.emitln("map.put(\"pxDataSourceId\", " + uniqueStreamId + ");");
				assembler.emitln("pgSectionBody.put(\"" + UIComponentConstants.PXDATASOURCEID.getNormalizedName()
						+ "\"," + uniqueStreamId + ");");

				ClipboardProperty dpParams = null;
				dpParams = aSectionPage.getProperty("pyDPParams");
				final Iterator propertiesIter = dpParams.iterator();
				// j numbers the parameters from 1, matching their position in pyRDParamsList.
				for (int j = 0; propertiesIter.hasNext();) {
					j++;
					assembler.emitln("pyRDDataPageParams = pzAuto.getUIComponentRuntime().createMetadata();");
					final ClipboardProperty cp_thisProperty = (ClipboardProperty) propertiesIter.next();
					final String propertyName = cp_thisProperty.getName();
					String propertyValue = cp_thisProperty.getStringValue();
					// One enclosing pair of double quotes is removed, then one pair of single
					// quotes, so 'abc' wrapped in double quotes ends as abc; a value that still
					// starts with a quote is escaped for a Java literal.
					if (!propertyValue.isEmpty() && propertyValue.charAt(0) == '"'
							&& propertyValue.charAt(propertyValue.length() - 1) == '"') {
						propertyValue = propertyValue.substring(1, propertyValue.length() - 1);
					}
					if (!propertyValue.isEmpty() && propertyValue.charAt(0) == '\''
							&& propertyValue.charAt(propertyValue.length() - 1) == '\'') {
						propertyValue = propertyValue.substring(1, propertyValue.length() - 1);
					}
					if (propertyValue.startsWith("\"") || propertyValue.startsWith("'")) {
						propertyValue = StringUtils.escapeIntoJavaString(propertyValue);
					}

					assembler.emitln("paramsMap.put(\"" + propertyName + "\", \"" + propertyValue + "\");");
					assembler.emitln("pyRDDataPageParams.put(\""
							+ UIComponentConstants.PYNAME.getNormalizedName() + "\",\"" + propertyName + "\");");
					// Empty values get an empty pyValue; literals become a value with isLiteral
					// true; values starting with "@" pass as written with isLiteral false;
					// anything else is a property reference, made absolute at runtime when
					// dot-relative, so ".Customer" on step page "pgW" becomes "pgW.Customer".
					if ((propertyValue == null || "".equals(propertyValue))) {
						assembler.emitln("pyRDDataPageParams.put(\""
								+ UIComponentConstants.PYVALUE.getNormalizedName() + "\",\"\");");
					} else if ((Boolean) TemplateGenerationUtils.invokeRUF("pega_rules_string", "isLiteral", new Object [] { propertyValue })
							) {
						if (!propertyValue.startsWith("\"") && !propertyValue.startsWith("'")) {
							assembler.emitln("pyRDDataPageParams.put(\"" + UIComponentConstants.PYVALUE.getNormalizedName()
									+ "\",\"{\\\"value\\\":\\\"" + propertyValue + "\\\",\\\"isLiteral\\\":true}\");");

						} else {
							assembler.emitln("pyRDDataPageParams.put(\"" + UIComponentConstants.PYVALUE.getNormalizedName()
									+ "\",\"{\\\"value\\\":" + StringUtils.escapeIntoJavaString(propertyValue)
									+ ",\\\"isLiteral\\\":true}\");");
						}
					} else if (propertyValue.startsWith("@")) {

						assembler.emitln("String propertyRef=\"" + propertyValue + "\";");
						assembler.emitln("pyRDDataPageParams.put(\"" + UIComponentConstants.PYVALUE.getNormalizedName()
								+ "\",\"{\\\"value\\\":\\\"\"+propertyRef+\"\\\",\\\"isLiteral\\\":false}\");");

					} else {
						assembler.emitln(" { String propertyRef=\"" + propertyValue
								+ "\";if(propertyRef.startsWith(\".\")){\t\tpropertyRef = tools.getStepPage().getReference() + propertyRef;}");
						assembler.emitln("pyRDDataPageParams.put(\"" + UIComponentConstants.PYVALUE.getNormalizedName()
								+ "\",\"{\\\"value\\\":\\\"\"+propertyRef+\"\\\",\\\"isLiteral\\\":false}\"); } ");
					}

					assembler.emitln("pgSectionBody.addMetadataInArray(\""
							+ UIComponentConstants.PYRDPARAMSLIST.getNormalizedName() + "\",pyRDDataPageParams);");

					// ctStr collects the change-tracker paths of each parameter's pyName and
					// pyValue, comma separated; two parameters yield four quoted paths with
					// indexes 1 and 2.
					if (j > 1) {
						ctStr.append(",");
					}

					ctStr.append("\"pySection.pySectionBody(1).pyRDParamsList(" + j + ").pyName\",");
					ctStr.append("\"pySection.pySectionBody(1).pyRDParamsList(" + j + ").pyValue\"");
				}
				assembler.emitln("pgSectionBody.put(\"" + UIComponentConstants.PYDPNAME.getNormalizedName() + "\",\""
						+ aSectionPage.getString("pyDPName") + "\");");

			} else {
				// package the page list property for offline
				assembler.emitln("if (pega_uiengine_offlinesupport.pzIsForOfflineTemplate()) {");
				assembler.emitln("pzPackageRuntime.packageProperty(tools.getProperty(\""
						+ pagelistProperty + "\").getReference(), null);");
				assembler.emitln("}");
				assembler.emitln("pgSectionBody.put(\"" + UIComponentConstants.PYDPNAME.getNormalizedName() + "\",\"\");");
			}

			assembler.emitln("if (pega_uiengine_offlinesupport.pzIsForOfflineTemplate()) {");
			assembler.emitln("pgRDMetadata.put(\"" + UIComponentConstants.PYGENERATEPATH.getNormalizedName()
					+ "\",\"true\");");
			assembler.emitln("}");

			assembler.emitln("pgSectionBody.addMetadataInArray(\"" + UIComponentConstants.PYCELLS.getNormalizedName()
					+ "\",pgCells);");
			assembler.emitln("pgSection.addMetadataInArray(\"" + UIComponentConstants.PYSECTIONBODY.getNormalizedName()
					+ "\",pgSectionBody);");
			assembler.emitln("pgRDMetadata.putMetadata(\"" + UIComponentConstants.PYSECTION.getNormalizedName()
					+ "\",pgSection);");
			// The instance id is the render time in milliseconds; the metadata unique id is "RDL"
			// followed by it.
			assembler.emitln(
					"pyInstanceId =String.valueOf(System.currentTimeMillis());");
			assembler.emitln("pgRDMetadata.put(\"" + UIComponentConstants.PYUNIQUEID.getNormalizedName() + "\", \"RDL\" + pyInstanceId);");

			String dataTestId = "";
			// if automation property is defined, add the test id to the metadata
			dataTestId = aSectionPage.getParentPage().getString(".pyAutomationID");
			if ((dataTestId != null) && (!"".equals(dataTestId))) {

				assembler.emitln("pgRDMetadata.put(\"" + UIComponentConstants.PYAUTOMATIONID.getNormalizedName()
						+ "\", \"\" + pzSection.getLayout().getTestIdIfEnabled(\"" + dataTestId + "\" ) + \"\");");
			}

			// The group source class defaults to the row class and becomes the pyObjClass of the
			// base page named before the first dot, when that page exists and is writable; the
			// generated if opened for that stays open over the group name code and closes below
			// only in that case.
			boolean isDragDropEnabled = (aSectionPage.getIfPresent(".pyDragDrop") != null) && aSectionPage.getBoolean(".pyDragDrop");
			if (isDragDropEnabled) {
				assembler.emitln("String sourcePageClass = \"" + aSectionPage.getString(".pyPageListPropertyClass") + "\";");

				int pgListRefFirstDot = pagelistProperty.indexOf('.');
				if (pgListRefFirstDot > 0) {
					String basePageName = pagelistProperty.substring(0, pgListRefFirstDot);
					assembler.emitln("ClipboardPage basePage = tools.findPage(\"" + basePageName + "\");");

					assembler.emitln("if(basePage != null && !basePage.isReadOnly()) {");
					assembler.increaseIndent();

					assembler.emitln("if(basePage.getIfPresent(\"pyObjClass\") != null) {");
					assembler.increaseIndent();

					assembler.emitln("sourcePageClass = basePage.getString(\"pyObjClass\");");
					assembler.decreaseIndent().emitln("}");
				}

				assembler.emitln("pgRDMetadata.put(\"" + UIComponentConstants.PYDRAGDROP.getNormalizedName() + "\", \"true\");");
				boolean isDragDropGroupingEnabled = (aSectionPage.getIfPresent(".pyDragDropEnableGrouping")
						!= null) && aSectionPage.getBoolean(".pyDragDropEnableGrouping");
				boolean isDragDropGroupNameSet = (aSectionPage.getIfPresent(".pyDragDropGroupName")	!= null)
						&& !("".equals(aSectionPage.getString(".pyDragDropGroupName")));
				// Group name example: source class "Data-Item" and group "A" give "Data-Item-A".
				if (isDragDropGroupingEnabled	&& isDragDropGroupNameSet) {
					assembler.emitln("pgRDMetadata.put(\"" + UIComponentConstants.PYDRAGDROPGROUPNAME.getNormalizedName()
							+ "\", sourcePageClass + \"-" + aSectionPage.getString(".pyDragDropGroupName") + "\");");
				}

				if (pgListRefFirstDot > 0) {
					assembler.decreaseIndent().emitln("}");
				}
			}
			
			boolean isPreActivityEnabled = (aSectionPage.getIfPresent(".pyRDLPreActivityExists") != null)
					&& aSectionPage.getBoolean(".pyRDLPreActivityExists");
			boolean isPreActivitySet = (aSectionPage.getIfPresent(".pyRDLPreActivity") != null)
					&& !("".equals(aSectionPage.getString(".pyRDLPreActivity")));
			// Pre and post activities are sent only when the exists flag is true and a name is
			// set.
			if (isPreActivityEnabled	&& isPreActivitySet) {
				assembler.emitln("pgRDMetadata.put(\"" + UIComponentConstants.PYPREACTIVITY.getNormalizedName()
					+ "\", \"" + aSectionPage.getString(".pyRDLPreActivity") + "\");");
				}
			
			boolean isPostActivityEnabled = (aSectionPage.getIfPresent(".pyRDLPostActivityExists") != null)
					&& aSectionPage.getBoolean(".pyRDLPostActivityExists");
			boolean isPostActivitySet = (aSectionPage.getIfPresent(".pyRDLPostActivity") != null)
					&& !("".equals(aSectionPage.getString(".pyRDLPostActivity")));
			if (isPostActivityEnabled	&& isPostActivitySet) {
				assembler.emitln("pgRDMetadata.put(\"" + UIComponentConstants.PYPOSTACTIVITY.getNormalizedName()
					+ "\", \"" + aSectionPage.getString(".pyRDLPostActivity") + "\");");
				}
			
			assembler.emitln("cc.addDependentScripts(\"pzpega_ui_RDLTemplate.js\");");
			assembler.emitln("cc.addDependentScripts(\"pzpega_ui_RDLRowTemplate.js\");");
			if (bEnableSwipe) {
				assembler.emitln("cc.addAdditionalScripts(\"rdlincludesswipe\",\"pzpega_ui_rdl_swipe.js\");");
			}
			assembler.emitln("cc.addAdditionalScripts(\"rdlincludes\",\"pzpega_ui_rdl.js\");");
			if (bRDLShowDetails) {
				assembler.emitln(
						"pgRDMetadata.put(\"" + UIComponentConstants.PYDETAILSPAGE.getNormalizedName() + "\",\""
								+ this.packagePageName + "\");");
			}
			// GetRDLRow is generated here; its name serves both this metadata and the later
			// non-template data-rowmethodname.
			RDLRowMethodName = getRDLRow();
			// this will always be looked to generate the row dynamically.
			assembler.emitln("pgRDMetadata.put(\"" + UIComponentConstants.PYROWMETHOD.getNormalizedName()
					+ "\",\"" + RDLRowMethodName + "\");");

			assembler.emitln("map.put(\"pyContext\", \"" + pagelistProperty + "\");");
			// Template details node: a hidden div whose base_ref is packagePageName, with a new
			// row-class page pushed as the frame while the details section is loaded or included.
			if (bRDLShowDetails) {
				// this node will be used to generate the html for show details
				// when user clicks on the row
				assembler.emitASconst(
						"<div class='RDLShowDetails' style='display:none;' id='RULE_KEY' node_type='MAIN_RULE' name='BASE_REF' base_ref='"
								+ this.packagePageName + "' data-methodname='" + this.RDLRowMethodName + "'>");

				// this is the page to be used for show details.
				String rdlRowClass = aSectionPage.getString(".pyPageListPropertyClass");
				assembler.emitln("ClipboardPage showDetailsFAPg = tools.createPage(\"" + rdlRowClass + "\", \""
						+ this.packagePageName + "\");");
				assembler.emitln(
						" PRStackFrame frame = pega.pushStackFrame(\"RDLShowDetails\", null, showDetailsFAPg, false, false); ");
				// Use the flowaction's primary section name if given, instead
				// of default section for class
				if (!"".equals(RDLDetailsPrimarySection)) {
					assembler.emitln(
							"tools.putParamValue(\"PrimaryDetailsSection\",\"" + RDLDetailsPrimarySection + "\");");
					assembler.emitln("tools.putParamValue(\"PrimaryDetailsSectionClass\",\"" + rdlRowClass + "\");");
				}

				assembler.emitln(
						"boolean prevState = (tools.getParamValue(\"bRDLShowDetails\") != null && \"true\".equals(tools.getParamValue(\"bRDLShowDetails\")))  ? true : false ;");

				if (bRDLShowDetails) {
					assembler.emitln("tools.putParamValue(\"bRDLShowDetails\",\"true\");");
				} else {
					assembler.emitln("tools.putParamValue(\"bRDLShowDetails\",\"false\");");
				}

				assembler.emitln("if (pzAuto.getUIComponentRuntime().isTemplateRendering()) {");
				assembler.emitln("Map<String, Object> sectionParams = new HashMap<>();");
				assembler.emitln("sectionParams.put(\"doNotAddToMetadataTree\", true);");
				assembler.emitln("sectionParams.put(\"usingPage\", \"" + this.packagePageName + "\");");
				String sectionId = assembler.getUIAssembly().getStreamUniqueID();
				assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().loadSection("
						+ sectionId + ",\"" + RDLRowDetailsTemplate + "\", sectionParams);");
				assembler.emitln("String pyDetailsSectionReference = " + sectionId + ";");
				assembler.emitln("pgRDMetadata.put(\"" + UIComponentConstants.PYDETAILSSECTIONREFERENCE.getNormalizedName()
						+ "\", pyDetailsSectionReference);");

				assembler.emitln("} else {");
				assembler
						.emitln(
								(String) TemplateGenerationUtils.invokeRUF("pega_uiengine_harness",
										"pzGenerateInclude",
										new Object[] { "RDLShowDetails", this.RDLRowDetailsTemplate, "NoInput",
												"Rule-HTML-Section", Boolean.valueOf(false), null, pyGenJava }));
				assembler.emitln("();");

				assembler.emitln("}");

				assembler.emitln("tools.putParamValue(\"bRDLShowDetails\",prevState);");

				if (!"".equals(RDLDetailsPrimarySection)) {
					assembler.emitln("tools.getParameterPage().remove(\"PrimaryDetailsSection\");");
					assembler.emitln("tools.getParameterPage().remove(\"PrimaryDetailsSectionClass\");");
				}

				assembler.emitln("pega.popStackFrame(frame, false);  ");
				assembler.emitASconst("</div>");
			}

			// Everything emitted between here and endComponent belongs to the
			// RepeatingDynamicLayout component.
			assembler.emitln("cc.beginComponent(\"RepeatingDynamicLayout\",pgRDMetadata,map);");

			if(bRDLCategorized) {
				assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addLocalizedValue(\""
						+ aSectionPage.getString("pyRDLCategorizeBy") + "\", \"pyCaption\");");
				assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addProperty(\""
						+ aSectionPage.getString("pyRDLCategorizeBy") + "\");");
			}
			
			// pzRepeatProperties maps a page list reference to this layout's instance id, prefixed
			// "RDL" for offline; the entry is added before the rows and removed after them.
			assembler.emitln("Map<String,String> repeatMap  = null; if(tools.getParameterPage().getParameterValue(\"pzRepeatProperties\")!=null){");
			assembler.emitln(
					"repeatMap = (Map<String,String>)tools.getParameterPage().getParameterValue(\"pzRepeatProperties\");");
			assembler.emitln("}else {");
			assembler.emitln("repeatMap = new HashMap<String,String>();");
			assembler.emitln("}");
			assembler.emitln("if (pega_uiengine_offlinesupport.pzIsForOfflineTemplate()) {");
			assembler.emitln("repeatMap.put(pzAuto.getUIComponentRuntime().getRepeatingReference(tools.getProperty(\""
					+ pagelistProperty + "\").getReference(),\"\",false).replaceFirst(\"_pa[0-9]+pz\",\"\"), \"RDL\" + pyInstanceId);");
			assembler.emitln("} else {");
			assembler.emitln(
					"repeatMap.put(pzAuto.getUIComponentRuntime().getRepeatingReference(tools.getProperty(\""
							+ pagelistProperty + "\").getReference(),\"\", false),pyInstanceId);");
			assembler.emitln("}");

			assembler.emitln("tools.getParameterPage().putObject(\"pzRepeatProperties\",repeatMap);");
			assembler.emitln(
					"ClipboardProperty cpSource = tools.getProperty(\"" + aSectionPage.getString(".pyPageListProperty")
							+ "\");");
			assembler.emitln("boolean bIsSourceEmpty = false;");
			assembler.emitln("ClipboardPage itemPage = null;");
			// An empty list is marked dynamic; for offline templates a dummy page is created and
			// the cells rendered once on it. The dummy name is "Dummy" plus the data page name, or
			// the property with dots and parentheses replaced, so ".Order.Items" gives
			// "Dummy_Order_Items".
			assembler.emitln("if(cpSource.size()==0){");
			assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().markAsDynamic();");
			
			assembler.emitln("bIsSourceEmpty=true;");
			assembler.emitln("ClipboardPage cpParentPage = cpSource.getTopLevelPage();");
			assembler.emitln("String dummyPageName = \"\";");
			assembler.emitln("if(tools.isValidDataPage(cpParentPage.getName())){");
			assembler.emitln("dummyPageName = \"Dummy\"+cpParentPage.getName();");
			assembler.emitln("}else{");
			assembler.emitln("dummyPageName = \"Dummy" + pagelistProperty.replaceAll("\\.", "_").replaceAll("[()]", "_")
					+ "\";");
			assembler.emitln("}");
			assembler.emitln("if (pega_uiengine_offlinesupport.pzIsForOfflineTemplate()) {");
			assembler.emitln(
					"repeatMap.put(pzAuto.getUIComponentRuntime().getRepeatingReference(tools.getProperty(\""
							+ pagelistProperty + "\").getReference(),\"\",false).replaceFirst(\"_pa[0-9]+pz\",\"\"),\"RDL\"+ pyInstanceId + \":\" + dummyPageName);");
			assembler.emitln("itemPage = tools.createPage(\"" + aSectionPage.getString(".pyPageListPropertyClass")
					+ "\",dummyPageName);");
			assembler.emitln(
					"PRStackFrame itemFrame = pega.pushStackFrame(\"DynamicItem\", null, itemPage, true, false);");
			assembler.emit(strSimpleLayoutCellMethod + "(1);\n\t");
			assembler.emitln("pega.popStackFrame(itemFrame, false);");
			assembler.emitln("} else {");
			assembler.emitln("repeatMap.put(pzAuto.getUIComponentRuntime().getRepeatingReference(tools.getProperty(\""
					+ pagelistProperty + "\").getReference(),\"\",false),pyInstanceId + \":\" + dummyPageName);");
			assembler.emitln("}");
			assembler.emitln("}else{");
			// Non-empty list in mode 'L' or 'G': every row is pushed and popped, but cells are
			// rendered only for the first, always with index 1.
			assembler.emitln("if(mode =='L' || mode =='G'){");
			assembler.emitln("Iterator itemPages = cpSource.iterator();");
			assembler.emitln("int pageCounter = 0;");
			assembler.emitln("while(itemPages.hasNext()) {").increaseIndent();
			assembler.emitln("pageCounter++;");

			assembler.emitln("itemPage = ((ClipboardProperty)itemPages.next()).getPageValue();");

			assembler.emitln(
					"PRStackFrame itemFrame = pega.pushStackFrame(\"DynamicItem\", null, itemPage, true, false);");
			assembler.emitln("if(pageCounter == 1) {");
			assembler.emit(strSimpleLayoutCellMethod + "(1);\n\t");
			assembler.emitln("}");
			assembler.emitln("pega.popStackFrame(itemFrame, false);");
			assembler.decreaseIndent().emitln("}");
			assembler.decreaseIndent().emitln("}}");

			// Removes the entry added above once the rows are done.
			assembler.emitln("if (pega_uiengine_offlinesupport.pzIsForOfflineTemplate()) {");
			assembler.emitln(
					"repeatMap.remove(pzAuto.getUIComponentRuntime().getRepeatingReference(tools.getProperty(\""
							+ pagelistProperty + "\").getReference(),\"\",false).replaceFirst(\"_pa[0-9]+pz\",\"\"));");
			assembler.emitln("} else {");
			assembler.emitln(
					"repeatMap.remove(pzAuto.getUIComponentRuntime().getRepeatingReference(tools.getProperty(\""
							+ pagelistProperty + "\").getReference(),\"\", false));");
			assembler.emitln("}");
			
			// Offline templates with a details flow action also package that local action and the
			// pzModalAction section on a temporary row-class page.
			if (bRDLShowDetails && !"".equals(RDLDetailsFlowAction)) {
				assembler.emitln("if (pega_uiengine_offlinesupport.pzIsForOfflineTemplate()) {");
				assembler.emitln("ClipboardPage contextPage = tools.createPage(\""
						+ aSectionPage.getString("pyPageListPropertyClass")
						+ "\",\"" + packagePageName + "\");");
				assembler.emitln("String strLAClassName = contextPage.getString(\"pxObjClass\");");
				assembler.emitln("String offlineUsingPage = contextPage.getReference();");
				assembler.emitln("try {");
				assembler.emitln("pzPackageRuntime.packageLocalAction(\"" + RDLDetailsFlowAction+ "\",offlineUsingPage, strLAClassName);");
				assembler.emitln("pzPackageRuntime.packageSection(\"pzModalAction\",offlineUsingPage, \"@baseclass\", false);");
				assembler.emitln("contextPage.removeFromClipboard();");
				assembler.emitln("} catch (Exception e) {");
				assembler.emitln("oLog.error(\"Error generating local action package - \"+ e.getMessage());");
				assembler.emitln("}");
				assembler.emitln("}");
			}

			assembler.emitln("cc.endComponent();");
			// Packages the host section; the explicit type names pick the signature of the invoked
			// function.
			TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzPackageHostSection",
					new Object[] { aSectionPage, assembler },
					new String[] { "ClipboardPage", "FirstUseAssembler" });
	}

	private void generateNoRowsMessage() {
		// Runs only when pyShowNoRowsRdLMsg is set. A temporary NoDataPage of the row class is
		// pushed while the message is prepared and removed after; type "section" loads that
		// section and stores its hash, "fieldvalue" stores the text and registers it for
		// localization, other types store only the type.
		boolean isNoRowsMsgEnabled = aSectionPage.getBoolean("pyShowNoRowsRdLMsg");
		if (isNoRowsMsgEnabled) {
			String msgType = aSectionPage.getString("pyRuleForCustomNoRowsRdlMsg");

			assembler.emitln("ClipboardPage dummyPage = tools.createPage(\""
					+ aSectionPage.getString("pyPageListPropertyClass") + "\",\"NoDataPage\");");
			assembler.emitln("PRStackFrame itemFrame1 = "
					+ "pega.pushStackFrame(\"NoResultsPage\", null, dummyPage, true, false);");

			assembler.emitln("pgRDMetadata.put(\"" + UIComponentConstants.PYRULEFORCUSTOMNOROWSRDLMSG.getNormalizedName() + "\", \"" + msgType + "\");");

			if ("section".equals(msgType)) {
				String sectionName = aSectionPage.getString("pySectionForNoRdlRows");
				assembler.emitln("Map<String, Object> RDLNoRowMessageSectionParams = new HashMap<>();");
				assembler.emitln("RDLNoRowMessageSectionParams.put(\"doNotAddToMetadataTree\", true);");
				String RDLNoDetailsSectionParamsSectionID = assembler.getUIAssembly().getStreamUniqueID();
				assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().loadSection(" + RDLNoDetailsSectionParamsSectionID
						+ ",\"" + sectionName + "\", RDLNoRowMessageSectionParams);");
				assembler.emitln("String pyNoDataReference = pzAuto.getUIComponentRuntime().getRuntimeContextTree().getLastAccesedSectionHash();");
				assembler.emitln("pgRDMetadata.put(\"" + UIComponentConstants.PYNODATASECTION.getNormalizedName() + "\", pyNoDataReference);");
			} else if ("fieldvalue".equals(msgType)) {
				String fieldValue = aSectionPage.getString("pyFieldValueForNoRows");
				assembler.emitln("String fieldValue = \"" + fieldValue + "\";");
				assembler.emitln("pgRDMetadata.put(\"" + UIComponentConstants.PYNODATAFIELDVALUE.getNormalizedName() + "\", fieldValue);");
				assembler.emitln("if(!pega_uiengine_offlinesupport.pzIsForOfflineTemplate()){");
				assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addLocalizedValue(fieldValue, \"pyCaption\");");
				assembler.emitln("} else {");
				assembler.emitln("tools.getLocalizedTextForString(\"pyCaption\", fieldValue);");
				assembler.emitln("}");
			}
			assembler.emitln("pega.popStackFrame(itemFrame1, false);");
			assembler.emitln("dummyPage.removeFromClipboard();");

		}
	}

	private void generateNoMoreDataMessage() {
		// Same pattern as the no-rows message for when load-more finds no rows, except that the
		// temporary page, of the primary page's class, is created only for the fieldvalue type.
		boolean isNoMoreDataMsgEnabled = aSectionPage.getBoolean("pyShowCustomMessageForNoLoadMoreMessages");
		if (isNoMoreDataMsgEnabled) {
			String msgType = aSectionPage.getString("pyRuleForCustomNoMoreRowsMsg");
			assembler.emitln("pgRDMetadata.put(\"" + UIComponentConstants.PYNOMOREDATAMSGTYPE.getNormalizedName() + "\", \"" + msgType + "\");");
			if ("section".equals(msgType)) {
				String sectionName = aSectionPage.getString("pySectionForNoLoadMoreRowsMsg");
				assembler.emitln("Map<String, Object> RDLNoMoreDataMessageSectionParams = new HashMap<>();");
				assembler.emitln("RDLNoMoreDataMessageSectionParams.put(\"doNotAddToMetadataTree\", true);");
				String RDLNoMoreDataSectionParamsSectionID = assembler.getUIAssembly().getStreamUniqueID();
				assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().loadSection(" + RDLNoMoreDataSectionParamsSectionID + ",\""
						+ sectionName + "\", RDLNoMoreDataMessageSectionParams);");
				assembler.emitln("String pyNoMoreDataReference = pzAuto.getUIComponentRuntime().getRuntimeContextTree().getLastAccesedSectionHash();");
				assembler.emitln("pgRDMetadata.put(\"" + UIComponentConstants.PYNOMOREDATAREFERENCE.getNormalizedName() + "\", pyNoMoreDataReference);");
			} else if ("fieldvalue".equals(msgType)) {
				assembler.emitln("ClipboardPage noMoreDataDummyPage = tools.createPage(tools.getPrimaryPage().getClassName(),\"FVNoDataPage\");");
				assembler.emitln("PRStackFrame itemFrame2 = " + "pega.pushStackFrame(\"NoResultsPage\", null, noMoreDataDummyPage, true, false);");
				String fieldValue = aSectionPage.getString("pyFieldValueForNoLoadMoreRowsMsg");
				assembler.emitln("String noMoreDataFieldValue = \"" + fieldValue + "\";");
				assembler.emitln("pgRDMetadata.put(\"" + UIComponentConstants.PYNOMOREDATAFIELDVALUE.getNormalizedName() + "\", noMoreDataFieldValue);");
				assembler.emitln("if(!pega_uiengine_offlinesupport.pzIsForOfflineTemplate()){");
				assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addLocalizedValue(noMoreDataFieldValue, \"pyCaption\");");
				assembler.emitln("} else {");
				assembler.emitln("tools.getLocalizedTextForString(\"pyCaption\", noMoreDataFieldValue);");
				assembler.emitln("}");
				assembler.emitln("pega.popStackFrame(itemFrame2, false);");
				assembler.emitln("noMoreDataDummyPage.removeFromClipboard();");
			}
		}
	}

	private void generateCategoryHeader() {
		// Loads pyRDLCategoryHeader once on a temporary page of the primary class and stores its
		// hash as the category header reference; the page is popped and removed right after.
		assembler.emitln("ClipboardPage CategoryHeaderPage = "
				+ "tools.createPage(tools.getPrimaryPage().getClassName(),\"CategoryHeaderPage\");");
		assembler.emitln("PRStackFrame categoryHeaderFrame = "
				+ "pega.pushStackFrame(\"CategoryHeaderPage\", null, CategoryHeaderPage, true, false);");

		String sectionName = "pyRDLCategoryHeader";
		assembler.emitln("Map<String, Object> RDLCategoryHeaderSectionParams = new HashMap<>();");
		assembler.emitln("RDLCategoryHeaderSectionParams.put(\"doNotAddToMetadataTree\", true);");
		String RDLCategoryHeaderSectionParamsSectionID = assembler.getUIAssembly().getStreamUniqueID();
		assembler.emitln("if (pega_uiengine_offlinesupport.pzIsForOfflineTemplate()) {");
		assembler.emitln("RDLCategoryHeaderSectionParams.put(\"packageSection\", true);");
		assembler.emitln("}");
		assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().loadSection(" + RDLCategoryHeaderSectionParamsSectionID
				+ ",\"" + sectionName + "\", RDLCategoryHeaderSectionParams);");
		assembler.emitln("String pyRDLCategoryHeaderReference = pzAuto.getUIComponentRuntime().getRuntimeContextTree().getLastAccesedSectionHash();");
		assembler.emitln("pgRDMetadata.put(\"" + UIComponentConstants.PYRDLCATEGORYHEADERREFERENCE.getNormalizedName()
				+ "\", pyRDLCategoryHeaderReference);");
		assembler.emitln("pega.popStackFrame(categoryHeaderFrame, false);");
		assembler.emitln("CategoryHeaderPage.removeFromClipboard();");
	}

	private String getRDLRow() {
		// Emits GetRDLRow, an external entry that renders one row by its one-based index; an index
		// with no page writes nothing, not even the delimiters.
		IGeneratedMethod RDLRowMethod = assembler.createMethod("GetRDLRow", true);
		RDLRowMethod.declareExternalEntry();
		RDLRowMethod.declareExternalParameter("listSource", "String", "");
		RDLRowMethod.declareExternalParameter("index", "int", "0");
		assembler.emit("\n\npublic void ");
		RDLRowMethod.insertMethodName(RDLRowMethod.put(""));
		assembler.emitln("(String listSource, int index) {").increaseIndent();
		assembler.emitln("ClipboardProperty rdlPageListProp = tools.getProperty(listSource);");
		assembler.emitln("ClipboardPage itemPage = rdlPageListProp.getPageValue(index);");
		assembler.emitln("if(itemPage != null){");

		assembler.emitln("tools.appendString(\"||RDLROWMARKUP_BEGIN||\");");

		assembler.emitln(
				"PRStackFrame itemFrame = pega.pushStackFrame(\"DynamicItem\", null, itemPage, true, false);");
		assembler.emitln("IUIComponent repeatingRow = null;");

		// With templating enabled the row is wrapped in a RepeatingRow component whose metadata
		// carries the index as text.
		assembler.emitln("if (pzAuto.getUIComponentRuntime().isTemplatingUIEnabled()) {");
		assembler.emitln("repeatingRow = pzAuto.getUIComponent();");
		assembler.emitln(
				"IUIComponentMetadata pg_repeatingRowMeta = pzAuto.getUIComponentRuntime().createMetadata();");
		assembler.emitln("pg_repeatingRowMeta.put(\"" + UIComponentConstants.INDEX.getNormalizedName() + "\", index + \"" +
				"\");");

		assembler.emitln("repeatingRow.beginComponent(\"RepeatingRow\", pg_repeatingRowMeta);");
		assembler.emitln("}");
		// The same cell method renders the row, with the requested index.
		assembler.emit("int cellIndex=" + strSimpleLayoutCellMethod + "(index);\n\t");
		assembler.emitln("if (pzAuto.getUIComponentRuntime().isTemplatingUIEnabled()) {");
		assembler.emitln("repeatingRow.endComponent();");
		assembler.emitln("}");
		assembler.emitln("pega.popStackFrame(itemFrame, false);");

		// the row markup is delimited so that it can be split later
		assembler.emitln("tools.appendString(\"||RDLROWMARKUP_END||\");");
		assembler.emitln("}");

		assembler.emitln("}");

		return RDLRowMethod.close();
	}

	private void pzInvokeDeferLoadActivity() {
		// Emits pzInvokeDeferLoadActivity only for deferred, non-tabbed layouts; its body, skipped
		// for offline templates, holds the retrieval code from LayoutGeneratorUtils, and a call to
		// it is emitted right where this runs.
		if (isLoadDeferred && !isTabbedHeader) {
			String methodName = "pzInvokeDeferLoadActivity";
			IGeneratedMethod method = assembler.createMethod(methodName, true);
			assembler.emit("public void ");
			method.insertMethodName(method.put(""));
			assembler.emitln("() {");
			assembler.emitln("if(!pega_uiengine_offlinesupport.pzIsForOfflineTemplate()){");
			LayoutGeneratorUtils.DeferLoadRetrievalActivity(pg_thisSection.getParentPage(), pyGenJava,
					(AssemblyStreamSupport) assembler);
			assembler.emitln("}");
			assembler.emitln("}");
			methodName = method.close();

			assembler.emitln(methodName + "();");
			// Stored so generateNonTemplateRDL can emit the same call on the non-template path.
			strDeferLoadActivityMethod = methodName;
		}
	}
}
