/*
 * Declares a grid utility contract together with a large table of shared string constants:
 * clipboard property names (some with a leading dot, some without), page and class names, rule
 * types, action codes, operators and sentence-like sort and filter text. The methods have no
 * bodies, so every side effect and any required call order come from the implementing class; the
 * interface fixes only names, parameter types and return types. Data moves through clipboard
 * types: callers hand in ClipboardPage, ClipboardProperty and ParameterPage objects and get
 * results back either through those objects, for the void methods, or as strings, maps, lists,
 * pages or a Gson JsonObject. A value changed here changes every comparison that refers to the
 * constant, but not any place that repeats the literal.
 */
package com.lanritec.belvarex.priv.runtime;

import com.google.gson.JsonObject;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.IUIComponentMetadata;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.List;
import java.util.Map;

public interface IGridUtilities
{
    /**
     * Fields in an interface are implicitly public, static and final, so these constants without
     * the public keyword are just as visible as the ones below that spell it out.
     */
    final static String PX_DELETE_RECORD = "pxDeleteRecord";
    final static String PY_INITIAL_ORDER = "pyInitialOrder";
    final static String PY_CAPTION = ".pyCaption";
    final static String PX_UPDATE_RECORD_ACTIVITY = "pxUpdateRecord";
    final static String PX_CREATE_RECORD_ACTIVITY = "pxCreateRecord";
    final static String PY_ACTIVITY_NAME = "pyActivityName";
    public static final String PY_HARNESS_INS_NAME = "pyHarnessInsName";
    public static final String PY_OPERATOR_ID = "pyOperatorID";
    public static final String PY_SECTION_INS_NAME = "pySectionInsName";
    public static final String PY_PERSONALIZED_NAME = "pyPersonalizedName";
    public static final String PY_GRID_STATE_UNIQUE_ID = "pyGridStateUniqueID";
    public static final String PERSONALIZATION_STATE_CLASS = "System-User-Grids";
    public static final String PX_OBJ_CLASS = "pxObjClass";
    public static final String EMPTY = "";
    public static final String STR_JSON = "strJSON";
    public static final String INSTANCE_ID = "instanceId";
    public static final String METADATA_PAGE_CLASS_NAME = "Pega-UI-Component-Grid-Filter";
    public static final String COPYRIGHT = "Copyright (c) 2016  Example Software Inc.";
    /**
     * Ends in an underscore and is the start of GRID_METADATA_MAIN_PAGE, which is this value
     * followed by "Main"; GRID_PERSONALIZATION_PAGE below ends the same way, so both read as
     * prefixes to which a suffix is appended to form a page name.
     */
    public static final String GRID_METADATA_PAGE = "GridMetadata_";
    public static final String GRID_METADATA_MAIN_PAGE = "GridMetadata_Main";
    public static final String GRID_METADATA_CASCADING_PAGE = "GridCascadingMetadata";
    public static final String PYPAGELIST = "pyPageList";
    public static final String PYCOLUMNS = "pyColumns";
    public static final String PYSELECTEDUNIQUEVALUES = "pySelectedUniqueValues";
    public static final String PYUNSELECTEDUNIQUEVALUES = "pyUnSelectedUniqueValues";
    public static final String BASE_CLASS_NAME = "@baseclass";
    public static final String EMBED_FILTER_COLUMN_CLASSNAME = "Embed-FilterColumn";
    public static final String PYLABEL = "pyLabel";
    /**
     * Holds the property reference with a leading dot, while PY_MODES further down holds the bare
     * name "pyModes"; the two strings are not equal, so pick the form the receiving call expects.
     */
    public static final String PYMODES = ".pyModes";
    public static final String NOT_VISIBLE_TEXT = "NotVisible";
    public static final String PY_SELECTED = "pySelected";
    public static final String PZ_FILTER_BAR_PAGE = "pzFilterBarPage";
    public static final String PY_CB_MAPPING_VALUE_LIST = "pyCBMappingValueList";
    public static final String FILTERED_COLUMNS = "filteredColumns";
    public static final String FILTERED_INDICES = "filteredIndices";
    public static final String ROW_VISIBILITY_CONDITION = "pyRowVisibleCondition";
    public static final String FILTER_CONDITION = "pxFilterCondition";
    /**
     * Same value as PX_PAGE_SIZE further down, just as PAGE_INDEX matches PX_PAGE_INDEX; the two
     * names in each pair are interchangeable only while their values stay identical.
     */
    public static final String PAGE_SIZE = "pxPageSize";
    public static final String PAGE_INDEX = "pxPageIndex";
    public static final String PX_GRID_METADATA_PAGE = "pxGridMetadataPage";
    public static final String CELL_VISIBILITY = "pyVisibilityWhenRule";
    /**
     * Lowercase, matching what String.valueOf(boolean) and Boolean.toString produce; an exact
     * equals against "True" or "TRUE" fails, while Boolean.parseBoolean ignores case.
     */
    public static final String FALSE = "false";
    public static final String PY_ID = "pyID";
    public static final String PY_NAME = "pyName";
    public static final String IS_FILTER_OVERLAY = "isFilterOverlay";
    public static final String TRUE = "true";
    public static final String PY_CLASS_NAME = "pyClassName";
    public static final String WRITE_NOW = "WriteNow";
    public static final String RULE_OBJ_ACTIVITY = "Rule-Obj-Activity";
    public static final String RULE_OBJ_HTML = "Rule-Obj-HTML";
    public static final String PYPROPERTYNAME = "pyPropertyName";
    /**
     * These entries are sentences rather than identifiers, so case, spacing and punctuation are
     * part of each value: SORT_THIS_LIST_BY_ ends with three dots, and the two long sorting
     * prompts begin in lowercase with a comma in the middle.
     */
    public static final String CLICK_TO_MODIFY_FILTER = "Click to modify filter";
    public static final String CLICK_TO_FILTER = "Click to filter";
    public static final String SORT_THIS_LIST_BY_ = "Sort this list by...";
    public static final String SORTED_IN_DESCENDING_ORDER_TAP_TO_SORT_IN_ASCENDING_ORDER = "sorted in descending order, tap to sort in ascending order";
    public static final String SORTED_IN_ASCENDING_ORDER_TAP_TO_SORT_IN_DESCENDING_ORDER = "sorted in ascending order, tap to sort in descending order";
    public static final String SORTED_IN_DESCENDING_ORDER = "Sorted in descending order";
    public static final String SORTED_IN_ASCENDING_ORDER = "Sorted in Ascending order";
    public static final String SELECT_A_COLUMN_TO_SORT = "Select a column to sort";
    public static final String TRY_UPDATING_YOUR_FILTERS = "Try updating your filters";
    public static final String NO_DATA_FOUND = "No Data Found";
    public static final String NO_RESULTS_FOUND = "No results found";
    public static final String GRID_PERSONALIZATION_PAGE = "GridPersonalization_";
    public static final String PX = "px";
    /**
     * Prefixing a bare name with DOT gives the dotted form used elsewhere in this table, e.g. DOT
     * + PX_RESULTS equals PX_RESULTS_WITH_DOT, ".pxResults".
     */
    public static final String DOT = ".";
    public static final String PY_COLUMN_FILTERING = "pyColumnFiltering";
    public static final String PY_COLUMN_SORTING = "pyColumnSorting";
    public static final String SECONDARY = "secondary";
    public static final String PY_COLUMN_IMPORTANCE = "pyColumnImportance";
    public static final String PY_HEADER_LABEL = "pyHeaderLabel";
    public static final String PY_CELL_WIDTH = "pyCellWidth";
    public static final String PY_GRID_MINWIDTH = "pyGridMinWidth";
    public static final String PY_GRID_ROWHEIGHT = "pyGridRowHeight";
    public static final String PY_CELL_MINWIDTH = "pyCellMinWidth";
    public static final String PY_CELL_MAXWIDTH = "pyCellMaxWidth";
    public static final String PY_READONLY_STYLE = "pyReadOnlyStyle";
    public static final String PY_INLINE_STYLE = "pyInlineStyle";
    public static final String PY_WIDTHUNIT = "pyWidthUnit";
    public static final String PY_DATA_TYPE = "pyDataType";
    public static final String SUB_SECTION = "SUB_SECTION";
    public static final String PY_CONTENT_TYPE = "pyContentType";
    public static final String PY_EDIT_OPTIONS = "pyEditOptions";
    public static final String PY_PAGE_CLASS = "pyPageClass";
    /**
     * The backslash escapes the dot for use as a regular expression, as in String.split, where DOT
     * alone would match any character. Example: "pyTable.pyRows".split(DOT_REGEX) yields
     * ["pyTable", "pyRows"], while split(DOT) treats every character as a delimiter, leaves only
     * empty strings and so returns an empty array.
     */
    public static final String DOT_REGEX = "\\.";
    public static final String PY_STRING_TYPE = "pyStringType";
    public static final String IH = "IH";
    public static final String PY_COLUMN_VISIBILITY = "pyColumnVisibility";
    public static final String COLUMN_INDEX = "colIndex";
    public static final String IS_FROM_HIDE_COL = "isFromHideCol";
    public static final String PY_ORDER = "pyOrder";
    public static final String PY_SHOW = "pyShow";
    public static final String PY_WIDTH = "pyWidth";
    public static final String PY_MAXWIDTH = "pyMaxWidth";
    public static final String PY_MINWIDTH = "pyMinWidth";
    public static final String MY_GRID_STATE_PAGE = "MyGridStatePage";
    public static final String PY_UI_LABEL = "pyUILabel";
    public static final String PX_INDICES = "pxIndices";
    public static final String PX_SIZE = "pxSize";
    public static final String _1234 = "1234";
    public static final String LIST_PROPERTY = "PageListProperty";
    public static final String PY_UN_SELECTED_COUNT = "pyUnSelectedCount";
    public static final String PY_SELECTED_COUNT = "pySelectedCount";
    public static final String SORT_TYPE = "sortType";
    public static final String SORT_PROPERTY = "sortProperty";
    public static final String ASC = "ASC";
    public static final String PY_SORT_TYPE = "pySortType";
    public static final String PY_SORT_ORDER = "pySortOrder";
    public static final String PY_SEPARATOR = ".pySeparator";
    public static final String SEARCH = "search";
    public static final String PY_FILTER_TYPE = ".pyFilterType";
    public static final String PAGE_LIST_PROPERTY = "pageListProperty";
    public static final String DEFAULT_PROPERTY = ".pyTemplateInputBox";
    public static final String COMMA = ",";
    /**
     * Title case "And", unlike AND further down, which is all capitals; String.equals is
     * case-sensitive, so the two never match each other, while equalsIgnoreCase would treat them
     * as one.
     */
    public static final String AND_OPERATOR = "And";
    public static final String SPACE = " ";
    public static final String SELECTIONS = "selections";
    public static final String SELECTION = "selection";
    public static final String PY_NO_OF_DAYS = "pyNoOfDays";
    public static final String PY_INCLUDE_CURRENT = "pyIncludeCurrent";
    public static final String PY_TO = "pyTo";
    public static final String PY_FROM = "pyFrom";
    public static final String PY_SYMBOLIC_DATE = "pySymbolicDate";
    public static final String PY_SEARCH_TEXT = "pySearchText";
    public static final String PY_IS_COLUMN_FILTERED = "pyIsColumnFiltered";
    public static final String PROPERTY_NAME = "propertyName";
    public static final String PY_MODES_PAGE = "pyModesPage";
    public static final String PY_STREAM_NAME = "pyStreamName";
    public static final String RULE_HTML_SECTION = "Rule-HTML-Section";
    public static final String PZ_CELL_METHOD_NAME = ".pzCellMethodName";
    public static final String PY_CALL_STREAM_METHOD = "pyCallStreamMethod";
    /**
     * Each dotted section property here has a twin without the leading dot
     * (PY_SECTION_CLASS_WITHOUT_DOT, PY_SECTION_NAME_WITHOUT_DOT); the dotted form equals DOT plus
     * the bare form.
     */
    public static final String PY_SECTION_CLASS = ".pySectionClass";
    public static final String PY_SECTION_NAME = ".pySectionName";
    public static final String PY_SECTION_CLASS_WITHOUT_DOT = "pySectionClass";
    public static final String PY_SECTION_NAME_WITHOUT_DOT = "pySectionName";
    public static final String PEGA_UIENGINE_FORMATTER = "pega_uiengine_formatter";
    public static final String PROP_TYPE_FOR_FORMATTING = "propTypeForFormatting";
    public static final String PX_FORMAT_VALUE = "pxFormatValue";
    public static final String STRING = "String";
    public static final String CLIPBOARD_PAGE = "ClipboardPage";
    public static final String BOOLEAN = "boolean";
    public static final String PY_TYPE = ".pyType";
    public static final String NO_VALUE_LABEL = "NoValueLabel";
    public static final String PZ_SORT_CLIP_BOARD_DATA = "pzSortClipBoardData";
    public static final String EMBED_RULE_UTILITY_FUNCTION_PARAMETERS = "Embed-Rule-Utility-FunctionParameters";
    public static final String PY_PARAMETERS_DEFINITION = ".pyParametersDefinition";
    public static final String PY_PARAMETER_TYPE = "pyParameterType";
    public static final String TEMP_ASSIGN_PAGE = "TempAssignPage";
    /**
     * Differs from DATE_TIME only by the space between the words, so an exact comparison treats
     * "Date Time" and "DateTime" as different type names.
     */
    public static final String DATE_SPACE_TIME = "Date Time";
    public static final String PY_FORMATED_FROM = "pyFormatedFrom";
    public static final String PY_FORMATED_TO = "pyFormatedTo";
    /**
     * Single characters: GREATER is a prefix of GREATER_THAN_EQUAL_TO and LESSER of
     * LESS_THAN_EQUAL_TO, so a startsWith test for ">" also accepts ">=", while equals tells them
     * apart.
     */
    public static final String LESSER = "<";
    public static final String GREATER = ">";
    public static final String COMPARE_TWO_DATE_TIMES = "compareTwoDateTimes";
    public static final String PEGA_RULES_EXPRESSIONEVALUATORS = "pega_rules_expressionevaluators";
    public static final String _25000101 = "25000101";
    public static final String _15000101 = "15000101";
    public static final String DATE = "Date";
    public static final String DATE_TIME = "DateTime";
    public static final String INTEGER = "Integer";
    public static final String DECIMAL = "Decimal";
    public static final String PY_SYMBOLIC_END_DATE = "pySymbolicEndDate";
    public static final String SPECIFIC_DATE_RANGE = "SpecificDateRange";
    public static final String PY_SYMBOLIC_START_DATE = "pySymbolicStartDate";
    public static final String B_FILTER_AFTER_SORT = "bFilterAfterSort";
    public static final String IS_COL_FILTERED = "isColFiltered";
    public static final String IS_FILTERED = "isFiltered";
    public static final String PX_SUBSCRIPT = "pxSubscript";
    public static final String CONTAINS = "Contains";
    public static final String CURRENT_QUARTER = "Current Quarter";
    public static final String TOMORROW = "Tomorrow";
    public static final String YESTERDAY = "Yesterday";
    /**
     * Both end with a space, so text appended straight after stays a separate word; trimming these
     * values would run the words together.
     */
    public static final String THIS_AND = "This and ";
    public static final String TODAY_AND = "Today and ";
    public static final String TODAY = "Today";
    public static final String CURRENT_MONTH = "Current Month";
    public static final String CURRENT_YEAR = "Current Year";
    public static final String CURRENT_WEEK = "Current Week";
    public static final String LAST_X_DAYS = "Last X Days";
    public static final String NEXT_X_DAYS = "Next X Days";
    public static final String PY_FILTER_LABEL = "pyFilterLabel";
    public static final String COLON = ":";
    public static final String UNIQUE_ID = "uniqueId";
    public static final String CONTEXT_PAGE = "contextPage";
    public static final String DO_POST_VALUE_ON_TOGGLE = "doPostValueOnToggle";
    public static final String D_PZ_GRID_PERSONALIZED_COLUMNS = "D_pzGridPersonalizedColumns";
    public static final String D_PZ_GRID_CATEGORIZE_PAGE = "D_pzGridCategorizePage";
    public static final String PX_RESULTS = "pxResults";
    public static final String PX_RESULTS_WITH_DOT = ".pxResults";
    public static final String UPDATE_ORDER = "UpdateOrder";
    public static final String FILTER_CONDITION_ID = "pxFilterConditionId";
    public static final String PAGINATE = "PAGINATE";
    public static final String CATEGORIZE_GRID = "CATEGORIZEGRID";
    public static final String FILTER = "FILTER";
    public static final String INIT = "INIT";
    public static final String GRID_REFRESHLIST = "GRID-REFRESHLIST";
    public static final String PY_GROUPING_INFO = "pxGroupingInfo";
    public static final String LIST_ACTION = "listAction";
    public static final String ADDITEM = "ADDITEM";
    public static final String DELETEITEM = "DELETEITEM";
    public static final String EDITITEM = "EDITITEM";
    public static final String PY_GRID_PERSONALIZATION = "pyGridPersonalization";
    public static final String PY_ROWHEIGHT = "pyRowHeight";
    public static final String PY_GRID_CATEGORIZATION = "pyGridCategorization";
    public static final String PY_HONER_PERONALIZATION = "pyHonerPeronalization";
    public static final String PY_FILTER_PANEL_SECTION = "pyFilterPanelSection";
    public static final String PY_MOBILE_FILTER_PANEL_SECTION = "pyMobileFilterPanelSection";
    public static final String PZ_BUILD_FILTER_BAR_ACTIVITY_NAME = "pzBuildFilterBar";
    public static final String FILTER_BAR_TEMP_PAGE_NAME = "filterPage";
    public static final String PZ_FILTER_BAR_STREAM = "pzFilterBarStream";
    /**
     * Five hash characters. The hash has no special meaning in a Java regular expression unless
     * the COMMENTS flag is set, so unlike a dot this string can be passed to String.split as it
     * is.
     */
    public static final String MARKUP_SEPERATOR = "#####";
    public static final String PY_IS_PERSONALIZED = "pyIsPersonalized";
    public static final String PY_IS_CATEGORIZED = "pyIsCategorized";
    public static final String PY_IMPLICITSAVE = "pyImplicitSave";
    public static final String PY_STATE_COLUMN_VISITED = "pyStateColumnVisited";
    /**
     * Differs from TRUE_FALSE only by the hyphen, so the two values never compare equal.
     */
    public static final String TRUE_HYPHEN_FALSE = "True-False";
    public static final String TRUE_FALSE = "TrueFalse";
    public static final String NO_VISIBLE_COLUMNS_IN_TABLE = "pyNoVisibleColumnsInTable";
    public static final String TOTAL = "Total";

