/*
 * Appends the CSS rules for the filter panel to a shared StringBuilder. Body styles from the local
 * page supply the panel box, the list rows and the menu separator, and Header styles supply the
 * panel header. Hover colors and the header button border come from entries that earlier steps
 * stored in the shared cache. Each rule is written as its selector and opening brace, then
 * generated declarations, then the closing brace.
 */
package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Map;

@SuppressWarnings("rawtypes")
public final class GenerateFilterPanel extends SkinUtilities
{
	private static final String VERSION = ModuleVersion.register("$Id: GenerateFilterPanel.java 207693 2016-08-11 23:17:59Z devuser $");
	
  /**
   * Takes the same arguments as the other skin generators and appends six rules in a fixed order.
   */
  public static void execute(StringBuilder sglobal, ClipboardPage docPage, boolean isRTL, Map cache, String SkinsFullName, ClipboardPage localPage)
  {
	ClipboardPage pLocalPg = localPage.getPage(".pyStyles(Body)");
	ClipboardPage pTextPg = pLocalPg.getPage(".pyText(Default)");
	ClipboardPage pBgPg = pLocalPg.getPage(".pyBackground(Default)");
	ClipboardPage pBorderPg = pLocalPg.getPage(".pyBorder(Default)");
	String pTextProp = SkinsFullName + ".pyStyles(Body).pyText(Default)";
	String pBgProp = SkinsFullName + ".pyStyles(Body).pyBackground(Default)";
	String pBorderProp = SkinsFullName + ".pyStyles(Body).pyBorder(Default)";

	ClipboardPage pLocalPg2 = localPage.getPage(".pyStyles(Header)");
	ClipboardPage pBgPg2 = pLocalPg2.getPage(".pyBackground(Default)");
	String pBgProp2 = SkinsFullName + ".pyStyles(Header).pyBackground(Default)";

	// The panel box uses the Body background and full border.
	sglobal.append("\n#filterpanel.yui-panel {");
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, pBgProp, "pzGetCSSBackground", "", pBgPg);
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, pBgProp, "pzGetCSSCustomAttributes", "", pBgPg);
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, pBorderProp, "pzGetCSSBorder", "", pBorderPg);
	sglobal.append("\n}");

	sglobal.append("\n#filterpanel UL LI {");
	// NOTE: no background css is generated for the filter rows
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, pTextProp, "pzGetCSSFontFamily", "", pTextPg);
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, pTextProp, "pzGetCSSFontSize", "", pTextPg);
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, pTextProp, "pzGetCSSFontColor", "", pTextPg);
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, pTextProp, "pzGetCSSTextDecoration", "", pTextPg);
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, pTextProp, "pzGetCSSTextTransform", "", pTextPg);
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, pTextProp, "pzGetCSSCustomAttributes", "", pTextPg);
	sglobal.append("\n}");
	
	// The hover rule reuses the selected list-view row styles from the cache. Each group is
	// emitted only when its Prop key is present; the Page key is not checked. With neither key
	// present the rule is left empty.
	sglobal.append("\n#filterpanel UL LI:hover, LI.over {");
	if(cache.get("ListViewRowSelectedTextProp") != null)
	{
		CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, (String) cache.get("ListViewRowSelectedTextProp"),
				 "pzGetCSSFontColor", "", (ClipboardPage) cache.get("ListViewRowSelectedTextPage"));
	}
	if(cache.get("ListViewRowSelectedBgProp") != null)
	{
		CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, (String) cache.get("ListViewRowSelectedBgProp"), 
				"pzGetCSSBackground", "", (ClipboardPage) cache.get("ListViewRowSelectedBgPage"));

		CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, (String) cache.get("ListViewRowSelectedBgProp"), 
				"pzGetCSSCustomAttributes", "", (ClipboardPage) cache.get("ListViewRowSelectedBgPage"));
	}
	sglobal.append("\n}");

	// The header takes the Header background and always spans the full width.
	sglobal.append("\n#filterpanel .hd {");
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, pBgProp2, "pzGetCSSBackground", "", pBgPg2);
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, pBgProp2, "pzGetCSSCustomAttributes", "", pBgPg2);
	sglobal.append("\n\twidth: 100%;");
	sglobal.append("\n}");

	// The button image is a fixed relative URL, and the "LeftLine" argument requests only the left
	// side of the column header border.
	sglobal.append("\n.lv_header_btn {\n\tbackground-image: url(../images/header_menu_btn_gray.gif);");
	
	if(cache.get("ListViewColumnHeaderBorderProp") != null)
	{
		CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, (String) cache.get("ListViewColumnHeaderBorderProp"), "pzGetCSSBorder", "LeftLine",
				(ClipboardPage) cache.get("ListViewColumnHeaderBorderPage"));
	}
	sglobal.append("\n}");
	
	// The separator reuses the Body background and asks for only the bottom line of the Body
	// border.
	sglobal.append("\n.lv-menu-sep {");
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, pBgProp, "pzGetCSSBackground", "", pBgPg);
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, pBgProp, "pzGetCSSCustomAttributes", "", pBgPg);
	CSSGen.pzGetCSS(sglobal, docPage, isRTL, cache, pBorderProp, "pzGetCSSBorder", "BottomLine", pBorderPg);
	sglobal.append("\n}");
  }
  
}
