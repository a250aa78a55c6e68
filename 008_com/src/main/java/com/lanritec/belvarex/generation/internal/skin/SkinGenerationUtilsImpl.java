/*
 * Builds skin CSS and maintains skin format pages by forwarding calls to static helpers in this
 * package, all through one shared instance. Most generation methods append to a caller-owned
 * StringBuilder and pass the skin page, RTL flag, cssCache map, property name and local page
 * through unchanged. The JSON-named variants call executeJSON on the same helpers. Three layout
 * methods run a classic generator and then a flex generator on the same buffer, which fixes the
 * order of their output. The two express-update methods read the thread's "ComparePagesResults"
 * page and pass each qualifying change entry to ThemingUtils, but they find the target element and
 * format in different ways.
 */
package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ui.skin.ISkinGenerationUtils;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * A final singleton with no instance fields, so each call depends only on its arguments and on the
 * current thread's clipboard. Callers obtain it only through getInstance.
 */
public final class SkinGenerationUtilsImpl implements ISkinGenerationUtils {

	/**
	 * Registered with ModuleVersion when the class is initialized; the stored value is whatever
	 * register returns.
	 */
	private static final String VERSION = ModuleVersion.register ("$Id: SkinGenerationUtilsImpl.java 185882 2016-04-06 09:49:40Z builduser $");

	/**
	 * Created during class initialization, which the JVM performs once, so getInstance returns the
	 * same non-null object without any locking.
	 */
	private static SkinGenerationUtilsImpl instance = new SkinGenerationUtilsImpl ();

	/**
	 * Private, so no other class can create a second instance.
	 */
	private SkinGenerationUtilsImpl() {
	}

	/**
	 * Repeated calls return the one object created at class load.
	 */
	public static SkinGenerationUtilsImpl getInstance() {
		return instance;
	}