    public static final String PY_CELLS = "pyCells";
    public static final String PY_TABLE_PY_ROWS = ".pyTable.pyRows";
    public static final String PY_SECTIONS = "pySections";
    public static final String PY_SECTION_BODY = "pySectionBody";
    public static final String PY_REPEAT_DIRECTION = "pyRepeatDirection";
    public static final String REPEAT_GRID = "RepeatGrid";
    public static final String PY_GRID_PROPS = "pyGridProps";
    public static final String TEMPLATE = "TEMPLATE";
    public static final String PY_SPECIALIZATION_TYPE = "pySpecializationType";
    public static final String PY_DISPLAY_MODE = "pyDisplayMode";
    public static final String SPECIALIZE = "specialize";

    public static final String NO_EARLIER_THAN = "No earlier than";
    public static final String NO_LATER_THAN = "No later than";
    public static final String NO_LOWER_THAN = "No lower than";
    public static final String NO_HIGHER_THAN = "No higher than";
    public static final String IMPLICIT_SAVE = "implicitSave";
    public static final String DISCARD_PERSONALIZATION = "dicardPersonalization";
    public static final String PZ_CT_DISCARD_SAVE_METHOD_NAME = "pzCTDiscardSaveMethodName";
    public static final String PZ_CT_RESET_SAVE_METHOD_NAME = "pzCTResetSaveMethodName";
    public static final String PZ_TRACKER_CHANGES = "pzTrackerChanges";
    public static final String OPEN_MENU = "Open Menu";
    public static final String UPDATE_GRID_COLUMN_STATE = "UPDATEGRIDCOLUMNSSTATE";
    public static final String SHOW_HIDE = "SHOWHIDE";
    public static final String UPDATE_ROWHEIGHT = "UPDATEROWHEIGHT";
    public static final String SAVE_GRID_PERSONALIZATION = "SAVEGRIDPERSONALIZATION";
    public static final String CLEAR_GRID_PERSONALIZED_PAGE = "CLEARPERSONALIZEDGRIDPAGE";
    public static final String DISCARD_OR_RESET = "DISCARDORRESET";
    public static final String SORT = "SORT";
    public static final String PX_DISPLAY_TEXT = "pxDisplayText";
    public static final String IS_DATA_SET = "isDataSet";
    public static final String PX_TOTAL_RESULT_COUNT = "pxTotalResultCount";
    public static final String PZ_DESC_SORT_TEXT = "pzDescSortText";
    public static final String PZ_ASC_SORT_TEXT = "pzAscSortText";
    public static final String PZ_SORT_TEXT = "pzSortText";
    public static final String PY_FIELD_LABEL = "pyFieldLabel";
    public static final String READ_ONLY = "Read-only";
    public static final String PY_FIELD_NAME = "pyFieldName";
    public static final String IV = "IV";
    public static final String PY_LIST_FIELDS = "pyListFields";
    public static final String GRID_DATA_CELLS_INFO = "gridDataCellsInfo";
    public static final String PY_DATA_CELLS = "pyDataCells";
    public static final String PEGA_UI_COMPONENT_GRID = "Pega-UI-Component-Grid";
    public static final String PY_AUTO_HTML = "pyAutoHTML";
    public static final String PY_MODES = "pyModes";
    public static final String PY_FORMAT_TYPE = "pyFormatType";
    public static final String RULE_HTML_PROPERTY = "Rule-HTML-Property";
    public static final String NONE = "None";
    public static final String STR_COLUMN_INFO_PROP = "strColumnInfoProp";
    public static final String COLUMNS_INFO_PAGE_COPY = "columnsInfoPageCopy";
    public static final String EMBED_QUERY_INPUTS = "Embed-QueryInputs";
    public static final String PY_CONTEXT = "pyContext";
    public static final String PY_PAGE_MODE = "pyPageMode";
    public static final String PY_PAGING_ENABLED = "pyPagingEnabled";
    public static final String PY_PAGE_INDEX = "pyPageIndex";
    public static final String PY_PAGING_SETTINGS = "pyPagingSettings";
    public static final String PY_QUERY_INPUTS = "pyQueryInputs";
    public static final String PY_PAGE_SIZE = "pyPageSize";
    public static final String PY_FILTER_SETTINGS = "pyFilterSettings";
    public static final String FIELD_STR = "FIELD";
    public static final String DATA_UI_META = "data-ui-meta";
    /**
     * PY_TABLE_PY_ROWS + "(2)" gives this value and PY_TABLE_PY_ROWS + "(1)" gives the next one;
     * only these two subscripts are written out as literals, so any other row reference has to be
     * built from PY_TABLE_PY_ROWS.
     */
    public static final String PY_TABLE_PY_ROWS_2 = ".pyTable.pyRows(2)";
    public static final String PY_TABLE_PY_ROWS_1 = ".pyTable.pyRows(1)";
    public static final String PX_GRID_DATA_CELL =  "pxGridDataCell";
    public static final String PX_GRID_HEADER_CELL = "pxGridHeaderCell";

