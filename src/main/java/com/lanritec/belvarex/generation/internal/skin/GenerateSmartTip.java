/*
 * Appends the CSS for smart tip and smart info popups to a shared StringBuilder, reading style
 * settings from the Header, Body and Outline sub-pages of the local clipboard page. execute first
 * derives a selector suffix from pyName. It then writes rules in a fixed order: the arrow outline
 * colours, the container width, border and background, and the header and body blocks. Last it
 * works out the arrow fill colours and positions. Most per-property CSS goes through
 * CSSGen.pzGetCSS, which gets the target page together with a property path built from the
 * caller's prefix. A "setGradientFalseForColor" entry is kept in the shared cssCache while the
 * call runs.
 */
package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Map;

public final class GenerateSmartTip extends SkinUtilities {
	@SuppressWarnings("unused")
	private static final String VERSION = ModuleVersion.register("$Id: GenerateSmartTip.java 187164 2016-04-12 20:02:33Z ExampleUser $");
	/**
	 * Writes only by appending to cssDoc and by adding and removing one cssCache key; it returns
	 * nothing. The property argument is the path prefix under which localPage's settings live, so
	 * every path passed on to pzGetCSS begins with it.
	 */
	public static void execute(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage) {		
		//Header
		ClipboardPage headerPg = localPage.getPage(".pyStyles(Header)");
		ClipboardPage headerTextPg = headerPg.getPage(".pyText(Default)");
		ClipboardPage headerBgPg = headerPg.getPage(".pyBackground(Default)");	
		ClipboardPage headerBorderPg = headerPg.getPage(".pyBorder(Default)");
		// Each path string mirrors the sub-page fetched just above it, so pzGetCSS receives both a
		// page and the property path that leads to that page.
		String headerTextProp = property+".pyStyles(Header).pyText(Default)";
		String headerBgProp = property+".pyStyles(Header).pyBackground(Default)";
		String headerBorderProp = property+".pyStyles(Header).pyBorder(Default)";
		
		//Body
		ClipboardPage bodyPg = localPage.getPage(".pyStyles(Body)");
		ClipboardPage bodyTextPg = bodyPg.getPage(".pyText(Default)");
		ClipboardPage bodyBorderPg = bodyPg.getPage(".pyBorder(Default)");
		ClipboardPage bodyPaddingPg = bodyPg.getPage(".pyPadding(Default)");
		ClipboardPage bodyBgPg = bodyPg.getPage(".pyBackground(Default)");	
		
		String bodyTextProp = property+".pyStyles(Body).pyText(Default)";
		String bodyBorderProp = property+".pyStyles(Body).pyBorder(Default)";
		String bodyPaddingProp = property+".pyStyles(Body).pyPadding(Default)";
		String bodyBgProp = property+".pyStyles(Body).pyBackground(Default)";
		String bodyBgColorProp = property+".pyStyles(Body).pyBorder(Default).pyColor";
		
		//Outline
		ClipboardPage outlinePg = localPage.getPage(".pyStyles(Outline)");
		ClipboardPage outlineBorderPg = outlinePg.getPage(".pyBorder(Default)");
		ClipboardPage outlineBgPg = outlinePg.getPage(".pyBackground(Default)");
		String outlineBorderProp = property+".pyStyles(Outline).pyBorder(Default)";
		String outlineBgProp = property+".pyStyles(Outline).pyBackground(Default)";
		
		// The suffix keeps styles apart: "Standard" or an empty name adds none. Otherwise a name
		// such as "Dark Blue" is trimmed, spaces become underscores and it is lowercased, giving
		// "-dark_blue" and the selector ".smarttip-container-dark_blue". The test uses the
		// untrimmed name, so a name of only spaces yields the suffix "-".
		String pyName = localPage.getString("pyName");
		String styleId = "";
		if(!("Standard").equals(pyName) && !("").equals(pyName)) {
			styleId = "-" + pyName.trim().replace(' ','_').toLowerCase();
		}
		
		// The flag is added only when absent and is removed at the end only in that case, so a
		// caller that had already set it still has it after this call.
		boolean resetSetGradientFalseForColor = false;
		if(!cssCache.containsKey("setGradientFalseForColor")) {
			resetSetGradientFalseForColor = true; 
			cssCache.put("setGradientFalseForColor", "true");
		}
		
		// Top and right arrows take the outline border colour as border-bottom-color. The bottom
		// and left rule that follows uses border-top-color with the same colour.
		cssDoc.append("\n.smarttip-container"+styleId+" .arrow.right,.smarttip-container"+styleId+" .arrow.right:after,.smarttip-container"+styleId+" .arrow.top,.smarttip-container"+styleId+" .arrow.top:after,.smartInfoContainer"+styleId+" .arrow.right,.smartInfoContainer"+styleId+" .arrow.right:after,.smartInfoContainer"+styleId+" .arrow.top,.smartInfoContainer"+styleId+" .arrow.top:after {");
		cssDoc.append("\n\tborder-bottom-color: "+outlineBorderPg.getString(".pyColor")+";");
		cssDoc.append("\n}");
		
		cssDoc.append("\n.smarttip-container"+styleId+" .arrow.bottom,.smarttip-container"+styleId+" .arrow.bottom:after,.smarttip-container"+styleId+" .arrow.left,.smarttip-container"+styleId+" .arrow.left:after,.smartInfoContainer"+styleId+" .arrow.bottom,.smartInfoContainer"+styleId+" .arrow.bottom:after,.smartInfoContainer"+styleId+" .arrow.left,.smartInfoContainer"+styleId+" .arrow.left:after {");
		cssDoc.append("\n\tborder-top-color: "+outlineBorderPg.getString(".pyColor")+";");
		cssDoc.append("\n}");
		
		//Standard
		cssDoc.append("\n.smarttip-container"+styleId+",.smartInfoContainer"+styleId+", .smartInfoMain"+styleId+" {");
		String pyWidthSetting = "";
		if(("fixed").equals(outlinePg.getString(".pyWindowSizeOption"))){
			String width = outlinePg.getString(".pyWidth");
			String unit = outlinePg.getString(".pyWindowWidthUnit");
			if(!("").equals(width) && !("").equals(unit)) {
				pyWidthSetting = "\n\twidth: "+width+unit+";";
			}			
		}else if(("flexible").equals(outlinePg.getString(".pyWindowSizeOption"))){
			String maxWidth = outlinePg.getString(".pyWindowMaxWidth");
			String minWidth = outlinePg.getString(".pyWindowMinWidth");
			String maxUnit = outlinePg.getString(".pyWindowMaxWidthUnit");
			String minUnit = outlinePg.getString(".pyWindowMinWidthUnit");
			String maxCustom = outlinePg.getString(".pyUseCustomMaxWidth");
			String minCustom = outlinePg.getString(".pyUseCustomMinWidth");
			String minWidthString = "";
			String maxWidthString = "";
			if(!("").equals(minWidth) && !("").equals(minUnit) && ("custom").equals(minCustom)) {
				minWidthString = "\n\tmin-width: "+minWidth+minUnit+";";
			}
			if(!("").equals(maxWidth) && !("").equals(maxUnit) && ("custom").equals(maxCustom)) {
				maxWidthString = "\n\tmax-width: "+maxWidth+maxUnit+";";
			}
			pyWidthSetting = minWidthString + maxWidthString;
		}else if(("auto").equals(outlinePg.getString(".pyWindowSizeOption"))){
			pyWidthSetting = "\n\tmax-width:none;\n\tmin-width:none;";
		}
		cssDoc.append(pyWidthSetting);
		// Border, corner, background and custom attributes are appended inside the still-open
		// container block, and the padding line closes it, so these calls must stay between the
		// opening brace and that line.
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, outlineBorderProp, "pzGetCSSBorder", "", outlineBorderPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, outlineBorderProp, "pzGetCSSCorner", "", outlineBorderPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, outlineBgProp, "pzGetCSSBackground", "", outlineBgPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, outlineBgProp, "pzGetCSSCustomAttributes", "", outlineBgPg);
		cssDoc.append("\n\tpadding:0px;\n}");
		
