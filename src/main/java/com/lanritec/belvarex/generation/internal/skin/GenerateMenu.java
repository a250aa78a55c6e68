/*
 * Turns the menu settings held on a skin's clipboard page into CSS text, plus a small JSON
 * description of the top-level menu's inactive and active looks. execute reads the Body, ItemBox
 * and Items style pages under localPage and decides which pages serve the inactive state. It then
 * appends rule blocks to cssDoc in a fixed order: the pxMenu rules, optional icon, size and
 * full-screen rules, an optional media-query hand-off, and last the menubar and sub-menu rules
 * keyed by a class built from the style name. executeJSON repeats the Body lookup for text and
 * background only and writes an object keyed by the lowercased name. Both methods pass the same
 * skinPage, isRTL and cssCache to every CSSGen call, with a property path built by appending a
 * fixed suffix to the caller's property string.
 */
package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.ArrayList;
import java.util.Map;

/** 
 * <h1>GenerateMenu.java</h1>
 * <p>GenerateMenu generates the menu css of a skin and its JSON description</p>
 */
public final class GenerateMenu extends SkinUtilities {

    /**
     * Holds what ModuleVersion.register returns for this file's revision keyword string; as a
     * static final initializer it runs once, when the class is first initialised.
     */
    private static final String VERSION = ModuleVersion
            .register("$Id: GenerateMenu.java 191094 2016-05-05 10:39:35Z jdoe $");

