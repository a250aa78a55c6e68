/*
 * Renders the header or the footer action bar of a harness page into a markup buffer, as JSP tags
 * and scriptlets or as plain brace directives. The header is one table read from the page's header
 * actions; the footer is one table of three columns read from the first three entries of the
 * footer actions. Each cell's type, value, format, visibility and style settings decide what it
 * becomes: a section include, an image, a button, a paragraph, a property reference or control, or
 * a label. Helper functions from other rule libraries are reached through call sites that are
 * linked on first use and cached per slot. For JSP output with actions present, a separate
 * whitelist-building method is also written through the page's assembly stream.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Offers the renderer both as a static method and through the Function interface, so callers can
 * reach it with a plain argument array.
 */
public class pzGenerateHarnessHeaderAndFooter_080301_6356575788672618593 extends pega_uiengine_harness implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);
  /**
   * Unpacks the six positional arguments in the static method's order and always returns null. A
   * wrong type throws ClassCastException, and a null in any of the three Boolean slots throws
   * NullPointerException on unboxing.
   */
  public Object invoke(Object[] params) throws Exception
  {
    pzGenerateHarnessHeaderAndFooter08_03_01((java.lang.StringBuffer)params[0], (com.lanritec.belvarex.pub.clipboard.ClipboardPage)params[1], ((java.lang.Boolean)params[2]).booleanValue(), ((java.lang.Boolean)params[3]).booleanValue(), (com.lanritec.belvarex.pub.clipboard.ClipboardPage)params[4], ((java.lang.Boolean)params[5]).booleanValue());
    return null;
  }
  /**
   * Appends the header markup to aDocument when isHeader is true, and the footer markup otherwise.
   * aUseJSPSyntax picks JSP tags and scriptlets over brace directives, bLocalize wraps captions
   * and tooltips in lookup tags, and pyGenJava supplies the assembly stream used to write the
   * whitelist method.
   */
  public static final void pzGenerateHarnessHeaderAndFooter08_03_01(java.lang.StringBuffer aDocument, com.lanritec.belvarex.pub.clipboard.ClipboardPage aHarnessPage, boolean aUseJSPSyntax, boolean bLocalize, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava, boolean isHeader)
  {
    // The thread's public API is used later to create and remove the temporary footer page and to
    // pass parameter values to and from the control helpers.
    com.lanritec.belvarex.pub.context.PRThread thrCurrent = com.lanritec.belvarex.pub.context.ThreadContainer.get();
    com.lanritec.belvarex.pub.runtime.PublicAPI tools = thrCurrent.getPublicAPI();
    // The HTML version is only passed on to the button generator. JSR compliance makes labels and
    // property cells end with a non-breaking space.
    int versionNumber = aHarnessPage.getProperty("pyHTMLVersion").toInteger();
    boolean bJSRCompliance = aHarnessPage.getProperty("pyJSRCompliant").toBoolean();
    // The whitelist step and the label include use this flag, taken from the harness page's API
    // version, and not the caller's aUseJSPSyntax.
    boolean bUseJSPSyntax = aHarnessPage.getString("pyJavaGenerateAPIVersion").equals("04-02");
    com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport assembler = null;
    // The whitelist method is written through this stream, so pyGenJava must hold it under
    // pyFUAInstance before a JSP footer or header with actions is rendered.
    assembler = (com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");
    // Default left and right cell padding. ICON cells drop it and start from an empty style.
    String defaultPadding = "padding-left:0px;padding-right:3px;";
    // The header renders one table; the footer sets this to three, one per column.
    int numberLayouts = 1;
    if (!isHeader)
    {
      numberLayouts = 3;
      boolean needFooterDiv = false;
      int pyHeight = 0;
      // The first pass over the three footer tables writes nothing. It only decides whether any
      // footer is needed and how tall it must be, so an empty footer can be skipped before any tag
      // is opened.
      com.lanritec.belvarex.pub.clipboard.ClipboardProperty cp_footerTable = aHarnessPage.getProperty("pyFooterActions");
      for (int i = 1; i <= numberLayouts; i++)
      {
        // Footer table i is the i-th entry of the footer actions, and only the first row of each
        // table is read, here and in the main loop.
        com.lanritec.belvarex.pub.clipboard.ClipboardProperty cp_displayTable = cp_footerTable.getPropertyValue(i);
        com.lanritec.belvarex.pub.clipboard.ClipboardProperty cp_rows = cp_displayTable.getProperty("pyRows");
        com.lanritec.belvarex.pub.clipboard.ClipboardProperty cp_firstRow = cp_rows.getPropertyValue(1);
        com.lanritec.belvarex.pub.clipboard.ClipboardPage pg_firstRow = cp_firstRow.getPageValue();
        com.lanritec.belvarex.pub.clipboard.ClipboardProperty cp_cells = pg_firstRow.getProperty("pyCells");
        java.util.Iterator actionsIter = cp_cells.iterator();
        while (actionsIter.hasNext())
        {
          com.lanritec.belvarex.pub.clipboard.ClipboardProperty cp_thisAction = (com.lanritec.belvarex.pub.clipboard.ClipboardProperty)actionsIter.next();
          com.lanritec.belvarex.pub.clipboard.ClipboardPage pg_thisAction = cp_thisAction.getPageValue();
          String format = pg_thisAction.getString("pyFormat").trim();
          String value = pg_thisAction.getString("pyValue").trim();
          String type = pg_thisAction.getString("pyType").trim();
          int height = pg_thisAction.getInteger("pyHeight");
          // A cell needs a footer if it has a format or a value, or if its type is neither FIELD
          // nor LABEL. For example, type FIELD with empty format and value does not count, but an
          // untyped cell counts because an empty type matches neither name.
          if ((!format.equals("")) || (!value.equals("")) || ((!type.equals("FIELD")) && (!type.equals("LABEL"))))
          {
            needFooterDiv = true;
          }
          // pyHeight ends as the largest cell height across all three tables, or 0 if every cell's
          // height is 0 or less.
          if (height > pyHeight)
          {
            pyHeight = height;
          }
        }
      }
      // Returning here leaves aDocument unchanged, so no footer div, table or whitelist call is
      // written.
      if (!needFooterDiv)
      {
        return;
      }
      if (bUseJSPSyntax)
      {
        if (cp_footerTable != null)
        {
          // A temporary page carrying a copy of the footer actions is handed to the whitelist
          // assembly. It is removed from the clipboard once the method has been written.
          com.lanritec.belvarex.pub.clipboard.ClipboardPage pg_FooterActions = tools.createPage("Embed-Display-Table", "pyFooterActionsRegistration");
          pg_FooterActions.put(aHarnessPage.getProperty("pyFooterActions"));
          // The method is emitted as its return type, its name, an empty parameter list and a body
          // filled in by the rule assembly. close() yields the name the page then calls.
          com.lanritec.belvarex.pub.generator.IGeneratedMethod actionWhiteListMethod = assembler.createMethod("buildWhiteList",true);
          assembler.emit("public void " );

          actionWhiteListMethod.insertMethodName(actionWhiteListMethod.put(""));
          assembler.emitln("() {");
          com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport fuaInsObject = (com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");
          fuaInsObject.getRuleAssembly().assembleWhiteList(pg_FooterActions, pyGenJava);
          assembler.emitln("}");
          String actionWhiteListMethodName = actionWhiteListMethod.close();
          // The call scriptlet is added only when close() returned a non-null, non-empty name.
          if ((actionWhiteListMethodName != null) && (!actionWhiteListMethodName.isEmpty())) {
            aDocument.append("\n\t\t\t\t\t\t<% " + actionWhiteListMethodName + "();%>");
          }
          pg_FooterActions.removeFromClipboard();
        }
        boolean bKeepFixedVisible = aHarnessPage.getBoolean("pyKeepFixedVisible");
        // Keeping the footer fixed pins the button div to the bottom of the page. The harness is
        // given bottom padding of the footer's height, so content scrolls above it instead of
        // under it.
        if (bKeepFixedVisible)
        {
          // The padding is the tallest cell height plus 27 pixels, the same value the button div
          // uses below. For example, a tallest cell of 40 gives 67px.
          aDocument.append("\n\t\t\t<style id='fixedBBStyles'>div#PEGA_HARNESS{height:100%;padding-bottom:").append(pyHeight + 27).append("px}div#PEGA_HARNESS form {height:100%;}div#HARNESS_BUTTONS{position:absolute;bottom:0}DIV.harnessContent{overflow:auto;height:100%;width:100%}BODY.harnessBody{overflow:hidden}</style>");
        }
      }
      // Opens the footer div, table and row. They stay open through the main loop and are closed
      // together after it.
      aDocument.append("\n\t\t\t<div id='HARNESS_BUTTONS' class='buttonTableBoxStyle' style='height:" + (pyHeight + 27) + "px'>");
      aDocument.append("\n\t\t\t<table id='HarnessFooter' width='100%' cellPadding='0' cellSpacing='0'>");
      aDocument.append("\n\t\t\t\t<tr>");
    }
    else
    {
      // The header first writes a statement that sets the showContainerIcons parameter to "true"
      // or "false". It does this even when the flag is false, so the rendered page always sees the
      // value.
      boolean showContainerIcons = aHarnessPage.getProperty("pyShowContainerIcons").toBoolean();
      if (aUseJSPSyntax) {
        aDocument.append("\n\t\t\t\t\t\t<%tools.putParamValue(\"showContainerIcons\",\"" + showContainerIcons + "\");%>");
      } else {
        aDocument.append("\n\t\t\t\t\ttools.putParamValue(\"showContainerIcons\",\"" + showContainerIcons + "\");");
      }
      // With container icons off, nothing beyond that parameter statement is written for the
      // header.
      if (!showContainerIcons)
      {
        return;
      }
      // The header whitelist needs JSP syntax and an existing header actions page. Unlike the
      // footer, it assembles from that page directly, without a temporary copy.
      if ((aUseJSPSyntax) && (aHarnessPage.getPage("pyHeaderActions") != null))
      {
        com.lanritec.belvarex.pub.generator.IGeneratedMethod actionWhiteListMethod = assembler.createMethod("buildWhiteList",true);
        assembler.emit("public void " );

        actionWhiteListMethod.insertMethodName(actionWhiteListMethod.put(""));
        assembler.emitln("() {");
        com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport fuaInsObject = (com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");
        fuaInsObject.getRuleAssembly().assembleWhiteList(aHarnessPage.getPage("pyHeaderActions"), pyGenJava);
        assembler.emitln("}");
        String actionWhiteListMethodName = actionWhiteListMethod.close();
        if ((actionWhiteListMethodName != null) && (!actionWhiteListMethodName.isEmpty())) {
          aDocument.append("\n\t\t\t\t\t\t<% " + actionWhiteListMethodName + "();%>");
        }
      }
    }
    // The main loop runs once for the header and three times for the footer. Each footer pass
    // closes the previous column's inner table and cell before opening its own, so the last column
    // is closed only after the loop.
    for (int i = 1; i <= numberLayouts; i++)
    {
      com.lanritec.belvarex.pub.clipboard.ClipboardProperty cp_displayTable = null;
      if (isHeader)
      {
        // The first section entry's expand settings and header type are read here but do not shape
        // the markup written below.
        com.lanritec.belvarex.pub.clipboard.ClipboardProperty cp_thisSection = aHarnessPage.getProperty("pySections");
        com.lanritec.belvarex.pub.clipboard.ClipboardProperty cp_firstSectionRow = cp_thisSection.getPropertyValue(1);
        com.lanritec.belvarex.pub.clipboard.ClipboardPage pg_headerInfo = cp_firstSectionRow.getPageValue();
        String expanded = pg_headerInfo.getString("pyExpanded");
        String expandable = pg_headerInfo.getString("pyExpandable");
        String expandedWhen = pg_headerInfo.getString("pyExpandedWhen");
        String headerType = pg_headerInfo.getString("pyHeaderType");
        // The header's table is right-aligned and holds all action cells in one row, closed after
        // the loop.
        aDocument.append("\n\t\t\t<table cellPadding='0' cellSpacing='0' align='right'>");
        aDocument.append("\n\t\t\t\t<tr align='right' style='vertical-align:middle'>");
        // Unlike the footer, the header reads its actions property itself, without indexing into a
        // list.
        cp_displayTable = aHarnessPage.getProperty("pyHeaderActions");
      }
      else
      {
        com.lanritec.belvarex.pub.clipboard.ClipboardProperty cp_footerTable = aHarnessPage.getProperty("pyFooterActions");
        cp_displayTable = cp_footerTable.getPropertyValue(i);
        // Column 1 opens the left third (33%), column 2 the centre (34%) and column 3 the right
        // third (33%), so the widths add up to 100%.
        if (i == 1)
        {
          if (aUseJSPSyntax)
          {
            // Under JSP syntax each column's opening cell is chosen at request time by a browser
            // check. One branch positions it with a float style, the other with an align
            // attribute.
            aDocument.append("\n\t\t\t\t\t\t<%if(pzAuto.getBrowserUtils().isIE()) {%>");
            aDocument.append("\n\t\t\t\t\t<td width='33%' style='float:left' class='harness-left-footer'>");
            aDocument.append("\n\t\t\t\t\t\t<%} else {%>");
            aDocument.append("\n\t\t\t\t\t<td width='33%' align='left' class='harness-left-footer'>");
            aDocument.append("\n\t\t\t\t\t\t<%}%>");
          }
          else
          {
            aDocument.append("\n\t\t\t\t\t<td width='33%' align='left' class='harness-left-footer'>");
          }
          aDocument.append("\n\t\t\t\t\t\t<table cellpadding='0' cellspacing='0' align='left'>");
          aDocument.append("\n\t\t\t\t\t\t\t<tr>");
        }
        else if (i == 2)
        {
          // Closes column 1's inner row, table and cell before the centre column opens.
          aDocument.append("\n\t\t\t\t\t\t\t</tr>");
          aDocument.append("\n\t\t\t\t\t\t</table>");
          aDocument.append("\n\t\t\t\t\t</td>");
          if (aUseJSPSyntax)
          {
            aDocument.append("\n\t\t\t\t\t\t<%if(pzAuto.getBrowserUtils().isIE()) {%>");
            aDocument.append("\n\t\t\t\t\t<td width='34%' align='center'>");
            aDocument.append("\n\t\t\t\t\t\t<%} else {%>");
            aDocument.append("\n\t\t\t\t\t<td width='34%'>");
            aDocument.append("\n\t\t\t\t\t\t<%}%>");
          }
          else
          {
            aDocument.append("\n\t\t\t\t\t<td width='34%'>");
          }
          // The centre column's inner table is centred by setting auto left and right margins.
          aDocument.append("\n\t\t\t\t\t\t<table cellpadding='0' cellspacing='0' align='middle' style='margin: 0 auto'>");
          aDocument.append("\n\t\t\t\t\t\t\t<tr>");
        }
        else
        {
          // Closes column 2's inner row, table and cell before the right column opens.
          aDocument.append("\n\t\t\t\t\t\t\t</tr>");
          aDocument.append("\n\t\t\t\t\t\t</table>");
          aDocument.append("\n\t\t\t\t\t</td>");
          if (aUseJSPSyntax)
          {
            aDocument.append("\n\t\t\t\t\t\t<%if(pzAuto.getBrowserUtils().isIE()) {%>");
            aDocument.append("\n\t\t\t\t\t<td width='33%' style='float:right' class='harness-right-footer'>");
            aDocument.append("\n\t\t\t\t\t\t<%} else {%>");
            aDocument.append("\n\t\t\t\t\t<td width='33%' align='right' class='harness-right-footer'>");
            aDocument.append("\n\t\t\t\t\t\t<%}%>");
          }
          else
          {
            aDocument.append("\n\t\t\t\t\t<td width='33%' align='right' class='harness-right-footer'>");
          }
          aDocument.append("\n\t\t\t\t\t\t<table cellpadding='0' cellspacing='0' align='right'>");
          aDocument.append("\n\t\t\t\t\t\t\t<tr>");
        }
      }
      com.lanritec.belvarex.pub.clipboard.ClipboardPage pg_displayTable = cp_displayTable.getPageValue();
      // The table's unit decides whether explicit cell heights and widths are written. Only "px"
      // enables them.
      String strUnit = pg_displayTable.getString("pyUnitHeight");
      com.lanritec.belvarex.pub.clipboard.ClipboardProperty cp_rows = cp_displayTable.getProperty("pyRows");
      com.lanritec.belvarex.pub.clipboard.ClipboardProperty cp_firstRow = cp_rows.getPropertyValue(1);
      com.lanritec.belvarex.pub.clipboard.ClipboardPage pg_firstRow = cp_firstRow.getPageValue();
      com.lanritec.belvarex.pub.clipboard.ClipboardProperty cp_cells = pg_firstRow.getProperty("pyCells");
      // Each cell in the first row of this table becomes at most one table cell in the output. All
      // per-cell state is reset on every pass.
      java.util.Iterator actionsIter = cp_cells.iterator();
      while (actionsIter.hasNext())
      {
        com.lanritec.belvarex.pub.clipboard.ClipboardProperty cp_userData = null;
        com.lanritec.belvarex.pub.clipboard.ClipboardPage pg_userData = null;
        String paramHi_Value = "";
        String hiddenVarString = "";
        com.lanritec.belvarex.pub.clipboard.ClipboardProperty cp_AdvParams = null;
        boolean useHeight = true;
        boolean useWidth = true;
        com.lanritec.belvarex.pub.clipboard.ClipboardProperty cp_htmlParams = null;
        com.lanritec.belvarex.pub.clipboard.ClipboardProperty cp_thisAction = (com.lanritec.belvarex.pub.clipboard.ClipboardProperty)actionsIter.next();
        com.lanritec.belvarex.pub.clipboard.ClipboardPage pg_thisAction = cp_thisAction.getPageValue();
        // A blank type is treated as LABEL from here on.
        String hi_type = pg_thisAction.getString("pyType").trim();
        if (hi_type.equals("")) {
          hi_type = "LABEL";
        }
        String hi_value = pg_thisAction.getString("pyValue").trim();
        paramHi_Value = hi_value;
        // For a parameter reference, the text after the first dot is the parameter name, for
        // example "param.Title" gives "Title". If there is no dot, indexOf returns -1 and the
        // whole value is used.
        if (Boolean.valueOf(isParam(hi_value)).booleanValue())
        {
          String paramName = hi_value.substring(hi_value.indexOf(".") + 1);
          // The parameter's value is read at render time through the cross-site-scripting filter,
          // in JSP or brace form, and is mirrored into a hidden input of the same name.
          if (aUseJSPSyntax) {
            paramHi_Value = "<%=tools.getParamValueCSF(\"" + paramName + "\")%>";
          } else {
            paramHi_Value = "{%StringUtils.crossScriptingFilter(tools.getParamValue(\"" + paramName + "\"))%}";
          }
          hiddenVarString = "<input type=\"hidden\" name=\"" + paramName + "\" value='" + paramHi_Value + "'/>";
        }
        // A label is localized only under JSP syntax, with localization on, a non-empty value and
        // a value the library check reports as not JSP. The raw text and the parameter form are
        // each wrapped in a caption lookup.
        if ((aUseJSPSyntax) && (bLocalize) && (isNotJsp(hi_value)) && ((hi_type.equals("LABEL")) || (hi_type.equals(""))) && (!hi_value.equals("")))
        {
          hi_value = "<pega:lookup property =\".pyCaption\" value=\"" + hi_value + "\"/>";
          paramHi_Value = "<pega:lookup property =\".pyCaption\" value='" + paramHi_Value + "'/>";
        }
        // The non-breaking space is appended after any lookup wrapping, so it follows the closing
        // tag.
        if ((bJSRCompliance) && ((hi_type.equals("LABEL")) || (hi_type.equals("")))) {
          hi_value = hi_value + "&nbsp;";
          paramHi_Value = paramHi_Value + "&nbsp;";
        }
        String hi_format = pg_thisAction.getString("pyFormat");
        // Cells formatted as the add-item or delete-item icon write nothing at all, not even an
        // empty cell.
        if ((hi_format.equals("pxIconDeleteItem")) || (hi_format.equals("pxIconAddItem")))
        {
           continue;
        } 

        String strClientEvent = pg_thisAction.getString("pyClientEvent");
        boolean hi_wrap = pg_thisAction.getProperty("pyWrap").toBoolean();
        // The column span is read here but not written into any cell markup below.
        int hi_span = pg_thisAction.getProperty("pyColSpan").toInteger();
        cp_userData = pg_thisAction.getProperty("pyUserData");
        pg_userData = cp_userData.getPageValue();
        String hi_Visible = pg_userData.getString("pyVisible");
        boolean isRequired = pg_thisAction.getProperty("pyRequired").toBoolean();
        boolean isReadOnly = pg_thisAction.getProperty("pyReadOnly").toBoolean();
        String strEditOptions = "";
        // For any type but LABEL, non-empty edit options override the read-only flag: only the
        // exact value "Read-only" makes the cell read-only, and any other value clears the flag.
        if ((!hi_type.equals("LABEL")) && (pg_thisAction.getIfPresent("pyEditOptions") != null) && (!pg_thisAction.getString("pyEditOptions").equalsIgnoreCase("")))
        {
          strEditOptions = pg_thisAction.getString("pyEditOptions");
          isReadOnly = strEditOptions.equals("Read-only");
        }
        boolean bIsClientWhen = pg_userData.getProperty("pyIsClientWhen").toBoolean();
        boolean addClientWhen = false;
        boolean bInputFormat = pg_thisAction.getProperty("pyInputFormat").toBoolean();
        String hi_Condition = pg_userData.getString("pyCondition");
        String hi_WhenCondition = "";
        String clientEventType = pg_thisAction.getString("pyClientAction");
        String postValueAttrib = "";
        // A POSTCELL client action adds a data-post attribute to the cell. It also makes the cell
        // eligible for mirroring into the control markup buffer further down.
        if ((clientEventType != null) && (clientEventType.equals("POSTCELL"))) {
          postValueAttrib = " data-post ";
        }
        useHeight = pg_thisAction.getProperty("pyHeightUse").toBoolean();
        useWidth = pg_thisAction.getProperty("pyWidthUse").toBoolean();
        int intWidth = 0;
        // Height and width count only when their "use" flags are set; otherwise they stay 0 and
        // are not written.
        if (useWidth) {
          intWidth = pg_thisAction.getProperty("pyWidth").toInteger();
        }
        int intHeight = 0;
        if (useHeight) {
          intHeight = pg_thisAction.getProperty("pyHeight").toInteger();
        }
        String strStyleText = defaultPadding;
        if (hi_type.equals("ICON")) {
          strStyleText = "";
        }
        // With unit "px", height 20 and width 100, the style becomes the default padding followed
        // by "height:20px;width:100px;". A 0 in either dimension omits that part.
        if (strUnit.equals("px"))
        {
          if (intHeight != 0) {
            strStyleText = strStyleText + "height:" + intHeight + strUnit + ";";
          }
          if (intWidth != 0) {
            strStyleText = strStyleText + "width:" + intWidth + strUnit + ";";
          }
        }
        // The cell's inline style, passed through the library's px-suffix function, always comes
        // last in the style.
        strStyleText = strStyleText + addPxSuffix(pg_thisAction.getString("pyInlineStyle"));
        // Any type other than LABEL, FIELD or PARAGRAPH is written by one of the three branches
        // below, and each ends with a continue. The visibility and when-condition handling further
        // down therefore applies only to labels, fields and paragraphs.
        if ((!hi_type.equals("")) && (!hi_type.equals("LABEL")) && (!hi_type.equals("FIELD")) && (!hi_type.equals("PARAGRAPH")))
        {
          if (hi_type.equals("SUB_SECTION"))
          {
            cp_AdvParams = pg_thisAction.getProperty("pzSectionParamPage");
            // The section's advanced parameters are written before the cell opens.
            generateAdvParam(aDocument, cp_AdvParams, hi_value);
            cp_htmlParams = pg_thisAction.getProperty("pyHTMLParams");
            aDocument.append("<td style='" + strStyleText + "'>");
            if (aUseJSPSyntax)
            {
              // The scriptlet opens a brace block so that the saved RenderSingle value stays
              // local. RenderSingle is cleared for the nested include and restored afterwards,
              // even when no section name is given.
              aDocument.append("<%{");
              aDocument.append("String tempRenderSingle = tools.getParamValue(\"RenderSingle\");");
              aDocument.append("tools.putParamValue(\"RenderSingle\",\"\");%>");
              if (!"".equals(hi_value))
              {
                aDocument.append("<pega:include name=\"" + hi_value + "\" type=\"Rule-HTML-Section\">");
                aDocument.append("<%");
                boolean bPassCurrentParamPage = pg_thisAction.getProperty("pyPassCurrentParameterPage").toBoolean();
                // The section's HTML parameters, and optionally the current parameter page, are
                // written as scriptlet code inside the include tag.
                generateSectionPropertyParams(aDocument, cp_htmlParams, bPassCurrentParamPage);
                aDocument.append("%>");
                aDocument.append("</pega:include>");
              }
              aDocument.append("<%tools.putParamValue(\"RenderSingle\",tempRenderSingle);}%>");
            }
            else
            {
              aDocument.append("{include Rule-HTML-Section=" + hi_value + "}");
            }
            aDocument.append("</td>");
          }
          else if (hi_type.equals("IMAGE"))
          {
            String strToolTip = pg_thisAction.getString("pyTooltip");
            aDocument.append("<td style='" + strStyleText + "'>");
            aDocument.append("<img src=\"" + hi_value + "\"");
            // Localization wraps the tooltip in an action-prompt lookup whatever the syntax. The
            // same text then fills both the title and the alt attribute.
            if (Boolean.valueOf(bLocalize).booleanValue()) {
              strToolTip = "<pega:lookup property =\".pyActionPrompt\" value=\"" + strToolTip + "\"/>";
            }
            aDocument.append(" title='" + strToolTip + "' alt='" + strToolTip + "' ");
            aDocument.append("/>");
            aDocument.append("</td>");
          }
          else
          {
            // Buttons take a server-side when block only when visibility is not ALWAYS, a
            // condition is set and it is not a client-side condition. The same test closes the
            // block after the cell.
            if ((!hi_Visible.equals("ALWAYS")) && (!hi_Condition.equals("")) && (!bIsClientWhen))
            {
              // The condition is escaped for a Java string because it sits inside a double-quoted
              // attribute.
              aDocument.append("\n\t\t\t\t\t\t\t\t<pega:when test=\"" + com.lanritec.belvarex.pub.util.StringUtils.escapeIntoJavaString(hi_Condition) + "\">");
            }
            aDocument.append("<td" + postValueAttrib + " style='" + strStyleText + "'>");
            if (!hi_wrap) {
              aDocument.append("<nobr>");
            }
            com.lanritec.belvarex.pub.clipboard.ClipboardProperty cp_thisButton = pg_thisAction.getProperty("pyButton");
            // The button library returns its markup as a buffer, which is appended as a whole.
            aDocument.append(generateButton(cp_thisButton, hi_type, aUseJSPSyntax, versionNumber, bLocalize));
            if (!hi_wrap) {
              aDocument.append("</nobr>");
            }
            aDocument.append("</td>");
            if ((!hi_Visible.equals("ALWAYS")) && (!hi_Condition.equals("")) && (!bIsClientWhen))
            {
              aDocument.append("\n\t\t\t\t\t\t\t\t</pega:when>");
            }
          }
          continue;
        }
        // Visibility picks the when condition. For value ".Total", NOTBLANK gives ".Total!=''" and
        // NOTZERO gives ".Total!='0'". OTHER uses the cell's own condition, and any other setting,
        // or OTHER without a condition, means no condition.
        if (hi_Visible.equals("ALWAYS")) {
          hi_WhenCondition = "";
        } else if (hi_Visible.equals("NOTBLANK")) {
          hi_WhenCondition = hi_value + "!=''";
        } else if (hi_Visible.equals("NOTZERO")) {
          hi_WhenCondition = hi_value + "!='0'";
        } else if (hi_Visible.equals("OTHER")) {
          if (!hi_Condition.equals(""))
          {
            hi_WhenCondition = hi_Condition;
            // A client-side condition is not wrapped in a server-side when block under JSP syntax.
            // It is rendered as a client div further down instead.
            if (bIsClientWhen) {
              addClientWhen = true;
            }
          }
          else
          {
            hi_WhenCondition = "";
          }
        } else {
          hi_WhenCondition = "";
        }
        boolean clientDivCreated = false;
        boolean createTD = false;
        // Labels and fields always get a cell. A paragraph gets one only when it names a paragraph
        // to include.
        if ((hi_type.equals("")) || (hi_type.equals("LABEL")) || (hi_type.equals("FIELD")))
        {
          createTD = true;
        }
        else if (!hi_type.equals("PARAGRAPH"))
        {
          if (!hi_value.equals("")) {
            createTD = true;
          }
        }
        else if (!hi_value.equals("")) {
          createTD = true;
        }
        if (createTD)
        {
          // Under JSP syntax, a client-side condition skips the server-side wrapping here; its div
          // is written after the opening cell tag.
          if ((addClientWhen) && (aUseJSPSyntax))
          {
           
          }
          else if (!hi_WhenCondition.equals(""))
          {
            // The opening cell tag and the cell's contents with its closing tag sit in two
            // separate when blocks with the same condition, so both halves are kept or dropped
            // together.
            if (aUseJSPSyntax)
            {
              // The condition is escaped here once. The later block escapes again only when this
              // branch did not run, so it is never escaped twice.
              hi_WhenCondition = com.lanritec.belvarex.pub.util.StringUtils.escapeIntoJavaString(hi_WhenCondition);
              // A condition that starts with a JSP expression goes into the tag's java attribute;
              // anything else goes into its test attribute.
              if (hi_WhenCondition.startsWith("<%=")) {
                aDocument.append("\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t<pega:when java=\"" + hi_WhenCondition + "\">");
              } else {
                aDocument.append("\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t<pega:when test=\"" + hi_WhenCondition + "\">");
              }
            }
            else
            {
              aDocument.append("\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t{WHEN " + hi_WhenCondition + "}");
            }
          }
          String strTDStyle = "";
          if (aUseJSPSyntax)
          {
            String strReadOnlyStyle = pg_thisAction.getString("pyReadOnlyStyle");
            String strReadWriteStyle = pg_thisAction.getString("pyReadWriteStyle");
            String strReadOnlyWhen = pg_userData.getString("pyReadOnlyCondition");
            // Double quotes in the read-only condition become single quotes before escaping, so
            // the condition can sit inside the quoted string argument.
            if (!strReadOnlyWhen.equals("")) {
              strReadOnlyWhen = strReadOnlyWhen.replace('"', '\'');
            }
            if ((isReadOnly) || (!strReadWriteStyle.equals("")) || (!strReadOnlyStyle.equals("")))
            {
              String strROClassName = "";
              String strRWClassName = "";
              if (!strReadOnlyStyle.equals("")) {
                strROClassName = strReadOnlyStyle;
              }
              if (!strReadWriteStyle.equals("")) {
                strRWClassName = strReadWriteStyle;
              }
              // The cell's class is set at render time by the section's custom style lookup, from
              // the read-only flag, the read-only condition and the two class names. This applies
              // only under JSP syntax, and only when the cell is read-only or has one of those
              // classes.
              strTDStyle = "<%=pzAuto.getSection().getCustomStyle(" + isReadOnly + ",\"" + com.lanritec.belvarex.pub.util.StringUtils.escapeIntoJavaString(strReadOnlyWhen) + "\",\"" + strROClassName + "\",\"" + strRWClassName + "\")%>";
            }
          }
          aDocument.append("<td" + postValueAttrib);
          if (!strTDStyle.equals("")) {
            aDocument.append(" class='" + strTDStyle + "'");
          }
          aDocument.append(" style='" + strStyleText + "'>");
          if ((addClientWhen) && (aUseJSPSyntax))
          {
          
          }
          else if (!hi_WhenCondition.equals(""))
          {
            if (aUseJSPSyntax)
            {
              aDocument.append("\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t</pega:when>");
            }
            else
            {
              aDocument.append("\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t{/WHEN}");
            }
          }
        }
        // With a client-side condition under JSP syntax, a client div opens inside the cell, and
        // every branch below closes it with "</div>" before "</td>".
        if ((addClientWhen) && (aUseJSPSyntax))
        {
          clientDivCreated = true;
          generateClientWhenDiv(aDocument, hi_WhenCondition, "", false, false, "");
        }
        else if (!hi_WhenCondition.equals(""))
        {
          if (aUseJSPSyntax)
          {
            // Without a cell, the condition has not been escaped yet, so it is escaped here before
            // the when tag is opened.
            if (!createTD) hi_WhenCondition = com.lanritec.belvarex.pub.util.StringUtils.escapeIntoJavaString(hi_WhenCondition);
            if (hi_WhenCondition.startsWith("<%=")) {
              aDocument.append("\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t<pega:when java=\"" + hi_WhenCondition + "\">");
            } else {
              aDocument.append("\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t<pega:when test=\"" + hi_WhenCondition + "\">");
            }
          }
          else
          {
            aDocument.append("\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t{WHEN " + hi_WhenCondition + "}");
          }
        }
        // A LABEL with a value goes to the label include in the else branch. FIELD, PARAGRAPH and
        // empty-valued labels are handled here.
        if ((!hi_type.equals("")) && ((!hi_type.equals("LABEL")) || (hi_value.equals(""))))
        {
          if (hi_type.equals("PARAGRAPH"))
          {
            if (!hi_value.equals(""))
            {
              if (!hi_wrap) {
                aDocument.append("<nobr>");
              }
              if (aUseJSPSyntax)
              {
                // Under JSP syntax the paragraph is included by name; otherwise a brace scriptlet
                // builds keys for its class and stream name and appends the stream.
                aDocument.append("<pega:include name=\"" + hi_value + "\" type=\"Rule-HTML-Paragraph\"/>");
              }
              else
              {
                aDocument.append("{% StringMap keys = new HashStringMap();");
                aDocument.append("keys.putString(\"pxObjClass\", \"Rule-HTML-Paragraph\");");
                aDocument.append("keys.putString(\"pyStreamName\",\"" + hi_value + "\" );");
                aDocument.append("tools.appendStream(keys);%}");
              }
              if (!hi_wrap) {
                aDocument.append("</nobr>");
              }
              if (clientDivCreated) {
                aDocument.append("</div>");
              }
              aDocument.append("</td>");
            }
          }
          else if (((!hi_format.equals("")) || (!hi_value.equals(""))) && ((!hi_type.equals("LABEL")) || (!hi_value.equals(""))))
          {
            if (!hi_wrap) {
              aDocument.append("<nobr>");
            }
            if (aUseJSPSyntax)
            {
              boolean isAutoGenControl = pg_thisAction.getBoolean("pyAutoHTML");
              String strFormat = pg_thisAction.getString("pyFormat");
              // The auto-HTML flag counts only when a format is set. Without a format, the control
              // check below decides instead.
              if ((isAutoGenControl) && (strFormat.equals(""))) {
                isAutoGenControl = false;
              }
              com.lanritec.belvarex.pub.clipboard.ClipboardPage controlPage = null;
              if ((!isAutoGenControl) && (strFormat.equals("")))
              {
                // isControlHeader is set only for the duration of the control check. Afterwards
                // the isAutoGenControl parameter is read, and "true" switches the cell to the
                // control path.
                tools.putParamValue("isControlHeader", "true");
                controlPage = checkAutoGenControl(cp_thisAction);
                tools.putParamValue("isControlHeader", "");
                if (tools.getParamValue("isAutoGenControl").equals("true")) {
                  isAutoGenControl = true;
                }
              }
              if (isAutoGenControl)
              {
                // The control parameters are cleared before generation and renderControlMode after
                // it, so these values do not reach the next cell.
                tools.putParamValue("controlName", "");
                tools.putParamValue("isAutoGenControl", "");
                generateControl(pg_thisAction, aDocument, controlPage, bLocalize, pyGenJava);
                tools.putParamValue("renderControlMode", "");
              }
              else
              {
                // Markup for cells that post their value is mirrored into the parameter page's buffer, when present
                java.lang.StringBuffer controlMarkup = (java.lang.StringBuffer)tools.getParameterPage().getObject("controlMarkup");
                boolean genControlMarkup = false;
                // Mirroring needs both a POSTCELL cell and a buffer under controlMarkup on the
                // parameter page.
                if ((clientEventType != null) && (clientEventType.equals("POSTCELL")) && (controlMarkup != null)) {
                  genControlMarkup = true;
                }
                if (genControlMarkup)
                {
                  // The mirrored entries form one if/else-if chain keyed on the target property's
                  // entry handle. When the buffer held nothing before this "<%", the entry starts
                  // with "if"; every later entry starts with "else if". Each entry ends with
                  // "<%}%>".
                  controlMarkup.append("<%");
                  if (!controlMarkup.toString().equals("<%")) {
                    controlMarkup.append("else ");
                  }
                  controlMarkup.append("if(tools.getParamValue(\"pyPropertyTarget\").equals(tools.getStepPage().getProperty(\"" + hi_value + "\").getEntryHandle())){%>");
                }
                // The required-field wrapper is skipped for read-only cells and for parameter
                // references.
                if ((isRequired) && (!isReadOnly) && (!hi_value.startsWith("param.")))
                {
                  aDocument.append("<div class=\"RequiredField\">");
                  if (genControlMarkup) {
                    controlMarkup.append("<div class=\"RequiredField\">");
                  }
                }
                aDocument.append("<pega:reference name=\"" + hi_value + "\"");
                if (genControlMarkup) {
                  controlMarkup.append("<pega:reference name=\"" + hi_value + "\"");
                }
                // The mode is display for read-only cells, editable when edit options say
                // "Editable", and input otherwise. Parameter references that are neither read-only
                // nor editable get no mode attribute.
                if (isReadOnly)
                {
                  aDocument.append(" mode =\"display\"");
                  if (genControlMarkup) {
                    controlMarkup.append(" mode =\"display\"");
                  }
                }
                else if (strEditOptions.equals("Editable"))
                {
                  aDocument.append(" mode =\"editable\"");
                  if (genControlMarkup) {
                    controlMarkup.append(" mode =\"editable\"");
                  }
                }
                else if (!hi_value.startsWith("param."))
                {
                  aDocument.append(" mode =\"input\"");
                  if (genControlMarkup) {
                    controlMarkup.append(" mode =\"input\"");
                  }
                }
                if (!hi_format.equals(""))
                {
                  aDocument.append(" format=\"" + hi_format + "\"");
                  if (genControlMarkup) {
                    controlMarkup.append(" format=\"" + hi_format + "\"");
                  }
                }
                aDocument.append(">");
                if (genControlMarkup) {
                  controlMarkup.append(">");
                }
                // Hidden markup gathered while the property parameters are written is collected
                // here. It is appended after the reference and its required-field wrapper are
                // closed.
                java.lang.StringBuffer hiddenPropParamString = StringBufferFactory.acquire(1024);
                if (!hi_format.equals(""))
                {
                  generateHtmlPropertyParams(aDocument, pg_thisAction, hiddenPropParamString);
                  if (genControlMarkup) {
                    generateHtmlPropertyParamsAlt(controlMarkup, pg_thisAction, hiddenPropParamString);
                  }
                }
                // Client event parameters are written when the cell has a client event or uses
                // input formatting.
                if ((!strClientEvent.equals("")) || (bInputFormat))
                {
                  generateClientEventParams(aDocument, pg_thisAction, false);
                  if (genControlMarkup) {
                    generateClientEventParamsAlt(controlMarkup, pg_thisAction, false);
                  }
                }
                if ((isRequired) || (bInputFormat))
                {
                  // The validation list joins the two flags. Required alone gives "required, ",
                  // input format alone gives "auto_format", and both give "required, auto_format".
                  aDocument.append("<pega:param name=\"pega_validation\" value=\"" + (isRequired ? "required, " : "") + (bInputFormat ? "auto_format" : "") + "\"/>");
                  if (genControlMarkup) {
                    controlMarkup.append("<pega:param name=\"pega_validation\" value=\"" + (isRequired ? "required, " : "") + (bInputFormat ? "auto_format" : "") + "\"/>");
                  }
                }
                aDocument.append("</pega:reference>");
                if (genControlMarkup) {
                  controlMarkup.append("</pega:reference>");
                }
                if ((isRequired) && (!isReadOnly) && (!hi_value.startsWith("param.")))
                {
                  aDocument.append("</div>");
                  if (genControlMarkup) {
                    controlMarkup.append("</div>");
                  }
                }
                aDocument.append(hiddenPropParamString.toString());
                if (genControlMarkup)
                {
                  controlMarkup.append(hiddenPropParamString.toString());
                  controlMarkup.append("<%}%>");
                }
              }
            }
            else if (!hi_value.equals(""))
            {
              // In brace syntax a field becomes "{value}", or "{value display format}" when a
              // format is set. A field with only a format writes nothing between the cell tags.
              aDocument.append("{" + hi_value);
              if (!hi_format.equals("")) {
                aDocument.append(" display " + hi_format);
              }
              aDocument.append("}");
            }
            if (bJSRCompliance) {
              aDocument.append("&nbsp;");
            }
            if (!hi_wrap) {
              aDocument.append("</nobr>");
            }
            if (clientDivCreated) {
              aDocument.append("</div>");
            }
            aDocument.append("</td>");
          }
          else
          {
            // This branch runs for an empty-valued LABEL and for a field without value or format.
            // It only closes any client div and the cell.
            if (clientDivCreated) {
              aDocument.append("</div>");
            }
            aDocument.append("</td>");
          }
        }
        else
        {
          // A labelled cell first writes the hidden input for a parameter value; for other values
          // the string is empty.
          aDocument.append(hiddenVarString.toString());
          if (!hi_wrap) {
            aDocument.append("<nobr>");
          }
          // The label library receives the cell list and this cell's index within it, together
          // with the API-version syntax flag.
          generateLabelInclude(aDocument, pg_thisAction, bUseJSPSyntax, bLocalize, pyGenJava, bJSRCompliance, cp_cells, cp_thisAction.indexOf());
          if (!hi_wrap) {
            aDocument.append("</nobr>");
          }
          if (clientDivCreated) {
            aDocument.append("</div>");
          }
          aDocument.append("</td>");
        }
        // Closes the when block opened before the cell's contents, matching the opening condition.
        // No block is closed when a client div was used.
        if ((!addClientWhen) || (!aUseJSPSyntax))
        {
          if (!hi_WhenCondition.equals(""))
          {
            if (aUseJSPSyntax) {
              aDocument.append("\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t</pega:when>");
            } else {
              aDocument.append("\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t{/WHEN}");
            }
          }
        }
      }
    }
    // Closes the last footer column's inner row, table and cell, then the footer row, table and
    // div opened before the loop.
    if (!isHeader)
    {
      aDocument.append("\n\t\t\t\t\t\t\t</tr>");
      aDocument.append("\n\t\t\t\t\t\t</table>");
      aDocument.append("\n\t\t\t\t\t</td>");
      aDocument.append("\n\t\t\t\t</tr>");
      aDocument.append("\n\t\t\t</table>");
      aDocument.append("\n\t\t\t</div>");
    }
    else
    {
      aDocument.append("\n\t\t\t\t</tr>");
      aDocument.append("\n\t\t\t</table>");
    }
  }
  /**
   * Rule metadata. The routine below pairs the fifth entry with the third as the rule set and its
   * version.
   */
  private static final String[] pzMetadataString = {
          "pzGenerateHarnessHeaderAndFooter",
          "RULE-UTILITY-FUNCTION HARNESS PZGENERATEHARNESSHEADERANDFOOTER #20190409T103748.177 GMT",
          "08-03-01",
          "20190409T103748.177 GMT",
          "Pega-UIEngine",
          "Final",
  };
  /**
   * Returns the shared array itself, so callers see the same instance on every call.
   */
  public final java.lang.String[] pzGetMetaData()
  {
    return pzMetadataString;
  }
  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] {pzMetadataString[4], pzMetadataString[2]};
  }
  // Lazily linked call sites for the library functions used above, cached per slot
  @SuppressWarnings("unused")
  private static final class CallSiteLinkage
  {
    /**
     * Fifteen slots, 0 to 14, one per helper below. Each slot is set at most once and then keeps
     * either a linked target or the linkage error.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(15);
    final java.lang.Object value;
    final java.lang.LinkageError error;
    static CallSiteLinkage keep(int cell, java.lang.Object value, java.lang.LinkageError error) {
      // compareAndSet keeps only the first entry stored for a slot. Threads that race to link the
      // same slot all read back that winner.
      cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
      return cells.get(cell);
    }
    CallSiteLinkage(java.lang.Object value, java.lang.LinkageError error) {
      this.value = value;
      this.error = error;
    }
    /**
     * A slot whose linkage failed rethrows the same stored error on every later call, without
     * retrying the link.
     */
    java.lang.Object get() {
      if(this.error != null) throw error;
      return this.value;
    }
    /**
     * params must be the lookup, the function name, the expected MethodType, and then any extra
     * arguments for the bootstrap.
     */
    static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object ... params) {
      try {
        final java.lang.Object site = bootstrap.invokeWithArguments(params);
        if(!(site instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
        // The target's type must equal the requested MethodType because callers use invokeExact,
        // which fails on any mismatch. Errors pass through unchanged; any other throwable is
        // wrapped in BootstrapMethodError.
        if(!((java.lang.invoke.CallSite)site).getTarget().type().equals(params[2])) throw new WrongMethodTypeException();
        return site;
      } catch(java.lang.Error e) {
        throw e;
      } catch(java.lang.Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object ... params) {
      try {
        // The bootstrap must take a Lookup first and at least one more parameter; otherwise
        // BootstrapMethodError is thrown.
        if((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        // The identity handle for the class in params[2] checks that the bootstrap's result is of
        // that class before it is returned.
        return java.lang.invoke.MethodHandles.identity((java.lang.Class)params[2]).invoke(bootstrap.invokeWithArguments(params));
      } catch(java.lang.Error e) {
        throw e;
      } catch(java.lang.Throwable t) {
        throw new BootstrapMethodError(t);
      }

    }
    /**
     * Maps a reflection failure to the matching LinkageError. IllegalAccessException becomes
     * IllegalAccessError, NoSuchMethodException NoSuchMethodError, NoSuchFieldException
     * NoSuchFieldError, and anything else IncompatibleClassChangeError. A cause that is already a
     * LinkageError is returned unchanged.
     */
    static java.lang.LinkageError failure(java.lang.ReflectiveOperationException e) {
      if(e.getCause() instanceof LinkageError) {
        return (java.lang.LinkageError)e.getCause();
      }
      java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(e.getMessage());
      if(e instanceof java.lang.IllegalAccessException) {
        error = new java.lang.IllegalAccessError(e.getMessage());
      }
      if(e instanceof java.lang.NoSuchMethodException) {
        error = new java.lang.NoSuchMethodError(e.getMessage());
      }
      if(e instanceof java.lang.NoSuchFieldException) {
        error = new java.lang.NoSuchFieldError(e.getMessage());
      }
      // The new error's cause is the exception's own cause when it has one, and otherwise the
      // exception itself.
      error.initCause((e.getCause() == null)?(e):(e.getCause()));
      return error;
    }
    /**
     * Rethrows any throwable, checked ones included, without wrapping, because the cast to T is
     * erased. The RuntimeException return type lets callers write "throw pass(t)" so the compiler
     * sees the method end.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable>RuntimeException pass(java.lang.Throwable t) throws T {
      throw (T)t;
    }
  }
  /**
   * Slot 0 links the library's parameter test. A linkage error is stored, so the first call and
   * every later call throw it through get().
   */
  private static boolean isParam(java.lang.String value) {
    CallSiteLinkage link = CallSiteLinkage.cells.get(0);
    if(link == null) {
      try {
        link = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "IsParam", stringToBooleanType(), "pega_procom_harness", "IsParam--(String)"), null);
      } catch(LinkageError e) {
        link = CallSiteLinkage.keep(0, null, e);
      }
    }
    try {
      // The cast to boolean and the String argument must match the linked type exactly for
      // invokeExact to succeed.
      return (boolean)((java.lang.invoke.CallSite)link.get()).getTarget().invokeExact(value);
    } catch(java.lang.Throwable t) {
      throw CallSiteLinkage.<RuntimeException>pass(t);
    }
  }
  /**
   * Slot 1 holds the static linkFunction handle that bootstraps every other slot. A reflection
   * failure is turned into a LinkageError before it is cached.
   */
  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    CallSiteLinkage link = CallSiteLinkage.cells.get(1);
    if(link == null) {
      try {
        link = CallSiteLinkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class,"linkFunction", linkFunctionType()), null);
      } catch(LinkageError e) {
        link = CallSiteLinkage.keep(1, null, e);
      } catch(ReflectiveOperationException e) {
        link = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
      }
    }
    return (java.lang.invoke.MethodHandle)link.get();
  }
  /**
   * The bootstrap's type: a lookup, a name, a method type and an Object array, returning a
   * CallSite.
   */
  private static java.lang.invoke.MethodType linkFunctionType() {
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new java.lang.Class[] {java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, Object[].class});
  }
  /**
   * Type of the two String tests, isParam and isNotJsp.
   */
  private static java.lang.invoke.MethodType stringToBooleanType() {
    return java.lang.invoke.MethodType.methodType(boolean.class, new java.lang.Class[] {String.class});
  }
  /**
   * Slot 2 links the library test used to decide whether a label value may be localized.
   */
  private static boolean isNotJsp(java.lang.String value) {
    CallSiteLinkage link = CallSiteLinkage.cells.get(2);
    if(link == null) {
      try {
        link = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "IsNotJSP", stringToBooleanType(), "pega_procom_harness", "IsNotJSP--(String)"), null);
      } catch(LinkageError e) {
        link = CallSiteLinkage.keep(2, null, e);
      }
    }
    try {
      return (boolean)((java.lang.invoke.CallSite)link.get()).getTarget().invokeExact(value);
    } catch(java.lang.Throwable t) {
      throw CallSiteLinkage.<RuntimeException>pass(t);
    }
  }
  /**
   * Slot 3 links the style function applied to each cell's inline style. Its result is appended as
   * is to the cell's style text.
   */
  private static java.lang.String addPxSuffix(java.lang.String style) {
    CallSiteLinkage link = CallSiteLinkage.cells.get(3);
    if(link == null) {
      try {
        link = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "pzCSSAddpx", stringToStringType(), "pega_uiengine_pzcssengine", "pzCSSAddpx--(String)"), null);
      } catch(LinkageError e) {
        link = CallSiteLinkage.keep(3, null, e);
      }
    }
    try {
      return (java.lang.String)((java.lang.invoke.CallSite)link.get()).getTarget().invokeExact(style);
    } catch(java.lang.Throwable t) {
      throw CallSiteLinkage.<RuntimeException>pass(t);
    }
  }
  /**
   * Type of the style function: one String in and one String out.
   */
  private static java.lang.invoke.MethodType stringToStringType() {
    return java.lang.invoke.MethodType.methodType(String.class, new java.lang.Class[] {String.class});
  }
  /**
   * Slot 4 links the writer for a sub-section's advanced parameters, which appends to the
   * document.
   */
  private static void generateAdvParam(java.lang.StringBuffer document, com.lanritec.belvarex.pub.clipboard.ClipboardProperty advParams, java.lang.String sectionName) {
    CallSiteLinkage link = CallSiteLinkage.cells.get(4);
    if(link == null) {
      try {
        link = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "pzGenerateAdvParam", advParamType(), "pega_uiengine_harness", "pzGenerateAdvParam--(StringBuffer,ClipboardProperty,String)"), null);
      } catch(LinkageError e) {
        link = CallSiteLinkage.keep(4, null, e);
      }
    }
    try {
      ((java.lang.invoke.CallSite)link.get()).getTarget().invokeExact(document, advParams, sectionName);
    } catch(java.lang.Throwable t) {
      throw CallSiteLinkage.<RuntimeException>pass(t);
    }

  }
    /**
     * Type of the advanced-parameter writer: buffer, property and section name, returning nothing.
     */
    private static java.lang.invoke.MethodType advParamType() {
    return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class[] {StringBuffer.class, ClipboardProperty.class, String.class});
  }
  /**
   * Slot 5 links the writer for a sub-section's HTML parameters, which runs inside the include
   * tag's scriptlet.
   */
  private static void generateSectionPropertyParams(java.lang.StringBuffer document, com.lanritec.belvarex.pub.clipboard.ClipboardProperty htmlParams, boolean passCurrentParamPage) {
    CallSiteLinkage link = CallSiteLinkage.cells.get(5);
    if(link == null) {
      try {
        link = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "GenerateSectionPropertyParams", sectionParamsType(), "pega_uiengine_harness", "GenerateSectionPropertyParams--(12b0c95b359d6764824177df4bc335bf"), null);
      } catch(LinkageError e) {
        link = CallSiteLinkage.keep(5, null, e);
      }
    }
    try {
      ((java.lang.invoke.CallSite)link.get()).getTarget().invokeExact(document, htmlParams, passCurrentParamPage);
    } catch(java.lang.Throwable t) {
      throw CallSiteLinkage.<RuntimeException>pass(t);
    }

  }
    /**
     * Type of the section-parameter writer: buffer, property and a boolean, returning nothing.
     */
    private static java.lang.invoke.MethodType sectionParamsType() {
    return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class[] {StringBuffer.class, ClipboardProperty.class, boolean.class});
  }
  /**
   * Slot 6 links the button generator. It returns a new buffer, which the caller appends.
   */
  private static java.lang.StringBuffer generateButton(com.lanritec.belvarex.pub.clipboard.ClipboardProperty button, java.lang.String type, boolean useJSPSyntax, int htmlVersion, boolean localize) {
    CallSiteLinkage link = CallSiteLinkage.cells.get(6);
    if(link == null) {
      try {
        link = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "GenerateButton", buttonType(), "pega_uiengine_harness", "GenerateButton--(ClipboardProperty,String,boolean,int,boolean)"), null);
      } catch(LinkageError e) {
        link = CallSiteLinkage.keep(6, null, e);
      }
    }
    try {
      return (java.lang.StringBuffer)((java.lang.invoke.CallSite)link.get()).getTarget().invokeExact(button, type, useJSPSyntax, htmlVersion, localize);
    } catch(java.lang.Throwable t) {
      throw CallSiteLinkage.<RuntimeException>pass(t);
    }
  }
    /**
     * Type of the button generator: property, type string, syntax flag, HTML version and localize
     * flag, returning a StringBuffer.
     */
    private static java.lang.invoke.MethodType buttonType() {
    return java.lang.invoke.MethodType.methodType(StringBuffer.class, new java.lang.Class[] {ClipboardProperty.class, String.class, boolean.class, int.class, boolean.class});
  }
  /**
   * Slot 7 links the client when-div writer. The caller passes only the condition and fixed values
   * for the rest.
   */
  private static void generateClientWhenDiv(java.lang.StringBuffer document, java.lang.String condition, java.lang.String option1, boolean flag1, boolean flag2, java.lang.String option2) {
    CallSiteLinkage link = CallSiteLinkage.cells.get(7);
    if(link == null) {
      try {
        link = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "GenerateClientWhenDiv", clientWhenDivType(), "pega_uiengine_harness", "GenerateClientWhenDiv--(StringBu92beb312cc361fe1d8c7b91e42c037d5"), null);
      } catch(LinkageError e) {
        link = CallSiteLinkage.keep(7, null, e);
      }
    }
    try {
      ((java.lang.invoke.CallSite)link.get()).getTarget().invokeExact(document, condition, option1, flag1, flag2, option2);
    } catch(java.lang.Throwable t) {
      throw CallSiteLinkage.<RuntimeException>pass(t);
    }
  }
    /**
     * Type of the when-div writer: buffer, three strings and two booleans, returning nothing.
     */
    private static java.lang.invoke.MethodType clientWhenDivType() {
    return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class[] {StringBuffer.class, String.class, String.class, boolean.class, boolean.class, String.class});
  }
  /**
   * Slot 8 links the control check. Its page result is passed to generateControl when the check
   * switches the cell to the control path.
   */
  private static com.lanritec.belvarex.pub.clipboard.ClipboardPage checkAutoGenControl(com.lanritec.belvarex.pub.clipboard.ClipboardProperty cell) {
    CallSiteLinkage link = CallSiteLinkage.cells.get(8);
    if(link == null) {
      try {
        link = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "pzCheckAutoGenControl", autoGenControlType(), "pega_uiengine_pzcontrol", "pzCheckAutoGenControl--(ClipboardProperty)"), null);
      } catch(LinkageError e) {
        link = CallSiteLinkage.keep(8, null, e);
      }
    }
    try {
      return (com.lanritec.belvarex.pub.clipboard.ClipboardPage)((java.lang.invoke.CallSite)link.get()).getTarget().invokeExact(cell);
    } catch(java.lang.Throwable t) {
      throw CallSiteLinkage.<RuntimeException>pass(t);
    }
  }
    /**
     * Type of the control check: one property in and one page out.
     */
    private static java.lang.invoke.MethodType autoGenControlType() {
    return java.lang.invoke.MethodType.methodType(ClipboardPage.class, new java.lang.Class[] {ClipboardProperty.class});
  }
  /**
   * Slot 9 links the control generator, which writes a field rendered as a control.
   */
  private static void generateControl(com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, java.lang.StringBuffer document, com.lanritec.belvarex.pub.clipboard.ClipboardPage controlPage, boolean localize, com.lanritec.belvarex.pub.clipboard.ClipboardPage genJava) {
    CallSiteLinkage link = CallSiteLinkage.cells.get(9);
    if(link == null) {
      try {
        link = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "pzGenerateControl", controlType(), "pega_uiengine_pzcontrol", "pzGenerateControl--(ClipboardPag958d4b4f290980cf271de20e4a2e7f6e"), null);
      } catch(LinkageError e) {
        link = CallSiteLinkage.keep(9, null, e);
      }
    }
    try {
      ((java.lang.invoke.CallSite)link.get()).getTarget().invokeExact(cellPage, document, controlPage, localize, genJava);
    } catch(java.lang.Throwable t) {
      throw CallSiteLinkage.<RuntimeException>pass(t);
    }
  }
    /**
     * Type of the control generator: cell page, buffer, control page, localize flag and generator
     * page, returning nothing.
     */
    private static java.lang.invoke.MethodType controlType() {
    return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class[] {ClipboardPage.class, StringBuffer.class, ClipboardPage.class, boolean.class, ClipboardPage.class});
  }
  /**
   * Slot 10 links the property-parameter writer for the main document. It also fills the
   * hidden-parameter buffer.
   */
  private static void generateHtmlPropertyParams(java.lang.StringBuffer document, com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, java.lang.StringBuffer hiddenParams) {
    CallSiteLinkage link = CallSiteLinkage.cells.get(10);
    if(link == null) {
      try {
        link = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "GenerateHTMLPropertyParams", htmlPropertyParamsType(), "pega_procom_harness", "GenerateHTMLPropertyParams--(Stre3ad1be31209acd7cd416f890c8ee8c0"), null);
      } catch(LinkageError e) {
        link = CallSiteLinkage.keep(10, null, e);
      }
    }
    try {
      ((java.lang.invoke.CallSite)link.get()).getTarget().invokeExact(document, cellPage, hiddenParams);
    } catch(java.lang.Throwable t) {
      throw CallSiteLinkage.<RuntimeException>pass(t);
    }
  }
    /**
     * Type shared by both property-parameter writers: buffer, page and hidden buffer, returning
     * nothing.
     */
    private static java.lang.invoke.MethodType htmlPropertyParamsType() {
    return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class[] {StringBuffer.class, ClipboardPage.class, StringBuffer.class});
  }
  /**
   * Slot 11 links the same library function as slot 10 but caches it in its own slot. It is used
   * only for the mirrored control markup.
   */
  private static void generateHtmlPropertyParamsAlt(java.lang.StringBuffer document, com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, java.lang.StringBuffer hiddenParams) {
    CallSiteLinkage link = CallSiteLinkage.cells.get(11);
    if(link == null) {
      try {
        link = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "GenerateHTMLPropertyParams", htmlPropertyParamsType(), "pega_procom_harness", "GenerateHTMLPropertyParams--(Stre3ad1be31209acd7cd416f890c8ee8c0"), null);
      } catch(LinkageError e) {
        link = CallSiteLinkage.keep(11, null, e);
      }
    }
    try {
      ((java.lang.invoke.CallSite)link.get()).getTarget().invokeExact(document, cellPage, hiddenParams);
    } catch(java.lang.Throwable t) {
      throw CallSiteLinkage.<RuntimeException>pass(t);
    }
  }
  /**
   * Slot 12 links the client event parameter writer for the main document.
   */
  private static void generateClientEventParams(java.lang.StringBuffer document, com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, boolean flag) {
    CallSiteLinkage link = CallSiteLinkage.cells.get(12);
    if(link == null) {
      try {
        link = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "GenerateClientEventParams", clientEventParamsType(), "pega_uiengine_harness", "GenerateClientEventParams--(StringBuffer,ClipboardPage,boolean)"), null);
      } catch(LinkageError e) {
        link = CallSiteLinkage.keep(12, null, e);
      }
    }
    try {
      ((java.lang.invoke.CallSite)link.get()).getTarget().invokeExact(document, cellPage, flag);
    } catch(java.lang.Throwable t) {
      throw CallSiteLinkage.<RuntimeException>pass(t);
    }
  }
    /**
     * Type shared by both client event writers: buffer, page and a boolean, returning nothing.
     */
    private static java.lang.invoke.MethodType clientEventParamsType() {
    return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class[] {StringBuffer.class, ClipboardPage.class, boolean.class});
  }
  /**
   * Slot 13 links the same function as slot 12 in its own slot. It is used for the mirrored
   * control markup.
   */
  private static void generateClientEventParamsAlt(java.lang.StringBuffer document, com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, boolean flag) {
    CallSiteLinkage link = CallSiteLinkage.cells.get(13);
    if(link == null) {
      try {
        link = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "GenerateClientEventParams", clientEventParamsType(), "pega_uiengine_harness", "GenerateClientEventParams--(StringBuffer,ClipboardPage,boolean)"), null);
      } catch(LinkageError e) {
        link = CallSiteLinkage.keep(13, null, e);
      }
    }
    try {
      ((java.lang.invoke.CallSite)link.get()).getTarget().invokeExact(document, cellPage, flag);
    } catch(java.lang.Throwable t) {
      throw CallSiteLinkage.<RuntimeException>pass(t);
    }
   }
  /**
   * Slot 14 links the label include writer, which also receives the whole cell list and this
   * cell's position in it.
   */
  private static void generateLabelInclude(java.lang.StringBuffer document, com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, boolean useJSPSyntax, boolean localize, com.lanritec.belvarex.pub.clipboard.ClipboardPage genJava, boolean jsrCompliance, com.lanritec.belvarex.pub.clipboard.ClipboardProperty cells, int index) {
    CallSiteLinkage link = CallSiteLinkage.cells.get(14);
    if(link == null) {
      try {
        link = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "pzGenerateLabelInclude", labelIncludeType(), "pega_uiengine_harness", "pzGenerateLabelInclude--(StringBf16db9dd1380613be6b7a21e9ff7a040"), null);
      } catch(LinkageError e) {
        link = CallSiteLinkage.keep(14, null, e);
      }
    }
    try {
      ((java.lang.invoke.CallSite)link.get()).getTarget().invokeExact(document, cellPage, useJSPSyntax, localize, genJava, jsrCompliance, cells, index);
    } catch(java.lang.Throwable t) {
      throw CallSiteLinkage.<RuntimeException>pass(t);
    }
  }
  /**
   * Type of the label writer: eight arguments ending with the cell list and its index, returning
   * nothing.
   */
  private static java.lang.invoke.MethodType labelIncludeType() {
    return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class[] {StringBuffer.class, ClipboardPage.class, boolean.class, boolean.class, ClipboardPage.class, boolean.class, ClipboardProperty.class, int.class});
  }
}
