/*
 * Turns skin clipboard pages into CSS text, or JSON name/value pairs, one style aspect at a time.
 * pzGetCSS and pzGetCSSAsJSON are the entry points. Each first settles which page to read: it may
 * swap in the inactive background page, or a mixin page looked up in cssCache. It then dispatches
 * by function name to a generator for background, tabs, border, corners, font fields, padding,
 * outline or custom attributes. cssCache is shared state: it holds mixin pages keyed by reference
 * plus a styles suffix, generated fragments keyed by property, theme, function, type and RTL flag,
 * and the IsBorderRadiusAdded flag. pzGetPresetInheritSettings walks preset inheritance through
 * the skin's format lists, and pzGetStatesCSS runs pzGetCSS over the pages of one interaction
 * state.
 */
package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Util class for generating CSS for a given skin.
 */
public final class CSSGen extends SkinUtilities{



	//---------------------------------------------------------------------------
	// STATIC FIELDS
	//---------------------------------------------------------------------------
	
	/** The registered version of this class */
    private static final String VERSION
    = ModuleVersion.register("$Id: CSSGen.java 187164 2016-04-12 20:02:33Z ExampleUser $");
    
	/** Style type equal to the border style */
 	private static final String CLASS_EMBED_SKIN_BORDER = "Embed-Skin-Border";

	/** Style type equal to the background style */
 	private static final String CLASS_EMBED_SKIN_BACKGROUND = "Embed-Skin-Background";

	/** Style type equal to the font style */
	private static final String CLASS_EMBED_SKIN_FONT = "Embed-Skin-Font";
	
	/**
	 * CSS property names and keyword values spliced into the generated declarations; CSS_PX is
	 * appended directly after numeric widths, offsets and tab sprite offsets.
	 */
	private static final String CSS_ATTR_BACKGROUND = "background";
	private static final String CSS_ATTR_BORDER = "border";
	private static final String CSS_PX = "px";
	private static final String CSS_VALUE_TOP = "top";
	private static final String CSS_VALUE_RIGHT = "right";
	private static final String CSS_VALUE_BOTTOM = "bottom";
	private static final String CSS_VALUE_LEFT = "left";
	private static final String CSS_VALUE_NO_REPEAT = "no-repeat";
	private static final String CSS_VALUE_TRANSPARENT = "transparent";
	
	/**
	 * Compared with the type argument in pzGetCSSFontWeight; the other font and padding generators
	 * test the same "inline" literal directly and then return a bare value instead of a full
	 * declaration.
	 */
	private static final String CSS_VALUE_INLINE = "inline";
		
	/**
	 * Property holding a style page's class, compared with the Embed-Skin-* constants to pick
	 * which mixin default page a style inherits from.
	 */
	private static final String pxObjClass = "pxObjClass";
	/**
	 * Property names read from style pages; a present pyUseCustom that is false makes pzGetCSS and
	 * pzGetCSSAsJSON resolve the style through a mixin instead of using the page's own values.
	 */
	private static final String PROP_PY_THEME_PROPERTY_REF_COLOR = ".pyThemePropertyRefColor";
	private static final String PROP_PY_IS_IMAGE_PRESET = ".pyIsImagePreset";
	private static final String PROP_PY_USE_CUSTOM = ".pyUseCustom";

	/**
	 * Name of the mixin a style refers to; the value Theme is handled separately and never
	 * triggers a mixin swap or a preset error.
	 */
	private static final String PROP_PY_THEME_PROPERTY_REF = ".pyThemePropertyRef";
	
	/**
	 * On border, padding and corner pages true means one setting covers every side; on the parent
	 * of a background it means the inactive look reuses the active one, and on a states page it
	 * means every state reuses the Hover pages.
	 */
	private static final String PROP_PY_SAME = ".pySame";
	                            
	/**
	 * Corner and border subpages and fields read by pzGetCSSCorner, pzGetCSSBorder and
	 * pzGetCSSOutline.
	 */
	private static final String PROP_PY_CORNER = ".pyCorner";
	private static final String PROP_PY_ROUNDED_CORNER = ".pyRoundedCorner";
	private static final String PROP_PY_WIDTH = ".pyWidth";
	private static final String PROP_PY_STYLE = ".pyStyle";
	private static final String PROP_PY_COLOR = ".pyColor";
	private static final String PROP_PY_STYLE_PRESET = ".pyStylePreset";

	/**
	 * Side subpages of a border style; pzGetCSSPadding reads the same names as plain numbers on a
	 * padding page.
	 */
	private static final String PROP_PY_LEFT = ".pyLeft";
	private static final String PROP_PY_RIGHT = ".pyRight";
	private static final String PROP_PY_TOP = ".pyTop";
	private static final String PROP_PY_BOTTOM = ".pyBottom";
	
	/**
	 * Names the preset format a style inherits from; an empty value ends the chain walked by
	 * pzGetPresetInheritSettings.
	 */
	private static final String PROP_PY_INHERIT_PRESET = ".pyInheritPreset";
	private static final String PROP_PY_PATH = ".pyPath";

	/**
	 * Slice image paths for tab backgrounds, read by pzGetCSSBackgroundTab; the Active variants
	 * derive clip or vertical sprite file names from these paths.
	 */
	private static final String PROP_PY_IMAGETABRIGHT_PY_PATH = ".pyImageTabRight.pyPath";
	private static final String PROP_PY_IMAGETABBOTTOMLEFT_PY_PATH = ".pyImageTabBottomLeft.pyPath";
	private static final String PROP_PY_IMAGETABBOTTOMRIGHT_PY_PATH = ".pyImageTabBottomRight.pyPath";
	private static final String PROP_PY_IMAGETABLEFTTOP_PY_PATH = ".pyImageTabLeftTop.pyPath";
	private static final String PROP_PY_IMAGETABRIGHTTOP_PY_PATH = ".pyImageTabRightTop.pyPath";
	private static final String PROP_PY_IMAGETABRIGHTBOTTOM_PY_PATH = ".pyImageTabRightBottom.pyPath";
	private static final String PROP_PY_IMAGETABLEFTBOTTOM_PY_PATH = ".pyImageTabLeftBottom.pyPath";
	private static final String PROP_PY_IMAGETABLEFT_PY_PATH = ".pyImageTabLeft.pyPath";

    /**
     * Unit for the font size; when absent pzGetCSSFontSize falls back to pt.
     */
    private static final String PROP_PY_SIZE_UNIT = ".pySizeUnit";
    /**
     * Inactive background page, a sibling of the active style under the same parent page; it is
     * used when the type ends in Inactive and the parent's pySame is false.
     */
    private static final String PROP_PY_BACKGROUND_INACTIVE = ".pyBackground(Inactive)";
	/**
	 * Suffix that, appended to a mixin reference, forms the cssCache key of that mixin's default
	 * background page.
	 */
	private static final String PROP_PY_STYLES_DEFAULT_PY_BACKGROUND_DEFAULT = ".pyStyles(Default).pyBackground(Default)";
	private static final String PROP_PY_NAME = ".pyName";
	/**
	 * pyIsImagePreset value meaning an image background takes its color from the mixin rather than
	 * from the local pyColor.
	 */
	private static final String FROMPRESET_UC = "FROMPRESET";
	/**
	 * pyOption value selecting an image background in pzGetCSSBackground and
	 * pzGetCSSBackgroundTab.
	 */
	private static final String IMAGE_LC = "image";
	
	/**
	 * Type names that select a side or region in the border, corner and background generators;
	 * Theme is also the theme reference value that skips mixin lookup.
	 */
	private static final String TOP_CC = "Top";
	private static final String LEFT_CC = "Left";
	private static final String BOTTOM_CC = "Bottom";
	private static final String RIGHT_CC = "Right";
	private static final String THEME_CC = "Theme";
	private static final String BACKGROUND_COLOR_CC = "BackgroundColor";
	private static final String MIDDLE_CC = "Middle";
	
	/**
	 * pyStylePreset value on a border side telling that side to take color, style and width from
	 * the mixin's border page.
	 */
	private static final String CONST_FROM_PRESET = "from preset";
	/**
	 * Matches types with at least one character before a trailing Inactive, e.g. TabLeftInactive
	 * matches, while Inactive alone does not.
	 */
	private static final String CONST_INACTIVE = ".+Inactive$";
	
	/**
	 * Maps keyword font weights to numbers for JSON output, e.g. bold gives 700; the lookup is
	 * case sensitive, so Bold passes through unchanged.
	 */
	private static final Map<String, String> FONT_WEIGHT_VALUES = new HashMap<String, String>();
	static
	{
		FONT_WEIGHT_VALUES.put("normal", "400");
		FONT_WEIGHT_VALUES.put("bold", "700");
		FONT_WEIGHT_VALUES.put("bolder", "800");
		FONT_WEIGHT_VALUES.put("lighter", "300");
	}

	/**
	 * Logger for invalid function names, failed generation and invalid preset parameters.
	 */
	private static final LogHelper oLog = new LogHelper(CSSGen.class);

	//---------------------------------------------------------------------------
	// PUBLIC STATIC METHODS
	//---------------------------------------------------------------------------

	// ============================================================================
	/**
	 * Generates the CSS for a given skin clipboard page and given attribute.
	 * @param cssDoc StringBuilder the generated CSS is appended to
	 * @param skinPage Clipboard page of the skin
	 * @param isRTL Boolean, whether the language's script is right to left
	 * @param cssCache Cache to keep track of skin part names if it's a mixin
	 * @param property Property being generated
	 * @param functionName The name of the function to use for generating the CSS
	 * @param type Type of the CSS being generated
	 * @param localPage Clipboard page for this specific skin part
	 */
	public static void pzGetCSS(StringBuilder cssDoc,
									  ClipboardPage skinPage,
									  boolean isRTL,
									  Map cssCache,
									  final String property,
									  final String functionName,
									  final String type,
									  final ClipboardPage localPage)
	{
		// Kept so the exception handler can fall back to the caller's page when the working page
		// is null.
		final ClipboardPage originalLocalPage = localPage;
		// The working page and function name can both be replaced below, by the inactive page or
		// the mixin page and by pzGetCSSBackground.
		ClipboardPage paramLocalPage = localPage;
		String paramFunctionName = functionName;

		try
		{
			// genCSS stays empty when the function name matches no generator, and that empty
			// string is still cached and appended.
			String key, genCSS = "";
			ClipboardProperty useCustomProp = null, tempCustomProp;
			String themeProperty = "";
			ClipboardPage themePg = null;
			
			
			
			// Inactive swap: when the type ends in Inactive and the parent does not reuse the
			// active look, the inactive background's pyUseCustom decides. If that flag is false,
			// generation moves to the inactive page and to pzGetCSSBackground, whatever function
			// was asked for; e.g. TabLeftInactive with pzGetCSSBackgroundTab becomes
			// pzGetCSSBackground on the inactive page.
			final ClipboardPage cpParentPg1 = paramLocalPage.getParentPage();
			if(cpParentPg1!=null && type.matches(CONST_INACTIVE) && !cpParentPg1.getBoolean(PROP_PY_SAME)){
				final ClipboardPage inactivePage = cpParentPg1.getPage(PROP_PY_BACKGROUND_INACTIVE);
				if(inactivePage != null){
					// Once found, the inactive page's flag, even when true, replaces the local
					// page's flag for the mixin step below.
					useCustomProp = inactivePage.getIfPresent(PROP_PY_USE_CUSTOM);
					
					 tempCustomProp = inactivePage.getIfPresent(PROP_PY_USE_CUSTOM);
					if (tempCustomProp != null && !tempCustomProp.toBoolean())
					{
						paramLocalPage = inactivePage;
						paramFunctionName = "pzGetCSSBackground";
					}
				}
			}
			// No inactive flag was found, so the working page's own pyUseCustom governs the mixin
			// step.
			if(useCustomProp == null){
				useCustomProp = paramLocalPage.getIfPresent(PROP_PY_USE_CUSTOM);
			}
			
			// Only a present pyUseCustom that is false starts mixin resolution; an absent flag
			// uses the page exactly as given.
			if(useCustomProp!=null && !useCustomProp.toBoolean())
			{
				boolean isInheritedStyle=false;
				// Custom attributes inherit from a mixin whatever the style class, which the final
				// else branch below relies on.
				boolean isCustom=(paramFunctionName.equals("pzGetCSSCustomAttributes"));
				final String styleType = paramLocalPage.getString(pxObjClass);
				// Builds the cache suffix: fonts (except alignment) add the text default page,
				// backgrounds add the background default page, and custom attributes of other
				// classes use the bare styles page.
				String mixinPageReference=".pyStyles(Default)";
				if (CLASS_EMBED_SKIN_FONT.equals(styleType) && !paramFunctionName.equals("pzGetCSSFontAlign"))
				{
					mixinPageReference += ".pyText(Default)";
					isInheritedStyle=true;
				}
				else if (CLASS_EMBED_SKIN_BACKGROUND.equals(styleType))
				{
					mixinPageReference += ".pyBackground(Default)";
					isInheritedStyle=true;
				}
				else if(isCustom)
				{
					isInheritedStyle=true;
				}
				
				
				if(isInheritedStyle){
					// The mixin page is looked up as reference plus suffix, e.g. reference R for a
					// font gives the key R.pyStyles(Default).pyText(Default).
					final String propRef = paramLocalPage.getString(PROP_PY_THEME_PROPERTY_REF);
					themePg = (ClipboardPage) cssCache.get(propRef+mixinPageReference);
					// For a Theme reference neither the swap nor the error happens, but themePg is
					// still passed to the generator and may be null.
					if (!THEME_CC.equals(propRef))
					{
						if(themePg!=null){ 
							// Fonts, and background custom attributes, keep the local page and add
							// the mixin's reference to the cache key, so generators receive both
							// pages and choose field by field through override flags. Every other
							// inherited style is read wholly from the mixin page.
							if (CLASS_EMBED_SKIN_FONT.equals(styleType) || (CLASS_EMBED_SKIN_BACKGROUND.equals(styleType) && isCustom))
								themeProperty = themePg.getReference();
							else
								paramLocalPage = themePg;
						}else{
							// The mixin is not in the cache: a preset error is recorded and
							// generation continues on the local page.
							GeneratePresetError.execute(paramLocalPage,skinPage,property);
						}
					}
				}
			}

			// Cache key, e.g. property P, no theme, pzGetCSSFontSize, empty type, LTR gives
			// PpzGetCSSFontSizefalse; themeProperty keeps two styles that share a property but
			// inherit different mixins apart.
			key = property+themeProperty+paramFunctionName+type+isRTL;
			boolean cached= cssCache.containsKey(key);
			// Check if the css for this property and component has already been generated
			if (cached && !paramFunctionName.equals("pzGetCSSBorder"))
			{
				genCSS = (String) cssCache.get(key);
			}
			else
			{
			
				// Dispatch by name; each branch passes only the arguments its generator reads, and
				// themePg reaches only the font and custom attribute generators.
				if (paramFunctionName.equals("pzGetCSSFontWeight"))
				{
					genCSS = pzGetCSSFontWeight(type, paramLocalPage, themePg);
				}
				else if (paramFunctionName.equals("pzGetCSSFontAlign"))
				{
					genCSS = pzGetCSSFontAlign(isRTL, type, paramLocalPage);
				}
				else if (paramFunctionName.equals("pzGetCSSTextDecoration"))
				{
					genCSS = pzGetCSSTextDecoration(type, paramLocalPage, themePg);
				}else if (paramFunctionName.equals("pzGetCSSTextTransform"))
				{
					genCSS = pzGetCSSTextTransform(type, paramLocalPage, themePg);
				}
				else if (paramFunctionName.equals("pzGetCSSFontSize"))
				{
					genCSS = pzGetCSSFontSize(type, paramLocalPage, themePg);
				}
				else if (paramFunctionName.equals("pzGetCSSFontFamily"))
				{
					genCSS = pzGetCSSFontFamily(skinPage, isRTL, cssCache, type, paramLocalPage, themePg);
				}
				else if (paramFunctionName.equals("pzGetCSSFontColor"))
				{
					genCSS = pzGetCSSFontColor(type, paramLocalPage, themePg);
				}
				else if (paramFunctionName.equals("pzGetCSSBackground"))
				{
					genCSS = pzGetCSSBackground(skinPage, isRTL, cssCache, type, paramLocalPage, property);
				}
				else if (paramFunctionName.equals("pzGetCSSBackgroundTab"))
				{
					genCSS = pzGetCSSBackgroundTab(skinPage, isRTL, cssCache, type, paramLocalPage, property);
				}
				else if (paramFunctionName.equals("pzGetCSSBorder"))
				{
					genCSS = pzGetCSSBorder(skinPage, isRTL, cssCache, type, paramLocalPage, property);
				}
				else if (paramFunctionName.equals("pzGetCSSPadding"))
				{
					genCSS = pzGetCSSPadding(type, paramLocalPage);
				}
				else if (paramFunctionName.equals("pzGetCSSCorner"))
				{
					genCSS = pzGetCSSCorner(isRTL, type, paramLocalPage);
				}
				else if (paramFunctionName.equals("pzGetCSSImage"))
				{
					genCSS = pzGetCSSImage(skinPage, isRTL, cssCache, type, paramLocalPage);
				}
				else if (paramFunctionName.equals("pzGetCSSCustomAttributes"))
				{
					genCSS = pzGetCSSCustomAttributes(skinPage, isRTL, cssCache, type, paramLocalPage, themePg);
				}
				else if (paramFunctionName.equals("pzGetCSSOutline"))
				{
					genCSS = pzGetCSSOutline(isRTL, paramLocalPage);
				}
				else
				{
					// An unknown name is logged and an empty fragment is cached under its key.
					oLog.error("[pzGetCSS] Invalid function name '"+ paramFunctionName +"'");
				}
				// Later calls with the same key reuse this fragment instead of reading the pages
				// again.
				cssCache.put(key,genCSS);
			}
			// Reached only without an exception, so a failing generator appends nothing to cssDoc.
			cssDoc.append(genCSS);
		}
		catch (Exception e)
		{
			// Error path: it builds a message naming the style type, component and format, and
			// attaches it to the style's parent property.
			if (paramLocalPage == null)
			{
				if(originalLocalPage!=null)
				{
					paramLocalPage = originalLocalPage;
				}
				else
				{
					oLog.error("Unable to generate styles under the reference " + property + " for the Skin \""
							+ skinPage.getString(".pyLabel") + "\"", e);
					oLog.error(Arrays.toString(e.getStackTrace()));
					return;
				}
			}

			// The format page is two levels above the style page and the component one level above
			// that; the component's parent property tells whether it is a mixin.
			final ClipboardPage formatPage = paramLocalPage.getParentPage().getParentPage();
			final ClipboardPage componentPage = formatPage.getParentPage();
			final ClipboardProperty componentPgProperty = componentPage.getParentProperty();

			// Both names are read from each page's pyName.
			String componentName = componentPage.getString(PROP_PY_NAME);
			final String formatName = formatPage.getString(PROP_PY_NAME);
			final String styleClass = paramLocalPage.getString(".pxObjClass");

			// Label from the class: names ending in Font give text, names containing Background
			// give background, names containing Border give border, and any other class leaves it
			// empty.
			String styleType = "";
			
			if (styleClass.endsWith("Font"))
			{
				styleType = "text";
			}
			else if (styleClass.contains("Background"))
			{
				styleType = CSS_ATTR_BACKGROUND;
			}
			else if (styleClass.contains("Border"))
			{
				styleType = CSS_ATTR_BORDER;
			}

			// A component whose parent property index reads 1 is reported as the mixin, with no
			// format suffix.
			boolean isMixin = false;

			// Determine if we are working with a mixin
			if ("1".equals(componentPgProperty.indexOf()))
			{
				componentName = "mixin";
				isMixin = true;
			}

			if(isMixin)
			{
				// Do nothing
			}
			else
			{
				// Non-mixin components get " format" appended, and legacy format properties also
				// get a "legacy " prefix, e.g. legacy Button format.
				if (property.contains(".pyLegacyFormats"))
				{
					componentName = "legacy " + componentName;
				}

				componentName += " format";
			}

			// Message fields are tab separated: message key, style type, component name, format
			// name.
			paramLocalPage.getParentProperty()
			.addMessage("pyUnableToGenerateStylesFor\t" + styleType + "\t" + componentName + "\t" + formatName);

			// The same details go to the log as readable text.
			final String error = String.format("Unable to generate %s styles for the %s \"%s\".", styleType,
					componentName, formatName);

			oLog.error("[pzGetCSS] " + error);
		}
	}
	