	/**
	 * Appends the base settings by handing all six arguments to GenerateBaseSettings unchanged;
	 * the single-helper generators that follow use the same pass-through pattern with their own
	 * helper.
	 */
	public void pzSkinGenBaseSettings(StringBuilder cssDoc, ClipboardPage pySkinObjRef, boolean isRTL, Map cssCache, String property, ClipboardPage localPage) {
		GenerateBaseSettings.execute(cssDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
	}

	public void pzSkinGenWFAccordion(StringBuilder cssDoc, ClipboardPage pySkinObjRef, boolean isRTL, Map cssCache, String property, ClipboardPage localPage) {
		GenerateAccordion.execute(cssDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
	}

	public void pzSkinGenWFActionHeader(StringBuilder cssDoc, ClipboardPage pySkinObjRef, boolean isRTL, Map cssCache, String property, ClipboardPage localPage) {
		GenerateActionHeader.execute(cssDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
	}

	public void pzSkinGenWFAutoComplete(StringBuilder cssDoc, ClipboardPage pySkinObjRef, boolean isRTL, Map cssCache, String property, ClipboardPage localPage) {
		GenerateAutoComplete.execute(cssDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
	}

	public void pzSkinGenWFMultiSelect(StringBuilder cssDoc, ClipboardPage pySkinObjRef, boolean isRTL, Map cssCache, String property, ClipboardPage localPage) {
		GenerateMultiSelect.execute(cssDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
	}

	public void pzSkinGenWFBody(StringBuilder cssDoc, ClipboardPage pySkinObjRef, boolean isRTL, Map cssCache, String property, ClipboardPage localPage) {
	}

	public void pzSkinGenWFButton(StringBuilder cssDoc, ClipboardPage pySkinObjRef, boolean isRTL, Map cssCache, String property, ClipboardPage localPage) {
		GenerateButton.execute(cssDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
	}

	/**
	 * Takes the same inputs as pzSkinGenWFButton but calls the helper's executeJSON entry point,
	 * so the builder receives that method's output rather than the output of execute.
	 */
	public void pzSkinGenWFJSONButton(StringBuilder cssDoc, ClipboardPage pySkinObjRef, boolean isRTL, Map cssCache, String property, ClipboardPage localPage) {
		GenerateButton.executeJSON(cssDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
	}

	public void pzSkinGenWFButtonArea(StringBuilder cssDoc, ClipboardPage pySkinObjRef, boolean isRTL, Map cssCache, String property, ClipboardPage localPage) {
		GenerateButtonArea.execute(cssDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
	}

	/**
	 * Uses the helper's executeOnce entry point with the full argument set, unlike
	 * pzSkinGenWFScreenLayoutOnce, which passes only the builder.
	 */
	public void pzSkinGenWFButtonOnce(StringBuilder cssDoc, ClipboardPage pySkinObjRef, boolean isRTL, Map cssCache, String property, ClipboardPage localPage) {
		GenerateButton.executeOnce(cssDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
	}

	public void pzSkinGenWFCheckBox(StringBuilder cssDoc, ClipboardPage pySkinObjRef, boolean isRTL, Map cssCache, String property, ClipboardPage localPage) {
		GenerateCheckBox.execute(cssDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
	}

	/**
	 * Two generators share the buffer. The column layout output is appended first and the flex
	 * column layout output after it, so swapping these calls changes the order of the rules in the
	 * document.
	 */
	public void pzSkinGenWFColumnLayout(StringBuilder cssDoc, ClipboardPage pySkinObjRef, boolean isRTL, Map cssCache, String property, ClipboardPage localPage) {
		GenerateColumnLayout.execute(cssDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
		GenerateFlexColumnLayout.execute(cssDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
	}

	public void pzSkinGenWFDropdown(StringBuilder cssDoc, ClipboardPage pySkinObjRef, boolean isRTL, Map cssCache, String property, ClipboardPage localPage) {
		GenerateDropDown.execute(cssDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
	}

	public void pzSkinGenWFError(StringBuilder cssDoc, ClipboardPage pySkinObjRef, boolean isRTL, Map cssCache, String property, ClipboardPage localPage) {
		GenerateErrors.execute(cssDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
	}

	public void pzSkinGenWFFilterPanel(StringBuilder cssDoc, ClipboardPage pySkinObjRef, boolean isRTL, Map cssCache, String property, ClipboardPage localPage) {
		GenerateFilterPanel.execute(cssDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
	}

	public void pzSkinGenWFGrids(StringBuilder cssDoc, ClipboardPage pySkinObjRef, boolean isRTL, Map cssCache, String property, ClipboardPage localPage) {
		GenerateGrid.execute(cssDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
	}

	/**
	 * Header output comes from GenerateContainer; pzSkinGenWFJSONHeader calls executeJSON on the
	 * same helper.
	 */
	public void pzSkinGenWFHeader(StringBuilder cssDoc, ClipboardPage pySkinObjRef, boolean isRTL, Map cssCache, String property, ClipboardPage localPage) {
		GenerateContainer.execute(cssDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
	}

	public void pzSkinGenWFJSONHeader(StringBuilder cssJSONDoc, ClipboardPage pySkinObjRef, boolean isRTL, Map cssCache, String property, ClipboardPage localPage) {
		GenerateContainer.executeJSON(cssJSONDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
	}

	public void pzSkinGenWFInput(StringBuilder cssDoc, ClipboardPage pySkinObjRef, boolean isRTL, Map cssCache, String property, ClipboardPage localPage) {
		GenerateInput.execute(cssDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
	}

	public void pzSkinGenWFLabels(StringBuilder cssDoc, ClipboardPage pySkinObjRef, boolean isRTL, Map cssCache, String property, ClipboardPage localPage) {
		GenerateLabel.execute(cssDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
	}

	public void pzSkinGenWFLayoutGroup(StringBuilder cssDoc, ClipboardPage pySkinObjRef, boolean isRTL, Map cssCache, String property, ClipboardPage localPage) {
		GenerateLayoutGroup.execute(cssDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
	}

	public void pzSkinGenWFLink(StringBuilder cssDoc, ClipboardPage pySkinObjRef, boolean isRTL, Map cssCache, String property, ClipboardPage localPage) {
		GenerateLink.execute(cssDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
	}

	public void pzSkinGenWFJSONLink(StringBuilder cssJSONDoc, ClipboardPage pySkinObjRef, boolean isRTL, Map cssCache, String property, ClipboardPage localPage) {
		GenerateLink.executeJSON(cssJSONDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
	}

	public void pzSkinGenWFListView(StringBuilder cssDoc, ClipboardPage pySkinObjRef, boolean isRTL, Map cssCache, String property, ClipboardPage localPage) {
		GenerateListView.execute(cssDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
	}

	public void pzSkinGenWFMenubar(StringBuilder cssDoc, ClipboardPage pySkinObjRef, boolean isRTL, Map cssCache, String property, ClipboardPage localPage) {
		GenerateMenu.execute(cssDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
	}

	public void pzSkinGenWFJSONMenubar(StringBuilder cssJSONDoc, ClipboardPage pySkinObjRef, boolean isRTL, Map cssCache, String property, ClipboardPage localPage) {
		GenerateMenu.executeJSON(cssJSONDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
	}

	public void pzSkinGenWFModalDialog(StringBuilder cssDoc, ClipboardPage pySkinObjRef, boolean isRTL, Map cssCache, String property, ClipboardPage localPage) {
		GenerateModalDialog.execute(cssDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
	}

	public void pzSkinGenWFOverlay(StringBuilder cssDoc, ClipboardPage pySkinObjRef, boolean isRTL, Map cssCache, String property, ClipboardPage localPage) {
		GenerateOverlay.execute(cssDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
	}

	public void pzSkinGenWFPagingBar(StringBuilder cssDoc, ClipboardPage pySkinObjRef, boolean isRTL, Map cssCache, String property, ClipboardPage localPage) {
		GeneratePagingBar.execute(cssDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
	}

	public void pzSkinGenWFPanelSet(StringBuilder cssDoc, ClipboardPage pySkinObjRef, boolean isRTL, Map cssCache, String property, ClipboardPage localPage) {
		GeneratePanelSet.execute(cssDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
	}

	/**
	 * The preset entry point delegates to GenerateMixin, the same helper that pzUpdateMixinMap
	 * uses.
	 */
	public void pzSkinGenWFPreset(StringBuilder cssDoc, ClipboardPage pySkinObjRef, boolean isRTL, Map cssCache, String property, ClipboardPage localPage) {
		GenerateMixin.execute(cssDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
	}

	public void pzSkinGenWFRadioButton(StringBuilder cssDoc, ClipboardPage pySkinObjRef, boolean isRTL, Map cssCache, String property, ClipboardPage localPage) {
		GenerateRadioButton.execute(cssDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
	}

	public void pzSkinGenWFRepeatRowCol(StringBuilder cssDoc, ClipboardPage pySkinObjRef, boolean isRTL, Map cssCache, String property, ClipboardPage localPage) {
		GenerateRepeatRowCol.execute(cssDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
	}

	public void pzSkinGenWFRichTextEditor(StringBuilder cssDoc, ClipboardPage pySkinObjRef, boolean isRTL, Map cssCache, String property, ClipboardPage localPage) {
		GenerateRichTextEditor.execute(cssDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
	}

	/**
	 * As with column layouts, the dynamic layout generator runs before its flex counterpart on the
	 * same buffer, which fixes their relative order in the output.
	 */
	public void pzSkinGenWFSimpleLayout(StringBuilder cssDoc, ClipboardPage pySkinObjRef, boolean isRTL, Map cssCache, String property, ClipboardPage localPage) {
		GenerateDynamicLayout.execute(cssDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
		GenerateFlexDynamicLayout.execute(cssDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
	}

	public void pzSkinGenWFSmartInfo(StringBuilder cssDoc, ClipboardPage pySkinObjRef, boolean isRTL, Map cssCache, String property, ClipboardPage localPage) {
		GenerateSmartInfo.execute(cssDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
	}

	public void pzSkinGenWFSmartTip(StringBuilder cssDoc, ClipboardPage pySkinObjRef, boolean isRTL, Map cssCache, String property, ClipboardPage localPage) {
		GenerateSmartTip.execute(cssDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
	}

	public void pzSkinGenWFSplitButton(StringBuilder cssDoc, ClipboardPage pySkinObjRef, boolean isRTL, Map cssCache, String property, ClipboardPage localPage) {
		GenerateSplitButton.execute(cssDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
	}

	public void pzSkinGenWFTab(StringBuilder cssDoc, ClipboardPage pySkinObjRef, boolean isRTL, Map cssCache, String property, ClipboardPage localPage) {
		GenerateTab.execute(cssDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
	}

	public void pzSkinGenWFTemplateGrids(StringBuilder cssDoc, ClipboardPage pySkinObjRef, boolean isRTL, Map cssCache, String property, ClipboardPage localPage) {
		GenerateTemplateGrid.execute(cssDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
	}

	public void pzSkinGenWFTraditionalPortal(StringBuilder cssDoc, ClipboardPage pySkinObjRef, boolean isRTL, Map cssCache, String property, ClipboardPage localPage) {
		GenerateTraditionalPortal.execute(cssDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
	}

	public void pzSkinGenWFWizard(StringBuilder cssDoc, ClipboardPage pySkinObjRef, boolean isRTL, Map cssCache, String property, ClipboardPage localPage) {
		GenerateWizard.execute(cssDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
	}

	public void pzSkinGenWFCustom(StringBuilder cssDoc, ClipboardPage pySkinObjRef, boolean isRTL, Map cssCache, String property, ClipboardPage localPage) {
		GenerateCustomStyles.execute(cssDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
	}

	/**
	 * The data tree grid output is produced by GenerateLegacyTreeGrid.
	 */
	public void pzSkinGenWFDataTreeGrid(StringBuilder cssDoc, ClipboardPage pySkinObjRef, boolean isRTL, Map cssCache, String property, ClipboardPage localPage) {
		GenerateLegacyTreeGrid.execute(cssDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
	}

	/**
	 * The only generator here that also takes skinTimeStamp, which is forwarded unchanged to
	 * GenerateSmartLayout.
	 */
	public void pzSkinGenWFSmartLayout(StringBuilder cssDoc, ClipboardPage pySkinObjRef, boolean isRTL, Map cssCache, String property, ClipboardPage localPage, int skinTimeStamp) {
		GenerateSmartLayout.execute(cssDoc, pySkinObjRef, isRTL, cssCache, property, localPage, skinTimeStamp);
	}

	/**
	 * Screen layout output is appended first, then the flex screen layout output.
	 */
	public void pzSkinGenWFScreenLayout(StringBuilder cssDoc, ClipboardPage pySkinObjRef, boolean isRTL, Map cssCache, String property, ClipboardPage localPage) {
		GenerateScreenLayout.execute(cssDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
		GenerateFlexScreenLayout.execute(cssDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
	}

	/**
	 * Takes only the builder, so this entry point cannot depend on the skin page, the RTL flag or
	 * the cache.
	 */
	public void pzSkinGenWFScreenLayoutOnce(StringBuilder cssDoc) {
		GenerateScreenLayout.executeOnce(cssDoc);
	}

	/**
	 * No StringBuilder is passed, so this call appends nothing to a CSS document; GenerateTabImage
	 * works only from the skin page, cache, property name and local page.
	 */
	public void pzSkinGenWFTabImages(ClipboardPage pySkinObjRef, Map cssCache, String property, ClipboardPage localPage) {
		GenerateTabImage.execute(pySkinObjRef, cssCache, property, localPage);
	}

	/**
	 * Returns the page produced by CSSGen directly, with the mixin flag passed through.
	 */
	public ClipboardPage pzGetPresetInheritSettings(ClipboardPage basePage, ClipboardPage localPage, String property, boolean mixin) {
		return CSSGen.pzGetPresetInheritSettings (basePage, localPage, property, mixin);
	}

	/**
	 * A new CSSCustomParser is created for each call, so no parser state carries over between
	 * calls. The returned builder is whatever process returns.
	 */
	public StringBuilder pzSkinParseAdditionalCSSFiles(StringBuilder strBuffer, HashMap alOfCSSProperties) {
		CSSCustomParser ccp = new CSSCustomParser ();
		return ccp.process (strBuffer, alOfCSSProperties);
	}

	/**
	 * Forwards to GenerateMixin with the master style, style definition and both maps as given.
	 */
	public void pzUpdateMixinMap(String currentMixinName, String currentAttributeData, ClipboardPage masterStyle, ClipboardPage styleDefinition, Map cssCache, HashMap alOfCssProperties) {
		GenerateMixin.pzUpdateMixinMap(currentMixinName, currentAttributeData, masterStyle, styleDefinition, cssCache,alOfCssProperties);
	}

	/**
	 * A fresh CSSCommentParser reads the CSS text and stores its results in the caller's
	 * commentsMap; nothing is returned.
	 */
	public void pzSkinParseCSSFileForComment(String strBuffer, Map commentsMap) {
		CSSCommentParser ccp = new CSSCommentParser ();
		ccp.process (strBuffer, commentsMap);
	}

	/**
	 * The icon parser receives the target map when it is constructed and the CSS text only when
	 * parse is called, and both come from this call.
	 */
	public void pzSkinParseCSSFileForIcons(String strBuffer, Map alOfAppCSSProperties) {
		CSSIconParser cip = new CSSIconParser (alOfAppCSSProperties);
		cip.parse (strBuffer);
	}

	/**
	 * Finds the first compare result that records a modified "pyNameTemp" label and resolves the
	 * page it refers to inside formatPage. For that page it sets each attribute listed under
	 * pyOverrideAttributes to "false" and removes the listing entries. Results after the first
	 * match are not examined.
	 */
	private void clearMixinOverridesIfPresetIsChanged(ClipboardProperty cmpResult, ClipboardPage formatPage){
		// Compare results are read by 1-based index, from 1 through size inclusive.
		for(int i=1;i<=cmpResult.size();i++){
			ClipboardPage tempPage = cmpResult.getPageValue(i);
			String pxChangeType = tempPage.getString("pxChangeType");
			String pxPropertyLabel = tempPage.getString("pxPropertyLabel");
			// Putting the constant first makes a null change type or label fail the test instead
			// of throwing.
			if("modified".equalsIgnoreCase(pxChangeType) && "pyNameTemp".equalsIgnoreCase(pxPropertyLabel)){
				String propReference = tempPage.getString("pxCurrentReference");
				String propRef = "";
				// Keeps the part of the reference from ".pyStyles(" up to, but not including, its
				// last dot. For example, ".pyElements(4).pyStyles(2).pyText.pyNameTemp" becomes
				// ".pyStyles(2).pyText". A reference without ".pyStyles(" is used whole.
				if(propReference.indexOf(".pyStyles(")!=-1){
					propRef = propReference.substring(propReference.indexOf(".pyStyles("));
					propRef = propRef.substring(0, propRef.lastIndexOf("."));
				}else propRef = propReference;

				// The trimmed reference is resolved against formatPage, so it must name a page
				// reachable from that format.
				ClipboardPage textTabPage = formatPage.getPage(propRef);

				//Clear all the overridden attributes and also set the mixin applied attributes to be false
				Iterator<ClipboardProperty> overrideAttrIter = textTabPage.getProperty(".pyOverrideAttributes").iterator();
				String attributeName;
				// Each pass reads the attribute name from the entry page, writes "false" under
				// that name on textTabPage, then removes the entry's own property from the
				// clipboard.
				while(overrideAttrIter.hasNext()){
					ClipboardPage currentElement = overrideAttrIter.next().getPageValue();
					attributeName = currentElement.getString("pyAttribute");
					textTabPage.putString(attributeName, "false");
					currentElement.getParentProperty().removeFromClipboard();
				}

				// Stops after the first matching result, so at most one format section is cleared
				// per call.
				break;
			}
		}
	}

	/**
	 * Applies express edits of a single control format to the skin. The change list comes from the
	 * thread's "ComparePagesResults" page and the element index comes from the format page's
	 * class. Each qualifying change goes to ThemingUtils with a category taken from its reference.
	 * The method returns without changes when the results page is missing or the class is not
	 * recognized.
	 */
	public void pzUpdateControlFormatFromExpress(ClipboardPage skinPage, ClipboardPage modifiedFormatPage){
		// The PublicAPI comes from the current thread's container, so the results page found is
		// the one on this thread's clipboard.
		PublicAPI tools = ThreadContainer.get().getPublicAPI();
		ClipboardProperty cmpResult = null;
		ClipboardPage tempPage = null;
		ClipboardPage compResultPage = tools.findPage("ComparePagesResults");
		if(compResultPage == null){
			return;
		}

		//Map the format's class to the index of its skin element
		Integer pyElementNo = null;
		// Only seven classes are recognized; any other leaves pyElementNo null, and the method
		// returns below. For example, "Embed-Skin-Component-Labels" gives 4, so the format is
		// looked up under ".pyElements(4)". A switch on a String throws NullPointerException if
		// pxObjClass is null.
		switch (modifiedFormatPage.getString("pxObjClass")) {
			case "Embed-Skin-Component-Button":
				pyElementNo = 16;
				break;
			case "Embed-Skin-Component-Input":
				pyElementNo = 17;
				break;
			case "Embed-Skin-Component-Link":
				pyElementNo = 18;
				break;
			case "Embed-Skin-Component-Labels":
				pyElementNo = 4;
				break;
			case "Embed-Skin-Component-CheckBox":
				pyElementNo = 33;
				break;
			case "Embed-Skin-Component-RadioButton":
				pyElementNo = 34;
				break;
			case "Embed-Skin-Component-Dropdown":
				pyElementNo = 37;
				break;
		}
		if(pyElementNo==null){
			return;
		}
		// The same format name locates the skin's format page and is passed to ThemingUtils for
		// every change.
		String formatNameToBeCompared = modifiedFormatPage.getString("pyName");
		cmpResult = compResultPage.getProperty(".pxResults");

		//Check if preset has been changed. If it is, then remove all the pyOveride attributes
		ClipboardPage formatPage = SkinUtilities.getFormatByName(skinPage.getPage(".pyElements("+pyElementNo+")"), formatNameToBeCompared);
		// Runs before the update loop, so when the preset name was changed the overrides are
		// already cleared by the time the changes below are applied.
		clearMixinOverridesIfPresetIsChanged(cmpResult, formatPage);

		// An entry qualifies when its change type is "modified" or its property name is "pyother",
		// both matched without regard to case. A "pyother" entry is therefore handled whatever its
		// change type.
		for(int i=1;i<=cmpResult.size();i++){
			tempPage = cmpResult.getPageValue(i);
			String propName = tempPage.getString("pxPropertyName");
			String pxChangeType = tempPage.getString("pxChangeType");

			if("modified".equalsIgnoreCase(pxChangeType) || "pyother".equalsIgnoreCase(propName)){
				String propReference = tempPage.getString("pxCurrentReference");
				String categoryName = "";
				// The category is set by the first substring found, tested in the order Border,
				// Background, Text, CheckedState. A reference containing both "pyBorder" and
				// "pyText" yields "Border", and one containing none leaves the category empty.
				if(propReference.contains("pyBorder")){
					categoryName = "Border";
				}else if(propReference.contains("pyBackground")){
					categoryName = "Background";
				}else if(propReference.contains("pyText")){
					categoryName = "Text";
				}else if(propReference.contains("pyCheckedStateColor")){
					categoryName = "CheckedState";
				}
				// Passes the element index fixed by the class switch and the requested format
				// name, not values read from the change entry.
				ThemingUtils.pzUpdateFormatsFromExpress(skinPage, modifiedFormatPage, tempPage, pyElementNo, formatNameToBeCompared, categoryName);
			}
		}
	}

	/**
	 * Applies express edits across theme formats. For each qualifying compare result it finds the
	 * enclosing pyStyles property in pgRef, reads the element index, format name and category from
	 * the pages around it, then calls ThemingUtils. Collection-element changes create formats
	 * instead. The method returns without changes when the results page is missing.
	 */
	public void pzUpdateThemeFormats(ClipboardPage skinPage, ClipboardPage pgRef){
		PublicAPI tools = ThreadContainer.get().getPublicAPI();
		ClipboardProperty cmpResult = null;
		ClipboardPage tempPage = null;
		ClipboardPage compResultPage = tools.findPage("ComparePagesResults");
		if(compResultPage == null){
			return;
		}

		cmpResult = compResultPage.getProperty(".pxResults");
		// Same 1-based walk over the compare results as the control variant, with the same
		// qualifying test.
		for(int i=1;i<=cmpResult.size();i++){
			tempPage = cmpResult.getPageValue(i);
			String pxChangeType = tempPage.getString("pxChangeType");
			String propName = tempPage.getString("pxPropertyName");
			if("modified".equalsIgnoreCase(pxChangeType) || "pyother".equalsIgnoreCase(propName)){
				String propReference = tempPage.getString("pxCurrentReference");
				//Find the format property
				ClipboardProperty stylesProp = pgRef.getProperty(propReference);
				// Walks up the parent properties until it reaches one named exactly "pyStyles".
				// When the reference does not contain "pyStyles", the property at the reference
				// itself is used as is.
				if(propReference.indexOf("pyStyles") != -1){
					while(!("pyStyles".equals(stylesProp.getName()))){
						stylesProp = stylesProp.getParentProperty();
					}
				}
				// The page that holds the found property supplies the element index and the format
				// name, and that page's parent supplies the category. Integer.parseInt throws
				// NumberFormatException unless pyElementRef is a decimal integer; for example,
				// "16" gives 16.
				Integer pyElementNo = Integer.parseInt(stylesProp.getParentPage().getString("pyElementRef"));
				String formatNameToBeCompared = stylesProp.getParentPage().getString("pyName");
				String categoryName = stylesProp.getParentPage().getParentPage().getString("pyName");
				ThemingUtils.pzUpdateFormatsFromExpress(skinPage, pgRef, tempPage, pyElementNo, formatNameToBeCompared, categoryName);
			}else if("Embed-Compare-Change-CollectionElement".equalsIgnoreCase(tempPage.getString("pxObjClass"))){
				ThemingUtils.pzCreateFormatsFromExpress(skinPage, tempPage, pgRef);
			}
		}
	}

	/**
	 * Sorting, adding, renaming, deleting and overriding component formats, and sorting mixin
	 * formats, go to SkinUtilities with the arguments unchanged.
	 */
	public void pzSortComponentFormats(ClipboardPage skin, boolean isPortalLevel, boolean isMixin){
		SkinUtilities.pzSortComponentFormats(skin, isPortalLevel, isMixin);
	}

	public void pzAddComponentFormat(ClipboardPage componentPage, ClipboardPage portalLevelStylePage, boolean isMixin){
		SkinUtilities.pzAddComponentFormat(componentPage, portalLevelStylePage, isMixin);
	}

	public void pzRenameComponentFormat(ClipboardPage componentPage, String oldFormatName, String componentName, boolean isMixin) {
		SkinUtilities.pzRenameComponentFormat(componentPage, oldFormatName, componentName, isMixin);
	}

	public void pzDeleteComponentFormat(ClipboardPage skinPage, ClipboardPage componentPage, boolean isMixin) {
		SkinUtilities.pzDeleteComponentFormat(skinPage, componentPage, isMixin);
	}

	public void pzOverrideComponentFormat(ClipboardPage componentPage){
		SkinUtilities.pzOverrideComponentFormat(componentPage);
	}

	public void pzSortMixinFormats(ClipboardPage componentPage, boolean isPortalLevel) {
		SkinUtilities.pzSortMixinFormats(componentPage, isPortalLevel);
	}

	/**
	 * The three mixin value readers return the results of SkinUtilities directly; the border
	 * reader returns a JSONObject, while the text and background readers return strings.
	 */
	public String getTextMixinValuesForFormat(ClipboardPage skinPage, ClipboardPage component, String sSelectedComponent, String sSelectedFormat){
		return SkinUtilities.getTextMixinValuesForFormat(skinPage, component, sSelectedComponent, sSelectedFormat);
	}

	public JSONObject getBorderMixinValuesForFormat(ClipboardPage skinPage, ClipboardPage component, String sSelectedComponent, String sSelectedFormat){
		return SkinUtilities.getBorderMixinValuesForFormat(skinPage, component, sSelectedComponent, sSelectedFormat);
	}

	public String getBackgroundMixinValuesForFormat(ClipboardPage skinPage, ClipboardPage component, String sSelectedComponent, String sSelectedFormat){
		return SkinUtilities.getBackgroundMixinValuesForFormat(skinPage, component, sSelectedComponent, sSelectedFormat);
	}

	/**
	 * Uses the same lookup that pzUpdateControlFormatFromExpress uses to find the format being
	 * compared.
	 */
	public ClipboardPage getFormatPageByName(ClipboardPage component, String formatName){
		return SkinUtilities.getFormatByName(component, formatName);
	}

	/**
	 * JSON counterpart of pzSkinGenWFInput, calling executeJSON on the same helper with the same
	 * six arguments.
	 */
	public void pzSkinGenWFJSONInputs(StringBuilder cssJSONDoc, ClipboardPage pySkinObjRef, boolean isRTL, Map cssCache, String property, ClipboardPage localPage){
		GenerateInput.executeJSON(cssJSONDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
	}

	/**
	 * JSON counterpart of pzSkinGenWFLabels, calling executeJSON on GenerateLabel.
	 */
	public void pzSkinGenWFJSONLabels(StringBuilder cssJSONDoc, ClipboardPage pySkinObjRef, boolean isRTL, Map cssCache, String property, ClipboardPage localPage){
		GenerateLabel.executeJSON(cssJSONDoc, pySkinObjRef, isRTL, cssCache, property, localPage);
	}
}
