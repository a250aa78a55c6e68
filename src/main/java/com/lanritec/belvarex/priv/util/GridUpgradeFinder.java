/*
 * Scans a section rule page for grids and records one page of feature findings per grid on the
 * pxResults list of the D_pzUpgradableGridsInfo data page. proessSectionPage walks the section's
 * layouts through collectGridNodesInSection, skips grids marked as next-gen in their pyGridProps,
 * and passes each remaining grid to parseGrid. parseGrid fills a fresh page in a fixed order: the
 * parse steps write only the features they find, the can-be-converted flag is computed from how
 * many entries exist at that point, then defaults fill the gaps and the section's identifiers are
 * stamped. The results list is resolved once in the constructor and shared by every later call,
 * and totalResults follows its size.
 */
package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unused","rawtypes","unchecked"})
public class GridUpgradeFinder {
	// Property names written on each result page; apart from the source type, page mode and grid
	// actions, setDefaultValues leaves each of them either "true" from a parse step or "false".
	public static final String PY_GRID_CANBE_CONVERTED = "pyGridCanbeConverted";
	public static final String PY_SOURCE_TYPE = "pySourceType";
	public static final String PY_PAGE_MODE = "pyPageMode";
	public static final String PY_PAGINATE_ACTIVITY_EXISTS = "pyPaginateActivityExists";
	public static final String PY_ROW_REFRESH = "pyRowRefresh";
	public static final String PY_DISPLAY_FOOTER_ACTION_AREA = "pyDisplayFooterActionArea";
	public static final String PY_DISPLAY_HEADER_ACTION_AREA = "pyDisplayHeaderActionArea";
	public static final String PY_ROW_EDITING_INLINE = "pyRowEditingInline";
	public static final String PY_ROW_EDITING_MASTER_EMBEDDED_READ_ONLY = "pyRowEditingMasterEmbeddedReadOnly";
	public static final String PY_ROW_EDITING_MASTER_EMBEDDED = "pyRowEditingMasterEmbedded";
	public static final String PY_ROW_EDITING_MASTER_EXPAND_ROW_READ_ONLY = "pyRowEditingMasterExpandRowReadOnly";
	public static final String PY_ROW_EDITING_MASTER_EXPAND_ROW = "pyRowEditingMasterExpandRow";
	public static final String PY_ROW_EDITING_MASTER_READ_ONLY = "pyRowEditingMasterReadOnly";
	public static final String PY_ROW_REODERING = "pyRowReordering";
	public static final String PY_COLUMN_RESIZING = "pyColumnResizing";
	public static final String PY_REFRESH_LAYOUT = "pyRefreshLayout";
	public static final String PY_SHOW_EXPAND_DETAILS = "pyShowExpandDetails";
	public static final String PY_GRID_PRE_ACTIVITY_EXISTS = "pyGridPreActivityExists";
	public static final String PY_GRID_POST_ACTIVITY_EXISTS = "pyGridPostActivityExists";
	public static final String PY_GRID_DELETE_ACTIVITY_EXISTS = "pyGridDeleteActivityExists";
	public static final String PY_GRID_APPEND_ACTIVITY_EXISTS = "pyGridAppendActivityExists";
	public static final String PY_GRID_CATEGORIZATION = "pyGridCategorization";
	public static final String PY_UNIT = "pyUnit";
	public static final String PY_DISPLAY_ROW_NUMBERS = "pyGridNumbering";
	public static final String PY_ENABLE_ROW_HOVERING = "pyRowHovering";
	public static final String PY_PAGINATION_GADGET = "pyPaginationButtonsFormatExists";
	public static final String PY_GRID_ACTIONS = "pyGridActions";
	public static final String PY_COL_INLINE_STYLES = "pyColInlineStyle";
	public static final String PY_HEADER_ROW_INLINE_STYLES = "pyHeaderRowInlineStyle";
	public static final String PY_DATA_ROW_INLINE_STYLES = "pyDataRowInlineStyle";
	public static final String PY_HEADER_CELL_INLINE_STYLES = "pyHeaderCellInlineStyle";
	public static final String PY_NON_AUTO_HTML = "pyNonAutoHTML";
	public static final String PY_DATA_CELL_INLINE_STYLES = "pyCellInlineStyle";
	public static final String PY_VISIBLE_ACTIVE_WHEN = "pyIsVisibleWhenActive";
	public static final String PY_FIXED_SIZE = "pyFixSize";
	
	
	private static final String RD_STATIC = "RD-Static";
	private static final String PY_AUTO_HTML = "pyAutoHTML";
	private static final String RD_DYNAMIC = "RD-Dynamic";
	public static final String PX_RESULTS = "pxResults";
	private static final String PY_GRID_RENDER_TYPE = "pyGridRenderType";
	private static final String REPORT_DEFINITION = "Report Definition";
	private static final String DATA_PAGE = "Data Object";
	private static final String EMPTY = "";
	public static final String CLASS = "Pega-UI-Component-Grid-Upgrade";
	private static final String PY_CELLS = "pyCells";
	private static final String PY_TABLE_PY_ROWS = ".pyTable.pyRows";
	private static final String PY_SECTIONS = "pySections";
	private static final String PY_SECTION_BODY = "pySectionBody";
	private static final String PY_REPEAT_DIRECTION = "pyRepeatDirection";
	private static final String REPEAT_GRID = "RepeatGrid";
	public static final String TRUE = "true";
	private static final String FALSE = "false";
	private static final String PY_NEXT_GEN_GRID = "pyNextGenGrid";
	private static final String PY_GRID_PROPS = "pyGridProps";
	private static final String NUMERIC = "Numeric";
	private static final String NONE = "None";
	private static final String PY_DISPLAY_ACTION_AREA = "pyDisplayActionArea";
	// A relative path on the grid page, not a property name on the result page;
	// parsePresentationInfo compares its value with PX_FIXED to decide the PY_UNIT flag.
	private static final String PY_PIXEL_FIXED = "pyTable.pyUnit";
	private static final String READ_ONLY = "readOnly";
	private static final String PY_DRAG_DROP = "pyDragDrop";
	private static final String PY_RO_DETAILS = "pyRODetails";
	private static final String MODAL = "modal";
	private static final String HARNESS = "harness";
	private static final String EXPAND_PANE = "expandPane";
	private static final String PY_EDITING_DETAILS_TYPE = "pyEditingDetailsType";
	private static final String MASTER_DETAIL = "masterDetail";
	private static final String ROW = "row";
	private static final String PY_ROW_EDITING = "pyRowEditing";
	private static final String PY_SHOW_ROW_REFRESH = "pyShowRowRefresh";
	private static final String EXPRESSION_CONDITION = "ExpressionCondition";
	private static final String PX_FIXED = "px-fixed";
	private static final String PY_CLASS_NAME = "pyClassName";
	private static final String PY_RULE_NAME = "pyRuleName";
	private static final String PY_INS_KEY = "pzInsKey";
	private static final String PY_RULESET = "pyRuleSet";
	private static final String PY_RULESET_VERSION = "pyRuleSetVersion";
	private static final String PY_SECTION_NAME = "pySectionName";
	// Actions reported by parseActionsInfo when a grid's selected edit behaviors use them; lookup
	// is a linear indexOf, so an entry listed twice has no extra effect.
	private static final List<String> actionsNotSupported = Arrays.asList("addChild", "openLocalAction", "open",
			"refreshRows", "applyConditions", "closeContainer", "expandCollapse", "postValue", "print",
			"refreshRowItem", "changeStyle", "setValue", "spellChecker", "addWork", "contents", "enableActionSection",
			"explore", "takeAction", "save", "openMobileApp", "localAction", "scanCode", "openWizard", "createWork",
			"createWork", "invokeAction", "runActivity", "runDataTransform");
	private static final String PY_ACTION = "pyAction";
	private static final String PY_BEHAVIORS = "pyBehaviors";
	private static final String PY_EDITING_MODE = "pyEditingMode";
	private static final String PY_EDIT_BEHAVIORS = "pyEditBehaviors";
	private static final String COMMA = ",";
	// The data page found in the constructor; its pxResults list collects one page per parsed
	// grid.
	public static final String RESULT_DATA_PAGE_NAME = "D_pzUpgradableGridsInfo";
	// Resolved once per instance; each parseGrid call appends one page, so results from several
	// sections accumulate on the same list.
	private ClipboardProperty pxResultsProperty;
	// Rows are addressed with 1-based indices; the code treats row 1 as the header row and row 2
	// as the data row.
	private static final String PY_TABLE_PY_ROWS_1_PY_CELLS = ".pyTable.pyRows(1).pyCells";
	private static final String PY_TABLE_PY_ROWS_2_PY_CELLS = ".pyTable.pyRows(2).pyCells";
	private static final String PY_USER_DATA_PY_IS_VISIBLE_WHEN_ACTIVE = ".pyUserData.pyIsVisibleWhenActive";
	private static final String PY_TABLE_PY_ROWS_2_PY_ROW_DEFAULTS = ".pyTable.pyRows(2).pyRowDefaults";
	private static final String PY_TABLE_PY_ROWS_1_PY_ROW_DEFAULTS = ".pyTable.pyRows(1).pyRowDefaults";
	private static final String PY_INLINE_STYLE = "pyInlineStyle";
	private static final String PY_COLUMN_DEFAULTS = ".pyTable.pyColumnDefaults";
	private static final String PY_SUB_SECTION = "SUB_SECTION";
	private static final String PY_TYPE = "pyType";
	private PublicAPI tools;
	// Kept as a long and returned as a string by getTotalResults; it holds the list size after the
	// latest append, so it also counts entries the data page already held.
	private long totalResults;

