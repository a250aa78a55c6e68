/*
 * Writes the CSS for split-button drop-down menus into a shared builder, taking fonts, colors,
 * borders and backgrounds from the Body and Items style pages under localPage. For each rule it
 * appends the selector and opening brace itself, hands each style page, its full property path and
 * a generator name to CSSGen.pzGetCSS, then closes the brace. The Items page's pySame flag decides
 * whether unselected labels reuse the Active or the Inactive styles. Fixed search-button rules
 * that read nothing from the skin come last.
 */
package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Map;

/**
 * Holds only static members; execute is the entry point and keeps no state between calls.
 */
public final class GenerateSplitButton extends SkinUtilities {

    /**
     * Registered with ModuleVersion once, when the class is initialized.
     */
    private static final String VERSION = ModuleVersion.register("$Id: GenerateSplitButton.java 207693 2016-08-11 23:17:59Z devuser $");

    /**
     * skinPage, isRTL and cssCache are passed unchanged to every CSSGen call; property is the path
     * prefix of localPage, used to build the property names those calls receive.
     */
    public static void execute(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache,
        String property, ClipboardPage localPage)
    {
        // Assumes localPage holds both .pyStyles(Items) and .pyStyles(Body); if getPage returns
        // null for a missing page, the very next getPage call throws and generation stops.
        ClipboardPage itemsPg = localPage.getPage(".pyStyles(Items)");
        
        ClipboardPage itemsActiveText = itemsPg.getPage(".pyText(Active)");
        ClipboardPage itemsInactiveText = itemsPg.getPage(".pyText(Inactive)");
        ClipboardPage itemsActiveBg = itemsPg.getPage(".pyBackground(Active)");
        ClipboardPage itemsInactiveBg = itemsPg.getPage(".pyBackground(Inactive)");
        ClipboardPage itemsActiveBord = itemsPg.getPage(".pyBorder(Active)");
        ClipboardPage itemsInactiveBord = itemsPg.getPage(".pyBorder(Inactive)");
        
        // Each path pairs with the page fetched above: for a property of .pySplit, this one
        // becomes .pySplit.pyStyles(Items).pyText(Active), naming in full the same page passed
        // beside it.
        String itemsActiveTextProp = property + ".pyStyles(Items).pyText(Active)";
        String itemsInactiveTextProp = property + ".pyStyles(Items).pyText(Inactive)";
        String itemsActiveBgProp = property + ".pyStyles(Items).pyBackground(Active)";
        String itemsInactiveBgProp = property + ".pyStyles(Items).pyBackground(Inactive)";
        String itemsActiveBordProp = property + ".pyStyles(Items).pyBorder(Active)";
        String itemsInactiveBordProp = property + ".pyStyles(Items).pyBorder(Inactive)";
        
        // When true, ordinary labels are styled from the Active pages too, so selected and
        // unselected items share the same look apart from what the later selected rules add.
        boolean same = itemsPg.getBoolean(".pySame");
        
        ClipboardPage bodyPg = localPage.getPage(".pyStyles(Body)");
        ClipboardPage bodyBg = bodyPg.getPage(".pyBackground(Default)");
        ClipboardPage bodyBord = bodyPg.getPage(".pyBorder(Default)");
        
        String bodyBgProp = property + ".pyStyles(Body).pyBackground(Default)";
        String bodyBordProp = property + ".pyStyles(Body).pyBorder(Default)";
               
        // Each rule starts with a newline so rules stay one per line; corners are generated before
        // the border, both from the Body border page.
        cssDoc.append("\n" + ".yuimenu {");
            CSSGen.pzGetCSS(cssDoc, skinPage,isRTL,cssCache,bodyBordProp,"pzGetCSSCorner","",bodyBord);
            CSSGen.pzGetCSS(cssDoc, skinPage,isRTL,cssCache,bodyBordProp,"pzGetCSSBorder","",bodyBord);
            cssDoc.append("\n\t" + "overflow: hidden;");
            // The underscore-prefixed copy is a legacy-browser hack: standards browsers skip the
            // unknown property and keep overflow hidden.
            cssDoc.append("\n\t" + "_overflow: visible;");
        cssDoc.append("\n" + "}");
        
        cssDoc.append("\n" + ".yuimenu DIV.bd {");
            CSSGen.pzGetCSS(cssDoc, skinPage,isRTL,cssCache,bodyBgProp,"pzGetCSSBackground","",bodyBg);
            CSSGen.pzGetCSS(cssDoc, skinPage,isRTL,cssCache,bodyBgProp,"pzGetCSSCustomAttributes","",bodyBg);
        cssDoc.append("\n" + "}");
        
        cssDoc.append("\n" + ".yuimenuitem{");
            // The star-prefixed property is likewise read only by some legacy browsers; the
            // transparent background means the item rule adds no colour of its own.
            cssDoc.append("\n\t" + "*border-bottom: none;");
            cssDoc.append("\n\t" + "background-color:transparent;");
        cssDoc.append("\n" + "}");
        
        cssDoc.append("\n" + ".yuimenuitemlabel, .yuimenuitemlabel:link, .yuimenuitemlabel:hover {\n");
        // Both branches make the same ten calls in the same order and differ only in Active versus
        // Inactive pages and paths, so a generator added to one should be added to the other.
        if (same) {
            CSSGen.pzGetCSS(cssDoc, skinPage,isRTL,cssCache,itemsActiveTextProp,"pzGetCSSFontFamily","",itemsActiveText);
            CSSGen.pzGetCSS(cssDoc, skinPage,isRTL,cssCache,itemsActiveTextProp,"pzGetCSSFontSize","",itemsActiveText);
            CSSGen.pzGetCSS(cssDoc, skinPage,isRTL,cssCache,itemsActiveTextProp,"pzGetCSSFontColor","",itemsActiveText);
            CSSGen.pzGetCSS(cssDoc, skinPage,isRTL,cssCache,itemsActiveTextProp,"pzGetCSSFontWeight","",itemsActiveText);
            CSSGen.pzGetCSS(cssDoc, skinPage,isRTL,cssCache,itemsActiveTextProp,"pzGetCSSTextDecoration","",itemsActiveText);
            CSSGen.pzGetCSS(cssDoc, skinPage,isRTL,cssCache,itemsActiveTextProp,"pzGetCSSTextTransform","",itemsActiveText);
            CSSGen.pzGetCSS(cssDoc, skinPage,isRTL,cssCache,itemsActiveTextProp,"pzGetCSSCustomAttributes","",itemsActiveText);
            CSSGen.pzGetCSS(cssDoc, skinPage,isRTL,cssCache,itemsActiveBgProp,"pzGetCSSBackground","",itemsActiveBg);
            CSSGen.pzGetCSS(cssDoc, skinPage,isRTL,cssCache,itemsActiveBgProp,"pzGetCSSCustomAttributes","",itemsActiveBg);
            CSSGen.pzGetCSS(cssDoc, skinPage,isRTL,cssCache,itemsActiveBordProp,"pzGetCSSBorder","",itemsActiveBord);
        } else {
            CSSGen.pzGetCSS(cssDoc, skinPage,isRTL,cssCache,itemsInactiveTextProp,"pzGetCSSFontFamily","",itemsInactiveText);
            CSSGen.pzGetCSS(cssDoc, skinPage,isRTL,cssCache,itemsInactiveTextProp,"pzGetCSSFontSize","",itemsInactiveText);
            CSSGen.pzGetCSS(cssDoc, skinPage,isRTL,cssCache,itemsInactiveTextProp,"pzGetCSSFontColor","",itemsInactiveText);
            CSSGen.pzGetCSS(cssDoc, skinPage,isRTL,cssCache,itemsInactiveTextProp,"pzGetCSSFontWeight","",itemsInactiveText);
            CSSGen.pzGetCSS(cssDoc, skinPage,isRTL,cssCache,itemsInactiveTextProp,"pzGetCSSTextDecoration","",itemsInactiveText);
            CSSGen.pzGetCSS(cssDoc, skinPage,isRTL,cssCache,itemsInactiveTextProp,"pzGetCSSTextTransform","",itemsInactiveText);
            CSSGen.pzGetCSS(cssDoc, skinPage,isRTL,cssCache,itemsInactiveTextProp,"pzGetCSSCustomAttributes","",itemsInactiveText);
            CSSGen.pzGetCSS(cssDoc, skinPage,isRTL,cssCache,itemsInactiveBgProp,"pzGetCSSBackground","",itemsInactiveBg);
            CSSGen.pzGetCSS(cssDoc, skinPage,isRTL,cssCache,itemsInactiveBgProp,"pzGetCSSCustomAttributes","",itemsInactiveBg);
            CSSGen.pzGetCSS(cssDoc, skinPage,isRTL,cssCache,itemsInactiveBordProp,"pzGetCSSBorder","",itemsInactiveBord);
        }
        
        cssDoc.append("\n" + "}");
        
        // Placed after the plain label rule so that, where both match with equal specificity,
        // these Active text styles win for selected labels whatever pySame says; menubar labels
        // are included here.
        cssDoc.append("\n" + ".yuimenubaritemlabel-selected, .yuimenuitemlabel-selected, .yuimenuitemlabel-selected:link, .yuimenuitemlabel-selected:hover {");
            CSSGen.pzGetCSS(cssDoc, skinPage,isRTL,cssCache,itemsActiveTextProp,"pzGetCSSFontFamily","",itemsActiveText);
            CSSGen.pzGetCSS(cssDoc, skinPage,isRTL,cssCache,itemsActiveTextProp,"pzGetCSSFontSize","",itemsActiveText);
            CSSGen.pzGetCSS(cssDoc, skinPage,isRTL,cssCache,itemsActiveTextProp,"pzGetCSSFontColor","",itemsActiveText);
            CSSGen.pzGetCSS(cssDoc, skinPage,isRTL,cssCache,itemsActiveTextProp,"pzGetCSSFontWeight","",itemsActiveText);
            CSSGen.pzGetCSS(cssDoc, skinPage,isRTL,cssCache,itemsActiveTextProp,"pzGetCSSTextDecoration","",itemsActiveText);
            CSSGen.pzGetCSS(cssDoc, skinPage,isRTL,cssCache,itemsActiveTextProp,"pzGetCSSTextTransform","",itemsActiveText);
            CSSGen.pzGetCSS(cssDoc, skinPage,isRTL,cssCache,itemsActiveTextProp,"pzGetCSSCustomAttributes","",itemsActiveText);
        cssDoc.append("\n" + "}");
        // A second rule adds the Active background and border to menu item labels only, so
        // selected menubar labels take the Active text styles but not this background or border.
        cssDoc.append("\n" + ".yuimenuitemlabel-selected, .yuimenuitemlabel-selected:link, .yuimenuitemlabel-selected:hover  {" + "\n");
        	CSSGen.pzGetCSS(cssDoc, skinPage,isRTL,cssCache,itemsActiveBgProp,"pzGetCSSBackground","",itemsActiveBg);
        	CSSGen.pzGetCSS(cssDoc, skinPage,isRTL,cssCache,itemsActiveBgProp,"pzGetCSSCustomAttributes","",itemsActiveBg);
        	CSSGen.pzGetCSS(cssDoc, skinPage,isRTL,cssCache,itemsActiveBordProp,"pzGetCSSBorder","",itemsActiveBord);
		cssDoc.append("\n" + "}");
        // From here on the rules are fixed strings that ignore the skin pages, isRTL and cssCache,
        // so skin changes never alter them.
        cssDoc.append("\n" + ".SplitButton{" + "\n\tpadding-top: 3px;" + "\n" + "}");
        cssDoc.append("\n" + ".SplitButton .buttonTdMiddle {" + "\n\tpadding: 0px;" + "\n" + "}");
        cssDoc.append("\n" + "#SearchButton .yui-split-button BUTTON {"
                            + "\n\tpadding-top:5px;"
                            + "\n\tbackground-image:url(../images/menu_button_arrow.png);"
                            + "\n\tbackground-position: 4px center;"
                            + "\n" + "}");
        // The star html selector matches only in legacy browsers that give html a parent element,
        // so it overrides the background position above just for them.
        cssDoc.append("\n" + "* html #SearchButton .yui-split-button BUTTON {"
                            + "\n\tbackground-position: 6px center;"
                            + "\n" + "}");
        cssDoc.append("\n" + " * html #SearchButton .buttonTdMiddle {"
                            + "\n\tpadding-left:1px;"
                            + "\n" + "}");
        cssDoc.append("\n" + "#Searchbutton .SearchInputBox {"
                            + "\n\tpadding: 3px;"
                            + "\n\tmargin-top: 1px;"
                            + "\n\tmargin-left: 0px;"
                            + "\n" + "}");
        cssDoc.append("\n" + "* html #SearchButton .SearchInputBox {"
                            + "\n\tpadding:3px 4px;"
                            + "\n\tmargin-top: 0px;"
                            + "\n\tmargin-left: 0px;"
                            + "\n" + "}");
    }
}
