/*
 * Generates the Java and markup for one cell of a layout or grid. The entry method reads grid
 * settings from the shared parameter page and from the cell's own page, and turns them into
 * fragments of generated Java. It then emits one cell shape: a section include, an image, a tree
 * toggle, a button, or a label or field with sort and filter markup. The cell's code goes into a
 * helper method that is closed here, or parked under cell2MethodObj for a later cell of a
 * column-repeat row, and a call to it is appended to aDocument. Calls to other rule functions go
 * through site$ methods, each linked once and cached by Linkage$.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import java.util.Iterator;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The class is a Function whose invoke entry point unpacks a positional argument array and hands
 * it to the static generator. The static metadata methods near the end report fixed entries from
 * pzMetadataString.
 */
public class GenerateCellContent_080504_7722075557252011336 extends pega_uiengine_harness implements Function
{

  private static final LogHelper oLog;

  /**
   * Each of the sixteen array slots is cast to its declared type and forwarded in order, so the
   * caller must supply at least sixteen elements in exactly this order. The Boolean and Integer
   * slots are unboxed on the call, so a null there throws NullPointerException, and a wrong type
   * throws ClassCastException. The generator writes all its output into the passed buffer and the
   * assembler, which is why null is always returned.
   */
  @Override
  public Object invoke(Object[] args)
      throws Exception {
    GenerateCellContent08_05_04(
      (ClipboardProperty) args[0],
      (String) args[1],
      (StringBuffer) args[2],
      (ClipboardProperty) args[3],
      (Boolean) args[4],
      (Boolean) args[5],
      (String) args[6],
      (String) args[7],
      (Boolean) args[8],
      (String) args[9],
      (Boolean) args[10],
      (String) args[11],
      (String) args[12],
      (Integer) args[13],
      (Iterator) args[14],
      (ClipboardPage) args[15]);
    return null;
  }

