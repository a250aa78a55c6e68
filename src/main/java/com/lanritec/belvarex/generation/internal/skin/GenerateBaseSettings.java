package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Map;

/**
 * This class generates CSS for standard HTML tags used within a harness.
 */
public final class GenerateBaseSettings extends SkinUtilities {
	/**
	 * Registering the module version when the class loads makes this file's revision string known
	 * to the module registry. The field itself is never read.
	 */
	private final static String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: GenerateBaseSettings.java 207693 2016-08-11 23:17:59Z JaneDoe $");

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
		// Page 23 is .pyStyles(Default)
		ClipboardPage pgA23 = localPage.getPage(".pyStyles(Default)");

		// These pages define the page-wide defaults reused by other generators through cssCache.
		ClipboardPage pgBL23 = pgA23.getPage(".pyText(Default)");
		ClipboardPage pgBC23 = pgA23.getPage(".pyBackground(Default)");
		ClipboardPage pgBG23 = pgA23.getPage(".pyPadding(Default)");

		// Property references
		String propertyRefBG23 = property + ".pyStyles(Default).pyPadding(Default)";

		// Text page of the current heading level
		ClipboardPage pgL23 = null;

		// Used for current heading level
		int currentHeadingLevel;
		// These are reassigned for each heading level in the loop below.
		String currentHeadingLevelPropertyName = "";
		String heading = "";

		// Create property references for the generalPageTextPage
		String propertyRefL23 = property + ".pyStyles(Default).pyText(Default)";
		// The background reference follows the same path pattern as the text reference, under
		// pyBackground.
		String propertyRefC23 = property + ".pyStyles(Default).pyBackground(Default)";

		// The cache is filled before the generation check, so other generators still find these
		// entries when this theme's CSS output is turned off.
		cssCache.put("generalPageTextPage", pgBL23);
		cssCache.put("generalPageTextProp", propertyRefL23);
		cssCache.put("generalPageBgPage", pgBC23);
		cssCache.put("generalPageBgProp", propertyRefC23);

		// Return if the theme has generation turned off
		if ("false".equals((localPage.getParentPage()).getString("pyGenerationEnabled"))) {
			// Returning here emits no base CSS, but the cache entries above remain set.
			return;
		}

		// Add styles for h1-h6
		for (int i = 1; i <= 6; i++) {
			// Heading1 through Heading6 map to h1 through h6. Each text page must exist, or the
			// getString below fails.
			pgL23 = pgA23.getPage(".pyText(Heading" + i + ")");

			// Skip headings whose referenced style is not in the cache
			if (!cssCache.containsKey(pgL23.getString("pyThemePropertyRef") + ".pyStyles(Default).pyText(Default)")) {
				// A heading is emitted only when its referenced theme's default text entry is
				// already in the cache. Otherwise the h rule is left out entirely.
				continue;
			}

			// Initialize property references
			currentHeadingLevel = i;
			// The property reference follows the page it describes, e.g. i=3 gives
			// ".pyStyles(Default).pyText(Heading3)".
			heading = "Heading" + currentHeadingLevel;
			currentHeadingLevelPropertyName = property + ".pyStyles(Default).pyText(" + heading + ")";

			stylesBuffer.append("\nh" + i + " {");
			CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, currentHeadingLevelPropertyName, "pzGetCSSFontFamily", "", pgL23);
			CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, currentHeadingLevelPropertyName, "pzGetCSSFontSize", "", pgL23);
			CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, currentHeadingLevelPropertyName, "pzGetCSSFontColor", "", pgL23);
			CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, currentHeadingLevelPropertyName, "pzGetCSSFontWeight", "", pgL23);
			CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, currentHeadingLevelPropertyName, "pzGetCSSTextDecoration", "", pgL23);
			CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, currentHeadingLevelPropertyName, "pzGetCSSTextTransform", "", pgL23);
			CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, currentHeadingLevelPropertyName, "pzGetCSSCustomAttributes", "", pgL23);
			stylesBuffer.append("\n}");
		}

		// Custom attributes here pass the background reference with the text page, unlike the BODY
		// rule below.
		stylesBuffer.append("\n label.overallFont, td.overallFont{\n");
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, propertyRefL23, "pzGetCSSFontFamily", "", pgBL23);
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, propertyRefC23, "pzGetCSSCustomAttributes", "", pgBL23);
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, propertyRefL23, "pzGetCSSFontSize", "", pgBL23);
		stylesBuffer.append("\n}");

		// Fixed zero padding and margin are emitted first, so theme font and background values
		// follow them.
		stylesBuffer.append("\nBODY{\n\tpadding:0;\n\tmargin:0;\n");
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, propertyRefL23, "pzGetCSSFontFamily", "", pgBL23);
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, propertyRefL23, "pzGetCSSCustomAttributes", "", pgBL23);
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, propertyRefL23, "pzGetCSSFontSize", "", pgBL23);
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, propertyRefC23, "pzGetCSSBackground", "", pgBC23);
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, propertyRefC23, "pzGetCSSCustomAttributes", "", pgBC23);
		stylesBuffer.append("\n}");

		stylesBuffer.append("\nBODY.harnessBody{");

		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, propertyRefC23, "pzGetCSSBackground", "", pgBC23);
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, propertyRefC23, "pzGetCSSCustomAttributes", "", pgBC23);
		stylesBuffer.append("\n}");

		// The form rule is fixed and does not depend on the theme.
		stylesBuffer.append("\nFORM{");
		stylesBuffer.append("\n\tpadding:0;\n\tmargin:none;\n}");

		// The fixed 8pt table font size has no theme override here. Only the family and custom
		// attributes come from the theme.
		stylesBuffer.append("\nTABLE{\n\tfont-size:8pt;\n\tpadding:0;\n\tmargin:0;");
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, propertyRefL23, "pzGetCSSFontFamily", "", pgBL23);
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, propertyRefL23, "pzGetCSSCustomAttributes", "", pgBL23);
		stylesBuffer.append("\n}");

		// Main content padding comes from the Default style's padding page.
		stylesBuffer.append("\nDIV.harnessContent,.screen-layout-region-main{");
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, propertyRefBG23, "pzGetCSSPadding", "", pgBG23);

		stylesBuffer.append("\n}");
		// The "* html" selector matches only in old Internet Explorer, where the harness content
		// is forced to full width.
		stylesBuffer.append("\n* html DIV.harnessContent{\n\twidth: 100%;\n}");
		stylesBuffer.append("\n.tableBoxStyle {\n\tborder:none;\n\tbackground-color:transparent;\n\twidth:100%;\n\tmargin-bottom:2px;\n}");
	}
}
