/*
 * Declares the operations that turn skin settings pages into CSS text and that edit component and
 * mixin formats in a theme. Most generator methods share one shape: a StringBuilder, a settings
 * ClipboardPage, a force flag, a raw Map named mixinMap, the string sNS and the skin theme page.
 * They return void, so an implementation can only hand its output back through those mutable
 * arguments. The remaining methods parse CSS files into maps, look up format pages or mixin
 * values, and add, delete, rename, sort or override formats on a component page. Every Map and
 * HashMap parameter is a raw type, so implementations must cast keys and values themselves.
 */
package com.lanritec.belvarex.priv.ui.skin;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;

public interface ISkinGenerationUtils
{
	/**
	 * Interface fields are implicitly public static final, so this value is computed once, when
	 * the interface is initialized, by passing the version keyword string to
	 * ModuleVersion.register; no declaration here reads it.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: ISkinGenerationUtils.java 207693 2016-08-11 23:17:59Z devuser $");
			
	// Skin Generation Methods
    public void pzSkinGenBaseSettings(StringBuilder sbCSS, ClipboardPage pg_PZSettings, boolean bForceGen, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage);
	/**
	 * Every pzSkinGenWF method from here down to pzSkinGenWFDataTreeGrid has this identical
	 * six-argument signature, so a caller can drive any of them with one argument set; the
	 * JSON-named variants sit beside their non-JSON counterparts.
	 */
	public void pzSkinGenWFAccordion(StringBuilder sbCSS, ClipboardPage pg_PGSettings, boolean bForceGen, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage);
	public void pzSkinGenWFActionHeader(StringBuilder sbCSS, ClipboardPage pg_PGSettings, boolean bForceGen, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage);
	public void pzSkinGenWFAutoComplete(StringBuilder sbCSS, ClipboardPage pg_PGSettings, boolean bForceGen, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage);
	public void pzSkinGenWFMultiSelect(StringBuilder sbCSS, ClipboardPage pg_PGSettings, boolean bForceGen, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage);
	public void pzSkinGenWFBody(StringBuilder sbCSS, ClipboardPage pg_PGSettings, boolean bForceGen, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage);
	public void pzSkinGenWFButton(StringBuilder sbCSS, ClipboardPage pg_PGSettings, boolean bForceGen, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage);
	public void pzSkinGenWFJSONButton(StringBuilder sbCSS, ClipboardPage pg_PGSettings, boolean bForceGen, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage);
	public void pzSkinGenWFButtonArea(StringBuilder sbCSS, ClipboardPage pg_PGSettings, boolean bForceGen, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage);
	public void pzSkinGenWFButtonOnce(StringBuilder sbCSS, ClipboardPage pg_PGSettings, boolean bForceGen, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage);
	public void pzSkinGenWFCheckBox(StringBuilder sbCSS, ClipboardPage pg_PGSettings, boolean bForceGen, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage);
	public void pzSkinGenWFColumnLayout(StringBuilder sbCSS, ClipboardPage pg_PGSettings, boolean bForceGen, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage);
	public void pzSkinGenWFDropdown(StringBuilder sbCSS, ClipboardPage pg_PGSettings, boolean bForceGen, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage);
	public void pzSkinGenWFError(StringBuilder sbCSS, ClipboardPage pg_PGSettings, boolean bForceGen, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage);
	public void pzSkinGenWFFilterPanel(StringBuilder sbCSS, ClipboardPage pg_PGSettings, boolean bForceGen, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage);
	public void pzSkinGenWFGrids(StringBuilder sbCSS, ClipboardPage pg_PGSettings, boolean bForceGen, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage);
	public void pzSkinGenWFHeader(StringBuilder sbCSS, ClipboardPage pg_PGSettings, boolean bForceGen, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage);
	public void pzSkinGenWFJSONHeader(StringBuilder sbCSS, ClipboardPage pg_PGSettings, boolean bForceGen, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage);
	public void pzSkinGenWFInput(StringBuilder sbCSS, ClipboardPage pg_PGSettings, boolean bForceGen, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage);
	public void pzSkinGenWFLabels(StringBuilder sbCSS, ClipboardPage pg_PGSettings, boolean bForceGen, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage);
	public void pzSkinGenWFLayoutGroup(StringBuilder sbCSS, ClipboardPage pg_PGSettings, boolean bForceGen, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage);
	public void pzSkinGenWFLink(StringBuilder sbCSS, ClipboardPage pg_PGSettings, boolean bForceGen, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage);
	public void pzSkinGenWFJSONLink(StringBuilder sbCSS, ClipboardPage pg_PGSettings, boolean bForceGen, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage);
	public void pzSkinGenWFListView(StringBuilder sbCSS, ClipboardPage pg_PGSettings, boolean bForceGen, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage);
	public void pzSkinGenWFMenubar(StringBuilder sbCSS, ClipboardPage pg_PGSettings, boolean bForceGen, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage);
	public void pzSkinGenWFJSONMenubar(StringBuilder sbCSS, ClipboardPage pg_PGSettings, boolean bForceGen, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage);
	public void pzSkinGenWFModalDialog(StringBuilder sbCSS, ClipboardPage pg_PGSettings, boolean bForceGen, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage);
	public void pzSkinGenWFOverlay(StringBuilder sbCSS, ClipboardPage pg_PGSettings, boolean bForceGen, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage);
	public void pzSkinGenWFPagingBar(StringBuilder sbCSS, ClipboardPage pg_PGSettings, boolean bForceGen, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage);
	public void pzSkinGenWFPanelSet(StringBuilder sbCSS, ClipboardPage pg_PGSettings, boolean bForceGen, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage);
	public void pzSkinGenWFPreset(StringBuilder sbCSS, ClipboardPage pg_PGSettings, boolean bForceGen, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage);
	public void pzSkinGenWFRadioButton(StringBuilder sbCSS, ClipboardPage pg_PGSettings, boolean bForceGen, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage);
	public void pzSkinGenWFRepeatRowCol(StringBuilder sbCSS, ClipboardPage pg_PGSettings, boolean bForceGen, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage);
	public void pzSkinGenWFRichTextEditor(StringBuilder sbCSS, ClipboardPage pg_PGSettings, boolean bForceGen, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage);
	public void pzSkinGenWFSimpleLayout(StringBuilder sbCSS, ClipboardPage pg_PGSettings, boolean bForceGen, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage);
	public void pzSkinGenWFSmartInfo(StringBuilder sbCSS, ClipboardPage pg_PGSettings, boolean bForceGen, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage);
	public void pzSkinGenWFSmartTip(StringBuilder sbCSS, ClipboardPage pg_PGSettings, boolean bForceGen, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage);
	public void pzSkinGenWFSplitButton(StringBuilder sbCSS, ClipboardPage pg_PGSettings, boolean bForceGen, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage);
	public void pzSkinGenWFTab(StringBuilder sbCSS, ClipboardPage pg_PGSettings, boolean bForceGen, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage);
	public void pzSkinGenWFTemplateGrids(StringBuilder sbCSS, ClipboardPage pg_PGSettings, boolean bForceGen, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage);
	public void pzSkinGenWFTraditionalPortal(StringBuilder sbCSS, ClipboardPage pg_PGSettings, boolean bForceGen, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage);
	public void pzSkinGenWFWizard(StringBuilder sbCSS, ClipboardPage pg_PGSettings, boolean bForceGen, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage);
	public void pzSkinGenWFCustom(StringBuilder sbCSS, ClipboardPage pg_PGSettings, boolean bForceGen, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage);
	public void pzSkinGenWFDataTreeGrid(StringBuilder sbCSS, ClipboardPage pg_PGSettings, boolean bForceGen, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage);
	/**
	 * The only generator with a seventh parameter, an int iScreenLayoutWidth, so a caller must
	 * supply that width on top of the shared argument set.
	 */
	public void pzSkinGenWFSmartLayout(StringBuilder sbCSS, ClipboardPage pg_PGSettings, boolean bForceGen, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage, int iScreenLayoutWidth);
	public void pzSkinGenWFScreenLayout(StringBuilder sbCSS, ClipboardPage pg_PGSettings, boolean bForceGen, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage);
	/**
	 * Takes only the StringBuilder, with no settings page, force flag, mixinMap or sNS, so nothing
	 * it does can depend on per-call settings passed here.
	 */
	public void pzSkinGenWFScreenLayoutOnce(StringBuilder sbCSS);
	/**
	 * Unlike the generators it receives no StringBuilder and no force flag; its only outputs
	 * through this signature can be changes to pgGlobalPreset, mixinMap or pg_SkinThemePage.
	 */
	public void pzSkinGenWFTabImages(ClipboardPage pgGlobalPreset, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage);
	/**
	 * Returns a ClipboardPage, given a preset page, a standard-settings page, the string
	 * sPresetCache and a bJSON flag.
	 */
	public ClipboardPage pzGetPresetInheritSettings(ClipboardPage pgPreset, ClipboardPage pgStandardSettings, String sPresetCache, boolean bJSON);
	/**
	 * Returns a StringBuilder as well as taking one, so a caller should use the returned reference
	 * rather than assume sbCSS was changed in place; chart_cssfiles is a raw HashMap.
	 */
	public StringBuilder pzSkinParseAdditionalCSSFiles(StringBuilder sbCSS, HashMap chart_cssfiles);
	