	/**
	 * Splits by first colon and returns the css attribute and value as a string array
	 * @param genCSS String to be splitted
	 * @return String[]
	 */
	private static String[] splitGenCSS(String genCSS) {
		// Turns one declaration into a quoted JSON name and value. Tracing "\n\tcolor: red;":
		// trimmed, the colon is at index 5, the name is color, the value runs from index 6 to the
		// last character (excluded) and gives red, which then goes through color normalization.
		// The input must contain a colon and end with exactly one terminating character.
		int colonIndex;
		String[] cssAttributes = new String[2];
		// Trimming removes the leading newline and tab the generators emit, so the last character
		// is the semicolon.
		genCSS = genCSS.trim();
		genCSS.replaceAll(";", "");
		colonIndex = genCSS.indexOf(":");
		// The name is the text before the first colon, so a value that itself holds colons stays
		// whole.
		cssAttributes[0] = genCSS.substring(0, colonIndex).trim();
		// Drops the final character, the semicolon, and trims the rest.
		cssAttributes[1] = genCSS.substring(colonIndex+1, genCSS.length()-1).trim();
		cssAttributes[1] = pzGetAttributeValue(cssAttributes[0], cssAttributes[1]);
		// inherit becomes empty, so pzGetCSSAsJSON drops the pair.
		if("inherit".equalsIgnoreCase(cssAttributes[1]))
			cssAttributes[1] = "";
		// Quotes are added after normalization, giving e.g. "color" and "#...".
		cssAttributes[0] = "\"" + cssAttributes[0] + "\"";
		cssAttributes[1] = "\"" + cssAttributes[1] + "\"";
		return cssAttributes;
	}

	/**
	 * Generates the CSS property value for a given skin clipboard page and given attribute as JSON string.
	 * @param skinPage Clipboard page of the skin
	 * @param isRTL Boolean, whether the language's script is right to left
	 * @param cssCache Cache to keep track of skin part names if it's a mixin
	 * @param type Type of the CSS being generated
	 * @param paramLocalPage Clipboard page for this specific skin part
	 * @param themePg theme page from cache
	 * @param paramFunctionName The name of the function to use for generating the CSS
	 * @param property Property being generated
	 * @return generated css string
	 */
	private static String getStyleAsJSON(ClipboardPage skinPage, boolean isRTL, Map cssCache,
			String type, ClipboardPage paramLocalPage, ClipboardPage themePg, String paramFunctionName, final String property) {
		// Only seven function names are supported here; alignment, text transform, border,
		// padding, corner, image and outline log an error and yield an empty string.
		String genCSS = "";
		if (paramFunctionName.equals("pzGetCSSFontWeight"))
		{
			genCSS = pzGetCSSFontWeight(type, paramLocalPage, themePg);
		}
		else if (paramFunctionName.equals("pzGetCSSTextDecoration"))
		{
			genCSS = pzGetCSSTextDecoration(type, paramLocalPage, themePg);
		}
		else if (paramFunctionName.equals("pzGetCSSFontSize"))
		{
			genCSS = pzGetCSSFontSize(type, paramLocalPage, themePg);
		}
		else if (paramFunctionName.equals("pzGetCSSFontFamily"))
		{
			genCSS = pzGetCSSFontFamily(skinPage, isRTL, cssCache, type, paramLocalPage, themePg);
		}
		else if (paramFunctionName.equals("pzGetCSSFontColor"))
		{
			genCSS = pzGetCSSFontColor(type, paramLocalPage, themePg);
		}
		else if (paramFunctionName.equals("pzGetCSSBackground"))
		{
			// Background output starts with one declaration, and everything up to and including
			// the first semicolon is discarded. E.g. solid output
			// "\n\tbackground-image:none;\n\tbackground-color:#fff;" keeps
			// "\n\tbackground-color:#fff;", while BackgroundColor output, a single declaration,
			// becomes empty.
			genCSS = pzGetCSSBackground(skinPage, isRTL, cssCache, type, paramLocalPage, property);
			int semicolorIndex = genCSS.indexOf(";");
			genCSS = genCSS.substring(semicolorIndex+1);
		}
		else if (paramFunctionName.equals("pzGetCSSCustomAttributes"))
		{
			genCSS = pzGetCSSCustomAttributesAsJSON(skinPage, isRTL, cssCache, type, paramLocalPage, themePg);
		}
		else
		{
			oLog.error("[pzGetCSS] Invalid function name '"+ paramFunctionName +"'");
		}
		return genCSS;
	}
	
	/**
	 * Generates the CSS property value for a given skin clipboard page and given attribute as JSON string.
	 * @param cssDoc StringBuilder, not used
	 * @param skinPage Clipboard page of the skin
	 * @param isRTL Boolean, whether the language's script is right to left
	 * @param cssCache Cache to keep track of skin part names if it's a mixin
	 * @param property Property being generated
	 * @param functionName The name of the function to use for generating the CSS
	 * @param type Type of the CSS being generated
	 * @param localPage Clipboard page for this specific skin part
	 * @return JSON in String which consists of css properties and values
	 */
	public static String pzGetCSSAsJSON(
			StringBuilder cssDoc,
			ClipboardPage skinPage,
			boolean isRTL, Map cssCache,
			String property,
			String functionName, String type,
			ClipboardPage localPage) {
		// Repeats pzGetCSS's page resolution but always regenerates, writing the cache without
		// reading it, and returns a JSON fragment instead of appending to cssDoc.
		ClipboardPage paramLocalPage = localPage;
		String paramFunctionName = functionName;
		String genCSS = "";
		String cssStyles = "";
		try
		{
			
			String key;
			ClipboardProperty useCustomProp = null, tempCustomProp;
			String themeProperty = "";
			ClipboardPage themePg = null;

			// Unlike the tab generator, this handles a page without a parent by skipping the
			// inactive swap.
			final ClipboardPage cpParentPg = paramLocalPage.getParentPage();
			if(cpParentPg!=null && type.matches(CONST_INACTIVE) && !cpParentPg.getBoolean(PROP_PY_SAME)){
				final ClipboardPage inactivePage = cpParentPg.getPage(PROP_PY_BACKGROUND_INACTIVE);
				if(inactivePage != null){
					useCustomProp = inactivePage.getIfPresent(PROP_PY_USE_CUSTOM);
					
					 tempCustomProp = inactivePage.getIfPresent(PROP_PY_USE_CUSTOM);
					if (tempCustomProp != null && !tempCustomProp.toBoolean())
					{
						paramLocalPage = inactivePage;
						paramFunctionName = "pzGetCSSBackground";
					}
				}
			}
			if(useCustomProp == null){
				useCustomProp = paramLocalPage.getIfPresent(PROP_PY_USE_CUSTOM);
			}

			// Same rule as pzGetCSS: only a present pyUseCustom that is false triggers mixin
			// resolution.
			if(useCustomProp!=null && !useCustomProp.toBoolean())
			{
				boolean isInheritedStyle=false;
				boolean isCustom=(paramFunctionName.equals("pzGetCSSCustomAttributes"));
				final String styleType = paramLocalPage.getString(pxObjClass);
				String mixinPageReference=".pyStyles(Default)";
				if (CLASS_EMBED_SKIN_FONT.equals(styleType) && !paramFunctionName.equals("pzGetCSSFontAlign"))
				{
					mixinPageReference += ".pyText(Default)";
					isInheritedStyle=true;
				}
				else if (CLASS_EMBED_SKIN_BACKGROUND.equals(styleType))
				{
					mixinPageReference += ".pyBackground(Default)";
					isInheritedStyle=true;
				}
				else if(isCustom)
				{
					isInheritedStyle=true;
				}


				if(isInheritedStyle){
					final String propRef = paramLocalPage.getString(PROP_PY_THEME_PROPERTY_REF);
					themePg = (ClipboardPage) cssCache.get(propRef+mixinPageReference);
					if (!THEME_CC.equals(propRef))
					{
						if(themePg!=null){ 
							if (CLASS_EMBED_SKIN_FONT.equals(styleType) || (CLASS_EMBED_SKIN_BACKGROUND.equals(styleType) && isCustom))
								themeProperty = themePg.getReference();
							else
								paramLocalPage = themePg;
						}else{
							GeneratePresetError.execute(paramLocalPage,skinPage,property);
						}
					}
				}
			}

			// The key uses the same format as pzGetCSS's key.
			key = property+themeProperty+paramFunctionName+type+isRTL;
			genCSS = getStyleAsJSON(skinPage, isRTL, cssCache, type, paramLocalPage, themePg, paramFunctionName, property);
			// The fragment is stored whatever it contains, including an empty string.
			cssCache.put(key,genCSS);
		}
		catch(Exception e){
			// A failure is logged at debug level only; genCSS keeps whatever was assigned before
			// the failure, usually empty, and cssStyles then stays empty.
			oLog.debug(" Exception getting css as json "+e.toString());
		}
		

		// Empty output gives an empty result. Custom attributes are wrapped in an "additional
		// styles" object; other output becomes a single "name":"value" pair.
		if(!"".equals(genCSS))
		{
			// paramFunctionName may already have been switched to pzGetCSSBackground by the
			// inactive swap, which sends the output down the split branch.
			if (paramFunctionName.equals("pzGetCSSCustomAttributes"))
			{
				cssStyles = "\n"+ "\"additional styles\":{\n" + genCSS + "\n}";
			}
			
			else
			{
				// A value emptied by splitGenCSS (inherit or an unrecognized color) leaves no pair
				// at all.
				String [] _cssStyles = splitGenCSS(genCSS);
				if(!"".equals(_cssStyles[1]))
					cssStyles = _cssStyles[0] + ":" + _cssStyles[1];
			}
		}
		
		return cssStyles;

	}