	public GridUpgradeFinder() {
		// Delegates to the main constructor with the current thread's API; if no thread context
		// exists, getPublicAPI returns null and the findPage call in that constructor throws a
		// NullPointerException.
		this(getPublicAPI());
		tools = getPublicAPI();
	}

	public GridUpgradeFinder(PublicAPI tools) {
		this.tools = tools;
		// The second findPage argument is passed as true; the pxResults property found here is the
		// only place results are written.
		pxResultsProperty = tools.findPage(RESULT_DATA_PAGE_NAME, true).getProperty(PX_RESULTS);
	}

	
	// Entry point for one section rule page, which must carry pySections plus the rule name,
	// class, instance key, ruleset and version that parseGrid copies onto each result.
	public void proessSectionPage(ClipboardPage page) {
		// 1. Collect all grid nodes present the in section
		List<ClipboardPage> grids = collectGridNodesInSection(page);

		Iterator<ClipboardPage> gridNodes = grids.iterator();
		// 2. Process each grid from list
		while (gridNodes.hasNext()) {
			// Grids are handled in the order collectGridNodesInSection returned them, so results
			// keep the section's layout order.
			ClipboardPage grid = gridNodes.next();
			// 2.1 Ignore template grids
			if (!isTemplateGrid(grid)) {
				// 3.. parse grid feature data
				parseGrid(grid, page);
			}
		}
	}

