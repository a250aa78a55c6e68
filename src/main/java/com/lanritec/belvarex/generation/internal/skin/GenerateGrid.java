/*
 * Turns one grid style definition from a skin into CSS text appended to a shared StringBuilder.
 * execute first resolves most text, border and background slots to a clipboard page plus a
 * matching property path, switching to the General defaults when a slot's .pyUseDefault flag is
 * set. It then writes rule blocks in a fixed order, through CSSGen.pzGetCSS and direct appends.
 * Most blocks are left open and are closed by the leading "\n}" of the next append, so the
 * sections depend on their order. Responsive media settings are handled last and passed to
 * CSSGenMediaQuery.execute, followed by three generateGridState calls.
 */
package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;

import java.util.Iterator;
import java.util.Map;

/**
 * Holder of static generation code only. It extends SkinUtilities, and getFormatPgPropertyByName,
 * used in the media section, is inherited through it because it is called unqualified from a
 * static method.
 */
public final class GenerateGrid extends SkinUtilities
{
  /**
   * Registers this source's revision identifier with ModuleVersion during class initialisation and
   * keeps the returned value.
   */
  private static final String VERSION = ModuleVersion.register("$Id: GenerateGrid.java 204494 2016-07-21 09:15:09Z jdoe $");

  /**
   * Class logger. Its only use here reports a failure to re-adopt the saved cell-border XML near
   * the end of execute.
   */
  private static final LogHelper oLog = new LogHelper(GenerateGrid.class);

	/**
	 * Entry point. cssDoc receives all output. skinPage, isRTL and cssCache are passed through to
	 * every CSSGen call. property is the path prefix of localPage, used to build every slot path.
	 * localPage holds the style's .pyName and its .pyStyles group pages, which the code
	 * dereferences without checks.
	 */
	public static void execute(final StringBuilder cssDoc, final ClipboardPage skinPage, boolean isRTL,final Map cssCache, final String property, final ClipboardPage localPage)
	{
	  // The style name becomes the CSS class for every selector. Spaces become underscores, so
	  // "Blue Lines" yields "Blue_Lines".
	  String styleName = localPage.getString(".pyName").replace(' ', '_');
		
		  // Only these three exact names are lowercased, because later branches compare styleName
		  // with "default", "transparent" and "spreadsheet". "Default" becomes "default", but
		  // "DEFAULT" or "Default Grid" keep their case and match none of those branches, except
		  // the case-insensitive check for default further down.
		  if ("Default".equals(styleName) || "Transparent".equals(styleName) || "Spreadsheet".equals(styleName))
		  {
		    styleName = styleName.toLowerCase();
		  }
		  // The leading space lets divClass follow an ancestor selector directly.
		  // "div.gridDefault" plus " div.default" gives "div.gridDefault div.default", a
		  // descendant selector.
		  String divClass = " div." + styleName;
      // Media-query output is skipped only when cssCache maps "doNotUseMediaQuery" to the string
      // "true". Any other value, or no entry, leaves the flag false, and the media section at the
      // end then runs.
      boolean bDoNotUseMediaQuery = false;
      if(cssCache.get("doNotUseMediaQuery") != null && "true".equals(cssCache.get("doNotUseMediaQuery"))){
      	bDoNotUseMediaQuery = true;
      }
		

    // Setting up page references for styles    
    final ClipboardPage general = localPage.getPage(".pyStyles(General)");
    // These five group pages feed every slot lookup below. The Behaviors group is fetched again by
    // path at the very end and passed to generateGridState.
    final ClipboardPage row = localPage.getPage(".pyStyles(Rows)");
    final ClipboardPage headers = localPage.getPage(".pyStyles(Headers)");
    final ClipboardPage behaviors = localPage.getPage(".pyStyles(Behaviors)");
    final ClipboardPage actLay = localPage.getPage(".pyStyles(ActionLayouts)");

    // General Styles
    // General Text Styles - Default Text
    ClipboardPage defaultText = general.getPage(".pyText(Default)");
    // Every slot keeps two things: a page that supplies values, and a path string naming where
    // that page sits under property. CSSGen receives both together, so any fallback must replace
    // both, or the path would describe a different page from the one read.
    String defaultTextProp = property + ".pyStyles(General).pyText(Default)";

    //General Borders - Default Borders
    ClipboardPage defaultBorder = general.getPage(".pyBorder(Default)");
    // The default border and the default background below are the fallback targets for every
    // border and background slot whose .pyUseDefault is true.
    String defaultBorderProp = property + ".pyStyles(General).pyBorder(Default)";

    //General Background - Default
    ClipboardPage defaultBackground = general.getPage(".pyBackground(Default)");
    String defaultBackgroundProp = property + ".pyStyles(General).pyBackground(Default)";

    //General Borders - Grid Borders (Outer)
    ClipboardPage generalBorderOuter = general.getPage(".pyBorder(Outer)");
    String generalBorderOuterProp = property + ".pyStyles(General).pyBorder(Outer)";
    // This is the fallback pattern used throughout. When the slot's .pyUseDefault is true, both
    // the page and the path switch to the General default, so CSSGen then sees property +
    // ".pyStyles(General).pyBorder(Default)" rather than the Outer path.
    if (generalBorderOuter.getBoolean(".pyUseDefault"))
    {
      generalBorderOuter = defaultBorder;
      generalBorderOuterProp = defaultBorderProp;
    }

    //General Borders - Column Borders (Cell Borders)
    ClipboardPage generalBordCell = general.getPage(".pyBorder(Cell)");
    String generalBordCellProp = property + ".pyStyles(General).pyBorder(Cell)";
    // If the cell border falls back, both the copy and the later restore below act on the page
    // returned for the default border.
    if (generalBordCell.getBoolean(".pyUseDefault"))
    {
      generalBordCell = defaultBorder;
      generalBordCellProp = defaultBorderProp;
    }

    // cellBordSame is resolved through CSSGen.pzGetCSSPropertyValue and compared with the string
    // "true". It decides three things: whether the cell border is split into per-side values here,
    // whether top and left borders are zeroed in several blocks later, and whether the saved XML
    // is re-adopted at the end.
    boolean cellBordSame = "true".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, generalBordCell, ".pySame"));
    String cellBordXML = "";
    if (cellBordSame)
    {
      // The edits below are made on the page returned by copy(). Its XML is captured before any
      // change, so that the end of execute can re-adopt the unedited form into this same page.
      generalBordCell = generalBordCell.copy();
      cellBordXML = generalBordCell.getXML();
      // Setting .pySame to "false" switches the page to per-side values. Reads such as
      // .pyBottom.pyColor further down then return the values written here.
      generalBordCell.putString(".pySame", "false");

      // Worked example: colour "#cccccc", style "solid" and width "1" give top and left as
      // "transparent solid 1", and bottom and right as "#cccccc solid 1". Only the bottom and
      // right edges then carry the colour.
      String color = generalBordCell.getString(".pyColor");
      String style = generalBordCell.getString(".pyStyle");
      String width = generalBordCell.getString(".pyWidth");
      // Top
      generalBordCell.putString(".pyTop.pyColor", "transparent");
      generalBordCell.putString(".pyTop.pyStyle", style);
      generalBordCell.putString(".pyTop.pyWidth", width);
      // Bottom
      generalBordCell.putString(".pyBottom.pyColor", color);
      generalBordCell.putString(".pyBottom.pyStyle", style);
      generalBordCell.putString(".pyBottom.pyWidth", width);
      // Left
      generalBordCell.putString(".pyLeft.pyColor", "transparent");
      generalBordCell.putString(".pyLeft.pyStyle", style);
      generalBordCell.putString(".pyLeft.pyWidth", width);
      // Right
      generalBordCell.putString(".pyRight.pyColor", color);
      generalBordCell.putString(".pyRight.pyStyle", style);
      generalBordCell.putString(".pyRight.pyWidth", width);
      
    }

    // Rows Styles
    // Rows Styles - Text - Odd
    ClipboardPage rowTextOdd = row.getPage(".pyText(Odd)");
    // Odd-row text path. When the slot falls back it becomes the General text path, and the
    // even-row slots may inherit that below.
    String rowTextOddProp = property + ".pyStyles(Rows).pyText(Odd)";
    if (rowTextOdd.getBoolean(".pyUseDefault"))
    {
      rowTextOdd = defaultText;
      rowTextOddProp = defaultTextProp;
    }

    //Rows Styles - Background - Odd
    ClipboardPage rowBgOdd = row.getPage(".pyBackground(Odd)");
    String rowBgOddProp = property + ".pyStyles(Rows).pyBackground(Odd)";
    if (rowBgOdd.getBoolean(".pyUseDefault"))
    {
      rowBgOdd = defaultBackground;
      rowBgOddProp = defaultBackgroundProp;
    }

    // Rows Styles - Text - Even
    ClipboardPage rowTextEven, rowBgEven;
    String rowTextEvenProp, rowBgEvenProp;
    // When Rows .pySame is true, even rows get their own text and background slots, each with its
    // own default fallback. When it is false, the even slots reuse the odd pages and paths, so
    // both row types receive identical declarations.
    if (row.getBoolean(".pySame"))
    {
      rowTextEven = row.getPage(".pyText(Even)");
      rowTextEvenProp = property + ".pyStyles(Rows).pyText(Even)";
      if (rowTextEven.getBoolean(".pyUseDefault"))
      {
        rowTextEven = defaultText;
        rowTextEvenProp = defaultTextProp;
      }

      // Rows Styles - Background - Even
      rowBgEven = row.getPage(".pyBackground(Even)");
      rowBgEvenProp = property + ".pyStyles(Rows).pyBackground(Even)";
      if (rowBgEven.getBoolean(".pyUseDefault"))
      {
        rowBgEven = defaultBackground;
        rowBgEvenProp = defaultBackgroundProp;
      }
    }
    else
    {
      // Aliasing here means the odd and even row blocks written later request the same page and
      // the same path.
      rowTextEven = rowTextOdd;
      rowTextEvenProp = rowTextOddProp;
      rowBgEven = rowBgOdd;
      rowBgEvenProp = rowBgOddProp;
    }

    // Rows Styles - Text - Total
    ClipboardPage rowTextTotal = row.getPage(".pyText(Total)");
    // The total-row text and background style the TreeGrid grand-total selectors further down.
    // Each falls back to the General defaults on its own.
    String rowTextTotalProp = property + ".pyStyles(Rows).pyText(Total)";
    if (rowTextTotal.getBoolean(".pyUseDefault"))
    {
      rowTextTotal = defaultText;
      rowTextTotalProp = defaultTextProp;
    }

    // Rows Styles - Background - Total
    ClipboardPage rowBgTotal = row.getPage(".pyBackground(Total)");
    String rowBgTotalProp = property + ".pyStyles(Rows).pyBackground(Total)";
    if (rowBgTotal.getBoolean(".pyUseDefault"))
    {
      rowBgTotal = defaultBackground;
      rowBgTotalProp = defaultBackgroundProp;
    }

    // Rows Styles - Images - ExpandNode
    ClipboardPage rowImgTreeExpand = row.getPage(".pyImage(TreeExpand)");

    // Rows Styles - Images - CollapseNode
    ClipboardPage rowImgTreeCollapse = row.getPage(".pyImage(TreeCollapse)");

    // Rows Styles - Images - ExpandPane
    ClipboardPage rowImgPaneExpand = row.getPage(".pyImage(ExpandPane)");

    // Rows Styles - Images - CollapsePane
    ClipboardPage rowImgPaneCollapse = row.getPage(".pyImage(CollapsePane)");

    // Headers Styles
    // Headers Styles - Text - Column Headers
    ClipboardPage headerColText = headers.getPage(".pyText(Column)");
    // Column-header text is the most reused slot. It feeds the header cells, the Tree headers, the
    // .dv header rules and the Firefox and WebKit alignment rules.
    String headerColTextProp = property + ".pyStyles(Headers).pyText(Column)";
    if (headerColText.getBoolean(".pyUseDefault"))
    {
      headerColText = defaultText;
      headerColTextProp = defaultTextProp;
    }

    // Headers Styles - Border - Column Headers
    ClipboardPage colBordHeader = headers.getPage(".pyBorder(Column)");
    // The column-header border feeds the header cells, the .dv header rule and the raw
    // border-right width of #gridHeaderDiv. After a fallback, that width is the default border's
    // width.
    String colBordHeaderProp = property + ".pyStyles(Headers).pyBorder(Column)";
    if (colBordHeader.getBoolean(".pyUseDefault"))
    {
      colBordHeader = defaultBorder;
      colBordHeaderProp = defaultBorderProp;
    }

    // Headers Styles - Background - Column Headers
    ClipboardPage colHeadBg = headers.getPage(".pyBackground(Column)");
    String colHeadBgProp = property + ".pyStyles(Headers).pyBackground(Column)";
    if (colHeadBg.getBoolean(".pyUseDefault"))
    {
      colHeadBg = defaultBackground;
      colHeadBgProp = defaultBackgroundProp;
    }

    // Headers Styles - Text - Column Headers - Focus

    ClipboardPage headerColTextFocus = headers.getPage(".pyText(ColFocus)");
    // The ColFocus text, border and background slots below drive the header :focus and
    // :focus-within blocks, each with its own default fallback.
    String headerColTextPropFocus = property + ".pyStyles(Headers).pyText(ColFocus)";
    if (headerColTextFocus.getBoolean(".pyUseDefault"))
    {
      headerColTextFocus = defaultText;
      headerColTextPropFocus = defaultTextProp;
    }

    // Headers Styles - Border - Column Headers - Focus
    ClipboardPage colBordHeaderFocus = headers.getPage(".pyBorder(ColFocus)");
    String colBordHeaderPropFocus = property + ".pyStyles(Headers).pyBorder(ColFocus)";
    if (colBordHeaderFocus.getBoolean(".pyUseDefault"))
    {
      colBordHeaderFocus = defaultBorder;
      colBordHeaderPropFocus = defaultBorderProp;
    }

    // Headers Styles - Background - Column Headers - Focus
    ClipboardPage colHeadBgFocus = headers.getPage(".pyBackground(ColFocus)");
    String colHeadBgPropFocus = property + ".pyStyles(Headers).pyBackground(ColFocus)";
    if (colHeadBgFocus.getBoolean(".pyUseDefault"))
    {
      colHeadBgFocus = defaultBackground;
      colHeadBgPropFocus = defaultBackgroundProp;
    }

    // Headers Styles - Images - Ascending
    ClipboardPage colHeadAscImg = headers.getPage(".pyImage(SortAsc)");

    // Headers Styles - Images - Descending
    ClipboardPage colHeadDscImg = headers.getPage(".pyImage(SortDesc)");

    // Headers Styles - Images - Filter Panel - none
    ClipboardPage colHeadImgPanelUnFilt = headers.getPage(".pyImage(PanelUnFilt)");
    // Image slots have no .pyUseDefault fallback. The filter panel pages are passed to the image
    // handler, while the sort and tree images have their .pyPath inserted directly into
    // url('...').
    String colHeadImgPanelUnFiltProp = property + ".pyStyles(Headers).pyImage(PanelUnFilt)";
    // Headers Styles - Images - Filter Panel - Active
    ClipboardPage colHeadImgPanelFilt = headers.getPage(".pyImage(PanelFilt)");
    String colHeadImgPanelFiltProp = property + ".pyStyles(Headers).pyImage(PanelFilt)";
    // Headers Styles - Borders - Filter Panel - Left
    ClipboardPage colHeadBordPanelLeft = headers.getPage(".pyBorder(PanelLeft)");
    // The left border of the filter panel has no default fallback. It is only passed to CSSGen
    // with the LeftLine qualifier for the .filter and .filtered selectors.
    String colHeadBordPanelLeftProp = property + ".pyStyles(Headers).pyBorder(PanelLeft)";

    // Read directly with getBoolean. When true, row headers reuse the column-header text, border
    // and background pages and paths. The same flag later selects between several row-handle,
    // expand-pane and background-image branches.
    boolean useSameAsColumnHeaders = headers.getBoolean(".pySame");

    // Headers Styles - Text - Row Headers
    ClipboardPage rowTextHeader, rowBordHeader, rowBgHeader;
    String rowTextHeaderProp, rowBordHeaderProp, rowBgHeaderProp;

    if (useSameAsColumnHeaders)
    {
      rowTextHeader = headerColText;
      rowTextHeaderProp = headerColTextProp;

      // Headers Styles - Border - Columns Headers
      rowBordHeader = colBordHeader;
      rowBordHeaderProp = colBordHeaderProp;

      // Headers Styles - Background - Columns Headers
      rowBgHeader = colHeadBg;	
      rowBgHeaderProp = colHeadBgProp;
    }
    else
    {
      // Separate row-header slots. Text, border and background each fall back to the General
      // default on their own, so a mix of custom and default values is possible.
      rowTextHeader = headers.getPage(".pyText(Row)");
      rowTextHeaderProp = property + ".pyStyles(Headers).pyText(Row)";
      if (rowTextHeader.getBoolean(".pyUseDefault"))
      {
        rowTextHeader = defaultText;
        rowTextHeaderProp = defaultTextProp;
      }

      rowBordHeader = headers.getPage(".pyBorder(Row)");
      rowBordHeaderProp = property + ".pyStyles(Headers).pyBorder(Row)";
      if (rowBordHeader.getBoolean(".pyUseDefault"))
      {
        rowBordHeader = defaultBorder;
        rowBordHeaderProp = defaultBorderProp;
      }

      rowBgHeader = headers.getPage(".pyBackground(Row)");
      rowBgHeaderProp = property + ".pyStyles(Headers).pyBackground(Row)";
      if (rowBgHeader.getBoolean(".pyUseDefault"))
      {
        rowBgHeader = defaultBackground;
        rowBgHeaderProp = defaultBackgroundProp;
      }
    }
    //Rows-Handle
    ClipboardPage rowImgRowHandle = headers.getPage(".pyImage(RowHandle)");

    // Headers Styles - Text - Category Headers
    ClipboardPage categoryHeaderText = headers.getPage(".pyText(Category)");
    // The category header text, border and background below style the grid-categorize-header rows.
    // Each falls back to the General defaults when flagged.
    String categoryHeaderTextProp = property + ".pyStyles(Headers).pyText(Category)";
    if (categoryHeaderText.getBoolean(".pyUseDefault"))
    {
    	categoryHeaderText = defaultText;
    	categoryHeaderTextProp = defaultTextProp;
    }

    // Headers Styles - Border - Category Headers
    ClipboardPage categoryHeaderBorder= headers.getPage(".pyBorder(Category)");
    String categoryHeaderBorderProp = property + ".pyStyles(Headers).pyBorder(Category)";
    if (categoryHeaderBorder.getBoolean(".pyUseDefault"))
    {
    	categoryHeaderBorder = defaultBorder;
    	categoryHeaderBorderProp = defaultBorderProp;
    }

    // Headers Styles - Background - Category Headers
    ClipboardPage categoryHeaderBg= headers.getPage(".pyBackground(Category)");
    String categoryHeaderBgProp= property + ".pyStyles(Headers).pyBackground(Category)";
    if (categoryHeaderBg.getBoolean(".pyUseDefault"))
    {
    	categoryHeaderBg= defaultBackground;
    	categoryHeaderBgProp= defaultBackgroundProp;
    }




    // Behaviors Styles
    // Behaviors Styles - Text - Focus
    ClipboardPage rowTextFocus = behaviors.getPage(".pyText(RowFocus)");
    // Behaviors row-focus text and background colour the focused selected cells. The selection
    // slots below colour the not-focused selected cells.
    String rowTextFocusProp = property + ".pyStyles(Behaviors).pyText(RowFocus)";
    if (rowTextFocus.getBoolean(".pyUseDefault"))
    {
      rowTextFocus = defaultText;
      rowTextFocusProp = defaultTextProp;
    }

    // Behaviors Styles - Background - Focus
    ClipboardPage rowBgFocus = behaviors.getPage(".pyBackground(RowFocus)");
    String rowBgFocusProp = property + ".pyStyles(Behaviors).pyBackground(RowFocus)";
    if (rowBgFocus.getBoolean(".pyUseDefault"))
    {
      rowBgFocus = defaultBackground;
      rowBgFocusProp = defaultBackgroundProp;
    }

    // Behaviors Styles - Text - Active
    ClipboardPage rowTextSelection = behaviors.getPage(".pyText(RowSelection)");
    String rowTextSelectionProp = property + ".pyStyles(Behaviors).pyText(RowSelection)";
    if (rowTextSelection.getBoolean(".pyUseDefault"))
    {
      rowTextSelection = defaultText;
      rowTextSelectionProp = defaultTextProp;
    }

    // Behaviors Styles - Background - Active
    ClipboardPage rowBgSelection = behaviors.getPage(".pyBackground(RowSelection)");
    String rowBgSelectionProp = property + ".pyStyles(Behaviors).pyBackground(RowSelection)";
    if (rowBgSelection.getBoolean(".pyUseDefault"))
    {
      rowBgSelection = defaultBackground;
      rowBgSelectionProp = defaultBackgroundProp;
    }

    // Behaviors Styles - Text - Hover
    ClipboardPage rowTextHover = behaviors.getPage(".pyText(RowHover)");
    String rowTextHoverProp = property + ".pyStyles(Behaviors).pyText(RowHover)";
    if (rowTextHover.getBoolean(".pyUseDefault"))
    {
      rowTextHover = defaultText;
      rowTextHoverProp = defaultTextProp;
    }

    // Behaviors Styles - Background - Hover
    ClipboardPage rowBgHover = behaviors.getPage(".pyBackground(RowHover)");
    // The hover, focus and active border pages are taken here without a fallback. The choice
    // between the default border and these pages is made when writing, through the
    // useDefaultHover, useDefaultFocus and useDefaultActive flags.
    ClipboardPage rowBorderHover = behaviors.getPage(".pyBorder(Hover)");
    String rowBorderHoverProp = property + ".pyStyles(Behaviors).pyBorder(Hover)";
    ClipboardPage rowBorderFocus = behaviors.getPage(".pyBorder(Focus)");
    String rowBorderFocusProp = property + ".pyStyles(Behaviors).pyBorder(Focus)";
    ClipboardPage rowBorderActive = behaviors.getPage(".pyBorder(Active)");
    String rowBorderActiveProp = property + ".pyStyles(Behaviors).pyBorder(Active)";
    
    // The path is built after the border lookups but still pairs with rowBgHover. The fallback
    // below replaces page and path together.
    String rowBgHoverProp = property + ".pyStyles(Behaviors).pyBackground(RowHover)";
    if (rowBgHover.getBoolean(".pyUseDefault"))
    {
      rowBgHover = defaultBackground;
      rowBgHoverProp = defaultBackgroundProp;
    }

    // Behaviors Styles - Border - DragDrop
    ClipboardPage dragDropBord = behaviors.getPage(".pyBorder(DragDrop)");
    // The drag-drop border is written as a top line for insertBefore, a bottom line for
    // insertAfter, and not at all for insertChild.
    String dragDropBordProp = property + ".pyStyles(Behaviors).pyBorder(DragDrop)";
    if (dragDropBord.getBoolean(".pyUseDefault"))
    {
      dragDropBord = defaultBorder;
      dragDropBordProp = defaultBorderProp;
    }

    // Behaviors Styles - Background - DragDrop
    ClipboardPage dragDropBg = behaviors.getPage(".pyBackground(DragDrop)");
    String dragDropBgProp = property + ".pyStyles(Behaviors).pyBackground(DragDrop)";
    if (dragDropBg.getBoolean(".pyUseDefault"))
    {
      dragDropBg = defaultBackground;
      dragDropBgProp = defaultBackgroundProp;
    }

    // Behaviors Styles - Images - Not allow
    ClipboardPage dragDropImgNo = behaviors.getPage(".pyImage(NoDragDrop)");
    // These drag-drop image slots are used only in the drag proxy rules written when styleName is
    // exactly "default".
    String dragDropImgNoProp = property + ".pyStyles(Behaviors).pyImage(NoDragDrop)";

    // Behaviors Styles - Images - Sibling
    ClipboardPage dragDropImgSib = behaviors.getPage(".pyImage(Sibling)");
    String dragDropImgSibProp = property + ".pyStyles(Behaviors).pyImage(Sibling)";

    // Behaviors Styles - Images - Allow a drop inside a node (e.g., insert as the first child node)
    ClipboardPage dragDropImgChild = behaviors.getPage(".pyImage(Child)");
    String dragDropImgChildProp = property + ".pyStyles(Behaviors).pyImage(Child)";

    // Action Layouts Styles 
    // Action Layouts Styles - Borders - Top 
    ClipboardPage actLayBordTop = actLay.getPage(".pyBorder(Top)");
    String actLayBordTopProp = property + ".pyStyles(ActionLayouts).pyBorder(Top)";
    if(actLayBordTop.getBoolean(".pyUseDefault"))
    {
      actLayBordTop = defaultBorder;
      actLayBordTopProp = defaultBorderProp;
    }

    // Action Layouts Styles - Padding - Top
    ClipboardPage actLayPadTop = actLay.getPage(".pyPadding(Top)");
    // Padding has no .pyUseDefault fallback. The page is passed straight to the padding handler,
    // both as an inline margin value and for the .dv cell padding.
    String actLayPadTopProp = property + ".pyStyles(ActionLayouts).pyPadding(Top)";

    // Action Layouts Styles - Background - Top
    ClipboardPage actLayBgTop = actLay.getPage(".pyBackground(Top)");
    String actLayBgTopProp = property + ".pyStyles(ActionLayouts).pyBackground(Top)";
    if(actLayBgTop.getBoolean(".pyUseDefault"))
    {
      actLayBgTop = defaultBackground;
      actLayBgTopProp = defaultBackgroundProp;
    }

    // Action Layouts Styles - Borders - Bottom 
    ClipboardPage actLayBordBot, actLayPadBot, actLayBgBot;
    String actLayBordBotProp, actLayPadBotProp, actLayBgBotProp;
    // With ActionLayouts .pySame true, the bottom layout reuses the top border, padding and
    // background together with their paths. Otherwise each is read from its Bottom slot, with
    // default fallback for border and background only.
    if (actLay.getBoolean(".pySame"))
    {
    	actLayBordBot = actLayBordTop;
    	actLayBordBotProp = actLayBordTopProp;
    	
    	actLayPadBot = actLayPadTop;
    	actLayPadBotProp = actLayPadTopProp;
    	
    	actLayBgBot = actLayBgTop;
    	actLayBgBotProp = actLayBgTopProp;
    }
    else 
	{
    	actLayBordBot = actLay.getPage(".pyBorder(Bottom)");
    	actLayBordBotProp = property + ".pyStyles(ActionLayouts).pyBorder(Bottom)";
    	if(actLayBordBot.getBoolean(".pyUseDefault"))
    	{
    		actLayBordBot = defaultBorder;
    		actLayBordBotProp = defaultBorderProp;
    	}

      // Action Layouts Styles - Padding - Bottom
    	actLayPadBot = actLay.getPage(".pyPadding(Bottom)");
    	actLayPadBotProp = property + ".pyStyles(ActionLayouts).pyPadding(Bottom)";

      // Action Layouts Styles - Background - Bottom
    	actLayBgBot = actLay.getPage(".pyBackground(Bottom)");
    	actLayBgBotProp = property + ".pyStyles(ActionLayouts).pyBackground(Bottom)";
    	if(actLayBgBot.getBoolean(".pyUseDefault"))
    	{
    		actLayBgBot = defaultBackground;
    		actLayBgBotProp = defaultBackgroundProp;
    	}
	}
    
