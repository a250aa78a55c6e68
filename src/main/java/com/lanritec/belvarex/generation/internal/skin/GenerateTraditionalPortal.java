/*
 * Appends the CSS rules for a set of dialog classes to cssDoc. The values come from the Body,
 * Header and Navigation style pages under localPage, and from general label and page-text entries
 * held in cssCache. The single static execute method resolves each sub-page and builds its
 * property path by adding the same suffix to property. It then writes each rule as an opening
 * selector, fixed declarations, a run of CSSGen.pzGetCSS calls and a closing brace. Each call
 * passes cssDoc, skinPage, isRTL and cssCache unchanged with an empty seventh argument; only the
 * property path, rule name and page vary.
 */
package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Map;

public final class GenerateTraditionalPortal extends SkinUtilities
{
	/**
	 * Holds the value ModuleVersion.register returns for this class's revision identifier string;
	 * the call runs once, when the class is initialised.
	 */
	private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: GenerateTraditionalPortal.java 207693 2016-08-11 23:17:59Z SamplePerson $");

	/**
	 * localPage must hold Body, Header and Navigation style pages with the sub-pages read below,
	 * because each getPage result is dereferenced or passed on without a null check. cssCache must
	 * map the four general-text keys used here to a String or a ClipboardPage, as their casts
	 * expect, or a ClassCastException is thrown.
	 */
	public static void execute(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
	{
		ClipboardPage bodyPg = localPage.getPage(".pyStyles(Body)");
		ClipboardPage bodyTextPg = bodyPg.getPage(".pyText(Default)");
		ClipboardPage bodyBgPg = bodyPg.getPage(".pyBackground(Default)");

		// Each path is property plus the same suffix used to reach its page, so with property "P"
		// this gives "P.pyStyles(Body).pyBackground(Default)", naming bodyBgPg from the skin root
		// for pzGetCSS.
		String bodyBgProp = property + ".pyStyles(Body).pyBackground(Default)";
		String bodyTextProp = property + ".pyStyles(Body).pyText(Default)";

		ClipboardPage headerPg = localPage.getPage(".pyStyles(Header)");
		ClipboardPage headerBgPg = headerPg.getPage(".pyBackground(Default)");
		ClipboardPage headerTextPg = headerPg.getPage(".pyText(Default)");

		String headerBgProp = property + ".pyStyles(Header).pyBackground(Default)";
		String headerTextProp = property + ".pyStyles(Header).pyText(Default)";

		ClipboardPage navigationPg = localPage.getPage(".pyStyles(Navigation)");
		ClipboardPage navigationTextPg = navigationPg.getPage(".pyText(Default)");

		String navigationTextProp = property + ".pyStyles(Navigation).pyText(Default)";

		// Rules are opened, filled and closed one after another on the shared builder, so each
		// pzGetCSS call must stay between its rule's opening line and closing brace for anything
		// it appends to land inside that rule.
		cssDoc.append("\n.dialogLabelStyle {");
		cssDoc.append("\n\tfont-weight: bold;\n\tpadding-left:5px;");
		// Font family and custom attributes come from the cached general page text, while colour,
		// size and alignment come from the cached general label text.
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, (String) cssCache.get("generalPageTextProp"), "pzGetCSSFontFamily", "", (ClipboardPage) cssCache.get("generalPageTextPage"));
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, (String) cssCache.get("GeneralLabelsTextLabelProp"), "pzGetCSSFontColor", "", (ClipboardPage) cssCache.get("GeneralLabelsTextLabelPage"));
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, (String) cssCache.get("GeneralLabelsTextLabelProp"), "pzGetCSSFontSize", "", (ClipboardPage) cssCache.get("GeneralLabelsTextLabelPage"));
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, (String) cssCache.get("GeneralLabelsTextLabelProp"), "pzGetCSSFontAlign", "", (ClipboardPage) cssCache.get("GeneralLabelsTextLabelPage"));
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, (String) cssCache.get("generalPageTextProp"), "pzGetCSSCustomAttributes", "", (ClipboardPage) cssCache.get("generalPageTextPage"));
		cssDoc.append("\n}");

		cssDoc.append("\n.dialogDataStyle {");
			// Colour is fixed to black here and no size is taken from the skin, unlike the label
			// rule above.
			cssDoc.append("\n\tfont-weight: normal;\n\tcolor: black;\n\tpadding-left:5px;");
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, (String) cssCache.get("generalPageTextProp"), "pzGetCSSFontFamily", "", (ClipboardPage) cssCache.get("generalPageTextPage"));
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, (String) cssCache.get("generalPageTextProp"), "pzGetCSSCustomAttributes", "", (ClipboardPage) cssCache.get("generalPageTextPage"));
		cssDoc.append("\n}");

		cssDoc.append("\n.dialogDataContainer {");
			cssDoc.append("\n\twidth:100%;\n\toverflow: auto;");
			// The data container takes its background and custom attributes from the Body
			// background page.
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgProp, "pzGetCSSBackground", "", bodyBgPg);
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgProp, "pzGetCSSCustomAttributes", "", bodyBgPg);
		cssDoc.append("\n}");

		cssDoc.append("\n.dialogSubHeaderBackground {");
			cssDoc.append("\n\theight: 23px;\n\tborder-bottom: 1pt solid silver;");
			// The button bar rule below reuses this same Header background page, so the sub-header
			// and button bar share one background setting.
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgProp, "pzGetCSSBackground", "", headerBgPg);
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgProp, "pzGetCSSCustomAttributes", "", headerBgPg);
		cssDoc.append("\n}");

		cssDoc.append("\n.dialogSubHeader {");
			cssDoc.append("\n\tfont-weight: bold;\n\tpadding-left:5px;");
			// Font family and custom attributes come from Body text but colour from Header text,
			// so the sub-header follows body typography with the header's text colour.
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontFamily", "", bodyTextPg);
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextProp, "pzGetCSSFontColor", "", headerTextPg);
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSCustomAttributes", "", bodyTextPg);
		cssDoc.append("\n}");

		cssDoc.append("\n.dialogButtonBarContainer {");
			cssDoc.append("\n\theight:30px;\n\tvalign: center;\n\tborder-top: 1pt solid silver;");
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgProp, "pzGetCSSBackground", "", headerBgPg);
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgProp, "pzGetCSSCustomAttributes", "", headerBgPg);
		cssDoc.append("\n}");

		cssDoc.append("\n.dialogHeaderLabel {");
			cssDoc.append("\n\tfont-weight: bold;\n\tpadding-left:5px;");
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontFamily", "",  bodyTextPg);
			// Colour comes from Navigation text and alignment from the cached general label text;
			// the header data rule below takes the same colour but sets no alignment.
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, navigationTextProp, "pzGetCSSFontColor", "", navigationTextPg);
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, (String) cssCache.get("GeneralLabelsTextLabelProp"), "pzGetCSSFontAlign", "", (ClipboardPage) cssCache.get("GeneralLabelsTextLabelPage"));
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSCustomAttributes", "",  bodyTextPg);
		cssDoc.append("\n}");

		cssDoc.append("\n.dialogHeaderData {");
			cssDoc.append("\n\tfont-weight: normal;\n\tpadding-left: 35px;");
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontFamily", "",  bodyTextPg);
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, navigationTextProp, "pzGetCSSFontColor", "", navigationTextPg);
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSCustomAttributes", "", bodyTextPg);
		cssDoc.append("\n}");
	}
}