    public static final String PY_RESULTS_CLASS = ".pyResultsClass";

    public static final String _0STR = "0";
    public static final String _1STR = "1";
    public static final String PY_END_INDEX = "pyEndIndex";
    public static final String PY_START_INDEX = "pyStartIndex";
    public static final String PX_PAGE_INDEX = "pxPageIndex";
    public static final String PX_PAGE_MODE = "pxPageMode";
    public static final String PX_PAGE_SIZE = "pxPageSize";
    public static final String RESULT_CLASS = "resultClass";
    public static final String STR_DS_NAME_WITH_RESOLVED = "strDSNameWithResolved";
    public static final String STR_DS_NAME_WITH_TOKEN = "strDSNameWithToken";
    public static final String STR_DS_NAME = "strDSName";
    public static final String PY_FILTER = "pyFilter";
    public static final String PY_CASE_INSENSITIVE = "pyCaseInsensitive";
    public static final String PY_FILTER_NAME = "pyFilterName";
    public static final String PY_FILTER_OPERATION = "pyFilterOperation";
    public static final String PY_FILTER_VALUE = "pyFilterValue";
    public static final String PY_LOGICAL_LABEL = "pyLogicLabel";
    public static final String AND = "AND";
    public static final String OR = "OR";
    public static final String GREATER_THAN_EQUAL_TO = ">=";
    public static final String LESS_THAN_EQUAL_TO = "<=";
    public static final String EQUALS = "=";
    public static final String PY_FILTER_LOGIC = "pyFilterLogic";
    public static final String PY_FILTER_LOGIC_ALIAS = "pyFilterLogicAlias";
    public static final String PY_FILTER_LABEL_PREFIX = "pyFilterLabelPrefix";
    public static final String ARR_TO_BE_CHANGE_TRACKED = "arrToBeChangeTracked";
    public static final String GROUPS = "groups";
    public static final String COLUMNS = "columns";
    public static final String START_INDEX = "startIndex";
    public static final String END_INDEX = "endIndex";
    public static final String COUNT = "count";
    public static final String PY_ACTION_TOP_PAGE = ".pyActionTopPage";
    public static final String CATEGORIZATION_ENABLED = ".pyIsCategorizationEnabled";


