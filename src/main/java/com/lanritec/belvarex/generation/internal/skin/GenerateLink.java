package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Map;

public final class GenerateLink extends SkinUtilities
{
	
	private static final String VERSION = ModuleVersion.register("$Id: GenerateLink.java 207693 2016-08-11 23:17:59Z JaneSample $");
	private static final LogHelper oLog = new LogHelper(GenerateInput.class);

	

	public static void execute(StringBuilder cssDoc,
			ClipboardPage skinPage,
			boolean isRTL,
			Map cssCache,
			String property,
			ClipboardPage localPage)	{
	
		String styleName = localPage.getString("pyName");

		// Spaces become underscores because a CSS class selector cannot contain a space.
		styleName = styleName.replace(' ', '_');

		// Standard will always be the base style class so we can set that as
		// empty string rather than prefix it with a period

		styleName = "Standard".equals(styleName) ? "" : ("." + styleName);	
		
		//For storing font color of Link which will be use to generate states auto css
		String fontColor = "";

		// Get a handle to the Skin Data Page

		ClipboardPage bodyPg = localPage.getPage(".pyStyles(Body)");
		ClipboardPage statesPg = localPage.getPage(".pyStyles(States)");

		ClipboardPage activePg = bodyPg.getPage(".pyText(Normal)");
		String activeProp = property + ".pyStyles(Body).pyText(Normal)";

		// Generate the Body-Normal text styles
		
		cssDoc.append("\na")
				.append(styleName)
				.append(",")
				.append("\na")
				.append(styleName)
				.append(":link")
				.append(",")
				.append("\na")
				.append(styleName)
				.append(":visited")
				.append("{");
		
	
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, activeProp,"pzGetCSSFontFamily", "", activePg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, activeProp,"pzGetCSSFontSize", "", activePg);
		