	// Builds and appends one result page; the order of the steps matters because
	// setIsGridCanbeConvertedFlag must count entries before setDefaultValues and the section
	// context add theirs.
	private void parseGrid(ClipboardPage grid, ClipboardPage page) {
		// 3.1 create grid info page
		ClipboardPage cp_page = tools.createPage(CLASS, EMPTY);
		// Each parse step reads feature settings from this pyGridProps page and some from the grid
		// page itself.
		ClipboardPage gridProps = grid.getPage(PY_GRID_PROPS);
		// 3.2 parses grid general related properties
		parseGeneralInfo(grid, cp_page, gridProps);
		// 3.3 parses grid features related to grid operations
		parseOperationsInfo(grid, cp_page, gridProps);
		// 3.4 parses grid features related presentation
		parsePresentationInfo(grid, cp_page, gridProps);
		// 3.5 parses grid actions related info
		parseActionsInfo(grid, cp_page, gridProps);
		// 3.6 parses grid body related info
		parseGridBodyInfo(grid, cp_page, gridProps);
		// 3.7 set flag of grid can be converted or not
		setIsGridCanbeConvertedFlag(cp_page);
		// 3.8 put false for all properties which don't have values
		setDefaultValues(cp_page, grid, gridProps);
		// 3.9 parses section related info. for context
		cp_page.putString(PY_SECTION_NAME, page.getString(PY_RULE_NAME));
		// The section context is written after the defaults and after the flag, so these five
		// entries never count against convertibility.
		cp_page.putString(PY_CLASS_NAME, page.getString(PY_CLASS_NAME));
		cp_page.putString(PY_INS_KEY, page.getString(PY_INS_KEY));
		cp_page.putString(PY_RULESET, page.getString(PY_RULESET));
		cp_page.putString(PY_RULESET_VERSION, page.getString(PY_RULESET_VERSION));
		// 4. add created page to result data page
		pxResultsProperty.add(cp_page);
		// Read back from the list rather than incremented, so the count matches the list even when
		// it started non-empty.
		totalResults = pxResultsProperty.size();

	}

	// Walks propertiesList in its declared order and writes a value only for names the parse steps
	// left unset, so a "true" found earlier is never overwritten.
	private void setDefaultValues(ClipboardPage cp_page, ClipboardPage grid, ClipboardPage gridProps) {
		// 3.8.1 get current property keys which have values
		Set alreadyCreatedProps = cp_page.keySet();
		for (String property : propertiesList) {
			// 3.8.2 get properties which are not available
			if (!alreadyCreatedProps.contains(property)) {
				// Source type and page mode fall back to the raw pyGridProps value, which restores
				// the values parseGeneralInfo chose not to record, such as "Data Object" or a page
				// mode of "None" or "Numeric"; grid actions default to "None"; all other names
				// default to "false".
				switch (property) {
				case PY_SOURCE_TYPE: {
					// 3.8.3 get value from the source if not found
					String value = gridProps.getString(PY_SOURCE_TYPE);
					cp_page.putString(property, value);
					break;
				}
				case PY_PAGE_MODE: {
					// 3.8.4 get value from the source if not found
					String value = gridProps.getString(PY_PAGE_MODE);
					cp_page.putString(property, value);
					break;
				}
				case PY_GRID_ACTIONS: {
					// 3.8.4 get default vale none if not found this property
					cp_page.putString(property, "None");
					break;
				}
				default:
					// other properties put default value as false
					cp_page.putString(property, FALSE);
					break;
				}
			}
		}
	}