    public static final String ROW_NUMBER = "rownumber";

    /**
     * Returns nothing, so its effect can only show through the two metadata objects passed in or
     * through other state the implementation reaches.
     */
    void populateLocalizedText(IUIComponentMetadata item1, IUIComponentMetadata item2);

    /**
     * Takes the same five parameters in the same order as constructGridCellMetaData, so one set of
     * labels, modes, selected index, grid page and processed path can feed both the header and the
     * cell builder.
     */
    IUIComponentMetadata constructGridHeaderMetaData(ClipboardPage labels, ClipboardPage modes, int selected,
                                                     ClipboardPage gridPage, String processedXPath);

    IUIComponentMetadata constructGridCellMetaData(ClipboardPage labels, ClipboardPage modes, int selected,
                                                   ClipboardPage gridPage, String processedXPath);

    /**
     * Takes two pages, the filtered column first and the column second, and reports its outcome
     * only as a boolean; swapping the arguments still compiles because both are ClipboardPage.
     */
    boolean copyFilteredValues(ClipboardPage filteredColumn, ClipboardPage col);

    /**
     * The six-argument form; the overload below keeps the section name, section class and context
     * map but leaves out the class context, harness and boolean flag, so an implementation of that
     * form has to supply its own values for them.
     */
    void loadSection(String sectionName, String sectionClass, String classContext, String harness, boolean item, Map<String,Object> contextData);



