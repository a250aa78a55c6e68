/*
 * Turns a skin mixin definition held on clipboard pages into CSS. execute resolves the text,
 * background and border pages of the mixin's default style, swapping each for its inherited preset
 * when one is named. It then writes one .presetPreview rule holding only the groups flagged
 * custom. pzUpdateMixinMap instead fills a caller-supplied map with keys prefixed "$mx-" plus the
 * mixin name, with one set of keys per mixin type (Text, Border or Background).
 */
package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.HashMap;
import java.util.Map;

public final class GenerateMixin extends SkinUtilities
{	
	private static final String VERSION = ModuleVersion.register("$Id: GenerateMixin.java 207693 2016-08-11 23:17:59Z JaneSample $");
	private static final LogHelper oLog = new LogHelper(GenerateMixin.class);

	

	public static void execute(StringBuilder cssDoc,
			ClipboardPage skinPage,
			boolean isRTL,
			Map cssCache,
			String property,
			ClipboardPage localPage)	{
		
		// Get a handle to the Skin Data Page
		ClipboardPage bgPg = localPage.getPage(".pyStyles(Default).pyBackground(Default)");
		ClipboardPage bordPg = localPage.getPage(".pyStyles(Default).pyBorder(Default)");
		ClipboardPage textPg = localPage.getPage(".pyStyles(Default).pyText(Default)");		
		
		// A non-empty pyInheritPreset means the settings come from a named preset. The resolved
		// page replaces the local one only when one is returned. The text copy is forced to
		// pyUseCustom "true" so that the text block below is emitted for it.
		if( textPg.getIfPresent(".pyInheritPreset") != null &&  !"".equals(textPg.getString(".pyInheritPreset")) ){
			ClipboardPage TempTextPg = CSSGen.pzGetPresetInheritSettings(textPg, skinPage, "text", false);
			if(TempTextPg != null){
				TempTextPg.putString("pyUseCustom", "true");
				textPg = TempTextPg;
			}
		}
		// Background and border presets are swapped the same way but keep their own pyUseCustom
		// flag, so they still emit nothing unless that flag is "true".
		if(  bgPg.getIfPresent(".pyInheritPreset") != null &&  !"".equals(bgPg.getString(".pyInheritPreset")) ){
			ClipboardPage tempBgPage = CSSGen.pzGetPresetInheritSettings(bgPg, skinPage, "background", false);
			if(tempBgPage != null){
				bgPg = tempBgPage;
			}
		}
		if( bordPg.getIfPresent(".pyInheritPreset") != null &&  !"".equals(bordPg.getString(".pyInheritPreset")) ){
			ClipboardPage tempBorderPage = CSSGen.pzGetPresetInheritSettings(bordPg, skinPage, "border", false);
			if(tempBorderPage != null){
				bordPg = tempBorderPage;
			}
		}

		cssDoc.append("\n.presetPreview {");
	
		// Each group is written only when its pyUseCustom string is exactly "true". If no group
		// qualifies, the rule stays empty.
		if("true".equals(textPg.getString(".pyUseCustom"))){
			CSSGen.pzGetCSS(cssDoc, skinPage, false, cssCache, "text", "pzGetCSSFontWeight","",textPg);
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, "text", "pzGetCSSTextDecoration","",textPg);
			CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, "text", "pzGetCSSTextTransform","",textPg);					
			CSSGen.pzGetCSS(cssDoc,skinPage,false,cssCache,"text","pzGetCSSFontSize","",textPg);								
			CSSGen.pzGetCSS(cssDoc,skinPage,false,cssCache,"text","pzGetCSSFontFamily","",textPg);
			CSSGen.pzGetCSS(cssDoc,skinPage,false,cssCache,"text","pzGetCSSFontColor","",textPg);
			CSSGen.pzGetCSS(cssDoc, skinPage, false, cssCache, "text","pzGetCSSCustomAttributes","",textPg);
		}
		if("true".equals(bgPg.getString(".pyUseCustom"))){						
			CSSGen.pzGetCSS(cssDoc,skinPage,false,cssCache,"bg","pzGetCSSBackground","",bgPg);				
			CSSGen.pzGetCSS(cssDoc, skinPage, false, cssCache, "bg","pzGetCSSCustomAttributes","",bgPg);
		}
		if("true".equals(bordPg.getString(".pyUseCustom"))){
			CSSGen.pzGetCSS(cssDoc,skinPage,false,cssCache,"bord","pzGetCSSBorder","",bordPg);
		}						

		cssDoc.append("\n}");
	}
	
	
	public static void pzUpdateMixinMap(final String mixinType, final String mixinName, final ClipboardPage mixinPage, final ClipboardPage inheritMixinPage, final Map cssCache, final HashMap mixinValues){
		try {
			
			if(mixinValues == null) return;
			// Build the map 
			HashMap mixinMap = mixinValues;
			
			// With debug logging off, entries go straight into mixinValues. With it on, they are
			// gathered in a fresh map so this mixin's set can be logged, and are then copied into
			// mixinValues at the end.
			if(oLog.isDebugEnabled()) {
				mixinMap = new HashMap();
			}
			// For example, "Primary Text" gives the prefix "$mx-primary_text"; only spaces are
			// replaced.
			final String key = "$mx-" + mixinName.toLowerCase().replaceAll(" ", "_");
			if("Text".equals(mixinType)) {
				// Each text value comes from the mixin page when its own override flag is set, and
				// otherwise from the inherited page.
				final String family = CSSGen.pzGetCSSFontFamily(null, false, cssCache, "inline", (mixinPage.getBoolean(".pyFaceOverride")) ? mixinPage : inheritMixinPage, null);
				mixinMap.put(key + "-font-family", family);
				mixinMap.put(key + "-color", (mixinPage.getBoolean(".pyColorOverride")) ? mixinPage.getString("pyColor") : inheritMixinPage.getString("pyColor"));
				ClipboardPage cp = (mixinPage.getBoolean(".pySizeOverride"))? mixinPage : inheritMixinPage;
				String sizeUnit = cp.getStringIfPresent("pySizeUnit");
				// A missing pySizeUnit defaults to points, so pySize "12" becomes "12pt".
				mixinMap.put(key + "-font-size", cp.getString("pySize") + ((sizeUnit == null) ? "pt" : sizeUnit));
				mixinMap.put(key + "-font-weight", (mixinPage.getBoolean(".pyFontWeightOverride")) ? mixinPage.getString("pyFontWeight") : inheritMixinPage.getString("pyFontWeight"));
			} else if("Border".equals(mixinType)) {
				ClipboardPage cpTempPg = mixinPage;
				// check for the inherited border values
				if( !"".equals(mixinPage.getString(".pyInheritPreset")) ){
					cpTempPg = inheritMixinPage;
				}
				final boolean same = cpTempPg.getBoolean(".pySame");
				final String sides[]={"Right", "Left", "Top", "Bottom"};
				// This flag starts false when all sides share one setting (pySame true) and true
				// otherwise. It turns false once any side differs from the Right side in color,
				// style or width.
				boolean bAllFourBordersSame = !same;
				String pyColor = "";
				String pyStyle = "";
				String pyWidth = "";
				
				for(int i=0; i<sides.length; i++) {
					ClipboardPage tmpPage = cpTempPg;
					if(!same) {
						tmpPage = cpTempPg.getPage(".py" + sides[i]);
						if(i == 0) {
							pyColor = tmpPage.getString(".pyColor");
							pyStyle = tmpPage.getString(".pyStyle");
							pyWidth = tmpPage.getString(".pyWidth");
						}
						else if(bAllFourBordersSame) {
							if(!pyColor.equals(tmpPage.getString(".pyColor")) ||
								 !pyStyle.equals(tmpPage.getString(".pyStyle")) ||
								 !pyWidth.equals(tmpPage.getString(".pyWidth"))) {
								bAllFourBordersSame = false;
							}
						}
					}
					// With pySame true, each side reads the shared page, so all four sides get the
					// same values. A style of "none" collapses the shorthand to "none"; otherwise
					// it is "style color widthpx", such as "solid #ccc 1px".
					mixinMap.put(key + "-border-" + sides[i].toLowerCase() + "-color", tmpPage.getString("pyColor"));
					mixinMap.put(key + "-border-" + sides[i].toLowerCase() + "-style", tmpPage.getString("pyStyle"));
					mixinMap.put(key + "-border-" + sides[i].toLowerCase() + "-width", tmpPage.getString("pyWidth") + "px");
					mixinMap.put(key + "-border-" + sides[i].toLowerCase(), ("none".equals(tmpPage.getString("pyStyle"))) ? "none" : tmpPage.getString("pyStyle") + " " + tmpPage.getString("pyColor") + " " + tmpPage.getString("pyWidth") + "px");
				}
				if(!bAllFourBordersSame) { // borders set together or differing: use the values of the border page itself
					pyColor = cpTempPg.getString("pyColor");
					pyStyle = cpTempPg.getString("pyStyle");
					pyWidth = cpTempPg.getString("pyWidth");
				}
				
				// When the four sides matched, these keys carry the Right side's values; otherwise
				// they carry the border page's own values.
				mixinMap.put(key + "-border-color", pyColor);
				mixinMap.put(key + "-border-style", pyStyle);
				mixinMap.put(key + "-border-width", pyWidth + "px");
				mixinMap.put(key + "-border", ("none".equals(pyStyle)) ? "none" : pyStyle + " " + pyColor + " " + pyWidth + "px");
			} else if("Background".equals(mixinType)) {
				// The background CSS is split on ';'. A linear-gradient value is stored as
				// -background. A background-color value is stored as -background-color, and also
				// as -background unless a gradient came first; a later gradient still overwrites
				// it.
				final String[] colors = CSSGen.pzGetCSSBackground(null, false, cssCache, "inline", inheritMixinPage, null).split(";");
				boolean isGradient = false;
				for(int i=0; i<colors.length; i++) {
					String colorkey = colors[i].trim();
					if(colorkey.startsWith("background: linear-gradient")) {
						isGradient = true;
						mixinMap.put(key + "-background", colorkey.split(":")[1].trim());
					}
					else if(colorkey.startsWith("background-color")) {
						mixinMap.put(key + "-background-color", colorkey.split(":")[1].trim());
						if(!isGradient) {
							mixinMap.put(key + "-background", colorkey.split(":")[1].trim());
						}
					}
				}
			} 
			
			if("Text".equals(mixinType) || "Background".equals(mixinType)) {
				// Custom attributes become extra keys, so "letter-spacing: 1px" gives
				// "$mx-primary_text-letter-spacing" = "1px". A declaration with more than one ':'
				// or with an empty name is skipped.
				final String additionalStyles[] = CSSGen.pzGetCSSCustomAttributes(null, false, cssCache, "inline", mixinPage, inheritMixinPage).split(";");
				for(int i=0; i<additionalStyles.length; i++) {
					final String values[] = additionalStyles[i].trim().split(":");
					if(values.length==2) {
						String addKey = values[0].trim().toLowerCase();
						if(!("".equals(addKey))) {
							mixinMap.put(key + "-" + values[0].trim().toLowerCase(), values[1].trim());
						}
					}
				}
			}
			
			if(oLog.isDebugEnabled()) {
				oLog.debug("pzUpdateMixinMap mixinType:" + mixinType + " mixinName:" + mixinName);
				oLog.debug(mixinMap);
				mixinValues.putAll(mixinMap);
			}
			
		} catch (Exception ex) {
			// Failures are logged, not thrown. With debug logging off, entries put before the
			// failure stay in mixinValues.
			oLog.error("Exception in pzUpdateMixinMap for " + mixinName + ":" + ex.toString());
			if(oLog.isWarnEnabled()) {
				oLog.warn("Exception in pzUpdateMixinMap", ex);
			}
		}
	}
}
