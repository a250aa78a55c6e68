/*
 * Builds the CSS rules for action containers and action title bars and appends them, in a fixed
 * order, to the caller's StringBuilder. execute reads the header and body style pages under
 * localPage and forms matching property-reference strings by appending the same sub-paths to
 * property. It then writes each rule by appending a selector and literal declarations, and hands
 * the theme-driven declarations to CSSGen.pzGetCSS as page and reference pairs. The first rule
 * also reads generalPageText and GeneralLabelsTextLabel entries from cssCache;
 * GenerateBaseSettings.execute is what puts the generalPageText pair there.
 */
package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Map;

/**
 * This Java class generates CSS used for action headers.
 */
public final class GenerateActionHeader extends SkinUtilities {
	/**
	 * Being static final, this registration runs once, when the class is initialized.
	 */
	private final static String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: GenerateActionHeader.java 207693 2016-08-11 23:17:59Z JaneDoe $");

	/**
	 * Executes the CSS generation.
	 * 
	 * @param stylesBuffer
	 *            Buffer to add generated CSS to.
	 * @param skinPage
	 *            Context skin page.
	 * @param isRTL
	 *            Boolean indicating whether the style can be flipped.
	 * @param cssCache
	 *            Cache of style pages and property references.
	 * @param property
	 *            Property in the theme.
	 * @param localPage
	 *            Page containing the properties.
	 */
	public static void execute(final StringBuilder stylesBuffer, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage) {
		// Page A7 is .pyStyles(Header)
		ClipboardPage pgA7 = localPage.getPage(".pyStyles(Header)");
		// Border, background and text pages of the header style; each pairs with the reference
		// string built below from the same sub-path.
		ClipboardPage pgBA7 = pgA7.getPage(".pyBorder(Default)");
		ClipboardPage pgBC7 = pgA7.getPage(".pyBackground(Default)");
		ClipboardPage pgBL7 = pgA7.getPage(".pyText(Default)");

		// Property references
		String propertyRefBA7 = property + ".pyStyles(Header).pyBorder(Default)";
		// These strings must name the same path as the pages fetched above, because each pzGetCSS
		// call receives one string and one page together.
		String propertyRefBC7 = property + ".pyStyles(Header).pyBackground(Default)";
		String propertyRefBL7 = property + ".pyStyles(Header).pyText(Default)";

		// Page 5901 is .pyStyles(Body)
		ClipboardPage pgA5901 = localPage.getPage(".pyStyles(Body)");
		// The body style adds a padding page, which only the actionBodyStyle rule uses.
		ClipboardPage pgBA5901 = pgA5901.getPage(".pyBorder(Default)");
		ClipboardPage pgBC5901 = pgA5901.getPage(".pyBackground(Default)");
		ClipboardPage pgBG5901 = pgA5901.getPage(".pyPadding(Default)");

		// Property references
		String propertyRefBA5901 = property + ".pyStyles(Body).pyBorder(Default)";
		String propertyRefBC5901 = property + ".pyStyles(Body).pyBackground(Default)";
		String propertyRefBG5901 = property + ".pyStyles(Body).pyPadding(Default)";

		// The height is spliced into three rules as raw text followed by "px" with no check, so
		// "24" yields "height:24px;".
		String height = pgA7.getString(".pyHeight");

		// This is the CSS used for the Actions
		stylesBuffer.append("\nBODY#actionContainer, DIV.actionContainerNew{\n\tmargin: 0px;\n\tpadding:0px; ");

		// The rule opened above stays open until the closing brace below, so these calls write
		// declarations inside it. Font family and custom attributes come from the general page
		// text, and the other text properties come from the label text entries.
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, (String) cssCache.get("generalPageTextProp"), "pzGetCSSFontFamily", "", (ClipboardPage) cssCache.get("generalPageTextPage"));
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, (String) cssCache.get("GeneralLabelsTextLabelProp"), "pzGetCSSFontSize", "", (ClipboardPage) cssCache.get("GeneralLabelsTextLabelPage"));
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, (String) cssCache.get("GeneralLabelsTextLabelProp"), "pzGetCSSFontWeight", "", (ClipboardPage) cssCache.get("GeneralLabelsTextLabelPage"));
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, (String) cssCache.get("GeneralLabelsTextLabelProp"), "pzGetCSSTextDecoration", "", (ClipboardPage) cssCache.get("GeneralLabelsTextLabelPage"));
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, (String) cssCache.get("GeneralLabelsTextLabelProp"), "pzGetCSSTextTransform", "", (ClipboardPage) cssCache.get("GeneralLabelsTextLabelPage"));
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, (String) cssCache.get("GeneralLabelsTextLabelProp"), "pzGetCSSFontColor", "", (ClipboardPage) cssCache.get("GeneralLabelsTextLabelPage"));
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, (String) cssCache.get("generalPageTextProp"), "pzGetCSSCustomAttributes", "", (ClipboardPage) cssCache.get("generalPageTextPage"));

		// The container gets the body background, the same one actionBodyStyle uses below.
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, propertyRefBC5901, "pzGetCSSBackground", "", pgBC5901);
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, propertyRefBC5901, "pzGetCSSCustomAttributes", "", pgBC5901);

		stylesBuffer.append("\n}");

		stylesBuffer.append("\nDIV.actionContainerNew {");
		// The body border is applied only to DIV.actionContainerNew, not to BODY#actionContainer.
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, propertyRefBA5901, "pzGetCSSBorder", "", pgBA5901);
		stylesBuffer.append("\n}");

		stylesBuffer.append("\n.actionTitleBarLeftSPAN {\n\tdisplay: block;\n\tbackground-image: none;\n\twidth: 1px;\n\tfont-size: 1px;\n\tbackground-repeat: no-repeat;\n\tbackground-position:6px 0px;\n}");

		// This uses the same height string as the left, middle and right title bar cells, so the
		// bar and its cells share one height.
		stylesBuffer.append("\n.actionTitleBarStyle {\n\tbackground-color: transparent;\n\twidth: 100%;\n\theight:" + height + "px;\n}");

		stylesBuffer.append("\n.actionBodyStyle {");
		// Repeats the container's border and background for the body, then adds the body padding.
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, propertyRefBA5901, "pzGetCSSBorder", "", pgBA5901);
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, propertyRefBC5901, "pzGetCSSBackground", "", pgBC5901);
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, propertyRefBC5901, "pzGetCSSCustomAttributes", "", pgBC5901);
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, propertyRefBG5901, "pzGetCSSPadding", "", pgBG5901);
		stylesBuffer.append("\n}");

		stylesBuffer.append("\n.actionTitleBarLeft {\n\twidth: 33px;\n\tfont-size:1px;\n\theight: " + height + "px;");
		// The same header border and background pages are passed with "Left" here, "Middle" and
		// "Right" in the next two rules, so one theme setting drives all three title bar cells.
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, propertyRefBA7, "pzGetCSSBorder", "Left", pgBA7);
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, propertyRefBC7, "pzGetCSSBackground", "Left", pgBC7);
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, propertyRefBC7, "pzGetCSSCustomAttributes", "Left", pgBC7);
		stylesBuffer.append("\n}");

		stylesBuffer.append("\n.actionTitleBarBackground{\n\theight: " + height + "px;");
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, propertyRefBA7, "pzGetCSSBorder", "Middle", pgBA7);
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, propertyRefBC7, "pzGetCSSBackground", "Middle", pgBC7);
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, propertyRefBC7, "pzGetCSSCustomAttributes", "Middle", pgBC7);
		// Only font family, size and custom attributes of the header text go on the middle cell.
		// Colour, weight, decoration and transform are written on the label style below.
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, propertyRefBL7, "pzGetCSSFontFamily", "", pgBL7);
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, propertyRefBL7, "pzGetCSSFontSize", "", pgBL7);
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, propertyRefBL7, "pzGetCSSCustomAttributes", "", pgBL7);
		stylesBuffer.append("\n}");

		stylesBuffer.append("\n.actionTitleBarRight {\n\twidth: 10px;\n\tfont-size:1px;\n\theight: " + height + "px;");
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, propertyRefBA7, "pzGetCSSBorder", "Right", pgBA7);
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, propertyRefBC7, "pzGetCSSBackground", "Right", pgBC7);
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, propertyRefBC7, "pzGetCSSCustomAttributes", "Right", pgBC7);
		stylesBuffer.append("\n}");

		// In CSS a later declaration in the same rule wins, so any text-transform that
		// pzGetCSSTextTransform appends replaces this literal none.
		stylesBuffer.append("\n.actionTitleBarLabelStyle {\n\ttext-transform:none;");
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, propertyRefBL7, "pzGetCSSFontColor", "", pgBL7);
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, propertyRefBL7, "pzGetCSSFontWeight", "", pgBL7);
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, propertyRefBL7, "pzGetCSSTextDecoration", "", pgBL7);
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, propertyRefBL7, "pzGetCSSTextTransform", "", pgBL7);
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, propertyRefBL7, "pzGetCSSFontFamily", "", pgBL7);
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, propertyRefBL7, "pzGetCSSFontSize", "", pgBL7);
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, propertyRefBL7, "pzGetCSSCustomAttributes", "", pgBL7);
		stylesBuffer.append("\n}");

		// The shadow elements are hidden and given zero height or width along their thin edge.
		stylesBuffer.append("\n\n/* Harness Border Shadow Look */\n");
		stylesBuffer.append("\n.shadowBottom, .shadowRight, .shadowCorner {\n\tbackground-image : none;\n\tbackground-color: transparent;\n\tdisplay: none;");
		stylesBuffer.append("\n}");
		stylesBuffer.append("\n.shadowBottom {\n\theight:0;\n\twidth:100%;\n}");
		stylesBuffer.append("\n.shadowRight {\n\theight:100%;\n\twidth:0;\n}");
		stylesBuffer.append("\n.shadowCorner {\n\theight:0;\n\twidth:0;\n}");

		// Removes vertical padding from a no-head expand div nested inside the title bar
		// background cell.
		stylesBuffer.append("\ntd.actionTitleBarBackground .noHeadTableBoxStyle .noHeadExpandInnerDivStyle {\n\tpadding-top:0px;\n\tpadding-bottom:0px;\n}");
	}
}
