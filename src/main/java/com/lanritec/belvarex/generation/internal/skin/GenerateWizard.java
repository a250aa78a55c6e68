/*
 * Appends the wizard CSS to cssDoc: a fixed black link rule, header background and title rules, a
 * left panel rule, and rules for the #list and #listEmbed entries. The static execute method first
 * resolves the Header and LeftPanel sub-pages under localPage, each with a matching property path
 * built from property. It then picks the hover text source and writes each rule as a selector,
 * CSSGen.pzGetCSS calls and a closing brace on the shared builder. The background option strings
 * on the header and left panel pages decide whether an extra filter: none declaration is added.
 */
package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Map;

/****
*	Generate support for Wizard Skin.
*/
public final class GenerateWizard extends SkinUtilities
{
	/**
	 * Holds the value ModuleVersion.register returns for this class's revision identifier string;
	 * the call runs once, when the class is initialised.
	 */
	private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: GenerateWizard.java 207693 2016-08-11 23:17:59Z SamplePerson $");

	/**
	 * localPage must hold Header and LeftPanel style pages with the Text, Background and Border
	 * sub-pages, plus Padding for LeftPanel, since each result is dereferenced or passed on
	 * without a null check.
	 */
	public static void execute(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
	{
		ClipboardPage headerPg = localPage.getPage(".pyStyles(Header)");
		ClipboardPage headerTextPg = headerPg.getPage(".pyText(Default)");
		ClipboardPage headerBgPg = headerPg.getPage(".pyBackground(Default)");
		ClipboardPage headerBorderPg = headerPg.getPage(".pyBorder(Default)");

		String headerTextProp = property + ".pyStyles(Header).pyText(Default)";
		String headerBgProp = property + ".pyStyles(Header).pyBackground(Default)";
		// With property "P" this gives "P.pyStyles(Header).pyBorder(Default)", the path of
		// headerBorderPg from the skin root.
		String headerBorderProp = property+ ".pyStyles(Header).pyBorder(Default)";

		ClipboardPage leftPanelPg = localPage.getPage(".pyStyles(LeftPanel)");
		ClipboardPage leftPanelTextNormalPg = leftPanelPg.getPage(".pyText(Default)");
		ClipboardPage leftPanelBorderPg = leftPanelPg.getPage(".pyBorder(Default)");
		ClipboardPage leftPanelPaddingPg = leftPanelPg.getPage(".pyPadding(Default)");
		ClipboardPage leftPanelBgPg = leftPanelPg.getPage(".pyBackground(Default)");

		String leftPanelTextNormalProp = property + ".pyStyles(LeftPanel).pyText(Default)";
		String leftPanelBorderProp = property + ".pyStyles(LeftPanel).pyBorder(Default)";
		String leftPanelPaddingProp = property + ".pyStyles(LeftPanel).pyPadding(Default)";
		String leftPanelBgProp = property + ".pyStyles(LeftPanel).pyBackground(Default)";

		// Both branches below overwrite these, so the null and empty starting values never reach
		// pzGetCSS.
		ClipboardPage leftPanelTextHoverPg = null;
		String leftPanelTextHoverProp = "";

		// When .pySame is set, the hover style reuses the normal text style
		boolean pySameHeader = leftPanelPg.getBoolean(".pySame");
		if (pySameHeader)
		{
			leftPanelTextHoverPg = leftPanelTextNormalPg;
			leftPanelTextHoverProp = leftPanelTextNormalProp;
		}
		else
		{
			// The Hover text page is read only in this branch, so its absence matters only when
			// .pySame is false.
			leftPanelTextHoverPg = leftPanelPg.getPage(".pyText(Hover)");
			leftPanelTextHoverProp = property + ".pyStyles(LeftPanel).pyText(Hover)";
		}

		cssDoc.append("\nA.dialogLink {\n\tcolor: black;\n}");

		cssDoc.append("\n.dialogHeaderBackground {");
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgProp, "pzGetCSSBackground", "", headerBgPg);
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgProp, "pzGetCSSCustomAttributes", "", headerBgPg);
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBorderProp, "pzGetCSSBorder", "", headerBorderPg);

			// Only the exact value "solid" adds filter: none. Because equals is called on the
			// literal, any other option, or a null one, leaves the rule with only what pzGetCSS
			// appended.
			String bgHeaderOption = headerBgPg.getString(".pyOption");
			if ("solid".equals(bgHeaderOption))
				cssDoc.append("\n\tfilter: none;");

		cssDoc.append("\n}");

		cssDoc.append("\n.wizardTitle {");
			// The title takes every font and text setting from the Header text page alone.
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextProp, "pzGetCSSFontFamily", "", headerTextPg);
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextProp, "pzGetCSSFontSize", "", headerTextPg);
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextProp, "pzGetCSSFontColor", "", headerTextPg);
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextProp, "pzGetCSSFontWeight", "", headerTextPg);
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextProp, "pzGetCSSTextDecoration", "", headerTextPg);
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextProp, "pzGetCSSTextTransform", "", headerTextPg);
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextProp, "pzGetCSSCustomAttributes", "", headerTextPg);
		cssDoc.append("\n}");

		cssDoc.append("\n.leftPanel {");
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, leftPanelBgProp, "pzGetCSSBackground", "", leftPanelBgPg);
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, leftPanelBgProp, "pzGetCSSCustomAttributes", "", leftPanelBgPg);
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, leftPanelBorderProp, "pzGetCSSBorder", "", leftPanelBorderPg); // border around the panel
			// Padding is read from its own LeftPanel page and path, separate from the border and
			// background.
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, leftPanelPaddingProp, "pzGetCSSPadding", "", leftPanelPaddingPg);// padding inside the panel

			// This test is the reverse of the header's: every option except "gradient", including
			// null, adds filter: none. For example, "solid" adds it and "gradient" does not.
			String bgL1L2Option = leftPanelBgPg.getString(".pyOption");
			if (! "gradient".equals(bgL1L2Option))
				cssDoc.append("\n\tfilter: none;");

		cssDoc.append("\n}");

		// Only colour is set on this broad group of list and anchor selectors, so plain items and
		// links share the normal text colour.
		cssDoc.append("\n#list ul, #list li, #list li a, #list li a:link, #list li a:active, #listEmbed ul, #listEmbed li, #listEmbed li a, #listEmbed li a:link {");
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, leftPanelTextNormalProp, "pzGetCSSFontColor", "", leftPanelTextNormalPg);
		cssDoc.append("\n}");

		cssDoc.append("\n#list li a, #listEmbed li a {");
			// Family, size and custom attributes apply only to the anchors inside #list and
			// #listEmbed.
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, leftPanelTextNormalProp, "pzGetCSSFontFamily", "", leftPanelTextNormalPg);
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, leftPanelTextNormalProp, "pzGetCSSFontSize", "", leftPanelTextNormalPg);
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, leftPanelTextNormalProp, "pzGetCSSCustomAttributes", "", leftPanelTextNormalPg);
		cssDoc.append("\n}");

		cssDoc.append("\n#list li a, #list #success a, #list #error, #list #future a, #listEmbed #success, #listEmbed #error a, #listEmbed #future a {");
			// Weight, decoration and transform apply to the anchors and status entries named in
			// this selector group.
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, leftPanelTextNormalProp, "pzGetCSSFontWeight", "", leftPanelTextNormalPg);
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, leftPanelTextNormalProp, "pzGetCSSTextDecoration", "", leftPanelTextNormalPg);
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, leftPanelTextNormalProp, "pzGetCSSTextTransform", "", leftPanelTextNormalPg);
		cssDoc.append("\n}");

		cssDoc.append("\n#list li a:hover, #listEmbed li a:hover {");
			// The hover source was chosen above; when .pySame is true, this rule is fed the same
			// page and path as the normal rules, so it repeats their colour, weight, decoration
			// and transform.
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, leftPanelTextHoverProp, "pzGetCSSFontColor", "", leftPanelTextHoverPg);
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, leftPanelTextHoverProp, "pzGetCSSFontWeight", "", leftPanelTextHoverPg);
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, leftPanelTextHoverProp, "pzGetCSSTextDecoration", "", leftPanelTextHoverPg);
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, leftPanelTextHoverProp, "pzGetCSSTextTransform", "", leftPanelTextHoverPg);
		cssDoc.append("\n}");
	}
}
