/*
 * Writes the CSS rule for one profile overlay container style. The rule holds the border, corner,
 * padding and background of the style's Body settings, followed by background custom attributes,
 * inside a selector built from the style name.
 */
package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Map;

public final class GenerateOverlay extends SkinUtilities
{
	
	private static final String VERSION = ModuleVersion.register("$Id: GenerateOverlay.java 187164 2016-04-12 20:02:33Z SamExample $");

	

	public static void execute(StringBuilder cssDoc,
			ClipboardPage skinPage,
			boolean isRTL,
			Map cssCache,
			String property,
			ClipboardPage localPage)	{
		// Get a handle to outer pyStyles for common Style information
		ClipboardPage bodyPg = localPage.getPage(".pyStyles(Body)");
		ClipboardPage bodyBorderPg = bodyPg.getPage(".pyBorder(Default)");		
		ClipboardPage bodyPaddingPg = bodyPg.getPage(".pyPadding(Default)");
		ClipboardPage bodyBgPg = bodyPg.getPage(".pyBackground(Default)");
		
		// Each path matches the page read above it and is passed to pzGetCSS together with that
		// page.
		final String bodyBorderProp = property+".pyStyles(Body).pyBorder(Default)";
		final String bodyPaddingProp = property+".pyStyles(Body).pyPadding(Default)";
		final String bodyBgProp = property+".pyStyles(Body).pyBackground(Default)";
		
		
		String pyName = localPage.getString("pyName");
		
		// Background CSS is generated into a separate buffer and then appended
		StringBuilder tmpcssDoc = new StringBuilder(128);
		String styleId = "";
		// Standard or an empty name adds no suffix, giving ".pz-po-c". Otherwise the name is
		// trimmed, its spaces become underscores and it is lowercased, so "Dark Card" gives
		// ".pz-po-c-dark_card".
		if (!"Standard".equals(pyName) && !"".equals(pyName)) {			
			styleId = "-" + pyName.trim().replace(' ', '_').toLowerCase();		
		}
		
		//generate profile overlay container child Id
		cssDoc.append("\n.pz-po-c" + styleId + " {");
		
		// pyStyles(Body)-pyBorder(Default)
		
		CSSGen.pzGetCSS(cssDoc,skinPage,isRTL,cssCache,bodyBorderProp,"pzGetCSSBorder","",bodyBorderPg);
		CSSGen.pzGetCSS(cssDoc,skinPage,isRTL,cssCache,bodyBorderProp,"pzGetCSSCorner","",bodyBorderPg);
		
		// pyStyles(Body)-pyPadding(Default)
		
		CSSGen.pzGetCSS(cssDoc,skinPage,isRTL,cssCache,bodyPaddingProp,"pzGetCSSPadding","",bodyPaddingPg);
		
		// pyStyles(Body)-pyBackground(Default)
		
		CSSGen.pzGetCSS(tmpcssDoc,skinPage,isRTL,cssCache,bodyBgProp,"pzGetCSSBackground","",bodyBgPg);
		cssDoc.append(tmpcssDoc);
		// Custom attributes are appended after the background declarations, so they come later
		// within the rule.
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgProp,"pzGetCSSCustomAttributes","",bodyBgPg);
		cssDoc.append("\n}");
	}
}