	/**
	 * Generates the CSS for the background
	 * @param skinPage Clipboard page of the skin
	 * @param isRTL Boolean, whether the language's script is right to left
	 * @param cssCache Cache to keep track of skin part names if it's a mixin
	 * @param type Type of the CSS being generated
	 * @param localPage Clipboard page for this specific skin part
	 * @param property Property being generated
	 */
	public static String pzGetCSSBackground(final ClipboardPage skinPage, final boolean isRTL, Map cssCache, final String type,
											final ClipboardPage localPage, final String property)
	{
		// pyOption selects image, none, solid or gradient; any other option yields an empty
		// string, except for the BackgroundColor type, which still returns a background-color
		// declaration with an empty value.
		final String option = localPage.getString(".pyOption");
		final StringBuilder cssBuff = new StringBuilder();
		final String none = "none";
		
		// BackgroundColor emits only a color declaration, taken from whichever source the option
		// implies.
		if (BACKGROUND_COLOR_CC.equals(type))
		{
			String bgColor = "";
			if (IMAGE_LC.equals(option))
			{
				String isImagePreset = localPage.getString(PROP_PY_IS_IMAGE_PRESET);
				// An image background whose color comes from the preset reads the mixin's default
				// background page from cssCache; CSSGenUtilities chooses between that page and the
				// local one.
				if ((FROMPRESET_UC).equals(isImagePreset))
				{
					String propRef = localPage.getString(PROP_PY_THEME_PROPERTY_REF_COLOR);
					ClipboardPage themePg = (ClipboardPage) cssCache.get(propRef+PROP_PY_STYLES_DEFAULT_PY_BACKGROUND_DEFAULT);
					
					// bgColor is passed in empty as the starting value.
					bgColor = CSSGenUtilities.getBgColorFromThemeorLocalPage(themePg, localPage, skinPage, property, bgColor);
				}
				else
				{
					bgColor = localPage.getString(PROP_PY_COLOR);
				}
			}
			else if (none.equals(option))
			{
				// With no background the color is transparent.
				bgColor = CSS_VALUE_TRANSPARENT;
			}
			else if ("solid".equals(option))
			{
				bgColor = localPage.getString(PROP_PY_COLOR);
				if ("".equals(bgColor))
				{
					bgColor = CSS_VALUE_TRANSPARENT;
				}
			}
			else if ("gradient".equals(option))
			{
				bgColor = localPage.getString(".pyGradient.pyBackupColor");
				if ("".equals(bgColor))
				{
					bgColor = CSS_VALUE_TRANSPARENT;
				}
			}
			// Example: solid with pyColor #eee gives "\n\tbackground-color: #eee;".
			return "\n\t" + CSS_ATTR_BACKGROUND + "-color: " + bgColor + ";";
		}
		else if (none.equals(option))
		{
			// none clears the image as well so no inherited image shows.
			return "\n\t" + CSS_ATTR_BACKGROUND + "-image:none;" + "\n\t"+ CSS_ATTR_BACKGROUND+ "-color: " + CSS_VALUE_TRANSPARENT + ";";
		}
		else if ("solid".equals(option))
		{
			// An empty color falls back to transparent so the declaration stays valid.
			String color = localPage.getString(PROP_PY_COLOR);
			if ("".equals(color))
			{
				color = CSS_VALUE_TRANSPARENT;
			}
			return "\n\t" + CSS_ATTR_BACKGROUND + "-image:none;" + "\n\t" + CSS_ATTR_BACKGROUND+ "-color:" + color + ";";
		}
		else if ("gradient".equals(option))
		{
			// Gradient option: start and end colors feed a linear gradient, and the backup color
			// is written after it.
			String startColor = localPage.getString(".pyGradient.pyStartColor");
			 String endColor = localPage.getString(".pyGradient.pyEndColor");
			 String backupColor = localPage.getString(".pyGradient.pyBackupColor");
	         
			 // Only the exact value vertical gives a top-to-bottom gradient; every other direction
			 // runs left to right.
			 boolean isVertical = false;
			if ("vertical".equals(localPage.getString(".pyGradient.pyDirection")))
			{
				isVertical = true;
			}
			
	        String basenewgrd="";
	        if (isVertical)
	        {
	        	// Example: vertical with #fff and #000 gives "to bottom, #fff, #000);".
	        	basenewgrd="bottom, "+startColor+", "+endColor+");";
	        }
	        else
	        {
	        	basenewgrd="right, "+startColor+", "+endColor+");";  
	        }

	        // Emits the background shorthand first.
	        cssBuff.append("\n\t" + CSS_ATTR_BACKGROUND + ": linear-gradient(").append("to ").append(basenewgrd);
	        
	        // The backup color follows the shorthand because the shorthand resets
	        // background-color.
	        cssBuff.append("\n\t" + CSS_ATTR_BACKGROUND + "-color: ").append(backupColor).append(";");
			return cssBuff.toString();
		}
		else if (IMAGE_LC.equals(option))
		{
			// Image option: the color comes from the mixin or from pyColor, the image settings
			// from the slice chosen by type.
			String bgColor = "";
			String isImagePreset = localPage.getString(PROP_PY_IS_IMAGE_PRESET);
			if ((FROMPRESET_UC).equals(isImagePreset))
			{
				String propRef = localPage.getString(PROP_PY_THEME_PROPERTY_REF_COLOR);

				// Without a dedicated color reference the style's general theme reference is used
				// for the mixin lookup.
				if ("".equals(propRef))
				{
					propRef = localPage.getString(PROP_PY_THEME_PROPERTY_REF);
				}

				ClipboardPage themePg = (ClipboardPage) cssCache.get(propRef+PROP_PY_STYLES_DEFAULT_PY_BACKGROUND_DEFAULT);
				bgColor = CSSGenUtilities.getBgColorFromThemeorLocalPage(themePg, localPage, skinPage, property, bgColor);
			}
			else
			{
				bgColor = localPage.getString(PROP_PY_COLOR);
			}

			// Defaults from pyImageBg apply to any type not listed below, including
			// BackgroundColor's neighbours such as an empty type.
			String image = localPage.getString(".pyImageBg.pyPath");
			String repeat = CSSGenUtilities.pzBackgroundRepeatHelper(localPage.getString(".pyImageBg.pyTiling"));
			String vertPosition = localPage.getString(".pyImageBg.pyPositionVertical");
			String horPosition = localPage.getString(".pyImageBg.pyPositionHorizontal");
			String width ="";
			
			// Left and LeftOnRight pin their slice to top left, Right and RightOnLeft to top
			// right; each slice brings its own tiling, and CSSGenUtilities appends a width text
			// read from that image.
			if (LEFT_CC.equals(type))
			{
			    image = localPage.getString(".pyImageLeft.pyPath");

				vertPosition = CSS_VALUE_TOP;
				horPosition = CSS_VALUE_LEFT;
				repeat = CSSGenUtilities.pzBackgroundRepeatHelper(localPage.getString(".pyImageLeft.pyTiling"));
				width = CSSGenUtilities.getWidthFromImage(localPage, ".pyImageLeft", width);
			}
			else if ("LeftOnRight".equals(type))
			{
				image = localPage.getString(".pyImageLeftOnRight.pyPath");
				vertPosition = CSS_VALUE_TOP;
				horPosition = CSS_VALUE_LEFT;
				repeat = CSSGenUtilities.pzBackgroundRepeatHelper(localPage.getString(".pyImageLeftOnRight.pyTiling"));
				width = CSSGenUtilities.getWidthFromImage(localPage, ".pyImageLeftOnRight", width);
			}
			else if (MIDDLE_CC.equals(type))
			{
				// Middle keeps the slice's own positions instead of pinning to a corner.
				image = localPage.getString(".pyImageMiddle.pyPath");
				
				vertPosition = localPage.getString(".pyImageMiddle.pyPositionVertical");
				horPosition = localPage.getString(".pyImageMiddle.pyPositionHorizontal");
				repeat = CSSGenUtilities.pzBackgroundRepeatHelper(localPage.getString(".pyImageMiddle.pyTiling"));
				width = CSSGenUtilities.getWidthFromImage(localPage, ".pyImageMiddle", width);
			}
			else if (RIGHT_CC.equals(type))
			{
				// Right slices anchor on the right edge.
				image = localPage.getString(".pyImageRight.pyPath");

				vertPosition = CSS_VALUE_TOP;
				horPosition = CSS_VALUE_RIGHT;
				repeat = CSSGenUtilities.pzBackgroundRepeatHelper(localPage.getString(".pyImageRight.pyTiling"));
				width = CSSGenUtilities.getWidthFromImage(localPage, ".pyImageRight", width);
			}
			else if ("RightOnLeft".equals(type))
			{
				image = localPage.getString(".pyImageRightOnLeft.pyPath");
				vertPosition = CSS_VALUE_TOP;
				horPosition = CSS_VALUE_RIGHT;
				repeat = CSSGenUtilities.pzBackgroundRepeatHelper(localPage.getString(".pyImageRightOnLeft.pyTiling"));
				width = CSSGenUtilities.getWidthFromImage(localPage, ".pyImageRightOnLeft", width);
			}
			
			// The url is prefixed with ../ and position is written vertical then horizontal. E.g.
			// a.png, no-repeat, top, left gives url('../a.png'), background-repeat: no-repeat,
			// background-position: top left, then the color and the width text.
			return cssBuff.append("\n\t" + CSS_ATTR_BACKGROUND + "-image: url('../").append(image)
					.append("');\n\t" + CSS_ATTR_BACKGROUND + "-repeat: ").append(repeat)
					.append(";\n\t" + CSS_ATTR_BACKGROUND + "-position: ")
					.append(vertPosition)
					.append(" ").append(horPosition).append(";\n\t" + CSS_ATTR_BACKGROUND + "-color: ")
					.append(bgColor).append(";").append(width).toString();
		}
		else
		{
			return "";
		}
	}

	// ============================================================================
	/**
	 * Generates the CSS for the background tabs
	 * @param skinPage Clipboard page of the skin
	 * @param isRTL Boolean, whether the language's script is right to left
	 * @param cssCache Cache to keep track of skin part names if it's a mixin
	 * @param type Type of the CSS being generated
	 * @param localPage Clipboard page for this specific skin part
	 * @param property Property being generated
	 * @return generatedCSS
	 */
	private static String pzGetCSSBackgroundTab(final ClipboardPage skinPage, final boolean isRTL, Map cssCache, final String type,
												final ClipboardPage localPage, final String property)
	{
		// Tab backgrounds: non-image options delegate to pzGetCSSBackground, and image options
		// build from the tab slice images.
		String option = localPage.getString(".pyOption");
		final StringBuilder cssBuff = new StringBuilder();
		ClipboardPage tmpLocalPage = localPage;
		if( !IMAGE_LC.equals(option) )
		{
			// For an Inactive type whose parent does not reuse the active look, the inactive page
			// is used; this step expects the page to have a parent.
			if(type.matches(CONST_INACTIVE) && !localPage.getParentPage().getBoolean(PROP_PY_SAME)){
				tmpLocalPage = localPage.getParentPage().getPage(PROP_PY_BACKGROUND_INACTIVE);
			}
			return pzGetCSSBackground(skinPage, isRTL, cssCache, type, tmpLocalPage,  property);
		}
		else if( !"".equals(localPage.getString(PROP_PY_IMAGETABLEFTTOP_PY_PATH)) && IMAGE_LC.equals(option) )
		{
			// File name endings used to build clipped and vertical sprite names from slice paths.
			final String vpng = "_V.png";
			final String clippng = "_clip.png";
			String cssTabRightBottomVertical = "";
			String cssTabRightTopVertical = "";
			String cssTabLeftTopVertical = "";
			String cssTabLeftBottomVertical = "";

			// The inactive copy supplies only the default image, repeat and position; the slice
			// paths and the color below always come from localPage.
			ClipboardPage localPageCopy = localPage;
			if(type.matches(CONST_INACTIVE) && !localPage.getParentPage().getBoolean(PROP_PY_SAME))
				localPageCopy = localPage.getParentPage().getPage(PROP_PY_BACKGROUND_INACTIVE);

			String bgColor = "";
			String isImagePreset = localPage.getString(PROP_PY_IS_IMAGE_PRESET);
			// A preset color comes from the mixin only when the reference is not Theme, the mixin
			// is cached and it is custom; otherwise pyColor is used and a preset error is
			// recorded.
			if ((FROMPRESET_UC).equals(isImagePreset))
			{
				String propRef = localPage.getString(PROP_PY_THEME_PROPERTY_REF_COLOR);
				ClipboardPage themePg = (ClipboardPage) cssCache.get(propRef+PROP_PY_STYLES_DEFAULT_PY_BACKGROUND_DEFAULT);
				// Theme references also take this branch, so they always record a preset error
				// here.
				if(THEME_CC.equals(propRef) || themePg == null || !themePg.getBoolean(PROP_PY_USE_CUSTOM))
				{
					bgColor = localPage.getString(PROP_PY_COLOR);
					GeneratePresetError.execute(localPage,skinPage,property);
				}
				else
				{
					bgColor = CSSGenUtilities.getBgColorFromThemePage(themePg);
				}
			}
			else
			{
				bgColor = localPage.getString(PROP_PY_COLOR);
			}

			// Defaults for types that match none of the tab cases below.
			String image = localPageCopy.getString(".pyImageBg.pyPath");
			// Repeats horizontally only when the left image tiling is horizontal; any other tiling
			// gives no-repeat.
			String repeat = "horizontal".equals(localPageCopy.getString(".pyImageLeft.pyTiling")) ? "repeat-x" : CSS_VALUE_NO_REPEAT;
			String vertPosition = localPageCopy.getString(".pyImageBg.pyPositionVertical");
			String horPosition = localPageCopy.getString(".pyImageBg.pyPositionHorizontal");

			// Active types shift the sprite by a negative offset measured from the image, e.g. a
			// tab height of 20 gives a vertical position of -20px; Inactive types show the top.
			if ( ("TabLeftActive".equals(type)) || ("TabLeftInactive".equals(type)) )
			{
				image = localPage.getString(PROP_PY_IMAGETABLEFT_PY_PATH);
				if("TabLeftActive".equals(type)){
					// pzGetTabHeight returns an int, which is turned into text and given a px
					// unit.
					vertPosition = "-" + Integer.toString(CSSGenUtilities.pzGetTabHeight(localPage.getString(PROP_PY_IMAGETABLEFT_PY_PATH))) + CSS_PX;
				}					
				else
					vertPosition	= CSS_VALUE_TOP;
				horPosition = CSS_VALUE_LEFT;
				repeat = CSS_VALUE_NO_REPEAT ;
			}
			else if ( ("TabRightActive".equals(type)) || ("TabRightInactive".equals(type)) )
			{
				// Right tabs anchor top right; the Active state shifts up by the image height and
				// aligns at 100%.
				image = localPage.getString(PROP_PY_IMAGETABRIGHT_PY_PATH);
				vertPosition = CSS_VALUE_TOP;
				horPosition = CSS_VALUE_RIGHT;
				repeat = CSS_VALUE_NO_REPEAT;
				// The Active state overrides both positions set just above.
				if("TabRightActive".equals(type)){
					vertPosition	= "-" + Integer.toString(CSSGenUtilities.pzGetTabHeight(localPage.getString(PROP_PY_IMAGETABRIGHT_PY_PATH))) + CSS_PX;
					horPosition		= "100%";					
				}
			}

			else if ( ("TabLeftTopActive".equals(type)) || ("TabLeftTopInactive".equals(type)) )
			{
				// Left-top and left-bottom Active states shift horizontally by the image width
				// instead.
				image = localPage.getString(PROP_PY_IMAGETABLEFTTOP_PY_PATH);
				vertPosition	= CSS_VALUE_TOP;
				horPosition		= CSS_VALUE_LEFT;
				repeat			= CSS_VALUE_NO_REPEAT;
				if("TabLeftTopActive".equals(type)){
					horPosition		= "-" + Integer.toString(CSSGenUtilities.pzGetTabWidth(localPage.getString(PROP_PY_IMAGETABLEFTTOP_PY_PATH))) + CSS_PX;
				}
			}

			else if ( ("TabLeftBottomActive".equals(type)) || ("TabLeftBottomInactive".equals(type)) )
			{
				image = localPage.getString(PROP_PY_IMAGETABLEFTBOTTOM_PY_PATH);
				vertPosition	= CSS_VALUE_BOTTOM;
				horPosition		= CSS_VALUE_LEFT;
				repeat			= CSS_VALUE_NO_REPEAT;
				if("TabLeftBottomActive".equals(type)){
					horPosition		= "-" + Integer.toString(CSSGenUtilities.pzGetTabWidth(localPage.getString(PROP_PY_IMAGETABLEFTBOTTOM_PY_PATH))) + CSS_PX;
				}
			}
			else if ( ("TabRightBottomActive".equals(type)) || ("TabRightBottomInactive".equals(type)) )
			{
				image = localPage.getString(PROP_PY_IMAGETABRIGHTBOTTOM_PY_PATH);
				vertPosition = CSS_VALUE_BOTTOM;
				horPosition = CSS_VALUE_RIGHT;
				repeat = CSS_VALUE_NO_REPEAT;
				if("TabRightBottomActive".equals(type)){
					// Active corner states switch to a separate image: whatComesBeforeLast of the
					// path and '.', followed by _clip.png.
					image		= CSSGenUtilities.whatComesBeforeLast(localPage.getString(PROP_PY_IMAGETABRIGHTBOTTOM_PY_PATH), '.') + clippng;
				}
			}

			else if ( ("TabRightTopActive".equals(type)) || ("TabRightTopInactive".equals(type)) )
			{
				image = localPage.getString(PROP_PY_IMAGETABRIGHTTOP_PY_PATH);
				vertPosition = CSS_VALUE_TOP;
				horPosition = CSS_VALUE_RIGHT;
				repeat = CSS_VALUE_NO_REPEAT;
				if("TabRightTopActive".equals(type)){
					image			= CSSGenUtilities.whatComesBeforeLast(localPage.getString(PROP_PY_IMAGETABRIGHTTOP_PY_PATH), '.') + clippng;
				}
			}

			else if( ("TabBottomLeftActive".equals(type)) || ("TabBottomLeftInactive".equals(type)))
			{
				// Bottom corner tabs anchor to the bottom edge.
				image = localPage.getString(PROP_PY_IMAGETABBOTTOMLEFT_PY_PATH);
				vertPosition = CSS_VALUE_BOTTOM;
				horPosition = CSS_VALUE_LEFT;
				repeat = CSS_VALUE_NO_REPEAT;
				if("TabBottomLeftActive".equals(type)){
					image = CSSGenUtilities.whatComesBeforeLast(localPage.getString(PROP_PY_IMAGETABBOTTOMLEFT_PY_PATH), '.') + clippng;
				}			
			}
			else if( ("TabBottomRightActive".equals(type)) || ("TabBottomRightInactive".equals(type)))
			{
				image = localPage.getString(PROP_PY_IMAGETABBOTTOMRIGHT_PY_PATH);
				vertPosition = CSS_VALUE_BOTTOM;
				horPosition = CSS_VALUE_RIGHT;
				repeat = CSS_VALUE_NO_REPEAT;
				if("TabBottomRightActive".equals(type)){
					image = CSSGenUtilities.whatComesBeforeLast(localPage.getString(PROP_PY_IMAGETABBOTTOMRIGHT_PY_PATH), '.') + clippng;
				}
			}

			else if( ("TabLeftBottomVerticalActive".equals(type)) || ("TabLeftBottomVerticalInactive".equals(type)))
			{
				// Vertical tab types read a _V.png sprite built from the corner path and offset by
				// that sprite's own height.
				cssTabLeftBottomVertical= CSSGenUtilities.whatComesBeforeLast(localPage.getString(PROP_PY_IMAGETABLEFTBOTTOM_PY_PATH), '.') + vpng;
				String path = cssTabLeftBottomVertical;
				image = cssTabLeftBottomVertical;
				vertPosition = "-" + Integer.toString(CSSGenUtilities.pzGetTabHeight(path)) + "px";
				horPosition = ("TabLeftBottomVerticalActive".equals(type))? "0%" : "left";
				repeat = "no-repeat";				
			}

			else if( ("TabLeftTopVerticalActive".equals(type)) || ("TabLeftTopVerticalInactive".equals(type)))
			{
				// Left-top vertical uses 100% horizontally for both states.
				cssTabLeftTopVertical = CSSGenUtilities.whatComesBeforeLast(localPage.getString(PROP_PY_IMAGETABLEFTTOP_PY_PATH), '.') + vpng;
				String path = cssTabLeftTopVertical;
				image = cssTabLeftTopVertical;
				vertPosition = "-" + Integer.toString(CSSGenUtilities.pzGetTabHeight(path)) + "px";
				horPosition = "100%";
				repeat = "no-repeat";				
			}

			else if( ("TabRightTopVerticalActive".equals(type)) || ("TabRightTopVerticalInactive".equals(type)))
			{
				// Right-top vertical shows its own _V.png but takes the offset from the
				// right-bottom vertical sprite's height; right-bottom vertical does the reverse
				// below.
				cssTabRightBottomVertical= CSSGenUtilities.whatComesBeforeLast(localPage.getString(PROP_PY_IMAGETABRIGHTBOTTOM_PY_PATH), '.') + vpng;
				cssTabRightTopVertical = CSSGenUtilities.whatComesBeforeLast(localPage.getString(PROP_PY_IMAGETABRIGHTTOP_PY_PATH), '.') + vpng;
				String path = cssTabRightBottomVertical;
				image = cssTabRightTopVertical;
				vertPosition = CSS_VALUE_TOP;
				horPosition	 = CSS_VALUE_LEFT;
				repeat		 = CSS_VALUE_NO_REPEAT;
				if("TabRightTopVerticalActive".equals(type)){
					vertPosition = "-" + Integer.toString(CSSGenUtilities.pzGetTabHeight(path)) + "px";
					horPosition = "0%";
				}
			}

			else if( ("TabRightBottomVerticalActive".equals(type)) || ("TabRightBottomVerticalInactive".equals(type)))
			{
				// Mirror of the right-top case: shows the right-bottom sprite and offsets by the
				// right-top sprite's height.
				cssTabRightBottomVertical= CSSGenUtilities.whatComesBeforeLast(localPage.getString(PROP_PY_IMAGETABRIGHTBOTTOM_PY_PATH), '.') + vpng;
				cssTabRightTopVertical = CSSGenUtilities.whatComesBeforeLast(localPage.getString(PROP_PY_IMAGETABRIGHTTOP_PY_PATH), '.') + vpng;
				String path = cssTabRightTopVertical;
				image = cssTabRightBottomVertical;
				vertPosition	= CSS_VALUE_TOP;
				horPosition		= CSS_VALUE_LEFT;
				repeat			= CSS_VALUE_NO_REPEAT;

				if("TabRightBottomVerticalActive".equals(type)){
					vertPosition = "-" + Integer.toString(CSSGenUtilities.pzGetTabHeight(path)) + "px";
					horPosition = "100%";
				}
			}

			// Unlike pzGetCSSBackground there is no ../ prefix and position is written horizontal
			// first, e.g. 100% -20px.
			return cssBuff.append("\n\t" + CSS_ATTR_BACKGROUND + "-image: url('").append(image).append("');\n\t" + CSS_ATTR_BACKGROUND + "-repeat: ").append(repeat).
					append(";\n\t" + CSS_ATTR_BACKGROUND + "-position: ").append(horPosition).append(" ").append(vertPosition).append
					(";\n\t" + CSS_ATTR_BACKGROUND + "-color: ").append(bgColor).append(";").toString();
		}
		else
		{
			return "";
		}
	}

