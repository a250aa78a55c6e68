/*
 * Builds the CSS for one container format of a skin and appends it to a shared StringBuilder;
 * executeJSON gives a JSON-style summary of the same container. execute reads the header, body,
 * outline and states sub-pages of the container page and writes the .layout-outline,
 * .layout-fieldset and .layout-noheader rules. It then picks a set of older class-based rules by
 * the exact pyName, and finally adds the Hover, Focus and Active rules through
 * generateContainerState. Each style value is rendered by CSSGen.pzGetCSS from a property path
 * plus a clipboard page. cssCache carries data between calls: execute sets and clears
 * setGradientFalseForColor around its main rules, removes the background entries keyed to its own
 * properties, and publishes header font and body padding pages under keys that include the
 * container name. The Auto state colors come from color helpers inherited from SkinUtilities.
 */
package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class generates the container CSS elements
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class GenerateContainer extends SkinUtilities
{
  // Registered with ModuleVersion once, when the class is initialised, using the identifier string
  // exactly as given.
  private static final String VERSION = ModuleVersion.register("$Id: GenerateContainer.java 198520 2016-06-17 05:45:55Z devuser $");
  // Logger for generateContainerState, which reports a state style configuration that is neither
  // Custom nor Auto.
  private static final LogHelper oLog = new LogHelper(GenerateContainer.class);

  /** The string .pyBackground(Default). */
  private static final String dotBackgroundDefault = ".pyBackground(Default)";

  /**
   * This method generates the container css into a StringBuilder.
   * @param cssDoc The StringBuilder to add the CSS to.
   * @param skinPage This is the root Skin RuleInstance.
   * @param isRTL This is the flag to indicate if RTL or not.
   * @param cssCache This is a way to share data within the generation process of a skin.
   * @param property This is the property for this skin.
   * @param localPage This is the RuleInstance of the ThemeThing.
   */
  public static void execute(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {

    // PublicAPI of the current thread's context. It is used further down to read the bFromPreview
    // request parameter and to look up the Heading2 text page by its reference.
    PublicAPI tools = ThreadContainer.get().getPublicAPI();
    // Pulls a pixel count out of generated background CSS: one word character, then "idth:",
    // optional spaces, and the digits as group 1. For the text width: 24px; a find() gives
    // group(1) = 24, which becomes a header-left or header-right width used for the content
    // margins.
    Pattern widthPattern = Pattern.compile("\\width:\\s*(\\d+)*");
    // url, image and bgImage are scratch values, reused for the expanded icon and then the
    // collapsed icon when the ::before icon rules are built.
    String url; //for generating dressed up headers (images) for collapsibility
    String image;
    String bgImage;
    // Records whether this call added the setGradientFalseForColor flag. The cleanup then removes
    // only a flag this call set, and a value the caller already had stays in place.
    boolean resetSetGradientFalseForColor=false;

    // Turn on setGradientFalseForColor for this section unless it is already set
    if ( ! cssCache.containsKey("setGradientFalseForColor") )
    {
      //remember to remove the key again at the end
      resetSetGradientFalseForColor = true;
      // The flag is stored as the string true. It stays in cssCache for every pzGetCSS call up to
      // the cleanup step, so the older rules written after the cleanup render without it unless
      // the caller had set it.
      cssCache.put("setGradientFalseForColor","true");
    }

    // Scratch buffer for background CSS that must be inspected, for background-image:none or for a
    // width, before deciding what to copy into cssDoc. Each use ends with setLength(0) so the next
    // test never sees stale text.
    StringBuilder tmpcssDoc = new StringBuilder(128);
    String pyName = localPage.getString("pyName");
    // Normalised container name: trimmed, lower-cased, with spaces turned into underscores, so Sub
    // Hidden becomes sub_hidden before the mapping below.
    String styleName = pyName.trim().toLowerCase().replace(' ', '_');
    boolean isStandard = true;
    //Map the container name to its css class suffix
    if(!"Standard".equals(pyName))
    {
      // Every name except the exact string Standard gets a selector suffix. The names handled
      // below are mapped to fixed class suffixes; any other name keeps its normalised form, so a
      // container named My Box ends up as -my_box.
      isStandard = false;
      if("a".equals(styleName))
      {
        styleName = "subheader_a";
      }
      else if("b".equals(styleName))
      {
        styleName = "subheader_b";
      }
      else if("c".equals(styleName))
      {
        styleName = "subheader_c";
      }
      else if("d".equals(styleName))
      {
        styleName = "subheader_d";
      }
      else if("sub".equals(styleName))
      {
        styleName = "subheader";
      }
      else if("simple".equals(styleName))
      {
        styleName = "simplefa";
      }
      else if("standard_hidden".equals(styleName))
      {
        styleName = "none";
      }
      else if("sub_hidden".equals(styleName))
      {
        styleName = "subheader_blank";
      }
      else if("outline".equals(styleName))
      {
        styleName = "subheader_fieldset";
      }
      // The dash is added after mapping, giving suffixes such as -subheader for Sub, -simplefa for
      // Simple or -subheader_blank for Sub Hidden. The suffix is then appended to .layout-outline,
      // .layout-fieldset and .layout-noheader throughout the method.
      styleName = "-" + styleName;
    }
    else{
      // Standard uses the bare class names. An empty styleName is also how later tests in this
      // method recognise the standard container.
      styleName = "";
    }

    // The header page supplies border, background and text for the expanded state. The collapsed
    // counterparts are filled in just below, depending on pySame.
    ClipboardPage headerPg = localPage.getPage(".pyStyles(Header)");
    ClipboardPage headerBorderExpanded = headerPg.getPage(".pyBorder(Expanded)");
    ClipboardPage headerBgExpanded = headerPg.getPage(".pyBackground(Expanded)");
    ClipboardPage headerTextExpanded = headerPg.getPage(".pyText(Expanded)");
    ClipboardPage headerBorderCollapsed = null;
    ClipboardPage headerBgCollapsed = null;
    ClipboardPage headerTextCollapsed = null;

    // pySame on the header page means the collapsed state reuses the expanded pages and paths. The
    // same flag also decides whether the Collapsed selector is folded into the expanded rules or
    // gets rules of its own.
    boolean pySame = headerPg.getBoolean("pySame");
    ClipboardPage pyIconCollapsePg = headerPg.getPage(".pyIconCollapse");
    ClipboardPage pyIconExpandPg = headerPg.getPage(".pyIconExpand");
    ClipboardPage pyHeaderPaddingPg = headerPg.getPage(".pyPadding(Default)");

    // Property paths passed to pzGetCSS together with each page. They are built from the caller's
    // property prefix and follow where each page sits under pyStyles(Header). The background paths
    // also form the cssCache keys removed during cleanup.
    String headerBorderExpandedProp = property + ".pyStyles(Header).pyBorder(Expanded)";
    String headerBorderCollapsedProp = "";
    String headerBgExpandedProp = property + ".pyStyles(Header).pyBackground(Expanded)";
    String headerBgCollapsedProp = "";
    String headerTextExpandedProp = property + ".pyStyles(Header).pyText(Expanded)";
    String headerTextCollapsedProp = "";
    // When pyUseBaseHeadingStyles is set, heading text may come from the base Heading2 format
    // instead of this container's header text; see the preview handling further down.
    boolean pyUseBaseSettings = headerPg.getBoolean("pyUseBaseHeadingStyles");

    if (pySame)
    {
      // Collapsed shares the same page objects and path strings, so every rule written for both
      // states renders identical values.
      headerBorderCollapsed = headerBorderExpanded;
      headerBgCollapsed = headerBgExpanded;
      headerTextCollapsed = headerTextExpanded;
      headerBorderCollapsedProp = headerBorderExpandedProp;
      headerBgCollapsedProp = headerBgExpandedProp;
      headerTextCollapsedProp = headerTextExpandedProp;
    }
    else
    {
      // Separate collapsed pages and paths are read only when pySame is false.
      headerBorderCollapsed = headerPg.getPage(".pyBorder(Collapsed)");
      headerBgCollapsed = headerPg.getPage(".pyBackground(Collapsed)");
      headerTextCollapsed = headerPg.getPage(".pyText(Collapsed)");
      headerBorderCollapsedProp = property + ".pyStyles(Header).pyBorder(Collapsed)";
      headerBgCollapsedProp = property + ".pyStyles(Header).pyBackground(Collapsed)";
      headerTextCollapsedProp = property + ".pyStyles(Header).Text(Collapsed)";
    }

    // Header height string, written as a px value for min-height, line-height and the older height
    // declarations. It is not checked, so a value of 30 simply produces 30px.
    String pyHeight = headerPg.getString(".pyHeight");

    // Body sub-page: its border, background and padding feed the .layout-body rule and several of
    // the older container rules.
    ClipboardPage bodyPg = localPage.getPage(".pyStyles(Body)");
    ClipboardPage bodyBorder = bodyPg.getPage(".pyBorder(Default)");
    ClipboardPage bodyBg = bodyPg.getPage(".pyBackground(Default)");
    ClipboardPage bodyPad = bodyPg.getPage(".pyPadding(Default)");

    String bodyBorderProp = property + ".pyStyles(Body).pyBorder(Default)";
    String bodyBgProp = property + ".pyStyles(Body).pyBackground(Default)";
    String bodyPadProp = property + ".pyStyles(Body).pyPadding(Default)";

    // Outline sub-page: its border and background style the outer wrapper, and its margin sub-page
    // gives the wrapper margin.
    ClipboardPage outlinePg = localPage.getPage(".pyStyles(Outline)");
    ClipboardPage outlineBorder = outlinePg.getPage(".pyBorder(Default)");
    ClipboardPage outlineBg = outlinePg.getPage(".pyBackground(Default)");

    String outlineBorderProp = property + ".pyStyles(Outline).pyBorder(Default)";
    String outlineBgProp = property + ".pyStyles(Outline).pyBackground(Default)";

    // Margin values are strings read from the outline's margin sub-page. They are combined with a
    // single unit string further down.
    ClipboardPage marginPg = outlinePg.getPage(".pyMargin(Default)");

    String marginTop = marginPg.getString(".pyTopMargin");
    String marginRight = marginPg.getString(".pyRightMargin");
    String marginBottom = marginPg.getString(".pyBottomMargin");
    String marginLeft = marginPg.getString(".pyLeftMargin");
    String marginAll = marginPg.getString(".pyAllMargin");
    String marginUnit = marginPg.getString(".pyUnit");
    // Scopes the .header-title rule to this container. It is cleared to empty for Standard, so
    // that rule then matches every header title.
    String headerTitleSelector = ".layout-outline"+styleName;

    // Blank margin sides default to 0. Example: right 2, left 4, the others blank, unit px and
    // pySame false give margin: 0px 2px 0px 4px.
    if ("".equals(marginLeft))
    {
      marginLeft = "0";
    }
    if ("".equals(marginRight))
    {
      marginRight = "0";
    }
    if ("".equals(marginBottom))
    {
      marginBottom = "0";
    }
    if ("".equals(marginTop))
    {
      marginTop = "0";
    }
    if ("".equals(marginAll))
    {
      marginAll = "0";
    }
    // When the margin page's pySame is set, all four sides take the all-sides value. So all 5 with
    // unit px gives margin: 5px 5px 5px 5px, whatever the per-side fields hold.
    if (marginPg.getBoolean(".pySame"))
    {
      marginTop = marginAll;
      marginBottom = marginAll;
      marginLeft = marginAll;
      marginRight = marginAll;
    }

    // Banner comment written into the generated CSS, naming the container.
    cssDoc.append("\n/************************************************************/");
    cssDoc.append("\n/* Header " + pyName);
    cssDoc.append("\n/************************************************************/");

    // These shared rules are written only while processing Standard. They appear once, for that
    // container, and are not repeated for the other containers.
    if(isStandard){
      headerTitleSelector="";
      //header common css
      cssDoc.append("\n" + ".header, .layout-fieldset {");
      cssDoc.append("\n\tposition:relative;\n}");
      cssDoc.append("\n.header-left, .header-right {");
      cssDoc.append("\n\tposition: absolute;\n\theight: 100%;\n\ttop: 0;\n\tleft: 0;\n}");
      cssDoc.append("\n.collapsible .header-bar {");
      cssDoc.append("\n\tcursor: pointer;\n}");
      cssDoc.append("\n.header-right{");
      cssDoc.append("\n\tleft: auto;\n\tright: 0;\n}");
      cssDoc.append("\n.header-element, .header-content h1, .header-content h2, .header-content h3, .header-content h4,.header-content h5,.header-content h6{");
      cssDoc.append("\n\tdisplay:inline-block;\n\tvertical-align:middle;\n}");
      cssDoc.append("\n" + ".header .icon {");
      cssDoc.append("\n\tbackground-repeat: no-repeat;background-position:right center;display:block;\n\theight: 100%; line-height: normal;\n}");
      cssDoc.append("\n" + ".header .icon-warning {");
      cssDoc.append("\n\tcursor: help;\n\tmargin-right: 2px;\n\tbackground:url('images/rfsmallerror.gif') right center no-repeat;\n\twidth: 14px;\n\theight: 13px;\n}");
      cssDoc.append("\n.header-title-table {");
      cssDoc.append("\n\tline-height: normal;\n}");

      //body css
      cssDoc.append("\n.layout-outline > .layout-body {");
      cssDoc.append("\n\tborder-top:none!important;\n}");
      cssDoc.append("\n.layout-outline > .layout-body, .layout-noheader > .layout-body {");
      cssDoc.append("\n\tzoom: 1;\n}");
    }
    // For Standard this yields the unscoped selector .header-title; for others it yields, for
    // example, .layout-outline-subheader .header-title. The left padding comes from the header
    // padding page's pyLeft, in px.
    cssDoc.append("\n " + headerTitleSelector+" .header-title {");
    cssDoc.append("\n\tpadding:0 0 0 " + pyHeaderPaddingPg.getString(".pyLeft") + "px; margin:0; border:0;\n}");

    //outline wrappers
    cssDoc.append("\n" + ".layout-outline" +styleName+ ", .layout-fieldset" +styleName+ ", .layout-noheader" +styleName+ " {");
    // Outline wrapper rule: border, background and custom attributes of the outline page. The
    // margin follows in a second rule with the same selector, so it comes after whatever pzGetCSS
    // emits here.
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, outlineBorderProp, "pzGetCSSBorder", "", outlineBorder);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, outlineBgProp, "pzGetCSSBackground", "", outlineBg);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, outlineBgProp, "pzGetCSSCustomAttributes", "", outlineBg);
    cssDoc.append("\n}");
    cssDoc.append("\n" + ".layout-outline" +styleName+ ", .layout-fieldset" +styleName+ ", .layout-noheader" +styleName+ " {");
    cssDoc.append("\n\tmargin: "+marginTop+marginUnit+" "+marginRight+marginUnit+" "+marginBottom+marginUnit+" "+marginLeft+marginUnit+";");
    cssDoc.append("\n}");

    //header bar background and border
    cssDoc.append("\n" + ".layout-outline" +styleName+ ">.header-bar,");
    // Header bar rule for the expanded state. With pySame the Collapsed selector joins this rule;
    // otherwise Collapsed gets its own rule below. The fieldset legend shares the same look.
    cssDoc.append(".layout-outline" +styleName+ ">.Expanded>.header-bar,");
    if (pySame)
    {
      cssDoc.append(".layout-outline" +styleName+ ">.Collapsed>.header-bar,");
    }
    cssDoc.append(".layout-fieldset" +styleName+ " .fieldset-legend {");
    //css to retrieve background image (if any is used)
    CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerBgExpandedProp, "pzGetCSSBackground", "", headerBgExpanded);
    // The background is rendered into the scratch buffer first. If it contains
    // background-image:none, the full background is copied. Otherwise an image is configured, and
    // only the BackgroundColor variant is written here; the Left, Middle and Right variants go
    // onto header-left, header-content and header-right further down.
    if ( tmpcssDoc.indexOf("background-image:none") != -1 ) //this means image is not used
    {
      cssDoc.append(tmpcssDoc);
    }
    else
    {
      //an image is set, so only the background color is used here
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgExpandedProp, "pzGetCSSBackground", "BackgroundColor", headerBgExpanded);
    }
    // Resets the scratch buffer, so the next background-image:none test only sees output rendered
    // after this point.
    tmpcssDoc.setLength(0);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgExpandedProp, "pzGetCSSCustomAttributes", "", headerBgExpanded);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBorderExpandedProp, "pzGetCSSBorder", "", headerBorderExpanded);
    cssDoc.append("\n}");

    // Collapsed header bar rule, built the same way from the collapsed background and border
    // pages. It exists only when the two states differ.
    if (! pySame)
    {
      // same as above but for collapsible state
      cssDoc.append("\n.layout-outline" +styleName+ ">.Collapsed>.header-bar {");
      // Same scratch test as for the expanded bar: full background if no image is used, otherwise
      // only the BackgroundColor variant.
      CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerBgCollapsedProp, "pzGetCSSBackground", "", headerBgCollapsed);
      if ( tmpcssDoc.indexOf("background-image:none") != -1 )
      {
        cssDoc.append(tmpcssDoc);
      }
      else
      {
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgCollapsedProp, "pzGetCSSBackground", "BackgroundColor", headerBgCollapsed);
      }
      tmpcssDoc.setLength(0);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgCollapsedProp, "pzGetCSSCustomAttributes", "", headerBgCollapsed);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBorderCollapsedProp, "pzGetCSSBorder", "", headerBorderCollapsed);
      cssDoc.append("\n}");
    }
    // min-height is set on all three header-bar forms, whatever pySame holds, so a header never
    // shrinks below pyHeight.
    cssDoc.append("\n" + ".layout-outline" +styleName+ ">.header-bar,");
    cssDoc.append(".layout-outline" +styleName+ ">.Expanded>.header-bar,");
    cssDoc.append(".layout-outline" +styleName+ ">.Collapsed>.header-bar {");
    cssDoc.append("\n\tmin-height: " + pyHeight + "px;");
    cssDoc.append("\n}");

    // required to be set here for proper left and right width assignment for header section and content div
    String leftWidthBar = "0";

    // leftWidthBar starts at 0 and changes only when the LeftOnRight background output has no
    // background-image:none and contains a width. For example, width:20px sets it to 20. It later
    // becomes the left margin of content in the plain header bar.
    cssDoc.append("\n" + ".layout-outline" +styleName+ ">.header-bar>.header-left {");
    CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerBgExpandedProp, "pzGetCSSBackground", "LeftOnRight", headerBgExpanded);
    cssDoc.append(tmpcssDoc);
    if ( tmpcssDoc.indexOf("background-image:none") == -1 )
    {
      // The regex runs on a snapshot of the scratch text; find() takes the first width declaration
      // that matches.
      final Matcher widthMatcher = widthPattern.matcher(tmpcssDoc.toString());
      if (widthMatcher.find())
      {
        leftWidthBar = widthMatcher.group(1);
      }
    }
    cssDoc.append("\n}");
    tmpcssDoc.setLength(0);

    // required to be set here for proper left and right width assignment for expanded state and content div
    String leftWidthExp = "0";

    // header-left rule for Expanded, and also for Collapsed when pySame is true, from the Left
    // background variant.
    cssDoc.append("\n" + ".layout-outline" +styleName+ ">.Expanded>.header-bar>.header-left");
    if (pySame)
    {
      cssDoc.append(", .layout-outline" +styleName+ ">.Collapsed>.header-bar>.header-left");
    }
    cssDoc.append(" {");
    CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerBgExpandedProp, "pzGetCSSBackground", "Left", headerBgExpanded);
    cssDoc.append(tmpcssDoc);
    cssDoc.append("\n}");
    // With no image (background-image:none present), the left width is the expand icon's pyWidth
    // and the icon is drawn as a ::before pseudo-element. With an image, the width is parsed from
    // the Left output, and it stays 0 if no width declaration is found.
    if ( tmpcssDoc.indexOf("background-image:none") != -1 )
    {
      // pyWidth is read with get and turned into text by concatenation, so the property's value is
      // used as the width exactly as stored.
      leftWidthExp = "" + pyIconExpandPg.get("pyWidth");
      bgImage = CSSGen.pzGetCSSImage(skinPage, isRTL, cssCache, "BackgroundImage", pyIconExpandPg);
      // Trace for a rendered value background-image:url('i/open.png');. image is the text after
      // the last colon, url('i/open.png');, and url is the text between the first and the last
      // single quote, i/open.png.
      image =  bgImage.substring(bgImage.lastIndexOf(":") + 1);
      url =  image.substring(image.indexOf("'") + 1, image.lastIndexOf("'"));
      // The ::before icon rule is written only for containers other than Standard, and only when a
      // URL was found. In the traced shape, image already ends in a semicolon, so the content line
      // adds none.
      if (!"".equals(styleName) && !"".equals(url))
      {
        cssDoc.append("\n" + "div.layout-outline" +styleName+ "> div.Expanded> div.header-bar>*>.icon-openclose::before{");
        cssDoc.append("\n\tcontent:"+image);
        cssDoc.append("\n\twidth:" + pyIconExpandPg.get("pyWidth")+ "px;");
        cssDoc.append("\n}");
      }
    }
    else
    {
      final Matcher widthMatcher = widthPattern.matcher(tmpcssDoc.toString());
      if (widthMatcher.find())
      {
        leftWidthExp = widthMatcher.group(1);
      }
    }
    // The collapsed left width starts as the expanded one and is replaced below only if the
    // collapsed test finds an icon width or a parsed width.
    String leftWidthCol = leftWidthExp;
    // With distinct collapsed styles, the scratch buffer is refilled with the collapsed Left
    // variant. With pySame it still holds the expanded Left output, so the test below works on
    // that same text.
    if (! pySame)
    {
      // The buffer is cleared only in this branch; clearing it for pySame as well would make the
      // test below act as if no image were set.
      tmpcssDoc.setLength(0);
      cssDoc.append("\n" + ".layout-outline" +styleName+ "> .Collapsed > .header-bar>.header-left {");
      CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerBgCollapsedProp, "pzGetCSSBackground", "Left", headerBgCollapsed);
      cssDoc.append(tmpcssDoc);
      cssDoc.append("\n}");
    }

    // second if - for collapsible state. same reason as above, something may be set for the expanded state
    // but be different for the collapsible state
    if ( tmpcssDoc.indexOf("background-image:none") != -1 )
    {
      // Mirrors the expanded case using the collapse icon. Its image is fetched through
      // pzGetCSSImageRTL instead of pzGetCSSImage, and its ::before rule targets div.Collapsed.
      leftWidthCol = "" + pyIconCollapsePg.get("pyWidth");
      bgImage = CSSGen.pzGetCSSImageRTL(skinPage, isRTL, cssCache, "BackgroundImage", pyIconCollapsePg);
      image =  bgImage.substring(bgImage.lastIndexOf(":") + 1);
      url =  image.substring(image.indexOf("'") + 1, image.lastIndexOf("'"));
      if (!"".equals(styleName) && !"".equals(url))
      {
        cssDoc.append("\n" + "div.layout-outline" +styleName+ "> div.Collapsed > div.header-bar>*>.icon-openclose::before{");
        cssDoc.append("\n\tcontent:"+image);
        cssDoc.append("\n\twidth:" + pyIconCollapsePg.get("pyWidth")+ "px;");
        cssDoc.append("\n}");
      }
    }
    else
    {
      final Matcher widthMatcher = widthPattern.matcher(tmpcssDoc.toString());
      if (widthMatcher.find())
      {
        leftWidthCol = widthMatcher.group(1);
      }
    }
    // Scratch buffer cleared before the right-side rules, so their image test does not see the
    // Left output.
    tmpcssDoc.setLength(0);

    // required to be set here for proper right width assignment for content div
    String rightWidthExp = "0";
    // The right-side width stays 0 unless the Right background variant uses an image and states a
    // width; for example, width:10px gives 10. The value becomes the right margin of the header
    // content.
    cssDoc.append("\n" + ".layout-outline" +styleName+ ">.header-bar>.header-right,");
    cssDoc.append(".layout-outline" +styleName+ ">.Expanded>.header-bar>.header-right");
    if (pySame)
    {
      cssDoc.append(", .layout-outline" +styleName+ ">.Collapsed>.header-bar>.header-right");
    }
    cssDoc.append(" {");
    CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerBgExpandedProp, "pzGetCSSBackground", "Right", headerBgExpanded);
    cssDoc.append(tmpcssDoc);
    if ( tmpcssDoc.indexOf("background-image:none") == -1 )
    {
      final Matcher widthMatcher = widthPattern.matcher(tmpcssDoc.toString());
      if (widthMatcher.find())
      {
        rightWidthExp = widthMatcher.group(1);
      }
    }
    cssDoc.append("\n}");
    tmpcssDoc.setLength(0);
    // The collapsed right width takes the expanded value, which stays in force when pySame is
    // true.
    String rightWidthCol = rightWidthExp;
    // With distinct states, a separate collapsed header-right rule is written, and its own parsed
    // width, if any, replaces the inherited value.
    if (! pySame)
    {
      cssDoc.append("\n" + ".layout-outline" +styleName+ ">.Collapsed>.header-bar>.header-right {");
      CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerBgCollapsedProp, "pzGetCSSBackground", "Right", headerBgCollapsed);
      cssDoc.append(tmpcssDoc);
      if ( tmpcssDoc.indexOf("background-image:none") == -1 )
      {
        final Matcher widthMatcher = widthPattern.matcher(tmpcssDoc.toString());
        if (widthMatcher.find())
        {
          rightWidthCol = widthMatcher.group(1);
        }
      }
      cssDoc.append("\n}");
      tmpcssDoc.setLength(0);
    }

    // Create space for the main content of the header area with (possible) right and left images added
    tmpcssDoc.setLength(0);
    // Header content gets the Middle background variant plus a line-height equal to the header
    // height, matching the min-height set on the bar.
    cssDoc.append("\n" + ".layout-outline" +styleName+ ">.header-bar>.header-content,");
    cssDoc.append(".layout-outline" +styleName+ ">.Expanded>.header-bar>.header-content");
    if( pySame)
    {
      cssDoc.append(", .layout-outline" +styleName+ ">.Collapsed>.header-bar>.header-content");
    }
    cssDoc.append(" {");
    CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerBgExpandedProp, "pzGetCSSBackground", "Middle", headerBgExpanded);
    cssDoc.append(tmpcssDoc);
    tmpcssDoc.setLength(0);
    cssDoc.append("\n\tline-height:" + pyHeight + "px;");
    cssDoc.append("\n}");

    if ( ! pySame) //same as above but for collapsed state
    {
      cssDoc.append("\n" + ".layout-outline" +styleName+ ">.Collapsed>.header-bar>.header-content {");
      // In the collapsed rule the Middle variant is written straight to cssDoc, because nothing in
      // it needs inspecting.
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgCollapsedProp, "pzGetCSSBackground", "Middle", headerBgCollapsed);
      cssDoc.append("\n\tline-height:" + pyHeight + "px;");
      cssDoc.append("\n}");
    }


    // Content margins leave room for the left and right pieces. Example: leftWidthBar 0 and
    // rightWidthExp 10 give margin:0 10px 0 0px on the plain bar; a leftWidthExp of 24 gives
    // margin:0 10px 0 24px on Expanded.
    cssDoc.append("\n" + ".layout-outline" +styleName+ ">.header-bar>.header-content {");
    cssDoc.append("\n\tmargin:0 " + rightWidthExp + "px 0 " + leftWidthBar + "px;");
    cssDoc.append("\n}");

    cssDoc.append("\n" + ".layout-outline" +styleName+ ">.Expanded>.header-bar>.header-content {");
    cssDoc.append("\n\tmargin:0 " + rightWidthExp + "px 0 " + leftWidthExp + "px;");
    cssDoc.append("\n}");

    // The collapsed margin uses the collapsed widths; with pySame these equal the expanded widths
    // unless the icon-width branch above chose the collapse icon's pyWidth.
    cssDoc.append("\n" + ".layout-outline" +styleName+ ">.Collapsed>.header-bar>.header-content {");
    cssDoc.append("\n\tmargin:0 " + rightWidthCol + "px 0 " + leftWidthCol + "px;");
    cssDoc.append("\n}");
    // css explicitly for font styling of header (applies to all states)
    cssDoc.append("\n" + ".layout-fieldset" +styleName+ ">.fieldset-legend>.header-title{");
    // The fieldset legend title uses the expanded header text for every state, followed by the
    // header's left padding.
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSFontColor", "", headerTextExpanded);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSFontWeight", "", headerTextExpanded);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSTextDecoration", "", headerTextExpanded);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSTextTransform", "", headerTextExpanded);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSFontFamily", "", headerTextExpanded);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSFontSize", "", headerTextExpanded);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSCustomAttributes", "", headerTextExpanded);
    cssDoc.append("\n\tpadding-left:" + pyHeaderPaddingPg.getString(".pyLeft") + "px");
    cssDoc.append("\n}");

    // css for header font in expanded state
    final   boolean isFromPreview = "true".equals(tools.getParamValue("bFromPreview"));
    // The New variables start as the container's own expanded and collapsed text paths and pages;
    // only the preview case below replaces them. bFromPreview must be the exact string true, so
    // any other value, or none, leaves isFromPreview false.
    String headerTextExpandedPropNew = headerTextExpandedProp;
    ClipboardPage headerTextExpandedNew = headerTextExpanded;

    String headerTextCollapsedPropNew = headerTextCollapsedProp;
    ClipboardPage headerTextCollapsedNew = headerTextCollapsed;
    // Only in preview with base heading styles on do both text paths and pages switch to the
    // skin's Heading2 text. The reference starts from the top-level page's reference and walks a
    // fixed element path.
    if(isFromPreview && pyUseBaseSettings ){

       // Inherited is inserted into the Formats name only when that element's pyInheritFromParent
       // is the exact string true. A missing value gives the plain Formats path.
       boolean  inheritBaseSettings =  "true".equals(skinPage.getStringIfPresent(".pyElements(43).pyInheritFromParent"));
       headerTextExpandedPropNew = headerTextCollapsedPropNew = localPage.getTopLevelPage().getReference() +  ".pyElements(43).py"+ (inheritBaseSettings ? "Inherited":"") +"Formats(1).pyStyles(Default).pyText(Heading2)";
       // findPage resolves the reference built above; the resulting page serves both the expanded
       // and the collapsed headings.
       headerTextExpandedNew = headerTextCollapsedNew = tools.findPage(headerTextExpandedPropNew);
     }

    // Heading rules are skipped for Standard (empty styleName), and also when base heading styles
    // are on outside preview; in both cases no h1 to h6 title rule is written here.
    if ( "".equals(styleName)|| (pyUseBaseSettings && !isFromPreview))
    {
      // do nothing on standard
    }
    else
    {
      // One rule covers h1 to h6 header titles, both directly under the container and inside a
      // .collapsible descendant. It uses the expanded text page, which may be the Heading2
      // substitute.
      cssDoc.append("\n" + ".layout-outline" +styleName+ " > .header > .header-content > h1.header-title,");
      cssDoc.append(".layout-outline" +styleName+ " > .header > .header-content > h2.header-title,");
      cssDoc.append(".layout-outline" +styleName+ " > .header > .header-content > h3.header-title,");
      cssDoc.append(".layout-outline" +styleName+ " > .header > .header-content > h4.header-title,");
      cssDoc.append(".layout-outline" +styleName+ " > .header > .header-content > h5.header-title,");
      cssDoc.append(".layout-outline" +styleName+ " > .header > .header-content > h6.header-title,");
      //overrides if set in .collapsible class if present
      cssDoc.append(".layout-outline" +styleName+ " .collapsible > .header > .header-content > h1.header-title,");
      cssDoc.append(".layout-outline" +styleName+ " .collapsible > .header > .header-content > h2.header-title,");
      cssDoc.append(".layout-outline" +styleName+ " .collapsible > .header > .header-content > h3.header-title,");
      cssDoc.append(".layout-outline" +styleName+ " .collapsible > .header > .header-content > h4.header-title,");
      cssDoc.append(".layout-outline" +styleName+ " .collapsible > .header > .header-content > h5.header-title,");
      cssDoc.append(".layout-outline" +styleName+ " .collapsible > .header > .header-content > h6.header-title");
      cssDoc.append("{");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedPropNew, "pzGetCSSFontColor", "", headerTextExpandedNew);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedPropNew, "pzGetCSSFontWeight", "", headerTextExpandedNew);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedPropNew, "pzGetCSSTextDecoration", "", headerTextExpandedNew);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedPropNew, "pzGetCSSTextTransform", "", headerTextExpandedNew);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedPropNew, "pzGetCSSFontFamily", "", headerTextExpandedNew);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedPropNew, "pzGetCSSFontSize", "", headerTextExpandedNew);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedPropNew, "pzGetCSSCustomAttributes", "", headerTextExpandedNew);
      cssDoc.append("\n\tpadding-left:" + pyHeaderPaddingPg.getString(".pyLeft") + "px");
      cssDoc.append("\n}");


      // The collapsed heading rule is written only when the header states differ. It uses the
      // collapsed text page, which is the same Heading2 page when the preview substitution
      // applied.
      if (! pySame)
      {
        // css for header font in collapsed state
        cssDoc.append("\n" + ".layout-outline" +styleName+ ">.Collapsed > .header > .header-content > h1.header-title,");
        cssDoc.append(".layout-outline" +styleName+ ">.Collapsed > .header > .header-content > h2.header-title,");
        cssDoc.append(".layout-outline" +styleName+ ">.Collapsed > .header > .header-content > h3.header-title,");
        cssDoc.append(".layout-outline" +styleName+ ">.Collapsed > .header > .header-content > h4.header-title,");
        cssDoc.append(".layout-outline" +styleName+ ">.Collapsed > .header > .header-content > h5.header-title,");
        cssDoc.append(".layout-outline" +styleName+ ">.Collapsed > .header > .header-content > h6.header-title");
        cssDoc.append("{");
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedPropNew, "pzGetCSSFontColor", "", headerTextCollapsedNew);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedPropNew, "pzGetCSSFontWeight", "", headerTextCollapsedNew);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedPropNew, "pzGetCSSTextDecoration", "", headerTextCollapsedNew);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedPropNew, "pzGetCSSTextTransform", "", headerTextCollapsedNew);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedPropNew, "pzGetCSSFontFamily", "", headerTextCollapsedNew);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedPropNew, "pzGetCSSFontSize", "", headerTextCollapsedNew);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedPropNew, "pzGetCSSCustomAttributes", "", headerTextCollapsedNew);
        cssDoc.append("\n\tpadding-left:" + pyHeaderPaddingPg.getString(".pyLeft") + "px");
        cssDoc.append("\n}");
      }
    }

    //body wrapper
    cssDoc.append("\n" + ".layout-outline" +styleName+ ">.layout-body,");
    // Body rule shared by outlined and header-less containers: padding, background, custom
    // attributes and border from the body page.
    cssDoc.append(".layout-noheader" +styleName+ ">.layout-body {");
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyPadProp, "pzGetCSSPadding", "", bodyPad);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgProp, "pzGetCSSBackground", "", bodyBg);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgProp, "pzGetCSSCustomAttributes", "", bodyBg);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBorderProp, "pzGetCSSBorder", "", bodyBorder);
    cssDoc.append("\n}");

    // remove cached keys/values that were put in as part of generating this section
    if(resetSetGradientFalseForColor)
    {
       // The flag is removed only if this call added it. This happens before the dispatch below,
       // so the older rules render without the flag unless the caller had set it.
       cssCache.remove("setGradientFalseForColor");
    }
    // Drops cssCache entries whose keys join a background path with a method name, one of the
    // modifiers used above (Middle, Left, Right, LeftOnRight, BackgroundColor or none) and false.
    // This covers both header states and the body and outline backgrounds, so those entries do not
    // carry over to later generation that uses the same keys.
    cssCache.remove(headerBgExpandedProp + "pzGetCSSBackgroundMiddlefalse");
    cssCache.remove(headerBgExpandedProp + "pzGetCSSBackgroundLeftfalse");
    cssCache.remove(headerBgExpandedProp + "pzGetCSSBackgroundRightfalse");
    cssCache.remove(headerBgExpandedProp + "pzGetCSSBackgroundLeftOnRightfalse");
    cssCache.remove(headerBgExpandedProp + "pzGetCSSBackgroundBackgroundColorfalse");
    cssCache.remove(headerBgExpandedProp + "pzGetCSSBackgroundfalse");
    cssCache.remove(headerBgCollapsedProp + "pzGetCSSBackgroundMiddlefalse");
    cssCache.remove(headerBgCollapsedProp + "pzGetCSSBackgroundLeftfalse");
    cssCache.remove(headerBgCollapsedProp + "pzGetCSSBackgroundRightfalse");
    cssCache.remove(headerBgCollapsedProp + "pzGetCSSBackgroundLeftOnRightfalse");
    cssCache.remove(headerBgCollapsedProp + "pzGetCSSBackgroundBackgroundColorfalse");
    cssCache.remove(headerBgCollapsedProp + "pzGetCSSBackgroundfalse");
    cssCache.remove(bodyBgProp + "pzGetCSSBackgroundfalse");
    cssCache.remove(outlineBgProp + "pzGetCSSBackgroundfalse");

    // The older class names follow, chosen by the exact pyName. Custom and the two hidden types
    // hand off to their own methods. Outline hands off and then returns at once, which skips the
    // expanded-state rules, the cache publishing and all state rules.
    if ("Custom".equals(pyName))
    {
      generateCustomHeader(cssDoc, skinPage, isRTL, cssCache, property, localPage);
    }
    else if ("Standard Hidden".equals(pyName)||   "Sub Hidden".equals(pyName))
    {
      generateHiddenHeader(cssDoc, skinPage, isRTL, cssCache, property, localPage);
    }
    else if ("Outline".equals(pyName))
    {
      generateOutlineHeader(cssDoc, skinPage, isRTL, cssCache, property, localPage);
      // Returning here means an Outline container publishes no layoutsHeader entries to cssCache
      // and gets no Hover, Focus or Active rules.
      return;
    }
    else if ("Standard".equals(pyName))
    {
      // Standard: a table-based box, title bar pieces and data styles, mostly from the collapsed
      // pages. The expanded counterparts are written after this if-chain. The box margin repeats
      // the outline margin computed above.
      cssDoc.append("\n" + ".tableBoxStyle{");
      cssDoc.append("\n\twidth: 100%;");
      cssDoc.append("\n\tmargin: "+marginTop+marginUnit+" "+marginRight+marginUnit+" "+marginBottom+marginUnit+" "+marginLeft+marginUnit+";");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, outlineBorderProp, "pzGetCSSBorder", "", outlineBorder);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, outlineBgProp, "pzGetCSSBackground", "", outlineBg);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, outlineBgProp, "pzGetCSSCustomAttributes", "", outlineBg);
      cssDoc.append("\n}");
      // Collapsed title-bar borders use the collapsed border page; when pySame is true this is the
      // expanded border.
      cssDoc.append("\n" + ".tableBoxStyle .titleBarBorderCollapsed{");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBorderCollapsedProp, "pzGetCSSBorder", "", headerBorderCollapsed);
      cssDoc.append("\n}");
      cssDoc.append("\n" + ".harnessContent .titleBarBorderCollapsed{");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBorderCollapsedProp, "pzGetCSSBorder", "", headerBorderCollapsed);
      cssDoc.append("\n}");
      cssDoc.append("\n" + ".tableBoxStyle .titleBarBorderCollapsed{");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBorderCollapsedProp, "pzGetCSSBorder", "", headerBorderCollapsed);
      cssDoc.append("\n}");
      cssDoc.append("\n" + ".titleBarIconSPAN {\n\tdisplay:block;");
      // The expanded background's pyOption decides the icon span. For any option other than image
      // it shows the collapse icon from its path and width. For image it becomes a 1px-high spacer
      // as wide as the pyImageLeft image.
      if (!"image".equals(headerBgExpanded.getString("pyOption")))
      {
        cssDoc.append("\n\tbackground-image:url('" + pyIconCollapsePg.get("pyPath")+ "');");
        cssDoc.append("\n\twidth:" + pyIconCollapsePg.get("pyWidth")  + "px;");
        cssDoc.append("\n\tbackground-repeat: no-repeat;\n\tbackground-position:6px 0px;");
      }
      else
      {
        cssDoc.append("\n\theight:1px;\n\tfont-size:1px;");
        cssDoc.append("\n\twidth:" + headerBgExpanded.getPage("pyImageLeft").getString("pyWidth") + "px;");
      }
      cssDoc.append("\n}");
      // Collapsed icon cell: a fixed 30px width, the header height, and the Left variant of the
      // collapsed background with its custom attributes.
      cssDoc.append("\n" + ".titleBarIconCollapsed{ /* Collapsed icon */\n\twidth: 30px;\n\tcursor: pointer;");
      cssDoc.append("\n\theight: " + pyHeight + "px;");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgCollapsedProp, "pzGetCSSBackground", "Left", headerBgCollapsed);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgCollapsedProp, "pzGetCSSCustomAttributes", "Left", headerBgCollapsed);
      cssDoc.append("\n}");
      // Title bar middle: the Middle variant of the collapsed background, the header height and
      // the header's left padding.
      cssDoc.append("\n" + ".titleBarBackground{ /* Background of title bar */ \n\tpadding: 0px 0px 0px 0px;");
      cssDoc.append("\n\theight: " + pyHeight + "px;");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgCollapsedProp, "pzGetCSSBackground", "Middle", headerBgCollapsed);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgCollapsedProp, "pzGetCSSCustomAttributes", "Middle", headerBgCollapsed);
      cssDoc.append("\n\tpadding-left:" + pyHeaderPaddingPg.getString(".pyLeft") + "px");
      cssDoc.append("\n}");
      // Right cap of the title bar: a fixed 5px width with the Right variant of the collapsed
      // background.
      cssDoc.append("\n" + ".titleBarRight{ /* Title bar right side */\n\twidth: 5px;\n\tfont-size: 1px;");
      cssDoc.append("\n\theight: " + pyHeight + "px;");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgCollapsedProp, "pzGetCSSBackground", "Right", headerBgCollapsed);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgCollapsedProp, "pzGetCSSCustomAttributes", "Right", headerBgCollapsed);
      cssDoc.append("\n}");
      // The title label resets transform, border, margin and padding first, then applies all
      // collapsed text styles on top.
      cssDoc.append("\n" + ".titleBarLabelStyle, .titleBarLabelStyle td{ /* Title bar Label*/\n\ttext-transform: none;\n\tvertical-align: middle;\n\tborder: 0px;\n\tmargin: 0px;\n\tpadding: 0px;");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSFontColor", "", headerTextCollapsed);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSFontWeight", "", headerTextCollapsed);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSTextDecoration", "", headerTextCollapsed);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSTextTransform", "", headerTextCollapsed);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSFontFamily", "", headerTextCollapsed);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSFontSize", "", headerTextCollapsed);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSCustomAttributes", "", headerTextCollapsed);
      cssDoc.append("\n}");
      cssDoc.append("\n" + ".titleBarDataLabelStyle, .titleBarDataLabelStyle td{ /* Title bar label (header elements) */\n\tvertical-align: middle;");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSFontColor", "", headerTextCollapsed);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSFontFamily", "", headerTextCollapsed);
      // The font size comes from two cssCache entries that this class never stores; they are read
      // as left by earlier steps of the same run, and the casts expect a String path and a
      // ClipboardPage.
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, (String)cssCache.get("GeneralLabelsTextLabelProp"), "pzGetCSSFontSize", "", (ClipboardPage)cssCache.get("GeneralLabelsTextLabelPage"));
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSCustomAttributes", "", headerTextCollapsed);
      cssDoc.append("\n}");
      // Inner container for expandable divs: body background, custom attributes, only the Bottom
      // border variant, and body padding.
      cssDoc.append("\n" + ".expandInnerDivStyle { /* Container for ALL expandable divs  */\n");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgProp, "pzGetCSSBackground", "", bodyBg);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgProp, "pzGetCSSCustomAttributes", "", bodyBg);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBorderProp, "pzGetCSSBorder", "Bottom", bodyBorder);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyPadProp, "pzGetCSSPadding", "", bodyPad);
      cssDoc.append("\n}");
      cssDoc.append("\n* html .expandInnerDivStyle, * html .expandInnerTabStyle {  width: 100%; }");
      // Value styling of title-bar data mixes the header text (color, family, custom attributes)
      // with the Inputs normal-text entries from cssCache for weight, decoration, transform and
      // size.
      cssDoc.append("\n" + ".titleBarDataValueStyle, .titleBarDataValueStyle td, .titleBarDataValueStyleExpanded, .titleBarDataValueStyleExpanded td { /*  Title bar value (header elements) */");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSFontColor", "", headerTextCollapsed);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSFontFamily", "", headerTextCollapsed);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, (String)cssCache.get("InputsNormalTextProp"), "pzGetCSSFontWeight", "", (ClipboardPage)cssCache.get("InputsNormalTextPage"));
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, (String)cssCache.get("InputsNormalTextProp"), "pzGetCSSTextDecoration", "", (ClipboardPage)cssCache.get("InputsNormalTextPage"));
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, (String)cssCache.get("InputsNormalTextProp"), "pzGetCSSTextTransform", "", (ClipboardPage)cssCache.get("InputsNormalTextPage"));
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, (String)cssCache.get("InputsNormalTextProp"), "pzGetCSSFontSize", "", (ClipboardPage)cssCache.get("InputsNormalTextPage"));
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSCustomAttributes", "", headerTextCollapsed);
      cssDoc.append("\n}");
      // Vertical alignment for the value classes is written as separate fixed rules, after the
      // styled rule that shares the same selectors.
      cssDoc.append("\n" + ".titleBarDataValueStyle, .titleBarDataValueStyle td {" +
                    "\n\tvertical-align: middle;\n}");
      cssDoc.append("\n" + ".titleBarDataValueStyleExpanded, .titleBarDataValueStyleExpanded td {" +
                    "\n\tvertical-align: middle;\n}");

    }
    else if ("Sub".equals(pyName))
    {
      // Sub: collapsed-state group box styles. As with Standard, margin, border and background of
      // the box come from the outline page, and the body containers use the body page.
      cssDoc.append("\n/************************************************************/");
      cssDoc.append("\n/* Sub-section header and body  - Collapsed state");
      cssDoc.append("\n/************************************************************/");
      cssDoc.append("\n" + ".groupBoxStyle .titleBarBorderCollapsed{");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBorderCollapsedProp, "pzGetCSSBorder", "", headerBorderCollapsed);
      cssDoc.append("\n}");
      cssDoc.append("\n" + ".sectionBodyContainerSubHead { /* section with sub header */\n");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgProp, "pzGetCSSBackground", "", bodyBg);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgProp, "pzGetCSSCustomAttributes", "", bodyBg);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBorderProp, "pzGetCSSBorder", "Bottom", bodyBorder);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyPadProp, "pzGetCSSPadding", "", bodyPad);
      cssDoc.append("\n}");
      // The sub-section container keeps a fixed padding and takes background, custom attributes
      // and the Bottom border from the body page.
      cssDoc.append("\n" + ".subSectionContainerStyle{ /* container */\n\tpadding: 1px 5px 1px 10px;");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgProp, "pzGetCSSBackground", "", bodyBg);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgProp, "pzGetCSSCustomAttributes", "", bodyBg);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBorderProp, "pzGetCSSBorder", "Bottom", bodyBorder);
      cssDoc.append("\n}");
      // margin: 0px is followed by the configured margin in the same rule, so the configured value
      // is the one the browser applies.
      cssDoc.append("\n" + ".groupBoxStyle {\n\twidth: 100%;\n\tmargin: 0px;");
      cssDoc.append("\n\tmargin: "+marginTop+marginUnit+" "+marginRight+marginUnit+" "+marginBottom+marginUnit+" "+marginLeft+marginUnit+";");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, outlineBorderProp, "pzGetCSSBorder", "", outlineBorder);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, outlineBgProp, "pzGetCSSBackground", "", outlineBg);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, outlineBgProp, "pzGetCSSCustomAttributes", "", outlineBg);
      cssDoc.append("\n}");

      // Unlike Standard, the Sub icon span always shows the collapse icon, whatever the background
      // option.
      cssDoc.append("\n" + ".groupTitleBarIconSPAN{\n\tdisplay:block;");
      cssDoc.append("\n\tbackground-image:url('" + pyIconCollapsePg.get("pyPath")+ "');");
      cssDoc.append("\n\twidth:" + pyIconCollapsePg.get("pyWidth")  + "px;");
      cssDoc.append("\n\tbackground-repeat: no-repeat;\n\tbackground-position:6px 0px;");
      cssDoc.append("\n}");
      // The Sub title-bar pieces add the collapsed header font family, size and custom attributes
      // to the Left, Middle and Right background cells.
      cssDoc.append("\n" + ".groupTitleBarIconCollapsed{ /* Collapsed icon */\n\twidth: 30px;\n\tcursor: pointer;");
      cssDoc.append("\n\theight: " + pyHeight + "px;");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgCollapsedProp, "pzGetCSSBackground", "Left", headerBgCollapsed);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgCollapsedProp, "pzGetCSSCustomAttributes", "Left", headerBgCollapsed);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSFontFamily", "", headerTextCollapsed);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSCustomAttributes", "", headerTextCollapsed);
      cssDoc.append("\n}");
      cssDoc.append("\n" + ".groupTitleBarBackground{ /* Background of title bar */\n\tcursor: default;");
      cssDoc.append("\n\theight: " + pyHeight + "px;");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgCollapsedProp, "pzGetCSSBackground", "Middle", headerBgCollapsed);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgCollapsedProp, "pzGetCSSCustomAttributes", "Middle", headerBgCollapsed);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSFontFamily", "", headerTextCollapsed);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSFontSize", "", headerTextCollapsed);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSCustomAttributes", "", headerTextCollapsed);
      cssDoc.append("\n\tpadding-left:" + pyHeaderPaddingPg.getString(".pyLeft") + "px");
      cssDoc.append("\n}");
      cssDoc.append("\n" + ".groupTitleBarRight{ /* Title bar right side */\n\twidth: 5px;\n\tcursor: default;");
      cssDoc.append("\n\theight: " + pyHeight + "px;");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgCollapsedProp, "pzGetCSSBackground", "Right", headerBgCollapsed);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgCollapsedProp, "pzGetCSSCustomAttributes", "Right", headerBgCollapsed);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSFontFamily", "", headerTextCollapsed);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSFontSize", "", headerTextCollapsed);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSCustomAttributes", "", headerTextCollapsed);
      cssDoc.append("\n}");
      // The group title resets transform, alignment and spacing, then applies every collapsed text
      // style.
      cssDoc.append("\n" + ".groupTitleBarTitleStyle{ /* Title Bar Title */\n\ttext-transform: none;\n\ttext-align:left;\n\tfont-style: normal;\n\tborder:0px;\n\tmargin:0px;\n\tpadding:0px 5px 0px 0px;");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSFontFamily", "", headerTextCollapsed);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSFontSize", "", headerTextCollapsed);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSFontWeight", "", headerTextCollapsed);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSTextDecoration", "", headerTextCollapsed);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSTextTransform", "", headerTextCollapsed);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSFontColor", "", headerTextCollapsed);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSCustomAttributes", "", headerTextCollapsed);
      cssDoc.append("\n}");
      // The group label takes size, weight, decoration and transform from the General labels cache
      // entries, and family, color and custom attributes from the collapsed header text.
      cssDoc.append("\n" + ".groupTitleBarLabelStyle{ /* Title bar Label */\n\ttext-align:left;");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, (String)cssCache.get("GeneralLabelsTextLabelProp"), "pzGetCSSFontSize", "", (ClipboardPage)cssCache.get("GeneralLabelsTextLabelPage"));
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, (String)cssCache.get("GeneralLabelsTextLabelProp"), "pzGetCSSFontWeight", "", (ClipboardPage)cssCache.get("GeneralLabelsTextLabelPage"));
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, (String)cssCache.get("GeneralLabelsTextLabelProp"), "pzGetCSSTextDecoration", "", (ClipboardPage)cssCache.get("GeneralLabelsTextLabelPage"));
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, (String)cssCache.get("GeneralLabelsTextLabelProp"), "pzGetCSSTextTransform", "", (ClipboardPage)cssCache.get("GeneralLabelsTextLabelPage"));
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSFontFamily", "", headerTextCollapsed);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSFontColor", "", headerTextCollapsed);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSCustomAttributes", "", headerTextCollapsed);
      cssDoc.append("\n}");
      // Data values take their family from the header text and the rest from the Inputs
      // normal-text cache entries.
      cssDoc.append("\n" + ".groupTitleBarDataStyle, .groupTitleBarDataStyleExpanded { /*  Title bar value (header elements) */\n\ttext-align:left;");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSFontFamily", "", headerTextCollapsed);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, (String)cssCache.get("InputsNormalTextProp"), "pzGetCSSFontWeight", "", (ClipboardPage)cssCache.get("InputsNormalTextPage"));
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, (String)cssCache.get("InputsNormalTextProp"), "pzGetCSSTextDecoration", "", (ClipboardPage)cssCache.get("InputsNormalTextPage"));
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, (String)cssCache.get("InputsNormalTextProp"), "pzGetCSSTextTransform", "", (ClipboardPage)cssCache.get("InputsNormalTextPage"));
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, (String)cssCache.get("InputsNormalTextProp"), "pzGetCSSFontSize", "", (ClipboardPage)cssCache.get("InputsNormalTextPage"));
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, (String)cssCache.get("InputsNormalTextProp"), "pzGetCSSFontColor", "", (ClipboardPage)cssCache.get("InputsNormalTextPage"));
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSCustomAttributes", "", headerTextCollapsed);
      cssDoc.append("\n}");
    }
    else if ("A".equals(pyName)||"B".equals(pyName)||"C".equals(pyName)||"D".equals(pyName) )
    {
      // A to D share one template, with a banner naming the group. Small differences follow per
      // letter: D uses 13px widths, A adds width:100% to the backgrounds and a 20px expanded right
      // cell, and B adds margin-left: 0px to the group box.
      cssDoc.append("\n\n/* Sub Header Group " + pyName + " */");
      // The prefix is the lower-case letter plus an underscore, so B gives classes such as
      // .b_groupTitleBarIconSPAN.
      String prefix = pyName.toLowerCase()+"_";
      cssDoc.append("\n" + "."+prefix+"groupTitleBarIconSPANNoExpand{\n\tdisplay:block;\n\twidth: 15px;\n\tbackground-color: transparent;");
      cssDoc.append("\n\tbackground-image:url(../templateimages/blank.gif);\n\tbackground-repeat: no-repeat;\n\tbackground-position:right center;");
      cssDoc.append("\n\theight: " + pyHeight + "px;");
      // With an image background, the no-expand span width is replaced by the LeftOnRight image
      // width, written after the fixed 15px so it takes effect.
      if("image".equals(headerBgExpanded.getString("pyOption"))){
        cssDoc.append("\n\twidth:" + headerBgExpanded.getPage("pyImageLeftOnRight").getString("pyWidth") + "px;");
      }
      cssDoc.append("\n}");

      // The collapsed and expanded icon spans show their icons only when the background option is
      // not image; with image both shrink to 1px by 1px.
      cssDoc.append("\n" + "."+prefix+"groupTitleBarIconSPAN{\n\tdisplay:block;");
      if (!"image".equals(headerBgExpanded.getString("pyOption")))
      {
        cssDoc.append("\n\theight: " + pyHeight + "px;");
        cssDoc.append("\n\tbackground-image:url('" + pyIconCollapsePg.get("pyPath")+ "');");
        cssDoc.append("\n\twidth:" + pyIconCollapsePg.get("pyWidth")  + "px;");
        cssDoc.append("\n\tbackground-repeat: no-repeat;\n\tbackground-position:right center;");
      }
      else
      {
        cssDoc.append("\n\theight: 1px;\n\twidth:1px;");
      }
      cssDoc.append("\n}");
      cssDoc.append("\n" + "."+prefix+"groupTitleBarIconSPANExpanded {\n\tdisplay:block;");
      if (!"image".equals(headerBgExpanded.getString("pyOption")))
      {
        cssDoc.append("\n\theight: " + pyHeight + "px;");
        cssDoc.append("\n\tbackground-image:url('" + pyIconExpandPg.get("pyPath")+ "');");
        cssDoc.append("\n\twidth:" + pyIconExpandPg.get("pyWidth") + "px;");
        cssDoc.append("\n\tbackground-repeat: no-repeat;\n\tbackground-position:right center;");
      }
      else
      {
        cssDoc.append("\n\theight: 1px;\n\twidth:1px;");
      }
      cssDoc.append("\n}");
      // The collapsed-border class is written twice for A to D: here with the expanded border, and
      // again further down with the collapsed border. In CSS the later rule takes precedence for
      // any property both set.
      cssDoc.append("\n" + "."+prefix+"groupBoxStyle .titleBarBorderCollapsed{\n\t");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBorderExpandedProp, "pzGetCSSBorder", "", headerBorderExpanded);
      cssDoc.append("\n}");
      // No-expand title cell: 15px wide at the header height, with the LeftOnRight variant of the
      // expanded background.
      cssDoc.append("\n"+"."+prefix+"groupTitleBarNoExpand{ /* Title bar is not expandable */\n\twidth: 15px;\n\theight: " + pyHeight + "px;\n\tcursor: default;");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgExpandedProp, "pzGetCSSBackground", "LeftOnRight", headerBgExpanded);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgExpandedProp, "pzGetCSSCustomAttributes", "LeftOnRight", headerBgExpanded);
      cssDoc.append("\n}");
      // The expanded icon cell is 13px wide for D and 15px wide for A, B and C.
      if ("D".equals(pyName))
      {
        cssDoc.append("\n" + "."+prefix+"groupTitleBarIconExpanded{/* Expanded icon */\n\twidth: 13px;\n\tcursor: pointer;");
      }
      else
      {
        cssDoc.append("\n" + "."+prefix+"groupTitleBarIconExpanded{/* Expanded icon */\n\twidth: 15px;\n\tcursor: pointer;");
      }
      cssDoc.append("\n\theight: " + pyHeight + "px;");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgExpandedProp, "pzGetCSSBackground", "Left", headerBgExpanded);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgExpandedProp, "pzGetCSSCustomAttributes", "Left", headerBgExpanded);
      cssDoc.append("\n}");
      // The expanded middle cell takes the Middle variant and the header's left padding; only A
      // also forces full width.
      cssDoc.append("\n" + "."+prefix+"groupTitleBarBackgroundExpanded{ /* Expanded Background of title bar */\n\tcursor: default;");
      cssDoc.append("\n\theight: " + pyHeight + "px;");
      if ("A".equals(pyName))
      {
        cssDoc.append("\n\twidth:100%;");
      }
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgExpandedProp, "pzGetCSSBackground", "Middle", headerBgExpanded);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgExpandedProp, "pzGetCSSCustomAttributes", "Middle", headerBgExpanded);
      cssDoc.append("\n\tpadding-left:" + pyHeaderPaddingPg.getString(".pyLeft") + "px");
      cssDoc.append("\n}");
      cssDoc.append("\n"+"."+prefix+"groupBoxStyle .titleBarBorderCollapsed{\n\t");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBorderCollapsedProp, "pzGetCSSBorder", "", headerBorderCollapsed);
      cssDoc.append("\n}");
      // Expanded right cell width: 20px for A, 13px for D, 15px otherwise. In the collapsed right
      // cell below, D is 13px and the others are 20px.
      cssDoc.append("\n" + "."+prefix+"groupTitleBarRightExpanded{ /* Expanded Title bar right side */\n\tcursor: default;");
      if ("A".equals(pyName))
      {
        cssDoc.append("\n\twidth: 20px;");
      }
      else if ("D".equals(pyName))
      {
        cssDoc.append("\n\twidth: 13px;");
      }
      else
      {
        cssDoc.append("\n\twidth: 15px;");
      }
      cssDoc.append("\n\theight: " + pyHeight + "px;");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgExpandedProp, "pzGetCSSBackground", "Right", headerBgExpanded);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgExpandedProp, "pzGetCSSCustomAttributes", "Right", headerBgExpanded);
      cssDoc.append("\n}");
      cssDoc.append("\n" + "."+prefix+"groupTitleBarIconCollapsed{ /* Collapsed icon */\n\tcursor: pointer;");
      if ("D".equals(pyName))
      {
        cssDoc.append("\n\twidth: 13px;");
      }
      else
      {
        cssDoc.append("\n\twidth: 15px;");
      }
      cssDoc.append("\n\theight: " + pyHeight + "px;");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgCollapsedProp, "pzGetCSSBackground", "Left", headerBgCollapsed);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgCollapsedProp, "pzGetCSSCustomAttributes", "Left", headerBgCollapsed);
      cssDoc.append("\n}");
      cssDoc.append("\n" + "."+prefix+"groupTitleBarBackground{ /* Background of title bar */\n\tcursor: default;");
      cssDoc.append("\n\theight: " + pyHeight + "px;");
      if ("A".equals(pyName))
      {
        cssDoc.append("\n\twidth:100%;");
      }
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgCollapsedProp, "pzGetCSSBackground", "Middle", headerBgCollapsed);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgCollapsedProp, "pzGetCSSCustomAttributes", "Middle", headerBgCollapsed);
      cssDoc.append("\n\tpadding-left:" + pyHeaderPaddingPg.getString(".pyLeft") + "px");
      cssDoc.append("\n}");
      cssDoc.append("\n" + "."+prefix+"groupTitleBarRight{ /* Title bar right side */\n\tcursor: default;");
      if ("D".equals(pyName))
      {
        cssDoc.append("\n\twidth: 13px;");
      }
      else
      {
        cssDoc.append("\n\twidth: 20px;");
      }
      cssDoc.append("\n\theight: " + pyHeight + "px;");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgCollapsedProp, "pzGetCSSBackground", "Right", headerBgCollapsed);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgCollapsedProp, "pzGetCSSCustomAttributes", "Right", headerBgCollapsed);
      cssDoc.append("\n}");
      // Collapsed title text: fixed reset values followed by every collapsed header text style.
      cssDoc.append("\n" + "."+prefix+"groupTitleBarTitleStyle{\n\ttext-transform: none;\n\ttext-align: left;\n\tpadding-right: 5px;\n\tfont-style: normal;");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSFontFamily", "", headerTextCollapsed);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSFontWeight", "", headerTextCollapsed);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSTextDecoration", "", headerTextCollapsed);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSTextTransform", "", headerTextCollapsed);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSFontSize", "", headerTextCollapsed);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSFontColor", "", headerTextCollapsed);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSCustomAttributes", "", headerTextCollapsed);
      cssDoc.append("\n}");
      cssDoc.append("\n" + "."+prefix+"groupTitleBarLabelStyle{ /* Title bar Label */\n\ttext-align:left;");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, (String)cssCache.get("GeneralLabelsTextLabelProp"), "pzGetCSSFontSize", "", (ClipboardPage)cssCache.get("GeneralLabelsTextLabelPage"));
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, (String)cssCache.get("GeneralLabelsTextLabelProp"), "pzGetCSSFontWeight", "", (ClipboardPage)cssCache.get("GeneralLabelsTextLabelPage"));
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, (String)cssCache.get("GeneralLabelsTextLabelProp"), "pzGetCSSTextDecoration", "", (ClipboardPage)cssCache.get("GeneralLabelsTextLabelPage"));
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, (String)cssCache.get("GeneralLabelsTextLabelProp"), "pzGetCSSTextTransform", "", (ClipboardPage)cssCache.get("GeneralLabelsTextLabelPage"));
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSFontFamily", "", headerTextCollapsed);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSFontColor", "", headerTextCollapsed);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSCustomAttributes", "", headerTextCollapsed);
      cssDoc.append("\n}");
      // The expanded title uses the expanded text page and ends with padding-left:0px instead of
      // the header padding.
      cssDoc.append("\n" + "."+prefix+"groupTitleBarTitleStyleExpanded{\n\ttext-transform: none;\n\ttext-align: left;\n\tpadding-right: 5px;\n\tfont-style: normal;");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSFontFamily", "", headerTextExpanded);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSFontWeight", "", headerTextExpanded);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSTextDecoration", "", headerTextExpanded);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSTextTransform", "", headerTextExpanded);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSFontSize", "", headerTextExpanded);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSFontColor", "", headerTextExpanded);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSCustomAttributes", "", headerTextExpanded);
      cssDoc.append("\n\tpadding-left:0px;");
      cssDoc.append("\n}");
      cssDoc.append("\n" + "."+prefix+"groupTitleBarLabelStyleExpanded {\n\ttext-align:left;");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, (String)cssCache.get("GeneralLabelsTextLabelProp"), "pzGetCSSFontSize", "", (ClipboardPage)cssCache.get("GeneralLabelsTextLabelPage"));
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, (String)cssCache.get("GeneralLabelsTextLabelProp"), "pzGetCSSFontWeight", "", (ClipboardPage)cssCache.get("GeneralLabelsTextLabelPage"));
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, (String)cssCache.get("GeneralLabelsTextLabelProp"), "pzGetCSSTextDecoration", "", (ClipboardPage)cssCache.get("GeneralLabelsTextLabelPage"));
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, (String)cssCache.get("GeneralLabelsTextLabelProp"), "pzGetCSSTextTransform", "", (ClipboardPage)cssCache.get("GeneralLabelsTextLabelPage"));
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSFontFamily", "", headerTextExpanded);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSFontColor", "", headerTextExpanded);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSCustomAttributes", "", headerTextExpanded);
      cssDoc.append("\n}");
      // The data style covers both collapsed and expanded value classes and draws weight,
      // decoration, transform, size and color from the Inputs normal-text entries.
      cssDoc.append("\n" + "."+prefix+"groupTitleBarDataStyle, ."+prefix+"groupTitleBarDataStyleExpanded { /*  Title bar value (header elements) */\n\ttext-align:left;");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSFontFamily", "", headerTextCollapsed);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, (String)cssCache.get("InputsNormalTextProp"), "pzGetCSSFontWeight", "", (ClipboardPage)cssCache.get("InputsNormalTextPage"));
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, (String)cssCache.get("InputsNormalTextProp"), "pzGetCSSTextDecoration", "", (ClipboardPage)cssCache.get("InputsNormalTextPage"));
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, (String)cssCache.get("InputsNormalTextProp"), "pzGetCSSTextTransform", "", (ClipboardPage)cssCache.get("InputsNormalTextPage"));
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, (String)cssCache.get("InputsNormalTextProp"), "pzGetCSSFontSize", "", (ClipboardPage)cssCache.get("InputsNormalTextPage"));
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, (String)cssCache.get("InputsNormalTextProp"), "pzGetCSSFontColor", "", (ClipboardPage)cssCache.get("InputsNormalTextPage"));
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSCustomAttributes", "", headerTextCollapsed);
      cssDoc.append("\n}");

      if ("A".equals(pyName))
      {
        cssDoc.append("\n\n/* Additional Styles */\n");
      }
      // Group box: no border and full width, then the configured margin, which overrides the
      // margin-bottom and, for B, the margin-left set earlier in the same rule.
      cssDoc.append("\n" + "."+prefix+"groupBoxStyle {\n\tborder:none;\n\twidth: 100%;\n\tmargin-bottom: 0px;");
      if ("A".equals(pyName))
      {
        cssDoc.append("\n\tpadding-top: 0px;\n\tpadding-bottom: 0px;");
      }
      else  if ("B".equals(pyName))
      {
        cssDoc.append("\n\tmargin-left: 0px;");
      }
      cssDoc.append("\n\tmargin: "+marginTop+marginUnit+" "+marginRight+marginUnit+" "+marginBottom+marginUnit+" "+marginLeft+marginUnit+";");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, outlineBorderProp, "pzGetCSSBorder", "", outlineBorder);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, outlineBgProp, "pzGetCSSBackground", "", outlineBg);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, outlineBgProp, "pzGetCSSCustomAttributes", "", outlineBg);
      cssDoc.append("\n}");

      if ("A".equals(pyName))
      {
        cssDoc.append("\n\n/* Section Body Container Styles */\n");
      }
      // The body container under a group box takes body padding, background, custom attributes and
      // the Bottom border variant.
      cssDoc.append("\n" + "."+prefix+"sectionBodyContainerSubHead {\n\twidth: 100%;");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyPadProp, "pzGetCSSPadding", "", bodyPad);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgProp, "pzGetCSSBackground", "", bodyBg);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgProp, "pzGetCSSCustomAttributes", "", bodyBg);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBorderProp, "pzGetCSSBorder", "Bottom", bodyBorder);
      cssDoc.append("\n}");

    }

    // Expanded Style
    if ("Standard".equals(pyName))
    {
      // Expanded-state rules for the older class names. They come after the collapsed rules for
      // Standard, Sub and A to D, and nothing is written here for any other name.
      cssDoc.append("\n/* Expanded Style */");
      cssDoc.append("\n" + ".harnessContent .titleBarBorderExpanded{");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBorderExpandedProp, "pzGetCSSBorder", "", headerBorderExpanded);
      cssDoc.append("\n}");
      cssDoc.append("\n" + ".tableBoxStyle .titleBarBorderExpanded{");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBorderExpandedProp, "pzGetCSSBorder", "", headerBorderExpanded);
      cssDoc.append("\n}");
      // The no-expand span defaults to 17px and takes the LeftOnRight image width when the
      // background option is image.
      cssDoc.append("\n" + ".titleBarIconSPANNoExpand {\n\tdisplay:block;\n\twidth: 17px;\n\tbackground-color: transparent;");
      cssDoc.append("\n\tbackground-image:url(../themeimages/blank.gif);\n\tbackground-repeat: no-repeat;\n\tbackground-position:6px 0px;");
      cssDoc.append("\n\theight: "+ pyHeight +"px;");
      if("image".equals(headerBgExpanded.getString("pyOption")))
      {
        cssDoc.append("\n\twidth:" + headerBgExpanded.getPage("pyImageLeftOnRight").getString("pyWidth") + "px;");
      }
      cssDoc.append("\n}");
      cssDoc.append("\n" + ".titleBarNoExpand{ /* Title bar is not expandable */\n\twidth: 17px;\n\theight: " + pyHeight + "px;");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgExpandedProp, "pzGetCSSBackground", "LeftOnRight", headerBgExpanded);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgExpandedProp, "pzGetCSSCustomAttributes", "LeftOnRight", headerBgExpanded);
      cssDoc.append("\n}");
      // Expanded icon span: the expand icon for non-image backgrounds; for image, a 1px-high
      // spacer as wide as the pyImageLeft image.
      cssDoc.append("\n" + ".titleBarIconSPANExpanded {\n\tdisplay:block;");
      if (!"image".equals(headerBgExpanded.getString("pyOption")))
      {
        cssDoc.append("\n\tbackground-image:url('" + pyIconExpandPg.get("pyPath")+ "');");
        cssDoc.append("\n\twidth:" + pyIconExpandPg.get("pyWidth") + "px;");
        cssDoc.append("\n\tbackground-repeat: no-repeat;\n\tbackground-position:6px 0px;");
      }
      else
      {
        cssDoc.append("\n\theight: 1px;\n\tfont-size: 1px;");
        cssDoc.append("\n\twidth:" + headerBgExpanded.getPage("pyImageLeft").getString("pyWidth") + "px;");
      }
      cssDoc.append("\n}");
      // Expanded title-bar cells mirror the collapsed ones (30px icon cell, middle with padding,
      // 5px right cap), using the expanded background page.
      cssDoc.append("\n" + ".titleBarIconExpanded{/* Expanded icon */\n\twidth: 30px;\n\tcursor: pointer;");
      cssDoc.append("\n\theight: "+ pyHeight +"px;");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgExpandedProp, "pzGetCSSBackground", "Left", headerBgExpanded);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgExpandedProp, "pzGetCSSCustomAttributes", "Left", headerBgExpanded);
      cssDoc.append("\n}");
      cssDoc.append("\n" + ".titleBarBackgroundExpanded { /* Expanded Background of title bar */");
      cssDoc.append("\n\theight: "+ pyHeight +"px;");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgExpandedProp, "pzGetCSSBackground", "Middle", headerBgExpanded);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgExpandedProp, "pzGetCSSCustomAttributes", "Middle", headerBgExpanded);
      cssDoc.append("\n\tpadding-left:" + pyHeaderPaddingPg.getString(".pyLeft") + "px");
      cssDoc.append("\n}");
      // Fixed 6px font size for the .tdRightStyle cell inside the expanded title-bar background.
      cssDoc.append("\n" + ".titleBarBackgroundExpanded .tdRightStyle{ /* buttons on the right of a work object */\n\tfont-size: 6px; /* fixes button spacing issue in firefox */");
      cssDoc.append("\n}");
      cssDoc.append("\n" + ".titleBarRightExpanded{ /* Expanded Title bar right side */\n\twidth: 5px;\n\tfont-size: 1px;");
      cssDoc.append("\n\theight: "+ pyHeight +"px;");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgExpandedProp, "pzGetCSSBackground", "Right", headerBgExpanded);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgExpandedProp, "pzGetCSSCustomAttributes", "Right", headerBgExpanded);
      cssDoc.append("\n}");
      // The expanded title label resets spacing, then applies every expanded header text style.
      cssDoc.append("\n" + ".titleBarLabelStyleExpanded, .titleBarLabelStyleExpanded td{ /* Expanded Title bar title */\n\ttext-transform: none;\n\tvertical-align: middle;\n\tborder: 0px;\n\tmargin: 0px;\n\tpadding: 0px;");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSFontColor", "", headerTextExpanded);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSFontWeight", "", headerTextExpanded);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSTextDecoration", "", headerTextExpanded);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSTextTransform", "", headerTextExpanded);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSFontFamily", "", headerTextExpanded);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSFontSize", "", headerTextExpanded);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSCustomAttributes", "", headerTextExpanded);
      cssDoc.append("\n}");
      // The data label takes color, family and custom attributes from the expanded header text,
      // and its size from the General labels cache entries.
      cssDoc.append("\n" + ".titleBarDataLabelStyleExpanded, .titleBarDataLabelStyleExpanded td{ /* Title bar label (header elements) */\n\tvertical-align: middle;");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSFontColor", "", headerTextExpanded);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSFontFamily", "", headerTextExpanded);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, (String)cssCache.get("GeneralLabelsTextLabelProp"), "pzGetCSSFontSize", "", (ClipboardPage)cssCache.get("GeneralLabelsTextLabelPage"));
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSCustomAttributes", "", headerTextExpanded);
      // isLegacyFormat is true for Standard, so this always adds bold, left-aligned text with 10px
      // left padding inside this rule.
      if(isLegacyFormat(pyName))
      {
        cssDoc.append("\n\tfont-weight: bold;\n\ttext-align: left;\n\tpadding: 0 0 0 10px;");
      }
      cssDoc.append("\n}");
    }
    else if ("Sub".equals(pyName))
    {
      // Sub expanded state: the border class, no-expand cells, expand icon, title-bar cells and
      // text rules, built from the expanded pages.
      cssDoc.append("\n/* Expand state */");
      cssDoc.append("\n" + ".groupBoxStyle .titleBarBorderExpanded{");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBorderExpandedProp, "pzGetCSSBorder", "", headerBorderExpanded);
      cssDoc.append("\n}");
      // The Sub no-expand span is 30px wide by default; with an image background the LeftOnRight
      // image width, written later in the rule, takes over.
      cssDoc.append("\n" + ".groupTitleBarIconSPANNoExpand{\n\tdisplay:block;\n\twidth: 30px;\n\tbackground-color: transparent;");
      cssDoc.append("\n\tbackground-image:url(../themeimages/blank.gif);");
      cssDoc.append("\n\theight: " + pyHeight + "px;");
      if("image".equals(headerBgExpanded.getString("pyOption")))
      {
        cssDoc.append("\n\twidth:" + headerBgExpanded.getPage("pyImageLeftOnRight").getString("pyWidth") + "px;");
      }
      cssDoc.append("\n}");
      cssDoc.append("\n" + ".groupTitleBarNoExpand{ /* Title bar is not expandable */\n\twidth: 30px;\n\theight: " + pyHeight + "px;");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgExpandedProp, "pzGetCSSBackground", "LeftOnRight", headerBgExpanded);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgExpandedProp, "pzGetCSSCustomAttributes", "LeftOnRight", headerBgExpanded);
      cssDoc.append("\n}");
      // The Sub expanded icon span always shows the expand icon from its path and width, whatever
      // the background option.
      cssDoc.append("\n" + ".groupTitleBarIconSPANExpanded{\n\tdisplay:block;");
      cssDoc.append("\n\tbackground-image:url('" + pyIconExpandPg.get("pyPath")+ "');");
      cssDoc.append("\n\twidth:" + pyIconExpandPg.get("pyWidth") + "px;");
      cssDoc.append("\n\tbackground-repeat: no-repeat;\n\tbackground-position:6px 0px;");
      cssDoc.append("\n}");
      cssDoc.append("\n" + ".groupTitleBarIconExpanded{/* Expanded icon */\n\twidth: 30px;");
      cssDoc.append("\n\theight: "+pyHeight+"px;");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgExpandedProp, "pzGetCSSBackground", "Left", headerBgExpanded);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgExpandedProp, "pzGetCSSCustomAttributes", "Left", headerBgExpanded);
      cssDoc.append("\n}");
      cssDoc.append("\n" + ".groupTitleBarBackgroundExpanded{ /* Expanded Background of title bar */\n\tcursor: default;");
      cssDoc.append("\n\theight: " + pyHeight + "px;");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgExpandedProp, "pzGetCSSBackground", "Middle", headerBgExpanded);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgExpandedProp, "pzGetCSSCustomAttributes", "Middle", headerBgExpanded);
      cssDoc.append("\n\tpadding-left:" + pyHeaderPaddingPg.getString(".pyLeft") + "px");
      cssDoc.append("\n}");
      cssDoc.append("\n" + ".groupTitleBarRightExpanded{ /* Expanded Title bar right side */\n\twidth: 5px;\n\tcursor: default;");
      cssDoc.append("\n\theight: " + pyHeight + "px;");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgExpandedProp, "pzGetCSSBackground", "Right", headerBgExpanded);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgExpandedProp, "pzGetCSSCustomAttributes", "Right", headerBgExpanded);
      cssDoc.append("\n}");
      // The expanded group title applies every expanded header text style on top of fixed reset
      // values.
      cssDoc.append("\n" + ".groupTitleBarTitleStyleExpanded{\n\ttext-transform: none;\n\ttext-align: left;\n\tfont-style: normal;\n\tborder: 0px;\n\tpadding: 0px 5px 0px 0px;\n\tmargin: 0px;");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSFontFamily", "", headerTextExpanded);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSFontWeight", "", headerTextExpanded);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSTextDecoration", "", headerTextExpanded);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSTextTransform", "", headerTextExpanded);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSFontSize", "", headerTextExpanded);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSFontColor", "", headerTextExpanded);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSCustomAttributes", "", headerTextExpanded);
      cssDoc.append("\n}");
      // The expanded label covers two class names and mixes the General labels entries with the
      // expanded header text, as the collapsed label does.
      cssDoc.append("\n" + ".groupTitleBarLabelStyleExpanded, .groupTitleLabelStyleExpanded{\n\ttext-align:left;");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, (String)cssCache.get("GeneralLabelsTextLabelProp"), "pzGetCSSFontSize", "", (ClipboardPage)cssCache.get("GeneralLabelsTextLabelPage"));
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, (String)cssCache.get("GeneralLabelsTextLabelProp"), "pzGetCSSFontWeight", "", (ClipboardPage)cssCache.get("GeneralLabelsTextLabelPage"));
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, (String)cssCache.get("GeneralLabelsTextLabelProp"), "pzGetCSSTextDecoration", "", (ClipboardPage)cssCache.get("GeneralLabelsTextLabelPage"));
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, (String)cssCache.get("GeneralLabelsTextLabelProp"), "pzGetCSSTextTransform", "", (ClipboardPage)cssCache.get("GeneralLabelsTextLabelPage"));
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSFontFamily", "", headerTextExpanded);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSFontColor", "", headerTextExpanded);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSCustomAttributes", "", headerTextExpanded);
      cssDoc.append("\n}");
    }
    else if ("A".equals(pyName)||"B".equals(pyName)||"C".equals(pyName)||"D".equals(pyName) )
    {
      // For A to D, the only expanded addition here is the expanded-border class; their other
      // expanded rules were written in the earlier block.
      String prefix = pyName.toLowerCase()+"_";
      cssDoc.append("\n" + "."+prefix+"groupBoxStyle .titleBarBorderExpanded{\n\t");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBorderExpandedProp, "pzGetCSSBorder", "", headerBorderExpanded);
      cssDoc.append("\n}");
    }

    // Share the header fonts and body padding through the cache
    cssCache.put("layoutsHeaderCollapsedFont"+pyName+"Page", headerTextCollapsed);
    // Publishes this container's header fonts and body padding under keys that embed pyName, for
    // example layoutsHeaderExpandedFontSubPage and layoutsHeaderExpandedFontSubProp. These are the
    // container's own pages, not the preview Heading2 substitute.
    cssCache.put("layoutsHeaderCollapsedFont"+pyName+"Prop", headerTextCollapsedProp);
    cssCache.put("layoutsHeaderExpandedFont"+pyName+"Page", headerTextExpanded);
    cssCache.put("layoutsHeaderExpandedFont"+pyName+"Prop", headerTextExpandedProp);
    cssCache.put("layoutsHeaderBodyPad"+pyName+"Page", bodyPad);
    cssCache.put("layoutsHeaderBodyPad"+pyName+"Prop", bodyPadProp);
    // The states sub-page drives the Hover, Focus and Active rules. The base font colors computed
    // next feed its Auto configuration.
    ClipboardPage statesPg = localPage.getPage(".pyStyles(States)");
    String fontColorExpanded ="";
    String  fontColorCollapsed=""  ;
    // With base heading styles, the color is rendered from the expanded text (the Heading2 page in
    // preview) and shared by both states. Otherwise the expanded and collapsed text pages are
    // rendered separately.
    if (pyUseBaseSettings)
    {
         StringBuilder cssDocTemp = new StringBuilder();
         CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, headerTextExpandedPropNew, "pzGetCSSFontColor", "",headerTextExpandedNew);
         // The value is cut from the rendered declaration: from just after the first ':' to one
         // character before the first ';'. Both positions are taken from the builder before spaces
         // are removed from the copied string.
         fontColorExpanded =   cssDocTemp.toString().replaceAll(" ", "").substring(cssDocTemp.indexOf(":") + 1, cssDocTemp.indexOf(";") - 1);
         // Both states use the same base color, so the Auto rules for Expanded and Collapsed
         // derive from one value.
         fontColorCollapsed = fontColorExpanded;
    }
    else
    {
          StringBuilder cssDocTempExpand = new StringBuilder();
          StringBuilder cssDocTempCollapse = new StringBuilder();

         // Each declaration is rendered into its own throwaway builder, so nothing reaches cssDoc;
         // only the extracted value is kept.
         CSSGen.pzGetCSS(cssDocTempExpand, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSFontColor", "", headerTextExpanded);
         CSSGen.pzGetCSS(cssDocTempCollapse, skinPage, isRTL, cssCache, headerTextCollapsedProp, "pzGetCSSFontColor", "", headerTextCollapsed);

         fontColorExpanded =  cssDocTempExpand.toString().replaceAll(" ", "").substring(cssDocTempExpand.indexOf(":") + 1, cssDocTempExpand.indexOf(";") - 1);
         fontColorCollapsed =  cssDocTempCollapse.toString().replaceAll(" ", "").substring(cssDocTempCollapse.indexOf(":") + 1, cssDocTempCollapse.indexOf(";") - 1);
    }
    // Generate Container CSS for each of Hover Focus and Active states
    generateContainerState(cssDoc, skinPage, isRTL, cssCache, property, pyName, "Hover", statesPg, localPage, fontColorExpanded, fontColorCollapsed);
    // Called once per state, in the order Hover, Focus, Active. Each call appends its own rules,
    // or nothing when that state is configured as Default or left empty.
    generateContainerState(cssDoc, skinPage, isRTL, cssCache, property, pyName, "Focus", statesPg, localPage, fontColorExpanded, fontColorCollapsed);
    generateContainerState(cssDoc, skinPage, isRTL, cssCache, property, pyName, "Active", statesPg, localPage, fontColorExpanded, fontColorCollapsed);

  }

  /**
   * This method generates the container css for the Hover Focus and Active states into a StringBuilder.
   * @param cssDoc The StringBuilder to add the CSS to.
   * @param skinPage This is the root Skin RuleInstance.
   * @param isRTL This is the flag to indicate if RTL or not.
   * @param cssCache This is a way to share data within the generation process of a skin.
   * @param property This is the property for this skin.
   * @param pyName Container Type
   * @param state Hover Focus and Active states
   * @param statesPg States rule instance
   * @param localPage Theme rule instance
   */
  private static void generateContainerState(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, String pyName, String state, ClipboardPage statesPg, ClipboardPage localPage, String fontColorExpanded, String fontColorCollapsed)
  {

      // pySame on the states page means Hover's settings stand for all three states: the
      // configuration key, the text path and the text page are all taken from Hover, whatever
      // state is passed in.
      boolean pySame = statesPg.getBoolean("pySame");
      String stateStyleConfig;
      stateStyleConfig = pySame ? statesPg.getStringIfPresent("pyElementHoverStateStyleConfig")
        : statesPg.getStringIfPresent("pyElement"+ state+"StateStyleConfig");

      // Nothing is written when the configuration is missing, empty or Default; the Default
      // comparison ignores case.
      if(stateStyleConfig!=null && !"".equals(stateStyleConfig)  && !stateStyleConfig.equalsIgnoreCase("Default"))
      {
        // The banner is written before the configuration is classified. An unrecognised value
        // therefore still leaves this comment in the output, and an error is logged instead of a
        // rule.
        cssDoc.append("\n/* Container "+  state + " state for " + pyName +"*/");
        // The text path is built with pyText of the state, or of Hover under pySame; for example,
        // Focus with distinct states gives property.pyStyles(States).pyText(Focus).
        String textProp = pySame ? property + ".pyStyles(States).pyText(" + "Hover" + ")" : property + ".pyStyles(States).pyText(" + state+ ")";
        ClipboardPage headerTextState = pySame ? statesPg.getPage(".pyText(Hover)") : statesPg.getPage(".pyText(" + state+ ")");

        // Custom writes a single rule from the state's text page. Auto instead derives colors from
        // the base font colors through the two helpers, first for Expanded and then for Collapsed;
        // any other value reaches the logging branch.
        if(stateStyleConfig.equalsIgnoreCase("Custom"))
        {
          // This name is normalised but does not go through execute's suffix mapping, so Sub gives
          // .layout-outline-sub here and Standard gives .layout-outline-standard.
          String styleName = pyName.trim().toLowerCase().replace(' ', '_');
          // The older title-bar selectors are added only for A to D, Sub and Standard. Every other
          // name gets just the .layout-outline selectors below.
          if("A".equals(pyName)||"B".equals(pyName)||"C".equals(pyName)||"D".equals(pyName))
          {
            String prefix = pyName.toLowerCase()+"_";
            // Each selector line ends with a comma; the list is closed by the final line that ends
            // in .header{. The state is lower-cased to form the pseudo-class, for example :hover.
            cssDoc.append("\n" + "table.titleBarBorderExpanded[tabindex]:" +state.toLowerCase()+" ." +prefix+"groupTitleBarBackgroundExpanded ." + prefix + "groupTitleBarTitleStyleExpanded,");
            cssDoc.append("\n" + "table.titleBarBorderCollapsed[tabindex]:" + state.toLowerCase()+" ." +prefix+"groupTitleBarBackground ." + prefix + "groupTitleBarTitleStyle,");
          }
          else if("Sub".equals(pyName))
          {
            cssDoc.append("\n" + "table.titleBarBorderExpanded[tabindex]:" + state.toLowerCase()+" .groupTitleBarBackground .groupTitleBarTitleStyle,");
            cssDoc.append("\n" + "table.titleBarBorderCollapsed[tabindex]:" + state.toLowerCase()+" .groupTitleBarBackgroundExpanded .groupTitleBarTitleStyleExpanded,");
          }
          else if("Standard".equals(pyName))
          {
            cssDoc.append("\n" + "table.titleBarBorderExpanded[tabindex]:" + state.toLowerCase()+" .titleBarBackgroundExpanded .titleBarLabelStyleExpanded,");
            cssDoc.append("\n" + "table.titleBarBorderCollapsed[tabindex]:" +state.toLowerCase()+" .titleBarBackground .titleBarLabelStyle,");
          }
          // Covers the element with the EXPAND-PLUSMINUS id under the pseudo-class, its header h2
          // and open/close icon, and the same targets when the pseudo-class sits on the header
          // instead.
          cssDoc.append("\n" + ".layout-outline-"+styleName+">#EXPAND-PLUSMINUS:" + state.toLowerCase() + ",");
          cssDoc.append("\n" + ".layout-outline-"+styleName+">#EXPAND-PLUSMINUS:" + state.toLowerCase() +" .header " + "h2,");
          cssDoc.append("\n" + ".layout-outline-"+styleName+">#EXPAND-PLUSMINUS:" + state.toLowerCase() +" .header " + ".icon-openclose,");
          cssDoc.append("\n" + ".layout-outline-"+styleName+">#EXPAND-PLUSMINUS .header:" + state.toLowerCase() + ",");
          cssDoc.append("\n" + ".layout-outline-"+styleName+">#EXPAND-PLUSMINUS .header:" + state.toLowerCase() +" " + "h2,");
          cssDoc.append("\n" + ".layout-outline-"+styleName+">#EXPAND-PLUSMINUS .header:" + state.toLowerCase() +" " + ".icon-openclose,");
          cssDoc.append("\n" + ".layout-outline-"+styleName+">#EXPAND-PLUSMINUS:" + state.toLowerCase() + " .header{");
          // outline:none comes first, then every text style of the state page, in the order
          // family, weight, decoration, transform, size, color, custom attributes.
          cssDoc.append("\n\toutline:none;");
          CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontFamily", "", headerTextState);
          CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontWeight", "", headerTextState);
          CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSTextDecoration", "", headerTextState);
          CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSTextTransform", "", headerTextState);
          CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontSize", "", headerTextState);
          CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontColor", "", headerTextState);
          CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSCustomAttributes", "", headerTextState);
          cssDoc.append("\n}");
        }
        else if(stateStyleConfig.equalsIgnoreCase("Auto") )
        {
          //expanded classes
          generateAutoConfigStateStylesExpanded(cssDoc, state, pySame, fontColorExpanded, pyName);
          //add collapsed classes also
          generateAutoConfigStateStylesCollapsed(cssDoc, state, pySame, fontColorCollapsed, pyName);
        }
        else
          oLog.error("unable to generate style for "+pyName +". Incorrect configuration selected " + stateStyleConfig);
      }

  }


  /**
   * <p>Routine to auto generate the container states Hover, Focus and Active  styles for Expanded</p>
   * @param cssDoc   The StringBuilder to add the CSS to.
   * @param state    Hover Focus and Active states
   * @param pySame Explicit states boolean
   * @param fontColorExpanded font color value
   * @param pyName Container Type
   */
  private static void generateAutoConfigStateStylesExpanded(StringBuilder cssDoc, String state, boolean pySame, String fontColorExpanded, String pyName)
  {
    // The selector list mirrors the Custom case but is restricted to the Expanded variant of
    // EXPAND-PLUSMINUS; the name is normalised without the suffix mapping.
    String styleName = pyName.trim().toLowerCase().replace(' ', '_');
    if("A".equals(pyName)||"B".equals(pyName)||"C".equals(pyName)||"D".equals(pyName))
    {
      String prefix = pyName.toLowerCase()+"_";
      cssDoc.append("\n" + "table.titleBarBorderExpanded[tabindex]:" +state.toLowerCase()+" ." +prefix+"groupTitleBarBackgroundExpanded ." + prefix + "groupTitleBarTitleStyleExpanded,");
      cssDoc.append("\n" + "table.titleBarBorderCollapsed[tabindex]:" + state.toLowerCase()+" ." +prefix+"groupTitleBarBackground ." + prefix + "groupTitleBarTitleStyle,");
    }
    else if("Sub".equals(pyName))
    {
      cssDoc.append("\n" + "table.titleBarBorderExpanded[tabindex]:" + state.toLowerCase()+" .groupTitleBarBackground .groupTitleBarTitleStyle,");
      cssDoc.append("\n" + "table.titleBarBorderCollapsed[tabindex]:" + state.toLowerCase()+" .groupTitleBarBackgroundExpanded .groupTitleBarTitleStyleExpanded,");
    }
    else if("Standard".equals(pyName))
    {
      cssDoc.append("\n" + "table.titleBarBorderExpanded[tabindex]:" + state.toLowerCase()+" .titleBarBackgroundExpanded .titleBarLabelStyleExpanded,");
      cssDoc.append("\n" + "table.titleBarBorderCollapsed[tabindex]:" +state.toLowerCase()+" .titleBarBackground .titleBarLabelStyle,");
    }
    // Expanded selectors join Expanded directly to the id, with no space, and add the pseudo-class
    // right after it or after .header.
    cssDoc.append("\n" + ".layout-outline-"+styleName+">#EXPAND-PLUSMINUS.Expanded:" + state.toLowerCase() + ",");
    cssDoc.append("\n" + ".layout-outline-"+styleName+">#EXPAND-PLUSMINUS.Expanded:" + state.toLowerCase() +" .header " + "h2,");
    cssDoc.append("\n" + ".layout-outline-"+styleName+">#EXPAND-PLUSMINUS.Expanded:" + state.toLowerCase() +" .header " + ".icon-openclose,");
    cssDoc.append("\n" + ".layout-outline-"+styleName+">#EXPAND-PLUSMINUS.Expanded .header:" + state.toLowerCase() + ",");
    cssDoc.append("\n" + ".layout-outline-"+styleName+">#EXPAND-PLUSMINUS.Expanded .header:" + state.toLowerCase() +" " + "h2,");
    cssDoc.append("\n" + ".layout-outline-"+styleName+">#EXPAND-PLUSMINUS.Expanded .header:" + state.toLowerCase() +" " + ".icon-openclose,");
    cssDoc.append("\n" + ".layout-outline-"+styleName+">#EXPAND-PLUSMINUS.Expanded:" + state.toLowerCase() + " .header{");
    // The rule always opens with outline:none; a color declaration follows only in the cases
    // chosen below.
    cssDoc.append("\n\toutline:none;");


    // rgbaExpanded and alphaExpanded note when the base color is written as rgba(...), so that its
    // alpha can be carried into the result.
    boolean rgbaExpanded= false;
    String alphaExpanded = "1";

    if(fontColorExpanded.toUpperCase().indexOf("RGBA")!=-1)
    {
      rgbaExpanded = true;
      // For rgba(10,20,30,0.5), the text from index 5 up to the closing parenthesis is
      // 10,20,30,0.5, and element 3 is 0.5. The search ignores case, but the offset 5 expects the
      // value to start with rgba(.
      String[] colors1 =  fontColorExpanded.substring(5, fontColorExpanded.length()-1).split(",");
      alphaExpanded = colors1[3];
    }

    // An empty base color leaves the rule holding only outline:none.
    if(!fontColorExpanded.isEmpty())
    {

      // checkFormat, lightness, hue, blend and convertToRGBA are inherited helpers. The color is a
      // blend, with weight 0.6 and opacity 0, of a lightness-adjusted copy and a hue-adjusted copy
      // of the base.
      Color baseColorExpanded = checkFormat(fontColorExpanded);
      float opacity;
      float darken, saturation, changeAmount;
      String cDarkenExpanded, cHueExpanded, finalfontColorExpanded = "";
      opacity = 0 ;

      // With distinct states, Focus gets no color at all, and Active uses the stronger adjustment
      // (lightness -0.5, saturation 0.2). Hover, and every state when pySame is true, uses
      // lightness -0.2 and saturation 0.15.
      if(!pySame && !state.equalsIgnoreCase("hover"))
      {
        if(!pySame && state.equalsIgnoreCase("active"))
        {
          darken = -0.5f;  //darken
          saturation = 0.2f;
          cDarkenExpanded = lightness(baseColorExpanded,darken);
          cHueExpanded = hue(baseColorExpanded, saturation);
          finalfontColorExpanded = blend(cDarkenExpanded,cHueExpanded, 0.6f,opacity);
          // When the base was rgba, the blended result is replaced by convertToRGBA of the
          // original value and its alpha, so the emitted color comes from that call rather than
          // from the blend.
          if(rgbaExpanded)
          {
            finalfontColorExpanded = convertToRGBA(fontColorExpanded,alphaExpanded);
          }
          cssDoc.append("\n\tcolor:" + finalfontColorExpanded +";");
        }
      }
      else // for pySame true, and for hover when pySame is false
      {
        // The milder adjustment used for Hover, and for all three states when the states page's
        // pySame is true.
        changeAmount = -0.2f; //darken
        saturation = 0.15f;
        cDarkenExpanded = lightness(baseColorExpanded,changeAmount);
        cHueExpanded = hue(baseColorExpanded, saturation);
        finalfontColorExpanded = blend(cDarkenExpanded,cHueExpanded, 0.6f,opacity);
        if(rgbaExpanded)
        {
          finalfontColorExpanded = convertToRGBA(fontColorExpanded,alphaExpanded);
        }
        cssDoc.append("\n\tcolor:" + finalfontColorExpanded +";");
      }
    }
    // Closes the rule opened by the selector list, whether or not a color line was written.
    cssDoc.append("\n}");
  }


  /**
   * <p>Routine to auto generate the container states Hover, Focus and Active  styles for Collapsed</p>
   * @param cssDoc   The StringBuilder to add the CSS to.
   * @param state    Hover Focus and Active states
   * @param pySame Explicit states boolean
   * @param fontColorCollapsed font color value
   * @param pyName Container Type
   */
  private static void generateAutoConfigStateStylesCollapsed(StringBuilder cssDoc, String state, boolean pySame, String fontColorCollapsed, String pyName)
  {
    // Collapsed counterpart of the expanded routine: the same older selectors, the same name
    // normalisation and the same color rules, applied to the collapsed base color.
    String styleName = pyName.trim().toLowerCase().replace(' ', '_');
    if("A".equals(pyName)||"B".equals(pyName)||"C".equals(pyName)||"D".equals(pyName))
    {
      String prefix = pyName.toLowerCase()+"_";
      cssDoc.append("\n" + "table.titleBarBorderExpanded[tabindex]:" +state.toLowerCase()+" ." +prefix+"groupTitleBarBackgroundExpanded ." + prefix + "groupTitleBarTitleStyleExpanded,");
      cssDoc.append("\n" + "table.titleBarBorderCollapsed[tabindex]:" + state.toLowerCase()+" ." +prefix+"groupTitleBarBackground ." + prefix + "groupTitleBarTitleStyle,");
    }
    else if("Sub".equals(pyName))
    {
      cssDoc.append("\n" + "table.titleBarBorderExpanded[tabindex]:" + state.toLowerCase()+" .groupTitleBarBackground .groupTitleBarTitleStyle,");
      cssDoc.append("\n" + "table.titleBarBorderCollapsed[tabindex]:" + state.toLowerCase()+" .groupTitleBarBackgroundExpanded .groupTitleBarTitleStyleExpanded,");
    }
    else if("Standard".equals(pyName))
    {
      cssDoc.append("\n" + "table.titleBarBorderExpanded[tabindex]:" + state.toLowerCase()+" .titleBarBackgroundExpanded .titleBarLabelStyleExpanded,");
      cssDoc.append("\n" + "table.titleBarBorderCollapsed[tabindex]:" +state.toLowerCase()+" .titleBarBackground .titleBarLabelStyle,");
    }
    // The list is keyed on #EXPAND-PLUSMINUS.Collapsed. The spacing before each pseudo-class is
    // written exactly as shown in each line, and it varies between lines.
    cssDoc.append("\n" + ".layout-outline-"+styleName+">#EXPAND-PLUSMINUS.Collapsed :" + state.toLowerCase() + ",");
    cssDoc.append("\n" + ".layout-outline-"+styleName+">#EXPAND-PLUSMINUS.Collapsed :" + state.toLowerCase() +" .header " + "h2,");
    cssDoc.append("\n" + ".layout-outline-"+styleName+">#EXPAND-PLUSMINUS.Collapsed :" + state.toLowerCase() +" .header " + ".icon-openclose,");
    cssDoc.append("\n" + ".layout-outline-"+styleName+">#EXPAND-PLUSMINUS.Collapsed  .header:" + state.toLowerCase() + ",");
    cssDoc.append("\n" + ".layout-outline-"+styleName+">#EXPAND-PLUSMINUS.Collapsed  .header:" + state.toLowerCase() +" " + "h2,");
    cssDoc.append("\n" + ".layout-outline-"+styleName+">#EXPAND-PLUSMINUS.Collapsed .header:" + state.toLowerCase() +" " + ".icon-openclose,");
    cssDoc.append("\n" + ".layout-outline-"+styleName+">#EXPAND-PLUSMINUS.Collapsed:" + state.toLowerCase() + " .header{");
    cssDoc.append("\n\toutline:none;");

    boolean rgbaCollapsed= false;
    String alphaCollapsed = "1";

    // Same rgba alpha extraction as for Expanded: the alpha is element 3 of the text between index
    // 5 and the closing parenthesis.
    if(fontColorCollapsed.toUpperCase().indexOf("RGBA")!=-1)
    {
      rgbaCollapsed = true;
      String[] colors1 =  fontColorCollapsed.substring(5, fontColorCollapsed.length()-1).split(",");
      alphaCollapsed = colors1[3];
    }

    // An empty collapsed color leaves only outline:none in the rule.
    if(!fontColorCollapsed.isEmpty())
    {
      Color baseColorCollapsed = checkFormat(fontColorCollapsed);
      float opacity;
      float darken, saturation, changeAmount;
      String cDarkenCollapsed, cHueCollapsed, finalfontColorCollapsed = "";
      opacity = 0;

      // Same case choice as for Expanded: no color for Focus with distinct states, the strong
      // adjustment for Active, and the mild one for Hover or when pySame is true.
      if(!pySame && !state.equalsIgnoreCase("hover"))
      {
        if(!pySame && state.equalsIgnoreCase("active"))
        {
          darken = -0.5f;  //darken
          saturation = 0.2f;
          cDarkenCollapsed = lightness(baseColorCollapsed,darken);
          cHueCollapsed = hue(baseColorCollapsed, saturation);
          finalfontColorCollapsed = blend(cDarkenCollapsed,cHueCollapsed, 0.6f,opacity);
          if(rgbaCollapsed)
          {
            finalfontColorCollapsed = convertToRGBA(fontColorCollapsed,alphaCollapsed);
          }
          cssDoc.append("\n\tcolor:" + finalfontColorCollapsed +";");
        }
      }
      else
      {
        changeAmount = -0.2f; //darken
        saturation = 0.15f;
        cDarkenCollapsed = lightness(baseColorCollapsed,changeAmount);
        cHueCollapsed = hue(baseColorCollapsed, saturation);
        finalfontColorCollapsed = blend(cDarkenCollapsed,cHueCollapsed, 0.6f,opacity);
        // As for Expanded, an rgba base replaces the blend with convertToRGBA of the original
        // value and its alpha.
        if(rgbaCollapsed)
        {
          finalfontColorCollapsed = convertToRGBA(fontColorCollapsed,alphaCollapsed);
        }
        cssDoc.append("\n\tcolor:" + finalfontColorCollapsed +";");
      }
    }
    // Closes the collapsed state rule in every case.
    cssDoc.append("\n}");
  }

  /**
   * This method generates the container css into a StringBuilder.
   * @param cssDoc The StringBuilder to add the CSS to.
   * @param skinPage This is the root Skin RuleInstance.
   * @param isRTL This is the flag to indicate if RTL or not.
   * @param cssCache This is a way to share data within the generation process of a skin.
   * @param property This is the property for this skin.
   * @param localPage This is the current Skin RuleInstance.
   */
  public static void generateOutlineHeader(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    // The outline container reads only the expanded header text, the header padding, the body page
    // and the outline margin. No header border or background is used for these two rules.
    ClipboardPage headerPg = localPage.getPage(".pyStyles(Header)");

    ClipboardPage headerText = headerPg.getPage(".pyText(Expanded)");
    String headerTextProp = property + ".pyStyles(Header).Text(Expanded)";

    ClipboardPage pyHeaderPaddingPg = headerPg.getPage(".pyPadding(Default)");

    ClipboardPage bodyPg = localPage.getPage(".pyStyles(Body)");
    ClipboardPage bodyBorder = bodyPg.getPage(".pyBorder(Default)");
    ClipboardPage bodyBg = bodyPg.getPage(".pyBackground(Default)");
    ClipboardPage bodyPad = bodyPg.getPage(".pyPadding(Default)");

    String bodyBorderProp = property + ".pyStyles(Body).pyBorder(Default)";
    String bodyBgProp = property + ".pyStyles(Body).pyBackground(Default)";
    String bodyPadProp = property + ".pyStyles(Body).pyPadding(Default)";

    // Only the margin sub-page of the outline page is used here.
    ClipboardPage outlinePg = localPage.getPage(".pyStyles(Outline)"); //unit needed for margin

    ClipboardPage marginPg = outlinePg.getPage(".pyMargin(Default)");

    String marginTop = marginPg.getString(".pyTopMargin");
    String marginRight = marginPg.getString(".pyRightMargin");
    String marginBottom = marginPg.getString(".pyBottomMargin");
    String marginLeft = marginPg.getString(".pyLeftMargin");
    String marginAll = marginPg.getString(".pyAllMargin");
    String marginUnit = marginPg.getString(".pyUnit");

    // Same margin normalisation as in execute: blank sides become 0, and the margin page's pySame
    // copies the all-sides value to all four sides.
    if ("".equals(marginLeft))
    {
      marginLeft = "0";
    }
    if ("".equals(marginRight))
    {
      marginRight = "0";
    }
    if ("".equals(marginBottom))
    {
      marginBottom = "0";
    }
    if ("".equals(marginTop))
    {
      marginTop = "0";
    }
    if ("".equals(marginAll))
    {
      marginAll = "0";
    }
    if (marginPg.getBoolean(".pySame"))
    {
      marginTop = marginAll;
      marginBottom = marginAll;
      marginLeft = marginAll;
      marginRight = marginAll;
    }

    //outline style of title bar
    cssDoc.append("\n.subheaderFieldSetStyle {");
    // The fieldset box uses the body page's background, custom attributes, border and padding,
    // plus the outline margin.
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgProp, "pzGetCSSBackground", "", bodyBg);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgProp, "pzGetCSSCustomAttributes", "", bodyBg);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBorderProp, "pzGetCSSBorder", "", bodyBorder);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyPadProp, "pzGetCSSPadding", "", bodyPad);
    cssDoc.append("\n\tmargin: "+marginTop+marginUnit+" "+marginRight+marginUnit+" "+marginBottom+marginUnit+" "+marginLeft+marginUnit+";");
    cssDoc.append("\n}");

    // style of legend for collapsed
    cssDoc.append("\n.subheaderLegendStyle {\n\tbackground-color: transparent;\n\tcursor: default;\n\tborder: none;\n\tvertical-align: middle;\n\tborder-style: none;");
    // Legend rule: a fixed transparent, borderless base, then the expanded header text styles and
    // the header's left padding.
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextProp, "pzGetCSSFontFamily", "", headerText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextProp, "pzGetCSSFontSize", "", headerText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextProp, "pzGetCSSFontWeight", "", headerText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextProp, "pzGetCSSTextDecoration", "", headerText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextProp, "pzGetCSSTextTransform", "", headerText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextProp, "pzGetCSSFontColor", "", headerText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextProp, "pzGetCSSCustomAttributes", "", headerText);
    cssDoc.append("\n\tpadding-left:" + pyHeaderPaddingPg.getString(".pyLeft") + "px");
    cssDoc.append("\n}");
  }
  /**
   * This method generates the container css into a StringBuilder.
   * @param cssDoc The StringBuilder to add the CSS to.
   * @param skinPage This is the root Skin RuleInstance.
   * @param isRTL This is the flag to indicate if RTL or not.
   * @param cssCache This is a way to share data within the generation process of a skin.
   * @param property This is the property for this skin.
   * @param localPage This is the current Skin RuleInstance.
   */
  public static void generateCustomHeader(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    // The Custom container uses only the body page and the outline margin to build its rules.
    ClipboardPage bodyPg = localPage.getPage(".pyStyles(Body)");
    ClipboardPage bodyBorder = bodyPg.getPage(".pyBorder(Default)");
    ClipboardPage bodyBg = bodyPg.getPage(".pyBackground(Default)");
    ClipboardPage bodyPad = bodyPg.getPage(".pyPadding(Default)");

    String bodyBorderProp = property + ".pyStyles(Body).pyBorder(Default)";
    String bodyBgProp = property + ".pyStyles(Body).pyBackground(Default)";
    String bodyPadProp = property + ".pyStyles(Body).pyPadding(Default)";

    ClipboardPage outlinePg = localPage.getPage(".pyStyles(Outline)"); //unit needed for margin

    ClipboardPage marginPg = outlinePg.getPage(".pyMargin(Default)");

    String marginTop = marginPg.getString(".pyTopMargin");
    String marginRight = marginPg.getString(".pyRightMargin");
    String marginBottom = marginPg.getString(".pyBottomMargin");
    String marginLeft = marginPg.getString(".pyLeftMargin");
    String marginAll = marginPg.getString(".pyAllMargin");
    String marginUnit = marginPg.getString(".pyUnit");

    // Blank margin sides become 0, and the margin page's pySame copies the all-sides value to each
    // side.
    if ("".equals(marginLeft))
    {
      marginLeft = "0";
    }
    if ("".equals(marginRight))
    {
      marginRight = "0";
    }
    if ("".equals(marginBottom))
    {
      marginBottom = "0";
    }
    if ("".equals(marginTop))
    {
      marginTop = "0";
    }
    if ("".equals(marginAll))
    {
      marginAll = "0";
    }
    if (marginPg.getBoolean(".pySame"))
    {
      marginTop = marginAll;
      marginBottom = marginAll;
      marginLeft = marginAll;
      marginRight = marginAll;
    }
    // harnessBodyCustom and customExpandInnerDivStyle get identical body styling; only
    // customTableBoxStyle carries the margin.
    cssDoc.append("\n" + ".harnessBodyCustom {");
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBorderProp, "pzGetCSSBorder", "", bodyBorder);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgProp, "pzGetCSSBackground", "", bodyBg);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgProp, "pzGetCSSCustomAttributes", "", bodyBg);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyPadProp, "pzGetCSSPadding", "", bodyPad);
    cssDoc.append("\n}");
    cssDoc.append("\n" + ".customTableBoxStyle {\n\tmargin:"+marginTop+marginUnit+" "+marginRight+marginUnit+" "+marginBottom+marginUnit+" "+marginLeft+marginUnit+";\n}");
    cssDoc.append("\n" + ".customExpandInnerDivStyle {");
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBorderProp, "pzGetCSSBorder", "", bodyBorder);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgProp, "pzGetCSSBackground", "", bodyBg);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgProp, "pzGetCSSCustomAttributes", "", bodyBg);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyPadProp, "pzGetCSSPadding", "", bodyPad);
    cssDoc.append("\n}");
    // Publishes the body border, background and padding pages and paths under fixed
    // layoutsCustomHeader keys. These keys do not include the container name, so each call
    // replaces the previous entries.
    cssCache.put("layoutsCustomHeaderBorderPage", bodyBorder);
    cssCache.put("layoutsCustomHeaderBorderProp", bodyBorderProp);
    cssCache.put("layoutsCustomHeaderBackgroundPage", bodyBg);
    cssCache.put("layoutsCustomHeaderBackgroundProp", bodyBgProp);
    cssCache.put("layoutsCustomHeaderPaddingPage", bodyPad);
    cssCache.put("layoutsCustomHeaderPaddingProp", bodyPadProp);
  }


  /**
   * This method generates the container css into a StringBuilder.
   * @param cssDoc The StringBuilder to add the CSS to.
   * @param skinPage This is the root Skin RuleInstance.
   * @param isRTL This is the flag to indicate if RTL or not.
   * @param cssCache This is a way to share data within the generation process of a skin.
   * @param property This is the property for this skin.
   * @param localPage This is the current Skin RuleInstance.
   */
  public static void generateHiddenHeader(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    // Reads pyName itself, with a leading dot. The branches below match the exact names Standard
    // Hidden and Sub Hidden; any other name writes nothing after the margin setup.
    String pyName = localPage.getString(".pyName");
    ClipboardPage bodyPg = localPage.getPage(".pyStyles(Body)");
    ClipboardPage bodyBorder = bodyPg.getPage(".pyBorder(Default)");
    ClipboardPage bodyBg = bodyPg.getPage(".pyBackground(Default)");
    ClipboardPage bodyPadding = bodyPg.getPage(".pyPadding(Default)");
    String bodyBorderProp = property + ".pyStyles(Body).pyBorder(Default)";
    String bodyBgProp = property + ".pyStyles(Body).pyBackground(Default)";
    String  bodyPaddingProp = property + ".pyStyles(Body).pyPadding(Default)";
    ClipboardPage outlinePg = localPage.getPage(".pyStyles(Outline)"); //unit needed for margin

    ClipboardPage marginPg = outlinePg.getPage(".pyMargin(Default)");


    String marginTop = marginPg.getString(".pyTopMargin");
    String marginRight = marginPg.getString(".pyRightMargin");
    String marginBottom = marginPg.getString(".pyBottomMargin");
    String marginLeft = marginPg.getString(".pyLeftMargin");
    String marginAll = marginPg.getString(".pyAllMargin");
    String marginUnit = marginPg.getString(".pyUnit");

    // Blank margin sides become 0, and the margin page's pySame copies the all-sides value, as in
    // the other generators.
    if ("".equals(marginLeft))
    {
      marginLeft = "0";
    }
    if ("".equals(marginRight))
    {
      marginRight = "0";
    }
    if ("".equals(marginBottom))
    {
      marginBottom = "0";
    }
    if ("".equals(marginTop))
    {
      marginTop = "0";
    }
    if ("".equals(marginAll))
    {
      marginAll = "0";
    }
    if (marginPg.getBoolean(".pySame"))
    {
      marginTop = marginAll;
      marginBottom = marginAll;
      marginLeft = marginAll;
      marginRight = marginAll;
    }

    // Standard Hidden: a padding-free table box, an inner div with the body styles plus the
    // margin, and a harness body with the same body styles but no margin.
    if ("Standard Hidden".equals(pyName))
    {
      cssDoc.append("\n" + ".noHeadTableBoxStyle {\n\tpadding:0px;\n}");
      cssDoc.append("\n" + ".noHeadExpandInnerDivStyle {");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBorderProp, "pzGetCSSBorder", "", bodyBorder);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgProp, "pzGetCSSBackground", "", bodyBg);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgProp, "pzGetCSSCustomAttributes", "", bodyBg);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyPaddingProp, "pzGetCSSPadding", "", bodyPadding);
      cssDoc.append("\n\tmargin: "+marginTop+marginUnit+" "+marginRight+marginUnit+" "+marginBottom+marginUnit+" "+marginLeft+marginUnit+";");
      cssDoc.append("\n}");
      // Written verbatim; it sets width:100% on the inner div when the * html selector matches.
      cssDoc.append("\n" + "* html .noHeadExpandInnerDivStyle {\n\twidth:100%; /* needed only in IE when padding is applied to prevent clipping of content - causes clipping in FF */\n}");
      cssDoc.append("\n" + ".harnessBodyNoHead {");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBorderProp, "pzGetCSSBorder", "", bodyBorder);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgProp, "pzGetCSSBackground", "", bodyBg);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgProp, "pzGetCSSCustomAttributes", "", bodyBg);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyPaddingProp, "pzGetCSSPadding", "", bodyPadding);
      cssDoc.append("\n}");
    }
    else if ("Sub Hidden".equals(pyName))
    {
      // Sub Hidden: the margin goes on the blank_ group box, and the body border, background,
      // custom attributes and padding go on the blank_ body container.
      cssDoc.append("\n.blank_groupBoxStyle {\n\tborder:none;\n\twidth: 100%;\n\tmargin: "+marginTop+marginUnit+" "+marginRight+marginUnit+" "+marginBottom+marginUnit+" "+marginLeft+marginUnit+";\n}");

      cssDoc.append("\n.blank_sectionBodyContainerSubHead {\n\twidth:100%;");
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBorderProp, "pzGetCSSBorder", "", bodyBorder);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgProp, "pzGetCSSBackground", "", bodyBg);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgProp, "pzGetCSSCustomAttributes", "", bodyBg);
      CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyPaddingProp, "pzGetCSSPadding", "", bodyPadding);
      cssDoc.append("\n}");
    }
  }

  /**
   * Helper to verify if this is one of the named styles
   * @param pyName The name of the style
   * @return if this is one of the defaults
   */
  private static boolean isLegacyFormat(String pyName)
  {
    // Returns true for exactly the eleven built-in names listed. The match is exact and
    // case-sensitive, so sub, or Standard with a trailing space, returns false.
    boolean isLegacy = false;
    if ("Standard".equals(pyName)||
        "Sub".equals(pyName)||
        "Standard Hidden".equals(pyName)||
        "Sub Hidden".equals(pyName)||
        "Custom".equals(pyName)||
        "Outline".equals(pyName)||
        "A".equals(pyName)||
        "B".equals(pyName)||
        "C".equals(pyName)||
        "D".equals(pyName)||
        "Simple".equals(pyName)){
      isLegacy=true;
    }
    return isLegacy;
  }

  /**
   * This method generates the container css into a StringBuilder.
   * @param cssJSONDoc The StringBuilder to add the CSS to.
   * @param skinPage This is the root Skin RuleInstance.
   * @param isRTL This is the flag to indicate if RTL or not.
   * @param cssCache This is a way to share data within the generation process of a skin.
   * @param property This is the property for this skin.
   * @param localPage This is the current Skin RuleInstance.
   */
  public static void executeJSON(StringBuilder cssJSONDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {

    // Key of the JSON object: the name trimmed and lower-cased, with spaces kept (unlike execute),
    // so Sub Hidden gives sub hidden.
    String styleName = localPage.getString("pyName").trim().toLowerCase();
    ClipboardPage headerPg = localPage.getPage(".pyStyles(Header)");
    ClipboardPage headerBgExpanded = headerPg.getPage(".pyBackground(Expanded)");
    ClipboardPage headerTextExpanded = headerPg.getPage(".pyText(Expanded)");
    String headerBgExpandedProp = property + ".pyStyles(Header).pyBackground(Expanded)";
    String headerTextExpandedProp = property + ".pyStyles(Header).pyText(Expanded)";

    ClipboardPage bodyPg = localPage.getPage(".pyStyles(Body)");
    ClipboardPage bodyBg = bodyPg.getPage(".pyBackground(Default)");
    String bodyBgProp = property + ".pyStyles(Body).pyBackground(Default)";

    ClipboardPage outlinePg = localPage.getPage(".pyStyles(Outline)");
    ClipboardPage outlineBg = outlinePg.getPage(".pyBackground(Default)");
    String outlineBgProp = property + ".pyStyles(Outline).pyBackground(Default)";

    // One fragment list per JSON section. A fragment is kept only when pzGetCSSAsJSON returns a
    // non-empty string.
    ArrayList<String> containerHeaderStyles = new ArrayList<>();
    ArrayList<String> containerContentStyles = new ArrayList<>();
    ArrayList<String> containerBoxStyles = new ArrayList<>();

    // Output shape: "name": { "header": {...}, "content": {...}, "box": {...} }, with no comma
    // after the final closing brace.
    cssJSONDoc.append("\n\"" + styleName +"\": {");
    cssJSONDoc.append("\n\"header\": {\n");
    // pzGetCSSAsJSON receives the JSON buffer and also returns a fragment; only the returned
    // fragments are joined here. The header gathers text color, family, size and weight, the
    // expanded background, and the text custom attributes.
    String fontcolor = CSSGen.pzGetCSSAsJSON(cssJSONDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSFontColor", "", headerTextExpanded);
    if (!"".equals(fontcolor))
    {
      containerHeaderStyles.add(fontcolor);
    }
    String fontfamily = CSSGen.pzGetCSSAsJSON(cssJSONDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSFontFamily", "", headerTextExpanded);
    if (!"".equals(fontfamily))
    {
      containerHeaderStyles.add(fontfamily);
    }
    String fontsize = CSSGen.pzGetCSSAsJSON(cssJSONDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSFontSize", "", headerTextExpanded);
    if (!"".equals(fontsize))
    {
      containerHeaderStyles.add(fontsize);
    }
    String fontweight = CSSGen.pzGetCSSAsJSON(cssJSONDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSFontWeight", "", headerTextExpanded);
    if (!"".equals(fontweight))
    {
      containerHeaderStyles.add(fontweight);
    }
    String background = CSSGen.pzGetCSSAsJSON(cssJSONDoc, skinPage, isRTL, cssCache, headerBgExpandedProp, "pzGetCSSBackground", "", headerBgExpanded);
    if (!"".equals(background))
    {
      containerHeaderStyles.add(background);
    }
    String customAttr = CSSGen.pzGetCSSAsJSON(cssJSONDoc, skinPage, isRTL, cssCache, headerTextExpandedProp, "pzGetCSSCustomAttributes", "", headerTextExpanded);
    if (!"".equals(customAttr))
    {
      containerHeaderStyles.add(customAttr);
    }

    // Joins the fragments with a comma after each one except the last. Example: fragments a and b
    // produce a,\n followed by b\n; an empty list writes nothing between the braces.
    for (int i = 0; i < containerHeaderStyles.size(); i++)
    {
      if (containerHeaderStyles.size() - 1 == i)
      {
        cssJSONDoc.append(containerHeaderStyles.get(i)+"\n");
      }
      else
      {
        cssJSONDoc.append(containerHeaderStyles.get(i)+",\n");
      }
    }

    cssJSONDoc.append("\n },");
    cssJSONDoc.append("\n\"content\": {\n");
    // Content section: the body background and its custom attributes, joined in the same way.
    String contentBackground = CSSGen.pzGetCSSAsJSON(cssJSONDoc, skinPage, isRTL, cssCache, bodyBgProp, "pzGetCSSBackground", "", bodyBg);
    if (!"".equals(contentBackground))
    {
      containerContentStyles.add(contentBackground);
    }
    String contentCustomAttr = CSSGen.pzGetCSSAsJSON(cssJSONDoc, skinPage, isRTL, cssCache, bodyBgProp, "pzGetCSSCustomAttributes", "", bodyBg);
    if (!"".equals(contentCustomAttr))
    {
      containerContentStyles.add(contentCustomAttr);
    }

    for (int i = 0; i < containerContentStyles.size(); i++)
    {
      if (containerContentStyles.size() - 1 == i)
      {
        cssJSONDoc.append(containerContentStyles.get(i)+"\n");
      }
      else
      {
        cssJSONDoc.append(containerContentStyles.get(i)+",\n");
      }
    }

    cssJSONDoc.append("\n },");
    cssJSONDoc.append("\n\"box\": {\n");
    // Box section: the outline background and its custom attributes. The closing brace below ends
    // the whole container object.
    String boxBackground = CSSGen.pzGetCSSAsJSON(cssJSONDoc, skinPage, isRTL, cssCache, outlineBgProp, "pzGetCSSBackground", "", outlineBg);
    if (!"".equals(boxBackground))
    {
      containerBoxStyles.add(boxBackground);
    }
    String boxCustomAttr = CSSGen.pzGetCSSAsJSON(cssJSONDoc, skinPage, isRTL, cssCache, outlineBgProp, "pzGetCSSCustomAttributes", "", outlineBg);
    if (!"".equals(boxCustomAttr))
    {
      containerBoxStyles.add(boxCustomAttr);
    }

    for (int i = 0; i < containerBoxStyles.size(); i++)
    {
      if (containerBoxStyles.size() - 1 == i)
      {
        cssJSONDoc.append(containerBoxStyles.get(i)+"\n");
      }
      else
      {
        cssJSONDoc.append(containerBoxStyles.get(i)+",\n");
      }
    }

    cssJSONDoc.append("\n }");
  }
}