	private void setIsGridCanbeConvertedFlag(ClipboardPage cp_page) {
		// True when the page holds at most one entry at this step; for example, a grid whose only
		// recorded finding is a source type of "RD-Static" counts 1 and becomes convertible, while
		// the same grid with row hovering counts 2 and is flagged "false".
		cp_page.putString(PY_GRID_CANBE_CONVERTED, String.valueOf(cp_page.entrySet().size() <= 1));
	}

	// Sets inline-style and cell-content flags from the grid's pyTable structure; each flag is
	// only ever set to "true" here, and the loops stop early only where a single hit is enough.
	private void parseGridBodyInfo(ClipboardPage grid, ClipboardPage cp_page, ClipboardPage gridProps) {
		// get column default
		ClipboardProperty colDefaults = grid.getProperty(PY_COLUMN_DEFAULTS);

		// iterate each column default for inline styles
		Iterator iter = colDefaults.iterator();
		while (iter.hasNext()) {
			ClipboardProperty currentCell = (ClipboardProperty) iter.next();
			ClipboardPage currentPage = currentCell.getPageValue();

			// One column default with a non-empty inline style is enough, so the loop stops at the
			// first match.
			if (!currentPage.getString(PY_INLINE_STYLE).equals(EMPTY)) {
				cp_page.putString(PY_COL_INLINE_STYLES, TRUE);
				break;
			}
		}
		// get header row defaults from properties .pyTable.pyRows(1) pyRowDefaults
		ClipboardProperty rowDefaults = grid.getProperty(PY_TABLE_PY_ROWS_1_PY_ROW_DEFAULTS);
		// Row defaults are read as single properties, and only their own pyInlineStyle value is
		// checked.
		if (!rowDefaults.getStringValue(PY_INLINE_STYLE).equals(EMPTY)) {
			cp_page.putString(PY_HEADER_ROW_INLINE_STYLES, TRUE);
		}

		// get data row defaults from properties .pyTable.pyRows(2) pyRowDefaults
		rowDefaults = grid.getProperty(PY_TABLE_PY_ROWS_2_PY_ROW_DEFAULTS);
		if (!rowDefaults.getStringValue(PY_INLINE_STYLE).equals(EMPTY)) {
			cp_page.putString(PY_DATA_ROW_INLINE_STYLES, TRUE);
		}
		// get header row cells data from properties .pyTable.pyRows(1) pyCells
		ClipboardProperty headerCells = grid.getProperty(PY_TABLE_PY_ROWS_1_PY_CELLS);

		// iterate each header cell default for inline styles
		iter = headerCells.iterator();
		while (iter.hasNext()) {
			ClipboardProperty currentCell = (ClipboardProperty) iter.next();
			ClipboardPage currentPage = currentCell.getPageValue();

			if (!currentPage.getString(PY_INLINE_STYLE).equals(EMPTY)) {
				cp_page.putString(PY_HEADER_CELL_INLINE_STYLES, TRUE);
				break;
			}
		}
				
		// get data row cells data from properties .pyTable.pyRows(2) pyCells
		ClipboardProperty cells = grid.getProperty(PY_TABLE_PY_ROWS_2_PY_CELLS);

		// iterate each data cell default for inline styles
		iter = cells.iterator();
		while (iter.hasNext()) {
			// The data-cell loop does not break early because it checks three separate flags, any
			// of which may first appear in a later cell.
			ClipboardProperty currentCell = (ClipboardProperty) iter.next();
			ClipboardPage currentPage = currentCell.getPageValue();

			// check AutoHTML
			if (!currentPage.getString(PY_AUTO_HTML).equals(TRUE) && !currentPage.getString(PY_TYPE).equals(PY_SUB_SECTION)) {
				cp_page.putString(PY_NON_AUTO_HTML, TRUE);
			}

			// check inline style
			if (!currentPage.getString(PY_INLINE_STYLE).equals(EMPTY)) {
				cp_page.putString(PY_DATA_CELL_INLINE_STYLES, TRUE);
			}

			// check visible when active condition
			if (currentPage.getString(PY_USER_DATA_PY_IS_VISIBLE_WHEN_ACTIVE).equals(TRUE)) {
				cp_page.putString(PY_VISIBLE_ACTIVE_WHEN, TRUE);
			}
		}

	}

