/*
 * Appends the CSS for repeating row and column tables to a shared StringBuilder, with every
 * selector except the grid header ones scoped under a class taken from the style page's name. It
 * takes its inputs from the Body sub-pages of localPage (header, even and odd text, header border,
 * and header, even and odd backgrounds) and from general text and label pages stored earlier in
 * cssCache. Each rule follows one pattern: an append opens a selector block with fixed
 * declarations, CSSGen.pzGetCSS calls add declarations into the same builder, and the next
 * append's leading "\n}" closes the block. The calls are order-dependent, since CSS resolves
 * duplicate declarations by position.
 */
package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Map;

/**
 * Holds a single static generator; it keeps no state between calls, and all output goes into the
 * caller's builder.
 */
public final class GenerateRepeatRowCol extends SkinUtilities
{
    /**
     * Registers this class's version id string with ModuleVersion when the class is initialized.
     */
    private static final String VERSION = ModuleVersion.register("$Id: GenerateRepeatRowCol.java 187164 2016-04-12 20:02:33Z DevUser $");

    /**
     * Writes all rules for one style page into cssDoc; property is the clipboard path of localPage
     * and is used only to build the path strings passed to pzGetCSS alongside each sub-page.
     */
    public static void execute(
            StringBuilder cssDoc,
            ClipboardPage skinPage,
            boolean isRTL,
            Map cssCache,
            String property,
            ClipboardPage localPage)
    {
        // Spaces become underscores so the name works as a single CSS class token, for example "My
        // Grid" becomes "My_Grid".
        String styleName = localPage.getString("pyName").replace(' ','_');
        // The "Standard" style gets an empty prefix, so its selectors match everywhere; any other
        // name becomes a descendant prefix, for example " .My_Grid .evenRow".
        styleName = "Standard".equals(styleName) ? "" : " ." + styleName;

        // Each sub-page is paired with the path it lives at, for example property "X" gives
        // "X.pyStyles(Body).pyText(Headers)", because pzGetCSS receives both the page and its
        // path.
        ClipboardPage body = localPage.getPage(".pyStyles(Body)");
        ClipboardPage bodyTextHeaders = body.getPage(".pyText(Headers)");
        String bodyTextHeadersProp = property + ".pyStyles(Body).pyText(Headers)";
        ClipboardPage bodyTextEven = body.getPage(".pyText(Even)");
        String bodyTextEvenProp = property + ".pyStyles(Body).pyText(Even)";
        ClipboardPage bodyTextOdd = body.getPage(".pyText(Odd)");
        String bodyTextOddProp = property + ".pyStyles(Body).pyText(Odd)";
        ClipboardPage bodyBord = body.getPage(".pyBorder(Headers)");
        String bodyBordProp = property + ".pyStyles(Body).pyBorder(Headers)";
        ClipboardPage bodyBgHeaders = body.getPage(".pyBackground(Headers)");
        String bodyBgHeadersProp = property + ".pyStyles(Body).pyBackground(Headers)";
        ClipboardPage bodyBgEven = body.getPage(".pyBackground(Even)");
        String bodyBgEvenProp = property + ".pyStyles(Body).pyBackground(Even)";
        ClipboardPage bodyBgOdd = body.getPage(".pyBackground(Odd)");
        String bodyBgOddProp = property + ".pyStyles(Body).pyBackground(Odd)";

        // These cache entries must have been stored by earlier generation steps under these exact
        // keys; the casts throw ClassCastException if a different type was stored.
        ClipboardPage generalPageText =  (ClipboardPage)cssCache.get("generalPageTextPage");
        String generalPageTextProp = (String)cssCache.get("generalPageTextProp");

        // The key starts with a capital G, unlike the general text keys; this page is read only
        // for its justification value.
        ClipboardPage generalLabelsTextLabel = (ClipboardPage)cssCache.get("GeneralLabelsTextLabelPage");

        // Resets the borders of the repeat tables, then opens a block shared by both row classes
        // and the DV cells and leaves it open for the pzGetCSS calls that follow.
        cssDoc.append("\n" + styleName + " table.repeatReadOnly, " + styleName + " table.repeatReadWrite, " + styleName + " table.repeatPageReadOnly, " + styleName + " table.repeatPageReadWrite {\n\tborder: none;\n}\n" + styleName + " .oddRow," + styleName + "  .evenRow, " + styleName + " .DVrepeatReadWriteTD, " + styleName + " .DVrepeatReadOnlyTD {\n\tvertical-align: middle; \n\tbackground-color: transparent;\n\tfont-size: 8pt;\n\tfont-weight: normal;\n\tmargin: 0px;\n\tborder: 0px;");

        // The even text colour goes into the shared block, so odd rows start with it; the later
        // .oddRow rule has the same specificity and overrides it when pzGetCSS writes an odd
        // colour.
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextEvenProp, "pzGetCSSFontColor", "", bodyTextEven);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, generalPageTextProp, "pzGetCSSFontFamily", "", generalPageText);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, generalPageTextProp, "pzGetCSSCustomAttributes", "", generalPageText);

        // Closes the shared block and opens .evenRow; its vertical-align: top overrides the shared
        // middle because it comes later with equal specificity.
        cssDoc.append("\n}\n" + styleName + " .evenRow {\n\tvertical-align: top;\n\tfont-size: 8pt;\n\tfont-weight: normal;");

        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, generalPageTextProp, "pzGetCSSFontFamily", "", generalPageText);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextEvenProp, "pzGetCSSFontColor", "", bodyTextEven);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextEvenProp, "pzGetCSSCustomAttributes", "", bodyTextEven);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgEvenProp, "pzGetCSSBackground", "", bodyBgEven);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgEvenProp, "pzGetCSSCustomAttributes", "", bodyBgEven);

        // Picks the padding side from the label justification: "right" gives 2px on the left (top
        // right bottom left order), and any other value, null included, gives 2px on the right;
        // calling equals on the literal handles a null result.
        if ("right".equals(generalLabelsTextLabel.getString(".pyJustify")))
            cssDoc.append("\n\tpadding: 0px 0px 0px 2px;");
        else
            cssDoc.append("\n\tpadding: 0px 2px 0px 0px;");

        // Mirrors the .evenRow block with the odd text and background pages, so a change to one
        // row rule usually belongs in the other as well.
        cssDoc.append("\n}\n" + styleName + " .oddRow {\n\tvertical-align: top;\n\tfont-size: 8pt;\n\tfont-weight: normal;");
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, generalPageTextProp, "pzGetCSSFontFamily", "", generalPageText);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextOddProp, "pzGetCSSFontColor", "", bodyTextOdd);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextOddProp, "pzGetCSSCustomAttributes", "", bodyTextOdd);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgOddProp, "pzGetCSSBackground", "", bodyBgOdd);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgOddProp, "pzGetCSSCustomAttributes", "", bodyBgOdd);

        // Repeats the even-row test with the same label page, so both row rules always get the
        // same padding side.
        if ("right".equals(generalLabelsTextLabel.getString(".pyJustify")))
            cssDoc.append("\n\tpadding: 0px 0px 0px 2px;");
        else
            cssDoc.append("\n\tpadding: 0px 2px 0px 0px;");

        // One block styles the header-style classes and every th label or value cell inside
        // read-write and read-only repeats.
        cssDoc.append("\n}\n" + styleName + " .DVrepeatReadWriteHeaderStyle, " + styleName + " .repeatReadWriteHeaderStyle, " + styleName + " .repeatPageReadWriteHeaderStyle, " + styleName + " .repeatReadWriteRowColRepeat th.dataLabelRead, " + styleName + " .repeatReadWrite th.dataLabelWrite, " + styleName + " .repeatReadWrite th.dataLabelForRead, " + styleName + " .repeatReadWrite th.dataLabelForWrite, " + styleName + " .repeatReadWrite th.dataValueRead, " + styleName + " .repeatReadWrite th.dataValueWrite, " + styleName + " .repeatReadOnly th.dataLabelRead, " + styleName + " .repeatReadOnly th.dataLabelWrite, " + styleName + " .repeatReadOnly th.dataLabelForRead, " + styleName + " .repeatReadOnly th.dataLabelForWrite, " + styleName + " .repeatReadOnly th.dataValueRead, " + styleName + " .repeatReadOnly th.dataValueWrite {");
        // Vertical-align is set twice, and the later middle is the one that applies; the literal
        // font-size, text-transform and text-decoration act as defaults, because a declaration
        // appended by pzGetCSS later in the block wins.
        cssDoc.append("\n\tvertical-align: top;\n\ttext-align: left;\n\tfont-size: 8pt;\n\ttext-transform: none;\n\ttext-decoration: none;\n\tvertical-align: middle;");
        // Background comes before text so that the text custom attributes can override background
        // settings; the border is written last.
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgHeadersProp, "pzGetCSSBackground", "", bodyBgHeaders);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgHeadersProp, "pzGetCSSCustomAttributes", "", bodyBgHeaders);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextHeadersProp, "pzGetCSSFontFamily", "", bodyTextHeaders);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextHeadersProp, "pzGetCSSFontSize", "", bodyTextHeaders);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextHeadersProp, "pzGetCSSFontColor", "", bodyTextHeaders);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextHeadersProp, "pzGetCSSFontWeight", "", bodyTextHeaders);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextHeadersProp, "pzGetCSSTextDecoration", "", bodyTextHeaders);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextHeadersProp, "pzGetCSSTextTransform", "", bodyTextHeaders);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextHeadersProp, "pzGetCSSCustomAttributes", "", bodyTextHeaders);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBordProp, "pzGetCSSBorder", "", bodyBord);
        // Closes the header block; the next append starts with its own selector list.
        cssDoc.append("\n}");

        // Header cell styles for grid layouts (default, spreadsheet and transparent)
		cssDoc.append("\n div.gridDefault div.default table.repeatReadWriteRowColRepeat th.dataLabelRead.cellCont, " +
                "div.gridDefault div.default table.repeatReadWriteRowColRepeat th.dataLabelWrite.cellCont, " + 
				"div.gridDefault div.default table.repeatReadWriteRowColRepeat th.dataLabelForRead.cellCont, " +
				"div.gridDefault div.default table.repeatReadWriteRowColRepeat th.dataLabelForWrite.cellCont, " + 
				"div.gridDefault div.default table.repeatReadWriteRowColRepeat th.dataValueRead.cellCont," +
				"div.gridDefault div.default table.repeatReadWriteRowColRepeat th.dataValueWrite.cellCont, " +
				"div.gridDefault div.default table.repeatReadWriteRowColRepeat th.dataLabelRead.cellCont," +
				"div.gridDefault div.default table.repeatReadWriteRowColRepeat th.dataLabelWrite.cellCont, " +
				"div.gridDefault div.default table.repeatReadWriteRowColRepeat th.dataLabelForRead.cellCont, " +
				"div.gridDefault div.default  table.repeatReadWriteRowColRepeat th.dataLabelForWrite.cellCont, " +
				"div.gridDefault div.default table.repeatReadWriteRowColRepeat th.dataValueRead.cellCont, " +
				"div.gridDefault div.default table.repeatReadWriteRowColRepeat th.dataValueWrite.cellCont, " +
				"" +
				"div.gridDefault div.spreadsheet  table.repeatReadWriteRowColRepeat th.dataLabelRead.cellCont, " +
                "div.gridDefault div.spreadsheet  table.repeatReadWriteRowColRepeat th.dataLabelWrite.cellCont, " + 
				"div.gridDefault div.spreadsheet table.repeatReadWriteRowColRepeat th.dataLabelForRead.cellCont, " +
				"div.gridDefault div.spreadsheet table.repeatReadWriteRowColRepeat  th.dataLabelForWrite.cellCont, " + 
				"div.gridDefault div.spreadsheet table.repeatReadWriteRowColRepeat th.dataValueRead.cellCont," +
				"div.gridDefault div.spreadsheet table.repeatReadWriteRowColRepeat th.dataValueWrite.cellCont, " +
				"div.gridDefault div.spreadsheet table.repeatReadWriteRowColRepeat th.dataLabelRead.cellCont," +
				"div.gridDefault div.spreadsheet table.repeatReadWriteRowColRepeat th.dataLabelWrite.cellCont, " +
				"div.gridDefault div.spreadsheet  table.repeatReadWriteRowColRepeat th.dataLabelForRead.cellCont, " +
				"div.gridDefault div.spreadsheet table.repeatReadWriteRowColRepeat   th.dataLabelForWrite.cellCont, " +
				"div.gridDefault div.spreadsheet table.repeatReadWriteRowColRepeat th.dataValueRead.cellCont, " +
				"div.gridDefault div.spreadsheet table.repeatReadWriteRowColRepeat th.dataValueWrite.cellCont, " +
				"" +
				"div.gridDefault div.transparent table.repeatReadWriteRowColRepeat th.dataLabelRead.cellCont, " +
                "div.gridDefault div.transparent table.repeatReadWriteRowColRepeat th.dataLabelWrite.cellCont, " + 
				"div.gridDefault div.transparent table.repeatReadWriteRowColRepeat th.dataLabelForRead.cellCont, " +
				"div.gridDefault div.transparent table.repeatReadWriteRowColRepeat th.dataLabelForWrite.cellCont, " + 
				"div.gridDefault div.transparent table.repeatReadWriteRowColRepeat th.dataValueRead.cellCont," +
				"div.gridDefault div.transparent table.repeatReadWriteRowColRepeat th.dataValueWrite.cellCont, " +
				"div.gridDefault div.transparent table.repeatReadWriteRowColRepeat th.dataLabelRead.cellCont," +
				"div.gridDefault div.transparent table.repeatReadWriteRowColRepeat th.dataLabelWrite.cellCont, " +
				"div.gridDefault div.transparent table.repeatReadWriteRowColRepeat th.dataLabelForRead.cellCont, " +
				"div.gridDefault div.transparent table.repeatReadWriteRowColRepeat th.dataLabelForWrite.cellCont, " +
				"div.gridDefault div.transparent table.repeatReadWriteRowColRepeat th.dataValueRead.cellCont, " +
				"div.gridDefault div.transparent table.repeatReadWriteRowColRepeat th.dataValueWrite.cellCont {");
        // The grid header selectors carry no styleName prefix, so each style page emits them
        // unscoped; these declarations repeat the header block above and must stay in step with
        // it.
        cssDoc.append("\n\tvertical-align: top;\n\ttext-align: left;\n\tfont-size: 8pt;\n\ttext-transform: none;\n\ttext-decoration: none;\n\tvertical-align: middle;");
        // Uses the same header pages and paths as the plain header rule, so both rules render
        // headers the same way.
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgHeadersProp, "pzGetCSSBackground", "", bodyBgHeaders);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgHeadersProp, "pzGetCSSCustomAttributes", "", bodyBgHeaders);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextHeadersProp, "pzGetCSSFontFamily", "", bodyTextHeaders);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextHeadersProp, "pzGetCSSFontSize", "", bodyTextHeaders);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextHeadersProp, "pzGetCSSFontColor", "", bodyTextHeaders);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextHeadersProp, "pzGetCSSFontWeight", "", bodyTextHeaders);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextHeadersProp, "pzGetCSSTextDecoration", "", bodyTextHeaders);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextHeadersProp, "pzGetCSSTextTransform", "", bodyTextHeaders);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextHeadersProp, "pzGetCSSCustomAttributes", "", bodyTextHeaders);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBordProp, "pzGetCSSBorder", "", bodyBord);
        // Closes the grid header block before the body style rule is opened.
        cssDoc.append("\n}");

        // Body style cells take the even row's background and text colour, and the font size from
        // the general page text.
        cssDoc.append("\n" + styleName + " .DVrepeatReadWriteBodyStyle, " + styleName + " .repeatReadWriteBodyStyle {\n\tvertical-align: top;\n\tfont-size: 8pt;\n\tfont-weight: normal;");
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgEvenProp, "pzGetCSSBackground", "", bodyBgEven);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgEvenProp, "pzGetCSSCustomAttributes", "", bodyBgEven);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextEvenProp, "pzGetCSSFontColor", "", bodyTextEven);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, generalPageTextProp, "pzGetCSSFontSize", "", generalPageText);
        // Reads the general page text path and page from cssCache again at call time rather than
        // using the locals read at the start of the method.
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, (String)cssCache.get("generalPageTextProp"), "pzGetCSSFontFamily", "", (ClipboardPage)cssCache.get("generalPageTextPage"));
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, (String)cssCache.get("generalPageTextProp"), "pzGetCSSCustomAttributes", "", (ClipboardPage)cssCache.get("generalPageTextPage"));
        // Ends with a closed block, so anything the caller appends to cssDoc next starts outside
        // any rule.
        cssDoc.append("\n}");

    }
}