	// ============================================================================
	/**
	 * Generates the CSS for the border
	 * @param skinPage Clipboard page of the skin
	 * @param isRTL Boolean, whether the language's script is right to left
	 * @param cssCache Cache to keep track of skin part names if it's a mixin
	 * @param type Type of the CSS being generated
	 * @param localPage Clipboard page for this specific skin part
	 * @param property Property being generated
	 * @return generated css string
	 */
	private static String pzGetCSSBorder(final ClipboardPage skinPage, final boolean isRTL, Map cssCache, final String type,
										 final ClipboardPage localPage, final String property)
	{
		// Borders are produced only in the LTR pass; the RTL pass gets an empty string.
		if (isRTL)
		{
			return "";
		}
		// The mixin reference decides below whether side values may come from the mixin's border
		// page.
		final String propRef = localPage.getString(PROP_PY_THEME_PROPERTY_REF);
		final StringBuilder cssBuff = new StringBuilder();
		
		// getBoolean is used here, so an absent flag reads as false.
		final boolean useCustom = localPage.getBoolean(PROP_PY_USE_CUSTOM);
		
		// All four side subpages are read up front, so each must exist even when only one side is
		// asked for.
		ClipboardPage bottomPage = localPage.getPage(PROP_PY_BOTTOM);
		String bottomPreset = bottomPage.getString(PROP_PY_STYLE_PRESET);

		ClipboardPage topPage = localPage.getPage(PROP_PY_TOP);
		String topPreset = topPage.getString(PROP_PY_STYLE_PRESET);

		ClipboardPage rightPage = localPage.getPage(PROP_PY_RIGHT);
		String rightPreset = rightPage.getString(PROP_PY_STYLE_PRESET);

		ClipboardPage leftPage = localPage.getPage(PROP_PY_LEFT);
		String leftPreset = leftPage.getString(PROP_PY_STYLE_PRESET);

		// May be forced false below so each side can come from a custom mixin.
		boolean same = localPage.getBoolean(PROP_PY_SAME);

		// Mixin border page, keyed by reference plus the border default suffix.
		final ClipboardPage themePg = (ClipboardPage) cssCache.get(propRef+".pyStyles(Default).pyBorder(Default)");
		

		// A style tied to a named mixin and not custom: a custom mixin forces the per-side path,
		// otherwise a preset error is recorded and local values are kept.
		if (propRef != null && !"".equals(propRef) && !THEME_CC.equals(propRef) && !useCustom)
		{
			if(themePg!=null && themePg.getBoolean(PROP_PY_USE_CUSTOM)){
				same= false;
			}
			else
				GeneratePresetError.execute(localPage,skinPage,property);
		}

		// Type names for single-side output.
		final String bottomLineStr = "BottomLine";
		final String topLineStr = "TopLine";
		final String leftLineStr = "LeftLine";
		final String rightLineStr = "RightLine";

		final String borderLeft = CSS_ATTR_BORDER + "-left";
		final String borderRight  = CSS_ATTR_BORDER + "-right";
		final String borderTop = CSS_ATTR_BORDER + "-top";
		final String borderBottom = CSS_ATTR_BORDER + "-bottom";

		final String noLeftBorder  = borderLeft + ":none;";
		final String noRightBorder  = borderRight + ":none;";
		final String noTopBorder = borderTop + ":none;";
		final String noBottomBorder  = borderBottom + ":none;";
		final String noBorder  = CSS_ATTR_BORDER+ ":none;";

		// One color, style and width for every side.
		if (same)
		{
			final String color = localPage.getString(PROP_PY_COLOR);
			final String style = localPage.getString(PROP_PY_STYLE);
			final String width = localPage.getString(PROP_PY_WIDTH);
			String override = "";


			// Style none removes the matching side, or the whole border for any other type.
			if ("none".equals(style))
			{
				if (leftLineStr.equals(type))
				{
					return "\n\t" + noLeftBorder;
				}
				else if (rightLineStr.equals(type))
				{
					return "\n\t" + noRightBorder;
				}
				else if (topLineStr.equals(type))
				{
					return "\n\t" + noTopBorder;
				}
				else if (bottomLineStr.equals(type))
				{
					return "\n\t" + noBottomBorder;
				}
				else
				{
					return "\n\t" + noBorder;
				}
			}

			// Line types return a single side declaration, e.g. LeftLine with 1, solid, #ccc gives
			// "border-left:1px solid #ccc;".
			if (leftLineStr.equals(type))
			{
				return cssBuff.append("\n\t").append(borderLeft).append(":").append(width).append(CSS_PX+" ").append(style).append(" ").append(color)
						.append(
								";")
						.toString();
			}
			else if (rightLineStr.equals(type))
			{
				return cssBuff.append("\n\t").append(borderRight).append(":").append(width).append(CSS_PX+" ").append(style).append(" ").append(color)
						.append(
								";")
						.toString();
			}
			else if (topLineStr.equals(type))
			{
				return cssBuff.append("\n\t").append(borderTop).append(":").append(width).append(CSS_PX+" ").append(style).append(" ").append(color)
						.append(
								";")
						.toString();
			}
			else if (bottomLineStr.equals(type))
			{
				return cssBuff.append("\n\t").append(borderBottom).append(":").append(width).append(CSS_PX+" ").append(style).append(" ").append(color)
						.append(
								";")
						.toString();
			}

			// Region types remove the inner edges so adjacent pieces join; Middle removes both
			// left and right.
			if (LEFT_CC.equals(type))
			{
				override = "\n\t" + noRightBorder;
			}
			else if (RIGHT_CC.equals(type))
			{
				override = "\n\t" + noLeftBorder;
			}
			else if (MIDDLE_CC.equals(type))
			{
				override = "\n\t" + noRightBorder  + "\n\t" + noLeftBorder;
			}
			else if (BOTTOM_CC.equals(type))
			{
				override = "\n\t" + noTopBorder;
			}
			else if (TOP_CC.equals(type))
			{
				override = "\n\t" + noBottomBorder;
			}

			// An empty width skips the shorthand, but the edge removals are still emitted.
			// Example: 1, solid, #ccc and Middle give "border:1px solid #ccc;" then right none
			// then left none; the removals must come after the shorthand to take effect.
			if (!"".equals(width))
			{
				cssBuff.append("\n\t" + CSS_ATTR_BORDER).append(":").append(width).append(CSS_PX+" ").append(style).append(" ").append(color)
				.append(";");
			}

			return cssBuff.append(override).toString();
		}
		
		// If the mixin itself uses one setting for all sides, its page directly supplies every
		// inherited side.
		boolean themeSame = false;
		if(themePg != null){
			themeSame = themePg.getBoolean(".pySame");
		}
		
		// A side set to take from the preset reads from the mixin when the mixin is cached and the
		// style is not custom; otherwise it keeps its own page.
		if (CONST_FROM_PRESET.equals(bottomPreset) && themePg!=null && !useCustom)
		{
			if(themeSame)
				bottomPage = themePg;
			else
				bottomPage = themePg.getPage(".pyBottom");

		}

		String bottomColor = bottomPage.getString(PROP_PY_COLOR);
		String bottomStyle = bottomPage.getString(PROP_PY_STYLE);
		String bottomWidth = bottomPage.getString(PROP_PY_WIDTH);



		// When not custom, any other preset value names the side's style, e.g. a bottom preset of
		// dashed replaces the style but keeps the color and width.
		if (!useCustom && !CONST_FROM_PRESET.equals(bottomPreset))
		{
			bottomStyle = bottomPreset;
		}

		// Sides are resolved in the order bottom, top, left, right, and each Line type returns as
		// soon as its side is ready.
		if (bottomLineStr.equals(type))
		{
			return cssBuff.append("\n\t").append(borderBottom).append(":").append(bottomWidth).append(CSS_PX+" ").append(bottomStyle).append(" ")
					.append(bottomColor).append(
							";").toString();
		}


		// Same resolution for the top side.
		if (CONST_FROM_PRESET.equals(topPreset) && themePg!=null && !useCustom)
		{
			if(themeSame)
				topPage = themePg;
			else
				topPage = themePg.getPage(".pyTop");
		}

		String topColor = topPage.getString(PROP_PY_COLOR);
		String topStyle = topPage.getString(PROP_PY_STYLE);
		String topWidth = topPage.getString(PROP_PY_WIDTH);


		if (!useCustom && !CONST_FROM_PRESET.equals(topPreset))
		{
			topStyle = topPreset;
		}

		if (topLineStr.equals(type))
		{
			return cssBuff.append("\n\t").append(borderTop).append(":").append(topWidth).append(CSS_PX+" ").append(topStyle).append(" ")
					.append(topColor).append(
							";").toString();
		}

		// Same resolution for the left side.
		if (CONST_FROM_PRESET.equals(leftPreset) && themePg!=null && !useCustom)
		{
			if(themeSame)
				leftPage = themePg;
			else
				leftPage = themePg.getPage(PROP_PY_LEFT);
		}

		String leftColor = leftPage.getString(PROP_PY_COLOR);
		String leftStyle = leftPage.getString(PROP_PY_STYLE);
		String leftWidth = leftPage.getString(PROP_PY_WIDTH);



		if (!useCustom && !CONST_FROM_PRESET.equals(leftPreset))
		{
			leftStyle = leftPreset;
		}

		if (leftLineStr.equals(type))
		{
			return cssBuff.append("\n\t").append(borderLeft).append(":").append(leftWidth).append(CSS_PX+" ").append(leftStyle).append(" ")
					.append(leftColor).append(
							";").toString();
		}

		// Same resolution for the right side.
		if (CONST_FROM_PRESET.equals(rightPreset) && themePg!=null && !useCustom)
		{
			if(themeSame)
				rightPage = themePg;
			else
				rightPage = themePg.getPage(PROP_PY_RIGHT);
		}


		String rightColor = rightPage.getString(PROP_PY_COLOR);
		String rightStyle = rightPage.getString(PROP_PY_STYLE);
		String rightWidth = rightPage.getString(PROP_PY_WIDTH);

		if (!useCustom && !CONST_FROM_PRESET.equals(rightPreset))
		{
			rightStyle = rightPreset;
		}

		if (rightLineStr.equals(type))
		{
			return cssBuff.append("\n\t").append(borderRight).append(":").append(rightWidth).append(CSS_PX+" ").append(rightStyle).append(" ")
					.append(rightColor).append(
							";").toString();
		}

		// Left region: left, top and bottom borders with the right edge removed.
		if (LEFT_CC.equals(type))
		{
			return cssBuff.append("\n\t").append(borderLeft).append(":").append(leftWidth).append(CSS_PX+" ").append(leftStyle).append(" ")
					.append(leftColor).append(
							";")
					.append("\n\t").append(borderTop).append(":").append(topWidth).append(CSS_PX+" ").append(topStyle).append(" ").append(topColor)
					.append(
							";")
					.append("\n\t").append(noRightBorder).append("\n\t").append(borderBottom).append(":").append(bottomWidth).append(CSS_PX+" ")
					.append(bottomStyle).append(" ").append(bottomColor)
					.append(";")
					.toString();
		}
		else if (RIGHT_CC.equals(type))
		{
			// Right region: left edge removed, top, right and bottom drawn.
			return cssBuff.append("\n\t").append(noLeftBorder).append("\n\t").append(borderTop).append(":").append(topWidth).append(CSS_PX+" ")
					.append(topStyle).append(" ").append(topColor)
					.append(
							";")
					.append("\n\t").append(borderRight).append(":").append(rightWidth).append(CSS_PX+" ").append(rightStyle).append(" ")
					.append(rightColor).append(
							";")
					.append("\n\t").append(borderBottom).append(":").append(bottomWidth).append(CSS_PX+" ").append(bottomStyle).append(" ")
					.append(bottomColor).append(
							";").toString();
		}
		else if (MIDDLE_CC.equals(type))
		{
			// Middle region: only top and bottom are drawn.
			return cssBuff.append("\n\t" + noLeftBorder).append("\n\t").append(borderTop).append(":").append(topWidth).append(CSS_PX+" ").append(topStyle)
					.append(" ").append(topColor).append(
							";")
					.append("\n\t").append(noRightBorder).append("\n\t").append(borderBottom).append(":").append(bottomWidth).append(CSS_PX+" ")
					.append(bottomStyle).append(" ").append(bottomColor).append(";")
					.toString();
		}
		else if (BOTTOM_CC.equals(type))
		{
			// Bottom region: left, right and bottom drawn, top removed.
			return cssBuff.append("\n\t").append(borderLeft).append(":").append(leftWidth).append(CSS_PX+" ").append(leftStyle).append(" ").append(leftColor)
					.append(";")
					.append("\n\t").append(noTopBorder).append("\n\t").append(borderRight).append(":").append(rightWidth).append(CSS_PX+" ")
					.append(rightStyle).append(" ").append(rightColor)
					.append(";")
					.append("\n\t").append(borderBottom).append(":").append(bottomWidth).append(CSS_PX+" ").append(bottomStyle).append(" ")
					.append(bottomColor).append(";")
					.toString();
		}
		else if (TOP_CC.equals(type))
		{
			// Top region: left, top and right drawn, bottom removed.
			return cssBuff.append("\n\t").append(borderLeft).append(":").append(leftWidth).append(CSS_PX+" ").append(leftStyle).append(" ").append(leftColor)
					.append(";").append("\n\t").append(borderTop).append(":").append(topWidth).append(CSS_PX+" ").append(topStyle).append(" ").append(topColor)
					.append(";").append("\n\t").append(borderRight).append(":").append(rightWidth).append(CSS_PX+" ").append(rightStyle).append(" ")
					.append(rightColor).append(";").append("\n\t").append(noBottomBorder)
					.toString();
		}
		else
		{
			// Any other type writes each side that has a non-empty width and omits the rest.
			if (!"".equals(leftWidth))
			{
				cssBuff.append("\n\t").append(borderLeft).append(":").append(leftWidth).append(CSS_PX+" ").append(leftStyle).append(" ").append(leftColor)
				.append(";");
			}

			if (!"".equals(topWidth))
			{
				cssBuff.append("\n\t").append(borderTop).append(":").append(topWidth).append(CSS_PX+" ").append(topStyle).append(" ").append(topColor)
				.append(";");
			}

			if (!"".equals(rightWidth))
			{
				cssBuff.append("\n\t").append(borderRight).append(":").append(rightWidth).append(CSS_PX+" ").append(rightStyle).append(" ").append(rightColor)
				.append(";");
			}

			if (!"".equals(bottomWidth))
			{
				cssBuff.append("\n\t").append(borderBottom).append(":").append(bottomWidth).append(CSS_PX+" ").append(bottomStyle).append(" ").append(bottomColor)
				.append(";");
			}
			return cssBuff.toString();
			
		}
	}

