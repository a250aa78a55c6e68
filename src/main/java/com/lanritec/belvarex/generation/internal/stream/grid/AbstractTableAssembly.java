/*
 * Emits, for IGridTemplateMetaDataGenerator, the Java methods that render a table layout as a grid
 * component. generateTemplateCode first calls generateChildrenBody, which emits a per-row method
 * and a loop method and returns the call to the loop. It then emits the main method: this builds
 * the metadata pages, runs addTypeInfoToMetadata, addTableSpecificMetadata and includeScripts, and
 * splices the loop call between beginComponent and endComponent. rowCells rereads pyTable on each
 * call, so header and data cells are matched by position. Subclasses supply the component name and
 * extra metadata; getTemplateGridAssembly always builds the repeat-grid kind.
 */
package com.lanritec.belvarex.generation.internal.stream.grid;

import com.lanritec.belvarex.generation.internal.stream.AssemblyStreamSupport;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IGridUtilities;
import com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.belvarex.pub.generator.IGridTemplateMetaDataGenerator;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Template generation of a table layout (a repeat grid, or a tree grid in HierarchyTreeGridAssembly):
 * the layout's first row gives the column headers and its second row the cells of each data row,
 * repeated over the layout's page list. The generated main method builds the grid component's
 * metadata (the grid wrapper with its source list, the grid table, one header per column with
 * its label, data type, sorting and filtering) and then, in the body method, one data cell per
 * column for every page of the list, each holding the cell's control template.
 */
public abstract class AbstractTableAssembly implements IGridTemplateMetaDataGenerator
{
  private static final String VERSION = ModuleVersion.register("$Id: AbstractTableAssembly.java $");

  /**
   * Shared with subclasses; here it logs a cell's control rule that cannot be opened.
   */
  protected static final LogHelper oLog = new LogHelper(AbstractTableAssembly.class);

  /**
   * Every emit, method creation and step page push goes to this one stream, so the order of calls
   * here is the order of the output.
   */
  protected final AssemblyStreamSupport assembler;

  /**
   * Handed on to getControlGenertorUtilities when each data cell's control is generated.
   */
  protected final ClipboardPage pyGenJava;

  /** The grid's layout page (pyTable, pyGridProps, pyPageListProperty). */
  protected final ClipboardPage gridLayout;

  /**
   * Taken from the assembler's thread at construction and used at generation time for dictionary
   * lookups and the vtable flag. The "tools" named inside emitted strings is the runtime variable
   * of the generated code.
   */
  protected final PublicAPI tools;

  /**
   * Read once from the layout's top-level page property pyLocalized. When true, labels and the
   * no-rows text are emitted as runtime getLocalizedTextForString calls instead of plain literals.
   */
  protected final boolean bLocalize;

  /**
   * The grid assembly for a section whose second body layout is a repeat grid.
   *
   * @param sectionDesignPage the section's layout page holding pySectionBody
   */
  public static IGridTemplateMetaDataGenerator getTemplateGridAssembly(AssemblyStreamSupport aAssembler, ClipboardPage aPyGenJava,
      ClipboardPage sectionDesignPage)
  {
    // gridLayoutOf picks the layout out of the section body before the repeat grid is built.
    return new RepeatGridAssembly(aAssembler, aPyGenJava, gridLayoutOf(sectionDesignPage));
  }

  /** The grid layout of a section body: its second page, or the page itself when it has no body. */
  protected static ClipboardPage gridLayoutOf(ClipboardPage aSectionPage)
  {
    ClipboardProperty body = aSectionPage.getIfPresent("pySectionBody");
    // Clipboard list indexes start at 1, so index 2 is the second layout. A body of one layout, or
    // no body at all, makes the section page itself the grid layout.
    if (body != null && body.size() >= 2)
      return body.getPageValue(2);
    return aSectionPage;
  }

  protected AbstractTableAssembly(AssemblyStreamSupport aAssembler, ClipboardPage aPyGenJava, ClipboardPage aGridLayout)
  {
    assembler = aAssembler;
    pyGenJava = aPyGenJava;
    gridLayout = aGridLayout;
    tools = aAssembler.getThread().getPublicAPI();
    // The localize flag is read once here and then holds for every column and cell.
    bLocalize = aGridLayout.getTopLevelPage().getBoolean("pyLocalized");
  }

  /** The component the grid is rendered as (pxGrid, pxTreeGrid). */
  protected abstract String getComponentType();

  /** Metadata that only this kind of table has, put on the main metadata page. */
  protected abstract void addTableSpecificMetadata();

  /** The page list the rows come from. */
  protected String getPageListProperty()
  {
    // The name is spliced both into the wrapper metadata and into the runtime tools.getProperty
    // call, so the same reference must work in both.
    return gridLayout.getString("pyPageListProperty");
  }

