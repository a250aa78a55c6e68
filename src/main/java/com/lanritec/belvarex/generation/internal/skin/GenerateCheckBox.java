package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Map;

/**
 * This Java class generates CSS for check boxes.
 */
public final class GenerateCheckBox extends SkinUtilities
{
	/**
	 * Registering the module version when the class loads makes this file's revision string known
	 * to the module registry. The field itself is never read.
	 */
	private final static String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: GenerateCheckBox.java 207693 2016-08-11 23:17:59Z JaneDoe $");
	
	/**
	 * Executes the CSS generation.
	 * @param stylesBuffer Buffer to add generated CSS to.
	 * @param skinPage Context skin page.
	 * @param isRTL Boolean indicating whether the style can be flipped.
	 * @param cssCache Cache of style pages and property references.
	 * @param property Property in the theme.
	 * @param localPage Page containing the properties.
	 */
    public static void execute(final StringBuilder stylesBuffer, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
	{
		// Page A23 is .pyStyles(Body)
		ClipboardPage pgA23 = localPage.getPage(".pyStyles(Body)");

		// The class suffix comes from the style name with spaces turned into underscores and
		// lowercased, e.g. "Bold Red" gives ".cb_bold_red". A null pyName would throw here.
		String styleName = localPage.getString("pyName").replace(' ','_').toLowerCase();

		// Checkbox text uses the Body style's default text page.
		ClipboardPage pgText = pgA23.getPage(".pyText(Default)");

		// Property Refs
		String textPropRef = property + ".pyStyles(Body).pyText(Default)";

		// Only the "standard" style emits an empty INPUT.checkbox rule, which keeps the selector
		// present without declarations.
		if ("standard".equals(styleName))
		{
			stylesBuffer.append("INPUT.checkbox {");
			stylesBuffer.append("\n}\n");
		}
    	
		// Each named style gets its own .cb_ class, so several checkbox styles can coexist in one
		// stylesheet.
		stylesBuffer.append("\n.cb_").append(styleName).append(" {");
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, textPropRef, "pzGetCSSFontColor", "", pgText);
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, textPropRef, "pzGetCSSFontWeight", "", pgText);
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, textPropRef, "pzGetCSSTextDecoration", "", pgText);
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, textPropRef, "pzGetCSSTextTransform", "", pgText);
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, textPropRef, "pzGetCSSFontSize", "", pgText);
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, textPropRef, "pzGetCSSFontFamily", "", pgText);
		CSSGen.pzGetCSS(stylesBuffer, skinPage, isRTL, cssCache, textPropRef, "pzGetCSSCustomAttributes", "", pgText);
    	// The rule ends with a newline, unlike the other generators, so later output starts on a
    	// fresh line.
    	stylesBuffer.append("\n}\n");
    }
 }