  /**
   * Parameters arrive in the order invoke passes them. cp_thisCell is this cell's entry in the
   * row's pyCells list, and cp_pyCells is that list. rowNumber is the one-based row. iter_cells is
   * the caller's iterator over the same cells and is advanced here past any cells this one spans.
   * pyGenJava carries the assembler under pyFUAInstance. Branches read and write shared parameters
   * such as cell2MethodObj and isTopCellHeader, so the cells of one grid must be generated one
   * after another, in row and cell order.
   */
  public static final void GenerateCellContent08_05_04(ClipboardProperty cp_thisCell, String strUnit, StringBuffer aDocument, ClipboardProperty cp_pyCells, boolean aUseJSPSyntax, boolean bHorizontal, String strPageListProperty, String strDisplayWhen, boolean bLocalize, String strPageListPropertyClass, boolean bAllowRowUpdate, String strCustomAppendActivity, String strCustomDeleteActivity, int rowNumber, Iterator iter_cells, ClipboardPage pyGenJava)
  {
    // Every parameter read and write below goes through this PublicAPI. A value set here, such as
    // isTopCellHeader or the parked cell2MethodObj, is therefore still visible to the next cell
    // generated on the same thread.
    PRThread thrHandle = ThreadContainer.get();
    PublicAPI tools = thrHandle.getPublicAPI();
    // The random suffix keeps the titleDesc and filterTitle ids unique when several grids render
    // on one page. Math.abs of Integer.MIN_VALUE stays negative, so the suffix can begin with a
    // minus sign.
    String titleDescSuffix = ""+Math.abs(thrHandle.getSystemRandom().nextInt());
    // The assembler stored on the generation page is the single sink for generated Java and
    // constant markup. A missing entry shows up as a NullPointerException at the first emit call,
    // and an object of another type as a ClassCastException on this cast.
    IAssemblyStreamSupport assembler = (IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");
    // Constant-first equals treats a missing value, or a value in another letter case, as false,
    // so each flag built this way is on only for the exact text true.
    boolean bTreegrid = "true".equals(tools.getParamValue("bTreegrid"));
    "true".equals(tools.getParamValue("expandPane"));
    boolean bDynamicRDGrid = "true".equals(tools.getParamValue("dynamicRDGrid"));
    boolean bReportResultsPropRef = tools.getParamAsBoolean('S', "bReportResultsPropRef");
    boolean bPXFixed = tools.getParamAsBoolean('T', "bPXFixed");
    // Freezing the header applies only to px-fixed layouts.
    boolean bFreezeHeader = (bPXFixed && "true".equals(tools.getParamValue("bFreezeHeader")));
    boolean bDisplayInitialSort = "true".equals(tools.getParamValue("displayInitialSort"));
    boolean bDisplayColumnMenu = "true".equals(tools.getParamValue("bDisplayColumnMenu"));
    boolean bSizeToContainer_RTE = false;
    // Here the call is made on the returned value rather than on a constant, so the IsJSRCompliant
    // parameter must not be null. Any letter case of true is accepted.
    boolean bJSRCompliance = tools.getParamValue("IsJSRCompliant").equalsIgnoreCase("true");
    // These two parameters name the CSS classes used for read-only labels and read-only fields
    // when a cell has no explicit read-only style of its own.
    String LABEL_READ = tools.getParamValue("readOnlyLabel");
    String VALUE_READ = tools.getParamValue("readOnlyValue");
    // The class names below are written as text into generated appendString calls. Only the two
    // resize names are blanked when their feature is off. A blank name still leaves its leading
    // space in the class list, which is harmless in HTML.
    String CELL_CONT = "cellCont";
    String ROW_RESIZE = "rowResize";
    String COL_RESIZE = "colResize";
    String CELL_HIDDEN = "hiddenCell";
    String GRID_COLUMN = "gridColumn";
    String HEADER_CELL = "headerCell";
    String ICON_EXPAND = "expandNode";
    String ICON_COLLAPSE = "collapseNode";
    String ICON_NOEC = "noEC";
    boolean bDesignMode = tools.getParamValue("bDesignMode").equals("true");
    // With column resizing off, COL_RESIZE becomes empty. This drops the header class, and it also
    // stops the first body row from writing its hidden colWidthCache input, because that step
    // tests whether COL_RESIZE is empty.
    if (!tools.getParamAsBoolean('T', "bColumnResize"))
      COL_RESIZE = "";
    String strColumnSorting = tools.getParamValue("pyColumnSorting");
    boolean bColumnSorting = Boolean.parseBoolean(strColumnSorting);
    // Filtering is on for any value other than false or empty. For example, true, search and list
    // all enable it, and the same raw value is later written as the filterType attribute of the
    // filter link.
    boolean bColumnFiltering = !tools.getParamValue("pyColumnFilteringDropDown").equals("false") && !tools.getParamValue("pyColumnFilteringDropDown").equals("");
    String pyShowFilterUIBy = tools.getParamValue("pyShowFilterUIBy");
    String pyRangeFiltering = "";
    // The range filtering value is read only when filters are shown by format. In value mode or
    // any other mode it stays empty, and the pyRangeFiltering attribute is not written.
    if ("format".equals(pyShowFilterUIBy)) {
      pyRangeFiltering = tools.getParamValue("pyRangeFiltering");
    }
    String pyColumnSortType = tools.getParamValue("pyColumnSortType");
    // NONE is normalised to empty, so no default sort type is spliced into the sort span's class
    // while the grid has no active sort property.
    if (pyColumnSortType.equals("NONE"))
      pyColumnSortType = "";
    String pySortOrder = tools.getParamValue("pySortOrder");
    String pySortType = tools.getParamValue("pySortType");
    String clientEventType = "";
    String postValueAttrib = "";
    boolean useHeight = true;
    boolean useWidth = true;
    boolean bAlignment = true;
    // These flags choose among the style branches below. bPercent and bPXAuto change how widths
    // are computed, pzFirstRow marks the row that carries column widths, pzFromGrid selects grid
    // output, and pzPageGroup and pzValueList change how a column-repeat row is indexed and
    // whether a frame is pushed.
    boolean bPercent = tools.getParamAsBoolean('T', "bPercent");
    boolean bPXAuto = tools.getParamAsBoolean('T', "bPXAuto");
    boolean bFirstRow = tools.getParamAsBoolean('T', "pzFirstRow");
    boolean bFromGrid = tools.getParamAsBoolean('T', "pzFromGrid");
    boolean bPageGroup = tools.getParamAsBoolean('T', "pzPageGroup");
    boolean bValueList = tools.getParamAsBoolean('T', "pzValueList");
    boolean bDragDrop = tools.getParamAsBoolean('T', "bDragDrop");
    boolean bNumbering = tools.getParamAsBoolean('T', "bNumbering");
    boolean bRowResize = tools.getParamAsBoolean('T', "bRowResize");
    boolean bRowVisibleWhen = tools.getParamAsBoolean('T', "bRowVisibleWhen");
    boolean bHeaderHidden = tools.getParamAsBoolean('T', "bHeaderHidden");
    // Row visible-when turns off column filtering unless grid filtering is also enabled.
    if ((bRowVisibleWhen) && (!tools.getParamAsBoolean('T', "pyGridFiltering"))) {
      bColumnFiltering = false;
    }
    // For a dynamic report-definition header row, filtering is forced to the value mode and the
    // dropdown parameter is set to true, and sorting is forced on when sort-grid is set.
    if ((bColumnFiltering) && (bDynamicRDGrid) && ("true".equals(tools.getParamValue("pyDynamicColumn"))) && (rowNumber == 1)) {
      tools.putParamValue("pyShowFilterUIBy", "value");
      pyShowFilterUIBy = "value";
    }
    if (!bRowResize)
      ROW_RESIZE = "";
    int totalHeight = 0;
    int totalWidth = 0;
    // strRowClass holds Java expression text, not a class name. It is later written as the
    // argument of tools.appendString, so the alternating row class is read from the saved value at
    // run time. It is blanked below for cells that must not carry that class.
    String strRowClass = "tools.getSaveValue(\"rowClass\")";
    // isTopCellHeader arrives from the previous cell through the parameter page. It may be set
    // here for cell 2 of the first column-repeat row, and it is written back at the end so the
    // following cells see it.
    boolean isTopCellHeader = tools.getParamAsBoolean('T', "isTopCellHeader");
    String rowId = tools.getParamValue("rowId");
    // strIndexCode stays null unless this is cell 2 of a column-repeat row of a page list. Every
    // later use checks it for null before writing it into a PL_INDEX attribute.
    String strIndexCode = null;
    boolean bEmptyStyle = false;
    String bEmptyStyleString = "";
    String ODD_ROW = "oddRow";
    String EVEN_ROW = "evenRow";
    String VISIBLE_WHEN_ACTIVE = "visibleWhenActive";
    StringBuffer paramString = null;
    // The version number is passed unchanged to the button generator. No branch here changes it.
    int versionNumber = 1;
    // The clipboard index is one-based, so the last cell has an index equal to the size of
    // pyCells.
    int cellNumber = cp_thisCell.indexOf();
    // For example, with five cells in pyCells, cell 5 is the last one. In percent layouts it gets
    // an auto width instead of a percentage, so the row fills its container.
    boolean isLastCellInRow = cp_pyCells.size() == cellNumber;
    // In a tree grid, column 1 is the row handle, so the first real column is cell 2.
    boolean bFirstCol = bTreegrid ? cellNumber == 2 : cellNumber == 1;
    int categorizedColsCnt = 0;
    // Categorized columns are counted in front of the data columns. The first data column is
    // therefore the one at categorizedColsCnt plus 1; for example, with 2 categorized columns,
    // cell 3 is the first column.
    if (!"".equals(tools.getParamValue("categorizeColsCnt"))) {
      categorizedColsCnt = Integer.parseInt(tools.getParamValue("categorizeColsCnt"));
      bFirstCol = cellNumber - categorizedColsCnt == 1;
    }
    ClipboardPage pg_thisCell = cp_thisCell.getPageValue();
    String strType = pg_thisCell.getString("pyType");
    String strValue = pg_thisCell.getString("pyValue");
    // When horizontal alignment is off and an option is set, the option text gets Align appended,
    // so right becomes rightAlign. When alignment is on, header cells get data-alignWithData
    // instead and no alignment class.
    bAlignment = pg_thisCell.getBoolean("pyHorizontalAlignment");
    String strAlign = pg_thisCell.getString("pyAlignOptions");
    String alignmentClassName = "";
    if ((!bAlignment) && (!"".equals(strAlign)))
      alignmentClassName = strAlign + "Align";
    // POSTCELL adds a data-post attribute to the cell. When the parameter page also holds a
    // controlMarkup buffer, it makes the field branches below mirror each reference tag into that
    // buffer as well.
    clientEventType = pg_thisCell.getString("pyClientAction");
    // The controlMarkup buffer may be absent from the parameter page. Each field branch checks it
    // for null through genControlMarkup before appending anything.
    StringBuffer controlMarkup = (StringBuffer)tools.getParameterPage().getObject("controlMarkup");
    if ((clientEventType != null) && (clientEventType.equals("POSTCELL")))
      postValueAttrib = " data-post ";
    // A value starting with @@ is resolved through a helper before being stored back on the cell
    // page.
    if (strValue.startsWith("@@")) {
      strValue = site$0(strValue);
    }
    // The resolved value is written back so that later reads of pyValue on this page, such as the
    // headers-attribute test in the section branch, see the resolved text rather than the @@ form.
    pg_thisCell.putString("pyValue", strValue);
    String paramStrValue = strValue;
    // hiddenVarString stays empty unless the value is a parameter reference. It is emitted only on
    // the label path, just ahead of the label text.
    StringBuffer hiddenVarString = StringBufferFactory.acquire(1024);
    // A parameter reference is rendered by reading the parameter at run time and writing it into a
    // hidden input, which is emitted before label output.
    if (site$1(strValue)) {
      // For example, a value of param.Title gives paramName Title. The label then reads
      // tools.getParamValueCSF("Title") at run time, and the hidden input is named Title and holds
      // the same value.
      String paramName = strValue.substring(strValue.indexOf(".") + 1);
      paramStrValue = "tools.getParamValueCSF(\"" + paramName + "\")";
      hiddenVarString.append("tools.appendString(\"<input type='hidden' name='" + paramName + "' value='\"+" + paramStrValue + "+\"'/>\");");
    }
    // pySortField names this column's sort property. It is reused as the sortField attribute, as
    // the basis of the filter column name, and inside the generated comparisons that decide the
    // current sort state.
    String strLabelFor = tools.getParamValue("pySortField");
    String strFormat = pg_thisCell.getString("pyFormat");
    boolean isField = strType.equals("FIELD");
    String strClientEvent = pg_thisCell.getString("pyClientEvent");
    boolean bWrap = pg_thisCell.getProperty("pyWrap").toBoolean();
    boolean bHeader = pg_thisCell.getProperty("pyCellHeader").toBoolean();
    boolean bBodyLeft = tools.getParamAsBoolean('T', "pzBodyLeft");
    boolean bHeadRight = false;
    boolean bBodyRight = false;
    boolean bHeadLeft = false;
    boolean bFixedCol = false;
    boolean bFixedRow = false;
    String strSubscriptCode = "";
    // gridPropIndex ends up inside HTML name and id attributes and inside generated string
    // literals. It is therefore filtered once here, and only the filtered value is used below.
    String xssFilteredGridPropIndex = StringUtils.crossScriptingFilter(tools.getParamValue("gridPropIndex"));
    boolean bAlwaysExpandRoot = false;
    ClipboardPage pyHierarchyProps = null;
    // pyHierarchyProps is loaded only for a tree-grid HIERARCHY cell and stays null otherwise.
    // bAlwaysExpandRoot can only become true in this block, so any code guarded by that flag finds
    // pyHierarchyProps loaded.
    if ((bTreegrid) && (strType.equals("HIERARCHY"))) {
      pyHierarchyProps = pg_thisCell.getProperty("pyHierarchyProps").getPageValue();
      ClipboardProperty pyAlwaysExpandRoot = pyHierarchyProps.getProperty("pyAlwaysExpandRoot");
      bAlwaysExpandRoot = ("true".equalsIgnoreCase(pyAlwaysExpandRoot.getStringValue()));
    }
    int colSpan = pg_thisCell.getProperty("pyColSpan").toInteger();
    String strColSpan;
    // The ColSpan attribute is written only for spans greater than 1.
    if (colSpan > 1)
      strColSpan = " ColSpan=" + colSpan + " ";
    else {
      strColSpan = "";
    }
    String tdProp = "";
    // An absent use flag means the dimension is used. Grids always read both dimensions.
    useHeight = pg_thisCell.getIfPresent("pyHeightUse") != null ? pg_thisCell.getBoolean("pyHeightUse") : true;
    useWidth = pg_thisCell.getIfPresent("pyWidthUse") != null ? pg_thisCell.getBoolean("pyWidthUse") : true;
    int intWidth;
    int intHeight;
    // Grid cells keep both design sizes even when a use flag is off, because the panel branches
    // decide for themselves whether to write them. Other layouts zero an unused dimension. For
    // example, pyWidthUse false outside a grid gives intWidth 0, so no width is written.
    if (bFromGrid) {
      intHeight = pg_thisCell.getProperty("pyHeight").toInteger();
      intWidth = pg_thisCell.getProperty("pyWidth").toInteger();
    } else {
      intHeight = useHeight ? pg_thisCell.getProperty("pyHeight").toInteger() : 0;
      intWidth = useWidth ? pg_thisCell.getProperty("pyWidth").toInteger() : 0;
    }
    // The inline style is passed through pzCSSAddpx before use. An empty result means no
    // inline-style helper method is generated below.
    String strInlineStyle = site$2(pg_thisCell.getString("pyInlineStyle"));
    String strStyleText = "";
    String strstylewidth = "";
    String strHeightText = "";
    String columnWidthParam = "";
    String strDivHeight = "";
    boolean bHideCellCont = false;
    // pyDynamicColumn switches the generated helper to take column values as arguments. From here
    // on, most dynamic branches write argument names such as strColumnWidth in place of literal
    // values.
    boolean bDynamicColumn = "true".equals(tools.getParamValue("pyDynamicColumn"));
    boolean bSortGrid = "true".equals(tools.getParamValue("bSortGrid"));
    if ((bSortGrid) && (bDynamicRDGrid) && (bDynamicColumn) && (rowNumber == 1)) {
      bColumnSorting = true;
    }
    // This flag is written as a literal into the generated filter code, where it lets columns
    // built on unexposed properties still get a filter link.
    boolean bFilterExposedCols = "true".equals(tools.getParamValue("pyFilteringOnUnExposedColumns"));
    if ((bColumnFiltering) && (bDynamicRDGrid) && (bDynamicColumn) && (rowNumber == 1)) {
      tools.putParamValue("pyColumnFilteringDropDown", "true");
    }
    bHeadLeft = tools.getParamAsBoolean('T', "pzHeadLeft");
    // In a tree grid, the second cell is hidden unless it is being rendered in the left-hand head
    // or body panel. Its content is later wrapped so it only renders in accessible mode, and it
    // never gets a filter.
    boolean isTreeGridHiddenCell = (bTreegrid) && (cellNumber == 2) && (!bBodyLeft) && (!bHeadLeft);
    if (isTreeGridHiddenCell)
      bColumnFiltering = false;
    // These variables hold the Java parameter names of the generated helper. The same names appear
    // in the emitted method header, in the code that reads them inside the body, and in the call
    // appended to aDocument, so all three must match. methodArgNine starts as the text null and is
    // replaced only for headers.
    String methodName = "";
    String methodArgOne = "";
    String methodArgTwo = "";
    String methodArgThree = "";
    String methodArgFour = "";
    String methodArgFive = "";
    String methodArgSix = "";
    String methodArgSeven = "";
    String methodArgEight = "";
    String methodArgNine = "null";
    // A header helper receives the label, width, sort order, sort type, filter type, column
    // property and header section. A data helper receives the property name and the control page.
    // The control name and parameter page names are used only by the reference-tag helper.
    if (bHeader) {
      methodName = "repeatingHeaderCell";
      methodArgOne = "strHeaderLabel";
      methodArgTwo = "strColumnWidth";
      methodArgFive = "strSortOrder";
      methodArgSix = "strSortType";
      methodArgSeven = "filterType";
      methodArgEight = "strColumnProp";
      methodArgNine = "headerCellSection";
    } else {
      methodName = "repeatingDataCell";
      methodArgOne = "strPropName";
      methodArgTwo = "controlInfoPage";
      methodArgThree = "controlName";
      methodArgFour = "paramPg";
    }
    // method stays null when a parked cell2MethodObj exists. In that case nothing is opened here,
    // and the parked method is fetched again from the parameter page before it is closed.
    IGeneratedMethod method = null;
    // A new generated method is started only when no earlier column-repeat cell left one open.
    // Otherwise this cell's markup is emitted into the still-open method, and `method` stays null
    // until it is fetched at the close step.
    if (tools.getParameterPage().getObject("cell2MethodObj") == null)
    {
      // focusOnSupport moves emission to the support area where helper methods are written. Every
      // later restoreFocus returns to the code that was being generated before, so the two calls
      // must stay paired.
      assembler.focusOnSupport();

      method = assembler.createMethod(methodName, true);
      assembler.emit("public void ");
      // The header is emitted before the final name is known. close() returns the name actually
      // used, and only that returned name is placed in the call appended to aDocument.
      method.insertMethodName(method.put(""));

      // For dynamic columns, the generated method takes the column values as arguments. The
      // argument names must match the call written to aDocument at the end; the header form takes
      // seven strings and the data form takes a label plus a control page.
      if (bDynamicColumn) {
        if (bHeader)
          assembler.emitln("(String " + methodArgOne + "," + "String " + methodArgTwo + "," + "String " + methodArgFive + "," + "String " + methodArgSix + "," + "String " + methodArgSeven + "," + "String " + methodArgEight + ", String " + methodArgNine + ") {");
        else
          assembler.emitln("(String " + methodArgOne + ",ClipboardPage " + methodArgTwo + ") {");
      }
      else {
        assembler.emitln("() {");
      }
      // The indent raised here is lowered when the method is closed at the end of this call, or by
      // the later cell that closes a parked method.
      assembler.increaseIndent();
    }

    String propertySecurityStart = "";
    String propertySecurityEnd = "";
    // These runtime locals back the security checks that follow. Declaring them once at the top of
    // the helper lets the sort and filter fragments, emitted later, assign and read them anywhere
    // in the body.
    if ((bHeader) && (!bHorizontal)) {
       assembler.emitln("boolean bSecured = false;");
       assembler.emitln("String dataColumnProp=\"\";");
       assembler.emitln("java.util.Map classesMap = null;");
       assembler.emitln("String dataPropClass = null;");
       assembler.emitln("int lastDotIndex = 0;");
    }

    // secureHandling stays true unless the column's property cannot be determined. When it becomes
    // false, the sort and filter markup is written without the bSecured wrapper.
    boolean secureHandling = true;

    // isRD moves the class lookup for embedded properties from the design-time pages-and-classes
    // list to a run-time map named currentClassesMap.
    boolean isRD = tools.getParamValue("bReportDefinition").equals("true");
    // Sorting and filtering headers emit a runtime ABAC check on the column's property. If that
    // property is secured, the sort and filter markup is wrapped in `if(!bSecured){...}` through
    // propertySecurityStart and propertySecurityEnd.
    if ((bHeader) && (
      (bColumnSorting) || (bColumnFiltering))) {
      if (!bDynamicColumn)
      {
        // The property behind a static header is taken from the same column in row 2, which is the
        // data row of the layout. If row 2 or its cell value is missing, secure handling is turned
        // off and the start and end wrappers stay empty.
        ClipboardPage dataCellpage = cp_thisCell.getParentPage().getParentPage().getProperty("pyRows").getPageValue(2);
        // getPageValue(2) may return null for a layout with fewer than two rows. That case turns
        // secure handling off instead of failing.
        if (null != dataCellpage) {

          dataCellpage = dataCellpage.getProperty("pyCells").getPageValue(cp_thisCell.indexOf());
          String strColumnProp = dataCellpage.getString("pyValue");

          if (strColumnProp != null)
          {
            String actualColumnProp = strColumnProp;
            String strColumnPropClass = strPageListPropertyClass;

            // A leading dot means the property lives directly on the page-list class. A dot
            // further in names an embedded page, whose class must be resolved. With no dot at all,
            // no class can be found, so the check is skipped.
            int lastDotIndex = strColumnProp.lastIndexOf(".");
            if (lastDotIndex == 0)
            {
              actualColumnProp = strColumnProp.substring(1);
              // For example, .Name becomes dataColumnProp Name, and the page-list class is used as
              // its class.
              assembler.emitln("dataPropClass = \"" + strColumnPropClass + "\";");
            }
            else if (lastDotIndex > 0)
            {
              // For example, Address.City becomes dataColumnProp City, and its class is then
              // looked up for the page Address.
              actualColumnProp = strColumnProp.substring(lastDotIndex + 1);
              if (isRD)
              {
                // The normalised key is looked up at run time. If the map or the key is missing,
                // dataPropClass stays null.
                assembler.emitln("String normalizedProp = pega_uiengine_grid.pzNormalizeKey(\"" + strColumnProp + "\");");
                assembler.emitln("classesMap = (java.util.Map) tools.getParameterPage().get(\"currentClassesMap\");");
                assembler.emitln("dataPropClass = null;");
                assembler.emitln("if(classesMap != null){");
                assembler.emitln("dataPropClass = (String) classesMap.get(normalizedProp);");
                assembler.emitln("}");
              }
              else
              {
                // The embedded page's class is looked up in the pages-and-classes list of the
                // enclosing section body's top-level page. If no entry matches, the page-list
                // class is kept.
                String pageName = strColumnProp.substring(0, lastDotIndex);
                ClipboardPage sectionBodyPg = dataCellpage;
                if (!"".equals(pageName)) {
                  // This walks up the parent pages until the section body page is reached. The
                  // result is assumed to be non-null on the next line.
                  for (; (sectionBodyPg != null) && (!"Embed-Harness-SectionBody".equals(sectionBodyPg.getString("pxObjClass"))); sectionBodyPg = sectionBodyPg.getParentPage());
                  ClipboardPage topPage = sectionBodyPg.getTopLevelPage();
                  ClipboardProperty pcList = topPage.getProperty("pyPagesAndClasses");
                  if (pcList != null) {
                    // The first pages-and-classes entry whose page name equals the prefix wins,
                    // and the break ignores any later entries with the same name.
                    Iterator pcIter = pcList.iterator();
                    while (pcIter.hasNext()) {
                      ClipboardPage pc = ((ClipboardProperty)pcIter.next()).getPageValue();
                      String pcName = pc.getString("pyPagesAndClassesPage");
                      if (pcName.equals(pageName)) {
                        strColumnPropClass = pc.getString("pyPagesAndClassesClass");
                        break;
                      }
                    }
                  }
                }
                assembler.emitln("dataPropClass = \"" + strColumnPropClass + "\";");
              }
            }
            else
            {
              secureHandling = false;
            }
            // dataColumnProp holds the bare property name, without any page prefix, for the
            // security check emitted below.
            assembler.emitln("dataColumnProp = \"" + actualColumnProp + "\";");
          }
          else
          {
            secureHandling = false;
          }
        }
        else
        {
          secureHandling = false;
        }
      }
      else
      {
        // Dynamic columns only know their property at run time, so the class lookup and the dot
        // stripping are emitted as code instead of being done here.
        assembler.emitln("dataColumnProp = " + methodArgEight + ";");
        assembler.emitln("dataColumnProp = pega_uiengine_grid.pzNormalizeKey(dataColumnProp);");
        assembler.emitln("classesMap = (java.util.Map) tools.getParameterPage().get(\"currentClassesMap\");");
        assembler.emitln("dataPropClass = null;");
        assembler.emitln("if(classesMap != null){");
        assembler.emitln("dataPropClass = (String) classesMap.get(dataColumnProp);");
        assembler.emitln("}");
        assembler.emitln("lastDotIndex = dataColumnProp.lastIndexOf(\".\");");
        // For example, a run-time value Address.City leaves dataColumnProp as City. A value with
        // no dot keeps its whole text, because lastIndexOf returns -1 and the substring starts at
        // 0.
        assembler.emitln("dataColumnProp = dataColumnProp.substring(lastDotIndex+1);");
      }

      if (secureHandling)
      {
        assembler.emitln("bSecured = tools.getAuthorizationHandle().getABACSecurityPolicyEngine().isPropertySecured(dataPropClass, dataColumnProp,tools);");
        propertySecurityStart = "if(!bSecured){";
        propertySecurityEnd = "}";
      }
    }
    // A non-empty inline style is compiled into its own helper method. The style string is then
    // replaced by a fragment that closes the current appendString, calls the helper and reopens
    // appendString. It must therefore be spliced inside a `tools.appendString("...")` literal.
    if (!"".equals(strInlineStyle))
    {
      assembler.focusOnSupport();

      String inlineStyleMethodName = "getInlineStyle";
      // Each inline-style helper is a separate generated method, so the runtime style text is
      // produced by calling it at the point where the style is written.
      IGeneratedMethod inlineStyleMethod = assembler.createMethod(inlineStyleMethodName, true);
      assembler.emitln("public void ");
      inlineStyleMethod.insertMethodName(inlineStyleMethod.put(""));
      assembler.emitln("() {");
      assembler.increaseIndent();
      assembler.generateJSPFragment(strInlineStyle);
      assembler.decreaseIndent().emitln("}");
      // close() returns the name to call. The fragment built below uses that returned name, not
      // the requested getInlineStyle.
      inlineStyleMethodName = inlineStyleMethod.close();

      assembler.restoreFocus();

      // For example, with a returned helper name H, the style becomes "\");H();
      // tools.appendString(\"". It only forms valid Java when spliced between the quotes of an
      // enclosing appendString.
      strInlineStyle = "\");" + inlineStyleMethodName + "(); tools.appendString(\"";
    }
    // Outside grids, the whole style becomes one appendString call. Inside grids, the panel
    // branches below build it from separate height and width statements.
    if (!bFromGrid) {
      // For px-fixed and stretch, the unit is rewritten to px after px-fixed adds overflow:hidden,
      // so the emitted CSS always uses a valid unit.
      if ((strUnit.equals("px")) || (strUnit.equals("px-fixed")) || (strUnit.equals("stretch")))
      {
        if (strUnit.equals("px-fixed")) {
          strStyleText = strStyleText + "overflow:hidden;";
        }
        if ((strUnit.equals("px-fixed")) || (strUnit.equals("stretch"))) {
          strUnit = "px";
        }
        // For example, unit px-fixed with height 30 and width 120 gives
        // overflow:hidden;height:30px;width:120px; ahead of the inline style fragment.
        if (intHeight != 0) {
          strStyleText = strStyleText + "height:" + intHeight + strUnit + ";";
          strHeightText = "height:" + intHeight + strUnit + ";";
        }
        if (intWidth != 0)
        {
          strStyleText = strStyleText + "width:" + intWidth + strUnit + ";";
        }
      } else if (iter_cells.hasNext()) {
        if ((bFirstRow) && (intHeight != 0) && (totalHeight != 0)) {
          int percentHeight = intHeight * 100 / totalHeight;
          strStyleText = strStyleText + "height:" + percentHeight + strUnit + ";";
        }
        if ((intWidth != 0) && (totalWidth != 0)) {
          int percentWidth = intWidth * 100 / totalWidth;
          strStyleText = strStyleText + "width:" + percentWidth + strUnit + ";";
        }
      }

      strStyleText = strStyleText + strInlineStyle;
      // The assembled text is the body of a single string literal, which is why the inline style
      // fragment had to break out of it and reopen it.
      strStyleText = "tools.appendString(\"" + strStyleText + "\");";
    } else {
      // In grids, each panel reads its own flags: left and right head, and left and right body.
      // Only the panels whose flags are true change the style below.
      bHeadRight = tools.getParamAsBoolean('T', "pzHeadRight");
      bBodyRight = tools.getParamAsBoolean('T', "pzBodyRight");
      bFixedCol = tools.getParamAsBoolean('T', "bFixedCol");
      bFixedRow = tools.getParamAsBoolean('T', "bFixedRow");

      String strstyleheight = "";
      strstylewidth = "";
      // In the right body, a frozen first row or a frozen first column is rendered in another
      // panel, so its content is hidden here. The tree grid's hidden column is exempt, because it
      // must still render in accessible mode.
      if (bBodyRight) {
        if ((bFixedRow) && (bFirstRow))
          bHideCellCont = true;
        else if ((bFixedCol) && (bFirstCol))
          bHideCellCont = true;
        else
          bHideCellCont = false;
        if (isTreeGridHiddenCell)
          bHideCellCont = false;
        // Widths are written on the first row, or on any visible row when the header is hidden,
        // because then no header row carries them.
        if ((bFirstRow) || ((bHeaderHidden) && (!bHideCellCont)))
        {
          if (!bDynamicColumn)
          {
            // auto is used when the width is switched off outside px-fixed, or for the hidden
            // tree-grid column.
            if (((!useWidth) && (!bPXFixed)) || (isTreeGridHiddenCell))
            {
              strstylewidth = "tools.appendString(\"width:auto;\");";
            }
            else
            {
              // Without a header row, the width is emitted on the first data row instead. The
              // runtime guard limits it to the first displayed row.
              if ((!bFirstRow) && (bHeaderHidden) && (((!bHorizontal) && (rowNumber == 2)) || (bHorizontal)))
              {
                strstylewidth = "if(Integer.parseInt(tools.getSaveValue(\"rowsDisplayed\")) == 1) {";
              }
              // For example, with page list .Items, gridPropIndex 1 and cell 3, the name is
              // PItems1colWidthCache3. With report-results references the dots are kept, giving
              // .Items1colWidthCache3. Column-repeat rows use the row number in place of the cell
              // number.
              if (bReportResultsPropRef)
                columnWidthParam = strPageListProperty + xssFilteredGridPropIndex + "colWidthCache" + (bHorizontal ? rowNumber : cellNumber);
              else {
                // Dots in the page-list reference are replaced with P to form the colWidthCache
                // parameter name. This name must match the hidden input written later for the
                // first body row.
                columnWidthParam = strPageListProperty.replace('.', 'P') + xssFilteredGridPropIndex + "colWidthCache" + (bHorizontal ? rowNumber : cellNumber);
              }
              if (!bPercent)
              {
                // The width comes from the hidden colWidthCache parameter when the user has
                // resized the column. Otherwise it falls back to the design width plus 2; for
                // example, a width of 120 emits 122.
                strstylewidth = strstylewidth + "tools.appendString(\"width:\"); if(!tools.getParamValueCSF(\"" + columnWidthParam + "\").equals(\"\")){ tools.appendParamCSF(\"" + columnWidthParam + "\"); } else { tools.appendString(\"" + (intWidth + 2) + "\"); } tools.appendString(\"" + strUnit + ";\");";
              }
              else
              {
                // The percent width is (width + 2) divided by the total width, times 100. For
                // example, 98 of a total of 400 gives 25.0. The last cell gets auto so the row
                // fills the remainder, which is why the % suffix is appended only for the other
                // cells.
                double dTempWidth = (intWidth + 2) / tools.getParamAsDouble('T', "totWidth");
                // Because totWidth is read as a double, the division is not truncated. A width of
                // 58 with a total of 400 gives 60/400, that is 0.15, which becomes 15.0 after this
                // scaling.
                dTempWidth *= 100.0D;
                strstylewidth = strstylewidth + "tools.appendString(\"width:\"); if(!tools.getParamValueCSF(\"" + columnWidthParam + "\").equals(\"\")) { tools.appendParamCSF(\"" + columnWidthParam + "\");} else { tools.appendString(\"" + (isLastCellInRow ? "auto;" : Double.valueOf(dTempWidth)) + "\"); }";

                if (!isLastCellInRow)
                {
                  strstylewidth = strstylewidth + "tools.appendString(\"%;\");";
                }
              }
              if ((!bFirstRow) && (bHeaderHidden) && (((!bHorizontal) && (rowNumber == 2)) || (bHorizontal)))
              {
                strstylewidth = strstylewidth + "}";
              }
            }
          }
          else {
            // Dynamic columns take their width from the strColumnWidth argument at run time. px is
            // used unless this is a dynamic report grid in percent mode without a frozen header;
            // in that case the unit is chosen at run time from pyColumnWidthUnit.
            if ((!bDynamicRDGrid) || (!bPercent) || (bFreezeHeader)) {
              strstylewidth = "tools.appendString(\"width:\"+" + methodArgTwo + "+\"px;\");";
            }
            else {
              strstylewidth = "if(tools.getParamValue(\"pyColumnWidthUnit\").equalsIgnoreCase(\"percent\")){";
              strstylewidth = strstylewidth + "tools.appendString(\"width:\"+" + methodArgTwo + "+\"%;\");";
              strstylewidth = strstylewidth + "}else{";
              strstylewidth = strstylewidth + "tools.appendString(\"width:\"+" + methodArgTwo + "+\"px;\");";
              strstylewidth = strstylewidth + "}";
            }
          }
        }
        // Only the first column sets the row height, and only when it is not a drag, fixed or
        // numbering handle column (a fixed column always qualifies).
        if ((bFirstCol) && (((!bDragDrop) && (!bFixedCol) && (!bNumbering)) || (bFixedCol))) {
          boolean bCellAsHeader = false;
          // In a tree grid, data rows whose first cell is marked as a header also get the larger
          // header height, so the handle column lines up with it.
          if ((bTreegrid) && (!bHeader)) {
            ClipboardPage pg_firstCell = cp_pyCells.getPropertyValue(1).getPageValue();
            if (pg_firstCell.getProperty("pyCellHeader").toBoolean())
              bCellAsHeader = true;
          }
          // Headers add 2 to the design height, so 24 becomes 26. Plain cells write their height
          // only when it is positive.
          if ((bHeader) || (bCellAsHeader)) {
            strstyleheight = "tools.appendString(\"height:" + (intHeight + 2) + strUnit + ";\");";
          }
          else if (intHeight > 0) {
            strstyleheight = "tools.appendString(\"height:" + intHeight + strUnit + ";\");";
          }
        }

        // When a row or column is frozen, its first cell is collapsed to zero height or width. The
        // real content is rendered in the other panel.
        if ((bFirstRow) && (bFirstCol))
        {
          if (bFixedRow)
          {
            strstyleheight = "tools.appendString(\"height:0" + strUnit + ";\");";
          }

          if (bFixedCol) {
            strstylewidth = "tools.appendString(\"width:0" + strUnit + ";\");";
          }
        }

        // In column-repeat rows, the first column always gets an explicit height, again 2 larger
        // for headers.
        if ((bHorizontal) && (bFirstCol)) {
          if (bHeader)
            strstyleheight = "tools.appendString(\"height:" + (intHeight + 2) + strUnit + ";\");";
          else {
            strstyleheight = "tools.appendString(\"height:" + intHeight + strUnit + ";\");";
          }
        }
        // Cells with no width and no inline style get a height 2px less than the design height,
        // written as a style attribute for non-IE browsers. For example, a height of 24 gives
        // 22px. This replaces the normal style attribute.
        if ((!bHideCellCont) && (!bFirstCol) && (strstylewidth.equals("")) && (strInlineStyle.equals(""))) {
          bEmptyStyle = true;
          bEmptyStyleString = "if(!pzAuto.getBrowserUtils().isIE()){ tools.appendString(\"style='height:" + (intHeight - 2) + strUnit + ";'\");}";
        }
      }

      // The left head panel writes only a height when the grid is column-repeat or percent-sized.
      // Otherwise it writes both the height and the resizable width.
      if (bHeadLeft)
      {
        if ((bHorizontal) || (bPercent))
        {
          if (bHeader) {
            strstyleheight = "tools.appendString(\"height:" + (intHeight + 2) + strUnit + ";\");";
          }
          else {
            strstyleheight = "tools.appendString(\"height:" + intHeight + strUnit + ";\");";
          }
        }
        else {
          if (bReportResultsPropRef)
            columnWidthParam = strPageListProperty + xssFilteredGridPropIndex + "colWidthCache" + (bHorizontal ? rowNumber : cellNumber);
          else {
            columnWidthParam = strPageListProperty.replace('.', 'P') + xssFilteredGridPropIndex + "colWidthCache" + (bHorizontal ? rowNumber : cellNumber);
          }
          // For example, height 24 and width 120 without a cached width emit height:24 in most
          // browsers, or 26 where isIE is true, followed by width:122 in the cell's unit.
          strstylewidth = "tools.appendString(\"height:\");if(!pzAuto.getBrowserUtils().isIE()){ tools.appendString(\"" + intHeight + "\");}else{ tools.appendString(\"" + (intHeight + 2) + "\");} tools.appendString(\"" + strUnit + ";width:\"); if(!tools.getParamValueCSF(\"" + columnWidthParam + "\").equals(\"\")) { tools.appendParamCSF(\"" + columnWidthParam + "\"); } else { tools.appendString(\"" + (intWidth + 2) + "\"); } tools.appendString(\"" + strUnit + ";\");";
        }
      }
      // The right head panel computes widths the way the right body does. A frozen first column
      // gets a zero width, so it shows only in the left panel.
      if (bHeadRight) {
        if (!bDynamicColumn)
        {
          if ((!bHorizontal) && (!bPercent)) {
            if (bReportResultsPropRef)
              columnWidthParam = strPageListProperty + xssFilteredGridPropIndex + "colWidthCache" + (bHorizontal ? rowNumber : cellNumber);
            else {
              columnWidthParam = strPageListProperty.replace('.', 'P') + xssFilteredGridPropIndex + "colWidthCache" + (bHorizontal ? rowNumber : cellNumber);
            }
            strstylewidth = "tools.appendString(\"width:\"); if(!tools.getParamValueCSF(\"" + columnWidthParam + "\").equals(\"\")) { tools.appendParamCSF(\"" + columnWidthParam + "\"); } else { tools.appendString(\"" + (intWidth + 2) + "\"); } tools.appendString(\"" + strUnit + ";\");";
            if ((bFixedCol) && (bFirstCol)) {
              strstylewidth = "tools.appendString(\"width:0" + strUnit + ";\");";
            }
          }
          if ((!bHorizontal) && (bPercent)) {
            if ((bFixedCol) && (bFirstCol)) {
              strstylewidth = "tools.appendString(\"width:0" + strUnit + ";\");";
            } else {
              double dTempWidth = (intWidth + 2) / tools.getParamAsDouble('T', "totWidth");
              dTempWidth *= 100.0D;
              if (bReportResultsPropRef)
                columnWidthParam = strPageListProperty + xssFilteredGridPropIndex + "colWidthCache" + (bHorizontal ? rowNumber : cellNumber);
              else {
                columnWidthParam = strPageListProperty.replace('.', 'P') + xssFilteredGridPropIndex + "colWidthCache" + (bHorizontal ? rowNumber : cellNumber);
              }
              strstylewidth = "tools.appendString(\"width:\"); if(!tools.getParamValueCSF(\"" + columnWidthParam + "\").equals(\"\")) { tools.appendParamCSF(\"" + columnWidthParam + "\"); } else { tools.appendString(\"" + (isLastCellInRow ? "auto;" : Double.valueOf(dTempWidth)) + "\"); } ";

              if (!isLastCellInRow)
                strstylewidth = strstylewidth + "tools.appendString(\"%;\");";
            }
          }
        }
        else {
          strstylewidth = "tools.appendString(\"width:\"+" + methodArgTwo + "+\"px;\");";
        }

        // The first column's height in the right head sets the header row height, 2 larger for
        // header cells.
        if (bFirstCol) {
          if (bHeader)
          {
            strstyleheight = "tools.appendString(\"height:" + (intHeight + 2) + strUnit + ";\");";
          }
          else {
            strstyleheight = "tools.appendString(\"height:" + intHeight + strUnit + ";\");";
          }
        }
        // The third cell's height is skipped in Safari and IE.
        if (cellNumber == 3) {
          strstyleheight = "if(!(pzAuto.getBrowserUtils().isSafari() || pzAuto.getBrowserUtils().isIE())){ tools.appendString(\"height:" + intHeight + strUnit + ";\"); }";
        }
        // In the right head, only a frozen first column has its content hidden; frozen rows are
        // not hidden in this panel.
        if ((bFixedCol) && (bFirstCol))
          bHideCellCont = true;
        else
          bHideCellCont = false;
        if (isTreeGridHiddenCell) {
          bHideCellCont = false;
        }
      }
      // The left body never writes a width. It writes row heights, collapsed to zero for a frozen
      // first row.
      if (bBodyLeft)
      {
        strstylewidth = "";
        if (bHeader)
        {
          strstyleheight = "tools.appendString(\"height:" + (intHeight + 2) + strUnit + ";\");";
        }
        else {
          strstyleheight = "tools.appendString(\"height:" + intHeight + strUnit + ";\");";
        }
        if ((bFixedRow) && (bFirstRow))
        {
          strstyleheight = "tools.appendString(\"height:0" + strUnit + ";\");";
        }

        if ((bFixedRow) && (bFirstRow))
          bHideCellCont = true;
        else
          bHideCellCont = false;
        if (isTreeGridHiddenCell) {
          bHideCellCont = false;
        }
      }

      // This assembles the style from height first, then width, then the inline style fragment.
      strStyleText = strStyleText + strstyleheight + strstylewidth + "tools.appendString(\"" + strInlineStyle + "\"); ";

      // For example, height 24 gives height:24px; for the inner div, while a frozen first row in
      // either body panel gets height:0px.
      if (((bBodyRight) || (bBodyLeft)) && (bFixedRow) && (bFirstRow))
        strDivHeight = "height:0px;";
      else {
        strDivHeight = "height:" + intHeight + "px;";
      }
    }
    String strReadOnlyStyle = pg_thisCell.getString("pyReadOnlyStyle");
    String strReadWriteStyle = pg_thisCell.getString("pyReadWriteStyle");
    ClipboardProperty cp_userData = pg_thisCell.getProperty("pyUserData");
    ClipboardPage pg_userData = cp_userData.getPageValue();
    boolean isReadOnly = pg_thisCell.getProperty("pyReadOnly").toBoolean();
    boolean isEditable = false;
    String strEditOptions = "";
    // The editable mode is used only when pyEditOptions exists and equals editable in any letter
    // case. It selects the editable reference mode further down.
    if (pg_thisCell.getIfPresent("pyEditOptions") != null) {
      strEditOptions = pg_thisCell.getString("pyEditOptions");
      isEditable = strEditOptions.equalsIgnoreCase("editable");
    }
    // The client-side flag for the main visibility rule is read through the user-data property,
    // while the read-only and visible-when-active flags are read from its page.
    boolean bIsClientWhen = cp_userData.getProperty("pyIsClientWhen").toBoolean();
    boolean addClientWhen = false;
    boolean bIsClientROWhen_Cell = pg_userData.getProperty("pyIsClientROWhen").toBoolean();
    boolean bIsVisibleWhenActive = false;
    // Visible-when-active cells get the visibleWhenActive class and, in grids, a vwaDiv wrapper
    // around their content.
    if (pg_userData.getProperty("pyIsVisibleWhenActive") != null) {
      bIsVisibleWhenActive = pg_userData.getProperty("pyIsVisibleWhenActive").toBoolean();
    }

    String visibleWhenActiveCssStr = bIsVisibleWhenActive ? VISIBLE_WHEN_ACTIVE : "";

    String strReadOnlyWhen = "";
    // Double quotes become single quotes so the condition can sit inside generated Java strings.
    // For example, .A=="x" becomes .A=='x'.
    strReadOnlyWhen = pg_userData.getString("pyReadOnlyCondition");
    if (!strReadOnlyWhen.equals("")) {
      strReadOnlyWhen = strReadOnlyWhen.replace('"', '\'');
    }
    // rowElement collects the generated Java for a text, label or field cell. It becomes the cell
    // content string further down.
    StringBuffer rowElement = new StringBuffer();
    String strWhenCondition = "";
    String strVisible = pg_userData.getString("pyVisible");
    String strCondition = pg_userData.getString("pyCondition");
    String strRefreshWhen = pg_userData.getString("pyRefreshWhen");

    // Simple visibility rules become when-expressions on the cell value. Only OTHER with a
    // client-side flag is rendered as a client-when div.
    if (strVisible.equals("NOTBLANK")) {
      // For example, with value .Name, NOTBLANK gives the condition .Name!='' and NOTZERO gives
      // .Name!='0'.
      strWhenCondition = strValue + "!=''";
    } else if (strVisible.equals("NOTZERO")) {
      strWhenCondition = strValue + "!='0'";
    } else if ((strVisible.equals("OTHER")) && (!strCondition.equals(""))) {
      strWhenCondition = strCondition.replace('"', '\'');

      if (bIsClientWhen)
        addClientWhen = true;
    }
    if ((isReadOnly) && (!strReadOnlyWhen.equals("")) && (bIsClientROWhen_Cell)) {
    }
    // In column-repeat mode, the second cell opens a runtime loop over the page list, makes each
    // entry the active property and, unless it is a value list, pushes a stack frame. These are
    // closed at the end, after cell 3 or after a spanning cell 2, so the two blocks must stay
    // paired.
    if ((bHorizontal) && (cellNumber == 2)) {
      // The emitted loop walks the page list named by strPageListProperty on the step page, so
      // that name is written verbatim into the generated code.
      assembler.increaseIndent().emitln("Iterator itr = tools.getStepPage().getProperty(\"" + strPageListProperty + "\").iterator();");
      assembler.increaseIndent().emitln("while(itr.hasNext()){");
      assembler.increaseIndent().emitln("ClipboardProperty cp_eachProp = (ClipboardProperty)itr.next();");
      // A value list has no pages, so each entry only becomes the active property. Page lists also
      // push a frame on the entry page, so references inside the cell resolve against it.
      if (bValueList)
        assembler.emitln("tools.putActive(cp_eachProp);");
      else {
        assembler.emitln("ClipboardPage pg_eachProp = cp_eachProp.getPageValue();");
        assembler.emitln("PRStackFrame frame = pega.pushStackFrame(\"ColRepeatRow\", null, pg_eachProp, false, false);");
        assembler.emitln("tools.putActive(cp_eachProp);");
      }
      assembler.emitln("tools.putParamValue(\"expandRL\",\"true\");");
      // The display-when block opened here is closed at the end, together with the rest of the
      // loop. The same non-empty test guards both places, so they stay paired.
      if (!strDisplayWhen.equals(""))
        assembler.emitln("if(pzAuto.evaluateWhen(\"" + StringUtils.escapeIntoJavaString(strDisplayWhen) + "\",null, true)) {");
    }
    if ((bHorizontal) && (cellNumber == 2)) {
      // Page groups are keyed by subscript, so the saved index is pxSubscript. Page lists use the
      // one-based list position instead.
      if (bPageGroup) {
        assembler.emitln("tools.putSaveValue(\"index\", String.valueOf(tools.getActive().getPropertyValue(\"pxSubscript\")));");
        assembler.emitln("tools.putParamValue(\"index\",String.valueOf(tools.getActive().getPropertyValue(\"pxSubscript\")));");
        // These snippets are kept for the PG_SUBSCRIPT and PL_INDEX attributes written later. For
        // any other cell they stay empty or null, and those attributes are written without a
        // value.
        strSubscriptCode = "tools.appendString(tools.getActive().getProperty(\".pxSubscript\").getStringValue());";
      }
      else {
        assembler.emitln("tools.putSaveValue(\"index\", String.valueOf(tools.getActive().indexOf()));");
        assembler.emitln("tools.putParamValue(\"index\",String.valueOf(tools.getActive().indexOf()));");
        strIndexCode = "tools.appendString(String.valueOf(tools.getActive().indexOf()));";
        // Alternating row classes are assigned by list index parity, so index 2 gets evenRow and
        // index 3 gets oddRow. The header row (rowNumber 1) is skipped.
        if (rowNumber != 1)
        {
          assembler.emitln(" if(tools.getActive().indexOf()%2==0) {");
          assembler.emitln("tools.putSaveValue(\"rowClass\",\"" + EVEN_ROW + "\");");
          assembler.emitln(" } ");
          assembler.emitln("else{");
          assembler.emitln("tools.putSaveValue(\"rowClass\",\"" + ODD_ROW + "\");");
          assembler.emitln(" } ");
        }
        // From here on, the row class is read from the saved value that the loop code sets for
        // each entry.
        strRowClass = "tools.getSaveValue(\"rowClass\")";
      }
    }
    // The tour id text is written into the opening tag of every cell shape below.
    String tourUIMeta = site$3(pg_thisCell);
    String strUIMeta = "";
    // Inspector metadata is added only in JSP output, and only when the cell content is not
    // hidden.
    if ((aUseJSPSyntax) && (!bHideCellCont)) {
      String metaSubType = null;
      String metaClipboard = null;
      // The subtype names the control for the inspector. Fields use their format, labels,
      // paragraphs and images get fixed names, and any other type uses its type text.
      if (strType.equals("FIELD")) {
        metaSubType = strFormat;
      }
      else if (strType.equals("LABEL")) {
        metaSubType = "Label";
      }
      else if (strType.equals("PARAGRAPH")) {
        metaSubType = "Paragraph";
      }
      else if (strType.equals("IMAGE")) {
        metaSubType = "Image";
      }
      else {
        metaSubType = strType;
      }
      // Labels and empty types carry no property. Dynamic columns pass the run-time property-name
      // argument instead of a literal.
      if ((!strType.equals("")) && (!strType.equals("LABEL"))) {
        if (bDynamicColumn)
          metaClipboard = methodArgOne;
        else {
          metaClipboard = strValue;
        }
      }
      // A blank subtype means the field has no format. The control name is then found through
      // pzCheckAutoGenControl, which reports it in the controlName parameter.
      if (StringUtils.isBlank(metaSubType)) {
        String tempControlName = tools.getParamValue("controlName");
        String tempIsAutoGenControl = tools.getParamValue("isAutoGenControl");
        // The control-name parameters are saved before the nested control lookup and restored
        // after it, because that lookup overwrites them while the metadata subtype is being
        // resolved.
        String tempRenderControlMode = tools.getParamValue("renderControlMode");
        site$4(pg_thisCell.getParentProperty());
        metaSubType = tools.getParamValue("controlName");
        tools.putParamValue("controlName", tempControlName);
        tools.putParamValue("isAutoGenControl", tempIsAutoGenControl);
        tools.putParamValue("renderControlMode", tempRenderControlMode);
      }
      // Without a property, the inspector call gets two nulls and the cell's page reference. With
      // one, either a quoted literal or the argument name is passed.
      if ((metaClipboard == null) || (metaClipboard.isEmpty())) {
        strUIMeta = " tools.appendString(' ' + pzCell.getInspectorData(\"" + metaSubType + "\",";

        strUIMeta = strUIMeta + "null, null, \"" + pg_thisCell.getReference() + "\"";
      }
      else
      {
        if (!bDynamicColumn) {
          strUIMeta = " tools.appendString(' ' + pzCell.getInspectorDataDynamic(\"" + metaSubType + "\",";
          // Each double quote in the property text is escaped with a backslash, so the text stays
          // a single Java string literal.
          strUIMeta = strUIMeta + "\"" + metaClipboard.replaceAll("\\\"", "\\\\\"") + "\", \"" + pg_thisCell.getReference() + "\"";
        }
        else
        {
          strUIMeta = " tools.appendString(' ' + pzCell.getInspectorDataDynamic(\"" + metaSubType + "\",";
          strUIMeta = strUIMeta + metaClipboard + ", \"" + pg_thisCell.getReference() + "\"";
        }
      }

      strUIMeta = strUIMeta + ")); ";
    }
    // Headers use th and data cells use td, but the left body panel of a grid renders as li.
    String cellPrefix = bHeader ? "th" : "td";
    cellPrefix = bBodyLeft ? "li" : cellPrefix;
    String colImportanceAttr = "";
    // Column importance attributes are written only for the right-hand panels of a responsive
    // grid.
    if (((bHeadRight) || (bBodyRight)) && ("true".equals(tools.getParamValue("isResponsiveGrid")))) {
      if (!bDynamicColumn)
      {
        // The column defaults and the header cell are both read at this cell's index, so both
        // lists must have an entry at that position.
        ClipboardPage columnDefault = cp_thisCell.getParentPage().getParentPage().getProperty("pyColumnDefaults").getPageValue(cp_thisCell.indexOf());
        ClipboardPage headerCellpage = cp_thisCell.getParentPage().getParentPage().getProperty("pyRows").getPageValue(1);
        headerCellpage = headerCellpage.getProperty("pyCells").getPageValue(cp_thisCell.indexOf());
        // value is a JSP scriptlet that resolves the header caption at run time. A parameter
        // reference reads the parameter, a property reference reads the property, and any other
        // text is localised as a literal. The result is filtered before output.
        String value = "<% String columnHeaderValue = \"" + headerCellpage.getString("pyValue") + "\";";
        value = value + " if(!columnHeaderValue.contains(\" \") && pega_procom_harness.IsParam(columnHeaderValue) && tools.getParamValueCSF(columnHeaderValue.substring(columnHeaderValue.indexOf(\".\")+1)) != null) { columnHeaderValue = tools.getLocalizedTextForString(\"pyCaption\", tools.getParamValueCSF(columnHeaderValue.substring(columnHeaderValue.indexOf(\".\")+1))); } ";
        value = value + " else if(!columnHeaderValue.contains(\" \") && columnHeaderValue.matches(\".*[.][a-zA-Z]+.*\") && !columnHeaderValue.endsWith(\".\") && tools.getIfPresent(columnHeaderValue) != null) { columnHeaderValue = tools.getLocalizedTextForString(\"pyCaption\", tools.getIfPresent(columnHeaderValue).getStringValue()); } ";
        value = value + " else { columnHeaderValue = tools.getLocalizedTextForString(\"pyCaption\", columnHeaderValue, StreamBuilder.FMT_NORMAL); } ";
        value = value + " tools.appendString(StringUtils.crossScriptingFilter(columnHeaderValue)); %>";
        ClipboardPage pg_pyGridColumnProps = columnDefault.getPage("pyGridColumnProps");
        // Categorised columns get no importance attribute while column categorising is on.
        if ((!"true".equals(tools.getParamValue("bCategorizeCols"))) || (!pg_pyGridColumnProps.getBoolean("pyColumnCategorize"))) {
          String colImportance = columnDefault.getProperty("pyGridColumnProps").getStringValue("pyColumnImportance");
          colImportanceAttr = " data-importance='" + colImportance + "'";
          // Only secondary columns carry the header text as data-attribute-name.
          if ("secondary".equals(colImportance)) {
            colImportanceAttr = colImportanceAttr + " data-attribute-name='" + value + "' ";
          }
        }
      }
      else {
        // Dynamic columns are always written as secondary, with the caption taken from the
        // DataAtrributeName parameter at run time.
        String value = "<% tools.appendString(tools.getLocalizedTextForString(\".pyCaption\", tools.getParamValue(\"DataAtrributeName\"), StreamBuilder.FMT_NORMAL)); %>";
        colImportanceAttr = " data-importance='secondary' data-attribute-name='" + value + "' ";
      }
    }
    String strTDStyle = "";

    // Only th cells are focusable and get the columnheader role.
    String tabIndexStr = "th".equals(cellPrefix) ? " tabIndex=\"0\" " : "";
    String columnHeaderTitleStr = "";
    String columnHeaderRoleStr = "th".equals(cellPrefix) ? " role=\"columnheader\" " : "";

    // The tooltip is read from row 1 at this cell's index, so row 1 must have a cell at the same
    // position.
    ClipboardPage headerCellpage = cp_thisCell.getParentPage().getParentPage().getProperty("pyRows").getPageValue(1);
    headerCellpage = headerCellpage.getProperty("pyCells").getPageValue(cp_thisCell.indexOf());
    String pyHeaderTitle = StringUtils.crossScriptingFilter(headerCellpage.getStringIfPresent("pyHeaderTitle"));

    // The header tooltip comes from the row 1 cell of the same column. Without one, sortable
    // columns fall back to "Click to sort by".
    if ((pyHeaderTitle != null) && (!pyHeaderTitle.equals(""))) {
      // Tooltips are written only on th and li cells. Localised ones are resolved at run time, and
      // plain ones are written as literal text.
      if (bLocalize) {
        columnHeaderTitleStr = ("th".equals(cellPrefix)) || ("li".equals(cellPrefix)) ? " tools.appendString(tools.getLocalizedTextForString(\"pyToolTip\", \"" + pyHeaderTitle + "\", StreamBuilder.FMT_NORMAL)); " : "";
      }
      else {
        columnHeaderTitleStr = ("th".equals(cellPrefix)) || ("li".equals(cellPrefix)) ? " tools.appendString(\"" + pyHeaderTitle + "\"); " : "";
      }
    }
    else if (bColumnSorting) {
      columnHeaderTitleStr = ("th".equals(cellPrefix)) || ("li".equals(cellPrefix)) ? " tools.appendString(tools.getLocalizedTextForString(\"pyCaption\", \"Click to sort by\" ,StreamBuilder.FMT_NORMAL)); " : "";
    }

    String alignDataStr = "";
    // data-alignWithData is written only on header cells whose horizontal alignment flag is set.
    if (bAlignment) {
      alignDataStr = "th".equals(cellPrefix) ? " data-alignWithData=\"true\" " : "";
    }
    if (aUseJSPSyntax)
    {
      boolean bUseCustomStyleParam = true;
      String strDefaultStyle = "";
      String strROClassName = "";
      String strRWClassName = "";
      // A custom style call is built when the cell is read-only or has either explicit style. The
      // runtime then picks the read-only or read-write class by evaluating the read-only-when
      // condition.
      if ((isReadOnly) || (!strReadWriteStyle.equals("")) || (!strReadOnlyStyle.equals("")))
      {
        // The read-only class is the explicit read-only style if one is set. Otherwise it is the
        // read-only value class for fields and the read-only label class for any other type.
        if (!strReadOnlyStyle.equals("")) {
          strROClassName = strReadOnlyStyle;
        }
        else {
          if (strType.equals("FIELD"))
            strROClassName = VALUE_READ;
          else {
            strROClassName = LABEL_READ;
          }
        }
        if (!strReadWriteStyle.equals("")) {
          strRWClassName = "\"" + strReadWriteStyle + "\"";
        }
        else {
          boolean repeatHdr = (!bFromGrid) && (rowNumber == 1);
          boolean colRptFirstCell = (bHorizontal) && (rowNumber != 1) && (cellNumber == 1);
          // Read-only data cells with no read-write style get an empty class. The header row and
          // the first cell of a column-repeat row use the section default style instead.
          if ((!repeatHdr) && (!colRptFirstCell) && (isReadOnly)) {
            strRWClassName = "\"\"";
          }
          else if (strType.equals("FIELD")) {
            strRWClassName = "pzSection.getValueStyle()";
          }
          else {
            strRWClassName = "pzSection.getLabelStyle()";
          }
        }
        // For example, a read-only data field with no condition and no explicit styles gives
        // getCustomStyle(true,"",<read-only value class>,"") in the generated code, where the last
        // argument is the empty read-write class.
        strTDStyle = "tools.appendString(pzSection.getCustomStyle(" + isReadOnly + "," + "\"" + StringUtils.escapeIntoJavaString(strReadOnlyWhen) + "\"," + "\"" + strROClassName + "\"," + strRWClassName + "));";
      }
      else
      {
        // Without any style settings, only header rows and the first cell of a column-repeat row
        // get a class, taken from the section's default label or value style. Other cells get
        // none.
        bUseCustomStyleParam = false;
        if (strType.equals("FIELD")) {
          strDefaultStyle = "pzSection.getValueStyle()";
        }
        else {
          strDefaultStyle = "pzSection.getLabelStyle()";
        }

        // A static header row in a non-grid layout always uses the read-only class.
        if ((!bFromGrid) && (!bHorizontal) && (rowNumber == 1))
        {
          bUseCustomStyleParam = true;
          if (strType.equals("FIELD"))
            strROClassName = VALUE_READ;
          else {
            strROClassName = LABEL_READ;
          }
        }
        if (bUseCustomStyleParam) {
          strTDStyle = "tools.appendString(\"" + strROClassName + "\");";
        }
        else {
          boolean repeatHdr = (!bFromGrid) && (rowNumber == 1);
          boolean colRptFirstCell = (bHorizontal) && (rowNumber != 1) && (cellNumber == 1);
          if ((repeatHdr) || (colRptFirstCell)) {
            strTDStyle = "tools.appendString(" + strDefaultStyle + ");";
          }
        }
      }
    }
    // In a tree grid, header cells and the first two columns are resizable. Otherwise only the
    // first column or the header row is, unless a drag, auto, percent or numbering layout applies.
    boolean bResizableCell = false;
    if (bTreegrid) {
      if ((rowNumber == 1) || (cellNumber == 1) || (cellNumber == 2))
        bResizableCell = true;
    }
    else if (((bDragDrop) || (bPXAuto) || (bPercent) || (cellNumber != 1)) && (rowNumber != 1))
    {
      // For example, outside tree grids, row 1 is always resizable. Row 2 is resizable only for
      // cell 1, and only in a grid without drag, auto or percent sizing.
      bResizableCell = false;
    } else {
      bResizableCell = true;
    }

    // Only certain cells keep the alternating row class. In a vertical grid these are the cells of
    // row 2. In a column-repeat grid they are cell 2 of the data rows and cells 2 and 3 of row 1.
    // All other cells get none.
    if (((!bHorizontal) && (rowNumber != 2)) || ((bHorizontal) && (((rowNumber != 1) && (cellNumber != 2)) || ((rowNumber == 1) && (cellNumber != 2) && (cellNumber != 3)))))
    {
      strRowClass = "";
    }
    // In grid mode, a hidden cell gets only the hiddenCell class and no row class. The other
    // classes are added for visible cells only.
    if (bFromGrid)
    {
      if (bHideCellCont)
      {
        strTDStyle = "tools.appendString(\"" + CELL_HIDDEN + "\");";
        strRowClass = "";
      } else {
        // cellCont is added for left-body li cells, header cells and column-repeat cells. Other
        // grid data cells go without it.
        if ((cellPrefix.equals("li")) || (!bFromGrid) || (bHeader) || (bHorizontal)) {
          strTDStyle = strTDStyle + "tools.appendString(\" " + CELL_CONT + "\");";
        }
        if ((!bHorizontal) && (!cellPrefix.equals("li"))) {
          if (isTreeGridHiddenCell)
          {
            // The hidden tree-grid column is hidden with a class, except in accessible mode, where
            // it is shown as a normal grid cell.
            strTDStyle = strTDStyle + "if(!pzAuto.isAccessible()){tools.appendString(\" " + CELL_HIDDEN + "\");}else{tools.appendString(\" gridCell\");};";
          }
          else
          {
            strTDStyle = strTDStyle + "tools.appendString(\" gridCell\");";
          }
        }

        // Wrapping adds wrapText, and wordBreak is added only on top of wrapping.
        String strWrap = pg_thisCell.getString("pyWrap");
        if (strWrap.equals("true"))
        {
          strTDStyle = strTDStyle + "tools.appendString(\"  wrapText\");";

          String strBreakLongWord = pg_thisCell.getString("pyBreakLongWord");
          if (strBreakLongWord.equals("true"))
          {
            strTDStyle = strTDStyle + "tools.appendString(\" wordBreak\");";
          }
        }
        if (bHeader)
        {
          strTDStyle = strTDStyle + "tools.appendString(\" highlight-ele \");";
        }
        // Header cells of a vertical grid get the column-resize class, and the first cell of each
        // column-repeat row gets the row-resize class. When a resize is off, the class is empty
        // and only a space is added.
        if ((!bHorizontal) && (rowNumber == 1))
        {
          strTDStyle = strTDStyle + "tools.appendString(\" " + COL_RESIZE + "\");";
        }
        if ((bHorizontal) && (cellNumber == 1))
        {
          strTDStyle = strTDStyle + "tools.appendString(\" " + ROW_RESIZE + "\");";
        }
        // The pointer style is wrapped in the security check, so secured columns do not look
        // clickable.
        if ((bColumnSorting) && (bHeader))
        {
          strTDStyle = strTDStyle + propertySecurityStart;
          strTDStyle = strTDStyle + "tools.appendString(\" pointerStyle \");";
          strTDStyle = strTDStyle + propertySecurityEnd;
        }
        // Tree-grid row handles get an indent offset on the left, or on the right for
        // right-to-left pages, built as generated code appended to the style text.
        if ((bTreegrid) && (cellNumber == 1)) {
          strTDStyle = strTDStyle + "tools.appendString(\" " + ROW_RESIZE + "\");";
          if (rowNumber == 1)
            strTDStyle = strTDStyle + "tools.appendString(\" rowHandleHead \");";
          else {
            strTDStyle = strTDStyle + "tools.appendString(\" rowHandle \");";
          }
          // Tree-grid row handles are indented by 18px per nesting level. For example, level 3
          // gives 54px. The level is found by counting dots in pyPropRef relative to the page-list
          // or level parameter, and any failure falls back to 0.
          strStyleText = strStyleText + "if(!pzAuto.isOrientationRTL())    {tools.appendString(\";left:\");}else{tools.appendString(\";right:\");} int level = 0; try {";
          // Without pzLIPadding the level is never computed, so the generated code keeps level 0
          // and the offset is 0px.
          if (tools.getParamValue("pzLIPadding").equals("true"))
          {
            // For example, pyPropRef .Items(1).Children(2) splits into 3 parts and page list
            // .Items into 2, so level is 1 and the offset is 18px. pzLevelParam, when set,
            // replaces the page-list count.
            strStyleText = strStyleText + "String pyPropRef = tools.getParamValueCSF(\"pyPropRef\"); if(\"\".equals(pyPropRef))level=0; else if(!\"\".equals(tools.getParamValueCSF(\"pzLevelParam\"))) level = pyPropRef.split(\"\\\\.\").length-Integer.parseInt(tools.getParamValueCSF(\"pzLevelParam\")); else level = pyPropRef.split(\"\\\\.\").length-" + strPageListProperty.split("\\.").length + "; ";

            if (strPageListProperty.startsWith(".")) {
              // With a dotted BaseReference, the level is reduced by its number of dots. For
              // example, BaseReference Page.Items reduces it by 1.
              strStyleText = strStyleText + "if((\"\").equals(tools.getParamValueCSF(\"pzLevelParam\")) && !\"\".equals(tools.getParamValueCSF(\"BaseReference\")) && tools.getParamValueCSF(\"BaseReference\").indexOf(\".\")>=0) {level = level - (tools.getParamValueCSF(\"BaseReference\").split(\"\\\\.\").length-1);}";
            }

          }

          strStyleText = strStyleText + "int indentationLevel = level;";
          // When the root is always expanded, the level is shifted down by one so root children
          // start at the left edge. Level 0 itself is pulled left by 2px and its width depends on
          // whether an icon is set.
          if (bAlwaysExpandRoot) {
            strStyleText = strStyleText + "if(level!=0){";
            strStyleText = strStyleText + "indentationLevel = level-1;";
            strStyleText = strStyleText + "}";
            strStyleText = strStyleText + "int leftAdjust = 2;";
            strStyleText = strStyleText + "if(level!=0){";
            strStyleText = strStyleText + "tools.appendString( (indentationLevel*18)+\"px\");";
            strStyleText = strStyleText + "}else{";

            strStyleText = strStyleText + "tools.appendString( ((indentationLevel*18)-leftAdjust)+\"px\");}";

            // Both branches must close the try that the level code opened, so each ends with the
            // same catch, which writes 0.
            strStyleText = strStyleText + "}catch(Exception e){tools.appendString(\"0\");} ;";

            strStyleText = strStyleText + "if(level == 0){";
            // The root's width depends on whether an icon is configured: 0px without an icon, and
            // 16px with one.
            String icon = pyHierarchyProps.getString("pyIcon");
            if (icon.equals(""))
            {
              strStyleText = strStyleText + "tools.appendString(\"; width:0px; \");";
            }
            else {
              strStyleText = strStyleText + "tools.appendString(\"; width:16px; \");";
            }

            strStyleText = strStyleText + "}";
          }
          else {
            strStyleText = strStyleText + "tools.appendString( (indentationLevel*18)+\"px\");}catch(Exception e){tools.appendString(\"0\");} ;";
          }
        }

        // Plain vertical grids without numbering or drag handles make the first column the
        // row-resize handle.
        if ((!bHorizontal) && (!bTreegrid) && (!bNumbering) && (!bDragDrop) && (cellNumber == 1))
        {
          strTDStyle = strTDStyle + "tools.appendString(\" " + ROW_RESIZE + " \");";
        }
        // Row selection on load marks only the first displayed row, checked at run time through
        // rowsDisplayed. With progressive loading it is skipped during pagination, and the left
        // body of a tree grid is excluded.
        if ((rowNumber != 1) && (tools.getParamAsBoolean('T', "selectRowOnLoad")) && (tools.getParamAsBoolean('T', "pyFocusibleGrid")) && ((!bTreegrid) || ((bTreegrid) && (!bBodyLeft))))
        {
          String selectedStr = " gridCellSelected";
          if (tools.getParamValue("pyPageMode").equals("Progressive Load")) {
            strTDStyle = strTDStyle + "  if(!tools.getParamValueCSF(\"gridAction\").equals(\"PAGINATE\") && Integer.parseInt(tools.getSaveValue(\"rowsDisplayed\")) ==1) { tools.appendString(\"" + selectedStr + "\");}";
          }
          else {
            strTDStyle = strTDStyle + " if(Integer.parseInt(tools.getSaveValue(\"rowsDisplayed\")) ==1) { tools.appendString(\"" + selectedStr + "\"); } ";
          }
        }
      }
      // Left body cells get gridColumn, and header cells there also get headerCell.
      if (bBodyLeft) {
        strTDStyle = strTDStyle + "tools.appendString(\" " + GRID_COLUMN + "\");";
        if (bHeader)
          strTDStyle = strTDStyle + "tools.appendString(\" " + HEADER_CELL + "\");";
      }
    }
    // Types other than empty, label, field and paragraph are emitted directly here: sub-sections,
    // images, tree toggles, and any remaining type as a button. The text types are handled in the
    // else branch.
    if ((!strType.equals("")) && (!strType.equals("LABEL")) && (!strType.equals("FIELD")) && (!strType.equals("PARAGRAPH")))
    {
      if (strType.equals("SUB_SECTION")) {
        // The active property is saved before the section is included and restored after the
        // closing tag, since the include can change it.
        assembler.emitln("\n\t\t\t\t\t\t\t\t ClipboardProperty activeValue = tools.getActive();");
        // rowId ties data cells to their header id. For example, cell 3 of a vertical grid gives
        // a3.
        if (bHorizontal)
          rowId = "a" + rowNumber;
        else {
          rowId = "a" + cellNumber;
        }
        // Constant markup goes through emitASconst, while generated Java goes through emit or
        // emitln. This is why the title attribute is opened as text and then filled by the title
        // code.
        assembler.emitASconst("<" + cellPrefix + "  title='");
        assembler.emit(columnHeaderTitleStr);
        assembler.emitASconst("' " + tabIndexStr + columnHeaderRoleStr + " " + postValueAttrib + tourUIMeta);
        assembler.generateJSPFragment(colImportanceAttr);
        assembler.emit(strUIMeta);
        boolean bHeaderContent = false;
        // A headers attribute is added only for cells after the first that are headers or have a
        // value.
        if ((cp_thisCell.indexOf() > 1) && ((pg_thisCell.getBoolean("pyCellHeader")) || (!pg_thisCell.getString("pyValue").equals(""))))
        {
          bHeaderContent = true;
        }
        if ((bBodyLeft) || ((bBodyRight) && (bHeaderContent))) {
          assembler.emitASconst(" headers='" + rowId + "'");
        }
        // Cell 4 of a column-repeat row gets no list index attribute.
        if ((bHorizontal) && (cellNumber != 4)) {
          if (bPageGroup) {
            assembler.emitASconst(" PG_SUBSCRIPT = '" + strSubscriptCode + "' >");
          }
          else {
            assembler.emitASconst(" PL_INDEX = '");
            if (strIndexCode != null)
              assembler.emitln(strIndexCode);
            assembler.emitASconst("'");
          }
        }
        // Vertical grid cells get no row class; other cells write the saved row class first.
        if ((bFromGrid) && (!bHorizontal)) {
          assembler.emitASconst(" class='");
          assembler.emit(strTDStyle);
          assembler.emitASconst(" " + visibleWhenActiveCssStr + "' NAME='BASE_REF' BASE_REF='");
        }
        else {
          assembler.emitASconst(" class='");
          if (!"".equals(strRowClass))
            assembler.emitln("tools.appendString(" + strRowClass + ");");
          assembler.emitASconst(" ");
          assembler.emit(strTDStyle);
          assembler.emitASconst(" " + visibleWhenActiveCssStr + "' NAME='BASE_REF' BASE_REF='");
        }
        // BASE_REF gets the step page reference only on the data row, which is row 2 in a vertical
        // layout and cells 2 and 3 in a column-repeat row. Elsewhere it is empty.
        if (((!bHorizontal) && (rowNumber == 2)) || ((bHorizontal) && ((cellNumber == 2) || (cellNumber == 3)))) {
          if (bPageGroup)
            assembler.emitAS("tools.getStepPage().getReference()");
          else
            assembler.emitAS("tools.getStepPage().getReference()");
        }
        assembler.emitASconst("' ");
        // The empty-style form replaces the style attribute entirely, emitting a height-only style
        // for browsers where isIE is false.
        if (bEmptyStyle) {
          assembler.emit(bEmptyStyleString);
        }
        else {
          assembler.emitASconst("style='");
          assembler.emit(strStyleText);
          assembler.emitASconst("'");
        }
        assembler.emitASconst(tdProp);
        assembler.emitASconst(strColSpan);
        assembler.emitASconst(">");
        // This parameter carries the saved list index to the included section, and it is cleared
        // again after the cell closes.
        if (bHorizontal) {
          assembler.emitln("tools.putParamValue(\"pega_RLindex\",tools.getSaveValue(\"index\"));");
        }
        // Grid cells wrap their content in browser-specific divs. The closing markup after the
        // content checks the same conditions in the same order, so the two stay balanced.
        if (bFromGrid) {
          if (cellPrefix.equals("li")) {
            assembler.emitln("if(!pzAuto.getBrowserUtils().isIE()){");
            assembler.emitASconst("<DIV class='oflowDiv' style='" + strDivHeight + "'>");
            assembler.emitln("}else{");
            assembler.emitASconst("<span class='wspan'></span><div class='cellIn'>");
            assembler.emitln("}");
          }
          else if ((bPXFixed) || (bTreegrid)) {
            if (bResizableCell) {
              assembler.emitln("if(!pzAuto.getBrowserUtils().isIE()){");
              assembler.emitASconst("<DIV class='oflowDiv'");
              assembler.emitln("if(pzAuto.getBrowserUtils().isSafari() || pzAuto.getBrowserUtils().isChrome()){");
              assembler.emitASconst("style='" + strDivHeight + "'");
              assembler.emitln("}");
              assembler.emitASconst(">");
              assembler.emitln("}");
              assembler.emitASconst("<div class='divCont'><span class='wspan'></span><div class='cellIn'>");
            }
            else {
              assembler.emitln("if(!pzAuto.getBrowserUtils().isIE()){");
              assembler.emitASconst("<DIV class='oflowDivM'>");
              assembler.emitln("}");
            }
          }
        }
        // A hidden grid cell renders no content but still emits its wrapper divs and closing tag,
        // so the table stays aligned.
        if ((bFromGrid) && (bHideCellCont)) {
          aDocument.append("");
        }
        else {
          // Visible-when-active grid cells wrap the content in vwaDiv, which is closed after the
          // content under the same condition.
          if ((bFromGrid) && (bIsVisibleWhenActive)) {
            assembler.emitASconst("<div class='vwaDiv'>");
          }
          // The first data cell of each grid row writes the row status messages before its
          // content.
          if ((bFromGrid) && (cellNumber == 1) && (!bHeader)) {
            assembler.emitln("if(tools.getIfPresent(\"pyRowStatus\") != null){ tools.appendProperty(tools.getProperty(\".pyRowStatus\"),\"Messages\",false); }");
          }
          // Client-side when conditions and refresh-when settings are generated through
          // GenerateClientWhenDiv. bCalledFromGrid is set only for the duration of that call.
          if (((addClientWhen) && (aUseJSPSyntax)) || (!strRefreshWhen.equals(""))) {
            if (bFromGrid)
              tools.putParamValue("bCalledFromGrid", "true");
            if (pg_userData != null) {
              StringBuffer clientWhenDivBuf = new StringBuffer();
              site$5(clientWhenDivBuf, strWhenCondition, "", false, false, strRefreshWhen, pg_userData, pyGenJava);
              // The helper writes JSP text. Removing the <% and %> markers leaves Java that can be
              // emitted straight into the method.
              assembler.emitln(clientWhenDivBuf.toString().replaceAll("<%", "").replaceAll("%>", ""));
            }
            else {
              StringBuffer clientWhenDivBuf = new StringBuffer();
              site$6(clientWhenDivBuf, strWhenCondition, "", false, false, strRefreshWhen, pg_thisCell, pyGenJava);
              assembler.emitln(clientWhenDivBuf.toString().replaceAll("<%", "").replaceAll("%>", ""));
            }
            if (bFromGrid)
              tools.putParamValue("bCalledFromGrid", "false");
          }
          else if (!strWhenCondition.equals("")) {
            if (aUseJSPSyntax) {
              assembler.emit("\n\t\t\t\t\t\t\t\tif(pzAuto.handleEvaluateWhen(" + assembler.getStreamWhenExpressionCode(null, strWhenCondition) + ",\"" + StringUtils.escapeIntoJavaString(strWhenCondition) + "\", \"cell\", \"visible\" )) {");
            }
            else {
              aDocument.append("\n\t\t\t\t\t\t\t\t{WHEN " + strWhenCondition + "}");
            }
          }
          ClipboardProperty cp_AdvParams = pg_thisCell.getProperty("pzSectionParamPage");
          // The advanced-parameter output is appended straight to aDocument rather than to the
          // assembler.
          site$7(aDocument, cp_AdvParams, strValue, pyGenJava);
          ClipboardProperty cp_htmlParams = pg_thisCell.getProperty("pyHTMLParams");
          paramString = StringBufferFactory.acquire(1024);
          boolean bPassCurrentParamPage = pg_thisCell.getProperty("pyPassCurrentParameterPage").toBoolean();
          String bPreserveParamState = pg_thisCell.getString("pyPreserveParamState");
          // preserveParamState is set only for the duration of the parameter-string build and then
          // cleared so it does not leak to other cells.
          tools.putParamValue("preserveParamState", bPreserveParamState);
          // The parameter string holds generated statements that set the section's parameters. It
          // is emitted before each include call below.
          site$8(paramString, cp_htmlParams, bPassCurrentParamPage);
          tools.putParamValue("preserveParamState", "");
          // RenderSingle, index and rowClass are saved at run time before the nested section is
          // included and restored afterwards, because the section can overwrite them.
          assembler.emitln("{");
          // The RenderSingle parameter is cleared during the include and restored afterwards from
          // the saved value.
          assembler.emitln("String tempRenderSingle = tools.getParamValueCSF(\"RenderSingle\");");
          assembler.emitln("String tempIndex= tools.getSaveValue(\"index\");");
          assembler.emitln("String tempRowClass =  tools.getSaveValue(\"rowClass\");");
          assembler.emitln("tools.putParamValue(\"RenderSingle\",\"\");");
          if (aUseJSPSyntax) {
            ClipboardProperty cp_pySectionSource = pg_thisCell.getProperty("pySectionSource");
            String tempStrValue = strValue;
            // For a property-sourced section, the name is read at run time. For example,
            // .SectionName becomes a concatenation that reads that property from the step page,
            // spliced into the include's name string.
            if ((cp_pySectionSource != null) && ("property".equalsIgnoreCase(cp_pySectionSource.getStringValue()))) {
              tempStrValue = "\" + tools.getStepPage().getProperty(\"" + strValue + "\").getStringValue() + \"";
            }
            // With a read-only-when condition, both the display and the input versions of the
            // section are generated, and the condition chooses between them at run time.
            if ((isReadOnly) && (!strReadOnlyWhen.equals(""))) {
              assembler.emitln("if(pzAuto.handleEvaluateWhen(" + assembler.getStreamWhenExpressionCode(null, strReadOnlyWhen) + ",\"" + StringUtils.escapeIntoJavaString(strReadOnlyWhen) + "\", \"cell\", \"visible\" )) {");
              assembler.emitln(paramString.toString());
              if (!strValue.equals("")) {
                if (isTreeGridHiddenCell)
                  assembler.emitln("if(pzAuto.isAccessible()){");
                // pzGenerateInclude returns text naming something callable; this code supplies the
                // parentheses and the semicolon.
                assembler.emit(site$9(strValue, tempStrValue, "NoInput", "Rule-HTML-Section", false, null, pyGenJava));
                assembler.emitln("();");
                if (isTreeGridHiddenCell)
                  assembler.emitln("}");
              }
              assembler.emitln("}else{ ");
              assembler.emitln(paramString.toString());
              if (!strValue.equals("")) {
                // Only the input branch sets the list-index parameter from the saved index, and it
                // clears it again after the include.
                assembler.emitln("tools.putParamValue(\"pega_RLindex\",tools.getSaveValue(\"index\"));");
                if (isTreeGridHiddenCell)
                  assembler.emitln("if(pzAuto.isAccessible()){");
                assembler.emit(site$10(strValue, tempStrValue, "Input", "Rule-HTML-Section", false, null, pyGenJava));
                assembler.emitln("();");
                if (isTreeGridHiddenCell)
                  assembler.emitln("}");
                assembler.emitln("tools.putParamValue(\"pega_RLindex\",\"\");");
              }
              assembler.emitln("}");
            }
            else if (isReadOnly) {
              assembler.emitln(paramString.toString());
              if (!strValue.equals("")) {
                if (isTreeGridHiddenCell)
                  assembler.emitln("if(pzAuto.isAccessible()){");
                assembler.emit(site$11(strValue, tempStrValue, "NoInput", "Rule-HTML-Section", false, null, pyGenJava));
                assembler.emitln("();");
                if (isTreeGridHiddenCell)
                  assembler.emitln("}");
              }
            }
            else {
              assembler.emitln(paramString.toString());
              if (!strValue.equals("")) {
                assembler.emitln("tools.putParamValue(\"pega_RLindex\",tools.getSaveValue(\"index\"));");
                if (isTreeGridHiddenCell)
                  assembler.emitln("if(pzAuto.isAccessible()){");
                // Declared parameters are set before the include so the included section can read
                // them. Entries with an empty value are skipped.
                ClipboardProperty cp_declareParams = pg_thisCell.getIfPresent("pyDeclareParams");
                if ((cp_declareParams != null) && (cp_declareParams.isList())) {
                  Iterator itr = cp_declareParams.iterator();
                  while (itr.hasNext()) {
                    ClipboardProperty pr_paramPage = (ClipboardProperty)itr.next();
                    ClipboardPage paramPage = pr_paramPage.getPageValue();
                    String paramName = paramPage.getString("pyName");
                    String paramValue = paramPage.getString("pyValue");
                    if (!"".equals(paramValue)) {
                      // Declared parameter values are read three ways. A quoted value is a
                      // literal, a leading dot is a step-page property, and anything else is a
                      // full property reference.
                      if (paramValue.startsWith("\"")) {
                        // For example, "abc" is set as the literal abc, .Name reads the step page
                        // property, and Page.Name reads a full reference.
                        assembler.emitln("tools.putParamValue(\"" + paramName + "\", " + paramValue + ");");
                        continue;
                      }
                      if (paramValue.startsWith(".")) {
                        assembler.emitln("tools.putParamValue(\"" + paramName + "\", tools.getStepPage().getString(\"" + paramValue + "\"));");
                        continue;
                      }
                      assembler.emitln("tools.putParamValue(\"" + paramName + "\", tools.getProperty(\"" + paramValue + "\").getStringValue());");
                    }
                  }
                }
                String usingPage = "";
                // With no page context, pyUsingPage is written as a Java expression read from the
                // step page. Otherwise it is quoted and used as a page name.
                if ("".equals(pg_thisCell.getString("pyPageContext"))) {
                  usingPage = "tools.getStepPage().getString(" + pg_thisCell.getString("pyUsingPage") + ")";
                }
                else {
                  usingPage = "\"" + pg_thisCell.getString("pyUsingPage") + "\"";
                }
                if (!"".equals(pg_thisCell.getString("pyUsingPage"))) {
                  // When a using page is given, a stack frame is pushed before the include and
                  // popped after it. Both are guarded by the same condition so they stay paired.
                  assembler.emitln("PRStackFrame frame = pega.pushStackFrame(\"GridCellUsingPage\", null, tools.findPage(" + usingPage + "), false, false);");
                }
                assembler.emit(site$12(strValue, tempStrValue, "Input", "Rule-HTML-Section", false, null, pyGenJava));
                assembler.emitln("();");
                if (!"".equals(pg_thisCell.getString("pyUsingPage"))) {
                  assembler.emitln("pega.popStackFrame(frame, false);");
                }
                if (isTreeGridHiddenCell)
                  assembler.emitln("}");
                assembler.emitln("tools.putParamValue(\"pega_RLindex\",\"\");");
              }
            }
            assembler.emitln("tools.putParamValue(\"RenderSingle\",tempRenderSingle);");
            assembler.emitln(" tools.putSaveValue(\"index\",tempIndex);");
            assembler.emitln(" tools.putSaveValue(\"rowClass\",tempRowClass);}");
          }
          else {
            // Non-JSP output uses an include directive instead of a generated call.
            aDocument.append("{include Rule-HTML-Section=" + strValue + "}");
          }
          // The closing matches the opening above: a client-when div is closed with markup, and a
          // server-side condition with a brace or, for non-JSP output, a WHEN end directive.
          if ((addClientWhen) && (aUseJSPSyntax)) {
            assembler.emitASconst("</div>");
          }
          else if (((!addClientWhen) || (!aUseJSPSyntax)) && (strRefreshWhen.equals("")) && (!strWhenCondition.equals(""))) {
            if (aUseJSPSyntax)
              assembler.emitln("}");
            else
              aDocument.append("\n\t\t\t\t\t\t\t\t{/WHEN}");
          }
          if ((bFromGrid) && (bIsVisibleWhenActive)) {
            assembler.emitASconst("</div>");
          }
        }
        if (bFromGrid) {
          if (cellPrefix.equals("li")) {
            assembler.emitASconst("</div>");
          }
          else if ((bPXFixed) || (bTreegrid)) {
            if (bResizableCell) {
              assembler.emitln("if(!pzAuto.getBrowserUtils().isIE()){");
              assembler.emitASconst("</div>");
              assembler.emitln("}");
              assembler.emitASconst("</div></div>");
            }
            else {
              assembler.emitln("if(!pzAuto.getBrowserUtils().isIE()){");
              assembler.emitASconst("</div>");
              assembler.emitln("}");
            }
          }
        }
        if (bHorizontal) {
          assembler.emitln("tools.putParamValue(\"pega_RLindex\",\"\");");
        }
        assembler.emitASconst("</" + cellPrefix + ">");
        // This restore closes the save made at the start of this branch, so the active property is
        // the same after the cell as before it.
        assembler.emitln("\n\t\t\t\t\t\t\t\t\t tools.putActive(activeValue);");
      }
      else if (strType.equals("IMAGE")) {
        // Image cells use the same tag, class and style pieces as the other shapes, then write an
        // img tag with the cell value as its source.
        assembler.emitASconst("<");
        assembler.emitASconst(cellPrefix + tourUIMeta);
        assembler.generateJSPFragment(colImportanceAttr);
        assembler.emit(strUIMeta);
        assembler.emitASconst(" " + tabIndexStr + columnHeaderRoleStr + " " + postValueAttrib);
        assembler.emitASconst(tdProp);
        assembler.emitASconst(strColSpan);
        assembler.emitASconst(" class='");
        assembler.emit(strTDStyle);
        assembler.emitASconst("'");
        assembler.emitASconst(visibleWhenActiveCssStr);
        if (bEmptyStyle) {
          assembler.emit(bEmptyStyleString);
          assembler.emitASconst(">");
        }
        else {
          assembler.emitASconst(" style='");
          assembler.emit(strStyleText);
          assembler.emitASconst("' >");
        }
        if (bHorizontal) {
          assembler.emitln("tools.putParamValue(\"pega_RLindex\",tools.getSaveValue(\"index\"));");
        }
        if (bFromGrid) {
          if (cellPrefix.equals("li")) {
            assembler.emitln("if(!pzAuto.getBrowserUtils().isIE()){");
            assembler.emitASconst("<DIV class='oflowDiv' style='" + strDivHeight + "'>");
            assembler.emitln("}else{");
            assembler.emitASconst("<span class='wspan'></span><div class='cellIn'>");
            assembler.emitln("}");
          }
          else if ((bPXFixed) || (bTreegrid)) {
            if (bResizableCell) {
              assembler.emitln("if(!pzAuto.getBrowserUtils().isIE()){");
              assembler.emitASconst("<DIV class='oflowDiv'");
              assembler.emitln("if(pzAuto.getBrowserUtils().isSafari() || pzAuto.getBrowserUtils().isChrome()){");
              assembler.emitASconst("style='" + strDivHeight + "'");
              assembler.emitln("}");
              assembler.emitASconst(">");
              assembler.emitln("}");
              assembler.emitASconst(" <div class='divCont'><span class='wspan'></span><div class='cellIn'>");
            }
            else {
              assembler.emitln("if(!pzAuto.getBrowserUtils().isIE()){");
              assembler.emitASconst("<DIV class='oflowDivM'>");
              assembler.emitln("}");
            }
          }
        }
        if ((!bFromGrid) || (!bHideCellCont)) {
          if ((bFromGrid) && (bIsVisibleWhenActive)) {
            assembler.emitASconst("<div class='vwaDiv'>");
          }
          // The tooltip is kept as a quoted Java string so it can be passed to the localisation
          // call when localisation is on.
          String strToolTip = "\"" + pg_thisCell.getString("pyTooltip") + "\"";
          boolean bIsClientWhen_Cell = pg_userData.getProperty("pyIsClientWhen").toBoolean();
          boolean addClientWhen_Cell = false;
          strCondition = pg_userData.getString("pyCondition");
          strVisible = pg_userData.getString("pyVisible");
          // Images honour only ALWAYS and OTHER; any other visibility setting shows the image
          // without a condition.
          if (strVisible.equals("ALWAYS")) {
            strWhenCondition = "";
          }
          else if (strVisible.equals("OTHER")) {
            if (!strCondition.equals("")) {
              strWhenCondition = strCondition;
              if (bIsClientWhen_Cell)
                addClientWhen_Cell = true;
            }
            else {
              strWhenCondition = "";
            }
          }
          else {
            strWhenCondition = "";
          }
          if ((addClientWhen_Cell) && (aUseJSPSyntax)) {
            if (bFromGrid)
              tools.putParamValue("bCalledFromGrid", "true");
            StringBuffer clientWhenDivBuf = new StringBuffer();
            site$13(clientWhenDivBuf, strWhenCondition, "", false, false, "", null, pyGenJava);
            assembler.emitln(clientWhenDivBuf.toString().replaceAll("<%", "").replaceAll("%>", ""));
            if (bFromGrid)
              tools.putParamValue("bCalledFromGrid", "false");
          }
          else if (!strWhenCondition.equals("")) {
            assembler.emitln("if(pzAuto.handleEvaluateWhen(" + assembler.getStreamWhenExpressionCode(null, strWhenCondition) + ",\"" + StringUtils.escapeIntoJavaString(strWhenCondition) + "\", \"cell\", \"visible\" )) {");
          }
          // The cell value is written as the image source without evaluation.
          assembler.emitASconst("<img src=\"" + strValue + "\"");
          if (bLocalize) {
            strToolTip = "tools.appendString( tools.getLocalizedTextForString(\".pyActionPrompt\", " + strToolTip + ", StreamBuilder.FMT_NORMAL));";
          }
          assembler.emitASconst("title='");
          if (bLocalize)
            assembler.emit(strToolTip);
          else
            assembler.emitASconst(strToolTip);
          assembler.emitASconst("' alt='");
          if (bLocalize)
            assembler.emit(strToolTip);
          else
            assembler.emitASconst(strToolTip);
          assembler.emitASconst("'/>");
          if ((addClientWhen_Cell) && (aUseJSPSyntax)) {
            assembler.emitASconst("</div>");
          }
          else if (!strWhenCondition.equals("")) {
            assembler.emitln("}");
          }
          if ((bFromGrid) && (bIsVisibleWhenActive)) {
            assembler.emitASconst("</div>");
          }
        }
        if (bFromGrid) {
          if (cellPrefix.equals("li")) {
            assembler.emitASconst("</div>");
          }
          else if ((bPXFixed) || (bTreegrid)) {
            if (bResizableCell) {
              assembler.emitln("if(!pzAuto.getBrowserUtils().isIE()){");
              assembler.emitASconst("</div>");
              assembler.emitln("}");
              assembler.emitASconst("</div></div>");
            }
            else {
              assembler.emitln("if(!pzAuto.getBrowserUtils().isIE()){");
              assembler.emitASconst("</div>");
              assembler.emitln("}");
            }
          }
        }
        if (bHorizontal) {
          assembler.emitln("tools.putParamValue(\"pega_RLindex\",\"\");");
        }
        assembler.emitASconst("</" + cellPrefix + ">");
      }
      else if (strType.equals("HIERARCHY")) {
        // Tree toggle cells render the expand and collapse link plus a drag handle in place of a
        // value.
        assembler.emitASconst("<" + cellPrefix + "  title='");
        assembler.emit(columnHeaderTitleStr);
        assembler.emitASconst("' " + tabIndexStr + columnHeaderRoleStr + " " + postValueAttrib);
        assembler.generateJSPFragment(colImportanceAttr);
        assembler.emitASconst(tdProp);
        assembler.emitASconst(strColSpan);
        assembler.emitASconst(" class='");
        assembler.emit(strTDStyle);
        assembler.emitASconst(" " + visibleWhenActiveCssStr + "' ");
        assembler.emitASconst("style='");
        // In a tree grid, a toggle without an icon gets a fixed 16px width.
        if (bTreegrid) {
          ClipboardPage pg_hierarchyProps = pg_thisCell.getProperty("pyHierarchyProps").getPageValue();
          String icon = pg_hierarchyProps.getString("pyIcon");
          if (icon.equals("")) {
            assembler.emitASconst("width:16px;");
          }
        }
        if (!strStyleText.equals("")) {
          assembler.emit(strStyleText);
        }
        assembler.emitASconst("'");
        assembler.emitASconst(" >");
        if (bFromGrid) {
          if (cellPrefix.equals("li")) {
            assembler.emitln("if(!pzAuto.getBrowserUtils().isIE()){");
            assembler.emitASconst("<DIV class='oflowDiv' style='" + strDivHeight + "'>");
            assembler.emitln("}else{");
            assembler.emitASconst("<span class='wspan'></span><div class='cellIn'>");
            assembler.emitln("}");
          }
          else if ((bPXFixed) || (bTreegrid)) {
            if (bResizableCell) {
              assembler.emitln("if(!pzAuto.getBrowserUtils().isIE()){");
              assembler.emitASconst("<DIV class='oflowDiv'");
              assembler.emitln("if(pzAuto.getBrowserUtils().isSafari() || pzAuto.getBrowserUtils().isChrome()){");
              assembler.emitASconst("style='" + strDivHeight + "'");
              assembler.emitln("}");
              assembler.emitASconst(">");
              assembler.emitln("}");
              assembler.emitASconst("<div class='divCont'><span class='wspan'></span><div class='cellIn'>");
            }
            else {
              assembler.emitln("if(!pzAuto.getBrowserUtils().isIE()){");
              assembler.emitASconst("<DIV class='oflowDivM'>");
              assembler.emitln("}");
            }
          }
        }
        if ((!bFromGrid) || (!bHideCellCont)) {
          if ((bFromGrid) && (bIsVisibleWhenActive)) {
            assembler.emitASconst("<div class='vwaDiv'>");
          }
          ClipboardPage pg_hierarchyProps = pg_thisCell.getProperty("pyHierarchyProps").getPageValue();
          String icon = pg_hierarchyProps.getString("pyIcon");
          String bgStyle = "";
          // For example, an empty icon hides the handle. A quoted "img/a.png" becomes a literal
          // background image img/a.png. An unquoted .Icon is read from the property at run time,
          // and only when it is present and non-blank.
          if (icon.equals("")) {
            bgStyle = "tools.appendString(\"display: none\");";
          }
          else if (icon.indexOf("\"") == 0) {
            icon = icon.substring(1);
            if (icon.lastIndexOf("\"") == icon.length() - 1) {
              icon = icon.substring(0, icon.length() - 1);
            }
            if (!icon.equals("")) {
              bgStyle = "tools.appendString(\"background-image: url(" + icon + ")\");";
            }
          }
          else if (!icon.equals("")) {
            bgStyle = "if(tools.getIfPresent(\"" + icon + "\")!= null && !(\"\".equals(tools.getIfPresent(\"" + icon + "\").getStringValue()))){ tools.appendString(\"background-image: url(\");";
            bgStyle = bgStyle + "tools.appendProperty(tools.getProperty(\"" + icon + "\"), null, false);";
            bgStyle = bgStyle + "tools.appendString(\")\"); }";
          }
          // noBGImage is consumed once: it is reset here, and bLastRow is reset when used at run
          // time.
          if ("true".equals(tools.getParamValue("noBGImage"))) {
            bgStyle = " if(\"true\".equals(tools.getParamValueCSF(\"bLastRow\"))) { tools.appendString(\"background-image: none\"); tools.putParamValue(\"bLastRow\",\"false\"); } else { " + bgStyle + " }";
            tools.putParamValue("noBGImage", "false");
          }
          boolean bIsClientWhen_Cell = pg_userData.getProperty("pyIsClientWhen").toBoolean();
          boolean addClientWhen_Cell = false;
          strCondition = pg_userData.getString("pyCondition");
          strVisible = pg_userData.getString("pyVisible");
          // Tree toggles honour OTHER, ExpressionCondition and WhenCondition when a condition is
          // given; every other case shows the toggle.
          if (strVisible.equals("ALWAYS")) {
            strWhenCondition = "";
          }
          else if ((!strVisible.equals("OTHER")) && (!strVisible.equals("ExpressionCondition")) && (!strVisible.equals("WhenCondition"))) {
            strWhenCondition = "";
          }
          else if (!strCondition.equals("")) {
            strWhenCondition = strCondition;
            if (bIsClientWhen_Cell)
              addClientWhen_Cell = true;
          }
          else {
            strWhenCondition = "";
          }
          if (addClientWhen_Cell) {
            if (bFromGrid)
              tools.putParamValue("bCalledFromGrid", "true");
            StringBuffer clientWhenDivBuf = new StringBuffer();
            site$14(clientWhenDivBuf, strWhenCondition, "", false, false, "", null, pyGenJava);
            assembler.emitln(clientWhenDivBuf.toString().replaceAll("<%", "").replaceAll("%>", ""));
            if (bFromGrid)
              tools.putParamValue("bCalledFromGrid", "false");
          }
          else if (!strWhenCondition.equals("")) {
            assembler.emitln("if(pzAuto.handleEvaluateWhen(" + assembler.getStreamWhenExpressionCode(null, strWhenCondition) + ",\"" + StringUtils.escapeIntoJavaString(strWhenCondition) + "\", \"cell\", \"visible\" )) {");
          }
          // The toggle div uses the computed height text, and is hidden for the root when the root
          // is always expanded.
          assembler.emitASconst("<div id='iconExpandCollapse' style='" + strHeightText);
          if (bAlwaysExpandRoot) {
            assembler.emit("if(level == 0){");
            assembler.emitASconst(" display:none;");
            assembler.emit("}");
          }
          String strPageListName = strPageListProperty;
          // Only the last segment of a dotted page list is used to test for children. For example,
          // .Items.Children gives .Children, while .Items stays .Items because its only dot is at
          // position 0.
          if (strPageListProperty.lastIndexOf(".") > 0) {
            strPageListName = strPageListProperty.substring(strPageListProperty.lastIndexOf("."));
          }
          String tempExpanded = "tools.getStepPage().getIfPresent(\"pyExpanded\") != null && tools.getStepPage().getString(\"pyExpanded\").equals(\"true\")";
          String tempCond = "tools.getStepPage().getIfPresent(\"" + strPageListName + "\") != null && tools.getStepPage().getProperty(\"" + strPageListName + "\").size()>0";
          assembler.emitASconst("' ><a href=\"#\" style='" + strHeightText + "' onclick=\"return false;\" ");
          // Without a defer-load activity, the toggle depends on whether the row has children.
          // With deferred loading, children may not be loaded yet, so an unexpanded row always
          // shows the expand icon.
          if (tools.getParamValue("strDeferLoadActivity").equals("")) {
            assembler.emit("if(!(" + tempCond + ")){ ");
            assembler.emitASconst(" tabIndex='-1' ");
            assembler.emit("}");
          }
          else {
            assembler.emit("if(" + tempExpanded + "){ if(!(" + tempCond + ")){");
            assembler.emitASconst(" tabIndex='-1' ");
            assembler.emit("} }");
          }
          assembler.emitASconst(" class=\"");
          // Without deferred loading, a row with children shows collapse when expanded and expand
          // otherwise, and a row without children gets noEC. With deferred loading, an unexpanded
          // row always shows expand, and an expanded row without children gets noEC.
          if (tools.getParamValue("strDeferLoadActivity").equals("")) {
            assembler.emit("if(" + tempCond + "){ if(" + tempExpanded + "){");
            assembler.emitASconst(ICON_COLLAPSE + "\" tabIndex='0' title='");
            assembler.emitln("tools.appendString(tools.getLocalizedTextForString(\".pyCaption\",\"Collapse to hide child rows\",StreamBuilder.FMT_NORMAL));");
            assembler.emitASconst("'");
            assembler.emit("} else{ ");
            assembler.emitASconst(ICON_EXPAND + "\" tabIndex='0' title='");
            assembler.emitln("tools.appendString(tools.getLocalizedTextForString(\".pyCaption\",\"Expand to show child rows\",StreamBuilder.FMT_NORMAL));");
            assembler.emitASconst("'");
            assembler.emit("} } else {");
            assembler.emitASconst(ICON_NOEC + "\"");
            assembler.emit("}");
            assembler.emitASconst(">");
          }
          else {
            assembler.emit("if(" + tempExpanded + "){ if(" + tempCond + "){");
            assembler.emitASconst(ICON_COLLAPSE + "\"  tabIndex='0' title='");
            assembler.emitln("tools.appendString(tools.getLocalizedTextForString(\".pyCaption\",\"Collapse to hide child rows\",StreamBuilder.FMT_NORMAL));");
            assembler.emitASconst("'");
            assembler.emit("} else {");
            assembler.emitASconst(ICON_NOEC + "\"");
            assembler.emit(" } } else {");
            assembler.emitASconst(ICON_EXPAND + "\"  tabIndex='0' title='");
            assembler.emitln("tools.appendString(tools.getLocalizedTextForString(\".pyCaption\",\"Expand to show child rows\",StreamBuilder.FMT_NORMAL));");
            assembler.emitASconst("'");
            assembler.emit("}");
            assembler.emitASconst(">");
          }
          assembler.emitASconst("&nbsp;</a></div>");
          if (addClientWhen_Cell) {
            assembler.emitASconst("</div>");
          }
          else if (!strWhenCondition.equals("")) {
            // When the condition is false, a hidden placeholder link is written instead of the
            // toggle.
            assembler.emit("} else{");
            assembler.emitASconst("<a href=\"#\" title='");
            assembler.emitln("tools.appendString(tools.getLocalizedTextForString(\".pyCaption\",\"This row has no child nodes\",StreamBuilder.FMT_NORMAL));");
            assembler.emitASconst("' onclick=\"return false;\" class='hiddenExpColl'");
            if (bAlwaysExpandRoot) {
              assembler.emit("if(level==0){");
              assembler.emitASconst("style='display:none;'");
              assembler.emit("}");
            }
            assembler.emitASconst("></a>");
            assembler.emitln("}");
          }
          // The drag handle div takes the background style computed above and the same height.
          assembler.emitASconst("<div id='dragHandle' style='");
          assembler.emitln(bgStyle);
          assembler.emitASconst(";  " + strHeightText + "'>&nbsp;</div>");
          if ((bFromGrid) && (bIsVisibleWhenActive)) {
            assembler.emitASconst("</div>");
          }
        }
        if (bFromGrid) {
          if (cellPrefix.equals("li")) {
            assembler.emitASconst("</div>");
          }
          else if ((bPXFixed) || (bTreegrid)) {
            if (bResizableCell) {
              assembler.emit("if(!pzAuto.getBrowserUtils().isIE()){");
              assembler.emitASconst("</div>");
              assembler.emit("}");
              assembler.emitASconst("</div></div>");
            }
            else {
              assembler.emit("if(!pzAuto.getBrowserUtils().isIE()){");
              assembler.emitASconst("</div>");
              assembler.emitln("}");
            }
          }
        }
        assembler.emitASconst("</" + cellPrefix + ">");
      }
      else {
        // Any remaining type is rendered as a button inside the same tag, class and style pieces
        // as the other shapes.
        assembler.emitASconst("<" + cellPrefix + "  title='");
        assembler.emit(columnHeaderTitleStr);
        assembler.emitASconst("' " + tabIndexStr + columnHeaderRoleStr + " " + postValueAttrib + tourUIMeta);
        assembler.generateJSPFragment(colImportanceAttr);
        assembler.emit(strUIMeta);
        if (bFromGrid) {
          assembler.emitASconst(" class='");
          if (!"".equals(strRowClass))
            assembler.emitln("tools.appendString(" + strRowClass + ");");
          assembler.emitASconst(" ");
          assembler.emit(strTDStyle);
          assembler.emitASconst(" " + visibleWhenActiveCssStr + "' ");
        }
        else {
          assembler.emitASconst(" class='");
          if (!"".equals(strRowClass))
            assembler.emitln("tools.appendString(" + strRowClass + ");");
          assembler.emitASconst("' ");
        }
        assembler.emitASconst(" ");
        if (bEmptyStyle) {
          assembler.emit(bEmptyStyleString);
        }
        else {
          assembler.emitASconst("style='");
          assembler.emit(strStyleText);
          assembler.emitASconst("'");
        }
        assembler.emitASconst(tdProp);
        assembler.emitASconst(strColSpan);
        assembler.emitASconst(">");
        if (bHorizontal) {
          assembler.emitln("tools.putParamValue(\"pega_RLindex\",tools.getSaveValue(\"index\"));");
        }
        if (bFromGrid) {
          if (cellPrefix.equals("li")) {
            assembler.emit("if(!pzAuto.getBrowserUtils().isIE()){");
            assembler.emitASconst("<DIV class='oflowDiv' style='" + strDivHeight + "'>");
            assembler.emit("}else{");
            assembler.emitASconst("<span class='wspan'></span><div class='cellIn'>");
            assembler.emit("}");
          }
          else if ((bPXFixed) || (bTreegrid)) {
            if (bResizableCell) {
              assembler.emit("if(!pzAuto.getBrowserUtils().isIE()){");
              assembler.emitASconst("<DIV class='oflowDiv'");
              assembler.emit("if(pzAuto.getBrowserUtils().isSafari() || pzAuto.getBrowserUtils().isChrome()){");
              assembler.emitASconst("style='" + strDivHeight + "'");
              assembler.emit("}");
              assembler.emitASconst(">");
              assembler.emit("}");
              assembler.emitASconst("<div class='divCont'><span class='wspan'></span><div class='cellIn'>");
            }
            else {
              assembler.emit("if(!pzAuto.getBrowserUtils().isIE()){");
              assembler.emitASconst("<DIV class='oflowDivM'>");
              assembler.emitln("}");
            }
          }
        }
        if ((!bFromGrid) || (!bHideCellCont)) {
          if ((bFromGrid) && (bIsVisibleWhenActive)) {
            assembler.emitASconst("<div class='vwaDiv'>");
          }
          ClipboardProperty cp_thisButton = pg_thisCell.getProperty("pyButton");
          cp_thisButton.getPageValue();
          // The button is generated into a new buffer and returned. Its JSP markers are stripped
          // so the text can be emitted as Java.
          StringBuffer generateButtonBuf = site$15(cp_thisButton, strType, aUseJSPSyntax, versionNumber, bLocalize, pyGenJava);
          assembler.emitln(generateButtonBuf.toString().replaceAll("<%", "").replaceAll("%>", ""));
          if ((bFromGrid) && (bIsVisibleWhenActive)) {
            assembler.emitASconst("</div>");
          }
        }
        if (bFromGrid) {
          if (cellPrefix.equals("li")) {
            assembler.emitASconst("</div>");
          }
          else if ((bPXFixed) || (bTreegrid)) {
            if (bResizableCell) {
              assembler.emit("if(!pzAuto.getBrowserUtils().isIE()){");
              assembler.emitASconst("</div>");
              assembler.emit("}");
              assembler.emitASconst("</div></div>");
            }
            else {
              assembler.emit("if(!pzAuto.getBrowserUtils().isIE()){");
              assembler.emitASconst("</div>");
              assembler.emitln("}");
            }
          }
        }
        if (bHorizontal) {
          assembler.emitln("tools.putParamValue(\"pega_RLindex\",\"\");");
        }
        assembler.emitASconst("</" + cellPrefix + ">");
      }
    }
    else
    {
      // Localized text applies only to labels and non-field, non-paragraph types whose value is
      // localizable.
      if ((aUseJSPSyntax) && (bLocalize) && (((site$16(strValue)) && (!strValue.equals(""))) || (bDynamicColumn)) && (!strType.equals("FIELD")) && (!strType.equals("PARAGRAPH")))
      {
        if ((bDesignMode) && (site$17(strValue))) {
          site$18(".pyCaption", strValue, pg_thisCell, tools);
        }
        // For example, a caption Save becomes the code
        // tools.getLocalizedTextForString("pyCaption", "Save", StreamBuilder.FMT_NORMAL). From
        // here on, strValue holds Java expression text.
        strValue = "tools.getLocalizedTextForString(\"pyCaption\", \"" + strValue + "\", StreamBuilder.FMT_NORMAL)";
        // This checks the already-wrapped strValue, not the raw value.
        if (site$19(strValue))
          paramStrValue = "tools.getLocalizedTextForString(\"pyCaption\", \" + " + paramStrValue + " + \", StreamBuilder.FMT_NORMAL)";
        else if (!bDynamicColumn)
        {
          // A value already read from a parameter is localised at run time; any other label text
          // is localised as a literal with FMT_LITERAL.
          if (paramStrValue.indexOf("tools.getParamValue") > -1)
            paramStrValue = "tools.getLocalizedTextForString(\"pyCaption\", " + paramStrValue + ")";
          else
            paramStrValue = "tools.getLocalizedTextForString(\"pyCaption\", \"" + paramStrValue + "\", StreamBuilder.FMT_LITERAL)";
        }
        else {
          // Dynamic columns localise the run-time label argument.
          paramStrValue = "tools.getLocalizedTextForString(\"pyCaption\", " + methodArgOne + ", StreamBuilder.FMT_NORMAL)";
        }
      }

      // JSR compliance appends a non-breaking space. It is added as a string concatenation when
      // the value is a code expression and as literal text otherwise.
      if ((bJSRCompliance) && (!strType.equals("FIELD")) && (!strType.equals("PARAGRAPH")))
      {
        // For example, plain Name becomes Name&nbsp;, while an expression gets + "&nbsp;"
        // appended.
        if (strValue.indexOf("tools.getLocalizedTextForString") > -1)
          strValue = strValue + " + \"&nbsp;\"";
        else {
          strValue = strValue + "&nbsp;";
        }
        if ((paramStrValue.indexOf("tools.getLocalizedTextForString") > -1) || (paramStrValue.indexOf("tools.getParamValue") > -1))
          paramStrValue = paramStrValue + " + \"&nbsp;\"";
        else {
          paramStrValue = paramStrValue + "&nbsp;";
        }
      }

      ClipboardProperty cp_pyDefaultValue = pg_userData.getProperty("pyDefaultValue");
      cp_pyDefaultValue.toString();
      boolean isRequired = pg_thisCell.getProperty("pyRequired").toBoolean();
      boolean bInputFormat = pg_thisCell.getProperty("pyInputFormat").toBoolean();
      // Content is generated only for a non-empty value or a dynamic column. Otherwise rowElement
      // stays empty, and the grid path writes a non-breaking space instead.
      if ((!strValue.equals("")) || (bDynamicColumn))
      {
        if ((addClientWhen) && (aUseJSPSyntax)) {
          if (bFromGrid)
            tools.putParamValue("bCalledFromGrid", "true");
          // The three client-when calls differ only in the two boolean flags passed for header,
          // page-group and other cells.
          if (bHeader)
            site$20(rowElement, strWhenCondition, "", false, false, "", null, pyGenJava);
          else if (bPageGroup) {
            site$21(rowElement, strWhenCondition, "", false, true, "", null, pyGenJava);
          }
          else {
            site$22(rowElement, strWhenCondition, "", true, false, "", null, pyGenJava);
          }
          if (bFromGrid)
            tools.putParamValue("bCalledFromGrid", "false");
        }
        else if (!strWhenCondition.equals(""))
        {
          if (aUseJSPSyntax)
          {
            rowElement.append("if(pzAuto.handleEvaluateWhen(" + assembler.getStreamWhenExpressionCode(null, strWhenCondition) + "," + "\"" + StringUtils.escapeIntoJavaString(strWhenCondition) + "\", \"cell\", \"visible\" )) {");
          }
          else
            rowElement.append("{WHEN " + strWhenCondition + "}");
        }
        boolean bFirstColumn = tools.getParamAsBoolean('T', "pzFirstCell");
        // The required marker goes on the first row or the first cell. Without JSR compliance it
        // opens a span that is closed after the label text.
        if (((bFirstRow) || (bFirstColumn)) && (isRequired))
        {
          if (bJSRCompliance)
            rowElement.append("\n\t\t\t\t\t\t\t\t\ttools.appendString(\"<span>*</span>\");");
          else
            rowElement.append("\n\t\t\t\t\t\t\t\t\ttools.appendString(\"<span class='iconRequired'>\");");
        }
        if ((!strType.equals("")) && (!strType.equals("LABEL")))
        {
          if (strType.equals("URL"))
          {
            // URL values are written as text: a localisation expression is written as code, and
            // anything else as a literal.
            if (strValue.indexOf("tools.getLocalizedTextForString") > -1)
              rowElement.append("\n\t\t\t\t\t\t\t\t\ttools.appendString(" + strValue + ");");
            else {
              rowElement.append("\n\t\t\t\t\t\t\t\t\ttools.appendString(\"" + strValue + "\");");
            }
          }
          else if (strType.equals("PARAGRAPH"))
          {
            // Paragraphs get a hidden span carrying their automation id, then a paragraph include
            // chosen by read-only state, the same way sections are chosen.
            if (aUseJSPSyntax) {
              String paragraphAutomationID = site$23(cp_thisCell.getPageValue(), "");
              rowElement.append("tools.appendString(\"<span style=display:none; " + paragraphAutomationID + "></span>\");");
              if ((isReadOnly) && (!strReadOnlyWhen.equals(""))) {
                rowElement.append("if(pzAuto.evaluateWhen(\"").append(StringUtils.escapeIntoJavaString(strReadOnlyWhen)).append("\",null, true)) {");
                rowElement.append(site$24(strValue, strValue, "NoInput", "Rule-HTML-Paragraph", true, null, pyGenJava)).append("();");
                rowElement.append(" } ");
                rowElement.append(" else { ");
                rowElement.append(site$25(strValue, strValue, "Input", "Rule-HTML-Paragraph", true, null, pyGenJava)).append("();");
                rowElement.append(" } ");
              } else if (isReadOnly) {
                rowElement.append(site$26(strValue, strValue, "NoInput", "Rule-HTML-Paragraph", true, null, pyGenJava)).append("();");
              }
              else {
                rowElement.append(site$27(strValue, strValue, "Input", "Rule-HTML-Paragraph", true, null, pyGenJava)).append("();");
              }
            } else {
              // Non-JSP output uses a stream directive keyed by the paragraph name.
              rowElement.append("{% StringMap keys = new HashStringMap();");
              rowElement.append("keys.putString(\"pxObjClass\", \"Rule-HTML-Paragraph\");");

              rowElement.append("keys.putString(\"pyStreamName\",\"" + strValue + "\" );");
              rowElement.append("tools.appendStream(keys);%}");
            }
          } else {
            // Report-definition grids read formatted values from the runtime functionsMap. For
            // example, a static .Name becomes a functionsMap lookup of its normalised key.
            if ((bFromGrid) && (tools.getParamValue("bReportDefinition").equals("true")) && (!bTreegrid))
            {
              if (bDynamicColumn)
              {
                // Dynamic columns normalise the property-name argument at run time, before the map
                // lookup.
                rowElement.append("\n " + methodArgOne + " = pega_uiengine_grid.pzNormalizeKey(" + methodArgOne + ");");
                strValue = "(String)functionsMap.get(" + methodArgOne + ")";
              }
              else
              {
                String newStrValue = site$28(strValue);

                strValue = "(String)functionsMap.get(\"" + newStrValue + "\")";
              }
            }
            if ((!strValue.equals("")) || (bDynamicColumn)) {
              if (aUseJSPSyntax)
              {
                if (bValueList) {
                  // In a value list, the cell refers to the current entry itself, written as
                  // $this.
                  strValue = "$this";
                }
                String JSPExprStrValue = null;
                // For a partial repeating generation, a value with more than one dot is used as
                // the reference expression, for example ".A.B". A value with a single dot falls
                // back to strValue.
                if ((bFromGrid) && ("REPEATING".equals(tools.getParamValue("generatePartial"))) && (!tools.getParamValue("bReportDefinition").equals("true")) && (!strValue.startsWith("<%")) && (!strValue.endsWith("%>")))
                {
                  // For example, .A.B has a second dot and is used as the reference name, while .A
                  // has one dot and leaves JSPExprStrValue null.
                  int posOfFirstDot = strValue.indexOf(".");
                  boolean moreThanOneDots = posOfFirstDot > -1 ? strValue.indexOf(".", posOfFirstDot + 1) > -1 : false;
                  JSPExprStrValue = moreThanOneDots ? strValue : null;
                }

                // An auto control needs a format. Without one, pzCheckAutoGenControl is consulted
                // and reports back through the isAutoGenControl parameter, which is cleared again
                // after the control is generated.
                boolean isAutoGenControl = pg_thisCell.getBoolean("pyAutoHTML");
                if ((isAutoGenControl) && (strFormat.equals("")))
                  isAutoGenControl = false;
                ClipboardPage controlPage = null;
                if ((!isAutoGenControl) && (strFormat.equals(""))) {
                  controlPage = site$29(cp_thisCell);
                  if (tools.getParamValue("isAutoGenControl").equals("true"))
                  {
                    isAutoGenControl = true;
                  }
                }
                if ((strValue.indexOf("tools.getLocalizedTextForString") > -1) || (strValue.indexOf("functionsMap") > -1))
                {
                  // Expression values are wrapped as JSP expressions so the reference tag
                  // evaluates them; for example, a functionsMap lookup becomes <%=...%>.
                  strValue = "<%=" + strValue + "%>";
                }
                // Read-only-when produces a display branch and an input branch, choosing between
                // them at run time with the when condition.
                if ((isReadOnly) && (!strReadOnlyWhen.equals(""))) {
                  if (isAutoGenControl) {
                    // The pzIsGridrRepeatWithRD flag is raised only around the control generation
                    // for row 2 of a report grid, and reset right after it.
                    if ((rowNumber == 2) && (tools.getParamValue("bReportDefinition").equals("true"))) {
                      tools.putParamValue("pzIsGridrRepeatWithRD", true);
                    }
                    StringBuffer controlBuffer = new StringBuffer();
                    // Control generation may create helper methods, so it runs with focus on the
                    // support area, and focus is restored before its output is appended.
                    assembler.focusOnSupport();
                    site$30(pg_thisCell, controlBuffer, controlPage, bLocalize, pyGenJava);
                    assembler.restoreFocus();
                    rowElement.append(controlBuffer.toString().replaceAll("<%", "").replaceAll("%>", ""));
                    if (tools.getParamAsBoolean('T', "pzIsGridrRepeatWithRD")) {
                      tools.putParamValue("pzIsGridrRepeatWithRD", false);
                    }
                    // The control lookup parameters are cleared so they do not carry over to the
                    // next cell.
                    tools.putParamValue("controlName", "");
                    tools.putParamValue("isAutoGenControl", "");
                  }
                  else
                  {
                    boolean genControlMarkup = false;
                    if ((clientEventType != null) && (clientEventType.equals("POSTCELL")) && (controlMarkup != null))
                    {
                      genControlMarkup = true;
                    }
                    // For POSTCELL cells, a parallel markup buffer gets an if/else-if chain keyed
                    // by the target property. An else is added only when something already
                    // precedes it in the buffer.
                    if (genControlMarkup) {
                      controlMarkup.append("<%");
                      if (!controlMarkup.toString().equals("<%"))
                        controlMarkup.append("else ");
                      controlMarkup.append("if(tools.getParamValueCSF(\"pyPropertyTarget\").equals(tools.getStepPage().getProperty(\"" + strValue + "\").getEntryHandle())){%>");
                    }
                    // The read-only-when branch writes a display reference tag when the condition
                    // holds, and an input tag otherwise.
                    rowElement.append("if(pzAuto.evaluateWhen(\"").append(StringUtils.escapeIntoJavaString(strReadOnlyWhen)).append("\",null, true)) {");
                    StringBuffer rowElementBuf = new StringBuffer();
                    if ((bFromGrid) && (tools.getParamValue("bReportDefinition").equals("true")) && (!bTreegrid)) {
                      rowElementBuf.append("<% java.util.Map functionsMap = (java.util.Map)tools.getParameterPage().get(\"currentFunctionsMap\"); %>");
                    }
                    // The reference name is the multi-dot value when one was found, else the cell
                    // value.
                    rowElementBuf.append("<pega:reference name=\"").append(JSPExprStrValue != null ? JSPExprStrValue : strValue).append("\" mode=\"");
                    rowElementBuf.append("display");
                    rowElementBuf.append("\"");
                    if (genControlMarkup) {
                      controlMarkup.append("<%if(pzAuto.evaluateWhen(\"").append(StringUtils.escapeIntoJavaString(strReadOnlyWhen)).append("\",null, true)) { %>");
                      controlMarkup.append("<pega:reference name=\"").append(JSPExprStrValue != null ? JSPExprStrValue : strValue).append("\" mode=\"");
                      controlMarkup.append("display");
                      controlMarkup.append("\"");
                    }
                    if (!strFormat.equals("")) {
                      rowElementBuf.append(" format=\"").append(strFormat).append("\"");
                      if (genControlMarkup)
                        controlMarkup.append(" format=\"").append(strFormat).append("\"");
                    }
                    rowElementBuf.append(">");
                    if (genControlMarkup) {
                      controlMarkup.append(">");
                    }
                    StringBuffer hiddenPropParamString1 = StringBufferFactory.acquire(1024);
                    if (!strFormat.equals("")) {
                      // With a format, the property parameters are written into the display tag.
                      site$31(rowElementBuf, pg_thisCell, hiddenPropParamString1);
                      if (genControlMarkup) {
                        site$32(controlMarkup, pg_thisCell, hiddenPropParamString1);
                      }
                    }
                    rowElementBuf.append("</pega:reference>");

                    assembler.focusOnSupport();

                    String methodName1 = "pegaReferenceTag";
                    // The display tag is compiled into its own helper method, and only a call to
                    // it is added to rowElement.
                    IGeneratedMethod method1 = assembler.createMethod(methodName1, true);
                    assembler.emitln("public void ");
                    method1.insertMethodName(method1.put(""));
                    assembler.emitln("() {");
                    assembler.increaseIndent();
                    assembler.generateJSPFragment(rowElementBuf.toString());
                    assembler.decreaseIndent().emitln("}");
                    methodName1 = method1.close();

                    rowElement.append("\n\t\t\t\t" + methodName1 + "();");
                    assembler.restoreFocus();
                    // A fresh buffer is used for the input tag, so the display tag is not repeated
                    // in it.
                    rowElementBuf = new StringBuffer();

                    rowElement.append("} else { ");
                    if (genControlMarkup) {
                      controlMarkup.append("</pega:reference>");
                      controlMarkup.append("<% }  else {%>");
                    }
                    // Required fields wrap the input tag in a RequiredField div, which is closed
                    // after it.
                    if ((isRequired) && (isField)) {
                      rowElement.append("\n\t\t\t\t\t\t\t\t\ttools.appendString(\"<div class='RequiredField'>\");");
                      if (genControlMarkup) {
                        controlMarkup.append("<div class=\"RequiredField\">");
                      }
                    }
                    if ((bFromGrid) && (tools.getParamValue("bReportDefinition").equals("true")) && (!bTreegrid))
                    {
                      rowElementBuf.append("<% java.util.Map functionsMap = (java.util.Map)tools.getParameterPage().get(\"currentFunctionsMap\"); %>");
                    }
                    rowElementBuf.append("<pega:reference name=\"").append(JSPExprStrValue != null ? JSPExprStrValue : strValue).append("\" mode=\"");
                    rowElementBuf.append("input");
                    rowElementBuf.append("\"");
                    if (genControlMarkup) {
                      controlMarkup.append("<pega:reference name=\"").append(JSPExprStrValue != null ? JSPExprStrValue : strValue).append("\" mode=\"");
                      controlMarkup.append("input");
                      controlMarkup.append("\"");
                    }
                    if (!strFormat.equals("")) {
                      rowElementBuf.append(" format=\"").append(strFormat).append("\"");
                      if (genControlMarkup)
                        controlMarkup.append(" format=\"").append(strFormat).append("\"");
                    }
                    rowElementBuf.append(">");
                    if (genControlMarkup) {
                      controlMarkup.append(">");
                    }
                    String strActionsType = pg_thisCell.getString("pyActionsType");
                    if ("standard".equals(strActionsType)) {
                      // Standard actions generate one helper per mode (1 and 2). Each helper
                      // temporarily turns off direct streaming to capture the action markup as a
                      // string, then restores both the stream and the streaming mode.
                      for (int i = 1; i <= 2; i++)
                      {
                        // Mode pages 1 and 2 must both exist under pyModes for standard actions.
                        ClipboardPage currentModePage = pg_thisCell.getProperty("pyModes").getPageValue(i);

                        assembler.focusOnSupport();

                        IGeneratedMethod controlActionMethod = assembler.createMethod("getActionsForCustomControls", true);
                        assembler.emitln("public String ");
                        controlActionMethod.insertMethodName(controlActionMethod.put(""));
                        assembler.emitln("() {");
                        assembler.increaseIndent().emitln("boolean directStream = ((PegaStreamAPI)tools).isDirectStreaming();");
                        assembler.emitln("if(directStream) {");
                        assembler.increaseIndent().emitln("((PegaStreamAPI)tools).disableDirectStreaming();");
                        assembler.decreaseIndent().emitln("}");
                        assembler.emitln("String currentStream = tools.getCurrentStream();");

                        site$33(pg_thisCell, currentModePage, bLocalize, pyGenJava);

                        assembler.emitln("String returnString = tools.getCurrentStream();");
                        assembler.emitln("tools.appendString(currentStream);");
                        assembler.emitln("if(directStream) {");
                        assembler.increaseIndent().emitln("((PegaStreamAPI)tools).forceDirectStreaming();");
                        assembler.decreaseIndent().emitln("}");
                        assembler.emitln("returnString = \" data-ctl='non-auto' \"+returnString;");
                        assembler.emitln("return returnString;");
                        assembler.decreaseIndent().emitln("}");

                        String controlActionMethodName = controlActionMethod.close();

                        assembler.restoreFocus();

                        // For example, the first pass stores the helper's result in mode1 and
                        // saves it as mode1Action.
                        assembler.emitln("String mode" + i + " = " + controlActionMethodName + "();");
                        assembler.emitln("tools.putSaveValue(\"mode" + i + "Action\",mode" + i + ");");
                      }
                    }

                    StringBuffer hiddenPropParamString = StringBufferFactory.acquire(1024);
                    if (!strFormat.equals("")) {
                      site$34(rowElementBuf, pg_thisCell, hiddenPropParamString);
                      if (genControlMarkup) {
                        site$35(controlMarkup, pg_thisCell, hiddenPropParamString);
                      }
                    }
                    // Client event parameters are added when the cell has a client event or uses
                    // auto-formatting.
                    if ((!strClientEvent.equals("")) || (bInputFormat)) {
                      site$36(rowElementBuf, pg_thisCell, true);
                      if (genControlMarkup)
                        site$37(controlMarkup, pg_thisCell, true);
                    }
                    // Validation is required and auto_format together, required alone, auto_format
                    // alone, or nothing when neither flag is set.
                    if ((isRequired) && (bInputFormat)) {
                      rowElementBuf.append("<pega:param name=\"pega_validation\" value=\"required, auto_format\"/>");
                      if (genControlMarkup)
                        controlMarkup.append("<pega:param name=\"pega_validation\" value=\"required, auto_format\"/>");
                    } else if ((isRequired) && (!bInputFormat)) {
                      rowElementBuf.append("<pega:param name=\"pega_validation\" value=\"required\"/>");
                      if (genControlMarkup)
                        controlMarkup.append("<pega:param name=\"pega_validation\" value=\"required\"/>");
                    }
                    else if ((!isRequired) && (bInputFormat)) {
                      rowElementBuf.append("<pega:param name=\"pega_validation\" value=\"auto_format\"/>");
                      if (genControlMarkup) {
                        controlMarkup.append("<pega:param name=\"pega_validation\" value=\"auto_format\"/>");
                      }
                    }
                    rowElementBuf.append("</pega:reference>");
                    assembler.focusOnSupport();

                    methodName1 = "pegaReferenceTag";
                    method1 = assembler.createMethod(methodName1, true);
                    assembler.emitln("public void ");
                    method1.insertMethodName(method1.put(""));
                    assembler.emitln("() {");
                    assembler.increaseIndent();
                    assembler.generateJSPFragment(rowElementBuf.toString());
                    assembler.decreaseIndent().emitln("}");
                    methodName1 = method1.close();

                    rowElement.append("\n\t\t\t\t" + methodName1 + "();");
                    assembler.restoreFocus();

                    if (genControlMarkup) {
                      controlMarkup.append("</pega:reference>");
                    }
                    if ((isRequired) && (isField)) {
                      rowElement.append("\n\t\t\t\t\t\t\t\t\ttools.appendString(\"</div>\");");
                      if (genControlMarkup) {
                        controlMarkup.append("</div>");
                      }
                    }
                    // Two closing scriptlets are added here: one closes the read-only-when else
                    // branch and one closes the POSTCELL if.
                    if (genControlMarkup) {
                      controlMarkup.append(hiddenPropParamString.toString());
                      controlMarkup.append("<%}%>");
                      controlMarkup.append("<%}%>");
                    }

                    assembler.focusOnSupport();

                    // The hidden property parameters gathered with the format are emitted by their
                    // own helper, after the input tag.
                    methodName1 = "hiddenPropParamStringMethod";
                    method1 = assembler.createMethod(methodName1, true);
                    assembler.emitln("public void ");
                    method1.insertMethodName(method1.put(""));
                    assembler.emitln("() {");
                    assembler.increaseIndent();
                    assembler.generateJSPFragment(hiddenPropParamString.toString());
                    assembler.decreaseIndent().emitln("}");
                    methodName1 = method1.close();

                    rowElement.append("\n\t\t\t\t" + methodName1 + "();");
                    assembler.restoreFocus();

                    rowElement.append(" } ");
                  }
                }
                else if (isAutoGenControl) {
                  // An auto control is generated directly, without a reference tag. A
                  // size-to-container editor is detected first.
                  if ((rowNumber == 2) && (tools.getParamValue("bReportDefinition").equals("true")))
                  {
                    tools.putParamValue("pzIsGridrRepeatWithRD", true);
                  }

                  StringBuffer controlBuffer = new StringBuffer();
                  assembler.focusOnSupport();
                  ClipboardProperty prop_pyModes = pg_thisCell.getIfPresent("pyModes");
                  // An RTE sized to its container is detected from the first mode page. This adds
                  // the height-percent-100 class to the wrapper later.
                  if ((prop_pyModes != null) && (prop_pyModes.size() == 2)) {
                    ClipboardProperty prop_pySpecifyHeightRTE = prop_pyModes.getPageValue(1).getIfPresent("pySpecifyHeightRTE");
                    if ((prop_pySpecifyHeightRTE != null) && (prop_pySpecifyHeightRTE.getStringValue().equals("sizetocontainer")))
                    {
                      bSizeToContainer_RTE = true;
                    }
                  }
                  site$38(pg_thisCell, controlBuffer, controlPage, bLocalize, pyGenJava);
                  assembler.restoreFocus();
                  rowElement.append(controlBuffer.toString().replaceAll("<%", "").replaceAll("%>", ""));

                  if (tools.getParamAsBoolean('T', "pzIsGridrRepeatWithRD")) {
                    tools.putParamValue("pzIsGridrRepeatWithRD", false);
                  }
                  tools.putParamValue("controlName", "");
                  tools.putParamValue("isAutoGenControl", "");
                }
                else {
                  // A plain field is rendered through a reference tag whose mode follows the
                  // cell's read-only and editable flags.
                  boolean genControlMarkup = false;
                  if ((clientEventType != null) && (clientEventType.equals("POSTCELL")) && (controlMarkup != null))
                  {
                    genControlMarkup = true;
                  }
                  if (genControlMarkup) {
                    controlMarkup.append("<%");
                    if (!controlMarkup.toString().equals("<%"))
                      controlMarkup.append("else ");
                    controlMarkup.append("if(tools.getParamValueCSF(\"pyPropertyTarget\").equals(tools.getStepPage().getProperty(\"" + strValue + "\").getEntryHandle())){%>");
                  }
                  // The RequiredField wrapper is opened only for required, editable fields.
                  if ((isRequired) && (isField) && (!isReadOnly))
                  {
                    if (genControlMarkup)
                      controlMarkup.append("<div class=\"RequiredField\">");
                    rowElement.append("\n\t\t\t\t\t\t\t\t\ttools.appendString(\"<div class='RequiredField'>\");");
                  }
                  StringBuffer rowElementBuf = new StringBuffer();
                  if ((bFromGrid) && (tools.getParamValue("bReportDefinition").equals("true")) && (!bTreegrid))
                  {
                    rowElementBuf.append("<% java.util.Map functionsMap = (java.util.Map)tools.getParameterPage().get(\"currentFunctionsMap\"); %>");
                  }
                  // Dynamic columns forward each control parameter. A quoted value is passed as a
                  // literal with its quotes removed; the always-true branch means the reference
                  // form is never used.
                  if (bDynamicColumn) {
                    // Generated scriptlet passes each control parameter of paramPg to the reference tag
                    rowElementBuf.append("<%if(paramPg != null) {");
                    rowElementBuf.append("java.util.Collection propertiesCollection = paramPg.values();");
                    rowElementBuf.append("ClipboardProperty cp_thisProperty;");
                    rowElementBuf.append("String propertyName, propertyValue;");
                    rowElementBuf.append("java.util.Iterator propertiesIter = propertiesCollection.iterator();");
                    rowElementBuf.append("com.lanritec.belvarex.jsptags.ParamTag params = (com.lanritec.belvarex.jsptags.ParamTag) JSPTagHandlerPool.getInstance().get(com.lanritec.belvarex.jsptags.ParamTag.class);");
                    rowElementBuf.append("params.setPageContext(pageContext);");
                    rowElementBuf.append("while (propertiesIter.hasNext()) {");
                    rowElementBuf.append("cp_thisProperty = (ClipboardProperty) propertiesIter.next();");
                    rowElementBuf.append("propertyName = cp_thisProperty.getName();");
                    rowElementBuf.append("propertyValue = cp_thisProperty.getStringValue();");
                    rowElementBuf.append("if(propertyValue.length() > 0){");
                    rowElementBuf.append("if(true) {");
                    rowElementBuf.append("if(propertyValue.charAt(0) == '\"' && propertyValue.charAt(propertyValue.length()-1)== '\"'){");
                    rowElementBuf.append("propertyValue = propertyValue.substring(1, propertyValue.length()-1);");
                    rowElementBuf.append("}");
                    rowElementBuf.append("params.setName(propertyName);");
                    rowElementBuf.append("params.setValue(propertyValue);");
                    rowElementBuf.append("}else{");
                    rowElementBuf.append("params.setName(propertyName);");
                    rowElementBuf.append("params.setRef(propertyValue);");
                    rowElementBuf.append("}");
                    rowElementBuf.append("}");
                    rowElementBuf.append("params.doStartTag();");
                    rowElementBuf.append("}");
                    rowElementBuf.append("}%>");
                  }
                  rowElementBuf.append("<pega:reference name=\"").append(JSPExprStrValue != null ? JSPExprStrValue : strValue).append("\" mode=\"");
                  if (genControlMarkup) {
                    controlMarkup.append("<pega:reference name=\"").append(JSPExprStrValue != null ? JSPExprStrValue : strValue).append("\" mode=\"");
                  }
                  // The mode is display for read-only cells, editable for cells marked editable,
                  // and input otherwise.
                  if (isReadOnly) {
                    rowElementBuf.append("display");
                    if (genControlMarkup)
                      controlMarkup.append("display");
                  }
                  else if (isEditable) {
                    rowElementBuf.append("editable");
                    if (genControlMarkup)
                      controlMarkup.append("editable");
                  }
                  else {
                    rowElementBuf.append("input");
                    if (genControlMarkup)
                      controlMarkup.append("input");
                  }
                  rowElementBuf.append("\"");
                  if (genControlMarkup)
                    controlMarkup.append("\"");
                  if (!strFormat.equals("")) {
                    if (genControlMarkup)
                      controlMarkup.append(" format=\"").append(strFormat).append("\"");
                    rowElementBuf.append(" format=\"").append(strFormat).append("\"");
                  }
                  else if (bDynamicColumn) {
                    // Dynamic columns take the format from the controlName argument at run time.
                    rowElementBuf.append(" format=\"").append("<%=" + methodArgThree + "%>").append("\"");
                  }
                  rowElementBuf.append(">");
                  if (genControlMarkup) {
                    controlMarkup.append(">");
                  }
                  String strActionsType = pg_thisCell.getString("pyActionsType");
                  if ("standard".equals(strActionsType)) {
                    for (int i = 1; i <= 2; i++)
                    {
                      ClipboardPage currentModePage = pg_thisCell.getProperty("pyModes").getPageValue(i);

                      assembler.focusOnSupport();

                      IGeneratedMethod controlActionMethod = assembler.createMethod("getActionsForCustomControls", true);
                      assembler.emitln("public String ");
                      controlActionMethod.insertMethodName(controlActionMethod.put(""));
                      assembler.emitln("() {");
                      assembler.increaseIndent().emitln("boolean directStream = ((PegaStreamAPI)tools).isDirectStreaming();");
                      assembler.emitln("if(directStream) {");
                      assembler.increaseIndent().emitln("((PegaStreamAPI)tools).disableDirectStreaming();");
                      assembler.decreaseIndent().emitln("}");
                      assembler.emitln("String currentStream = tools.getCurrentStream();");

                      site$39(pg_thisCell, currentModePage, bLocalize, pyGenJava);

                      assembler.emitln("String returnString = tools.getCurrentStream();");
                      assembler.emitln("tools.appendString(currentStream);");
                      assembler.emitln("if(directStream) {");
                      assembler.increaseIndent().emitln("((PegaStreamAPI)tools).forceDirectStreaming();");
                      assembler.decreaseIndent().emitln("}");
                      assembler.emitln("returnString = \" data-ctl='non-auto' \"+returnString;");
                      assembler.emitln("return returnString;");
                      assembler.decreaseIndent().emitln("}");

                      String controlActionMethodName = controlActionMethod.close();

                      assembler.restoreFocus();

                      assembler.emitln("String mode" + i + " = " + controlActionMethodName + "();");
                      assembler.emitln("tools.putSaveValue(\"mode" + i + "Action\",mode" + i + ");");
                    }
                  }

                  StringBuffer hiddenPropParamString = StringBufferFactory.acquire(1024);
                  if (!strFormat.equals("")) {
                    site$40(rowElementBuf, pg_thisCell, hiddenPropParamString);
                    if (genControlMarkup) {
                      site$41(controlMarkup, pg_thisCell, hiddenPropParamString);
                    }
                  }
                  if ((!strClientEvent.equals("")) || (bInputFormat)) {
                    site$42(rowElementBuf, pg_thisCell, true);
                    if (genControlMarkup)
                      site$43(controlMarkup, pg_thisCell, true);
                  }
                  if ((isRequired) && (bInputFormat)) {
                    rowElementBuf.append("<pega:param name=\"pega_validation\" value=\"required, auto_format\"/>");
                    if (genControlMarkup)
                      controlMarkup.append("<pega:param name=\"pega_validation\" value=\"required, auto_format\"/>");
                  } else if ((isRequired) && (!bInputFormat)) {
                    rowElementBuf.append("<pega:param name=\"pega_validation\" value=\"required\"/>");
                    if (genControlMarkup)
                      controlMarkup.append("<pega:param name=\"pega_validation\" value=\"required\"/>");
                  }
                  else if ((!isRequired) && (bInputFormat)) {
                    rowElementBuf.append("<pega:param name=\"pega_validation\" value=\"auto_format\"/>");
                    if (genControlMarkup) {
                      controlMarkup.append("<pega:param name=\"pega_validation\" value=\"auto_format\"/>");
                    }
                  }
                  rowElementBuf.append("</pega:reference>");
                  assembler.focusOnSupport();

                  String methodName2 = "pegaReferenceTag";
                  IGeneratedMethod method2 = assembler.createMethod(methodName2, true);
                  assembler.emitln("public void ");
                  method2.insertMethodName(method2.put(""));
                  // The dynamic helper takes the label, control name and parameter page, so each
                  // call can pass different parameters.
                  if (bDynamicColumn)
                    assembler.emitln("(String " + methodArgOne + ", String " + methodArgThree + ", " + "ClipboardPage " + methodArgFour + ") {");
                  else {
                    assembler.emitln("() {");
                  }
                  assembler.increaseIndent();
                  assembler.generateJSPFragment(rowElementBuf.toString());
                  assembler.decreaseIndent().emitln("}");
                  methodName2 = method2.close();

                  // Static columns call the tag helper directly. Dynamic columns emit a run-time
                  // choice between the tag and a formatted value.
                  if (!bDynamicColumn) {
                    rowElement.append("\n\t\t\t\t" + methodName2 + "();");
                  }
                  else {
                    // For a dynamic column, a control page whose pxObjClass is Embed-Control-Mode
                    // is always treated as auto HTML. A non-auto control calls the reference tag
                    // with its own parameters. An auto control formats the value directly, and an
                    // empty result falls back to the reference tag.
                    String propertyValue = strValue.toString().replaceAll("<%=", "").replaceAll("%>", "");
                    // The propertyValue built just above strips the expression markers; for
                    // example, <%=(String)functionsMap.get(strPropName)%> becomes
                    // (String)functionsMap.get(strPropName).
                    rowElement.append("java.util.Map functionsMap = (java.util.Map)tools.getParameterPage().get(\"currentFunctionsMap\");");
                    // Without a control page or a value, the tag helper is called with no
                    // parameters.
                    rowElement.append("String returnVal = tools.getStepPage().getStringIfPresent(" + propertyValue + ");");
                    rowElement.append("if(controlInfoPage != null && returnVal != null){");
                    rowElement.append("String strpyAutoHTML = null;");
                    rowElement.append(" if(\"Embed-Control-Mode\".equals(controlInfoPage.getStringIfPresent(\"pxObjClass\"))) { strpyAutoHTML = \"true\"; }");
                    rowElement.append("else if(\"Embed-ReportHtmlProp\".equals(controlInfoPage.getStringIfPresent(\"pxObjClass\"))) {");
                    rowElement.append(" strpyAutoHTML = controlInfoPage.getStringIfPresent(\"pyAutoHTML\"); }");
                    rowElement.append("boolean bpyNonAutoHTML = !\"true\".equals(strpyAutoHTML);");
                    rowElement.append("if(bpyNonAutoHTML) {");
                    rowElement.append("String nonAutoCtrlName = controlInfoPage.getStringIfPresent(\"pyPropertyName\");");
                    rowElement.append("if(nonAutoCtrlName != null && nonAutoCtrlName.length() != 0) {");
                    rowElement.append("ClipboardProperty parametersProp = controlInfoPage.getIfPresent(\"pyPropertyParameters\");");
                    rowElement.append("ClipboardPage paramPg = null;");
                    rowElement.append("if(parametersProp != null) {");
                    rowElement.append("paramPg = parametersProp.getPageValue();");
                    rowElement.append("}");
                    rowElement.append(methodName2 + "(" + methodArgOne + ", nonAutoCtrlName, paramPg);");
                    rowElement.append("}");
                    rowElement.append("else { ");
                    rowElement.append(methodName2 + "(" + methodArgOne + ", \"\", null);");
                    rowElement.append("}");
                    rowElement.append("} else {");
                    rowElement.append("try { \n ClipboardProperty cpTemp = tools.getStepPage().getProperty(" + propertyValue + "); ");
                    rowElement.append("\nClipboardProperty oldActiveProp = tools.getActive(); ");
                    rowElement.append("\ntools.putActive(cpTemp); ");
                    // Encrypted properties are formatted from the value returned by the security
                    // engine instead of the raw clipboard value. Errors are swallowed so the cell
                    // still renders.
                    rowElement.append("\ncom.pega.belvarex.pub.security.PropertySecurityInfo propertySecurityInfo = tools.getAuthorizationHandle().getABACSecurityPolicyEngine().getPropertyInfoForDisplay(tools.getStepPage(), cpTemp, tools);");
                    rowElement.append("\nif(propertySecurityInfo.getPropType().toString().equals(\"ENCRYPTED\")){");
                    rowElement.append("\nreturnVal = pega_uiengine_formatter.pxFormatValue(propertySecurityInfo.getPropValue()," + methodArgTwo + ", " + bLocalize + ",true);");
                    rowElement.append("\n}else{");
                    rowElement.append("\nreturnVal = pega_uiengine_formatter.pxFormatValue(returnVal," + methodArgTwo + ", " + bLocalize + ",true); ");
                    rowElement.append("\n}");
                    rowElement.append("\ntools.putActive(oldActiveProp); } catch(Exception e) {}");
                    rowElement.append("if(!(\"\".equals(returnVal))) { tools.appendString(returnVal);}");
                    rowElement.append("else { ");
                    rowElement.append("\n\t\t\t\t" + methodName2 + "(" + methodArgOne + ", \"\", null);");
                    rowElement.append("}");
                    rowElement.append("}");
                    rowElement.append("} else {\n");
                    rowElement.append("\n\t\t\t\t" + methodName2 + "(" + methodArgOne + ", \"\", null);");
                    rowElement.append("}");
                  }
                  assembler.restoreFocus();

                  if (genControlMarkup) {
                    controlMarkup.append("</pega:reference>");
                  }
                  if ((isRequired) && (isField)) {
                    rowElement.append("\n\t\t\t\t\t\t\t\t\ttools.appendString(\"</div>\");");
                    if (genControlMarkup) {
                      controlMarkup.append("</div>");
                    }
                  }

                  assembler.focusOnSupport();

                  methodName2 = "hiddenPropParamStringMethod";
                  method2 = assembler.createMethod(methodName2, true);
                  assembler.emitln("public void ");
                  method2.insertMethodName(method2.put(""));
                  assembler.emitln("() {");
                  assembler.increaseIndent();
                  assembler.generateJSPFragment(hiddenPropParamString.toString());
                  assembler.decreaseIndent().emitln("}");
                  methodName2 = method2.close();

                  rowElement.append("\n\t\t\t\t" + methodName2 + "();");

                  assembler.restoreFocus();

                  if (genControlMarkup) {
                    controlMarkup.append(hiddenPropParamString.toString());
                    controlMarkup.append("<%}%>");
                  }
                }
              }
              else {
                // Non-JSP output uses brace syntax. For example, .Name with format Text gives
                // {.Name input Text}.
                rowElement.append("{").append(strValue);
                if (isReadOnly)
                  rowElement.append(" display ");
                else {
                  rowElement.append(" input ");
                }
                if (!strFormat.equals(""))
                  rowElement.append(strFormat);
                rowElement.append("}");
              }
            }
          }
          // JSR compliance appends a non-breaking space after each field value.
          if (bJSRCompliance)
            rowElement.append("\n\t\t\t\t\t\ttools.appendString(\"&nbsp;\");");
        }
        else {
          // Labels first emit the hidden input for a parameter reference; it is empty for other
          // labels.
          assembler.emitln(hiddenVarString.toString());
          String paramStrValueTemp = paramStrValue;
          // Label text that is not JSP is appended directly. JSP text is compiled into a
          // getLabelValue helper, which is then called.
          if (site$44(paramStrValue))
          {
            if ((paramStrValue.indexOf("tools.getLocalizedTextForString") > -1) || (paramStrValue.indexOf("tools.getParamValue") > -1))
              rowElement.append("\n\t\t\t\t\t\t\t\t\ttools.appendString(" + paramStrValue + ");");
            else if (bDynamicColumn)
              rowElement.append("\n\t\t\t\t\t\t\t\t\ttools.appendString( " + methodArgOne + ");");
            else {
              rowElement.append("\n\t\t\t\t\t\t\t\t\ttools.appendString(\"" + paramStrValue + "\");");
            }
          }
          else {
            assembler.focusOnSupport();

            String getLabelValueName = "getLabelValue";
            IGeneratedMethod getLabelValueMethod = assembler.createMethod(getLabelValueName, true);
            assembler.emitln("public void ");
            getLabelValueMethod.insertMethodName(getLabelValueMethod.put(""));
            assembler.emitln("() {");
            assembler.increaseIndent();
            assembler.generateJSPFragment(paramStrValueTemp);
            assembler.decreaseIndent().emitln("}");
            getLabelValueName = getLabelValueMethod.close();

            rowElement.append("\n\t\t\t\t" + getLabelValueName + "();");
            assembler.restoreFocus();
          }
          boolean bFirstCell = tools.getParamAsBoolean('T', "pzFirstCell");
          // The required marker span opened earlier is closed here. In accessible mode, the text
          // "Required" is appended instead.
          if (((bFirstRow) || (bFirstCell) || (bFromGrid)) && (isRequired) && (!bJSRCompliance)) {
            rowElement.append("if(pzAuto.isAccessible()){");
            rowElement.append("\n\t\t\t\t\t\t\t\t\ttools.appendString(\"<strong class=\\\"required-field-accessibility\\\">&nbsp;&nbsp;Required</strong>\"); }");
            rowElement.append("else { \n\t\t\t\t\t\t\t\t\ttools.appendString(\"</span>\");");
            rowElement.append("}");
          }
        }
        // The closing matches the opening at the start of this branch: a client-when div or a
        // condition block.
        if ((addClientWhen) && (aUseJSPSyntax)) {
          rowElement.append("\n\t\t\t\t\t\t\t\t\ttools.appendString(\"</div>\");");
        } else if (!strWhenCondition.equals("")) {
          if (aUseJSPSyntax)
            rowElement.append(" } ");
          else {
            rowElement.append("{/WHEN} ");
          }
        }
      }
      String rowCont = rowElement.toString();
      // The hidden tree-grid column only renders its content in accessible mode.
      if ((isTreeGridHiddenCell) && (!bHeader)) {
        rowCont = "if(pzAuto.isAccessible()){" + rowCont + "}";
      }
      rowCont = rowCont.replaceAll("<%", "").replaceAll("%>", "");

      String sortStyle = "";
      String titleAttr = "";
      if (bFromGrid) {
        if ((bHideCellCont) && ((bHorizontal) || (!bFirstRow)))
        {
          // Frozen cells of data rows render only a space. The first cell of a column-repeat
          // header row keeps its content.
          if ((!bHorizontal) || ((cellNumber != 1) && ((rowNumber != 1) ||
            (!bHeader)))) {
            rowCont = "\n\t\t\t\t\t\t\t\t\ttools.appendString(\"&nbsp;\");";
          }
        }
        // The first data cell writes the row status messages before its content, as in the section
        // branch.
        if ((cellNumber == 1) && (!bHeader)) {
          rowCont = " if(tools.getIfPresent(\"pyRowStatus\") != null){ tools.appendProperty(tools.getProperty(\".pyRowStatus\"),\"Messages\",false); }" + rowCont;
        }
        // The first body row carries a hidden input that holds each column's resized width. Its
        // name uses the same colWidthCache scheme as the width lookups above, and the width code
        // reads it back by that name.
        if ((bBodyRight) && (bFirstRow))
        {
          if (!"".equals(COL_RESIZE)) {
            if (bReportResultsPropRef)
              rowCont = "\n\t\t\t\t\t\t\t\t\ttools.appendString(\"<input type='hidden' name='\");tools.appendString((\"" + strPageListProperty + "\").replace('.', 'P')); tools.appendString(\"" + xssFilteredGridPropIndex + "colWidthCache" + (bHorizontal ? rowNumber : cellNumber) + "' id='\");tools.appendString((\"" + strPageListProperty + "\").replace('.', 'P')); tools.appendString(\"" + xssFilteredGridPropIndex + "colWidthCache" + (bHorizontal ? rowNumber : cellNumber) + "' value='\" + tools.getParamValueCSF(\"" + strPageListProperty + xssFilteredGridPropIndex + "colWidthCache" + (bHorizontal ? rowNumber : cellNumber) + "\") + \"' />\");\n\t\t\t\t" + rowCont;
            else {
              // For example, .Items with index 1 and cell 3 writes a hidden input named and
              // identified PItems1colWidthCache3, valued from the parameter of the same name.
              rowCont = "\n\t\t\t\t\t\t\t\t\ttools.appendString(\"<input type='hidden' name='" + strPageListProperty.replace('.', 'P') + xssFilteredGridPropIndex + "colWidthCache" + (bHorizontal ? rowNumber : cellNumber) + "' id='" + strPageListProperty.replace('.', 'P') + xssFilteredGridPropIndex + "colWidthCache" + (bHorizontal ? rowNumber : cellNumber) + "' value='\" + tools.getParamValueCSF(\"" + strPageListProperty.replace('.', 'P') + xssFilteredGridPropIndex + "colWidthCache" + (bHorizontal ? rowNumber : cellNumber) + "\") + \"' />\");\n\t\t\t\t" + rowCont;
            }
          }
        }
        // Sort titles and classes are built only for visible vertical grid header cells.
        if ((bFromGrid) && (!bHorizontal) && (strTDStyle.indexOf("hiddenCell") == -1) && (bColumnSorting) && ((bFirstRow) || (bHeadLeft) || (bHeadRight)))
        {
          if (tools.getParamValue("bReportDefinition").equals("true")) {
            // Report definitions may quote the sort field, so the quotes are removed before it is
            // used in generated comparisons.
            strLabelFor = strLabelFor.replaceAll("\"", "");
          }
          // titleAttr starts by closing an appendString literal and ends by reopening one, so it
          // must be spliced inside such a literal.
          titleAttr = " title= '\"); ";
          titleAttr = titleAttr + " if(\"ASC\".equals(tools.getParamValue(\"columnSortOrder\")) || \"DESC\".equals(tools.getParamValue(\"columnSortOrder\"))) { tools.appendString(tools.getLocalizedTextForString(\".pyCaption\", tools.getParamCSF(\"sortTitleText\")) + \" \"); } tools.appendString(tools.getLocalizedTextForString(\".pyCaption\", \"Click to sort by\", StreamBuilder.FMT_NORMAL)); tools.appendString(\"'";

          sortStyle = " pointerStyle ";

          String xssStrLabelFor = StringUtils.crossScriptingFilter(strLabelFor);
          // With no active sort, the default sort type is shown. When this column is the sorted
          // one, the current sort type is shown.
          if (!pyColumnSortType.equals("")) {
            sortStyle = sortStyle + "\"); if(tools.getParamValueCSF(\"sortProperty\").equals(\"\")){ tools.appendString(\"" + pyColumnSortType + "\"); } else if(tools.getParamValueCSF(\"sortProperty\").equals(\"" + xssStrLabelFor + "\")){ tools.appendParamCSF(\"sortType\"); } tools.appendString(\"";
          }
          else {
            sortStyle = sortStyle + "\"); if(tools.getParamValueCSF(\"sortProperty\").equals(\"" + xssStrLabelFor + "\")){tools.appendParamCSF(\"sortType\"); } tools.appendString(\"";
          }
        }
        // An empty cell writes a non-breaking space so the cell still has content.
        if ("".equals(rowCont)) {
          rowCont = "\n\t\t\t\t\t\t\t\t\ttools.appendString(\"&nbsp;\");";
        }
        if (bIsVisibleWhenActive) {
          rowCont = "\n\t\t\t\t\t\t\t\t\ttools.appendString(\"<div class='vwaDiv'>\");\n" + rowCont + "\n\t\t\t\t\t\t\t\t\ttools.appendString(\"</div>\");";
        }

        // The column name for the filter criteria is derived from the sort field. The first dot
        // becomes an underscore, or is dropped if it leads. Parentheses and the remaining dots are
        // removed, and the column index is appended. For example, ".Name" in cell 3 gives "Name3".
        String colName = strLabelFor;
        if (!colName.startsWith("."))
          colName = colName.replaceFirst("\\.", "_");
        else {
          colName = colName.replaceFirst("\\.", "");
        }
        // Report-definition names starting with @@ lose that prefix and have commas and other
        // symbols turned into underscores.
        if ((tools.getParamValue("bReportDefinition").equals("true")) && (colName.startsWith("@@"))) {
          colName = colName.replaceFirst("\\@@", "");
          colName = colName.replaceAll("\\,", "_").replaceAll("[^a-zA-Z0-9]+", "_");
        }
        // For example, Page.Name in cell 3 becomes Page_Name3, because only its first dot turns
        // into an underscore.
        colName = colName.replaceAll("\\(", "").replaceAll("\\)", "").replaceAll("\\.", "");

        // In a horizontal dynamic report grid, the index is offset at run time by the number of
        // visible columns minus one.
        if ((bDynamicRDGrid) && (!bDynamicColumn) && (cellNumber != 1) && (bHeader) && (bHorizontal)) {
          rowCont = rowCont +
            "\n\t\t\t\t\t\t\t\tString columnName = \"" + colName + "\"+String.valueOf(" + cellNumber + "+(tools.getParamAsInteger( ImmutablePropertyInfo.TYPE_INTEGER, \"visibleColCount\")-1));";
        }
        else {
          // The index excludes the tree-grid handle column and any categorized columns.
          colName = colName + (bTreegrid ? cellNumber - 1 : cellNumber - categorizedColsCnt);
          // For example, cell 3 of a tree grid gets suffix 2, and cell 5 with 2 categorised
          // columns gets 3. columnName is emitted only for dynamic report grids.
          if (bDynamicRDGrid) {
            rowCont = rowCont + "\n\t\t\t\t\t\t\t\tString columnName = \"" + colName + "\";";
          }
        }
        if (bDynamicRDGrid) {
          rowCont = rowCont + "\n\t\t\t\t\t\t\t\tString subScriptForColumn = columnName;";
          // columnNumberDT keeps the raw cell number, and columnNumber excludes categorised
          // columns. The filter shift code compares and rewrites using these two values.
          rowCont = rowCont + "\n\t\t\t\t\t\t\t\tint columnNumberDT = " + cellNumber + ";";
          rowCont = rowCont + "\n\t\t\t\t\t\t\t\tint columnNumber = " + (cellNumber - categorizedColsCnt) + ";";
        }

        String filterClass = "class='filter highlight-ele'";
        String filteredClass = "class='filtered highlight-ele'";
        String strFilterClass = "";
        // strFilterTitle and ariaLabel break out of a generated string so their text is localised
        // at run time.
        String strFilterTitle = "title='\"+tools.getLocalizedTextForString(\".pyCaption\", \"Click to filter\", StreamBuilder.FMT_NORMAL)+\"'";

        String ariaLabel = "aria-label='\"+tools.getLocalizedTextForString(\".pyCaption\", \"Click to filter\", StreamBuilder.FMT_NORMAL)+\"' role='link'";
        if (bDynamicRDGrid) {
          if (bDynamicColumn)
          {
            // The fcUniquePageName parameter is written as a Java variable name. The filter markup
            // declares it with findPage before these checks run.
            strFilterClass = "\"); if(" + tools.getParamValue("fcUniquePageName") + "!=null && !" + tools.getParamValue("fcUniquePageName") + ".getProperty(\"pyColumnFilterCriteria\").getPageValue(tools.getParamValue(\"RDColumnName\")).isEmpty() && " + tools.getParamValue("fcUniquePageName") + ".getProperty(\"pyColumnFilterCriteria\").getPropertyValue(tools.getParamValue(\"RDColumnName\")).getStringValue(\"pyFilterCriteriaType\")!=\"\" && " + tools.getParamValue("fcUniquePageName") + ".getProperty(\"pyColumnFilterCriteria\").getPropertyValue(tools.getParamValue(\"RDColumnName\")).getStringValue(\"pyFilterCriteriaType\")!=\"none\"){tools.appendString(\"" + filteredClass + "\");";
            strFilterClass = strFilterClass + "tools.putParamValue(\"columnMenuPrefix\",\"move\");";
            strFilterClass = strFilterClass + "}else{tools.appendString(\"" + filterClass + "\");} tools.appendString(\"";
          }
          else {
            strFilterClass = "\"); if(" + tools.getParamValue("fcUniquePageName") + "!=null && !" + tools.getParamValue("fcUniquePageName") + ".getProperty(\"pyColumnFilterCriteria\").getPageValue(subScriptForColumn).isEmpty() && " + tools.getParamValue("fcUniquePageName") + ".getProperty(\"pyColumnFilterCriteria\").getPropertyValue(subScriptForColumn).getStringValue(\"pyFilterCriteriaType\")!=\"\" && " + tools.getParamValue("fcUniquePageName") + ".getProperty(\"pyColumnFilterCriteria\").getPropertyValue(subScriptForColumn).getStringValue(\"pyFilterCriteriaType\")!=\"none\"){tools.appendString(\"" + filteredClass + "\");";
            strFilterClass = strFilterClass + "tools.putParamValue(\"columnMenuPrefix\",\"move\");";
            strFilterClass = strFilterClass + "}else{tools.appendString(\"" + filterClass + "\");} tools.appendString(\"";
          }

        }
        else
        {
          strFilterClass = "\"); if(" + tools.getParamValue("fcUniquePageName") + "!=null && !" + tools.getParamValue("fcUniquePageName") + ".getProperty(\"pyColumnFilterCriteria\").getPageValue(\"" + colName + "\").isEmpty() && " + tools.getParamValue("fcUniquePageName") + ".getProperty(\"pyColumnFilterCriteria\").getPropertyValue(\"" + colName + "\").getStringValue(\"pyFilterCriteriaType\")!=\"\" && " + tools.getParamValue("fcUniquePageName") + ".getProperty(\"pyColumnFilterCriteria\").getPropertyValue(\"" + colName + "\").getStringValue(\"pyFilterCriteriaType\")!=\"none\"){tools.appendString(\"" + filteredClass + "\");";
          strFilterClass = strFilterClass + "tools.putParamValue(\"columnMenuPrefix\",\"move\");";
          strFilterClass = strFilterClass + "}else{tools.appendString(\"" + filterClass + "\");} tools.appendString(\"";
        }

        // Dynamic columns write filterType from the argument; static ones write the dropdown
        // setting.
        if (bDynamicColumn) {
          strFilterClass = strFilterClass + " filterType=\"+filterType+\"";
        }
        else {
          strFilterClass = strFilterClass + " filterType=" + tools.getParamValue("pyColumnFilteringDropDown");
        }
        if (cellPrefix.equals("li"))
        {
          if ((bHorizontal) || (rowNumber != 1))
          {
            // Left-body data cells get a browser-specific wrapper around their content.
            rowCont = "if(!pzAuto.getBrowserUtils().isIE()){ \n\t\t\t\t\t\t\t\t\ttools.appendString(\"<DIV class='oflowDiv' style='" + strDivHeight + "'>\");" + rowCont + "\n\t\t\t\t\t\t\t\t\ttools.appendString(\"</DIV>\"); }else{ \n\t\t\t\t\t\t\t\t\ttools.appendString(\"<span class='wspan'></span><div class='cellIn'>\");" + rowCont + "\n\t\t\t\t\t\t\t\t\ttools.appendString(\"</div>\"); }";
          }
          else
          {
            rowCont = "\n\t\t\t\t\t\t\t\t\ttools.appendString(\"<div class='oflowWrap'>\");\n " + "if(!pzAuto.getBrowserUtils().isIE()){ \n\t\t\t\t\t\t\t\t\ttools.appendString(\"<DIV class='oflowDiv' style='" + strDivHeight + "'>\");" + rowCont + "}else{ \n\t\t\t\t\t\t\t\t\ttools.appendString(\"<span class='wspan'></span><div class='cellIn'>\");" + rowCont + "}";

            // columnSortOrder and sortTitleText are per-column scratch parameters. They are
            // computed here and cleared after the sort span, so one column's state does not leak
            // into the next.
            rowCont = rowCont + "if(\"\".equals(tools.getParamValue(\"sortProperty\"))){       tools.putParamValue(\"columnSortOrder\",\"" + pyColumnSortType + "\");  }else{      if(\"" + strLabelFor + "\".equals(tools.getParamValue(\"sortProperty\"))){          tools.putParamValue(\"columnSortOrder\",tools.getParamValue(\"sortType\"));     }   }       " + "if(\"ASC\".equals(tools.getParamValue(\"columnSortOrder\"))){       tools.putParamValue(\"sortTitleText\",\"columnsorted_asc\");    }" + "else if(\"DESC\".equals(tools.getParamValue(\"columnSortOrder\"))){        tools.putParamValue(\"sortTitleText\",\"columnsorted_desc\");   }" + "else{      tools.putParamValue(\"sortTitleText\",\"Enter to sort\");   }";

            // The titleDesc id uses the random suffix, so aria-describedby on the header points to
            // this grid's own description.
            rowCont = rowCont + "tools.appendString(\"<div id='titleDesc" + titleDescSuffix + "' class='gridSortTitleDesc' aria-live='assertive'>\");tools.appendString(tools.getLocalizedTextForString(\".pyCaption\", tools.getParamCSF(\"sortTitleText\"), StreamBuilder.FMT_NORMAL));tools.appendString(\"</div>\");";

            rowCont = rowCont + "tools.appendString(\"<span id='sort'\"); if(\"ASC\".equals(tools.getParamValue(\"columnSortOrder\")) || \"DESC\".equals(tools.getParamValue(\"columnSortOrder\"))){  tools.appendString(\"tabIndex='0'\"); } tools.appendString(\"" + "class='highlight-ele " + sortStyle + "' " + titleAttr + ">&nbsp;</span>\");";

            rowCont = rowCont + "tools.putParamValue(\"columnSortOrder\",\"\");tools.putParamValue(\"sortTitleText\",\"\");";
            rowCont = rowCont + "tools.appendString(\"</div>\");";
            // The filter page is looked up at run time from pyGridFilterCriteriaPage. Its criteria
            // for this column then decide between filtered and not filtered.
            if (bColumnFiltering) {
              rowCont = rowCont + propertySecurityStart;
              rowCont = rowCont + "\n\t\t\t\t\t\t\t\tClipboardPage " + tools.getParamValue("fcUniquePageName") + " = tools.findPage(tools.getParamValueCSF(\"pyGridFilterCriteriaPage\"));";

              rowCont = rowCont + "if(" + tools.getParamValue("fcUniquePageName") + "!=null && !" + tools.getParamValue("fcUniquePageName") + ".getProperty(\"pyColumnFilterCriteria\").getPageValue(\"" + colName + "\").isEmpty() && " + tools.getParamValue("fcUniquePageName") + ".getProperty(\"pyColumnFilterCriteria\").getPropertyValue(\"" + colName + "\").getStringValue(\"pyFilterCriteriaType\")!=\"\" && " + tools.getParamValue("fcUniquePageName") + ".getProperty(\"pyColumnFilterCriteria\").getPropertyValue(\"" + colName + "\").getStringValue(\"pyFilterCriteriaType\")!=\"none\"){tools.putParamValue(\"filterState\",\"FILTERED\");}";

              rowCont = rowCont + "else{ tools.putParamValue(\"filterState\",\"NOTFILTERED\"); }";

              // One browser check selects a filter span with a linked hidden title; other browsers
              // get a plain span. Both also add an anchor filter link.
              rowCont = rowCont + "if(pzAuto.evaluateWhen(\"BrowserIsFireFox\",null, true)){";
              // With the column menu on, filter markup is written only when the column is filtered
              // and a navigation stream exists.
              if (bDisplayColumnMenu) {
                rowCont = rowCont + "\nif (\"FILTERED\".equals(tools.getParamValue(\"filterState\")) && !StringUtils.isBlank(tools.getParamValue(\"navRuleStream\"))){";
              }

              rowCont = rowCont + "tools.appendString(\"<span><span aria-describedby=\\\"filterTitle" + titleDescSuffix + "\\\" id='pui_filter' tabIndex='0' title='\");if(\"FILTERED\".equals(tools.getParamValue(\"filterState\"))){tools.appendString(tools.getLocalizedTextForString(\".pyCaption\", \"filteredcolumn\", StreamBuilder.FMT_NORMAL));}else{tools.appendString(tools.getLocalizedTextForString(\".pyCaption\", \"Enter to filter\", StreamBuilder.FMT_NORMAL));}tools.appendString(\"' " + strFilterClass + "></span><span id=\\\"filterTitle" + titleDescSuffix + "\\\" style=\\\"display:none;\\\">\");if(\"FILTERED\".equals(tools.getParamValue(\"filterState\"))){tools.appendString(tools.getLocalizedTextForString(\".pyCaption\", \"filteredcolumn\", StreamBuilder.FMT_NORMAL));}else{tools.appendString(tools.getLocalizedTextForString(\".pyCaption\", \"Enter to filter\", StreamBuilder.FMT_NORMAL));}tools.appendString(\"</span></span>\");";

              if (bDisplayColumnMenu) {
                rowCont = rowCont + "}";
              }
              if (bDisplayColumnMenu) {
                rowCont = rowCont + "\nif (\"FILTERED\".equals(tools.getParamValue(\"filterState\")) && !StringUtils.isBlank(tools.getParamValue(\"navRuleStream\"))){tools.appendString(\"<span><a id='pui_filter' tabIndex='0' " + strFilterTitle + ariaLabel + strFilterClass + "></a></span>\");}";
              }
              else {
                rowCont = rowCont + "tools.appendString(\"<span><a id='pui_filter' tabIndex='0' " + strFilterTitle + ariaLabel + strFilterClass + "></a></span>\");";
              }
              rowCont = rowCont + "}";

              rowCont = rowCont + "else{";

              if (bDisplayColumnMenu) {
                rowCont = rowCont + "\nif (\"FILTERED\".equals(tools.getParamValue(\"filterState\")) && !StringUtils.isBlank(tools.getParamValue(\"navRuleStream\"))){";
              }
              rowCont = rowCont + "tools.appendString(\"<span><span id='pui_filter'  tabindex = '0' title='\");if(\"FILTERED\".equals(tools.getParamValue(\"filterState\"))){tools.appendString(tools.getLocalizedTextForString(\".pyCaption\", \"filteredcolumn\", StreamBuilder.FMT_NORMAL));}else{tools.appendString(tools.getLocalizedTextForString(\".pyCaption\", \"Enter to filter\", StreamBuilder.FMT_NORMAL));}tools.appendString(\"' " + strFilterClass + "></span></span>\");";

              if (bDisplayColumnMenu) {
                rowCont = rowCont + "}";
              }
              if (bDisplayColumnMenu) {
                rowCont = rowCont + "\nif (\"FILTERED\".equals(tools.getParamValue(\"filterState\")) && !StringUtils.isBlank(tools.getParamValue(\"navRuleStream\"))){tools.appendString(\"<span><a id='pui_filter' tabIndex='0' " + strFilterTitle + ariaLabel + strFilterClass + "></a></span>\");}";
              }
              else {
                rowCont = rowCont + "tools.appendString(\"<span><a id='pui_filter' tabIndex='0' " + strFilterTitle + ariaLabel + strFilterClass + "></a></span>\");";
              }

              rowCont = rowCont + "}";
              rowCont = rowCont + propertySecurityEnd;
            }

            rowCont = rowCont + "\n\t\t\t\t\t\t\t\t\ttools.appendString(\"</div>\");";
          }
        }
        else if ((!bPXFixed) && (!bPercent) && (!bPXAuto) && (!bTreegrid)) {
          // Plain grids wrap header content in a sort wrapper that carries the sort and filter
          // markup.
          if ((!bHorizontal) && (rowNumber == 1)) {
            rowCont = "if(!pzAuto.getBrowserUtils().isIE()){ \n\t\t\t\t\t\t\t\t\ttools.appendString(\"<div class='sortWrap'>\"); } \n\t\t\t\t\t\t\t\t\ttools.appendString(\"<div\"); if(pzAuto.getBrowserUtils().isIE()){ \n\t\t\t\t\t\t\t\t\ttools.appendString(\"style='" + strstylewidth + "'\"); } \n\t\t\t\t\t\t\t\t\ttools.appendString(\"class='oflowSort'\");tools.appendString(\"aria-describedby='titleDesc" + titleDescSuffix + "'\"); tools.appendString(\"><span class='wspan'></span><div class='cellIn'>\");" + rowCont;
            if ((bColumnSorting) || (bColumnFiltering)) {
              rowCont = rowCont + propertySecurityStart;
            }
            if (bColumnFiltering) {
              rowCont = rowCont + "\n\t\t\t\t\t\t\t\tClipboardPage " + tools.getParamValue("fcUniquePageName") + " = tools.findPage(tools.getParamValueCSF(\"pyGridFilterCriteriaPage\"));";
            }
            rowCont = rowCont + "\n\t\t\t\t\t\t\t\t\ttools.appendString(\"</div>";
            if (bColumnSorting) {
              rowCont = rowCont + "if(\"\".equals(tools.getParamValue(\"sortProperty\"))){       tools.putParamValue(\"columnSortOrder\",\"" + pyColumnSortType + "\");  }else{      if(\"" + strLabelFor + "\".equals(tools.getParamValue(\"sortProperty\"))){          tools.putParamValue(\"columnSortOrder\",tools.getParamValue(\"sortType\"));     }   }       " + "if(\"ASC\".equals(tools.getParamValue(\"columnSortOrder\"))){       tools.putParamValue(\"sortTitleText\",\"columnsorted_asc\");    }" + "else if(\"DESC\".equals(tools.getParamValue(\"columnSortOrder\"))){        tools.putParamValue(\"sortTitleText\",\"columnsorted_desc\");   }" + "else{      tools.putParamValue(\"sortTitleText\",\"Enter to sort\");   }";
              rowCont = rowCont + "tools.appendString(\"<div id='titleDesc" + titleDescSuffix + "' class='gridSortTitleDesc' aria-live='assertive'>\");tools.appendString(tools.getLocalizedTextForString(\".pyCaption\", tools.getParamCSF(\"sortTitleText\"), StreamBuilder.FMT_NORMAL));tools.appendString(\"</div>\");";
              rowCont = rowCont + "tools.appendString(\"<span id='sort'\"); if(\"ASC\".equals(tools.getParamValue(\"columnSortOrder\")) || \"DESC\".equals(tools.getParamValue(\"columnSortOrder\"))){  tools.appendString(\"tabIndex='0'\"); } tools.appendString(\"" + "class='highlight-ele " + sortStyle + "' " + titleAttr + ">&nbsp;</span>\");";
              rowCont = rowCont + "tools.putParamValue(\"columnSortOrder\",\"\");tools.putParamValue(\"sortTitleText\",\"\");";
            }
            if (bColumnFiltering) {
              rowCont = rowCont + "if(" + tools.getParamValue("fcUniquePageName") + "!=null && !" + tools.getParamValue("fcUniquePageName") + ".getProperty(\"pyColumnFilterCriteria\").getPageValue(\"" + colName + "\").isEmpty() && " + tools.getParamValue("fcUniquePageName") + ".getProperty(\"pyColumnFilterCriteria\").getPropertyValue(\"" + colName + "\").getStringValue(\"pyFilterCriteriaType\")!=\"\" && " + tools.getParamValue("fcUniquePageName") + ".getProperty(\"pyColumnFilterCriteria\").getPropertyValue(\"" + colName + "\").getStringValue(\"pyFilterCriteriaType\")!=\"none\"){tools.putParamValue(\"filterState\",\"FILTERED\");}";
              rowCont = rowCont + "else{ tools.putParamValue(\"filterState\",\"NOTFILTERED\"); }";
              rowCont = rowCont + "if(pzAuto.evaluateWhen(\"BrowserIsFireFox\",null, true)){";
              rowCont = rowCont + "tools.appendString(\"<span><span aria-describedby=\\\"filterTitle" + titleDescSuffix + "\\\" id='pui_filter' tabIndex='0' title='\");if(\"FILTERED\".equals(tools.getParamValue(\"filterState\"))){tools.appendString(tools.getLocalizedTextForString(\".pyCaption\", \"filteredcolumn\", StreamBuilder.FMT_NORMAL));}else{tools.appendString(tools.getLocalizedTextForString(\".pyCaption\", \"Enter to filter\", StreamBuilder.FMT_NORMAL));}tools.appendString(\"' " + strFilterClass + "></span><span id=\\\"filterTitle" + titleDescSuffix + "\\\" class='gridSortTitleDesc'>" + "\");if(\"FILTERED\".equals(tools.getParamValue(\"filterState\"))){tools.appendString(tools.getLocalizedTextForString(\".pyCaption\", \"filteredcolumn\", StreamBuilder.FMT_NORMAL));}else{tools.appendString(tools.getLocalizedTextForString(\".pyCaption\", \"Enter to filter\", StreamBuilder.FMT_NORMAL));}tools.appendString(\"</span></span>\");";
              rowCont = rowCont + "}";
              rowCont = rowCont + "else{";
              rowCont = rowCont + "tools.appendString(\"<span><span id='pui_filter' tabIndex='0' title='\");if(\"FILTERED\".equals(tools.getParamValue(\"filterState\"))){tools.appendString(tools.getLocalizedTextForString(\".pyCaption\", \"filteredcolumn\", StreamBuilder.FMT_NORMAL));}else{tools.appendString(tools.getLocalizedTextForString(\".pyCaption\", \"Enter to filter\", StreamBuilder.FMT_NORMAL));}tools.appendString(\"' " + strFilterClass + "></span></span>\");";
              rowCont = rowCont + "}";
            }
            if ((bColumnSorting) || (bColumnFiltering)) {
              rowCont = rowCont + propertySecurityEnd;
            }
            rowCont = rowCont + "</div>\"); if(!pzAuto.getBrowserUtils().isIE()){ \n\t\t\t\t\t\t\t\t\ttools.appendString(\"</div>\"); }";
          }
        }
        else if (bResizableCell) {
          // Resizable cells build their header content from divs for overflow, sorting and
          // filtering.
          if ((!bHorizontal) && (rowNumber == 1)) {
            String strDivClass = "divCont";
            // Wrapped headers add wrapHeader, and wordBreak on top of it.
            if (bWrap) {
              strDivClass = strDivClass + " wrapHeader";
              String strBreakLongWord = pg_thisCell.getString("pyBreakLongWord");
              if (strBreakLongWord.equals("true"))
                strDivClass = strDivClass + " wordBreak";
            }
            // Report fields starting with @@ are normalised before being compared with the sort
            // property.
            if ((tools.getParamValue("bReportDefinition").equals("true")) && (strLabelFor.startsWith("@@")))
            {
              strLabelFor = site$45(strLabelFor);
            }
            // These runtime locals hold the sort indicator and order markup. They are filled only
            // when the initial sort is displayed.
            assembler.emitln("String sortImgHTML = \"\";");
            assembler.emitln("String sortNoHTML = \"\";");
            assembler.emitln("String strFieldValue = \"" + strLabelFor + "\";");

            if (tools.getParamValue("bReportDefinition").equals("true")) {
              // Dynamic report columns take their sort order and type from the arguments; others
              // use the configured values.
              if ((bDynamicRDGrid) && (bDynamicColumn)) {
                assembler.emitln("String sortOrder = strSortOrder;");
                assembler.emitln("String sortType = strSortType;");
                assembler.emitln("String maxSortOrder = tools.getParamValue(\"maxSortOrder\");");
                assembler.emitln("strFieldValue = tools.getParamValue(\"sortField\");");
                assembler.emitln("tools.putParamValue(\"columnSortOrder\",sortType);");
              }
              else {
                assembler.emitln("String sortOrder = \"" + pySortOrder + "\";");
                assembler.emitln("String sortType = \"" + pySortType + "\";");
                assembler.emitln("String maxSortOrder = \"" + tools.getParamValue("maxSortOrder") + "\";");
              }
              assembler.emitln("String strSortProperty = tools.getParamValue(\"sortProperty\");");
              if (bDynamicColumn) {
                assembler.emitln("if(tools.getParamAsBoolean(ImmutablePropertyInfo.MODE_STRING,\"stableSort\"))");
                assembler.emitln("strSortProperty = \"\";");
              }
              // A user-chosen sort overrides the configured order. The clicked column gets order 1
              // and type DESC when no type is given, and every other column is cleared.
              assembler.emitln("if(!\"\".equals(strSortProperty) && strFieldValue.equals(strSortProperty)){");
              assembler.emitln("   sortOrder = \"1\";");
              assembler.emitln("   if(!\"\".equals(tools.getParamValue(\"sortType\")))");
              assembler.emitln("   sortType = tools.getParamValueCSF(\"sortType\");");
              assembler.emitln("   else   sortType = \"DESC\";");
              assembler.emitln("}else if(!\"\".equals(strSortProperty) && !strFieldValue.equals(strSortProperty)){");
              assembler.emitln("   sortOrder = \"\"; sortType = \"\"; ");
              assembler.emitln("}");

              // The sort type is spliced into the class list at run time, giving for example
              // pointerStyle DESC.
              sortStyle = "pointerStyle \");  tools.appendString(sortType); tools.appendString(\" ";
              if (bDisplayInitialSort) {
                // With initial sort display on, the indicator spans are written instead of the
                // sort class.
                sortStyle = "pointerStyle ";
                if (bLocalize)
                  assembler.emitln("boolean bLocalize = true;");
                else {
                  assembler.emitln("boolean bLocalize = false;");
                }
                // A sort order of 99999 is treated as unsorted. The order superscript is shown
                // only when no user sort is active and more than one sort column exists.
                assembler.emitln("if(!StringUtils.isBlank(sortType) && !StringUtils.isBlank(sortOrder) && !\"99999\".equalsIgnoreCase(sortOrder))");
                assembler.emitln("{");
                assembler.emitln("   String typeTitle = bLocalize?tools.getLocalizedTextForString(\".pyCaption\", \"Ascending Order\", StreamBuilder.FMT_NORMAL):\"Ascending Order\";");
                assembler.emitln("   String orderTitle = bLocalize?tools.getLocalizedTextForString(\".pyCaption\", \"Sort Order\", StreamBuilder.FMT_NORMAL):\"Sort Order\";");
                assembler.emitln("   if(\"DESC\".equalsIgnoreCase(sortType))");
                assembler.emitln("   typeTitle = bLocalize?tools.getLocalizedTextForString(\".pyCaption\", \"Descending Order\", StreamBuilder.FMT_NORMAL):\"Descending Order\";");
                assembler.emitln("   sortImgHTML = \"<span id='sort' tabindex='0' class='highlight-ele sortable sort-\"+sortType.toUpperCase()+\"' title='\"+typeTitle+\"'></span>\";");
                assembler.emitln("if(\"\".equals(strSortProperty) && !maxSortOrder.equals(\"1\"))");
                assembler.emitln("{");
                assembler.emitln("   sortOrder = bLocalize?PRNumberFormat.format(null,PRNumberFormat.DEFAULT_INTEGER,false,null,Integer.valueOf(sortOrder)):sortOrder; ");
                assembler.emitln("   sortNoHTML = \"<sup title='\"+orderTitle+\"' data-sort-order='\"+sortOrder+\"'>\"+sortOrder+\"</sup>\";");
                assembler.emitln("}");
                assembler.emitln("}");
              }
            }

            String cellInFH = "";
            // Frozen headers of dynamic report columns use an auto height and the cellInFH class.
            if ((bDynamicRDGrid) && (bDynamicColumn) && (bFreezeHeader)) {
              strDivHeight = "height:auto";
              cellInFH = " cellInFH";
            }

            StringBuffer rowElement1 = new StringBuffer();
            // A dynamic header with a custom section streams that section, closes the th and
            // returns early, so none of the default header markup is emitted.
            if ((bDynamicColumn) && (bHeader)) {
              rowElement1.append("");
              rowElement1.append("if(null != headerCellSection) {");
              rowElement1.append("StringMap keys = new HashStringMap();");
              rowElement1.append("keys.putString(\"pxObjClass\", \"Rule-HTML-Section\");");
              rowElement1.append("keys.putString(\"pyStreamName\", headerCellSection);");
              rowElement1.append("tools.appendString(tools.getStream(keys, null));");
              rowElement1.append("tools.appendString(\"</th>\");");
              rowElement1.append("return;");
              rowElement1.append("}");
            }
            String tempRowCont = rowCont;

            String filterAppliedClass = bColumnFiltering ? " filterapplied" : "";
            // The earlier content becomes the inner text of cellIn, nested inside overflow and
            // tab-stop divs.
            rowCont = rowElement1.toString() +
              "if(!(pzAuto.getBrowserUtils().isIE() || pzAuto.getBrowserUtils().isEdge())){\n\t\t\t\t\t\t\t\t\ttools.appendString(\"<DIV class='oflowDiv'\"); if(pzAuto.getBrowserUtils().isSafari() || pzAuto.getBrowserUtils().isChrome()){ \n\t\t\t\t\t\t\t\t\ttools.appendString(\"style='" + strDivHeight + "'\"); } " + "\n\t\t\t\t\t\t\t\t\ttools.appendString(\">\"); } " + "\n\t\t\t\t\t\t\t\t\ttools.appendString(\"<div tabindex=0 \"); " + "\n\t\t\t\t\t\t\t\t\ttools.appendString(\"class='" + strDivClass + " " + alignmentClassName + filterAppliedClass + "'\");";
            if (bColumnSorting) {
              rowCont = rowCont + "if(!pzAuto.getBrowserUtils().isIE()){" + "tools.appendString(\"aria-describedby='titleDesc" + titleDescSuffix + "'\");}";
            }

            rowCont = rowCont + "tools.appendString(\"><span class='wspan'></span><div class='cellIn " + cellInFH + "'\");";
            // For example, a column width of 150 limits a sorted header's text to 115px, leaving
            // room for the sort icon.
            if ((bColumnSorting) && (bDynamicColumn) && (cp_pyCells.size() > 1))
            {
              rowCont = rowCont + "if(\"ASC\".equals(tools.getParamValue(\"columnSortOrder\")) || \"DESC\".equals(tools.getParamValue(\"columnSortOrder\"))){String colWidth = (Integer.parseInt(strColumnWidth)- 35)+\"px\";  tools.appendString(\"style='max-width:\"+colWidth+\"; overflow:hidden;text-overflow:ellipsis;'\");}";
            }
            rowCont = rowCont + "tools.appendString(\">\");" + tempRowCont;
            rowCont = rowCont + "if(!pzAuto.getBrowserUtils().isIE()){\n\t\t\t\t\t\t\t\t\ttools.appendString(\"</div>\");}";

            if (bColumnSorting) {
              rowCont = rowCont + propertySecurityStart;
              rowCont = rowCont + "if(\"\".equals(tools.getParamValue(\"sortProperty\"))){ \n";
              if ((bDynamicRDGrid) && (bDynamicColumn))
                rowCont = rowCont + "tools.putParamValue(\"columnSortOrder\",strSortType); ";
              else {
                rowCont = rowCont + "tools.putParamValue(\"columnSortOrder\",\"" + pyColumnSortType + "\");";
              }
              rowCont = rowCont + "\n" + "}else{\n" + "if(strFieldValue.equals(tools.getParamValue(\"sortProperty\"))){\n" + "tools.putParamValue(\"columnSortOrder\",tools.getParamValue(\"sortType\"));       \n" + "} \n" + "}\n" + "       if(\"ASC\".equals(tools.getParamValue(\"columnSortOrder\"))){   \n" + "  tools.putParamValue(\"sortTitleText\",\"columnsorted_asc\");    \n" + "}else \n" + "if(\"DESC\".equals(tools.getParamValue(\"columnSortOrder\"))){    \n" + "  tools.putParamValue(\"sortTitleText\",\"columnsorted_desc\");   \n" + "}else{    \n" + "  tools.putParamValue(\"sortTitleText\",\"Enter to sort\");   \n" + "}";

              rowCont = rowCont + "if(!pzAuto.getBrowserUtils().isIE()){tools.appendString(\"<div id='titleDesc" + titleDescSuffix + "' class='gridSortTitleDesc' aria-live='assertive'>\");tools.appendString(tools.getLocalizedTextForString(\".pyCaption\", tools.getParamCSF(\"sortTitleText\"), StreamBuilder.FMT_NORMAL));tools.appendString(\"</div>\");}";

              rowCont = rowCont + "if(pzAuto.getBrowserUtils().isIE()){ if(\"ASC\".equals(tools.getParamValue(\"columnSortOrder\")) || \"DESC\".equals(tools.getParamValue(\"columnSortOrder\"))){tools.appendString(\"<span id='titleDesc" + titleDescSuffix + "' class='gridSortTitleDesc' aria-live='assertive'>\");tools.appendString(tools.getLocalizedTextForString(\".pyCaption\", tools.getParamCSF(\"sortTitleText\"), StreamBuilder.FMT_NORMAL));tools.appendString(\"</span>\");}" + "else{tools.appendString(\"<span id='titleDesc" + titleDescSuffix + "' class='gridSortTitleDesc' aria-live='assertive'>\");tools.appendString(tools.getLocalizedTextForString(\".pyCaption\", tools.getParamCSF(\"sortTitleText\"), StreamBuilder.FMT_NORMAL));tools.appendString(\"</span>\");}\n" + "\t\t\t\t\t\t\t\t\ttools.appendString(\"</div>\");}";

              // The sort span is written only when the initial sort display is off; otherwise the
              // indicator markup is used.
              if (!bDisplayInitialSort) {
                rowCont = rowCont + "\ntools.appendString(\"<span id='sort'\"); \n" + "if(\"ASC\".equals(tools.getParamValue(\"columnSortOrder\")) || \"DESC\".equals(tools.getParamValue(\"columnSortOrder\"))){ \n" + " tools.appendString(\"tabIndex='0'\"); \n" + "} \n" + "tools.appendString(\"class='highlight-ele " + sortStyle + "' " + titleAttr + ">\");";
                rowCont = rowCont + "if(pzAuto.getBrowserUtils().isIE() && (\"ASC\".equals(tools.getParamValue(\"columnSortOrder\")) || \"DESC\".equals(tools.getParamValue(\"columnSortOrder\")))){tools.appendString(\"<span id='titleDesc" + titleDescSuffix + "' class='gridSortTitleDesc' aria-live='assertive'>\");tools.appendString(tools.getLocalizedTextForString(\".pyCaption\", tools.getParamCSF(\"sortTitleText\"), StreamBuilder.FMT_NORMAL));tools.appendString(\"</span>\");}";

                rowCont = rowCont + "tools.appendString(\"</span>\");";
              }

              rowCont = rowCont + "\ntools.appendString(sortImgHTML+sortNoHTML);";
              rowCont = rowCont + "tools.putParamValue(\"columnSortOrder\",\"\");tools.putParamValue(\"sortTitleText\",\"\");";
              rowCont = rowCont + propertySecurityEnd;
            }
            else {
              rowCont = rowCont + "if(pzAuto.getBrowserUtils().isIE()){\n\t\t\t\t\t\t\t\t\ttools.appendString(\"</div>\");}";
            }
            rowCont = rowCont + "\n\t\t\t\t\t\t\t\t\ttools.appendString(\"</div>\");";

            // Filter markup is wrapped in the security check and reads this column's filter state
            // first.
            if (bColumnFiltering) {
              rowCont = rowCont + propertySecurityStart;
              rowCont = rowCont + "\n\t\t\t\t\t\t\t\tClipboardPage " + tools.getParamValue("fcUniquePageName") + " = tools.findPage(tools.getParamValueCSF(\"pyGridFilterCriteriaPage\"));";
              if (bDynamicRDGrid) {
                if (bDynamicColumn)
                {
                  rowCont = rowCont + "if(" + tools.getParamValue("fcUniquePageName") + "!=null && !" + tools.getParamValue("fcUniquePageName") + ".getProperty(\"pyColumnFilterCriteria\").getPageValue(tools.getParamValue(\"RDColumnName\")).isEmpty() && " + tools.getParamValue("fcUniquePageName") + ".getProperty(\"pyColumnFilterCriteria\").getPropertyValue(tools.getParamValue(\"RDColumnName\")).getStringValue(\"pyFilterCriteriaType\")!=\"\" && " + tools.getParamValue("fcUniquePageName") + ".getProperty(\"pyColumnFilterCriteria\").getPropertyValue(tools.getParamValue(\"RDColumnName\")).getStringValue(\"pyFilterCriteriaType\")!=\"none\"){tools.putParamValue(\"filterState\",\"FILTERED\");}";
                }
                else {
                  rowCont = rowCont + "if(" + tools.getParamValue("fcUniquePageName") + "!=null && !" + tools.getParamValue("fcUniquePageName") + ".getProperty(\"pyColumnFilterCriteria\").getPageValue(subScriptForColumn).isEmpty() && " + tools.getParamValue("fcUniquePageName") + ".getProperty(\"pyColumnFilterCriteria\").getPropertyValue(subScriptForColumn).getStringValue(\"pyFilterCriteriaType\")!=\"\" && " + tools.getParamValue("fcUniquePageName") + ".getProperty(\"pyColumnFilterCriteria\").getPropertyValue(subScriptForColumn).getStringValue(\"pyFilterCriteriaType\")!=\"none\"){tools.putParamValue(\"filterState\",\"FILTERED\");}";
                }
              }
              else
              {
                rowCont = rowCont + "if(" + tools.getParamValue("fcUniquePageName") + "!=null && !" + tools.getParamValue("fcUniquePageName") + ".getProperty(\"pyColumnFilterCriteria\").getPageValue(\"" + colName + "\").isEmpty() && " + tools.getParamValue("fcUniquePageName") + ".getProperty(\"pyColumnFilterCriteria\").getPropertyValue(\"" + colName + "\").getStringValue(\"pyFilterCriteriaType\")!=\"\" && " + tools.getParamValue("fcUniquePageName") + ".getProperty(\"pyColumnFilterCriteria\").getPropertyValue(\"" + colName + "\").getStringValue(\"pyFilterCriteriaType\")!=\"none\"){tools.putParamValue(\"filterState\",\"FILTERED\");}";
              }
              rowCont = rowCont + "else{ tools.putParamValue(\"filterState\",\"NOTFILTERED\"); }";

              rowCont = rowCont + "if(pzAuto.evaluateWhen(\"BrowserIsFireFox\",null, true)){";
              if (bDisplayColumnMenu) {
                rowCont = rowCont + "\nif (\"FILTERED\".equals(tools.getParamValue(\"filterState\")) && !StringUtils.isBlank(tools.getParamValue(\"navRuleStream\"))){";
              }
              rowCont = rowCont + "tools.appendString(\"<span><span aria-describedby=\\\"filterTitle" + titleDescSuffix + "\\\" id='pui_filter' tabIndex='0' title='\");if(\"FILTERED\".equals(tools.getParamValue(\"filterState\"))){tools.appendString(tools.getLocalizedTextForString(\".pyCaption\", \"filteredcolumn\", StreamBuilder.FMT_NORMAL));}else{tools.appendString(tools.getLocalizedTextForString(\".pyCaption\", \"Enter to filter\", StreamBuilder.FMT_NORMAL));}tools.appendString(\"' " + strFilterClass + "></span><span id=\\\"filterTitle" + titleDescSuffix + "\\\" style=\\\"display:none;\\\">\");if(\"FILTERED\".equals(tools.getParamValue(\"filterState\"))){tools.appendString(tools.getLocalizedTextForString(\".pyCaption\", \"filteredcolumn\", StreamBuilder.FMT_NORMAL));}else{tools.appendString(tools.getLocalizedTextForString(\".pyCaption\", \"Enter to filter\", StreamBuilder.FMT_NORMAL));}tools.appendString(\"</span></span>\");";
              if (bDisplayColumnMenu) {
                rowCont = rowCont + "}";
              }
              if (bDisplayColumnMenu) {
                rowCont = rowCont + "\nif (\"FILTERED\".equals(tools.getParamValue(\"filterState\")) && !StringUtils.isBlank(tools.getParamValue(\"navRuleStream\"))){tools.appendString(\"<span><a id='pui_filter' tabIndex='0' " + strFilterTitle + ariaLabel + strFilterClass + "></a></span>\");}";
              }
              else {
                rowCont = rowCont + "tools.appendString(\"<span><a id='pui_filter' tabIndex='0' " + strFilterTitle + ariaLabel + strFilterClass + "></a></span>\");";
              }
              rowCont = rowCont + "}";
              rowCont = rowCont + "else{";
              // Accessible mode gets a span filter. Otherwise, unexposed properties get a filter
              // link only when filtering on unexposed columns is allowed.
              rowCont = rowCont + "if(pzAuto.evaluateWhen(\"isAccessible\",null, true)){";
              if (bDisplayColumnMenu) {
                rowCont = rowCont + "\nif (\"FILTERED\".equals(tools.getParamValue(\"filterState\")) && !StringUtils.isBlank(tools.getParamValue(\"navRuleStream\"))){";
              }
              rowCont = rowCont + "tools.appendString(\"<span><span id='pui_filter' tabindex = '0'  title='\");if(\"FILTERED\".equals(tools.getParamValue(\"filterState\"))){tools.appendString(tools.getLocalizedTextForString(\".pyCaption\", \"filteredcolumn\", StreamBuilder.FMT_NORMAL));}else{tools.appendString(tools.getLocalizedTextForString(\".pyCaption\", \"Enter to filter\", StreamBuilder.FMT_NORMAL));}tools.appendString(\"' " + strFilterClass + "></span></span>\");";
              if (bDisplayColumnMenu) {
                rowCont = rowCont + "}";
              }
              rowCont = rowCont + "}else{" + "\nString bFilterExposedCols = \"" + bFilterExposedCols + "\" ; " + "\nif(!\"unexposed\".equals(tools.getParamValue(\"pzPropertyType\")) || bFilterExposedCols.equals(\"true\")){";
              if (bDisplayColumnMenu) {
                rowCont = rowCont + "\nif (\"FILTERED\".equals(tools.getParamValue(\"filterState\")) && !StringUtils.isBlank(tools.getParamValue(\"navRuleStream\"))){tools.appendString(\"<span><a id='pui_filter' tabIndex='0' " + strFilterTitle + ariaLabel + strFilterClass + "></a></span>\");}";
              }
              else {
                rowCont = rowCont + "tools.appendString(\"<span><a id='pui_filter' tabIndex='0' " + strFilterTitle + ariaLabel + strFilterClass + "></a></span>\");";
              }
              // pzPropertyType is cleared after each check, so it applies to one column only.
              rowCont = rowCont + "}tools.putParamValue(\"pzPropertyType\",\"\");}";
              rowCont = rowCont + "}";

              // When dynamic columns have been inserted before this column, its trailing number in
              // the filter subscript is shifted by the count minus one. For example, column 4 with
              // 3 dynamic columns becomes 6.
              if (bDynamicRDGrid) {
                // Shift the filter subscript past any dynamic columns inserted before this one
                rowCont = rowCont + "\n\t\t\tint dynamicColumnIndex = tools.getParamAsInteger(ImmutablePropertyInfo.TYPE_INTEGER, \"dynamicColumnIndex\");";
                rowCont = rowCont + "int dynamicColsCount = 0;";
                rowCont = rowCont + "if(!\"\".equals(tools.getParamValueCSF(\"dynamicColCount\"))) {";
                rowCont = rowCont + "dynamicColsCount = tools.getParamAsInteger(ImmutablePropertyInfo.TYPE_INTEGER,\"dynamicColCount\");";
                rowCont = rowCont + "}";
                rowCont = rowCont + "\n\t\t\tif(columnNumberDT > dynamicColumnIndex){";
                rowCont = rowCont + "\n\t\t\tint newColumnIndex = columnNumber +(dynamicColsCount-1);";
                // For example, subscript Name4 with columnNumber 4 and 3 dynamic columns becomes
                // Name6.
                rowCont = rowCont + "\n\t\tint lastIndexposition = subScriptForColumn.lastIndexOf(\"\"+columnNumber);";
                rowCont = rowCont + "\n\t\t\t\tif(lastIndexposition > -1){";
                rowCont = rowCont + "\n\t\tsubScriptForColumn = subScriptForColumn.substring(0,lastIndexposition)+newColumnIndex;";
                rowCont = rowCont + "\n\t\t\t\t}";
                rowCont = rowCont + "\n\t\t\t}";
              }
              rowCont = rowCont + propertySecurityEnd;
            }
            else {
              rowCont = rowCont + "if(pzAuto.getBrowserUtils().isIE()){ \n\t\t\t\t\t\t\t\t\ttools.appendString(\"<span style='position:absolute; top:0px; right: 0px;'>&nbsp;</span>\"); } ";
            }
            // Dynamic columns recompute the security check at run time and clear the column menu
            // stream for secured properties.
            if (bDynamicColumn) {
              rowCont = rowCont + "dataColumnProp = " + methodArgEight + ";";
              rowCont = rowCont + "dataColumnProp = pega_uiengine_grid.pzNormalizeKey(dataColumnProp);";
              rowCont = rowCont + "classesMap = (java.util.Map) tools.getParameterPage().get(\"currentClassesMap\");";
              rowCont = rowCont + "dataPropClass = null;";
              rowCont = rowCont + "if(classesMap != null){";
              rowCont = rowCont + "dataPropClass = (String) classesMap.get(dataColumnProp);";
              rowCont = rowCont + "}";
              rowCont = rowCont + "lastDotIndex = dataColumnProp.lastIndexOf(\".\");";
              rowCont = rowCont + "dataColumnProp = dataColumnProp.substring(lastDotIndex+1);";
              rowCont = rowCont + "bSecured= tools.getAuthorizationHandle().getABACSecurityPolicyEngine().isPropertySecured(dataPropClass, dataColumnProp,tools);";
              // A filtered column sets columnMenuPrefix to move, which rewrites the menu class to
              // move-column-menu columnMenu. The prefix is cleared after use.
              rowCont = rowCont + "\nString navRuleStreamVal = tools.getParamValue(\"navRuleStream\");\nif(bSecured)\n{\n navRuleStreamVal=\"\";\n}\nString navRuleStream = \"<span id='pui_menu' filterType='\"+filterType+\"'>\"+navRuleStreamVal+\"</span>\";\nif(!\"\".equals(tools.getParamValue(\"columnMenuPrefix\")) && tools.getParamValue(\"columnMenuPrefix\")!= null){\ntools.appendString(navRuleStream.replace(\"columnMenu\",tools.getParamValue(\"columnMenuPrefix\")+\"-column-menu columnMenu\"));\n}else{\ntools.appendString(navRuleStream);\n}\ntools.putParamValue(\"columnMenuPrefix\",\"\");";
            }

            rowCont = rowCont + "if(!(pzAuto.getBrowserUtils().isIE() || pzAuto.getBrowserUtils().isEdge())){ \n\t\t\t\t\t\t\t\t\ttools.appendString(\"</DIV>\"); }";
          }
          else {
            // Non-header resizable cells wrap their content in overflow and container divs.
            rowCont = "if(!pzAuto.getBrowserUtils().isIE()){ \n\t\t\t\t\t\t\t\t\ttools.appendString(\"<DIV class='oflowDiv'\"); if(pzAuto.getBrowserUtils().isSafari() || pzAuto.getBrowserUtils().isChrome()){ \n\t\t\t\t\t\t\t\t\ttools.appendString(\"style='" + strDivHeight + "'\"); } \n\t\t\t\t\t\t\t\t\ttools.appendString(\">\"); } \n\t\t\t\t\t\t\t\t\ttools.appendString(\"<div class='divCont'><span class='wspan'></span><div class='cellIn'>\");" + rowCont + "\n\t\t\t\t\t\t\t\t\ttools.appendString(\"</div></div>\"); if(!pzAuto.getBrowserUtils().isIE()){ \n\t\t\t\t\t\t\t\t\ttools.appendString(\"</DIV>\"); }";
          }
        } else {
          String cellInFH = "";
          if ((bDynamicRDGrid) && (bDynamicColumn) && (bFreezeHeader)) {
            cellInFH = " cellInFH";
          }

          if (bSizeToContainer_RTE)
            cellInFH = cellInFH + " height-percent-100";
          // Default cells use an oflowDivM wrapper, with extra classes for frozen dynamic headers
          // and size-to-container editors.
          rowCont = "if(!pzAuto.getBrowserUtils().isIE()){ \n\t\t\t\t\t\t\t\t\ttools.appendString(\"<DIV class='oflowDivM " + cellInFH + "'>\");" + rowCont + "\n\t\t\t\t\t\t\t\t\ttools.appendString(\"</DIV>\"); } else { " + rowCont + "}";
        }
      }
      // For example, height 24 gives line-height:24px on the gradient-border wrapper.
      String divInlineStyle = useHeight ? "style='line-height:" + intHeight + "px'" : "";
      // Static headers outside grids get a gradient-border div in IE8, and the plain content
      // everywhere else.
      if ((bHeader) && (!bFromGrid) && (!bTreegrid))
      {
        String divTagStart = "if(pega_uiengine_harness.pzIsBrowserIEEight(pzAuto)){";
        divTagStart = divTagStart + "\n\ttools.appendString(\"<div class='gradient-border' " + divInlineStyle + " >\");";

        String divTagEnd = "\ntools.appendString(\"</div>\");";
        divTagEnd = divTagEnd + "\n}else{";
        divTagEnd = divTagEnd + "\n\t" + rowCont;
        divTagEnd = divTagEnd + "\n}";

        rowCont = divTagStart + rowCont + divTagEnd;
      }
      // The header's sub-section flag comes from the same column in row 2; short rows leave it
      // empty.
      String cellTypeForSecInclude = "";
      if ("true".equalsIgnoreCase(pg_thisCell.getString("pyCellHeader"))) {
        ClipboardProperty cp_rows = pg_thisCell.getParentPage().getParentProperty().getParentProperty();
        ClipboardProperty cp_cells = null;
        int cell_index = pg_thisCell.getParentProperty().indexOf();
        // The sub-section check reads the type of the same column in row 2. The bounds checks
        // guard against short rows.
        if ((cp_rows.size() >= 2) && (cp_rows.getPageValue(2) != null)) {
          cp_cells = cp_rows.getPageValue(2).getProperty("pyCells");
        }
        if ((cp_cells != null) && (cp_cells.size() >= cell_index) && (cp_cells.getPageValue(cell_index) != null)) {
          cellTypeForSecInclude = cp_cells.getPageValue(cell_index).getString("pyType");
        }
      }

      String dateFormatCode = pg_thisCell.getString("pyDateFormat");
      String dateTimeFormatCode = pg_thisCell.getString("pyDateTimeFormat");
      String sortFilterProperty = pg_thisCell.getString("pySortFilterProperty");
      String dateTimeSecondCutoff = "";
      String dontShowPastFuture = null;
      // A custom date format is taken from pyCustDateTime without its surrounding quotes and
      // filtered for cross-site scripting before it is written into an attribute.
      if ("DateTime-Custom".equals(dateFormatCode)) {
        dateFormatCode = StringUtils.crossScriptingFilter(pg_thisCell.getString("pyCustDateTime").replaceAll("^\"(.*)\"$", "$1"));
      } else if ("DateTime-Custom".equals(dateTimeFormatCode)) {
        dateTimeFormatCode = StringUtils.crossScriptingFilter(pg_thisCell.getString("pyCustDateTime").replaceAll("^\"(.*)\"$", "$1"));
      }

      // The second cutoff applies only to Frame formats.
      if (("DateTime-Frame".equals(dateFormatCode)) || ("DateTime-Frame-Short".equals(dateFormatCode)) || ("DateTime-Frame".equals(dateTimeFormatCode)) || ("DateTime-Frame-Short".equals(dateTimeFormatCode)))
        dateTimeSecondCutoff = pg_thisCell.getString("pyDateTimeSecondCutoff");

      if (("DateTime-Frame-Short".equals(dateTimeFormatCode)) || ("DateTime-Frame-Short".equals(dateFormatCode))) {
        dontShowPastFuture = pg_thisCell.getStringIfPresent("pyDontShowPastFuture");
        // A missing past-future flag defaults to false.
        if (dontShowPastFuture == null) {
          dontShowPastFuture = "false";
        }
      }

      ClipboardPage sectionBodyPg = pg_thisCell;
      String strPageListClass = strPageListPropertyClass;
      for (; (sectionBodyPg != null) && (!"Embed-Harness-SectionBody".equals(sectionBodyPg.getString("pxObjClass"))); sectionBodyPg = sectionBodyPg.getParentPage());
      // For example, Address.City gives property City and page Address. .City gives an empty page,
      // which keeps the page-list class.
      int dotIndex = sortFilterProperty.lastIndexOf(".");
      String actualSortPropName = sortFilterProperty;
      String pageName = "";
      if (dotIndex >= 0) {
        actualSortPropName = sortFilterProperty.substring(dotIndex + 1);
        pageName = sortFilterProperty.substring(0, dotIndex);
      }

      if (!"".equals(pageName)) {
        ClipboardPage topPage = sectionBodyPg.getTopLevelPage();
        ClipboardProperty pcList = topPage.getProperty("pyPagesAndClasses");
        if (pcList != null) {
          Iterator pcIter = pcList.iterator();
          while (pcIter.hasNext()) {
            ClipboardPage pc = ((ClipboardProperty)pcIter.next()).getPageValue();
            String pcName = pc.getString("pyPagesAndClassesPage");
            if (pcName.equals(pageName)) {
              strPageListClass = pc.getString("pyPagesAndClassesClass");
              break;
            }
          }
        }
      }
      // Header cells are the first row of a vertical layout, or the first cell of a column-repeat
      // row.
      if (((bFirstRow) && (!bHorizontal)) || ((bHorizontal) && (cellNumber == 1)))
      {
        if (bHorizontal)
          rowId = "a" + rowNumber;
        else {
          rowId = "a" + cellNumber;
        }
        assembler.increaseIndent().emitASconst("<" + cellPrefix + " " + "title='");
        assembler.emit(columnHeaderTitleStr);
        assembler.emitASconst("' ");

        assembler.emitASconst(" " + columnHeaderRoleStr + " " + alignDataStr + " " + postValueAttrib + tourUIMeta);
        assembler.generateJSPFragment(colImportanceAttr);
        assembler.emit(strUIMeta);
        // Header ids use rowId, the same a-prefixed value that body cells put in their headers
        // attribute.
        if (bHeader) {
          assembler.emitASconst(" id='" + rowId + "'");
        }
        assembler.emitASconst(" class='");
        assembler.emit(strTDStyle);
        assembler.emitASconst("'");
        if (bDynamicColumn)
          assembler.emitASconst(" pyCellType = 'dynamic' ");
        else {
          assembler.emitASconst(" pyCellType = 'static' ");
        }
        // titleAttr closes and reopens the literal, so an empty titleAttr writes an empty string.
        assembler.emitln("tools.appendString(\"" + titleAttr + "\");");
        // Sort and filter attributes go only on visible, non-horizontal grid headers, inside the
        // security wrapper.
        if (((!strColumnSorting.equals("")) || (bColumnFiltering)) && (bFromGrid) && (!bHorizontal) && (strTDStyle.indexOf("hiddenCell") == -1))
        {
          assembler.emitln(propertySecurityStart);
          assembler.emitASconst(" " + "bSortable = '" + bColumnSorting + "'");
          if ((bColumnSorting) || (bColumnFiltering)) {
            // A quoted sort field is written as is, a dynamic report reads it at run time, and
            // others use the label field.
            if (tools.getParamValue("pySortField").indexOf("\"") > -1)
              assembler.emitASconst(" " + "sortField = '" + tools.getParamValue("pySortField") + "' ");
            else if ((bDynamicRDGrid) && (bDynamicColumn)) {
              assembler.emitln("String strSortProp = tools.getParamValue(\"sortField\"); ");
              assembler.emitln(" tools.appendString(\" sortField = '\"+strSortProp+\"' \"); ");
            }
            else {
              assembler.emitASconst(" " + "sortField = '" + strLabelFor + "' ");
            }
          }
          assembler.emitln(propertySecurityEnd);
        }
        if (("SUB_SECTION".equals(cellTypeForSecInclude)) && ((bColumnSorting) || (bColumnFiltering))) {
          assembler.emitln(propertySecurityStart);
          assembler.emitASconst(" bSecInclude = 'true' ");
          if ((bColumnFiltering) && (!"".equals(strPageListClass)) && (!"".equals(actualSortPropName))) {
            // The dictionary lookup needs both the class and the property, and adds date formats
            // only for date or date-time properties.
            ImmutablePropertyInfo propInfo = tools.getDictionary().getImmutablePropertyInfo(strPageListClass, actualSortPropName);
            if ((propInfo != null) && (propInfo.hasTypeDate())) {
              assembler.emitASconst(" data-dateFormat = '" + dateFormatCode + "' ");
            }
            if ((propInfo != null) && (propInfo.hasTypeDateTime())) {
              assembler.emitASconst(" data-dateTimeFormat = '" + dateTimeFormatCode + "' ");
            }
            if (dontShowPastFuture != null) {
              assembler.emitASconst(" data-dontShowPastFuture = '" + dontShowPastFuture + "'");
            }
            if (!"".equals(dateTimeSecondCutoff)) {
              assembler.emitASconst(" data-dateTimeCutoff = '" + dateTimeSecondCutoff + "' ");
            }
          }
          assembler.emitln(propertySecurityEnd);
        }

        // Filter attributes cover the display mode, range filtering when filters are shown by
        // format, and the control type taken from row 2.
        if ((bColumnFiltering) && (bFromGrid) && (!bHorizontal) && (strTDStyle.indexOf("hiddenCell") == -1)) {
          assembler.emitln(propertySecurityStart);
          assembler.emitASconst(" pyShowFilterUIBy = '" + pyShowFilterUIBy + "' ");
          if (((tools.getParamValue("pyColumnFilteringDropDown").equals("true")) || (tools.getParamValue("pyColumnFilteringDropDown").equals("search"))) && ("format".equals(pyShowFilterUIBy)))
          {
            assembler.emitASconst(" pyRangeFiltering = '" + pyRangeFiltering + "' ");
          }

          // The filter control type is decided by the row 2 cell in the same column.
          ClipboardProperty cp_pyRows = cp_pyCells.getParentProperty().getParentProperty();
          if (cp_pyRows != null) {
            // Row 2 is read without a null check, so it must exist here.
            ClipboardPage pg_secondRow = cp_pyRows.getPageValue(2);
            ClipboardProperty cp_secondRowCells = pg_secondRow.getProperty("pyCells");
            ClipboardProperty cp_secondRowCell = cp_secondRowCells.getPropertyValue(cellNumber);
            StringBuffer isFormattedControlBuf = new StringBuffer();
            site$46(cp_secondRowCell, isFormattedControlBuf, strPageListPropertyClass);
            assembler.emitASconst(isFormattedControlBuf.toString());
          }
          assembler.emitln(propertySecurityEnd);
        }

        // Tree grid header td cells use the height plus 2, followed by the width text.
        if ((bTreegrid) && (rowNumber == 1) && (cellPrefix.equals("td"))) {
          strStyleText = "tools.appendString(\"height:" + (intHeight + 2) + strUnit + ";\");" + strstylewidth;
        }
        assembler.emitASconst("  ");
        if (!strStyleText.equals("")) {
          assembler.emitASconst("style='");
          assembler.emit(strStyleText);
          assembler.emitASconst("'");
        }
        assembler.emitASconst(tdProp + strColSpan + ">");

        assembler.emitln(rowCont);

        assembler.emitASconst("</" + cellPrefix + ">");
      }
      else if (!bHorizontal) {
        // Vertical body cells write a td that can be suppressed at run time.
        rowId = "a" + cellNumber;
        // Body cells can suppress their own td at run time. The content still renders, so both the
        // opening and closing tags are guarded by the same flag.
        assembler.emitln("boolean bSuppressTD = \"true\".equals(tools.getParamValue(\"bSuppressTD\")); ");
        assembler.emitln("if(!bSuppressTD){ ");
        assembler.emitASconst("<" + cellPrefix + "  " + "title='");
        // Left body cells get no title.
        if (bBodyLeft)
        {
          columnHeaderTitleStr = "";
        }
        assembler.emit(columnHeaderTitleStr);
        assembler.emitASconst("' " + tabIndexStr + columnHeaderRoleStr + " " + postValueAttrib + " " + tourUIMeta);
        assembler.generateJSPFragment(colImportanceAttr);
        assembler.emit(strUIMeta);
        boolean bHeaderContent = false;
        if ((cp_thisCell.indexOf() > 1) && ((pg_thisCell.getBoolean("pyCellHeader")) || (!pg_thisCell.getString("pyValue").equals(""))))
        {
          bHeaderContent = true;
        }
        // The headers attribute links the cell to its header id.
        if ((bBodyLeft) || ((bBodyRight) && (bHeaderContent))) {
          assembler.emitASconst("headers='" + rowId + "'");
        }
        if (!strStyleText.equals("")) {
          if (bEmptyStyle) {
            assembler.emit(bEmptyStyleString);
          }
          else {
            assembler.emitASconst("style='");
            assembler.emit(strStyleText);
            assembler.emitASconst("'");
          }
        }
        assembler.emitASconst(tdProp + strColSpan);
        // Grid cells get a class attribute only when there is a class to write.
        if ((!cellPrefix.equals("li")) && (bFromGrid)) {
          if ((!strTDStyle.trim().equals("")) || (!visibleWhenActiveCssStr.trim().equals(""))) {
            assembler.emitASconst("class='");
            assembler.emit(strTDStyle);
            // Frozen dynamic report headers add cellInIFH.
            if ((bDynamicRDGrid) && (bDynamicColumn) && (bFreezeHeader)) {
              assembler.emitASconst(" cellInIFH");
            }
            assembler.emitASconst(" " + visibleWhenActiveCssStr + "'");
          }
        }
        else {
          assembler.emitASconst("class='");
          if (!"".equals(strRowClass))
            assembler.emitln("tools.appendString(" + strRowClass + ");");
          assembler.emitASconst(" ");
          assembler.emit(strTDStyle);
          assembler.emitASconst(" " + visibleWhenActiveCssStr + "'");
        }
        // Head panel cells get sort attributes inside the security check.
        if ((!strColumnSorting.equals("")) && (bFromGrid) && (!bHorizontal) && ((bHeadLeft) || (bHeadRight))) {
          assembler.emitln(propertySecurityStart);
          assembler.emitASconst(" bSortable = '" + bColumnSorting + "'");
          if (bColumnSorting) {
            assembler.emitln("tools.appendString(\"" + titleAttr + "\");");
            assembler.emitASconst(" sortField = '" + strLabelFor + "' ");
          }
          assembler.emitln(propertySecurityEnd);
        }
        if (("SUB_SECTION".equals(cellTypeForSecInclude)) && ((bColumnSorting) || (bColumnFiltering))) {
          assembler.emitln(propertySecurityStart);
          assembler.emitASconst(" bSecInclude = 'true' ");
          if ((bColumnFiltering) && (!"".equals(strPageListClass)) && (!"".equals(actualSortPropName))) {
            ImmutablePropertyInfo propInfo = tools.getDictionary().getImmutablePropertyInfo(strPageListClass, actualSortPropName);
            if ((propInfo != null) && (propInfo.hasTypeDate())) {
              assembler.emitASconst(" dateFormat = '" + dateFormatCode + "' ");
            }
            if ((propInfo != null) && (propInfo.hasTypeDateTime())) {
              assembler.emitASconst(" dateTimeFormat = '" + dateTimeFormatCode + "' ");
            }
            if (dontShowPastFuture != null) {
              assembler.emitASconst(" data-dontShowPastFuture = '" + dontShowPastFuture + "'");
            }
            if (!"".equals(dateTimeSecondCutoff)) {
              assembler.emitASconst(" data-dateTimeCutoff = '" + dateTimeSecondCutoff + "' ");
            }
          }
          assembler.emitln(propertySecurityEnd);
        }

        // Head panel cells get filter attributes, including the control type from row 2.
        if ((bColumnFiltering) && (bFromGrid) && (!bHorizontal) && ((bHeadLeft) || (bHeadRight)))
        {
          assembler.emitln(propertySecurityStart);
          assembler.emitASconst(" sortField = '" + strLabelFor + "'");
          if ((tools.getParamValue("pyColumnFilteringDropDown").equals("true")) || (tools.getParamValue("pyColumnFilteringDropDown").equals("list")))
            assembler.emitASconst(" pyShowFilterUIBy = '" + pyShowFilterUIBy + "' ");
          if (((tools.getParamValue("pyColumnFilteringDropDown").equals("true")) || (tools.getParamValue("pyColumnFilteringDropDown").equals("search"))) && ("format".equals(pyShowFilterUIBy)))
          {
            assembler.emitASconst(" pyRangeFiltering = '" + pyRangeFiltering + "' ");
          }
          ClipboardProperty cp_pyRows = cp_pyCells.getParentProperty().getParentProperty();
          if (cp_pyRows != null) {
            ClipboardPage pg_secondRow = cp_pyRows.getPageValue(2);
            ClipboardProperty cp_secondRowCells = pg_secondRow.getProperty("pyCells");
            ClipboardProperty cp_secondRowCell = cp_secondRowCells.getPropertyValue(cellNumber);
            StringBuffer isFormattedControlBuf = new StringBuffer();
            site$47(cp_secondRowCell, isFormattedControlBuf, strPageListPropertyClass);
            assembler.emitASconst(isFormattedControlBuf.toString());
          }
          assembler.emitln(propertySecurityEnd);
        }

        assembler.emitASconst(">");
        // The runtime if opened before the tag is closed here.
        assembler.emitln("} ");
        assembler.emitln("tools.putParamValue(\"pega_RLindex\",tools.getSaveValue(\"index\"));");
        assembler.emitln(rowCont);
        assembler.emitln("tools.putParamValue(\"pega_RLindex\",\"\");");
        assembler.emitln("if(!bSuppressTD){ ");
        assembler.decreaseIndent().emitASconst("</" + cellPrefix + ">");
        assembler.emitln("} ");
      }
      else {
        // This records whether the top cell of a column-repeat grid is a header. The value is
        // stored in a parameter at the end for the cells that follow.
        if ((!isTopCellHeader) && (rowNumber == 1) && (cellNumber == 2)) {
          isTopCellHeader = bHeader;
        }
        // Cell 4 of a column-repeat row is the footer column and gets no hPref or index.
        boolean isNotFooterColumn = cellNumber != 4;
        assembler.emitASconst("<" + cellPrefix + "  " + "title='");
        if (!bBodyRight) {
          assembler.emit(columnHeaderTitleStr);
        }
        assembler.emitASconst("' " + tabIndexStr + columnHeaderRoleStr + " " + tourUIMeta);
        assembler.generateJSPFragment(colImportanceAttr);
        assembler.emit(strUIMeta);
        if (isNotFooterColumn)
        {
          // hPref is the active property name at run time.
          assembler.emitASconst(" hPref='");
          assembler.emitln("tools.appendString(tools.getActiveName());");
          assembler.emitASconst("'");
        }
        if (!bFirstRow) {
          assembler.emitASconst(postValueAttrib);
          // Without row updates outside grids, only the index attributes are written.
          if ((!bAllowRowUpdate) && (!bFromGrid)) {
            if (isNotFooterColumn) {
              if (bPageGroup) {
                assembler.emitASconst(" PG_SUBSCRIPT = '" + strSubscriptCode + "'");
              }
              else {
                assembler.emitASconst("PL_INDEX = '");
                if (strIndexCode != null)
                  assembler.emitln(strIndexCode);
                assembler.emitASconst("'");
              }
              assembler.emitASconst(tdProp + strColSpan + ">");
            }
            else {
              assembler.emitASconst(">");
            }
          }
          else if (isNotFooterColumn) {
            assembler.emitASconst(" class='");
            if (!"".equals(strRowClass))
              assembler.emitln("tools.appendString(" + strRowClass + ");");
            assembler.emitASconst(" ");
            assembler.emit(strTDStyle);
            assembler.emitASconst(" " + visibleWhenActiveCssStr + "'  ");
            if (!strStyleText.equals("")) {
              assembler.emitASconst("style='");
              assembler.emit(strStyleText);
              assembler.emitASconst("'");
            }
            if (!bPageGroup) {
              String primaryPageName = "tools.getPrimaryPage().getName()";
              // For example, pressing Enter in a cell of .Items runs AppendToList with the list,
              // its class, the index, the primary page name and the append activity.
              String tempOnKeyPress = "tools.appendString(\"onkeypress=\\\"if(event.keyCode==13 && event.srcElement.tagName!='A' && event.srcElement.tagName!='BUTTON') AppendToList('" + strPageListProperty + "','" + strPageListPropertyClass + "','\");";
              if (strIndexCode != null) {
                tempOnKeyPress = tempOnKeyPress + strIndexCode;
              }
              tempOnKeyPress = tempOnKeyPress + "tools.appendString(\"','\"+" + primaryPageName + "+\"','" + strCustomAppendActivity + "', event)\\\"\");";
              // The Enter-to-append handler is added only when the ReadOnly parameter is "-1".
              assembler.emitln("if(tools.getParamValueCSF(\"ReadOnly\").equals(\"-1\")){");
              assembler.emitln(tempOnKeyPress);
              assembler.emitln("}");
            }
            // The id combines the list name and the saved index; for example, .Items with index 3
            // gives .Items3.
            assembler.emitASconst(" id='" + strPageListProperty);
            assembler.emitln("tools.appendString(tools.getSaveValue(\"index\") + \"' \");");
            if (bPageGroup) {
              assembler.emitASconst("PG_SUBSCRIPT='" + strSubscriptCode + "' ");
            }
            else {
              assembler.emitASconst("PL_INDEX = '");
              if (strIndexCode != null)
                assembler.emitln(strIndexCode);
              assembler.emitASconst("'");
            }
            assembler.emitASconst(tdProp + strColSpan + ">");
          }
          else {
            // Class and style apply only when input is enabled at run time.
            assembler.emitln("if(tools.hasInputEnabled()){");
            assembler.emitASconst(" class='");
            if (!"".equals(strRowClass))
              assembler.emitln("tools.appendString(" + strRowClass + ");");
            assembler.emitASconst(" ");
            assembler.emit(strTDStyle);
            assembler.emitASconst(" " + visibleWhenActiveCssStr + "' ");
            if (!strStyleText.equals("")) {
              assembler.emitASconst("style='");
              assembler.emit(strStyleText);
              assembler.emitASconst("'");
            }
            assembler.emitln("}");
            assembler.emitASconst(">");
          }
          assembler.emitln("tools.putParamValue(\"pega_RLindex\",tools.getSaveValue(\"index\"));");
          assembler.emitln(rowCont);
          assembler.emitln("tools.putParamValue(\"pega_RLindex\",\"\");");
          assembler.emitASconst("</" + cellPrefix + ">");
        }
        else {
          // In the first row, header cells get scope col.
          if (isNotFooterColumn) {
            if (bHeader) {
              assembler.emitASconst(" scope='col'");
            }
            assembler.emitASconst(" class='");
            assembler.emit(strTDStyle);
            assembler.emitASconst("' ");
            if (!strStyleText.equals("")) {
              assembler.emitASconst("style='");
              assembler.emit(strStyleText);
              assembler.emitASconst("'");
            }
            if (bPageGroup) {
              assembler.emitASconst("PG_SUBSCRIPT = '" + strSubscriptCode + "' >");
            }
            else {
              assembler.emitASconst("PL_INDEX = '");
              if (strIndexCode != null)
                assembler.emitln(strIndexCode);
              assembler.emitASconst("' >");
            }
          }
          else {
            assembler.emitASconst(" class='");
            assembler.emit(strTDStyle);
            assembler.emitASconst("' ");
            if (!strStyleText.equals("")) {
              assembler.emitASconst("style='");
              assembler.emit(strStyleText);
              assembler.emitASconst("'");
            }
            assembler.emitASconst(">");
          }
          assembler.emitln(" tools.putParamValue(\"pega_RLindex\",tools.getSaveValue(\"index\")); ");
          assembler.emitln(rowCont);
          assembler.emitln("tools.putParamValue(\"pega_RLindex\",\"\");");
          assembler.emitASconst("</" + cellPrefix + ">");
        }
      }
    }

    // This closes what cell 2 opened: the optional display-when block, the expandRL flag, the
    // stack frame (only pushed for non-value-lists) and the while loop.
    if ((bHorizontal) && (((cellNumber == 2) && (colSpan > 1)) || (cellNumber == 3)))
    {
      if (!strDisplayWhen.equals(""))
        assembler.emitln("}");
      assembler.emitln("tools.putParamValue(\"expandRL\",\"false\");");
      // The frame is popped only when it was pushed; for value lists no frame was created.
      if (!bValueList)
      {
        assembler.emitln("pega.popStackFrame(frame, false);");
      }
      assembler.emitln("}");
    }

    // A cell outside a column-repeat row closes its helper here. This relies on no cell2MethodObj
    // being pending when the cell started; otherwise method was never created and is still null.
    if (!bHorizontal) {
      assembler.decreaseIndent().emitln("}");

      methodName = method.close();

      assembler.restoreFocus();

      // The argument list here must mirror the parameter list declared when the method was opened.
      // For a header, that is one, two, five, six, seven, eight and nine; for a data cell, it is
      // one and two.
      if (bDynamicColumn)
      {
        if (bHeader) {
          aDocument.append("<% ").append(methodName).append("(" + methodArgOne + "," + methodArgTwo + "," + methodArgFive + "," + methodArgSix + "," + methodArgSeven + "," + methodArgEight + "," + methodArgNine + "); %>");
        }
        else {
          aDocument.append("<% ").append(methodName).append("(" + methodArgOne + "," + methodArgTwo + "); %>");
        }

      }
      else
      {
        aDocument.append("<% ").append(methodName).append("(); %>");
      }
    }
    else if (((cellNumber != 2) && (cellNumber != 3)) || ((cellNumber == 2) && (colSpan > 1)) || (cellNumber == 3))
    {
      // For example, cell 1 closes its own method, cell 2 with span 1 parks its method, and cell 3
      // closes the parked one.
      assembler.decreaseIndent().emitln("}");

      boolean cell2MethodObj = false;
      // When a stored method exists, it was left open by the second cell and is the one this cell
      // must close. Without this, the locally created method would be closed instead and the loop
      // body would be split.
      if (tools.getParameterPage().getObject("cell2MethodObj") != null)
      {
        method = (IGeneratedMethod)tools.getParameterPage().getObject("cell2MethodObj");

        cell2MethodObj = true;
      }

      // For cells other than 2 and 3 with nothing parked, the method created at the start is the
      // one closed.
      methodName = method.close();

      assembler.restoreFocus();

      aDocument.append("<% ").append(methodName).append("(); %>");

      // The stored method is removed once closed so a later row cannot close it a second time.
      if (cell2MethodObj) {
        tools.getParameterPage().remove("cell2MethodObj");
      }
    }
    else
    {
      // The second cell of a column-repeat row keeps its method open for the following cell
      tools.getParameterPage().putObject("cell2MethodObj", method);
    }

    // Skip the cells covered by this cell's column span
    for (; colSpan > 1; colSpan--) {
      if (iter_cells.hasNext()) {
        iter_cells.next();
      }
    }

    // isTopCellHeader is passed forward through a parameter so that later cells of the same grid
    // can read it.
    tools.putParamValue("isTopCellHeader", 'T', isTopCellHeader);
  }

  static
  {
    // The logger is named after the harness superclass rather than after this class.
    oLog = new LogHelper(pega_uiengine_harness.class);
  }

    /**
     * Positions in this array are read by index in getRuleSetForUnqualifiedVersion, so entries
     * must keep their order.
     */
    private final static String[] pzMetadataString = {"GenerateCellContent", "RULE-UTILITY-FUNCTION HARNESS GENERATECELLCONTENT--(CLIPBOARDP5D6D7F3B008E0E7A7CAF87FF7A199E1A #20201223T121553.178 GMT", "08-05-04", "20201223T121553.178 GMT", "Pega-UIEngine", "Final"};

    @Override
    public final String[] pzGetMetaData() {
        // The shared metadata array itself is returned rather than a copy, so a caller that writes
        // into it alters what every later caller sees.
        return pzMetadataString;
    }

    public static String[] getRuleSetForUnqualifiedVersion() {
        // Indexes 4 and 2 of the metadata array are returned in that order, so reordering
        // pzMetadataString changes this result.
        return new String[]{pzMetadataString[4], pzMetadataString[2]};
    }

    // Each call site is linked lazily on first use and cached in its own slot; a linkage failure is cached too.
    private static String site$0(final String value) {
        // Slot numbers are fixed per call site: slot 0 here, slot 1 for the bootstrap handle, and
        // slots 2 to 24 for site$1 to site$23. Two methods must never share a slot, or one would
        // invoke the other's target with the wrong type.
        Linkage$ cell$0 = Linkage$.cells.get(0);
        if (cell$0 == null) {
            try {
                // The last two arguments name the library and the signature key of the function
                // being linked; the type passed in must agree with the invokeExact call below.
                cell$0 = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzNormalizeKey", type$1(), "pega_uiengine_grid", "pzNormalizeKey--(String)"), null);
            } catch (final LinkageError error) {
                // A LinkageError raised while binding is kept in slot 0 in place of a call site,
                // so the next call reads the stored cell rather than repeating a failed link.
                cell$0 = Linkage$.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static call type to match the call site's type exactly, which
            // is why the result is cast to String here and the argument is declared as String; a
            // wider or narrower type throws WrongMethodTypeException at run time.
            return (String)((CallSite)cell$0.get()).getTarget().invokeExact(value);
        } catch (final Throwable t) {
            // Every Throwable from the call target is funnelled through Linkage$.pass, so this
            // method declares no checked exceptions even though invokeExact is declared to throw
            // Throwable.
            throw Linkage$.pass(t);
        }
    }

    private static MethodHandle handle$0() {
        // Slot 1 holds the shared bootstrap handle, separate from the call-site slots, so it is
        // looked up at most once per successful link.
        Linkage$ cell$0 = Linkage$.cells.get(1);
        if (cell$0 == null) {
            try {
                // The bootstrap handle must have exactly the shape built by type$0, (Lookup,
                // String, MethodType, Object[]) returning CallSite; if linkFunction is missing or
                // has another shape, findStatic throws and that failure is what this slot keeps.
                cell$0 = Linkage$.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", type$0()), null);
            } catch (final ReflectiveOperationException error) {
                // ReflectiveOperationException is checked, so it is converted through
                // Linkage$.failure before being kept; LinkageError below is kept as it is.
                cell$0 = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (final LinkageError error) {
                cell$0 = Linkage$.keep(1, null, error);
            }
        }
        // Every site$ method calls this first, so a failed lookup here surfaces in each of them
        // while their own slots are being linked.
        return (MethodHandle)cell$0.get();
    }

    private static MethodType type$0() {
        // Parameter order matters: the lookup, the function name, the call-site type and the extra
        // arguments, in the order linkFunction receives them.
        final Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(CallSite.class, params);
    }

    private static MethodType type$1() {
        // type$1 serves every call site taking one String and returning a String; changing it
        // changes both site$0 and site$2.
        final Class<?>[] params = {String.class};
        return MethodType.methodType(String.class, params);
    }

    private static boolean site$1(final String value) {
        Linkage$ cell$0 = Linkage$.cells.get(2);
        if (cell$0 == null) {
            try {
                cell$0 = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "IsParam", type$2(), "pega_procom_harness", "IsParam--(String)"), null);
            } catch (final LinkageError error) {
                cell$0 = Linkage$.keep(2, null, error);
            }
        }
        try {
            // The primitive boolean cast is needed for invokeExact; casting to Boolean would not
            // match the call-site type.
            return (boolean)((CallSite)cell$0.get()).getTarget().invokeExact(value);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodType type$2() {
        // Shared by the one-String boolean sites site$1, site$16, site$17 and site$19.
        final Class<?>[] params = {String.class};
        return MethodType.methodType(boolean.class, params);
    }

    /**
     * Links pzCSSAddpx in slot 3 with type$1, the same type as site$0, so the same
     * one-String-to-String invokeExact shape applies.
     */
    private static String site$2(final String value) {
        Linkage$ cell$0 = Linkage$.cells.get(3);
        if (cell$0 == null) {
            try {
                cell$0 = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzCSSAddpx", type$1(), "pega_uiengine_pzcssengine", "pzCSSAddpx--(String)"), null);
            } catch (final LinkageError error) {
                cell$0 = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)cell$0.get()).getTarget().invokeExact(value);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * Links the page-taking function through type$3, which returns String.
     */
    private static String site$3(final ClipboardPage value) {
        Linkage$ cell$0 = Linkage$.cells.get(4);
        if (cell$0 == null) {
            try {
                cell$0 = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateTourID", type$3(), "pega_uiengine_harness", "pzGenerateTourID--(ClipboardPage)"), null);
            } catch (final LinkageError error) {
                cell$0 = Linkage$.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)cell$0.get()).getTarget().invokeExact(value);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * One ClipboardPage in and a String out; site$3 casts its result to String to match.
     */
    private static MethodType type$3() {
        final Class<?>[] params = {ClipboardPage.class};
        return MethodType.methodType(String.class, params);
    }

    /**
     * The result is cast to ClipboardPage to match type$4 exactly.
     */
    private static ClipboardPage site$4(final ClipboardProperty value) {
        Linkage$ cell$0 = Linkage$.cells.get(5);
        if (cell$0 == null) {
            try {
                cell$0 = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzCheckAutoGenControl", type$4(), "pega_uiengine_pzcontrol", "pzCheckAutoGenControl--(ClipboardProperty)"), null);
            } catch (final LinkageError error) {
                cell$0 = Linkage$.keep(5, null, error);
            }
        }
        try {
            return (ClipboardPage)((CallSite)cell$0.get()).getTarget().invokeExact(value);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * Shared by site$4 and site$29, which both link pzCheckAutoGenControl in separate slots.
     */
    private static MethodType type$4() {
        final Class<?>[] params = {ClipboardProperty.class};
        return MethodType.methodType(ClipboardPage.class, params);
    }

    /**
     * site$5, site$6, site$13, site$14 and site$20 to site$22 all link the same function with the
     * same type but keep separate slots, so each call site is linked and cached on its own.
     */
    private static void site$5(final StringBuffer v1, final String v2, final String v3, final boolean v4, final boolean v5, final String v6, final ClipboardPage v7, final ClipboardPage v8) {
        Linkage$ cell$0 = Linkage$.cells.get(6);
        if (cell$0 == null) {
            try {
                // This key matches the one in the other GenerateClientWhenDiv sites; the type
                // given here must stay type$5 in all of them.
                cell$0 = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "GenerateClientWhenDiv", type$5(), "pega_uiengine_harness", "GenerateClientWhenDiv--(StringBuf7f1c95ffa01df0aaf6b0fbdbe15a9d2"), null);
            } catch (final LinkageError error) {
                cell$0 = Linkage$.keep(6, null, error);
            }
        }
        try {
            ((CallSite)cell$0.get()).getTarget().invokeExact(v1, v2, v3, v4, v5, v6, v7, v8);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodType type$5() {
        // Eight parameters in this exact order; every GenerateClientWhenDiv site passes its
        // arguments as v1 to v8 in this order.
        final Class<?>[] params = {StringBuffer.class, String.class, String.class, boolean.class, boolean.class, String.class, ClipboardPage.class, ClipboardPage.class};
        return MethodType.methodType(void.class, params);
    }

    /**
     * Same function and type as site$5, kept in slot 7; the caller uses it when the user-data page
     * is missing.
     */
    private static void site$6(final StringBuffer v1, final String v2, final String v3, final boolean v4, final boolean v5, final String v6, final ClipboardPage v7, final ClipboardPage v8) {
        Linkage$ cell$0 = Linkage$.cells.get(7);
        if (cell$0 == null) {
            try {
                cell$0 = Linkage$.keep(7, Linkage$.site(handle$0(), MethodHandles.lookup(), "GenerateClientWhenDiv", type$5(), "pega_uiengine_harness", "GenerateClientWhenDiv--(StringBuf7f1c95ffa01df0aaf6b0fbdbe15a9d2"), null);
            } catch (final LinkageError error) {
                cell$0 = Linkage$.keep(7, null, error);
            }
        }
        try {
            ((CallSite)cell$0.get()).getTarget().invokeExact(v1, v2, v3, v4, v5, v6, v7, v8);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * Links pzGenerateAdvParam in slot 8. It returns nothing and writes into the passed buffer.
     */
    private static void site$7(final StringBuffer v1, final ClipboardProperty v2, final String v3, final ClipboardPage v4) {
        Linkage$ cell$0 = Linkage$.cells.get(8);
        if (cell$0 == null) {
            try {
                cell$0 = Linkage$.keep(8, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateAdvParam", type$6(), "pega_uiengine_harness", "pzGenerateAdvParam--(StringBuffebb4b81978f9741756ab5a646f96af1c6"), null);
            } catch (final LinkageError error) {
                cell$0 = Linkage$.keep(8, null, error);
            }
        }
        try {
            ((CallSite)cell$0.get()).getTarget().invokeExact(v1, v2, v3, v4);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * Buffer, property, String and page, in the order site$7 passes them.
     */
    private static MethodType type$6() {
        final Class<?>[] params = {StringBuffer.class, ClipboardProperty.class, String.class, ClipboardPage.class};
        return MethodType.methodType(void.class, params);
    }

    /**
     * Links GenerateSectionPropertyParams in slot 9. Its output reaches the caller through the
     * passed buffer.
     */
    private static void site$8(final StringBuffer v1, final ClipboardProperty v2, final boolean v3) {
        Linkage$ cell$0 = Linkage$.cells.get(9);
        if (cell$0 == null) {
            try {
                cell$0 = Linkage$.keep(9, Linkage$.site(handle$0(), MethodHandles.lookup(), "GenerateSectionPropertyParams", type$7(), "pega_uiengine_harness", "GenerateSectionPropertyParams--(12b0c95b359d6764824177df4bc335bf"), null);
            } catch (final LinkageError error) {
                cell$0 = Linkage$.keep(9, null, error);
            }
        }
        try {
            ((CallSite)cell$0.get()).getTarget().invokeExact(v1, v2, v3);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * The boolean is primitive, to match the call's static types.
     */
    private static MethodType type$7() {
        final Class<?>[] params = {StringBuffer.class, ClipboardProperty.class, boolean.class};
        return MethodType.methodType(void.class, params);
    }

    private static String site$9(final String v1, final String v2, final String v3, final String v4, final boolean v5, final String v6, final ClipboardPage v7) {
        Linkage$ cell$0 = Linkage$.cells.get(10);
        if (cell$0 == null) {
            try {
                // site$9 to site$12 link the same function and type in slots 10 to 13; they differ
                // only by slot.
                cell$0 = Linkage$.keep(10, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateInclude", type$8(), "pega_uiengine_harness", "pzGenerateInclude--(String,Strin0517474a01c0b416798aef65abe6a296"), null);
            } catch (final LinkageError error) {
                cell$0 = Linkage$.keep(10, null, error);
            }
        }
        try {
            return (String)((CallSite)cell$0.get()).getTarget().invokeExact(v1, v2, v3, v4, v5, v6, v7);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodType type$8() {
        // Four Strings, a boolean, a String, then a page, matching the v1 to v7 order of the
        // pzGenerateInclude sites.
        final Class<?>[] params = {String.class, String.class, String.class, String.class, boolean.class, String.class, ClipboardPage.class};
        return MethodType.methodType(String.class, params);
    }

    /**
     * Slot 11, used for the input branch of a read-only-when section include.
     */
    private static String site$10(final String v1, final String v2, final String v3, final String v4, final boolean v5, final String v6, final ClipboardPage v7) {
        Linkage$ cell$0 = Linkage$.cells.get(11);
        if (cell$0 == null) {
            try {
                cell$0 = Linkage$.keep(11, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateInclude", type$8(), "pega_uiengine_harness", "pzGenerateInclude--(String,Strin0517474a01c0b416798aef65abe6a296"), null);
            } catch (final LinkageError error) {
                cell$0 = Linkage$.keep(11, null, error);
            }
        }
        try {
            return (String)((CallSite)cell$0.get()).getTarget().invokeExact(v1, v2, v3, v4, v5, v6, v7);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * Slot 12, used for a read-only section include.
     */
    private static String site$11(final String v1, final String v2, final String v3, final String v4, final boolean v5, final String v6, final ClipboardPage v7) {
        Linkage$ cell$0 = Linkage$.cells.get(12);
        if (cell$0 == null) {
            try {
                cell$0 = Linkage$.keep(12, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateInclude", type$8(), "pega_uiengine_harness", "pzGenerateInclude--(String,Strin0517474a01c0b416798aef65abe6a296"), null);
            } catch (final LinkageError error) {
                cell$0 = Linkage$.keep(12, null, error);
            }
        }
        try {
            return (String)((CallSite)cell$0.get()).getTarget().invokeExact(v1, v2, v3, v4, v5, v6, v7);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * Slot 13, used for an editable section include.
     */
    private static String site$12(final String v1, final String v2, final String v3, final String v4, final boolean v5, final String v6, final ClipboardPage v7) {
        Linkage$ cell$0 = Linkage$.cells.get(13);
        if (cell$0 == null) {
            try {
                cell$0 = Linkage$.keep(13, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateInclude", type$8(), "pega_uiengine_harness", "pzGenerateInclude--(String,Strin0517474a01c0b416798aef65abe6a296"), null);
            } catch (final LinkageError error) {
                cell$0 = Linkage$.keep(13, null, error);
            }
        }
        try {
            return (String)((CallSite)cell$0.get()).getTarget().invokeExact(v1, v2, v3, v4, v5, v6, v7);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * Slot 14, the image cell's client-when call.
     */
    private static void site$13(final StringBuffer v1, final String v2, final String v3, final boolean v4, final boolean v5, final String v6, final ClipboardPage v7, final ClipboardPage v8) {
        Linkage$ cell$0 = Linkage$.cells.get(14);
        if (cell$0 == null) {
            try {
                cell$0 = Linkage$.keep(14, Linkage$.site(handle$0(), MethodHandles.lookup(), "GenerateClientWhenDiv", type$5(), "pega_uiengine_harness", "GenerateClientWhenDiv--(StringBuf7f1c95ffa01df0aaf6b0fbdbe15a9d2"), null);
            } catch (final LinkageError error) {
                cell$0 = Linkage$.keep(14, null, error);
            }
        }
        try {
            ((CallSite)cell$0.get()).getTarget().invokeExact(v1, v2, v3, v4, v5, v6, v7, v8);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * Slot 15, the tree toggle's client-when call.
     */
    private static void site$14(final StringBuffer v1, final String v2, final String v3, final boolean v4, final boolean v5, final String v6, final ClipboardPage v7, final ClipboardPage v8) {
        Linkage$ cell$0 = Linkage$.cells.get(15);
        if (cell$0 == null) {
            try {
                cell$0 = Linkage$.keep(15, Linkage$.site(handle$0(), MethodHandles.lookup(), "GenerateClientWhenDiv", type$5(), "pega_uiengine_harness", "GenerateClientWhenDiv--(StringBuf7f1c95ffa01df0aaf6b0fbdbe15a9d2"), null);
            } catch (final LinkageError error) {
                cell$0 = Linkage$.keep(15, null, error);
            }
        }
        try {
            ((CallSite)cell$0.get()).getTarget().invokeExact(v1, v2, v3, v4, v5, v6, v7, v8);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * The int parameter must stay a primitive int; boxing it would change the type and break
     * invokeExact.
     */
    private static StringBuffer site$15(final ClipboardProperty v1, final String v2, final boolean v3, final int v4, final boolean v5, final ClipboardPage v6) {
        Linkage$ cell$0 = Linkage$.cells.get(16);
        if (cell$0 == null) {
            try {
                cell$0 = Linkage$.keep(16, Linkage$.site(handle$0(), MethodHandles.lookup(), "GenerateButton", type$9(), "pega_uiengine_harness", "GenerateButton--(ClipboardProper85e474fba26ce48ccbdb02e40864c5ef"), null);
            } catch (final LinkageError error) {
                cell$0 = Linkage$.keep(16, null, error);
            }
        }
        try {
            return (StringBuffer)((CallSite)cell$0.get()).getTarget().invokeExact(v1, v2, v3, v4, v5, v6);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodType type$9() {
        // This type returns StringBuffer, so the result of site$15 is cast to StringBuffer rather
        // than String.
        final Class<?>[] params = {ClipboardProperty.class, String.class, boolean.class, int.class, boolean.class, ClipboardPage.class};
        return MethodType.methodType(StringBuffer.class, params);
    }

    /**
     * Links IsNotJSP in slot 17. The result gates localisation of the value.
     */
    private static boolean site$16(final String value) {
        Linkage$ cell$0 = Linkage$.cells.get(17);
        if (cell$0 == null) {
            try {
                cell$0 = Linkage$.keep(17, Linkage$.site(handle$0(), MethodHandles.lookup(), "IsNotJSP", type$2(), "pega_procom_harness", "IsNotJSP--(String)"), null);
            } catch (final LinkageError error) {
                cell$0 = Linkage$.keep(17, null, error);
            }
        }
        try {
            return (boolean)((CallSite)cell$0.get()).getTarget().invokeExact(value);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * Links isLiteral in slot 18. The caller uses it only in design mode, before validating a
     * caption.
     */
    private static boolean site$17(final String value) {
        Linkage$ cell$0 = Linkage$.cells.get(18);
        if (cell$0 == null) {
            try {
                cell$0 = Linkage$.keep(18, Linkage$.site(handle$0(), MethodHandles.lookup(), "isLiteral", type$2(), "pega_rules_string", "isLiteral--(String)"), null);
            } catch (final LinkageError error) {
                cell$0 = Linkage$.keep(18, null, error);
            }
        }
        try {
            return (boolean)((CallSite)cell$0.get()).getTarget().invokeExact(value);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * Unlike the other sites, this one also passes a PublicAPI, which type$10 lists last.
     */
    private static void site$18(final String v1, final String v2, final ClipboardPage v3, final PublicAPI v4) {
        Linkage$ cell$0 = Linkage$.cells.get(19);
        if (cell$0 == null) {
            try {
                cell$0 = Linkage$.keep(19, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzValidateFieldValue", type$10(), "pega_uiengine_pzcontrol", "pzValidateFieldValue--(String,String,ClipboardPage,PublicAPI)"), null);
            } catch (final LinkageError error) {
                cell$0 = Linkage$.keep(19, null, error);
            }
        }
        try {
            ((CallSite)cell$0.get()).getTarget().invokeExact(v1, v2, v3, v4);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * Two Strings, a page and a PublicAPI, matching site$18's arguments in order.
     */
    private static MethodType type$10() {
        final Class<?>[] params = {String.class, String.class, ClipboardPage.class, PublicAPI.class};
        return MethodType.methodType(void.class, params);
    }

    private static boolean site$19(final String value) {
        Linkage$ cell$0 = Linkage$.cells.get(20);
        if (cell$0 == null) {
            try {
                // Same function and type as site$1, but kept in slot 20, so the two are linked and
                // can fail separately.
                cell$0 = Linkage$.keep(20, Linkage$.site(handle$0(), MethodHandles.lookup(), "IsParam", type$2(), "pega_procom_harness", "IsParam--(String)"), null);
            } catch (final LinkageError error) {
                cell$0 = Linkage$.keep(20, null, error);
            }
        }
        try {
            return (boolean)((CallSite)cell$0.get()).getTarget().invokeExact(value);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * Slot 21, the header form of the text cell's client-when call.
     */
    private static void site$20(final StringBuffer v1, final String v2, final String v3, final boolean v4, final boolean v5, final String v6, final ClipboardPage v7, final ClipboardPage v8) {
        Linkage$ cell$0 = Linkage$.cells.get(21);
        if (cell$0 == null) {
            try {
                cell$0 = Linkage$.keep(21, Linkage$.site(handle$0(), MethodHandles.lookup(), "GenerateClientWhenDiv", type$5(), "pega_uiengine_harness", "GenerateClientWhenDiv--(StringBuf7f1c95ffa01df0aaf6b0fbdbe15a9d2"), null);
            } catch (final LinkageError error) {
                cell$0 = Linkage$.keep(21, null, error);
            }
        }
        try {
            ((CallSite)cell$0.get()).getTarget().invokeExact(v1, v2, v3, v4, v5, v6, v7, v8);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * Slot 22, the page-group form.
     */
    private static void site$21(final StringBuffer v1, final String v2, final String v3, final boolean v4, final boolean v5, final String v6, final ClipboardPage v7, final ClipboardPage v8) {
        Linkage$ cell$0 = Linkage$.cells.get(22);
        if (cell$0 == null) {
            try {
                cell$0 = Linkage$.keep(22, Linkage$.site(handle$0(), MethodHandles.lookup(), "GenerateClientWhenDiv", type$5(), "pega_uiengine_harness", "GenerateClientWhenDiv--(StringBuf7f1c95ffa01df0aaf6b0fbdbe15a9d2"), null);
            } catch (final LinkageError error) {
                cell$0 = Linkage$.keep(22, null, error);
            }
        }
        try {
            ((CallSite)cell$0.get()).getTarget().invokeExact(v1, v2, v3, v4, v5, v6, v7, v8);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * Slot 23, the form for other data cells.
     */
    private static void site$22(final StringBuffer v1, final String v2, final String v3, final boolean v4, final boolean v5, final String v6, final ClipboardPage v7, final ClipboardPage v8) {
        Linkage$ cell$0 = Linkage$.cells.get(23);
        if (cell$0 == null) {
            try {
                cell$0 = Linkage$.keep(23, Linkage$.site(handle$0(), MethodHandles.lookup(), "GenerateClientWhenDiv", type$5(), "pega_uiengine_harness", "GenerateClientWhenDiv--(StringBuf7f1c95ffa01df0aaf6b0fbdbe15a9d2"), null);
            } catch (final LinkageError error) {
                cell$0 = Linkage$.keep(23, null, error);
            }
        }
        try {
            ((CallSite)cell$0.get()).getTarget().invokeExact(v1, v2, v3, v4, v5, v6, v7, v8);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static String site$23(final ClipboardPage v1, final String v2) {
        Linkage$ cell$0 = Linkage$.cells.get(24);
        if (cell$0 == null) {
            try {
                // Slot 24 is the highest used here; a new call site needs a fresh slot number that
                // no other method uses.
                cell$0 = Linkage$.keep(24, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateAutomationID", type$11(), "pega_uiengine_harness", "pzGenerateAutomationID--(ClipboardPage,String)"), null);
            } catch (final LinkageError error) {
                cell$0 = Linkage$.keep(24, null, error);
            }
        }
        try {
            return (String)((CallSite)cell$0.get()).getTarget().invokeExact(v1, v2);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }

  //----------Begin Java---------//
private static MethodType type$11()
{
// A page and a String in and a String out; used only by site$23.
return MethodType.methodType(
String.class, new Class[] {
ClipboardPage.class, String.class
});
}

/**
 * Slot 25, the display paragraph include for the read-only-when branch.
 */
private static String site$24(
String p0,
String p1,
String p2,
String p3,
boolean p4,
String p5,
ClipboardPage p6)
{
try {
// Cell 26 links pzGenerateInclude only on the first call. site$25 to site$27 link the same target,
// but each keeps its own cell and links on its own.
Object linked = Linkage$.cells.get(25);
if (linked == null) {
try {
linked = Linkage$.keep(
25,
Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateInclude", type$8(),
"pega_uiengine_harness", "pzGenerateInclude--(String,Strin0517474a01c0b416798aef65abe6a296"),
null);
} catch (LinkageError error) {
// A failed link is stored as well, so the next call rethrows the same error without running the
// bootstrap again.
linked = Linkage$.keep(25, null, error);
}
}
// The cast to String and the argument types must match type$8() exactly. invokeExact compares the
// call's static types with the target type and throws WrongMethodTypeException on any difference.
return  (String)((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(p0,p1,p2,p3,p4,p5,p6);
}
catch (Throwable thrown) {
// Every failure is rethrown unchanged, including cached LinkageErrors and checked exceptions from
// the target.
throw Linkage$.pass(thrown);
}
}

/**
 * Slot 26, the input paragraph include for the read-only-when branch.
 */
private static String site$25(
String p0,
String p1,
String p2,
String p3,
boolean p4,
String p5,
ClipboardPage p6)
{
try {
// Cell 26 belongs only to this site, separate from the identical call in site$24.
Object linked = Linkage$.cells.get(26);
if (linked == null) {
try {
linked = Linkage$.keep(
26,
Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateInclude", type$8(),
"pega_uiengine_harness", "pzGenerateInclude--(String,Strin0517474a01c0b416798aef65abe6a296"),
null);
} catch (LinkageError error) {
linked = Linkage$.keep(26, null, error);
}
}
return  (String)((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(p0,p1,p2,p3,p4,p5,p6);
}
catch (Throwable thrown) {
throw Linkage$.pass(thrown);
}
}

/**
 * Slot 27, the read-only paragraph include.
 */
private static String site$26(
String p0,
String p1,
String p2,
String p3,
boolean p4,
String p5,
ClipboardPage p6)
{
// Reading the cell first means later calls skip the bootstrap entirely.
try {
Object linked = Linkage$.cells.get(27);
if (linked == null) {
try {
linked = Linkage$.keep(
27,
Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateInclude", type$8(),
"pega_uiengine_harness", "pzGenerateInclude--(String,Strin0517474a01c0b416798aef65abe6a296"),
null);
} catch (LinkageError error) {
linked = Linkage$.keep(27, null, error);
}
}
return  (String)((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(p0,p1,p2,p3,p4,p5,p6);
}
catch (Throwable thrown) {
throw Linkage$.pass(thrown);
}
}

/**
 * Slot 28, the editable paragraph include.
 */
private static String site$27(
String p0,
String p1,
String p2,
String p3,
boolean p4,
String p5,
ClipboardPage p6)
{
try {
Object linked = Linkage$.cells.get(28);
if (linked == null) {
try {
linked = Linkage$.keep(
28,
Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateInclude", type$8(),
"pega_uiengine_harness", "pzGenerateInclude--(String,Strin0517474a01c0b416798aef65abe6a296"),
null);
} catch (LinkageError error) {
linked = Linkage$.keep(28, null, error);
}
}
return  (String)((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(p0,p1,p2,p3,p4,p5,p6);
}
catch (Throwable thrown) {
throw Linkage$.pass(thrown);
}
}

/**
 * Normalises a static report field name before it is used as a functionsMap key.
 */
private static String site$28(
String p0)
{
try {
// Cell 29 links pzNormalizeKey with type$1(). site$45 links the same target in cell 46.
Object linked = Linkage$.cells.get(29);
if (linked == null) {
try {
linked = Linkage$.keep(
29,
Linkage$.site(handle$0(), MethodHandles.lookup(), "pzNormalizeKey", type$1(),
"pega_uiengine_grid", "pzNormalizeKey--(String)"),
null);
} catch (LinkageError error) {
linked = Linkage$.keep(29, null, error);
}
}
return  (String)((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(p0);
}
catch (Throwable thrown) {
throw Linkage$.pass(thrown);
}
}

/**
 * Used to find a control page when a field has no format.
 */
private static ClipboardPage site$29(
ClipboardProperty p0)
{
try {
// The result is cast to ClipboardPage. type$4() must return exactly ClipboardPage for invokeExact
// to accept the call.
Object linked = Linkage$.cells.get(30);
if (linked == null) {
try {
linked = Linkage$.keep(
30,
Linkage$.site(handle$0(), MethodHandles.lookup(), "pzCheckAutoGenControl", type$4(),
"pega_uiengine_pzcontrol", "pzCheckAutoGenControl--(ClipboardProperty)"),
null);
} catch (LinkageError error) {
linked = Linkage$.keep(30, null, error);
}
}
return  (ClipboardPage)((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(p0);
}
catch (Throwable thrown) {
throw Linkage$.pass(thrown);
}
}

/**
 * Generates an auto control for the read-only-when branch; its output goes into the passed buffer.
 */
private static void site$30(
ClipboardPage p0,
StringBuffer p1,
ClipboardPage p2,
boolean p3,
ClipboardPage p4)
{
try {
// The call uses type$12(), which returns void. No cast is applied, so the target must also return
// void.
Object linked = Linkage$.cells.get(31);
if (linked == null) {
try {
linked = Linkage$.keep(
31,
Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateControl", type$12(),
"pega_uiengine_pzcontrol", "pzGenerateControl--(ClipboardPag958d4b4f290980cf271de20e4a2e7f6e"),
null);
} catch (LinkageError error) {
linked = Linkage$.keep(31, null, error);
}
}
((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(p0,p1,p2,p3,p4);
}
catch (Throwable thrown) {
throw Linkage$.pass(thrown);
}
}

/**
 * Shared by site$30 and site$38.
 */
private static MethodType type$12()
{
return MethodType.methodType(
void.class, new Class[] {
ClipboardPage.class, StringBuffer.class, ClipboardPage.class, boolean.class, ClipboardPage.class
});
}

private static void site$31(
StringBuffer p0,
ClipboardPage p1,
StringBuffer p2)
{
try {
// This site uses type$13(), shared with the other GenerateHTMLPropertyParams sites, each of which
// has its own cell.
Object linked = Linkage$.cells.get(32);
if (linked == null) {
try {
linked = Linkage$.keep(
32,
Linkage$.site(handle$0(), MethodHandles.lookup(), "GenerateHTMLPropertyParams", type$13(),
"pega_procom_harness", "GenerateHTMLPropertyParams--(Stre3ad1be31209acd7cd416f890c8ee8c0"),
null);
} catch (LinkageError error) {
linked = Linkage$.keep(32, null, error);
}
}
((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(p0,p1,p2);
}
catch (Throwable thrown) {
throw Linkage$.pass(thrown);
}
}

/**
 * Shared by site$31, site$32, site$34, site$35, site$40 and site$41.
 */
private static MethodType type$13()
{
return MethodType.methodType(
void.class, new Class[] {
StringBuffer.class, ClipboardPage.class, StringBuffer.class
});
}

/**
 * Slot 33; mirrors site$31 into the controlMarkup buffer.
 */
private static void site$32(
StringBuffer p0,
ClipboardPage p1,
StringBuffer p2)
{
try {
Object linked = Linkage$.cells.get(33);
if (linked == null) {
try {
linked = Linkage$.keep(
33,
Linkage$.site(handle$0(), MethodHandles.lookup(), "GenerateHTMLPropertyParams", type$13(),
"pega_procom_harness", "GenerateHTMLPropertyParams--(Stre3ad1be31209acd7cd416f890c8ee8c0"),
null);
} catch (LinkageError error) {
linked = Linkage$.keep(33, null, error);
}
}
((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(p0,p1,p2);
}
catch (Throwable thrown) {
throw Linkage$.pass(thrown);
}
}

/**
 * Slot 34; writes control action markup for one mode page into the current stream.
 */
private static void site$33(
ClipboardPage p0,
ClipboardPage p1,
boolean p2,
ClipboardPage p3)
{
try {
Object linked = Linkage$.cells.get(34);
if (linked == null) {
try {
linked = Linkage$.keep(
34,
Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateControlAction", type$14(),
"pega_uiengine_pzcontrol", "pzGenerateControlAction--(Clipbob48b86f24d2b45dd052f71a16fdc5d4f"),
null);
} catch (LinkageError error) {
linked = Linkage$.keep(34, null, error);
}
}
((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(p0,p1,p2,p3);
}
catch (Throwable thrown) {
throw Linkage$.pass(thrown);
}
}

/**
 * Shared by site$33 and site$39.
 */
private static MethodType type$14()
{
return MethodType.methodType(
void.class, new Class[] {
ClipboardPage.class, ClipboardPage.class, boolean.class, ClipboardPage.class
});
}

/**
 * Slot 35, property parameters for the input tag.
 */
private static void site$34(
StringBuffer p0,
ClipboardPage p1,
StringBuffer p2)
{
try {
Object linked = Linkage$.cells.get(35);
if (linked == null) {
try {
linked = Linkage$.keep(
35,
Linkage$.site(handle$0(), MethodHandles.lookup(), "GenerateHTMLPropertyParams", type$13(),
"pega_procom_harness", "GenerateHTMLPropertyParams--(Stre3ad1be31209acd7cd416f890c8ee8c0"),
null);
} catch (LinkageError error) {
linked = Linkage$.keep(35, null, error);
}
}
((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(p0,p1,p2);
}
catch (Throwable thrown) {
throw Linkage$.pass(thrown);
}
}

/**
 * Slot 36; mirrors site$34 into controlMarkup.
 */
private static void site$35(
StringBuffer p0,
ClipboardPage p1,
StringBuffer p2)
{
try {
Object linked = Linkage$.cells.get(36);
if (linked == null) {
try {
linked = Linkage$.keep(
36,
Linkage$.site(handle$0(), MethodHandles.lookup(), "GenerateHTMLPropertyParams", type$13(),
"pega_procom_harness", "GenerateHTMLPropertyParams--(Stre3ad1be31209acd7cd416f890c8ee8c0"),
null);
} catch (LinkageError error) {
linked = Linkage$.keep(36, null, error);
}
}
((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(p0,p1,p2);
}
catch (Throwable thrown) {
throw Linkage$.pass(thrown);
}
}

private static void site$36(
StringBuffer p0,
ClipboardPage p1,
boolean p2)
{
try {
// GenerateClientEventParams is linked with type$15(). The boolean stays primitive, since
// invokeExact would reject a boxed Boolean.
Object linked = Linkage$.cells.get(37);
if (linked == null) {
try {
linked = Linkage$.keep(
37,
Linkage$.site(handle$0(), MethodHandles.lookup(), "GenerateClientEventParams", type$15(),
"pega_uiengine_harness", "GenerateClientEventParams--(StringBuffer,ClipboardPage,boolean)"),
null);
} catch (LinkageError error) {
linked = Linkage$.keep(37, null, error);
}
}
((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(p0,p1,p2);
}
catch (Throwable thrown) {
throw Linkage$.pass(thrown);
}
}

/**
 * Shared by site$36, site$37, site$42 and site$43.
 */
private static MethodType type$15()
{
return MethodType.methodType(
void.class, new Class[] {
StringBuffer.class, ClipboardPage.class, boolean.class
});
}

/**
 * Slot 38; mirrors site$36 into controlMarkup.
 */
private static void site$37(
StringBuffer p0,
ClipboardPage p1,
boolean p2)
{
try {
Object linked = Linkage$.cells.get(38);
if (linked == null) {
try {
linked = Linkage$.keep(
38,
Linkage$.site(handle$0(), MethodHandles.lookup(), "GenerateClientEventParams", type$15(),
"pega_uiengine_harness", "GenerateClientEventParams--(StringBuffer,ClipboardPage,boolean)"),
null);
} catch (LinkageError error) {
linked = Linkage$.keep(38, null, error);
}
}
((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(p0,p1,p2);
}
catch (Throwable thrown) {
throw Linkage$.pass(thrown);
}
}

/**
 * Slot 39, the auto control for the plain branch.
 */
private static void site$38(
ClipboardPage p0,
StringBuffer p1,
ClipboardPage p2,
boolean p3,
ClipboardPage p4)
{
try {
Object linked = Linkage$.cells.get(39);
if (linked == null) {
try {
linked = Linkage$.keep(
39,
Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateControl", type$12(),
"pega_uiengine_pzcontrol", "pzGenerateControl--(ClipboardPag958d4b4f290980cf271de20e4a2e7f6e"),
null);
} catch (LinkageError error) {
linked = Linkage$.keep(39, null, error);
}
}
((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(p0,p1,p2,p3,p4);
}
catch (Throwable thrown) {
throw Linkage$.pass(thrown);
}
}

/**
 * Slot 40, the control actions for the plain branch.
 */
private static void site$39(
ClipboardPage p0,
ClipboardPage p1,
boolean p2,
ClipboardPage p3)
{
try {
Object linked = Linkage$.cells.get(40);
if (linked == null) {
try {
linked = Linkage$.keep(
40,
Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateControlAction", type$14(),
"pega_uiengine_pzcontrol", "pzGenerateControlAction--(Clipbob48b86f24d2b45dd052f71a16fdc5d4f"),
null);
} catch (LinkageError error) {
linked = Linkage$.keep(40, null, error);
}
}
((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(p0,p1,p2,p3);
}
catch (Throwable thrown) {
throw Linkage$.pass(thrown);
}
}

/**
 * Slot 41, property parameters for the plain branch.
 */
private static void site$40(
StringBuffer p0,
ClipboardPage p1,
StringBuffer p2)
{
try {
Object linked = Linkage$.cells.get(41);
if (linked == null) {
try {
linked = Linkage$.keep(
41,
Linkage$.site(handle$0(), MethodHandles.lookup(), "GenerateHTMLPropertyParams", type$13(),
"pega_procom_harness", "GenerateHTMLPropertyParams--(Stre3ad1be31209acd7cd416f890c8ee8c0"),
null);
} catch (LinkageError error) {
linked = Linkage$.keep(41, null, error);
}
}
((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(p0,p1,p2);
}
catch (Throwable thrown) {
throw Linkage$.pass(thrown);
}
}

/**
 * Slot 42; mirrors site$40 into controlMarkup.
 */
private static void site$41(
StringBuffer p0,
ClipboardPage p1,
StringBuffer p2)
{
try {
Object linked = Linkage$.cells.get(42);
if (linked == null) {
try {
linked = Linkage$.keep(
42,
Linkage$.site(handle$0(), MethodHandles.lookup(), "GenerateHTMLPropertyParams", type$13(),
"pega_procom_harness", "GenerateHTMLPropertyParams--(Stre3ad1be31209acd7cd416f890c8ee8c0"),
null);
} catch (LinkageError error) {
linked = Linkage$.keep(42, null, error);
}
}
((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(p0,p1,p2);
}
catch (Throwable thrown) {
throw Linkage$.pass(thrown);
}
}

/**
 * Slot 43, client event parameters for the plain branch.
 */
private static void site$42(
StringBuffer p0,
ClipboardPage p1,
boolean p2)
{
try {
Object linked = Linkage$.cells.get(43);
if (linked == null) {
try {
linked = Linkage$.keep(
43,
Linkage$.site(handle$0(), MethodHandles.lookup(), "GenerateClientEventParams", type$15(),
"pega_uiengine_harness", "GenerateClientEventParams--(StringBuffer,ClipboardPage,boolean)"),
null);
} catch (LinkageError error) {
linked = Linkage$.keep(43, null, error);
}
}
((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(p0,p1,p2);
}
catch (Throwable thrown) {
throw Linkage$.pass(thrown);
}
}

/**
 * Slot 44; mirrors site$42 into controlMarkup.
 */
private static void site$43(
StringBuffer p0,
ClipboardPage p1,
boolean p2)
{
try {
Object linked = Linkage$.cells.get(44);
if (linked == null) {
try {
linked = Linkage$.keep(
44,
Linkage$.site(handle$0(), MethodHandles.lookup(), "GenerateClientEventParams", type$15(),
"pega_uiengine_harness", "GenerateClientEventParams--(StringBuffer,ClipboardPage,boolean)"),
null);
} catch (LinkageError error) {
linked = Linkage$.keep(44, null, error);
}
}
((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(p0,p1,p2);
}
catch (Throwable thrown) {
throw Linkage$.pass(thrown);
}
}

private static boolean site$44(
String p0)
{
try {
// This site links IsNotJSP with type$2(). The result is cast to the primitive boolean to match the
// target's return type exactly.
Object linked = Linkage$.cells.get(45);
if (linked == null) {
try {
linked = Linkage$.keep(
45,
Linkage$.site(handle$0(), MethodHandles.lookup(), "IsNotJSP", type$2(),
"pega_procom_harness", "IsNotJSP--(String)"),
null);
} catch (LinkageError error) {
linked = Linkage$.keep(45, null, error);
}
}
return  (boolean)((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(p0);
}
catch (Throwable thrown) {
throw Linkage$.pass(thrown);
}
}

/**
 * Slot 46, normalising report field names starting with @@.
 */
private static String site$45(
String p0)
{
try {
Object linked = Linkage$.cells.get(46);
if (linked == null) {
try {
linked = Linkage$.keep(
46,
Linkage$.site(handle$0(), MethodHandles.lookup(), "pzNormalizeKey", type$1(),
"pega_uiengine_grid", "pzNormalizeKey--(String)"),
null);
} catch (LinkageError error) {
linked = Linkage$.keep(46, null, error);
}
}
return  (String)((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(p0);
}
catch (Throwable thrown) {
throw Linkage$.pass(thrown);
}
}

private static void site$46(
ClipboardProperty p0,
StringBuffer p1,
String p2)
{
try {
// pzIsFormattedControl returns void, per type$16(). The call's effects go through the passed
// StringBuffer and arguments, not through a return value.
Object linked = Linkage$.cells.get(47);
if (linked == null) {
try {
linked = Linkage$.keep(
47,
Linkage$.site(handle$0(), MethodHandles.lookup(), "pzIsFormattedControl", type$16(),
"pega_uiengine_harness", "pzIsFormattedControl--(ClipboardProperty,StringBuffer,String)"),
null);
} catch (LinkageError error) {
linked = Linkage$.keep(47, null, error);
}
}
((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(p0,p1,p2);
}
catch (Throwable thrown) {
throw Linkage$.pass(thrown);
}
}

/**
 * Shared by site$46 and site$47.
 */
private static MethodType type$16()
{
return MethodType.methodType(
void.class, new Class[] {
ClipboardProperty.class, StringBuffer.class, String.class
});
}

/**
 * Slot 48, the filter control type for head panels.
 */
private static void site$47(
ClipboardProperty p0,
StringBuffer p1,
String p2)
{
try {
Object linked = Linkage$.cells.get(48);
if (linked == null) {
try {
linked = Linkage$.keep(
48,
Linkage$.site(handle$0(), MethodHandles.lookup(), "pzIsFormattedControl", type$16(),
"pega_uiengine_harness", "pzIsFormattedControl--(ClipboardProperty,StringBuffer,String)"),
null);
} catch (LinkageError error) {
linked = Linkage$.keep(48, null, error);
}
}
((CallSite)((Linkage$)linked).get()).getTarget().invokeExact(p0,p1,p2);
}
catch (Throwable thrown) {
throw Linkage$.pass(thrown);
}
}

// Lazily linked call sites, one cell per site; a failed link is remembered and rethrown on each use.
private static final class Linkage$ {
/**
 * One cell per call site, indexed by the number passed to keep. Each site$N uses cell N+1, so the
 * highest cell used here is 48 and the array needs at least 49 slots. Adding a site means raising
 * this size.
 */
static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(49);
/**
 * value holds the linked CallSite or bootstrap handle, and is null when linking failed.
 */
final Object value;
/**
 * error is set only when linking failed.
 */
final LinkageError error;
Linkage$(Object value, LinkageError error) {
this.value = value;
this.error = error;
}
static Linkage$ keep(int cell, Object value, LinkageError error) {
// Only the first result stored in a cell is kept, whether it is a linked site or an error. A
// thread that loses the race drops its own result and reads back the winner's, so every caller of
// a cell sees the same outcome.
cells.compareAndSet(cell, null, new Linkage$(value, error));
// Return what the cell holds, not the object built on this call. Otherwise a losing thread could
// use a site nobody else uses.
return cells.get(cell);
}
Object get() {
// A link failure stays in its cell and is thrown again on every later use. The bootstrap is never
// retried for that site.
if (error != null) {
throw error;
}
return value;
}
/**
 * Runs the bootstrap with the given arguments: the handle, the lookup, the name, the type and the
 * two keys.
 */
static Object site(MethodHandle bootstrap, Object... arguments) {
try {
Object made = bootstrap.invokeWithArguments(arguments);

// A bootstrap that returns something other than a CallSite is rejected.
if (!(made instanceof CallSite)) {
throw new ClassCastException();
}

// arguments[2] is the MethodType handed in by each caller, such as type$8() or type$13(). The
// linked target must match it exactly, because each call uses invokeExact with those same static
// types and would fail on any mismatch.
if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
throw new WrongMethodTypeException();
}
return made;
}
catch (Error error) {
// Errors pass through unchanged.
throw error;
}
catch (Throwable thrown) {
// Any other Throwable is wrapped in BootstrapMethodError, a LinkageError, so the callers'
// LinkageError catches store it.
throw new BootstrapMethodError(thrown);
}
}
static Object constant(MethodHandle bootstrap, Object... arguments) {
try {

// The bootstrap must take a Lookup first and have at least two parameters. Anything else is
// rejected before it is invoked.
if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
throw new BootstrapMethodError();
// arguments[2] is taken as the expected Class here. Passing the bootstrap result through identity
// of that class makes a value of the wrong type fail at this point instead of later.
return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
}
catch (Error error) {
throw error;
}
catch (Throwable thrown) {
throw new BootstrapMethodError(thrown);
}
}
/**
 * Converts a reflective lookup failure into a LinkageError, so it can be kept in a cell like any
 * other linking failure.
 */
static LinkageError failure(ReflectiveOperationException thrown) {
// If the reflective failure already wraps a LinkageError, that error is returned as is, with no
// new wrapper.
if (thrown.getCause() instanceof LinkageError) {
return (LinkageError)thrown.getCause();
}
// IncompatibleClassChangeError is the fallback. The instanceof checks below replace it in order,
// so the last matching check decides the error type.
LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
if (thrown instanceof IllegalAccessException) {
error = new IllegalAccessError(thrown.getMessage());
}
if (thrown instanceof NoSuchMethodException) {
error = new NoSuchMethodError(thrown.getMessage());
}
if (thrown instanceof NoSuchFieldException) {
error = new NoSuchFieldError(thrown.getMessage());
}

// The cause is the underlying cause when one exists, else the reflective exception itself. The
// original failure therefore stays reachable from the error.
error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
return error;
}
/**
 * Rethrows any Throwable, checked or not, without wrapping or declaring it. The cast to T is
 * unchecked and is erased at runtime. The method never returns normally. Its RuntimeException
 * return type only lets callers write "throw pass(...)", so the compiler accepts that the method
 * ends there.
 */
static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
throw (T)thrown;
}
}
}