  protected String getPageListClass()
  {
    // Serves both as the class for dictionary lookups in dataType and as the step page class while
    // data cells are generated. When it is empty, every column's type falls back to Text.
    return gridLayout.getString("pyPageListPropertyClass");
  }

  /** The cells of a row of the layout's table (1: headers, 2: data); empty when there is none. */
  protected List<ClipboardPage> rowCells(int aRow)
  {
    List<ClipboardPage> cells = new ArrayList<ClipboardPage>();
    // pyTable and its pyRows are expected to exist. aRow is a 1-based clipboard index, so a table
    // with only a header row gives an empty list for row 2, and then neither columns nor data
    // cells are generated.
    ClipboardProperty rows = gridLayout.getProperty("pyTable").getPageValue().getProperty("pyRows");
    if (rows.size() < aRow)
      return cells;
    ClipboardProperty row = rows.getPageValue(aRow).getProperty("pyCells");
    for (int idx = 1; idx <= row.size(); idx++)
      cells.add(row.getPageValue(idx));
    return cells;
  }

  /**
   * Appends the call of the generated main method, which renders the grid as its component.
   */
  @Override
  public void generateTemplateCode(StringBuffer result)
  {
    // The body is generated first because it writes its own methods into the stream before the
    // main method opens. Only the call text comes back.
    String body = generateChildrenBody(GRID_BODY_METHOD_NAME);

    // The method name goes in at the spot put returns, right after "public void ". close() then
    // yields the name that is appended to result.
    IGeneratedMethod main = assembler.createMethod(GRID_METHOD_NAME, true);
    assembler.emit("\n\npublic void ");
    main.insertMethodName(main.put(""));
    assembler.emitln("() {").increaseIndent();
    assembler.getUIAssembly().emitNewMetadataInstance(METADATA_PAGE);
    assembler.getUIAssembly().emitNewMetadataInstance(GRID_WRAPPER);
    assembler.getUIAssembly().emitMetadataAsRaw("pyPageListProperty", StringUtils.quote(getPageListProperty()), GRID_WRAPPER);
    assembler.getUIAssembly().emitNewMetadataInstance(GRID_TABLE);
    // pyGridProps must exist. An empty no-rows text emits no no-data metadata; otherwise the
    // localized form looks the text up at runtime under pyMessageLabel.
    String noRows = gridLayout.getPage("pyGridProps").getString("pyFieldValueForNoRows");
    if (noRows.length() > 0)
      assembler.getUIAssembly().emitMetadataAsRaw(UIComponentConstants.PYNODATATEXT.getNormalizedName(),
          bLocalize ? "tools.getLocalizedTextForString(\"pyMessageLabel\"," + StringUtils.quote(noRows) + ",StreamBuilder.FMT_LITERAL)"
              : StringUtils.quote(noRows), GRID_TABLE);
    // The wrapper and the table are embedded only after their own properties are set.
    assembler.getUIAssembly().emitEmbedMetadata(UIComponentConstants.PZGRIDWRAPPER.getNormalizedName(), GRID_WRAPPER, METADATA_PAGE);
    assembler.getUIAssembly().emitEmbedMetadata(UIComponentConstants.PZGRIDTABLE.getNormalizedName(), GRID_TABLE, METADATA_PAGE);
    // Columns, then subclass metadata, then scripts, all run before beginComponent, because
    // beginComponent is handed METADATA_PAGE.
    addTypeInfoToMetadata();
    addTableSpecificMetadata();

    assembler.emitln("IUIComponent gridComponent = pzAuto.getUIComponent();");
    includeScripts();
    assembler.emitln("gridComponent.beginComponent(\"" + getComponentType() + "\", " + METADATA_PAGE + ");");
    assembler.emit(body);
    assembler.emitln("gridComponent.endComponent();");
    assembler.decreaseIndent().emitln("}");
    // Appends "<name>();" for the name close() returns, so the caller's buffer invokes the main
    // method.
    result.append(main.close()).append("();\n");
  }