    void loadSection(String sectionName, String sectionClass, Map<String,Object> contextData);



    /**
     * Needs a PublicAPI argument even though getPublicAPI is also declared here, so a caller
     * passes whichever API object it holds.
     */
    String getDataType(String propName, String className, PublicAPI api);



    /**
     * Takes the request parameters, the PegaAPI and the grid page and returns its result as a
     * String; doGridCategorizeAction at the end has the same shape for categorization, with a
     * second ClipboardPage in place of the API.
     */
    String doGridPersonalizeAction(ParameterPage parameters, PegaAPI pega, ClipboardPage gridPage);



    /**
     * One of two ways to fetch a state page: this one takes user, unique ID, class, name and
     * handle, all as strings, while the overload below takes the handle alone; because the five
     * strings share one type, swapping two of them still compiles.
     */
    ClipboardPage getGridStatePage(String userID, String pyGridStateUniqueID, String gridStateClass ,String pyName , String handle);

    ClipboardPage getGridStatePage(String handle);



    /**
     * No throws clause is declared on save or discard, so any failure can leave these methods only
     * as an unchecked exception; with a void return, success shows only through the page copy or
     * other state.
     */
    void saveGridState(ClipboardPage gridStatePageCopy);



    void discardGridState(ClipboardPage gridStatePageCopy);



