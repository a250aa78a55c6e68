/*
 * Generates the CSS text for one radio-button format of a skin and appends every rule to a
 * StringBuilder the caller owns. execute reads the format's Body, States, Segmented and
 * SegmentedStates clipboard pages and writes a label text rule. Segmented formats then go through
 * generateSegmentedButton and its per-state helpers. Stacked formats get either custom-drawn
 * circle rules or browser-style overrides, followed by four state passes through
 * generateRadioElementStates. Auto state colors come from a base color run through the lightness,
 * hue, blend and RGBA helpers inherited from SkinUtilities, and the segmented solid-background
 * path also writes its derived color into the shared cssCache map.
 */
package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.awt.Color;
import java.util.Map;

/**
 * Has only static members and no mutable fields, so it is used without instances; all output goes
 * into the StringBuilder each call receives.
 */
public final class GenerateRadioButton extends SkinUtilities
{

  /**
   * Registers the class's version-control identifier string with ModuleVersion when the class is
   * initialized.
   */
  private static final String VERSION = ModuleVersion.register(
      "$Id: GenerateRadioButton.java 207693 2016-08-11 23:17:59Z devuser $");
  /**
   * Used only to report a state style configuration value that is not Default, Custom or Auto;
   * such a state produces no declarations.
   */
  private static final LogHelper oLog = new LogHelper(GenerateRadioButton.class);

  /**
   * Entry point for one format. property is the clipboard path prefix of the format and is
   * extended with reference suffixes before each CSSGen call; localPage is the format page itself.
   * cssDoc must already hold any earlier skin CSS, because this method only appends to it.
   */
  public static void execute(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property,
      ClipboardPage localPage)
  {
    ClipboardPage bodyPg = localPage.getPage(".pyStyles(Body)");
    ClipboardPage statesPg = localPage.getPage(".pyStyles(States)");
    // The style name becomes part of class selectors, so spaces are replaced and the case is
    // lowered: a pyName of "My Format" gives "my_format", and its labels are matched by the class
    // rb_my_format.
    String styleName = localPage.getString("pyName").replace(' ', '_').toLowerCase();
    ClipboardPage segmentedPg = localPage.getPage(".pyStyles(Segmented)");
    ClipboardPage segmentedStatesPg = localPage.getPage(".pyStyles(SegmentedStates)");
    ClipboardPage pgText = bodyPg.getPage(".pyText(Default)");
    String TextProp = property + ".pyStyles(Body).pyText(Default)";
    ClipboardPage standardFormatStatesPg = null;
    // Looks up a fixed element entry two levels above the format page. Its pyFormats and
    // pyInheritedFormats lists decide where the standard format's Body styles are read from, and
    // those Body styles are later used to decide whether non-standard formats need their own base
    // rules or overrides.
    ClipboardPage radioFormatsPage = localPage.getParentPage().getParentPage().getPage(".pyElements(34)");
    // There are three cases. If the element has its own formats and no inherited ones, the first
    // own format is used. If it has its own formats and the first one is named standard, in any
    // case, that one is used as well. Otherwise the first inherited format is used. For example,
    // with two own formats whose first is named "Custom" and three inherited ones, the Body of
    // pyInheritedFormats(1) is chosen.
    if (radioFormatsPage.getProperty(".pyFormats").size() > 0
        && radioFormatsPage.getProperty(".pyInheritedFormats").size() == 0)
    {
      standardFormatStatesPg = radioFormatsPage.getPage(".pyFormats(1).pyStyles(Body)");
    }
    else if (radioFormatsPage.getProperty(".pyFormats").size() > 0
        && "standard".equalsIgnoreCase(radioFormatsPage.getPage(".pyFormats(1)").getString("pyName")))
    {
      standardFormatStatesPg = radioFormatsPage.getPage(".pyFormats(1).pyStyles(Body)");
    }
    else
    {
      standardFormatStatesPg = radioFormatsPage.getPage(".pyInheritedFormats(1).pyStyles(Body)");
    }

    // An empty pyUseBrowserStyles counts as true. Any other value goes through Boolean.valueOf, so
    // only "true", in any letter case, yields true; a value such as "yes" yields false.
    boolean isUseBrowserStyles = "".equals(bodyPg.getString("pyUseBrowserStyles")) ? true : Boolean.valueOf(bodyPg
        .getString("pyUseBrowserStyles"));
    // The standard format's rules target radios without an rb_ class, so they act as the baseline
    // that the other formats refine.
    boolean isStandardStyle = "standard".equalsIgnoreCase(styleName);

    // The label text rule is written for both segmented and stacked formats. The seven CSSGen
    // calls fill one rule body from the Body text page, and the closing brace follows them.
    cssDoc.append("\nlabel.rb_" + styleName).append(" {");
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, TextProp, "pzGetCSSFontColor", "", pgText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, TextProp, "pzGetCSSFontWeight", "", pgText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, TextProp, "pzGetCSSTextDecoration", "", pgText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, TextProp, "pzGetCSSTextTransform", "", pgText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, TextProp, "pzGetCSSFontSize", "", pgText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, TextProp, "pzGetCSSFontFamily", "", pgText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, TextProp, "pzGetCSSCustomAttributes", "", pgText);
    cssDoc.append("\n}\n");

    // Only the exact value "segmented" selects the segmented layout; any other value falls through
    // to the stacked styles.
    if (localPage.getString("pyRBType").equals("segmented"))
    {
      generateSegmentedButton(cssDoc, skinPage, isRTL, cssCache, property, segmentedPg, segmentedStatesPg, styleName);
    }
    else // Stacked button styles
    {
      // Browser styles off means the native input is hidden and the circle is drawn with ::before
      // and ::after pseudo-elements.
      if (!isUseBrowserStyles)
      {
        if (isStandardStyle)
        {
          // The standard format's layout rules have no rb_ qualifier, so they hide and redraw
          // every radio in a RadioGroup.
          generateCustomStandardStyles(cssDoc);
        }
        else
        {
          // When the standard format uses custom drawing, its unqualified rules already hide each
          // input and draw the circle for every format. A non-standard format therefore writes its
          // own scoped copy only when the standard format keeps browser styles.
          if (standardFormatStatesPg.getBoolean(".pyUseBrowserStyles"))
          {
            generateCustomNonStandardStyles(cssDoc, styleName);
          }
        }
        ClipboardPage pgBackground = bodyPg.getPage(".pyBackground(Default)");
        // Without a default background page, no color, checked or disabled rule is written for the
        // custom-drawn circle, but the state passes below still run.
        if (pgBackground != null)
        {
          ClipboardPage pgCheckedState = bodyPg.getPage(".pyCheckedStateColor(Default)");
          ClipboardPage pgBorder = bodyPg.getPage(".pyBorder(Default)");
          String BGProp = property + ".pyStyles(Body).pyBackground(Default)";
          // The checked color is inserted as raw text into the border-color and background
          // declarations below; unlike the background and border values, it does not pass through
          // CSSGen.
          String CheckedProp = pgCheckedState.getStringIfPresent(".pyColor");
          String BorderProp = property + ".pyStyles(Body).pyBorder(Default)";
          if (isStandardStyle)
          {
            // For the standard format the label selector is narrowed by the input's Radio class,
            // while templated markup is matched through the span after the input. Non-standard
            // formats qualify both selectors by the rb_ label class.
            cssDoc.append("\ndiv[data-ctl='RadioGroup'] input[type='radio'].Radio").append(" + label:before,");
            cssDoc.append("\ndiv[data-ctl='RadioGroup'][data-template] input[type='radio']").append(" + span:before { ");
          }
          else
          {
            cssDoc.append("\ndiv[data-ctl='RadioGroup'] input[type='radio']")
                .append(" + label.rb_" + styleName + ":before,");
            cssDoc.append("\ndiv[data-ctl='RadioGroup'][data-template] label.rb_" + styleName)
                .append(" input[type='radio']").append(" + span:before { ");
          }

          // Background, custom attributes and border are all written into the ::before rule, so
          // they style the outer circle and not the inner dot.
          CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, BGProp, "pzGetCSSBackground", "", pgBackground);
          CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, BGProp, "pzGetCSSCustomAttributes", "", pgBackground);
          CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, BorderProp, "pzGetCSSBorder", "", pgBorder);