	// Records which unsupported actions the grid's current editing mode uses; nothing is written
	// if pyEditBehaviors is absent, the mode has no entry, or no action matches.
	private void parseActionsInfo(ClipboardPage grid, ClipboardPage cp_page, ClipboardPage gridProps) {
		// get grid edit behaviors. if present
		ClipboardProperty pyEditBehaviors = gridProps.getIfPresent(PY_EDIT_BEHAVIORS);
		if (pyEditBehaviors != null) {
			// get selected edit behaviors
			ClipboardPage selEditBehavior = pyEditBehaviors.getPageValue(gridProps.getString(PY_EDITING_MODE));
			// The entry chosen is the one keyed by the grid's pyEditingMode value, so behaviors of
			// other editing modes are ignored.
			if (selEditBehavior != null) {
				// get behaviors pyBehaviors
				ClipboardProperty pyBehaviors = selEditBehavior.getProperty(PY_BEHAVIORS);
				// iterate over behaviors
				Iterator<ClipboardProperty> behaviors = pyBehaviors.iterator();
				// reusable actions String
				StringBuilder actions = new StringBuilder();
				// Each match is appended with a trailing comma, and a repeated action is appended
				// again; for example, behaviors refreshRows, foo and setValue give
				// "refreshRows,setValue,".
				while (behaviors.hasNext()) {

					// get behavior/action string
					String action = behaviors.next().getStringValue(PY_ACTION);
					// check behavior/action exits in actionNotSupport array
					if (actionsNotSupported.indexOf(action) != -1) {
						actions.append(action);
						actions.append(COMMA);
					}

				}
				// if actions not equal to empty then
				if (actions.length() > 0) {
					// Drops the final trailing comma, turning "refreshRows,setValue," into
					// "refreshRows,setValue".
					cp_page.putString(PY_GRID_ACTIONS, actions.substring(0, actions.length() - 1));
				}
			}
		}
	}

	// Maps the row-editing mode and operation settings to flags; drag-drop, column resizing,
	// append and delete are read from the grid page, and the rest from pyGridProps.
	private void parseOperationsInfo(ClipboardPage grid, ClipboardPage cp_page, ClipboardPage gridProps) {
		// get row editing feature value
		String rowEditing = gridProps.getString(PY_ROW_EDITING);
		// "row" means inline editing; any other value besides "masterDetail" sets none of the
		// editing flags in this chain.
		if (ROW.equals(rowEditing)) {
			cp_page.putString(PY_ROW_EDITING_INLINE, TRUE);
		} else {
			if (MASTER_DETAIL.equals(rowEditing)) {
				String editingDetails = gridProps.getString(PY_EDITING_DETAILS_TYPE);
				boolean roDetails = gridProps.getBoolean(PY_RO_DETAILS);
				// For a modal master-detail grid, only the read-only variant is recorded, so an
				// editable modal grid adds no entry; expandPane and harness record the base flag
				// and add their read-only flag when pyRODetails is true.
				if (MODAL.equals(editingDetails)) {
					if (roDetails) {
						cp_page.putString(PY_ROW_EDITING_MASTER_READ_ONLY, TRUE);
					}
				} else {
					if (EXPAND_PANE.equals(editingDetails)) {
						cp_page.putString(PY_ROW_EDITING_MASTER_EXPAND_ROW, TRUE);
						if (roDetails) {
							cp_page.putString(PY_ROW_EDITING_MASTER_EXPAND_ROW_READ_ONLY, TRUE);
						}
					} else {
						if (HARNESS.equals(editingDetails)) {
							cp_page.putString(PY_ROW_EDITING_MASTER_EMBEDDED, TRUE);
							if (roDetails) {
								cp_page.putString(PY_ROW_EDITING_MASTER_EMBEDDED_READ_ONLY, TRUE);
							}
						}

					}

				}

			}
		}

		// The flag name written here differs from the pyDragDrop property that is read.
		if (grid.getBoolean(PY_DRAG_DROP)) {
			cp_page.putString(PY_ROW_REODERING, TRUE);
		}

		if (grid.getBoolean(PY_COLUMN_RESIZING)) {
			cp_page.putString(PY_COLUMN_RESIZING, TRUE);
		}

		if (gridProps.getBoolean(PY_REFRESH_LAYOUT)) {
			cp_page.putString(PY_REFRESH_LAYOUT, TRUE);
		}

		// Expand details and categorization count only for read-only grids, so these settings on
		// an editable grid are ignored.
		if (READ_ONLY.equals(rowEditing)) {
			if (gridProps.getBoolean(PY_SHOW_EXPAND_DETAILS)) {
				cp_page.putString(PY_SHOW_EXPAND_DETAILS, TRUE);
			}

			if (gridProps.getBoolean(PY_GRID_CATEGORIZATION)) {
				cp_page.putString(PY_GRID_CATEGORIZATION, TRUE);
			}

		}

		if (gridProps.getBoolean(PY_GRID_PRE_ACTIVITY_EXISTS)) {
			cp_page.putString(PY_GRID_PRE_ACTIVITY_EXISTS, TRUE);
		}

		if (gridProps.getBoolean(PY_GRID_POST_ACTIVITY_EXISTS)) {
			cp_page.putString(PY_GRID_POST_ACTIVITY_EXISTS, TRUE);
		}

		// Append and delete activities count only when the grid is not read-only, the reverse of
		// the check above.
		if (!READ_ONLY.equals(rowEditing)) {
			if (grid.getBoolean(PY_GRID_APPEND_ACTIVITY_EXISTS)) {
				cp_page.putString(PY_GRID_APPEND_ACTIVITY_EXISTS, TRUE);
			}

			if (grid.getBoolean(PY_GRID_DELETE_ACTIVITY_EXISTS)) {
				cp_page.putString(PY_GRID_DELETE_ACTIVITY_EXISTS, TRUE);
			}
		}
	}

