package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Map;

/**
 * This Java class generates CSS used for the button area in harnesses.
 */
public final class GenerateButtonArea extends SkinUtilities {
	/**
	 * Registering the module version when the class loads makes this file's revision string known
	 * to the module registry. The field itself is never read.
	 */
	private final static String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: GenerateButtonArea.java 207693 2016-08-11 23:17:59Z JaneDoe $");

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
		// Page 5901 is .pyStyles(Body)
		ClipboardPage pgA5901 = localPage.getPage(".pyStyles(Body)");
		// The button area reuses the Body background and border, so it matches the harness body.
		ClipboardPage pgB5901 = pgA5901.getPage(".pyBackground(Default)");
		ClipboardPage pgC5901 = pgA5901.getPage(".pyBorder(Default)");

		// Property references
		String bPropRef = property + ".pyStyles(Body).pyBackground(Default)";
		// Each reference must describe the page passed with it in the calls below.
		String cPropRef = property + ".pyStyles(Body).pyBorder(Default)";

		// Fixed height, padding and alignment are appended after the theme values. These fixed
		// values stay regardless of the theme.
		stylesBuffer.append("\n.buttonTableBoxStyle {");
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, bPropRef, "pzGetCSSBackground", "", pgB5901);
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, bPropRef, "pzGetCSSCustomAttributes", "", pgB5901);
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, cPropRef, "pzGetCSSBorder", "", pgC5901);
		stylesBuffer.append("\n\theight:45px;\n\tpadding: 8px;\n\tvertical-align:middle;");
		stylesBuffer.append("\n}");
	}
}