          cssDoc.append("\n}\n");
          // Disabled rules always use the rb_ class, even for the standard format, whose selector
          // then reads label.rb_standard. Both the circle (::before) and the dot (::after) are
          // dimmed to .33 opacity.
          cssDoc.append("\n/*Radio button disabled styles for format" + styleName + "*/");
          cssDoc.append("\ndiv[data-ctl='RadioGroup'] input[type='radio']:disabled").append(" + label.rb_" + styleName
              + ":before,");
          cssDoc.append("\ndiv[data-ctl='RadioGroup'][data-template] label.rb_" + styleName).append(
              " input[type='radio']:disabled").append(" + span:before { ");
          cssDoc.append("\n\topacity: .33;");
          cssDoc.append("\n\tcursor: not-allowed;");
          cssDoc.append("\n}");
          cssDoc.append("\ndiv[data-ctl='RadioGroup'] input[type='radio']:disabled").append(" + label.rb_" + styleName
              + ":after,");
          cssDoc.append("\ndiv[data-ctl='RadioGroup'][data-template] label.rb_" + styleName).append(
              " input[type='radio']:disabled").append(" + span:after { ");
          cssDoc.append("\n\topacity: .33;");
          cssDoc.append("\n\tcursor: not-allowed;");
          cssDoc.append("\n}");

          // In the checked state the ring takes the checked color as its border, and the dot
          // (::after) takes it as its background. This first pair covers templated markup, where a
          // span follows the input.
          cssDoc.append("\n/*Radio checked styles for format " + styleName + "*/");
          if (isStandardStyle)
          {
            cssDoc.append("\ndiv[data-ctl='RadioGroup'][data-template] input[type='radio']:checked").append(
                " + span:before { ");
          }
          else
          {
            cssDoc.append("\ndiv[data-ctl='RadioGroup'][data-template] label.rb_" + styleName).append(
                " input[type='radio']:checked").append(" + span:before { ");
          }
          cssDoc.append("\n\tborder-color:" + CheckedProp + ";");
          cssDoc.append("\n}\n");
          if (isStandardStyle)
          {
            cssDoc.append("\ndiv[data-ctl='RadioGroup'][data-template] input[type='radio']:checked").append(
                " + span:after { ");
          }
          else
          {
            cssDoc.append("\ndiv[data-ctl='RadioGroup'][data-template] label.rb_" + styleName).append(
                " input[type='radio']:checked").append(" + span:after { ");
          }
          cssDoc.append("\n\tbackground:" + CheckedProp + ";");
          cssDoc.append("\n}\n");

