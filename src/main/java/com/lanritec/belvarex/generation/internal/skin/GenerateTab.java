/*
 * Builds the CSS for one skin tab style by appending rules to a caller-supplied StringBuilder;
 * nothing is returned. The static execute method first reads the style name, the body pages and
 * the active and inactive header pages from the local page, and pairs each page with a property
 * path under the caller's property. It then branches on the name: Standard, Sub, Repeating, or any
 * other name used as a class prefix. For every name except Repeating, a shared section of side,
 * bottom and vertical tab rules follows. Values come from literals, from strings read off the
 * pages, or from CSSGen calls that write into the same builder between brace appends, so the order
 * of appends fixes the order of the rules.
 */
package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Map;

/**
 * Generates all tab CSS for one tab style. The fixed names Standard, Sub and Repeating get their
 * own selector sets; any other name generates selectors from the name itself.
 */
final public class GenerateTab extends SkinUtilities
{
  /**
   * Registers this module's version string when the class loads.
   */
  static final private String VERSION = ModuleVersion.register("$Id: GenerateTab.java 187164 2016-04-12 20:02:33Z AlexSample $");

    /**
     * Generates CSS for Tab Skins.
     * @param cssDoc - StringBuilder where CSS will be added
     * @param skinPage - clipboard page for the SkinInstance
     * @param isRTL - flag indicating if this is a Right to Left skin
     * @param cssCache - cache for CSS property lookups
     * @param property - Name of property that this CSS is being generated for.
     * @param localPage - clipboard page for skin context.
     **/
  static public void execute(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    // Spaces in the name become underscores because the name is also used as a CSS class. For
    // example, "My Tabs" becomes .My_Tabs in the custom branch and the prefixed section.
    String pyName = localPage.getString(".pyName").replace(' ','_');

    // Body settings come from the Body entry of pyStyles, and border, background and padding are
    // each read from their Default entry. Every page read here is later handed to CSSGen together
    // with a matching path string built just below. Changing one of these page paths therefore
    // needs the same change in its path string, so that the pair keeps describing the same
    // location.
    ClipboardPage bodyPg = localPage.getPage(".pyStyles(Body)");
    ClipboardPage bodyBorder = bodyPg.getPage(".pyBorder(Default)");
    ClipboardPage bodyBg = bodyPg.getPage(".pyBackground(Default)");
    ClipboardPage bodyPadding = bodyPg.getPage(".pyPadding(Default)");
    // Each path is the caller's property followed by the same suffix used for the page lookup. For
    // example, a property of ".pyTab" gives ".pyTab.pyStyles(Body).pyBorder(Default)" for the
    // border. The background and padding paths differ only in their final segment.
    String bodyBorderProp = property+".pyStyles(Body).pyBorder(Default)";
    String bodyBgProp = property+".pyStyles(Body).pyBackground(Default)";
    String bodyPaddingProp = property+".pyStyles(Body).pyPadding(Default)";

    // The header page supplies the look of the tabs themselves. Its pySame flag is read as a
    // boolean here. The pySame flags on the individual border pages are instead compared later
    // with the string "true" through CSSGen, so the two checks use different lookups.
    ClipboardPage headerPg = localPage.getPage(".pyStyles(Header)");
    boolean pySame = headerPg.getBoolean(".pySame");

    // The active border, background and text pages are read on every call. Every branch below uses
    // them for hover and selected states, and the inactive variables may end up pointing at these
    // same pages.
    ClipboardPage headerBorderActive = headerPg.getPage(".pyBorder(Active)");
    ClipboardPage headerBgActive = headerPg.getPage(".pyBackground(Active)");
    ClipboardPage headerTextActive = headerPg.getPage(".pyText(Active)");
    // The inactive pages and paths start as null and empty placeholders. Both arms of the pySame
    // test below assign all six of them, so no later use ever sees a placeholder.
    ClipboardPage headerBorderInactive = null;
    ClipboardPage headerBgInactive = null;
    ClipboardPage headerTextInactive = null;
    String headerBorderActiveProp = property+".pyStyles(Header).pyBorder(Active)";
    String headerBorderInactiveProp = "";
    String headerBgActiveProp = property+".pyStyles(Header).pyBackground(Active)";
    String headerBgInactiveProp = "";
    String headerTextActiveProp = property+".pyStyles(Header).Text(Active)";
    String headerTextInactiveProp = "";
    // When the header uses the same style for both states, the inactive pages and property paths
    // simply point at the active ones. Every inactive rule below then renders identically to the
    // active one.
    if (pySame)
    {
      // Only references are copied here. Reading through the inactive variable reaches the very
      // same page object as the active one, and the paths are the same strings.
      headerBorderInactive = headerBorderActive;
      headerBgInactive = headerBgActive;
      headerTextInactive = headerTextActive;
      headerBorderInactiveProp = headerBorderActiveProp;
      headerBgInactiveProp = headerBgActiveProp;
      headerTextInactiveProp = headerTextActiveProp;
    }
    else {
      // When the states differ, the inactive pages come from the Inactive entries of the same
      // header page. Their paths are built under the caller's property in the same way as the
      // active ones.
      headerBorderInactive = headerPg.getPage(".pyBorder(Inactive)");
      headerBgInactive = headerPg.getPage(".pyBackground(Inactive)");
      headerTextInactive = headerPg.getPage(".pyText(Inactive)");
      headerBorderInactiveProp = property+".pyStyles(Header).pyBorder(Inactive)";
      headerBgInactiveProp = property+".pyStyles(Header).pyBackground(Inactive)";
      headerTextInactiveProp = property+".pyStyles(Header).Text(Inactive)";
    }
    // The height is inserted as raw text followed by "px" throughout. It is parsed as an integer
    // only in the derived height calculations.
    String pyHeight = headerPg.getString(".pyHeight");
    // The left tab image width is read as raw text straight from the active background page, not
    // through CSSGen. It is inserted unparsed before "px" in every image-based padding and offset.
    // A value such as "8" gives "8px", and a non-numeric value passes into the CSS text unchanged.
    String pyImageTabLeftWidth = headerBgActive.getString(".pyImageTabLeft.pyWidth");
    // The active background option ("image", "gradient" or "solid") selects between image-based
    // padding and fixed padding in every branch.
    String pyBgActiveOption = CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, headerBgActive,".pyOption");
    
    // A separate builder collects only the body border, so that its text can be rewritten before
    // it is used. The 128 is only an initial capacity, and the builder grows as needed.
    StringBuilder tmpbodyBorderTopcss = new StringBuilder(128);
    // The TopLine variant is requested so that the result contains the "border-top:" text that the
    // next step rewrites. If that substring is absent, the replace leaves the text as it is, and
    // the same text goes into all four rules that reuse it.
    CSSGen.pzGetCSS(tmpbodyBorderTopcss, skinPage, isRTL, cssCache, bodyBorderProp, "pzGetCSSBorder", "TopLine", bodyBorder);
    // The body's top-line border is fetched once and rewritten from border-top to border-bottom.
    // The same string is reused for .tdRightTabStyle, #sequence, .repeatTabbed .addTab and the
    // prefixed .rightborder rule, so changing this rewrite changes all four.
    String bodyBorderTopcss = tmpbodyBorderTopcss.toString().replace("border-top:","border-bottom:");

