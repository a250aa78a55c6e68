/*
 * Builds CSS text for one named button style from a clipboard page and appends it to a shared
 * StringBuilder, plus a block of base button rules that no style name qualifies and a JSON summary
 * of the style's default look. execute writes the per-style rules and then calls
 * generateButtonState for Hover, Focus and Active, which either hands the state to
 * CSSGen.pzGetStatesCSS or derives colors through generateAutoConfigStateStyles, backgroundSolid
 * and backgroundGradient. Most declarations come from CSSGen.pzGetCSS, which receives the same
 * cssCache map on every call, and generateButtonState removes the "bgColor" entry from that map
 * after each state it writes. Rules are written as a chain: a new selector usually follows a "\n}"
 * that closes the rule left open by the step before, so the order of appends matters.
 */
package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Map;

/**
 * Holds only static methods; the color helpers it calls without qualification (checkFormat,
 * lightness, saturate, hue, blend, tint, convertToRGBA, getBackground, HsbToHsl) are not declared
 * in this class, so they come from SkinUtilities or its supertypes.
 */
public final class GenerateButton extends SkinUtilities {
	/**
	 * Registers this class's source identifier with ModuleVersion once, during static
	 * initialisation of the class.
	 */
	private static final String VERSION = ModuleVersion.register("$Id: GenerateButton.java 187164 2016-04-12 20:02:33Z devuser $");

	private static final LogHelper oLog = new LogHelper(GenerateButton.class);
	/**
	 * Relative path of the default body background page, used to read that page and, with property
	 * in front, as the property path handed to CSSGen; backgroundGradient appends ".pyGradient" to
	 * it to reach the gradient settings.
	 */
	private static final String pyBodyStylesBackgroundDefault = ".pyStyles(Body).pyBackground(Default)";

	/**
	 * Appends the rules for the style named by localPage's pyName in a fixed order: the bare
	 * class, a BUTTON rule, the .pzbutton container with its .pzbtn-rnd, -lft, -mid and -rgt
	 * parts, optional disabled rules, the table-based buttonTd* layout, and finally the three
	 * interaction states. property is put in front of each sub-page path to build the property
	 * references passed to CSSGen.
	 */
	public static void execute(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL,
							   Map cssCache, String property, ClipboardPage localPage) {

		// Scratch buffer that captures the padding declarations twice so their text can be
		// inspected before anything is copied into cssDoc; setLength(0) empties it before each
		// use.
		StringBuilder tmpcssDoc = new StringBuilder(128);

		// Spaces become underscores so the name forms a single CSS class token, e.g. "Big Red"
		// gives "Big_Red". The exact name "Standard" is written as the class pzhc, and later steps
		// test for pzhc to add extra selectors.
		String styleName = localPage.getString("pyName").replace(' ', '_');
		styleName = "Standard".equals(styleName) ? "pzhc" : styleName;

		// The states page holds the per-state configuration strings and pages; generateButtonState
		// receives it unchanged for every state.
		ClipboardPage statesPg = localPage.getPage(".pyStyles(States)");
		ClipboardPage bgPg = localPage.getPage(pyBodyStylesBackgroundDefault);
		String bgProp = property + pyBodyStylesBackgroundDefault;
		ClipboardPage bordPg = localPage.getPage(".pyStyles(Body).pyBorder(Default)");
		String bordProp = property + ".pyStyles(Body).pyBorder(Default)";
		ClipboardPage textPg = localPage.getPage(".pyStyles(Body).pyText(Default)");
		String textProp = property + ".pyStyles(Body).pyText(Default)";
		ClipboardPage padPg = localPage.getPage(".pyStyles(Body).pyPadding(Default)");
		String padProp = property + ".pyStyles(Body).pyPadding(Default)";
		int height = localPage.getInteger(".pyStyles(Body).pyHeight");
		// Side paddings default to 7px and are replaced by the left and right image widths only
		// when the background uses a custom image. They feed the zero-padding fallback below and
		// the .pzbtn-lft and .pzbtn-rgt rules.
		String leftPadding = "7", rightPadding = "7";

		// Both tests compare exact, case-sensitive strings read straight from the page, so any
		// pyUseCustom value other than "true" keeps the 7px defaults.
		if ("true".equals(bgPg.getString(".pyUseCustom")) && "image".equals(bgPg.getString(".pyOption"))) {
			leftPadding = bgPg.getString(".pyImageLeft.pyWidth");
			rightPadding = bgPg.getString(".pyImageRight.pyWidth");
		}
		boolean isImage = false;
		// isImage uses the option value resolved through CSSGen with the cache, not the raw page
		// value read above. It decides whether the middle and right parts get the configured
		// background or background:none.
		final String pyOption = CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, bgPg,
				".pyOption");
		if ("image".equals(pyOption)) {
			isImage = true;
		}