		cssDoc.append("\n.smarttip-container"+styleId+" .smarttip-header, .smartInfoContainer"+styleId+" .sInfoHeader {");
		// The same outline corner settings are split here: the header rule passes "Top" and the
		// content rule passes "Bottom" as the qualifier to pzGetCSSCorner.
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, outlineBorderProp, "pzGetCSSCorner", "Top", outlineBorderPg);
		cssDoc.append("\n}");
		
		cssDoc.append("\n.smarttip-container"+styleId+" .smarttip-content, .smartInfoContainer"+styleId+" .sInfoBody {");
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, outlineBorderProp, "pzGetCSSCorner", "Bottom", outlineBorderPg);
		cssDoc.append("\n}");
		
		// This selector carries no styleId, so each named style appends the same global rule.
		// Under normal CSS cascading, the rule appended last takes effect.
		cssDoc.append("\n .emptyHeader {");
		cssDoc.append("\n\tpadding:0px !important;\n\tborder:0px !important;\n\tbackground:"+bodyBgPg.getString(".pyColor")+" !important;");
		cssDoc.append("\n}");

		//Header
		cssDoc.append("\n.smarttip-container"+styleId+" .smarttip-header, .smartInfoMain"+styleId+" .sInfoHeader {");
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextProp, "pzGetCSSFontFamily", "", headerTextPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextProp, "pzGetCSSFontSize", "", headerTextPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextProp, "pzGetCSSFontColor", "", headerTextPg);			
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextProp, "pzGetCSSFontWeight", "", headerTextPg);			
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextProp, "pzGetCSSTextDecoration", "", headerTextPg);			
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextProp, "pzGetCSSTextTransform", "", headerTextPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerTextProp, "pzGetCSSCustomAttributes", "", headerTextPg);
		
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBorderProp, "pzGetCSSBorder", "", headerBorderPg);
		
		// When the header background option is "none", the body background page is passed but the
		// header path is kept. Custom attributes below always come from the header page.
		if(("none").equals(headerBgPg.getString(".pyOption"))) {
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgProp, "pzGetCSSBackground", "", bodyBgPg);
		}
		else {
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgProp, "pzGetCSSBackground", "", headerBgPg);
		}		
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerBgProp, "pzGetCSSCustomAttributes", "", headerBgPg);
		cssDoc.append("\n\tpadding:5px;\n}");
		
		//Body
		cssDoc.append("\n.smarttip-container"+styleId+" .smarttip-content, .smartInfoMain"+styleId+" .sInfoBody {");
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontFamily", "", bodyTextPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontSize", "", bodyTextPg);
		// The body text colour is written directly with !important instead of through
		// pzGetCSSFontColor, which the header uses.
		cssDoc.append("\n\tcolor: "+bodyTextPg.getString(".pyColor")+" !important;");			
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontWeight", "", bodyTextPg);			
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSTextDecoration", "", bodyTextPg);			
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSTextTransform", "", bodyTextPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSCustomAttributes", "", bodyTextPg);
		
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBorderProp, "pzGetCSSBorder", "", bodyBorderPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgColorProp, "pzGetCSSBackground", "", bodyBgPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyBgProp, "pzGetCSSCustomAttributes", "", bodyBgPg);			
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, bodyPaddingProp, "pzGetCSSPadding", "", bodyPaddingPg);
		cssDoc.append("\n}");

		// arrow_border_color is used twice: first for arrows next to a header, then overwritten
		// for arrows next to the body.
		String arrow_border_color = "";
		String topDiffValue = ""; //topDiffValue and bottomDiffValue hold the arrow fill colours used when the outline has no visible border.
		String bottomDiffValue = "";
			
		// The header colour is resolved in order. A gradient gives its start colour and any other
		// option gives pyColor. If that value is "transparent", the outline background is used in
		// the same way, and "#ffffff" when the outline option is "none". For example, header
		// "gradient" with start colour #336699 gives #336699.
		if(!("none").equals(headerBgPg.getString(".pyOption"))) {
			if(("gradient").equals(headerBgPg.getString(".pyOption"))) {
				arrow_border_color = headerBgPg.getString(".pyGradient.pyStartColor");
			}
			else {
				arrow_border_color = headerBgPg.getString(".pyColor");			
			}	
			
			if(("transparent").equals(arrow_border_color)) {
				if(!("none").equals(outlineBgPg.getString(".pyOption"))) {
					if(("gradient").equals(outlineBgPg.getString(".pyOption"))) {
						arrow_border_color =  outlineBgPg.getString(".pyGradient.pyStartColor");
					}
					else {
						arrow_border_color = outlineBgPg.getString(".pyColor");				
					}
				}
				else {
					arrow_border_color = "#ffffff";
				}
			}		
		}
		else {
			//Header without its own background
			if(!("none").equals(bodyBgPg.getString(".pyOption"))) {
				if(("gradient").equals(bodyBgPg.getString(".pyOption"))) {
					arrow_border_color = bodyBgPg.getString(".pyGradient.pyStartColor");
				}
				else {
					arrow_border_color = bodyBgPg.getString(".pyColor");
				}		
			}
			else {
				if(!("none").equals(outlineBgPg.getString(".pyOption"))) {
					if(("gradient").equals(outlineBgPg.getString(".pyOption"))) {
						arrow_border_color = outlineBgPg.getString(".pyGradient.pyStartColor");
					}
					else {
						arrow_border_color = outlineBgPg.getString(".pyColor");
					}
				}
				else {
					arrow_border_color = "#ffffff";
				}
			}	
		}
		cssDoc.append("\n.smarttip-container"+styleId+" .arrow.top .border,.smarttip-container"+styleId+" .arrow.top .border:after,.smartInfoContainer"+styleId+" .arrow.top .border,.smartInfoContainer"+styleId+" .arrow.top .border:after,.smarttip-container"+styleId+" .arrow.right .border,.smarttip-container"+styleId+" .arrow.right .border:after,.smartInfoContainer"+styleId+" .arrow.right .border,.smartInfoContainer"+styleId+" .arrow.right .border:after {");
		cssDoc.append("\n\tborder-bottom-color: "+arrow_border_color+";\n}");
		
		// Kept for the borderless arrow shape, which draws the top triangle filled with this
		// colour.
		topDiffValue = arrow_border_color;
		
		//No Header
		if(!("none").equals(bodyBgPg.getString(".pyOption"))) {
			arrow_border_color = bodyBgPg.getString(".pyColor");
			
			if(("transparent").equals(arrow_border_color)) {
				if(!("none").equals(outlineBgPg.getString(".pyOption"))) {
					if(("gradient").equals(outlineBgPg.getString(".pyOption"))) {
						arrow_border_color =  outlineBgPg.getString(".pyGradient.pyStartColor");
					}
					else {
						arrow_border_color = outlineBgPg.getString(".pyColor");				
					}
				}
				else {
					arrow_border_color = "#ffffff";
				}
			}
			
		}
		else {
			if(!("none").equals(outlineBgPg.getString(".pyOption"))) {
				if(("gradient").equals(outlineBgPg.getString(".pyOption"))) {
					arrow_border_color = outlineBgPg.getString(".pyGradient.pyStartColor");
				}
				else {
					arrow_border_color = outlineBgPg.getString(".pyColor");
				}		
			}
			else {
				arrow_border_color = "#ffffff";
			}
		}	
		cssDoc.append("\n.smarttip-container"+styleId+" .arrow.top .border.noHeader,.smarttip-container"+styleId+" .arrow.top .border.noHeader:after,.smartInfoContainer"+styleId+" .arrow.top .border.noHeader,.smartInfoContainer"+styleId+" .arrow.top .border.noHeader:after,.smarttip-container"+styleId+" .arrow.right .border.noHeader,.smarttip-container"+styleId+" .arrow.right .border.noHeader:after,.smartInfoContainer"+styleId+" .arrow.right .border.noHeader,.smartInfoContainer"+styleId+" .arrow.right .border.noHeader:after {");			
		cssDoc.append("\n\tborder-bottom-color: "+arrow_border_color+";\n}");
		cssDoc.append("\n.smarttip-container"+styleId+" .arrow.bottom .border.noHeader,.smarttip-container"+styleId+" .arrow.bottom .border.noHeader:after,.smartInfoContainer"+styleId+" .arrow.bottom .border.noHeader,.smartInfoContainer"+styleId+" .arrow.bottom .border.noHeader:after,.smarttip-container"+styleId+" .arrow.left .border.noHeader,.smarttip-container"+styleId+" .arrow.left .border.noHeader:after,.smartInfoContainer"+styleId+" .arrow.left .border.noHeader,.smartInfoContainer"+styleId+" .arrow.left .border.noHeader:after {");			
		cssDoc.append("\n\tborder-top-color: "+arrow_border_color+";\n}");
		// Plain bottom and left arrow borders get the body-derived colour, the same as the
		// no-header rules. Top and right arrows got the header-derived colour above.
		cssDoc.append("\n.smarttip-container"+styleId+" .arrow.bottom .border,.smarttip-container"+styleId+" .arrow.bottom .border:after,.smartInfoContainer"+styleId+" .arrow.bottom .border,.smartInfoContainer"+styleId+" .arrow.bottom .border:after,.smarttip-container"+styleId+" .arrow.left .border,.smarttip-container"+styleId+" .arrow.left .border:after,.smartInfoContainer"+styleId+" .arrow.left .border,.smartInfoContainer"+styleId+" .arrow.left .border:after {");			
		cssDoc.append("\n\tborder-top-color: "+arrow_border_color+";\n}");
		// Fills the bottom triangle in the borderless arrow shape.
		bottomDiffValue = arrow_border_color;

		// Place the top arrow 10px past the outline's top-left corner radius
		ClipboardPage outlineCornerPg = outlineBorderPg.getPage("pyCorner");
		String outlineCornerRadiusProp;
		if (outlineCornerPg.getProperty("pySame").toBoolean()) {
			outlineCornerRadiusProp = "pyXRadius";
		} else {
			outlineCornerRadiusProp = "pyXTopLeft";
		}
		double topLeftBorderRadius = outlineCornerPg.getProperty(outlineCornerRadiusProp).toDouble();
		cssDoc.append("\n.smarttip-container"+styleId+" .arrow.top,.smartInfoContainer"+styleId+" .arrow.top {");
		cssDoc.append("\n\tleft: "+ (topLeftBorderRadius + 10) +"px;\n}");
		
		String topValue = "6px";
		String bottomValue = "6px";

		String outlineBorderStyleProp = outlineBorderPg.getString(".pyStyle");
		// Border style "none" and border width 0 both produce the borderless shape: a full 1em
		// triangle in the resolved fill colour, moved 1px in and 12px left. Any other style reads
		// pyWidth as an integer, which must parse, or parseInt throws NumberFormatException.
		if ("none".equals(outlineBorderStyleProp)) {
			topValue = "top: 1px;\n\tborder-bottom:1em solid "+topDiffValue+";\n\tborder-left:0.8em solid transparent;\n\tborder-right:0.75em solid transparent;\n\tleft:-12px";
			bottomValue = "bottom: 1px;\n\tborder-top:1em solid "+bottomDiffValue+";\n\tborder-left:0.8em solid transparent;\n\tborder-right:0.75em solid transparent;\n\tleft:-12px";
		} else {
			// The table maps the outline border width in pixels to the arrow offset. For example,
			// width 3 gives top:6px and bottom:6px, and widths 8 and 9 both give 12px. Widths
			// above 9 or below 0 fall to the default of 4px.
			switch(Integer.parseInt(outlineBorderPg.getString(".pyWidth"))){
			case 0:
				topValue = "top: 1px;\n\tborder-bottom:1em solid "+topDiffValue+";\n\tborder-left:0.8em solid transparent;\n\tborder-right:0.75em solid transparent;\n\tleft:-12px";
				bottomValue = "bottom: 1px;\n\tborder-top:1em solid "+bottomDiffValue+";\n\tborder-left:0.8em solid transparent;\n\tborder-right:0.75em solid transparent;\n\tleft:-12px";
				break;
			case 1: topValue = "top:3px";
				bottomValue = "bottom:3px";
				break;
			case 2:	topValue = "top:4px";
				bottomValue = "bottom:4px";
				break;
			case 3:	topValue = "top:6px";
				bottomValue = "bottom:6px";
				break;
			case 4:	topValue = "top:7px";
				bottomValue = "bottom:7px";
				break;
			case 5:	topValue = "top:8px";
				bottomValue = "bottom:8px";
				break;
			case 6:	topValue = "top:10px";
				bottomValue = "bottom:10px";
				break;
			case 7:	topValue = "top:11px";
				bottomValue = "bottom:11px";
				break;
			case 8:	topValue = "top:12px";
				bottomValue = "bottom:12px";
				break;
			case 9:	topValue = "top:12px";
				bottomValue = "bottom:12px";
				break;
			default:  topValue = "top:4px";
				bottomValue = "bottom:4px";
				break;
			}
		}
		// These selectors repeat the .border rules written earlier, so the position is added as a
		// separate block after the colour rules for the same elements.
		cssDoc.append("\n.smarttip-container"+styleId+" .arrow.top .border,.smarttip-container"+styleId+" .arrow.top .border:after,.smartInfoContainer"+styleId+" .arrow.top .border,.smartInfoContainer"+styleId+" .arrow.top .border:after,.smarttip-container"+styleId+" .arrow.right .border,.smarttip-container"+styleId+" .arrow.right .border:after,.smartInfoContainer"+styleId+" .arrow.right .border,.smartInfoContainer"+styleId+" .arrow.right .border:after {");
		cssDoc.append("\n\t"+topValue+";\n}");
		
		cssDoc.append("\n.smarttip-container"+styleId+" .arrow.bottom .border,.smarttip-container"+styleId+" .arrow.bottom .border:after,.smartInfoContainer"+styleId+" .arrow.bottom .border,.smartInfoContainer"+styleId+" .arrow.bottom .border:after,.smarttip-container"+styleId+" .arrow.left .border,.smarttip-container"+styleId+" .arrow.left .border:after,.smartInfoContainer"+styleId+" .arrow.left .border,.smartInfoContainer"+styleId+" .arrow.left .border:after {");			
		cssDoc.append("\n\t"+bottomValue+";\n}");
		
		// Undoes the flag only if this call added it, matching the check near the start.
		if(resetSetGradientFalseForColor) {
			cssCache.remove("setGradientFalseForColor");
		}
	}

}