	// ============================================================================
	/**
	 * Generates the CSS for the corner
	 * @param isRTL Boolean, whether the language's script is right to left
	 * @param type Type of the CSS being generated
	 * @param localPage Clipboard page for this specific skin part
	 * @return String value
	 */
	private static String pzGetCSSCorner(final boolean isRTL, final String type, final ClipboardPage localPage)
	{

		// Corner radii are produced only in the LTR pass.
		if (isRTL)
		{
			return "";
		}
		else if(localPage.getIfPresent(PROP_PY_ROUNDED_CORNER) == null)
		{
			return "";
		}
		// When false, the requested corners are written as 0px so inherited rounding is cleared.
		boolean useRoundedcorner = localPage.getBoolean(PROP_PY_ROUNDED_CORNER);

		// A missing corner subpage also yields nothing.
		final ClipboardPage cornerPage = localPage.getPage(PROP_PY_CORNER);
		if (cornerPage == null)
		{
			return "";
		}
		// The unit is appended to each number separately.
		final String cornerUnit = cornerPage.getString(".pyUnit");

		final boolean samecorner = cornerPage.getBoolean(PROP_PY_SAME);
		final boolean samexyradius = cornerPage.getBoolean(".pySameXYRadius");

		final String cornerXRadius = cornerPage.getString(".pyXRadius");
		final String cornerYRadius = cornerPage.getString(".pyYRadius");

		final StringBuilder cssBuff = new StringBuilder(256);

		final String pyXBottomLeft = ".pyXBottomLeft";
		final String pyXBottomRight = ".pyXBottomRight";
		final String pyYBottomLeft = ".pyYBottomLeft";
		final String pyYBottomRight = ".pyYBottomRight";
		final String pyXTopLeft = ".pyXTopLeft";
		final String pyXTopRight = ".pyXTopRight";
		final String pyYTopLeft = ".pyYTopLeft";
		final String pyYTopRight = ".pyYTopRight";
		final String zeropx = "0px";
		// The Y radius used when all corners are the same; it equals the X radius when X and Y
		// match.
		final String radiusValue = (samexyradius) ? cornerXRadius : cornerYRadius;
		final String borderTopLeftRadius = "border-top-left-radius";
		final String borderBottomLeftRadius = "border-bottom-left-radius";
		final String borderBottomRightRadius = "border-bottom-right-radius";
		final String borderTopRightRadius = "border-top-right-radius";
		final String borderRadius = "border-radius";
		// Side types write two corners, each as X then Y. Example: Left, same corners, X 4, Y 8,
		// unit px, separate X and Y gives "border-bottom-left-radius:4px 8px;" and
		// "border-top-left-radius:4px 8px;".
		if (LEFT_CC.equals(type))
		{
			if(useRoundedcorner)
			{
			String xbottomleft = ((samecorner) ? cornerXRadius : cornerPage.getString(pyXBottomLeft))+ cornerUnit;
			final String xtopleft = ((samecorner) ? cornerXRadius : cornerPage.getString(pyXTopLeft))+ cornerUnit;
			// The Y temporary copies the raw X value, without the unit, when samexyradius is set,
			// so the unit is added only once.
			final String ybottomleftTemp = (samexyradius) ? cornerPage.getString(pyXBottomLeft) :  cornerPage.getString(pyYBottomLeft); 
			final String ybottomleft =  ((samecorner) ? radiusValue :  ybottomleftTemp) + cornerUnit;
			final String ytopLeftTemp = (samexyradius) ? cornerPage.getString(pyXTopLeft) :  cornerPage.getString(pyYTopLeft);
			final String ytopleft = ((samecorner) ? radiusValue : ytopLeftTemp) + cornerUnit;
			final String xytopleft = xtopleft + " "+  ytopleft;
			final String xybottomleft = xbottomleft + " "+  ybottomleft;
			cssBuff.append("\n\t").append(borderBottomLeftRadius).append
			(":").append
			(xybottomleft).append(";");
			cssBuff.append("\n\t").append(borderTopLeftRadius).append
			(":").append
			(xytopleft).append(";");
			}
			else
			{
					// Rounded corners off: both left corners are set to 0px.
					cssBuff.append("\n\t").append(borderBottomLeftRadius).append
					(":").append
					(zeropx).append(";");
					cssBuff.append("\n\t").append(borderTopLeftRadius).append
					(":").append
					(zeropx).append(";");	
			}
		}
		else if (RIGHT_CC.equals(type))
		{

			// Right side: bottom-right and top-right corners, built like the left side.
			if(useRoundedcorner)
			{
			final String xbottomright = ((samecorner) ? cornerXRadius : cornerPage.getString(pyXBottomRight)) + cornerUnit;
			final String xtopright = ((samecorner) ? cornerXRadius : cornerPage.getString(pyXTopRight)) +  cornerUnit;
			final String ybottomrightTemp = (samexyradius) ? cornerPage.getString(pyXBottomRight) :  cornerPage.getString(pyYBottomRight);
			final String ybottomright = ((samecorner) ? radiusValue : ybottomrightTemp)  +  cornerUnit;
			final String ytoprightTemp = (samexyradius) ? cornerPage.getString(pyXTopRight) :  cornerPage.getString(pyYTopRight);
			final String ytopright = ((samecorner) ? radiusValue : ytoprightTemp) + cornerUnit;
			final String xytopright = xtopright + " "+  ytopright;
			final String xybottomright = xbottomright + " "+  ybottomright;
			cssBuff.append("\n\t").append(borderBottomRightRadius).append
			(":").append
			(xybottomright).append(";");
			cssBuff.append("\n\t").append(borderTopRightRadius).append
			(":").append
			(xytopright).append(";");
			}
			
			else
				{
					cssBuff.append("\n\t").append(borderBottomRightRadius).append
					(":").append
					(zeropx).append(";");
					cssBuff.append("\n\t").append(borderTopRightRadius).append
					(":").append
					(zeropx).append(";");	
				}
			
		}
		else if (BOTTOM_CC.equals(type))
		{
			// Bottom side: bottom-left then bottom-right.
			if(useRoundedcorner)
			{
			final String xbottomleft = ((samecorner) ? cornerXRadius : cornerPage.getString(pyXBottomLeft)) +  cornerUnit;
			final String ybottomleftTemp = (samexyradius) ? cornerPage.getString(pyXBottomLeft) :  cornerPage.getString(pyYBottomLeft);
			final String ybottomleft = ((samecorner) ?  radiusValue : ybottomleftTemp)  + cornerUnit;


			final String xbottomright = ((samecorner) ? cornerXRadius : cornerPage.getString(pyXBottomRight))  + cornerUnit;
			final String ybottomrightTemp = (samexyradius) ? cornerPage.getString(pyXBottomRight) :  cornerPage.getString(pyYBottomRight);
			final String ybottomright = ((samecorner) ? radiusValue : ybottomrightTemp)  + cornerUnit;

			final String xybottomleft = xbottomleft + " "+  ybottomleft;
			final String xybottomright = xbottomright + " "+  ybottomright;
			cssBuff.append("\n\t").append(borderBottomLeftRadius).append
			(":").append
			(xybottomleft).append(";");
			
			cssBuff.append("\n\t").append(borderBottomRightRadius).append
			(":").append
			(xybottomright).append(";");
			}
			else
			{
					cssBuff.append("\n\t").append(borderBottomLeftRadius).append
					(":").append
					(zeropx).append(";");
					
					cssBuff.append("\n\t").append(borderBottomRightRadius).append
					(":").append
					(zeropx).append(";");	
				}

		}
		else if (TOP_CC.equals(type))
		{
			// Top side: top-left then top-right.
			if(useRoundedcorner)
			{
			final String xtopleft = ((samecorner) ? cornerXRadius : cornerPage.getString(pyXTopLeft)) +  cornerUnit;
			final String ytopleftTemp = ((samexyradius)) ? cornerPage.getString(pyXTopLeft) :  cornerPage.getString(pyYTopLeft);
			final String ytopleft = ((samecorner) ? radiusValue : ytopleftTemp)  + cornerUnit;

			final String xtopright = ((samecorner) ? cornerXRadius : cornerPage.getString(pyXTopRight))  + cornerUnit;
			final String ytoprightTemp = ((samexyradius)) ? cornerPage.getString(pyXTopRight) : cornerPage.getString(pyYTopRight);
			final String ytopright = ((samecorner) ?  radiusValue : ytoprightTemp)  + cornerUnit;

			final String xytopleft = xtopleft + " "+  ytopleft;
			final String xytopright = xtopright + " "+  ytopright;

			cssBuff.append("\n\t").append(borderTopLeftRadius).append
			(":").append
			(xytopleft).append(";");
			cssBuff.append("\n\t").append(borderTopRightRadius).append
			(":").append
			(xytopright).append(";");
			}
			else
			{
					cssBuff.append("\n\t").append(borderTopLeftRadius).append
					(":").append
					(zeropx).append(";");
					cssBuff.append("\n\t").append(borderTopRightRadius).append
					(":").append
					(zeropx).append(";");	
				}
		}
		else if ("TopLeft".equals(type))
		{
			// Single-corner types write only that corner, using the same X and Y rules.
			if(useRoundedcorner)
			{
			final String xtopleft = ((samecorner) ? cornerXRadius : cornerPage.getString(pyXTopLeft)) + cornerUnit;
			final String ytopLeftTemp = ((samexyradius)) ? cornerPage.getString(pyXTopLeft) :  cornerPage.getString(pyYTopLeft);
			final String ytopleft = ((samecorner) ? radiusValue :  ytopLeftTemp)  + cornerUnit;
			final String xytopleft = xtopleft + " "+  ytopleft;

			cssBuff.append("\n\t").append(borderTopLeftRadius).append
			(":").append
			(xytopleft).append(";");
			}
			else
				{
						cssBuff.append("\n\t").append(borderTopLeftRadius).append
						(":").append
						(zeropx).append(";");	
				}
		}
		else if ("TopRight".equals(type))
		{
			if(useRoundedcorner)
			{
			final String xtopright = ((samecorner) ? cornerXRadius : cornerPage.getString(pyXTopRight)) + cornerUnit;
			final String ytoprightTemp = ((samexyradius)) ? cornerPage.getString(pyXTopRight) :  cornerPage.getString(pyYTopRight);
			final String ytopright = ((samecorner) ? radiusValue : ytoprightTemp)  + cornerUnit;
			final String xytopright = xtopright + " "+  ytopright;

			cssBuff.append("\n\t").append(borderTopRightRadius).append
			(":").append
			(xytopright).append(";");
			}
			else
				{
					cssBuff.append("\n\t").append(borderTopRightRadius).append
					(":").append
					(zeropx).append(";");
				}
		}
		else if ("BottomLeft".equals(type))
		{

			if(useRoundedcorner)
			{
			final String xbottomleft = ((samecorner) ? cornerXRadius : cornerPage.getString(pyXBottomLeft))  + cornerUnit;
			final String ybottomleftTemp = ((samexyradius)) ? cornerPage.getString(pyXBottomLeft) : cornerPage.getString(pyYBottomLeft);
			final String ybottomleft = ((samecorner) ? radiusValue : ybottomleftTemp) + cornerUnit;
			final String xybottomleft = xbottomleft + " "+  ybottomleft;

			cssBuff.append("\n\t").append(borderBottomLeftRadius).append
			(":").append
			(xybottomleft).append(";");

			}
			else
				{
						cssBuff.append("\n\t").append(borderBottomLeftRadius).append
						(":").append
						(zeropx).append(";");	
				}
		}
		else if ("BottomRight".equals(type))
		{

			if(useRoundedcorner)
			{
			final String xbottomright = ((samecorner) ? cornerXRadius : cornerPage.getString(pyXBottomRight)) + cornerUnit;
			final String ybottomrightTemp = ((samexyradius)) ? cornerPage.getString(pyXBottomRight) :  cornerPage.getString(pyYBottomRight);
			final String ybottomright = ((samecorner) ? radiusValue : ybottomrightTemp)  + cornerUnit;
			final String xybottomright = xbottomright + " "+  ybottomright;

			cssBuff.append("\n\t").append(borderBottomRightRadius).append
			(":").append
			(xybottomright).append(";");
			}
			else
			{
					cssBuff.append("\n\t").append(borderBottomRightRadius).append
					(":").append
					(zeropx).append(";");
			}
		}
		else
		{
			// Any other type writes the border-radius shorthand.
			if(useRoundedcorner)
			{
			// Shared corners give "4px", or "4px / 8px" when the Y radius differs.
			if (samecorner)
			{
				String radius;
				
				radius = cornerXRadius + cornerUnit;
				
				if(!samexyradius)
					radius += " / " + cornerYRadius + cornerUnit;

				cssBuff.append("\n\t").append(borderRadius).append
				(":").append
				(radius).append(";");
			}
			else
			{
				
				// Per-corner values follow the shorthand order top-left, top-right, bottom-right,
				// bottom-left, e.g. "1px 2px 3px 4px".
				String xytopleft = cornerPage.getString(pyXTopLeft) + cornerUnit;
				String xytopright = cornerPage.getString(pyXTopRight) + cornerUnit;
				String xybottomleft = cornerPage.getString(pyXBottomLeft) + cornerUnit;
				String xybottomright = cornerPage.getString(pyXBottomRight) + cornerUnit;
				String all4corners = xytopleft+ " " + xytopright + " "+ xybottomright + " "    + xybottomleft;
				// Separate Y radii follow after a slash in the same corner order.
				if(!samexyradius)
				{
					xytopleft = cornerPage.getString(pyYTopLeft) + cornerUnit;
					xytopright = cornerPage.getString(pyYTopRight) + cornerUnit;
					xybottomleft = cornerPage.getString(pyYBottomLeft) + cornerUnit;
					xybottomright = cornerPage.getString(pyYBottomRight) + cornerUnit;
					all4corners += " / " + xytopleft+ " " + xytopright + " "+ xybottomright + " "    + xybottomleft;
				}
				cssBuff.append("\n\t").append(borderRadius).append
				(":").append
				(all4corners).append(";");
			}
			}
			else
			{
								// Rounded corners off with a general type: one zero radius for all
								// corners.
								cssBuff.append("\n\t").append(borderRadius).append
								(":").append
								(zeropx).append(";");
			}
		}
		return cssBuff.toString();
	}