		// The bare class rule carries only font family, size, color and weight.
		cssDoc.append("\n.").append(styleName).append("{");
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontFamily", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontSize", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontColor", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontWeight", "", textPg);
		cssDoc.append("\n}\n");

		// Border, background, margin and padding of the button element are set to fixed values
		// here, and the text settings come from the text page. The closing "\n}\n." leaves a dot,
		// so the next append must begin with a class name.
		cssDoc.append("BUTTON.").append(styleName).append(
				"{border:0px none; overflow:visible;background-color:transparent;cursor:pointer;margin:0;padding:0;width:auto;margin-bottom:3px;");
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontFamily", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontSize", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontColor", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontWeight", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSTextDecoration", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSTextTransform", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSCustomAttributes", "", textPg);
		cssDoc.append("\n}\n.");
		// Trimming happens after the first two rules were written, so only the rules from here on
		// use the trimmed name.
		styleName = styleName.trim();
		cssDoc.append(styleName).append(".pzbutton {");
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bordProp, "pzGetCSSCorner", "", bordPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bordProp, "pzGetCSSBorder", "", bordPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bgProp, "pzGetCSSBackground", "", bgPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bgProp, "pzGetCSSCustomAttributes", "", bgPg);
		// height is read as an integer from pyHeight and written in pixels. The left part and each
		// buttonTd* cell repeat it.
		cssDoc.append("\n\theight:").append(height).append("px;");

		// zero padding falls back to the side paddings of the button
		tmpcssDoc.setLength(0);
		// The padding goes into the scratch buffer first so its text can be tested. If it contains
		// exactly "padding: 0;", the configured padding is dropped and replaced by 1px bottom
		// padding plus the side paddings, which gives 1px, 7px and 7px with the defaults. Any
		// other spelling, such as "padding:0;", does not match and is copied unchanged.
		CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, padProp, "pzGetCSSPadding", "", padPg);
		if (tmpcssDoc.indexOf("padding: 0;") != -1) {
			cssDoc.append("\n\tpadding-bottom:1px;");
			cssDoc.append("\n\tpadding-left:" + leftPadding + "px;");
			cssDoc.append("\n\tpadding-right:" + rightPadding + "px;");
		} else {
			cssDoc.append(tmpcssDoc);
		}
		// Closes .pzbutton and leaves a dot for the .pzbtn-rnd selector that follows.
		cssDoc.append("\n}\n.");

		// The rounded wrapper gets fixed 1px margins and no padding, and it repeats the corner and
		// border settings used on .pzbutton.
		cssDoc.append(styleName).append(" .pzbtn-rnd {");
		cssDoc.append("\n\t").append("overflow:hidden;");
		cssDoc.append("\n\t").append("padding:0px;");
		cssDoc.append("\n\tmargin-top:1px;");
		cssDoc.append("\n\tmargin-right:1px;");
		cssDoc.append("\n\tmargin-bottom:1px;");
		cssDoc.append("\n\tmargin-left:1px;");
		cssDoc.append("\n\t").append("width:auto;");
		cssDoc.append("\n\t").append("height:auto;");
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bordProp, "pzGetCSSCorner", "", bordPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bordProp, "pzGetCSSBorder", "", bordPg);

		// The left part takes the "Left" variant of the background and its custom attributes, the
		// left side padding and the full button height.
		cssDoc.append("\n}\n.").append(styleName).append(" .pzbtn-lft {");
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bgProp, "pzGetCSSBackground", "Left", bgPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bgProp, "pzGetCSSCustomAttributes",
				"Left", bgPg);
		cssDoc.append("\n\tmargin-top:0px;");
		cssDoc.append("\n\tmargin-right:0px;");
		cssDoc.append("\n\tmargin-bottom:0px;");
		cssDoc.append("\n\tmargin-left:0px;");
		cssDoc.append("\n\tpadding-left:").append(leftPadding).append("px;");
		cssDoc.append("\n\theight:").append(height).append("px;");
		cssDoc.append("\n\twidth:auto;");

		// The middle part fills its parent's height. Its padding gets the same zero test as
		// .pzbutton, but in the zero case only 1px bottom padding is written, because the side
		// paddings are written on the left and right parts.
		cssDoc.append("\n}\n.").append(styleName).append(" .pzbtn-mid {");
		cssDoc.append("\n\theight:100%;");
		// background property only used when using image
		if (isImage) {
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bgProp, "pzGetCSSBackground",
					"Middle", bgPg);
		} else {
			// Without an image the middle part has no background of its own, so the .pzbutton
			// background set earlier shows behind it.
			cssDoc.append("\n\tbackground:none;");
		}
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bgProp, "pzGetCSSCustomAttributes",
				"Middle", bgPg);
		tmpcssDoc.setLength(0);
		CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, padProp, "pzGetCSSPadding", "", padPg);
		if (tmpcssDoc.indexOf("padding: 0;") != -1) {
			cssDoc.append("\n\tpadding-bottom:1px;");
		} else {
			cssDoc.append(tmpcssDoc);
		}

		// "\n\t" is already appended after the brace, so the right part's first declaration starts
		// on its own indented line.
		cssDoc.append("\n}\n.").append(styleName).append(" .pzbtn-rgt {\n\t");
		// background property only used when using image
		if (isImage) {
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bgProp, "pzGetCSSBackground",
					"Right", bgPg);
		} else {
			cssDoc.append("\n\tbackground:none;");
		}
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bgProp, "pzGetCSSCustomAttributes",
				"Right", bgPg);
		cssDoc.append("\n\tpadding-right:").append(rightPadding).append("px;");
		cssDoc.append("\n\twidth:auto;");

		// Disabled rules are written only when pyDisableColor is not the exact string
		// "transparent". The color is copied verbatim as a border color on the wrapper and as a
		// background color on the left part and on the container. Each block opens by closing the
		// previous rule, and the append below closes the last one.
		if (!"transparent".equals(bgPg.getString(".pyDisableColor"))) {
			cssDoc.append("\n}\n.").append(styleName).append("[disabled] .pzbtn-rnd {");
			cssDoc.append("\n\t border-color: ").append(bgPg.getString(".pyDisableColor")).append(";");
			cssDoc.append("\n}\n.").append(styleName).append("[disabled] .pzbtn-lft {");
			cssDoc.append("\n\t background-color:").append(bgPg.getString(".pyDisableColor")).append(";");
			cssDoc.append("\n}\n.").append(styleName).append("[disabled].pzbutton {");
			cssDoc.append("\n\t background-color:").append(bgPg.getString(".pyDisableColor")).append(";");
		}

		// Table-based layout: the buttonTdButton inside the style gets the full text styling, the
		// main table gets the border, and the left, middle and right cells get their side-specific
		// background, corner and border variants at the configured height.
		cssDoc.append("\n}\n.").append(styleName).append(" BUTTON.buttonTdButton{\n\tborder:0;\n\tpadding:0;\n\tbackground-color:transparent;\n\tcursor:pointer;\n\twidth:auto;\n\theight:100%;");
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontFamily", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontSize", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontColor", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontWeight", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSTextDecoration", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSTextTransform", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSCustomAttributes", "", textPg);
		cssDoc.append("\n}\n.").append(styleName).append(
				".buttonMainTable {");
		// The main table takes only the default border. The Left, Middle and Right border variants
		// then go on the matching cells.
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bordProp, "pzGetCSSBorder", "", bordPg);
		cssDoc.append("\n}\n.").append(styleName).append(
				" .buttonTdLeft{\n\theight:").append(height).append("px;");
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bordProp, "pzGetCSSCorner", "Left", bordPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bgProp, "pzGetCSSBackground", "Left", bgPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bgProp, "pzGetCSSCustomAttributes",
				"Left", bgPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bordProp, "pzGetCSSBorder", "Left", bordPg);
		cssDoc.append("\n}\n.").append(styleName).append(
				" .buttonTdMiddle{\n\theight:").append(height).append(
				"px;\n\tvertical-align:middle;");
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bgProp, "pzGetCSSBackground", "Middle",
				bgPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bgProp, "pzGetCSSCustomAttributes",
				"Middle", bgPg);
		// Unlike .pzbtn-mid, the middle cell takes the padding declarations unchanged and has no
		// zero-padding fallback.
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, padProp, "pzGetCSSPadding", "", padPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bordProp, "pzGetCSSBorder", "Middle", bordPg);
		cssDoc.append("\n}\n.").append(styleName).append(
				" .buttonTdRight{\n\theight:").append(height).append("px;");
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bgProp, "pzGetCSSBackground", "Right", bgPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bordProp, "pzGetCSSCorner", "Right", bordPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bgProp, "pzGetCSSCustomAttributes",
				"Right", bgPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bordProp, "pzGetCSSBorder", "Right",
				bordPg);
		// Closes the last base rule. Every append after this writes complete rules.
		cssDoc.append("\n}");
		// Only the pzhc class, the renamed "Standard" style, gets a 0.25em left margin on an i
		// element directly inside the button.
		if (styleName.equalsIgnoreCase("pzhc")) {
			cssDoc.append("\n.").append(styleName).append(".pzbutton>i{\n\tmargin-left:0.25em;\n}");
		}

		// States are written after all base rules, in the order Hover, Focus, Active. Their
		// selectors differ only in the pseudo-class and so have equal specificity, which means
		// that when both match, the later Active rules override Hover in the cascade.
		generateButtonState(cssDoc, skinPage, isRTL, cssCache, property, styleName, "Hover", statesPg,
				localPage, textProp, textPg, bgProp, bgPg, bordProp, bordPg);
		generateButtonState(cssDoc, skinPage, isRTL, cssCache, property, styleName, "Focus", statesPg,
				localPage, textProp, textPg, bgProp, bgPg, bordProp, bordPg);
		generateButtonState(cssDoc, skinPage, isRTL, cssCache, property, styleName, "Active", statesPg,
				localPage, textProp, textPg, bgProp, bgPg, bordProp, bordPg);
	}

	/**
	 * Writes the rules for one state. The configuration string chooses the path: a missing, empty
	 * or "Default" value writes nothing, "Auto" derives colors, "Custom" uses the configured
	 * pages, and any other value logs an error but still writes the braces of an empty rule. When
	 * pySame is true, every state reuses the Hover configuration and the Hover background and
	 * border pages.
	 */
	private static void generateButtonState(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL,
			Map cssCache, String property, String styleName, String state, ClipboardPage statesPg,
			ClipboardPage localPage, String textProp, ClipboardPage textPg, String bgProp,
			ClipboardPage bgPg, String bordProp, ClipboardPage bordPg) {
		boolean pySame = statesPg.getBoolean("pySame");
		// Example: with pySame false and state "Active", the key read is
		// pyElementActiveStateStyleConfig and the pages are pyBackground(Active) and
		// pyBorder(Active). With pySame true they are the Hover ones whatever the state.
		String stateStyleConfig = pySame ? statesPg.getStringIfPresent("pyElementHoverStateStyleConfig") : statesPg.getStringIfPresent("pyElement" + state + "StateStyleConfig");
		ClipboardPage stateBgPg = pySame ? statesPg.getPage(".pyBackground(Hover)") : statesPg.getPage(".pyBackground(" + state + ")");
		String stateBgProp = property + (pySame ? ".pyStyles(States).pyBackground(Hover)" : ".pyStyles(States).pyBackground(" + state + ")");
		ClipboardPage stateBorderPg = pySame ? statesPg.getPage(".pyBorder(Hover)") : statesPg.getPage(".pyBorder(" + state + ")");
		String stateBorderProp = property + (pySame ? ".pyStyles(States).pyBorder(Hover)" : ".pyStyles(States).pyBorder(" + state + ")");

		// This check runs after the page lookups. Returning here writes no CSS and also skips the
		// removal of "bgColor" from cssCache at the end.
		if (stateStyleConfig == null || ("").equals(stateStyleConfig) || stateStyleConfig.equalsIgnoreCase("Default")) {
			return;
		}
		// Labels each written state with a CSS comment, e.g. "Button element hover state for
		// MyStyle".
		cssDoc.append("\n/* Button element " + state.toLowerCase() + " state for " + styleName + "*/");
		// For pzhc the selector button[class^='pzhc'] matches any button whose class attribute
		// starts with pzhc, and other styles use a plain class selector. Auto only squares the
		// wrapper's corners, while Custom writes the state's border settings into it.
		if (stateStyleConfig.equalsIgnoreCase("Auto")) {
			if (styleName.equalsIgnoreCase("pzhc")) {
				cssDoc.append("\nbutton[class^='pzhc']:not([disabled]):" + state.toLowerCase() + " .pzbtn-rnd {");
			} else {
				cssDoc.append("\n." + styleName + ":not([disabled]):" + state.toLowerCase() + " .pzbtn-rnd {");
			}
			cssDoc.append("\n\tborder-radius:0;");
			cssDoc.append("\n}");
		} else if (stateStyleConfig.equalsIgnoreCase("Custom")) {
			if (styleName.equalsIgnoreCase("pzhc")) {
				cssDoc.append("\nbutton[class^='pzhc']:not([disabled]):" + state.toLowerCase() + " .pzbtn-rnd {");
			} else {
				cssDoc.append("\n." + styleName + ":not([disabled]):" + state.toLowerCase() + " .pzbtn-rnd {");
			}

			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, stateBorderProp, "pzGetCSSBorder", "", stateBorderPg);

			cssDoc.append("\n}");
		}

		// The main state rule covers the span-based, .pzbutton and table-based markup in one
		// selector list. For pzhc it adds spanButton, buttons whose class attribute is exactly
		// 'pzhc' or 'pzhc pzbutton', and tables whose class is 'buttonMainTable' with or without a
		// trailing space. The brace is closed after the state body below.
		if (styleName.equalsIgnoreCase("pzhc")) {
			cssDoc.append("\n.Standard button.buttonTdButton:not([disabled]):" + state.toLowerCase()
					+ ",\ntable[class='buttonMainTable '] .buttonTdButton:" + state.toLowerCase()
					+ ",\ntable[class='buttonMainTable'] .buttonTdButton:" + state.toLowerCase()
					+ ",\nbutton.spanButton:not([disabled]):" + state.toLowerCase()
					+ " ,\nbutton[class='pzhc']:not([disabled]):" + state.toLowerCase()
					+ ",\nbutton.pzbutton[class='pzhc pzbutton']:not([disabled]):" + state.toLowerCase() + " {");
		} else {
			cssDoc.append("\nbutton." + styleName+ ".pzbutton:not([disabled]):" + state.toLowerCase() + ",");
			cssDoc.append("\n." + styleName + " button.buttonTdButton:not([disabled]):" + state.toLowerCase() + ",");
			cssDoc.append("\nbutton." + styleName + ":not([disabled]):" + state.toLowerCase() + "{");
		}

		// The body of the state rule comes from CSSGen.pzGetStatesCSS for Custom and from the
		// derived colors for Auto.
		if (stateStyleConfig.equalsIgnoreCase("Custom")) {
			CSSGen.pzGetStatesCSS(cssDoc, skinPage, isRTL, cssCache, property, statesPg, state);
		} else if (stateStyleConfig.equalsIgnoreCase("Auto")) {
			generateAutoConfigStateStyles(cssDoc, skinPage, isRTL, state, pySame, cssCache, localPage, textProp, textPg, bgProp, bgPg);
		} else {
			oLog.error("unable to generate outline for " + styleName + ". Incorrect configuration selected " + stateStyleConfig);
		}
		cssDoc.append("\n}");


		// For pzhc in Auto mode the outline is pulled inside the element with a negative offset:
		// 1px inside, with a 1px width, for the table-based buttons, and 2px inside for the
		// span-based and pzbutton forms.
		if (styleName.equalsIgnoreCase("pzhc") && stateStyleConfig.equalsIgnoreCase("Auto")) {
			cssDoc.append("\n.Standard button.buttonTdButton:not([disabled]):" + state.toLowerCase() + ",\ntable[class='buttonMainTable '] .buttonTdButton:" + state.toLowerCase()
					+ ",\ntable[class='buttonMainTable'] .buttonTdButton:" + state.toLowerCase() + "{");
			cssDoc.append("\n\toutline-offset:-1px;");
			cssDoc.append("\n\toutline-width:1px;\n}");

			cssDoc.append("\nbutton.spanButton:not([disabled]):" + state.toLowerCase() + " ,\nbutton[class='pzhc']:not([disabled]):" + state.toLowerCase()
					+ ",\nbutton.pzbutton[class='pzhc pzbutton']:not([disabled]):" + state.toLowerCase() + " {");
			cssDoc.append("\n\toutline-offset:-2px;\n}");
		}


		// In Custom mode the button's own border and the table and cell borders and radii are
		// removed, and the base border is set again on the table's inner buttonTdButton. That
		// inner button also keeps square corners in the state.
		if (stateStyleConfig.equalsIgnoreCase("Custom")) {
			cssDoc.append("\nbutton." + styleName + ":not([disabled]):" + state.toLowerCase() + " {");
			cssDoc.append("\n\tborder:none;");
			cssDoc.append("\n}");

			cssDoc.append("\ntable.buttonMainTable." + styleName + " ,");
			cssDoc.append("\ntable.buttonMainTable."+ styleName + " .buttonTdLeft,");
			cssDoc.append("\ntable.buttonMainTable."+ styleName + " .buttonTdMiddle,");
			cssDoc.append("\ntable.buttonMainTable."+ styleName + " .buttonTdRight {");
			cssDoc.append("\n\tborder:none;");
			cssDoc.append("\n\tborder-radius:0;");
			cssDoc.append("\n}");

			// This state rule keeps the inner table button's corners square while the state
			// applies.
			cssDoc.append("\ntable.buttonMainTable." + styleName + " button.buttonTdButton:not([disabled]):" + state.toLowerCase() + " {");
			cssDoc.append("\n\tborder-radius:0;");
			cssDoc.append("\n}");

			cssDoc.append("\ntable.buttonMainTable." + styleName + " button.buttonTdButton {");
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bordProp, "pzGetCSSBorder", "", bordPg);
			cssDoc.append("\n\tline-height:normal;");
			cssDoc.append("\n}");

		}

		// Focus writes no rule for the left, middle and right parts, so their backgrounds stay as
		// in the base rules. Hover and Active get the state background in Custom mode, or a
		// transparent background in Auto mode, which lets the color written on the main state rule
		// show through.
		if (!state.equalsIgnoreCase("focus")) {
			if (styleName.equalsIgnoreCase("pzhc")) {
				cssDoc.append("\nbutton[class^='pzhc']:not([disabled]):" + state.toLowerCase() + " .pzbtn-lft,\n"
						+ "button[class^='pzhc']:not([disabled]):" + state.toLowerCase() + " .pzbtn-mid,\n"
						+ "button[class^='pzhc']:not([disabled]):" + state.toLowerCase() + " .pzbtn-rgt {");
			} else {
				cssDoc.append("\n." + styleName + ":not([disabled]):" + state.toLowerCase() + " .pzbtn-lft,\n" + "." + styleName + ":not([disabled]):" + state.toLowerCase()
						+ " .pzbtn-mid,\n" + "." + styleName + ":not([disabled]):" + state.toLowerCase() + " .pzbtn-rgt {");
			}

			if (stateStyleConfig.equalsIgnoreCase("Custom")) {
				CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, stateBgProp, "pzGetCSSBackground", "", stateBgPg);
			} else if (stateStyleConfig.equalsIgnoreCase("Auto")) {
				cssDoc.append("\n\tbackground-color:transparent;");
			}
			cssDoc.append("\n}");
		}

		// Clears the "bgColor" entry from the shared cache after every state that passed the early
		// return.
		cssCache.remove("bgColor");

	}

	/**
	 * Auto mode first squares the corners. It then chooses the color derivation from the raw
	 * pyOption of the default background: "gradient" in any letter case goes to
	 * backgroundGradient, and any other value, "image" included, goes to backgroundSolid.
	 */
	private static void generateAutoConfigStateStyles(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, String state, boolean pySame, Map cssCache,
			ClipboardPage localPage, String textProp, ClipboardPage textPg, String bgProp, ClipboardPage bgPg) {

		cssDoc.append("\n\tborder-radius:0;");
		String option = localPage.getPage(pyBodyStylesBackgroundDefault).getString("pyOption");

		if (option.equalsIgnoreCase("gradient")) {
			backgroundGradient(cssDoc, state, pySame, localPage);
		} else {
			backgroundSolid(cssDoc, state, pySame, skinPage, isRTL, cssCache, localPage, textProp, textPg, bgProp, bgPg);
		}

	}

	/**
	 * Extracts the alpha value out of an rgba color.
	 * 
	 * @param background
	 *            rgba color
	 * @return alpha value of the color
	 */

	public static String getAlphaValue(String background) {
		// Expects the form rgba(r,g,b,a): substring(5, length-1) drops the five characters of
		// "rgba(" and the closing parenthesis, then splits on commas. Example:
		// "rgba(10,20,30,0.5)" gives "10,20,30,0.5" and the alpha "0.5". Parts are not trimmed, so
		// "rgba(10, 20, 30, 0.5)" returns " 0.5". Fewer than four parts throws
		// ArrayIndexOutOfBoundsException.
		String[] colors1 = background.substring(5, background.length() - 1).split(",");
		String alpha = "1";
		alpha = colors1[3];

		return alpha;

	}

	/**
	 * 
	 * @param cssDoc
	 *            the stringbuilder string which has the css copied from the
	 *            backend css
	 * @param state
	 *            button state
	 * @param pySame
	 *            determines if the state is same as hover or not
	 * 
	 * @param skinPage
	 *            clipboardpage of the skin
	 * 
	 * @see background based on its background color/ fontcolor it sets a
	 *      solid color or an outline for the state
	 */
	public static void backgroundSolid(StringBuilder cssDoc, String state, boolean pySame, ClipboardPage skinPage,
			boolean isRTL, Map cssCache, ClipboardPage localPage, String textProp, ClipboardPage textPg,
			String bgProp, ClipboardPage bgPg) {

		// getBackground resolves the default background through the cache. Its string form decides
		// both the branch below and whether the derived color is written back as rgba.
		String background = getBackground(skinPage, isRTL, cssCache, bgProp, bgPg);
		// if background is white or transparent the state color is derived
		// from the font color instead of the background color
		if (!isBackgroundTransparent(background) && !isBackgroundLight(background)) {
			Color baseColor = checkFormat(background);
			boolean rgba = false;
			String tint;
			String alpha = "1";
			// An rgba background keeps its alpha: the adjusted color is converted back with
			// convertToRGBA using the alpha parsed here, so a background with alpha 0.5 gives a
			// hover or active color with alpha 0.5.
			if (background.toUpperCase().indexOf("RGBA") != -1) {
				rgba = true;
				alpha = getAlphaValue(background);
			}
			// State mapping: with pySame false, Hover writes an adjusted background color and
			// Active a stronger one. Focus, and every state when pySame is true, writes only a 2px
			// outline. Example: with pySame true, Hover also gets just the outline.
			if (!pySame && state.equalsIgnoreCase("hover")) {
				// Masking with 0xffffff drops the alpha byte of getRGB, and %06x pads to six hex
				// digits, e.g. pure red 0xFFFF0000 becomes "#ff0000" and pure blue "#0000ff".
				// Colors whose lightness is below 0.2 then go through tint with 0.15, and all
				// others through lightness -0.12 followed by saturate 0.06.
				tint = String.format("#%06x", baseColor.getRGB() & 0xffffff);// convert the rgb to hex format
				if (isBackgroundDark(tint)) {
					tint = tint(baseColor, 0.15f, 0);
				} else {
					tint = lightness(baseColor, -0.12f);
					tint = saturate(tint, 0.06f);
				}

				if (rgba) {
					tint = convertToRGBA(tint, alpha);
				}

				cssDoc.append("\n\tbackground-color:" + tint + ";");
			} else if (!pySame && !state.equalsIgnoreCase("focus")) {
				// Only "active" writes here. It uses lightness -0.24 and saturate 0.12, twice the
				// hover amounts.
				if (!pySame && state.equalsIgnoreCase("active")) {
					String cLight = lightness(baseColor, -0.24f);
					cLight = saturate(cLight, 0.12f);
					if (rgba) {
						cLight = convertToRGBA(cLight, alpha);
					}
					cssDoc.append("\n\tbackground-color:" + cLight + ";");

				}
			} else {
				// focus outline is darker than the normal color
				String cLight = lightness(baseColor, -0.20f);
				// The outline uses the adjusted color as returned, without the alpha step applied
				// in the other cases.
				cssDoc.append("\n\toutline:2px solid " + cLight + ";");
			}
		} else {
			String tint;
			StringBuilder cssDocTemp = new StringBuilder();
			// The font color declaration is generated into a private buffer only so its value can
			// be read back; cssDoc is not touched. The value is taken from the text after the
			// colon, and "transparent" is replaced by black so that a visible color can be
			// derived.
			CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontColor", "",
					textPg);
			background = cssDocTemp.toString().replaceAll(" ", "").substring(cssDocTemp.indexOf(":") + 1,
					cssDocTemp.indexOf(";") - 1);
			if ("transparent".equalsIgnoreCase(background))
				background = "#000000";

			boolean rgba = false;
			String alpha = "1";

			if (background.toUpperCase().indexOf("RGBA") != -1) {
				rgba = true;
				alpha = getAlphaValue(background);
			}
			Color baseColor = checkFormat(background);

			// With pySame false, Hover tints the font color by 0.92 and Active by 0.84. Focus, and
			// every state when pySame is true, gets a 2px outline in the font color itself, with
			// no tint.
			if (!pySame && state.equalsIgnoreCase("hover")) {
				tint = background;

				// light tint of the font color
				tint = tint(baseColor, 0.92f, 0);
				if (rgba) {
					tint = convertToRGBA(tint, alpha);
				}

				cssDoc.append("\n\tbackground-color:" + tint + ";");
			} else if (!pySame && !state.equalsIgnoreCase("focus")) {
				if (!pySame && state.equalsIgnoreCase("active")) {
					// slightly stronger tint of the font color than hover
					tint = background;

					tint = tint(baseColor, 0.84f, 0);
					if (rgba) {
						tint = convertToRGBA(tint, alpha);
					}

					cssDoc.append("\n\tbackground-color:" + tint + ";");

				}

			} else {
				cssDoc.append("\n\toutline:2px solid " + background + ";");
			}

		}

	}

	/**
	 * 
	 * @param cssDoc
	 *            the stringbuilder string which has the css copied from the
	 *            backend css
	 * @param state
	 *            button state
	 * @param pySame
	 *            determines if the state is same as hover or not
	 * @param localPage
	 *            clipboardpage of the button style
	 * @see background based on the gradient colors of the button it sets a
	 *      gradient background or an outline for the state
	 */

	public static void backgroundGradient(StringBuilder cssDoc, String state, boolean pySame, ClipboardPage localPage) {

		// The hover amounts apply only when pySame is false and the state is Hover, and every
		// other case uses the second set. Lightness is +0.2 for hover and -0.5 otherwise, the mix
		// amount is 0.6 against 0.3, and the hue shift is -0.1 in both.
		float amtLightness = !pySame && state.equalsIgnoreCase("hover") ? 0.2f : -0.5f;
		float amtHue = !pySame && state.equalsIgnoreCase("hover") ? -0.1f : -0.1f;
		float amtMix = !pySame && state.equalsIgnoreCase("hover") ? 0.6f : 0.3f;

		// All four settings come from the same pyGradient sub-page. A direction of "horizontal" in
		// any case gives a left-to-right gradient, and any other value top-to-bottom.
		String startColor = localPage.getPage(pyBodyStylesBackgroundDefault + ".pyGradient").getString("pyStartColor");
		String endColor = localPage.getPage(pyBodyStylesBackgroundDefault + ".pyGradient").getString("pyEndColor");
		String backupColor = localPage.getPage(pyBodyStylesBackgroundDefault + ".pyGradient").getString("pyBackupColor");
		String direction = localPage.getPage(pyBodyStylesBackgroundDefault + ".pyGradient").getString("pyDirection");
		String bgStartColor;
		String bgEndColor;
		String bgBackupColor;
		String alphaStartColor = "1";
		String alphaEndColor = "1";
		String alphaBackupColor = "1";
		String startColorLight = "";
		String startColorHue = "";
		String endColorLight = "";
		String endColorHue = "";
		String backupColorLight = "";
		String backupColorHue = "";

		boolean rgbaStartColor = false;
		boolean rgbaEndColor = false;
		boolean rgbaBackupColor = false;

		// A stop counts as transparent when it is "transparent", "none" or "#ffffff". Such stops
		// skip the color math and are written as the word transparent, so a white gradient stop
		// becomes transparent in the state style.
		boolean isStartColorTransparent = isBackgroundTransparent(startColor);
		boolean isEndColorTransparent = isBackgroundTransparent(endColor);
		boolean isBackupColorTransparent = isBackgroundTransparent(backupColor);

		// rgba stops are parsed the same way as in getAlphaValue. Their alpha is applied again
		// after blending, and the rgba text is then uppercased.
		if (startColor.toUpperCase().indexOf("RGBA") != -1) {
			rgbaStartColor = true;
			String[] colors1 = startColor.substring(5, startColor.length() - 1).split(",");
			alphaStartColor = colors1[3];
		}
		if (endColor.toUpperCase().indexOf("RGBA") != -1) {
			rgbaEndColor = true;
			String[] colors1 = endColor.substring(5, endColor.length() - 1).split(",");
			alphaEndColor = colors1[3];
		}
		if (backupColor.toUpperCase().indexOf("RGBA") != -1) {
			rgbaBackupColor = true;
			String[] colors1 = backupColor.substring(5, backupColor.length() - 1).split(",");
			alphaBackupColor = colors1[3];
		}

		// Each non-transparent stop gets a lightness-adjusted and a hue-shifted variant, and the
		// two are blended below using amtMix.
		if (!isStartColorTransparent) {
			Color startColorBase = checkFormat(startColor);
			startColorLight = lightness(startColorBase, amtLightness);
			startColorHue = hue(startColorBase, amtHue);
		}

		if (!isEndColorTransparent) {
			Color endColorBase = checkFormat(endColor);
			endColorLight = lightness(endColorBase, amtLightness);
			endColorHue = hue(endColorBase, amtHue);
		}

		if (!isBackupColorTransparent) {
			Color backupColorBase = checkFormat(backupColor);
			backupColorLight = lightness(backupColorBase, amtLightness);
			backupColorHue = hue(backupColorBase, amtHue);
		}

		// Hover and Active both write an outline, a background-color and a linear-gradient
		// shorthand. The background-color comes before the shorthand, which in CSS resets the
		// background color, so it takes effect only where the gradient is not understood.
		if (!pySame && state.equalsIgnoreCase("hover")) {

			float opacityStartColor = isStartColorTransparent ? 0.2f : 0.0f;
			bgStartColor = isStartColorTransparent ? "transparent"
					: blend(startColorLight, startColorHue, amtMix, opacityStartColor);

			float opacityEndColor = isEndColorTransparent ? 0.2f : 0.0f;
			bgEndColor = isEndColorTransparent ? "transparent"
					: blend(endColorLight, endColorHue, amtMix, opacityEndColor);

			float opacityBackupColor = isBackupColorTransparent ? 0.2f : 0.0f;
			bgBackupColor = isBackupColorTransparent ? "transparent"
					: blend(backupColorLight, backupColorHue, amtMix, opacityBackupColor);

			if (rgbaStartColor) {
				bgStartColor = (convertToRGBA(bgStartColor, alphaStartColor)).toUpperCase();
			}
			if (rgbaEndColor) {
				bgEndColor = (convertToRGBA(bgEndColor, alphaEndColor)).toUpperCase();
			}
			if (rgbaBackupColor) {
				bgBackupColor = (convertToRGBA(bgBackupColor, alphaBackupColor)).toUpperCase();
			}

			cssDoc.append("\n\toutline:2px solid " + bgEndColor + ";");
			cssDoc.append("\n\tbackground-color:" + bgBackupColor + ";");
			if (direction.equalsIgnoreCase("horizontal")) {
				cssDoc.append("\n\tbackground:linear-gradient(to right," + bgStartColor + "," + bgEndColor + ");");
			} else {
				cssDoc.append("\n\tbackground:linear-gradient(to bottom," + bgStartColor + "," + bgEndColor + ");");
			}

		} else if (!pySame && !state.equalsIgnoreCase("focus")) {

			if (!pySame && state.equalsIgnoreCase("active")) {

				float opacityStartColor = isStartColorTransparent ? 0.4f : 0.0f;
				bgStartColor = isStartColorTransparent ? "transparent"
						: blend(startColorLight, startColorHue, amtMix, opacityStartColor);

				float opacityEndColor = isEndColorTransparent ? 0.4f : 0.0f;
				bgEndColor = isEndColorTransparent ? "transparent"
						: blend(endColorLight, endColorHue, amtMix, opacityEndColor);

				float opacityBackupColor = isBackupColorTransparent ? 0.4f : 0.0f;
				bgBackupColor = isBackupColorTransparent ? "transparent"
						: blend(backupColorLight, backupColorHue, amtMix, opacityBackupColor);

				if (rgbaStartColor) {
					bgStartColor = (convertToRGBA(bgStartColor, alphaStartColor)).toUpperCase();
				}
				if (rgbaEndColor) {
					bgEndColor = (convertToRGBA(bgEndColor, alphaEndColor)).toUpperCase();
				}
				if (rgbaBackupColor) {
					bgBackupColor = (convertToRGBA(bgBackupColor, alphaBackupColor)).toUpperCase();
				}

				cssDoc.append("\n\tbackground-color:" + bgBackupColor + ";");
				cssDoc.append("\n\toutline:2px solid " + bgEndColor + ";");
				if (direction.equalsIgnoreCase("horizontal")) {
					cssDoc.append("\n\tbackground:linear-gradient(to right," + bgStartColor + "," + bgEndColor + ");");
				} else {
					cssDoc.append("\n\tbackground:linear-gradient(to bottom," + bgStartColor + "," + bgEndColor + ");");
				}
			}
		} else {

			// Focus, and every state when pySame is true, writes only a 2px outline from the end
			// stop, blended with the non-hover amounts.
			float opacityEndColor = 0.0f;
			bgEndColor = isEndColorTransparent ? "transparent"
					: blend(endColorLight, endColorHue, amtMix, opacityEndColor);
			if (rgbaEndColor) {
				bgEndColor = (convertToRGBA(bgEndColor, alphaEndColor)).toUpperCase();
			}
			cssDoc.append("\n\toutline:2px solid " + bgEndColor + ";");
		}

	}

	/**
	 * 
	 * @param background
	 *            background color
	 * @see if the background color is transparent or #ffffff or none its assumed
	 *      as transparent
	 */

	public static boolean isBackgroundTransparent(String background) {
		// The comparison ignores case, so "#FFFFFF" and "None" match, but "#fff" and named colors
		// such as "white" do not.
		boolean isBackgroundTransparent = (background.equalsIgnoreCase("transparent") || background.equalsIgnoreCase("#ffffff")
				|| background.equalsIgnoreCase("none"));
		return isBackgroundTransparent;
	}

	/**
	 * 
	 * @param background
	 *            background color
	 * @see returns true if the lightness of the color is above 0.9 or the
	 *      color is transparent
	 */

	public static boolean isBackgroundLight(String background) {
		// The parsed color goes to HSB through Color.RGBtoHSB and then to HSL, and index 2 of the
		// result is compared with 0.9. Example: #f0f0f0 has lightness about 0.94 and counts as
		// light, while #cccccc at 0.8 does not.
		Color baseColor = checkFormat(background);
		float[] hsbcolcheck = Color.RGBtoHSB(baseColor.getRed(), baseColor.getGreen(), baseColor.getBlue(), null);
		double[] hsl = HsbToHsl(hsbcolcheck);
		if (hsl[2] > 0.9 || background.equalsIgnoreCase("transparent")) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * 
	 * @param background
	 *            background color
	 * @see returns true if the lightness of the color is below 0.2
	 */

	public static boolean isBackgroundDark(String background) {
		// Uses the same conversion as isBackgroundLight with a threshold of 0.2. Example: #202020,
		// about 0.125, is dark, while #404040, about 0.25, is not.
		Color baseColor = checkFormat(background);
		float[] hsbcolcheck = Color.RGBtoHSB(baseColor.getRed(), baseColor.getGreen(), baseColor.getBlue(), null);
		double[] hsl = HsbToHsl(hsbcolcheck);
		if (hsl[2] < 0.2) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Writes the base rules, which no style name qualifies: generic BUTTON rules, the buttonLeft,
	 * Middle and Right classes, the table-based buttonTd* classes with grid overrides, the
	 * spanButton classes and a set of "* html" rules. Their fonts, backgrounds and borders all
	 * come from localPage's default body pages.
	 */
	public static void executeOnce(StringBuilder cssDoc,
								   ClipboardPage skinPage,
								   boolean isRTL,
								   Map cssCache,
								   String property,
								   ClipboardPage localPage) {

		String styleName = localPage.getString("pyName").replace(' ', '_');
		styleName = "Standard".equals(styleName) ? "pzhc" : styleName;

		ClipboardPage bgPg = localPage.getPage(pyBodyStylesBackgroundDefault);
		String bgProp = property + pyBodyStylesBackgroundDefault;
		ClipboardPage bordPg = localPage.getPage(".pyStyles(Body).pyBorder(Default)");
		String bordProp = property + ".pyStyles(Body).pyBorder(Default)";
		ClipboardPage textPg = localPage.getPage(".pyStyles(Body).pyText(Default)");
		String textProp = property + ".pyStyles(Body).pyText(Default)";
		int height = localPage.getInteger(".pyStyles(Body).pyHeight");

		cssDoc.append("\nBUTTON, BUTTON.largeButton, BUTTON.littleButton {\n\tborder:0px;\n\tmargin: 0px;\n\tpadding:0px 1px;\n"
				+ "\tbackground-color: transparent;\n\tcursor: pointer;\n\toverflow: visible;");
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontFamily", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontSize", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontColor", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontWeight", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSTextDecoration", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSTextTransform", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSCustomAttributes", "", textPg);

		// The left and right parts are fixed at 10px wide, and every part repeats the configured
		// height.
		cssDoc.append("\n}\n.buttonLeft{\n\tvertical-align:middle;\n\twidth:10px;\n\theight:")
			.append(height)
			.append("px;");
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bgProp, "pzGetCSSBackground", "Left", bgPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bgProp, "pzGetCSSCustomAttributes", "Left",
				bgPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bordProp, "pzGetCSSBorder", "Left", bordPg);

		// Line-height is two pixels less than the height, e.g. a 24px button gets a 22px
		// line-height.
		cssDoc.append("\n}\n.buttonMiddle{\n\tvertical-align: middle;\n\tpadding-top: 0;\n\theight:")
			.append(height)
			.append("px;\n\tline-height:")
			.append(height-2)
			.append("px;");
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bgProp, "pzGetCSSBackground", "Middle", bgPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bgProp, "pzGetCSSCustomAttributes", "Middle",
				bgPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bordProp, "pzGetCSSBorder", "Middle", bordPg);

		cssDoc.append("\n}\n.buttonRight{\n\tvertical-align:middle;\n\twidth:10px;\n\theight:")
			.append(height)
			.append("px;");
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bgProp, "pzGetCSSBackground", "Right", bgPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bgProp, "pzGetCSSCustomAttributes", "Right",
				bgPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bordProp, "pzGetCSSBorder", "Right", bordPg);

		cssDoc.append("\n}\n.buttonText {\n\twhite-space: nowrap;\n\tline-height:100%;\n\tcursor: pointer;");
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontFamily", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontSize", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontColor", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontWeight", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSTextDecoration", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSTextTransform", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSCustomAttributes", "", textPg);

		cssDoc.append("\n}\n.buttonTextHover {\n\twhite-space: nowrap;\n\tline-height:100%;\n\tcursor:pointer;");
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontFamily", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontSize", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontColor", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontWeight", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSTextDecoration", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSTextTransform", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSCustomAttributes", "", textPg);

		// Only for an exact "image" option, without the pyUseCustom test used in execute, are the
		// content wrappers sized to the image widths. The outer element gets them as min-width and
		// the inner one as width, copied as text with a px suffix.
		if ("image".equals(bgPg.getString(".pyOption"))) {
			cssDoc.append("\n}\n.buttonLeftContent{\n\tbackground-color:transparent;\n\tborder:none;\n\tpadding:0;\n\tmargin:0;\n\tmin-width:")
				.append(bgPg.getString(".pyImageLeft.pyWidth"))
				.append("px;");
			cssDoc.append("\n}\n.buttonLeftContentInner{\n\tbackground-color:transparent;\n\tborder:none;\n\tpadding:0;\n\tmargin:0;\n\twidth:")
				.append(bgPg.getString(".pyImageLeft.pyWidth"))
				.append("px;");
			cssDoc.append("\n}\n.buttonRightContent{\n\tbackground-color:transparent;\n\tborder:none;\n\tpadding:0;\n\tmargin:0;\n\tmin-width:")
				.append(bgPg.getString(".pyImageRight.pyWidth"))
				.append("px;");
			cssDoc.append("\n}\n.buttonRightContentInner{\n\tbackground-color:transparent;\n\tborder:none;\n\tpadding:0;\n\tmargin:0;\n\twidth:")
				.append(bgPg.getString(".pyImageRight.pyWidth"))
				.append("px;");
		}

		cssDoc.append("\n}\nBUTTON.buttonTdButton{\n\tborder:0px;\n\tpadding:0;"
				+ "\n\tbackground-color:transparent;\n\tcursor:pointer;\n\twidth:auto;");
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontFamily", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontSize", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontColor", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontWeight", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSTextDecoration", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSTextTransform", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSCustomAttributes", "", textPg);
		// The main table gets 6px transparent left and right borders and no top or bottom border.
		cssDoc.append("\n}\nTABLE.buttonMainTable {");
		cssDoc.append("\n\tborder-width:0px 6px;");
		cssDoc.append("\n\tborder-style:solid;");
		cssDoc.append("\n\tborder-color:transparent;");

		// The grid-qualified selectors apply the same cell rules to buttons inside div.gridDefault
		// rows.
		cssDoc.append("\n}\n.buttonTdLeft, div.gridDefault tr.cellCont td.buttonTdLeft {\n\theight:").append(height).append("px;");
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bgProp, "pzGetCSSBackground", "Left", bgPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bgProp, "pzGetCSSCustomAttributes", "Left",
				bgPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bordProp, "pzGetCSSBorder", "Left", bordPg);

		cssDoc.append("\n}\n.buttonTdMiddle, div.gridDefault tr.cellCont td.buttonTdMiddle {"
				+ "\n\theight:").append(height).append("px;\n\tvertical-align: middle;");
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bgProp, "pzGetCSSBackground", "Middle", bgPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bordProp, "pzGetCSSBorder", "Middle", bordPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bgProp, "pzGetCSSCustomAttributes", "Middle",
				bgPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontFamily", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontSize", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontColor", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontWeight", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSTextDecoration", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSTextTransform", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSCustomAttributes", "", textPg);

		cssDoc.append("\n}\n.buttonTdRight, div.gridDefault tr.cellCont td.buttonTdRight {\n\theight:").append(height).append("px;");
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bgProp, "pzGetCSSBackground", "Right", bgPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bgProp, "pzGetCSSCustomAttributes", "Right",
				bgPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bordProp, "pzGetCSSBorder", "Right", bordPg);

		// The :active rule is written only when pyActiveColor is not the exact string
		// "transparent". Its body is the font color from the text page, not the active color.
		if (!"transparent".equals(bgPg.getString(".pyActiveColor"))) {
			cssDoc.append("\n}\nBUTTON.buttonTdButton:active{");
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontColor", "", textPg);
		}
		// Inside a grid's right-hand body, the left and right button cells lose their left
		// padding.
		cssDoc.append("\n}\ndiv.gridDefault div#gridBody_right tr.cellCont td.buttonTdLeft, div.gridDefault div#gridBody_right tr.cellCont td.buttonTdRight {"
				+ "\n\tpadding-left: 0px;");
		// The working-text class is bold and inherits its color. Only the font family, size and
		// custom attributes come from the text page.
		cssDoc.append("\n}\n.buttonTextWorking{"
				+ "\n\tfont-weight:bold;color:inherit;");
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontFamily", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontSize", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSCustomAttributes", "", textPg);

		// spanButton combines the text styling with the middle background and border. The text
		// custom attributes are appended last, so they come after the background declarations.
		cssDoc.append("\n}\nBUTTON.spanButton {\n\tcursor:pointer;\n\tborder:0px;\n"
				+ "\tmargin:0px;\n\tvertical-align:center;\n\tpadding:0px 9px 4px 10px;"
				+ "\n\tmargin: 0px -4px 2px -5px;\n"
				+ "\toverflow:visible;\n\twidth:auto;\n"
				+ "\tvertical-align:0px;\n"
				+ "\theight:").append(height).append("px;");
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontFamily", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontSize", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontColor", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontWeight", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSTextDecoration", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSTextTransform", "", textPg);

		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bgProp, "pzGetCSSBackground", "Middle", bgPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bgProp, "pzGetCSSCustomAttributes", "Middle",
				bgPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bordProp, "pzGetCSSBorder", "Middle", bordPg);

		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSCustomAttributes", "", textPg);

		cssDoc.append("\n}\n.spanButtonLeftSpan {\n\tmargin-top: 0px;\n\tpadding: 3px 0 2px 0;");
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bgProp, "pzGetCSSBackground", "Left", bgPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bgProp, "pzGetCSSCustomAttributes", "Left",
				bgPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bordProp, "pzGetCSSBorder", "Left", bordPg);

		cssDoc.append("\n}\n.spanButtonRightSpan {\n\tpadding:3px 0 2px 0;");
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bgProp, "pzGetCSSBackground", "Right", bgPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bgProp, "pzGetCSSCustomAttributes", "Right",
				bgPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bordProp, "pzGetCSSBorder", "Right", bordPg);

		// IE6 specific rules
		cssDoc.append("\n}\n* html BUTTON.buttonTdButton{\n\tborder:0px;\n\tpadding:0px 5px;"
				+ "\n\tbackground-color:transparent;\n\tcursor:pointer;\n\t"
				+ "text-align:center;\n\ttext-overflow:visible;\n\tvertical-align: middle;\n\t"
				+ "margin-top:0px;\n\tmargin-bottom:0px;\n\t"
				+ "width:0px;");
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontFamily", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontSize", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontColor", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontWeight", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSTextDecoration", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSTextTransform", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSCustomAttributes", "", textPg);

		cssDoc.append("\n}\n* html BUTTON.spanButton {\n\tcursor:pointer;\n\tborder:0px;\n"
				+ "\tmargin:0px;\n\tvertical-align:center;\n\tpadding:0px 7px 0px 10px;"
				+ "\n\tmargin:0px -4px 2px -4px;\n"
				+ "\toverflow:visible;\n\twidth:auto;\n"
				+ "\tvertical-align:-1px;\n"
				+ "\theight:").append(height).append("px;");
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontFamily", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontSize", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontColor", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontWeight", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSTextDecoration", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSTextTransform", "", textPg);

		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bgProp, "pzGetCSSBackground", "Middle", bgPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bgProp, "pzGetCSSCustomAttributes", "Middle",
				bgPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSCustomAttributes", "", textPg);

		cssDoc.append("\n}\n* html .spanButtonLeftSpan {\n\tdisplay:inline;\n\twidth:4px;\n\tpadding:5px 0 0 0;\n\theight:").append(height).append("px;");
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bgProp, "pzGetCSSBackground", "Left", bgPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bgProp, "pzGetCSSCustomAttributes", "Left",
				bgPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bordProp, "pzGetCSSBorder", "Left", bordPg);

		cssDoc.append("\n}\n* html .spanButtonMiddle {\n\tpadding:0;\n\tvertical-align:1px;");
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bordProp, "pzGetCSSBorder", "Middle", bordPg);

		cssDoc.append("\n}\n* html .spanButtonRightSpan {\n\tdisplay:inline;\n\twidth:4px;\n\tpadding:5px 0 0 0;\n\theight:").append(height).append("px;");
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bgProp, "pzGetCSSBackground", "Right", bgPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bgProp, "pzGetCSSCustomAttributes", "Right",
				bgPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bordProp, "pzGetCSSBorder", "Right", bordPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontColor", "", textPg);

		cssDoc.append("\n}\n* html .buttonTextWorking {"
				+ "\n\tfont-weight:bold;color:inherit;");
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontFamily", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontSize", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSCustomAttributes", "", textPg);
		cssDoc.append("\n}\nSPAN.spanButtonContainer {\n\twidth:auto;\n}");

	}

	/**
	 * Writes a JSON member keyed by the trimmed, lowercased pyName, holding a "default" object
	 * with the font color, family, size and weight, the background and the text custom attributes.
	 * Unlike execute, spaces are kept and "Standard" is not mapped to pzhc.
	 */
	public static void executeJSON(StringBuilder cssJSONDoc, ClipboardPage skinPage, boolean isRTL,
			Map cssCache, String property, ClipboardPage localPage) {

		String styleName = localPage.getString("pyName").trim().toLowerCase();

		ClipboardPage bgPg = localPage.getPage(pyBodyStylesBackgroundDefault);
		String bgProp = property + pyBodyStylesBackgroundDefault;
		ClipboardPage textPg = localPage.getPage(".pyStyles(Body).pyText(Default)");
		String textProp = property + ".pyStyles(Body).pyText(Default)";

		ArrayList<String> buttonStyles = new ArrayList<String>();
		cssJSONDoc.append("\n\"").append(styleName).append("\": {");
		cssJSONDoc.append("\n\"default\": {\n" );


		// Each value returned by CSSGen.pzGetCSSAsJSON is kept only when it is non-empty, so a
		// setting with no value leaves no entry.
		String fontcolor = CSSGen.pzGetCSSAsJSON(cssJSONDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontColor", "", textPg);
		if (!"".equals(fontcolor)) {
			buttonStyles.add(fontcolor);
		}
		String fontfamily = CSSGen.pzGetCSSAsJSON(cssJSONDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontFamily", "", textPg);
		if (!"".equals(fontfamily)) {
			buttonStyles.add(fontfamily);
		}
		String fontsize = CSSGen.pzGetCSSAsJSON(cssJSONDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontSize", "", textPg);
		if (!"".equals(fontsize)) {
			buttonStyles.add(fontsize);
		}
		String fontweight = CSSGen.pzGetCSSAsJSON(cssJSONDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontWeight", "", textPg);
		if (!"".equals(fontweight)) {
			buttonStyles.add(fontweight);
		}
		String background = CSSGen.pzGetCSSAsJSON(cssJSONDoc, skinPage, isRTL, cssCache, bgProp, "pzGetCSSBackground", "", bgPg);
		if (!"".equals(background)) {
			buttonStyles.add(background);
		}
		String customAttr = CSSGen.pzGetCSSAsJSON(cssJSONDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSCustomAttributes", "", textPg);
		if (!"".equals(customAttr)) {
			buttonStyles.add(customAttr);
		}
		// Entries are joined with ",\n" and the last one gets only "\n", so no trailing comma
		// appears. Example: entries a and b give "a,\nb\n", and an empty list leaves the default
		// object empty.
		for (int i = 0; i < buttonStyles.size(); i++) {
			if (buttonStyles.size() - 1 == i) {
				cssJSONDoc.append(buttonStyles.get(i) + "\n");
			} else {
				cssJSONDoc.append(buttonStyles.get(i) + ",\n");
			}
		}
		// Closes the "default" object.
		cssJSONDoc.append("\n}");
	}
}