    /**
     * The prepare steps differ by input: discard preparation works from a state page, save
     * preparation from a parameter page.
     */
    void prepareGridStateToDiscard(ClipboardPage gridStatePage);



    void prepareGridStateToSave(ParameterPage parameterPage);



    /**
     * Returns the grid's columns keyed by String; a Map holds one value per key, so two columns
     * mapped to the same key leave only one entry.
     */
    Map<String,ClipboardPage> getColumnsAsMap(ClipboardPage gridPage);



    ClipboardPage getColumnsPage(ClipboardPage gridPage, String className);



    /**
     * Answers from two inputs, a property holding state data and the state page itself, as a
     * boolean.
     */
    boolean isGridStateDiscarded(ClipboardProperty gridStateData, ClipboardPage gridStatePage);



    void clearVisitedFlagInGridState(ClipboardPage gridStatePage);








    /**
     * Accessors for collaborators (the auto-stream runtime, the PublicAPI and, further down, the
     * filter utilities), so code holding an IGridUtilities can reach them without other
     * references.
     */
    IAutoStreamRuntime getAutoStreamRuntime();



    PublicAPI getPublicAPI();



    /**
     * Takes no arguments, so the columns it acts on and the String it returns depend entirely on
     * state the implementation already holds.
     */
    String showHideColumns();



