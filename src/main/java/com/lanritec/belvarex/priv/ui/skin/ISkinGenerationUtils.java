/*
 * Declares, without any bodies, the operations for building a skin's theme text and maintaining
 * its component and mixin formats. Most generator methods share one argument shape (a
 * StringBuilder, the finalized skin page, a concordance flag, a raw settings map, the parent skin
 * name and a further page), so a caller can pass the same inputs to each in turn while one builder
 * collects the output. A second group edits or sorts format and mixin pages, and a third reads
 * mixin values back as strings or as a JSONObject. The interface itself imposes no order of calls.
 */
package com.lanritec.belvarex.priv.ui.skin;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * No method here has a default body, so each one added to this interface must also be added to
 * every existing implementation before it compiles again.
 */
public interface ISkinGenerationUtils
{
  /**
   * Evaluated once, when the interface is initialized; the constant holds whatever
   * ModuleVersion.register returns for the literal passed to it.
   */
  public static final String VERSION = ModuleVersion.register(
		  "$Id: ISkinGenerationUtils.java 0 2019-10-10 14:59:51Z - $");
	
  /**
   * This is the generator signature most methods below repeat. sbTheme is extended in place, and
   * since the return is void, output reaches the caller through it or through the pages and map
   * passed in. mapSettings is a raw Map, so the compiler checks neither keys nor values, and
   * callers and implementations must agree on its contents.
   */
  void pzSkinGenBaseSettings(StringBuilder sbTheme, ClipboardPage pgFinalizedSkin, boolean bIsConcordanceSkin,
  	  		Map mapSettings, String strParentSkinName, ClipboardPage pg);
  void pzSkinGenWFAccordion(StringBuilder sbTheme, ClipboardPage pgFinalizedSkin, boolean bIsConcordanceSkin,
	    Map mapSettings, String strParentSkinName, ClipboardPage pg);
  void pzSkinGenWFActionHeader(StringBuilder sbTheme, ClipboardPage pgFinalizedSkin, boolean bIsConcordanceSkin,
	    Map mapSettings, String strParentSkinName, ClipboardPage pg);
  void pzSkinGenWFAutoComplete(StringBuilder sbTheme, ClipboardPage pgFinalizedSkin, boolean bIsConcordanceSkin,
	    Map mapSettings, String strParentSkinName, ClipboardPage pg);
  void pzSkinGenWFMultiSelect(StringBuilder sbTheme, ClipboardPage pgFinalizedSkin, boolean bIsConcordanceSkin,
	    Map mapSettings, String strParentSkinName, ClipboardPage pg);
  void pzSkinGenWFBody(StringBuilder sbTheme, ClipboardPage pgFinalizedSkin, boolean bIsConcordanceSkin,
	    Map mapSettings, String strParentSkinName, ClipboardPage pg);
  void pzSkinGenWFButton(StringBuilder sbTheme, ClipboardPage pgFinalizedSkin, boolean bIsConcordanceSkin,
	    Map mapSettings, String strParentSkinName, ClipboardPage pg);
  /**
   * JSON-named variants such as this one keep exactly the parameter list of their plain
   * counterparts, so a caller can switch between the two without preparing different inputs.
   */
  void pzSkinGenWFJSONButton(StringBuilder sbTheme, ClipboardPage pgFinalizedSkin, boolean bIsConcordanceSkin,
	    Map mapSettings, String strParentSkinName, ClipboardPage pg);
  void pzSkinGenWFButtonArea(StringBuilder sbTheme, ClipboardPage pgFinalizedSkin, boolean bIsConcordanceSkin,
	    Map mapSettings, String strParentSkinName, ClipboardPage pg);
  void pzSkinGenWFButtonOnce(StringBuilder sbTheme, ClipboardPage pgFinalizedSkin, boolean bIsConcordanceSkin,
	    Map mapSettings, String strParentSkinName, ClipboardPage pg);
  void pzSkinGenWFCheckBox(StringBuilder sbTheme, ClipboardPage pgFinalizedSkin, boolean bIsConcordanceSkin,
	    Map mapSettings, String strParentSkinName, ClipboardPage pg);
  void pzSkinGenWFColumnLayout(StringBuilder sbTheme, ClipboardPage pgFinalizedSkin, boolean bIsConcordanceSkin,
	    Map mapSettings, String strParentSkinName, ClipboardPage pg);
  void pzSkinGenWFDropdown(StringBuilder sbTheme, ClipboardPage pgFinalizedSkin, boolean bIsConcordanceSkin,
	    Map mapSettings, String strParentSkinName, ClipboardPage pg);
  void pzSkinGenWFError(StringBuilder sbTheme, ClipboardPage pgFinalizedSkin, boolean bIsConcordanceSkin,
	    Map mapSettings, String strParentSkinName, ClipboardPage pg);
  void pzSkinGenWFFilterPanel(StringBuilder sbTheme, ClipboardPage pgFinalizedSkin, boolean bIsConcordanceSkin,
	    Map mapSettings, String strParentSkinName, ClipboardPage pg);
  void pzSkinGenWFGrids(StringBuilder sbTheme, ClipboardPage pgFinalizedSkin, boolean bIsConcordanceSkin,
	    Map mapSettings, String strParentSkinName, ClipboardPage pg);
  void pzSkinGenWFHeader(StringBuilder sbTheme, ClipboardPage pgFinalizedSkin, boolean bIsConcordanceSkin,
	    Map mapSettings, String strParentSkinName, ClipboardPage pg);
  void pzSkinGenWFJSONHeader(StringBuilder sbTheme, ClipboardPage pgFinalizedSkin, boolean bIsConcordanceSkin,
	    Map mapSettings, String strParentSkinName, ClipboardPage pg);
  void pzSkinGenWFInput(StringBuilder sbTheme, ClipboardPage pgFinalizedSkin, boolean bIsConcordanceSkin,
	    Map mapSettings, String strParentSkinName, ClipboardPage pg);
  void pzSkinGenWFLabels(StringBuilder sbTheme, ClipboardPage pgFinalizedSkin, boolean bIsConcordanceSkin,
	    Map mapSettings, String strParentSkinName, ClipboardPage pg);
  void pzSkinGenWFLayoutGroup(StringBuilder sbTheme, ClipboardPage pgFinalizedSkin, boolean bIsConcordanceSkin,
	    Map mapSettings, String strParentSkinName, ClipboardPage pg);
  void pzSkinGenWFLink(StringBuilder sbTheme, ClipboardPage pgFinalizedSkin, boolean bIsConcordanceSkin,
	    Map mapSettings, String strParentSkinName, ClipboardPage pg);
  void pzSkinGenWFJSONLink(StringBuilder sbTheme, ClipboardPage pgFinalizedSkin, boolean bIsConcordanceSkin,
	    Map mapSettings, String strParentSkinName, ClipboardPage pg);
  void pzSkinGenWFListView(StringBuilder sbTheme, ClipboardPage pgFinalizedSkin, boolean bIsConcordanceSkin,
	    Map mapSettings, String strParentSkinName, ClipboardPage pg);
  void pzSkinGenWFMenubar(StringBuilder sbTheme, ClipboardPage pgFinalizedSkin, boolean bIsConcordanceSkin,
	    Map mapSettings, String strParentSkinName, ClipboardPage pg);
  void pzSkinGenWFJSONMenubar(StringBuilder sbTheme, ClipboardPage pgFinalizedSkin, boolean bIsConcordanceSkin,
	    Map mapSettings, String strParentSkinName, ClipboardPage pg);
  void pzSkinGenWFModalDialog(StringBuilder sbTheme, ClipboardPage pgFinalizedSkin, boolean bIsConcordanceSkin,
	    Map mapSettings, String strParentSkinName, ClipboardPage pg);
  void pzSkinGenWFOverlay(StringBuilder sbTheme, ClipboardPage pgFinalizedSkin, boolean bIsConcordanceSkin,
	    Map mapSettings, String strParentSkinName, ClipboardPage pg);
  void pzSkinGenWFPagingBar(StringBuilder sbTheme, ClipboardPage pgFinalizedSkin, boolean bIsConcordanceSkin,
	    Map mapSettings, String strParentSkinName, ClipboardPage pg);
  void pzSkinGenWFPanelSet(StringBuilder sbTheme, ClipboardPage pgFinalizedSkin, boolean bIsConcordanceSkin,
	    Map mapSettings, String strParentSkinName, ClipboardPage pg);
  void pzSkinGenWFPreset(StringBuilder sbTheme, ClipboardPage pgFinalizedSkin, boolean bIsConcordanceSkin,
	    Map mapSettings, String strParentSkinName, ClipboardPage pg);
  void pzSkinGenWFRadioButton(StringBuilder sbTheme, ClipboardPage pgFinalizedSkin, boolean bIsConcordanceSkin,
		    Map mapSettings, String strParentSkinName, ClipboardPage pg);
  void pzSkinGenWFRepeatRowCol(StringBuilder sbTheme, ClipboardPage pgFinalizedSkin, boolean bIsConcordanceSkin,
		    Map mapSettings, String strParentSkinName, ClipboardPage pg);
  void pzSkinGenWFRichTextEditor(StringBuilder sbTheme, ClipboardPage pgFinalizedSkin, boolean bIsConcordanceSkin,
		    Map mapSettings, String strParentSkinName, ClipboardPage pg);
  void pzSkinGenWFSimpleLayout(StringBuilder sbTheme, ClipboardPage pgFinalizedSkin, boolean bIsConcordanceSkin,
		    Map mapSettings, String strParentSkinName, ClipboardPage pg);
  void pzSkinGenWFSmartInfo(StringBuilder sbTheme, ClipboardPage pgFinalizedSkin, boolean bIsConcordanceSkin,
		    Map mapSettings, String strParentSkinName, ClipboardPage pg);
  void pzSkinGenWFSmartTip(StringBuilder sbTheme, ClipboardPage pgFinalizedSkin, boolean bIsConcordanceSkin,
		    Map mapSettings, String strParentSkinName, ClipboardPage pg);
  void pzSkinGenWFSplitButton(StringBuilder sbTheme, ClipboardPage pgFinalizedSkin, boolean bIsConcordanceSkin,
		    Map mapSettings, String strParentSkinName, ClipboardPage pg);        
  void pzSkinGenWFTab(StringBuilder sbTheme, ClipboardPage pgFinalizedSkin, boolean bIsConcordanceSkin,
		    Map mapSettings, String strParentSkinName, ClipboardPage pg);
  void pzSkinGenWFTemplateGrids(StringBuilder sbTheme, ClipboardPage pgFinalizedSkin, boolean bIsConcordanceSkin,
		    Map mapSettings, String strParentSkinName, ClipboardPage pg);
  void pzSkinGenWFTraditionalPortal(StringBuilder sbTheme, ClipboardPage pgFinalizedSkin, boolean bIsConcordanceSkin,
		    Map mapSettings, String strParentSkinName, ClipboardPage pg);
  void pzSkinGenWFWizard(StringBuilder sbTheme, ClipboardPage pgFinalizedSkin, boolean bIsConcordanceSkin,
		    Map mapSettings, String strParentSkinName, ClipboardPage pg);
  void pzSkinGenWFCustom(StringBuilder sbTheme, ClipboardPage pgFinalizedSkin, boolean bIsConcordanceSkin,
		    Map mapSettings, String strParentSkinName, ClipboardPage pg);
  void pzSkinGenWFDataTreeGrid(StringBuilder sbTheme, ClipboardPage pgFinalizedSkin, boolean bIsConcordanceSkin,
		    Map mapSettings, String strParentSkinName, ClipboardPage pg);
  /**
   * This is the only generator with a trailing int iLogLev, so its callers pass one argument more
   * than for the others, and moving that parameter would break every call site.
   */
  void pzSkinGenWFSmartLayout(StringBuilder sbTheme, ClipboardPage pgFinalizedSkin, boolean bIsConcordanceSkin,
	    Map mapSettings, String strParentSkinName, ClipboardPage pg, int iLogLev);
  void pzSkinGenWFScreenLayout(StringBuilder sbTheme, ClipboardPage pgFinalizedSkin, boolean bIsConcordanceSkin,
		    Map mapSettings, String strParentSkinName, ClipboardPage pg);
  /**
   * It takes nothing but the builder, so no skin, settings map or parent name can reach it through
   * its arguments.
   */
  void pzSkinGenWFScreenLayoutOnce(StringBuilder sbTheme);
  /**
   * There is no StringBuilder here, and the return is void, so its effects can land only in the
   * pages or settings map passed in, or in state outside the arguments.
   */
  void pzSkinGenWFTabImages(ClipboardPage pgFinalizedSkin, Map mapSettings, String strParentSkinName, ClipboardPage pg);
  /**
   * Unlike the generators, it hands its result back as a page; the signature does not say whether
   * pgPreset or pgSkin is also changed.
   */
  ClipboardPage pzGetPresetInheritSettings(ClipboardPage pgPreset, ClipboardPage pgSkin, String strParentSkinName, boolean bIsConcordanceSkin);
  /**
   * It takes and returns a StringBuilder, but the declaration does not say whether the returned
   * builder is sbTheme itself, so callers should use the return value. mapCSSFiles is a raw
   * HashMap, so its types are unchecked.
   */
  StringBuilder pzSkinParseAdditionalCSSFiles(StringBuilder sbTheme, HashMap mapCSSFiles);
  /**
   * With a void return, any update from the mixin ID and value has to be written into the skin
   * pages, the settings map or the raw HashMap of mixins passed in.
   */
  void pzUpdateMixinMap(String strMixinID, String strMixinValue, ClipboardPage pgSkin, ClipboardPage pgParentSkin, Map mapSettings, HashMap mapMixins);
  /**
   * Both CSS parsers take a file name and a raw Map named mapComments, and the icon parser reuses
   * that parameter name, so its contents are set by the implementation and not by the name.
   */
  void pzSkinParseCSSFileForComment(String strFileName, Map mapComments);
  void pzSkinParseCSSFileForIcons(String strFileName, Map mapComments);
  /**
   * Works page to page, from a base skin page to the finalized skin, with no builder involved.
   */
  void pzUpdateThemeFormats(ClipboardPage pgFinalizedSkin, ClipboardPage pgSkinBase);
  /**
   * The two flags are plain booleans passed by position, so swapping them at a call site compiles
   * without any error.
   */
  void pzSortComponentFormats(ClipboardPage pgFormat, boolean bAppliedCSVHistroy, boolean bAppliedCSVCaption);
  /**
   * Add, delete and rename share a trailing bOverride flag, so a single decision on the caller's
   * side can be passed unchanged to all three.
   */
  void pzAddComponentFormat(ClipboardPage pgFormat, ClipboardPage pgParentFormat, boolean bOverride);
  void pzDeleteComponentFormat(ClipboardPage pgFormat, ClipboardPage pgFormatID, boolean bOverride);
  void pzRenameComponentFormat(ClipboardPage pgFormat, String strOldName, String strNewName, boolean bOverride);
  /**
   * It takes only a skin page, so whatever it overrides must come from that page or from state
   * outside the arguments.
   */
  void pzOverrideComponentFormat(ClipboardPage pgSkin);
  void pzSortMixinFormats(ClipboardPage pgFormats, boolean bAppliedCSV);
  /**
   * Both arguments are pages and the return is void, so the update has to be written into one of
   * them.
   */
  void pzUpdateControlFormatFromExpress(ClipboardPage pgFormat, ClipboardPage pgpgExpressFormat);
  /**
   * The mixin getters differ in return type: background and text values come back as a String,
   * border values as a json-simple JSONObject, which is a HashMap and is read by key. This getter
   * takes a format page where the other two take a parent skin page.
   */
  String getBackgroundMixinValuesForFormat(ClipboardPage pgSkin, ClipboardPage pgFormat, String strParentSkinName, String strMixinID);
  JSONObject getBorderMixinValuesForFormat(ClipboardPage pgSkin, ClipboardPage pgParentSkin, String strParentSkinName, String strMixinID);
  String getTextMixinValuesForFormat(ClipboardPage pgSkin, ClipboardPage pgParentSkin, String strParentSkinName, String strMixinID);
  /**
   * Lookup by element name that returns a page, which callers can then hand to the methods above
   * that take a format page.
   */
  ClipboardPage getFormatPageByName(ClipboardPage pgSKin, String strElementName);
   
  /**
   * Declared apart from the other JSON variants but with the same six-argument shape, so it is
   * called like any generator above.
   */
  void pzSkinGenWFJSONInputs(StringBuilder sbTheme, ClipboardPage pgFinalizedSkin, boolean bIsConcordanceSkin, Map mapSettings, String strParentSkinName, ClipboardPage pg);
  void pzSkinGenWFJSONLabels(StringBuilder sbTheme, ClipboardPage pgFinalizedSkin, boolean bIsConcordanceSkin, Map mapSettings, String strParentSkinName, ClipboardPage pg);

	/**
	 * Interface fields are implicitly public static final, so the explicit modifiers change
	 * nothing, and the value is readable from any implementing class.
	 */
	public static final String COPYRIGHT = "Copyright (c) 2016  Example Software Inc.";
}