    // The name decides the branch. Only the exact strings "Standard", "Sub" and "Repeating" are
    // special-cased; anything else goes to the custom branch.
    if ("Standard".equals(pyName))
    {
      // The Standard branch starts with two fixed height resets for the top tab list and for
      // nested tables in the listed left item. Neither value depends on a skin setting.
      cssDoc.append("\n.headerTabbed .tab-ul-t-s, .headerTabbed-l .tab-li-l-s-v span#TABANCHOR SPAN#TABSPAN table table{\n\theight:auto;\n}");
      // The Standard body containers take the body background, its custom attributes, the body
      // padding and only the Bottom variant of the body border. The CSSGen calls write between
      // this opening selector and the closing brace appended after them, so each opening append
      // must stay paired with its closing brace.
      cssDoc.append("\n.expandInnerTabStyle, .headerTabbed .tabbed_expandInnerDivStyle, .headerTabbed .sectionBodyContainerCustomHead{");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, bodyBgProp,"pzGetCSSBackground","",bodyBg);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, bodyBgProp,"pzGetCSSCustomAttributes","",bodyBg);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, bodyPaddingProp,"pzGetCSSPadding","",bodyPadding);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, bodyBorderProp,"pzGetCSSBorder","Bottom",bodyBorder);
      cssDoc.append("\n}");
      cssDoc.append("\n.coverContainerStyle {\n\tbackground-color: transparent;\n\tborder: none;\n\tmargin-bottom: 3px;\n\tpadding: 0px;\n}");
      // All cover edge and overlap cells share a fixed 1px width and use the raw pyHeight as their
      // height. For example, a pyHeight of "24" yields "height: 24px;", and an empty pyHeight
      // yields "height: px;".
      cssDoc.append("\n.coverTabOverlapLeft, .coverTabOverlapRight, .coverTabOverlapLeftOnRight, .coverTabOverlapRightOnLeft, .coverTabLeft, .coverTabLeft_on, .coverTabRight, .coverTabRight_on, .coverTabLeftSolo, .coverTabRightSolo {");
      cssDoc.append("\n\theight: " + pyHeight +"px;");
      cssDoc.append("\n\twidth:1px;\n\tvertical-align:middle");
      cssDoc.append("\n}");
      int heightSolo = 0;
      // A non-numeric pyHeight leaves heightSolo at 0, which skips the rule below. For example,
      // "24" gives 25, one pixel taller than the other cover cells.
      try { heightSolo = Integer.parseInt(pyHeight) + 1; } catch (Exception e){} //NOPMD
      if (heightSolo > 0)
      {
        // This rule repeats three selectors from the shared cover height rule above and comes
        // after it. For the _on and solo cells, the taller value therefore takes the place of
        // pyHeight. A pyHeight of "-1" gives 0 here and also skips the rule.
        cssDoc.append("\n.coverTabLeft_on, .coverTabLeftSolo, .coverTabRightSolo {");
        cssDoc.append("\n\theight: " + heightSolo +"px;");
        cssDoc.append("\n}");
      }
      // Overlap cells get a 1pt font size and no bottom border, then take the top line of the
      // active header border. The literal declarations come before the CSSGen output in the block.
      // Inside one block the later declaration of a property wins, so a bottom border written by
      // the call would take over from the literal.
      cssDoc.append("\n.coverTabOverlapLeft, .coverTabOverlapRight {\n\tfont-size:1pt; border-bottom:none;");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderActiveProp,"pzGetCSSBorder","TopLine",headerBorderActive);
      cssDoc.append("\n}");
      // The solo overlap takes only the BottomLine of the active border. In the overlap rules that
      // follow, the variant string passed to CSSGen is the only difference between otherwise
      // identical calls.
      cssDoc.append("\n.coverTabOverlapSolo {");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderActiveProp,"pzGetCSSBorder","BottomLine",headerBorderActive);
      cssDoc.append("\n}");
      // The left overlap combines the active right line with the LeftOnRight background and
      // attributes. The right overlap after it mirrors this with LeftLine and RightOnLeft.
      cssDoc.append("\n.coverTabOverlapLeft {");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderActiveProp,"pzGetCSSBorder","RightLine",headerBorderActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackground","LeftOnRight",headerBgActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","LeftOnRight",headerBgActive);
      cssDoc.append("\n}");
      cssDoc.append("\n.coverTabOverlapRight {");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderActiveProp,"pzGetCSSBorder","LeftLine",headerBorderActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackground","RightOnLeft",headerBgActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","RightOnLeft",headerBgActive);
      cssDoc.append("\n}");
      // The OnRight and OnLeft overlap cells repeat the active overlap pattern with the inactive
      // border and background pages. They take both the top and bottom lines in their shared rule,
      // then one side line and one background position each.
      cssDoc.append("\n.coverTabOverlapLeftOnRight, .coverTabOverlapRightOnLeft{\n\tfont-size:1pt;");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderInactiveProp,"pzGetCSSBorder","TopLine",headerBorderInactive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderInactiveProp,"pzGetCSSBorder","BottomLine",headerBorderInactive);
      cssDoc.append("\n}");
      cssDoc.append("\n.coverTabOverlapLeftOnRight {");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderInactiveProp,"pzGetCSSBorder","RightLine",headerBorderInactive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgInactiveProp,"pzGetCSSBackground","LeftOnRight",headerBgInactive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgInactiveProp,"pzGetCSSCustomAttributes","LeftOnRight",headerBgInactive);
      cssDoc.append("\n}");
      cssDoc.append("\n.coverTabOverlapRightOnLeft {");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderInactiveProp,"pzGetCSSBorder","LeftLine",headerBorderInactive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgInactiveProp,"pzGetCSSBackground","RightOnLeft",headerBgInactive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgInactiveProp,"pzGetCSSCustomAttributes","RightOnLeft",headerBgInactive);
      cssDoc.append("\n}");
      // The plain and solo left covers take the left background piece, its attributes and the
      // active top and left lines. The literal none values for the right and bottom borders sit
      // between the two border calls. Because the later declaration of a property wins within a
      // block, their position matters only if a call writes the same property.
      cssDoc.append("\n.coverTabLeft, .coverTabLeftSolo {");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackground","Left",headerBgActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","Left",headerBgActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderActiveProp,"pzGetCSSBorder","TopLine",headerBorderActive);
      cssDoc.append("\n\tborder-right:none;\n\tborder-bottom:none;");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderActiveProp,"pzGetCSSBorder","LeftLine",headerBorderActive);
      cssDoc.append("\n}");
      // The _on variants of the cover cells take the inactive pages, and the plain variants take
      // the active ones. For borders, the _on cells pass the side names Left, Middle and Right
      // instead of the Line variants used for the plain cells.
      cssDoc.append("\n.coverTabLeft_on {");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgInactiveProp,"pzGetCSSBackground","Left",headerBgInactive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgInactiveProp,"pzGetCSSCustomAttributes","Left",headerBgInactive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderInactiveProp,"pzGetCSSBorder","Left",headerBorderInactive);
      cssDoc.append("\n}");
      // The middle cover cells set their height explicitly, like the edge cells, and take the
      // middle background piece and the active top line. The literal none values for the other
      // three sides come after the TopLine call.
      cssDoc.append("\n.coverTabMiddle {");
      cssDoc.append("\n\theight: " + pyHeight +"px;");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackground","Middle",headerBgActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","Middle", headerBgActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderActiveProp,"pzGetCSSBorder","TopLine",headerBorderActive);
      cssDoc.append("\n\tborder-right:none;\n\tborder-bottom:none;\n\tborder-left:none;\n}");
      cssDoc.append("\n.coverTabMiddle_on {");
      cssDoc.append("\n\theight: " + pyHeight +"px;");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgInactiveProp,"pzGetCSSBackground","Middle",headerBgInactive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgInactiveProp,"pzGetCSSCustomAttributes","Middle",headerBgInactive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderInactiveProp,"pzGetCSSBorder","Middle",headerBorderInactive);
      cssDoc.append("\n}");
      // The right covers mirror the left covers with the Right background piece. Their literal
      // none values for the bottom and left borders come after both border calls.
      cssDoc.append("\n.coverTabRight, .coverTabRightSolo {");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackground","Right",headerBgActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","Right",headerBgActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderActiveProp,"pzGetCSSBorder","TopLine",headerBorderActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderActiveProp,"pzGetCSSBorder","RighLine",headerBorderActive);
      cssDoc.append("\n\tborder-bottom:none;\n\tborder-left:none;");
      cssDoc.append("\n}");
      cssDoc.append("\n.coverTabRight_on {");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgInactiveProp,"pzGetCSSBackground","Right",headerBgInactive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgInactiveProp,"pzGetCSSCustomAttributes","Right",headerBgInactive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderInactiveProp,"pzGetCSSBorder","Right",headerBorderInactive);
      cssDoc.append("\n}");
      // In their plain state, the label and cover text selectors receive the full active text set:
      // color, size, family, weight, decoration, transform and custom attributes, in that order.
      // This seven-call sequence recurs throughout the file with either the active or the inactive
      // text page.
      cssDoc.append("\n.tabbedHeaderLabelStyle, .tabbedHeaderLabelStyle a , .tabbedHeaderLabelStyle a:link,.tabbedHeaderLabelStyle a:hover, .textCoverLink, .textCoverLabel {");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontColor","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontSize","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontFamily","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontWeight","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSTextDecoration","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSTextTransform","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSCustomAttributes","",headerTextActive);
      cssDoc.append("\n}");
      // The _on label selectors take the inactive text page, the reverse of the plain ones. The
      // separate rules that follow keep this pairing (plain with active, _on with inactive),
      // except for the cover links.
      cssDoc.append("\n.tabbedHeaderLabelStyle_on, .tabbedHeaderLabelStyle_on a , .tabbedHeaderLabelStyle_on a:link,.tabbedHeaderLabelStyle_on a:hover, .textCoverLink_on, .textCoverLabel_on {");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSFontColor","",headerTextInactive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSFontSize","",headerTextInactive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSFontFamily","",headerTextInactive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSFontWeight","",headerTextInactive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSTextDecoration","",headerTextInactive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSTextTransform","",headerTextInactive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSCustomAttributes","",headerTextInactive);
      cssDoc.append("\n}");
      // These follow-up rules repeat selectors from the two grouped rules above. They add fixed
      // alignment, cursor and link padding, then restate only the font color from the matching
      // text page.
      cssDoc.append("\n.tabbedHeaderLabelStyle {\n\ttext-transform: none;\n\tvertical-align: middle;\n\tcursor: pointer;");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontColor","",headerTextActive);
      cssDoc.append("\n}");
      cssDoc.append("\n.tabbedHeaderLabelStyle a, tabbedHeaderLabelStyle a:link, .tabbedHeaderLabelStyle a:hover{\n\ttext-align:center;\n\ttext-transform: none;\n\ttext-decoration:none;\n\tvertical-align: middle;\n\tcursor: pointer;\n\tpadding-left:10px;\n\tpadding-right:10px;");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontColor","",headerTextActive);
      cssDoc.append("\n}");
      cssDoc.append("\n.tabbedHeaderLabelStyle_on { \n\ttext-transform: none;\n\tvertical-align: middle;\n\tcursor: pointer;");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSFontColor","",headerTextInactive);
      cssDoc.append("\n}");
      cssDoc.append("\n.tabbedHeaderLabelStyle_on a ,.tabbedHeaderLabelStyle_on a:link,.tabbedHeaderLabelStyle_on a:hover{\n\ttext-decoration:none;\n\ttext-transform: none;\n\tvertical-align: middle;\n\tcursor: pointer;\n\tpadding-left:10px;\n\tpadding-right:10px;");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSFontColor","",headerTextInactive);
      cssDoc.append("\n}");
      // For the cover link the pairing is reversed. The plain link takes the inactive text color,
      // and the _on link, which is also underlined, takes the active color. The cover label rules
      // after it return to the usual pairing.
      cssDoc.append("\n.textCoverLink {\n\ttext-transform: none;\n\tvertical-align: 0px;\n\tcursor: pointer;\n\tpadding-left:10px;\n\tpadding-right:10px;");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSFontColor","",headerTextInactive);
      cssDoc.append("\n}");
      cssDoc.append("\n.textCoverLink_on {\n\ttext-decoration:underline;\n\ttext-transform: none;\n\tvertical-align: 0px;\n\tcursor: pointer;\n\tpadding-left:10px;\n\tpadding-right:10px;");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontColor","",headerTextActive);
      cssDoc.append("\n}");
      cssDoc.append("\n.textCoverLabel {\n\ttext-transform: none;\n\tvertical-align: middle;\n\ttext-align: left;\n\tpadding: 0px 10px 0px 5px;\n\tbackground-color: transparent;\n\tbackground-image:none;");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontColor","",headerTextActive);
      cssDoc.append("\n}");
      cssDoc.append("\n.textCoverLabel_on {\n\ttext-transform: none;\n\tvertical-align: middle;\n\ttext-align: left;\n\tpadding: 0px 10px 0px 5px;\n\tbackground-color: transparent;\n\tbackground-image:none;");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSFontColor","",headerTextInactive);
      cssDoc.append("\n}");
      // The right filler cell spans the full width with a transparent background and right-aligned
      // content. Its only skin-driven value is the shared rewritten body border string.
      cssDoc.append("\n.tdRightTabStyle {\n\twidth:100%;\n\tbackground-color:transparent;\n\ttext-align: right;");
      cssDoc.append(bodyBorderTopcss);
      cssDoc.append("\n}");
      // The list line height matches the tab height so the text is vertically centred.
      cssDoc.append("\n#simpletabs ul {\n\tline-height: " + pyHeight + "px;\n}");
      // In the simple tab strip, unselected anchors take the TabLeftInactive variant of the active
      // background page, together with the full-set Tab variant of the inactive header border. The
      // background page passed is the active one even for this state; only the variant string
      // differs from the hover rule further down.
      cssDoc.append("\n#simpletabs a, #simpletabs #error a:link, #simpletabs #error a:visited, #simpletabs #success a:link, #simpletabs #success a:visited {");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabLeftInactive",headerBgActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabLeftInactive",headerBgActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderInactiveProp,"pzGetCSSBorder","TabLeftInactive",headerBorderInactive);
      cssDoc.append("\n}");
      // The span inside each anchor takes the right-hand counterpart, TabRightInactive, with no
      // border call.
      cssDoc.append("\n#simpletabs a span {");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabRightInactive",headerBgActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabRightInactive",headerBgActive);
      cssDoc.append("\n}");
      // Hover, current and current-error anchors share one rule. It combines the active background
      // with an empty variant, the active border and the full active text set, so all of these
      // states get identical values.
      cssDoc.append("\n#simpletabs a:hover, #simpletabs #current a, #simpletabs #error a:hover, #simpletabs #success a:hover, #simpletabs #future a:hover,#simpletabs #currenterror a, #simpletabs #currenterror a:link, #simpletabs #currenterror a:visited {");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","",headerBgActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","",headerBgActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderActiveProp,"pzGetCSSBorder","",headerBorderActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontColor","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontFamily","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSCustomAttributes","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontSize","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontWeight","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSTextDecoration","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSTextTransform","",headerTextActive);
      cssDoc.append("\n}");
      // Their inner spans get the same background and text calls but no border call.
      cssDoc.append("\n#simpletabs a:hover span, #simpletabs #current a span, #simpletabs #error a:hover span, #simpletabs #success a:hover span, #simpletabs #future a:hover span, #simpletabs #currenterror a span, #simpletabs #currenterror a:hover span {");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","",headerBgActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","",headerBgActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontColor","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontFamily","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSCustomAttributes","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontSize","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontWeight","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSTextDecoration","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSTextTransform","",headerTextActive);
      cssDoc.append("\n}");
      // The header tab hover rule clears the filter and takes the left-active background piece
      // with the active Left border. The selected anchor rule further down uses the same
      // background piece but different border sides.
      cssDoc.append("\n.headerTabbed .headerTabsList a#TABANCHOR:hover, ");
      cssDoc.append("\n.headerTabbed .headerTabsList span#TABANCHOR:hover {\n\tfilter:none;");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabLeftActive",headerBgActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabLeftActive",headerBgActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderActiveProp,"pzGetCSSBorder","Left",headerBorderActive);
      cssDoc.append("\n}");
      // Anchors and their spans in the simple strip are made inline, with the raw pyHeight as
      // their height. Padding is set in separate rules so that the image case and the fixed case
      // can differ.
      cssDoc.append("\n#simpletabs a {\n\tdisplay: inline;\n\theight:" + pyHeight + "px;\n}");
      cssDoc.append("\n#simpletabs a, #simpletabs #current a,#simpletabs #success a,#simpletabs #future a{");
      // Image backgrounds pad by the width of the left tab image so the text clears it. Other
      // background options use a fixed 14px.
      if ("image".equals(pyBgActiveOption))
        cssDoc.append("\n\tpadding: 0px 0px 0px " + pyImageTabLeftWidth + "px;");
      else
        cssDoc.append("\n\tpadding: 0px 0px 0px 14px;");
      cssDoc.append("\n}");
      cssDoc.append("\n#simpletabs a span{\n\tdisplay: inline;\n\theight:" + pyHeight + "px;\n}");
      // The span padding mirrors the anchor padding onto the right side. For example, an image
      // background with a left image width of "8" gives anchors "0px 0px 0px 8px" and spans "0px
      // 8px 0px 0px". Any other option gives 14px on the same sides.
      cssDoc.append("\n#simpletabs a span, #simpletabs #current a span,#simpletabs #success a span,#simpletabs #future a span{");
      if ("image".equals(pyBgActiveOption))
        cssDoc.append("\n\tpadding: 0px " + pyImageTabLeftWidth + "px 0px 0px; ");
      else
        cssDoc.append("\n\tpadding: 0px 14px 0px 0px;");
      cssDoc.append("\n}");
      // Success and future step spans take the inactive text set. Their :hover forms are listed in
      // the earlier active rule. A pseudo-class adds specificity, so hovering switches these spans
      // to the active text.
      cssDoc.append("\n#simpletabs #success a span,#simpletabs #future a span{");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSFontColor","",headerTextInactive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSFontFamily","",headerTextInactive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSCustomAttributes","",headerTextInactive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSFontSize","",headerTextInactive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSFontWeight","",headerTextInactive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSTextDecoration","",headerTextInactive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSTextTransform","",headerTextInactive);
      cssDoc.append("\n}");
      // Error and success status icons use fixed image files and do not depend on the skin.
      cssDoc.append("\n#simpletabs #error .status, #simpletabs #error a:link .status, #simpletabs #error a:visited .status, #simpletabs #error a:hover .status, #simpletabs #currenterror .status, #simpletabs #currenterror a:link .status, #simpletabs #currenterror a:visited .status, #simpletabs #currenterror a:hover .status {");
      // The error and success status markers are drawn from fixed image files with a fixed 10px
      // width and offset. Nothing in these two rules reads the skin pages.
      cssDoc.append("\n\tdisplay: inline;\n\twidth: 10px;\n\tbackground-image: url('../images/simpletab_error_brand.gif');\n\tbackground-position:-4px 50%;");
      cssDoc.append("\n\t filter: none;\n\tbackground-repeat: no-repeat;\n\tborder-right: none;\n\tbackground-color: transparent;\n\tpadding: 0px;\n}");
      cssDoc.append("\n#simpletabs #success .status, #simpletabs #success a:link .status, #simpletabs #success a:visited .status, #simpletabs #success a:hover .status {");
      cssDoc.append("\n\tdisplay: inline;\n\twidth: 10px;\n\tbackground-image: url('../images/simpletab_zok_brand.gif');\n\tbackground-position:-4px 50%;");
      cssDoc.append("\n\t filter: none;\n\tbackground-repeat: no-repeat;\n\tborder-right: none;\n\tbackground-color: transparent;\n\tpadding: 0px;\n}");
      // The sequence bar takes the size, family and custom attributes from the active text page,
      // plus the shared rewritten body border. Apart from two active font color calls, the
      // sequence rules that follow are literal.
      cssDoc.append("\n#sequence {\n\tdisplay: inline;\n\twidth: 100%;\n\tbackground: transparent;");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontSize","",headerTextActive);
      cssDoc.append("\n\tline-height: normal;");
      cssDoc.append(bodyBorderTopcss);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontFamily","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSCustomAttributes","",headerTextActive);
      cssDoc.append("\n}");
      cssDoc.append("\n#sequence ul {\n\tdisplay: inline;\n\tmargin: 0px;\n\tpadding: 15px 10px 0px 50px;\n\tlist-style: none;\n}");
      cssDoc.append("\n#sequence li {\n\tdisplay: inline;\n\tmargin: 0px;\n\tpadding: 0px;\n}");
      cssDoc.append("\n#sequence a, #sequence a span, #sequence a:hover span{");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontColor","",headerTextActive);
      cssDoc.append("\n}");
      cssDoc.append("\n#sequence a {\n\tbackground :none;\n\tmargin: 0px;\n\tpadding: 0px 0px 0px 14px;\n\ttext-decoration: none;");
      cssDoc.append("\n\tbackground-position: right top;\n\tbackground-repeat: no-repeat;\n}");
      cssDoc.append("\n#sequence a span {\n\tdisplay: list-item;\n\tbackground: none;\n\tpadding: 6px 5px 6px 0px;");
      cssDoc.append("\n\tbackground-position: left top;\n\tbackground-repeat: no-repeat;\n}");
      cssDoc.append("\n#sequence a:hover, #sequence a:hover span {\n\tbackground-position:0px 0px\n}");
      cssDoc.append("\n#sequence a:hover span{");
      cssDoc.append("\n\tcursor:pointer;\n}");
      // Current, hovered and error states in the sequence bar are bold and take the active text
      // color. Future and disabled anchors are made bold separately further down, without a color
      // call.
      cssDoc.append("\n#sequence #current a, #sequence #currenterror a:hover span, #sequence #current a span, #sequence #currenterror a:hover, #sequence #error a:hover span, #sequence #error a:hover, #sequence #success a:hover span, #sequence #currenterror a span, #sequence #future a:hover span, #sequence #future a:hover, #sequence #disabled a:hover span {\n\tfont-weight:bold;");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontColor","",headerTextActive);
      cssDoc.append("\n}");
      // Current and hovered sequence anchors show a fixed circle image at the bottom center. The
      // next rule clears the background for error, current-error and success anchors in their link
      // and visited states.
      cssDoc.append("\n#sequence #current a, #sequence #currenterror a:hover, #sequence #error a:hover, #sequence #success a:hover, #sequence #future a:hover, #sequence #disabled a:hover{\n\tbackground: url(images/sequence_circle_theme.gif);\n\tbackground-repeat: no-repeat;\n\tbackground-position: bottom center;\n}");
      cssDoc.append("\n#sequence #currenterror a, #sequence #currenterror a:link, #sequence #currenterror a:visited, #sequence #error a:link, #sequence #error a:visited, #sequence #success a:link, #sequence #success a:visited {\n\tbackground:none;\n}");
      cssDoc.append("\n#sequence #current a span {\n\tbackground-position: 0 0px;\n}");
      cssDoc.append("\n#sequence #currenterror a span {\n\tbackground-position:none;\n}");
      cssDoc.append("\n#sequence #future a, #sequence #disabled a {\n\tfont-weight:bold;\n}");
      // The status markers share a 10px width and a fixed offset. The error and ok markers then
      // each get their own fixed image, and the current marker is hidden.
      cssDoc.append("\n#sequence #statuserror, #sequence #currenterror #statuserror, #sequence #statuszok {\n\twidth: 10px;\n\tborder-right: none;background-position: -4px 0px;background-repeat: no-repeat;\n}");
      cssDoc.append("\n#sequence #statuserror, #sequence #currenterror #statuserror {\n\tbackground-image: url(images/sequence_error_theme.gif);\n}");
      cssDoc.append("\n#sequence #statuszok {\n\tbackground-image: url(images/sequence_zok_theme.gif);\n}");
      cssDoc.append("\n#sequence #statuscurrent {\n\tdisplay: none;\n}");
      cssDoc.append("\n.tabContent {\n\tborder:none;\n\tmargin-top:0px;\n}");
      // Selected header tab spans get right-side padding that mirrors the anchor's left padding. A
      // second rule with the same selectors then adds the right-active background piece and the
      // active right line.
      cssDoc.append("\n.headerTabbed .headerTabsList .selected span#TABANCHOR span#TABSPAN, .headerTabbed span#DVSELECTED span#TABSPAN{");
      if ("image".equals(pyBgActiveOption))
        cssDoc.append("\n\tpadding: 0px " + pyImageTabLeftWidth + "px 0px 0px;");
      else
        cssDoc.append("\n\tpadding: 0px 14px 0px 0px;");
      cssDoc.append("\n\tvertical-align:middle;\n\theight: 100%;\n}");
      cssDoc.append("\n.headerTabbed .headerTabsList .selected span#TABANCHOR span#TABSPAN, .headerTabbed span#DVSELECTED span#TABSPAN {");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabRightActive",headerBgActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabRightActive",headerBgActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderActiveProp,"pzGetCSSBorder","RightLine",headerBorderActive);
      cssDoc.append("\n}");
      // Data labels inside header tabs take the active color, family, size and attributes. They
      // are then given normal weight and right alignment as literals; no weight call is made for
      // them.
      cssDoc.append("\n.headerTabbed .headerTabsList span#TABANCHOR span#TABSPAN .titleBarDataLabelStyle, .headerTabbed span#DV span#TABSPAN .titleBarDataLabelStyle {");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontColor","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontFamily","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontSize","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSCustomAttributes","",headerTextActive);
      cssDoc.append("\n\tfont-weight: normal;\n\ttext-align: right;\n\tvertical-align:middle;\n}");
      // Data values and bare inner spans take the inactive text set, and so do data values under a
      // selected tab. The next rule gives the active set to data labels and bare spans under a
      // selected tab or DVSELECTED container, but not to selected data values.
      cssDoc.append("\n.headerTabbed .headerTabsList span#TABANCHOR span#TABSPAN .titleBarDataValueStyle, .headerTabbed span#DV span#TABSPAN .titleBarDataValueStyle, .headerTabbed .headerTabsList span#TABANCHOR span#TABSPAN SPAN, .headerTabbed span#DV span#TABSPAN SPAN, .headerTabbed .headerTabsList .selected span#TABANCHOR span#TABSPAN .titleBarDataValueStyle, .headerTabbed span#DVSELECTED span#TABSPAN .titleBarDataValueStyle{");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSFontColor","",headerTextInactive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSFontFamily","",headerTextInactive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSFontSize","",headerTextInactive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSCustomAttributes","",headerTextInactive);
      cssDoc.append("\n}");
      cssDoc.append("\n.headerTabbed .headerTabsList .selected span#TABANCHOR span#TABSPAN .titleBarDataLabelStyle, .headerTabbed span#DVSELECTED span#TABSPAN .titleBarDataLabelStyle, .headerTabbed .headerTabsList .selected span#TABANCHOR span#TABSPAN SPAN, .headerTabbed span#DVSELECTED span#TABSPAN SPAN{");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontColor","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontFamily","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontSize","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSCustomAttributes","",headerTextActive);
      cssDoc.append("\n}");
      // Data values get the same literal normal weight, right alignment and middle alignment that
      // the labels got.
      cssDoc.append("\n.headerTabbed .headerTabsList span#TABANCHOR span#TABSPAN .titleBarDataValueStyle, .headerTabbed span#DV span#TABSPAN .titleBarDataValueStyle {");
      cssDoc.append("\n\tfont-weight: normal;\n\ttext-align: right;\n\tvertical-align:middle;\n}");
      // Weight, decoration and transform for inner spans are split out. Every tab gets the
      // inactive values first. The following rule adds the .selected class and comes later, so
      // selected tabs get the active values.
      cssDoc.append("\n.headerTabbed .headerTabsList span#TABANCHOR span#TABSPAN SPAN, .headerTabbed span#DV span#TABSPAN SPAN{ ");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSFontWeight","",headerTextInactive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSTextDecoration","",headerTextInactive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSTextTransform","",headerTextInactive);
      cssDoc.append("\n\tvertical-align: middle;\n}");
      cssDoc.append("\n.headerTabbed .headerTabsList .selected span#TABANCHOR span#TABSPAN SPAN, .headerTabbed span#DVSELECTED span#TABSPAN SPAN{");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontWeight","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSTextDecoration","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSTextTransform","",headerTextActive);
      cssDoc.append("\n\tvertical-align: middle;\n}");
      // Hovering a header tab switches its span to the right-active background and active right
      // line, and reapplies the image-or-fixed right padding. The literal background position
      // comes before the CSSGen output, so a position written by that call would take over.
      cssDoc.append("\n.headerTabbed .headerTabsList span#TABANCHOR:hover span#TABSPAN {\n\tbackground-position: 0% 0px;");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabRightActive",headerBgActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabRightActive",headerBgActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderActiveProp,"pzGetCSSBorder","RightLine",headerBorderActive);
      cssDoc.append("\n\tvertical-align: middle;");
      if ("image".equals(pyBgActiveOption))
        cssDoc.append("\n\tpadding: 0px " + pyImageTabLeftWidth + "px 0px 0px;");
      else
        cssDoc.append("\n\tpadding: 0px 14px 0px 0px;");
      cssDoc.append("\n}");
      // A second hover rule for the same span carries the full active text set, kept separate from
      // the background rule above.
      cssDoc.append("\n.headerTabbed .headerTabsList span#TABANCHOR:hover span#TABSPAN {");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontColor","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontFamily","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontSize","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontWeight","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSTextDecoration","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSTextTransform","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSCustomAttributes","",headerTextActive);
      cssDoc.append("\n}");
      // The selected header anchor gets the left-active background, the active top, left and
      // bottom lines, and no right border; the span rule above supplies a right line. The anchor's
      // left padding mirrors the span's right padding.
      cssDoc.append("\n.headerTabbed .headerTabsList .selected span#TABANCHOR, .headerTabbed span#DVSELECTED {\n\tfilter: none;");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabLeftActive",headerBgActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabLeftActive",headerBgActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderActiveProp,"pzGetCSSBorder","TopLine",headerBorderActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderActiveProp,"pzGetCSSBorder","LeftLine",headerBorderActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderActiveProp,"pzGetCSSBorder","BottomLine",headerBorderActive);
      cssDoc.append("\n\tborder-right: none;");
      if ("image".equals(pyBgActiveOption))
        cssDoc.append("\n\tpadding: 0px 0px 0px " + pyImageTabLeftWidth + "px;");
      else
        cssDoc.append("\n\tpadding: 0px 0px 0px 14px;");
      cssDoc.append("\n\tvertical-align: middle;\n\t height: 100%;\n}");
      // Labels and values inside a selected tab are made block elements, so each one takes its own
      // line, right-aligned.
      cssDoc.append("\n.headerTabbed .headerTabsList .selected span#TABANCHOR span#TABSPAN .titleBarDataLabelStyle, .headerTabbed span#DVSELECTED span#TABSPAN .titleBarDataLabelStyle, .headerTabbed .headerTabsList .selected span#TABANCHOR span#TABSPAN .titleBarDataValueStyle, .headerTabbed span#DVSELECTED span#TABSPAN .titleBarDataValueStyle{");
      cssDoc.append("\n\tfont-weight: normal;\n\ttext-align: right;\n\tvertical-align: middle;\n\tdisplay: block;\n}");
      // All four left and right item classes listed here take the raw pyHeight as their height.
      cssDoc.append("\n.headerTabbed-l .tab-li-l-ns-v, .headerTabbed-l .tab-li-l-s-v, .headerTabbed-r .tab-li-r-ns-v, .headerTabbed-r .tab-li-r-s-v {");
      cssDoc.append("\n\theight: " + pyHeight + "px;");
      cssDoc.append("\n}");
      // Spans with the -s classes in the top and bottom strips take the inactive text set. The
      // rule after it gives the active set to selected or hovered ones.
      cssDoc.append("\n.headerTabbed .headerTabsList span#TABANCHOR span#TABSPAN.tab-span-t-s, .headerTabbed-b span#TABANCHOR span#TABSPAN.tab-span-b-s{");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSFontColor","",headerTextInactive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSFontFamily","",headerTextInactive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSFontSize","",headerTextInactive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSFontWeight","",headerTextInactive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSTextDecoration","",headerTextInactive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSTextTransform","",headerTextInactive);
      cssDoc.append("\n}");
      cssDoc.append("\n.headerTabbed .headerTabsList .selected span#TABANCHOR span#TABSPAN.tab-span-t-s, .headerTabbed .headerTabsList span#TABANCHOR:hover span#TABSPAN.tab-span-t-s, .headerTabbed-b .selected span#TABANCHOR span#TABSPAN.tab-span-b-s, .headerTabbed-b span#TABANCHOR:hover span#TABSPAN.tab-span-b-s{");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontColor","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontFamily","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontSize","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontWeight","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSTextDecoration","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSTextTransform","",headerTextActive);
      cssDoc.append("\n}");
    }
    else if("Sub".equals(pyName))
    {
        // The indent is read only for Sub tabs and written as padding-left in pixels.
        String pyIndent = headerPg.getString(".pyIndent");
        // The Sub branch fixes the table in the listed left item at 16px and lets the top list
        // height grow. Neither value comes from the skin.
        cssDoc.append("\n.subTabbed-l .tab-li-l-s-v span#TABANCHOR SPAN#TABSPAN table {\n\theight:16px;\n}");
        cssDoc.append("\n.subTabbed .tab-ul-t-s {\n\theight: auto;\n}");
        // The Sub body container uses the same four body calls as the Standard container, again
        // with only the Bottom variant of the body border.
        cssDoc.append("\n.subTabbed .tabbed_sectionBodyContainerSubHead{");
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, bodyBgProp,"pzGetCSSBackground","",bodyBg);
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, bodyBgProp,"pzGetCSSCustomAttributes","",bodyBg);
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, bodyPaddingProp,"pzGetCSSPadding","",bodyPadding);
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, bodyBorderProp,"pzGetCSSBorder","Bottom",bodyBorder);
        cssDoc.append("\n}");
        // An empty indent emits no rule, so no padding-left with a bare "px" is written.
        if (!pyIndent.isEmpty())
        {
          cssDoc.append("\n.subTabbed {\n\tpadding-left: " + pyIndent +"px;\n}");
        }
        // The Sub right border takes the BottomLine of the body border directly from CSSGen; the
        // shared rewritten string used by the other types is not used here. The html>body rule
        // after it is more specific and comes later, so it overrides the margins, the display and
        // the top padding.
        cssDoc.append("\n.subTabbed .rightborder { ");
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, bodyBorderProp,"pzGetCSSBorder","BottomLine",bodyBorder);
        cssDoc.append("\n\theight: 100%;\n\twidth: 100%;\n\tmargin-left: -3px;\n\tmargin-top: 0px;\n\tdisplay: table;\n\tpadding-top:0px;\n}");
        cssDoc.append("\nhtml>body .subTabbed .rightborder {\n\tmargin-left: 0px;\n\tmargin-top: 0px;\n\tdisplay: block;\n\tpadding-top: 2px;\n}");
        // Unselected Sub anchors and DV containers take the left-inactive background piece with
        // the inactive Left border, and they fill the item height.
        cssDoc.append("\n.subTabbed .subTabsList span#TABANCHOR, .subTabbed span#DV {");
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabLeftInactive",headerBgActive);
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabLeftInactive",headerBgActive);
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderInactiveProp,"pzGetCSSBorder","Left",headerBorderInactive);
        cssDoc.append("\n\theight: 100%;\n\tvertical-align:middle;\n}");
        // Padding for Sub anchors is set in a separate rule that covers both unselected and
        // selected anchors. It chooses between the image width and 14px in the same way as
        // Standard.
        cssDoc.append("\n.subTabbed .subTabsList span#TABANCHOR, .subTabbed .subTabsList .selected span#TABANCHOR{");
        if ("image".equals(pyBgActiveOption))
          cssDoc.append("\n\tpadding: 0px 0px 0px " + pyImageTabLeftWidth + "px;");
        else
          cssDoc.append("\n\tpadding: 0px 0px 0px 14px;");
        cssDoc.append("\n}");
        // All Sub tab spans become blocks with a fixed 3px left and 10px right padding. The
        // padding rule a little further down lists some of these selectors again and comes later,
        // so for those spans its shorthand replaces all four sides of this padding.
        cssDoc.append("\n.subTabbed .subTabsList span#TABANCHOR span#TABSPAN, .subTabbed .subTabsList .selected span#TABANCHOR span#TABSPAN, .subTabbed span#DVSELECTED span#TABSPAN, .subTabbed span#DV span#TABSPAN {");
        cssDoc.append("\n display: block; \n cursor: pointer; \n");
        cssDoc.append("\n\tpadding: 0px 10px 0px 3px;\n\tvertical-align: middle;\n\theight:100%;\n}");
        // The span border depends on the container. Spans under a Sub anchor take the active right
        // line, while spans under a DV container take the inactive one. Both use the
        // right-inactive background piece.
        cssDoc.append("\n.subTabbed .subTabsList span#TABANCHOR span#TABSPAN {");
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabRightInactive",headerBgActive);
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabRightInactive",headerBgActive);
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderActiveProp,"pzGetCSSBorder","RightLine",headerBorderActive);
        cssDoc.append("\n}");
        cssDoc.append("\n.subTabbed span#DV span#TABSPAN {");
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabRightInactive",headerBgActive);
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabRightInactive",headerBgActive);
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderInactiveProp,"pzGetCSSBorder","RightLine",headerBorderInactive);
        cssDoc.append("\n}");
        cssDoc.append("\n.subTabbed .subTabsList span#TABANCHOR span#TABSPAN, .subTabbed .subTabsList span#TABANCHOR:hover span#TABSPAN, .subTabbed .subTabsList .selected span#TABANCHOR span#TABSPAN{");
        if ("image".equals(pyBgActiveOption))
          cssDoc.append("\n\tpadding: 0px " + pyImageTabLeftWidth + "px 0px 0px;");
        else
          cssDoc.append("\n\tpadding: 0px 14px 0px 0px;");
        cssDoc.append("\n}");
        cssDoc.append("\n.subTabbed .subTabsList span#TABANCHOR span#TABSPAN table#RULE_KEY {\n\theight: 100%;\n}");
        // Group title labels in any Sub tab, and bare spans in selected Sub tabs, take the active
        // color, size, family and attributes. The next rule gives the inactive values to data
        // styles and to bare spans in unselected tabs.
        cssDoc.append("\n.subTabbed .subTabsList span#TABANCHOR span#TABSPAN .groupTitleBarLabelStyle, .subTabbed span#DV span#TABSPAN .groupTitleBarLabelStyle, .subTabbed .subTabsList .selected span#TABANCHOR span#TABSPAN .groupTitleBarLabelStyle,  .subTabbed span#DVSELECTED span#TABSPAN .groupTitleBarLabelStyle, .subTabbed .subTabsList .selected span#TABANCHOR span#TABSPAN SPAN, .subTabbed span#DVSELECTED span#TABSPAN SPAN{");
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontColor","",headerTextActive);
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontSize","",headerTextActive);
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontFamily","",headerTextActive);
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSCustomAttributes","",headerTextActive);
        cssDoc.append("\n}");
        cssDoc.append("\n.subTabbed .subTabsList span#TABANCHOR span#TABSPAN .groupTitleBarDataStyle, .subTabbed span#DV span#TABSPAN .groupTitleBarDataStyle, .subTabbed .subTabsList span#TABANCHOR span#TABSPAN SPAN, .subTabbed span#DV span#TABSPAN SPAN, .subTabbed .subTabsList .selected span#TABANCHOR span#TABSPAN .groupTitleBarDataStyle,  .subTabbed span#DVSELECTED span#TABSPAN .groupTitleBarDataStyle{");
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSFontColor","",headerTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSFontSize","",headerTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSFontFamily","",headerTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSCustomAttributes","",headerTextInactive);
        cssDoc.append("\n}");
        // Labels and data in unselected Sub tabs are laid out as right-aligned blocks with normal
        // weight and a 5px left padding. The selected counterpart further down leaves out that
        // padding.
        cssDoc.append("\n.subTabbed .subTabsList span#TABANCHOR span#TABSPAN .groupTitleBarLabelStyle, .subTabbed span#DV span#TABSPAN .groupTitleBarLabelStyle, .subTabbed .subTabsList span#TABANCHOR span#TABSPAN .groupTitleBarDataStyle, .subTabbed span#DV span#TABSPAN .groupTitleBarDataStyle{");
        cssDoc.append("\n\tfont-weight: normal;\n\ttext-align: right;\n\tvertical-align: middle;\n\tpadding-left: 5px;\n\tdisplay: block;\n}");
        // Weight, decoration and transform for unselected Sub spans come from the inactive page.
        // The selected rule near the end of the branch supplies the active ones.
        cssDoc.append("\n.subTabbed .subTabsList span#TABANCHOR span#TABSPAN SPAN, .subTabbed span#DV span#TABSPAN SPAN { ");
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSFontWeight","",headerTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSTextDecoration","",headerTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSTextTransform","",headerTextInactive);
        cssDoc.append("\n\tvertical-align:middle;\n}");
        // Hovering a Sub anchor applies the left-active background, the active Left border and the
        // same image-or-fixed left padding used for unselected anchors.
        cssDoc.append("\n.subTabbed .subTabsList a#TABANCHOR:hover, ");
        cssDoc.append("\n.subTabbed .subTabsList span#TABANCHOR:hover {\n\tfilter:none;");
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabLeftActive",headerBgActive);
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabLeftActive",headerBgActive);
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderActiveProp,"pzGetCSSBorder","Left",headerBorderActive);
        if ("image".equals(pyBgActiveOption))
          cssDoc.append("\n\tpadding: 0px 0px 0px " + pyImageTabLeftWidth + "px;");
        else
          cssDoc.append("\n\tpadding: 0px 0px 0px 14px;");
        cssDoc.append("\n}");
        // Hovered and selected Sub spans share the right-active background and the active right
        // line. The rule after it only adds vertical alignment for the hovered case.
        cssDoc.append("\n.subTabbed .subTabsList span#TABANCHOR:hover span#TABSPAN, .subTabbed .subTabsList .selected span#TABANCHOR span#TABSPAN, .subTabbed span#DVSELECTED span#TABSPAN {");
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabRightActive",headerBgActive);
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabRightActive",headerBgActive);
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderActiveProp,"pzGetCSSBorder","RightLine",headerBorderActive);
        cssDoc.append("\n}");
        cssDoc.append("\n.subTabbed .subTabsList span#TABANCHOR:hover span#TABSPAN {");
        cssDoc.append("\n\tvertical-align: middle;");
        cssDoc.append("\n}");
        // Text inside a hovered Sub span switches to the active color, size, family and
        // attributes.
        cssDoc.append("\n.subTabbed .subTabsList span#TABANCHOR:hover span#TABSPAN SPAN {");
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontColor","",headerTextActive);
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontSize","",headerTextActive);
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontFamily","",headerTextActive);
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSCustomAttributes","",headerTextActive);
        cssDoc.append("\n}");
        // The selected Sub anchor takes the left-active background, three active lines and the
        // active font color. Its 14px left padding is a literal, so unlike the hover rule it does
        // not follow the background option.
        cssDoc.append("\n.subTabbed .subTabsList .selected span#TABANCHOR, .subTabbed span#DVSELECTED {\n\tfilter: none;");
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabLeftActive",headerBgActive);
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabLeftActive",headerBgActive);
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderActiveProp,"pzGetCSSBorder","TopLine",headerBorderActive);
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderActiveProp,"pzGetCSSBorder","LeftLine",headerBorderActive);
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderActiveProp,"pzGetCSSBorder","BottomLine",headerBorderActive);
        cssDoc.append("\n\tborder-right:none;");
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontColor","",headerTextActive);
        cssDoc.append("\n\tpadding: 0px 0px 0px 14px;\n\tvertical-align: middle;\n\theight: 100%;\n}");
        cssDoc.append("\n.subTabbed .subTabsList .selected span#TABANCHOR span#TABSPAN .groupTitleBarLabelStyle,  .subTabbed span#DVSELECTED span#TABSPAN .groupTitleBarLabelStyle, .subTabbed .subTabsList .selected span#TABANCHOR span#TABSPAN .groupTitleBarDataStyle,  .subTabbed span#DVSELECTED span#TABSPAN .groupTitleBarDataStyle {");
        cssDoc.append("\n\tfont-weight: normal;\n\ttext-align: right;\n\tvertical-align: middle;\n\tdisplay: block;\n}");
        // The selected span text starts with a zero vertical alignment and ends with middle.
        // Within one block the later declaration of a property wins, so middle is the value that
        // applies.
        cssDoc.append("\n.subTabbed .subTabsList .selected span#TABANCHOR span#TABSPAN SPAN, .subTabbed span#DVSELECTED span#TABSPAN SPAN {\n\tvertical-align: 0px;");
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontWeight","",headerTextActive);
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSTextDecoration","",headerTextActive);
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSTextTransform","",headerTextActive);
        cssDoc.append("\n\tvertical-align: middle;\n}");
        // Sub side items take the raw pyHeight as their height, as the Standard side items do.
        cssDoc.append("\n.subTabbed-l .tab-li-l-ns-v, .subTabbed-l .tab-li-l-s-v, .subTabbed-r .tab-li-r-ns-v, .subTabbed-r .tab-li-r-s-v {");
        cssDoc.append("\n\theight: " + pyHeight + "px;");
        cssDoc.append("\n}");
        // The -s span text rules mirror the Standard ones with the Sub class names: inactive
        // values first, then active values for selected or hovered spans.
        cssDoc.append("\n.subTabbed .subTabsList span#TABANCHOR span#TABSPAN.tab-span-t-s, .subTabbed-b span#TABANCHOR span#TABSPAN.tab-span-b-s{");
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSFontColor","",headerTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSFontFamily","",headerTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSFontSize","",headerTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSFontWeight","",headerTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSTextDecoration","",headerTextInactive);
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSTextTransform","",headerTextInactive);
        cssDoc.append("\n}");
        cssDoc.append("\n.subTabbed .subTabsList .selected span#TABANCHOR span#TABSPAN.tab-span-t-s, .subTabbed .subTabsList span#TABANCHOR:hover span#TABSPAN.tab-span-t-s, .subTabbed-b .selected span#TABANCHOR span#TABSPAN.tab-span-b-s, .subTabbed-b span#TABANCHOR:hover span#TABSPAN.tab-span-b-s{");
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontColor","",headerTextActive);
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontFamily","",headerTextActive);
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontSize","",headerTextActive);
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontWeight","",headerTextActive);
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSTextDecoration","",headerTextActive);
        CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSTextTransform","",headerTextActive);
        cssDoc.append("\n}");
    }
    else if("Repeating".equals(pyName))
    {
        // addTabHeight has no initial value. The try block and its catch both assign it, which the
        // compiler requires before the appends below can read it.
        String addTabHeight;
        try
          {
          // Integer.parseInt throws NumberFormatException for empty, decimal or non-numeric text,
          // and for null. Any such throw here jumps straight to the fallback.
          int contentHeight = Integer.parseInt(pyHeight);
          int topBorderWidth = 0;
          int bottomBorderWidth = 0;
          // When the inactive border uses one width for all sides (.pySame is "true"), that single
          // width serves as both top and bottom. Otherwise the top and bottom widths are read
          // separately.
          if ("true".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, headerBorderInactive,".pySame")))
            {
              // The shared line height calculations later check the border style; this one does
              // not. A width set on a border whose style is none still counts here.
              topBorderWidth = Integer.parseInt(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, headerBorderInactive,".pyWidth"));
              bottomBorderWidth = topBorderWidth;
            }
          else
            {
            topBorderWidth = Integer.parseInt(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, headerBorderInactive,".pyTop.pyWidth"));
            bottomBorderWidth = Integer.parseInt(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, headerBorderInactive,".pyBottom.pyWidth"));
            }
          // The add-tab height is the content height plus both inactive header border widths plus
          // 2. For example, a height of 24 with 1px top and bottom borders gives 24 + 1 + 1 + 2 =
          // 28.
          int _computedaddTabHeight = contentHeight + topBorderWidth + bottomBorderWidth + 2;
          addTabHeight = Integer.toString(_computedaddTabHeight);
          }
          catch(Exception e)
          {
            // Any failure in the block above falls back to the raw pyHeight text with no border
            // allowance. This includes a non-numeric height or a non-numeric border width.
            addTabHeight = pyHeight;
          }
      // The add-tab cell reuses the shared rewritten body border. It gets the computed add-tab
      // height, full width and no top margin.
      cssDoc.append("\n.repeatTabbed .addTab {");
      cssDoc.append(bodyBorderTopcss);
      cssDoc.append("\n\theight: " + addTabHeight + "px;\n\twidth:100%;\n\tmargin-top: 0px;\n}");
      // The Repeating body container takes the same four body calls as the other types, with the
      // Bottom variant of the body border.
      cssDoc.append("\n.repeatTabbed .sectionBodyContainerSubHead {");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, bodyBgProp,"pzGetCSSBackground","",bodyBg);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, bodyBgProp,"pzGetCSSCustomAttributes","",bodyBg);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, bodyPaddingProp,"pzGetCSSPadding","",bodyPadding);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, bodyBorderProp,"pzGetCSSBorder","Bottom",bodyBorder);
      cssDoc.append("\n}");
      // Unselected repeating anchors use the computed height, which includes the border allowance,
      // while the span inside uses the raw pyHeight. With the example above, that is 28px on the
      // anchor and 24px on the span. The 14px left padding here is a literal and does not depend
      // on the background option.
      cssDoc.append("\n.repeatTabbed span#TABANCHOR {");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabLeftInactive",headerBgActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabLeftInactive",headerBgActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderInactiveProp,"pzGetCSSBorder","Left",headerBorderInactive);
      cssDoc.append("\n\tpadding: 0px 0px 0px 14px;\n\theight: " + addTabHeight + "px;\n}");
      cssDoc.append("\n.repeatTabbed span#TABANCHOR span#TABSPAN {");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabRightInactive",headerBgActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabRightInactive",headerBgActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderInactiveProp,"pzGetCSSBorder","RightLine",headerBorderInactive);
      cssDoc.append("\n\theight: " + pyHeight + "px;\n\tpadding: 0px 10px 0px 3px;\n}");
      cssDoc.append("\n.repeatTabbed span#TABANCHOR span#TABSPAN TABLE#TABHEADER{\n\theight: 100%;\n}");
      // List items also take the computed add-tab height, the same value used on the anchors.
      cssDoc.append("\n.repeatTabbed UL LI {\n\theight: " + addTabHeight + "px;\n}");
      // Selected repeating labels and DVrepeatTabLabel take the active text page, and unselected
      // labels take the inactive page in the next rule. The third rule then applies active weight,
      // decoration and transform to selected and unselected labels alike, so those three
      // properties do not change with selection.
      cssDoc.append("\n.repeatTabbed .selected span#TABANCHOR span#TABSPAN .tabHeaderLabel, .repeatTabbed .DVrepeatTabLabel {");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontColor","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontSize","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontFamily","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSCustomAttributes","",headerTextActive);
      cssDoc.append("\n}");
      cssDoc.append("\n.repeatTabbed span#TABANCHOR span#TABSPAN .tabHeaderLabel {");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSFontColor","",headerTextInactive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSFontSize","",headerTextInactive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSFontFamily","",headerTextInactive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSCustomAttributes","",headerTextInactive);
      cssDoc.append("\n}");
      cssDoc.append("\n.repeatTabbed span#TABANCHOR span#TABSPAN .tabHeaderLabel, .repeatTabbed .selected span#TABANCHOR span#TABSPAN .tabHeaderLabel, .repeatTabbed .DVrepeatTabLabel { ");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontWeight","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSTextDecoration","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSTextTransform","",headerTextActive);
      cssDoc.append("\n\tvertical-align:middle;\n}");
      // Hovered labels receive the full active text set, including weight and custom attributes.
      cssDoc.append("\n.repeatTabbed span#TABANCHOR:hover span#TABSPAN .tabHeaderLabel {");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontColor","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontSize","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontFamily","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontWeight","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSTextDecoration","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSTextTransform","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSCustomAttributes","",headerTextActive);
      cssDoc.append("\n}");
      // Hovering an anchor applies the left-active background and the active Left border. The span
      // rule after it gives the right-active background to hovered spans, selected spans and
      // DVrepeatTabLabel, with a fixed 3px and 10px padding.
      cssDoc.append("\n.repeatTabbed span#TABANCHOR:hover {");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabLeftActive",headerBgActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabLeftActive",headerBgActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderActiveProp,"pzGetCSSBorder","Left",headerBorderActive);
      cssDoc.append("\n}");
      cssDoc.append("\n.repeatTabbed span#TABANCHOR:hover span#TABSPAN, .repeatTabbed .selected span#TABANCHOR span#TABSPAN, .repeatTabbed .DVrepeatTabLabel{");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabRightActive",headerBgActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabRightActive",headerBgActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderActiveProp,"pzGetCSSBorder","RightLine",headerBorderActive);
      cssDoc.append("\n\tpadding: 0px 10px 0px 3px;\n}");
      // The selected repeating anchor takes the same left-active background and Left border as
      // hover and removes its right border. Like the unselected anchor, it keeps the computed
      // height and the literal 14px padding.
      cssDoc.append("\n.repeatTabbed .selected span#TABANCHOR {");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabLeftActive",headerBgActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabLeftActive",headerBgActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderActiveProp,"pzGetCSSBorder","Left",headerBorderActive);
      cssDoc.append("\n\tborder-right:none;");
      // A bottom border color matching the background is written only for gradient (its end color)
      // and solid (its color). Any other option writes no border-bottom-color.
      if ("gradient".equals(pyBgActiveOption))
        cssDoc.append("\n\tborder-bottom-color: " + CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, headerBgActive,".pyGradient.pyEndColor") + ";");
      else if ("solid".equals(pyBgActiveOption))
        cssDoc.append("\n\tborder-bottom-color: " +  CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, headerBgActive,".pyColor") + ";");
      cssDoc.append("\n\tpadding: 0px 0px 0px 14px;\n\theight: " + addTabHeight + "px;\n}");
      // Header tables inside a selected span fill the span height.
      cssDoc.append("\n.repeatTabbed .selected span#TABANCHOR span#TABSPAN TABLE#TABHEADER {\n\theight: 100%;\n}");
    }
    else
    {
      // For a custom name, "Blue" gives the prefix .Blue and the list selector ".Blue .BlueList".
      // Every rule in this branch is scoped by these two strings.
      String prefix = "." + pyName;
      String prefixWithList = prefix + " " + prefix + "List";
    
      // The custom branch opens with literal resets scoped by the prefix: no float, a 12px font
      // and a normal line height on the container, and no list bullets on lists and items. None of
      // these rules reads the skin pages.
      cssDoc.append ("\n" + prefix + " { \n\tfloat:none;\n\tfont-size: 12px;\n\tline-height: normal;\n}");
      cssDoc.append ("\n" + prefix + " .tab-ul,\n" + prefix + " .tab-li {");
      cssDoc.append ("\n\tlist-style-type: none;\n}");
      cssDoc.append ("\n" + prefix + " .tab-li-t-ns {");
      cssDoc.append ("\n\tdisplay: inline;\n}");
      // The next run of rules uses fixed colors and backgrounds for anchors, spans and selected
      // tabs, independent of the skin. The skin-driven rules later in the branch come after them
      // in the text.
      cssDoc.append ("\n" + prefixWithList + " span#TABANCHOR,\n" + prefixWithList + " .selected span#TABANCHOR {");
      cssDoc.append ("\n\ttext-decoration: none;\n\ttext-transform: none;\n}");
      cssDoc.append ("\n" + prefixWithList + " span#TABANCHOR {");
      cssDoc.append ("\n\tbackground: #f2efea;");
      cssDoc.append ("\n\tbox-sizing: border-box;\n}");
      cssDoc.append ("\n" + prefixWithList + " .selected span#TABANCHOR {");
      cssDoc.append ("\n\tbackground: #e2e6f0;\n}");
      // Suffixed selectors are built by appending to the prefix. The name "Blue" gives ".Blue-t",
      // and the same pattern yields the -l, -r and -b forms used further down.
      cssDoc.append ("\n" + prefix + "-t .tab-ul-t-ns,");
      cssDoc.append ("\n" + prefix + "-t .tStrCntr {");
      cssDoc.append ("\n\tposition: relative;\n}");
      cssDoc.append ("\n" + prefixWithList + " span#TABANCHOR span#TABSPAN,");
      cssDoc.append ("\n" + prefixWithList + " .selected span#TABANCHOR span#TABSPAN {");
      cssDoc.append ("\n\tcolor: #666666;\n}");
      cssDoc.append ("\n" + prefixWithList + " span#TABANCHOR:hover span#TABSPAN SPAN,");
      cssDoc.append ("\n" + prefixWithList + " .selected span#TABANCHOR span#TABSPAN SPAN,");
      cssDoc.append ("\n" + prefixWithList + " .selected span#TABANCHOR {");
      cssDoc.append ("\n\tcolor: #000000;\n}");
      cssDoc.append ("\n" + prefix + "-t .tStrCntr,");
      cssDoc.append ("\n" + prefix + " .sectionBodyContainerCustomHead {");
      cssDoc.append ("\n\toverflow: hidden;\n}");
      cssDoc.append ("\n" + prefix + " ul,");
      cssDoc.append ("\n" + prefixWithList + " .tab-li,");
      cssDoc.append ("\n" + prefixWithList + " span#TABANCHOR,");
      cssDoc.append ("\n" + prefixWithList + " .selected span#TABANCHOR {");
      cssDoc.append ("\n\tmargin: 0;\n}");
      // Spans and textOut pieces become block elements here. The two rules that follow float
      // anchors and their spans to the left, whether they are a or span elements.
      cssDoc.append ("\n" + prefixWithList + " span#TABANCHOR span#TABSPAN,");
      cssDoc.append ("\n" + prefixWithList + " .selected span#TABANCHOR span#TABSPAN,");
      cssDoc.append ("\n" + prefixWithList + " span.textOut {");
      cssDoc.append ("\n\tdisplay: block;\n}");
      cssDoc.append ("\n" + prefixWithList + " a#TABANCHOR,");
      cssDoc.append ("\n" + prefixWithList + " a#TABANCHOR span#TABSPAN,");
      cssDoc.append ("\n" + prefixWithList + " .selected a#TABANCHOR,");
      cssDoc.append ("\n" + prefixWithList + " .selected a#TABANCHOR span#TABSPAN {");
      cssDoc.append ("\n\tfloat: left;\n}");
      cssDoc.append ("\n" + prefixWithList + " span#TABANCHOR,");
      cssDoc.append ("\n" + prefixWithList + " span#TABANCHOR span#TABSPAN,");
      cssDoc.append ("\n" + prefixWithList + " .selected span#TABANCHOR,");
      cssDoc.append ("\n" + prefixWithList + " .selected span#TABANCHOR span#TABSPAN {");
      cssDoc.append ("\n\tfloat: left;\n}");
      cssDoc.append ("\n" + prefix + ",");
      cssDoc.append ("\n" + prefixWithList + " span#TABANCHOR,");
      cssDoc.append ("\n" + prefixWithList + " .selected span#TABANCHOR,");
      cssDoc.append ("\n" + prefixWithList + " .selected span#TABANCHOR span#TABSPAN,");
      cssDoc.append ("\n" + prefixWithList + " span#TABANCHOR:hover {");
      cssDoc.append ("\n\tborder: none;\n}");
      cssDoc.append ("\n" + prefixWithList + " span#TABANCHOR,");
      cssDoc.append ("\n" + prefixWithList + " span#TABANCHOR span#TABSPAN,");
      cssDoc.append ("\n" + prefixWithList + " span#TABANCHOR span#TABSPAN SPAN,");
      cssDoc.append ("\n" + prefixWithList + " .selected span#TABANCHOR,");
      cssDoc.append ("\n" + prefixWithList + " .selected span#TABANCHOR span#TABSPAN,");
      cssDoc.append ("\n" + prefixWithList + " .selected span#TABANCHOR span#TABSPAN SPAN,");
      cssDoc.append ("\n" + prefixWithList + " span#TABANCHOR:hover span#TABSPAN {");
      cssDoc.append ("\n\tvertical-align: middle;\n}");
      cssDoc.append ("\n" + prefixWithList + " span#TABANCHOR span#TABSPAN,");
      // This height rule mixes prefixed selectors with the unprefixed tabbed_expandInnerDivStyle
      // and tabbed_sectionBodyContainerCustomHead classes. It therefore reaches those elements in
      // any tab style on the page, not only this one. The width, padding and border rules after it
      // repeat the same unprefixed list.
      cssDoc.append ("\n" + prefixWithList + " span#TABANCHOR span#TABSPAN TABLE#RULE_KEY,");
      cssDoc.append ("\n" + prefixWithList + " .selected span#TABANCHOR span#TABSPAN,");
      cssDoc.append ("\n.tabbed_expandInnerDivStyle-b, .tabbed_expandInnerDivStyle-r, .tabbed_expandInnerDivStyle-l,");
      cssDoc.append ("\n.tabbed_sectionBodyContainerCustomHead,");
      cssDoc.append ("\n" + prefix + "-l .sectionBodyContainerCustomHead,");
      cssDoc.append ("\n" + prefix + "-r .sectionBodyContainerCustomHead,");
      cssDoc.append ("\n" + prefix + "-b .sectionBodyContainerCustomHead {");
      cssDoc.append ("\n\theight: 100%;\n}");
      cssDoc.append ("\n" + prefix + ",");
      cssDoc.append ("\n" + prefix + " .sectionBodyContainerCustomHead,");
      cssDoc.append ("\n.tabbed_expandInnerDivStyle-b, .tabbed_expandInnerDivStyle-r, .tabbed_expandInnerDivStyle-l,");
      cssDoc.append ("\n.tabbed_sectionBodyContainerCustomHead,");
      cssDoc.append ("\n" + prefix + "-l .sectionBodyContainerCustomHead,");
      cssDoc.append ("\n" + prefix + "-r .sectionBodyContainerCustomHead,");
      cssDoc.append ("\n" + prefix + "-b .sectionBodyContainerCustomHead {");
      cssDoc.append ("\n\twidth: 100%;\n}");
      cssDoc.append ("\n" + prefix + ",");
      cssDoc.append ("\n" + prefix + " ul,");
      cssDoc.append ("\n" + prefixWithList + " li,");
      cssDoc.append ("\n" + prefix + " .sectionBodyContainerCustomHead,");
      cssDoc.append ("\n.tabbed_expandInnerDivStyle-b, .tabbed_expandInnerDivStyle-r, .tabbed_expandInnerDivStyle-l,");
      cssDoc.append ("\n.tabbed_sectionBodyContainerCustomHead,");
      cssDoc.append ("\n" + prefix + "-l .sectionBodyContainerCustomHead,");
      cssDoc.append ("\n" + prefix + "-r .sectionBodyContainerCustomHead,");
      cssDoc.append ("\n" + prefix + "-b .sectionBodyContainerCustomHead {");
      cssDoc.append ("\n\tpadding:0;\n}");
      // Spans get 14px right padding and anchors get 14px left padding. This is the same fixed
      // inset the other branches use when the background is not an image.
      cssDoc.append ("\n" + prefixWithList + " .selected span#TABANCHOR,");
      cssDoc.append ("\n" + prefixWithList + " .selected span#TABANCHOR span#TABSPAN,");
      cssDoc.append ("\n" + prefixWithList + " span#TABANCHOR span#TABSPAN,");
      cssDoc.append ("\n" + prefixWithList + " span#TABANCHOR:hover span#TABSPAN {");
      cssDoc.append ("\n\tpadding: 0 14px 0 0;\n}");
      cssDoc.append ("\n" + prefixWithList + " span#TABANCHOR {");
      cssDoc.append ("\n\tborder-bottom: 1px solid #cccccc;");
      cssDoc.append ("\n\tpadding: 0 0 0 14px;\n}");
      cssDoc.append ("\n" + prefixWithList + " span#TABANCHOR span#TABSPAN {");
      cssDoc.append ("\n\tborder-right: none;\n}");
      // Span text in unselected custom tabs is set to white here. The skin-driven inactive text
      // rule later in the branch lists the same selector and comes after it, so a color written by
      // that call replaces this one.
      cssDoc.append ("\n" + prefixWithList + " span#TABANCHOR span#TABSPAN SPAN {");
      cssDoc.append ("\n\tcolor: #ffffff;\n}");
      cssDoc.append ("\n" + prefixWithList + " .selected span#TABANCHOR span#TABSPAN SPAN,");
      cssDoc.append ("\n" + prefixWithList + " span#TABANCHOR span#TABSPAN SPAN,");
      cssDoc.append ("\n" + prefixWithList + " .selected span#TABANCHOR span#TABSPAN,");
      cssDoc.append ("\n" + prefixWithList + " .selected span#TABANCHOR {");
      cssDoc.append ("\n\tfont-weight:bold;\n}");
      // Hovered anchors get a fixed image background and 14px left padding. The skin-driven hover
      // rule later in the branch lists the same selector, so any background it writes replaces
      // this one.
      cssDoc.append ("\n" + prefixWithList + " span#TABANCHOR:hover {");
      cssDoc.append ("\n\tbackground: url('../images/pyCaseMgrPortalDualTabLeft_11421272605.png!!.png') left -400px transparent no-repeat;");
      cssDoc.append ("\n\tpadding: 0 0 0 14px;\n}");
      cssDoc.append ("\n" + prefixWithList + " span#TABANCHOR:hover span#TABSPAN {");
      cssDoc.append ("\n\tborder-right:none;\n}");
      // The custom body containers first get a literal 1px silver border. The body rule right
      // after gives the plain prefixed container the Bottom body border, which comes after the
      // literal border in the text.
      cssDoc.append ("\n" + prefix + " .sectionBodyContainerCustomHead,");
      cssDoc.append ("\n.tabbed_expandInnerDivStyle-b, .tabbed_expandInnerDivStyle-r, .tabbed_expandInnerDivStyle-l,");
      cssDoc.append ("\n.tabbed_sectionBodyContainerCustomHead,");
      cssDoc.append ("\n" + prefix + "-l .sectionBodyContainerCustomHead,");
      cssDoc.append ("\n" + prefix + "-r .sectionBodyContainerCustomHead,");
      cssDoc.append ("\n" + prefix + "-b .sectionBodyContainerCustomHead {");
      cssDoc.append ("\n\tborder:1px solid silver;\n}");
      cssDoc.append ("\n" + prefix + " .sectionBodyContainerCustomHead {");
      
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, bodyBorderProp,"pzGetCSSBorder","Bottom",bodyBorder);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, bodyBgProp,"pzGetCSSBackground","",bodyBg);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, bodyBgProp,"pzGetCSSCustomAttributes","",bodyBg);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, bodyPaddingProp,"pzGetCSSPadding","",bodyPadding);
      cssDoc.append("\n}");
      // Labels in any custom tab, and bare spans in selected or hovered ones, take the active
      // color, family, size and attributes. The DV and DVSELECTED selectors use the plain prefix
      // instead of the list prefix.
      cssDoc.append("\n" + prefixWithList + " span#TABANCHOR span#TABSPAN .titleBarDataLabelStyle, " + prefix + " span#DV span#TABSPAN .titleBarDataLabelStyle, " + prefixWithList + " .selected span#TABANCHOR span#TABSPAN .titleBarDataLabelStyle, " + prefix + " span#DVSELECTED span#TABSPAN .titleBarDataLabelStyle, \n" + prefixWithList + " .selected span#TABANCHOR span#TABSPAN SPAN, \n" + prefixWithList + " .selected span#TABANCHOR:hover span#TABSPAN SPAN, \n" + prefixWithList + " span#TABANCHOR:hover span#TABSPAN SPAN, \n" + prefix + " span#DVSELECTED span#TABSPAN SPAN{");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontColor","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontFamily","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontSize","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSCustomAttributes","",headerTextActive);
      cssDoc.append("\n}");
          // Data labels and values in custom tabs get the same literal normal weight, right
          // alignment and middle alignment as in Standard.
          cssDoc.append ("\n" + prefixWithList + " span#TABANCHOR span#TABSPAN .titleBarDataLabelStyle, " + prefix + " span#DV span#TABSPAN .titleBarDataLabelStyle {");
      cssDoc.append ("\n\tfont-weight: normal;\n\ttext-align: right;\n\tvertical-align:middle;\n}");
      // Data values and bare spans in unselected tabs take the inactive text set. Selected data
      // values are listed here too, so they look the same as unselected ones.
      cssDoc.append ("\n" + prefixWithList + " span#TABANCHOR span#TABSPAN .titleBarDataValueStyle, " + prefix + " span#DV span#TABSPAN .titleBarDataValueStyle, ");
      cssDoc.append ("\n" + prefixWithList + " span#TABANCHOR span#TABSPAN SPAN, " + prefix + " span#DV span#TABSPAN SPAN, " + prefixWithList + " .selected span#TABANCHOR span#TABSPAN .titleBarDataValueStyle, " + prefix + " span#DVSELECTED span#TABSPAN .titleBarDataValueStyle {");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSFontColor","",headerTextInactive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSFontFamily","",headerTextInactive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSFontSize","",headerTextInactive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSCustomAttributes","",headerTextInactive);
      cssDoc.append("\n}");
      cssDoc.append ("\n" + prefixWithList + " span#TABANCHOR span#TABSPAN .titleBarDataValueStyle, " + prefix + " span#DV span#TABSPAN .titleBarDataValueStyle {");
      cssDoc.append ("\n\tfont-weight: normal;\n\ttext-align: right;\n\tvertical-align:middle;\n}");
      // Weight, decoration and transform for bare spans come from the active page in both
      // unselected and selected custom tabs, so these properties do not change with selection.
      cssDoc.append ("\n" + prefixWithList + " span#TABANCHOR span#TABSPAN SPAN, " + prefix + " span#DV span#TABSPAN SPAN,");
      cssDoc.append ("\n" + prefixWithList + " .selected span#TABANCHOR span#TABSPAN SPAN, " + prefix + " span#DVSELECTED span#TABSPAN SPAN {");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontWeight","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSTextDecoration","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSTextTransform","",headerTextActive);
      cssDoc.append("\n\tvertical-align: middle;\n}");
      // The hover rule uses the left-active background piece and the active Left border, as in
      // Standard. Wherever it writes a background, it replaces the fixed hover image set earlier
      // in the branch.
      cssDoc.append ("\n" + prefixWithList + " a#TABANCHOR:hover, ");
      cssDoc.append ("\n" + prefixWithList + " span#TABANCHOR:hover {\n\tfilter:none;");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabLeftActive",headerBgActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabLeftActive",headerBgActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderActiveProp,"pzGetCSSBorder","Left",headerBorderActive);
      cssDoc.append("\n}");
      // Hovered spans take the right-active piece and the active right line, with the
      // image-or-fixed right padding, matching the Standard header hover rule.
      cssDoc.append ("\n" + prefixWithList + " span#TABANCHOR:hover span#TABSPAN {\n\tbackground-position: 0% 0px;");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabRightActive",headerBgActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabRightActive",headerBgActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderActiveProp,"pzGetCSSBorder","RightLine",headerBorderActive);
      cssDoc.append("\n\tvertical-align: middle;");
      if ("image".equals(pyBgActiveOption))
        cssDoc.append("\n\tpadding: 0px " + pyImageTabLeftWidth + "px 0px 0px;");
      else
        cssDoc.append("\n\tpadding: 0px 14px 0px 0px;");
      cssDoc.append("\n}");
      // Selected custom anchors mirror the Standard selected anchor: left-active background,
      // active top, left and bottom lines, no right border, and the image-or-fixed left padding.
      cssDoc.append ("\n" + prefixWithList + " .selected a#TABANCHOR, ");
      cssDoc.append ("\n" + prefixWithList + " .selected span#TABANCHOR, " + prefix + " span#DVSELECTED {\n\tfilter:none;");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabLeftActive",headerBgActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabLeftActive",headerBgActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderActiveProp,"pzGetCSSBorder","TopLine",headerBorderActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderActiveProp,"pzGetCSSBorder","LeftLine",headerBorderActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderActiveProp,"pzGetCSSBorder","BottomLine",headerBorderActive);
      cssDoc.append("\n\tborder-right: none;");
      if ("image".equals(pyBgActiveOption))
        cssDoc.append("\n\tpadding: 0px 0px 0px " + pyImageTabLeftWidth + "px;");
      else
        cssDoc.append("\n\tpadding: 0px 0px 0px 14px;");
      cssDoc.append("\n\tvertical-align: middle;\n\t height: 100%;\n}");
      // Selected spans also set their line height to the raw pyHeight, which the Standard selected
      // span does not. A height of "24" gives the selected text a 24px line.
      cssDoc.append ("\n" + prefixWithList + " .selected span#TABANCHOR span#TABSPAN, " + prefix + " span#DVSELECTED span#TABSPAN{\n\tfilter: none;");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabRightActive",headerBgActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabRightActive",headerBgActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderActiveProp,"pzGetCSSBorder","RightLine",headerBorderActive);
      if ("image".equals(pyBgActiveOption))
        cssDoc.append("\n\tpadding: 0px " + pyImageTabLeftWidth + "px 0px 0px;");
      else
        cssDoc.append("\n\tpadding: 0px 14px 0px 0px;");
      cssDoc.append("\n\tvertical-align:middle;\n\theight: 100%;\n\tline-height: " + pyHeight + "px;\n}");
      cssDoc.append ("\n" + prefixWithList + " .selected span#TABANCHOR span#TABSPAN .titleBarDataLabelStyle, " + prefix + " span#DVSELECTED span#TABSPAN .titleBarDataLabelStyle, \n" + prefixWithList + " .selected span#TABANCHOR span#TABSPAN .titleBarDataValueStyle, " + prefix + " span#DVSELECTED span#TABSPAN .titleBarDataValueStyle{");
      cssDoc.append("\n\tfont-weight: normal;\n\ttext-align: right;\n\tvertical-align: middle;\n\tdisplay: block;\n}");
      // Side and bottom body containers take the full body border through the empty variant, not
      // only the Bottom variant used for the plain prefixed container above.
      cssDoc.append ("\n" + prefix + "-l .sectionBodyContainerCustomHead,");
      cssDoc.append ("\n" + prefix + "-r .sectionBodyContainerCustomHead,");
      cssDoc.append ("\n" + prefix + "-b .sectionBodyContainerCustomHead {");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, bodyBgProp,"pzGetCSSBackground","",bodyBg);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, bodyBgProp,"pzGetCSSCustomAttributes","",bodyBg);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, bodyPaddingProp,"pzGetCSSPadding","",bodyPadding);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, bodyBorderProp,"pzGetCSSBorder","",bodyBorder);
      cssDoc.append("\n}");
      // Custom side items take the raw pyHeight as their height, like the Standard and Sub ones,
      // with class names built from the prefix.
      cssDoc.append ("\n" + prefix + "-l .tab-li-l-ns-v, " + prefix + "-l .tab-li-l-s-v, " + prefix + "-r .tab-li-r-ns-v, " + prefix + "-r .tab-li-r-s-v {");
      cssDoc.append("\n\theight: " + pyHeight + "px;");
      cssDoc.append("\n}");
      // The -s text rules follow the same inactive-then-active pattern as the fixed-name branches,
      // with the prefix used for the bottom position as well.
      cssDoc.append ("\n" + prefixWithList + " span#TABANCHOR span#TABSPAN.tab-span-t-s, " + prefix + "-b span#TABANCHOR span#TABSPAN.tab-span-b-s{");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSFontColor","",headerTextInactive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSFontFamily","",headerTextInactive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSFontSize","",headerTextInactive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSFontWeight","",headerTextInactive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSTextDecoration","",headerTextInactive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSTextTransform","",headerTextInactive);
      cssDoc.append("\n}");
      cssDoc.append ("\n" + prefixWithList + " .selected span#TABANCHOR span#TABSPAN.tab-span-t-s, " + prefixWithList + " span#TABANCHOR:hover span#TABSPAN.tab-span-t-s, " + prefix + "-b .selected span#TABANCHOR span#TABSPAN.tab-span-b-s, " + prefix + "-b span#TABANCHOR:hover span#TABSPAN.tab-span-b-s{");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontColor","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontFamily","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontSize","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontWeight","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSTextDecoration","",headerTextActive);
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSTextTransform","",headerTextActive);
      cssDoc.append("\n}");
    }
      // This section runs for Standard, Sub and custom names. Repeating tabs get only the rules
      // from their own branch above.
      if ( !"Repeating".equals(pyName) )
    {
          // The marker is a CSS comment appended without a leading newline, so it follows the last
          // closing brace of the branch on the same line.
          cssDoc.append("/** Prefixed Header, Sub and Multi Styles **/");
          
          // prefix and tabsListPrefix start empty, and each arm of the test below assigns both.
          String prefix = "";
          String tabsListPrefix = "";
          // The class prefix and the list class are chosen per tab type. Standard and Sub use
          // fixed class names, while custom names derive both from pyName.
          if ("Sub".equals(pyName))
          {
            prefix = ".subTabbed";
            tabsListPrefix = " .subTabsList";
          }
          else if ("Standard".equals(pyName))
          {
            prefix = ".headerTabbed";
            tabsListPrefix = " .headerTabsList";
          }
          else
          {
            // For a custom name, the prefix matches the one built in the custom branch. The list
            // prefix starts with a space, so joining the two gives a descendant selector; for
            // example, "Tabs" gives ".Tabs .TabsList".
            prefix = "." + pyName;
            tabsListPrefix = " ." + pyName + "List";
          }
          
          // Sub tabs skip these list, rightborder and anchor rules because the Sub branch above
          // emits its own versions.
          if (!"Sub".equals(pyName))
          {
            // The list and the DVTab table take the raw pyHeight. For example, Standard with a
            // height of "30" writes "height:30px" for ".headerTabbed .headerTabsList ul" and the
            // prefixed DVTab table.
            cssDoc.append("\n" + prefix + tabsListPrefix +  " ul, " + prefix + "  TABLE#DVTab {");
        cssDoc.append("\n\theight:" + pyHeight + "px;\n}");
            // The prefixed right border uses the shared rewritten body border and a -3px left
            // margin. The html>body rule further down is more specific and sets the margin to
            // -1px, so that value applies wherever html>body matches.
            cssDoc.append("\n" + prefix + " .rightborder{");
            cssDoc.append(bodyBorderTopcss);
        cssDoc.append("\n\twidth: 100%;\n\theight:100%;\n\tmargin-left:-3px;\n\tmargin-top: 0px;\n}");
        // This line always names .headerTabbed, whatever the prefix. For custom names it therefore
        // also adds a rule for the Standard class.
        cssDoc.append("\nhtml>body .headerTabbed .rightborder {\n\theight: 100%;\n}");
        // Each media block is opened here and closed by the two braces at the end of a later
        // append. The first block holds the html>body rule and the second holds the plain prefixed
        // rule, and both are limited by the webkit pixel-ratio media query.
        cssDoc.append("\n@media screen and (-webkit-min-device-pixel-ratio:0) {");
        cssDoc.append("\nhtml>body " + prefix + " .rightborder {");
            cssDoc.append("\n\theight: 100%;\n}\n}");
            cssDoc.append("\n@media screen and (-webkit-min-device-pixel-ratio:0) {");
            cssDoc.append("\n" + prefix + " .rightborder {");
            cssDoc.append("\n\theight: 100%;padding-top: 0px;\n}\n}");
            cssDoc.append("\nhtml>body " + prefix + " .rightborder {");
            cssDoc.append("\n\twidth: auto;\n\theight: 100%;\n\tmargin-left: -1px;\n\tmargin-top: 0px;\n\tpadding-top: 1px;\n\tdisplay: block;\n}");
            // Unselected anchors in the list and the DV containers fill the item height and clear
            // the filter. They take the left-inactive background piece with the inactive Left
            // border, followed by the image-or-fixed left padding.
            cssDoc.append("\n" + prefix + tabsListPrefix + " span#TABANCHOR, ");
            cssDoc.append("\n" + prefix + tabsListPrefix + " a#TABANCHOR, "+ prefix + " span#DV {\n\theight: 100%;\n\tfilter:none;");
            CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabLeftInactive",headerBgActive);
            CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabLeftInactive",headerBgActive);
            CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderInactiveProp,"pzGetCSSBorder","Left",headerBorderInactive);
            if ("image".equals(pyBgActiveOption))
              cssDoc.append("\n\tpadding: 0px 0px 0px " + pyImageTabLeftWidth + "px;");
            else
              cssDoc.append("\n\tpadding: 0px 0px 0px 14px;");
            cssDoc.append("\n\tvertical-align: middle;");
            cssDoc.append("\n}");
            // Spans take the right-inactive background piece with the inactive right line and the
            // mirrored right padding, and they fill the anchor height.
            cssDoc.append("\n" + prefix + tabsListPrefix + " span#TABANCHOR span#TABSPAN,");
            cssDoc.append("\n" + prefix + tabsListPrefix +  " a#TABANCHOR span#TABSPAN, " + prefix + " span#DV span#TABSPAN {");
            CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabRightInactive",headerBgActive);
            CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabRightActive",headerBgActive);
            CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderInactiveProp,"pzGetCSSBorder","RightLine",headerBorderInactive);
            if ("image".equals(pyBgActiveOption))
              cssDoc.append("\n\tpadding: 0px " + pyImageTabLeftWidth + "px 0px 0px;");
            else
              cssDoc.append("\n\tpadding: 0px 14px 0px 0px;");
            cssDoc.append("\n\tvertical-align:middle;\n\theight: 100%;");
            cssDoc.append("\n}");
          // Rule-key tables inside tab spans fill the span height. This selector uses only the
          // prefix, not the list prefix.
          cssDoc.append("\n" + prefix + " span#TABANCHOR span#TABSPAN table#RULE_KEY {");
          cssDoc.append("\n\theight: 100%;\n}");
          }
          // For every type except Repeating, Sub included, tab spans take the raw pyHeight as
          // their line height.
          cssDoc.append("\n" + prefix + tabsListPrefix + " span#TABANCHOR span#TABSPAN, " + prefix + " span#DV span#TABSPAN {");
          cssDoc.append("\n\tline-height: " + pyHeight + "px;\n}");
      // These right-line rules run for Sub as well. Plain spans get the inactive line, and hovered
      // or selected spans get the active one.
      cssDoc.append("\n" + prefix + tabsListPrefix + " span#TABANCHOR span#TABSPAN{");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderInactiveProp,"pzGetCSSBorder","RightLine",headerBorderInactive);
      cssDoc.append("\n}");
      cssDoc.append("\n" + prefix + tabsListPrefix + " span#TABANCHOR:hover span#TABSPAN,");
      cssDoc.append("\n" + prefix + tabsListPrefix + " .selected span#TABANCHOR span#TABSPAN,");
          cssDoc.append("\n" + prefix + tabsListPrefix + " .selected span#TABANCHOR:hover span#TABSPAN {");
      CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderActiveProp,"pzGetCSSBorder","RightLine",headerBorderActive);
          cssDoc.append("\n}");
          // The left and right layouts set no right border on tab spans in any state, selected or
          // hovered.
          cssDoc.append("\n" + prefix + "-l span#TABANCHOR span#TABSPAN,");
          cssDoc.append("\n" + prefix + "-l .selected span#TABANCHOR span#TABSPAN,");
          cssDoc.append("\n" + prefix + "-l .selected span#TABANCHOR:hover span#TABSPAN,");
          cssDoc.append("\n" + prefix + "-l span#TABANCHOR:hover span#TABSPAN{\n\tborder-right: none;\n}");
          cssDoc.append("\n" + prefix + "-r span#TABANCHOR span#TABSPAN,");
          cssDoc.append("\n" + prefix + "-r .selected span#TABANCHOR span#TABSPAN,");
          cssDoc.append("\n" + prefix + "-r .selected span#TABANCHOR:hover span#TABSPAN,");
      cssDoc.append("\n" + prefix + "-r span#TABANCHOR:hover span#TABSPAN{\n\tborder-right: none;\n}");
          // Hovering an anchor in the prefixed, -l or -r containers applies the left-active
          // background piece and the active Left border.
          cssDoc.append("\n" + prefix + " span#TABANCHOR:hover,");
          cssDoc.append("\n" + prefix + "-l span#TABANCHOR:hover,");
          cssDoc.append("\n" + prefix + "-r span#TABANCHOR:hover {");
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabLeftActive",headerBgActive);
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabLeftActive",headerBgActive);
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderActiveProp,"pzGetCSSBorder","Left",headerBorderActive);
          cssDoc.append("\n}");
          // Left lists get a negative right margin equal to the body border width. For example, a
          // same-width body border of "2" gives "margin-right: -2px;". The width text is inserted
          // unparsed, so an empty value gives "-px".
          cssDoc.append("\n" + prefix + "-l .tab-ul-l-s-v, " + prefix + "-l .tab-ul-l-ns-v  {");
          // The left-side tab list is pulled right by the body border width so the tabs overlap
          // the body's border. The single width is used when pySame is "true", and the left width
          // otherwise.
          if ("true".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, bodyBorder,".pySame")))
          {
            cssDoc.append ("\n\tmargin-right: -" + CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, bodyBorder,".pyWidth") + "px;\n}");
          }
          else
          {
            cssDoc.append ("\n\tmargin-right: -" + CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, bodyBorder,".pyLeft.pyWidth") + "px;\n}");
          }
          // This mirrors the left case: right-side tab lists shift left by the right border width,
          // or by the single width when pySame is "true".
          cssDoc.append("\n" + prefix + "-r .tab-ul-r-s-v, " + prefix + "-r .tab-ul-r-ns-v  {");
          if ("true".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, bodyBorder,".pySame")))
          {
            cssDoc.append ("\n\tmargin-left: -" + CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, bodyBorder,".pyWidth") + "px;\n}");
          }
          else
          {
            cssDoc.append ("\n\tmargin-left: -" + CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, bodyBorder,".pyRight.pyWidth") + "px;\n}");
          }
          // Side and bottom anchors take the full inactive header border through the empty
          // variant. On hover, the next rule switches them to the full active border.
          cssDoc.append("\n" + prefix + "-l .tab-li-l span#TABANCHOR ," + prefix + "-r .tab-li-r span#TABANCHOR," + prefix + "-b .tab-li-b span#TABANCHOR {");
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderInactiveProp,"pzGetCSSBorder","",headerBorderInactive);
          cssDoc.append("\n}");
          cssDoc.append("\n" + prefix + "-l .tab-li-l span#TABANCHOR:hover ," + prefix + "-r .tab-li-r span#TABANCHOR:hover," + prefix + "-b .tab-li-b span#TABANCHOR:hover {");
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderActiveProp,"pzGetCSSBorder","",headerBorderActive);
          cssDoc.append("\n}");
          // The -h-selected items take the active Left border in the left layout and the active
          // Right border in the right layout. The -v-selected items in either side layout then
          // take the active Top border, and selected bottom items take the active Bottom border.
          cssDoc.append("\n" + prefix + "-l .tab-li-l-s-h-selected span#TABANCHOR, " + prefix + "-l .tab-li-l-ns-h-selected span#TABANCHOR,");
          cssDoc.append("\n" + prefix + "-l .tab-li-l-s-h-selected span#TABANCHOR:hover, " + prefix + "-l .tab-li-l-ns-h-selected span#TABANCHOR:hover {");
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderActiveProp,"pzGetCSSBorder","Left",headerBorderActive);
          cssDoc.append("\n}");
          cssDoc.append("\n" + prefix + "-r .tab-li-r-s-h-selected span#TABANCHOR, " + prefix + "-r .tab-li-r-ns-h-selected span#TABANCHOR,");
          cssDoc.append("\n" + prefix + "-r .tab-li-r-s-h-selected span#TABANCHOR:hover, " + prefix + "-r .tab-li-r-ns-h-selected span#TABANCHOR:hover {");
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderActiveProp,"pzGetCSSBorder","Right",headerBorderActive);
          cssDoc.append("\n}");
          cssDoc.append("\n" + prefix + "-l .tab-li-l-s-v-selected span#TABANCHOR, " + prefix + "-l .tab-li-l-ns-v-selected span#TABANCHOR,");
          cssDoc.append("\n" + prefix + "-r .tab-li-r-s-v-selected span#TABANCHOR, " + prefix + "-r .tab-li-r-ns-v-selected span#TABANCHOR,");
          cssDoc.append("\n" + prefix + "-l .tab-li-l-s-v-selected span#TABANCHOR:hover, " + prefix + "-l .tab-li-l-ns-v-selected span#TABANCHOR:hover,");
          cssDoc.append("\n" + prefix + "-r .tab-li-r-s-v-selected span#TABANCHOR:hover, " + prefix + "-r .tab-li-r-ns-v-selected span#TABANCHOR:hover {");
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderActiveProp,"pzGetCSSBorder","Top",headerBorderActive);
          cssDoc.append("\n}");
          cssDoc.append("\n" + prefix + "-b .tab-li-b-s-selected span#TABANCHOR, " + prefix + "-b .tab-li-b-s-selected span#TABANCHOR:hover,");
          cssDoc.append("\n" + prefix + "-b .tab-li-b-ns-selected span#TABANCHOR, " + prefix + "-b .tab-li-b-ns-selected span#TABANCHOR:hover{");
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBorderActiveProp,"pzGetCSSBorder","Bottom",headerBorderActive);
          cssDoc.append("\n}");
          // Bottom tab spans clear their right border in both their plain and hovered states.
          cssDoc.append("\n" + prefix + "-b .tab-li-b-s span#TABANCHOR span#TABSPAN, " + prefix + "-b .tab-li-b-s span#TABANCHOR:hover span#TABSPAN,");
          cssDoc.append("\n" + prefix + "-b .tab-li-b-ns span#TABANCHOR span#TABSPAN, " + prefix + "-b .tab-li-b-ns span#TABANCHOR:hover span#TABSPAN {");
          cssDoc.append("\n\tborder-right:none;\n}");
          // Side anchors and the -h items in every position default to an auto height, and the
          // -ns-h items in the side layouts also get zoom: 1.
          cssDoc.append("\n" + prefix + "-l .tab-li-l span#TABANCHOR, " + prefix + "-r .tab-li-r span#TABANCHOR {");
          cssDoc.append("\n\theight: auto;\n}");
          cssDoc.append("\n" + prefix + "-l .tab-li-l-ns-h span#TABANCHOR, " + prefix + "-r .tab-li-r-ns-h span#TABANCHOR {");
          cssDoc.append("\n\theight: auto;\n\tzoom: 1;\n}");
          cssDoc.append("\n" + prefix + "-l .tab-li-l-s-h span#TABANCHOR, " + prefix + "-r .tab-li-r-s-h span#TABANCHOR,");
          cssDoc.append("\n" + prefix + "-b .tab-li-b-s-h span#TABANCHOR, " + prefix + "-l .tab-li-l-ns-h span#TABANCHOR, " + prefix + "-r .tab-li-r-ns-h span#TABANCHOR,");
          cssDoc.append("\n" + prefix + "-b .tab-li-b-ns-h span#TABANCHOR {");
          cssDoc.append("\n\theight: auto;\n}");
          // The two arms write the same declarations and differ only in the right-side selector.
          // The non-Sub arm matches any span#TABSPAN under the -r item, while the Sub arm requires
          // it to sit inside span#TABANCHOR.
          if (!"Sub".equals(pyName))
          {
            cssDoc.append("\n" + prefix + "-l .tab-li-l-ns-h span#TABANCHOR span#TABSPAN, " + prefix + "-r .tab-li-r-ns-h span#TABSPAN {");
            cssDoc.append("\n\theight: auto;\n\t_height: 100%;\n}");
          }
          else
          {
            cssDoc.append("\n" + prefix + "-l .tab-li-l-ns-h span#TABANCHOR span#TABSPAN, " + prefix + "-r .tab-li-r-ns-h span#TABANCHOR span#TABSPAN {");
            cssDoc.append("\n\theight: auto;\n\t_height: 100%;\n}");
          }
      // computedLineHeight is assigned on both the success path and the failure path, just as the
      // add-tab height is in the Repeating branch.
      String computedLineHeight;
          try
          {
          int contentHeight = Integer.parseInt(pyHeight);
          int topBorderWidth;
          int bottomBorderWidth;
          // This block reads the inactive header border, and the next block repeats the same reads
          // for the active border. Each width is parsed before its style is checked, so an
          // unparsable width takes the fallback even when the style is none.
          if ("true".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, headerBorderInactive,".pySame")))
          {
              topBorderWidth = Integer.parseInt(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, headerBorderInactive,".pyWidth"));
            if ("none".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, headerBorderInactive,".pyStyle")))
            {
              topBorderWidth = 0;
            }
            // The copy happens after the style check, so a same-width border with style none
            // counts 0 for both top and bottom.
            bottomBorderWidth = topBorderWidth;
          }
          else
          {
            topBorderWidth = Integer.parseInt(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, headerBorderInactive,".pyTop.pyWidth"));
            if ("none".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, headerBorderInactive,".pyTop.pyStyle")))
            {
              topBorderWidth = 0;
            }
            // With separate sides, the bottom is parsed and checked on its own. For example, a 2px
            // solid top with a 3px bottom of style none counts 2 and 0.
            bottomBorderWidth = Integer.parseInt(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, headerBorderInactive,".pyBottom.pyWidth"));
            if ("none".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, headerBorderInactive,".pyBottom.pyStyle")))
            {
              bottomBorderWidth = 0;
            }
           }
           // The line height for unselected tabs is the height minus the inactive top and bottom
           // border widths. A side whose style is "none" counts as 0. For example, a height of 30
           // with 2px top and 1px bottom borders gives 27.
           int _computedLineHeight = contentHeight - topBorderWidth - bottomBorderWidth;
           computedLineHeight = Integer.toString(_computedLineHeight);
          }
          catch(Exception e)
          {
          // If the height or any width read above is not an integer, the raw pyHeight is used
          // instead.
          computedLineHeight = pyHeight;
          }
      String computedLineHeightSel;
      String computedLineHeightSelVertical;
          try
          {
          // The selected values come from the active header border, read in the same way as the
          // inactive ones above, including the style checks.
          int contentHeight = Integer.parseInt(pyHeight);
          int topBorderWidth;
          int bottomBorderWidth;
          if ("true".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, headerBorderActive,".pySame")))
          {
              topBorderWidth = Integer.parseInt(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, headerBorderActive,".pyWidth"));
            if ("none".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, headerBorderActive,".pyStyle")))
            {
              topBorderWidth = 0;
            }
            bottomBorderWidth = topBorderWidth;
          }
          else
          {
            topBorderWidth = Integer.parseInt(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, headerBorderActive,".pyTop.pyWidth"));
            if ("none".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, headerBorderActive,".pyTop.pyStyle")))
            {
              topBorderWidth = 0;
            }
            bottomBorderWidth = Integer.parseInt(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, headerBorderActive,".pyBottom.pyWidth"));
            if ("none".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, headerBorderActive,".pyBottom.pyStyle")))
            {
              bottomBorderWidth = 0;
            }
           }
      // For the selected state only the active top border is subtracted. The bottom width is read
      // but not used here. For example, a height of 30 with a 2px top border gives 28. The
      // horizontal and vertical results are always equal.
      int _computedLineHeightSel = contentHeight - topBorderWidth;
      computedLineHeightSel = Integer.toString(_computedLineHeightSel);
      _computedLineHeightSel = contentHeight - topBorderWidth;
      computedLineHeightSelVertical = Integer.toString(_computedLineHeightSel);
          }
          catch(Exception e)
          {
      // Both selected heights fall back together to the raw pyHeight when any parse fails.
      computedLineHeightSel = pyHeight;
      computedLineHeightSelVertical = pyHeight;
          }
      // The textIn line heights for the side -h items use the raw pyHeight for both plain and
      // selected items, not the computed values.
      cssDoc.append("\n" + prefix + "-l .tab-li-l-ns-h span.textIn, " + prefix + "-r .tab-li-r-ns-h span.textIn {");
      cssDoc.append("\n\theight: 100%;\n\tline-height: " + pyHeight + "px;\n}");
      cssDoc.append("\n" + prefix + "-l .tab-li-l-ns-h-selected span.textIn, " + prefix + "-r .tab-li-r-ns-h-selected span.textIn {");
      cssDoc.append("\n\theight: 100%;\n\tline-height: " + pyHeight + "px;\n}");
      // Tables in unselected side -h items take the inactive-border value, and selected ones take
      // the active-border value. For example, a height of 30 with inactive borders of 2 and 1
      // gives 27px, and an active top border of 2 gives 28px for selected items.
      cssDoc.append("\n" + prefix + "-l .tab-li-l-ns-h table, " + prefix + "-r .tab-li-r-ns-h table ,");
      cssDoc.append("\n" + prefix + "-l .tab-li-l-ns-h span#TABANCHOR span#TABSPAN table#RULE_KEY, " + prefix + "-r .tab-li-r-ns-h span#TABANCHOR span#TABSPAN table#RULE_KEY {");
      cssDoc.append("\n\theight: " + computedLineHeight + "px ;\n}");
      cssDoc.append("\n" + prefix + "-l .tab-li-l-ns-h-selected table, " + prefix + "-r .tab-li-r-ns-h-selected table,");
      cssDoc.append("\n" + prefix + "-l .tab-li-l-ns-h-selected span#TABANCHOR span#TABSPAN table#RULE_KEY, " + prefix + "-r .tab-li-r-ns-h-selected span#TABANCHOR span#TABSPAN table#RULE_KEY{");
      cssDoc.append("\n\theight: " + computedLineHeightSel + "px ;\n}");
      // Nested tables are reset to auto. Their selector is more specific, so the fixed height
      // applies only to the outer table.
      cssDoc.append("\n" + prefix + "-l .tab-li-l-ns-h table table, " + prefix + "-r .tab-li-r-ns-h table table {");
      cssDoc.append("\n\theight: auto;\n}");
          // The -v side items use the same two computed values for their text line height, with
          // selected items taking the vertical selected value.
          cssDoc.append ("\n" + prefix + "-l .tab-li-l-s-v span.textIn, " + prefix + "-r .tab-li-r-s-v span.textIn,");
      cssDoc.append("\n" + prefix + "-l .tab-li-l-ns-v span.textIn, " + prefix + "-r .tab-li-r-ns-v span.textIn {");
          cssDoc.append("\n\tline-height: " + computedLineHeight + "px;\n}");
          cssDoc.append("\n" + prefix + "-l .tab-li-l-s-v-selected span.textIn, " + prefix + "-r .tab-li-r-s-v-selected span.textIn,");
          cssDoc.append("\n" + prefix + "-l .tab-li-l-ns-v-selected span.textIn, " + prefix + "-r .tab-li-r-ns-v-selected span.textIn {");
          cssDoc.append("\n\tline-height: " + computedLineHeightSelVertical + "px;\n}");
          // Table heights for the -v side items follow the same split between unselected and
          // selected as the line heights, and nested tables are again reset to auto.
          cssDoc.append("\n" + prefix + "-l .tab-li-l-s-v  span#TABANCHOR SPAN#TABSPAN  table, " + prefix + "-r .tab-li-r-s-v  span#TABANCHOR SPAN#TABSPAN  table,");
          cssDoc.append("\n" + prefix + "-l .tab-li-l-ns-v  span#TABANCHOR SPAN#TABSPAN  table#RULE_KEY, " + prefix + "-r .tab-li-r-ns-v  span#TABANCHOR SPAN#TABSPAN  table#RULE_KEY,");
          cssDoc.append("\n" + prefix + "-l .tab-li-l-ns-v  span#TABANCHOR SPAN#TABSPAN  table, " + prefix + "-r .tab-li-r-ns-v  span#TABANCHOR SPAN#TABSPAN  table {");
          cssDoc.append("\n\theight: " + computedLineHeight + "px; ;\n}");
          cssDoc.append("\n" + prefix + "-l .tab-li-l-s-v-selected  span#TABANCHOR SPAN#TABSPAN  table, " + prefix + "-r .tab-li-r-s-v-selected  span#TABANCHOR SPAN#TABSPAN  table,");
          cssDoc.append("\n" + prefix + "-l .tab-li-l-ns-v-selected  span#TABANCHOR SPAN#TABSPAN  table#RULE_KEY, " + prefix + "-r .tab-li-r-ns-v-selected  span#TABANCHOR SPAN#TABSPAN  table#RULE_KEY,");
          cssDoc.append("\n" + prefix + "-l .tab-li-l-ns-v-selected  span#TABANCHOR SPAN#TABSPAN  table, " + prefix + "-r .tab-li-r-ns-v-selected  span#TABANCHOR SPAN#TABSPAN  table {");
          cssDoc.append("\n\theight: " + computedLineHeightSel + "px; ;\n}");
          cssDoc.append("\n" + prefix + "-l .tab-li-l-s-v  span#TABANCHOR SPAN#TABSPAN  table table, " + prefix + "-r .tab-li-r-s-v  span#TABANCHOR SPAN#TABSPAN  table table,");
          cssDoc.append("\n" + prefix + "-l .tab-li-l-ns-v  span#TABANCHOR SPAN#TABSPAN table table, " + prefix + "-r .tab-li-r-ns-v  span#TABANCHOR SPAN#TABSPAN  table table {");
          cssDoc.append("\n\theight: auto;\n}");
          // Side tab lists take pyHeight as their width, so a height of "30" makes the side lists
          // 30px wide.
          cssDoc.append("\n" + prefix + "-l .tab-ul-l-ns-v," + prefix + "-r .tab-ul-r-ns-v," + prefix + "-l .tab-ul-l-s-v," + prefix + "-r .tab-ul-r-s-v{");
          cssDoc.append("\n\twidth: " + pyHeight + "px;\n}");
          // The -h items in the side layouts stretch their anchors and spans to full height.
          cssDoc.append("\n" + prefix + "-l .tab-li-l-s-h span#TABANCHOR, " + prefix + "-r .tab-li-r-s-h span#TABANCHOR, ");
          cssDoc.append("\n" + prefix + "-l .tab-li-l-s-h span#TABANCHOR span#TABSPAN, " + prefix + "-r .tab-li-r-s-h span#TABANCHOR span#TABSPAN {");
          cssDoc.append("\n\theight:100%;\n}");
          // A fixed tab-span width is emitted only when the right image width option is "custom";
          // otherwise the width is left to layout.
          if ("custom".equals(headerBgActive.getString(".pyImageTabRight.pyWidthOption"))) 
          {
            cssDoc.append("\n" + prefix + "-t .tab-li-t-ns span#TABSPAN {");
            cssDoc.append("\n\twidth: " + headerBgActive.getString(".pyImageTabRight.pyWidth") + "px;\n\toverlow-x: hidden;\n}");
          }
          // With one image for all positions, bottom and side tabs take their width from the right
          // image setting when it is custom. Otherwise they take it from the position-specific
          // setting.
          if (headerBgActive.getBoolean(".pyUseSameImageForAllPostions"))
          {
            // The bottom span rule is always opened and closed here. When neither width option is
            // custom, it is written with an empty body.
            cssDoc.append("\n" + prefix + "-b .tab-li-b-ns span#TABSPAN {");
            if ("custom".equals(headerBgActive.getString(".pyImageTabRight.pyWidthOption"))) 
            {
              cssDoc.append("\n\twidth: " + headerBgActive.getString(".pyImageTabRight.pyWidth") + "px;\n\toverlow-x: hidden");
            }
            else if ("custom".equals(headerBgActive.getString(".pyImageTabBottomRight.pyWidthOption"))) 
            {
              cssDoc.append("\n\twidth: " + headerBgActive.getString(".pyImageTabBottomRight.pyWidth") + "px;\n\toverlow-x: hidden");
            }
            cssDoc.append("\n}");
          }
          if (headerBgActive.getBoolean(".pyUseSameImageForAllPostions"))
          {
            // The side span rules check the right image width first and then a height option. When
            // neither is custom, each rule is written with an empty body.
            cssDoc.append("\n" + prefix + "-l .tab-li-l-ns-v span#TABSPAN, " + prefix + "-l .tab-li-l-ns-h span#TABSPAN, " + prefix + "-l .tab-li-l-s-h span#TABSPAN {");
            if ("custom".equals(headerBgActive.getString(".pyImageTabRight.pyWidthOption"))) 
            {
              cssDoc.append("\n\twidth: " + headerBgActive.getString(".pyImageTabRight.pyWidth") + "px;\n\toverlow-x: hidden");
            }
            else if ("custom".equals(headerBgActive.getString(".pyImageTabLeftTop.pyHeightOption"))) 
            {
              cssDoc.append("\n\twidth: " + headerBgActive.getString(".pyImageTabBottomRight.pyHeight") + "px;\n\toverlow-x: hidden");
            }
            cssDoc.append("\n}");
            cssDoc.append("\n" + prefix + "-r .tab-li-r-ns-v span#TABSPAN, " + prefix + "-r .tab-li-r-ns-h span#TABSPAN, " + prefix + "-r .tab-li-r-s-h span#TABSPAN {");
            if ("custom".equals(headerBgActive.getString(".pyImageTabRight.pyWidthOption"))) 
            {
              cssDoc.append("\n\twidth: " + headerBgActive.getString(".pyImageTabRight.pyWidth") + "px;\n\toverlow-x: hidden;");
            }
            else if ("custom".equals(headerBgActive.getString(".pyImageTabRightBottom.pyHeightOption"))) 
            {
              cssDoc.append("\n\twidth: " + headerBgActive.getString(".pyImageTabRightBottom.pyHeight") + "px;\n\toverlow-x: hidden;");
            }
            cssDoc.append("\n}");
          }
          // Vertical left tabs use the shared left and right tab images when one image serves all
          // positions. Otherwise they use the vertical image names.
          cssDoc.append("\n" + prefix + "-l .tab-li-l-s-v span#TABANCHOR, " + prefix + "-l .tab-li-l-ns-v span#TABANCHOR {");
          // The shared-image flag is read from the active background page each time it is tested,
          // and every test in this section reads the same key.
          if (headerBgActive.getBoolean(".pyUseSameImageForAllPostions"))
          {
            CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabLeftInactive",headerBgActive);
            CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabLeftInactive",headerBgActive);
          }
          else
          {
            CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabLeftTopVerticalInactive",headerBgActive);
            CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabLeftTopVerticalInactive",headerBgActive); 
          }
          cssDoc.append("\n\tbackground-position: top left;\n}");
          // Spans in the -v left items take the right-inactive piece when a shared image is used.
          // Otherwise they take the same left-top vertical inactive piece as their anchor,
          // positioned top right instead of top left.
          cssDoc.append("\n" + prefix + "-l .tab-li-l-s-v span#TABANCHOR span#TABSPAN, " + prefix + "-l .tab-li-l-ns-v span#TABANCHOR span#TABSPAN {");
          if (headerBgActive.getBoolean(".pyUseSameImageForAllPostions"))
          {
            CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabRightInactive",headerBgActive);
            CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabRightInactive",headerBgActive);
          }
          else
          {
            CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabLeftTopVerticalInactive",headerBgActive);
            CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabLeftTopVerticalInactive",headerBgActive); 
          }
          cssDoc.append("\n\tbackground-position: top right;\n}");
          // Hovered and selected -v left anchors take the left-active piece when a shared image is
          // used. Without one they keep the left-top vertical inactive piece, and only the span
          // rule after this one switches to an active vertical variant.
          cssDoc.append("\n" + prefix + "-l .tab-li-l-s-v span#TABANCHOR:hover, " + prefix + "-l .tab-li-l-ns-v span#TABANCHOR:hover,");
          cssDoc.append("\n" + prefix + "-l .tab-li-l-s-v-selected span#TABANCHOR, " + prefix + "-l .tab-li-l-ns-v-selected span#TABANCHOR {");
          if (headerBgActive.getBoolean(".pyUseSameImageForAllPostions"))
          {
            CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabLeftActive",headerBgActive);
            CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabLeftActive",headerBgActive);
          }
          else
          {
            CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabLeftTopVerticalInactive",headerBgActive);
            CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabLeftTopVerticalInactive",headerBgActive);
          }
          cssDoc.append("\n}");
          cssDoc.append("\n" + prefix + "-l .tab-li-l-s-v span#TABANCHOR:hover span#TABSPAN, " + prefix + "-l .tab-li-l-ns-v span#TABANCHOR:hover span#TABSPAN,");
          cssDoc.append("\n" + prefix + "-l .tab-li-l-s-v-selected span#TABANCHOR span#TABSPAN, " + prefix + "-l .tab-li-l-ns-v-selected span#TABANCHOR span#TABSPAN {");
          if (headerBgActive.getBoolean(".pyUseSameImageForAllPostions"))
          {
            CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabRightActive",headerBgActive);
            CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabRightActive",headerBgActive);
          }
          else
          {
            CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabLeftTopVerticalActive",headerBgActive);
            CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabLeftTopVerticalActive",headerBgActive); 
          }
          cssDoc.append("\n}");
          // Anchors of the -h items in the left layout take the left-bottom inactive piece in
          // every state, hover included. The second part of the selector list is appended without
          // a leading newline, so it continues on the same line after the comma.
          cssDoc.append("\n" + prefix + "-l .tab-li-l-s-h span#TABANCHOR, " + prefix + "-l .tab-li-l-s-h span#TABANCHOR:hover,");
          cssDoc.append(prefix + "-l .tab-li-l-ns-h span#TABANCHOR, " + prefix + "-l .tab-li-l-ns-h span#TABANCHOR:hover{");
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabLeftBottomInactive",headerBgActive);
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabLeftBottomInactive",headerBgActive);
          // Only image backgrounds get the bottom-left positioning and padding. Other options
          // close the rule with just the background output above.
          if ("image".equals(pyBgActiveOption))
          {
            // Image backgrounds place the piece at the bottom left and clear the top and left
            // padding before the bottom padding is added. The closing brace is written by
            // whichever inner arm runs.
            cssDoc.append("\n\tbackground-position: bottom left;\n\tpadding-top: 0px;\n\tpadding-left: 0px;");
            if (headerBgActive.getBoolean(".pyUseSameImageForAllPostions"))
            {
              // With a shared image, the bottom padding reuses the left tab image width. Otherwise
              // it uses the height of the left-bottom image.
              cssDoc.append ("\n\tpadding-bottom: " + pyImageTabLeftWidth + "px;\n}");
            }
            else
            {
              cssDoc.append ("\n\tpadding-bottom: " + headerBgActive.getString(".pyImageTabLeftBottom.pyHeight") + "px;\n}");
            }
          }
          else
          {
            cssDoc.append("\n}");
          }
          // Their spans take the left-top inactive piece. For image backgrounds it is positioned
          // top left, with padding on the top and on both sides.
          cssDoc.append("\n" + prefix + "-l .tab-li-l-s-h span#TABANCHOR span#TABSPAN, " + prefix + "-l .tab-li-l-s-h span#TABANCHOR:hover span#TABSPAN,");
          cssDoc.append(prefix + "-l .tab-li-l-ns-h span#TABANCHOR span#TABSPAN, " + prefix + "-l .tab-li-l-ns-h span#TABANCHOR:hover span#TABSPAN {");
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabLeftTopInactive",headerBgActive);
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabLeftTopInactive",headerBgActive);
          if ("image".equals(pyBgActiveOption))
          {
            cssDoc.append("\n\tbackground-position: top left;");
            if (headerBgActive.getBoolean(".pyUseSameImageForAllPostions"))
            {
              // The padding uses the same value on top, right and left, with 0 at the bottom. For
              // example, a width of 8 gives "8px 8px 0px 8px".
              cssDoc.append ("\n\tpadding: " + pyImageTabLeftWidth + "px " + pyImageTabLeftWidth +"px 0px " + pyImageTabLeftWidth +"px;\n}");
            }
            else
            {
              // The left-bottom image height is read once into a local and used for the top, right
              // and left padding. For example, "6" gives "6px 6px 0px 6px".
              String headerBgImageTabLeftBottomHeight = headerBgActive.getString(".pyImageTabLeftBottom.pyHeight");
              cssDoc.append ("\n\tpadding: " + headerBgImageTabLeftBottomHeight + "px " + headerBgImageTabLeftBottomHeight + "px 0px " + headerBgImageTabLeftBottomHeight + "px;\n}");
            }
          }
          else
          {
            cssDoc.append("\n}");
          }
          // This underscore-prefixed rule exists only for image backgrounds and offsets the text
          // upward by the same amount used for the bottom padding.
          if ("image".equals(pyBgActiveOption))
          {
            cssDoc.append("\n" + prefix + "-l .tab-li-l-s-h span.textMiddle {");
            cssDoc.append("\n\t_position: relative;");
            if (headerBgActive.getBoolean(".pyUseSameImageForAllPostions"))
            {
              cssDoc.append ("\n\t_margin-top: -" + pyImageTabLeftWidth + "px;");
            }
            else
            {
              cssDoc.append ("\n\t_margin-top: -" + headerBgActive.getString(".pyImageTabLeftBottom.pyHeight") + "px;");
            }
            cssDoc.append("\n}");
          }
          // Hover and selection switch both the anchor and the span of the left -h items to the
          // active forms of the bottom and top pieces.
          cssDoc.append("\n" + prefix + "-l .tab-li-l-s-h span#TABANCHOR:hover, " + prefix + "-l .tab-li-l-ns-h span#TABANCHOR:hover, ");
          cssDoc.append(prefix + "-l .tab-li-l-s-h-selected span#TABANCHOR, " + prefix + "-l .tab-li-l-ns-h-selected span#TABANCHOR {");
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabLeftBottomActive",headerBgActive);
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabLeftBottomActive",headerBgActive);
          cssDoc.append("\n}");
          cssDoc.append("\n" + prefix + "-l .tab-li-l-s-h span#TABANCHOR:hover span#TABSPAN, " + prefix + "-l .tab-li-l-ns-h span#TABANCHOR:hover span#TABSPAN, ");
          cssDoc.append(prefix + "-l .tab-li-l-s-h-selected span#TABANCHOR span#TABSPAN, " + prefix + "-l .tab-li-l-ns-h-selected span#TABANCHOR span#TABSPAN {");
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabLeftTopActive",headerBgActive);
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabLeftTopActive",headerBgActive);
          cssDoc.append("\n}");
          // The -v right items follow the left pattern. Without a shared image they use different
          // fallback variants: right-bottom vertical pieces for spans and right-top vertical
          // active pieces for hover.
          cssDoc.append("\n" + prefix + "-r .tab-li-r-s-v span#TABANCHOR, " + prefix + "-r .tab-li-r-ns-v span#TABANCHOR {");
          if (headerBgActive.getBoolean(".pyUseSameImageForAllPostions"))
          {
            CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabLeftInactive",headerBgActive);
            CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabLeftInactive",headerBgActive);
          }
          else
          {
            CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabLeftTopVerticalInactive",headerBgActive);
            CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabLeftTopVerticalInactive",headerBgActive); 
          }
          cssDoc.append("\n\tbackground-position: top left;\n}");
          cssDoc.append("\n" + prefix + "-r .tab-li-r-s-v span#TABANCHOR span#TABSPAN, " + prefix + "-r .tab-li-r-ns-v span#TABANCHOR span#TABSPAN {");
          if (headerBgActive.getBoolean(".pyUseSameImageForAllPostions"))
          {
            CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabRightInactive",headerBgActive);
            CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabRightInactive",headerBgActive);
          }
          else
          {
            CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabRightBottomVerticalInactive",headerBgActive);
            CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabRightBottomVerticalInactive",headerBgActive); 
          }
          cssDoc.append("\n\tbackground-position: top right;\n}");
          // Unlike the left side, hover and selection of the -v right anchors are written as two
          // separate rules with the same content.
          cssDoc.append("\n" + prefix + "-r .tab-li-r-s-v span#TABANCHOR:hover, " + prefix + "-r .tab-li-r-ns-v span#TABANCHOR:hover {");
          if (headerBgActive.getBoolean(".pyUseSameImageForAllPostions"))
          {
            CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabLeftActive",headerBgActive);
            CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabLeftActive",headerBgActive);
          }
          else
          {
            CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabRightTopVerticalActive",headerBgActive);
            CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabRightTopVerticalActive",headerBgActive);
          }
          cssDoc.append("\n}");
          cssDoc.append("\n" + prefix + "-r .tab-li-r-s-v span#TABANCHOR:hover span#TABSPAN, " + prefix + "-r .tab-li-r-ns-v span#TABANCHOR:hover span#TABSPAN, ");
          cssDoc.append(prefix + "-r .tab-li-r-s-v-selected span#TABANCHOR span#TABSPAN, " + prefix + "-r .tab-li-r-ns-v-selected span#TABANCHOR span#TABSPAN {");
          if (headerBgActive.getBoolean(".pyUseSameImageForAllPostions"))
          {
            CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabRightActive",headerBgActive);
            CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabRightActive",headerBgActive);
          }
          else
          {
            CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabRightBottomVerticalActive",headerBgActive);
            CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabRightBottomVerticalActive",headerBgActive); 
          }
          cssDoc.append("\n}");
          cssDoc.append("\n" + prefix + "-r .tab-li-r-s-v-selected span#TABANCHOR, " + prefix + "-r .tab-li-r-ns-v-selected span#TABANCHOR {");
          if (headerBgActive.getBoolean(".pyUseSameImageForAllPostions"))
          {
            CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabLeftActive",headerBgActive);
            CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabLeftActive",headerBgActive);
          }
          else
          {
            CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabRightTopVerticalActive",headerBgActive);
            CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabRightTopVerticalActive",headerBgActive);
          }
          cssDoc.append("\n}");
          // Anchors of the right -h items take the right-top inactive piece and their spans take
          // the right-bottom inactive piece, the reverse of the left layout.
          cssDoc.append("\n" + prefix + "-r .tab-li-r-s-h span#TABANCHOR, " + prefix + "-r .tab-li-r-s-h span#TABANCHOR:hover,");
          cssDoc.append(prefix + "-r .tab-li-r-ns-h span#TABANCHOR, " + prefix + "-r .tab-li-r-ns-h span#TABANCHOR:hover {");
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabRightTopInactive",headerBgActive);
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabRightTopInactive",headerBgActive);
          // Right-side horizontal tabs mirror the left case: image backgrounds get top padding
          // from the shared width or from the right-top image height.
          if ("image".equals(pyBgActiveOption))
          {
            // Image backgrounds clear the bottom and left padding first, and the inner arm adds
            // the top padding and closes the rule.
            cssDoc.append("\n\tpadding-bottom: 0px;\n\tpadding-left: 0px;");
            if (headerBgActive.getBoolean(".pyUseSameImageForAllPostions"))
            {
              cssDoc.append("\n\tpadding-top: " + pyImageTabLeftWidth + "px;\n}");
            }
            else
            {
              cssDoc.append("\n\tpadding-top: " + headerBgActive.getString(".pyImageTabRightTop.pyHeight") + "px;\n}");
            }
          }
          else
          {
            cssDoc.append("\n}");
          }
          cssDoc.append("\n" + prefix + "-r .tab-li-r-s-h span#TABANCHOR span#TABSPAN, " + prefix + "-r .tab-li-r-s-h span#TABANCHOR:hover span#TABSPAN,");
          cssDoc.append(prefix + "-r .tab-li-r-ns-h span#TABANCHOR span#TABSPAN, " + prefix + "-r .tab-li-r-ns-h span#TABANCHOR:hover span#TABSPAN{");
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabRightBottomInactive",headerBgActive);
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabRightBottomInactive",headerBgActive);
          if ("image".equals(pyBgActiveOption))
          {  
            if (headerBgActive.getBoolean(".pyUseSameImageForAllPostions"))
            {
              // The padding is 0 on top and the same value on right, bottom and left.
              cssDoc.append ("\n\tpadding: 0px " + pyImageTabLeftWidth + "px " + pyImageTabLeftWidth + "px " + pyImageTabLeftWidth + "px;\n}");
            }
            else
            {
              // The right-top image height is read once and used for the right, bottom and left
              // padding. For example, "5" gives "0px 5px 5px 5px".
              String headerBgImageTabRightTopHeight = headerBgActive.getString(".pyImageTabRightTop.pyHeight");
              cssDoc.append ("\n\tpadding: 0px " + headerBgImageTabRightTopHeight + "px " + headerBgImageTabRightTopHeight + "px " + headerBgImageTabRightTopHeight + "px;\n}");
            }
          }
          else
          {
            cssDoc.append("\n}");
          }
          // Hover and selection move both pieces of the right -h items to their active variants.
          cssDoc.append("\n" + prefix + "-r .tab-li-r-s-h span#TABANCHOR:hover, " + prefix + "-r .tab-li-r-ns-h span#TABANCHOR:hover, ");
          cssDoc.append(prefix + "-r .tab-li-r-s-h-selected span#TABANCHOR, " + prefix + "-r .tab-li-r-ns-h-selected span#TABANCHOR {");
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabRightTopActive",headerBgActive);
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabRightTopActive",headerBgActive);
          cssDoc.append("\n}");
          cssDoc.append("\n" + prefix + "-r .tab-li-r-s-h span#TABANCHOR:hover span#TABSPAN, " + prefix + "-r .tab-li-r-ns-h span#TABANCHOR:hover span#TABSPAN,");
          cssDoc.append(prefix + "-r .tab-li-r-s-h-selected span#TABANCHOR span#TABSPAN, " + prefix + "-r .tab-li-r-ns-h-selected span#TABANCHOR span#TABSPAN {");
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabRightBottomActive",headerBgActive);
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabRightBottomActive",headerBgActive);
          cssDoc.append("\n}");
          // Bottom items use bottom-left pieces on their anchors and bottom-right pieces on their
          // spans, positioned at the matching bottom corners. Hover or selection switches them to
          // the active variants.
          cssDoc.append("\n" + prefix + "-b .tab-li-b-s span#TABANCHOR, " + prefix + "-b .tab-li-b-ns span#TABANCHOR {");
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabBottomLeftInactive",headerBgActive);
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabBottomLeftInactive",headerBgActive);
          cssDoc.append("\n\tbackground-position: bottom left;\n}");
          cssDoc.append("\n" + prefix + "-b .tab-li-b-s span#TABANCHOR span#TABSPAN, " + prefix + "-b .tab-li-b-ns span#TABANCHOR span#TABSPAN {");
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabBottomRightInactive",headerBgActive);
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabBottomRightInactive",headerBgActive);
          cssDoc.append("\n\tbackground-position: bottom right;\n}");
          cssDoc.append("\n" + prefix + "-b .tab-li-b-s span#TABANCHOR:hover, " + prefix + "-b .tab-li-b-ns span#TABANCHOR:hover,");
          cssDoc.append("\n" + prefix + "-b .tab-li-b-s-selected span#TABANCHOR, " + prefix + "-b .tab-li-b-ns-selected span#TABANCHOR{");
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabBottomLeftActive",headerBgActive);
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabBottomLeftActive",headerBgActive);
          cssDoc.append("\n}");
          cssDoc.append("\n" + prefix + "-b .tab-li-b-s span#TABANCHOR:hover span#TABSPAN, " + prefix + "-b .tab-li-b-ns span#TABANCHOR:hover span#TABSPAN,");
          cssDoc.append("\n" + prefix + "-b .tab-li-b-s span#TABANCHOR:hover span#TABSPAN, " + prefix + "-b .tab-li-b-s span#TABANCHOR:hover span#TABSPAN,");
          cssDoc.append("\n" + prefix + "-b .tab-li-b-s-selected span#TABANCHOR span#TABSPAN, " + prefix + "-b .tab-li-b-ns-selected span#TABANCHOR span#TABSPAN {");
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSBackgroundTab","TabBottomRightActive",headerBgActive);
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerBgActiveProp,"pzGetCSSCustomAttributes","TabBottomRightActive",headerBgActive);
          cssDoc.append("\n}");
          // The selector for line height on bottom tabs is fixed for Standard and Sub, and built
          // from the prefix for custom names.
          if ("Standard".equals(pyName))
          { 
            cssDoc.append("\n.headerTabbed-b .tab-li-b span.textIn {");
          }
          else if ("Sub".equals(pyName))
          { 
            cssDoc.append("\n.subTabbed-b span.textIn {");
          }
          else
          {
            cssDoc.append("\n" + prefix + "-b span.textIn {");
          }
          // Bottom text uses the inactive-border line height, and the next rule gives the -ns
          // bottom items the selected value. That rule is at least as specific and comes later, so
          // those items get the selected value.
          cssDoc.append("\n\tline-height: " + computedLineHeight + "px;\n}");
          cssDoc.append("\n" + prefix + "-b .tab-li-b-ns span.textIn {");
          cssDoc.append("\n\tline-height: " + computedLineHeightSel + "px;\n}");
          // Bottom tab tables follow the same split. Unselected tables take the inactive-border
          // height, selected ones take the active-border height, and nested tables are set to
          // auto.
          cssDoc.append("\n" + prefix + "-b .tab-li-b span#TABANCHOR SPAN#TABSPAN table {");
          cssDoc.append("\n\theight: " + computedLineHeight + "px;\n}");
          cssDoc.append("\n" + prefix + "-b .tab-li-b-ns-selected span#TABANCHOR SPAN#TABSPAN table, " + prefix + "-b .tab-li-b-s-selected span#TABANCHOR SPAN#TABSPAN table {");
          cssDoc.append("\n\theight: " + computedLineHeightSel + "px;\n}");
          cssDoc.append("\n" + prefix + "-b .tab-li-b span#TABANCHOR SPAN#TABSPAN table table {");
          cssDoc.append("\n\theight: auto;\n}");
          // Text inside side and bottom tabs of every kind takes the full inactive text set. The
          // next rule lists the hovered and selected forms of the same selectors and gives them
          // the active set.
          cssDoc.append("\n" + prefix + "-l .tab-li-l-s-h span#TABANCHOR span#TABSPAN SPAN,");
          cssDoc.append("\n" + prefix + "-l .tab-li-l-ns-h span#TABANCHOR span#TABSPAN SPAN,");
          cssDoc.append("\n" + prefix + "-r .tab-li-r-s-h span#TABANCHOR span#TABSPAN SPAN,");
          cssDoc.append("\n" + prefix + "-r .tab-li-r-ns-h span#TABANCHOR span#TABSPAN SPAN,");
          cssDoc.append("\n" + prefix + "-l .tab-li-l-s-v span#TABANCHOR span#TABSPAN SPAN,");
          cssDoc.append("\n" + prefix + "-l .tab-li-l-ns-v span#TABANCHOR span#TABSPAN SPAN,");
          cssDoc.append("\n" + prefix + "-r .tab-li-r-s-v span#TABANCHOR span#TABSPAN SPAN,");
          cssDoc.append("\n" + prefix + "-r .tab-li-r-ns-v span#TABANCHOR span#TABSPAN SPAN,");
          cssDoc.append("\n" + prefix + "-b .tab-li-b-s span#TABANCHOR span#TABSPAN SPAN,");
          cssDoc.append("\n" + prefix + "-b .tab-li-b-ns span#TABANCHOR span#TABSPAN SPAN {");
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSFontColor","",headerTextInactive);
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSFontSize","",headerTextInactive);
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSFontFamily","",headerTextInactive);
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSFontWeight","",headerTextInactive);
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSTextDecoration","",headerTextInactive);
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSTextTransform","",headerTextInactive);
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextInactiveProp,"pzGetCSSCustomAttributes","",headerTextInactive);
          cssDoc.append("\n}");
          // Besides the side and bottom spans, this active list also covers the list-prefixed
          // hover anchors and their inner spans.
          cssDoc.append("\n" + prefix + tabsListPrefix + " span#TABANCHOR:hover,");
          cssDoc.append("\n" + prefix + tabsListPrefix + " span#TABANCHOR:hover span#TABSPAN SPAN,");
          cssDoc.append("\n" + prefix + "-l .tab-li-l-s-h span#TABANCHOR:hover span#TABSPAN SPAN,");
          cssDoc.append("\n" + prefix + "-l .tab-li-l-ns-h span#TABANCHOR:hover span#TABSPAN SPAN,");
          cssDoc.append("\n" + prefix + "-r .tab-li-r-s-h span#TABANCHOR:hover span#TABSPAN SPAN,");
          cssDoc.append("\n" + prefix + "-r .tab-li-r-ns-h span#TABANCHOR:hover span#TABSPAN SPAN,");
          cssDoc.append("\n" + prefix + "-l .tab-li-l-s-v span#TABANCHOR:hover span#TABSPAN SPAN,");
          cssDoc.append("\n" + prefix + "-l .tab-li-l-ns-v span#TABANCHOR:hover span#TABSPAN SPAN,");
          cssDoc.append("\n" + prefix + "-l .tab-li-l-ns-v span#TABANCHOR:hover,");
          cssDoc.append("\n" + prefix + "-r .tab-li-r-s-v span#TABANCHOR:hover span#TABSPAN SPAN,");
          cssDoc.append("\n" + prefix + "-r .tab-li-r-ns-v span#TABANCHOR:hover span#TABSPAN SPAN,");
          cssDoc.append("\n" + prefix + "-b .tab-li-b-s span#TABANCHOR:hover span#TABSPAN SPAN,");
          cssDoc.append("\n" + prefix + "-b .tab-li-b-ns span#TABANCHOR:hover span#TABSPAN SPAN,");
          cssDoc.append("\n" + prefix + "-l .tab-li-l-s-h-selected span#TABANCHOR span#TABSPAN SPAN,");
          cssDoc.append("\n" + prefix + "-l .tab-li-l-ns-h-selected span#TABANCHOR span#TABSPAN SPAN,");
          cssDoc.append("\n" + prefix + "-r .tab-li-r-s-h-selected span#TABANCHOR span#TABSPAN SPAN,");
          cssDoc.append("\n" + prefix + "-r .tab-li-r-ns-h-selected span#TABANCHOR span#TABSPAN SPAN,");
          cssDoc.append("\n" + prefix + "-l .tab-li-l-s-v-selected span#TABANCHOR span#TABSPAN SPAN,");
          cssDoc.append("\n" + prefix + "-l .tab-li-l-ns-v-selected span#TABANCHOR span#TABSPAN SPAN,");
          cssDoc.append("\n" + prefix + "-r .tab-li-r-s-v-selected span#TABANCHOR span#TABSPAN SPAN,");
          cssDoc.append("\n" + prefix + "-r .tab-li-r-ns-v-selected span#TABANCHOR span#TABSPAN SPAN,");
          cssDoc.append("\n" + prefix + "-b .tab-li-b-s-selected span#TABANCHOR span#TABSPAN SPAN,");
          cssDoc.append("\n" + prefix + "-b .tab-li-b-ns-selected span#TABANCHOR span#TABSPAN SPAN {");
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontColor","",headerTextActive);
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontSize","",headerTextActive);
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontFamily","",headerTextActive);
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSFontWeight","",headerTextActive);
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSTextDecoration","",headerTextActive);
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSTextTransform","",headerTextActive);
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, headerTextActiveProp,"pzGetCSSCustomAttributes","",headerTextActive);
          cssDoc.append("\n}");
          // Width overrides apply only when one image serves all positions. A custom right width
          // covers all positions; otherwise each position's own custom setting is checked
          // separately.
          if (headerBgActive.getBoolean(".pyUseSameImageForAllPostions"))
          {
            // When the right width is custom, one rule gives the listed spans that width, and the
            // per-position checks in the other arm are skipped. The appended CSS comment appears
            // in the output text.
            if ("custom".equals(headerBgActive.getString(".pyImageTabRight.pyWidthOption"))) 
            {
              cssDoc.append("\n/* Use the same text formatting for Fields and Labels */");
              cssDoc.append("\n" + prefix + "-l .tab-li-l-ns-h span#TABANCHOR span#TABSPAN,");
              cssDoc.append("\n" + prefix + "-l .tab-li-l-ns-v span#TABANCHOR span#TABSPAN,");
              cssDoc.append("\n" + prefix + "-l .tab-li-r span#TABANCHOR span#TABSPAN,");
              cssDoc.append("\n" + prefix + "-l .tab-li-b span#TABANCHOR span#TABSPAN {");
              cssDoc.append("\n\twidth: " + headerBgActive.getString(".pyImageTabRight.pyWidth") + "px;\n}");
            }
            else
            {
              // Without a custom right width, each of the three position checks can add its own
              // rule. When none of them is custom, nothing is written here.
              if ("custom".equals(headerBgActive.getString(".pyImageTabLeftTop.pyHeightOption")))
              {
                cssDoc.append("\n" + prefix + "-l .tab-li-l-ns-h span#TABANCHOR span#TABSPAN,");
                cssDoc.append("\n" + prefix + "-l .tab-li-l-ns-v span#TABANCHOR span#TABSPAN {");
                cssDoc.append("\n\twidth: " + headerBgActive.getString(".pyImageTabLeftTop.pyHeight") + "px;\n}");
              }
              if ("custom".equals(headerBgActive.getString(".pyImageTabRightBottom.pyHeightOption")))
              {
                cssDoc.append("\n" + prefix + "-r .tab-li-r-ns-h span#TABANCHOR span#TABSPAN,");
                cssDoc.append("\n" + prefix + "-r .tab-li-r-ns-v span#TABANCHOR span#TABSPAN {");
                cssDoc.append("\n\twidth: " + headerBgActive.getString(".pyImageTabRightBottom.pyHeight") + "px;\n}");
              }
              if ("custom".equals(headerBgActive.getString(".pyImageTabBottomRight.pyWidthOption")))
              {
                cssDoc.append("\n" + prefix + "-b .tab-li-b span#TABANCHOR span#TABSPAN {");
                cssDoc.append("\n\twidth: " + headerBgActive.getString(".pyImageTabRightBottom.pyWidth") + "px;\n}");
              }
            }
          }
          // The top list height is reset to auto for every type that reaches the shared section.
          cssDoc.append("\n" + prefix + " .tab-ul-t-s {");
          cssDoc.append("\n\theight:auto;\n}");
          // Both additions are assigned on every path below before being compared.
          int activeBorderAddition;
          int inactiveBorderAddition;
          int calcHeight = 0;
          // A non-numeric height leaves calcHeight at 0, so only the border allowance is emitted.
          // Each width parse below fails on its own and counts as 0 without affecting the others.
          try { calcHeight = Integer.parseInt(pyHeight); } catch (Exception e) {} //NOPMD
          // When the active border uses one width, its doubled value becomes the active total. For
          // example, a width of 2 gives 4 with style solid and 0 with style none.
          if ("true".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, headerBorderActive,".pySame")))
          {
        int sameBorderWidth = 0;
        // The width is doubled so that one value covers both top and bottom.
        try { sameBorderWidth = Integer.parseInt(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, headerBorderActive,".pyWidth")) * 2; } catch (Exception e) {} //NOPMD
        // A border style of "none" cancels the width even when a width is set.
        if ("none".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, headerBorderActive,".pyStyle")))
        {
          sameBorderWidth = 0;
        }
        activeBorderAddition = sameBorderWidth;
          }
          else
          {
        // With separate sides, the top and bottom widths are parsed independently. An unparsable
        // bottom width counts as 0, while a valid top width still counts.
        int aBottomBorderWidth = 0;
        try { aBottomBorderWidth = Integer.parseInt(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, headerBorderActive,".pyBottom.pyWidth")); } catch (Exception e) {} //NOPMD
        int aTopBorderWidth = 0;
        try { aTopBorderWidth = Integer.parseInt(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, headerBorderActive,".pyTop.pyWidth")); } catch (Exception e) {} //NOPMD
            if ("none".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, headerBorderActive,".pyBottom.pyStyle")))
            {
              aBottomBorderWidth = 0;
            }
        if ("none".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, headerBorderActive,".pyTop.pyStyle")))
        {
          aTopBorderWidth = 0;
        }
        activeBorderAddition = aBottomBorderWidth + aTopBorderWidth;
          }
           
          // The inactive total follows the same rules. For example, separate sides with a 1px
          // solid top and a 2px bottom of style none give 1.
          if ("true".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, headerBorderInactive,".pySame")))
          {
        int sameBorderWidth = 0;
        try { sameBorderWidth = Integer.parseInt(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, headerBorderInactive,".pyWidth")) * 2; } catch (Exception e) {} //NOPMD
        if ("none".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, headerBorderInactive,".pyStyle")))
        {
          sameBorderWidth = 0;
        }
        inactiveBorderAddition = sameBorderWidth;
          }
          else
          {
        int iBottomBorderWidth = 0;
        try { iBottomBorderWidth = Integer.parseInt(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, headerBorderInactive,".pyBottom.pyWidth")); } catch (Exception e) {} //NOPMD
        int iTopBorderWidth = 0;
        try { iTopBorderWidth = Integer.parseInt(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, headerBorderInactive,".pyTop.pyWidth")); } catch (Exception e) {} //NOPMD
            if ("none".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, headerBorderInactive,".pyBottom.pyStyle")))
            {
              iBottomBorderWidth = 0;
            }
            if ("none".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, headerBorderInactive,".pyTop.pyStyle")))
            {
              iTopBorderWidth = 0;
            }
        inactiveBorderAddition = iBottomBorderWidth + iTopBorderWidth;
          }
          // The container height adds the larger of the active and inactive border totals to
          // pyHeight. With pySame a width counts twice, once for top and once for bottom. For
          // example, a height of 30 with an active same-width of 2 (total 4) and inactive
          // top/bottom of 1/0 (total 1) gives 34.
          calcHeight += activeBorderAddition > inactiveBorderAddition ? activeBorderAddition : inactiveBorderAddition;
          // The selector list includes the unprefixed tsb-start, tsb-end and tsb-menu classes, so
          // those classes are not scoped to this tab type. The height declaration is written on
          // the same line as the opening brace.
          cssDoc.append("\n" + prefix + "-t .tStrCntr, " + prefix + "-b .tStrCntr,");
          cssDoc.append("\n" + prefix + " .yui-nav, " + prefix + "-b .yui-nav, " + prefix + " TABLE#DVTab, .tsb-start, .tsb-end, .tsb-menu { ");
          // The same calculated height is applied to the tab strip, the navigation containers and
          // the scroll buttons so they line up.
          cssDoc.append("height: " + calcHeight +"px;\n}");
          // These two rules always name the Standard and Sub side lists, whatever the current
          // prefix, and set them to full height.
          cssDoc.append("\n.headerTabbed .tab-ul-l, .headerTabbed .tab-ul-r {\n\theight: 100%;\n}");
          cssDoc.append("\n.subTabbed-l .tab-ul-l, .subTabbed-r .tab-ul-r {\n\theight: 100%;\n}");
          // Tables in the top -s items use the inactive-border line height, and selected ones use
          // the active-border value. Nested tables are reset to auto, as in the other positions.
          cssDoc.append("\n" + prefix + "-t .tab-li-t-s span#TABANCHOR SPAN#TABSPAN table {\n\theight: " + computedLineHeight + "px ;\n}");
          cssDoc.append("\n" + prefix + "-t .tab-li-t-s-selected span#TABANCHOR SPAN#TABSPAN table{\n\theight: " + computedLineHeightSel + "px ;\n}");
          cssDoc.append("\n" + prefix + "-t .tab-li-t-s span#TABANCHOR SPAN#TABSPAN table table {\n\theight: auto;\n}");
          cssDoc.append("\n" + prefix + "-b .tab-li-b span#TABANCHOR{");
          // Bottom tab anchors get the full height including borders, while their spans fill 100%
          // of it.
          cssDoc.append("\n\theight: " + calcHeight +"px;\n}");
          // Bottom spans fill the calculated height of their anchor.
          cssDoc.append("\n" + prefix + "-b .tab-li-b span#TABANCHOR span#TABSPAN{");
          cssDoc.append("\n\theight: 100%;\n}");
          // Standard adds its expandInnerDivStyle selectors, while the others add sub-head
          // selectors. The list is left open with a trailing comma and is completed by the next
          // two appends.
          if ("Standard".equals(pyName))
          { 
            cssDoc.append("\n.headerTabbed-l .tabbed_expandInnerDivStyle-l, .headerTabbed-r .tabbed_expandInnerDivStyle-r, .headerTabbed-b .tabbed_expandInnerDivStyle-b ,");
            cssDoc.append(".headerTabbed-l .tabbed_expandInnerDivStyle, .headerTabbed-r .tabbed_expandInnerDivStyle, .headerTabbed-b .tabbed_expandInnerDivStyle, ");
          }
          else
          {
            cssDoc.append("\n" + prefix + "-l .tabbed_sectionBodyContainerSubHead-l, " + prefix + "-r .tabbed_sectionBodyContainerSubHead-r, " + prefix + "-b .tabbed_sectionBodyContainerSubHead-b, ");
          }
          // The selector list continues with the prefixed sub-head and custom-head containers for
          // the three side and bottom positions and ends with the opening brace of the body rule.
          cssDoc.append(""+ prefix + "-l .tabbed_sectionBodyContainerSubHead, " + prefix + "-r .tabbed_sectionBodyContainerSubHead, " + prefix + "-b .tabbed_sectionBodyContainerSubHead, ");
          cssDoc.append(""+ prefix+"-l .sectionBodyContainerCustomHead, "+ prefix + "-r .sectionBodyContainerCustomHead, " + prefix + "-b .sectionBodyContainerCustomHead {");
          // These containers take the full body border through the empty variant, along with the
          // body background, its attributes and the body padding.
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, bodyBgProp,"pzGetCSSBackground","",bodyBg);
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, bodyBgProp,"pzGetCSSCustomAttributes","",bodyBg);
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, bodyPaddingProp,"pzGetCSSPadding","",bodyPadding);
          CSSGen.pzGetCSS(cssDoc, skinPage,  isRTL, cssCache, bodyBorderProp,"pzGetCSSBorder","",bodyBorder);
          cssDoc.append("\n}");
        }
        // The indent applies to side and bottom layouts. Left and bottom indent from the left, and
        // right indents from the right. The value is emitted even when empty.
        if ("Sub".equals(pyName) || "Standard".equals(pyName))
        { 
          // Only Sub writes indent rules here; Standard passes the outer test but produces no
          // output. For example, an indent of "12" gives 12px left padding on -l and -b and 12px
          // right padding on -r.
          if ("Sub".equals(pyName))
          {
            String pyIndent = headerPg.getString(".pyIndent");
            cssDoc.append("\n.subTabbed-l, .subTabbed-b {\n\tpadding-left: " + pyIndent +"px;\n}");
            cssDoc.append("\n.subTabbed-r {\n\tpadding-right: " + pyIndent +"px;\n}");
          }
        }
      }
}