	// ============================================================================
	/**
	 * Generates the CSS for the CustomAttributes
	 * @param skinPage Clipboard page of the skin
	 * @param isRTL Boolean, whether the language's script is right to left
	 * @param cssCache Cache to keep track of skin part names if it's a mixin
	 * @param type Type of the CSS being generated
	 * @param localPage Clipboard page for this specific skin part
	 * @param themePg theme page from cache
	 * @return generated css string
	 */
	public static String pzGetCSSCustomAttributes(final ClipboardPage skinPage, final boolean isRTL, final Map cssCache,
												  final String type,
												  final ClipboardPage localPage, final ClipboardPage themePg)
	{

		// Custom attributes form a page list indexed from 1, read by the loop below.
		final ClipboardProperty customAttributes = localPage.getProperty(".pyCustomAttributes");
		final int sizeCustomAttributes = customAttributes.size();
		String name;
		String value = null;
		final StringBuilder buf = new StringBuilder();
		final ClipboardProperty pyUseCustom = localPage.getIfPresent(PROP_PY_USE_CUSTOM);
		// An absent flag counts as not custom, so the mixin's attributes are included whenever a
		// mixin page is given.
		boolean useCustom = (pyUseCustom == null) ? false : localPage.getBoolean(PROP_PY_USE_CUSTOM);
		boolean bCheckMixinOverrides = false;

		// The mixin's own custom attributes are produced first through a nested pzGetCSS call with
		// the mixin page as local page, so they land in buf, and in the cache under the mixin's
		// name, ahead of local ones.
		if (!useCustom && themePg!=null)
		{
			// The component page is three levels above the style page.
			ClipboardPage compPage = localPage.getParentPage().getParentPage().getParentPage();
			// For a Theme reference on a component named Theme, the format's name replaces it in
			// the nested call's property argument.
			String theme_name = localPage.getString("pyThemePropertyRef");
			if (THEME_CC.equals(theme_name))
			{
				if (THEME_CC.equals(compPage.getString(PROP_PY_NAME)))
					theme_name = localPage.getParentPage().getParentPage().getString(PROP_PY_NAME);
			}
			else if (CLASS_EMBED_SKIN_FONT.equals(themePg.getString(pxObjClass))
					&& (!"Embed-Skin-Component-Theme".equals(compPage.getString(pxObjClass))))
				bCheckMixinOverrides = true;

			// The nested call also resolves the mixin page's own inheritance.
			pzGetCSS( buf, skinPage, isRTL, cssCache, theme_name, "pzGetCSSCustomAttributes", type, themePg);
		}

		// Set above only for font mixins on components of any class other than
		// Embed-Skin-Component-Theme.
		if (bCheckMixinOverrides)
		{
			Map<String, String> mixinOverrideList = SkinUtilities.getMixinOverrideAttrList();
			Map<String, String> cssMixinOverrideList = CSSGenUtilities.getCSSAttrForMixinOverrideAttrList();

			// Each override flag set on the local page re-emits that local value after the mixin's
			// attributes, under the CSS name mapped for it.
			for (Map.Entry<String, String> entry : mixinOverrideList.entrySet())
			{
				name = entry.getKey();

				if (localPage.getBoolean(name))
				{
					String cssAttName = cssMixinOverrideList.get(name);

					// The value lives under the flag name without Override, e.g. pySizeOverride
					// reads pySize.
					name = name.replace("Override", "");
					String sizeUnit = "";
					// Size gets its unit, defaulting to px, e.g. 12 with an empty unit gives 12px.
					if ("pySize".equals(name))
					{
						sizeUnit = localPage.getString(name + "Unit");
						sizeUnit = ((sizeUnit != null) && !"".equals(sizeUnit)) ? sizeUnit : CSS_PX;
					}
					buf.append("\n\t" + cssAttName + ": " + localPage.getString(name) + sizeUnit + ";");
				}
			}
		}
		// Local attributes come after the mixin's, so on a conflict the later local declaration
		// wins.
		for (int i = 1; i <= sizeCustomAttributes; i++)
		{
			final ClipboardPage customAttributePage = customAttributes.getPageValue(i);

			name = customAttributePage.getString(".pyName");

			if ((name != null) && (name.length() > 0))
			{
				// Names are trimmed and lowercased; entries with an empty name or value are
				// skipped.
				name = name.trim().toLowerCase();

				if (name.length() > 0)
				{
					value = customAttributePage.getString(".pyValue");
				}
			}

			// value holds the text read for the current entry whenever the name passes the trim
			// check.
			if (name != null && value != null  && name.length() > 0 && value.length() > 0)
			{
				value = value.trim();

				if (value.length() > 0)
				{
					buf.append("\n\t" + name + ": " + value + ";");

					// Radius attributes such as border-radius or border-top-left-radius set
					// IsBorderRadiusAdded in the shared cache.
					if(name.matches("border-?[top|bottom]*-?[left|right]*-?radius")) 
					{
						cssCache.put("IsBorderRadiusAdded", true);
					}
				}
			}
		}


		return buf.toString();
	}

	
	// ============================================================================
	/**
	 * Retrives the mixin attributes and additional styles as JSON string	 
	 */
	private static void getMixinCustomAttributesAaJSON(final ClipboardPage skinPage, final boolean isRTL, final Map cssCache,
			final String type,
			final ClipboardPage localPage, final ClipboardPage themePage, boolean bCheckMixinOverrides, 
			StringBuilder buf, String mixinAdditionalStyles)
	{
		// Uses the same Theme name rules as pzGetCSSCustomAttributes.
		ClipboardPage compPage = localPage.getParentPage().getParentPage().getParentPage();
		// The property name here has no leading dot.
		String theme_name = localPage.getString("pyThemePropertyRef");
		if (THEME_CC.equals(theme_name))
		{
			if (THEME_CC.equals(compPage.getString(PROP_PY_NAME)))
				theme_name = localPage.getParentPage().getParentPage().getString(PROP_PY_NAME);
		}
		else if (CLASS_EMBED_SKIN_FONT.equals(themePage.getString(pxObjClass))
				&& (!"Embed-Skin-Component-Theme".equals(compPage.getString(pxObjClass))))
			bCheckMixinOverrides = true;
		//fetch the custom attributes from the format which has theme as mixin
		String bufTemp = pzGetCSSAsJSON( buf, skinPage, isRTL, cssCache, theme_name, "pzGetCSSCustomAttributes", type, themePage);
		// The nested result has the form "\n\"additional styles\":{\n...\n}".
		bufTemp = bufTemp.trim();
		if(bufTemp.length() > 0)
		{
			// The text between the first opening and first closing brace is the mixin's list of
			// pairs.
			int indexOfStartBrace = bufTemp.indexOf("{");
			int indexOfCloseBrace = bufTemp.indexOf("}");
			mixinAdditionalStyles = bufTemp.substring(indexOfStartBrace+1, indexOfCloseBrace).trim();
			// The pairs are appended to the caller's buffer, which the caller then reads back.
			buf.append(mixinAdditionalStyles);
		}
	}
	
	
	// ============================================================================
	/**
	 * Retrives the mixin overrides as JSON string	 
	 */
	private static void getMixinOverridesAsJSON(final ClipboardPage localPage,
			StringBuilder buf, String mixinAdditionalStyles)
	{
		// Emits an override pair for every override flag set on the local page, as "name": "value"
		// JSON text.
		Map<String, String> mixinOverrideList = SkinUtilities.getMixinOverrideAttrList();
		Map<String, String> cssMixinOverrideList = CSSGenUtilities.getCSSAttrForMixinOverrideAttrList();

		// Tracks whether a pair has been written, so only the first pair, and only when there are
		// no mixin styles, goes without a leading comma.
		boolean isFirstMixinOverride = false;
		String name = null;
		for ( Map.Entry<String, String> entry : mixinOverrideList.entrySet() ) {
			name = entry.getKey();

			if (localPage.getBoolean(name))
			{
				String cssAttName = cssMixinOverrideList.get(name);

				name = name.replace("Override", "");
				String cssAttValue = localPage.getString(name);
				String sizeUnit = "";
				if ("pySize".equals(name))
				{
					sizeUnit = localPage.getString(name + "Unit");
					sizeUnit = ((sizeUnit != null) && !"".equals(sizeUnit)) ? sizeUnit : CSS_PX;
				}
				// Font weight keywords become numbers, e.g. bold gives 700; inherit, initial and
				// unset become empty.
				if ("pyFontWeight".equals(name))
				{
					cssAttValue = pzGetFontWeightValueAsNumber(cssAttValue);
				}
				// Example: with mixin styles present, the first pair is written as a comma, a
				// newline and then "font-weight": "700".
				if(!isFirstMixinOverride && mixinAdditionalStyles.length() == 0)
					buf.append("\n" + "\"" + cssAttName + "\": \"" + cssAttValue + sizeUnit + "\"");
				else
					buf.append(",\n" + "\"" + cssAttName + "\": \"" + cssAttValue + sizeUnit + "\"");
				if(!isFirstMixinOverride)
					isFirstMixinOverride = true;
			}
		}
	}
	
	
	// ============================================================================
	/**
	 * Generates the CSS for the CustomAttributes
	 * @param skinPage Clipboard page of the skin
	 * @param isRTL Boolean, whether the language's script is right to left
	 * @param cssCache Cache to keep track of skin part names if it's a mixin
	 * @param type Type of the CSS being generated
	 * @param localPage Clipboard page for this specific skin part
	 * @param themePage theme page from cache
	 * @return generated css string
	 */
	public static String pzGetCSSCustomAttributesAsJSON(final ClipboardPage skinPage, final boolean isRTL, final Map cssCache,
			final String type,
			final ClipboardPage localPage, final ClipboardPage themePage)
	{

		// JSON form of pzGetCSSCustomAttributes: pairs are comma separated and values are
		// normalized.
		final ClipboardProperty customAttributes = localPage.getProperty(".pyCustomAttributes");
		final int sizeCustomAttributes = customAttributes.size();
		String name;
		String value;
		final StringBuilder buf = new StringBuilder();
		final ClipboardProperty pyUseCustom = localPage.getIfPresent(PROP_PY_USE_CUSTOM);
		boolean useCustom = false;
		if(pyUseCustom != null)
		{
			useCustom = localPage.getBoolean(PROP_PY_USE_CUSTOM);
		}
		boolean bCheckMixinOverrides = false;
		String mixinAdditionalStyles = "";

		// Mixin pairs are written first; copying buf into mixinAdditionalStyles afterwards lets
		// the comma logic see that pairs already exist.
		if (!useCustom && themePage!=null)
		{
			getMixinCustomAttributesAaJSON(skinPage,isRTL,cssCache,type,localPage,themePage,bCheckMixinOverrides,buf,mixinAdditionalStyles);
			// Holds the mixin pairs, or stays empty when the mixin has none.
			mixinAdditionalStyles = buf.toString();
			// Recomputes the override condition: a named mixin of font class on a component not of
			// class Embed-Skin-Component-Theme.
			bCheckMixinOverrides = !THEME_CC.equals(localPage.getString("pyThemePropertyRef"))
					&& CLASS_EMBED_SKIN_FONT.equals(themePage.getString(pxObjClass))
					&& !"Embed-Skin-Component-Theme".equals(localPage.getParentPage().getParentPage().getParentPage().getString(pxObjClass));
		}

		// Override pairs follow the mixin pairs.
		if (bCheckMixinOverrides)
		{
			getMixinOverridesAsJSON(localPage, buf, mixinAdditionalStyles);
		}
		
		// Local attributes come last, lowercased and trimmed.
		for (int i = 1; i <= sizeCustomAttributes; i++)
		{
			final ClipboardPage customAttributePage = customAttributes.getPageValue(i);

			name = customAttributePage.getString(".pyName");
			value = null;
			

			if ((name != null) && (name.trim().length() > 0))
			{
				name = name.trim().toLowerCase();
				// Color values become hex and font weights become numbers; an unrecognized color
				// becomes empty and is skipped.
				value = pzGetAttributeValue(name, customAttributePage.getString(".pyValue"));
				if (value != null && value.trim().length() > 0)
				{
					value = value.trim();
					// Double quotes are turned into single quotes so the JSON string is not cut
					// short.
					value=value.replace("\"", "'");
					// inherit is left out so the mixin or default value stays in force.
					if(!"inherit".equals(value))
					{
						// A comma goes before each pair once anything has been written.
						if(buf.length()!=0 || mixinAdditionalStyles.length()!= 0) 
							buf.append(",");
						
						buf.append("\n" +"\""+ name + "\""+": "+"\""+ value +"\"");
						if(name.matches("border-?[top|bottom]*-?[left|right]*-?radius")) 
						{
							cssCache.put("IsBorderRadiusAdded", true);
						}
					}
				}
			}
		}
		return buf.toString();
	}

	/**
	 * Replaces the attribute colors whose  value is hex, rgb or color string
	 * @param attrName css attribute name 
	 * @param attrValue css attribute value
	 * @return css attribute value from css attribute name and value pair
	 */
	private static String pzGetAttributeValue(String attrName,
			String attrValue) {
		// Only color, background-color and background (case insensitive) get color conversion, and
		// only font-weight gets numeric conversion; other values pass through.
		if("color".equalsIgnoreCase(attrName) || "background-color".equalsIgnoreCase(attrName) || "background".equalsIgnoreCase(attrName))
			attrValue = pzGetColorValueAsHex(attrName, attrValue);
		else if("font-weight".equalsIgnoreCase(attrName))
			attrValue = pzGetFontWeightValueAsNumber(attrValue);
		return attrValue;
	}
	
	/**
	 * Replaces the font weight value if it is inherit or normal or bold with number value
	 * @param attrValue css attribute value
	 * @return number value from css attribute name and value pair
	 */
	private static String pzGetFontWeightValueAsNumber(String attrValue) {
		// CSS-wide keywords become empty, the four mapped keywords become numbers, and other
		// values such as 600 pass through.
		if("inherit".equalsIgnoreCase(attrValue) || "initial".equalsIgnoreCase(attrValue) || "unset".equalsIgnoreCase(attrValue))
			attrValue = "";
		else if(FONT_WEIGHT_VALUES.get(attrValue) != null)
			attrValue = FONT_WEIGHT_VALUES.get(attrValue);
		return attrValue;
	}
	
