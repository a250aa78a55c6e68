/*
 * Appends a .smartInfo CSS rule that sets a normal font style and a help cursor, then adds the
 * font and text declarations from the skin's SmartLabel default text style.
 */
package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Map;

public final class GenerateSmartInfo extends SkinUtilities
{
  private static final String VERSION = ModuleVersion.register("$Id: GenerateSmartInfo.java 207693 2016-08-11 23:17:59Z SamExample $");

  public static void execute(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
      
  {
		//Get Label information
		ClipboardPage smartLabelPg = localPage.getPage(".pyStyles(SmartLabel)");
		// The text style page is looked up under the SmartLabel styles page and is passed to each
		// generator call below.
		ClipboardPage smartLabelTextPg = smartLabelPg.getPage(".pyText(Default)");
		// The property path is rebuilt from the caller's property prefix, so each generator
		// resolves the same text style that smartLabelTextPg holds.
		String smartLabelTextProp = property + ".pyStyles(SmartLabel).pyText(Default)";
		
		cssDoc.append("\n.smartInfo {");
		cssDoc.append("\n\tfont-style: normal;\n\tcursor: help;");
		// Each pzGetCSS call appends its declarations inside the open .smartInfo block, in the
		// order of the calls.
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, smartLabelTextProp, "pzGetCSSFontFamily", "", smartLabelTextPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, smartLabelTextProp, "pzGetCSSFontSize", "", smartLabelTextPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, smartLabelTextProp, "pzGetCSSFontColor", "", smartLabelTextPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, smartLabelTextProp, "pzGetCSSFontWeight", "", smartLabelTextPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, smartLabelTextProp, "pzGetCSSTextDecoration", "", smartLabelTextPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, smartLabelTextProp, "pzGetCSSTextTransform", "", smartLabelTextPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, smartLabelTextProp, "pzGetCSSCustomAttributes", "", smartLabelTextPg);
		// The brace is appended only after every generator call, so all declarations land inside
		// the one rule.
		cssDoc.append("\n}");
  }

}
