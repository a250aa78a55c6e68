/*
 * Generates the markup for one grid-layout section body from clipboard pages that describe its
 * table, rows and cells. When aUseJSPSyntax is true, it streams Java source through the assembler
 * into a new support method and appends a scriptlet that calls that method to aDocument. Otherwise
 * it appends template text with WHEN directives straight into aDocument. It walks the rows and
 * cells once, works out each cell's span, size, style class and visibility condition, and hands
 * cell content to label, paragraph, field, image, section and button generators. Library functions
 * are reached through call sites linked on first use and cached in the Linkage slots, and later
 * calls reuse those sites.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Adapts the static generator to the Function interface, so callers can run it with an untyped
 * argument array.
 */
@SuppressWarnings({"unused", "cast"})
public class GridSectionBodyElements_080101__5206646577223768142 extends pega_uiengine_harness implements Function {
  // Logger keyed to the superclass rather than to this class.
  private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);
  @Override
  public Object invoke(Object[] aArgs) throws Exception {
    // Arguments are cast by position. A wrong type throws ClassCastException, and a null Boolean
    // throws when it is unboxed. Output goes into the passed buffer, so the result is always null.
    GridSectionBodyElements08_01_01((java.lang.StringBuffer)aArgs[0], (com.lanritec.belvarex.pub.clipboard.ClipboardPage)aArgs[1], (java.lang.Boolean)aArgs[2], (java.lang.Boolean)aArgs[3], (com.lanritec.belvarex.pub.clipboard.ClipboardPage)aArgs[4]);
    return null;
  }

  // aDocument receives the template text, or in JSP mode the call to the generated method.
  // aSectionPage is the section body page. pyGenJava carries the assembler under pyFUAInstance.
  public final static void GridSectionBodyElements08_01_01(final StringBuffer aDocument, final ClipboardPage aSectionPage, final boolean aUseJSPSyntax, final boolean bLocalize, final ClipboardPage pyGenJava) {

    PRThread thrHandle = ThreadContainer.get();
    final PublicAPI tools = thrHandle.getPublicAPI();
    // The assembler is fetched in both modes, but only the JSP branches write through it.
    IAssemblyStreamSupport assembler = (IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");
    // The four read-only class names come from parameters. In JSP mode they are baked into the
    // generated code as literals, and in template mode they are used directly as cell classes.
    final boolean bJSRCompliance = tools.getParameterPage().getAsBoolean("IsJSRCompliant");
    final String LABEL_READ = tools.getParamValue("readOnlyLabel");
    final String LABEL_FOR_READ = tools.getParamValue("readOnlyLabelFor");
    final String VALUE_READ = tools.getParamValue("readOnlyValue");
    final String SEPARATOR_READ = tools.getParamValue("readOnlySeparator");

		// Fixed at 1 and passed to both button generator calls.
		int versionNumber = 1;

		final ClipboardPage pg_thisSectionBody = aSectionPage;
		// The position of this body inside its parent list becomes the body_index attribute of
		// ACTION bodies.
		final ClipboardProperty cp_thisSectionBody = pg_thisSectionBody.getParentProperty();
		final int bodyIndex = cp_thisSectionBody.indexOf();
		final ClipboardProperty cp_parentSectionBody = cp_thisSectionBody.getParentProperty();
		// Climbs a fixed number of levels from the body up to the sections list, whose owning page
		// is the section rule. A page nested at a shallower depth would fail here with a null
		// dereference.
		final ClipboardProperty cp_sections = cp_parentSectionBody.getParentProperty().getParentProperty();
		final ClipboardPage pg_sectionRule = cp_sections.getParentPage();
		final String strClassName = pg_sectionRule.getString("pyClassName");
		final ClipboardProperty cp_pyTable = pg_thisSectionBody.getProperty("pyTable");
		final ClipboardPage pg_pyTable = cp_pyTable.getPageValue();
		final ClipboardProperty cp_pyRows = pg_pyTable.getProperty("pyRows");
		// The row and column counts size memRowSpan. The column count also sizes the px-fixed
		// header arrays.
		final int rowCount = pg_pyTable.getProperty("pyRowCount").toInteger();
		final int colCount = pg_pyTable.getProperty("pyColumnCount").toInteger();
		String clientEventType = "";
		String strUnit = pg_pyTable.getString("pyUnit");
        // Keeps the unit as stored, which may be empty. strUnit below is defaulted to "%" and
        // later rewritten to "px", so the px-fixed overflow rule has to test this copy.
        final String layoutStrUnit = strUnit;
		if (strUnit.equals("")) strUnit = "%";
		final String strTableID = pg_pyTable.getString("pyID");
    String strDisplayWhen = pg_thisSectionBody.getString("pyDisplayWhen");
    final boolean bIsClientWhen = pg_thisSectionBody.getProperty("pyIsClientWhen").toBoolean();
    IGeneratedMethod layoutBody = null;
    // Repeat direction TOP or BOTTOM, in any case, marks a grid action area, which suppresses
    // overflow:hidden on px-fixed cells.
    boolean isGridActionArea = pg_thisSectionBody.getString("pyRepeatDirection").toUpperCase().equals("TOP") || pg_thisSectionBody.getString("pyRepeatDirection").toUpperCase().equals("BOTTOM");
    
    // Opens a support method named from "layoutBody" and moves emission focus into it. Everything
    // emitted until layoutBody.close() near the end becomes that method's body, so the two calls
    // must stay paired.
    if (aUseJSPSyntax) {
      assembler.focusOnSupport();
      layoutBody = assembler.createMethod("layoutBody", true);   
      assembler.emit("\n\npublic void ");
      layoutBody.insertMethodName(layoutBody.put(""));
      assembler.emitln("() { ");
      assembler.increaseIndent();    
    } 

    boolean addWhen = false;
    boolean addClientWhen = false;

    // ACTION bodies set to display "Always" drop any stored condition, so no wrapper is generated
    // for them.
    if((pg_thisSectionBody.getString("pyBodyType").equals("ACTION")) && pg_thisSectionBody.getString("pyDisplayWhenOptions").equalsIgnoreCase("Always")) {
      strDisplayWhen = "";
    }
    // A non-empty condition picks exactly one wrapper: client-side when pyIsClientWhen is set,
    // otherwise server-side.
    if (!strDisplayWhen.equals("")) {
      if (bIsClientWhen){
        addClientWhen = true;
      }else
        addWhen = true;
    }

    // Only ACTION bodies get a class. TOP gives gridActionTop, and any other direction, including
    // BOTTOM, gives gridActionBottom.
    final String className = pg_thisSectionBody.getString("pyBodyType").equals("ACTION") ? (pg_thisSectionBody.getString("pyRepeatDirection").toUpperCase().equals("TOP") ? "class = 'gridActionTop'" : "class = 'gridActionBottom'") : "";

    // The server-side wrapper encloses the whole layout. In JSP mode an if block is opened here
    // and its brace is emitted after the table; in template mode a {WHEN} is opened and closed
    // with {/WHEN} at the end.
    if (addWhen) {
      if (aUseJSPSyntax) {   
        assembler.emitln(new StringBuilder().append("if(pzAuto.handleEvaluateWhen(").append(assembler.getStreamWhenExpressionCode(null,strDisplayWhen)).append(",\"").append( StringUtils.escapeIntoJavaString(strDisplayWhen)).append("\", \"layout\", \"visible\" )) {").toString());
      }
      else {
        aDocument.append("\n\t\t\t\t\t\t{WHEN ").append(strDisplayWhen).append("}");
      }
    }else if (addClientWhen && aUseJSPSyntax) {
      final StringBuffer clientWhenDivBuf = new StringBuffer();
      invokeGenerateClientWhenDiv(clientWhenDivBuf, strDisplayWhen, "", false, false, "",pg_thisSectionBody, pyGenJava);
      assembler.emitln(clientWhenDivBuf.toString().replaceAll("<%", "").replaceAll("%>", ""));
    }

    // ACTION bodies are wrapped in a div that records the body index. It is closed after the table
    // and before the outer condition is closed, so the nesting mirrors the opening order.
    if (pg_thisSectionBody.getString("pyBodyType").equals("ACTION")) {
      if (aUseJSPSyntax) {
        assembler.emitASconst("\n\t\t\t\t\t\t<div id='RULE_KEY' node_type = 'SECTION_BODY' body_type='DEFINE' body_index='")
          .emitASconst( String.valueOf(bodyIndex) ).emitASconst("' ")
          .emitASconst( className )
          .emitASconst(">");
      } else {
        aDocument.append("\n\t\t\t\t\t\t<div id='RULE_KEY' node_type = 'SECTION_BODY' body_type='DEFINE' body_index='").append(bodyIndex).append("' ").append(className).append(">");
      }
    }

    String sectionIndex = "";

    // Only the exact string "true" enables the section_index attribute.
    if (tools.getParamValue("bAddSectionIndex").equals("true"))
      sectionIndex = " section_index='" + tools.getParamValue("section_index") + "' ";

    String sInspectorLayoutData = "";

    boolean upgradeHeader = false;   
    // upgradeHeader is true only for the container formats listed. A missing format (null) leaves
    // it false.
    String containerType = aSectionPage.getParentPage().getStringIfPresent("pyContainerFormat");
    if ((containerType != null) && (containerType.equals("STANDARD") || containerType.equals("SUBHEADER") || containerType.equals("SUBHEADER_A") || containerType.equals("SUBHEADER_B") || containerType.equals("SUBHEADER_C") || containerType.equals("SUBHEADER_D") || containerType.equals("SIMPLEFA") || containerType.equals("NOHEADER") || containerType.equals("NONE") || containerType.equals("SUBHEADER_FIELDSET") || containerType.equals("OTHER") || containerType.equals("DEFAULT"))) {
      upgradeHeader = true;
    }
    // Inspector data is added only for non-ACTION bodies in JSP mode whose parent is marked for a
    // NO_HEADER upgrade and whose container format is in the list above.
    if (aUseJSPSyntax && !"ACTION".equalsIgnoreCase(pg_thisSectionBody.getString("pyBodyType")) && "NO_HEADER".equalsIgnoreCase(pg_thisSectionBody.getParentPage().getStringIfPresent("pyContainerTypeUpgrade")) && upgradeHeader) {
      String sLayoutType = invokePzGetLayoutType(aSectionPage.getParentPage());

      // This is a Java string fragment: it closes the quoted literal that the table tag is emitted
      // in, splices in a runtime getInspectorData call, and reopens the literal. That is why the
      // tag must go out through emitASraw wrapped in quotes.
      sInspectorLayoutData = "\" + pzSection.getLayout().getInspectorData(\"" + sLayoutType + "\",\"" + aSectionPage.getParentPage().getReference() + "\") + \" ";
    }

    StringBuffer layoutTable = new StringBuffer();
    // For px-fixed, the table width is the sum of the cell widths in the row at index 1, with
    // merged cells counted at their width before merging. For example, cells of width 120 and 80
    // give width :200px.
    if (strUnit.equals("px-fixed")) {
      final ClipboardProperty cp_thisRow = cp_pyRows.getPropertyValue(1);
      final ClipboardPage pg_thisRow = cp_thisRow.getPageValue();
      final ClipboardProperty cp_pyCells = pg_thisRow.getProperty("pyCells");
      final Iterator<ClipboardProperty> iter_pyCells = cp_pyCells.iterator();
      int intWidth = 0;

      while (iter_pyCells.hasNext()) {
        final ClipboardProperty cp_thisCell = iter_pyCells.next();
        final ClipboardPage pg_thisCell = cp_thisCell.getPageValue();

        // A cell spanning more than one column contributes pyBeforeMergeWidth instead of pyWidth.
        if (pg_thisCell.getProperty("pyColSpan").toInteger() > 1) {
          intWidth = intWidth + pg_thisCell.getProperty("pyBeforeMergeWidth").toInteger();
        } else
          intWidth = intWidth + pg_thisCell.getProperty("pyWidth").toInteger();
      }

      // There are three table heads. px-fixed gets a fixed layout with the computed pixel width,
      // "%" gets width 100%, and any other unit gets no width.
      layoutTable.append("<table role='presentation' " + sInspectorLayoutData + sectionIndex + " class='px-fixed-layout-table' cellpadding='0' cellspacing='0' style='table-layout: fixed; width :" + intWidth + "px;' ID='" + strTableID + "'>");

    } else
      if (strUnit.equals("%"))
        layoutTable.append("<table role='presentation' " + sInspectorLayoutData + sectionIndex + "  cellpadding='0' cellspacing='0' ID='" + strTableID + "' width='100%'>");
      else
        layoutTable.append("<table role='presentation' " + sInspectorLayoutData + sectionIndex + " cellpadding='0' cellspacing='0' ID='" + strTableID + "'>");

    // Wrapping in quotes makes the tag a Java string expression, which the inspector fragment
    // relies on to splice in its runtime call.
    if (aUseJSPSyntax)
      assembler.emitASraw("\"" +  layoutTable.toString() + "\"");
    else
      aDocument.append("\n\t\t\t\t\t\t" +  layoutTable.toString());

    // totalWidth is filled only in "%" mode. It is the denominator for the percentage widths below
    // and stays 0 for every other unit.
    int totalWidth = 0;

    // Only the first row adds to totalWidth, and a cell whose pyWidthUse is false adds 0. For
    // example, first-row widths of 100 and 300 give 400.
    if (strUnit.equals("%")) {
      final Iterator<ClipboardProperty> iter_pyRows = cp_pyRows.iterator();
      boolean bFirstRow = true;
      while (iter_pyRows.hasNext()) {
        final ClipboardProperty cp_thisRow = iter_pyRows.next();
        final ClipboardPage pg_thisRow = cp_thisRow.getPageValue();
        final ClipboardProperty cp_pyCells = pg_thisRow.getProperty("pyCells");
        final Iterator<ClipboardProperty> iter_pyCells = cp_pyCells.iterator();
        int intHeight;
        boolean useHeight = true;
        boolean useWidth = true;
        boolean bFirstCell = true;
        while (iter_pyCells.hasNext()) {
          final ClipboardProperty cp_thisCell = iter_pyCells.next();
          final ClipboardPage pg_thisCell = cp_thisCell.getPageValue();
          useHeight = pg_thisCell.getProperty("pyHeightUse").toBoolean();
          useWidth = pg_thisCell.getProperty("pyWidthUse").toBoolean();
          int intWidth = useWidth ? pg_thisCell.getProperty("pyWidth").toInteger() : 0;
          intHeight = useHeight ? pg_thisCell.getProperty("pyHeight").toInteger() : 0;
          if (bFirstRow) {
            totalWidth += intWidth;
          }


          bFirstCell = false;
        }
        bFirstRow = false;
      }

    } else if (strUnit.equals("px-fixed")) {

      // In px-fixed mode a header row of zero-height th elements is emitted before the real rows,
      // to fix column widths or classes. This loop reads, per column, its header style and whether
      // its restricted type is NONE. It assumes no more column-default entries than colCount.
      final ClipboardProperty cp_pyColumnDefaults = pg_pyTable.getProperty("pyColumnDefaults");
      final Iterator<ClipboardProperty> iter_pyColumnDefaults = cp_pyColumnDefaults.iterator();
      final String[] pyHeaderStyle = new String[colCount];
      final boolean[] isRestrictedTypeNone = new boolean[colCount];
      int colNum = 0;
      while (iter_pyColumnDefaults.hasNext()) {
        final ClipboardProperty cp_thisColumnDefaults = iter_pyColumnDefaults.next();
        final ClipboardPage pg_thisColumnDefaults = cp_thisColumnDefaults.getPageValue();
        pyHeaderStyle[colNum] = pg_thisColumnDefaults.getProperty("pyHeaderStyle").toString();
        isRestrictedTypeNone[colNum] = "NONE".equalsIgnoreCase(pg_thisColumnDefaults.getProperty("pyRestrictedType").toString());
        colNum++;
      }

      // The zero-height header row follows the cells of the row at index 1, the same row that was
      // used for the table width.
      final ClipboardProperty cp_thisRow = cp_pyRows.getPropertyValue(1);
      final ClipboardPage pg_thisRow = cp_thisRow.getPageValue();
      final ClipboardProperty cp_pyCells = pg_thisRow.getProperty("pyCells");
      final Iterator<ClipboardProperty> iter_pyCells = cp_pyCells.iterator();
      boolean useWidth;
      int intWidth = 0;
      StringBuffer row = new StringBuffer();
      useWidth = true;
      row.append("\n\t\t\t\t\t\t <tr>");
      colNum = 0;

      String thClass = "";
      // Each cell of that row yields one th element, and colNum tracks its column in the arrays
      // filled above.
      while (iter_pyCells.hasNext()) {
        row.append("\n\t\t\t\t\t\t <th style=\"height:0px");
        if (isRestrictedTypeNone.length >= colNum && pyHeaderStyle.length >= colNum) {
          // A column with a header style and a restricted type other than NONE gets that style as
          // its class. The cell is still consumed from the iterator so that columns stay aligned.
          if (!isRestrictedTypeNone[colNum] && pyHeaderStyle[colNum] != null) {
            iter_pyCells.next();
            thClass = pyHeaderStyle[colNum];
            row.append("\"class=\"" + thClass);
          } else {
            final ClipboardProperty cp_thisCell = iter_pyCells.next();
            final ClipboardPage pg_thisCell = cp_thisCell.getPageValue();
            useWidth = pg_thisCell.getProperty("pyWidthUse").toBoolean();
            intWidth = useWidth ? pg_thisCell.getProperty("pyWidth").toInteger() : 0;
            // Otherwise the th gets a width: the before-merge width for a spanning cell, or
            // pyWidth when pyWidthUse is set. For example, an unmerged 150-pixel cell yields
            // style="height:0px;width:150px".
            if (pg_thisCell.getProperty("pyColSpan").toInteger() > 1) {
              intWidth = pg_thisCell.getProperty("pyBeforeMergeWidth").toInteger();
              row.append(";width:" + intWidth + "px");
            } else if (useWidth) {
              row.append(";width:" + intWidth + "px");
            }
          }
        }
        row.append("\" />");
        colNum++;
      }
      row.append("\n\t\t\t\t\t\t </tr>");
      if (aUseJSPSyntax)
        assembler.emitASconst(row.toString());
      else
        aDocument.append(row.toString());
    }

    // memRowSpan[r][c] counts down how many more rows a row-spanning cell still covers. Row and
    // cell positions from indexOf are used minus 1, so they are treated as 1-based.
    final int[][] memRowSpan = new int[rowCount][colCount];
    final Iterator<ClipboardProperty> iter_pyRows = cp_pyRows.iterator();
    // Declared outside the loops and overwritten for each cell that has no column span.
    int rowSpan = 0;
    while (iter_pyRows.hasNext()) {
      final ClipboardProperty cp_thisRow = iter_pyRows.next();
      final ClipboardPage pg_thisRow = cp_thisRow.getPageValue();
      final int rowNumber = cp_thisRow.indexOf();
      if (aUseJSPSyntax) {
        assembler.emitln("\n\t/*Row Begin*/");
        assembler.emitASconst("\n\t\t\t\t\t\t\t<tr>");
      } else
        aDocument.append("\n\t\t\t\t\t\t\t<tr>");
      final ClipboardProperty cp_pyCells = pg_thisRow.getProperty("pyCells");
      final Iterator<ClipboardProperty> iter_pyCells = cp_pyCells.iterator();
      boolean useHeight = true;
      boolean useWidth = true;
      // Design mode is read once per row and is used only for label validation.
      final boolean bDesignMode = tools.getParamValue("bDesignMode").equals("true");

      while (iter_pyCells.hasNext()) {
        final ClipboardProperty cp_thisCell = iter_pyCells.next();
        final int cellNumber = cp_thisCell.indexOf();
        final ClipboardPage pg_thisCell = cp_thisCell.getPageValue();
        final String strType = pg_thisCell.getString("pyType");
        String strValue = pg_thisCell.getString("pyValue").trim();
        clientEventType = pg_thisCell.getString("pyClientAction");
        // Controls may have left markup under controlMarkup; it is cast to StringBuffer, so
        // another type there would throw.
        StringBuffer object = (StringBuffer)tools.getParameterPage().getObject("controlMarkup");
        String postValueAttrib = "";
        // POSTCELL cells get a data-post attribute in the attribute string built for JSP mode.
        if(clientEventType != null && clientEventType.equals("POSTCELL")){
          postValueAttrib = " data-post ";
        }


        // Separators never carry a value, so they have no NOTBLANK or NOTZERO condition and no
        // metadata from a value.
        if ("SEPARATOR".equals(strType)) {
          strValue = "";
        }
        boolean skipCell = false;
        String strColSpan = "";
        String strRowSpan = "";
        // A cell spanning several columns gets a ColSpan attribute and is not checked for a row
        // span. A RowSpan of 1 or more is written as is, and its counter is recorded only when the
        // position lies inside the table bounds.
        int colSpan = pg_thisCell.getProperty("pyColSpan").toInteger();
        if (colSpan > 1) {
          strColSpan = " ColSpan=" + colSpan + " ";
        } else {
          rowSpan = pg_thisCell.getProperty("pyRowSpan").toInteger();
          if (rowSpan > 0) {
            strRowSpan = " RowSpan=" + rowSpan + " ";
            if ((cellNumber <= colCount) && (rowNumber <= rowCount)) {

              memRowSpan[rowNumber-1][cellNumber-1] = rowSpan;

            }
          }
        }

        // A cell with no row span of its own is skipped while an earlier row in the same column
        // still has a count above 1, and that count is decremented. For example, RowSpan=3 in row
        // 1 stores 3: row 2 skips the cell (leaving 2), row 3 skips it (leaving 1), and row 4
        // renders it.
        if (strRowSpan.equals("") && (rowNumber <= rowCount)) {
          for (int j = 0; j < (rowNumber -1); j++) {
            if ((cellNumber <= colCount) && (memRowSpan[j][cellNumber-1] > 1)) {
              skipCell = true;
              memRowSpan[j][cellNumber-1] -= 1;
            }
          }
        }

        // A skipped cell emits nothing. The continue also bypasses the column-span advance at the
        // end of the loop.
        if (skipCell) {
          continue;
        }

        useHeight = pg_thisCell.getProperty("pyHeightUse").toBoolean();
        useWidth = pg_thisCell.getProperty("pyWidthUse").toBoolean();
        final int intWidth = useWidth ? pg_thisCell.getProperty("pyWidth").toInteger() : 0;
        final int intHeight = useHeight ? pg_thisCell.getProperty("pyHeight").toInteger() : 0;
        // The inline style is normalised by the pzCSSAddpx library function. Single quotes then
        // become double quotes because the style attribute is single-quoted.
        String strInlineStyle = invokePzCssAddPx(pg_thisCell.getString("pyInlineStyle"));
        strInlineStyle = strInlineStyle.replaceAll("'", "\"");

        String strStyleText = "";
        String strWhenCondition = "";
        // Absolute units write heights and widths directly, leaving out zero values. px-fixed and
        // stretch are rewritten to "px" for this and every later cell, since strUnit is shared
        // across the loop.
        if (strUnit.equals("px") || strUnit.equals("px-fixed") || strUnit.equals("stretch")) {
          if (strUnit.equals("px-fixed") || strUnit.equals("stretch"))
            strUnit = "px";
          if (intHeight != 0) strStyleText += "height:" + intHeight + strUnit + ";";
          if (intWidth != 0) strStyleText += "width:" + intWidth + strUnit + ";";

          if (layoutStrUnit.equals("px-fixed") && !isGridActionArea)
            strStyleText += "overflow:hidden;";
        } else {
          // Other units get a percentage of totalWidth, using integer division. For example, width
          // 100 out of 300 gives width:33%. Units other than "%" leave totalWidth at 0, so they
          // get no width.
          if ((intWidth != 0) && (totalWidth != 0)) {
            final int percentWidth = intWidth * 100 / totalWidth;
            strStyleText += "width:" + percentWidth + strUnit + ";";
          }
        }
        strStyleText += strInlineStyle;

        final String strReadOnlyStyle = pg_thisCell.getString("pyReadOnlyStyle");
        final String strReadWriteStyle = pg_thisCell.getString("pyReadWriteStyle");

        final boolean bWrap = pg_thisCell.getProperty("pyWrap").toBoolean();
        final ClipboardProperty cp_userData = pg_thisCell.getProperty("pyUserData");
        final ClipboardPage pg_userData = cp_userData.getPageValue();
        final String strReadOnlyWhen = pg_userData.getProperty("pyReadOnlyCondition").getStringValue();
        boolean isReadOnly = pg_thisCell.getProperty("pyReadOnly").toBoolean();
        boolean isEditable = false;
        String strEditOptions ="";

        // A non-empty pyEditOptions overrides pyReadOnly. "Read-only" (in any case) makes the cell
        // read-only, and any other value clears it; "editable" also sets isEditable.
        if (pg_thisCell.getIfPresent("pyEditOptions") !=null && !pg_thisCell.getString("pyEditOptions").equals("")) {
          strEditOptions = pg_thisCell.getString("pyEditOptions");
          isEditable = strEditOptions.equalsIgnoreCase("editable");
          isReadOnly = strEditOptions.equalsIgnoreCase("Read-only");
        }

        String strTDStyle = "";
        String strROClassName = "";
        String strRWClassName = "";

        // In JSP mode two class expressions are built: a read-only one from literals resolved now,
        // and a read-write one from pzSection getters resolved at run time. getCustomStyle then
        // picks between them using the read-only flag and condition.
        if (aUseJSPSyntax) {
          if (!strReadOnlyStyle.equals("")) {
            // For a label with a label-for target, the read-only label class inside a custom style
            // is replaced with the label-for class. replaceAll treats LABEL_READ as a regular
            // expression.
            if (strType.equals("LABEL") && !(pg_thisCell.getString("pyLabelFor")).equals(""))
              strROClassName = "\"" + StringUtils.escapeIntoJavaString(strReadOnlyStyle).replaceAll(LABEL_READ,LABEL_FOR_READ) + "\"";
            else
              strROClassName = "\"" + StringUtils.escapeIntoJavaString(strReadOnlyStyle) + "\"";
          } else if (strType.equals("SEPARATOR"))
            strROClassName = "\"" + SEPARATOR_READ + "\""; //separatorstyle
          else if (strType.equals("FIELD"))
            strROClassName = "\""+ VALUE_READ + "\""; //valuestyle
            else if (!(pg_thisCell.getString("pyLabelFor")).equals(""))
              strROClassName = "\"" + LABEL_FOR_READ + "\""; //labelForStyle;
          else
            strROClassName = "\"" + LABEL_READ + "\"";//labelstyle

          if (!strReadWriteStyle.equals("")) {
            if (strType.equals("LABEL") && !(pg_thisCell.getString("pyLabelFor")).equals(""))
              strRWClassName = "\"" + StringUtils.escapeIntoJavaString(strReadWriteStyle) + "\".replaceAll(pzSection.getLabelStyle(),pzSection.getLabelForStyle())";
            else
              strRWClassName = "\"" + StringUtils.escapeIntoJavaString(strReadWriteStyle) + "\"";
          } else if (strType.equals("SEPARATOR"))
            strRWClassName = "pzSection.getSeparatorStyle()"; //separatorstyle
          else if (strType.equals("FIELD"))
            strRWClassName = "pzSection.getValueStyle()"; //valuestyle
            else if (!(pg_thisCell.getString("pyLabelFor")).equals(""))
              strRWClassName = "pzSection.getLabelForStyle()"; //labelForStyle;
          else
            strRWClassName = "pzSection.getLabelStyle()";//labelstyle

          strTDStyle = "pzSection.getCustomStyle(" + isReadOnly + ",\"" + StringUtils.escapeIntoJavaString(strReadOnlyWhen) + "\"," + strROClassName + "," + strRWClassName + ")";
        } else {
          // Template mode starts from a default class chosen by type (separator, field or label)
          // and by whether the cell is read-only.
          if (strType.equals("SEPARATOR")) 
            if(isReadOnly)
              strTDStyle = SEPARATOR_READ;
            else
            strTDStyle = "{param.separatorStyle}";
          else if (strType.equals("FIELD")) 
            if(isReadOnly)
              strTDStyle = VALUE_READ;
            else
            strTDStyle = "{param.valueStyle}";
          else 
            if(isReadOnly)
              if (!(pg_thisCell.getString("pyLabelFor")).equals(""))
                strTDStyle = LABEL_FOR_READ;
            else
                strTDStyle = LABEL_READ;
            else 
              if ((pg_thisCell.getString("pyLabelFor")).equals("")) 
                strTDStyle = "{param.labelStyle}";
            else 
              strTDStyle = "{param.labelForStyle}";




          // When either custom style is set, a {WHEN $input-enabled} block sets the customStyle
          // parameter to the read-write style and its {ELSE} branch sets it to the read-only
          // style. An empty style falls back to the class parameter for the type.
          if (!(strReadOnlyStyle.equals("") && strReadWriteStyle.equals(""))) {
            aDocument.append("\n\t\t\t\t\t\t\t\t{WHEN $input-enabled}");

            if (!(strReadWriteStyle).equals("")) {
              if (strType.equals("LABEL") && !(pg_thisCell.getString("pyLabelFor")).equals("")) 
                aDocument.append( "\n\t\t\t\t\t\t\t\t\t\t\t <% tools.putParamValue(\"customStyle\", \"" + strReadWriteStyle+"\".replaceAll(tools.getParamValue(\"labelStyle\"), tools.getParamValue(\"labelForStyle\"))); %>" );
              else 
                aDocument.append("\n\t\t\t\t\t\t\t\t\t{%tools.putParamValue(\"customStyle\",\""+strReadWriteStyle+"\");%}");
            }else if (strType.equals("SEPARATOR"))
              aDocument.append("\n\t\t\t\t\t\t\t\t\t{%tools.putParamValue(\"customStyle\","+"tools.getParamValue(\"separatorStyle\")"+");%}");
            else if (strType.equals("FIELD"))
              aDocument.append("\n\t\t\t\t\t\t\t\t\t{%tools.putParamValue(\"customStyle\","+"tools.getParamValue(\"valueStyle\")"+");%}");
            	else if (!(pg_thisCell.getString("pyLabelFor")).equals(""))
                aDocument.append("\n\t\t\t\t\t\t\t\t\t{%tools.putParamValue(\"customStyle\","+"tools.getParamValue(\"labelForStyle\")"+");%}");
            else
              aDocument.append("\n\t\t\t\t\t\t\t\t\t{%tools.putParamValue(\"customStyle\","+"tools.getParamValue(\"labelStyle\")"+");%}");

            aDocument.append("\n\t\t\t\t\t\t\t\t{ELSE}");

            if (!strReadOnlyStyle.equals("")) {
              if (strType.equals("LABEL") && !(pg_thisCell.getString("pyLabelFor")).equals(""))
                aDocument.append( "\n\t\t\t\t\t\t\t\t\t\t\t <% tools.putParamValue(\"customStyle\", \"" + strReadOnlyStyle+"\".replaceAll(tools.getParamValue(\"labelStyle\"), tools.getParamValue(\"labelForStyle\"))); %>" );
              else
                aDocument.append("\n\t\t\t\t\t\t\t\t\t{%tools.putParamValue(\"customStyle\",\"" + strReadOnlyStyle+"\");%}");
            }
            else if (strType.equals("SEPARATOR"))
              aDocument.append("\n\t\t\t\t\t\t\t\t\t{%tools.putParamValue(\"customStyle\","+"tools.getParamValue(\"separatorStyle\")"+");%}");
            else if (strType.equals("FIELD"))
              aDocument.append("\n\t\t\t\t\t\t\t\t\t{%tools.putParamValue(\"customStyle\","+"tools.getParamValue(\"paramStyle\")"+");%}");
            	else if (!(pg_thisCell.getString("pyLabelFor")).equals(""))
                aDocument.append("\n\t\t\t\t\t\t\t\t\t{%tools.putParamValue(\"customStyle\","+"tools.getParamValue(\"labelForStyle\")"+");%}");
            else
              aDocument.append("\n\t\t\t\t\t\t\t\t\t{%tools.putParamValue(\"customStyle\","+"tools.getParamValue(\"labelStyle\")"+");%}");


            aDocument.append("\n\t\t\t\t\t\t\t\t{/WHEN}");

          }
          // A read-only cell uses its read-only style, with label classes swapped by a JAVA
          // directive for label-for labels. Any other cell reads the customStyle parameter at
          // render time.
          if (isReadOnly){
            if (strType.equals("LABEL") && !(pg_thisCell.getString("pyLabelFor")).equals(""))
              strTDStyle = "{JAVA\"" + strReadOnlyStyle + "\".replaceAll(param.labelStyle, param.labelForStyle)}{/JAVA}" ;
            else
              strTDStyle = strReadOnlyStyle;
          }
          else
            strTDStyle = "{param.customStyle}";
        }
        final boolean bHeader = pg_thisCell.getProperty("pyCellHeader").toBoolean();
        // Cells flagged as headers are emitted as th, all others as td. The same prefix is used
        // when the cell is closed.
        final String cellPrefix = bHeader ? "th" : "td";
        // This default is a Java empty-string literal, because the value is pasted into generated
        // code. Separators keep it.
        String UIMetaData = "\"\"";
        if (aUseJSPSyntax) {
          if (!strType.equals("SEPARATOR")) {
            UIMetaData = invokePzGenerateUiInspectorMetaData(pg_thisCell, strValue);
          }
        }
        final boolean bIsClientWhen_Cell = pg_userData.getProperty("pyIsClientWhen").toBoolean();
        boolean addClientWhen_Cell = false;
        String strCondition;
        // A button's visibility comes from its own button page; other cells use the condition on
        // their user data page.
        if (strType.equals("BUTTON")) {
          strCondition = pg_thisCell.getProperty("pyButton").getPageValue().getProperty("pyVisibleWhen").getStringValue();
        }
        else
          strCondition = pg_userData.getString("pyCondition");

        final String strVisible = pg_userData.getString("pyVisible");
        final String strRefreshWhen = pg_userData.getString("pyRefreshWhen");		    
        // pyVisible sets the cell condition. NOTBLANK and NOTZERO apply only to FIELD and
        // PARAGRAPH, testing the value reference: a value of .Name gives .Name!=''. OTHER uses the
        // custom condition and marks it client-side when flagged. Every other setting gives no
        // condition.
        if (strVisible.equals("ALWAYS")) {
          strWhenCondition = "";
        }
        else
          if (strVisible.equals("NOTBLANK")) {
            if (strType.equals("FIELD") || strType.equals("PARAGRAPH"))
              strWhenCondition = strValue + "!=''";
            else
              strWhenCondition = "";
          }
          else
            if (strVisible.equals("NOTZERO")) {
              if (strType.equals("FIELD") || strType.equals("PARAGRAPH"))
                strWhenCondition = strValue + "!='0'";
              else
                strWhenCondition = "";
            }
            else
              if (strVisible.equals("OTHER")) {
                if (!strCondition.equals("")) {
                  strWhenCondition = strCondition;
                  if (bIsClientWhen_Cell) {
                    addClientWhen_Cell = true;
                  }
                }
                else
                  strWhenCondition = "";
              }
              else
                strWhenCondition = "";


        if (aUseJSPSyntax) {
          // bContainsJSP decides whether the style is passed to beginCellWhen as a literal or
          // emitted afterwards as a JSP fragment.
          final boolean bContainsJSP = !invokeIsNotJsp(strStyleText);


          // Read-only labels with a read-only condition also carry both style names as attributes.
          // Tour ids come through two separately cached call sites for the same function.
          String paramData = postValueAttrib + " " + strRowSpan + " " + strColSpan + invokePzGenerateTourId(pg_thisCell);
          if ((strType.equals("") || strType.equals("LABEL")) && (isReadOnly) && !strReadOnlyWhen.equals("")) {
            paramData = postValueAttrib + " " + strRowSpan + " " + strColSpan + " readOnlyStyle='"+ strReadOnlyStyle + "' readWriteStyle='"+strReadWriteStyle+"' " + invokePzGenerateTourId2(pg_thisCell);
          }

          // The generated call gets, in order: the tag prefix, inspector metadata, the escaped
          // attribute string, the class expression, the literal style (empty when it holds JSP),
          // the JSP flag, the compiled condition (or an empty literal), and the raw condition
          // text.
          assembler.emit("\n\t pzCell.beginCellWhen(\""+cellPrefix+"\",");
          assembler.emit(UIMetaData);
          assembler.emit(",\"" + StringUtils.escapeIntoJavaString(paramData) + "\",");
          assembler.emit(strTDStyle);
          assembler.emit(", ");

          if (bContainsJSP) {
            assembler.emit("\"\",");
          }
          else {
            assembler.emit("\"" + StringUtils.escapeIntoJavaString(strStyleText) + "\",");
          }


          if (!strWhenCondition.equals("")) {
            assembler.emit(bContainsJSP + "," + assembler.getStreamWhenExpressionCode(null,strWhenCondition) + ",");
          }else{
            assembler.emit(bContainsJSP + ",\"" + StringUtils.escapeIntoJavaString(strWhenCondition) + "\",");
          }
          assembler.emit("\"" + StringUtils.escapeIntoJavaString(strWhenCondition) + "\");");

          // A style that holds JSP is emitted after the call. With a condition, a choose block is
          // appended that adds zero height and a transparent border when the condition is false.
          if (bContainsJSP) {
            if (!strWhenCondition.equals("")) {
              strStyleText += new StringBuilder().append("<pega:choose><pega:when test=\"").append(StringUtils.escapeIntoJavaString(strWhenCondition))
                .append("\"></pega:when><pega:otherwise>").append("height:0px;border-color:transparent !important;")
                .append("</pega:otherwise></pega:choose>").toString();
            }

            assembler.emitASconst("style='");
            assembler.generateJSPFragment(strStyleText);
            assembler.emitASconst("'>");

          }
        }else {
          // Template mode writes the whole opening tag at once, with the class, style and span
          // attributes.
          aDocument.append("<"+cellPrefix+" class='" + strTDStyle + "' style='" + strStyleText + "'" + strRowSpan + strColSpan + ">");
        }

        // A refresh condition forces the client-when div even outside JSP mode. In that case the
        // div goes to the document.
        if ((addClientWhen_Cell && aUseJSPSyntax) || (!strRefreshWhen.equals(""))) {
          if (pg_userData != null) {
            final StringBuffer clientWhenDivBuf = new StringBuffer();
            invokeGenerateClientWhenDiv2(clientWhenDivBuf, strWhenCondition, "", false, false, strRefreshWhen, pg_userData, pyGenJava);
            if (aUseJSPSyntax)
              assembler.emitln(clientWhenDivBuf.toString().replaceAll("<%", "").replaceAll("%>", ""));
            else
              aDocument.append(clientWhenDivBuf.toString());
          }
          else {
            final StringBuffer clientWhenDivBuf = new StringBuffer();
            invokeGenerateClientWhenDiv3(clientWhenDivBuf, strWhenCondition, "", false, false, strRefreshWhen, pg_thisSectionBody, pyGenJava);
            if (aUseJSPSyntax)
              assembler.emitln(clientWhenDivBuf.toString().replaceAll("<%", "").replaceAll("%>", ""));
            else
              aDocument.append(clientWhenDivBuf.toString());
          }

        }else if (!strWhenCondition.equals("")) {
          if (aUseJSPSyntax)
            assembler.emit(new StringBuilder().append("if(pzAuto.handleEvaluateWhen(").append(assembler.getStreamWhenExpressionCode(null,strWhenCondition)).append(",\"").append( StringUtils.escapeIntoJavaString(strWhenCondition)).append("\", \"cell\", \"visible\" )) {").toString());
          else
            aDocument.append("\n\t\t\t\t\t\t\t\t{WHEN " + strWhenCondition + "}");
        }


        // Unwrapped text-like cells (blank type, LABEL, FIELD, PARAGRAPH) are enclosed in nobr.
        final boolean bAddNOBR = (!bWrap && (strType.equals("") || strType.equals("LABEL") || strType.equals("FIELD") || strType.equals("PARAGRAPH")));

        if (bAddNOBR) {
          if (aUseJSPSyntax) {
            assembler.emitASconst("<nobr>");
          }else
            aDocument.append("<nobr>");
        }

        if (strType.equals("") || strType.equals("LABEL")) {
          // Literal captions are validated as .pyCaption only when localizing in design mode and
          // the value is non-empty.
          if (bLocalize && bDesignMode && strValue.length() > 0 && invokeIsLiteral(strValue)) {
            invokePzValidateFieldValue(".pyCaption", strValue, pg_thisCell, tools);
          }

          pzGenerateLabelInclude(aDocument, pg_thisCell, aUseJSPSyntax, bLocalize, pyGenJava, bJSRCompliance,cp_pyCells, cellNumber);
        }else if (strType.equals("PARAGRAPH"))
          pzGenerateParagraphInclude(aDocument, aUseJSPSyntax, pg_thisCell, pyGenJava);
        else if (strType.equals("FIELD"))
          pzGenerateFieldInclude(aDocument, cp_thisCell, bLocalize, aUseJSPSyntax, pyGenJava,bJSRCompliance);
        else if (strType.equals("SUB_SECTION")) {
          if (aUseJSPSyntax) {
            String methodName = "";
            IGeneratedMethod sectionInclude = null;
            String sectionMethodSuffix = "";
            // The support method name gets the value with non-word characters removed:
            // "My-Section" gives the suffix "_MySection".
            if ((strValue != null) && (!"".equals(strValue))) {              
              sectionMethodSuffix = "_" + strValue.replaceAll("[^\\w]", "");
            }
            // A nested support method is opened inside layoutBody. close() and restoreFocus()
            // below return emission to the enclosing method, where a call to the new method is
            // then emitted.
            assembler.focusOnSupport();
            sectionInclude = assembler.createMethod("sectionIncludeInCell" + sectionMethodSuffix, true); 
            assembler.emit("\n\npublic void ");
            sectionInclude.insertMethodName(sectionInclude.put(""));
            assembler.emitln("(){");          

            final String innerMethodName = pzSectionIncludeInCell(pg_thisCell, pyGenJava);
            final ClipboardProperty cp_pySectionSource = pg_thisCell.getProperty("pySectionSource");
            boolean isPropRefSecInc = false;
            // When the section source is "property", the section name is read at run time from the
            // step page property named by the value. Otherwise the value is passed as a literal.
            if (cp_pySectionSource != null) {
              if ("property".equalsIgnoreCase(cp_pySectionSource.getStringValue()))
                isPropRefSecInc = true;
              }
            
            // With a read-only condition, the compiled expression is passed. Otherwise the
            // argument is an escaped empty literal, since strReadOnlyWhen is empty in that branch.
            if (!strReadOnlyWhen.equals("")) {
              if (isPropRefSecInc) {
                assembler.emit(innerMethodName + "(" + isEditable + "," + isReadOnly + "," + assembler.getStreamWhenExpressionCode(null,strReadOnlyWhen) + ",tools.getStepPage().getProperty(\"" + strValue + "\").getStringValue());");
              } else {
            	  assembler.emit(innerMethodName + "(" + isEditable + "," + isReadOnly + "," + assembler.getStreamWhenExpressionCode(null,strReadOnlyWhen) + ",\"" + strValue + "\");");  
              }
            } else {
              if (isPropRefSecInc) {
                assembler.emit(innerMethodName + "(" + isEditable + "," + isReadOnly + ",\"" + StringUtils.escapeIntoJavaString(strReadOnlyWhen) + "\"" + ",tools.getStepPage().getProperty(\"" + strValue + "\").getStringValue());");
              } else {
            	  assembler.emit(innerMethodName + "(" + isEditable + "," + isReadOnly + ",\"" + StringUtils.escapeIntoJavaString(strReadOnlyWhen) + "\",\"" + strValue + "\");");
              }
            }
           	// The cell's element model is emitted inside the nested method, before its closing
           	// brace, with scriptlet delimiters stripped.
           	StringBuffer tempElementModelBuffer = new StringBuffer();
        	invokePzGenerateElementModel(tempElementModelBuffer, pg_thisCell, null, pyGenJava);
        	assembler.emitln(tempElementModelBuffer.toString().replaceAll("<%", "").replaceAll("%>", ""));
        	assembler.emitln(" } ");
        
          methodName = sectionInclude.close();  
          assembler.restoreFocus();
          assembler.emit(methodName + "();");
          } else {
            // Template mode includes the section by name instead of generating a method.
            aDocument.append("{include Rule-HTML-Section=" + strValue + "}");
          }
        }else if (strType.equals("IMAGE"))
          pzGenerateImageInclude(aDocument, pg_thisCell, aUseJSPSyntax, bLocalize, pyGenJava);
        else {
			
          // Every remaining type is a separator (rendered as a non-breaking space) or is handed to
          // the button generator. The JSP and template paths use two separately cached call sites
          // for the same function.
          if (aUseJSPSyntax) {
            if (strType.equals("SEPARATOR")) {
              assembler.emitASconst("&nbsp;");
            } else {
              final ClipboardProperty cp_thisButton = pg_thisCell.getProperty("pyButton");
              assembler.generateJSPFragment(invokeGenerateButton(cp_thisButton, strType, aUseJSPSyntax,versionNumber, bLocalize).toString());
            }

          } else {

            if (strType.equals("SEPARATOR")) {
              aDocument.append("&nbsp;");
            } else {
              final ClipboardProperty cp_thisButton = pg_thisCell.getProperty("pyButton");
              aDocument.append(invokeGenerateButton2(cp_thisButton, strType, aUseJSPSyntax,versionNumber, bLocalize));
            }

          }
        }        

        // Closing mirrors the opening order: nobr first, then the condition div or block, then the
        // cell itself. The condition checks repeat those used when opening, so the pairs match.
        if (aUseJSPSyntax) {
          if (bAddNOBR) {
            assembler.emitASconst("</nobr>");
          }
          if ((addClientWhen_Cell && aUseJSPSyntax) || (!strRefreshWhen.equals(""))) {

            assembler.emitASconst("</div>");

          }else if (!strWhenCondition.equals("")) {
            assembler.emitln("}");
          }
          // In JSP mode the cell is closed by the generated endCell call, not by a literal tag.
          assembler.emitln(" pzCell.endCell(\"" + cellPrefix + "\");");
          
        } else {
          if (bAddNOBR) {
            aDocument.append("</nobr>");
          }
          if ((addClientWhen_Cell && aUseJSPSyntax) || (!strRefreshWhen.equals(""))) {
            aDocument.append("</div>");
          }else if (!strWhenCondition.equals("")) 
            aDocument.append("{/WHEN}");

          aDocument.append("</" + cellPrefix + ">");
        }


        // skip the cells covered by this cell's column span
        while (colSpan > 1) {
          if (iter_pyCells.hasNext()) {
            iter_pyCells.next();
          }
          colSpan--;
        }
      }

      // this is the end of the row
      if (aUseJSPSyntax) {
        assembler.emitASconst("\n\t\t\t\t\t\t\t</tr>");
        assembler.emitln("/*Row end*/");
      }
      else
        aDocument.append("\n\t\t\t\t\t\t\t</tr>");
    }


    // this is the end of the table
    if (aUseJSPSyntax)
      assembler.emitASconst("\n\t\t\t\t\t\t\t</table>");
    else
      aDocument.append("\n\t\t\t\t\t\t\t</table>");




    // Closes the ACTION div before the outer condition, the reverse of the order they were opened
    // in.
    if (pg_thisSectionBody.getString("pyBodyType").equals("ACTION")) {
      if (aUseJSPSyntax)
        assembler.emitASconst("\n\n\t\t\t\t\t\t</div>");
      else
        aDocument.append("</div>");
    }

    if (addWhen) {
      if (aUseJSPSyntax) {
        assembler.emitln("}");
      }
      else {
        aDocument.append("\n\n\t\t\t\t\t\t{/WHEN}");
      }
    } else if (addClientWhen && aUseJSPSyntax) {
      assembler.emitASconst("</div>");
    }

    // Closes the layoutBody method and restores the previous focus. aDocument then gets a
    // scriptlet that calls the finished method.
    if (aUseJSPSyntax) {
      assembler.decreaseIndent();
      assembler.emitln(" } ");
      String methodName = layoutBody.close();  
      assembler.restoreFocus();
      aDocument.append("<%" + methodName + "();%>");
    }
    return;

  }
  
  // The function's descriptive metadata. Entries 4 and 2 are read back as the ruleset name and
  // version.
  private static final String[] pzMetadataString = 
  new String[] {
    "GridSectionBodyElements",
    "RULE-UTILITY-FUNCTION HARNESS GRIDSECTIONBODYELEMENTS--(STRINGFC27BFECDD5F0250930FF8FA168BE1FF #20180713T133338.055 GMT",
    "08-01-01",
    "20180713T133338.055 GMT",
    "Pega-UIEngine",
    "Final"
  };
  @Override
  public final String[] pzGetMetaData() {
    // Returns the shared array itself, so changes made by a caller are seen by every later caller.
    return pzMetadataString;
  }
  
  public static String[] getRuleSetForUnqualifiedVersion() {
    // Builds a new two-element array each call: the ruleset name at index 4, then the version at
    // index 2.
    return new String[] { pzMetadataString[4],pzMetadataString[2]};
  }

  private static void invokeGenerateClientWhenDiv(StringBuffer buffer, String whenCondition, String extra, boolean firstFlag, boolean secondFlag, String refreshWhen, ClipboardPage page, ClipboardPage genJava) {
    // Slot 0 holds the call site for GenerateClientWhenDiv. On first use it is linked through the
    // bootstrap handle, and a LinkageError is cached in the slot, so later calls rethrow that same
    // error without linking again.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "GenerateClientWhenDiv", generateClientWhenDivType(), "pega_uiengine_harness", "GenerateClientWhenDiv--(StringBuf7f1c95ffa01df0aaf6b0fbdbe15a9d2"), null);
      } catch (final LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(buffer, whenCondition, extra, firstFlag, secondFlag, refreshWhen, page, genJava);
    } catch (final Throwable thrown) {
      // Rethrows whatever the target threw, checked or not, without wrapping it.
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Slot 1 caches the bootstrap handle shared by every call site. Reflective lookup failures are
    // turned into the matching LinkageError before they are cached.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", bootstrapType()), null);
      } catch (final ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (final LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    // The standard bootstrap shape: lookup, name and type, followed by extra static arguments,
    // returning a CallSite. Here the two trailing strings passed to site are those extra
    // arguments.
    final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType generateClientWhenDivType() {
    // The void signature that the three GenerateClientWhenDiv call sites are linked and invoked
    // with.
    final Class<?>[] parameters = {StringBuffer.class, String.class, String.class, boolean.class, boolean.class, String.class, ClipboardPage.class, ClipboardPage.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static String invokePzGetLayoutType(ClipboardPage layoutPage) {
    // Slot 2 links pzGetLayoutType from the superclass library, mapping a layout page to its type
    // string.
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "pzGetLayoutType", pageToStringType(), "pega_uiengine_harness", "pzGetLayoutType--(ClipboardPage)"), null);
      } catch (final LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    try {
      // The cast to String must match the return type of pageToStringType for invokeExact to
      // accept the call.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(layoutPage);
    } catch (final Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType pageToStringType() {
    // A page-to-String signature, shared by the layout-type and tour-id call sites.
    final Class<?>[] parameters = {ClipboardPage.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static String invokePzCssAddPx(String style) {
    // Slot 3 links pzCSSAddpx from a CSS library. It is used once per rendered cell on the inline
    // style.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "pzCSSAddpx", stringToStringType(), "pega_uiengine_pzcssengine", "pzCSSAddpx--(String)"), null);
      } catch (final LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(style);
    } catch (final Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType stringToStringType() {
    // A String-to-String signature used only for the CSS normalisation site.
    final Class<?>[] parameters = {String.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static String invokePzGenerateUiInspectorMetaData(ClipboardPage cellPage, String value) {
    // Slot 4 links the inspector metadata generator, which is called only in JSP mode for
    // non-separator cells.
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "pzGenerateUIInspectorMetaData", pageAndStringToStringType(), "pega_uiengine_harness", "pzGenerateUIInspectorMetaData--(ClipboardPage,String)"), null);
      } catch (final LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(cellPage, value);
    } catch (final Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType pageAndStringToStringType() {
    // A signature taking a page and a String and returning String, used only for inspector
    // metadata.
    final Class<?>[] parameters = {ClipboardPage.class, String.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static boolean invokeIsNotJsp(String text) {
    // Slot 5 links IsNotJSP. Its result is negated by the caller to decide whether a style holds
    // JSP.
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "IsNotJSP", stringToBooleanType(), "pega_procom_harness", "IsNotJSP--(String)"), null);
      } catch (final LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      // The primitive boolean cast keeps the call type identical to stringToBooleanType.
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(text);
    } catch (final Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType stringToBooleanType() {
    // A String-to-boolean signature, shared by IsNotJSP and isLiteral.
    final Class<?>[] parameters = {String.class};
    return MethodType.methodType(boolean.class, parameters);
  }

  private static String invokePzGenerateTourId(ClipboardPage cellPage) {
    // Slot 6 links pzGenerateTourID for ordinary cell attributes.
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "pzGenerateTourID", pageToStringType(), "pega_uiengine_harness", "pzGenerateTourID--(ClipboardPage)"), null);
      } catch (final LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(cellPage);
    } catch (final Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String invokePzGenerateTourId2(ClipboardPage cellPage) {
    // Slot 7 links the same pzGenerateTourID function again, for read-only labels, and caches it
    // independently of slot 6.
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "pzGenerateTourID", pageToStringType(), "pega_uiengine_harness", "pzGenerateTourID--(ClipboardPage)"), null);
      } catch (final LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(cellPage);
    } catch (final Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static void invokeGenerateClientWhenDiv2(StringBuffer buffer, String whenCondition, String extra, boolean firstFlag, boolean secondFlag, String refreshWhen, ClipboardPage page, ClipboardPage genJava) {
    // Slot 8 is a second cached GenerateClientWhenDiv site, used for cells when a user data page
    // is present.
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "GenerateClientWhenDiv", generateClientWhenDivType(), "pega_uiengine_harness", "GenerateClientWhenDiv--(StringBuf7f1c95ffa01df0aaf6b0fbdbe15a9d2"), null);
      } catch (final LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(buffer, whenCondition, extra, firstFlag, secondFlag, refreshWhen, page, genJava);
    } catch (final Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static void invokeGenerateClientWhenDiv3(StringBuffer buffer, String whenCondition, String extra, boolean firstFlag, boolean secondFlag, String refreshWhen, ClipboardPage page, ClipboardPage genJava) {
    // Slot 9 is a third GenerateClientWhenDiv site, used with the section body page in place of
    // the user data page.
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try {
        linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "GenerateClientWhenDiv", generateClientWhenDivType(), "pega_uiengine_harness", "GenerateClientWhenDiv--(StringBuf7f1c95ffa01df0aaf6b0fbdbe15a9d2"), null);
      } catch (final LinkageError error) {
        linked = Linkage.keep(9, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(buffer, whenCondition, extra, firstFlag, secondFlag, refreshWhen, page, genJava);
    } catch (final Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static void invokePzGenerateElementModel(StringBuffer buffer, ClipboardPage cellPage, ClipboardPage parentPage, ClipboardPage genJava) {
    // Slot 10 links pzGenerateElementModel. It writes into the buffer and is passed a null second
    // page by its one caller.
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
      try {
        linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "pzGenerateElementModel", elementModelType(), "pega_uiengine_harness", "pzGenerateElementModel--(StringB2d03618c4d6fce3a07cb882ebea3d958"), null);
      } catch (final LinkageError error) {
        linked = Linkage.keep(10, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(buffer, cellPage, parentPage, genJava);
    } catch (final Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType elementModelType() {
    // The void signature taking a buffer and three pages, matching the arguments passed at the
    // element-model call.
    final Class<?>[] parameters = {StringBuffer.class, ClipboardPage.class, ClipboardPage.class, ClipboardPage.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static StringBuffer invokeGenerateButton(ClipboardProperty button, String type, boolean useJSPSyntax, int version, boolean localize) {
    // Slot 11 links GenerateButton for JSP mode, where the returned buffer is emitted as a JSP
    // fragment.
    Linkage linked = Linkage.cells.get(11);
    if (linked == null) {
      try {
        linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "GenerateButton", generateButtonType(), "pega_uiengine_harness", "GenerateButton--(ClipboardProperty,String,boolean,int,boolean)"), null);
      } catch (final LinkageError error) {
        linked = Linkage.keep(11, null, error);
      }
    }
    try {
      return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(button, type, useJSPSyntax, version, localize);
    } catch (final Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType generateButtonType() {
    // Button property, type, JSP flag, version and localize flag, returning a StringBuffer. It is
    // shared by both button sites.
    final Class<?>[] parameters = {ClipboardProperty.class, String.class, boolean.class, int.class, boolean.class};
    return MethodType.methodType(StringBuffer.class, parameters);
  }

  private static StringBuffer invokeGenerateButton2(ClipboardProperty button, String type, boolean useJSPSyntax, int version, boolean localize) {
    // Slot 12 links GenerateButton separately for template mode, where the returned buffer is
    // appended to the document.
    Linkage linked = Linkage.cells.get(12);
    if (linked == null) {
      try {
        linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "GenerateButton", generateButtonType(), "pega_uiengine_harness", "GenerateButton--(ClipboardProperty,String,boolean,int,boolean)"), null);
      } catch (final LinkageError error) {
        linked = Linkage.keep(12, null, error);
      }
    }
    try {
      return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(button, type, useJSPSyntax, version, localize);
    } catch (final Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static boolean invokeIsLiteral(String value) {
    // Slot 13 links isLiteral from a string library. It gates caption validation for labels.
    Linkage linked = Linkage.cells.get(13);
    if (linked == null) {
      try {
        linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "isLiteral", stringToBooleanType(), "pega_rules_string", "isLiteral--(String)"), null);
      } catch (final LinkageError error) {
        linked = Linkage.keep(13, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(value);
    } catch (final Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static void invokePzValidateFieldValue(String propertyName, String value, ClipboardPage page, PublicAPI api) {
    // Slot 14, the last of the 15 slots, links pzValidateFieldValue, which receives the property
    // name, value, cell page and PublicAPI.
    Linkage linked = Linkage.cells.get(14);
    if (linked == null) {
      try {
        linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "pzValidateFieldValue", validateFieldValueType(), "pega_uiengine_pzcontrol", "pzValidateFieldValue--(String,String,ClipboardPage,PublicAPI)"), null);
      } catch (final LinkageError error) {
        linked = Linkage.keep(14, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(propertyName, value, page, api);
    } catch (final Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType validateFieldValueType() {
    // Matches the argument order passed by invokePzValidateFieldValue: two Strings, a page, then
    // the API.
    final Class<?>[] parameters = {String.class, String.class, ClipboardPage.class, PublicAPI.class};
    return MethodType.methodType(void.class, parameters);
  }
  
  // Lazily links and caches the call sites of the library functions used above.
  private static final class Linkage {
    /**
     * Slots 0 to 14, one per linked target. A slot is written at most once, by the first
     * successful keep.
     */
    final static AtomicReferenceArray<Linkage> cells;
    /**
     * A CallSite for slots other than 1, and the bootstrap MethodHandle for slot 1. It is null
     * when linking failed.
     */
    final Object value;
    
    /**
     * A non-null error marks a failed link. get() rethrows it on every later use.
     */
    final LinkageError error;
    
    static {
      cells = new AtomicReferenceArray<Linkage>(15);
    }
    
    Linkage(final Object value, final LinkageError error) {
      super();
      this.value = value;
      this.error = error;
    }
    
    /**
     * compareAndSet stores only into an empty slot, so threads racing to link agree on the first
     * result and a losing thread's result is discarded. A cached failure is therefore never
     * retried.
     */
    static Linkage keep(final int cell, final Object value, final LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }
    
    Object get() {
      if(error != null)
        throw error; 
      return value;
    }
    
    /**
     * Runs the bootstrap and checks that it returned a CallSite whose target type equals
     * arguments[2], the requested MethodType, so the later invokeExact calls cannot fail on type.
     * Errors pass through unchanged, and other throwables are wrapped in BootstrapMethodError, a
     * LinkageError that callers cache.
     */
    static Object site(final MethodHandle bootstrap, final Object ... arguments) {
      try {
        final Object made = bootstrap.invokeWithArguments(arguments);
        if(!(made instanceof CallSite))
          throw new ClassCastException(); 
        if(!((CallSite) made).getTarget().type().equals(arguments[2]))
          throw new WrongMethodTypeException(); 
        return made;
      }catch(final Error error){
        throw error;
      }catch(final Throwable thrown){
        throw new BootstrapMethodError(thrown);
      }
    }
    
    /**
     * Requires a bootstrap whose first parameter is a Lookup and that takes at least two
     * parameters. The result is passed through an identity handle of the class in arguments[2],
     * which casts it to that type.
     */
    static Object constant(final MethodHandle bootstrap, final Object ... arguments) {
      try {
        if(bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError(); 
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      }catch(final Error error){
        throw error;
      }catch(final Throwable thrown){
        throw new BootstrapMethodError(thrown);
      }
    }
    
    /**
     * Maps a reflective failure to the matching LinkageError: NoSuchMethodException becomes
     * NoSuchMethodError, IllegalAccessException becomes IllegalAccessError, and so on, with
     * IncompatibleClassChangeError otherwise. A cause that is already a LinkageError is returned
     * as is.
     */
    static LinkageError failure(final ReflectiveOperationException thrown) {
      if(thrown.getCause() instanceof LinkageError)
        return (LinkageError) thrown.getCause(); 
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if(thrown instanceof IllegalAccessException)
        error = new IllegalAccessError(thrown.getMessage()); 
      if(thrown instanceof NoSuchMethodException)
        error = new NoSuchMethodError(thrown.getMessage()); 
      if(thrown instanceof NoSuchFieldException)
        error = new NoSuchFieldError(thrown.getMessage()); 
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }
    
    /**
     * Throws any Throwable without declaring it, because T is inferred as an unchecked type at the
     * call. It never returns; the declared return type only lets callers write throw pass(...).
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
  
}