	// Sets and tracks properties which use Mixin classes
    public void pzUpdateMixinMap(String sComponentSettingName,
        String sNewMixinValue,
        ClipboardPage pg_TargetComponent,
        ClipboardPage pg_PZSettings,
        Map mapResultMixins,
        HashMap mapAddedMixins);
    /**
     * Both parse methods take a CSS file as a String and a raw Map and return void, so whatever
     * they extract can only reach the caller through chart_comments or chart_icons.
     */
    public void pzSkinParseCSSFileForComment(String cssFile, Map chart_comments);
    public void pzSkinParseCSSFileForIcons(String cssFile, Map chart_icons);
    public void pzUpdateThemeFormats(ClipboardPage imported_page, ClipboardPage pgThemeClass);
    
	// ThemeManager methods
	public void pzSortComponentFormats(ClipboardPage pgComponent, boolean bAlphabetize, boolean bPrepend3ColMf);
	public void pzAddComponentFormat(ClipboardPage pgComponent, ClipboardPage pgCompSettings, boolean bPrependEntry);
	public void pzDeleteComponentFormat(ClipboardPage pgComponent, ClipboardPage pgCompSettings, boolean bDeleteMixins);
	/**
	 * Identifies the format by an old and new name pair, unlike add and delete, which take the
	 * format's settings page; bRootLevel is a further switch.
	 */
	public void pzRenameComponentFormat(ClipboardPage pgComponent, String sOldFormatName, String sNewFormatName, boolean bRootLevel);
	public void pzOverrideComponentFormat(ClipboardPage pgComponent);
	public void pzSortMixinFormats(ClipboardPage pgSkinClass, boolean bAlphabetize);
	public void pzUpdateControlFormatFromExpress(ClipboardPage pgSettings, ClipboardPage pgDefaultSettings);
	/**
	 * The three mixin lookups take the same four inputs but differ in return type: a String for
	 * background and text, and a json-simple JSONObject for border, so border callers work with a
	 * map-based object.
	 */
	public String getBackgroundMixinValuesForFormat(ClipboardPage imported_page, ClipboardPage pgThemeClass, String sClassName, String sFormat);
	public JSONObject getBorderMixinValuesForFormat(ClipboardPage imported_page, ClipboardPage pgThemeClass, String sClassName, String sFormat);
	public String getTextMixinValuesForFormat(ClipboardPage imported_page, ClipboardPage pgThemeClass, String sClassName, String sFormat);
	public ClipboardPage getFormatPageByName(ClipboardPage pgComponent, String sFormatName);
	/**
	 * Same six-argument generator signature as the pzSkinGenWF methods above, declared after the
	 * ThemeManager group.
	 */
	public void pzSkinGenWFJSONInputs(StringBuilder sbCSS, ClipboardPage pg_PGSettings, boolean bForceGen, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage);
	public void pzSkinGenWFJSONLabels(StringBuilder sbCSS, ClipboardPage pg_PGSettings, boolean bForceGen, Map mixinMap, String sNS, ClipboardPage pg_SkinThemePage);
}