  /**
   * One header per column: the header cell's label (localized when the rule is), the data type of
   * the property the data cell shows (from the dictionary, for the list's class), and the
   * header's sorting and filtering settings.
   */
  @Override
  public void addTypeInfoToMetadata()
  {
    // Columns follow the data cells. A missing header still adds its column, but with no label and
    // no sorting, filtering or importance settings. Headers beyond the last data cell are ignored.
    List<ClipboardPage> headers = rowCells(1);
    List<ClipboardPage> cells = rowCells(2);
    for (int idx = 0; idx < cells.size(); idx++)
    {
      // Names are 1-based (headerCell1, headerCell2, ...). Each is embedded into PYCOLUMNS in
      // order, so column order matches cell order.
      String header = "headerCell" + (idx + 1);
      assembler.getUIAssembly().emitNewMetadataInstance(header);
      ClipboardPage headerCell = idx < headers.size() ? headers.get(idx) : null;
      String label = headerCell == null ? "" : headerCell.getString("pyValue");
      if (label.length() > 0)
        assembler.getUIAssembly().emitMetadataAsRaw(IGridUtilities.PY_HEADER_LABEL,
            bLocalize ? "tools.getLocalizedTextForString(\"pyCaption\"," + StringUtils.quote(label) + ",StreamBuilder.FMT_LITERAL)"
                : StringUtils.quote(label), header);
      assembler.getUIAssembly().emitMetadataAsRaw(IGridUtilities.PY_DATA_TYPE, StringUtils.quote(dataType(cells.get(idx))), header);
      if (headerCell != null)
      {
        for (String setting : new String[] { IGridUtilities.PY_COLUMN_SORTING, IGridUtilities.PY_COLUMN_FILTERING, IGridUtilities.PY_COLUMN_IMPORTANCE })
        {
          String value = headerCell.getStringIfPresent(setting);
          if (value != null && value.length() > 0)
            assembler.getUIAssembly().emitMetadataAsRaw(setting, StringUtils.quote(value), header);
        }
      }
      assembler.getUIAssembly().emitEmbedMetadataInArray(IGridUtilities.PYCOLUMNS, header, METADATA_PAGE);
    }
  }

  /** The dictionary type of the property a data cell shows, as the grid's data type name. */
  private String dataType(ClipboardPage aCell)
  {
    String prop = aCell.getString("pyValue");
    String listClass = getPageListClass();
    if (prop.length() == 0 || listClass.length() == 0)
      return "Text";
    // Only the last segment of the reference is looked up, so ".Customer.BirthDate" looks up
    // "BirthDate" in the list class. The checks run in a fixed order and the first match wins; an
    // unknown property or any other type gives Text.
    ImmutablePropertyInfo info = tools.getDictionary().getImmutablePropertyInfo(listClass, prop.substring(prop.lastIndexOf('.') + 1));
    if (info == null)
      return "Text";
    if (info.hasTypeDateTime())
      return "DateTime";
    if (info.hasTypeDate())
      return "Date";
    if (info.hasTypeTimeOfDay())
      return "TimeOfDay";
    if (info.hasTypeInteger())
      return "Integer";
    if (info.hasTypeDecimal())
      return "Decimal";
    if (info.hasTypeDouble())
      return "Double";
    if (info.hasTypeTrueFalse())
      return "TrueFalse";
    return "Text";
  }

  /**
   * Generates the method (named from the prefix given) that renders the data rows: every page of
   * the list becomes the step page in turn, and each column's data cell holds its control's
   * template, assembled once in the context of the list's class.
   *
   * @return the code that calls the generated method
   */
  @Override
  public String generateChildrenBody(String TemplateChildMethodName)
  {
    // The row method is generated first so that its name is known when the loop method calls it.
    List<ClipboardPage> cells = rowCells(2);
    IGeneratedMethod rowMethod = assembler.createMethod(TemplateChildMethodName + "Row", true);
    assembler.emit("\n\npublic void ");
    rowMethod.insertMethodName(rowMethod.put(""));
    assembler.emitln("() {").increaseIndent();
    // The list class is pushed as the step page so that the cells' controls are generated in the
    // context of a list entry. The finally block pops it even when a cell throws, which keeps the
    // assembler's step pages balanced.
    assembler.pushStepPage(null, getPageListClass(), true, false);
    try
    {
      for (int idx = 0; idx < cells.size(); idx++)
      {
        ClipboardPage cell = cells.get(idx);
        String meta = "dataCell" + (idx + 1);
        // The braces give each cell its own scope, so the cellComponent local, repeated for every
        // column, does not clash.
        assembler.emitln("{");
        assembler.getUIAssembly().emitNewMetadataInstance(meta);
        assembler.getUIAssembly().emitMetadataAsRaw(IGridUtilities.PY_DATA_TYPE, StringUtils.quote(dataType(cell)), meta);
        assembler.emitln("IUIComponent cellComponent = pzAuto.getUIComponent();");
        assembler.emitln("cellComponent.beginComponent(\"" + IGridUtilities.PX_GRID_DATA_CELL + "\", " + meta + ");");
        generateCellContent(cell);
        assembler.emitln("cellComponent.endComponent();");
        assembler.emitln("}");
      }
    }
    finally
    {
      assembler.popStepPage();
    }
    assembler.decreaseIndent().emitln("}");
    String rowMethodName = rowMethod.close();

    IGeneratedMethod bodyMethod = assembler.createMethod(TemplateChildMethodName, true);
    assembler.emit("\n\npublic void ");
    bodyMethod.insertMethodName(bodyMethod.put(""));
    assembler.emitln("() {").increaseIndent();
    assembler.emitln("ClipboardProperty cpGridSource = tools.getProperty(" + StringUtils.quote(getPageListProperty()) + ");");
    // The emitted loop takes each element of the list, pushes its page as a "GridRow" stack frame
    // and calls the row method. The frame is popped in finally even when the row method throws.
    assembler.emitln("java.util.Iterator gridRows = cpGridSource.iterator();");
    assembler.emitln("while (gridRows.hasNext()) {").increaseIndent();
    assembler.emitln("ClipboardPage " + GRID_ROW_PAGE + " = ((ClipboardProperty) gridRows.next()).getPageValue();");
    assembler.emitln("PRStackFrame gridRowFrame = pega.pushStackFrame(\"GridRow\", null, " + GRID_ROW_PAGE + ", true, false);");
    assembler.emitln("try {");
    assembler.emitln(rowMethodName + "();");
    assembler.emitln("} finally {");
    assembler.emitln("pega.popStackFrame(gridRowFrame, false);");
    assembler.emitln("}");
    assembler.decreaseIndent().emitln("}");
    assembler.decreaseIndent().emitln("}");
    // Returns only the call of the loop method, which generateTemplateCode places inside the grid
    // component.
    return bodyMethod.close() + "();\n";
  }