	/**
	 * Converts the RGB and string color values to hex value
	 * @param attrName css attribute name
	 * @param attrValue css attribute value
	 * @return hex color value		
	 */
	private static String pzGetColorValueAsHex(String attrName, String attrValue) {
		// Tests the value against hex, rgb(a), hsl(a) and named color forms in that order, and the
		// first match sets the hex result.
		boolean isHexValue, isRGBAValue, isValidColor, isColorStr, isHSLValue;
		String hexValue = "";
		String[] backgroundValues = new String[0];
		isValidColor = false;
		boolean isBackground = false;
		// For the background shorthand only the first whitespace-separated token is tested, e.g.
		// "red no-repeat" tests red.
		if("background".equalsIgnoreCase(attrName)){
			isBackground = true;
			backgroundValues = attrValue.split("\\s+");
			attrValue = backgroundValues[0];
		}
			// Hex values are kept as written.
			isHexValue = SkinUtilities.pzIsHexValue(attrValue);
			if(isHexValue)
			{	
				isValidColor = true;
				hexValue = attrValue;
			}
			// Each later form is used only when no earlier form produced a result.
			isRGBAValue = SkinUtilities.pzIsRGBAValue(attrValue);
			if ("".equals(hexValue) && isRGBAValue)
			{
				isValidColor = true;
				hexValue	=	pzGetHexFromRGB(attrValue);
			}
			isHSLValue = SkinUtilities.pzIsHSLAValue(attrValue);
			if ("".equals(hexValue) && isHSLValue)
			{
				hexValue	=	pzGetHexfromHSLValue(attrValue);
				isValidColor = true;
			}
			// Named colors are converted through SkinUtilities.
			isColorStr = pzIsValidColor(attrValue);
			if ("".equals(hexValue) && isColorStr)
			{
				hexValue	=	SkinUtilities.pzGetColorHexFromString(attrValue);
				isValidColor = true;
			}
		// The converted color replaces the first token and the tokens are rejoined with single
		// spaces.
		if(isBackground && isValidColor){
			backgroundValues[0] = hexValue;
			hexValue = String.join(" ", backgroundValues);
		}		
		// No recognized color makes the whole value empty, background shorthand included.
		if(!isValidColor){
			return "";
		}
		else return hexValue;
	}

	// ============================================================================
	/**
	 * Generates the CSS for font justification
	 * @param isRTL Boolean, whether the language's script is right to left
	 * @param type Type of the CSS being generated
	 * @param localPage Clipboard page for this specific skin part
	 * @return generated css string
	 */
	private static String pzGetCSSFontAlign(final boolean isRTL, final String type, final ClipboardPage localPage)
	{

		// The RTL pass reads a separate justification, e.g. left in LTR may be right in RTL.
		String justify = localPage.getString(".pyJustify");
		if (isRTL)
		{
			justify = localPage.getString(".pyJustifyRTL");
		}
		// inline returns the bare value with no declaration around it.
		if ("inline".equals(type))
		{
			return justify;
		}
		else
		{
			return "\n\ttext-align: " + justify + ";";
		}
	}

	// ============================================================================
	/**
	 * Generates the CSS for the font color
	 * @param type Type of the CSS being generated
	 * @param localPage Clipboard page for this specific skin part
	 * @param themePage theme page
	 * @return generated css string
	 */
	private static String pzGetCSSFontColor(final String type, final ClipboardPage localPage, final ClipboardPage themePage)
	{
		// Inheriting styles use the mixin's color unless the local color override is set and a
		// mixin page exists.
		ClipboardPage paramLocalPage = localPage;
		// Only a present pyUseCustom that is false allows the swap; the size, weight and family
		// generators use the same rule.
		final ClipboardProperty useCustomProp = paramLocalPage.getIfPresent(PROP_PY_USE_CUSTOM);
		if(useCustomProp!=null && !useCustomProp.toBoolean())
			if((!paramLocalPage.getBoolean(".pyColorOverride")) && (themePage!=null) )
				paramLocalPage = themePage;
		String color = paramLocalPage.getString(PROP_PY_COLOR);
		if ("inline".equals(type))
		{
			return color;
		}
		return "\n\tcolor: " + color + ";";
	}


	// ============================================================================
	/**
	 * Generates the CSS for the font size
	 * @param type Type of the CSS being generated
	 * @param localPage Clipboard page for this specific skin part
	 * @param themePage theme page
	 * @return generated css string
	 */
	private static String pzGetCSSFontSize(final String type, final ClipboardPage localPage, final ClipboardPage themePage)
	{
		// Same mixin rule as the color, keyed on the size override.
		ClipboardPage paramLocalPage = localPage;
		final ClipboardProperty useCustomProp = paramLocalPage.getIfPresent(PROP_PY_USE_CUSTOM);
		if(useCustomProp!=null && !useCustomProp.toBoolean())
			if((!paramLocalPage.getBoolean(".pySizeOverride")) && (themePage!=null))
				paramLocalPage = themePage;

		String size = paramLocalPage.getString(".pySize");

		String sizeunit = paramLocalPage.getStringIfPresent(PROP_PY_SIZE_UNIT);
		// Other means a free-form size stored in pySizeOther.
		if ("Other".equals(size))
		{
			size = paramLocalPage.getString(".pySizeOther");

		}
		if ("inline".equals(type))
		{
			return size;
		}
		else
		{
			// An absent unit defaults to pt, e.g. size 12 gives "font-size: 12pt;".
			return "\n\tfont-size: " + size + ((sizeunit==null) ? "pt" : sizeunit) + ";";
		}
	}


	// ============================================================================
	/**
	 * Generates the CSS for the font weight
	 * @param type Type of the CSS being generated
	 * @param localPage Clipboard page for this specific skin part
	 * @param themePage theme page 
	 * @return generated css string
	 */
	private static String pzGetCSSFontWeight(String type, ClipboardPage localPage, ClipboardPage themePage)
	{
		// Same mixin rule, keyed on the font weight override.
		ClipboardPage paramLocalPage = localPage;
		ClipboardProperty useCustomProp = paramLocalPage.getIfPresent(PROP_PY_USE_CUSTOM);

		if(useCustomProp!=null && !useCustomProp.toBoolean())
			if((!paramLocalPage.getBoolean(".pyFontWeightOverride")) && (themePage!=null))
				paramLocalPage = themePage;

		// An empty weight produces nothing, even for inline.
		String fontWeight =paramLocalPage.getString(".pyFontWeight");
		if ("".equals(fontWeight))
		{
			return "";
		}
		// inline returns the fixed text Normal rather than the stored weight.
		if (CSS_VALUE_INLINE.equals(type))
		{
			return "Normal";
		}
		return "\n\tfont-weight: " + fontWeight + ";";
	}


	// ============================================================================
	/**
	 * Generates the CSS for the font family
	 * @param skinPage Clipboard page of the skin
	 * @param isRTL Boolean, whether the language's script is right to left
	 * @param cssCache Cache to keep track of skin part names if it's a mixin
	 * @param type Type of the CSS being generated
	 * @param localPage Clipboard page for this specific skin part
	 * @param themePage theme page from cache 
	 * @return generated css string
	 */
	public static String pzGetCSSFontFamily(final ClipboardPage skinPage, final boolean isRTL, final Map cssCache, final String type,
											final ClipboardPage localPage, final ClipboardPage themePage)
	{
		// Same mixin rule, keyed on the face override.
		ClipboardPage paramLocalPage = localPage;
		final StringBuilder familyString = new StringBuilder();
		final ClipboardProperty useCustomProp = paramLocalPage.getIfPresent(PROP_PY_USE_CUSTOM);
		if(useCustomProp!=null && !useCustomProp.toBoolean())
			if((!paramLocalPage.getBoolean(".pyFaceOverride")) && (themePage!=null) )
				paramLocalPage = themePage;

		String family = paramLocalPage.getString(".pyFace");

		// "(use overall)" reads the overall face saved in cssCache, which may be null when none
		// was stored.
		if ("(use overall)".equals(family))
		{
			family = (String) cssCache.get(".pyOverall.pyStyles(Default).pyText(Default).pyFaceNoOverall");
		}
		else if ("other...".equals(family))
		{
			family = paramLocalPage.getString(".pyOther");
		}

		// A null family adds nothing, so only the sans-serif fallback remains.
		if (family != null)
		{
			final String[] familyList = family.split(",");
			for (int i = 0; i < familyList.length; i++)
			{
				// Double quotes become single quotes.
				familyList[i] = familyList[i].trim().replace('"', '\'');

				// Names with spaces that are not already fully single-quoted get quotes, e.g. "My
				// Font, serif" gives 'My Font',serif, and then the fallback.
				if (familyList[i].indexOf(' ') != -1 &&
					((familyList[i].charAt(0) != '\'') || familyList[i].charAt(familyList[i].length() - 1) != '\''))
				{
					familyString.append("'").append(familyList[i]).append("',");
				}
				else
				{
					familyString.append(familyList[i]).append(",");
				}
			}
		}

		// An empty family splits into one empty name and leaves a lone comma, which is cleared so
		// the result is just sans-serif.
		if (",".equals(familyString.toString().trim()))
		{
			familyString.setLength(0);
		}

		// sans-serif is always the final fallback.
		familyString.append("sans-serif");
		if ("inline".equals(type))
		{
			return familyString.toString();
		}
		else
		{
			return "\n\tfont-family: " + familyString.toString() + ";";
		}
	}


	// ============================================================================
	/**
	 * Generates the CSS for the background image
	 * @param skinPage Clipboard page of the skin
	 * @param isRTL Boolean, whether the language's script is right to left
	 * @param cssCache Cache to keep track of skin part names if it's a mixin
	 * @param type Type of the CSS being generated
	 * @param localPage Clipboard page for this specific skin part
	 * @return generated css string
	 */
	public static String pzGetCSSImage(final ClipboardPage skinPage, final boolean isRTL, Map cssCache, final String type,
									   final ClipboardPage localPage)
	{

		// Only BackgroundImage produces output; the path is used as given, with no ../ prefix.
		if ("BackgroundImage".equals(type))
		{
			return "\n\t" + CSS_ATTR_BACKGROUND + "-image: url('" + localPage.getString(PROP_PY_PATH) + "');";
		}
		return "";
	}


	/**
	 * Generates the CSS for the background image RTL
	 * @param skinPage Clipboard page of the skin
	 * @param isRTL Boolean, whether the language's script is right to left
	 * @param cssCache Cache to keep track of skin part names if it's a mixin
	 * @param type Type of the CSS being generated
	 * @param localPage Clipboard page for this specific skin part
	 * @return generated css string
	 */
	public static String pzGetCSSImageRTL(final ClipboardPage skinPage, final boolean isRTL, Map cssCache, final String type,
										  final ClipboardPage localPage)
	{

		if ("BackgroundImage".equals(type))
		{
			String rtlImagePtah = pzModifyImageUrlForRtl(localPage.getString(PROP_PY_PATH));
			return "\n\t /*rtl:replace{url('" + rtlImagePtah + "'); "
					+ "}*/ " + CSS_ATTR_BACKGROUND + "-image: url('" + localPage.getString(PROP_PY_PATH) + "');";
		}

		return "";
	}


	/**
	 * Modify input url to point the corresponding RTL image
	 * 
	 * @param inputUrl image url
	 * @return the url with "_rtl" inserted before the last '.'
	 */
	public static String pzModifyImageUrlForRtl(String inputUrl)
	{
		/* Insert _rtl before the file extension, if there is one */
		String outputUrl = inputUrl;
		// Blank input and paths without a dot are returned unchanged.
		if (outputUrl.trim().length() > 0)
		{
			// Only the last dot is used, e.g. x.min.png gives x.min_rtl.png.
			int ind = outputUrl.lastIndexOf('.');
			if (ind != -1)
			{
				// Replaces the dot itself with _rtl. so the extension follows it.
				outputUrl = new StringBuilder(outputUrl).replace(ind, ind + 1, "_rtl.").toString();
			}
		}
		return outputUrl;
	}


	// ============================================================================
	/**
	 * Generates the CSS for the padding
	 * @param type Type of the CSS being generated
	 * @param localPage Clipboard page for this specific skin part
	 * @return generated css string
	 */
	private static String pzGetCSSPadding(final String type, final ClipboardPage localPage)
	{

		String padding;

		// When true one width applies to all four sides.
		final boolean pySame = localPage.getBoolean(PROP_PY_SAME);

		if (pySame)
		{
			padding = localPage.getString(".pyWidth") + "px;";
		}
		else
		{
			String pyBottom = localPage.getString(PROP_PY_BOTTOM);
			String pyLeft = localPage.getString(PROP_PY_LEFT);
			String pyRight = localPage.getString(PROP_PY_RIGHT);
			String pyTop = localPage.getString(PROP_PY_TOP);

			// Sides follow CSS order top, right, bottom, left.
			padding = pyTop + "px " + pyRight + "px " + pyBottom + "px " + pyLeft + "px;" ;
		}
		// Zero lengths lose their unit, e.g. "0px 5px 10px 0px;" gives "0 5px 10px 0;"; the word
		// boundary leaves 10px alone.
		padding = padding.replaceAll("\\b0px", "0");
		if ("inline".equals(type))
		{
			return padding;
		}
		else
		{
			return "\n\tpadding: " + padding;
		}
	}

	// ============================================================================

	/**
	 * Given a style page this returns the value of the given property name within the preset hierarchy.
	 * 
	 * @param skinPage Clipboard page of the skin
	 * @param cssCache Cache to keep track of skin part names if it's a mixin
	 * @param localPage Clipboard page for this specific skin part
	 * @param propertyName Name of the property being used
	 * @return generated css string
	 */
	public static String pzGetCSSPropertyValue(ClipboardPage skinPage, Map cssCache, ClipboardPage localPage, String propertyName)
	{
		// Returns one property value from a style page, following the mixin and its preset chain
		// when the style inherits.
		ClipboardPage paramLocalPage = localPage;
		final ClipboardProperty useCustomProp = paramLocalPage.getIfPresent(PROP_PY_USE_CUSTOM);

		// Only a present pyUseCustom that is false looks beyond the local page.
		if(useCustomProp!=null && !useCustomProp.toBoolean()){
			String styleClass = paramLocalPage.getString("pxObjClass");

			// A font with that property's override flag set keeps its own value.
			if(CLASS_EMBED_SKIN_FONT.equalsIgnoreCase(styleClass) && (CSSGenUtilities.getFontOverrideBoolean(paramLocalPage, propertyName)) )
			{
				return paramLocalPage.getString(propertyName);
			}

			// Unlike the generators, the mixin page is looked up by the bare reference with no
			// styles suffix.
			String propRef = paramLocalPage.getString(PROP_PY_THEME_PROPERTY_REF);
			ClipboardPage themePg = (ClipboardPage) cssCache.get(propRef);
			// The local page must name a non-empty inherit preset for the mixin to be consulted.
			boolean bPyInheritPreset = (paramLocalPage.getIfPresent(PROP_PY_INHERIT_PRESET) != null) &&
									   !"".equals(paramLocalPage.getString(PROP_PY_INHERIT_PRESET));
			boolean bUseCustom = (themePg != null) && themePg.getBoolean(PROP_PY_USE_CUSTOM);

			// The mixin is used only for a named reference whose mixin is custom; its own preset
			// chain is then resolved by style class.
			if(!THEME_CC.equals(propRef) && bUseCustom && bPyInheritPreset)
			{
				paramLocalPage = themePg;
				ClipboardPage inheritPresetPg = null;

				// Classes other than font, background and border keep the mixin page itself.
				if(CLASS_EMBED_SKIN_FONT.equalsIgnoreCase(styleClass))
				{
					inheritPresetPg = pzGetPresetInheritSettings(paramLocalPage, skinPage, "text", false);
				}
				else if(CLASS_EMBED_SKIN_BACKGROUND.equalsIgnoreCase(styleClass))
				{
					inheritPresetPg = pzGetPresetInheritSettings(paramLocalPage, skinPage, "background", false);
				}
				else if(CLASS_EMBED_SKIN_BORDER.equalsIgnoreCase(styleClass))
				{
					inheritPresetPg = pzGetPresetInheritSettings(paramLocalPage, skinPage, "border", false);
				}

				if(inheritPresetPg != null)
				{
					paramLocalPage = inheritPresetPg;
				}
			}
		}
		return paramLocalPage.getString(propertyName);
	}