	// Each presentation setting is copied as "true" only when set; unset ones are left for
	// setDefaultValues to fill with "false".
	private void parsePresentationInfo(ClipboardPage grid, ClipboardPage cp_page, ClipboardPage gridProps) {
		
		if (gridProps.getBoolean(PY_FIXED_SIZE)) {
			cp_page.putString(PY_FIXED_SIZE, TRUE);
		}
		
		if (gridProps.getBoolean(PY_DISPLAY_ROW_NUMBERS)) {
			cp_page.putString(PY_DISPLAY_ROW_NUMBERS, TRUE);
		}

		if (gridProps.getBoolean(PY_ENABLE_ROW_HOVERING)) {
			cp_page.putString(PY_ENABLE_ROW_HOVERING, TRUE);
		}

		if (gridProps.getBoolean(PY_PAGINATION_GADGET)) {
			cp_page.putString(PY_PAGINATION_GADGET, TRUE);
		}

		// The unit flag means the grid's unit is exactly "px-fixed"; any other unit leaves it
		// unset.
		if (grid.getString(PY_PIXEL_FIXED).equals(PX_FIXED)) {
			cp_page.putString(PY_UNIT, TRUE);
		}
	}

	// Records source type, pagination, row refresh and action-area findings, reading the action
	// areas from the grid's parent section rather than from pyGridProps.
	private void parseGeneralInfo(ClipboardPage grid, ClipboardPage cp_page, ClipboardPage gridProps) {
		// If source type is Report Definition then
		String sourceType = gridProps.getString(PY_SOURCE_TYPE);
		// A report-definition source is split in two by pyGridRenderType: true gives "RD-Dynamic",
		// false gives "RD-Static".
		if (REPORT_DEFINITION.equals(sourceType)) {
			if (gridProps.getBoolean(PY_GRID_RENDER_TYPE)) {
				// set source type as RD Dynamic
				sourceType = RD_DYNAMIC;
			} else {
				// set source type as RD static
				sourceType = RD_STATIC;
			}
		}
		// set source type which is default behavior
		if (!DATA_PAGE.equals(sourceType)) {
			// A "Data Object" source is not written here, so it does not count against
			// convertibility; setDefaultValues later restores the raw value.
			cp_page.putString(PY_SOURCE_TYPE, sourceType);
		}
		// if page mode is set then
		String pageMode = gridProps.getString(PY_PAGE_MODE);
		// Page modes "None" and "Numeric" are left out for the same reason and restored later by
		// setDefaultValues.
		if (!NONE.equals(pageMode) && !NUMERIC.equals(pageMode)) {
			cp_page.putString(PY_PAGE_MODE, pageMode);
		}

		// Page mode is set and paginate activity exists then
		if (!NONE.equals(pageMode) && gridProps.getBoolean(PY_PAGINATE_ACTIVITY_EXISTS)) {
			// "Numeric" still counts as a set page mode here, so a numeric-paged grid with a
			// paginate activity is flagged.
			cp_page.putString(PY_PAGINATE_ACTIVITY_EXISTS, TRUE);
		}

		// row refresh required then
		if (EXPRESSION_CONDITION.equals(gridProps.getString(PY_SHOW_ROW_REFRESH))) {// lookup show Grid ExpressionCondition
			// Row refresh counts only when pyShowRowRefresh is an expression condition; other
			// values leave the flag unset.
			cp_page.putString(PY_ROW_REFRESH, TRUE);
		}

		// get pySectionBody property [ 1:Column1 Content ,2: Grid Details ,3:Column
		// Footer]
		ClipboardProperty parentPage = grid.getParentPage().getProperty(PY_SECTION_BODY);
		// get column header
		ClipboardPage headerPage = parentPage.getPageValue(1);
		// if pyDisplayActionArea true
		boolean HeaderEnabled = headerPage.getBoolean(PY_DISPLAY_ACTION_AREA);
		// The parent is the section page whose body holds the grid at entry 2, so entries 1 and 3
		// are its header and footer; the flags are written as String.valueOf(true), which is
		// "true".
		if (HeaderEnabled) {
			// set header action field to true
			cp_page.putString(PY_DISPLAY_HEADER_ACTION_AREA, String.valueOf(HeaderEnabled));
		}
		// get column footer
		ClipboardPage footerPage = parentPage.getPageValue(3);
		// if pyDisplayActionArea true
		boolean footerEnabled = footerPage.getBoolean(PY_DISPLAY_ACTION_AREA);
		if (footerEnabled) {
			// set footer action field to true
			cp_page.putString(PY_DISPLAY_FOOTER_ACTION_AREA, String.valueOf(footerEnabled));
		}

	}

