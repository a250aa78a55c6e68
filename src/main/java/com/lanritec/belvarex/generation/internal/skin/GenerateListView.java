/*
 * Builds the CSS for data labels, data tables, list views and list-to-list widgets as text in a
 * shared StringBuilder, using one skin's style pages. The single static execute method reads the
 * column header and row style pages under basePage. It builds a matching property path for each
 * page by putting property in front, and passes each page and path pair, with a generator name, to
 * CSSGen.pzGetCSS, mixing in fixed declarations of its own. Many rules also read pages and paths
 * that the cache map must already hold, under keys such as GeneralLabelsTextLabelPage,
 * generalPageTextProp and InputsNormalBgPage. At the end it writes the column header border and
 * selected row pages and paths back into the same cache, so the order in which skin steps run
 * against that map matters.
 */
package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Map;

/**
 * Appends the list view, data table and list-to-list CSS rules to the buffer and stores the column header border
 * and selected row pages and property names in the cache.
 */
public final class GenerateListView extends SkinUtilities {
    /**
     * Holding the registered version string in a static field makes the registration run once,
     * when the class is initialized.
     */
    private static final String VERSION = ModuleVersion.register("$Id: GenerateListView.java 207693 2016-08-11 23:17:59Z SampleAuthor $");

    /**
     * Appends each rule to Buffers in a fixed order and returns nothing; the results are the added
     * text plus the six cache entries written at the end. skin and isRTL are only handed on to
     * pzGetCSS, property is the path prefix for basePage, and cache is read here, passed on, and
     * written at the end. Each rule opens with a selector and brace, is filled by pzGetCSS calls
     * and literal declarations, and is closed by its own append of a brace, so removing a closing
     * append merges every later rule into the open one.
     */
    public static void execute(StringBuilder Buffers, ClipboardPage skin, boolean isRTL, Map cache, String property,
            ClipboardPage basePage) {

        // Column headers: Text, Background, Border
        ClipboardPage ColumnHeaderAll = basePage.getPage(".pyStyles(ColumnHeader)");
        // The text, background and border of column headers all come from the Default entry of the
        // column header styles page.
        ClipboardPage ColumnHeaderText = ColumnHeaderAll.getPage(".pyText(Default)");
        ClipboardPage ColumnHeaderBg = ColumnHeaderAll.getPage(".pyBackground(Default)");
        ClipboardPage ColumnHeaderBorder = ColumnHeaderAll.getPage(".pyBorder(Default)");

        // column headers property names, also used by cache 
        String Prop_ColumnHeaderText = property + ".pyStyles(ColumnHeader).pyText(Default)";
        // Each path repeats the getPage chain of its page with property in front; for example,
        // property "Skin" gives "Skin.pyStyles(ColumnHeader).pyBackground(Default)". Path and page
        // must stay in step, because pzGetCSS receives both for the same declaration.
        String Prop_ColumnHeaderBg = property + ".pyStyles(ColumnHeader).pyBackground(Default)";
        String Prop_ColumnHeaderBorder = property + ".pyStyles(ColumnHeader).pyBorder(Default)";

        // Header height from the local column header styles
        String pyHeight = ColumnHeaderAll.getString(".pyHeight");

        // Rows: Border, and Text and Background for odd, even, selected, and category 
        ClipboardPage RowsAll = basePage.getPage(".pyStyles(Rows)");
        // This border comes from the Default border entry of the row styles; it becomes the outer
        // border of table.dataTable and div.lvTableContainer below.
        ClipboardPage RowS_Border = RowsAll.getPage(".pyBorder(Default)");
        String Prop_RowS_Border = property + ".pyStyles(Rows).pyBorder(Default)";
        // The pages read from the Odd entry feed tr.dataTableOddRow, the non-shaded list rows and
        // .ViewRowUnSelectedStyle.
        ClipboardPage RowG_Text = RowsAll.getPage(".pyText(Odd)");
        ClipboardPage RowG_Background = RowsAll.getPage(".pyBackground(Odd)");
        String Prop_RowG_Text = property + ".pyStyles(Rows).pyText(Odd)";
        String Prop_RowG_Background = property + ".pyStyles(Rows).pyBackground(Odd)";
        // The pages read from the Even entry feed the data label and value cells,
        // tr.dataTableEvenRow and the shaded list rows.
        ClipboardPage RowE_Text = RowsAll.getPage(".pyText(Even)");
        ClipboardPage RowE_Background = RowsAll.getPage(".pyBackground(Even)");
        String Prop_RowE_Text = property + ".pyStyles(Rows).pyText(Even)";
        String Prop_RowE_Background = property + ".pyStyles(Rows).pyBackground(Even)";
        // The pages read from the Selected entry feed the selected row rules and
        // li.listtolist_liselected, and they are also published to the cache at the end.
        ClipboardPage RowS_Text = RowsAll.getPage(".pyText(Selected)");
        ClipboardPage RowS_Background = RowsAll.getPage(".pyBackground(Selected)");
        String Prop_RowS_Text = property + ".pyStyles(Rows).pyText(Selected)";
        String Prop_RowS_Background = property + ".pyStyles(Rows).pyBackground(Selected)";
        // The Category pages are used only by .CategoryStyle and its td cells.
        ClipboardPage RowC_Text = RowsAll.getPage(".pyText(Category)");
        ClipboardPage RowC_Background = RowsAll.getPage(".pyBackground(Category)");
        String Prop_RowC_Text = property + ".pyStyles(Rows).pyText(Category)";
        String Prop_RowC_Background = property + ".pyStyles(Rows).pyBackground(Category)";


        // .dataLabelCell takes its background and font color from the Even row pages, and its
        // alignment, family and custom attributes from the label page held in the cache. Because
        // border: none is written before the label custom attributes, any border those attributes
        // emit comes later in the block and takes precedence.
        Buffers.append("\n.dataLabelCell {");
        // Wherever a rule sets a background, custom attributes from the same page and path follow
        // at once. Anything they declare therefore comes after the background value and, for the
        // same property, overrides it.
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowE_Background, "pzGetCSSBackground", "", RowE_Background);

        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowE_Background, "pzGetCSSCustomAttributes", "", RowE_Background);
        // Font color comes from the Even text page, which is a separate page from the Even
        // background page.
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowE_Text, "pzGetCSSFontColor", "", RowE_Text);
        Buffers.append("\n\tborder: none;");
        // The label page and its path are fetched from the cache at each call. Map.get returns
        // null for a missing key, and the cast passes that null on to pzGetCSS unchanged.
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("GeneralLabelsTextLabelProp"), "pzGetCSSFontAlign", "",
                (ClipboardPage) cache.get("GeneralLabelsTextLabelPage"));
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("GeneralLabelsTextLabelProp"), "pzGetCSSFontFamily", "",
                (ClipboardPage) cache.get("GeneralLabelsTextLabelPage"));
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("GeneralLabelsTextLabelProp"), "pzGetCSSCustomAttributes", "",
                (ClipboardPage) cache.get("GeneralLabelsTextLabelPage"));
        Buffers.append("\n}");

        // This rule has the same shape as .dataLabelCell, except that alignment, family and custom
        // attributes come from the GeneralLabelsTextField entries instead of the label entries.
        Buffers.append("\n.dataLabelForCell {");
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowE_Background, "pzGetCSSBackground", "", RowE_Background);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowE_Background, "pzGetCSSCustomAttributes", "", RowE_Background);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowE_Text, "pzGetCSSFontColor", "", RowE_Text);
        Buffers.append("\n\tborder: none;");
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("GeneralLabelsTextFieldProp"), "pzGetCSSFontAlign", "",
                (ClipboardPage) cache.get("GeneralLabelsTextFieldPage"));
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("GeneralLabelsTextFieldProp"), "pzGetCSSFontFamily", "",
                (ClipboardPage) cache.get("GeneralLabelsTextFieldPage"));
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("GeneralLabelsTextFieldProp"), "pzGetCSSCustomAttributes", "",
                (ClipboardPage) cache.get("GeneralLabelsTextFieldPage"));
        Buffers.append("\n}");

        // The read-write label rule has no background and no border. It adds font size to the
        // label typography, and writes the Even font color last, so that color wins over any color
        // the label custom attributes declare.
        Buffers.append("\n.dataLabelCellReadWrite{");
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("GeneralLabelsTextLabelProp"), "pzGetCSSFontFamily", "",
                (ClipboardPage) cache.get("GeneralLabelsTextLabelPage"));
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("GeneralLabelsTextLabelProp"), "pzGetCSSFontSize", "",
                (ClipboardPage) cache.get("GeneralLabelsTextLabelPage"));
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("GeneralLabelsTextLabelProp"), "pzGetCSSFontAlign", "",
                (ClipboardPage) cache.get("GeneralLabelsTextLabelPage"));
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("GeneralLabelsTextLabelProp"), "pzGetCSSCustomAttributes", "",
                (ClipboardPage) cache.get("GeneralLabelsTextLabelPage"));
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowE_Text, "pzGetCSSFontColor", "", RowE_Text);
        Buffers.append("\n}");

        // Read-write field cells mirror the read-write label rule, using the
        // GeneralLabelsTextField entries; the Even font color again comes last.
        Buffers.append("\n.dataLabelForCellReadWrite {");
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("GeneralLabelsTextFieldProp"), "pzGetCSSFontAlign", "",
                (ClipboardPage) cache.get("GeneralLabelsTextFieldPage"));
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("GeneralLabelsTextFieldProp"), "pzGetCSSFontSize", "",
                (ClipboardPage) cache.get("GeneralLabelsTextFieldPage"));
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("GeneralLabelsTextFieldProp"), "pzGetCSSFontFamily", "",
                (ClipboardPage) cache.get("GeneralLabelsTextFieldPage"));
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("GeneralLabelsTextFieldProp"), "pzGetCSSCustomAttributes", "",
                (ClipboardPage) cache.get("GeneralLabelsTextFieldPage"));
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowE_Text, "pzGetCSSFontColor", "", RowE_Text);
        Buffers.append("\n}");

        // .dataValueCell mixes three sources: size, weight, decoration and transform from the
        // label page, family and custom attributes from the general page text, and color and
        // background from the Even row pages.
        Buffers.append("\n.dataValueCell {");
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("GeneralLabelsTextLabelProp"), "pzGetCSSFontSize", "",
                (ClipboardPage) cache.get("GeneralLabelsTextLabelPage"));
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("GeneralLabelsTextLabelProp"), "pzGetCSSFontWeight", "",
                (ClipboardPage) cache.get("GeneralLabelsTextLabelPage"));
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("GeneralLabelsTextLabelProp"), "pzGetCSSTextDecoration", "",
                (ClipboardPage) cache.get("GeneralLabelsTextLabelPage"));
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("GeneralLabelsTextLabelProp"), "pzGetCSSTextTransform", "",
                (ClipboardPage) cache.get("GeneralLabelsTextLabelPage"));
        // Family comes from the general page text here, even though the other font values in this
        // rule come from the label page.
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("generalPageTextProp"), "pzGetCSSFontFamily", "",
                (ClipboardPage) cache.get("generalPageTextPage"));
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("generalPageTextProp"), "pzGetCSSCustomAttributes", "",
                (ClipboardPage) cache.get("generalPageTextPage"));
        // This left alignment is literal and the same whatever isRTL is. Since it follows the
        // general page custom attributes, it overrides any text-align they emit.
        Buffers.append("\n\ttext-align: left;");
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowE_Text, "pzGetCSSFontColor", "", RowE_Text);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowE_Background, "pzGetCSSBackground", "", RowE_Background);

        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowE_Background, "pzGetCSSCustomAttributes", "", RowE_Background);
        // border: none comes after the Even background custom attributes, so it overrides any
        // border they declare.
        Buffers.append("\n\tborder: none;");
        Buffers.append("\n}");

        Buffers.append("\n\n/* Data tables with arbitrary # cols */\n");

        Buffers.append("\ntable.dataTable {");
        // The whole data table gets the Default row border, the same border that
        // div.lvTableContainer receives below.
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowS_Border, "pzGetCSSBorder", "", RowS_Border);
        Buffers.append("\n}");


        // All three header alignment classes get the same column header background, border and
        // font declarations, and each ends with the height built from pyHeight.
        Buffers.append("\n.dataTableHeadCenter, .dataTableHeadLeft, .dataTableHeadRight {");

        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_ColumnHeaderBg, "pzGetCSSBackground", "", ColumnHeaderBg);

        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_ColumnHeaderBg, "pzGetCSSCustomAttributes", "", ColumnHeaderBg);
        // The header border is written after the background custom attributes, so a border
        // declared by those attributes is overridden.
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_ColumnHeaderBorder, "pzGetCSSBorder", "", ColumnHeaderBorder);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_ColumnHeaderText, "pzGetCSSFontSize", "", ColumnHeaderText);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_ColumnHeaderText, "pzGetCSSFontFamily", "", ColumnHeaderText);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_ColumnHeaderText, "pzGetCSSFontColor", "", ColumnHeaderText);

        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_ColumnHeaderText, "pzGetCSSCustomAttributes", "", ColumnHeaderText);
        // pyHeight is inserted as read and followed by px, so it must be a bare number. A stored
        // value of 24 gives height: 24px;, while a stored 24px would give height: 24pxpx;.
        Buffers.append("\n\theight: " + pyHeight + "px;");
        Buffers.append("\n}");

        // The even and odd row rules have the same shape. The only difference is which pair of
        // pages they read: Even pages here, Odd pages in the next rule.
        Buffers.append("\ntr.dataTableEvenRow {");
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowE_Background, "pzGetCSSBackground", "", RowE_Background);

        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowE_Background, "pzGetCSSCustomAttributes", "", RowE_Background);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowE_Text, "pzGetCSSFontColor", "", RowE_Text);
        // Row rules set weight, decoration and transform but no family or size; the cell family is
        // set by the body cell rule below.
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowE_Text, "pzGetCSSFontWeight", "", RowE_Text);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowE_Text, "pzGetCSSTextDecoration", "", RowE_Text);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowE_Text, "pzGetCSSTextTransform", "", RowE_Text);
        Buffers.append("\n}");

        Buffers.append("\ntr.dataTableOddRow {");
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowG_Background, "pzGetCSSBackground", "", RowG_Background);

        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowG_Background, "pzGetCSSCustomAttributes", "", RowG_Background);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowG_Text, "pzGetCSSFontColor", "", RowG_Text);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowG_Text, "pzGetCSSFontWeight", "", RowG_Text);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowG_Text, "pzGetCSSTextDecoration", "", RowG_Text);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowG_Text, "pzGetCSSTextTransform", "", RowG_Text);
        Buffers.append("\n}");

        // Body cells of every alignment get only the general page font family and custom
        // attributes.
        Buffers.append("\n.dataTableBodyCenter, .dataTableBodyLeft, .dataTableBodyRight {");
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("generalPageTextProp"), "pzGetCSSFontFamily", "",
                (ClipboardPage) cache.get("generalPageTextPage"));
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("generalPageTextProp"), "pzGetCSSCustomAttributes", "",
                (ClipboardPage) cache.get("generalPageTextPage"));

        Buffers.append("\n}");

        Buffers.append("\n\n/* LIST STYLES  -  Reports Styles (List views) */\n");

        Buffers.append("\n/* Container for system data */");
        // Div#vKeys is hidden by a literal rule; no skin value is read for it.
        Buffers.append("\nDiv#vKeys {").append("\n\tdisplay:none;").append("\n}");

        Buffers.append("\n/* for embedded listiews - height for lvTableContainer is set by viewcommonscripts */");
        Buffers.append("\ndiv.lvTableContainer {");
        // The list table container uses the same Default row border as table.dataTable.
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowS_Border, "pzGetCSSBorder", "", RowS_Border);
        Buffers.append("\n}");

        // The 3px left margin is literal and does not switch sides for isRTL.
        Buffers.append("\n.lvInputSelection {").append("\n\tmargin-left:3px;").append("\n}");

        // .CategoryStyle takes its background and custom attributes from the Category pages and
        // adds a pointer cursor and 2px padding. Its typography has three sources: family and
        // custom attributes from the general page text, size from the label page, and color,
        // weight, decoration and transform from the Category text page.
        Buffers.append("\n.CategoryStyle {");
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowC_Background, "pzGetCSSBackground", "", RowC_Background);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowC_Background, "pzGetCSSCustomAttributes", "", RowC_Background);
        Buffers.append("\n\tcursor: pointer;");
        Buffers.append("\n\tpadding: 2px;");
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("generalPageTextProp"), "pzGetCSSFontFamily", "",
                (ClipboardPage) cache.get("generalPageTextPage"));
        // The size comes from the label entries, not from the general page text entries used for
        // family on either side of this call.
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("GeneralLabelsTextLabelProp"), "pzGetCSSFontSize", "",
                (ClipboardPage) cache.get("GeneralLabelsTextLabelPage"));
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("generalPageTextProp"), "pzGetCSSCustomAttributes", "",
                (ClipboardPage) cache.get("generalPageTextPage"));
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowC_Text, "pzGetCSSFontColor", "", RowC_Text);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowC_Text, "pzGetCSSFontWeight", "", RowC_Text);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowC_Text, "pzGetCSSTextDecoration", "", RowC_Text);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowC_Text, "pzGetCSSTextTransform", "", RowC_Text);
        Buffers.append("\n}");

        // The same typography is repeated on the td cells. A value inherited from the row loses to
        // any rule that targets td directly, so repeating it keeps it on the cells.
        Buffers.append("\n.CategoryStyle td {");
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("generalPageTextProp"), "pzGetCSSFontFamily", "",
                (ClipboardPage) cache.get("generalPageTextPage"));
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("GeneralLabelsTextLabelProp"), "pzGetCSSFontSize", "",
                (ClipboardPage) cache.get("GeneralLabelsTextLabelPage"));
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("generalPageTextProp"), "pzGetCSSCustomAttributes", "",
                (ClipboardPage) cache.get("generalPageTextPage"));
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowC_Text, "pzGetCSSFontColor", "", RowC_Text);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowC_Text, "pzGetCSSFontWeight", "", RowC_Text);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowC_Text, "pzGetCSSTextDecoration", "", RowC_Text);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowC_Text, "pzGetCSSTextTransform", "", RowC_Text);
        Buffers.append("\n}");

        // .listTableHeaderStyle draws every skin value from the column header pages. It then
        // writes bold weight and no text decoration as literals after the custom attributes, so
        // those two override any weight or decoration the attributes emit.
        Buffers.append("\n.listTableHeaderStyle {");
        Buffers.append("\n\tpadding-left: 5px;");
        Buffers.append("\n\tpadding-right: 2px;");
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_ColumnHeaderText, "pzGetCSSFontFamily", "", ColumnHeaderText);
        // The border is emitted between family and color; the order matters only where two
        // generated declarations set the same property.
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_ColumnHeaderBorder, "pzGetCSSBorder", "", ColumnHeaderBorder);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_ColumnHeaderText, "pzGetCSSFontColor", "", ColumnHeaderText);

        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_ColumnHeaderText, "pzGetCSSCustomAttributes", "", ColumnHeaderText);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_ColumnHeaderBg, "pzGetCSSBackground", "", ColumnHeaderBg);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_ColumnHeaderBg, "pzGetCSSCustomAttributes", "", ColumnHeaderBg);
        Buffers.append("\n\tfont-weight: bold;");
        // Size is written after the bold literal, but the two set different properties and do not
        // affect each other.
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_ColumnHeaderText, "pzGetCSSFontSize", "", ColumnHeaderText);
        Buffers.append("\n\ttext-decoration: none;");
        Buffers.append("\n\theight: " + pyHeight + "px;");
        Buffers.append("\n}");
        // Each link state in the header gets its own copy of the header family, color, size,
        // custom attributes, bold weight and padding, so that its values are set on the link
        // itself and not only on the header cell.
        Buffers.append("\n.listTableHeaderStyle A, .listTableHeaderStyle A:link, .listTableHeaderStyle A:visited, .listTableHeaderStyle A:hover {");
        Buffers.append("\n\tpadding-left: 5px;");
        Buffers.append("\n\tpadding-right: 2px;");
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_ColumnHeaderText, "pzGetCSSFontFamily", "", ColumnHeaderText);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_ColumnHeaderText, "pzGetCSSFontColor", "", ColumnHeaderText);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_ColumnHeaderText, "pzGetCSSFontSize", "", ColumnHeaderText);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_ColumnHeaderText, "pzGetCSSCustomAttributes", "", ColumnHeaderText);
        Buffers.append("\n\tfont-weight: bold;");
        Buffers.append("\n}");
        Buffers.append("\n\n/* Table header cells */\n");
        // .ViewHeaderStyle takes weight, decoration and transform from the column header text
        // page, then appends text-decoration: none after them, so the page's decoration is
        // overridden in this block. The link rule that follows has no such literal, so the page's
        // decoration still applies to links.
        Buffers.append("\n.ViewHeaderStyle, th.ViewHeaderStyle {");
        Buffers.append("\n\tpadding-left: 0px;");
        Buffers.append("\n\tpadding-right: 2px;");
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_ColumnHeaderText, "pzGetCSSFontFamily", "", ColumnHeaderText);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_ColumnHeaderText, "pzGetCSSFontWeight", "", ColumnHeaderText);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_ColumnHeaderText, "pzGetCSSTextDecoration", "", ColumnHeaderText);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_ColumnHeaderText, "pzGetCSSTextTransform", "", ColumnHeaderText);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_ColumnHeaderText, "pzGetCSSFontSize", "", ColumnHeaderText);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_ColumnHeaderText, "pzGetCSSCustomAttributes", "", ColumnHeaderText);
        Buffers.append("\n\ttext-decoration: none;");
        // Border, color and background come after the text values here; only their order relative
        // to the custom attributes calls can change the result.
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_ColumnHeaderBorder, "pzGetCSSBorder", "", ColumnHeaderBorder);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_ColumnHeaderText, "pzGetCSSFontColor", "", ColumnHeaderText);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_ColumnHeaderBg, "pzGetCSSBackground", "", ColumnHeaderBg);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_ColumnHeaderBg, "pzGetCSSCustomAttributes", "", ColumnHeaderBg);
        // Besides the pyHeight-based height, header cells are vertically centred and given
        // relative positioning.
        Buffers.append("\n\theight: " + pyHeight + "px;");
        Buffers.append("\n\tvertical-align: middle;\n\tposition: relative;");
        Buffers.append("\n}");
        // Header links get the full column header text set, including decoration and custom
        // attributes, with the same padding as the cell.
        Buffers.append("\nth.ViewHeaderStyle A, th.ViewHeaderStyle A:link, th.ViewHeaderStyle A:visited, th.ViewHeaderStyle A:hover {");
        Buffers.append("\n\tpadding-left: 0px;");
        Buffers.append("\n\tpadding-right: 2px;");
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_ColumnHeaderText, "pzGetCSSFontFamily", "", ColumnHeaderText);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_ColumnHeaderText, "pzGetCSSFontWeight", "", ColumnHeaderText);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_ColumnHeaderText, "pzGetCSSTextDecoration", "", ColumnHeaderText);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_ColumnHeaderText, "pzGetCSSTextTransform", "", ColumnHeaderText);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_ColumnHeaderText, "pzGetCSSFontSize", "", ColumnHeaderText);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_ColumnHeaderText, "pzGetCSSFontColor", "", ColumnHeaderText);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_ColumnHeaderText, "pzGetCSSCustomAttributes", "", ColumnHeaderText);
        Buffers.append("\n}");
        // Buttons in header cells get family, weight, transform, size and color, but no decoration
        // and no custom attributes.
        Buffers.append("\n th.ViewHeaderStyle button {");
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_ColumnHeaderText, "pzGetCSSFontFamily", "", ColumnHeaderText);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_ColumnHeaderText, "pzGetCSSFontWeight", "", ColumnHeaderText);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_ColumnHeaderText, "pzGetCSSTextTransform", "", ColumnHeaderText);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_ColumnHeaderText, "pzGetCSSFontSize", "", ColumnHeaderText);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_ColumnHeaderText, "pzGetCSSFontColor", "", ColumnHeaderText);

        Buffers.append("\n}");
        // Disabled links in header cells of ViewTableStyle tables receive the same declarations as
        // the header link rule.
        Buffers.append("\nTABLE.ViewTableStyle TH.ViewHeaderStyle A.link_disabled {");
        Buffers.append("\n\tpadding-left: 0px;");
        Buffers.append("\n\tpadding-right: 2px;");
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_ColumnHeaderText, "pzGetCSSFontFamily", "", ColumnHeaderText);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_ColumnHeaderText, "pzGetCSSFontWeight", "", ColumnHeaderText);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_ColumnHeaderText, "pzGetCSSTextDecoration", "", ColumnHeaderText);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_ColumnHeaderText, "pzGetCSSTextTransform", "", ColumnHeaderText);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_ColumnHeaderText, "pzGetCSSFontSize", "", ColumnHeaderText);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_ColumnHeaderText, "pzGetCSSFontColor", "", ColumnHeaderText);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_ColumnHeaderText, "pzGetCSSCustomAttributes", "", ColumnHeaderText);
        Buffers.append("\n}");
        Buffers.append("\n\n/* non-shaded row style */\n");
        // Non-shaded rows use the Odd pages, and the shaded rows below use the Even pages. Both
        // then add the general page family and custom attributes, and the label font size, after
        // the row text values.
        Buffers.append("\n.listTableRowStyle, .LViewTableRowStyle {");
        Buffers.append("\n\tpadding-left: 5px;");
        Buffers.append("\n\tpadding-right: 2px;");
        Buffers.append("\n\tcursor: pointer;");
        // Padding and cursor are literal; background and text come from the Odd pages.
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowG_Background, "pzGetCSSBackground", "", RowG_Background);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowG_Background, "pzGetCSSCustomAttributes", "", RowG_Background);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowG_Text, "pzGetCSSFontColor", "", RowG_Text);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowG_Text, "pzGetCSSFontWeight", "", RowG_Text);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowG_Text, "pzGetCSSTextDecoration", "", RowG_Text);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowG_Text, "pzGetCSSTextTransform", "", RowG_Text);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("generalPageTextProp"), "pzGetCSSFontFamily", "",
                (ClipboardPage) cache.get("generalPageTextPage"));
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("generalPageTextProp"), "pzGetCSSCustomAttributes", "",
                (ClipboardPage) cache.get("generalPageTextPage"));
        // Font size in row rules comes from the label page, so changing the label size also
        // resizes list rows.
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("GeneralLabelsTextLabelProp"), "pzGetCSSFontSize", "",
                (ClipboardPage) cache.get("GeneralLabelsTextLabelPage"));
        Buffers.append("\n}");
        // Left cells repeat the row's Odd text values and padding but not its background.
        Buffers.append("\n.listTableRowStyle td.tdLeftStyle, .LViewTableRowStyle td.tdLeftStyle {");
        Buffers.append("\n\tpadding: 2px;");
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowG_Text, "pzGetCSSFontColor", "", RowG_Text);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowG_Text, "pzGetCSSFontWeight", "", RowG_Text);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowG_Text, "pzGetCSSTextDecoration", "", RowG_Text);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowG_Text, "pzGetCSSTextTransform", "", RowG_Text);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("generalPageTextProp"), "pzGetCSSFontFamily", "",
                (ClipboardPage) cache.get("generalPageTextPage"));
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("generalPageTextProp"), "pzGetCSSCustomAttributes", "",
                (ClipboardPage) cache.get("generalPageTextPage"));
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("GeneralLabelsTextLabelProp"), "pzGetCSSFontSize", "",
                (ClipboardPage) cache.get("GeneralLabelsTextLabelPage"));
        Buffers.append("\n}");
        // Highlighted cells in non-shaded rows get only a 2px padding; no skin value is read.
        Buffers.append("\n.listTableRowStyle td.SVHighlightRow, .LViewTableRowStyle td.SVHighlightRow {");
        Buffers.append("\n\tpadding: 2px;");
        Buffers.append("\n}");
        // Links in non-shaded rows take weight, decoration and transform from the Odd text page,
        // but not color.
        Buffers.append("\n.listTableRowStyle a, .listTableRowStyle a:link, .listTableRowStyle a:visited, .listTableRowStyle a:active, .listTableRowStyle a:hover {");
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowG_Text, "pzGetCSSFontWeight", "", RowG_Text);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowG_Text, "pzGetCSSTextDecoration", "", RowG_Text);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowG_Text, "pzGetCSSTextTransform", "", RowG_Text);
        Buffers.append("\n}");
        Buffers.append("\n\n/* shaded row style */\n");
        // Shaded rows use the same declarations as the non-shaded rows, but read the Even pages
        // instead of the Odd ones.
        Buffers.append("\n.listTableRowShadedStyle, .LViewTableRowShadedStyle {");
        Buffers.append("\n\tpadding-left: 5px;");
        Buffers.append("\n\tpadding-right: 2px;");
        Buffers.append("\n\tcursor: pointer;");
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowE_Background, "pzGetCSSBackground", "", RowE_Background);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowE_Background, "pzGetCSSCustomAttributes", "", RowE_Background);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowE_Text, "pzGetCSSFontColor", "", RowE_Text);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowE_Text, "pzGetCSSFontWeight", "", RowE_Text);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowE_Text, "pzGetCSSTextDecoration", "", RowE_Text);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowE_Text, "pzGetCSSTextTransform", "", RowE_Text);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("generalPageTextProp"), "pzGetCSSFontFamily", "",
                (ClipboardPage) cache.get("generalPageTextPage"));
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("generalPageTextProp"), "pzGetCSSCustomAttributes", "",
                (ClipboardPage) cache.get("generalPageTextPage"));
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("GeneralLabelsTextLabelProp"), "pzGetCSSFontSize", "",
                (ClipboardPage) cache.get("GeneralLabelsTextLabelPage"));
        Buffers.append("\n}");
        // Left cells of shaded rows repeat the Even text values with 2px padding, without the
        // background.
        Buffers.append("\n.listTableRowShadedStyle td.tdLeftStyle, .LViewTableRowShadedStyle td.tdLeftStyle {");
        Buffers.append("\n\tpadding: 2px;");
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowE_Text, "pzGetCSSFontColor", "", RowE_Text);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowE_Text, "pzGetCSSFontWeight", "", RowE_Text);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowE_Text, "pzGetCSSTextDecoration", "", RowE_Text);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowE_Text, "pzGetCSSTextTransform", "", RowE_Text);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("generalPageTextProp"), "pzGetCSSFontFamily", "",
                (ClipboardPage) cache.get("generalPageTextPage"));
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("generalPageTextProp"), "pzGetCSSCustomAttributes", "",
                (ClipboardPage) cache.get("generalPageTextPage"));
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("GeneralLabelsTextLabelProp"), "pzGetCSSFontSize", "",
                (ClipboardPage) cache.get("GeneralLabelsTextLabelPage"));
        Buffers.append("\n}");
        Buffers.append("\n.listTableRowShadedStyle td.SVHighlightRow, .LViewTableRowShadedStyle td.SVHighlightRow {");
        Buffers.append("\n\tpadding: 2px;");
        Buffers.append("\n}");
        Buffers.append("\n\n/* style for selected rows */\n");
        // Selected rows are styled across three blocks: background here, text values in the next
        // block (which also covers their tdLeftStyle cells), and padding and cursor in the block
        // after that, which .ViewRowUnSelectedStyle shares.
        Buffers.append("\n.LVHighlightRow, .listTableRowSelectedStyle, .ViewRowSelectedStyle {");
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowS_Background, "pzGetCSSBackground", "", RowS_Background);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowS_Background, "pzGetCSSCustomAttributes", "", RowS_Background);
        Buffers.append("\n}");
        Buffers.append("\n.LVHighlightRow, .listTableRowSelectedStyle, .listTableRowSelectedStyle td.tdLeftStyle, .ViewRowSelectedStyle, .ViewRowSelectedStyle td.tdLeftStyle {");
        // Selected text values come from the Selected text page, while family, custom attributes
        // and size still come from the general page text and label entries.
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowS_Text, "pzGetCSSFontColor", "", RowS_Text);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowS_Text, "pzGetCSSFontWeight", "", RowS_Text);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowS_Text, "pzGetCSSTextDecoration", "", RowS_Text);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowS_Text, "pzGetCSSTextTransform", "", RowS_Text);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("generalPageTextProp"), "pzGetCSSFontFamily", "",
                (ClipboardPage) cache.get("generalPageTextPage"));
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("generalPageTextProp"), "pzGetCSSCustomAttributes", "",
                (ClipboardPage) cache.get("generalPageTextPage"));
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("GeneralLabelsTextLabelProp"), "pzGetCSSFontSize", "",
                (ClipboardPage) cache.get("GeneralLabelsTextLabelPage"));
        Buffers.append("\n}");
        // The shared padding and pointer cursor apply to selected and unselected view rows alike.
        Buffers.append("\n.listTableRowSelectedStyle, .listTableRowSelectedStyle td.tdLeftStyle, .ViewRowSelectedStyle, .ViewRowSelectedStyle td.tdLeftStyle, .ViewRowUnSelectedStyle, .ViewRowUnSelectedStyle td.tdLeftStyle {");
        Buffers.append("\n\tpadding: 2px;");
        Buffers.append("\n\tcursor: pointer;");
        Buffers.append("\n}");
        // Unselected view rows use the Odd pages, the same as the non-shaded list rows.
        Buffers.append("\n.ViewRowUnSelectedStyle {");
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowG_Background, "pzGetCSSBackground", "", RowG_Background);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowG_Background, "pzGetCSSCustomAttributes", "", RowG_Background);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowG_Text, "pzGetCSSFontColor", "", RowG_Text);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowG_Text, "pzGetCSSFontWeight", "", RowG_Text);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowG_Text, "pzGetCSSTextDecoration", "", RowG_Text);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowG_Text, "pzGetCSSTextTransform", "", RowG_Text);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("generalPageTextProp"), "pzGetCSSFontFamily", "",
                (ClipboardPage) cache.get("generalPageTextPage"));
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("generalPageTextProp"), "pzGetCSSCustomAttributes", "",
                (ClipboardPage) cache.get("generalPageTextPage"));
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("GeneralLabelsTextLabelProp"), "pzGetCSSFontSize", "",
                (ClipboardPage) cache.get("GeneralLabelsTextLabelPage"));
        Buffers.append("\n}");
        Buffers.append("\n.ViewRowUnSelectedStyle td.tdLeftStyle {");


        // The bottom border color and width are literal and not read from any skin page.
        Buffers.append("\n\tborder-bottom: 1px solid #CECECE;");
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("generalPageTextProp"), "pzGetCSSFontFamily", "",
                (ClipboardPage) cache.get("generalPageTextPage"));
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("generalPageTextProp"), "pzGetCSSCustomAttributes", "",
                (ClipboardPage) cache.get("generalPageTextPage"));
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("GeneralLabelsTextLabelProp"), "pzGetCSSFontSize", "",
                (ClipboardPage) cache.get("GeneralLabelsTextLabelPage"));
        Buffers.append("\n}");

        // ViewTableStyle tables are fixed at full width with no border, padding or margin.
        Buffers.append("\ntable.ViewTableStyle {").append("\n\twidth:100%;").append("\n\tvertical-align:top;")
                .append("\n\tborder: none;").append("\n\tpadding: 0px;").append("\n\tmargin: 0px;").append("\n}");

        // list arrow images
        Buffers.append("\n.rplistarrowdown, .rplistarrowup {").append("\n\tbackground-repeat: no-repeat;")
                .append("\n\theight: 12px;").append("\n\twidth: 12px;").append("\n\tborder: 0px;").append("\n}");
        // Each arrow class only adds its own image; size, repeat and border come from the shared
        // rule just above.
        Buffers.append("\n.rplistarrowdown {").append("\n\tbackground-image: url(../images/listarrowdown_metal.gif);")
                .append("\n}");
        Buffers.append("\n.rplistarrowup {").append("\n\tbackground-image: url(../images/listarrowup_metal.gif);")
                .append("\n}");

        // list-to-list classes
        Buffers.append("\nul.listtolist_ui, li.listtolist_li, div.listtolist_dragged, .listtolist_link, .listtolist_linkdisable {");
        // All list-to-list classes share the general page font family and custom attributes.
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("generalPageTextProp"), "pzGetCSSFontFamily", "",
                (ClipboardPage) cache.get("generalPageTextPage"));
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("generalPageTextProp"), "pzGetCSSCustomAttributes", "",
                (ClipboardPage) cache.get("generalPageTextPage"));
        Buffers.append("\n}");
        Buffers.append("\nul.listtolist_ui {");
        // The list text color comes from the normal input text entries in the cache.
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("InputsNormalTextProp"), "pzGetCSSFontColor", "",
                (ClipboardPage) cache.get("InputsNormalTextPage"));
        Buffers.append("\n}");
        // Only the exact string "true" selects the fixed white background. A missing key (null) or
        // any other value, including "TRUE", takes the else branch, because equals called on the
        // literal is null-safe and case-sensitive.
        String useBrowserStyles = (String) cache.get("InputsUseBrowserStyles");
        Buffers.append("\nul.listtolist_ui, ul.listtolist_targeted {");
        if ("true".equals(useBrowserStyles)) {
            Buffers.append("\n\tbackground-color: #FFFFFF;");
        } else {
            // The else branch takes background, background custom attributes and border from the
            // normal input pages; the true branch emits no border at all.
            CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("InputsNormalBgProp"), "pzGetCSSBackground", "",
                    (ClipboardPage) cache.get("InputsNormalBgPage"));
            CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("InputsNormalBgProp"), "pzGetCSSCustomAttributes", "",
                    (ClipboardPage) cache.get("InputsNormalBgPage"));
            CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("InputsNormalBorderProp"), "pzGetCSSBorder", "",
                    (ClipboardPage) cache.get("InputsNormalBorderPage"));
        }
        Buffers.append("\n}");
        // Selected list-to-list items reuse the Selected row text and background pages, so they
        // match selected list rows.
        Buffers.append("\nli.listtolist_liselected {");
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowS_Text, "pzGetCSSFontColor", "", RowS_Text);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowS_Background, "pzGetCSSBackground", "", RowS_Background);
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, Prop_RowS_Background, "pzGetCSSCustomAttributes", "", RowS_Background);
        Buffers.append("\n}");
        // Unselected items always use the normal input background, whatever useBrowserStyles
        // holds.
        Buffers.append("\nli.listtolist_liunselected {");
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("InputsNormalBgProp"), "pzGetCSSBackground", "",
                (ClipboardPage) cache.get("InputsNormalBgPage"));
        CSSGen.pzGetCSS(Buffers, skin, isRTL, cache, (String) cache.get("InputsNormalBgProp"), "pzGetCSSCustomAttributes", "",
                (ClipboardPage) cache.get("InputsNormalBgPage"));
        Buffers.append("\n}");

        // Set up some pagePointer properties in the cache

        // Column headers: Border
        cache.put("ListViewColumnHeaderBorderPage", ColumnHeaderBorder);
        // These entries are written after all rules, so they hold pages from this call's basePage.
        // Map.put replaces any value already stored under the same key, so the most recent call to
        // execute decides what later readers of the cache receive.
        cache.put("ListViewColumnHeaderBorderProp", Prop_ColumnHeaderBorder);

        // Rows: Text and Background of selected Row
        cache.put("ListViewRowSelectedTextPage", RowS_Text);
        // The selected row text page and path are published under separate Page and Prop keys, the
        // same pairing this method reads for other cache entries.
        cache.put("ListViewRowSelectedTextProp", Prop_RowS_Text);
        // The selected row background is published in the same way, with its path built from
        // property earlier in this method.
        cache.put("ListViewRowSelectedBgPage", RowS_Background);
        cache.put("ListViewRowSelectedBgProp", Prop_RowS_Background);


    }

}