    void preparePersonalzedColumns(ParameterPage parameterPage2, PegaAPI pega, ClipboardPage gridPage);



    /**
     * Receives the list property and its name as separate arguments; the name is a plain String,
     * so nothing in the signature ties it to the property passed alongside.
     */
    void sortPageList(PegaAPI pegaapi, ClipboardProperty pageListProperty,String listPropertyName);



    IGridFilterUtilities getGridFilterUtilities();



    void regenerateGridStateUniqueIDSWrapper(ClipboardPage tempClipboardPage);



    void updateColumnsCurrentState(ParameterPage parameterPage);



    ClipboardPage getControlPage(String controlType, String className, String refList);



    /**
     * Seven parameters, with two leading booleans and two adjacent ClipboardPage column pages of
     * the same type; argument order is checked only by type, so swapping the flags or the two
     * pages compiles unchanged.
     */
    void generateGridDataCells(boolean isCategorized, boolean isPersonalized, ClipboardProperty tempClipboardProp, ClipboardPage columnPage, ClipboardPage columnPage2, String className, ICellRuntime cellRuntime);



    ClipboardProperty getDataCellsInfo(ClipboardPage pCPage);
    
    /**
     * Uses a raw Map, so keys and values are unchecked at compile time and the implementation must
     * cast them, with a wrong type showing up only as a ClassCastException at run time. The
     * overload below adds an isHide flag; this one leaves that choice to the implementation.
     */
    ClipboardPage getColumnsInfo(Map postValueColumns, PegaAPI pega);
    
    ClipboardPage getColumnsInfo(Map postValueColumns, PegaAPI pega, boolean isHide);



	/**
	 * Results come back in a Map from String to Object, so a caller must know each key and cast
	 * its value.
	 */
	Map<String, Object> generateGridSourceDetails(String gridContainerId, String pageListProperty,
			String context, PegaAPI api);



	/**
	 * Takes no arguments, like preAddProcessing, so the indices it returns as boxed Integers come
	 * from state the implementation holds.
	 */
	List<Integer> getIndicesForAdd();



	void prepareCategorizeColumns(ClipboardPage pageName);



	void prepareCategorizeOverlay(ClipboardPage pageName);



	/**
	 * Returns a Gson JsonObject built from a class name, an array of column info strings and a
	 * list of indices; the list holds boxed Integer values, so any null element would fail if
	 * unboxed to int.
	 */
	JsonObject doCategorization(String className, String[] columnInfo, List<Integer> index);



	void preAddProcessing();



	String doGridCategorizeAction(ParameterPage parameterPage, ClipboardPage gridData, ClipboardPage pageName);
}