	// Returns every grid found under the page in layout order and recurses into layout cells, so
	// nested sections are searched to any depth.
	public List<ClipboardPage> collectGridNodesInSection(ClipboardPage page) {
		List<ClipboardPage> list = new ArrayList<ClipboardPage>();

		ClipboardProperty sections = page.getProperty(PY_SECTIONS); // get sections property from Rule-obj-section

		Iterator<ClipboardProperty> itr = sections.iterator(); // iterating section property contents
		// To get each section from sections
		while (itr.hasNext()) {
			ClipboardProperty child = itr.next();
			ClipboardPage section = child.getPageValue();
			// To get section body [ 1:Column1 Content ,2: Grid Details ,3:Column Footer ]
			ClipboardProperty sectionBody = section.getProperty(PY_SECTION_BODY);
			// For normal grids
			if (sectionBody.size() == 3) {
				// Indices are 1-based, so entry 2 is the middle one, as parseGeneralInfo also
				// expects.
				ClipboardPage gridOb = sectionBody.getPageValue(2);
				if (REPEAT_GRID.equals(gridOb.getString(PY_REPEAT_DIRECTION))) {
					list.add(gridOb);
				}
			} else {
				// To get layout group "pyTable"
				ClipboardProperty rows = sectionBody.getPageValue(1).getProperty(PY_TABLE_PY_ROWS); // To get row

				// Iterating each row in row
				Iterator<ClipboardProperty> rowIte = rows.iterator();
				// Any other body size is read as a layout whose first entry holds a
				// .pyTable.pyRows table of rows and cells.
				while (rowIte.hasNext()) {
					ClipboardPage rowObj = rowIte.next().getPageValue();

					// Iterating each cell in cells
					Iterator<ClipboardProperty> cellIte = rowObj.getProperty(PY_CELLS).iterator();
					while (cellIte.hasNext()) {

						// Each cell page is treated as a page with its own pySections, so grids
						// inside nested layouts are collected through recursion.
						List<ClipboardPage> cellGridList = collectGridNodesInSection(cellIte.next().getPageValue());

						if (cellGridList.size() > 0) {
							list.addAll(cellGridList);
						}

					}
				}
			}
		}
		return list;
	}

	public boolean isTemplateGrid(ClipboardPage page) {
		// A grid counts as a template when its pyGridProps has pyNextGenGrid equal to "true"; any
		// other value, including empty, means it is parsed.
		return TRUE.equals(page.getProperty(PY_GRID_PROPS).getStringValue(PY_NEXT_GEN_GRID));
	}