  /** A data cell's content: the control its format names, generated as a template. */
  protected void generateCellContent(ClipboardPage aCell)
  {
    String format = aCell.getString("pyFormat");
    ClipboardPage control = null;
    // An empty pyFormat leaves control null. A failure to open the rule is logged and also leaves
    // control null, and generateControl is still called with null.
    if (format.length() > 0)
    {
      HashStringMap keys = new HashStringMap();
      keys.putString("pxObjClass", "Rule-HTML-Property");
      keys.putString("pyStreamName", format);
      try
      {
        control = assembler.openRule(keys, false);
      }
      catch (Exception e)
      {
        oLog.error("Cannot open control " + format + " of grid cell " + aCell.getReference(), e);
      }
    }
    StringBuffer document = new StringBuffer();
    assembler.getControlGenertorUtilities(pyGenJava).generateControl(aCell, document, control, bLocalize, tools.isVTableEnabledForControls());
    // Only non-empty output is emitted, as a constant of the row method.
    if (document.length() > 0)
      assembler.emitASconst(document.toString());
  }

  /**
   * The shared menu scripts, when a data cell shows a menu (the only grid feature whose scripts
   * the cells' own controls do not bring).
   */
  @Override
  public void includeScripts()
  {
    // Either a pyFormat of pxMenu or a pyUIElement of "menu", in any case, counts; a null
    // pyUIElement never matches. The return after the first match adds the bundle once.
    for (ClipboardPage cell : rowCells(2))
    {
      if ("pxMenu".equalsIgnoreCase(cell.getString("pyFormat")) || "menu".equalsIgnoreCase(cell.getStringIfPresent("pyUIElement")))
      {
        assembler.emitln("gridComponent.addAdditionalBundles(\"ControlMenu\",\"pzPega_control_menu_scripts\");");
        return;
      }
    }
  }

  /** The repeat grid: rows straight from the page list. */
  private static final class RepeatGridAssembly extends AbstractTableAssembly
  {
    RepeatGridAssembly(AssemblyStreamSupport aAssembler, ClipboardPage aPyGenJava, ClipboardPage aGridLayout)
    {
      super(aAssembler, aPyGenJava, aGridLayout);
    }

    @Override
    protected String getComponentType()
    {
      return PX_GRID;
    }

    /** The paging of the rows, when the grid pages them. */
    @Override
    protected void addTableSpecificMetadata()
    {
      ClipboardPage props = gridLayout.getPage("pyGridProps");
      // A blank or whitespace-only size adds no paging metadata. A size such as " 20 " is trimmed
      // to "20".
      String pageSize = props.getStringIfPresent("pyPageSize");
      if (pageSize != null && pageSize.trim().length() > 0)
      {
        assembler.getUIAssembly().emitNewMetadataInstance("gridPaging");
        assembler.getUIAssembly().emitMetadataAsRaw("pyPageSize", StringUtils.quote(pageSize.trim()), "gridPaging");
        assembler.getUIAssembly().emitEmbedMetadata(UIComponentConstants.PYPAGINGSETTINGS.getNormalizedName(), "gridPaging", METADATA_PAGE);
      }
    }
  }
}