          // The same pair of checked rules for plain markup, where the label follows the input.
          if (isStandardStyle)
          {
            cssDoc.append("\ndiv[data-ctl='RadioGroup'] input[type='radio'].Radio:checked").append(" + label:before{");
          }
          else
          {
            cssDoc.append("\ndiv[data-ctl='RadioGroup'] input[type='radio']:checked").append(" + label.rb_" + styleName
                + ":before{");
          }
          cssDoc.append("\n\tborder-color:" + CheckedProp + ";");
          cssDoc.append("\n}\n");
          if (isStandardStyle)
          {
            cssDoc.append("\ndiv[data-ctl='RadioGroup'] input[type='radio'].Radio:checked").append(" + label:after{");
          }
          else
          {
            cssDoc.append("\ndiv[data-ctl='RadioGroup'] input[type='radio']:checked").append(" + label.rb_" + styleName
                + ":after{");
          }
          cssDoc.append("\n\tbackground:" + CheckedProp + ";");
          cssDoc.append("\n}\n");

        }
      }
      else
      {
        // With browser styles, only the standard format adds a disabled rule, and it is placed on
        // the input itself because no pseudo-elements are drawn.
        if (isStandardStyle)
        {
          // for disabled styles
          cssDoc.append("\n/*Radio button disabled styles */");
          cssDoc.append("\ndiv[data-ctl='RadioGroup'] input[type='radio']:disabled").append(" {");
          cssDoc.append("\n\topacity: .33;");
          cssDoc.append("\n\tcursor: not-allowed;");
          cssDoc.append("\n}");
        }
        // A non-standard format that keeps browser styles while the standard format draws custom
        // circles would otherwise inherit the standard's hidden input and pseudo-elements; the
        // override rules restore the native control for this format only.
        if (!isStandardStyle && !standardFormatStatesPg.getBoolean(".pyUseBrowserStyles"))
        {
          generateCustomStandardOverrides(cssDoc, styleName);
        }
      }
      // Four state passes run in this order: Hover for IE11 under the .ie11 prefix, Hover for
      // other browsers, then Focus and Active. Each pass returns without output when its state is
      // not configured.
      generateRadioElementStates(cssDoc, skinPage, isRTL, cssCache, property, "Hover", statesPg, styleName,
          isUseBrowserStyles, true);
      generateRadioElementStates(cssDoc, skinPage, isRTL, cssCache, property, "Hover", statesPg, styleName,
          isUseBrowserStyles, false);
      generateRadioElementStates(cssDoc, skinPage, isRTL, cssCache, property, "Focus", statesPg, styleName,
          isUseBrowserStyles, false);
      generateRadioElementStates(cssDoc, skinPage, isRTL, cssCache, property, "Active", statesPg, styleName,
          isUseBrowserStyles, false);
    }

  }

  /**
   * Writes the rules for one interaction state of a stacked radio. The configuration value decides
   * the output: a missing, empty or Default value writes nothing, Custom uses the configured state
   * pages, Auto derives colors, and any other value is logged. isForIE matters only together with
   * the Hover state.
   */
  private static void generateRadioElementStates(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL,
      Map cssCache, String property, String state, ClipboardPage statesPg, String styleName,
      boolean isUseBrowserStyles, boolean isForIE)
  {

    // The prefix is read only in the IE11 branches, so its initial single space is never written.
    // The IE11 selectors hang the state pseudo-class on the label itself instead of reaching the
    // label through the input.
    String iE11selectorPrefix = " ";
    boolean generateForIE11 = false;
    boolean isHover = "Hover".equalsIgnoreCase(state);
    if (isHover && isForIE)
    { // for hover
      iE11selectorPrefix = ".ie11";
      generateForIE11 = true;
    }
    // When pySame is set, every state reuses the Hover configuration, checked color, background
    // and outline pages. Only the selector's pseudo-class still follows the state argument.
    boolean pySame = statesPg.getBoolean("pySame");
    boolean isStandardStyle = "standard".equalsIgnoreCase(styleName);
    String stateStyleConfig = pySame ? statesPg.getStringIfPresent("pyElementHoverStateStyleConfig") : statesPg
        .getStringIfPresent("pyElement" + state + "StateStyleConfig");
    ClipboardPage pgCheckedState = pySame ? statesPg.getPage(".pyCheckedStateColor(Hover)") : statesPg
        .getPage(".pyCheckedStateColor(" + state + ")");
    String CheckedProp = pgCheckedState.getStringIfPresent(".pyColor");
    // The Body page is reached through the states page's parent, which is the same format page
    // that execute read it from.
    ClipboardPage bodyPg = statesPg.getParentPage().getPage(".pyStyles(Body)");
    ClipboardPage pgBackground = pySame ? statesPg.getPage(".pyBackground(Hover)") : statesPg
        .getPage(".pyBackground(" + state + ")");
    // When the circle is custom-drawn, Auto colors start from the Body background color. With
    // browser styles the base is "transparent", which generateAutoConfigStateStyles replaces with
    // its fixed default color.
    String bgCol = !isUseBrowserStyles ? bodyPg.getPage(".pyBackground(Default)").getStringIfPresent(
        ".pyColor") : "transparent";

    if (stateStyleConfig == null || "".equals(stateStyleConfig)
        || stateStyleConfig.equalsIgnoreCase("Default"))
    {
      return;
    }

    cssDoc.append("\n/******Styles for radio button " + state + "  for format " + styleName + " ******/");

    // For the non-IE hover pass, the rules are wrapped in an @supports block. Its closing " }" is
    // appended at the end of the Custom and Auto branches.
    if (isHover && !isForIE)
    {
      cssDoc.append("\n @supports not (-ms-high-contrast: none) {");
    }

    // Custom branch. The rule opened last in this branch is left open until after the optional
    // text color, so that color declaration lands inside it.
    if (stateStyleConfig.equalsIgnoreCase("Custom"))
    {
      String BGProp = property + ".pyStyles(States).pyBackground(" + state + " )";
      // When pyUseSameColor is "true", the Body's default checked color is also applied as the
      // text color of the state's last rule.
      String checkedCol = bodyPg.getPage(".pyCheckedStateColor(Default)").getStringIfPresent(".pyColor");
      boolean isUseSameSelectedColor = Boolean.valueOf(bodyPg.getString(".pyUseSameColor"));

      // Custom-drawn circle: the ::before rule gets outline:none, the configured state CSS and the
      // state background. The ::after dot then gets the checked color.
      if (!isUseBrowserStyles)
      {
        if (isStandardStyle)
        {
          if (generateForIE11)
          {
            cssDoc.append("\n" + iE11selectorPrefix + " ").append(
                "div[data-ctl='RadioGroup'] label:" + state.toLowerCase()).append(":before ,");
            cssDoc.append("\n" + iE11selectorPrefix + " ").append(
                "div[data-ctl='RadioGroup'][data-template] label.rb_standard:" + state.toLowerCase())
                .append(":before {\n\t");
          }
          else
          {
            cssDoc.append("\n\tdiv[data-ctl='RadioGroup'] input[type='radio']:not([disabled]):" + state.toLowerCase())
                .append(" + label:before ,");
            cssDoc.append(
                "\n\tdiv[data-ctl='RadioGroup'][data-template] label.rb_standard input[type='radio']:not([disabled]):"
                    + state.toLowerCase()).append(" + span:before {\n\t\t");
          }
        }
        else
        {
          if (generateForIE11)
          {
            cssDoc.append("\n" + iE11selectorPrefix + " ").append(
                "div[data-ctl='RadioGroup'] label.rb_" + styleName + ":" + state.toLowerCase()).append(":before ,");
            cssDoc.append("\n" + iE11selectorPrefix + " ").append(
                "div[data-ctl='RadioGroup'][data-template] label.rb_" + styleName + ":" + state.toLowerCase()).append(
                ":before {\n");
          }
          else
          {
            cssDoc.append("\n\tdiv[data-ctl='RadioGroup'] input[type='radio']:not([disabled]):" + state.toLowerCase())
                .append(" + label.rb_" + styleName + ":before ,\n");
            cssDoc.append(
                "\n\tdiv[data-ctl='RadioGroup'][data-template] label.rb_" + styleName
                    + " input[type='radio']:not([disabled]):" + state.toLowerCase()).append(
                " + span:before {\n\t\t");
          }
        }
        // outline:none is written before the state CSS, so any outline produced by
        // CSSGen.pzGetStatesCSS comes later in the same rule and takes precedence.
        cssDoc.append("outline:none;");
        CSSGen.pzGetStatesCSS(cssDoc, skinPage, isRTL, cssCache, property, statesPg, state);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, BGProp, "pzGetCSSBackground", "", pgBackground);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, BGProp, "pzGetCSSCustomAttributes", "", pgBackground);
        cssDoc.append("\n}");
        // The ::after selectors mirror the ::before ones above, with the same IE11 and non-IE
        // variants, so the dot follows the same state as the ring.
        if (isStandardStyle)
        {
          if (generateForIE11)
          {
            cssDoc.append("\n" + iE11selectorPrefix + " ").append(
                "div[data-ctl='RadioGroup'] label:" + state.toLowerCase()).append(":after ,\n\t");
            cssDoc.append("\n" + iE11selectorPrefix + " ").append(
                "div[data-ctl='RadioGroup'][data-template] label.rb_standard:" + state.toLowerCase())
                .append(":after {\n\t");
          }
          else
          {
            cssDoc.append("\n\tdiv[data-ctl='RadioGroup'] input[type='radio']:not([disabled]):" + state.toLowerCase())
                .append(" + label:after ,\n\t\t");
            cssDoc.append(
                "\n\tdiv[data-ctl='RadioGroup'][data-template] label.rb_standard input[type='radio']:not([disabled]):"
                    + state.toLowerCase()).append(" + span:after {\n\t\t");
          }
        }
        else
        {
          if (generateForIE11)
          {
            cssDoc.append("\n" + iE11selectorPrefix + " ").append(
                "div[data-ctl='RadioGroup'] label.rb_" + styleName + ":" + state.toLowerCase()).append(":after ,\n\t");
            cssDoc.append("\n" + iE11selectorPrefix + " ").append(
                "div[data-ctl='RadioGroup'][data-template] label.rb_" + styleName + ":" + state.toLowerCase()).append(
                ":after {\n\t");
          }
          else
          {
            cssDoc.append("\n\tdiv[data-ctl='RadioGroup'] input[type='radio']:not([disabled]):" + state.toLowerCase())
                .append(" + label.rb_" + styleName + ":after ,\n\t\t");
            cssDoc.append(
                "\n\tdiv[data-ctl='RadioGroup'][data-template] label.rb_" + styleName
                    + " input[type='radio']:not([disabled]):" + state.toLowerCase()).append(
                " + span:after {\n\t\t");
          }
        }
        // This ::after rule is not closed here; the closing brace written after the optional color
        // declaration ends it.
        cssDoc.append("background-color:" + CheckedProp + ";");
      }
      else
      {
        // With browser styles there are no pseudo-elements, so the state is drawn as an outline on
        // the native input.
        ClipboardPage stateOutlinePg = pySame ? statesPg.getPage(".pyOutline(Hover)") : statesPg.getPage(".pyOutline("
            + state + ")");
        String stateOutlineProp = property
            + (pySame ? ".pyStyles(States).pyBorder(Hover)" : ".pyStyles(States).pyOutline(" + state + ")");
        if (isStandardStyle)
        {
          cssDoc
              .append("\ndiv[data-ctl='RadioGroup'] input[type='radio']:not([disabled])" + ":" + state.toLowerCase()
                  + ",");
          cssDoc.append(
              "\ndiv[data-ctl='RadioGroup'][data-template] label.rb_standard input[type='radio']:not([disabled]):"
                  + state.toLowerCase()).append("{");
        }
        else
        {
          // For a non-standard format the rb_ class is expected on the input element itself,
          // matching the input selectors in generateCustomNonStandardStyles and
          // generateCustomStandardOverrides.
          cssDoc.append(
              "\ndiv[data-ctl='RadioGroup'] input[type='radio']:not([disabled]):" + state.toLowerCase() + ".rb_"
                  + styleName).append(",");
          cssDoc.append(
              "\ndiv[data-ctl='RadioGroup'][data-template] label.rb_" + styleName
                  + " input[type='radio']:not([disabled]):" + state.toLowerCase()).append("{");
        }
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, stateOutlineProp, "pzGetCSSOutline", "", stateOutlinePg);
      }
      if (isUseSameSelectedColor)
      {
        cssDoc.append("\n\tcolor:" + checkedCol + ";");
      }

      // Closes the last rule opened in either sub-branch, which is the ::after rule or the input
      // outline rule.
      cssDoc.append("\n}");
      if (isHover && !isForIE)
      {
        cssDoc.append("\n }");
      }
    }
    else if (stateStyleConfig.equalsIgnoreCase("Auto"))
    {
      // autoColors[0] is the base color and autoColors[1] its darkened variant. cssDoc is passed
      // in, but the helper appends nothing to it.
      String[] autoColors = generateAutoConfigStateStyles(cssDoc, state, pySame, statesPg, bgCol);
      if (!isUseBrowserStyles)
      {
        if (isStandardStyle)
        {
          if (generateForIE11)
          {
            cssDoc.append("\n" + iE11selectorPrefix + " ").append(
                "div[data-ctl='RadioGroup'] label:" + state.toLowerCase()).append(":before {");
          }
          else
          {
            cssDoc.append("\ndiv[data-ctl='RadioGroup'] input[type='radio']:not([disabled]):" + state.toLowerCase())
                .append(" + label:before {");
          }
        }
        else
        {
          if (generateForIE11)
          {
            cssDoc.append("\n" + iE11selectorPrefix + " ").append(
                "div[data-ctl='RadioGroup'] label.rb_" + styleName + ":" + state.toLowerCase()).append(":before {");
          }
          else
          {
            cssDoc
                .append("\ndiv[data-ctl='RadioGroup'] input[type='radio']:not([disabled]):" + state.toLowerCase())
                .append(" + label.rb_" + styleName + ":before {");
          }
        }

        // Hover or Active without pySame sets the ring border to the base color. Focus, or any
        // state when pySame is set, uses a 2px border in the darkened color. For example, with
        // pySame true and state Active, the second branch runs.
        if (!pySame && (state.equalsIgnoreCase("Hover") || state.equalsIgnoreCase("Active")))
        {
          cssDoc.append("\n\tborder-color:" + autoColors[0] + ";");
        }
        else if (pySame || state.equalsIgnoreCase("Focus"))
        {
          // select behavior
          cssDoc.append("\n\tborder-width:2px;");
          cssDoc.append("\n\tborder-color:" + autoColors[1] + ";");
        }

        cssDoc.append("\n}");

        // The same border choice is repeated for templated markup. In the IE11 form, the span
        // inside the hovered label is matched instead of the span after the input.
        if (isStandardStyle)
        {
          if (generateForIE11)
          {
            cssDoc.append("\n" + iE11selectorPrefix + " ").append(
                "div[data-ctl='RadioGroup'][data-template] label.rb_standard:" + state.toLowerCase()).append(
                " span:before {");
          }
          else

          {
            cssDoc.append(
                "\ndiv[data-ctl='RadioGroup'][data-template] label.rb_standard input[type='radio']:not([disabled]):"
                    + state.toLowerCase()).append(" + span:before {");
          }
        }
        else
        {
          if (generateForIE11)
          {
            cssDoc.append("\n" + iE11selectorPrefix + " ").append(
                "div[data-ctl='RadioGroup'][data-template] label.rb_" + styleName + ":" + state.toLowerCase()).append(
                " span:before {");
          }
          else
          {
            cssDoc.append(
                "\ndiv[data-ctl='RadioGroup'][data-template] label.rb_" + styleName
                    + " input[type='radio']:not([disabled]):" + state.toLowerCase()).append(" + span:before {");
          }
        }
        if (!pySame && (state.equalsIgnoreCase("Hover") || state.equalsIgnoreCase("Active")))
        {
          cssDoc.append("\n\tborder-color:" + autoColors[0] + ";");
        }
        else if (pySame || state.equalsIgnoreCase("Focus"))
        {
          // select behavior
          cssDoc.append("\n\tborder-width:2px;");
          cssDoc.append("\n\tborder-color:" + autoColors[1] + ";");
        }

        cssDoc.append("\n}");

      }
      else
      { // browser styles for all
        // With browser styles, the state is shown as an outline on the input instead of a border
        // on a pseudo-element: 1px in the base color for Hover and Active, 2px in the darkened
        // color for Focus or when pySame is set.
        if (isStandardStyle)
        {
          cssDoc.append("\ndiv[data-ctl='RadioGroup'] input[type='radio']:not([disabled]):" + state.toLowerCase()
              + ".rb_standard").append(",");
          cssDoc
              .append("\ndiv[data-ctl='RadioGroup'][data-template] label.rb_standard input[type='radio']:not([disabled]):"
                  + state.toLowerCase()).append("{");
        }
        else
        {
          cssDoc.append(
              "\ndiv[data-ctl='RadioGroup'] input[type='radio']:not([disabled]):" + state.toLowerCase() + ".rb_"
                  + styleName).append(" ,");
          cssDoc.append(
              "\ndiv[data-ctl='RadioGroup'][data-template] label.rb_" + styleName
                  + " input[type='radio']:not([disabled]):" + state.toLowerCase()).append("{");
        }
        if (!pySame && (state.equalsIgnoreCase("Hover") || state.equalsIgnoreCase("Active")))
        {
          cssDoc.append("\n\toutline:1px solid " + autoColors[0] + ";");
        }
        else if (pySame || state.equalsIgnoreCase("Focus"))
        {
          // select behavior
          cssDoc.append("\n\toutline:2px solid " + autoColors[1] + ";");
        }

        cssDoc.append("\n}");

      }
      if (isHover && !isForIE)
      {
        cssDoc.append("\n }");
      }
    }
    else
    {
      // No declarations are written for an unknown configuration value; the heading comment for
      // the state was already appended before the configuration was checked.
      oLog.error("unable to generate radio styles for " + styleName + ". Incorrect configuration selected "
          + stateStyleConfig);
    }
  }

  /**
   * Returns the base color and a darkened variant used for auto-configured state styles.
   */
  private static String[] generateAutoConfigStateStyles(StringBuilder cssDoc, String state, boolean pySame,
      ClipboardPage statesPg, String background)
  {
    // A lightness change of -0.2 is handed to lightness(), and the result becomes the darker of
    // the two returned colors.
    float // percentage of lightness modification
    amtLightness = -0.2f;
    boolean rgba = false;
    String alpha = "1";
    String bgColor = "";
    String[] autoColors = new String[2];
    // This is the same test as isBackgroundTransparent: white counts as having no color, so Auto
    // styles do not derive their colors from a white background.
    boolean isBackgroundTransparent = (background.equalsIgnoreCase("transparent") || background
        .equalsIgnoreCase("#ffffff") || background.equalsIgnoreCase("#fff"));
    if (isBackgroundTransparent)
    {// for auto generation default color to be blue
      background = "#0062e6";
    }
    // For an rgba value, substring(5, length - 1) strips the leading "rgba(" and the final ")".
    // For example, "rgba(10,20,30,0.5)" becomes "10,20,30,0.5", and the fourth field "0.5" is kept
    // as the alpha. Any space after a comma stays part of that field.
    if (background.toUpperCase().indexOf("RGBA") != -1)
    {
      rgba = true;
      String str2 = background.substring(5, background.length() - 1);
      String[] colors1 = str2.split(",");
      alpha = colors1[3]; // obtaining Alpha value
    }
    Color baseColor = checkFormat(background);
    bgColor = lightness(baseColor, amtLightness);
    // The derived color is turned back into RGBA with the original alpha, so a translucent base
    // keeps its transparency after darkening.
    if (rgba)
    {
      bgColor = convertToRGBA(bgColor, alpha);
    }

    // The first entry holds the substituted default when the input counted as transparent, not the
    // original input value.
    autoColors[0] = background;
    autoColors[1] = bgColor;

    return autoColors;
  }

  /**
   * Emits the baseline custom radio for all RadioGroups. The input is clipped to 1px and taken out
   * of the flow. A 16px round ::before forms the ring, and an absolutely positioned 8px ::after
   * forms the dot. The dot sits at left 4px, which centers it in the 16px ring because (16 - 8) /
   * 2 = 4, and at top calc(50% - 4px), which centers it vertically because 4px is half of 8px.
   */
  private static void generateCustomStandardStyles(StringBuilder cssDoc)
  {
    cssDoc
        .append("\n/* Styles for custom standard radio button(Use browser default styles in unchecked for standard format)*/");
    cssDoc.append("\ndiv[data-ctl='RadioGroup'].radioTable").append(" {");
    cssDoc.append("\n\tposition:relative;");
    cssDoc.append("\n}\n");

    // The label is made position:relative, so the absolutely positioned ::after dot is placed
    // relative to the label. display:flex with align-items:center lines the ring up with the text.
    cssDoc.append("\nlabel.rb_standard").append(" {");
    cssDoc.append("\n\tposition:relative;");
    cssDoc.append("\n\tdisplay:flex;");
    cssDoc.append("\n\talign-items:center");
    cssDoc.append("\n}\n");

    cssDoc.append("\ndiv[data-ctl='RadioGroup'] input[type='radio']").append(" {");
    cssDoc.append("\n\tposition:absolute;");
    cssDoc.append("\n\tclip:rect(1px, 1px, 1px, 1px);");
    cssDoc.append("\n\tpadding: 0;");
    cssDoc.append("\n\tborder: 0;");
    cssDoc.append("\n\theight: 1px;");
    cssDoc.append("\n\twidth: 1px;");
    cssDoc.append("\n\toverflow: hidden;");
    cssDoc.append("\n\ttop: 0px;");
    cssDoc.append("\n}\n");

    cssDoc.append("\ndiv[data-ctl='RadioGroup'] input[type='radio']").append(" + label:before, ");
    cssDoc.append("\ndiv[data-ctl='RadioGroup'][data-template] input[type='radio']").append(" + span:before { ");
    cssDoc.append("\n\tcontent: '';");
    cssDoc.append("\n\tmin-width: 16px;");
    cssDoc.append("\n\theight: 16px;");
    cssDoc.append("\n\tborder-radius: 50%;");
    cssDoc.append("\n\tdisplay: inline-block;");
    cssDoc.append("\n\tmargin: 0 4px 0 0;");
    cssDoc.append("\n\tbox-sizing: border-box;");
    cssDoc.append("\n\tpadding: 0 ;");
    cssDoc.append("\n\tvertical-align: top ;");
    cssDoc.append("\n}\n");

    cssDoc.append("\ndiv[data-ctl='RadioGroup'] input[type='radio']").append(" + label:after, ");
    cssDoc.append("\ndiv[data-ctl='RadioGroup'][data-template] input[type='radio']").append(" + span:after { ");
    cssDoc.append("\n\tcontent: '';");
    cssDoc.append("\n\tposition: absolute;");
    cssDoc.append("\n\tleft: 4px;");
    cssDoc.append("\n\ttop: calc(50% - 4px);");
    cssDoc.append("\n\twidth: 8px;");
    cssDoc.append("\n\theight: 8px;");
    cssDoc.append("\n\tborder-radius: 50%;");
    cssDoc.append("\n}\n");

  }

  /**
   * Same geometry as the standard rules, but scoped by the rb_ class and with a white ring
   * background. The input selector requires rb_ on the input, while the pseudo-element selectors
   * require it on the label.
   */
  private static void generateCustomNonStandardStyles(StringBuilder cssDoc, String styleName)
  {
    cssDoc.append("\n/* Styles for custom non-standard radio button(Use browser default styles in unchecked for non-standard formats)*/");
    cssDoc.append("\ndiv[data-ctl='RadioGroup'].radioTable").append(" {");
    cssDoc.append("\n\tposition:relative;");
    cssDoc.append("\n}\n");

    cssDoc.append("\nlabel.rb_" + styleName).append(" {");
    cssDoc.append("\n\tposition:relative;");
    cssDoc.append("\n\tdisplay:flex;");
    cssDoc.append("\n\talign-items:center");
    cssDoc.append("\n}\n");

    cssDoc.append("\ndiv[data-ctl='RadioGroup'] input[type='radio'].rb_").append(styleName + " {");
    cssDoc.append("\n\tposition:absolute;");
    cssDoc.append("\n\tclip:rect(1px, 1px, 1px, 1px);");
    cssDoc.append("\n\tpadding: 0;");
    cssDoc.append("\n\tborder: 0;");
    cssDoc.append("\n\theight: 1px;");
    cssDoc.append("\n\twidth: 1px;");
    cssDoc.append("\n\toverflow: hidden;");
    cssDoc.append("\n\ttop: 0px;");
    cssDoc.append("\n}\n");

    cssDoc.append("\ndiv[data-ctl='RadioGroup'] input[type='radio']").append(" + label.rb_" + styleName + ":before,");
    cssDoc.append("\ndiv[data-ctl='RadioGroup'][data-template] label.rb_" + styleName).append(" input[type='radio']")
        .append(" + span:before { ");
    cssDoc.append("\n\tcontent: '';");
    cssDoc.append("\n\tmin-width: 16px;");
    cssDoc.append("\n\theight: 16px;");
    cssDoc.append("\n\tbackground: #fff;");
    cssDoc.append("\n\tborder-radius: 50%;");
    cssDoc.append("\n\tdisplay: inline-block;");
    cssDoc.append("\n\tmargin: 0 4px 0 0;");
    cssDoc.append("\n\tbox-sizing: border-box;");
    cssDoc.append("\n\tpadding: 0 ;");
    cssDoc.append("\n\tvertical-align: top ;");
    cssDoc.append("\n}\n");

    cssDoc.append("\ndiv[data-ctl='RadioGroup'] input[type='radio']").append(" + label.rb_" + styleName + ":after,");
    cssDoc.append("\ndiv[data-ctl='RadioGroup'][data-template] label.rb_" + styleName).append(" input[type='radio']")
        .append(" + span:after { ");
    cssDoc.append("\n\tcontent: '';");
    cssDoc.append("\n\tposition: absolute;");
    cssDoc.append("\n\tleft: 4px;");
    cssDoc.append("\n\ttop: calc(50% - 4px);");
    cssDoc.append("\n\twidth: 8px;");
    cssDoc.append("\n\theight: 8px;");
    cssDoc.append("\n\tborder-radius: 50%;");
    cssDoc.append("\n}\n");

  }

  /**
   * Undoes the standard format's global hiding for one browser-styled format. The input returns to
   * static position and its initial size, content:none removes both pseudo-elements in unchecked
   * and checked states, and the label becomes inline again.
   */
  private static void generateCustomStandardOverrides(StringBuilder cssDoc, String styleName)
  {
    cssDoc.append("\n/* Styles for non-standrad formats using browser styles(this gets generated when standrad format uses custom styles)*/");
    cssDoc.append("\ndiv[data-ctl='RadioGroup'] input[type='radio'].rb_").append(styleName + " {");
    cssDoc.append("\n\tposition:static;");
    cssDoc.append("\n\theight: initial;");
    cssDoc.append("\n\twidth: initial;");
    cssDoc.append("\n}\n");
    // height: initial is followed by height: auto, so a browser that rejects the initial keyword
    // still keeps an automatic height under the .ie11 prefix.
    cssDoc.append("\n.ie11 div[data-ctl='RadioGroup'] input[type='radio'].rb_").append(styleName + " {");
    cssDoc.append("\n\tposition:static;");
    cssDoc.append("\n\theight: initial;");
    cssDoc.append("\n\theight: auto;");
    cssDoc.append("\n\twidth: initial;");
    cssDoc.append("\n}\n");
    cssDoc.append("\ndiv[data-ctl='RadioGroup'] input[type='radio']").append(" + label.rb_" + styleName + ":before,");
    cssDoc.append("\ndiv[data-ctl='RadioGroup'][data-template] label.rb_" + styleName).append(" input[type='radio']")
        .append(" + span:before,");
    cssDoc.append("\ndiv[data-ctl='RadioGroup'] input[type='radio'].Radio:checked").append(" + label.rb_" + styleName
        + ":before,");
    cssDoc.append("\ndiv[data-ctl='RadioGroup'][data-template] label.rb_" + styleName).append(
        " input[type='radio']:checked").append(" + span:before, ");
    cssDoc.append("\ndiv[data-ctl='RadioGroup'] input[type='radio']").append(" + label.rb_" + styleName + ":after,");
    cssDoc.append("\ndiv[data-ctl='RadioGroup'][data-template] label.rb_" + styleName).append(" input[type='radio']")
        .append(" + span:after,");
    cssDoc.append("\ndiv[data-ctl='RadioGroup'] input[type='radio'].Radio:checked").append(" + label.rb_" + styleName
        + ":after,");
    cssDoc.append("\ndiv[data-ctl='RadioGroup'][data-template] label.rb_" + styleName).append(
        " input[type='radio']:checked").append(" + span:after { ");
    cssDoc.append("\n\tcontent: none;");
    cssDoc.append("\n}\n");
    cssDoc.append("\ndiv[data-ctl='RadioGroup'] input[type='radio']").append(" + label.rb_" + styleName + "{");
    cssDoc.append("\n\tdisplay: inline;");
    cssDoc.append("\n}\n");

  }

  /**
   * Emits the full segmented layout: container and flex row, hidden inputs, removal of the radio
   * pseudo-elements, the label styled as a button, checked label, corner radii, and disabled
   * state, followed by three unselected and three selected state passes. The selected passes come
   * last, so at equal specificity their declarations win.
   */
  private static void generateSegmentedButton(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL,
      Map cssCache, String property, ClipboardPage segmentedPg, ClipboardPage segmentedStatesPg, String styleName)
  {

    ClipboardPage PadPg = segmentedPg.getPage(".pyPadding(Default)");
    String padProp = property + ".pyStyles(Segmented).pyPadding(Default)";
    ClipboardPage selectedBgPg = segmentedPg.getPage(".pyBackground(Selected)");
    String selectedBgProp = property + ".pyStyles(Segmented).pyBackground(Selected)";
    ClipboardPage segmentedbordPg = segmentedPg.getPage(".pyBorder(Default)");
    String segmentedBordProp = property + ".pyStyles(Segmented).pyBorder(Default)";
    ClipboardPage segmentedTextPg = segmentedPg.getPage(".pyText(Default)");
    String segmentedTextProp = property + ".pyStyles(Segmented).pyText(Default)";
    ClipboardPage selectedTextPg = segmentedPg.getPage(".pyText(Selected)");
    String selectedTextProp = property + ".pyStyles(Segmented).pyText(Selected)";
    ClipboardPage segmentedBgPg = segmentedPg.getPage(".pyBackground(Default)");
    String segmentedBgProp = property + ".pyStyles(Segmented).pyBackground(Default)";
    String height = segmentedPg.getString("pyHeight");
    String heightUnits = segmentedPg.getString("pyMinHeightUnit");
    String minWidth = segmentedPg.getString("pyMinWidth");
    String minWidthUnits = segmentedPg.getString("pyMinWidthUnit");
    String widthType = segmentedPg.getString("pyWidthType");
    // segmentedPg must provide a pyBorder(Default) page with a pyCorner page, because it is read
    // without a check. The radius is written only on the outer corners: with a pyXRadius of "4"
    // and a pyUnit of "px", the first button gets "4px 0 0 4px" and the last gets "0 4px 4px 0".
    String segButtonRadius = segmentedbordPg.getPage("pyCorner").getString("pyXRadius");
    String segButtonRadiusUnits = segmentedbordPg.getPage("pyCorner").getString("pyUnit");

    cssDoc.append("\n/* Segmented button styles for " + styleName + "*/");
    cssDoc.append("\n.radioTable.").append(styleName).append(" {");
    cssDoc.append("\n\tposition:relative;");
    cssDoc.append("\n\tdisplay:block;");
    cssDoc.append("\n\tmax-width:100%;");
    cssDoc.append("\n}\n");

    cssDoc.append("\n.radioTable.").append(styleName).append(" * {");
    cssDoc.append("\n\tdisplay:block;");
    cssDoc.append("\n\tmax-width:100%;");
    cssDoc.append("\n\tmargin: 0;");
    cssDoc.append("\n\tpadding: 0;");
    cssDoc.append("\n}\n");

    cssDoc.append("\n.radioTable.").append(styleName).append(" > div {");
    cssDoc.append("\n\tdisplay:flex;");
    cssDoc.append("\n}\n");

    cssDoc.append("\n.radioTable.").append(styleName).append(" > div > span {");
    // A width type of "match" lets each button grow with flex:auto and also gets the min-width
    // below. "auto" resets the grid's col- span widths to auto. Any other value gets neither rule.
    if ("match".equals(widthType))
    {
      cssDoc.append("\n\tflex:auto;");
    }
    cssDoc.append("\n\ttext-align: center;");
    cssDoc.append("\n}\n");

    if ("auto".equals(widthType))
    {
      cssDoc.append("\n.radioTable.").append(styleName).append(" span[class^='col-'] {");
      cssDoc.append("\n\twidth:auto;");
      cssDoc.append("\n}\n");
    }

    cssDoc.append("\n.radioTable.").append(styleName).append(" input {");
    cssDoc.append("\n\tposition:absolute;");
    cssDoc.append("\n\tclip:rect(1px, 1px, 1px, 1px);");
    cssDoc.append("\n\tpadding: 0 !important;");
    cssDoc.append("\n\tborder: 0 !important;");
    cssDoc.append("\n\theight: 1px !important;");
    cssDoc.append("\n\twidth: 1px !important;");
    cssDoc.append("\n\toverflow: hidden;");
    cssDoc.append("\n\ttop: 0px;");
    cssDoc.append("\n}\n");

    // The rules that draw a stacked radio's ring and dot would otherwise also apply to these
    // labels, so content:none removes both pseudo-elements in unchecked and checked states.
    cssDoc.append("\n.radioTable.").append(styleName).append(" input[type='radio']+label:before,");
    cssDoc.append("\ndiv[data-ctl='RadioGroup'].radioTable.").append(styleName).append(
        " input[type='radio']:checked+label:before {");
    cssDoc.append("\n\tcontent: none;");
    cssDoc.append("\n}\n");

    cssDoc.append("\n.radioTable.").append(styleName).append(" input[type='radio']+label:after,");
    cssDoc.append("\ndiv[data-ctl='RadioGroup'].radioTable.").append(styleName).append(
        " input[type='radio']:checked+label:after {");
    cssDoc.append("\n\tcontent: none;");
    cssDoc.append("\n}\n");

    cssDoc.append("\n.radioTable.").append(styleName).append(" input[type='radio']+label {");
    cssDoc.append("\n\tbox-sizing:border-box;");
    cssDoc.append("\n\tvertical-align: middle;");
    // The same value sets both height and line-height, so single-line text is vertically centered.
    // For example, a pyHeight of "32" with a unit of "px" gives 32px for both.
    cssDoc.append("\n\theight:" + height + heightUnits + ";");
    if ("match".equals(widthType))
    {
      cssDoc.append("\n\tmin-width:" + minWidth + minWidthUnits + ";");
    }
    cssDoc.append("\n\tline-height:" + height + heightUnits + ";");

    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, padProp, "pzGetCSSPadding", "", PadPg);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, segmentedBordProp, "pzGetCSSBorder", "", segmentedbordPg);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, segmentedTextProp, "pzGetCSSFontColor", "", segmentedTextPg);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, segmentedTextProp, "pzGetCSSFontSize", "", segmentedTextPg);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, segmentedTextProp, "pzGetCSSCustomAttributes", "", segmentedTextPg);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, segmentedBgProp, "pzGetCSSBackground", "", segmentedBgPg);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, segmentedBgProp, "pzGetCSSCustomAttributes", "", segmentedBgPg);

    cssDoc.append("\n\tcursor: pointer;");
    // The left border of every button is removed so adjacent buttons do not show a doubled border.
    // The first button gets its left line back through the LeftLine variant of the border call
    // below.
    cssDoc.append("\n\tborder-left: none;");
    cssDoc.append("\n\toverflow: hidden;");
    cssDoc.append("\n\twhite-space: nowrap;");
    cssDoc.append("\n\ttext-overflow: ellipsis;");
    cssDoc.append("\n}\n");

    // The checked label takes the selected background and text colors and a default cursor,
    // because clicking an already selected option changes nothing.
    cssDoc.append("\n.radioTable.").append(styleName).append(" input[type='radio']:checked+label {");
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, selectedBgProp, "pzGetCSSBackground", "", selectedBgPg);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, selectedBgProp, "pzGetCSSCustomAttributes", "", selectedBgPg);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, selectedTextProp, "pzGetCSSFontColor", "", selectedTextPg);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, selectedTextProp, "pzGetCSSCustomAttributes", "", selectedTextPg);
    cssDoc.append("\n\tcursor: default;");
    cssDoc.append("\n}\n");

    cssDoc.append("\n.radioTable.").append(styleName).append(" span:first-child label {");
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, segmentedBordProp, "pzGetCSSBorder", "LeftLine", segmentedbordPg);
    cssDoc.append("\n\tborder-radius: " + segButtonRadius + segButtonRadiusUnits + " 0 0 " + segButtonRadius
        + segButtonRadiusUnits + ";");
    cssDoc.append("\n}\n");

    cssDoc.append("\n.radioTable.").append(styleName).append(" span:last-child label {");
    cssDoc.append("\n\tborder-radius: 0 " + segButtonRadius + segButtonRadiusUnits + " " + segButtonRadius
        + segButtonRadiusUnits + " 0;");
    cssDoc.append("\n}\n");

    // for disabled styles

    cssDoc.append("\n/*Segmented button disabled styles*/");
    // Disabled buttons are dimmed to .33 opacity on the label, since the input itself is hidden.
    cssDoc.append("\n.radioTable.").append(styleName).append(" input[type='radio']:disabled+label {");
    cssDoc.append("\n\topacity: .33;");
    cssDoc.append("\n\tcursor: not-allowed;");
    cssDoc.append("\n}");

    // Segmented button hover state default
    genSegmentedState(cssDoc, skinPage, isRTL, cssCache, property, styleName, segmentedStatesPg, segmentedPg,
        segmentedTextPg, segmentedTextProp, "Hover");

    // Segmented button Focus state default
    genSegmentedState(cssDoc, skinPage, isRTL, cssCache, property, styleName, segmentedStatesPg, segmentedPg,
        segmentedTextPg, segmentedTextProp, "Focus");

    // Segmented button Active state default
    genSegmentedState(cssDoc, skinPage, isRTL, cssCache, property, styleName, segmentedStatesPg, segmentedPg,
        segmentedTextPg, segmentedTextProp, "Active");

    // Segmented button selected hover state default
    genSegmentSelectedState(cssDoc, skinPage, isRTL, cssCache, property, styleName, segmentedStatesPg, segmentedPg,
        selectedTextPg, selectedTextProp, "Hover");

    // Segmented button selected Focus state default
    genSegmentSelectedState(cssDoc, skinPage, isRTL, cssCache, property, styleName, segmentedStatesPg, segmentedPg,
        selectedTextPg, selectedTextProp, "Focus");

    // Segmented button selected Active state default
    genSegmentSelectedState(cssDoc, skinPage, isRTL, cssCache, property, styleName, segmentedStatesPg, segmentedPg,
        selectedTextPg, selectedTextProp, "Active");
  }

  /****************************************************************************
   * Segmented button state and state options
   * 
   * @param cssDoc
   * @param skinPage
   * @param isRTL
   * @param cssCache
   * @param property
   * @param styleName
   * @param segmentedStatesPg
   * @param wrapperPg
   * @param textPg
   * @param textProp
   * @param state
   */

  private static void genSegmentedState(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache,
      String property, String styleName, ClipboardPage segmentedStatesPg, ClipboardPage wrapperPg,
      ClipboardPage textPg, String textProp, String state)
  {
    // As in the stacked states, pySame makes every state read the Hover configuration value.
    boolean pySame = segmentedStatesPg.getBoolean("pySame");
    String stateStyleConfig = pySame ? segmentedStatesPg.getStringIfPresent("pyElementHoverStateStyleConfig")
        : segmentedStatesPg.getStringIfPresent("pyElement" + state + "StateStyleConfig");

    if (stateStyleConfig == null || "".equals(stateStyleConfig)
        || stateStyleConfig.equalsIgnoreCase("Default"))
    {
      return;
    }

    cssDoc.append("\n/* Segmented button default style " + state + " state for " + styleName + "*/");
    // Hover and Active apply to the label directly. Focus lands on the hidden input, so the Focus
    // rule reaches the label through the input:focus+label sibling combinator.
    if ("hover".equalsIgnoreCase(state) || "active".equalsIgnoreCase(state))
    {
      cssDoc.append("\n.radioTable.").append(styleName).append(" label:" + state.toLowerCase() + "{");

      if (stateStyleConfig.equalsIgnoreCase("Custom"))
      {
        CSSGen.pzGetStatesCSS(cssDoc, skinPage, isRTL, cssCache, property, segmentedStatesPg, state);
      }
      else if (stateStyleConfig.equalsIgnoreCase("Auto"))
      {
        genAutoStylesForSegmented(cssDoc, skinPage, isRTL, state, pySame, cssCache, wrapperPg, textPg, textProp,
            property);
      }
      else
      {
        oLog.error("unable to generate outline(Segmented default) for " + styleName
            + ". Incorrect configuration selected " + stateStyleConfig);
      }

    }

    else if ("focus".equalsIgnoreCase(state))
    {
      cssDoc.append("\n.radioTable.").append(styleName).append(" input:focus+label {");
      if (stateStyleConfig.equalsIgnoreCase("Custom"))
      {
        CSSGen.pzGetStatesCSS(cssDoc, skinPage, isRTL, cssCache, property, segmentedStatesPg, state);
      }
      else if (stateStyleConfig.equalsIgnoreCase("Auto"))
      {
        genAutoStylesForSegmented(cssDoc, skinPage, isRTL, state, pySame, cssCache, wrapperPg, textPg, textProp,
            property);
      }
      else
      {
        oLog.error("unable to generate outline(Segmented default) for " + styleName
            + ". Incorrect configuration selected " + stateStyleConfig);
      }
    }
    // Closes the rule opened in whichever branch ran; for an unknown configuration value, the rule
    // stays empty.
    cssDoc.append("\n}");
  }

  /**
   * Mirrors genSegmentedState for checked buttons: every selector is narrowed with input:checked,
   * and the text page passed in is the Selected one.
   */
  private static void genSegmentSelectedState(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL,
      Map cssCache, String property, String styleName, ClipboardPage segmentedStatesPg, ClipboardPage wrapperPg,
      ClipboardPage textPg, String textProp, String state)
  {
    boolean pySame = segmentedStatesPg.getBoolean("pySame");
    String stateStyleConfig = pySame ? segmentedStatesPg.getStringIfPresent("pyElementHoverStateStyleConfig")
        : segmentedStatesPg.getStringIfPresent("pyElement" + state + "StateStyleConfig");

    if (stateStyleConfig == null || "".equals(stateStyleConfig)
        || stateStyleConfig.equalsIgnoreCase("Default"))
    {
      return;
    }

    cssDoc.append("\n/* Segmented button selected style " + state + " state for " + styleName + "*/");

    if ("hover".equalsIgnoreCase(state) || "active".equalsIgnoreCase(state))
    {
      cssDoc.append("\n.radioTable.").append(styleName).append(" input:checked+label:" + state.toLowerCase() + "{");

      if (stateStyleConfig.equalsIgnoreCase("Custom"))
      {
        CSSGen.pzGetStatesCSS(cssDoc, skinPage, isRTL, cssCache, property, segmentedStatesPg, state);
      }
      else if (stateStyleConfig.equalsIgnoreCase("Auto"))
      {
        genAutoStylesForSegmented(cssDoc, skinPage, isRTL, state, pySame, cssCache, wrapperPg, textPg, textProp,
            property);
      }
      else
      {
        oLog.error("unable to generate outline(Segmented selected) for " + styleName
            + ". Incorrect configuration selected " + stateStyleConfig);
      }

    }

    else if ("focus".equalsIgnoreCase(state))
    {
      cssDoc.append("\n.radioTable.").append(styleName).append(" input:checked:focus+label {");
      if (stateStyleConfig.equalsIgnoreCase("Custom"))
      {
        CSSGen.pzGetStatesCSS(cssDoc, skinPage, isRTL, cssCache, property, segmentedStatesPg, state);
      }
      else if (stateStyleConfig.equalsIgnoreCase("Auto"))
      {
        genAutoStylesForSegmented(cssDoc, skinPage, isRTL, state, pySame, cssCache, wrapperPg, textPg, textProp,
            property);
      }
      else
      {
        oLog.error("unable to generate outline(Segmented selected) for " + styleName
            + ". Incorrect configuration selected " + stateStyleConfig);
      }
    }
    cssDoc.append("\n}");
  }

  /**
   * The text page's pxSubscript value picks the background source. "Default" reads
   * pyBackground(Default) and also zeroes the border-radius and insets the outline by 2px; any
   * other value reads pyBackground(Selected). The callers pass pyText(Default) for unselected
   * states and pyText(Selected) for checked ones.
   */
  private static void genAutoStylesForSegmented(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL,
      String state, boolean pySame, Map cssCache, ClipboardPage wrapperPg, ClipboardPage textPg, String textProp,
      String property)
  {
    // background setup
    String styleState = textPg.getString("pxSubscript");
    if ("Default".equals(styleState))
    {
      cssDoc.append("\n\tborder-radius:0;");
      cssDoc.append("\n\toutline-offset:-2px;");
    }
    String option;
    ClipboardPage statesBgPg;
    if ("Default".equals(styleState))
    {
      option = wrapperPg.getPage(".pyBackground(Default)").getString("pyOption");
      statesBgPg = wrapperPg.getPage(".pyBackground(Default)");

    }
    else
    {
      option = wrapperPg.getPage(".pyBackground(Selected)").getString("pyOption");
      statesBgPg = wrapperPg.getPage(".pyBackground(Selected)");
    }

    // Only the option "gradient", in any case, takes the gradient path; every other value is
    // treated as a solid color.
    if (option.equalsIgnoreCase("gradient"))
    {
      backgroundGradient(cssDoc, state, pySame, statesBgPg);
    }
    else
    // solid colors
    {
      backgroundSolid(cssDoc, state, pySame, skinPage, isRTL, cssCache, statesBgPg, textPg, textProp, property);
    }
  }

  private static void backgroundSolid(StringBuilder cssDoc, String state, boolean pySame, ClipboardPage skinPage,
      boolean isRTL, Map cssCache, ClipboardPage statesBgPg, ClipboardPage textPg, String textProp, String property)
  {
    // Hover without pySame lightens by 0.2 and mixes at 0.6. Every other case darkens by 0.5 and
    // mixes at 0.3. The hue change is -0.1 in every case.
    float // percentage of lightness modification
    amtLightness = (!pySame && state.equalsIgnoreCase("hover")) ? 0.2f : -0.5f, // percentage of hue modification
    amtHue = (!pySame && state.equalsIgnoreCase("hover")) ? -0.1f : -0.1f, // mixing factor
    amtMix = (!pySame && state.equalsIgnoreCase("hover")) ? 0.6f : 0.3f;
    boolean rgba = false;
    String alpha = "1";

    String bgProp = property + statesBgPg.toString();
    // The configured background is resolved through the inherited getBackground helper, with a
    // property path formed from the prefix and the page's string form.
    String background = getBackground(skinPage, isRTL, cssCache, bgProp, statesBgPg);

    boolean isBackgroundTransparent = isBackgroundTransparent(background);
    // When the background counts as transparent or white, the font color of the text format is
    // rendered into a scratch builder. The text between its first colon and semicolon then serves
    // as the base color.
    if (isBackgroundTransparent)
    {
      StringBuilder cssDocTemp = new StringBuilder();
      // get the color info from the textFormats page
      CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontColor", "", textPg);
      background = cssDocTemp.toString().replaceAll(" ", "")
          .substring(cssDocTemp.indexOf(":") + 1, cssDocTemp.indexOf(";") - 1);
    }

    // Alpha is extracted in the same way as in generateAutoConfigStateStyles: the fourth
    // comma-separated field inside "rgba(...)".
    if (background.toUpperCase().indexOf("RGBA") != -1)
    {
      rgba = true;
      String str2 = background.substring(5, background.length() - 1);
      String[] colors1 = str2.split(",");
      alpha = colors1[3]; // obtaining Alpha value
    }
    Color baseColor = checkFormat(background);
    String cLight = lightness(baseColor, amtLightness);
    String cHue = hue(baseColor, amtHue);
    String bgColor = "";

    // Each state blends the lightened and hue-shifted colors. Over a transparent base, the blend
    // opacity is 0.2 for Hover and Focus and 0.4 for Active, while a colored base uses 0. The
    // outline always uses the base color, and only the fill changes.
    if (!pySame && state.equalsIgnoreCase("hover"))
    {
      float opacity = isBackgroundTransparent ? 0.2f : 0.0f;
      bgColor = blend(cLight, cHue, amtMix, opacity);
      if (rgba)
      {
        bgColor = convertToRGBA(bgColor, alpha);
      }
      cssDoc.append("\n\toutline:2px solid " + background + ";");
      cssDoc.append("\n\tbackground-color:" + bgColor + ";");
    }

    else if (!pySame && state.equalsIgnoreCase("focus") || pySame)
    {
      float opacity = isBackgroundTransparent ? 0.2f : 0.0f;
      bgColor = blend(cLight, cHue, amtMix, opacity);
      if (rgba)
      {
        bgColor = convertToRGBA(bgColor, alpha);
      }
      cssDoc.append("\n\toutline:2px solid " + background + ";");
      cssDoc.append("\n\tbackground-color:" + bgColor + ";");
    }

    else if (!pySame && state.equalsIgnoreCase("active"))
    {
      float opacity = isBackgroundTransparent ? 0.4f : 0.0f;
      bgColor = blend(cLight, cHue, amtMix, opacity);
      if (rgba)
      {
        bgColor = convertToRGBA(bgColor, alpha);
      }
      cssDoc.append("\n\tbackground-color:" + bgColor + ";");
      cssDoc.append("\n\toutline:2px solid " + background + ";");
    }

    // The last derived color is stored in the shared cache under "bgColor", replacing any earlier
    // value, so after all six segmented passes only the most recent solid Auto result remains.
    if (bgColor != null)
    {
      cssCache.put("bgColor", bgColor);
    }
  }

  /**
   * Derives state colors for a gradient background from its start, end and backup colors. Each
   * color that counts as transparent or white skips derivation and is written as "transparent".
   * Focus, or any state when pySame is set, writes only an outline in the end color.
   */
  private static void backgroundGradient(StringBuilder cssDoc, String state, boolean pySame, ClipboardPage statesBgPg)
  {

    float // percentage of lightness modification
    amtLightness = (!pySame && state.equalsIgnoreCase("hover")) ? 0.2f : -0.5f, // percentage of hue modification
    amtHue = (!pySame && state.equalsIgnoreCase("hover")) ? -0.1f : -0.1f, // mixing factor
    amtMix = (!pySame && state.equalsIgnoreCase("hover")) ? 0.6f : 0.3f;

    String startColor = statesBgPg.getPage(".pyGradient").getString("pyStartColor");
    String endColor = statesBgPg.getPage(".pyGradient").getString("pyEndColor");
    String backupColor = statesBgPg.getPage(".pyGradient").getString("pyBackupColor");
    String direction = statesBgPg.getPage(".pyGradient").getString("pyDirection");
    String alphaStartColor = "1";
    String alphaEndColor = "1";
    String alphaBackupColor = "1";
    String startColorLight = "";
    String startColorHue = "";
    String endColorLight = "";
    String endColorHue = "";
    String backupColorLight = "";
    String backupColorHue = "";
    boolean rgbaStartColor = false, rgbaEndColor = false, rgbaBackupColor = false;

    // Transparency is tested before derivation, so checkFormat is never called for a color that
    // will be written as "transparent".
    boolean isStartColorTransparent = isBackgroundTransparent(startColor);
    boolean isEndColorTransparent = isBackgroundTransparent(endColor);
    boolean isBackupColorTransparent = isBackgroundTransparent(backupColor);

    // Each of the three colors keeps its own rgba flag and alpha, so a gradient can mix opaque and
    // translucent stops and each stop keeps its own alpha.
    if (startColor.toUpperCase().indexOf("RGBA") != -1)
    {
      rgbaStartColor = true;
      String str2 = startColor.substring(5, startColor.length() - 1);
      String[] colors1 = str2.split(",");
      alphaStartColor = colors1[3]; // obtaining Alpha value
    }

    if (endColor.toUpperCase().indexOf("RGBA") != -1)
    {
      rgbaEndColor = true;
      String str2 = endColor.substring(5, endColor.length() - 1);
      String[] colors1 = str2.split(",");
      alphaEndColor = colors1[3]; // obtaining Alpha value
    }

    if (backupColor.toUpperCase().indexOf("RGBA") != -1)
    {
      rgbaBackupColor = true;
      String str2 = backupColor.substring(5, backupColor.length() - 1);
      String[] colors1 = str2.split(",");
      alphaBackupColor = colors1[3]; // obtaining Alpha value
    }

    if (!isStartColorTransparent)
    {
      Color startColorBase = checkFormat(startColor);
      startColorLight = lightness(startColorBase, amtLightness);
      startColorHue = hue(startColorBase, amtHue);
    }
    if (!isEndColorTransparent)
    {
      Color endColorBase = checkFormat(endColor);
      endColorLight = lightness(endColorBase, amtLightness);
      endColorHue = hue(endColorBase, amtHue);
    }
    if (!isBackupColorTransparent)
    {
      Color backupColorBase = checkFormat(backupColor);
      backupColorLight = lightness(backupColorBase, amtLightness);
      backupColorHue = hue(backupColorBase, amtHue);
    }
    // hover
    if (!pySame && state.equalsIgnoreCase("hover"))
    {
      float opacityStartColor = isStartColorTransparent ? 0.2f : 0.0f;
      String bgStartColor = isStartColorTransparent ? "transparent" : blend(startColorLight, startColorHue,
          amtMix, opacityStartColor);
      float opacityEndColor = isEndColorTransparent ? 0.2f : 0.0f;
      String bgEndColor = isEndColorTransparent ? "transparent" : blend(endColorLight, endColorHue,
          amtMix, opacityEndColor);
      float opacityBackupColor = isBackupColorTransparent ? 0.2f : 0.0f;
      String bgBackupColor = isBackupColorTransparent ? "transparent" : blend(backupColorLight,
          backupColorHue, amtMix, opacityBackupColor);
      if (rgbaStartColor)
      {
        bgStartColor = convertToRGBA(bgStartColor, alphaStartColor).toUpperCase();
      }
      if (rgbaEndColor)
      {
        bgEndColor = convertToRGBA(bgEndColor, alphaEndColor).toUpperCase();
      }
      if (rgbaBackupColor)
      {
        bgBackupColor = convertToRGBA(bgBackupColor, alphaBackupColor).toUpperCase();
      }

      // background-color carries the backup color before the gradient, so a browser that drops the
      // linear-gradient declaration still shows a solid fill. "horizontal" runs the gradient to
      // the right, and any other direction runs it to the bottom.
      cssDoc.append("\n\toutline:2px solid " + bgEndColor + ";");
      cssDoc.append("\n\tbackground-color:" + bgBackupColor + ";");
      if (direction.equalsIgnoreCase("horizontal"))
      {
        cssDoc.append("\n\tbackground:linear-gradient(to right," + bgStartColor + "," + bgEndColor + ");");
      }
      else
      {
        cssDoc.append("\n\tbackground:linear-gradient(to bottom," + bgStartColor + "," + bgEndColor + ");");
      }
    }
    // focus
    else if (!pySame && state.equalsIgnoreCase("focus") || pySame)
    {
      // Focus changes only the outline and leaves the gradient fill as configured. Its opacity is
      // always 0, even over a transparent end color, although a transparent end color is still
      // written as "transparent".
      float opacityEndColor = 0.0f;
      String bgEndColor = isEndColorTransparent ? "transparent" : blend(endColorLight, endColorHue,
          amtMix, opacityEndColor);
      if (rgbaEndColor)
      {
        bgEndColor = convertToRGBA(bgEndColor, alphaEndColor).toUpperCase();
      }
      cssDoc.append("\n\toutline:2px solid " + bgEndColor + ";");
    }

    // active state
    else if (!pySame && state.equalsIgnoreCase("active"))
    {
      // Active uses the same structure as Hover but blends transparent stops at 0.4 instead of
      // 0.2, and it writes the background color before the outline.
      float opacityStartColor = isStartColorTransparent ? 0.4f : 0.0f;
      String bgStartColor = isStartColorTransparent ? "transparent" : blend(startColorLight, startColorHue,
          amtMix, opacityStartColor);
      float opacityEndColor = isEndColorTransparent ? 0.4f : 0.0f;
      String bgEndColor = isEndColorTransparent ? "transparent" : blend(endColorLight, endColorHue,
          amtMix, opacityEndColor);
      float opacityBackupColor = isBackupColorTransparent ? 0.4f : 0.0f;
      String bgBackupColor = isBackupColorTransparent ? "transparent" : blend(backupColorLight,
          backupColorHue, amtMix, opacityBackupColor);
      if (rgbaStartColor)
      {
        bgStartColor = convertToRGBA(bgStartColor, alphaStartColor).toUpperCase();
      }
      if (rgbaEndColor)
      {
        bgEndColor = convertToRGBA(bgEndColor, alphaEndColor).toUpperCase();
      }
      if (rgbaBackupColor)
      {
        bgBackupColor = convertToRGBA(bgBackupColor, alphaBackupColor).toUpperCase();
      }
      cssDoc.append("\n\tbackground-color:" + bgBackupColor + ";");
      cssDoc.append("\n\toutline:2px solid " + bgEndColor + ";");
      if (direction.equalsIgnoreCase("horizontal"))
      {
        cssDoc.append("\n\tbackground:linear-gradient(to right," + bgStartColor + "," + bgEndColor + ");");
      }
      else
      {
        cssDoc.append("\n\tbackground:linear-gradient(to bottom," + bgStartColor + "," + bgEndColor + ");");
      }
    }
  }

  /**
   * Compares the value without regard to case against "transparent", "#ffffff" and "#fff". For
   * example, "#FFF" is true, while "white" and "rgba(255,255,255,1)" are false. A null argument
   * throws a NullPointerException.
   */
  public static boolean isBackgroundTransparent(String background)
  {
    boolean isBackgroundTransparent = (background.equalsIgnoreCase("transparent") || background
        .equalsIgnoreCase("#ffffff") || background.equalsIgnoreCase("#fff"));
    return isBackgroundTransparent;
  }

}
