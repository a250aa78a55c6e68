/*
 * Builds the CSS text for one autocomplete format of a skin and appends it to the caller's buffer.
 * execute reads the format page's Body, Items and States sub-pages and derives a class name from
 * the format's name. It then writes one rule block after another: a selector, followed by
 * CSSGen.pzGetCSS calls that each pass a property path, a named generator and the matching page.
 * Overlay styles come either from the skin's Standard overlay format, found by getStandardOverlay,
 * or from the format's own Items overlay styles. Hover, Focus and Active rules come from
 * generateAutoCompleteState, which hands outline styling for the Auto config to
 * generateAutoConfigStateStyles.
 */
package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.awt.Color;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds only static generation logic, and the public constructor does nothing beyond calling
 * super, so callers go straight to execute.
 */
public final class GenerateAutoComplete extends SkinUtilities
{
    /**
     * Registers the source id string with ModuleVersion when the class is initialized; nothing in
     * this class reads the field afterwards.
     */
    private static final String VERSION = ModuleVersion.register("$Id: GenerateAutoComplete.java 207693 2016-08-11 23:17:59Z devuser $");

    public GenerateAutoComplete()
    {
        super();
    }

    /**
     * Writes every rule for the format on localPage into cssDoc. property is the path of localPage
     * inside skinPage, so appending a suffix such as ".pyStyles(Body).pyText(Default)" names the
     * same style that the page reference holds. isRTL and cssCache are only passed through to the
     * generators.
     */
    public static void execute(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache,
            String property, ClipboardPage localPage)
    {
        // Output is collected here and copied into cssDoc once at the very end, so an exception
        // part way through leaves cssDoc without a half-written format; 128 is only a starting
        // capacity, and the builder grows as rules are added.
        StringBuilder tempCssDoc = new StringBuilder(128);

        // retrieve needed sub-pages
        ClipboardPage statesPg = localPage.getPage(".pyStyles(States)");
        // Items holds the overlay flag, the banding flag and every per-row style used below;
        // States is consulted only by generateAutoCompleteState.
        ClipboardPage itemsPg = localPage.getPage(".pyStyles(Items)");
        // Body supplies the input's own text, background and border, which are reused for the
        // combo-box button and, for Standard, the generic input and menu rules.
        ClipboardPage bodyPg = localPage.getPage(".pyStyles(Body)");
        // Generate the autoComplete format
        String pyName = localPage.getString(".pyName");

        // The class name is the trimmed, lower-cased name with spaces turned into underscores,
        // e.g. "My Format " gives "ac_my_format" and "Standard" gives "ac_standard", the value
        // generateAutoCompleteState checks for; only spaces are replaced, so tabs and other
        // characters stay as they are.
        String styleName = "ac_" + pyName.trim().toLowerCase().replace(' ', '_');

        // Both flags are compared as exact strings: only "true" selects the shared overlay, and
        // only "false" turns banding off, so null, "True" or any other value falls to the other
        // branch.
        String useOverlay = itemsPg.getString(".pyUseOverlay");
        String rowBanding = itemsPg.getString(".pyRowBanding");

        // Compute all of the necessary property locations
        ClipboardPage bodyText = bodyPg.getPage(".pyText(Default)");
        ClipboardPage bodyBg = bodyPg.getPage(".pyBackground(Default)");
        ClipboardPage bodyBord = bodyPg.getPage(".pyBorder(Default)");
        // Each page reference below is paired with a path string that points at the same style,
        // and every pzGetCSS call receives both of them.
        String bodyTextProp = property + ".pyStyles(Body).pyText(Default)";
        String bodyBgProp = property + ".pyStyles(Body).pyBackground(Default)";
        String bodyBordProp = property + ".pyStyles(Body).pyBorder(Default)";

        // Every branch of the following if assigns all four, so the null starting values never
        // reach a generator.
        ClipboardPage overlayBg = null;
        ClipboardPage overlayBord = null;
        String overlayBgProp = null;
        String overlayBordProp = null;

        // When the overlay is used, pull style from the standard overlay format
        ClipboardPage overlayPg = getStandardOverlay(skinPage);
        // The shared Standard overlay is used only when the flag is "true" and the skin actually
        // has such a format; otherwise the format's own Items overlay styles apply.
        if ("true".equals(useOverlay) && (overlayPg != null))
        {
            overlayBg = overlayPg.getPage(".pyStyles(Body).pyBackground(Default)");
            overlayBord = overlayPg.getPage(".pyStyles(Body).pyBorder(Default)");
            // These paths have no property prefix because the values live on skin element 35
            // rather than on this format; they name the first entry of its pyFormats list.
            overlayBgProp = ".pyElements(35).pyFormats(1).pyStyles(Body).pyBackground(Default)";
            overlayBordProp = ".pyElements(35).pyFormats(1).pyStyles(Body).pyBorder(Default)";
        }
        else
        {
            // Also reached when the flag is "true" but getStandardOverlay returned null, so the
            // overlay rule always has a page to read.
            overlayBg = itemsPg.getPage(".pyBackground(Overlay)");
            overlayBord = itemsPg.getPage(".pyBorder(Overlay)");
            overlayBgProp = property + ".pyStyles(Items).pyBackground(Overlay)";
            overlayBordProp = property + ".pyStyles(Items).pyBorder(Overlay)";
        }
        ClipboardPage itemsRowFocusText = itemsPg.getPage(".pyText(RowFocus)");
        ClipboardPage itemsRowFocusBg = itemsPg.getPage(".pyBackground(RowFocus)");
        ClipboardPage itemsRowFocusBord = itemsPg.getPage(".pyBorder(RowFocus)");
        String itemsRowFocusTextProp = property + ".pyStyles(Items).pyText(RowFocus)";
        String itemsRowFocusBgProp = property + ".pyStyles(Items).pyBackground(RowFocus)";
        String itemsRowFocusBordProp = property + ".pyStyles(Items).pyBorder(RowFocus)";

        ClipboardPage itemsRowHoverText = itemsPg.getPage(".pyText(RowHover)");
        ClipboardPage itemsRowHoverBg = itemsPg.getPage(".pyBackground(RowHover)");
        ClipboardPage itemsRowHoverBord = itemsPg.getPage(".pyBorder(RowHover)");
        String itemsRowHoverTextProp = property + ".pyStyles(Items).pyText(RowHover)";
        String itemsRowHoverBgProp = property + ".pyStyles(Items).pyBackground(RowHover)";
        String itemsRowHoverBordProp = property + ".pyStyles(Items).pyBorder(RowHover)";

        ClipboardPage itemsOddText = itemsPg.getPage(".pyText(odd)");
        ClipboardPage itemsOddBg = itemsPg.getPage(".pyBackground(odd)");
        ClipboardPage itemsOddBord = itemsPg.getPage(".pyBorder(odd)");
        String itemsOddTextProp = property + ".pyStyles(Items).pyText(odd)";
        String itemsOddBgProp = property + ".pyStyles(Items).pyBackground(odd)";
        String itemsOddBordProp = property + ".pyStyles(Items).pyBorder(odd)";

        ClipboardPage itemsEvenText = itemsPg.getPage(".pyText(even)");
        ClipboardPage itemsEvenBg = itemsPg.getPage(".pyBackground(even)");
        ClipboardPage itemsEvenBord = itemsPg.getPage(".pyBorder(even)");
        String itemsEvenTextProp = property + ".pyStyles(Items).pyText(even)";
        String itemsEvenBgProp = property + ".pyStyles(Items).pyBackground(even)";
        String itemsEvenBordProp = property + ".pyStyles(Items).pyBorder(even)";
        // With banding off, even rows take the odd row's pages and paths, so both evenRow and
        // oddRow rules are still written but get identical text, background and border.
        if ("false".equals(rowBanding))
        {
            itemsEvenText = itemsPg.getPage(".pyText(odd)");
            itemsEvenBg = itemsPg.getPage(".pyBackground(odd)");
            itemsEvenBord = itemsPg.getPage(".pyBorder(odd)");
            itemsEvenTextProp = property + ".pyStyles(Items).pyText(odd)";
            itemsEvenBgProp = property + ".pyStyles(Items).pyBackground(odd)";
            itemsEvenBordProp = property + ".pyStyles(Items).pyBorder(odd)";
        }

        ClipboardPage itemsCategoryText = itemsPg.getPage(".pyText(Category)");
        ClipboardPage itemsCategoryBg = itemsPg.getPage(".pyBackground(Category)");
        ClipboardPage itemsCategoryBord = itemsPg.getPage(".pyBorder(Category)");
        String itemsCategoryTextProp = property + ".pyStyles(Items).pyText(Category)";
        String itemsCategoryBgProp = property + ".pyStyles(Items).pyBackground(Category)";
        String itemsCategoryBordProp = property + ".pyStyles(Items).pyBorder(Category)";

        // Secondary text is used only by the ac-secondary-option rules, both the format-scoped one
        // and the Standard-only one.
        ClipboardPage secondaryText = itemsPg.getPage(".pyText(Secondary)");
        String secondaryTextProp = property + ".pyStyles(Items).pyText(Secondary)";

        // The match style feeds the highlighted-match rule in the grid and, for Standard, the
        // generic span.match-highlight rule, where its pyUseCustom flag is also read.
        ClipboardPage matchHighlightText = itemsPg.getPage(".pyText(match)");
        String matchHighlightTextProp = property + ".pyStyles(Items).pyText(match)";

        //Generate the body
        tempCssDoc.append("\nINPUT." + styleName + " {");

        // The seven text generators run in a fixed order and each appends its declarations into
        // the open body rule.
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                bodyTextProp, "pzGetCSSFontFamily", "", bodyText);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                bodyTextProp, "pzGetCSSFontSize", "", bodyText);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                bodyTextProp, "pzGetCSSCustomAttributes", "", bodyText);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                bodyTextProp, "pzGetCSSFontColor", "", bodyText);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                bodyTextProp, "pzGetCSSFontWeight", "", bodyText);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                bodyTextProp, "pzGetCSSTextDecoration", "", bodyText);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                bodyTextProp, "pzGetCSSTextTransform", "", bodyText);

        //Generate background for Body Default
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                bodyBgProp, "pzGetCSSBackground", "", bodyBg);
        // Custom attributes come after the background but before the border in this rule, so any
        // border declarations appear last.
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                bodyBgProp, "pzGetCSSCustomAttributes", "", bodyBg);
        //Generate border for Body Default
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                bodyBordProp, "pzGetCSSBorder", "", bodyBord);


        // Non-standard formats scope the overlay rules to their own popover class
        String overlaySelector;
        // The comparison uses the raw name and is case-sensitive, so " Standard" or "standard"
        // gets a scoped popover selector, e.g. "Search Box" gives
        // ".pz-po-c.lookupPO.popover_ac_search_box"; an exact "Standard" keeps the bare
        // ".pz-po-c.lookupPO".
        if (!"Standard".equals(pyName))
        {
            overlaySelector = ".pz-po-c.lookupPO.popover_" + styleName;
        }
        else
        {
            overlaySelector = ".pz-po-c.lookupPO";
        }
        // Stem for the plain grid body inside the overlay; the row, cell and hover rules below add
        // their own tails to it.
        String gridTableSelector = overlaySelector + " div.gridDefault div.default td.mainGridTableCell DIV#gridBody_right";
        // Separate stem for categorized grids, which also include the PEGA_GRID_CONTENT container
        // and the gridTable element; it ends in a space, so later tails start a descendant
        // selector.
        String gridTableCategorizeSelector = overlaySelector + " div.gridDefault div.default div#PEGA_GRID_CONTENT div#gridBody_right TABLE.gridTable ";

        //Generate button on top
        tempCssDoc.append("\n}\n .combo-box ." + styleName + " + BUTTON, .combo-box ." + styleName + " + I + BUTTON { ");
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                bodyBgProp, "pzGetCSSBackground", "", bodyBg);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                bodyBordProp, "pzGetCSSBorder", "", bodyBord);

        // Written after the generated border, so within the same rule this declaration overrides
        // any left border the border generator emitted.
        tempCssDoc.append("\n\tborder-left: none; ");
        // The overlay container rule takes its border and background from whichever overlay source
        // was chosen above.
        tempCssDoc.append("\n}\n" + overlaySelector + " {");
        //Generate border for Items Overlay
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                overlayBordProp, "pzGetCSSBorder", "", overlayBord);
        //Generate background for Items Overlay
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                overlayBgProp, "pzGetCSSBackground", "", overlayBg);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                overlayBgProp, "pzGetCSSCustomAttributes", "", overlayBg);

        // Grid wrapper and header table borders are switched off inside the overlay so that only
        // the overlay's own border frames the list.
        tempCssDoc.append("\n}\n" + overlaySelector + " div.gridDefault div.default DIV#gridLayoutWrapper {\n\tborder:none;");

        tempCssDoc.append("\n}\n" + overlaySelector + " div.gridDefault div.default TABLE#gridHeaderTable {\n\tborder:none;");

        // The inner divs of a selected cell are made transparent so the RowFocus background set on
        // the cell itself shows through them.
        tempCssDoc.append("\n}\n" + gridTableSelector + " tr.cellCont td.gridCell.gridCellSelected div.divCont, " + gridTableSelector + " tr.cellCont td.gridCell.gridCellSelected div.oflowDiv {");
        tempCssDoc.append("\n\tbackground: transparent none;");

        // Text styling for the selected row comes from RowFocus and targets the spans inside the
        // selected cell.
        tempCssDoc.append("\n}\n" + gridTableSelector + " tr.cellCont td.gridCell.gridCellSelected span {");
        //Generate Text for Items RowFocus
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                itemsRowFocusTextProp, "pzGetCSSFontFamily", "", itemsRowFocusText);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                itemsRowFocusTextProp, "pzGetCSSFontSize", "", itemsRowFocusText);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                itemsRowFocusTextProp, "pzGetCSSFontColor", "", itemsRowFocusText);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                itemsRowFocusTextProp, "pzGetCSSFontWeight", "", itemsRowFocusText);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                itemsRowFocusTextProp, "pzGetCSSTextDecoration", "", itemsRowFocusText);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                itemsRowFocusTextProp, "pzGetCSSTextTransform", "", itemsRowFocusText);

        // Odd-row text is shared with the primary option span of the autocomplete-main layout;
        // that second selector is scoped only by the popover class, not by overlaySelector, e.g.
        // ".popover_ac_standard" for the Standard format.
        tempCssDoc.append("\n}\n" + gridTableSelector +
                " tr.oddRow td.gridCell span, " + ".popover_" + styleName + " .autocomplete-main span.ac-primary-option{");
        //Generate Text for Items Odd
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                itemsOddTextProp, "pzGetCSSFontFamily", "", itemsOddText);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                itemsOddTextProp, "pzGetCSSFontSize", "", itemsOddText);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                itemsOddTextProp, "pzGetCSSFontColor", "", itemsOddText);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                itemsOddTextProp, "pzGetCSSFontWeight", "", itemsOddText);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                itemsOddTextProp, "pzGetCSSTextDecoration", "", itemsOddText);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                itemsOddTextProp, "pzGetCSSTextTransform", "", itemsOddText);

        // Even rows read the even styles, or the odd ones when banding is off.
        tempCssDoc.append("\n}\n" + gridTableSelector + " tr.evenRow td.gridCell span {");
        //Generate Text for Items Even
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                itemsEvenTextProp, "pzGetCSSFontFamily", "", itemsEvenText);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                itemsEvenTextProp, "pzGetCSSFontSize", "", itemsEvenText);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                itemsEvenTextProp, "pzGetCSSFontColor", "", itemsEvenText);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                itemsEvenTextProp, "pzGetCSSFontWeight", "", itemsEvenText);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                itemsEvenTextProp, "pzGetCSSTextDecoration", "", itemsEvenText);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                itemsEvenTextProp, "pzGetCSSTextTransform", "", itemsEvenText);

        // Match highlighting targets a span.match-highlight nested inside a cell's span and takes
        // the Items match text style.
        tempCssDoc.append("\n}\n" + gridTableSelector + " tr.cellCont td.gridCell span span.match-highlight {");
        //Generate match hightlight
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                matchHighlightTextProp, "pzGetCSSFontFamily", "", matchHighlightText);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                matchHighlightTextProp, "pzGetCSSFontSize", "", matchHighlightText);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                matchHighlightTextProp, "pzGetCSSFontColor", "", matchHighlightText);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                matchHighlightTextProp, "pzGetCSSFontWeight", "", matchHighlightText);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                matchHighlightTextProp, "pzGetCSSTextDecoration", "", matchHighlightText);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                matchHighlightTextProp, "pzGetCSSTextTransform", "", matchHighlightText);

        // The selected cell's background and border use RowFocus and pair with the transparent
        // inner divs written earlier.
        tempCssDoc.append("\n}\n" + gridTableSelector + " tr.cellCont td.gridCell.gridCellSelected {");
        //Generate background for Items RowFocus
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                itemsRowFocusBgProp, "pzGetCSSBackground", "", itemsRowFocusBg);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                itemsRowFocusBgProp, "pzGetCSSCustomAttributes", "", itemsRowFocusBg);
        //Generate border for Items Row Focus
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                itemsRowFocusBordProp, "pzGetCSSBorder", "", itemsRowFocusBord);


        // Row rules put custom attributes last, after the border, so any declarations they produce
        // come after the generated background and border.
        tempCssDoc.append("\n}\n" + gridTableSelector + " tr.oddRow td.gridCell {");
        //Generate background for Items Odd
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                itemsOddBgProp, "pzGetCSSBackground", "", itemsOddBg);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                itemsOddBordProp, "pzGetCSSBorder", "", itemsOddBord);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                itemsOddBgProp, "pzGetCSSCustomAttributes", "", itemsOddBg);

        tempCssDoc.append("\n}\n" + gridTableSelector + " tr.evenRow td.gridCell {");
        //Generate background for Items Even
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                itemsEvenBgProp, "pzGetCSSBackground", "", itemsEvenBg);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                itemsEvenBordProp, "pzGetCSSBorder", "", itemsEvenBord);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                itemsEvenBgProp, "pzGetCSSCustomAttributes", "", itemsEvenBg);

        //Categorize Header
        tempCssDoc.append("\n}\n" + gridTableCategorizeSelector + " tr.grid-categorize-header td.gridCell {");
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                itemsCategoryBgProp, "pzGetCSSBackground", "", itemsCategoryBg);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                itemsCategoryBordProp, "pzGetCSSBorder", "", itemsCategoryBord);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                itemsCategoryBgProp, "pzGetCSSCustomAttributes", "", itemsCategoryBg);

        // Four selectors are joined with commas across four appends, and only the last ends with
        // "{", so the label, value, separator and count all share the Category text style.
        tempCssDoc.append("\n}\n" + gridTableCategorizeSelector + " tr.grid-categorize-header td.gridCell " +
                ".grid-content .grid-category-cell-label,");
        tempCssDoc.append("\n" + gridTableCategorizeSelector + " tr.grid-categorize-header td.gridCell " +
                ".grid-content .grid-category-cell-value,");
        tempCssDoc.append("\n" + gridTableCategorizeSelector + " tr.grid-categorize-header td.gridCell " +
                ".grid-content .grid-category-cell-seperator,");
        tempCssDoc.append("\n" + gridTableCategorizeSelector + " tr.grid-categorize-header td.gridCell " +
                ".grid-count{");
        //Generate Text for Items Category
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                itemsCategoryTextProp, "pzGetCSSFontFamily", "", itemsCategoryText);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                itemsCategoryTextProp, "pzGetCSSFontSize", "", itemsCategoryText);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                itemsCategoryTextProp, "pzGetCSSFontColor", "", itemsCategoryText);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                itemsCategoryTextProp, "pzGetCSSFontWeight", "", itemsCategoryText);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                itemsCategoryTextProp, "pzGetCSSTextDecoration", "", itemsCategoryText);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                itemsCategoryTextProp, "pzGetCSSTextTransform", "", itemsCategoryText);

        // Secondary option spans, both normal and last, are scoped by the format's popover class
        // and use the Items Secondary text style.
        tempCssDoc.append("\n}\n" +
                ".popover_" + styleName + " .autocomplete-main span.ac-secondary-option," + "\n\t" +
                ".popover_" + styleName + " .autocomplete-main span.ac-secondary-lastoption {");
        //Generate Text for Items Secondary
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                secondaryTextProp, "pzGetCSSFontFamily", "", secondaryText);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                secondaryTextProp, "pzGetCSSFontSize", "", secondaryText);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                secondaryTextProp, "pzGetCSSFontColor", "", secondaryText);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                secondaryTextProp, "pzGetCSSFontWeight", "", secondaryText);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                secondaryTextProp, "pzGetCSSTextDecoration", "", secondaryText);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                secondaryTextProp, "pzGetCSSTextTransform", "", secondaryText);

        // Rules for Hover of Items
        tempCssDoc.append("\n}\n" + gridTableSelector + " tr.cellCont td.cellHover { ");

        //Generate background for Items RowHover
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                itemsRowHoverBgProp, "pzGetCSSBackground", "", itemsRowHoverBg);
        //Generate border for Items Row Hover
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                itemsRowHoverBordProp, "pzGetCSSBorder", "", itemsRowHoverBord);
        // Custom attributes again follow the border, as in the other row rules.
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                itemsRowHoverBgProp, "pzGetCSSCustomAttributes", "", itemsRowHoverBg);

        // Hover text covers both ordinary cells and the content of category header cells that
        // carry cellHover.
        tempCssDoc.append("\n}\n" + gridTableSelector + " tr.cellCont td.cellHover span, "
                + gridTableCategorizeSelector + " tr.grid-categorize-header td.cellHover .grid-content {");

        //Generate Text for Items RowHover
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                itemsRowHoverTextProp, "pzGetCSSFontFamily", "", itemsRowHoverText);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                itemsRowHoverTextProp, "pzGetCSSFontSize", "", itemsRowHoverText);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                itemsRowHoverTextProp, "pzGetCSSFontColor", "", itemsRowHoverText);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                itemsRowHoverTextProp, "pzGetCSSFontWeight", "", itemsRowHoverText);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                itemsRowHoverTextProp, "pzGetCSSTextDecoration", "", itemsRowHoverText);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                itemsRowHoverTextProp, "pzGetCSSTextTransform", "", itemsRowHoverText);

        // Closes the final grid block; the state rules below open and close their own blocks.
        tempCssDoc.append("\n}");

        // The states are written Hover, Focus, Active; their selectors differ only in the
        // pseudo-class, so when an input matches several at once the later rule wins, e.g. a
        // hovered and focused input shows the Focus styling.
        generateAutoCompleteState(skinPage, isRTL, cssCache, property, "Hover", statesPg, styleName, tempCssDoc);
        generateAutoCompleteState(skinPage, isRTL, cssCache, property, "Focus", statesPg, styleName, tempCssDoc);
        generateAutoCompleteState(skinPage, isRTL, cssCache, property, "Active", statesPg, styleName, tempCssDoc);

        // Additional rules only for the Standard format
        if ("Standard".equals(pyName))
        {
            // Same button rule as the scoped one, but keyed on the generic autocomplete_input
            // class, with the left border again removed after the generated border.
            tempCssDoc.append("\n.combo-box .autocomplete_input + BUTTON,.combo-box .autocomplete_input + I + BUTTON { ");
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    bodyBgProp, "pzGetCSSBackground", "", bodyBg);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    bodyBordProp, "pzGetCSSBorder", "", bodyBord);
            tempCssDoc.append("\n\tborder-left: none; ");

            // secondary option text
            tempCssDoc.append("\n}\n" +
                    ".popover_ac_ .autocomplete-main span.ac-secondary-option," + "\n\t" +
                    ".popover_ac_ .autocomplete-main span.ac-secondary-lastoption {");
            //Generate Text for Items Secondary
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    secondaryTextProp, "pzGetCSSFontFamily", "", secondaryText);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    secondaryTextProp, "pzGetCSSFontSize", "", secondaryText);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    secondaryTextProp, "pzGetCSSFontColor", "", secondaryText);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    secondaryTextProp, "pzGetCSSFontWeight", "", secondaryText);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    secondaryTextProp, "pzGetCSSTextDecoration", "", secondaryText);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    secondaryTextProp, "pzGetCSSTextTransform", "", secondaryText);

            // Primary options under that popover class take the odd-row text, matching the scoped
            // primary option rule.
            tempCssDoc.append("\n}\n.popover_ac_ .autocomplete-main span.ac-primary-option{");
            //Generate Text for Items Odd
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    itemsOddTextProp, "pzGetCSSFontFamily", "", itemsOddText);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    itemsOddTextProp, "pzGetCSSFontSize", "", itemsOddText);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    itemsOddTextProp, "pzGetCSSFontColor", "", itemsOddText);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    itemsOddTextProp, "pzGetCSSFontWeight", "", itemsOddText);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    itemsOddTextProp, "pzGetCSSTextDecoration", "", itemsOddText);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    itemsOddTextProp, "pzGetCSSTextTransform", "", itemsOddText);

            // body background, font, color
            tempCssDoc.append("\n}\nINPUT.autocomplete_input{");
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    bodyTextProp, "pzGetCSSFontFamily", "", bodyText);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    bodyTextProp, "pzGetCSSFontSize", "", bodyText);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    bodyTextProp, "pzGetCSSCustomAttributes", "", bodyText);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    bodyTextProp, "pzGetCSSFontColor", "", bodyText);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    bodyTextProp, "pzGetCSSFontWeight", "", bodyText);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    bodyTextProp, "pzGetCSSTextDecoration", "", bodyText);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    bodyTextProp, "pzGetCSSTextTransform", "", bodyText);

            //Generate background for Body Default
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    bodyBgProp, "pzGetCSSBackground", "", bodyBg);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    bodyBgProp, "pzGetCSSCustomAttributes", "", bodyBg);
            //Generate border for Body Default
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    bodyBordProp, "pzGetCSSBorder", "", bodyBord);


            // The menu takes the body background but the odd-row text color.
            tempCssDoc.append("\n}\n.autocomplete_menu{");

            // body bg, font color
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    bodyBgProp, "pzGetCSSBackground", "", bodyBg);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    bodyBgProp, "pzGetCSSCustomAttributes", "", bodyBg);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    itemsOddTextProp, "pzGetCSSFontColor", "", itemsOddText);

            // Fixed layout declarations come first, followed by odd-row font, background, border
            // and custom attributes for the unselected item.
            tempCssDoc.append("\n}\n.autocomplete_normal{\n\twidth:100%;\n\tfont-style: normal;\n\tvertical-align:top;\n\toverflow:visible;\n\tdisplay:table;");
            // normal: odd background, border, font
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    itemsOddTextProp, "pzGetCSSFontFamily", "", itemsOddText);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    itemsOddTextProp, "pzGetCSSFontSize", "", itemsOddText);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    itemsOddTextProp, "pzGetCSSFontColor", "", itemsOddText);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    itemsOddBgProp, "pzGetCSSBackground", "", itemsOddBg);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    itemsOddBordProp, "pzGetCSSBorder", "", itemsOddBord);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    itemsOddTextProp, "pzGetCSSFontWeight", "", itemsOddText);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    itemsOddTextProp, "pzGetCSSTextDecoration", "", itemsOddText);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    itemsOddTextProp, "pzGetCSSTextTransform", "", itemsOddText);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    itemsOddBgProp, "pzGetCSSCustomAttributes", "", itemsOddBg);

            // highlight: row focus background, border, font
            tempCssDoc.append("\n}\n.autocomplete_highlight{\n\twidth:100%;\n\tfont-style: normal;\n\tvertical-align:top;\n\toverflow: visible;\n\tdisplay: table;");
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    itemsRowFocusTextProp, "pzGetCSSFontFamily", "", itemsRowFocusText);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    itemsRowFocusTextProp, "pzGetCSSFontSize", "", itemsRowFocusText);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    itemsRowFocusTextProp, "pzGetCSSCustomAttributes", "", itemsRowFocusText);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    itemsRowFocusTextProp, "pzGetCSSFontColor", "", itemsRowFocusText);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    itemsRowFocusTextProp, "pzGetCSSFontWeight", "", itemsRowFocusText);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    itemsRowFocusTextProp, "pzGetCSSTextDecoration", "", itemsRowFocusText);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    itemsRowFocusTextProp, "pzGetCSSTextTransform", "", itemsRowFocusText);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    itemsRowFocusBgProp, "pzGetCSSBackground", "", itemsRowFocusBg);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    itemsRowFocusBgProp, "pzGetCSSCustomAttributes", "", itemsRowFocusBg);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    itemsRowFocusBordProp, "pzGetCSSBorder", "", itemsRowFocusBord);

            // The menu container only takes the body border.
            tempCssDoc.append("\n}\n.autocomplete_main {");

            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    bodyBordProp, "pzGetCSSBorder", "", bodyBord);

            // spanCategory
            tempCssDoc.append("\n}\n.spanCategory{\n\t font-weight:bold;\n\tclear: left;\n\tfloat:none;\n\tvertical-align: top;");
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    itemsRowFocusTextProp, "pzGetCSSFontFamily", "", itemsRowFocusText);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    bodyTextProp, "pzGetCSSCustomAttributes", "", bodyText);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    itemsRowFocusTextProp, "pzGetCSSFontSize", "", itemsRowFocusText);

            // spanDisplay
            tempCssDoc.append("\n}\n.spanDisplay{\n\tfloat: left;\n\twidth: 65%;\n\tvertical-align: top;\n\tword-wrap: break-word;");
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    itemsRowFocusTextProp, "pzGetCSSFontFamily", "", itemsRowFocusText);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    bodyTextProp, "pzGetCSSCustomAttributes", "", bodyText);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    itemsRowFocusTextProp, "pzGetCSSFontSize", "", itemsRowFocusText);

            // spanOptional
            tempCssDoc.append("\n}\n.spanOptional {\n\tfloat: right;\n\twidth: 30%;\n\tvertical-align:top;\n\tword-wrap: break-word;");
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    itemsRowFocusTextProp, "pzGetCSSFontFamily", "", itemsRowFocusText);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    bodyTextProp, "pzGetCSSCustomAttributes", "", bodyText);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    itemsRowFocusTextProp, "pzGetCSSFontSize", "", itemsRowFocusText);

            // Closes the optional span rule and writes two complete rules, so the next append
            // opens its block without a leading "\n}".
            tempCssDoc.append("\n}\n.autocomplete_highlight .spanHighlight{\n\tfont-style: normal;\n\tfont-weight: bold;\n}" +
                    "\n.autocomplete_normal .spanHighlight{\n\tfont-weight: bold;\n}");

            tempCssDoc.append("\n span.match-highlight{");
            // Only a pyUseCustom value that is present and false selects the generator; when the
            // flag is absent or true, the literal pyMatchHighlightFontWeight value is written as
            // font-weight instead.
            ClipboardProperty useCustomProp = matchHighlightText.getIfPresent(".pyUseCustom");
            if ((useCustomProp != null) && (useCustomProp.toBoolean() == false))
            {
                CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                        matchHighlightTextProp, "pzGetCSSFontWeight", "", matchHighlightText);
            }
            else
            {
                tempCssDoc.append("\n\t font-weight:" + matchHighlightText.getString(".pyMatchHighlightFontWeight") + ";");
            }
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache,
                    matchHighlightTextProp, "pzGetCSSCustomAttributes", "", matchHighlightText);
            tempCssDoc.append("\n}");

        }

        // append to cssDoc
        cssDoc.append(tempCssDoc);
    }

    /**
     * Returns the first page named exactly "Standard" among skin element 35's own formats, then
     * among its inherited formats, so an own format wins over an inherited one; returns null when
     * neither list has one.
     */
    private static ClipboardPage getStandardOverlay(ClipboardPage skinPage)
    {
        ClipboardProperty overlayElement = skinPage.getProperty(".pyElements(35)");

        // Each list entry holds a page value, and getStringIfPresent is used for the name lookup
        // on that page.
        Iterator<ClipboardProperty> iterator = overlayElement.getProperty(".pyFormats").iterator();
        while (iterator.hasNext())
        {
            ClipboardPage p = iterator.next().getPageValue();
            if ("Standard".equals(p.getStringIfPresent(".pyName")))
            {
                return p;
            }
        }
        // Searched only after no own format matched.
        iterator = overlayElement.getProperty(".pyInheritedFormats").iterator();
        while (iterator.hasNext())
        {
            ClipboardPage p = iterator.next().getPageValue();
            if ("Standard".equals(p.getStringIfPresent(".pyName")))
            {
                return p;
            }
        }

        return null;
    }

    /**
     * Writes one state rule for state, which must be "Hover", "Focus" or "Active" as passed by
     * execute, or nothing at all when its config is "Default". When pySame is true, the Hover
     * config is used for every state. Otherwise the key is built from the state name, e.g. "Focus"
     * reads pyElementFocusStateStyleConfig.
     */
    private static void generateAutoCompleteState(ClipboardPage skinPage, boolean isRTL, Map cssCache, String property,
            String state, ClipboardPage statesPg, String styleName, StringBuilder tempCssDoc)
    {
        boolean pySame = statesPg.getBoolean("pySame");
        String stateStyleConfig = pySame ? statesPg.getString("pyElementHoverStateStyleConfig") : statesPg
                .getString("pyElement" + state + "StateStyleConfig");

        // The Default config needs no state styles
        if ("Default".equalsIgnoreCase(stateStyleConfig))
        {
            return;
        }

        // A non-empty style name other than "ac_standard" (compared case-insensitively) scopes the
        // rule to that class, e.g. "ac_search_box" with "Focus" gives
        // input.autocomplete_input.ac_search_box[type="text"]:not([disabled]):focus; otherwise the
        // rule covers every autocomplete input.
        if (!("".equals(styleName)) && !("ac_standard".equalsIgnoreCase(styleName)))
        {
            tempCssDoc.append("\n/* Autocomplete element states(hover, focus, active) styles for standard format*/");
            tempCssDoc.append("\ninput.autocomplete_input." + styleName + "[type=\"text\"]:not([disabled]):" + state.toLowerCase() + " {");
        }
        else
        {
            tempCssDoc.append("\n/* Autocomplete element states(hover, focus, active) styles for standard format*/");
            tempCssDoc.append("\ninput.autocomplete_input[type=\"text\"]:not([disabled]):" + state.toLowerCase() + " {");
        }

        // Custom config delegates to CSSGen.pzGetStatesCSS and Auto writes outline styling; any
        // other value leaves the rule body empty, but the rule is still closed below.
        if ("Custom".equalsIgnoreCase(stateStyleConfig))
        {
            CSSGen.pzGetStatesCSS(tempCssDoc, skinPage, isRTL, cssCache, property, statesPg, state);
        }
        else if ("Auto".equalsIgnoreCase(stateStyleConfig))
        {
            generateAutoConfigStateStyles(skinPage, tempCssDoc, state, "autocomplete", pySame);
        }

        tempCssDoc.append("\n}");

        // IE specific rule.
        if ("Auto".equalsIgnoreCase(stateStyleConfig))
        {
            tempCssDoc.append("\n/* Autocomplete element states for standard format, IE specific as outline-offset is not supported*/");
            tempCssDoc.append("\n.ie input.autocomplete_input[type=\"text\"]:not([disabled]):" + state.toLowerCase() + " {");

            String color = CSSGenUtilities.getLinkMixinColor(skinPage);

            // Hover and active get a 1px shadow and focus gets 2px, the same widths that
            // generateAutoConfigStateStyles uses for outlines when pySame is false.
            if ("hover".equalsIgnoreCase(state) || "active".equalsIgnoreCase(state))
            {
                tempCssDoc.append("\n\tbox-shadow:inset 0px 0px 0px 1px " + color + ";");
            }
            else
            {
                tempCssDoc.append("\n\tbox-shadow:inset 0px 0px 0px 2px " + color + ";");
            }

            tempCssDoc.append("\n\toutline:none;");

            tempCssDoc.append("\n}");

            // IE Edge specific rule.
            tempCssDoc.append("\n/* Autocomplete element states styles for " + styleName + " format, IE edge specific */");
            tempCssDoc.append("\n.edge input.autocomplete_input[type=\"text\"]:not([disabled]):" + state.toLowerCase() + " {");

            if ("hover".equalsIgnoreCase(state) || "active".equalsIgnoreCase(state))
            {
                tempCssDoc.append("\n\tbox-shadow:inset 0px 0px 0px 1px " + color + ";");
            }
            else
            {
                tempCssDoc.append("\n\tbox-shadow:inset 0px 0px 0px 2px " + color + ";");
            }

            tempCssDoc.append("\n\toutline:none;");

            tempCssDoc.append("\n}");

        }
    }

    // Outline styles for the automatic state style config
    private static void generateAutoConfigStateStyles(ClipboardPage skinPage, StringBuilder tempCssDoc, String state,
            String controlname, boolean pySame)
    {
        // The same link mixin color is used for the outline and as the base of the active
        // background.
        String color = CSSGenUtilities.getLinkMixinColor(skinPage);

        tempCssDoc.append("\n\toutline-style:solid;");
        tempCssDoc.append("\n\toutline-color:" + color + ";");

        // Kept only when no branch below matches, i.e. pySame is false and the state is not hover,
        // focus or active.
        String output = "0px";

        // The outer test is false only for hover with pySame false; the inner test sends focus,
        // and every state when pySame is true, to the 2px branch.
        if (pySame || !("hover".equalsIgnoreCase(state)))
        {
            if (!pySame && !("focus".equalsIgnoreCase(state)))
            {
                if (!pySame && "active".equalsIgnoreCase(state))
                {
                    tempCssDoc.append("\n\toutline-width:1px;");
                    // The offset is -1px only for the "autocomplete" control name, which is the
                    // only name this class passes; any other name gets 0px.
                    output = "autocomplete".equalsIgnoreCase(controlname) ? "-1px" : "0px";

                    Color baseColor = checkFormat(color);
                    // Masking getRGB with 0xffffff drops the alpha byte, and %06x pads to six
                    // lowercase hex digits, e.g. an opaque color with red 10, green 11 and blue 12
                    // gives 0xff0a0b0c, then 0x0a0b0c, then "#0a0b0c"; that value and the alpha
                    // "0.1" go to convertToRGBA.
                    String cActive = convertToRGBA(String.format("#%06x", baseColor.getRGB() & 0xffffff), "0.1");
                    tempCssDoc.append("\n\tbackground-color:" + cActive + ";");
                }
            }
            else
            {
                tempCssDoc.append("\n\toutline-width:2px;");
                output = "-2px";
            }
        }
        else
        {
            tempCssDoc.append("\n\toutline-width:1px;");
            output = "autocomplete".equalsIgnoreCase(controlname) ? "-1px" : "0px";
        }

        // Always written, even when no width was set, so every Auto state rule ends with an
        // outline-offset.
        tempCssDoc.append("\n\toutline-offset:" + output + ";");
    }
}
