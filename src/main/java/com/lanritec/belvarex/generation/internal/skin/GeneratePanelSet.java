/*
 * Builds the CSS for a panel-set layout skin by appending rules to the caller's StringBuilder.
 * execute mixes fixed rule text with declarations produced by CSSGen.pzGetCSS, reading header,
 * region, container and divider style pages from localPage, and calls executeSub once per region
 * for the per-region body rules. Each pzGetCSS call gets the same skinPage, isRTL flag and
 * cssCache map, plus a property path built from the caller's property prefix and the clipboard
 * page holding the values. Rules are emitted in call order, so where two selectors have equal
 * specificity the later block wins in the browser.
 */
package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Map;

/**
 * Holds only static members; all state lives in the arguments passed to execute and executeSub.
 */
public final class GeneratePanelSet extends SkinUtilities {

    /* Version of this class. */
    private static final String VERSION = ModuleVersion.register("$Id: GeneratePanelSet.java 207693 2016-08-11 23:17:59Z devuser $");

    /**
     * Appends every panel-set rule to cssDoc in a fixed order. headerPg, containerPg and dividerPg
     * are dereferenced without null checks, so localPage must hold the Header, PanelContainer and
     * PanelDivider style pages. cssCache must already hold a String under generalPageBgProp and a
     * ClipboardPage under generalPageBgPage, or the casts further down throw ClassCastException.
     */
    public static void execute(StringBuilder cssDoc, ClipboardPage skinPage,
        boolean isRTL, Map cssCache, String property, ClipboardPage localPage) {

        /* ************* panel header ******************** */
        ClipboardPage headerPg = localPage.getPage(".pyStyles(Header)");

        // When pySame is true the collapsed header reuses the expanded pages and property paths,
        // so the collapsed rule repeats the expanded styling.
        boolean pySame = headerPg.getBoolean(".pySame");
        // Copied verbatim into the header height declaration. For example, "24" becomes "height:
        // 24px;".
        String pyHeight = headerPg.getString(".pyHeight");

        ClipboardPage headerTextExpanded = headerPg.getPage(".pyText(Expanded)");
        ClipboardPage headerBgExpanded = headerPg.getPage(".pyBackground(Expanded)");
        ClipboardPage headerBorderExpanded = headerPg.getPage(".pyBorder(Expanded)");

        // Start as null and are assigned in both branches below, so they are set before the CSS
        // calls use them.
        ClipboardPage headerBorderCollapsed = null;
        ClipboardPage headerBgCollapsed = null;
        ClipboardPage headerTextCollapsed = null;

        String headerBorderExpandedProp = property + ".pyStyles(Header).pyBorder(Expanded)";
        String headerBorderCollapsedProp = "";
        String headerBgExpandedProp = property + ".pyStyles(Header).pyBackground(Expanded)";
        String headerBgCollapsedProp = "";
        String headerTextExpandedProp = property + ".pyStyles(Header).Text(Expanded)";
        String headerTextCollapsedProp = "";

        if(pySame) {
            headerBorderCollapsed = headerBorderExpanded;
            headerBgCollapsed = headerBgExpanded;
            headerTextCollapsed = headerTextExpanded;

            headerBorderCollapsedProp = headerBorderExpandedProp;
            headerBgCollapsedProp = headerBgExpandedProp;
            headerTextCollapsedProp = headerTextExpandedProp;
        } else {
            // Distinct collapsed styling is read only when pySame is false.
            headerBorderCollapsed = headerPg.getPage(".pyBorder(Collapsed)");
            headerBgCollapsed = headerPg.getPage(".pyBackground(Collapsed)");
            headerTextCollapsed = headerPg.getPage(".pyText(Collapsed)");

            headerBorderCollapsedProp = property + ".pyStyles(Header).pyBorder(Collapsed)";
            headerBgCollapsedProp = property + ".pyStyles(Header).pyBackground(Collapsed)";
            headerTextCollapsedProp = property + ".pyStyles(Header).Text(Collapsed)";
        }

        // These rules are fixed and do not depend on skin data: zero h2 margin, left-aligned
        // titles and a 13px by 17px collapse button.
        cssDoc.append("\ndiv.yui-layout-hd h2, .DVPortalHeader h2 {\n\tmargin:0px;\n}");        
        cssDoc.append("\n.yui-layout .yui-layout-unit div.yui-layout-hd h2, .DVPortalHeader h2{\n\ttext-align:left;\n}");
        cssDoc.append("\n.DVPortalHeaderCollapseLeft, .DVPortalHeaderCollapseRight, .DVPortalHeaderCollapseTop, .DVPortalHeaderCollapseBottom{\n\theight: 13px;\n\twidth: 17px;\n}");
        // All four direction rules share layout_sprite.png at x offset -20px. The y offset picks
        // the icon: -160px for left, -200px for right, -220px for top and -260px for bottom.
        cssDoc.append("\n.yui-skin-sam .yui-layout .yui-layout-unit-left div.yui-layout-hd .collapse, .DVPortalHeaderCollapseLeft{\n\tbackground:transparent url(layout_sprite.png) no-repeat -20px -160px;\n\tborder:1px solid #808080;\n}");
        cssDoc.append("\n.yui-skin-sam .yui-layout .yui-layout-unit-right div.yui-layout-hd .collapse, .DVPortalHeaderCollapseRight{\n\tbackground:transparent url(layout_sprite.png) no-repeat -20px -200px;\n\tborder:1px solid #808080;\n}");
        cssDoc.append("\n.yui-skin-sam .yui-layout .yui-layout-unit-top div.yui-layout-hd .collapse, .DVPortalHeaderCollapseTop{\n\tbackground:transparent url(layout_sprite.png) no-repeat -20px -220px;\n\tborder:1px solid #808080;\n}");
        cssDoc.append("\n.yui-layout-unit-bottom div.yui-layout-hd .collapse, .DVPortalHeaderCollapseBottom {\n\tbackground:transparent url(layout_sprite.png) no-repeat -20px -260px;\n\tborder:1px solid #808080;\n}");

        /* ************************** pyBG ************************** */
        cssDoc.append("\n\n/* main body color */\n");
        // The body background comes from the cssCache entries rather than localPage, so whoever
        // fills cssCache must do so before execute runs.
        cssDoc.append("\n.yui-skin-sam .yui-layout{");
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, (String)cssCache.get("generalPageBgProp"), "pzGetCSSBackground", "", (ClipboardPage)cssCache.get("generalPageBgPage"));
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, (String)cssCache.get("generalPageBgProp"), "pzGetCSSCustomAttributes", "", (ClipboardPage)cssCache.get("generalPageBgPage"));
        cssDoc.append("\n}");

        // Font family, colour and size from the expanded header text apply to titles, headers and
        // the collapsed clip alike. The collapsed block further down does not override these
        // three, so collapsed panels keep the expanded font.
        cssDoc.append("\n.yui-skin-sam .yui-layout .yui-layout-unit div.yui-layout-hd h2, .DVPortalHeader h2, .yui-skin-sam .yui-layout .yui-layout-hd, .DVPortalHeader, .yui-skin-sam .yui-layout .yui-layout-clip{");
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSFontFamily", "", headerTextExpanded);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSFontColor", "", headerTextExpanded);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSFontSize", "", headerTextExpanded);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSCustomAttributes", "", headerTextExpanded);
        cssDoc.append("\n}");

        /* ************************* panel header text ****************************** */
        cssDoc.append("\n\n/* panel header text */\n");
        // The fixed text-transform:none comes before the generated text-transform in the same
        // block, so a value emitted by pzGetCSSTextTransform takes precedence.
        cssDoc.append("\n.yui-skin-sam .yui-layout .yui-layout-unit div.yui-layout-hd h2, .DVPortalHeader h2{\n\ttext-transform: none;\n\tpadding:3px;");
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSFontWeight", "", headerTextExpanded);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSTextDecoration", "", headerTextExpanded);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSTextTransform", "", headerTextExpanded);
        cssDoc.append("\n}");

        /* ************************* panel header expand color ****************************** */
        cssDoc.append("\n\n/* panel header expand color */\n");
        // Expanded background, border and the fixed height all go into one block targeting both
        // the layout header and the portal header.
        cssDoc.append("\n.yui-skin-sam .yui-layout .yui-layout-hd, .DVPortalHeader{");
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgExpandedProp, "pzGetCSSBackground", "", headerBgExpanded);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgExpandedProp, "pzGetCSSCustomAttributes", "", headerBgExpanded);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBorderExpandedProp, "pzGetCSSBorder", "", headerBorderExpanded);
        // No check is made on pyHeight, so whatever string the page holds is placed in front of
        // "px".
        cssDoc.append("\n\theight: " + pyHeight + "px;");
        cssDoc.append("\n}");

        /* ************************* panel header collapse color ****************************** */
        cssDoc.append("\n\n/* panel header collapse color */\n");
        // Uses the same .yui-layout-clip selector as the block at 71 but is appended later. Its
        // weight, decoration, transform, background and border declarations therefore take
        // precedence over the earlier block.
        cssDoc.append("\n.yui-skin-sam .yui-layout .yui-layout-clip {");
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSFontWeight", "", headerTextCollapsed);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSTextDecoration", "", headerTextCollapsed);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSTextTransform", "", headerTextCollapsed);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgCollapsedProp, "pzGetCSSBackground", "", headerBgCollapsed);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgCollapsedProp, "pzGetCSSCustomAttributes", "", headerBgCollapsed);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBorderCollapsedProp, "pzGetCSSBorder", "", headerBorderCollapsed);
        cssDoc.append("\n}");

        /* ************************* panelSet ****************************** */
        cssDoc.append("\n\n/* panel body */\n");
        // Removes the top and bottom body borders. The asterisk-prefixed declarations are ignored
        // by standards-compliant parsers and only take effect in some older browsers.
        cssDoc.append("\n.yui-skin-sam .yui-layout .yui-layout-unit div.yui-layout-bd, .DVPortalBody {\n\tborder-bottom:none;\n\tborder-top:none;\n\t*border-bottom-width:0;\n\t*border-top-width:0;\n\ttext-align:left;");
        cssDoc.append("\n}");
        // Restores a gray border on bodies whose unit has no footer or no header.
        cssDoc.append("\n.yui-skin-sam .yui-layout .yui-layout-unit div.yui-layout-bd-noft {\n\tborder-bottom:1px solid gray;\n}");
        cssDoc.append("\n.yui-skin-sam .yui-layout .yui-layout-unit div.yui-layout-bd-nohd {\n\tborder-top:1px solid gray;\n}");

        // Each name must match a .pyStyles(<name>Panel) page in localPage, because executeSub
        // reads that page without a null check. The call order fixes the order of the region rules
        // in the output.
        String subCategory = "Bottom";
        executeSub(cssDoc, skinPage, isRTL, cssCache, property, localPage, subCategory);

        subCategory = "Center";
        executeSub(cssDoc, skinPage, isRTL, cssCache, property, localPage, subCategory);

        subCategory = "Left";
        executeSub(cssDoc, skinPage, isRTL, cssCache, property, localPage, subCategory);

        subCategory = "Right";
        executeSub(cssDoc, skinPage, isRTL, cssCache, property, localPage, subCategory);

        subCategory = "Top";
        executeSub(cssDoc, skinPage, isRTL, cssCache, property, localPage, subCategory);

        /* ************************* panelSetContainer ****************************** */

        ClipboardPage containerPg = localPage.getPage(".pyStyles(PanelContainer)");

        // These pages and the one read just above are dereferenced without checks, so the
        // PanelContainer styles need both Default entries.
        ClipboardPage containerPadding = containerPg.getPage(".pyPadding(Default)");
        ClipboardPage containerBg = containerPg.getPage(".pyBackground(Default)");

        String containerPaddingProp = property + ".pyStyles(PanelContainer).pyPadding(Default)";
        String containerBgProp = property + ".pyStyles(PanelContainer).pyBackground(Default)";


        // The fixed border:none comes first, so a border emitted later in the block would take
        // precedence. This block only adds background, custom attributes and padding.
        cssDoc.append("\n.yui-layout .yui-layout-doc {\n\tborder:none;");
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, containerBgProp, "pzGetCSSBackground", "", containerBg);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, containerBgProp, "pzGetCSSCustomAttributes", "", containerBg);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, containerPaddingProp, "pzGetCSSPadding", "", containerPadding);
        cssDoc.append("\n}");

        /* ************************* panel divider ****************************** */
        ClipboardPage dividerPg = localPage.getPage(".pyStyles(PanelDivider)");

        // pyImageLeft of dividerBg supplies the horizontal icons, pyImageMiddle the vertical icons
        // and pyImageRight the resize knobs. dividerBorder is used only in the two closing blocks.
        ClipboardPage dividerBorder = dividerPg.getPage(".pyBorder(Default)");
        ClipboardPage dividerBg = dividerPg.getPage(".pyBackground(Default)");

        String dividerBgProp = property + ".pyStyles(PanelDivider).pyBackground(Default)";
        
        // Sprite offsets choose the icon region within pyImageLeft. Collapsed top uses 0px and
        // collapsed bottom uses -66px; the expanded no-header top and bottom cases use the
        // opposite pair. The resize-handle icons use -109px for top and -43px for bottom.
        cssDoc.append("\n\n/* panel divider */\n/*expand icon -- for top panel, Collapse state */\n");
        cssDoc.append("\n.yui-skin-sam .yui-layout .yui-layout-clip-top .collapseIcon-h {\n\theight:6px;\n\twidth:55px;\n\tposition: absolute;\n\tcursor: pointer;\n\tborder: none;");
        // The image path is placed inside url(...) unquoted and unchanged.
        cssDoc.append("\n\tbackground:transparent url(" + dividerBg.getString(".pyImageLeft.pyPath") + ") no-repeat 0px 0px;");
        cssDoc.append("\n}");
        cssDoc.append("\n\n/*expand icon -- for bottom panel, Collapse state */\n");
        cssDoc.append("\n.yui-skin-sam .yui-layout .yui-layout-clip-bottom .collapseIcon-h {\n\theight:6px;\n\twidth:52px;\n\tposition: absolute;\n\tcursor: pointer;\n\tborder: none;");
        cssDoc.append("\n\tbackground:transparent url(" + dividerBg.getString(".pyImageLeft.pyPath") + ") no-repeat -66px 0px;");
        cssDoc.append("\n}");
        cssDoc.append("\n\n/*case : No header - No resize - Expand/collapse, styles to expand icon, expand state, top panel */\n");
        cssDoc.append("\n.yui-skin-sam .yui-layout .yui-layout-unit-top .collapse_div_New .expandIcon-h {\n\theight:6px;\n\twidth:80px;\n\tposition: absolute;\n\tcursor: pointer;\n\tborder: none;\n\tleft : 48%;");
        cssDoc.append("\n\tbackground:transparent url(" + dividerBg.getString(".pyImageLeft.pyPath") + ") no-repeat -66px 0px;");
        cssDoc.append("\n}");        
        cssDoc.append("\n\n/*case : No header - No resize - Expand/collapse, styles to expand icon, expand state, bottom panel */\n");
        cssDoc.append("\n.yui-skin-sam .yui-layout .yui-layout-unit-bottom .collapse_div_New .expandIcon-h {\n\theight:6px;\n\twidth:55px;\n\tposition: absolute;\n\tcursor: pointer;\n\tborder: none;\n\tleft : 48%;");
        cssDoc.append("\n\tbackground:transparent url(" + dividerBg.getString(".pyImageLeft.pyPath") + ") no-repeat 0px 0px;");
        cssDoc.append("\n}");
        
        cssDoc.append("\n\n/*collapse icon -- for top panel , Expand state */\n");
        // The top-panel handle icon gets 8px side margins; the bottom-panel rule at 177 sets no
        // margins.
        cssDoc.append("\n.yui-skin-sam .yui-layout-unit-top .yui-resize-handle-b .collapse-div .expandIcon-h {\n\theight:5px;\n\twidth:10px;\n\tfloat: left;\n\tposition: relative;\n\tcursor: pointer;\n\tmargin-left: 8px;\n\tmargin-right: 8px;");
        cssDoc.append("\n\tbackground:transparent url(" + dividerBg.getString(".pyImageLeft.pyPath") + ") no-repeat -109px 0px;");
        cssDoc.append("\n}");


        cssDoc.append("\n\n/*collapse icon -- for bottom panel , Expand state */\n");
        cssDoc.append("\n.yui-skin-sam .yui-layout-unit-bottom .yui-resize-handle-t .collapse-div .expandIcon-h {\n\theight:5px;\n\twidth:10px;\n\tfloat: left;\n\tposition: relative;\n\tcursor: pointer;");
        cssDoc.append("\n\tbackground:transparent url(" + dividerBg.getString(".pyImageLeft.pyPath") + ") no-repeat -43px 0px;");
        cssDoc.append("\n}");


        cssDoc.append("\n\n/*expand icon -- for left panel, Collapse state */\n");
        cssDoc.append("\n.yui-skin-sam .yui-layout .yui-layout-clip-left .collapseIcon-v {\n\theight:53px;\n\twidth:5px;\n\tposition: absolute;\n\tcursor: pointer;\n\tborder: none;");
        // Vertical icons come from pyImageMiddle with y offsets: 0px for collapsed right and the
        // expanded left no-header case, -61px for collapsed left and the expanded right no-header
        // case, -41px for the left resize handle and -60px for the right resize handle.
        cssDoc.append("\n\tbackground:url(" + dividerBg.getString(".pyImageMiddle.pyPath") + ") 0px -61px;");
        cssDoc.append("\n}");
        cssDoc.append("\n\n/*expand icon -- for right panel, Collapse state */\n");
        cssDoc.append("\n.yui-skin-sam .yui-layout .yui-layout-clip-right .collapseIcon-v {\n\theight:55px;\n\twidth:5px;\n\tposition: absolute;\n\tcursor: pointer;\n\tborder: none;");
        cssDoc.append("\n\tbackground:url(" + dividerBg.getString(".pyImageMiddle.pyPath") + ") 0px 0px;");
        cssDoc.append("\n}");
        cssDoc.append("\n\n/*case : No header - No resize - Expand/collapse, styles to expand icon, expand state, left panel */\n");
        cssDoc.append("\n.yui-skin-sam .yui-layout .yui-layout-unit-left .collapse_div_New .expandIcon-v {\n\theight:55px;\n\twidth:5px;\n\tposition: relative;\n\tcursor: pointer;\n\tborder: none;");
        cssDoc.append("\n\tbackground:url(" + dividerBg.getString(".pyImageMiddle.pyPath") + ") 0px 0px;");
        cssDoc.append("\n}");
        cssDoc.append("\n\n/*case : No header - No resize - Expand/collapse, styles to expand icon, expand state, right panel */\n");
        // Only the right-side no-header icon gets top:48% here; the left rule above has no
        // vertical offset.
        cssDoc.append("\n.yui-skin-sam .yui-layout .yui-layout-unit-right .collapse_div_New .expandIcon-v {\n\theight:53px;\n\twidth:5px;\n\ttop: 48%;\n\tposition: relative;\n\tcursor: pointer;\n\tborder: none;");
        cssDoc.append("\n\tbackground:url(" + dividerBg.getString(".pyImageMiddle.pyPath") + ") 0px -61px;");
        cssDoc.append("\n}");
        
        cssDoc.append("\n\n/*case : collapse icon -- for left panel, expand state */\n");
        // The left and right handle icons share a 16px height and 8px vertical margins and differ
        // only in sprite offset.
        cssDoc.append("\n.yui-skin-sam .yui-layout-unit-left .yui-resize-handle-r .collapse-div .expandIcon-v {\n\theight:16px;\n\twidth:5px;\n\tposition: relative;\n\tcursor: pointer;\n\tmargin-top: 8px;\n\tmargin-bottom:8px;");
        cssDoc.append("\n\tbackground:url(" + dividerBg.getString(".pyImageMiddle.pyPath") + ") 0px -41px;");
        cssDoc.append("\n}");

        cssDoc.append("\n\n/*case : collapse icon -- for right panel, expand state */\n");
        cssDoc.append("\n.yui-skin-sam .yui-layout-unit-right .yui-resize-handle-l .collapse-div .expandIcon-v {\n\theight:16px;\n\twidth:5px;\n\tposition: relative;\n\tcursor: pointer;\n\tmargin-top: 8px;\n\tmargin-bottom:8px;");
        cssDoc.append("\n\tbackground:url(" + dividerBg.getString(".pyImageMiddle.pyPath") + ") 0px -60px;");
        cssDoc.append("\n}");


        // Knobs on vertical handles (left/right) use pyImageRight at 0px -5px and sit at 48%
        // height. Knobs on horizontal handles use -20px 0px and sit at 48% width.
        cssDoc.append("\n.yui-skin-sam .yui-layout-unit .yui-resize-handle-r .yui-layout-resize-knob, .yui-skin-sam .yui-layout-unit .yui-resize-handle-l .yui-layout-resize-knob{");
        cssDoc.append("\n\tposition:absolute;\n\theight:16px;\n\twidth:6px;\n\ttop:48%;\n\tleft:0px;");
        cssDoc.append("\n\tbackground:transparent url(" + dividerBg.getString(".pyImageRight.pyPath") + ") no-repeat 0px -5px;");
        cssDoc.append("\n}");
        // There is no leading newline, so this rule follows the previous closing brace on the same
        // line. CSS parsing is unaffected.
        cssDoc.append(".yui-skin-sam .yui-layout-unit .yui-resize-handle-t .yui-layout-resize-knob,.yui-skin-sam .yui-layout-unit .yui-resize-handle-b .yui-layout-resize-knob{");
        cssDoc.append("\n\tposition:absolute;\n\theight:6px;\n\twidth:16px;\n\tleft:48%;");
        cssDoc.append("\n\tbackground:transparent url(" + dividerBg.getString(".pyImageRight.pyPath") + ") no-repeat -20px 0px;");
        cssDoc.append("\n}");        
        // Resize handles and the expanded no-header collapse bars share the divider background,
        // custom attributes and border.
        cssDoc.append("\n.yui-skin-sam .yui-layout-unit .yui-resize-handle, .yui-skin-sam .yui-layout .yui-layout-unit-top .collapse_div_New, .yui-skin-sam .yui-layout .yui-layout-unit-bottom .collapse_div_New, .yui-skin-sam .yui-layout .yui-layout-unit-right .collapse_div_New, .yui-skin-sam .yui-layout .yui-layout-unit-left .collapse_div_New{");
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, dividerBgProp, "pzGetCSSBackground", "", dividerBg);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, dividerBgProp, "pzGetCSSCustomAttributes", "", dividerBg);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, dividerBgProp, "pzGetCSSBorder", "", dividerBorder);
        cssDoc.append("\n}");
        
        // Collapsed clips get the same divider styling. Their collapse bar is also stretched to
        // fill the clip from its top-left corner.
        cssDoc.append("\n.yui-skin-sam .yui-layout .yui-layout-clip-right .collapse_div_New, .yui-skin-sam .yui-layout .yui-layout-clip-left .collapse_div_New, .yui-skin-sam .yui-layout .yui-layout-clip-top .collapse_div_New, .yui-skin-sam .yui-layout .yui-layout-clip-bottom .collapse_div_New {\n\twidth: 100%;\n\theight:100%;\n\ttop:0px;\n\tleft:0px;");
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, dividerBgProp, "pzGetCSSBackground", "", dividerBg);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, dividerBgProp, "pzGetCSSCustomAttributes", "", dividerBg);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, dividerBgProp, "pzGetCSSBorder", "", dividerBorder);
        cssDoc.append("\n}");
    }

    /**
     * Emits one body rule for a single region. For example, "Left" reads localPage's
     * .pyStyles(LeftPanel) page and writes a rule for .yui-layout-unit-left div.yui-layout-bd.
     */
    private static void executeSub(StringBuilder cssDoc, ClipboardPage skinPage,
        boolean isRTL, Map cssCache, String property, ClipboardPage localPage, String subCategory) {

        // The CSS class suffix is lowercase, so "Center" becomes "yui-layout-unit-center".
        String subCatlower = subCategory.toLowerCase();
        String subCatPanel = subCategory + "Panel";

        // The region page and its three Default sub-pages are dereferenced without null checks.
        ClipboardPage pg = localPage.getPage(".pyStyles(" + subCatPanel + ")");

        ClipboardPage padding = pg.getPage(".pyPadding(Default)");
        ClipboardPage bg = pg.getPage(".pyBackground(Default)");
        ClipboardPage border = pg.getPage(".pyBorder(Default)");

        String paddingProp = property + ".pyStyles(" + subCatPanel + ").pyPad(Default)";
        String bgProp = property + ".pyStyles(" + subCatPanel + ").pyBackground(Default)";
        String borderProp = property + ".pyStyles(" + subCatPanel + ").pyBorder(Default)";

        // This selector has the same specificity as the general body rule at 108 and is appended
        // after it. A border emitted here can therefore replace the border:none settings applied
        // to all bodies.
        cssDoc.append("\n.yui-skin-sam .yui-layout .yui-layout-unit-" + subCatlower + " div.yui-layout-bd {");
        // Padding, background, custom attributes and border are emitted in this order inside the
        // one rule, so a later declaration can override an earlier one for the same CSS property.
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, paddingProp, "pzGetCSSPadding", "", padding);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bgProp, "pzGetCSSBackground", "", bg);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bgProp, "pzGetCSSCustomAttributes", "", bg);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, borderProp, "pzGetCSSBorder", "", border);
        cssDoc.append("\n}");
    }
}
