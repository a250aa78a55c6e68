/*
 * Builds the CSS for one accordion style and appends it to a caller-supplied StringBuilder. The
 * single static method first gathers the header and body sub-pages from the local accordion page,
 * reusing the active pages as inactive ones when .pySame is set, and builds property paths under
 * the given prefix. It then writes rules in a fixed order: body container, list resets, header
 * icon, icon span, bar background, labels, right cap and borders. Literal declarations are
 * appended directly, while values drawn from skin pages come from CSSGen.pzGetCSS calls that share
 * the builder, RTL flag and cssCache. The style name selects between the Standard, Sub and custom
 * selector prefixes.
 */
package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Map;

/**
 * Generates the "Accordion" element styling for a skin
 */
public final class GenerateAccordion extends SkinUtilities {
  /**
   * Registers the revision identifier string with ModuleVersion when the class is initialized and
   * keeps the returned value in this constant.
   */
  private static final String VERSION = ModuleVersion.register("$Id: GenerateAccordion.java 207693 2016-08-11 23:17:59Z DevUser $");

  /**
   * Executes the generation for the Accordion element styling
   *
   * @param cssDoc the CSS string buffer to which the Accordion element
   * definitions get appened
   * @param skinPage the skin form
   * @param isRTL is the skin in RTL
   * @param cssCache a map that holds fragments of CSS as the generate walks the skin
   * @param property RuleOrElementID+FormatID
   * @param localPage the local accordion form
   */
  public static void execute(final StringBuilder cssDoc, final ClipboardPage skinPage, final boolean isRTL, final Map cssCache,
                             final String property, final ClipboardPage localPage) {

    // Accordion - Header Styles
    ClipboardPage headerPg = localPage.getPage(".pyStyles(Header)");
    // Accordion - Header Text - Active
    ClipboardPage headerTextActive = headerPg.getPage(".pyText(Active)");
    // Accordion - Header Border - Active
    ClipboardPage headerBorderActive = headerPg.getPage(".pyBorder(Active)");
    // Accordion - Header Background - Active
    ClipboardPage headerBgActive = headerPg.getPage(".pyBackground(Active)");

    // Declared here and filled by the .pySame branch below; every unselected rule later reads
    // these three, so both branches must assign all of them.
    ClipboardPage headerTextInactive = null;
    ClipboardPage headerBorderInactive = null;
    ClipboardPage headerBgInactive = null;
    // The icon pages supply the icon widths and, through pzGetCSSImageRTL, the expand and collapse
    // images written into the icon span rules.
    ClipboardPage pyIconCollapsePg = headerPg.getPage(".pyIconCollapse");
    ClipboardPage pyIconExpandPg = headerPg.getPage(".pyIconExpand");

    // if "Same" is false, set defined page values, else set active values
    boolean pySame = headerPg.getBoolean(".pySame");
    // When true the inactive variables alias the same page objects as the active ones, so selected
    // and unselected headers render from one set of values; the Inactive property paths built
    // below are still passed unchanged, so only the source page differs.
    if (pySame) {
      // if "Same" is true, uncollapsed/collapsed headers will be the same
      headerTextInactive = headerTextActive;
      headerBorderInactive = headerBorderActive;
      headerBgInactive = headerBgActive;
    } else {

      // if "Same" is false, uncollapsed/collapsed headers will be different, get pages
      headerTextInactive = headerPg.getPage(".pyText(Inactive)");
      headerBorderInactive = headerPg.getPage(".pyBorder(Inactive)");
      headerBgInactive = headerPg.getPage(".pyBackground(Inactive)");

    }

    // Accordion - Body
    ClipboardPage bodyPg = localPage.getPage(".pyStyles(Body)");
    // Accordion - Body Border - Default
    ClipboardPage bodyBorder = bodyPg.getPage(".pyBorder(Default)");
    // Accordion - Body Padding - Default
    ClipboardPage bodyPadding = bodyPg.getPage(".pyPadding(Default)");
    // Accordion - Background - Default
    ClipboardPage bodyBg = bodyPg.getPage(".pyBackground(Default)");

    // Local Page Property Name, contains full property including Header/Body
    String headerBorderActiveProp = property + ".pyStyles(Header).pyBorder(Active)";
    // Each path appends a fixed suffix to the caller's prefix, so a prefix of X gives
    // X.pyStyles(Header).pyBorder(Inactive); every string is passed to pzGetCSS together with the
    // page that holds its values.
    String headerBorderInactiveProp = property + ".pyStyles(Header).pyBorder(Inactive)";
    String headerBgActiveProp = property + ".pyStyles(Header).pyBackground(Active)";
    String headerBgInactiveProp = property + ".pyStyles(Header).pyBackground(Inactive)";
    String headerTextActiveProp = property + ".pyStyles(Header).Text(Active)";
    String headerTextInactiveProp = property + ".pyStyles(Header).Text(Inactive)";
    String bodyBorderProp = property + ".pyStyles(Body).pyBorder(Default)";
    String bodyBgProp = property + ".pyStyles(Body).pyBackground(Default)";
    String bodyPadProp = property + ".pyStyles(Body).pyPadding(Default)";

    // End, primary variables

    String pyName = localPage.getString(".pyName");
    // Header height as a bare number string; it is concatenated with px in several rules, so a
    // value of 24 yields height: 24px;.
    String height = headerPg.getString(".pyHeight");
    String expandIconWidth = pyIconExpandPg.getString("pyWidth");
    String collapseIconWidth = pyIconCollapsePg.getString("pyWidth");

    // The equals calls sit on the literals, so a null pyName makes both flags false instead of
    // throwing here.
    boolean isStandard = "Standard".equals(pyName);
    boolean isSub = "Sub".equals(pyName);
    //First normalize a default style which is either Standard or Sub
    String styleName = "";
    // Standard and Sub map to fixed class names; any other name becomes a lowercase prefixed
    // class, so My Tabs gives accordion-my_tabs. Only spaces are replaced, other characters pass
    // through, and that branch calls replace on pyName, which must therefore be non-null there.
    if(isStandard){
      styleName = "headerAccordion";
    }else if(isSub){
      styleName = "subAccordion";
    }else{
      //Normalize a space delimited style like "Blue Style" as "accordion-blue_style"
      styleName = "accordion-"+pyName.replace(' ', '_').toLowerCase();
    }
    // The group fragment is spliced into class names such as accord_<group>BarIcon, so Sub targets
    // accord_groupTitleBarIcon and every other mode targets accord_titleBarIcon.
    String group = "";
    // Accordion
    if (isSub) {
      group = "groupTitle";
    } else {
      group = "title";
    }

    // if standard, generation adds some core css
    if (isStandard) {
      // Emitted before the banner and only for Standard, this rule strips all four borders plus
      // top margin and padding from .accordionContent, independent of styleName.
      cssDoc.append("\n.accordionContent {");
      cssDoc.append("\n\tborder-top:none;\n\tborder-right:none;\n\tborder-bottom:none;\n\tborder-left:none;");
      cssDoc.append("\n\tmargin-top:0;\n\tpadding-top:0;\n}");
    }

    // Banner comment naming the accordion style, so each style's block can be located in the
    // combined stylesheet.
    cssDoc.append("\n/************************************/");
    cssDoc.append("\n/* " + "Accordion Styles - " + pyName + " */");
    cssDoc.append("\n/************************************/");

    // Sub uses its own fixed body container selector rather than styleName; other modes target the
    // inner div under their style class.
    if (isSub) {
      cssDoc.append("\n.subAccordion .accord_sectionBodyContainerSubHead {");
    } else {
      cssDoc.append("\n." + styleName + " .accord_expandInnerDivStyle {");
    }
    // Generate Body Background
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgProp, "pzGetCSSBackground", "Left", bodyBg);
    // Generate Body Background - Custom Attributes
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgProp, "pzGetCSSCustomAttributes", "Left", bodyBg);
    // Generate Body Padding
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyPadProp, "pzGetCSSPadding", "", bodyPadding);
//	Generate Body Border
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBorderProp, "pzGetCSSBorder", "Bottom", bodyBorder);
    // Closes the body rule; the four pzGetCSS calls above receive cssDoc, so any output they write
    // lands inside this block, which depends on this append order.
    cssDoc.append("\n}");
    if (isSub) {
      // Only Sub resets padding on its outer class.
      cssDoc.append(".subAccordion {\n\tpadding: 0 0 0 0;\n}");
    }

    // List resets for every mode: ul loses margin, padding and bullets, and li is displayed
    // inline, with Sub also zeroing the li margin and padding.
    cssDoc.append("\n." + styleName + " ul {");
    cssDoc.append("\n\tmargin: 0;\n\tpadding: 0 0 0 0;\n\tlist-style: none;\n}");
    cssDoc.append("\n." + styleName + " li {");
    if (isSub) {
      cssDoc.append("\n\tmargin: 0;\n\tpadding: 0;");
    }
    cssDoc.append("\n\tdisplay: inline;\n}");

    // Standard
    if (isStandard) {
      // Standard adds a transparent full-width title bar with a fixed light grey bottom border,
      // written as literals rather than taken from skin pages.
      cssDoc.append("\n.headerAccordion .accord_titleBarStyle {");
      cssDoc.append("\n\tbackground-color: transparent;\n\tborder-bottom: 1px #CCCCCC solid;\n\twidth: 100%;\n}");
    }

    // HEADER - ICON STYLES/
    cssDoc.append("\n." + styleName + " .selected .accord_" + group + "BarIcon, ." + styleName + " span#accord_DVSELECTED span#accord_TABSPAN .accord_" + group + "BarIcon {");
    // Selected icon cell: header height and expand icon width size the box, then the active
    // background supplies the Left segment and its custom attributes.
    cssDoc.append("\n\theight: " + headerPg.getString(".pyHeight") + "px;");
    cssDoc.append("\n\twidth: " + expandIconWidth + "px;");
    cssDoc.append("\n\tcursor: pointer;");

    // Generate Header Background - Active
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgActiveProp, "pzGetCSSBackground", "Left", headerBgActive);
    // Generate Header Background - Custom Attributes - Active
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgActiveProp, "pzGetCSSCustomAttributes", "Left", headerBgActive);
    cssDoc.append("\n}");

    // Unselected counterpart uses the collapse icon width and the inactive background page, so
    // with .pySame true it repeats the active values under the Inactive path.
    cssDoc.append("\n." + styleName + " .unselected .accord_" + group + "BarIcon {");
    cssDoc.append("\n\theight: " + headerPg.getString(".pyHeight") + "px;");
    cssDoc.append("\n\twidth: " + collapseIconWidth + "px;");
    cssDoc.append("\n\tcursor: pointer;");

    // Generate Header Background - Inactive
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgInactiveProp, "pzGetCSSBackground", "Left", headerBgInactive);
    // Generate Header Background - Custom Attributes - Inactive
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgInactiveProp, "pzGetCSSCustomAttributes", "Left", headerBgInactive);
    cssDoc.append("\n}");

    ///// BACKGROUND
    cssDoc.append("\n." + styleName + " .selected .accord_" + group + "BarIconSPAN, ." + styleName + " span#accord_DVSELECTED span#accord_TABSPAN .accord_" + group + "BarIconSPAN {");

    // unless the background is an image, show the expand icon
    if (!"image".equals(headerBgActive.getString(".pyOption"))) {
      
    	cssDoc.append("\n\tdisplay: block;");

      // pzGetCSSImageRTL returns its declaration as a string instead of receiving the builder, so
      // its result is appended here directly between the display and width lines.
      cssDoc.append(CSSGen.pzGetCSSImageRTL(skinPage, isRTL, cssCache, "BackgroundImage", pyIconExpandPg));
      cssDoc.append("\n\twidth: " + expandIconWidth + "px;");
      cssDoc.append("\n\theight: " + height + "px;");
      cssDoc.append("\n\tbackground-repeat: no-repeat;");
      // Standard and Sub place the icon 6px from the left edge, vertically centred; custom styles
      // push it to the right edge.
      if (isStandard || isSub) {
        cssDoc.append("\n\tbackground-position: 6px center;");
      } else {
        cssDoc.append("\n\tbackground-position: right center;");
      }
    } else {

      // With an image background the span stays a block but shrinks to 1px by 1px, so the expand
      // icon takes almost no space over the image.
      cssDoc.append("\n\tdisplay:block;\n\twidth: 1px;\n\theight: 1px;");
    }
    cssDoc.append("\n}");

    // The first selector here has two classes and also matches selected headers, but the selected
    // rule written above has three classes, so it keeps precedence even though it comes earlier in
    // the output.
    cssDoc.append("\n." + styleName + " .accord_" + group + "BarIconSPAN, ." + styleName + " .unselected .accord_" + group + "BarIconSPAN {");

    // unless the background is an image, show the collapse icon
    if (!"image".equals(headerBgInactive.getString(".pyOption"))) {

      cssDoc.append("\n\tdisplay: block;");

      cssDoc.append(CSSGen.pzGetCSSImageRTL(skinPage, isRTL, cssCache, "BackgroundImage", pyIconCollapsePg));
      cssDoc.append("\n\twidth: " + collapseIconWidth + "px;");
      cssDoc.append("\n\theight: " + height + "px;");
      cssDoc.append("\n\tbackground-repeat: no-repeat;");
      if (isStandard || isSub) {
        cssDoc.append("\n\tbackground-position: 6px center;");
      } else {
        cssDoc.append("\n\tbackground-position: right center;");
      }
    } else {

      // Same 1px placeholder as the selected case, chosen by the inactive background's option, so
      // active and inactive can differ when .pySame is false.
      cssDoc.append("\n\tdisplay:block;\n\twidth: 1px;\n\theight: 1px;");
    }
    cssDoc.append("\n}");
    /*
    * HEIGHT CSS
    */
    // TitleBar
    cssDoc.append("\n." + styleName + " .selected .accord_" + group + "BarBackground, ." + styleName + " span#accord_DVSELECTED span#accord_TABSPAN .accord_" + group + "BarBackground {");
    // Accordion - Header Height
    cssDoc.append("\n\theight: " + height + "px;");
    // Middle segment of the title bar: height fixed to the header height, then active background
    // and custom attributes for the Middle position; the Left and Right segments belong to the
    // icon and right-cap rules.
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgActiveProp, "pzGetCSSBackground", "Middle", headerBgActive);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgActiveProp, "pzGetCSSCustomAttributes", "Middle", headerBgActive);
    cssDoc.append("\n}");

    cssDoc.append("\n." + styleName + " .unselected .accord_" + group + "BarBackground {");
    // Accordion - Header Height
    cssDoc.append("\n\theight: " + height + "px;");
    // Inactive Middle segment, mirroring the selected rule with the inactive page and path.
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgInactiveProp, "pzGetCSSBackground", "Middle", headerBgInactive);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgInactiveProp, "pzGetCSSCustomAttributes", "Middle", headerBgInactive);
    cssDoc.append("\n}");

    /******** LABELS **********************************************************/
    // Selected Accordion Label (title)
    if (isSub) {
      // Sub targets its groupTitleBarTitleStyle class under the fixed .subAccordion prefix, while
      // other modes use titleBarLabelStyle under styleName.
      cssDoc.append("\n.subAccordion .selected .accord_groupTitleBarTitleStyle, .subAccordion span#accord_DVSELECTED span#accord_TABSPAN .accord_groupTitleBarTitleStyle {");
    } else {
      cssDoc.append("\n." + styleName + " .selected .accord_titleBarLabelStyle, ." + styleName + " span#accord_DVSELECTED span#accord_TABSPAN .accord_titleBarLabelStyle {");
    }
    if (isStandard) {
      // Standard clears the background of the selected title label only; the unselected rule below
      // clears it for every non-Sub mode.
      cssDoc.append("\n\tbackground-color: transparent;\n\tbackground-image: none;\n\tvertical-align: 0px;");
    }
    // The fixed text-transform comes before the generated font declarations, so if
    // pzGetCSSTextTransform writes one, the later declaration in the same block wins.
    cssDoc.append("\n\ttext-transform: none;\n\ttext-align: left;");
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextActiveProp, "pzGetCSSFontColor", "", headerTextActive);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextActiveProp, "pzGetCSSFontFamily", "", headerTextActive);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextActiveProp, "pzGetCSSFontSize", "", headerTextActive);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextActiveProp, "pzGetCSSFontWeight", "", headerTextActive);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextActiveProp, "pzGetCSSTextDecoration", "", headerTextActive);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextActiveProp, "pzGetCSSTextTransform", "", headerTextActive);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextActiveProp, "pzGetCSSCustomAttributes", "", headerTextActive);
    // Sub pads 5px on both sides; other modes pad 10px on the right only.
    if (isSub) {
      cssDoc.append("\n\tpadding: 0px 5px 0px 5px;");
    } else {
      cssDoc.append("\n\tpadding: 0px 10px 0px 0px;");
    }
    cssDoc.append("\n}");

    // Unselected Accordion Label (title)
    if (isSub) {
      cssDoc.append("\n.subAccordion .accord_groupTitleBarTitleStyle, .subAccordion .unselected .accord_groupTitleBarTitleStyle {");
    } else {
      cssDoc.append("\n." + styleName + " .accord_titleBarLabelStyle, ." + styleName + " .unselected .accord_titleBarLabelStyle {");
    }
    cssDoc.append("\n\ttext-transform: none;\n\ttext-align: left;");
    if (!isSub) {
      cssDoc.append("\n\tvertical-align: 0px;\n\tbackground-color: transparent;\n\tbackground-image: none;");
    }
    // Same seven text generators as the selected title, fed from the inactive text page and path.
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextInactiveProp, "pzGetCSSFontColor", "", headerTextInactive);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextInactiveProp, "pzGetCSSFontFamily", "", headerTextInactive);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextInactiveProp, "pzGetCSSFontSize", "", headerTextInactive);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextInactiveProp, "pzGetCSSFontWeight", "", headerTextInactive);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextInactiveProp, "pzGetCSSTextDecoration", "", headerTextInactive);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextInactiveProp, "pzGetCSSTextTransform", "", headerTextInactive);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextInactiveProp, "pzGetCSSCustomAttributes", "", headerTextInactive);
    if (isSub) {
      cssDoc.append("\n\tpadding: 0px 5px 0px 5px;");
    } else {
      cssDoc.append("\n\tpadding: 0px 10px 0px 0px;");
    }
    cssDoc.append("\n}");

    // Selected Accordion Label (data label)
    if (isSub) {
      cssDoc.append("\n.subAccordion .selected .accord_groupTitleBarLabelStyle, .subAccordion span#accord_DVSELECTED span#accord_TABSPAN .accord_groupTitleBarLabelStyle {");
    } else {
      cssDoc.append("\n." + styleName + " .selected .accord_titleBarDataLabelStyle, ." + styleName + " span#accord_DVSELECTED span#accord_TABSPAN .accord_titleBarDataLabelStyle {");
    }
    // Data labels align right, unlike the left-aligned title and value text.
    cssDoc.append("\n\ttext-align: right;");
    if (isSub) {
      cssDoc.append("\n\tfont-weight: normal;");
    } else {
      // Non-Sub modes bold the data label and shift it down 3px when selected; the unselected rule
      // below uses 0px.
      cssDoc.append("\n\tfont-weight: bold;\n\tvertical-align: -3px;");
    }
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextActiveProp, "pzGetCSSFontColor", "", headerTextActive);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextActiveProp, "pzGetCSSFontFamily", "", headerTextActive);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextActiveProp, "pzGetCSSCustomAttributes", "", headerTextActive);
    // Font size here comes from two cssCache entries under the shown keys rather than from the
    // accordion's text page; the casts assume they hold a String and a ClipboardPage, and a
    // missing key passes null for both.
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, (String) cssCache.get("GeneralLabelsTextLabelProp"), "pzGetCSSFontSize", "", (ClipboardPage) cssCache.get("GeneralLabelsTextLabelPage"));
    if (isSub) {
      cssDoc.append("\n\tpadding: 0px 5px 0px 5px;");
    } else {
      // Non-Sub data labels pad 10px on the left, the reverse of the title labels' right padding.
      cssDoc.append("\n\tpadding: 0px 0px 0px 10px;");
    }
    cssDoc.append("\n}");

    // Unselected Accordion Label (data label)
    if (isSub) {
      cssDoc.append("\n.subAccordion .accord_groupTitleBarLabelStyle, .subAccordion .unselected .accord_groupTitleBarLabelStyle {");
    } else {
      cssDoc.append("\n." + styleName + " .accord_titleBarDataLabelStyle, ." + styleName + " .unselected .accord_titleBarDataLabelStyle {");
    }
    cssDoc.append("\n\ttext-align: right;");
    if (isSub) {
      cssDoc.append("\n\tfont-weight: normal;");
    } else {
      cssDoc.append("\n\tfont-weight: bold;\n\tvertical-align: 0px;");
    }

    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextInactiveProp, "pzGetCSSFontColor", "", headerTextInactive);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextInactiveProp, "pzGetCSSFontFamily", "", headerTextInactive);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextInactiveProp, "pzGetCSSCustomAttributes", "", headerTextInactive);
    // Uses the same cache-supplied font size as the selected data label, so both states share one
    // size.
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, (String) cssCache.get("GeneralLabelsTextLabelProp"), "pzGetCSSFontSize", "", (ClipboardPage) cssCache.get("GeneralLabelsTextLabelPage"));
    if (isSub) {
      cssDoc.append("\n\tpadding: 0px 5px 0px 5px;");
    } else {
      cssDoc.append("\n\tpadding: 0px 0px 0px 10px;");
    }
    cssDoc.append("\n}");

    // Selected Accordion Label (text)
    cssDoc.append("\n." + styleName + " .selected .accord_" + group + "BarDataValueStyle, ." + styleName + " span#accord_DVSELECTED span#accord_TABSPAN .accord_" + group + "BarDataValueStyle {");
    // Data values are always left-aligned and bold; non-Sub modes also force normal style and the
    // selected rule shifts them down 3px.
    cssDoc.append("\n\ttext-align: left;\n\tfont-weight: bold;");
    if (!isSub) {
      cssDoc.append("\n\tfont-style: normal;\n\tvertical-align:-3px;");
    }
    // Accordion - Header Text - Active
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextActiveProp, "pzGetCSSFontColor", "", headerTextActive);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextActiveProp, "pzGetCSSFontFamily", "", headerTextActive);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextActiveProp, "pzGetCSSCustomAttributes", "", headerTextActive);
    // Padding is identical for all modes and the block is closed in the same append.
    cssDoc.append("\n\tpadding: 0px 10px 0px 5px;\n}");

    // Unselected Accordion Label (text)
    cssDoc.append("\n." + styleName + " .accord_" + group + "BarDataValueStyle, ." + styleName + " .unselected .accord_" + group + "BarDataValueStyle {");
    cssDoc.append("\n\ttext-align: left;\n\tfont-weight: bold;");
    if (!isSub) {
      // Unselected non-Sub values keep vertical-align at 0px, matching the unselected data label.
      cssDoc.append("\n\tfont-style: normal;\n\tvertical-align:0px;");
    }
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextInactiveProp, "pzGetCSSFontColor", "", headerTextInactive);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextInactiveProp, "pzGetCSSFontFamily", "", headerTextInactive);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextInactiveProp, "pzGetCSSCustomAttributes", "", headerTextInactive);
    cssDoc.append("\n\tpadding: 0px 10px 0px 5px;\n}");
    /*****BACKGROUND *************************************************************/

    cssDoc.append("\n." + styleName + " .selected .accord_" + group + "BarRight");
    // Only Sub adds the span#accord_TABSPAN alternative to the selected right cap; the selector is
    // closed by the brace appended next.
    if (isSub) {
      cssDoc.append(", .subAccordion span#accord_DVSELECTED span#accord_TABSPAN .accord_groupTitleBarRight");
    }
    cssDoc.append(" {");

    // Selected non-Sub right caps get the header height and a fixed 14px width; Sub sets no size
    // on the selected cap, while the unselected rule gives it 11px.
    if (!isSub) {
      cssDoc.append("\n\theight: " + height + "px;\n\twidth: 14px;");
    }
    // Accordion - Header Background - Active
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgActiveProp, "pzGetCSSBackground", "Right", headerBgActive);
    // Accordion - Header Background - Custom - Active
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgActiveProp, "pzGetCSSCustomAttributes", "Right", headerBgActive);
    cssDoc.append("\n}");

    cssDoc.append("\n." + styleName + " .unselected .accord_" + group + "BarRight {");
    cssDoc.append("\n\theight: " + height + "px;");
    // Unselected right caps always take the header height, with Sub narrower at 11px against 14px
    // for other modes.
    if (isSub) {
      cssDoc.append("\n\twidth: 11px;");
    } else {
      cssDoc.append("\n\twidth: 14px;");
    }
    // Accordion - Header Background - Inactive
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgInactiveProp, "pzGetCSSBackground", "Right", headerBgInactive);
    // Accordion - Header Background - Custom - Inactive
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgInactiveProp, "pzGetCSSCustomAttributes", "Right", headerBgInactive);
    cssDoc.append("\n}");

    /*****BORDER *************************************************************/
    cssDoc.append("\n." + styleName + " a#ACCORANCHOR span#TABSPAN, ." + styleName + " .unselected a#ACCORANCHOR span#TABSPAN, ." + styleName + " .unselected span#accord_TABSPAN {");
    // Accordion - Header Border - Inactive
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBorderInactiveProp, "pzGetCSSBorder", "", headerBorderInactive);
    // The inactive border rule also covers the plain anchor span, so it matches selected headers
    // too; the selected rule written next has one more class and overrides it.
    cssDoc.append("\n}");

    cssDoc.append("\n." + styleName + " .selected a#ACCORANCHOR span#TABSPAN, ." + styleName + " .selected span#accord_TABSPAN {");
    // Accordion - Header Border - Active
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBorderActiveProp, "pzGetCSSBorder", "", headerBorderActive);
    // Closes the final rule, so the builder ends on this brace when the method returns.
    cssDoc.append("\n}");

  }
}
