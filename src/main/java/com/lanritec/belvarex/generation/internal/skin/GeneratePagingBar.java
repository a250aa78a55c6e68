/*
 * Builds the CSS for a paging bar from a skin's header and body style pages and appends it to a
 * shared StringBuilder. The one static method reads the body text page, the header page and its
 * top and bottom border and background pages from localPage. It then writes rule blocks in a fixed
 * order: top tab pieces, link and label text, flipped bottom tab pieces, and navigation icons.
 * Inside each block it mixes literal declarations with CSSGen.pzGetCSS calls, each given the same
 * buffer, a style page and a property path built from the `property` prefix.
 */
package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Map;

/**
 * Holds no instance state; all output goes through the cssDoc argument of execute.
 */
public final class GeneratePagingBar extends SkinUtilities
{
  /**
   * Evaluated once, when the class is initialized, so the version string is registered with
   * ModuleVersion before execute first runs.
   */
  private static final String VERSION = ModuleVersion.register("$Id: GeneratePagingBar.java 207693 2016-08-11 23:17:59Z SampleUser $");

  /**
   * Returns nothing; the only result is text added to cssDoc. isRTL and cssCache are not read here
   * and are passed unchanged to every CSSGen.pzGetCSS call; property must be the path of localPage
   * so the built paths match the pages read.
   */
  public static void execute(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    ClipboardPage bodyPg = localPage.getPage(".pyStyles(Body)");
    // Each page is paired with a path string built the same way, e.g. property "X" gives
    // "X.pyStyles(Body).pyText(Default)", so pzGetCSS receives the page and its matching path
    // together.
    ClipboardPage bodyText = bodyPg.getPage(".pyText(Default)");
    String bodyTextProp = property + ".pyStyles(Body).pyText(Default)";

    ClipboardPage headerPg = localPage.getPage(".pyStyles(Header)");
    // When pySame is true, the bottom page and path variables point at the top ones, so the
    // flipped rules are built from the same header styles as the top rules.
    boolean pySame = headerPg.getBoolean(".pySame");
    ClipboardPage headerBorderTop = headerPg.getPage(".pyBorder(Top)");
    ClipboardPage headerBgTop = headerPg.getPage(".pyBackground(Top)");
    String headerBorderTopProp = property + ".pyStyles(Header).pyBorder(Top)";
    String headerBgTopProp = property + ".pyStyles(Header).pyBackground(Top)";
    // Both branches below assign all four, so the null and empty-string starting values are never
    // passed on.
    ClipboardPage headerBorderBottom = null, headerBgBottom = null;
    String headerBorderBottomProp = "", headerBgBottomProp = "";
    if (pySame) {
      headerBorderBottom = headerBorderTop;
      headerBgBottom = headerBgTop;
      headerBorderBottomProp = headerBorderTopProp;
      headerBgBottomProp = headerBgTopProp;
    } else {
      headerBorderBottom = headerPg.getPage(".pyBorder(Bottom)");
      headerBgBottom = headerPg.getPage(".pyBackground(Bottom)");
      headerBorderBottomProp = property + ".pyStyles(Header).pyBorder(Bottom)";
      headerBgBottomProp = property + ".pyStyles(Header).pyBackground(Bottom)";
    }
    // Concatenated as-is before "px" in every tab rule, so it must be a bare number: "24" gives
    // "height: 24px;".
    String pyHeight = headerPg.getString(".pyHeight");

    // The calls come between the opening brace and the closing append, so whatever they add to
    // cssDoc lands inside this rule.
    cssDoc.append("\n.pageTabLeft {");

    // The left and right pieces get a fixed 14px width; the middle piece gets none.
    cssDoc.append("\n\theight: " + pyHeight + "px;");
    cssDoc.append("\n\twidth: 14px;");
    cssDoc.append("\n\tvertical-align: middle;");
    cssDoc.append("\n\tbackground-position:left center;\n\tbackground-repeat:no-repeat;");
    // All three top pieces use the same top background and border pages; only the Left, Middle or
    // Right argument differs between the three rules.
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgTopProp, "pzGetCSSBackground", "Left", headerBgTop);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgTopProp, "pzGetCSSCustomAttributes", "Left", headerBgTop);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBorderTopProp, "pzGetCSSBorder", "Left", headerBorderTop);
    cssDoc.append("\n}");
    cssDoc.append("\n.pageTabMiddle {");

    cssDoc.append("\n\theight: " + pyHeight + "px;");
    cssDoc.append("\n\tvertical-align: middle;");
    cssDoc.append("\n\tbackground-position:left center;\n\tbackground-repeat:no-repeat;");
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgTopProp, "pzGetCSSBackground", "Middle", headerBgTop);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgTopProp, "pzGetCSSCustomAttributes", "Middle", headerBgTop);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBorderTopProp, "pzGetCSSBorder", "Middle", headerBorderTop);
    cssDoc.append("\n}");
    cssDoc.append("\n.pageTabRight {");

    cssDoc.append("\n\theight: " + pyHeight + "px;");
    cssDoc.append("\n\twidth: 14px;");
    cssDoc.append("\n\tvertical-align: middle;");
    cssDoc.append("\n\tbackground-position:left center;\n\tbackground-repeat:no-repeat;");
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgTopProp, "pzGetCSSBackground", "Right", headerBgTop);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgTopProp, "pzGetCSSCustomAttributes", "Right", headerBgTop);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBorderTopProp, "pzGetCSSBorder", "Right", headerBorderTop);
    cssDoc.append("\n}");

    // Both padding rules take only the font color from the body text; the underline variant
    // differs only by its text-decoration line.
    cssDoc.append("\n.pagingLinksPaddingUnderline {");

    cssDoc.append("\n\tpadding:0px 5px 0px 5px;");
    cssDoc.append("\n\ttext-decoration: underline;");
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontColor", "", bodyText);
    cssDoc.append("\n}");

    cssDoc.append("\n.pagingLinksPadding {");

    cssDoc.append("\n\tpadding:0px 5px 0px 5px;");
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontColor", "", bodyText);
    cssDoc.append("\n}");

    // One block covers plain elements, anchors and the anchor hover state, and sets
    // text-decoration before the generated text-decoration call.
    cssDoc.append("\n.pagingLinks, a.pagingLinks, a.pagingLinks:hover {");
    cssDoc.append("\n\ttext-decoration:none;");
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontColor", "", bodyText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontFamily", "", bodyText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontSize", "", bodyText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSTextDecoration", "", bodyText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSTextTransform", "", bodyText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSCustomAttributes", "", bodyText);
    cssDoc.append("\n}");

    cssDoc.append("\n.pageTabTitleBarLabelStyle {");

    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontColor", "", bodyText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontFamily", "", bodyText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontSize", "", bodyText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSTextDecoration", "", bodyText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSTextTransform", "", bodyText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSCustomAttributes", "", bodyText);
    // These literals follow the generated declarations, and in CSS the later declaration in a
    // block wins, so bold weight and text-transform none override anything the calls above
    // produced.
    cssDoc.append("\n\tfont-weight: bold;");
    cssDoc.append("\n\ttext-transform: none;");
    cssDoc.append("\n\tvertical-align: -3px;");
    cssDoc.append("\n}");

    // Unlike the title label, this rule requests no font size and adds no bold weight, so it
    // inherits those values.
    cssDoc.append("\n.pageTabTitleBarDataLabelStyle {");

    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontColor", "", bodyText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontFamily", "", bodyText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSTextDecoration", "", bodyText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSTextTransform", "", bodyText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSCustomAttributes", "", bodyText);
    cssDoc.append("\n\tvertical-align: -3px;");
    cssDoc.append("\n}");

    // The flipped rules use the bottom pages chosen above, and unlike the top rules they set no
    // background-position or background-repeat lines.
    cssDoc.append("\n\n/* Paging style Flipped */\n");
    cssDoc.append("\n.pageTabBottomLeft {");

    cssDoc.append("\n\theight: " + pyHeight + "px;");
    cssDoc.append("\n\twidth: 14px;");
    cssDoc.append("\n\tvertical-align: middle;");
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgBottomProp, "pzGetCSSBackground", "Left", headerBgBottom);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgBottomProp, "pzGetCSSCustomAttributes", "Left", headerBgBottom);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBorderBottomProp, "pzGetCSSBorder", "Left", headerBorderBottom);
    cssDoc.append("\n}");
    cssDoc.append("\n.pageTabBottomMiddle {");
    cssDoc.append("\n\theight: " + pyHeight + "px;");
    cssDoc.append("\n\tvertical-align: middle;");
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgBottomProp, "pzGetCSSBackground", "Middle", headerBgBottom);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgBottomProp, "pzGetCSSCustomAttributes", "Middle", headerBgBottom);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBorderBottomProp, "pzGetCSSBorder", "Middle", headerBorderBottom);
    cssDoc.append("\n}");
    cssDoc.append("\n.pageTabBottomRight {");

    cssDoc.append("\n\theight: " + pyHeight + "px;");
    cssDoc.append("\n\twidth: 14px;");
    cssDoc.append("\n\tvertical-align: middle;");
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgBottomProp, "pzGetCSSBackground", "Right", headerBgBottom);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgBottomProp, "pzGetCSSCustomAttributes", "Right", headerBgBottom);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBorderBottomProp, "pzGetCSSBorder", "Right", headerBorderBottom);
    cssDoc.append("\n}");

    // Icon images are fixed relative URLs, not read from the skin; each _on class uses the same
    // image as its base class.
    cssDoc.append("\n\n/* icons for page navigation */\n");
    cssDoc.append("\n.iconPageTabCoverNavPrevious {\n").append("background-image: url(../templateimages/covernavprevious.gif);").append("\n}");
    cssDoc.append("\n.iconPageTabCoverNavPrevious_on {\n").append("background-image: url(../templateimages/covernavprevious.gif);").append("\n}");
    cssDoc.append("\n.iconPageTabCoverNavNext {\n").append("background-image: url(../templateimages/covernavnext.gif);").append("\n}");
    cssDoc.append("\n.iconPageTabCoverNavNext_on {\n").append("background-image: url(../templateimages/covernavnext.gif);").append("\n}");
    cssDoc.append("\n.iconPageTabCoverNavFirst {\n").append("background-image: url(../images/pagecovernavfirst.gif);").append("\n}");
    cssDoc.append("\n.iconPageTabCoverNavFirst_on {\n").append("background-image: url(../images/pagecovernavfirst.gif);").append("\n}");
    cssDoc.append("\n.iconPageTabCoverNavLast {\n").append("background-image: url(../images/pagecovernavlast.gif);").append("\n}");
    cssDoc.append("\n.iconPageTabCoverNavLast_on {\n").append("background-image: url(../images/pagecovernavlast.gif);").append("\n}");
  }
}
