/*
 * Writes generated Java source for one dynamic layout cell through the shared
 * AssemblyStreamSupport. generateCellTemplateMetaData emits a metadata instance, then a begin/end
 * component pair around the content. generateCell instead emits constant markup around the
 * content. Both paths share cellType, labelText and generateContent, so a change to how a type is
 * resolved or a caption is chosen affects both renderings. The content step dispatches on the
 * lower-cased type. It either appends control markup directly, calls a rule function by name, or
 * emits a call to a method that the UI assembly returns.
 */
package com.lanritec.belvarex.generation.internal.stream.layout;

import com.lanritec.belvarex.generation.internal.stream.AssemblyStreamSupport;
import com.lanritec.belvarex.generation.internal.stream.TemplateGenerationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.IDynamicLayoutCellTemplateMetaDataGeneratorImpl;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Generates one cell of a dynamic layout, in both renderings the layout's generated methods
 * choose between at runtime: the cell markup (generateCell) and the cell's template metadata
 * (generateCellTemplateMetaData). A cell is a wrapper (class content-item, its type, its position
 * in the layout, the flex flag of the layout) around its content, which the cell's type decides:
 * a field's control (ControlAssembly, which writes the control's template when templating is on),
 * a label's text, an included section, or a paragraph.
 */
public class DynamicLayoutCellTemplateMetaDataGeneratorImpl implements IDynamicLayoutCellTemplateMetaDataGeneratorImpl
{
  private static final String VERSION = ModuleVersion.register("$Id: DynamicLayoutCellTemplateMetaDataGeneratorImpl.java $");

  private static final LogHelper oStreamAssemblyLog = new LogHelper("SectionStreamAssembly");

  /**
   * Name of the generated metadata variable. Every emitRaw targets it, so emitNewMetadataInstance
   * must run before the first emitRaw of a cell.
   */
  private static final String CELL_METADATA = "pgDLCellMeta";

  private final AssemblyStreamSupport assembler;

  private final ClipboardPage pyGenJava;

  private final PublicAPI tools;

  public DynamicLayoutCellTemplateMetaDataGeneratorImpl(AssemblyStreamSupport aAssembler, ClipboardPage aPyGenJava)
  {
    assembler = aAssembler;
    pyGenJava = aPyGenJava;
    // The parameters flexBoxDL and bGenerateEndComp and the vtable flag are read through this API
    // while the code is being generated, not by the generated code.
    tools = aAssembler.getThread().getPublicAPI();
  }

  /**
   * The cell's template metadata: its wrapper description (type, position, css, label) and then
   * its content's template.
   *
   * @param cell the cell page
   * @param cellIndex the cell's position in the layout (1 to 60)
   * @param bLocalize whether captions are localized
   */
  @Override
  public void generateCellTemplateMetaData(ClipboardPage cell, int cellIndex, boolean bLocalize)
  {
    oStreamAssemblyLog.debug(getClass().getSimpleName() + ": " + cell.getReference());
    String type = cellType(cell);
    // Creates the metadata variable first; the emitRaw calls below add entries to it.
    assembler.getUIAssembly().emitNewMetadataInstance(CELL_METADATA);
    emitRaw(UIComponentConstants.PYTYPE.getNormalizedName(), StringUtils.quote(type));
    emitRaw(UIComponentConstants.PYFORMAT.getNormalizedName(), StringUtils.quote(cell.getString("pyFormat")));
    emitRaw(UIComponentConstants.PYLGCELLINDEX.getNormalizedName(), StringUtils.quote(String.valueOf(cellIndex)));
    // Only the exact lower-case value "true" turns flex on, so "TRUE" yields "false".
    // pyUseLabelDesc on the next line ignores case instead.
    emitRaw(UIComponentConstants.PYFLEX.getNormalizedName(), StringUtils.quote(String.valueOf("true".equals(tools.getParamValue("flexBoxDL")))));
    emitRaw(UIComponentConstants.PYAUTOMATIONID.getNormalizedName(), StringUtils.quote(cell.getString("pyAutomationID")));
    emitRaw(UIComponentConstants.PYUSELABELDESC.getNormalizedName(), StringUtils.quote(String.valueOf("true".equalsIgnoreCase(cell.getStringIfPresent("pyUseLabelDesc")))));
    String label = labelText(cell);
    if (label.length() > 0)
    {
      // When localized, the emitted value is a runtime call expression rather than a string
      // literal, so the translation happens when the generated code runs. The label is still
      // quoted as that call's argument.
      if (bLocalize)
        emitRaw(UIComponentConstants.PYLABELVALUE.getNormalizedName(), "tools.getLocalizedTextForString(\"pyCaption\"," + StringUtils.quote(label) + ",StreamBuilder.FMT_LITERAL)");
      else
        emitRaw(UIComponentConstants.PYLABELVALUE.getNormalizedName(), StringUtils.quote(label));
    }
    // the caller declares uiComp; the cell is a component around its content
    assembler.emitln("uiComp = pzAuto.getUIComponent();");
    assembler.emitln("uiComp.beginComponent(\"DynamicLayoutCell\", " + CELL_METADATA + ");");
    // The content is written between begin and end, so any component the content starts nests
    // inside this cell's component.
    generateContent(cell, type, bLocalize);
    assembler.emitln("uiComp.endComponent();");
  }