	// Builds a new map on each call that pairs result-page property names with display labels; it
	// is static and does not touch any instance's results.
	public static Map getHeadersMap() {
		Map propHeaders = new HashMap<String, String>();
		propHeaders.put(PY_DATA_CELL_INLINE_STYLES, "Cell inline style");
		propHeaders.put(PY_CLASS_NAME, "Class name");
		propHeaders.put(PY_COL_INLINE_STYLES, "Column inline style");
		propHeaders.put(PY_ROW_EDITING_MASTER_READ_ONLY, "Row editing master read only");
		propHeaders.put(PY_DATA_ROW_INLINE_STYLES, "Data row inline style");
		propHeaders.put(PY_DISPLAY_FOOTER_ACTION_AREA, "Footer action area");
		propHeaders.put(PY_DISPLAY_HEADER_ACTION_AREA, "Header action area");
		propHeaders.put(PY_GRID_CATEGORIZATION, "Categorization");
		propHeaders.put(PY_GRID_CANBE_CONVERTED, "Can be converted?");
		propHeaders.put(PY_ROW_REODERING, "Row reordering");
		propHeaders.put(PY_ROW_REFRESH, "Row refresh");
		propHeaders.put(PY_GRID_DELETE_ACTIVITY_EXISTS, "Delete activity");
		propHeaders.put(PY_REFRESH_LAYOUT, "Refresh layout");
		propHeaders.put(PY_FIXED_SIZE, "Fixed size");
		propHeaders.put(PY_ENABLE_ROW_HOVERING, "Row hovering");
		propHeaders.put(PY_UNIT, "Unit");
		propHeaders.put(PY_VISIBLE_ACTIVE_WHEN, "Visible when active");
		propHeaders.put(PY_HEADER_ROW_INLINE_STYLES, "Header row lnline style");
		propHeaders.put(PY_ROW_EDITING_INLINE, "Inline row editing");
		propHeaders.put(PY_NON_AUTO_HTML, "Non auto");
		propHeaders.put(PY_ROW_EDITING_MASTER_EMBEDDED_READ_ONLY, "Row editing master embedded read only");
		propHeaders.put(PY_COLUMN_RESIZING, "Column resizing");
		propHeaders.put(PY_PAGINATION_GADGET, "Pagination button format");
		propHeaders.put(PY_GRID_ACTIONS, "Grid actions");
		propHeaders.put(PY_GRID_POST_ACTIVITY_EXISTS, "Post activity");
		propHeaders.put(PY_ROW_EDITING_MASTER_EXPAND_ROW, "Row editing master exapnd row");
		propHeaders.put(PY_SECTION_NAME, "Section name");
		propHeaders.put(PY_SHOW_EXPAND_DETAILS, "Show expand details");
		propHeaders.put(PY_GRID_PRE_ACTIVITY_EXISTS, "Pre activity");
		propHeaders.put(PY_DISPLAY_ROW_NUMBERS, "Grid numbering");
		propHeaders.put(PY_RULESET_VERSION, "Ruleset version");
		propHeaders.put(PY_INS_KEY, "Inzkey");
		propHeaders.put(PY_RULESET, "Ruleset");
		propHeaders.put(PY_HEADER_CELL_INLINE_STYLES, "Header cell inline style");
		propHeaders.put(PY_ROW_EDITING_MASTER_EMBEDDED, "Row editing master embedded");
		propHeaders.put(PY_PAGINATE_ACTIVITY_EXISTS, "Paginate activity");
		propHeaders.put(PY_ROW_EDITING_MASTER_EXPAND_ROW_READ_ONLY, "Row editing master expand row read only");
		propHeaders.put(PY_GRID_APPEND_ACTIVITY_EXISTS, "Append activity");
		propHeaders.put(PY_SOURCE_TYPE, "Source type");
		propHeaders.put(PY_PAGE_MODE, "Pagination mode");
		return propHeaders;
	}

	// Returns the API of the thread from ThreadContainer.get(), or null when that call returns
	// null.
	public static PublicAPI getPublicAPI() {
		PRThread thisThread = ThreadContainer.get();
		PublicAPI tools = null;
		if (thisThread != null) {
			tools = thisThread.getPublicAPI();
		}

		return tools;
	}

	// Reflects the count after the latest parseGrid call; it stays "0" until a grid has been
	// parsed.
	public String getTotalResults() {
		return String.valueOf(totalResults);
	}

	// Ordered properties
	String[] propertiesList = new String[] { PY_SOURCE_TYPE, PY_PAGE_MODE, PY_PAGINATE_ACTIVITY_EXISTS, PY_ROW_REFRESH,
			PY_DISPLAY_FOOTER_ACTION_AREA, PY_DISPLAY_HEADER_ACTION_AREA, PY_ROW_EDITING_INLINE,
			PY_ROW_EDITING_MASTER_EMBEDDED_READ_ONLY, PY_ROW_EDITING_MASTER_EMBEDDED,
			PY_ROW_EDITING_MASTER_EXPAND_ROW_READ_ONLY, PY_ROW_EDITING_MASTER_EXPAND_ROW, PY_ROW_EDITING_MASTER_READ_ONLY,
			PY_ROW_REODERING, PY_COLUMN_RESIZING, PY_REFRESH_LAYOUT, PY_SHOW_EXPAND_DETAILS, PY_GRID_PRE_ACTIVITY_EXISTS,
			PY_GRID_POST_ACTIVITY_EXISTS, PY_GRID_DELETE_ACTIVITY_EXISTS, PY_GRID_APPEND_ACTIVITY_EXISTS,
			PY_GRID_CATEGORIZATION, PY_UNIT, PY_DISPLAY_ROW_NUMBERS, PY_ENABLE_ROW_HOVERING, PY_PAGINATION_GADGET, PY_FIXED_SIZE,
			PY_GRID_ACTIONS, PY_COL_INLINE_STYLES, PY_HEADER_ROW_INLINE_STYLES, PY_DATA_ROW_INLINE_STYLES,
			PY_HEADER_CELL_INLINE_STYLES, PY_NON_AUTO_HTML, PY_DATA_CELL_INLINE_STYLES, PY_VISIBLE_ACTIVE_WHEN };

}