    /**
     * Appends the whole stylesheet for one menu style to cssDoc. localPage must carry the
     * .pyStyles(Body), (ItemBox) and (Items) pages and a .pyName. property is the path prefix of
     * that style inside the skin, so each CSSGen call gets both the page to read and a string
     * naming where that page lives. Blocks are appended strictly in source order, and that order
     * matters: in CSS, a later rule with equal selector specificity overrides an earlier one.
     */
    public static void execute(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache,
            String property, ClipboardPage localPage) {
        // The three style groups that every later lookup reads from. Each is dereferenced below
        // without a null check, so all three must exist on localPage.
        ClipboardPage bodyPg = localPage.getPage(".pyStyles(Body)");
        ClipboardPage itemboxPg = localPage.getPage(".pyStyles(ItemBox)");
        ClipboardPage itemsPg = localPage.getPage(".pyStyles(Items)");

        // Active-state Body pages are read now. Their inactive counterparts start as null and are
        // assigned only by the pySame branch further down, so nothing may read them before that
        // branch.
        ClipboardPage bodyTextActive = bodyPg.getPage(".pyText(Active)");
        ClipboardPage bodyDescriptionTextActive = bodyPg.getPage(".pyDesc(ActiveDescription)");
        ClipboardPage bodyTextInactive = null;
        ClipboardPage bodyDescriptionTextInActive = null;
        ClipboardPage bodyBorderActive = bodyPg.getPage(".pyBorder(Active)");
        ClipboardPage bodyBorderInactive = null;
        ClipboardPage bodyBgActive = bodyPg.getPage(".pyBackground(Active)");
        ClipboardPage bodyBgInactive = null;

        // The item box, meaning the container around a drop-down list of items, has a single
        // Default state for border and background, so it has no active/inactive pair and no pySame
        // handling.
        ClipboardPage itemboxBorder = itemboxPg.getPage(".pyBorder(Default)");
        ClipboardPage itemboxBg = itemboxPg.getPage(".pyBackground(Default)");

        // Items pages for both states are read here, and the pySame branch below assigns the
        // inactive ones again. That branch decides the values actually used.
        ClipboardPage itemsTextActive = itemsPg.getPage(".pyText(Active)");
        ClipboardPage itemsTextInactive = itemsPg.getPage(".pyText(Inactive)");
        ClipboardPage itemsBorderActive = itemsPg.getPage(".pyBorder(Active)");
        ClipboardPage itemsBorderInactive = itemsPg.getPage(".pyBorder(Inactive)");
        ClipboardPage itemsBgActive = itemsPg.getPage(".pyBackground(Active)");
        ClipboardPage itemsBgInactive = itemsPg.getPage(".pyBackground(Inactive)");

        // Header text and background are only written out when the full-screen menu flag is on.
        // Otherwise these two pages are read but never used.
        ClipboardPage headerText = bodyPg.getPage(".pyHeaderText(Header)");
        ClipboardPage headerBg = bodyPg.getPage(".pyHeaderBackground(Header)");

        // height is treated as a bare number and gets a px suffix everywhere it is written, both
        // in the pxMenu rules and in the menubar rules; for example "32" becomes min-height: 32px
        // and height: 32px.
        String height = bodyPg.getString(".pyHeight");
        // When true, the horizontal bar also gets width: 100%, in a separate rule that follows its
        // min-height rule.
        boolean menuWidth = bodyPg.getBoolean(".pyMenuWidth");
        // Compared case-insensitively against left, top, bottom and right further down. Any other
        // value, including an empty one, emits no icon-position rules at all.
        String strIconPosition = bodyPg.getString("pyMenuIconPosition");

        String pyMenuExtenderRight = bodyPg.getString("pyMenuExtenderRight");
        // Right-to-left variant of the right-pointing extender image, produced by
        // CSSGen.pzModifyImageUrlForRtl. It is written into an rtl:replace directive comment
        // placed just before the normal background declaration.
        String pyMenuExtenderRightRTL = CSSGen.pzModifyImageUrlForRtl(pyMenuExtenderRight);
        // The down extender image and its width target only horizontal bars. Their rules appear
        // after the right-extender rules, so where both selectors match an element with equal
        // specificity, the down values win.
        String pyMenuExtenderDown = bodyPg.getString("pyMenuExtenderDown");
        String pyMenuExtenderRightWidth = bodyPg.getString("pyMenuExtenderRightWidth");
        String pyMenuExtenderDownWidth = bodyPg.getString("pyMenuExtenderDownWidth");
        String pyMenuCheckMarkIcon = bodyPg.getString("pyMenuCheckMarkIcon");
        // The check-mark icon is not passed through the RTL conversion, so the same URL appears
        // both in its directive comment and in its content declaration.
        String pyMenuCheckMarkIconRTL = pyMenuCheckMarkIcon;
        String pyMenuRadioMarkIcon = bodyPg.getString("pyMenuRadioMarkIcon");

        // Back-navigation image for sliding menus, with its RTL variant. The next group holds the
        // full-screen menu's own back and close icons, which are only used inside the full-screen
        // branch.
        String pyMenuBackNav = bodyPg.getString("pyMenuBackNav");
        String pyMenuBackNavRTL = CSSGen.pzModifyImageUrlForRtl(pyMenuBackNav);
        String pyFullMenuBackNav = bodyPg.getString("pyBackNavigationIcon");
        String pyFullMenuBackNavRTL = CSSGen.pzModifyImageUrlForRtl(pyFullMenuBackNav);
        String pyFullMenuBackNavWidth = bodyPg.getString("pyBackNavigationIconWidth");
        String pyFullMenuClose = bodyPg.getString("pyCloseNavigationIcon");
        String pyFullMenuCloseWidth = bodyPg.getString("pyCloseNavigationIconWidth");
        String pyMenuBackNavWidth = bodyPg.getString("pyMenuBackNavWidth");
        // Slide heights come from the Body page, while the four item size limits below come from
        // the Items page. Each is written only when non-blank after trimming.
        String pyMenuSlideMaxHeight = bodyPg.getString("pyMenuSlideMaxHeight");
        String pyMenuSlideMinHeight = bodyPg.getString("pyMenuSlideMinHeight");
        String pyMenuItemMinHeight = itemsPg.getString("pyMenuItemMinHeight");
        String pyMenuItemMinWidth = itemsPg.getString("pyMenuItemMinWidth");
        String pyMenuItemMaxHeight = itemsPg.getString("pyMenuItemMaxHeight");
        String pyMenuItemMaxWidth = itemsPg.getString("pyMenuItemMaxWidth");

        // isSlidingEnabled is used only to build the flag string in the menu-skin-data rule; it
        // switches no rules on or off by itself.
        boolean isSlidingEnabled = bodyPg.getBoolean(".pyIsSlidingEnabled");
        // Separate pySame flags for Body and Items, so the bar and the drop-down items can share
        // or split their inactive styling on their own.
        boolean pySamebody = bodyPg.getBoolean(".pySame");
        boolean pySameitems = itemsPg.getBoolean(".pySame");
        String pyName = localPage.getString(".pyName");

        // Picks the class for the menubar rules. The two built-in names map to fixed classes, and
        // every other name is trimmed, lowercased and has its spaces turned into underscores.
        String styleName = "";
        if ("Standard".equals(pyName)) {
            styleName = ".menuBar";
        } else if ("Standard Tabbed".equals(pyName)) {
            styleName = ".menuTabbed";
        } else {
            // Example: pyName "Blue Nav Bar" gives ".mb_blue_nav_bar". Only space characters are
            // replaced, so tabs or other characters inside the name pass through unchanged.
            styleName = ".mb_" + pyName.trim().toLowerCase().replace(' ', '_');
        }
        // Built for every name, the built-in ones included, with hyphens instead of underscores.
        // For example "Standard Tabbed" gives "menu-format-standard-tabbed", and the pxMenu
        // selectors prefix it with a dot.
        String pxMenuFormatName = "menu-format-" + pyName.trim().toLowerCase().replace(' ', '-');

        // inactive styles reuse the active ones when pySame is set
        if (pySamebody) {
            // With pySame on, the inactive variables point at the very pages used for the active
            // state, so both states render the same and the Body Inactive entries are never read.
            bodyTextInactive = bodyTextActive;
            bodyDescriptionTextInActive = bodyDescriptionTextActive;
            bodyBorderInactive = bodyBorderActive;
            bodyBgInactive = bodyBgActive;
        } else {
            bodyTextInactive = bodyPg.getPage(".pyText(Inactive)");
            bodyDescriptionTextInActive = bodyPg.getPage(".pyDesc(InactiveDescription)");
            bodyBorderInactive = bodyPg.getPage(".pyBorder(Inactive)");
            bodyBgInactive = bodyPg.getPage(".pyBackground(Inactive)");
        }
        // Same aliasing for the drop-down items. When the flag is off, the Inactive Items pages
        // are read again, replacing the values assigned near the top.
        if (pySameitems) {
            itemsTextInactive = itemsTextActive;
            itemsBorderInactive = itemsBorderActive;
            itemsBgInactive = itemsBgActive;
        } else {
            itemsTextInactive = itemsPg.getPage(".pyText(Inactive)");
            itemsBorderInactive = itemsPg.getPage(".pyBorder(Inactive)");
            itemsBgInactive = itemsPg.getPage(".pyBackground(Inactive)");
        }

        // We send name of the property so that handler has a reference to it
        String bodyTextActiveProp = property + ".pyStyles(Body).pyText(Active)";
        // These path strings are fixed and do not follow the pySame choice above, so an Inactive
        // path is passed even when its page is actually the active one.
        String bodyTextInactiveProp = property + ".pyStyles(Body).pyText(Inactive)";
        String bodyDescriptionTextActiveProp = property + ".pyStyles(Body).pyDesc(ActiveDescription)";
        String bodyDescriptionTextInactiveProp = property + ".pyStyles(Body).pyDesc(InactiveDescription)";
        String bodyBorderActiveProp = property + ".pyStyles(Body).pyBorder(Active)";
        String bodyBorderInactiveProp = property + ".pyStyles(Body).pyBorder(Inactive)";
        String bodyBgActiveProp = property + ".pyStyles(Body).pyBackground(Active)";
        String bodyBgInactiveProp = property + ".pyStyles(Body).pyBackground(Inactive)";

        String itemboxBorderProp = property + ".pyStyles(ItemBox).pyBorder(Default)";
        String itemboxBgProp = property + ".pyStyles(ItemBox).pyBackground(Default)";

        String itemsTextActiveProp = property + ".pyStyles(Items).pyText(Active)";
        String itemsTextInactiveProp = property + ".pyStyles(Items).pyText(Inactive)";
        String itemsBorderActiveProp = property + ".pyStyles(Items).pyBorder(Active)";
        String itemsBorderInactiveProp = property + ".pyStyles(Items).pyBorder(Inactive)";
        String itemsBgActiveProp = property + ".pyStyles(Items).pyBackground(Active)";
        String itemsBgInactiveProp = property + ".pyStyles(Items).pyBackground(Inactive)";

        String headerTextProp = property + ".pyStyles(Body).pyHeaderText(Header)";
        String headerBgProp = property + ".pyStyles(Body).pyHeaderBackground(Header)";

        // Description text sits beside item titles. Its rules use a descendant selector from the
        // format class, so they also reach items nested at deeper levels.
        String menuDescTextClass = ".menu-item-description";

        /* Generate new pxMenu Styles */
        cssDoc.append("\n" + "/************************************/");
        // The banner embeds the raw, untrimmed pyName inside a CSS comment. The later pxMenu rules
        // use only the normalised pxMenuFormatName.
        cssDoc.append("\n" + "/* Menubar Styles - " + pyName + " */");
        cssDoc.append("\n" + "/************************************/");
        cssDoc.append("\n" + "/************************************/");
        cssDoc.append("\n" + "/* pxMenu styles */");
        cssDoc.append("\n" + "/************************************/");

        // Minimum height applies to the whole horizontal bar but to each direct item of a vertical
        // bar, because a vertical bar stacks its items.
        cssDoc.append("\n" + " ." + pxMenuFormatName + ".menu-bar.menu-horizontal {");
        cssDoc.append("\n" + "\t min-height: " + height + "px;");
        cssDoc.append("\n" + " }");

        cssDoc.append("\n" + " ." + pxMenuFormatName + ".menu-bar.menu-vertical > .menu-item {");
        cssDoc.append("\n" + "\t min-height: " + height + "px;");
        cssDoc.append("\n" + " }");

        // A separate rule for the same horizontal selector, so the bar keeps its min-height and
        // additionally stretches to full width.
        if (menuWidth) {
            cssDoc.append("\n" + " ." + pxMenuFormatName + ".menu-bar.menu-horizontal {");
            cssDoc.append("\n" + "\t width: 100%;");
            cssDoc.append("\n" + " }");
        }

        /* Menu Styles */
        // text styles
        cssDoc.append("\n" + " ." + pxMenuFormatName + ".menu-bar.menu-horizontal > .menu-item > .menu-item-anchor .menu-item-title, ."
                + pxMenuFormatName + ".menu-bar.menu-vertical > .menu-item > .menu-item-anchor .menu-item-title { ");
        // Top-level titles in both orientations share one block. Font properties come from the
        // inactive text page, while custom attributes come from the inactive background page, not
        // from the text page.
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextInactiveProp, "pzGetCSSFontFamily", "", bodyTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextInactiveProp, "pzGetCSSFontWeight", "", bodyTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextInactiveProp, "pzGetCSSTextTransform", "", bodyTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextInactiveProp, "pzGetCSSFontSize", "", bodyTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextInactiveProp, "pzGetCSSFontColor", "", bodyTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextInactiveProp, "pzGetCSSTextDecoration", "", bodyTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgInactiveProp, "pzGetCSSCustomAttributes", "", bodyBgInactive);
        cssDoc.append("\n" + " }");
        // Icon image classes take only font size and colour from the same text page, so an icon
        // follows the title's size and colour without its family, weight or decoration.
        cssDoc.append("\n" + " ." + pxMenuFormatName + ".menu-bar.menu-horizontal > .menu-item > .menu-item-anchor .menu-item-icon-imageclass, ."
                + pxMenuFormatName + ".menu-bar.menu-vertical > .menu-item > .menu-item-anchor .menu-item-icon-imageclass { ");
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextInactiveProp, "pzGetCSSFontSize", "", bodyTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextInactiveProp, "pzGetCSSFontColor", "", bodyTextInactive);
        cssDoc.append("\n" + " }");

        // The description rule uses the description text page for fonts but reuses the inactive
        // Body background page for its custom attributes, the same as the title rule above.
        cssDoc.append("\n" + " ." + pxMenuFormatName + " .menu-item > .menu-item-anchor " + menuDescTextClass + " { ");
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyDescriptionTextInactiveProp, "pzGetCSSFontFamily", "",
                bodyDescriptionTextInActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyDescriptionTextInactiveProp, "pzGetCSSFontWeight", "",
                bodyDescriptionTextInActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyDescriptionTextInactiveProp, "pzGetCSSTextTransform", "",
                bodyDescriptionTextInActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyDescriptionTextInactiveProp, "pzGetCSSFontSize", "", bodyDescriptionTextInActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyDescriptionTextInactiveProp, "pzGetCSSFontColor", "", bodyDescriptionTextInActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyDescriptionTextInactiveProp, "pzGetCSSTextDecoration", "",
                bodyDescriptionTextInActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgInactiveProp, "pzGetCSSCustomAttributes", "", bodyBgInactive);
        cssDoc.append("\n" + " }");

        // Active titles get the same property set from the active pages. The extra
        // menu-item-active class makes these selectors more specific than the inactive ones, so
        // they win on active items.
        cssDoc.append("\n" + " ." + pxMenuFormatName + ".menu-bar.menu-horizontal > .menu-item.menu-item-active > .menu-item-anchor .menu-item-title, ."
                + pxMenuFormatName + ".menu-bar.menu-vertical > .menu-item.menu-item-active > .menu-item-anchor .menu-item-title {");
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextActiveProp, "pzGetCSSFontFamily", "", bodyTextActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextActiveProp, "pzGetCSSFontWeight", "", bodyTextActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextActiveProp, "pzGetCSSTextTransform", "", bodyTextActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextActiveProp, "pzGetCSSFontSize", "", bodyTextActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextActiveProp, "pzGetCSSFontColor", "", bodyTextActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextActiveProp, "pzGetCSSTextDecoration", "", bodyTextActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgActiveProp, "pzGetCSSCustomAttributes", "", bodyBgActive);
        cssDoc.append("\n" + " }");

        // Active icon classes mirror the inactive icon rule, drawing font size and colour from the
        // active text page.
        cssDoc.append("\n" + " ." + pxMenuFormatName + ".menu-bar.menu-horizontal > .menu-item.menu-item-active > .menu-item-anchor .menu-item-icon-imageclass, ."
                + pxMenuFormatName + ".menu-bar.menu-vertical > .menu-item.menu-item-active > .menu-item-anchor .menu-item-icon-imageclass {");
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextActiveProp, "pzGetCSSFontSize", "", bodyTextActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextActiveProp, "pzGetCSSFontColor", "", bodyTextActive);
        cssDoc.append("\n" + " }");

        // Active description text uses the active description page for fonts and the active Body
        // background for custom attributes.
        cssDoc.append("\n" + " ." + pxMenuFormatName + " .menu-item.menu-item-active > .menu-item-anchor " + menuDescTextClass + " {");
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyDescriptionTextActiveProp, "pzGetCSSFontFamily", "", bodyDescriptionTextActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyDescriptionTextActiveProp, "pzGetCSSFontWeight", "", bodyDescriptionTextActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyDescriptionTextActiveProp, "pzGetCSSTextTransform", "", bodyDescriptionTextActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyDescriptionTextActiveProp, "pzGetCSSFontSize", "", bodyDescriptionTextActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyDescriptionTextActiveProp, "pzGetCSSFontColor", "", bodyDescriptionTextActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyDescriptionTextActiveProp, "pzGetCSSTextDecoration", "",
                bodyDescriptionTextActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgActiveProp, "pzGetCSSCustomAttributes", "", bodyBgActive);
        cssDoc.append("\n" + " }");

        // bg and borders horizontal
        cssDoc.append("\n" + " ." + pxMenuFormatName + ".menu-bar.menu-horizontal > .menu-item {");
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBorderInactiveProp, "pzGetCSSBorder", "", bodyBorderInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgInactiveProp, "pzGetCSSBackground", "", bodyBgInactive);
        cssDoc.append("\n" + " }");

        cssDoc.append("\n" + " ." + pxMenuFormatName + ".menu-bar.menu-horizontal > .menu-item.menu-item-active {");
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBorderActiveProp, "pzGetCSSBorder", "", bodyBorderActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgActiveProp, "pzGetCSSBackground", "", bodyBgActive);
        cssDoc.append("\n" + " }");

        // bg and borders vertical
        cssDoc.append("\n" + " ." + pxMenuFormatName + ".menu-bar.menu-vertical > .menu-item {");
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBorderInactiveProp, "pzGetCSSBorder", "", bodyBorderInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgInactiveProp, "pzGetCSSBackground", "", bodyBgInactive);
        cssDoc.append("\n" + " }");

        cssDoc.append("\n" + " ." + pxMenuFormatName + ".menu-bar.menu-vertical > .menu-item.menu-item-active {");
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBorderActiveProp, "pzGetCSSBorder", "", bodyBorderActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgActiveProp, "pzGetCSSBackground", "", bodyBgActive);
        cssDoc.append("\n" + " }");

        /* Item styles */
        // items box
        cssDoc.append("\n" + " ." + pxMenuFormatName + ".menu, ." + pxMenuFormatName + " .menu {");
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemboxBorderProp, "pzGetCSSBorder", "", itemboxBorder);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemboxBgProp, "pzGetCSSBackground", "", itemboxBg);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemboxBgProp, "pzGetCSSCustomAttributes", "", itemboxBg);
        cssDoc.append("\n" + " }");
        // Inside a slider, the nested menus lose border, padding, margin and shadow, and the
        // slider element itself takes the item-box border, background and attributes below. The
        // box look therefore appears once around the whole slider.
        cssDoc.append("\n" + " .menu-slider ." + pxMenuFormatName + ".menu, .menu-slider ." + pxMenuFormatName + " .menu {");
        cssDoc.append("\n" + "\t border: 0;");
        cssDoc.append("\n" + "\t padding: 0;");
        cssDoc.append("\n" + "\t margin: 0;");
        cssDoc.append("\n" + "\tbox-shadow: none;");
        cssDoc.append("\n" + " }");
        cssDoc.append("\n" + " .menu-slider." + pxMenuFormatName + " {");
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemboxBorderProp, "pzGetCSSBorder", "", itemboxBorder);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemboxBgProp, "pzGetCSSBackground", "", itemboxBg);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemboxBgProp, "pzGetCSSCustomAttributes", "", itemboxBg);
        cssDoc.append("\n" + "\t padding: 0;");
        cssDoc.append("\n" + " }");

        // item text
        cssDoc.append("\n" + " ." + pxMenuFormatName + ".menu .menu-item > .menu-item-anchor .menu-item-title, ." + pxMenuFormatName
                + " .menu .menu-item > .menu-item-anchor .menu-item-title {");
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsTextInactiveProp, "pzGetCSSFontFamily", "", itemsTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsTextInactiveProp, "pzGetCSSFontWeight", "", itemsTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsTextInactiveProp, "pzGetCSSTextTransform", "", itemsTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsTextInactiveProp, "pzGetCSSFontSize", "", itemsTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsTextInactiveProp, "pzGetCSSFontColor", "", itemsTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsTextInactiveProp, "pzGetCSSTextDecoration", "", itemsTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsBgInactiveProp, "pzGetCSSCustomAttributes", "", itemsBgInactive);
        cssDoc.append("\n" + " }");

        cssDoc.append("\n" + " ." + pxMenuFormatName + ".menu .menu-item > .menu-item-anchor .menu-item-icon-imageclass, ." + pxMenuFormatName
                + " .menu .menu-item > .menu-item-anchor .menu-item-icon-imageclass {");
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsTextInactiveProp, "pzGetCSSFontSize", "", itemsTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsTextInactiveProp, "pzGetCSSFontColor", "", itemsTextInactive);
        cssDoc.append("\n" + " }");
        // item background
        cssDoc.append("\n" + " ." + pxMenuFormatName + ".menu .menu-item, ." + pxMenuFormatName + " .menu .menu-item {");
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsBorderInactiveProp, "pzGetCSSBorder", "", itemsBorderInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsBgInactiveProp, "pzGetCSSBackground", "", itemsBgInactive);
        cssDoc.append("\n" + " }");

        // active item text
        cssDoc.append("\n" + " ." + pxMenuFormatName + ".menu .menu-item.menu-item-active > .menu-item-anchor .menu-item-title, ."
                + pxMenuFormatName + " .menu .menu-item.menu-item-active > .menu-item-anchor .menu-item-title {");
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsTextActiveProp, "pzGetCSSFontFamily", "", itemsTextActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsTextActiveProp, "pzGetCSSFontWeight", "", itemsTextActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsTextActiveProp, "pzGetCSSTextTransform", "", itemsTextActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsTextActiveProp, "pzGetCSSFontSize", "", itemsTextActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsTextActiveProp, "pzGetCSSFontColor", "", itemsTextActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsTextActiveProp, "pzGetCSSTextDecoration", "", itemsTextActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsBgActiveProp, "pzGetCSSCustomAttributes", "", itemsBgActive);
        cssDoc.append("\n" + " }");
        cssDoc.append("\n" + " ." + pxMenuFormatName + ".menu .menu-item.menu-item-active > .menu-item-anchor .menu-item-icon-imageclass, ."
                + pxMenuFormatName + " .menu .menu-item.menu-item-active > .menu-item-anchor .menu-item-icon-imageclass {");
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsTextActiveProp, "pzGetCSSFontSize", "", itemsTextActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsTextActiveProp, "pzGetCSSFontColor", "", itemsTextActive);
        cssDoc.append("\n" + " }");

        // item icon position
        if ("left".equalsIgnoreCase(strIconPosition)) {
            cssDoc.append("\n" + " ." + pxMenuFormatName + " > .menu-item > .menu-item-anchor > .menu-item-image-wrapper {");
            cssDoc.append("\n" + "\t display: inline-block;");
            cssDoc.append("\n" + " }");
            cssDoc.append("\n" + " ." + pxMenuFormatName + " > .menu-item > .menu-item-anchor > .menu-item-image-wrapper ~ .menu-item-image-wrapper {");
            cssDoc.append("\n" + "\t display: none;");
            cssDoc.append("\n" + " }");
        }
        if ("top".equalsIgnoreCase(strIconPosition)) {
            cssDoc.append("\n" + " ." + pxMenuFormatName + " > .menu-item > .menu-item-anchor > .menu-item-image-wrapper {");
            cssDoc.append("\n" + "\t display: block;");
            cssDoc.append("\n" + " }");
            cssDoc.append("\n" + " ." + pxMenuFormatName + " > .menu-item > .menu-item-anchor > .menu-item-image-wrapper ~ .menu-item-image-wrapper {");
            cssDoc.append("\n" + "\t display: none;");
            cssDoc.append("\n" + " }");
        }
        // Bottom inverts the top case: the first wrapper is hidden and the later ones are shown as
        // blocks, so the icon that shows sits after the title.
        if ("bottom".equalsIgnoreCase(strIconPosition)) {
            cssDoc.append("\n" + " ." + pxMenuFormatName + " > .menu-item > .menu-item-anchor > .menu-item-image-wrapper {");
            cssDoc.append("\n" + "\t display: none;");
            cssDoc.append("\n" + " }");
            cssDoc.append("\n" + " ." + pxMenuFormatName + " > .menu-item > .menu-item-anchor > .menu-item-image-wrapper ~ .menu-item-image-wrapper {");
            cssDoc.append("\n" + "\t display: block;");
            cssDoc.append("\n" + " }");
        }
        // Right turns the anchor into a full-width table, makes title and icon table cells, and
        // shrinks icon and wrapper cells to 1px so the title cell takes the rest. It then hides
        // the first wrapper and shows the later ones as cells.
        if ("right".equalsIgnoreCase(strIconPosition)) {
            cssDoc.append("\n" + " ." + pxMenuFormatName + " > .menu-item > .menu-item-anchor {");
            cssDoc.append("\n" + "\t display: table !important;");
            cssDoc.append("\n" + "\t width: 100%;");
            cssDoc.append("\n" + " }");

            cssDoc.append("\n" + " ." + pxMenuFormatName + " > .menu-item > .menu-item-anchor > .menu-item-title-wrap, ." + pxMenuFormatName
                    + " > .menu-item > .menu-item-anchor > .menu-item-icon {");
            cssDoc.append("\n" + "\t display: table-cell;");
            cssDoc.append("\n" + " }");

            cssDoc.append("\n" + " ." + pxMenuFormatName + " > .menu-item > .menu-item-anchor > .menu-item-icon {");
            cssDoc.append("\n" + "\t width: 1px;");
            cssDoc.append("\n" + " }");

            // Two consecutive rules target the same wrapper selector. The first sets alignment and
            // width, and the second hides it; only the later wrappers, shown by the sibling rule,
            // stay visible.
            cssDoc.append("\n" + " ." + pxMenuFormatName + " > .menu-item > .menu-item-anchor > .menu-item-image-wrapper {");
            cssDoc.append("\n" + "\t vertical-align: middle;");
            cssDoc.append("\n" + "\t width: 1px;");
            cssDoc.append("\n" + " }");

            cssDoc.append("\n" + " ." + pxMenuFormatName + " > .menu-item > .menu-item-anchor > .menu-item-image-wrapper {");
            cssDoc.append("\n" + "\t display: none;");
            cssDoc.append("\n" + " }");

            cssDoc.append("\n" + " ." + pxMenuFormatName + " > .menu-item > .menu-item-anchor > .menu-item-image-wrapper ~ .menu-item-image-wrapper {");
            cssDoc.append("\n" + "\t display: table-cell;");
            cssDoc.append("\n" + " }");
        }

        // Top and bottom stack the icon and title vertically, so every anchor under the format
        // class is centred. Left and right leave the alignment alone.
        if ("top".equalsIgnoreCase(strIconPosition) || "bottom".equalsIgnoreCase(strIconPosition)) {
            cssDoc.append("\n" + " ." + pxMenuFormatName + " .menu-item > .menu-item-anchor {");
            cssDoc.append("\n" + "\t text-align: center;");
            cssDoc.append("\n" + " }");
        }

        // active item background
        cssDoc.append("\n" + " ." + pxMenuFormatName + ".menu .menu-item.menu-item-active, ." + pxMenuFormatName
                + " .menu .menu-item.menu-item-active {");
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsBorderActiveProp, "pzGetCSSBorder", "", itemsBorderActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsBgActiveProp, "pzGetCSSBackground", "", itemsBgActive);
        cssDoc.append("\n" + " }");

        // menu extender icon widths
        if (pyMenuExtenderRightWidth.trim().length() > 0) {
            cssDoc.append("\n" + " ." + pxMenuFormatName + ".menu > .menu-item > .menu-item-anchor.menu-item-expand, ." + pxMenuFormatName
                    + ".menu-vertical > .menu-item > .menu-item-anchor.menu-item-expand {");
            cssDoc.append("\n" + "\t padding-right: ").append(pyMenuExtenderRightWidth).append("px;");
            cssDoc.append("\n" + " }");
            cssDoc.append("\n" + " ." + pxMenuFormatName + ".menu > .menu-item > .menu-item-anchor.menu-item-expand:after, ." + pxMenuFormatName
                    + ".menu-vertical > .menu-item > .menu-item-anchor.menu-item-expand:after {");
            cssDoc.append("\n" + "\t width: ").append(pyMenuExtenderRightWidth).append("px;");
            cssDoc.append("\n" + " }");
        }
        // The down extender width applies only to horizontal bars, whose expanding items open
        // downwards, and uses the same padding-plus-width pair.
        if (pyMenuExtenderDownWidth.trim().length() > 0) {
            cssDoc.append("\n" + " ." + pxMenuFormatName + ".menu-horizontal > .menu-item > .menu-item-anchor.menu-item-expand {");
            cssDoc.append("\n" + "\t padding-right: ").append(pyMenuExtenderDownWidth).append("px;");
            cssDoc.append("\n" + " }");
            cssDoc.append("\n" + " ." + pxMenuFormatName + ".menu-horizontal > .menu-item > .menu-item-anchor.menu-item-expand:after {");
            cssDoc.append("\n" + "\t width: ").append(pyMenuExtenderDownWidth).append("px;");
            cssDoc.append("\n" + " }");
        }

        // menu extenderTypes
        if (pyMenuExtenderRight.trim().length() > 0) {
            cssDoc.append("\n" + " ." + pxMenuFormatName + ".menu > .menu-item > .menu-item-anchor.menu-item-expand:after, ." + pxMenuFormatName
                    + ".menu-vertical > .menu-item > .menu-item-anchor.menu-item-expand:after {");
            cssDoc.append("\n" + "\t").append("/*rtl:replace{url(").append(pyMenuExtenderRightRTL).append(") no-repeat center center;}*/")
                    .append(" " + "background: url(").append(pyMenuExtenderRight).append(") no-repeat center center;");
            cssDoc.append("\n" + " }");
        }
        // The down extender image has no directive comment, so the same image is used in both
        // reading directions.
        if (pyMenuExtenderDown.trim().length() > 0) {
            cssDoc.append("\n" + " ." + pxMenuFormatName + ".menu-horizontal > .menu-item > .menu-item-anchor.menu-item-expand:after {");
            cssDoc.append("\n" + "\t " + "background: url(").append(pyMenuExtenderDown).append(") no-repeat center center;");
            cssDoc.append("\n" + " }");
        }

        // back nav arrow
        if (pyMenuBackNav.trim().length() > 0) {
            cssDoc.append("\n" + " ." + pxMenuFormatName + ".menu .menu-slide-back-anchor:before {");
            cssDoc.append("\n" + "\t").append("/*rtl:replace{url(").append(pyMenuBackNavRTL).append(") no-repeat center center;}*/")
                    .append(" " + "background: url(").append(pyMenuBackNav).append(") no-repeat center center;");
            cssDoc.append("\n" + " }");
        }
        // The back-arrow width sizes the :before icon and pads the anchor on the left by the same
        // amount, so its text starts after the icon.
        if (pyMenuBackNavWidth.trim().length() > 0) {
            cssDoc.append("\n" + " ." + pxMenuFormatName + ".menu .menu-slide-back-anchor:before {");
            cssDoc.append("\n" + "\t width: ").append(pyMenuBackNavWidth).append("px;");
            cssDoc.append("\n" + " }");

            cssDoc.append("\n" + " ." + pxMenuFormatName + ".menu .menu-slide-back-anchor {");
            cssDoc.append("\n" + "\t padding-left: ").append(pyMenuBackNavWidth).append("px;");
            cssDoc.append("\n" + " }");
        }
        // sliding menu height
        if (pyMenuSlideMaxHeight.trim().length() > 0) {
            cssDoc.append("\n" + " ." + pxMenuFormatName + ".menu-slider {");
            cssDoc.append("\n" + "\t max-height: ").append(pyMenuSlideMaxHeight).append("px;");
            cssDoc.append("\n" + "\t overflow-y: ").append("auto;");
            cssDoc.append("\n" + "\t overflow-x: ").append("hidden;");
            cssDoc.append("\n" + " }");
        }
        // The minimum slider height is written as its own rule on the same selector, so it
        // combines with any maximum height set above.
        if (pyMenuSlideMinHeight.trim().length() > 0) {
            cssDoc.append("\n" + " ." + pxMenuFormatName + ".menu-slider {");
            cssDoc.append("\n" + "\t min-height: ").append(pyMenuSlideMinHeight).append("px;");
            cssDoc.append("\n" + " }");
        }

        // icon mark
        if (pyMenuCheckMarkIcon.trim().length() > 0) {
            cssDoc.append("\n" + " ." + pxMenuFormatName + ".menu > .menu-item > .menu-item-anchor > .menu-item-icon-check:before, ."
                    + pxMenuFormatName + ".menu > .menu-item > .menu-item-anchor > .menu-item-icon-check-blank:before {");
            cssDoc.append("\n" + "\t").append("/*rtl:replace{url(").append(pyMenuCheckMarkIconRTL).append(")}*/")
                    .append(" " + "content: url(").append(pyMenuCheckMarkIcon).append(");");
            cssDoc.append("\n" + " }");
        }
        if (pyMenuRadioMarkIcon.trim().length() > 0) {
            cssDoc.append("\n" + " ." + pxMenuFormatName + ".menu > .menu-item > .menu-item-anchor > .menu-item-icon-radio:before, ."
                    + pxMenuFormatName + ".menu > .menu-item > .menu-item-anchor > .menu-item-icon-radio-blank:before {");
            cssDoc.append("\n" + "\t " + "content: url(").append(pyMenuRadioMarkIcon).append(");");
            cssDoc.append("\n" + " }");
        }

        // Each item size limit is its own rule on direct items of the menu. The two maximum limits
        // also hide overflow on their axis, so content beyond the limit is clipped.
        if (pyMenuItemMinHeight.trim().length() > 0) {
            cssDoc.append("\n" + " ." + pxMenuFormatName + ".menu > .menu-item {");
            cssDoc.append("\n" + "\t min-height: ").append(pyMenuItemMinHeight).append("px;");
            cssDoc.append("\n" + " }");
        }
        if (pyMenuItemMinWidth.trim().length() > 0) {
            cssDoc.append("\n" + " ." + pxMenuFormatName + ".menu > .menu-item {");
            cssDoc.append("\n" + "\t min-width: ").append(pyMenuItemMinWidth).append("px;");
            cssDoc.append("\n" + " }");
        }
        if (pyMenuItemMaxHeight.trim().length() > 0) {
            cssDoc.append("\n" + " ." + pxMenuFormatName + ".menu > .menu-item {");
            cssDoc.append("\n" + "\t max-height: ").append(pyMenuItemMaxHeight).append("px;");
            cssDoc.append("\n" + "\t overflow-y: hidden;");
            cssDoc.append("\n" + " }");
        }
        if (pyMenuItemMaxWidth.trim().length() > 0) {
            cssDoc.append("\n" + " ." + pxMenuFormatName + ".menu > .menu-item {");
            cssDoc.append("\n" + "\t max-width: ").append(pyMenuItemMaxWidth).append("px;");
            cssDoc.append("\n" + "\t overflow-x: hidden;");
            cssDoc.append("\n" + " }");
        }

        // prop to enable media query or not
        boolean bIsMediaEnabled = "true".equals(bodyPg.getString("pyIsMediaEnabled"));
        boolean bIsFullScreenMenu = "true".equals(bodyPg.getString("pyIsFullScreenMenu"));
        boolean bDoNotUseMediaQuery = false;

        // A cache entry can switch media queries off for the whole run. Only a value equal to the
        // String "true" counts, so a non-String object stored under that key does not match.
        if (cssCache.get("doNotUseMediaQuery") != null && "true".equals(cssCache.get("doNotUseMediaQuery"))) {
            bDoNotUseMediaQuery = true;
        }

        // menu flags encoded in the font-family property
        cssDoc.append("\n" + " ." + pxMenuFormatName + ".menu-skin-data {");
        cssDoc.append("\n" + "\t font-family: " + (isSlidingEnabled ? "sliding-true" : "sliding-false") + "_"
                + ((bIsMediaEnabled && !bDoNotUseMediaQuery) ? "media-true" : "media-false") + "_"
                + (bIsFullScreenMenu ? "fullscreen-true" : "fullscreen-false") + ";");
        cssDoc.append("\n" + " }");

        // full screen menu
        if (bIsFullScreenMenu) {
            // full menu back nav arrow
            if (pyFullMenuBackNav.trim().length() > 0) {
                cssDoc.append("\n" + " ." + pxMenuFormatName + ".menu-fullscreen .menu .menu-slide-back-anchor:before {");
                cssDoc.append("\n" + "\t").append("/*rtl:replace{url(").append(pyFullMenuBackNavRTL).append(") no-repeat center center;}*/")
                        .append(" " + "background: url(").append(pyFullMenuBackNav).append(") no-repeat center center;");
                cssDoc.append("\n" + " }");
            }
            // The full-screen back-arrow width sets both the icon width and the anchor's left
            // padding, the same as the sliding back arrow but scoped under menu-fullscreen.
            if (pyFullMenuBackNavWidth.trim().length() > 0) {
                cssDoc.append("\n" + " ." + pxMenuFormatName + ".menu-fullscreen .menu .menu-slide-back-anchor:before {");
                cssDoc.append("\n" + "\t width: ").append(pyFullMenuBackNavWidth).append("px;");
                cssDoc.append("\n" + " }");

                cssDoc.append("\n" + " ." + pxMenuFormatName + ".menu-fullscreen .menu .menu-slide-back-anchor {");
                cssDoc.append("\n" + "\t padding-left: ").append(pyFullMenuBackNavWidth).append("px;");
                cssDoc.append("\n" + " }");
            }
            // close FS menu icon
            if (pyFullMenuClose.trim().length() > 0) {
                cssDoc.append("\n" + " ." + pxMenuFormatName + ".menu .menu-slide-back-anchor .menu-full-close-icon {");
                cssDoc.append("\n" + "\t " + "background: url(").append(pyFullMenuClose).append(") no-repeat center center;");
                cssDoc.append("\n" + " }");
            }
            if (pyFullMenuCloseWidth.trim().length() > 0) {
                cssDoc.append("\n" + " ." + pxMenuFormatName + ".menu .menu-slide-back-anchor .menu-full-close-icon {");
                cssDoc.append("\n" + "\t width: ").append(pyFullMenuCloseWidth).append("px;");
                cssDoc.append("\n" + " }");
            }

            // header
            cssDoc.append("\n" + " ." + pxMenuFormatName + ".menu-fullscreen .menu-item-header > .menu-item-anchor .menu-item-title {");
            cssDoc.append("\n" + "\t text-transform: none;");
            cssDoc.append("\n" + "\t text-decoration: none;");
            CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextProp, "pzGetCSSFontFamily", "", headerText);
            CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextProp, "pzGetCSSFontWeight", "", headerText);
            CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextProp, "pzGetCSSTextTransform", "", headerText);
            CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextProp, "pzGetCSSFontSize", "", headerText);
            CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextProp, "pzGetCSSFontColor", "", headerText);
            CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextProp, "pzGetCSSTextDecoration", "", headerText);
            CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextProp, "pzGetCSSCustomAttributes", "", headerText);
            cssDoc.append("\n" + " }");

            // The header row's background and custom attributes come from the header background
            // page, separately from its text styling above.
            cssDoc.append("\n" + " ." + pxMenuFormatName + ".menu-fullscreen .menu-item-header {");
            CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgProp, "pzGetCSSBackground", "", headerBg);
            CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgProp, "pzGetCSSCustomAttributes", "", headerBg);
            cssDoc.append("\n" + " }");
        }

        // if explicitly switched off do not generate media query
        if (!bDoNotUseMediaQuery && bIsMediaEnabled) {
            // The toggle image page supplies the responsive icon's size and image. Each value is
            // written only when it is not exactly the empty string.
            ClipboardPage pyNavigateImage = bodyPg.getPage(".pyMenuToggleImage");
            String niHeight = pyNavigateImage.getString("pyHeight");
            String niWidth = pyNavigateImage.getString("pyWidth");
            String niPath = pyNavigateImage.getString("pyPath");

            // The body for the media query is collected into its own buffer: it hides the
            // horizontal bar and shows the responsive icon. For example height 24 and width 24 add
            // height:24px; and width:24px;, and a path adds the image with no repeat, centred.
            StringBuilder sMBMedia = new StringBuilder();
            sMBMedia.append(" ." + pxMenuFormatName + ".menu-bar.menu-horizontal {\n\t display: none; \n}");
            sMBMedia.append("\n ." + pxMenuFormatName + ".menu-item-responsive-icon {\n\t display: block;");

            if (!"".equals(niHeight)) {
                sMBMedia.append("\n\t height:" + niHeight + "px;");
            }
            if (!"".equals(niWidth)) {
                sMBMedia.append("\n\t width:" + niWidth + "px;");
            }
            if (!"".equals(niPath)) {
                sMBMedia.append("\n\t background-image:url(" + niPath + ");");
                sMBMedia.append("\n\t background-repeat:no-repeat;");
                sMBMedia.append("\n\t background-position:center center;");
            }
            sMBMedia.append("\n}");
            // The rule text, the first .pyMedia entry of the Body page and a true flag go to
            // CSSGenMediaQuery.execute together with cssDoc and the shared context.
            CSSGenMediaQuery.execute(cssDoc, skinPage, isRTL, cssCache, property, bodyPg.getPage(".pyMedia(1)"), true, sMBMedia.toString());

        }

        // The closing banner marks where the pxMenu rules end and the menubar rules keyed by
        // styleName begin.
        cssDoc.append("\n" + "/************************************/");
        cssDoc.append("\n" + "/* End - pxMenu styles */");
        cssDoc.append("\n" + "/************************************/");

        /* Menubar Styles(Old) */
        // Menu Bar style
        cssDoc.append("\n" + styleName + ", " + styleName + " A {");
        cssDoc.append("\n" + "\tbackground-color: transparent;");
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextInactiveProp, "pzGetCSSFontFamily", "", bodyTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextInactiveProp, "pzGetCSSFontWeight", "", bodyTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextInactiveProp, "pzGetCSSTextTransform", "", bodyTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextInactiveProp, "pzGetCSSFontSize", "", bodyTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextInactiveProp, "pzGetCSSFontColor", "", bodyTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextInactiveProp, "pzGetCSSCustomAttributes", "", bodyTextInactive);
        // Check if it's Tabbed, otherwise add Height and Padding
        if ("Standard Tabbed".equals(pyName)) {
            cssDoc.append("\n" + "\tpadding-top: 6px;\n}\n");
        } else {
            cssDoc.append("\n" + "\theight: " + height + "px;\n" + "\tpadding: 0;\n}\n");
        }

        // Menu Bar Items, Selected Menu Bar Items
        cssDoc.append("\n" + styleName + " .menuItem{");
        cssDoc.append("\n" + "\theight: " + height + "px;\n" + "\tvertical-align: middle;");
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextInactiveProp, "pzGetCSSFontColor", "", bodyTextInactive);
        cssDoc.append("\n" + "}\n");

        cssDoc.append("\n" + styleName + " .menuItemTabbed{");
        cssDoc.append("\n" + "\theight: " + height + "px;\n" + "\tdisplay: inline-table;\n" + "\tvertical-align: middle;");
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextInactiveProp, "pzGetCSSFontColor", "", bodyTextInactive);
        cssDoc.append("\n" + "}\n");

        // Selected items and their links take the full active text styling.
        cssDoc.append("\n" + styleName + " .selected, " + styleName + " .selected A {");
        cssDoc.append("\n" + "\theight: " + height + "px;\n" + "\tvertical-align: middle;");
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextActiveProp, "pzGetCSSFontFamily", "", bodyTextActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextActiveProp, "pzGetCSSFontWeight", "", bodyTextActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextActiveProp, "pzGetCSSTextTransform", "", bodyTextActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextActiveProp, "pzGetCSSFontSize", "", bodyTextActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextActiveProp, "pzGetCSSFontColor", "", bodyTextActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextActiveProp, "pzGetCSSCustomAttributes", "", bodyTextActive);

        cssDoc.append("\n" + "}\n");
        // A full-height inline-block helper, placed next to item content, lets that content centre
        // vertically within the bar.
        cssDoc.append("\n" + styleName + " .middleHeight {");
        cssDoc.append("\n" + "\tdisplay: inline-block; \n" + "\theight: 100%; \n" + "\tvertical-align: middle;\n}\n");

        // Menu Bar Items & Selected Items Background
        cssDoc.append("\n" + styleName + " .menuItem .leftEdge, " + styleName + " .menuItemTabbed .leftEdge{");
        cssDoc.append("\n" + "\theight: " + height + "px;\n" + "\tbackground-repeat: no-repeat;\n" + "\tbackground-position-x: left;\n"
                + "\tbackground-position-y: center;");
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgInactiveProp, "pzGetCSSBackground", "", bodyBgInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgInactiveProp, "pzGetCSSCustomAttributes", "", bodyBgInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBorderInactiveProp, "pzGetCSSBorder", "Left", bodyBorderInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextInactiveProp, "pzGetCSSFontColor", "", bodyTextInactive);
        cssDoc.append("\n" + "\tpadding: 5px 0 5px 0;\n" + "\tdisplay: table-cell;\n" + "\tvertical-align: middle;\n}\n");

        // The middle cell carries the item text, so besides its background and border it gets the
        // full inactive font set and wider horizontal padding than the edges.
        cssDoc.append("\n" + styleName + " .menuItem .middleBack, " + styleName + " .menuItemTabbed .middleBack{");
        cssDoc.append("\n" + "\theight: " + height + "px;\n" + "\tbackground-repeat: no-repeat;\n" + "\tbackground-position-x: left;\n"
                + "\tbackground-position-y: center;");
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgInactiveProp, "pzGetCSSBackground", "", bodyBgInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgInactiveProp, "pzGetCSSCustomAttributes", "", bodyBgInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBorderInactiveProp, "pzGetCSSBorder", "Middle", bodyBorderInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextInactiveProp, "pzGetCSSFontColor", "", bodyTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextInactiveProp, "pzGetCSSTextDecoration", "", bodyTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextInactiveProp, "pzGetCSSFontFamily", "", bodyTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextInactiveProp, "pzGetCSSFontWeight", "", bodyTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextInactiveProp, "pzGetCSSTextTransform", "", bodyTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextInactiveProp, "pzGetCSSFontSize", "", bodyTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextInactiveProp, "pzGetCSSCustomAttributes", "", bodyTextInactive);
        cssDoc.append("\n" + "\tpadding: 5px 10px 5px 10px;\n" + "\tdisplay: table-cell;\n" + "\tvertical-align: middle;\n}\n");

        cssDoc.append("\n" + styleName + " .menuItem .rightEdge, " + styleName + " .menuItemTabbed .rightEdge{");
        cssDoc.append("\n" + "\theight: " + height + "px;\n" + "\tbackground-repeat: no-repeat;\n" + "\tbackground-position-x: left;\n"
                + "\tbackground-position-y: center;");
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgInactiveProp, "pzGetCSSBackground", "", bodyBgInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgInactiveProp, "pzGetCSSCustomAttributes", "", bodyBgInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBorderInactiveProp, "pzGetCSSBorder", "Right", bodyBorderInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextInactiveProp, "pzGetCSSFontColor", "", bodyTextInactive);
        cssDoc.append("\n" + "\tpadding: 5px 0 5px 0;\n" + "\tdisplay: table-cell;\n" + "\tvertical-align: middle;\n}\n");

        // Selected edge cells repeat the layout with active pages. Their display is marked
        // important so that table-cell layout holds against other display rules.
        cssDoc.append("\n" + styleName + " .selected .leftEdge {");
        cssDoc.append("\n" + "\theight: " + height + "px;\n" + "\tbackground-repeat: no-repeat;\n" + "\tbackground-position-x: left;\n"
                + "\tbackground-position-y: center;");
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgActiveProp, "pzGetCSSBackground", "", bodyBgActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgActiveProp, "pzGetCSSCustomAttributes", "", bodyBgActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBorderActiveProp, "pzGetCSSBorder", "Left", bodyBorderActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextActiveProp, "pzGetCSSFontColor", "", bodyTextActive);
        cssDoc.append("\n" + "\tpadding: 5px 0 5px 0;\n" + "\tdisplay: table-cell !important;\n" + "\tvertical-align: middle;\n}\n");

        cssDoc.append("\n" + styleName + " .selected .middleBack {");
        cssDoc.append("\n" + "\theight: " + height + "px;\n" + "\tbackground-repeat: no-repeat;\n" + "\tbackground-position-x: left;\n"
                + "\tbackground-position-y: center;");
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgActiveProp, "pzGetCSSBackground", "", bodyBgActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgActiveProp, "pzGetCSSCustomAttributes", "", bodyBgActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBorderActiveProp, "pzGetCSSBorder", "Middle", bodyBorderActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextActiveProp, "pzGetCSSFontFamily", "", bodyTextActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextActiveProp, "pzGetCSSFontWeight", "", bodyTextActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextActiveProp, "pzGetCSSTextTransform", "", bodyTextActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextActiveProp, "pzGetCSSFontSize", "", bodyTextActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextActiveProp, "pzGetCSSFontColor", "", bodyTextActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextActiveProp, "pzGetCSSCustomAttributes", "", bodyTextActive);
        cssDoc.append("\n" + "\tpadding: 5px 10px 5px 10px;\n" + "\tdisplay: table-cell !important;\n" + "\tvertical-align: middle;\n}\n");

        cssDoc.append("\n" + styleName + " .selected .rightEdge {");
        cssDoc.append("\n" + "\theight: " + height + "px;\n" + "\tbackground-repeat: no-repeat;\n" + "\tbackground-position-x: left;\n"
                + "\tbackground-position-y: center;");
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgActiveProp, "pzGetCSSBackground", "", bodyBgActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgActiveProp, "pzGetCSSCustomAttributes", "", bodyBgActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBorderActiveProp, "pzGetCSSBorder", "Right", bodyBorderActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextActiveProp, "pzGetCSSFontColor", "", bodyTextActive);
        cssDoc.append("\n" + "\tpadding: 5px 0 5px 0;\n" + "\tdisplay: table-cell !important;\n" + "\tvertical-align: middle;\n}\n");

        // Sub-Menu Styling
        cssDoc.append("\n" + styleName + "Sub {");

        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsTextInactiveProp, "pzGetCSSFontFamily", "", itemsTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsTextInactiveProp, "pzGetCSSFontSize", "", itemsTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsTextInactiveProp, "pzGetCSSCustomAttributes", "", itemsTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemboxBgProp, "pzGetCSSBackground", "", itemboxBg);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemboxBgProp, "pzGetCSSCustomAttributes", "", itemboxBg);
        // item box border
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemboxBorderProp, "pzGetCSSBorder", "", itemboxBorder);
        cssDoc.append("\n" + "}\n");

        // Sub-menu items get the inactive item background and border, vertical centring, no
        // padding and a fixed 25px height.
        cssDoc.append("\n" + styleName + "Sub .menuItem, " + styleName + "Sub .menuItemTabbed {");
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsBgInactiveProp, "pzGetCSSBackground", "", itemsBgInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsBgInactiveProp, "pzGetCSSCustomAttributes", "", itemsBgInactive);
        // item border
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsBorderInactiveProp, "pzGetCSSBorder", "", itemsBorderInactive);
        cssDoc.append("\n" + "\tvertical-align: middle;\n" + "\tpadding: 0px;\n" + "\theight: 25px;\n}\n");

        // style for middle td (in Tabbed menu items in sub-menu)
        cssDoc.append("\n" + styleName + "Sub .menuItemTabbed {\n" + "\tdisplay:table-cell\n}\n");

        // Selected sub-menu items get the active item background, padding and the same 25px
        // height.
        cssDoc.append("\n" + styleName + "Sub .selected {");
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsBgActiveProp, "pzGetCSSBackground", "", itemsBgActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsBgActiveProp, "pzGetCSSCustomAttributes", "", itemsBgActive);
        cssDoc.append("\n" + "\tpadding: 3px 5px;\n" + "\theight:25px;\n}\n");

        // The sub-menu middle cell takes the full inactive item text set, background and the
        // Middle part of the border. Text custom attributes are written after the background ones,
        // so where both define a property the text value comes last.
        cssDoc.append("\n" + styleName + "Sub .menuItem .middleBack{");
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsTextInactiveProp, "pzGetCSSFontFamily", "", itemsTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsTextInactiveProp, "pzGetCSSFontWeight", "", itemsTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsTextInactiveProp, "pzGetCSSTextDecoration", "", itemsTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsTextInactiveProp, "pzGetCSSTextTransform", "", itemsTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsTextInactiveProp, "pzGetCSSFontSize", "", itemsTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsTextInactiveProp, "pzGetCSSFontColor", "", itemsTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsBgInactiveProp, "pzGetCSSBackground", "", itemsBgInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsBgInactiveProp, "pzGetCSSCustomAttributes", "", itemsBgInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsBorderInactiveProp, "pzGetCSSBorder", "Middle", itemsBorderInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsTextInactiveProp, "pzGetCSSCustomAttributes", "", itemsTextInactive);
        cssDoc.append("\n" + "\tpadding: 3px 5px 3px 5px\n}\n");

        // Sub-menu edge cells take the inactive background and the Left or Right border part, with
        // asymmetric padding that is tighter on the side facing the middle cell.
        cssDoc.append("\n" + styleName + "Sub .menuItem .leftEdge{");
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsBgInactiveProp, "pzGetCSSBackground", "", itemsBgInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsBgInactiveProp, "pzGetCSSCustomAttributes", "", itemsBgInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsBorderInactiveProp, "pzGetCSSBorder", "Left", itemsBorderInactive);
        cssDoc.append("\n" + "\tpadding: 3px 2px 3px 5px;\n}\n");

        cssDoc.append("\n" + styleName + "Sub .menuItem .rightEdge{");
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsBgInactiveProp, "pzGetCSSBackground", "", itemsBgInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsBgInactiveProp, "pzGetCSSCustomAttributes", "", itemsBgInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsBorderInactiveProp, "pzGetCSSBorder", "Right", itemsBorderInactive);
        cssDoc.append("\n" + "\tpadding: 3px 5px 3px 2px;\n}\n");

        // Tabbed sub-menu middle cells get text styling only, with no background or border calls.
        cssDoc.append("\n" + styleName + "Sub .menuItemTabbed .middleBack {");
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsTextInactiveProp, "pzGetCSSFontFamily", "", itemsTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsTextInactiveProp, "pzGetCSSFontWeight", "", itemsTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsTextInactiveProp, "pzGetCSSTextDecoration", "", itemsTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsTextInactiveProp, "pzGetCSSTextTransform", "", itemsTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsTextInactiveProp, "pzGetCSSFontSize", "", itemsTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsTextInactiveProp, "pzGetCSSFontColor", "", itemsTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsTextInactiveProp, "pzGetCSSCustomAttributes", "", itemsTextInactive);
        cssDoc.append("\n" + "\tpadding: 3px 5px 3px 5px\n}\n");

        // Edge cells of tabbed sub-menu items receive only fixed padding.
        cssDoc.append("\n" + styleName + "Sub .menuItemTabbed .leftEdge  {\n" + "\tpadding: 3px 2px 3px 5px;\n}\n");
        cssDoc.append("\n" + styleName + "Sub .menuItemTabbed .rigthEdge {\n" + "\tpadding: 3px 5px 3px 2px;\n}\n");

        // Selected sub-menu edge cells use the active item background and the Left or Right part
        // of the active item border.
        cssDoc.append("\n" + styleName + "Sub .selected .leftEdge {");
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsBgActiveProp, "pzGetCSSBackground", "", itemsBgActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsBgActiveProp, "pzGetCSSCustomAttributes", "", itemsBgActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsBorderActiveProp, "pzGetCSSBorder", "Left", itemsBorderActive);
        cssDoc.append("\n" + "\tpadding: 3px 2px 3px 5px;\n}\n");

        cssDoc.append("\n" + styleName + "Sub .selected .rightEdge {");
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsBgActiveProp, "pzGetCSSBackground", "", itemsBgActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsBgActiveProp, "pzGetCSSCustomAttributes", "", itemsBgActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsBorderActiveProp, "pzGetCSSBorder", "Right", itemsBorderActive);
        cssDoc.append("\n" + "\tpadding: 3px 5px 3px 2px;\n}\n");

        // The sub-menu arrow is a fixed relative image URL of 10 by 10 pixels and does not depend
        // on any skin setting.
        cssDoc.append("\n" + styleName + "Sub .menuItem .menuRightArrow {\n"
                + "\tbackground-image: url(images/menurightarrow.png);\n" + "\tbackground-repeat: no-repeat;\n" + "\theight: 10px;\n"
                + "\twidth: 10px;\n" + "\tvertical-align: middle;\n" + "\tcursor: default;\n" + "\tbackground-position: center center;\n}\n");

        // Italic summary text is written for every style except Standard Tabbed.
        if (!"Standard Tabbed".equals(pyName)) {
            cssDoc.append("\n" + styleName + "Sub .menuItem .middleBack .summaryText {");
            cssDoc.append("\n" + "\tfont-style: italic;\n}\n");
        }

        // The selected sub-menu middle cell combines active item text, background and the Middle
        // border part, in that order.
        cssDoc.append("\n" + styleName + "Sub .selected .middleBack {");
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsTextActiveProp, "pzGetCSSFontFamily", "", itemsTextActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsTextActiveProp, "pzGetCSSFontWeight", "", itemsTextActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsTextActiveProp, "pzGetCSSTextTransform", "", itemsTextActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsTextActiveProp, "pzGetCSSFontSize", "", itemsTextActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsTextActiveProp, "pzGetCSSFontColor", "", itemsTextActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsTextActiveProp, "pzGetCSSCustomAttributes", "", itemsTextActive);

        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsBgActiveProp, "pzGetCSSBackground", "", itemsBgActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsBgActiveProp, "pzGetCSSCustomAttributes", "", itemsBgActive);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemsBorderActiveProp, "pzGetCSSBorder", "Middle", itemsBorderActive);

        cssDoc.append("\n" + "\tpadding: 3px 5px 3px 5px\n}\n");

        // Adding a custom style for rich text editor in 'Standard Skin'
        if ("Standard".equals(pyName)) {
            cssDoc.append("\n" + ".yui-toolbar-subcont, .yui-skin-pega .yui-editor-container .dompath {");
            CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemboxBgProp, "pzGetCSSBackground", "", itemboxBg);
            CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, itemboxBgProp, "pzGetCSSCustomAttributes", "", itemboxBg);
            cssDoc.append("\n}\n");
        }
    }

    /**
     * Appends a JSON fragment for one menu style to cssJSONDoc, with only the top-level bar's
     * inactive and active text and background values. Each value comes back as a string from
     * CSSGen.pzGetCSSAsJSON, which also receives cssJSONDoc, and non-empty results are joined with
     * commas inside their state object.
     */
    public static void executeJSON(StringBuilder cssJSONDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache,
            String property, ClipboardPage localPage) {
        ClipboardPage bodyPg = localPage.getPage(".pyStyles(Body)");

        ClipboardPage bodyTextActive = bodyPg.getPage(".pyText(Active)");
        ClipboardPage bodyBgActive = bodyPg.getPage(".pyBackground(Active)");
        ClipboardPage bodyBgInactive = null;
        ClipboardPage bodyTextInactive = null;
        boolean pySamebody = bodyPg.getBoolean(".pySame");
        // Unlike the class names in execute, the key is only trimmed and lowercased, so spaces
        // stay; "Standard Tabbed" becomes the key "standard tabbed".
        String styleName = localPage.getString(".pyName").trim().toLowerCase();

        // inactive styles reuse the active ones when pySame is set
        if (pySamebody) {
            bodyTextInactive = bodyTextActive;
            bodyBgInactive = bodyBgActive;
        } else {
            bodyTextInactive = bodyPg.getPage(".pyText(Inactive)");
            bodyBgInactive = bodyPg.getPage(".pyBackground(Inactive)");
        }
        // We send name of the property so that handler has a reference to it
        String bodyTextActiveProp = property + ".pyStyles(Body).pyText(Active)";
        String bodyTextInactiveProp = property + ".pyStyles(Body).pyText(Inactive)";
        String bodyBgActiveProp = property + ".pyStyles(Body).pyBackground(Active)";
        String bodyBgInactiveProp = property + ".pyStyles(Body).pyBackground(Inactive)";

        // Results are collected first and written afterwards, so that separators are placed only
        // between the entries that were actually kept.
        ArrayList<String> menuActiveStyles = new ArrayList<String>();
        ArrayList<String> menuInActiveStyles = new ArrayList<String>();

        /* Menu styles as JSON */
        cssJSONDoc.append("\n" + "\"" + styleName + "\": {");
        cssJSONDoc.append("\n" + "\"primary level\": {\n");

        cssJSONDoc.append("\n" + "\"inactive\": {\n");

        // Four font values come from the inactive text page in a fixed order: colour, family,
        // size, weight. Only a result that is exactly the empty string is skipped.
        String fontcolor = CSSGen.pzGetCSSAsJSON(cssJSONDoc, skinPage, isRTL, cssCache, bodyTextInactiveProp, "pzGetCSSFontColor", "", bodyTextInactive);
        if (!"".equals(fontcolor)) {
            menuInActiveStyles.add(fontcolor);
        }
        String fontfamily = CSSGen.pzGetCSSAsJSON(cssJSONDoc, skinPage, isRTL, cssCache, bodyTextInactiveProp, "pzGetCSSFontFamily", "", bodyTextInactive);
        if (!"".equals(fontfamily)) {
            menuInActiveStyles.add(fontfamily);
        }
        String fontsize = CSSGen.pzGetCSSAsJSON(cssJSONDoc, skinPage, isRTL, cssCache, bodyTextInactiveProp, "pzGetCSSFontSize", "", bodyTextInactive);
        if (!"".equals(fontsize)) {
            menuInActiveStyles.add(fontsize);
        }
        String fontweight = CSSGen.pzGetCSSAsJSON(cssJSONDoc, skinPage, isRTL, cssCache, bodyTextInactiveProp, "pzGetCSSFontWeight", "", bodyTextInactive);
        if (!"".equals(fontweight)) {
            menuInActiveStyles.add(fontweight);
        }
        // The background is read from the inactive background page, while custom attributes are
        // read from the text page, the same pairing as the menubar rules in execute.
        String background = CSSGen.pzGetCSSAsJSON(cssJSONDoc, skinPage, isRTL, cssCache, bodyBgInactiveProp, "pzGetCSSBackground", "", bodyBgInactive);
        if (!"".equals(background)) {
            menuInActiveStyles.add(background);
        }
        String customAttr = CSSGen.pzGetCSSAsJSON(cssJSONDoc, skinPage, isRTL, cssCache, bodyTextInactiveProp, "pzGetCSSCustomAttributes", "",
                bodyTextInactive);
        if (!"".equals(customAttr)) {
            menuInActiveStyles.add(customAttr);
        }
        // Writes the collected entries with a comma after every entry except the last. For example
        // entries a, b and c give "a,\nb,\nc\n", and an empty list writes nothing, leaving an
        // empty object.
        for (int i = 0; i < menuInActiveStyles.size(); i++) {
            if (menuInActiveStyles.size() - 1 == i) {
                cssJSONDoc.append(menuInActiveStyles.get(i) + "\n");
            } else {
                cssJSONDoc.append(menuInActiveStyles.get(i) + ",\n");
            }
        }

        // Closes "inactive" with a trailing comma, because "active" always follows as its sibling.
        cssJSONDoc.append("\n },");

        // The active object repeats the same six lookups and the same order, using the active
        // pages and paths.
        cssJSONDoc.append("\n" + "\"active\": {\n");

        // active css props
        String fontcolorActive = CSSGen.pzGetCSSAsJSON(cssJSONDoc, skinPage, isRTL, cssCache, bodyTextActiveProp, "pzGetCSSFontColor", "",
                bodyTextActive);
        if (!"".equals(fontcolorActive)) {
            menuActiveStyles.add(fontcolorActive);
        }
        String fontfamilyActive = CSSGen.pzGetCSSAsJSON(cssJSONDoc, skinPage, isRTL, cssCache, bodyTextActiveProp, "pzGetCSSFontFamily", "",
                bodyTextActive);
        if (!"".equals(fontfamilyActive)) {
            menuActiveStyles.add(fontfamilyActive);
        }
        String fontsizeActive = CSSGen.pzGetCSSAsJSON(cssJSONDoc, skinPage, isRTL, cssCache, bodyTextActiveProp, "pzGetCSSFontSize", "", bodyTextActive);
        if (!"".equals(fontsizeActive)) {
            menuActiveStyles.add(fontsizeActive);
        }
        String fontweightActive = CSSGen.pzGetCSSAsJSON(cssJSONDoc, skinPage, isRTL, cssCache, bodyTextActiveProp, "pzGetCSSFontWeight", "", bodyTextActive);
        if (!"".equals(fontweightActive)) {
            menuActiveStyles.add(fontweightActive);
        }
        String backgroundActive = CSSGen.pzGetCSSAsJSON(cssJSONDoc, skinPage, isRTL, cssCache, bodyBgActiveProp, "pzGetCSSBackground", "", bodyBgActive);
        if (!"".equals(backgroundActive)) {
            menuActiveStyles.add(backgroundActive);
        }
        String customAttrActive = CSSGen.pzGetCSSAsJSON(cssJSONDoc, skinPage, isRTL, cssCache, bodyTextActiveProp, "pzGetCSSCustomAttributes", "",
                bodyTextActive);
        if (!"".equals(customAttrActive)) {
            menuActiveStyles.add(customAttrActive);
        }

        // The same comma placement as the inactive loop, so the last active entry has no trailing
        // comma.
        for (int i = 0; i < menuActiveStyles.size(); i++) {
            if (menuActiveStyles.size() - 1 == i) {
                cssJSONDoc.append(menuActiveStyles.get(i) + "\n");
            } else {
                cssJSONDoc.append(menuActiveStyles.get(i) + ",\n");
            }
        }
        // The first brace closes the active object and the second closes the primary-level object.
        cssJSONDoc.append("\n }");
        cssJSONDoc.append("\n}");
    }
}