  /**
   * The cell's markup: the wrapper div, its content, and (unless the caller set the parameter
   * bGenerateEndComp to false) the comment that closes the cell.
   */
  @Override
  public void generateCell(ClipboardPage cell, int index, boolean bLocalize)
  {
    oStreamAssemblyLog.debug(getClass().getSimpleName() + ": " + cell.getReference());
    String type = cellType(cell);
    // Example: a field cell at index 3, with flexBoxDL true and no custom class, gets class
    // 'content-item content-field item-3 flex flex-row'.
    assembler.emitASconst("<div class='" + cellClass(cell, type, index) + "' " + inlineStyle(cell) + ">");
    String label = labelText(cell);
    // Label cells get no separate caption element here; their text comes from generateContent.
    if (label.length() > 0 && !"label".equals(type))
    {
      assembler.emitASconst("<label class='field-caption dataLabelForWrite'>");
      // Unlocalized captions pass through crossScriptingFilter before being written as constant
      // markup. The localized branch writes a runtime expression with FMT_NORMAL, not the
      // FMT_LITERAL used on the metadata path.
      if (bLocalize)
        assembler.emitASraw("tools.getLocalizedTextForString(\"pyCaption\"," + StringUtils.quote(label) + ",StreamBuilder.FMT_NORMAL)");
      else
        assembler.emitASconst(StringUtils.crossScriptingFilter(label));
      assembler.emitASconst("</label>");
    }
    generateContent(cell, type, bLocalize);
    assembler.emitASconst("</div>");
    // Any value other than exactly "false", including an absent parameter, keeps the closing
    // comment.
    if (!"false".equals(tools.getParamValue("bGenerateEndComp")))
      assembler.emitASconst("<!-- END CELL " + index + " -->");
  }