	// ============================================================================
	/**
	 * Generates the CSS for the text-decoration
	 * @param type Type of the CSS being generated
	 * @param localPage Clipboard page for this specific skin part
	 * @param themePage theme page
	 * @return generated css string
	 */
	private static String pzGetCSSTextDecoration(String type, ClipboardPage localPage, ClipboardPage themePage)
	{
		return CSSGenUtilities.getGenCSSTextPropString(localPage, themePage, "text-decoration", type, ".pyTextDecoration", ".pyTextDecorationOverride");
	}
	// ============================================================================
	/**
	 * Generates the CSS for the text transformation
	 * @param type Type of the CSS being generated
	 * @param localPage Clipboard page for this specific skin part
	 * @param themePage theme page
	 * @return generated css string
	 */
	private static String pzGetCSSTextTransform(String type, ClipboardPage localPage, ClipboardPage themePage)
	{
		return CSSGenUtilities.getGenCSSTextPropString(localPage, themePage, "text-transform", type, ".pyTextTransform", ".pyTextTransformOverride");
	}

	/**
	 * <p>
	 * Repeatedly jumps to the ancestors up the formats inheritance formats and merge the styles attributes until it collects all data or get undefined ancestor
	 *
	 * @param myStyleLevel
	 *            the style value at the lowest level of concern
	 * @param skinPage
	 *            master root clipboard page for the skin we are building
	 * @param styleType
	 *            string of {text,backgound,border} any invalid value will fail the method
	 * @param smartTip
	 *            if true, override attributes taken from an ancestor get the value "Value from: " followed by that ancestor's name
	 * @return a clipboard page of styles referenced in style type that had the inherits (even multiline) collected into it, override attributes and custom
	 *         attributes are collected too, in case of fail more likely a null returned
	 */
	public static ClipboardPage pzGetPresetInheritSettings(ClipboardPage myStyleLevel, ClipboardPage skinPage, String styleType, boolean smartTip) {
		// Names used as plain property names on format and style pages.
		String lpyName = "pyName";
		String lpyCustomAttributes = "pyCustomAttributes";
		String lpySize = "pySize";
		String lpyFace = "pyFace";
		String lpyOther;
		String lElements1 = ".pyElements(1)";
		// build name to reference mapping
		HashStringMap nameToReferenceMap = new HashStringMap();
		// Maps each format name to its list reference with a 1-based index, e.g. the second
		// inherited format gives .pyInheritedFormats(2); pyFormats entries are added after the
		// inherited ones.
		int i = 1;
		for (Iterator<ClipboardProperty> it = skinPage.getProperty(lElements1 + ".pyInheritedFormats").iterator(); it.hasNext(); ) {
			ClipboardPage tmp = it.next().getPageValue();
			nameToReferenceMap.putString(tmp.getString(lpyName), ".pyInheritedFormats(" + i++ + ")");
		}

		// The index restarts for the second list.
		i = 1;
		for (Iterator<ClipboardProperty> it = skinPage.getProperty(lElements1 + ".pyFormats").iterator(); it.hasNext(); ) {
			ClipboardPage tmp = it.next().getPageValue();
			nameToReferenceMap.putString(tmp.getString(lpyName), ".pyFormats(" + i++ + ")");
		}

		String myInherit;
		String reference;
		String sizeUnit;
		String fontOther;
		ClipboardPage iterPage;
		// A level that names no parent is rejected with an error log and null.
		if (!"".equals(myStyleLevel.getString(PROP_PY_INHERIT_PRESET))) {
			sizeUnit = "";
			fontOther = "";
			// Keys still to fill: a null value means not yet found.
			Map ancestorVals = new HashMap();
			String suffix, strOverride;

			
			// Text styles merge field by field along the chain; background and border simply take
			// the last ancestor.
			if ("text".equals(styleType)) {
				suffix = ".pyStyles(Default).pyText(Default)";
				strOverride = "Override";
				ancestorVals.put("pyColor", null);
				ancestorVals.put("pyColorOverride", null);
				ancestorVals.put(lpyFace, null);
				ancestorVals.put("pyFaceOverride", null);
				ancestorVals.put("pyFontWeight", null);
				ancestorVals.put("pyFontWeightOverride", null);
				ancestorVals.put(lpySize, null);
				ancestorVals.put("pySizeOverride", null);
				ancestorVals.put("pyTextDecoration", null);
				ancestorVals.put("pyTextDecorationOverride", null);
				ancestorVals.put("pyTextTransform", null);
				ancestorVals.put("pyTextTransformOverride", null);

				iterPage = myStyleLevel;
				// Works on a copy so the caller's page is left as it was; its inheritance is
				// removed and its custom attributes are cleared before the chain refills them.
				ClipboardPage inheritancePage = myStyleLevel.copy();
				inheritancePage.getProperty(".pyInheritance").removeFromClipboard(); // don't want inheritance
                ClipboardProperty combinedCustom = inheritancePage.getProperty(lpyCustomAttributes);
                // Refilled below from every level visited.
                combinedCustom.clearValue();
				int counter = 0;
				lpyOther = "pyOther";
				// Stops when a level names no parent or every key has a value.
				while (!"".equals(iterPage.getString(PROP_PY_INHERIT_PRESET)) && ancestorVals.containsValue(null)) {

					//collecting custom attributes for all ancestor while look up
					for (Iterator<ClipboardProperty> it = iterPage.getProperty(lpyCustomAttributes).iterator(); it.hasNext(); ) {
						// Each level's attributes are inserted at the front, so levels farther up
						// the chain end up before nearer ones.
						ClipboardPage customPage = it.next().getPageValue();
						combinedCustom.add(1, customPage);
					}

					// Fills each unfilled key from this level.
					for (Iterator entries = ancestorVals.entrySet().iterator(); entries.hasNext(); ) {
						Map.Entry x = (Map.Entry)entries.next();
						String key = (String)x.getKey();
						Object values = x.getValue();
						if (values == null) {

							// Override keys are themselves checked against key plus Override, e.g.
							// pyColorOverrideOverride, so they are normally filled by the branch
							// below or by the final pass.
							if (!"true".equals(iterPage.getString(key + strOverride))) {
								//ignore the value if override is off even with populated value
								continue;
							}
							// The size unit and the other-face text come from the first level that
							// supplies a size or face.
							if (lpySize.equals(key)) {
								sizeUnit = "".equals(sizeUnit) ? iterPage.getString(PROP_PY_SIZE_UNIT) : sizeUnit;
							}
							else if (lpyFace.equals(key)) {
								fontOther = "".equals(fontOther) ? iterPage.getString(lpyOther) : fontOther;
							}

							//key exists and value is null
							ancestorVals.put(key, iterPage.getString(key));
							// From an ancestor level the value counts as inherited: its override
							// becomes false, or with smartTip a text naming the ancestor's format.
							// At the starting level the page's own flag is kept.
							if (counter != 0) {
								//mark its override as false since we don't care about this ancestor level
								if (smartTip) {
									ancestorVals.put(key + strOverride, "Value from: " + iterPage.getParentPage().getParentPage().getString(PROP_PY_NAME));
								} else {
									ancestorVals.put(key + strOverride, "false");
								}

							}
						}

					}
					// Moves one level up the chain by name.
					myInherit = iterPage.getString(PROP_PY_INHERIT_PRESET);
                    if("".equals(myInherit)) break;
					reference = nameToReferenceMap.getString(myInherit);
					// A name with no mapped reference breaks the chain, and null is returned.
					if (reference == null) {
						// something went wrong and the map link will break
						
						return null;
					}
					// Ancestor style page at the format's text default path.
					iterPage = skinPage.getPage(lElements1 + reference + suffix);
					counter++;
				}

				// The chain ended with keys still empty, so the last page visited fills them.
				if (ancestorVals.containsValue(null)) {
					//this means we still didn't reach the deepest level and still look for merging
					for (Iterator entries = ancestorVals.entrySet().iterator(); entries.hasNext(); ) {
						Map.Entry y = (Map.Entry)entries.next();
						String key2 = (String)y.getKey();
						Object values2 = y.getValue();
						// Remaining override keys become false, or the smartTip text, rather than
						// the last page's flags.
						if (values2 == null && key2.contains(strOverride)) {
							if (smartTip) {
								ancestorVals.put(key2, "Value from: " + iterPage.getParentPage().getParentPage().getString(PROP_PY_NAME));
							} else {
								ancestorVals.put(key2, "false");
							}

							continue;
						}
						// Remaining values are taken from the last page without checking its
						// override.
						if (values2 == null) {
							//in this case just collect the values regardless of override since there is no more parent
							if (lpySize.equals(key2)) {
								sizeUnit = "".equals(sizeUnit) ? iterPage.getString(PROP_PY_SIZE_UNIT) : sizeUnit;
							} else if (lpyFace.equals(key2)) {
								fontOther = "".equals(fontOther) ? iterPage.getString(lpyOther) : fontOther;
							}
							ancestorVals.put(key2, iterPage.getString(key2));
						}
					}
				}

				Map.Entry x2;
				String keyy;
				String valuee;
				// The update clause runs putString after each body, copying every collected pair
				// onto the merged page.
				for (Iterator entries = ancestorVals.entrySet().iterator(); entries.hasNext(); inheritancePage.putString(keyy, valuee)) {
					x2 = (Map.Entry)entries.next();
					keyy = (String)x2.getKey();
					valuee = (String)x2.getValue();
				}

				// Size unit and other face are stored even when empty.
				inheritancePage.putString(PROP_PY_SIZE_UNIT, sizeUnit);
				inheritancePage.putString(lpyOther, fontOther);
				return inheritancePage;
			} else {
				//non text type
				if ("background".equals(styleType)) {
					suffix = PROP_PY_STYLES_DEFAULT_PY_BACKGROUND_DEFAULT;
				} else if ("border".equals(styleType)) {
					suffix = ".pyStyles(Default).pyBorder(Default)";
				} else {
					// unknown style type
					oLog.error("[pzGetPresetInheritSettings] - Invalid parameter myStyleLevel='" +
							   myStyleLevel + "' passed  - skin '" + skinPage.getString("pyPurpose") + "'");
					return null;
				}
				// Not used by the chain walk below.
				ancestorVals.put("", null);
				myInherit = myStyleLevel.getString(PROP_PY_INHERIT_PRESET);
				reference = null;

				// Follows the chain to its end, e.g. A names B, B names C, C names nothing, so C's
				// page is returned; no values are merged.
				while (!"".equals(myInherit)) {
					reference = nameToReferenceMap.getString(myInherit);
					if (reference == null) {
						// something went wrong and the map link will break
						
						return null;
					}
					iterPage = skinPage.getPage(lElements1 + reference + suffix);
					myInherit = iterPage.getString(PROP_PY_INHERIT_PRESET);
				}

				// The loop runs at least once because the starting level was checked to name a
				// parent, so reference is set here.
				return skinPage.getPage(lElements1 + reference + suffix);
			}
		} else {
			// Reached when the starting level names no parent.
			oLog.error("[pzGetPresetInheritSettings] - Invalid parameters passed: myStyleLevel='" +
					   myStyleLevel + "' passed  - skin '" + skinPage.getString("pyPurpose") + "'");
			return null;
		}
	}

	// ============================================================================
	/**
	 * Generates the CSS for the outline
	 * @param isRTL Whether the language's script is right to left
	 * @param localPage Clipboard page for this specific skin part
	 * @return generated css string
	 */
	private static String pzGetCSSOutline(final boolean isRTL, final ClipboardPage localPage)
	{

		// Outlines are produced only in the LTR pass.
		if (isRTL)
		{
			return "";
		}
		final StringBuilder cssBuff = new StringBuilder();
		final String color = localPage.getString(PROP_PY_COLOR);
		final String style = localPage.getString(PROP_PY_STYLE);
		final String width = localPage.getString(PROP_PY_WIDTH);
		final String outlineOffset = localPage.getString(".pyOutlineOffset");

		// Style none collapses to a single outline:none.
		if ("none".equals(style))
		{
			return "\n\toutline:none;";
		}
		// Four longhand declarations with width and offset in px, e.g. 2, dotted, #00f, 1 gives
		// outline-width:2px, outline-style:dotted, outline-color:#00f, outline-offset:1px.
		return cssBuff.append("\n\toutline-width:").append(width).append(CSS_PX).append(";").append("\n\toutline-style:").append(style).append
				(";").
				append("\n\toutline-color:")
				.append(color).append(";").append("\n\toutline-offset:").append(outlineOffset).append(CSS_PX).append(";").toString();
	}


	/**
	 * Generates CSS for one interaction state by calling pzGetCSS on that state's text,
	 * background, border and outline pages.
	 */
	static void pzGetStatesCSS(final StringBuilder cssDoc, final ClipboardPage skinPage, final boolean isRTL, final Map cssCache, final String property, final ClipboardPage statesPg, final String state)
	{

		final ClipboardPage stateTextPg = statesPg.getPage(".pyText("+state+")");
		final boolean useSame = statesPg.getBoolean("pySame");
		final String pgStylesStatesProp = ".pyStyles(States)";
		// Text always uses the state's own page, while background, border and outline use the
		// Hover pages when the states page sets pySame.
		final String stateValue = (useSame) ? "Hover" : state;
		final ClipboardPage stateBgPg = statesPg.getPage(".pyBackground("+stateValue+")");
		final ClipboardPage stateBorderPg = statesPg.getPage(".pyBorder("+stateValue+")");
		final ClipboardPage stateOutlinePg = statesPg.getPage(".pyOutline("+stateValue+")");
		// Property paths include the state name, so each state gets its own cache keys.
		final String stateTextProp = property + pgStylesStatesProp + ".pyText(" + state + ")";
		final String stateBgProp = property + pgStylesStatesProp + ".pyBackground(" + stateValue + ")";
		final String stateBorderProp = property + pgStylesStatesProp + ".pyBorder(" + stateValue + ")";
		final String stateOutlineProp = property + pgStylesStatesProp + ".pyOutline(" + stateValue + ")";

		StringBuilder cssDocTemp = new StringBuilder();
		StringBuilder cssDocTemp2 = new StringBuilder();
		// Text output order: family, size, color, weight, decoration, transform, then custom
		// attributes.
		if (stateTextPg != null)
		{
			pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, stateTextProp, "pzGetCSSFontFamily", "", stateTextPg);
			pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, stateTextProp, "pzGetCSSFontSize", "", stateTextPg);
			pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, stateTextProp, "pzGetCSSFontColor", "", stateTextPg);
			pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, stateTextProp, "pzGetCSSFontWeight", "", stateTextPg);
			pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, stateTextProp, "pzGetCSSTextDecoration", "", stateTextPg);
			pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, stateTextProp, "pzGetCSSTextTransform", "", stateTextPg);
			pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, stateTextProp, "pzGetCSSCustomAttributes", "", stateTextPg);
		}

		// Background followed by its custom attributes.
		if (stateBgPg != null)
		{
			pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, stateBgProp, "pzGetCSSBackground", "", stateBgPg);
			pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, stateBgProp, "pzGetCSSCustomAttributes", "", stateBgPg);
		}

		// Missing pages are skipped, so a state with no border page writes no border or corner.
		if (stateBorderPg != null)
		{
			pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, stateBorderProp, "pzGetCSSBorder", "", stateBorderPg);
			// Corners go straight to cssDoc, so they come ahead of everything gathered in the
			// temporary buffer.
			pzGetCSS(cssDoc, skinPage, isRTL, cssCache, stateBorderProp, "pzGetCSSCorner", "", stateBorderPg);
		}

		if (stateOutlinePg != null)
		{
			pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, stateOutlineProp, "pzGetCSSOutline", "", stateOutlinePg);
		}
		// Everything gathered for the state is appended after the corners.
		cssDoc.append(cssDocTemp).append(cssDocTemp2);
	}
}