		//Fetching font color from here to print Color in first visited after that "FontColor" will be sent to generateLinkState method
		StringBuilder cssDocTemp = new StringBuilder();
		// The font color goes into a scratch buffer so its value can be read back for the Auto
		// state styles before the declaration is copied into the main document.
		CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, activeProp,"pzGetCSSFontColor", "", activePg);
		//Extract the color value between ':' and ';' of the generated declaration
		fontColor = (cssDocTemp.toString().replaceAll(" ", "")).substring(cssDocTemp.indexOf(":") + 1,
				cssDocTemp.indexOf(";") - 1);
		cssDoc.append(cssDocTemp);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, activeProp,"pzGetCSSFontWeight", "", activePg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, activeProp,"pzGetCSSTextDecoration", "", activePg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, activeProp,"pzGetCSSTextTransform", "", activePg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, activeProp,"pzGetCSSCustomAttributes", "", activePg);
		cssDoc.append("\n}");
		
		//Getting the pySame value from property panel
		boolean useSameStateStyles = statesPg.getBoolean("pySame");
		//Generating the CSS for Hover State.
		generateLinkState(cssDoc, skinPage, isRTL, cssCache, property, "Hover", statesPg, styleName, fontColor,
				useSameStateStyles);
		//Generating the CSS for Focus and Active State only when pySame value is false.
		if(!useSameStateStyles)
		{
			//Generating the CSS for Focus State
			generateLinkState(cssDoc, skinPage, isRTL, cssCache, property, "Focus", statesPg, styleName, fontColor,
					useSameStateStyles);
			//Generating the CSS for Active State
			generateLinkState(cssDoc, skinPage, isRTL, cssCache, property, "Active", statesPg, styleName, fontColor,
					useSameStateStyles);
		}
	}
	
	public static void executeJSON(StringBuilder cssJSONDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache,
			String property, ClipboardPage localPage) {

		// The JSON key is the trimmed, lower-cased name, not the underscored class name that the
		// CSS selectors use.
		String styleName = localPage.getString("pyName").trim().toLowerCase();

		ClipboardPage bodyPg = localPage.getPage(".pyStyles(Body)");
		ClipboardPage activePg = bodyPg.getPage(".pyText(Normal)");
		String activeProp = property + ".pyStyles(Body).pyText(Normal)";
		
		ArrayList<String> linkStyles = new ArrayList<String>();
		
		
		cssJSONDoc.append("\n\"").append(styleName).append("\": {");
		cssJSONDoc.append("\n\"default\": {\n");

		
		// Build default link config
		String fontcolor = CSSGen.pzGetCSSAsJSON(cssJSONDoc, skinPage, isRTL, cssCache, activeProp, "pzGetCSSFontColor", "", activePg);
		if(!"".equals(fontcolor)) {
			linkStyles.add(fontcolor);
		}
		String fontfamily = CSSGen.pzGetCSSAsJSON(cssJSONDoc, skinPage, isRTL, cssCache, activeProp, "pzGetCSSFontFamily", "", activePg);
		if(!"".equals(fontfamily)) {
			linkStyles.add(fontfamily);
		}
		String fontsize = CSSGen.pzGetCSSAsJSON(cssJSONDoc, skinPage, isRTL, cssCache, activeProp, "pzGetCSSFontSize", "", activePg);
		if(!"".equals(fontsize)) {
			linkStyles.add(fontsize);
		}
		
		
		String fontweight = CSSGen.pzGetCSSAsJSON(cssJSONDoc, skinPage, isRTL, cssCache, activeProp, "pzGetCSSFontWeight", "", activePg);
		if(!"".equals(fontweight)) {
			linkStyles.add(fontweight);
		}
		
		String customAttr = CSSGen.pzGetCSSAsJSON(cssJSONDoc, skinPage, isRTL, cssCache, activeProp, "pzGetCSSCustomAttributes", "", activePg);
				
		if(!"".equals(customAttr)) {
				linkStyles.add(customAttr);
		    }
				
		// Only collected non-empty entries are joined, so commas appear between entries and never
		// after the last one; with no entries the default block is left empty.
		for(int i = 0; i < linkStyles.size(); i++) {
			if((linkStyles.size() - 1) == i) {
				cssJSONDoc.append(linkStyles.get(i) + "\n");
			} else {
				cssJSONDoc.append(linkStyles.get(i) + ",\n");
			}
		}
		
		// Only the "default" object is closed here; the outer object opened for the style name
		// stays open for the caller to close.
		cssJSONDoc.append("\n}");
	}
	
	
	
	/**
	 * Method to generate CSS for all the Link States based on States panel values: 
	 * i.e, Hover, Focus, Active
	 */
	private static void generateLinkState(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache,
			String property, String state, ClipboardPage statesPg, String styleName, String fontColor,
			boolean useSameStateStyles) {
		String stateStyleConfig = null;
		//If useSameStateStyles is true, the Hover state settings are applied to the Focus and Active states as well.
		if(useSameStateStyles)
		{
			// With shared state styles, the Hover configuration drives every state, whatever state
			// name was passed.
			stateStyleConfig = statesPg.getStringIfPresent("pyElementHoverStateStyleConfig");
		}
		else
		{
			stateStyleConfig = statesPg.getStringIfPresent("pyElement" + state + "StateStyleConfig");
		}
		// A missing, empty or "Default" configuration emits nothing for the state, not even an
		// empty rule.
		if (stateStyleConfig != null && !"".equals(stateStyleConfig)
				&& !(stateStyleConfig.equalsIgnoreCase("Default"))) {
			// The Standard style has an empty styleName, so its selectors target anchors with an
			// empty class attribute or no class at all, instead of a class selector.
			if (styleName.length() == 0) {
				cssDoc.append("\n/* Link element states(hover, focus , active) styles for standard format */");
				cssDoc.append("\na[class=\'\']:" + state.toLowerCase());
				if(useSameStateStyles)
				{
					cssDoc.append(",").append( "\na[class=\'\']:active");
					cssDoc.append(",").append( "\na[class=\'\']:focus");
				}
				cssDoc.append(",").append( "\nspan[data-template] a:not([class]):" + state.toLowerCase());
				if(useSameStateStyles)
				{
					cssDoc.append(",").append( "\nspan[data-template] a:not([class]):active");
					cssDoc.append(",").append( "\nspan[data-template] a:not([class]):focus");
				}
				cssDoc.append("{");
			} else {
				cssDoc.append("\n/* Link element states(hover, focus , active) styles for " + styleName + " format */");
				cssDoc.append("\na").append(styleName).append(":" + state.toLowerCase());
				if(useSameStateStyles)
				{
					cssDoc.append(",").append( "\na").append(styleName).append(":active");
					cssDoc.append(",").append( "\na").append(styleName).append(":focus");
				}
				cssDoc.append("{");
			}
			if(stateStyleConfig.equalsIgnoreCase("Custom")) {
				CSSGen.pzGetStatesCSS(cssDoc, skinPage, isRTL, cssCache, property, statesPg, state);
			} else if(stateStyleConfig.equalsIgnoreCase("Auto")) {
				generateAutoConfigStateStyles(cssDoc, state, useSameStateStyles, fontColor);
			}
			cssDoc.append("\n}");
		}
	}
	
	/**
	 * This method generates auto CSS for hover,focus and active state of Link
	 */
	private static void generateAutoConfigStateStyles(StringBuilder cssDoc, String state, boolean useSameStateStyles,
			String fontColor) {
		boolean rgba = false;
		String alpha="1";
		if(fontColor.toUpperCase().indexOf("RGBA") !=-1)
		{
			rgba = true;
			// Assumes the form "rgba(r,g,b,a)": the first five characters and the closing
			// parenthesis are dropped, and the fourth field is the alpha. Three fields would
			// throw.
			String[] colors = fontColor.substring(5, (fontColor.length()-1)).split(",");
			alpha = colors[3];
			
		}						
		Color baseColor = checkFormat( fontColor );
		float opacity = 0.0f;
		String finalfontColor = "";
		// Hover underlines, and focus or any shared-state rule gets a dotted outline. Active
		// underlines and darkens the base color via shade with 0.3, then restores the original
		// alpha when the source was rgba.
		if (!useSameStateStyles && state.equalsIgnoreCase("hover")) {
			cssDoc.append("\n\ttext-decoration"+":underline;");
		} else if(useSameStateStyles || state.equalsIgnoreCase("focus")){
			cssDoc.append("\n\toutline"+":2px dotted currentColor;");
		}
		else if(!useSameStateStyles && state.equalsIgnoreCase("active"))
		{
			finalfontColor = shade(baseColor, 0.3f, opacity);
			if (rgba) {
				finalfontColor = convertToRGBA(finalfontColor, alpha);
			}
			cssDoc.append("\n\ttext-decoration"+":underline;");
			cssDoc.append("\n\tcolor"+":" + finalfontColor + ";");
			
		}
	}
}