  /** The content by the cell's type; templating decisions are made by each content's assembly. */
  private void generateContent(ClipboardPage cell, String type, boolean bLocalize)
  {
    // cellType has already lower-cased the type, so these comparisons also match a stored "Field".
    if ("field".equals(type))
    {
      // openControl returns null for an empty format or a failed open, and that result is passed
      // on as is.
      ClipboardPage control = openControl(cell);
      StringBuffer document = new StringBuffer();
      assembler.getControlGenertorUtilities(pyGenJava).generateControl(cell, document, control, bLocalize,
          tools.isVTableEnabledForControls());
      // The control generator appends its markup to the buffer; an empty buffer writes nothing.
      if (document.length() > 0)
        assembler.emitASconst(document.toString());
    }
    else if ("label".equals(type))
    {
      // A rule utility function, invoked by name with the cell, the localize flag and the
      // generation page, produces the label content.
      TemplateGenerationUtils.invokeRUF("pega_uiengine_harness", "pzGenerateLabelCellContent", new Object[] { cell, Boolean.valueOf(bLocalize), pyGenJava });
    }
    else if ("sub_section".equals(type))
    {
      // Uses the first included section page when there is one; otherwise the cell page itself
      // goes to the include assembly.
      ClipboardPage include = cell.getPage("pySections(1)");
      String method = assembler.getUIAssembly().assembleSectionInclude(include == null ? cell : include, "cell", pyGenJava);
      // A null or empty method name means there is nothing to call. Otherwise the generated code
      // calls the assembled method with no arguments.
      if (method != null && method.length() > 0)
        assembler.emitln(method + "();");
    }
    else if ("paragraph".equals(type))
    {
      String method = assembler.getUIAssembly().assembleControl(cell, pyGenJava);
      if (method != null && method.length() > 0)
        assembler.emitln(method + "();");
    }
    else
    {
      // Unknown types are only logged; the wrapper is still written around empty content.
      oStreamAssemblyLog.warn("Dynamic layout cell " + cell.getReference() + " of type " + type + " has no content generator");
    }
  }

  /** The control rule (Rule-HTML-Property) the field's format names. */
  private ClipboardPage openControl(ClipboardPage cell)
  {
    String format = cell.getString("pyFormat");
    // An empty format skips the rule lookup and returns null without logging.
    if (format.length() == 0)
      return null;
    HashStringMap keys = new HashStringMap();
    keys.putString("pxObjClass", "Rule-HTML-Property");
    keys.putString("pyStreamName", format);
    try
    {
      // The rule is looked up by class and stream name. Any exception is logged with the cell
      // reference and turned into null, so generation of the cell goes on.
      return assembler.openRule(keys, false);
    }
    catch (Exception e)
    {
      oStreamAssemblyLog.error("Cannot open control " + format + " of cell " + cell.getReference(), e);
      return null;
    }
  }

  /** The cell's type, lower case; an empty type is a label without caption. */
  private static String cellType(ClipboardPage cell)
  {
    String type = cell.getString("pyType").trim().toLowerCase();
    // Example: a pyType of " Sub_Section " becomes "sub_section", and a blank one becomes "label".
    return type.length() == 0 ? "label" : type;
  }

  private String cellClass(ClipboardPage cell, String type, int index)
  {
    StringBuilder css = new StringBuilder("content-item content-").append(type).append(" item-").append(index);
    if ("true".equals(tools.getParamValue("flexBoxDL")))
      css.append(" flex flex-row");
    String custom = cell.getStringIfPresent("pyInlineStyleClass");
    // A custom class is appended, trimmed, after the built-in classes, and only when it is not
    // blank.
    if (custom != null && custom.trim().length() > 0)
      css.append(' ').append(custom.trim());
    return css.toString();
  }

  private static String inlineStyle(ClipboardPage cell)
  {
    String style = cell.getStringIfPresent("pyInlineStyle");
    // Single quotes in the style become double quotes because the attribute itself is
    // single-quoted. For example, color:'red' gives style='color:"red"'. A blank or absent style
    // returns an empty string, which leaves only the separating space in the div tag.
    return (style == null || style.trim().length() == 0) ? "" : "style='" + style.trim().replace('\'', '"') + "'";
  }

  /** The caption: the label description when the cell uses one, else its label field value. */
  private static String labelText(ClipboardPage cell)
  {
    // Ignores case, matching the PYUSELABELDESC metadata value.
    boolean useLabelDesc = "true".equalsIgnoreCase(cell.getStringIfPresent("pyUseLabelDesc"));
    String label = useLabelDesc ? cell.getStringIfPresent("pyLabelFor") : cell.getStringIfPresent("pyLabelFieldValue");
    // An absent caption property gives an empty string, which callers treat as no label.
    return label == null ? "" : label;
  }

  private void emitRaw(String aName, String aValue)
  {
    assembler.getUIAssembly().emitMetadataAsRaw(aName, aValue, CELL_METADATA);
  }
}