/**
* Generate grid CSS
*/
	
    // Row Handle and Col Handle
    cssDoc.append("\ndiv.gridDefault").append(divClass).append(" td.rowHandle,")
    .append(" div.gridDefault").append(divClass).append(" th.rowHandle,")
    .append(" div.gridDefault").append(divClass).append(" tr td.rowHandleHead,")
    .append(" div.gridDefault").append(divClass).append(" tr th.rowHandleHead,")
    .append(" div.gridDefault").append(divClass).append(" th.colHandle,")
    .append(" div.gridDefault").append(divClass).append(" td.colHandle,")    	
    .append(" div.gridDefault").append(divClass).append(" tr th.colHandleHead,")
    .append(" div.gridDefault").append(divClass).append(" tr td.colHandleHead {");
    // This is the first block, and its selector list is opened just above. Row and column handles
    // share the cell border, then the column-header background and its custom attributes. Each
    // call hands CSSGen.pzGetCSS the path, a handler name, a qualifier (empty here) and the page.
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, generalBordCellProp, "pzGetCSSBorder", "", generalBordCell);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, colHeadBgProp, "pzGetCSSBackground","",colHeadBg);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,colHeadBgProp, "pzGetCSSCustomAttributes","",colHeadBg);
    
    // Column Headers
    cssDoc.append("\n}\ndiv.gridDefault").append(divClass).append(" th.cellCont,")
    .append(" div.gridDefault").append(divClass).append(" li.headerCell {");
    // Column-header cells in both table (th.cellCont) and list (li.headerCell) layouts get the
    // full column-header text set, ending with its custom attributes.
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerColTextProp, "pzGetCSSFontFamily","",headerColText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerColTextProp, "pzGetCSSFontSize","",headerColText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerColTextProp, "pzGetCSSFontColor","",headerColText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerColTextProp, "pzGetCSSFontWeight","",headerColText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerColTextProp, "pzGetCSSTextDecoration","",headerColText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerColTextProp, "pzGetCSSTextTransform","",headerColText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerColTextProp, "pzGetCSSCustomAttributes","",headerColText);
    // Under an ancestor of class wk, only the text decoration is repeated on the inner cellIn div
    // of header cells.
    cssDoc.append("\n}\n.wk div.gridDefault").append(divClass).append(" th.cellCont div.cellIn {");
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerColTextProp, "pzGetCSSTextDecoration","",headerColText);
    
    // Content Cells
    cssDoc.append("\n}\ndiv.gridDefault").append(divClass).append(" div.scrollHead,")
    .append(" div.gridDefault").append(divClass).append(" tr.cellCont td.gridCell,")
    .append(" div.gridDefault").append(divClass).append(" td.rowHandle,")
    .append(" div.gridDefault").append(divClass).append(" th.rowHandle,")
    .append(" div.gridDefault").append(divClass).append(" tr td.rowHandleHead,")
    .append(" div.gridDefault").append(divClass).append(" tr th.rowHandleHead,")
    .append(" div.gridDefault").append(divClass).append(" th.colHandle,")
    .append(" div.gridDefault").append(divClass).append(" td.colHandle,")    	
    .append(" div.gridDefault").append(divClass).append(" tr th.colHandleHead,")
    .append(" div.gridDefault").append(divClass).append(" tr td.colHandleHead,")
    .append(" div.gridDefault").append(divClass).append(" li.gridColumn,")
    .append(" div.gridDefault").append(divClass).append(" li.rowHandle,")    	
    .append(" div.gridDefault").append(divClass).append(" li.rowHandleHead,")
    .append(" div.gridDefault").append(divClass).append(" li.colHandle,")
    .append(" div.gridDefault").append(divClass).append(" li.colHandleHead {");
    // Content cells, handles and list columns get the cell border. When the border was split, top
    // and left are zeroed right after it, leaving only the bottom and right sides from the split
    // page.
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, generalBordCellProp, "pzGetCSSBorder", "", generalBordCell);
    if (cellBordSame)
    {
      cssDoc.append("\n\tborder-top:0px none #ffffff;\n\tborder-left:0px none #ffffff;");
      // Border under the top buffer
      String borderSide = ".pyBottom";
      // The top buffer's bottom border is written out literally from the split page's bottom side.
      // With the example above this emits "border-bottom: 1px solid #cccccc;".
      cssDoc.append("\n}\ndiv.gridDefault").append(divClass).append(" #grid-topBuffer {")
      .append(" \n\tborder-bottom: ").append(generalBordCell.getString(borderSide + ".pyWidth")).append("px ")
      .append(generalBordCell.getString(borderSide + ".pyStyle")).append(" ")
      .append(generalBordCell.getString(borderSide + ".pyColor")).append(";");
    }

    // This should come after the general cell styles since it overrides settings.
    cssDoc.append("\n}\ndiv.gridDefault").append(divClass).append(" ul.rowContent {");
    // Same border handling as for content cells, applied to ul.rowContent. Zeroing top and left
    // again keeps list rows consistent with table cells when the border is split.
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, generalBordCellProp, "pzGetCSSBorder", "", generalBordCell);
    if (cellBordSame)
    {
      cssDoc.append("\n\tborder-top:0px none #ffffff;\n\tborder-left:0px none #ffffff;");
    }

    // Closes the ul.rowContent block explicitly, because each rule written next is a complete
    // one-line block.
    cssDoc.append("\n}");
    // IE6: drop the cell borders that are transparent for the transparent style
    if ("transparent".equals(styleName) && cellBordSame)
    {
      // On the split page .pyColor still holds the original colour. If it is transparent, both the
      // bottom and right borders are removed in one rule. Otherwise each side is checked
      // separately, and the left and top checks find the transparent values set during the split.
      if ("transparent".equals(generalBordCell.getString(".pyColor")))
      {
        cssDoc.append("\n\t  .ie6 div.gridDefault div.transparent ul.rowContent , .ie6 div.gridDefault div.transparent tr.cellCont td.gridCell { border-bottom:none; border-right:none; } ");
      }
      else
      {
        if ("transparent".equals(generalBordCell.getString(".pyBottom.pyColor")))
        {
          cssDoc.append("\n\t  .ie6 div.gridDefault div.transparent ul.rowContent , .ie6 div.gridDefault div.transparent tr.cellCont td.gridCell {border-bottom:none;} ");
        }

        if ("transparent".equals(generalBordCell.getString(".pyLeft.pyColor")))
        {
          cssDoc.append("\n\t  .ie6 div.gridDefault div.transparent ul.rowContent , .ie6 div.gridDefault div.transparent tr.cellCont td.gridCell {border-left:none;} ");
        }

        if ("transparent".equals(generalBordCell.getString(".pyRight.pyColor")))
        {
          cssDoc.append("\n\t  .ie6 div.gridDefault div.transparent ul.rowContent , .ie6 div.gridDefault div.transparent tr.cellCont td.gridCell {border-right:none;} ");
        }

        if ("transparent".equals(generalBordCell.getString(".pyTop.pyColor")))
        {
          cssDoc.append("\n\t  .ie6 div.gridDefault div.transparent ul.rowContent , .ie6 div.gridDefault div.transparent tr.cellCont td.gridCell {border-top:none;} ");
        }
      }
    }

    // These rules target the lowercase default class whatever the current style is. They remove
    // the right border of list columns and the bottom border of the row-handle head.
    cssDoc.append("\n\t div.gridDefault div.default li.gridColumn { ");
    cssDoc.append("\n\t border-right-color: #ffffff;");
    cssDoc.append("\n\t border-right-style: none;");
    cssDoc.append("\n\t border-right-width: 0px; }");
    cssDoc.append("\n\t div.gridDefault div.default li.rowHandleHead { ");
    cssDoc.append("\n\t border-bottom-color: #ffffff;");
    cssDoc.append("\n\t border-bottom-style: none;");
    cssDoc.append("\n\t border-bottom-width: 0px; }");

    // Spreadsheet style
    if ("spreadsheet".equals(styleName))
    {
      // Spreadsheet style only. List columns and the tree row containers lose their right border,
      // and the left body pane then gets just the right side of the cell border through the
      // RightLine qualifier.
      cssDoc.append("\ndiv.gridDefault div.spreadsheet ul.rowContent li.gridColumn, div.TreeGrid div.spreadsheet ul.rowContent, div.Tree div.spreadsheet ul.rowContent {");
      cssDoc.append("\n\tborder-right:none;");
      cssDoc.append("\n}\ndiv.gridDefault div.spreadsheet div#gridBody_left {");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, generalBordCellProp, "pzGetCSSBorder", "RightLine", generalBordCell);
      cssDoc.append("\n}");
    }

    // Layout Table
    cssDoc.append("\ndiv.gridDefault").append(divClass).append(" #gridLayoutTable,")
    .append(" div.gridDefault").append(divClass).append(" #gridHeaderTable {");
    // The outer border is applied to both the layout table and the header table. The next block
    // then cuts the joint between them.
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, generalBorderOuterProp, "pzGetCSSBorder","",generalBorderOuter);
    // The header table gets no bottom border; the layout wrapper gets no top border
    cssDoc.append("\n}\ndiv.gridDefault").append(divClass).append(" #gridHeaderTable{")
    .append("\n\tborder-bottom: 0px none #ffffff;")
    .append("\n}\ndiv.gridDefault").append(divClass).append(" #gridLayoutWrapper{")
    .append("\n\tborder-top:0px none #ffffff;");
    // After its top is zeroed above, the layout wrapper receives the right, left and bottom outer
    // lines. The outer frame is thus split between the header table, which has no bottom, and the
    // wrapper, which has no top.
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, generalBorderOuterProp, "pzGetCSSBorder", "RightLine", generalBorderOuter);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, generalBorderOuterProp, "pzGetCSSBorder", "LeftLine", generalBorderOuter);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, generalBorderOuterProp, "pzGetCSSBorder", "BottomLine", generalBorderOuter);

    // Tree Header
    cssDoc.append("\n}\ndiv.TreeGrid").append(divClass).append(" div#gridHead_left tr th.rowHandleHead,")
    .append(" div.Tree").append(divClass).append(" div#gridHead_left tr th.rowHandleHead {");
    // Tree header row-handle cells take the column-header background before their border is
    // decided.
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, colHeadBgProp,  "pzGetCSSBackground","",colHeadBg);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,colHeadBgProp, "pzGetCSSCustomAttributes","",colHeadBg);
    // When cells were not split, the left border is built from the page's .pyRight values. When
    // they were split, CSSGen gets the LeftLine qualifier on the split page, whose left colour was
    // set to transparent.
    if (!cellBordSame)
    {
      // Example: right width "2", style "dashed" and colour "#999999" give "border-left: 2px
      // dashed #999999;".
      cssDoc.append("\n\tborder-left: ").append(generalBordCell.getString(".pyRight.pyWidth")).append("px ")
      .append(generalBordCell.getString(".pyRight.pyStyle")).append(" ")
      .append(generalBordCell.getString(".pyRight.pyColor")).append(";");
    }
    else
    {
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, generalBordCellProp, "pzGetCSSBorder", "LeftLine", generalBordCell);
    }
    // These follow the border output in the same block, so by CSS ordering they win over any left
    // and top style written above.
    cssDoc.append("\n\tborder-left-style:none;\n\tborder-top-style:none;");

    if ("spreadsheet".equals(styleName))
    {
      // Spreadsheet tree headers get the column-header background and the cell border.
      cssDoc.append("\n}\ndiv.TreeGrid div.spreadsheet ul.headerRowContent, div.Tree div.spreadsheet ul.headerRowContent{");
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, colHeadBgProp,
				"pzGetCSSBackground", "", colHeadBg);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,colHeadBgProp, "pzGetCSSCustomAttributes","",colHeadBg);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, generalBordCellProp, "pzGetCSSBorder", "", generalBordCell);
		if (cellBordSame)
		{
			// Zeroes top, left and right, so only the bottom cell line shows under spreadsheet
			// tree headers when the border is split.
			cssDoc.append("\n\tborder-top: 0px none #ffffff;\n\tborder-left: 0px none #ffffff;\n\tborder-right: 0px none #ffffff;");
      }
    }

    // Sort arrows
    cssDoc.append("\n}\ndiv.gridDefault").append(divClass).append(" .ASC {\n\tbackground-position:99% center;\n\tbackground-repeat: no-repeat;\n\tbackground-image:url('")
    .append(colHeadAscImg.getString(".pyPath")).append("');");

    // The DESC arrow mirrors ASC: the image sits near the right edge at 99% horizontally and is
    // taken from the image page's .pyPath as it stands.
    cssDoc.append("\n}\ndiv.gridDefault").append(divClass).append(" .DESC {\n\tbackground-position:99% center;\n\tbackground-repeat: no-repeat;\n\tbackground-image:url('")
    .append(colHeadDscImg.getString(".pyPath")).append("');");

		// Data rows matched by nth-child(even) share the odd-row block, and nth-child(odd) rows
		// share the even-row block below. Each block gets the background with the BackgroundColor
		// qualifier, then the text colour, font and decoration settings.
		cssDoc.append("\n}\ndiv.gridDefault").append(divClass).append(" tr[data-row='true']:nth-child(even) td.gridCell,")
    .append(" div.gridDefault").append(divClass).append(" tr.oddRow td.gridCell,")
    .append(" div.gridDefault").append(divClass).append(" li.oddRow {");
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBgOddProp,  "pzGetCSSBackground","BackgroundColor",rowBgOdd);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,rowBgOddProp, "pzGetCSSCustomAttributes","BackgroundColor",rowBgOdd);

    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowTextOddProp, "pzGetCSSFontColor", "", rowTextOdd);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,rowTextOddProp, "pzGetCSSCustomAttributes","",rowTextOdd);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowTextOddProp, "pzGetCSSFontFamily", "", rowTextOdd);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowTextOddProp, "pzGetCSSFontSize", "", rowTextOdd);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowTextOddProp, "pzGetCSSFontWeight", "", rowTextOdd);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowTextOddProp, "pzGetCSSTextDecoration", "", rowTextOdd);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowTextOddProp, "pzGetCSSTextTransform", "", rowTextOdd);

		// Even rows use rowBgEven and rowTextEven. When Rows .pySame is false these are the odd
		// pages, so this block then repeats the odd-row values.
		cssDoc.append("\n}\ndiv.gridDefault").append(divClass).append(" tr[data-row='true']:nth-child(odd) td.gridCell,")
    .append(" div.gridDefault").append(divClass).append(" tr.evenRow td.gridCell,")
    .append(" div.gridDefault").append(divClass).append(" li.evenRow {");
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBgEvenProp, "pzGetCSSBackground","BackgroundColor",rowBgEven);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,rowBgEvenProp, "pzGetCSSCustomAttributes","BackgroundColor",rowBgEven);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowTextEvenProp, "pzGetCSSFontColor", "", rowTextEven);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,rowTextEvenProp, "pzGetCSSCustomAttributes","",rowTextEven);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowTextEvenProp, "pzGetCSSFontFamily", "", rowTextEven);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowTextEvenProp, "pzGetCSSFontSize", "", rowTextEven);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowTextEvenProp, "pzGetCSSFontWeight", "", rowTextEven);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowTextEvenProp, "pzGetCSSTextDecoration", "", rowTextEven);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowTextEvenProp, "pzGetCSSTextTransform", "", rowTextEven);

    // Styled Rows - Focused selected cells
    cssDoc.append("\n}\ndiv.gridDefault").append(divClass).append(" div#gridBody_right th.gridCellSelected,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_right td.gridCellSelected,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_right td.gridCellSelected,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_right li.gridCellSelected,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_left th.gridCellSelected,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_left td.gridCellSelected,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_left td.gridCellSelected,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_left ul.gridCellSelected,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_right th.gridCellSelected")
    .append(" div.divCont,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_right li.gridCellSelected")
    .append(" div.divCont,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_left th.gridCellSelected")
    .append(" div.divCont,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_left td.gridCellSelected")
    .append(" div.divCont,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_left li.gridCellSelected")
    .append(" div.divCont,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_left ul.gridCellSelected")
    .append(" div.divCont,")
    .append(" div.gridDefault").append(divClass).append(divClass).append(" div#gridBody_right th.gridCellSelected")
    .append(" div.oflowDiv,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_right li.gridCellSelected")
    .append(" div.oflowDiv,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_left th.gridCellSelected")
    .append(" div.oflowDiv,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_left td.gridCellSelected")
    .append(" div.oflowDiv,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_left ul.gridCellSelected")
    .append(" li.rowHandle div.oflowDiv notrequired{");
    // Focused selected cells, in both body panes and their inner divCont and oflowDiv wrappers,
    // take the RowFocus background and text colour.
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBgFocusProp, "pzGetCSSBackground", "", rowBgFocus);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBgFocusProp, "pzGetCSSCustomAttributes", "", rowBgFocus);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowTextFocusProp, "pzGetCSSFontColor", "", rowTextFocus);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowTextFocusProp, "pzGetCSSCustomAttributes", "", rowTextFocus);

    // This close is explicit because the focus-border section below opens its own blocks without a
    // leading "\n}".
    cssDoc.append("\n}");

    // Styled Rows - Focus border set
    cssDoc.append("\ndiv.gridDefault").append(divClass).append(" div#gridBody_right table.gridTable td.gridCellSelected{");
    // The focus border's .pyUseDefault is read here rather than during slot setup. Each selected
    // cell gets top and bottom lines, the second child in numbered grids gets the left line, and
    // the last child the right line, so a selected row is outlined as a whole.
    boolean useDefaultFocus = behaviors.getPage("pyBorder(Focus)").getBoolean("pyUseDefault");
    if(useDefaultFocus)	{
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, defaultBorderProp, "pzGetCSSBorder", "TopLine", defaultBorder);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, defaultBorderProp, "pzGetCSSBorder", "BottomLine", defaultBorder);
    }else	{
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBorderFocusProp, "pzGetCSSBorder", "TopLine", rowBorderFocus);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBorderFocusProp, "pzGetCSSBorder", "BottomLine", rowBorderFocus);
    }
    cssDoc.append("\n}");
    // The space after "div.numberedgrid" plus divClass's own leading space makes div.<style> a
    // descendant of the numbered grid, not a second class on it.
    cssDoc.append("\ndiv.numberedgrid ").append(divClass).append(" div#gridBody_right table.gridTable td.gridCellSelected:nth-child(2){");
    if(useDefaultFocus)	{
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, defaultBorderProp, "pzGetCSSBorder", "LeftLine", defaultBorder);
    }else	{
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBorderFocusProp, "pzGetCSSBorder", "LeftLine", rowBorderFocus);
    }
    cssDoc.append("\n}");
    cssDoc.append("\ndiv.gridDefault").append(divClass).append(" div#gridBody_right table.gridTable td.gridCellSelected:last-child{");
    if(useDefaultFocus)	{
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, defaultBorderProp, "pzGetCSSBorder", "RightLine", defaultBorder);
    }else	{
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBorderFocusProp, "pzGetCSSBorder", "RightLine", rowBorderFocus);
    }

    cssDoc.append("\n}");
    // The TreeGrid selector appears twice. This block carries the top and bottom lines, and the
    // next block, with an identical selector, adds the left line. Both apply to the same elements.
    cssDoc.append("\ndiv.TreeGrid ").append(divClass).append(" div#gridBody_left UL.gridNode LI.gridRow UL.gridCellSelected{");
    if(useDefaultFocus)	{
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, defaultBorderProp, "pzGetCSSBorder", "TopLine", defaultBorder);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, defaultBorderProp, "pzGetCSSBorder", "BottomLine", defaultBorder);
    }else	{
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBorderFocusProp, "pzGetCSSBorder", "TopLine", rowBorderFocus);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBorderFocusProp, "pzGetCSSBorder", "BottomLine", rowBorderFocus);
    }

    cssDoc.append("\n}");
    cssDoc.append("\ndiv.TreeGrid ").append(divClass).append(" div#gridBody_left UL.gridNode LI.gridRow UL.gridCellSelected{");
    if(useDefaultFocus)	{
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, defaultBorderProp, "pzGetCSSBorder", "LeftLine", defaultBorder);
    }else	{
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBorderFocusProp, "pzGetCSSBorder", "LeftLine", rowBorderFocus);
    }
    cssDoc.append("\n}");
      // Every colrepeat selected cell, and its inner divCont and oflowDiv, gets a transparent
      // background. The block is closed within this same append chain.
      cssDoc.append("\ndiv.colrepeat").append(divClass).append(" div#gridBody_right th.gridCellSelected,")
    .append(" div.colrepeat").append(divClass).append(" div#gridBody_right td.gridCellSelected,")
     .append(" div.colrepeat").append(divClass).append(" div#gridBody_right td.gridCellSelected div td,")
     .append(" div.colrepeat").append(divClass).append(" div#gridBody_right li.gridCellSelected,")
    .append(" div.colrepeat").append(divClass).append(" div#gridBody_left th.gridCellSelected,")
    .append(" div.colrepeat").append(divClass).append(" div#gridBody_left td.gridCellSelected,")
     .append(" div.colrepeat").append(divClass).append(" div#gridBody_left td.gridCellSelected div td,")
    .append(" div.colrepeat").append(divClass).append(" div#gridBody_left li.gridCellSelected,")
    .append(" div.colrepeat").append(divClass).append(" div#gridBody_left ul.gridCellSelected,")
    .append(" div.colrepeat").append(divClass).append(" div#gridBody_left ul.gridCellSelected li.rowHandle,")
    .append(" div.colrepeat").append(divClass).append(" div#gridBody_right th.gridCellSelected")
    .append(" div.divCont,")
    .append(" div.colrepeat").append(divClass).append(" div#gridBody_right td.gridCellSelected")
     .append(" div.divCont,")
    .append(" div.colrepeat").append(divClass).append(" div#gridBody_right li.gridCellSelected")
    .append(" div.divCont,")
    .append(" div.colrepeat").append(divClass).append(" div#gridBody_left th.gridCellSelected")
    .append(" div.divCont,")
    .append(" div.colRepeat").append(divClass).append(" div#gridBody_left td.gridCellSelected")
    .append(" div.divCont,")
    .append(" div.colRepeat").append(divClass).append(" div#gridBody_left li.gridCellSelected")
    .append(" div.divCont,")
    .append(" div.colRepeat").append(divClass).append(" div#gridBody_left ul.gridCellSelected")
    .append(" div.divCont,")
    .append(" div.colRepeat").append(divClass).append(" div#gridBody_left ul.gridCellSelected")
    .append(" li.rowHandle div.divCont,")
    .append(" div.colRepeat").append(divClass).append(" div#gridBody_right th.gridCellSelected")
    .append(" div.oflowDiv,")
    .append(" div.colRepeat").append(divClass).append(" div#gridBody_right td.gridCellSelected")
    .append(" div.oflowDiv,")
    .append(" div.colRepeat").append(divClass).append(" div#gridBody_right li.gridCellSelected")
    .append(" div.oflowDiv,")
    .append(" div.colRepeat").append(divClass).append(" div#gridBody_left th.gridCellSelected")
    .append(" div.oflowDiv,")
    .append(" div.colRepeat").append(divClass).append(" div#gridBody_left td.gridCellSelected")
    .append(" div.oflowDiv,")
    .append(" div.colRepeat").append(divClass).append(" div#gridBody_left li.gridCellSelected")
    .append(" div.oflowDiv,")
    .append(" div.colRepeat").append(divClass).append(" div#gridBody_left ul.gridCellSelected")
    .append(" div.oflowDiv,")
    .append(" div.colRepeat").append(divClass).append(" div#gridBody_left ul.gridCellSelected")
    .append(" li.rowHandle div.oflowDiv {")
    .append("\n\tbackground-color: transparent;\n}");

    // Handles, header cells and the scroll head get the column-header background with the
    // BackgroundColor qualifier, after the focus rules written above.
    cssDoc.append("\ndiv.gridDefault").append(divClass).append(" th.rowHandle,")
	.append(" div.gridDefault").append(divClass).append(" tr td.rowHandleHead,")
	.append(" div.gridDefault").append(divClass).append(" li.rowHandle,")
	.append(" div.gridDefault").append(divClass).append(" li.colHandle,")
	.append(" div.gridDefault").append(divClass).append(" li.rowHandleHead,")
	.append(" div.gridDefault").append(divClass).append(" li.colHandleHead,")
    .append(" div.gridDefault").append(divClass).append(" li.headerCell,")
	.append(" div.gridDefault").append(divClass).append(" th.cellCont,")
	.append(" div.gridDefault").append(divClass).append(" div.scrollHead,")
	.append(" div.gridDefault").append(divClass).append(" td.rowHandle,")
	.append(" div.gridDefault").append(divClass).append(" tr th.rowHandleHead,")
	.append(" div.gridDefault").append(divClass).append(" tr td.rowHandleHead,")
	.append(" div.gridDefault").append(divClass).append(" th.colHandle,")
	.append(" div.gridDefault").append(divClass).append(" td.colHandle,")    	
	.append(" div.gridDefault").append(divClass).append(" th.colHandleHead,")
	.append(" div.gridDefault").append(divClass).append(" td.colHandleHead {");
	CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, colHeadBgProp,
			"pzGetCSSBackground", "BackgroundColor", colHeadBg);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,colHeadBgProp, "pzGetCSSCustomAttributes","BackgroundColor",colHeadBg);

    //oddEven
    cssDoc.append("\n}\ndiv.gridDefault").append(divClass).append(" div#gridBody_right table.gridTable tr.oddRow td.draggableCell,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_right table.gridTable tr.evenRow td.draggableCell,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_right table.gridTable tr.oddRow td.rowHandle,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_right table.gridTable tr.evenRow td.rowHandle,")
    .append(" div.gridDefault").append(divClass).append(" li#dragHandle {");
	// Draggable cells and row handles in the right body take the full column-header background and
	// the cell border.
	CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, colHeadBgProp,
			"pzGetCSSBackground", "", colHeadBg);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,colHeadBgProp, "pzGetCSSCustomAttributes","",colHeadBg);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, generalBordCellProp,
			"pzGetCSSBorder", "", generalBordCell);

    // Tree cells
    cssDoc.append("\n}\ndiv.TreeGrid").append(divClass).append(" tr.cellCont td.gridCell,")
    .append(" div.TreeGrid").append(divClass).append(" li.gridColumn,")
    .append(" div.Tree").append(divClass).append(" tr.cellCont td.gridCell,")
    .append(" div.Tree").append(divClass).append(" li.gridColumn,")
    .append(" div.TreeGrid").append(divClass).append(" ul.rowContent,")
    .append(" div.TreeGrid").append(divClass).append(" tr.cellCont td div.divCont,")
    .append(" div.Tree").append(divClass).append(" ul.rowContent {");
    // Tree and TreeGrid cells, list columns and row containers all take odd-row background and
    // text. Tree rows therefore do not alternate here, whatever Rows .pySame says.
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBgOddProp, "pzGetCSSBackground","BackgroundColor",rowBgOdd);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,rowBgOddProp, "pzGetCSSCustomAttributes","BackgroundColor",rowBgOdd);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowTextOddProp, "pzGetCSSFontColor", "", rowTextOdd);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,rowTextOddProp, "pzGetCSSCustomAttributes","",rowTextOdd);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowTextOddProp, "pzGetCSSFontFamily", "", rowTextOdd);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowTextOddProp, "pzGetCSSFontSize", "", rowTextOdd);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowTextOddProp, "pzGetCSSFontWeight", "", rowTextOdd);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowTextOddProp, "pzGetCSSTextDecoration", "", rowTextOdd);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowTextOddProp, "pzGetCSSTextTransform", "", rowTextOdd);

    // Inside tree row containers the individual list columns drop their borders, so only the
    // container's border shows.
    cssDoc.append("\n}\ndiv.TreeGrid").append(divClass).append(" ul.rowContent li.gridColumn,")
    .append(" div.Tree").append(divClass).append(" ul.rowContent li.gridColumn {")
    .append("\n\tborder: none;\n}");

    // Tree header rows and cells get the column-header text set, then the column-header
    // background.
    cssDoc.append("\ndiv.TreeGrid").append(divClass).append(" ul.headerRowContent,")
    .append(" div.TreeGrid").append(divClass).append(" ul.headerRowContent li.headerCell,")
    .append(" div.Tree").append(divClass).append(" ul.headerRowContent,")
    .append(" div.Tree").append(divClass).append(" ul.headerRowContent li.headerCell {");
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerColTextProp,
			"pzGetCSSFontFamily", "", headerColText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerColTextProp,
			"pzGetCSSFontSize", "", headerColText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerColTextProp,
			"pzGetCSSFontColor", "", headerColText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerColTextProp,
			"pzGetCSSFontWeight", "", headerColText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerColTextProp,
			"pzGetCSSTextDecoration", "", headerColText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerColTextProp,
			"pzGetCSSTextTransform", "", headerColText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,headerColTextProp, "pzGetCSSCustomAttributes","",headerColText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, colHeadBgProp, "pzGetCSSBackground","",colHeadBg);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,colHeadBgProp, "pzGetCSSCustomAttributes","",colHeadBg);

    // Row Details - Expand/Collapse Icons
    cssDoc.append("\n}\ndiv.gridDefault").append(divClass).append(" div#PEGA_GRID_CONTENT span.expandRowDetails,")
    .append(" div.gridDefault").append(divClass).append(" div#PEGA_GRID_CONTENT div#gridBody_right span.expandRowDetails,")
    .append(" div.gridDefault").append(divClass).append(" div#PEGA_GRID_CONTENT div#gridBody_left span.expandRowDetails{")
    .append("\n\tbackground-image: url('").append(rowImgPaneExpand.getString(".pyPath")).append("');");
    // The collapse icon mirrors the expand icon. Both use the pane image paths directly, with no
    // emptiness check, unlike the tree node images further down.
    cssDoc.append("\n}\ndiv.gridDefault").append(divClass).append(" div#PEGA_GRID_CONTENT span.collapseRowDetails,")
    .append(" div.gridDefault").append(divClass).append(" div#PEGA_GRID_CONTENT div#gridBody_right span.collapseRowDetails,")
    .append(" div.gridDefault").append(divClass).append(" div#PEGA_GRID_CONTENT div#gridBody_left span.collapseRowDetails{")
    .append("\n\tbackground-image: url('").append(rowImgPaneCollapse.getString(".pyPath")).append("');");

    cssDoc.append("\n}\ndiv.gridDefault").append(divClass).append(" th.rowHandle,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_right table.gridTable tr td.rowHandleHead,")
    .append(" div.gridDefault").append(divClass).append(" div#gridHead_right table.gridTable tr td.rowHandleHead {\n\t");
    // Table row handles and row-handle heads take the row-header background with the
    // BackgroundColor qualifier. When row headers reuse the column headers, this is the
    // column-header background.
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBgHeaderProp, "pzGetCSSBackground","BackgroundColor",rowBgHeader);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,rowBgHeaderProp, "pzGetCSSCustomAttributes","BackgroundColor",rowBgHeader);

    cssDoc.append("\n}\ndiv.gridDefault").append(divClass).append(" div#gridBody_right table.gridTable tr.oddRow td.draggableCell,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_right table.gridTable tr.evenRow td.draggableCell,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_right table.gridTable tr.oddRow td.rowHandle,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_right table.gridTable tr.evenRow td.rowHandle,")
    .append(" div.gridDefault").append(divClass).append(" li#dragHandle {\n\t");
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBgHeaderProp, "pzGetCSSBackground","BackgroundColor",rowBgHeader);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,rowBgHeaderProp, "pzGetCSSCustomAttributes","BackgroundColor",rowBgHeader);
    // Unless the row-header background option resolves to "solid", filter:none is added. An empty
    // or unknown option therefore also gets it.
    if (!"solid".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, rowBgHeader, ".pyOption")))
    {
      cssDoc.append("\n\tfilter:none;");
    }

    // These two open blocks have no declarations of their own. Each is closed by the leading "\n}"
    // of the append that follows.
    cssDoc.append("\n}\ndiv.gridDefault").append(divClass).append(" div#gridBody_right table.gridTable tr.oddRow td.draggableCell div.divCont,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_right table.gridTable tr.oddRow td.rowHandle div.divCont,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_right table.gridTable tr.oddRow td.rowHandle {\n\t");
    cssDoc.append("\n}\ndiv.gridDefault").append(divClass).append(" div#gridBody_right table.gridTable tr.evenRow td.draggableCell div.divCont,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_right table.gridTable tr.evenRow td.rowHandle div.divCont,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_right table.gridTable tr.evenRow td.rowHandle {\n\t");

    // Grand-total text sets a normal font weight first, then the total-row colour and custom
    // attributes.
    cssDoc.append("\n}\ndiv.TreeGrid").append(divClass).append(" .grandTotal div.cellIn,")
    .append(" div.TreeGrid").append(divClass).append(" .grandTotal div.oflowDiv {");
    cssDoc.append("\n\tfont-weight:normal;");
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowTextTotalProp, "pzGetCSSFontColor","",rowTextTotal);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,rowTextTotalProp, "pzGetCSSCustomAttributes","",rowTextTotal);

    cssDoc.append("\n}\ndiv.TreeGrid").append(divClass).append(" .grandTotal UL LI,")
    .append(" div.TreeGrid").append(divClass).append(" TR.grandTotal td,")
    .append(" div.TreeGrid").append(divClass).append(" TR.grandTotal td DIV.divCont {");
    // Grand-total list items, cells and their inner divs take the total-row background with the
    // BackgroundColor qualifier.
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBgTotalProp, "pzGetCSSBackground", "BackgroundColor", rowBgTotal);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,rowBgTotalProp, "pzGetCSSCustomAttributes","BackgroundColor",rowBgTotal);
    
    // A non-empty row-handle image path switches off background images on Tree handle cells. When
    // written, the block is closed by the next section's leading "\n}".
    if ("".equals(rowImgRowHandle.getString(".pyPath")) == false){
    cssDoc.append("\n}\ndiv.Tree").append(divClass).append(" th.rowHandle div.divCont,")
    .append(" div.Tree").append(divClass).append(" th.colHandle div.divCont,")
    .append(" div.Tree").append(divClass).append(" td.rowHandle div.divCont,")
    .append(" div.Tree").append(divClass).append(" td.colHandle div.divCont,")
    .append(" div.Tree").append(divClass).append(" li.rowHandle div.cellIn,")
    .append(" div.Tree").append(divClass).append(" li.colHandle div.divCont,")
    .append(" div.Tree").append(divClass).append(" ul.rowContent li.rowHandle div.oflowDiv {")
    .append("\n\tbackground-image: none;");
    }
   // Expand and collapse node icons are written only when their image path is non-empty. Otherwise
   // no block is opened, and the next "\n}" closes the grand-total block instead.
   if ("".equals(rowImgTreeExpand.getString(".pyPath")) == false){
    cssDoc.append("\n}\ndiv.TreeGrid").append(divClass).append(" .expandNode,")
    .append(" div.Tree").append(divClass).append(" .expandNode{");
    cssDoc.append("\n\tbackground-image: url('").append(rowImgTreeExpand.getString(".pyPath")).append("');");
   }
    if ("".equals(rowImgTreeCollapse.getString(".pyPath")) == false){
    cssDoc.append("\n}\ndiv.TreeGrid").append(divClass).append(" .collapseNode,")
    .append(" div.Tree").append(divClass).append(" .collapseNode{");
    cssDoc.append("\n\tbackground-image: url('").append(rowImgTreeCollapse.getString(".pyPath")).append("');");
    }

    // Grand-total table cells get total text colour and background. This also closes whichever of
    // the optional blocks above was opened last.
    cssDoc.append("\n}\ndiv.TreeGrid").append(divClass).append(" TR.grandTotal TD.gridCell {");
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowTextTotalProp, "pzGetCSSFontColor","",rowTextTotal);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,rowTextTotalProp, "pzGetCSSCustomAttributes","",rowTextTotal);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBgTotalProp, "pzGetCSSBackground", "BackgroundColor",rowBgTotal);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,rowBgTotalProp, "pzGetCSSCustomAttributes","BackgroundColor",rowBgTotal);

    //category headers
    cssDoc.append("\n}\ndiv.gridDefault").append(divClass).append(" div#PEGA_GRID_CONTENT div#gridBody_right TABLE.gridTable tr.grid-categorize-header td.gridCell {");

		// When the category border's .pySame resolves to "true", only the right and bottom lines
		// are written and left and top are zeroed. Otherwise the full border is written.
		if ("true".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache,
				categoryHeaderBorder, ".pySame"))) {
	          CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, categoryHeaderBorderProp, "pzGetCSSBorder", "RightLine", categoryHeaderBorder);
	          CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, categoryHeaderBorderProp, "pzGetCSSBorder", "BottomLine", categoryHeaderBorder);
	          cssDoc.append("\n\tborder-left: 0px solid transparent;");
	          cssDoc.append("\n\tborder-top: 0px solid transparent;");
		}
		else {
          CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, categoryHeaderBorderProp, "pzGetCSSBorder", "", categoryHeaderBorder);
		}
		// For an image background, background-color:transparent comes before the background
		// output, so any colour the call writes comes later and wins. For a gradient it comes
		// after, so transparent wins. Other options use the BackgroundColor qualifier.
		if ("image".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache,
				categoryHeaderBg, ".pyOption"))) {
          cssDoc.append("\n\tbackground-color:transparent;");
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,
					categoryHeaderBgProp, "pzGetCSSBackground", "",
					categoryHeaderBg);
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,
					categoryHeaderBgProp, "pzGetCSSCustomAttributes", "",
					categoryHeaderBg);
		} else if ("gradient".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache,
				categoryHeaderBg, ".pyOption"))) 	{
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,
					categoryHeaderBgProp, "pzGetCSSBackground", "",
					categoryHeaderBg);
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,
					categoryHeaderBgProp, "pzGetCSSCustomAttributes", "",
					categoryHeaderBg);
          cssDoc.append("\n\tbackground-color:transparent;");
			}
		else {
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,
					categoryHeaderBgProp, "pzGetCSSBackground",
					"BackgroundColor", categoryHeaderBg);
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,
					categoryHeaderBgProp, "pzGetCSSCustomAttributes",
					"BackgroundColor", categoryHeaderBg);
		}
    
    // Category label, value, separator and count spans share one block. Each append begins with a
    // newline, and the first selector closes the category cell block.
    cssDoc.append("\n}\ndiv.gridDefault").append(divClass).append(" div#PEGA_GRID_CONTENT div#gridBody_right TABLE.gridTable tr.grid-categorize-header td.gridCell .grid-content .grid-category-cell-label,");
    cssDoc.append("\n\ndiv.gridDefault").append(divClass).append(" div#PEGA_GRID_CONTENT div#gridBody_right TABLE.gridTable tr.grid-categorize-header td.gridCell .grid-content .grid-category-cell-value,");
    cssDoc.append("\n\ndiv.gridDefault").append(divClass).append(" div#PEGA_GRID_CONTENT div#gridBody_right TABLE.gridTable tr.grid-categorize-header td.gridCell .grid-content .grid-category-cell-seperator,");
    cssDoc.append("\n\ndiv.gridDefault").append(divClass).append(" div#PEGA_GRID_CONTENT div#gridBody_right TABLE.gridTable tr.grid-categorize-header td.gridCell .grid-count{");
	CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, categoryHeaderTextProp,"pzGetCSSFontWeight", "", categoryHeaderText);
	CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, categoryHeaderTextProp,"pzGetCSSTextDecoration", "", categoryHeaderText);
	CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, categoryHeaderTextProp,"pzGetCSSTextTransform", "", categoryHeaderText);
	CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, categoryHeaderTextProp,"pzGetCSSFontColor", "", categoryHeaderText);
	CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, categoryHeaderTextProp,"pzGetCSSFontFamily", "", categoryHeaderText);
	CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, categoryHeaderTextProp,"pzGetCSSFontSize", "", categoryHeaderText);
	// Unlike the row and header blocks above, the category text also receives the alignment
	// handler.
	CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, categoryHeaderTextProp,"pzGetCSSFontAlign", "", categoryHeaderText);
	CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, categoryHeaderTextProp,"pzGetCSSCustomAttributes", "", categoryHeaderText);

    // Column Header Styles
    cssDoc.append("\n}\ndiv.gridDefault").append(divClass).append(" th.cellCont,")
    .append(" div.gridDefault").append(divClass).append(" div.scrollHead,")
    .append(" div.gridDefault").append(divClass).append(" li.headerCell,")
    .append(" div.gridDefault").append(divClass).append(" ul.headerRowContent {")
    .append("\n\t");
    // Column-header cells, the scroll head and header rows get the full column-header background.
    // This block is written after the earlier header rules, so equal-specificity declarations here
    // come later.
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, colHeadBgProp,"pzGetCSSBackground","",colHeadBg);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,colHeadBgProp, "pzGetCSSCustomAttributes","",colHeadBg);
    // Same rule as for category headers: with .pySame "true" only the right and bottom lines are
    // written and left and top are zeroed. Otherwise the whole border is written.
    if ("true".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, colBordHeader, ".pySame")))
    {
	    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, colBordHeaderProp, "pzGetCSSBorder", "RightLine", colBordHeader);
	    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, colBordHeaderProp, "pzGetCSSBorder", "BottomLine", colBordHeader);
      cssDoc.append("\n\tborder-left: 0px solid transparent;");
      cssDoc.append("\n\tborder-top: 0px solid transparent;");
    }
    else
    {
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, colBordHeaderProp, "pzGetCSSBorder", "", colBordHeader);
    }

    // This check ignores case, so a style named "DEFAULT", which was not lowercased earlier, also
    // matches. The rule's selector is not scoped by divClass, so it applies to any grid content.
    if("default".equalsIgnoreCase(styleName)) {
    	cssDoc.append("\n}\ndiv.gridDefault DIV#PEGA_GRID_CONTENT {");
    	cssDoc.append("\n\tmargin:0px;");
    }
    	

    // Action Layouts
    cssDoc.append("\n}\ndiv.gridDefault").append(divClass).append(" .gridActionTop TABLE {");
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, actLayBgTopProp, "pzGetCSSBackground", "", actLayBgTop);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,actLayBgTopProp, "pzGetCSSCustomAttributes","",actLayBgTop);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, actLayBordTopProp, "pzGetCSSBorder", "", actLayBordTop);
    cssDoc.append("\n}");


    // A header cell containing focus loses its outline and takes the ColFocus background and
    // border instead.
    cssDoc.append("\ndiv.gridDefault").append(divClass).append(" th.cellCont:focus-within,")
    .append(" div.gridDefault").append(divClass).append(" div.scrollHead:focus-within,")
    .append(" div.gridDefault").append(divClass).append(" li.headerCell:focus-within,")
    .append(" div.gridDefault").append(divClass).append(" ul.headerRowContent:focus-within {")
    .append("\n\t");
    cssDoc.append("outline: none;");
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, colHeadBgPropFocus, "pzGetCSSBackground","",colHeadBgFocus);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, colHeadBgPropFocus, "pzGetCSSCustomAttributes","",colHeadBgFocus);
    // With .pySame "true", all four lines are requested one by one. Unlike the non-focus header
    // rule, none of them is zeroed.
    if ("true".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, colBordHeaderFocus, ".pySame")))
    {
    	CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, colBordHeaderPropFocus, "pzGetCSSBorder", "RightLine", colBordHeaderFocus);
    	CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, colBordHeaderPropFocus, "pzGetCSSBorder", "BottomLine", colBordHeaderFocus);
    	CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, colBordHeaderPropFocus, "pzGetCSSBorder", "LeftLine", colBordHeaderFocus);
    	CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, colBordHeaderPropFocus, "pzGetCSSBorder", "TopLine", colBordHeaderFocus);
    }
    else
    {
    	CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, colBordHeaderPropFocus, "pzGetCSSBorder", "", colBordHeaderFocus);
    }
    cssDoc.append("\n}");

    //accesibility cssDoc
    cssDoc.append("\ndiv.gridDefault").append(divClass).append(" th.cellCont:focus,")
    .append(" div.gridDefault").append(divClass).append(" li.headerCell:focus {");
    // Header :focus text uses the ColFocus text slot, which is the General text when that slot
    // falls back.
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerColTextPropFocus, "pzGetCSSFontFamily","",headerColTextFocus);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerColTextPropFocus, "pzGetCSSFontSize","",headerColTextFocus);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerColTextPropFocus, "pzGetCSSFontColor","",headerColTextFocus);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerColTextPropFocus, "pzGetCSSFontWeight","",headerColTextFocus);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerColTextPropFocus, "pzGetCSSTextDecoration","",headerColTextFocus);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerColTextPropFocus, "pzGetCSSTextTransform","",headerColTextFocus);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,headerColTextPropFocus, "pzGetCSSCustomAttributes","",headerColTextFocus);
    cssDoc.append("\n}");

    // Repeats the :focus-within declarations for plain :focus under ancestors with class ie or
    // edge, including the same four-line or whole-border choice.
    cssDoc.append("\n.ie div.gridDefault").append(divClass).append(" th.cellCont:focus,")
    .append(" .ie div.gridDefault").append(divClass).append(" div.scrollHead:focus,")
    .append(" .ie div.gridDefault").append(divClass).append(" li.headerCell:focus,")
    .append(" .ie div.gridDefault").append(divClass).append(" ul.headerRowContent:focus,")
	.append(" .edge div.gridDefault").append(divClass).append(" th.cellCont:focus,")
	.append(" .edge div.gridDefault").append(divClass).append(" div.scrollHead:focus,")
	.append(" .edge div.gridDefault").append(divClass).append(" li.headerCell:focus,")
    .append(" .edge div.gridDefault").append(divClass).append(" ul.headerRowContent:focus {")
    .append("\n\t");
    cssDoc.append("outline: none;");
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, colHeadBgPropFocus, "pzGetCSSBackground","",colHeadBgFocus);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, colHeadBgPropFocus, "pzGetCSSCustomAttributes","",colHeadBgFocus);
    if ("true".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, colBordHeaderFocus, ".pySame")))
    {
    	CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, colBordHeaderPropFocus, "pzGetCSSBorder", "RightLine", colBordHeaderFocus);
    	CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, colBordHeaderPropFocus, "pzGetCSSBorder", "BottomLine", colBordHeaderFocus);
    	CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, colBordHeaderPropFocus, "pzGetCSSBorder", "LeftLine", colBordHeaderFocus);
    	CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, colBordHeaderPropFocus, "pzGetCSSBorder", "TopLine", colBordHeaderFocus);
    }
    else
    {
    	CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, colBordHeaderPropFocus, "pzGetCSSBorder", "", colBordHeaderFocus);
    }
    cssDoc.append("\n}");
    
    //accesibility cssDoc
    cssDoc.append("\ndiv.gridDefault ").append(divClass).append(" div#gridHeaderDiv {");
    // border-right is built from the raw column-header width. For example, width "1" gives
    // "border-right: 1px solid transparent;". If that border fell back, this is the default
    // border's width.
    cssDoc.append("border-right: " + colBordHeader.getString(".pyWidth") + "px solid transparent;");
    cssDoc.append("}");
    

    // A gradient top background also gets a transparent background colour under an ancestor with
    // class ie.
    if("gradient".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, actLayBgTop, ".pyOption")))
    {
      cssDoc.append("\n.ie div.gridDefault").append(divClass).append(" div.gridActionTop TABLE {");
      cssDoc.append("\n\tbackground-color: transparent;");
      cssDoc.append("\n}");
    }
    // The padding page's output goes after "margin:" with the "inline" qualifier, so the top
    // action layout's padding settings drive its outer margin.
    cssDoc.append("\ndiv.gridDefault").append(divClass).append(" .gridActionTop {")
    .append("\n\tmargin:");
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, actLayPadTopProp, "pzGetCSSPadding", "inline", actLayPadTop);
    cssDoc.append("\n}");

    // Tables nested in an action layout have their padding and border reset, so that only the
    // outer table carries the layout's styling.
    cssDoc.append("\ndiv.gridDefault").append(divClass).append(" .gridActionTop TABLE TABLE {")
    .append("\n\tpadding: 0px;")
    .append("\n\tborder: 0px;");
    cssDoc.append("\n}");

    // The bottom action layout mirrors the top one. When ActionLayouts .pySame is true it receives
    // the top's pages and paths.
    cssDoc.append("\ndiv.gridDefault").append(divClass).append(" .gridActionBottom TABLE {");
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, actLayBgBotProp, "pzGetCSSBackground", "", actLayBgBot);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,actLayBgBotProp, "pzGetCSSCustomAttributes","",actLayBgBot);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, actLayBordBotProp, "pzGetCSSBorder", "", actLayBordBot);

    cssDoc.append("\n}");

    // Same gradient handling as for the top layout, based on the bottom background, which may be
    // the top page.
    if("gradient".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, actLayBgBot, ".pyOption")))
    {
      cssDoc.append("\n.ie div.gridDefault").append(divClass).append(" div.gridActionBottom TABLE {");
      cssDoc.append("\n\tbackground-color: transparent;");
      cssDoc.append("\n}");
    }

    // Bottom margin value, from the bottom padding page with the "inline" qualifier.
    cssDoc.append("\ndiv.gridDefault").append(divClass).append(" .gridActionBottom {")
    .append("\n\tmargin:");
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, actLayPadBotProp, "pzGetCSSPadding", "inline", actLayPadBot);
    cssDoc.append("\n}");

    cssDoc.append("\ndiv.gridDefault").append(divClass).append(" .gridActionBottom TABLE TABLE {")
    .append("\n\tpadding: 0px;")
    .append("\n\tborder: 0px;");
    cssDoc.append("\n}");

    // Drag Drop - Before - replacing borders
    cssDoc.append("\ndiv.gridDefault").append(divClass).append(" tr.insertBefore th.cellCont,")
    .append(" div.gridDefault").append(divClass).append(" tr.insertBefore tr.cellCont td.gridCell,")
    .append(" div.gridDefault").append(divClass).append(" tr.insertBefore td.gridCell,")
    .append(" div.gridDefault").append(divClass).append(" tr.insertBefore td.rowHandle,")
    .append(" div.gridDefault").append(divClass).append(" tr.insertBefore th.rowHandle,")
    .append(" div.gridDefault").append(divClass).append(" tr.insertBefore td.rowHandleHead,")
    .append(" div.gridDefault").append(divClass).append(" tr.insertBefore th.rowHandleHead,")
    .append(" div.gridDefault").append(divClass).append(" tr.insertBefore th.colHandle,")
    .append(" div.gridDefault").append(divClass).append(" tr.insertBefore td.colHandle,")    	
    .append(" div.gridDefault").append(divClass).append(" tr.insertBefore th.colHandleHead,")
    .append(" div.gridDefault").append(divClass).append(" tr.insertBefore td.colHandleHead,")
    .append(" div.gridDefault").append(divClass).append(" ul.insertBefore li.gridColumn,")
    .append(" div.gridDefault").append(divClass).append(" ul.insertBefore li.rowHandle,")    	
    .append(" div.gridDefault").append(divClass).append(" ul.insertBefore li.rowHandleHead,")
    .append(" div.gridDefault").append(divClass).append(" ul.insertBefore li.colHandle,")
    .append(" div.gridDefault").append(divClass).append(" ul.insertBefore li.colHandleHead,")
    .append(" div.TreeGrid").append(divClass).append(" ul.insertBefore,")
    .append(" div.Tree").append(divClass).append(" ul.insertBefore {");
    // In the drag-drop rules, insertBefore rows show the drag-drop border as a top line and
    // insertAfter rows as a bottom line. insertChild rows take the drag-drop background instead.
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, dragDropBordProp, "pzGetCSSBorder", "TopLine", dragDropBord);

    // Drag Drop - After - replacing borders
    cssDoc.append("\n}\ndiv.gridDefault").append(divClass).append(" tr.insertAfter th.cellCont,")
    .append(" div.gridDefault").append(divClass).append(" tr.insertAfter tr.cellCont td.gridCell,")
    .append(" div.gridDefault").append(divClass).append(" tr.insertAfter td.gridCell,")
    .append(" div.gridDefault").append(divClass).append(" tr.insertAfter td.rowHandle,")
    .append(" div.gridDefault").append(divClass).append(" tr.insertAfter th.rowHandle,")
    .append(" div.gridDefault").append(divClass).append(" tr.insertAfter td.rowHandleHead,")
    .append(" div.gridDefault").append(divClass).append(" tr.insertAfter th.rowHandleHead,")
    .append(" div.gridDefault").append(divClass).append(" tr.insertAfter th.colHandle,")
    .append(" div.gridDefault").append(divClass).append(" tr.insertAfter td.colHandle,")    	
    .append(" div.gridDefault").append(divClass).append(" tr.insertAfter th.colHandleHead,")
    .append(" div.gridDefault").append(divClass).append(" tr.insertAfter td.colHandleHead,")
    .append(" div.gridDefault").append(divClass).append(" ul.insertAfter li.gridColumn,")
    .append(" div.gridDefault").append(divClass).append(" ul.insertAfter li.rowHandle,")    	
    .append(" div.gridDefault").append(divClass).append(" ul.insertAfter li.rowHandleHead,")
    .append(" div.gridDefault").append(divClass).append(" ul.insertAfter li.colHandle,")
    .append(" div.gridDefault").append(divClass).append(" ul.insertAfter li.colHandleHead,")
    .append(" div.TreeGrid").append(divClass).append(" ul.insertAfter,")
    .append(" div.Tree").append(divClass).append(" ul.insertAfter {");
    // Bottom-line version for insertAfter. The block stays open until the insertChild section
    // starts.
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, dragDropBordProp, "pzGetCSSBorder", "BottomLine", dragDropBord);

    // Drag Drop - Child - replacing borders
    cssDoc.append("\n}\ndiv.gridDefault").append(divClass).append(" tr.insertChild th.cellCont,")
    .append(" div.gridDefault").append(divClass).append(" tr.insertChild tr.cellCont td.gridCell,")
    .append(" div.gridDefault").append(divClass).append(" tr.insertChild td.gridCell,")
    .append(" div.gridDefault").append(divClass).append(" tr.insertChild td.rowHandle,")
    .append(" div.gridDefault").append(divClass).append(" tr.insertChild th.rowHandle,")
    .append(" div.gridDefault").append(divClass).append(" tr.insertChild td.rowHandleHead,")
    .append(" div.gridDefault").append(divClass).append(" tr.insertChild th.rowHandleHead,")
    .append(" div.gridDefault").append(divClass).append(" tr.insertChild th.colHandle,")
    .append(" div.gridDefault").append(divClass).append(" tr.insertChild td.colHandle,")    	
    .append(" div.gridDefault").append(divClass).append(" tr.insertChild th.colHandleHead,")
    .append(" div.gridDefault").append(divClass).append(" tr.insertChild td.colHandleHead,")
    .append(" div.gridDefault").append(divClass).append(" ul.insertChild li.gridColumn,")
    .append(" div.gridDefault").append(divClass).append(" ul.insertChild li.rowHandle,")    	
    .append(" div.gridDefault").append(divClass).append(" ul.insertChild li.rowHandleHead,")
    .append(" div.gridDefault").append(divClass).append(" ul.insertChild li.colHandle,")
    .append(" div.gridDefault").append(divClass).append(" ul.insertChild li.colHandleHead,")
    .append(" div.TreeGrid").append(divClass).append(" ul.insertChild,")
    .append(" div.Tree").append(divClass).append(" ul.insertChild {");
    // insertChild uses the drag-drop background and custom attributes, with no border.
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, dragDropBgProp, "pzGetCSSBackground", "", dragDropBg);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,dragDropBgProp, "pzGetCSSCustomAttributes","",dragDropBg);

    // The drag proxy images are written only when styleName is exactly "default". Their selectors
    // are not scoped by divClass.
    if ("default".equals(styleName))
    {
      cssDoc.append("\n}\ndiv.dragProxy {");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, dragDropImgNoProp, "pzGetCSSImage", "BackgroundImage", dragDropImgNo);

      cssDoc.append("\n}\ndiv.dragChild_Add {");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, dragDropImgChildProp, "pzGetCSSImage", "BackgroundImage", dragDropImgChild);

      cssDoc.append("\n}\ndiv.dragChild_Sibling {");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, dragDropImgSibProp, "pzGetCSSImage", "BackgroundImage", dragDropImgSib);
    }

  	// These .dv rules use styleName without divClass. For example, "My_Grid" gives ".dvMy_Grid
  	// .repeatgrid ..." for read-write header cells in repeat grids, tree grids and trees.
  	cssDoc.append("\n}\n.dv").append(styleName).append(" .repeatgrid TABLE#GRIDTABLE TR#GRIDROWCELLS TH.DVrepeatReadWriteHeaderStyle,")
    .append(".dv").append(styleName).append(" .treegrid TABLE#GRIDTABLE TR#GRIDROWCELLS TH.DVrepeatReadWriteHeaderStyle, .dv").append(styleName).append(" .tree TABLE#GRIDTABLE TR#GRIDROWCELLS TH.DVrepeatReadWriteHeaderStyle {\n\tfilter:none;");
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, colHeadBgProp, "pzGetCSSBackground","",colHeadBg);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,colHeadBgProp, "pzGetCSSCustomAttributes","",colHeadBg);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerColTextProp, "pzGetCSSFontFamily","",headerColText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerColTextProp, "pzGetCSSFontSize","",headerColText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerColTextProp, "pzGetCSSFontColor","",headerColText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerColTextProp, "pzGetCSSFontWeight","",headerColText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerColTextProp, "pzGetCSSTextDecoration","",headerColText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,headerColTextProp , "pzGetCSSTextTransform","",headerColText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerColTextProp, "pzGetCSSCustomAttributes", "",headerColText);
    // The .dv header cells end with the column-header border, after the background and the full
    // text set.
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, colBordHeaderProp, "pzGetCSSBorder", "", colBordHeader);


  	// Top action-layout cells take the top padding, background and border. The selectors written
  	// next reset border and padding on cells nested inside them.
  	cssDoc.append("\n}\n.dv").append(styleName).append(" .actiontop TABLE#GRIDTABLE TR#GRIDROWCELLS TD.dataLabelWrite, .dv").append(styleName).append(" .actiontop TABLE#GRIDTABLE TR#GRIDROWCELLS TD.dataValueWrite {");
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, actLayPadTopProp, "pzGetCSSPadding", "", actLayPadTop);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, actLayBgTopProp, "pzGetCSSBackground", "", actLayBgTop);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,actLayBgTopProp , "pzGetCSSCustomAttributes", "",actLayBgTop);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, actLayBordTopProp, "pzGetCSSBorder", "", actLayBordTop);
  	cssDoc.append("\n}\n.dv").append(styleName).append(" .actiontop TABLE#GRIDTABLE TR#GRIDROWCELLS TD.dataLabelWrite TD.dataLabelWrite, .dv").append(styleName).append(" .actiontop TABLE#GRIDTABLE TR#GRIDROWCELLS TD.dataValueWrite TD.dataValueWrite, .dv").append(styleName).append(" .actiontop TABLE#GRIDTABLE TR#GRIDROWCELLS TD.dataLabelWrite TD.dataValueWrite");
    cssDoc.append(" {\n\tborder:none;\n\tpadding:0px;");

    // The bottom action-layout cells mirror the top ones, using the bottom pages and paths.
    cssDoc.append("\n}\n.dv").append(styleName).append(" .actionbottom TABLE#GRIDTABLE TR#GRIDROWCELLS TD.dataLabelWrite, .dv").append(styleName).append(" .actionbottom TABLE#GRIDTABLE TR#GRIDROWCELLS TD.dataValueWrite {");
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, actLayPadBotProp, "pzGetCSSPadding", "", actLayPadBot);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, actLayBgBotProp, "pzGetCSSBackground", "", actLayBgBot);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,actLayBgBotProp , "pzGetCSSCustomAttributes", "",actLayBgBot);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, actLayBordBotProp, "pzGetCSSBorder", "", actLayBordBot);
  	cssDoc.append("\n}\n.dv").append(styleName).append(" .actionbottom TABLE#GRIDTABLE TR#GRIDROWCELLS TD.dataLabelWrite TD.dataLabelWrite, .dv").append(styleName).append(" .actionbottom TABLE#GRIDTABLE TR#GRIDROWCELLS TD.dataValueWrite TD.dataValueWrite, .dv").append(styleName).append(" .actionbottom TABLE#GRIDTABLE TR#GRIDROWCELLS TD.dataLabelWrite TD.dataValueWrite");
    cssDoc.append(" {\n\tborder:none;\n\tpadding:0px;");


    // Repeat, tree-grid and tree data cells clear any background image first, then take the
    // odd-row background colour.
    cssDoc.append("\n}\n.dv").append(styleName).append(" .repeatgrid TABLE#GRIDTABLE TR#GRIDROWCELLS TD.DVrepeatReadWriteTD, .dv").append(styleName).append(" .repeatgrid TABLE#GRIDTABLE TR#GRIDROWCELLS TD.DVrepeatReadOnlyTD,")
    .append(" .dv").append(styleName).append(" .treegrid TABLE#GRIDTABLE TR#GRIDROWCELLS TD.DVrepeatReadWriteTD, .dv").append(styleName).append(" .treegrid TABLE#GRIDTABLE TR#GRIDROWCELLS TD.DVrepeatReadOnlyTD,")
		.append(" .dv").append(styleName).append(" .tree TABLE#GRIDTABLE TR#GRIDROWCELLS TD.DVrepeatReadWriteTD, .dv").append(styleName).append(" .tree TABLE#GRIDTABLE TR#GRIDROWCELLS TD.DVrepeatReadOnlyTD {");
    cssDoc.append("\n\tbackground-image: none;");
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBgOddProp, "pzGetCSSBackground","BackgroundColor",rowBgOdd);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,rowBgOddProp, "pzGetCSSCustomAttributes","BackgroundColor",rowBgOdd);

    // The unfiltered and filtered panel icons come from their image slots through the image
    // handler with the BackgroundImage qualifier.
    cssDoc.append("\n}\ndiv.gridDefault").append(divClass).append(" .filter {");
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, colHeadImgPanelUnFiltProp, "pzGetCSSImage", "BackgroundImage", colHeadImgPanelUnFilt);
    cssDoc.append("\n}\ndiv.gridDefault").append(divClass).append(" .filtered {");
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, colHeadImgPanelFiltProp, "pzGetCSSImage", "BackgroundImage", colHeadImgPanelFilt);
    cssDoc.append("\n}\ndiv.gridDefault").append(divClass).append(" .filter,")
    .append(" div.gridDefault").append(divClass).append(" .filtered {");
    // Both filter icons share the panel's left border line.
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, colHeadBordPanelLeftProp, "pzGetCSSBorder", "LeftLine", colHeadBordPanelLeft);


    // When the border was split, the scroll head also has its top and left borders zeroed.
    // Otherwise the next "\n}" closes the filter block.
    if (cellBordSame)
    {
      cssDoc.append("\n}\n  div.gridDefault").append(divClass).append(" div.scrollHead {")
      .append("\n\tborder-top: 0px none #ffffff;")
      .append("\n\tborder-left: 0px none #ffffff;");
    }

    // Firefox header alignment
    cssDoc.append("\n}\n .ff div.gridDefault").append(divClass).append(" UL.headerRowContent LI.headerCell,")
    .append(".ff div.gridDefault").append(divClass).append(" TABLE TR TH.cellCont {\n\t")
    .append(" text-align: ").append(headerColText.getString(".pyJustify")).append(";");

    // The header inner oflowDiv takes the column-header alignment through the alignment handler.
    // The ff rule above inserts .pyJustify directly instead.
    cssDoc.append("\n}\ndiv.gridDefault").append(divClass).append(" TABLE TR TH.cellCont div.oflowDiv {");
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerColTextProp, "pzGetCSSFontAlign", "", headerColText);

    // WebKit header alignment
    cssDoc.append("\n}\n@media screen and (-webkit-min-device-pixel-ratio:0) {" )
    .append("\ndiv.gridDefault UL.headerRowContent LI.headerCell,")
    .append(" div.gridDefault TABLE TR TH.cellCont {");
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerColTextProp, "pzGetCSSFontAlign", "", headerColText);
    cssDoc.append("\n}");

    // When row headers are separate, this append's "\n}" closes the @media block and opens a rule
    // clearing background images on row handles. The next append's "\n}" closes that rule. When
    // they are shared, the next append closes the @media block directly.
    if(!useSameAsColumnHeaders) {
    	cssDoc.append("\n}\ndiv.gridDefault").append(divClass).append(" div#gridBody_right table.gridTable tr.oddRow td.rowHandle,")
    	.append(" div.gridDefault").append(divClass).append(" div#gridBody_right table.gridTable tr.evenRow td.rowHandle,")
    	.append(" div.gridDefault").append(divClass).append(" div#gridBody_right table.gridTable tr td.rowHandleHead {\n\t")
    	.append("background-image: none;");
    }
    // Row handles, row-handle heads, expand-pane headers and th row handles form one block. Its
    // contents depend on the style name, the row-header background option and its border.
    cssDoc.append("\n}\ndiv.gridDefault").append(divClass).append(" div#gridBody_right table.gridTable tr.oddRow td.rowHandle,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_right table.gridTable tr.evenRow td.rowHandle,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_right table.gridTable tr td.rowHandleHead,")
    .append(" div.gridDefault").append(divClass).append(" div#gridHead_right table.gridTable tr td.rowHandleHead,")
   	.append(" div.gridDefault").append(divClass).append(" div#gridBody_right table.gridTable tr th.expandPaneHeader,")
    .append(" div.gridDefault").append(divClass).append(" div#gridHead_right table.gridTable tr th.expandPaneHeader,")
   	.append(" div.gridDefault").append(divClass).append(" tr th.rowHandle {");

    // Only the transparent style sets a transparent colour here, before the row-header text and
    // background output that follows.
    if("transparent".equals(styleName)) {
      cssDoc.append("\n\tbackground-color: transparent;");
    }

    // Row-header text contributes weight, decoration, transform and colour only. The font family
    // and size come later, in the divCont rule.
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowTextHeaderProp, "pzGetCSSFontWeight", "", rowTextHeader);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,rowTextHeaderProp , "pzGetCSSTextDecoration","",rowTextHeader);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowTextHeaderProp, "pzGetCSSTextTransform","",rowTextHeader);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowTextHeaderProp, "pzGetCSSFontColor","",rowTextHeader);

    // A gradient row-header background is written in full, plus position: relative. Other options
    // get only the BackgroundColor part, plus filter:none.
    if("gradient".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, rowBgHeader, ".pyOption")))
    {
    	CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBgHeaderProp, "pzGetCSSBackground", "", rowBgHeader);
    	CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,rowBgHeaderProp , "pzGetCSSCustomAttributes","",rowBgHeader);
    	cssDoc.append("\n\tposition: relative;");
    }
    else
    {
    	CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBgHeaderProp, "pzGetCSSBackground","BackgroundColor",rowBgHeader);
    	CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,rowBgHeaderProp, "pzGetCSSCustomAttributes","BackgroundColor",rowBgHeader);
    	cssDoc.append("\n\tfilter:none;");
    }

    // Same border rule as for the other headers: with .pySame "true", right and bottom lines only,
    // with left and top zeroed. Otherwise the whole border.
    if ("true".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, rowBordHeader, ".pySame")))
    {
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBordHeaderProp, "pzGetCSSBorder", "RightLine", rowBordHeader);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBordHeaderProp, "pzGetCSSBorder", "BottomLine", rowBordHeader);
    	cssDoc.append("\n\tborder-left: 0px solid transparent;");
    	cssDoc.append("\n\tborder-top: 0px solid transparent;");
    }
    else
    {
    	CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBordHeaderProp, "pzGetCSSBorder", "", rowBordHeader);
    }

    // Expand-pane headers stay an open, empty block when row headers reuse the column headers.
    cssDoc.append("\n}\ndiv.gridDefault").append(divClass).append(" div#gridBody_right table.gridTable tr th.expandPaneHeader,")
   	.append(" div.gridDefault").append(divClass).append(" div#gridHead_right table.gridTable tr th.expandPaneHeader{");
   	// With separate row headers: a solid row-header background gives its colour, else a solid
   	// column-header background gives that colour, else the background is transparent.
   	if(!useSameAsColumnHeaders) {
     if("solid".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, rowBgHeader, ".pyOption"))) {
       CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,rowBgHeaderProp, "pzGetCSSBackground","BackgroundColor",rowBgHeader);
       CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,rowBgHeaderProp, "pzGetCSSCustomAttributes","BackgroundColor",rowBgHeader);
     }else if("solid".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, colHeadBg, ".pyOption"))) {
       CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,colHeadBgProp, "pzGetCSSBackground","BackgroundColor",colHeadBg);
       CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,colHeadBgProp, "pzGetCSSCustomAttributes","BackgroundColor",colHeadBg);
     }else {
       cssDoc.append("\n\tbackground-color:transparent;");
     }
   	}

   	// This reads .pyOption directly with getString, not through pzGetCSSPropertyValue. When
   	// headers are shared and use an image, row-handle heads get the full column-header background.
   	if(useSameAsColumnHeaders && "image".equals(colHeadBg.getString(".pyOption"))) {
     cssDoc.append("\n}\ndiv.gridDefault").append(divClass).append(" div#gridBody_right table.gridTable tr td.rowHandleHead,")
     .append(" div.gridDefault").append(divClass).append(" div#gridHead_right table.gridTable tr td.rowHandleHead {");
     CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,colHeadBgProp, "pzGetCSSBackground","",colHeadBg);
     CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,colHeadBgProp, "pzGetCSSCustomAttributes","",colHeadBg);
    }

    // Hovered cells in trees, tree grids and table grids share one block that starts with
    // filter:none.
    cssDoc.append("\n}\ndiv.TreeGrid").append(divClass).append(" div#gridBody_right table.gridTable tr.cellCont td.cellHover,")
    .append(" div.TreeGrid").append(divClass).append(" div#gridBody_right table.gridTable tr.cellCont td.cellHover div.divCont,")
    .append(" div.TreeGrid").append(divClass).append(" div#gridBody_left UL.gridNode LI.gridRow UL.rowContent.cellHover,")
    .append(" div.TreeGrid").append(divClass).append(" div#gridBody_left UL.gridNode LI.gridRow UL.rowContent.cellHover LI div.cellIn,")
    .append(" div.TreeGrid").append(divClass).append(" div#gridBody_left UL.gridNode LI.gridRow UL.rowContent.cellHover,")
    .append(" div.Tree").append(divClass).append(" div#gridBody_left UL.gridNode LI.gridRow UL.rowContent.cellHover LI,")
    .append(" div.Tree").append(divClass).append(" div#gridBody_left UL.gridNode LI.gridRow UL.rowContent.cellHover LI div.cellIn,")
    .append(" div.Tree").append(divClass).append(" div#gridBody_left UL.gridNode LI.gridRow UL.rowContent.cellHover LI div.oflowDiv,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_right table.gridTable tr.oddRow td.cellHover,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_right table.gridTable tr.evenRow td.cellHover,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_left UL.gridNode LI.gridRow UL.rowContent.cellHover")
    .append(" LI.cellHover notRequired{");
    cssDoc.append("\n\tfilter:none;");
    // In the transparent style, a hover background colour of "transparent" is replaced by white,
    // and no hover text colour is written. Other styles get the hover background and the hover
    // text colour.
    if("transparent".equals(styleName)) {
      if("transparent".equals(rowBgHover.getString(".pyColor"))) {
        cssDoc.append("\n\tbackground-color:white;");
      }else {
    	CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBgHoverProp, "pzGetCSSBackground","BackgroundColor",rowBgHover);
    	CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,rowBgHoverProp, "pzGetCSSCustomAttributes","BackgroundColor",rowBgHover);
      }
    }else {
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBgHoverProp, "pzGetCSSBackground","BackgroundColor",rowBgHover);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,rowBgHoverProp, "pzGetCSSCustomAttributes","BackgroundColor",rowBgHover);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowTextHoverProp, "pzGetCSSFontColor","",rowTextHover);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,rowTextHoverProp, "pzGetCSSCustomAttributes","",rowTextHover);
    }
    cssDoc.append("\n}");

    // Styled Rows - Hover Border Set
    boolean useDefaultHover = behaviors.getPage("pyBorder(Hover)").getBoolean("pyUseDefault");
    // Hover borders follow the same pattern as focus borders. Every hovered cell gets top and
    // bottom lines, the second child in numbered grids the left line, and the last child the right
    // line. useDefaultHover picks the default or the Hover border page.
    cssDoc.append("\ndiv.gridDefault").append(divClass).append(" div#gridBody_right table.gridTable tr.cellCont td.cellHover{");
    if(useDefaultHover)	{
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, defaultBorderProp, "pzGetCSSBorder", "TopLine", defaultBorder);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, defaultBorderProp, "pzGetCSSBorder", "BottomLine", defaultBorder);
    }else {
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBorderHoverProp, "pzGetCSSBorder", "TopLine", rowBorderHover);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBorderHoverProp, "pzGetCSSBorder", "BottomLine", rowBorderHover);
    }
    cssDoc.append("\n}");
    // The numbered-grid left line applies only to the second child, so it sits on one cell per
    // row.
    cssDoc.append("\ndiv.numberedgrid ").append(divClass).append(" div#gridBody_right table.gridTable tr.cellCont td.cellHover")
		.append(":nth-child(2){");
	if(useDefaultHover)	{
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, defaultBorderProp, "pzGetCSSBorder", "LeftLine", defaultBorder);
    }else	{
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBorderHoverProp, "pzGetCSSBorder", "LeftLine", rowBorderHover);
    }
    cssDoc.append("\n}");
     cssDoc.append("\ndiv.gridDefault").append(divClass).append(" div#gridBody_right table.gridTable tr.cellCont td.cellHover:last-child{");
     if(useDefaultHover)	{
       CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, defaultBorderProp, "pzGetCSSBorder", "RightLine", defaultBorder);
     }else{
       CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBorderHoverProp, "pzGetCSSBorder", "RightLine", rowBorderHover);
     }
     cssDoc.append("\n}");

     // As with focus, two TreeGrid blocks share one selector: the first holds the top and bottom
     // lines, the second the left line.
     cssDoc.append("\ndiv.TreeGrid ").append(divClass).append(" div#gridBody_left UL.gridNode LI.gridRow UL.rowContent.cellHover{");
	if(useDefaultHover)	{
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, defaultBorderProp, "pzGetCSSBorder", "TopLine", defaultBorder);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, defaultBorderProp, "pzGetCSSBorder", "BottomLine", defaultBorder);
       }else{
         CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBorderHoverProp, "pzGetCSSBorder", "TopLine", rowBorderHover);
         CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBorderHoverProp, "pzGetCSSBorder", "BottomLine", rowBorderHover);
       }
       cssDoc.append("\n}");

     cssDoc.append("\ndiv.TreeGrid ").append(divClass).append(" div#gridBody_left UL.gridNode LI.gridRow UL.rowContent.cellHover{");
	if(useDefaultHover)	{
       CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, defaultBorderProp, "pzGetCSSBorder", "LeftLine", defaultBorder);
     }else{
       CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBorderHoverProp, "pzGetCSSBorder", "LeftLine", rowBorderHover);
     }
     cssDoc.append("\n}");

    // Row-handle inner divs in the right body take the full row-header text, including alignment.
    cssDoc.append("\ndiv.gridDefault").append(divClass).append(" div#gridBody_right table.gridTable tr.oddRow td.rowHandle div.divCont,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_right table.gridTable tr.evenRow td.rowHandle div.divCont {");
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowTextHeaderProp, "pzGetCSSFontFamily","",rowTextHeader);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowTextHeaderProp, "pzGetCSSFontSize","",rowTextHeader);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowTextHeaderProp, "pzGetCSSFontColor","",rowTextHeader);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowTextHeaderProp, "pzGetCSSFontWeight","",rowTextHeader);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowTextHeaderProp, "pzGetCSSTextDecoration","",rowTextHeader);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowTextHeaderProp, "pzGetCSSTextTransform","",rowTextHeader);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,rowTextHeaderProp, "pzGetCSSFontAlign", "", rowTextHeader);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,rowTextHeaderProp, "pzGetCSSCustomAttributes","",rowTextHeader);
    // An image option gives only a transparent colour. A gradient gives the full background and
    // then a transparent colour, which comes later and wins. Other options use the BackgroundColor
    // qualifier.
    if("image".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, rowBgHeader, ".pyOption")))	{
    	cssDoc.append("\n\tbackground-color:transparent;");
    }else if("gradient".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, rowBgHeader, ".pyOption")))	{
    	CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,rowBgHeaderProp, "pzGetCSSBackground","",rowBgHeader);
    	CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,rowBgHeaderProp, "pzGetCSSCustomAttributes","",rowBgHeader);
    	cssDoc.append("\n\tbackground-color:transparent;");
    }else {
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBgHeaderProp, "pzGetCSSBackground","BackgroundColor",rowBgHeader);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,rowBgHeaderProp, "pzGetCSSCustomAttributes","BackgroundColor",rowBgHeader);
    }

    // Row and column handle inner divs get the row-handle image path directly, with no emptiness
    // check here.
    cssDoc.append("\n}\ndiv.gridDefault").append(divClass).append(" tr th.rowHandle div.divCont,")
    .append(" div.gridDefault").append(divClass).append(" tr th.colHandle div.divCont,")
    .append(" div.gridDefault").append(divClass).append(" tr td.rowHandle div.divCont,")
    .append(" div.gridDefault").append(divClass).append(" tr td.colHandle div.divCont,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_left ul.rowContent li#dragHandle div.cellIn,")
    .append(" div.gridDefault").append(divClass).append(" li.colHandle div.divCont,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_right table.gridTable tr.oddRow td.rowHandle div.divCont,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_right table.gridTable tr.evenRow td.rowHandle div.divCont {")
    .append("\n\tbackground-image: url('").append(rowImgRowHandle.getString(".pyPath")).append("');");
    // In numbered grids the handle image is removed again, because these selectors are written
    // after the gridDefault ones.
    cssDoc.append("\n}\ndiv.numberedgrid").append(divClass).append(" tr th.rowHandle div.divCont,")
    .append(" div.numberedgrid").append(divClass).append(" tr th.colHandle div.divCont,")
    .append(" div.numberedgrid").append(divClass).append(" tr td.rowHandle div.divCont,")
    .append(" div.numberedgrid").append(divClass).append(" tr td.colHandle div.divCont,")
    .append(" div.numberedgrid").append(divClass).append(" div#gridBody_left ul.rowContent li#dragHandle div.cellIn,")
    .append(" div.numberedgrid").append(divClass).append(" li.colHandle div.divCont,")
    .append(" div.numberedgrid").append(divClass).append(" div#gridBody_right table.gridTable tr.oddRow td.rowHandle div.divCont,")
    .append(" div.numberedgrid").append(divClass).append(" div#gridBody_right table.gridTable tr.evenRow td.rowHandle div.divCont ")
		.append("{\n\tbackground-image: none;");
    // Draggable cells in a numbered container whose own div lacks the numberedgrid class get the
    // handle image back with !important.
    cssDoc.append("\n}\ndiv.numberedgrid div.draggablegrid:not([class~=numberedgrid]) td.draggableCell div.divCont {\n\tbackground-image: url('")
		.append(rowImgRowHandle.getString(".pyPath")).append("') !important;");
    // Tree and TreeGrid handle divs drop the handle image, except for li#dragHandle in TreeGrid,
    // which is listed.
    cssDoc.append("\n}\ndiv.TreeGrid").append(divClass).append(" tr th.rowHandle div.divCont,")
    .append(" div.TreeGrid").append(divClass).append(" tr th.colHandle div.divCont,")
    .append(" div.TreeGrid").append(divClass).append(" tr td.rowHandle div.divCont,")
    .append(" div.TreeGrid").append(divClass).append(" tr td.colHandle div.divCont,")
    .append(" div.TreeGrid").append(divClass).append(" div#gridBody_left ul.rowContent li#dragHandle div.cellIn,")
    .append(" div.TreeGrid").append(divClass).append(" li.colHandle div.divCont,")
    .append(" div.Tree").append(divClass).append(" tr th.rowHandle div.divCont,")
    .append(" div.Tree").append(divClass).append(" tr th.colHandle div.divCont,")
    .append(" div.Tree").append(divClass).append(" tr td.rowHandle div.divCont,")
    .append(" div.Tree").append(divClass).append(" tr td.colHandle div.divCont,")
    .append(" div.Tree").append(divClass).append(" li.colHandle div.divCont {\n\tbackground-image: none;");

    // Expand panes first take the column-header background and the cell border. With separate row
    // headers, the block below then repeats the selector with row-header values.
    cssDoc.append("\n}\ndiv.gridDefault").append(divClass).append(" div#gridBody_right table.gridTable tr.oddRow td.expandPane,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_right table.gridTable tr.evenRow td.expandPane{");
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, colHeadBgProp,"pzGetCSSBackground","",colHeadBg);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,colHeadBgProp, "pzGetCSSCustomAttributes","",colHeadBg);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, generalBordCellProp, "pzGetCSSBorder", "", generalBordCell);

    // The following else-if and else belong to this condition, not to the nested if. With shared
    // headers, the cell-border handling in those branches is appended to the block above.
    if(!useSameAsColumnHeaders)
    {
      cssDoc.append("\n}\ndiv.gridDefault").append(divClass).append(" div#gridBody_right table.gridTable tr.oddRow td.expandPane,")
      .append(" div.gridDefault").append(divClass).append(" div#gridBody_right table.gridTable tr.evenRow td.expandPane{");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,rowBgHeaderProp, "pzGetCSSBackground", "", rowBgHeader);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,rowBgHeaderProp, "pzGetCSSCustomAttributes", "", rowBgHeader);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, generalBordCellProp, "pzGetCSSBorder", "", generalBordCell);

 	  if("gradient".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, rowBgHeader, ".pyOption")))
 	  {
        cssDoc.append("\n\tfilter:none;");
 	  }

     // Both the split cell border and a row-header border whose .pyUseCustom resolves to "true"
     // zero the left and top borders after the full cell border.
     if (cellBordSame
         && "true".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, rowBordHeader, ".pyUseCustom")))
     {
       cssDoc.append("\n\tborder-left: 0px solid transparent;");
       cssDoc.append("\n\tborder-top: 0px solid transparent;");
    }
    }
 	 else if (cellBordSame
      && "true".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, rowBordHeader, ".pyUseCustom")))
     {
	    // With shared headers and the same two conditions, only the right and bottom cell lines
	    // are written and left and top are zeroed. Otherwise the whole cell border is written
	    // again.
	    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, generalBordCellProp, "pzGetCSSBorder", "RightLine", generalBordCell);
	    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, generalBordCellProp, "pzGetCSSBorder", "BottomLine", generalBordCell);
        cssDoc.append("\n\tborder-left: 0px solid transparent;");
        cssDoc.append("\n\tborder-top: 0px solid transparent;");
    }
 	 else {
 		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, generalBordCellProp, "pzGetCSSBorder", "", generalBordCell);
     }
    // These two expand-pane blocks contain no declarations. Each is closed by the next append's
    // leading "\n}".
    cssDoc.append("\n}\ndiv.gridDefault").append(divClass).append(" div#gridBody_right table.gridTable tr.oddRow td.expandPane {\n\t");
    cssDoc.append("\n}\ndiv.gridDefault").append(divClass).append(" div#gridBody_right table.gridTable tr.evenRow td.expandPane {\n\t");
    cssDoc.append("\n}\ndiv.gridDefault").append(divClass).append(" .filter,")
    .append(" div.gridDefault").append(divClass).append(" .filtered {");
    // Filter icons get filter:none when the column-header background option resolves to "solid".
    if("solid".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, colHeadBg, ".pyOption"))) {
    	cssDoc.append("\n\tfilter:none;");
    }

    // IE6: white border color for action layouts with a black border
    if("#000000".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, actLayBordTop, ".pyColor")))
    {
      // The "* html" prefix is the well-known selector matched only by Internet Explorer 6 and
      // earlier. There, action-layout tables with a border colour of exactly "#000000" get white
      // borders instead. Other spellings such as "#000" do not match.
      cssDoc.append("\n}\n* html div.gridDefault").append(divClass).append(" .gridActionTop TABLE {");
      cssDoc.append("\n\tborder-color: white;");
    }
    if("#000000".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, actLayBordBot, ".pyColor")))
    {
      cssDoc.append("\n}\n* html div.gridDefault").append(divClass).append(" .gridActionBottom TABLE {");
      cssDoc.append("\n\tborder-color: white;");
    }
    // The same black-to-white swap for the .dv action cells, checked separately for top and
    // bottom.
    if("#000000".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, actLayBordTop, ".pyColor")))
    {
      cssDoc.append("\n}\n* html .dv").append(styleName).append(" .actiontop TABLE#GRIDTABLE TR#GRIDROWCELLS TD.dataLabelWrite, * html .dv").append(styleName).append(" .actiontop TABLE#GRIDTABLE TR#GRIDROWCELLS TD.dataValueWrite,")
      .append("*html .dv").append(styleName).append(" .actiontop TABLE#GRIDTABLE TR#GRIDROWCELLS TD.dataLabelWrite TD.dataLabelWrite, * html .dv").append(styleName).append(" .actiontop TABLE#GRIDTABLE TR#GRIDROWCELLS TD.dataValueWrite TD.dataValueWrite,")
      .append("*html .dv").append(styleName).append(" .actiontop TABLE#GRIDTABLE TR#GRIDROWCELLS TD.dataLabelWrite TD.dataValueWrite {");
      cssDoc.append("\n\tborder-color: white;");
    }
    if("#000000".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, actLayBordBot, ".pyColor")))
    {
      cssDoc.append("\n}\n* html .dv").append(styleName).append(" .actionbottom TABLE#GRIDTABLE TR#GRIDROWCELLS TD.dataLabelWrite, * html .dv").append(styleName).append(" .actionbottom TABLE#GRIDTABLE TR#GRIDROWCELLS TD.dataValueWrite,")
      .append("*html .dv").append(styleName).append(" .actionbottom TABLE#GRIDTABLE TR#GRIDROWCELLS TD.dataLabelWrite TD.dataLabelWrite, * html .dv").append(styleName).append(" .actionbottom TABLE#GRIDTABLE TR#GRIDROWCELLS TD.dataValueWrite TD.dataValueWrite,")
      .append("*html .dv").append(styleName).append(" .actionbottom TABLE#GRIDTABLE TR#GRIDROWCELLS TD.dataLabelWrite TD.dataValueWrite {");
      cssDoc.append("\n\tborder-color: white;");
    }

    // Not Focused Selected Cell Style
    cssDoc.append("\n}\ndiv.gridDefault").append(divClass).append(" div#gridBody_right tr.notFocused th.gridCellSelected,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_right tr.notFocused td.gridCellSelected,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_right tr.notFocused td.gridCellSelected,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_right tr.notFocused li.gridCellSelected,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_left tr.notFocused th.gridCellSelected,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_left tr.notFocused td.gridCellSelected,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_left tr.notFocused td.gridCellSelected div,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_left li.notFocused ul.gridCellSelected,")
    .append(" div.gridDefault").append(divClass).append(divClass).append(" div#gridBody_right tr.notFocused th.gridCellSelected")
    .append(" div.divCont,")
    .append(" div.gridDefault").append(divClass).append(divClass).append(" div#gridBody_right li.notFocused li.gridCellSelected")
    .append(" div.divCont,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_left tr.notFocused th.gridCellSelected")
    .append(" div.divCont,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_left tr.notFocused td.gridCellSelected")
    .append(" div.divCont,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_left li.notFocused li.gridCellSelected")
    .append(" div.divCont,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_left li.notFocused ul.gridCellSelected")
    .append(" div.divCont,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_left li.notFocused ul.gridCellSelected li.rowHandle")
    .append(" div.divCont,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_right tr.notFocused th.gridCellSelected")
    .append(" div.oflowDiv,")
    .append(" div.gridDefault").append(divClass).append(divClass).append(" div#gridBody_right li.notFocused li.gridCellSelected")
    .append(" div.oflowDiv,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_left tr.notFocused th.gridCellSelected")
    .append(" div.oflowDiv,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_left tr.notFocused td.gridCellSelected")
    .append(" div.oflowDiv,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_left li.notFocused ul.gridCellSelected li.rowHandle")
    .append(" div.oflowDiv notrequired {");
    // Not-focused selected cells in both panes and their wrappers get filter:none, then the
    // RowSelection background colour and text colour.
    cssDoc.append("\n\tfilter:none;");
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBgSelectionProp, "pzGetCSSBackground", "BackgroundColor", rowBgSelection);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBgSelectionProp, "pzGetCSSCustomAttributes", "BackgroundColor", rowBgSelection);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowTextSelectionProp, "pzGetCSSFontColor", "", rowTextSelection);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowTextSelectionProp, "pzGetCSSCustomAttributes", "", rowTextSelection);

    //Notfocused
	cssDoc.append("\n}");
  cssDoc.append("\ndiv.gridDefault").append(divClass).append(" div#gridBody_right table.gridTable tr.notFocused td.gridCellSelected{");
  // Not-focused (active) selection borders use the same top, bottom, left and right layout as
  // focus and hover, driven by the Active border's .pyUseDefault.
  boolean useDefaultActive = behaviors.getPage("pyBorder(Active)").getBoolean("pyUseDefault");
  if(useDefaultActive)	{
   CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, defaultBorderProp, "pzGetCSSBorder", "TopLine", defaultBorder);
   CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, defaultBorderProp, "pzGetCSSBorder", "BottomLine", defaultBorder);
  }else {
   CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBorderActiveProp, "pzGetCSSBorder", "TopLine", rowBorderActive);
   CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBorderActiveProp, "pzGetCSSBorder", "BottomLine", rowBorderActive);
  }
  cssDoc.append("\n}");
    // The left line goes to the second child in numbered grids only.
    cssDoc.append("\ndiv.numberedgrid ").append(divClass).append(" div#gridBody_right table.gridTable tr.notFocused td.gridCellSelected")
		.append(":nth-child(2){");
	if(useDefaultActive)	{
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, defaultBorderProp, "pzGetCSSBorder", "LeftLine", defaultBorder);
    }else	{
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBorderActiveProp, "pzGetCSSBorder", "LeftLine", rowBorderActive);
    }
    cssDoc.append("\n}");
  cssDoc.append("\ndiv.gridDefault").append(divClass).append(" div#gridBody_right table.gridTable tr.notFocused td.gridCellSelected:last-child{");
  if(useDefaultActive)	{
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, defaultBorderProp, "pzGetCSSBorder", "RightLine", defaultBorder);
  }else	{
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBorderActiveProp, "pzGetCSSBorder", "RightLine", rowBorderActive);
  }
  cssDoc.append("\n}");

  // The tree-grid rows use LI.gridRow.notFocused here. Two blocks again: top and bottom in this
  // one, the left line in the next.
  cssDoc.append("\ndiv.TreeGrid ").append(divClass).append(" div#gridBody_left UL.gridNode LI.gridRow.notFocused UL.gridCellSelected{");
	 if(useDefaultActive)	{
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, defaultBorderProp, "pzGetCSSBorder", "TopLine", defaultBorder);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, defaultBorderProp, "pzGetCSSBorder", "BottomLine", defaultBorder);
    }else	{
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBorderActiveProp, "pzGetCSSBorder", "TopLine", rowBorderActive);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBorderActiveProp, "pzGetCSSBorder", "BottomLine", rowBorderActive);
    }
    cssDoc.append("\n}");

  cssDoc.append("\ndiv.TreeGrid ").append(divClass).append(" div#gridBody_left UL.gridNode LI.gridRow.notFocused UL.gridCellSelected{");
	if(useDefaultActive)	{
       CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, defaultBorderProp, "pzGetCSSBorder", "LeftLine", defaultBorder);
    }else	{
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBorderActiveProp, "pzGetCSSBorder", "LeftLine", rowBorderActive);
    }
    cssDoc.append("\n}");
    // This cell spacing will only work with a border spacing that is the same all the way around.
    cssDoc.append("\ndiv.gridDefault").append(divClass).append(" div#gridBody_right table.gridTable {");
    // Written only when the right side colour resolves to "transparent". For a split border this
    // is the original colour, since the split copied it to the right side. Width "2" and style
    // "solid" give "border-spacing: 2px solid transparent".
    if ("transparent".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache,
            generalBordCell, ".pyRight.pyColor")))
    {
      cssDoc.append("\n\tborder-spacing: ").append(generalBordCell.getString(".pyRight.pyWidth")).append("px ")
      .append(generalBordCell.getString(".pyRight.pyStyle")).append(" ")
      .append(generalBordCell.getString(".pyRight.pyColor"));
    }

    // Header list cells, row handles and column handles share a final background rule.
    cssDoc.append("\n}\ndiv.gridDefault").append(divClass).append(" li.headerCell,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_right table.gridTable tr.oddRow td.rowHandle,")
    .append(" div.gridDefault").append(divClass).append(" tr td.colHandle,")
    .append(" div.gridDefault").append(divClass).append(" tr td.colHandleHead,")
    .append(" div.gridDefault").append(divClass).append(" div#gridBody_right table.gridTable tr.evenRow td.rowHandle {");

    // Shared headers take the column-header background here. Separate headers take the row-header
    // background only when it is not a gradient.
    if (useSameAsColumnHeaders)
	{
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, colHeadBgProp,"pzGetCSSBackground","",colHeadBg);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache,colHeadBgProp, "pzGetCSSCustomAttributes","",colHeadBg);
    }
    else
    {
      // If the styled rows if gradient then we want to skip it since we already set it.
      if(!"gradient".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, rowBgHeader, ".pyOption")))
		{
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBgHeaderProp, "pzGetCSSBackground", "", rowBgHeader);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBgHeaderProp, "pzGetCSSCustomAttributes", "", rowBgHeader);
        cssDoc.append("\n\tfilter:none;");
      }

    }

	// Closes the previous block, then writes three complete alignment classes, each with a fixed
	// text-align value and no scoping by divClass.
	cssDoc.append("\n}\n .gridActionAlignLeft{text-align: left;} .gridActionAlignCenter{text-align: center;}  .gridActionAlignRight{text-align: right;} \n");
    // When headers are separate and the row-header option resolves to "none", odd-row handles take
    // the odd-row background colour. When headers are shared and the column-header background is a
    // gradient, they get position: relative.
    cssDoc.append("\ndiv.gridDefault").append(divClass).append(" div#gridBody_right table.gridTable tr.oddRow td.rowHandle {");
    if (!useSameAsColumnHeaders)
    {
      // Without a row header background, the row handle takes the odd row color
      if("none".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, rowBgHeader, ".pyOption")))
      {
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBgOddProp, "pzGetCSSBackground","BackgroundColor",rowBgOdd);
      }
    }
    else if("gradient".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, colHeadBg, ".pyOption")))
    {
      cssDoc.append("\n\tposition: relative;");

    }
    cssDoc.append("\n}\n ");

    // The even-row handle mirrors the odd one, using the even-row background, which is the odd
    // page when Rows .pySame is false.
    cssDoc.append("\ndiv.gridDefault").append(divClass).append(" div#gridBody_right table.gridTable tr.evenRow td.rowHandle {");
    if (!useSameAsColumnHeaders)
    {
      // Without a row header background, the row handle takes the even row color
      if("none".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, rowBgHeader, ".pyOption")))
      {
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBgEvenProp, "pzGetCSSBackground","BackgroundColor",rowBgEven);
      }
    }
    else if("gradient".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, colHeadBg, ".pyOption")))
    {
      cssDoc.append("\n\tposition: relative;");

    }
    // The trailing "\n}" closes the even-row block, so no rule block is left open after this
    // point.
    cssDoc.append("\n}\n ");
    // Restore our cell border so that the UI will not have changed.
    if (cellBordSame)
    {
      // Only when the border was split. The pre-edit XML is re-adopted into the page that received
      // the per-side values.
      try
      {
        generalBordCell.adoptXMLForm(cellBordXML);
      }
      catch (InvalidStreamError e)
      {
        // A parse failure is logged and generation continues. The CSS already written is
        // unaffected.
        oLog.error("Error parsing XML in pzSkinGenWFGrids");
      }
    }
    
    // Without media queries the style class is simply displayed as a block. The two checks on the
    // same flag are mutually exclusive.
    if(bDoNotUseMediaQuery){
    	cssDoc.append(divClass + " {\n\tdisplay:block;\n}");
    }

    if(!bDoNotUseMediaQuery){
    	// The media loop runs only when the General page has pyIsMediaEnabled and its string value
    	// is "true".
    	if (general.getIfPresent("pyIsMediaEnabled")!=null && "true".equals(general.getString("pyIsMediaEnabled"))) {
    		// Each .pyMedia entry is processed in list order. One StringBuilder is reused and
    		// cleared per entry through setLength(0).
    		Iterator<ClipboardProperty> pymedias=general.getProperty(".pyMedia").iterator();
    		StringBuilder csscontent = new StringBuilder(512);
    		while(pymedias.hasNext()) {
    			ClipboardProperty mediaPgProperty=pymedias.next();
    			ClipboardPage mediaPage=mediaPgProperty.getPageValue();
    			// An entry is used only when pyIsEnabled and pyIsVisibleAtBreakpoint are both
    			// "true". Its pyGridRadioButtons value then selects the list, drop or hidden
    			// layout, and any other value writes nothing.
    			if ("true".equals(mediaPage.getString("pyIsEnabled")) && "true".equals(mediaPage.getString("pyIsVisibleAtBreakpoint"))) {
    				//dynamic tables 
    				if("list".equals(mediaPage.getString("pyGridRadioButtons"))) {
    					//applyStyles
    					csscontent.setLength(0);
    					ClipboardPage primaryCellBorder = mediaPage.getPage(".pyGridStyles(1).pyBorder(Default)");		
    					// Media slot paths embed the entry's index. For index 2 this gives
    					// property +
    					// ".pyStyles(General).pyMedia(2).pyGridStyles(1).pyBorder(Default)".
    					String primaryCellBorderProp = property + ".pyStyles(General).pyMedia("+ mediaPgProperty.indexOf() +").pyGridStyles(1).pyBorder(Default)";
    					ClipboardPage primaryCellBackground = mediaPage.getPage(".pyGridStyles(1).pyBackground(Default)");
    					String primaryCellBackgroundProp = property + ".pyStyles(General).pyMedia("+ mediaPgProperty.indexOf() +").pyGridStyles(1).pyBackground(Default)";
    					
    					ClipboardPage rowlistBorder = mediaPage.getPage(".pyGridStyles(1).pyBorder(Row)");
    					String rowlistBorderProp = property + ".pyStyles(General).pyMedia("+ mediaPgProperty.indexOf() +").pyGridStyles(1).pyBorder(Row)";
    					ClipboardPage labelsPage = mediaPage.getPage(".pyGridStyles(1).pyLabels(Default)");
    					
    					// The same page-and-path fallback as above, using the main default border
    					// and background.
    					if (primaryCellBorder.getBoolean(".pyUseDefault"))
    					{
    						primaryCellBorder = defaultBorder;
    						primaryCellBorderProp = defaultBorderProp;
    					}

    					if (rowlistBorder.getBoolean(".pyUseDefault"))
    					{
    						rowlistBorder = defaultBorder;
    						rowlistBorderProp = defaultBorderProp;
    					}
    					if (primaryCellBackground.getBoolean(".pyUseDefault"))
    					{
    						primaryCellBackground = defaultBackground;
    						primaryCellBackgroundProp = defaultBackgroundProp;
    					}
    					// The label position, width and unit come from the labels page and shape
    					// the cell rule built below.
    					String labelPosition = labelsPage.getString(".pyLabelPos"); 
    					double labelWidth =  labelsPage.getDouble(".pyLabelWidth");
    					String labelWidthUnit = labelsPage.getString(".pyLabelWidthUnit");
    							
    					//hide all rows other than primary cells
    					csscontent.append("\n\t" + divClass + " .grid-responsive-default #gridBody_right .gridTable tr.cellCont td.gridCell[data-importance='other'],\n " + divClass + " .grid-responsive-default #gridBody_right .gridTable tr.cellCont th.gridCell[data-importance='other']{\n\t\tdisplay:none;\n}");
    					// In list mode, non-percentage grids switch their tables and header to
    					// automatic width.
    					csscontent.append("\n\t" + divClass + " div.grid-responsive-default:not(.gPercent) #gridBody_right table.gridTable, " + divClass + " div.grid-responsive-default:not(.gPercent) #gridHead_right table.gridTable, " + divClass+" div.grid-responsive-default:not(.gPercent) #gridHead_right,               div.grid-responsive-default:not(.gPercent) div#gridLayoutWrapper{\n\t\twidth:auto !important;\n}");
    					csscontent.append("\n\t" + divClass + " .grid-responsive-default #gridHeaderTable > tbody > tr th.gridCell[data-importance='other'] {\n\t\tdisplay:none;\n}");
    					// Cells of importance "other" in the first column are kept as zero-width,
    					// hidden table cells rather than removed, and their inner divs and spans
    					// are hidden.
    					csscontent.append("\n\t" + divClass + " .grid-responsive-default #gridBody_right .gridTable tr.cellCont td[data-importance='other']:first-child, " +divClass + " .grid-responsive-default #gridBody_right .gridTable tr.cellCont th[data-importance='other']:first-child{\n\t\twidth:0px !important;\n\t\toverflow-x:hidden;\n\t\tdisplay:table-cell;\n\t\tvisibility:hidden;\n\t\tpadding: 0;\n\t\tborder:0 none;\n}");
    					csscontent.append("\n\t" + divClass + " .grid-responsive-default #gridBody_right .gridTable tr.cellCont td[data-importance='other']:first-child div, " +divClass + " .grid-responsive-default #gridBody_right .gridTable tr.cellCont td[data-importance='other']:first-child span, " +divClass + " .grid-responsive-default #gridBody_right .gridTable tr.cellCont th[data-importance='other']:first-child div,.grid-responsive-default #gridBody_right .gridTable tr.cellCont th[data-importance='other']:first-child span{\n\t\tdisplay:none;\n\t}");
    					csscontent.append("\n\t" + divClass + " .gPXFixed.grid-responsive-default#PEGA_GRID_CONTENT {\n\t\twidth: auto !important;\n}");
    					csscontent.append("\n\t" + divClass + " div[node_name='pyGridPaginator'] .grid-mobile-paginator {display: block;}");
    					csscontent.append("\n\t" + divClass + " div[node_name='pyGridPaginator'] .grid-mobile-paginator.flex {display: flex;}");
    					csscontent.append("\n\t" + divClass + " div[node_name='pyGridPaginator'] #grid-desktop-paginator {display: none;}");
    					csscontent.append("\n\t" + divClass + " div[node_name='pyGridPaginator'] .grid-desktop-paginator {display: none;}");
    					csscontent.append("\n\t" + divClass + " div.grid-sorting-gadget {display: inline-block !important;font-size:0;float:left !important;}");
    					csscontent.append("\n\t" + divClass + " div.paging-gadget-top {display: none !important;}");
    					csscontent.append("\n\t" + divClass + " div.paging-gadget-bottom div.gridActionAlignRight{text-align: center !important;}");
    					csscontent.append("\n\t" + divClass + " div.grid-filtering-gadget {display: block !important; float:right;}");
    					csscontent.append("\n\t" + divClass + " div#PEGA_GRID_CONTENT td.grid-no-data {display: block !important;}");
    					// Table, rows, body and cells become blocks at full width, so each row
    					// stacks as a card.
    					csscontent.append("\n\t" + divClass + " .grid-responsive-default #gridBody_right table.gridTable, "+divClass+" .grid-responsive-default #gridBody_right .gridTable tr.cellCont,"+divClass + " .grid-responsive-default #gridBody_right .gridTable > tbody,"+divClass + " .grid-responsive-default #gridBody_right .gridTable td.gridCell"+" {\n\t\tdisplay: block;\n\t\twidth:100% !important;\n\t}");
    					csscontent.append("\n\t" + divClass + " .ie #grid-bottomBuffer {\n\t\tclear: both;\n\t}");
    					csscontent.append("\n\t" + divClass + " .grid-responsive-default #gridBody_right .gridTable  tbody > tr.cellCont:first-child{\n\t\tdisplay: none;\n\t}");
    					// This cell rule is left open. The label branch decides how it ends.
    					csscontent.append("\n\t" + divClass + " .grid-responsive-default #gridBody_right .gridTable tr.cellCont td.gridCell {\n\t\tdisplay: flex;\n\t\theight:auto !important;\n\t\twhite-space:normal;");
    					// A "none" position, in any case, removes the left padding and adds no
    					// label.
    					if (labelPosition.equalsIgnoreCase("none")) {
    						csscontent.append("\n\t\tpadding-left:0;");
    						csscontent.append("\n\t}");
    					}
    					else {
    						// Otherwise secondary cells get a label taken from
    						// data-attribute-name. Double.toString(120.0) plus "px" gives "flex: 0
    						// 0 120.0px".
    						csscontent.append("\n\t}");
    						//Labels defined in UI gadget (Gadget Properties)
    						csscontent.append("\n\t" + divClass + " .grid-responsive-default #gridBody_right .gridTable tr.cellCont td.gridCell[data-importance='secondary']:before {\n\t\tcontent: attr(data-attribute-name);\n\t\tpadding-right: 10px;\n\t\tflex: 0 0 "+ Double.toString(labelWidth) + labelWidthUnit+";}");
    					}
    					csscontent.append("\n\t" + divClass + " .grid-responsive-default #gridBody_right .gridTable tr.grid-categorize-header td.gridCell {\n\t\tpadding-left: 0;\n\t}");
    					csscontent.append("\n\t" + divClass + " .grid-responsive-default #gridBody_right .gridTable td.rowHandle,"+divClass+ " .grid-responsive-default #gridBody_right .gridTable td.rowHandle div:first-child{\n\t\theight:auto !important;\n\t\twidth: 100% !important;\n\t\tdisplay: block;\n\t}");
    					csscontent.append("\n\t" + divClass + " .grid-responsive-default #gridBody_right .gridTable tr.cellCont td.expandPane {\n\t\twidth: 100% !important;\n\t\theight:auto !important;\n\t}");
    					csscontent.append("\n\t" + divClass + " .grid-responsive-default #gridBody_right .gridTable tr.cellCont td.expandPane a:first-child{\n\t\theight:auto !important;\n\t\tpadding: 5px 0;\n\t}");
    					// A row handle marked bothepandrn stays a table cell at automatic width.
    					csscontent.append("\n\t" + divClass + " .grid-responsive-default #gridBody_right .gridTable tr.cellCont td.rowHandle[bothepandrn='true']{\n\t\tdisplay:table-cell;\n\t\twidth:auto !important;\n\t}");
    					csscontent.append("\n\t" + divClass + " .grid-responsive-default #gridBody_right .gridTable tr.cellCont td.expandPane:nth-of-type(2){\n\t\tdisplay:table-cell !important;\n\t}");
    					// In draggable, non-numbered containers, draggable row handles without
    					// primaryExists are hidden.
    					csscontent.append("\n\t div.draggablegrid:not([class~=numberedgrid]) " + divClass + " .grid-responsive-default #gridBody_right .gridTable td.draggableCell.rowHandle:not([primaryExists='true']){ display:none;}");
    					csscontent.append("\n\t" + divClass + " .grid-responsive-default #gridHeaderTable > tbody > tr {\n\t\tdisplay: none;\n\t}");
    					csscontent.append("\n\t" + divClass + " .grid-responsive-default #gridHeaderTable {\n\t\twidth: 100%;\n\t}");
    					csscontent.append("\n\t" + divClass + " .grid-responsive-default #gridLayoutWrapper #gridLayoutTable {\n\t\tborder: none;\n\t}");
    					csscontent.append("\n\t" + divClass + " .grid-responsive-default #gridLayoutWrapper {\n\t\twidth: 100% !important;\n\t}");
    					csscontent.append("\n\t" + divClass + " .gPXAuto.grid-responsive-default #gridLayoutTable {\n\t\twidth: 100%;\n\t}");
    					csscontent.append("\n\t" + divClass + " .gPXAuto.grid-responsive-default {\n\t\tfloat: none !important;\n\t\twidth: 100% !important;\n\t}");
    					csscontent.append("\n\t" + divClass + " .grid-responsive-default[pyPageMode='Progressive Load'] #gridBody_right .gridTable  tbody > tr#Grid_NoResults {\n\t\tdisplay: block;\n\t}");
    					csscontent.append("\n\t" + divClass + " .grid-responsive-default[pyPageMode='Progressive Load'] #gridBody_right .gridTable  tbody > tr#Grid_NoResults > td {\n\t\tborder: none;\n\t}");
    					csscontent.append("\n\t" + divClass + " .grid-responsive-default#PEGA_GRID_CONTENT {\n\t\tfloat: none !important;\n\t}");
    					csscontent.append("\n\t" + divClass + " .grid-responsive-default #gridLayoutTable {\n\t\twidth: 100% !important;\n\t}");
    					csscontent.append("\n\t" + divClass+" .grid-responsive-default #gridBody_right .gridTable tr.cellCont td.rowHandle[primaryExists='true'] {\n\t\twidth: auto !important;\n\t\tdisplay: table-cell;\n\t}");
    					// When a row handle with primaryExists is present, the primary cells after
    					// it share the row as table cells at full width.
    					csscontent.append("\n\t" + divClass + " .grid-responsive-default #gridBody_right .gridTable tr.cellCont td.rowHandle[primaryExists='true'] ~ td.gridCell[data-importance='primary'] {\n\t\twidth: 100% !important;\n\t\tdisplay: table-cell;\n\t\tpadding-left: 5px;\n\t\tfloat: none;\n\t}");
    					csscontent.append("\n\t" + divClass + " .grid-responsive-default #gridBody_right .gridTable tr.cellCont td.gridCell[data-importance='primary'] {\n\t\tpadding-left: 0px;\n\tpadding-right: 0px\n\t}");
    					csscontent.append("\n\t" + divClass + " .grid-responsive-default #gridBody_right .gridTable tr.cellCont td.gridCell[data-importance='primary'] .divCont{\n\t\tpadding-left: 5px;\n\t}");

    					//Applying styles for listview
    					csscontent.append("\n\t" + divClass + " .grid-responsive-default #gridLayoutTable div#gridBody_right table.gridTable tr.cellCont td.rowHandle , "+ divClass + " .grid-responsive-default #gridLayoutTable div#gridBody_right table.gridTable tr.cellCont td.rowHandle div.oflowDiv ,"+ divClass + " .grid-responsive-default #gridLayoutTable div#gridBody_right table.gridTable tr.cellCont td.rowHandle div.divCont ,"+ divClass + " .grid-responsive-default #gridLayoutTable div#gridBody_right table.gridTable tr.cellCont td.expandPane,"+ divClass + " .grid-responsive-default #gridLayoutTable div#gridBody_right table.gridTable tr.cellCont td.expandPane  div.oflowDiv,"+divClass + " .grid-responsive-default #gridLayoutTable div#gridBody_right table.gridTable tr.cellCont td.expandPane  div.divCont,"+ divClass + " .grid-responsive-default #gridLayoutTable div#gridBody_right table.gridTable tr.cellCont td.gridCell[data-importance='primary'] {");
    					// The primary cells, row handles and expand panes take the media
    					// background on csscontent, not cssDoc.
    					CSSGen.pzGetCSS(csscontent, skinPage, isRTL, cssCache, primaryCellBackgroundProp, "pzGetCSSBackground","",primaryCellBackground);
    					csscontent.append("\n\t\t}");
    					csscontent.append("\n\t" + divClass + " .grid-responsive-default #gridBody_right .gridTable tr.cellCont {");
    					CSSGen.pzGetCSS(csscontent, skinPage, isRTL, cssCache, rowlistBorderProp, "pzGetCSSBorder", "", rowlistBorder);
    					// getInteger(".pyIndent") is joined to the unit, so 10 and "px" give
    					// "margin-bottom:10px;". The last row then resets to 0px.
    					csscontent.append("\n\t\tmargin-bottom:"+ mediaPage.getInteger(".pyGridStyles(1).pyIndent") + mediaPage.getString(".pyGridStyles(1).pyWindowHeightUnit") + ";");
    					csscontent.append("\n\t}");
    					csscontent.append("\n\t" + divClass + " .grid-responsive-default #gridBody_right .gridTable tr.cellCont:last-child {");
    					csscontent.append("\n\t\tmargin-bottom:0px;");
    					csscontent.append("\n\t}");
    					csscontent.append("\n\t" + divClass + " .grid-responsive-default #gridLayoutTable div#gridBody_right table.gridTable tr.cellCont td.rowHandle ,"+ divClass + " .grid-responsive-default #gridLayoutTable div#gridBody_right table.gridTable tr.cellCont td.expandPane,"+ divClass + " .grid-responsive-default #gridLayoutTable div#gridBody_right table.gridTable tr.cellCont td.gridCell[data-importance='primary'] {\n\t\tposition: static !important;");
    					// The primary cells, row handles and expand panes take the primary cell
    					// border and static positioning.
    					CSSGen.pzGetCSS(csscontent, skinPage, isRTL, cssCache, primaryCellBorderProp, "pzGetCSSBorder", "", primaryCellBorder);
    					csscontent.append("\n\t}");
    					csscontent.append("\n\t" + divClass + " .grid-responsive-default #gridLayoutTable div#gridBody_right table.gridTable tr.cellCont {\n\t\tpadding: 0;\n\t}");

    					// A non-empty pyFormat styles the secondary-cell labels with that format's
    					// body text.
    					if (!"".equals(mediaPage.getString("pyFormat"))) {
    						String transformFormatName = mediaPage.getString("pyFormat").trim();
    						csscontent.append("\n\t" + divClass + " .grid-responsive-default #gridBody_right .gridTable tr.cellCont td.gridCell[data-importance='secondary']:before {");
    						
    						// The format is found by its trimmed name among the formats under the
    						// skin's .pyElements(4) page, through the inherited
    						// getFormatPgPropertyByName.
    						ClipboardProperty formatPageProperty = getFormatPgPropertyByName(skinPage.getPage(".pyElements(4)"), transformFormatName);
    						ClipboardPage transformFormatPage = formatPageProperty.getPageValue();
    						ClipboardPage bodyPg = transformFormatPage.getPage(".pyStyles(Body)");
    						ClipboardPage bodyText = bodyPg.getPage(".pyText(Default)");
    						
    						int pageIndex = formatPageProperty.indexOf();
    						// Requires a String cached under "GeneralLabelsTextLabelProp". Its
    						// .pyFormats(n) or .pyInheritedFormats(n) step is replaced by the name
    						// of the format's grandparent property and the format's index. For
    						// example, ".pyInheritedFormats(2)" becomes ".<name>(5)" for index 5.
    						String bodyTextProp = ((String)cssCache.get("GeneralLabelsTextLabelProp")).replaceAll("\\.py(?:Inherited)?Formats\\(\\d+\\)", "." + transformFormatPage.getParentProperty().getParentProperty().getName() + "("+ pageIndex +")");

    						CSSGen.pzGetCSS(csscontent, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontColor", "", bodyText);
    						CSSGen.pzGetCSS(csscontent, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontFamily", "", bodyText);
    						CSSGen.pzGetCSS(csscontent, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontSize", "", bodyText);
    						CSSGen.pzGetCSS(csscontent, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontWeight", "", bodyText);
    						CSSGen.pzGetCSS(csscontent, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSTextDecoration", "", bodyText);
    						CSSGen.pzGetCSS(csscontent, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSTextTransform", "", bodyText);
    						CSSGen.pzGetCSS(csscontent, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontAlign", "", bodyText);
    						CSSGen.pzGetCSS(csscontent, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSCustomAttributes", "", bodyText);

    						csscontent.append("\n\t}");
    					}

    					String finalcssContent = csscontent.toString();
    					// Each entry's finished CSS goes to CSSGenMediaQuery.execute together with
    					// cssDoc, the media page and false.
    					CSSGenMediaQuery.execute(cssDoc, skinPage, isRTL, cssCache, property, mediaPage, false, finalcssContent);


    				}else if("drop".equals(mediaPage.getString("pyGridRadioButtons"))) {
    					// Drop mode hides every "other" cell, including first-column ones in
    					// percentage grids, and lets the grid widths shrink to automatic.
    					csscontent.setLength(0);
    					//hide all rows other than primary cells
    					csscontent.append("\n\t" + divClass + " .grid-responsive-default #gridBody_right .gridTable tr.cellCont td[data-importance='other'],\n " + divClass + " .grid-responsive-default #gridBody_right .gridTable tr.cellCont th[data-importance='other'], " + divClass + " .gPercent.grid-responsive-default #gridBody_right .gridTable tr.cellCont td[data-importance='other']:first-child, " + divClass + " .gPercent.grid-responsive-default #gridBody_right .gridTable tr.cellCont th[data-importance='other']:first-child{\n\t\tdisplay:none;\n}");
    					csscontent.append("\n\t" + divClass + " div.grid-responsive-default:not(.gPercent) #gridBody_right table.gridTable, " + divClass + " div.grid-responsive-default:not(.gPercent) #gridHead_right table.gridTable, " + divClass+" div.grid-responsive-default:not(.gPercent) #gridHead_right,               div.grid-responsive-default:not(.gPercent) div#gridLayoutWrapper{\n\t\twidth:auto !important;\n}");
    					csscontent.append("\n\t" + divClass + " .grid-responsive-default #gridHeaderTable > tbody > tr th.gridCell[data-importance='other'] {\n\t\tdisplay:none;\n}");
    					csscontent.append("\n\t" + divClass + " .grid-responsive-default #gridBody_right .gridTable tr.cellCont td[data-importance='other']:first-child, " +divClass + " .grid-responsive-default #gridBody_right .gridTable tr.cellCont th[data-importance='other']:first-child{\n\t\twidth:0px !important;\n\t\toverflow-x:hidden;\n\t\tdisplay:table-cell;\n\t\tvisibility:hidden;\n\t\tpadding: 0;\n\t\tborder:0 none;\n}");
    					csscontent.append("\n\t" + divClass + " .grid-responsive-default #gridBody_right .gridTable tr.cellCont td[data-importance='other']:first-child div, " +divClass + " .grid-responsive-default #gridBody_right .gridTable tr.cellCont td[data-importance='other']:first-child span, " +divClass + " .grid-responsive-default #gridBody_right .gridTable tr.cellCont th[data-importance='other']:first-child div,.grid-responsive-default #gridBody_right .gridTable tr.cellCont th[data-importance='other']:first-child span{\n\t\tdisplay:none;\n\t}");
    					csscontent.append("\n\t" + divClass + " .gPXFixed.grid-responsive-default#PEGA_GRID_CONTENT {\n\t\twidth: auto !important;\n}");
    					csscontent.append("\n\t" + divClass + " div.gPXAuto.grid-responsive-default{width: auto !important;}");
    					csscontent.append("\n\t" + divClass + " div.gPXAuto.grid-responsive-default #gridLayoutTable {width: 100% !important;}");
    					
    					String finalcssContent = csscontent.toString();
    					CSSGenMediaQuery.execute(cssDoc, skinPage, isRTL, cssCache, property, mediaPage, false, finalcssContent);

    				}else if("hidden".equals(mediaPage.getString("pyGridRadioButtons"))) {
    					// Hidden mode passes a single rule that hides the whole style class.
    					csscontent.setLength(0);
    					csscontent.append(divClass + " {\n\tdisplay:none;\n}");

    					String finalcssContent = csscontent.toString();
    					CSSGenMediaQuery.execute(cssDoc, skinPage, isRTL, cssCache, property, mediaPage, false, finalcssContent);

    				}
    			}



    		}

    	}
    }

    // The Behaviors group is fetched again and passed to generateGridState for the Hover, Focus
    // and Active states, in that order, after all other output.
    ClipboardPage statesPg = localPage.getPage(".pyStyles(Behaviors)");
	generateGridState(cssDoc, skinPage, isRTL, cssCache, property, styleName, "Hover",statesPg, localPage);
	generateGridState(cssDoc, skinPage, isRTL, cssCache, property, styleName, "Focus",statesPg, localPage);
	generateGridState(cssDoc, skinPage, isRTL, cssCache, property, styleName, "Active",statesPg, localPage);

	}
	
	/**
	 * Takes the same generation context as execute, plus the style name, a state name (Hover,
	 * Focus or Active at the calls shown), the Behaviors page and localPage.
	 */
	private static void generateGridState(StringBuilder cssDoc, final ClipboardPage skinPage, boolean isRTL,final Map cssCache, final String property, final String styleName, final String focus, final ClipboardPage statesPg, final ClipboardPage localPage) {
		
	}

}
