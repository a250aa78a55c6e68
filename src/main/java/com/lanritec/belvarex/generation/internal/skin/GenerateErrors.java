/*
 * Appends the CSS rules for error display to a shared StringBuilder, reading each style from
 * sub-pages of the skin's local page. For each selector the code appends the opening brace, then a
 * run of CSSGen.pzGetCSS calls, then any fixed declarations and the closing brace. Each pzGetCSS
 * call receives the builder, a property path built from SkinsFullName, a generator name and the
 * page that matches the path. Error styles feed the table, title and message rules, and Text
 * styles, when present, replace the label source and supply the icon text. The rules appear in the
 * output in the same order as the calls below.
 */
package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Map;

/**
 * Raw types are suppressed because the shared cache is taken as an untyped Map and its values are
 * cast at each use.
 */
@SuppressWarnings("rawtypes")
public final class GenerateErrors extends SkinUtilities
{
	/**
	 * Registers this class's version string with ModuleVersion when the class is loaded.
	 */
	private static final String VERSION = ModuleVersion.register("$Id: GenerateErrors.java 207693 2016-08-11 23:17:59Z devuser $");
	
  /**
   * Emits every error rule in one pass; the cache must already hold the general page text entries
   * read near the end.
   */
  public static void execute(StringBuilder sglobal, ClipboardPage docPage, boolean isRTL, Map cache, String SkinsFullName, ClipboardPage localPage)
  {
	// Declare local page/property strings
	String tProp = ""; // css property string for label text
	// cProp and errTextPg stay null unless a Text styles page exists, and they are passed to the
	// .iconError calls as they are.
	String cProp = null; // css property string for error text
	ClipboardPage errTextPg = null; // page holding error text styles
	
	// get main property pages
	ClipboardPage errorPg = localPage.getPage(".pyStyles(Error)");
	// The Error styles page holds four sub-pages: default text, message text, background and
	// border.
	ClipboardPage errorTextPg = errorPg.getPage(".pyText(Default)");
	ClipboardPage errorMessagePg = errorPg.getPage(".pyText(Message)");
	ClipboardPage errorBgPg = errorPg.getPage(".pyBackground(Default)");
	ClipboardPage errorBorderPg = errorPg.getPage(".pyBorder(Default)");
   
	// build property strings
	String errorTextProp = SkinsFullName + ".pyStyles(Error).pyText(Default)";
	String errorMessageProp = SkinsFullName + ".pyStyles(Error).pyText(Message)";
	String errorBgProp = SkinsFullName + ".pyStyles(Error).pyBackground(Default)";
	String errorBorderProp = SkinsFullName + ".pyStyles(Error).pyBorder(Default)";
	
	// obtain text page for label styles
	ClipboardPage textPg = localPage.getPage(".pyStyles(Labels)");
	ClipboardPage labelColorsPg = textPg.getPage(".pyText(Default)");
	
	// Assign prop string for label colors
	tProp = SkinsFullName + ".pyStyles(Labels).pyText(Default)";

	// Use the Text styles for labels and errors if they exist
	ClipboardPage textCompPg = localPage.getPage(".pyStyles(Text)");
	// When Text styles exist, labels use Text's Label text instead of Labels' Default text, and
	// the error icon gets Text's Error text.
	if(textCompPg != null)
	{
		textPg = textCompPg;
		labelColorsPg = textPg.getPage(".pyText(Label)");
		tProp = SkinsFullName + ".pyStyles(Text).pyText(Label)";
		
		errTextPg = textPg.getPage(".pyText(Error)");
		cProp = SkinsFullName + ".pyStyles(Text).pyText(Error)";
	}
	
	ClipboardPage pLocalPg = localPage.getPage(".pyStyles(Fields)");
	ClipboardPage pIconPg = pLocalPg.getPage(".pyImage(Icon)");
    String pIconProp = SkinsFullName + ".pyStyles(Fields).pyImage(Icon)";

	// The table combines Error default text, background and border, then forces full width and top
	// alignment.
	sglobal.append("\n.error-table {");
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, errorTextProp, "pzGetCSSFontFamily", "", errorTextPg);
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, errorTextProp, "pzGetCSSFontSize", "", errorTextPg);
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, errorTextProp, "pzGetCSSFontWeight", "", errorTextPg);
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, errorTextProp, "pzGetCSSTextDecoration", "", errorTextPg);
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, errorTextProp, "pzGetCSSTextTransform", "", errorTextPg);
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, errorTextProp, "pzGetCSSCustomAttributes", "", errorTextPg);
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, errorBgProp, "pzGetCSSBackground", "", errorBgPg);
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, errorBgProp, "pzGetCSSCustomAttributes", "", errorBgPg);
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, errorBorderProp, "pzGetCSSBorder", "", errorBorderPg);
	sglobal.append("\n\twidth: 100%;");
	sglobal.append("\n\tvertical-align: top;");
	sglobal.append("\n}");

	// List items inside the error table take only the font color and custom attributes of the
	// Message text.
	sglobal.append("\n.error-table li {");
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, errorMessageProp, "pzGetCSSFontColor", "", errorMessagePg);
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, errorMessageProp, "pzGetCSSCustomAttributes", "", errorMessagePg);
	sglobal.append("\n}");
	
	// The title uses the same Error default text as the table and adds its font color.
	sglobal.append("\n.errorTitle {");
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, errorTextProp, "pzGetCSSFontFamily", "", errorTextPg);
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, errorTextProp, "pzGetCSSFontSize", "", errorTextPg);
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, errorTextProp, "pzGetCSSFontWeight", "", errorTextPg);
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, errorTextProp, "pzGetCSSTextDecoration", "", errorTextPg);
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, errorTextProp, "pzGetCSSTextTransform", "", errorTextPg);
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, errorTextProp, "pzGetCSSFontColor", "", errorTextPg);
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, errorTextProp, "pzGetCSSCustomAttributes", "", errorTextPg);
	sglobal.append("\n}");

	// Message text gets the full font set, matching the title's list of generators.
	sglobal.append("\n.errorText {");
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, errorMessageProp, "pzGetCSSFontFamily", "", errorMessagePg);
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, errorMessageProp, "pzGetCSSFontSize", "", errorMessagePg);
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, errorMessageProp, "pzGetCSSFontWeight", "", errorMessagePg);
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, errorMessageProp, "pzGetCSSTextDecoration", "", errorMessagePg);
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, errorMessageProp, "pzGetCSSTextTransform", "", errorMessagePg);
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, errorMessageProp, "pzGetCSSFontColor", "", errorMessagePg);
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, errorMessageProp, "pzGetCSSCustomAttributes", "", errorMessagePg);
	sglobal.append("\n}");

	sglobal.append("\n.iconError, .iconErrorExpanded {");
	// The icon image comes from the Fields styles; "BackgroundImage" is passed as the extra
	// argument for this generator.
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, pIconProp, "pzGetCSSImage", "BackgroundImage", pIconPg);
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, cProp, "pzGetCSSFontAlign", "", errTextPg);
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, cProp, "pzGetCSSFontSize", "", errTextPg);
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, cProp, "pzGetCSSFontWeight", "", errTextPg);
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, cProp, "pzGetCSSTextDecoration", "", errTextPg);
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, cProp, "pzGetCSSTextTransform", "", errTextPg);
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, cProp, "pzGetCSSFontColor", "", errTextPg);
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, cProp, "pzGetCSSCustomAttributes", "", errTextPg);
	sglobal.append("\n}");

	sglobal.append("\n.labelError {");
	// Label errors use whichever label text source was chosen above, either Labels or Text.
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, tProp, "pzGetCSSFontAlign", "", labelColorsPg);
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, tProp, "pzGetCSSFontSize", "", labelColorsPg);
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, tProp, "pzGetCSSFontWeight", "", labelColorsPg);
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, tProp, "pzGetCSSTextDecoration", "", labelColorsPg);
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, tProp, "pzGetCSSTextTransform", "", labelColorsPg);
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, tProp, "pzGetCSSFontColor", "", labelColorsPg);
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, tProp, "pzGetCSSCustomAttributes", "", labelColorsPg);
	// These fixed values always follow the generated declarations inside the .labelError rule.
	sglobal.append("\n\tbackground-color: transparent;");

	sglobal.append("\n\tborder: none;");

	sglobal.append("\n\tpadding: 0px 2px 0px 0px;");
	
	// font-family and custom attributes of the general page text
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, (String) cache.get("generalPageTextProp"), "pzGetCSSFontFamily", "", (ClipboardPage) cache.get("generalPageTextPage"));
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, (String) cache.get("generalPageTextProp"), "pzGetCSSCustomAttributes", "", (ClipboardPage) cache.get("generalPageTextPage"));
	
	sglobal.append("\n}");

    sglobal.append("\n.error-table .pageErrorList, .pageErrorList {");
    // When the selection is "image", the list marker is the URL held in .pyImage. Any other value
    // is written as the list-style value, for example "square" gives "list-style: square;".
    String selection = errorMessagePg.getString(".pyImageSelect");    
    if ("image".equals(selection)) {
    	sglobal.append("\n\tlist-style-image:url('").append(errorMessagePg.getString(".pyImage")).append("');");
    }
    else {
    	sglobal.append("\n\tlist-style: ").append(errorMessagePg.getString(".pyImageSelect")).append(";");
    }
    sglobal.append("\n}");
  }

}
